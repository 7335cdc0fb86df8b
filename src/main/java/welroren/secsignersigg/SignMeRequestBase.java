package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The flags of a request to sign-me: whether a certificate is requested, the signer signs, an
 * identity (public key) is at hand and a mobile number is needed.
 */
public class SignMeRequestBase
{
	/**
	 * A flag never set reads as false.
	 */
	private boolean certificateRequest;
	private boolean signing;
	private boolean identityAvailable;
	private boolean needsMobileNumber;

	/**
	 * The request's parameters (a new map each call).
	 */
	@NotNull
	public Map<String, Object> getParameters()
	{
		// A LinkedHashMap keeps the flags in the order they are put, so every call lists them in
		// this same order; the caller gets its own map and may change it freely.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("certificateRequest", certificateRequest);
		map.put("signing", signing);
		map.put("identityAvailable", identityAvailable);
		map.put("needsMobileNumber", needsMobileNumber);
		return map;
	}

	public void certificateRequestFlag(boolean flag)
	{
		this.certificateRequest = flag;
	}

	public void signingFlag(boolean flag)
	{
		this.signing = flag;
	}

	public void identityAvailableFlag(boolean flag)
	{
		this.identityAvailable = flag;
	}

	public void needsMobileNumberFlag(boolean flag)
	{
		this.needsMobileNumber = flag;
	}
}
