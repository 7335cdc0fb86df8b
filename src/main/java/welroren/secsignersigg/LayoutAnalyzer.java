package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * <p>Finds the signature blocks of PDF pages: the lines for a signature ("_____", or a line
 * naming the signature, e.g. "Signature", "Unterschrift"). The place to sign is the area above such
 * a line, as wide as the line (at least a third of the page) and a tenth of the page high.
 */
public class LayoutAnalyzer
{
	/**
	 * The pattern is matched against the trimmed, lower-cased text of each line. It accepts five
	 * or more underscores, or a line with one of the words standing alone.
	 */
	private static final Pattern SIGNATURE_LINE = Pattern.compile("_{5,}|(?i).*\\b(signature|unterschrift|signed|unterzeichnet)\\b.*");

	/**
	 * The blocks of the pages, one per page (in the order of the pages); a page of no document
	 * gets an empty block.
	 *
	 * @param session the session the analysis is made for
	 * @param pageWidth, pageHeight the size of the pages the places are fitted to
	 */
	public List<BxBlock> detectBlocks(ApplicationSession session, List<PdfPage> pages, Float pageWidth, Float pageHeight)
	{
		List<BxBlock> blocks = new ArrayList<>();
		for (PdfPage page : pages)
		{
			BxBlock block = new BxBlock();
			// A page without a document still gets its empty block, so the result keeps one block
			// per page.
			if (page.getDocument() != null)
			{
				try
				{
					// The sizes are unboxed, so a null pageWidth or pageHeight throws
					// NullPointerException.
					findLines(page, pageWidth.floatValue(), pageHeight.floatValue(), block);
				}
				catch (IOException e)
				{
					// If a page's text cannot be read, the error is logged and the page keeps its
					// empty block. The remaining pages are still analysed.
					Log.warn("Cannot read the text of page " + page.getIndex() + " for session " + (session == null ? null : session.getSessionId())
							+ ": " + e.getMessage());
				}
			}
			blocks.add(block);
		}
		return blocks;
	}

	private static void findLines(PdfPage page, float width, float height, BxBlock block) throws IOException
	{
		PDFTextStripper stripper = new PDFTextStripper()
		{
			@Override
			protected void writeString(String text, List<TextPosition> positions)
			{
				// Each call carries one line of text with its glyph positions. Lines without
				// glyphs, and lines that do not match, are skipped.
				if (positions.isEmpty() || !SIGNATURE_LINE.matcher(text.trim().toLowerCase(Locale.ROOT)).matches())
				{
					return;
				}
				float left = positions.get(0).getXDirAdj();
				TextPosition last = positions.get(positions.size() - 1);
				// The area spans at least a third of the given width from the line's start. For
				// example, a 50-wide line at x 100 with width 600 ends at 300.
				float right = Math.max(last.getXDirAdj() + last.getWidthDirAdj(), left + width / 3);
				// the baseline of the line, from the page's bottom
				float base = page.getHeight() - positions.get(0).getYDirAdj();
				// The area rises a tenth of the given height above the baseline, but not past the
				// page top. For example, base 700 and height 842 give 784.2, which rounds to 784.
				float top = Math.min(page.getHeight(), base + height / 10);
				// The right edge is also kept within the page width, and every coordinate is
				// rounded to a whole number.
				block.getRects().add(new BxRect(Math.round(left), Math.round(base), Math.round(Math.min(right, page.getWidth())), Math.round(top)));
			}
		};
		// Sorting by position makes the lines follow the page layout rather than the order of the
		// content stream.
		stripper.setSortByPosition(true);
		// PDFBox counts pages from 1 while the index counts from 0; with equal start and end only
		// this page is read.
		stripper.setStartPage(page.getIndex() + 1);
		stripper.setEndPage(page.getIndex() + 1);
		stripper.getText(page.getDocument().document());
	}
}
