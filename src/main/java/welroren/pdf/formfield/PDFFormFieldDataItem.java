package welroren.pdf.formfield;

import java.io.Serializable;

import welroren.secsignersigg.PdfFormField;

/**
 * <p>The value of one form field to fill in a PDF document that is signed; a document signature
 * carries them in its request (as the form fields the document is filled with). The field is found
 * by its (fully qualified) name.
 */
public class PDFFormFieldDataItem extends PdfFormField implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps instances serialized before a change readable afterwards, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name and value may be null. Nothing here checks them or trims them.
	 */
	private String name;
	private String value;

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(String value)
	{
		this.value = value;
	}
}
