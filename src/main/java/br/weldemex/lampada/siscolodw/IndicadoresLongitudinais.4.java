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
 * Builds the longitudinal indicator rows of siscolodw.fatos, one patient at a time, adding each
 * patient's counts and day intervals to the row keyed by time, age group, collection unit,
 * municipality and laboratory.
 */
public class IndicadoresLongitudinais
{
    private Connection con;
    Properties props = new Properties();

    Set<Integer> uids = new HashSet<Integer>();

    /**
     * Builds the longitudinal indicator facts from the cytology and histology
     * follow-up records of HSIL patients aged 25 or more, released from 2012 to 2014.
     */
    public void geraIndicadorI() {
        try {
            con = getDatabaseConnection(props);
            int count = 0;
            // The uid set is rebuilt on each call, so ids from an earlier run are not reused.
            uids = new HashSet<Integer>();
            getIds("Select uid_ from siscolo.cito_seguimento where hsil = 1 and C_ID_IDAD >= 25 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015", uids);
            String readCitoRecords = "select data_coleta, data_liberacao, i_k_alto_risco, hsil,"
                                     + " i_k_baixo_risco, C_ID_IDAD, faixa_etaria, municipio_residencia,"
                                     + " id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento"
                                     + " where uid_ = ? order by data_liberacao";
            PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);
            String readHistoRecords = "select data_coleta, data_liberacao, nic_23, negativa_nic1,"
                                      + " aden_cancer_histo from siscolo.histo_seguimento histo,"
                                      + " siscolo.histocitopares_uids hc "
                                      + " where histo.uid_ = hc.uidHisto_  and hc.uidCito = ?"
                                      + " order by data_coleta";
            PreparedStatement psReadHistoRecords = con.prepareStatement(readHistoRecords);
            String fetchFact = "select IN1C, IN1H, IP1C2C1H, IT1C2C, IT1C1H, INNic1Negativo, INnic23,"
                               + " INadenoCancer, IN2C, INbaixoRisco, INhsil, INaltoRisco, IN3C, IP2C3C, IT2C3C,"
                               + " IN2Cb, IP1H2Cb, IT1H2Cb from siscolodw.fatos"
                               + " where id_tempo = ? AND faixa_etaria= ? AND "
                               + "id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
            String insertFact = "insert into siscolodw.fatos (IN1C, IN1H, IP1C2C1H, IT1C2C, IT1C1H,"
                                + " INNic1Negativo, INnic23, INadenoCancer, IN2C, INbaixoRisco, INhsil,"
                                + " INaltoRisco, IN3C, IP2C3C, IT2C3C, IN2Cb, IP1H2Cb, IT1H2Cb,"
                                + " id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES)"
                                + " values (? , ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?)";
            String updateFact = "update siscolodw.fatos set IN1C = ?, IN1H = ?, IP1C2C1H = ?,"
                                + " IT1C2C = ?, IT1C1H = ?, INNic1Negativo = ?, INnic23 = ?, INadenoCancer = ?,"
                                + " IN2C = ?, INbaixoRisco = ?, INhsil = ?, INaltoRisco = ?, IN3C = ?, IP2C3C= ?,"
                                + " IT2C3C = ?, IN2Cb = ?, IP1H2Cb = ?, IT1H2Cb = ?"
                                + " where id_tempo = ? AND faixa_etaria= ? "
                                + "AND id_u_coleta =  ? AND municipio_residencia = ?"
                                + " AND C_CNES = ?";
            PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);
            // Writes are grouped into transactions committed below. A fetch after an earlier write
            // in the same transaction sees that write, so repeated keys keep adding to one row.
            con.setAutoCommit(false);
            for (int uid: uids) {
                boolean temOutroExame = false;
                boolean ano2014 = false;
                boolean exameHisto = false;
                // The interval variables use -1 for "no such pair found", and the merge with
                // stored values depends on it.
                int intervaloHisto = -1;
                int adenoCancer = 0;
                int nic1Negativo = 0;
                int nic23 = 0;
                int in1h = 0;
                int in1c = 1;
                int ip1c2c1h = 0;
                int in2c = 0;
                int in3c = 0;
                int in2cb = 0;
                int ip2c3c = 0;
                int inBaixoRisco = 0;
                int ip1h2c = 0;
                int inAltoRisco = 0;
                int inhsil = 0;
                int intervaloCito1Cito2 = -1;
                int intervaloCito2Cito3 = -1;
                int intervaloHistoCito2 = -1;
                Date dataLiberacaoCito2 = null;
                boolean segundoCito = false;
                psReadCitoRecords.setInt(1, uid);
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                // The first row, the earliest by release date, is the reference cito. Every later
                // next() on this cursor moves forward from it, so the histo branch and the
                // second-cito branch share one position.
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
                int hsil = rsCitoRecords.getInt("hsil");
                LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                // These checks look at the earliest released cito of the uid, which need not be
                // the row that matched the id query. A uid whose earliest cito falls outside 2012
                // to 2014, is not HSIL or is under 25 is skipped.
                if (lcdataLiberacaoCito.getYear() < 2012 || lcdataLiberacaoCito.getYear() > 2014) // cito
                                                                                                  // não
                                                                                                  // compreendido
                                                                                                  // no
                                                                                                  // período
                                                                                                  // de
                                                                                                  // 2012
                                                                                                  // a
                                                                                                  // 2014
                    continue;
                if (hsil != 1)
                    continue;
                if (idade < 25)
                    continue;
                if (lcdataLiberacaoCito.getYear() == 2014)
                    ano2014 = true;
                // Histos are linked to this cito uid through histocitopares_uids and read in
                // collection order.
                psReadHistoRecords.setInt(1, uid);
                ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
                while (rsHistoRecords.next()) {
                    Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
                    Date dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
                    LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);
                    LocalDate lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);
                    // This is negative when the histo was collected before the cito release; the
                    // check below discards that case.
                    int inter = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
                    // Histos collected before the cito release are ignored. Only the first one on
                    // or after it, in collection order, is used, so in1h ends at 0 or 1.
                    if (dataExameHisto.compareTo(dataLiberacaoCito) < 0) // checking
                                                                         // for
                                                                         // histo
                                                                         // before
                                                                         // cito
                        continue;
                    intervaloHisto = inter;
                    nic23 = rsHistoRecords.getInt("nic_23");
                    adenoCancer = rsHistoRecords.getInt("aden_cancer_histo");
                    nic1Negativo = rsHistoRecords.getInt("negativa_nic1");
                    if (nic1Negativo == 1) {
                        ip1h2c = 1;
                        // Moves past citos collected before the histo was released. The first cito
                        // collected on or after that release sets in2cb and clears the pending
                        // flag ip1h2c. If none is found, ip1h2c stays 1.
                        while(rsCitoRecords.next()){
                            Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                            LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                            if(dataColetaCito2.compareTo(dataLiberacaoHisto) < 0)
                                continue;
                            intervaloHistoCito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto, lcdataColetaCito2);
                            in2cb = 1;
                            ip1h2c = 0;
                            break;
                        }  
                            
                    }
                    in1h++;
                    exameHisto = true;
                    temOutroExame = true;
                    // Only the first qualifying histo is used, so its results are closed before
                    // leaving the loop.
                    rsHistoRecords.close();
                    break;
                }
                // A second cito is read only when no qualifying histo was found.
                if (!exameHisto) {
                    if (rsCitoRecords.next()) {
                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                        dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
                        LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
                        // A second cito collected before the first was released does not count as
                        // follow-up. Its flags are then not read, because segundoCito stays false.
                        if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
                            intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                            segundoCito = true;
                            temOutroExame = true;
                        }
                    }
                    if (segundoCito) {
                        in2c = 1;
                        inhsil = rsCitoRecords.getInt("hsil");
                        inBaixoRisco = rsCitoRecords.getInt("i_k_baixo_risco");
                        inAltoRisco = rsCitoRecords.getInt("i_k_alto_risco");
                        // A low-risk second cito marks a third cito as pending (ip2c3c = 1). The
                        // flag is cleared only by a third cito collected on or after the second's
                        // release.
                        if (inBaixoRisco == 1) {
                            ip2c3c = 1;
                            if (rsCitoRecords.next()) {
                                Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
                                LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
                                if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
                                    intervaloCito2Cito3 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
                                    in3c = 1;
                                    ip2c3c = 0;
                                }
                            }
                        }
                    }
                }
                // Patients are written only when released before 2014 or when they have some
                // follow-up exam.
                if (!ano2014 || temOutroExame) { // paciente de 2014 sem outro exame
                                                 // não considerado longitudinal
                    ResultSet rs = psFetchFact.executeQuery();
                    // This is 1 when the patient had neither a second cito nor a histo, and 0
                    // otherwise. Here in2c and in1h are each 0 or 1, so 1 - max(0, 0) = 1 and 1 -
                    // max(1, 0) = 0.
                    ip1c2c1h = in1c - Math.max(in2c, in1h);
                    // An existing row for the five dimension ids takes this patient's counts added
                    // to its own. Otherwise a new row is inserted with them.
                    if (rs.next()) {
                        // in1c starts at 1 for every patient, so each written patient adds exactly
                        // one first cito.
                        in1c = rs.getInt("IN1C") + 1;
                        ip1c2c1h = rs.getInt("IP1C2C1H") + ip1c2c1h;
                        int intervaloAntigo = rs.getInt("IT1C1H");
                        // Intervals are running totals of days, and -1 means none was recorded.
                        // When both are present they are added (stored 30 plus new 45 gives 75).
                        // When only the stored one is present it is kept, and when only the new
                        // one is present it is kept.
                        if (intervaloHisto != -1)
                            if ((intervaloAntigo != -1))
                                intervaloHisto = intervaloAntigo + intervaloHisto;
                            else;
                        else
                            intervaloHisto = intervaloAntigo;
                        in1h = rs.getInt("IN1H") + in1h;
                        intervaloAntigo = rs.getInt("IT1H2Cb");
                        if (intervaloHistoCito2 != -1)
                            if ((intervaloAntigo != -1))
                                intervaloHistoCito2 = intervaloAntigo + intervaloHistoCito2;
                            else;
                        else
                            intervaloHistoCito2 = intervaloAntigo;
                        intervaloAntigo = rs.getInt("IT2C3C");
                        // Same merge rule as the two intervals above, written with braces.
                        if (intervaloCito2Cito3 != -1) {
                            if ((intervaloAntigo != -1))
                                intervaloCito2Cito3 = intervaloAntigo + intervaloCito2Cito3;                            	
                        }
                        else
                            intervaloCito2Cito3 = intervaloAntigo;
                        intervaloAntigo = rs.getInt("IT1C2C");
                        if (intervaloCito1Cito2 != -1) {
                            if ((intervaloAntigo != -1))
                            	intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2;
                        }
                        else
                        	intervaloCito1Cito2 = intervaloAntigo;
                        adenoCancer = rs.getInt("INadenoCancer") + adenoCancer;
                        nic1Negativo = rs.getInt("INNic1Negativo") + nic1Negativo;
                        nic23 = rs.getInt("INnic23") + nic23;
                        in2c += rs.getInt("IN2C");
                        inAltoRisco = rs.getInt("INaltoRisco") + inAltoRisco;
                        inBaixoRisco = rs.getInt("INbaixoRisco") + inBaixoRisco;
                        inhsil = rs.getInt("INhsil") + inhsil;
                        in3c = rs.getInt("IN3C") + in3c;
                        ip2c3c = rs.getInt("IP2C3C") + ip2c3c;
                        in2cb = rs.getInt("IN2Cb") + in2cb;
                        ip1h2c = rs.getInt("IP1H2Cb") + ip1h2c;
                        psUpdateFact.setInt(1, in1c);
                        psUpdateFact.setInt(2, in1h);
                        psUpdateFact.setInt(3, ip1c2c1h);
                        psUpdateFact.setInt(4, intervaloCito1Cito2);
                        psUpdateFact.setInt(5, intervaloHisto);
                        psUpdateFact.setInt(6, nic1Negativo);
                        psUpdateFact.setInt(7, nic23);
                        psUpdateFact.setInt(8, adenoCancer);
                        psUpdateFact.setInt(9, in2c);
                        psUpdateFact.setInt(10, inBaixoRisco);
                        psUpdateFact.setInt(11, inhsil);
                        psUpdateFact.setInt(12, inAltoRisco);
                        psUpdateFact.setInt(13, in3c);
                        psUpdateFact.setInt(14, ip2c3c);
                        psUpdateFact.setInt(15, intervaloCito2Cito3);
                        psUpdateFact.setInt(16, in2cb);
                        psUpdateFact.setInt(17, ip1h2c);
                        psUpdateFact.setInt(18, intervaloHistoCito2);
                        psUpdateFact.setInt(19, idTempo);
                        psUpdateFact.setInt(20, idFaixa);
                        psUpdateFact.setInt(21, idColeta);
                        psUpdateFact.setInt(22, idMunicipio);
                        psUpdateFact.setInt(23, idLaboratorio);
                        psUpdateFact.executeUpdate();
                    }
                    else {
                        psInsertFact.setInt(1, in1c);
                        psInsertFact.setInt(2, in1h);
                        psInsertFact.setInt(3, ip1c2c1h);
                        psInsertFact.setInt(4, intervaloCito1Cito2);
                        psInsertFact.setInt(5, intervaloHisto);
                        psInsertFact.setInt(6, nic1Negativo);
                        psInsertFact.setInt(7, nic23);
                        psInsertFact.setInt(8, adenoCancer);
                        psInsertFact.setInt(9, in2c);
                        psInsertFact.setInt(10, inBaixoRisco);
                        psInsertFact.setInt(11, inhsil);
                        psInsertFact.setInt(12, inAltoRisco);
                        psInsertFact.setInt(13, in3c);
                        psInsertFact.setInt(14, ip2c3c);
                        psInsertFact.setInt(15, intervaloCito2Cito3);
                        psInsertFact.setInt(16, in2cb);
                        psInsertFact.setInt(17, ip1h2c);
                        psInsertFact.setInt(18, intervaloHistoCito2);
                        psInsertFact.setInt(19, idTempo);
                        psInsertFact.setInt(20, idFaixa);
                        psInsertFact.setInt(21, idColeta);
                        psInsertFact.setInt(22, idMunicipio);
                        psInsertFact.setInt(23, idLaboratorio);
                        psInsertFact.executeUpdate();
                    }
                    // count grows only for written patients. The post-increment commits after the
                    // first write and then after every 10000 more (0, 10000, 20000, ...).
                    if (count++ % 10000 == 0) {
                        con.commit();
                    }
                }
            }
            // Commits whatever was written after the last batch commit.
            con.commit();
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                con.close();
            } catch (SQLException e) {
            }
        }
    }

}
