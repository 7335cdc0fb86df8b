/*
 * Encodes a BufferedImage as PNG bytes in memory through ImageIO.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * <p>Encodes images as PNG.
 */
public final class PngEncoder
{
	private PngEncoder()
	{
	}

	public static byte[] encode(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer fits the image, and this check turns that
		// into an IOException instead of returning empty bytes.
		if (!ImageIO.write(image, "png", png))
		{
			throw new IOException("No PNG writer for the image.");
		}
		return png.toByteArray();
	}
}
