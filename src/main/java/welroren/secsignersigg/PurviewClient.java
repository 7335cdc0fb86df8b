package welroren.secsignersigg;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.ParseException;
import java.time.Duration;

/**
 * <p>Client of the Microsoft Purview (information protection) decryption service for a signed-in
 * Azure AD user: it sends a protected PDF document with the user's access token and gets the
 * document decrypted. The service's URL comes from the setting {@value #PURVIEW_URL}.
 */
public class PurviewClient
{
	public static final String PURVIEW_URL = "secsignidportal.azure.purview.url";

	/**
	 * One client shared by all instances; its 20 s limit covers only connecting, and each request
	 * sets its own limit.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

	private final AzureGraphClient login;

	public PurviewClient(AzureGraphClient login)
	{
		this.login = login;
	}

	/**
	 * Refuses to go on without an access token of the user's login.
	 *
	 * @throws IOException if the login has none
	 */
	public void ensureValidToken() throws IOException
	{
		// A blank token counts as none.
		if (login == null || login.getAccessToken() == null || login.getAccessToken().isBlank())
		{
			throw new IOException("The Azure AD login has no access token for Purview.");
		}
	}

	/**
	 * The decrypted document.
	 *
	 * @throws IOException if the service cannot be reached or refuses
	 * @throws ParseException if the service's answer is no PDF document
	 */
	public byte[] decrypt(PdfDocument document, String accessToken) throws IOException, ParseException
	{
		String url = RequestContext.current().getConfiguration().getProperty(PURVIEW_URL);
		// Without the setting nothing is sent.
		if (url == null)
		{
			throw new IOException("No Purview service is set (" + PURVIEW_URL + ").");
		}
		// The 120 s limit covers the whole exchange, on top of the 20 s for connecting.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120))
			.header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/pdf")
			.POST(HttpRequest.BodyPublishers.ofByteArray(document.toByteArray())).build();
		HttpResponse<byte[]> response;
		try
		{
			response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (InterruptedException e)
		{
			// Sets the interrupt flag again, which catching cleared, so callers up the stack still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("The Purview decryption was interrupted.", e);
		}
		if (response.statusCode() != 200)
		{
			throw new IOException("Purview refused to decrypt the document: HTTP " + response.statusCode());
		}
		// Even a 200 answer is checked for PDF content before it is handed back as the decrypted
		// document.
		if (!StringUtils.isPdf(response.body()))
		{
			throw new ParseException("Purview did not answer with a PDF document.", 0);
		}
		return response.body();
	}
}
