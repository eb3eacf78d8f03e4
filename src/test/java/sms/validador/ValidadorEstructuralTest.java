/*
 * Runs ValidadorEstructural over the files in mensajes and checks where each one ends up: valid
 * files are returned and rewritten in place, and every other file is moved to xml/invalidos.
 * valida builds the documents from mensajes and returns the valid ones. abiertos reads
 * /proc/self/fd to show whether validation left files open under mensajes and conf, and mensaje
 * rereads a rewritten file. The samples come from src/test/resources/validador.
 */
package sms.validador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import sms.HomePrueba;
import sms.soap.util.CarpetaDoc;
import sms.soap.util.Documento;
import sms.util.Util;

public class ValidadorEstructuralTest {

	/** Una muestra valida por tipo; las tres ultimas son anulaciones (tipo-accion N) */
	private static final String[] MUESTRAS = {"SNA-BL-1.0-200.xml", "SNA-BTI-1.0-100.xml", "SNA-GA-2.0-300.xml",
			"SNA-GR-1.0-100.xml", "SNA-GTIME-1.0-500.xml", "SNA-MFTO-1.0-201.xml", "SNA-MFTOA-2.0-302.xml",
			"SNA-MFTOC-1.0-501.xml", "SNA-TIF-1.0-100.xml", "SNA-GA-2.0-301.xml", "SNA-MFTO-1.0-202N.xml",
			"SNA-GTIME-1.0-502.xml"};

	private File home;

	@Before
	public void prepara() throws Exception {
		home = HomePrueba.prepara();
	}

	private Documento[] valida() {
		Documento[] docs = new CarpetaDoc("mensajes", Util.getPATH() + "/mensajes").getDocumentos();
		// Documents that fail are expected in xml/invalidos rather than in the returned array.
		return new ValidadorEstructural(Util.getPATH(), docs).getValidos();
	}

	/** Archivos de mensajes/ y conf/ que este proceso tiene abiertos (en Linux, /proc/self/fd) */
	private List<String> abiertos() throws Exception {
		List<String> lista = new ArrayList<>();
		// Each entry in /proc/self/fd is a link to whatever that descriptor has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String destino = Files.readSymbolicLink(fd.toPath()).toString();
				// Only paths under mensajes and conf count; other files the process has open are
				// ignored.
				if (destino.startsWith(home + "/mensajes/") || destino.startsWith(home + "/conf/"))
					lista.add(destino);
			} catch (IOException e) {
				// el descriptor ya se cerro
			}
		}
		return lista;
	}

	private documentWrapper mensaje(String nombre) throws Exception {
		return new documentWrapper(new File(home, "mensajes/" + nombre));
	}

	@Test
	public void cadaTipoValidoSeReescribeEnMensajes() throws Exception {
		// Issuer data in the shape creaEmisorConf takes: a Vector holding "SMS" first and a
		// Hashtable of fields second.
		Hashtable ht = new Hashtable();
		ht.put("cdPais", "CL");
		ht.put("nacionalidad", "CL");
		ht.put("nombre", "Agencia");
		ht.put("tpId", "RUT");
		ht.put("valorId", "76543210-3");
		Vector datos = new Vector();
		datos.add("SMS");
		datos.add(ht);
		Util.creaEmisorConf(datos);
		for (String m : MUESTRAS)
			HomePrueba.copiaMuestra(m, "mensajes");

		assertEquals(MUESTRAS.length, valida().length);
		// Validation must not leave open any of the files it read.
		assertEquals("[]", abiertos().toString());
		for (String m : MUESTRAS) {
			String texto = HomePrueba.lee(new File(home, "mensajes/" + m));
			assertTrue(m, texto.contains("standalone=\"yes\""));
			// The expected type is the text between the first hyphen and the next one found from
			// index 4: for "SNA-GTIME-1.0-500.xml" these are indexes 3 and 9, giving "GTIME".
			assertEquals(m, m.substring(m.indexOf('-') + 1, m.indexOf('-', 4)), mensaje(m).getDocType());
		}
		// The emisor value comes from the conf/emisor.xml written above.
		assertEquals("76543210-3", mensaje("SNA-GR-1.0-100.xml").getAttribute("emisor"));
		assertEquals("2", mensaje("SNA-GR-1.0-100.xml").getContainer("Items").getItem(0).getAttribute("cantidad"));
		assertEquals("M", mensaje("SNA-GTIME-1.0-500.xml").getAttribute("tipo-accion"));
		assertEquals("100", mensaje("SNA-TIF-1.0-100.xml").getAttribute("numero-referencia"));
		assertEquals("99", mensaje("SNA-TIF-1.0-100.xml").getAttribute("numero-referencia-original"));
		assertEquals("N", mensaje("SNA-MFTO-1.0-202N.xml").getAttribute("tipo-accion"));
		// The folder may not exist at all when no file was invalid.
		assertTrue(new File(home, "xml/invalidos").list() == null || new File(home, "xml/invalidos").list().length == 0);
	}

	@Test
	public void sinCampoRequeridoVaAInvalidos() throws Exception {
		for (String m : MUESTRAS) {
			// Each sample is broken starting from its project copy, so every one starts from the
			// valid text.
			String texto = HomePrueba.lee(HomePrueba.proyecto("src/test/resources/validador/" + m).toFile());
			// GR toma por omision todo lo requerido: solo una version distinta lo invalida
			texto = m.startsWith("SNA-GR-") ? texto.replace("version=\"1.0\"", "version=\"1.1\"")
					: texto.replaceAll("<numero-referencia>[^<]*</numero-referencia>", "");
			new File(home, "mensajes").mkdirs();
			// Written as ISO-8859-1, the encoding lee uses to read these files back.
			Files.write(new File(home, "mensajes/" + m).toPath(), texto.getBytes("ISO-8859-1"));
		}
		// An unknown type and a file whose name does not end in .xml add two more invalid files.
		Files.write(new File(home, "mensajes/SNA-MIC-1.0-1.xml").toPath(), "<Documento tipo='MIC' version='1.0'/>".getBytes());
		Files.write(new File(home, "mensajes/SNA-GA-2.0-1.txt").toPath(), "x".getBytes());

		assertEquals(0, valida().length);
		// The twelve broken samples plus those two, 14 files in all, end up in invalidos.
		assertEquals(MUESTRAS.length + 2, new File(home, "xml/invalidos").list().length);
		assertEquals(0, new File(home, "mensajes").list().length);
	}

	@Test
	public void lasAnulacionesDeUtilPasan() throws Exception {
		// prepara removed mensajes, and the Util calls below write into it.
		new File(home, "mensajes").mkdirs();
		// The GA cancellation is named after its reference, SNA-GA-2.0-GA-9.xml, and carries 15 as
		// its server id.
		Util.envioAnulacionGA("GA-9", "15", "");
		// The MA cancellation is written as an MFTOA document, with the given text as its first
		// observation.
		Util.envioAnulacionMA("MA-9", "16", "Guía emitida por error");

		assertEquals(2, valida().length);
		assertEquals("15", mensaje("SNA-GA-2.0-GA-9.xml").getAttribute("id-documento-servidor"));
		assertEquals("MA-9", mensaje("SNA-MFTOA-2.0-MA-9.xml").getAttribute("numero-referencia"));
		assertEquals("Guía emitida por error", mensaje("SNA-MFTOA-2.0-MA-9.xml").getContainer("Observaciones").getItem(0).getAttribute("contenido"));
	}
}
