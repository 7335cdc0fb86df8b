package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ocsp.OcspStandIn;
import stubs.tsa.TsaStandIn;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * The signature service as the program calls it: documents signed with the user's soft sign unit
 * (by hash, several in one go, with time stamps of the TSA stand-in), a signed PDF verified
 * (its signer's certificate checked at the OCSP stand-in) and an altered or revoked one refused,
 * and the session action that signs a hash for the user of an auth session.
 */
class SignatureServiceTest
{
	@TempDir
	Path dataDirectory;

	private final TsaStandIn tsa = new TsaStandIn();
	private final OcspStandIn ocsp = new OcspStandIn();
	private RequestContext context;
	private Connection connection;
	private long userId;
	private long orgId;
	private X509Certificate certificate;

	SignatureServiceTest() throws Exception
	{
	}

	@BeforeEach
	void start() throws Exception
	{
		Properties settings = new Properties();
		// The TSA must be started first, because its URL is a setting the server is started with.
		settings.setProperty(DefaultConfigValues.OVERSIG_TIMESTAMP_SERVER_URL, tsa.start());
		ocsp.start();
		connection = BeanTestServer.start(dataDirectory, settings);
		context = RequestContext.current();
		orgId = insert("INSERT INTO Org (name, shortName) VALUES ('Example', 'example')");
		userId = insert("INSERT INTO UserId (orgId) VALUES (" + orgId + ")");
		// The trusted CA row is granted to the organisation through TrustedCAAccess; its
		// certificate goes into TrustedCACerts.
		long ca = insert("INSERT INTO TrustedCA (name, contextId) VALUES ('OCSP stand-in CA', 2)");
		insert("INSERT INTO TrustedCAAccess (orgId, trustedCAId) VALUES (" + orgId + ", " + ca + ")");
		try (PreparedStatement s = connection.prepareStatement("INSERT INTO TrustedCACerts (trustedCAId, certificate) VALUES (?, ?)"))
		{
			s.setLong(1, ca);
			s.setBytes(2, ocsp.caCertificate().getEncoded());
			s.execute();
		}
		// The user's soft sign unit gets an RSA key, while the certificates built inside the tests
		// use TestCerts.keyPair.
		KeyPair keys = TestCerts.rsaKeyPair();
		certificate = ocsp.issue("CN=Erika Muster", keys.getPublic());
		// The unit's chain is the user certificate followed by the CA certificate, so the CA
		// certificate can travel with the signatures.
		TestCerts.softSignUnit(orgId, userId, keys.getPrivate(), new X509Certificate[] { certificate, ocsp.caCertificate() }, connection);
	}

	private long insert(String sql) throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// The statement asks for generated keys, and the first column of the first key row is
			// returned as the new id.
			s.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = s.getGeneratedKeys())
			{
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	@AfterEach
	void stop() throws Exception
	{
		connection.close();
		tsa.stop();
		ocsp.stop();
	}

	private static byte[] hash(String algorithm, byte[] data) throws Exception
	{
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	private SignResponse sign(boolean timestamps, DocumentSig... documents) throws Exception
	{
		ReqSign request = new ReqSign();
		// A new SignatureService is built per call. The signer certificate is always included, and
		// the timestamps flag decides whether signature time stamps are requested.
		request.setUserId((int) userId);
		request.setIncludeSignersCert(true);
		request.setGenerateTimestamp(timestamps);
		request.setDocumentSig(documents);
		return new SignatureService(context, null).signDocuments(request, connection);
	}

	@Test
	void severalDocumentsSignedInOneGoByHashWithTimeStamps() throws Exception
	{
		// The three documents are sent in three forms: a SHA-256 hash with its algorithm name, the
		// document bytes, and a hash collection holding a SHA-512 digest under the identifier
		// given with it.
		byte[][] documents = { "contract".getBytes(), "annex".getBytes(), "protocol".getBytes() };
		DocumentSig byHash = new DocumentSig();
		byHash.setDocumentHash(hash("SHA-256", documents[0]));
		byHash.setDocHashAlgName("SHA-256");
		DocumentSig byDocument = new DocumentSig();
		byDocument.setDocument(documents[1]);
		DocumentSig byCollection = new DocumentSig();
		DocumentHashCollectionImpl hashes = new DocumentHashCollectionImpl();
		hashes.add("2.16.840.1.101.3.4.2.3", hash("SHA-512", documents[2]));
		byCollection.setDocumentHashCollection(hashes);

		SignResponse response = sign(true, byHash, byDocument, byCollection);

		// A status code of 0 means success; on failure the status message is shown.
		assertEquals(0, response.getStatusCode(), response.getStatusMsg());
		DocumentSig[] signed = response.getDocumentSigs();
		SignedDataWrapper[] signatures = new SignedDataWrapper[3];
		for (int i = 0; i < 3; i++)
		{
			signatures[i] = SignedDataParser.parse(signed[i].getSignature());
			TimestampToken token = signatures[i].getTimestamps(0).get(0);
			// The time stamp's imprint is the SHA-256 of signer 0's signature value, so the stamp
			// covers the signature and not the document.
			assertArrayEquals(hash("SHA-256", signatures[i].getSignatureValue(0)), token.getMessageImprint());
			// The archive hash returned for each signature is the SHA-256 of the whole encoded
			// signature.
			assertArrayEquals(hash("SHA-256", signed[i].getSignature()), signed[i].getSignatureArchiveHash());
		}
		// Signatures made from a hash are checked with verifyHash, using the same algorithm the
		// hash was made with.
		assertTrue(signatures[0].verifyHash(0, hash("SHA-256", documents[0])));
		assertTrue(signatures[1].verify(0, documents[1]));
		// A signature made over one document must not verify against another.
		assertFalse(signatures[1].verify(0, documents[0]));
		assertTrue(signatures[2].verifyHash(0, hash("SHA-512", documents[2])));
		assertEquals(certificate, signatures[0].getSignerCertificate(0).getCertificate());
	}

	@Test
	void signedPdfVerifiedAlteredAndRevokedRefusedBehindTheLicence() throws Exception
	{
		DocumentSig pdf = new DocumentSig();
		pdf.setDocument(onePage());
		// Format type 3 makes the result a signed PDF. The response's signature is then the whole
		// PDF, which PdfContext and SignedDataParser both read.
		pdf.setSignatureFormatType(3);
		PDFAnnotationDataItem annotation = new PDFAnnotationDataItem();
		annotation.setPdfDisplayAnnotation(true);
		annotation.setPdfSigContactInfo("Erika Muster");
		annotation.setPdfSigShowContactInfo(true);
		annotation.setPdfSigPosition(12);
		pdf.setPDFAnnotations(new PDFAnnotationDataItem[] { annotation });
		PDFFormFieldDataItem name = new PDFFormFieldDataItem();
		name.setName("name");
		name.setValue("Erika Muster");
		// The form field "name" of onePage is filled in the same request that signs the document.
		pdf.setPdfFormFields(new PDFFormFieldDataItem[] { name });
		SignResponse response = sign(true, pdf);
		assertEquals(0, response.getStatusCode(), response.getStatusMsg());
		byte[] signed = response.getDocumentSigs()[0].getSignature();
		assertEquals(1, SignedDataParser.parse(signed).getTimestamps(0).size());
		PdfContext read = new PdfContext(signed);
		assertEquals(1, read.getSignatureCount());
		// The signed PDF must contain the filled value, so the field was written before the
		// signature was made.
		assertTrue(read.getFormFields().stream().anyMatch(f -> "name".equals(f.getName()) && "Erika Muster".equals(f.getValue())));

		SignerCheckResult intact = verify(signed);
		// The intact PDF's signer check has status 0.
		assertEquals(0, intact.getStatusCode());
		assertEquals(Boolean.TRUE, intact.ac());

		// a byte of the binary comment after the header changed: the signature no longer fits
		byte[] altered = signed.clone();
		// Position 0 holds the header's '%', so the search from index 1 finds the '%' that opens
		// the next comment; the byte after it is taken.
		int comment = new String(altered, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf('%', 1) + 1;
		// XOR with 1 flips the lowest bit, so the byte always differs from before while the file
		// stays the same length.
		altered[comment] ^= 1;
		assertEquals(4032, verify(altered).getStatusCode());

		ocsp.revoke(certificate.getSerialNumber(), new Date(System.currentTimeMillis() - 3600000L), 1);
		assertEquals(308, verify(signed).getStatusCode());
	}

	@Test
	void signerRevokedByTheCrlTheSignatureCarriesIsRefusedWhereTheOrgChecksCrls() throws Exception
	{
		KeyPair caKeys = TestCerts.keyPair();
		X509Certificate ca = TestCerts.cert("CN=CRL CA", caKeys, "CN=CRL CA", caKeys, true, null);
		KeyPair keys = TestCerts.keyPair();
		X509Certificate signer = TestCerts.cert("CN=Max Muster", keys, "CN=CRL CA", caKeys, false, null);
		long trusted = insert("INSERT INTO TrustedCA (name, contextId) VALUES ('CRL CA', 2)");
		insert("INSERT INTO TrustedCAAccess (orgId, trustedCAId) VALUES (" + orgId + ", " + trusted + ")");
		insert("INSERT INTO OrgCACheckConf (orgId, trustedCAId, checkType) VALUES (" + orgId + ", " + trusted + ", 2)");
		try (PreparedStatement s = connection.prepareStatement("INSERT INTO TrustedCACerts (trustedCAId, certificate) VALUES (?, ?)"))
		{
			s.setLong(1, trusted);
			s.setBytes(2, ca.getEncoded());
			s.execute();
		}
		org.bouncycastle.cert.X509v2CRLBuilder crl = new org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder(ca, new Date());
		// The CRL is issued now, and it lists the signer as revoked 60000 ms, one minute, ago.
		crl.addCRLEntry(signer.getSerialNumber(), new Date(System.currentTimeMillis() - 60000L), 1);
		org.bouncycastle.operator.ContentSigner caSigner = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate());
		byte[] document = "offer".getBytes();
		org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(
			new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build())
			.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), signer));
		generator.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(java.util.List.of(signer)));
		generator.addCRL(crl.build(caSigner));

		DocumentSig signature = new DocumentSig();
		// The signature is detached (the generate flag is false), so the document must be given
		// beside it.
		signature.setSignature(generator.generate(new org.bouncycastle.cms.CMSProcessableByteArray(document), false).getEncoded());
		signature.setDocument(document);
		SignerCheckResult result = verify(signature);
		assertEquals(Boolean.TRUE, result.ac());
		assertEquals(317, result.getStatusCode());
		assertFalse(result.isSignatureTimestampPresent(), "the signature carries no time stamp");

		// an older CRL of the CA, due before now, does not show that the signer is good
		org.bouncycastle.cert.X509v2CRLBuilder old = new org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder(ca, new Date(System.currentTimeMillis() - 172800000L));
		// This CRL was issued 172800000 ms (two days) ago and was due 86400000 ms (one day) ago;
		// it does not list the signer.
		old.setNextUpdate(new Date(System.currentTimeMillis() - 86400000L));
		signature.setSignature(org.bouncycastle.cms.CMSSignedData.replaceCertificatesAndCRLs(new org.bouncycastle.cms.CMSSignedData(signature.getSignature()),
			new org.bouncycastle.cert.jcajce.JcaCertStore(java.util.List.of(signer)), null,
			new org.bouncycastle.util.CollectionStore<>(java.util.List.of(old.build(caSigner)))).getEncoded());
		assertEquals(315, verify(signature).getStatusCode());

		// the check of the ID server's signatures (no trust given) takes the signer's certificate at the signing time: not before it was valid
		assertTrue(SignedDataParser.parse(generator.generate(new org.bouncycastle.cms.CMSProcessableByteArray(document), true).getEncoded())
			.verify(0, null, null, false, true, null));
		// This signer info gets a signing time attribute set 86400000 ms, one day, before now. The
		// signature with it must be refused, while the one without it passes the same check.
		org.bouncycastle.cms.CMSSignedDataGenerator early = new org.bouncycastle.cms.CMSSignedDataGenerator();
		early.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build())
			.setSignedAttributeGenerator(new org.bouncycastle.cms.DefaultSignedAttributeTableGenerator(new org.bouncycastle.asn1.cms.AttributeTable(new org.bouncycastle.asn1.cms.Attribute(
				org.bouncycastle.asn1.cms.CMSAttributes.signingTime, new org.bouncycastle.asn1.DERSet(new org.bouncycastle.asn1.cms.Time(new Date(System.currentTimeMillis() - 86400000L)))))))
			.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), signer));
		early.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(java.util.List.of(signer)));
		assertFalse(SignedDataParser.parse(early.generate(new org.bouncycastle.cms.CMSProcessableByteArray(document), true).getEncoded())
			.verify(0, null, null, false, true, null));
	}

	private SignerCheckResult verify(byte[] pdf) throws Exception
	{
		// Only the signature bytes are set, because a signed PDF carries its own content.
		DocumentSig document = new DocumentSig();
		document.setSignature(pdf);
		return verify(document);
	}

	/**
	 * Verifies the signature: the check of its signer is done, then counting the verification
	 * against the licence refuses (no licence is installed).
	 */
	private SignerCheckResult verify(DocumentSig document) throws Exception
	{
		ReqVerifySignature request = new ReqVerifySignature();
		request.setDocumentSig(new DocumentSig[] { document });
		// ECC is allowed here; the signature of the CRL test is made with ECDSA.
		request.setAllowECC(true);
		ResVerifySignature result = new SignatureService(context, null).verifySignatures(request, orgId, false, connection);
		// Every verification in this class is expected to end with status 15 and be reported
		// invalid. The signer's own result is still filled in and returned.
		assertEquals(15, result.getStatusCode(), result.getStatusMsg());
		assertFalse(result.getValid());
		// Returns the result for the first signer of the first document.
		return (SignerCheckResult) result.getDocumentSigCheckResult()[0].getSignerCertCheckResults()[0];
	}

	private static byte[] onePage() throws Exception
	{
		try (PDDocument document = new PDDocument())
		{
			PDPage page = new PDPage();
			document.addPage(page);
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			// The form gets default resources with Helvetica under the name Helv and a default
			// appearance that refers to it. That is where the text field finds a font when its
			// value is written.
			form.setDefaultResources(new org.apache.pdfbox.pdmodel.PDResources());
			form.getDefaultResources().put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			form.setDefaultAppearance("/Helv 10 Tf 0 g");
			PDTextField field = new PDTextField(form);
			field.setPartialName("name");
			// The widget rectangle starts at x 50, y 700 and is 200 by 20 points. The widget must
			// be tied to the page and listed among the page's annotations, or it has no place on
			// the page.
			field.getWidgets().get(0).setRectangle(new PDRectangle(50, 700, 200, 20));
			field.getWidgets().get(0).setPage(page);
			page.getAnnotations().add(field.getWidgets().get(0));
			form.getFields().add(field);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	@Test
	void evidenceOfTheArchiveAndArchiveTimeStampProveTheSignatureUntilAPartIsRemoved() throws Exception
	{
		try (PreparedStatement s = connection.prepareStatement("INSERT INTO TrustedCACerts (trustedCAId, certificate) SELECT trustedCAId, ? FROM TrustedCACerts"))
		{
			s.setBytes(1, tsa.certificate());
			s.execute();
		}
		byte[] document = "contract".getBytes();
		DocumentSig byDocument = new DocumentSig();
		byDocument.setDocument(document);
		// The signature is made without time stamps, so the only time stamps involved are the ones
		// created below.
		byte[] signature = sign(false, byDocument).getDocumentSigs()[0].getSignature();
		// The organisation's chain context serves as trust for both checks below.
		ChainContext trust = context.getChainValidator(connection).getChainContext(orgId, connection);

		// the archive seals the signature's hash with a time stamp: its evidence record proves it
		TimeStampRequest request = new TimeStampRequest();
		request.a(hash("SHA-256", signature));
		TimeStampResult evidence = new HashTreeService(context, null).a(request, orgId, connection);
		assertEquals(0, evidence.getStatusCode(), evidence.getStatusMsg());
		EvidenceRecord[] records = { new EvidenceRecord(new java.io.ByteArrayInputStream(evidence.a()[0])) };
		java.util.List<String> errors = new java.util.ArrayList<>();
		assertNotNull(EvidenceRecord.a(records, signature, 0, null, null, null, null, trust, 60, errors)[0].g(), errors.toString());
		// The same records checked against the document bytes instead of the signature give null.
		assertNull(EvidenceRecord.a(records, document, 0, null, null, null, null, trust, 60, errors));

		// an archive time stamp V3 over the signature, its hash index naming the CA certificate
		SignedDataWrapper signed = SignedDataParser.parse(signature);
		// The archive index is made first; the time stamp is requested over the archive time stamp
		// data computed with it for signer 0.
		ArchiveIndex index = signed.createArchiveIndex();
		TimestampToken token = new SignatureService(context, null).requestTimestamp(null, signed.getArchiveTimestampData(index, document, 0));
		token.setArchiveIndex(index);
		signed.addArchiveTimestamp(token, 0);
		// The signature is encoded and parsed again, so the checks below read the time stamp from
		// the encoded form.
		SignedDataWrapper stamped = SignedDataParser.parse(signed.getEncoded());
		assertTrue(stamped.checkArchiveTimestampIndex(0, 0));
		// The data recomputed from the parsed form must equal the imprint, so encoding did not
		// change what the stamp covers.
		assertArrayEquals(token.getMessageImprint(), stamped.getArchiveTimestampData(0, document, 0));
		assertTrue(new TimeStampVerifier(stamped.getArchiveTimestamps(0)[0]).a(null, stamped.getArchiveTimestampData(0, document, 0), new Date(),
			trust, null, null, null, null, 60, false, false));
		// Keeps only the user certificate and no CRLs, which drops the CA certificate the index
		// names; the index check then fails.
		org.bouncycastle.cms.CMSSignedData withoutCa = org.bouncycastle.cms.CMSSignedData.replaceCertificatesAndCRLs(
			new org.bouncycastle.cms.CMSSignedData(stamped.getEncoded()),
			new org.bouncycastle.cert.jcajce.JcaCertStore(java.util.List.of(certificate)), null, null);
		assertFalse(new SignedDataWrapper(withoutCa).checkArchiveTimestampIndex(0, 0));
	}

	@Test
	void completedAuthSessionSignsTheHashForItsUser() throws Exception
	{
		byte[] documentHash = hash("SHA-256", "order".getBytes());
		SecSignID user = new SecSignID();
		user.setUserIdId(userId);
		SignDocumentAction action = new SignDocumentAction(documentHash, "SHA-256");
		action.execute(user, context, new EmailValidator(), connection);
		SignedDataWrapper signature = SignedDataParser.parse(action.getSignature());
		// The signer certificate is added to the signature before the hash is checked.
		signature.addCertificate(new X509Cert(certificate));
		assertTrue(signature.verifyHash(0, documentHash));
		// A signature from the action carries no time stamp.
		assertTrue(signature.getTimestamps(0).isEmpty());

		// The user id is moved 100 past the one created in start; no soft sign unit was set up for
		// that id, and the action is refused with code 500.
		user.setUserIdId(userId + 100);
		AuthException refused = assertThrows(AuthException.class, () -> new SignDocumentAction(documentHash, "SHA-256")
			.execute(user, context, new EmailValidator(), connection));
		assertEquals(500, refused.getCode());
	}
}
