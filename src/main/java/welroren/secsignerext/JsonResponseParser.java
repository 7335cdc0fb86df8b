package welroren.secsignerext;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * <p>Reads JSON objects received from servers.
 */
public final class JsonResponseParser
{
	private JsonResponseParser()
	{
	}

	/**
	 * The object the text holds; null for an empty text or JSON null.
	 *
	 * @throws ClientDataException if the text is no JSON, or JSON of no object
	 */
	public static JsonResponse parse(String json) throws ClientDataException
	{
		// Text of only whitespace counts as empty.
		if (json == null || json.trim().isEmpty())
		{
			return null;
		}
		JsonElement element;
		try
		{
			element = JsonParser.parseString(json);
		}
		catch (JsonParseException e)
		{
			throw new ClientDataException("Not a JSON text: " + e.getMessage(), e);
		}
		// JSON null gives null like an empty text, so callers must handle null without an error.
		if (element.isJsonNull())
		{
			return null;
		}
		if (!element.isJsonObject())
		{
			// An array or a bare value, such as "[1]" or "42", is refused.
			throw new ClientDataException("Not a JSON object: " + json);
		}
		return new JsonResponse(element.getAsJsonObject());
	}
}
