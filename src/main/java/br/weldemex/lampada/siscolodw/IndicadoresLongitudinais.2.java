package br.weldemex.lampada.siscolodw;
import java.sql.Connection;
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

/**
 * Builds longitudinal follow-up indicators for ASC-H cytology patients released from 2012 to 2014
 * into siscolodw.fatos. Each fact row is keyed by five dimension ids and holds counts plus summed
 * day intervals.
 */
public class IndicadoresLongitudinais {
	private Connection con = null;
	Properties props = new Properties();
	Set <Integer> uids = new HashSet<Integer>();

	public void geraIndicadorF() {

		try {
			// faz conexao com o banco de dados
			con = getDatabaseConnection(props);

			int		count = 0;

			//obtem os uids de citopatologia com asc_h liberados entre 2012 e 2014
			uids = new HashSet<Integer>();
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

			// Statements are prepared once and reused for every uid, so their parameters must be
			// reset on each pass.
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
				// Each processed uid adds one to FN1C; on update this becomes the stored value
				// plus one.
				int fn1c = 1;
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
				// -1 marks an interval not measured for this patient.
				int intervaloCito2Cito3a = -1;
				int intervaloCito1Histo = -1;
				int intervaloHistoCito2 = -1;

				Date dataLiberacaoCito2 = null;


				//seta parametro do sql para ler todos os indicadores de citopatologia de um paciente
				psReadCitoRecords.setInt(1, uid);
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery(); //obtem os registros de cito do paciente

				// The first row by data_liberacao is cito1, and the fact dimensions come from it.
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

				// Converts with the system default zone, so the year test depends on the JVM zone.
				LocalDate lcdataLiberacaoCito = toLocalDate(dataLiberacaoCito);

				// Repeats the year and ASC-H filter of the uid query on the earliest record, which
				// may differ from the record that selected the uid.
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

						dataExameHisto = rsHistoRecords.getDate("data_coleta");
						LocalDate lcdataExameHisto = toLocalDate(dataExameHisto);

						dataLiberacaoHisto = rsHistoRecords.getDate("data_liberacao");
						LocalDate lcdataLiberacaoHisto = toLocalDate(dataLiberacaoHisto);

						// Day count from cito1 release to histo collection, taken before the order
						// check; it is stored only when the histo was collected on or after that
						// release. Example: released 2013-03-01, collected 2013-03-31 gives 30.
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

							rsHistoRecords.close();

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
							Date dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
							dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");
							LocalDate lcdataColetaCito2 = toLocalDate(dataColetaCito2);
							lcdataLiberacaoCito2 = toLocalDate(dataLiberacaoCito2);
							//se o exame de cito2 foi coletado depois da liberação da cito1
							if (dataColetaCito2.compareTo(dataLiberacaoCito) >= 0) {
								intervaloCito1Cito2 = (int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
								temOutroExame = true;
								fn2c = 1;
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
						continue;
					}

					//le o fato do banco
					ResultSet rs = psFetchFact.executeQuery();

					// Counts the patient as lost to follow-up when neither a cito2 nor a histo was
					// found. This must stay before the merge with the stored fact, which adds it
					// to FP1C2C1H.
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

						// The FT columns hold sums of day intervals, with -1 meaning none yet.
						// Example: stored 30 and current 12 give 42; a current -1 keeps the stored
						// value, and a stored -1 is replaced by the current one.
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
			// Commits facts written after the last batch commit.
			con.commit();
		} catch (SQLException ex) {
			// exceptions dos bancos de dados
			System.out.println(ex.getMessage());
		} finally {
			try {
				// fecha a conexao
				con.close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Adds column 1 of each row to ids; the set drops duplicate uids.
	 */
	private void getIds(String readString, Set <Integer> ids ) throws SQLException {

		PreparedStatement psReadDim = con.prepareStatement(readString);

		ResultSet rsIds = psReadDim.executeQuery();

		while (rsIds.next()) {
			ids.add(rsIds.getInt(1));
		}

		// fecha results e statements
		rsIds.close();
		psReadDim.close();
	}

	/**
	 * d must not be null. The epoch milliseconds are read as a date in the system default zone.
	 */
	public static LocalDate toLocalDate(Date d) {
		Instant instant = Instant.ofEpochMilli(d.getTime());
		LocalDate localDate =
				LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate();
		return localDate;
	}
}
