package sms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import sms.util.Util;

/**
 * Carpeta de trabajo de las pruebas (Util.getPATH(), la que fija Surefire), vaciada y con la
 * configuracion del proyecto.
 */
public class HomePrueba {

	public static File prepara() throws IOException {
		File home = new File(Util.getPATH());
		// servidor-numeros.xml is a file, not a folder. borra removes files and folders alike, so
		// nothing from an earlier test is left before conf/sms.xml is copied.
		for (String d : new String[] {"mensajes", "xml", "log", "conf", "servidor-numeros.xml"})
			borra(new File(home, d));
		new File(home, "conf").mkdirs();
		Files.copy(proyecto("conf/sms.xml"), new File(home, "conf/sms.xml").toPath());
		return home;
	}

	public static Path proyecto(String ruta) {
		// Without the sms.proyecto property, project paths resolve against the parent of the
		// working folder.
		return Paths.get(System.getProperty("sms.proyecto", ".."), ruta);
	}

	/** Copia una muestra de src/test/resources/validador a la carpeta dada del home */
	public static File copiaMuestra(String nombre, String carpeta) throws IOException {
		File destino = new File(Util.getPATH() + "/" + carpeta + "/" + nombre);
		destino.getParentFile().mkdirs();
		Files.copy(proyecto("src/test/resources/validador/" + nombre), destino.toPath());
		return destino;
	}

	public static String lee(File f) throws IOException {
		// ISO-8859-1 maps every byte to one char, so any file reads without a decoding error.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	/**
	 * Deletes depth first, so a folder is only removed once emptied. For a missing path, listFiles
	 * gives null and delete just returns false.
	 */
	public static void borra(File f) {
		File[] hijos = f.listFiles();
		if (hijos != null)
			for (File h : hijos)
				borra(h);
		f.delete();
	}
}
