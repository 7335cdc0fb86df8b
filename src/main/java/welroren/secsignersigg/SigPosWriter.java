package welroren.secsignersigg;

import java.text.ParseException;

import welroren.secsignerext.PagePlacementFinder;
import welroren.secsignerext.PlacementResult;
import welroren.secsignerext.SignaturePlacementRequest;

/**
 * <p>Places signature position templates in a PDF document: at the first place of the template's
 * phrase, from the first page on.
 */
public class SigPosWriter
{
	private final PagePlacementFinder finder;

	public SigPosWriter(PdfDocument document)
	{
		this.finder = new PagePlacementFinder(document);
	}

	/**
	 * Gives the template its layout; it keeps none if the phrase is not in the document.
	 *
	 * @throws ParseException if a page's text cannot be read
	 */
	public void write(SigPosTemplate template) throws ParseException
	{
		// Cleared first so a template written again keeps no layout from an earlier run when its
		// phrase is not found now.
		template.setLayout(null);
		// A template without phrase, such as a stored template without label, gets no layout.
		if (template.getSearchPhrase() == null)
		{
			return;
		}
		SignaturePlacementRequest request = new SignaturePlacementRequest(template.getSearchPhrase());
		request.setPosition(template.getOffsetX(), template.getOffsetY(), template.getHorizontalAlignment(), template.getVerticalAlignment());
		// The loop ends at the first page that yields a result, so only the first place of the
		// phrase is used.
		for (int page = 0; page < finder.getPageCount() && request.getResult() == null; page++)
		{
			finder.placeOnPage(page, request);
		}
		PlacementResult result = request.getResult();
		if (result != null)
		{
			// Left first and top second, matching SigPosLayout.getPosition.
			template.setLayout(new SigPosLayout(result.getPage(), new float[] { result.getLeft(), result.getTop() }));
		}
	}

	/**
	 * Drops what was read of the document.
	 */
	public void finish()
	{
		finder.finish();
	}
}
