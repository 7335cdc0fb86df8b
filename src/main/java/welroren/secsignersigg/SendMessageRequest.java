/*
 * Request for sending a message, laid out as seven elements after the base header fields. In order
 * they are: a list of receivers, a subject, a text note, a list of document ids, an optional reply
 * target, a draft id and the noOfFollowingFileUploads count. parseHeader and writeHeader handle
 * these seven slots in the same fixed order. The note travels as a UTF-8 string but is kept as
 * UTF-8 bytes in the object, and the reply target is kept as a nullable Long.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SendMessageRequest extends AsnMessage
{
	private List<String> receivers 	= new LinkedList<String>();
	private String subject;
	/**
	 * Holds the UTF-8 encoding of the note string; writeHeader decodes it back into a String, so
	 * it must be set before writing.
	 */
	private byte[] 	textNote;
	private List<Long> docIds = new LinkedList<Long>();
	/**
	 * Null means no reply target; parseHeader maps both 0 and -1 on the wire to null.
	 */
	private Long 	inReplyToMsgId;
	private long 	draftId;
	private int 	noOfFollowingFileUploads;

	public SendMessageRequest(int defaultBufferSize, int ver)
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "SendMessageMsg";
	}

	/**
	 * Each of the seven slots is type-checked, and a mismatch throws ParseException. Both lists
	 * are cleared before they are refilled, and the returned index is seven past where the
	 * superclass stopped.
	 */
	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'rcvSeq' is not of type ASNSequenceOrSet", 0);
		
		ASNSequence s1 = (ASNSequence)o;
		//	parsing parameter 'rcvSeq'
		receivers.clear();
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNUTF8String) )
				throw new ParseException("Parameter 'rcvSeqParam' is not of type ASNUTF8String", 0);
			
			ASNUTF8String s = (ASNUTF8String)o;
			receivers.add( s.toString() );
			//	end of parameter 'rcvSeqParam'
		}
		//	end of parameter 'rcvSeq'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'subject' is not of type ASNUTF8String", 0);

		ASNUTF8String s = (ASNUTF8String)o;
		this.subject = s.toString();
		
		o = seq.get( state++ );
		if( !(o instanceof ASNUTF8String) )
			throw new ParseException("Parameter 'textNote' is not of type ASNUTF8String", 0);

		s = (ASNUTF8String)o;
		// Converts the decoded string to UTF-8 bytes; writeHeader turns them back into a String
		// with the same charset.
		this.textNote = s.toString().getBytes(StandardCharsets.UTF_8);
		
		o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'docIdsSeq' is not of type ASNSequenceOrSet", 0);
		
		s1 = (ASNSequence)o;
		//	parsing parameter 'docIdsSeq'
		this.docIds.clear();
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNInteger) )
				throw new ParseException("Parameter 'docSeqParam' is not of type ASNInteger", 0);
			
			ASNInteger s2 = (ASNInteger)o;
			this.docIds.add( s2.getValue().longValue() );
			//	end of parameter 'docSeqParam'
		}
		//	end of parameter 'docIdsSeq'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNInteger) )
			throw new ParseException("Parameter 'inReplyToMsgId' is not of type ASNInteger", 0);
		
		ASNInteger i2 = (ASNInteger)o;
		this.inReplyToMsgId = i2.getValue().longValue();
		// Example: a wire value of 42 is kept as 42, while 0 or -1 become null. Written back, null
		// becomes 0, so a -1 read here is sent on as 0.
		if(     (this.inReplyToMsgId == 0) 	
			 || (this.inReplyToMsgId  == -1)
		  )
		{
			this.inReplyToMsgId = null;
		}
		
		//end of parameter 'inReplyToMsgId'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNInteger) )
			throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);

		 i2 = (ASNInteger)o;
		this.draftId = i2.getValue().longValue();

		//end of parameter 'draftId'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNInteger) )
			throw new ParseException("Parameter 'noOfFollowingFileUploads' is not of type ASNInteger", 0);
		
		i2 = (ASNInteger)o;
		// intValue keeps only the low 32 bits, so a count beyond the int range wraps around.
		this.noOfFollowingFileUploads = i2.getValue().intValue();

		//end of parameter 'noOfFollowingFileUploads'
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		// Receivers go into their own inner sequence; an empty list yields an empty sequence,
		// which parses back to an empty list.
		ASNSequence s1 = new ASNSequence(true);
		seq.add( s1 );
		for( String v : receivers )
		{
			s1.add( new ASNUTF8String( v ) );
		}
		seq.add( new ASNUTF8String( subject ) );
		seq.add( new ASNUTF8String( new String( textNote, StandardCharsets.UTF_8)) );
		
		s1 = new ASNSequence(true);
		seq.add( s1 );
		for( Long v : docIds )
		{
			s1.add( new ASNInteger( BigInteger.valueOf( v ) ) );
		}
		// When the value is null, 0 is written, which the parser reads as "no reply target".
		seq.add( new ASNInteger( BigInteger.valueOf( inReplyToMsgId != null ? inReplyToMsgId : 0L ) ) );
		seq.add( new ASNInteger( BigInteger.valueOf( draftId ) ) );
		seq.add( new ASNInteger( BigInteger.valueOf( noOfFollowingFileUploads ) ) );
	}

	/**
	 * The list getters return the live lists, which parseHeader clears and refills on each parse.
	 */
	public List<String> getReceivers() {
		return receivers;
	}

	public String getSubject() {
		return subject;
	}

	public byte[] getTextNote() {
		return textNote;
	}

	public List<Long> getDocIds() {
		return docIds;
	}

	public Long getInReplyToMsgId() {
		return inReplyToMsgId;
	}

	public long getDraftId() {
		return draftId;
	}

	public int getNoOfFollowingFileUploads() {
		return noOfFollowingFileUploads;
	}
}
