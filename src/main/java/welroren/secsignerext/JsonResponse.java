package welroren.secsignerext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * <p>A JSON object received from a server.
 */
public class JsonResponse
{
	private final JsonObject object;

	JsonResponse(JsonObject object)
	{
		this.object = object;
	}

	/**
	 * The member as text (a number or boolean as it is written); null if it is missing, null, an
	 * object or an array.
	 */
	public String getString(String name)
	{
		JsonElement e = object.get(name);
		// Only primitives reach getAsString, which would throw on JsonNull; 12 gives "12", true
		// gives "true".
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	/**
	 * For stored WebAuthn options: whether they ask for user verification ("userVerification"
	 * "required", at the top or in "authenticatorSelection").
	 */
	public boolean isUserVerificationRequired()
	{
		JsonElement selection = object.get("authenticatorSelection");
		JsonResponse inner = selection != null && selection.isJsonObject() ? new JsonResponse(selection.getAsJsonObject()) : null;
		// Either place is enough; an authenticatorSelection that is no object is ignored.
		return "required".equals(getString("userVerification")) || (inner != null && "required".equals(inner.getString("userVerification")));
	}

	@Override
	public String toString()
	{
		return object.toString();
	}
}
