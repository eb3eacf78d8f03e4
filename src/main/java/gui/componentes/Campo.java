package gui.componentes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Campo de formulario: una etiqueta y a su derecha un campo de texto, sobre un Composite.
 */
public class Campo
{

	private Label etiqueta;

	private Text texto;

	/**
	 * Zero until setPropiedades is called; afterwards the getters return its last arguments.
	 */
	private int x, y, l_e, l_c;

	public Campo(Composite parent)
	{
		this(parent, SWT.BORDER);
	}

	/**
	 * @param estilo estilo del campo de texto, por ejemplo SWT.BORDER | SWT.PASSWORD
	 */
	public Campo(Composite parent, int estilo)
	{
		etiqueta = new Label(parent, SWT.NONE);

		// Only the label gets a white background; the text field keeps the default.
		etiqueta.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		texto = new Text(parent, estilo);
	}

	/**
	 * Ubica la etiqueta en (x, y) con largo l_e y el campo a continuacion con largo l_c.
	 */
	public void setPropiedades(int x, int y, int l_e, int l_c)
	{
		this.x = x;
		this.y = y;
		this.l_e = l_e;
		this.l_c = l_c;

		etiqueta.setBounds(x, y, l_e, 15);

		// The field starts where the label ends, 3 px higher and 20 px tall against the label's
		// 15. For example, (10, 40, 80, 120) puts the label at x 10–90 and the field at x 90–210,
		// y 37.
		texto.setBounds(x + l_e, y - 3, l_c, 20);
	}

	public Label getEtiqueta()
	{
		return etiqueta;
	}

	public void setEtiqueta(String nombre)
	{
		etiqueta.setText(nombre);
	}

	public void setText(String valor)
	{
		texto.setText(valor);
	}

	public String getText()
	{
		return texto.getText();
	}

	public void setEditable(boolean editable)
	{
		texto.setEditable(editable);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getL_e()
	{
		return l_e;
	}

	public int getL_c()
	{
		return l_c;
	}
}
