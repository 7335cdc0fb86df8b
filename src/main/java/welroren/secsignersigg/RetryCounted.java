package welroren.secsignersigg;

/**
 * Implemented by signature cards that support reading the count of the failed PIN entries.
 */
public interface RetryCounted {
   /**
    * Returns the remaining count of PIN entries before the signature PIN is blocked.
    * @return The remaining retry count.
    * @throws ValidationException Upon communication problems with the card.
    * @throws ConfigException In case of unrecoverable program logic error.
    */
   public int getRetryCount () throws ValidationException, ConfigException;
   
   /**
    * Returns the count of how many retries are possible at maximum in a row.
    * @return The maximum retry count.
    */
   public int getMaxRetryCount ();
}
