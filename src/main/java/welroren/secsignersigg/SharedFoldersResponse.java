/*
 * Response listing folders and shared-access entries as two nested ASN.1 sequences after the
 * portal result fields. parseHeader clears and refills both lists in the order folders, then
 * shared accesses, and writeHeader emits them in that same order. addFolder and addSharedAccess
 * append to these lists before a write.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SharedAccess;

public class SharedFoldersResponse extends PortalResultMsg
{
	private List<Folder> folders 			  = new LinkedList<Folder>();
	private List<SharedAccess> sharedAccesses = new LinkedList<SharedAccess>();

	
	public SharedFoldersResponse(int peerVersion)
	{
		super(2010, 1,  peerVersion);
	}

	@Override
	public int parseHeader(ASNSequence seq) throws ParseException
	{
		int state = super.parseHeader(seq);
		
		ASNObject o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
		
		ASNSequence s1 = (ASNSequence)o;
		//	parsing parameter 'foldersSeq'
		this.folders.clear();
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNSequence) )
				throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
			
			ASNSequence s2 = (ASNSequence)o;
			Folder simple = decodeFolder( s2 );
			this.folders.add( simple );
			//	end of parameter 'folderSeq'
		}
		//	end of parameter 'foldersSeq'
		
		o = seq.get( state++ );
		if( !(o instanceof ASNSequence) )
			throw new ParseException("Parameter 'donoredSharedAccessSeq' is not of type ASNSequenceOrSet", 0);
		
		s1 = (ASNSequence)o;
		//	parsing parameter 'donoredSharedAccessSeq'
		this.sharedAccesses.clear();
		for( int idx1 = 0; idx1 < s1.size(); idx1++ )
		{
			o = s1.get( idx1 );
			if( !(o instanceof ASNSequence) )
				throw new ParseException("Parameter 'donoredSharedAccessSeqParam' is not of type ASNSequenceOrSet", 0);
			
			ASNSequence s2 = (ASNSequence)o;
			// Any exception from decodeSharedAccess, checked or unchecked, becomes a
			// ParseException carrying its message. Folders and shared accesses decoded earlier in
			// this call stay in their lists.
			try
			{
				SharedAccess sa = decodeSharedAccess( s2 );
				this.sharedAccesses.add( sa );
			}
			catch( Exception e )
			{
				throw new ParseException( "Could not decode a donored shared access: " + e.getMessage(), 0);
			}
			//	end of parameter 'donoredSharedAccessSeqParam'
		}
		//	end of parameter 'donoredSharedAccessSeq'
		
		return state;
	}

	@Override
	public void writeHeader(ASNSequence seq) throws ParseException
	{
		super.writeHeader(seq);
		
		// Each inner sequence is attached to seq and then filled. A category with no entries
		// yields an empty sequence, which parses back to an empty list.
		ASNSequence s1 = new ASNSequence(true);
		seq.add( s1 );
		for( Folder v : folders )
		{
			s1.add( encodeFolder(v) );
		}
		
		s1 = new ASNSequence(true);
		seq.add( s1 );
		for( SharedAccess v : sharedAccesses )
		{
			s1.add( encodeSharedAccess(v) );
		}
	}
	
	/**
	 * Appends without checking for duplicates, so a folder added twice is encoded twice.
	 */
	public void addFolder( Folder folder )
	{
		this.folders.add( folder );
	}

	public void addSharedAccess( SharedAccess sharedAccess )
	{
		this.sharedAccesses.add( sharedAccess );
	}
}
