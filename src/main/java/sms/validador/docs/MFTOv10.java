/*
 * Turns an input manifest file, read through documentWrapper, into a JAXB mfto.schema Documento,
 * checks it against that schema and, when it passes, writes it as ISO-8859-1 formatted XML into
 * the mensajes folder under Util.getPATH(). The constructor does all the work: init copies the
 * top-level attributes, then each carga method fills one optional section of the same Documento
 * from the wrapper's container of that name. Input whose tipo-accion is "N" goes whole to
 * MaritimoANUv10 instead. Errors are reported through Start.pe, and callers read the outcome
 * afterwards with isValid.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import mfto.schema.Documento;
import mfto.schema.DocumentoType;
import mfto.schema.ObjectFactory;

import sms.soap.Start;
import sms.util.Util;

/**
 * Instances are single-use: the constructor runs the conversion once, and no method runs it again.
 */
public class MFTOv10 {
	/**
	 * Path of the input XML file, opened once in init.
	 */
	private String file;
	/**
	 * Name given to the output file under mensajes, and the label shown in every message.
	 */
	private String doc;
	/**
	 * Stays false until schema validation passes and is reset to false if the output step throws,
	 * so true means validated and written without an exception.
	 */
	private boolean valid = false;

/**
 * Runs the whole conversion before returning; init catches every Exception, so none reaches the
 * caller.
 */
public MFTOv10(String file, String doc) {
	this.file = file;
	this.doc = doc;
	init();
}

/**
 * Builds the Documento in a fixed order: top-level attributes, then the six sections, then
 * validation, then output only on success. The order matters because the catch block reads valid
 * at the moment of failure to tell a structural error (still false) from a file error (already
 * true).
 */
private void init() {
	
	try {
		ObjectFactory objFactory = new ObjectFactory();
		Documento documento = objFactory.createDocumento();
		documentWrapper dw = new documentWrapper(new File(file));
		
		// documents with tipo-accion "N" are handled by the annulment validator
		if(!dw.getAttribute("tipo-accion").equals("N")){
			// Tipo and version are copied only when they equal "MFTO" and "1.0"; otherwise they
			// stay unset and the validator sees the document without them.
			if(dw.getDocType().equals("MFTO"))
				documento.setTipo(dw.getDocType());
			if(dw.getVersion().equals("1.0"))
				documento.setVersion(dw.getVersion());
			// Each attribute below follows the same rule: it is copied only if present and not
			// empty, and it is trimmed on copy. Emptiness is tested before trimming, so a value of
			// "  " passes the test and is stored as an empty string.
			if(dw.existAttribute("tipo-accion") 
			   && !dw.getAttribute("tipo-accion").equals(""))
				documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
			if(dw.existAttribute("fecha-aceptacion-mfto")
			   && !dw.getAttribute("fecha-aceptacion-mfto").equals(""))
				documento.setFechaAceptacionMfto(dw.getAttribute("fecha-aceptacion-mfto").trim());
			if(dw.existAttribute("numero-referencia-original")
			   && !dw.getAttribute("numero-referencia-original").equals(""))
				documento.setNumeroReferenciaOriginal(dw.getAttribute("numero-referencia-original").trim());
			if(dw.existAttribute("numero-referencia")
			   && !dw.getAttribute("numero-referencia").equals(""))
				documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
			if(dw.existAttribute("tipo-manifiesto")
			   && !dw.getAttribute("tipo-manifiesto").equals(""))
				documento.setTipoManifiesto(dw.getAttribute("tipo-manifiesto").trim());
			if(dw.existAttribute("cond-carga")
			   && !dw.getAttribute("cond-carga").equals(""))
				documento.setCondCarga(dw.getAttribute("cond-carga").trim());
			if(dw.existAttribute("sitio-atraque")
			   && !dw.getAttribute("sitio-atraque").equals(""))
				documento.setSitioAtraque(dw.getAttribute("sitio-atraque").trim());
			
			// Each carga method catches its own exceptions, so a section that fails is left off
			// the Documento and processing still reaches validation.
			cargaOpTransporte(documento, dw);
			cargaFechas(documento, dw);
			cargaLocaciones(documento, dw);
			cargaParticipantes(documento, dw);
			cargaReferencias(documento, dw);
			cargaObservaciones(documento, dw);

			// An exception raised by validateRoot leaves valid false, so the catch block reports
			// it as an invalid structure.
			JAXBContext jc = JAXBContext.newInstance("mfto.schema");
			Validator v = jc.createValidator();
			valid = v.validateRoot(documento);
		
			if(valid){
				Marshaller m = jc.createMarshaller();
				m.setProperty("jaxb.encoding", "ISO-8859-1");
		    	m.setProperty("jaxb.formatted.output", Boolean.TRUE);
		    	// The mensajes folder is created when missing; the output file takes the doc name,
		    	// and FileOutputStream overwrites any existing file of that name.
		    	if(!new File(Util.getPATH()+"/mensajes").exists())
		    		new File(Util.getPATH()+"/mensajes").mkdirs();
		    	String xml = Util.getPATH()+"/mensajes/"+doc;
		    	FileOutputStream fileOut = new FileOutputStream(xml);
		    	try {
					// A marshalling error is printed and passed on to the outer catch, which reports
					// it as a file error and sets valid to false.
					m.marshal(documento, fileOut);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					// Flushing and closing in finally releases the file even when marshal throws.
					fileOut.flush();
					fileOut.close();
				}
				// Util.setNuevoTag runs only once the output file exists on disk, and it receives
				// the itinerary and itinerario tag names with that path.
				if(new File(xml).exists())
					Util.setNuevoTag("itinerary","itinerario",xml);
			}

		}else
			valid = (new MaritimoANUv10(file,doc)).isValid();
		
		
	}catch (Exception e) {
		// If valid is still false, the failure came before or during validation and the input is
		// reported as structurally invalid; if valid is true, the failure came while writing the
		// output.
		if(!valid){
			Start.pe("\t=> ["+doc+"]: MFTO con Estructura Invalida.-");
			// When the exception text contains ".Abort", only part of it is printed: from 19
			// characters past the start of that marker up to, but not including, the last
			// character.
			if(e.toString().indexOf(".Abort")!=-1){
				String msgError = e.toString().substring(e.toString().indexOf(".Abort")+19, e.toString().length()-1);
				Start.pe("\t+ "+msgError);
			}else
				Start.pe("\t+ "+e.toString());
			
			Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
		}else{
			Start.pe("\t=> ["+doc+"]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
			valid = false;
		}
	}

}


/**
 * Builds the three nested JAXB objects up front and attaches them only at the end, so any
 * exception on the way leaves OpTransporte unset. Only the first container item is read. An empty
 * container makes nextElement throw NoSuchElementException, which is caught below.
 */
private void cargaOpTransporte(Documento documento, documentWrapper dw){
	ObjectFactory objFactory = new ObjectFactory();
	try {
		if(dw.existContainer("OpTransporte")){
			DocumentoType.OpTransporteType OpTrTp = 
				objFactory.createDocumentoTypeOpTransporteType();
			DocumentoType.OpTransporteType.OptransporteType opTrTp = 
				objFactory.createDocumentoTypeOpTransporteTypeOptransporteType();
			DocumentoType.OpTransporteType.OptransporteType.ItinerarioType ItTp = 
				objFactory.createDocumentoTypeOpTransporteTypeOptransporteTypeItinerarioType();
			
			AttrContainer atc = dw.getContainer("OpTransporte");
			Enumeration enm = atc.getItems();
			// only the first OpTransporte item is used
			ContainerItem ci = (ContainerItem) enm.nextElement();
			Properties prop = ci.getAttributes();

			if(prop.containsKey("bandera-nave")
			   && !prop.get("bandera-nave").equals(""))
				opTrTp.setBanderaNave(String.valueOf(prop.get("bandera-nave")).trim());	
			if(prop.containsKey("nombre-nave")
			   && !prop.get("nombre-nave").equals(""))
				opTrTp.setNombreNave(String.valueOf(prop.get("nombre-nave")).trim());	
			if(prop.containsKey("registro-nave")
			   && !prop.get("registro-nave").equals(""))
				opTrTp.setRegistroNave(String.valueOf(prop.get("registro-nave")).trim());	
			if(prop.containsKey("servicio")
			   && !prop.get("servicio").equals(""))
				opTrTp.setServicio(String.valueOf(prop.get("servicio")).trim());	
			if(prop.containsKey("viaje")
			   && !prop.get("viaje").equals(""))
				opTrTp.setViaje(String.valueOf(prop.get("viaje")).trim());
			
			// Itinerario is optional inside the item; each of its items becomes one itinerary
			// entry, in enumeration order. A container that exists but has no items still attaches
			// an empty Itinerario.
			AttrContainer atc2 = ci.getContainer("Itinerario");
			if(atc2!=null){
				Enumeration enm2 = atc2.getItems();
				while(enm2.hasMoreElements()){
					ContainerItem ci2 = (ContainerItem) enm2.nextElement();
					Properties prop2 = ci2.getAttributes();
					DocumentoType.OpTransporteType.OptransporteType.ItinerarioType.ItineraryType itTp = 
						objFactory.createDocumentoTypeOpTransporteTypeOptransporteTypeItinerarioTypeItineraryType();
					if(prop2.containsKey("descripcion") 
			   		   && !prop2.get("descripcion").equals(""))
						itTp.setDescripcion(String.valueOf(prop2.get("descripcion")).trim());	
					if(prop2.containsKey("fecha-arribo") 
			   		   && !prop2.get("fecha-arribo").equals(""))
						itTp.setFechaArribo(String.valueOf(prop2.get("fecha-arribo")).trim());	
					if(prop2.containsKey("fecha-termino") 
			   		   && !prop2.get("fecha-termino").equals(""))
						itTp.setFechaTermino(String.valueOf(prop2.get("fecha-termino")).trim());	
					if(prop2.containsKey("lugar") 
			   		   && !prop2.get("lugar").equals(""))
						itTp.setLugar(String.valueOf(prop2.get("lugar")).trim());
					ItTp.getItinerary().add(itTp);
				}
				opTrTp.setItinerario(ItTp);
			}
			OpTrTp.setOptransporte(opTrTp);
			documento.setOpTransporte(OpTrTp);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Each Fechas item becomes one fecha entry with valor and nombre, kept in enumeration order; an
 * item with neither attribute still adds an empty entry.
 */
private void cargaFechas(Documento documento, documentWrapper dw){
	ObjectFactory objFactory = new ObjectFactory();
	try {
		if(dw.existContainer("Fechas")){
			DocumentoType.FechasType FcTp = 
				objFactory.createDocumentoTypeFechasType();
			AttrContainer atc = dw.getContainer("Fechas");
			Enumeration enm = atc.getItems();
			while (enm.hasMoreElements()) {
				ContainerItem ci = (ContainerItem) enm.nextElement();
				Properties prop = ci.getAttributes();
				DocumentoType.FechasType.FechaType fcTp = 
					objFactory.createDocumentoTypeFechasTypeFechaType();
				if(prop.containsKey("valor")
				   && !prop.get("valor").equals(""))
					fcTp.setValor(String.valueOf(prop.get("valor")).trim());	
				if(prop.containsKey("nombre")
				   && !prop.get("nombre").equals(""))
					fcTp.setNombre(String.valueOf(prop.get("nombre")).trim());
				FcTp.getFecha().add(fcTp);
			}
			documento.setFechas(FcTp);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Follows the same pattern as cargaFechas, with nombre, codigo and descripcion for each locacion.
 */
private void cargaLocaciones(Documento documento, documentWrapper dw){
	ObjectFactory objFactory = new ObjectFactory();
	try {
		if(dw.existContainer("Locaciones")){
			DocumentoType.LocacionesType LocTp = 
				objFactory.createDocumentoTypeLocacionesType();
			AttrContainer atc = dw.getContainer("Locaciones");
			Enumeration enm = atc.getItems();
			while (enm.hasMoreElements()) {
				ContainerItem ci = (ContainerItem) enm.nextElement();
				Properties prop = ci.getAttributes();
				DocumentoType.LocacionesType.LocacionType locTp = 
					objFactory.createDocumentoTypeLocacionesTypeLocacionType();
				
				if(prop.containsKey("nombre")
				   && !prop.get("nombre").equals(""))
					locTp.setNombre(String.valueOf(prop.get("nombre")).trim());	
				if(prop.containsKey("codigo")
				   && !prop.get("codigo").equals(""))
					locTp.setCodigo(String.valueOf(prop.get("codigo")).trim());
				if(prop.containsKey("descripcion")
				   && !prop.get("descripcion").equals(""))
					locTp.setDescripcion(String.valueOf(prop.get("descripcion")).trim());
				
				LocTp.getLocacion().add(locTp);
			}
			documento.setLocaciones(LocTp);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Reads the container named Participaciones; each item yields one participacion with up to seven
 * identity and address fields, in enumeration order.
 */
private void cargaParticipantes(Documento documento, documentWrapper dw){
	ObjectFactory objFactory = new ObjectFactory();
	try {
		if(dw.existContainer("Participaciones")){
			DocumentoType.ParticipacionesType PartTp = 
				objFactory.createDocumentoTypeParticipacionesType();
			AttrContainer atc = dw.getContainer("Participaciones");
			Enumeration enm = atc.getItems();
			while (enm.hasMoreElements()) {
				ContainerItem ci = (ContainerItem) enm.nextElement();
				Properties prop = ci.getAttributes();
				DocumentoType.ParticipacionesType.ParticipacionType partTp = 
					objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
				
				if(prop.containsKey("codigo-pais")
				   && !prop.get("codigo-pais").equals(""))
					partTp.setCodigoPais(String.valueOf(prop.get("codigo-pais")).trim());	
				if(prop.containsKey("direccion")
				   && !prop.get("direccion").equals(""))
					partTp.setDireccion(String.valueOf(prop.get("direccion")).trim());
				if(prop.containsKey("nacion-id")
				   && !prop.get("nacion-id").equals(""))
					partTp.setNacionId(String.valueOf(prop.get("nacion-id")).trim());
				if(prop.containsKey("nombre")
				   && !prop.get("nombre").equals(""))
					partTp.setNombre(String.valueOf(prop.get("nombre")).trim());
				if(prop.containsKey("nombres")
				   && !prop.get("nombres").equals(""))
					partTp.setNombres(String.valueOf(prop.get("nombres")).trim());
				if(prop.containsKey("tipo-id")
				   && !prop.get("tipo-id").equals(""))
					partTp.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
				if(prop.containsKey("valor-id")
				   && !prop.get("valor-id").equals(""))
					partTp.setValorId(String.valueOf(prop.get("valor-id")).trim());
				
				PartTp.getParticipacion().add(partTp);
			}
			documento.setParticipaciones(PartTp);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Copies up to eight fields per reference, emitter identity included, and appends them in
 * enumeration order.
 */
private void cargaReferencias(Documento documento, documentWrapper dw){
	ObjectFactory objFactory = new ObjectFactory();
	try {
		if(dw.existContainer("Referencias")){
			DocumentoType.ReferenciasType RefTp = 
				objFactory.createDocumentoTypeReferenciasType();
			DocumentoType.ReferenciasType.ReferenciaType refTp = 
				objFactory.createDocumentoTypeReferenciasTypeReferenciaType();
			
			AttrContainer atc = dw.getContainer("Referencias");
			Enumeration enm = atc.getItems();
			while (enm.hasMoreElements()) {
				
				ContainerItem ci = (ContainerItem) enm.nextElement();
				Properties prop = ci.getAttributes();

				// A new ReferenciaType is created on every pass, so each list entry is its own
				// object and is not shared with the previous pass.
				refTp = objFactory.createDocumentoTypeReferenciasTypeReferenciaType();
				if(prop.containsKey("tipo-referencia")
				   && !prop.get("tipo-referencia").equals(""))
					refTp.setTipoReferencia(String.valueOf(prop.get("tipo-referencia")).trim());	
				if(prop.containsKey("numero")
				   && !prop.get("numero").equals(""))
					refTp.setNumero(String.valueOf(prop.get("numero")).trim());
				if(prop.containsKey("fecha")
				   && !prop.get("fecha").equals(""))
					refTp.setFecha(String.valueOf(prop.get("fecha")).trim());
				if(prop.containsKey("valor-id-emisor")
				   && !prop.get("valor-id-emisor").equals(""))
					refTp.setValorIdEmisor(String.valueOf(prop.get("valor-id-emisor")).trim());
				if(prop.containsKey("tipo-id-emisor")
				   && !prop.get("tipo-id-emisor").equals(""))
					refTp.setTipoIdEmisor(String.valueOf(prop.get("tipo-id-emisor")).trim());
				if(prop.containsKey("nac-id-emisor")
				   && !prop.get("nac-id-emisor").equals(""))
					refTp.setNacIdEmisor(String.valueOf(prop.get("nac-id-emisor")).trim());
				if(prop.containsKey("emisor")
				   && !prop.get("emisor").equals(""))
					refTp.setEmisor(String.valueOf(prop.get("emisor")).trim());
				if(prop.containsKey("tipo-documento")
				   && !prop.get("tipo-documento").equals(""))
					refTp.setTipoDocumento(String.valueOf(prop.get("tipo-documento")).trim());
				
				RefTp.getReferencia().add(refTp);
			}
			documento.setReferencias(RefTp);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Each Observaciones item becomes one nombre/contenido entry, appended in order.
 */
private void cargaObservaciones(Documento documento, documentWrapper dw){
	ObjectFactory objFactory = new ObjectFactory();
	try {
		if(dw.existContainer("Observaciones")){
			DocumentoType.ObservacionesType ObTp = 
				objFactory.createDocumentoTypeObservacionesType();
			AttrContainer atc = dw.getContainer("Observaciones");
			Enumeration enm = atc.getItems();
			while (enm.hasMoreElements()) {
				ContainerItem ci = (ContainerItem) enm.nextElement();
				Properties prop = ci.getAttributes();
				DocumentoType.ObservacionesType.ObservacionType obTp = 
					objFactory.createDocumentoTypeObservacionesTypeObservacionType();
				if(prop.containsKey("nombre")
				   && !prop.get("nombre").equals(""))
					obTp.setNombre(String.valueOf(prop.get("nombre")).trim());	
				if(prop.containsKey("contenido")
				   && !prop.get("contenido").equals(""))
					obTp.setContenido(String.valueOf(prop.get("contenido")).trim());
				ObTp.getObservacion().add(obTp);
			}
			documento.setObservaciones(ObTp);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Returns the result fixed during construction; it never validates again.
 */
public boolean isValid() {
	return valid;
}

}
