package welroren.secsignersigg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

/**
 * <p>A value of a JSON document: a {@link CheckoutSession} (an object), a {@link JsonArray}, or a
 * plain value (text, number, boolean or null) held as its Java value.
 */
public class JsonNode
{
	private final Object value;

	JsonNode(Object value)
	{
		this.value = value;
	}

	/**
	 * Parses a JSON text.
	 *
	 * @throws TypeMismatchException if the text is not JSON
	 */
	public static JsonNode parse(String json) throws TypeMismatchException
	{
		try
		{
			return of(JsonParser.parseString(json));
		}
		catch (JsonSyntaxException e)
		{
			// Gson's unchecked syntax error is turned into the checked TypeMismatchException.
			throw new TypeMismatchException("Not a JSON text: " + e.getMessage());
		}
	}

	static JsonNode of(JsonElement element)
	{
		// A missing element and a JSON null both become a node holding null.
		if (element == null || element.isJsonNull())
		{
			return new JsonNode(null);
		}
		if (element.isJsonObject())
		{
			Map<String, JsonNode> members = new LinkedHashMap<>();
			// LinkedHashMap keeps the members in document order.
			element.getAsJsonObject().entrySet().forEach(e -> members.put(e.getKey(), of(e.getValue())));
			return new CheckoutSession(members);
		}
		if (element.isJsonArray())
		{
			List<JsonNode> items = new ArrayList<>();
			element.getAsJsonArray().forEach(e -> items.add(of(e)));
			return new JsonArray(items);
		}
		JsonPrimitive p = element.getAsJsonPrimitive();
		// A number is read from its text into BigDecimal so that no digits are lost: 0.1 stays 0.1
		// and 12345678901234567890 stays exact. Booleans become Boolean, and every other value is
		// kept as text.
		return new JsonNode(p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) new BigDecimal(p.getAsString()) : p.getAsString());
	}

	/**
	 * The Java value: text, BigDecimal, Boolean or null; an object's map; an array's list.
	 */
	Object value()
	{
		return value;
	}

	/**
	 * The numbers of this array as longs.
	 *
	 * @throws TypeMismatchException if this is no array or an item is no whole number
	 */
	public List<Long> toLongList() throws TypeMismatchException
	{
		// Only JsonArray overrides this method; every other node fails.
		throw new TypeMismatchException("Not a JSON array: " + this);
	}

	/**
	 * The numbers of this array as floats.
	 *
	 * @throws TypeMismatchException if this is no array or an item is no number
	 */
	public List<Float> toFloatList() throws TypeMismatchException
	{
		// Only JsonArray overrides this method; every other node fails.
		throw new TypeMismatchException("Not a JSON array: " + this);
	}

	/**
	 * A plain value as its text (numbers without exponent); objects and arrays as JSON.
	 */
	@Override
	public String toString()
	{
		// toPlainString avoids exponent form, so 1E+3 prints as 1000. A null value prints as
		// "null".
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}
}
