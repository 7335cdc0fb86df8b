package welroren.secsignersigg;

import java.util.Objects;

/**
 * Three values kept together; two triples are equal when their three values are, so triples
 * serve as keys of sets and maps.
 */
public class Triple<A, B, C>
{
	private final A first;
	private final B second;
	private final C third;

	public Triple(A first, B second, C third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public static <A, B, C> Triple<A, B, C> of(A first, B second, C third)
	{
		return new Triple<>(first, second, third);
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}

	public C getThird()
	{
		return third;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Triple))
		{
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		// Two triples match when each pair of values is equal, with null equal to null. Any Triple
		// is compared, whatever its type arguments.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third);
	}

	@Override
	public int hashCode()
	{
		// The hash uses the same three values as equals, so equal triples hash alike as set and
		// map keys.
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString()
	{
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
