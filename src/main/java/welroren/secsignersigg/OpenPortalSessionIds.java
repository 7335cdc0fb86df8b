/*
 * Portal message of type 40, version 1, that lists SecSign IDs as an optional nested sequence of
 * UTF-8 strings after the base header. writeHeader emits the nested sequence only when the array
 * is non-null. parseHeader rebuilds the array only when an element remains after the base fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Arrays;

public class OpenPortalSessionIds extends PortalMessage {

    private String[] secSignIDs;

    public OpenPortalSessionIds(int keyNumber, String[] secSignIDs) {
        super(40, 1, keyNumber);
        this.secSignIDs = secSignIDs;
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // If nothing follows the base fields, secSignIDs keeps its constructor value and the index
        // is returned unchanged.
        if(size < inputSequence.size()) {
            ASNObject asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNSequence))
                throw new ParseException("Parameter 'secSignIDsWithOpenPortalSessions' is not of type ASNSequenceOrSet", 0);
            else {
                ASNSequence secSignIdsSequence = (ASNSequence) asnObject;
                this.secSignIDs = new String[secSignIdsSequence.size()];
                // Elements are turned into text with toString and no type check, so each entry
                // becomes whatever text its ASN object produces.
                Arrays.setAll(this.secSignIDs, i -> secSignIdsSequence.get(i).toString());
            }
        }
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // A null array writes no element at all, which the optional branch in parseHeader accepts
        // on reading.
        if( null != this.secSignIDs ) {
            ASNSequence secSignIdsSequence = new ASNSequence(true);
            for(final String secSignId : this.secSignIDs ) {
                secSignIdsSequence.add(new ASNUTF8String(secSignId));
            }
            outputSequence.add(secSignIdsSequence);
        }
    }
}
