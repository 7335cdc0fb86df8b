package welroren.secsignersigg;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.TrustedCA;

/**
 * <p>The trust of an org: the certificates of the CAs it trusts (its trusted CAs), each CA's
 * signature context (see {@link SigContext}), how the org checks the revocation status of their
 * certificates, and the CAs' OCSP responders and CRL addresses.
 */
public class ChainContext
{
	/**
	 * The signature contexts of the org's CAs, by the names of the certificates' issuers.
	 */
	public class Contexts
	{
		/**
		 * The signature context of the CA that issues under the name (a certificate's issuer), or
		 * null if the org does not trust it.
		 */
		public Integer b(ResponderKey issuer)
		{
			// Keys are built in addCertificate from a certificate's subject with null as the
			// second argument. The issuer has to be wrapped the same way to be found.
			TrustedCA ca = bySubject.get(issuer);
			// Null both when no trusted CA has that subject and when the CA has no context id.
			return null == ca || null == ca.getContextId() ? null : Integer.valueOf(ca.getContextId().intValue());
		}
	}

	private final Long orgId;
	/**
	 * Insertion order is kept, so the trusted certificates and the validator's anchors are listed
	 * in the order they were added.
	 */
	private final Map<X509Cert, TrustedCA> cas = new LinkedHashMap<>();
	/**
	 * A second certificate with the same subject replaces the first one here, while cas keeps
	 * both.
	 */
	private final Map<ResponderKey, TrustedCA> bySubject = new HashMap<>();
	private final Map<Long, Integer> checkTypes = new HashMap<>();
	private final Map<Long, List<String>> urls = new HashMap<>();

	ChainContext(Long orgId)
	{
		this.orgId = orgId;
	}

	void addCertificate(TrustedCA ca, X509Cert certificate)
	{
		cas.put(certificate, ca);
		bySubject.put(new ResponderKey(certificate.getSubject(), null), ca);
	}

	void setCheckType(Long trustedCaId, Integer checkType)
	{
		// A later call for the same CA replaces the check type set before.
		checkTypes.put(trustedCaId, checkType);
	}

	void addUrl(Long trustedCaId, String url)
	{
		// URLs are kept in the order added, duplicates included.
		urls.computeIfAbsent(trustedCaId, k -> new ArrayList<>()).add(url);
	}

	public Contexts a()
	{
		return new Contexts();
	}

	Long getOrgId()
	{
		return orgId;
	}

	/** The certificates of the org's trusted CAs. */
	List<X509Cert> getTrustedCertificates()
	{
		// This is a copy, so callers may change it without affecting this context.
		return new ArrayList<>(cas.keySet());
	}

	/** The trusted CA of one of its certificates, or null. */
	TrustedCA findCa(X509Certificate certificate)
	{
		for (Map.Entry<X509Cert, TrustedCA> entry : cas.entrySet())
		{
			// Compared by X509Certificate equality. The first match in insertion order wins.
			if (entry.getKey().getCertificate().equals(certificate))
			{
				return entry.getValue();
			}
		}
		return null;
	}

	/** How the org checks the certificates of the CA, or null if it did not say. */
	Integer getCheckType(TrustedCA ca)
	{
		return null == ca ? null : checkTypes.get(ca.getId());
	}

	/** The OCSP responders of the org's CAs: the URLs of the CAs that are no CRL addresses. */
	Map<ResponderKey, ResponderEntry> getResponders()
	{
		Map<ResponderKey, ResponderEntry> responders = new HashMap<>();
		for (Map.Entry<X509Cert, TrustedCA> entry : cas.entrySet())
		{
			for (String url : urls.getOrDefault(entry.getValue().getId(), List.of()))
			{
				// The suffix test ignores case. Every URL that does not end in ".crl" counts as an
				// OCSP responder.
				if (!url.toLowerCase().endsWith(".crl"))
				{
					// All URLs of a CA go to the same key, so only the CA's last OCSP URL remains.
					responders.put(new ResponderKey(entry.getKey().getSubject(), null), new ResponderEntry(url));
				}
			}
		}
		return responders;
	}

	/** The CRL addresses of the CA (URLs ending in .crl). */
	List<String> getCrlUrls(TrustedCA ca)
	{
		List<String> crlUrls = new ArrayList<>();
		// A null CA yields an empty list.
		for (String url : null == ca ? List.<String>of() : urls.getOrDefault(ca.getId(), List.of()))
		{
			if (url.toLowerCase().endsWith(".crl"))
			{
				crlUrls.add(url);
			}
		}
		return crlUrls;
	}

	/** A validator of paths to the org's trusted CAs. */
	ChainValidator createValidator()
	{
		Map<String, X509Cert> anchors = new LinkedHashMap<>();
		int i = 0;
		for (X509Cert cert : cas.keySet())
		{
			// The index keeps CAs that share a name apart, e.g. "Root#0" and "Root#1".
			anchors.put(cas.get(cert).getName() + "#" + i++, cert);
		}
		return new ChainValidator(new TrustAnchors(anchors, null, null));
	}

	/**
	 * Whether the certificate's path leads to one of the org's trusted CAs at the date (its
	 * revocation status is not asked).
	 *
	 * @param messages receives why it does not; null for none
	 */
	boolean isTrusted(X509Cert certificate, Date date, List<String> messages)
	{
		List<String> errors = new ArrayList<>();
		boolean trusted = null != certificate
			&& ChainValidator.VALID == createValidator().validate(certificate, null == date ? new Date() : date, errors, new ArrayList<>(), false, false, false, false);
		if (null != messages)
		{
			messages.addAll(errors);
		}
		return trusted;
	}
}
