package sms.soap.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Carpeta de documentos de SMS (mensajes, xml/pendientes, xml/terminados, ...).
 */
public class CarpetaDoc
{
  private String nombre;
  private File carpeta;

  public CarpetaDoc(String nombre, String path)
  {
    this.nombre=nombre;
    this.carpeta=new File(path);
  }

  /** Todos los archivos de la carpeta, por nombre; la carpeta se crea si no existe */
  public Documento[] getDocumentos()
  {
    carpeta.mkdirs();
    File[] archivos=carpeta.listFiles();
    if (archivos==null) return new Documento[0];
    // Within one folder, sorting by path is sorting by name. Subfolders are skipped, and the array
    // is trimmed to the number of files.
    Arrays.sort(archivos);
    int n=0;
    Documento[] docs=new Documento[archivos.length];
    for (int i=0;i<archivos.length;i++)
      if (archivos[i].isFile()) docs[n++]=new Documento(this,archivos[i]);
    return Arrays.copyOf(docs,n);
  }

  /**
   * Mueve el documento a esta carpeta. Con guarda se graba su XML, datos de control incluidos;
   * sin guarda se mueve el archivo tal como esta (puede no ser XML valido).
   */
  public void mueveDocumento(Documento doc, boolean guarda) throws Exception
  {
    carpeta.mkdirs();
    File origen=doc.getArchivoOrigen();
    File destino=new File(carpeta,doc.getNombreArchivo());
    if (guarda)
    {
      doc.getDocXML().saveToFile(destino);
      // The source is deleted only after a successful save and only if it is a different file.
      // Otherwise the file just written would be lost.
      if (!origen.getCanonicalFile().equals(destino.getCanonicalFile())) origen.delete();
    }
    else Files.move(origen.toPath(),destino.toPath(),StandardCopyOption.REPLACE_EXISTING);
    // The cached XML is kept; only the folder and file are updated.
    doc.setUbicacion(this,destino);
  }

  public void mueveDocumento(Documento doc) throws Exception {mueveDocumento(doc,true);}

}
