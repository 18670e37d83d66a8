/*
 * Integration tests that feed dated cytology and histology rows into the source tables and check
 * the fact columns that IndicadoresLongitudinais writes. Each test inserts rows through cito and
 * histo, runs one or more geraIndicador methods or main, then reads the single fact row back with
 * fato. Expected intervals are day counts between the inserted dates, so changing a date changes
 * the expected numbers. Where no interval was measured the tests expect -1, and where no patient
 * was counted they expect 0.
 */
package br.weldemex.lampada.siscolodw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the indicators on the local MariaDB of db.sh. Each test empties the four tables and puts in
 * its own patients, all on the fact key (1, 1, 1, 1, 1).
 */
class IndicadoresLongitudinaisTest {
    private Connection con;
    private IndicadoresLongitudinais indicador;
    /**
     * Starts at 1000 and is increased before each use, so the first histology uid is 1001. JUnit 5
     * makes a new test instance per test by default, so each test starts again from 1000.
     */
    private int uidHisto = 1000;

    @BeforeEach
    void esvaziaTabelas() throws Exception {
        Properties props = new Properties();
        // The relative path is resolved against the working directory, so the tests must be run
        // from the folder that holds conexao.properties.
        props.load(new FileInputStream("conexao.properties"));
        con = DriverManager.getConnection(props.getProperty("url"), props.getProperty("usuario"),
                props.getProperty("senha"));
        // The fact table is emptied as well, so fato sees only the row written during the current
        // test and nothing left over from an earlier one.
        for (String tabela : new String[] {"siscolo.cito_seguimento", "siscolo.histo_seguimento",
                "siscolo.histocitopares_uids", "siscolodw.fatos"}) {
            con.createStatement().executeUpdate("delete from " + tabela);
        }
        indicador = new IndicadoresLongitudinais();
    }

    @AfterEach
    void fechaConexao() throws SQLException {
        con.close();
    }

    /** Inserts one row: column and value pairs, then the flag columns set to 1. */
    private void insere(String tabela, String[] flags, Object... pares) throws SQLException {
        // pares alternates column name and value and must have an even length. With an odd length
        // the last column gets a marker but no bound value, and executeUpdate fails.
        List<Object> todos = new ArrayList<>(Arrays.asList(pares));
        for (String flag : flags) {
            todos.add(flag);
            todos.add(1);
        }
        // For example, insere("t", {"lsil"}, "uid_", 2) builds "insert into t (uid_, lsil) values
        // (?, ?)" and binds 2 and then 1.
        String colunas = "", marcas = "";
        for (int i = 0; i < todos.size(); i += 2) {
            colunas += (i == 0 ? "" : ", ") + todos.get(i);
            marcas += i == 0 ? "?" : ", ?";
        }
        PreparedStatement ps = con.prepareStatement(
                "insert into " + tabela + " (" + colunas + ") values (" + marcas + ")");
        for (int i = 1; i < todos.size(); i += 2) {
            // Values sit at odd indexes 1, 3, 5, ..., and i / 2 + 1 maps them to parameter
            // positions 1, 2, 3, ....
            ps.setObject(i / 2 + 1, todos.get(i));
        }
        ps.executeUpdate();
    }

    private void cito(int uid, int idade, String coleta, String liberacao, String... flags) throws SQLException {
        // Every cytology row gets 1 in each of the five key columns, which is the key that fato
        // reads. Each flag name is a column set to 1, and a call with no flags inserts a row with
        // none of them set.
        insere("siscolo.cito_seguimento", flags, "uid_", uid, "C_ID_IDAD", idade, "data_coleta", coleta,
                "data_liberacao", liberacao, "id_tempo", 1, "faixa_etaria", 1, "id_u_coleta", 1,
                "municipio_residencia", 1, "C_CNES", 1);
    }

    private void histo(int uidCito, String coleta, String liberacao, String... flags) throws SQLException {
        uidHisto++;
        insere("siscolo.histo_seguimento", flags, "uid_", uidHisto, "data_coleta", coleta,
                "data_liberacao", liberacao);
        // The pair row links the new histology uid to the given cytology uid. Several histo calls
        // on one cytology uid add several linked histologies.
        insere("siscolo.histocitopares_uids", new String[0], "uidHisto_", uidHisto, "uidCito", uidCito);
    }

    /** The given columns of the fact row (1, 1, 1, 1, 1), or null when there is none. */
    private int[] fato(String... colunas) throws SQLException {
        // Only the first matching row is read. rs.getInt returns 0 for an SQL NULL, so a column
        // the indicator never filled reads as 0.
        PreparedStatement ps = con.prepareStatement("select " + String.join(", ", colunas)
                + " from siscolodw.fatos where id_tempo = ? AND faixa_etaria = ? AND id_u_coleta = ?"
                + " AND municipio_residencia = ? AND C_CNES = ?");
        for (int i = 1; i <= 5; i++) {
            ps.setInt(i, 1);
        }
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) {
            return null;
        }
        int[] valores = new int[colunas.length];
        for (int i = 0; i < colunas.length; i++) {
            valores[i] = rs.getInt(i + 1);
        }
        return valores;
    }

    @Test
    void indicadorA() throws SQLException {
        cito(1, 20, "2012-02-20", "2012-03-01", "asc_us");
        cito(1, 20, "2012-03-31", "2012-04-10", "sem_atipia");
        cito(2, 22, "2012-04-20", "2012-05-02", "lsil");
        indicador.geraIndicadorA();
        // Patient 1 was released on 2012-03-01 and collected again on 2012-03-31, which gives the
        // 30 in AT1C2C. Patient 2 is counted in AN1C but has no follow-up.
        assertArrayEquals(new int[] {2, 1, 30, 1, 1, 0},
                fato("AN1C", "AP1C2C", "AT1C2C", "AN2C", "ANSEMATIPIA", "ANASCLSIL"));
    }

    @Test
    void indicadorB() throws SQLException {
        cito(1, 35, "2013-02-20", "2013-03-01", "sem_atipia");
        // ASC-US and LSIL together: 3a and 3c both take the third cytology.
        cito(1, 35, "2013-03-31", "2013-04-10", "asc_us", "lsil");
        cito(1, 35, "2013-05-10", "2013-05-20");
        cito(2, 40, "2013-01-10", "2013-01-20", "sem_atipia");
        indicador.geraIndicadorB();
        // Patient 1's first two dates give 30 in BT1C2C. The third cytology, collected on
        // 2013-05-10, comes 30 days after the 2013-04-10 release, and that gives both
        // third-cytology intervals.
        assertArrayEquals(new int[] {2, 1, 30, 1, 1, 1, 0, 30, 1, 0, 30},
                fato("BN1C", "BP1C2C", "BT1C2C", "BN2C", "BNASCUS2", "BN3CA", "BP2C3CA", "BT2C3CA",
                        "BN3CC", "BP2C3CC", "BT2C3CC"));
    }

    @Test
    void indicadorC() throws SQLException {
        cito(1, 27, "2013-02-20", "2013-03-01", "asc_us");
        cito(1, 27, "2013-03-31", "2013-04-10", "com_atipia");
        histo(1, "2013-05-10", "2013-05-20", "negativa_nic1");
        cito(1, 27, "2013-06-19", "2013-06-29");
        cito(2, 26, "2012-05-10", "2012-05-20", "asc_us");
        indicador.geraIndicadorC();
        // The dates step 30 days at each stage: release 2013-03-01 to cytology 2013-03-31, release
        // 2013-04-10 to histology 2013-05-10, and histology release 2013-05-20 to cytology
        // 2013-06-19. Patient 2, from 2012, adds only to CN1C.
        assertArrayEquals(new int[] {2, 1, 30, 1, 1, 30, 1, 1, 30, 0}, fato("CN1C", "CP1C2C", "CT1C2C",
                "CN2CP", "CN1HA", "CT2CP1HA", "CN1HABAIXORISCO", "CN3CC", "CT1HA3CC", "CP1HA3CC"));
    }

    @Test
    void indicadorD() throws SQLException {
        cito(1, 40, "2012-02-20", "2012-03-01", "lsil");
        cito(1, 40, "2012-03-31", "2012-04-10", "sem_atipia");
        cito(1, 40, "2012-05-10", "2012-05-20");
        cito(2, 35, "2013-01-10", "2013-01-20", "asc_us");
        indicador.geraIndicadorD();
        // From the second release on 2012-04-10 to the third collection on 2012-05-10 is 30 days,
        // which gives DT2CN3CA.
        assertArrayEquals(new int[] {2, 1, 30, 1, 1, 0, 30},
                fato("DN1C", "DP1C2C", "DT1C2C", "DN2CN", "DN3CA", "DP2CN3CA", "DT2CN3CA"));
    }

    @Test
    void indicadorF() throws SQLException {
        cito(1, 30, "2013-02-20", "2013-03-01", "asc_h");
        histo(1, "2013-03-31", "2013-04-10", "nic_23");
        cito(2, 30, "2013-03-10", "2013-03-20", "asc_h");
        indicador.geraIndicadorF();
        // FT1C1H is 30 because the cytology was released on 2013-03-01 and the histology collected
        // on 2013-03-31. With no second cytology, FT1C2C stays -1.
        assertArrayEquals(new int[] {2, 1, 1, 30, 1, -1},
                fato("FN1C", "FN1H", "FP1C2C1H", "FT1C1H", "FNnic23", "FT1C2C"));
    }

    @Test
    void indicadorG() throws SQLException {
        cito(1, 30, "2014-02-20", "2014-03-01", "agc");
        histo(1, "2014-03-31", "2014-04-10", "negativa_nic1");
        cito(1, 30, "2014-05-10", "2014-05-20");
        cito(2, 30, "2012-03-10", "2012-03-20", "agc");
        indicador.geraIndicadorG();
        // GT1H2Cb is 30, from the histology release on 2014-04-10 to the cytology collected on
        // 2014-05-10. Patient 2's AGC from 2012 still counts in GN1C.
        assertArrayEquals(new int[] {2, 1, 1, 30, 1, 1, 30},
                fato("GN1C", "GN1H", "GP1C2C1H", "GT1C1H", "GNNic1Negativo", "GN2Cb", "GT1H2Cb"));
    }

    @Test
    void indicadorH() throws SQLException {
        cito(1, 30, "2013-02-20", "2013-03-01", "aoi");
        cito(1, 30, "2013-03-31", "2013-04-10", "aoi", "h_baixo_risco");
        cito(1, 30, "2013-05-10", "2013-05-20");
        cito(2, 30, "2013-03-10", "2013-03-20", "aoi");
        indicador.geraIndicadorH();
        // Both HT1C2C and HT2C3C are 30: from 2013-03-01 to 2013-03-31, and from 2013-04-10 to
        // 2013-05-10.
        assertArrayEquals(new int[] {2, 1, 30, 1, 1, 1, 1, 30, 0}, fato("HN1C", "HP1C2C1H", "HT1C2C",
                "HN2C", "HNbaixoRisco", "HNaoi", "HN3C", "HT2C3C", "HP2C3C1H"));
    }

    @Test
    void indicadorI() throws SQLException {
        cito(1, 30, "2014-02-20", "2014-03-01", "hsil");
        cito(1, 30, "2014-03-31", "2014-04-10", "i_k_baixo_risco");
        cito(1, 30, "2014-05-10", "2014-05-20");
        cito(2, 40, "2013-03-10", "2013-03-20", "hsil");
        indicador.geraIndicadorI();
        // Patient 2 has a single HSIL cytology, so it raises IN1C to 2 and adds nothing else.
        assertArrayEquals(new int[] {2, 1, 30, 1, 1, 1, 30},
                fato("IN1C", "IP1C2C1H", "IT1C2C", "IN2C", "INbaixoRisco", "IN3C", "IT2C3C"));
    }

    @Test
    void indicadorK() throws SQLException {
        cito(1, 20, "2013-02-20", "2013-03-01", "hsil");
        histo(1, "2013-03-31", "2013-04-10", "nic_23");
        cito(1, 20, "2013-05-10", "2013-05-20");
        cito(2, 22, "2013-03-10", "2013-03-20", "hsil");
        // Baixo risco and HSIL together: both take the third cytology.
        cito(3, 21, "2013-02-20", "2013-03-01", "hsil");
        cito(3, 21, "2013-03-31", "2013-04-10", "hsil", "i_k_baixo_risco");
        cito(3, 21, "2013-05-10", "2013-05-20");
        indicador.geraIndicadorK();
        // KN1C is 3 because all three patients start with HSIL. Patient 1 supplies the histology
        // path (KT1C1H and KT1H2Cc, both 30), and patient 3 supplies the third-cytology path
        // (KT2C3Ca 30).
        assertArrayEquals(new int[] {3, 1, 1, 30, 1, 1, 30, 1, 1, 0, 30},
                fato("KN1C", "KN1H", "KP1C2C1H", "KT1C1H", "KNnic23", "KN2Cc", "KT1H2Cc", "KN3Cb",
                        "KN3Ca", "KP2C3Ca", "KT2C3Ca"));
    }

    @Test
    void indicadorL() throws SQLException {
        cito(1, 50, "2013-02-20", "2013-03-01", "cancer_lesao");
        histo(1, "2013-03-31", "2013-04-10", "carcinoma_invasor");
        cito(2, 50, "2013-03-10", "2013-03-20", "cancer_lesao");
        indicador.geraIndicadorL();
        // LT1C1H is 30, from 2013-03-01 to 2013-03-31. Patient 2 has no histology and no interval,
        // and LTnaoConduta stays -1.
        assertArrayEquals(new int[] {2, 1, 1, 30, 1, -1},
                fato("LN1C", "LN1H", "LP1C2C1H", "LT1C1H", "LNcarcinomaInvasor", "LTnaoConduta"));
    }

    @Test
    void indicadorM() throws SQLException {
        cito(1, 50, "2013-02-20", "2013-03-01", "adenocarcinomas_cito");
        cito(1, 50, "2013-03-31", "2013-04-10");
        cito(2, 50, "2013-03-10", "2013-03-20", "adenocarcinomas_cito");
        indicador.geraIndicadorM();
        // With no histology, MN1H is 0 and MT1C1H is -1. Patient 1's next cytology, collected on
        // 2013-03-31, 30 days after the 2013-03-01 release, is what fills MTnaoConduta.
        assertArrayEquals(new int[] {2, 0, 1, -1, 1, 30},
                fato("MN1C", "MN1H", "MP1C2C1H", "MT1C1H", "MNnaoConduta", "MTnaoConduta"));
    }

    @Test
    void mainEscreveTodosOsIndicadoresNaMesmaLinha() throws SQLException {
        cito(1, 20, "2012-02-20", "2012-03-01", "asc_us");
        cito(1, 20, "2012-03-31", "2012-04-10");
        cito(2, 50, "2013-02-20", "2013-03-01", "cancer_lesao");
        histo(2, "2013-03-31", "2013-04-10", "carcinoma_invasor");
        // main runs every generator. The asserted count of 1 shows they all write into one fact
        // row for the shared key instead of adding a row each.
        IndicadoresLongitudinais.main(new String[0]);
        ResultSet rs = con.createStatement().executeQuery("select count(*) from siscolodw.fatos");
        rs.next();
        assertEquals(1, rs.getInt(1));
        // B, C and M have no qualifying patients here, so their counts read 0 and their intervals
        // -1.
        assertArrayEquals(new int[] {1, 30, 1, 30, 0, -1, -1, -1},
                fato("AN1C", "AT1C2C", "LN1C", "LT1C1H", "BN1C", "BT1C2C", "CT1C2C", "MTnaoConduta"));
    }

    @Test
    void soACitologiaMaisAntigaDecide() throws SQLException {
        // Both patients match the uid query through their second row only.
        cito(1, 30, "2011-12-01", "2011-12-10", "agc");
        cito(1, 30, "2012-03-01", "2012-03-10", "agc");
        cito(2, 30, "2012-02-01", "2012-02-10");
        cito(2, 30, "2012-03-01", "2012-03-10", "agc");
        indicador.geraIndicadorG();
        // An expected null means no fact row exists at all. Each patient's earliest cytology
        // decides: patient 1's 2011 AGC and patient 2's unflagged 2012-02-01 row both keep them
        // out.
        assertArrayEquals(null, fato("GN1C"));
    }

    @Test
    void exameColetadoAntesDaLiberacaoNaoConta() throws SQLException {
        // I: the histology collected before the release is skipped; the next one is taken.
        cito(1, 30, "2013-02-20", "2013-03-01", "hsil");
        histo(1, "2013-02-25", "2013-03-05", "nic_23");
        histo(1, "2013-03-31", "2013-04-10", "negativa_nic1");
        // A: a second cytology collected before the first release leaves the patient pending.
        cito(2, 20, "2012-02-20", "2012-03-01", "asc_us");
        cito(2, 20, "2012-02-25", "2012-03-15");
        indicador.geraIndicadorI();
        indicador.geraIndicadorA();
        assertArrayEquals(new int[] {1, 30, 0, 1, 1, 0, -1},
                fato("IN1H", "IT1C1H", "INnic23", "INNic1Negativo", "AP1C2C", "AN2C", "AT1C2C"));
    }

    @Test
    void paciente2014SemOutroExameFicaDeFora() throws SQLException {
        cito(1, 50, "2014-02-20", "2014-03-01", "adenocarcinomas_cito");
        cito(2, 50, "2013-02-20", "2013-03-01", "adenocarcinomas_cito");
        indicador.geraIndicadorM();
        // Only patient 2, from 2013, is counted, so MN1C is 1.
        assertArrayEquals(new int[] {1, 1, -1}, fato("MN1C", "MP1C2C1H", "MTnaoConduta"));
    }

    @Test
    void intervalosSomadosComMenosUm() throws SQLException {
        // This row exists before the generator runs, so L must update the stored values in place
        // instead of inserting a second row for the same key.
        insere("siscolodw.fatos", new String[0], "id_tempo", 1, "faixa_etaria", 1, "id_u_coleta", 1,
                "municipio_residencia", 1, "C_CNES", 1, "LT1C1H", -1, "LTnaoConduta", 50);
        cito(1, 50, "2013-02-20", "2013-03-01", "cancer_lesao");
        histo(1, "2013-03-31", "2013-04-10");
        cito(2, 50, "2013-03-10", "2013-03-20", "cancer_lesao");
        // The two new intervals are 30 days (2013-03-01 to 2013-03-31) and 10 days (2013-03-20 to
        // 2013-03-30).
        histo(2, "2013-03-30", "2013-04-10");
        indicador.geraIndicadorL();
        // stored -1 then 30 and 10 days give 40; the stored 50 stays when no new interval comes.
        assertArrayEquals(new int[] {2, 40, 50}, fato("LN1C", "LT1C1H", "LTnaoConduta"));
    }

    @Test
    void erroDoBancoChegaAoChamador() throws SQLException {
        // The rename is done before the try block, so if it fails nothing needs to be renamed
        // back.
        con.createStatement().executeUpdate("rename table siscolo.cito_seguimento to siscolo.cito_fora");
        try {
            for (Executable gera : new Executable[] {indicador::geraIndicadorA, indicador::geraIndicadorB,
                    indicador::geraIndicadorC, indicador::geraIndicadorD, indicador::geraIndicadorF,
                    indicador::geraIndicadorG, indicador::geraIndicadorH, indicador::geraIndicadorI,
                    indicador::geraIndicadorK, indicador::geraIndicadorL, indicador::geraIndicadorM,
                    () -> IndicadoresLongitudinais.main(new String[0])}) {
                // Every generator and main must pass the failure on as an SQLException instead of
                // catching it.
                assertThrows(SQLException.class, gera);
            }
        } finally {
            // Restoring the table in finally keeps later tests working even when an assertion
            // fails. Without it, their setup would fail on the delete from the missing table.
            con.createStatement().executeUpdate("rename table siscolo.cito_fora to siscolo.cito_seguimento");
        }
    }
}
