package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Arrays;

/**
 * The authenticator data of a WebAuthn response: rpId hash (32 bytes), flags, signature counter
 * and, when the AT flag is set, the attested credential (AAGUID, credential id, COSE public key).
 */
public class AuthenticatorData {
    private static final int FLAG_UV = 0x04;
    private static final int FLAG_AT = 0x40;

    private final byte[] raw;
    private final int flags;
    private final long signatureCount;
    private ByteArrayWrapper aaguid;
    private ByteArrayWrapper credentialId;
    private ByteArrayWrapper credentialPublicKey;

    public AuthenticatorData(byte[] raw) throws ParseException {
        // The 37 bytes are the 32-byte rpId hash, 1 flags byte and the 4-byte counter. A null
        // array is rejected the same way.
        if (raw == null || raw.length < 37)
            throw new ParseException("Authenticator data is shorter than 37 bytes", 0);
        this.raw = raw;
        // The mask keeps the flags unsigned, so byte 0xC5 gives 197, not -59.
        this.flags = raw[32] & 0xff;
        // Big-endian and masked to unsigned, so bytes FF FF FF FF give 4294967295 rather than -1.
        this.signatureCount = ByteBuffer.wrap(raw, 33, 4).getInt() & 0xffffffffL;
        if ((flags & FLAG_AT) != 0) {
            // The 55 bytes are 37, plus the 16-byte AAGUID, plus the 2-byte credential id length.
            if (raw.length < 55)
                throw new ParseException("Attested credential data is too short", 37);
            aaguid = new ByteArrayWrapper(Arrays.copyOfRange(raw, 37, 53));
            // Big-endian 16-bit length in the range 0 to 65535. For example, bytes 0x01 0x00 give
            // 256.
            int idLength = ((raw[53] & 0xff) << 8) | (raw[54] & 0xff);
            if (raw.length < 55 + idLength)
                throw new ParseException("Credential id is cut off", 55);
            credentialId = new ByteArrayWrapper(Arrays.copyOfRange(raw, 55, 55 + idLength));
            // The key's length is not stored, so one CBOR item is decoded after the credential id.
            // The position where it ends marks the end of the key, and any bytes after it are not
            // part of the key.
            CborDecoder d = new CborDecoder(raw, 55 + idLength);
            d.next();
            credentialPublicKey = new ByteArrayWrapper(Arrays.copyOfRange(raw, 55 + idLength, d.position()));
        }
    }

    public ByteArrayWrapper getRawData() {
        return new ByteArrayWrapper(raw);
    }

    public ByteArrayWrapper getRpIdHash() {
        return new ByteArrayWrapper(Arrays.copyOf(raw, 32));
    }

    public boolean isUserVerified() {
        return (flags & FLAG_UV) != 0;
    }

    public long getSignatureCount() {
        return signatureCount;
    }

    /** The AAGUID; null without attested credential data. */
    public ByteArrayWrapper getAaguid() {
        return aaguid;
    }

    /** The credential id; null without attested credential data. */
    public ByteArrayWrapper getCredentialId() {
        return credentialId;
    }

    /** The credential's public key (COSE_Key, CBOR); null without attested credential data. */
    public ByteArrayWrapper getCredentialPublicKey() {
        return credentialPublicKey;
    }
}
