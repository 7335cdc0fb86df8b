/*
 * Result message that carries one MessageDraft as a nested sequence after the superclass fields,
 * converted by the superclass helpers encodeMessageDraft and decodeMessageDraft.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.MessageDraft;

public class SaveDraftMsg extends PortalResultMsg {

	private MessageDraft draft;
	
	public void setDraft(MessageDraft draft) {
		this.draft = draft;
	}

	public SaveDraftMsg(int sessionId) {
		super(2068,
			1,
			sessionId);
	}

	@Override
	public int parseHeader(ASNSequence header) throws ParseException {
		int idx = super.parseHeader(header);
		ASNObject o = header.get(idx++);
		if (!(o instanceof ASNSequence)) {
			throw new ParseException("Parameter 'draft' is not of type ASNSequenceOrSet", 0);
		}
		// The draft field is replaced with whatever decodeMessageDraft returns, and the element
		// must be a sequence or parsing fails first.
		draft = decodeMessageDraft((ASNSequence) o);
		return idx;
	}
	
	@Override
	public void writeHeader(ASNSequence header) throws ParseException {
		super.writeHeader(header);
		ASNSequence seq = encodeMessageDraft(draft);
		header.add(seq);
	}
}
