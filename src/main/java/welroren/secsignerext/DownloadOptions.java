/*
 * Holds six independent switches, one for each part a portfolio download can include; each starts
 * false, so a new instance includes nothing until its setters are called.
 */
package welroren.secsignerext;

/**
 * The parts of a portfolio's download: its documents, their signatures, the verification report,
 * the protocol, the audit trail and the certificates.
 */
public class DownloadOptions {

	/**
	 * The flags are primitives, so none is ever null, and one never set reads as false.
	 */
	private boolean includeDocuments;
	private boolean includeSignatures;
	private boolean includeVerifyReport;
	private boolean includeProtocol;
	private boolean includeAuditTrail;
	private boolean includeCertificates;

	/**
	 * The is/set pairs follow JavaBean naming, so each flag is the property named by its field,
	 * e.g. includeDocuments.
	 */
	public boolean isIncludeDocuments() {
		return includeDocuments;
	}

	public void setIncludeDocuments(boolean includeDocuments) {
		this.includeDocuments = includeDocuments;
	}

	public boolean isIncludeSignatures() {
		return includeSignatures;
	}

	public void setIncludeSignatures(boolean includeSignatures) {
		this.includeSignatures = includeSignatures;
	}

	public boolean isIncludeVerifyReport() {
		return includeVerifyReport;
	}

	public void setIncludeVerifyReport(boolean includeVerifyReport) {
		this.includeVerifyReport = includeVerifyReport;
	}

	public boolean isIncludeProtocol() {
		return includeProtocol;
	}

	public void setIncludeProtocol(boolean includeProtocol) {
		this.includeProtocol = includeProtocol;
	}

	public boolean isIncludeAuditTrail() {
		return includeAuditTrail;
	}

	public void setIncludeAuditTrail(boolean includeAuditTrail) {
		this.includeAuditTrail = includeAuditTrail;
	}

	public boolean isIncludeCertificates() {
		return includeCertificates;
	}

	/**
	 * No setter looks at the other flags, so any combination is accepted, including all false.
	 */
	public void setIncludeCertificates(boolean includeCertificates) {
		this.includeCertificates = includeCertificates;
	}
}
