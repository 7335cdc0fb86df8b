/*
 * Adapts a SecureRandom to the Random API: every value Random derives through next, and every
 * nextBytes call, comes from the wrapped generator.
 */
package welroren.secsignersigg;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A {@link Random} whose numbers come from a {@link SecureRandom}.
 */
public class RandomAdapter extends Random {

   private static final long serialVersionUID = 1L;

   private final SecureRandom secureRandom;

   public RandomAdapter(SecureRandom secureRandom) {
      this.secureRandom = secureRandom;
   }

   @Override
   protected int next(int bits) {
      // The unsigned shift keeps the top bits, e.g. bits 8 shifts by 24, giving 0 to 255.
      return secureRandom.nextInt() >>> (32 - bits);
   }

   @Override
   public void nextBytes(byte[] bytes) {
      secureRandom.nextBytes(bytes);
   }
}
