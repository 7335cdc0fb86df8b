/*
 * Request message with no fields of its own; its type and version pass unchanged to
 * SecSignRequest.
 */
package welroren.secsignersigg;

public class AcknowledgementStMessage extends SecSignRequest {

    public AcknowledgementStMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }
}
