package br.weldemex.lampada.siscolodw;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class IndicadoresLongitudinais {
	private Connection con;
	Properties props = new Properties();
	/**
	 * HashSet keeps each uid once, so each patient is processed once. Its iteration order is
	 * unspecified, so the order of patients in each commit is unspecified too.
	 */
	Set<Integer> uids = new HashSet<>();

	/**
	 * Gera o indicador K: le os citos HSIL (idade < 25, liberados entre 2012 e 2014) e os histos
	 * associados, e acumula os numeradores e intervalos na tabela de fatos.
	 */
	public void geraIndicadorK(){
		
		boolean temOutroExame=false;
		boolean ano2014=false;
		
		try {
			this.con = this.getDatabaseConnection(this.props);
			
			int hsil=0;
			java.util.Date dataLiberacaoCito=null;
			java.util.Date dataLiberacaoCito2=null;
			LocalDate lcdataLiberacaoCito=null;
			LocalDate lcdataLiberacaoCito2=null;
			
			int contador=0;
			
			int idade;	
			
			int idTempo;
			int idFaixa;
			int idColeta;
			int idMunicipio;
			int idLaboratorio;
			
			uids = new HashSet<Integer>();				
			
			getIds("Select uid_ from siscolo.cito_seguimento where hsil = 1 and C_ID_IDAD < 25 and Year(data_liberacao) >= 2012 and Year(data_liberacao) < 2015",uids);
			
			String readCitoRecords = "select data_coleta, data_liberacao, i_k_alto_risco, hsil,"
					+ " i_k_baixo_risco, C_ID_IDAD, faixa_etaria, municipio_residencia, id_tempo,"
					+ " C_CNES, id_u_coleta from siscolo.cito_seguimento where uid_ = ? "
					+ "order by data_liberacao";
			PreparedStatement psReadCitoRecords;
			
			psReadCitoRecords=con.prepareStatement(readCitoRecords);
			
			String readHistoRecords="select data_coleta, data_liberacao, negativa_nic1, aden_cancer_histo, nic_23 "
					+ "from siscolo.histo_seguimento histo, siscolo.histocitopares_uids hc  "
					+ "where histo.uid_ = hc.uidHisto_  and hc.uidCito = ? order by data_coleta";
			PreparedStatement psReadHistoRecords;
			
			psReadHistoRecords=con.prepareStatement(readHistoRecords);
			
			String fetchFact = "select KN1C, KN1H, KP1C2C1H, KT1C2C, KT1C1H, KNNic1Negativo, " + 
					"KNnic23, KNadenoCancer, KN2C, KNbaixoRisco, KNhsil, KNaltoRisco, KN3Ca, KP2C3Ca, KT2C3Ca, " + 
					"KN3Cb, KP2C3Cb, KT2C3Cb, KN2Cb, KP1H2Cb, KT1H2Cb, KN2Cc, KP1H2Cc, KT1H2Cc from siscolodw.fatos "
					+ "where id_tempo = ? AND faixa_etaria= ? AND id_u_coleta =  ? AND municipio_residencia = ? AND C_CNES = ?";
			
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
			
			// Fact rows are read, added to and written back. Autocommit is off so these writes are
			// grouped into the periodic commits below.
			con.setAutoCommit(false);
			
			java.util.Date dataColetaCito2;
			java.util.Date dataColetaCito3;
			java.util.Date dataExameHisto;
			java.util.Date dataLiberacaoHisto;
			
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
				
				
				// All flags, counters and intervals are reset per patient, so values never carry
				// over from the previous uid.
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
				
				// -1 marks an interval that was not measured. The accumulation below relies on
				// this to tell "none" from a real 0-day interval.
				intervaloCito1Cito2=-1;
				intervaloCito2Cito3a=-1;
				intervaloCito2Cito3b=-1;
				intervaloHistoCito2b=-1;
				intervaloHistoCito2c=-1;
				intervaloCito1Histo1=-1;
				
				psReadCitoRecords.setInt(1, uid);			
				ResultSet rsCitoRecords = psReadCitoRecords.executeQuery();	
				rsCitoRecords.next();
				// The five fact keys come from the first cito row. The uid was selected from this
				// same table, so that row exists. All of this patient's counts go to that one fact
				// row.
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
								
				// Repeats the selection filter on the earliest-released row. A patient whose first
				// row fails it is skipped with no fact write and no commit count. Otherwise that
				// first row is cito 1.
				if(!((lcdataLiberacaoCito.getYear()<2012) || lcdataLiberacaoCito.getYear()>2014 || hsil!=1 || idade>=25)){
					kn1c=1;
			
					if(lcdataLiberacaoCito.getYear()==2014)
						ano2014=true;
					
					psReadHistoRecords.setInt(1, uid);									
					ResultSet rsHistoRecords = psReadHistoRecords.executeQuery();
					while(rsHistoRecords.next()){
						dataExameHisto=rsHistoRecords.getDate("data_coleta");
						dataLiberacaoHisto=rsHistoRecords.getDate("data_liberacao");
						lcdataExameHisto=toLocalDate(dataExameHisto);
						lcdataLiberacaoHisto=toLocalDate(dataLiberacaoHisto);
	
						//Se a data do exame Histo for anterior à data da liberacao do Cito, ignora o Histo.
						// Os outros já estao ordenados por data
						intervalo=(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataExameHisto);
						// The interval is computed before this check but kept only for the first
						// histo collected on or after the cito 1 release. Earlier histos are
						// skipped. After the first kept histo the loop breaks, so later ones are
						// ignored.
						if(dataExameHisto.compareTo(dataLiberacaoCito)<0){				
							continue;
						}
						intervaloCito1Histo1=intervalo;						
						cancer = rsHistoRecords.getInt("aden_cancer_histo");
						nic1Negativo=rsHistoRecords.getInt("negativa_nic1");
						nic23 = rsHistoRecords.getInt("nic_23");
						
						if(nic23==1) {
							kp1h2cc=1;
							// This and the NIC 1/negative loop below advance the same cito cursor.
							// Both scan forward from the current row, so a row consumed by one is
							// not seen again by the other.
							while(rsCitoRecords.next()){
								dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
								lcdataColetaCito2=toLocalDate(dataColetaCito2);
								// Only a cito collected on or after the histo release counts. The
								// first such row sets the interval and clears the pending flag set
								// just above.
								if(dataColetaCito2.compareTo(dataLiberacaoHisto)<0) {				
									continue;
								}
								intervaloHistoCito2c=(int) ChronoUnit.DAYS.between(lcdataLiberacaoHisto, lcdataColetaCito2);
								kp1h2cc=0;
								kn2cc=1;
								break;
							}
						}
							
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
						
						
						kn1h=1;
						exameHisto=true;
						temOutroExame=true;
						rsHistoRecords.close();
						break;
					}					
					// The second cito is read only without a qualifying histo. The cursor still
					// stands after whatever rows the histo branches consumed.
					if(exameHisto == false) { //realiza a leitura do segundo cito somente se o paciente não tem exame histopatológico
						//Guarda data liberacao do segundo cito POTENCIAL para ser calculado o intervalo. Esta liberado somente se não tem biópsia				
						if(rsCitoRecords.next()){
							dataColetaCito2 = rsCitoRecords.getDate("data_coleta");
							dataLiberacaoCito2 = rsCitoRecords.getDate("data_liberacao");			
							lcdataColetaCito2=toLocalDate(dataColetaCito2);
							lcdataLiberacaoCito2=toLocalDate(dataLiberacaoCito2);
							// The row has already been consumed even when this test fails. In that
							// case there is no second cito, and the interval stays -1.
							if(dataColetaCito2.compareTo(dataLiberacaoCito)>= 0) {//Se a data de exame do segundo cito não for menor que a data de liberacao do primeiro cito, confirma-se (exame diferente)
								intervaloCito1Cito2=(int) ChronoUnit.DAYS.between(lcdataLiberacaoCito, lcdataColetaCito2);
								segundoCito=true;
								temOutroExame=true;
							}
						}
					
						//Se segundo cito for proxima avaliacao (Hsil e baixo risco calculados separadamente
						if(segundoCito) {
							kn2c=1;
							hsil = rsCitoRecords.getInt("hsil");
							knAltoRisco = rsCitoRecords.getInt("i_k_alto_risco");
							knBaixoRisco = rsCitoRecords.getInt("i_k_baixo_risco");
							
							if(knBaixoRisco==1) {
								kp2c3cb=1;
								// Each third-cito check calls next() on the shared cursor. When
								// both baixo risco and HSIL are set, the HSIL check reads the row
								// after the one read here.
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
								if(rsCitoRecords.next()){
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
					// A patient whose cito 1 was released in 2014 and has no later exam
					// contributes nothing, not even to KN1C.
					if(ano2014) {
						if(temOutroExame==false) 
							continue;
					}
				}
				else continue;
			
				ResultSet rs;
			
				rs=psFetchFact.executeQuery();
				
				// KP1C2C1H counts patients with neither a second cito nor a histo.
				if(kn2c==1 || kn1h==1)
					kp1c2c1h = 0;				
				else {					
					kp1c2c1h = 1;
				}
				
				if(rs.next()){			
					//O primeiro passo é atualizar os numeradores e os intervalos						
					kn1c = rs.getInt("KN1C")+1;
		
					intervaloAntigo = rs.getInt("KT1C1H");
					// -1 means no interval was measured. New -1 keeps the stored value. Stored -1
					// takes the new value. Otherwise they add: stored 45 plus new 30 gives 75.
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
									
					psUpdateFact.setInt(25,idTempo);
					psUpdateFact.setInt(26,idFaixa);
					psUpdateFact.setInt(27,idColeta);
					psUpdateFact.setInt(28,idMunicipio);
					psUpdateFact.setInt(29,idLaboratorio);
					
					psUpdateFact.executeUpdate();
		
				}
				else {
					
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
			
			// Commits whatever was written since the last periodic commit.
			con.commit();
		} catch (SQLException ex) {
			// Only the message is printed. Writes since the last commit are not committed here.
			System.out.println(ex.getMessage());
		} finally {
			try{
			con.close();
			} catch (SQLException ex) {
				
			}				
		}
	}

}
