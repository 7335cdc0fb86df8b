package welroren.pdf.formfield;

import java.io.Serializable;

/**
 * <p>The value of one form field to fill in a PDF document that is signed; a document signature
 * carries them in its request. The field is found by its (fully qualified) name.
 */
public class PDFFormFieldDataItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
