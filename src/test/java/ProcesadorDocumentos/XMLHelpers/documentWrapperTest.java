/*
 * Exercises documentWrapper through reading a file written by Util, parsing a nested document from
 * a string and saving it back, and separating data from control containers. It also checks that
 * setAttribute keeps existing non-empty values until versioning is switched on. Several tests
 * reread what another call wrote, so each direction of the mapping between child elements and
 * attributes or containers is checked.
 */
package ProcesadorDocumentos.XMLHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Enumeration;

import org.junit.Test;

import sms.HomePrueba;
import sms.util.Util;

public class documentWrapperTest {

	/**
	 * Every string passed here is ASCII, so the byte encoding does not change what the parser
	 * reads, with or without a declaration.
	 */
	private static documentWrapper lee(String xml) throws Exception {
		return new documentWrapper(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
	}

	@Test
	public void leeLaAnulacionQueEscribeUtil() throws Exception {
		HomePrueba.prepara();
		new File(Util.getPATH() + "/mensajes").mkdirs();
		Util.envioAnulacionGA("A-1", "77", "Anulada");

		documentWrapper dw = new documentWrapper(new File(Util.getPATH() + "/mensajes/SNA-GA-2.0-A-1.xml"));
		assertEquals("GA", dw.getDocType());
		assertEquals("2.0", dw.getVersion());
		assertEquals("N", dw.getAttribute("tipo-accion"));
		assertEquals("A-1", dw.getAttribute("numero-referencia"));
		assertEquals("Anulada", dw.getContainer("Observaciones").getItem(0).getAttribute("contenido"));
		assertEquals(Long.valueOf(77), dw.getLongAttribute("id-documento-servidor"));
		// emisor is absent, so the exists check is false and both getters return null instead of
		// throwing; getLongAttribute returns before parsing anything.
		assertFalse(dw.existAttribute("emisor"));
		assertNull(dw.getAttribute("emisor"));
		assertNull(dw.getLongAttribute("emisor"));
		assertFalse(dw.existContainer("Items"));
		assertNull(dw.getContainer("Items"));
	}

	@Test
	public void contenedoresDentroDeItemsSeLeenYSeGraban() throws Exception {
		documentWrapper dw = lee("<?xml version='1.0' encoding='ISO-8859-1'?>\n<Documento tipo='GTIME' version='1.0'>\n"
				+ " <Items>\n  <Item><cantidad>2</cantidad><ProdItem><proditem><codigo>P1</codigo></proditem>"
				+ "<proditem><codigo>P2</codigo></proditem></ProdItem></Item>\n  <Item><cantidad>5</cantidad></Item>\n </Items>\n</Documento>");
		assertFalse(dw.existAttribute("Items"));
		AttrContainer items = dw.getContainer("Items");
		assertEquals(2, items.size());
		ContainerItem primero = (ContainerItem) items.getItems().nextElement();
		// getAttributes skips ProdItem because it has element children, which leaves only
		// cantidad, hence a size of 1.
		assertEquals("2", primero.getAttributes().get("cantidad"));
		assertEquals(1, primero.getAttributes().size());
		assertTrue(primero.existContainer("ProdItem"));
		assertEquals("P2", primero.getContainer("ProdItem").getItem(1).getAttribute("codigo"));
		assertNull(items.getItem(1).getContainer("ProdItem"));

		// A container read from a file has no item name, so addItem takes the name of the first
		// existing item, Item.
		ContainerItem nuevo = items.addItem();
		nuevo.setLongAttribute("cantidad", Long.valueOf(9));
		File f = File.createTempFile("doc", ".xml");
		dw.saveToFile(f);
		documentWrapper leido = new documentWrapper(f);
		String texto = HomePrueba.lee(f);
		f.delete();
		// Splitting on the tag gives one more piece than there are tags: 3 tags give 4 pieces,
		// hence the minus one.
		assertEquals(3, texto.split("<Item>").length - 1);
		assertEquals("GTIME", leido.getDocType());
		Enumeration e = leido.getContainer("Items").getItems();
		e.nextElement();
		e.nextElement();
		ContainerItem tercero = (ContainerItem) e.nextElement();
		assertEquals(Long.valueOf(9), tercero.getLongAttribute("cantidad"));
		assertEquals("P1", leido.getContainer("Items").getItem(0).getContainer("ProdItem").getItem(0).getAttribute("codigo"));
	}

	@Test
	public void losDatosDeControlNoSonDatos() throws Exception {
		documentWrapper dw = new documentWrapper("GA", "2.0");
		// A new document has no child elements, and a control container on its own is removed from
		// the copy, so both calls return the empty string.
		assertEquals("", dw.toXMLOnlyData());
		dw.addContainer(documentWrapper.CONTROL, "item-control").addItem().setAttribute("descripcion", "Enviado");
		assertEquals("", dw.toXMLOnlyData());

		dw.setAttribute("numero-referencia", "R1");
		String datos = dw.toXMLOnlyData();
		assertTrue(datos.contains("<numero-referencia>R1</numero-referencia>"));
		assertFalse(datos.contains("Enviado"));
		assertTrue(dw.toString().contains("Enviado"));

		documentWrapper servidor = lee("<Documento tipo='GA' version='2.1'><numero-referencia>R1</numero-referencia>"
				+ "<id-documento-servidor>5</id-documento-servidor><" + documentWrapper.CONTROL + "><x><y>z</y></x></"
				+ documentWrapper.CONTROL + "></Documento>");
		// The local data is dropped but the local control container is kept, and the one from
		// servidor is skipped, so control still holds only the Enviado item.
		dw.setXMLOnlyData(servidor);
		assertEquals("2.1", dw.getVersion());
		assertEquals(Long.valueOf(5), dw.getLongAttribute("id-documento-servidor"));
		assertEquals(1, dw.getContainer(documentWrapper.CONTROL).size());
		assertEquals("Enviado", dw.getContainer(documentWrapper.CONTROL).getItem(0).getAttribute("descripcion"));
	}

	@Test
	public void sinVersionamientoUnValorNoSeReemplaza() throws Exception {
		// <vacio/> is an attribute with empty text, so setAttribute may fill it even without
		// versioning, while the value 5 stays.
		documentWrapper dw = lee("<Documento tipo='BL' version='1.0'><id-documento-servidor>5</id-documento-servidor><vacio/></Documento>");
		dw.setLongAttribute("id-documento-servidor", Long.valueOf(8));
		dw.setAttribute("vacio", "v");
		dw.setAttribute("nuevo", "n");
		assertEquals(Long.valueOf(5), dw.getLongAttribute("id-documento-servidor"));
		assertEquals("v", dw.getAttribute("vacio"));
		assertEquals("n", dw.getAttribute("nuevo"));

		// From here on, the non-empty value is overwritten.
		dw.activateVersionning();
		dw.setLongAttribute("id-documento-servidor", Long.valueOf(8));
		assertEquals(Long.valueOf(8), dw.getLongAttribute("id-documento-servidor"));
	}
}
