package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * <p>Base of the portal messages of the ID app protocol: the header carries a key number after
 * type and version.
 */
public class PortalMessage extends SecSignBaseMessage
{
	private int keyNumber;

	public PortalMessage(int messageType, int messageVersion, int keyNumber)
	{
		super(messageType, messageVersion);
		this.keyNumber = keyNumber;
	}

	/**
	 * Version 1; the subclass sets the key number.
	 */
	public PortalMessage(int messageType)
	{
		// The key number stays 0 until setKeyNumber is called.
		this(messageType, 1, 0);
	}

	public void setKeyNumber(int keyNumber)
	{
		this.keyNumber = keyNumber;
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException
	{
		int index = super.parseHeader(header);
		// The key number is read at the index where the base header ends. The returned index
		// points past it so subclasses can read on.
		if (!(header.get(index) instanceof ASNInteger))
		{
			throw new ParseException("Parameter 'keyNumber' is not of type ASNInteger", index);
		}
		this.keyNumber = ((ASNInteger) header.get(index++)).getValue().intValue();
		return index;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException
	{
		super.writeHeader(header);
		// Added right after the base header, the position parseHeader reads it from, so the two
		// methods must change together.
		header.add(new ASNInteger(BigInteger.valueOf(keyNumber)));
	}
}
