/*
 * Holds one document type definition read from a configuration item and hands out consecutive
 * document numbers for it. Both constructors copy the same values into fields: the item's code,
 * version, description and active flag, its five authorized-role containers and its optional list
 * of extra attribute names. Only the two-argument constructor also keeps the Config that
 * siguienteNumero needs for its home directory and server name. Numbers live in a single
 * serialized Hashtable file shared by every document type, keyed by server name plus code.
 */
package sms.soap.util;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TipoDocumento
{
  private Config          conf;
  private String          codigo;
  private String          version;
  private String          descripcion;
  private boolean         activo;
  private AttrContainer   digitadores;
  private AttrContainer   modificadores;
  private AttrContainer   aclaradores;
  private AttrContainer   anuladores;
  private AttrContainer   visadores;
  private ContainerItem   item;
  /**
   * Names taken from the nombre-atributo of each item under atributos-extra. This stays null, not
   * empty, when the item has no such container, and getAtributosExtra returns it as is.
   */
  private Vector          atributosExtra=null;

  public TipoDocumento(ContainerItem item)
  {
    this.item=item;

    codigo=item.getAttribute("codigo");
    version=item.getAttribute("version");
    descripcion=item.getAttribute("descripcion");
    // Only the exact text si marks the type active; any other value, including Si, leaves it
    // inactive.
    activo=item.getAttribute("activo").equals("si");

    digitadores=item.getContainer("digitadores-autorizados");
    modificadores=item.getContainer("modificadores-autorizados");
    aclaradores=item.getContainer("aclaradores-autorizados");
    anuladores=item.getContainer("anuladores-autorizados");
    visadores=item.getContainer("visadores-autorizados");

    AttrContainer cntExtras=item.getContainer("atributos-extra");
    if (cntExtras!=null)
    {
      atributosExtra=new Vector();
      for (int i=0;i<cntExtras.size();i++) atributosExtra.add(cntExtras.getItem(i).getAttribute("nombre-atributo"));
    }
  }

  public TipoDocumento(Config conf,ContainerItem item)
  {
    this.conf=conf;
    this.item=item;

    codigo=item.getAttribute("codigo");
    version=item.getAttribute("version");
    descripcion=item.getAttribute("descripcion");
    activo=item.getAttribute("activo").equals("si");

    digitadores=item.getContainer("digitadores-autorizados");
    modificadores=item.getContainer("modificadores-autorizados");
    aclaradores=item.getContainer("aclaradores-autorizados");
    anuladores=item.getContainer("anuladores-autorizados");
    visadores=item.getContainer("visadores-autorizados");

    AttrContainer cntExtras=item.getContainer("atributos-extra");
    if (cntExtras!=null)
    {
      atributosExtra=new Vector();
      for (int i=0;i<cntExtras.size();i++) atributosExtra.add(cntExtras.getItem(i).getAttribute("nombre-atributo"));
    }
  }

  public String getCodigo(){return codigo;}
  public String getVersion(){return version;}

  /**
   * Reads the whole table from disk and computes the next number for this server and code; when
   * actualiza is true it writes the full table back. Example: server S1, code BL and a stored
   * value of 41 give the key S1-BL and return 42. With actualiza true 42 is saved; with false the
   * file is untouched and the next call returns 42 again. A missing key or missing file yields 1.
   * Needs conf, so it works only on objects built with the Config constructor.
   */
  public long siguienteNumero(boolean actualiza)
    throws Exception
  {
    // Despite the .xml name, the file holds Java object serialization, written by the block below,
    // not XML.
    String nombreArchivo=conf.getHome()+"/"+"servidor-numeros.xml";
    File f=new File(nombreArchivo);

    Hashtable numeros;
    if (f.exists())
    {
      FileInputStream istream=new FileInputStream(f);
      try
      {
        ObjectInputStream p=new ObjectInputStream(istream);
        numeros=(Hashtable)p.readObject();
      }
      finally
      {
        istream.close();
      }
    }
    else numeros=new Hashtable();

    Long n=(Long)numeros.get(conf.getNombreServidor()+"-"+codigo);
    if (n==null)
    {
      n=new Long(1);
    }
    else
    {
      // The remove only changes the in-memory copy; when actualiza is true the put below stores
      // the key again.
      numeros.remove(conf.getNombreServidor()+"-"+codigo);
      n=new Long(n.longValue()+1);
    }
    if (actualiza)
    {
      numeros.put(conf.getNombreServidor()+"-"+codigo,n);

      // The file is rewritten from scratch with the counters of every server and type, so the
      // table read above must hold all of them before this point.
      FileOutputStream ostream=new FileOutputStream(f);
      try
      {
        ObjectOutputStream po=new ObjectOutputStream(ostream);
        po.writeObject(numeros);
        po.flush();
      }
      finally
      {
        ostream.close();
      }
    }

    return n.longValue();
  }
  public long siguienteNumero() throws Exception {return siguienteNumero(true);}
  public Vector getAtributosExtra(){return atributosExtra;}
}
