package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

/**
 * <p>An image file of one or more pages (e.g. a multi-page TIFF), read by ImageIO (see
 * {@link ImageFile#open}).
 */
public class ImageDocument
{
	private final ImageReader reader;

	ImageDocument(ImageReader reader)
	{
		this.reader = reader;
	}

	public int getPageCount() throws IOException
	{
		return reader.getNumImages(true);
	}

	/**
	 * The page (from 0); null for a page outside the file.
	 */
	public RenderedImage getPage(int index) throws IOException
	{
		// Counts the pages on every call. With true, getNumImages may read through the whole file
		// to count them.
		if (index < 0 || index >= getPageCount())
		{
			return null;
		}
		return reader.read(index);
	}
}
