package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welroren.secsignerext.JsonSerializer;

/**
 * Writes values (maps, lists, arrays, texts, numbers, booleans), e.g. the map of a PDF annotation
 * data item, as JSON; see {@link PdfAnnotationDeserializer} for the way back.
 */
public final class PdfAnnotationSerializer
{
	private PdfAnnotationSerializer()
	{
	}

	/**
	 * @param pretty whether the JSON is indented over several lines
	 */
	public static String toJson(Object value, boolean pretty)
	{
		return JsonSerializer.serialize(value, pretty);
	}

	/**
	 * The items of an array as a list (empty for none).
	 */
	public static <T> List<T> asList(T[] items)
	{
		// A null array gives a new, modifiable empty list. Any other array gives a fixed-size list
		// backed by it, so writes go through to the array.
		return items == null ? new ArrayList<>() : Arrays.asList(items);
	}
}
