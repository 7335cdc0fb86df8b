/*
 * Response holding one SdeMessage, encoded as a nested ASN.1 sequence after the portal result
 * fields. The conversion between sequence and object is done by decodeSdeMessage and
 * encodeSdeMessage from the superclass chain. This class only checks the element type and keeps
 * the slot order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.SdeMessage;

public class MessageResponse extends PortalResultMsg
{
	private SdeMessage message;

	public MessageResponse(int peerVersion)
	{
		super(2046, 1,  peerVersion);
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'message' is not of type ASNSequenceOrSet", 0);
		
		ASNSequence s1 = (ASNSequence)o;
		//	parsing parameter 'message'
		message = decodeSdeMessage( s1 );
		//	end of parameter 'message'
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		seq.add( encodeSdeMessage( message ) );
	}

	public void setMessage(SdeMessage message) {
		this.message = message;
	}
}
