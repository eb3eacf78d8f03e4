/*
 * Runs a polling loop that sends XML documents from a home directory to a SOAP server, later asks
 * the server for each document's outcome, and moves each document file between status folders. The
 * constructor reads Config from the static sms_home and builds the ServidorSOAP client, so
 * setSms_home (and setLog, if wanted) must be called first. getVisualizador prints a banner, then
 * repeats: up to three send passes through procesaMensajes, one query pass through
 * procesaPendientes, then a sleep of time minutes. Sending moves files from Mensajes to
 * Pendientes, Duplicados, Desconocidos or Invalidos; querying moves them from Pendientes to
 * Terminados, Rechazados, Desconocidos or Invalidos and saves each final server response. p and pe
 * print every message and also log it when the shared log flag is set.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import sms.soap.util.CarpetaDoc;
import sms.soap.util.Config;
import sms.soap.util.Documento;
import sms.util.Util;
import sms.validador.ValidadorEstructural;

public class Start extends Thread {
	
	/**
	 * Stays null if init fails, because init only prints the error; any later call through it then
	 * throws.
	 */
	private ServidorSOAP serverSoap = null;
	private Config conf = null;
	/**
	 * Minutes between query pass and next send cycle; getVisualizador multiplies it by 60000, so 5
	 * gives a 300000 ms sleep.
	 */
	private int time = 1;
	private boolean use_proxy = false;
	
	/**
	 * Static, so one setLog call affects p and pe everywhere in the process.
	 */
	private static boolean log = false;
	/**
	 * Read only inside init, so it must be set before any instance is constructed.
	 */
	public static String sms_home = null;

	public Start(int time, boolean use_proxy) {
		this.time = time;
		this.use_proxy = use_proxy;

		// Config and the SOAP client are built here, which is why sms_home has to be set before
		// construction.
		init();
	}

	private void init() {

		try {

			conf = new Config(sms_home);

			serverSoap = new ServidorSOAP(conf.getUrl(), use_proxy);

			// Proxy values are applied only when both host and port are configured; user name and
			// password are passed as read, even when absent.
			if (use_proxy) {
				if (conf.getHostProxy() != null && conf.getPortProxy() != null) {
					serverSoap.setProxyHost(conf.getHostProxy());
					serverSoap.setProxyPort(conf.getPortProxy());
					serverSoap.setProxyUserName(conf.getUsuarioProxy());
					serverSoap.setProxyPassword(conf.getPasswordProxy());					
				}
			}
		} catch (Exception E) {
			// Any failure while reading configuration or building the client ends up here, leaving
			// conf or serverSoap null.
			System.err.println("Error: " + E.getMessage());			
		}

	}

	
	/**
	 * Never returns normally: the while loop has no exit, so only an exception (including an
	 * interrupt during sleep) ends it, after printing the error.
	 */
	public void getVisualizador() {
		

		try {

			p("========================================================================");
			p(" Sistema de Mensajeria por SOAP - SMS " + "v3.3." + Util.getCorr() + Util.getTpVersion());
			p("------------------------------------------------------------------------");
			p("  Servidor\t: " + conf.getUrl());
			p("  Usuario\t: " + conf.getUsuario());
			p("  SMS_Home\t: " + conf.getHome());
			p("  Tiempo\t: " + time + " minuto(s)");
			if (use_proxy) {
				p("  Proxy\t\t: " + conf.getHostProxy());
				p("  Proxy Port\t: " + conf.getPortProxy());				
			}
			p("========================================================================\n");

			// Used only to stamp each cycle's send and query headers.
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			int cont = 0;
			while (true) {

				p("[>>>] Envio (" + (++cont) + "): " + df.format(new Date()));

				// Runs at most three send passes per cycle and stops at the first pass that
				// handles nothing; for example, two documents on pass one cause a 15-second wait,
				// and an empty second pass breaks out.
				for (int i = 0; i < 3; i++) {
					int enviados = procesaMensajes();
					if (enviados > 0) {
						p("\tEn espera...\n");

						Util.cleanDir("mensajes");

						Thread.sleep(15000);
					} else {
						p("\n");
						break;
					}
				}

				p("[<<<] Consulta (" + cont + "): " + df.format(new Date()));
				procesaPendientes();
				p("------------------------------------------------------------------------");
				// Integer millisecond product: time 10 sleeps 600000 ms before the next cycle.
				Thread.sleep(time * 60000);
			}

		} catch (Exception E) {
			System.err.println("Error: " + E.getMessage());
		}

	}

	/**
	 * Checks the configured user and password with the server and passes its integer answer
	 * through unchanged.
	 */
	public int isUserValido() {
		
		return serverSoap.isUserValido(conf.getUsuario(), conf.getPassword());
	}

	/**
	 * Queries software data for codSoft and estado, using the configured credentials.
	 */
	public Vector getDatosSoftware(String codSoft, String estado){
		return serverSoap.getDatosSoftware(conf.getUsuario(), conf.getPassword(), codSoft, estado);
	}

	/**
	 * Queries issuer data with the configured credentials; the Vector comes straight from the
	 * server call.
	 */
	public Vector getDatosEmisor() {
		return serverSoap.getDatosEmisor(conf.getUsuario(), conf.getPassword());
	}
	
	
	/**
	 * One send pass: requeue Desconocidos into Mensajes, move duplicates aside, validate
	 * structurally, then send each valid document with up to four attempts. The return value is
	 * the number of documents that passed validation, set before any send, so failed sends still
	 * count.
	 */
	private int procesaMensajes() throws Exception {

		int enviados = 0;

		try {

			CarpetaDoc mensajes       = new CarpetaDoc("mensajes", conf.getHome() + "/mensajes");
			CarpetaDoc pendientes     = new CarpetaDoc("pendientes", conf.getHome() + "/xml/pendientes");
			CarpetaDoc desconocidos   = new CarpetaDoc("desconocidos", conf.getHome() + "/xml/desconocidos");
			CarpetaDoc duplicados     = new CarpetaDoc("duplicados", conf.getHome() + "/xml/duplicados");
			CarpetaDoc invalidos      = new CarpetaDoc("invalidos", conf.getHome() + "/xml/invalidos");

			//mueve DESCONOCIDOS->MENSAJES
			try {

				p("\tVerificando Desconocidos, por favor espere...");

				Documento[] docs = desconocidos.getDocumentos();

				// A null or empty listing just reports that the folder is empty.
				if (docs != null && docs.length > 0) {

					for (int i = 0; i < docs.length; i++) {

						mensajes.mueveDocumento(docs[i], true);

						p("\t" + (i + 1) + ".- Moviendo documento " + docs[i].getFileSrc() + " desde Desconocidos a Mensajes");

					}
				} else
					p("\tNo se encontraron archivos en SMS_Home\\xml\\desconocidos");

			} catch (Exception e) {				
				
				// An error stops the requeue at that document; the rest stay in Desconocidos and
				// the pass continues with Mensajes.
				pe("Error moviendo documento desde Desconocidos a Mensajes. La copia de archivos a Mensajes se ha detenido");				
			}

			p("\n\tVerificando Mensajes, por favor espere...");

			// Read after the requeue so documents just moved from Desconocidos are included.
			Documento[] documentos = mensajes.getDocumentos();
			
			try{																	
				
				//verificacion duplicado de envio
				
				for(int i = 0; i < documentos.length; i++){
					
					//por si algún documento viene nulo
					
					if(documentos[i] != null){
						
						// A document counts as already sent if a pending file exists under either
						// the name built by Util.creaNmArchivo or its own source name.
						String nmFile = Util.creaNmArchivo(documentos[i]);						 
						 
						boolean existeRes	= new File(conf.getHome() + "/xml/pendientes/" + nmFile).exists();					
						boolean existeSrc	= existeRes || new File(conf.getHome() + "/xml/pendientes/" + documentos[i].getFileSrc()).exists();
						
						if(existeRes || existeSrc){							
							p("\tEl documento " + documentos[i].getFileSrc() + " ya ha sido enviado y existe una respuesta pendiente");
							duplicados.mueveDocumento(documentos[i], true);
							p("\tMoviendo documento " + documentos[i].getFileSrc() + " desde Mensajes a Duplicados\n");
						}						
					}				
				}
				
				// Re-read so documents moved to Duplicados are not validated or sent.
				documentos = mensajes.getDocumentos();
				
			} catch (Exception e) {				
				pe("Error en verificacion de Duplicados: " + e.getMessage());			
			}						

			try {

				// If validation throws, nothing is sent in this pass and the documents stay in
				// Mensajes.
				ValidadorEstructural val = new ValidadorEstructural(Util.getPATH(), documentos);
				documentos = val.getValidos();

			} catch (Exception E) {
				documentos = null;
				pe("Error en proceso de validacion estructural: " + E.getMessage());
			}
			
			

			if (documentos != null && documentos.length > 0) {

				// Counts every validated entry, including null ones and ones skipped below for
				// empty data.
				enviados = documentos.length;

				for (int j = 0; j < documentos.length; j++) {

					try {

						if (documentos[j] != null) {

							// Documents whose data serializes to an empty string are left in
							// Mensajes untouched.
							if (!documentos[j].getDocXML().toXMLOnlyData().equals("")) {

								// While false, a failure happened before the first send attempt
								// and is reported as a marking error; after the first attempt,
								// failures are reported as send errors and retries are announced
								// with number k-1.
								boolean action = false; // determinar si debe verificar espera de envio o no
								int nr = j + 1;

								//hasta 4 intentos de envio; si todos fallan el documento pasa a Desconocidos
								int k;
								// k runs 1 to 4; a successful send breaks with k below 5, so k
								// equals 5 only when all four attempts failed.
								for (k = 1; k < 5; k++) {

									try {

										documentWrapper tmp = documentos[j].getDocXML();
										// The sender id and local host are stamped and saved back
										// to the Mensajes file before every attempt, so the file
										// sent carries them.
										tmp.setAttribute("id-sender", "SMS-" + Util.getNivel() + "." + Util.getMod() + "." + Util.getCorr() + Util.getEstado());
										tmp.setAttribute("user-host-origen", InetAddress.getLocalHost().toString());

										tmp.saveToFile(new File(conf.getHome() + "/mensajes/" + documentos[j].getFileSrc()));

										if (action) p("\n\t>>> Intento de reenvio (" + (k - 1) + ") archivo: " + documentos[j].getFileSrc());

										action = true;

										serverSoap.enviaDocumento(documentos[j], conf.getUsuario(), conf.getPassword());

										// Printed only after enviaDocumento returned without
										// throwing.
										p("\t" + nr + ".- Enviando a SNA archivo: " + documentos[j].getFileSrc());

										// If recording the control item or the move to Pendientes
										// throws, the catch below treats it like a failed send and
										// the loop tries again.
										documentos[j].agregaItemControl("Enviado al servidor " + conf.getNombreServidor(), null);

										pendientes.mueveDocumento(documentos[j], true);

										break;

									} catch (Exception E) {
										if (action) p("\t<<< Error enviando documento: " + documentos[j].getFileSrc() + "\n\t" + E.getMessage());
										else
											p("\t<<< Error marcando documento: " + documentos[j].getFileSrc() + "\n\t" + E.getMessage());
									}
								}

								// All four attempts failed, so the document goes to Desconocidos,
								// where the next pass requeues it to Mensajes.
								if (k == 5) {
									desconocidos.mueveDocumento(documentos[j], true);
									p("\n\t>>> Moviendo documento " + documentos[j].getFileSrc() + " desde Mensajes a Desconocidos");
								}
							}
						}

					} catch (Exception e) {
						// Errors outside the retry loop, such as reading the document data or the
						// move to Desconocidos, send the document to Invalidos instead.
						try {
							invalidos.mueveDocumento(documentos[j], false);
							p("\n\t>>> Moviendo documento " + documentos[j].getFileSrc() + " desde Mensajes a Invalidos");
						} catch (Exception e2) {
							pe("Error en m\u00c3\u00a9todo procesaEntrada: " + e2.getMessage() + ", documento:" + documentos[j].getFileSrc());
						}
					}
				}

			} else
				p("\tNo se encontraron archivos en SMS_Home\\mensajes");

		} catch (Exception E) {
			pe("Error en m\u00c3\u00a9todo procesaEntrada: " + E.getMessage());
		}

		// Still returns the count set before the sends if a later step threw.
		return enviados;
	}

	/**
	 * One query pass: for each pending document, work out the header reference number, ask the
	 * server for its state, and move or keep the file according to the answer.
	 */
	private void procesaPendientes() throws Exception {

		p("\tVerificando Pendientes, por favor espere...");

		//Pendientes->Terminados
		CarpetaDoc pendientes   = new CarpetaDoc("pendientes", conf.getHome() + "/xml/pendientes");
		CarpetaDoc terminados   = new CarpetaDoc("terminados", conf.getHome() + "/xml/terminados");
		CarpetaDoc rechazados   = new CarpetaDoc("rechazados", conf.getHome() + "/xml/rechazados");
		CarpetaDoc desconocidos = new CarpetaDoc("desconocidos", conf.getHome() + "/xml/desconocidos");
		CarpetaDoc invalidos    = new CarpetaDoc("invalidos", conf.getHome() + "/xml/invalidos");

		int nro = 0;
		Documento[] documentos = pendientes.getDocumentos();
			
		if (documentos != null && documentos.length > 0) {

			for (int j = 0; j < documentos.length; j++) {

				if (documentos[j] != null) {

					nro++;

					documentWrapper respuesta = null;

					try {

						// A missing tipo-accion makes the equals call below throw before any
						// query, so the document goes to Invalidos.
						String docType 			= documentos[j].getTipoDocumento().getCodigo();
						String nroReferencia	= documentos[j].getDocXML().getAttribute("numero-referencia");
						String versionTpDoc		= documentos[j].getVersionTipoDocumento();
						String tpAccion			= documentos[j].getDocXML().getAttribute("tipo-accion");
						String nroEnc			= "";
						String idDoc			= documentos[j].getDocXML().getAttribute("id-documento-servidor");						
						
						//Verifica si es documento de referencia, si no lo es entonces
						//el mismo el numero de referencia de enc.
						if(tpAccion.equals("N")){
							
							//si es nuevo entonces directamente su nroref es enc							
							nroEnc = nroReferencia;
							
						}else{//tpAccion.equals("A") o "M"
							
							//si es alt o mod, para los docs que tienen soporte-nro-referencia-encabezado
							//leo sus referencias
							if(docType.equals("BL") || docType.equals("GA") || docType.equals("GTIME")) {
								
								// Maps the document type to the reference type to look for: BL to
								// MFTO, GA to MFTOA, GTIME to MFTOC.
								String tpDocRef = "";
								
								if(docType.equals("BL")){
									tpDocRef = "MFTO";
								}else if(docType.equals("GA")){
									tpDocRef = "MFTOA";
								} else {
									tpDocRef = "MFTOC";	
								}
								
								//le digo que obtenga el contenedor Referencias																	
								documentWrapper docW = documentos[j].getDocXML();																	
								
								// Without a Referencias container nroEnc stays empty, and the
								// query is still made with it.
								if(docW.existContainer("Referencias")){
									
									AttrContainer atc = docW.getContainer("Referencias");
									Enumeration enm = atc.getItems();	
									
									boolean existeRef = false;
									
									//Enumerate entre todos los items que existen
									while(enm.hasMoreElements()) {																				
										//obtengo el item para obtener sus propiedades	
										ContainerItem ci = (ContainerItem) enm.nextElement();																			
										//en prop me quedan todos los atributos del item (tipo-referencia/tipo-documento/numero)
										Properties prop = ci.getAttributes();
										
										//si el tipo de referencia es REF (referencia de enc) y el tpDocRef definido arriba
										//es decir, si son MFTO(B&L)/MFTOA(G&A)/MFTOC(G&T)
										if(prop.get("tipo-referencia").equals("REF") && prop.get("tipo-documento").equals(tpDocRef)){										
											//entonces leo el atributo llamado numero, y se lo cargo al nroEnc
											nroEnc = (String) prop.get("numero");										
											// The first REF item of the matching type wins; later
											// ones are not read.
											existeRef = true;
											break;

										}
									}
									//si se evalua el enumerator completo y no existe item necesario para el nroEnc, entonces
									if(!existeRef){                                  																  
										// Only reported; the query below still runs with an empty
										// nroEnc.
										p("\tError al consultar Pendientes: Documento " + nroReferencia + " sin marca <tipo-referencia> REF");														
									}							

								}else{
									p("\tError al consultar Pendientes: Documento " + nroReferencia + " sin marca <Referencias>");	
								}

							} else {
								// Other document types changed with A or M use their own reference
								// number as the header number.
								nroEnc = nroReferencia;
							}

						}

						//si es un BL nuevo y existe el id-documento-servidor entonces podremos enviarlo en la operacion consultar
						if(tpAccion.equals("N") && docType.equals("BL") && idDoc != null){														
							// Only new BL documents that already carry id-documento-servidor pass
							// it in the query.
							respuesta = serverSoap.consultaDocumento(docType, nroReferencia, conf.getUsuario(), conf.getPassword(), versionTpDoc, nroEnc, idDoc);					
						}else{
							respuesta = serverSoap.consultaDocumento(docType, nroReferencia, conf.getUsuario(), conf.getPassword(), versionTpDoc, nroEnc);							
						}
						
						// A missing state, Error or No Procesado leaves the document in
						// Pendientes; Desconocido moves it to Desconocidos; any other state is
						// taken as a final answer.
						String estado = respuesta.getAttribute("Estado");

						if (estado == null)
							p("\tExiste un error consultando estado del documento " + documentos[j].getFileSrc() + ": No hay un estado en la respuesta: " + respuesta);
						else{

							if (estado.equals("Error")) {
								String mensaje = respuesta.getAttribute("Mensaje");
								p("\tEl servidor " + conf.getUrl() + " reporta un error consultando por el estado del documento " + documentos[j].getFileSrc() + ": " + mensaje);
							} else {
								if (estado.equals("No Procesado")) {
									p("\t" + nro + ".- El documento " + documentos[j].getFileSrc() + " aun no ha sido procesado por el servidor");
								} else {
									if (estado.equals("Desconocido")) {
										p("\t" + nro + ".- Moviendo documento " + documentos[j].getFileSrc() + " desde Pendientes hacia Desconocidos");
										documentos[j].agregaItemControl("Validacion Documento Enviado", "Documento Desconocido");
										desconocidos.mueveDocumento(documentos[j], true);
									} else {
										//ya tenemos respuesta del server (aprobado o rechazado)

										AttrContainer cntDetalles = documentos[j].agregaItemControl("Respuesta recibida desde el servidor " + conf.getUrl(), estado);

										// Each received detail is copied into the document's
										// control item, so the stored document keeps the server's
										// explanation.
										AttrContainer cntDetallesRecibidos = respuesta.getContainer("Detalles");

										AttrContainer cntInstrucciones = null;
										ContainerItem instruccion = null;

										if (cntDetallesRecibidos != null) {

											for (int k = 0; k < cntDetallesRecibidos.size(); k++) {

												ContainerItem detalleRecibido = cntDetallesRecibidos.getItem(k);
												String tipoDetalle = detalleRecibido.getAttribute("tipo");
												String valorDetalle = detalleRecibido.getAttribute("valor");

												ContainerItem nuevoDetalle = cntDetalles.addItem();
												nuevoDetalle.setAttribute("tipo", tipoDetalle);
												nuevoDetalle.setAttribute("valor", valorDetalle);

												if (tipoDetalle.equals("Instruccion")) {

													// Instruccion values are name:value pairs split at
													// the first colon; for example tipo:bajar-documento
													// sets attribute tipo to bajar-documento. A missing
													// colon or an empty name (idx 0 or -1) is ignored.
													int idx = valorDetalle.indexOf(":");

													if (idx > 0) {

														// All pairs go into one item of a wrapper created on
														// first use, so at most one instruction is built per
														// response.
														if (instruccion == null) {
															documentWrapper docInstrucciones = new documentWrapper("instruccion", "1.0");
															cntInstrucciones = docInstrucciones.addContainer("instrucciones", "instruccion");
															instruccion = cntInstrucciones.addItem();
														}

														instruccion.setAttribute(valorDetalle.substring(0, idx), valorDetalle.substring(idx + 1));

													}
												} else {
													nuevoDetalle.setAttribute("tipo", tipoDetalle);
													nuevoDetalle.setAttribute("valor", valorDetalle);
												}

											}

										} else {
											// Missing details are only reported; the document is
											// still moved by the state below.
											pe("\tNo hay detalles en la respuesta:\n" + respuesta);
										}

										// Only Aprobado leads to Terminados; any other final state
										// goes to Rechazados.
										if (estado.equals("Aprobado")) {
																				
											//guarda el correlativo parcial si existe
											String corr = respuesta.getAttribute("correlativo-parcial");											
											// Only a non-empty value overwrites the document's
											// attribute.
											if(corr != null && !corr.equals("")){											
												documentos[j].getDocXML().setAttribute("correlativo-parcial", corr);												
											}

											//guarda el idservidor si existe (se realiza asi para activar el version real del doc)
											Long idServidor = respuesta.getLongAttribute("id-documento-servidor");
											// The id is also copied into the instruction as
											// id-documento, where procesaInstrucciones looks
											// first.
											if (idServidor != null) {
												
												//lo activo para que me lo deje escribir update
												documentos[j].getDocXML().activateVersionning();
												documentos[j].getDocXML().setLongAttribute("id-documento-servidor", idServidor);
												
												if (instruccion != null) {
													instruccion.setLongAttribute("id-documento", idServidor);
												}
											}
																						
											//El documento fue aprobado por lo tanto se mueve a Terminados
											//Se inicia el proceso de lectura de INSTRUCCIONES, si las hay
											p("\t" + nro + ".- Moviendo documento " + documentos[j].getFileSrc() + " desde Pendientes a Terminados");

											// Instructions run before the move and the response
											// save, so a failed download throws while the document
											// is still in Pendientes.
											procesaInstrucciones(conf, documentos[j], cntInstrucciones, "Confirmaci\u00c3\u00b3n de recepci\u00c3\u00b3n del documento " + documentos[j], documentos[j].getCarpeta());
											terminados.mueveDocumento(documentos[j]);
											grabaRespuesta(conf, respuesta, documentos[j]);

										} else {

											p("\t" + nro + ".- Moviendo documento " + documentos[j].getFileSrc() + " desde Pendientes a Rechazados");
											// Si fue rechazado, entonces se mueve a Rechazados
											rechazados.mueveDocumento(documentos[j]);
											grabaRespuesta(conf, respuesta, documentos[j]);
										}
									}
								}
							}
						}

					} catch (Exception E) {
						
						try {
							// A document that cannot be read or asked for moves to Invalidos; a
							// failure once the server has answered (the download of an approved
							// document, say) leaves it in Pendientes for the next query.
							if (respuesta != null) {
								pe("\tError en m\u00c3\u00a9todo procesaPendientes :" + E.getMessage());
								p("\t>>> El documento " + documentos[j].getFileSrc() + " queda en Pendientes");
							} else {
								// A null response means the failure came before or during the
								// query itself.
								invalidos.mueveDocumento(documentos[j], false);
								pe("\tError en m\u00c3\u00a9todo procesaPendientes :" + E.getMessage());
								p("\n\t>>> Moviendo documento " + documentos[j].getFileSrc() + " desde Pendientes a Invalidos");
							}
						} catch (Exception e2) {
							pe("Error en m\u00c3\u00a9todo procesaPendientes: " + e2.getMessage() + ", documento:" + documentos[j].getFileSrc());
						}
					}
				}
			}

		} else
			p("\tNo se encontraron archivos en SMS_Home\\xml\\pendientes");

	}

	/**
	 * Applies each instruction item whose tipo is jscript, cambia-atributo, bajar-documento or
	 * bajar-nuevo-documento, then saves the document to its source file. Both paths return false.
	 */
	private boolean procesaInstrucciones(Config conf, Documento documento, AttrContainer cntInstrucciones, String descNotificacion, CarpetaDoc enCarpeta) throws Exception {

		if (cntInstrucciones != null && cntInstrucciones.size() > 0) {

			for (int i = 0; i < cntInstrucciones.size(); i++) {

				ContainerItem instruccion = cntInstrucciones.getItem(i);
				Long idDocumento = instruccion.getLongAttribute("id-documento");
				
				// Falls back to id-documento-servidor when id-documento is absent.
				if(idDocumento == null) idDocumento = instruccion.getLongAttribute("id-documento-servidor");
				
				String tipoInstruccion = instruccion.getAttribute("tipo");
				
				boolean puedeAplicar = true;
				
				//solo se aplican estos tipos de instruccion
				if (!tipoInstruccion.equals("jscript") && !tipoInstruccion.equals("cambia-atributo") && !tipoInstruccion.equals("bajar-documento")
						&& !tipoInstruccion.equals("bajar-nuevo-documento")) {
					puedeAplicar = false;
				}

				if (puedeAplicar) {				
					
					if(documento != null){						
						documento.getDocXML().activateVersionning();
					}
					
					String NombreArchivo = documento.getNombreArchivo();
										
					// Positions are taken before the instruction runs because downloaded data may
					// replace tipo-accion; a name such as BL-M-12.xml gives sepM above 0 and
					// restores M.
					int sepM = NombreArchivo.lastIndexOf("-M-",NombreArchivo.length());
					int sepA = NombreArchivo.lastIndexOf("-A-",NombreArchivo.length());
					
					procesaInstruccion(conf, instruccion, documento, tipoInstruccion, descNotificacion);
					
					//luego de proced instr ya debo restablecer datos para save final
					if(sepM > 0) documento.getDocXML().setAttribute("tipo-accion", "M");
					if(sepA > 0) documento.getDocXML().setAttribute("tipo-accion", "A");
					
					
					if(documento != null){
						
						// Written to the document's source file after each applied instruction.
						documento.getDocXML().saveToFile(documento.getArchivoOrigen());
					}				
				}
			}

		} else
			return false;

		return false;
	}

	/**
	 * Only bajar-documento has an effect here; the other accepted types pass through without
	 * change.
	 */
	private void procesaInstruccion(Config conf, ContainerItem instruccion, Documento documento, String tipoInstruccion, String descNotificacion) throws Exception {
		
		if (tipoInstruccion.equals("bajar-documento")) {
			
			try {							
				
				// Captured before the downloaded data replaces the document, then put back if the
				// new data lacks it.
				Long idDocumentoServidor = documento.getDocXML().getLongAttribute("id-documento-servidor");
				documentWrapper nuevoDoc = serverSoap.getXMLDocumento(conf.getUsuario(), conf.getPassword(), documento);
				documento.getDocXML().setXMLOnlyData(nuevoDoc);
							
				//hay que leerlo ya fijado el version real !!
				if( documento.getDocXML().getLongAttribute("id-documento-servidor") == null && idDocumentoServidor != null){			
					
					documento.getDocXML().setLongAttribute("id-documento-servidor", idDocumentoServidor);
				}
				
			} catch (Exception e) {
				//Existe un error accediendo al servidor para obtener el documento: el documento
				//queda en Pendientes para la consulta siguiente
				throw e;
			}
		
		}
			
	}

	/**
	 * Saves the server response under xml/respuestas, creating the folder when needed; errors are
	 * printed and swallowed so the document move already done stands.
	 */
	private void grabaRespuesta(Config conf, documentWrapper respuesta, Documento documento) {

		File dir = new File(conf.getHome() + "/xml/respuestas");
		if (!dir.exists())
			dir.mkdirs();

		try {
			
			int i = 0;
			File f = null;

			// Picks the first free number: if respuesta-1-name exists, it tries respuesta-2-name,
			// and so on, so earlier responses are never overwritten.
			do {
				i++;
				f = new File(conf.getHome() + "/xml/respuestas/respuesta-" + i + "-" + documento.getNombreArchivo());
			} while (f.exists());

			respuesta.saveToFile(f);

		} catch (Exception E) {
			E.printStackTrace();
		}

	}

	/**
	 * Standard output, plus Util.creaLog when the static log flag is on.
	 */
	public static void p(String s) {
		System.out.println(s);
		if(log)
			Util.creaLog(s);
			
	}
	
	/**
	 * Same as p but writes to standard error.
	 */
	public static void pe(String s) {
		System.err.println(s);
		if(log)
			Util.creaLog(s);
	}

	/**
	 * Affects every later p and pe call.
	 */
	public static void setLog(boolean log) {
		Start.log = log;
	}
	/**
	 * Has no effect on an instance already constructed, since only init reads it.
	 */
	public static void setSms_home(String sms_home) {
		Start.sms_home = sms_home;
	}

}
