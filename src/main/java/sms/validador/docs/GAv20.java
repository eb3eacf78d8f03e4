/*
 * Reads a GA version 2.0 document from an XML file through documentWrapper and copies its header
 * attributes and named containers into a JAXB Documento tree. It validates that tree against the
 * ga.schema binding and, when it passes, writes it as formatted ISO-8859-1 XML under the mensajes
 * folder of Util.getPATH(), named after doc. All the work runs inside the constructor, so a caller
 * only builds the object and then reads isValid. When tipo-accion is N, the whole job goes to
 * AereoANUv20 and its result is copied. Each carga helper fills one section of the same Documento
 * and catches its own exceptions, so a failing section is left out instead of stopping the rest.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import ga.schema.Documento;
import ga.schema.DocumentoType;
import ga.schema.ObjectFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

public class GAv20{	
	/**
	 * Path of the input XML file, given to documentWrapper or, on the N branch, to AereoANUv20.
	 */
	private String file;
	/**
	 * Document name, used both as the output file name under mensajes and as the label in the log
	 * messages.
	 */
	private String doc;
	/**
	 * Outcome of the whole run. It stays false unless validation passes or AereoANUv20 reports
	 * valid, and it is reset to false if writing the output fails afterwards.
	 */
	private boolean valid=false;
	
	/**
	 * Parsing, validation and writing all happen here through init, so isValid has its final value
	 * as soon as construction returns; exceptions are logged rather than thrown to the caller.
	 */
	public GAv20(String file,String doc){
		this.file=file;
		this.doc=doc;
		init();
	}
	
	/**
	 * Builds the Documento in a fixed order: header attributes, then the nine sections, then
	 * validation and marshalling. The catch block tells failures apart by valid, which can only
	 * already be true when the exception came after validation, during writing.
	 */
	private void init(){
		
		try{
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();
			documentWrapper dw=new documentWrapper(new File(file));
			
			//Este if funciona como un Factory y que dependiendo del tipo (GA o
			// AEREO ANU) ejecutara el código correspondiente(otra clase).-
			if (!dw.getAttribute("tipo-accion").equals("N")){
				// Type and version are copied only when they are exactly GA and 2.0; any other
				// value leaves that field unset in the Documento.
				if (dw.getDocType().equals("GA")){
					documento.setTipo(dw.getDocType());
				}
				if (dw.getVersion().equals("2.0")){
					documento.setVersion(dw.getVersion());
				}
				// Optional attributes follow one pattern: skipped when absent or empty, otherwise
				// trimmed and set. The emptiness test runs before trimming, so a value made only
				// of spaces is set as an empty string.
				if (dw.existAttribute("tipo-accion"))
					if (!dw.getAttribute("tipo-accion").equals("")){
						documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
					}
				if (dw.existAttribute("numero-referencia"))
					if (!dw.getAttribute("numero-referencia").equals("")){
						documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
					}
				if (dw.existAttribute("total-bultos"))
					if (!dw.getAttribute("total-bultos").equals("")){
						documento.setTotalBultos(dw.getAttribute("total-bultos").trim());
					}
				if (dw.existAttribute("total-peso"))
					if (!dw.getAttribute("total-peso").equals("")){
						// Parsed as BigDecimal, so text such as 12,5 throws NumberFormatException.
						// That exception reaches the catch in init with valid still false and is
						// reported as an invalid structure.
						documento.setTotalPeso(new java.math.BigDecimal(dw.getAttribute("total-peso").trim()));
					}
				if (dw.existAttribute("unidad-peso"))
					if (!dw.getAttribute("unidad-peso").equals("")){
						documento.setUnidadPeso(dw.getAttribute("unidad-peso").trim());
					}
				// Unlike the neighbouring attributes, total-volumen and unidad-volumen are set
				// whenever they are present, even when empty.
				if (dw.existAttribute("total-volumen")){
					documento.setTotalVolumen(dw.getAttribute("total-volumen").trim());
				}
				if (dw.existAttribute("unidad-volumen")){
					documento.setUnidadVolumen(dw.getAttribute("unidad-volumen").trim());
				}
				if (dw.existAttribute("total-item"))
					if (!dw.getAttribute("total-item").equals("")){
						// Parsed as BigInteger, so a decimal such as 3.0 fails here just like a
						// bad total-peso.
						documento.setTotalItem(new java.math.BigInteger(dw.getAttribute("total-item").trim()));
					}
				if (dw.existAttribute("parcial"))
					if (!dw.getAttribute("parcial").equals("")){
						documento.setParcial(dw.getAttribute("parcial").trim());
						// correlativo-parcial is read only inside a non-empty parcial and kept
						// only when parcial is exactly S; with parcial N it is ignored even if
						// given.
						if (dw.existAttribute("correlativo-parcial"))
							if (!dw.getAttribute("correlativo-parcial").equals("")){
								if (dw.getAttribute("parcial").equals("S"))
									documento.setCorrelativoParcial(dw.getAttribute("correlativo-parcial").trim());
							}
					}
					
					// Each helper attaches its section only after building it completely, so a
					// helper that throws leaves its section absent and the next helper still runs.
					cargaOpTransporte(documento,dw);
					cargaParticipantes(documento,dw);
					cargaFechas(documento,dw);
					cargaLocaciones(documento,dw);
					cargaCargos(documento,dw);
					cargaItems(documento,dw);
					cargaTransbordos(documento,dw);
					cargaReferencias(documento,dw);
					cargaObservaciones(documento,dw);
					// JAXB 1.0 style validation of the finished tree. A false result skips
					// writing, and a thrown exception ends in the catch with valid still false.
					JAXBContext jc=JAXBContext.newInstance("ga.schema");
					Validator v = jc.createValidator();
					valid=v.validateRoot(documento);
					if (valid){
						javax.xml.bind.Marshaller m=jc.createMarshaller();
						// Uses the standard JAXB property names for output encoding and
						// indentation.
						m.setProperty("jaxb.encoding", "ISO-8859-1");
						m.setProperty("jaxb.formatted.output",Boolean.TRUE);
						// Creates the mensajes folder, including any missing parents, before the
						// write.
						if (!new File(Util.getPATH()+"/mensajes").exists())
							new File(Util.getPATH()+"/mensajes").mkdirs();
						String xml=Util.getPATH()+"/mensajes/"+this.doc;
						// Opening the stream this way overwrites any existing file with the same
						// doc name.
						java.io.FileOutputStream out=new java.io.FileOutputStream(xml);
						// The stream is closed even when marshal throws; that exception still
						// reaches the catch, where valid is already true.
						try{
							m.marshal(documento,out);
						}finally{
							out.close();
						}
					}
			}else{
				// Delegated case: AereoANUv20 receives the same file and doc, and its result
				// becomes this object's result.
				this.valid=(new AereoANUv20(this.file,this.doc).isValid());
			}
		}catch(Exception e){
			// valid false means the failure came from reading, building or validating the
			// document.
			if (!valid){
				Start.pe("\t=> ["+doc+"]: GA con Estructura Invalida.-");
				// When the exception text contains .Abort, only part of it is printed, from 19
				// characters after the start of .Abort up to but not including the last character.
				// For example, with .Abort at index 10 in a 60-character text, characters 29 to 58
				// are shown.
				if (e.toString().indexOf(".Abort")!=-1){
					String msgError = e.toString().substring(e.toString().indexOf(".Abort")+19, e.toString().length()-1);
					Start.pe("\t+ "+msgError);
				}else
					Start.pe("\t+ "+e.toString());
				// This only logs the message; the file itself is not moved by this class.
				Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
			}else{
				// valid true here means the exception came after validation, from creating the
				// folder or writing the file, so the run is turned back into a failure.
				Start.pe("\t=> ["+doc+"]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
				this.valid=false;
			}
		}
	}

	/**
	 * Copies only the first OpTransporte entry into a single Optransporte element and ignores any
	 * further entries. An empty container still yields an OpTransporte with no inner element.
	 */
	private void cargaOpTransporte(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("OpTransporte")){
				DocumentoType.OpTransporteType OpTranTp = objFactory.createDocumentoTypeOpTransporteType();
				AttrContainer atc=dw.getContainer("OpTransporte");
				Enumeration e=atc.getItems();
				if (e.hasMoreElements()){
					ContainerItem ci=(ContainerItem)e.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.OpTransporteType.OptransporteType opTranTp = objFactory.createDocumentoTypeOpTransporteTypeOptransporteType();
					if (prop.containsKey("sentido-operacion"))
						if (!prop.get("sentido-operacion").equals(""))
							opTranTp.setSentidoOperacion(String.valueOf(prop.get("sentido-operacion")).trim());
					if (prop.containsKey("tipo-operacion"))
						if (!prop.get("tipo-operacion").equals(""))
							opTranTp.setTipoOperacion(String.valueOf(prop.get("tipo-operacion")).trim());
					if (prop.containsKey("viaje"))
						if (!prop.get("viaje").equals(""))
							opTranTp.setViaje(String.valueOf(prop.get("viaje")).trim());
					OpTranTp.setOptransporte(opTranTp);
				}
				documento.setOpTransporte(OpTranTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each Participaciones entry becomes one Participacion, in enumeration order; an empty
	 * container yields an empty Participaciones.
	 */
	private void cargaParticipantes(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Participaciones")){
				DocumentoType.ParticipacionesType PartTp = objFactory.createDocumentoTypeParticipacionesType();
				AttrContainer atc=dw.getContainer("Participaciones");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.ParticipacionesType.ParticipacionType partTp = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
					if (prop.containsKey("nombre"))
						if (!prop.get("nombre").equals(""))
							partTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					if (prop.containsKey("nombres"))
						if (!prop.get("nombres").equals(""))
							partTp.setNombres(String.valueOf(prop.get("nombres")).trim());
					if (prop.containsKey("tipo-id"))
						if (!prop.get("tipo-id").equals(""))
							partTp.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
					if (prop.containsKey("valor-id"))
						if (!prop.get("valor-id").equals(""))
							partTp.setValorId(String.valueOf(prop.get("valor-id")).trim());
					PartTp.getParticipacion().add(partTp);						
			    }
				documento.setParticipaciones(PartTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Turns each Fechas entry into a nombre/valor pair; dates are copied as text, with no parsing.
	 */
	private void cargaFechas(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Fechas")){
				DocumentoType.FechasType FcTp = objFactory.createDocumentoTypeFechasType();
				AttrContainer atc=dw.getContainer("Fechas");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.FechasType.FechaType fcTp = objFactory.createDocumentoTypeFechasTypeFechaType();
					if (prop.containsKey("nombre"))
						if (!prop.get("nombre").equals(""))
							fcTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					if (prop.containsKey("valor"))
						if (!prop.get("valor").equals(""))
							fcTp.setValor(String.valueOf(prop.get("valor")).trim());
					FcTp.getFecha().add(fcTp);
			    }
				documento.setFechas(FcTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each Locaciones entry becomes a Locacion with codigo and nombre, in enumeration order.
	 */
	private void cargaLocaciones(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Locaciones")){
				DocumentoType.LocacionesType LocTp = objFactory.createDocumentoTypeLocacionesType();
				AttrContainer atc=dw.getContainer("Locaciones");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.LocacionesType.LocacionType locTp = objFactory.createDocumentoTypeLocacionesTypeLocacionType();
					if (prop.containsKey("codigo"))
						if (!prop.get("codigo").equals(""))
							locTp.setCodigo(String.valueOf(prop.get("codigo")).trim());
					if (prop.containsKey("nombre"))
						if (!prop.get("nombre").equals(""))
							locTp.setNombre(String.valueOf(prop.get("nombre")).trim());
				
					LocTp.getLocacion().add(locTp);
			    }
				documento.setLocaciones(LocTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}							

	/**
	 * Builds a single cargo even though Cargos holds a list. The first entry is taken without
	 * checking hasMoreElements, so this expects at least one entry; any exception from nextElement
	 * ends in the catch and leaves Cargos unset.
	 */
	private void cargaCargos(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Cargos")){
				DocumentoType.CargosType CarTp = objFactory.createDocumentoTypeCargosType();
				DocumentoType.CargosType.CargoType carTp = objFactory.createDocumentoTypeCargosTypeCargoType();
				AttrContainer atc=dw.getContainer("Cargos");
				Enumeration enm=atc.getItems();
				ContainerItem ci=(ContainerItem)enm.nextElement();
				Properties prop=ci.getAttributes();
				if (prop.containsKey("cond-pago"))
					if (!prop.get("cond-pago").equals(""))
						carTp.setCondPago(String.valueOf(prop.get("cond-pago")).trim());
				if (prop.containsKey("moneda"))
					if (!prop.get("moneda").equals(""))
						carTp.setMoneda(String.valueOf(prop.get("moneda")).trim());
				// monto stays text here, unlike the numeric weight fields.
				if (prop.containsKey("monto"))
					if (!prop.get("monto").equals(""))
						carTp.setMonto(String.valueOf(prop.get("monto")).trim());
				if (prop.containsKey("tipo-cargo"))
					if (!prop.get("tipo-cargo").equals(""))
						carTp.setTipoCargo(String.valueOf(prop.get("tipo-cargo")).trim());
				CarTp.getCargo().add(carTp);						
			    documento.setCargos(CarTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds one Item per entry, each with at most one ProdItem. A bad peso-bruto or ProdItem
	 * cantidad throws NumberFormatException, and because setItems runs last, the whole Items
	 * section is dropped, not just that entry.
	 */
	private void cargaItems(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Items")){
				DocumentoType.ItemsType ItTp = objFactory.createDocumentoTypeItemsType();
				AttrContainer atc=dw.getContainer("Items");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.ItemsType.ItemType itTp = objFactory.createDocumentoTypeItemsTypeItemType();
					if (prop.containsKey("cantidad"))
						if (!prop.get("cantidad").equals(""))
							itTp.setCantidad(String.valueOf(prop.get("cantidad")).trim());
					if (prop.containsKey("carga-peligrosa"))
						if (!prop.get("carga-peligrosa").equals(""))
							itTp.setCargaPeligrosa(String.valueOf(prop.get("carga-peligrosa")).trim());
					if (prop.containsKey("numero-item"))
						if (!prop.get("numero-item").equals(""))
							itTp.setNumeroItem(String.valueOf(prop.get("numero-item")).trim());
					if (prop.containsKey("peso-bruto"))
						if (!prop.get("peso-bruto").equals(""))
							itTp.setPesoBruto(new java.math.BigDecimal(String.valueOf(prop.get("peso-bruto")).trim()));
					if (prop.containsKey("unidad-peso"))
						if (!prop.get("unidad-peso").equals(""))
							itTp.setUnidadPeso(String.valueOf(prop.get("unidad-peso")).trim());
					if (prop.containsKey("unidad-volumen"))
						if (!prop.get("unidad-volumen").equals(""))
							itTp.setUnidadVolumen(String.valueOf(prop.get("unidad-volumen")).trim());
					if (prop.containsKey("volumen"))
						if (!prop.get("volumen").equals(""))
							itTp.setVolumen(String.valueOf(prop.get("volumen")).trim());
					// Reads only the first ProdItem entry and wraps it in a ProdItem holding a
					// one-element list. As in cargaCargos, that entry is taken without checking
					// that one exists.
					if (ci.existContainer("ProdItem")){
						AttrContainer atc2=ci.getContainer("ProdItem");
						Enumeration enum2=atc2.getItems();
						ContainerItem ci2=(ContainerItem)enum2.nextElement();
						Properties prop2=ci2.getAttributes();
						DocumentoType.ItemsType.ItemType.ProdItemType.ProditemType proditemTp = objFactory.createDocumentoTypeItemsTypeItemTypeProdItemTypeProditemType();
						if (prop2.containsKey("cantidad"))
							if (!prop2.get("cantidad").equals(""))
								proditemTp.setCantidad(new java.math.BigDecimal(String.valueOf(prop2.get("cantidad")).trim()));
						if (prop2.containsKey("descripcion"))
							if (!prop2.get("descripcion").equals(""))
								proditemTp.setDescripcion(String.valueOf(prop2.get("descripcion")).trim());
						if (prop2.containsKey("unidad-medida"))
							if (!prop2.get("unidad-medida").equals(""))
								proditemTp.setUnidadMedida(String.valueOf(prop2.get("unidad-medida")).trim());
						DocumentoType.ItemsType.ItemType.ProdItemType prodItemTp = objFactory.createDocumentoTypeItemsTypeItemTypeProdItemType();
						prodItemTp.getProditem().add(proditemTp);
						itTp.setProdItem(prodItemTp);
					}
			    ItTp.getItem().add(itTp);
			    }
				documento.setItems(ItTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}		

	/**
	 * Each Transbordos entry contributes only its cod-lugar; any other attribute on the entry is
	 * ignored.
	 */
	private void cargaTransbordos(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Transbordos")){
				DocumentoType.TransbordosType TranTp = objFactory.createDocumentoTypeTransbordosType();
				AttrContainer atc=dw.getContainer("Transbordos");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.TransbordosType.TransbordoType tranTp = objFactory.createDocumentoTypeTransbordosTypeTransbordoType();
					if (prop.containsKey("cod-lugar"))
						if (!prop.get("cod-lugar").equals(""))
							tranTp.setCodLugar(String.valueOf(prop.get("cod-lugar")).trim());
				
					TranTp.getTransbordo().add(tranTp);
			    }
				documento.setTransbordos(TranTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Each Referencias entry becomes one Referencia, and its fecha is copied as plain text.
	 */
	private void cargaReferencias(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Referencias")){
				DocumentoType.ReferenciasType RefTp = objFactory.createDocumentoTypeReferenciasType();
				AttrContainer atc=dw.getContainer("Referencias");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.ReferenciasType.ReferenciaType refTp = objFactory.createDocumentoTypeReferenciasTypeReferenciaType();
					if (prop.containsKey("fecha"))
						if (!prop.get("fecha").equals(""))
							refTp.setFecha(String.valueOf(prop.get("fecha")).trim());
					if (prop.containsKey("numero"))
						if (!prop.get("numero").equals(""))
							refTp.setNumero(String.valueOf(prop.get("numero")).trim());
					if (prop.containsKey("tipo-documento"))
						if (!prop.get("tipo-documento").equals(""))
							refTp.setTipoDocumento(String.valueOf(prop.get("tipo-documento")).trim());
					if (prop.containsKey("tipo-referencia"))
						if (!prop.get("tipo-referencia").equals(""))
							refTp.setTipoReferencia(String.valueOf(prop.get("tipo-referencia")).trim());
			    RefTp.getReferencia().add(refTp);
			    }
				documento.setReferencias(RefTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each Observaciones entry becomes one Observacion with contenido and nombre, in enumeration
	 * order.
	 */
	private void cargaObservaciones(Documento documento,documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if (dw.existContainer("Observaciones")){
				DocumentoType.ObservacionesType ObTp = objFactory.createDocumentoTypeObservacionesType();
				AttrContainer atc=dw.getContainer("Observaciones");
				Enumeration enm=atc.getItems();
				while (enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					DocumentoType.ObservacionesType.ObservacionType obTp = objFactory.createDocumentoTypeObservacionesTypeObservacionType();
					if (prop.containsKey("contenido"))
						if (!prop.get("contenido").equals(""))
							obTp.setContenido(String.valueOf(prop.get("contenido")).trim());
					if (prop.containsKey("nombre"))
						if (!prop.get("nombre").equals(""))
							obTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					ObTp.getObservacion().add(obTp);
			    }
				documento.setObservaciones(ObTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the result fixed during construction; false covers failures both before and after
	 * validation.
	 */
	public boolean isValid(){
		return this.valid;
	}
}
