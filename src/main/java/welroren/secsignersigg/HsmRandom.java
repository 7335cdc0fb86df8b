/*
 * Feeds SecureRandomBase with values drawn from the Utimaco HSM on every call. HSM failures
 * surface as RuntimeException, because these overridden methods cannot declare the checked
 * ParameterException.
 */
package welroren.secsignersigg;

public final class HsmRandom extends SecureRandomBase
{
    private UtimacoHsm hsm;

    public HsmRandom(UtimacoHsm hsm)
    {
        this.hsm = hsm;
    }

    /**
     * Every call fetches 4 bytes from the HSM and returns the top numBits bits.
     */
    @Override
    protected int next(int numBits)
    {
        try
        {
            byte[] random = this.hsm.generateRandom(4);
            // With numBits 8, the value is shifted right by 24 and falls in 0..255; with numBits
            // 32, the shift is 0 and all 32 bits are returned.
            return ByteUtils.readInt(random, 0) >>> (32 - numBits);
        }
        catch (ParameterException ex)
        {
            throw new RuntimeException("Utimaco HSM random number generation failed for next().", ex);
        }
    }

    @Override
    public void nextBytes(byte[] bytes)
    {
        byte[] random;
        try
        {
            random = this.hsm.generateRandom(bytes.length);
        }
        catch (ParameterException ex)
        {
            throw new RuntimeException("Utimaco HSM random number generation failed.", ex);
        }
        // Relies on the HSM returning at least bytes.length bytes.
        System.arraycopy(random, 0, bytes, 0, bytes.length);
    }
}
