package sms.soap.util;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;

import sms.util.Util;

/**
 * Configuracion de SMS leida de home/conf/sms.xml: servidor, protocolo, usuario y tipos de
 * documento. El usuario y la clave guardados quedan en conf/privados.xml y los datos del proxy en
 * conf/proxy.xml.
 */
public class Config
{
  private String home;
  private documentWrapper conf;
  private documentWrapper privados;
  private documentWrapper proxy;

  public Config(String home) throws Exception
  {
    this.home=home;
    // sms.xml must exist or the constructor throws. privados.xml and proxy.xml are optional and
    // left null when missing.
    conf=new documentWrapper(new File(home+"/conf/sms.xml"));
    privados=lee("privados.xml");
    proxy=lee("proxy.xml");
  }

  private documentWrapper lee(String nombre) throws Exception
  {
    File f=new File(home+"/conf/"+nombre);
    return f.exists() ? new documentWrapper(f) : null;
  }

  private String valor(documentWrapper dw, String nombre)
  {
    String v=(dw==null) ? null : dw.getAttribute(nombre);
    // A missing file or attribute gives "". Values are always trimmed.
    return (v==null) ? "" : v.trim();
  }

  public String getHome(){return home;}
  /**
   * Once privados.xml exists, credentials in sms.xml are ignored, even if privados.xml holds them
   * blank.
   */
  public String getUsuario(){return privados==null ? valor(conf,"usuario") : valor(privados,"usuario");}
  public String getPassword(){return privados==null ? valor(conf,"password") : valor(privados,"password");}
  public String getServidor(){return valor(conf,"servidor");}
  public String getProtocolo(){return valor(conf,"protocolo");}
  public String getNombreServidor(){return valor(conf,"nombre-servidor");}
  public String getHostProxy(){return valor(proxy,"host-proxy");}
  public String getPortProxy(){return valor(proxy,"port-proxy");}
  public String getUsuarioProxy(){return valor(proxy,"usuario-proxy");}
  public String getPasswordProxy(){return valor(proxy,"password-proxy");}

  /** Direccion del servicio, por ejemplo http://localhost:8089/S2mcWS/S2mcService.jws */
  public String getUrl(){return getProtocolo()+"://"+getServidor()+Util.getServiceName();}

  /** Guarda el usuario y la clave */
  public void creaPrivados(String usuario, String password)
  {
    // A new document each time, so earlier values are dropped, and setAttribute always writes.
    privados=new documentWrapper("privados","1.0");
    privados.setAttribute("usuario",usuario);
    privados.setAttribute("password",password);
    graba(privados,"privados.xml");
  }

  /** Guarda en conf/sms.xml el servidor ingresado en la ventana de inicio */
  public void creaServidor(String servidor)
  {
    // Without versioning, setAttribute keeps a non-empty existing servidor and the new one would
    // be silently ignored.
    conf.activateVersionning();
    conf.setAttribute("servidor",servidor);
    graba(conf,"sms.xml");
  }

  /** Guarda los datos del proxy; vacios cuando no se usa proxy */
  public void creaDatosServidor(String port, String host, String usuario, String password)
  {
    proxy=new documentWrapper("proxy","1.0");
    proxy.setAttribute("host-proxy",host);
    proxy.setAttribute("port-proxy",port);
    proxy.setAttribute("usuario-proxy",usuario);
    proxy.setAttribute("password-proxy",password);
    graba(proxy,"proxy.xml");
  }

  /**
   * Write errors are only printed. The caller is not told, and the in-memory values stay changed.
   */
  private void graba(documentWrapper dw, String nombre)
  {
    try
    {
      dw.saveToFile(new File(home+"/conf/"+nombre));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** Tipo de documento configurado con ese codigo y version, null si no existe */
  public TipoDocumento getTipoDocumento(String codigo, String version)
  {
    AttrContainer tipos=conf.getContainer("tipos-documento");
    // With no tipos-documento container the loop never runs and null is returned. codigo and
    // version must not be null.
    for (int i=0;tipos!=null && i<tipos.size();i++)
    {
      ContainerItem item=tipos.getItem(i);
      if (codigo.equals(item.getAttribute("codigo")) && version.equals(item.getAttribute("version")))
        return new TipoDocumento(this,item);
    }
    return null;
  }
}
