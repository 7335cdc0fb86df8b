/*
 * Holds what the verification of one document signature yields: a validity flag, an augmented
 * signature, archive hashes, the ids of signed document hashes, the signer count with
 * per-certificate results, check messages, an overall report as text and as PDF bytes, and
 * optionally the signed document. Every member is a plain field with getter and setter, filled by
 * whoever builds the result; nothing is computed here.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The result of the verification of one document signature.
 */
public class DocumentSigCheckResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * False until set, so a result that was never filled in reads as not valid.
	 */
	private boolean valid;
	private byte[] augmentedSignature;
	private byte[] documentArchiveHash;
	/**
	 * signedDocHashId and signedDocHashIds are kept separately; neither is derived from the other.
	 */
	private Long signedDocHashId;
	private Long[] signedDocHashIds;
	/**
	 * Primitive, so 0 when unset; nothing ties it to the length of signerCertCheckResults.
	 */
	private int numberOfSigners;
	private CertificateCheckResult[] signerCertCheckResults;
	private String[] checkMessages;
	private String overAllVerificationReport;
	/**
	 * Holds PDF bytes; the accessor names keep the field's spelling with the double v.
	 */
	private byte[] overAllVverificationReportPdf;
	/**
	 * Separate from documentArchiveHash; the two are set independently.
	 */
	private byte[] archiveHash;
	private byte[] document;

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public byte[] getAugmentedSignature()
	{
		return augmentedSignature;
	}

	public void setAugmentedSignature(byte[] augmentedSignature)
	{
		this.augmentedSignature = augmentedSignature;
	}

	public byte[] getDocumentArchiveHash()
	{
		return documentArchiveHash;
	}

	public void setDocumentArchiveHash(byte[] documentArchiveHash)
	{
		this.documentArchiveHash = documentArchiveHash;
	}

	public Long getSignedDocHashId()
	{
		return signedDocHashId;
	}

	public void setSignedDocHashId(Long signedDocHashId)
	{
		this.signedDocHashId = signedDocHashId;
	}

	public Long[] getSignedDocHashIds()
	{
		return signedDocHashIds;
	}

	public void setSignedDocHashIds(Long[] signedDocHashIds)
	{
		this.signedDocHashIds = signedDocHashIds;
	}

	public int getNumberOfSigners()
	{
		return numberOfSigners;
	}

	public void setNumberOfSigners(int numberOfSigners)
	{
		this.numberOfSigners = numberOfSigners;
	}

	public CertificateCheckResult[] getSignerCertCheckResults()
	{
		return signerCertCheckResults;
	}

	public void setSignerCertCheckResults(CertificateCheckResult[] signerCertCheckResults)
	{
		this.signerCertCheckResults = signerCertCheckResults;
	}

	public String[] getCheckMessages()
	{
		return checkMessages;
	}

	public void setCheckMessages(String[] checkMessages)
	{
		this.checkMessages = checkMessages;
	}

	public String getOverAllVerificationReport()
	{
		return overAllVerificationReport;
	}

	public void setOverAllVerificationReport(String overAllVerificationReport)
	{
		this.overAllVerificationReport = overAllVerificationReport;
	}

	public byte[] getOverAllVverificationReportPdf()
	{
		return overAllVverificationReportPdf;
	}

	public void setOverAllVverificationReportPdf(byte[] overAllVverificationReportPdf)
	{
		this.overAllVverificationReportPdf = overAllVverificationReportPdf;
	}

	/**
	 * The hash the signature is archived under.
	 */
	public byte[] getArchiveHash()
	{
		return archiveHash;
	}

	public void setArchiveHash(byte[] archiveHash)
	{
		this.archiveHash = archiveHash;
	}

	/**
	 * The signed document the signature carries, where it was asked for.
	 */
	public byte[] getDocument()
	{
		return document;
	}

	public void setDocument(byte[] document)
	{
		this.document = document;
	}
}
