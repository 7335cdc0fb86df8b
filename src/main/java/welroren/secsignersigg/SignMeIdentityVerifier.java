/*
 * Wraps a sign-me api account (environment, organisation, user credentials, API key, client id and
 * secret) and runs identity operations through a shared session. Each public operation calls
 * openSession, delegates to the returned SignMeSession, and calls closeSession in a finally block.
 * openSession reuses a cached session for the same user, organisation and environment when that
 * session refreshes; otherwise it creates a new one and caches it. Registration first looks the
 * person up, then either resumes by signer status or registers the stored person data.
 * Verification starts default the type to FT_E_ID, and when no redirect URL comes back they fetch
 * the process once more by id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SignMeIdentityVerifier 
implements SignMeAccess
{
    /**
     * Part of the session cache key; it also picks the endpoint host.
     */
    protected String environment;

    protected String clientId;

    protected String clientSecret;
    
    /**
     * Required: the constructor rejects null. It is also part of the session cache key.
     */
    protected final Long orgId;

    protected String userName;
    
    protected String password;
    
    protected String apiKey;

    /**
     * Used only by the two registration paths, which reject it when it is null or incomplete; set
     * it through setPerson first.
     */
    protected SignMePersonData person;

    /**
     * May be null or empty. The verification start methods then set it to FT_E_ID, and that value
     * stays on this instance.
     */
    protected String verificationType;


    /**
     * Built lazily and never rebuilt, so later changes to the user, org or environment fields do
     * not change the key.
     */
    private String sessionKey;
    
    /**
     * Sessions registry, for reuse of signme api sessions. On access must be synchronized!
     */
    private static final Map<String, SignMeSession> sessionCache = Collections.synchronizedMap(new HashMap<String, SignMeSession>());
    
    /**
     * Returns whether the given string is a sha-256 hash in hex notation (64 hex characters).
     */
    public static boolean isValidSha256Hex(String sha256Hex)
    {
        if (null == sha256Hex)
        {
            return false;
        }
        
        // 256 bits / 8 = 32 bytes, and two hex characters per byte give 64.
        return sha256Hex.length() == 256/8*2 && StringUtils.isHex(sha256Hex);
    }
    
    /**
     * Creates a sign-me identifier object.
     *
     * @param environment API environment descriptor.
     * @param orgId Organization identifier.
     * @param user User name.
     * @param password User password.
     * @param apiKey API key.
     * @param clientId Client identifier.
     * @param clientSecret Client secret.
     * @param verificationType Identity verification type.
     * @throws welroren.secsignersigg.ConfigException
     */
    public SignMeIdentityVerifier(String environment,
            Long orgId,
            String user,
            String password,
            String apiKey,
            String clientId,
            String clientSecret,
            String verificationType)
    throws ConfigException 
    {
        // The licence check comes first, so no field is assigned when the option is missing.
        if (!RequestContext.current().getLicence().hasSignMeOption())
        {
            throw new ConfigException("Cannot create instance of SignMeRemoteSigner/SignMeIdentityVerifier. Licence option is missing.");
        }
        this.orgId = orgId;
        // A null orgId still ends construction with a NullPointerException carrying this message.
        Objects.requireNonNull(orgId, "OrgID is null in sign-me identifier/signer class.");
        this.environment = environment;
        this.userName = user;
        this.password = password;
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.verificationType = verificationType;
    }
    
    public void setPerson(SignMePersonData person)
    {
        this.person = person;
    }
    
    public SignMePersonData getPerson()
    {
        return person;
    }
    
    public String getEndpoint()
    {
        String endpoint;
        // Any environment string containing "cloud-ref" selects the reference host; every other
        // string selects the production host.
        if (this.environment.contains("cloud-ref")) {
            endpoint = "https://cloud-ref.sign-me.de/signature/start";
        } else {
            endpoint = "https://cloud.sign-me.de/signature/start";
        }
        return endpoint;
    }

    /**
     * Its only effect is that of openSession: a new or refreshed cached session, or an exception
     * when neither works.
     */
    public void withSession()
    throws SignMeException, PortalException
    {
        try
        {
            this.openSession();
        }
        finally
        {
            this.closeSession();
        }
    }

    /**
     * Builds a session key for a user's session cache entry.
     */
    private final String buildSessionKey()
    {
        if (null == this.sessionKey)
        {
            // Example: user "u1", org 7 and environment "cloud-ref" give "u1@org-7@cloud-ref".
            this.sessionKey = this.userName + "@org-" + this.orgId + "@" + this.environment;
        }
        return this.sessionKey;
    }

    /**
     * Opens a sign-me api session, reusing a cached one if it can be refreshed.
     * @throws SignMeException
     * @throws PortalException
     */
    protected synchronized SignMeSession openSession()
    throws SignMeException, PortalException 
    {
        SignMeSession cnxt = sessionCache.get(this.buildSessionKey());
        try {
            // A refresh that returns false or throws leads to creating a new session; the refresh
            // failure is only logged.
            if (cnxt != null && cnxt.refresh()) {
                Log.debug("Signme Api session exists for org '" + cnxt.getOrg() + "' and was refreshed.");
                return cnxt;
            }
        } catch (SignMeException | PortalException e) {
            Log.error("Cannot refresh existing sign-me api session: " + e.getMessage());
        }

        Log.debug("Create new Signme Api session for org '" + this.orgId + "'.");
        cnxt = SignMeSession.create(this.environment, this.clientId, this.clientSecret, this.userName, this.password, this.apiKey, this.orgId);
        // The new session replaces any stale entry under the same key.
        sessionCache.put(this.buildSessionKey(), cnxt);
        return cnxt;
    }

    /**
     * Empty, so sessions stay cached after each call; the finally blocks only keep the open and
     * close calls paired.
     */
    protected synchronized void closeSession() { }
    
    /**
     * Tries to find the person with the given user name.
     * If found, its identity state is checked; otherwise it is registered at sign-me.
     * 
     * @param referenceId User name of the person.
     * @param label Label passed on registration.
     * @param processUrls Redirect URLs for the process.
     * @param con Database connection.
     * @return A process handler.
     * @throws PortalException Portal session failed or person values are missing.
     * @throws SignMeException Sign-me api error.
     */
    public IdentityVerificationProcess registerPerson(String referenceId, String label, SignMeProcessUrls processUrls, Connection con)
    throws PortalException, SignMeException 
    {
        try 
        {
            // The referenceId serves as the sign-me user name in every call below.
            String user = referenceId;
            SignMeSession cnxt = this.openSession();
            // Looks the person up by user name only; the signer id argument is null.
            SignMePerson person = cnxt.findPerson(user, null);
            IdentityVerificationProcess process;
            if (person != null)
            {
                Log.info("Found existing person/identity " +  person + ". Check identity state.");
                // For an existing person nothing is registered, and the stored person data is not
                // checked on this path.
                return this.startOrResumeVerification(cnxt, user, processUrls, con);
            }

            SignMePersonData personData = this.getPerson();
            // isMissingValues is true when any one of the fourteen attributes is empty.
            if (null == personData || personData.isMissingValues())
            {
                throw new PortalException("The person cannot be registered due to missing values.");
            }
            Log.info("Will register person with '" + user + "' and with values: " + SignMeSession.formatValues(personData.toMap()));
            process = cnxt.registerPerson(this.verificationType, referenceId, label, personData, processUrls, con);
            Log.info("Created identity verification process '" + process.getId() + "'.");
            Log.info("Sign-me user name '" + referenceId + "'.");
            if (process.getSigner() != null)
            {
                Log.info("Signer identity id '" + process.getSigner().getSignerIdentityId() + "'.");
            }
            else
            {
                Log.info("No signer identity id in identity verification process.");
            }
            return process;
        } 
        finally 
        {
            this.closeSession();
        }
    }

    public IdentityVerificationProcess startIdentityVerification(String userName, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls, Connection con)
    throws PortalException, SignMeException 
    {
        try 
        {
            SignMeSession cnxt = this.openSession();
            return this.startVerificationForUser(cnxt, userName, webappFailureSuccessCancelRedirectUrls, con);
        } 
        finally 
        {
            this.closeSession();
        }
    }

    private final IdentityVerificationProcess startVerificationForUser(SignMeSession cnxt, String userName, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls, Connection con) throws PortalException, SignMeException 
    {
        IdentityVerificationProcess process;
        // Setting the default changes verificationType for this instance, so later calls,
        // including checkVerificationProcess, also use FT_E_ID.
        if (StringUtils.isEmpty(this.verificationType))
        {
            Log.info("Did not find identity verification type in properties. Use default FT_E_ID");
            this.verificationType = "FT_E_ID";
        }
        Log.info("Create identity verification process for user '" + userName + "' with identity verification type '" + this.verificationType);
        process = cnxt.startIdentityVerification(this.verificationType, userName, webappFailureSuccessCancelRedirectUrls, con);
        Log.info("Identity verification process '" + process.getId() + "' valid until " + process.getValidUntil());
        Log.info("Identity verification process: " + process.toMap());

        // When there is no URL to send the user to, the process is fetched again by its id to
        // report its current state.
        if (process.getRedirectUrl() == null && process.getFallbackUrl() == null)
        {
            return this.checkVerificationProcess(cnxt, userName, process.getId());
        }
        else
        {
            return process;
        }
    }

    public IdentityVerificationProcess registerShadowAccount(SignMeProcessUrls webappFailureSuccessCancelRedirectUrls, Connection con)
    throws PortalException, SignMeException 
    {
        try 
        {
            SignMeSession cnxt = this.openSession();
            SignMePersonData personData = this.getPerson();
            if (null == personData || personData.isMissingValues())
            {
                throw new PortalException("The person cannot be registered due to missing values.");
            }
            Log.info("Will register person and start identity verification process for shadow account and with values: " + SignMeSession.formatValues(personData.toMap()));
            // Unlike registerPerson, this does not look for an existing person first.
            IdentityVerificationProcess process = cnxt.registerShadowAccount(this.verificationType, personData, webappFailureSuccessCancelRedirectUrls, con);
            Log.info("Created identity verification process '" + process.getId() + "'.");
            Log.info("Sign-me identity id '" + process.getIdentityId() + "'.");
            if (process.getSigner() != null)
            {
                Log.info("Signer identity id '" + process.getSigner().getSignerIdentityId() + "'.");
            }
            else
            {
                Log.info("No signer identity id in identity verification process.");
            }
            return process;
        } 
        finally 
        {
            this.closeSession();
        }
    }

    public IdentityVerificationProcess startSignerVerification(String signerIdentityId, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls, Connection con)
    throws PortalException, SignMeException 
    {
        try 
        {
            SignMeSession cnxt = this.openSession();
            return this.startVerificationForSigner(cnxt, signerIdentityId, webappFailureSuccessCancelRedirectUrls, con);
        } 
        finally 
        {
            this.closeSession();
        }
    }

    private final IdentityVerificationProcess startVerificationForSigner(SignMeSession cnxt, String signerIdentityId, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls, Connection con) throws PortalException, SignMeException 
    {
        IdentityVerificationProcess process;
        if (StringUtils.isEmpty(this.verificationType))
        {
            Log.info("Did not find identity verification type in properties. Use default FT_E_ID");
            this.verificationType = "FT_E_ID";
        }
        Log.info("Create identity verification process for signer idenity id '" + signerIdentityId + "' with identity verification type '" + this.verificationType);
        process = cnxt.startSignerVerification(this.verificationType, signerIdentityId, webappFailureSuccessCancelRedirectUrls, con);
        Log.info("Identity verification process '" + process.getId() + "' valid until " + process.getValidUntil());
        Log.info("Identity verification process: " + process.toMap());

        if (process.getRedirectUrl() == null && process.getFallbackUrl() == null)
        {
            // The signer identity id takes the user name slot; checkVerificationProcess uses that
            // value only in its log line.
            return this.checkVerificationProcess(cnxt, signerIdentityId, process.getId());
        }
        else
        {
            return process;
        }
    }

    public SignMePerson findPerson(String referenceId)
    {
        return this.findPersonInternal(referenceId, null);
    }

    public SignMePerson findPersonBySignerId(String signerIdentityId)
    {
        return this.findPersonInternal(null, signerIdentityId);
    }
    
    /**
     * Callers pass exactly one of the two identifiers. Any exception, including a session failure,
     * is logged and gives null, so null means either not found or failed.
     */
    private final SignMePerson findPersonInternal(String userName, String signerIdentityId)
    {
        SignMePerson persData = null;
        try
        {
            SignMeSession cnxt = this.openSession();
            persData = cnxt.findPerson(userName, signerIdentityId);
        }
        catch (Exception e)
        {
            Log.exception(e, "Could not get person");
        }
        finally
        {
            this.closeSession();
        }
        return persData;
    }

    public SignerStatus getSignerStatus(String userName)
    {
        SignerStatus signerStatus = null;
        try
        {
            SignMeSession cnxt = this.openSession();

            signerStatus = fetchSignerStatus(cnxt, userName);
        }
        catch (Exception e)
        {
            Log.exception(e, "Could not get signer status");
        }
        finally
        {
            this.closeSession();
        }
        return signerStatus;
    }

    private static SignerStatus fetchSignerStatus(SignMeSession cnxt, String userName)
    throws PortalException, SignMeException 
    {
        // Looks up the status by user name only; the other two arguments are null.
        SignerStatus signerStatus = cnxt.getSignerStatus(userName, null, null);
        return signerStatus;
    }

    public SignerStatus getSignerStatusById(String signerIdentityId)
    {
        SignerStatus signerStatus = null;
        try
        {
            SignMeSession cnxt = this.openSession();

            signerStatus = fetchSignerStatusById(cnxt, signerIdentityId);
        }
        catch (SignMeException signMeException)
        {
            if ("E001.000.04/040004".equals(signMeException.getErrorCode()))
            {
                // invalid value, e.g. the signer identity id can't be found
                // this is treated like not found.
            }
            Log.exception(signMeException, "Could not get signer status with signer identity id");
          
        }
        catch (Exception e)
        {
            Log.exception(e, "Could not get signer status with signer identity id");
        }
        finally
        {
            this.closeSession();
        }
        // Null when any failure occurred or when the session returned no status.
        return signerStatus;
    }

    private static SignerStatus fetchSignerStatusById(SignMeSession cnxt, String signerIdentityId)
    throws PortalException, SignMeException 
    {
        SignerStatus signerStatus = cnxt.getSignerStatus(null, signerIdentityId, null);
        return signerStatus;
    }

    private final IdentityVerificationProcess startOrResumeVerification(SignMeSession cnxt, String userName, SignMeProcessUrls webappFailureSuccessCancelRedirectUrls, Connection con) throws PortalException, SignMeException 
    {
        IdentityVerificationProcess process;
        SignerStatus signerStatus = fetchSignerStatus(cnxt, userName);
        if (signerStatus == null) 
        {
            Log.info("Got no signerstatus for user name '" + userName + "'. Start new identity verification process.");
        } 
        else 
        {
            Log.info("Got signerstatus for user name '" + userName + "': " + signerStatus.toMap());
        }
        // A new verification starts when there is no status, no signer yet, or a signer that still
        // needs identification and token creation.
        if (signerStatus == null || !signerStatus.isSignerExisting() || signerStatus.isSignerNeedsIdentificationAndTokenCreation()) {
            if (signerStatus != null) 
            {
                Log.info("Got signerstatus for user name '" + userName + "' but isSignerExisting is " + signerStatus.isSignerExisting() + " and isSignerNeedsIdentificationAndTokenCreation is " + signerStatus.isSignerNeedsIdentificationAndTokenCreation() + ". Start new identity verification process.");
            }
            return this.startVerificationForUser(cnxt, userName, webappFailureSuccessCancelRedirectUrls, con);
        } 
        else 
        {
            // This process carries only the signer status, with no id or URLs.
            process = new IdentityVerificationProcess();
            process.setSignerStatus(signerStatus);
            return process;
        }
    }

    public IdentityVerificationProcess getVerificationProcess(String userName, String identityVerificationProcessId) throws PortalException, SignMeException 
    {
        try 
        {
            SignMeSession cnxt = this.openSession();

            return checkVerificationProcess(cnxt, userName, identityVerificationProcessId);
        } 
        finally 
        {
            this.closeSession();
        }
    }

    private final IdentityVerificationProcess checkVerificationProcess(SignMeSession cnxt, String userName, String identityVerificationProcessId) throws PortalException, SignMeException 
    {
        Log.info("Check identity verification process for '" + userName + "' and identity verification process id '" + identityVerificationProcessId + ".");
        // Passes the current verificationType, which is still null if no start method on this
        // instance has set the default.
        IdentityVerificationProcess process = cnxt.getVerificationProcess(identityVerificationProcessId, this.verificationType);
        VerificationState state = process.getState();
        Log.info("VerificationProcess " + process.getId() + " reached state: " + state);
        return process;
    }

    public IdentityVerificationProcess removeIdentity(String userName) throws PortalException, SignMeException 
    {
        try 
        {
            SignMeSession cnxt = this.openSession();

            cnxt.removeIdentity(userName);
            // Returns null after a successful removal; failures surface as exceptions.
            return null;
        } 
        finally 
        {
            this.closeSession();
        }
    }

}
