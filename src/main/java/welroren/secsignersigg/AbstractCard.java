package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Base of the smart cards: the ISO 7816-4 commands to select and read files, PIN entry at the
 * reader, and reading certificates out of files.
 */
public abstract class AbstractCard {

   private final CardReader reader;

   /**
    * @param reader The reader the card is in; <code>null</code> for a card not reached through a
    * local reader.
    */
   protected AbstractCard(CardReader reader) {
      this.reader = reader;
   }

   /**
    * The name of the hash algorithm the card's signatures are computed over.
    */
   public String getHashAlgorithm() {
      return "SHA-256";
   }

   /**
    * Sends the APDU to the card.
    * @return The response: data, then SW1 SW2.
    * @throws ValidationException If the response has no status word.
    * @throws ConfigException Upon communication problems or if there is no reader.
    */
   protected byte[] transmit(byte[] command) throws ValidationException, ConfigException {
      // A card built without a reader cannot send commands, so this fails before anything is sent.
      if (reader == null) {
         throw new ConfigException("The card is not in a card reader.");
      }
      byte[] result = reader.transmit(command);
      // Responses shorter than two bytes are rejected here, so every caller can read the last two
      // bytes as SW1 SW2 without checking the length.
      if (result.length < 2) {
         throw new ValidationException((byte) 0, (byte) 0, "The card's response has no status word.");
      }
      return result;
   }

   /**
    * Selects the master file (3F00).
    */
   protected void selectMasterFile() throws ValidationException, ConfigException {
      // SELECT with P1 00 and P2 0C and the two-byte file id 3F00; no response data is asked for.
      byte[] result = transmit(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});
      if (!isOk(result)) {
         throw new ValidationException(result[result.length - 2], result[result.length - 1], "The master file could not be selected.");
      }
   }

   /**
    * Selects the elementary file and reads from it (READ BINARY).
    * @param fileId The file identifier, e.g. 0xC000.
    * @param offset The offset to read from.
    * @param length The number of bytes to read; 0 reads up to the end of the file.
    * @param checked <code>true</code> to throw on an error status; else the response is returned
    * as the card gave it.
    * @return The bytes read, then the status word of the last command.
    */
   protected byte[] sendCommand(int fileId, byte offset, byte length, boolean checked) throws ValidationException, ConfigException {
      // SELECT with P1 02 and P2 0C, file id high byte first, e.g. 0xC000 gives C0 00.
      byte[] result = transmit(new byte[] {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) (fileId >> 8), (byte) fileId});
      if (!isOk(result)) {
         if (checked) {
            throw new ValidationException(result[result.length - 2], result[result.length - 1], "The file " + Integer.toHexString(fileId) + " could not be selected.");
         }
         return result;
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Bytes are signed in Java, so both are masked to 0..255, e.g. (byte) 0x80 gives 128, not
      // -128.
      int position = offset & 0xff;
      int wanted = length & 0xff;
      while (true) {
         // When wanted is 0, each chunk asks for 256; the Le byte (byte) 256 is 00, which in a
         // short APDU asks for 256 bytes. Otherwise it asks for what is left, e.g. wanted 200 with
         // 150 read gives 50.
         int le = wanted == 0 ? 256 : wanted - data.size();
         result = transmit(new byte[] {0x00, (byte) 0xB0, (byte) (position >> 8), (byte) position, (byte) le});
         // Only the data is kept; an error response with just a status word adds nothing.
         data.write(result, 0, result.length - 2);
         position += result.length - 2;
         // Reading goes on only after a full, successful chunk that has not reached the wanted
         // count. A short chunk or an error status ends the loop.
         boolean more = isOk(result) && result.length - 2 == le && (wanted == 0 || data.size() < wanted);
         if (!more) {
            break;
         }
      }
      // An error after some data counts as the end of the file; only an error with no data at all
      // throws.
      if (checked && !isOk(result) && data.size() == 0) {
         throw new ValidationException(result[result.length - 2], result[result.length - 1], "The file " + Integer.toHexString(fileId) + " could not be read.");
      }
      // The status word of the last READ BINARY goes last, so the result can be checked like any
      // other response. Unchecked, it may be an error status behind partial data.
      data.write(result, result.length - 2, 2);
      return data.toByteArray();
   }

   /**
    * Sends the VERIFY command, the PIN typed at the reader's PIN pad.
    * @param command The VERIFY APDU with a zero-filled PIN block.
    * @param minLength The fewest PIN digits.
    * @param maxLength The most PIN digits.
    * @param pinEntry Told to ask the user for the PIN; may be <code>null</code>.
    * @return The card's response.
    */
   protected byte[] transmitSecure(byte[] command, int minLength, int maxLength, PinEntry pinEntry) throws ValidationException, ConfigException {
      // The user is told to type the PIN before the reader is asked for it.
      prompt(pinEntry);
      return checkResponse(reader().verifyPinDirect(command, minLength, maxLength));
   }

   /**
    * Sends the CHANGE REFERENCE DATA command, old and new PIN typed at the reader's PIN pad.
    * @param newPinOffset The data offset of the new PIN's block (the old one's is 0).
    */
   protected byte[] transmitSecure(byte[] command, int minLength, int maxLength, PinEntry pinEntry, int newPinOffset) throws ValidationException, ConfigException {
      prompt(pinEntry);
      return checkResponse(reader().modifyPinDirect(command, minLength, maxLength, newPinOffset));
   }

   /**
    * Takes the DER certificate from the start of a file's content.
    * @param result The file content, then SW1 SW2.
    * @return The certificate, without the rest of the file.
    * @throws ValidationException If the read failed or the file holds no certificate.
    */
   protected byte[] extractCertificate(byte[] result) throws ValidationException {
      int n = result.length - 2;
      // A certificate starts with the DER SEQUENCE tag 0x30; four bytes are the fewest for a tag,
      // a length and some content.
      if (n < 4 || result[0] != 0x30) {
         throw new ValidationException(result[result.length - 2], result[result.length - 1], "The card holds no certificate.");
      }
      int length;
      int header;
      int first = result[1] & 0xff;
      // Short form: a first length byte below 0x80 is the length itself.
      if (first < 0x80) {
         length = first;
         header = 2;
      } else {
         // Long form: the low seven bits count the length bytes; 1 to 3 are accepted. E.g. 30 82
         // 04 D2 gives count 2, length 0x04D2 = 1234, header 4, so the certificate is 1238 bytes.
         int count = first & 0x7f;
         if (count < 1 || count > 3 || n < 2 + count) {
            // result[n] and result[n + 1] are SW1 and SW2.
            throw new ValidationException(result[n], result[n + 1], "The certificate on the card has an invalid length.");
         }
         length = 0;
         for (int i = 0; i < count; i++) {
            length = length << 8 | result[2 + i] & 0xff;
         }
         header = 2 + count;
      }
      // With at most three length bytes, header + length stays well below int overflow.
      if (header + length > n) {
         throw new ValidationException(result[n], result[n + 1], "The certificate on the card is incomplete.");
      }
      // Anything after the certificate, such as file padding, is dropped.
      byte[] certificate = new byte[header + length];
      System.arraycopy(result, 0, certificate, 0, certificate.length);
      return certificate;
   }

   private static boolean isOk(byte[] result) {
      // 90 00 is the only status taken as success.
      return result[result.length - 2] == (byte) 0x90 && result[result.length - 1] == 0x00;
   }

   private CardReader reader() throws ConfigException {
      if (reader == null) {
         throw new ConfigException("The card is not in a card reader.");
      }
      return reader;
   }

   private static void prompt(PinEntry pinEntry) {
      if (pinEntry != null) {
         pinEntry.promptForPin();
      }
   }

   private static byte[] checkResponse(byte[] result) throws ValidationException {
      if (result.length < 2) {
         throw new ValidationException((byte) 0, (byte) 0, "The card reader's response has no status word.");
      }
      return result;
   }
}
