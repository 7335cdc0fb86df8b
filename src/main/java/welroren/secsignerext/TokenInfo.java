/*
 * Holds one token's description as immutable values, four texts and a flag word, each getter
 * returning what the constructor got.
 */
package welroren.secsignerext;

/**
 * The information on a PKCS#11 token (CK_TOKEN_INFO), made by the native code of Pkcs11.
 */
public class TokenInfo {

    private final String label;
    private final String manufacturerId;
    private final String model;
    private final String serialNumber;
    /**
     * A long, so every bit of the native flag word fits; test one with (flags & mask) != 0.
     */
    private final long flags;

    public TokenInfo(String label, String manufacturerId, String model, String serialNumber, long flags) {
        this.label = label;
        this.manufacturerId = manufacturerId;
        this.model = model;
        this.serialNumber = serialNumber;
        this.flags = flags;
    }

    public String getLabel() {
        return label;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The CKF_... flags. */
    public long getFlags() {
        return flags;
    }
}
