package welroren.secsignersigg;

/**
 * A card whose signature key is protected by a PIN.
 */
public interface PinProtected {

   /**
    * @return The rules for the PIN, or <code>null</code> if the card does not tell them.
    */
   PinPolicy getPinPolicy();

   /**
    * Verifies the signature PIN.
    */
   void verifyPin(byte[] pin) throws ValidationException, ConfigException;

   /**
    * Verifies the signature PIN typed at the reader.
    */
   void verifySecurePin(PinEntry pinEntry) throws ValidationException, ConfigException;

   /**
    * @return <code>true</code> if the card has a signature key with its own PIN.
    */
   boolean hasSignaturePin() throws ConfigException;

   /**
    * @return The number of wrong PIN entries before the PIN is blocked.
    */
   int getRetryLimit();

   /**
    * Releases the card when it is no longer used.
    */
   void release();
}
