/*
 * Decrypts an encrypted mail body on behalf of a list of recipients. decryptMail checks the mail's
 * type and encryption state. decryptBytes then gathers one soft sign unit per recipient through
 * findSoftSignUnits and passes their certificates, passwords and encrypted keys to an envelope
 * decryptor. The decrypted bytes are wrapped in a new ContextHolder. A recipient without exactly
 * one profile, or without a soft sign unit, aborts the whole decryption.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

public class MailDecryptor {

    public static ContextHolder decryptMail(
            ContextHolder incomingMail,
            String[] recipients,
            Long orgId,
            Connection connection) throws ConfigException {
        ContextHolder contextHolder = incomingMail;

        // Only type 7 combined with encryption state 2 is accepted; anything else is rejected
        // before any database access.
        if (!(contextHolder.getType() == 7 && contextHolder.getEncryptionState() == 2)) {
            throw new ConfigException("Can not decrypt mail: Mail is not encrypted");
        }
        Log.info("Incoming mail is of type " + contextHolder.getTypeName() + " and is encrypted.");
        try {
            return ContextHolder.create(null, decryptBytes(contextHolder.getBody(), recipients, orgId, connection));
        }
        catch (SQLException | IOException | ServiceException | ParseException e) {
            throw new ConfigException("Can not decrypt mail", e);
        }
    }

    private static byte[] decryptBytes(
            byte[] encryptedBody,
            String[] recipients,
            Long orgId,
            Connection connection) throws SQLException, ConfigException, ParseException, IOException, ServiceException {
        List<SoftSignUnit> softSignUnits = findSoftSignUnits(recipients, orgId, connection);
        // Both tables are keyed by the same CertificateInfo instance per unit, which lets the
        // decryptor pair each certificate with its password and encrypted key; a null password or
        // key makes Hashtable.put throw.
        Hashtable<CertificateInfo, byte[]> passwords = new Hashtable<CertificateInfo, byte[]>();
        Hashtable<CertificateInfo, Object> encrKeys = new Hashtable<CertificateInfo, Object>();
        // Certificates are collected in recipient order, one per recipient.
        List<CertificateInfo> recipientCertificates = new ArrayList<CertificateInfo>();
        for (SoftSignUnit softSignUnit : softSignUnits) {
            CertificateInfo recipientCertificate = new CertificateInfo(softSignUnit.getCertificate());
            recipientCertificates.add(recipientCertificate);
            passwords.put(recipientCertificate, softSignUnit.getPassword());
            encrKeys.put(recipientCertificate, softSignUnit.getEncryptedKey());
        }
        EnvelopeDecryptor decryptor =
                new EnvelopeDecryptor(recipientCertificates.toArray(new CertificateInfo[0]),
                        passwords,
                        encrKeys);
        return decryptor.decrypt(encryptedBody);
    }

    @NotNull
    private static List<SoftSignUnit> findSoftSignUnits(String[] recipients, Long orgId,
                                                        Connection connection) throws SQLException, ConfigException {
        SoftSignUnitDao ssuDao = DaoFactory.getDao(SoftSignUnitDao.class);
        ProfileFactory profileService = DaoFactory.getDao(ProfileFactory.class);
        List<SoftSignUnit> softSignUnits = new ArrayList<SoftSignUnit>();

        // Every recipient must resolve: an unknown or ambiguous address throws instead of being
        // skipped.
        for (String recipient : recipients) {
            // Find idProfile for recipient email address
            IdProfile idProfile = new IdProfile();
            idProfile.setEmailAddress(recipient);
            List<IdProfile> idProfiles = profileService.find(idProfile, connection);
            if (idProfiles.isEmpty()) {
                throw new ConfigException(
                        "Can not decrypt mail: Did not found a suitable idProfile for email address " + recipient);
            }
            if (idProfiles.size() > 1) {
                throw new ConfigException("Can not decrypt mail: Found more than one idProfile for email address: " + recipient);
            }

            // Find Soft Sign Unit for user
            List<SoftSignUnit> softSignUnitList =
                    ssuDao.findByUser(idProfiles.get(0).getUserIdId(), orgId, connection);
            if (softSignUnitList.isEmpty()) {
                throw new ConfigException("Can not decrypt mail: User "
                        + recipient + " has no suitable soft sign unit to decrypt");
            }
            // Only the first unit returned for the user in this organisation is used; any further
            // units are ignored.
            softSignUnits.add(softSignUnitList.get(0));
        }

        return softSignUnits;
    }

}
