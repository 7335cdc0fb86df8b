package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

/**
 * A card in a PC/SC card reader (javax.smartcardio): sends APDUs to it, and lets the reader's PIN
 * pad fill in PINs (PC/SC part 10, FEATURE_VERIFY_PIN_DIRECT and FEATURE_MODIFY_PIN_DIRECT).
 */
public class CardReader {
   /** PC/SC part 10 feature tags. */
   static final int FEATURE_VERIFY_PIN_DIRECT = 0x06;
   /**
    * These are the tags of the GET_FEATURE_REQUEST answer that controlCode matches.
    */
   static final int FEATURE_MODIFY_PIN_DIRECT = 0x07;

   /** PIN format: lengths in bytes, PIN at position 0, left-justified, ASCII. */
   private static final int FORMAT_ASCII_BYTES = 0x82;

   private final Card card;

   /**
    * @param card The connected card.
    */
   public CardReader(Card card) {
      this.card = card;
   }

   /**
    * Sends the APDU and returns the card's response, data followed by SW1 SW2.
    * @throws ConfigException Upon communication problems with the reader.
    */
   public byte[] transmit(byte[] command) throws ConfigException {
      // A malformed APDU makes CommandAPDU throw IllegalArgumentException, which is reported as a
      // ConfigException too.
      try {
         // The basic channel is logical channel 0. The response bytes end with SW1 SW2.
         return card.getBasicChannel().transmit(new CommandAPDU(command)).getBytes();
      } catch (CardException | IllegalArgumentException e) {
         throw new ConfigException("Could not send a command to the card: " + e.getMessage(), e);
      }
   }

   /**
    * Whether the reader has a PIN pad that can verify and change PINs.
    */
   public boolean hasPinPad() {
      try {
         // Both features are needed. Each controlCode call reads the feature list from the reader
         // again.
         return controlCode(FEATURE_VERIFY_PIN_DIRECT) != 0 && controlCode(FEATURE_MODIFY_PIN_DIRECT) != 0;
      } catch (ConfigException e) {
         // A reader that cannot list its features is treated as having no PIN pad.
         return false;
      }
   }

   /**
    * Sends the VERIFY command with its PIN typed at the PIN pad.
    * @param command The VERIFY APDU with a zero-filled PIN block as data.
    * @param minLength The fewest digits the reader accepts.
    * @param maxLength The most digits the reader accepts.
    * @return The card's response, SW1 SW2.
    */
   public byte[] verifyPinDirect(byte[] command, int minLength, int maxLength) throws ConfigException {
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      // The fields follow the PC/SC part 10 PIN_VERIFY_STRUCTURE order, and multi-byte fields are
      // little-endian.
      header(s);
      // wPINMaxExtraDigit, low byte first: the maximum, then the minimum.
      s.write(maxLength);
      s.write(minLength);
      // validation key pressed, one message, English, message 0, no T=1 prologue
      s.write(0x02);
      s.write(0x01);
      // wLangId 0x0409, low byte first.
      s.write(0x09);
      s.write(0x04);
      s.write(0);
      s.writeBytes(new byte[3]);
      // ulDataLength, then the APDU itself.
      data(s, command);
      return control(FEATURE_VERIFY_PIN_DIRECT, s.toByteArray());
   }

   /**
    * Sends the CHANGE REFERENCE DATA command with the old and new PIN typed at the PIN pad.
    * @param command The APDU with zero-filled blocks for the old PIN (at data offset 0) and the
    * new PIN.
    * @param newPinOffset The data offset of the new PIN's block.
    * @return The card's response, SW1 SW2.
    */
   public byte[] modifyPinDirect(byte[] command, int minLength, int maxLength, int newPinOffset) throws ConfigException {
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      header(s);
      // The old PIN is inserted at APDU data offset 0 and the new PIN at newPinOffset, both in
      // bytes.
      s.write(0);
      s.write(newPinOffset);
      // wPINMaxExtraDigit, low byte first: the maximum, then the minimum.
      s.write(maxLength);
      s.write(minLength);
      // the old PIN is typed, then the new PIN twice; validation key pressed; three messages, English, messages 0 1 2
      s.write(0x03);
      s.write(0x02);
      s.write(0x03);
      s.write(0x09);
      s.write(0x04);
      s.write(0);
      s.write(1);
      s.write(2);
      s.writeBytes(new byte[3]);
      data(s, command);
      return control(FEATURE_MODIFY_PIN_DIRECT, s.toByteArray());
   }

   /**
    * Timeouts (reader default), PIN format and an 8-byte PIN block without length field.
    */
   private static void header(ByteArrayOutputStream s) {
      s.write(0);
      s.write(0);
      s.write(FORMAT_ASCII_BYTES);
      s.write(0x08);
      s.write(0);
   }

   private static void data(ByteArrayOutputStream s, byte[] command) {
      int n = command.length;
      // ulDataLength as 4 bytes, little-endian; e.g. a 13-byte APDU gives 0D 00 00 00.
      s.write(n & 0xff);
      s.write(n >> 8 & 0xff);
      s.write(n >> 16 & 0xff);
      s.write(n >> 24 & 0xff);
      s.writeBytes(command);
   }

   private byte[] control(int feature, byte[] structure) throws ConfigException {
      int code = controlCode(feature);
      // Checked before sending, so a reader without the feature fails with its own message.
      if (code == 0) {
         throw new ConfigException("The card reader has no PIN pad (PC/SC feature " + feature + ").");
      }
      try {
         return card.transmitControlCommand(code, structure);
      } catch (CardException e) {
         throw new ConfigException("PIN entry at the card reader failed: " + e.getMessage(), e);
      }
   }

   /**
    * The control code of the reader feature (from GET_FEATURE_REQUEST), or 0 if it has none.
    */
   private int controlCode(int feature) throws ConfigException {
      byte[] features;
      try {
         // GET_FEATURE_REQUEST is control code 3400 on the platform's scale and takes empty input.
         features = card.transmitControlCommand(scardCtlCode(3400), new byte[0]);
      } catch (CardException e) {
         throw new ConfigException("Could not read the features of the card reader: " + e.getMessage(), e);
      }
      // Each entry has 6 bytes: tag, length 4, then the control code. A trailing partial entry is
      // ignored.
      for (int i = 0; i + 6 <= features.length; i += 6) {
         // Tags 0x06 and 0x07 are positive, so comparing the signed byte with the int is exact.
         if (features[i] == feature && features[i + 1] == 4) {
            // Big-endian, unlike the PIN structures; e.g. 00 00 01 02 gives 258.
            return (features[i + 2] & 0xff) << 24 | (features[i + 3] & 0xff) << 16 | (features[i + 4] & 0xff) << 8 | features[i + 5] & 0xff;
         }
      }
      return 0;
   }

   /**
    * SCARD_CTL_CODE of the platform's PC/SC: Windows or pcsc-lite.
    */
   static int scardCtlCode(int code) {
      // On Windows 3400 gives 0x310000 | 0x3520 = 0x313520. Any other os.name, or none, gets the
      // pcsc-lite form.
      return System.getProperty("os.name", "").startsWith("Windows") ? 0x310000 | code << 2 : 0x42000000 + code;
   }
}
