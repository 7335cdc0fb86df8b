/*
 * Extended message that adds one UTF-8 version number string after the base header. parseHeader
 * reads it at the index the base returns, and writeHeader appends it in the same slot.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class VersionNumberMessage extends ExtendedMessage {

    private String versionNumber;

    public VersionNumberMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // A non-string element ends parsing with a ParseException at offset 0.
        ASNObject asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter 'versionNumber' is not of type ASNUTF8String",0);
        else
            this.versionNumber = asnObject.toString();
        // The returned index is one past the version number.
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // Written in the same position parseHeader reads it from.
        outputSequence.add(new ASNUTF8String(this.versionNumber));
    }

}
