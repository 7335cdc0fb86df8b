/*
 * Renders a report's text as an A4 PDF. y wraps each text of the data into lines of at most
 * LINE_CHARS characters, fills pages with as many lines as fit between the margins, and returns
 * the saved bytes. Every line is passed through printable, so the Helvetica standard font only
 * gets characters in the range printable allows.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * <p>Prints a verification report as a PDF document (A4, one line of text after the other, long
 * lines wrapped, new pages as needed).
 */
public class PdfReportBuilder
{
	private static final float MARGIN = 50f;
	private static final float FONT_SIZE = 10f;
	private static final float LEADING = 14f;
	private static final int LINE_CHARS = 95;

	private final ReportData data;

	private PdfReportBuilder(ReportData data)
	{
		this.data = data;
	}

	/**
	 * A builder of the report's PDF document.
	 */
	public static PdfReportBuilder a(ReportData data)
	{
		return new PdfReportBuilder(data);
	}

	/**
	 * The PDF document.
	 */
	public byte[] y() throws IOException
	{
		List<String> lines = new ArrayList<>();
		for (String text : data)
		{
			wrap(text, lines);
		}
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		try (PDDocument document = new PDDocument())
		{
			// (841.89 − 100) / 14 ≈ 52.99, so each page holds 52 lines.
			int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
			// The first == 0 condition gives an empty report one blank page.
			for (int first = 0; first < lines.size() || first == 0; first += perPage)
			{
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page))
				{
					content.beginText();
					content.setFont(font, FONT_SIZE);
					content.setLeading(LEADING);
					// Starts at the top-left margin; each newLine then moves down by LEADING.
					content.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
					for (String line : lines.subList(first, Math.min(lines.size(), first + perPage)))
					{
						content.showText(printable(line));
						content.newLine();
					}
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private static void wrap(String text, List<String> lines)
	{
		// The limit −1 keeps trailing empty strings, so blank lines at the end of a text stay in
		// the report.
		for (String paragraph : text.split("\n", -1))
		{
			String rest = paragraph;
			while (rest.length() > LINE_CHARS)
			{
				// Breaks at the last space at or before position 95. With no usable space, the
				// line is cut hard at 95. For example, a 120-character line with its last early
				// space at 90 gives 0–89, and then the trimmed rest starts at 91.
				int cut = rest.lastIndexOf(' ', LINE_CHARS);
				cut = cut <= 0 ? LINE_CHARS : cut;
				lines.add(rest.substring(0, cut));
				rest = rest.substring(cut).trim();
			}
			lines.add(rest);
		}
	}

	/** The characters the standard font can show (WinAnsi); others become '?'. */
	private static String printable(String line)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : line.toCharArray())
		{
			// Keeps chars 32–255 except 127. Control characters and anything beyond one byte
			// become '?'.
			sb.append(c >= 32 && c < 256 && c != 127 ? c : '?');
		}
		return sb.toString();
	}
}
