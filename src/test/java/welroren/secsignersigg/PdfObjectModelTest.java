package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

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
		assertTrue(a.overlaps(new PlacedRectangle(page, 90, 90, 200, 200, 1)));
		assertFalse(a.overlaps(new PlacedRectangle(page, 90, 90, 200, 200, 2)));
		assertFalse(a.overlaps(new PlacedRectangle(page, 101, 40, 200, 45, 1)));
		a.expand(10, 10);
		assertEquals(60f, a.getMaxX());
		assertTrue(a.isChanged());
	}
}
