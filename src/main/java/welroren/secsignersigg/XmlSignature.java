package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * <p>An enveloped XML signature (XML-DSig, on Apache Santuario) that is made in two steps, as a
 * remote signature service makes it: its element is put into the document
 * ({@link #getSignatureElement()}), its references are added, and the canonical SignedInfo that the
 * signature value covers is handed out ({@link #getSignedInfoBytes}); then the signature value made
 * elsewhere is put in with the signer's certificate ({@link #applySignature}). The signing time is
 * a signed property of the signature. The same document, ids, references and signing time give the
 * same SignedInfo, so a signature value fits a signature prepared anew.
 */
public class XmlSignature
{
	private static final String DS = Constants.SignatureSpecNS;
	private static final String SIGNING_TIME_NS = "http://uri.etsi.org/01903/v1.3.2#";

	static
	{
		// Santuario must be initialized before any of its algorithms or transforms are looked up.
		// This static block runs once per class load.
		Init.init();
	}

	private final String prefix;
	private final String signatureId;
	private final String refIdHint;
	private final DataTap digest;
	private final boolean checkPubKeyAlgorithm;
	private final String keyAlgorithm;
	private final Date signingTime;
	private final Map<String, Queue<String>> certificateHashes;
	private final boolean exclusiveC14n;
	private final boolean dtdCheck;
	/** The element put into the document until the signature is built in its place. */
	private final Element placeholder;
	private org.apache.xml.security.signature.XMLSignature signature;

	/**
	 * @param prefix the namespace prefix of the signature's elements, or null for "ds"
	 * @param signatureId the id of the signature, or null for one made from the hint
	 * @param refIdHint the hint the ids of the signature's parts are made from (e.g. the file name)
	 * @param digest the digest of the references (its algorithm)
	 * @param checkPubKeyAlgorithm whether the signer's key must be of the key algorithm
	 * @param keyAlgorithm the algorithm of the signer's key ("rsa" or "ec")
	 * @param signingTime the signing time
	 * @param certificateHashes the hex SHA-1 hashes of the public keys (SubjectPublicKeyInfo) of
	 *        the certificates that may sign, or null for any
	 * @param exclusiveC14n whether the SignedInfo is canonicalized exclusively (else inclusively)
	 * @param dtdCheck whether a document with a DTD is refused (its entities could change what is
	 *        shown without changing what is signed)
	 */
	public XmlSignature(String prefix, String signatureId, String refIdHint, DataTap digest, boolean checkPubKeyAlgorithm,
			String keyAlgorithm, Date signingTime, Map<String, Queue<String>> certificateHashes, boolean exclusiveC14n,
			boolean dtdCheck)
	{
		// A null or empty prefix both give "ds".
		this.prefix = StringUtils.isEmpty(prefix) ? "ds" : prefix;
		this.refIdHint = refIdHint;
		// For example, the hint "invoice.xml" gives the id "Signature-invoice.xml".
		this.signatureId = StringUtils.isEmpty(signatureId) ? "Signature-" + refIdHint : signatureId;
		this.digest = digest;
		this.checkPubKeyAlgorithm = checkPubKeyAlgorithm;
		// Lowercased so that "EC" and "ec" compare alike. A null key algorithm throws here.
		this.keyAlgorithm = keyAlgorithm.toLowerCase(Locale.ROOT);
		this.signingTime = signingTime;
		this.certificateHashes = certificateHashes;
		this.exclusiveC14n = exclusiveC14n;
		this.dtdCheck = dtdCheck;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document scratch = factory.newDocumentBuilder().newDocument();
			// The placeholder lives in a scratch document so that it can be handed out before the
			// target document is known. It must be put into the target document before the first
			// build(), because build() uses the placeholder's owner document at that time.
			placeholder = scratch.createElementNS(DS, this.prefix + ":Signature");
			scratch.appendChild(placeholder);
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException("No XML parser: " + e.getMessage(), e);
		}
	}

	/**
	 * The id of a signature's reference made from the id and the signing time.
	 */
	public static String createReferenceId(String refId, Date signingTime)
	{
		// For example, refId "ref" with a signing time of 1000 ms after the epoch gives
		// "ref-1000".
		return refId + "-" + signingTime.getTime();
	}

	/**
	 * The element of the signature, to be put into the document (it becomes the signature).
	 */
	public XmlNode getSignatureElement()
	{
		// Before build() this is the placeholder; after build() it is the element that replaced it
		// at the same place.
		return new XmlNode(signature == null ? placeholder : signature.getElement());
	}

	public String getSignatureId()
	{
		return signatureId;
	}

	public Map<String, Queue<String>> getCertificateHashes()
	{
		return certificateHashes;
	}

	public DataTap getDigest()
	{
		return digest;
	}

	/**
	 * Adds a reference to the document (or the part of the uri) that applies the transform, then
	 * the XPath filters, then the canonicalization.
	 *
	 * @param uri the reference's URI ("" for the whole document)
	 * @param idHint the reference's id
	 * @param type the reference's type, or empty for none
	 * @param referenceDigest the digest of the reference (its algorithm)
	 * @throws ParseException if the reference cannot be built (e.g. an XPath filter is no
	 *         expression, or the document has a DTD while DTDs are refused)
	 */
	public void addReference(String uri, String idHint, String type, DataTap referenceDigest, XmlTransform.TransformType transform,
			XPathTransformFilter[] filters) throws ParseException
	{
		try
		{
			// build() adds the signing-time reference, so it always comes first. The order of
			// references is part of the SignedInfo, so the same calls in the same order are needed
			// for a signature value to fit a signature prepared anew.
			build();
			Document doc = signature.getDocument();
			Transforms transforms = new Transforms(doc);
			// The transforms run in this order: the given transform, then the filters, then
			// canonicalization. The order is signed, so changing it changes the digest.
			transforms.addTransform(transform.getUri());
			for (XPathTransformFilter filter : filters)
			{
				XPath2FilterContainer container;
				switch (filter.getTransformMethod())
				{
					case XPathTransformFilter.SUBTRACT:
						container = XPath2FilterContainer.newInstanceSubtract(doc, filter.getXPathExpression());
						break;
					case XPathTransformFilter.UNION:
						container = XPath2FilterContainer.newInstanceUnion(doc, filter.getXPathExpression());
						break;
					// Any method other than subtract or union is treated as intersect.
					default:
						container = XPath2FilterContainer.newInstanceIntersect(doc, filter.getXPathExpression());
						break;
				}
				// Filter expressions may use the prefix "dsig-xpath", bound here to the XPath
				// filter 2 namespace.
				container.setXPathNamespaceContext("dsig-xpath", Transforms.TRANSFORM_XPATH2FILTER);
				transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, container.getElement());
			}
			transforms.addTransform(c14nUri());
			// An empty type is passed as null, so no Type attribute is written.
			signature.addDocument(uri, transforms, digestUri(referenceDigest), idHint, StringUtils.isEmpty(type) ? null : type);
		}
		catch (XMLSecurityException e)
		{
			ParseException parseException = new ParseException("Cannot add the reference '" + uri + "' to the XML signature: " + e.getMessage(), 0);
			parseException.initCause(e);
			throw parseException;
		}
	}

	/**
	 * The SignedInfo of the signature (with the digests of its references) that the signature
	 * value covers: canonicalized, or as it is written.
	 */
	public byte[] getSignedInfoBytes(boolean canonical) throws XMLSecurityException, ParseException, java.io.IOException
	{
		build();
		// The digests are computed on every call over the document as it is now. A change to the
		// document afterwards makes an earlier SignedInfo, and any value signed over it, no longer
		// fit.
		signature.getSignedInfo().generateDigestValues();
		if (canonical)
		{
			return signature.getSignedInfo().getCanonicalizedOctetStream();
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The written form is not canonicalized, so it is not necessarily the byte sequence the
		// signature value covers.
		XMLUtils.outputDOM(signature.getSignedInfo().getElement(), out);
		return out.toByteArray();
	}

	/**
	 * Puts the signature value made over the SignedInfo into the signature, with the signer's
	 * certificate (and its chain, if given).
	 *
	 * @param signatureValue the signature value (an ECDSA value in DER or plain form)
	 * @throws InvalidKeyException if the signer's key is not of the signature's key algorithm or
	 *         not one of the accepted keys
	 */
	public void applySignature(byte[] signatureValue, X509Certificate certificate, X509Certificate[] chain) throws Exception
	{
		build();
		String algorithm = certificate.getPublicKey().getAlgorithm();
		// Java names keys "RSA" or "EC". An EC key is accepted for any key algorithm starting with
		// "ec", such as "ecdsa".
		if (checkPubKeyAlgorithm && !algorithm.equalsIgnoreCase(keyAlgorithm) && !(algorithm.equals("EC") && keyAlgorithm.startsWith("ec")))
		{
			throw new InvalidKeyException("The signer's key is an " + algorithm + " key, not an " + keyAlgorithm + " key.");
		}
		if (certificateHashes != null)
		{
			// The hash is taken over the DER SubjectPublicKeyInfo and formatted as lowercase hex.
			// The comparison ignores case, and every queue of the map is searched regardless of
			// its key. An empty map accepts no key.
			String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded()));
			boolean accepted = certificateHashes.values().stream().anyMatch(hashes -> hashes.stream().anyMatch(hash::equalsIgnoreCase));
			if (!accepted)
			{
				throw new InvalidKeyException("The key of " + certificate.getSubjectX500Principal() + " is not one that may sign.");
			}
		}
		byte[] value = signatureValue;
		// A value starting with the DER sequence tag 0x30 is converted unless it already has the
		// plain length. For P-256 the field is 256 bits, so the size is 32 and the plain length is
		// 64, while a DER value is usually 70 to 72 bytes.
		if (certificate.getPublicKey() instanceof ECPublicKey ecKey && signatureValue.length > 0 && signatureValue[0] == 0x30
				&& signatureValue.length != 2 * ((ecKey.getParams().getCurve().getField().getFieldSize() + 7) / 8))
		{
			// The field size is rounded up to whole bytes: for P-521, (521 + 7) / 8 = 66.
			value = plainEcdsa(signatureValue, (((ECPublicKey) certificate.getPublicKey()).getParams().getCurve().getField().getFieldSize() + 7) / 8);
		}
		// The search starts at the first child, SignedInfo, and takes the first SignatureValue
		// among its siblings.
		Element valueElement = (Element) XMLUtils.selectDsNode(signature.getElement().getFirstChild(), Constants._TAG_SIGNATUREVALUE, 0);
		valueElement.setTextContent(Base64.getEncoder().encodeToString(value));
		// The signer's certificate is added before the chain, and the chain is added without the
		// signer.
		signature.addKeyInfo(certificate);
		if (chain != null)
		{
			for (X509Certificate issuer : chain)
			{
				if (!issuer.equals(certificate))
				{
					signature.addKeyInfo(issuer);
				}
			}
		}
	}

	/** Builds the signature in the place of the element put into the document, once. */
	private void build() throws ParseException
	{
		// Built only once. Later calls reuse the signature, so the signing-time property and its
		// reference exist exactly once.
		if (signature != null)
		{
			return;
		}
		Document doc = placeholder.getOwnerDocument();
		// The DTD is checked before anything in the document is changed.
		if (dtdCheck && doc.getDoctype() != null)
		{
			throw new ParseException("The XML document has a DTD; it is not signed.", 0);
		}
		try
		{
			// The default prefix is static for all of Santuario in this JVM. It is set right
			// before construction so that this signature gets its own prefix.
			ElementProxy.setDefaultPrefix(DS, prefix);
			signature = new org.apache.xml.security.signature.XMLSignature(doc, "", signatureUri(), c14nUri());
			signature.setId(signatureId);
			Node parent = placeholder.getParentNode();
			// replaceChild keeps the position where the caller put the placeholder.
			parent.replaceChild(signature.getElement(), placeholder);

			// the signing time as a signed property of the signature
			String propertiesId = "SignatureProperties-" + refIdHint;
			SignatureProperties properties = new SignatureProperties(doc);
			properties.setId(propertiesId);
			SignatureProperty property = new SignatureProperty(doc, "#" + signatureId);
			Element time = doc.createElementNS(SIGNING_TIME_NS, "xades:SigningTime");
			// The time is written as an instant in UTC with a "Z" suffix. Its text is digested
			// through the properties reference.
			time.setTextContent(DateTimeFormatter.ISO_INSTANT.format(signingTime.toInstant()));
			property.appendChild(time);
			properties.addSignatureProperty(property);
			ObjectContainer object = new ObjectContainer(doc);
			object.appendChild(properties.getElement());
			signature.appendObject(object);
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(c14nUri());
			// This reference uses the signature's own digest, not that of any document reference.
			signature.addDocument("#" + propertiesId, transforms, digestUri(digest), null, Constants.SignatureSpecNS + "SignatureProperties");
		}
		catch (XMLSecurityException e)
		{
			// The field is reset so that a later call attempts the build again.
			signature = null;
			ParseException parseException = new ParseException("Cannot build the XML signature: " + e.getMessage(), 0);
			parseException.initCause(e);
			throw parseException;
		}
	}

	private String c14nUri()
	{
		return exclusiveC14n ? Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS : Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
	}

	private static String digestUri(DataTap tap)
	{
		switch (HashInfo.Algorithm.of(tap.getAlgorithm()))
		{
			case SHA1:
				return org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
			case SHA384:
				return org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384;
			case SHA512:
				return org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512;
			// Any other algorithm falls back to SHA-256.
			default:
				return org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256;
		}
	}

	private String signatureUri()
	{
		// Any key algorithm not starting with "ec" gets RSA.
		boolean ec = keyAlgorithm.startsWith("ec");
		switch (HashInfo.Algorithm.of(digest.getAlgorithm()))
		{
			case SHA1:
				return ec ? org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA1
						: org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
			case SHA384:
				return ec ? org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA384
						: org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384;
			case SHA512:
				return ec ? org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA512
						: org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512;
			default:
				return ec ? org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256
						: org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
		}
	}

	/** An ECDSA signature value in DER (a sequence of r and s) as r and s of the field size each. */
	private static byte[] plainEcdsa(byte[] der, int size)
	{
		ASN1Sequence sequence = ASN1Sequence.getInstance(der);
		byte[] plain = new byte[2 * size];
		for (int i = 0; i < 2; i++)
		{
			BigInteger part = ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue();
			// toByteArray may add a leading zero sign byte, for example 33 bytes for a 32-byte r.
			// Only the last size bytes are kept, and shorter values are padded with leading zeros.
			// For example, a 31-byte r gets one zero byte first.
			byte[] bytes = part.toByteArray();
			int length = Math.min(bytes.length, size);
			System.arraycopy(bytes, bytes.length - length, plain, (i + 1) * size - length, length);
		}
		return plain;
	}
}
