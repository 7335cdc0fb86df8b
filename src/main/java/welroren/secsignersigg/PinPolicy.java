package welroren.secsignersigg;

/**
 * The rules a card sets for a PIN: its length and the number of tries.
 */
public class PinPolicy {

   private final int minLength;
   private final int maxLength;
   private final int retryLimit;

   /**
    * Stores the card's values as given, with no check of the range or of min against max.
    */
   public PinPolicy(int minLength, int maxLength, int retryLimit) {
      this.minLength = minLength;
      this.maxLength = maxLength;
      this.retryLimit = retryLimit;
   }

   public int getMinLength() {
      return minLength;
   }

   public int getMaxLength() {
      return maxLength;
   }

   public int getRetryLimit() {
      return retryLimit;
   }
}
