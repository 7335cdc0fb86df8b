package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * <p>Helpers for images of documents and signatures: Base64 texts, types, JPEG previews.
 */
public final class ImageUtil
{
	private ImageUtil()
	{
	}

	/**
	 * The bytes of a Base64 text (of an upload, with or without "data:...;base64," in front).
	 *
	 * @throws IllegalArgumentException if the text is no Base64
	 */
	public static byte[] decodeBase64(String text)
	{
		// Only text starting with "data:" is cut after its first comma. Otherwise -1 + 1 keeps the
		// text from index 0.
		int comma = text.startsWith("data:") ? text.indexOf(',') : -1;
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		// Null text throws.
		return Base64.getMimeDecoder().decode(text.substring(comma + 1));
	}

	/**
	 * Whether the image is of one of the types ({@link ImageTypeDetector}).
	 */
	public static boolean isImageType(byte[] image, int... types)
	{
		// A null image counts as UNKNOWN, so it matches only when UNKNOWN is among the types. No
		// types always gives false.
		int type = image == null ? ImageTypeDetector.UNKNOWN : ImageTypeDetector.detect(image);
		for (int candidate : types)
		{
			if (candidate == type)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The image as an RGB image (e.g. of a bilevel or CMYK TIFF page).
	 */
	public static RenderedImage toRgb(RenderedImage image)
	{
		// Returns the same object when it is already TYPE_INT_RGB. Otherwise it draws onto a new
		// black image, so transparency is lost.
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_RGB)
		{
			return image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawRenderedImage(image, null);
		g.dispose();
		return rgb;
	}

	/**
	 * The image scaled by the factor (smoothly or fast).
	 */
	public static RenderedImage scale(RenderedImage image, float factor, boolean smooth)
	{
		// E.g. factor 0.5 on 1001x600 gives 501x300, since Math.round rounds 500.5 up. Never below
		// 1 pixel.
		int width = Math.max(1, Math.round(image.getWidth() * factor));
		int height = Math.max(1, Math.round(image.getHeight() * factor));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		// Scales by the rounded size rather than the factor, so the drawing fills the new image
		// exactly.
		g.drawRenderedImage(image, java.awt.geom.AffineTransform.getScaleInstance((double) width / image.getWidth(),
				(double) height / image.getHeight()));
		g.dispose();
		return scaled;
	}

	/**
	 * The image as a JPEG, Base64 encoded (as the answers carry page previews).
	 *
	 * @throws IOException if it cannot be encoded
	 */
	public static String encodeJpeg(RenderedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Turned into RGB first, as ImageIO may have no JPEG writer for images with alpha or other
		// layouts.
		if (!ImageIO.write(toRgb(image), "jpeg", out))
		{
			throw new IOException("No JPEG writer.");
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
