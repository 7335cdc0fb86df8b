/*
 * Portal message that describes an authentication session. The session ID, four PNG icon blobs,
 * the service name and address, and a server trust value go positionally after the base header.
 * The password flag, auth token, service URL, transaction meta info and session-started flag
 * travel as tagged elements. The constructor fixes key number 29 and copies the session ID from
 * the AuthSession, and setters fill the other fields before writeHeader and encodeTagged emit
 * them. On reading, parseHeader takes the positional fields in write order and parseTagged
 * dispatches on each tag number, passing unknown tags to the base class.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PortalSessionInfo extends PortalMessage {

    /**
     * Read through longValue, which keeps only the low 64 bits of a larger integer.
     */
    private long sessionId;
    private byte[] passIconPngData;
    private byte[] otherIcon1PngData;
    private byte[] otherIcon2PngData;
    private byte[] otherIcon3PngData;
    private String serviceName;
    private String serviceAddress;
    /**
     * Stays 0 unless parseHeader reads a value; writeHeader always sends it as an enumerated
     * value.
     */
    private int serverTrust = 0;
    /**
     * Always encoded as tag 105, even when false.
     */
    private boolean passwordRequired;
    private byte[] authToken;

    private String serviceUrl;
    /**
     * Each array is meant to be a two-string pair; parseTagged and encodeTagged both drop entries
     * of any other length and log a warning.
     */
    private List<String[]> transactionMetaInfo;
    /**
     * Encoded only when true, so a false flag and a missing tag 123 read the same on the other
     * side.
     */
    private boolean sessionStarted;

    public PortalSessionInfo(int messageType, AuthSession authSession) {
        super(messageType);
        // The key number is fixed at 29, whatever the message type passed in.
        this.setKeyNumber(29);
        // Only the session ID is taken from the AuthSession.
        this.sessionId = authSession.getSessionId();
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // The session ID is the first element after the base fields.
        ASNObject asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNInteger))
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger",0);
        else
            this.sessionId = ((ASNInteger)asnObject).getValue().longValue();
        // All four icons share one try block, so an IOException from any getOctets call becomes a
        // single ParseException that does not say which icon failed. Icons read before the failure
        // stay assigned.
        try {
            asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNOctetString))
                throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);
            else
                this.passIconPngData = ((ASNOctetString) asnObject).getOctets();

            asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNOctetString))
                throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);
            else
                this.otherIcon1PngData = ((ASNOctetString) asnObject).getOctets();

            asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNOctetString))
                throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);
            else
                this.otherIcon2PngData = ((ASNOctetString) asnObject).getOctets();

            asnObject = inputSequence.get(size++);
            if (!(asnObject instanceof ASNOctetString))
                throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);
            else
                this.otherIcon3PngData = ((ASNOctetString) asnObject).getOctets();
        } catch (IOException exception) {
            throw new ParseException("Could not decode 'PNG image data': " + exception.getMessage(), 0);
        }

        // The order of these reads must match writeHeader exactly, because fields are matched
        // by position only.
        asnObject = inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String",0);
        else
            this.serviceName = asnObject.toString();

        asnObject = inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String",0);
        else
            this.serviceAddress = asnObject.toString();

        asnObject = inputSequence.get(size++);
        if(!(asnObject instanceof AsnEnumerated))
            throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated",0);
        else
            this.serverTrust = ((ASNInteger)asnObject).getValue().intValue();

        // The returned index is the base index plus 8: the ID, four icons, name, address and
        // trust.
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // Elements are appended in the exact order parseHeader reads them. Unlike encodeTagged,
        // this method has no null checks, so every positional field is always written.
        outputSequence.add(new ASNInteger(BigInteger.valueOf(this.sessionId)));
        outputSequence.add(new ASNOctetString(this.passIconPngData));
        outputSequence.add(new ASNOctetString(this.otherIcon1PngData));
        outputSequence.add(new ASNOctetString(this.otherIcon2PngData));
        outputSequence.add(new ASNOctetString(this.otherIcon3PngData));
        outputSequence.add(new ASNUTF8String(this.serviceName));
        outputSequence.add(new ASNUTF8String(this.serviceAddress));
        // Server trust is written as an enumerated value, matching the type parseHeader checks
        // for.
        outputSequence.add(new AsnEnumerated(BigInteger.valueOf(this.serverTrust)));
    }

    @Override
    public void parseTagged(ASNTagged taggedObject) throws ParseException {
        // The tag numbers must match encodeTagged. Unknown tags are passed on to the base
        // class.
        switch(taggedObject.getTagNumber()) {
            case 105 :
                // The tagged content is cast directly, so a wrong inner type throws
                // ClassCastException instead of ParseException.
                this.passwordRequired = ((AsnBoolean)taggedObject.getObject(1)).getValue();
                break;
            case 109 :
                ASNOctetString authTokenOctets = (ASNOctetString)taggedObject.getObject(4);
                try {
                    // Only a decoding IOException is turned into a ParseException here; a failed
                    // cast above still surfaces as ClassCastException.
                    this.authToken = authTokenOctets.getOctets();
                } catch(IOException exception) {
                    throw new ParseException("Could not decode the authToken: " + exception.getMessage(),0);
                }
                break;
            case 113 :
                this.serviceUrl = ((ASNUTF8String)taggedObject.getObject(12)).toString();
                break;
            case 114 :
                ASNSequence transactionMetaInfoSequence = (ASNSequence)taggedObject.getObject(16);
                // A fresh list replaces any earlier one, so only the last tag 114 read is kept.
                this.transactionMetaInfo = new LinkedList<>();
                for (int i = 0; i < transactionMetaInfoSequence.size(); i++) {
                    ASNSequence metaInfoEntry = (ASNSequence) transactionMetaInfoSequence.get(i);
                    // An entry that is not exactly a pair is logged and skipped. For example, a
                    // three-element entry at index 1 leaves the list one shorter than the
                    // sequence.
                    if (metaInfoEntry.size() == 2) {
                        this.transactionMetaInfo.add(new String[]{metaInfoEntry.get(0).toString(), metaInfoEntry.get(1).toString()});
                    } else
                        Log.warn("transactionMetaInfo element "+ i + " has a size of " + metaInfoEntry.size() + " but should have a size of 2: " + metaInfoEntry);
                }
                break;
            case 123:
                this.sessionStarted = ((AsnBoolean)taggedObject.getObject(1)).getValue();
                break;
            default:
                // Tags this class does not know go to the base class, so base-level tagged fields
                // still parse.
                super.parseTagged(taggedObject);
        }
    }

    @Override
    public void encodeTagged(ASNSequence outputSequence) {
        super.encodeTagged(outputSequence);
        // Unlike the other tags, the password flag is written on every call.
        outputSequence.add(new ASNTagged(AsnBoolean.valueOf(this.passwordRequired),105,true));
        // Null optional fields are left out, and their fields on the reading side keep their prior
        // values.
        if(null != this.authToken)
            outputSequence.add(new ASNTagged(new ASNOctetString(this.authToken),109,true));
        if(null != this.serviceUrl)
            outputSequence.add(new ASNTagged(new ASNUTF8String(this.serviceUrl),113,true));
        if(null != this.transactionMetaInfo) {
            // The outer sequence mirrors what parseTagged expects: a sequence of two-string
            // sequences.
            ASNSequence transactionMetaInfoSequence = new ASNSequence(true);
            for(int i = 0; i < this.transactionMetaInfo.size(); i++) {
                String[] metaInfo = this.transactionMetaInfo.get(i);
                // Null or wrong-length entries are logged and left out. String.valueOf turns a
                // null member into the text "null", so {"ref", null} is sent as the pair "ref",
                // "null".
                if(null != metaInfo) {
                    if(metaInfo.length == 2) {
                        ASNSequence metaInfoPairSequence = new ASNSequence(true);
                        metaInfoPairSequence.add(new ASNUTF8String(String.valueOf(metaInfo[0])));
                        metaInfoPairSequence.add(new ASNUTF8String(String.valueOf(metaInfo[1])));
                        transactionMetaInfoSequence.add(metaInfoPairSequence);
                    } else
                        Log.warn("transactionMetaInfo element "+ i + " has a size of " + metaInfo.length + " but should have a size of 2: " + Arrays.toString(metaInfo));
                } else
                    Log.warn("transactionMetaInfo element "+ i + " is null.");
            }
            // Written even when the list is empty, in which case a reader gets an empty list
            // rather than null.
            outputSequence.add(new ASNTagged(transactionMetaInfoSequence,114,true));
        }
        if( this.sessionStarted ) {
            outputSequence.add(new ASNTagged(AsnBoolean.valueOf(this.sessionStarted), 123, true));
        }
    }

    public void setPassIconPngData(byte[] passIconPngData) {
        this.passIconPngData = passIconPngData;
    }

    public void setOtherIcon1PngData(byte[] otherIcon1PngData) {
        this.otherIcon1PngData = otherIcon1PngData;
    }

    public void setOtherIcon2PngData(byte[] otherIcon2PngData) {
        this.otherIcon2PngData = otherIcon2PngData;
    }

    public void setOtherIcon3PngData(byte[] otherIcon3PngData) {
        this.otherIcon3PngData = otherIcon3PngData;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public void setAuthToken(byte[] authToken) {
        this.authToken = authToken;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Stores the caller's list itself, and encodeTagged walks it by index at write time.
     */
    public void setTransactionMetaInfo(List<String[]> transactionMetaInfo) {
        this.transactionMetaInfo = transactionMetaInfo;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }
}
