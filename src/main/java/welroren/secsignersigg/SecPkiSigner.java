package welroren.secsignersigg;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>A sign unit that has documents sealed at the SecPKI seal server instead of signing them
 * itself: the server makes detached CAdES seals over the documents' SHA-256 hashes with the seal
 * configuration of the client. The user logs in (in the browser) when the server asks for it.
 * Each seal is verified and its certificate checked against the context before it is handed back.
 */
public class SecPkiSigner implements SignUnit
{
	/** Negative numbers, apart from those of the local sign units. */
	private static final AtomicLong IDS = new AtomicLong();

	/**
	 * The first instance gets -1, the next -2, and so on, so the ids of these units stay distinct
	 * from each other within the JVM.
	 */
	private final long id = IDS.decrementAndGet();

	private final SecPkiSealClient client;

	private final SignContext context;

	private volatile boolean cancelled;

	public SecPkiSigner(SecPkiSealClient client, SignContext context)
	{
		this.client = client;
		this.context = context;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public AbstractCard getCardType()
	{
		// There is no card; the seal is made by the server.
		return null;
	}

	@Override
	public Certificate getSignatureCertificate() throws ConfigException
	{
		Certificate[] chain = getSignerCertificates();
		// The seal certificate is the first certificate of the kept chain; an empty chain gives
		// null.
		return chain.length == 0 ? null : chain[0];
	}

	@Override
	public Certificate getAuthenticationCertificate()
	{
		return null;
	}

	@Override
	public Certificate getEncryptionCertificate()
	{
		return null;
	}

	/**
	 * @return the chain of the seal certificate (fetched with a first seal and kept)
	 */
	@Override
	public Certificate[] getSignerCertificates() throws ConfigException
	{
		return client.getSealCertificates();
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void sign(SignRequest[] requests, byte[] signParameters, Certificate[] signerCertificates, SignUnitDocuments documents, boolean securePinEntry)
		throws ConfigException
	{
		// Cancelling is checked only here, before anything is sent; a cancel during a running
		// request does not stop it.
		if (cancelled)
		{
			throw new ConfigException(2011, "The sealing was cancelled.");
		}
		DocumentToSeal[] toSeal = new DocumentToSeal[requests.length];
		for (int i = 0; i < requests.length; i++)
		{
			// Any format other than 0 is refused before the first document is read, so one such
			// request fails the whole batch.
			if (requests[i].getSignatureFormatType() != 0)
			{
				throw new ConfigException(2010, "The seal server makes detached seals only, not of format " + requests[i].getSignatureFormatType() + ".");
			}
			try
			{
				byte[] document = requests[i].readDocument();
				DocumentSlot slot = new DocumentSlot();
				// Names are 1-based ("document-1" for index 0), and the slot and its document
				// carry the same name.
				slot.setName("document-" + (i + 1));
				slot.setHash(MessageDigest.getInstance("SHA-256").digest(document));
				toSeal[i] = new DocumentToSeal(document, "document-" + (i + 1));
				toSeal[i].setSignatures(List.of(slot));
			}
			catch (IOException | NoSuchAlgorithmException e)
			{
				throw new ConfigException(2013, "Cannot hash " + requests[i].getDocumentFileName() + ": " + e.getMessage(), e);
			}
		}
		// All documents go to the server in one call, which fills the sealed data into each
		// document's single slot.
		seal(toSeal);
		for (int i = 0; i < requests.length; i++)
		{
			byte[] sealed = toSeal[i].getSignatures().get(0).getSealedData();
			requests[i].setSignature(sealed);
			requests[i].addVerificationReport(check(SignedDataParser.parse(sealed), toSeal[i].getContent()));
			if (null != documents)
			{
				// Progress is the count of documents checked so far: 1 after the first.
				documents.reportProgress(i + 1);
			}
		}
	}

	/**
	 * Has the documents sealed; without a login (or with an expired one) the user logs in once and
	 * the sealing is tried again.
	 */
	private void seal(DocumentToSeal[] toSeal) throws ConfigException
	{
		try
		{
			try
			{
				client.sealDocuments(toSeal);
			}
			catch (ConfigException e)
			{
				// Any ConfigException from the first attempt is taken as a missing or expired
				// login; after login there is one retry, and its failure is passed on.
				Log.info("Sealing needs a login at SecPKI: " + e.getMessage());
				client.login();
				client.sealDocuments(toSeal);
			}
		}
		catch (ParseException e)
		{
			// A ParseException from either attempt ends up as code 2013.
			throw new ConfigException(2013, "The seal server's answer cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Verifies the seal and checks its certificate against the context.
	 */
	private VerificationReport check(SignedDataWrapper seal, byte[] document) throws ConfigException
	{
		try
		{
			// A CertificateException from here or from verify becomes code 2014.
			Certificate certificate = seal.getSignerCertificate(0);
			if (!seal.verify(0, document))
			{
				throw new ConfigException(2014, "The seal of the seal server does not verify.");
			}
			VerificationReport report = new VerificationReport(0, certificate.getSubject().getDistinguishedName(), seal.getSigningTime(0));
			List<Certificate> carried = new ArrayList<>();
			// The kept chain is passed along as the certificates the seal carries, for building
			// the path.
			for (Certificate known : getSignerCertificates())
			{
				carried.add(known);
			}
			List<String> errors = context.validate(certificate, carried.toArray(new Certificate[0]));
			if (errors.isEmpty())
			{
				// Validation errors do not throw: each is recorded as a doubt, and the report is
				// still returned.
				report.note("The seal certificate leads to a trusted certificate.");
			}
			errors.forEach(report::doubt);
			return report;
		}
		catch (CertificateException e)
		{
			throw new ConfigException(2014, "The seal does not carry its certificate.", e);
		}
	}
}
