package welroren.secsignersigg;

import welroren.secpki.bo.RemoteSigProv;

/**
 * <p>A request to a remote signature provider, as its history records it: the request's id and
 * the provider asked.
 */
public interface RemoteSigRequest
{
	/** The id the portal gave the request. */
	String getRequestId();

	/** The provider asked; null before the request was sent. */
	RemoteSigProv getProvider();
}
