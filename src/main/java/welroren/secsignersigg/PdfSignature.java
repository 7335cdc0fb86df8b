package welroren.secsignersigg;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * <p>A signature in a PDF document (PAdES, ISO 32000-1, 12.8): the newest of the document's
 * signatures, a CMS signature (SignedData) over the byte ranges of the document's revision it
 * signs. The document is the signed content; the signature covers the revision, which is the
 * whole document unless revisions were added later.
 */
public class PdfSignature extends SignedDataWrapper
{
	private final byte[] pdf;
	private final int signatureCount;
	private final int[] byteRange;
	private final byte[] signedRanges;
	private final Date dictionaryTime;
	private final String productName;
	private final byte[] cms;

	/**
	 * @throws SignatureCodeException with code -9 if the document holds no signature, else if it
	 *                                cannot be read
	 */
	public PdfSignature(byte[] pdf) throws SignatureCodeException
	{
		this(pdf, read(pdf));
	}

	private PdfSignature(byte[] pdf, Object[] read) throws SignatureCodeException
	{
		super((CMSSignedData) read[0]);
		this.pdf = pdf;
		this.signatureCount = (Integer) read[1];
		this.byteRange = (int[]) read[2];
		this.signedRanges = (byte[]) read[3];
		this.dictionaryTime = (Date) read[4];
		this.productName = (String) read[5];
		this.cms = (byte[]) read[6];
	}

	/**
	 * The newest signature of the document: its CMS, the number of signatures, its byte range, the
	 * bytes it covers, its time, the name of the product that made it and its CMS bytes.
	 */
	private static Object[] read(byte[] pdf) throws SignatureCodeException
	{
		try (PDDocument document = Loader.loadPDF(pdf))
		{
			List<PDSignature> signatures = new ArrayList<>(document.getSignatureDictionaries());
			if (signatures.isEmpty())
			{
				throw new SignatureCodeException(-9, "The PDF document holds no signature.");
			}
			// The newest signature is the one whose byte range ends furthest into the file, as a
			// later revision is appended after the earlier ones. Ranges of other than four entries
			// are passed over.
			PDSignature newest = signatures.get(0);
			for (PDSignature signature : signatures)
			{
				int[] range = signature.getByteRange();
				if (range.length == 4 && range[2] + range[3] > newest.getByteRange()[2] + newest.getByteRange()[3])
				{
					newest = signature;
				}
			}
			int[] range = newest.getByteRange();
			// /Contents holds the CMS padded with zero bytes to fill its room; the covered content
			// is the two byte ranges joined.
			byte[] contents = newest.getContents(pdf);
			byte[] covered = newest.getSignedContent(pdf);
			COSDictionary build = newest.getCOSObject().getCOSDictionary(COSName.getPDFName("Prop_Build"));
			COSDictionary app = null == build ? null : build.getCOSDictionary(COSName.getPDFName("App"));
			String product = null == app ? null : app.getNameAsString(COSName.NAME);
			Date time = null == newest.getSignDate() ? null : newest.getSignDate().getTime();
			// Reading one ASN.1 object stops at its encoded length, so the padding after the CMS
			// is left out.
			CMSSignedData signedData = new CMSSignedData(trim(contents));
			// The CMS bytes are kept as read, so getEncoded can tell whether the signature changed
			// since.
			return new Object[] { signedData, signatures.size(), range, covered, time, product, trim(contents) };
		}
		catch (IOException | CMSException | IllegalArgumentException e)
		{
			// Every read error gives code -1; only a document without signature gives -9.
			throw new SignatureCodeException(-1, "The signature of the PDF document cannot be read: " + e.getMessage());
		}
	}

	/** The CMS without the zero bytes that fill the room of /Contents. */
	private static byte[] trim(byte[] contents) throws IOException
	{
		try (org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(contents))
		{
			org.bouncycastle.asn1.ASN1Primitive cms = in.readObject();
			if (null == cms)
			{
				throw new IOException("The signature dictionary holds no signature.");
			}
			// The encoding of the first object alone, without the bytes after it.
			return cms.getEncoded();
		}
	}

	/** The signed revision of the document (up to the end of the signature's byte range). */
	@Override
	public byte[] getContent()
	{
		// The revision ends where the second range ends, e.g. [0, 1000, 9002, 500] gives the first
		// 9502 bytes.
		return Arrays.copyOf(pdf, byteRange[2] + byteRange[3]);
	}

	/** The bytes the signature covers: the revision without the signature's room. */
	@Override
	public byte[] getSignedContent(int index)
	{
		// A copy, so changes by a caller do not reach the stored bytes.
		return signedRanges.clone();
	}

	@Override
	protected boolean verifyContent(int index, byte[] data) throws CertificateException, ConfigException
	{
		return verifyOver(index, data);
	}

	/** The signing time the CMS states, else the time of the signature dictionary. */
	@Override
	public Date getSigningTime(int index)
	{
		Date time = super.getSigningTime(index);
		// The dictionary's /M time is used only where the CMS states no signing time.
		return null == time ? dictionaryTime : time;
	}

	/** The product of the signature dictionary's build properties (/Prop_Build /App /Name), or null. */
	@Override
	public String getProductName(int index)
	{
		return productName;
	}

	/**
	 * The PDF document, with the signature as it is now (e.g. with time stamps or OCSP responses
	 * added) in the room of its signature dictionary's /Contents, which the signature does not
	 * cover.
	 *
	 * @throws IOException if the signature no longer fits into the room
	 */
	@Override
	public byte[] getEncoded() throws IOException
	{
		byte[] current = super.getEncoded();
		// An unchanged signature returns the document byte for byte as it was read.
		if (Arrays.equals(current, cms))
		{
			return pdf.clone();
		}
		// The gap between the ranges holds "<hex digits>": byteRange[1] is the offset of '<', and
		// the room leaves out '<' and '>'. E.g. [0, 1000, 9002, 500] gives start 1001 and room for
		// 8000 hex digits, that is 4000 bytes.
		int start = byteRange[1] + 1;
		int room = byteRange[2] - byteRange[1] - 2;
		byte[] hex = java.util.HexFormat.of().withUpperCase().formatHex(current).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		if (hex.length > room)
		{
			// The room is counted in hex digits; halved, it gives bytes.
			throw new IOException("The signature of " + current.length + " bytes does not fit into the room of " + room / 2 + " bytes in the PDF document.");
		}
		byte[] changed = pdf.clone();
		// The rest of the room is filled with '0' digits, so the document keeps its length and the
		// byte range stays valid.
		Arrays.fill(changed, start, start + room, (byte) '0');
		System.arraycopy(hex, 0, changed, start, hex.length);
		return changed;
	}

	/** Whether the signature covers the whole document (no revision was added after it). */
	public boolean coversWholeDocument()
	{
		// Equal only if no byte was appended after the signed revision.
		return byteRange[2] + byteRange[3] == pdf.length;
	}

	/**
	 * The CMS signature of the PDF signature (the signature object in its dictionary).
	 */
	public SignedDataWrapper aa(int index) throws IOException
	{
		try
		{
			// Parsed anew from the bytes as read, so changes made to this wrapper since are not in
			// it.
			return new SignedDataWrapper(new CMSSignedData(cms));
		}
		catch (CMSException e)
		{
			throw new IOException("The signature of the PDF document cannot be read: " + e.getMessage(), e);
		}
	}

	/** What the whole document tells: its number of signatures. */
	public PdfDocInfo i()
	{
		// The whole document, as opposed to k, which gives only the signed revision. Both count
		// the signatures of the whole document.
		return new PdfDocInfo(signatureCount, pdf.clone(), dictionaryTime);
	}

	/** What the signed revision tells: the revision and the signing time of the dictionary. */
	public PdfDocInfo k()
	{
		return new PdfDocInfo(signatureCount, getContent(), dictionaryTime);
	}
}
