/*
 * Portal message that carries one restoration code as a UTF-8 string after the base header. The
 * constructor sets key number 43. parseHeader and writeHeader read and write the code in the same
 * slot.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class RestorationCodeMessage extends PortalMessage {

    private String restorationCode;

    public RestorationCodeMessage(int messageType, String restorationCode) {
        super(messageType);
        // The key number is fixed, while the message type comes from the caller.
        this.setKeyNumber(43);
        this.restorationCode = restorationCode;
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // parseHeader replaces the constructor's code with the one read from input; a non-string
        // element throws ParseException at offset 0.
        ASNObject asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String",0);
        else
            this.restorationCode = asnObject.toString();
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // Written in the same position parseHeader reads it from.
        outputSequence.add(new ASNUTF8String(this.restorationCode));
    }

}
