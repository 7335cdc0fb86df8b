/*
 * Result message carrying a folder's contents: its ID, the documents and messages it holds, and
 * optionally a list of folders. The header holds the folder ID and then one sequence of two inner
 * sequences, documents first and messages second; folders are sent apart as tagged element 60001
 * through parseTagged and encodeTagged. The add methods fill the lists before writing, and each
 * parse clears a list before refilling it.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class GetFolderContentResultMsg extends PortalResultMsg {
	private LinkedList<SdeDocument> documents = new LinkedList<SdeDocument>();

	private LinkedList<SdeMessage> messages = new LinkedList<SdeMessage>();
	
	private LinkedList<Folder> folders = new LinkedList<Folder>();

	private long folderId;

	public GetFolderContentResultMsg(int sessionId) {
		super(2012,
			1,
			sessionId);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		// long folderID
		if (!(o instanceof ASNInteger)) {
			throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
		}
		folderId = ((ASNInteger) o).getValue().longValue();
		o = header.get(idx++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'folderContentSeq' is not of type ASNSequenceOrSet", 0);
		}
		ASNSequence folderContentSeq = (ASNSequence) o;
		// j indexes inside folderContentSeq, where position 0 is the documents sequence and
		// position 1 the messages sequence; idx keeps counting header slots separately.
		int j = 0;
		o = folderContentSeq.get(j++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
		}
		ASNSequence documentsSeq = (ASNSequence) o;
		documents.clear();
		for (int i = 0; i < documentsSeq.size(); i++) {
			o = documentsSeq.get(i);
			if (!(o instanceof ASNSequence)) {
				throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
			}
			ASNSequence docSeq = (ASNSequence) o;
			documents.add(decodeSdeDocument(docSeq));
		}
		// j is 1 here after the post-increment above, so this fetches the second inner sequence;
		// any further inner elements are ignored.
		o = folderContentSeq.get(j);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'messagesSeq' is not of type ASNSequenceOrSet", 0);
		}
		ASNSequence messagesSeq = (ASNSequence) o;
		messages.clear();
		for (int i = 0; i < messagesSeq.size(); i++) {
			o = messagesSeq.get(i);
			if (!(o instanceof ASNSequence)) {
				throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
			}
			ASNSequence msgSeq = (ASNSequence) o;
			messages.add(decodeSdeMessage(msgSeq));
		}
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		header.add(new ASNInteger(BigInteger.valueOf(folderId)));
		// Documents are added to folderContentSeq before messages, matching the positions
		// parseHeader reads; swapping them would make each side decode the other's list with the
		// wrong helper.
		ASNSequence folderContentSeq = new ASNSequence(true);
		ASNSequence documentsSeq = new ASNSequence(true);
		folderContentSeq.add(documentsSeq);
		for (Iterator<SdeDocument> iterator = documents.iterator(); iterator
			.hasNext();) {
			SdeDocument doc = iterator.next();
			documentsSeq.add(encodeSdeDocument(doc));
		}
		ASNSequence messagesSeq = new ASNSequence(true);
		folderContentSeq.add(messagesSeq);
		for (Iterator<SdeMessage> iterator = messages.iterator(); iterator
			.hasNext();) {
			SdeMessage msg = iterator.next();
			messagesSeq.add(encodeSdeMessage(msg));
		}
		header.add(folderContentSeq);
	}

	@Override
	public void parseTagged(ASNTagged tagged) throws ParseException {
		// Only the folders tag is handled here. Clearing first means a message carrying this tag
		// twice keeps only the last set.
		if (tagged.getTagNumber() == 60001) {
			ASNSequence foldersSeq = (ASNSequence) tagged.getObject(16);
			folders.clear();
			for (int i = 0; i < foldersSeq.size(); i++) {
				ASNObject o = foldersSeq.get(i);
				if (!(o instanceof ASNSequence)) {
					throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
				}
				ASNSequence folderSeq = (ASNSequence) o;
				folders.add(decodeFolder(folderSeq));
			}
		} else {
			super.parseTagged(tagged);
		}
	}

	@Override
	public void encodeTagged(ASNSequence seq) {
		super.encodeTagged(seq);
		// An empty folder list writes no tag at all, so parsing such a message leaves the folders
		// list as it was.
		if (!folders.isEmpty()) {
			ASNSequence foldersSeq = new ASNSequence(true);
			for (Iterator<Folder> iterator = folders.iterator(); iterator
				.hasNext();) {
				Folder folder = iterator.next();
				// Encoding errors are logged per folder and that folder is skipped, so the tagged
				// sequence may hold fewer folders than the list; for example, three folders with
				// the second failing send two.
				try {
					foldersSeq.add(encodeFolder(folder));
				} catch (ParseException e) {
					Log.logException(e);
				}
			}
			seq.add(new ASNTagged(foldersSeq, 60001, true));
		}
	}

	public void addDocument(SdeDocument doc) {
		documents.add(doc);
	}

	public void addMessage(SdeMessage msg) {
		messages.add(msg);
	}

	public void addFolder(Folder folder) {
		folders.add(folder);
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}
}
