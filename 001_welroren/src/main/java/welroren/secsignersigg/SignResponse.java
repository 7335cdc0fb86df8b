package welroren.secsignersigg;

import java.io.Serializable;

import welroren.secpki.bo.DocumentSig;

/**
 * <p>The answer of the signature service to a sign request: its status (0 OK) and the documents
 * with their signatures.
 */
public class SignResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String statusMsg;
	private DocumentSig[] documentSigs;

	public SignResponse()
	{
	}

	public SignResponse(int statusCode, String statusMsg)
	{
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg)
	{
		this.statusMsg = statusMsg;
	}

	/** Sets the documents with their signatures. */
	public void a(DocumentSig[] documentSigs)
	{
		this.documentSigs = documentSigs;
	}

	public DocumentSig[] getDocumentSigs()
	{
		return documentSigs;
	}
}
