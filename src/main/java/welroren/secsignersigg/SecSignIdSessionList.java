/*
 * Portal message of type 37, version 1, that holds an optional array of SecSignIdSession entries
 * after the base header. writeHeader turns each entry into one nested sequence with toASNSequence.
 * parseHeader rebuilds the array by passing each nested element to the SecSignIdSession
 * constructor.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SecSignIdSessionList extends PortalMessage {

    /**
     * When null, no list element is written. parseHeader leaves this field unchanged when the
     * input has nothing after the base fields.
     */
    private SecSignIdSession secSignIdSessions[];

    public SecSignIdSessionList(int keyNumber, SecSignIdSession[] secSignIdSessions) {
        super(37, 1, keyNumber);
        this.secSignIdSessions = secSignIdSessions;
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // An absent list is allowed: if no element follows the base fields, the index is returned
        // unchanged.
        if(size < inputSequence.size()) {
            ASNObject asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNSequence))
                throw new ParseException("Parameter 'secSignIdSessions' is not of type ASNSequenceOrSet", 0);
            else {
                ASNSequence secSignIdSessionsSequence = (ASNSequence) asnObject;
                this.secSignIdSessions = new SecSignIdSession[secSignIdSessionsSequence.size()];
                for(int i = 0; i < this.secSignIdSessions.length; i++) {
                    // Each element is cast to ASNSequence, so a non-sequence entry throws
                    // ClassCastException rather than ParseException.
                    this.secSignIdSessions[i] = new SecSignIdSession((ASNSequence)secSignIdSessionsSequence.get(i));
                }
            }
        }
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        if( null != this.secSignIdSessions ) {
            ASNSequence secSignIdSessionsSequence = new ASNSequence(true);
            for( SecSignIdSession secSignIdSession : this.secSignIdSessions ) {
                // Every entry must be non-null, because toASNSequence is called on each one.
                secSignIdSessionsSequence.add(secSignIdSession.toASNSequence());
            }
            outputSequence.add(secSignIdSessionsSequence);
        }
    }
}
