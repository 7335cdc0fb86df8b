/*
 * Extended message that carries one device-ID hash as an octet string placed directly after the
 * base header fields. parseHeader reads it at the index the base parser returns, and writeHeader
 * appends it after the base fields, so the two stay in step.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class DeviceIdHashMessage extends ExtendedMessage {

    private byte[] deviceIdHash;

    public DeviceIdHashMessage() {
        // The no-argument form fixes message type 39 and version 1.
        this(39,1);
    }

    public DeviceIdHashMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // size is the index just past the base fields, and the post-increment makes the returned
        // index count the hash as well.
        ASNObject asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNOctetString))
            throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString",0);
        else {
            try {
                // An IOException from getOctets is rethrown as a ParseException at offset 0.
                this.deviceIdHash = ((ASNOctetString)asnObject).getOctets();
            } catch(IOException exception) {
                throw new ParseException("Could not decode the parameter 'deviceIdHash': " + exception.getMessage(),0);
            }
        }
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // The hash is written in the same position parseHeader expects it.
        outputSequence.add(new ASNOctetString(this.deviceIdHash));
    }

    public byte[] getDeviceIdHash() {
        return this.deviceIdHash;
    }

}
