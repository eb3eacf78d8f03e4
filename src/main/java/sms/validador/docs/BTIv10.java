package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import bti.schema.Documento;
import bti.schema.DocumentoType;
import bti.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

/**
 * <p>Description: BTIv10 es una clase helper que permite obtener un documento
 * xml BTI validado mediante Java API for XML Binding (JAXB). La lectura
 * del xml la resuelve ProcesadorDocumentos.XMLHelpers; si el documento es
 * valido se escribe en el directorio de mensajes.</p>
 */

public class BTIv10 {

    /**
     * Nombre del archivo a validar
     */
    private String file; 

    /**
     * Nombre del documento a validar.
     */
    private String doc;

    /**
     * Variable que nos indica si el xml es valido o no.
     */
    private boolean valid = false;
    
    /**
     * @param file . Path al archivo xml.
     * @param doc . Nombre del documento.
     */
    public BTIv10(String file, String doc) {
        
        this.file = file;
        this.doc  = doc;
        // Validation and writing run inside the constructor, so isValid() already holds the final
        // result when the object is returned. No exception leaves the constructor; every failure
        // is reported through Start.pe and a false valid.
        init();

    } // end BTIv10

    /**
     * Metodo privado que permite validar el documento xml contra el schema.
     * 
     */
    private void init(){
        
        // One catch covers reading, validation and writing. The valid flag at the moment of the
        // exception tells the two apart. While it is still false, the failure came from reading or
        // validation. Once it is true, the failure came from creating the directory, opening the
        // file or marshalling.
        try {
            
            // Creo un la instancia principal de Docs Objects Serializadores
            ObjectFactory objFactory = new ObjectFactory();

            // Root document.
            Documento documento = objFactory.createDocumento();

            // Utilizo la clase helper para la lectura del xml.
            documentWrapper dw = new documentWrapper( new File(this.file) );

            // Cargo el documento xml con atributos.
            this.cargaRoot(documento, dw);
            
            // Cargo las locomotoras
            this.cargaLocomotoras(documento, dw);
            
            // Cargo las locaciones.
            this.cargaLocaciones(documento, dw);
            
            // Cargo las participaciones.
            this.cargaParticipaciones(documento, dw);
            
            // Create a JAXBContext capable of handling classes generated into
            // package.
            javax.xml.bind.JAXBContext jc = javax.xml.bind.JAXBContext.newInstance(
                "bti.schema");
            
            // create a Validator and validate the any content.
            Validator v = jc.createValidator();
            // The four loaders swallow and print their own exceptions. A container that fails to
            // load is left partly filled or unset, and it is this call that reports the problem,
            // either by returning false or by throwing.
            this.valid = v.validateRoot(documento);
            
            // Output is written only for a document that passed validation. When validation fails
            // without an exception, nothing is logged here and isValid() simply returns false.
            if(this.valid){
                // create a Marshaller and marshal to the mensajes directory
                Marshaller m = jc.createMarshaller();
                // The file is written in ISO-8859-1 rather than the marshaller default. Characters
                // outside that charset cannot be written as-is.
                m.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, "ISO-8859-1");
                m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT,
                              Boolean.TRUE);
                
                // Se transforma el documento xml, valido al formato xml final.
                if ( ! new File(Util.getPATH()+"/mensajes").exists())
                    new File(Util.getPATH()+"/mensajes").mkdirs();
                
                // The output keeps the name passed as doc, so a second document with the same name
                // overwrites the earlier file in mensajes.
                String xml = Util.getPATH()+"/mensajes/"+this.doc;
                
                // If this throws, valid is already true, so the catch takes the file-error branch
                // and resets the flag.
                FileOutputStream out = new FileOutputStream(xml);
                try {
                    m.marshal( documento, out );
                } finally {
                    out.close();
                }
                

            } // end if
                
        } catch (Exception e){
        
            // El documento no pudo ser validado.
            if(!this.valid){ 
            
                // This branch runs only when the exception came before or during validation, while
                // valid is still false.
                Start.pe("\t=> ["+doc+"]: BTI con Estructura Invalida.-");

                // When the exception text contains ".Abort", only the part after that marker is
                // logged. Otherwise the whole exception text is logged.
                if(e.toString().indexOf(".Abort") != -1){
                                                
                    // The message starts 19 characters after the start of ".Abort" and drops the
                    // final character. For example, if ".Abort" begins at index 40 in a
                    // 100-character text, the slice is 59 to 99. If the text ends fewer than 19
                    // characters after the marker, substring throws inside the catch, and that
                    // exception leaves init and the constructor.
                    String msgError = e.toString().substring( e.toString().indexOf(".Abort") + 19,
                                                              e.toString().length() - 1);            
                
                                        
                    Start.pe("\t+ "+msgError);
                
                } else Start.pe("\t+ "+e.toString());
                    
                
                // This only logs the move to invalidos; the file itself is not moved here.
                Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
                                
            } else // Errores al escribir el archivo xml.
                { Start.pe("\t=> ["+doc+"]: Error manipulando archivo. " +
                                      "Posiblemente no tiene permisos necesarios.-\n\n");
                  // The document passed validation but could not be written, so the flag is turned
                  // back to false. Callers then treat it like an invalid document.
                  this.valid = false;
                }
        } // end try/catch

    } // end init()

    /**
     * Metodo privado que permite cargar el root del documento <{root}doc>
     * 
     * @param documento. Objeto que posee la informacion del documento.
     * @param dw. Objeto que contiene los datos del xml a validar.
     */
    private void cargaRoot(Documento documento, documentWrapper dw){
        
        // Any exception here, for example getDocType() or getVersion() returning null, stops all
        // remaining attributes from loading. The stack trace is printed, and validation decides
        // what follows from the missing fields.
        try {
            
            // De tipo "BTI"
            if(dw.getDocType().equals("BTI")) 
                documento.setTipo(dw.getDocType());

            // De version "1.0"
            if(dw.getVersion().equals("1.0")) 
                documento.setVersion(dw.getVersion());
            
            // tipo-accion                    
            if( dw.existAttribute("tipo-accion") && ! dw.getAttribute("tipo-accion").equals(""))
                documento.setTipoAccion( 
                    (dw.getAttribute("tipo-accion")).trim() 
                );
            
            // numero-referencia                    
            if( dw.existAttribute("numero-referencia") && ! dw.getAttribute("numero-referencia").equals(""))
                documento.setNumeroReferencia( 
                    (dw.getAttribute("numero-referencia")).trim() 
                );
            
            // acta                    
            if( dw.existAttribute("acta") && ! dw.getAttribute("acta").equals(""))
                documento.setActa( 
                    (dw.getAttribute("acta")).trim() 
                );
            
            // tren                    
            if( dw.existAttribute("tren") && ! dw.getAttribute("tren").equals(""))
                documento.setTren( 
                    (dw.getAttribute("tren")).trim() 
                );
            
            // fecha                    
            if( dw.existAttribute("fecha") && ! dw.getAttribute("fecha").equals(""))
                documento.setFecha( 
                    (dw.getAttribute("fecha")).trim() 
                );
            
            // total-vagones                    
            if( dw.existAttribute("total-vagones") && ! dw.getAttribute("total-vagones").equals(""))
                documento.setTotalVagones( 
                    (dw.getAttribute("total-vagones")).trim() 
                );
            
            // total-bultos
            if( dw.existAttribute("total-bultos") && ! dw.getAttribute("total-bultos").equals(""))
                documento.setTotalBultos( 
                    (dw.getAttribute("total-bultos")).trim() 
                );
            
            // total-peso-neto
            if( dw.existAttribute("total-peso-neto") && ! dw.getAttribute("total-peso-neto").equals(""))
                documento.setTotalPesoNeto( 
                    (dw.getAttribute("total-peso-neto")).trim() 
                );
            
            // total-peso-bruto 
            if( dw.existAttribute("total-peso-bruto") && ! dw.getAttribute("total-peso-bruto").equals(""))
                documento.setTotalPesoBruto( 
                    (dw.getAttribute("total-peso-bruto")).trim() 
                );
            
        } catch(Exception e) { 
            // The failure is only printed; init goes on to the containers and validation with
            // whatever was set before the exception.
            e.printStackTrace(); 
        }
        
    } // end cargaRoot

    /**
     * Metodo privado que permite cargar el container Locomotoras
     * 
     * @param documento Documento. Documento.
     * @param dw. Objeto que contiene los datos del xml a validar.
     */
    private void cargaLocomotoras(Documento documento, documentWrapper dw){

        // Creo un la instancia principal de Docs Objects Serializadores
        ObjectFactory objFactory = new ObjectFactory();
        
        // An exception in any item leaves the Locomotoras node unset on the document. Locomotives
        // read before the failure are dropped too, because setLocomotoras runs only after the
        // loop.
        try {
                        
            // A missing Locomotoras container leaves the node unset, and an empty one produces an
            // empty node. Whether either is acceptable is left to the schema validation.
            if(dw.existContainer("Locomotoras")){
                
                // Creo el nodo inicial de las locomotoras.
                DocumentoType.LocomotorasType locomotoras 
                    = objFactory.createDocumentoTypeLocomotorasType();
            
                // Extraigo la estrucutura del Container
                AttrContainer atc = dw.getContainer("Locomotoras");            
            
                // Eh ahora obtengo las locomotoras.
                Enumeration enm = atc.getItems();
                // Locomotives are added in the order the enumeration returns them.
                while (enm.hasMoreElements()) {
                    
                    // Each item is cast to ContainerItem; anything else throws ClassCastException
                    // and is handled as described above.
                    ContainerItem ci = (ContainerItem) enm.nextElement();
                    
                    // Attribute values are compared with equals(""), so only String values count
                    // as empty. Any other non-null value is converted with String.valueOf before
                    // trimming.
                    Properties prop = ci.getAttributes();
                    
                    // Creo la instancia del nodo de las locomotoras
                    DocumentoType.LocomotorasType.LocomotoraType locomotora 
                        = objFactory.createDocumentoTypeLocomotorasTypeLocomotoraType();
                           
                    // id       
                    if ( prop.containsKey("id") && ! prop.get("id").equals(""))
                        locomotora.setId( 
                            ( String.valueOf(prop.get("id")) ).trim() 
                        );
                    
                    // maquinista
                    if ( prop.containsKey("maquinista") && ! prop.get("maquinista").equals(""))
                        locomotora.setMaquinista( 
                            ( String.valueOf(prop.get("maquinista")) ).trim() 
                        );
                    
                    // auxiliar
                    if ( prop.containsKey("auxiliar") && ! prop.get("auxiliar").equals(""))
                        locomotora.setAuxiliar( 
                            ( String.valueOf(prop.get("auxiliar")) ).trim() 
                        );

                    // Con todos los datos agrego la locomotora al container.
                    locomotoras.getLocomotora().add(locomotora);                            
                }
            
                // Seteo el nodo principal de locomotoras al doc.
                documento.setLocomotoras(locomotoras);
            }
            
        } catch ( Exception e) { e.printStackTrace(); }
        
    } // end cargaLocomotoras
    
    /**
     * Metodo privado que permite cargar el container Locaciones
     * 
     * @param documento Documento. Documento.
     * @param dw. Objeto que contiene los datos del xml a validar.
     */
    private void cargaLocaciones(Documento documento, documentWrapper dw){

        // Creo un la instancia principal de Docs Objects Serializadores
        ObjectFactory objFactory = new ObjectFactory();
        
        // As with locomotives, any exception drops the whole Locaciones node, because it is
        // attached only after every item has loaded.
        try {
                        
            // A missing Locaciones container leaves the node unset, so validation reports it if
            // the schema requires it.
            if(dw.existContainer("Locaciones")){
                
                // Creo el nodo inicial de las locaciones.
                DocumentoType.LocacionesType locaciones 
                    = objFactory.createDocumentoTypeLocacionesType();
            
                // Extraigo la estrucutura del Container
                AttrContainer atc = dw.getContainer("Locaciones");            
            
                // Eh ahora obtengo las locaciones.
                Enumeration enm = atc.getItems();
                // Each item becomes one locacion, added in enumeration order. An item with none of
                // the four attributes still adds an empty locacion.
                while (enm.hasMoreElements()) {
                    
                    // Each item is cast to ContainerItem; any other element throws and loses the
                    // node.
                    ContainerItem ci = (ContainerItem) enm.nextElement();
                    
                    // The same empty-then-trim rule applies to all four attributes of each
                    // locacion.
                    Properties prop = ci.getAttributes();
                    
                    // Creo la instancia del nodo de las locaciones
                    DocumentoType.LocacionesType.LocacionType locacion 
                        = objFactory.createDocumentoTypeLocacionesTypeLocacionType();
                           
                    // tipo       
                    if ( prop.containsKey("tipo") && ! prop.get("tipo").equals(""))
                        locacion.setTipo( 
                            ( String.valueOf(prop.get("tipo")) ).trim() 
                        );
                    
                    // estacion
                    if ( prop.containsKey("estacion") && ! prop.get("estacion").equals(""))
                        locacion.setEstacion( 
                            ( String.valueOf(prop.get("estacion")) ).trim() 
                        );
                    
                    // jefe-estacion
                    if ( prop.containsKey("jefe-estacion") && ! prop.get("jefe-estacion").equals(""))
                        locacion.setJefeEstacion( 
                            ( String.valueOf(prop.get("jefe-estacion")) ).trim() 
                        );
                    
                    // carrocero
                    if ( prop.containsKey("carrocero") && ! prop.get("carrocero").equals(""))
                        locacion.setCarrocero( 
                            ( String.valueOf(prop.get("carrocero")) ).trim() 
                        );
                                                                                       
                    // Con todos los datos agrego la locacion al container.
                    locaciones.getLocacion().add(locacion);                            
                }
            
                // Seteo el nodo principal de locaciones al doc.
                documento.setLocaciones(locaciones);
            }
            
        } catch ( Exception e) { e.printStackTrace(); }
    } // end cargaLocaciones
    
    /**
     * Metodo privado que permite cargar el container Participaciones
     * 
     * @param documento Documento. Documento.
     * @param dw. Objeto que contiene los datos del xml a validar.
     */
    private void cargaParticipaciones(Documento documento, documentWrapper dw){

        // Creo un la instancia principal de Docs Objects Serializadores
        ObjectFactory objFactory = new ObjectFactory();
        
        // Any exception, including one inside a nested Items container, drops every participacion,
        // because the node is attached only at the end.
        try {
                        
            // A missing Participaciones container leaves the node unset and validation decides.
            if(dw.existContainer("Participaciones")){
                
                // Creo el nodo inicial de las participaciones.
                DocumentoType.ParticipacionesType participaciones 
                    = objFactory.createDocumentoTypeParticipacionesType();
            
                // Extraigo la estrucutura del Container
                AttrContainer atc = dw.getContainer("Participaciones");            
            
                // Eh ahora obtengo las participaciones.
                Enumeration enm = atc.getItems();
                // The outer loop builds one participacion per item in enumeration order. Each one
                // may carry its own Items container.
                while (enm.hasMoreElements()) {
                    
                    // Each item is cast to ContainerItem; any other element throws and loses the
                    // whole node.
                    ContainerItem ci = (ContainerItem) enm.nextElement();
                    
                    // The same empty-then-trim rule applies to the participacion attributes.
                    Properties prop = ci.getAttributes();
                         
                    // Creo la instancia del nodo de las participaciones
                    DocumentoType.ParticipacionesType.ParticipacionType participacion 
                        = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
                           
                    // remitente      
                    if ( prop.containsKey("remitente") && ! prop.get("remitente").equals(""))
                        participacion.setRemitente( 
                            ( String.valueOf(prop.get("remitente")) ).trim() 
                        );
                    
                    // consignatario
                    if ( prop.containsKey("consignatario") && ! prop.get("consignatario").equals(""))
                        participacion.setConsignatario( 
                            ( String.valueOf(prop.get("consignatario")) ).trim() 
                        );
                    
                    // destino
                    if ( prop.containsKey("destino") && ! prop.get("destino").equals(""))
                        participacion.setDestino( 
                            ( String.valueOf(prop.get("destino")) ).trim() 
                        );
                    
                    // producto
                    if ( prop.containsKey("producto") && ! prop.get("producto").equals(""))
                        participacion.setProducto( 
                            ( String.valueOf(prop.get("producto")) ).trim() 
                        );
                                                                                
                    // Procesamiento container items 
                    if( ci.existContainer("Items") ){
                        
                        // Creo la instancia del nodo de los Items
                        DocumentoType.ParticipacionesType.ParticipacionType.ItemsType items 
                            = objFactory.createDocumentoTypeParticipacionesTypeParticipacionTypeItemsType();

                        // Extraigo la estrucutura de los Items
                        AttrContainer atc2 = ci.getContainer("Items");            
            
                        // Eh ahora obtengo los Item.
                        Enumeration enm2 = atc2.getItems();
                        // Items are read from the participacion's own container, not from the
                        // document. A participacion without Items gets no items node at all, while
                        // an empty Items container gives an empty node.
                        while (enm2.hasMoreElements()) {
                    
                            // Each nested element is cast to ContainerItem, and a failure here
                            // loses the whole Participaciones node.
                            ContainerItem ci2 = (ContainerItem) enm2.nextElement();
                    
                            // Every nested item goes through the same empty-then-trim rule for its
                            // seven attributes.
                            Properties prop2 = ci2.getAttributes();
                         
                            // Creo la instancia del nodo del item
                            DocumentoType.ParticipacionesType.ParticipacionType.ItemsType.ItemType item
                                = objFactory.createDocumentoTypeParticipacionesTypeParticipacionTypeItemsTypeItemType();
                           
                            // nro-vagon      
                            if ( prop2.containsKey("nro-vagon") && ! prop2.get("nro-vagon").equals(""))
                                item.setNroVagon( 
                                    ( String.valueOf(prop2.get("nro-vagon")) ).trim() 
                                );
                    
                            // cantidadBultos
                            if ( prop2.containsKey("cantidad-bultos") && ! prop2.get("cantidad-bultos").equals(""))
                                item.setCantidadBultos( 
                                    ( String.valueOf(prop2.get("cantidad-bultos")) ).trim() 
                                );
                    
                            // pesoNeto
                            if ( prop2.containsKey("peso-neto") && ! prop2.get("peso-neto").equals(""))
                                item.setPesoNeto( 
                                    ( String.valueOf(prop2.get("peso-neto")) ).trim() 
                                );
                                                        
                            // pesoBruto
                            if ( prop2.containsKey("peso-bruto") && ! prop2.get("peso-bruto").equals(""))
                                item.setPesoBruto( 
                                    ( String.valueOf(prop2.get("peso-bruto")) ).trim() 
                                );
                            
                            // numeroTif
                            if ( prop2.containsKey("numero-tif") && ! prop2.get("numero-tif").equals(""))
                                item.setNumeroTif( 
                                    ( String.valueOf(prop2.get("numero-tif")) ).trim() 
                                );
                                                        
                            // observaciones
                            if ( prop2.containsKey("observaciones") && ! prop2.get("observaciones").equals(""))
                                item.setObservaciones( 
                                    ( String.valueOf(prop2.get("observaciones")) ).trim() 
                                );

                            // Transito
                            if ( prop2.containsKey("transito") && ! prop2.get("transito").equals(""))
                                item.setTransito( 
                                    ( String.valueOf(prop2.get("transito")) ).trim() 
                                );
                            
                            // Agrego el item a los items.
                            items.getItem().add(item);
                        } // end while ci2
                
                        // Agrego el Container de Items a la participacion.
                        participacion.setItems(items);
                
                    } // end if de ItemsType
                                                        
                    // Con todos los datos agrego la participacion al container.
                    participaciones.getParticipacion().add(participacion);
                    
                } // end while ci
            
                // Seteo el nodo principal de participaciones al doc.
                documento.setParticipaciones(participaciones);
            }
            
        } catch ( Exception e) { e.printStackTrace(); }
    }

    /** 
     * Metodo accesor de valid.
     * 
     * @return boolean 
     */
    public boolean isValid(){ return this.valid; }

    
} // end BTIv10
