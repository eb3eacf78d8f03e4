/*
 * Converts one input document file into a JAXB Documento tree, validates that tree against the
 * tif.schema classes and, if it passes, writes it as formatted ISO-8859-1 XML under
 * Util.getPATH()/mensajes using the doc name. The constructor does all the work through init,
 * which fills the tree in a fixed order: root attributes, the top-level Participaciones list, then
 * the Cpfs list. Each CPF entry is filled by eight helpers, each reading one nested container of
 * the same input item. Every copy step catches its own exceptions and only prints a stack trace,
 * so a failing section is left unset and shows up later as a validation failure. Callers learn the
 * outcome only through isValid.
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

import sms.soap.Start;
import sms.util.Util;

import tif.schema.Documento;
import tif.schema.DocumentoType;
import tif.schema.ObjectFactory;

/**
 * Create one instance per input file. Afterwards the object holds only the result flag, and
 * nothing can be re-run on it.
 */
public class TIFv10 {
	
	/**
	 * Path of the input document that init opens through documentWrapper.
	 */
	private String file;
	/**
	 * Name of the document. It is used in every log line and as the output file name inside
	 * mensajes.
	 */
	private String doc;
	
	/**
	 * Stays false until validateRoot returns true, and is set back to false if writing fails
	 * afterwards. So isValid is true only when the tree both validated and was written without an
	 * exception.
	 */
	private boolean valid = false; 
		
	/**
	 * Runs the whole conversion synchronously. init catches every Exception, so construction does
	 * not fail because of bad input or I/O errors; check isValid instead.
	 */
	public  TIFv10(String file, String doc){
		this.file = file;
		this.doc = doc;
		init();
	}
	
	/**
	 * The order of the three fill calls matches the order in which sections are attached to
	 * docOut. If validateRoot returns false without throwing, nothing is written and nothing is
	 * logged. Only exceptions reach the reporting code in the catch block.
	 */
	private void init()	{
		
		try{
			ObjectFactory objFactory = new ObjectFactory();
			Documento docOut = objFactory.createDocumento();	
			// If the wrapper cannot read the file, control jumps to the catch while valid is still
			// false, and the problem is reported as an invalid structure.
			documentWrapper docIn = new documentWrapper (new File(this.file));
		    
		    setRootTIF(docIn, docOut);
		    setParticipantesTIF(docIn, docOut);		    
		    setRootCPF(docIn, docOut);		    
		    
		    // The context is built for the same package as ObjectFactory, so the validator and
		    // marshaller recognise every generated class used to build docOut.
		    JAXBContext jc = JAXBContext.newInstance( "tif.schema" );
	        Validator v = jc.createValidator();
	        // Checks the whole tree at once. Sections that a helper skipped because of an
	        // exception are simply absent here.
	        valid = v.validateRoot(docOut);
			if (valid) {
				Marshaller m = jc.createMarshaller();
	            // The output encoding is fixed to ISO-8859-1, whatever the input file used.
	            m.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
	            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,Boolean.TRUE);
	            
	            // Creates the output directory when it is missing. The result of mkdirs is not
	            // checked; if creation fails, the FileOutputStream below throws, and the catch
	            // reports a file-handling error.
	            if (!new File((Util.getPATH()+"/mensajes")).exists())
					new File((Util.getPATH()+"/mensajes")).mkdirs();
	            
	            // Output path is the mensajes directory plus doc. FileOutputStream truncates an
	            // existing file of the same name, so reprocessing a document replaces its earlier
	            // output.
	            String xml = Util.getPATH() + "/mensajes/" + doc;
				FileOutputStream out = new FileOutputStream(xml);
				// The finally block closes the stream even when marshal throws, and the exception
				// still reaches the outer catch.
				try {
					m.marshal(docOut, out);
				} finally {
					out.close();
				}
			}		    	
		}
		catch ( Exception e ){
			// Uses valid to tell a failure at or before validation (valid still false) from a
			// failure while writing the validated tree (valid already true).
			if (!valid){
				Start.pe("\t=> ["+doc+"]: TIF con Estructura Invalida.-");				
				// Messages that contain ".Abort" are shortened. For example, if ".Abort" starts at
				// index 10 in a 60-character message, the text from index 29 to index 58 is
				// logged, which also drops the final character.
				if(e.toString().indexOf(".Abort") != -1)
				{					
					String msgError = e.toString().substring((e.toString().indexOf(".Abort")+19),(e.toString().length())-1);
					Start.pe("\t+ "+msgError);
				}
				else{					
					Start.pe("\t+ "+e.toString());
				}
				// Only logs the destination. Nothing in this method moves the input file.
				Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");				
			}
			else {
				// Write failure after a successful validation. valid is cleared so the caller
				// treats the document as not processed.
				Start.pe("\t=> ["+doc+"]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
				valid = false;
			}
		}
	}
	
	/**
	 * tipo and version are copied only when they equal "TIF" and "1.0" exactly; any other value
	 * leaves the field unset for the validator to reject. Every other attribute is copied only
	 * when present and not the empty string. That check runs before trim, so a value of "  "
	 * passes the check and is stored as "". Any exception stops the remaining attributes, but
	 * those already set stay set.
	 */
	private void setRootTIF(documentWrapper docIn, Documento docOut){
		try {			
    		if (docIn.getDocType().equals("TIF"))
    			docOut.setTipo(docIn.getDocType());
    		
    		if (docIn.getVersion().equals("1.0"))
    			docOut.setVersion(docIn.getVersion());

    		if (docIn.existAttribute("tipo-accion"))
	    		if (!docIn.getAttribute("tipo-accion").equals(""))
	    			docOut.setTipoAccion(docIn.getAttribute("tipo-accion").trim());
    		    		
    		if (docIn.existAttribute("numero-referencia"))
	    		if (!docIn.getAttribute("numero-referencia").equals(""))
	    			docOut.setNumeroReferencia(docIn.getAttribute("numero-referencia").trim());
    		
    		if (docIn.existAttribute("numero-referencia-original"))
	    		if (!docIn.getAttribute("numero-referencia-original").equals(""))
	    			docOut.setNumeroReferenciaOriginal(docIn.getAttribute("numero-referencia-original").trim());
    		
    		if (docIn.existAttribute("fecha-emision"))
	    		if (!docIn.getAttribute("fecha-emision").equals(""))
	    			docOut.setFechaEmision(docIn.getAttribute("fecha-emision").trim());    		
    		
    		if (docIn.existAttribute("sentido-operacion"))
	    		if (!docIn.getAttribute("sentido-operacion").equals(""))
	    			docOut.setSentidoOperacion(docIn.getAttribute("sentido-operacion").trim());
	    		
    		if (docIn.existAttribute("transito"))
	    		if (!docIn.getAttribute("transito").equals(""))
	    			docOut.setTransito(docIn.getAttribute("transito").trim());
	    		
    		if (docIn.existAttribute("condicion-carga"))
	    		if (!docIn.getAttribute("condicion-carga").equals(""))
	    			docOut.setCondicionCarga(docIn.getAttribute("condicion-carga").trim());
	    		
    		if (docIn.existAttribute("nro-vagon"))
	    		if (!docIn.getAttribute("nro-vagon").equals(""))
	    			docOut.setNroVagon(docIn.getAttribute("nro-vagon").trim());
	    		
    		if (docIn.existAttribute("tipo-vagon"))
	    		if (!docIn.getAttribute("tipo-vagon").equals(""))
	    			docOut.setTipoVagon(docIn.getAttribute("tipo-vagon").trim());
	    		
    		if (docIn.existAttribute("origen-vagon"))
	    		if (!docIn.getAttribute("origen-vagon").equals(""))
	    			docOut.setOrigenVagon(docIn.getAttribute("origen-vagon").trim());
	    		
    		if (docIn.existAttribute("peso-tara-vagon"))
	    		if (!docIn.getAttribute("peso-tara-vagon").equals(""))
	    			docOut.setPesoTaraVagon(docIn.getAttribute("peso-tara-vagon").trim());
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}
	
	/**
	 * Builds the document-level Participaciones list only when that container exists. One
	 * participacion is created per item, in enumeration order, and it is added even if none of its
	 * seven keys are present. A container with no items yields an empty list that is still
	 * attached.
	 */
	private void setParticipantesTIF(documentWrapper docIn, Documento docOut){
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (docIn.existContainer("Participaciones")){			
				DocumentoType.ParticipacionesType participaciones = objFactory.createDocumentoTypeParticipacionesType();
					
				AttrContainer atc = docIn.getContainer("Participaciones");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					// Properties values come back as Object. containsKey before get ensures the
					// value is non-null, because Properties, as a Hashtable, cannot hold null
					// values. String.valueOf turns the value into the String the setters take.
					Properties prop = ci.getAttributes();
					DocumentoType.ParticipacionesType.ParticipacionType participacion = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
		    		
		    		if (prop.containsKey("nombre"))
			    		if (!prop.get("nombre").equals(""))
			    			participacion.setNombre(String.valueOf(prop.get("nombre")).trim());
		    		        		
		    		if (prop.containsKey("valor-id"))
			    		if (!prop.get("valor-id").equals(""))
			    			participacion.setValorId(String.valueOf(prop.get("valor-id")).trim());
		    		
		    		if (prop.containsKey("tipo-id"))
			    		if (!prop.get("tipo-id").equals(""))
			    			participacion.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
		    		
		    		if (prop.containsKey("nacion-id"))
			    		if (!prop.get("nacion-id").equals(""))
			    			participacion.setNacionId(String.valueOf(prop.get("nacion-id")).trim());
		    		
		    		if (prop.containsKey("nombres"))
			    		if (!prop.get("nombres").equals(""))
			    			participacion.setNombres(String.valueOf(prop.get("nombres")).trim());
		    		
		    		if (prop.containsKey("direccion"))
			    		if (!prop.get("direccion").equals(""))
			    			participacion.setDireccion(String.valueOf(prop.get("direccion")).trim());
		    		
		    		if (prop.containsKey("codigo-pais"))
			    		if (!prop.get("codigo-pais").equals(""))
			    			participacion.setCodigoPais(String.valueOf(prop.get("codigo-pais")).trim());
		    		
		    		// Each entry is added whether or not any field was set, so the output list has
		    		// as many entries as there are input items.
		    		participaciones.getParticipacion().add(participacion);
				}
				// The list is attached only after the loop finishes. An exception inside the loop
				// therefore drops the whole Participaciones section, not just the failing entry.
				docOut.setParticipaciones(participaciones);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}
	}

	/**
	 * For each CPF item, copies five attributes, then lets eight helpers fill nested lists from
	 * that same item. Each helper catches its own exceptions, so one failing sublist does not stop
	 * the others or keep the CPF out of the list. As with every list here, Cpfs is attached to
	 * docOut only after all items have been processed.
	 */
	private void setRootCPF(documentWrapper docIn, Documento docOut){
		ObjectFactory objFactory = new ObjectFactory();
		
		try {
			if ( docIn.existContainer("Cpfs") ){
				
				DocumentoType.CpfsType cpfs = objFactory.createDocumentoTypeCpfsType();
				AttrContainer atc = docIn.getContainer("Cpfs");
				
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType cpf = objFactory.createDocumentoTypeCpfsTypeCpfType();
		    		
		    		if (prop.containsKey("numero-referencia"))
			    		if (!prop.get("numero-referencia").equals(""))
			    			cpf.setNumeroReferencia(String.valueOf(prop.get("numero-referencia")).trim());
		    		
		    		if (prop.containsKey("moneda"))
			    		if (!prop.get("moneda").equals(""))
			    			cpf.setMoneda(String.valueOf(prop.get("moneda")).trim());
		    		
		    		if (prop.containsKey("valor-fot"))
			    		if (!prop.get("valor-fot").equals(""))
			    			cpf.setValorFot(String.valueOf(prop.get("valor-fot")).trim());
		    		
		    		if (prop.containsKey("total-peso"))
			    		if (!prop.get("total-peso").equals(""))
			    			cpf.setTotalPeso(String.valueOf(prop.get("total-peso")).trim());
		    		
		    		if (prop.containsKey("total-bultos"))
			    		if (!prop.get("total-bultos").equals(""))
			    			cpf.setTotalBultos(String.valueOf(prop.get("total-bultos")).trim());
		    		
		    		setParticipantesCPF(ci, cpf);	    		
		    		setLocacionesCPF(ci, cpf);	    		
		    		setItemsCPF(ci, cpf);	    		
		    		setPrecintosCPF(ci, cpf);	    		
		    		setItinerariosCPF(ci, cpf);	    		
		    		setDocAnexosCPF(ci, cpf);	    		
		    		setFletesCPF(ci, cpf);	    		
		    		setObservacionesCPF(ci, cpf);
		    		
		    		// The CPF is added only after all its nested lists have been attempted.
		    		cpfs.getCpf().add(cpf);
				}
				docOut.setCpfs(cpfs);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		} 
	}
	
	/**
	 * Same seven participant keys and the same present-and-non-empty rule as the document-level
	 * version. Here they are read from the given CPF item's own Participaciones container and
	 * stored into the CPF's nested generated types.
	 */
	private void setParticipantesCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
			ObjectFactory objFactory = new ObjectFactory();
		
	
		try {			
			if (contItem.existContainer("Participaciones")){			
				DocumentoType.CpfsType.CpfType.ParticipacionesType participaciones = objFactory.createDocumentoTypeCpfsTypeCpfTypeParticipacionesType();
					
				AttrContainer atc = contItem.getContainer("Participaciones");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.ParticipacionesType.ParticipacionType participacion = objFactory.createDocumentoTypeCpfsTypeCpfTypeParticipacionesTypeParticipacionType();
		    		
		    		if (prop.containsKey("nombre"))
			    		if (!prop.get("nombre").equals(""))
			    			participacion.setNombre(String.valueOf(prop.get("nombre")).trim());
		    		        		
		    		if (prop.containsKey("valor-id"))
			    		if (!prop.get("valor-id").equals(""))
			    			participacion.setValorId(String.valueOf(prop.get("valor-id")).trim());
		    		
		    		if (prop.containsKey("tipo-id"))
			    		if (!prop.get("tipo-id").equals(""))
			    			participacion.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
		    		
		    		if (prop.containsKey("nacion-id"))
			    		if (!prop.get("nacion-id").equals(""))
			    			participacion.setNacionId(String.valueOf(prop.get("nacion-id")).trim());
		    		
		    		if (prop.containsKey("nombres"))
			    		if (!prop.get("nombres").equals(""))
			    			participacion.setNombres(String.valueOf(prop.get("nombres")).trim());
		    		
		    		if (prop.containsKey("direccion"))
			    		if (!prop.get("direccion").equals(""))
			    			participacion.setDireccion(String.valueOf(prop.get("direccion")).trim());
		    		
		    		if (prop.containsKey("codigo-pais"))
			    		if (!prop.get("codigo-pais").equals(""))
			    			participacion.setCodigoPais(String.valueOf(prop.get("codigo-pais")).trim());
		    		
		    		participaciones.getParticipacion().add(participacion);
				}
				// Attached only after the loop completes; an exception mid-loop leaves this CPF
				// without any participants.
				cpf.setParticipaciones(participaciones);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Copies nombre, codigo and descripcion for each entry in the CPF's Locaciones container,
	 * keeping the input order. The list is attached only when the container exists and the loop
	 * completes.
	 */
	private void setLocacionesCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
		
		
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("Locaciones")){			
				DocumentoType.CpfsType.CpfType.LocacionesType locaciones = objFactory.createDocumentoTypeCpfsTypeCpfTypeLocacionesType();
				AttrContainer atc = contItem.getContainer("Locaciones");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.LocacionesType.LocacionType locacion = objFactory.createDocumentoTypeCpfsTypeCpfTypeLocacionesTypeLocacionType();
					
					if (prop.containsKey("nombre"))
			    		if (!prop.get("nombre").equals(""))
			    			locacion.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					if (prop.containsKey("codigo"))
			    		if (!prop.get("codigo").equals(""))
			    			locacion.setCodigo(String.valueOf(prop.get("codigo")).trim());
					
					if (prop.containsKey("descripcion"))
			    		if (!prop.get("descripcion").equals(""))
			    			locacion.setDescripcion(String.valueOf(prop.get("descripcion")).trim());
					
					locaciones.getLocacion().add(locacion);								
				}
				cpf.setLocaciones(locaciones);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Copies ten keys for each entry in the Items container. Numeric-looking values such as
	 * cantidad-bulto, peso-bruto and valor-dolar are passed as trimmed text, not parsed, so any
	 * format check is left to the schema validation in init.
	 */
	private void setItemsCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
						
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("Items")){			
				DocumentoType.CpfsType.CpfType.ItemsType items = objFactory.createDocumentoTypeCpfsTypeCpfTypeItemsType();
					
				AttrContainer atc = contItem.getContainer("Items");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.ItemsType.ItemType item = objFactory.createDocumentoTypeCpfsTypeCpfTypeItemsTypeItemType();
		    		
		    		if (prop.containsKey("numero-item"))
			    		if (!prop.get("numero-item").equals(""))
			    			item.setNumeroItem(String.valueOf(prop.get("numero-item")).trim());
		    		        		
		    		if (prop.containsKey("marcas"))
			    		if (!prop.get("marcas").equals(""))
			    			item.setMarcas(String.valueOf(prop.get("marcas")).trim());
		    		
		    		if (prop.containsKey("codigo-tipo-bulto"))
			    		if (!prop.get("codigo-tipo-bulto").equals(""))
			    			item.setCodigoTipoBulto(String.valueOf(prop.get("codigo-tipo-bulto")).trim());
		    		
		    		if (prop.containsKey("desc-mercancia"))
			    		if (!prop.get("desc-mercancia").equals(""))
			    			item.setDescMercancia(String.valueOf(prop.get("desc-mercancia")).trim());
		    		
		    		if (prop.containsKey("obs-item"))
			    		if (!prop.get("obs-item").equals(""))
			    			item.setObsItem(String.valueOf(prop.get("obs-item")).trim());
		    		
		    		if (prop.containsKey("origen-mercancia"))
			    		if (!prop.get("origen-mercancia").equals(""))
			    			item.setOrigenMercancia(String.valueOf(prop.get("origen-mercancia")).trim());
		    		
		    		if (prop.containsKey("cantidad-bulto"))
			    		if (!prop.get("cantidad-bulto").equals(""))
			    			item.setCantidadBulto(String.valueOf(prop.get("cantidad-bulto")).trim());
		    		
		    		if (prop.containsKey("peso-bruto"))
			    		if (!prop.get("peso-bruto").equals(""))
			    			item.setPesoBruto(String.valueOf(prop.get("peso-bruto")).trim());
		    		
		    		if (prop.containsKey("valor-dolar"))
			    		if (!prop.get("valor-dolar").equals(""))
			    			item.setValorDolar(String.valueOf(prop.get("valor-dolar")).trim());
		    		
		    		if (prop.containsKey("cod-naladi"))
			    		if (!prop.get("cod-naladi").equals(""))
			    			item.setCodNaladi(String.valueOf(prop.get("cod-naladi")).trim());
		    		
		    		items.getItem().add(item);
				}
				// Set after the loop; a failure on any item leaves the CPF with no Items section
				// at all.
				cpf.setItems(items);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Each precinto gets tipo and numero when present and non-empty. Entries with neither key are
	 * still added as empty elements.
	 */
	private void setPrecintosCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
		
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("Precintos")){			
				DocumentoType.CpfsType.CpfType.PrecintosType precintos = objFactory.createDocumentoTypeCpfsTypeCpfTypePrecintosType();
				
				AttrContainer atc = contItem.getContainer("Precintos");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.PrecintosType.PrecintoType precinto = objFactory.createDocumentoTypeCpfsTypeCpfTypePrecintosTypePrecintoType();
					
					if (prop.containsKey("tipo"))
			    		if (!prop.get("tipo").equals(""))
			    			precinto.setTipo(String.valueOf(prop.get("tipo")).trim());
					
					if (prop.containsKey("numero"))
			    		if (!prop.get("numero").equals(""))
			    			precinto.setNumero(String.valueOf(prop.get("numero")).trim());
					
					precintos.getPrecinto().add(precinto);								
				}
				cpf.setPrecintos(precintos);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Copies secuencia, lugar, nombre and descripcion. Entries keep the enumeration order of the
	 * input and are not sorted by secuencia; the secuencia value is kept as text.
	 */
	private void setItinerariosCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
		
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("Itinerarios")){			
				DocumentoType.CpfsType.CpfType.ItinerariosType itinerarios = objFactory.createDocumentoTypeCpfsTypeCpfTypeItinerariosType();
					
				AttrContainer atc = contItem.getContainer("Itinerarios");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.ItinerariosType.ItinerarioType itinerario = objFactory.createDocumentoTypeCpfsTypeCpfTypeItinerariosTypeItinerarioType();
		    		
		    		if (prop.containsKey("secuencia"))
			    		if (!prop.get("secuencia").equals(""))
			    			itinerario.setSecuencia(String.valueOf(prop.get("secuencia")).trim());
		    		        		
		    		if (prop.containsKey("lugar"))
			    		if (!prop.get("lugar").equals(""))
			    			itinerario.setLugar(String.valueOf(prop.get("lugar")).trim());
		    		
		    		if (prop.containsKey("nombre"))
			    		if (!prop.get("nombre").equals(""))
			    			itinerario.setNombre(String.valueOf(prop.get("nombre")).trim());
		    		
		    		if (prop.containsKey("descripcion"))
			    		if (!prop.get("descripcion").equals(""))
			    			itinerario.setDescripcion(String.valueOf(prop.get("descripcion")).trim());
		    		
		    		itinerarios.getItinerario().add(itinerario);
				}
				cpf.setItinerarios(itinerarios);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Reads the DocumentosAnexos container and fills one document entry per item with tipo,
	 * numero, fecha and descripcion. fecha is copied as trimmed text without any date parsing.
	 */
	private void setDocAnexosCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("DocumentosAnexos")){			
				DocumentoType.CpfsType.CpfType.DocumentosAnexosType docsAnexos = objFactory.createDocumentoTypeCpfsTypeCpfTypeDocumentosAnexosType();
				AttrContainer atc = contItem.getContainer("DocumentosAnexos");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.DocumentosAnexosType.DocumentoanexoType docAnexo = objFactory.createDocumentoTypeCpfsTypeCpfTypeDocumentosAnexosTypeDocumentoanexoType();
					
					if (prop.containsKey("tipo"))
			    		if (!prop.get("tipo").equals(""))
			    			docAnexo.setTipo(String.valueOf(prop.get("tipo")).trim());
					
					if (prop.containsKey("numero"))
			    		if (!prop.get("numero").equals(""))
			    			docAnexo.setNumero(String.valueOf(prop.get("numero")).trim());
					
					if (prop.containsKey("fecha"))
			    		if (!prop.get("fecha").equals(""))
			    			docAnexo.setFecha(String.valueOf(prop.get("fecha")).trim());
					
					if (prop.containsKey("descripcion"))
			    		if (!prop.get("descripcion").equals(""))
			    			docAnexo.setDescripcion(String.valueOf(prop.get("descripcion")).trim());
					
					docsAnexos.getDocumentoanexo().add(docAnexo);
				}
				cpf.setDocumentosAnexos(docsAnexos);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Each flete takes sector and monto; monto stays a string, so no rounding or numeric
	 * conversion happens here.
	 */
	private void setFletesCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
		
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("Fletes")){			
				DocumentoType.CpfsType.CpfType.FletesType fletes = objFactory.createDocumentoTypeCpfsTypeCpfTypeFletesType();
					
				AttrContainer atc = contItem.getContainer("Fletes");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.FletesType.FleteType flete = objFactory.createDocumentoTypeCpfsTypeCpfTypeFletesTypeFleteType();
		    		
		    		if (prop.containsKey("sector"))
			    		if (!prop.get("sector").equals(""))
			    			flete.setSector(String.valueOf(prop.get("sector")).trim());
		    		        		
		    		if (prop.containsKey("monto"))
			    		if (!prop.get("monto").equals(""))
			    			flete.setMonto(String.valueOf(prop.get("monto")).trim());
		    		
		    		fletes.getFlete().add(flete);
				}
				cpf.setFletes(fletes);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}

	/**
	 * Each observacion gets nombre and contenido. Like the other helpers, it only attaches the
	 * list when the Observaciones container exists in this CPF item.
	 */
	private void setObservacionesCPF(ContainerItem contItem, DocumentoType.CpfsType.CpfType cpf){
					
		ObjectFactory objFactory = new ObjectFactory();
		try {
			if (contItem.existContainer("Observaciones")){			
				DocumentoType.CpfsType.CpfType.ObservacionesType observaciones = objFactory.createDocumentoTypeCpfsTypeCpfTypeObservacionesType();
					
				AttrContainer atc = contItem.getContainer("Observaciones");			
				for (Enumeration enm = atc.getItems(); enm.hasMoreElements();) 
				{
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.CpfsType.CpfType.ObservacionesType.ObservacionType observacion = objFactory.createDocumentoTypeCpfsTypeCpfTypeObservacionesTypeObservacionType();
		    		
		    		if (prop.containsKey("nombre"))
			    		if (!prop.get("nombre").equals(""))
			    			observacion.setNombre(String.valueOf(prop.get("nombre")).trim());
		    		        		
		    		if (prop.containsKey("contenido"))
			    		if (!prop.get("contenido").equals(""))
			    			observacion.setContenido(String.valueOf(prop.get("contenido")).trim());
		    		
		    		observaciones.getObservacion().add(observacion);
				}
				cpf.setObservaciones(observaciones);
			}
		}
		catch(Exception e){		    
		     e.printStackTrace();    
		}	
	}
	
	/**
	 * Reports the result fixed during construction; calling it again does not re-run validation or
	 * writing.
	 */
	public 	boolean isValid(){
		return valid;
	}

}
