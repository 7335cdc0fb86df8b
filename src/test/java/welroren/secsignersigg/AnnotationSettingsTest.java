package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.SigAnnotation;

class AnnotationSettingsTest extends DatabaseTest
{
	AnnotationSettingsBuilder builder;

	@BeforeEach
	void fill() throws Exception
	{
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
		Map<String, Object> edit = builder.buildAnnotationSettingsForType(3, true, 1L);
		assertEquals(100, edit.get("width"));
		assertTrue(edit.containsKey("hidden"));
		assertFalse(edit.containsKey("sigannotationid"));
		assertEquals(50, ((Map<?, ?>) edit.get("externalannotsettings")).get("width"));
		Map<String, Object> show = builder.buildAnnotationSettingsForType(3, false, 1L);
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
		assertEquals(AnnotationTypeUtil.TYPES.length + 1, all.size());
		assertEquals(100, ((Map<?, ?>) all.get("2")).get("width"));
		assertEquals(70, ((Map<?, ?>) all.get("5")).get("width"));
		assertEquals(100, ((Map<?, ?>) all.get("24")).get("width"));
		assertFalse(builder.buildAnnotationSettings(null, false, false, 1L).containsKey("24"));
	}
}
