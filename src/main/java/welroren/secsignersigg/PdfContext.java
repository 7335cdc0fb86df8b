package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.pdf.formfield.PDFFormFieldDataItem;

/**
 * A PDF document to be signed. Signing takes two steps: the document is prepared (a revision is
 * added holding the signature field, its visible annotation, filled form fields and template text
 * blocks, and room for the signature) and the prepared bytes that the signature covers are handed
 * out ({@link #prepareSignatureBytes}, {@link #getContentToSign}); then the CMS signature made over
 * them is put into the room ({@link #setSignatureBytes}) and the signed document read
 * ({@link #getSignedBytes}). Preparing the same document with the same signing time and
 * annotations gives the same bytes, so a signature made elsewhere can be inserted into a document
 * prepared anew.
 */
public class PdfContext extends PdfDocument
{
	/** Bytes reserved in the document for the CMS signature. */
	private static final int SIGNATURE_SIZE = 32768;
	/** Distance of a predefined annotation position from the page border, in points. */
	private static final float MARGIN = 36f;

	private String description;
	/**
	 * True by default. PdfArray's parser constructor reads this flag to decide on lenient reading.
	 */
	private boolean lenient = true;
	/** The prepared revision with the room for the signature; null before preparing. */
	private byte[] prepared;
	/** The byte range of the prepared revision: offset and length of the two signed parts. */
	private int[] byteRange;

	/**
	 * Reads a document.
	 *
	 * @throws ParseException if the bytes are no PDF document or cannot be parsed
	 * @throws PdfException if the document opens only with its user password
	 */
	public PdfContext(byte[] content) throws ParseException, PdfException
	{
		super(content);
	}

	/**
	 * A description of the document (e.g. the name of the signed document it came from); it is
	 * not written into the document.
	 */
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Whether damaged documents are read anyway (their cross reference rebuilt).
	 */
	public boolean isLenient()
	{
		return lenient;
	}

	public void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}

	/**
	 * Prepares the document to be sealed and returns the bytes the seal covers.
	 *
	 * @param saHsmType the type of the seal's signing unit: 0 gives a PKCS#7 signature
	 *        (adbe.pkcs7.detached), any other a PAdES one (ETSI.CAdES.detached)
	 * @param revisionDate the signing time
	 * @param annotations the annotations; the first standard one places and draws the signature
	 * @param annotationBlocks text blocks to put onto the pages, or null
	 * @param setFormsReadOnly whether the form fields are locked
	 */
	public byte[] prepareSignatureBytes(int saHsmType, Date revisionDate, PDFAnnotationDataItem[] annotations,
			AnnotationBlock[] annotationBlocks, boolean setFormsReadOnly) throws IOException, PdfException
	{
		// Page 0 is the fallback page, no form field values are filled, and the signature is
		// always added as an incremental revision.
		return prepare(0, revisionDate, annotations, null, annotationBlocks, setFormsReadOnly, true,
				saHsmType == 0 ? PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED : PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
	}

	/**
	 * Prepares the document to be signed and returns the bytes the signature covers.
	 *
	 * @param pageNumber the page (from 0) of an annotation whose position names none
	 * @param signingTime the signing time
	 * @param annotations the annotations, or null for an invisible signature
	 * @param formFieldValues form field values to fill in, or null
	 * @param incrementalUpdate whether the signature is added as a revision of the document as it
	 *        is; else the document is written anew first (earlier revisions are dropped)
	 */
	public byte[] getContentToSign(int pageNumber, Date signingTime, PDFAnnotationDataItem[] annotations,
			PDFFormFieldDataItem[] formFieldValues, boolean incrementalUpdate) throws IOException, PdfException
	{
		return getContentToSign(pageNumber, signingTime, annotations, formFieldValues, incrementalUpdate, false);
	}

	/**
	 * As {@link #getContentToSign(int, Date, PDFAnnotationDataItem[], PDFFormFieldDataItem[], boolean)},
	 * the form fields locked with setFormsReadOnly.
	 */
	public byte[] getContentToSign(int pageNumber, Date signingTime, PDFAnnotationDataItem[] annotations,
			PDFFormFieldDataItem[] formFieldValues, boolean incrementalUpdate, boolean setFormsReadOnly) throws IOException, PdfException
	{
		// This overload always produces a PKCS#7 detached signature.
		return prepare(pageNumber, signingTime, annotations, formFieldValues, null, setFormsReadOnly, incrementalUpdate,
				PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
	}

	/**
	 * Whether the document declares a PDF/A conformance (its XMP metadata names a PDF/A part).
	 */
	public boolean declaresPdfA() throws IOException
	{
		org.apache.pdfbox.pdmodel.common.PDMetadata metadata = document.getDocumentCatalog().getMetadata();
		if (metadata == null)
		{
			return false;
		}
		try (java.io.InputStream in = metadata.exportXMPMetadata())
		{
			// A plain text search of the XMP packet; any occurrence of pdfaid:part counts.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("pdfaid:part");
		}
	}

	/**
	 * Puts a CMS signature over the prepared bytes into the prepared document; the signed document
	 * becomes this document.
	 *
	 * @throws PdfException if the document was not prepared or the signature does not fit
	 */
	public void setSignatureBytes(byte[] signature) throws PdfException, ParseException
	{
		if (prepared == null)
		{
			throw new PdfException("The PDF document was not prepared for a signature.");
		}
		// The room is counted in hex digits: the gap between the end of the first signed part and
		// the start of the second, less the two angle brackets. For example, byteRange [0, 1000,
		// 66538, 500] gives 66538 - 1000 - 2 = 65536 digits, room for 32768 bytes.
		int room = byteRange[2] - byteRange[1] - 2;
		// Each byte takes two hex digits. A shorter signature leaves the rest of the room as it
		// was prepared.
		if (signature == null || signature.length * 2 > room)
		{
			throw new PdfException("The signature of " + (signature == null ? 0 : signature.length)
					+ " bytes does not fit into the room of " + room / 2 + " bytes.");
		}
		// Working on a clone leaves prepared intact if loading the signed bytes fails.
		byte[] signed = prepared.clone();
		byte[] hex = java.util.HexFormat.of().withUpperCase().formatHex(signature).getBytes(StandardCharsets.US_ASCII);
		// Written just after the '<' at offset byteRange[1]. Bytes outside the gap are not
		// changed, so the signed content stays the same.
		System.arraycopy(hex, 0, signed, byteRange[1] + 1, hex.length);
		// The previous document is closed before the signed bytes replace it.
		close(true);
		content = signed;
		document = load(signed);
		// Cleared so that a second signature cannot be put into the same preparation.
		prepared = null;
		byteRange = null;
	}

	/**
	 * The versions of the document (the original, then each incremental update) with what each
	 * changed.
	 *
	 * @throws PdfException if a version cannot be read
	 */
	public PdfObjectTree getObjectTree() throws PdfException
	{
		return new PdfObjectTree(toByteArray());
	}

	/**
	 * The versions of the document, the original first (see {@link #getObjectTree()}).
	 */
	public java.util.Iterator<PdfVersion> iterator() throws PdfException
	{
		return getObjectTree().iterator();
	}

	/**
	 * The number of simple signatures (stamp annotations) on the pages of the document.
	 */
	public int getSimpleSignatureCount() throws PdfException
	{
		int count = 0;
		try
		{
			for (PDPage page : document().getPages())
			{
				for (PDAnnotation annotation : page.getAnnotations())
				{
					// Only annotations of subtype Stamp count; signature widgets and other
					// annotations do not.
					if ("Stamp".equals(annotation.getSubtype()))
					{
						count++;
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new PdfException("Cannot read the annotations of the PDF document: " + e.getMessage(), e);
		}
		return count;
	}

	/**
	 * The bytes of the document (signed once a signature was set).
	 */
	public byte[] getSignedBytes()
	{
		return toByteArray();
	}

	private byte[] prepare(int pageNumber, Date signingTime, PDFAnnotationDataItem[] annotations,
			PDFFormFieldDataItem[] formFieldValues, AnnotationBlock[] blocks, boolean setFormsReadOnly,
			boolean incrementalUpdate, COSName subFilter) throws IOException, PdfException
	{
		byte[] base = content;
		if (!incrementalUpdate)
		{
			// Writing the document anew drops earlier revisions. The ID and document id are fixed
			// first, so repeating this gives the same bytes.
			try (PDDocument whole = loadQuietly(base))
			{
				setId(whole, base);
				// A null signing time gives document id 0, matching the epoch time used below.
				whole.setDocumentId(signingTime == null ? 0L : signingTime.getTime());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				whole.save(out);
				base = out.toByteArray();
			}
		}
		try (PDDocument doc = loadQuietly(base))
		{
			// When the update is incremental, this is the only place where a missing ID is added.
			setId(doc, base);
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			// Fields are filled before any annotation is placed. An unknown field name aborts the
			// preparation.
			fillFields(form, formFieldValues, setFormsReadOnly);
			drawBlocks(doc, blocks);

			PDFAnnotationDataItem main = null;
			List<PDFAnnotationDataItem> others = new ArrayList<>();
			if (annotations != null)
			{
				for (PDFAnnotationDataItem item : annotations)
				{
					if (item == null)
					{
						continue;
					}
					// Only the first STANDARD item becomes the signature appearance. Later
					// STANDARD items are added as ordinary annotations, and null items are
					// skipped.
					if (main == null && PDFAnnotationDataItemType.STANDARD.equalsValue(item.getType()))
					{
						main = item;
					}
					else
					{
						others.add(item);
					}
				}
			}

			Calendar time = Calendar.getInstance();
			// A null time becomes epoch 0, not the current time, so the output depends only on the
			// inputs.
			time.setTime(signingTime == null ? new Date(0) : signingTime);
			// The new revision's identifier is made from the signing time, not from the clock.
			doc.setDocumentId(time.getTimeInMillis());
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(subFilter);
			signature.setSignDate(time);
			if (main != null)
			{
				signature.setName(main.getPdfSigContactInfo());
				signature.setReason(main.getPdfSigReason());
				signature.setLocation(main.getPdfSigLocation());
			}

			// Sign into the named empty signature field where there is one.
			PDSignatureField target = null;
			if (main != null && main.getPdfSigPositionInFormField() != null && form != null)
			{
				PDField field = form.getField(main.getPdfSigPositionInFormField());
				// A field that already holds a signature is not used, so the signature gets a new
				// field instead.
				if (field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() == null)
				{
					target = (PDSignatureField) field;
					target.getCOSObject().setItem(COSName.V, signature);
				}
			}
			PDRectangle targetRect = target == null ? null : target.getWidgets().get(0).getRectangle();
			// A one-element array, so that place can hand back the page index along with the
			// rectangle.
			int[] page = new int[1];
			if (target != null)
			{
				page[0] = pageOf(doc, target.getWidgets().get(0));
			}
			// Without a target field, only a main item that asks to be displayed gets a rectangle.
			// Otherwise the signature stays invisible unless a target field gives one.
			PDRectangle rect = target == null && main != null && main.getPdfDisplayAnnotation()
					? place(doc, main, pageNumber, page) : null;

			SignatureOptions options = new SignatureOptions();
			options.setPreferredSignatureSize(SIGNATURE_SIZE);
			options.setPage(page[0]);
			// The new field goes onto page[0], which stays 0 when no position set it.
			doc.addSignature(signature, options);
			options.close();

			// The field is found through its V entry, because addSignature may have created a new
			// field or reused the target.
			PDSignatureField signatureField = fieldOf(doc, signature);
			PDAnnotationWidget widget = signatureField.getWidgets().get(0);
			if (targetRect != null)
			{
				widget.setRectangle(targetRect);
				// The widget keeps the target field's rectangle, but it is drawn only if the item
				// asks to be displayed. main is never null here, since a target exists only with
				// main.
				rect = main.getPdfDisplayAnnotation() ? targetRect : null;
			}
			else if (rect != null)
			{
				widget.setRectangle(rect);
			}
			// A rectangle of zero width or height gets no appearance.
			if (rect != null && rect.getWidth() > 0 && rect.getHeight() > 0)
			{
				widget.setAppearance(appearance(doc, main, rect, time.getTime()));
			}
			// Other annotations are added after the signature field, in the same revision.
			for (PDFAnnotationDataItem item : others)
			{
				addAnnotation(doc, item, pageNumber);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// getContent yields the two byte-range parts that the signature must cover.
			ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
			byte[] toSign = external.getContent().readAllBytes();
			// Completes the output with the reserved room left as it is; setSignatureBytes puts
			// the real signature in later.
			external.setSignature(new byte[0]);
			prepared = out.toByteArray();
			// Read after saving, because the byte range is filled in while saving.
			byteRange = signature.getByteRange();
			return toSign;
		}
	}

	private static PDDocument loadQuietly(byte[] bytes) throws IOException, PdfException
	{
		try
		{
			return load(bytes);
		}
		catch (ParseException e)
		{
			// The ParseException is wrapped so that callers handle only IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Gives a document without identifier one made from its bytes, so that preparing it twice
	 * gives the same bytes.
	 */
	private static void setId(PDDocument doc, byte[] bytes)
	{
		COSArray id = doc.getDocument().getTrailer().getCOSArray(COSName.ID);
		// An ID with any number of entries other than two is replaced.
		if (id == null || id.size() != 2)
		{
			try
			{
				// The first 16 bytes of the document's SHA-256 serve as both entries, so the same
				// bytes always give the same ID.
				byte[] hash = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(bytes), 16);
				COSArray newId = new COSArray();
				newId.add(new COSString(hash));
				newId.add(new COSString(hash));
				doc.getDocument().getTrailer().setItem(COSName.ID, newId);
			}
			catch (NoSuchAlgorithmException e)
			{
				// Every Java platform provides SHA-256, so this path is not expected.
				throw new IllegalStateException(e);
			}
		}
	}

	private static void fillFields(PDAcroForm form, PDFFormFieldDataItem[] values, boolean readOnly)
			throws IOException, PdfException
	{
		if (form == null)
		{
			// A document without a form is accepted unless values were given; an empty array
			// counts as none.
			if (values != null && values.length > 0)
			{
				throw new PdfException("The PDF document has no form fields to fill.");
			}
			return;
		}
		if (values != null)
		{
			for (PDFFormFieldDataItem value : values)
			{
				PDField field = form.getField(value.getName());
				if (field == null)
				{
					throw new PdfException("The PDF document has no form field '" + value.getName() + "'.");
				}
				field.setValue(value.getValue());
			}
		}
		if (readOnly)
		{
			for (PDField field : form.getFieldTree())
			{
				// Signature fields are left unlocked; only the other fields become read-only.
				if (!(field instanceof PDSignatureField))
				{
					field.setReadOnly(true);
				}
			}
		}
	}

	private static void drawBlocks(PDDocument doc, AnnotationBlock[] blocks) throws IOException
	{
		if (blocks == null)
		{
			return;
		}
		for (AnnotationBlock block : blocks)
		{
			// Blocks without text, or on a page outside the document, are skipped without an
			// error.
			if (block == null || block.getText() == null || block.getPage() < 0 || block.getPage() >= doc.getNumberOfPages())
			{
				continue;
			}
			PDPage page = doc.getPage(block.getPage());
			float pageHeight = page.getMediaBox().getHeight();
			// Appended, compressed and with the graphics state reset, so the existing page content
			// is kept and does not affect the block.
			try (PDPageContentStream stream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true))
			{
				// Blocks are measured from the page top, while PDF y runs upward. For example,
				// page height 842, top 100 and height 50 give a lower y of 692.
				PDRectangle r = new PDRectangle(block.getLeft(), pageHeight - block.getTop() - block.getHeight(),
						block.getWidth(), block.getHeight());
				// Lines are split at \n or \r\n.
				writeLines(stream, Arrays.asList(block.getText().split("\r?\n")), r, block.getFontSize(), null);
			}
		}
	}

	/**
	 * The rectangle of an annotation on its page; the page index goes into page[0]. The position is
	 * an explicit one (page, left, top), else the predefined position code.
	 */
	private static PDRectangle place(PDDocument doc, PDFAnnotationDataItem item, int defaultPage, int[] page)
	{
		float width = item.getPdfSigWidth();
		float height = item.getPdfSigHeight();
		int[] array = item.getPdfSigPositionArray();
		// An explicit position needs page, left and top. Shorter arrays fall back to the position
		// code.
		if (array != null && array.length >= 3)
		{
			page[0] = clamp(array[0], doc);
			PDRectangle box = doc.getPage(page[0]).getMediaBox();
			float left = array[1];
			float top = array[2];
			if (item.isPdfSignaturePositionUsesPercent())
			{
				// For example, 10 percent of a 600-point-wide page gives 60 points.
				left = box.getWidth() * left / 100f;
				top = box.getHeight() * top / 100f;
			}
			// top is measured down from the upper edge, so the lower y is the box top minus top
			// minus height.
			return new PDRectangle(box.getLowerLeftX() + left, box.getUpperRightY() - top - height, width, height);
		}
		// Codes come in groups of six: three columns, top row then bottom row. A code of 0 or less
		// means 6, the bottom right of the first page. For example, code 9 gives base 7 (the last
		// page) and offset 2 (top right).
		int code = item.getPdfSigPosition() <= 0 ? 6 : item.getPdfSigPosition();
		int base = (code - 1) / 6 * 6 + 1;
		int offset = (code - 1) % 6;
		if (base == 1)
		{
			page[0] = 0;
		}
		else if (base == 7)
		{
			page[0] = doc.getNumberOfPages() - 1;
		}
		else if (base == 13)
		{
			PDRectangle last = doc.getPage(doc.getNumberOfPages() - 1).getMediaBox();
			// A new page of the last page's size is added to the document just for this
			// annotation.
			doc.addPage(new PDPage(new PDRectangle(last.getWidth(), last.getHeight())));
			page[0] = doc.getNumberOfPages() - 1;
		}
		else
		{
			// Codes from 19 up use the item's page, else the default page, clamped to the
			// document.
			page[0] = clamp(item.getPdfSignaturePositionOnPage() > 0 ? item.getPdfSignaturePositionOnPage() : defaultPage, doc);
		}
		PDRectangle box = doc.getPage(page[0]).getMediaBox();
		int horizontal = offset % 3;
		// Left margin, centred or right margin. For example, a width of 200 centred on a 595-point
		// page gives x = 197.5.
		float x = horizontal == 0 ? MARGIN : horizontal == 1 ? (box.getWidth() - width) / 2 : box.getWidth() - MARGIN - width;
		float y = offset >= 3 ? MARGIN : box.getHeight() - MARGIN - height;
		return new PDRectangle(box.getLowerLeftX() + x, box.getLowerLeftY() + y, width, height);
	}

	/**
	 * The index of the page that holds the widget, else 0.
	 */
	private static int pageOf(PDDocument doc, PDAnnotationWidget widget) throws IOException
	{
		int index = 0;
		for (PDPage p : doc.getPages())
		{
			for (PDAnnotation a : p.getAnnotations())
			{
				// Compared by identity of the COS dictionaries, not by equality.
				if (a.getCOSObject() == widget.getCOSObject())
				{
					return index;
				}
			}
			index++;
		}
		return widget.getPage() == null ? 0 : Math.max(0, doc.getPages().indexOf(widget.getPage()));
	}

	private static int clamp(int page, PDDocument doc)
	{
		// Out-of-range indices go to the first or last page. For example, 7 in a 3-page document
		// gives 2.
		return Math.max(0, Math.min(page, doc.getNumberOfPages() - 1));
	}

	private static PDSignatureField fieldOf(PDDocument doc, PDSignature signature) throws IOException
	{
		for (PDSignatureField field : doc.getSignatureFields())
		{
			// Identity comparison finds the field that holds exactly this signature dictionary.
			if (field.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject())
			{
				return field;
			}
		}
		throw new IOException("The signature field was not added.");
	}

	/**
	 * The appearance of a signature annotation: background, frame, images and the texts the item
	 * shows.
	 */
	private static PDAppearanceDictionary appearance(PDDocument doc, PDFAnnotationDataItem item, PDRectangle rect, Date time)
			throws IOException
	{
		PDAppearanceStream stream = new PDAppearanceStream(doc);
		// The stream's box starts at 0,0; the widget's rectangle places it on the page.
		PDRectangle box = new PDRectangle(rect.getWidth(), rect.getHeight());
		stream.setBBox(box);
		stream.setResources(new PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(doc, stream))
		{
			// Layers are drawn in order: colour, background image, signer image, frame, then text.
			// Each later one paints over the earlier ones.
			if (item.getPdfSigBackgroundColor() != null && !item.getPdfTransparentBackground())
			{
				cs.setNonStrokingColor(color(item.getPdfSigBackgroundColor()));
				cs.addRect(0, 0, box.getWidth(), box.getHeight());
				cs.fill();
			}
			if (item.getPdfSigBackgroundImage() != null)
			{
				drawImage(doc, cs, item.getPdfSigBackgroundImage(), 0, 0, box.getWidth(), box.getHeight());
			}
			float textLeft = 0;
			// The user signature image takes precedence over the signer icon. Either one fills the
			// left half and moves the text to the right half.
			byte[] image = item.getPdfSigUserSignatureImage() != null ? item.getPdfSigUserSignatureImage() : item.getPdfSignatureSignerIcon();
			if (image != null)
			{
				textLeft = box.getWidth() / 2;
				drawImage(doc, cs, image, 0, 0, textLeft, box.getHeight());
			}
			if (item.getFrameColor() != null && item.getFrameThickness() != null && item.getFrameThickness() > 0)
			{
				float t = item.getFrameThickness();
				cs.setStrokingColor(color(item.getFrameColor()));
				cs.setLineWidth(t);
				// The frame is inset by half its thickness so the whole stroke stays inside the
				// box. For example, t=2 on a 100x50 box strokes a 98x48 rectangle at 1,1.
				cs.addRect(t / 2, t / 2, box.getWidth() - t, box.getHeight() - t);
				cs.stroke();
			}
			// The padding is taken off on all four sides.
			PDRectangle textBox = new PDRectangle(textLeft + item.getPdfSigPadding(), item.getPdfSigPadding(),
					box.getWidth() - textLeft - 2 * item.getPdfSigPadding(), box.getHeight() - 2 * item.getPdfSigPadding());
			// A font size of 0 or less falls back to 8 points.
			writeLines(cs, textLines(item, time), textBox, item.getPdfSigFontSize() > 0 ? item.getPdfSigFontSize() : 8,
					item.getPdfSigFontColor());
		}
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(stream);
		return appearance;
	}

	/**
	 * The texts an annotation shows, one a line.
	 */
	static List<String> textLines(PDFAnnotationDataItem item, Date time)
	{
		boolean labels = item.isPdfSigAnnotLabels();
		List<String> lines = new ArrayList<>();
		if (item.isPdfShowSignedPhrase())
		{
			lines.add("Digitally signed by");
		}
		if (item.getPdfSigShowContactInfo() && StringUtils.hasText(item.getPdfSigContactInfo()))
		{
			lines.add(item.getPdfSigContactInfo());
		}
		if (item.getPdfSigShowDate() || item.getPdfSigShowTime())
		{
			// Showing both the date and the time gives "yyyy-MM-dd HH:mm:ss Z", formatted in the
			// JVM's default time zone.
			String pattern = (item.getPdfSigShowDate() ? "yyyy-MM-dd" : "") + (item.getPdfSigShowDate() && item.getPdfSigShowTime() ? " " : "")
					+ (item.getPdfSigShowTime() ? "HH:mm:ss Z" : "");
			lines.add((labels ? "Date: " : "") + new SimpleDateFormat(pattern).format(time));
		}
		if (item.isPdfShowReason() && StringUtils.hasText(item.getPdfSigReason()))
		{
			lines.add((labels ? "Reason: " : "") + item.getPdfSigReason());
		}
		if (item.isPdfShowLocation() && StringUtils.hasText(item.getPdfSigLocation()))
		{
			lines.add((labels ? "Location: " : "") + item.getPdfSigLocation());
		}
		if (item.isPdfShowDescription() && StringUtils.hasText(item.getPdfSigDescription()))
		{
			lines.add(item.getPdfSigDescription());
		}
		// The empty-annotation content is used only when no other line was produced.
		if (lines.isEmpty() && StringUtils.hasText(item.getPdfEmptyAnnotationContent()))
		{
			lines.add(item.getPdfEmptyAnnotationContent());
		}
		return lines;
	}

	private static void writeLines(PDPageContentStream cs, List<String> lines, PDRectangle box, float fontSize,
			float[] fontColor) throws IOException
	{
		if (lines.isEmpty())
		{
			return;
		}
		PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		// For example, 8-point text gets a line spacing of 9.6 points.
		float leading = fontSize * 1.2f;
		cs.beginText();
		cs.setFont(font, fontSize);
		cs.setNonStrokingColor(fontColor == null ? new java.awt.Color(0, 0, 0) : color(fontColor));
		// The first baseline sits one font size below the top of the box.
		cs.newLineAtOffset(box.getLowerLeftX(), box.getUpperRightY() - fontSize);
		for (String line : lines)
		{
			cs.showText(encodable(font, line));
			cs.newLineAtOffset(0, -leading);
		}
		cs.endText();
	}

	/**
	 * The text with each character the font cannot write replaced by '?'.
	 */
	private static String encodable(PDFont font, String text)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			String c = text.substring(i, i + 1);
			try
			{
				font.encode(c);
				sb.append(c);
			}
			catch (IllegalArgumentException | IOException e)
			{
				sb.append('?');
			}
		}
		return sb.toString();
	}

	private static void drawImage(PDDocument doc, PDPageContentStream cs, byte[] image, float x, float y, float w, float h)
			throws IOException
	{
		PDImageXObject xobject = PDImageXObject.createFromByteArray(doc, image, "image");
		// Scaled to fit inside w by h with its aspect ratio kept, then centred. For example, a
		// 200x100 image in a 100x100 box scales by 0.5 to 100x50 at a y offset of 25.
		float scale = Math.min(w / xobject.getWidth(), h / xobject.getHeight());
		float iw = xobject.getWidth() * scale;
		float ih = xobject.getHeight() * scale;
		cs.drawImage(xobject, x + (w - iw) / 2, y + (h - ih) / 2, iw, ih);
	}

	private static java.awt.Color color(float[] rgb)
	{
		// A missing green or blue repeats red, so a single value gives grey; an empty array gives
		// black. Each channel is clamped to 0..1.
		float r = rgb.length > 0 ? rgb[0] : 0;
		float g = rgb.length > 1 ? rgb[1] : r;
		float b = rgb.length > 2 ? rgb[2] : r;
		return new java.awt.Color(Math.max(0, Math.min(1, r)), Math.max(0, Math.min(1, g)), Math.max(0, Math.min(1, b)));
	}

	/**
	 * Adds a link (type LINK, to its URL) or a QR code image (type QR_CODE, its background image)
	 * at the annotation's position.
	 */
	private static void addAnnotation(PDDocument doc, PDFAnnotationDataItem item, int defaultPage) throws IOException
	{
		int[] page = new int[1];
		PDRectangle rect = place(doc, item, defaultPage, page);
		PDAnnotation annotation;
		if (PDFAnnotationDataItemType.LINK.equalsValue(item.getType()))
		{
			PDAnnotationLink link = new PDAnnotationLink();
			PDActionURI action = new PDActionURI();
			action.setURI(item.getLink());
			link.setAction(action);
			annotation = link;
		}
		else
		{
			PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
			// Stamps are drawn with a fixed time of epoch 0, not the signing time.
			stamp.setAppearance(appearance(doc, item, rect, new Date(0)));
			annotation = stamp;
		}
		annotation.setRectangle(rect);
		annotation.setPrinted(true);
		PDPage target = doc.getPage(page[0]);
		List<PDAnnotation> annotations = target.getAnnotations();
		annotations.add(annotation);
		// Setting the list back puts it on the page even when the page had no annotation array
		// before.
		target.setAnnotations(annotations);
	}
}
