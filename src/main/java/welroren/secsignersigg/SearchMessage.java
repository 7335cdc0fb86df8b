/*
 * Search request carrying a list of keywords as a nested sequence of UTF-8 strings after the base
 * header fields. parseHeader clears keyWords before filling it, so a second parse on the same
 * object does not append to the old entries. writeHeader builds the inner sequence from whatever
 * the list holds at that moment.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SearchMessage extends AsnMessage
{
	private List<String> keyWords = new LinkedList<String>();
	
	public SearchMessage (int defaultBufferSize, int ver) 
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "SearchMsg";
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'keyWordsSeq' is not of type ASNSequenceOrSet", 0);
		
		ASNSequence s1 = (ASNSequence)o;
		//	parsing parameter 'keyWordsSeq'
		keyWords.clear();
		// An empty inner sequence yields an empty list. Any non-string element aborts with
		// ParseException, leaving the list holding only the entries read before it.
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNUTF8String) )
				throw new ParseException("Parameter 'keyWordsSeqParam' is not of type ASNUTF8String", 0);
			
			ASNUTF8String ut = (ASNUTF8String)o;
			keyWords.add( ut.toString() );
			//	end of parameter 'keyWordsSeqParam'
		}
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		ASNSequence s1 = new ASNSequence(true);
		for( String kw : keyWords )
		{
			s1.add( new ASNUTF8String(kw) );
		}
		
		seq.add( s1 );
	}

	/**
	 * Returns the live list, so callers can add keywords to it before writing.
	 */
	public List<String> getKeyWords() {
		return keyWords;
	}

}
