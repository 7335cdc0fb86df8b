/*
 * Request message that extends the base header with one UTF-8 locale language code. parseHeader
 * reads the code at the index after the base fields and returns the next index, and writeHeader
 * appends it last.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class LocaleLanguageMessage extends SecSignRequest {

    /**
     * Null until parseHeader fills it; writeHeader passes it unchanged to ASNUTF8String.
     */
    protected String localeLanguageCode;

    public LocaleLanguageMessage(int messageType, int messageVersion) {
        super(messageType, messageVersion);
    }

    @Override
    public int parseHeader(ASNSequence inputSequence) throws ParseException {
        int size = super.parseHeader(inputSequence);
        // If the element at this index is not a UTF-8 string, parsing stops with a ParseException
        // at offset 0.
        ASNObject asnObject= inputSequence.get(size++);
        if(!(asnObject instanceof ASNUTF8String))
            throw new ParseException("Parameter 'localeLanguageCode' is not of type ASNUTF8String",0);
        else
            this.localeLanguageCode = asnObject.toString();
        return size;
    }

    @Override
    public void writeHeader(ASNSequence outputSequence) throws ParseException {
        super.writeHeader(outputSequence);
        // Written in the same position parseHeader reads it from.
        outputSequence.add(new ASNUTF8String(this.localeLanguageCode));
    }
}
