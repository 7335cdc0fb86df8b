/*
 * Extends the identity verifier with signing-process operations: creating, querying, confirming
 * and cancelling sign processes, each through a session opened and then closed in finally. Seal
 * authorization fetches a challenge, wraps it with SealChallengeBuilder, signs it with a
 * SealSigner, converts the signature to X9.62 form and submits it. The whole sequence is retried
 * up to ten times under a class-wide lock. buildKeyAlias derives a key alias of at most 80
 * characters from a label and an API key fingerprint.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The sign-me remote signer.
 * 
 */
public class SignMeRemoteSigner extends SignMeIdentityVerifier {
	
	/**
	 * Static, so challenge authorizations from all instances run one at a time.
	 */
	private static final Object lock = new Object();

    public SignMeRemoteSigner(String environment,
            Long orgId,
            String user,
            String password,
            String apiKey,
            String clientId,
            String clientSecret)
    throws ConfigException 
    {
        // The verification type is null, so verification starts on a signer default to FT_E_ID.
        super(environment, orgId, user, password, apiKey, clientId, clientSecret, null);
    }
    
	public static SignMeRemoteSigner fromRemoteSigProv(RemoteSigProv remoteSigProv) throws ConfigException
	{
		// Provider fields map positionally onto the constructor parameters environment, orgId,
		// user, password, apiKey, clientId and clientSecret, in that order.
		SignMeRemoteSigner signer = new SignMeRemoteSigner(remoteSigProv.getSignmeApiUrl(),
				remoteSigProv.getOrgId(),
				remoteSigProv.getHttpBasicAuthUser(),
				remoteSigProv.getHttpBasicAuthPwd(),
				remoteSigProv.getPrefIdentVerType(),
				remoteSigProv.getMabWellKnownUrl(),
				remoteSigProv.getMabEidas());
		
		return signer;
	}
    
	public SignProcess getSignProcessState(String processExternalId, boolean failure, boolean success, boolean cancel)
    throws PortalException, SignMeException 
	{
        Log.debug("Checking the sign-me signature process state.");
        
        try 
        {
            SignMeSession session = this.openSession();
            // The three flags go to the session unchanged.
            SignProcess process = session.getSignProcessState(processExternalId, failure, success, cancel);
            return process;
        } 
        finally 
        {
            this.closeSession();
        }
	}
    
    public void cancelSignProcess(String processExternalId)
    throws SignMeException, PortalException
    {
        try {
            SignMeSession session = this.openSession();
            session.cancelSignProcess(processExternalId);
        } finally {
            this.closeSession();
        }
    }

    public void confirmSignProcess(String processExternalId)
    throws SignMeException, PortalException
    {
        try {
            SignMeSession session = this.openSession();
            session.confirmSignProcess(processExternalId);
        } finally {
            this.closeSession();
        }
    }
	
    
    /**
     * Creates a sign-me process with the given params and hashes.
     *
     * @param userName
     * @param externalProcessId
     * @param hashes 
     * @param webappFailureSuccessCancelRedirectUrls
     * @throws PortalException
     * @throws SignMeException
     */
    public SignProcess createSignProcess(String userName, String externalProcessId, List<DocumentHash> hashes, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls)
    throws PortalException, SignMeException 
    {
        // The hashes list must not be null; its size is read before any session work.
        Log.notice("Creating a sign-me process for " + hashes.size() + " hashes.");
        SignProcess proc;
        
        try 
        {
            SignMeSession cnxt = this.openSession();

            // Identifies the signer by user name and leaves the signer identity id null;
            // createSignProcessForSigner does the reverse.
            proc =  cnxt.createSignProcess(userName, 
                    null, 
                    externalProcessId, 
                    hashes, 
                    webappFailureSuccessCancelRedirectUrls);
        } 
        finally 
        {
            this.closeSession();
        }
        
        return proc;
    }

    /**
     * Creates a sign-me process with the given params and hashes.
     *
     * @param signerIdentityId
     * @param externalProcessId
     * @param hashes 
     * @param webappFailureSuccessCancelRedirectUrls
     * @throws PortalException
     * @throws SignMeException
     */
    public SignProcess createSignProcessForSigner(String signerIdentityId, String externalProcessId, List<DocumentHash> hashes, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls)
    throws PortalException, SignMeException 
    {
        try 
        {
            SignMeSession cnxt = this.openSession();

            return cnxt.createSignProcess(null, 
                    signerIdentityId, 
                    externalProcessId, 
                    hashes, 
                    webappFailureSuccessCancelRedirectUrls);
        } 
        finally 
        {
            this.closeSession();
        }
    }
    
    public void authorizeChallenge(String processExternalId, String signerIdentityId, SealSigner signer)
    throws PortalException, SignMeException 
    {
    	synchronized(lock)
    	{
    		// Ten attempts in total: c counts failures, and the tenth failure throws.
    		int maxIterations = 10;
    		int c = 0;
    		// Each attempt repeats the full fetch, sign and submit sequence, so a fresh challenge
    		// is requested every time.
    		while(true)
    		{
    	        try 
    	        {
    	        	signChallenge(processExternalId, signerIdentityId, signer);
    	        	return;
    	        }
    	        catch(Exception e)
    	        {
    	        	// Example: failures 1 to 9 log and retry. On the tenth, ++c is 10, which is
    	        	// not below 10, so a PortalException wrapping that last cause is thrown.
    	        	if(++c < maxIterations)
    	        	{
	    	        	Log.exception(e);
	    	        	Log.warn("seal-me challenge authorization failed for the " + c + ". time. Will retry.");
	    	        	continue;
    	        	}
    	        	throw new PortalException("seal-me challenge authorization failed for the " + c + ". time. Giving up.", e);
    	        }
    		}
    	}
    }
    
    private final void signChallenge(String processExternalId, String signerIdentityId, SealSigner signer)
    throws PortalException, SignMeException 
    {
        byte[] challenge = this.fetchChallenge(processExternalId, signerIdentityId);
        
        byte[] signedData;
        SealChallengeBuilder sealChallengeBuilder = new SealChallengeBuilder();
        sealChallengeBuilder.setChallenge(challenge);
        signedData = sealChallengeBuilder.getEncoded();
        
        byte[] signature;
        try {
            // Any failure while signing or converting becomes a PortalException, which
            // authorizeChallenge treats like any other failed attempt.
            signature =  X962Converter.convert(signer.sign(signedData, false));
        } catch (Exception e) {
            throw new PortalException("Could not convert the seal-me process authentication signature to X9.62 format.", e);
        }
        
        // Only the signature is submitted, through a session taken again from openSession.
        this.submitChallengeSignature(signature);
    }

    private final byte[] fetchChallenge(String externalProcessId, String signerIdentityId)
    throws PortalException, SignMeException 
    {
        Log.debug("Authorizing the sign-me process.");
        try {
            SignMeSession session = this.openSession();
            // The API key is sent along with the challenge request.
            byte[] challenge = session.requestChallenge(externalProcessId, this.apiKey, signerIdentityId);
            return challenge;
        } finally {
            this.closeSession();
        }
    }

    private final void submitChallengeSignature(byte[] signature)
    throws PortalException, SignMeException 
    {
        Log.debug("Authorizing the sign-me process, step 2.");
        try {
            SignMeSession session = this.openSession();
            session.authorizeChallenge(signature);
        } finally {
            this.closeSession();
        }
    }
    
    public static final String buildKeyAlias(String keyLabel, String apiKeyFingerprint) 
    {
    	// Example: a 64-character fingerprint plus the underscore leaves 80 - 65 = 15 characters
    	// for the label, for a total length of 15 + 1 + 64 = 80.
    	int maxLen = 80; // maximum alias length
    	int spaceForApiKeyFp = apiKeyFingerprint.length();
    	/* Apikey fingerprint + underscore */
    	spaceForApiKeyFp += 1;
    	maxLen -= spaceForApiKeyFp;
        return sanitizeName(keyLabel, maxLen) + "_" + apiKeyFingerprint;
    }

    private static String sanitizeName(String keyLabel, int maxLen) {

        // Truncation happens before characters are mapped. Each input character gives exactly one
        // output character, so the result length equals outLen.
        int outLen = Math.min(maxLen, keyLabel.length());
        StringBuilder keyName = new StringBuilder(outLen);

        for (int i = 0; i < outLen; ++i) {
        	char ch = keyLabel.charAt(i);
        	if(Character.isLetterOrDigit(ch))
        	{
        		// Letters and digits in any script pass, lowercased.
        		keyName.append(Character.toLowerCase(ch));
        		continue;
        	}
        	switch (ch) 
        	{
				case '-':
				case '_':
				case '.':
				case '+':
				case '&':
					keyName.append(ch);
					break;
				default:
					// Any other character, such as a space or '/', becomes '_'; for example "My
					// Key/1" becomes "my_key_1".
					keyName.append('_');
					break;
			}
        }
        return keyName.toString();
    }
    
}
