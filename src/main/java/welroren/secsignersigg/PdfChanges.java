package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>What a version of a PDF document added or changed from the version before: simple signatures
 * (stamp annotations: a signature drawn onto the page without a cryptographic signature), other
 * annotations and form fields (without signature fields). Each item is a dictionary of its
 * properties: Prop_Page (the page from 0) and, as the kind has them, Prop_Signer, Prop_SignDate and
 * Prop_Content of a simple signature, Prop_Name, Prop_Type and Prop_Date of an annotation,
 * Prop_Name, Prop_NameTU (the field's alternate name), Prop_Value and Prop_Date of a form field;
 * an item that was there before and changed has Prop_ModUpdate.
 */
public class PdfChanges
{
	/**
	 * The getters return these lists themselves, not copies. Callers fill and read them in place.
	 */
	private final List<PdfDictionary> simpleSignatures = new ArrayList<>();
	private final List<PdfDictionary> annotations = new ArrayList<>();
	private final List<PdfDictionary> formFields = new ArrayList<>();

	public List<PdfDictionary> getSimpleSignatures()
	{
		return simpleSignatures;
	}

	public List<PdfDictionary> getAnnotations()
	{
		return annotations;
	}

	public List<PdfDictionary> getFormFields()
	{
		return formFields;
	}
}
