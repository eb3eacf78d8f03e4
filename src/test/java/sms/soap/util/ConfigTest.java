/*
 * Checks Config, CarpetaDoc, Documento and TipoDocumento in a fresh home that holds the project's
 * conf/sms.xml. Values saved through one Config are read back through a new one. Documents are
 * moved between folders both with and without rewriting their XML. Document numbers are drawn per
 * type and version and kept in servidor-numeros.xml, which HomePrueba.prepara deletes, so
 * numbering restarts at 1 in each test.
 */
package sms.soap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import sms.HomePrueba;
import sms.util.Util;

public class ConfigTest {

	private File home;

	@Before
	public void prepara() throws Exception {
		home = HomePrueba.prepara();
	}

	@Test
	public void unaConfigNuevaLeeLoQueSeGuardo() throws Exception {
		Config conf = new Config(Util.getPATH());
		// These defaults come from the project's conf/sms.xml, as copied by HomePrueba.prepara.
		assertEquals("USUARIO", conf.getUsuario());
		assertEquals("", conf.getHostProxy());
		assertEquals("http://localhost:8089/S2mcWS/S2mcService.jws", conf.getUrl());

		conf.creaPrivados("agente", "clave123");
		conf.creaDatosServidor("3128", "proxy.local", "pu", "pc");
		// A second instance reads the file again, so these checks show that the values were
		// written to disk and not just kept in memory.
		Config otra = new Config(Util.getPATH());
		assertEquals("agente", otra.getUsuario());
		assertEquals("clave123", otra.getPassword());
		assertEquals("proxy.local", otra.getHostProxy());
		assertEquals("3128", otra.getPortProxy());
		assertEquals("pu", otra.getUsuarioProxy());
		assertEquals("pc", otra.getPasswordProxy());

		// Empty values clear what was saved, as a new instance shows for the proxy port.
		otra.creaDatosServidor("", "", "", "");
		assertEquals("", new Config(Util.getPATH()).getPortProxy());
	}

	@Test
	public void moverConYSinGrabar() throws Exception {
		HomePrueba.copiaMuestra("SNA-GA-2.0-300.xml", "mensajes");
		Files.write(new File(home, "mensajes/SNA-GA-2.0-roto.xml").toPath(), "<Documento".getBytes());
		CarpetaDoc pendientes = new CarpetaDoc("pendientes", Util.getPATH() + "/xml/pendientes");
		CarpetaDoc invalidos = new CarpetaDoc("invalidos", Util.getPATH() + "/xml/invalidos");
		Documento[] docs = new CarpetaDoc("mensajes", Util.getPATH() + "/mensajes").getDocumentos();
		// The test relies on this order: docs[0] is the sample and docs[1] is the broken file.
		assertEquals("SNA-GA-2.0-300.xml", docs[0].getFileSrc());

		AttrContainer detalles = docs[0].agregaItemControl("Enviado", null);
		detalles.addItem().setAttribute("tipo", "t");
		// With true, the document is written out together with its control entries; it is reread
		// below to check them, and toXMLOnlyData leaves them out.
		pendientes.mueveDocumento(docs[0], true);
		assertEquals(pendientes, docs[0].getCarpeta());
		assertEquals(new File(home, "xml/pendientes/SNA-GA-2.0-300.xml"), docs[0].getArchivoOrigen());
		assertEquals("GA", docs[0].getTipoDocumento().getCodigo());
		documentWrapper leido = new documentWrapper(docs[0].getArchivoOrigen());
		assertEquals("Enviado", leido.getContainer(documentWrapper.CONTROL).getItem(0).getAttribute("descripcion"));
		assertEquals("t", leido.getContainer(documentWrapper.CONTROL).getItem(0).getContainer("detalles").getItem(0).getAttribute("tipo"));
		assertFalse(leido.toXMLOnlyData().contains("Enviado"));

		// With false, the file is moved as it is, so the broken XML keeps its exact text.
		invalidos.mueveDocumento(docs[1], false);
		assertEquals("<Documento", HomePrueba.lee(new File(home, "xml/invalidos/SNA-GA-2.0-roto.xml")));
		assertEquals(0, new File(home, "mensajes").list().length);
		assertEquals(1, pendientes.getDocumentos().length);
	}

	@Test
	public void siguienteNumeroPorTipo() throws Exception {
		Config conf = new Config(Util.getPATH());
		TipoDocumento ga = conf.getTipoDocumento("GA", "2.0");
		// GA is configured only in version 2.0, so version 1.0 gives null.
		assertNull(conf.getTipoDocumento("GA", "1.0"));
		// siguienteNumero(false) reports the next number without taking it, and the call without
		// an argument takes it, so each number is seen twice; BL has its own counter and starts at
		// 1.
		assertEquals(1, ga.siguienteNumero(false));
		assertEquals(1, ga.siguienteNumero());
		assertEquals(2, ga.siguienteNumero(false));
		assertEquals(2, ga.siguienteNumero());
		assertEquals(1, conf.getTipoDocumento("BL", "1.0").siguienteNumero());
		assertTrue(new File(home, "servidor-numeros.xml").exists());
	}
}
