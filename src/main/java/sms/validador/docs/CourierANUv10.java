package sms.validador.docs;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import courier.anulacion.schema.Documento;
import courier.anulacion.schema.DocumentoType;
import courier.anulacion.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

/**
 * <p>Description: CourierANUv10 es una clase helper que permite obtener un documento
 * xml Courier de Anulacion validado mediante Java API for XML Binding (JAXB).
 * La lectura del xml la resuelve ProcesadorDocumentos.XMLHelpers; si el
 * documento es valido se escribe en el directorio de mensajes.</p>
 */

public class CourierANUv10 {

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
    public CourierANUv10(String file, String doc) {
        
        // As in the other document types, all the work runs here. isValid() is final once
        // construction returns, and no exception leaves the constructor.
        this.file = file;
        this.doc  = doc;
        init();

    } // end CourierANUv10

    /**
     * Metodo privado que permite validar el documento xml contra el schema.
     * 
     */
    private void init(){
        
        // One catch covers reading, validation and writing. The valid flag at the time of the
        // exception tells which stage failed.
        try {
            
            // Creo un la instancia principal de Docs Objects Serializadores
            ObjectFactory objFactory = new ObjectFactory();

            // Root document.
            Documento documento = objFactory.createDocumento();

            // Utilizo la clase helper para la lectura del xml.
            documentWrapper dw = new documentWrapper( new File(this.file) );

            // Cargo el documento xml con atributos.
            // Tipo del documento
            documento.setTipo(dw.getDocType());
            
            // De version "1.0"
            if(dw.getVersion().equals("1.0")) 
                documento.setVersion(dw.getVersion().trim());                                        
                                    
            // tipo-accion                    
            if ( dw.existAttribute("tipo-accion") && ! dw.getAttribute("tipo-accion").equals(""))
                documento.setTipoAccion( 
                    (dw.getAttribute("tipo-accion")).trim() 
                );

            // id-documento-servidor                   
            if( dw.existAttribute("id-documento-servidor") && ! dw.getAttribute("id-documento-servidor").equals(""))
                documento.setIdDocumentoServidor( 
                    (dw.getAttribute("id-documento-servidor")).trim() 
                );
            
            // numero-referencia                    
            if( dw.existAttribute("numero-referencia") && ! dw.getAttribute("numero-referencia").equals(""))
                documento.setNumeroReferencia( 
                    (dw.getAttribute("numero-referencia")).trim() 
                );
            
            // Cargamos las fechas del documento
            this.cargaFechas(documento, dw);
                    
            // Cargamos las participaciones.
            this.cargaParticipantes(documento, dw);
                    
            // Cargamos las observaciones del documento
            this.cargaObservaciones(documento, dw);
                    
            // Create a JAXBContext capable of handling classes generated into
            // package.
            javax.xml.bind.JAXBContext jc = javax.xml.bind.JAXBContext.newInstance(
                "courier.anulacion.schema");
            
            // create a Validator and validate the any content.
            Validator v = jc.createValidator();
            // The three loaders print and swallow their own exceptions, so a bad container shows
            // up here as a failed validation or a thrown exception.
            this.valid = v.validateRoot(documento);
            
            // Output is written only after validation passes. A false result without an exception
            // logs nothing and leaves isValid() false.
            if(this.valid){
                // create a Marshaller and marshal to the mensajes directory
                Marshaller m = jc.createMarshaller();
                // The file is written in ISO-8859-1, and characters outside that charset cannot be
                // written as-is.
                m.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, "ISO-8859-1");
                // Formatted output puts line breaks and indentation into the written file.
                m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT,
                              Boolean.TRUE);
                
                // Creo el dir de mensajes.
                if ( ! new File(Util.getPATH()+"/mensajes").exists())
                    new File(Util.getPATH() + "/mensajes").mkdirs();
                
                // Se transforma el documento xml, valido al formato xml final.
                String xml = Util.getPATH() + "/mensajes/" + this.doc;
                
                // The file name is doc, so documents with the same name overwrite each other. A
                // failure here happens with valid already true and takes the file-error branch.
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

                // This branch runs only when the exception came before or during validation.
                Start.pe("\t=> ["+doc+"]: Documento Courier de Anulacion con Estructura Invalida.-");
                // Only the part after the ".Abort" marker is logged when the marker is present.
                if(e.toString().indexOf(".Abort") != -1){
                                                
                    // The slice starts 19 characters after the start of ".Abort" and drops the
                    // final character. With the marker at index 40 in a 100-character text, the
                    // slice is 59 to 99. A marker closer than 19 characters to the end makes
                    // substring throw out of the catch and out of the constructor.
                    String msgError = e.toString().substring( e.toString().indexOf(".Abort") + 19,
                                                              e.toString().length() - 1);            
                
                                        
                    Start.pe( "\t+ " + msgError);
                
                } else Start.pe( "\t+ " + e.toString() );
                    
                
                // This is a log message only; the file is not moved here.
                Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
                                
            } else // Errores al escribir el archivo xml.
                {   Start.pe("\t=> ["+doc+"]: Error manipulando archivo. " +
                                            "Posiblemente no tiene permisos necesarios.-\n\n");
                    // Written output failed after passing validation, so the flag goes back to
                    // false and callers treat the document as invalid.
                    this.valid = false;
                }
        } // end try/catch

    } // end init()

    /**
     * Metodo privado que permite cargar el container Fechas
     * 
     * @param documento Documento. Documento.
     * @param dw. Objeto que contiene los datos del xml a validar.
     */
    private void cargaFechas(Documento documento, documentWrapper dw){

        // Creo un la instancia principal de Docs Objects Serializadores
        ObjectFactory objFactory = new ObjectFactory();
        
        // Any exception drops the Fechas node, which is attached only after the loop. Unlike the
        // root attributes, the containers load from separate methods, so one failing container
        // does not stop the others.
        try {
            
            // A missing Fechas container leaves the node unset and validation decides.
            if(dw.existContainer("Fechas")){
                
                // Creo el nodo inicial de las fechas.
                DocumentoType.FechasType fechas 
                    = objFactory.createDocumentoTypeFechasType();
            
                // Extraigo la estrucutura de Fechas
                AttrContainer atc = dw.getContainer("Fechas");            
            
                // Eh ahora obtengo las fechas.
                Enumeration enm = atc.getItems();
                // setFecha replaces rather than appends, so when the container holds several items
                // only the last fecha stays on the node.
                while (enm.hasMoreElements()) {
                    
                    // Each item is cast to ContainerItem; any other element throws and loses the
                    // node.
                    ContainerItem ci = (ContainerItem) enm.nextElement();
                    
                    // Nombre and valor follow the empty-then-trim rule: a value of only spaces is
                    // stored as "".
                    Properties prop = ci.getAttributes();
                         
                    // Creo la instancia del nodo de las Fechas
                    DocumentoType.FechasType.FechaType fecha 
                        = objFactory.createDocumentoTypeFechasTypeFechaType();
                           
                    // nombre      
                    if ( prop.containsKey("nombre") && ! prop.get("nombre").equals(""))
                        fecha.setNombre( 
                            ( String.valueOf(prop.get("nombre")) ).trim() 
                        );
                    
                    // valor
                    if ( prop.containsKey("valor") && ! prop.get("valor").equals(""))
                        fecha.setValor( 
                            ( String.valueOf(prop.get("valor")) ).trim() 
                        );
                                    
                    // Con todos los datos seteo la fecha en el container.
                    fechas.setFecha(fecha);                            
                }
            
                // Seteo el nodo principal de fechas al doc.
                documento.setFechas(fechas);
            }
            
        } catch ( Exception e) { e.printStackTrace(); }
        
    } // end cargaFechas
    
    /**
     * Metodo privado que permite cargar el container Participaciones
     * 
     * @param documento Documento.
     * @param dw. Objeto documento wrapper
     */
    private void cargaParticipantes(Documento documento, documentWrapper dw){

        // Creo un la instancia principal de Docs Objects Serializadores
        ObjectFactory objFactory = new ObjectFactory();
        
        // Any exception drops the Participaciones node, since it is attached only after the loop.
        try {
                        
            // A missing Participaciones container leaves the node unset and validation decides.
            if(dw.existContainer("Participaciones")){
                
                // Creo el nodo inicial de las participaciones.
                DocumentoType.ParticipacionesType PartTp 
                    = objFactory.createDocumentoTypeParticipacionesType();
            
                // Extraigo la estrucutura
                AttrContainer atc = dw.getContainer("Participaciones");            
            
                // Eh ahora obtengo las participaciones.
                Enumeration enm = atc.getItems();
                // setParticipacion replaces rather than appends, so with several items only the
                // last participacion is kept.
                while (enm.hasMoreElements()) {
                    
                    // Each item is cast to ContainerItem; any other element throws and loses the
                    // node.
                    ContainerItem ci = (ContainerItem) enm.nextElement();
                    
                    // The five attributes follow the empty-then-trim rule.
                    Properties prop = ci.getAttributes();
                         
                    // Creo la instancia del nodo de las participaciones
                    DocumentoType.ParticipacionesType.ParticipacionType partTp 
                        = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
                           
                    // Nombre      
                    if ( prop.containsKey("nombre") && ! prop.get("nombre").equals(""))
                        partTp.setNombre( 
                            ( String.valueOf(prop.get("nombre")) ).trim() 
                        );
                    
                    // TipoId
                    if ( prop.containsKey("tipo-id") && ! prop.get("tipo-id").equals(""))
                        partTp.setTipoId( 
                            ( String.valueOf(prop.get("tipo-id")) ).trim() 
                        );
                    
                    // ValorId
                    if ( prop.containsKey("valor-id") && ! prop.get("valor-id").equals(""))
                        partTp.setValorId( 
                            ( String.valueOf(prop.get("valor-id")) ).trim() 
                        );
                    
                    // NacionId
                    if ( prop.containsKey("nacion-id") && ! prop.get("nacion-id").equals(""))
                        partTp.setNacionId( 
                            ( String.valueOf(prop.get("nacion-id")) ).trim() 
                        );

                    // Nombres
                    if ( prop.containsKey("nombres") && ! prop.get("nombres").equals(""))
                        partTp.setNombres( 
                            ( String.valueOf(prop.get("nombres")) ).trim() 
                        );

                    // Con todos los datos seteo la participacion en el container.
                    PartTp.setParticipacion(partTp);
                    
                } // end while ci
            
                // Seteo el nodo principal de participaciones al doc.
                documento.setParticipaciones(PartTp);
            }
            
        } catch ( Exception e) { e.printStackTrace(); }
    
    } // end cargaParticipantes
    
    /**
     * Metodo privado que permite cargar el container Observaciones
     * 
     * @param documento Documento.
     * @param dw. Objeto documento wrapper
     */
    private void cargaObservaciones(Documento documento, documentWrapper dw){

        // Creo un la instancia principal de Docs Objects Serializadores
        ObjectFactory objFactory = new ObjectFactory();
        
        // Any exception drops the Observaciones node, which is attached only after the loop.
        try {
                        
            // A missing Observaciones container leaves the node unset and validation decides.
            if(dw.existContainer("Observaciones")){
                
                // Creo el nodo inicial de las observaciones.
                DocumentoType.ObservacionesType ObTp 
                    = objFactory.createDocumentoTypeObservacionesType();
            
                // Extraigo la estrucutura
                AttrContainer atc = dw.getContainer("Observaciones");            
            
                // Eh ahora obtengo las observaciones.
                Enumeration enm = atc.getItems();
                // Observaciones are appended, so every item is kept in enumeration order.
                while (enm.hasMoreElements()) {
                    
                    // Each item is cast to ContainerItem; any other element throws and loses the
                    // node.
                    ContainerItem ci = (ContainerItem) enm.nextElement();
                    
                    // The four attributes follow the empty-then-trim rule.
                    Properties prop = ci.getAttributes();
                         
                    // Creo la instancia del nodo de las Observaciones
                    DocumentoType.ObservacionesType.ObservacionType obTp 
                        = objFactory.createDocumentoTypeObservacionesTypeObservacionType();
                           
                    // Fecha      
                    if ( prop.containsKey("fecha") && ! prop.get("fecha").equals(""))
                        obTp.setFecha( 
                            ( String.valueOf(prop.get("fecha")) ).trim() 
                        );
                    
                    // loginUsuario
                    if ( prop.containsKey("login-usuario") && ! prop.get("login-usuario").equals(""))
                        obTp.setLoginUsuario( 
                            ( String.valueOf(prop.get("login-usuario")) ).trim() 
                        );
                    
                    // Nombre
                    if ( prop.containsKey("nombre") && ! prop.get("nombre").equals(""))
                        obTp.setNombre( 
                            ( String.valueOf(prop.get("nombre")) ).trim() 
                        );
                    
                    // Contenido
                    if ( prop.containsKey("contenido") && ! prop.get("contenido").equals(""))
                        obTp.setContenido( 
                            ( String.valueOf(prop.get("contenido")) ).trim() 
                        );

                    // Con todos los datos agrego la observacion al container.
                    ObTp.getObservacion().add(obTp);
                    
                } // end while ci
            
                // Seteo el nodo principal de observaciones al doc.
                documento.setObservaciones(ObTp);
            }
            
        } catch ( Exception e) { e.printStackTrace(); }
    
    } // end cargaObservaciones
    
    /** 
     * Metodo accesor de valid.
     * 
     * @return boolean 
     */
    public boolean isValid(){ return this.valid; }

    
} // end CourierANUv10
