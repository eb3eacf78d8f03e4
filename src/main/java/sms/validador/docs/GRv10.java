/*
 * Turns an input XML file, read through documentWrapper, into a "gr.schema" Documento, validates
 * it, and if it passes writes it as formatted ISO-8859-1 XML to the mensajes folder under
 * Util.getPATH() with the name given in doc. The constructor runs the whole chain: cargaRoot
 * copies the root attributes, cargaItems copies each entry of the Items container, and then the
 * validator result is stored in valid. The emisor value comes from conf/emisor.xml, not from the
 * input. Callers learn the outcome through isValid after construction, because failures are only
 * logged through Start.pe and never thrown.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import gr.schema.Documento;
import gr.schema.DocumentoType;
import gr.schema.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

public class GRv10 {

	private String file;
	private String doc;
	/**
	 * Ends true only when validation passed and the output file was written, because the catch
	 * resets it on any write failure.
	 */
	private boolean valid=false;
	
	/**
	 * The constructor does all the work; doc serves both as the output file name and as the label
	 * in log messages.
	 */
	public GRv10(String file, String doc){
		this.file=file;
		this.doc=doc;
		init();
	}
	
	private void init(){
		try{			
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento=objFactory.createDocumento();
			documentWrapper dw=new documentWrapper(new File(file));
			
			//PASO ELEMENTOS DEL CONTENEDOR ROOT
			cargaRoot(documento, dw);
			
			//PASO ITEMS DEL CONTENEDOR Items
			cargaItems(documento, dw);
						
			JAXBContext jc = JAXBContext.newInstance("gr.schema");
		    Validator v = jc.createValidator();
		    
		    // An invalid structure can surface as an exception here instead of a false return;
		    // either way valid stays false.
		    valid=v.validateRoot(documento);
		    
		    if(valid){
		    	Marshaller m = jc.createMarshaller();
			    m.setProperty("jaxb.encoding", "ISO-8859-1");
			    m.setProperty("jaxb.formatted.output", Boolean.TRUE); 
			    // The directory is created on first use, and an existing output file with the same
			    // name is overwritten.
			    if(!(new File(Util.getPATH()+"/mensajes")).exists())
			    	(new File(Util.getPATH()+"/mensajes")).mkdirs();
			    String xml=Util.getPATH()+"/mensajes/"+doc;
			    FileOutputStream out=new FileOutputStream(xml);
			    try{
			    	m.marshal( documento , out);
			    }finally{
			    	out.close();
			    }
		    }

		}catch(Exception e){
			// The value of valid tells where the failure happened: false means building or
			// validation failed, true means only the directory or file write failed.
			if(!valid){
				Start.pe("	=> ["+doc+"]: GR con Estructura Invalida.-");
				if(e.toString().indexOf(".Abort")!=-1){
					// The logged text runs from 19 characters past the first ".Abort" up to, but
					// not including, the last character of the exception string.
					String msgError=e.toString().substring(e.toString().indexOf(".Abort")+19, e.toString().length()-1);
					Start.pe("	+ "+msgError);
				}else{
					Start.pe("	+ "+e.toString());
				}
				// This only logs the move; no file is moved in this class.
				Start.pe("	=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
			}else{
				Start.pe("	=> ["+doc+"]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
				valid=false;
			}
		}
		
	}
	
	
	
	private void cargaRoot(Documento documento, documentWrapper dw){
		try{
			// Type and version are copied only when they are exactly "GR" and "1.0"; any other
			// value leaves the field unset for the validator to judge.
			if(dw.getDocType().equals("GR"))
				documento.setTipo(dw.getDocType());
			if(dw.getVersion().equals("1.0"))
				documento.setVersion(dw.getVersion());
			// The empty check runs before trim, so a whitespace-only value is stored as "" rather
			// than replaced by the default "I".
			if(dw.existAttribute("tipo-accion") && !dw.getAttribute("tipo-accion").equals(""))
				documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
			else
				documento.setTipoAccion("I");
			if(dw.existAttribute("nro-manifiesto") && !dw.getAttribute("nro-manifiesto").equals(""))
				documento.setNroManifiesto(dw.getAttribute("nro-manifiesto").trim());
			if(dw.existAttribute("fecha-recepcion") && !dw.getAttribute("fecha-recepcion").equals(""))
				documento.setFechaRecepcion(dw.getAttribute("fecha-recepcion").trim());
			if(dw.existAttribute("viaje_vuelo") && !dw.getAttribute("viaje_vuelo").equals(""))
				documento.setViajeVuelo(dw.getAttribute("viaje_vuelo").trim());
			if(dw.existAttribute("folio") && !dw.getAttribute("folio").equals(""))
				documento.setFolio(dw.getAttribute("folio").trim());
			if(dw.existAttribute("conocimiento-embarque") && !dw.getAttribute("conocimiento-embarque").equals(""))
				documento.setConocimientoEmbarque(dw.getAttribute("conocimiento-embarque").trim());
			if(dw.existAttribute("consignatario") && !dw.getAttribute("consignatario").equals(""))
				documento.setConsignatario(dw.getAttribute("consignatario").trim());
			// The emisor is always taken from configuration, even if the input carries one.
			documento.setEmisor(getRutEmisor());
			if(dw.existAttribute("pto-origen") && !dw.getAttribute("pto-origen").equals(""))
				documento.setPtoOrigen(dw.getAttribute("pto-origen").trim());
			if(dw.existAttribute("bultos-documentados") && !dw.getAttribute("bultos-documentados").equals(""))
				documento.setBultosDocumentados(dw.getAttribute("bultos-documentados").trim());
			if(dw.existAttribute("peso-documentado") && !dw.getAttribute("peso-documentado").equals(""))
				documento.setPesoDocumentado(dw.getAttribute("peso-documentado").trim());
			if(dw.existAttribute("bultos-verificados") && !dw.getAttribute("bultos-verificados").equals(""))
				documento.setBultosVerificados(dw.getAttribute("bultos-verificados").trim());
			if(dw.existAttribute("peso-verificado") && !dw.getAttribute("peso-verificado").equals(""))
				documento.setPesoVerificado(dw.getAttribute("peso-verificado").trim());
			if(dw.existAttribute("estado-bulto") && !dw.getAttribute("estado-bulto").equals(""))
				documento.setEstadoBulto(dw.getAttribute("estado-bulto").trim());
			
		}catch(Exception e){
			// Errors are printed and swallowed, so a partly filled documento still goes on to
			// validation.
			e.printStackTrace();
		}
	}
	
	
	private void cargaItems(Documento documento, documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		try{
			// Items is set only when the container exists; a container with no entries gives an
			// empty item list.
			if(dw.existContainer("Items")){
				DocumentoType.ItemsType items= objFactory.createDocumentoTypeItemsType();
				
				AttrContainer atc=dw.getContainer("Items");
				Enumeration enm=atc.getItems();
				while(enm.hasMoreElements()){
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop=ci.getAttributes();
					
					//CARGA ITEM
					DocumentoType.ItemsType.ItemType item=objFactory.createDocumentoTypeItemsTypeItemType();
					// Properties values are Objects, so they are compared with "" directly and
					// turned into text through String.valueOf before trimming.
					if(prop.containsKey("clase-bulto") && !prop.get("clase-bulto").equals(""))
						item.setClaseBulto(String.valueOf(prop.get("clase-bulto")).trim());
					if(prop.containsKey("cantidad") && !prop.get("cantidad").equals(""))
						item.setCantidad(String.valueOf(prop.get("cantidad")).trim());
					if(prop.containsKey("bodega") && !prop.get("bodega").equals(""))
						item.setBodega(String.valueOf(prop.get("bodega")).trim());
					if(prop.containsKey("ubicacion") && !prop.get("ubicacion").equals(""))
						item.setUbicacion(String.valueOf(prop.get("ubicacion")).trim());
					if(prop.containsKey("peso") && !prop.get("peso").equals(""))
						item.setPeso(String.valueOf(prop.get("peso")).trim());
					if(prop.containsKey("observacion") && !prop.get("observacion").equals(""))
						item.setObservacion(String.valueOf(prop.get("observacion")).trim());
					
					// Every entry is added, even one with none of the known attributes set.
					items.getItem().add(item);
				}
				documento.setItems(items);
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Reads conf/emisor.xml on every call and returns the trimmed ValorId, or "NO_DATA" when it is
	 * null, blank, or any read error occurs.
	 */
	private String getRutEmisor(){
		try{
			JAXBContext jc = JAXBContext.newInstance("emisor.schema");
			Unmarshaller u = jc.createUnmarshaller();
			FileInputStream in=new FileInputStream(Util.getPATH()+"/conf/emisor.xml");
			emisor.schema.Documento documento;
			try{
				documento =((emisor.schema.Documento) u.unmarshal(in));
			}finally{
				in.close();
			}
			if(documento.getValorId() == null || documento.getValorId().trim().equals(""))
				return "NO_DATA";
			else
				return documento.getValorId().trim();
		}catch(Exception e){
			e.printStackTrace();
		}
		return "NO_DATA";
	}
	
	public boolean isValid(){
		return valid;
	}
	
}
