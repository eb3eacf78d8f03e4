/*
 * Copies a document read through documentWrapper into the JAXB object model of the
 * aereo.anulacion.schema package, validates it against that model, and if it passes writes it out
 * under Util.getPATH()/mensajes with the given name. All the work happens in the constructor
 * through init. It fills the header attributes, then calls cargaFechas, cargaParticipantes and
 * cargaObservaciones on the same Documento before validating; isValid only reports the outcome.
 * Attribute values are trimmed, and empty ones are left unset.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import aereo.anulacion.schema.Documento;
import aereo.anulacion.schema.DocumentoType;
import aereo.anulacion.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

public class AereoANUv20 {
	
	private String file;
	private String doc;
	/**
	 * True only after validation passed and the output file was written; a failure while writing
	 * resets it to false.
	 */
	private boolean valid=false;
	
	
	public AereoANUv20(String file, String doc)
	{
		this.file=file;
		this.doc=doc;
		init();
	}
	
	private void init()
	{
		try
		{
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();
			
			documentWrapper dw=new documentWrapper(new File (file));			
			
			documento.setTipo(dw.getDocType());
			// The version is set only when it reads exactly 2.0; otherwise the field stays unset
			// on the JAXB object.
			if(dw.getVersion().equals("2.0"))documento.setVersion(dw.getVersion().trim());
			if(dw.existAttribute("tipo-accion"))
			  if(!dw.getAttribute("tipo-accion").equals(""))documento.setTipoAccion((dw.getAttribute("tipo-accion")).trim());
			if(dw.existAttribute("id-documento-servidor"))
			  if(!dw.getAttribute("id-documento-servidor").trim().equals(""))documento.setIdDocumentoServidor((dw.getAttribute("id-documento-servidor")).trim());
			if(dw.existAttribute("numero-referencia"))
			  if(!dw.getAttribute("numero-referencia").equals(""))
			  {
			  documento.setNumeroReferencia((dw.getAttribute("numero-referencia")).trim());
			  }  
			if(dw.existAttribute("correlativo-parcial"))
			  if(!dw.getAttribute("correlativo-parcial").equals(""))
			  {
			 documento.setCorrelativoParcial((dw.getAttribute("correlativo-parcial")).trim());
			 }
			if(dw.existAttribute("mftoa-ref"))
			  if(!dw.getAttribute("mftoa-ref").equals(""))
			  {
			 documento.setMftoaRef((dw.getAttribute("mftoa-ref")).trim());
			}
			
			// The three loaders catch their own exceptions, so a section that fails is left off
			// the document and validation still runs.
			cargaFechas(documento,dw);
			cargaParticipantes(documento,dw);
			cargaObservaciones(documento,dw);
			
			JAXBContext jc=JAXBContext.newInstance ("aereo.anulacion.schema");			
			Validator v=jc.createValidator ();
		
			
			// A false result skips the writing block and leaves valid false without raising an
			// exception.
			valid=v.validateRoot(documento);
			
			if(valid)
			{
				Marshaller m=jc.createMarshaller ();
				// The output is ISO-8859-1 and indented.
				m.setProperty("jaxb.encoding","ISO-8859-1");
				m.setProperty("jaxb.formatted.output",Boolean.TRUE);
				
			File fDoc = new File(Util.getPATH()+"/mensajes");
			if(!fDoc.exists())fDoc.mkdirs();
			String xml=Util.getPATH()+"/mensajes/"+doc;
			
			// Writes to mensajes/doc under Util.getPATH(), replacing any file already there; the
			// stream is closed even if marshalling throws.
			FileOutputStream out=new FileOutputStream(xml);
			try{
				m.marshal(documento,out);
			}finally{
				out.close();
			}
			}				
		}
		catch(Exception e)
		{
			// The value of valid shows where the failure happened: false means building or
			// validation threw, and true means marshalling or writing threw.
			if(!valid)
			{
				
				Start.pe("\t=> ["+doc+"]: Documento Aereo de Anulacion con Estructura Invalida.-");
				
				if(e.toString().indexOf(".Abort")!=-1)
				{
					// se descarta el prefijo de la excepcion de aborto y el ultimo caracter
					String msgError =e.toString().substring(e.toString().indexOf(".Abort")+19,e.toString().length()-1);
					Start.pe("\t+ "+msgError);
				}
				else
				{
					Start.pe("\t+ "+e.toString());
				}
				// Only a message is printed here; this class moves no file.
				Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-"+"\n\n");
			
			}
			else                             
			{
				Start.pe("\t=> ["+doc+"]: "+"Error manipulando archivo. Posiblemente no tiene permisos necesarios."+".-"+"\n\n");
				// Reset so that a document which could not be written is reported as not valid.
				valid=false;
			}
			
		}
	}
	
	
	

	/**
	 * Each item in the Fechas container becomes one FechaType with a trimmed nombre and valor. An
	 * exception before setFechas drops the whole section.
	 */
	private void cargaFechas(Documento documento, documentWrapper dw)
	{
		
		ObjectFactory objFactory = new ObjectFactory();
		
		try
		{
			if(dw.existContainer("Fechas"))
			{
				DocumentoType.FechasType  fechas = objFactory.createDocumentoTypeFechasType();
				AttrContainer atc = dw.getContainer("Fechas");		
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.FechasType.FechaType fecha =objFactory.createDocumentoTypeFechasTypeFechaType();
					if(prop.containsKey("nombre"))
							if(!prop.get("nombre").equals(""))
							{
								fecha.setNombre(String.valueOf(prop.get("nombre")).trim());
							}
					if(prop.containsKey("valor"))
						if(!prop.get("valor").equals(""))
						{
							fecha.setValor(String.valueOf(prop.get("valor")).trim());
						}
					fechas.getFecha().add(fecha);		
					
										
				}
				
				documento.setFechas(fechas);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
	}
	
	private void cargaParticipantes(Documento documento, documentWrapper dw)
	{
		
		ObjectFactory objFactory = new ObjectFactory();
		
		try
		{
			if(dw.existContainer("Participaciones"))
			{
				DocumentoType.ParticipacionesType  PartTp = objFactory.createDocumentoTypeParticipacionesType();
				AttrContainer atc = dw.getContainer("Participaciones");		
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{
					ContainerItem ci=(ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.ParticipacionesType.ParticipacionType partTp =objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
					if(prop.containsKey("nombre"))
							if(!prop.get("nombre").equals(""))
							{
								partTp.setNombre(String.valueOf(prop.get("nombre")).trim());
							}
					if(prop.containsKey("tipo-id"))
						if(!prop.get("tipo-id").equals(""))
						{
							partTp.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
						}
					if(prop.containsKey("valor-id"))
						if(!prop.get("valor-id").equals(""))
						{
							partTp.setValorId(String.valueOf(prop.get("valor-id")).trim());
						}
					if(prop.containsKey("nacion-id"))
						if(!prop.get("nacion-id").equals(""))
						{
							partTp.setNacionId(String.valueOf(prop.get("nacion-id")).trim());
						}
					// Unlike the Fechas and Observaciones loaders, each item goes through
					// setParticipacion instead of being added to a list.
					PartTp.setParticipacion(partTp);		
					
										
				}
				
				documento.setParticipaciones(PartTp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
	}
		
		/**
		 * Follows the same pattern as cargaFechas for the Observaciones container, using nombre
		 * and contenido.
		 */
		private void cargaObservaciones(Documento documento, documentWrapper dw)
		{
			
			ObjectFactory objFactory = new ObjectFactory();
			
			try
			{
				if(dw.existContainer("Observaciones"))
				{
					DocumentoType.ObservacionesType  ObTp = objFactory.createDocumentoTypeObservacionesType();
					AttrContainer atc = dw.getContainer("Observaciones");		
					Enumeration enm = atc.getItems();
					while(enm.hasMoreElements())
					{
						ContainerItem ci=(ContainerItem)enm.nextElement();
						Properties prop = ci.getAttributes();
						DocumentoType.ObservacionesType.ObservacionType obTp =objFactory.createDocumentoTypeObservacionesTypeObservacionType();
						if(prop.containsKey("nombre"))
								if(!prop.get("nombre").equals(""))
								{
									obTp.setNombre(String.valueOf(prop.get("nombre")).trim());
								}
						if(prop.containsKey("contenido"))
							if(!prop.get("contenido").equals(""))
							{
								obTp.setContenido(String.valueOf(prop.get("contenido")).trim());
							}
						
						ObTp.getObservacion().add(obTp);		
						
											
					}
					
					documento.setObservaciones(ObTp);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();	
			}
		}
			
			
	
	
	/**
	 * Returns the result computed once by the constructor; calling it does no new work.
	 */
	public boolean isValid()
	{
		return(valid);
	}
}
