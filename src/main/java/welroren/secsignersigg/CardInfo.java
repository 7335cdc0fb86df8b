package welroren.secsignersigg;

/**
 * A card in a card terminal of a gematik connector: its handle, type and place, and the
 * connector it is reached through.
 */
public class CardInfo {

   private final String handle;
   private final String cardType;
   private final String iccsn;
   private final String terminal;
   private final int slot;
   private final ConnectorService connector;

   /**
    * @param cardType The card type, e.g. <code>HBA</code> or <code>SMC-B</code>.
    * @param iccsn The card's serial number.
    */
   public CardInfo(String handle, String cardType, String iccsn, String terminal, int slot, ConnectorService connector) {
      // The values are kept as given; none is checked for null.
      this.handle = handle;
      this.cardType = cardType;
      this.iccsn = iccsn;
      this.terminal = terminal;
      this.slot = slot;
      this.connector = connector;
   }

   public String getHandle() {
      return handle;
   }

   public String getCardType() {
      return cardType;
   }

   public String getIccsn() {
      return iccsn;
   }

   public String getTerminal() {
      return terminal;
   }

   public int getSlot() {
      return slot;
   }

   public ConnectorService getConnector() {
      return connector;
   }
}
