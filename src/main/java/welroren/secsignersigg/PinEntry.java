package welroren.secsignersigg;

/**
 * Secure PIN entry at the PIN pad of a card reader: the PIN is typed at the reader and never
 * passes through this program, which only asks the user to type it.
 */
public interface PinEntry {
   /**
    * Called right before the reader waits for the PIN, to tell the user to type it at the reader.
    */
   void promptForPin();
}
