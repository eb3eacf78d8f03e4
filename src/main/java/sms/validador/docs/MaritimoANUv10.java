/*
 * Builds a maritimo.anulacion.schema Documento from an annulment input file read through
 * documentWrapper, checks it against that schema and, when it passes, writes it as ISO-8859-1
 * formatted XML into the mensajes folder under Util.getPATH(). The constructor does all the work:
 * init copies the top-level attributes, then cargaParticipantes and cargaObservaciones fill the
 * two optional sections before validation. MFTOv10 creates this class for input whose tipo-accion
 * is "N" and reads isValid.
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

import maritimo.anulacion.schema.Documento;
import maritimo.anulacion.schema.DocumentoType;
import maritimo.anulacion.schema.ObjectFactory;

import sms.soap.Start;
import sms.util.Util;

public class MaritimoANUv10 {
	private String file;
	private String doc;
	private boolean valid = false;
	
	/**
	 * All work happens here; callers read the outcome with isValid.
	 */
	public MaritimoANUv10(String file, String doc) {
		this.file = file;
		this.doc = doc;
		init();
	}

	/**
	 * Follows the MFTO order of attributes, sections, validation, then output only on success. In
	 * the catch block, valid tells a structural error from a file error.
	 */
	private void init() {
		
		try {
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();
			documentWrapper dw = new documentWrapper(new File(file));
			
			// Tipo is copied whatever type the wrapper reports; only the version is checked,
			// against "1.0".
			documento.setTipo(dw.getDocType());
			if(dw.getVersion().equals("1.0"))
				documento.setVersion(dw.getVersion());
			// Attributes are copied only when present and not empty, and they are trimmed on copy.
			if(dw.existAttribute("tipo-accion") 
				   && !dw.getAttribute("tipo-accion").equals(""))
				documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
			if(dw.existAttribute("id-documento-servidor") 
					   && !dw.getAttribute("id-documento-servidor").equals(""))
					documento.setIdDocumentoServidor(dw.getAttribute("id-documento-servidor").trim());
			if(dw.existAttribute("numero-referencia")
			   && !dw.getAttribute("numero-referencia").equals(""))
				documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
			
			cargaParticipantes(documento, dw);
			cargaObservaciones(documento, dw);

			// An exception from validateRoot leaves valid false and is reported as an invalid
			// structure.
			JAXBContext jc = JAXBContext.newInstance("maritimo.anulacion.schema");
			Validator v = jc.createValidator();
			valid = v.validateRoot(documento);
		
			if(valid){
				Marshaller m = jc.createMarshaller();
				m.setProperty("jaxb.encoding", "ISO-8859-1");
		    	m.setProperty("jaxb.formatted.output", Boolean.TRUE);

		    	// Output goes to mensajes under the doc name; the folder is created when missing,
		    	// and any file of that name is overwritten.
		    	if(!new File(Util.getPATH()+"/mensajes").exists())
		    		new File(Util.getPATH()+"/mensajes").mkdirs();
		    	String xml = Util.getPATH()+"/mensajes/"+doc;
		    	// As in MFTOv10, a marshalling error here falls through to the outer catch.
		    	// Because valid is already true, it is reported as a file-access error and valid
		    	// becomes false.
		    	FileOutputStream fileOut = new FileOutputStream(xml);
		    	try {
		    		m.marshal(documento, fileOut);
		    	} finally {
		    		fileOut.close();
		    	}
			}
		}catch (Exception e) {
			if(!valid){
				Start.pe("\t=> ["+doc+"]: Documento Maritimo de Anulacion con Estructura Invalida.-");
				// Prints the exception text from 19 characters past the start of ".Abort" up to
				// the character before the last, or the whole text when the marker is absent.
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
	 * Each Participaciones item supplies nombre, tipo-id and valor-id. The section is attached
	 * only after the loop, so an exception leaves it off.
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
					
					if(prop.containsKey("nombre")
					   && !prop.get("nombre").equals(""))
						partTp.setNombre(String.valueOf(prop.get("nombre")).trim());	
					if(prop.containsKey("tipo-id")
					   && !prop.get("tipo-id").equals(""))
						partTp.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
					if(prop.containsKey("valor-id")
					   && !prop.get("valor-id").equals(""))
						partTp.setValorId(String.valueOf(prop.get("valor-id")).trim());
	
					PartTp.setParticipacion(partTp);
				}
				documento.setParticipaciones(PartTp);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each Observaciones item becomes one nombre/contenido entry, appended in order; a failure
	 * leaves the section off the Documento.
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
	 * Returns the result fixed during construction.
	 */
	public boolean isValid() {
		return valid;
	}
	
}
