/*
 * Finds one certificate per recipient email address for an organisation, and reports which
 * recipients ended up without one. getRecipientCertificates first asks the collected-certificate
 * store for the latest certificate of each address. Only when that returns null does it fall back
 * to the certificate of the single user profile registered under the address. The returned array
 * is index-aligned with the recipient list and holds null where neither source gave a certificate.
 * findMissingRecipients relies on that alignment to map null slots back to addresses. All lookups
 * run on the caller's connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CollectedCert;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

public class CertificateLookup {

    public static byte[][] getRecipientCertificates(@NotNull List<String> recipients, @NotNull Long orgId,
            @NotNull Connection conn) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(recipients, "Could not get certificate: Recipient is null");
        Objects.requireNonNull(orgId, "Could not get certificate: orgId is null");
        // Null arguments fail at once with NullPointerException, but an empty list is rejected as
        // a configuration error instead of yielding an empty array.
        if (recipients.isEmpty()) {
            throw new ConfigException("Can not get certificate: no recipients supplied");
        }
        CollectedCertDao collectedCertDao = DaoFactory.getDao(CollectedCertDao.class);
        ProfileFactory profileFactory = DaoFactory.getDao(ProfileFactory.class);

        // One slot per recipient, so certs[i] always belongs to recipients.get(i); a slot stays
        // null when nothing is found.
        byte[][] certs = new byte[recipients.size()][];
        for (int i = 0; i < certs.length; i++) {
            String emailAddress = recipients.get(i);
            // check collected certs for encryption certificate, fall back to user certs
            CollectedCert collectedCertList = collectedCertDao.findLatestCertificate(emailAddress, orgId, conn);
            // A collected certificate wins even if the user's profile also has one; its data is
            // taken as returned, even if that is null.
            if (collectedCertList != null) {
                certs[i] = collectedCertList.getCertificateData();
            }
            else {
                certs[i] = findUserCertificate(profileFactory, emailAddress, conn);
            }
        }
        return certs;
    }

    /**
     * Resolves the address through the profile store and returns the certificate of that profile's
     * user, or null when no certificate can be tied to the address.
     */
    private static byte[] findUserCertificate(@NotNull ProfileFactory profileService,
                                              @NotNull String emailAddress,
                                              @NotNull Connection connection) throws SQLException {
        Objects.requireNonNull(profileService, "Can not find user certificate: IdProfileBL was null");
        Objects.requireNonNull(emailAddress, "Can not find user certificate: emailAddress was null");
        Objects.requireNonNull(connection, "Can not find user certificate: Connection was null");

        IdProfile idProfile = new IdProfile();
        idProfile.setEmailAddress(emailAddress);
        List<IdProfile> idProfiles = profileService.find(idProfile, connection);
        // Exactly one match is required, so an address shared by two profiles is treated like an
        // unknown one and yields null.
        if (idProfiles.size() == 1) {
            UserCertificate userCertificate = findEncryptionCertificate(idProfiles.get(0).getUserIdId(), connection);
            return userCertificate == null ? null : userCertificate.getCertificate();
        }
        return null;
    }

    /**
     * Returns the first entry of the user's certificate list, or null when that list is null or
     * empty; the null third argument is passed through unchanged.
     */
    @Nullable
    private static UserCertificate findEncryptionCertificate(@NotNull Long userId,
                                                             @NotNull Connection connection) throws SQLException {
        Objects.requireNonNull(userId, "Can not get encryption certificate: userId is null");
        Objects.requireNonNull(connection, "Can not get encryption certificate: connection was null");
        List<UserCertificate> userCertificateList = DaoFactory.getDao(UserCertificateService.class)
                .findByUser(connection, userId, null);
        if (CollectionUtils.isNullOrEmpty(userCertificateList)) {
            return null;
        }
        return userCertificateList.get(0);
    }

    /**
     * Finds out for which recipients no certificates can be found
     * 
     * @param recipients
     * @param certificates
     * @return the email addresses for which no certificate was found
     * @throws ConfigException
     */
    @NotNull
    public static List<String> findMissingRecipients(@NotNull List<String> recipients, byte[][] certificates)
            throws ConfigException {
        Objects.requireNonNull(recipients, "Recipients list can not be null");
        Objects.requireNonNull(certificates, "Certificate list can not be null");
        // Both inputs must be index-aligned, as getRecipientCertificates produces them, so a
        // length mismatch throws instead of comparing.
        if (recipients.size() != certificates.length) {
            throw new ConfigException(
                    "Mismatch between length of recipients list and length of certificates list. Can not compare lists");
        }
        // Example: recipients [a, b, c] with certificates [x, null, y] gives [b]; the result keeps
        // the order of the recipient list.
        return IntStream.range(0, certificates.length)
                .filter(i -> certificates[i] == null)
                .mapToObj(recipients::get)
                .collect(Collectors.toList());
    }

}
