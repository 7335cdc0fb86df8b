package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * Reads a JSON object written by {@link PdfAnnotationSerializer}, e.g. the map of a PDF annotation
 * data item.
 */
public final class PdfAnnotationDeserializer
{
	/**
	 * Only static methods; the class is never instantiated.
	 */
	private PdfAnnotationDeserializer()
	{
	}

	/**
	 * @throws TypeMismatchException if the text is no JSON object
	 */
	public static CheckoutSession deserialize(String json) throws TypeMismatchException
	{
		return CheckoutSession.parseObject(json);
	}

	/**
	 * Reads the object from its UTF-8 bytes.
	 *
	 * @throws TypeMismatchException if the bytes are no JSON object
	 */
	public static CheckoutSession deserialize(byte[] json) throws TypeMismatchException
	{
		// The bytes are decoded as UTF-8 first, so parsing and errors follow the text overload.
		return deserialize(new String(json, StandardCharsets.UTF_8));
	}
}
