package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>The outcome of an OCSP check of a certificate: its result code (0 good; 1 revoked before the
 * check date, else the revocation reason; 2 unknown; 3xx a failed check), the date checked at,
 * the response received, the check's messages and audit records.
 */
public class OcspCheckResult
{
	/**
	 * Starts at 0, the code for good, until a check sets another code.
	 */
	private int resultCode;
	private Date checkDate;
	private byte[] rawResponse;
	private byte[] encodedResponse;
	private Date revocationTime;
	private boolean revoked;
	/**
	 * validateOcspResponse replaces this list with its own. Audit records are instead added to the
	 * final list in place.
	 */
	private List<String> messages = new ArrayList<>();
	private final List<AuditRecord> auditRecords = new ArrayList<>();

	/**
	 * @param checkDate the date the certificate must be good at; null for now
	 */
	public OcspCheckResult(Date checkDate)
	{
		// With a null date, validateOcspResponse compares revocation times with the current time,
		// and the age check is skipped.
		this.checkDate = checkDate;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public Date getCheckDate()
	{
		return checkDate;
	}

	/**
	 * The response as received.
	 */
	public byte[] getRawResponse()
	{
		return rawResponse;
	}

	/**
	 * Byte arrays are stored and returned as given, without copying.
	 */
	public void setRawResponse(byte[] rawResponse)
	{
		this.rawResponse = rawResponse;
	}

	/**
	 * The response once it was accepted.
	 */
	public byte[] getEncodedResponse()
	{
		return encodedResponse;
	}

	public void setEncodedResponse(byte[] encodedResponse)
	{
		this.encodedResponse = encodedResponse;
	}

	public Date getRevocationTime()
	{
		return revocationTime;
	}

	public void setRevocationTime(Date revocationTime)
	{
		this.revocationTime = revocationTime;
	}

	/**
	 * Whether the certificate is revoked after the check date (good at the date).
	 */
	public boolean isRevoked()
	{
		return revoked;
	}

	public void setRevoked(boolean revoked)
	{
		this.revoked = revoked;
	}

	public List<String> getMessages()
	{
		return messages;
	}

	public void setMessages(List<String> messages)
	{
		this.messages = messages;
	}

	public List<AuditRecord> getAuditRecords()
	{
		return auditRecords;
	}
}
