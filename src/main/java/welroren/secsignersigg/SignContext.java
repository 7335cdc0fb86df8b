package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secsignerext.CertificateStore;

/**
 * <p>What a remote signer checks the certificates of its signatures against: the trusted
 * certificates, the certificates known besides, and the time they must be valid at.
 */
public class SignContext
{
	private final TrustAnchors trustStore;

	private final CertificateStore certificateStore;

	private final Date validationDate;

	/**
	 * @param validationDate the time the certificates must be valid at; null for the time of signing
	 */
	public SignContext(TrustAnchors trustStore, CertificateStore certificateStore, Date validationDate)
	{
		this.trustStore = trustStore;
		this.certificateStore = certificateStore;
		this.validationDate = validationDate;
	}

	/**
	 * Checks that the certificate leads to a trusted certificate (over the known ones and those
	 * given).
	 *
	 * @param carried further certificates the path may pass through
	 * @return the reasons it does not; empty if it does
	 */
	public List<String> validate(Certificate certificate, Certificate[] carried)
	{
		ChainValidator validator = new ChainValidator(trustStore);
		List<X509Cert> known = new ArrayList<>();
		// Store certificates come first, then the carried ones; each is wrapped anew on every
		// call.
		for (int i = 0; i < certificateStore.size(); i++)
		{
			known.add(new X509Cert(certificateStore.get(i).getCertificate()));
		}
		// carried must not be null, since iterating it would throw NullPointerException. An empty
		// array adds nothing.
		for (Certificate other : carried)
		{
			known.add(new X509Cert(other.getCertificate()));
		}
		validator.addIntermediateCertificates(known.toArray(new X509Cert[0]));
		List<String> errors = new ArrayList<>();
		// With no validation date, the current time is taken at each call, not once per context.
		validator.validate(new X509Cert(certificate.getCertificate()), null == validationDate ? new Date() : validationDate, errors,
			new ArrayList<>(), true, false, false, false);
		// Problems are collected into this list rather than thrown; an empty list means the path
		// was found.
		return errors;
	}
}
