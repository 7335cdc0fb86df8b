/*
 * Carries the result of a signature verification as a serializable bean: a numeric status with its
 * message, an error text, an overall validity flag and one check result per document. The
 * two-argument constructor fills only the status and its message, leaving errorMsg, valid and the
 * document results null until their setters are called.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The answer of the secPKI signature service to a verification request.
 */
public class ResVerifySignature implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String statusMsg;
	private String errorMsg;
	/**
	 * Boxed, so null means no verdict was set, which differs from false.
	 */
	private Boolean valid;
	private DocumentSigCheckResult[] documentSigCheckResult;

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

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public Boolean getValid()
	{
		return valid;
	}

	public void setValid(Boolean valid)
	{
		this.valid = valid;
	}

	public DocumentSigCheckResult[] getDocumentSigCheckResult()
	{
		return documentSigCheckResult;
	}

	public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult)
	{
		this.documentSigCheckResult = documentSigCheckResult;
	}

	public ResVerifySignature()
	{
	}

	public ResVerifySignature(int statusCode, String statusMsg)
	{
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}
}
