package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Decrypts CMS enveloped data (the content of an S/MIME encrypted mail) with the soft key of one
 * of its recipients.
 */
public class EnvelopeDecryptor {

    /** The marker of a soft key password encrypted with the master password. */
    private static final String MASTER_ENCRYPTED = "#encrMasterPwd#";

    private final CertificateInfo[] recipients;
    private final Map<CertificateInfo, byte[]> passwords;
    private final Map<CertificateInfo, Object> encryptedKeys;

    /**
     * @param recipients    the certificates of the recipients whose keys may decrypt
     * @param passwords     each recipient's key password (UTF-8)
     * @param encryptedKeys each recipient's soft key: a PKCS#12 container or an encrypted PKCS#8 key (byte[])
     */
    public EnvelopeDecryptor(CertificateInfo[] recipients, Map<CertificateInfo, byte[]> passwords, Map<CertificateInfo, Object> encryptedKeys) {
        this.recipients = recipients;
        this.passwords = passwords;
        this.encryptedKeys = encryptedKeys;
    }

    /**
     * The content of the enveloped data, decrypted with the key of the first recipient it is
     * addressed to.
     *
     * @throws IOException     if the bytes are not CMS enveloped data
     * @throws ConfigException if none of the recipients can decrypt it
     */
    public byte[] decrypt(byte[] envelopedData) throws IOException, ConfigException {
        CMSEnvelopedData enveloped;
        try {
            enveloped = new CMSEnvelopedData(envelopedData);
        } catch (CMSException e) {
            throw new IOException("Not CMS enveloped data: " + e.getMessage(), e);
        }
        // Recipients are tried in array order. The first one the data is addressed to decides the
        // outcome: a failure with its key ends the call instead of trying the next recipient.
        for (CertificateInfo recipient : recipients) {
            // Looked up as a key-transport recipient built from the certificate; recipient entries
            // of another kind are not found this way.
            RecipientInformation info = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(recipient.getCertificate()));
            if (info != null) {
                // The key is opened only for a recipient the data is addressed to, so a missing
                // password of another recipient does no harm.
                PrivateKey key = privateKey(recipient);
                try {
                    return info.getContent(new JceKeyTransEnvelopedRecipient(key));
                } catch (CMSException e) {
                    throw new ConfigException("Could not decrypt with the key of " + recipient.getCertificate().getSubjectX500Principal() + ": " + e.getMessage(), e);
                }
            }
        }
        // Also reached when the recipients array is empty.
        throw new ConfigException("The encrypted data is addressed to none of the " + recipients.length + " recipients' certificates.");
    }

    private PrivateKey privateKey(CertificateInfo recipient) throws ConfigException {
        byte[] password = passwords.get(recipient);
        Object encrypted = encryptedKeys.get(recipient);
        // Only byte[] soft keys are handled; any other object in the map counts as no soft key.
        if (password == null || !(encrypted instanceof byte[])) {
            throw new ConfigException("No soft key with password for " + recipient.getCertificate().getSubjectX500Principal());
        }
        String text = new String(password, StandardCharsets.UTF_8);
        // Reported as its own error instead of being tried as a plain password.
        if (text.startsWith(MASTER_ENCRYPTED)) {
            throw new ConfigException("The soft key password of " + recipient.getCertificate().getSubjectX500Principal()
                    + " is encrypted with the master password, which is not available here.");
        }
        // The same chars open the PKCS#12 store and its key entry, and on the PKCS#8 path they
        // feed the PBE key.
        char[] chars = text.toCharArray();
        byte[] keyBytes = (byte[]) encrypted;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(keyBytes), chars);
            // The first private key in the store's alias order is used; entries without one are
            // skipped.
            for (String alias : Collections.list(store.aliases())) {
                Key key = store.getKey(alias, chars);
                if (key instanceof PrivateKey) {
                    return (PrivateKey) key;
                }
            }
            throw new ConfigException("The PKCS#12 soft key holds no private key.");
        } catch (IOException | GeneralSecurityException e) {
            // not a PKCS#12 container: an encrypted PKCS#8 key
            return pkcs8(keyBytes, chars, recipient);
        }
    }

    private static PrivateKey pkcs8(byte[] keyBytes, char[] password, CertificateInfo recipient) throws ConfigException {
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(keyBytes);
            Cipher cipher = Cipher.getInstance(info.getAlgName());
            // Cipher, secret key factory and parameters all come from the algorithm named in the
            // encrypted key itself.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
            // The key type is taken from the recipient certificate's public key, since the
            // KeyFactory must match the key.
            return KeyFactory.getInstance(recipient.getCertificate().getPublicKey().getAlgorithm()).generatePrivate(info.getKeySpec(cipher));
        } catch (IOException | GeneralSecurityException e) {
            throw new ConfigException("Could not open the soft key of " + recipient.getCertificate().getSubjectX500Principal() + ": " + e.getMessage(), e);
        }
    }
}
