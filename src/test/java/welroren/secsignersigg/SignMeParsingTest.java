/*
 * Tests the parsing helpers used with sign-me without any network. XML responses go through
 * SignMeResponseParser and CertificateV2, person attributes through SignMePersonData, and error
 * codes and messages through SignMeException. Signature-block detections go through
 * DetectionParser and its box scaling. Each test builds its input inline and asserts on the parsed
 * values.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/** The sign-me api's responses, person data and errors, and the signature block detections. */
class SignMeParsingTest
{
	/**
	 * Parses with namespace awareness and wraps the root element in XmlNode; the tests then look
	 * elements up without the ns prefix.
	 */
	private static XmlNode xml(String text) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return new XmlNode(f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	@Test
	void responseAndCertificate() throws Exception
	{
		// The id text has spaces around 7, and dup appears twice, so trimming and the refusal of
		// ambiguous lookups can both be checked.
		SignMeResponseParser p = new SignMeResponseParser("statusResponse", xml(
				"<ns:r xmlns:ns='urn:x'><ns:process><ns:state>DONE</ns:state></ns:process><ns:id> 7 </ns:id><dup/><dup/></ns:r>"));
		assertEquals("DONE", p.getNodeValueByPath("process", "state"));
		assertNull(p.getNodeValueByPath("process", "none"));
		assertEquals("7", p.getNodeValue("id"));
		// A missing path or an optional element yields null, while getNodeValue on a missing
		// element and getNode on a doubled one throw SignMeResponseException.
		assertNull(p.getOptionalNodeValue("none"));
		assertThrows(SignMeResponseException.class, () -> p.getNodeValue("none"));
		assertThrows(SignMeResponseException.class, () -> p.getNode("dup"));

		// The certificate and OCSP response are Base64; BAU= gives the bytes 4 and 5. A missing
		// certificateId, or a produced-at value that is not in ISO instant form, gives
		// ParseException.
		CertificateV2 cert = new CertificateV2(xml("<c><certificateId>1</certificateId><certificate>AQID</certificate>"
				+ "<ocspResponse>BAU=</ocspResponse><ocspResponseProducedAt>2022-01-21T10:15:30Z</ocspResponseProducedAt></c>"));
		assertArrayEquals(new byte[] { 4, 5 }, cert.getOcspResponse());
		assertThrows(ParseException.class, () -> new CertificateV2(xml("<c><certificate>AQID</certificate></c>")));
		assertThrows(ParseException.class, () -> new CertificateV2(xml(
				"<c><certificateId>1</certificateId><certificate>AQID</certificate><ocspResponseProducedAt>21.01.2022</ocspResponseProducedAt></c>")));
	}

	@Test
	void personDataAndErrors()
	{
		SignMePersonData person = new SignMePersonData();
		// Lower-case keys select attributes and an unknown key is ignored; toMap leaves out
		// attributes that are still unset, such as phone.
		person.populateFromMap(Map.of("lastname", "Roe", "email", "r@example.org", "unknown", "x"));
		assertEquals("Roe", person.getLastName());
		assertTrue(person.isMissingValues());
		assertEquals("r@example.org", person.toMap().get("email"));
		assertFalse(person.toMap().containsKey("phone"));
		// Calls add to the earlier values rather than replacing them, so after the third call
		// every attribute is set.
		person.populateFromMap(Map.of("firstname", "Rita", "phone", "+4930123", "street", "Main 1", "postalcode", "10115", "city", "Berlin", "country", "DE"));
		person.populateFromMap(Map.of("state", "BE", "birthdate", "1980-01-01", "documentnumber", "X1", "documenttype", "ID", "nationality", "DE", "gender", "F"));
		assertFalse(person.isMissingValues(), "every attribute is given");

		// From "a/b/E002.004.09/084009" the error code kept is the text after the second slash,
		// and the message starts with the full string plus a sign-in hint.
		SignMeException e = new SignMeException("a/b/E002.004.09/084009", null);
		assertEquals("E002.004.09/084009", e.getErrorCode());
		assertTrue(e.getMessage().startsWith("SignMe Portal: a/b/E002.004.09/084009 Please sign in"));
		// With the code passed on its own, translateMessage("de") gives the German text and puts
		// the "b" segment in parentheses.
		assertEquals("Ungültiger Wert (b)", new SignMeException("a/b", "E001.000.04/040004").translateMessage("de"));
	}

	@Test
	void detections() throws Exception
	{
		// The dimensions arrive as strings and the box holds the decimal 100.4; both are turned
		// into integers, so 100.4 becomes 100.
		List<ImageDetections> images = DetectionParser.parseDetections(CheckoutSession.parseObject("{\"results\":[{\"image_path\":\"p1.png\","
				+ "\"dimensions\":[\"2000\",\"1000\"],\"detections\":[{\"confidence\":\"0.9\",\"class_label\":\"sig\","
				+ "\"box\":[100.4,200,300,400],\"signature_position\":[1,2]}]}]}"));
		assertEquals(2000, images.get(0).getSize().getKey());
		assertEquals(List.of(100, 200, 300, 400), images.get(0).getDetections().get(0).getBox());
		// The 2000 by 1000 image is scaled to 1000 by 500, which halves every coordinate: 100,
		// 200, 300 and 400 become 50, 100, 150 and 200.
		DetectionParser.scaleDetectionBoxes(1000f, 500f, images);
		assertEquals(List.of(50, 100, 150, 200), images.get(0).getDetections().get(0).getBox());
	}
}
