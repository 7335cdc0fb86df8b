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

	public boolean isEidEnabled()
	{
		return licensedFeatures.contains(EID);
	}

	public boolean hasSignMeOption()
	{
		return licensedFeatures.contains(SIGNME);
	}
}
