package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Selector;

/**
 * <p>A parsed CMS signature (SignedData, RFC 5652) with its signers in their order: their
 * certificates, signing times and digests, and the unsigned attributes that extend a signature
 * afterwards (signature time stamps, RFC 3161, and OCSP responses as revocation values, RFC 5126).
 * Changes are kept in this object; {@link #getEncoded()} gives the changed signature.
 */
public class SignedDataWrapper
{
	/** id-aa-signatureTimeStampToken (RFC 3161, appendix A) */
	static final ASN1ObjectIdentifier SIGNATURE_TIMESTAMP = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

	/** id-aa-ets-revocationValues (RFC 5126) */
	static final ASN1ObjectIdentifier REVOCATION_VALUES = PKCSObjectIdentifiers.id_aa_ets_revocationValues;

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	/**
	 * Never changed in place: each change puts a new CMSSignedData here. It is null only after
	 * close.
	 */
	private CMSSignedData signedData;

	/**
	 * A null signature makes every later call fail as if closed.
	 */
	public SignedDataWrapper(CMSSignedData signedData)
	{
		this.signedData = signedData;
	}

	/**
	 * Every access goes through here, so any use after close throws IllegalStateException.
	 */
	private CMSSignedData data() throws IllegalStateException
	{
		if (signedData == null)
		{
			throw new IllegalStateException("The signature has been closed.");
		}
		return signedData;
	}

	/**
	 * Signers in their store order; index i of every method is the i-th of this list. The list is
	 * a fresh copy, so callers may set or add entries without touching the store.
	 */
	private List<SignerInformation> signers()
	{
		return new ArrayList<>(data().getSignerInfos().getSigners());
	}

	/**
	 * @throws IndexOutOfBoundsException for a signer the signature does not have
	 */
	private SignerInformation signer(int index)
	{
		return signers().get(index);
	}

	public int getSignerCount()
	{
		return data().getSignerInfos().size();
	}

	/**
	 * @return the certificate of the signer, from the certificates the signature carries
	 * @throws CertificateException if the signature does not carry it
	 */
	@SuppressWarnings("unchecked")
	public Certificate getSignerCertificate(int index) throws CertificateException
	{
		SignerInformation signer = signer(index);
		// A SignerId is a Selector; the double cast lets it select certificate holders. Only the
		// first match is used.
		Collection<X509CertificateHolder> matches = data().getCertificates().getMatches((Selector<X509CertificateHolder>) (Selector<?>) signer.getSID());
		if (matches.isEmpty())
		{
			throw new CertificateException("The signature does not carry the certificate of signer " + index + ".");
		}
		return new Certificate(new JcaX509CertificateConverter().getCertificate(matches.iterator().next()));
	}

	/**
	 * @return all certificates the signature carries
	 */
	@SuppressWarnings("unchecked")
	public Collection<X509CertificateHolder> getCarriedCertificates()
	{
		// A null selector matches every certificate.
		return data().getCertificates().getMatches(null);
	}

	/**
	 * @return the signer's signing time (a signed attribute), or null if it has none
	 */
	public Date getSigningTime(int index)
	{
		AttributeTable signed = signer(index).getSignedAttributes();
		Attribute time = null == signed ? null : signed.get(CMSAttributes.signingTime);
		// Only the first value of the attribute is read.
		return null == time ? null : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
	}

	/**
	 * @return the digest of the signed content the signer states (its message-digest signed
	 *         attribute), or null if it has none
	 */
	public byte[] getDigest(int index)
	{
		AttributeTable signed = signer(index).getSignedAttributes();
		Attribute digest = null == signed ? null : signed.get(CMSAttributes.messageDigest);
		return null == digest ? null : org.bouncycastle.asn1.ASN1OctetString.getInstance(digest.getAttrValues().getObjectAt(0)).getOctets();
	}

	/**
	 * @return the signer's signature value
	 */
	public byte[] getSignatureValue(int index)
	{
		return signer(index).getSignature();
	}

	public DigestAlgorithm getDigestAlgorithm(int index)
	{
		return new DigestAlgorithm(signer(index).getDigestAlgorithmID().getAlgorithm());
	}

	/**
	 * @return the hash of the signer's signature value, with the signer's digest algorithm
	 * @throws GeneralSecurityException if the digest algorithm has no implementation
	 */
	public byte[] getSignatureHash(int index) throws GeneralSecurityException
	{
		// Hashes the same bytes a signature time stamp covers (getBytesToTimestamp), with the
		// signer's algorithm.
		return getDigestAlgorithm(index).createDigest().digest(signer(index).getSignature());
	}

	/**
	 * @return the data a signature time stamp of the signer is made over: its signature value
	 */
	public byte[] getBytesToTimestamp(int index)
	{
		return signer(index).getSignature();
	}

	/**
	 * @return the signer's signature time stamps, oldest first
	 * @throws ConfigException if one is no time stamp token
	 */
	public List<TimestampToken> getTimestamps(int index) throws ConfigException
	{
		List<TimestampToken> tokens = new ArrayList<>();
		AttributeTable unsigned = signer(index).getUnsignedAttributes();
		if (null != unsigned)
		{
			ASN1EncodableVector attributes = unsigned.getAll(SIGNATURE_TIMESTAMP);
			for (int i = 0; i < attributes.size(); i++)
			{
				for (ASN1Encodable token : Attribute.getInstance(attributes.get(i)).getAttrValues())
				{
					try
					{
						tokens.add(new TimestampToken(token.toASN1Primitive().getEncoded()));
					}
					catch (IOException e)
					{
						throw new ConfigException(2016, "Cannot encode a time stamp of signer " + index + ": " + e.getMessage(), e);
					}
				}
			}
		}
		return tokens;
	}

	/**
	 * Adds the time stamp as a signature time stamp (unsigned attribute) of the signer.
	 *
	 * @throws ConfigException if the token does not stamp the signer's signature value
	 */
	public void addTimestamp(TimestampToken token, int index) throws ConfigException, IOException
	{
		byte[] hash;
		try
		{
			// The imprint is recomputed with the token's own hash algorithm, which need not be the
			// signer's.
			hash = MessageDigest.getInstance(token.getHashAlgorithm(), PROVIDER)
				.digest(getBytesToTimestamp(index));
		}
		catch (GeneralSecurityException e)
		{
			throw new ConfigException(2016, "Unknown hash algorithm " + token.getHashAlgorithm() + " of the time stamp.", e);
		}
		if (!Arrays.equals(hash, token.getMessageImprint()))
		{
			throw new ConfigException(2016, "The time stamp is not made over the signature of signer " + index + ".");
		}
		// Added alongside earlier stamps of the signer, which are kept.
		addUnsignedAttribute(index, SIGNATURE_TIMESTAMP, ContentInfo.getInstance(ASN1Primitive.fromByteArray(token.getEncoded())));
	}

	/**
	 * Adds the OCSP response (an OCSPResponse, RFC 6960, or its BasicOCSPResponse) to the revocation
	 * values (unsigned attribute) of the signer.
	 *
	 * @throws ConfigException if the bytes are no successful OCSP response
	 */
	public void addOcspResponse(byte[] ocspResponse, int index) throws ConfigException
	{
		BasicOCSPResponse basic;
		try
		{
			ASN1Primitive asn = ASN1Primitive.fromByteArray(ocspResponse);
			OCSPResponse response = null;
			try
			{
				response = OCSPResponse.getInstance(asn);
			}
			catch (IllegalArgumentException notFull)
			{
				// a BasicOCSPResponse
			}
			// A full response without response bytes carries a failure status; a bare
			// BasicOCSPResponse leaves response null.
			if (null != response && null != response.getResponseBytes())
			{
				// Only the basic response type can be stored among revocation values.
				if (!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(response.getResponseBytes().getResponseType()))
				{
					throw new ConfigException(2017, "Unknown OCSP response type " + response.getResponseBytes().getResponseType());
				}
				basic = BasicOCSPResponse.getInstance(response.getResponseBytes().getResponse().getOctets());
			}
			else if (null != response)
			{
				throw new ConfigException(2017, "The OCSP response carries no answer (status " + response.getResponseStatus().getIntValue() + ").");
			}
			else
			{
				basic = BasicOCSPResponse.getInstance(asn);
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// Covers IllegalArgumentException from BasicOCSPResponse.getInstance as well; the
			// ConfigExceptions above pass through.
			throw new ConfigException(2017, "Not an OCSP response: " + e.getMessage(), e);
		}
		List<BasicOCSPResponse> responses = new ArrayList<>();
		AttributeTable unsigned = signer(index).getUnsignedAttributes();
		Attribute present = null == unsigned ? null : unsigned.get(REVOCATION_VALUES);
		// The signer's CRLs and earlier OCSP responses are kept; the new response goes last. The
		// same response added twice is stored twice.
		CertificateList[] crls = null;
		if (null != present)
		{
			// Only the first value of the attribute is read.
			RevocationValues values = RevocationValues.getInstance(present.getAttrValues().getObjectAt(0));
			crls = values.getCrlVals();
			for (BasicOCSPResponse known : null == values.getOcspVals() ? new BasicOCSPResponse[0] : values.getOcspVals())
			{
				responses.add(known);
			}
		}
		responses.add(basic);
		// The single revocation values attribute replaces the old one; other revocation values are
		// not carried over.
		RevocationValues values = new RevocationValues(crls, responses.toArray(new BasicOCSPResponse[0]), null);
		replaceUnsignedAttribute(index, REVOCATION_VALUES, values);
	}

	private void addUnsignedAttribute(int index, ASN1ObjectIdentifier type, ASN1Encodable value)
	{
		SignerInformation signer = signer(index);
		AttributeTable unsigned = signer.getUnsignedAttributes();
		// Unlike replaceUnsignedAttribute, attributes of the same type stay, so values accumulate.
		AttributeTable changed = null == unsigned ? new AttributeTable(new ASN1EncodableVector()) : unsigned;
		replaceSigner(index, SignerInformation.replaceUnsignedAttributes(signer, changed.add(type, value)));
	}

	private void replaceUnsignedAttribute(int index, ASN1ObjectIdentifier type, ASN1Encodable value)
	{
		SignerInformation signer = signer(index);
		AttributeTable unsigned = signer.getUnsignedAttributes();
		AttributeTable without = null == unsigned ? new AttributeTable(new ASN1EncodableVector()) : unsigned.remove(type);
		replaceSigner(index, SignerInformation.replaceUnsignedAttributes(signer, without.add(type, value)));
	}

	private void replaceSigner(int index, SignerInformation changed)
	{
		List<SignerInformation> all = signers();
		all.set(index, changed);
		// CMSSignedData.replaceSigners builds a new object; the signer stays at its position, so
		// indices remain valid.
		signedData = CMSSignedData.replaceSigners(data(), new SignerInformationStore(all));
	}

	/**
	 * @return the signed content the signature carries, or null for a detached signature
	 */
	public byte[] getContent()
	{
		return null == data().getSignedContent() ? null : (byte[]) data().getSignedContent().getContent();
	}

	/**
	 * Verifies the signer's signature value with the public key of its certificate, and the digest
	 * of the signed content.
	 *
	 * @param detachedContent the signed data of a detached signature; null for one that carries it
	 * @return whether the signature is intact
	 * @throws CertificateException if the signature does not carry the signer's certificate
	 * @throws ConfigException if there is no content to check
	 */
	public boolean verify(int index, byte[] detachedContent) throws CertificateException, ConfigException
	{
		if (null == getContent() && null == detachedContent)
		{
			throw new ConfigException(2018, "The signature is detached and no document was given.");
		}
		// Content the signature carries takes precedence; detachedContent is then ignored.
		return verifyOver(index, null == getContent() ? detachedContent : null);
	}

	/**
	 * Verifies the signer's signature over the content: the given one (of a detached signature),
	 * or null for the one the signature carries.
	 */
	protected boolean verifyOver(int index, byte[] detachedContent) throws CertificateException, ConfigException
	{
		Certificate certificate = getSignerCertificate(index);
		CMSSignedData withContent = data();
		if (null != detachedContent)
		{
			try
			{
				// The signature is rebuilt with the detached content so the signer's digest is
				// checked against it. The rebuilt signature keeps the signers in the same order.
				withContent = new CMSSignedData(new CMSProcessableByteArray(detachedContent), data().getEncoded());
			}
			catch (CMSException | IOException e)
			{
				throw new ConfigException(2018, "Cannot read the signature: " + e.getMessage(), e);
			}
		}
		SignerInformation signer = new ArrayList<>(withContent.getSignerInfos().getSigners()).get(index);
		try
		{
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER)
				.build(certificate.getCertificate()));
		}
		catch (CMSException | OperatorCreationException e)
		{
			// Failures while building the verifier or verifying count as not intact rather than as
			// errors.
			Log.info("Signature of signer " + index + " does not verify: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Verifies the signer's signature value, with the hash of a detached signature's document
	 * instead of the document.
	 *
	 * @param hash the document's hash, with the signer's digest algorithm
	 * @return whether the signature is intact and made over the hash
	 * @throws CertificateException if the signature does not carry the signer's certificate
	 */
	public boolean verifyHash(int index, byte[] hash) throws CertificateException
	{
		Certificate certificate = getSignerCertificate(index);
		try
		{
			// With the digest given per algorithm, the message-digest attribute is compared with
			// this hash instead of a hash of the content.
			CMSSignedData withHash = new CMSSignedData(Map.of(getDigestAlgorithm(index).getOid(), hash), data().getEncoded());
			SignerInformation signer = new ArrayList<>(withHash.getSignerInfos().getSigners()).get(index);
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(certificate.getCertificate()));
		}
		catch (CMSException | OperatorCreationException | IOException e)
		{
			Log.info("Signature of signer " + index + " does not verify with the hash: " + e.getMessage());
			return false;
		}
	}

	public byte[] getEncoded() throws IOException
	{
		// Always DER, even when the signature was read as BER.
		return data().getEncoded("DER");
	}

	/** id-aa-ets-contentTimestamp (RFC 5126) */
	static final ASN1ObjectIdentifier CONTENT_TIMESTAMP = PKCSObjectIdentifiers.id_aa_ets_contentTimestamp;

	/** id-aa-ets-archiveTimestampV3 (ETSI EN 319 122-1) */
	static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");

	/** id-aa-ATSHashIndex-v3 (ETSI EN 319 122-1) */
	static final ASN1ObjectIdentifier ATS_HASH_INDEX_V3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");

	/** Digest algorithms by the date from which they no longer make a signature secure. */
	private static final Map<String, Date> DIGEST_EXPIRY = Map.of("1.2.840.113549.2.2", date(2005), "1.2.840.113549.2.5", date(2005),
		"1.3.14.3.2.26", date(2014));

	/** RSA keys shorter than this no longer make a signature secure from {@link #RSA_SHORT_EXPIRY} on. */
	private static final int RSA_MIN_BITS = 1900;
	private static final Date RSA_SHORT_EXPIRY = date(2017);

	private static Date date(int year)
	{
		// clear() zeroes the time fields, so the date is midnight UTC on January 1 (month 0) of
		// the year; date(2014) is 2014-01-01T00:00:00Z.
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, 0, 1);
		return calendar.getTime();
	}

	/**
	 * Adds a certificate to the ones the signature carries (e.g. a signer's certificate the
	 * signature does not carry itself); one carried already is not added again.
	 */
	public void addCertificate(X509Cert certificate) throws ParseException
	{
		// Index 0, as the certificates belong to the signature, not to one signer.
		addCertificate(certificate, 0);
	}

	/**
	 * Adds a certificate (public key or attribute certificate) to the ones the signature carries,
	 * e.g. a CA certificate of the signer's path; one carried already is not added again.
	 *
	 * @param index the signer the certificate belongs to; all signers share the certificates
	 * @throws ParseException if the certificate cannot be read
	 */
	@SuppressWarnings("unchecked")
	public void addCertificate(CertBase certificate, int index) throws ParseException
	{
		try
		{
			// Copies of all carried certificates, so the new one can be appended and both stores
			// rebuilt.
			List<X509CertificateHolder> certificates = new ArrayList<>(data().getCertificates().getMatches(null));
			List<X509AttributeCertificateHolder> attributeCertificates = new ArrayList<>(data().getAttributeCertificates().getMatches(null));
			if (certificate instanceof AttrCert)
			{
				X509AttributeCertificateHolder holder = new X509AttributeCertificateHolder(certificate.getEncoded());
				// A certificate equal to a carried one leaves the signature unchanged.
				if (attributeCertificates.contains(holder))
				{
					return;
				}
				attributeCertificates.add(holder);
			}
			else
			{
				X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
				if (certificates.contains(holder))
				{
					return;
				}
				certificates.add(holder);
			}
			// CRLs pass through unchanged; the signature object is replaced.
			signedData = CMSSignedData.replaceCertificatesAndCRLs(data(), new CollectionStore<>(certificates),
				new CollectionStore<>(attributeCertificates), data().getCRLs());
		}
		catch (IOException | CMSException | IllegalArgumentException e)
		{
			// IllegalArgumentException covers bytes that are no certificate of the expected kind.
			throw parseException("Cannot add the certificate of " + certificate.getIssuer() + ", SN " + certificate.getSerialNumber(), e);
		}
	}

	/**
	 * Adds a CRL to the ones the signature carries; one carried already is not added again.
	 *
	 * @param index the signer the CRL belongs to; all signers share the CRLs
	 */
	@SuppressWarnings("unchecked")
	public void addCrl(CrlHolder crl, int index) throws ParseException
	{
		try
		{
			List<X509CRLHolder> crls = new ArrayList<>(data().getCRLs().getMatches(null));
			X509CRLHolder holder = new X509CRLHolder(crl.getEncoded());
			// The signature is replaced only when the CRL is new.
			if (!crls.contains(holder))
			{
				crls.add(holder);
				signedData = CMSSignedData.replaceCertificatesAndCRLs(data(), data().getCertificates(), data().getAttributeCertificates(),
					new CollectionStore<>(crls));
			}
		}
		catch (IOException | CMSException e)
		{
			throw parseException("Cannot add the CRL of " + crl.getIssuer(), e);
		}
	}

	/**
	 * @return the signer's certificate among the certificates the signature carries (or that were
	 *         added), or null if it carries none
	 * @throws ParseException if the certificate cannot be read
	 */
	@SuppressWarnings("unchecked")
	public X509Cert findSignerCertificate(int index) throws ParseException
	{
		Collection<X509CertificateHolder> matches = data().getCertificates().getMatches((Selector<X509CertificateHolder>) (Selector<?>) signer(index).getSID());
		try
		{
			// First match only; null when the signature does not carry the signer's certificate.
			return matches.isEmpty() ? null : new X509Cert(matches.iterator().next().getEncoded());
		}
		catch (IOException | CertificateException e)
		{
			throw parseException("Cannot read the certificate of signer " + index, e);
		}
	}

	/**
	 * @return all public key certificates the signature carries
	 * @param index the signer; all signers share the certificates
	 */
	public X509Cert[] getCertificates(int index) throws ParseException
	{
		List<X509Cert> all = new ArrayList<>();
		try
		{
			for (X509CertificateHolder holder : getCarriedCertificates())
			{
				all.add(new X509Cert(holder.getEncoded()));
			}
		}
		catch (IOException | CertificateException e)
		{
			throw parseException("Cannot read a certificate the signature carries", e);
		}
		return all.toArray(new X509Cert[0]);
	}

	/**
	 * @return the attribute certificates the signature carries whose holder is the signer's
	 *         certificate
	 */
	@SuppressWarnings("unchecked")
	public List<AttrCert> getAttributeCertificates(X509Cert signerCertificate, int index) throws ParseException
	{
		List<AttrCert> found = new ArrayList<>();
		try
		{
			X509CertificateHolder holderCert = new X509CertificateHolder(signerCertificate.getEncoded());
			for (Object o : data().getAttributeCertificates().getMatches(null))
			{
				X509AttributeCertificateHolder attributeCertificate = (X509AttributeCertificateHolder) o;
				if (attributeCertificate.getHolder().match(holderCert))
				{
					found.add(new AttrCert(attributeCertificate.getEncoded()));
				}
			}
		}
		catch (IOException e)
		{
			throw parseException("Cannot read the attribute certificates of signer " + index, e);
		}
		return found;
	}

	/**
	 * @return the OCSP responses (OCSPResponse, RFC 6960) the signer's revocation values carry
	 */
	public byte[][] getOcspResponses(int index)
	{
		List<byte[]> responses = new ArrayList<>();
		RevocationValues values = revocationValues(index);
		if (null != values && null != values.getOcspVals())
		{
			for (BasicOCSPResponse basic : values.getOcspVals())
			{
				try
				{
					// Revocation values hold only BasicOCSPResponses; each is wrapped again as a
					// full response with status 0 (successful) and the basic type.
					responses.add(new OCSPResponse(new org.bouncycastle.asn1.ocsp.OCSPResponseStatus(0),
						new org.bouncycastle.asn1.ocsp.ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
							new org.bouncycastle.asn1.DEROctetString(basic.getEncoded()))).getEncoded());
				}
				catch (IOException e)
				{
					// A response that cannot be encoded is left out, so fewer responses than
					// stored may come back.
					Log.warn("An OCSP response of signer " + index + " cannot be encoded: " + e.getMessage());
				}
			}
		}
		return responses.toArray(new byte[0][]);
	}

	/**
	 * @return the CRLs the signature carries and those of the signer's revocation values
	 */
	@SuppressWarnings("unchecked")
	public CrlHolder[] getCrls(int index)
	{
		List<CrlHolder> crls = new ArrayList<>();
		for (Object crl : data().getCRLs().getMatches(null))
		{
			// CRLs of the signature come first, then the signer's revocation values; duplicates
			// between them are not removed.
			crls.add(new CrlHolder(((X509CRLHolder) crl).toASN1Structure()));
		}
		RevocationValues values = revocationValues(index);
		if (null != values && null != values.getCrlVals())
		{
			for (CertificateList crl : values.getCrlVals())
			{
				crls.add(new CrlHolder(crl));
			}
		}
		return crls.toArray(new CrlHolder[0]);
	}

	private RevocationValues revocationValues(int index)
	{
		AttributeTable unsigned = signer(index).getUnsignedAttributes();
		Attribute present = null == unsigned ? null : unsigned.get(REVOCATION_VALUES);
		return null == present ? null : RevocationValues.getInstance(present.getAttrValues().getObjectAt(0));
	}

	/**
	 * @return the description of the signed document the signer states (its content hints, RFC
	 *         2634), or null
	 */
	public String getDocumentName(int index)
	{
		AttributeTable signed = signer(index).getSignedAttributes();
		Attribute hints = null == signed ? null : signed.get(PKCSObjectIdentifiers.id_aa_contentHint);
		DERUTF8String description = null == hints ? null : ContentHints.getInstance(hints.getAttrValues().getObjectAt(0)).getContentDescription();
		return null == description ? null : description.getString();
	}

	/**
	 * @return the name of the product that made the signature, where the signature names it; a CMS
	 *         signature names none
	 */
	public String getProductName(int index)
	{
		// Always null for a CMS signature.
		return null;
	}

	/**
	 * Whether the signature carries the signed document.
	 */
	public boolean isContentIncluded()
	{
		return null != getContent();
	}

	/**
	 * @return the data a content time stamp of the signer covers: the signed document the signature
	 *         carries
	 */
	public byte[] getSignedContent(int index)
	{
		return getContent();
	}

	/**
	 * @return a new digest of the signer's digest algorithm
	 * @throws ParseException if the algorithm is not known
	 */
	public Digest createDigest(int index) throws ParseException
	{
		// A known algorithm is used by its name; otherwise the OID is tried as the name.
		String oid = getDigestAlgorithm(index).getOid();
		for (HashInfo.Algorithm algorithm : HashInfo.Algorithm.values())
		{
			if (algorithm.getOidString().equals(oid))
			{
				return new Digest(algorithm.getName());
			}
		}
		try
		{
			return new Digest(oid);
		}
		catch (IllegalArgumentException e)
		{
			throw parseException("Unknown digest algorithm of signer " + index, e);
		}
	}

	/**
	 * Verifies the signer's signature over the document the signature carries.
	 *
	 * @param archiveDate      the date the signature is proven to have existed at (e.g. by an
	 *                         evidence record), at which its algorithms must have been secure; null
	 *                         for now
	 * @param chainContext     the trust the signer's certificate is checked against with
	 *                         checkCertificate; null to check the certificate alone: valid at the
	 *                         signing time (now if the signature names none)
	 * @param ocspOnly         whether the signer's certificate is a qualified one (its status comes
	 *                         from OCSP only); noted in the messages
	 * @param checkCertificate whether the signer's certificate path is checked as well
	 * @param messages         receives the results; null for none
	 * @throws AlgorithmExpiredException if an algorithm of the signer was no longer secure then
	 * @throws ParseException if the signature does not carry the signer's certificate
	 * @throws IOException if the signature carries no document
	 */
	public boolean verify(int index, Date archiveDate, ChainContext chainContext, boolean ocspOnly, boolean checkCertificate,
		List<String> messages) throws ParseException, IOException, AlgorithmExpiredException
	{
		byte[] content = getSignedContent(index);
		if (null == content)
		{
			throw new IOException("The signature carries no document.");
		}
		// The certificate is checked only when the signature is intact and checkCertificate is
		// set. The signing time is read again for the trust check.
		return verify(index, content, null, null, getSigningTime(index), archiveDate, ocspOnly, messages)
			&& (!checkCertificate || (null == chainContext ? isCertificateValid(index, messages)
				: chainContext.isTrusted(findSignerCertificate(index), getSigningTime(index), messages)));
	}

	/**
	 * Whether the signer's certificate was valid at the signing time (now if the signature names
	 * none).
	 *
	 * @param messages receives why it was not; null for none
	 */
	private boolean isCertificateValid(int index, List<String> messages) throws ParseException
	{
		// Without a signing time, validity is checked against now.
		Date at = null == getSigningTime(index) ? new Date() : getSigningTime(index);
		try
		{
			// Reached only after verify has required the signer's certificate, so the certificate
			// is present.
			findSignerCertificate(index).getCertificate().checkValidity(at);
			return true;
		}
		catch (CertificateException e)
		{
			if (null != messages)
			{
				messages.add("The certificate of signer " + index + " was not valid at " + at + ".");
			}
			return false;
		}
	}

	/**
	 * Verifies the signer's signature over the document by its hash (of the signer's digest
	 * algorithm).
	 *
	 * @see #verify(int, Date, ChainContext, boolean, boolean, List)
	 */
	public boolean verifyHash(int index, byte[] hash, Date archiveDate, boolean ocspOnly, List<String> messages)
		throws ParseException, IOException, AlgorithmExpiredException
	{
		// The algorithms are checked first and throw, rather than making the result false.
		checkAlgorithms(index, getSigningTime(index), archiveDate);
		requireSignerCertificate(index);
		boolean valid;
		try
		{
			valid = verifyHash(index, hash);
		}
		catch (CertificateException e)
		{
			throw parseException("Cannot read the certificate of signer " + index, e);
		}
		note(messages, index, valid, ocspOnly);
		return valid;
	}

	/**
	 * Verifies the signer's signature over the document.
	 *
	 * @param document       the document, or null to read it from the stream
	 * @param documentStream the document, if not given as bytes
	 * @param tap            receives the document's bytes as they are read, or null
	 * @param signingTime    the signing time, at which the algorithms must have been secure too
	 * @see #verify(int, Date, ChainContext, boolean, boolean, List)
	 */
	public boolean verify(int index, byte[] document, InputStream documentStream, DataTap tap, Date signingTime, Date archiveDate,
		boolean ocspOnly, List<String> messages) throws ParseException, IOException, AlgorithmExpiredException
	{
		checkAlgorithms(index, signingTime, archiveDate);
		requireSignerCertificate(index);
		// A stream is read fully into memory; the tap gets the whole document at once.
		byte[] data = null != document ? document : documentStream.readAllBytes();
		if (null != tap)
		{
			tap.update(data);
		}
		boolean valid;
		try
		{
			valid = verifyContent(index, data);
		}
		catch (CertificateException e)
		{
			throw parseException("Cannot read the certificate of signer " + index, e);
		}
		catch (ConfigException e)
		{
			// Turned into an IOException to keep this method's exceptions.
			throw new IOException(e.getMessage(), e);
		}
		note(messages, index, valid, ocspOnly);
		return valid;
	}

	/**
	 * Verifies the signer's signature over the data (see {@link #verify(int, byte[])}); a
	 * signature inside a document verifies over the parts of it that it covers.
	 */
	protected boolean verifyContent(int index, byte[] data) throws CertificateException, ConfigException
	{
		// For carried content the signature is checked over that content and the given data must
		// equal it byte for byte; otherwise the signature is checked over the data.
		return verify(index, isContentIncluded() ? null : data)
			&& (!isContentIncluded() || Arrays.equals(getContent(), data));
	}

	private void requireSignerCertificate(int index) throws ParseException
	{
		if (null == findSignerCertificate(index))
		{
			// The error offset 0 has no meaning here.
			throw new ParseException("The signature does not carry the certificate of signer " + index + ".", 0);
		}
	}

	private static void note(List<String> messages, int index, boolean valid, boolean ocspOnly)
	{
		if (null != messages)
		{
			messages.add("The signature of signer " + index + (valid ? " is intact" : " does not fit the document")
				+ (ocspOnly ? " (qualified certificate)." : "."));
		}
	}

	/**
	 * Checks that the signer's digest algorithm and key were still secure at the date the signature
	 * is proven to have existed at (else now), and at the signing time.
	 *
	 * @throws AlgorithmExpiredException if one was no longer secure
	 */
	private void checkAlgorithms(int index, Date signingTime, Date archiveDate) throws AlgorithmExpiredException, ParseException
	{
		// Without an archive date, the algorithms must still be secure now.
		Date when = null != archiveDate ? archiveDate : new Date();
		String oid = getDigestAlgorithm(index).getOid();
		Date expiry = DIGEST_EXPIRY.get(oid);
		X509Cert signer = findSignerCertificate(index);
		// The key length is checked only when the digest has no expiry; a listed digest takes
		// precedence.
		if (null == expiry && null != signer && signer.getCertificate().getPublicKey() instanceof RSAPublicKey
			&& ((RSAPublicKey) signer.getCertificate().getPublicKey()).getModulus().bitLength() < RSA_MIN_BITS)
		{
			expiry = RSA_SHORT_EXPIRY;
			oid = "RSA " + ((RSAPublicKey) signer.getCertificate().getPublicKey()).getModulus().bitLength() + " bit";
		}
		// Fails when the check date or the signing time is on or after the expiry. Example: a key
		// of 1024 bits, signed in 2016 and checked with an archive date in 2016, passes; checked
		// now with no archive date, it fails.
		if (null != expiry && (!when.before(expiry) || (null != signingTime && !signingTime.before(expiry))))
		{
			throw new AlgorithmExpiredException("The algorithm " + oid + " of signer " + index + " is no longer secure since " + expiry
				+ "; the signature is checked at " + when + ".");
		}
	}

	/**
	 * @return the signer's content time stamps (a signed attribute), oldest first
	 */
	public TimestampToken[] getContentTimestamps(int index) throws ConfigException
	{
		// Content time stamps are signed attributes; archive time stamps are unsigned ones.
		return tokens(signer(index).getSignedAttributes(), CONTENT_TIMESTAMP, index);
	}

	/**
	 * @return the signer's archive time stamps V3 (ETSI EN 319 122-1), oldest first
	 */
	public TimestampToken[] getArchiveTimestamps(int index) throws ConfigException
	{
		return tokens(signer(index).getUnsignedAttributes(), ARCHIVE_TIMESTAMP_V3, index);
	}

	private static TimestampToken[] tokens(AttributeTable table, ASN1ObjectIdentifier type, int index) throws ConfigException
	{
		List<TimestampToken> tokens = new ArrayList<>();
		// A signer without such attributes gives an empty array.
		ASN1EncodableVector attributes = null == table ? new ASN1EncodableVector() : table.getAll(type);
		for (int i = 0; i < attributes.size(); i++)
		{
			for (ASN1Encodable token : Attribute.getInstance(attributes.get(i)).getAttrValues())
			{
				try
				{
					tokens.add(new TimestampToken(token.toASN1Primitive().getEncoded()));
				}
				catch (IOException e)
				{
					throw new ConfigException(2016, "Cannot encode a time stamp of signer " + index + ": " + e.getMessage(), e);
				}
			}
		}
		return tokens.toArray(new TimestampToken[0]);
	}

	/**
	 * The hash index (ATSHashIndexV3) of the certificates and CRLs the signature carries now, as an
	 * archive time stamp V3 takes it.
	 */
	@SuppressWarnings("unchecked")
	public ArchiveIndex createArchiveIndex() throws IOException
	{
		List<byte[]> certificates = new ArrayList<>();
		for (X509CertificateHolder holder : getCarriedCertificates())
		{
			certificates.add(holder.getEncoded());
		}
		for (Object holder : data().getAttributeCertificates().getMatches(null))
		{
			certificates.add(((X509AttributeCertificateHolder) holder).getEncoded());
		}
		List<byte[]> crls = new ArrayList<>();
		for (Object crl : data().getCRLs().getMatches(null))
		{
			crls.add(((X509CRLHolder) crl).getEncoded());
		}
		return new ArchiveIndex(certificates, crls);
	}

	/**
	 * The message imprint of a new archive time stamp V3 of the signer over the signature as it is
	 * now: the hash index is completed with the signer's unsigned attributes.
	 *
	 * @param document the signed document, for a signature that does not carry it
	 */
	public byte[] getArchiveTimestampData(ArchiveIndex index, byte[] document, int signer) throws IOException
	{
		// Changes the given index: its unsigned attributes become the signer's current ones.
		index.setUnsignedAttributes(unsignedAttributeValues(signer));
		return archiveImprint(index, document, signer);
	}

	/**
	 * The message imprint of the signer's archive time stamp V3 (number ts): the hash over the
	 * signature's parts it covers and the hash index it carries.
	 *
	 * @param document the signed document, for a signature that does not carry it
	 */
	public byte[] getArchiveTimestampData(int ts, byte[] document, int signer) throws IOException, ConfigException
	{
		// A ts beyond the signer's archive time stamps throws ArrayIndexOutOfBoundsException.
		ArchiveIndex index = ArchiveIndex.of(getArchiveTimestamps(signer)[ts]);
		if (null == index)
		{
			throw new IOException("The archive time stamp " + ts + " of signer " + signer + " carries no hash index.");
		}
		return archiveImprint(index, document, signer);
	}

	/**
	 * Whether the parts of the signature that the hash index of the signer's archive time stamp V3
	 * (number ts) names are all still in the signature.
	 */
	public boolean checkArchiveTimestampIndex(int signer, int ts) throws ConfigException, IOException
	{
		ArchiveIndex index = ArchiveIndex.of(getArchiveTimestamps(signer)[ts]);
		if (null == index)
		{
			return false;
		}
		// The current index is built like the one a new archive time stamp would get, then
		// compared with the stamp's.
		ArchiveIndex now = createArchiveIndex();
		now.setUnsignedAttributes(unsignedAttributeValues(signer));
		return now.contains(index);
	}

	/**
	 * The signer's unsigned attribute values (type and value encoded). An archive time stamp's
	 * index must name only values that are still among them (later attributes may be added).
	 */
	private List<byte[]> unsignedAttributeValues(int signer) throws IOException
	{
		List<byte[]> values = new ArrayList<>();
		AttributeTable unsigned = signer(signer).getUnsignedAttributes();
		ASN1EncodableVector attributes = null == unsigned ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
		for (int i = 0; i < attributes.size(); i++)
		{
			Attribute attribute = Attribute.getInstance(attributes.get(i));
			for (ASN1Encodable value : attribute.getAttrValues())
			{
				// Each value is the encoded type followed by the encoded value; an attribute with
				// two values gives two entries.
				ByteArrayOutputStream both = new ByteArrayOutputStream();
				both.write(attribute.getAttrType().getEncoded());
				both.write(value.toASN1Primitive().getEncoded());
				values.add(both.toByteArray());
			}
		}
		return values;
	}

	private byte[] archiveImprint(ArchiveIndex index, byte[] document, int signer) throws IOException
	{
		// Content the signature carries is preferred over the given document.
		byte[] content = null != getSignedContent(signer) ? getSignedContent(signer) : document;
		if (null == content)
		{
			throw new IOException("The signed document is not available.");
		}
		SignerInformation info = signer(signer);
		Digest digest = index.createDigest();
		// The encoded content type OID, or nothing when the signature names none.
		digest.update(data().getSignedContentTypeOID() == null ? new byte[0]
			: new ASN1ObjectIdentifier(data().getSignedContentTypeOID()).getEncoded());
		Digest contentDigest = index.createDigest();
		contentDigest.update(content);
		// The content's hash goes into the imprint, not the content itself.
		digest.update(contentDigest.getHash());
		ASN1Sequence signerInfo = ASN1Sequence.getInstance(info.toASN1Structure().toASN1Primitive());
		// Fields are hashed in order as DER. The unsigned attributes are left out, so adding
		// attributes later does not change the imprint.
		for (ASN1Encodable field : signerInfo)
		{
			// all fields but the unsigned attributes ([1] IMPLICIT)
			if (!(field instanceof org.bouncycastle.asn1.ASN1TaggedObject) || ((org.bouncycastle.asn1.ASN1TaggedObject) field).getTagNo() != 1)
			{
				digest.update(field.toASN1Primitive().getEncoded(ASN1Encoding.DER));
			}
		}
		// The hash index is hashed last.
		digest.update(index.getEncoded());
		return digest.getHash();
	}

	/**
	 * Adds an archive time stamp V3 (that carries its hash index) to the signer's unsigned attributes.
	 */
	public void addArchiveTimestamp(TimestampToken token, int index) throws IOException
	{
		// Added as given; the token's imprint is not compared with getArchiveTimestampData here.
		addUnsignedAttribute(index, ARCHIVE_TIMESTAMP_V3, ContentInfo.getInstance(ASN1Primitive.fromByteArray(token.getEncoded())));
	}

	/**
	 * @return the signer's SignerInfo, to be added to another signature of the same document
	 */
	public SignerInformation getSignerInfo(int index)
	{
		return signer(index);
	}

	/**
	 * Adds a signer (of another signature over the same document) to this signature.
	 */
	public void addSigner(SignerInformation signer)
	{
		List<SignerInformation> all = signers();
		// Appended last, so the indices of existing signers stay valid. Its certificate is not
		// added; addCertificate does that.
		all.add(signer);
		signedData = CMSSignedData.replaceSigners(data(), new SignerInformationStore(all));
	}

	static ParseException parseException(String message, Exception cause)
	{
		// The cause's message is appended; the error offset 0 has no meaning.
		ParseException e = new ParseException(message + ": " + cause.getMessage(), 0);
		e.initCause(cause);
		return e;
	}


	/**
	 * Releases the parsed signature; the object cannot be used afterwards.
	 */
	public void close()
	{
		// Every later call throws IllegalStateException.
		signedData = null;
	}
}
