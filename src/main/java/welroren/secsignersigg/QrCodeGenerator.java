package welroren.secsignersigg;

import java.awt.image.BufferedImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * <p>QR codes of texts (URLs), as images: black modules on white, with a quiet zone.
 */
public final class QrCodeGenerator
{
	/** The width and height of the image in pixels. */
	static final int SIZE = 300;

	private QrCodeGenerator()
	{
	}

	/**
	 * @throws IllegalArgumentException if the text does not fit into a QR code
	 */
	public static BufferedImage generate(String text)
	{
		BitMatrix matrix;
		try
		{
			// The writer's default margin forms the quiet zone within the requested 300 by 300
			// pixels.
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
		}
		catch (WriterException e)
		{
			throw new IllegalArgumentException("No QR code for the text: " + e.getMessage(), e);
		}
		// Sized by the matrix, not by SIZE: the writer may return a larger matrix when the code
		// needs more pixels than asked for.
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < matrix.getHeight(); y++)
		{
			for (int x = 0; x < matrix.getWidth(); x++)
			{
				// Set modules become opaque black and the rest opaque white; the binary image
				// holds just these two.
				image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		return image;
	}
}
