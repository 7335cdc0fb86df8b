/*
 * Request message with no fields of its own; its type and version pass unchanged to
 * SecSignRequest.
 */
package welroren.secsignersigg;

public class NotificationStMessage extends SecSignRequest {

    public NotificationStMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }
}
