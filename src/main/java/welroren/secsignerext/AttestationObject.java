/*
 * Decodes the CBOR attestation object of a registration and keeps its three parts: the format
 * text, the attestation statement map and the parsed authenticator data. The constructor does all
 * the checking and throws ParseException before any field is set, so a built instance holds
 * non-null values of the expected types.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Map;

/**
 * The attestation object of a registration (CBOR map of fmt, attStmt, authData).
 */
public class AttestationObject {
    private final String format;
    private final Map<?, ?> statement;
    private final AuthenticatorData authenticatorData;

    public AttestationObject(byte[] cbor) throws ParseException {
        Object o = CborDecoder.decode(cbor);
        if (!(o instanceof Map))
            throw new ParseException("The attestation object is no CBOR map", 0);
        Map<?, ?> m = (Map<?, ?>) o;
        // instanceof fails on null, so this one test rejects both missing keys and values of the
        // wrong CBOR type.
        if (!(m.get("fmt") instanceof String) || !(m.get("attStmt") instanceof Map) || !(m.get("authData") instanceof byte[]))
            throw new ParseException("The attestation object lacks fmt, attStmt or authData", 0);
        this.format = (String) m.get("fmt");
        this.statement = (Map<?, ?>) m.get("attStmt");
        this.authenticatorData = new AuthenticatorData((byte[]) m.get("authData"));
    }

    public String getFormat() {
        return format;
    }

    public Map<?, ?> getStatement() {
        return statement;
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }
}
