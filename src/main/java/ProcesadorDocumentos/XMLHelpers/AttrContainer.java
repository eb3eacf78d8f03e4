package ProcesadorDocumentos.XMLHelpers;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Contenedor de items de un documento: cada elemento hijo es un item.
 */
public class AttrContainer {

	private Element elemento;
	private String nombreItem;

	AttrContainer(Element elemento, String nombreItem) {
		this.elemento = elemento;
		this.nombreItem = nombreItem;
	}

	/**
	 * Rebuilt from the current element children on every call, so size() and getItem() each walk
	 * all children again. Text nodes are never items.
	 */
	private Vector items() {
		Vector items = new Vector();
		for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				items.add(new ContainerItem((Element) n));
		}
		return items;
	}

	/** Enumeracion de los ContainerItem del contenedor */
	public Enumeration getItems() {
		return items().elements();
	}

	public int size() {
		return items().size();
	}

	public ContainerItem getItem(int i) {
		return (ContainerItem) items().get(i);
	}

	/**
	 * Agrega un item vacio, con el nombre dado al crear el contenedor o, si se leyo de un archivo,
	 * el de sus items.
	 */
	public ContainerItem addItem() {
		String nombre = nombreItem;
		// nombreItem is null when the container came from getContainer. Then the first item's name
		// is reused, or "item" if the container is empty.
		if (nombre == null)
			nombre = size() > 0 ? getItem(0).getElemento().getNodeName() : "item";
		Element e = elemento.getOwnerDocument().createElement(nombre);
		elemento.appendChild(e);
		return new ContainerItem(e);
	}
}
