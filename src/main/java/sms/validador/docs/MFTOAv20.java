/*
 * Reads an input XML file through documentWrapper, copies its attributes and containers into a
 * JAXB Documento tree, validates that tree and, when it passes, writes it as ISO-8859-1 XML under
 * the mensajes directory of Util.getPATH(). All work runs from the constructor, so isValid only
 * reports the result afterwards. Documents whose tipo-accion is "N" skip this path and take their
 * result from AereoANUv20 instead. Each carga method builds one section of the same Documento and
 * swallows its own exceptions, so a failing section is simply left unset and validation alone
 * decides the outcome.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import mftoa.schema.Documento;
import mftoa.schema.DocumentoType;
import mftoa.schema.ObjectFactory;

import sms.soap.Start;
import sms.util.Util;

public class MFTOAv20 {
	
	/**
	 * Path of the input XML file that documentWrapper reads.
	 */
	private String file;
	private String doc;				// Recibo el nombre del documento para escribirlo.
	/**
	 * Set by validateRoot or AereoANUv20, and forced back to false when an error occurs after a
	 * successful validation.
	 */
	private boolean valid = false;		// Estatus si es valido ono.

	/**
	 * Validation and writing happen here synchronously, so isValid returns the final answer as
	 * soon as construction ends.
	 */
	public MFTOAv20(String file, String doc) {
		super();
		this.file = file;
		this.doc = doc;
		init();
	}
	
	/**
	 * Metodo que validara el MFTOA.
	 *
	 */
	private void init()
	{
		try{
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();	
			documentWrapper dw = new documentWrapper(new File(file));
			/*
			 * Para poder sacar la informacion se tiene que cargar primero la clase via el documentWrapper
			 */
			//Valido que sea anulacion
			if(!dw.getAttribute("tipo-accion").equals("N"))
			{
					// Tipo and version are copied only when they equal the expected values; any
					// other value leaves the field unset for validateRoot to judge.
					if(dw.getDocType().equals("MFTOA"))
						documento.setTipo(dw.getDocType());
					if(dw.getVersion().equals("2.0"))
						documento.setVersion(dw.getVersion());
				// The empty check runs before trim, so a blank value such as "  " passes the check
				// and is stored as an empty string.
				if(dw.existAttribute("tipo-accion") && !dw.getAttribute("tipo-accion").equals(""))
					documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
				if(dw.existAttribute("numero-referencia") && !dw.getAttribute("numero-referencia").equals(""))
					documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
				if(dw.existAttribute("tipo-manifiesto") && !dw.getAttribute("tipo-manifiesto").equals(""))
					documento.setTipoManifiesto(dw.getAttribute("tipo-manifiesto").trim());
				if(dw.existAttribute("cond-carga") && !dw.getAttribute("cond-carga").equals(""))
					documento.setCondCarga(dw.getAttribute("cond-carga").trim());
				/*
				 * Cargamos la informacion del elemento con multiple-ec
				 */
				cargaOpTransporte(documento, dw);
				// Each loader fills a separate section of documento, so their order only affects
				// which stack traces print first.
				cargaFechas(documento, dw);
				cargaLocaciones(documento, dw);
				cargaParticipaciones(documento, dw);
				cargaObservaciones(documento, dw);
				/*
				 * Validaciones
				 */
				JAXBContext jc = JAXBContext.newInstance("mftoa.schema");
				// JAXB 1.0 validation API; a failure may return false or throw, and a throw is
				// caught below while valid is still false.
				Validator v = jc.createValidator();
				valid = v.validateRoot(documento);	
				
				if(valid)
				{
					Marshaller m = jc.createMarshaller();
					// Output uses ISO-8859-1 with indented formatting.
					m.setProperty("jaxb.encoding", "ISO-8859-1");
					m.setProperty("jaxb.formatted.output", Boolean.TRUE );	
					
					// The mensajes directory is created on first use, including any missing parent
					// directories.
					if(!(new File(Util.getPATH()+"/mensajes")).exists())
						(new File(Util.getPATH()+"/mensajes")).mkdirs();
					
					// The output file takes the same name as the input document, so an earlier
					// file of that name is overwritten.
					String xml = Util.getPATH()+"/mensajes/"+doc;
					// The stream is closed before the tag rename on the next step reads the same path.
					FileOutputStream out = new FileOutputStream( xml );
					try
					{
						m.marshal( documento, out );
					}
					finally
					{
						out.close();
					}
					
					//Cambio en archivo itinerary por itinerario
					Util.setNuevoTag("itinerary", "itinerario", xml);
				}
			}
			else
				valid = new AereoANUv20(file, doc).isValid();
		}catch(Exception e){
			// valid tells the two failure stages apart: still false means the failure came while
			// building or validating the document, true means validation passed but writing the
			// file failed.
			if(!valid)
			{
				Start.pe("\t=> ["+doc+"]: MFTOA con Estructura Invalida.-");
				// When the text contains ".Abort", the message printed starts 19 characters after
				// that marker and drops the final character of the exception text.
				if(e.toString().indexOf(".Abort") != -1)
				{
					String msgError = e.toString().substring(e.toString().indexOf(".Abort")+19, e.toString().length()-1);
					Start.pe("\t+ "+ msgError);
				}
				else
					Start.pe("\t+ "+e.toString());

				// Only reports the move; this method itself moves no file.
				Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
			}
			else
			{
				Start.pe("\t=> ["+doc+"]: Error manipulando archivo." +
						" Posiblemente no tiene permisos necesarios.-\n\n");
				// The written output can't be relied on, so the document is reported as invalid.
				valid = false;
			}
		}
	}
 	
	/**
	 * Metodo que cargara los datos del elemento OpTransporte al objeto documento.
	 * @param documento Clase de tipo <code>Documento</code>
	 * @param dw Clase de tipo <code>documentWrapper</code>
	 */
	private void cargaOpTransporte(Documento documento, documentWrapper dw)
	{
		// Each loader creates its own ObjectFactory; none are shared.
		ObjectFactory objFactory = new ObjectFactory();
		
		try{	
			// With no OpTransporte container, the section stays unset on documento.
			if(dw.existContainer("OpTransporte"))
			{
				DocumentoType.OpTransporteType OpTransTp = objFactory.createDocumentoTypeOpTransporteType();
				DocumentoType.OpTransporteType.OptransporteType opTransTp = objFactory.createDocumentoTypeOpTransporteTypeOptransporteType();
				DocumentoType.OpTransporteType.OptransporteType.ItinerarioType ItTp = objFactory.createDocumentoTypeOpTransporteTypeOptransporteTypeItinerarioType();
				
				AttrContainer atc = dw.getContainer("OpTransporte");
				Enumeration enm = atc.getItems();
				
				// Only the first OpTransporte item is read; an empty container makes nextElement
				// throw, which is printed below and leaves the section unset.
				ContainerItem ci = (ContainerItem)enm.nextElement();
				Properties prop = ci.getAttributes();
				
				if(prop.containsKey("registro-nave") && !prop.get("registro-nave").equals(""))
					opTransTp.setRegistroNave(String.valueOf(prop.get("registro-nave")).trim());
				
				if(prop.containsKey("viaje") && !prop.get("viaje").equals(""))
					opTransTp.setViaje(String.valueOf(prop.get("viaje")).trim());
				
				// Each Itinerario item becomes one itinerary entry, in enumeration order.
				AttrContainer atc2 = ci.getContainer("Itinerario");
				Enumeration enm2 = atc2.getItems();
				
				while(enm2.hasMoreElements())
				{
					ContainerItem ci2 = (ContainerItem)enm2.nextElement();
					Properties prop2 = ci2.getAttributes();
					
					DocumentoType.OpTransporteType.OptransporteType.ItinerarioType.ItineraryType itTp = objFactory.createDocumentoTypeOpTransporteTypeOptransporteTypeItinerarioTypeItineraryType();
					
					if(prop2.containsKey("lugar") && !prop2.get("lugar").equals(""))
						itTp.setLugar(String.valueOf(prop2.get("lugar")).trim());
					
					if(prop2.containsKey("secuencia") && !prop2.get("secuencia").equals(""))
						itTp.setSecuencia(new BigInteger(String.valueOf(prop2.get("secuencia")).trim()));
					
					ItTp.getItinerary().add(itTp);
				}
				
				// The three nested wrappers are linked from the inside out only after every
				// itinerary entry has been added, so a failure partway through attaches nothing.
				opTransTp.setItinerario(ItTp);
				OpTransTp.setOptransporte(opTransTp);
				documento.setOpTransporte(OpTransTp);
			}
		}catch(Exception e){
			// The error is printed and swallowed, so init goes on to the next loader.
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Metodo que cargara los datos del container <code>Fechas</code> al objeto documento.
	 * @param documento Clase de tipo <code>Documento</code>
	 * @param dw Clase de tipo <code>documentWrapper</code>
	 */
	private void cargaFechas(Documento documento, documentWrapper dw)
	{
		ObjectFactory objFactory = new ObjectFactory();
		
		try{
			if(dw.existContainer("Fechas"))
			{
				DocumentoType.FechasType FcTp = objFactory.createDocumentoTypeFechasType();
				
				AttrContainer atc = dw.getContainer("Fechas");
				Enumeration enm = atc.getItems();
				
				// Each Fechas item becomes one FechaType entry in enumeration order; a nombre or
				// valor that is missing or empty is left unset on that entry.
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.FechasType.FechaType fcTp = objFactory.createDocumentoTypeFechasTypeFechaType();
					
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						fcTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					if(prop.containsKey("valor") && !prop.get("valor").equals(""))
						fcTp.setValor(String.valueOf(prop.get("valor")).trim());
					
					FcTp.getFecha().add(fcTp);
				}

				// Set even when the container had no items, which leaves an empty Fechas wrapper.
				documento.setFechas(FcTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Metodo que cargara los datos del container <code>Locaciones</code> al objeto documento.
	 * @param documento Clase de tipo <code>Documento</code>
	 * @param dw Clase de tipo <code>documentWrapper</code>
	 */
	private void cargaLocaciones(Documento documento, documentWrapper dw)
	{
		ObjectFactory objFactory = new ObjectFactory();
		
		try{
			if(dw.existContainer("Locaciones"))
			{
				DocumentoType.LocacionesType LocTp = objFactory.createDocumentoTypeLocacionesType();
				
				AttrContainer atc = dw.getContainer("Locaciones");
				Enumeration enm = atc.getItems();
				
				// Each Locaciones item becomes one LocacionType entry holding codigo and nombre
				// when they are present and not empty.
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.LocacionesType.LocacionType locTp = objFactory.createDocumentoTypeLocacionesTypeLocacionType();
					
					if(prop.containsKey("codigo") && !prop.get("codigo").equals(""))
						locTp.setCodigo(String.valueOf(prop.get("codigo")).trim());
					
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						locTp.setNombre(String.valueOf(prop.get("nombre")).trim());

					LocTp.getLocacion().add(locTp);
				}

				// Set even when the container had no items.
				documento.setLocaciones(LocTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Metodo que cargara los datos del container <code>Participaciones</code> al objeto documento.
	 * @param documento Clase de tipo <code>Documento</code>
	 * @param dw Clase de tipo <code>documentWrapper</code>
	 */
	private void cargaParticipaciones(Documento documento, documentWrapper dw)
	{
		ObjectFactory objFactory = new ObjectFactory();
		
		try{
			if(dw.existContainer("Participaciones"))
			{
				DocumentoType.ParticipacionesType PartTp = objFactory.createDocumentoTypeParticipacionesType();
				
				AttrContainer atc = dw.getContainer("Participaciones");
				Enumeration enm = atc.getItems();
								
				// Each Participaciones item becomes one ParticipacionType entry; nombre, valor-id
				// and tipo-id are each optional.
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.ParticipacionesType.ParticipacionType partTp = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
					
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						partTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					if(prop.containsKey("valor-id") && !prop.get("valor-id").equals(""))
						partTp.setValorId(String.valueOf(prop.get("valor-id")).trim());
					
					if(prop.containsKey("tipo-id") && !prop.get("tipo-id").equals(""))
						partTp.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
					
					PartTp.getParticipacion().add(partTp);
				}

				// Set even when the container had no items.
				documento.setParticipaciones(PartTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Metodo que cargara los datos del container <code>Observaciones</code> al objeto documento.
	 * @param documento Clase de tipo <code>Documento</code>
	 * @param dw Clase de tipo <code>documentWrapper</code>
	 */
	private void cargaObservaciones(Documento documento, documentWrapper dw)
	{
		ObjectFactory objFactory = new ObjectFactory();
		
		try{
			if(dw.existContainer("Observaciones"))
			{
				DocumentoType.ObservacionesType ObTp = objFactory.createDocumentoTypeObservacionesType();
				
				AttrContainer atc = dw.getContainer("Observaciones");
				Enumeration enm = atc.getItems();
				
				// Each Observaciones item becomes one ObservacionType entry with optional
				// contenido and nombre.
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.ObservacionesType.ObservacionType obTp = objFactory.createDocumentoTypeObservacionesTypeObservacionType();
					
					if(prop.containsKey("contenido") && !prop.get("contenido").equals(""))
						obTp.setContenido(String.valueOf(prop.get("contenido")).trim());
					
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						obTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					ObTp.getObservacion().add(obTp);
				}
				// Set even when the container had no items.
				documento.setObservaciones(ObTp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	

	/**
	 * Metodo que regresara la validacion del MFTOA.
	 * @return <code>valid</code>
	 * @uml.property  name="valid"
	 */
	public boolean isValid() {
		// False when validation failed, when any error occurred, or when the cancellation path
		// returned false.
		return valid;
	}

}
