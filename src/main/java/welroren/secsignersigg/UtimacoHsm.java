/*
 * Holds one logged-in session to a Utimaco HSM through the CXI API. It decrypts a Base64 master
 * password with a named key and generates random bytes, which HsmRandom uses. The constructor logs
 * on at once, so an instance is either ready for use or construction fails with
 * ParameterException. getInstance shares one instance built from the current request's
 * configuration.
 */
package welroren.secsignersigg;

import CryptoServerAPI.CryptoServerException;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Utility methods for access to the Utimaco HSM.
 *
 */
public class UtimacoHsm
{

    private static volatile UtimacoHsm instance;

    private static final Object lock = new Object();

    private String host;

    private String user;

    private String password;

    private CryptoServerCXI_2 device;

    public static UtimacoHsm getInstance()
        throws ParameterException
    {
        if (UtimacoHsm.instance == null)
        {
            // Uses double-checked locking on a private lock object and the volatile field. A
            // failed logon leaves the field null, so the next call tries again.
            synchronized (UtimacoHsm.lock)
            {
                if (UtimacoHsm.instance == null)
                {
                    UtimacoHsm.instance = new UtimacoHsm();
                }
            }
        }
        return UtimacoHsm.instance;
    }

    private UtimacoHsm()
        throws ParameterException
    {
        this(RequestContext.current().getConfig().getUtimacoHost(), RequestContext.current().getConfig().getUtimacoUser(), RequestContext.current().getConfig().getUtimacoPassword());
    }

    public UtimacoHsm(String host, String user, String password)
        throws ParameterException
    {
        this.host = host;
        this.user = user;
        this.password = password;

        try
        {
            // Any failure here, including a NumberFormatException or a null password, is wrapped
            // in a ParameterException.
            logon();
        }
        catch (Exception ex)
        {
            throw new ParameterException(false, "Utimaco HSM login failed.", ex);
        }
    }

    public String decryptMasterPassword(String keyLabel, String encryptedPassword) throws ParameterException
    {
        CryptoServerCXI_2.Key key;
        try
        {
            Log.debug("Will locate the secret key with alias '" + keyLabel + "' in the Utimaco HSM.");
            CryptoServerCXI_2.KeyAttributes keyId = new CryptoServerCXI_2.KeyAttributes();
            keyId.setName(keyLabel);
            key = this.device.findKey(keyId);
        }
        catch (Exception ex)
        {
            Log.logException(ex);
            throw new ParameterException(false, "Could not look for the master key of SecPKI with the alias '" + keyLabel + "' in the Utimaco HSM", ex);
        }

        // A lookup that returns no key is reported separately from a lookup that failed.
        if (null == key)
        {
            throw new ParameterException(false, "Could not find the master key of SecPKI with the alias '" + keyLabel
                    + "' in the Utimaco HSM to decrypt the master password.");
        }

        try
        {
            byte[] encryptedBytes = Base64Codec.decode(encryptedPassword);
            byte[] decrypted = this.device.crypt(key, 51384320, null, encryptedBytes, null);

            // the first 16 bytes of the decrypted data are skipped
            byte[] decryptedBytes = new byte[decrypted.length - 16];
            // A result shorter than 16 bytes gives a negative array size, which the catch below
            // turns into a ParameterException; a 48-byte result yields 32 bytes, returned Base64
            // encoded.
            System.arraycopy(decrypted, 16, decryptedBytes, 0, decryptedBytes.length);
            return Base64Codec.encode(decryptedBytes);
        }
        catch (Exception ex)
        {
            throw new ParameterException(false, "The master password could not be decrypted using the Utimaco HSM.", ex);
        }
    }

    public byte[] generateRandom(int length)
        throws ParameterException
    {
        try
        {
            // HsmRandom.nextBytes copies length bytes from this result.
            return this.device.generateRandom(length, 0);
        }
        catch (Exception ex)
        {
            throw new ParameterException(false, "Could not request random numbers from the Utimaco HSM.", ex);
        }
    }

    private final void logon()
        throws NumberFormatException, IOException, CryptoServerException
    {
        this.device = new CryptoServerCXI_2(this.host, 3000);
        this.device.setTimeout(60000);
        // The log line names the user and the device but not the password.
        Log.info("Utimaco HSM logon as '" + this.user + "' at " + this.device.getDevice() + ".");

        // The password is sent as its UTF-8 bytes.
        this.device.logon(this.user, "", this.password.getBytes(StandardCharsets.UTF_8));
        this.device.keepSessionAlive();
    }
}
