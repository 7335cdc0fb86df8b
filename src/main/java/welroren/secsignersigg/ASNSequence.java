package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>An ASN.1 SEQUENCE (or SET) whose components can be added after it has itself been added to
 * another sequence: the encoding is made when it is asked for.
 */
public class ASNSequence extends DerObject
{
	private final boolean sequence;
	/**
	 * Components are encoded in the order they were added.
	 */
	private final List<ASNObject> components = new ArrayList<>();

	/**
	 * @param sequence true for a SEQUENCE, false for a SET
	 */
	public ASNSequence(boolean sequence)
	{
		this.sequence = sequence;
	}

	public void add(ASNObject component)
	{
		components.add(component);
	}

	public void addComponent(ASNObject component)
	{
		add(component);
	}

	/**
	 * @throws IndexOutOfBoundsException if there is no such component
	 */
	public ASNObject get(int index)
	{
		return components.get(index);
	}

	public ASNObject getComponent(int index)
	{
		return get(index);
	}

	public int size()
	{
		return components.size();
	}

	public int getComponentCount()
	{
		return size();
	}

	@Override
	int derClass()
	{
		// The constructed bit. SEQUENCE and SET are always constructed.
		return 0x20;
	}

	@Override
	int derTag()
	{
		// Universal tag 16 is SEQUENCE and 17 is SET.
		return sequence ? 16 : 17;
	}

	@Override
	byte[] contents()
	{
		// Rebuilt on every call, so components added after this sequence was nested still appear
		// in the outer encoding.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			for (ASNObject component : components)
			{
				component.encodeTo(out);
			}
		}
		catch (IOException e)
		{
			// contents() declares no checked exception, so a component's IOException is rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	@Override
	public String formatString(String indent, boolean recursive) throws ParseException
	{
		StringBuilder text = new StringBuilder(indent).append(sequence ? "SEQUENCE" : "SET")
			.append(" (").append(size()).append(")\n");
		if (recursive)
		{
			for (ASNObject component : components)
			{
				// Each nesting level adds two spaces of indent.
				text.append(component.formatString(indent + "  ", true));
			}
		}
		return text.toString();
	}

	@Override
	public String toString()
	{
		return components.toString();
	}
}
