/*
 * Reads each woman's cytology and histology follow-up records from the siscolo schema and adds
 * per-indicator counters and day intervals into rows of siscolodw.fatos. main runs eleven
 * generators in turn: A, B, C, D, F, G, H, I, K, L and M. Each generator opens its own connection
 * from the properties the constructor loaded, and fills the shared uids set through getIds. For
 * every uid it then reads her cytology records oldest release first, checks that the earliest one
 * meets the indicator's criteria, and follows the chain of later exams. The result goes into the
 * fact row keyed by id_tempo, faixa_etaria, id_u_coleta, municipio_residencia and C_CNES of that
 * earliest record. All generators share that row, each writing only the columns with its own
 * letter prefix, and they add to stored totals rather than replacing them, so a second run over
 * the same data adds its counts again.
 */
package br.weldemex.lampada.siscolodw;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Holds one open connection at a time and one candidate uid set, both shared by every generator.
 * The generators therefore depend on running one after another on the same instance, as main does.
 */
public class IndicadoresLongitudinais {
    /**
     * Each generator assigns a fresh connection here and closes it in its finally block. getIds
     * reads this field instead of taking a connection parameter, so it only works while a
     * generator holds the connection open.
     */
    private Connection con;
    /**
     * Filled once by the constructor and read by getDatabaseConnection for the driver, url,
     * usuario and senha keys. If the file could not be read it stays empty or incomplete, and the
     * first connection attempt fails instead.
     */
    Properties props = new Properties();

    Set<Integer> idsFaixa = new HashSet<Integer>();
    Set<Integer> idsTempo = new HashSet<Integer>();
    Set<Integer> idsMunicipio = new HashSet<Integer>();
    Set<Integer> idsColeta = new HashSet<Integer>();
    Set<Integer> idsLaboratorio = new HashSet<Integer>();
    /**
     * Candidate woman ids for the generator now running. getIds adds into whatever set it is
     * given, and because this is a Set, a woman matched by several of her records still appears
     * once. HashSet iteration has no fixed order, so facts are written in no particular uid order.
     */
    Set<Integer> uids = new HashSet<Integer>();

    public IndicadoresLongitudinais() {
        // The file name is relative, so it is looked up in the process working directory. The
        // program has to be started from the folder that holds conexao.properties.
        // try-with-resources closes the stream whether load succeeds or throws.
        try (FileInputStream arquivo = new FileInputStream("conexao.properties")) {
            props.load(arquivo);
        } catch (FileNotFoundException ex) {
            // A missing file is only reported in a dialog, and construction still completes with
            // empty props. The first getDatabaseConnection call then gets null for every key;
            // loading a null class name throws NullPointerException, which reaches the caller
            // wrapped in an SQLException.
            JOptionPane.showMessageDialog(null,
                    "Não foi encontrado o arquivo de configuração da conexão");
        } catch (IOException ex) {
            // Any other read error is only printed. props may then hold some keys or none, and the
            // failure shows up later when a connection is requested.
            ex.printStackTrace();
        }
    }

    /**
     * Prints the stack trace of any failure and passes it on to the caller as an SQLException.
     */
    private Connection getDatabaseConnection(Properties props) throws SQLException {
        try {
            // Loading the class named by the driver property lets a JDBC driver register itself
            // with DriverManager before getConnection is called. newInstance also builds one
            // instance that is then discarded.
            Class.forName(props.getProperty("driver")).newInstance();

            // url, usuario and senha are passed exactly as read. A missing key arrives as null,
            // and DriverManager rejects it with an exception that the catch below rewraps.
            return DriverManager.getConnection(props.getProperty("url"), props
                    .getProperty("usuario"), props.getProperty("senha"));

        } catch (Exception ex) {
            // The catch takes every Exception, including ClassNotFoundException for a wrong driver
            // name and the checked reflection exceptions. Callers therefore only ever need to
            // handle SQLException, which keeps the original failure as its cause.
            ex.printStackTrace();
            throw new SQLException(ex);
        }
    }

    /**
     * Each indicator opens and closes its own connection. An SQL error stops the run and is passed
     * on.
     */
    public static void main(String[] args) throws SQLException {
        // One instance serves every generator, so the properties are read from disk once. The con
        // and uids fields are shared state for the whole run.
        IndicadoresLongitudinais indicador = new IndicadoresLongitudinais();
        
        // Generators run strictly in sequence because each one replaces the shared con field and
        // closes it when done. The first generator to find no fact row for a key inserts it, and
        // later generators update that same row's columns under their own prefixes.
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
     * Indicador A: número de mulheres com um segundo exame citológico, que são
     * menores de 25 anos e tiveram ASCUS OU LSIL como resultado do primeiro
     * exame liberado em 2012
     */    
    public void geraIndicadorA() throws SQLException {
                    
        // Dimension ids copied from the woman's earliest record. Together they form the
        // five-column key that finds or creates her fact row, so all of her counts land in the row
        // of her first exam's period, age group, collection unit, municipality and laboratory.
        int count, idTempo, idFaixa, idColeta, idMunicipio, idLaboratorio;             
        // Per-woman 0/1 flags that are added to the matching A columns. intervaloAntigo holds the
        // interval already stored in AT1C2C, so the new interval can be combined with it.
        int lsil, ascus, an1c, ap1c2c, an2c, anatipiah, ansematipia, anasclsil, ancancers, idade, intervaloAntigo;
        // Days from the first exam's release to the second exam's collection. -1 means no valid
        // second exam, and the stored AT1C2C uses the same marker.
        int intervaloCito1Cito2;   
        Date dataLiberacaoCito;
        LocalDate lcdataLiberacaoCito;
        
        try {
            
            // Opens a new connection into the shared con field. It must be open before getIds
            // runs, because getIds uses the field directly.
            con = getDatabaseConnection(props);
            
            // Number of facts written so far; it drives the periodic commits further down.
            count = 0;
            
            /**
             * Obtém a lista de uid_ elegíveis na tabela de citológicos
             */
            uids = new HashSet<>();
            // The query picks women by any of their records. The loop below checks the same
            // criteria again against her earliest record only, so a woman whose qualifying exam is
            // not her first one writes no fact.
            this.getIds("Select uid_ from siscolo.cito_seguimento where (asc_us=1 OR lsil=1) and C_ID_IDAD < 25 and Year(data_liberacao) = 2012  ", uids);
            
            // Ordering by data_liberacao makes the first row her earliest released exam and each
            // next() call step to a later one. The whole per-woman algorithm relies on this order.
            String readCitoRecords = "select data_coleta, data_liberacao, C_ID_IDAD, lsil, asc_us, sem_atipia, atipia_h, "
                            + "adeno_cancers, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta "
                            + "from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
            // Prepared once and executed again for each uid with a new parameter, so each woman
            // costs one cytology query, one fact lookup and one write.
            PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);
            
            // AT1C2C is fetched along with the counters because the new interval has to be summed
            // into it before the update writes it back.
            String fetchFact = "select AN1C, AP1C2C, AT1C2C, AN2C, ANSEMATIPIA, ANASCLSIL, ANATIPIAH, ANCANCERS from siscolodw.fatos "
                    + "where id_tempo = ? AND faixa_etaria= ? "
                    + "AND id_u_coleta =  ? "
                    + "AND municipio_residencia = ? "
                    + "AND C_CNES = ?";
            
            // The insert sets only the A columns and the five key columns. The other indicators'
            // columns in the new row are left for the later generators that update it.
            String insertFact = "insert into siscolodw.fatos (AN1C, AP1C2C, AT1C2C, AN2C, ANSEMATIPIA, ANASCLSIL, ANATIPIAH, ANCANCERS, "
                    + "id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?)";
            
            // The update writes back totals computed in Java from the fetched row. It therefore
            // has to use exactly the same five key values as the fetch, or it would touch a
            // different row.
            String updateFact = "update siscolodw.fatos set AN1C = ?, AP1C2C = ?, AT1C2C = ?, AN2C = ?, ANSEMATIPIA = ?, "
                    + "ANASCLSIL = ?, ANATIPIAH = ?, ANCANCERS = ? " +
                    " where id_tempo = ? AND faixa_etaria= ? " +
                    "AND id_u_coleta =  ? " +
                    "AND municipio_residencia = ? " +
                    "AND C_CNES = ?";
             
            PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);     
            // With auto-commit off, writes are grouped and committed only at the count checkpoints
            // and at the end of the loop.
            con.setAutoCommit(false);
            
            for (Integer uid : uids) { 
                
                // Every per-woman value is reset at the top of each pass. Otherwise flags from the
                // previous uid would leak into this woman's fact when she has no second exam.
                anatipiah = 0;
                an1c = 0;
                ap1c2c = 0;
                an2c = 0;
                ansematipia = 0;
                anasclsil = 0;
                ancancers = 0;
                intervaloCito1Cito2 = -1;
                
                // Binds this uid and reads all of her cytology records, oldest release first.
                psReadCitoRecords.setInt(1, uid);
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                
                // The uid came from this same table, so at least one row is expected. The first
                // row supplies both the fact key and the values used for the eligibility check.
                rsCitoRecords.next();

                    //dados do primeiro citologico
                    idTempo = rsCitoRecords.getInt("id_tempo");
                    idFaixa = rsCitoRecords.getInt("faixa_etaria");
                    idColeta = rsCitoRecords.getInt("id_u_coleta");
                    idMunicipio = rsCitoRecords.getInt("municipio_residencia");
                    idLaboratorio = rsCitoRecords.getInt("C_CNES");
                    // essa chave compõe o where para buscar os registros na tabela de fatos
                    psFetchFact.setInt(1, idTempo);
                    psFetchFact.setInt(2, idFaixa);
                    psFetchFact.setInt(3, idColeta);
                    psFetchFact.setInt(4, idMunicipio);
                    psFetchFact.setInt(5, idLaboratorio);
                                    
                    // ascus, lsil and idade are read from the first record only to decide
                    // eligibility. ascus and lsil are overwritten below with the second exam's
                    // results.
                    ascus = rsCitoRecords.getInt("asc_us");
                    lsil = rsCitoRecords.getInt("lsil");
                    idade = rsCitoRecords.getInt("C_ID_IDAD");
                                                            
                    // The first exam's release date is used for both the 2012 year check and the
                    // start of the interval to the second exam.
                    dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
                    lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                    
                    // Example: a first exam released in 2011 with ASC-US is skipped, even if a
                    // later 2012 exam put the uid in the list. So is a woman aged exactly 25,
                    // because the age limit is strictly under 25.
                    if ((lcdataLiberacaoCito.getYear() != 2012) || (idade >= 25) || !(ascus == 1 || lsil == 1) ){
                        // o primeiro citologico não é elegivel para o numerador
                        continue;
                    }

                    // Every eligible woman counts once in AN1C and starts as pending in AP1C2C.
                    // The pending flag is cleared only if a valid second exam is found.
                    an1c = 1;                                                  
                    ap1c2c = 1; 
                    
                    lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                    
                    // Read next citophatological test relating to woman
                    if (rsCitoRecords.next()) {

                        // Only the very next record is examined. If it was collected before the
                        // first exam was released, the woman stays pending, and no later record is
                        // tried.
                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");                            
                            LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        
                        // Compares exam 2's collection date with exam 1's release date, and equal
                        // dates count as follow-up. Example: released 2012-03-10 and next
                        // collected 2012-09-06 gives 180 days.
                        if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) { 
                                // DAYS.between counts whole days from release to collection; the
                                // long result is cast to int.
                                intervaloCito1Cito2 =  (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                                // A valid follow-up is counted in AN2C and clears the pending
                                // flag. Each eligible woman therefore adds exactly one to either
                                // AN2C or AP1C2C.
                                an2c = 1;
                                ap1c2c =0;
                                //dados de resultado do segundo citológico
                                ascus = rsCitoRecords.getInt("asc_us");
                                ancancers = rsCitoRecords.getInt("adeno_cancers");
                                lsil = rsCitoRecords.getInt("lsil");
                                ansematipia = rsCitoRecords.getInt("sem_atipia");
                                anatipiah = rsCitoRecords.getInt("atipia_h");
                                // ANASCLSIL counts a second exam that again shows ASC-US or LSIL.
                                // The separate asc_us and lsil values of the second exam are not
                                // stored on their own.
                                if (lsil == 1 || ascus == 1) {
                                    anasclsil = 1;
                                }
                        }
                        
                    }
                        
                    // busca o fato 
                    ResultSet rs = psFetchFact.executeQuery();
                        
                    // caso encontre, atualiza o fato com os dados do novo citologico
                    if (rs.next()) {
                        // The stored AN1C grows by one for this woman. Every other counter adds
                        // her 0 or 1 to the stored total, and ap1c2c already holds her own pending
                        // value.
                        an1c = rs.getInt("AN1C") + 1;
                        ap1c2c = rs.getInt("AP1C2C") + ap1c2c;                                            
                        // Intervals are stored as sums of days, with -1 for none. Example: stored
                        // 40 and new 180 give 220; stored -1 and new 180 give 180; a new -1 keeps
                        // the stored value unchanged.
                        intervaloAntigo = rs.getInt("AT1C2C");
                        if (intervaloCito1Cito2 != -1) {
                            if (intervaloAntigo != -1) {
                                intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2;
                            } 
                        }
                        else {
                            intervaloCito1Cito2 = intervaloAntigo;
                        } 
                        ancancers = rs.getInt("ANCANCERS") + ancancers;
                        anatipiah = rs.getInt("ANATIPIAH") + anatipiah;
                        an2c = rs.getInt("AN2C") + an2c;                                                                
                        ansematipia = rs.getInt("ANSEMATIPIA") + ansematipia;
                        anasclsil = rs.getInt("ANASCLSIL") + anasclsil;         
                        //seta os parametros na instrucao de atualizacao do fato
                        psUpdateFact.setInt(1, an1c);
                        psUpdateFact.setInt(2, ap1c2c);
                        psUpdateFact.setInt(3, intervaloCito1Cito2);
                        psUpdateFact.setInt(4, an2c);
                        psUpdateFact.setInt(5, ansematipia);
                        psUpdateFact.setInt(6, anasclsil);
                        psUpdateFact.setInt(7, anatipiah);
                        psUpdateFact.setInt(8, ancancers);

                        psUpdateFact.setInt(9, idTempo);
                        psUpdateFact.setInt(10, idFaixa);
                        psUpdateFact.setInt(11, idColeta);
                        psUpdateFact.setInt(12, idMunicipio);
                        psUpdateFact.setInt(13, idLaboratorio);
                        
                        // Writes the summed totals back over the existing row for this key.
                        psUpdateFact.executeUpdate();
                    
                    }
                    else {
                        // caso o fato não exista, cria fato novo
                        //insere fato
                        //seta os parametros na instrucao de insercao do fato
                        psInsertFact.setInt(1, an1c);
                        psInsertFact.setInt(2, ap1c2c);
                        psInsertFact.setInt(3, intervaloCito1Cito2);
                        psInsertFact.setInt(4, an2c);
                        psInsertFact.setInt(5, ansematipia);
                        psInsertFact.setInt(6, anasclsil);
                        psInsertFact.setInt(7, anatipiah);
                        psInsertFact.setInt(8, ancancers);
                        
                        // The key parameters come after the eight counters, matching the column
                        // order in insertFact.
                        psInsertFact.setInt(9, idTempo);
                        psInsertFact.setInt(10, idFaixa);
                        psInsertFact.setInt(11, idColeta);
                        psInsertFact.setInt(12, idMunicipio);
                        psInsertFact.setInt(13, idLaboratorio);  
                        // The new row holds this woman's values alone, with AN1C = 1 and AT1C2C
                        // either her interval or -1.
                        psInsertFact.executeUpdate();
                    }
                    
                    // Commits whenever count, read before the increment, is a multiple of 10000.
                    // Because count starts at 0, the very first fact written is committed right
                    // away.
                    if ((count++ % 10000) == 0) {
                        con.commit();
                    }
                    
                    count++;
            }
            
            // The final commit covers everything written since the last checkpoint.
            con.commit();
                        
        } catch (SQLException ex) {
            // Any SQL error stops the whole run; the message is printed and the error passed on, and
            // rows written since the last commit are dropped when the connection closes.
            System.out.println(ex.getMessage());
            throw ex;
        } finally {
            try {
                // The finally block runs after both success and failure, so the connection is
                // always released. An error from close itself is discarded so that it cannot
                // replace the exception being thrown.
                if (con != null) con.close();    
            } catch (SQLException ex) {
                
            }            
        }

    }        

    /**
     * Builds indicator B for women whose earliest record, released in 2012 or 2013, has sem_atipia
     * set. It checks for a valid second cytology, then uses that exam's results and her age at it
     * to decide whether to look for a histology or a third cytology in one of three age branches.
     * Flags and day intervals are added into the B columns of her fact row.
     */
    public void geraIndicadorB() throws SQLException {
        try {
            con = getDatabaseConnection(props);
            
            int count = 0;
            
            // A fresh set drops the uids left over from the previous generator.
            uids = new HashSet<>();
            
            // Women qualify here through any of their records. The loop checks the criteria again
            // against the earliest record.
            getIds("Select uid_ from siscolo.cito_seguimento where sem_atipia = 1 and (Year(data_liberacao) = 2012 or Year(data_liberacao) = 2013)", uids);
            
            String readCitoRecords = "select data_coleta, data_liberacao, sem_atipia, C_ID_IDAD, asc_us, lsil, cancer_atipia_h, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
            PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);
            
            // Histology is reached through the pairing table, matched on this cytology uid and
            // ordered by collection date, so the first row returned is her earliest paired biopsy.
            String readHistoRecords = "select data_coleta, data_liberacao from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
            PreparedStatement psReadHistoRecords = con.prepareStatement(readHistoRecords);
            
            // Reads all 22 B columns of the fact row. The five BT columns hold interval sums, with
            // -1 for none.
            String fetchFact = "select BN1C,  BP1C2C, BT1C2C, BN2C, BNSEMATIPIA, BNASCLSIL, BNASCUS2, BNASCUS3, BNNIC1_1, BCANCERSATIPIAH, BN3CA, BP2C3CA, BT2C3CA, BN3CB, BP2C3CB, BT2C3CB, BN3CC, BP2C3CC, BT2C3CC, BN1H, BP2C1H, BT2C1H from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
            // The insert lists the 22 B columns and then the five key columns: 27 placeholders in
            // the same order as the setInt calls below.
            String insertFact = "insert into siscolodw.fatos (BN1C,  BP1C2C, BT1C2C, BN2C, BNSEMATIPIA, BNASCLSIL, BNASCUS2, BNASCUS3, BNNIC1_1, BCANCERSATIPIAH, BN3CA, BP2C3CA, BT2C3CA, BN3CB, BP2C3CB, BT2C3CB, BN3CC, BP2C3CC, BT2C3CC, BN1H, BP2C1H, BT2C1H, id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?)";
            String updateFact = "update siscolodw.fatos set BN1C = ?, BP1C2C = ?, BT1C2C = ?, BN2C = ?, BNSEMATIPIA = ?, BNASCLSIL = ?, BNASCUS2 = ?, BNASCUS3 = ?, BNNIC1_1 = ?, BCANCERSATIPIAH = ?, BN3CA = ?, BP2C3CA= ?, BT2C3CA = ?, BN3CB = ?, BP2C3CB = ?, BT2C3CB = ?, BN3CC = ?, BP2C3CC = ?, BT2C3CC = ?, BN1H = ?, BP2C1H = ?, BT2C1H = ? where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";            
            PreparedStatement psFetchFact = con.prepareStatement(fetchFact); 
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);
            
            con.setAutoCommit(false);
            
            for (Integer uid : uids) {
                // Every counter for this woman starts at 0 except bn1c, which is 1 because each
                // woman who reaches the write counts once in BN1C.
                int cancerAtipia = 0;
                int bnic_1 = 0;
                int bn1h = 0;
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
                
                
                // Each interval stays -1 unless the matching follow-up exam is found, and -1 is
                // what the accumulation below treats as absent.
                int intervaloCito1Cito2 = -1;
                int intervaloCito2Cito3a = -1;
                int intervaloCito2Cito3b = -1;
                int intervaloCito2Cito3c = -1;
                int intervaloCito2Histo1 = -1;

                // Stays null unless a second record exists. It is read only inside that branch, as
                // the start date of the histology and third-exam intervals.
                Date dataLiberacaoCito2 = null;
                                
                psReadCitoRecords.setInt(1, uid);
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                
                // The first row gives the fact key and the sem_atipia and release year used for
                // eligibility.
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

                // Example: an earliest record released in 2014, or one with sem_atipia 0, is
                // skipped without writing a fact or advancing the commit counter.
                if (!(lcdataLiberacaoCito.getYear() >= 2012 && lcdataLiberacaoCito.getYear() <= 2013 && sematipia == 1)) {
                    continue;
                }
                
                // Cito 1
                bp1c2c = 1;
                lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                
                // Only the next record is taken as the candidate second exam.
                if (rsCitoRecords.next()){
                    // Cito 2
                    Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                
                    // The second exam's release date is kept because every later interval, to a
                    // third cytology or to a histology, starts from it.
                    dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
                    LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                    lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
                    
                    // A second exam collected before the first was released does not count. The
                    // woman then stays pending in BP1C2C, and none of the later branches run.
                    if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
                        intervaloCito1Cito2 = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                        bn2c = 1;
                        bp1c2c = 0;
                        
                        // BNSEMATIPIA counts a second exam that again has sem_atipia set.
                        bnsematipia = rsCitoRecords.getInt("sem_atipia");
                        int ascus = rsCitoRecords.getInt("asc_us");
                        // Age is read again from the second record, so the age branches below use
                        // her age at that exam rather than at the first.
                        idade = rsCitoRecords.getInt("C_ID_IDAD");
                        int lsil = rsCitoRecords.getInt("lsil");
                        // With cancer_atipia_h set, the woman is pending in BP2C1H until a paired
                        // histology collected on or after the second release is found.
                        cancerAtipia = rsCitoRecords.getInt("cancer_atipia_h");
                        
                        if (cancerAtipia == 1) {
                                psReadHistoRecords.setInt(1, uid);
                                ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
                                bp2c1h = 1;
                                // Only the earliest paired histology is checked. If it was
                                // collected before the second release, the woman stays pending
                                // even if a later biopsy exists.
                                if (rsHistoRecords.next()) {
                                    Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
                                    LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);
                                    if (dataExameHisto.compareTo(dataLiberacaoCito2) >= 0) {
                                        // The interval runs from the second cytology's release to
                                        // the histology's collection.
                                        intervaloCito2Histo1 = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataExameHisto);
                                        bn1h = 1;
                                        bp2c1h = 0;
                                    }
                                }
                            }

                            // Under 25, ASC-US or LSIL on the second exam is only counted in
                            // BNASCLSIL. No third exam is looked for, because every third-exam
                            // branch requires age 25 or more.
                            if ((ascus == 1 || lsil == 1) && idade < 25) {
                                bnasclsil = 1;
                            }

                            // The 3a, 3b and 3c branches share one cursor. When ASC-US and LSIL
                            // both hold at age 25 or more, 3a or 3b has already moved it to cito 3,
                            // and 3c reads that same record.
                            if (ascus == 1 && idade >= 30) {
                                // Cito 3a
                                bascus2 = 1;
                                // Age 30 or more with ASC-US: counted in BNASCUS2, and pending in
                                // BP2C3CA until the next record, collected on or after the second
                                // release, clears it.
                                bp2c3ca = 1;
                                // Moves the shared cursor to the candidate third record.
                                if (rsCitoRecords.next()) {
                                    Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
                                    LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
                                    if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
                                        intervaloCito2Cito3a = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
                                        bn3ca = 1;
                                        bp2c3ca = 0;
                                    }
                                }
                            }

                            // The 3a range (30 and over) and the 3b range (25 to 29) do not
                            // overlap, so at most one of them moves the cursor for a given woman.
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
                                // When ascus is also set, the next() call inside 3a or 3b has
                                // already run, and isAfterLast is true exactly when it went past
                                // the last record, meaning there is no third exam. When ascus is
                                // not set, next() is called here instead.
                                if (ascus == 1 ? !rsCitoRecords.isAfterLast() : rsCitoRecords.next()) {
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
                
                // Looks up the fact row for her key. A row that an earlier generator inserted for
                // the same key is found here and updated.
                ResultSet rs = psFetchFact.executeQuery();
                if (rs.next()) {
                    // The stored counters receive this woman's 0 or 1 each, and BN1C always grows
                    // by one.
                    bn1c = rs.getInt("BN1C") + 1;
                    bn2c = rs.getInt("BN2C") + bn2c;
                    bp1c2c = rs.getInt("BP1C2C") + bp1c2c;
                    
                    // All five intervals follow one rule: when both values are set they are
                    // summed, otherwise whichever is set, or -1, is written. Example: a stored
                    // BT2C3CA of -1 and a new 95 give 95.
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
                    
                    // Parameter positions follow updateFact's column order: 22 values, then the
                    // five key columns from 23 to 27.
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
                    // With no row yet, this woman's own values become the first totals, with BN1C
                    // = 1.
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

                // Commits when count, before the increment, is a multiple of 10000, that is after
                // facts 1, 10001, 20001 and so on.
                if (count++ % 10000 == 0) {
                    con.commit();
                }
                
            }
  
           // The final commit covers every fact written since the last checkpoint.
           con.commit();
        } catch (SQLException ex) {
            // A SQLException is printed and passed on. Batches committed before the failure remain
            // in the fact table.
            System.out.println(ex.getMessage());
            throw ex;
        } finally {
            try {
                // Releases the connection on every exit path; a failure in close is discarded.
                if (con != null) con.close();
            } catch(SQLException e) {
                
            }
        }
    }    

	/**
	 * Builds indicator C for women aged 25 to 29 whose earliest record, released in 2012 or 2013,
	 * shows ASC-US. It follows the second cytology; if that exam has atypia it looks for a
	 * histology, or else a third cytology, and if it has none it looks for a third exam and, when
	 * that one has atypia, a histology or a fourth exam. Each step found or missed sets a count or
	 * pending flag and an interval in days, and these are added into the C columns of her fact
	 * row.
	 */
	public void geraIndicadorC() throws SQLException {
		// Statements are prepared once per run and reused for every uid.
		PreparedStatement psReadCitoRecords, psReadHistoRecords, psInsertFact;
		PreparedStatement psUpdateFact, psFetchFact;
		Date dataLiberacaoCito, dataLiberacaoHisto1, dataColetaCito, dataColetaCito3, 
		dataLiberacaoCito3, dataColetaHisto;
		
		try {
			con = getDatabaseConnection(props);
			int count = 0;
			uids = new HashSet<Integer>();
			
			// The age range 25 to 29 and the release years are checked again against the earliest
			// record inside the loop.
			getIds("Select uid_ from siscolo.cito_seguimento where asc_us = 1 and C_ID_IDAD >= 25 and C_ID_IDAD < 30  and (Year(data_liberacao) = 2012 or Year(data_liberacao) = 2013)",
					uids);

			String readCitoRecords = 
				"select data_coleta, data_liberacao, C_ID_IDAD, asc_us, com_atipia, sem_atipia, " +
				"faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta " +
				"from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			psReadCitoRecords = con.prepareStatement(readCitoRecords);
			
			// c_d_alto_risco and negativa_nic1 split the first qualifying histology into the
			// high-risk and low-risk counts.
			String readHistoRecords = 
				"select data_coleta, data_liberacao, c_d_alto_risco, negativa_nic1 " +
				"from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc " + " where histo.uid_ = hc.uidHisto_ " +
				" and hc.uidCito = ? order by data_coleta";
			
			psReadHistoRecords = con.prepareStatement(readHistoRecords);
			
			// Reads 28 C columns. The seven CT columns hold interval sums, with -1 for none.
			String fetchFact = "select CN1C,  CP1C2C, CT1C2C, CN2C, CN2CP, CP2CP1HA3CB, CT2CP1HA, " +
					"CT2CP3CB, CN1HA, CN3CB, CN1HAALTORISCO, CN1HABAIXORISCO, CP1HA3CC, CT1HA3CC, " +
					"CN3CC, CN2CN, CP2CN3CA, CT2CN3CA, CN3CA, CN3CP, CP3CP1HB4C, CT3CP1HB, CT3CP4C, " +
					"CN3CN, CN1HB,  CN4C, CN1HBALTORISCO, CN1HBBAIXORISCO " +
					"from siscolodw.fatos where id_tempo = ? "
					+ "AND faixa_etaria= ? AND id_u_coleta =  ? "
					+ "AND municipio_residencia = ? AND C_CNES = ?";
			
			// 33 placeholders: the 28 C values in column order, then the five key columns.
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
			
			con.setAutoCommit(false);
			
			for(Integer uid: uids) {
				
				if(uid == 27502)
					System.out.println("uid = " + uid);
								
				// Set once a qualifying histology is found after the second exam or the third
				// exam. When it is set, the next cytology is not tried as the following step.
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
				// Every interval starts at -1 and stays there unless its step is reached and dated
				// on or after the previous release.
				int intervaloCito3Histo1 = -1, intervaloCito2Histo1 = -1, intervaloHisto1Cito3 = -1;				
				
				// Holds the second exam's release date, which is the start of both the histology
				// and the third-cytology intervals on the second-exam paths.
				Date dataLiberacaoCito2 = null;
				
				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				// The first row supplies the fact key and the values checked for eligibility.
				rsCitoRecords.next();
				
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
				// Both checks use only the earliest record. A woman who fails either of them
				// writes no fact and does not advance the commit counter.
				if(lcdataLiberacaoCito.getYear() >= 2012 && lcdataLiberacaoCito.getYear() <= 2013) {
					if(ascus == 1 && (idade >= 25 && idade < 30)) {
						
						lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
						// Pending in CP1C2C until a second exam collected on or after the first
						// release clears it.
						cp1c2c = 1;
						
						// Existe um novo exame citopatológico
						if(rsCitoRecords.next()) {
								// Only the next record is taken as the candidate second exam.
								dataColetaCito = rsCitoRecords.getDate("data_coleta");
								
								dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
								LocalDate lcdataColetaCito = toLocalDate(dataColetaCito);

								lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);

								// Exame C2 após C1
								if(dataColetaCito.compareTo(dataLiberacaoCito) >= 0) {
									// Example: first released 2013-01-05 and second collected
									// 2013-07-04 gives 180 days.
									intervaloCito1Cito2 = 
											(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito);
									cn2c = 1;
									cp1c2c = 0;
									
									// Verifica resultado do C2
									int comAtipia = rsCitoRecords.getInt("com_atipia");
									int semAtipia = rsCitoRecords.getInt("sem_atipia");									
									
									// Houve alteração em C2
									if(comAtipia == 1) {
										// With atypia on the second exam, CP2CP1HA3CB stays 1
										// until either a histology or a third cytology is found
										// after the second release.
										cn2cp = 1;
										
										psReadHistoRecords.setInt(1, uid);
										ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
										
										cp2cp1ha3cb = 1;
										// Houve exame H1 após C2?
										while(rsHistoRecords.next()) {
											dataColetaHisto = rsHistoRecords.getDate("data_coleta");
											LocalDate lcdataExameHisto = toLocalDate(dataColetaHisto);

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
													// A low-risk histology starts a search for a later
													// cytology collected on or after the histology's
													// release. CP1HA3CC stays 1 if none is found.
													cn1habaixorisco = 1;
													
													cp1h3c = 1;
													// Houve exame histológico negativo
													// Existe um próximo exame C3
													while(rsCitoRecords.next()) {
														dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
														LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
														// The histology release date is read again on each
														// pass; it stays the same because the histology
														// cursor does not move inside this loop.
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
												// Only the first qualifying histology is used,
												// whatever its risk flags; break ends the scan.
												break;
											}
										}
										
										// Houve H1 após C2?
										if(!exameHisto1) {
											// Houve C3 após C2?
											if(rsCitoRecords.next()) {
												// Without a histology, only the very next cytology
												// is tried as the third exam.
												dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
												LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
												// Measured from the second exam's release, the same
												// start point as the histology interval.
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
										// A second exam without atypia is counted in CN2CN and
										// leaves the woman pending in CP2CN3CA until a third
										// cytology is found.
										cn2cn = 1;
										cp2c3c = 1;
										
										// Existe um próximo exame citopatológico
										if(rsCitoRecords.next()) {
											dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
											LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
											// The third exam's release date is the start point for
											// the histology and fourth-exam intervals below.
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
													// A third exam with atypia leaves her pending in
													// CP3CP1HB4C until a histology after the third
													// release, or a fourth cytology, is found.
													cn3cp = 1;
													
													// On this path the histology query has not been run
													// yet for this woman, so it is executed here.
													psReadHistoRecords.setInt(1, uid);
													ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
													
													cp3c1h = 1;
													// Houve exame H1 após C3?
													while(rsHistoRecords.next()) {
														dataColetaHisto = rsHistoRecords.getDate("data_coleta");
														LocalDate lcdataExameHisto = toLocalDate(dataColetaHisto);

														// On this path the histology must be collected on or
														// after the third exam's release.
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
															// Unlike the second-exam path, no further cytology
															// is looked for after this histology; only its risk
															// flags are counted.
															break;
														}
													}
													
													// Houve H1 após C3?
													if(!exameHisto1) {
														// Houve C4 após C3?
														if(rsCitoRecords.next()) {
															// The fourth exam counts only if collected on or
															// after the third release.
															Date dataColetaCito4 = rsCitoRecords.getDate("data_coleta");
															LocalDate lcdataColetaCito4 = toLocalDate(dataColetaCito4);
															if(dataColetaCito4.compareTo(dataLiberacaoCito3) >= 0) {
																intervaloCito3Cito4 =
																		(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito3, lcdataColetaCito4);
																cn4c = 1;
																// Either a histology or a fourth exam clears the
																// pending flag on this path.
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
						// The stored totals receive this woman's flags, and CN1C grows by one.
						// Several local names differ from their columns: cp1h3c goes to CP1HA3CC,
						// cp2c3c to CP2CN3CA and cp3c1h to CP3CP1HB4C.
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

							// Parameter positions follow updateFact's column order, which differs
							// from the order in which the counters were summed above. Positions 29
							// to 33 are the key.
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

							// A new row takes this woman's values alone, with CN1C = 1.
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
						
						// This sits inside the eligibility branch, so only facts that were
						// actually written advance the counter. Commits happen after facts 1,
						// 10001 and so on.
						if(count++ % 10000 == 0)
							con.commit();
					}				
				}
				
			}
			
 			// The final commit covers the tail of the run since the last checkpoint.
 			con.commit();
		} catch (SQLException ex) { 
			// On any SQLException the loop stops, the error is passed on and facts written after the
			// last commit are dropped when the connection closes. Earlier batches remain.
			System.out.println(ex.getMessage()); 
			throw ex;
		} finally {
			try {	
				// Closes the connection on every path; an exception from close is discarded.
				if (con != null) con.close(); } 
			catch (SQLException e) { /* ignore */} 
		}	
	}

	/**
	 * Builds the longitudinal indicator D by reading cytology and histology
	 * follow-up records and writing the aggregated counts and intervals to the
	 * fact table.
	 */
	public void geraIndicadorD() throws SQLException {
		try {
			con = getDatabaseConnection(props);
			int count = 0;

			uids = new HashSet<>();

			// The uid query selects broadly. The loop enforces release in 2012 or 2013 and the age
			// and result rule again, against the earliest record.
			getIds("Select uid_ from siscolo.cito_seguimento where (asc_us = 1 and C_ID_IDAD > 29) OR (lsil=1 and C_ID_IDAD >= 25) and (Year(data_liberacao) = 2012 or Year(data_liberacao) = 2013)", uids);

			String readCitoRecords = "select data_coleta, data_liberacao, C_ID_IDAD, asc_us, lsil, com_atipia, sem_atipia, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);

			// Paired histologies come in collection order, so the first qualifying row is the
			// earliest biopsy on or after the relevant release.
			String readHistoRecords = "select data_coleta, data_liberacao, c_d_alto_risco, negativa_nic1 from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords = con.prepareStatement(readHistoRecords);

			// Same 28-column layout as indicator C, under the D prefix.
			String fetchFact = "select DN1C,  DP1C2C, DT1C2C, DN2C, DN2CP, DP2CP1HA3CB, DT2CP1HA, DT2CP3CB, DN1HA, DN3CB, DN1HAALTORISCO, DN1HABAIXORISCO, DP1HA3CC, DT1HA3CC, DN3CC, DN2CN, DP2CN3CA, DT2CN3CA, DN3CA, DN3CP, DP3CP1HB4C, DT3CP1HB, DT3CP4C, DN3CN, DN1HB,  DN4C, DN1HBALTORISCO, DN1HBBAIXORISCO from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			String insertFact = "insert into siscolodw.fatos (DN1C,  DP1C2C, DT1C2C, DN2C, DN2CP, DP2CP1HA3CB, DT2CP1HA, DT2CP3CB, DN1HA, DN3CB, DN1HAALTORISCO, DN1HABAIXORISCO, DP1HA3CC, DT1HA3CC, DN3CC, DN2CN, DP2CN3CA, DT2CN3CA, DN3CA, DN3CP, DP3CP1HB4C, DT3CP1HB, DT3CP4C, DN3CN, DN1HB,  DN4C, DN1HBALTORISCO, DN1HBBAIXORISCO, id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			String updateFact = "update siscolodw.fatos set DN1C = ?, DP1C2C = ?, DT1C2C = ?, DN2C = ?, DN2CP = ?, DP2CP1HA3CB = ?, DT2CP1HA = ?, DT2CP3CB = ?, DN1HA = ?, DN3CB = ?, DN1HAALTORISCO = ?, DN1HABAIXORISCO = ?, DP1HA3CC = ?, DT1HA3CC = ?, DN3CC = ?, DN2CN = ?, DP2CN3CA = ?, DT2CN3CA = ?, DN3CA = ?, DN3CP = ?, DP3CP1HB4C = ?, DT3CP1HB = ?, DT3CP4C = ?, DN3CN = ?, DN1HB = ?,  DN4C = ?, DN1HBALTORISCO = ?, DN1HBBAIXORISCO = ? where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";

			PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
			PreparedStatement psInsertFact = con.prepareStatement(insertFact);
			PreparedStatement psUpdateFact = con.prepareStatement(updateFact);
			con.setAutoCommit(false);

			for (Integer uid : uids) {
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
				// cn1haaltorisco and cn1habaixorisco split the histology found after a second exam
				// with atypia by its c_d_alto_risco and negativa_nic1 flags. The cn1hb pair does
				// the same for the histology found after a third exam.
				int cn1haaltorisco = 0;
				int cn1habaixorisco = 0;
				int cn1hbbaixorisco = 0;
				int cn1hbaltorisco = 0;
				// cp1h3c stays 1 after a low-risk histology until a later cytology is found; it is
				// written to DP1HA3CC.
				int cp1h3c = 0;
				int cp2cp1ha3cb = 0; // Cito-2 com atipia sem Histo-1 nem Cito-3 posterior
				// cn2cn marks a second exam without atypia, and cp2c3c, written to DP2CN3CA, stays
				// 1 while her third exam is still missing.
				int cn2cn = 0;
				int cp2c3c = 0;
				// cp3c1h is written to DP3CP1HB4C and stays 1 while a third exam with atypia still
				// lacks a histology or a fourth exam.
				int cp3c1h = 0;
				// The five dimension ids are taken from the earliest record and key the fact row.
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
				// The first row gives the key and the values used for eligibility.
				rsCitoRecords.next();

				idTempo = rsCitoRecords.getInt("id_tempo");
				idFaixa = rsCitoRecords.getInt("faixa_etaria");
				idColeta = rsCitoRecords.getInt("id_u_coleta");
				idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				idLaboratorio = rsCitoRecords.getInt("C_CNES");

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
				// Example: an earliest record released in 2011 is skipped here, even if the uid
				// was selected through a later record.
				if (lcdataLiberacaoCito.getYear() < 2012 || lcdataLiberacaoCito.getYear() > 2013)
					continue;
				// && binds tighter than ||, so this reads as (ASC-US and age over 29) or (LSIL and
				// age over 24). Example: age 27 with ASC-US alone fails, and age 27 with LSIL
				// passes.
				if (ascus == 1 && idade > 29 || lsil == 1 && idade > 24) {

					lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
					// Pending until a valid second exam is found.
					cp1c2c = 1;

					// Only the next record is tried as the second exam.
					if (rsCitoRecords.next()) {
						Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
						dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
						LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
						lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);

						// Equal dates count. Example: released 2012-06-01 and next collected
						// 2012-06-01 gives an interval of 0.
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

								// The histology query runs only on the path of a second exam with
								// atypia.
								psReadHistoRecords.setInt(1, uid);
								ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
								cp2cp1ha3cb = 1;

								// Scans paired histologies in collection order and passes over
								// those collected before the second release.
								while (rsHistoRecords.next()) {
									Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
									LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);

									if (dataExameHisto.compareTo(dataLiberacaoCito2) >= 0) {
										intervaloCito2Histo1 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataExameHisto);
										cn1ha = 1;

										// Histo-N1
										cp2cp1ha3cb = 0;
										exameHisto1 = true;

										int altoRisco = rsHistoRecords.getInt("c_d_alto_risco");
										int baixoRisco = rsHistoRecords.getInt("negativa_nic1");

										if (baixoRisco == 1) {
											cn1habaixorisco = 1;
											cp1h3c = 1;

											// This scan moves the shared cytology cursor past
											// records collected before the histology release.
											while (rsCitoRecords.next()) {
												// Cito-3
												Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
												LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
												// The same histology row's release date is read on
												// each pass, so the comparison bar stays fixed.
												Date dataLiberacaoHisto1 = rsHistoRecords.getDate("data_liberacao");
												LocalDate lcdataLiberacaoHisto1 = toLocalDate(dataLiberacaoHisto1);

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

										// The scan stops at the first qualifying histology.
										break;
									}
								}

								// Short-circuit evaluation calls next() only when no histology was
								// found, so the cursor does not move otherwise.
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

								// Pending until a third exam collected on or after the second
								// release is found.
								cp2c3c = 1;

								if (rsCitoRecords.next()) {
									// Cito-3
									Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
									LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
									Date dataLiberacaoCito3 = rsCitoRecords.getDate("data_liberacao");
									LocalDate lcdataLiberacaoCito3 = toLocalDate(dataLiberacaoCito3);

									// The interval is measured from the second release.
									if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
										// Intervalo de Cito-2 para Cito-3
										intervaloCito2Cito3a = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
										cn3ca = 1;

										// Cito-3
										cp2c3c = 0;

										comAtipia = rsCitoRecords.getInt("com_atipia");
										semAtipia = rsCitoRecords.getInt("sem_atipia");

										if (comAtipia == 1) {
											// Cito-3cp
											cn3cp = 1;

											// The histology query runs on this path only after a
											// third exam with atypia.
											psReadHistoRecords.setInt(1, uid);
											ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
											cp3c1h = 1;

											while (rsHistoRecords.next()) {
												Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
												LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);

												// Here the bar is the third exam's release date.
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

											// Same short-circuit: a fourth exam is looked for only
											// when no histology followed the third.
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

					// Looks up her fact row, which may already have been inserted by an earlier
					// generator.
					ResultSet rs = psFetchFact.executeQuery();

					if (rs.next()) {
						// The stored counters receive this woman's flags, and DN1C grows by one.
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

						// Each interval is summed when both values are set; otherwise the set one,
						// or -1, is kept. Example: stored DT1HA3CC -1 and new 60 give 60.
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
						// The key columns come last, in the same order as the fetch parameters.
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

						// The new row starts with DN1C = 1.
						psInsertFact.executeUpdate();
					}

					// Commits after facts 1, 10001, 20001 and so on, counting only women who were
					// written.
					if (count++ % 10000 == 0)
						con.commit();
				}
			}

			// The final commit covers the remaining facts.
			con.commit();
		} catch (SQLException ex) {
			// Any SQL error ends the whole run and is passed on. Work already committed stays in the
			// table.
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			try {
				// Closes the connection on every path; a failure in close is discarded.
				if (con != null) con.close();
			} catch (SQLException ex) {
			}
		}

	}

	/**
	 * Builds indicator F for women whose earliest record, released 2012 to 2014, has asc_h set.
	 * Her earliest paired histology, if collected on or after that release, takes precedence and
	 * may lead to a following cytology. Otherwise the next cytology is followed, and a low-risk
	 * result there leads to a third exam. A 2014 release is written only when some follow-up exam
	 * was found.
	 */
	public void geraIndicadorF() throws SQLException {

		try {
			// faz conexao com o banco de dados
			con = getDatabaseConnection(props);

			int		count = 0;

			//obtem os uids de citopatologia com asc_h liberados entre 2012 e 2014
			uids = new HashSet<Integer>();
			// The list covers releases from 2012 to 2014. Women first released in 2014 are dropped
			// later if they have no follow-up.
			getIds("Select uid_ from siscolo.cito_seguimento where asc_h = 1 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015 ", uids);
			
			// prepara as instrucoes sql necessarias
			//monta string do sql para buscar os registros de citopatologia do paciente
			String readCitoRecords = "select data_coleta, data_liberacao, f_alto_risco, asc_h, f_baixo_risco, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);

			//monta string do sql para buscar os registros de histopatologia pareados com a citopatologia do paciente
			String readHistoRecords = "select data_coleta, nic_23, aden_cancer_histo, negativa_nic1, data_liberacao from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords = con.prepareStatement(readHistoRecords);

			//monta string do sql para buscar o fato já armazenado no repositório a partir da dimensão tempo atual e os outros indicadores
			String fetchFact = "select FN1C, FN1H, FP1C2C1H, FT1C2C, FT1C1H, FNNic1Negativo, FNnic23, FNCancer, FN2C, FNbaixoRisco, FNaltoRisco, FN3Ca, FP2C3Ca, FT2C3Ca, FN2Cb, FP1H2Cb, FT1H2Cb from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";

			//monta string do sql para inserir os fatos no repositório
			String insertFact = "insert into siscolodw.fatos (FN1C, FN1H, FP1C2C1H, FT1C2C, FT1C1H, FNNic1Negativo, FNnic23, FNCancer, FN2C, FNbaixoRisco, FNaltoRisco, FN3Ca, FP2C3Ca, FT2C3Ca, FN2Cb, FP1H2Cb, FT1H2Cb, id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?)";


			//monta string do sql para atualizar os fatos no repositório
			String updateFact = "update siscolodw.fatos set FN1C = ?, FN1H = ?, FP1C2C1H = ?, FT1C2C = ?, FT1C1H = ?, FNNic1Negativo = ?, FNnic23 = ?, FNCancer = ?, FN2C = ?, FNbaixoRisco = ?, FNaltoRisco = ?, FN3Ca = ?, FP2C3Ca= ?, FT2C3Ca = ?, FN2Cb = ?, FP1H2Cb = ?, FT1H2Cb = ? where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";

			// Prepared once; the five-part key is bound again for each uid.
			PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
			PreparedStatement psInsertFact = con.prepareStatement(insertFact);
			PreparedStatement psUpdateFact = con.prepareStatement(updateFact);

			//controle do commit
			con.setAutoCommit(false);

			//inicia a varrer todos os Uids de Citopatologia;
			for ( Integer uid: uids )  {

				boolean temOutroExame = false; //se tem cito 2 ou histo
				boolean exameHisto = false;		 //se o outro exame é histo
				boolean ano2014 = false;		 //se o indicador é de 2014

				//variaveis que guardarão o valor do fato
				int cancer = 0;
				int nic23 = 0;
				int fn1h = 0;
				// fn1c is 1 for every fact written, so the stored FN1C grows by one per woman.
				int fn1c = 1;
				// Pending flag, set just before writing when neither a second cytology nor a
				// histology was counted.
				int fp1c2c1h = 0;
				int fn2c = 0;
				int fn3ca = 0;
				int fn2cb = 0;
				int fp2c3ca = 0;
				int fp1h2cb = 0;
				int fnNegativoNic1 = 0;
				int fnBaixoRisco = 0;
				int fnAltoRisco = 0;

				//intervalo de tempo entre os exames cito, histo
				int intervaloCito1Cito2 = -1;
				int intervaloCito2Cito3a = -1;
				int intervaloCito1Histo = -1;
				int intervaloHistoCito2 = -1;

				Date dataLiberacaoCito2 = null;


				//seta parametro do sql para ler todos os indicadores de citopatologia de um paciente
				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery(); //obtem os registros de cito do paciente

				// The earliest record supplies the key and the eligibility values.
				rsCitoRecords.next();
				int idTempo = rsCitoRecords.getInt("id_tempo");
				int idFaixa = rsCitoRecords.getInt("faixa_etaria");
				int idColeta = rsCitoRecords.getInt("id_u_coleta");
				int idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				int idLaboratorio = rsCitoRecords.getInt("C_CNES");

				//seta parametro do sql para ler o fato a partir das dimensões
				psFetchFact.setInt(1, idTempo);
				psFetchFact.setInt(2, idFaixa);
				psFetchFact.setInt(3, idColeta);
				psFetchFact.setInt(4, idMunicipio);
				psFetchFact.setInt(5, idLaboratorio);

				LocalDate lcdataLiberacaoCito2 = null;
				Date dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
				int ascH = rsCitoRecords.getInt("asc_h");

				LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);

				// Example: an earliest record released 2015-01-02, or one without asc_h, is
				// skipped. One released in 2014 continues but is marked ano2014.
				if (lcdataLiberacaoCito.getYear() >= 2012 && lcdataLiberacaoCito.getYear() <= 2014 && ascH == 1) {

					fn1c = 1;

					if (lcdataLiberacaoCito.getYear() == 2014) {
						ano2014 = true;
					}

					//seta parâmetro do sql para ler todos os registros histológicos de um paciente
					psReadHistoRecords.setInt(1, uid);
					ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();

					//se tem registro histo
					if (rsHistoRecords.next()) {

						Date dataExameHisto;
						Date dataLiberacaoHisto;

						// Only the earliest paired histology is checked. If it was collected
						// before the cytology release, exameHisto stays false and the cytology
						// path below runs instead.
						dataExameHisto = rsHistoRecords.getDate("data_coleta");
						LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);

						dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
						LocalDate lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);

						// The interval is computed before the date check but is used only when the
						// histology qualifies.
						int intervalo = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);

						//se a histo foi coletada depois da liberação da cito1, salva os indicadores da histo
						if (dataExameHisto.compareTo(dataLiberacaoCito) >= 0) {
							intervaloCito1Histo = intervalo;
							cancer = rsHistoRecords.getInt("aden_cancer_histo");
							nic23 = rsHistoRecords.getInt("nic_23");
							fnNegativoNic1 = rsHistoRecords.getInt("negativa_nic1");
							fn1h++;
							exameHisto = true;
							temOutroExame = true;

							// The histology result set is closed once its values have been copied;
							// it is not read again for this woman.
							rsHistoRecords.close();

							// With negativa_nic1 set, she is pending in FP1H2Cb until a cytology
							// collected on or after the histology release is found.
							if (fnNegativoNic1 == 1) {
								fp1h2cb = 1;
								//enquanto tem registro de cito2
								while (rsCitoRecords.next()) {
									Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
									LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
									//se o exame de cito2 foi coletado depois da liberação da histo1
									if (dataColetaCito2.compareTo(dataLiberacaoHisto) >= 0) {
										intervaloHistoCito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto, lcdataColetaCito2);
										fp1h2cb = 0;
										fn2cb = 1;

										break;// sai do laço
									}
								}
							}
						}
					}
					if (!exameHisto) { //se não existia um exame histo
						//se tem registro de cito2
						if (rsCitoRecords.next()) {
							// The second exam's release date is the start point of the interval to
							// a third exam.
							Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
							dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
							LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
							lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
							//se o exame de cito2 foi coletado depois da liberação da cito1
							if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
								intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
								temOutroExame = true;
								fn2c = 1;
								// The second exam's risk flags are stored as counts, and only
								// f_baixo_risco leads to looking for a third exam.
								fnAltoRisco = rsCitoRecords.getInt("f_alto_risco");
								fnBaixoRisco = rsCitoRecords.getInt("f_baixo_risco");
								if (fnBaixoRisco == 1) {
									fp2c3ca = 1;
									//se tem registro de cito3
									if (rsCitoRecords.next()) {
										Date dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
										LocalDate lcdataColetaCito3 = toLocalDate(dataColetaCito3);
										//se o exame de cito3 foi coletado depois da liberação da cito2
										if (dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {
											intervaloCito2Cito3a = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
											fn3ca = 1;
											fp2c3ca = 0;
										}
									}
								}
							}
						}
					}

					//caso seja indicador de 2014 e não tenha tido outro exame, pula o exame para o próximo paciente
					if (ano2014 && !temOutroExame) {
						// The skip happens before any fact lookup, so such a woman adds to no F
						// column, not even FN1C, and does not advance the commit counter.
						continue;
					}

					//le o fato do banco
					ResultSet rs = psFetchFact.executeQuery();

					// Pending when neither follow-up was counted. Example: a histology collected
					// before the release and no later cytology leave fn2c = 0 and fn1h = 0, so
					// FP1C2C1H grows by one.
					if (fn2c != 1 && fn1h != 1) {
						fp1c2c1h = 1;
					} else {
						fp1c2c1h = 0;
					}

					//se já existir um fato
					if (rs.next()) {
						//pega o valor antigo dos indicadores e atualiza o valor total do fato
						fn1c = rs.getInt("FN1C") + 1;
						fp1c2c1h = rs.getInt("FP1C2C1H") + fp1c2c1h;

						// Intervals are summed when both values are set; otherwise the set one, or
						// -1, is kept. Example: stored FT1C1H 20 and new 35 give 55.
						int intervaloAntigo = rs.getInt("FT1C1H");
						if (intervaloCito1Histo != -1) { //o intervalo atual foi calculado
							if (intervaloAntigo != -1) { //existe antigo?
								intervaloCito1Histo = intervaloAntigo + intervaloCito1Histo; //acumula os intervalos
							}
						} else {
							intervaloCito1Histo = intervaloAntigo;
						}

						fn1h = rs.getInt("FN1H") + fn1h;

						intervaloAntigo = rs.getInt("FT2C3Ca");
						if (intervaloCito2Cito3a != -1) { //o intervalo atual foi calculado
							if (intervaloAntigo != -1) { //existe antigo?
								intervaloCito2Cito3a = intervaloAntigo + intervaloCito2Cito3a; //acumula os intervalos
							}
						} else {
							intervaloCito2Cito3a = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("FT1H2Cb");
						if (intervaloHistoCito2 != -1) { //o intervalo atual foi calculado
							if (intervaloAntigo != -1) { //existe antigo?
								intervaloHistoCito2 = intervaloAntigo + intervaloHistoCito2; //acumula os intervalos
							}
						} else {
							intervaloHistoCito2 = intervaloAntigo;
						}

						intervaloAntigo = rs.getInt("FT1C2C");
						if (intervaloCito1Cito2 != -1) { //o intervalo atual foi calculado
							if (intervaloAntigo != -1) { //existe antigo?
								intervaloCito1Cito2 = intervaloAntigo + intervaloCito1Cito2; //acumula os intervalos
							}
						} else {
							intervaloCito1Cito2 = intervaloAntigo;
						}

						// ResultSet getters match column names without regard to case, so FNcancer
						// reads the FNCancer column.
						cancer = rs.getInt("FNcancer") + cancer;
						nic23 = rs.getInt("FNnic23") + nic23;
						fn2c += rs.getInt("FN2C");
						fnNegativoNic1 = rs.getInt("FNNic1Negativo") + fnNegativoNic1;
						fnBaixoRisco = rs.getInt("FNbaixoRisco") + fnBaixoRisco;
						fnAltoRisco = rs.getInt("FNaltoRisco") + fnAltoRisco;
						fn3ca = rs.getInt("FN3Ca") + fn3ca;
						fp2c3ca = rs.getInt("FP2C3Ca") + fp2c3ca;
						fn2cb = rs.getInt("FN2Cb") + fn2cb;
						fp1h2cb = rs.getInt("FP1H2Cb") + fp1h2cb;

						// Positions follow updateFact: 17 values, then the key at 18 to 22.
						psUpdateFact.setInt(1, fn1c);
						psUpdateFact.setInt(2, fn1h);
						psUpdateFact.setInt(3, fp1c2c1h);
						psUpdateFact.setInt(4, intervaloCito1Cito2);
						psUpdateFact.setInt(5, intervaloCito1Histo);
						psUpdateFact.setInt(6, fnNegativoNic1);
						psUpdateFact.setInt(7, nic23);
						psUpdateFact.setInt(8, cancer);
						psUpdateFact.setInt(9, fn2c);
						psUpdateFact.setInt(10, fnBaixoRisco);
						psUpdateFact.setInt(11, fnAltoRisco);
						psUpdateFact.setInt(12, fn3ca);
						psUpdateFact.setInt(13, fp2c3ca);
						psUpdateFact.setInt(14, intervaloCito2Cito3a);
						psUpdateFact.setInt(15, fn2cb);
						psUpdateFact.setInt(16, fp1h2cb);
						psUpdateFact.setInt(17, intervaloHistoCito2);
						psUpdateFact.setInt(18, idTempo);
						psUpdateFact.setInt(19, idFaixa);
						psUpdateFact.setInt(20, idColeta);
						psUpdateFact.setInt(21, idMunicipio);
						psUpdateFact.setInt(22, idLaboratorio);
						psUpdateFact.executeUpdate();

					} else { //se não existir um fato

						// A new row takes this woman's values, with FN1C = 1.
						psInsertFact.setInt(1, fn1c);
						psInsertFact.setInt(2, fn1h);
						psInsertFact.setInt(3, fp1c2c1h);
						psInsertFact.setInt(4, intervaloCito1Cito2);
						psInsertFact.setInt(5, intervaloCito1Histo);
						psInsertFact.setInt(6, fnNegativoNic1);
						psInsertFact.setInt(7, nic23);
						psInsertFact.setInt(8, cancer);
						psInsertFact.setInt(9, fn2c);
						psInsertFact.setInt(10, fnBaixoRisco);
						psInsertFact.setInt(11, fnAltoRisco);
						psInsertFact.setInt(12, fn3ca);
						psInsertFact.setInt(13, fp2c3ca);
						psInsertFact.setInt(14, intervaloCito2Cito3a);
						psInsertFact.setInt(15, fn2cb);
						psInsertFact.setInt(16, fp1h2cb);
						psInsertFact.setInt(17, intervaloHistoCito2);
						psInsertFact.setInt(18, idTempo);
						psInsertFact.setInt(19, idFaixa);
						psInsertFact.setInt(20, idColeta);
						psInsertFact.setInt(21, idMunicipio);
						psInsertFact.setInt(22, idLaboratorio);
						psInsertFact.executeUpdate();
					}
					//controla o commit
					if (count++ % 10000 == 0) {
						con.commit();
					}
				}
			}
			con.commit();
		} catch (SQLException ex) {
			// exceptions dos bancos de dados
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			try {
				// fecha a conexao
				if (con != null) con.close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Builds indicator G for women whose earliest record, released 2012 to 2014, has agc set. It
	 * takes the first paired histology collected on or after that release, passing over earlier
	 * ones, and after a negativa_nic1 result looks for a later cytology. Without a histology it
	 * follows the next cytology, and a g_baixo_risco result there leads to a third exam. The
	 * counts go into the G columns, and a 2014 release is written only when some follow-up exists.
	 */
	public void geraIndicadorG() throws SQLException {
		try {
			con = getDatabaseConnection(props);
			// Locals are declared once outside the loop and reset at the top of each pass.
			LocalDate lcdataLiberacaoCito, lcdataLiberacaoCito2, lcdataExameHisto, lcdataLiberacaoHisto, lcdataColetaCito2;

			int count = 0;
			uids = new HashSet<>();
			// The uid list covers agc records released 2012 to 2014; the loop checks again against
			// the earliest one.
			getIds("Select uid_ from siscolo.cito_seguimento where agc = 1 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015",
					uids);

			String readCitoRecords = "select data_coleta, data_liberacao, g_alto_risco,"
					+ " agc, g_baixo_risco, faixa_etaria, municipio_residencia, id_tempo, "
					+ "C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
			PreparedStatement psReadCitoRecords = con
					.prepareStatement(readCitoRecords);

			// g_cancer_invas, g_aden_nic_23 and negativa_nic1 are the histology results counted
			// for G.
			String readHistoRecords = "select data_coleta, data_liberacao, negativa_nic1,"
					+ " g_aden_nic_23, g_cancer_invas from siscolo.histo_seguimento histo, "
					+ "siscolo.histocitopares_uids hc " + " where "
					+ "histo.uid_ = hc.uidHisto_ " + " and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords = con
					.prepareStatement(readHistoRecords);

			// Reads 17 G columns. GT1C2C, GT1C1H, GT2C3C and GT1H2Cb hold interval sums, with -1
			// for none.
			String fetchFact = "select GN1C, GN1H, GP1C2C1H, GT1C2C, GT1C1H, GNNic1Negativo, GNadenoCancer,"
					+ " GNnic23, GN2C, GNbaixoRisco, GNaltoRisco, GN3C, GP2C3C, GT2C3C,"
					+ " GN2Cb, GP1H2Cb, GT1H2Cb"
					+ " from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			// 22 placeholders: 17 values, then the key.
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
				// Every per-woman value is reset here because the variables live outside the loop;
				// a missed reset would carry one woman's flags into the next.
				ano2014 = false;
				exameHisto = false;
				temOutroExame = false;
				adenoCancer = nic1Negativo = nic23 = 0;
				intervaloCito1Histo = intervaloHistoCito2 = -1;
				gn1h = 0; 
				gn1c = 1; gp1c2c1h = 0; gn2c = 0; gn3c = 0; gn2cb = 0; gp2c3c = 0;
				gp1h2c = 0; gnBaixoRisco = 0; gnAltoRisco = 0;
				intervaloCito1Cito2 = intervaloCito2Cito3 = -1;
				dataLiberacaoCito2 = null;
				segundoCito = false;

				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				// The earliest record supplies the key and eligibility values.
				rsCitoRecords.next();

				idTempo = rsCitoRecords.getInt("id_tempo");
				idFaixa = rsCitoRecords.getInt("faixa_etaria");
				idColeta = rsCitoRecords.getInt("id_u_coleta");
				idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				idLaboratorio = rsCitoRecords.getInt("C_CNES");
				psFetchFact.setInt(1, idTempo);
				psFetchFact.setInt(2, idFaixa);
				psFetchFact.setInt(3, idColeta);
				psFetchFact.setInt(4, idMunicipio);
				psFetchFact.setInt(5, idLaboratorio);

				lcdataLiberacaoCito2 = null;
				dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
				agc = rsCitoRecords.getInt("agc");
				lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);

				// Example: a first release in 2011, or an earliest record with agc 0, skips the
				// woman without writing anything.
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
				// Scans paired histologies in collection order.
				while (rsHistoRecords.next()) {
					dataExameHisto = rsHistoRecords.getDate("data_coleta");
					dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
					lcdataExameHisto = toLocalDate(dataExameHisto);
					lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);
					// Computed before the date check, but used only if this histology qualifies.
					int intervalo = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
					// Histologies collected before the cytology release are passed over, so the
					// first one on or after it is used.
					if (dataExameHisto.compareTo(dataLiberacaoCito) < 0) {
						continue;
					}
					intervaloCito1Histo = intervalo;
					adenoCancer = rsHistoRecords.getInt("g_cancer_invas");
					nic1Negativo = rsHistoRecords.getInt("negativa_nic1");
					nic23 = rsHistoRecords.getInt("g_aden_nic_23");

					// With negativa_nic1 set, the cytology cursor is scanned for the first record
					// collected on or after the histology release; gp1h2c stays 1 if none is
					// found.
					if (nic1Negativo == 1) {
						gp1h2c = 1;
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
					// Reaching this point means a qualifying histology was used, and the loop ends
					// after it.
					gn1h = 1;
					exameHisto = true;
					temOutroExame = true;
					rsHistoRecords.close();
					break;
				}
				// Only without a histology is the next cytology tried as the second exam.
				if (!exameHisto) {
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
					// The risk flags come from the second exam, and g_baixo_risco leads to the
					// third-exam check.
					if (segundoCito) {
						gn2c = 1;
						gnBaixoRisco = rsCitoRecords.getInt("g_baixo_risco");
						gnAltoRisco = rsCitoRecords.getInt("g_alto_risco");
						if (gnBaixoRisco == 1) {
							gp2c3c = 1;
							// Only the very next record is tried as the third exam.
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
				// A 2014 release with no follow-up writes nothing and does not advance the commit
				// counter.
				if (ano2014) {
					if (!temOutroExame) {
						continue;
					}
				}

				rs = psFetchFact.executeQuery();

				// Pending is 1 only when neither a second cytology nor a histology was counted.
				if ((gn2c != 1) && (gn1h != 1)) {
					gp1c2c1h = 1;
				} else {
					gp1c2c1h = 0;
				}
				
				
				if (rs.next()) {

					// The stored totals receive this woman's values, and GN1C grows by one.
					gn1c = rs.getInt("GN1C") + 1;
					gp1c2c1h = rs.getInt("GP1C2C1H") + gp1c2c1h;

					// Intervals are summed when both values are set; otherwise the set one, or -1,
					// is kept. Example: stored GT1C1H 10 and new -1 give 10.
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
					// Positions follow updateFact: 17 values, then the key at 18 to 22.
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
					
					// A new row takes this woman's values, with GN1C = 1.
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
				// Commits after facts 1, 10001 and so on.
				if ( (count++) % 10000 == 0){
					con.commit();
				}

			}
			con.commit();
		} catch (SQLException ex) {
			// On SQLException the message is printed, the loop stops and the error is passed on.
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			try {
				if (con != null) con.close();
			} catch (SQLException ex) {
			}
		}
	}

	// Pacientes com seguimento
	
	public void geraIndicadorH() throws SQLException {
		
		try {
			// Uses this.con explicitly; it is the same shared field the other generators use.
			this.con = getDatabaseConnection(props);
	        int count = 0;
	        uids = new HashSet<Integer>();
	        // Picks women with an aoi record released 2012 to 2014; the loop checks again against
	        // the earliest record.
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
			// h_aden_can_nic and negativa_nic1 are the only histology results used for H.
			String readHistoRecords = 
					  "select data_coleta, data_liberacao, negativa_nic1, h_aden_can_nic "
					+ "from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc "
					+ " where histo.uid_ = hc.uidHisto_ "
					+ " and hc.uidCito = ? "
					+ "order by data_coleta";
			PreparedStatement psReadHistoRecords = 
					this.con.prepareStatement(readHistoRecords);
		
			// Reads 19 H columns. HT1C2C, HT1C1H, HT1H2Cb, HT2C3C and HT2C1Hb hold interval sums,
			// with -1 for none.
			String fetchFact = "select HN1C, HP1C2C1H, HT1C2C, HT1C1H, HN2C, HN1H, HNNicAdenoCancer, HNNic1Negativo, HN2Cb, HP1H2Cb, HT1H2Cb, HNbaixoRisco, HNaltoRisco, HNaoi, HP2C3C1H, HN3C, HT2C3C, HN1Hb, HT2C1Hb "
					+ "from siscolodw.fatos where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta = " +
					" ? AND municipio_residencia = ? AND C_CNES = ?";
						

			// 24 placeholders: 19 values, then the key.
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
			
			this.con.setAutoCommit(false);
			for (Integer uid: uids) {

				boolean exameHisto = false;
				boolean ano2014 = false;
				boolean temOutroExame = false;
				// hnic1 holds the negativa_nic1 flag of the first qualifying histology.
				int hnic1 = 0;
				int hn1h = 0;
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
				// Every interval starts at -1 and stays there unless its step is found and dated
				// on or after the previous release.
				int intervaloCito1Cito2 = -1;
				int intervaloCito2Cito3 = -1;
				int intervaloHisto1Cito2 = -1;
				int intervaloCito1Histo1 = -1;
				int intervaloCito2Histo1 = -1;
				Date dataLiberacaoCito2 = null;
				boolean segundoCito = false;
				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
				// The earliest record supplies the key and eligibility values.
				rsCitoRecords.next();
				int idTempo = rsCitoRecords.getInt("id_tempo");
				int idFaixa = rsCitoRecords.getInt("faixa_etaria");
				int idColeta = rsCitoRecords.getInt("id_u_coleta");
				int idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				int idLaboratorio = rsCitoRecords.getInt("C_CNES");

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
				// Both checks run on the earliest record; failing either one skips the woman.
				if (lcdataLiberacaoCito.getYear() < 2012 || lcdataLiberacaoCito.getYear() > 2014) {
					continue;
				}
				if (aoi != 1) {
					continue;
				}
				// A 2014 release is written only if some follow-up is found.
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
					
					// Computed before the date check, but kept only when this histology qualifies.
					int intervalo = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
					// Acha a primeira histologia com coleta maior ou igual a liberacao da
					// primeira citologia
					if (dataExameHisto.compareTo(dataLiberacaoCito) < 0) {
						continue;
					}
					
					intervaloCito1Histo1 = intervalo;
					hncancers = rsHistoRecords.getInt("h_aden_can_nic");
					hnic1 = rsHistoRecords.getInt("negativa_nic1");
					// Any qualifying histology counts as follow-up, whatever its result.
					temOutroExame = true;
					// With negativa_nic1 set, she is pending in HP1H2Cb until a cytology collected
					// on or after the histology release is found further along the cursor.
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
	
					// hn1h becomes 1 for the first qualifying histology, and the break below stops
					// the scan.
					hn1h++;
					exameHisto = true;
	
					rsHistoRecords.close();
					break;
				}
				// Without a histology, only the next cytology record is tried as the second exam.
				if (exameHisto == false) {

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
					// When a second exam is found, its risk flags are counted, and if it again has
					// aoi set, the woman is followed on to a later step.
					if (segundoCito) {
						hn2c = 1;
						hnBaixoRisco = rsCitoRecords.getInt("h_baixo_risco");
						hnAltoRisco = rsCitoRecords.getInt("h_alto_risco");
						aoi = rsCitoRecords.getInt("aoi");
						if (aoi == 1) {
							hnaoi = 1;
							// hnaoi marks a second exam with aoi; hp2c3c1h is its pending flag
							// until a later exam clears it.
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
							// When no histology was counted for the second exam, the next cytology
							// record is tried as the third exam, measured from the second release.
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
				// Facts are written for every eligible 2012 or 2013 woman, and for 2014 women only
				// with some follow-up.
				if (!ano2014 || temOutroExame) {
					ResultSet rs = psFetchFact.executeQuery();
					// hn1c is 1 here, so pending is 1 minus whichever follow-up was counted.
					// Example: hn1h 0 and hn2c 1 give 0; both 0 give 1.
					hp1c2c1h = hn1c - Math.max(hn1h,  hn2c);	
					if (rs.next()) {
						// The stored totals receive this woman's values, and HN1C grows by one.
						hn1c = rs.getInt("HN1C") + 1;
						hp1c2c1h = rs.getInt("HP1C2C1H") + hp1c2c1h;
						hn1h = rs.getInt("HN1H") + hn1h;
						
						// Intervals are summed when both values are set; otherwise the set one, or
						// -1, is kept. Example: stored HT1H2Cb 12 and new 30 give 42.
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
						// ResultSet getters ignore case, so HN2CB reads the HN2Cb column.
						hn2cb = rs.getInt("HN2CB") + hn2cb;
						hp1h2cb = rs.getInt("HP1H2Cb") + hp1h2cb;
						hp2c3c1h = rs.getInt("HP2C3C1H") + hp2c3c1h;
						hn1hb = rs.getInt("HN1Hb") + hn1hb;
						// Positions follow updateFact: 19 values, then the key at 20 to 24.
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
						// A new row takes this woman's values, with HN1C = 1.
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
					// Commits after facts 1, 10001 and so on, counting only written facts.
					if ((count++)%10000 == 0) 	this.con.commit();
				}
			}		
			this.con.commit();
		} catch (SQLException ex) {
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			try {
				// Closes the connection on every path; a failure in close is discarded.
				if (this.con != null) this.con.close();
			} catch (SQLException e) { }
		}
	}

    /**
     * Builds the longitudinal indicator facts from the cytology and histology
     * follow-up records of HSIL patients aged 25 or more, released from 2012 to 2014.
     */
    public void geraIndicadorI() throws SQLException {
        try {
            con = getDatabaseConnection(props);
            // Counts facts written, to drive the commit checkpoints.
            int count = 0;
            uids = new HashSet<Integer>();
            // The age and year limits are checked again against the earliest record.
            getIds("Select uid_ from siscolo.cito_seguimento where hsil = 1 and C_ID_IDAD >= 25 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015", uids);
            String readCitoRecords = "select data_coleta, data_liberacao, i_k_alto_risco, hsil,"
                                     + " i_k_baixo_risco, C_ID_IDAD, faixa_etaria, municipio_residencia,"
                                     + " id_tempo, C_CNES, id_u_coleta from siscolo.cito_seguimento"
                                     + " where uid_ = ? order by data_liberacao";
            PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);
            // nic_23, negativa_nic1 and aden_cancer_histo are the histology results counted for I.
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
            // 23 placeholders: 18 values, then the key.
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
            con.setAutoCommit(false);
            // Each Integer uid is unboxed to int. getIds only adds ints read from the result set,
            // so the set holds no nulls.
            for (int uid: uids) {
                boolean temOutroExame = false;
                boolean ano2014 = false;
                boolean exameHisto = false;
                // Days from the cytology release to the first qualifying histology's collection,
                // or -1 if there is none.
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
                // The earliest record supplies the key and eligibility values.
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
                if (lcdataLiberacaoCito.getYear() < 2012 || lcdataLiberacaoCito.getYear() > 2014) // cito não compreendido no período de 2012 a 2014
                    continue;
                if (hsil != 1)
                    continue;
                if (idade < 25)
                    continue;
                // A 2014 release is written only if a follow-up exam is found below.
                if (lcdataLiberacaoCito.getYear() == 2014)
                    ano2014 = true;
                psReadHistoRecords.setInt(1, uid);
                ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
                // Scans paired histologies in collection order for the first one collected on or
                // after the cytology release.
                while (rsHistoRecords.next()) {
                    Date dataExameHisto = rsHistoRecords.getDate("data_coleta");
                    Date dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
                    LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);
                    LocalDate lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);
                    // Computed before the date check; kept only if this histology qualifies.
                    int inter = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
                    if (dataExameHisto.compareTo(dataLiberacaoCito) < 0) // checking for histo before cito
                        continue;
                    intervaloHisto = inter;
                    nic23 = rsHistoRecords.getInt("nic_23");
                    adenoCancer = rsHistoRecords.getInt("aden_cancer_histo");
                    nic1Negativo = rsHistoRecords.getInt("negativa_nic1");
                    // With negativa_nic1 set, the cytology cursor is scanned for the first record
                    // collected on or after the histology release; ip1h2c stays 1 if none is
                    // found.
                    if (nic1Negativo == 1) {
                        ip1h2c = 1;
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
                    // Any qualifying histology counts as follow-up, and only the first one is
                    // used.
                    in1h++;
                    exameHisto = true;
                    temOutroExame = true;
                    rsHistoRecords.close();
                    break;
                }
                // Without a histology, only the next cytology is tried as the second exam.
                if (!exameHisto) {
                    if (rsCitoRecords.next()) {
                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                        dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
                        LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
                        if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
                            intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                            segundoCito = true;
                            temOutroExame = true;
                        }
                    }
                    if (segundoCito) {
                        in2c = 1;
                        // The second exam's hsil and risk flags are counted, and only
                        // i_k_baixo_risco leads to the third-exam check.
                        inhsil = rsCitoRecords.getInt("hsil");
                        inBaixoRisco = rsCitoRecords.getInt("i_k_baixo_risco");
                        inAltoRisco = rsCitoRecords.getInt("i_k_alto_risco");
                        if (inBaixoRisco == 1) {
                            ip2c3c = 1;
                            // Only the very next record is tried as the third exam, measured from
                            // the second release.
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
                if (!ano2014 || temOutroExame) { // paciente de 2014 sem outro exame
                                                 // não considerado longitudinal
                    ResultSet rs = psFetchFact.executeQuery();
                    // in1c is 1 here, so ip1c2c1h is 1 only when neither in2c nor in1h was set.
                    // Example: in2c 0 and in1h 1 give 0.
                    ip1c2c1h = in1c - Math.max(in2c, in1h);
                    if (rs.next()) {
                        // The stored totals receive this woman's values, and IN1C grows by one.
                        in1c = rs.getInt("IN1C") + 1;
                        ip1c2c1h = rs.getInt("IP1C2C1H") + ip1c2c1h;
                        // Intervals are summed when both values are set; otherwise the set one, or
                        // -1, is kept. Example: stored IT1C1H -1 and new 14 give 14.
                        int intervaloAntigo = rs.getInt("IT1C1H");
                        if (intervaloHisto != -1) {
                            if (intervaloAntigo != -1)
                                intervaloHisto = intervaloAntigo + intervaloHisto;
                        }
                        else
                            intervaloHisto = intervaloAntigo;
                        in1h = rs.getInt("IN1H") + in1h;
                        intervaloAntigo = rs.getInt("IT1H2Cb");
                        if (intervaloHistoCito2 != -1) {
                            if (intervaloAntigo != -1)
                                intervaloHistoCito2 = intervaloAntigo + intervaloHistoCito2;
                        }
                        else
                            intervaloHistoCito2 = intervaloAntigo;
                        intervaloAntigo = rs.getInt("IT2C3C");
                        if (intervaloCito2Cito3 != -1) {
                            if (intervaloAntigo != -1)
                                intervaloCito2Cito3 = intervaloAntigo + intervaloCito2Cito3;                            	
                        }
                        else
                            intervaloCito2Cito3 = intervaloAntigo;
                        intervaloAntigo = rs.getInt("IT1C2C");
                        if (intervaloCito1Cito2 != -1) {
                            if (intervaloAntigo != -1)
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
                        // Positions follow updateFact: 18 values, then the key at 19 to 23.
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
                        // A new row takes this woman's values, with IN1C = 1.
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
                    // Commits after facts 1, 10001 and so on.
                    if (count++ % 10000 == 0) {
                        con.commit();
                    }
                }
            }
            con.commit();
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
            throw ex;
        } finally {
            try {
                if (con != null) con.close();
            } catch (SQLException e) {
            }
        }
    }

	/**
	 * Gera o indicador K: le os citos HSIL (idade < 25, liberados entre 2012 e 2014) e os histos
	 * associados, e acumula os numeradores e intervalos na tabela de fatos.
	 */
	public void geraIndicadorK() throws SQLException {
		
		// Declared outside the try and reset at the top of each pass.
		boolean temOutroExame=false;
		boolean ano2014=false;
		
		try {
			this.con = this.getDatabaseConnection(this.props);
			
			// hsil first holds the earliest record's flag for the eligibility check, then is
			// overwritten with the second exam's flag.
			int hsil=0;
			Date dataLiberacaoCito=null;
			Date dataLiberacaoCito2=null;
			LocalDate lcdataLiberacaoCito=null;
			LocalDate lcdataLiberacaoCito2=null;
			
			// Counts facts written, to drive the commit checkpoints.
			int contador=0;
			
			int idade;	
			
			int idTempo;
			int idFaixa;
			int idColeta;
			int idMunicipio;
			int idLaboratorio;
			
			uids = new HashSet<Integer>();				
			
			// Picks women with an HSIL record under age 25, released 2012 to 2014; the loop checks
			// again against the earliest record.
			getIds("Select uid_ from siscolo.cito_seguimento where hsil = 1 and C_ID_IDAD < 25 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015",uids);
			
			String readCitoRecords = "select data_coleta, data_liberacao, i_k_alto_risco, hsil,"
					+ " i_k_baixo_risco, C_ID_IDAD, faixa_etaria, municipio_residencia, id_tempo,"
					+ " C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? "
					+ "order by data_liberacao";
			PreparedStatement psReadCitoRecords;
			
			psReadCitoRecords=con.prepareStatement(readCitoRecords);
			
			// nic_23, negativa_nic1 and aden_cancer_histo are the histology results counted for K.
			String readHistoRecords="select data_coleta, data_liberacao, negativa_nic1, aden_cancer_histo, nic_23 "
					+ "from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  "
					+ "where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords;
			
			psReadHistoRecords=con.prepareStatement(readHistoRecords);
			
			// Reads 24 K columns. KT1C2C, KT1C1H, KT2C3Ca, KT2C3Cb, KT1H2Cb and KT1H2Cc hold
			// interval sums, with -1 for none.
			String fetchFact = "select KN1C, KN1H, KP1C2C1H, KT1C2C, KT1C1H, KNNic1Negativo, " + 
					"KNnic23, KNadenoCancer, KN2C, KNbaixoRisco, KNhsil, KNaltoRisco, KN3Ca, KP2C3Ca, KT2C3Ca, " + 
					"KN3Cb, KP2C3Cb, KT2C3Cb, KN2Cb, KP1H2Cb, KT1H2Cb, KN2Cc, KP1H2Cc, KT1H2Cc from siscolodw.fatos "
					+ "where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			
			// 29 placeholders: 24 values, then the key.
			String insertFact = "insert into siscolodw.fatos (KN1C, KN1H, KP1C2C1H, KT1C2C, KT1C1H, KNNic1Negativo, "
					+ "KNnic23, KNadenoCancer, KN2C, KNbaixoRisco, KNhsil, KNaltoRisco, KN3Ca, KP2C3Ca, KT2C3Ca, "
					+ "KN3Cb, KP2C3Cb, KT2C3Cb, KN2Cb, KP1H2Cb, KT1H2Cb, KN2Cc, KP1H2Cc, KT1H2Cc, "
					+ "id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) "
					+ "values (? , ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?)";
			
			String updateFact = "update siscolodw.fatos set KN1C = ?, KN1H = ?, KP1C2C1H = ?, KT1C2C = ?, "
					+ "KT1C1H = ?, KNNic1Negativo = ?, KNnic23 = ?, KNadenoCancer = ?, KN2C = ?, KNbaixoRisco = ?, KNhsil = ?, "
					+ "KNaltoRisco = ?, KN3Ca = ?, KP2C3Ca= ?, KT2C3Ca = ?, KN3Cb = ?, KP2C3Cb = ?, KT2C3Cb = ?,  KN2Cb = ?, "
					+ "KP1H2Cb = ?, KT1H2Cb = ?, KN2Cc = ?, KP1H2Cc = ?, KT1H2Cc = ? where id_tempo = ? "
					+ "AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			
			PreparedStatement psFetchFact, psInsertFact, psUpdateFact; 
			psFetchFact = con.prepareStatement(fetchFact);
			psInsertFact = con.prepareStatement(insertFact);
			psUpdateFact = con.prepareStatement(updateFact);
			
			con.setAutoCommit(false);
			
			// Locals are declared once outside the loop; each per-woman value is reset at the top
			// of each pass.
			Date dataColetaCito2;
			Date dataColetaCito3;
			Date dataExameHisto;
			Date dataLiberacaoHisto;
			
			LocalDate lcdataColetaCito2;
			LocalDate lcdataColetaCito3;
			LocalDate lcdataExameHisto;
			LocalDate lcdataLiberacaoHisto;
			
			boolean exameHisto;
			boolean segundoCito;
			
			int cancer;
			int nic1Negativo;
			int nic23;
			
			int kn1h;
			int kn1c;
			
			int kp1c2c1h;			
			int kn3cb;
			int kn3ca;
			int kn2c;
			int kn2cb;
			int kn2cc;			
		 
		    int kp2c3cb;
		    int kp2c3ca;
		    
		    int knBaixoRisco;
		    
			int kp1h2cb;
			int kp1h2cc;
			
			int knAltoRisco;
			int knhsil;
		
			int intervaloCito1Cito2;
			int intervaloCito2Cito3a;
			int intervaloCito2Cito3b;
			int intervaloHistoCito2b;
			int intervaloHistoCito2c;
			int intervaloCito1Histo1;			
			
			int intervalo;
			int intervaloAntigo;	
	
			for(Integer uid:uids){ 
				
				
				// Every per-woman value is reset here because these variables outlive each pass.
				temOutroExame=false;
				ano2014=false;
				exameHisto=false;
				segundoCito=false;
				
				cancer=0;
				nic1Negativo=0;
				nic23=0;
				
				kn1h=0;
				kn1c=1;
				
				kp1c2c1h=0;
				kn3cb=0;
				kn3ca=0;
				kn2c=0;
				kn2cb=0;
				kn2cc=0;
			 
			    kp2c3cb=0;
			    kp2c3ca=0;
			    
			    knBaixoRisco=0;
			    
				kp1h2cb=0;
				kp1h2cc=0;
				
				knAltoRisco=0;
				knhsil=0;
				
				intervaloCito1Cito2=-1;
				intervaloCito2Cito3a=-1;
				intervaloCito2Cito3b=-1;
				intervaloHistoCito2b=-1;
				intervaloHistoCito2c=-1;
				intervaloCito1Histo1=-1;
				
				psReadCitoRecords.setInt(1, uid);			
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();	
				// The earliest record supplies the key and eligibility values.
				rsCitoRecords.next();
				idTempo = rsCitoRecords.getInt("id_tempo");
				idFaixa = rsCitoRecords.getInt("faixa_etaria");
				idColeta = rsCitoRecords.getInt("id_u_coleta");
				idMunicipio = rsCitoRecords.getInt("municipio_residencia");
				idLaboratorio = rsCitoRecords.getInt("C_CNES");
				
				psFetchFact.setInt(1,idTempo);
				psFetchFact.setInt(2,idFaixa);
				psFetchFact.setInt(3,idColeta);
				psFetchFact.setInt(4,idMunicipio);
				psFetchFact.setInt(5,idLaboratorio);
				
				//Guarda data liberacao do primeiro cito e passa para a data liberacao do segundo cito
				lcdataLiberacaoCito2=null;
				dataLiberacaoCito=rsCitoRecords.getDate("data_liberacao");
				idade = rsCitoRecords.getInt("C_ID_IDAD");
				hsil = rsCitoRecords.getInt("hsil");
				
				lcdataLiberacaoCito=toLocalDate(dataLiberacaoCito);
								
				// The fact is built only when the earliest record is released 2012 to 2014, has
				// hsil set and an age under 25; any other case reaches the else that continues.
				// Example: age 25 is skipped.
				if(!((lcdataLiberacaoCito.getYear()<2012) || lcdataLiberacaoCito.getYear()>2014 || hsil!=1 || idade>=25)){
					kn1c=1;
			
					if(lcdataLiberacaoCito.getYear()==2014)
						ano2014=true;
					
					psReadHistoRecords.setInt(1, uid);									
					ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
					// Scans paired histologies in collection order.
					while(rsHistoRecords.next()){
						dataExameHisto=rsHistoRecords.getDate("data_coleta");
						dataLiberacaoHisto=rsHistoRecords.getDate("data_liberacao");
						lcdataExameHisto=toLocalDate(dataExameHisto);
						lcdataLiberacaoHisto=toLocalDate(dataLiberacaoHisto);
	
						//Se a data do exame Histo for anterior à data da liberacao do Cito, ignora o Histo.
						// Os outros já estao ordenados por data
						intervalo=(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
						if(dataExameHisto.compareTo(dataLiberacaoCito)<0){				
							continue;
						}
						intervaloCito1Histo1=intervalo;						
						cancer = rsHistoRecords.getInt("aden_cancer_histo");
						nic1Negativo=rsHistoRecords.getInt("negativa_nic1");
						nic23 = rsHistoRecords.getInt("nic_23");
						
						// With nic_23 set, she is pending in KP1H2Cc until a cytology collected on
						// or after the histology release is found.
						if(nic23==1) {
							kp1h2cc=1;
							while(rsCitoRecords.next()){
								dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
								lcdataColetaCito2=toLocalDate(dataColetaCito2);
								if(dataColetaCito2.compareTo(dataLiberacaoHisto)<0) {				
									continue;
								}
								intervaloHistoCito2c=(int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto, lcdataColetaCito2);
								kp1h2cc=0;
								kn2cc=1;
								break;
							}
						}
							
						// With negativa_nic1 set, the same kind of search runs for KP1H2Cb. Both
						// searches move the same cytology cursor, so when both flags are set the
						// second one starts after the record where the first stopped.
						if(nic1Negativo==1) {
							kp1h2cb=1;
							while(rsCitoRecords.next()){
								dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
								lcdataColetaCito2=toLocalDate(dataColetaCito2);
								if(dataColetaCito2.compareTo(dataLiberacaoHisto)<0) {				
									continue;
								}
								intervaloHistoCito2b=(int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto, lcdataColetaCito2);
								kp1h2cb=0;
								kn2cb=1;
								break;
							}
						}
						
						
						// The first qualifying histology is counted, and the break ends the scan.
						kn1h=1;
						exameHisto=true;
						temOutroExame=true;
						rsHistoRecords.close();
						break;
					}					
					if(exameHisto == false) { //realiza a leitura do segundo cito somente se o paciente não tem exame histopatológico
						//Guarda data liberacao do segundo cito POTENCIAL para ser calculado o intervalo. Esta liberado somente se não tem biópsia				
						if(rsCitoRecords.next()){
							dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
							dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");			
							lcdataColetaCito2=toLocalDate(dataColetaCito2);
							lcdataLiberacaoCito2=toLocalDate(dataLiberacaoCito2);
							if(dataColetaCito2.compareTo(dataLiberacaoCito)>= 0) {//Se a data de exame do segundo cito não for menor que a data de liberacao do primeiro cito, confirma-se (exame diferente)
								intervaloCito1Cito2=(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
								segundoCito=true;
								temOutroExame=true;
							}
						}
					
						//Se segundo cito for proxima avaliacao (Hsil e baixo risco calculados separadamente
						if(segundoCito) {
							// The second exam's hsil and risk flags replace the earlier values and
							// are counted.
							kn2c=1;
							hsil = rsCitoRecords.getInt("hsil");
							knAltoRisco = rsCitoRecords.getInt("i_k_alto_risco");
							knBaixoRisco = rsCitoRecords.getInt("i_k_baixo_risco");
							
							// With i_k_baixo_risco set, she is pending in KP2C3Cb until the next
							// record, collected on or after the second release, is found.
							if(knBaixoRisco==1) {
								kp2c3cb=1;
								// Both third-cito checks share one cursor. When both baixo risco
								// and HSIL are set, the HSIL check reads the same row as this one.
								if(rsCitoRecords.next()){
									dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
									lcdataColetaCito3=toLocalDate(dataColetaCito3);
									if(dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {//Conta o terceiro cito somente se coletado a partir da liberacao do segundo cito
										intervaloCito2Cito3b=(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
										kn3cb=1;
										kp2c3cb=0;
									}
								}
							}
							
							if(hsil==1) {
								knhsil=1;
								kp2c3ca=1;
								// isAfterLast is true when the previous check's next() went past
								// the last record, meaning there is no third exam to read. Without
								// baixo risco, next() is called here instead.
								if(knBaixoRisco==1 ? !rsCitoRecords.isAfterLast() : rsCitoRecords.next()){
									dataColetaCito3 = rsCitoRecords.getDate("data_coleta");
									lcdataColetaCito3=toLocalDate(dataColetaCito3);
									if(dataColetaCito3.compareTo(dataLiberacaoCito2) >= 0) {//Conta o terceiro cito somente se coletado a partir da liberacao do segundo cito
										intervaloCito2Cito3a=(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito2, lcdataColetaCito3);
										kn3ca=1;
										kp2c3ca=0;
									}
								}
							}
						}
					}			
					// A 2014 release with neither a histology nor a second cytology writes
					// nothing.
					if(ano2014) {
						if(temOutroExame==false) 
							continue;
					}
				}
				else continue;
			
				ResultSet rs;
			
				rs=psFetchFact.executeQuery();
				
				// Pending is 1 only when neither a second cytology nor a histology was counted.
				if(kn2c==1 || kn1h==1)
					kp1c2c1h = 0;				
				else {					
					kp1c2c1h = 1;
				}
				
				if(rs.next()){			
					//O primeiro passo é atualizar os numeradores e os intervalos						
					kn1c = rs.getInt("KN1C")+1;
		
					// Intervals are summed when both values are set; otherwise the set one, or -1,
					// is kept. Example: stored KT1C1H 25 and new 40 give 65.
					intervaloAntigo = rs.getInt("KT1C1H");
					if(intervaloCito1Histo1!= -1) {
						if(intervaloAntigo != -1)
							intervaloCito1Histo1 = intervaloAntigo+intervaloCito1Histo1; //soma acumulada
					}
					else intervaloCito1Histo1 = intervaloAntigo;
					
					kn1h = rs.getInt("KN1H") + kn1h;	
										
					intervaloAntigo = rs.getInt("KT1H2Cb");					
					if(intervaloHistoCito2b!= -1) {
						if(intervaloAntigo != -1)
							intervaloHistoCito2b = intervaloAntigo+intervaloHistoCito2b;					
					}
					else intervaloHistoCito2b = intervaloAntigo;

					intervaloAntigo = rs.getInt("KT1H2Cc");
					if(intervaloHistoCito2c!= -1) {
						if(intervaloAntigo != -1)
							intervaloHistoCito2c = intervaloAntigo+intervaloHistoCito2c;						
					}
					else intervaloHistoCito2c = intervaloAntigo;
					
					intervaloAntigo = rs.getInt("KT2C3Cb");					
					if(intervaloCito2Cito3b!= -1) {
						if(intervaloAntigo != -1)
							intervaloCito2Cito3b = intervaloAntigo+intervaloCito2Cito3b;					
					}
					else intervaloCito2Cito3b = intervaloAntigo;
												
					intervaloAntigo = rs.getInt("KT2C3Ca");
					if(intervaloCito2Cito3a!= -1) {
						if(intervaloAntigo != -1)
							intervaloCito2Cito3a = intervaloAntigo+intervaloCito2Cito3a;						
					}
					else intervaloCito2Cito3a = intervaloAntigo;
										
					intervaloAntigo = rs.getInt("KT1C2C");					
					if(intervaloCito1Cito2!= -1) {
						if(intervaloAntigo != -1)
							intervaloCito1Cito2 = intervaloAntigo+intervaloCito1Cito2;					
					}
					else intervaloCito1Cito2 = intervaloAntigo;
										
					// The remaining counters add this woman's flags. ResultSet getters ignore
					// case, so KNNic23 and KNBaixoRisco read KNnic23 and KNbaixoRisco.
					kp1c2c1h = rs.getInt("KP1C2C1H") + kp1c2c1h;
					cancer = rs.getInt("KNadenoCancer") + cancer;
					nic1Negativo = rs.getInt("KNNic1Negativo") + nic1Negativo;
					nic23 = rs.getInt("KNNic23") + nic23;
					
					kn2c = rs.getInt("KN2C") + kn2c;
					knBaixoRisco = rs.getInt("KNBaixoRisco") + knBaixoRisco;
					knhsil = rs.getInt("KNhsil") + knhsil;
					knAltoRisco = rs.getInt("KNaltoRisco") + knAltoRisco;
		
					kn3ca = rs.getInt("KN3Ca") + kn3ca;
					kn3cb = rs.getInt("KN3Cb") + kn3cb;
					kp2c3ca = rs.getInt("KP2C3Ca") + kp2c3ca;
					kp2c3cb = rs.getInt("KP2C3Cb") + kp2c3cb;
		
					kn2cb = rs.getInt("KN2Cb") + kn2cb;
					kn2cc = rs.getInt("KN2Cc") + kn2cc;
					kp1h2cb = rs.getInt("KP1H2Cb") + kp1h2cb;
					kp1h2cc = rs.getInt("KP1H2Cc") + kp1h2cc;
					
					//agora o update
					psUpdateFact.setInt(1, kn1c);
					psUpdateFact.setInt(2, kn1h);
					psUpdateFact.setInt(3, kp1c2c1h);
					psUpdateFact.setInt(4, intervaloCito1Cito2);
					psUpdateFact.setInt(5,intervaloCito1Histo1);
					psUpdateFact.setInt(6, nic1Negativo);
					psUpdateFact.setInt(7, nic23);
					psUpdateFact.setInt(8, cancer);
					
					psUpdateFact.setInt(9, kn2c);
					psUpdateFact.setInt(10, knBaixoRisco);
					psUpdateFact.setInt(11, knhsil);
					psUpdateFact.setInt(12, knAltoRisco);
					
					psUpdateFact.setInt(13, kn3ca);
					psUpdateFact.setInt(14, kp2c3ca);
					psUpdateFact.setInt(15, intervaloCito2Cito3a);
					
					psUpdateFact.setInt(16, kn3cb);
					psUpdateFact.setInt(17, kp2c3cb);
					psUpdateFact.setInt(18, intervaloCito2Cito3b);
					
					
					psUpdateFact.setInt(19, kn2cb);
					psUpdateFact.setInt(20, kp1h2cb);
					psUpdateFact.setInt(21, intervaloHistoCito2b);
					
					psUpdateFact.setInt(22, kn2cc);
					psUpdateFact.setInt(23, kp1h2cc);
					psUpdateFact.setInt(24, intervaloHistoCito2c);
									
					// The key comes last, at 25 to 29, in the same order as the fetch.
					psUpdateFact.setInt(25,idTempo);
					psUpdateFact.setInt(26,idFaixa);
					psUpdateFact.setInt(27,idColeta);
					psUpdateFact.setInt(28,idMunicipio);
					psUpdateFact.setInt(29,idLaboratorio);
					
					psUpdateFact.executeUpdate();
		
				}
				else {
					
					// A new row takes this woman's values, with KN1C = 1.
					psInsertFact.setInt(1, kn1c);
					psInsertFact.setInt(2, kn1h);
					psInsertFact.setInt(3, kp1c2c1h);
					psInsertFact.setInt(4, intervaloCito1Cito2);
					psInsertFact.setInt(5, intervaloCito1Histo1);
					psInsertFact.setInt(6, nic1Negativo);
					psInsertFact.setInt(7, nic23);
					psInsertFact.setInt(8, cancer);
					
					psInsertFact.setInt(9, kn2c);
					psInsertFact.setInt(10, knBaixoRisco);
					psInsertFact.setInt(11, knhsil);
					psInsertFact.setInt(12, knAltoRisco);
					
					psInsertFact.setInt(13, kn3ca);
					psInsertFact.setInt(14, kp2c3ca);
					psInsertFact.setInt(15, intervaloCito2Cito3a);
					
					psInsertFact.setInt(16, kn3cb);
					psInsertFact.setInt(17, kp2c3cb);
					psInsertFact.setInt(18, intervaloCito2Cito3b);
					
					
					psInsertFact.setInt(19, kn2cb);
					psInsertFact.setInt(20, kp1h2cb);
					psInsertFact.setInt(21, intervaloHistoCito2b);
					
					psInsertFact.setInt(22, kn2cc);
					psInsertFact.setInt(23, kp1h2cc);
					psInsertFact.setInt(24, intervaloHistoCito2c);
									
					psInsertFact.setInt(25,idTempo);
					psInsertFact.setInt(26,idFaixa);
					psInsertFact.setInt(27,idColeta);
					psInsertFact.setInt(28,idMunicipio);
					psInsertFact.setInt(29,idLaboratorio);
		
					psInsertFact.executeUpdate();
		
				}
				
				// Commit a cada 10000 registros
				if (contador++ % 10000 == 0) 
					con.commit();
			}
			
			// The final commit covers facts written since the last checkpoint.
			con.commit();
		} catch (SQLException ex) {
			// The message is printed and the error passed on. Writes since the last commit are
			// dropped when the connection closes.
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			try{
			if (con != null) con.close();
			} catch (SQLException ex) {
				
			}				
		}
	}
    
    /**
     * Builds indicator L for women whose earliest record, released 2012 to 2014, has cancer_lesao
     * set. The first paired histology collected on or after that release is counted with its
     * result flags; otherwise a following cytology counts in LNnaoConduta, with its interval. A
     * 2014 release is written only with some follow-up.
     */
    public void geraIndicadorL() throws SQLException {
        // The connection is opened before the try, so a connection failure is thrown to the caller
        // without reaching the finally block.
        con = getDatabaseConnection(props);
        try {
            int count = 0;
            // Adds to uids the women with a cancer_lesao record released 2012 to 2014.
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

            // carcinoma_invasor, carcinoma_microinvasor, nic_23 and negativa_nic1 are the
            // histology results counted for L.
            String readHistoRecords = "select data_coleta, carcinoma_invasor, "
                    + "carcinoma_microinvasor, nic_23, negativa_nic1 "
                    + "from siscolo.histo_seguimento histo, "
                    + "siscolo.histocitopares_uids hc "
                    + " where histo.uid_ = hc.uidHisto_ "
                    + " and hc.uidCito = ? order by data_coleta";
            PreparedStatement psReadHistoRecords = con
                    .prepareStatement(readHistoRecords);

            // Reads 10 L columns. LT1C1H and LTnaoConduta hold interval sums, with -1 for none.
            String fetchFact = "select LN1C, LN1H, LP1C2C1H, LT1C1H, "
                    + "LNnaoConduta, LTnaoConduta, LNcarcinomaInvasor, "
                    + "LNcarcinomaMicroinvasor, LNnic23, "
                    + "LNNic1Negativo from siscolodw.fatos where id_tempo = ?"
                    +" AND faixa_etaria= ? AND id_u_coleta =  ? AND " 
                    +"municipio_residencia = ? AND C_CNES = ?";
            
            // 15 placeholders: 10 values, then the key.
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

            con.setAutoCommit(false);
            for (Integer uid : uids) {
                boolean temOutroExame = false; // indica se o uid possui exame posterior
                boolean ano2014 = false; // verifica se o proprio uid é do ano 2014
                // Days from the cytology release to the first qualifying histology, or -1 if there
                // is none.
                int intervaloHisto = -1;
                int carcinomaInvasor = 0;
                int nic23 = 0;
                int carcinomaMicroinvasor = 0;
                int lnNegativoNic1 = 0;
        
                int ln1h = 0;
                // ln1c is set only at write time: the stored LN1C plus one, or 1 for a new row.
                int ln1c = 0;
                // lnNaoConduta and ltNaoConduta record a following cytology when no histology was
                // found; an interval of -1 means none.
                int lnNaoConduta = 0;
                // Pending flag, derived just before the write.
                int lp1c2c1h = 0;
                int ltNaoConduta = -1;
                psReadCitoRecords.setInt(1, uid);                                                
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                Date dataLiberacaoCito = null;
                LocalDate lcdataLiberacaoCito = null;
                
                // The earliest record supplies the key and eligibility values.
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
                
                dataLiberacaoCito = rsCitoRecords
                        .getDate("data_liberacao");
                int cancerLesao = rsCitoRecords
                        .getInt("cancer_lesao");
                lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                // Both conditions use the earliest record only; failing them skips the woman.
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
                        // Histologies collected before the cytology release are passed over, and
                        // the first one on or after it is used.
                        if ( dataExameHisto.compareTo(dataLiberacaoCito) < 0){
                            continue;
                        }
                            
                        intervaloHisto = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
                        carcinomaInvasor = rsHistoRecords
                                .getInt("carcinoma_invasor");

                        nic23 = rsHistoRecords.getInt("nic_23");
                        carcinomaMicroinvasor = rsHistoRecords
                                .getInt("carcinoma_microinvasor");
                        lnNegativoNic1 = rsHistoRecords
                                .getInt("negativa_nic1");
                        // Any qualifying histology counts, whatever its result flags.
                        ln1h = ln1h + 1;
                        temOutroExame = true;
                        break;
                    }
                    // sem histologia: verifica se houve nova citologia posterior ao cito
                    if ((ln1h == 0) && rsCitoRecords.next()){
                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
                        LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        if ( dataColetaCito2.compareTo(dataLiberacaoCito) >= 0){
                            ltNaoConduta = (int)ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                            lnNaoConduta = 1;
                            temOutroExame = true;
                            
                        }
                    }
                    
                    // A 2014 release without follow-up writes nothing and does not advance the
                    // counter.
                    if (ano2014 && !temOutroExame){
                            continue;
                    }   
                    ResultSet rs = psFetchFact.executeQuery();
                    // 1 minus whichever follow-up was counted: 1 when there was neither, 0
                    // otherwise.
                    lp1c2c1h = 1 - Math.max(ln1h, lnNaoConduta);                    
                    
                    if (rs.next()) {
                        // The stored totals receive this woman's values, and LN1C grows by one.
                        ln1c = rs.getInt("LN1C") + 1;
                        // Intervals are summed when both values are set; otherwise the set one, or
                        // -1, is kept. Example: stored LT1C1H 50 and new 10 give 60.
                        int intervaloAntigo = rs.getInt("LT1C1H");
                        if (intervaloHisto != -1){
                            if (intervaloAntigo != -1){
                                intervaloHisto =  intervaloAntigo + intervaloHisto;
                            }
                        } else intervaloHisto = intervaloAntigo;
                        
                        ln1h = rs.getInt("LN1H") + ln1h;
                        carcinomaMicroinvasor = rs.getInt("LNcarcinomaMicroinvasor")+carcinomaMicroinvasor;
                        nic23 = rs.getInt("LNnic23") + nic23;
                        carcinomaInvasor = rs.getInt("LNcarcinomaInvasor")+carcinomaInvasor;
                        lp1c2c1h = rs
                                .getInt("LP1C2C1H") + lp1c2c1h;
                        lnNegativoNic1 = rs
                                .getInt("LNNic1Negativo") + lnNegativoNic1;
                        lnNaoConduta = rs
                                .getInt("LNnaoConduta") + lnNaoConduta;
                        
                        intervaloAntigo = rs
                                .getInt("LTnaoConduta");
                        // The non-conduct interval follows the same rule, so a woman with a
                        // histology leaves LTnaoConduta unchanged.
                        if (ltNaoConduta != -1){
                            if (intervaloAntigo != -1){
                                ltNaoConduta = intervaloAntigo + ltNaoConduta;
                            }
                        } else ltNaoConduta = intervaloAntigo;
                        
                        
                        // Positions follow updateFact: 10 values, then the key at 11 to 15.
                        psUpdateFact.setInt(1, ln1c);
                        psUpdateFact.setInt(2, ln1h);
                        psUpdateFact.setInt(3, lp1c2c1h);
                        psUpdateFact.setInt(4, intervaloHisto);
                        
                        psUpdateFact.setInt(5, lnNaoConduta);
                        psUpdateFact.setInt(6, ltNaoConduta);
                        psUpdateFact.setInt(7, carcinomaInvasor);
                        psUpdateFact.setInt(8, carcinomaMicroinvasor);
                        psUpdateFact.setInt(9, nic23);
                        psUpdateFact.setInt(10, lnNegativoNic1);
                        psUpdateFact.setInt(11, idTempo);
                        psUpdateFact.setInt(12, idFaixa);
                        psUpdateFact.setInt(13, idColeta);
                        psUpdateFact.setInt(14, idMunicipio);
                        psUpdateFact.setInt(15, idLaboratorio);
                                             
                        psUpdateFact.executeUpdate();
                        
                    } else {
                        // A new row takes this woman's values, with LN1C = 1.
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
                        

                    // Commits after facts 1, 10001 and so on.
                    if (count++ % 10000 == 0) {
                        con.commit();
                    }
                }
            }
            con.commit();
           } catch (SQLException ex) {
            // The message is printed and the error passed on. Writes committed before the failure
            // stay in the database.
            System.out.println(ex.getMessage());
            throw ex;
        } finally {
            try {
                // No null check is needed, because con was assigned before the try began.
                con.close();
            } catch (SQLException e) {
            }
        }     
    }
    
    /**
     * Builds indicator M for women whose earliest record, released 2012 to 2014, has
     * adenocarcinomas_cito set. It counts m_com_invasao, m_sem_invasao and negativa_nic1 from the
     * first paired histology collected on or after that release; without one, a following cytology
     * counts in MNnaoConduta with its interval. A 2014 release is written only with some
     * follow-up.
     */
    public void geraIndicadorM() throws SQLException {
        // Opened before the try, so a connection failure is thrown to the caller without reaching
        // the finally block.
        con = getDatabaseConnection(props);
        try {
            int count = 0;
            
            // A fresh set drops the uids left over from the previous generator.
            uids = new HashSet<Integer>();
            // Picks women with an adenocarcinomas_cito record released 2012 to 2014; the loop
            // checks again against the earliest one.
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

            // m_sem_invasao, m_com_invasao and negativa_nic1 are the histology results counted for
            // M.
            String readHistoRecords = "select data_coleta, m_sem_invasao, "
                    + "m_com_invasao, negativa_nic1 "
                    + "from siscolo.histo_seguimento histo, "
                    + "siscolo.histocitopares_uids hc "
                    + " where histo.uid_ = hc.uidHisto_ "
                    + " and hc.uidCito = ? order by data_coleta";
            PreparedStatement psReadHistoRecords = con
                    .prepareStatement(readHistoRecords);

            // Reads 9 M columns. MT1C1H and MTnaoConduta hold interval sums, with -1 for none.
            String fetchFact = "select MN1C, MN1H, MP1C2C1H, MT1C1H, "
                    + "MnNaoConduta, MTnaoConduta, MNcomInvasao, MNsemInvasao"
                    + ", MNNic1Negativo from siscolodw.fatos where id_tempo = ?"
                    +" AND faixa_etaria= ? AND id_u_coleta =  ? AND " 
                    +"municipio_residencia = ? AND C_CNES = ?";
            // 14 placeholders: 9 values, then the key.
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

            con.setAutoCommit(false);
            for (Integer uid : uids) {
                boolean temOutroExame = false; // indica se o uid possui exame posterior
                boolean ano2014 = false; // verifica se o proprio uid é do ano 2014
                // Days from the cytology release to the first qualifying histology, or -1 if there
                // is none.
                int intervaloHisto = -1;
                int invasao = 0;
                int nic1Negativo = 0;
                int semInvasao = 0;          
                int mn1h = 0;
                // 1 for every woman written, so the stored MN1C grows by one per woman.
                int mn1c = 1;
                int mnNaoConduta = 0;
                // Days to a following cytology when no histology was found, or -1 if there is
                // none.
                int mtNaoConduta = -1;
                int mp1c2c1h = 0;
                psReadCitoRecords.setInt(1, uid);                                                
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                // The earliest record supplies the key and eligibility values.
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
                // Both conditions use the earliest record only; failing them skips the woman.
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
                        // Histologies collected before the cytology release are passed over.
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
                        // The first qualifying histology is counted, whatever its result, and the
                        // break ends the scan.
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
                    
                    // A 2014 release without follow-up writes nothing.
                    if (ano2014 && !temOutroExame){
                            continue;
                    }   
                    // 1 minus whichever follow-up was counted. Example: mn1h 0 and mnNaoConduta 0
                    // give 1.
                    mp1c2c1h = 1 - Math.max(mn1h, mnNaoConduta);
                    ResultSet rs = psFetchFact.executeQuery();
                    if (rs.next()) {
                        // The stored totals receive this woman's values, and MN1C grows by one.
                        mn1c = rs.getInt("MN1C") + 1;
                        // Intervals are summed when both values are set; otherwise the set one, or
                        // -1, is kept. Example: stored MT1C1H -1 and new 21 give 21.
                        int intervaloAntigo = rs.getInt("MT1C1H");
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
                        // ResultSet getters ignore case, so MNNaoConduta reads the MNnaoConduta
                        // column.
                        mnNaoConduta = rs
                                .getInt("MNNaoConduta") + mnNaoConduta;
                        intervaloAntigo = rs
                                .getInt("MTnaoConduta");
                        if (mtNaoConduta != -1){
                            if (intervaloAntigo != -1){
                                mtNaoConduta =  intervaloAntigo + mtNaoConduta;
                            }
                        } else mtNaoConduta = intervaloAntigo;
                        
                        // Positions follow updateFact: 9 values, then the key at 10 to 14.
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
                        // A new row takes this woman's values, with MN1C = 1.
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
                    // Commits after facts 1, 10001 and so on.
                    if (count++ % 10000 == 0) {
                        con.commit();
                    }
                }
            }

            con.commit();
           } catch (SQLException ex) {
            System.out.println(ex.getMessage());
            throw ex;
        } finally {
            try {
                // No null check is needed, because con was assigned before the try.
                con.close();
            } catch (SQLException e) {
            }
        }     
    }
    
	/**
	 * Runs the given query on the currently open con and adds the first column of each row, as an
	 * int, to ids. Duplicates collapse because ids is a set, and the caller must have opened con
	 * before calling.
	 */
	private void getIds(String readString, Set <Integer> ids ) throws SQLException {

		// The statement is created and closed within this call; only the query text changes
		// between generators.
		PreparedStatement psReadIds = con.prepareStatement(readString);

		ResultSet rsIds = psReadIds.executeQuery();

		while (rsIds.next()) {
			// getInt returns 0 for a SQL NULL, so a null uid_ would add 0 to the set.
			ids.add(rsIds.getInt(1));
		}

		// fecha results e statements
		rsIds.close();
		psReadIds.close();
	}

	/**
	 * Converts a Date to its calendar day in the JVM's default time zone, by way of epoch
	 * milliseconds.
	 */
	public static LocalDate toLocalDate(Date d) {
		// Going through getTime works for java.sql.Date, whose toInstant throws
		// UnsupportedOperationException. A null d throws NullPointerException.
		Instant instant = Instant.ofEpochMilli(d.getTime());
		// The time of day is dropped. Example: 2012-03-10 at 00:00 local time becomes LocalDate
		// 2012-03-10.
		return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate();
	}

}
