package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws QR codes (by ZXing) of texts such as URLs, black on white.
 */
public final class QrCodeGenerator
{
	/** The width and height of the image in pixels. */
	private static final int SIZE = 300;

	private QrCodeGenerator()
	{
	}

	/**
	 * The QR code of a text.
	 *
	 * @throws IllegalArgumentException if the text does not fit into a QR code
	 */
	public static BufferedImage generate(String text)
	{
		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, Map.of(EncodeHintType.MARGIN, 1));
		}
		catch (WriterException e)
		{
			throw new IllegalArgumentException("Cannot make a QR code of the text: " + e.getMessage(), e);
		}
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++)
		{
			for (int x = 0; x < matrix.getWidth(); x++)
			{
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		return image;
	}
}
