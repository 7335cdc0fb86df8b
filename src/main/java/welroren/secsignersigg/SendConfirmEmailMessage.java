/*
 * Request carrying a single email address as a UTF-8 string after the base header fields.
 * parseHeader throws ParseException if that element has another type and returns the index past
 * it. writeHeader appends the address at the same position, so the two methods stay symmetric.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SendConfirmEmailMessage extends AsnMessage
{
	private String email;
	
	public SendConfirmEmailMessage(int defaultBufferSize, int ver) 
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "SendConfirmEmailMsg";
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'email' is not of type ASNUTF8String", 0);
		
		ASNUTF8String ut = (ASNUTF8String)o;
		this.email = ut.toString();
	
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		seq.add( new ASNUTF8String( email ) );
	}

	public String getEmail() {
		return email;
	}

}
