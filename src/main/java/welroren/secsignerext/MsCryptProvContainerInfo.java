package welroren.secsignerext;

/**
 * A key container of a Windows CryptoAPI provider, made by the native code of Pkcs11: the
 * container and provider names and the DER certificate stored with the key, if any.
 */
public class MsCryptProvContainerInfo {

    private final String containerName;
    private final String providerName;
    private final byte[] certificate;

    public MsCryptProvContainerInfo(String containerName, String providerName, byte[] certificate) {
        this.containerName = containerName;
        this.providerName = providerName;
        // The array is kept as given and returned as is, with no copy on either side. It is null
        // when the container holds no certificate.
        this.certificate = certificate;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getProviderName() {
        return providerName;
    }

    public byte[] getCertificate() {
        return certificate;
    }
}
