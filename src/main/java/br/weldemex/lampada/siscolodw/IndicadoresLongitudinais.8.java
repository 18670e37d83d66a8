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
 * Builds the longitudinal follow-up facts in siscolodw.fatos. Each qualifying uid adds its
 * counters and day intervals to the fact row keyed by id_tempo, faixa_etaria, id_u_coleta,
 * municipio_residencia and C_CNES.
 */
public class IndicadoresLongitudinais {
	private Connection con;
	
	Properties props = new Properties();
	
	Set<Integer> uids = new HashSet<Integer>();

	public void geraIndicadorC() {
		PreparedStatement psReadCitoRecords, psReadHistoRecords, psInsertFact;
		PreparedStatement psUpdateFact, psFetchFact;
		Date dataLiberacaoCito, dataLiberacaoHisto1, dataColetaCito, dataColetaCito3, 
		dataLiberacaoCito3, dataColetaHisto;
		
		try {
			con = getDatabaseConnection(props);
			int count = 0;
			// Reset on every call so ids from an earlier run are not processed again; the set also
			// keeps each uid to one pass.
			uids = new HashSet<Integer>();
			
			getIds("Select uid_ from siscolo.cito_seguimento where asc_us = 1 and C_ID_IDAD >= 25 and C_ID_IDAD < 30  and (Year(data_liberacao) = 2012 or Year(data_liberacao) = 2013)",
					uids);

			// Ordered by data_liberacao, so the first row is C1 and each later next() steps
			// forward in time; the walk below depends on this order.
			String readCitoRecords = 
				"select data_coleta, data_liberacao, C_ID_IDAD, asc_us, com_atipia, sem_atipia, " +
				"faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta " +
				"from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			psReadCitoRecords = con.prepareStatement(readCitoRecords);
			
			// Ordered by data_coleta, so the loops below take the earliest histology collected
			// after the reference cytology.
			String readHistoRecords = 
				"select data_coleta, data_liberacao, c_d_alto_risco, negativa_nic1 " +
				"from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc " + " where histo.uid_ = hc.uidHisto_ " +
				" and hc.uidCito = ? order by data_coleta";
			
			psReadHistoRecords = con.prepareStatement(readHistoRecords);
			
			String fetchFact = "select CN1C,  CP1C2C, CT1C2C, CN2C, CN2CP, CP2CP1HA3CB, CT2CP1HA, " +
					"CT2CP3CB, CN1HA, CN3CB, CN1HAALTORISCO, CN1HABAIXORISCO, CP1HA3CC, CT1HA3CC, " +
					"CN3CC, CN2CN, CP2CN3CA, CT2CN3CA, CN3CA, CN3CP, CP3CP1HB4C, CT3CP1HB, CT3CP4C, " +
					"CN3CN, CN1HB,  CN4C, CN1HBALTORISCO, CN1HBBAIXORISCO " +
					"from siscolodw.fatos where id_tempo = ? "
					+ "AND faixa_etaria= ? AND id_u_coleta =  ? "
					+ "AND municipio_residencia = ? AND C_CNES = ?";
			
			String insertFact =
					"insert into siscolodw.fatos (CN1C,  CP1C2C, CT1C2C, CN2C, CN2CP, CP2CP1HA3CB, CT2CP1HA, " + 
					"CT2CP3CB, CN1HA, CN3CB, CN1HAALTORISCO, CN1HABAIXORISCO, CP1HA3CC, CT1HA3CC, " +
					"CN3CC, CN2CN, CP2CN3CA, CT2CN3CA, CN3CA, CN3CP, CP3CP1HB4C, CT3CP1HB, CT3CP4C, " +
					"CN3CN, CN1HB,  CN4C, CN1HBALTORISCO, CN1HBBAIXORISCO, " +
					"id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values " +
					"(? , ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";			
			
			String updateFact = 
					"update siscolodw.fatos set CN1C = ?, " +
					"CP1C2C = ?, CT1C2C = ?, CN2C = ?, CN2CP = ?, CP2CP1HA3CB = ?, CT2CP1HA = ?, " +
					"CT2CP3CB = ?, CN1HA = ?, CN3CB = ?, CN1HAALTORISCO = ?, CN1HABAIXORISCO = ?, " +
					"CP1HA3CC = ?, CT1HA3CC = ?, CN3CC = ?, CN2CN = ?, CP2CN3CA = ?, CT2CN3CA = ?, " +
					"CN3CA = ?, CN3CP = ?, CP3CP1HB4C = ?, CT3CP1HB = ?, CT3CP4C = ?, " +
					"CN3CN = ?, CN1HB = ?,  CN4C = ?, CN1HBALTORISCO = ?, CN1HBBAIXORISCO = ? " +
					"where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? " 
					+ "AND municipio_residencia = ? AND C_CNES = ?";
			
			psFetchFact = con.prepareStatement(fetchFact);
			psInsertFact = con.prepareStatement(insertFact);
			psUpdateFact = con.prepareStatement(updateFact);			
			
			// With autocommit off, work becomes durable only at the commits below.
			con.setAutoCommit(false);
			
			for(Integer uid: uids) {
				
				if(uid == 27502)
					System.out.println("uid = " + uid);
								
				boolean exameHisto1 = false;
				
				//  contadores
				// C1 -> C2
				int cn1c = 1, cp1c2c = 0;
				// C2
				int cn2c = 0, cn2cp = 0, cn3ca = 0, cn3cc = 0, cn3cb = 0;
				// H1
				int cn1ha = 0, cn1hb = 0; 
				// C3
				int cn3cn = 0, cn3cp = 0, cn4c = 0;
				// H1 - alto ou baixo
				 int cn1haaltorisco = 0, cn1habaixorisco = 0, cn1hbbaixorisco = 0, cn1hbaltorisco = 0;
				// C2 - C3
				int cp1h3c = 0, cp2cp1ha3cb = 0, cn2cn = 0, cp2c3c = 0, cp3c1h = 0;
				
				// Tempos
				int intervaloCito1Cito2 = -1, intervaloCito2Cito3a = -1, intervaloCito2Cito3b = -1, 
						intervaloCito3Cito4 = -1;
				// -1 means the interval was not observed for this uid; the merge below relies on
				// this marker.
				int intervaloCito3Histo1 = -1, intervaloCito2Histo1 = -1, intervaloHisto1Cito3 = -1;				
				
				Date dataLiberacaoCito2 = null;
				
				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				rsCitoRecords.next();
				
				// The fact key always comes from the C1 row, whatever the later exams carry.
				int idTempo = rsCitoRecords.getInt("id_tempo");
				int idFaixa = rsCitoRecords.getInt("faixa_etaria");
				int idColeta = rsCitoRecords.getInt("id_u_coleta");
				int idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				int idLaboratorio = rsCitoRecords.getInt("C_CNES");
				
				psFetchFact.setInt(1,  idTempo);
				psFetchFact.setInt(2,  idFaixa);
				psFetchFact.setInt(3,  idColeta);
				psFetchFact.setInt(4,  idMunicipio);
				psFetchFact.setInt(5,  idLaboratorio);				
				
				LocalDate lcdataLiberacaoCito2 = null;
				
				dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
				int idade = rsCitoRecords.getInt("C_ID_IDAD");
				int ascus = rsCitoRecords.getInt("asc_us");
				
				LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
				// This repeats the query filter on the earliest released exam. If that row falls
				// outside it, the uid writes no fact and is not counted.
				if(lcdataLiberacaoCito.getYear() >= 2012 && lcdataLiberacaoCito.getYear() <= 2013) {
					if(ascus == 1 && (idade >= 25 && idade < 30)) {
						
						lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
						cp1c2c = 1;
						
						// Existe um novo exame citopatológico
						if(rsCitoRecords.next()) {
								dataColetaCito = rsCitoRecords.getDate("data_coleta");
								
								dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
								LocalDate lcdataColetaCito = toLocalDate(dataColetaCito);

								lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);

								// Exame C2 após C1
								if(dataColetaCito.compareTo(dataLiberacaoCito) >= 0) {
									intervaloCito1Cito2 = 
											(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito);
									cn2c = 1;
									cp1c2c = 0;
									
									// Verifica resultado do C2
									int comAtipia = rsCitoRecords.getInt("com_atipia");
									int semAtipia = rsCitoRecords.getInt("sem_atipia");									
									
									// Houve alteração em C2
									if(comAtipia == 1) {
										cn2cp = 1;
										
										psReadHistoRecords.setInt(1, uid);
										ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
										
										// This stays pending until an H1 or a C3 after C2 clears
										// it.
										cp2cp1ha3cb = 1;
										// Houve exame H1 após C2?
										while(rsHistoRecords.next()) {
											dataColetaHisto = rsHistoRecords.getDate("data_coleta");
											LocalDate lcdataExameHisto = toLocalDate(dataColetaHisto);

											// Histology collected before C2's release is skipped.
											// The loop breaks at the first one on or after it.
											if(dataColetaHisto.compareTo(dataLiberacaoCito2) >= 0) {
												intervaloCito2Histo1 = 
														(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataExameHisto);
												cp2cp1ha3cb = 0;
												cn1ha = 1;
												exameHisto1 = true;
												
												//verifica resultado de H1
												int altoRisco = rsHistoRecords.getInt("c_d_alto_risco");
												int baixoRisco = rsHistoRecords.getInt("negativa_nic1");
												
												// H1 negativo
												if(baixoRisco == 1) {
													cn1habaixorisco = 1;
													
													cp1h3c = 1;
													// Houve exame histológico negativo
													// Existe um próximo exame C3
													while(rsCitoRecords.next()) {
														dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
														LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
														dataLiberacaoHisto1 = rsHistoRecords.getDate("data_liberacao");
														LocalDate lcdataLiberacaoHisto1 = toLocalDate(dataLiberacaoHisto1);
														// C3 após H1
														if(dataColetaCito3.compareTo(dataLiberacaoHisto1) >= 0) {
															intervaloHisto1Cito3 =
																	(int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto1, lcdataColetaCito3);
															cn3cc = 1;
															cp1h3c = 0;
															break;
														}
													}
												}
												else if(altoRisco == 1)
													cn1haaltorisco = 1;
												break;
											}
										}
										
										// Houve H1 após C2?
										if(!exameHisto1) {
											// Houve C3 após C2?
											if(rsCitoRecords.next()) {
												dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
												LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
												if(dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
													intervaloCito2Cito3b =
															(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
													cn3cb = 1;
													cp2cp1ha3cb = 0;
												}												
											}	
										}																		
									}
									else if(semAtipia == 1) {
										cn2cn = 1;
										cp2c3c = 1;
										
										// Existe um próximo exame citopatológico
										if(rsCitoRecords.next()) {
											dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
											LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
											dataLiberacaoCito3 = rsCitoRecords.getDate("data_liberacao");
											LocalDate lcdataLiberacaoCito3 = toLocalDate(dataLiberacaoCito3);
											
											// C3 após C2
											if(dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
												intervaloCito2Cito3a =
														(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
												cn3ca = 1;
												cp2c3c = 0;
												
												// Verifica o resultado de C3
												comAtipia = rsCitoRecords.getInt("com_atipia");
												semAtipia = rsCitoRecords.getInt("sem_atipia");
												
												// altercao em C3
												if(comAtipia == 1) {													
													cn3cp = 1;
													
													psReadHistoRecords.setInt(1, uid);
													ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
													
													cp3c1h = 1;
													// Houve exame H1 após C3?
													while(rsHistoRecords.next()) {
														dataColetaHisto = rsHistoRecords.getDate("data_coleta");
														LocalDate lcdataExameHisto = toLocalDate(dataColetaHisto);

														// H1 is measured from C3's release here, not from
														// C2's.
														if(dataColetaHisto.compareTo(dataLiberacaoCito3) >= 0) {
															intervaloCito3Histo1 = 
																	(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito3, lcdataExameHisto);
															cp3c1h = 0;
															cn1hb = 1;
															exameHisto1 = true;
															
															//verifica resultado de H1
															int altoRisco = rsHistoRecords.getInt("c_d_alto_risco");
															int baixoRisco = rsHistoRecords.getInt("negativa_nic1");
															
															// H1 negativo
															if(baixoRisco == 1) {
																cn1hbbaixorisco = 1;
															}
															else if(altoRisco == 1) {
																cn1hbaltorisco = 1;
															}
															break;
														}
													}
													
													// Houve H1 após C3?
													if(!exameHisto1) {
														// Houve C4 após C3?
														if(rsCitoRecords.next()) {
															Date dataColetaCito4 = rsCitoRecords.getDate("data_coleta");
															LocalDate lcdataColetaCito4 = toLocalDate(dataColetaCito4);
															if(dataColetaCito4.compareTo(dataLiberacaoCito3) >= 0) {
																intervaloCito3Cito4 =
																		(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito3, lcdataColetaCito4);
																cn4c = 1;
																cp3c1h = 0;
															}												
														}	
													}																		
												}
												else if(semAtipia == 1)
													cn3cn = 1;									
											}																						
										}
									}
								}
						}	
												
						// Atualiza fato
						ResultSet rs = psFetchFact.executeQuery();
						if(rs.next()) {
							cn1c = rs.getInt("CN1C") + 1;
							cp1c2c = rs.getInt("CP1C2C") + cp1c2c;
							cn2c = rs.getInt("CN2C") + cn2c;
							cn2cp = rs.getInt("CN2CP") + cn2cp;
							cp2cp1ha3cb = rs.getInt("CP2CP1HA3CB") + cp2cp1ha3cb;
							cn1ha = rs.getInt("CN1HA") + cn1ha;
							cn3cb = rs.getInt("CN3CB") + cn3cb;
							cn1haaltorisco = rs.getInt("CN1HAALTORISCO") + cn1haaltorisco;
							cn1habaixorisco = rs.getInt("CN1HABAIXORISCO") + cn1habaixorisco;
							// Variable and column names differ here: cp1h3c maps to CP1HA3CC,
							// cp2c3c to CP2CN3CA and cp3c1h to CP3CP1HB4C.
							cp1h3c = rs.getInt("CP1HA3CC") + cp1h3c;
							cn3cc = rs.getInt("CN3CC") + cn3cc;
							cn2cn = rs.getInt("CN2CN") + cn2cn;
							cp2c3c = rs.getInt("CP2CN3CA") + cp2c3c;
							cn3ca = rs.getInt("CN3CA") + cn3ca;
							cn3cp = rs.getInt("CN3CP") + cn3cp;
							cp3c1h = rs.getInt("CP3CP1HB4C") + cp3c1h;
							cn3cn = rs.getInt("CN3CN") + cn3cn;
							cn1hb = rs.getInt("CN1HB") + cn1hb;
							cn1hbaltorisco = rs.getInt("CN1HBALTORISCO") + cn1hbaltorisco;
							cn1hbbaixorisco = rs.getInt("CN1HBBAIXORISCO") + cn1hbbaixorisco;
							cn4c = rs.getInt("CN4C") + cn4c;
							
							// Soma os tempos; -1 indica tempo ausente
							int intervaloAntigo = rs.getInt("CT1C2C");
							if(intervaloCito1Cito2 != -1) {
								if(intervaloAntigo != -1)
									intervaloCito1Cito2 += intervaloAntigo;
							}
							else
								intervaloCito1Cito2 = intervaloAntigo;
							
							intervaloAntigo = rs.getInt("CT1HA3CC");
							if(intervaloHisto1Cito3 != -1) {
								if(intervaloAntigo != -1)
									intervaloHisto1Cito3 += intervaloAntigo;
							}
							else
								intervaloHisto1Cito3 = intervaloAntigo;
							
							intervaloAntigo = rs.getInt("CT2CP3CB");
							if(intervaloCito2Cito3b != -1) {
								if(intervaloAntigo != -1)
									intervaloCito2Cito3b += intervaloAntigo;
							}
							else
								intervaloCito2Cito3b = intervaloAntigo;
							
							intervaloAntigo = rs.getInt("CT2CN3CA");
							if(intervaloCito2Cito3a != -1) {
								if(intervaloAntigo != -1)
									intervaloCito2Cito3a += intervaloAntigo;
							}
							else
								intervaloCito2Cito3a = intervaloAntigo;

							intervaloAntigo = rs.getInt("CT3CP4C");
							if(intervaloCito3Cito4 != -1) {
								if(intervaloAntigo != -1)
									intervaloCito3Cito4 += intervaloAntigo;
							}
							else
								intervaloCito3Cito4 = rs.getInt("CT3CP4C");
														
							intervaloAntigo = rs.getInt("CT2CP1HA");
							if(intervaloCito2Histo1 != -1) {
								if(intervaloAntigo != -1)
									intervaloCito2Histo1 += intervaloAntigo;
							}
							else
								intervaloCito2Histo1 = intervaloAntigo;
							
							intervaloAntigo = rs.getInt("CT3CP1HB");
							if(intervaloCito3Histo1 != -1) {
								if(intervaloAntigo != -1)
									intervaloCito3Histo1 += intervaloAntigo;
							}
							else
								intervaloCito3Histo1 = intervaloAntigo;

							// Positions 1–28 must follow the SET column order of updateFact, and
							// 29–33 the WHERE key order; a mismatch silently writes values into
							// the wrong columns.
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

							psUpdateFact.setInt(29,  idTempo);
							psUpdateFact.setInt(30,  idFaixa);
							psUpdateFact.setInt(31,  idColeta);
							psUpdateFact.setInt(32,  idMunicipio);
							psUpdateFact.setInt(33,  idLaboratorio);
							psUpdateFact.executeUpdate();
						}
						else {

							// These use the same positions as the update, matching the insert
							// column list. The first uid for a key writes its own counters, with
							// cn1c = 1.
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

							psInsertFact.setInt(29,  idTempo);
							psInsertFact.setInt(30,  idFaixa);
							psInsertFact.setInt(31,  idColeta);
							psInsertFact.setInt(32,  idMunicipio);
							psInsertFact.setInt(33,  idLaboratorio);
							psInsertFact.executeUpdate();
						}
						
						// count is tested before it is incremented, so a commit follows the 1st,
						// 10001st, 20001st fact and so on. Only qualifying uids advance it.
						if(count++ % 10000 == 0)
							con.commit();
					}				
				}
				
			}
			
 			// This commits whatever was written after the last periodic commit.
 			con.commit();
		} catch (SQLException ex) { 
			// On any SQLException the loop stops and facts written after the last commit are not
			// committed here. Earlier batches remain.
			System.out.println(ex.getMessage()); 
		} finally {
			try {	
				con.close(); } 
			catch (SQLException e) { /* ignore */} 
		}	
	}

}
