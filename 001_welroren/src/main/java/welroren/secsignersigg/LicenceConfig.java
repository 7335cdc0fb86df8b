package welroren.secsignersigg;

import java.util.Set;

/**
 * <p>The features the installed licence grants. A feature the licence does not name is not
 * licensed; the server installs no licence, so its {@link RequestContext} holds one that grants
 * nothing.
 */
public class LicenceConfig
{
	/** Creating signatures (local and remote). */
	static final String SIGNING = "signing";
	/** Sealing documents and protocols with a digital seal. */
	static final String SEALING = "sealing";
	/** Taking payments (the Stripe settings and transactions). */
	static final String PAYMENT = "payment";
	/** Paying with Stripe Checkout. */
	static final String STRIPE = "stripe";
	/** Signature contingents of users bought or managed (signature quotas). */
	static final String USER_CONTINGENT = "usercontingent";
	/** Paying by invoice. */
	static final String INVOICE = "invoice";
	/** Logging in with FIDO authenticators (FIDO2/WebAuthn). */
	static final String FIDO = "fido";
	/** The signature portal (workflows, presets and the portal pages). */
	static final String SIGNATURE_PORTAL = "signatureportal";
	/** Buying user contingents (payments for signature quotas). */
	static final String USER_CONTINGENT_PAYMENT = "usercontingentpayment";
	/** Remote signatures through remote signature providers. */
	static final String REMOTE_SIGNATURE = "remotesignature";
	/** Forms in documents and workflows. */
	static final String FORMS = "forms";
	/** Certificate service managers. */
	static final String CERT_SERVICE_MANAGER = "certservicemanager";
	/** The certificate configuration. */
	static final String CERTIFICATE_CONFIG = "certificateconfig";
	/** Uploading documents for users. */
	static final String UPLOAD_DOCUMENTS = "uploaddocuments";
	/** Starting the SecSigner from the portal (web run). */
	static final String SECSIGNER_WEBRUN = "secsignerwebrun";
	/** Logging in to SAML service providers. */
	static final String SAML_SP = "samlsp";
	/** Logging in through SAML identity providers. */
	static final String SAML_IDP = "samlidp";
	/** OpenID Connect clients. */
	static final String OIDC = "oidc";
	/** Logging in through OpenID Connect identity providers. */
	static final String OIDC_IDP = "oidcidp";
	/** QR code signatures (and revoking signed workflow documents). */
	static final String QR_CODE_SIGNATURE = "qrcodesignature";
	/** PIN accounts of plugins. */
	static final String PLUGIN_PIN_ACCOUNT = "pluginpinaccount";
	/** More than one organization on the server. */
	static final String MULTIPLE_ORGS = "multipleorgs";
	/** Automatic signature positions. */
	static final String AUTO_SIG_POS = "autosigpos";
	/** Signature positions found by machine learning. */
	static final String ML_AUTO_SIG_POS = "mlautosigpos";
	/** Bulk signatures. */
	static final String BULK_SIGNATURE = "bulksignature";
	/** The archive of the signature portal. */
	static final String ARCHIVE = "archive";
	/** Identifying users with their eID (the ID card's online function). */
	static final String EID = "eid";
	/** Remote signatures and identity verifications at sign-me. */
	static final String SIGNME = "signme";

	private final Set<String> licensedFeatures;

	LicenceConfig(Set<String> licensedFeatures)
	{
		this.licensedFeatures = Set.copyOf(licensedFeatures);
	}

	public boolean isSigningAllowed()
	{
		return licensedFeatures.contains(SIGNING);
	}

	public boolean isSealingAllowed()
	{
		return licensedFeatures.contains(SEALING);
	}

	public boolean isPaymentEnabled()
	{
		return licensedFeatures.contains(PAYMENT);
	}

	public boolean isStripeLicensed()
	{
		return licensedFeatures.contains(STRIPE);
	}

	/**
	 * Stripe is usable: licensed, and payments are licensed too.
	 */
	public boolean isStripeEnabled()
	{
		return isStripeLicensed() && isPaymentEnabled();
	}

	public boolean isUserContingentAllowed()
	{
		return licensedFeatures.contains(USER_CONTINGENT);
	}

	public boolean isInvoiceAllowed()
	{
		return licensedFeatures.contains(INVOICE);
	}

	public boolean isFidoLicensed()
	{
		return licensedFeatures.contains(FIDO);
	}

	public boolean isSignaturePortalLicensed()
	{
		return licensedFeatures.contains(SIGNATURE_PORTAL);
	}

	public boolean isUserContingentPaymentLicensed()
	{
		return licensedFeatures.contains(USER_CONTINGENT_PAYMENT);
	}

	public boolean isRemoteSignatureLicensed()
	{
		return licensedFeatures.contains(REMOTE_SIGNATURE);
	}

	public boolean isFormsLicensed()
	{
		return licensedFeatures.contains(FORMS);
	}

	public boolean isCertServiceManagerLicensed()
	{
		return licensedFeatures.contains(CERT_SERVICE_MANAGER);
	}

	public boolean isCertificateConfigLicensed()
	{
		return licensedFeatures.contains(CERTIFICATE_CONFIG);
	}

	public boolean isUploadDocumentsLicensed()
	{
		return licensedFeatures.contains(UPLOAD_DOCUMENTS);
	}

	public boolean isSecSignerWebrunLicensed()
	{
		return licensedFeatures.contains(SECSIGNER_WEBRUN);
	}

	public boolean isSamlSpLicensed()
	{
		return licensedFeatures.contains(SAML_SP);
	}

	public boolean isSamlIdpLicensed()
	{
		return licensedFeatures.contains(SAML_IDP);
	}

	public boolean isOidcLicensed()
	{
		return licensedFeatures.contains(OIDC);
	}

	public boolean isOidcIdpLicensed()
	{
		return licensedFeatures.contains(OIDC_IDP);
	}

	public boolean isQrCodeSignatureLicensed()
	{
		return licensedFeatures.contains(QR_CODE_SIGNATURE);
	}

	public boolean isPluginPinAccountLicensed()
	{
		return licensedFeatures.contains(PLUGIN_PIN_ACCOUNT);
	}

	public boolean isMultipleOrgsLicensed()
	{
		return licensedFeatures.contains(MULTIPLE_ORGS);
	}

	public boolean isAutoSigPosLicensed()
	{
		return licensedFeatures.contains(AUTO_SIG_POS);
	}

	public boolean isMlAutoSigPosLicensed()
	{
		return licensedFeatures.contains(ML_AUTO_SIG_POS);
	}

	public boolean isBulkSignatureLicensed()
	{
		return licensedFeatures.contains(BULK_SIGNATURE);
	}

	public boolean isArchiveLicensed()
	{
		return licensedFeatures.contains(ARCHIVE);
	}

	public boolean isEidEnabled()
	{
		return licensedFeatures.contains(EID);
	}

	public boolean hasSignMeOption()
	{
		return licensedFeatures.contains(SIGNME);
	}

	/**
	 * The most external signers the licence allows; 0 where it sets no such limit (the features
	 * the licence grants are named, not counted).
	 */
	public long getMaxExternalUsers()
	{
		return 0;
	}
}
