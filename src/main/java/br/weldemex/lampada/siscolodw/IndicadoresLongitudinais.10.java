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
 * Builds the H follow-up indicators per patient and adds them into siscolodw.fatos.
 */
public class IndicadoresLongitudinais {
	

	private Connection con;
	Properties props = new Properties();
	Set<Integer> uids = new HashSet<Integer>();
	// Pacientes com seguimento
	
	public void geraIndicadorH() {
		
		try {
			this.con = getDatabaseConnection(props);
	        int count = 0;
	        // Reset on each call. The Set keeps a patient with several qualifying rows only once.
	        uids = new HashSet<Integer>();
	        this.getIds("Select uid_ from siscolo.cito_seguimento where "
					   + "aoi = 1  and "
					   + "Year(data_liberacao) >= 2012 and "
					   + "Year(data_liberacao) < 2015", uids);

			String readCitoRecords = 
					  "select data_coleta, data_liberacao, aoi, h_baixo_risco, h_alto_risco, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta "
					+ "from siscolo.cito_seguimento "
					+ "where uid_ = ? "
					+ "order by data_liberacao";
		
			PreparedStatement psReadCitoRecords = 
					this.con.prepareStatement(readCitoRecords);
			String readHistoRecords = 
					  "select data_coleta, data_liberacao, negativa_nic1, h_aden_can_nic "
					+ "from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc "
					+ " where histo.uid_ = hc.uidHisto_ "
					+ " and hc.uidCito = ? "
					+ "order by data_coleta";
			PreparedStatement psReadHistoRecords = 
					this.con.prepareStatement(readHistoRecords);
		
			String fetchFact = "select HN1C, HP1C2C1H, HT1C2C, HT1C1H, HN2C, HN1H, HNNicAdenoCancer, HNNic1Negativo, HN2Cb, HP1H2Cb, HT1H2Cb, HNbaixoRisco, HNaltoRisco, HNaoi, HP2C3C1H, HN3C, HT2C3C, HN1Hb, HT2C1Hb "
					+ "from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta = " +
					" ? AND municipio_residencia = ? AND C_CNES = ?";
						

			// Columns 1–19 must stay in the same order as the setInt indices used for both insert
			// and update.
			String insertFact = "insert into siscolodw.fatos (HN1C, HP1C2C1H, HT1C2C, HT1C1H, HN2C, HN1H, HNNicAdenoCancer, "
					+ "HNNic1Negativo, HN2Cb, HP1H2Cb, HT1H2Cb, HNbaixoRisco, HNaltoRisco, HNaoi, HP2C3C1H, HN3C, HT2C3C, HN1Hb, HT2C1Hb, "
					+ "id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values "
					+ "(? , ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?)";
			
			String updateFact = "update siscolodw.fatos set "
					+ "HN1C = ?, HP1C2C1H = ?, HT1C2C = ?, HT1C1H = ?, HN2C = ?, HN1H = ?, HNNicAdenoCancer = ?, "
					+ "HNNic1Negativo = ?, HN2Cb = ?, HP1H2Cb = ?, HT1H2Cb = ?, HNbaixoRisco = ?, HNaltoRisco = ?, HNaoi = ?, "
					+ "HP2C3C1H = ?, HN3C = ?, HT2C3C = ?, HN1Hb = ?, HT2C1Hb = ? " 
					+ " where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta = " +
					" ? AND municipio_residencia = ? AND C_CNES = ?";
			
			
			
			PreparedStatement psFetchFact = this.con.prepareStatement(fetchFact);
			PreparedStatement psInsertFact = this.con.prepareStatement(insertFact);
			PreparedStatement psUpdateFact = this.con.prepareStatement(updateFact);
			
			// Auto-commit is off so that writes are grouped into periodic commits.
			this.con.setAutoCommit(false);
			for (Integer uid: uids) {

				boolean exameHisto = false;
				boolean ano2014 = false;
				boolean temOutroExame = false;
				int hnic1 = 0;
				int hn1h = 0;
				// Each patient counts once as a first cytology.
				int hn1c = 1;
				int hp1c2c1h = 0;
				int hn2c = 0;
				int hn2cb = 0;
				int hn3c = 0;
				int hp1h2cb = 0;
				int hncancers = 0;
				int hnBaixoRisco = 0;
				int hnAltoRisco = 0;
				int hnaoi = 0;
				int hp2c3c1h = 0;
				int hn1hb = 0;
				// -1 means no interval was measured. It is written as-is when no earlier fact
				// exists.
				int intervaloCito1Cito2 = -1;
				int intervaloCito2Cito3 = -1;
				int intervaloHisto1Cito2 = -1;
				int intervaloCito1Histo1 = -1;
				int intervaloCito2Histo1 = -1;
				Date dataLiberacaoCito2 = null;
				boolean segundoCito = false;
				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				// Every uid comes from cito_seguimento, so at least one row exists. This first row
				// holds the patient's earliest release.
				rsCitoRecords.next();
				int idTempo = rsCitoRecords.getInt("id_tempo");
				int idFaixa = rsCitoRecords.getInt("faixa_etaria");
				int idColeta = rsCitoRecords.getInt("id_u_coleta");
				int idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				int idLaboratorio = rsCitoRecords.getInt("C_CNES");

				// The fact row is keyed by the five dimensions of the first cytology. The same
				// order is used in the update and insert statements (parameters 20–24).
				psFetchFact.setInt(1,idTempo);
				psFetchFact.setInt(2,idFaixa);
				psFetchFact.setInt(3, idColeta);
				psFetchFact.setInt(4, idMunicipio);
				psFetchFact.setInt(5, idLaboratorio);


				// primeiro passo: pega o primeiro coletado que tenha liberacao em 2012 a 2014
				// e exame de histologia maior que o primeiro coletado
				LocalDate lcdataColetaCito2 = null;
				LocalDate lcdataLiberacaoCito2 = null;
				Date dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
				int aoi = rsCitoRecords.getInt("aoi");
			

				LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
				// The uid query keeps patients with any qualifying row, but only the earliest row
				// counts here. It must have been released in 2012–2014 and have aoi = 1.
				if (lcdataLiberacaoCito.getYear() < 2012 || lcdataLiberacaoCito.getYear() > 2014) {
					continue;
				}
				if (aoi != 1) {
					continue;
				}
				if (lcdataLiberacaoCito.getYear() == 2014) {
					ano2014 = true;
				}
				lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);

				// primeiro passo: pega a primeira histologia mais recente que o 1o cito
				psReadHistoRecords.setInt(1, uid);
				ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
				// ate achar uma histo maior ou igual a primeiro cito
				while(rsHistoRecords.next()) {
					LocalDate lcdataExameHisto;
					LocalDate lcdataLiberacaoHisto;
					Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
					Date dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
					lcdataExameHisto = toLocalDate(dataExameHisto);
					lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);
					
					// Number of days from the first cytology's release to the histology
					// collection.
					int intervalo = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
					// Acha a primeira histologia com coleta maior ou igual a liberacao da
					// primeira citologia
					if (dataExameHisto.compareTo(dataLiberacaoCito) < 0) {
						continue;
					}
					
					intervaloCito1Histo1 = intervalo;
					hncancers = rsHistoRecords.getInt("h_aden_can_nic");
					hnic1 = rsHistoRecords.getInt("negativa_nic1");
					temOutroExame = true;
					// A negative/NIC1 histology is counted as pending follow-up (hp1h2cb = 1). It
					// stops being pending once a later cytology is collected on or after the
					// histology release.
					if (hnic1 == 1) {
						hp1h2cb = 1;
						// Acha a segunda citologia com coleta maior ou igual a liberacao da primeira
						// histologia
						while (rsCitoRecords.next()) {
							Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
							lcdataColetaCito2 = toLocalDate(dataColetaCito2);
							if (dataColetaCito2.compareTo(dataLiberacaoHisto) >= 0) {
								// calcula o intervalo entre a liberacao da histologia e a coleta da segunda citologia
								intervaloHisto1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto, lcdataColetaCito2);
								hp1h2cb = 0;
								hn2cb = 1;
								break;
							}
						}
					}
	
					hn1h++;
					exameHisto = true;
	
					// Only the first qualifying histology is used for each patient.
					rsHistoRecords.close();
					break;
				}
				if (exameHisto == false) {

					// With no histology, only the next cytology row is checked. If it was
					// collected before the first release, no second cytology is counted.
					if (rsCitoRecords.next()) {
						Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
						dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
						lcdataColetaCito2 = toLocalDate(dataColetaCito2);
						lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
						if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
							intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
							segundoCito = true;
							temOutroExame = true;
						}
					}
					if (segundoCito) {
						hn2c = 1;
						hnBaixoRisco = rsCitoRecords.getInt("h_baixo_risco");
						hnAltoRisco = rsCitoRecords.getInt("h_alto_risco");
						aoi = rsCitoRecords.getInt("aoi");
						if (aoi == 1) {
							hnaoi = 1;
							// A second cytology with aoi = 1 starts as pending. It is cleared when
							// a later histology or third cytology is found.
							hp2c3c1h = 1;
							boolean exameHisto2 = false;
							// ate achar uma histo maior ou igual a segunda cito
							dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
							lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
							psReadHistoRecords.setInt(1, uid);
							while(rsHistoRecords.next()) {
								LocalDate lcdataExameHisto;
								Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
								lcdataExameHisto = toLocalDate(dataExameHisto);
								
								int intervalo = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataExameHisto);
								// Acha a primeira histologia com coleta maior ou igual a liberacao da
								// segunda citologia
								if (dataExameHisto.compareTo(dataLiberacaoCito2) < 0) {
									continue;
								}
								intervaloCito2Histo1 = intervalo;
								hn1hb = 1;
								exameHisto2 = true;
								hp2c3c1h = 0;
								rsHistoRecords.close();
								break;
							} 
							// With no histology after the second cytology, only the next cytology
							// row is checked as a third exam.
							if (exameHisto2 == false) {
								if (rsCitoRecords.next()) {
									Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
									LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
									if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
										intervaloCito2Cito3 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
										hn3c = 1;
										hp2c3c1h = 0;
										
									}
								}
							}
						}
					}
				}
				// Patients whose first cytology was released in 2014 are written only if a later
				// exam was found. Those from 2012 and 2013 are always counted.
				if (!ano2014 || temOutroExame) {
					ResultSet rs = psFetchFact.executeQuery();
					// hn1c is 1 and hn1h and hn2c are each 0 or 1, so this is 1 only when neither
					// a histology nor a second cytology followed. For example, 1 - max(0, 0) = 1,
					// while 1 - max(1, 0) = 0.
					hp1c2c1h = hn1c - Math.max(hn1h,  hn2c);	
					if (rs.next()) {
						// Existing counts are increased by this patient's contributions, so the
						// fact holds totals over all patients with the same keys.
						hn1c = rs.getInt("HN1C") + 1;
						hp1c2c1h = rs.getInt("HP1C2C1H") + hp1c2c1h;
						hn1h = rs.getInt("HN1H") + hn1h;
						
						// The interval columns use -1 for "no interval measured". A stored value
						// and a new value are summed only when both are real, so stored 30 plus
						// new 45 gives 75. Stored -1 with new 45 gives 45, and a new -1 keeps the
						// stored value.
						int intervaloAntigo = rs.getInt("HT1H2Cb");
						if (intervaloHisto1Cito2 != -1) {
							if (intervaloAntigo != -1) {
								intervaloHisto1Cito2 = intervaloAntigo + intervaloHisto1Cito2;
							}
						} else {
							intervaloHisto1Cito2 = intervaloAntigo;
						}
						
						intervaloAntigo = rs.getInt("HT1C1H");
						if (intervaloCito1Histo1 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito1Histo1 = intervaloAntigo + intervaloCito1Histo1;
							}
						} else {
							intervaloCito1Histo1 = intervaloAntigo;
						}
						
						intervaloAntigo = rs.getInt("HT2C1Hb");
						if (intervaloCito2Histo1 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito2Histo1 = intervaloAntigo + intervaloCito2Histo1;
							}
						} else {
							intervaloCito2Histo1 = intervaloAntigo;
						}
						
						intervaloAntigo = rs.getInt("HT2C3C");
						if (intervaloCito2Cito3 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito2Cito3 = intervaloAntigo + intervaloCito2Cito3;
							}
						} else {
							intervaloCito2Cito3 = intervaloAntigo;
						}
						
						intervaloAntigo = rs.getInt("HT1C2C");
						if (intervaloCito1Cito2 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2;
							}
						} else {
							intervaloCito1Cito2 = intervaloAntigo;
						}
					
						
						hncancers = rs.getInt("HNNicAdenoCancer") + hncancers;
						hnic1 = rs.getInt("HNNic1Negativo") + hnic1;
						hn2c = hn2c + rs.getInt("HN2C");
						hnaoi = rs.getInt("HNaoi") + hnaoi;
						hnBaixoRisco = rs.getInt("HNbaixoRisco") + hnBaixoRisco;
						hnAltoRisco = rs.getInt("HNaltoRisco") + hnAltoRisco;
						hn3c = rs.getInt("HN3C") + hn3c;
						hn2cb = rs.getInt("HN2CB") + hn2cb;
						hp1h2cb = rs.getInt("HP1H2Cb") + hp1h2cb;
						hp2c3c1h = rs.getInt("HP2C3C1H") + hp2c3c1h;
						hn1hb = rs.getInt("HN1Hb") + hn1hb;
						psUpdateFact.setInt(1, hn1c);
						psUpdateFact.setInt(2, hp1c2c1h);
						psUpdateFact.setInt(3, intervaloCito1Cito2);
						psUpdateFact.setInt(4, intervaloCito1Histo1);
						psUpdateFact.setInt(5, hn2c);
						psUpdateFact.setInt(6, hn1h);
						psUpdateFact.setInt(7, hncancers);
						psUpdateFact.setInt(8, hnic1);
						psUpdateFact.setInt(9, hn2cb);
						psUpdateFact.setInt(10, hp1h2cb);
						psUpdateFact.setInt(11, intervaloHisto1Cito2);
						psUpdateFact.setInt(12, hnBaixoRisco);
						psUpdateFact.setInt(13, hnAltoRisco);
						psUpdateFact.setInt(14, hnaoi);
						psUpdateFact.setInt(15, hp2c3c1h);
						psUpdateFact.setInt(16, hn3c);
						psUpdateFact.setInt(17, intervaloCito2Cito3);
						psUpdateFact.setInt(18, hn1hb);
						psUpdateFact.setInt(19, intervaloCito2Histo1);
						psUpdateFact.setInt(20,idTempo);
						psUpdateFact.setInt(21,idFaixa);
						psUpdateFact.setInt(22, idColeta);
						psUpdateFact.setInt(23, idMunicipio);
						psUpdateFact.setInt(24, idLaboratorio);
						psUpdateFact.executeUpdate();
					} else {
						psInsertFact.setInt(1, hn1c);
						psInsertFact.setInt(2, hp1c2c1h);
						psInsertFact.setInt(3, intervaloCito1Cito2);
						psInsertFact.setInt(4, intervaloCito1Histo1);
						psInsertFact.setInt(5, hn2c);
						psInsertFact.setInt(6, hn1h);
						psInsertFact.setInt(7, hncancers);
						psInsertFact.setInt(8, hnic1);
						psInsertFact.setInt(9, hn2cb);
						psInsertFact.setInt(10, hp1h2cb);
						psInsertFact.setInt(11, intervaloHisto1Cito2);
						psInsertFact.setInt(12, hnBaixoRisco);
						psInsertFact.setInt(13, hnAltoRisco);
						psInsertFact.setInt(14, hnaoi);
						psInsertFact.setInt(15, hp2c3c1h);
						psInsertFact.setInt(16, hn3c);
						psInsertFact.setInt(17, intervaloCito2Cito3);
						psInsertFact.setInt(18, hn1hb);
						psInsertFact.setInt(19, intervaloCito2Histo1);
						psInsertFact.setInt(20,idTempo);
						psInsertFact.setInt(21,idFaixa);
						psInsertFact.setInt(22, idColeta);
						psInsertFact.setInt(23, idMunicipio);
						psInsertFact.setInt(24, idLaboratorio);
						psInsertFact.executeUpdate();
					}
					// Post-increment makes the first commit happen right after the first written
					// fact (count 0). After that, a commit happens every 10000 facts.
					if ((count++)%10000 == 0) 	this.con.commit();
				}
			}		
			// Commits whatever the periodic commit left pending.
			this.con.commit();
		} catch (SQLException ex) {
			System.out.println(ex.getMessage());
			return;
		} finally {
			try {
				this.con.close();
			} catch (SQLException e) { }
		}
	}
}
