/*
 * Drives Start, the account check and the messaging cycle, against the ServidorDocumentos stub on
 * port 8089, the port the project configuration points to. Each test gets a fresh home from
 * HomePrueba and saves credentials through Config before building a Start. It then queries the
 * Start directly, or runs getVisualizador on its own thread until the expected files or log lines
 * appear, and interrupts it afterwards. Outcomes are read from the folder under xml/ where each
 * document ends up and from the day's log. One test puts an HTTP relay on 8089 so that only
 * document downloads can be made to fail.
 */
package sms.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sms.HomePrueba;
import sms.soap.util.CarpetaDoc;
import sms.soap.util.Config;
import sms.util.Util;
import stubs.ServidorDocumentos;

public class StartTest {

	private File home;
	private ServidorDocumentos servidor;
	private HttpServer intermediario;
	/**
	 * The test thread writes this and the relay's handler thread reads it, hence volatile; while
	 * it is false the relay answers downloads with 503.
	 */
	private volatile boolean descargas;

	@Before
	public void prepara() throws Exception {
		home = HomePrueba.prepara();
		servidor = new ServidorDocumentos(8089, HomePrueba.proyecto("stubs/datos").toFile());
		servidor.start();
		// Start keeps its home in static state, so it is pointed at the fresh test home before
		// each test.
		Start.setSms_home(Util.getPATH());
	}

	@After
	public void termina() {
		servidor.stop();
		if (intermediario != null)
			intermediario.stop(0);
		// Logging is static as well; primeraConsulta turns it on, and this stops it from carrying
		// over into later tests.
		Start.setLog(false);
	}

	private Start inicia(String usuario, String clave) throws Exception {
		// Credentials are written to the configuration before the Start is built, so each call
		// checks the account just saved.
		new Config(Util.getPATH()).creaPrivados(usuario, clave);
		return new Start(1, false);
	}

	@Test
	public void validacionDeLaCuenta() throws Exception {
		// Expected codes: 1 for a valid account, 0 for a wrong password or an unknown user, and 3
		// for the account named vencido.
		assertEquals(1, inicia("agente", "clave123").isUserValido());
		assertEquals(0, inicia("agente", "otra").isUserValido());
		assertEquals(0, inicia("nadie", "clave123").isUserValido());
		assertEquals(3, inicia("vencido", "clave456").isUserValido());
		Start start = inicia("agente", "clave123");
		// Stopping the stub after the Start exists leaves the next check unable to reach the
		// server; it then reports 2 and returns no issuer data.
		servidor.stop();
		assertEquals(2, start.isUserValido());
		assertTrue(start.getDatosEmisor().isEmpty());
	}

	@Test
	public void emisorDesdeElServidor() throws Exception {
		Start start = inicia("agente", "clave123");
		// Element 1 of the returned list is a Hashtable of software data, and its "nivel" is
		// expected to be "3" for this account.
		assertEquals("3", ((java.util.Hashtable) start.getDatosSoftware("SMS", Util.getEstado()).get(1)).get("nivel"));
		Util.creaEmisorConf(start.getDatosEmisor());
		String emisor = HomePrueba.lee(new File(home, "conf/emisor.xml"));
		assertTrue(emisor.contains("<valor-id>76543210-3</valor-id>"));
		// lee decodes ISO-8859-1, so this match on the accented name holds only if emisor.xml is
		// written in that encoding.
		assertTrue(emisor.contains("Muñoz"));
	}

	private static File espera(File f) throws InterruptedException {
		// Polls up to 600 times at 100 ms, about 60 seconds, and returns the file whether or not
		// it appeared; callers then assert on it or read it.
		for (int i = 0; i < 600 && !f.exists(); i++)
			Thread.sleep(100);
		return f;
	}

	@Test
	public void cicloDeMensajeria() throws Exception {
		Start start = inicia("agente", "clave123");
		HomePrueba.copiaMuestra("SNA-GA-2.0-300.xml", "mensajes");
		// modificacion de una guia que el servidor no tiene: la rechaza
		HomePrueba.copiaMuestra("SNA-GTIME-1.0-500.xml", "mensajes");
		// sin numero-referencia
		HomePrueba.copiaMuestra("SNA-GR-1.0-100.xml", "mensajes");
		// ya enviada y pendiente de respuesta
		HomePrueba.copiaMuestra("SNA-BL-1.0-200.xml", "mensajes");
		// The same file in both mensajes and pendientes is what sends the mensajes copy to
		// duplicados.
		HomePrueba.copiaMuestra("SNA-BL-1.0-200.xml", "xml/pendientes");
		// A document with only tipo and version and no fields, which is expected to end in
		// invalidos.
		Files.write(new File(home, "mensajes/SNA-GA-2.0-1.xml").toPath(), "<Documento tipo='GA' version='2.0'/>".getBytes());

		// The cycle runs until it is interrupted, so it gets its own thread while the test waits
		// for the three files that mark its results.
		Thread ciclo = new Thread(start::getVisualizador);
		ciclo.start();
		File terminado = espera(new File(home, "xml/terminados/SNA-GA-2.0-300.xml"));
		espera(new File(home, "xml/rechazados/SNA-GTIME-1.0-500.xml"));
		File gr = espera(new File(home, "xml/terminados/SNA-GR-1.0-100.xml"));
		ciclo.interrupt();
		ciclo.join(10000);
		assertFalse(ciclo.isAlive());

		documentWrapper doc = new documentWrapper(terminado);
		assertNotNull(doc.getLongAttribute("id-documento-servidor"));
		assertEquals("300", doc.getAttribute("numero-referencia"));
		assertTrue(doc.getContainer(documentWrapper.CONTROL).size() >= 2);
		// Responses are saved as respuesta-1- plus the document's file name and must carry the
		// same server id as the downloaded copy.
		documentWrapper respuesta = new documentWrapper(new File(home, "xml/respuestas/respuesta-1-SNA-GA-2.0-300.xml"));
		assertEquals("Aprobado", respuesta.getAttribute("Estado"));
		assertEquals(doc.getLongAttribute("id-documento-servidor"), respuesta.getLongAttribute("id-documento-servidor"));
		assertTrue(new File(home, "xml/respuestas/respuesta-1-SNA-GTIME-1.0-500.xml").exists());
		assertNotNull(new documentWrapper(gr).getLongAttribute("id-documento-servidor"));
		assertTrue(new File(home, "xml/duplicados/SNA-BL-1.0-200.xml").exists());
		// el pendiente que el servidor no conoce
		assertTrue(new File(home, "xml/desconocidos/SNA-BL-1.0-200.xml").exists());
		assertTrue(new File(home, "xml/invalidos/SNA-GA-2.0-1.xml").exists());
		// Every input was moved to some folder, which leaves mensajes empty.
		assertEquals(0, new File(home, "mensajes").list().length);
	}

	/** Corre el ciclo hasta el fin de la primera consulta, vista en el log */
	private String primeraConsulta(Start start) throws Exception {
		// The log is the only sign of how far the cycle has got, so logging is turned on before
		// the thread starts.
		Start.setLog(true);
		File log = new File(home, "log/smsLog-" + new java.text.SimpleDateFormat("ddMMyyyy").format(new java.util.Date()) + ".log");
		Thread ciclo = new Thread(start::getVisualizador);
		ciclo.start();
		for (int i = 0; i < 100; i++) {
			String texto = log.exists() ? HomePrueba.lee(log) : "";
			// The first query is over once a "-----" line follows "Consulta (1)"; the loop gives
			// up after 100 waits of 100 ms.
			if (texto.contains("Consulta (1)") && texto.indexOf("-----", texto.indexOf("Consulta (1)")) > 0)
				break;
			Thread.sleep(100);
		}
		ciclo.interrupt();
		ciclo.join(10000);
		String texto = HomePrueba.lee(log);
		// Deleting the log makes a second call wait for its own first query instead of matching
		// the text of the previous run.
		log.delete();
		return texto;
	}

	@Test
	public void noProcesadoYErrorDejanElDocumentoPendiente() throws Exception {
		Start start = inicia("agente", "clave123");
		// With a 60 second processing delay, the stub keeps answering "No Procesado" throughout
		// the first query.
		servidor.setDemoraProceso(60000);
		File pendiente = HomePrueba.copiaMuestra("SNA-GA-2.0-300.xml", "xml/pendientes");
		// Sends the pending sample straight to the stub, so the server holds it while the cycle
		// finds it only in pendientes.
		new ServidorSOAP(servidor.getUrl(), false).enviaDocumento(new CarpetaDoc("p", home + "/xml/pendientes").getDocumentos()[0], "agente", "clave123");

		assertTrue(primeraConsulta(start).contains("aun no ha sido procesado"));
		assertTrue(pendiente.exists());
		servidor.stop();
		// With the stub stopped the query fails; in both cases the file stays in pendientes and no
		// response is saved.
		assertTrue(primeraConsulta(start).contains("reporta un error"));
		assertTrue(pendiente.exists());
		assertFalse(new File(home, "xml/respuestas").exists());
	}

	/**
	 * Intermediario en el puerto de la configuracion: pasa los pedidos al servidor, y la descarga
	 * solo con descargas.
	 */
	private void intermediario() throws Exception {
		servidor.stop();
		// Port 0 lets the system pick a free port for the stub, which leaves 8089, the configured
		// port, for the relay.
		servidor = new ServidorDocumentos(0, HomePrueba.proyecto("stubs/datos").toFile());
		servidor.start();
		intermediario = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		intermediario.createContext("/", ex -> {
			byte[] pedido = ex.getRequestBody().readAllBytes();
			// Requests are told apart by their body: any that contains getXMLDocumento gets 503
			// with no body (length -1) until descargas is set.
			if (!descargas && new String(pedido, "UTF-8").contains("getXMLDocumento")) {
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.sendResponseHeaders(503, -1);
			} else {
				HttpURLConnection c = (HttpURLConnection) new URL(servidor.getUrl()).openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.getOutputStream().write(pedido);
				// Codes of 400 and above are relayed from the error stream, because getInputStream
				// throws for them.
				byte[] respuesta = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
				ex.sendResponseHeaders(c.getResponseCode(), respuesta.length);
				ex.getResponseBody().write(respuesta);
			}
			// The exchange is closed after each request, on both paths.
			ex.close();
		});
		intermediario.start();
	}

	@Test
	public void descargaFallidaDejaElAprobadoPendiente() throws Exception {
		intermediario();
		Start start = inicia("agente", "clave123");
		File pendiente = HomePrueba.copiaMuestra("SNA-GA-2.0-300.xml", "xml/pendientes");
		// The send skips the relay and goes to the stub's own URL, so only the cycle's download
		// passes through the 503 filter.
		new ServidorSOAP(servidor.getUrl(), false).enviaDocumento(new CarpetaDoc("p", home + "/xml/pendientes").getDocumentos()[0], "agente", "clave123");

		// The query finds the document approved but the download fails, so the document stays
		// pending and nothing reaches terminados.
		assertTrue(primeraConsulta(start).contains("queda en Pendientes"));
		assertTrue(pendiente.exists());
		assertFalse(new File(home, "xml/terminados/SNA-GA-2.0-300.xml").exists());
		// Once downloads are let through, a second query finishes the same document, and the
		// downloaded copy carries the server id.
		descargas = true;
		primeraConsulta(start);
		assertNotNull(new documentWrapper(new File(home, "xml/terminados/SNA-GA-2.0-300.xml")).getLongAttribute("id-documento-servidor"));
	}
}
