package welroren.secsignersigg;

/**
 * The functions of a gematik connector (Konnektor) used for the cards in its card terminals,
 * addressed by card handle.
 */
public interface ConnectorService {

   /**
    * @return The name of the key that signs documents, e.g. <code>C.QES</code>.
    */
   String getSignKeyName();

   /**
    * Signs the documents with the named key of the card; each document gets its signature. The
    * user enters the PIN at the card terminal.
    */
   void signDocuments(String cardHandle, String keyName, DocumentToSign[] documents) throws ConfigException;

   /**
    * Signs data with a key of the card.
    * @param hashData <code>true</code> to hash the data (SHA-256) first; else it is the hash.
    * @param signatureKey <code>true</code> for the signature key, else the authentication key.
    */
   byte[] sign(String cardHandle, byte[] data, boolean hashData, boolean signatureKey) throws ConfigException;

   /**
    * Verifies the PIN, which the user enters at the card terminal.
    * @param pinRef <code>PIN.CH</code> or <code>PIN.SMC</code>.
    */
   void verifyPin(String cardHandle, String pinRef) throws ConfigException;

   /**
    * Reads certificates of the card.
    * @param types The certificate types, e.g. <code>C.AUT</code>.
    * @param ecc <code>true</code> for the ECC certificates, else the RSA ones.
    * @return The DER-encoded certificates, one per type.
    */
   byte[][] readCertificates(String cardHandle, String[] types, boolean ecc) throws ConfigException;
}
