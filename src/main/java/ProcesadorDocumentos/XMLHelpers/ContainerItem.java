package ProcesadorDocumentos.XMLHelpers;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Item de un contenedor (o raiz de un documento): sus hijos con solo texto son sus atributos y sus
 * hijos con elementos son sus contenedores.
 */
public class ContainerItem {

	private Element elemento;

	ContainerItem(Element elemento) {
		this.elemento = elemento;
	}

	Element getElemento() {
		return elemento;
	}

	/**
	 * Primer hijo con ese nombre que es contenedor (tiene elementos) o atributo (solo texto).
	 */
	static Element hijo(Element padre, String nombre, boolean contenedor) {
		// Only direct children are searched. A same-named child of the other kind is skipped, so
		// an attribute and a container may share a name.
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(nombre) && esContenedor((Element) n) == contenedor)
				return (Element) n;
		}
		return null;
	}

	/**
	 * An element with no element children, including an empty one such as <vacio/>, counts as an
	 * attribute. So a container with no items yet is not found by getContainer.
	 */
	static boolean esContenedor(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return true;
		}
		return false;
	}

	/** Todos los atributos del item, nombre y valor */
	public Properties getAttributes() {
		Properties prop = new Properties();
		for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
			// If two attributes share a name, Properties keeps the last one, while getAttribute
			// returns the first.
			if (n instanceof Element && !esContenedor((Element) n))
				prop.setProperty(n.getNodeName(), n.getTextContent());
		}
		return prop;
	}

	/** Valor del atributo, null si no existe */
	public String getAttribute(String nombre) {
		Element e = hijo(elemento, nombre, false);
		return e == null ? null : e.getTextContent();
	}

	/** Fija el valor del atributo, creandolo si no existe; null deja el atributo vacio */
	public void setAttribute(String nombre, String valor) {
		Element e = hijo(elemento, nombre, false);
		if (e == null) {
			e = elemento.getOwnerDocument().createElement(nombre);
			elemento.appendChild(e);
		}
		// setTextContent replaces every child of e, so any existing content is lost.
		e.setTextContent(valor == null ? "" : valor);
	}

	/** Valor numerico del atributo, null si no existe o esta vacio */
	public Long getLongAttribute(String nombre) {
		String valor = getAttribute(nombre);
		// Blank after trimming counts as absent. Text that is not a number makes Long.valueOf
		// throw NumberFormatException.
		if (valor == null || valor.trim().equals(""))
			return null;
		return Long.valueOf(valor.trim());
	}

	public void setLongAttribute(String nombre, Long valor) {
		setAttribute(nombre, valor == null ? null : valor.toString());
	}

	public boolean existContainer(String nombre) {
		return hijo(elemento, nombre, true) != null;
	}

	/** Contenedor con ese nombre, null si no existe */
	public AttrContainer getContainer(String nombre) {
		Element e = hijo(elemento, nombre, true);
		return e == null ? null : new AttrContainer(e, null);
	}

	/** Agrega un contenedor vacio cuyos items se llamaran nombreItem */
	public AttrContainer addContainer(String nombre, String nombreItem) {
		// Always appends, even if a container with that name already exists.
		Element e = elemento.getOwnerDocument().createElement(nombre);
		elemento.appendChild(e);
		return new AttrContainer(e, nombreItem);
	}
}
