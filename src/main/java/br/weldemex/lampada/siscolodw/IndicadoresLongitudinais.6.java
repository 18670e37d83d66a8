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
 * Builds longitudinal indicators by reading each woman's cytology history and adding her counts to
 * the row of siscolodw.fatos keyed by her first exam's time, age group, collection unit,
 * municipality and laboratory.
 */
public class IndicadoresLongitudinais {
    private Connection con;
    Properties props = new Properties();
    Set<Integer> uids = new HashSet<>();

    /**
     * Indicador A: número de mulheres com um segundo exame citológico, que são
     * menores de 25 anos e tiveram ASCUS OU LSIL como resultado do primeiro
     * exame liberado em 2012
     */    
    public void geraIndicadorA() {
                    
        int count, idTempo, idFaixa, idColeta, idMunicipio, idLaboratorio;             
        int lsil, ascus, an1c, ap1c2c, an2c, anatipiah, ansematipia, anasclsil, ancancers, idade, intervaloAntigo;
        int intervaloCito1Cito2;   
        Date dataLiberacaoCito;
        LocalDate lcdataLiberacaoCito;
        
        try {
            
            con = getDatabaseConnection(props);
            
            count = 0;
            
            /**
             * Obtém a lista de uid_ elegíveis na tabela de citológicos
             */
            uids = new HashSet<>();
            // The HashSet keeps each uid once, so a woman with several qualifying exams is still
            // counted a single time.
            this.getIds("Select uid_ from siscolo.cito_seguimento where (asc_us=1 OR lsil=1) and C_ID_IDAD < 25 and Year(data_liberacao) = 2012  ", uids);
            
            String readCitoRecords = "select data_coleta, data_liberacao, C_ID_IDAD, lsil, asc_us, sem_atipia, atipia_h, "
                            + "adeno_cancers, faixa_etaria, municipio_residencia, id_tempo, C_CNES, id_u_coleta "
                            + "from siscolo.cito_seguimento where uid_ = ? order by data_liberacao";
            // Prepared once and reused for every uid; only the parameters change per iteration.
            PreparedStatement psReadCitoRecords = con.prepareStatement(readCitoRecords);
            
            String fetchFact = "select AN1C, AP1C2C, AT1C2C, AN2C, ANSEMATIPIA, ANASCLSIL, ANATIPIAH, ANCANCERS from siscolodw.fatos "
                    + "where id_tempo = ? AND faixa_etaria= ? "
                    + "AND id_u_coleta =  ? "
                    + "AND municipio_residencia = ? "
                    + "AND C_CNES = ?";
            
            String insertFact = "insert into siscolodw.fatos (AN1C, AP1C2C, AT1C2C, AN2C, ANSEMATIPIA, ANASCLSIL, ANATIPIAH, ANCANCERS, "
                    + "id_tempo, faixa_etaria, id_u_coleta, municipio_residencia, C_CNES) values (? , ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?)";
            
            String updateFact = "update siscolodw.fatos set AN1C = ?, AP1C2C = ?, AT1C2C = ?, AN2C = ?, ANSEMATIPIA = ?, "
                    + "ANASCLSIL = ?, ANATIPIAH = ?, ANCANCERS = ? " +
                    " where id_tempo = ? AND faixa_etaria= ? " +
                    "AND id_u_coleta =  ? " +
                    "AND municipio_residencia = ? " +
                    "AND C_CNES = ?";
             
            PreparedStatement psFetchFact = con.prepareStatement(fetchFact);
            PreparedStatement psInsertFact = con.prepareStatement(insertFact);
            PreparedStatement psUpdateFact = con.prepareStatement(updateFact);     
            // Writes are grouped into transactions and committed in batches inside the loop, then
            // once more after it.
            con.setAutoCommit(false);
            
            // Counters restart for each woman, so every fact row receives one woman's contribution
            // per pass.
            for (Integer uid : uids) { 
                
                anatipiah = 0;
                an1c = 0;
                ap1c2c = 0;
                an2c = 0;
                ansematipia = 0;
                anasclsil = 0;
                ancancers = 0;
                intervaloCito1Cito2 = -1;
                
                psReadCitoRecords.setInt(1, uid);
                ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();
                
                // Rows are ordered by data_liberacao, so this row is the earliest released exam of
                // the woman.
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
                                    
                    ascus = rsCitoRecords.getInt("asc_us");
                    lsil = rsCitoRecords.getInt("lsil");
                    idade = rsCitoRecords.getInt("C_ID_IDAD");
                                                            
                    dataLiberacaoCito = rsCitoRecords.getDate("data_liberacao");
                    lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                    
                    // The eligibility filter is checked again on the earliest exam. A woman whose
                    // qualifying exam is not her first one contributes nothing.
                    if ((lcdataLiberacaoCito.getYear() != 2012) || (idade >= 25) || !(ascus == 1 || lsil == 1) ){
                        // o primeiro citologico não é elegivel para o numerador
                        continue;
                    }

                    // The woman enters the numerator. She is first assumed to have no valid second
                    // exam (AP1C2C = 1) until a later row proves otherwise.
                    an1c = 1;                                                  
                    ap1c2c = 1; 
                    
                    lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);
                    
                    // Read next citophatological test relating to woman
                    if (rsCitoRecords.next()) {

                        Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");                            
                            LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
                        
                        // A second exam counts only if it was collected on or after the first
                        // exam's release. Otherwise AP1C2C stays 1, AN2C stays 0 and the interval
                        // stays -1.
                        if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) { 
                                // Days from the first release to the second collection, e.g.
                                // release 2012-03-10 and collection 2012-09-06 give 180.
                                intervaloCito1Cito2 =  (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
                                an2c = 1;
                                ap1c2c =0;
                                //dados de resultado do segundo citológico
                                ascus = rsCitoRecords.getInt("asc_us");
                                ancancers = rsCitoRecords.getInt("adeno_cancers");
                                lsil = rsCitoRecords.getInt("lsil");
                                ansematipia = rsCitoRecords.getInt("sem_atipia");
                                anatipiah = rsCitoRecords.getInt("atipia_h");
                                // AN2C flags a second exam whose result is again ASCUS or LSIL.
                                if (lsil == 1 || ascus == 1) {
                                    anasclsil = 1;
                                }
                        }
                        
                    }
                        
                    // busca o fato 
                    ResultSet rs = psFetchFact.executeQuery();
                        
                    // caso encontre, atualiza o fato com os dados do novo citologico
                    if (rs.next()) {
                        // Existing totals are increased by this woman's 0/1 flags rather than
                        // replaced.
                        an1c = rs.getInt("AN1C") + 1;
                        ap1c2c = rs.getInt("AP1C2C") + ap1c2c;                                            
                        intervaloAntigo = rs.getInt("AT1C2C");
                        // -1 means no interval is known. Two known intervals are summed, e.g.
                        // stored 120 plus new 180 gives 300. A new -1 keeps the stored value, and
                        // a stored -1 is replaced by the new interval.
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

                        // Key parameters come from the first exam, matching the fetch that found
                        // this row.
                        psUpdateFact.setInt(9, idTempo);
                        psUpdateFact.setInt(10, idFaixa);
                        psUpdateFact.setInt(11, idColeta);
                        psUpdateFact.setInt(12, idMunicipio);
                        psUpdateFact.setInt(13, idLaboratorio);
                        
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
                        
                        psInsertFact.setInt(9, idTempo);
                        psInsertFact.setInt(10, idFaixa);
                        psInsertFact.setInt(11, idColeta);
                        psInsertFact.setInt(12, idMunicipio);
                        psInsertFact.setInt(13, idLaboratorio);  
                        psInsertFact.executeUpdate();
                    }
                    
                    // Periodic commits limit how much work is held in one transaction; the last
                    // partial batch is committed after the loop.
                    if ((count++ % 10000) == 0) {
                        con.commit();
                    }
                    
                    count++;
            }
            
            con.commit();
                        
        } catch (SQLException ex) {
            // Any SQL error stops the whole run; the message is only printed, and rows written
            // since the last commit are not committed here.
            System.out.println(ex.getMessage());
        } finally {
            try {
                con.close();    
            } catch (SQLException ex) {
                
            }            
        }

    }        
}
