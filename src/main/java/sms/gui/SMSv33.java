/*
 * Builds an SWT start-up window whose fields are prefilled from a Config read from Util.getPATH().
 * The window runs its own event loop. When "Iniciar" is pressed, inicio checks the fields and
 * writes the credentials, server and proxy data back through that Config. It then hands the log
 * flag, home path and time value to Start and asks Start to validate the user. The numeric result
 * decides whether the window closes and Start's visualizer is requested, or whether a warning box
 * is shown. The widget fields and config are set in initGUI before any listener can fire, and
 * inicio only reads them.
 */
package sms.gui;

import gui.componentes.Campo;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import sms.soap.Start;
import sms.soap.util.Config;
import sms.util.Util;

/**
 * The constructor builds the window and also blocks inside its event loop, so creating an instance
 * does not return until the window is disposed.
 */
public class SMSv33
{

	private Button inicio, salir;

	private Campo usuario, pass, servidor, proxyHttp, proxyPort, smsHome, tiempo, proxyUser, proxyPass;

	private Display display;

	private Shell shell;

	/**
	 * A one-element array that holds the "Crear Log" checkbox; only index 0 is used, and inicio
	 * passes its selection to Start.setLog.
	 */
	private Button[] creaLog = new Button[1];

	/**
	 * Loaded once in initGUI; inicio later calls its creaPrivados, creaServidor and
	 * creaDatosServidor methods.
	 */
	private Config config;

	/**
	 * Creadora de la clase, arma y muestra la ventana de inicio
	 */
	public SMSv33()
	{
		initGUI();
	}

	private void initGUI()
	{
		try
		{
			display = new Display();

			shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);

			shell.setSize(370, 460);

			shell.setText("::: SMS" + Util.getTpVersion() + ":::");

			// Both image paths are relative file names, so they are resolved against the process
			// working directory.
			shell.setImage(new Image(display, "src/img/logo_ventana_smdt_16px.gif"));

			shell.setBackground(new Color(display, 255, 255, 255));

			Util.centraVentana(shell);

			Composite logo = new Composite(shell, SWT.NONE);

			logo.setSize(370, 51);

			logo.setLocation(0, 0);

			logo.setBackgroundImage(new Image(shell.getDisplay(), "src/img/sms_init.jpg"));

			// Rows are laid out every 25 pixels from y = 70; for example, the server row sits at
			// 120 and the protocol note below it at 145.
			int x = 20;

			int y = 70;

			int long_etiqueta = 85;

			int long_campo = 233;

			usuario = new Campo(shell);

			usuario.setPropiedades(x, y, long_etiqueta, long_campo);

			usuario.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));

			usuario.setEtiqueta("Usuario:");

			config = new Config(Util.getPATH());

			// When the stored user equals the literal "USUARIO", the field is left blank instead
			// of showing that value.
			if (!config.getUsuario().equals("USUARIO"))
			{
				usuario.setText(config.getUsuario());
			}
			else
			{
				usuario.setText("");
			}

			pass = new Campo(shell, SWT.BORDER | SWT.PASSWORD);

			pass.setPropiedades(x, y + 25, long_etiqueta, long_campo);

			pass.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));

			pass.setEtiqueta("Clave:");

			pass.setText("");

			servidor = new Campo(shell);

			servidor.setPropiedades(x, y + 50, long_etiqueta, long_campo);

			servidor.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.BOLD));

			servidor.setEtiqueta("Servidor:");

			// A configured server locks the field; otherwise "<Default>" is shown, which inicio
			// treats as empty, so a server must be typed before starting.
			if (!config.getServidor().equals("SERVIDOR"))
			{
				servidor.setText(config.getServidor());

				servidor.setEditable(false);
			}
			else
			{
				servidor.setText("<Default>");
			}

			Label tpConMsg = new Label(shell, SWT.NONE);

			tpConMsg.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

			tpConMsg.setBounds(x + long_etiqueta, y + 75, 150, 15);

			tpConMsg.setForeground(new Color(shell.getDisplay(), 0, 0, 190));

			// The note only reflects the configured protocol, compared case-insensitively; it does
			// not change with the server field.
			if (config.getProtocolo().toUpperCase().equals("HTTPS"))
			{
				tpConMsg.setText("(Conexión segura HTTPS)");
			}
			else
			{
				tpConMsg.setText("(Conexión HTTP)");
			}

			proxyHttp = new Campo(shell);

			proxyHttp.setPropiedades(x, y + 100, long_etiqueta, long_campo);

			proxyHttp.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.NONE));

			proxyHttp.setEtiqueta("Proxy HTTP:");

			// An empty stored proxy value is shown as "<Default>", which inicio treats the same as
			// a blank field.
			if (!config.getHostProxy().equals(""))
			{
				proxyHttp.setText(config.getHostProxy());
			}
			else
			{
				proxyHttp.setText("<Default>");
			}

			proxyPort = new Campo(shell);

			proxyPort.setPropiedades(x, y + 125, long_etiqueta, long_campo);

			proxyPort.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.NONE));

			proxyPort.setEtiqueta("Proxy Puerto:");

			if (!config.getPortProxy().equals(""))
			{
				proxyPort.setText(config.getPortProxy());
			}
			else
			{
				proxyPort.setText("<Default>");
			}

			proxyUser = new Campo(shell);

			proxyUser.setPropiedades(x, y + 150, long_etiqueta, long_campo);

			proxyUser.setEtiqueta("Proxy Usuario:");

			proxyUser.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.NONE));

			if (!config.getUsuarioProxy().equals(""))
			{
				proxyUser.setText(config.getUsuarioProxy());
			}
			else
			{
				proxyUser.setText("<Default>");
			}

			proxyPass = new Campo(shell, SWT.BORDER | SWT.PASSWORD);

			proxyPass.setPropiedades(x, y + 175, long_etiqueta, long_campo);

			proxyPass.getEtiqueta().setText("Proxy Clave:");

			proxyPass.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.NONE));

			// The proxy password is never prefilled, unlike the proxy user.
			proxyPass.setText("");

			smsHome = new Campo(shell);

			smsHome.setPropiedades(x, y + 200, long_etiqueta, long_campo);

			smsHome.setEditable(false);

			smsHome.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.NONE));

			smsHome.setEtiqueta("SMS Ruta:");

			smsHome.setText(Util.getPATH());

			tiempo = new Campo(shell);

			// The field is 33 pixels narrower to make room for the two 15-pixel buttons, placed at
			// offsets 3 and 18 past its end (18 + 15 = 33).
			tiempo.setPropiedades(x, y + 225, long_etiqueta, long_campo - 33);

			tiempo.setEditable(false);

			tiempo.getEtiqueta().setFont(new Font(display, "Tahoma", 8, SWT.NONE));

			tiempo.setEtiqueta("Tiempo:");

			// The time field is read-only and is changed only by the buttons below, so it always
			// holds digits that inicio can parse.
			tiempo.setText("1");

			Button ctrlTpo = new Button(shell, SWT.PUSH | SWT.CENTER);

			ctrlTpo.setText("-");

			ctrlTpo.setFont(new Font(display, "Tahoma", 10, SWT.BOLD));

			ctrlTpo.setBounds(tiempo.getX() + tiempo.getL_e() + tiempo.getL_c() + 3, tiempo.getY() - 3, 15, 20);

			ctrlTpo.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					// The value cannot go below 1: at 1 the minus button does nothing, and at 3 it
					// gives 2.
					if (Integer.parseInt(tiempo.getText()) > 1)
					{
						tiempo.setText(String.valueOf(Integer.parseInt(tiempo.getText()) - 1));
					}
				}
			});

			// The variable is reused for the second button; the first button stays in the shell
			// with its listener.
			ctrlTpo = new Button(shell, SWT.PUSH | SWT.CENTER);

			ctrlTpo.setText("+");

			ctrlTpo.setFont(new Font(display, "Tahoma", 10, SWT.BOLD));

			ctrlTpo.setBounds(tiempo.getX() + tiempo.getL_e() + tiempo.getL_c() + 18, tiempo.getY() - 3, 15, 20);

			ctrlTpo.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					// The plus button has no upper bound; each press adds 1 to the current value.
					if (Integer.parseInt(tiempo.getText()) >= 1)
					{
						tiempo.setText(String.valueOf(Integer.parseInt(tiempo.getText()) + 1));
					}
				}
			});

			inicio = new Button(shell, SWT.PUSH | SWT.CENTER);

			inicio.setText("Iniciar");

			inicio.setFont(new Font(display, "Tahoma", 8, SWT.BOLD));

			inicio.setSize(120, 25);

			inicio.setLocation(125, 355);

			inicio.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{

					inicio();

				}

			});

			salir = new Button(shell, SWT.PUSH | SWT.CENTER);

			salir.setText("Salir");

			salir.setSize(50, 25);

			salir.setLocation(310, 398);

			salir.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					// Closing the shell ends the loop in initGUI, which then disposes the display.
					shell.close();
					display.close();
				}
			});

			creaLog[0] = new Button(shell, SWT.CHECK);

			creaLog[0].setText("Crear Log");

			creaLog[0].setBounds(10, 400, 130, 20);

			creaLog[0].setFont(new Font(display, "Tahoma", 7, SWT.BOLD));

			creaLog[0].setBackground(new Color(shell.getDisplay(), 255, 255, 255));

			shell.open();
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
			}
			display.dispose();

		}
		catch (Exception e)
		{
			// The catch covers both window construction and the event loop, so an exception from
			// any listener also leaves the loop.
			e.printStackTrace();

			// A failure while building the window or in a listener ends the loop above; the
			// display is released here too.
			if (display != null && !display.isDisposed())
			{
				display.dispose();
			}
		}
	}

	/**
	 * Checks run in order: user and password, then server, then proxy. Each failed check shows its
	 * own message box and stops the flow.
	 */
	private void inicio() throws SecurityException
	{
		if (!usuario.getText().equals("") && !pass.getText().equals(""))
		{
			// Credentials are saved before the server is checked, so they are stored even when the
			// server check then fails.
			config.creaPrivados(usuario.getText(), pass.getText());

			// "<Default>" counts as empty, as in the proxy fields below.
			if (!servidor.getText().equals("") && !servidor.getText().toUpperCase().equals("<DEFAULT>"))
			{
				// A server typed over the placeholder is saved, so that Start reads it.
				if (!servidor.getText().equals(config.getServidor()))
				{
					config.creaServidor(servidor.getText());
				}

				// init becomes "none" only when a proxy host is given without a port, which blocks
				// the start.
				String init = "ok";

				boolean useProxy = false;

				if (!proxyHttp.getText().equals("") && !proxyHttp.getText().toUpperCase().equals("<DEFAULT>"))
				{

					if (!proxyPort.getText().equals("") && !proxyPort.getText().toUpperCase().equals("<DEFAULT>"))
					{
						useProxy = true;

						String p_user = "", p_pass = "";

						if (!proxyUser.getText().equals("") && !proxyUser.getText().toUpperCase().equals("<DEFAULT>"))
						{
							p_user = proxyUser.getText();
						}

						if (!proxyPass.getText().equals("") && !proxyPass.getText().toUpperCase().equals("<DEFAULT>"))
						{
							p_pass = proxyPass.getText();
						}
						// The port is passed before the host. User and password fall back to empty
						// strings when they are blank or "<Default>".
						config.creaDatosServidor(proxyPort.getText(), proxyHttp.getText(), p_user, p_pass);
					}
					else
					{
						MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);

						msg.setText("SMS");

						msg.setMessage("Debe ingresar Proxy Puerto");

						msg.open();

						init = "none";
					}
				}
				else
				{
					// With no proxy host, the proxy data is cleared, and any proxy user or
					// password typed in is ignored.
					config.creaDatosServidor("", "", "", "");
				}

				if (init.equals("ok"))
				{
					// The log flag and home path are handed to Start's static setters before the
					// instance is built.
					Start.setLog(creaLog[0].getSelection());

					Start.setSms_home(smsHome.getText());

					Start start = new Start(Integer.parseInt(tiempo.getText()), useProxy);

					// Result 1 continues the start, 0 means bad credentials, 2 means no server
					// reply, and 3 means the account is not current. Any other value shows nothing
					// and leaves the window open.
					int valid = start.isUserValido();

					if (valid == 1)
					{
						// elimina el archivo de mensajes anterior, si existe
						try
						{
							// Any message file from an earlier run under the mensajes folder is
							// deleted, and a SecurityException there is only printed.
							if (new File(Util.getPATH() + "/mensajes/MENSAJES-smsv3.3.txt").exists())
							{
								new File(Util.getPATH() + "/mensajes/MENSAJES-smsv3.3.txt").delete();
							}
						}
						catch (SecurityException se)
						{
							se.printStackTrace();
						}
						Util.creaEmisorConf(start.getDatosEmisor());

						// The level, module and correction values come from Util as strings and
						// are parsed here, so a non-numeric value would throw before the window
						// closes.
						Util.verificaVersionSistema(shell, Integer.parseInt(Util.getNivel()), Integer.parseInt(Util.getMod()), Integer.parseInt(Util.getCorr()), start.getDatosSoftware("SMS", Util.getEstado()), Util.getEstado(), "SMS");
						
						// The window and display are closed before start.getVisualizador is called
						// from inside this listener.
						shell.close();
						display.close();
						
						start.getVisualizador();
						

					}
					else if (valid == 0)
					{
						MessageBox userValid = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);

						userValid.setText("SMS");

						userValid.setMessage("Debe ingresar un Usuario y Password válido");

						userValid.open();
					}
					else if (valid == 2)
					{
						MessageBox noConexion = new MessageBox(shell, SWT.ICON_ERROR | SWT.YES);

						noConexion.setText("SMS");

						noConexion.setMessage("Error en respuesta del Servidor. Posiblemente usted no tiene servicio de red en este momento. Inténtelo más tarde");

						noConexion.open();
					}
					else if (valid == 3)
					{
						MessageBox noConexion = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);

						noConexion.setText("SMS");

						noConexion.setMessage("Cuenta No Vigente. Diríjase al Departamento de Agentes Especiales, Subdirección de Fiscalización del Servicio Nacional de Aduanas para regularizar su situación");

						noConexion.open();
					}
				}
			}
			else
			{
				// Reached when the server is blank or "<Default>", which happens whenever no
				// server was configured and none was typed.
				MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
				msnBox.setText("SMS");

				msnBox.setMessage("Debe ingresar Servidor");

				msnBox.open();
			}
		}
		else
		{
			// Reached when either the user or the password is empty; whitespace-only values pass
			// this check.
			MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES);
			msnBox.setText("SMS");

			msnBox.setMessage("Debe ingresar Usuario y Password");

			msnBox.open();
		}
	}

	/**
	 * All work happens in the constructor, so main returns only after the window has been
	 * disposed.
	 */
	public static void main(String[] args)
	{
		new SMSv33();
	}

}
