/*
 * Checks how AnnotationSettingsBuilder turns organisation 1's stored SigAnnotation rows into
 * settings maps per annotation type. It also checks how SignatureAnnotationBuilder layers those
 * settings, an uploaded image and request texts into a PDF annotation item. Rows for types 6, 1006
 * and 4 are inserted before each test. The expected widths show requested types such as 3, 17, 2,
 * 5 and 24 resolving onto these rows, with 1006 supplying the external settings.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;

class AnnotationSettingsTest extends DatabaseTest
{
	AnnotationSettingsBuilder builder;

	@BeforeEach
	void fill() throws Exception
	{
		// Widths 100, 50 and 70 differ, so each width below shows which stored row a type resolved
		// to; only the first row has a background image.
		annotation(6, 100, new byte[] { 1 });
		annotation(1006, 50, null);
		annotation(4, 70, null);
		builder = service(AnnotationSettingsBuilder.class);
	}

	void annotation(int type, int width, byte[] image) throws Exception
	{
		SigAnnotation a = new SigAnnotation();
		a.setOrgId(1L);
		a.setType(type);
		a.setWidth(width);
		a.setBackgroundImage(image);
		OrgConfigInheritance.createRepository(SigAnnotation.class).insert(a, connection);
	}

	@Test
	void settingsOfOneType()
	{
		// With true, the edit form of type 3 takes width 100 from row 6, gains a hidden key and
		// omits the row id; its external settings come from row 1006 with width 50.
		Map<String, Object> edit = builder.buildAnnotationSettingsForType(3, true, 1L);
		assertEquals(100, edit.get("width"));
		assertTrue(edit.containsKey("hidden"));
		assertFalse(edit.containsKey("sigannotationid"));
		assertEquals(50, ((Map<?, ?>) edit.get("externalannotsettings")).get("width"));
		Map<String, Object> show = builder.buildAnnotationSettingsForType(3, false, 1L);
		// Without the edit flag, the hidden key is absent at both levels.
		assertFalse(show.containsKey("hidden"));
		assertFalse(((Map<?, ?>) show.get("externalannotsettings")).containsKey("hidden"));
		assertEquals(70, builder.buildAnnotationSettingsForType(17, false, 1L).get("width"));
		// an org without settings: empty maps
		assertEquals(Map.of("externalannotsettings", Map.of()), builder.buildAnnotationSettingsForType(3, false, 2L));
	}

	@Test
	void settingsOfAllTypes()
	{
		Map<String, Object> all = builder.buildAnnotationSettings(null, false, true, 1L);
		// One entry per type in AnnotationTypeUtil.TYPES plus one more key; types 2 and 24 resolve
		// to width 100 and 5 to 70.
		assertEquals(AnnotationTypeUtil.TYPES.length + 1, all.size());
		assertEquals(100, ((Map<?, ?>) all.get("2")).get("width"));
		assertEquals(70, ((Map<?, ?>) all.get("5")).get("width"));
		assertEquals(100, ((Map<?, ?>) all.get("24")).get("width"));
		// With the third argument false, type 24 is left out of the map.
		assertFalse(builder.buildAnnotationSettings(null, false, false, 1L).containsKey("24"));
	}

	/** A signature's annotation item: the settings, then an uploaded image and the request's texts; a forced image must be one. */
	@Test
	void annotationItemLayersSettingsUploadAndTexts() throws Exception
	{
		// allOff zeroes every boxed flag and number, so only the settings set below take effect.
		SigAnnotation signature = allOff(6), initials = allOff(24);
		signature.setFontColor("#ff8000");
		signature.setReason("Approved");
		signature.setSignatureUploadEnabled(true);
		signature.setTextOverrideEnabled(true);
		initials.setForceSignature(true);
		// Bytes the upload must accept as an image and pass on unchanged, unlike the text bytes
		// used for the initials below.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0 };
		Map<String, Object> params = new HashMap<>(Map.of("signatureimg", Base64.getEncoder().encodeToString(png),
			"textSettings", Map.of("6", Map.of("reason", "Checked"))));

		// With no field, the signature settings apply; with text override enabled, the request's
		// reason for type 6, Checked, replaces the stored Approved.
		PDFAnnotationDataItem item = SignatureAnnotationBuilder.buildAnnotationItem(null, signature, initials, null, false, params, null,
			RequestContext.current(), connection, null, "de", false);
		// #ff8000 becomes RGB fractions: ff = 255 gives 1, 80 = 128 gives 128/255, and 00 gives 0.
		assertArrayEquals(new float[] { 1f, 128 / 255f, 0f }, item.getPdfSigFontColor());
		assertArrayEquals(png, item.getPdfSigUserSignatureImage());
		assertEquals("Checked", item.getPdfSigReason());
		assertEquals("de", item.getLanguageCode());

		PDFAnnotationDataItem field = new PDFAnnotationDataItem();
		field.setIsInitials(true);
		params.put("initialsimg", Base64.getEncoder().encodeToString("not an image".getBytes()));
		// An initials field uses the initials settings, which force a signature image, so text
		// bytes under initialsimg are refused.
		assertThrows(PortalException.class, () -> SignatureAnnotationBuilder.buildAnnotationItem(field, signature, initials, null, false,
			params, null, RequestContext.current(), connection, null, "de", false));
	}

	/** Settings of the type with every flag off and every number 0. */
	static SigAnnotation allOff(int type) throws Exception
	{
		SigAnnotation a = new SigAnnotation();
		for (Method m : SigAnnotation.class.getMethods())
		{
			// Only one-argument setters whose parameter is Boolean or Integer are called;
			// primitive-typed setters keep their defaults.
			Class<?> p = m.getParameterCount() == 1 && m.getName().startsWith("set") ? m.getParameterTypes()[0] : null;
			if (p == Boolean.class || p == Integer.class)
			{
				m.invoke(a, p == Boolean.class ? (Object) Boolean.FALSE : (Object) 0);
			}
		}
		// Set after the loop so the zeroing cannot overwrite it.
		a.setType(type);
		return a;
	}
}
