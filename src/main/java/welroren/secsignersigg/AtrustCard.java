package welroren.secsignersigg;

/**
 * Implements access to the functions of the A-Trust card.
 */
public class AtrustCard extends AbstractCard implements CardOperations {
   /**
    * Set only after a successful authentication PIN verification; nothing in this class resets it.
    */
   private boolean pinVerified;

   /**
    * Creates and initializes this object for use with the given card reader.
    * @param reader The object for communication with the card.
    * @throws ValidationException Upon communication problems with the card.
    */
   public AtrustCard(CardReader reader) throws ValidationException, ConfigException {
      super(reader);
      // Runs the select-and-init sequence at once, so a card that cannot be selected fails
      // construction.
      initCard();
   }
   
   /**
    * Selects the MF and the application, then sends the initial command to the card.
    * @throws ValidationException Upon communication problems with the card.
    */
   public void initCard () throws ValidationException, ConfigException {
      // Selects the MF:
      selectMasterFile();
      // Selects the application by its AID:
      byte[] command = new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x08, (byte) 0xD0, 0x40, 0x00, 0x00, 0x16, 0x00, 0x00, 0x01};
      // A SELECT with P2 0x0C asks for no response data, so only the two status bytes are checked.
      byte[] result = transmit(command);
      if ((result[result.length-2] != (byte) 0x90) || (result[result.length-1] != (byte) 0x00)) {
         throw new ValidationException(result[result.length-2], result[result.length-1], ErrorMessages.getMessage(13000039));
      }
      // Sent only after the application is selected; its result is not checked here.
      sendCommand (0x10, (byte) 0, (byte) 12, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate,
         byte[] authPin) throws ValidationException, ConfigException
   {
      // Verifies with instruction 0x90, the signature PIN, even though the parameter is named
      // authPin.
      verifyPin(authPin);
      // No secure entry is passed, since the PIN was already verified on the line before.
      return computeSignature(bytesToSign, false,  null);
   }

   /**
    * Computes and returns the crypto operation result using this card object.
    * @param dataToSign The data to be signed.
    * @param verifyPinSecure <code>true</code> means the card PIN shall be verified with secure PIN entry.
    * @param pinEntry The object for secure PIN entry, may be <code>null</code> if no secure PIN entry is done.
    * @return The crypto operation result, never <code>null</code>.
    * @throws ValidationException Upon communication error with the smart card.
    * @throws ConfigException In case of unrecoverable application error.
    */
   private final byte[] computeSignature(byte[] dataToSign, boolean verifyPinSecure, 
         PinEntry pinEntry) throws ValidationException, ConfigException
   {
      if (verifyPinSecure)
         verifySecurePin (pinEntry);
      // Key ID 0x92 is used for signing, while signData uses 0x93 through a different command.
      return transmitDataCommand(dataToSign, 0x92);
   }
   
   /**
    * Creates a signature at the data supplied as parameter.
    * @see SignatureSource#sign
    */
   @Override
   public byte[] sign(byte[] bytesToSign, byte[] pdfDocument, DataTap dataTap, boolean includeCertificate,
         PinEntry pinEntry) throws ValidationException, ConfigException
   {
      return computeSignature(bytesToSign, true, pinEntry);
   }

   /**
    * Computes the crypto operation using the signature key of this card with no PIN verification etc. (other than whatever
    * have been done before).
    * @param data The data to be signed.
    * @return The crypto operation result, never <code>null</code>.
    * @throws ValidationException Upon communication problems with the card.
    * @throws ConfigException In case of unrecoverable application error.
    */
   @Override
   public byte[] signData(byte[] data) throws ValidationException, ConfigException {
      // At most 120 bytes are accepted; longer input throws a ConfigException before any card
      // traffic.
      return transmitSigningCommand(data,0x93);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void verifyPin(byte[] pin) throws ValidationException, ConfigException {
      sendVerify (pin, (byte) 0x90);
   }
   
   /**
    * Verifies the signature PIN of this card.
    * @throws ConfigException In case of unrecoverable program logic error.
    * @throws ValidationException Upon communication problems with the card.
    */
   public void verifySecurePin(PinEntry pinEntry) throws ValidationException, ConfigException {
      verifyPinSecure ((byte) 0x90, pinEntry);
   }
   
   /**
    * Verifies the authentication PIN of this card.
    * @param authPin ASCII-coded authentication PIN of the card, the length must be within the range defined by
    * {@link #getMinAuthPinLength} and {@link #getMaxAuthPinLength}.
    * @throws ConfigException In case of unrecoverable program logic error.
    * @throws ValidationException In case the given PIN does not match or the card rejected the PIN verification
    * for other reasons.
    */
   @Override
   public void verifyAuthPin(byte[] authPin) throws ValidationException, ConfigException {
      sendVerify (authPin, (byte) 0x97);
      // Reached only if sendVerify returned, since every failure status throws.
      pinVerified = true;
   }

   /**
    * Securely verifies the authentication PIN of this card.
    * @throws ConfigException In case of unrecoverable program logic error.
    * @throws ValidationException Upon communication problems with the card.
    */
   @Override
   public boolean verifyAuthPinSecure(PinEntry pinEntry) throws ValidationException, ConfigException {
      verifyPinSecure ((byte) 0x97, pinEntry);
      // Reached only if verifyPinSecure returned without throwing.
      pinVerified = true;
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isPinVerified() {
      return pinVerified;
   }
   
   /**
    * Reads the signature certificate.
    * @see SignatureSource#getSigCertificate
    */
   @Override
   public byte[] getSigCertificate() throws ValidationException, ConfigException {
      // Reads the signature certificate; the certificate is taken from the response by
      // extractCertificate.
      byte[] result = sendCommand(0xC000, (byte) 0, (byte) 0, false);
      return extractCertificate(result);
   }
   
   /**
    * Reads the authentication (SSL client) certificate.
    * @return The DER-encoded certificate, never <code>null</code>.
    * @throws ValidationException In case of communication errors reading the certificate from the card.
   *  @throws ConfigException Or a derived class thereof in case of configuration problems.
    */
   @Override
   public byte[] getAuthCertificate() throws ValidationException, ConfigException {
      byte[] result = sendCommand(0xC200, (byte) 0, (byte) 0, false);
      return extractCertificate(result);
   }
   
   /**
    * Decrypts the supplied block of data using the encryption key of this card.
    * @param data Encrypted data to be decrypted.
    * @return Decrypted data.
    * @throws ValidationException In case of communication problems or card rejection errors.
    * @throws ConfigException In case of unrecoverable program logic error.
    */
   @Override
   public byte[] decrypt(byte[] data) throws ValidationException, ConfigException {
      return decrypt (data, 0x93);
   }

   /**
    * Allows to change the signature PIN of this card.
    * @param oldPin Old signature PIN.
    * @param newPin New signature PIN.
    * @throws ValidationException Upon communication problems with the card.
    */
   @Override
   public void changePin(byte[] oldPin, byte[] newPin) throws ValidationException, ConfigException {
      // Length is checked here, but changeReferenceData copies newPin without padding it.
      if (newPin.length < getMinSignPinLength()) 
         throw new ConfigException(1034, ErrorMessages.getMessage(13000015) + ": " + getMinSignPinLength());
      if (newPin.length > getMaxSignPinLength())
         throw new ConfigException(1035, ErrorMessages.getMessage(13000016) + ": " + getMaxSignPinLength());
      changeReferenceData (oldPin, newPin, 0x90);
   }

   /**
    * Allows to change the authentication PIN of this card.
    * @param oldPin Old authentication PIN.
    * @param newPin New authentication PIN.
    * @throws ValidationException Upon communication problems with the card.
    */
   @Override
   public void changeAuthPin(byte[] oldPin, byte[] newPin) throws ValidationException, ConfigException {
      // Authentication PINs must be exactly 4 bytes, since min and max are both 4.
      if (newPin.length < getMinAuthPinLength()) 
         throw new ConfigException(1034, ErrorMessages.getMessage(13000015) + ": " + getMinAuthPinLength());
      if (newPin.length > getMaxAuthPinLength())
         throw new ConfigException(1035, ErrorMessages.getMessage(13000016) + ": " + getMaxAuthPinLength());
      changeReferenceData (oldPin, newPin, 0x97);
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation always returns <code>false</code>.
    */
   @Override
   public boolean supportsUnblock() {
      return false;
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation always returns <code>true</code>.
    */
   @Override
   public boolean isSecureEntrySupported() {
      return true;
   }

   /**
    * {@inheritDoc}<br>
    */
   @Override
   public boolean hasDisplay() {
      return false;
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation returns <code>Geheimhaltungs-PIN</code>.
    */
   @Override
   public String getPinLabel() {
      return "Geheimhaltungs-PIN";
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * This implementation returns <code>RIPEMD160</code>.
    */
   @Override
   public String getHashAlgorithm() {
      return "RIPEMD160";
   }

   /**
    * This does not apply to a card.
    */
   @Override
   public boolean isRemoteReader() {
      return false;
   }

   //#############################
   //# protected member methods  #
   //#############################
   
   /**
    * Sends the VERIFY command for PIN verification.
    * @param pin The ASCII coded PIN.
    * @param instruction 0x90 means card PIN is to be verified, 0x97 means authentication PIN is to be verified.
    * @throws ConfigException In case of unrecoverable program logic error.
    * @throws ValidationException Upon communication problems with the card.
    */
   protected void sendVerify(byte[] pin, byte instruction) throws ValidationException, ConfigException {
      // Any instruction other than 0x90 falls back to the authentication PIN limits.
      int minLength = instruction == (byte) 0x90 ? getMinSignPinLength() : getMinAuthPinLength();
      int maxLength = instruction == (byte) 0x90 ? getMaxSignPinLength() : getMaxAuthPinLength();
      if (pin.length < minLength) 
         throw new ConfigException(1034, ErrorMessages.getMessage(13000015) + ": " + minLength);
      if (pin.length > maxLength)
         throw new ConfigException(1035, ErrorMessages.getMessage(13000016) + ": " + maxLength);
      // Pads with zero bytes to 8, the maximum signature PIN length, for both PIN kinds. For
      // example, a 4-byte authentication PIN becomes 8 bytes, 4 PIN bytes followed by 4 zeros.
      if (pin.length < getMaxSignPinLength()) {
         byte[] newPin = new byte[getMaxSignPinLength()];
         System.arraycopy(pin, 0, newPin, 0, pin.length);
         pin = newPin;
      }
      // The APDU is CLA 0, INS 0x20 (32, VERIFY), P1 0, P2 as the PIN reference, Lc, then the PIN
      // bytes.
      byte[] command = new byte[pin.length+5];
      command[0] = 0;
      command[1] = 32;
      command[2] = 0;
      command[3] = instruction;
      command[4] = (byte) pin.length;
      System.arraycopy (pin, 0, command, 5, pin.length);
      byte[] result = transmit(command);
      // Masking with 0xFF makes the status bytes compare correctly with 0x90 and 0x63, since Java
      // bytes are signed.
      int sw1 = (result[result.length -2] & 0xFF);
      int sw2 = (result[result.length -1] & 0xFF);
      if ((sw1 == 0x90) && (sw2 == 0))
         return;
      if ((0x63 == sw1)) {
         // Only the low nibble of SW2 is taken as the number of tries left; for example, 63 C2
         // gives 2.
         int retries = sw2 & 0x000F; 
         throw new ConfigException(603, ErrorMessages.getMessage(13000017, "" + retries), retries);
      }
      // Status 69 83 is reported as its own ConfigException with code 603, without a retry count.
      if (sw1 == 0x69 && (sw2 == 0x83)){
         throw new ConfigException (603, ErrorMessages.getMessage(12000006));
      }
      throw new ValidationException(result[result.length-2], result[result.length-1], ErrorMessages.getMessage(13000012));
   }

   /**
    * Sends the VERIFY command for PIN verification.
    * @param instruction 0x90 means card PIN is to be verified, 0x97 means authentication PIN is to be verified.
    * @throws ConfigException In case of unrecoverable program logic error.
    * @throws ValidationException Upon communication problems with the card.
    */
   protected void verifyPinSecure (byte instruction, PinEntry pinEntry) throws ValidationException, ConfigException {
      // Always 8 bytes for the PIN field, which the reader fills during secure entry.
      byte[] command = new byte[5 + getMaxSignPinLength()];
      command[0] = 0;
      command[1] = 32;
      command[2] = 0;
      command[3] = instruction;
      command[4] = (byte) getMaxSignPinLength();
      // Leave zero bytes in command as a placeholder for the PIN:
      for (int i = 5; i < 5 + getMaxSignPinLength(); i++)
         command[i] = (byte) 0;
      // The arguments 6 and 8 are passed alongside the PIN entry object; their meaning is defined
      // by transmitSecure.
      byte[] result = transmitSecure(command, 6, 8, pinEntry);
      int sw1 = (result[result.length -2] & 0xFF);
      int sw2 = (result[result.length -1] & 0xFF);
      if ((sw1 == 0x90) && (sw2 == 0))
         return;
      if ((0x63 == sw1)) {
         int retries = sw2 & 0x000F; 
         throw new ConfigException(603, ErrorMessages.getMessage(13000017, "" + retries), retries);
      }
      if (sw1 == 0x69 && sw2 == 0x83) {
        throw new ConfigException (603, ErrorMessages.getMessage(12000006));
      }
      throw new ValidationException(result[result.length-2], result[result.length-1], ErrorMessages.getMessage(13000012));
   }
   
   /**
    * Sends the CHANGE REFERENCE DATA command for the PIN identified by the given qualifier.
    * @param oldPin Old PIN.
    * @param newPin New PIN.
    * @param qualifier 0x90 for the signature PIN, 0x97 for the authentication PIN.
    * @throws ValidationException Upon communication problems with the card.
    */
   private final void changeReferenceData(byte[] oldPin, byte[] newPin, int qualifier) throws ValidationException, ConfigException {
      // The 16 data bytes hold the old PIN at offsets 5 to 12 and the new PIN at 13 to 20. Unused
      // bytes stay zero, so shorter PINs are zero-padded. Either PIN longer than 8 bytes overruns
      // its field.
      byte[] command = new byte[21];
      command[0] = 0x0;
      command[1] = 0x24;
      command[2] = 0x00;
      command[3] = (byte) qualifier;
      command[4] = (byte) 0x10;
      int index = 5;
      for (int i = 0; i < oldPin.length; i++)
         command[index++] = oldPin[i];
      index = 13;
      for (int i = 0; i < newPin.length; i++)
         command[index++] = newPin[i];
      byte[] result = transmit(command);
      if (result[result.length-2] == (byte) 0x90 && result[result.length-1] == (byte) 0x00)
         return;
      // A retry count is reported only for 63 Cx; any other 63 status falls through to the generic
      // error.
      if (0x63 == result[result.length -2] && (byte) 0xc0 == (byte) (result[result.length -1] & 0xf0)) {
         int retries = result[result.length -1] & 0x0F; 
         throw new ConfigException(603, ErrorMessages.getMessage(13000017, "" + retries), retries);
      }
      throw new ValidationException(result[result.length-2], result[result.length-1], ErrorMessages.getMessage(13000018));
   }
   
   /**
    * Executes the provided command on the connected card.
    * @param data The digest or the message to send to the card.
    * @param keyId The key ID used for the security environment.
    * @return The result data returned by the card.
    * @throws ValidationException Upon communication errors with the card.
    * @throws ConfigException In case of unrecoverable application error.
    */
   protected byte[] transmitDataCommand (byte[] data, int keyId) throws ValidationException, ConfigException {
      // 0xF9 is 249, the most data bytes this method accepts in one APDU.
      if (data.length > 0xF9)
         throw new ConfigException (ErrorMessages.getMessage(13000019, "" + data.length) + ErrorMessages.getMessage(13000020, "" + 0xF9));
      // The security environment must be set before the hash is sent, because the card signs with
      // the selected key.
      setSecurityEnvironment (0xB6, keyId);
      byte[] command = new byte[5 + data.length];
      command[0] = 0;
      command[1] = (byte) 0x2A;
      // The first PSO step (P1 0x90, P2 0x81) only sends the data to the card. A second PSO (9E
      // 9A) is needed to get the signature back.
      command[2] = (byte) 0x90;
      command[3] = (byte) 0x81;
      command[4] = (byte) data.length;
      System.arraycopy(data, 0, command, 5, command.length-5);
      byte[] result = transmit(command);
      if ((result[result.length -2] == (byte) 0x90) && (result[result.length -1] == 0x00)) {
         command = new byte[5];
         command[0] = 0;
         command[1] = (byte) 0x2A;
         command[2] = (byte) 0x9E;
         command[3] = (byte) 0x9A;
         // Le 0 asks the card to return all available response bytes.
         command[4] = (byte) 0;
         result = transmit(command);
         if ((result[result.length -2] == (byte) 0x90) && (result[result.length -1] == 0x00)) {
            // Removes the trailing SW1 and SW2 so that only the signature bytes are returned.
            byte[] resultData = new byte[result.length-2];
            System.arraycopy(result, 0 , resultData, 0, result.length-2);
            return resultData;
         }
         throw new ValidationException (result[result.length -2], result[result.length -1], ErrorMessages.getMessage(13000022));
      }
      throw new ValidationException (result[result.length -2], result[result.length -1], ErrorMessages.getMessage(13000021, "" + data.length));
   }
   
   /**
    * Executes the provided command on the connected card.
    * @param data The digest or the message to send to the card.
    * @param keyId The key ID used for the security environment.
    * @return The result data returned by the card.
    * @throws ValidationException Upon communication errors with the card.
    * @throws ConfigException In case of unrecoverable application error.
    */
   protected byte[] transmitSigningCommand (byte[] data, int keyId) throws ValidationException, ConfigException {
      // The 120-byte limit is smaller than the 0xF9 limit used for transmitDataCommand.
      if (data.length > 120)
         throw new ConfigException (ErrorMessages.getMessage(13000019, "" + data.length));
      setSecurityEnvironment (0xA4, keyId);
      byte[] command = new byte[5 + data.length];
      command[0] = 0;
      command[1] = (byte) 0x88;
      command[2] = 16;
      command[3] = 0;
      command[4] = (byte) data.length;
      System.arraycopy(data, 0, command, 5, data.length);
      byte[] result = transmit(command);
      if ((result[result.length -2] == (byte) 0x90) && (result[result.length -1] == 0x00)) {
         byte[] resultData = new byte[result.length-2];
         System.arraycopy(result, 0 , resultData, 0, result.length-2);
         return resultData;
      }
      throw new ValidationException (result[result.length -2], result[result.length -1], ErrorMessages.getMessage(13000023));
   }
   
   /**
    * Decryption is not available with this card; always throws an exception.
    * @param data The data to be decrypted.
    * @param keyId The key ID used for the security environment.
    * @return Never returns.
    * @throws ConfigException Always.
    */
   protected byte[] decrypt (byte[] data, int keyId) throws ValidationException, ConfigException {
      throw new ConfigException ("decrypt not tested!!!");
   }

   //##############################
   //# private member methods     #
   //##############################

   /**
    * Sets the security environment.
    * @param action The security environment action to apply. <code>0xB6</code> for signature creation,
    * <code>0xA4</code> for the signing command.
    * @param keyType The key type the action applies to.
    * @throws ConfigException Or a class derived thereof upon error communicating with the card.
    * @throws ValidationException Upon an error action/key combination.
    */
   private final void setSecurityEnvironment (int action, int keyType ) throws ValidationException, ConfigException {
      byte[] command = new byte[11];
      command[0] = 0;
      command[1] = 0x22;
      // P1 0x41 goes with action 0xA4 (the signing command); every other action uses 0x81.
      if ((action == 0xA4))
         command[2] = (byte) 0x41;
      else
         command[2] = (byte) 0x81;
      command[3] = (byte) action;
      // Lc 6 covers the two 3-byte tags that follow: 84 01 key ID and 80 01 algorithm byte.
      command[4] = (byte) 6;
      command[5] = (byte) 0x84;
      command[6] = (byte) 0x01;
      command[7] = (byte) keyType;
      command[8] = (byte) 0x80;
      command[9] = (byte) 0x01;
      switch (action) {
         case 0xB6:
            command[10] = (byte) 0x22;
            break;
         case 0xA4:
            command[10] = (byte) 0;
            break;
         default:
            // An action other than 0xB6 or 0xA4 still sends the command, with algorithm byte 2.
            command[10] = (byte) 2;
      }
      byte[] result = transmit(command);
      if ((result[result.length -2] == (byte) 0x90) && (result[result.length -1] == (byte) 0x00))
         return;
      throw new ValidationException(result[result.length -2], result[result.length -1], ErrorMessages.getMessage(13000025, "" + keyType));
   }

   /**
    * Returns a human-readable description for the card.
    * @return The description, never <code>null</code>.
    */
   @Override
   public String getDescription() {
      return "A-Trust";
   }

   /**
    * Returns the minimum allowed length of the signature PIN.
    * @return The minimum length, <code>6</code>.
    */
   @Override
   public int getMinSignPinLength () { return 6; }
  
   /**
    * Returns the maximum allowed length of the signature PIN.
    * @return The maximum length, <code>8</code>.
    */
   @Override
   public int getMaxSignPinLength () { return 8; }
  
   /**
    * Returns the minimum allowed length of an authentication PIN.
    * @return The minimum length, <code>4</code>.
    */
   @Override
   public int getMinAuthPinLength () { return 4; }
  
   /**
    * Returns the maximum allowed length of an authentication PIN.
    * @return The maximum length, <code>4</code>.
    */
   @Override
   public int getMaxAuthPinLength () { return 4; }
  
   /**
    * Allows to change the signature PIN of this card.
    * @throws ConfigException In case of unrecoverable application error.
    * @throws ValidationException Upon other communication problems with the card.
    */
   @Override
   public void changePinSecure() throws ValidationException, ConfigException {
      // The name says verify, but the method sends INS 0x24, CHANGE REFERENCE DATA, through secure
      // entry.
      verifyPinPlain((byte) 0x90);
   }

   /**
    * Changes the PIN identified by the given reference using secure PIN entry at the reader.
    * @param instruction 0x90 for the signature PIN, 0x97 for the authentication PIN.
    * @throws ConfigException In case of unrecoverable program logic error.
    * @throws ValidationException Upon communication problems with the card.
    */
   public void verifyPinPlain(byte instruction) throws ValidationException, ConfigException {
      byte[] command = new byte[21];
      command[0] = 0;
      command[1] = 36;
      command[2] = 0;
      command[3] = instruction;
      // 16 zero bytes reserve room for an old and a new PIN of 8 bytes each, which the reader
      // fills.
      command[4] = 16;
      for (int i = 5; i < 21; i++) {
         command[i] = (byte) 0;
      }
      // No PinEntry object is passed here; the other arguments are interpreted by transmitSecure.
      byte[] result = transmitSecure(command, 6, 14, null, 8);
      if (result[result.length-2] == (byte) 0x90 && result[result.length-1] == (byte) 0x00)
         return;
      if (0x63 == result[result.length -2] && (byte) 0xc0 == (byte) (result[result.length -1] & 0xf0)) {
         int retries = result[result.length -1] & 0x0F;
         throw new ConfigException(603, ErrorMessages.getMessage(13000017, "" + retries), retries);
      }
      throw new ValidationException(result[result.length-2], result[result.length-1], ErrorMessages.getMessage(13000018));
   }
   
   /**
    * Allows to change the authentication PIN of this card.
    * @throws ConfigException In case of unrecoverable application error.
    * @throws ValidationException Upon other communication problems with the card.
    */
   @Override
   public void changeAuthPinSecure() throws ValidationException, ConfigException {
      verifyPinPlain((byte) 0x97);
   }

   /**
    * Unblocking the authentication PIN is not supported by this card.
    * @throws ConfigException Always.
    */
   @Override
   public void unblockAuthPin(byte[] puk, byte[] newPin) throws ConfigException {
      throw new ConfigException(ErrorMessages.getMessage(13000063));
   }
   
   /**
    * Unblocking the authentication PIN is not supported by this card.
    * @throws ConfigException Always.
    */
   @Override
   public void unblockAuthPinSecure() throws ConfigException {
      throw new ConfigException(ErrorMessages.getMessage(13000063));
   }

}
