package welroren.secsignersigg;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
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

	private CMSSignedData signedData;

	public SignedDataWrapper(CMSSignedData signedData)
	{
		this.signedData = signedData;
	}

	private CMSSignedData data() throws IllegalStateException
	{
		if (signedData == null)
		{
			throw new IllegalStateException("The signature has been closed.");
		}
		return signedData;
	}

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
		return data().getCertificates().getMatches(null);
	}

	/**
	 * @return the signer's signing time (a signed attribute), or null if it has none
	 */
	public Date getSigningTime(int index)
	{
		AttributeTable signed = signer(index).getSignedAttributes();
		Attribute time = null == signed ? null : signed.get(CMSAttributes.signingTime);
		return null == time ? null : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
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
			if (null != response && null != response.getResponseBytes())
			{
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
			throw new ConfigException(2017, "Not an OCSP response: " + e.getMessage(), e);
		}
		List<BasicOCSPResponse> responses = new ArrayList<>();
		AttributeTable unsigned = signer(index).getUnsignedAttributes();
		Attribute present = null == unsigned ? null : unsigned.get(REVOCATION_VALUES);
		CertificateList[] crls = null;
		if (null != present)
		{
			RevocationValues values = RevocationValues.getInstance(present.getAttrValues().getObjectAt(0));
			crls = values.getCrlVals();
			for (BasicOCSPResponse known : null == values.getOcspVals() ? new BasicOCSPResponse[0] : values.getOcspVals())
			{
				responses.add(known);
			}
		}
		responses.add(basic);
		RevocationValues values = new RevocationValues(crls, responses.toArray(new BasicOCSPResponse[0]), null);
		replaceUnsignedAttribute(index, REVOCATION_VALUES, values);
	}

	/**
	 * @return the OCSP responses (BasicOCSPResponse, DER) among the signer's revocation values
	 */
	public List<byte[]> getOcspResponses(int index) throws IOException
	{
		List<byte[]> responses = new ArrayList<>();
		AttributeTable unsigned = signer(index).getUnsignedAttributes();
		Attribute present = null == unsigned ? null : unsigned.get(REVOCATION_VALUES);
		if (null != present)
		{
			BasicOCSPResponse[] values = RevocationValues.getInstance(present.getAttrValues().getObjectAt(0)).getOcspVals();
			for (BasicOCSPResponse value : null == values ? new BasicOCSPResponse[0] : values)
			{
				responses.add(value.getEncoded());
			}
		}
		return responses;
	}

	private void addUnsignedAttribute(int index, ASN1ObjectIdentifier type, ASN1Encodable value)
	{
		SignerInformation signer = signer(index);
		AttributeTable unsigned = signer.getUnsignedAttributes();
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
		Certificate certificate = getSignerCertificate(index);
		CMSSignedData withContent = data();
		if (null == getContent())
		{
			if (null == detachedContent)
			{
				throw new ConfigException(2018, "The signature is detached and no document was given.");
			}
			try
			{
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
		return data().getEncoded("DER");
	}

	/**
	 * Releases the parsed signature; the object cannot be used afterwards.
	 */
	public void close()
	{
		signedData = null;
	}
}
