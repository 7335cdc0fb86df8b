package welroren.secsignerext;

import welroren.secsignersigg.ValidationException2;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.Log;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;

/**
 * FidoService.java
 * Provides FIDO WebAuthn registration and authentication services
 */
public class FidoService {
    /**
     * Timeout sent with both registration and authentication options, in milliseconds (60000 is 60
     * seconds).
     */
    private static Long timeoutMillis = 60000l;

    /**
     * Create FIDO registration options (PublicKeyCredentialCreationOptions)
     * @param authenticatorAttachment HardwareToken/PlatformAuthenticator
     * @param connection Connection to the database
     * @return RegistrationOptions for the client
     * @throws welroren.secsignerext.ConfigException Thrown in case the registration would not be allowed or an Error occured
     * @throws java.sql.SQLException Thrown in case a SQL Error occured
     * @throws welroren.secsignerext.FidoException Thrown in case of an error with the FIDO contents
     * @throws welroren.secsignerext.QueryException Thrown in case an internal database error occured
     */
    public static RegistrationOptions beginRegistration(String rpId,
                                                        String rpName,
                                                        welroren.mobile.bo.SecSignID user,
                                                        String alias,
                                                        String displayName,
                                                        String origin,
                                                        String authenticatorAttachment,
                                                        String productName,
                                                        FidoCredentialRepository repo,
                                                        Connection connection)
            throws ConfigException,
            java.sql.SQLException,
            FidoException,
            QueryException,
            ValidationException2 {
        // Attachment and user verification come from the stored FIDO settings of the current
        // configuration.
        FidoSettings settings = (new SettingsLoader(RequestContext.current(), null)).load(RequestContext.current().getConfigurationId(connection), connection);
        RpConfig rpConfig = RpConfig.fromSetting(settings.getUserVerification());
        AuthenticatorSelection authSel = null;
        // An unrecognised attachment value leaves the selection null, so all authenticator types
        // are offered.
        if (authenticatorAttachment != null) {
            if ("HardwareToken".equalsIgnoreCase(authenticatorAttachment)) {
                authSel = new AuthenticatorSelection(AuthenticatorAttachment.CROSS_PLATFORM, false, null, rpConfig);
            } else if ("PlatformAuthenticator".equalsIgnoreCase(authenticatorAttachment)) {
                authSel = new AuthenticatorSelection(AuthenticatorAttachment.PLATFORM, false, null, rpConfig);
            }
        } else if (rpConfig != null) {
            authSel = new AuthenticatorSelection(null, false, null, rpConfig);
        }
        return createRegistrationOptions(rpId, rpName, user, alias, displayName, origin, authSel, AttestationPreference.fromSetting(settings.getAttestationPreference()), productName, repo, false, connection);
    }

    /**
     * Create FIDO registration options (PublicKeyCredentialCreationOptions)
     * @param rpId RP ID, must be a server domain
     * @param rpName RP Name
     * @param user SecSignId to register
     * @param alias Alias (or Username) of the SecSignId
     * @param displayName Display Name of the User
     * @param origin Document origin where the call was made from
     * @param authenticatorSelection Authenticator Types to allow, 'null' means all are allowed (see AuthenticatorAttachment)
     * @param attestationPreference Specify if Attestation should be performed
     * @param productName Product name, 'null' means not set
     * @param repo Repository to store the FIDO information in
     * @param connection Connection to the database
     * @return RegistrationOptions for the client
     * @throws welroren.secsignerext.FidoException Thrown in case of an error with the FIDO contents
     * @throws welroren.secsignerext.ConfigException Thrown in case the registration would not be allowed or an Error occured
     * @throws java.sql.SQLException Thrown in case a SQL Error occured
     * @throws welroren.secsignerext.QueryException Thrown in case an internal database error occured
     */
    public static RegistrationOptions createRegistrationOptions(String rpId,
                                                                String rpName,
                                                                welroren.mobile.bo.SecSignID user,
                                                                String alias,
                                                                String displayName,
                                                                String origin,
                                                                AuthenticatorSelection authenticatorSelection,
                                                                AttestationPreference attestationPreference,
                                                                String productName,
                                                                FidoCredentialRepository repo,
                                                                boolean isConformanceTest,
                                                                Connection connection)
            throws FidoException,ConfigException,java.sql.SQLException,QueryException,ValidationException2 {
        if (rpId == null)
            throw new IllegalArgumentException("rpId is null");

        if (rpName == null)
            throw new IllegalArgumentException("rpName is null");

        if (user == null)
            throw new IllegalArgumentException("secSignId is null");

        if (alias == null)
            throw new IllegalArgumentException("username is null");

        if (displayName == null)
            throw new IllegalArgumentException("displayName is null");

        // The alias must match the SecSignID name, ignoring case, so options cannot be issued
        // under another user's name.
        if (!user.getSecSignId().equalsIgnoreCase(alias))
            throw new IllegalArgumentException("The username is not equal to the SecSignID username");

        // Lock states 2 and 3 block registration; other values are let through.
        int lockState = ((SecSignIdLockService)RequestContext.current().getSecSignIdService()).getLockState(user, connection);
        if (lockState == 2)
            throw new IllegalArgumentException("SecSign ID is locked!");

        if (lockState == 3)
            throw new IllegalArgumentException("SecSign ID is irrecoverably locked!");

        String challenge = welroren.secsignerext.ChallengeGenerator.generateChallenge();

        // A fresh random user handle goes into each new registration and is stored with the
        // credential so assertions can be matched to it later.
        String userHandle = welroren.secsignerext.ChallengeGenerator.generateUserHandle();

        FidoSettings settings = (new SettingsLoader(RequestContext.current(), null)).load(RequestContext.current().getConfigurationId(connection), connection);
        boolean useEdDSA = settings.isEdDsaEnabled();
        // The order of this list is the preference order offered to the client.
        List<CoseAlgorithmParameter> pubKeyCredParams = new java.util.LinkedList<>();
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.ES256));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.ES512));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.ES384));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.PS256));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.PS512));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.PS384));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.RS256));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.RS512));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.RS384));
        pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.RS1));
        // EdDSA is offered only when enabled in settings or in a conformance test, and only when
        // the runtime supports it.
        if ((useEdDSA || isConformanceTest) && EdDsaSupport.isAvailable())
            pubKeyCredParams.add(new CoseAlgorithmParameter(CoseAlgorithm.EdDSA));

        // Existing credentials for this user and rpId are listed as excluded so the same
        // authenticator cannot be registered twice.
        List<FidoCredential> existingCredentials = repo.findByRpId(user.getId(), rpId, connection);
        List<CredentialDescriptor> excludeCredentials = new java.util.LinkedList<>();
        if (!existingCredentials.isEmpty()) {
            Log.info("User " + user.getSecSignId() + " already has " + existingCredentials.size() + " credentials for the rpId " + rpId + ". Will send them as excludeCredentials to prevent multiple accounts on the same FIDO authenticator.");
            for (FidoCredential cred : existingCredentials)
                excludeCredentials.add(new CredentialDescriptor(new ByteArrayWrapper(Base64Url.decode(cred.getCredentialId())), null));
        }

        RegistrationOptions options = new RegistrationOptions(
                new RelyingPartyEntity(rpId,rpName),
                challenge,
                new UserEntity(userHandle,alias,displayName),
                pubKeyCredParams,
                timeoutMillis,
                attestationPreference,
                authenticatorSelection,
                excludeCredentials);

        // The options are stored exactly as sent so later checks, such as required user
        // verification, can read them back.
        byte[] optionsBytes = JsonSerializer.serialize(options.toJson(),false).getBytes(StandardCharsets.UTF_8);

        // A pending credential row is created now with no public key; finishRegistration finds it
        // by user, rpId and challenge.
        FidoCredential credential = new FidoCredential();
        credential.setSecSignIdId(user.getId());
        credential.setCreated(new Date());
        credential.setUserHandle(userHandle);
        credential.setRpId(rpId);
        credential.setRpName(rpName);
        credential.setOrigin(origin);
        credential.setLastSentChallenge(challenge);
        credential.setLastSentOptions(optionsBytes);
        credential.setConformanceTest(isConformanceTest);
        // metadata
        if (authenticatorSelection != null && authenticatorSelection.getAuthenticatorAttachment() != null)
            credential.setAuthenticatorAttachment(authenticatorSelection.getAuthenticatorAttachment().getValue());
        credential.setProductName(productName);
        repo.insert(credential, connection);
        if (isConformanceTest)
            Log.info("FIDO credential is created during a conformance test.");

        Log.info("Sending " + options);
        return options;
    }

    /**
     * Finish FIDO registration
     * @param user SecSignId to register
     * @param clientDataJson ClientDataJson from the client (PublicKeyCredential.response.clientDataJson)
     * @param attestationObject AttestationObject from the client (PublicKeyCredential.response.attestationObject)
     * @param credentialId CredentialId from the client (PublicKeyCredential.rawId)
     * @param repo Repository to store the FIDO information in
     * @param connection Connection to the database
     * @throws java.net.URISyntaxException Thrown in case the origin could not be parsed
     * @throws java.sql.SQLException Thrown in case a SQL Error occured
     * @throws welroren.secsignerext.ValidationException2 Thrown in case our FIDO state is not valid
     * @throws welroren.secsignerext.ConfigException Thrown in case the registration would not be allowed or an Error occured
     * @throws welroren.secsignerext.ClientDataException Thrown in case the ClientDataJson is not valid
     * @throws java.text.ParseException Thrown is case of an error while parsing the AttestationObject
     * @throws java.io.IOException Thrown in case of an error while parsing the AttestationObject
     * @throws welroren.secsignerext.AttestationException Thrown in case of an error while validating the AttestationObject
     */
    public static void finishRegistration(welroren.mobile.bo.SecSignID user,
                                          String clientDataJson,
                                          String attestationObject,
                                          String credentialId,
                                          FidoCredentialRepository repo,
                                          Connection connection)
            throws java.net.URISyntaxException,java.sql.SQLException,ConfigException,ValidationException2,ClientDataException,java.text.ParseException,java.io.IOException,AttestationException {
        WebAuthnResponse wa = new WebAuthnResponse(clientDataJson,attestationObject,credentialId);
        Log.info("Received " + wa);

        // The rpId is taken from the origin host; it may be narrowed to a parent domain below if
        // the pending row was stored under one.
        java.net.URI originDecoded = new java.net.URI(wa.getOrigin());
        String rpId = originDecoded.getHost();
        String challenge = Base64Url.encode(wa.getChallenge().getBytes());
        String publicKeyId = Base64Url.encode(wa.getCredentialId().getBytes());

        // A credential ID that is already registered is refused before any further work.
        FidoCredential existingCredential = repo.findByCredentialId(publicKeyId, connection);
        if (existingCredential != null)
            throw new java.lang.IllegalStateException("There is already a fido registrations for credentialId " + publicKeyId);

        // The rawId sent by the client must equal the credential ID inside the authenticator data.
        if (!Base64Url.encode(wa.getAttestationObject().getAuthenticatorData().getCredentialId().getBytes()).equals(publicKeyId))
            throw new java.lang.IllegalStateException("credentialId " + publicKeyId + " doesn't match AttestationObject.AuthData.CredentialId " + Base64Url.encode(wa.getAttestationObject().getAuthenticatorData().getCredentialId().getBytes()));

        FidoCredential cred = repo.findPendingRegistration(user.getId(), rpId, challenge, connection);
        if (cred == null) {
            // Try to find the pending registration under one of the top domains of the origin host
            List<String> validTopDomains = PendingRegistrationStore.getTopDomains(rpId);
            if (validTopDomains.isEmpty()) {
                throw new java.lang.IllegalStateException("There are no unfinished fido registrations for SecSignId " + user.getSecSignId() + " and rpId " + rpId + " and challenge " + challenge);
            } else {
                for (String topDomain : validTopDomains) {
                    cred = repo.findPendingRegistration(user.getId(), topDomain, challenge, connection);
                    if (cred != null) {
                        Log.info("There are no unfinished fido registrations for SecSignId " + user.getSecSignId() + " and challenge " + challenge + " and rpId " + rpId + " but for the topdomain " + topDomain);
                        // Later lookups and the rpId hash check use the parent domain under which
                        // the pending row was found.
                        rpId = topDomain;
                        break;
                    }
                }
                if (cred == null)
                    throw new java.lang.IllegalStateException("There are no unfinished fido registrations for SecSignId " + user.getSecSignId() + " and rpId " + rpId + " and challenge " + challenge);
            }
        }

        // Client data is checked before attestation so the challenge and origin bind the response
        // to this pending row.
        ClientDataVerifier.verify(wa,cred);

        AttestationResult res = AttestationVerifier.verify(
                wa.getAttestationObject().getFormat(),
                wa.getAttestationObject().getStatement(),
                wa.getAttestationObject().getAuthenticatorData(),
                clientDataJson,
                cred,
                connection);

        checkAttestationTypeAllowed(res, connection);

        // The AAGUID allow-list applies only to basic attestation.
        if (res.getType() == AttestationType.BASIC)
            checkAaguidAllowed(AaguidFormatter.format(wa.getAttestationObject().getAuthenticatorData().getAaguid().getBytes()), connection);

        cred.setPublicKey(wa.getAttestationObject().getAuthenticatorData().getCredentialPublicKey().getBytes());
        cred.setCredentialId(Base64Url.encode(wa.getAttestationObject().getAuthenticatorData().getCredentialId().getBytes()));
        cred.setRawCredentialId(Base64Url.toBytes(Base64Url.normalize(credentialId)));
        cred.setAttestationCertificate(res.getCertificate());
        cred.setAttestationCertificateChain(res.getCertificateChain());
        cred.setAttestationMetadata(res.getMetadata());
        cred.setAttestationDescription(res.getDescription());
        cred.setAttestationFormat(wa.getAttestationObject().getFormat());
        cred.setAttestationType(res.getType().toString());
        cred.setAttestationTrusted(res.isTrusted());
        // Reset Registration Challenge
        cred.setLastSentChallenge(null);
        cred.setLastSentOptions((byte[])null);
        // Reset the stored challenge and options fields
        cred.setNullFields("lastSentChallenge", "lastSentOptions");
        // The initial counter is stored as the baseline for the strictly-increasing check on later
        // assertions.
        cred.setSignatureCount(wa.getAttestationObject().getAuthenticatorData().getSignatureCount());
        repo.update(cred, connection);
        Log.info("Created FidoCredential with ID " + cred.getId() + " (Nickname: \"" + cred.getNickname() + "\" ProductName: \"" + cred.getProductName() + "\").");
    }

    private static void checkAaguidAllowed(String aaguid, Connection connection) throws ConfigException {
        AaguidWhitelistSettings settings = new AaguidWhitelistSettings(RequestContext.current(), null);
        List<String> whitelist = settings.load(RequestContext.current().getConfigurationId(connection), connection);
        // An empty allow-list means every AAGUID is accepted.
        if (whitelist.isEmpty())
            return;

        if (!whitelist.contains(aaguid)) {
            String msg = "FIDO device registration is not allowed because the AAGUID " + aaguid + " is not on the white list of allowed device models.";
            Log.error(msg);
            throw new ConfigException(msg);
        } else {
            Log.info("FIDO device registration is allowed because the AAGUID " + aaguid + " is on the white list of allowed device models.");
        }
    }

    /**
     * Each attestation type must be allowed in settings; a type not listed in the switch is
     * accepted.
     */
    private static void checkAttestationTypeAllowed(AttestationResult res,Connection connection) throws java.sql.SQLException,ConfigException {
        FidoSettings settings = (new SettingsLoader(RequestContext.current(), null)).load(RequestContext.current().getConfigurationId(connection), connection);
        switch (res.getType()) {
            case NONE: {
                if (!settings.isAttestationNoneAllowed()) {
                    String msg = ("FIDO device registration is not allowed for Attestation Type None");
                    Log.error(msg);
                    throw new ConfigException(msg);
                }
                break;
            }
            case BASIC: {
                if (!settings.isAttestationBasicAllowed()) {
                    String msg = ("FIDO device registration is not allowed for Attestation Type Basic");
                    Log.error(msg);
                    throw new ConfigException(msg);
                }
                break;
            }
            case ATTCA: {
                if (!settings.isAttestationCaAllowed()) {
                    String msg = ("FIDO device registration is not allowed for Attestation Type Attestation CA (AttCA)");
                    Log.error(msg);
                    throw new ConfigException(msg);
                }
                break;
            }
            case SELF: {
                if (!settings.isAttestationSelfAllowed()) {
                    String msg = ("FIDO device registration is not allowed for Attestation Type Self");
                    Log.error(msg);
                    throw new ConfigException(msg);
                }
                break;
            }
            case AnonymizationCA: {
                if (!settings.isAttestationAnonymizationCaAllowed()) {
                    String msg = ("FIDO device registration is not allowed for Attestation Type Anonymization CA");
                    Log.error(msg);
                    throw new ConfigException(msg);
                }
                break;
            }
        }
    }

    /**
     * Create FIDO authentication options (PublicKeyCredentialRequestOptions)
     * @param rpId RP ID, must be a server domain
     * @param user SecSignId to authenticate
     * @param authenticatorAttachment Authenticator Types to allow
     * @param repo Repository to store the FIDO information in
     * @param connection Connection to the database
     * @return AuthenticationOptions for the client
     * @throws java.sql.SQLException Thrown in case a SQL Error occured
     * @throws welroren.secsignerext.ConfigException Thrown in case the authentication would not be allowed or an Error occured
     * @throws welroren.secsignerext.FidoException Thrown in case of an error with the FIDO contents
     */
    public static AuthenticationOptions beginAuthentication(String rpId,
                                                            welroren.mobile.bo.SecSignID user,
                                                            String authenticatorAttachment,
                                                            FidoCredentialRepository repo,
                                                            Connection connection)
            throws ConfigException,
            java.sql.SQLException,
            FidoException,
            ValidationException2 {
        // Hardware tokens map to the usb, nfc and ble transports and platform authenticators to
        // internal; otherwise no transport hint is sent.
        List<String> t = null;
        if (authenticatorAttachment != null) {
            if ("HardwareToken".equalsIgnoreCase(authenticatorAttachment)) {
                t = new java.util.LinkedList<>();
                t.add("usb");
                t.add("nfc");
                t.add("ble");
            } else if ("PlatformAuthenticator".equalsIgnoreCase(authenticatorAttachment)) {
                t = new java.util.LinkedList<>();
                t.add("internal");
            }
        }
        return createAuthenticationOptions(rpId, user, t, RpConfig.fromSetting((new SettingsLoader(RequestContext.current(), null)).load(RequestContext.current().getConfigurationId(connection), connection).getUserVerification()), repo, connection);
    }

    /**
     * Create FIDO authentication options (PublicKeyCredentialRequestOptions)
     * @param rpId RP ID, must be a server domain
     * @param user SecSignId to authenticate
     * @param transports Transport Types to allow
     * @param rpConfig RP configuration
     * @param repo Repository to store the FIDO information in
     * @param connection Connection to the database
     * @return AuthenticationOptions for the client
     * @throws java.sql.SQLException Thrown in case a SQL Error occured
     * @throws welroren.secsignerext.ConfigException Thrown in case the authentication would not be allowed or an Error occured
     * @throws welroren.secsignerext.FidoException Thrown in case of an error with the FIDO contents
     */
    public static AuthenticationOptions createAuthenticationOptions(String rpId,
                                                                    welroren.mobile.bo.SecSignID user,
                                                                    List<String> transports,
                                                                    RpConfig rpConfig,
                                                                    FidoCredentialRepository repo,
                                                                    Connection connection)
            throws FidoException,
            ConfigException,
            java.sql.SQLException,
            ValidationException2 {
        int lockState = ((SecSignIdLockService)RequestContext.current().getSecSignIdService()).getLockState(user, connection);
        if (lockState == 2)
            throw new IllegalArgumentException("SecSign ID is locked!");

        if (lockState == 3)
            throw new IllegalArgumentException("SecSign ID is irrecoverably locked!");

        // Authentication needs at least one credential for this user and rpId.
        List<FidoCredential> existingCredentials = repo.findByRpId(user.getId(), rpId, connection);
        if(existingCredentials.isEmpty())
            throw new java.lang.IllegalStateException("There are no fido credentials for SecSignId " + user.getSecSignId() + " and rpId " + rpId );

        List<CredentialDescriptor> allowCredentials = new java.util.LinkedList<>();
        // One challenge is shared by all of the user's credentials, since any one of them may
        // answer it.
        String challenge = welroren.secsignerext.ChallengeGenerator.generateChallenge();
        for (FidoCredential cred : existingCredentials) {
            allowCredentials.add(new CredentialDescriptor(new ByteArrayWrapper(Base64Url.decode(cred.getCredentialId())),transports));
            cred.setLastSentChallenge(challenge);
            repo.update(cred, connection);
        }
        AuthenticationOptions options = new AuthenticationOptions(challenge,timeoutMillis,rpId,allowCredentials,rpConfig);

        byte[] optionsBytes = JsonSerializer.serialize(options.toJson(),false).getBytes(StandardCharsets.UTF_8);

        // Options are stored only after serialization, so every credential holds the same bytes
        // that were sent.
        for (FidoCredential cred : existingCredentials) {
            cred.setLastSentOptions(optionsBytes);
            repo.update(cred, connection);
        }

        Log.info("Sending " + options);
        return options;
    }

    /**
     * Finish FIDO authentication
     * @param user SecSignId to authenticate
     * @param credentialId CredentialId from the client
     * @param clientDataJson ClientDataJson from the client (PublicKeyCredential.response.clientDataJson)
     * @param authenticatorData AuthenticatorData from the client (PublicKeyCredential.response.authenticatorData)
     * @param signature Signature from the client (PublicKeyCredential.response.signature)
     * @param userHandle User Handle from the client (PublicKeyCredential.response.userHandle), may be null
     * @param repo Repository to store the FIDO information in
     * @param connection Connection to the database
     * @throws java.io.IOException Thrown in case of an error while parsing the client data
     * @throws java.sql.SQLException Thrown in case a SQL Error occured
     * @throws welroren.secsignerext.ValidationException2 Thrown in case our FIDO state is not valid
     * @throws welroren.secsignerext.ConfigException Thrown in case the authentication would not be allowed or an Error occured
     * @throws welroren.secsignerext.ClientDataException Thrown in case the ClientDataJson is not valid
     * @throws welroren.secsignerext.FidoException Thrown in case of an error with the FIDO contents
     * @throws java.text.ParseException Thrown is case of an error while parsing the AuthenticatorData
     * @throws java.net.URISyntaxException Thrown in case the origin could not be parsed
     * @return Time of this authentication
     */
    public static java.util.Date finishAuthentication(welroren.mobile.bo.SecSignID user,
                                                      String credentialId,
                                                      String clientDataJson,
                                                      String authenticatorData,
                                                      String signature,
                                                      String userHandle,
                                                      FidoCredentialRepository repo,
                                                      Connection connection)
            throws java.io.IOException,FidoException,ConfigException,java.sql.SQLException,ValidationException2,ClientDataException,java.net.URISyntaxException,java.text.ParseException {
        WebAuthnResponse wa = new WebAuthnResponse(credentialId,clientDataJson,authenticatorData,signature,userHandle);
        Log.info("Received " + wa);

        String publicKeyId = Base64Url.encode(wa.getCredentialId().getBytes());
        FidoCredential cred = repo.findByCredentialId(publicKeyId, connection);
        if (cred == null)
            throw new java.lang.IllegalStateException("There are no fido credentials for credentialId " + publicKeyId);

        // The credential must belong to the user who is logging in.
        if (!cred.getSecSignIdId().equals(user.getId()))
            throw new java.lang.IllegalStateException("The fido credentialId "+ publicKeyId +" is assigned to SecSignIdId " + cred.getSecSignIdId() + " but should be assigned to SecSignIdId " + user.getId() + " of " + user.getSecSignId());

        // A null challenge means no authentication is pending for this credential, or it was
        // already used.
        if (cred.getLastSentChallenge() == null)
            throw new java.lang.IllegalStateException("The challange for the fido credentials with credentialId " + publicKeyId + " is null.");

        // The user handle is optional in an assertion and is compared only when sent.
        if (wa.getUserHandle() != null) {
            if (!cred.getUserHandle().equals(wa.getUserHandle()))
                throw new java.lang.IllegalStateException("The fido credentialId "+ publicKeyId +" has userHandle " + cred.getUserHandle() + " assigned but the client has sent userHandle " + wa.getUserHandle());
        }

        ClientDataVerifier.verify(wa,cred);

        byte[] dataAuth = wa.getAuthenticatorData().getRawData().getBytes();
        Sha256Digest clientDataJsonHashCalc = new Sha256Digest();
        clientDataJsonHashCalc.update(wa.getClientDataJson().getBytes());
        byte[] clientDataJsonHash = clientDataJsonHashCalc.digest();
        // The signed data is the raw authenticator data followed by the SHA-256 of the client data
        // JSON, e.g. 37 bytes plus 32 gives 69 bytes.
        byte[] dataToVerify = new byte[dataAuth.length + clientDataJsonHash.length];
        System.arraycopy(dataAuth, 0, dataToVerify, 0, dataAuth.length);
        System.arraycopy(clientDataJsonHash, 0, dataToVerify, dataAuth.length, clientDataJsonHash.length);

        if (!SignatureVerifier.verify(SignatureVerifier.decodePublicKey(cred.getPublicKey()),dataToVerify,wa.getSignature().getBytes()))
            throw new java.lang.IllegalArgumentException("Auth failed because the signature is not valid. publicKey=" + HexFormatter.toHex(cred.getPublicKey()) + " dataToVerify=" + HexFormatter.toHex(dataToVerify) + " sig=" + HexFormatter.toHex(wa.getSignature().getBytes()));

        // Authentication successful
        try {
            // The license is checked only after the signature is valid, so a license problem does
            // not mask a failed login.
            LicenseManager.getInstance().checkLicense();
        } catch (LicenseException ex) {
            throw new FidoException("Could not approve the FIDO log-in due to a license problem: " + ex .getMessage(), 37, ex);
        }
        java.util.Date lastUsedDate = new java.util.Date();
        cred.setLastUsed(lastUsedDate);
        // Reset Authentication Challenge
        cred.setLastSentChallenge(null);
        // Reset the stored challenge field
        cred.setNullFields("lastSentChallenge");
        // The new counter becomes the baseline for the next assertion.
        cred.setSignatureCount(wa.getAuthenticatorData().getSignatureCount());
        repo.update(cred, connection);
        Log.info("Used FidoCredential with ID " + cred.getId() + " for authentication (Nickname: \"" + cred.getNickname() + "\" ProductName: \"" + cred.getProductName() + "\").");

        // Reset all other FIDO credentials' challenge
        List<FidoCredential> others = repo.findByRpId(user.getId(), cred.getRpId(), connection);
        for (FidoCredential resetMe : others) {
            resetMe.setLastSentChallenge(null);
            resetMe.setLastSentOptions((byte[])null);
            // Reset the stored challenge and options fields
            resetMe.setNullFields("lastSentChallenge", "lastSentOptions");
            repo.update(resetMe, connection);
        }

        return  lastUsedDate;
    }
}
