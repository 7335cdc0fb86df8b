/*
 * Request message whose boolean flag travels as an optional tagged element: parseTagged takes tag
 * 71001 and hands every other tag to the parent, and encodeTagged emits the flag only when it is
 * true.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetAcceptedFoldersMsg extends AsnMessage {

	private boolean accepted;

	public GetAcceptedFoldersMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "GetAcceptedFoldersMsg";
	}

	public void parseTagged(ASNTagged theTag) throws ParseException {
		if (theTag.getTagNumber() == 71001) {
			accepted = ((AsnBoolean) theTag.getObject(1)).getValue();
		} else {
			super.parseTagged(theTag);
		}
	}

	public void encodeTagged(ASNSequence seq) {
		super.encodeTagged(seq);
		// Leaving out false is enough, because an absent tag leaves the field at its default
		// false.
		if (accepted) {
			seq.add(new ASNTagged(AsnBoolean.valueOf(accepted), 71001, true));
		}
	}

	public boolean getAccepted() {
		return accepted;
	}

}
