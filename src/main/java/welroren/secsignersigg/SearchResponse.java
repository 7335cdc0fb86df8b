/*
 * Search result message that returns keywords together with matching folders, documents and
 * messages, each as its own nested ASN.1 sequence after the portal result fields. The four
 * sequences come in the order keywords, folders, documents, messages, and parseHeader and
 * writeHeader must keep that order. Elements are converted by decodeFolder, decodeSdeDocument and
 * decodeSdeMessage and their encode counterparts from the superclass chain.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class SearchResponse extends PortalResultMsg
{
	/**
	 * Each list starts empty, so writeHeader emits an empty inner sequence for any category that
	 * was never set.
	 */
	private List<String> keyWords 		= new LinkedList<String>();
	private List<Folder> folders 		= new LinkedList<Folder>();
	private List<SdeDocument> documents = new LinkedList<SdeDocument>();
	private List<SdeMessage> messages 	= new LinkedList<SdeMessage>();
	
	public SearchResponse(int peerVersion)
	{
		super(2108, 1,  peerVersion);
	}

	/**
	 * Each list is cleared just before its sequence is read. A type mismatch at any level throws
	 * ParseException. Lists already refilled in this call keep their new contents, while later
	 * lists keep their old ones.
	 */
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
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNUTF8String) )
				throw new ParseException("Parameter 'keyWordsSeqParam' is not of type ASNUTF8String", 0);
			
			ASNUTF8String ut = (ASNUTF8String)o;
			keyWords.add( ut.toString() );
			//	end of parameter 'keyWordsSeqParam'
		}
		//	end of parameter 'keyWordsSeq'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
		
		s1 = (ASNSequence)o;
		//	parsing parameter 'folderSeq'
		folders.clear();
		// Each folder is its own sequence and is decoded independently; for example, a folderSeq
		// of three sequences yields three Folder entries in the same order.
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNSequence) )
				throw new ParseException("Parameter 'folderSeqParam' is not of type ASNSequenceOrSet", 0);
			
			ASNSequence s2 = (ASNSequence)o;
			folders.add( decodeFolder( s2 ) );
			//	end of parameter 'folderSeqParam'
		}
		
		o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
		
		s1 = (ASNSequence)o;
		//	parsing parameter 'docSeq'
		documents.clear();
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNSequence) )
				throw new ParseException("Parameter 'docSeqParam' is not of type ASNSequenceOrSet", 0);
			
			ASNSequence s2 = (ASNSequence)o;
			documents.add( decodeSdeDocument( s2 ) );
			//	end of parameter 'docSeqParam'
		}
		//	end of parameter 'docSeq'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
		
		s1 = (ASNSequence)o;
		//	parsing parameter 'msgSeq'
		messages.clear();
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNSequence) )
				throw new ParseException("Parameter 'msgSeqParam' is not of type ASNSequenceOrSet", 0);
			
			ASNSequence s2 = (ASNSequence)o;
			messages.add( decodeSdeMessage( s2 ) );
			//	end of parameter 'msgSeqParam'
		}
		//	end of parameter 'msgSeq'
		
		return state;
	}

	/**
	 * A fresh ASNSequence(true) is built for each category, so the four lists never share an inner
	 * sequence; each one is appended to seq after it is filled.
	 */
	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		ASNSequence s1 = new ASNSequence(true);
		for( String kw : keyWords )
		{
			s1.add( new ASNUTF8String( kw ) );
		}
		seq.add( s1 );
		
		s1 = new ASNSequence(true);
		for( Folder v : folders )
		{
			s1.add( encodeFolder(v) );
		}
		seq.add( s1 );
		
		s1 = new ASNSequence(true);
		for( SdeDocument v : documents )
		{
			s1.add( encodeSdeDocument(v) );
		}
		seq.add( s1 );
		
		s1 = new ASNSequence(true);
		for( SdeMessage v : messages )
		{
			s1.add( encodeSdeMessage(v) );
		}
		seq.add( s1 );
	}

	/**
	 * The setters store the passed list itself. Later changes by the caller therefore show up in
	 * the next writeHeader, and a following parseHeader clears and refills that caller's list.
	 */
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}

	public void setDocuments(List<SdeDocument> documents) {
		this.documents = documents;
	}

	public void setMessages(List<SdeMessage> messages) {
		this.messages = messages;
	}

	public void setKeyWords(List<String> keyWords) {
		this.keyWords = keyWords;
	}
}
