/*
 * Request naming one message by a numeric id, stored as a single ASN.1 integer after the base
 * header fields. parseHeader rejects any other element type with ParseException. longValue keeps
 * only the low 64 bits of larger values, and writeHeader writes the long back in the same slot.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetMessageRequest extends AsnMessage
{
	private long msgId;

	public GetMessageRequest(int defaultBufferSize, int ver)
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "GetMessageMsg";
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNInteger) )
			throw new ParseException("Parameter 'msgId' is not of type ASNInteger", 0);
		
		ASNInteger i2 = (ASNInteger)o;
		this.msgId = i2.getValue().longValue();
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		seq.add( new ASNInteger(BigInteger.valueOf( msgId )) );
	}

	public long getMsgId()
	{
		return msgId;
	}
	
}
