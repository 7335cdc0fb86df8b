/*
 * Per-ID portal settings: one secSignId, fifteen Boolean switches and one emailAddress. All
 * seventeen fields are named, in declaration order, in the attribute list. Ten of the switches
 * come in pairs, a plain one and one ending in All, for dual signature, encrypted documents,
 * encrypted mail, document URLs and protected files. Nothing in the class links a pair or sets a
 * default, and each getter returns exactly what its setter stored.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The portal options of a SecSign ID.
 */
public class PortalOptions extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Lists all seventeen declared fields in declaration order and, unlike several other classes
	 * in this package, has no dateCreated entry.
	 */
	private static final String[] attributeNames = { "secSignId", "dualSignature", "dualSignatureAll", "encryptedDocument", "encryptedDocumentAll", "encryptedMail", "encryptedMailAll", "showTransactionPinOnSecSignId", "archiveFilesOnDeleteOrRemove", "documentUrl", "documentUrlAll", "protectedFile", "protectedFileAll", "receiveNotifyingEmails", "shareAllFolders", "additionalOption", "emailAddress" };

	private String secSignId;
	/**
	 * Each switch is a Boolean that stays null until set. Code that reads one should test
	 * Boolean.TRUE.equals(...) rather than unbox it, since unboxing null throws
	 * NullPointerException.
	 */
	private Boolean dualSignature;
	/**
	 * The All variant is a separate field, so setting dualSignature does not change
	 * dualSignatureAll, nor the reverse.
	 */
	private Boolean dualSignatureAll;
	private Boolean encryptedDocument;
	private Boolean encryptedDocumentAll;
	private Boolean encryptedMail;
	private Boolean encryptedMailAll;
	private Boolean showTransactionPinOnSecSignId;
	private Boolean archiveFilesOnDeleteOrRemove;
	private Boolean documentUrl;
	private Boolean documentUrlAll;
	private Boolean protectedFile;
	private Boolean protectedFileAll;
	/**
	 * receiveNotifyingEmails is independent of emailAddress, and either can be set without the
	 * other.
	 */
	private Boolean receiveNotifyingEmails;
	private Boolean shareAllFolders;
	private Boolean additionalOption;
	/**
	 * A plain String that the setter does not check for format, and null when unset.
	 */
	private String emailAddress;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	/**
	 * The setter accepts null or an empty string without a check.
	 */
	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Boolean getDualSignature()
	{
		return dualSignature;
	}

	public void setDualSignature(Boolean dualSignature)
	{
		this.dualSignature = dualSignature;
	}

	public Boolean getDualSignatureAll()
	{
		return dualSignatureAll;
	}

	public void setDualSignatureAll(Boolean dualSignatureAll)
	{
		this.dualSignatureAll = dualSignatureAll;
	}

	public Boolean getEncryptedDocument()
	{
		return encryptedDocument;
	}

	public void setEncryptedDocument(Boolean encryptedDocument)
	{
		this.encryptedDocument = encryptedDocument;
	}

	public Boolean getEncryptedDocumentAll()
	{
		return encryptedDocumentAll;
	}

	public void setEncryptedDocumentAll(Boolean encryptedDocumentAll)
	{
		this.encryptedDocumentAll = encryptedDocumentAll;
	}

	public Boolean getEncryptedMail()
	{
		return encryptedMail;
	}

	public void setEncryptedMail(Boolean encryptedMail)
	{
		this.encryptedMail = encryptedMail;
	}

	public Boolean getEncryptedMailAll()
	{
		return encryptedMailAll;
	}

	public void setEncryptedMailAll(Boolean encryptedMailAll)
	{
		this.encryptedMailAll = encryptedMailAll;
	}

	public Boolean getShowTransactionPinOnSecSignId()
	{
		return showTransactionPinOnSecSignId;
	}

	public void setShowTransactionPinOnSecSignId(Boolean showTransactionPinOnSecSignId)
	{
		this.showTransactionPinOnSecSignId = showTransactionPinOnSecSignId;
	}

	public Boolean getArchiveFilesOnDeleteOrRemove()
	{
		return archiveFilesOnDeleteOrRemove;
	}

	public void setArchiveFilesOnDeleteOrRemove(Boolean archiveFilesOnDeleteOrRemove)
	{
		this.archiveFilesOnDeleteOrRemove = archiveFilesOnDeleteOrRemove;
	}

	public Boolean getDocumentUrl()
	{
		return documentUrl;
	}

	public void setDocumentUrl(Boolean documentUrl)
	{
		this.documentUrl = documentUrl;
	}

	public Boolean getDocumentUrlAll()
	{
		return documentUrlAll;
	}

	public void setDocumentUrlAll(Boolean documentUrlAll)
	{
		this.documentUrlAll = documentUrlAll;
	}

	public Boolean getProtectedFile()
	{
		return protectedFile;
	}

	public void setProtectedFile(Boolean protectedFile)
	{
		this.protectedFile = protectedFile;
	}

	public Boolean getProtectedFileAll()
	{
		return protectedFileAll;
	}

	public void setProtectedFileAll(Boolean protectedFileAll)
	{
		this.protectedFileAll = protectedFileAll;
	}

	public Boolean getReceiveNotifyingEmails()
	{
		return receiveNotifyingEmails;
	}

	public void setReceiveNotifyingEmails(Boolean receiveNotifyingEmails)
	{
		this.receiveNotifyingEmails = receiveNotifyingEmails;
	}

	public Boolean getShareAllFolders()
	{
		return shareAllFolders;
	}

	public void setShareAllFolders(Boolean shareAllFolders)
	{
		this.shareAllFolders = shareAllFolders;
	}

	/**
	 * additionalOption is a single Boolean like the others, with no paired All field.
	 */
	public Boolean getAdditionalOption()
	{
		return additionalOption;
	}

	public void setAdditionalOption(Boolean additionalOption)
	{
		this.additionalOption = additionalOption;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
}
