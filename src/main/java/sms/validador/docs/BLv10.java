/*
 * Converts one BL XML file into a JAXB Documento tree, checks that tree against the bl.schema
 * binding and, if it passes, writes it back out as formatted ISO-8859-1 XML under
 * Util.getPATH()/mensajes with doc as the file name. All of this runs in the constructor through
 * init, which copies the root attributes and then calls one loader per section; the item loader in
 * turn uses helper builders for containers, seals, vehicles, equipment and IMO entries. Each
 * loader catches its own exceptions, so a section that fails to load is left off or set to null
 * rather than stopping the run. A document whose tipo-accion is "N" skips this path and is handed
 * to MaritimoANUv10 instead. The outcome is kept in valid and read through isValid.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import bl.schema.Documento;
import bl.schema.DocumentoType;
import bl.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

/**
 * Each instance does its whole job during construction, so after the constructor returns the only
 * useful call is isValid.
 */
public class BLv10
{
	/**
	 * Path of the source XML; init opens it through documentWrapper.
	 */
	private String file;
	/**
	 * Name given to the written output file, also used to tag every log line about this document.
	 */
	private String doc;
	/**
	 * Stays false until validation or the annulment delegate sets it; the catch block in init
	 * reads it to tell a structural failure (still false) from a failure while writing the output
	 * (already true).
	 */
	private boolean valid = false;

	/**
	 * Any Exception raised while loading, validating or writing is caught inside init, so callers
	 * learn the result only from isValid and the printed messages.
	 */
	public BLv10( String file, String doc )
	{
		this.file = file;
		this.doc = doc;
		// Both fields must be assigned before this call, because init reads file to load the input
		// and doc to name the output.
		init();
	}

	/**
	 * Carga desde XML a OBJETO.
	 */
	private void init()
	{
		// One try covers parsing, loading, validation and writing, so where an exception arises
		// decides which message the catch block prints.
		try
		{
			// ObjectFactory is the JAXB factory for bl.schema; the root and every nested object
			// below are created through it rather than with new.
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();

			// The wrapper parses the file once; every attribute and container read below comes
			// from this same instance.
			documentWrapper dw = new documentWrapper( new File( file ) );
			// Documento que no es de Anulacion.
			if( !dw.getAttribute( "tipo-accion" ).equals( "N" ) )
			{
				// ATRIBUTOS
				// Asigna atributos al "documento".
				if( dw.getDocType().equals( "BL" ) )
					documento.setTipo( dw.getDocType() );

				// Like the type check just above, the version is copied only when it is exactly
				// "1.0"; any other value leaves it unset on the tree, and validateRoot then judges
				// the tree without it.
				if( dw.getVersion().equals( "1.0" ) )
					documento.setVersion( dw.getVersion() );

				// The rule for every attribute here: copied only when present and not empty, and
				// trimmed on the way in. The empty check runs before trim, so a value of "   "
				// passes and is stored as "". The annulment test compares the untrimmed value, so
				// a tipo-accion of " N" comes down this branch and is stored here as "N".
				if( dw.existAttribute( "tipo-accion" ) && !dw.getAttribute( "tipo-accion" ).equals( "" ) )
					documento.setTipoAccion( dw.getAttribute( "tipo-accion" ).trim() );

				if( dw.existAttribute( "numero-referencia" ) && !dw.getAttribute( "numero-referencia" ).equals( "" ) )
					documento.setNumeroReferencia( dw.getAttribute( "numero-referencia" ).trim() );

				if( dw.existAttribute( "fecha-recepcion-bl" ) && !dw.getAttribute( "fecha-recepcion-bl" ).equals( "" ) )
					documento.setFechaRecepcionBl( dw.getAttribute( "fecha-recepcion-bl" ).trim() );

				if( dw.existAttribute( "service" ) && !dw.getAttribute( "service" ).equals( "" ) )
					documento.setService( dw.getAttribute( "service" ).trim() );

				if( dw.existAttribute( "tipo-servicio" ) && !dw.getAttribute( "tipo-servicio" ).equals( "" ) )
					documento.setTipoServicio( dw.getAttribute( "tipo-servicio" ).trim() );

				if( dw.existAttribute( "cond-transporte" ) && !dw.getAttribute( "cond-transporte" ).equals( "" ) )
					documento.setCondTransporte( dw.getAttribute( "cond-transporte" ).trim() );

				// Totals, weights and volumes go into the tree as text; no numeric parsing or
				// range check happens in this class.
				if( dw.existAttribute( "total-bultos" ) && !dw.getAttribute( "total-bultos" ).equals( "" ) )
					documento.setTotalBultos( dw.getAttribute( "total-bultos" ).trim() );

				if( dw.existAttribute( "total-peso" ) && !dw.getAttribute( "total-peso" ).equals( "" ) )
					documento.setTotalPeso( dw.getAttribute( "total-peso" ).trim() );

				if( dw.existAttribute( "unidad-peso" ) && !dw.getAttribute( "unidad-peso" ).equals( "" ) )
					documento.setUnidadPeso( dw.getAttribute( "unidad-peso" ).trim() );

				if( dw.existAttribute( "total-volumen" ) && !dw.getAttribute( "total-volumen" ).equals( "" ) )
					documento.setTotalVolumen( dw.getAttribute( "total-volumen" ).trim() );

				if( dw.existAttribute( "unidad-volumen" ) && !dw.getAttribute( "unidad-volumen" ).equals( "" ) )
					documento.setUnidadVolumen( dw.getAttribute( "unidad-volumen" ).trim() );

				if( dw.existAttribute( "total-item" ) && !dw.getAttribute( "total-item" ).equals( "" ) )
					documento.setTotalItem( dw.getAttribute( "total-item" ).trim() );

				// Carga sub-elementos.
				cargaOpTransporte( documento, dw );
				// These loaders each fill one section of the root and do not depend on each
				// other's results. Because each swallows its own exceptions, a failure in one
				// still lets the rest run, and the validation below sees whatever was loaded.
				cargaFlete( documento, dw );
				cargaFechas( documento, dw );
				cargaLocaciones( documento, dw );
				cargaParticipantes( documento, dw );
				cargaTransbordos( documento, dw );
				cargaItems( documento, dw );
				cargaReferencias( documento, dw );
				cargaObservaciones( documento, dw );

				// The context covers the whole bl.schema package and is built fresh for each
				// document; the validator and marshaller below both come from it.
				JAXBContext jc = JAXBContext.newInstance( "bl.schema" );
				// Valida el Objeto en memoria.
				Validator v = jc.createValidator();
				// A false result skips writing. An exception thrown here reaches the catch block
				// with valid still false, so it is reported as an invalid structure.
				valid = v.validateRoot( documento );

				// Only a tree that passed validation is written; when validation fails nothing is
				// created on disk and valid stays false.
				if( valid )
				{
					// The marshaller is set to ISO-8859-1 with indented output before anything is
					// written, so the file's declared encoding matches its bytes.
					Marshaller m = jc.createMarshaller();
					// Setea la codificación en la que se debe crear el XML.
					m.setProperty( "jaxb.encoding", "ISO-8859-1" );
					// Setea el formato de salida a bonito.
					m.setProperty( "jaxb.formatted.output", Boolean.TRUE );

					// Creates the mensajes folder and any missing parents on first use. The mkdirs
					// result is not checked; if the folder still cannot be created, the
					// FileOutputStream below throws with valid already true, and the catch block
					// reports a file error and resets valid to false.
					if( !( new File( Util.getPATH() + "/mensajes" ) ).exists() )
						( new File( Util.getPATH() + "/mensajes" ) ).mkdirs();

					// The output keeps the name passed in as doc; an existing file of that name is
					// truncated and overwritten by the stream opened below.
					String xml = Util.getPATH() + "/mensajes/" + doc;

					// Guarda el contenido del Objeto en un Archivo.
					FileOutputStream out = new FileOutputStream( xml );
					// The finally closes the stream whether or not marshal succeeds. A marshal
					// failure then reaches the catch with valid true and is logged as a file
					// error, not as an invalid structure.
					try
					{
						// Writes the validated tree, including every section the loaders set, to
						// the open stream.
						m.marshal( documento, out );
					}
					finally
					{
						out.close();
					}
				}
			}
			// Documento de Anulacion.
			else
			{
				// The annulment delegate does its own loading and writing; this class only adopts
				// its isValid result and builds no tree of its own.
				valid = ( new MaritimoANUv10( file, doc ) ).isValid();
			}
		}
		catch( Exception e )
		{
			// valid is still false here when the failure came before or during validation, so the
			// document is reported as structurally invalid; true means validation passed and the
			// failure came while writing.
			if( !valid )
			{
				Start.pe( "\t=> [" + doc + "]: BL con Estructura Invalida.-" );
				// When the exception text contains ".Abort", only a slice of it is printed: from
				// 19 characters past the start of the match up to but not including the last
				// character. For a match at index 10, the slice runs from index 29 to length minus
				// 1. The text must run far enough past the match, otherwise substring throws from
				// inside this catch block and that exception leaves the constructor.
				if( e.toString().indexOf( ".Abort" ) != -1 )
				{
					String msgError = e.toString().substring( ( ( e.toString().indexOf( ".Abort" ) ) + 19 ), e.toString().length() - 1 );
					Start.pe( "\t+ " + msgError );
				}
				else
				{
					// With no ".Abort" marker the full exception text is printed as the reason.
					Start.pe( "\t+ " + e.toString() );
				}
				Start.pe( "\t=> Moviendo documento [" + doc + "] a [SMS_Home\\xml\\invalidos].-\n\n" );
			}
			else
			{
				// Validation had passed, so this failure came from creating the folder, opening
				// the file or marshalling. valid is reset on the next line so callers still treat
				// the document as failed.
				Start.pe( "\t=> [" + doc + "]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n" );
				valid = false;
			}
		}
	}

	/**
	 * Reads only the first item of the OpTransporte container. If the container holds no items,
	 * nextElement throws NoSuchElementException, which is printed and leaves the transport section
	 * unset on the root.
	 */
	private void cargaOpTransporte( Documento documento, documentWrapper dw )
	{
		// A fresh factory per loader; the loaders share no state other than the root and the
		// wrapper passed in.
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "OpTransporte" ) )
			{
				// Two objects whose names differ only by case: OpTrTp is the outer section and
				// opTrTp the inner element that gets the ship attributes.
				DocumentoType.OpTransporteType OpTrTp = objFactory.createDocumentoTypeOpTransporteType();
				DocumentoType.OpTransporteType.OptransporteType opTrTp = objFactory.createDocumentoTypeOpTransporteTypeOptransporteType();

				AttrContainer atc = dw.getContainer( "OpTransporte" );
				Enumeration enm = atc.getItems();
				// Solo se considera el primer elemento.
				ContainerItem ci = ( ContainerItem ) enm.nextElement();

				// Properties values are Objects; each is turned into text with String.valueOf
				// before trimming, and the equals("") check matches only empty String values.
				Properties prop = ci.getAttributes();

				// Asigna atributos al elemento "optransporteType".
				if( prop.containsKey( "nombre-nave" ) && !prop.get( "nombre-nave" ).equals( "" ) )
					opTrTp.setNombreNave( String.valueOf( prop.get( "nombre-nave" ) ).trim() );

				// Same copy rule as the root attributes: present and non-empty, then trimmed.
				if( prop.containsKey( "sentido-operacion" ) && !prop.get( "sentido-operacion" ).equals( "" ) )
					opTrTp.setSentidoOperacion( String.valueOf( prop.get( "sentido-operacion" ) ).trim() );

				// The inner element is attached to the outer one, and the outer one to the root,
				// only after both attributes are copied; an exception before this point leaves the
				// root without the section.
				OpTrTp.setOptransporte( opTrTp );
				documento.setOpTransporte( OpTrTp );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as the transport loader: only the first item of Flete is read, and an empty
	 * container throws, is printed, and leaves the freight section unset.
	 */
	private void cargaFlete( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Flete" ) )
			{
				// flete is the outer section and fpFlete the payment-form element inside it that
				// receives tipo and descripcion.
				DocumentoType.FleteType flete = objFactory.createDocumentoTypeFleteType();
				DocumentoType.FleteType.FormaPagoFleteType fpFlete = objFactory.createDocumentoTypeFleteTypeFormaPagoFleteType();

				AttrContainer atc = dw.getContainer( "Flete" );
				Enumeration enm = atc.getItems();
				// Solo se considera el primer elemento.
				ContainerItem ci = ( ContainerItem ) enm.nextElement();

				Properties prop = ci.getAttributes();

				// Asigna atributos al elemento "FormaPagoFleteType".
				if( prop.containsKey( "tipo" ) && !prop.get( "tipo" ).equals( "" ) )
					fpFlete.setTipo( String.valueOf( prop.get( "tipo" ) ).trim() );

				if( prop.containsKey( "descripcion" ) && !prop.get( "descripcion" ).equals( "" ) )
					fpFlete.setDescripcion( String.valueOf( prop.get( "descripcion" ) ).trim() );

				flete.setFormaPagoFlete( fpFlete );
				documento.setFlete( flete );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Turns every item of the Fechas container into one FechaType with a name and value, in the
	 * enumeration's order.
	 */
	private void cargaFechas( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Fechas" ) )
			{
				// A container with zero items still yields an empty FechasType that is set on the
				// root, unlike the nested builders further down, which return null when empty.
				DocumentoType.FechasType FcTp = objFactory.createDocumentoTypeFechasType();

				AttrContainer atc = dw.getContainer( "Fechas" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					// A new object per item, so list entries never share fields.
					DocumentoType.FechasType.FechaType fcTp = objFactory.createDocumentoTypeFechasTypeFechaType();

					// Asigna atributos al elemento "FechaType".
					if( prop.containsKey( "nombre" ) && !prop.get( "nombre" ).equals( "" ) )
						fcTp.setNombre( String.valueOf( prop.get( "nombre" ) ).trim() );

					if( prop.containsKey( "valor" ) && !prop.get( "valor" ).equals( "" ) )
						fcTp.setValor( String.valueOf( prop.get( "valor" ) ).trim() );

					// Ingresa el elemento en la lista de "Fecha".
					FcTp.getFecha().add( fcTp );
				}
				// Asigna la lista de Fechas al elemento "FechasType".
				documento.setFechas( FcTp );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same loop shape as the date loader: one LocacionType per item of Locaciones, each with name,
	 * code and description when present.
	 */
	private void cargaLocaciones( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Locaciones" ) )
			{
				DocumentoType.LocacionesType LocTp = objFactory.createDocumentoTypeLocacionesType();

				AttrContainer atc = dw.getContainer( "Locaciones" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					DocumentoType.LocacionesType.LocacionType locTp = objFactory.createDocumentoTypeLocacionesTypeLocacionType();

					// Asigna atributos al elemento "LocacionType".
					if( prop.containsKey( "nombre" ) && !prop.get( "nombre" ).equals( "" ) )
						locTp.setNombre( String.valueOf( prop.get( "nombre" ) ).trim() );

					if( prop.containsKey( "codigo" ) && !prop.get( "codigo" ).equals( "" ) )
						locTp.setCodigo( String.valueOf( prop.get( "codigo" ) ).trim() );

					if( prop.containsKey( "descripcion" ) && !prop.get( "descripcion" ).equals( "" ) )
						locTp.setDescripcion( String.valueOf( prop.get( "descripcion" ) ).trim() );

					// Ingresa el elemento en la lista de "Locacion".
					LocTp.getLocacion().add( locTp );
				}
				// Asigna la lista de Locaciones al elemento "LocacionesType".
				documento.setLocaciones( LocTp );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the Participaciones container; each item becomes one ParticipacionType with up to ten
	 * optional attributes, copied under the same present, non-empty and trimmed rule.
	 */
	private void cargaParticipantes( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Participaciones" ) )
			{
				DocumentoType.ParticipacionesType PartTp = objFactory.createDocumentoTypeParticipacionesType();

				AttrContainer atc = dw.getContainer( "Participaciones" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					DocumentoType.ParticipacionesType.ParticipacionType partTp = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();

					// Asigna atributos al elemento "ParticipacionType".
					if( prop.containsKey( "nacion-id" ) && !prop.get( "nacion-id" ).equals( "" ) )
						partTp.setNacionId( String.valueOf( prop.get( "nacion-id" ) ).trim() );

					if( prop.containsKey( "nombre" ) && !prop.get( "nombre" ).equals( "" ) )
						partTp.setNombre( String.valueOf( prop.get( "nombre" ) ).trim() );

					if( prop.containsKey( "nombres" ) && !prop.get( "nombres" ).equals( "" ) )
						partTp.setNombres( String.valueOf( prop.get( "nombres" ) ).trim() );

					if( prop.containsKey( "tipo-id" ) && !prop.get( "tipo-id" ).equals( "" ) )
						partTp.setTipoId( String.valueOf( prop.get( "tipo-id" ) ).trim() );

					if( prop.containsKey( "valor-id" ) && !prop.get( "valor-id" ).equals( "" ) )
						partTp.setValorId( String.valueOf( prop.get( "valor-id" ) ).trim() );

					if( prop.containsKey( "codigo-almacen" ) && !prop.get( "codigo-almacen" ).equals( "" ) )
						partTp.setCodigoAlmacen( String.valueOf( prop.get( "codigo-almacen" ) ).trim() );

					if( prop.containsKey( "direccion" ) && !prop.get( "direccion" ).equals( "" ) )
						partTp.setDireccion( String.valueOf( prop.get( "direccion" ) ).trim() );

					if( prop.containsKey( "comuna" ) && !prop.get( "comuna" ).equals( "" ) )
						partTp.setComuna( String.valueOf( prop.get( "comuna" ) ).trim() );

					if( prop.containsKey( "correo-electronico" ) && !prop.get( "correo-electronico" ).equals( "" ) )
						partTp.setCorreoElectronico( String.valueOf( prop.get( "correo-electronico" ) ).trim() );

					if( prop.containsKey( "telefono" ) && !prop.get( "telefono" ).equals( "" ) )
						partTp.setTelefono( String.valueOf( prop.get( "telefono" ) ).trim() );

					// Ingresa el elemento en la lista de "Participacion".
					PartTp.getParticipacion().add( partTp );
				}
				// Asigna la lista de participantes al elemento "ParticipacionesType".
				documento.setParticipaciones( PartTp );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * One TransbordoType per item of Transbordos with place code, place description and arrival
	 * date.
	 */
	private void cargaTransbordos( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Transbordos" ) )
			{
				DocumentoType.TransbordosType transbordos = objFactory.createDocumentoTypeTransbordosType();

				AttrContainer atc = dw.getContainer( "Transbordos" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					DocumentoType.TransbordosType.TransbordoType transbordo = objFactory.createDocumentoTypeTransbordosTypeTransbordoType();

					// Asigna atributos al elemento "DocumentoType.TransbordosType.TransbordoType".
					if( prop.containsKey( "cod-lugar" ) && !prop.get( "cod-lugar" ).equals( "" ) )
						transbordo.setCodLugar( String.valueOf( prop.get( "cod-lugar" ) ).trim() );

					if( prop.containsKey( "descripcion-lugar" ) && !prop.get( "descripcion-lugar" ).equals( "" ) )
						transbordo.setDescripcionLugar( String.valueOf( prop.get( "descripcion-lugar" ) ).trim() );

					if( prop.containsKey( "fecha-arribo" ) && !prop.get( "fecha-arribo" ).equals( "" ) )
						transbordo.setFechaArribo( String.valueOf( prop.get( "fecha-arribo" ) ).trim() );

					// Ingresa el elemento en la lista de "Transbordo".
					transbordos.getTransbordo().add( transbordo );
				}

				// Asigna la lista de Transbordos al elemento "TransbordosType".
				documento.setTransbordos( transbordos );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds one ItemType per item of Items, mixing plain attributes with four nested sections
	 * that are looked up on the item itself.
	 */
	private void cargaItems( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Items" ) )
			{
				// Like the other top-level list loaders, an Items container with no entries still
				// sets an empty ItemsType on the root.
				DocumentoType.ItemsType items = objFactory.createDocumentoTypeItemsType();

				AttrContainer atc = dw.getContainer( "Items" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					DocumentoType.ItemsType.ItemType item = objFactory.createDocumentoTypeItemsTypeItemType();

					// Asigna atributos al elemento "ItemType".
					if( prop.containsKey( "cantidad" ) && !prop.get( "cantidad" ).equals( "" ) )
						item.setCantidad( String.valueOf( prop.get( "cantidad" ) ).trim() );

					if( prop.containsKey( "carga-cnt" ) && !prop.get( "carga-cnt" ).equals( "" ) )
						item.setCargaCnt( String.valueOf( prop.get( "carga-cnt" ) ).trim() );

					if( prop.containsKey( "carga-peligrosa" ) && !prop.get( "carga-peligrosa" ).equals( "" ) )
						item.setCargaPeligrosa( String.valueOf( prop.get( "carga-peligrosa" ) ).trim() );

					// The nested builders return null for an empty sub-container or after an
					// exception, so the item then gets a null section instead of an empty one.
					if( ci.existContainer( "Contenedores" ) )
						item.setContenedores( cargaContenedores( ci ) );

					if( prop.containsKey( "descripcion" ) && !prop.get( "descripcion" ).equals( "" ) )
						item.setDescripcion( String.valueOf( prop.get( "descripcion" ) ).trim() );

					// Equipment is looked up on this item's own containers, not on the document
					// wrapper.
					if( ci.existContainer( "Equipos" ) )
						item.setEquipos( cargaEquipos( ci ) );

					if( ci.existContainer( "ItemsIMO" ) )
						item.setItemsIMO( cargaItemsIMO( ci ) );

					if( prop.containsKey( "marcas" ) && !prop.get( "marcas" ).equals( "" ) )
						item.setMarcas( String.valueOf( prop.get( "marcas" ) ).trim() );

					if( prop.containsKey( "numero-item" ) && !prop.get( "numero-item" ).equals( "" ) )
						item.setNumeroItem( String.valueOf( prop.get( "numero-item" ) ).trim() );

					if( prop.containsKey( "observaciones" ) && !prop.get( "observaciones" ).equals( "" ) )
						item.setObservaciones( String.valueOf( prop.get( "observaciones" ) ).trim() );

					if( prop.containsKey( "peso-bruto" ) && !prop.get( "peso-bruto" ).equals( "" ) )
						item.setPesoBruto( String.valueOf( prop.get( "peso-bruto" ) ).trim() );

					if( prop.containsKey( "tipo-bulto" ) && !prop.get( "tipo-bulto" ).equals( "" ) )
						item.setTipoBulto( String.valueOf( prop.get( "tipo-bulto" ) ).trim() );

					if( prop.containsKey( "unidad-peso" ) && !prop.get( "unidad-peso" ).equals( "" ) )
						item.setUnidadPeso( String.valueOf( prop.get( "unidad-peso" ) ).trim() );

					if( prop.containsKey( "unidad-volumen" ) && !prop.get( "unidad-volumen" ).equals( "" ) )
						item.setUnidadVolumen( String.valueOf( prop.get( "unidad-volumen" ) ).trim() );

					// Vehicles are built only when this item has a Vehiculos container; otherwise
					// the setter is never called.
					if( ci.existContainer( "Vehiculos" ) )
						item.setVehiculos( cargaVehiculos( ci ) );

					if( prop.containsKey( "volumen" ) && !prop.get( "volumen" ).equals( "" ) )
						item.setVolumen( String.valueOf( prop.get( "volumen" ) ).trim() );

					// Ingresa el elemento en la lista de "Items".
					items.getItem().add( item );
				}
				// Asigna la lista de Items al elemento "ItemsType".
				documento.setItems( items );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the IMO list for one item from its ItemsIMO container, one entry per sub-item with
	 * class and number.
	 */
	private DocumentoType.ItemsType.ItemType.ItemsIMOType cargaItemsIMO( ContainerItem ci )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			// The caller has already checked that ItemsIMO exists, so getContainer is expected to
			// return it here.
			DocumentoType.ItemsType.ItemType.ItemsIMOType items = objFactory.createDocumentoTypeItemsTypeItemTypeItemsIMOType();

			AttrContainer atc = ci.getContainer( "ItemsIMO" );
			Enumeration enm = atc.getItems();
			ContainerItem cont;

			while( enm.hasMoreElements() )
			{
				cont = ( ContainerItem ) enm.nextElement();

				Properties prop = cont.getAttributes();

				DocumentoType.ItemsType.ItemType.ItemsIMOType.ItemimoType item = objFactory.createDocumentoTypeItemsTypeItemTypeItemsIMOTypeItemimoType();

				// Asigna atributos al elemento "ItemimoType".
				if( prop.containsKey( "clase-imo" ) && !prop.get( "clase-imo" ).equals( "" ) )
					item.setClaseImo( String.valueOf( prop.get( "clase-imo" ) ).trim() );

				if( prop.containsKey( "numero-imo" ) && !prop.get( "numero-imo" ).equals( "" ) )
					item.setNumeroImo( String.valueOf( prop.get( "numero-imo" ) ).trim() );

				// Ingresa el elemento en la lista de "Itemimo".
				items.getItemimo().add( item );
			}

			// Zero entries give null, so an item whose ItemsIMO container is empty gets no IMO
			// section; for example, an empty container returns null and two sub-items return a
			// list of two.
			if( items.getItemimo().size() > 0 )
				return items;
			else
				return null;
		}
		catch( Exception e )
		{
			// Any failure also gives null, which the caller stores just as it would for an empty
			// container.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the container list for one item. Each container may carry its own CntIMO and Sellos
	 * sub-containers, which are built by further helpers on that container's item.
	 */
	private DocumentoType.ItemsType.ItemType.ContenedoresType cargaContenedores( ContainerItem ci )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			DocumentoType.ItemsType.ItemType.ContenedoresType contenedores = objFactory.createDocumentoTypeItemsTypeItemTypeContenedoresType();

			AttrContainer atc = ci.getContainer( "Contenedores" );
			Enumeration enm = atc.getItems();
			ContainerItem cont;

			while( enm.hasMoreElements() )
			{
				cont = ( ContainerItem ) enm.nextElement();

				Properties prop = cont.getAttributes();

				// A fresh object per container so list entries never share fields.
				DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType contenedor = objFactory.createDocumentoTypeItemsTypeItemTypeContenedoresTypeContenedorType();

				// Asigna atributos al elemento "ContenedorType".
				if( cont.existContainer( "CntIMO" ) )
					contenedor.setCntIMO( cargaCntIMO( cont ) );

				// The remaining container fields follow the same present, non-empty and trimmed
				// copy rule as everywhere else.
				if( prop.containsKey( "cnt-so" ) && !prop.get( "cnt-so" ).equals( "" ) )
					contenedor.setCntSo( String.valueOf( prop.get( "cnt-so" ) ).trim() );

				if( prop.containsKey( "digito" ) && !prop.get( "digito" ).equals( "" ) )
					contenedor.setDigito( String.valueOf( prop.get( "digito" ) ).trim() );

				if( prop.containsKey( "nombre-operador" ) && !prop.get( "nombre-operador" ).equals( "" ) )
					contenedor.setNombreOperador( String.valueOf( prop.get( "nombre-operador" ) ).trim() );

				if( prop.containsKey( "numero" ) && !prop.get( "numero" ).equals( "" ) )
					contenedor.setNumero( String.valueOf( prop.get( "numero" ) ).trim() );

				if( prop.containsKey( "peso" ) && !prop.get( "peso" ).equals( "" ) )
					contenedor.setPeso( String.valueOf( prop.get( "peso" ) ).trim() );

				// Seals come from the container's own item, so each container gets only its own
				// seals.
				if( cont.existContainer( "Sellos" ) )
					contenedor.setSellos( cargaSellos( cont ) );

				if( prop.containsKey( "sigla" ) && !prop.get( "sigla" ).equals( "" ) )
					contenedor.setSigla( String.valueOf( prop.get( "sigla" ) ).trim() );

				if( prop.containsKey( "status" ) && !prop.get( "status" ).equals( "" ) )
					contenedor.setStatus( String.valueOf( prop.get( "status" ) ).trim() );

				if( prop.containsKey( "tipo-cnt" ) && !prop.get( "tipo-cnt" ).equals( "" ) )
					contenedor.setTipoCnt( String.valueOf( prop.get( "tipo-cnt" ) ).trim() );

				if( prop.containsKey( "valor-id-op" ) && !prop.get( "valor-id-op" ).equals( "" ) )
					contenedor.setValorIdOp( String.valueOf( prop.get( "valor-id-op" ) ).trim() );

				// Ingresa el elemento en la lista de "Contenedor".
				contenedores.getContenedor().add( contenedor );
			}

			// Returns null for an empty Contenedores container, as the other nested builders do,
			// so no empty section is attached to the item.
			if( contenedores.getContenedor().size() > 0 )
				return contenedores;
			else
				return null;
		}
		catch( Exception e )
		{
			// A failure in any one container discards the whole list for this item.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The parameter is the container's item, not a built ContenedorType; its CntIMO sub-container
	 * supplies one entry per sub-item.
	 */
	private DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType.CntIMOType cargaCntIMO( ContainerItem contenedor )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType.CntIMOType CntIMO = objFactory.createDocumentoTypeItemsTypeItemTypeContenedoresTypeContenedorTypeCntIMOType();

			AttrContainer atc = contenedor.getContainer( "CntIMO" );
			Enumeration enm = atc.getItems();
			ContainerItem cont;

			while( enm.hasMoreElements() )
			{
				cont = ( ContainerItem ) enm.nextElement();

				Properties prop = cont.getAttributes();

				// Each entry carries an IMO class and number copied under the usual rule.
				DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType.CntIMOType.CntimoType cntIMO = objFactory.createDocumentoTypeItemsTypeItemTypeContenedoresTypeContenedorTypeCntIMOTypeCntimoType();

				// Asigna atributos al elemento "CntimoType".
				if( prop.containsKey( "clase-imo" ) && !prop.get( "clase-imo" ).equals( "" ) )
					cntIMO.setClaseImo( String.valueOf( prop.get( "clase-imo" ) ).trim() );

				if( prop.containsKey( "numero-imo" ) && !prop.get( "numero-imo" ).equals( "" ) )
					cntIMO.setNumeroImo( String.valueOf( prop.get( "numero-imo" ) ).trim() );

				// Ingresa el elemento en la lista de "Cntimo".
				CntIMO.getCntimo().add( cntIMO );
			}

			// Empty gives null so the container is left without an IMO section.
			if( CntIMO.getCntimo().size() > 0 )
				return CntIMO;
			else
				return null;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the Sellos sub-container of one container; each sub-item gives one seal with code,
	 * issuer and number.
	 */
	private DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType.SellosType cargaSellos( ContainerItem contenedor )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType.SellosType sellos = objFactory.createDocumentoTypeItemsTypeItemTypeContenedoresTypeContenedorTypeSellosType();

			AttrContainer atc = contenedor.getContainer( "Sellos" );
			Enumeration enm = atc.getItems();
			ContainerItem cont;

			while( enm.hasMoreElements() )
			{
				cont = ( ContainerItem ) enm.nextElement();

				Properties prop = cont.getAttributes();

				DocumentoType.ItemsType.ItemType.ContenedoresType.ContenedorType.SellosType.SelloType sello = objFactory.createDocumentoTypeItemsTypeItemTypeContenedoresTypeContenedorTypeSellosTypeSelloType();

				// Asigna atributos al elemento "SelloType".
				if( prop.containsKey( "codigo" ) && !prop.get( "codigo" ).equals( "" ) )
					sello.setCodigo( String.valueOf( prop.get( "codigo" ) ).trim() );

				if( prop.containsKey( "emisor" ) && !prop.get( "emisor" ).equals( "" ) )
					sello.setEmisor( String.valueOf( prop.get( "emisor" ) ).trim() );

				if( prop.containsKey( "numero" ) && !prop.get( "numero" ).equals( "" ) )
					sello.setNumero( String.valueOf( prop.get( "numero" ) ).trim() );

				// Ingresa el elemento en la lista de "Sello".
				sellos.getSello().add( sello );
			}

			// An empty seal list gives null, and a failure is printed and also gives null.
			if( sellos.getSello().size() > 0 )
				return sellos;
			else
				return null;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the Vehiculos sub-container of one item; each sub-item gives one VehiculoType with up
	 * to five optional fields.
	 */
	private DocumentoType.ItemsType.ItemType.VehiculosType cargaVehiculos( ContainerItem ci )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			DocumentoType.ItemsType.ItemType.VehiculosType vehiculos = objFactory.createDocumentoTypeItemsTypeItemTypeVehiculosType();

			AttrContainer atc = ci.getContainer( "Vehiculos" );
			Enumeration enm = atc.getItems();
			ContainerItem cont;

			while( enm.hasMoreElements() )
			{
				cont = ( ContainerItem ) enm.nextElement();

				Properties prop = cont.getAttributes();

				DocumentoType.ItemsType.ItemType.VehiculosType.VehiculoType vehiculo = objFactory.createDocumentoTypeItemsTypeItemTypeVehiculosTypeVehiculoType();

				// Asigna atributos al elemento "VehiculoType".
				if( prop.containsKey( "chassis" ) && !prop.get( "chassis" ).equals( "" ) )
					vehiculo.setChassis( String.valueOf( prop.get( "chassis" ) ).trim() );

				if( prop.containsKey( "id-cajon" ) && !prop.get( "id-cajon" ).equals( "" ) )
					vehiculo.setIdCajon( String.valueOf( prop.get( "id-cajon" ) ).trim() );

				if( prop.containsKey( "marca" ) && !prop.get( "marca" ).equals( "" ) )
					vehiculo.setMarca( String.valueOf( prop.get( "marca" ) ).trim() );

				if( prop.containsKey( "modelo" ) && !prop.get( "modelo" ).equals( "" ) )
					vehiculo.setModelo( String.valueOf( prop.get( "modelo" ) ).trim() );

				if( prop.containsKey( "observacion" ) && !prop.get( "observacion" ).equals( "" ) )
					vehiculo.setObservacion( String.valueOf( prop.get( "observacion" ) ).trim() );

				// Ingresa el elemento en la lista de "Vehiculo".
				vehiculos.getVehiculo().add( vehiculo );
			}

			// Returns null when no vehicles were read, so the item gets no vehicle section.
			if( vehiculos.getVehiculo().size() > 0 )
				return vehiculos;
			else
				return null;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the Equipos sub-container of one item; each sub-item gives one EquipoType with
	 * identification, code and equipment type.
	 */
	private DocumentoType.ItemsType.ItemType.EquiposType cargaEquipos( ContainerItem ci )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			DocumentoType.ItemsType.ItemType.EquiposType equipos = objFactory.createDocumentoTypeItemsTypeItemTypeEquiposType();

			AttrContainer atc = ci.getContainer( "Equipos" );
			Enumeration enm = atc.getItems();
			ContainerItem cont;

			while( enm.hasMoreElements() )
			{
				cont = ( ContainerItem ) enm.nextElement();

				Properties prop = cont.getAttributes();

				DocumentoType.ItemsType.ItemType.EquiposType.EquipoType equipo = objFactory.createDocumentoTypeItemsTypeItemTypeEquiposTypeEquipoType();

				// Asigna atributos al elemento "EquipoType".
				if( prop.containsKey( "identificacion" ) && !prop.get( "identificacion" ).equals( "" ) )
					equipo.setIdentificacion( String.valueOf( prop.get( "identificacion" ) ).trim() );

				if( prop.containsKey( "sigla" ) && !prop.get( "sigla" ).equals( "" ) )
					equipo.setSigla( String.valueOf( prop.get( "sigla" ) ).trim() );

				if( prop.containsKey( "tipo-equipo" ) && !prop.get( "tipo-equipo" ).equals( "" ) )
					equipo.setTipoEquipo( String.valueOf( prop.get( "tipo-equipo" ) ).trim() );

				// Ingresa el elemento en la lista de "Equipo".
				equipos.getEquipo().add( equipo );
			}

			// As with the other nested builders, zero entries or an exception give null.
			if( equipos.getEquipo().size() > 0 )
				return equipos;
			else
				return null;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One ReferenciaType per item of Referencias, with up to eight optional fields under the usual
	 * copy rule.
	 */
	private void cargaReferencias( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Referencias" ) )
			{
				DocumentoType.ReferenciasType RefTp = objFactory.createDocumentoTypeReferenciasType();
				DocumentoType.ReferenciasType.ReferenciaType refTp = objFactory.createDocumentoTypeReferenciasTypeReferenciaType();

				AttrContainer atc = dw.getContainer( "Referencias" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					// Asigna atributos al elemento "ReferenciaType".
					refTp = objFactory.createDocumentoTypeReferenciasTypeReferenciaType();

					// refTp is replaced with a fresh object at the top of each pass, so every list
					// entry is a distinct object with only its own item's fields.
					if( prop.containsKey( "tipo-referencia" ) && !prop.get( "tipo-referencia" ).equals( "" ) )
						refTp.setTipoReferencia( String.valueOf( prop.get( "tipo-referencia" ) ).trim() );

					if( prop.containsKey( "numero" ) && !prop.get( "numero" ).equals( "" ) )
						refTp.setNumero( String.valueOf( prop.get( "numero" ) ).trim() );

					if( prop.containsKey( "fecha" ) && !prop.get( "fecha" ).equals( "" ) )
						refTp.setFecha( String.valueOf( prop.get( "fecha" ) ).trim() );

					if( prop.containsKey( "valor-id-emisor" ) && !prop.get( "valor-id-emisor" ).equals( "" ) )
						refTp.setValorIdEmisor( String.valueOf( prop.get( "valor-id-emisor" ) ).trim() );

					if( prop.containsKey( "tipo-id-emisor" ) && !prop.get( "tipo-id-emisor" ).equals( "" ) )
						refTp.setTipoIdEmisor( String.valueOf( prop.get( "tipo-id-emisor" ) ).trim() );

					if( prop.containsKey( "nac-id-emisor" ) && !prop.get( "nac-id-emisor" ).equals( "" ) )
						refTp.setNacIdEmisor( String.valueOf( prop.get( "nac-id-emisor" ) ).trim() );

					if( prop.containsKey( "emisor" ) && !prop.get( "emisor" ).equals( "" ) )
						refTp.setEmisor( String.valueOf( prop.get( "emisor" ) ).trim() );

					if( prop.containsKey( "tipo-documento" ) && !prop.get( "tipo-documento" ).equals( "" ) )
						refTp.setTipoDocumento( String.valueOf( prop.get( "tipo-documento" ) ).trim() );

					// Lo ingresa a la Lista de "Referencia".
					RefTp.getReferencia().add( refTp );
				}

				// Asigna la lista de Referencias al elemento "ReferenciasType".
				documento.setReferencias( RefTp );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * One ObservacionType per item of Observaciones with a name and content, copied under the
	 * usual rule.
	 */
	private void cargaObservaciones( Documento documento, documentWrapper dw )
	{
		ObjectFactory objFactory = new ObjectFactory();;
		try
		{
			if( dw.existContainer( "Observaciones" ) )
			{
				DocumentoType.ObservacionesType ObTp = objFactory.createDocumentoTypeObservacionesType();

				AttrContainer atc = dw.getContainer( "Observaciones" );
				Enumeration enm = atc.getItems();
				ContainerItem ci;

				while( enm.hasMoreElements() )
				{
					ci = ( ContainerItem ) enm.nextElement();

					Properties prop = ci.getAttributes();

					DocumentoType.ObservacionesType.ObservacionType obTp = objFactory.createDocumentoTypeObservacionesTypeObservacionType();

					// Asigna atributos al elemento "ObservacionType".
					if( prop.containsKey( "nombre" ) && !prop.get( "nombre" ).equals( "" ) )
						obTp.setNombre( String.valueOf( prop.get( "nombre" ) ).trim() );

					if( prop.containsKey( "contenido" ) && !prop.get( "contenido" ).equals( "" ) )
						obTp.setContenido( String.valueOf( prop.get( "contenido" ) ).trim() );

					// Ingresa el elemento en la lista de "Observacion".
					ObTp.getObservacion().add( obTp );
				}

				// Asigna la lista de Observaciones al elemento "ObservacionesType".
				documento.setObservaciones( ObTp );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when validation passed and the output file was written, or when the annulment
	 * delegate reported valid; false after any failure that init caught.
	 */
	public boolean isValid()
	{
		return valid;
	}

}
