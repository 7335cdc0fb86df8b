/*
 * Checks four things in the PDF object model: how a boolean writes and copies, when placed
 * rectangles count as overlapping, and how arrays are parsed, flattened, written and compared.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The PDF object model: writing objects and placing rectangles on pages. */
class PdfObjectModelTest
{
	@Test
	void booleanWrittenAsKeywordAndCopied() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfBoolean.FALSE.writeTo(out, new PdfWriterState());
		assertEquals("false", out.toString("UTF-8"));
		PdfBoolean t = new PdfBoolean(true);
		// The copy equals TRUE and keeps the reference offset 5. As a keyword, it needs a
		// separator before the next token.
		t.offsetRefs(5, 2);
		PdfBoolean copy = t.copy();
		assertEquals(PdfBoolean.TRUE, copy);
		assertEquals(5, copy.getRefOffset());
		assertTrue(copy.needsSeparator());
	}

	@Test
	void rectanglesOverlapOnlyOnTheSamePage()
	{
		PdfAnnotationElement page = new PdfAnnotationElement(595, 842);
		PlacedRectangle a = new PlacedRectangle(page, 100, 100, 50, 50, 1);
		// The same rectangle placed on page 2 does not overlap, so overlap is only tested within
		// one page.
		assertTrue(a.overlaps(new PlacedRectangle(page, 90, 90, 200, 200, 1)));
		assertFalse(a.overlaps(new PlacedRectangle(page, 90, 90, 200, 200, 2)));
		assertFalse(a.overlaps(new PlacedRectangle(page, 101, 40, 200, 45, 1)));
		// expand grows the rectangle and marks it changed.
		a.expand(10, 10);
		assertEquals(60f, a.getMaxX());
		assertTrue(a.isChanged());
	}

	@Test
	void arrayReadWrittenAndCopiedWithItsReferences() throws Exception
	{
		PdfArray box = PdfArray.parse("[0 0 595.5 842]".getBytes("ISO-8859-1"));
		assertArrayEquals(new float[] {0f, 0f, 595.5f, 842f}, box.toFloatArray());
		// The six top-level items are a name, a literal string with an escaped parenthesis, a hex
		// string, a nested array, null and a reference. toStringList flattens the nested array,
		// giving seven strings.
		PdfArray array = PdfArray.parse("[/Annot (a\\)b) <4142> [1 0 R 2] null 3 0 R]".getBytes("ISO-8859-1"));
		assertEquals(6, array.size());
		assertEquals(List.of("/Annot", "a)b", "AB", "1 0 R", "2", "null", "3 0 R"), array.toStringList());
		array.offsetRefs(10, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		array.copy().writeTo(out, new PdfWriterState());
		// Written back, the literal string comes out in hex, and delimited tokens need no spaces
		// between them. The references appear as parsed.
		assertEquals("[/Annot <612962><4142>[1 0 R 2]null 3 0 R]", out.toString("ISO-8859-1"));
		// difference returns the items of the second array that the first lacks: [1 2] minus [1]
		// is [2].
		assertEquals(List.of(new PdfInteger(2)), PdfArray.difference(PdfArray.parse("[1]".getBytes()), PdfArray.parse("[1 2]".getBytes())));
		// An array missing its closing bracket raises ParseException.
		assertThrows(java.text.ParseException.class, () -> PdfArray.parse("[1 2".getBytes()));
	}
}
