package welroren.secsignersigg;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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

	/** Verifying signatures of TIFF documents. */
	static final String TIFF_VERIFICATION = "tiffverification";
	/** The workflow option of signature checks: the signers' access rights asked for. */
	static final String WORKFLOW_OPTION = "workflowoption";
	/** Checking signatures without keeping evidence of them in the hash tree archive. */
	static final String NO_EVIDENCE_PRESERVATION = "noevidencepreservation";

	/**
	 * Holds feature names exactly as the constants above spell them; a name spelled otherwise,
	 * e.g. in other case, grants nothing.
	 */
	private final Set<String> licensedFeatures;

	/** Signature creation products no longer suitable, with the date from which on. */
	private final Map<String, Date> unsuitableProducts = new HashMap<>();

	/**
	 * @param unsuitableProducts the signature creation products no longer suitable, "name=yyyy-MM-dd"
	 *                           comma separated; null for none
	 */
	LicenceConfig(Set<String> licensedFeatures, String unsuitableProducts)
	{
		// The copy keeps later changes to the caller's set from altering the licence; Set.copyOf
		// throws a NullPointerException for a null set or a null feature name.
		this.licensedFeatures = Set.copyOf(licensedFeatures);
		// A null list means no unsuitable products; entries are split on every comma, so a product
		// name cannot contain one.
		for (String entry : null == unsuitableProducts ? new String[0] : unsuitableProducts.split(","))
		{
			// The last '=' separates name and date, so in "a=b=<date>" the name is "a=b".
			int separator = entry.lastIndexOf('=');
			// Entries without '=' or with nothing before it are skipped; a date not in yyyy-MM-dd
			// form makes LocalDate.parse throw, failing the constructor.
			if (separator > 0)
			{
				// The date becomes midnight at the start of that day in the default time zone; a
				// repeated name keeps the last entry's date.
				this.unsuitableProducts.put(entry.substring(0, separator).trim(),
					java.sql.Date.valueOf(LocalDate.parse(entry.substring(separator + 1).trim())));
			}
		}
	}

	/**
	 * Whether signatures of the product are still accepted: a product no longer suitable since a
	 * date is accepted for signatures made before it where certificates count at the signing time,
	 * else not at all after that date.
	 *
	 * @param product     the product's name, or null if the signature names none
	 * @param signingTime the signing time, or null if unknown
	 */
	public boolean isProductSuitable(String product, Date signingTime, boolean certsValidOnSigningTime)
	{
		// Names are compared trimmed and case-sensitively; a product not listed, or no product at
		// all, is always suitable.
		Date since = null == product ? null : unsuitableProducts.get(product.trim());
		if (null == since)
		{
			return true;
		}
		// The signing time counts only when certificates are valid at signing time and the time is
		// known; otherwise the check runs against now. For a product unsuitable since day D and a
		// signature made the day before D, that gives true with the flag set, and false without it
		// once D has begun.
		Date at = certsValidOnSigningTime && null != signingTime ? signingTime : new Date();
		// Strictly before: a time at exactly midnight of the listed day is already unsuitable.
		return at.before(since);
	}

	public boolean isTiffVerificationLicensed()
	{
		return licensedFeatures.contains(TIFF_VERIFICATION);
	}

	public boolean isWorkflowOptionLicensed()
	{
		return licensedFeatures.contains(WORKFLOW_OPTION);
	}

	/**
	 * Whether signatures may be checked without keeping evidence of them.
	 */
	public boolean isEvidencePreservationOptional()
	{
		return licensedFeatures.contains(NO_EVIDENCE_PRESERVATION);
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
		// A Stripe licence without the payment feature gives false.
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
	 * The most external signers the licence allows. The features the licence grants are named, not
	 * counted, so it grants no more than the least limit the check enforces: one (0 would mean no
	 * limit).
	 */
	public long getMaxExternalUsers()
	{
		// Fixed at one; no licence setting changes it.
		return 1;
	}
}
