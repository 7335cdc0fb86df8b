package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * <p>Scales images, keeping their aspect ratio.
 */
public final class ImageScaler
{
	private ImageScaler()
	{
	}

	/**
	 * The image scaled to the height.
	 *
	 * @param shrinkOnly whether an image no higher than the height stays as it is
	 * @return null for a null image
	 */
	public static BufferedImage scaleToHeight(BufferedImage image, int height, boolean shrinkOnly)
	{
		// An image already at the height comes back as the same object, not a copy. With
		// shrinkOnly, so does a lower one.
		if (image == null || image.getHeight() == height || shrinkOnly && image.getHeight() < height)
		{
			return image;
		}
		// Keeps the ratio, e.g. 400x300 to height 150 gives width 200, and never below 1. The
		// height must be positive, or BufferedImage throws.
		int width = Math.max(1, Math.round(image.getWidth() * (float) height / image.getHeight()));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}
}
