package welroren.secpki.api;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import welroren.secpki.bo.ReqSignForPortal;
import welroren.secsignersigg.AddSoftSignUnitRequest;
import welroren.secsignersigg.AddSoftSignUnitResponse;
import welroren.secsignersigg.AuthSessionRequest;
import welroren.secsignersigg.AuthSessionResponse;
import welroren.secsignersigg.AuthSessionState;
import welroren.secsignersigg.AuthSessionStateRequest;
import welroren.secsignersigg.CancelAuthRequest;
import welroren.secsignersigg.CertificateOfUserRequest;
import welroren.secsignersigg.CertificateOfUserResponse;
import welroren.secsignersigg.CreateSoftKeyRequest;
import welroren.secsignersigg.CreateSoftKeyResponse;
import welroren.secsignersigg.EmailConfirmRequest;
import welroren.secsignersigg.GetSoftSignUnitsRequest;
import welroren.secsignersigg.GetSoftSignUnitsResponse;
import welroren.secsignersigg.GetUserIdRequest;
import welroren.secsignersigg.GetUserIdResponse;
import welroren.secsignersigg.GetUserResponse;
import welroren.secsignersigg.RemoveSoftSignUnitRequest;
import welroren.secsignersigg.RemoveSoftSignUnitResponse;
import welroren.secsignersigg.SetUserResponse;
import welroren.secsignersigg.SignForPortalResponse;
import welroren.secsignersigg.SoftSignUnitsRequest;
import welroren.secsignersigg.SoftSignUnitsResponse;
import welroren.secsignersigg.UserGroupMembersResponse;
import welroren.secsignersigg.UserGroupRequest;
import welroren.secsignersigg.UserProfile;
import welroren.secsignersigg.UserRequest;
import welroren.secsignersigg.UserSearchRequest;
import welroren.secsignersigg.UserSearchResponse;
import welroren.secsignersigg.ValidateIdRequest;
import welroren.secsignersigg.ValidateIdResponse;

/**
 * <p>The client of the ID server (the SecSign ID server, another program): auth sessions of
 * SecSign IDs, the users' profiles, certificates and soft sign units, and signing for the portal.
 *
 * <p>Each operation is sent as a POST of its request, as JSON, to {@code <server URL>/<operation>},
 * the operation named as the method. The server answers 200 with the operation's answer as JSON,
 * or an error status with a {@link SecPKIResponse} whose code is the status of the refusal, which
 * is thrown as a {@link SecPKIApiException}.
 */
public class SecPKIApiIntern
{
	/**
	 * One Gson instance is shared by all calls, since Gson is thread-safe.
	 */
	private static final Gson GSON = new Gson();

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final URI server;
	/**
	 * This only bounds opening the connection. The per-request timeout set in call bounds the wait
	 * for the answer.
	 */
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/**
	 * @param serverUrl the URL of the ID server's API, e.g. "http://localhost:8091/secpki"
	 */
	public SecPKIApiIntern(String serverUrl)
	{
		this.server = URI.create(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/");
	}

	/** Starts an auth session: the user of the SecSign ID is asked on his phone to accept it. */
	public AuthSessionResponse requestAuthSession(AuthSessionRequest request) throws SecPKIApiException
	{
		return call("requestAuthSession", request, AuthSessionResponse.class);
	}

	/** The state of an auth session, with the SecSign ID it belongs to. */
	public AuthSessionState getAuthSessionState(AuthSessionStateRequest request) throws SecPKIApiException
	{
		return call("getAuthSessionState", request, AuthSessionState.class);
	}

	/** Cancels an auth session. */
	public SecPKIResponse cancelAuthSession(CancelAuthRequest request) throws SecPKIApiException
	{
		return call("cancelAuthSession", request, SecPKIResponse.class);
	}

	/** Whether a SecSign ID exists. */
	public ValidateIdResponse validateSecSignID(ValidateIdRequest request) throws SecPKIApiException
	{
		return call("validateSecSignID", request, ValidateIdResponse.class);
	}

	/** The profiles of SecSign IDs. */
	public GetUserResponse getUser(UserRequest request) throws SecPKIApiException
	{
		return call("getUser", request, GetUserResponse.class);
	}

	/** Stores a user's profile values and certificate. */
	public SetUserResponse setUser(UserProfile request) throws SecPKIApiException
	{
		return call("setUser", request, SetUserResponse.class);
	}

	/** The SecSign IDs whose names or profiles match keywords. */
	public UserSearchResponse searchUser(UserSearchRequest request) throws SecPKIApiException
	{
		return call("searchUser", request, UserSearchResponse.class);
	}

	/** The members of a user group of the ID server. */
	public UserGroupMembersResponse getUserGroupMembers(UserGroupRequest request) throws SecPKIApiException
	{
		return call("getUserGroupMembers", request, UserGroupMembersResponse.class);
	}

	/**
	 * Has the ID server confirm a user's e-mail address.
	 *
	 * @param sendMail whether the server mails the user the link to confirm it
	 */
	public SecPKIResponse sendEmailAddressConfirmation(EmailConfirmRequest request, boolean sendMail) throws SecPKIApiException
	{
		// The query string survives resolve, e.g.
		// "<server>/sendEmailAddressConfirmation?sendmail=true".
		return call("sendEmailAddressConfirmation?sendmail=" + sendMail, request, SecPKIResponse.class);
	}

	/** The certificates of a user, of one type. */
	public CertificateOfUserResponse getCertificateOfUser(CertificateOfUserRequest request) throws SecPKIApiException
	{
		return call("getCertificateOfUser", request, CertificateOfUserResponse.class);
	}

	/** The soft sign units (software keys) the ID server keeps. */
	public SoftSignUnitsResponse getSoftSignUnits(SoftSignUnitsRequest request) throws SecPKIApiException
	{
		return call("getSoftSignUnits", request, SoftSignUnitsResponse.class);
	}

	/** The soft sign units, as {@link #getSoftSignUnits(SoftSignUnitsRequest)}. */
	public GetSoftSignUnitsResponse getSoftSignUnits(GetSoftSignUnitsRequest request) throws SecPKIApiException
	{
		return call("getSoftSignUnits", request, GetSoftSignUnitsResponse.class);
	}

	/** Stores a soft sign unit. */
	public AddSoftSignUnitResponse addSoftSignUnit(AddSoftSignUnitRequest request) throws SecPKIApiException
	{
		return call("addSoftSignUnit", request, AddSoftSignUnitResponse.class);
	}

	/** Removes a soft sign unit. */
	public RemoveSoftSignUnitResponse removeSoftSignUnit(RemoveSoftSignUnitRequest request) throws SecPKIApiException
	{
		return call("removeSoftSignUnit", request, RemoveSoftSignUnitResponse.class);
	}

	/** Has the ID server create a soft key (PKCS#12) for a SecSign ID. */
	public CreateSoftKeyResponse createSoftKeyForSecSignId(CreateSoftKeyRequest request) throws SecPKIApiException
	{
		return call("createSoftKeyForSecSignId", request, CreateSoftKeyResponse.class);
	}

	/** The ID server's user id of a SecSign ID. */
	public GetUserIdResponse getUserIdForSecSignId(GetUserIdRequest request) throws SecPKIApiException
	{
		return call("getUserIdForSecSignId", request, GetUserIdResponse.class);
	}

	/** Signs documents or document hashes for the portal with a user's key. */
	public SignForPortalResponse signForPortal(ReqSignForPortal request) throws SecPKIApiException
	{
		return call("signForPortal", request, SignForPortalResponse.class);
	}

	/**
	 * Posts the request as JSON to the operation and reads the answer as answerType. Every failure
	 * comes out as a SecPKIApiException: I/O errors, interruption, empty answers and unparsable
	 * answers all use UNREACHABLE, and refusals use the server's code or the HTTP status.
	 */
	private <T> T call(String operation, Object request, Class<T> answerType) throws SecPKIApiException
	{
		// The timeout bounds the whole wait for the response. A null request is sent as the JSON
		// "null".
		HttpRequest http = HttpRequest.newBuilder(server.resolve(operation)).timeout(TIMEOUT)
				.header("Content-Type", "application/json; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request))).build();
		HttpResponse<String> answer;
		try
		{
			answer = client.send(http, HttpResponse.BodyHandlers.ofString());
		}
		catch (IOException e)
		{
			throw new SecPKIApiException(SecPKIApiException.UNREACHABLE, "The ID server " + server + " cannot be reached: " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that catching InterruptedException cleared, so that
			// callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new SecPKIApiException(SecPKIApiException.UNREACHABLE, "Interrupted while calling the ID server " + server, e);
		}
		try
		{
			if (answer.statusCode() != 200)
			{
				SecPKIResponse error = GSON.fromJson(answer.body(), SecPKIResponse.class);
				// Gson returns null for an empty body, and a status code of 0 is taken as "no code
				// given". In both cases the HTTP status becomes the status of the exception.
				if (error == null || error.getStatusCode() == 0)
				{
					throw new SecPKIApiException(answer.statusCode(), "The ID server refused " + operation + " with HTTP status " + answer.statusCode());
				}
				throw new SecPKIApiException(error.getStatusCode(), error.getStatusMsg());
			}
			T result = GSON.fromJson(answer.body(), answerType);
			// A 200 with an empty body parses to null. It is reported as UNREACHABLE rather than
			// returned, so callers never get null.
			if (result == null)
			{
				throw new SecPKIApiException(SecPKIApiException.UNREACHABLE, "The ID server gave no answer to " + operation);
			}
			return result;
		}
		catch (JsonParseException e)
		{
			throw new SecPKIApiException(SecPKIApiException.UNREACHABLE, "The ID server's answer to " + operation + " cannot be read: " + e.getMessage(), e);
		}
	}
}
