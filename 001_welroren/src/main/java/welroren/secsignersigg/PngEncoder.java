package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes images as PNG.
 */
public final class PngEncoder
{
	private PngEncoder()
	{
	}

	public static byte[] encode(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "png", out))
		{
			throw new IOException("No PNG writer at hand.");
		}
		return out.toByteArray();
	}
}
