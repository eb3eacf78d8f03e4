package sms.soap;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

import sms.soap.util.Documento;
import sms.util.Util;

/**
 * Cliente SOAP (Apache SOAP 2.3) del servidor de documentos.
 */
public class ServidorSOAP {

	private String url = null;
	private boolean useProxy = false;
	/**
	 * One connection is shared by every call, so proxy settings apply to all later invocations.
	 */
	private SOAPHTTPConnection conexion = new SOAPHTTPConnection();

	public ServidorSOAP(String url, boolean useProxy) {
		this.url = url;
		this.useProxy = useProxy;
	}

	public void setProxyHost(String host) {
		// Blank values are ignored. Host and port are trimmed; a port that is not numeric throws
		// NumberFormatException. User name and password are passed untrimmed.
		if (usaProxy(host)) conexion.setProxyHost(host.trim());
	}

	public void setProxyPort(String port) {
		if (usaProxy(port)) conexion.setProxyPort(Integer.parseInt(port.trim()));
	}

	public void setProxyUserName(String usuario) {
		if (usaProxy(usuario)) conexion.setProxyUserName(usuario);
	}

	public void setProxyPassword(String password) {
		if (usaProxy(password)) conexion.setProxyPassword(password);
	}

	/** Los datos de proxy vacios ("" en la configuracion) no se aplican */
	private boolean usaProxy(String valor) {
		return useProxy && valor != null && !valor.trim().equals("");
	}

	/**
	 * Valida la cuenta: 1 valida, 0 usuario o clave incorrectos, 3 cuenta no vigente, 2 sin respuesta.
	 */
	public int isUserValido(String usuario, String password) {
		try {
			return ((Integer) invoca("isUserValido", new String[] {"usuario", usuario, "password", password})).intValue();
		} catch (Exception e) {
			// Any failure, from the network or from a wrong reply type, returns 2.
			return 2;
		}
	}

	/**
	 * Version publicada del sistema; vacio si no hay respuesta.
	 */
	public Vector getDatosSoftware(String usuario, String password, String codSoft, String estado) {
		try {
			// An empty Vector means either no data or no response; callers cannot tell which.
			return (Vector) invoca("getDatosSoftware", new String[] {"usuario", usuario, "password", password, "codSoft", codSoft, "estado", estado});
		} catch (Exception e) {
			return new Vector();
		}
	}

	/**
	 * Datos del emisor de la cuenta; vacio si no hay respuesta.
	 */
	public Vector getDatosEmisor(String usuario, String password) {
		try {
			return (Vector) invoca("getDatosEmisor", new String[] {"usuario", usuario, "password", password});
		} catch (Exception e) {
			return new Vector();
		}
	}

	/**
	 * Envia el documento; lanza excepcion si el servidor no lo recibe.
	 */
	public void enviaDocumento(Documento doc, String usuario, String password) throws Exception {
		// Only the data part is sent; control data stays local. Failures propagate.
		invoca("enviaDocumento", new String[] {"usuario", usuario, "password", password, "xml", doc.getDocXML().toXMLOnlyData()});
	}

	public documentWrapper consultaDocumento(String tipoDoc, String nroReferencia, String usuario, String password, String version, String nroEncabezado) {
		// The document id is sent as "".
		return consultaDocumento(tipoDoc, nroReferencia, usuario, password, version, nroEncabezado, "");
	}

	/**
	 * Estado del documento en el servidor; si no se puede consultar, una respuesta con Estado Error.
	 */
	public documentWrapper consultaDocumento(String tipoDoc, String nroReferencia, String usuario, String password, String version, String nroEncabezado, String idDocumento) {
		try {
			String xml = (String) invoca("consultaDocumento", new String[] {"usuario", usuario, "password", password, "tipoDocumento", tipoDoc,
					"numeroReferencia", nroReferencia, "version", version, "numeroEncabezado", nroEncabezado, "idDocumento", idDocumento});
			return leeXML(xml);
		} catch (Exception e) {
			// These attributes are unset in a new document, so setAttribute writes them.
			documentWrapper error = new documentWrapper("respuesta", "1.0");
			error.setAttribute("Estado", "Error");
			// The "" + keeps a null message from failing; it is stored as the text "null".
			error.setAttribute("Mensaje", "" + e.getMessage());
			return error;
		}
	}

	/**
	 * Copia del documento que guarda el servidor.
	 */
	public documentWrapper getXMLDocumento(String usuario, String password, Documento doc) throws Exception {
		documentWrapper dw = doc.getDocXML();
		// Missing attributes reach the server as "" because invoca replaces null values.
		String xml = (String) invoca("getXMLDocumento", new String[] {"usuario", usuario, "password", password, "tipoDocumento", dw.getDocType(),
				"numeroReferencia", dw.getAttribute("numero-referencia"), "version", dw.getVersion(), "idDocumento", dw.getAttribute("id-documento-servidor")});
		return leeXML(xml);
	}

	/**
	 * Invoca el metodo con los parametros (pares nombre, valor) y devuelve el valor de retorno;
	 * ante un Fault lanza excepcion con el motivo del servidor (no SOAPException, que lo escapa).
	 */
	private Object invoca(String metodo, String[] parametros) throws Exception {
		Vector params = new Vector();
		// parametros must hold name/value pairs; an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parametros.length; i += 2) {
			String valor = parametros[i + 1] == null ? "" : parametros[i + 1];
			params.addElement(new Parameter(parametros[i], String.class, valor, null));
		}

		Call call = new Call();
		call.setSOAPTransport(conexion);
		call.setTargetObjectURI(Util.getUri());
		call.setMethodName(metodo);
		call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
		call.setParams(params);

		// Sent with an empty SOAPAction.
		Response resp = call.invoke(new URL(url), "");
		if (resp.generatedFault())
			throw new Exception(resp.getFault().getFaultString());
		// A null return is treated as a failure, so each caller's fallback applies.
		if (resp.getReturnValue() == null || resp.getReturnValue().getValue() == null)
			throw new Exception("El servidor no entrego respuesta a " + metodo);

		return resp.getReturnValue().getValue();
	}

	private documentWrapper leeXML(String xml) throws Exception {
		// sin la declaracion, el XML se lee en UTF-8 sea cual sea el encoding que declare
		xml = xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		// No declaration is read, so the resulting document keeps ISO-8859-1 as its encoding for
		// saving.
		return new documentWrapper(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
