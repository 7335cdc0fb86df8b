package welroren.secsignersigg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * <p>A JSON object, such as a Stripe Checkout Session read from the payment service (see
 * {@link PriceFormatter}), or any other JSON document the server reads. Members are looked up by
 * name; an absent member reads as null.
 */
public class CheckoutSession extends JsonNode
{
	private final Map<String, JsonNode> members;

	CheckoutSession(Map<String, JsonNode> members)
	{
		// One map backs both the parent node and the lookups here, so both always see the same
		// members.
		super(members);
		this.members = members;
	}

	/**
	 * Parses a JSON object.
	 *
	 * @throws TypeMismatchException if the text is no JSON object
	 */
	public static CheckoutSession parseObject(String json) throws TypeMismatchException
	{
		JsonNode node = parse(json);
		// Valid JSON that is not an object, such as an array or a number, is rejected here, and
		// the message repeats the whole input.
		if (!(node instanceof CheckoutSession))
		{
			throw new TypeMismatchException("Not a JSON object: " + json);
		}
		return (CheckoutSession) node;
	}

	public boolean has(String key)
	{
		return members.containsKey(key);
	}

	/**
	 * The member, or null if absent.
	 */
	public JsonNode get(String key)
	{
		return members.get(key);
	}

	/**
	 * The member as a node (an object is a CheckoutSession), or null if absent.
	 */
	public JsonNode getNode(String key)
	{
		return members.get(key);
	}

	/**
	 * The member as text (numbers and booleans as their text), or null if absent, null or an
	 * object or array.
	 */
	public String getString(String key)
	{
		JsonNode node = members.get(key);
		// A member holding JSON null reads as null, just like an absent one. Use has() to tell
		// them apart.
		return node == null || node.value() == null || node instanceof CheckoutSession || node instanceof JsonArray ? null : node.toString();
	}

	/**
	 * The member as an array.
	 *
	 * @throws TypeMismatchException if it is absent or no array
	 */
	public JsonArray getArray(String key) throws TypeMismatchException
	{
		JsonNode node = members.get(key);
		if (!(node instanceof JsonArray))
		{
			throw new TypeMismatchException("The member " + key + " is no JSON array");
		}
		return (JsonArray) node;
	}

	/**
	 * The members as Java values: objects as maps, arrays as lists, whole numbers as Long, other
	 * numbers as Double.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> asMap()
	{
		return (Map<String, Object>) plain(toJavaMap());
	}

	private static Object plain(Object value)
	{
		if (value instanceof BigDecimal)
		{
			BigDecimal number = (BigDecimal) value;
			// Whole values become Long and the rest become Double. For example, 3.00 gives 3L and
			// 2.50 gives 2.5. Zero is tested on its own so that 0.00 always gives Long. A whole
			// number beyond the long range keeps only its low 64 bits.
			return number.signum() == 0 || number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue();
		}
		if (value instanceof List)
		{
			List<Object> list = new ArrayList<>();
			((List<?>) value).forEach(item -> list.add(plain(item)));
			return list;
		}
		if (value instanceof Map)
		{
			// LinkedHashMap keeps the members in their original order.
			Map<String, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> map.put((String) k, plain(v)));
			return map;
		}
		return value;
	}

	Map<String, Object> toJavaMap()
	{
		Map<String, Object> map = new LinkedHashMap<>();
		members.forEach((k, v) -> map.put(k, JsonArray.toJava(v)));
		return map;
	}

	@Override
	public String toString()
	{
		return new Gson().toJson(toJavaMap());
	}
}
