/*
 * Request carrying the receiver, subject and body of an email as three UTF-8 strings after the
 * base header fields. parseHeader reads them in the order receiver, subject, text, and writeHeader
 * writes them in that same order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SendEmailMessage extends AsnMessage
{
	private String receiver;
	private String subject;
	private String mailText;
	
	public SendEmailMessage(int defaultBufferSize, int ver) 
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "SendEmailMsg";
	}

	/**
	 * Each slot is type-checked, and a mismatch throws ParseException; the returned index is three
	 * past where the superclass stopped.
	 */
	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'receiver' is not of type ASNUTF8String", 0);
		
		ASNUTF8String ut = (ASNUTF8String)o;
		this.receiver = ut.toString();
	
		o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'subject' is not of type ASNUTF8String", 0);
		
		ut = (ASNUTF8String)o;
		this.subject = ut.toString();
		
		o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'mailText' is not of type ASNUTF8String", 0);
		
		ut = (ASNUTF8String)o;
		this.mailText = ut.toString();
	
		return state;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getSubject() {
		return subject;
	}

	public String getMailText() {
		return mailText;
	}

	/**
	 * Must keep the receiver, subject, text order of parseHeader. All three are the same type, so
	 * swapping two lines here would exchange fields silently rather than fail to parse.
	 */
	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		seq.add( new ASNUTF8String( receiver ) );
		seq.add( new ASNUTF8String( subject ) );
		seq.add( new ASNUTF8String( mailText ) );
	}
}
