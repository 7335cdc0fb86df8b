/*
 * Logs in to a Luna HSM partition found by its token label and decrypts an AES-CBC encrypted
 * master password with a key located in that partition. getInstance builds one shared instance
 * from the current request's configuration, while the public constructor can build others
 * directly. The partition label "Fake-Partition-Test-Only-No-HSM" turns on test mode, which skips
 * the slot manager, provider registration and login and leaves slotId at -1.
 */
package welroren.secsignersigg;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.UserRole;
import com.safenetinc.luna.provider.LunaProvider;
import com.safenetinc.luna.provider.key.LunaKey;
import com.safenetinc.luna.provider.key.LunaSecretKey;

import java.security.AlgorithmParameters;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Support of a SafeNet Luna HSM via the Luna JCE provider.
 *
 */
public class LunaHsm
{

    private static volatile LunaHsm instance;

    private LunaSlotManager slotManager;

    private boolean testMode;

    private int slotId = -1;

    private String partitionLabel;

    private String pin;

    public static LunaHsm getInstance()
        throws ParameterException
    {
        if (LunaHsm.instance == null)
        {
            // Locks on the string literal; Java interns literals, so this is the same monitor the
            // constructor uses. It is combined with double-checked locking on the volatile field.
            synchronized ("Fake-Partition-Test-Only-No-HSM")
            {
                if (LunaHsm.instance == null)
                {
                    LunaHsm.instance = new LunaHsm();
                }
            }
        }
        return LunaHsm.instance;
    }

    private LunaHsm()
        throws ParameterException
    {
        // The label and password come from the configuration of the current RequestContext, so the
        // first getInstance call needs an active context.
        this(RequestContext.current().getConfig().getLunaPartitionLabel(), RequestContext.current().getConfig().getLunaPassword());
    }

    public LunaHsm(String partitionLabel, String pin)
        throws ParameterException
    {
        this.partitionLabel = partitionLabel;
        this.testMode = "Fake-Partition-Test-Only-No-HSM".equals(partitionLabel);

        if (!this.testMode)
        {
            synchronized ("Fake-Partition-Test-Only-No-HSM")
            {
                // For a new object slotManager is still null, so this always fetches the shared
                // LunaSlotManager.
                if (null == this.slotManager)
                {
                    this.slotManager = LunaSlotManager.getInstance();
                }
            }

            this.pin = pin;

            // Adds a LunaProvider for each non-test instance; Security.addProvider leaves the
            // provider list unchanged if a provider with that name is already installed.
            Security.addProvider(new LunaProvider());
            // login must run after pin and slotManager are set.
            login();
        }
    }

    public String decryptMasterPassword(String keyLabel, String encryptedPassword) throws ParameterException
    {
        try
        {
            byte[] encryptedBytes = Base64Codec.decode(encryptedPassword);

            Log.debug("Will locate the secret key with alias '" + keyLabel + "' in the slot " + this.slotId + " of the Luna HSM.");
            // Uses the slotId found by login. A key of another type makes the cast fail, which
            // ends in a ParameterException like every other failure here.
            LunaSecretKey key = (LunaSecretKey) LunaKey.LocateKeyByAlias(keyLabel, slotId);

            Cipher decCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "LunaProvider");

            // the first 16 bytes are the IV, the rest is the encrypted data
            byte[] iv = new byte[16];
            System.arraycopy(encryptedBytes, 0, iv, 0, iv.length);
            // Input shorter than 16 bytes makes these copies throw; 48 decoded bytes give a
            // 16-byte IV and 32 bytes of ciphertext.
            byte[] encryptedData = new byte[encryptedBytes.length - iv.length];
            System.arraycopy(encryptedBytes, iv.length, encryptedData, 0, encryptedData.length);
            AlgorithmParameters params = AlgorithmParameters.getInstance("AES", "LunaProvider");
            params.init(new IvParameterSpec(iv));
            decCipher.init(Cipher.DECRYPT_MODE, key, params);
            byte[] decryptedBytes = decCipher.doFinal(encryptedData);
            // The plaintext is returned Base64 encoded, not as a decoded string.
            return Base64Codec.encode(decryptedBytes);
        }
        catch (Exception ex)
        {
            Log.logException(ex);
            throw new ParameterException(false, "The master password could not be decrypted using the SafeNet HSM: " + ex.getMessage());
        }
    }

    private final void login()
        throws ParameterException
    {
        int[] slots = this.slotManager.getSlotList();
        Log.verbose("Number of active slots in the Luna HSM: " + slots.length);

        // Every slot is scanned without stopping early, so if several tokens carry the label, the
        // last one wins.
        for (int id : slots)
        {
            if (this.slotManager.isTokenPresent(id))
            {
                String label = this.slotManager.getTokenLabel(id);
                Log.verbose("Slot: " + id + " token label: " + label);
                if (this.partitionLabel.equals(label))
                {
                    this.slotId = id;
                    Log.verbose("SecPKI's partition with the label '" + this.partitionLabel + "' on the Luna HSM found with slot ID " + this.slotId + ".");
                }
            }
        }

        if (this.slotId < 0)
        {
            throw new ParameterException(false, "SecPKI's partition with the label " + this.partitionLabel + " not found on the Luna HSM.");
        }

        // Logs in as crypto officer with the stored pin; a false return becomes a
        // ParameterException.
        UserRole role = UserRole.CRYPTO_OFFICER;
        Log.verbose("Logging in at the HSM with the user role " + role);
        if (!this.slotManager.login(this.slotId, role, this.pin))
        {
            throw new ParameterException(false, "Luna HSM login failed with user role " + role);
        }
    }

}
