package br.weldemex.lampada.siscolodw;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

public class IndicadoresLongitudinais {
    private Connection con;
    Properties props = new Properties();

    Set<Integer> idsFaixa = new HashSet<Integer>();
    Set<Integer> idsTempo = new HashSet<Integer>();
    Set<Integer> idsMunicipio = new HashSet<Integer>();
    Set<Integer> idsColeta = new HashSet<Integer>();
    Set<Integer> idsLaboratorio = new HashSet<Integer>();
    Set<Integer> uids = new HashSet<Integer>();

    /**
     * If conexao.properties is missing, a dialog is shown and props stays empty. Connection
     * settings then come back as null.
     */
    public IndicadoresLongitudinais() {
        try {
            props.load(new FileInputStream("conexao.properties"));
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(null,
                    "Não foi encontrado o arquivo de configuração da conexão");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null on any failure after printing the stack trace. Callers use the result directly.
     */
    private Connection getDatabaseConnection(Properties props) {
        try {
            Connection con = null;

            // Loading the driver class by name lets older JDBC drivers register with DriverManager
            // before getConnection.
            Class.forName(props.getProperty("driver")).newInstance();

            con = DriverManager.getConnection(props.getProperty("url"), props
                    .getProperty("usuario"), props.getProperty("senha"));
            return con;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Each indicator opens and closes its own connection.
     */
    public static void main(String[] args) {
        IndicadoresLongitudinais indicador = new IndicadoresLongitudinais();
        
        indicador.geraIndicadorA();
        indicador.geraIndicadorB();
        indicador.geraIndicadorC();
        indicador.geraIndicadorD();
        
        indicador.geraIndicadorF();
        indicador.geraIndicadorG();
        indicador.geraIndicadorH();
        indicador.geraIndicadorI();
        
        indicador.geraIndicadorK();
        indicador.geraIndicadorL();
        indicador.geraIndicadorM();                        
    }
    
    /**
     * Writes the L indicators into siscolodw.fatos from cytologies with cancer_lesao = 1 released
     * in 2012–2014. It reuses the uids set as it stands, without clearing it first.
     */
    public void geraIndicadorL(){
        con = getDatabaseConnection(props);
        try {
            int count = 0;
            getIds("Select uid_ from siscolo.cito_seguimento where "
                    + "cancer_lesao = 1 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015",
                    uids);

            // candidatos
            String readCitoRecords = "select data_coleta, data_liberacao, cancer_lesao, faixa_etaria, "
                    + "municipio_residencia, id_tempo, C_CNES, id_u_coleta " + ""
                    + "from siscolo.cito_seguimento where uid_ = ? " + ""
                    + "order by data_liberacao";
            PreparedStatement psReadCitoRecords = con
                    .prepareStatement(readCitoRecords);

            String readHistoRecords = "select data_coleta, carcinoma_invasor, "
                    + "carcinoma_microinvasor, nic_23, negativa_nic1 "
                    + "from siscolo.histo_seguimento histo, "
                    + "siscolo.histocitopares_uids hc "
                    + " where histo.uid_ = hc.uidHisto_ "
                    + " and hc.uidCito = ? order by data_coleta";
            PreparedStatement psReadHistoRecords = con
                    .prepareStatement(readHistoRecords);

            String fetchFact = "select LN1C, LN1H, LP1C2C1H, LT1C1H, "
                    + "LNnaoConduta, LTnaoConduta, LNcarcinomaInvasor, "
                    + "LNcarcinomaMicroinvasor, LNnic23, "
                    + "LNNic1Negativo from siscolodw.fatos where id_tempo = ?"
                    +" AND faixa_etaria= ? AND id_u_coleta =  ? AND " 
                    +"municipio_residencia = ? AND C_CNES = ?";
            
            String insertFact = "insert into siscolodw.fatos (LN1C, LN1H, "
                    + "LP1C2C1H, LT1C1H, LNnaoConduta, LTnaoConduta, "
                    + "LNcarcinomaInvasor, LNcarcinomaMicroinvasor, LNnic23, "
                    + "LNNic1Negativo, id_tempo, faixa_etaria, id_u_coleta, " 
                    + "municipio_residencia, C_CNES) values (? ," 
                    + " ?, ?, ?, ?, ?, ?, ? ,"
                    + " ?, ?, ?, ?, ?, ?, ?)";            
            
            String updateFact = "update siscolodw.fatos set LN1C = ?, LN1H = ?, "
                    + "LP1C2C1H = ?, LT1C1H = ?, LNnaoConduta = ?, LTnaoConduta = ?, "
                    + "LNcarcinomaInvasor = ?, LNcarcinomaMicroinvasor = ?, LNnic23 = ?, "
                    + "LNNic1Negativo = ? where id_tempo = ? AND faixa_etaria= ?"
                    +" AND id_u_coleta =  ? AND municipio_residencia = ? AND "
                    + "C_CNES = ?";  

            PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);

            // Manual commit groups the writes. Everything done since the last commit depends on
            // the final commit being reached.
            con.setAutoCommit(false);
            for (Integer uid : uids) {
                boolean temOutroExame = false; // indica se o uid possui exame posterior
                boolean ano2014 = false; // verifica se o proprio uid é do ano 2014
                // -1 marks that no histology interval exists yet, so it is not added to stored
                // totals.
                int intervaloHisto = -1;
                int carcinomaInvasor = 0;
                int nic23 = 0;
                int carcinomaMicroinvasor = 0;
                int lnNegativoNic1 = 0;
        
                int ln1h = 0;
                int ln1c = 0;
                int lnNaoConduta = 0;
                int lp1c2c1h = 0;
                // -1 marks that no new-cytology interval exists.
                int ltNaoConduta = -1;
                psReadCitoRecords.setInt(1, uid);                                                
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                Date dataLiberacaoCito = null;
                LocalDate lcdataLiberacaoCito = null;
                
                // The first row is the earliest release. The fact key and the reference date come
                // only from it.
                rsCitoRecords.next();
                
                int idTempo = rsCitoRecords.getInt("id_tempo");
                int idFaixa = rsCitoRecords
                        .getInt("faixa_etaria");
                int idColeta = rsCitoRecords.getInt("id_u_coleta");
                int idMunicipio = rsCitoRecords
                        .getInt("municipio_residencia");
                int idLaboratorio = rsCitoRecords.getInt("C_CNES");
                // The fact row is keyed by these five dimensions of the first cytology. Every uid
                // sharing them adds into the same row.
                psFetchFact.setInt(1, idTempo);
                psFetchFact.setInt(2, idFaixa);
                psFetchFact.setInt(3, idColeta);
                psFetchFact.setInt(4, idMunicipio);
                psFetchFact.setInt(5, idLaboratorio);
                
                dataLiberacaoCito = rsCitoRecords
                        .getDate("data_liberacao");
                int cancerLesao = rsCitoRecords
                        .getInt("cancer_lesao");
                lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                // uids were selected by any record in 2012–2014, but this tests the
                // earliest-released record only. A uid whose first cytology falls outside that
                // range, or lacks cancer_lesao = 1, is skipped.
                if (lcdataLiberacaoCito.getYear() >= 2012
                        && (lcdataLiberacaoCito.getYear() <= 2014) &&
                        cancerLesao ==1) {
                    if (lcdataLiberacaoCito.getYear() == 2014) {
                        ano2014 = true;
                    } 
                    psReadHistoRecords.setInt(1, uid);
                    ResultSet rsHistoRecords = psReadHistoRecords
                            .executeQuery();
                    // primeira histologia posterior a liberacao da citologia
                    while (rsHistoRecords.next()) {
                        Date dataExameHisto = rsHistoRecords
                                .getDate("data_coleta");
                        LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);
                        // Histology collected before the cytology was released is ignored. Rows
                        // come ordered by data_coleta, so the first row that passes is the
                        // earliest follow-up, and the break keeps only that one.
                        if ( dataExameHisto.compareTo(dataLiberacaoCito) < 0){
                            continue;
                        }
                            
                        // Whole days from release to histology collection. A release on 2013-03-01
                        // and a collection on 2013-03-31 give 30.
                        intervaloHisto = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
                        carcinomaInvasor = rsHistoRecords
                                .getInt("carcinoma_invasor");

                        nic23 = rsHistoRecords.getInt("nic_23");
                        carcinomaMicroinvasor = rsHistoRecords
                                .getInt("carcinoma_microinvasor");
                        lnNegativoNic1 = rsHistoRecords
                                .getInt("negativa_nic1");
                        ln1h = ln1h + 1;
                        temOutroExame = true;
                        break;
                    }
                    // sem histologia: verifica se houve nova citologia posterior ao cito
                    if ((ln1h == 0) && rsCitoRecords.next()){
                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                        LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        if ( dataColetaCito2.compareTo(dataLiberacaoCito) >= 0){
                            // Whole days from the first release to the next cytology's collection,
                            // with the same counting as the histology interval.
                            ltNaoConduta = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                            lnNaoConduta = 1;
                            temOutroExame = true;
                            
                        }
                    }
                    
                    // A 2014 cytology with no later exam is left out entirely, even from LN1C.
                    // Cytologies from 2012 and 2013 are counted with or without follow-up. The
                    // continue also skips the commit counter.
                    if (ano2014 && !temOutroExame){
                            continue;
                    }   
                    ResultSet rs = psFetchFact.executeQuery();
                    // ln1h and lnNaoConduta are each 0 or 1 here, so this is 1 only when neither a
                    // histology nor a new cytology followed. For example, ln1h = 1 gives 0.
                    lp1c2c1h = 1 - Math.max(ln1h, lnNaoConduta);                    
                    
                    // An existing row is accumulated into; otherwise a new row starts with this
                    // uid's values. L and M write different columns of the same fatos rows.
                    if (rs.next()) {
                        // LN1C counts qualifying cytologies for the key. Each uid adds one.
                        ln1c = rs.getInt("LN1C") + 1;
                        int intervaloAntigo = rs.getInt("LT1C1H");
                        // -1 means "no interval". Days are summed into the stored total, not
                        // averaged. Stored 30 and new 12 give 42. A new -1 keeps 30. A stored -1
                        // with a new 12 gives 12.
                        if (intervaloHisto != -1){
                            if (intervaloAntigo != -1){
                                intervaloHisto =  intervaloAntigo + intervaloHisto;
                            }
                        } else intervaloHisto = intervaloAntigo;
                        
                        // The remaining counters are running sums over all uids of the key.
                        ln1h = rs.getInt("LN1H") + ln1h;
                        int carcinomaMicroinvasorNew = rs.getInt("LNcarcinomaMicroinvasor")+carcinomaMicroinvasor;
                        int nic23New = rs.getInt("LNnic23") + nic23;
                        int carcinomaInvasorNew = rs.getInt("LNcarcinomaInvasor")+carcinomaInvasor;
                        lp1c2c1h = rs
                                .getInt("LP1C2C1H") + lp1c2c1h;
                        lnNegativoNic1 = rs
                                .getInt("LNNic1Negativo") + lnNegativoNic1;
                        lnNaoConduta = rs
                                .getInt("LNnaoConduta") + lnNaoConduta;
                        
                        intervaloAntigo = rs
                                .getInt("LTnaoConduta");
                        // Same -1 rule as LT1C1H, applied to the days until the next cytology.
                        if (ltNaoConduta != -1){
                            if (intervaloAntigo != -1){
                                ltNaoConduta = intervaloAntigo + ltNaoConduta;
                            }
                        } else ltNaoConduta = intervaloAntigo;
                        
                        
                        psUpdateFact.setInt(1, ln1c);
                        psUpdateFact.setInt(2, ln1h);
                        psUpdateFact.setInt(3, lp1c2c1h);
                        psUpdateFact.setInt(4, intervaloHisto);
                        
                        psUpdateFact.setInt(5, lnNaoConduta);
                        psUpdateFact.setInt(6, ltNaoConduta);
                        psUpdateFact.setInt(7, carcinomaInvasorNew);
                        psUpdateFact.setInt(8, carcinomaMicroinvasorNew);
                        psUpdateFact.setInt(9, nic23New);
                        psUpdateFact.setInt(10, lnNegativoNic1);
                        psUpdateFact.setInt(11, idTempo);
                        psUpdateFact.setInt(12, idFaixa);
                        psUpdateFact.setInt(13, idColeta);
                        psUpdateFact.setInt(14, idMunicipio);
                        psUpdateFact.setInt(15, idLaboratorio);
                                             
                        psUpdateFact.executeUpdate();
                        
                    } else {
                        // A new row counts this single cytology.
                        ln1c = 1;                        
                        psInsertFact.setInt(1, ln1c);
                        psInsertFact.setInt(2, ln1h);
                        psInsertFact.setInt(3, lp1c2c1h);
                        psInsertFact.setInt(4, intervaloHisto);
                        
                        psInsertFact.setInt(5, lnNaoConduta);
                        psInsertFact.setInt(6, ltNaoConduta);
                        psInsertFact.setInt(7, carcinomaInvasor);
                        psInsertFact.setInt(8, carcinomaMicroinvasor);
                        psInsertFact.setInt(9, nic23);
                        psInsertFact.setInt(10, lnNegativoNic1);
                        psInsertFact.setInt(11, idTempo);
                        psInsertFact.setInt(12, idFaixa);
                        psInsertFact.setInt(13, idColeta);
                        psInsertFact.setInt(14, idMunicipio);
                        psInsertFact.setInt(15, idLaboratorio);
                                             
                        psInsertFact.executeUpdate();
                    }
                        

                    // count is tested before the increment, so commits happen after the 1st,
                    // 10001st, 20001st… written fact. The commit after the loop covers the rest.
                    if (count++ % 10000 == 0) {
                        con.commit();
                    }
                }
            }
            con.commit();
           } catch (SQLException ex) {
            // Only the message is printed. Writes committed before the failure stay in the
            // database.
            System.out.println(ex.getMessage());
        } finally {
            // Runs whether or not the loop finished, so the connection opened for this indicator
            // is always released.
            try {
                con.close();
            } catch (SQLException e) {
            }
        }     
    }
    
    /**
     * The same procedure as geraIndicadorL, for adenocarcinomas_cito = 1, writing the M columns.
     */
    public void geraIndicadorM(){
        con = getDatabaseConnection(props);
        try {
            int count = 0;
            
            // Starts from an empty set so uids already gathered are not processed here.
            uids = new HashSet<Integer>();
            getIds("Select uid_ from siscolo.cito_seguimento where "
                    + "adenocarcinomas_cito = 1  and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015",
                    uids);

            // candidatos
            String readCitoRecords = "select data_coleta, data_liberacao, adenocarcinomas_cito, faixa_etaria, "
                    + "municipio_residencia, id_tempo, C_CNES, id_u_coleta " + ""
                    + "from siscolo.cito_seguimento where uid_ = ? " + ""
                    + "order by data_liberacao";
            PreparedStatement psReadCitoRecords = con
                    .prepareStatement(readCitoRecords);

            String readHistoRecords = "select data_coleta, m_sem_invasao, "
                    + "m_com_invasao, negativa_nic1 "
                    + "from siscolo.histo_seguimento histo, "
                    + "siscolo.histocitopares_uids hc "
                    + " where histo.uid_ = hc.uidHisto_ "
                    + " and hc.uidCito = ? order by data_coleta";
            PreparedStatement psReadHistoRecords = con
                    .prepareStatement(readHistoRecords);

            String fetchFact = "select MN1C, MN1H, MP1C2C1H, MT1C1H, "
                    + "MnNaoConduta, MTnaoConduta, MNcomInvasao, MNsemInvasao"
                    + ", MNNic1Negativo from siscolodw.fatos where id_tempo = ?"
                    +" AND faixa_etaria= ? AND id_u_coleta =  ? AND " 
                    +"municipio_residencia = ? AND C_CNES = ?";
            String insertFact = "insert into siscolodw.fatos (MN1C, MN1H, "
                    + "MP1C2C1H, MT1C1H, MNnaoConduta, MTnaoConduta, "
                    + "MNcomInvasao, MNsemInvasao, MNNic1Negativo, id_tempo, faixa_etaria" +
                    ", id_u_coleta, " 
                    + "municipio_residencia, C_CNES) values (? ," 
                    + " ?, ?, ?, ?, ?, ?, ?, ? ,"
                    + " ?, ?, ?, ?, ?)";    
            
            String updateFact = "update siscolodw.fatos set MN1C = ?, MN1H = ?, "
                    + "MP1C2C1H = ?, MT1C1H = ?, MNnaoConduta = ?, MTnaoConduta= ?"
                    + ", MNcomInvasao = ?, MNsemInvasao = ?, MNNic1Negativo = ? "
                    + " where id_tempo = ? AND faixa_etaria= ?"
                    + " AND id_u_coleta =  ? AND municipio_residencia = ? AND "
                    + "C_CNES = ?";   

            PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);

            // Writes are committed in groups instead of one by one.
            con.setAutoCommit(false);
            for (Integer uid : uids) {
                boolean temOutroExame = false; // indica se o uid possui exame posterior
                boolean ano2014 = false; // verifica se o proprio uid é do ano 2014
                int intervaloHisto = -1;
                int invasao = 0;
                int nic1Negativo = 0;
                int semInvasao = 0;          
                int mn1h = 0;
                // Starts at 1 so that an insert records this single cytology; an update replaces
                // it with the stored count plus one.
                int mn1c = 1;
                int mnNaoConduta = 0;
                int mtNaoConduta = -1;
                int mp1c2c1h = 0;
                psReadCitoRecords.setInt(1, uid);                                                
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                // The first row is the earliest release and supplies the key and the reference
                // date.
                rsCitoRecords.next();
                int idTempo = rsCitoRecords.getInt("id_tempo");
                int idFaixa = rsCitoRecords
                        .getInt("faixa_etaria");
                int idColeta = rsCitoRecords.getInt("id_u_coleta");
                int idMunicipio = rsCitoRecords
                        .getInt("municipio_residencia");
                int idLaboratorio = rsCitoRecords.getInt("C_CNES");
                psFetchFact.setInt(1, idTempo);
                psFetchFact.setInt(2, idFaixa);
                psFetchFact.setInt(3, idColeta);
                psFetchFact.setInt(4, idMunicipio);
                psFetchFact.setInt(5, idLaboratorio);
                
                Date dataLiberacaoCito = rsCitoRecords
                        .getDate("data_liberacao");
                int adenocarcinomasCito = rsCitoRecords
                        .getInt("adenocarcinomas_cito");
                LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                // Only the earliest-released record is tested against the years and the flag.
                if (lcdataLiberacaoCito.getYear() >= 2012
                        && (lcdataLiberacaoCito.getYear() <= 2014)&&
                        adenocarcinomasCito ==1) {
                    if (lcdataLiberacaoCito.getYear() == 2014) {
                        ano2014 = true;
                    }         
                
                    psReadHistoRecords.setInt(1, uid);
                    ResultSet rsHistoRecords = psReadHistoRecords
                            .executeQuery();
                    // primeira histologia posterior a liberacao da citologia
                    while (rsHistoRecords.next()) {
                        Date dataExameHisto = rsHistoRecords
                                .getDate("data_coleta");
                        LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);
                        // Earlier histologies are skipped; the first one on or after release is
                        // kept.
                        if ( dataExameHisto.compareTo(dataLiberacaoCito) < 0){
                            continue;
                        }    
                        intervaloHisto = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
                        invasao = rsHistoRecords
                                .getInt("m_com_invasao");

                        nic1Negativo = rsHistoRecords
                                .getInt("negativa_nic1");
                        semInvasao = rsHistoRecords
                                .getInt("m_sem_invasao");
                        mn1h = mn1h + 1;
                        temOutroExame = true;
                        break;
                    }
                    // sem histologia: verifica se houve nova citologia posterior ao cito
                    if ((mn1h == 0) && rsCitoRecords.next()){
                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                        LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        if ( dataColetaCito2.compareTo(dataLiberacaoCito) >= 0){
                            mtNaoConduta = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                            mnNaoConduta = 1;
                            temOutroExame = true;
                        }
                    }
                    
                    // A 2014 case with no later exam is not counted at all.
                    if (ano2014 && !temOutroExame){
                            continue;
                    }   
                    // 1 only when neither follow-up happened.
                    mp1c2c1h = 1 - Math.max(mn1h, mnNaoConduta);
                    ResultSet rs = psFetchFact.executeQuery();
                    if (rs.next()) {
                        mn1c = rs.getInt("MN1C") + 1;
                        int intervaloAntigo = rs.getInt("MT1C1H");
                        // -1 means no interval; stored and new days are summed when both exist.
                        if (intervaloHisto != -1){
                            if (intervaloAntigo != -1){
                                intervaloHisto =  intervaloAntigo + intervaloHisto;
                             }
                        } else intervaloHisto = intervaloAntigo;
                        
                        mn1h = rs.getInt("MN1H") + mn1h;
                        mp1c2c1h = rs
                                .getInt("MP1C2C1H") + mp1c2c1h;
                        invasao = rs
                                .getInt("MNcomInvasao") + invasao;
                        nic1Negativo = rs
                                .getInt("MNNic1Negativo") + nic1Negativo;
                        semInvasao = rs
                                .getInt("MNsemInvasao") + semInvasao;
                        mnNaoConduta = rs
                                .getInt("MNNaoConduta") + mnNaoConduta;
                        intervaloAntigo = rs
                                .getInt("MTnaoConduta");
                        // Same -1 rule for the days until the next cytology.
                        if (mtNaoConduta != -1){
                            if (intervaloAntigo != -1){
                                mtNaoConduta =  intervaloAntigo + mtNaoConduta;
                            }
                        } else mtNaoConduta = intervaloAntigo;
                        
                        psUpdateFact.setInt(1, mn1c);
                        psUpdateFact.setInt(2, mn1h);
                        psUpdateFact.setInt(3, mp1c2c1h);
                        psUpdateFact.setInt(4, intervaloHisto);
                        psUpdateFact.setInt(5, mnNaoConduta);
                        psUpdateFact.setInt(6, mtNaoConduta);
                        psUpdateFact.setInt(7, invasao);
                        psUpdateFact.setInt(8, semInvasao);
                        psUpdateFact.setInt(9, nic1Negativo);
                        psUpdateFact.setInt(10, idTempo);
                        psUpdateFact.setInt(11, idFaixa);
                        psUpdateFact.setInt(12, idColeta);
                        psUpdateFact.setInt(13, idMunicipio);
                        psUpdateFact.setInt(14, idLaboratorio);                        
                        psUpdateFact.executeUpdate();                          
                    } else {      
                        psInsertFact.setInt(1, mn1c);
                        psInsertFact.setInt(2, mn1h);
                        psInsertFact.setInt(3, mp1c2c1h);
                        psInsertFact.setInt(4, intervaloHisto);
                        
                        psInsertFact.setInt(5, mnNaoConduta);
                        psInsertFact.setInt(6, mtNaoConduta);
                        psInsertFact.setInt(7, invasao);
                        psInsertFact.setInt(8, semInvasao);
                        psInsertFact.setInt(9, nic1Negativo);
                        psInsertFact.setInt(10, idTempo);
                        psInsertFact.setInt(11, idFaixa);
                        psInsertFact.setInt(12, idColeta);
                        psInsertFact.setInt(13, idMunicipio);
                        psInsertFact.setInt(14, idLaboratorio);
                                             
                        psInsertFact.executeUpdate();
                    }
                    // Commits after the 1st, 10001st… written fact. The rest is committed after
                    // the loop.
                    if (count++ % 10000 == 0) {
                        con.commit();
                    }
                }
            }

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
