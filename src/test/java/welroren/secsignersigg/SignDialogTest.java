/*
 * Drives signing end to end through the sign dialog and CreateSignatureProcess, with no window and
 * no real dialog on screen. Every message dialog is routed into the shared list shown, so each
 * test asserts on the exact texts and their order. The first two tests click through the dialog's
 * start page on the event thread and wait for its background work. The time stamp test and the
 * encryption helper skip the dialog and hand a SoftKeySignUnit to signDocuments directly. In those
 * two, signing must come before the time stamp requests or encryptAndStore, because both work on
 * the signatures already in the records.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.AbstractSignPanel;
import welroren.secsignerext.CertificateStore;
import welroren.secsignerext.PdfSignProcess;
import welroren.secsignerext.SignSettings;
import welroren.secsignerext.SignUnitPanel;
import welroren.secsignerext.SoftKeySignUnit;

import stubs.ocsp.OcspStandIn;
import stubs.tsa.TsaStandIn;

/**
 * The sign dialog (its start page) and CreateSignatureProcess, headless: a soft key and the card
 * stand-in are chosen, a wrong password and a wrong PIN are refused, then each unit signs its share
 * of the documents in its own thread, each signature is verified and saved; signatures get time
 * stamps and OCSP responses afterwards; signed records are encrypted for their recipients.
 */
class SignDialogTest
{
	/**
	 * The property is set in the static initializer so it is in place before any test of this
	 * class creates a Swing component.
	 */
	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * JUnit gives each test a fresh directory; it holds soft.p12, the trusted certificates, the
	 * contract files and the .pkcs7 files written beside them.
	 */
	@TempDir
	Path dir;

	/** What the dialogs showed, errors marked. */
	final List<String> shown = new CopyOnWriteArrayList<>();

	/**
	 * Both kinds of message go through record, so no dialog opens and every text ends up in shown,
	 * error dialogs included.
	 */
	final DialogFactory dialogs = new DialogFactory()
	{
		@Override
		public MessageDialog createMessageDialog(Window parent, String message)
		{
			return record(message, JOptionPane.INFORMATION_MESSAGE);
		}

		@Override
		public MessageDialog createErrorDialog(Component parent, String message)
		{
			return record(message, JOptionPane.ERROR_MESSAGE);
		}
	};

	/**
	 * The anonymous MessageDialog overrides setVisible to record the text instead of displaying
	 * it. The list is copy-on-write because the dialog may show messages from its background
	 * threads while the test thread reads the list.
	 */
	MessageDialog record(String message, int type)
	{
		return new MessageDialog(null, "", message, type)
		{
			@Override
			public void setVisible(boolean visible)
			{
				// The "ERROR " prefix lets assertions tell a refusal from a plain message when
				// only the recorded text is compared.
				shown.add((isError() ? "ERROR " : "") + message);
			}
		};
	}

	/**
	 * Searches depth first and in component order: each child is tested before its own children.
	 * The first match wins, and the result is null when nothing in the tree matches.
	 */
	static Component find(Container in, Predicate<Component> what)
	{
		for (Component c : in.getComponents())
		{
			if (what.test(c))
			{
				return c;
			}
			// The recursion runs only after the child itself failed the test, so a matching
			// container is returned before anything inside it.
			Component inner = c instanceof Container ? find((Container) c, what) : null;
			if (inner != null)
			{
				return inner;
			}
		}
		return null;
	}

	/**
	 * Matches the exact button text, usually a message from ErrorMessages, so the lookup follows
	 * the configured language; the result is null when no button carries that text.
	 */
	static AbstractButton button(Container in, String text)
	{
		return (AbstractButton) find(in, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/**
	 * invokeAndWait blocks until the runnable has finished on the event thread, so whatever the
	 * click changed is visible to the assertion that follows.
	 */
	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the condition holds (the dialog works in background threads). */
	static void await(BooleanSupplier condition) throws Exception
	{
		// Checks the condition up to 100 times, sleeping 100 ms between checks, so it waits about
		// 10 seconds before the final assertion fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The soft key file soft.p12 (password "secret") of "CN=Soft Signer"; its certificate. */
	X509Certificate softKeyFile() throws Exception
	{
		KeyPair keys = TestCerts.keyPair();
		X509Certificate cert = TestCerts.cert("CN=Soft Signer", keys, "CN=Soft Signer", keys, false, null);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// A PKCS12 store must be loaded, here with null, before entries can be set.
		p12.load(null);
		// The key is stored under alias "k", and its key password is the same as the store
		// password, "secret".
		p12.setKeyEntry("k", keys.getPrivate(), "secret".toCharArray(), new java.security.cert.Certificate[] { cert });
		try (OutputStream out = Files.newOutputStream(dir.resolve("soft.p12")))
		{
			p12.store(out, "secret".toCharArray());
		}
		return cert;
	}

	@Test
	void signsDocumentsWithCardAndSoftKeyChosenInTheDialog() throws Exception
	{
		X509Certificate cert = softKeyFile();
		Files.createDirectory(dir.resolve("trusted"));
		// The soft key's certificate is put into the trusted directory; its subject and issuer
		// names are the same, and the same key pair is passed for both.
		Files.write(dir.resolve("trusted/soft.cer"), cert.getEncoded());
		// the card stand-in puts its certificate among the trusted ones
		System.setProperty("atrust.standin.certificates", dir.resolve("trusted").toString());
		String properties = "cardreader.terminalfactory.type=AtrustStandIn\n"
			+ "cardreader.terminalfactory.provider=stubs.smartcard.AtrustReaderStandIn\nsoftkey.path=" + dir + "\nsoftkey.file=soft.p12\n"
			+ "trust.directory=" + dir.resolve("trusted") + "\noutput.file=" + dir + "\nlanguage=en\n";
		SignOptions options = new SignOptions();
		options.load(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)));
		SignSettings settings = new SignSettings();
		settings.load(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)));
		SignatureManager manager = new SignatureManager(options, settings, dir.toString(), dialogs, null, false);

		// Three records are signed: per the later checks, record 0 by the soft key and records 1
		// and 2 by the card.
		SignatureRecord[] records = new SignatureRecord[3];
		for (int i = 0; i < records.length; i++)
		{
			records[i] = new SignatureRecord();
			records[i].setDocument(("contract " + i).getBytes(StandardCharsets.UTF_8));
			records[i].setDocumentFileName(dir.resolve("contract" + i + ".txt").toString());
			// Each document is also written to contractN.txt, because the signature is expected as
			// contractN.txt.pkcs7 beside it.
			Files.write(dir.resolve("contract" + i + ".txt"), records[i].getDocument());
		}
		List<SignatureRecord> signed = new ArrayList<>();
		// Either callback counts the latch down. A count still at 1 after the wrong PIN therefore
		// shows that the process neither delivered signatures nor closed.
		CountDownLatch finished = new CountDownLatch(1);
		CreateSignatureProcess process = new CreateSignatureProcess(null);
		process.initialize(manager, new MultiSignCallback()
		{
			@Override
			public void onSignaturesCreated(List<SignatureRecord> list)
			{
				signed.addAll(list);
				finished.countDown();
			}

			@Override
			public void onClose()
			{
				finished.countDown();
			}
		}, records, null, null, null, null);
		SignDialog dialog = process.createSignDialog(null, null, null, null, true, false, false);

		onEdt(() -> dialog.start(process));
		// The page is taken only after start has run on the event thread, because start sets it
		// up.
		AbstractSignPanel page = dialog.getCurrentPage();
		// the soft key: a wrong password is refused, the right one unlocks it
		onEdt(() -> button(page, ErrorMessages.getMessage(91000057)).doClick());
		// The password field is the one placed directly on the page, which tells it apart from the
		// PIN field inside a SignUnitPanel.
		JPasswordField password = (JPasswordField) find(page, c -> c instanceof JPasswordField && c.getParent() == page);
		onEdt(() ->
		{
			password.setText("wrong");
			button(page, ErrorMessages.getMessage(91000032)).doClick();
		});
		// At this point exactly one message has been recorded: the refusal of the wrong password,
		// message 10020105.
		assertEquals(List.of(ErrorMessages.getMessage(10020105)), shown);
		onEdt(() ->
		{
			// The soft key button is clicked again after the refusal, before the right password is
			// entered and confirmed.
			button(page, ErrorMessages.getMessage(91000057)).doClick();
			password.setText("secret");
			button(page, ErrorMessages.getMessage(91000032)).doClick();
		});
		// then the card search finds the card stand-in
		onEdt(() -> button(page, ErrorMessages.getMessage(91000029)).doClick());
		// Both conditions are awaited because the card search runs in the background: the session
		// must be authenticated and the OK button enabled.
		await(() -> manager.getSession().isAuthenticated() && page.getOkButton().isEnabled());
		assertEquals(2, manager.getSession().getSignUnits().length);

		// a wrong PIN of the card is refused and nothing is signed
		JPasswordField pin = (JPasswordField) find(page, c -> c instanceof JPasswordField && c.getParent() instanceof SignUnitPanel);
		onEdt(() -> pin.setText("654321"));
		onEdt(() -> page.getOkButton().doClick());
		// The second message follows the password refusal, so shown must reach two entries.
		await(() -> shown.size() == 2);
		// the card's refusal, or the soft key's cancel when its thread is joined first
		assertTrue(shown.get(1).startsWith("ERROR ") && (shown.get(1).contains("Wrong PIN") || shown.get(1).contains("was cancelled")), shown.get(1));
		assertEquals(1, finished.getCount());
		// With the wrong PIN, no signature file may exist for the first contract either.
		assertFalse(Files.exists(dir.resolve("contract0.txt.pkcs7")));

		// the right PIN: the soft key signs one document, the card two, each in its thread
		onEdt(() -> pin.setText("123456"));
		onEdt(() -> page.getOkButton().doClick());
		// Up to 30 seconds are allowed for both units' threads to finish and deliver the signed
		// list.
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		assertEquals(3, signed.size());
		String report = shown.get(2);
		// The third message is the report. It must contain message 10290002 exactly three times,
		// as many times as there are records; splitting it on that text yields one piece more than
		// the occurrences.
		assertEquals(3, report.split(ErrorMessages.getMessage(10290002)).length - 1, report);
		for (int i = 0; i < 3; i++)
		{
			byte[] document = ("contract " + i).getBytes(StandardCharsets.UTF_8);
			SignedDataWrapper signature = SignedDataParser.parse(Files.readAllBytes(dir.resolve("contract" + i + ".txt.pkcs7")));
			assertTrue(signature.verify(0, document));
			assertFalse(signature.verify(0, "altered".getBytes(StandardCharsets.UTF_8)));
			// Index 0 is the soft key's document and the others are the card's, which matches the
			// split of work expected above.
			assertEquals(i == 0 ? "CN=Soft Signer" : "CN=A-Trust stand-in signature", signature.getSignerCertificate(0).getSubject().getDistinguishedName());
		}
		// a card searched minutes after the signer started: its certificate was valid at the start too
		assertEquals(VerificationReport.VALID, manager.verify(records[1].getSignature(), null, null, records[1].getDocument(), null, null, null, null, null, null,
			false, 0, null, null, new java.util.Date(System.currentTimeMillis() - 600000L)).getStatus());
		// an altered document does not verify
		VerificationResult altered = manager.verify(signed.get(1).getSignature(), null, null, "altered".getBytes(StandardCharsets.UTF_8), null, null,
			null, null, null, null, false, 0, null, null, null);
		// The altered check verifies the signature from the callback list against bytes that
		// differ from the signed document.
		assertEquals(VerificationReport.INVALID, altered.getStatus());
		// An invalid result must carry at least one finding in its first report.
		assertNotNull(altered.getReports().get(0).getFindings().get(0));
	}

	/** A PDF sign process that demands the given signature certificate. */
	static class DemandingProcess extends CreateSignatureProcess implements PdfSignProcess
	{
		/**
		 * The encoded certificate that getSignatureCertificate hands to the dialog as the one it
		 * demands.
		 */
		final byte[] demanded;

		DemandingProcess(byte[] demanded)
		{
			super(null);
			this.demanded = demanded;
		}

		/**
		 * The remaining overrides return null, false, 0 or nothing. Only the demanded certificate
		 * and the records carry data in this test.
		 */
		@Override public byte[] getSignatureCertificate() { return demanded; }
		@Override public byte[] getSoftKeyData() { return null; }
		@Override public boolean isPdfAnnotationRequested() { return false; }
		@Override public int getSignatureFormat() { return 0; }
		@Override public PDFAnnotationDataItem getPdfAnnotation() { return null; }
		@Override public CertificateStore getCertificateStore() { return null; }
		@Override public void setAttributeCertRequested(boolean requested) { }
		/**
		 * Passes on the records that initialize stored in the process.
		 */
		@Override public SignatureRecord[] getSignatureRecords() { return getRecords(); }
	}

	@Test
	void softKeyOfAnotherCertificateThanDemandedIsNeitherSetNorStored() throws Exception
	{
		// soft.p12 holds the "CN=Soft Signer" key, while the process demands a certificate of
		// another name and another key pair, so the two never match.
		softKeyFile();
		// Only SignSettings gets the soft key location; SignOptions stays at its defaults.
		String properties = "softkey.path=" + dir + "\nsoftkey.file=soft.p12\nlanguage=en\n";
		SignSettings settings = new SignSettings();
		settings.load(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)));
		SignatureManager manager = new SignatureManager(new SignOptions(), settings, dir.toString(), dialogs, null, false);
		SignatureRecord record = new SignatureRecord();
		record.setDocument("contract".getBytes(StandardCharsets.UTF_8));
		KeyPair other = TestCerts.keyPair();
		DemandingProcess process = new DemandingProcess(TestCerts.cert("CN=Other", other, "CN=Other", other, false, null).getEncoded());
		process.initialize(manager, new MultiSignCallback()
		{
			@Override
			public void onSignaturesCreated(List<SignatureRecord> list)
			{
				// nothing is signed in this test
			}

			@Override
			public void onClose()
			{
				// not closed in this test
			}
		}, new SignatureRecord[] { record }, null, null, null, null);
		SignDialog dialog = process.createSignDialog(null, null, null, null, true, false, false);

		onEdt(() -> dialog.start(process));
		AbstractSignPanel page = dialog.getCurrentPage();
		// The right password is used, so the refusal can only come from the certificate mismatch.
		JPasswordField password = (JPasswordField) find(page, c -> c instanceof JPasswordField && c.getParent() == page);
		onEdt(() ->
		{
			button(page, ErrorMessages.getMessage(91000057)).doClick();
			password.setText("secret");
			button(page, ErrorMessages.getMessage(91000032)).doClick();
		});
		// The only message is 10020108; no password refusal comes before it.
		assertEquals(List.of(ErrorMessages.getMessage(10020108)), shown);
		// The rejected soft key must not end up as a sign unit of the session.
		assertEquals(0, manager.getSession().getSignUnits().length);
		// Nothing may be written as softwareKeyData.base64 into the data directory.
		assertFalse(Files.exists(dir.resolve("softwareKeyData.base64")));
	}

	@Test
	void timeStampsTheSignaturesAndEmbedsOcspResponses() throws Exception
	{
		OcspStandIn ca = new OcspStandIn();
		TsaStandIn tsa = new TsaStandIn();
		String tsaUrl = tsa.start();
		ca.start();
		try
		{
			KeyPair keys = TestCerts.keyPair();
			X509Certificate cert = ca.issue("CN=Soft Signer", keys.getPublic());
			Files.createDirectory(dir.resolve("trusted"));
			// Only the CA certificate is trusted; the signer certificate is checked through its
			// chain.
			Files.write(dir.resolve("trusted/ca.cer"), ca.caCertificate().getEncoded());
			SignOptions options = new SignOptions();
			// A single time stamp server is configured at index 0 under the label "Local TSA", and
			// OCSP responses are fetched automatically.
			options.load(new ByteArrayInputStream(("timestampserver.0.url=" + tsaUrl + "\ntimestampserver.0.label=Local TSA\nocsp.automatic=true\n"
				+ "trust.directory=" + dir.resolve("trusted") + "\n").getBytes(StandardCharsets.ISO_8859_1)));
			SignatureManager manager = new SignatureManager(options, new SignSettings(), dir.toString(), dialogs, null, false);
			SignatureRecord[] records = { new SignatureRecord(), new SignatureRecord() };
			records[0].setDocument("one".getBytes(StandardCharsets.UTF_8));
			records[1].setDocument("two".getBytes(StandardCharsets.UTF_8));
			CreateSignatureProcess process = new CreateSignatureProcess(null);
			process.initialize(manager, new MultiSignCallback()
			{
				@Override
				public void onSignaturesCreated(List<SignatureRecord> list)
				{
					// the records are checked below
				}

				@Override
				public void onClose()
				{
					// not closed in this test
				}
			}, records, null, null, null, null);
			SoftKeySignUnit unit = new SoftKeySignUnit(keys.getPrivate(), new Certificate[] { new Certificate(cert) }, "Soft Signer");
			// All records go to one sign unit directly, without the dialog, so the signatures
			// exist before any time stamp is requested.
			process.signDocuments(new SignUnitDocuments[] { new SignUnitDocuments(unit, records, null, List.of(), null) });

			process.loadTimestampOptions();
			// The option names come from the labels in the options, in index order.
			assertEquals(List.of("Local TSA"), List.of(process.getTimestampOptionNames()));
			process.selectTimestampOption(0);
			List<VerificationReport> reports = new ArrayList<>();
			// The result "OK" is expected, and the list receives one report per record: two.
			assertEquals("OK", process.requestTimestamps(reports));
			assertEquals(2, reports.size());
			for (SignatureRecord record : records)
			{
				SignedDataWrapper signature = SignedDataParser.parse(record.getSignature());
				assertEquals(1, signature.getTimestamps(0).size());
				// Each signature's first signer must hold exactly one time stamp and one embedded
				// OCSP response afterwards. The signature must still verify against the original
				// document, so adding them left the signed content alone.
				assertEquals(1, signature.getOcspResponses(0).length);
				assertTrue(signature.verify(0, record.getDocument()));
				assertNotNull(record.getVerificationReport(0));
			}
		}
		finally
		{
			tsa.stop();
			ca.stop();
		}
	}

	/** Signs two records for the recipient's key with a soft key and hands them on. */
	List<SignatureRecord> signAndEncrypt(String options, byte[] recipient) throws Exception
	{
		// A fresh key pair and a self-signed certificate are used per call, so the signer is
		// independent of the recipient.
		KeyPair keys = TestCerts.keyPair();
		SignOptions signOptions = new SignOptions();
		// The option text decides whether encryptAndStore accepts the recipients; the test passes
		// an empty text and an enabling one.
		signOptions.load(new ByteArrayInputStream(options.getBytes(StandardCharsets.ISO_8859_1)));
		SignatureManager manager = new SignatureManager(signOptions, new SignSettings(), dir.toString(), dialogs, null, false);
		SignatureRecord[] records = { new SignatureRecord(), new SignatureRecord() };
		records[0].setDocument("one".getBytes(StandardCharsets.UTF_8));
		records[1].setDocument("two".getBytes(StandardCharsets.UTF_8));
		List<SignatureRecord> handedOn = new ArrayList<>();
		CreateSignatureProcess process = new CreateSignatureProcess(null);
		process.initialize(manager, new MultiSignCallback()
		{
			@Override
			public void onSignaturesCreated(List<SignatureRecord> list)
			{
				handedOn.addAll(list);
			}

			@Override
			public void onClose()
			{
				// not closed in this test
			}
		}, records, new byte[][] { recipient }, null, null, null);
		SoftKeySignUnit unit = new SoftKeySignUnit(keys.getPrivate(),
			new Certificate[] { new Certificate(TestCerts.cert("CN=Soft Signer", keys, "CN=Soft Signer", keys, false, null)) }, "Soft Signer");
		process.signDocuments(new SignUnitDocuments[] { new SignUnitDocuments(unit, records, null, List.of(), null) });
		// Encryption runs after signing; the records handed to the callback are collected and
		// returned.
		process.encryptAndStore();
		return handedOn;
	}

	/**
	 * One BouncyCastle provider instance is shared by all decryptions in this class.
	 */
	static final Provider BC = new BouncyCastleProvider();

	@Test
	void encryptsTheSignedRecordsForTheirRecipients() throws Exception
	{
		KeyPair recipientKeys = TestCerts.keyPair();
		byte[] recipient = TestCerts.cert("CN=Recipient", recipientKeys, "CN=Recipient", recipientKeys, false, null).getEncoded();
		// Without encryption.aftersignature in the options, the same call fails with
		// ConfigException.
		assertThrows(ConfigException.class, () -> signAndEncrypt("", recipient));
		List<SignatureRecord> records = signAndEncrypt("encryption.aftersignature=true\n", recipient);
		assertEquals(2, records.size());
		for (SignatureRecord record : records)
		{
			// enveloping signatures (.p7m), both document and signature readable by the recipient only
			assertEquals(5, record.getSignatureFormatType());
			// The envelope is opened through a key agreement recipient, using the first recipient
			// info of the document's ciphertext.
			RecipientInformation info = new CMSEnvelopedData(record.getDocumentCiphered()).getRecipientInfos()
				.getRecipients().iterator().next();
			// The document ciphertext must decrypt to exactly the plain document.
			assertArrayEquals(record.getDocument(), info.getContent(new JceKeyAgreeEnvelopedRecipient(recipientKeys.getPrivate()).setProvider(BC)));
			info = new CMSEnvelopedData(record.getSignatureCiphered()).getRecipientInfos().getRecipients().iterator().next();
			byte[] signature = info.getContent(new JceKeyAgreeEnvelopedRecipient(recipientKeys.getPrivate()).setProvider(BC));
			// The decrypted signature is a signed data whose embedded content equals the document,
			// so the recipient gets the document from the signature alone.
			assertArrayEquals(record.getDocument(), SignedDataParser.parse(signature).getContent());
		}
	}
}
