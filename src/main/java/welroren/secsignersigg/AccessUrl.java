package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * <p>A URL of a certificate's authority information access (RFC 5280, 4.2.2.1), e.g. of its
 * OCSP responder; its OID is the access method.
 */
public class AccessUrl extends Extension
{
	private final String url;

	public AccessUrl(Oid accessMethod, String url)
	{
		// Stored as US-ASCII bytes; other characters become '?', so pass the URL already encoded.
		super(accessMethod, url.getBytes(StandardCharsets.US_ASCII));
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}
}
