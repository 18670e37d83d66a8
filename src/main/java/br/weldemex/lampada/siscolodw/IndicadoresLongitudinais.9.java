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
 * Builds longitudinal follow-up indicators from the siscolo follow-up tables into the siscolodw
 * fact table. The connection is opened and closed inside each run.
 */
public class IndicadoresLongitudinais {
	private Connection con;

	Properties props = new Properties();

	Set<Integer> uids = new HashSet<>();

	/**
	 * Builds the longitudinal indicator D by reading cytology and histology
	 * follow-up records and writing the aggregated counts and intervals to the
	 * fact table.
	 */
	public void geraIndicadorD() {
		try {
			con = getDatabaseConnection(props);
			int count = 0;

			// A fresh set per call, filled with the candidate uids.
			uids = new HashSet<>();

			getIds("Select uid_ from siscolo.cito_seguimento where (asc_us = 1 and C_ID_IDAD > 29) OR (lsil=1 and C_ID_IDAD >= 25) and (Year(data_liberacao) = 2012 or Year(data_liberacao) = 2013)", uids);

			String readCitoRecords = "select data_coleta, data_liberacao, C_ID_IDAD, asc_us, lsil, com_atipia, sem_atipia, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);

			String readHistoRecords = "select data_coleta, data_liberacao, c_d_alto_risco, negativa_nic1 from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords = con.prepareStatement(readHistoRecords);

			// All three statements put the 28 measures first and the 5 dimension keys last. The
			// insert and update binding blocks use identical positions, so a column added to one
			// must be added to the other in the same place.
			String fetchFact = "select DN1C,  DP1C2C, DT1C2C, DN2C, DN2CP, DP2CP1HA3CB, DT2CP1HA, DT2CP3CB, DN1HA, DN3CB, DN1HAALTORISCO, DN1HABAIXORISCO, DP1HA3CC, DT1HA3CC, DN3CC, DN2CN, DP2CN3CA, DT2CN3CA, DN3CA, DN3CP, DP3CP1HB4C, DT3CP1HB, DT3CP4C, DN3CN, DN1HB,  DN4C, DN1HBALTORISCO, DN1HBBAIXORISCO from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			String insertFact = "insert into siscolodw.fatos (DN1C,  DP1C2C, DT1C2C, DN2C, DN2CP, DP2CP1HA3CB, DT2CP1HA, DT2CP3CB, DN1HA, DN3CB, DN1HAALTORISCO, DN1HABAIXORISCO, DP1HA3CC, DT1HA3CC, DN3CC, DN2CN, DP2CN3CA, DT2CN3CA, DN3CA, DN3CP, DP3CP1HB4C, DT3CP1HB, DT3CP4C, DN3CN, DN1HB,  DN4C, DN1HBALTORISCO, DN1HBBAIXORISCO, id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			String updateFact = "update siscolodw.fatos set DN1C = ?, DP1C2C = ?, DT1C2C = ?, DN2C = ?, DN2CP = ?, DP2CP1HA3CB = ?, DT2CP1HA = ?, DT2CP3CB = ?, DN1HA = ?, DN3CB = ?, DN1HAALTORISCO = ?, DN1HABAIXORISCO = ?, DP1HA3CC = ?, DT1HA3CC = ?, DN3CC = ?, DN2CN = ?, DP2CN3CA = ?, DT2CN3CA = ?, DN3CA = ?, DN3CP = ?, DP3CP1HB4C = ?, DT3CP1HB = ?, DT3CP4C = ?, DN3CN = ?, DN1HB = ?,  DN4C = ?, DN1HBALTORISCO = ?, DN1HBBAIXORISCO = ? where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";

			PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
			PreparedStatement psInsertFact = con.prepareStatement(insertFact);
			PreparedStatement psUpdateFact = con.prepareStatement(updateFact);
			// Writes are grouped into transactions committed in the loop and once after it.
			con.setAutoCommit(false);

			for (Integer uid : uids) {
				// Shared by the Cito-2 and Cito-3 branches, which exclude each other, so a value
				// set in one never reaches the other.
				boolean exameHisto1 = false; // Indica se foi encontrado um exame histopatologico apos a citologia.
				int cn1c = 1; // Cito-1: citologia inicial com ASC-US ou LSIL
				int cp1c2c = 0; // Cito-1 sem Cito-2 posterior
				int cn2c = 0; // Cito-2 coletada apos a liberacao da Cito-1
				int cn2cp = 0; // Cito-2 com atipia
				int cn3ca = 0; // Cito-3 apos Cito-2 sem atipia
				int cn3cc = 0; // Cito-3 apos Histo-1 de baixo risco
				int cn3cb = 0; // Cito-3 apos Cito-2 com atipia, sem histopatologico
				int cn1ha = 0; // Histo-1 apos Cito-2 com atipia
				int cn1hb = 0; // Histo-1 apos Cito-3 com atipia
				int cn3cn = 0; // Cito-3 sem atipia
				int cn3cp = 0; // Cito-3 com atipia
				int cn4c = 0; // Cito-4 apos Cito-3 com atipia, sem histopatologico
				int cn1haaltorisco = 0;
				int cn1habaixorisco = 0;
				int cn1hbbaixorisco = 0;
				int cn1hbaltorisco = 0;
				int cp1h3c = 0;
				int cp2cp1ha3cb = 0; // Cito-2 com atipia sem Histo-1 nem Cito-3 posterior
				int cn2cn = 0;
				int cp2c3c = 0;
				int cp3c1h = 0;
				int idTempo;
				int idFaixa;
				int idColeta;
				int idMunicipio;
				int idLaboratorio;

				// Intervalos em dias; -1 indica ausencia do exame seguinte
				int intervaloCito1Cito2 = -1; // (entre Cito-1 e Cito-2)
				int intervaloCito2Cito3a = -1; // (entre Cito-2 e Cito-3a)
				int intervaloCito2Cito3b = -1; // (entre Cito-2 e Cito-3b)
				int intervaloCito3Cito4 = -1; // (entre Cito-3 e Cito-4)
				int intervaloCito3Histo1 = -1; // (entre Cito-3 e Histo-1)
				int intervaloCito2Histo1 = -1; // (entre Cito-2 e Histo-1)
				int intervaloHisto1Cito3 = -1; // (entre Histo-1 e Cito-3)

				Date dataLiberacaoCito2 = null;

				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				// Rows come ordered by data_liberacao, so this first row is Cito-1. Every later
				// next() consumes the following row, so the branches below must advance the cursor
				// in this order.
				rsCitoRecords.next();

				idTempo = rsCitoRecords.getInt("id_tempo");
				idFaixa = rsCitoRecords.getInt("faixa_etaria");
				idColeta = rsCitoRecords.getInt("id_u_coleta");
				idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				idLaboratorio = rsCitoRecords.getInt("C_CNES");

				// The fact row is located by the dimension values of Cito-1, never of a later
				// exam.
				psFetchFact.setInt(1, idTempo);
				psFetchFact.setInt(2, idFaixa);
				psFetchFact.setInt(3, idColeta);
				psFetchFact.setInt(4, idMunicipio);
				psFetchFact.setInt(5, idLaboratorio);

				LocalDate lcdataLiberacaoCito2 = null;
				Date dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
				int idade = rsCitoRecords.getInt("C_ID_IDAD");
				int ascus = rsCitoRecords.getInt("asc_us");
				int lsil = rsCitoRecords.getInt("lsil");

				LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
				// Only uids whose first released cytology is from 2012 or 2013 are counted. A
				// skipped uid leaves the fact table and count untouched.
				if (lcdataLiberacaoCito.getYear() < 2012 || lcdataLiberacaoCito.getYear() > 2013)
					continue;
				// Repeats the selection rule on Cito-1 itself. idade > 24 is the same as C_ID_IDAD
				// >= 25 in the query.
				if (ascus == 1 && idade > 29 || lsil == 1 && idade > 24) {

					lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
					// Starts as "Cito-1 without Cito-2" and is cleared once a qualifying Cito-2 is
					// found.
					cp1c2c = 1;

					if (rsCitoRecords.next()) {
						Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
						dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
						LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
						lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);

						// The second row counts as Cito-2 only if it was collected on or after the
						// Cito-1 release. Otherwise no later rows are examined and cp1c2c stays 1.
						if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
							// Cito-2
							intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
							cn2c = 1;
							cp1c2c = 0;

							int comAtipia = rsCitoRecords.getInt("com_atipia");
							int semAtipia = rsCitoRecords.getInt("sem_atipia");

							if (comAtipia == 1) {
								// Cito-2cp
								cn2cp = 1;

								psReadHistoRecords.setInt(1, uid);
								ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
								// Pending until either a Histo-1 or a Cito-3b clears it.
								cp2cp1ha3cb = 1;

								while (rsHistoRecords.next()) {
									Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
									LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);

									// Histology rows come through histocitopares_uids for this
									// uid, ordered by data_coleta, so the first match is the
									// earliest.
									if (dataExameHisto.compareTo(dataLiberacaoCito2) >= 0) {
										intervaloCito2Histo1 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataExameHisto);
										cn1ha = 1;

										// Histo-N1
										cp2cp1ha3cb = 0;
										exameHisto1 = true;

										int altoRisco = rsHistoRecords.getInt("c_d_alto_risco");
										int baixoRisco = rsHistoRecords.getInt("negativa_nic1");

										// Low risk takes precedence when both flags are set. If
										// neither is set, Histo-1 is counted with no risk class.
										if (baixoRisco == 1) {
											cn1habaixorisco = 1;
											cp1h3c = 1;

											// Scans all remaining cytologies and takes the first
											// collected on or after the release of this histology.
											// Rows collected earlier are consumed and skipped.
											while (rsCitoRecords.next()) {
												// Cito-3
												Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
												LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
												Date dataLiberacaoHisto1 = rsHistoRecords.getDate("data_liberacao");
												LocalDate lcdataLiberacaoHisto1 = toLocalDate(dataLiberacaoHisto1);

												// Cito-3 is measured from the histology's release
												// date, not from its collection date.
												if (dataColetaCito3.compareTo(dataLiberacaoHisto1) >= 0) {
													intervaloHisto1Cito3 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto1, lcdataColetaCito3);
													cn3cc = 1;
													cp1h3c = 0;
													break;
												}
											}
										} else if (altoRisco == 1) {
											cn1haaltorisco = 1;
										}

										// Only the first histology collected on or after the
										// Cito-2 release counts. The rest are ignored.
										break;
									}
								}

								// A Cito-3b is sought only when no qualifying histology was found.
								// Only the next row is checked; if it was collected before the
								// Cito-2 release, none is counted.
								if (!exameHisto1 && rsCitoRecords.next()) {
									// Cito-3
									Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
									LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);

									if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
										// Cito-3b
										intervaloCito2Cito3b = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
										cn3cb = 1;

										cp2cp1ha3cb = 0;
									}
								}
							} else if (semAtipia == 1) {
								// Cito2cn
								cn2cn = 1;

								cp2c3c = 1;

								if (rsCitoRecords.next()) {
									// Cito-3
									Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
									LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
									Date dataLiberacaoCito3 = rsCitoRecords.getDate("data_liberacao");
									LocalDate lcdataLiberacaoCito3 = toLocalDate(dataLiberacaoCito3);

									if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
										// Intervalo de Cito-2 para Cito-3
										intervaloCito2Cito3a = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
										cn3ca = 1;

										// Cito-3
										cp2c3c = 0;

										// The same variables now describe the Cito-3 row, not the
										// Cito-2.
										comAtipia = rsCitoRecords.getInt("com_atipia");
										semAtipia = rsCitoRecords.getInt("sem_atipia");

										if (comAtipia == 1) {
											// Cito-3cp
											cn3cp = 1;

											psReadHistoRecords.setInt(1, uid);
											ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
											// Pending until either a Histo-1 or a Cito-4 clears
											// it.
											cp3c1h = 1;

											while (rsHistoRecords.next()) {
												Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
												LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);

												if (dataExameHisto.compareTo(dataLiberacaoCito3) >= 0) {
													// Intervalo de Cito-3 para Histo-N1
													intervaloCito3Histo1 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito3, lcdataExameHisto);
													cn1hb = 1;
													// Histo-N1
													cp3c1h = 0;
													exameHisto1 = true;

													int altoRisco = rsHistoRecords.getInt("c_d_alto_risco");
													int baixoRisco = rsHistoRecords.getInt("negativa_nic1");

													if (baixoRisco == 1) {
														cn1hbbaixorisco = 1;
													} else if (altoRisco == 1) {
														cn1hbaltorisco = 1;
													}

													break;
												}
											}

											// A Cito-4 is sought only when no histology was
											// collected on or after the Cito-3 release. Only the
											// next cytology row is checked.
											if (!exameHisto1 && rsCitoRecords.next()) {
												// Cito-4
												Date dataColetaCito4 = rsCitoRecords.getDate("data_coleta");
												LocalDate lcdataColetaCito4 = toLocalDate(dataColetaCito4);

												if (dataColetaCito4.compareTo(dataLiberacaoCito3) >= 0) {
													// Intervalo de Cito-3 para Cito-4
													intervaloCito3Cito4 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito3, lcdataColetaCito4);
													cn4c = 1;
													cp3c1h = 0;
												}
											}
										} else if (semAtipia == 1) {
											cn3cn = 1;
										}
									}
								}
							}
						}
					}

					// Each uid adds its 0/1 flags to the fact row keyed by the dimensions of its
					// Cito-1. DN1C always grows by 1, since every uid that reaches this point has
					// a Cito-1.
					ResultSet rs = psFetchFact.executeQuery();

					if (rs.next()) {
						cn1c = rs.getInt("DN1C") + 1;
						cp1c2c = rs.getInt("DP1C2C") + cp1c2c;
						cn2c = rs.getInt("DN2C") + cn2c;
						cn2cp = rs.getInt("DN2CP") + cn2cp;
						cp2cp1ha3cb = rs.getInt("DP2CP1HA3CB") + cp2cp1ha3cb;
						cn1ha = rs.getInt("DN1HA") + cn1ha;
						cn3cb = rs.getInt("DN3CB") + cn3cb;
						cn1haaltorisco = rs.getInt("DN1HAALTORISCO") + cn1haaltorisco;
						cn1habaixorisco = rs.getInt("DN1HABAIXORISCO") + cn1habaixorisco;
						cp1h3c = rs.getInt("DP1HA3CC") + cp1h3c;
						cn3cc = rs.getInt("DN3CC") + cn3cc;
						cn2cn = rs.getInt("DN2CN") + cn2cn;
						cp2c3c = rs.getInt("DP2CN3CA") + cp2c3c;
						cn3ca = rs.getInt("DN3CA") + cn3ca;
						cn3cp = rs.getInt("DN3CP") + cn3cp;
						cp3c1h = rs.getInt("DP3CP1HB4C") + cp3c1h;
						cn3cn = rs.getInt("DN3CN") + cn3cn;
						cn1hb = rs.getInt("DN1HB") + cn1hb;
						cn1hbaltorisco = rs.getInt("DN1HBALTORISCO") + cn1hbaltorisco;
						cn1hbbaixorisco = rs.getInt("DN1HBBAIXORISCO") + cn1hbbaixorisco;
						cn4c = rs.getInt("DN4C") + cn4c;

						// The interval columns hold a running sum of days, with -1 meaning no case
						// yet. A -1 on either side keeps the other value. Two real values are
						// added: a stored 120 plus this uid's 30 gives 150.
						int intervaloAntigo = rs.getInt("DT1HA3CC");
						if (intervaloHisto1Cito3 != -1) {
							if (intervaloAntigo != -1) {
								intervaloHisto1Cito3 = intervaloAntigo + intervaloHisto1Cito3;
							}
						} else {
							intervaloHisto1Cito3 = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("DT2CP3CB");
						if (intervaloCito2Cito3b != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito2Cito3b = intervaloAntigo + intervaloCito2Cito3b;
							}
						} else {
							intervaloCito2Cito3b = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("DT2CN3CA");
						if (intervaloCito2Cito3a != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito2Cito3a = intervaloAntigo + intervaloCito2Cito3a;
							}
						} else {
							intervaloCito2Cito3a = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("DT1C2C");
						if (intervaloCito1Cito2 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2;
							}
						} else {
							intervaloCito1Cito2 = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("DT3CP4C");
						if (intervaloCito3Cito4 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito3Cito4 = intervaloAntigo + intervaloCito3Cito4;
							}
						} else {
							intervaloCito3Cito4 = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("DT2CP1HA");
						if (intervaloCito2Histo1 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito2Histo1 = intervaloAntigo + intervaloCito2Histo1;
							}
						} else {
							intervaloCito2Histo1 = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("DT3CP1HB");
						if (intervaloCito3Histo1 != -1) {
							if (intervaloAntigo != -1) {
								intervaloCito3Histo1 = intervaloAntigo + intervaloCito3Histo1;
							}
						} else {
							intervaloCito3Histo1 = intervaloAntigo;
						}

						// Update fact table
						psUpdateFact.setInt(1, cn1c);
						psUpdateFact.setInt(2, cp1c2c);
						psUpdateFact.setInt(3, intervaloCito1Cito2);
						psUpdateFact.setInt(4, cn2c);
						psUpdateFact.setInt(5, cn2cp);
						psUpdateFact.setInt(6, cp2cp1ha3cb);
						psUpdateFact.setInt(7, intervaloCito2Histo1);
						psUpdateFact.setInt(8, intervaloCito2Cito3b);
						psUpdateFact.setInt(9, cn1ha);
						psUpdateFact.setInt(10, cn3cb);
						psUpdateFact.setInt(11, cn1haaltorisco);
						psUpdateFact.setInt(12, cn1habaixorisco);
						psUpdateFact.setInt(13, cp1h3c);
						psUpdateFact.setInt(14, intervaloHisto1Cito3);
						psUpdateFact.setInt(15, cn3cc);
						psUpdateFact.setInt(16, cn2cn);
						psUpdateFact.setInt(17, cp2c3c);
						psUpdateFact.setInt(18, intervaloCito2Cito3a);
						psUpdateFact.setInt(19, cn3ca);
						psUpdateFact.setInt(20, cn3cp);
						psUpdateFact.setInt(21, cp3c1h);
						psUpdateFact.setInt(22, intervaloCito3Histo1);
						psUpdateFact.setInt(23, intervaloCito3Cito4);
						psUpdateFact.setInt(24, cn3cn);
						psUpdateFact.setInt(25, cn1hb);
						psUpdateFact.setInt(26, cn4c);
						psUpdateFact.setInt(27, cn1hbaltorisco);
						psUpdateFact.setInt(28, cn1hbbaixorisco);
						psUpdateFact.setInt(29, idTempo);
						psUpdateFact.setInt(30, idFaixa);
						psUpdateFact.setInt(31, idColeta);
						psUpdateFact.setInt(32, idMunicipio);
						psUpdateFact.setInt(33, idLaboratorio);

						psUpdateFact.executeUpdate();
					} else {
						// Insert into fact table
						psInsertFact.setInt(1, cn1c);
						psInsertFact.setInt(2, cp1c2c);
						psInsertFact.setInt(3, intervaloCito1Cito2);
						psInsertFact.setInt(4, cn2c);
						psInsertFact.setInt(5, cn2cp);
						psInsertFact.setInt(6, cp2cp1ha3cb);
						psInsertFact.setInt(7, intervaloCito2Histo1);
						psInsertFact.setInt(8, intervaloCito2Cito3b);
						psInsertFact.setInt(9, cn1ha);
						psInsertFact.setInt(10, cn3cb);
						psInsertFact.setInt(11, cn1haaltorisco);
						psInsertFact.setInt(12, cn1habaixorisco);
						psInsertFact.setInt(13, cp1h3c);
						psInsertFact.setInt(14, intervaloHisto1Cito3);
						psInsertFact.setInt(15, cn3cc);
						psInsertFact.setInt(16, cn2cn);
						psInsertFact.setInt(17, cp2c3c);
						psInsertFact.setInt(18, intervaloCito2Cito3a);
						psInsertFact.setInt(19, cn3ca);
						psInsertFact.setInt(20, cn3cp);
						psInsertFact.setInt(21, cp3c1h);
						psInsertFact.setInt(22, intervaloCito3Histo1);
						psInsertFact.setInt(23, intervaloCito3Cito4);
						psInsertFact.setInt(24, cn3cn);
						psInsertFact.setInt(25, cn1hb);
						psInsertFact.setInt(26, cn4c);
						psInsertFact.setInt(27, cn1hbaltorisco);
						psInsertFact.setInt(28, cn1hbbaixorisco);
						psInsertFact.setInt(29, idTempo);
						psInsertFact.setInt(30, idFaixa);
						psInsertFact.setInt(31, idColeta);
						psInsertFact.setInt(32, idMunicipio);
						psInsertFact.setInt(33, idLaboratorio);

						psInsertFact.executeUpdate();
					}

					// Post-increment, so the first commit follows the first uid written (count 0),
					// then every 10000 uids. Uids skipped by the filters never advance count.
					if (count++ % 10000 == 0)
						con.commit();
				}
			}

			// Commits the uids processed since the last periodic commit.
			con.commit();
		} catch (SQLException ex) {
			// Any SQL error ends the whole run. Work already committed stays in the table.
			System.out.println(ex.getMessage());
		} finally {
			try {
				con.close();
			} catch (SQLException ex) {
			}
		}

	}
}
