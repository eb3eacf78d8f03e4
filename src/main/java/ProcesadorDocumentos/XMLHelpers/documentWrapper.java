package ProcesadorDocumentos.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Documento XML de mensajeria: raiz Documento con atributos tipo y version; un hijo con solo texto
 * es un atributo y un hijo con elementos es un contenedor de items. El contenedor CONTROL guarda
 * los datos de control del documento, que no forman parte de sus datos.
 */
public class documentWrapper {

	/** Contenedor de los datos de control */
	public static final String CONTROL = "control-sms";

	private Document doc;
	private ContainerItem raiz;
	/**
	 * Kept when the document is built in memory or was read without an XML declaration.
	 */
	private String encoding = "ISO-8859-1";
	private boolean versionning = false;

	public documentWrapper(File archivo) throws Exception {
		InputStream in = new FileInputStream(archivo);
		try {
			carga(in);
		} finally {
			in.close();
		}
	}

	public documentWrapper(InputStream in) throws Exception {
		carga(in);
	}

	public documentWrapper(String tipo, String version) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Element root = doc.createElement("Documento");
		root.setAttribute("tipo", tipo);
		root.setAttribute("version", version);
		doc.appendChild(root);
		raiz = new ContainerItem(root);
	}

	private void carga(InputStream in) throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		// The declared encoding is kept so that saving writes the file back in the same encoding.
		if (doc.getXmlEncoding() != null)
			encoding = doc.getXmlEncoding();
		// Only whitespace between elements is removed. Recursion stops at attribute elements, so
		// their values keep their spaces.
		quitaEspacios(doc.getDocumentElement());
		raiz = new ContainerItem(doc.getDocumentElement());
	}

	/** Quita los textos en blanco entre elementos, que deja el formato del archivo */
	private static void quitaEspacios(Element e) {
		if (!ContainerItem.esContenedor(e))
			return;
		Node n = e.getFirstChild();
		while (n != null) {
			// The next sibling is taken before n may be removed from the list.
			Node sig = n.getNextSibling();
			if (n instanceof Element)
				quitaEspacios((Element) n);
			else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().equals(""))
				e.removeChild(n);
			n = sig;
		}
	}

	public String getDocType() {
		return doc.getDocumentElement().getAttribute("tipo");
	}

	public String getVersion() {
		return doc.getDocumentElement().getAttribute("version");
	}

	public boolean existAttribute(String nombre) {
		return raiz.getAttribute(nombre) != null;
	}

	public String getAttribute(String nombre) {
		return raiz.getAttribute(nombre);
	}

	/**
	 * Sin versionamiento un atributo que ya tiene un valor lo conserva: solo con
	 * activateVersionning se escribe sobre el la nueva version.
	 */
	public void setAttribute(String nombre, String valor) {
		String actual = raiz.getAttribute(nombre);
		// An empty value counts as unset and is filled. A missing attribute is created.
		if (!versionning && actual != null && !actual.equals(""))
			return;
		raiz.setAttribute(nombre, valor);
	}

	public Long getLongAttribute(String nombre) {
		return raiz.getLongAttribute(nombre);
	}

	public void setLongAttribute(String nombre, Long valor) {
		// Goes through setAttribute here, so the versioning rule applies, unlike
		// ContainerItem.setLongAttribute.
		setAttribute(nombre, valor == null ? null : valor.toString());
	}

	/**
	 * Activa el versionamiento: desde ahora los valores del documento se pueden actualizar con los
	 * de su version real (la del servidor).
	 */
	public void activateVersionning() {
		versionning = true;
	}

	public boolean existContainer(String nombre) {
		return raiz.existContainer(nombre);
	}

	public AttrContainer getContainer(String nombre) {
		return raiz.getContainer(nombre);
	}

	public AttrContainer addContainer(String nombre, String nombreItem) {
		return raiz.addContainer(nombre, nombreItem);
	}

	/** Graba el documento completo, datos de control incluidos */
	public void saveToFile(File archivo) throws Exception {
		OutputStream out = new FileOutputStream(archivo);
		try {
			escribe(doc, new StreamResult(out), false);
		} finally {
			out.close();
		}
	}

	/** XML de los datos del documento, sin los de control; "" si no tiene datos */
	public String toXMLOnlyData() throws Exception {
		// Works on a deep copy so that removing the control data leaves doc unchanged.
		Document copia = (Document) doc.cloneNode(true);
		Element control = ContainerItem.hijo(copia.getDocumentElement(), CONTROL, true);
		if (control != null)
			copia.getDocumentElement().removeChild(control);
		// tipo and version are XML attributes, not children. A root left with no child elements
		// gives "".
		if (!ContainerItem.esContenedor(copia.getDocumentElement()))
			return "";
		StringWriter sw = new StringWriter();
		escribe(copia, new StreamResult(sw), true);
		return sw.toString();
	}

	/** Reemplaza los datos del documento por los de otro, conservando los de control */
	public void setXMLOnlyData(documentWrapper otro) {
		Element root = doc.getDocumentElement();
		Node n = root.getFirstChild();
		while (n != null) {
			Node sig = n.getNextSibling();
			// Matches by name only, so every CONTROL child is kept. Whitespace text nodes are
			// removed too.
			if (!n.getNodeName().equals(CONTROL))
				root.removeChild(n);
			n = sig;
		}
		// With no control container, insertBefore(x, null) appends. Otherwise the imported data
		// goes before it, so control stays last.
		Element control = ContainerItem.hijo(root, CONTROL, true);
		for (n = otro.doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			// The other document's control data is never imported.
			if (!n.getNodeName().equals(CONTROL))
				root.insertBefore(doc.importNode(n, true), control);
		}
		root.setAttribute("tipo", otro.getDocType());
		root.setAttribute("version", otro.getVersion());
	}

	private void escribe(Document d, Result destino, boolean sinDeclaracion) throws Exception {
		// A standalone document is written without standalone="no" in the declaration.
		d.setXmlStandalone(true);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets an indent of 2 spaces; the key is read by the Xalan-based transformer in the JDK.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		if (sinDeclaracion)
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(d), destino);
	}

	/** El documento completo como XML */
	public String toString() {
		try {
			StringWriter sw = new StringWriter();
			escribe(doc, new StreamResult(sw), true);
			return sw.toString();
		} catch (Exception e) {
			// Never throws; on failure the exception text is returned instead of XML.
			return e.toString();
		}
	}
}
