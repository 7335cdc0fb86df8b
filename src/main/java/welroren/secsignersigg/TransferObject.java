package welroren.secsignersigg;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * <p>Base of the transfer objects that carry a business object's values to the pages and REST
 * handlers. Values are copied between the two by property name (compared lower-cased); the
 * business object's id also fills the transfer object's "id" and "&lt;Class&gt;Id" properties.
 */
public abstract class TransferObject implements Serializable
{
	/**
	 * Changing this value breaks the deserialization of instances serialized before the change.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * Copies the business object's attributes and id onto the transfer object; returns it.
	 */
	public static <T extends TransferObject> T fromBusinessObject(BaseConfig bo, T to)
	{
		if (bo == null)
		{
			// no business object (e.g. none stored yet): the transfer object stays empty
			return to;
		}
		for (Map.Entry<String, Method> setter : BeanAccessors.getSetters(to).entrySet())
		{
			// The "id" property takes the business object's id field; other names go through
			// attributeName, and a null name leaves the property unset.
			String name = setter.getKey().equals("id") ? bo.getIdFieldName() : bo.attributeName(setter.getKey());
			Object value = name == null ? null : bo.attributeValue(name);
			// Null values are not set, so the property keeps its default. Setters without exactly
			// one parameter are skipped.
			if (value != null && setter.getValue().getParameterCount() == 1)
			{
				try
				{
					setter.getValue().invoke(to, BaseConfig.convert(value, setter.getValue().getParameterTypes()[0]));
				}
				catch (IllegalArgumentException e)
				{
					// a property of another type under the same name is not the attribute's
				}
				catch (ReflectiveOperationException | java.sql.SQLException e)
				{
					// Reflection and SQL failures are rethrown unchecked, naming the property.
					throw new IllegalStateException("Cannot set " + to.getClass().getSimpleName() + "." + setter.getKey(), e);
				}
			}
		}
		return to;
	}

	/**
	 * Copies the transfer object's values (not null) onto the business object's attributes and
	 * id; returns it.
	 */
	public static <B extends BaseConfig> B toBusinessObject(TransferObject to, B bo)
	{
		Map<String, Method> getters = BeanAccessors.getGetters(to);
		for (String attribute : bo.allAttributes())
		{
			// Lower-cased with Locale.ROOT, so the default locale cannot change which getter
			// matches.
			Method getter = getters.get(attribute.toLowerCase(Locale.ROOT));
			// The id field falls back to the "id" getter when there is no getter under its own
			// name.
			if (getter == null && attribute.equals(bo.getIdFieldName()))
			{
				getter = getters.get("id");
			}
			try
			{
				Object value = getter == null ? null : getter.invoke(to);
				// A null value leaves the attribute as it is, so a transfer object cannot clear an
				// attribute this way.
				if (value != null)
				{
					bo.assignAttribute(attribute, value);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot read " + to.getClass().getSimpleName() + "." + attribute, e);
			}
		}
		return bo;
	}

	/**
	 * The properties of the object (a transfer object or an entity) that have a value, under their lower-cased names (as
	 * {@link BaseDao#fromMap(Map, BaseConfig)} takes them).
	 */
	public static Map<String, Object> toMapDefault(Object to)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Method> getter : BeanAccessors.getGetters(to).entrySet())
		{
			// Names listed in BeanAccessors.excludedNames never go into the map.
			if (!Arrays.asList(BeanAccessors.excludedNames).contains(getter.getKey()))
			{
				try
				{
					Object value = getter.getValue().invoke(to);
					if (value != null)
					{
						// Null values are left out. The map keeps the order that getGetters
						// returns.
						map.put(getter.getKey(), value);
					}
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException("Cannot read " + to.getClass().getSimpleName() + "." + getter.getKey(), e);
				}
			}
		}
		return map;
	}

	/**
	 * Sets the map's values (keys compared lower-cased) on the transfer object's properties of the
	 * same name; returns it.
	 *
	 * @throws IllegalArgumentException if a value does not fit its property's type
	 */
	public static <T extends TransferObject> T fromMap(Map<String, ?> values, T to)
	{
		Map<String, Method> setters = BeanAccessors.getSetters(to);
		for (Map.Entry<String, ?> entry : values.entrySet())
		{
			// Keys are lower-cased with Locale.ROOT; keys without a matching setter are ignored.
			Method setter = setters.get(entry.getKey().toLowerCase(Locale.ROOT));
			if (setter != null && setter.getParameterCount() == 1)
			{
				try
				{
					// The value is passed without conversion, unlike in fromBusinessObject. A
					// value of the wrong type makes invoke throw IllegalArgumentException, which
					// propagates unwrapped.
					setter.invoke(to, entry.getValue());
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalArgumentException("Cannot set " + to.getClass().getSimpleName() + "." + entry.getKey(), e);
				}
			}
		}
		return to;
	}

	/**
	 * The business objects as new transfer objects.
	 */
	public static <T extends TransferObject> List<T> convertList(List<? extends BaseConfig> bos, Supplier<T> factory)
	{
		List<T> list = new ArrayList<>();
		for (BaseConfig bo : bos)
		{
			// Each element gets a fresh object from the factory; a null element gives an empty
			// transfer object.
			list.add(fromBusinessObject(bo, factory.get()));
		}
		return list;
	}
}
