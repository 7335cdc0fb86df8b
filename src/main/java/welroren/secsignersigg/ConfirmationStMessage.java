/*
 * Request message with no fields of its own; its type and version pass unchanged to
 * SecSignRequest.
 */
package welroren.secsignersigg;

public class ConfirmationStMessage extends SecSignRequest {

    public ConfirmationStMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }
}
