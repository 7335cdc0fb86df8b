/*
 * Stores certificates collected for an org and finds the newest currently valid one for a
 * recipient address. storeCertificate drops a certificate already known by issuer and serial
 * number, and takes the recipient from the subject email or from an RFC 822 alternative name. It
 * inserts a row only when no active row with the same org, recipient and validity exists.
 * findLatestCertificate queries by org, recipient and active flag, narrows the result to the
 * current time, and returns the row that expires last.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CollectedCert;

public class CollectedCertDao extends BaseDao<CollectedCert> {

	public CollectedCertDao(RequestContext requestContext, DbContext dbContext) {
		super(requestContext, dbContext);
	}

	@Override
	protected CollectedCert newEntity() {
		return new CollectedCert();
	}

	/**
	 * Returns without writing when the certificate is a duplicate, and throws ConfigException when
	 * neither the subject nor an RFC 822 alternative name yields an email address.
	 */
	public void storeCertificate(@NotNull CertificateData certificate, @NotNull Long orgId, Connection connection) throws QueryException, SQLException, ConfigException {
		Objects.requireNonNull(orgId, "Can not store certificate for null orgId");
		Objects.requireNonNull(certificate, "Can not store null certificate");

		// Check if there already is a certificate with the same serial # and issuer for this org
		if (DaoFactory.getDao(UserCertificateService.class).findCertificate(certificate.getIssuer().getDisplayString(), String.valueOf(certificate.getSerialNumber()), orgId, connection) != null) {
			return;
		}

		String email = certificate.getSubject().getEmailAddress();
		if (email == null) {
			email = Arrays.stream(certificate.getAltNames(AltNameTypes.get(AltNameTypes.RFC822_NAME)))
					.filter(altName -> altName instanceof EmailAltName)
					.map(altName -> ((EmailAltName) altName).getAddress())
					.findFirst()
					.orElseThrow(() -> new ConfigException("Could not add certificate for " + certificate.getSubject().getDistinguishedName() + ": No email address found in subject or subject name alternative"));
		}

		CollectedCert cert = new CollectedCert();
		cert.setOrgId(orgId);
		cert.setRecipient(email);
		cert.setValidNotBefore(certificate.getValidNotBefore());
		cert.setValidNotAfter(certificate.getValidNotAfter());
		cert.setActive(true);

		// The encoded bytes are set only after the count, so they are not among the fields of the
		// example used for the duplicate check.
		if (count(cert, connection) == 0) {
			cert.setCertificateData(certificate.getEncoded());
			insert(cert, connection);
		}
	}

	@Nullable
	public CollectedCert findLatestCertificate(@NotNull String recipient, @NotNull Long orgId, Connection connection) throws SQLException, QueryException {
		Objects.requireNonNull(orgId, "Can not get certificate: orgId is null");
		Objects.requireNonNull(recipient, "Can not get certificate: recipient is null");
		CollectedCert cert = new CollectedCert();
		cert.setOrgId(orgId);
		cert.setRecipient(recipient);
		cert.setActive(true);
		Date now = new Date();
		CollectedCert notBeforeFilter = new CollectedCert();
		notBeforeFilter.addCondition("validNotBefore", BaseConfig.LT, now);
		CollectedCert notAfterFilter = new CollectedCert();
		notAfterFilter.addCondition("validNotAfter", BaseConfig.GT, now);
		cert.addCondition(notBeforeFilter);
		cert.addCondition(notAfterFilter);
		// Sorting by end of validity, descending, puts the last-expiring certificate first: of two
		// valid certificates ending in one month and in one year, the one-year certificate is
		// returned.
		cert.setOrderBy("validNotAfter DESC");
		List<CollectedCert> ret = find(cert, connection);
		if (ret.isEmpty()) {
			return null;
		} else {
			return ret.get(0);
		}
	}
}
