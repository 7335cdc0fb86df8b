/*
 * Fixes the behaviour of static helpers for strings, request parameters, collections, dates,
 * languages and post-processing callbacks. Each test calls the helpers directly with literal
 * inputs and compares the exact outputs. The tests use no database and share no state.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.ContactDirEntry;

/**
 * The rules of the small utilities that pages, handlers and services rest on.
 */
class UtilitiesTest
{
	@Test
	void templatesReplacePlaceholdersAndDropSections()
	{
		// The template has a placeholder used twice, a section between two identical comment
		// markers, a %json% slot and a %lone% placeholder with no second marker.
		StringBuilder page = new StringBuilder("<b>%name%</b> %json% <!--%admin%-->secret<!--%admin%--> %lone%%name%");
		Map<String, Object> values = new LinkedHashMap<>();
		// The value contains an ampersand and its own placeholder text, to show that it is
		// HTML-escaped and that the inserted text is not searched again.
		values.put("%name%", "A&B %name%");
		StringUtils.fillTemplate(page, values, true);
		StringUtils.removeSections(page, Set.of("%admin%", "lone"));
		// With false, the JSON is inserted unescaped, so its quotes stay.
		StringUtils.replaceJson(page, "{\"a\":1}", false);
		// escaped once, the inserted text is not searched again, the section leaves an empty comment
		assertEquals("<b>A&amp;B %name%</b> {\"a\":1} <!----> A&amp;B %name%", page.toString());

		StringBuilder mail = new StringBuilder("Dear %N%");
		StringUtils.replacePlaceholders(mail, Map.of("%N%", "<i>"), false);
		assertEquals("Dear <i>", mail.toString());
	}

	@Test
	void stringRules()
	{
		// LIST splits at both ';' and ','. "a;, b" therefore gives "a", an empty string between
		// the two separators, and " b" with its space kept.
		assertArrayEquals(new String[] { "a", "", " b" }, StringUtils.split("a;, b", Separators.LIST));
		assertNull(StringUtils.split(null, ';'));
		// null and empty parts are skipped, together with their separators.
		assertEquals("x, y", StringUtils.join(", ", null, "x", "", "y"));
		// An empty pair between ";;" is skipped, and a key without '=' maps to "".
		assertEquals(Map.of("a", "1", "b", ""), StringUtils.toMap("a=1;;b", ';', '='));
		// With false, the last 3 characters are kept and 6 mask characters are put in front,
		// whatever the input length: "sk_test_4eC39HqL" becomes "******" + "HqL".
		assertEquals("******HqL", StringUtils.mask("sk_test_4eC39HqL", 3, false, '*', 6));
		// With true, the first 3 are kept and followed by 5 mask characters: "170" + "*****".
		assertEquals("170*****", StringUtils.mask("17012345", 3, true, '*', 5));
		// The doubled slash at the join is collapsed, while the "//" of the scheme stays.
		assertEquals("http://h/x", StringUtils.joinPath("http://h//", "/x"));
		// '+' becomes '-', '/' becomes '_', and the '=' padding is dropped.
		assertEquals("ab-_", StringUtils.makeUrlSafe("ab+/=="));
		// "Hi." already ends with '.', so the "," is not appended.
		assertEquals("Hi.", StringUtils.appendUnlessEndsWithAny("Hi.", ",", new char[] { '.' }));
		// Four line breaks, meaning three empty lines, are cut to one empty line ("a\n\nb"), which
		// gives two <br>.
		assertEquals("a<br><br>b", StringUtils.lineBreaksToHtml(StringUtils.limitEmptyLines("a\n\n\n\nb", 1)));
		// Named, hexadecimal and decimal entities are decoded, while the unknown "&x;" is left as
		// it is.
		assertEquals("Vorgänger <€> &x;", StringUtils.decodeEntities("Vorg&auml;nger &lt;&#x20AC;&#62; &x;"));
		// In patterns '?' stands for one character and '*' for any run, while '.' is literal:
		// "logx1" fails "log.?".
		assertTrue(StringUtils.matchesPattern("log.1.txt", "log.?.*") && !StringUtils.matchesPattern("logx1", "log.?"));
		// isHex accepts both letter cases, and isNumeric rejects a minus sign.
		assertTrue(StringUtils.isHex("00aF") && !StringUtils.isHex("0g") && !StringUtils.isNumeric("-1"));
		// allBlank is true only when every argument is null or blank.
		assertTrue(StringUtils.allBlank(" ", null) && !StringUtils.allBlank(" ", "x"));
		// Surrounding spaces and the characters '<', '>' and '%' are removed.
		assertEquals("Bob", StringUtils.sanitize(" <Bob>% "));
	}

	@Test
	void contentTypesAreRecognisedFromTheBytes()
	{
		// isGif writes the width and height into this array.
		int[] size = new int[2];
		assertTrue(StringUtils.isGif(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 2, 1, 3, 0 }, size));
		// Width and height are read as little-endian pairs after the 6-byte header: 2 + 1×256 =
		// 258 and 3 + 0×256 = 3.
		assertArrayEquals(new int[] { 258, 3 }, size);
		// A leading line break before "%PDF" is tolerated.
		assertTrue(StringUtils.isPdf("\n%PDF-1.7".getBytes(StandardCharsets.ISO_8859_1)));
		// A byte order mark and whitespace before the XML declaration are tolerated.
		assertTrue(StringUtils.isXml("\uFEFF <?xml version='1.0'?><a/>".getBytes(StandardCharsets.UTF_8), null));
		assertTrue(StringUtils.isHtml("<!DOCTYPE html><html>".getBytes(StandardCharsets.UTF_8), null));
		assertTrue(StringUtils.isZip(new byte[] { 'P', 'K', 3, 4 }));
		// Multi-byte UTF-8 characters and CRLF still count as text.
		assertTrue(StringUtils.isText("Grüße\r\n".getBytes(StandardCharsets.UTF_8), "UTF-8"));
		// A NUL byte makes the content non-text.
		assertFalse(StringUtils.isText(new byte[] { 'a', 0 }, "UTF-8"));
		// A lone UTF-8 lead byte with no continuation byte is not valid text.
		assertFalse(StringUtils.isText(new byte[] { (byte) 0xC3 }, "UTF-8"));
	}

	@Test
	void parametersTakeTheFirstKeyAndConvert()
	{
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("method", "sms");
		p.put("docid", " 42 ");
		p.put("flag", "TRUE");
		p.put("n", 0);
		// The keys are tried in order and the first present one wins: "methodconfirm" is absent,
		// so "method" gives "sms".
		assertEquals("sms", ParamUtils.getValue(p, "methodconfirm", "method"));
		// The string value is trimmed before conversion, so " 42 " gives 42L.
		assertEquals(42L, ParamUtils.getLong(p, "wrkfldocid", "docid"));
		// The number 0 converts to FALSE.
		assertEquals(Boolean.FALSE, ParamUtils.getBoolean(p, "n"));
		assertNull(ParamUtils.getFlag(p, "none"));
		// isTrue ignores case ("TRUE") and is false for a missing key.
		assertTrue(ParamUtils.isTrue(p, "flag") && !ParamUtils.isTrue(p, "none"));
		assertTrue(ParamUtils.isNumeric(p, "docid") && !ParamUtils.isNumeric(p, "method"));
		// A non-numeric value makes getLong throw instead of returning null.
		assertThrows(NumberFormatException.class, () -> ParamUtils.getLong(p, "method"));
	}

	@Test
	void collectionsCompareEntitiesById()
	{
		ContactDirEntry a = new ContactDirEntry(), sameRow = new ContactDirEntry(), b = new ContactDirEntry();
		a.setId(1L);
		sameRow.setId(1L);
		b.setId(2L);
		// merge adds only entries whose id is not in the list yet: sameRow shares id 1 with a, so
		// only b is added and two entries result.
		List<ContactDirEntry> merged = CollectionUtils.merge(new ArrayList<>(List.of(a)), List.of(sameRow, b));
		assertEquals(List.of(a, b), merged);
		// An entry without an id matches nothing, so only b is common to both lists.
		assertEquals(List.of(b), CollectionUtils.intersect(List.of(a, b), List.of(new ContactDirEntry(), b)));
		// union does not drop same-id entries and returns both.
		assertEquals(List.of(a, sameRow), CollectionUtils.union(List.of(a), List.of(sameRow)));
		ContactDirEntry[] array = (ContactDirEntry[]) CollectionUtils.toArray(merged);
		assertEquals(2, array.length);
		// An empty list gives null rather than an empty array.
		assertNull(CollectionUtils.toArray(List.of()));
		assertEquals("1,x", CollectionUtils.join(List.of(1, "x"), ","));
	}

	@Test
	void datesAreParsedStrictly() throws ParseException
	{
		Date d = DateUtils.parseDate("2024/05/01");
		// Slash, dash and day-first dotted forms all parse to the same date.
		assertEquals(d, DateUtils.parseDate("2024-05-01"));
		assertEquals(d, DateUtils.parseDate("01.05.2024"));
		// Parsing is not lenient: month 13 is rejected rather than rolled over.
		assertThrows(ParseException.class, () -> DateUtils.parseDate("2024-13-01"));
		// Trailing characters after a valid date are rejected.
		assertThrows(ParseException.class, () -> DateUtils.parseDate("2024-05-01x"));
		Date t = DateUtils.parseDateTime("31.12.9999 00:00:00");
		// format prints day-first with seconds, so the far-future value round-trips unchanged.
		assertEquals("31.12.9999 00:00:00", DateUtils.format(t));
		assertEquals(DateUtils.parseDate("03.05.2024"), DateUtils.addDays(d, 2));
		// 90 minutes after midnight is 01:30 on the same day.
		assertEquals(DateUtils.parseDateTime("01.05.2024 01:30:00"), DateUtils.addMinutes(d, 90));
	}

	@Test
	void postProcessorRunsCallbacksInOrderDespiteFailures()
	{
		PostProcessor processor = new PostProcessor();
		List<String> ran = new ArrayList<>();
		processor.addCallback(() -> { ran.add("a"); return null; });
		// The failing callback neither stops the third one nor escapes runCallbacks.
		processor.addCallback(() -> { throw new IllegalStateException("fails"); });
		processor.addCallback(() -> { ran.add("c"); return null; });
		processor.runCallbacks();
		// A second run adds nothing, so callbacks run once and are then gone: otherwise ran would
		// be a, c, a, c.
		processor.runCallbacks();
		assertEquals(List.of("a", "c"), ran);
	}

	@Test
	void languagesMapBetweenTagAndStoredId()
	{
		// Case and the region part are ignored, so "DE_at" maps to the same id as "de".
		assertEquals(LanguageMapper.toLanguageId("de"), LanguageMapper.toLanguageId("DE_at"));
		assertEquals("de", LanguageMapper.toTag(LanguageMapper.toLanguageId("de-DE")));
		assertEquals("en", LanguageMapper.toTag(LanguageMapper.toLanguageId("en")));
		// no or an unknown language is 0, which has no tag
		assertEquals(0, LanguageMapper.toLanguageId("xx"));
		assertEquals(0, LanguageMapper.toLanguageId(null));
		assertNull(LanguageMapper.toTag(0));
	}
}
