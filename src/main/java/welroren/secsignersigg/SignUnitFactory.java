package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.cryptolib.SoftKey;
import welroren.pdf.formfield.PDFFormFieldDataItem;
import welroren.secpki.bo.SoftSignUnit;

/**
 * <p>Opens the server's sign units and signs with them: the soft keys of soft sign units (of a
 * user, a group's seal or the org's seal, a password-protected PKCS #12 or PKCS #8 key) and soft
 * keys a request brings along. A sign unit makes CMS signatures (RFC 5652, with the signing
 * certificate, ESS signing-certificate-v2) over a document or its hash, detached or enveloping,
 * or as a further signer to a signature given before, and PDF signatures (PAdES) with their
 * visible annotation. The server has no card readers: a request that names no soft sign unit
 * finds none.
 */
public class SignUnitFactory
{
	private final RequestContext requestContext;

	SignUnitFactory(RequestContext requestContext)
	{
		this.requestContext = requestContext;
	}

	/**
	 * Opens a soft sign unit with the password it keeps.
	 *
	 * @throws ParameterException if the unit is inactive or its key cannot be opened
	 */
	public SealSigner open(SoftSignUnit unit, Connection connection) throws ParameterException
	{
		if (Boolean.FALSE.equals(unit.getActive()))
		{
			throw new ParameterException(2, false, "The sign unit " + unit.getId() + " is not active.");
		}
		if (unit.isEncrPasswordEncrypted())
		{
			throw new ParameterException(2, false, "The password of the sign unit " + unit.getId()
				+ " is encrypted with the master password, which is not available here.");
		}
		return openKey(unit.getKeyBytes(), unit.getEncrPassword(), null == unit.getCertificate() ? null : new byte[][] { unit.getCertificate() });
	}

	/**
	 * Opens a soft key that a request brings along (PKCS #12 with its certificate chain).
	 *
	 * @throws ParameterException if the key cannot be opened with the password
	 */
	public SealSigner open(byte[] softKey, String password, Connection connection) throws ParameterException
	{
		return openKey(softKey, password, null);
	}

	private SealSigner openKey(byte[] softKey, String password, byte[][] certificate) throws ParameterException
	{
		if (null == softKey || null == password)
		{
			throw new ParameterException(2002, false, "The soft key or its password is missing.");
		}
		try
		{
			SoftKey key = new SoftKey(softKey, null);
			PrivateKey privateKey = key.unlock(password);
			byte[][] chain = key.getCertificateChain(password);
			if (null == chain || chain.length == 0)
			{
				chain = certificate;
			}
			if (null == chain || chain.length == 0)
			{
				throw new ParameterException(2, false, "The soft key has no certificate.");
			}
			X509Certificate[] certificates = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++)
			{
				certificates[i] = new X509Cert(chain[i]).getCertificate();
			}
			return new SoftKeySealSigner(privateKey, certificates);
		}
		catch (GeneralSecurityException e)
		{
			throw new ParameterException(2002, false, "The soft key cannot be opened: " + e.getMessage());
		}
	}

	/**
	 * Finds the sign unit of the request and opens it: the sign unit named by its id, else the
	 * active soft sign unit of the user (his seal with useSeal), of a member of the group, else with
	 * useSeal the org's active seal.
	 *
	 * @return the opened unit, or null if there is none
	 * @throws ParameterException if the named unit is not one of the org's
	 */
	public SealSigner find(Long userId, Long userGroupId, Long orgId, Boolean useSeal, Long signUnitId, Connection connection)
		throws ParameterException, SQLException
	{
		SoftSignUnitDao dao = new SoftSignUnitDao(requestContext, DbContext.current());
		SoftSignUnit unit = null;
		if (null != signUnitId)
		{
			unit = dao.findById(signUnitId, connection);
			if (null == unit || (null != orgId && !orgId.equals(unit.getOrgId())))
			{
				throw new ParameterException(2, false, "The sign unit " + signUnitId + " is not one of org " + orgId + ".");
			}
		}
		else
		{
			SoftSignUnit pattern = new SoftSignUnit();
			pattern.setOrgId(orgId);
			pattern.setActive(Boolean.TRUE);
			boolean seal = Boolean.TRUE.equals(useSeal);
			if (seal)
			{
				pattern.setIsSeal(Boolean.TRUE);
			}
			List<Long> users = new java.util.ArrayList<>();
			users.add(userId);
			if (null == userId && null != userGroupId)
			{
				users.addAll(0, List.of(new UserGroupDao2(requestContext, DbContext.current()).findUserIds(userGroupId, connection)));
			}
			for (Long user : users)
			{
				pattern.setUserIdId(user);
				for (SoftSignUnit found : null == user && !seal ? List.<SoftSignUnit>of() : dao.find(pattern, connection))
				{
					if (null == unit && (seal || !Boolean.TRUE.equals(found.getIsSeal())))
					{
						unit = found;
					}
				}
			}
		}
		if (null == unit)
		{
			Log.info("No soft sign unit of user " + userId + ", group " + userGroupId + (Boolean.TRUE.equals(useSeal) ? " (seal)" : "")
				+ " in org " + orgId + ".");
			return null;
		}
		return open(unit, connection);
	}

	/**
	 * Signs the requests with the sign unit (see {@link #sign(SealSigner, SignRequest, Date, boolean,
	 * SignUnitDocuments)}).
	 *
	 * @param signer                   the opened unit; null if none was found
	 * @param allowPseudonym           whether the unit's certificate may be a pseudonym's
	 * @param waitForCardAndPinSeconds how long to wait for a card and its PIN; -1 not to wait
	 * @throws ParameterException if there is no unit (code 2), its certificate is a pseudonym's
	 *                            that is not allowed (322), or a signature cannot be made
	 */
	public void sign(SignRequest[] requests, SealSigner signer, Long signUnitId, Long userId, Long userGroupId, Boolean useSeal,
		boolean allowPseudonym, boolean incrementalUpdate, int waitForCardAndPinSeconds, Connection connection) throws ParameterException
	{
		if (null == signer)
		{
			throw new ParameterException(2, false, "No sign unit found for user " + userId + ", group " + userGroupId
				+ (null == signUnitId ? "" : ", sign unit " + signUnitId) + (Boolean.TRUE.equals(useSeal) ? " (seal)" : "")
				+ (waitForCardAndPinSeconds < 0 ? "" : "; the server has no card reader to wait " + waitForCardAndPinSeconds + " s for a card"));
		}
		X509Certificate certificate = signer.getCertificateChain()[0];
		if (!allowPseudonym && null != new X509Cert(certificate).getSubject().getAttribute(BCStyle.PSEUDONYM.getId()))
		{
			throw new ParameterException(322, false, "The certificate of the sign unit is a pseudonym's: " + certificate.getSubjectX500Principal());
		}
		for (SignRequest request : requests)
		{
			try
			{
				signer.sign(request, null, incrementalUpdate, null);
			}
			catch (ConfigException e)
			{
				throw new ParameterException(e.getCode() == 0 ? 2011 : e.getCode(), false,
					"Cannot sign '" + request.getDocumentFileName() + "': " + e.getMessage());
			}
			Log.info("Signed '" + request.getDocumentFileName() + "' for org " + request.getOrgId() + " with the " + signer
				+ (null == request.getRequestStartedByUserIdId() ? "" : ", started by user " + request.getRequestStartedByUserIdId()) + ".");
		}
	}

	/**
	 * Signs the request's document with the unit and sets the signature in the request: for a PDF
	 * request (format 3) the signed PDF document, its form fields filled and its annotations placed;
	 * else a CMS signature over the document or its hash (the request's hash algorithm, else the
	 * strongest hash given), enveloping the document for format 1 and .p7m requests, and adding a
	 * signer to the request's old signature if it has one. Each new signature is verified.
	 *
	 * @throws ConfigException if the signature cannot be made (e.g. XML and TIFF signatures, which
	 *                         the server's units do not make)
	 */
	static void sign(SealSigner signer, SignRequest request, Date signingTime, boolean incrementalUpdate, SignUnitDocuments documents)
		throws ConfigException
	{
		int format = request.getSignatureFormatType();
		if (format == 4 || format == 6)
		{
			throw new ConfigException(2010, "The server's sign units make no signatures of format " + format + " (XML, TIFF).");
		}
		Date time = null == signingTime ? new Date() : signingTime;
		try
		{
			if (format == 3)
			{
				signPdf(signer, request, time, incrementalUpdate);
			}
			else
			{
				request.setSignature(cms(signer, request, time));
			}
		}
		catch (IOException | GeneralSecurityException | CMSException | OperatorCreationException | ParseException | PdfException e)
		{
			throw new ConfigException(2013, "Cannot make the signature of '" + request.getDocumentFileName() + "': " + e.getMessage(), e);
		}
		catch (RuntimeOperatorException e)
		{
			throw new ConfigException(2013, "The sign unit cannot sign '" + request.getDocumentFileName() + "': " + e.getMessage(), e);
		}
		if (null != documents)
		{
			documents.reportProgress(1);
		}
	}

	private static void signPdf(SealSigner signer, SignRequest request, Date time, boolean incrementalUpdate)
		throws IOException, GeneralSecurityException, CMSException, OperatorCreationException, ParseException, ConfigException, PdfException
	{
		PdfContext pdf = new PdfContext(request.readDocument());
		try
		{
			pdf.setDescription(request.getDocumentFileName());
			PDFFormFieldDataItem[] fields = null;
			if (null != request.getPdfFormFields())
			{
				fields = new PDFFormFieldDataItem[request.getPdfFormFields().length];
				for (int i = 0; i < fields.length; i++)
				{
					fields[i] = new PDFFormFieldDataItem();
					fields[i].setName(request.getPdfFormFields()[i].getName());
					fields[i].setValue(request.getPdfFormFields()[i].getValue());
				}
			}
			byte[] covered = pdf.getContentToSign(0, time, request.getPDFAnnotations(), fields, incrementalUpdate, request.isPdfFormFieldsReadOnly());
			SignRequest cms = new SignRequest(covered, null);
			cms.setHashAlgorithm(request.getHashAlgorithm());
			cms.setPssPadding(request.isPssPadding());
			cms.setIncludeSignersCertificate(true);
			cms.setIncludeSigningTime(request.isIncludeSigningTime());
			pdf.setSignatureBytes(cms(signer, cms, time));
			request.setSignature(pdf.getSignedBytes());
			if (request.isPdfAComplianceRequired() && !pdf.declaresPdfA())
			{
				request.setNonPDFAComplianceDetails("The document '" + request.getDocumentFileName() + "' declares no PDF/A conformance.");
			}
		}
		finally
		{
			pdf.close(false);
		}
	}

	/**
	 * A CMS signature of the request's document or hash, verified.
	 */
	private static byte[] cms(SealSigner signer, SignRequest request, Date time)
		throws IOException, GeneralSecurityException, CMSException, OperatorCreationException, ConfigException, ParseException
	{
		X509Certificate[] chain = signer.getCertificateChain();
		X509Certificate certificate = chain[0];
		DocHashCollection hashes = request.getDocumentHashes();
		String algorithm = null != request.getHashAlgorithm() ? HashInfo.Algorithm.of(request.getHashAlgorithm()).getName()
			: null == hashes ? "SHA-256" : strongest(hashes);
		byte[] document = null == hashes ? request.readDocument() : null;
		byte[] hash = null == hashes ? null : hashes.getHash(algorithm);
		if (null == document && null == hash)
		{
			throw new ConfigException(320, "Neither the document nor its " + algorithm + " hash is given for '" + request.getDocumentFileName() + "'.");
		}
		boolean enveloping = request.isP7mFormat() || request.getSignatureFormatType() == 1;
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		ContentSigner contentSigner = signer.createContentSigner(algorithm, request.isPssPadding());
		generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(null == hash ? digests : fixed(digests, hash))
			.setSignedAttributeGenerator(signedAttributes(certificate, algorithm, time, request.isIncludeSigningTime()))
			.build(contentSigner, new X509CertificateHolder(certificate.getEncoded())));
		if (request.getIncludeSignersCertificate())
		{
			generator.addCertificates(new JcaCertStore(List.of(chain)));
		}
		if (null != request.getOldSignature())
		{
			enveloping = addOldSignature(generator, request.getOldSignature());
		}
		if (enveloping && null == document)
		{
			throw new ConfigException(320, "The signature of '" + request.getDocumentFileName() + "' cannot envelop a document given by its hash.");
		}
		CMSTypedData content = null == document ? new CMSAbsentContent() : new CMSProcessableByteArray(document);
		CMSSignedData signature = generator.generate(content, enveloping);
		SignedDataWrapper check = new SignedDataWrapper(signature);
		check.addCertificate(new X509Cert(certificate));
		int signerNo = check.getSignerCount() - 1;
		boolean valid = null != document ? check.verify(signerNo, enveloping ? null : document) : check.verifyHash(signerNo, hash);
		if (!valid)
		{
			throw new ConfigException(2014, "The new signature of '" + request.getDocumentFileName() + "' does not verify.");
		}
		return signature.getEncoded("DER");
	}

	/**
	 * Adds the signers of the old signature (and its certificates, CRLs and attribute certificates)
	 * to the generator, whose signature is then a further signer's of the same document.
	 *
	 * @return whether the old signature envelops its document
	 */
	public static boolean addOldSignature(CMSSignedDataGenerator generator, byte[] oldSignature) throws CMSException
	{
		CMSSignedData old = new CMSSignedData(oldSignature);
		generator.addSigners(old.getSignerInfos());
		generator.addCertificates(old.getCertificates());
		generator.addCRLs(old.getCRLs());
		generator.addAttributeCertificates(old.getAttributeCertificates());
		return null != old.getSignedContent();
	}

	/** The strongest of the hashes given. */
	private static String strongest(DocHashCollection hashes)
	{
		HashInfo.Algorithm[] order = { HashInfo.Algorithm.SHA512, HashInfo.Algorithm.SHA384, HashInfo.Algorithm.SHA256, HashInfo.Algorithm.SHA224,
			HashInfo.Algorithm.SHA1 };
		for (HashInfo.Algorithm algorithm : order)
		{
			if (null != hashes.getHash(algorithm.getName()))
			{
				return algorithm.getName();
			}
		}
		return "SHA-256";
	}

	/**
	 * Digest calculators that give the hash already made (of the document signed by hash).
	 */
	private static DigestCalculatorProvider fixed(DigestCalculatorProvider digests, byte[] hash)
	{
		return new DigestCalculatorProvider()
		{
			@Override
			public DigestCalculator get(AlgorithmIdentifier algorithm) throws OperatorCreationException
			{
				AlgorithmIdentifier identifier = digests.get(algorithm).getAlgorithmIdentifier();
				return new DigestCalculator()
				{
					@Override
					public AlgorithmIdentifier getAlgorithmIdentifier()
					{
						return identifier;
					}

					@Override
					public OutputStream getOutputStream()
					{
						return OutputStream.nullOutputStream();
					}

					@Override
					public byte[] getDigest()
					{
						return hash.clone();
					}
				};
			}
		};
	}

	/**
	 * The signed attributes: content type, message digest, the signing time (where asked for) and
	 * the signing certificate (ESS signing-certificate-v2 with its hash).
	 */
	private static CMSAttributeTableGenerator signedAttributes(X509Certificate certificate, String algorithm, Date time, boolean withTime)
		throws CertificateException, IOException
	{
		Digest certificateHash = new Digest("SHA-256");
		certificateHash.update(certificate.getEncoded());
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
			new DERSet(new SigningCertificateV2(new ESSCertIDv2(certificateHash.getHash())))));
		if (withTime)
		{
			attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time))));
		}
		DefaultSignedAttributeTableGenerator defaults = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));
		return parameters -> withTime ? defaults.getAttributes(parameters) : defaults.getAttributes(parameters).remove(CMSAttributes.signingTime);
	}
}
