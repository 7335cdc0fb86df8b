package welroren.secsignersigg;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.swing.JFileChooser;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import welroren.secsignerext.CertificateStore;
import welroren.secsignerext.HttpConfig;
import welroren.secsignerext.SignSession;
import welroren.secsignerext.SignSettings;

/**
 * <p>The desktop signer's signature manager: its options and the dialog session of its
 * processes, the certificates it trusts and knows, and the verification of signatures. A
 * manager that is not interactive (a batch run) saves files where they are proposed instead of
 * asking the user.
 */
public class SignatureManager
{
	/**
	 * One BouncyCastle provider serves all managers; it is handed out by getCryptoProvider and not
	 * registered with java.security.Security here.
	 */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	private final SignOptions options;

	private final SignSession session;

	private final DialogFactory dialogFactory;

	private final Component parent;

	private final boolean interactive;

	private final CertificateStore certificateStore;

	private final List<byte[]> interactiveParameters = new ArrayList<>();

	private String sourceUrl;

	/**
	 * @param dataPath      the directory of the user's data
	 * @param dialogFactory makes the dialogs of the signer
	 * @param parent        the component the dialogs belong to, or null
	 * @param interactive   whether the user is asked where files are saved
	 */
	public SignatureManager(SignOptions options, SignSettings settings, String dataPath, DialogFactory dialogFactory, Component parent, boolean interactive)
	{
		this.options = options;
		this.dialogFactory = dialogFactory;
		this.session = new SignSession(settings, dialogFactory, dataPath);
		this.parent = parent;
		this.interactive = interactive;
		// The known certificates are read once when the manager is made; no directory gives an
		// empty store.
		this.certificateStore = null == options.getCertificateStoreDirectory() ? new CertificateStore(List.of())
			: CertificateStore.fromDirectory(new File(options.getCertificateStoreDirectory()));
	}

	/**
	 * @return the version of the signer (of its jar), "development" when it runs from classes
	 */
	public static String getVersion()
	{
		String version = SignatureManager.class.getPackage().getImplementationVersion();
		// The manifest's Implementation-Version is null when running from classes or when the jar
		// names none.
		return null == version ? "development" : version;
	}

	public SignOptions getSignOptions()
	{
		return options;
	}

	public SignSession getSession()
	{
		return session;
	}

	public DialogFactory getDialogFactory()
	{
		return dialogFactory;
	}

	public Component getParentComponent()
	{
		return parent;
	}

	/**
	 * @return whether the manager serves the archive client (not the signer)
	 */
	public boolean isArchiveClient()
	{
		return options.isArchiveClient();
	}

	/**
	 * @return the security provider of the signer's cryptography
	 */
	public Provider getCryptoProvider()
	{
		return PROVIDER;
	}

	/**
	 * @return the URL the documents were loaded from, or null
	 */
	public String getSourceUrl()
	{
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl)
	{
		this.sourceUrl = sourceUrl;
	}

	/**
	 * Adds a parameter the calling application hands to the signer's processes.
	 */
	public void addInteractiveParameter(byte[] parameter)
	{
		// Parameters keep their order and duplicates; getInteractiveParameters returns this very
		// list, so changes through it show here.
		interactiveParameters.add(parameter);
	}

	public List<byte[]> getInteractiveParameters()
	{
		return interactiveParameters;
	}

	/**
	 * @return the certificates signatures must lead to, as the trust directory holds them now
	 */
	public TrustAnchors getTrustStore()
	{
		Map<String, X509Cert> trusted = new HashMap<>();
		// The trust directory is read anew on each call, so verifying a signature with several
		// signers reads it once per signer.
		CertificateStore anchors = null == options.getTrustDirectory() ? new CertificateStore(List.of())
			: CertificateStore.fromDirectory(new File(options.getTrustDirectory()));
		for (int i = 0; i < anchors.size(); i++)
		{
			// The index keeps certificates with the same subject apart: two roots named CN=Root
			// become CN=Root#0 and CN=Root#1.
			trusted.put(anchors.get(i).getSubject().getDistinguishedName() + "#" + i, new X509Cert(anchors.get(i).getCertificate()));
		}
		return new TrustAnchors(trusted, null, null);
	}

	/**
	 * @return the validator of certificate paths to the trusted certificates, over the known ones
	 */
	public ChainValidator getCertificatePathValidator()
	{
		ChainValidator validator = new ChainValidator(getTrustStore());
		List<X509Cert> known = new ArrayList<>();
		for (int i = 0; i < certificateStore.size(); i++)
		{
			known.add(new X509Cert(certificateStore.get(i).getCertificate()));
		}
		validator.addIntermediateCertificates(known.toArray(new X509Cert[0]));
		return validator;
	}

	/**
	 * @return the OCSP responders the options name, by the CA they answer for
	 */
	public Map<ResponderKey, ResponderEntry> getOcspResponders()
	{
		Map<ResponderKey, ResponderEntry> responders = new HashMap<>();
		// Responders are read from index 0 up to the first missing URL; with URLs at 0, 1 and 3,
		// only 0 and 1 are used.
		for (int i = 0; null != options.getOcspResponderUrl(i); i++)
		{
			// Two responders for the same issuer leave the later one; an index with a URL but no
			// valid issuer name makes X500Principal throw.
			responders.put(new ResponderKey(new SubjectName(new X500Principal(options.getOcspResponderIssuer(i))), null),
				new ResponderEntry(options.getOcspResponderUrl(i)));
		}
		return responders;
	}

	/**
	 * @return how the signer's requests reach their servers (the proxy of the options)
	 */
	public HttpConfig getHttpConfig()
	{
		return new HttpConfig(options.getProxyHost(), options.getProxyPort());
	}

	/**
	 * @return the client of the SecPKI seal server the options name (its certificates kept in the
	 *         user's data directory), or null if they name none
	 * @throws ConfigException if the client cannot be made
	 */
	public SecPkiSealClient getSecPkiSealClient() throws ConfigException
	{
		// Without a URL no client is made and the other SecPKI options are not read.
		if (null == options.getSecPkiUrl())
		{
			return null;
		}
		return new SecPkiSealClient(options.getSecPkiUrl(), options.getSecPkiClientId(), getHttpConfig(), options.getSecPkiSealConfig(),
			session.getDataPath());
	}

	/**
	 * @return the certificates the signer knows (of signers and their CAs)
	 */
	public CertificateStore getCertificateStore()
	{
		return certificateStore;
	}

	/**
	 * Asks the user where a file is saved (unless the manager is not interactive).
	 *
	 * @param proposed the file proposed
	 * @param message  the question
	 * @return the file chosen, the proposed one if the manager is not interactive, or null if the
	 *         user cancelled
	 */
	public String chooseFile(String proposed, String message)
	{
		// A batch run takes the proposed path as it is, even null.
		if (!interactive)
		{
			return proposed;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(message);
		// In interactive mode a null proposed path makes new File throw.
		chooser.setSelectedFile(new File(proposed));
		// Cancel, closing the dialog or a dialog error all give null.
		return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}

	/**
	 * Ends the manager's session: releases its cards and closes its dialogs.
	 */
	public void close()
	{
		session.resetCards();
		dialogFactory.closeSignDialogs(null);
	}

	/**
	 * Checks a signature: for each signer, whether the signature is intact over the document (or
	 * its hash), whether its certificate was valid when it signed (or now) and leads to a trusted
	 * certificate, and its time stamps; the OCSP responses and evidence records kept with the
	 * document are named.
	 *
	 * @param signature                      the signature, or null if signatureObject is given
	 * @param signatureObject                the parsed signature, or null
	 * @param documentHash                   the hash of the document, for a detached signature whose document is not given
	 * @param document                       the document, or null
	 * @param documentStream                 the document as a stream, or null
	 * @param documentFileName               the document's name for the report, or null
	 * @param signatureFileName              the signature's name for the report, or null
	 * @param charset                        the charset of a text signature, or null
	 * @param evidenceRecords                evidence records of the document, or null
	 * @param signatureData                  the verification data kept with the document, or null
	 * @param validateCertsWithSignatureDate whether the certificates are checked at the signing time
	 * @param signatureFormat                the signature format
	 * @param samlAnnotationLabel            the annotation label of an XML signature, or null
	 * @param xmldsigCertificates            the certificates of an XML signature, or null
	 * @param startDate                      the time certificates are checked at otherwise; null for now
	 */
	public VerificationResult verify(byte[] signature, SignedDataWrapper signatureObject, byte[] documentHash, byte[] document, DocumentStream documentStream,
		String documentFileName, String signatureFileName, String charset, byte[][] evidenceRecords, SignatureData signatureData,
		boolean validateCertsWithSignatureDate, int signatureFormat, String samlAnnotationLabel, Certificate[] xmldsigCertificates, Date startDate)
	{
		// Each signer checked gets one report; a signature or document that cannot be read adds
		// one failed report with index 0.
		List<VerificationReport> reports = new ArrayList<>();
		SignedDataWrapper parsed = signatureObject;
		try
		{
			if (null == parsed)
			{
				parsed = SignedDataParser.parse(signature, charset, false);
			}
			// The byte array wins over the stream; the stream is read whole into memory only when
			// no array is given.
			byte[] content = document;
			if (null == content && null != documentStream)
			{
				try (InputStream in = documentStream.openStream())
				{
					content = in.readAllBytes();
				}
			}
			// No signers give no reports, and then the evidence note below is skipped too.
			for (int i = 0; i < parsed.getSignerCount(); i++)
			{
				reports.add(verifySigner(parsed, i, content, documentHash, signatureData, validateCertsWithSignatureDate, startDate));
			}
		}
		catch (ConfigException | IOException e)
		{
			// A ConfigException partway keeps the reports of the earlier signers and adds this one
			// after them, still with index 0.
			VerificationReport report = new VerificationReport(0, null, null);
			report.fail("The signature " + (null == signatureFileName ? "" : signatureFileName + " ") + "cannot be read: " + e.getMessage());
			reports.add(report);
		}
		if (null != evidenceRecords && !reports.isEmpty())
		{
			// The note goes on the first report only; an empty array still notes 0 records.
			reports.get(0).note(evidenceRecords.length + " evidence record(s) are kept with " + (null == documentFileName ? "the document" : documentFileName) + ".");
		}
		Log.info("Verified the signature of " + documentFileName + " (format " + signatureFormat + "): " + reports.size() + " signer(s).");
		return new VerificationResult(reports);
	}

	private VerificationReport verifySigner(SignedDataWrapper signature, int index, byte[] content, byte[] documentHash, SignatureData signatureData,
		boolean atSigningTime, Date startDate) throws ConfigException
	{
		Certificate certificate;
		try
		{
			// Without a readable certificate nothing else is checked for this signer.
			certificate = signature.getSignerCertificate(index);
		}
		catch (CertificateException e)
		{
			VerificationReport report = new VerificationReport(index, null, signature.getSigningTime(index));
			report.fail(e.getMessage());
			return report;
		}
		Date signingTime = signature.getSigningTime(index);
		VerificationReport report = new VerificationReport(index, certificate.getSubject().getDistinguishedName(), signingTime);
		// The hash is checked only when neither the signature nor the caller holds the content.
		if (null == signature.getContent() && null == content)
		{
			checkHash(signature, index, documentHash, report);
		}
		else
		{
			try
			{
				if (!signature.verify(index, content))
				{
					report.fail("The signature is broken or the document was changed after signing.");
				}
			}
			catch (CertificateException e)
			{
				report.fail(e.getMessage());
			}
		}
		TrustAnchors trustStore = getTrustStore();
		// Example: atSigningTime true but no signing time and startDate null gives the current
		// time.
		Date at = atSigningTime && null != signingTime ? signingTime : null == startDate ? new Date() : startDate;
		try
		{
			// Checks go on after a failure, so one report may collect several.
			certificate.getCertificate().checkValidity(at);
		}
		catch (CertificateExpiredException | CertificateNotYetValidException e)
		{
			report.fail("The certificate was not valid on " + DateFormat.getDateTimeInstance().format(at) + ".");
		}
		if (trustStore.getAnchors().isEmpty())
		{
			// An empty trust directory makes the path a doubt, not a failure.
			report.doubt("No trusted certificates are set; the certificate path was not checked.");
		}
		else
		{
			ChainValidator validator = new ChainValidator(trustStore);
			List<X509Cert> known = new ArrayList<>();
			for (int i = 0; i < certificateStore.size(); i++)
			{
				known.add(new X509Cert(certificateStore.get(i).getCertificate()));
			}
			validator.addIntermediateCertificates(known.toArray(new X509Cert[0]));
			List<String> errors = new ArrayList<>();
			List<String> warnings = new ArrayList<>();
			// Each error of a failed path becomes a failure of the report.
			if (validator.validate(new X509Cert(certificate.getCertificate()), at, errors, warnings, true, false, false, false) == ChainValidator.VALID)
			{
				report.note("The certificate leads to a trusted certificate.");
			}
			else
			{
				errors.forEach(report::fail);
			}
		}
		for (TimestampToken token : signature.getTimestamps(index))
		{
			report.note("Time stamp of " + DateFormat.getDateTimeInstance().format(token.getGenTime()) + ".");
		}
		int embedded = signature.getOcspResponses(index).length;
		if (embedded > 0)
		{
			report.note(embedded + " OCSP response(s) are embedded in the signature.");
		}
		// The kept response is looked up by the certificate's DER encoding, the key SignatureData
		// uses.
		if (null != signatureData && null != signatureData.getOcspResponse(certificate.getEncoded()))
		{
			report.note("An OCSP response is kept for the certificate.");
		}
		return report;
	}

	/**
	 * Checks a detached signature against the hash of its document.
	 */
	private static void checkHash(SignedDataWrapper signature, int index, byte[] documentHash, VerificationReport report)
	{
		if (null == documentHash)
		{
			report.fail("The signature is detached and its document is not given.");
			return;
		}
		try
		{
			if (!signature.verifyHash(index, documentHash))
			{
				report.fail("The signature is broken or not made over the document.");
			}
		}
		catch (CertificateException e)
		{
			report.fail(e.getMessage());
		}
	}
}
