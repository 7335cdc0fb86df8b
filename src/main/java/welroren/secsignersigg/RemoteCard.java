package welroren.secsignersigg;

/**
 * A card in a card terminal that is reached over the network (e.g. through a gematik connector).
 */
public interface RemoteCard {

   /**
    * Signs the documents, each getting its signature.
    */
   void signDocuments(DocumentToSign[] documents) throws ConfigException;

   /**
    * @return Where the card is, for display.
    */
   String getReaderInfo();

   /**
    * @return The card's name for display.
    */
   String getDisplayName();

   /**
    * @return <code>true</code> if the card's PIN can be verified remotely.
    */
   boolean isVerifiable();

   /**
    * @return The card's serial number, or a text saying it is not known.
    */
   String getSerialNumber();
}
