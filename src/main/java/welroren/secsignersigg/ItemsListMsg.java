/*
 * Result message carrying three lists in fixed order after the parent's header: documents,
 * messages and folders. Each list is one nested sequence whose elements are themselves sequences.
 * The inherited decodeSdeDocument, decodeSdeMessage and decodeFolder turn them into objects, and
 * the matching encode helpers build them back. parseHeader and writeHeader must walk the lists in
 * the same order, since elements are found only by position.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class ItemsListMsg extends PortalResultMsg {

	private List<SdeDocument> documents = new LinkedList<SdeDocument>();
	private List<SdeMessage> messages = new LinkedList<SdeMessage>();
	private List<Folder> folders = new LinkedList<Folder>();

	public ItemsListMsg(int versionNo) {
		super(2026, 1, versionNo);
	}

	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence documentsSeq = (ASNSequence) element;

			// Clearing the current list before filling it lets a repeated parse replace rather
			// than append; it also empties any list given through setDocuments.
			documents.clear();
			for (int i = 0; i != documentsSeq.size(); i++) {
				element = documentsSeq.get(i);
				if (element instanceof ASNSequence) {
					ASNSequence docSeq = (ASNSequence) element;
					documents.add(decodeSdeDocument(docSeq));
				} else {
					throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
				}
			}

		} else {
			throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
		}

		// next now points past the documents sequence, so the messages sequence must come second.
		element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence messagesSeq = (ASNSequence) element;

			messages.clear();
			for (int i = 0; i != messagesSeq.size(); i++) {
				element = messagesSeq.get(i);
				if (element instanceof ASNSequence) {
					ASNSequence msgSeq = (ASNSequence) element;
					messages.add(decodeSdeMessage(msgSeq));
				} else {
					throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
				}
			}

		} else {
			throw new ParseException("Parameter 'messagesSeq' is not of type ASNSequenceOrSet", 0);
		}

		// Folders come last, and the returned index points just after this sequence.
		element = seq.get(next++);
		if (element instanceof ASNSequence) {
			ASNSequence foldersSeq = (ASNSequence) element;

			folders.clear();
			for (int i = 0; i != foldersSeq.size(); i++) {
				element = foldersSeq.get(i);
				if (element instanceof ASNSequence) {
					ASNSequence folderSeq = (ASNSequence) element;
					folders.add(decodeFolder(folderSeq));
				} else {
					throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
				}
			}

		} else {
			throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
		}

		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);

		// Empty lists still produce an empty sequence, so the receiver always finds three
		// elements. For one document, no messages and two folders, the writer appends SEQ{doc},
		// SEQ{} and SEQ{f1, f2}.
		ASNSequence documentsSeq = new ASNSequence(true);
		for (SdeDocument document : documents) {
			ASNSequence doc = encodeSdeDocument(document);
			documentsSeq.add(doc);
		}
		seq.add(documentsSeq);

		ASNSequence messagesSeq = new ASNSequence(true);
		for (SdeMessage msg : messages) {
			ASNSequence message = encodeSdeMessage(msg);
			messagesSeq.add(message);
		}
		seq.add(messagesSeq);

		ASNSequence foldersSeq = new ASNSequence(true);
		for (Folder folder : folders) {
			ASNSequence f = encodeFolder(folder);
			foldersSeq.add(f);
		}
		seq.add(foldersSeq);
	}

	/**
	 * The setters keep the caller's list by reference; a null list would make writeHeader throw
	 * NullPointerException.
	 */
	public void setDocuments(List<SdeDocument> documents) {
		this.documents = documents;
	}

	public void setMessages(List<SdeMessage> messages) {
		this.messages = messages;
	}

	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}
}
