/*
 * Request message with no fields of its own; its type and version pass unchanged to
 * SecSignRequest.
 */
package welroren.secsignersigg;

public class ReadOnlyStMessage extends SecSignRequest {

    public ReadOnlyStMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }
}
