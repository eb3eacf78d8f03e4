/*
 * Reads an MFTOC source file through documentWrapper, copies its header attributes and item
 * containers into a JAXB Documento, and validates it with the mftoc.schema context. When the
 * document is valid, it writes it as formatted ISO-8859-1 XML, named after doc, in the mensajes
 * folder under Util.getPATH(). All the work runs from the constructor through init, which calls
 * the carga helpers on one shared Documento before validating. The result is kept in the valid
 * flag that isValid returns. Documents whose tipo-accion is "N" go to CourierANUv10 instead, and
 * errors are reported through Start.pe rather than thrown.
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

import mftoc.schema.Documento;
import mftoc.schema.DocumentoType;
import mftoc.schema.ObjectFactory;

import sms.soap.Start;
import sms.util.Util;

public class MFTOCv10 {
	/**
	 * Path of the source document that documentWrapper parses.
	 */
	private String file;
	/**
	 * Used both as the output file name under mensajes and as the label in log messages.
	 */
	private String doc;
	/**
	 * Set only by validateRoot or by CourierANUv10. The catch block in init reads it to tell a
	 * structural failure from a failure while writing output.
	 */
	private boolean valid = false;
	
	/**
	 * The whole conversion runs here, so isValid already holds the final answer when construction
	 * returns.
	 */
	public MFTOCv10( String file, String doc ) {
		this.file = file;
		this.doc  = doc;
		init();
	}


	private void init() {
		try {
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento  = objFactory.createDocumento();
	
			documentWrapper dw = new documentWrapper( new File( file) );
			
			// Any tipo-accion other than "N" is converted here. "N" falls through to the else
			// branch, which hands the file to CourierANUv10.
			if( !dw.getAttribute( "tipo-accion" ).equals( "N" ) ) {

			// Type and version are copied only when they equal "MFTOC" and "1.0" exactly.
			// Otherwise they stay unset and the schema validation below decides the outcome.
			if (dw.getDocType().equals("MFTOC"))
				documento.setTipo( dw.getDocType());
			if (dw.getVersion().equals("1.0"))
				documento.setVersion(dw.getVersion());

			// Empty attributes are skipped, so optional fields stay unset instead of holding empty
			// strings. Non-empty values are trimmed before they are stored.
			if (dw.existAttribute("login") && !dw.getAttribute("login").equals(""))
				documento.setLogin(dw.getAttribute("login").trim() );
			
			// A document without tipo-accion gets "I" as its action type.
			if( !dw.existAttribute( "tipo-accion" ))
				documento.setTipoAccion( "I" );
			else
				documento.setTipoAccion( dw.getAttribute( "tipo-accion").trim() );

			if( dw.existAttribute("numero-referencia") && !dw.getAttribute( "numero-referencia" ).equals("") )
				documento.setNumeroReferencia( dw.getAttribute( "numero-referencia" ).trim() );

			if( dw.existAttribute("tipo-manifiesto") && !dw.getAttribute( "tipo-manifiesto" ).equals("") )
				documento.setTipoManifiesto( dw.getAttribute( "tipo-manifiesto" ).trim() );

			// Each helper fills a separate section of the same Documento, and all of them must run
			// before validateRoot. Each helper catches its own exceptions, so a failing section is
			// left unset while the others are still loaded.
			cargaOpTransporte( documento, dw );
			cargaFechas( documento, dw );
			cargaLocaciones( documento, dw );
			cargaParticipaciones( documento, dw );
			cargaReferencias( documento, dw );
			cargaObservaciones( documento, dw );
			
			// Uses the JAXB 1 Validator API. validateRoot checks the whole Documento tree built
			// above.
			JAXBContext jc = JAXBContext.newInstance( "mftoc.schema" );
			Validator v = jc.createValidator();
			
			// A false result skips all output. A validation exception instead goes to the catch
			// block while valid is still false.
			valid = v.validateRoot( documento );
			if( valid ) {
				
				Marshaller m = jc.createMarshaller();
				// Output is written in ISO-8859-1 with indentation.
				m.setProperty(Marshaller.JAXB_ENCODING , "ISO-8859-1");
				m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT , true);

				// Creates the mensajes folder and any missing parents on first use.
				if( !(new File( Util.getPATH() + "/mensajes")).exists() )
					(new File( Util.getPATH() + "/mensajes")).mkdirs();
				
				String xml = Util.getPATH() + "/mensajes/" + doc;
				
				// The finally clause closes the stream even when marshal throws. That error then
				// reaches the catch block with valid already true.
				FileOutputStream out = new FileOutputStream( xml );
				try {
					m.marshal( documento, out );
				} finally {
					out.close();
				}
			}
			} else {
				valid = new CourierANUv10( file, doc ).isValid();
			}
			
		} catch (Exception e) {
			// When valid is false, the failure happened before or during validation, so it is
			// reported as an invalid structure.
			if( !valid ) {
				Start.pe( "\t=> [" + doc + "]: MFTOC con Estructura Invalida.-" );
				if( e.toString().indexOf( ".Abort" ) != -1 ) {
					// Keeps the text that starts 19 characters past ".Abort" and drops the
					// message's last character. For example, with ".Abort" at index 10 in a
					// 50-character string, characters 29 through 48 are printed.
					String msgError = e.toString().substring( e.toString().indexOf( ".Abort" ) + 19 , e.toString().length() - 1 );
		        	Start.pe( "\t+ " + msgError );
				}
				else
					Start.pe( "\t+ " + e.toString() );
				// This only logs the move; no file is moved in this class.
				Start.pe( "\t=> Moviendo documento [" + doc  + "] a [SMS_Home\\xml\\invalidos].-\n\n" );
			} else {
				// When valid is true, validation passed but creating the folder or writing the XML
				// failed. The flag is reset so callers see the document as not processed.
				Start.pe( "\t=> [" + doc + "]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n" );
				valid = false;
			}
		}
	}


	/**
	 * Reads only the first item of OpTransporte and wraps it in the OpTransporte element. An empty
	 * container makes nextElement throw NoSuchElementException, which is printed here and leaves
	 * the section unset.
	 */
	private void cargaOpTransporte(Documento documento, documentWrapper dw ) {
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if( dw.existContainer( "OpTransporte" ) ) {
				DocumentoType.OpTransporteType OpTransTp = objFactory.createDocumentoTypeOpTransporteType();
				DocumentoType.OpTransporteType.OptransporteType opTransTp = objFactory.createDocumentoTypeOpTransporteTypeOptransporteType();
				
				AttrContainer atc = dw.getContainer( "OpTransporte" );
				Enumeration enm = atc.getItems();
				ContainerItem ci = (ContainerItem)enm.nextElement();
				Properties prop = ci.getAttributes();
				// Properties.get returns Object, so String.valueOf converts the value before
				// trimming.
				if( prop.containsKey("numero-viaje") && !prop.get("numero-viaje").equals("") )		
					opTransTp.setNumeroViaje( String.valueOf( prop.get( "numero-viaje" ) ).trim() );
				if( prop.containsKey("via-transporte") && !prop.get("via-transporte").equals("") )
					opTransTp.setViaTransporte( String.valueOf( prop.get( "via-transporte" ) ).trim() );
				// The inner item must be attached to the wrapper before the wrapper is attached to
				// the document.
				OpTransTp.setOptransporte( opTransTp );	
				documento.setOpTransporte( OpTransTp );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	/**
	 * Adds one Fecha per container item, in enumeration order. An item is added even when both
	 * nombre and valor are missing or empty.
	 */
	private void cargaFechas(Documento documento, documentWrapper dw ) {
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if( dw.existContainer( "Fechas" ) ) {
				DocumentoType.FechasType FcTp = objFactory.createDocumentoTypeFechasType();
				AttrContainer atc = dw.getContainer( "Fechas" );
				Enumeration enm = atc.getItems();
				while ( enm.hasMoreElements() ) {
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.FechasType.FechaType fcTp = objFactory.createDocumentoTypeFechasTypeFechaType();
					if( prop.containsKey("nombre") && !prop.get("nombre").equals("") )
						fcTp.setNombre( String.valueOf( prop.get( "nombre" )).trim());
					if( prop.containsKey("valor") && !prop.get("valor").equals("") )
						fcTp.setValor( String.valueOf( prop.get( "valor" )).trim() );
					// The JAXB list is live, so adding to it is what stores the date in the
					// wrapper.
					FcTp.getFecha().add( fcTp );
				}
				documento.setFechas( FcTp );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	/**
	 * Same pattern as cargaFechas, with codigo, descripcion and nombre copied for each Locacion.
	 */
	private void cargaLocaciones(Documento documento, documentWrapper dw ) {
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if( dw.existContainer( "Locaciones" ) ) {
				DocumentoType.LocacionesType LocTp = objFactory.createDocumentoTypeLocacionesType();
				AttrContainer atc = dw.getContainer( "Locaciones" );
				Enumeration enm = atc.getItems();
				while ( enm.hasMoreElements() ) {
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.LocacionesType.LocacionType locTp = objFactory.createDocumentoTypeLocacionesTypeLocacionType();
					if( prop.containsKey("codigo") && !prop.get("codigo").equals("") )
						locTp.setCodigo( String.valueOf( prop.get( "codigo" )).trim());
					if( prop.containsKey("descripcion") && !prop.get("descripcion").equals("") )
						locTp.setDescripcion( String.valueOf( prop.get( "descripcion" )).trim());
					if( prop.containsKey("nombre") && !prop.get("nombre").equals("") )
						locTp.setNombre( String.valueOf( prop.get( "nombre" )).trim());
					LocTp.getLocacion().add( locTp );
				}
				documento.setLocaciones( LocTp );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	/**
	 * Builds one Participacion per item from up to seven optional attributes. Each attribute is
	 * set only when present and non-empty.
	 */
	private void cargaParticipaciones(Documento documento, documentWrapper dw ) {
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if( dw.existContainer( "Participaciones" ) ) {
				DocumentoType.ParticipacionesType PartTp = objFactory.createDocumentoTypeParticipacionesType();
				AttrContainer atc = dw.getContainer( "Participaciones" );
				Enumeration enm = atc.getItems();
				while( enm.hasMoreElements() ) {
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.ParticipacionesType.ParticipacionType partTp = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
					if( prop.containsKey( "codigo-pais" ) && !prop.get("codigo-pais").equals("") )
						partTp.setCodigoPais( String.valueOf( prop.get( "codigo-pais" )).trim());
					if( prop.containsKey( "direccion" ) && !prop.get("direccion").equals("") )
						partTp.setDireccion( String.valueOf( prop.get( "direccion" )).trim() );
					if( prop.containsKey( "nacion-id" ) && !prop.get("nacion-id").equals("") )
						partTp.setNacionId( String.valueOf( prop.get( "nacion-id" )).trim() );
					if( prop.containsKey( "nombre" ) && !prop.get("nombre").equals("") )						
						partTp.setNombre( String.valueOf( prop.get( "nombre" )).trim() );
					// "nombre" and "nombres" are separate attributes that map to separate setters.
					if( prop.containsKey( "nombres" ) && !prop.get("nombres").equals("") )
						partTp.setNombres( String.valueOf( prop.get( "nombres" )).trim() );
					if( prop.containsKey( "tipo-id" ) && !prop.get("tipo-id").equals("") )
						partTp.setTipoId( String.valueOf( prop.get( "tipo-id" )).trim() );
					if( prop.containsKey( "valor-id" ) && !prop.get("valor-id").equals("") )
						partTp.setValorId( String.valueOf( prop.get( "valor-id" )).trim() );
						
					PartTp.getParticipacion().add( partTp );
				}
				documento.setParticipaciones( PartTp );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	/**
	 * Builds one Referencia per item from up to nine optional attributes, checked the same way as
	 * the other sections.
	 */
	private void cargaReferencias(Documento documento, documentWrapper dw ) {
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if( dw.existContainer( "Referencias" ) ) {
				DocumentoType.ReferenciasType RefTp = objFactory.createDocumentoTypeReferenciasType();
				AttrContainer atc = dw.getContainer( "Referencias" );
				Enumeration enm = atc.getItems();
				while( enm.hasMoreElements() ) {
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.ReferenciasType.ReferenciaType refTp = objFactory.createDocumentoTypeReferenciasTypeReferenciaType();
					if( prop.containsKey("emisor") && !prop.get("emisor").equals("") )						
						refTp.setEmisor( String.valueOf( prop.get( "emisor" )).trim());
					if( prop.containsKey("fecha") && !prop.get("fecha").equals("") )						
						refTp.setFecha( String.valueOf( prop.get( "fecha" )).trim());
					if( prop.containsKey("nac-id-emisor") && !prop.get("nac-id-emisor").equals("") )						
						refTp.setNacIdEmisor( String.valueOf( prop.get( "nac-id-emisor" )).trim());
					if( prop.containsKey("numero") && !prop.get("numero").equals("") )						
						refTp.setNumero( String.valueOf( prop.get( "numero" )).trim());
					if( prop.containsKey("observaciones") && !prop.get("observaciones").equals("") )						
						refTp.setObservaciones( String.valueOf( prop.get( "observaciones" )).trim());
					if( prop.containsKey("tipo-documento") && !prop.get("tipo-documento").equals("") )						
						refTp.setTipoDocumento( String.valueOf( prop.get( "tipo-documento" )).trim());
					if( prop.containsKey("tipo-id-emisor") && !prop.get("tipo-id-emisor").equals("") )						
						refTp.setTipoIdEmisor( String.valueOf( prop.get( "tipo-id-emisor" )).trim());
					if( prop.containsKey("tipo-referencia") && !prop.get("tipo-referencia").equals("") )						
						refTp.setTipoReferencia( String.valueOf( prop.get( "tipo-referencia" )).trim());
					if( prop.containsKey("valor-id-emisor") && !prop.get("valor-id-emisor").equals("") )						
						refTp.setValorIdEmisor( String.valueOf( prop.get( "valor-id-emisor" )).trim());
					RefTp.getReferencia().add( refTp );
				}
				documento.setReferencias( RefTp );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	/**
	 * The wrapper is created before the existence check, but it is attached to the document only
	 * when Observaciones exists.
	 */
	private void cargaObservaciones(Documento documento, documentWrapper dw ) {
		ObjectFactory objFactory = new ObjectFactory();
		try {
			DocumentoType.ObservacionesType ObTp = objFactory.createDocumentoTypeObservacionesType();
			if( dw.existContainer( "Observaciones" ) ) {
				AttrContainer atc = dw.getContainer( "Observaciones" );
				Enumeration enm = atc.getItems();
				while (enm.hasMoreElements()) {
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.ObservacionesType.ObservacionType obTp = objFactory.createDocumentoTypeObservacionesTypeObservacionType();
					if( prop.containsKey("contenido") && !prop.get("contenido").equals("") )						
						obTp.setContenido( String.valueOf( prop.get( "contenido" )).trim());
					if( prop.containsKey("nombre") && !prop.get("nombre").equals("") )						
						obTp.setNombre( String.valueOf( prop.get( "nombre" )).trim());
					ObTp.getObservacion().add( obTp );
				}
				documento.setObservaciones( ObTp );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns false when construction hit any failure path, including a failure after successful
	 * validation.
	 */
	public boolean isValid() {
		return valid;
	}
}
