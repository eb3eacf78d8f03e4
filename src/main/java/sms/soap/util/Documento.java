package sms.soap.util;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import sms.util.Util;

/**
 * Un archivo de documento dentro de una carpeta de SMS. Su XML se lee al pedirlo por primera vez.
 */
public class Documento
{
  private CarpetaDoc carpeta;
  private File archivo;
  private documentWrapper docXML;
  private TipoDocumento tipoDocumento;

  public Documento(CarpetaDoc carpeta, File archivo)
  {
    this.carpeta=carpeta;
    this.archivo=archivo;
  }

  /**
   * getFileSrc and getNombreArchivo both return the bare file name.
   */
  public String getFileSrc(){return archivo.getName();}
  public String getNombreArchivo(){return archivo.getName();}
  public File getArchivoOrigen(){return archivo;}
  public CarpetaDoc getCarpeta(){return carpeta;}

  void setUbicacion(CarpetaDoc carpeta, File archivo)
  {
    this.carpeta=carpeta;
    this.archivo=archivo;
  }

  public documentWrapper getDocXML() throws Exception
  {
    // Read once and cached; later changes to the file are not seen. A parse error propagates, and
    // the next call tries again.
    if (docXML==null) docXML=new documentWrapper(archivo);
    return docXML;
  }

  /** Entrada de la configuracion para el tipo y version del documento, null si no esta */
  public TipoDocumento getTipoDocumento() throws Exception
  {
    if (tipoDocumento==null)
      tipoDocumento=new Config(Util.getPATH()).getTipoDocumento(getDocXML().getDocType(),getVersionTipoDocumento());
    return tipoDocumento;
  }

  public String getVersionTipoDocumento() throws Exception {return getDocXML().getVersion();}

  /**
   * Agrega un item a los datos de control del documento y devuelve el contenedor para sus
   * detalles.
   */
  public AttrContainer agregaItemControl(String descripcion, String valor) throws Exception
  {
    AttrContainer control=getDocXML().getContainer(documentWrapper.CONTROL);
    // Created on first use, with items named item-control.
    if (control==null) control=getDocXML().addContainer(documentWrapper.CONTROL,"item-control");
    ContainerItem item=control.addItem();
    item.setAttribute("fecha",new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    item.setAttribute("descripcion",descripcion);
    if (valor!=null) item.setAttribute("valor",valor);
    // Until an item is added, detalles has no element children and reads back as an attribute, not
    // a container.
    return item.addContainer("detalles","detalle");
  }
}
