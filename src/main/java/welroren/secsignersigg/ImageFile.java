package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * <p>Opens image files (TIFF, JPEG, PNG, GIF...) as documents of pages.
 */
public final class ImageFile
{
	private ImageFile()
	{
	}

	/**
	 * @throws IOException if the bytes are no image ImageIO can read
	 */
	public static ImageDocument open(byte[] image) throws IOException
	{
		// Null bytes fail here with a NullPointerException.
		ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(image));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext())
		{
			// The stream is closed only here. On success the reader keeps it open for later page
			// reads.
			in.close();
			throw new IOException("The data is no image of a known type.");
		}
		// The first reader that claims the data is used.
		ImageReader reader = readers.next();
		reader.setInput(in);
		return new ImageDocument(reader);
	}
}
