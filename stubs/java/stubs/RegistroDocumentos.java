// Stand-in del servidor de documentos de Aduana para ejecuciones locales y pruebas: no es el
// servidor real. Guarda en memoria los documentos recibidos y los procesa con reglas simples.
package stubs;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Documentos recibidos, procesados en orden de llegada cuando ha pasado la demora de proceso:
 * tipo-accion M, A o N sin documento vigente con ese tipo y numero-referencia se rechaza; otra
 * accion (documento nuevo) con uno vigente se rechaza; N anula el vigente; el resto se aprueba con
 * un id nuevo y, bajo un encabezado (Referencias con tipo-referencia REF), un correlativo parcial.
 * Un documento sin numero-referencia (GR) no se compara con los vigentes.
 */
class RegistroDocumentos {

	private static class Doc {
		String tipo, referencia, accion, encabezado, estado, motivo;
		Document xml;
		long recibido;
		boolean procesado = false;
		Long id = null;
		Integer correlativo = null;
	}

	private final List<Doc> recibidos = new ArrayList<>();
	private final Map<String, Doc> ultimos = new HashMap<>();
	private final Map<String, Doc> vigentes = new HashMap<>();
	private final Map<Long, Doc> porId = new HashMap<>();
	private final Map<String, Integer> porEncabezado = new HashMap<>();
	private long contador = 0;
	private long demora = 0;

	synchronized void setDemora(long ms) {
		demora = ms;
	}

	/**
	 * Recibe el XML de un documento; lanza excepcion si no se puede leer o le falta tipo.
	 */
	synchronized String recibe(String xml) throws Exception {
		Doc d = new Doc();
		try {
			d.xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new Exception("Documento no es XML valido: " + e.getMessage());
		}
		Element raiz = d.xml.getDocumentElement();
		d.tipo = raiz.getAttribute("tipo").trim();
		d.referencia = texto(raiz, "numero-referencia");
		d.accion = texto(raiz, "tipo-accion");
		if (d.tipo.equals(""))
			throw new Exception("Documento sin tipo");

		for (Element ref : hijos(hijo(raiz, "Referencias"))) {
			if ("REF".equals(texto(ref, "tipo-referencia")))
				d.encabezado = texto(ref, "numero");
		}

		d.recibido = System.currentTimeMillis();
		recibidos.add(d);
		ultimos.put(d.tipo + "|" + d.referencia, d);
		return "Documento " + d.tipo + " " + d.referencia + " recibido";
	}

	/**
	 * Respuesta XML (formato documentWrapper) del ultimo documento recibido con ese tipo y numero.
	 */
	synchronized String consulta(String tipo, String referencia) throws Exception {
		procesa();
		Doc d = ultimos.get(tipo + "|" + referencia);

		Document r = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element raiz = r.createElement("Documento");
		raiz.setAttribute("tipo", "respuesta");
		raiz.setAttribute("version", "1.0");
		r.appendChild(raiz);

		if (d == null) {
			agrega(raiz, "Estado", "Desconocido");
			agrega(raiz, "Mensaje", "El documento " + tipo + " " + referencia + " no ha sido recibido");
		} else if (!d.procesado) {
			agrega(raiz, "Estado", "No Procesado");
			agrega(raiz, "Mensaje", "El documento " + tipo + " " + referencia + " esta en proceso");
		} else {
			agrega(raiz, "Estado", d.estado);
			agrega(raiz, "Mensaje", "Documento " + tipo + " " + referencia + (d.id != null ? " aprobado" : " rechazado"));
			if (d.id != null) {
				agrega(raiz, "id-documento-servidor", "" + d.id);
				if (d.correlativo != null) agrega(raiz, "correlativo-parcial", "" + d.correlativo);
			}
			Element detalle = agrega(agrega(raiz, "Detalles", null), "Detalle", null);
			agrega(detalle, "tipo", d.id != null ? "Instruccion" : "Motivo");
			agrega(detalle, "valor", d.id != null ? "tipo:bajar-documento" : d.motivo);
		}
		return escribe(r);
	}

	/**
	 * Copia del servidor de un documento aprobado, por id o, sin id, el ultimo con ese tipo y numero.
	 */
	synchronized String copia(String tipo, String referencia, String idDocumento) throws Exception {
		procesa();
		Doc d = ultimos.get(tipo + "|" + referencia);
		if (idDocumento != null && !idDocumento.trim().equals("")) {
			try {
				d = porId.get(Long.valueOf(idDocumento.trim()));
			} catch (NumberFormatException e) {
				d = null;
			}
		}
		if (d == null || d.id == null || !d.tipo.equals(tipo) || !d.referencia.equals(referencia))
			throw new Exception("No existe el documento aprobado " + tipo + " " + referencia + " (id " + idDocumento + ")");
		return escribe(d.xml);
	}

	private void procesa() {
		long ahora = System.currentTimeMillis();
		for (Doc d : recibidos) {
			if (d.procesado) continue;
			if (ahora - d.recibido < demora) break;

			String clave = d.tipo + "|" + d.referencia;
			Doc vigente = d.referencia.equals("") ? null : vigentes.get(clave);
			boolean cambio = d.accion.equals("M") || d.accion.equals("A") || d.accion.equals("N");
			d.procesado = true;

			if (cambio && vigente == null) {
				d.estado = "Rechazado";
				d.motivo = "No existe un documento " + d.tipo + " " + d.referencia + " vigente para la accion " + d.accion;
			} else if (!cambio && vigente != null) {
				d.estado = "Rechazado";
				d.motivo = "Ya existe el documento " + d.tipo + " " + d.referencia + " (id " + vigente.id + ")";
			} else {
				d.estado = "Aprobado";
				d.id = ++contador;
				porId.put(d.id, d);
				if (cambio) {
					d.correlativo = vigente.correlativo;
				} else if (d.encabezado != null) {
					d.correlativo = porEncabezado.merge(d.encabezado, 1, Integer::sum);
				}
				if (d.accion.equals("N")) vigentes.remove(clave);
				else vigentes.put(clave, d);

				Element raiz = d.xml.getDocumentElement();
				fija(raiz, "id-documento-servidor", "" + d.id);
				if (d.correlativo != null) fija(raiz, "correlativo-parcial", "" + d.correlativo);
			}
		}
	}

	private static Element hijo(Element padre, String nombre) {
		for (Element e : hijos(padre)) {
			if (e.getTagName().equals(nombre)) return e;
		}
		return null;
	}

	private static List<Element> hijos(Element padre) {
		List<Element> lista = new ArrayList<>();
		if (padre == null) return lista;
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) lista.add((Element) n);
		}
		return lista;
	}

	private static String texto(Element padre, String nombre) {
		Element e = hijo(padre, nombre);
		return e == null ? "" : e.getTextContent().trim();
	}

	private static void fija(Element padre, String nombre, String valor) {
		Element e = hijo(padre, nombre);
		if (e == null) agrega(padre, nombre, valor);
		else e.setTextContent(valor);
	}

	private static Element agrega(Element padre, String nombre, String valor) {
		Element e = padre.getOwnerDocument().createElement(nombre);
		if (valor != null) e.setTextContent(valor);
		padre.appendChild(e);
		return e;
	}

	private static String escribe(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
