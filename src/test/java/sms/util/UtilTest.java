/*
 * Exercises the standalone helpers of Util, one area per test: RUT check digits, the reversible
 * encoding of references into file names, date formatting, line edits on text files, semicolon
 * lists under src/maritimo/util/properties, and the two daily logs under log/. Tests that touch
 * files start from HomePrueba.prepara.
 */
package sms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import sms.HomePrueba;
import sms.soap.util.CarpetaDoc;

public class UtilTest {

	@Test
	public void rutConDigitoVerificador() {
		// Dots in the RUT are accepted, the check digit K matches in either case, and both a lone
		// "5" and a non-digit check digit fail.
		assertTrue(Util.isRutValido("12.345.678-5"));
		assertFalse(Util.isRutValido("12345678-4"));
		assertTrue(Util.isRutValido("10000013-K"));
		assertTrue(Util.isRutValido("10000013-k"));
		assertTrue(Util.isRutValido("10000004-0"));
		assertFalse(Util.isRutValido("5"));
		assertFalse(Util.isRutValido("1234-x"));
	}

	/**
	 * The timeout turns a hang while decoding the unclosed sequence below into a test failure.
	 */
	@Test(timeout = 10000)
	public void referenciaYNombreDeArchivo() throws Exception {
		assertEquals("AB.(47).12.(58).3", Util.transformaNumeroRefANombreArchivo("AB/12:3"));
		assertEquals("AB/12:3", Util.transformaNombreArchivoANumeroRef("AB.(47).12.(58).3"));
		// An unclosed "(58" is not decoded and stays as written.
		assertEquals("AB/12.(58", Util.transformaNombreArchivoANumeroRef("AB.(47).12.(58"));
		// A reference that contains "<" has no file name form and gives null.
		assertNull(Util.transformaNumeroRefANombreArchivo("A<B"));
		// The hyphen is encoded in the same way, as a number between ".(" and ").".
		assertEquals("123.(45).4", Util.getNmDoc("123-4"));

		File home = HomePrueba.prepara();
		new File(home, "mensajes").mkdirs();
		Files.write(new File(home, "mensajes/SNA-GA-2.0-12-3:4.xml").toPath(), "x".getBytes());
		// Only the colon in the reference part of the file name is encoded; the hyphens stay as
		// they are.
		assertEquals("SNA-GA-2.0-12-3.(58).4.xml", Util.creaNmArchivo(new CarpetaDoc("m", home + "/mensajes").getDocumentos()[0]));
	}

	@Test
	public void fechas() {
		Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 5);
		// Format 3 gives the date alone, format 2 adds 23:59, and an unknown format such as 9
		// gives an empty string.
		assertEquals("05-03-2026", Util.getDate(3, c));
		assertEquals("05-03-2026 23:59", Util.getDate(2, c));
		assertEquals("", Util.getDate(9, c));
		// The time starts with a space and has one or two hour digits.
		assertTrue(Util.getActualTime(0).matches(" \\d{1,2}:\\d\\d"));
	}

	@Test
	public void edicionDeArchivosDeTexto() throws Exception {
		File home = HomePrueba.prepara();
		File f = new File(home, "texto.txt");
		Files.write(f.toPath(), "a\n\nb\nc\nd\ne;f\n".getBytes());
		Util.marcaDocEnviado(f.getPath(), "MARCA;1");
		// The blank line is dropped and the mark is written before the last line.
		assertEquals("a\nb\nc\nd\nMARCA;1\ne;f\n", HomePrueba.lee(f));
		assertTrue(Util.deleteMarcaDocEnviado(f.getPath(), "MARCA"));
		assertEquals("a\nb\nc\nd\ne;f\n", HomePrueba.lee(f));
		// A second delete finds no line starting with MARCA and returns false.
		assertFalse(Util.deleteMarcaDocEnviado(f.getPath(), "MARCA"));
		Util.newFile(f.getPath(), home + "/copia.txt");
		assertEquals("a\nb\nc\nd\ne;f\n", HomePrueba.lee(new File(home, "copia.txt")));
		Util.deleteFile(home + "/copia.txt");
		assertFalse(new File(home, "copia.txt").exists());
		f.delete();
	}

	@Test
	public void listadosDePropiedades() throws Exception {
		File home = HomePrueba.prepara();
		File props = new File(home, "src/maritimo/util/properties/puertos");
		props.getParentFile().mkdirs();
		Files.write(props.toPath(), "CLVAP;CLSAI;\nCLARI;".getBytes());
		// Both lines are read: the trailing ";" and the line break together still give three
		// entries.
		assertEquals(3, Util.getListado("puertos").length);
		assertEquals("CLARI", Util.getListado("puertos")[2]);
		assertEquals(1, Util.getSelected("CLSAI", "puertos"));
		// A value that is not in the list gives the list length, here 3, one past the last index.
		assertEquals(3, Util.getSelected("XX", "puertos"));
		HomePrueba.borra(new File(home, "src"));
	}

	@Test
	public void losDosLogsDelDia() throws Exception {
		File home = HomePrueba.prepara();
		String dia = new SimpleDateFormat("ddMMyyyy").format(new Date());
		Util.creaLog("linea uno");
		Util.creaLog("linea dos");
		assertEquals("linea uno\nlinea dos\n", HomePrueba.lee(new File(home, "log/smsLog-" + dia + ".log")));

		LogDTO log = new LogDTO();
		log.setNroReferencia("R-1");
		log.setFhInicio("01-01-2026 10:00");
		log.setFhTermino("01-01-2026 10:01");
		log.setTpoProceso(60);
		log.setTotMemoria(1000);
		log.setMemInicio(400);
		log.setMemTermino(700);
		log.setMemUsada(300);
		log.setTpDocumento("GA");
		log.setTpRutina("envio");
		log.setTpAccion("I");
		Util.creaLog(log);
		// Fields are written in setter order, each followed by ";"; the memory used, 300, matches
		// 700 minus 400.
		assertEquals("R-1;01-01-2026 10:00;01-01-2026 10:01;60;1000;400;700;300;GA;envio;I;\n",
				HomePrueba.lee(new File(home, "log/dataLog-" + dia + ".txt")));
	}
}
