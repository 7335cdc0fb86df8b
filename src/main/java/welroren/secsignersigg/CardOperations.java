package welroren.secsignersigg;

/**
 * The functions of a signature card: signing, PIN verification and change, and reading its
 * certificates.
 */
public interface CardOperations {

   /**
    * Verifies the signature PIN and signs the hash.
    * @param bytesToSign The hash to sign.
    * @param pdfDocument The document the hash belongs to, or <code>null</code>.
    * @param dataTap Receives the document bytes, or <code>null</code>.
    * @param includeCertificate <code>true</code> if the signature is to carry the certificate.
    * @param authPin The signature PIN.
    * @return The signature.
    */
   byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate, byte[] authPin)
         throws ValidationException, ConfigException;

   /**
    * Signs the hash after the signature PIN was entered at the reader.
    */
   byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate, PinEntry pinEntry)
         throws ValidationException, ConfigException;

   /**
    * Signs the data with the authentication key, without PIN verification.
    */
   byte[] signData(byte[] data) throws ValidationException, ConfigException;

   void verifyPin(byte[] pin) throws ValidationException, ConfigException;

   void verifyAuthPin(byte[] authPin) throws ValidationException, ConfigException;

   /**
    * The PIN comes from pinEntry, so no PIN bytes pass through the caller.
    */
   boolean verifyAuthPinSecure(PinEntry pinEntry) throws ValidationException, ConfigException;

   /**
    * @return <code>true</code> once the authentication PIN was verified.
    */
   boolean isPinVerified();

   /**
    * @return The DER-encoded signature certificate.
    */
   byte[] getSigCertificate() throws ValidationException, ConfigException;

   /**
    * @return The DER-encoded authentication certificate.
    */
   byte[] getAuthCertificate() throws ValidationException, ConfigException;

   byte[] decrypt(byte[] data) throws ValidationException, ConfigException;

   void changePin(byte[] oldPin, byte[] newPin) throws ValidationException, ConfigException;

   void changeAuthPin(byte[] oldPin, byte[] newPin) throws ValidationException, ConfigException;

   /**
    * The secure variants take no PIN bytes from the caller.
    */
   void changePinSecure() throws ValidationException, ConfigException;

   void changeAuthPinSecure() throws ValidationException, ConfigException;

   void unblockAuthPin(byte[] puk, byte[] newPin) throws ValidationException, ConfigException;

   void unblockAuthPinSecure() throws ValidationException, ConfigException;

   boolean supportsUnblock();

   boolean isSecureEntrySupported();

   boolean hasDisplay();

   String getPinLabel();

   boolean isRemoteReader();

   String getDescription();

   int getMinSignPinLength();

   int getMaxSignPinLength();

   int getMinAuthPinLength();

   int getMaxAuthPinLength();
}
