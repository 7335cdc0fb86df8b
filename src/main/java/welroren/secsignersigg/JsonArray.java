package welroren.secsignersigg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A JSON array. Iterating it gives its objects as {@link CheckoutSession}s; {@link #getItems()}
 * gives every item as its Java value (text, BigDecimal, Boolean, null, CheckoutSession, JsonArray).
 */
public class JsonArray extends JsonNode implements Iterable<CheckoutSession>
{
	private final List<JsonNode> items;

	JsonArray(List<JsonNode> items)
	{
		super(items);
		// The list is kept as given, not copied, and the same list is also this node's value.
		this.items = items;
	}

	public List<Object> getItems()
	{
		List<Object> values = new ArrayList<>();
		for (JsonNode item : items)
		{
			// Objects and nested arrays stay nodes; plain items become their Java value, so a JSON
			// null item becomes null.
			values.add(item instanceof CheckoutSession || item instanceof JsonArray ? item : item.value());
		}
		// Each call builds a fresh list, which cannot be modified.
		return Collections.unmodifiableList(values);
	}

	/**
	 * The items in order, as {@link #getItems()} gives them: an array of objects iterates as
	 * CheckoutSessions; the items of an array of plain values are their Java values, to be taken
	 * as Object.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Iterator<CheckoutSession> iterator()
	{
		// The raw cast skips the element type check. Only arrays of objects yield
		// CheckoutSessions; any other item throws ClassCastException once it is assigned to a
		// CheckoutSession.
		return (Iterator) getItems().iterator();
	}

	@Override
	public List<Long> toLongList() throws TypeMismatchException
	{
		List<Long> values = new ArrayList<>();
		for (BigDecimal n : numbers())
		{
			try
			{
				// longValueExact rejects fractions and values beyond the long range: 2.0 gives 2,
				// while 2.5 and 1E+19 fail.
				values.add(n.longValueExact());
			}
			catch (ArithmeticException e)
			{
				throw new TypeMismatchException("Not a whole number: " + n);
			}
		}
		return values;
	}

	@Override
	public List<Float> toFloatList() throws TypeMismatchException
	{
		List<Float> values = new ArrayList<>();
		for (BigDecimal n : numbers())
		{
			// floatValue rounds and never fails; numbers beyond the float range become infinity.
			values.add(n.floatValue());
		}
		return values;
	}

	private List<BigDecimal> numbers() throws TypeMismatchException
	{
		List<BigDecimal> numbers = new ArrayList<>();
		for (JsonNode item : items)
		{
			// Every item is checked before any is converted, so one non-number item fails the
			// whole list, a null item included. An empty array gives an empty list.
			if (!(item.value() instanceof BigDecimal))
			{
				throw new TypeMismatchException("Not a number: " + item);
			}
			numbers.add((BigDecimal) item.value());
		}
		return numbers;
	}

	@Override
	public String toString()
	{
		// Objects and arrays are first turned into maps and lists, so that Gson writes JSON rather
		// than the node classes.
		return new com.google.gson.Gson().toJson(toJava(this));
	}

	/**
	 * Converts a node recursively into plain Java: a list for an array, the object's map for an
	 * object, otherwise the plain value.
	 */
	static Object toJava(JsonNode node)
	{
		if (node instanceof JsonArray)
		{
			List<Object> list = new ArrayList<>();
			((JsonArray) node).items.forEach(i -> list.add(toJava(i)));
			return list;
		}
		if (node instanceof CheckoutSession)
		{
			return ((CheckoutSession) node).toJavaMap();
		}
		return node.value();
	}
}
