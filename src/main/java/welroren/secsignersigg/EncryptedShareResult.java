/*
 * Carries a required integer result code and, when present, an octet-string share after the base
 * header. The constructor always sets type 1001 and version 1. parseHeader overwrites both fields
 * from incoming data and reads the share only if elements remain. writeHeader emits the fields in
 * the same order.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Result message with a result code and an optional encrypted share.
 */
public class EncryptedShareResult extends SecSignBaseMessage {

    private int resultCode;
    private byte[] encryptedShare;

    public EncryptedShareResult(int resultCode, byte[] encryptedShare) {
        // Type and version are fixed here, and only the result code and the share come from the
        // caller.
        super(1001, 1);
        this.resultCode = resultCode;
        this.encryptedShare = encryptedShare;
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        ASNObject asnObject= inputSequence.get(size++);
        // The code must be an ASNInteger. Its BigInteger is narrowed with intValue, which keeps
        // only the low 32 bits, so 4294967301 (2^32 + 5) would read as 5.
        if(!(asnObject instanceof ASNInteger))
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger",0);
        else
            this.resultCode = ((ASNInteger)asnObject).getValue().intValue();

        // the encrypted share is optional
        if(size < inputSequence.size()) {
            asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNOctetString))
                throw new ParseException("Parameter 'encryptedShare' is not of type ASNOctetString",0);
            else {
               try {
                   this.encryptedShare = ((ASNOctetString)asnObject).getOctets();
               } catch(IOException exception) {
                   throw new ParseException("Could not decode parameter 'encryptedShare' due to: " + exception.getMessage(),0);
               }
            }
        }
        // The returned index points past the share when one was read and past the result code
        // otherwise, so parsing that continues from it starts at the right element.
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // BigInteger.valueOf widens the int, so a negative code is written as a negative integer.
        outputSequence.add(new ASNInteger(BigInteger.valueOf(this.resultCode)));
        // A null share is left out, which the optional branch in parseHeader accepts on
        // reading.
        if( null != this.encryptedShare ) {
            outputSequence.add(new ASNOctetString(this.encryptedShare));
        }
    }

}
