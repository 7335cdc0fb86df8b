package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/**
 * <p>A multipart entity made to be sent (e.g. multipart/form-data, RFC 7578): its parts, each with
 * its headers and body, between the boundary lines, after the entity's own body (the preamble).
 */
public class MimeBuilder extends ContextHolder
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String subType;
	private final boolean binary;
	private final int lineLength;
	private String boundary;
	private byte[] preamble = new byte[0];

	/**
	 * @param subType    the multipart subtype, e.g. "form-data"
	 * @param binary     whether part bodies go as they are; else Base64 encoded
	 * @param lineLength the line length of Base64 bodies; 0 for 76
	 */
	public MimeBuilder(ContextHolder parent, String subType, String boundary, boolean binary, int lineLength)
	{
		super(parent, TYPE_MULTIPART, new byte[0], PART_FIELD, null);
		this.subType = subType;
		this.binary = binary;
		// 0 or less gives 76. The MIME encoder rounds the length down to a multiple of 4, e.g. 75
		// gives 72, and a length under 4 gives no line breaks at all.
		this.lineLength = lineLength <= 0 ? 76 : lineLength;
		setBoundary(boundary);
	}

	/**
	 * A new random boundary.
	 */
	public static String createBoundary()
	{
		byte[] random = new byte[16];
		RANDOM.nextBytes(random);
		// 16 random bytes make 32 hex digits, so the boundary is 40 characters, within the 70 that
		// MIME allows.
		return "----Part" + HexFormat.of().formatHex(random);
	}

	public void setBoundary(String boundary)
	{
		this.boundary = boundary;
		// The content type is set on the holder as well as rebuilt by getContentType, so both
		// agree after every change of boundary.
		setContentType("multipart/" + subType + "; boundary=\"" + boundary + "\"");
	}

	/**
	 * Sets the entity's own body, written before the first part.
	 */
	public void writeBody(byte[] body)
	{
		// Copied, so later changes to the caller's array do not reach the entity; a null body
		// throws.
		this.preamble = body.clone();
	}

	/**
	 * The content type with its boundary, as the Content-Type header of the request.
	 */
	@Override
	public String getContentType()
	{
		return "multipart/" + subType + "; boundary=\"" + boundary + "\"";
	}

	/**
	 * The entity's bytes: its own body, then each part with its headers, then the closing boundary.
	 */
	public byte[] build() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(preamble);
		// A line break is added unless the preamble already ends with one, so the first boundary
		// starts a line.
		if (preamble.length > 0 && preamble[preamble.length - 1] != '\n')
		{
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		for (ContextHolder part : getParts())
		{
			out.write(("--" + boundary + "\r\n" + part.getPartHeaders()).getBytes(StandardCharsets.UTF_8));
			if (binary)
			{
				// A blank line ends the part's headers.
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(part.getBody());
			}
			else
			{
				// Base64 lines break with CRLF, but the last line has none; the CRLF after the
				// body ends it.
				out.write(("Content-Transfer-Encoding: base64\r\n\r\n"
					+ Base64.getMimeEncoder(lineLength, new byte[] { '\r', '\n' }).encodeToString(part.getBody())).getBytes(StandardCharsets.US_ASCII));
			}
			// The CRLF before a boundary belongs to the delimiter, not to the part's body.
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		// The closing delimiter is the boundary followed by two hyphens.
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}
}
