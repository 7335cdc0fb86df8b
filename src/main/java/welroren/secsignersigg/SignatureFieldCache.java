package welroren.secsignersigg;

import java.util.List;

/**
 * <p>The virtual signature fields found in documents (automatic signature positions, detected
 * signature blocks) by the document's id, for an hour; a document without any is kept with an
 * empty list.
 */
public class SignatureFieldCache
{
	/** The action type of a detected signature block: the general signature. */
	private static final long GENERAL_SIGNATURE = 21L;

	/**
	 * 3600000 ms is one hour, after which an entry expires.
	 */
	private final CacheMap<String, List<SignatureFormField>> fields = new CacheMap<String, List<SignatureFormField>>().withTimeout(3600000L);

	public void put(String documentId, List<SignatureFormField> documentFields)
	{
		// A later put for the same document replaces its list.
		fields.put(documentId, documentFields);
	}

	/**
	 * The workflow action type of a signature field whose place was detected in the layout: the
	 * general signature (21).
	 */
	public Long getDefaultActionTypeId()
	{
		return GENERAL_SIGNATURE;
	}
}
