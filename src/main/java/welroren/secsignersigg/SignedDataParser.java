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
 * Base64 text, with or without PEM armour, and the newest signature of a signed PDF document
 * ({@link PdfSignature}).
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
		// A PDF is handed whole to PdfSignature before any CMS parsing is tried.
		if (StringUtils.isPdf(signature))
		{
			return new PdfSignature(signature);
		}
		byte[] binary = signature;
		// Binary DER or BER starts with the SEQUENCE tag 0x30; any other first byte is taken as
		// Base64 text.
		if ((signature[0] & 0xff) != 0x30)
		{
			String text = new String(signature, null == charset ? StandardCharsets.US_ASCII : Charset.forName(charset));
			try
			{
				// The PEM armour lines are cut out; the MIME decoder skips line breaks and other
				// characters outside the Base64 alphabet.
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
			// Text that decodes to no bytes gives an empty stream, where readObject returns null.
			if (null == asn)
			{
				throw new ConfigException(2005, "The signature is empty.");
			}
			// Strict mode rejects trailing bytes and any encoding other than the DER one, such as
			// BER indefinite lengths.
			if (strict && (in.available() > 0 || !Arrays.equals(binary, asn.getEncoded(ASN1Encoding.DER))))
			{
				throw new ConfigException(2005, "The signature is not DER encoded.");
			}
			// ContentInfo.getInstance throws IllegalArgumentException for another structure; it is
			// caught below with the same code.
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
}
