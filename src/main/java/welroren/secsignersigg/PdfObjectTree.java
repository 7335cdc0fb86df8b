/*
 * Splits a PDF's bytes into its incremental versions and describes each one. The constructor takes
 * every prefix that revisionEnds yields, loads it with PDFBox, and checks its annotations and form
 * fields against maps of state kept from the version before. It records what is new or changed in
 * a PdfChanges and stores the trailer, converted by convert to a fixed depth, in a PdfVersion. The
 * maps go from one version to the next in file order, so versions are compared only with their
 * direct predecessor.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * <p>The versions of a PDF document ({@link PdfVersion}): the document is cut after each of its
 * end-of-file markers, each part is read (by PDFBox) and compared with the part before.
 */
public class PdfObjectTree implements Iterable<PdfVersion>
{
	/** How deep the entries of a trailer are resolved (trailer, catalog, document information). */
	private static final int TRAILER_DEPTH = 3;

	private final List<PdfVersion> versions = new ArrayList<>();

	/**
	 * Reads the versions of the document.
	 *
	 * @throws PdfException if a version cannot be read
	 */
	public PdfObjectTree(byte[] content) throws PdfException
	{
		// Empty at first, so every annotation and field of version 1 counts as new and none gets
		// Prop_ModUpdate.
		Map<String, String> annotationsBefore = new HashMap<>();
		Map<String, String> fieldsBefore = new HashMap<>();
		int number = 0;
		for (int end : revisionEnds(content))
		{
			byte[] revision = java.util.Arrays.copyOf(content, end);
			try (PDDocument doc = Loader.loadPDF(revision))
			{
				// Counted only after the prefix has loaded.
				number++;
				PdfChanges changes = new PdfChanges();
				Map<String, String> annotations = new HashMap<>();
				Map<String, String> fields = new HashMap<>();
				collectAnnotations(doc, annotationsBefore, annotations, changes);
				collectFields(doc, fieldsBefore, fields, changes);
				// The trailer is converted before the document closes, because convert resolves
				// its indirect objects through the open PDFBox document.
				versions.add(new PdfVersion(number, (PdfDictionary) convert(doc.getDocument().getTrailer(), TRAILER_DEPTH), changes));
				// Passing the maps on makes the next version compare with this one. Entries that
				// disappear are never reported, since only the current keys are visited.
				annotationsBefore = annotations;
				fieldsBefore = fields;
			}
			catch (IOException e)
			{
				throw new PdfException("Cannot read version " + (number + 1) + " of the PDF document: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public Iterator<PdfVersion> iterator()
	{
		return versions.iterator();
	}

	/**
	 * The ends of the versions: the offsets after each end-of-file marker (and its line end).
	 */
	static List<Integer> revisionEnds(byte[] content)
	{
		List<Integer> ends = new ArrayList<>();
		// ISO-8859-1 maps each byte to one char, so string indexes are byte offsets into content.
		String text = new String(content, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("%%EOF");
		while (at >= 0)
		{
			// Skips the five marker characters and any CR/LF after them, so "%%EOF\r\n" at offset
			// 100 gives an end of 107.
			int end = at + 5;
			while (end < content.length && (content[end] == '\r' || content[end] == '\n'))
			{
				end++;
			}
			ends.add(end);
			at = text.indexOf("%%EOF", end);
		}
		if (ends.isEmpty())
		{
			// A file with no marker is taken as a single version spanning all bytes.
			ends.add(content.length);
		}
		return ends;
	}

	private static void collectAnnotations(PDDocument doc, Map<String, String> before, Map<String, String> now, PdfChanges changes)
			throws IOException
	{
		int pageIndex = 0;
		for (PDPage page : doc.getPages())
		{
			int index = 0;
			for (PDAnnotation annotation : page.getAnnotations())
			{
				if (annotation instanceof PDAnnotationWidget)
				{
					// Widgets are skipped but still counted, so a key keeps an annotation's
					// position in the page's /Annots list.
					index++;
					continue;
				}
				String key = pageIndex + "/" + index++;
				// Only subtype, modification date and contents make up the state, so a change to
				// anything else is not detected.
				String state = annotation.getSubtype() + "|" + annotation.getModifiedDate() + "|" + annotation.getContents();
				now.put(key, state);
				if (state.equals(before.get(key)))
				{
					continue;
				}
				PdfDictionary item = new PdfDictionary();
				// The key was seen before with another state, so the entry is an update, not an
				// addition.
				if (before.containsKey(key))
				{
					item.put("Prop_ModUpdate", PdfBoolean.TRUE);
				}
				item.put("Prop_Page", new PdfInteger(pageIndex));
				if ("Stamp".equals(annotation.getSubtype()))
				{
					// For a stamp, the /T entry is reported as the signer and the modification
					// date as the signing date.
					item.put("Prop_Signer", text(annotation.getCOSObject().getString(COSName.T)));
					item.put("Prop_SignDate", text(annotation.getModifiedDate()));
					item.put("Prop_Content", text(annotation.getContents()));
					changes.getSimpleSignatures().add(item);
				}
				else
				{
					item.put("Prop_Name", text(annotation.getAnnotationName()));
					item.put("Prop_Type", text(annotation.getSubtype()));
					item.put("Prop_Date", text(annotation.getModifiedDate()));
					changes.getAnnotations().add(item);
				}
			}
			pageIndex++;
		}
	}

	private static void collectFields(PDDocument doc, Map<String, String> before, Map<String, String> now, PdfChanges changes)
	{
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
		if (form == null)
		{
			return;
		}
		for (PDField field : form.getFieldTree())
		{
			if (field instanceof PDSignatureField || field instanceof PDNonTerminalField)
			{
				continue;
			}
			String name = field.getFullyQualifiedName();
			// A field with no value is stored as "", so it is still reported when first seen (""
			// never equals a missing entry).
			String value = Objects.toString(field.getValueAsString(), "");
			now.put(name, value);
			if (value.equals(before.get(name)))
			{
				continue;
			}
			PdfDictionary item = new PdfDictionary();
			if (before.containsKey(name))
			{
				item.put("Prop_ModUpdate", PdfBoolean.TRUE);
			}
			item.put("Prop_Name", text(name));
			item.put("Prop_NameTU", text(field.getAlternateFieldName()));
			item.put("Prop_Value", text(value));
			PDAnnotationWidget widget = field.getWidgets().isEmpty() ? null : field.getWidgets().get(0);
			// The field is placed on the page of its first widget, or -1 when it has no widget or
			// that widget names no page.
			int page = widget == null || widget.getPage() == null ? -1 : doc.getPages().indexOf(widget.getPage());
			item.put("Prop_Page", new PdfInteger(page));
			item.put("Prop_Date", text(widget == null ? null : widget.getModifiedDate()));
			changes.getFormFields().add(item);
		}
	}

	private static PdfObject text(String value)
	{
		return value == null ? PdfNull.INSTANCE : new PdfString(value);
	}

	/**
	 * The PDFBox object as an object of this model, references resolved down to the depth (deeper
	 * dictionaries and arrays are left out as null; a stream gives its dictionary).
	 */
	private static PdfObject convert(COSBase base, int depth)
	{
		// An indirect reference is resolved to its object before the type checks.
		COSBase value = base instanceof COSObject ? ((COSObject) base).getObject() : base;
		if (value instanceof COSString)
		{
			return new PdfString(((COSString) value).getString());
		}
		if (value instanceof COSName)
		{
			return new PdfName(((COSName) value).getName());
		}
		if (value instanceof COSInteger)
		{
			return new PdfInteger(((COSInteger) value).longValue());
		}
		if (value instanceof COSFloat)
		{
			return new PdfFloat(((COSFloat) value).floatValue());
		}
		if (value instanceof COSBoolean)
		{
			return new PdfBoolean(((COSBoolean) value).getValue());
		}
		// Scalars are converted at any depth. Only arrays and dictionaries stop at depth 0. With
		// TRAILER_DEPTH 3, the trailer's /Root dictionary is read at depth 2 and its /Pages
		// dictionary at depth 1, so /Pages keeps its numbers and names, but its /Kids array
		// becomes null.
		if (depth <= 0)
		{
			return PdfNull.INSTANCE;
		}
		if (value instanceof COSArray)
		{
			PdfArray array = new PdfArray();
			for (COSBase item : (COSArray) value)
			{
				array.add(convert(item, depth - 1));
			}
			return array;
		}
		// A stream is a COSDictionary in PDFBox, so only its dictionary entries are taken.
		if (value instanceof COSDictionary)
		{
			PdfDictionary dictionary = new PdfDictionary();
			for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) value).entrySet())
			{
				dictionary.put(entry.getKey().getName(), convert(entry.getValue(), depth - 1));
			}
			return dictionary;
		}
		// Any other type, such as a PDF null, maps to PdfNull.
		return PdfNull.INSTANCE;
	}
}
