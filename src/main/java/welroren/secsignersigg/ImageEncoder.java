package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * <p>Writes images as PNG ({@link #MIME_TYPE}).
 */
public final class ImageEncoder
{
	public static final String MIME_TYPE = "image/png";

	private ImageEncoder()
	{
	}

	/**
	 * The image as PNG; null for a null image.
	 */
	public static byte[] encode(BufferedImage image) throws IOException
	{
		if (image == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false instead of throwing when no writer fits the image, so that
		// case becomes an exception here.
		if (!ImageIO.write(image, "png", out))
		{
			throw new IOException("No PNG writer for the image.");
		}
		return out.toByteArray();
	}
}
