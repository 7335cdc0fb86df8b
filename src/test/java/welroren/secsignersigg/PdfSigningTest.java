/*
 * Builds a two-page PDF with PDFBox and, through PdfContext, prepares the bytes to sign with one
 * annotation. It signs them as a detached CMS signature with Bouncy Castle and inserts that
 * signature into the context. The signed file is read back by PdfContext and PDFBox, verified
 * against the certificate, and checked again after one byte is changed. Preparation must be
 * repeatable: with the same input and signing time, two contexts give the same bytes. That lets
 * the second context take the signature made over the first one's output.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;

/** Signing a PDF by its prepared bytes: annotation placed, signature inserted and verified. */
class PdfSigningTest
{
	@Test
	void preparedTwiceAlikeSignedWithAnnotationAndAlteredRefused() throws Exception
	{
		byte[] pdf = twoPages();
		PDFAnnotationDataItem annotation = new PDFAnnotationDataItem();
		annotation.setPdfSigContactInfo("Erika Muster");
		annotation.setPdfSigShowContactInfo(true);
		annotation.setPdfSigPosition(12); // last page, right, bottom
		PDFAnnotationDataItem[] annotations = {annotation};
		// A fixed signing time keeps the prepared bytes the same across both preparations.
		Date signingTime = new Date(1700000000000L);

		byte[] toSign = new PdfContext(pdf).getContentToSign(0, signingTime, annotations, null, true);
		PdfContext context = new PdfContext(pdf);
		assertArrayEquals(toSign, context.getContentToSign(0, signingTime, annotations, null, true));

		KeyPair keys = TestCerts.keyPair();
		// A self-signed certificate: subject and issuer are the same name, and the same key pair
		// signs it.
		X509Certificate cert = TestCerts.cert("CN=Erika Muster", keys, "CN=Erika Muster", keys, false, null);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// generate with false leaves the content out of the signature, since the signed bytes are
		// the PDF's own byte ranges.
		context.setSignatureBytes(generator.generate(new CMSProcessableByteArray(toSign), false).getEncoded());
		byte[] signed = context.getSignedBytes();

		PdfContext read = new PdfContext(signed);
		assertEquals(1, read.getSignatureCount());
		assertEquals(2, read.getPageCount());
		assertTrue(verifies(signed, cert));
		try (PDDocument doc = Loader.loadPDF(signed))
		{
			// Page index 1 is the last page, and its single annotation starts more than 300 points
			// from the left edge.
			assertEquals(1, doc.getPage(1).getAnnotations().size());
			assertTrue(doc.getPage(1).getAnnotations().get(0).getRectangle().getLowerLeftX() > 300);
		}
		byte[] altered = signed.clone();
		// The byte 7 places after the start of /Type /Page is the P of Page. Changing it alters
		// signed content, so the digest no longer matches.
		int at = new String(altered, "ISO-8859-1").indexOf("/Type /Page");
		altered[at + 7] = 'X';
		assertFalse(verifies(altered, cert));
	}

	private static boolean verifies(byte[] signed, X509Certificate cert) throws Exception
	{
		try (PDDocument doc = Loader.loadPDF(signed))
		{
			// Checks the last signature in the file: the covered bytes come from its byte ranges,
			// and the CMS data from its contents.
			PDSignature signature = doc.getLastSignatureDictionary();
			CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
					new ByteArrayInputStream(signature.getContents(signed)));
			// Only the first signer is checked. A digest mismatch counts as failure, while other
			// errors propagate.
			SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		}
		catch (CMSSignerDigestMismatchException e)
		{
			return false;
		}
	}

	private static byte[] twoPages() throws Exception
	{
		// Two blank default pages, saved to bytes.
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
}
