package welroren.secsignerext;

/**
 * <p>The delegated tokens got for a user at an OAuth token endpoint: access token, refresh token
 * (null if none was given), the redirect URI the code was got with, and the credential id some
 * servers send with them (null if none).
 */
public class TokenBundle
{
	private final String accessToken;
	private final String refreshToken;
	private final String redirectUri;
	private final String credentialId;

	/**
	 * Values are kept as given, with no check. refreshToken and credentialId may be null, so
	 * callers must test them before use.
	 */
	public TokenBundle(String accessToken, String refreshToken, String redirectUri, String credentialId)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.redirectUri = redirectUri;
		this.credentialId = credentialId;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public String getRedirectUri()
	{
		return redirectUri;
	}

	public String getCredentialId()
	{
		return credentialId;
	}
}
