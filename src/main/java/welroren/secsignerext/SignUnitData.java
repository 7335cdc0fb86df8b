package welroren.secsignerext;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import welroren.secsignersigg.AbstractCard;
import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.SignRequest;
import welroren.secsignersigg.SignUnit;
import welroren.secsignersigg.SignUnitDocuments;
import welroren.secsignersigg.SignUnitFactory;
import welroren.secsignersigg.SignedDataWrapper;
import welroren.secsignersigg.VerificationReport;

/**
 * <p>A sign unit of the signature dialog's session (a card or a soft key): it makes CMS signatures
 * (RFC 5652; detached, or enveloping for format 1 and .p7m) with its key, with the signing time
 * and the signer's certificate, and adds them as a further signer to a signature given before.
 * Each new signature is checked before it is handed back.
 */
public abstract class SignUnitData implements SignUnit
{
	/**
	 * Shared by all units, so ids are unique within the JVM, start at 1 and follow creation order.
	 */
	private static final AtomicLong IDS = new AtomicLong();

	private final long id = IDS.incrementAndGet();

	/**
	 * Volatile so a cancel from another thread is seen by the signing loop.
	 */
	private volatile boolean cancelled;

	private volatile byte[] signParameters;

	@Override
	public long getId()
	{
		return id;
	}

	/**
	 * @return the name the unit is shown with
	 */
	public abstract String getName();

	/**
	 * @return where the card of a card unit is, null for other units
	 */
	public CardInfo getCardInfo()
	{
		return null;
	}

	@Override
	public AbstractCard getCardType()
	{
		return null;
	}

	@Override
	public Certificate getAuthenticationCertificate() throws ConfigException
	{
		return null;
	}

	@Override
	public Certificate getEncryptionCertificate() throws ConfigException
	{
		return null;
	}

	@Override
	public Certificate[] getSignerCertificates() throws ConfigException
	{
		Certificate certificate = getSignatureCertificate();
		// An empty array makes sign refuse with 2010.
		return null == certificate ? new Certificate[0] : new Certificate[] { certificate };
	}

	/**
	 * @return whether the unit makes signatures that can carry attribute certificates
	 */
	public boolean isEsspAvailable()
	{
		return true;
	}

	/**
	 * @return whether the key is unlocked by a PIN at each signing
	 */
	public boolean isPinRequired()
	{
		return false;
	}

	public int getMinPinLength()
	{
		return 0;
	}

	public int getMaxPinLength()
	{
		return Integer.MAX_VALUE;
	}

	/**
	 * @return what unlocks the key at the next signing (the PIN the user entered), or null
	 */
	public byte[] getSignParameters()
	{
		return signParameters;
	}

	public void setSignParameters(byte[] signParameters)
	{
		this.signParameters = signParameters;
	}

	/**
	 * Releases what the unit holds (a card's connection).
	 */
	public void release()
	{
		Log.debug("Sign unit " + id + " released.");
	}

	/**
	 * @param algorithm      the JCA name of the signature algorithm, e.g. SHA256withECDSA
	 * @param signParameters what unlocks the key, or null
	 * @param securePinEntry whether the PIN is entered at the reader
	 * @return the signer of the unit's key
	 */
	protected abstract ContentSigner createContentSigner(String algorithm, byte[] signParameters, boolean securePinEntry) throws ConfigException;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Lets the unit sign again after a cancel.
	 */
	public void clearCancel()
	{
		cancelled = false;
	}

	@Override
	public void sign(SignRequest[] requests, byte[] signParameters, Certificate[] signerCertificates, SignUnitDocuments documents, boolean securePinEntry)
		throws ConfigException
	{
		// Null means the unit's own certificates; chain[0] is always the signer's certificate.
		Certificate[] chain = null == signerCertificates ? getSignerCertificates() : signerCertificates;
		if (chain.length == 0)
		{
			throw new ConfigException(2010, "The sign unit " + getName() + " has no certificate to sign with.");
		}
		for (int i = 0; i < requests.length; i++)
		{
			// Checked before each request: a request already being signed is finished, and the
			// requests signed before keep their signatures.
			if (cancelled)
			{
				throw new ConfigException(2011, "The signing with " + getName() + " was cancelled.");
			}
			sign(requests[i], signParameters, chain, null == documents ? null : documents.getAttributeCertificates(), securePinEntry);
			if (null != documents)
			{
				// Reports the count of requests done, 1 to requests.length.
				documents.reportProgress(i + 1);
			}
		}
	}

	private void sign(SignRequest request, byte[] signParameters, Certificate[] chain, List<byte[]> attributeCertificates, boolean securePinEntry)
		throws ConfigException
	{
		int format = request.getSignatureFormatType();
		// Only formats 0, 1 and 5 are made; format 1 is enveloping.
		if (format != 0 && format != 1 && format != 5)
		{
			throw new ConfigException(2010, "The sign unit " + getName() + " makes no signatures of format " + format + ".");
		}
		// The requested certificate must equal the signer's certificate byte for byte in DER.
		if (null != request.getCertificate() && !Arrays.equals(request.getCertificate(), chain[0].getEncoded()))
		{
			throw new ConfigException(2012, "The sign unit " + getName() + " does not hold the certificate the signature is to be made with.");
		}
		Log.info(request.getApplicationName() + " (" + request.getApplicationVersion() + ") signs " + request.getDocumentFileName() + " with "
			+ getName() + ".");
		boolean enveloping = request.isP7mFormat() || format == 1;
		try
		{
			// Document bytes are used when present; the stream's file only when there are no
			// bytes.
			CMSTypedData content = null != request.getDocument() || null == request.getDocumentStream() ? new CMSProcessableByteArray(request.getDocument())
				: new CMSProcessableFile(request.getDocumentStream().getFile());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			X509Certificate signer = chain[0].getCertificate();
			ContentSigner contentSigner = createContentSigner(algorithm(request.getHashAlgorithm(), signer, request.isPssPadding()), signParameters,
				securePinEntry);
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, signer));
			if (request.getIncludeSignersCertificate())
			{
				List<X509Certificate> certificates = new ArrayList<>();
				for (Certificate certificate : chain)
				{
					certificates.add(certificate.getCertificate());
				}
				generator.addCertificates(new JcaCertStore(certificates));
			}
			if (null != attributeCertificates && !attributeCertificates.isEmpty())
			{
				List<X509AttributeCertificateHolder> holders = new ArrayList<>();
				for (byte[] attributeCertificate : attributeCertificates)
				{
					holders.add(new X509AttributeCertificateHolder(attributeCertificate));
				}
				generator.addAttributeCertificates(new CollectionStore<>(holders));
			}
			if (null != request.getOldSignature())
			{
				// The returned value replaces the enveloping chosen above once an old signature is
				// added.
				enveloping = SignUnitFactory.addOldSignature(generator, request.getOldSignature());
			}
			CMSSignedData signature = generator.generate(content, enveloping);
			request.setSignature(signature.getEncoded("DER"));
			// The new signature is verified before the request gets its report; a failure throws
			// 2014.
			request.addVerificationReport(check(new SignedDataWrapper(signature), request.readDocument()));
		}
		catch (RuntimeOperatorException e)
		{
			// A ConfigException wrapped as the cause, such as a wrong PIN, is rethrown as is so
			// its code reaches the caller.
			throw e.getCause() instanceof ConfigException ? (ConfigException) e.getCause()
				: new ConfigException(2013, "The sign unit " + getName() + " cannot sign: " + e.getMessage(), e);
		}
		catch (CMSException | OperatorCreationException | CertificateEncodingException | IOException e)
		{
			throw new ConfigException(2013, "Cannot make the signature of " + request.getDocumentFileName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the JCA name of the signature algorithm of the hash (e.g. SHA-256) and the
	 *         certificate's key
	 */
	private static String algorithm(String hashAlgorithm, X509Certificate certificate, boolean pss)
	{
		// The default is SHA-256; the hyphen is dropped, so "SHA-384" with an EC key gives
		// SHA384withECDSA.
		String hash = (null == hashAlgorithm ? "SHA-256" : hashAlgorithm).replace("-", "");
		String key = certificate.getPublicKey().getAlgorithm();
		if ("RSA".equals(key))
		{
			// With PSS an RSA key gives e.g. SHA256withRSAandMGF1.
			return hash + (pss ? "withRSAandMGF1" : "withRSA");
		}
		// Other key types give "with" and the key's name, e.g. SHA256withDSA for a DSA key.
		return hash + ("EC".equals(key) ? "withECDSA" : "with" + key);
	}

	/**
	 * Checks the new signature (the last signer) before it is handed back.
	 *
	 * @throws ConfigException if it does not verify
	 */
	private VerificationReport check(SignedDataWrapper signature, byte[] document) throws ConfigException
	{
		// The new signer is added last, so with one old signer the new one has index 1.
		int signer = signature.getSignerCount() - 1;
		try
		{
			Certificate certificate = signature.getSignerCertificate(signer);
			// The document is passed only for a detached signature, which carries no content of
			// its own.
			if (!signature.verify(signer, null == signature.getContent() ? document : null))
			{
				throw new ConfigException(2014, "The new signature of " + getName() + " does not verify.");
			}
			VerificationReport report = new VerificationReport(signer, certificate.getSubject().getDistinguishedName(), signature.getSigningTime(signer));
			report.note("The new signature verifies with the certificate of " + certificate.getSubject().getDistinguishedName() + ".");
			return report;
		}
		catch (CertificateException e)
		{
			throw new ConfigException(2014, "The new signature of " + getName() + " does not carry its certificate.", e);
		}
	}
}
