/*
 * Walks a message's class chain by reflection, from its own class up to but not including a given
 * ancestor. fill sets each instance field to a value built by sample, which recurses into
 * collections, arrays and beans down to depth 3. assertSame compares a decoded copy over the same
 * chain, by class, encoded bytes and plain fields.
 */
package welroren.secsignersigg;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fills messages with sample values and checks that they come back from their encoding.
 */
final class AsnMessageSamples
{
	private AsnMessageSamples()
	{
	}

	/**
	 * Sets every field the message's classes below the given one declare, and the beans in them.
	 */
	static <T> T fill(T message, Class<?> below) throws Exception
	{
		// below must be a superclass of the message's class, or the walk passes Object and reaches
		// null.
		for (Class<?> c = message.getClass(); c != below; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				// The sample is built for static fields too, but discarded; null means the type
				// gets no sample, so the field keeps its value.
				Object value = sample(f.getGenericType(), 0);
				if (!Modifier.isStatic(f.getModifiers()) && value != null)
				{
					f.setAccessible(true);
					f.set(message, value);
				}
			}
		}
		return message;
	}

	private static Object sample(Type type, int depth) throws Exception
	{
		if (type instanceof ParameterizedType p && Collection.class.isAssignableFrom((Class<?>) p.getRawType()))
		{
			// A LinkedList field gets a LinkedList and every other collection an ArrayList,
			// holding one element sampled at the same depth.
			Collection<Object> list = p.getRawType() == LinkedList.class ? new LinkedList<>() : new ArrayList<>();
			Object element = sample(p.getActualTypeArguments()[0], depth);
			if (element != null)
			{
				list.add(element);
			}
			return list;
		}
		// Anything that is not a plain class gets no sample, including type variables and
		// parameterized non-collections; a depth over 3 stops the recursion.
		if (!(type instanceof Class<?> c) || depth > 3)
		{
			return null;
		}
		if (c == String.class)
		{
			// The depth is part of the string, e.g. s0 on the message itself and s1 on a bean
			// inside it.
			return "s" + depth;
		}
		if (c == long.class || c == Long.class)
		{
			return 7L;
		}
		if (c == int.class || c == Integer.class)
		{
			return 3;
		}
		if (c == boolean.class || c == Boolean.class)
		{
			return true;
		}
		if (c == byte[].class)
		{
			return new byte[] { 1, 2 };
		}
		if (c == String[].class)
		{
			return new String[] { "k", "v" };
		}
		if (c == Date.class)
		{
			// Non-zero milliseconds, so an encoding that dropped them would show in assertSame.
			return new Date(1_700_000_000_123L);
		}
		if (c.isArray())
		{
			// The component is sampled at the same depth; if it has no sample, the array stays
			// null.
			Object element = sample(c.getComponentType(), depth);
			if (element == null)
			{
				return null;
			}
			Object array = Array.newInstance(c.getComponentType(), 1);
			Array.set(array, 0, element);
			return array;
		}
		if (c.getName().endsWith(".StatusHstry"))
		{
			// A field typed StatusHstry is filled with a DocStatusHstry from the same package.
			c = Class.forName(c.getPackageName() + ".DocStatusHstry");
		}
		// Only concrete classes whose names start with welroren. are filled.
		if (!c.getName().startsWith("welroren.") || Modifier.isAbstract(c.getModifiers()))
		{
			return null;
		}
		// Without a no-argument constructor, only a public constructor taking exactly byte[] is
		// used, and it receives {9}.
		if (Arrays.stream(c.getConstructors()).noneMatch(k -> k.getParameterCount() == 0))
		{
			// a value over bytes, such as BinaryValue
			return Arrays.stream(c.getConstructors()).anyMatch(k -> Arrays.equals(k.getParameterTypes(), new Class<?>[] { byte[].class }))
				? c.getConstructor(byte[].class).newInstance((Object) new byte[] { 9 }) : null;
		}
		// Below the top level, only beans from a package ending in .bo are built.
		if (depth > 0 && !c.getPackageName().endsWith(".bo"))
		{
			return null;
		}
		// a bean: each setter and adder gets a sample
		Object bean = c.getConstructor().newInstance();
		for (Method m : c.getMethods())
		{
			// Every public one-argument set or add method, inherited ones included, gets a sample
			// one level deeper, so each add method adds one element.
			if (m.getParameterCount() == 1 && (m.getName().startsWith("set") || m.getName().startsWith("add")))
			{
				Object value = sample(m.getGenericParameterTypes()[0], depth + 1);
				if (value != null)
				{
					m.invoke(bean, value);
				}
			}
		}
		return bean;
	}

	/**
	 * Asserts that the decoded message is of the original's class, encodes to the same bytes and
	 * has the same plain fields (those of the classes below the given one).
	 */
	static void assertSame(SecSignBaseMessage original, SecSignBaseMessage decoded, Class<?> below) throws Exception
	{
		assertEquals(original.getClass(), decoded.getClass());
		// The class name labels the byte comparison, which also covers the fields that the loop
		// below skips.
		assertArrayEquals(original.encode().getEncoded(), decoded.encode().getEncoded(), original.getClass().getSimpleName());
		for (Class<?> c = original.getClass(); c != below; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				Class<?> t = f.getType();
				// Only primitive, String, byte[] and Date fields are compared; deepEquals compares
				// byte[] contents rather than references.
				if (!Modifier.isStatic(f.getModifiers()) && (t.isPrimitive() || t == String.class || t == byte[].class || t == Date.class))
				{
					f.setAccessible(true);
					assertTrue(Objects.deepEquals(f.get(original), f.get(decoded)), c.getSimpleName() + "." + f.getName());
				}
			}
		}
	}
}
