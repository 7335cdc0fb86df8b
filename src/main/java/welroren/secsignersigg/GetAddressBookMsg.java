/*
 * Request message that adds no fields to the parent and only names its type.
 */
package welroren.secsignersigg;

public class GetAddressBookMsg extends AsnMessage {

	public GetAddressBookMsg(int minorVersion, int iAsnVersionNo) {
		super(minorVersion, iAsnVersionNo);
	}

	@Override
	public String getTypeName() {
		return "GetAddressBookMsg";
	}

}
