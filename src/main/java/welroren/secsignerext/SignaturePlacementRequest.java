package welroren.secsignerext;

import welroren.secsignersigg.HorizontalAlignment;
import welroren.secsignersigg.VerticalAlignment;

/**
 * A request to place a signature at a search phrase of a PDF document: the offsets (x to the
 * right, y downwards, in PDF points) from the point of the phrase the alignments choose, and, for
 * a keyword of a template, where the phrase stood in the template (its anchor), which chooses
 * among several places of the phrase. The placement found is the request's result.
 */
public class SignaturePlacementRequest {

	private final String searchPhrase;
	private double x;
	private double y;
	/**
	 * These defaults hold until setPosition is called; the offsets start at 0.
	 */
	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
	private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
	private Long anchorPage;
	private double anchorLeft;
	private double anchorTop;
	private boolean anchorScaled;
	private PlacementResult result;

	public SignaturePlacementRequest(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setPosition(double x, double y, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
		this.x = x;
		this.y = y;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * Sets where the phrase stood in the template: page, top and left of its box (width and height
	 * unused for the point) on a template page of the size given; the point is scaled to the
	 * document's page size when the placement is chosen.
	 */
	public void setTemplateAnchor(Long page, Long top, Long left, Long width, Long height, Long templatePageWidth,
			Long templatePageHeight, boolean scaled) {
		this.anchorPage = page;
		// The point is the center of the box, with a null part counting as 0: left 100 and width
		// 50 give 125.
		double centerLeft = (left == null ? 0 : left) + (width == null ? 0 : width) / 2.0;
		double centerTop = (top == null ? 0 : top) + (height == null ? 0 : height) / 2.0;
		// When scaled, the point becomes a fraction of the template page: 125 on a 500-wide page
		// is 0.25.
		this.anchorLeft = scaled && templatePageWidth != null && templatePageWidth > 0 ? centerLeft / templatePageWidth : centerLeft;
		this.anchorTop = scaled && templatePageHeight != null && templatePageHeight > 0 ? centerTop / templatePageHeight : centerTop;
		// Scaling needs both page sizes; otherwise the point stays in template units.
		this.anchorScaled = scaled && templatePageWidth != null && templatePageHeight != null;
	}

	public Long getAnchorPage() {
		return anchorPage;
	}

	/**
	 * The anchor point on a page of the size given.
	 */
	double[] anchorPoint(float pageWidth, float pageHeight) {
		// A scaled point is stretched to this page: 0.25 on a 600-wide page gives 150.
		return anchorScaled ? new double[] {anchorLeft * pageWidth, anchorTop * pageHeight} : new double[] {anchorLeft, anchorTop};
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public PlacementResult getResult() {
		return result;
	}

	void setResult(PlacementResult result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "'" + searchPhrase + "'";
	}
}
