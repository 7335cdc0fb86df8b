package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * <p>Client of a DocuSign signature appliance: the user's signing key at the appliance signs a
 * hash (the appliance logs the user in by his user name and password) and gives back a detached
 * CMS signature (the signature envelope).
 */
public class DocusignApi
{
	private final String serviceUrl;

	/**
	 * @param serviceUrl the appliance's address (its signing service is {@code <url>/signhash})
	 */
	public DocusignApi(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	/**
	 * The signature envelope of the hash, made with the key of the user.
	 *
	 * @param digest the digest that made the hash (its algorithm)
	 * @throws IOException if the appliance refuses the login or the request
	 */
	public byte[] signHash(byte[] hash, DataTap digest, String user, String password) throws IOException
	{
		// HTTP Basic credentials are "user:password" in UTF-8, Base64-encoded: user "a" with
		// password "b" gives "YTpi".
		String login = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Trailing slashes are stripped so that an address ending in one or more "/" still gets a
		// single slash before "signhash".
		Map<String, Object> answer = RemoteSigHttp.postJson(serviceUrl.replaceAll("/+$", "") + "/signhash",
				Map.of("hash", Base64.getEncoder().encodeToString(hash), "algorithm", digest.getAlgorithm()),
				Map.of("Authorization", "Basic " + login));
		Object signature = answer.get("signature");
		// A missing or non-string signature becomes an IOException carrying the appliance's
		// "error" value, which may be null.
		if (!(signature instanceof String))
		{
			throw new IOException("The signature appliance gave no signature: " + answer.get("error"));
		}
		// A signature that is no valid Base64 throws IllegalArgumentException.
		return Base64.getDecoder().decode((String) signature);
	}
}
