/*
 * Asks the secPKI signature service to verify an array of DocumentSig and carries the options of
 * that check: whether to verify all, a transaction number, sign data type and certificate status
 * check type, which embedded data to ignore, signature age limits, which signer, certificate and
 * document data to return, certificate requirements, algorithm rules, timestamps and evidence
 * preservation, storage, extern signer certificates, and report generation with its language. All
 * members are plain fields with accessors; nothing is checked or derived here.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * A request to the secPKI signature service to verify document signatures.
 */
public class ReqVerifySignature implements Serializable
{
	/**
	 * Fixed at 1 like the other request types; Java serialization then fills fields absent from a
	 * stream with false, 0 or null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The same DocumentSig type that ReqSign uses; the array is held by reference.
	 */
	private DocumentSig[] documentSig;
	/**
	 * False by default, like every primitive boolean here, so a new request has no option switched
	 * on until a setter is called.
	 */
	private boolean verifyAll;
	/**
	 * Null unless set; no format is checked.
	 */
	private String transactionNumber;
	/**
	 * signDataTypeId and certStatChkType are boxed, so null stands for unset; no values for them
	 * are defined here.
	 */
	private Integer signDataTypeId;
	private Integer certStatChkType;
	/**
	 * ignoreOcspResponseEmbeddedInSig and ignoreDocWhenSignedDataInSignature are separate flags,
	 * each false until set.
	 */
	private boolean ignoreOcspResponseEmbeddedInSig;
	private boolean ignoreDocWhenSignedDataInSignature;
	/**
	 * Both age values are primitive longs that start at 0; no unit or range is enforced here.
	 */
	private long allowedSignatureMaxAge;
	private long signatureFutureAgeTolerance;
	private boolean treatExistingSigAsError;
	private boolean compareAttrCerts;
	/**
	 * Of the four return flags, only returnCompleteCRL is read through an is accessor; the others
	 * use get.
	 */
	private boolean returnSignersUserId;
	private boolean returnCompleteCRL;
	private boolean returnSignersCert;
	private boolean returnSignedDocuments;
	/**
	 * The certificate requirement flags are independent booleans; setting one does not set
	 * another.
	 */
	private boolean requireQualifiedCert;
	private boolean privKeyInQualifiedSignatureCreationDeviceRequired;
	private boolean requireNonRepudiationFlag;
	private boolean allowPseudonym;
	/**
	 * A free string, null when unset; its OID syntax is not checked here.
	 */
	private String requiredAdmissionProfessionOid;
	private boolean allowECC;
	/**
	 * allowECC and enforceAlgSuitability are read through get accessors, the three flags after
	 * them through is accessors.
	 */
	private boolean enforceAlgSuitability;
	private boolean enableSignatureEvidencePreservation;
	private boolean insertTimestampIfMissing;
	private boolean insertArchiveTimestamp;
	private boolean checkPermissionToSign;
	/**
	 * storeSignatures and storeDocuments are two separate flags; setting one leaves the other as
	 * it was.
	 */
	private boolean storeSignatures;
	private boolean storeDocuments;
	/**
	 * One byte array per certificate; the outer and inner arrays are kept as passed, not copied.
	 */
	private byte[][] externSignersCerts;
	/**
	 * The four report flags are independent; setting a PDF flag does not set its text counterpart.
	 */
	private boolean generateVerifyReports;
	private boolean generateVerifyReportsPDF;
	private boolean generateOverallVerifyReport;
	private boolean generateOverallVerifyReportPDF;
	/**
	 * A free string, null when unset; no language values are checked here.
	 */
	private String verifyReportLanguage;

	/**
	 * Returns the stored array itself, or null when none was set.
	 */
	public DocumentSig[] getDocumentSig()
	{
		return documentSig;
	}

	public void setDocumentSig(DocumentSig[] documentSig)
	{
		this.documentSig = documentSig;
	}

	public boolean getVerifyAll()
	{
		return verifyAll;
	}

	public void setVerifyAll(boolean verifyAll)
	{
		this.verifyAll = verifyAll;
	}

	public String getTransactionNumber()
	{
		return transactionNumber;
	}

	public void setTransactionNumber(String transactionNumber)
	{
		this.transactionNumber = transactionNumber;
	}

	public Integer getSignDataTypeId()
	{
		return signDataTypeId;
	}

	public void setSignDataTypeId(Integer signDataTypeId)
	{
		this.signDataTypeId = signDataTypeId;
	}

	public Integer getCertStatChkType()
	{
		return certStatChkType;
	}

	public void setCertStatChkType(Integer certStatChkType)
	{
		this.certStatChkType = certStatChkType;
	}

	public boolean getIgnoreOcspResponseEmbeddedInSig()
	{
		return ignoreOcspResponseEmbeddedInSig;
	}

	public void setIgnoreOcspResponseEmbeddedInSig(boolean ignoreOcspResponseEmbeddedInSig)
	{
		this.ignoreOcspResponseEmbeddedInSig = ignoreOcspResponseEmbeddedInSig;
	}

	public boolean getIgnoreDocWhenSignedDataInSignature()
	{
		return ignoreDocWhenSignedDataInSignature;
	}

	public void setIgnoreDocWhenSignedDataInSignature(boolean ignoreDocWhenSignedDataInSignature)
	{
		this.ignoreDocWhenSignedDataInSignature = ignoreDocWhenSignedDataInSignature;
	}

	/**
	 * Returns 0 unless setAllowedSignatureMaxAge was called.
	 */
	public long getAllowedSignatureMaxAge()
	{
		return allowedSignatureMaxAge;
	}

	public void setAllowedSignatureMaxAge(long allowedSignatureMaxAge)
	{
		this.allowedSignatureMaxAge = allowedSignatureMaxAge;
	}

	public long getSignatureFutureAgeTolerance()
	{
		return signatureFutureAgeTolerance;
	}

	public void setSignatureFutureAgeTolerance(long signatureFutureAgeTolerance)
	{
		this.signatureFutureAgeTolerance = signatureFutureAgeTolerance;
	}

	public boolean getTreatExistingSigAsError()
	{
		return treatExistingSigAsError;
	}

	public void setTreatExistingSigAsError(boolean treatExistingSigAsError)
	{
		this.treatExistingSigAsError = treatExistingSigAsError;
	}

	public boolean getCompareAttrCerts()
	{
		return compareAttrCerts;
	}

	public void setCompareAttrCerts(boolean compareAttrCerts)
	{
		this.compareAttrCerts = compareAttrCerts;
	}

	public boolean getReturnSignersUserId()
	{
		return returnSignersUserId;
	}

	public void setReturnSignersUserId(boolean returnSignersUserId)
	{
		this.returnSignersUserId = returnSignersUserId;
	}

	public boolean isReturnCompleteCRL()
	{
		return returnCompleteCRL;
	}

	public void setReturnCompleteCRL(boolean returnCompleteCRL)
	{
		this.returnCompleteCRL = returnCompleteCRL;
	}

	public boolean getReturnSignersCert()
	{
		return returnSignersCert;
	}

	public void setReturnSignersCert(boolean returnSignersCert)
	{
		this.returnSignersCert = returnSignersCert;
	}

	public boolean getReturnSignedDocuments()
	{
		return returnSignedDocuments;
	}

	public void setReturnSignedDocuments(boolean returnSignedDocuments)
	{
		this.returnSignedDocuments = returnSignedDocuments;
	}

	public boolean getRequireQualifiedCert()
	{
		return requireQualifiedCert;
	}

	public void setRequireQualifiedCert(boolean requireQualifiedCert)
	{
		this.requireQualifiedCert = requireQualifiedCert;
	}

	/**
	 * Read through an is accessor, unlike the get-named requireQualifiedCert and
	 * requireNonRepudiationFlag beside it.
	 */
	public boolean isPrivKeyInQualifiedSignatureCreationDeviceRequired()
	{
		return privKeyInQualifiedSignatureCreationDeviceRequired;
	}

	public void setPrivKeyInQualifiedSignatureCreationDeviceRequired(boolean privKeyInQualifiedSignatureCreationDeviceRequired)
	{
		this.privKeyInQualifiedSignatureCreationDeviceRequired = privKeyInQualifiedSignatureCreationDeviceRequired;
	}

	public boolean getRequireNonRepudiationFlag()
	{
		return requireNonRepudiationFlag;
	}

	public void setRequireNonRepudiationFlag(boolean requireNonRepudiationFlag)
	{
		this.requireNonRepudiationFlag = requireNonRepudiationFlag;
	}

	public boolean getAllowPseudonym()
	{
		return allowPseudonym;
	}

	public void setAllowPseudonym(boolean allowPseudonym)
	{
		this.allowPseudonym = allowPseudonym;
	}

	public String getRequiredAdmissionProfessionOid()
	{
		return requiredAdmissionProfessionOid;
	}

	public void setRequiredAdmissionProfessionOid(String requiredAdmissionProfessionOid)
	{
		this.requiredAdmissionProfessionOid = requiredAdmissionProfessionOid;
	}

	public boolean getAllowECC()
	{
		return allowECC;
	}

	public void setAllowECC(boolean allowECC)
	{
		this.allowECC = allowECC;
	}

	public boolean getEnforceAlgSuitability()
	{
		return enforceAlgSuitability;
	}

	public void setEnforceAlgSuitability(boolean enforceAlgSuitability)
	{
		this.enforceAlgSuitability = enforceAlgSuitability;
	}

	public boolean isEnableSignatureEvidencePreservation()
	{
		return enableSignatureEvidencePreservation;
	}

	public void setEnableSignatureEvidencePreservation(boolean enableSignatureEvidencePreservation)
	{
		this.enableSignatureEvidencePreservation = enableSignatureEvidencePreservation;
	}

	public boolean isInsertTimestampIfMissing()
	{
		return insertTimestampIfMissing;
	}

	public void setInsertTimestampIfMissing(boolean insertTimestampIfMissing)
	{
		this.insertTimestampIfMissing = insertTimestampIfMissing;
	}

	public boolean isInsertArchiveTimestamp()
	{
		return insertArchiveTimestamp;
	}

	public void setInsertArchiveTimestamp(boolean insertArchiveTimestamp)
	{
		this.insertArchiveTimestamp = insertArchiveTimestamp;
	}

	public boolean getCheckPermissionToSign()
	{
		return checkPermissionToSign;
	}

	public void setCheckPermissionToSign(boolean checkPermissionToSign)
	{
		this.checkPermissionToSign = checkPermissionToSign;
	}

	public boolean getStoreSignatures()
	{
		return storeSignatures;
	}

	public void setStoreSignatures(boolean storeSignatures)
	{
		this.storeSignatures = storeSignatures;
	}

	public boolean getStoreDocuments()
	{
		return storeDocuments;
	}

	public void setStoreDocuments(boolean storeDocuments)
	{
		this.storeDocuments = storeDocuments;
	}

	public byte[][] getExternSignersCerts()
	{
		return externSignersCerts;
	}

	/**
	 * Keeps the caller's array itself.
	 */
	public void setExternSignersCerts(byte[][] externSignersCerts)
	{
		this.externSignersCerts = externSignersCerts;
	}

	public boolean getGenerateVerifyReports()
	{
		return generateVerifyReports;
	}

	public void setGenerateVerifyReports(boolean generateVerifyReports)
	{
		this.generateVerifyReports = generateVerifyReports;
	}

	public boolean getGenerateVerifyReportsPDF()
	{
		return generateVerifyReportsPDF;
	}

	public void setGenerateVerifyReportsPDF(boolean generateVerifyReportsPDF)
	{
		this.generateVerifyReportsPDF = generateVerifyReportsPDF;
	}

	public boolean getGenerateOverallVerifyReport()
	{
		return generateOverallVerifyReport;
	}

	public void setGenerateOverallVerifyReport(boolean generateOverallVerifyReport)
	{
		this.generateOverallVerifyReport = generateOverallVerifyReport;
	}

	public boolean getGenerateOverallVerifyReportPDF()
	{
		return generateOverallVerifyReportPDF;
	}

	public void setGenerateOverallVerifyReportPDF(boolean generateOverallVerifyReportPDF)
	{
		this.generateOverallVerifyReportPDF = generateOverallVerifyReportPDF;
	}

	public String getVerifyReportLanguage()
	{
		return verifyReportLanguage;
	}

	public void setVerifyReportLanguage(String verifyReportLanguage)
	{
		this.verifyReportLanguage = verifyReportLanguage;
	}
}
