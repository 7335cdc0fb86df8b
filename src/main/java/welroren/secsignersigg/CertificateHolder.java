package welroren.secsignersigg;

import java.util.Arrays;

/**
 * The DER bytes of a certificate as a set element: two holders are equal when the bytes are.
 */
public final class CertificateHolder
{
    private final byte[] der;

    public CertificateHolder(byte[] der)
    {
        // Copied, so later changes to the caller's array cannot change the hash while the holder
        // is in a set. A null array throws NullPointerException.
        this.der = der.clone();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof CertificateHolder && Arrays.equals(der, ((CertificateHolder) other).der);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(der);
    }
}
