package sms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import sms.HomePrueba;
import sms.soap.util.Config;
import sms.util.Util;
import stubs.ServidorDocumentos;

/**
 * Ventana de inicio bajo una pantalla (xvfb-run): campos desde la configuracion, Tiempo, e Iniciar
 * con una cuenta valida, que guarda la configuracion, escribe el emisor e inicia el ciclo.
 */
public class SMSv33Test {

	private Display display;
	private Text[] textos;
	private Button menos, mas, iniciar, log;

	private File home;
	private ServidorDocumentos servidor;
	private Thread ventana;

	/** Home de prueba con las imagenes de la ventana, y el servidor de reemplazo */
	private void prepara() throws Exception {
		// With no X display the test is skipped, not failed.
		assumeTrue("sin pantalla", System.getenv("DISPLAY") != null);
		home = HomePrueba.prepara();
		// The window loads its images from src/img under the home, so that folder is rebuilt from
		// the project on every run.
		HomePrueba.borra(new File(home, "src"));
		new File(home, "src/img").mkdirs();
		for (String img : new String[] {"logo_ventana_smdt_16px.gif", "sms_init.jpg"})
			Files.copy(HomePrueba.proyecto("src/img/" + img), new File(home, "src/img/" + img).toPath());
		// Port 8089 matches the server in the copied conf/sms.xml, which the window shows as
		// localhost:8089.
		servidor = new ServidorDocumentos(8089, HomePrueba.proyecto("stubs/datos").toFile());
		servidor.start();
	}

	/** Abre la ventana en su hilo y toma sus controles */
	private void abre() throws Exception {
		ventana = new Thread(() -> SMSv33.main(new String[0]));
		ventana.start();
		// Polls up to 100 times at 100 ms, about 10 s, for the window thread to create its
		// Display. If none appears, display stays null and the syncExec below fails.
		for (int i = 0; i < 100 && display == null; i++) {
			Thread.sleep(100);
			display = Display.findDisplay(ventana);
		}
		// findDisplay la entrega apenas se crea; se espera a que termine de iniciarse
		Thread.sleep(1000);
		// corre cuando la ventana ya esta abierta y atendiendo eventos
		display.syncExec(() -> {
			// Only the first shell's direct children are read. textos keeps the order in which the
			// window created its Text fields, and the tests index them by that position.
			Shell shell = display.getShells()[0];
			java.util.List<Text> t = new java.util.ArrayList<>();
			for (Control c : shell.getChildren()) {
				if (c instanceof Text)
					t.add((Text) c);
				else if (c instanceof Button && ((Button) c).getText().equals("-"))
					menos = (Button) c;
				else if (c instanceof Button && ((Button) c).getText().equals("+"))
					mas = (Button) c;
				else if (c instanceof Button && ((Button) c).getText().equals("Iniciar"))
					iniciar = (Button) c;
				else if (c instanceof Button && ((Button) c).getText().equals("Crear Log"))
					log = (Button) c;
			}
			textos = t.toArray(new Text[0]);
		});
	}

	/** Presiona Iniciar y espera la primera consulta del ciclo en el log; luego cierra todo */
	private String inicia() throws Exception {
		// asyncExec returns at once, so this thread can poll the log while the click is handled on
		// the UI thread.
		display.asyncExec(() -> iniciar.notifyListeners(SWT.Selection, null));

		File logDia = new File(home, "log/smsLog-" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".log");
		// Waits about 10 s at most, and a timeout is not reported here. The caller's contains
		// check on the returned log then fails.
		for (int i = 0; i < 100 && !(logDia.exists() && HomePrueba.lee(logDia).contains("Consulta (1)")); i++)
			Thread.sleep(100);
		// Interrupting the window thread is what ends the cycle. join waits at most 10 s, and the
		// assert fails if the thread is still running.
		ventana.interrupt();
		ventana.join(10000);
		servidor.stop();

		assertFalse(ventana.isAlive());
		return HomePrueba.lee(logDia);
	}

	@Test
	public void iniciarConCuentaValidaArrancaElCiclo() throws Exception {
		prepara();
		abre();
		display.syncExec(() -> {
			assertEquals("", textos[0].getText());
			assertEquals("localhost:8089", textos[2].getText());
			assertFalse(textos[2].getEditable());
			assertEquals("<Default>", textos[3].getText());
			assertEquals(Util.getPATH(), textos[7].getText());
			// Two clicks on + take Tiempo from 1 to 3. Three clicks on - bring it back only to 1,
			// so 1 is the lower bound.
			mas.notifyListeners(SWT.Selection, null);
			mas.notifyListeners(SWT.Selection, null);
			assertEquals("3", textos[8].getText());
			for (int i = 0; i < 3; i++)
				menos.notifyListeners(SWT.Selection, null);
			assertEquals("1", textos[8].getText());
			textos[0].setText("agente");
			textos[1].setText("clave123");
			log.setSelection(true);
		});

		assertTrue(inicia().contains("Usuario\t: agente"));
		assertEquals("agente", new Config(Util.getPATH()).getUsuario());
		assertEquals("", new Config(Util.getPATH()).getHostProxy());
		assertTrue(HomePrueba.lee(new File(home, "conf/emisor.xml")).contains("76543210-3"));
	}

	@Test
	public void servidorIngresadoSeGuardaYSeUsa() throws Exception {
		prepara();
		File sms = new File(home, "conf/sms.xml");
		// With SERVIDOR in place of the configured host, the window is expected to show <Default>
		// and leave the field editable.
		Files.write(sms.toPath(), HomePrueba.lee(sms).replace("localhost:8089", "SERVIDOR").getBytes("ISO-8859-1"));
		abre();
		display.syncExec(() -> {
			assertEquals("<Default>", textos[2].getText());
			assertTrue(textos[2].getEditable());
			textos[0].setText("agente");
			textos[1].setText("clave123");
			textos[2].setText("localhost:8089");
			log.setSelection(true);
		});

		assertTrue(inicia().contains("Servidor\t: http://localhost:8089/"));
		assertEquals("localhost:8089", new Config(Util.getPATH()).getServidor());
	}
}
