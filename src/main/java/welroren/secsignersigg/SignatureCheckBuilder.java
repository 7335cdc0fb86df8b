package welroren.secsignersigg;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.workflow.bo.WorkflowConf;

/**
 * <p>Checks the signatures of a signed document and describes them for the verification answer:
 * the signatures in a PDF document (each over its byte range), in an XML document (enveloped XML
 * signatures) or a CMS signature beside its document. Each signer is checked for an intact
 * signature value and a certificate valid at the signing time; where the signature is verified in
 * full, also for a certificate path to a CA the org trusts.
 *
 * <p>The answer: "sigcheckresult" (all signatures hold), "signerslist" (each signer: "signer",
 * "issuer", "signingtime", "valid", "certvalid", "pdfdocumentversion" for a PDF signature, the
 * version of the document it signs), "numberofsigs", "sigfilename", "documentname",
 * "versioncheckresult" (a PDF's last signature covers the whole document), "augmentedSig" (a
 * signature carries time stamps or more than one signer).
 */
public final class SignatureCheckBuilder
{
	private SignatureCheckBuilder()
	{
	}

	/**
	 * @param document the document of a signature process the signature is for, or null
	 * @param original the original document of a detached signature; null where the signature
	 *        holds its document (PDF, XML)
	 * @param signed the signature: a signed PDF or XML document or a CMS signature
	 * @param trustedResponses OCSP responses that came with the signature (counted in the answer)
	 * @param verifySignature whether the certificates' paths are checked too (to a CA the org
	 *        trusts)
	 * @param signingTime the time the certificates must be valid at (dd.MM.yyyy HH:mm:ss), or null
	 *        for each signature's own signing time
	 * @param useDocumentTime whether each signature's own signing time counts even where a time is
	 *        given
	 * @param conf the org's signature settings; checkSettings, its check settings, are named in the
	 *        answer
	 * @param orgId the org whose trusted CAs count
	 * @param hostName the host the check was asked at (for the log)
	 */
	public static Map<String, Object> verify(DocumentHash document, DocumentContent original, DocumentContent signed,
			byte[][] trustedResponses, boolean verifySignature, String signingTime, boolean useDocumentTime, WorkflowConf conf,
			String checkSettings, Long orgId, String hostName, Connection conn) throws ConfigException, SQLException, PortalException
	{
		Date givenTime = null;
		// The given time is parsed only when it overrides the signatures' own times. With
		// useDocumentTime it is ignored, even if it is malformed.
		if (signingTime != null && !useDocumentTime)
		{
			try
			{
				givenTime = DateUtils.parseDateTime(signingTime);
			}
			catch (ParseException e)
			{
				throw new PortalException("The signing time '" + signingTime + "' is no date and time.", 400, e);
			}
		}
		// A null validator makes describe check only each certificate's validity period, with no
		// path check.
		ChainValidator chains = verifySignature ? trustedChains(orgId, conn) : null;
		byte[] content = signed.getContent();
		List<Map<String, Object>> signers = new ArrayList<>();
		Map<String, Object> answer = new LinkedHashMap<>();
		boolean augmented = false;
		boolean versionCheck = true;
		// A PDF is tried first, then XML. Anything else is read as a detached CMS signature.
		if (StringUtils.isPdf(content))
		{
			try (PDDocument pdf = Loader.loadPDF(content))
			{
				// These are the offsets where the PDF's revisions end. A signature's range ends at
				// range[2] + range[3], and its index in this list plus one is the version it
				// signs. For example, range {0, 100, 200, 50} ends at 250; with ends [250, 900]
				// that is version 1. A range ending at no revision end gives 0.
				List<Integer> versionEnds = PdfObjectTree.revisionEnds(content);
				List<PDSignature> signatures = pdf.getSignatureDictionaries();
				for (PDSignature signature : signatures)
				{
					int[] range = signature.getByteRange();
					SignedDataWrapper data = SignedDataParser.parse(signature.getContents(content));
					// Only several signers in one signature mark a PDF answer as augmented. Unlike
					// the detached case, time stamps are not counted here.
					augmented |= data.getSignerCount() > 1;
					for (int i = 0; i < data.getSignerCount(); i++)
					{
						Map<String, Object> signer = checkSigner(data, i, signature.getSignedContent(content), givenTime, chains);
						signer.put("pdfdocumentversion", versionEnds.indexOf(range[2] + range[3]) + 1);
						signers.add(signer);
					}
				}
				if (!signatures.isEmpty())
				{
					int[] last = signatures.get(signatures.size() - 1).getByteRange();
					// The last signature must reach the end of the last revision. Otherwise a
					// later revision follows it, and the answer is marked as not covering the
					// whole document.
					versionCheck = last[2] + last[3] == versionEnds.get(versionEnds.size() - 1);
				}
			}
			catch (IOException e)
			{
				throw new PortalException("Cannot read the signatures of the PDF document '" + signed.getName() + "': " + e.getMessage(), 400, e);
			}
		}
		else if (StringUtils.isXml(content, null))
		{
			signers.addAll(checkXml(content, givenTime, chains));
		}
		else
		{
			// A detached signature can only be checked against its original content.
			if (original == null || original.getContent() == null)
			{
				throw new PortalException("The document of the detached signature '" + signed.getName() + "' is missing.", 400);
			}
			SignedDataWrapper data = SignedDataParser.parse(content);
			augmented = data.getSignerCount() > 1;
			for (int i = 0; i < data.getSignerCount(); i++)
			{
				augmented |= !data.getTimestamps(i).isEmpty();
				signers.add(checkSigner(data, i, original.getContent(), givenTime, chains));
			}
		}
		// An answer with no signers is never valid. A failed version check also makes it invalid
		// even when every signer is valid.
		boolean valid = !signers.isEmpty() && versionCheck;
		for (Map<String, Object> signer : signers)
		{
			valid &= Boolean.TRUE.equals(signer.get("valid"));
		}
		answer.put("sigcheckresult", valid);
		answer.put("signerslist", signers);
		answer.put("numberofsigs", signers.size());
		answer.put("sigfilename", signed.getName());
		// The document name comes from the process document first, then the original, then the
		// signature itself.
		answer.put("documentname", document != null ? document.getName() : original != null ? original.getName() : signed.getName());
		answer.put("versioncheckresult", versionCheck);
		answer.put("augmentedSig", augmented);
		answer.put("trustedresponses", trustedResponses == null ? 0 : trustedResponses.length);
		answer.put("checksettings", checkSettings);
		Log.info("Checked " + signers.size() + " signatures of '" + signed.getName() + "' (org " + orgId + ", host " + hostName
				+ "): " + (valid ? "valid" : "not valid"));
		return answer;
	}

	/**
	 * The check of one signer of the signed data over the content.
	 */
	private static Map<String, Object> checkSigner(SignedDataWrapper data, int index, byte[] signedContent, Date givenTime,
			ChainValidator chains) throws ConfigException
	{
		Map<String, Object> signer = new HashMap<>();
		boolean intact;
		X509Certificate certificate;
		try
		{
			certificate = data.getSignerCertificate(index).getCertificate();
			intact = data.verify(index, signedContent);
		}
		catch (CertificateException e)
		{
			// This signer gets no "signer", "issuer" or "certvalid" entry, only "valid" and
			// "error".
			signer.put("valid", Boolean.FALSE);
			signer.put("error", "The signature does not carry the signer's certificate: " + e.getMessage());
			return signer;
		}
		// The certificate must be valid at the given time if there is one, else at the signer's
		// signing time, else now.
		Date time = givenTime != null ? givenTime : data.getSigningTime(index) != null ? data.getSigningTime(index) : new Date();
		describe(signer, certificate, time, chains);
		signer.put("signingtime", data.getSigningTime(index));
		signer.put("valid", intact && Boolean.TRUE.equals(signer.get("certvalid")));
		if (!intact)
		{
			signer.put("error", "The signature does not match the signed data.");
		}
		return signer;
	}

	/**
	 * The certificate's subject and issuer, and whether it is valid at the time (and, with
	 * chains, has a path to a trusted CA).
	 */
	private static void describe(Map<String, Object> signer, X509Certificate certificate, Date time, ChainValidator chains)
	{
		signer.put("signer", certificate.getSubjectX500Principal().getName());
		signer.put("issuer", certificate.getIssuerX500Principal().getName());
		// Both bounds are inclusive, so a certificate counts as valid exactly at notBefore and at
		// notAfter.
		boolean certValid = !time.before(certificate.getNotBefore()) && !time.after(certificate.getNotAfter());
		// The path check runs only when the period holds, so any "error" set here comes from the
		// path check alone.
		if (certValid && chains != null)
		{
			List<String> errors = new ArrayList<>();
			certValid = chains.validate(new X509Cert(certificate), time, errors, new ArrayList<>(), false, false, false, false) == ChainValidator.VALID;
			if (!certValid)
			{
				signer.put("error", String.join("; ", errors));
			}
		}
		signer.put("certvalid", certValid);
	}

	/**
	 * The checks of the enveloped signatures of an XML document: each signature value over its
	 * SignedInfo with the certificate of its KeyInfo, and the digests of its references.
	 */
	private static List<Map<String, Object>> checkXml(byte[] content, Date givenTime, ChainValidator chains) throws PortalException
	{
		List<Map<String, Object>> signers = new ArrayList<>();
		try
		{
			XmlNode root = XmlNodeFactory.parse(content);
			NodeList signatures = root.getElement().getOwnerDocument().getElementsByTagNameNS(org.apache.xml.security.utils.Constants.SignatureSpecNS, "Signature");
			for (int i = 0; i < signatures.getLength(); i++)
			{
				Map<String, Object> signer = new HashMap<>();
				XMLSignature signature = new XMLSignature((Element) signatures.item(i), "");
				KeyInfo keyInfo = signature.getKeyInfo();
				X509Certificate certificate = keyInfo == null ? null : keyInfo.getX509Certificate();
				if (certificate == null)
				{
					signer.put("valid", Boolean.FALSE);
					signer.put("error", "The XML signature carries no certificate.");
				}
				else
				{
					// No signing time is read from an XML signature, so the certificate is checked
					// at the given time or at now.
					describe(signer, certificate, givenTime != null ? givenTime : new Date(), chains);
					boolean intact = signature.checkSignatureValue(certificate);
					signer.put("valid", intact && Boolean.TRUE.equals(signer.get("certvalid")));
				}
				signers.add(signer);
			}
		}
		catch (ParseException | XMLSecurityException e)
		{
			throw new PortalException("Cannot read the XML signatures: " + e.getMessage(), 400, e);
		}
		return signers;
	}

	/**
	 * A validator of certificate paths to the CAs the org trusts.
	 */
	private static ChainValidator trustedChains(Long orgId, Connection conn) throws SQLException, ConfigException
	{
		Map<String, X509Cert> anchors = new HashMap<>();
		TrustedCAIssuers issuers = DaoFactory.getDao(TrustedCACertsDao.class).loadIssuers(conn, true, orgId);
		// With no issuers there are no anchors, so every path check fails.
		for (byte[] encoded : issuers == null ? new ArrayList<byte[]>() : issuers.getCertificates())
		{
			try
			{
				X509Cert cert = new X509Cert(encoded);
				// Anchors are keyed by subject DN. A later certificate with the same subject
				// replaces an earlier one, and an unreadable one is logged and skipped.
				anchors.put(cert.getSubject().getDistinguishedName(), cert);
			}
			catch (CertificateException e)
			{
				Log.warn("A trusted CA certificate of org " + orgId + " cannot be read: " + e.getMessage());
			}
		}
		return new ChainValidator(new TrustAnchors(anchors, new ArrayList<>(), new java.util.HashSet<>()));
	}
}
