package welroren.secsignersigg;

import java.io.IOException;
import java.security.interfaces.ECPublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * <p>Helps the signature check: the result object of a signer, the check of a PDF signature's
 * coverage, and the verification reports (a signer's, the text of a report, the overall report of
 * a document's signers).
 */
public final class VerifyHelper
{
	/**
	 * Only static helpers; no instances are made.
	 */
	private VerifyHelper()
	{
	}

	/**
	 * A new check result of a signer with its certificate (and whether its key is in a qualified
	 * signature creation device).
	 *
	 * @param attributeCertificates the signer's attribute certificates in the signature
	 */
	public static SignerCheckResult b(X509Cert signerCertificate, List<?> attributeCertificates)
	{
		SignerCheckResult result = new SignerCheckResult();
		result.setSigner(signerCertificate);
		result.i(signerCertificate.isKeyInQualifiedDevice());
		// The list must not be null. An empty one only skips the debug line.
		if (!attributeCertificates.isEmpty())
		{
			Log.debug("The signer " + signerCertificate.getSubject().getDisplayString() + " has " + attributeCertificates.size()
				+ " attribute certificate(s).");
		}
		return result;
	}

	/**
	 * Notes in the signer's result whether the PDF signature covers the whole document: a
	 * revision added after the signature changed the document (e.g. by further signatures or
	 * annotations).
	 *
	 * @param intact whether the signature fits the revision it signs
	 */
	public static void a(PdfSignature signature, SignerCheckResult result, int signerNo, boolean intact)
	{
		// A signature that does not fit its revision is reported as such, and its coverage is not
		// reported at all.
		String note = !intact ? "The PDF signature " + signerNo + " does not fit the revision of the document it signs."
			: signature.coversWholeDocument() ? "The PDF signature " + signerNo + " covers the whole document."
			: "The document was changed after the PDF signature " + signerNo + " (revisions were added).";
		// Appends to earlier messages, treating null as none. Each note ends with a newline, so
		// notes from several signatures stay on separate lines.
		result.h((null == result.getMessages() ? "" : result.getMessages()) + note + "\n");
	}

	/**
	 * The verification report of a signer, from the result of its check.
	 *
	 * @param documentName           the document's name, or null to leave it out
	 * @param hashAlgorithm          the algorithm of the document's hash, or null to leave it out
	 * @param signatureTimestamp     an external time stamp of the signature, or null
	 * @param contentTimestamp       an external time stamp of the document, or null
	 * @param qualifiedTimestamps    whether time stamps must be qualified
	 * @param ocspOnly               whether the certificate's status comes from OCSP only
	 * @param notes                  further lines, or null
	 * @param withCertificateDetails whether the signer's certificate is described
	 * @param qualified              whether the signer's certificate is qualified, or null if unknown
	 */
	public static SignerReport a(ReportSource source, byte[] signature, SignedDataWrapper signedData, String fileName, byte[] document,
		String documentName, byte[] documentHash, String hashAlgorithm, byte[] signatureTimestamp, byte[] contentTimestamp,
		byte[][] evidenceRecords, int tolerance, ReportCollector revocations, boolean qualifiedTimestamps, boolean ocspOnly,
		ReportCollector moreRevocations, SignerCheckResult result, int signerNo, List<String> notes, X509Cert[] externalCertificates,
		boolean withCertificateDetails, Long orgId, boolean requireQualified, Boolean qualified, boolean requireQualifiedDevice,
		boolean requireNonRepudiation, boolean allowPseudonym, boolean allowEc, boolean enforceAlgorithms, Date now, Connection connection)
		throws SQLException
	{
		List<ReportMessage> lines = new ArrayList<>();
		lines.add(source.describe(orgId, connection));
		// Without signed data the report counts a single signer.
		int signers = null == signedData ? 1 : signedData.getSignerCount();
		// Signers are numbered from 1 in the report. For example, signerNo 0 of 3 reads as "1 of
		// 3".
		lines.add(new ReportMessage(ReportMessage.SIGNER_OF, signerNo + 1, signers));
		// The name falls back from the document name to the file name to "-". The size falls back
		// from the document's length to the signature's length to 0.
		lines.add(new ReportMessage(ReportMessage.DOCUMENT, null != documentName ? documentName : null != fileName ? fileName : "-",
			null != document ? document.length : null != signature ? signature.length : 0));
		// The hash line is added only when both the hash and its algorithm are given.
		if (null != documentHash && null != hashAlgorithm)
		{
			lines.add(new ReportMessage(ReportMessage.NOTE, hashAlgorithm + " " + FingerprintFormatter.format(documentHash)));
		}
		if (null != result.getSigningTime())
		{
			lines.add(new ReportMessage(ReportMessage.SIGNING_TIME, result.getSigningTime()));
		}
		if (null != result.ac())
		{
			lines.add(new ReportMessage(result.ac() ? ReportMessage.INTACT : ReportMessage.NOT_INTACT));
		}
		// This can be null when no certificate is found. The certificate details and the key-based
		// checks are then left out.
		X509Cert signer = signer(result, signedData, signerNo, externalCertificates);
		if (null != signer && withCertificateDetails)
		{
			lines.add(new ReportMessage(ReportMessage.CERTIFICATE, signer.getSubject().getDisplayString(), signer.getIssuer().getDisplayString(),
				signer.getSerialNumber().toString(16)));
		}
		if (Boolean.TRUE.equals(qualified))
		{
			lines.add(new ReportMessage(ReportMessage.QUALIFIED));
		}
		lines.add(result.getStatusCode() == 0 ? new ReportMessage(ReportMessage.CERTIFICATE_VALID)
			: new ReportMessage(ReportMessage.CERTIFICATE_INVALID, result.getStatusCode(), String.valueOf(result.getStatusMessage())));
		// A revocation found in the first collector takes precedence. The second collector is
		// searched only when the first has nothing for the same key.
		revocation(lines, null == result.a() ? null : revocations.find(result.a()), ocspOnly);
		if (null != result.a() && null == revocations.find(result.a()))
		{
			revocation(lines, moreRevocations.find(result.a()), ocspOnly);
		}
		timestamp(lines, signatureTimestamp, qualifiedTimestamps, tolerance, now);
		timestamp(lines, contentTimestamp, qualifiedTimestamps, tolerance, now);
		// Time stamps embedded in the signed data come after the external ones. If they cannot be
		// read, this becomes a note rather than a failure of the whole report.
		if (null != signedData)
		{
			try
			{
				for (TimestampToken token : signedData.getTimestamps(signerNo))
				{
					timestamp(lines, token.getEncoded(), qualifiedTimestamps, tolerance, now);
				}
			}
			catch (ConfigException | IOException e)
			{
				lines.add(new ReportMessage(ReportMessage.NOTE, "The time stamps of the signature cannot be read: " + e.getMessage()));
			}
		}
		if (null != evidenceRecords && evidenceRecords.length > 0)
		{
			lines.add(new ReportMessage(ReportMessage.EVIDENCE, evidenceRecords.length));
		}
		// The device requirement is reported only when it is required and result.t() is false.
		requirements(lines, signer, requireQualified, qualified, requireQualifiedDevice && !result.t(), requireNonRepudiation, allowPseudonym, allowEc);
		if (enforceAlgorithms && null != signedData)
		{
			lines.add(new ReportMessage(ReportMessage.NOTE, "Digest algorithm: " + signedData.getDigestAlgorithm(signerNo).getName()));
		}
		for (String note : null == notes ? List.<String>of() : notes)
		{
			lines.add(new ReportMessage(ReportMessage.NOTE, note));
		}
		// The separator closes each signer's block, so that overall reports can be concatenated.
		lines.add(new ReportMessage(ReportMessage.SEPARATOR));
		return new SignerReport(lines);
	}

	/**
	 * The result's own signer comes first. Then the certificate carried in the signed data is
	 * used. The first external certificate is used only when neither exists. A parse failure
	 * yields null.
	 */
	private static X509Cert signer(SignerCheckResult result, SignedDataWrapper signedData, int signerNo, X509Cert[] external)
	{
		if (null != result.getSigner())
		{
			return result.getSigner();
		}
		try
		{
			X509Cert carried = null == signedData ? null : signedData.findSignerCertificate(signerNo);
			return null != carried || null == external || external.length == 0 ? carried : external[0];
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * A null or unknown object adds no line.
	 */
	private static void revocation(List<ReportMessage> lines, Object found, boolean ocspOnly)
	{
		if (found instanceof OcspResponse)
		{
			OcspResponse response = (OcspResponse) found;
			lines.add(new ReportMessage(ReportMessage.OCSP, response.getProducedAt(), ocspOnly ? "OCSP only" : "OCSP"));
		}
		else if (found instanceof CrlEntry)
		{
			CrlEntry crl = (CrlEntry) found;
			lines.add(new ReportMessage(ReportMessage.CRL, crl.d(), crl.b()));
			if (null != crl.a())
			{
				// A CRL entry with no reason code shows "-" as the reason.
				lines.add(new ReportMessage(ReportMessage.REVOKED, crl.a(), null == crl.e() ? "-" : RevocationReasons.b(crl.e().intValue())));
			}
		}
	}

	private static void timestamp(List<ReportMessage> lines, byte[] token, boolean qualified, int tolerance, Date now)
	{
		// An absent time stamp adds nothing.
		if (null == token)
		{
			return;
		}
		try
		{
			TimeStampVerifier verifier = new TimeStampVerifier(new TimestampToken(token));
			X509Cert authority = verifier.b();
			lines.add(new ReportMessage(ReportMessage.TIMESTAMP, verifier.c(), null == authority ? "-" : authority.getSubject().getDisplayString()));
			// The tolerance is in seconds. For example, a tolerance of 30 lets a time stamp lie up
			// to 30000 ms after now before it counts as being in the future.
			if (verifier.c().getTime() > now.getTime() + tolerance * 1000L)
			{
				lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "time stamp not in the future"));
			}
			// A time stamp whose authority certificate is unknown counts as not qualified.
			if (qualified && (null == authority || !authority.isQualified()))
			{
				lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "qualified time stamp"));
			}
		}
		catch (ParseException | ConfigException e)
		{
			// An unreadable token becomes a note, and the remaining time stamps are still
			// reported.
			lines.add(new ReportMessage(ReportMessage.NOTE, "A time stamp cannot be read: " + e.getMessage()));
		}
	}

	private static void requirements(List<ReportMessage> lines, X509Cert signer, boolean requireQualified, Boolean qualified,
		boolean qualifiedDeviceMissing, boolean requireNonRepudiation, boolean allowPseudonym, boolean allowEc)
	{
		// An unknown qualification (null) counts as not qualified.
		if (requireQualified && !Boolean.TRUE.equals(qualified))
		{
			lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "qualified certificate"));
		}
		if (qualifiedDeviceMissing)
		{
			lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "key in a qualified signature creation device"));
		}
		if (null == signer)
		{
			return;
		}
		boolean[] usage = signer.getCertificate().getKeyUsage();
		// Index 1 of the key usage array is nonRepudiation. A certificate without the extension
		// yields null, which fails the check.
		if (requireNonRepudiation && (null == usage || !usage[1]))
		{
			lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "non-repudiation"));
		}
		if (!allowPseudonym && null != signer.getSubject().getAttribute(BCStyle.PSEUDONYM.getId()))
		{
			lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "no pseudonym"));
		}
		if (!allowEc && signer.getCertificate().getPublicKey() instanceof ECPublicKey)
		{
			lines.add(new ReportMessage(ReportMessage.REQUIREMENT, "no EC key"));
		}
	}

	/**
	 * The text of a report: its lines in the language, one a line.
	 */
	public static String a(List<ReportMessage> report, String language)
	{
		StringBuilder text = new StringBuilder();
		for (ReportMessage line : report)
		{
			// Every line ends with '\n', including the last one. An empty report gives an empty
			// string.
			text.append(line.getText(language)).append('\n');
		}
		return text.toString();
	}

	/**
	 * Adds the report of a signer to the overall report of the document's signers.
	 *
	 * @param signerNo the signer (from 0)
	 * @param signers  the number of signers reported
	 */
	public static void a(List<ReportMessage> overall, List<ReportMessage> report, int signerNo, int signers)
	{
		// The header numbers signers from 1, while signerNo counts from 0.
		overall.add(new ReportMessage(ReportMessage.SIGNER, signerNo + 1, signers));
		overall.addAll(report);
	}
}
