/*
 * Round-trips an annotation item through PdfAnnotationDataCodec in three forms: a map with short
 * keys, an encoded string, and the Base64 of that string. It also checks how buildContactInfo
 * assembles the contact text from name parts for several type codes.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;

/** The annotation data codec: item to map and string and back, and the contact info text. */
class PdfAnnotationCodecTest
{
	@Test
	void itemEncodedWithShortKeysAndDecodedFromPlainAndBase64() throws Exception
	{
		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		item.setPdfSigReason("Approval");
		item.setPdfSigPositionArray(new int[] {2, 40, 700});
		item.setPdfSigFontColor(new float[] {0.5f, 0f, 1f});
		item.setSigPosTemplateId(77L);
		item.setPdfDisplayAnnotation(false);
		PdfAnnotationFactory.applyQrCode(item, "https://example.org/p/1");

		// With short keys, the page is the first element of the position array, 2, and the QR flag
		// set by applyQrCode shows as is_qr.
		Map<String, Object> map = PdfAnnotationDataCodec.toMap(item, true);
		assertEquals(2, map.get("page"));
		assertEquals(Boolean.TRUE, map.get("is_qr"));
		String encoded = PdfAnnotationDataCodec.encode(item, true);

		// decodeAny accepts both the plain encoding and its Base64 form, and each yields the same
		// values.
		PDFAnnotationDataItem plain = PdfAnnotationDataCodec.decodeAny(encoded);
		PDFAnnotationDataItem base64 = PdfAnnotationDataCodec.decodeAny(
				Base64.getEncoder().encodeToString(encoded.getBytes(StandardCharsets.UTF_8)));
		for (PDFAnnotationDataItem decoded : new PDFAnnotationDataItem[] {plain, base64})
		{
			assertEquals("Approval", decoded.getPdfSigReason());
			assertArrayEquals(new int[] {2, 40, 700}, decoded.getPdfSigPositionArray());
			assertArrayEquals(new float[] {0.5f, 0f, 1f}, decoded.getPdfSigFontColor());
			assertEquals(77L, decoded.getSigPosTemplateId());
			assertTrue(decoded.isQrcode());
			// After decoding, the display flag reads true even though the item held false.
			assertTrue(decoded.getPdfDisplayAnnotation());
		}
		// Input that is neither form is refused with ConfigException.
		assertThrows(ConfigException.class, () -> PdfAnnotationDataCodec.decodeAny("no json"));
	}

	@Test
	void contactInfoFromNamePartsByType()
	{
		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		// Type 22 joins title and name with a space, then adds department, position and e-mail
		// with commas, skipping the null parts.
		PdfAnnotationDataCodec.buildContactInfo(item, 22, null, "Muster, Erika", "Dr.", null, null, "Sales", "CEO", "e@example.org");
		assertEquals("Dr. Muster, Erika, Sales, CEO, e@example.org", item.getPdfSigContactInfo());
		// Type 3 keeps only the last word of the full name.
		PdfAnnotationDataCodec.buildContactInfo(item, 3, null, "Dr. Erika Muster", null, null, null, null, null, null);
		assertEquals("Muster", item.getPdfSigContactInfo());
		// Type 0 uses the login passed as the third argument.
		PdfAnnotationDataCodec.buildContactInfo(item, 0, "erika", "Erika Muster", null, null, null, null, null, null);
		assertEquals("erika", item.getPdfSigContactInfo());
	}
}
