package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * <p>Base of the messages encoded in ASN.1. A message is one DER SEQUENCE: its header (type and
 * version number here, then each subclass's fields in order, super first), followed by tagged
 * parameters, which subclasses read in {@link #parseTagged} and write in {@link #encodeTagged}.
 */
public abstract class SecSignBaseMessage
{
	private final int messageType;
	/**
	 * This is not final because parseHeader replaces it with the version that was received.
	 */
	private int messageVersion;

	protected SecSignBaseMessage(int messageType, int messageVersion)
	{
		this.messageType = messageType;
		this.messageVersion = messageVersion;
	}

	public int getMessageType()
	{
		return messageType;
	}

	public int getMessageVersion()
	{
		return messageVersion;
	}

	/**
	 * Reads the header; subclasses read their fields after the index this returns and return the
	 * index after them.
	 *
	 * @throws ParseException if the sequence is not a message of this type
	 */
	public int parseHeader(ASNSequence header) throws ParseException
	{
		// Element 0 is the type and element 1 the version. A shorter sequence throws at get, and
		// decode turns that into a ParseException.
		if (!(header.get(0) instanceof ASNInteger) || !(header.get(1) instanceof ASNInteger))
		{
			throw new ParseException("Message type or version is not of type ASNInteger", 0);
		}
		int type = ((ASNInteger) header.get(0)).getValue().intValue();
		if (type != messageType)
		{
			throw new ParseException("Message of type " + type + " is not of type " + messageType, 0);
		}
		// Any version is accepted as it is; only the type must match.
		this.messageVersion = ((ASNInteger) header.get(1)).getValue().intValue();
		// A subclass adds its own fields to this index: with one field of its own it returns 3.
		return 2;
	}

	public void writeHeader(ASNSequence header) throws ParseException
	{
		header.add(new ASNInteger(BigInteger.valueOf(messageType)));
		header.add(new ASNInteger(BigInteger.valueOf(messageVersion)));
	}

	/**
	 * Reads one tagged parameter; those no subclass knows are skipped, so that a newer peer may
	 * send more.
	 */
	public void parseTagged(ASNTagged tagged) throws ParseException
	{
		Log.debug("Skipping unknown tagged parameter [" + tagged.getTagNumber() + "] of message type " + messageType);
	}

	/**
	 * Writes the tagged parameters; this base class has none.
	 */
	public void encodeTagged(ASNSequence seq)
	{
	}

	/**
	 * Reads the message's fields from its sequence: the header, then the tagged parameters.
	 *
	 * @throws ParseException if the sequence is not a well-formed message of this class
	 */
	public void decode(ASNSequence message) throws ParseException
	{
		try
		{
			// Everything after the header fields must be tagged; the first untagged element
			// refuses the whole message.
			for (int i = parseHeader(message); i < message.size(); i++)
			{
				if (!(message.get(i) instanceof ASNTagged))
				{
					throw new ParseException("Parameter " + i + " of message type " + messageType + " is not tagged", i);
				}
				parseTagged((ASNTagged) message.get(i));
			}
		}
		catch (RuntimeException e)
		{
			// a missing component or one of another type than expected
			ParseException refused = new ParseException("Malformed message of type " + messageType + ": " + e, 0);
			// ParseException has no constructor that takes a cause.
			refused.initCause(e);
			throw refused;
		}
	}

	/**
	 * The message as its sequence: header, then tagged parameters.
	 */
	public ASNSequence encode() throws ParseException
	{
		ASNSequence message = new ASNSequence(true);
		// The header must come before the tagged parameters, in the order decode reads them.
		writeHeader(message);
		encodeTagged(message);
		return message;
	}

	/**
	 * Writes the message's DER encoding to the stream and flushes it.
	 */
	public void writeTo(OutputStream out) throws IOException, ParseException
	{
		encode().encodeTo(out);
		out.flush();
	}
}
