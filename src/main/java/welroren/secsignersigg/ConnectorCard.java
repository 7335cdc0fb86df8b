package welroren.secsignersigg;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Implements a card object using a smart card connected to a gematik connector.
 */
public class ConnectorCard extends AbstractCard implements PinProtected, SignatureSource, RemoteCard, CardOperations {

   /** All information associated with the card handle defined in the connector. */
   private CardInfo cardInfo;
   /** The random generator. */
   private Random random;
   /** <code>true</code> if the auth pin is already verified successfully. */
   private boolean pinVerified;
   
   /**
    * Creates and initializes this object.
    * @param cardInfo The card information, never <code>null</code>.
    * @throws ConfigException In case of unrecoverable program logic error.
    */
   public ConnectorCard (CardInfo cardInfo) throws ConfigException {
      // No local reader is passed, since all card access goes through the connector in cardInfo.
      super(null);
      this.cardInfo = cardInfo;
      // Holds a SecureRandom wrapped to fit the Random type.
      this.random = new RandomAdapter (new SecureRandom());
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation returns always <code>null</code>.
    */
   @Override
   public PinPolicy getPinPolicy() {
      return null;
   }

   /**
    * Creates a signature at the data supplied as parameter.
    * @see SignatureSource#sign
    */
   @Override
   public byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate,
         boolean considerFileSize, PinEntry pinEntry) throws ConfigException
   {
      // considerFileSize is dropped, so this call always ends in the exception thrown by the
      // five-argument overload.
      return sign (bytesToSign, pdfDocument, dataTap, includeCertificate, pinEntry);
   }

   /**
    * This implementation just throws an exception since qualified signatures cannot be created via a gematik
    * connector without secure PIN entry support.
    * @throws ConfigException Always.
    */
   @Override
   public byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate, byte[] authPin) throws ConfigException 
   {
      throw new ConfigException ("Qualified signature without secure PIN entry not possible with a connector.");
   }
   
   /**
    * This implementation just throws an exception since signatures via a gematik connector require the full
    * documents, see {@link #signDocuments}.
    * @throws ConfigException Always.
    */
   @Override
   public byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate, 
         PinEntry pinEntry) throws ConfigException 
   {
      throw new ConfigException ("Signature via a gematik connector is only possible if the full document is supplied.");
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void signDocuments(DocumentToSign[] documents) throws ConfigException {
      String handle = cardInfo.getHandle();
      try {
         ConnectorService connector = cardInfo.getConnector(); 
         connector.signDocuments(handle, connector.getSignKeyName(), documents);
      }
      catch (Exception e) {
         throw new ConfigException ("Could not get signatures for the given documents from sig key of the card with the handle " + handle 
               + " connected to the connector: " + e.getMessage(), e);
      }
   }
   
   /**
    * Creates a signature at the data supplied as parameter.
    * @see SignatureSource#signData(byte[])
    */
   @Override
   public byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate, boolean considerFileSize)
         throws ConfigException 
   {
      // The document arguments are ignored; only the raw bytes are signed.
      return signData(bytesToSign);
   }
   
   /**
    * Creates a signature at the data supplied as parameter.
    * @see SignatureSource#signData(byte[])
    */
   @Override
   public byte[] signData(byte[] bytesToSign) throws ConfigException 
   {
      String handle = cardInfo.getHandle();
      try {
         // The signing key choice depends on hasSignaturePin, which reads the authentication
         // certificate through the connector on every call.
         return cardInfo.getConnector().sign (handle, bytesToSign, false,  hasSignaturePin ());
      }
      catch (Exception e) {
         throw new ConfigException ("Could not sign using the authentication key of the card with the handle " + handle 
               + " connected to the connector: " + e.getMessage(), e);
      }
   }

   /**
    * Checks whether this card uses the signature key for a signature PIN.
    * @return <code>true</code> if the first certificate of this card has a signature key.
    * @throws ConfigException In case of unrecoverable application error.
    */
   @Override
   public boolean hasSignaturePin() throws ConfigException {
      // getCertificates returns exactly one element, so index 0 is always present.
      return null != getCertificates()[0].getSignatureKey();
   }

   /**
    * Not supported for a connector card.
    * @see PinProtected#verifyPin(byte[])
    */
   @Override
   public void verifyPin(byte[] authPin) throws ConfigException {
      throw new ConfigException ("Qualified signature PIN verify only possible with a locally attached card reader."); 
   }
   
   /**
    * Not supported for a connector card.
    * @see PinProtected#verifySecurePin(PinEntry)
    */
   @Override
   public void verifySecurePin(PinEntry pinEntry) throws ConfigException {
      throw new ConfigException ("Qualified signature PIN verify only possible with a locally attached card reader."); 
   }
   
   /**
    * Does not do anything with this class.
    */
   @Override
   public void release() {
   }

   /**
    * Returns the maximum number of PIN entry trials, which is the integer maximum value in this case.
    * @return The PIN entry trial maximum.
    */
   @Override
   public int getRetryLimit() {
      return Integer.MAX_VALUE;
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation just throws an exception since the only allowed pin verification method for a user of
    * this class is the secure pin entry.<br>
    */
   @Override
   public void verifyAuthPin(byte[] authPin) throws ConfigException {
      throw new ConfigException ("Only secure PIN entry allowed to verify the authentication PIN of a card in a "
            + "card reader connected to the connector."); 
   }

   /**
    * Verifies the authentication PIN of the card via the connector.
    * @throws ConfigException If the connector failed to verify the PIN.
    */
   @Override
   public boolean verifyAuthPinSecure(PinEntry pinEntry) throws ConfigException {
      String handle = cardInfo.getHandle();
      // An SMC-B card uses PIN.SMC; any other card type, including null, uses PIN.CH.
      String pinRef = "SMC-B".equalsIgnoreCase (cardInfo.getCardType()) ? "PIN.SMC" : "PIN.CH";   
      try {
         ConnectorService connector = cardInfo.getConnector();
         connector.verifyPin(handle, pinRef);
         // Set only when the connector call returns without throwing.
         pinVerified = true;
         return true;
      }
      catch (Exception e) {
         throw new ConfigException ("Could not verify the authentication PIN of the card with the handle " + handle 
               + " connected to the connector: " + e.getMessage(), e);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isPinVerified() {
      return pinVerified;
   }
   
   /**
    * Reads the (qualified) signature certificate from the card via the connector.
    * @throws ConfigException In case of unrecoverable application error or errors reading the certificate.
    */
   @Override
   public byte[] getSigCertificate() throws ConfigException {
      // The same card-type test as the PIN reference: C.SIG for SMC-B, C.QES for everything else.
      return readCertificate("SMC-B".equalsIgnoreCase (cardInfo.getCardType()) ? "C.SIG" : "C.QES");
   }
   
   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation returns just the auth certificate.
    */
   @Override
   public CardCertificate[] getCertificates() throws ConfigException {
      try {
         // Any failure while reading, including a ConfigException, is wrapped again with this
         // message.
         return new CardCertificate[]{new CardCertificate(getAuthCertificate())};
      }
      catch (Exception e) {
         throw new ConfigException ("Failed to read the authentication certificate from the connector: " + e.getMessage(), e);
      }
   }

   /**
    * Reads the authentication (SSL client) certificate of this card via the connector.
    * @throws ConfigException In case of unrecoverable application error or errors reading the certificate.
    */
   @Override
   public byte[] getAuthCertificate() throws ConfigException {
      return readCertificate("C.AUT");
   }
   
   /**
    * Reads the certificate of the specified type from the connected card, first as ECC certificate and
    * then as RSA certificate.
    * @param type The type of certificate to be read, e.g. <code>C.AUT</code>.
    * @return The DER-encoded certificate, never <code>null</code>.
    * @throws ConfigException In case of errors reading the certificate from the card.
    */
   private final byte[] readCertificate(String type) throws ConfigException {
      String handle = cardInfo.getHandle();
      byte[][] raw = null;
      // Tries ECC first. Only if that call throws is RSA tried; a null or empty ECC result is not
      // retried.
      boolean ecc = true; 
      try {
         String[] types = new String[]{type};
         raw = cardInfo.getConnector().readCertificates(handle, types, ecc);
      }
      catch (Exception e) {
         Log.warn("Could not read the " + type + " ECC certificate from the connector for card handle " + handle 
               + ". Will look for an RSA certificate. " + e.getMessage());
         try {
            ecc = false; 
            raw = cardInfo.getConnector().readCertificates(handle, new String[]{type}, ecc);
         }
         catch (Exception e1) {
            throw new ConfigException ("Could not read the " + type + " RSA certificate from the connector for card handle " + handle 
                + ": " + e1.getMessage(), e1);
         }
      }
      if (null == raw) {
         throw new ConfigException ("No " + type + " certificate received from the connector for card handle " + handle + ".");
      }
      // Exactly one certificate is expected, because only one type was requested.
      if (raw.length != 1) {
         throw new ConfigException(raw.length + " " + type + " certificates received from the connector for card handle " + handle + " instead of 1.");
      }
      return raw[0];
   }
   
   /**
    * Not supported by this class.
    * @throws ConfigException Always.
    */
   @Override
   public byte[] decrypt(byte[] key) throws ConfigException {
      throw new ConfigException ("Decryption only possible with a locally attached card reader.");
   }
   
   /**
    * Reads the encryption certificate from the card via the connector.
    * @throws ConfigException In case of unrecoverable application error or errors reading the certificate.
    */
   @Override
   public byte[] getEncCertificate() throws ConfigException {
      return readCertificate("C.ENC");
   }

   /**
    * Not supported by this class.
    * @throws ConfigException Always.
    */
   @Override
   public void changePin(byte[] oldPin, byte[] newPin) throws ConfigException {
      throw new ConfigException ("PIN change A not supported.");
   }

   /**
    * Returns a vector of the requested length containing random bytes.
    * @param length The requested vector length.
    * @return The generated vector, where each byte is a random value.
    */
   @Override
   public byte[] getRandomBytes(int length) {
      // A negative length makes the array allocation throw.
      byte[] result = new byte[length]; 
      random.nextBytes (result);
      return result;
   }

   /**
    * Returns <code>6</code> as the minimum length of the PIN. This is not checked in this class. 
    * @return <code>6</code>.
    */
   @Override
   public int getMinSignPinLength() {
      return 6;
   }

   /**
    * Returns <code>8</code> as the maximum length of the PIN. This is not checked in this class. 
    * @return <code>8</code>.
    */
   @Override
   public int getMaxSignPinLength() {
      return 8;
   }
   
   /**
    * Secure signature PIN change is not supported with the connector.
    * @throws ConfigException Always.
    */
   @Override
   public void changePinSecure ()  throws ConfigException {
      throw new ConfigException (603, "changePinSecure not supported.");
   }

   /**
    * Not implemented for the connector.
    * @throws ConfigException Always.
    */
   @Override
   public void changeAuthPin (byte[] oldAuthPin,byte[] newAuthPin) throws ConfigException {
      throw new ConfigException (603, "changeAuthPin not supported.");
   }

   /**
    * Not implemented for the connector.
    * @throws ConfigException Always.
    */
   @Override
   public void changeAuthPinSecure () throws ConfigException {
      throw new ConfigException (603, "changeAuthPinSecure not supported.");
   }
   
   /**
    * Not implemented for the connector.
    * @throws ConfigException Always.
    */
   @Override
   public void unblockAuthPin (byte[] puk, byte[] newPin) throws ConfigException {
      throw new ConfigException (603, "unblockAuthPin not supported.");
   }

   /**
    * Not implemented for the connector.
    * @throws ConfigException Always.
    */
   @Override
   public void unblockAuthPinSecure () throws ConfigException {
      throw new ConfigException (603, "unblockAuthPinSecure not supported.");
   }
   
   /**
    * Not implemented for the connector.
    */
   @Override
   public boolean supportsUnblock () {
      return false;
   }

   /**
    * Not implemented for the connector.
    */
   @Override
   public boolean isSecureEntrySupported () {
      return false;
   }
   
   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation returns *always* <code>false</code>.
    */
   @Override
   public boolean hasDisplay() {
      return false;
   }

   /**
    * Returns a label for the PIN of a card connected to a gematik connector.
    */
   @Override
   public String getPinLabel () {
      return "Verschlüsselungs-PIN";
   }

   /**
    * Returns 6 which the minimum length for the authentication PIN of a card connected to a gematik connector.
    */
   @Override
   public int getMinAuthPinLength () {
      return 6;
   }
   
   /**
    * Returns 8 which the maximum length for the authentication PIN of a card connected to a gematik connector.
    */
   @Override
   public int getMaxAuthPinLength () {
      return 8;
   }
   
   /**
    * Returns the card type sent by the connector and the ICCSN of the card.
    * @return The description, never <code>null</code>.
    */
   @Override
   public String getDescription() {
      return cardInfo.getCardType() + " ICCSN=" + cardInfo.getIccsn(); 
   }

   /**
    * Returns a human-readable information on the reader.
    * @return The reader info, never <code>null</code>.
    */
   @Override
   public String getReaderInfo() {
      return "Card terminal " + cardInfo.getTerminal() + ", slot " + cardInfo.getSlot();
   }

   /**
    * Provides a human-readable description for this card, not for a reader.
    * @return The display name, never <code>null</code>.
    */
   @Override
   public String getDisplayName() {
      return getDescription();
   }

   /**
    * This implementation always returns <code>true</code>.
    */
   @Override
   public boolean isVerifiable() {
      return true;
   }

   /**
    * Returns "[not known]" since the serial number of the card is not available.
    */
   @Override
   public String getSerialNumber() {
      return "[not known]";
   }

   /**
    * This always returns <code>true</code> since the card is in a terminal connected to the
    * gematik connector.
    */
   @Override
   public boolean isRemoteReader() {
      return true;
   }

}
