package welroren.secsignerext;

/**
 * A key pair generated on a PKCS#11 token, made by the native code of Pkcs11: the object handles
 * of both keys, the CKA_ID they share and the public key's encoding.
 */
public class KeyPairInfo {

    /**
     * Object handles only mean something to the token and module that issued them.
     */
    private final long publicKeyHandle;
    private final long privateKeyHandle;
    /**
     * The same CKA_ID on both keys ties the pair together on the token.
     */
    private final byte[] id;
    private final byte[] publicKey;

    public KeyPairInfo(long publicKeyHandle, long privateKeyHandle, byte[] id, byte[] publicKey) {
        this.publicKeyHandle = publicKeyHandle;
        this.privateKeyHandle = privateKeyHandle;
        this.id = id;
        this.publicKey = publicKey;
    }

    public long getPublicKeyHandle() {
        return publicKeyHandle;
    }

    public long getPrivateKeyHandle() {
        return privateKeyHandle;
    }

    public byte[] getId() {
        return id;
    }

    /** The public key (DER SubjectPublicKeyInfo). */
    public byte[] getPublicKey() {
        return publicKey;
    }
}
