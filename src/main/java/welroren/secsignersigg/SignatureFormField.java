package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

import welroren.secsignerext.AutoSignaturePosition;

/**
 * <p>A virtual signature field: a place for a signature found in a PDF document (an automatic
 * signature position or a detected signature block) that no form field of the document holds. Its
 * area is in PDF points (origin at the page's lower left corner); its score tells how well the
 * place fits (lower is better).
 */
public class SignatureFormField extends AutoSignaturePosition
{
	private final Rectangle2D area;
	private final int pageHeight;
	private final float score;
	private String name;
	private Long fieldId;

	public SignatureFormField(PagePlacementContext context, Rectangle2D area, float score, HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment)
	{
		// The position gets its top from the page's upper edge: page height 842 and area maxY 800
		// give 42.
		super(context.getPageIndex(), (float) area.getMinX(), (float) (context.getPageHeight() - area.getMaxY()), horizontalAlignment,
				verticalAlignment);
		this.area = area;
		this.pageHeight = context.getPageHeight();
		this.score = score;
	}

	/**
	 * The field of an automatic signature position on the page, of the default size of a
	 * signature annotation; it keeps the position's data (teaser text, action type, signer...).
	 */
	public static SignatureFormField of(AutoSignaturePosition position, PdfPage page)
	{
		welroren.pdf.PDFAnnotationDataItem defaults = new welroren.pdf.PDFAnnotationDataItem();
		// The reverse turn: top 42 on a page 842 high puts the field's upper edge at y 800, its
		// lower edge at 800 minus the default height.
		double top = page.getHeight() - position.getTop();
		SignatureFormField field = new SignatureFormField(
				new PagePlacementContext(position.getPage(), (int) page.getWidth(), (int) page.getHeight()),
				new Rectangle2D.Double(position.getLeft(), top - defaults.getPdfSigHeight(), defaults.getPdfSigWidth(), defaults.getPdfSigHeight()),
				0f, position.getHorizontalAlignment(), position.getVerticalAlignment());
		// The search phrase becomes the field's name and the position's id its field id.
		field.setName(position.getSearchPhrase());
		field.setFieldId(position.getId());
		field.setAutoSigPosId(position.getAutoSigPosId());
		field.setTeaserText(position.getTeaserText());
		field.setAutoSeal(position.getAutoSeal());
		field.setActionTypeId(position.getActionTypeId());
		field.setSignerName(position.getSignerName());
		field.setWorkflowStepId(position.getWorkflowStepId());
		field.setSignerFirstName(position.getSignerFirstName());
		field.setSignerLastName(position.getSignerLastName());
		field.setAutoCompletion(position.getAutoCompletion());
		return field;
	}

	public Rectangle2D getArea()
	{
		return area;
	}

	public int getPageHeight()
	{
		return pageHeight;
	}

	public float getScore()
	{
		return score;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The id of the field (unique among the fields found).
	 */
	public Long getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(Long fieldId)
	{
		this.fieldId = fieldId;
	}

	public boolean isAutoSeal()
	{
		// A null flag counts as false.
		return Boolean.TRUE.equals(getAutoSeal());
	}

	public boolean isAutoCompletion()
	{
		return Boolean.TRUE.equals(getAutoCompletion());
	}
}
