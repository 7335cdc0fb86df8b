/*
 * Covers automatic signature positions from storage to placement. The first test uses
 * AutoSigPosService under a registered session of org 3 and user 7, checking validation, priority
 * numbering and the repository's ordering. The second stores a position and a signature annotation
 * with the same action type and lets AutoSignatureHelper find the phrase in a generated PDF. It
 * then signs at the coordinates found and checks where the field lands. The third checks that a
 * phrase drawn as two separate words is still found.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.AutoSignatureHelper;
import welroren.secsignerext.AutoSignaturePosition;
import welroren.workflow.bo.AutoSigPos;

/** Automatic signature positions stored with their priority, reordered and deleted. */
class AutoSigPosTest extends DatabaseTest
{
	@Test
	void positionsNumberedReorderedAndDeleted() throws Exception
	{
		// Registered before the service is used; org 3 matches the scope id set by position() and
		// the org the repository is queried with.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s1", 3L, 7L));
		AutoSigPosService service = service(AutoSigPosService.class);
		// An AutoSigPos with nothing set is expected to be refused with error code 400 rather than
		// stored.
		assertEquals(400, assertThrows(PortalException.class, () -> service.create(new AutoSigPos(), 7L)).getErrorCode());
		AutoSigPos first = position("Signature:");
		AutoSigPos second = position("Unterschrift:");
		service.create(first, 7L);
		service.create(second, 7L);
		// Priorities follow creation order from 0, and create writes them back into the objects
		// passed in.
		assertEquals(0L, first.getPriority());
		assertEquals(1L, second.getPriority());

		// After this reorder the expected result has first at the head of the list with priority
		// 1, not 0.
		service.reorder(List.of(first.getId(), second.getId()), 7L);
		AutoSigPosRepository repository = service(AutoSigPosRepository.class);
		List<AutoSigPos> ordered = repository.findOrderedByPriority(3L);
		assertEquals("Signature:", ordered.get(0).getSearchPhrase());
		assertEquals(1L, ordered.get(0).getPriority());

		// Deleting one id leaves only the other position in scope 3.
		service.deleteByIds(Set.of(first.getId()));
		assertEquals(1, repository.findOrderedByPriority(3L).size());
	}

	@Test
	void storedPositionFoundInThePdfAndTheSignaturePlacedThere() throws Exception
	{
		SigAnnotation annotation = new SigAnnotation();
		annotation.setOrgId(3L);
		// Action type 2 appears here and in stored.setWflActionTypeId(2L); the offsets X 10 and Y
		// 20 reappear in the expected left and top below.
		annotation.setType(AnnotationTypeUtil.toSettingsType(2));
		annotation.setX(10);
		annotation.setY(20);
		new SigAnnotationDao(context, null).insert(annotation, connection);
		AutoSigPos stored = position("Signature:");
		stored.setActive(true);
		stored.setPageMode("all");
		stored.setXAlignment("left");
		stored.setYAlignment("bottom");
		stored.setWflActionTypeId(2L);
		DaoFactory.getDao(AutoSignatureLoader.class).insert(stored, connection);
		// Active, but its phrase never occurs in the PDF, so the single result shows it yields no
		// position.
		AutoSigPos elsewhere = position("Not in the text");
		elsewhere.setActive(true);
		DaoFactory.getDao(AutoSignatureLoader.class).insert(elsewhere, connection);

		// Page index 1 is the second page; the text sits at x 72 and y 700, measured from the
		// bottom of an A4 page 842 points high.
		byte[] pdf = pdfWithText(1, "Signature:");
		List<AutoSignaturePosition> found = AutoSignatureHelper.buildWorkflowAutoSignatures(new PdfDocument(pdf), "contract.pdf",
				null, 3L, null, context, connection);
		assertEquals(1, found.size());
		AutoSignaturePosition position = found.get(0);
		assertEquals(1, position.getPage());
		assertEquals(stored.getId(), position.getAutoSigPosId());
		// Left is the phrase's x of 72 plus X 10, about 82. Top turns the baseline into a distance
		// from the top, 842 − 700 = 142, plus Y 20, about 162, with 3 points of tolerance for the
		// glyph height.
		assertEquals(72f + 10f, position.getLeft(), 1f);
		assertEquals(842f - 700f + 20f, position.getTop(), 3f);

		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		// The position is rounded to whole points and passed as page, left and top, in that order.
		item.setPdfSigPositionArray(new int[] {position.getPage(), Math.round(position.getLeft()), Math.round(position.getTop())});
		PdfContext signing = new PdfContext(pdf);
		signing.getContentToSign(0, new Date(0), new PDFAnnotationDataItem[] {item}, null, true);
		signing.setSignatureBytes(new byte[] {0x30, 0x00});
		PdfFormField field = new PdfDocument(signing.getSignedBytes()).getFormFields().get(0);
		assertEquals(1, field.getPage());
		// The field rectangle counts from the bottom: its left is 82, and its top edge (y plus
		// height) is at 842 − 162 = 680, the same top of 162 measured from above.
		assertEquals(82f, field.getRect().getX(), 1f);
		assertEquals(842f - 162f, field.getRect().getY() + field.getRect().getHeight(), 3f);
	}

	@Test
	void phraseOfWordsSetApartFound() throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage(PDRectangle.A4));
			try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0)))
			{
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(72, 700);
				content.showText("Signature");
				content.newLineAtOffset(60, 0);
				content.showText("here");
				content.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			// The two words come from separate showText calls 60 points apart, and the phrase is
			// searched in lower case, so a match must span the gap and ignore case.
			assertEquals(1, new PdfDocument(out.toByteArray()).findText(0, "signature here").size());
		}
	}

	private static byte[] pdfWithText(int page, String text) throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			// The loop includes page, creating page + 1 pages so that index page exists; text goes
			// only on that last page.
			for (int i = 0; i <= page; i++)
			{
				doc.addPage(new PDPage(PDRectangle.A4));
			}
			try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(page)))
			{
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(72, 700);
				content.showText(text);
				content.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static AutoSigPos position(String phrase)
	{
		AutoSigPos position = new AutoSigPos();
		position.setSearchPhrase(phrase);
		position.setScopeId(3L);
		// Page mode starts as last; the placement test overrides it with all.
		position.setPageMode("last");
		return position;
	}
}
