/*
 * Turns a GTIME XML file into a JAXB Documento, checks it against the gtime.schema rules and, when
 * it passes, writes it back out as formatted XML. All the work runs once, from the constructor.
 * First, init copies the header attributes through documentWrapper. Next, each cargaX helper fills
 * one optional section from a container of the same name. Last, the JAXB Validator decides the
 * valid field that isValid later reports. Files whose tipo-accion is "N" skip this path and take
 * their result from CourierANUv10. Each helper catches its own errors, so a bad section is left
 * off the Documento without ending the load.
 */
package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import gtime.schema.Documento;
import gtime.schema.DocumentoType;
import gtime.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

/**
 * Instances are single-use: the result is fixed at construction, and there is no way to rerun init
 * on other input.
 */
public class GTIMEv10 {

	/**
	 * Path of the GTIME XML file to read; it is handed to documentWrapper and, for tipo-accion
	 * "N", to CourierANUv10.
	 */
	private String file;	
	/**
	 * Used both in the log messages and as the output file name under the mensajes folder.
	 */
	private String doc;	
	/**
	 * Becomes true only when schema validation passes or CourierANUv10 reports success. It is
	 * forced back to false if writing the output fails afterwards.
	 */
	private boolean valid = false;
	
	public GTIMEv10(String file , String doc) 
	{
		this.file = file;
		this.doc = doc;					
		// init must run after both fields are set, since it reads them to open the input and to
		// name the output.
		init();		
	}	
	
	private void init() {
		try
		{			
			ObjectFactory objFactory = new ObjectFactory();		
			Documento documento = objFactory.createDocumento();
			documentWrapper dw = new documentWrapper(new File(file));
			
			// An exact "N" routes the whole file to CourierANUv10. Any other value, including a
			// lowercase "n", goes through the GTIME path below.
			if(!dw.getAttribute("tipo-accion").equals("N"))
			{
				// tipo and version are copied only when they equal "GTIME" and "1.0" exactly. Any
				// other value leaves the field unset, so rejecting it is left to the schema
				// validator rather than reported here.
				if(dw.getDocType().equals("GTIME")) documento.setTipo(dw.getDocType());
				if(dw.getVersion().equals("1.0")) documento.setVersion(dw.getVersion());
				// Every header attribute follows the same rule: it is copied, trimmed, only when
				// present and non-empty, and otherwise left unset. The empty check runs before
				// trimming, so a value of only spaces is set as an empty string.
				if(dw.existAttribute("login"))
					if(!dw.getAttribute("login").equals("")) documento.setLogin(dw.getAttribute("login").trim());
				// A given tipo-accion is kept trimmed; an absent or empty one defaults to "I".
				if(dw.existAttribute("tipo-accion") && !dw.getAttribute("tipo-accion").equals("")) documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
				else documento.setTipoAccion("I");
				if(dw.existAttribute("numero-referencia"))
					if(!dw.getAttribute("numero-referencia").equals("")) documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
				if(dw.existAttribute("tipo-operacion"))
					if(!dw.getAttribute("tipo-operacion").equals("")) documento.setTipoOperacion(dw.getAttribute("tipo-operacion").trim());
				// The numeric attributes are parsed with BigInteger or BigDecimal. Text such as
				// "12kg" throws NumberFormatException, which reaches the catch below while valid
				// is still false and is reported as an invalid structure.
				if(dw.existAttribute("total-bultos"))
					if(!dw.getAttribute("total-bultos").equals("")) documento.setTotalBultos(new BigInteger(dw.getAttribute("total-bultos").trim()));
				if(dw.existAttribute("total-peso"))
					if(!dw.getAttribute("total-peso").equals("")) documento.setTotalPeso(new BigDecimal(dw.getAttribute("total-peso").trim()));
				if(dw.existAttribute("unidad-peso"))
					if(!dw.getAttribute("unidad-peso").equals("")) documento.setUnidadPeso(dw.getAttribute("unidad-peso").trim());
				if(dw.existAttribute("total-volumen"))
					if(!dw.getAttribute("total-volumen").equals("")) documento.setTotalVolumen(new BigDecimal(dw.getAttribute("total-volumen").trim()));
				if(dw.existAttribute("unidad-volumen"))
					if(!dw.getAttribute("unidad-volumen").equals("")) documento.setUnidadVolumen(dw.getAttribute("unidad-volumen").trim());
				if(dw.existAttribute("total-item"))
					if(!dw.getAttribute("total-item").equals("")) documento.setTotalItem(new BigInteger(dw.getAttribute("total-item").trim()));
				if(dw.existAttribute("valor-declarado"))
					if(!dw.getAttribute("valor-declarado").equals("")) documento.setValorDeclarado(new BigDecimal(dw.getAttribute("valor-declarado").trim()));
				if(dw.existAttribute("moneda-valor"))
					if(!dw.getAttribute("moneda-valor").equals("")) documento.setMonedaValor(dw.getAttribute("moneda-valor").trim());	
				if(dw.existAttribute("parcial"))
					if(!dw.getAttribute("parcial").equals("")) documento.setParcial(dw.getAttribute("parcial").trim());	
				// Se lee el fragment Fechas
				cargaFechas(documento , dw);
				// Se lee el fragment Locaciones
				cargaLocaciones(documento , dw);
				// Se lee el fragment Participaciones
				cargaParticipantes(documento , dw);		
				// Se lee el fragment Transbordos
				cargaTransbordos(documento , dw);
				// Se lee el fragment Items
				cargaItems(documento , dw);
				// Se lee el fragment Cargos
				cargaCargos(documento , dw);
				// Se lee el fragment Referencias
				cargaReferencias(documento , dw);
				// Se lee el fragment VistosBuenos
				cargaVistosBuenos(documento , dw);
				// Se lee el fragment Observaciones
				cargaObservaciones(documento , dw);							
				
				// The context is built from the gtime.schema package each time a file is
				// processed.
				JAXBContext jc = JAXBContext.newInstance("gtime.schema");
				Validator v = jc.createValidator();
				// validateRoot checks the whole object tree, including any section a helper left
				// unset. Whether a missing section is acceptable is decided by the schema, not by
				// this class.
				valid = v.validateRoot(documento);						
				
				// Output is written only for a valid document. An invalid one produces no file and
				// no message here; it only leaves valid false.
				if(valid == true)
				{
					// Marshaller para la conversion del 
					// objeto contenedor de los datos del
					// GTIME parseado a XML. 
					Marshaller m = jc.createMarshaller();
					// The marshalled bytes and the XML declaration use ISO-8859-1 instead of the
					// JAXB default of UTF-8.
					m.setProperty("jaxb.encoding", "ISO-8859-1");
					m.setProperty("jaxb.formatted.output", Boolean.TRUE);
					
					// Creates the mensajes folder, with any missing parents, under Util.getPATH()
					// before the output is opened.
					if(!new File(Util.getPATH() + "/mensajes").exists())  new File(Util.getPATH() + "/mensajes").mkdirs();
					// FileOutputStream overwrites any existing file with the same doc name.
					String xml = Util.getPATH() + "/mensajes/" + doc;				
					FileOutputStream out = new FileOutputStream(xml);
					try
					{
						m.marshal(documento, out);
					}
					finally
					{
						// Closing in finally releases the file even when marshal throws. The
						// exception still reaches the outer catch, with valid already true.
						out.close();
					}
				}		
			}
			else 
			{
				// GTIME con tipo de accion = "N": se valida el archivo como CourierANU.
				valid = new CourierANUv10(file,doc).isValid();
			}
		}
		catch(Exception e)
		{
			// Captura de excepcion lanzada al procesar GTIME.
			// Archivo invalido.
			if(valid == false)
			{							
				// valid is still false when the exception came while loading or validating, so the
				// failure is reported as a malformed GTIME.
				Start.pe("\t=> [" + doc + "]: GTIME con Estructura Invalida.-");
				if(e.toString().indexOf(".Abort") != -1)
				{
					// For an exception text T, the message runs from 19 characters past the start
					// of ".Abort" up to, but not including, T's last character.
					String msgError = e.toString().substring(e.toString().indexOf(".Abort") + 19,e.toString().length() - 1); //19: desplazamiento desde .Abort hasta el inicio del mensaje
					Start.pe("\t+ " + msgError);
				}	
				else 
				{
					// Sino se detecto error, es porque es un error no contemplado aun.
					// Se imprime el error generado por la excepcion.
					Start.pe("\t+ " + e.toString());					
				}				
				// Only the message is printed; no file is moved in this class.
				Start.pe("\t=> Moviendo documento [" + doc + "] a [SMS_Home\\xml\\invalidos].-\n\n");
			}
			else
			{
				// Error desconocido.
				System.err.println("\t=> [" + doc + "]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
				// At this point the document had passed validation, so the exception came from
				// creating the folder, opening, marshalling or closing the output. valid is reset
				// so callers do not treat an unwritten document as accepted.
				valid = false;
			}
		}		
	}
	/**
	 * Funcion para CARGAR Fechas del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaFechas(Documento documento,documentWrapper dw)
	{	
		// Each helper creates its own ObjectFactory, used only to build the JAXB objects for its
		// section.
		ObjectFactory objFactory = new ObjectFactory();
		try
		{	
			// Se lee el fragment Fechas
							
			if(dw.existContainer("Fechas"))
			{
				// The Fechas wrapper is attached to documento only after the loop finishes. An
				// exception on any entry therefore leaves Fechas unset altogether, and the catch
				// only prints the trace.
				DocumentoType.FechasType FcTp = objFactory.createDocumentoTypeFechasType();			
				AttrContainer atc = dw.getContainer("Fechas");			
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					// Every item yields a Fecha, even when nombre and valor are both absent or
					// empty, so a bare entry still adds an element with no values.
					DocumentoType.FechasType.FechaType fcTp = objFactory.createDocumentoTypeFechasTypeFechaType();
					// The raw Object from prop.get is compared with "" first. Only then does
					// String.valueOf convert it to text for trimming.
					if(prop.containsKey("nombre"))
						if(!prop.get("nombre").equals("")) fcTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					if(prop.containsKey("valor"))
						if(!prop.get("valor").equals("")) fcTp.setValor(String.valueOf(prop.get("valor")).trim());				
					FcTp.getFecha().add(fcTp);
				}
				documento.setFechas(FcTp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Funcion para CARGAR Locaciones del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaLocaciones(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{	
			// Se lee el fragment Locaciones
			if(dw.existContainer("Locaciones"))
			{
				DocumentoType.LocacionesType LocTp = objFactory.createDocumentoTypeLocacionesType();			
				AttrContainer atc = dw.getContainer("Locaciones");			
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					// Locacion entries are built in the order the container enumerates them. Each
					// gets codigo, descripcion and nombre only when those are present and
					// non-empty.
					DocumentoType.LocacionesType.LocacionType locTp = objFactory.createDocumentoTypeLocacionesTypeLocacionType();
					if(prop.containsKey("codigo"))
						if(!prop.get("codigo").equals("")) locTp.setCodigo(String.valueOf(prop.get("codigo")).trim());
					if(prop.containsKey("descripcion"))
						if(!prop.get("descripcion").equals("")) locTp.setDescripcion(String.valueOf(prop.get("descripcion")).trim());	
					if(prop.containsKey("nombre"))
						if(!prop.get("nombre").equals("")) locTp.setNombre(String.valueOf(prop.get("nombre")).trim());	
					LocTp.getLocacion().add(locTp);
				}
				// As with Fechas, any exception inside the loop skips this call, and Locaciones is
				// left unset.
				documento.setLocaciones(LocTp);	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Funcion para CARGAR Participaciones del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaParticipantes(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{			
			if(dw.existContainer("Participaciones"))
			{
				DocumentoType.ParticipacionesType PartTp = objFactory.createDocumentoTypeParticipacionesType();			
				AttrContainer atc = dw.getContainer("Participaciones");			
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					// nombre and nombres are separate attributes, copied into setNombre and
					// setNombres respectively.
					DocumentoType.ParticipacionesType.ParticipacionType partTp = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
					if(prop.containsKey("codigo-pais"))
						if(!prop.get("codigo-pais").equals("")) partTp.setCodigoPais(String.valueOf(prop.get("codigo-pais")).trim());
					if(prop.containsKey("comuna"))
						if(!prop.get("comuna").equals("")) partTp.setComuna(String.valueOf(prop.get("comuna")).trim());
					if(prop.containsKey("direccion"))
						if(!prop.get("direccion").equals("")) partTp.setDireccion(String.valueOf(prop.get("direccion")).trim());
					if(prop.containsKey("nacion-id"))
						if(!prop.get("nacion-id").equals("")) partTp.setNacionId(String.valueOf(prop.get("nacion-id")).trim());
					if(prop.containsKey("nombre"))
						if(!prop.get("nombre").equals("")) partTp.setNombre(String.valueOf(prop.get("nombre")).trim());
					if(prop.containsKey("nombres"))
						if(!prop.get("nombres").equals("")) partTp.setNombres(String.valueOf(prop.get("nombres")).trim());
					if(prop.containsKey("tipo-id"))
						if(!prop.get("tipo-id").equals("")) partTp.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
					if(prop.containsKey("valor-id"))
						if(!prop.get("valor-id").equals("")) partTp.setValorId(String.valueOf(prop.get("valor-id")).trim());
					PartTp.getParticipacion().add(partTp);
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
	 * Funcion para CARGAR Transbordos del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaTransbordos(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{
			if(dw.existContainer("Transbordos"))
			{
				DocumentoType.TransbordosType TranTp = objFactory.createDocumentoTypeTransbordosType();			
				AttrContainer atc = dw.getContainer("Transbordos");			
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					DocumentoType.TransbordosType.TransbordoType tranTp = objFactory.createDocumentoTypeTransbordosTypeTransbordoType();
					if(prop.containsKey("cod-lugar"))
						if(!prop.get("cod-lugar").equals("")) tranTp.setCodLugar(String.valueOf(prop.get("cod-lugar")).trim());
					if(prop.containsKey("descripcion-lugar"))
						if(!prop.get("descripcion-lugar").equals("")) tranTp.setDescripcionLugar(String.valueOf(prop.get("descripcion-lugar")).trim());
					// fecha-arribo is kept as trimmed text with no date parsing here, so its
					// format is checked only by the schema.
					if(prop.containsKey("fecha-arribo"))
						if(!prop.get("fecha-arribo").equals("")) tranTp.setFechaArribo(String.valueOf(prop.get("fecha-arribo")).trim());								
					TranTp.getTransbordo().add(tranTp);						
				}
				documento.setTransbordos(TranTp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Funcion para CARGAR Items del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaItems(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{
			if(dw.existContainer("Items"))
			{
				DocumentoType.ItemsType ItTp = objFactory.createDocumentoTypeItemsType();			
				AttrContainer atc = dw.getContainer("Items");			
				Enumeration enm = atc.getItems();
				
				while(enm.hasMoreElements())
				{						
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					DocumentoType.ItemsType.ItemType itTp = objFactory.createDocumentoTypeItemsTypeItemType();
					if(prop.containsKey("cantidad"))
						if(!prop.get("cantidad").equals("")) itTp.setCantidad(new BigDecimal(String.valueOf(prop.get("cantidad")).trim()));
					if(prop.containsKey("descripcion"))
						if(!prop.get("descripcion").equals("")) itTp.setDescripcion(String.valueOf(prop.get("descripcion")).trim());
					if(prop.containsKey("marcas"))
						if(!prop.get("marcas").equals("")) itTp.setMarcas(String.valueOf(prop.get("marcas")).trim());
					if(prop.containsKey("numero-item"))
						if(!prop.get("numero-item").equals("")) itTp.setNumeroItem(new BigInteger(String.valueOf(prop.get("numero-item")).trim()));
					if(prop.containsKey("peso-bruto"))
						if(!prop.get("peso-bruto").equals("")) itTp.setPesoBruto(new BigDecimal(String.valueOf(prop.get("peso-bruto")).trim()));
					if(prop.containsKey("tipo-bulto"))
						if(!prop.get("tipo-bulto").equals("")) itTp.setTipoBulto(String.valueOf(prop.get("tipo-bulto")).trim());
					if(prop.containsKey("unidad-peso"))
						if(!prop.get("unidad-peso").equals("")) itTp.setUnidadPeso(String.valueOf(prop.get("unidad-peso")).trim());	
					
					// ProdItem is looked up on the current item's ContainerItem, not on the
					// document wrapper.
					if(ci.existContainer("ProdItem"))
					{
						// Si existe item de tipo Producto, se carga en el item actual.
						AttrContainer atc2 = ci.getContainer("ProdItem");
						Enumeration enm2 = atc2.getItems();
						// Only the first ProdItem entry is read, and any further entries are
						// ignored. If the container holds none, nextElement throws
						// NoSuchElementException and Items is dropped through the catch below.
						ContainerItem ci2 = (ContainerItem) enm2.nextElement();	
						java.util.Properties prop2 = ci2.getAttributes();
                        DocumentoType.ItemsType.ItemType.ProdItemType.ProditemType proditemTp = objFactory.createDocumentoTypeItemsTypeItemTypeProdItemTypeProditemType();
						// Unlike the item's own cantidad, the ProdItem cantidad and
						// valor-declarado are passed on as text, without numeric parsing.
						if(prop2.containsKey("cantidad"))
							if(!prop2.get("cantidad").equals("")) proditemTp.setCantidad(String.valueOf(prop2.get("cantidad")).trim());
						if(prop2.containsKey("descripcion"))
							if(!prop2.get("descripcion").equals("")) proditemTp.setDescripcion(String.valueOf(prop2.get("descripcion")).trim());
						if(prop2.containsKey("moneda"))
							if(!prop2.get("moneda").equals("")) proditemTp.setMoneda(String.valueOf(prop2.get("moneda")).trim());
						if(prop2.containsKey("unidad-medida"))
							if(!prop2.get("unidad-medida").equals("")) proditemTp.setUnidadMedida(String.valueOf(prop2.get("unidad-medida")).trim());
						if(prop2.containsKey("valor-declarado"))
							if(!prop2.get("valor-declarado").equals("")) proditemTp.setValorDeclarado(String.valueOf(prop2.get("valor-declarado")).trim());
						
						// The ProdItem wrapper holds exactly one Proditem, built from that first
						// entry, before it is attached to the current item.
						DocumentoType.ItemsType.ItemType.ProdItemType prodItemTp = objFactory.createDocumentoTypeItemsTypeItemTypeProdItemType();	
						prodItemTp.getProditem().add(proditemTp);			
						itTp.setProdItem(prodItemTp);		
					}		
					// Items with and without a ProdItem are added to the same list, in enumeration
					// order.
					ItTp.getItem().add(itTp);
				}
				documento.setItems(ItTp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Funcion para CARGAR Cargos del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaCargos(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{	
			if(dw.existContainer("Cargos"))
			{
				DocumentoType.CargosType CarTp = objFactory.createDocumentoTypeCargosType();		
				// A single CargoType is built from the first item of Cargos, and later items are
				// not read. An empty container makes nextElement throw, which leaves Cargos unset.
				DocumentoType.CargosType.CargoType carTp = objFactory.createDocumentoTypeCargosTypeCargoType();		
				AttrContainer atc = dw.getContainer("Cargos");			
				Enumeration enm = atc.getItems();
				ContainerItem ci = (ContainerItem) enm.nextElement();
				java.util.Properties prop = ci.getAttributes();
				if(prop.containsKey("cond-pago"))
					if(!prop.get("cond-pago").equals("")) carTp.setCondPago(String.valueOf(prop.get("cond-pago")).trim());			
				if(prop.containsKey("descripcion"))
					if(!prop.get("descripcion").equals("")) carTp.setDescripcion(String.valueOf(prop.get("descripcion")).trim());
				if(prop.containsKey("moneda"))
					if(!prop.get("moneda").equals("")) carTp.setMoneda(String.valueOf(prop.get("moneda")).trim());
				// monto and tarifa are set as trimmed text, without numeric parsing.
				if(prop.containsKey("monto"))
					if(!prop.get("monto").equals("")) carTp.setMonto(String.valueOf(prop.get("monto")).trim());
				if(prop.containsKey("observaciones"))
					if(!prop.get("observaciones").equals("")) carTp.setObservaciones(String.valueOf(prop.get("observaciones")).trim());
				if(prop.containsKey("tarifa"))
					if(!prop.get("tarifa").equals("")) carTp.setTarifa(String.valueOf(prop.get("tarifa")).trim());
				if(prop.containsKey("tipo-cargo"))
					if(!prop.get("tipo-cargo").equals("")) carTp.setTipoCargo(String.valueOf(prop.get("tipo-cargo")).trim());							
				// The Cargos wrapper always carries one Cargo when the container exists and its
				// first item was read without error.
				CarTp.getCargo().add(carTp);
				documento.setCargos(CarTp);					
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Funcion para CARGAR Referencias del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaReferencias(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{	
			if(dw.existContainer("Referencias"))
			{
				DocumentoType.ReferenciasType RefTp = objFactory.createDocumentoTypeReferenciasType();			
				AttrContainer atc = dw.getContainer("Referencias");			
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{							
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					// Each Referencia takes up to nine attributes, and absent or empty ones stay
					// unset. A Referencia is still added when none of them are present.
					DocumentoType.ReferenciasType.ReferenciaType refTp = objFactory.createDocumentoTypeReferenciasTypeReferenciaType();
					if(prop.containsKey("emisor"))
						if(!prop.get("emisor").equals("")) refTp.setEmisor(String.valueOf(prop.get("emisor")).trim());
					if(prop.containsKey("fecha"))
						if(!prop.get("fecha").equals("")) refTp.setFecha(String.valueOf(prop.get("fecha")).trim());
					if(prop.containsKey("nac-id-emisor"))
						if(!prop.get("nac-id-emisor").equals("")) refTp.setNacIdEmisor(String.valueOf(prop.get("nac-id-emisor")).trim());
					if(prop.containsKey("numero"))
						if(!prop.get("numero").equals("")) refTp.setNumero(String.valueOf(prop.get("numero")).trim());
					if(prop.containsKey("observaciones"))
						if(!prop.get("observaciones").equals("")) refTp.setObservaciones(String.valueOf(prop.get("observaciones")).trim());
					if(prop.containsKey("tipo-documento"))
						if(!prop.get("tipo-documento").equals("")) refTp.setTipoDocumento(String.valueOf(prop.get("tipo-documento")).trim());
					if(prop.containsKey("tipo-id-emisor"))
						if(!prop.get("tipo-id-emisor").equals("")) refTp.setTipoIdEmisor(String.valueOf(prop.get("tipo-id-emisor")).trim());
					if(prop.containsKey("tipo-referencia"))
						if(!prop.get("tipo-referencia").equals("")) refTp.setTipoReferencia(String.valueOf(prop.get("tipo-referencia")).trim());
					if(prop.containsKey("valor-id-emisor"))
						if(!prop.get("valor-id-emisor").equals("")) refTp.setValorIdEmisor(String.valueOf(prop.get("valor-id-emisor")).trim());
					RefTp.getReferencia().add(refTp);
				}
				documento.setReferencias(RefTp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Funcion para CARGAR VistosBuenos del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaVistosBuenos(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{	
			if(dw.existContainer("VistosBuenos"))
			{
				DocumentoType.VistosBuenosType VbTp = objFactory.createDocumentoTypeVistosBuenosType();			
				AttrContainer atc = dw.getContainer("VistosBuenos");	
				// The enumeration is named e, which does not clash with the catch parameter e
				// because each lives in its own block.
				Enumeration e = atc.getItems();
				while(e.hasMoreElements())
				{
					ContainerItem ci = (ContainerItem) e.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					DocumentoType.VistosBuenosType.VbType vbTp = objFactory.createDocumentoTypeVistosBuenosTypeVbType();
					// Only tipo-vb is read from each entry; other attributes on a VistosBuenos
					// item are ignored.
					if(prop.containsKey("tipo-vb"))
						if(!prop.get("tipo-vb").equals("")) vbTp.setTipoVb(String.valueOf(prop.get("tipo-vb")).trim());	
					VbTp.getVb().add(vbTp);
				}
				documento.setVistosBuenos(VbTp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Funcion para CARGAR Observaciones del Fragment del XML del GTIME.
	 * @param documento
	 * @param dw
	 */
	private void cargaObservaciones(Documento documento,documentWrapper dw)
	{	
		ObjectFactory objFactory = new ObjectFactory();
		try
		{	
			if(dw.existContainer("Observaciones"))
			{
				DocumentoType.ObservacionesType ObTp = objFactory.createDocumentoTypeObservacionesType();			
				AttrContainer atc = dw.getContainer("Observaciones");			
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements())
				{							
					ContainerItem ci = (ContainerItem) enm.nextElement();	
					java.util.Properties prop = ci.getAttributes();
					// Each Observacion copies contenido and nombre, and an entry with neither
					// still adds an empty Observacion.
					DocumentoType.ObservacionesType.ObservacionType obTp = objFactory.createDocumentoTypeObservacionesTypeObservacionType();
					if(prop.containsKey("contenido"))
						if(!prop.get("contenido").equals("")) obTp.setContenido(String.valueOf(prop.get("contenido")).trim());
					if(prop.containsKey("nombre"))
						if(!prop.get("nombre").equals("")) obTp.setNombre(String.valueOf(prop.get("nombre")).trim());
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
	 * Indica si el XML del GTIME resulto valido.
	 * @return -> true si el xml cumple con las reglas contenidas en el Schema.
	 */
	public boolean isValid() 
	{
		// True only when this instance validated and wrote the GTIME output, or when CourierANUv10
		// reported valid for a tipo-accion "N" file. Any failure during construction leaves it
		// false.
		return valid;
	}	
}
