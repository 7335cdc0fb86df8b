package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secsignersigg.HorizontalAlignment;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.PdfDocument;
import welroren.secsignersigg.PdfPage;
import welroren.secsignersigg.PdfTextMatch;
import welroren.secsignersigg.VerticalAlignment;

/**
 * Finds the places of signatures in a PDF document by their search phrases: on one page, on the
 * first of some pages where the phrase stands, or the best place in the whole document (the one
 * nearest to a template anchor, else the last one). The signature's top left corner is the point
 * of the phrase's box the alignments choose, moved by the request's offsets.
 */
public class PagePlacementFinder {

	private final PdfDocument document;
	/** The places found per page and phrase, kept until {@link #finish()}. */
	private final Map<String, List<PdfTextMatch>> found = new HashMap<>();

	public PagePlacementFinder(PdfDocument document) {
		this.document = document;
	}

	public int getPageCount() {
		return document.getPageCount();
	}

	/**
	 * Places the request at the first place of its phrase on the page; no result if the phrase is
	 * not there.
	 */
	public void placeOnPage(int pageIndex, SignaturePlacementRequest request) throws ParseException {
		List<PdfTextMatch> matches = find(pageIndex, request.getSearchPhrase());
		request.setResult(matches.isEmpty() ? null : place(matches.get(0), request));
	}

	/**
	 * Places the request on the first of the pages (from 0) its phrase stands on.
	 */
	public void placeOnPages(List<Long> pages, SignaturePlacementRequest request) throws ParseException {
		for (Long page : pages) {
			// placeOnPage sets a null result when the phrase is missing, so the result stays null
			// if no page has it. An empty list leaves the result untouched.
			placeOnPage(page.intValue(), request);
			if (request.getResult() != null) {
				return;
			}
		}
	}

	/**
	 * Places each request at the best place of its phrase in the whole document; a page whose
	 * text cannot be read is left out.
	 */
	public void findBestPositions(Set<SignaturePlacementRequest> requests) {
		for (SignaturePlacementRequest request : requests) {
			List<PdfTextMatch> all = new ArrayList<>();
			for (int i = 0; i < getPageCount(); i++) {
				try {
					all.addAll(find(i, request.getSearchPhrase()));
				} catch (ParseException e) {
					Log.warn("Page " + i + " is left out of the search for " + request + ": " + e.getMessage());
				}
			}
			// Without an anchor page, the last match in page order wins. With one, ties keep the
			// earlier match because the comparison is strict.
			PdfTextMatch best = all.isEmpty() ? null : all.get(all.size() - 1);
			if (request.getAnchorPage() != null && !all.isEmpty()) {
				double bestDistance = Double.MAX_VALUE;
				for (PdfTextMatch match : all) {
					PdfPage page = document.getPage(match.getPage());
					double[] anchor = request.anchorPoint(page.getWidth(), page.getHeight());
					// The page distance is weighted by 1e6 so that any match on a page nearer the
					// anchor page beats every match on a farther page. Within one page, the
					// distance from the box centre to the anchor point decides. For example, one
					// page off adds 1,000,000, far more than any distance on a page.
					double distance = Math.abs(match.getPage() - request.getAnchorPage()) * 1e6
							+ Math.hypot(match.getLeft() + match.getWidth() / 2 - anchor[0], match.getTop() + match.getHeight() / 2 - anchor[1]);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = match;
					}
				}
			}
			request.setResult(best == null ? null : place(best, request));
		}
	}

	/**
	 * Drops the places found.
	 */
	public void finish() {
		found.clear();
	}

	private List<PdfTextMatch> find(int pageIndex, String phrase) throws ParseException {
		// Results are cached per page and phrase until finish(), across requests. Empty lists are
		// cached too, so a page without the phrase is searched only once. A failed read is never
		// cached, so each request tries that page again.
		String key = pageIndex + "|" + phrase;
		List<PdfTextMatch> matches = found.get(key);
		if (matches == null) {
			try {
				matches = document.findText(pageIndex, phrase);
			} catch (IOException e) {
				// The IOException is wrapped so that callers handle a single exception type. The
				// offset 0 means no position is known, and the cause is kept.
				ParseException pe = new ParseException("Cannot read the text of page " + pageIndex + ": " + e.getMessage(), 0);
				pe.initCause(e);
				throw pe;
			}
			found.put(key, matches);
		}
		return matches;
	}

	private static AutoSignaturePosition place(PdfTextMatch match, SignaturePlacementRequest request) {
		HorizontalAlignment h = request.getHorizontalAlignment();
		VerticalAlignment v = request.getVerticalAlignment();
		// Worked example: a box with left 100 and width 40 gives 120 for CENTER and 140 for RIGHT,
		// before getX() is added.
		float left = match.getLeft() + (h == HorizontalAlignment.CENTER ? match.getWidth() / 2 : h == HorizontalAlignment.RIGHT ? match.getWidth() : 0);
		float top = match.getTop() + (v == VerticalAlignment.MIDDLE ? match.getHeight() / 2 : v == VerticalAlignment.BOTTOM ? match.getHeight() : 0);
		return new AutoSignaturePosition(match.getPage(), left + (float) request.getX(), top + (float) request.getY(), h, v);
	}
}
