/*
 * Result message carrying one octet string of raw bytes after the parent's header, which
 * parseHeader reads into content and writeHeader writes back out from it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class UploadSmallDocMsg extends PortalResultMsg {
	private byte[] content;

	public UploadSmallDocMsg(int versionNo) {
		super(2102, 1, versionNo);
	}

	/**
	 * Parses the content of this message.
	 */
	public int parseHeader(ASNSequence seq) throws ParseException {
		int next = super.parseHeader(seq);

		ASNObject element = seq.get(next++);
		if (element instanceof ASNOctetString) {
			ASNOctetString octetString = (ASNOctetString) element;
			try {
				content = octetString.getOctets();
			} catch (IOException e) {
				// A failure while extracting the octets becomes a ParseException carrying the
				// original message, matching the other parse errors here.
				throw new ParseException("Could not parse the content: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		}
		return next;
	}

	public void writeHeader(ASNSequence seq) throws ParseException {
		super.writeHeader(seq);
		ASNOctetString c = new ASNOctetString(content);
		seq.add(c);
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
