package br.weldemex.lampada.siscolodw;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Builds the longitudinal G indicators in siscolodw.fatos from the follow-up of agc cytologies
 * released from 2012 to 2014.
 */
public class IndicadoresLongitudinais {

	private Connection con;
	Properties props = new Properties();
	Set<Integer> uids = new HashSet<>();

	/**
	 * Each qualifying uid adds one case to the fact row keyed by time, age group, collection unit,
	 * municipality and CNES.
	 */
	public void geraIndicadorG() {
		try {
			con = getDatabaseConnection(props);
			LocalDate lcdataLiberacaoCito, lcdataLiberacaoCito2, lcdataExameHisto, lcdataLiberacaoHisto, lcdataColetaCito2;

			int count = 0;
			// A fresh set keeps uids from an earlier call from being processed again.
			uids = new HashSet<>();
			getIds("Select uid_ from siscolo.cito_seguimento where agc = 1 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015",
					uids);

			String readCitoRecords = "select data_coleta, data_liberacao, g_alto_risco,"
					+ " agc, g_baixo_risco, faixa_etaria, municipio_residencia, id_tempo, "
					+ "C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			PreparedStatement psReadCitoRecords = con
					.prepareStatement(readCitoRecords);

			String readHistoRecords = "select data_coleta, data_liberacao, negativa_nic1,"
					+ " g_aden_nic_23, g_cancer_invas from siscolo.histo_seguimento histo, "
					+ "siscolo.histocitopares_uids hc " + " where "
					+ "histo.uid_ = hc.uidHisto_ " + " and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords = con
					.prepareStatement(readHistoRecords);

			String fetchFact = "select GN1C, GN1H, GP1C2C1H, GT1C2C, GT1C1H, GNNic1Negativo, GNadenoCancer,"
					+ " GNnic23, GN2C, GNbaixoRisco, GNaltoRisco, GN3C, GP2C3C, GT2C3C,"
					+ " GN2Cb, GP1H2Cb, GT1H2Cb"
					+ " from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			String insertFact = "insert into siscolodw.fatos (GN1C, GN1H, GP1C2C1H, GT1C2C,"
					+ " GT1C1H, GNNic1Negativo, GNadenoCancer,"
					+ " GNnic23, GN2C, GNbaixoRisco, GNaltoRisco, GN3C, GP2C3C,"
					+ " GT2C3C, GN2Cb, GP1H2Cb, GT1H2Cb, id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, "
					+ "?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?)";
			String updateFact = "update siscolodw.fatos set GN1C = ?, GN1H = ?, GP1C2C1H = ?, GT1C2C = ?, GT1C1H = ?, GNNic1Negativo = ?,"
					+ " GNadenoCancer = ?, GNnic23 = ?, GN2C = ?, GNbaixoRisco = ?, GNaltoRisco = ?, GN3C = ?,"
					+ " GP2C3C= ?, GT2C3C = ?, GN2Cb = ?, GP1H2Cb = ?, GT1H2Cb = ?"
					+ " where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";

			PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
			PreparedStatement psInsertFact = con.prepareStatement(insertFact);
			PreparedStatement psUpdateFact = con.prepareStatement(updateFact);

			// With auto-commit off, writes are grouped into the periodic commits below.
			con.setAutoCommit(false);

			Date dataLiberacaoCito, dataExameHisto, dataLiberacaoHisto, dataColetaCito2, dataLiberacaoCito2, 
					dataColetaCito3;
			boolean ano2014, exameHisto, temOutroExame, segundoCito;
			int idTempo, idFaixa, idColeta, idMunicipio, idLaboratorio, 
					gnBaixoRisco, gnAltoRisco, agc,
					intervaloCito1Cito2, intervaloCito1Histo, intervaloCito2Cito3,
					intervaloHistoCito2;
			int gn1c, gn1h, gp1c2c1h, gn2c, gn3c, gn2cb, gp2c3c, gp1h2c, adenoCancer, nic1Negativo, nic23;
			ResultSet rs;

			for (Integer uid: uids) {
				ano2014 = false;
				exameHisto = false;
				temOutroExame = false;
				adenoCancer = nic1Negativo = nic23 = 0;
				// -1 marks an interval that was not measured for this case.
				intervaloCito1Histo = intervaloHistoCito2 = -1;
				gn1h = 0; 
				gn1c = 1; gp1c2c1h = 0; gn2c = 0; gn3c = 0; gn2cb = 0; gp2c3c = 0;
				gp1h2c = 0; gnBaixoRisco = 0; gnAltoRisco = 0;
				intervaloCito1Cito2 = intervaloCito2Cito3 = -1;
				dataLiberacaoCito2 = null;
				segundoCito = false;

				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				// Every uid came from this same table, so at least one row is expected. Rows are
				// ordered by data_liberacao, so this first row is the index cytology.
				rsCitoRecords.next();

				idTempo = rsCitoRecords.getInt("id_tempo");
				idFaixa = rsCitoRecords.getInt("faixa_etaria");
				idColeta = rsCitoRecords.getInt("id_u_coleta");
				idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				idLaboratorio = rsCitoRecords.getInt("C_CNES");
				// The fact key comes from the index cytology row.
				psFetchFact.setInt(1, idTempo);
				psFetchFact.setInt(2, idFaixa);
				psFetchFact.setInt(3, idColeta);
				psFetchFact.setInt(4, idMunicipio);
				psFetchFact.setInt(5, idLaboratorio);

				lcdataLiberacaoCito2 = null;
				dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
				agc = rsCitoRecords.getInt("agc");
				lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);

				// The uid was picked because some row had agc = 1 in 2012–2014. This check runs on
				// the earliest-released row, so a uid is skipped when its first cytology falls
				// outside that range or is not agc.
				if ((lcdataLiberacaoCito.getYear() < 2012) || (lcdataLiberacaoCito.getYear() > 2014)
						|| (agc != 1)) {
					continue;
				}
				gn1c = 1;
				// Casos liberados em 2014 só são contados se houver outro exame depois
				if (lcdataLiberacaoCito.getYear() == 2014) {
					ano2014 = true;
				}

				psReadHistoRecords.setInt(1, uid);
				ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
				while (rsHistoRecords.next()) {
					dataExameHisto = rsHistoRecords.getDate("data_coleta");
					dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
					lcdataExameHisto = toLocalDate(dataExameHisto);
					lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);
					int intervalo = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
					// Histologies collected before the index release are ignored. Only the first
					// histology on or after it is used, because the loop breaks after it.
					if (dataExameHisto.compareTo(dataLiberacaoCito) < 0) {
						continue;
					}
					intervaloCito1Histo = intervalo;
					adenoCancer = rsHistoRecords.getInt("g_cancer_invas");
					nic1Negativo = rsHistoRecords.getInt("negativa_nic1");
					nic23 = rsHistoRecords.getInt("g_aden_nic_23");

					if (nic1Negativo == 1) {
						gp1h2c = 1;
						// The search continues the same cytology cursor, which is already past the
						// index row. If no later cytology is collected after the histology
						// release, gp1h2c stays 1.
						while (rsCitoRecords.next()) {
							dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
							lcdataColetaCito2 = toLocalDate(dataColetaCito2);
							if (dataColetaCito2.compareTo(dataLiberacaoHisto) < 0) {
								continue;
							}
							intervaloHistoCito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto,
									lcdataColetaCito2);
							gn2cb = 1;
							gp1h2c = 0;
							break;
						}
					}
					gn1h = 1;
					exameHisto = true;
					temOutroExame = true;
					rsHistoRecords.close();
					break;
				}
				// The cytology follow-up is measured only when no qualifying histology was found.
				if (!exameHisto) {
					// Only the very next cytology row is considered. If it was collected before
					// the index release, no later row is tried and segundoCito stays false.
					if (rsCitoRecords.next()) {
						dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
						dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
					
						lcdataColetaCito2 = toLocalDate(dataColetaCito2);
						lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
						if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
							intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito,
									lcdataColetaCito2);
							segundoCito = true;
							temOutroExame = true;
						}
					}
					if (segundoCito) {
						gn2c = 1;
						// The risk flags come from the second cytology row, where the cursor now
						// stands.
						gnBaixoRisco = rsCitoRecords.getInt("g_baixo_risco");
						gnAltoRisco = rsCitoRecords.getInt("g_alto_risco");
						if (gnBaixoRisco == 1) {
							gp2c3c = 1;
							if (rsCitoRecords.next()) {
								dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
							
								LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
								if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
									intervaloCito2Cito3 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2,
											lcdataColetaCito3);
									gn3c = 1;
									gp2c3c = 0;
								}
							}
						}
					}
				}
				// Skipping here leaves the fact table and the commit counter untouched.
				if (ano2014) {
					if (!temOutroExame) {
						continue;
					}
				}

				rs = psFetchFact.executeQuery();

				// This flag is 1 when the case has neither a second cytology nor a histology. It
				// must be set before the merge, because gn2c and gn1h become accumulated totals
				// there.
				if ((gn2c != 1) && (gn1h != 1)) {
					gp1c2c1h = 1;
				} else {
					gp1c2c1h = 0;
				}
				
				
				// Merge into the existing fact row. Counters are added. For the GT interval
				// columns, -1 means "no interval yet": stored 30 plus new 45 gives 75, stored -1
				// plus new 45 gives 45, and new -1 keeps the stored value.
				if (rs.next()) {

					gn1c = rs.getInt("GN1C") + 1;
					gp1c2c1h = rs.getInt("GP1C2C1H") + gp1c2c1h;

					int intervaloAntigo = rs.getInt("GT1C1H");
					if (intervaloCito1Histo != -1) {
						if (intervaloAntigo != -1) {
							intervaloCito1Histo = intervaloAntigo + intervaloCito1Histo;
						}
					} else
						intervaloCito1Histo = intervaloAntigo;

					gn1h = rs.getInt("GN1H") + gn1h;
					intervaloAntigo = rs.getInt("GT1H2Cb");
					if (intervaloHistoCito2 != -1) {
						if (intervaloAntigo != -1) {
							intervaloHistoCito2 = intervaloAntigo + intervaloHistoCito2;
						}
					} else
						intervaloHistoCito2 = intervaloAntigo;

					intervaloAntigo = rs.getInt("GT2C3C");
					if (intervaloCito2Cito3 != -1) {
						if (intervaloAntigo != -1) {
							intervaloCito2Cito3 = intervaloAntigo + intervaloCito2Cito3;
						}
					} else
						intervaloCito2Cito3 = intervaloAntigo;

					intervaloAntigo = rs.getInt("GT1C2C");
					if (intervaloCito1Cito2 != -1) {
						if (intervaloAntigo != -1) {
							intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2;
						}
					} else
						intervaloCito1Cito2 = intervaloAntigo;
					adenoCancer = rs.getInt("GNadenoCancer") + adenoCancer;
					nic1Negativo = rs.getInt("GNNic1Negativo") + nic1Negativo;
					nic23 = rs.getInt("GNnic23") + nic23;
					gnAltoRisco = rs.getInt("GNaltoRisco") + gnAltoRisco;
					gnBaixoRisco = rs.getInt("GNbaixoRisco") + gnBaixoRisco;
					gn2c = rs.getInt("GN2C") + gn2c;
					gn3c = rs.getInt("GN3C") + gn3c;
					gp2c3c = rs.getInt("GP2C3C") + gp2c3c;
					gn2cb = rs.getInt("GN2Cb") + gn2cb;
					gp1h2c = rs.getInt("GP1H2Cb") + gp1h2c;
					psUpdateFact.setInt(1, gn1c);
					psUpdateFact.setInt(2, gn1h);
					psUpdateFact.setInt(3, gp1c2c1h);
					psUpdateFact.setInt(4, intervaloCito1Cito2);
					psUpdateFact.setInt(5, intervaloCito1Histo);
					psUpdateFact.setInt(6, nic1Negativo);
					psUpdateFact.setInt(7, adenoCancer);
					psUpdateFact.setInt(8, nic23);
					psUpdateFact.setInt(9, gn2c);
					psUpdateFact.setInt(10, gnBaixoRisco);
					psUpdateFact.setInt(11, gnAltoRisco);
					psUpdateFact.setInt(12, gn3c);
					psUpdateFact.setInt(13, gp2c3c);
					psUpdateFact.setInt(14, intervaloCito2Cito3);
					psUpdateFact.setInt(15, gn2cb);
					psUpdateFact.setInt(16, gp1h2c);
					psUpdateFact.setInt(17, intervaloHistoCito2);
					psUpdateFact.setInt(18, idTempo);
					psUpdateFact.setInt(19, idFaixa);
					psUpdateFact.setInt(20, idColeta);
					psUpdateFact.setInt(21, idMunicipio);
					psUpdateFact.setInt(22, idLaboratorio);
					psUpdateFact.executeUpdate();

				} else { //insert
					
					psInsertFact.setInt(1, gn1c);
					psInsertFact.setInt(2, gn1h);
					psInsertFact.setInt(3, gp1c2c1h);
					psInsertFact.setInt(4, intervaloCito1Cito2);
					psInsertFact.setInt(5, intervaloCito1Histo);
					psInsertFact.setInt(6, nic1Negativo);
					psInsertFact.setInt(7, adenoCancer);
					psInsertFact.setInt(8, nic23);
					psInsertFact.setInt(9, gn2c);
					psInsertFact.setInt(10, gnBaixoRisco);
					psInsertFact.setInt(11, gnAltoRisco);
					psInsertFact.setInt(12, gn3c);
					psInsertFact.setInt(13, gp2c3c);
					psInsertFact.setInt(14, intervaloCito2Cito3);
					psInsertFact.setInt(15, gn2cb);
					psInsertFact.setInt(16, gp1h2c);
					psInsertFact.setInt(17, intervaloHistoCito2);
					psInsertFact.setInt(18, idTempo);
					psInsertFact.setInt(19, idFaixa);
					psInsertFact.setInt(20, idColeta);
					psInsertFact.setInt(21, idMunicipio);
					psInsertFact.setInt(22, idLaboratorio);
					psInsertFact.executeUpdate();
				}
				// The post-increment commits after the first write and then after every 10000
				// writes. The commit after the loop covers the remainder.
				if ( (count++) % 10000 == 0){
					con.commit();
				}

			}
			con.commit();
		} catch (SQLException ex) {
			// On SQLException the message is printed and the loop stops.
			System.out.println(ex.getMessage());
		} finally {
			try {
				con.close();
			} catch (SQLException ex) {
			}
		}
	}

}
