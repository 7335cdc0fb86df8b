/*
 * Result message carrying a list of SdeDocument objects as one nested sequence, with each document
 * encoded and decoded by superclass helpers. parseHeader clears the list before refilling it, so
 * parsing replaces the contents rather than appending; addDocument and writeHeader build the
 * outgoing list in insertion order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

import welroren.mobile.portal.bo.SdeDocument;

public class DocumentsMsg extends PortalResultMsg {
	private LinkedList<SdeDocument> documents = new LinkedList<SdeDocument>();

	public DocumentsMsg(int sessionId) {
		super(2104,
			1,
			sessionId);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
		}
		ASNSequence documentsSeq = (ASNSequence) o;
		documents.clear();
		for (int i = 0; i < documentsSeq.size(); i++) {
			o = documentsSeq.get(i);
			// Every element must itself be a sequence; the first one that is not aborts parsing
			// and leaves the documents read so far in the list.
			if (!(o instanceof ASNSequence)) {
				throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
			}
			ASNSequence docSeq = (ASNSequence) o;
			documents.add(decodeSdeDocument(docSeq));
		}
		return idx;
	}

	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		ASNSequence documentsSeq = new ASNSequence(true);
		for (Iterator<SdeDocument> iterator = documents.iterator(); iterator
			.hasNext();) {
			SdeDocument doc = iterator.next();
			documentsSeq.add(encodeSdeDocument(doc));
		}
		header.add(documentsSeq);
	}

	public void addDocument(SdeDocument doc) {
		documents.add(doc);
	}
}
