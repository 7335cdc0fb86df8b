package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * <p>Converts uploaded text files and images (PNG, JPEG) to PDF: text is set in lines on A4 pages,
 * an image fills an A4 page (scaled down to fit, kept in its proportions).
 */
public class DefaultDocumentConverter implements DocumentConverter
{
	private static final float MARGIN = 50;
	private static final float FONT_SIZE = 10;
	private static final float LEADING = 12;

	public DefaultDocumentConverter(RequestContext requestContext)
	{
	}

	@Override
	public byte[] convert(byte[] document, String sourceType, String targetType) throws PortalException
	{
		String source = sourceType.toLowerCase(Locale.ROOT);
		if (!"pdf".equalsIgnoreCase(targetType) || !List.of("txt", "png", "jpg", "jpeg").contains(source))
		{
			throw new PortalException("Cannot convert a " + sourceType + " document to " + targetType + ".", 415);
		}
		try (PDDocument pdf = new PDDocument())
		{
			if (source.equals("txt"))
			{
				writeText(pdf, new String(document, StandardCharsets.UTF_8));
			}
			else
			{
				writeImage(pdf, PDImageXObject.createFromByteArray(pdf, document, "upload." + source));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.save(out);
			return out.toByteArray();
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new PortalException("Cannot convert the " + sourceType + " document to PDF: " + e.getMessage(), 400, e);
		}
	}

	private static void writeText(PDDocument pdf, String text) throws IOException
	{
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.replace("\r", "").replace("\t", "    ").split("\n", -1))
		{
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" "))
			{
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.getStringWidth(printable(candidate)) / 1000 * FONT_SIZE > width)
				{
					lines.add(line.toString());
					line = new StringBuilder(word);
				}
				else
				{
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
		for (int start = 0; start < lines.size(); start += perPage)
		{
			PDPage page = new PDPage(PDRectangle.A4);
			pdf.addPage(page);
			try (PDPageContentStream stream = new PDPageContentStream(pdf, page))
			{
				stream.beginText();
				stream.setFont(font, FONT_SIZE);
				stream.setLeading(LEADING);
				stream.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
				for (String line : lines.subList(start, Math.min(start + perPage, lines.size())))
				{
					stream.showText(printable(line));
					stream.newLine();
				}
				stream.endText();
			}
		}
	}

	/** The text with the characters the standard font cannot show replaced by "?". */
	private static String printable(String text)
	{
		StringBuilder sb = new StringBuilder();
		CharsetEncoder winAnsi = Charset.forName("windows-1252").newEncoder();
		for (char c : text.toCharArray())
		{
			sb.append(c >= 32 && winAnsi.canEncode(c) ? c : '?');
		}
		return sb.toString();
	}

	private static void writeImage(PDDocument pdf, PDImageXObject image) throws IOException
	{
		PDPage page = new PDPage(PDRectangle.A4);
		pdf.addPage(page);
		float maxWidth = PDRectangle.A4.getWidth() - 2 * MARGIN;
		float maxHeight = PDRectangle.A4.getHeight() - 2 * MARGIN;
		float scale = Math.min(1, Math.min(maxWidth / image.getWidth(), maxHeight / image.getHeight()));
		float width = image.getWidth() * scale;
		float height = image.getHeight() * scale;
		try (PDPageContentStream stream = new PDPageContentStream(pdf, page))
		{
			stream.drawImage(image, MARGIN, PDRectangle.A4.getHeight() - MARGIN - height, width, height);
		}
	}
}
