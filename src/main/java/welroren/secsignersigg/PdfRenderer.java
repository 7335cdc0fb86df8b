package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * <p>Renders the pages of a PDF document (by PDFBox) as RGB images, e.g. for a preview.
 */
public class PdfRenderer
{
	private PdfContext context;
	private PDFRenderer renderer;

	public PdfRenderer(PdfContext context)
	{
		this.context = context;
		this.renderer = new PDFRenderer(context.document());
	}

	/**
	 * The page (from 0) at the scale (1 gives one pixel per point); null if the page cannot be
	 * rendered.
	 */
	public BufferedImage renderPage(int pageIndex, float scale)
	{
		// Once closed, rendering throws rather than returning null; null is kept for a page that
		// cannot be rendered.
		if (renderer == null)
		{
			throw new IllegalStateException("The renderer is closed.");
		}
		try
		{
			// At scale 1 an A4 page gives an image of about 595 by 842 pixels.
			return renderer.renderImage(pageIndex, scale, ImageType.RGB);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// The failure is logged and the caller gets null instead of an exception.
			Log.warn("Cannot render page " + pageIndex + " of " + context.getDescription() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Releases the renderer; the document stays open.
	 */
	public void close()
	{
		renderer = null;
		context = null;
	}
}
