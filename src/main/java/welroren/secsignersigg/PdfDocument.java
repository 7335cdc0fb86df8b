package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * A PDF document read from its bytes (parsed by Apache PDFBox): its pages, form fields,
 * signatures and identifiers. A document encrypted with a user password cannot be read
 * ({@link PdfException#USER_PASSWORD_REQUIRED}); one encrypted with an owner password only is read
 * and reports {@link #isEncrypted()}.
 */
public class PdfDocument
{
	/** The bytes of the document as read (or as last written). */
	protected byte[] content;
	/** The parsed document; null once closed. */
	protected PDDocument document;
	private String fileName;

	/**
	 * Reads a document.
	 *
	 * @throws ParseException if the bytes are no PDF document or cannot be parsed
	 * @throws PdfException if the document opens only with its user password
	 */
	public PdfDocument(byte[] content) throws ParseException, PdfException
	{
		// ISO-8859-1 maps every byte to one char, so any bytes can be searched. The header may
		// stand anywhere in the first 1024 bytes, not only at offset 0.
		if (content == null || !new String(content, 0, Math.min(1024, content.length), StandardCharsets.ISO_8859_1).contains("%PDF-"))
		{
			throw new ParseException("The data is no PDF document.", 0);
		}
		this.content = content;
		this.document = load(content);
	}

	/**
	 * Parses the bytes of a document.
	 */
	protected static PDDocument load(byte[] bytes) throws ParseException, PdfException
	{
		try
		{
			return Loader.loadPDF(bytes);
		}
		catch (InvalidPasswordException e)
		{
			throw new PdfException("The PDF document is encrypted and opens only with its user password.",
					PdfException.USER_PASSWORD_REQUIRED, e);
		}
		catch (IOException e)
		{
			ParseException pe = new ParseException("Cannot parse the PDF document: " + e.getMessage(), 0);
			// ParseException has no cause constructor, so the cause is attached afterwards.
			pe.initCause(e);
			throw pe;
		}
	}

	/**
	 * Whether the document is encrypted; false for none.
	 */
	public static boolean isEncrypted(PdfDocument pdfDocument)
	{
		return pdfDocument != null && pdfDocument.isEncrypted();
	}

	public boolean isEncrypted()
	{
		return document().isEncrypted();
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public int getPageCount()
	{
		return document().getNumberOfPages();
	}

	/**
	 * The page of an index (from 0); null for an index outside the document.
	 */
	public PdfPage getPage(int index)
	{
		if (index < 0 || index >= getPageCount())
		{
			return null;
		}
		PDPage page = document().getPage(index);
		PDRectangle box = page.getCropBox();
		// A rotation of 90 or 270 swaps width and height. For example, a 612 x 792 crop box
		// rotated 90 gives a page 792 wide and 792 - 180 = 612 high.
		boolean turned = page.getRotation() % 180 != 0;
		return new PdfPage(this, index, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
	}

	public List<PdfPage> getPages()
	{
		List<PdfPage> pages = new ArrayList<>();
		for (int i = 0; i < getPageCount(); i++)
		{
			pages.add(getPage(i));
		}
		return pages;
	}

	/**
	 * The sizes of the pages, in page order.
	 */
	public List<PdfPage> getPageSizes()
	{
		return getPages();
	}

	/**
	 * The width of the first page; 0 without pages.
	 */
	public float getWidth()
	{
		PdfPage page = getPage(0);
		return page == null ? 0f : page.getWidth();
	}

	/**
	 * The height of the first page; 0 without pages.
	 */
	public float getHeight()
	{
		PdfPage page = getPage(0);
		return page == null ? 0f : page.getHeight();
	}

	public boolean hasFormFields()
	{
		PDAcroForm form = document().getDocumentCatalog().getAcroForm();
		// A form without any fields counts as having none.
		return form != null && form.getFieldTree().iterator().hasNext();
	}

	/**
	 * The form fields of the document, one for each place (widget) a field has on a page.
	 */
	public List<PdfFormField> getFormFields()
	{
		List<PdfFormField> fields = new ArrayList<>();
		PDAcroForm form = document().getDocumentCatalog().getAcroForm();
		if (form == null)
		{
			return fields;
		}
		for (PDField field : form.getFieldTree())
		{
			for (PDAnnotationWidget widget : field.getWidgets())
			{
				// May be -1 when the widget is on no page.
				int page = pageOf(widget);
				PDRectangle r = widget.getRectangle();
				// A widget without /Rect gets an empty rectangle at 0, 0.
				FieldRectangle rect = r == null ? new FieldRectangle(0, 0, 0, 0)
						: new FieldRectangle(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight());
				fields.add(toFormField(field, page, rect));
			}
		}
		return fields;
	}

	private static PdfFormField toFormField(PDField field, int page, FieldRectangle rect)
	{
		String name = field.getFullyQualifiedName();
		if (field instanceof PDSignatureField)
		{
			return new SigFormField(name, page, rect, ((PDSignatureField) field).getSignature() != null);
		}
		if (field instanceof PDTextField)
		{
			return new PdfTextField(name, field.getValueAsString(), page, rect, ((PDTextField) field).isMultiline());
		}
		if (field instanceof PDButton)
		{
			String buttonType = field instanceof PDCheckBox ? PdfButtonField.CHECKBOX
					: field instanceof PDRadioButton ? PdfButtonField.RADIO : PdfButtonField.PUSH;
			// A checkbox's value is "true" or "false". Radio and push buttons give their value
			// string.
			String value = field instanceof PDCheckBox ? String.valueOf(((PDCheckBox) field).isChecked()) : field.getValueAsString();
			return new PdfButtonField(name, buttonType, value, page, rect);
		}
		if (field instanceof PDChoice)
		{
			PDChoice choice = (PDChoice) field;
			List<String> exports = choice.getOptionsExportValues();
			List<String> displays = choice.getOptionsDisplayValues();
			List<PdfChoiceOption> options = new ArrayList<>();
			for (int i = 0; i < exports.size(); i++)
			{
				// When there are fewer display values than export values, the export value is
				// shown as well.
				options.add(new PdfChoiceOption(exports.get(i), i < displays.size() ? displays.get(i) : exports.get(i)));
			}
			return new PdfChoiceField(name, field.getValueAsString(), page, rect, options);
		}
		return new PdfFormField(name, field.getFieldType(), page, rect, field.getValueAsString());
	}

	/**
	 * The index of the page a widget is on; -1 when it is on none.
	 */
	protected int pageOf(PDAnnotationWidget widget)
	{
		PDPage page = widget.getPage();
		if (page != null)
		{
			// The widget's /P may name a page outside the page tree. Then indexOf gives -1 and the
			// pages' annotations are searched instead.
			int index = document().getPages().indexOf(page);
			if (index >= 0)
			{
				return index;
			}
		}
		for (int i = 0; i < getPageCount(); i++)
		{
			try
			{
				for (Object annotation : document().getPage(i).getAnnotations())
				{
					// Matches by identity of the underlying COS object, not by equality.
					if (((org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation) annotation).getCOSObject() == widget.getCOSObject())
					{
						return i;
					}
				}
			}
			catch (IOException e)
			{
				// A page whose annotations cannot be read is skipped, and the search goes on.
				Log.warn("Cannot read the annotations of page " + i + ": " + e.getMessage());
			}
		}
		return -1;
	}

	/**
	 * The signature fields that hold no signature yet.
	 */
	public List<SigFormField> getSignatureFormFields()
	{
		List<SigFormField> fields = new ArrayList<>();
		for (PdfFormField field : getFormFields())
		{
			if (field instanceof SigFormField && !field.hasValue())
			{
				fields.add((SigFormField) field);
			}
		}
		return fields;
	}

	/**
	 * The number of signatures in the document.
	 */
	public int getSignatureCount()
	{
		return document().getSignatureDictionaries().size();
	}

	/**
	 * The permanent part of the document's identifier (first entry of its /ID); null without one.
	 */
	public byte[] getDocumentId()
	{
		return idPart(0);
	}

	/**
	 * The part of the document's identifier that changes with each revision (second entry of its
	 * /ID); null without one.
	 */
	public byte[] getInstanceId()
	{
		return idPart(1);
	}

	private byte[] idPart(int index)
	{
		COSBase id = document().getDocument().getTrailer().getDictionaryObject(COSName.ID);
		// Null unless /ID is an array with a string at that index.
		if (id instanceof COSArray && ((COSArray) id).size() > index && ((COSArray) id).getObject(index) instanceof COSString)
		{
			return ((COSString) ((COSArray) id).getObject(index)).getBytes();
		}
		return null;
	}

	/**
	 * The places where a text stands on a page (ignoring case; the words of the text may be
	 * separated by any white space within a line), in reading order.
	 */
	public List<PdfTextMatch> findText(int pageIndex, String text) throws IOException
	{
		List<PdfTextMatch> matches = new ArrayList<>();
		// For example, "  Sign\n  Here " becomes "sign here". Since it is trimmed, a match never
		// starts or ends on a space.
		String wanted = text.replaceAll("\\s+", " ").trim().toLowerCase(java.util.Locale.ROOT);
		if (wanted.isEmpty() || pageIndex < 0 || pageIndex >= getPageCount())
		{
			return matches;
		}
		List<List<TextPosition>> lines = new ArrayList<>();
		PDFTextStripper stripper = new PDFTextStripper()
		{
			private boolean joined;

			@Override
			protected void writeString(String string, List<TextPosition> positions)
			{
				// The stripper calls writeWordSeparator between the words of one line. After a
				// separator, the words join the current line, with a null standing for the gap.
				// Otherwise a new line starts.
				if (!joined || lines.isEmpty())
				{
					lines.add(new ArrayList<>());
				}
				else
				{
					lines.get(lines.size() - 1).add(null);
				}
				lines.get(lines.size() - 1).addAll(positions);
				joined = false;
			}

			@Override
			protected void writeWordSeparator()
			{
				joined = true;
			}
		};
		// Sorting by position gives reading order even when the content stream draws text in
		// another order.
		stripper.setSortByPosition(true);
		// The stripper counts pages from 1.
		stripper.setStartPage(pageIndex + 1);
		stripper.setEndPage(pageIndex + 1);
		stripper.getText(document());
		for (List<TextPosition> line : lines)
		{
			StringBuilder chars = new StringBuilder();
			List<TextPosition> owners = new ArrayList<>();
			for (TextPosition position : line)
			{
				for (char c : (position == null ? " " : position.getUnicode()).toCharArray())
				{
					boolean white = Character.isWhitespace(c);
					// Leading white space is dropped and runs of white space become one space, as
					// in wanted. owners gets one entry per appended char, so an index into chars
					// finds its TextPosition. Character.toLowerCase on a char never changes the
					// length.
					if (!white || chars.length() > 0 && chars.charAt(chars.length() - 1) != ' ')
					{
						chars.append(white ? ' ' : Character.toLowerCase(c));
						owners.add(position);
					}
				}
			}
			// The search resumes one char after each hit, so overlapping hits count. For example,
			// "aa" is found twice in "aaa".
			for (int at = chars.indexOf(wanted); at >= 0; at = chars.indexOf(wanted, at + 1))
			{
				// Since wanted is trimmed, its first and last chars are never a gap, so first and
				// last are never null.
				TextPosition first = owners.get(at);
				TextPosition last = owners.get(at + wanted.length() - 1);
				// YDirAdj is the baseline measured from the top, so baseline minus height is the
				// top. The higher of the two tops is taken.
				float top = Math.min(first.getYDirAdj() - first.getHeightDir(), last.getYDirAdj() - last.getHeightDir());
				float height = Math.max(first.getHeightDir(), last.getHeightDir());
				// The width runs from the left of the first char to the right of the last.
				matches.add(new PdfTextMatch(pageIndex, first.getXDirAdj(), top,
						last.getXDirAdj() + last.getWidthDirAdj() - first.getXDirAdj(), height));
			}
		}
		return matches;
	}

	/**
	 * The bytes of the document.
	 */
	public byte[] toByteArray()
	{
		// The same array, not a copy; null after close(true).
		return content;
	}

	/**
	 * Closes the parsed document; with releaseContent its bytes are dropped too.
	 */
	public void close(boolean releaseContent)
	{
		if (document != null)
		{
			try
			{
				document.close();
			}
			catch (IOException e)
			{
				Log.warn("Cannot close the PDF document: " + e.getMessage());
			}
			// Dropped even if close failed, so later calls fail in document() rather than reuse
			// it.
			document = null;
		}
		if (releaseContent)
		{
			content = null;
		}
	}

	/**
	 * The parsed document.
	 *
	 * @throws IllegalStateException once the document is closed
	 */
	protected PDDocument document()
	{
		if (document == null)
		{
			throw new IllegalStateException("The PDF document is closed.");
		}
		return document;
	}
}
