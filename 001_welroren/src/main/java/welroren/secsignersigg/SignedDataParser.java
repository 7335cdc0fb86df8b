package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * <p>Reads CMS signatures (SignedData in a ContentInfo, RFC 5652), binary (DER or BER) or as
 * Base64 text, with or without PEM armour.
 */
public final class SignedDataParser
{
	private SignedDataParser()
	{
	}

	/**
	 * Reads a binary or US-ASCII text signature, BER allowed.
	 */
	public static SignedDataWrapper parse(byte[] signature) throws ConfigException
	{
		return parse(signature, null, false);
	}

	/**
	 * @param signature the signature
	 * @param charset   the charset of a text signature; null for US-ASCII
	 * @param strict    whether the signature must be DER without trailing bytes
	 * @throws ConfigException if the bytes are no CMS signature (code 2005)
	 */
	public static SignedDataWrapper parse(byte[] signature, String charset, boolean strict) throws ConfigException
	{
		if (null == signature || signature.length == 0)
		{
			throw new ConfigException(2005, "No signature given.");
		}
		if (StringUtils.isPdf(signature))
		{
			return parsePdf(signature);
		}
		byte[] binary = signature;
		if ((signature[0] & 0xff) != 0x30)
		{
			String text = new String(signature, null == charset ? StandardCharsets.US_ASCII : Charset.forName(charset));
			try
			{
				binary = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", ""));
			}
			catch (IllegalArgumentException e)
			{
				throw new ConfigException(2005, "The signature is neither DER nor Base64: " + e.getMessage(), e);
			}
		}
		try (ASN1InputStream in = new ASN1InputStream(binary))
		{
			ASN1Primitive asn = in.readObject();
			if (null == asn)
			{
				throw new ConfigException(2005, "The signature is empty.");
			}
			if (strict && (in.available() > 0 || !Arrays.equals(binary, asn.getEncoded(ASN1Encoding.DER))))
			{
				throw new ConfigException(2005, "The signature is not DER encoded.");
			}
			ContentInfo info = ContentInfo.getInstance(asn);
			if (!CMSObjectIdentifiers.signedData.equals(info.getContentType()))
			{
				throw new ConfigException(2005, "The content type " + info.getContentType() + " is no signed data.");
			}
			return new SignedDataWrapper(new CMSSignedData(info));
		}
		catch (IOException | IllegalArgumentException | CMSException e)
		{
			throw new ConfigException(2005, "Cannot read the signature: " + e.getMessage(), e);
		}
	}

	/**
	 * The signatures of a PDF document as one signed data: the signers of its signatures in the
	 * order of the signatures, with the certificates they carry.
	 *
	 * @throws PdfSignatureException if the document cannot be read (code 2005) or has no signature
	 *         ({@link PdfSignatureException#NO_SIGNATURE})
	 */
	private static SignedDataWrapper parsePdf(byte[] pdf) throws ConfigException
	{
		try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf))
		{
			java.util.List<org.bouncycastle.cms.SignerInformation> signers = new java.util.ArrayList<>();
			java.util.List<org.bouncycastle.cert.X509CertificateHolder> certificates = new java.util.ArrayList<>();
			CMSSignedData first = null;
			for (org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature pdfSignature : doc.getSignatureDictionaries())
			{
				CMSSignedData data = new CMSSignedData(new java.io.ByteArrayInputStream(pdfSignature.getContents(pdf)));
				first = first == null ? data : first;
				signers.addAll(data.getSignerInfos().getSigners());
				for (org.bouncycastle.cert.X509CertificateHolder certificate : data.getCertificates().getMatches(null))
				{
					if (!certificates.contains(certificate))
					{
						certificates.add(certificate);
					}
				}
			}
			if (first == null)
			{
				throw new PdfSignatureException(PdfSignatureException.NO_SIGNATURE, "The PDF document has no signature.", null);
			}
			CMSSignedData all = CMSSignedData.replaceSigners(first, new org.bouncycastle.cms.SignerInformationStore(signers));
			all = CMSSignedData.replaceCertificatesAndCRLs(all, new org.bouncycastle.util.CollectionStore<>(certificates), null, null);
			return new SignedDataWrapper(all);
		}
		catch (IOException | CMSException e)
		{
			throw new PdfSignatureException(2005, "Cannot read the signatures of the PDF document: " + e.getMessage(), e);
		}
	}
}
