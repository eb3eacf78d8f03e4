// Stand-in del servidor de documentos de Aduana para ejecuciones locales y pruebas: no es el
// servidor real. Atiende por SOAP (Apache SOAP 2.3) las seis llamadas de sms.soap.ServidorSOAP.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.Utils;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.RPCConstants;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Servidor HTTP en 127.0.0.1 que responde como el servidor de documentos, con cuentas, emisores y
 * versiones leidos de su carpeta de datos y los documentos que recibe guardados en memoria.
 */
public class ServidorDocumentos {

	public static final String RUTA = "/S2mcWS/S2mcService.jws";
	public static final String URI = "urn:aduana:Documentos";

	private final int puerto;
	private final Properties cuentas;
	private final Properties emisores;
	private final Properties versiones;
	private final RegistroDocumentos registro = new RegistroDocumentos();
	private HttpServer http = null;

	/**
	 * Lee cuentas.properties, emisores.properties y versiones.properties de la carpeta de datos.
	 * Con puerto 0 toma uno libre (ver getPuerto()).
	 */
	public ServidorDocumentos(int puerto, File datos) throws Exception {
		this.puerto = puerto;
		cuentas = leeDatos(new File(datos, "cuentas.properties"));
		emisores = leeDatos(new File(datos, "emisores.properties"));
		versiones = leeDatos(new File(datos, "versiones.properties"));
	}

	public static void main(String[] args) throws Exception {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File datos = new File(args.length > 1 ? args[1] : "stubs/datos");
		ServidorDocumentos servidor = new ServidorDocumentos(puerto, datos);
		servidor.start();
		System.out.println("Servidor de documentos (stand-in) escuchando en " + servidor.getUrl() + " con datos de " + datos.getPath());
	}

	public synchronized void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		http.createContext(RUTA, this::atiende);
		http.start();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	public int getPuerto() {
		return http != null ? http.getAddress().getPort() : puerto;
	}

	public String getUrl() {
		return "http://localhost:" + getPuerto() + RUTA;
	}

	/**
	 * Milisegundos que un documento recibido queda "No Procesado" (0 por omision).
	 */
	public void setDemoraProceso(long ms) {
		registro.setDemora(ms);
	}

	private static Properties leeDatos(File archivo) throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(archivo), "UTF-8")) {
			p.load(r);
		}
		return p;
	}

	private void atiende(HttpExchange ex) {
		try {
			if (!ex.getRequestMethod().equals("POST")) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			String tipo = ex.getRequestHeaders().getFirst("Content-Type");
			Charset cs = Charset.forName("UTF-8");
			if (tipo != null && tipo.toLowerCase().contains("charset="))
				cs = Charset.forName(tipo.substring(tipo.toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim());
			String pedido = new String(ex.getRequestBody().readAllBytes(), cs);

			SOAPContext ctx = new SOAPContext();
			SOAPMappingRegistry smr = new SOAPMappingRegistry();
			Element raiz = XMLParserUtils.getXMLDocBuilder().parse(new InputSource(new StringReader(pedido))).getDocumentElement();
			Envelope env = Envelope.unmarshall(raiz);
			Element llamada = (Element) env.getBody().getBodyEntries().elementAt(0);
			String metodo = llamada.getLocalName();

			Map<String, String> p = new HashMap<>();
			for (Node n = llamada.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Parameter par = (Parameter) smr.unmarshall(Constants.NS_URI_SOAP_ENC, RPCConstants.Q_ELEM_PARAMETER, n, ctx).value;
					p.put(par.getName(), par.getValue() == null ? "" : par.getValue().toString());
				}
			}

			Response resp;
			try {
				if (!URI.equals(llamada.getNamespaceURI()))
					throw new IllegalArgumentException("Objeto desconocido: " + llamada.getNamespaceURI());
				Object valor = ejecuta(metodo, p);
				resp = new Response(URI, metodo, new Parameter("return", valor.getClass(), valor, null), null, null, Constants.NS_URI_SOAP_ENC, ctx);
			} catch (Exception e) {
				Fault f = new Fault();
				f.setFaultCode(Constants.FAULT_CODE_SERVER);
				f.setFaultString(Utils.cleanString(e.getMessage()));
				resp = new Response(URI, metodo, f, null, null, Constants.NS_URI_SOAP_ENC, ctx);
			}

			StringWriter sw = new StringWriter();
			resp.buildEnvelope().marshall(sw, smr, ctx);
			byte[] salida = sw.toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(resp.generatedFault() ? 500 : 200, salida.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(salida);
			}
		} catch (Exception e) {
			System.err.println("Pedido SOAP no atendido: " + e);
			try {
				ex.sendResponseHeaders(400, -1);
			} catch (Exception e2) {
			}
		} finally {
			ex.close();
		}
	}

	private Object ejecuta(String metodo, Map<String, String> p) throws Exception {
		String usuario = p.getOrDefault("usuario", "");
		int cuenta = validaCuenta(usuario, p.getOrDefault("password", ""));

		if (metodo.equals("isUserValido"))
			return Integer.valueOf(cuenta);
		if (cuenta == 0)
			throw new Exception("Usuario o clave incorrectos");
		if (cuenta == 3)
			throw new Exception("La cuenta " + usuario + " no esta vigente");

		switch (metodo) {
		case "getDatosSoftware":
			return datosSoftware(p.get("codSoft"), p.get("estado"));
		case "getDatosEmisor":
			return datosEmisor(usuario);
		case "enviaDocumento":
			return registro.recibe(p.get("xml"));
		case "consultaDocumento":
			return registro.consulta(p.get("tipoDocumento"), p.get("numeroReferencia"));
		case "getXMLDocumento":
			return registro.copia(p.get("tipoDocumento"), p.get("numeroReferencia"), p.get("idDocumento"));
		default:
			throw new Exception("Metodo desconocido: " + metodo);
		}
	}

	/**
	 * 1 cuenta valida y vigente, 0 usuario desconocido o clave incorrecta, 3 valida pero no vigente.
	 */
	private int validaCuenta(String usuario, String password) {
		String clave = cuentas.getProperty(usuario + ".password");
		if (clave == null || !clave.equals(password))
			return 0;
		return Boolean.parseBoolean(cuentas.getProperty(usuario + ".vigente", "false").trim()) ? 1 : 3;
	}

	private Vector<Object> datosSoftware(String codSoft, String estado) throws Exception {
		String base = codSoft + "." + estado + ".";
		if (versiones.getProperty(base + "nivel") == null)
			throw new Exception("No hay version publicada de " + codSoft + " en estado " + estado);
		return vector(codSoft, base, new String[] {"nivel", "modificaciones", "correcciones"}, versiones);
	}

	private Vector<Object> datosEmisor(String usuario) throws Exception {
		if (emisores.getProperty(usuario + ".nombre") == null)
			throw new Exception("No hay datos de emisor para " + usuario);
		return vector(usuario, usuario + ".", new String[] {"cdPais", "direccion", "nacionalidad", "nombre", "tpId", "valorId"}, emisores);
	}

	/**
	 * Vector {codigo, Hashtable de las claves pedidas}.
	 */
	private static Vector<Object> vector(String codigo, String base, String[] claves, Properties datos) {
		Hashtable<String, String> ht = new Hashtable<>();
		for (String c : claves)
			ht.put(c, datos.getProperty(base + c, "").trim());
		Vector<Object> v = new Vector<>();
		v.add(codigo);
		v.add(ht);
		return v;
	}
}
