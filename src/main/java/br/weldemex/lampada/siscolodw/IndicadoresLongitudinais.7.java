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
 * Builds the B indicator by reading cytology and histology follow-up records, computing
 * day intervals between them, and writing the results to the facts table.
 */
public class IndicadoresLongitudinais {
    
    private Connection con;
    Properties props = new Properties();
    Set<Integer> uids = new HashSet<>();

    /**
     * This reads each qualifying uid's cytology sequence, classifies the follow-up steps, and adds
     * the counts and day totals into the fact row for that uid's dimensions.
     */
    public void geraIndicadorB() {
        try {
            con = getDatabaseConnection(props);
            
            int count = 0;
            
            // The set is replaced on each call, so uids from a previous run are not reprocessed.
            uids = new HashSet<>();
            
            // The set removes duplicate uids, so each woman's sequence is processed once.
            getIds("Select uid_ from siscolo.cito_seguimento where sem_atipia = 1 and (Year(data_liberacao) = 2012 or Year(data_liberacao) = 2013)", uids);
            
            // Rows are ordered by release date, so the first row is cito 1 and each next() moves
            // to the following exam.
            String readCitoRecords = "select data_coleta, data_liberacao, sem_atipia, C_ID_IDAD, asc_us, lsil, cancer_atipia_h, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
            PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);
            
            String readHistoRecords = "select data_coleta, data_liberacao from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
            PreparedStatement psReadHistoRecords = con.prepareStatement(readHistoRecords);
            
            String fetchFact = "select BN1C,  BP1C2C, BT1C2C, BN2C, BNSEMATIPIA, BNASCLSIL, BNASCUS2, BNASCUS3, BNNIC1_1, BCANCERSATIPIAH, BN3CA, BP2C3CA, BT2C3CA, BN3CB, BP2C3CB, BT2C3CB, BN3CC, BP2C3CC, BT2C3CC, BN1H, BP2C1H, BT2C1H from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
            String insertFact = "insert into siscolodw.fatos (BN1C,  BP1C2C, BT1C2C, BN2C, BNSEMATIPIA, BNASCLSIL, BNASCUS2, BNASCUS3, BNNIC1_1, BCANCERSATIPIAH, BN3CA, BP2C3CA, BT2C3CA, BN3CB, BP2C3CB, BT2C3CB, BN3CC, BP2C3CC, BT2C3CC, BN1H, BP2C1H, BT2C1H, id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?)";
            String updateFact = "update siscolodw.fatos set BN1C = ?, BP1C2C = ?, BT1C2C = ?, BN2C = ?, BNSEMATIPIA = ?, BNASCLSIL = ?, BNASCUS2 = ?, BNASCUS3 = ?, BNNIC1_1 = ?, BCANCERSATIPIAH = ?, BN3CA = ?, BP2C3CA= ?, BT2C3CA = ?, BN3CB = ?, BP2C3CB = ?, BT2C3CB = ?, BN3CC = ?, BP2C3CC = ?, BT2C3CC = ?, BN1H = ?, BP2C1H = ?, BT2C1H = ? where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";            
            PreparedStatement psFetchFact = con.prepareStatement(fetchFact); 
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);
            
            // Auto-commit is disabled so writes are grouped into the periodic commits below.
            con.setAutoCommit(false);
            
            for (Integer uid : uids) {
                int cancerAtipia = 0;
                int bnic_1 = 0;
                int bn1h = 0;
                // Starts at 1 because every uid that passes the filter contributes one first
                // cytology.
                int bn1c = 1;
                int bp1c2c = 0;
                int bn3cb = 0;
                int bn3ca = 0;
                int bn3cc = 0;
                int bn2c = 0;
                int bp2c3cb = 0;
                int bp2c3ca = 0;
                int bp2c3cc = 0;
                int bp2c1h = 0;
                int bnsematipia = 0;
                int bnasclsil = 0;
                int bascus2 = 0;
                int bascus3 = 0;
                
                
                // -1 marks "no interval measured" and is kept distinct from a real 0-day interval.
                int intervaloCito1Cito2 = -1;
                int intervaloCito2Cito3a = -1;
                int intervaloCito2Cito3b = -1;
                int intervaloCito2Cito3c = -1;
                int intervaloCito2Histo1 = -1;

                Date dataLiberacaoCito2 = null;
                                
                psReadCitoRecords.setInt(1, uid);
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                
                rsCitoRecords.next();
                
                int idTempo = rsCitoRecords.getInt("id_tempo");
                int idFaixa = rsCitoRecords.getInt("faixa_etaria");
                int idColeta = rsCitoRecords.getInt("id_u_coleta");
                int idMunicipio = rsCitoRecords.getInt("municipio_residencia");
                int idLaboratorio = rsCitoRecords.getInt("C_CNES");
                
                psFetchFact.setInt(1, idTempo);
                psFetchFact.setInt(2, idFaixa);
                psFetchFact.setInt(3, idColeta);
                psFetchFact.setInt(4, idMunicipio);
                psFetchFact.setInt(5, idLaboratorio);
                
                LocalDate lcdataLiberacaoCito2 = null;
                
                Date dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
                int idade = rsCitoRecords.getInt("C_ID_IDAD");
                int sematipia = rsCitoRecords.getInt("sem_atipia");
                
                LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);

                // The uid query matched on any record, but only the earliest release (first row)
                // decides here. A uid whose first exam is outside 2012–2013 or not sem_atipia is
                // skipped before any fact row is touched, and it is not counted toward the commit
                // interval.
                if (!(lcdataLiberacaoCito.getYear() >= 2012 && lcdataLiberacaoCito.getYear() <= 2013 && sematipia == 1)) {
                    continue;
                }
                
                // Cito 1
                bp1c2c = 1;
                lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                
                if (rsCitoRecords.next()){
                    // Cito 2
                    Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                
                    dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
                    LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                    lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
                    
                    // A second exam only counts as follow-up if it was collected on or after the
                    // first was released. Otherwise BP1C2C stays 1 and the uid counts as pending.
                    if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
                        // For example, cito 1 released 2012-03-01 and cito 2 collected 2012-09-01
                        // give 184 days.
                        intervaloCito1Cito2 = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                        bn2c = 1;
                        bp1c2c = 0;
                        
                        bnsematipia = rsCitoRecords.getInt("sem_atipia");
                        int ascus = rsCitoRecords.getInt("asc_us");
                        // This overwrites the age of the first exam, so the age brackets below
                        // follow cito 2.
                        idade = rsCitoRecords.getInt("C_ID_IDAD");
                        int lsil = rsCitoRecords.getInt("lsil");
                        cancerAtipia = rsCitoRecords.getInt("cancer_atipia_h");
                        
                        if (cancerAtipia == 1) {
                                psReadHistoRecords.setInt(1, uid);
                                ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
                                // Each BP/BN pair works the same way. BP is set when a next step
                                // is expected and reset when one is found, so each uid adds to
                                // exactly one of the pair.
                                bp2c1h = 1;
                                // Only the earliest histology by data_coleta is considered, linked
                                // to this cytology uid through histocitopares_uids.
                                if (rsHistoRecords.next()) {
                                    Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
                                    LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);
                                    // Histology counts only if collected on or after cito 2 was
                                    // released, measured from that release date.
                                    if (dataExameHisto.compareTo(dataLiberacaoCito2) >= 0) {
                                        intervaloCito2Histo1 = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataExameHisto);
                                        bn1h = 1;
                                        bp2c1h = 0;
                                    }
                                }
                            }

                            // The age rules use the age taken from the second exam. ASC-US or LSIL
                            // under 25 only counts here. ASC-US splits into 30 and over (3a) or
                            // 25–29 (3b), and LSIL at 25 or over goes to 3c.
                            if ((ascus == 1 || lsil == 1) && idade < 25) {
                                bnasclsil = 1;
                            }

                            // The 3a, 3b and 3c branches each advance the same cursor. When ASC-US
                            // and LSIL both hold at age 25 or more, 3c reads the record after the
                            // one 3a or 3b took.
                            if (ascus == 1 && idade >= 30) {
                                // Cito 3a
                                bascus2 = 1;
                                bp2c3ca = 1;
                                if (rsCitoRecords.next()) {
                                    Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
                                    LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
                                    // The third exam counts only if collected on or after cito 2
                                    // was released.
                                    if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
                                        intervaloCito2Cito3a = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
                                        bn3ca = 1;
                                        bp2c3ca = 0;
                                    }
                                }
                            }

                            if (ascus == 1 && idade >= 25 && idade < 30) {
                                // Cito 3b
                                bascus3 = 1;
                                bp2c3cb = 1;
                                if (rsCitoRecords.next()) {
                                    Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
                                    LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
                                    if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
                                        intervaloCito2Cito3b = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
                                        bn3cb = 1;
                                        bp2c3cb = 0;
                                    }
                                }
                            }

                            if (lsil == 1 && idade >= 25) {
                                // Cito 3c
                                bnic_1 = 1;
                                bp2c3cc = 1;
                                if (rsCitoRecords.next()) {
                                    Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
                                    LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
                                    if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
                                        intervaloCito2Cito3c = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
                                        bn3cc = 1;
                                        bp2c3cc = 0;
                                    }
                                }
                            }   
                    
                    }
                }
                
                // The fact row is keyed by the dimensions of the first cytology record. Reads and
                // writes share one connection, so rows written earlier in the open transaction are
                // found and accumulated.
                ResultSet rs = psFetchFact.executeQuery();
                if (rs.next()) {
                    // Each processed uid is one first cytology, so BN1C grows by exactly one.
                    bn1c = rs.getInt("BN1C") + 1;
                    bn2c = rs.getInt("BN2C") + bn2c;
                    bp1c2c = rs.getInt("BP1C2C") + bp1c2c;
                    
                    // Interval columns hold running day totals, not averages, with -1 meaning no
                    // interval yet. Stored 30 plus new 45 gives 75. Stored -1 with new 45 gives
                    // 45. New -1 keeps the stored value.
                    int intervaloAntigo = rs.getInt("BT1C2C");
                    if(intervaloCito1Cito2 != -1) {                        
                        if (intervaloAntigo != -1)
                            intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2;                
                    } else {
                        intervaloCito1Cito2 = intervaloAntigo;
                    }
                    
                    intervaloAntigo = rs.getInt("BT2C3CB");
                    if(intervaloCito2Cito3b != -1) {
                        if (intervaloAntigo != -1)
                            intervaloCito2Cito3b = intervaloAntigo + intervaloCito2Cito3b;
                    } else {
                        intervaloCito2Cito3b = intervaloAntigo;
                    }
                    
                    intervaloAntigo = rs.getInt("BT2C3CA");
                    if(intervaloCito2Cito3a != -1) {
                        if (intervaloAntigo != -1)
                            intervaloCito2Cito3a = intervaloAntigo + intervaloCito2Cito3a;
                    } else {
                        intervaloCito2Cito3a = intervaloAntigo;
                    }
                    
                    intervaloAntigo = rs.getInt("BT2C3CC");
                    if(intervaloCito2Cito3c != -1) {
                        if (intervaloAntigo != -1)
                            intervaloCito2Cito3c = intervaloAntigo + intervaloCito2Cito3c;
                    } else {
                        intervaloCito2Cito3c = intervaloAntigo;
                    }
                    
                    intervaloAntigo = rs.getInt("BT2C1H");
                    if(intervaloCito2Histo1 != -1) {
                        if (intervaloAntigo != -1)
                            intervaloCito2Histo1 = intervaloAntigo + intervaloCito2Histo1;
                    } else {
                        intervaloCito2Histo1 = intervaloAntigo;
                    }

                    // Counters are added to the stored row. Running the method twice over the same
                    // data doubles every count.
                    cancerAtipia = rs.getInt("BCANCERSATIPIAH") + cancerAtipia;
                    bnic_1 = rs.getInt("BNNIC1_1") + bnic_1;
                    bnasclsil = rs.getInt("BNASCLSIL") + bnasclsil;
                    bascus2 += rs.getInt("BNASCUS2");
                    bascus3 = rs.getInt("BNASCUS3") + bascus3;
                    bnsematipia = rs.getInt("BNSEMATIPIA") + bnsematipia;
                    
                    bn3ca = rs.getInt("BN3CA") + bn3ca;
                    bn3cb = rs.getInt("BN3CB") + bn3cb;
                    bn3cc = rs.getInt("BN3CC") + bn3cc;
                    
                    bp2c3ca = rs.getInt("BP2C3CA") + bp2c3ca;
                    bp2c3cb = rs.getInt("BP2C3CB") + bp2c3cb;
                    bp2c3cc = rs.getInt("BP2C3CC") + bp2c3cc;
                    
                    bn1h = rs.getInt("BN1H") + bn1h;
                    bp2c1h = rs.getInt("BP2C1H") + bp2c1h;
                    
                    psUpdateFact.setInt(1, bn1c);
                    psUpdateFact.setInt(2, bp1c2c);
                    psUpdateFact.setInt(3, intervaloCito1Cito2);
                    psUpdateFact.setInt(4, bn2c);
                    psUpdateFact.setInt(5, bnsematipia);
                    psUpdateFact.setInt(6, bnasclsil);
                    psUpdateFact.setInt(7, bascus2);
                    psUpdateFact.setInt(8, bascus3);
                    psUpdateFact.setInt(9, bnic_1);
                    psUpdateFact.setInt(10, cancerAtipia);
                    
                    psUpdateFact.setInt(11, bn3ca);
                    psUpdateFact.setInt(12, bp2c3ca);
                    psUpdateFact.setInt(13, intervaloCito2Cito3a);
                    
                    psUpdateFact.setInt(14, bn3cb);
                    psUpdateFact.setInt(15, bp2c3cb);
                    psUpdateFact.setInt(16, intervaloCito2Cito3b);
                    
                    psUpdateFact.setInt(17, bn3cc);
                    psUpdateFact.setInt(18, bp2c3cc);
                    psUpdateFact.setInt(19, intervaloCito2Cito3c);
                    
                    psUpdateFact.setInt(20, bn1h);
                    psUpdateFact.setInt(21, bp2c1h);
                    psUpdateFact.setInt(22, intervaloCito2Histo1);

                    psUpdateFact.setInt(23, idTempo);
                    psUpdateFact.setInt(24, idFaixa);
                    psUpdateFact.setInt(25, idColeta);
                    psUpdateFact.setInt(26, idMunicipio);
                    psUpdateFact.setInt(27, idLaboratorio);
                    
                    psUpdateFact.executeUpdate();
                                        
                } else {                   
                    psInsertFact.setInt(1, bn1c);
                    psInsertFact.setInt(2, bp1c2c);
                    psInsertFact.setInt(3, intervaloCito1Cito2);
                    psInsertFact.setInt(4, bn2c);
                    psInsertFact.setInt(5, bnsematipia);                    
                    psInsertFact.setInt(6, bnasclsil);
                    psInsertFact.setInt(7, bascus2);
                    psInsertFact.setInt(8, bascus3);
                    psInsertFact.setInt(9, bnic_1);
                    psInsertFact.setInt(10, cancerAtipia);
                    
                    psInsertFact.setInt(11, bn3ca);
                    psInsertFact.setInt(12, bp2c3ca);
                    psInsertFact.setInt(13, intervaloCito2Cito3a);
                    
                    psInsertFact.setInt(14, bn3cb);
                    psInsertFact.setInt(15, bp2c3cb);
                    psInsertFact.setInt(16, intervaloCito2Cito3b);
                    
                    psInsertFact.setInt(17, bn3cc);
                    psInsertFact.setInt(18, bp2c3cc);
                    psInsertFact.setInt(19, intervaloCito2Cito3c);
                    
                    psInsertFact.setInt(20, bn1h);
                    psInsertFact.setInt(21, bp2c1h);
                    psInsertFact.setInt(22, intervaloCito2Histo1);
                    
                    psInsertFact.setInt(23, idTempo);
                    psInsertFact.setInt(24, idFaixa);
                    psInsertFact.setInt(25, idColeta);
                    psInsertFact.setInt(26, idMunicipio);
                    psInsertFact.setInt(27, idLaboratorio);
                    
                    psInsertFact.executeUpdate();
                }

                // Post-increment commits after the 1st, 10001st, 20001st processed uid and so on,
                // keeping transactions bounded in size.
                if (count++ % 10000 == 0) {
                    con.commit();
                }
                
            }
  
           // This commits the tail of rows written after the last periodic commit.
           con.commit();
        } catch (SQLException ex) {
            // A SQLException is only printed. Batches committed before the failure remain in the
            // fact table.
            System.out.println(ex.getMessage());
        } finally {
            try {
                con.close();
            } catch(SQLException e) {
                
            }
        }
    }    
}
