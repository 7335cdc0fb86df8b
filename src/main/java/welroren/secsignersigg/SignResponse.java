package welroren.secsignersigg;

import welroren.secpki.bo.DocumentSig;

/**
 * <p>The answer of the signature service to a sign request: its status (0 OK) and the documents
 * with their signatures.
 */
public class SignResponse extends StatusResponse
{
	private static final long serialVersionUID = 1L;

	private DocumentSig[] documentSigs;

	public SignResponse()
	{
	}

	public SignResponse(int statusCode, String statusMsg)
	{
		setStatusCode(statusCode);
		setStatusMsg(statusMsg);
	}

	/** Sets the documents with their signatures. */
	public void a(DocumentSig[] documentSigs)
	{
		this.documentSigs = documentSigs;
	}

	/**
	 * This returns null until a is called, and it returns the stored array itself.
	 */
	public DocumentSig[] getDocumentSigs()
	{
		return documentSigs;
	}
}
