package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.bo.ReqSignForPortal;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;

/**
 * This class calls the id server api for portal users, soft keys and document signing.
 */
public abstract class IdServerService extends PortalService {

    /** HashMap containing cached entries indexed by secsign id */
    protected HashMap<String, SecSignUser> accountCache;

    protected IdServerService(RequestContext requestContext, AuthService authService, int index) {
        super(requestContext, authService, index);
    }

    /** Adds the documents' hashes (and signatures) to them. */
    protected abstract void attachDocumentHashes(String txtMessage, List<SdeDocument> documents, Long folderId, Connection connection)
        throws PortalException;

    /** Throws unless the access asked to the folder is granted. */
    protected abstract void checkFolderAccess(long folderId, String senderSecSignId, String accessKey, String authSessionId, boolean reading,
        boolean writing, boolean deleting, boolean inviting, InetAddress hostAddress, Connection conn) throws PortalException;

    /** Encrypts and stores the contents as documents of the folder (or message); returns their IDs. */
    protected abstract long[] encryptAndStoreDocuments(String ownerId, String sessionId, String clientSecret, String aliasName,
        DocumentContent[] contents, boolean useForNewVersion, Long folderId, Long messageId, Long previousDocumentId,
        InetAddress addressOfClient, Connection con) throws PortalException;

    /** The profiles of the SecSign IDs from the ID server. */
    protected abstract SecSignUser[] fetchProfilesFromIdServer(String[] secSignIds) throws PortalException;

    /** The document of the ID, readable by the user. */
    protected abstract SdeDocument findDocumentById(long sdeDocumentId, String forSecSignId, Connection conn) throws PortalException;

    /** The decrypted content of the document. */
    protected abstract DocumentContent contentOfDocument(SdeDocument document, String forSecSignId, Connection conn) throws PortalException;

    /** Records a change of a folder in its status and history. */
    protected abstract void recordFolderStatus(Folder folder, Date date, String secSignId, int changeType, String comment, int changeDetail,
        boolean updateParents, boolean insertStatus, String initiatorName, String initiatorAddress, Connection connection)
        throws PortalException;

    /** The user's portal options, or null if there are none. */
    public abstract PortalOptions getPortalOptions(String secSignId, Connection conn) throws PortalException;

    /** Stores the user's portal options. */
    public abstract PortalOptions createOrUpdatePortalOptions(String secSignId, boolean dualSignature, boolean dualSignatureAll,
        boolean encryptedDocument, boolean encryptedDocumentAll, boolean encryptedMail, boolean encryptedMailAll,
        boolean showTransactionPin, boolean archiveFiles, boolean documentUrl, boolean documentUrlAll, boolean protectedFile,
        boolean protectedFileAll, boolean receiveNotifyingEmails, boolean shareAllFolders, boolean additionalOption, String emailAddress,
        Connection conn) throws PortalException;

    /**
     * Sets the application PIN authentication parameters to the request.
     *
     * @param req the request
     */
    private final SecPKIRequest applyPinAuthentication(SecPKIRequest req) {
        // set application pin authentication
        DefaultConfigValues values = this.getRequestContext().getConfiguration();
        // Every request to the id server carries the application PIN credentials from the
        // configuration, so each request object is passed through here before it is sent.
        req.setApplicationPINAuthentication(
            values.getPinAuthId(),
            values.getPinAuthKey(),
            values.getPinAuthSecret()
        );

        // Returns the same request instance, so callers can cast the result back to the concrete
        // request type.
        return req;
    }

    /** The soft sign units of the ID server that hold one of the certificates; the certificates that have one are added to the list. */
    public abstract SoftSignUnit[] getMatchingSoftSignUnits(String userId, UserCertificate[] privateCertificates, List<UserCertificate> matchingCertificates)
        throws PortalException;

    /** The user's certificates, from the cache or else from the ID server. */
    public abstract UserCertificate[] getCachedCertificates(String userId);

    /** Stores the certificate as the user's (of the org, if one is given) at the ID server; null removes it. */
    public abstract void assignCertificate(String userId, byte[] cert, Long orgId) throws PortalException;

    /**
     * The request with the application PIN authentication set (see {@link #applyPinAuthentication}).
     */
    protected final <R extends SecPKIRequest> R newRequest(R req) {
        applyPinAuthentication(req);
        return req;
    }

    /**
     * Read a certificate from a pkcs12 byte array.
     *
     * @param in the pkcs12 bytes
     * @param password the password
     * @throws IOException cannot load file
     * @throws ParseException invalid formatted certificate in pkcs12
     * @throws ConfigException cannot access configuration parameter
     * @throws ServiceException cannot read certificate
     * @throws PortalException on error
     */
    private final static Certificate readPkcs12Certificate(byte[] in, String password) throws
        ConfigException,
        IOException, ParseException, ServiceException, PortalException, java.security.GeneralSecurityException
    {
        welroren.secsignerext.Pkcs12Reader parser = new welroren.secsignerext.Pkcs12Reader(
            new ByteArrayInputStream(in),
            password
        );

        Certificate[] certs = parser.getCertificates();

        // A keystore that yields no certificate is rejected here, not with a null entry further
        // on.
        if (certs == null || certs.length < 1)
            throw new PortalException(
                "Could not find any x509 certificate in pkcs12 file."
            );

        // Only the first certificate of the keystore is used. Any further entries, such as chain
        // certificates, are ignored.
        return certs[0];
    }

    /**
     * Register a software certificate so users with this certificate can sign.
     * Key may be given as p12 or as p8 with a der certificate.
     *
     * @param secsignid the secsign id
     * @param pkcs12 the p12 file
     * @param pkcs8 the p8 file
     * @param password to unlock the p8 file
     *
     * @throws PortalException on error
     */
    public void registerSoftKey(
        final String secsignid,
        byte[] pkcs12,
        byte[][] pkcs8,
        final String password
    ) throws
        PortalException
    {
        // get secsign profile
        final SecPKIApiIntern api = this.secPkiContext.getSecPkiApi();

        // parse
        try {
            // Key bytes are set inside the branch that matches the upload format. Holder, seal
            // flag, password and activity are set after both branches, so they are the same for
            // p12 and p8 uploads.
            SoftSignUnit cred = new SoftSignUnit();

            Certificate entry;
            // Stays null only when neither format is given, and in that case the else branch
            // throws before it is used.
            byte[] certificate = null;

            // read as pkcs12
            if (pkcs12 != null) {
                try {
                    // read p12 and verify with the specified password.
                    entry = readPkcs12Certificate(
                        pkcs12,
                        password
                    );

                    certificate = entry.getEncoded();
                    // In the p12 case the whole keystore is stored as the key bytes.
                    cred.setKeyBytes(pkcs12);
                }
                catch (final ServiceException ex) {
                    // The parser reports a wrong password as ServiceException, which is mapped to
                    // code 5500000. Malformed input becomes 5500001.
                    throw new PortalException(
                        "Cannot parse pkcs12 file to register as software certificate user. Wrong password provided.",
                        5500000,
                        ex
                    );
                }
                catch (final ClassCastException ex) {
                    // A ClassCastException during parsing means the bytes are not a PKCS#12
                    // structure at all.
                    throw new PortalException(
                        "Cannot parse pkcs12 file to register as software certificate user. Wrong format, it is not a pkcs12 file.",
                        5500001,
                        ex
                    );
                }
                catch (final Exception ex) {
                    throw new PortalException(
                        "Cannot parse pkcs12 file to register as software certificate user. Wrong"
                            + " format? (" +ex.getMessage()+ ")",
                            5500001,
                        ex
                    );
                }
            }

            // read as pkcs8 (p8 + der)
            else if (pkcs8 != null && pkcs8[0] != null && pkcs8[1] != null) {
                // get the certificate
                certificate = pkcs8[1];
                try {
                    // The DER certificate is parsed only to validate it and to read the seal flag.
                    // The raw bytes in pkcs8[1] are what get stored.
                    entry = new Certificate(certificate);
                }
                catch (final java.security.cert.CertificateException ex) {
                    throw new PortalException(
                        "Cannot parse certificate file to register as software certificate user."
                            + " Wrong format, it is not a der file.",
                            5500002,
                        ex
                    );
                }
                catch (final Exception ex) {
                    throw new PortalException(
                        "Cannot parse certificate file to register as software certificate user."
                            + " Wrong format? (" +ex.getMessage()+ ")",
                            5500001,
                        ex
                    );
                }

                // check the key
                try {
                    // The key is only decoded here to check the password and format. The result is
                    // discarded.
                    new welroren.cryptolib.SoftKey(pkcs8[0], null).unlock(password);
                }
                catch (final java.security.GeneralSecurityException ex) {
                    throw new PortalException(
                        "Cannot parse pkcs8 file to register as software certificate user. Wrong password provided.",
                            5500000,
                        ex
                    );
                }
                catch (final Exception ex) {
                    throw new PortalException(
                        "Cannot parse pkcs8 file to register as software certificate user. Wrong"
                            + " format? (" +ex.getMessage()+ ")",
                            5500003,
                        ex
                    );
                }

                // In the p8 case only the private key bytes are stored. The certificate is stored
                // separately.
                cred.setKeyBytes(pkcs8[0]);
                // Reuses pkcs12 to hold whatever key bytes were stored, so the duplicate check
                // below compares against the same bytes in both formats.
                pkcs12 = pkcs8[0];
            }

            // no certificate
            else {
                // Also reached when pkcs8 is given but either of its two entries is null.
                throw new PortalException(
                    "Neither a pkcs12 file nor a pkcs8 with certificate was given to register "
                        + "as software certificate user.",
                        5500001
                );
            }

            // create and store the certificate
            cred.setCertificate(certificate);
            // entry is always assigned at this point, because every branch that leaves it unset
            // throws.
            cred.setIsSeal(Boolean.valueOf(entry.isSeal()));
            cred.setEncrPassword(password);
            cred.setActive(Boolean.valueOf(true));
            cred.setDwnldTicketCreated(new Date());
            // The holder is stored in lower case. The account cache is also keyed by the
            // lower-cased id.
            cred.setHolder(secsignid.toLowerCase());

            // check if the same key has been already uploaded to this user.
            Long otherCredId = null;
            // Fetches the units already held by this id, so the same key is not added twice.
            SoftSignUnit[] others = this.getMatchingSoftSignUnits(
                secsignid,
                (UserCertificate[])null,
                (List)null
            );
            if (others != null) {
                for (int i = 0; i < others.length; i++) {
                    byte[] p12 = others[i].getKeyBytes();
                    // Compares content, not references. A key uploaded a second time, in either
                    // format, matches the earlier upload.
                    if (Arrays.equals(p12, pkcs12)) {
                        otherCredId = others[i].getId();
                        break;
                    }
                }
            }

            // store credentials if the key does not exists
            if (otherCredId == null) {
                // id server request for add credential
                AddSoftSignUnitRequest req =
                    (AddSoftSignUnitRequest) applyPinAuthentication(
                        new AddSoftSignUnitRequest()
                );
                req.setSoftSignUnit(cred);

                // A status other than 0 means the id server rejected the unit. Nothing is assigned
                // in that case.
                AddSoftSignUnitResponse res = api.addSoftSignUnit(req);

                if (res.getStatusCode() != 0) {
                    // store credentials failed at id server
                    throw new PortalException(
                        res.getStatusMsg(),
                        res.getStatusCode()
                    );
                }

                Log.info(
                    "Added softsignunit at id server with the ID "
                    + res.getSoftSignUnitId()
                    + " and set SecSignID '" +secsignid+ "' as holder."
                );
            }

            // assign the certificate
            this.assignCertificate(secsignid, certificate, null);

        }
        catch (final SecPKIApiException ex) {
            // API failures are logged with their status and rethrown as PortalException. Parse
            // failures above are already PortalException and pass through unchanged.
            Log.logException(ex);
            Log.error(
                "Error :"
                    + ex.getStatus()
                    + ": " +ex.getMessage()
            );
            throw new PortalException(
                ex.getStatus()+ ": " +ex.getMessage(),
                ex
            );
        }
    }

    /**
     * Delete the software keystores bound to the given certificate.
     *
     * @param secsignid the secsign id
     * @param signCertHash certificate to which the keystore should be removed
     *
     * @throws PortalException on error
     */
    public void deleteSoftKey(
        final String secsignid,
        final Long signCertHash
    ) throws
        PortalException
    {
        Log.info(
            "Deleting PKCS12 softkey of SecSignID '" +secsignid+ "'."
        );

        // the api
        final SecPKIApiIntern api = this.secPkiContext.getSecPkiApi();

        // PortalException is rethrown as is further down, so the specific codes thrown inside this
        // block reach the caller.
        try {
            // fetch soft sign units from idserver
            final GetSoftSignUnitsRequest req = (GetSoftSignUnitsRequest)
                this.applyPinAuthentication(
                    new GetSoftSignUnitsRequest()
                );

            final GetSoftSignUnitsResponse res;
            try {
                res = api.getSoftSignUnits(req);
            }
            catch (final Exception ex) {
                throw new PortalException(
                    "Users PKCS12 softkey cannot be deleted: " +ex.getMessage(),
                    5500004,
                    ex
                );
            }
            if (res.getStatusCode() != 0) {
                throw new PortalException(
                    "Users PKCS12 softkey cannot be deleted: " +res.getStatusMsg(),
                    res.getStatusCode()
                );
            }

            // find the certificate that should be removed
            Log.info(
                "Reset users certificate of secsign id '" + secsignid + "'."
            );
            // Only the cached certificates are searched for the one matching signCertHash. If none
            // matches, cert stays null.
            UserCertificate[] certs = this.getCachedCertificates(secsignid);
            byte[] cert = null;
            if (certs != null) {
                Map<Long, UserCertificate> certSet = new HashMap<>();
                for (final UserCertificate c : certs) {
                    certSet.put(c.getHashCertificate(), c);
                    // signCertHash must be non-null whenever certificates are cached, because
                    // equals is called on it.
                    if (signCertHash.equals(c.getHashCertificate())) {
                        cert = c.getCertificate();
                    }
                }
            }

            // remove all softsignunits to which certificate is bound
            SoftSignUnit[] softSignUnits = res.getSoftSignUnits();
            if (softSignUnits != null) {
                for(final SoftSignUnit unit : softSignUnits) {
                    final byte[] unitCert = unit.getCertificate();
                    // If no cached certificate matched, cert is null and Arrays.equals never
                    // matches a non-null unit certificate. No unit is removed, but the certificate
                    // is still reset below.
                    if (unitCert != null &&  Arrays.equals(cert, unitCert)) {
                        // remove credentials
                        final RemoveSoftSignUnitRequest reqRemove = (RemoveSoftSignUnitRequest)
                            this.applyPinAuthentication(
                                new RemoveSoftSignUnitRequest()
                            );

                        reqRemove.setSoftSignUnitId(unit.getId());

                        final RemoveSoftSignUnitResponse resRemove =
                            (RemoveSoftSignUnitResponse) api.removeSoftSignUnit(reqRemove);

                        // Stops at the first failed removal. Units removed before it stay removed.
                        if (resRemove.getStatusCode() != 0) {
                            // removing softsignunit at id server failed
                            throw new PortalException(
                                "Users PKCS12 softkey cannot be deleted: " +resRemove.getStatusMsg(),
                                resRemove.getStatusCode()
                            );
                        }
                    }
                }
            }

            // reset the certificate
            this.assignCertificate(secsignid, null, signCertHash);

        }
        catch (final PortalException ex) {
            // Keeps the status code of the PortalException instead of wrapping it in the generic
            // message below.
            throw ex;
        }
        catch (final Exception ex) {
            throw new PortalException(
                "Users PKCS12 softkey cannot be deleted: " +ex.getMessage(),
                ex
            );
        }
    }

    /**
     * Create a softkey as pkcs12 file at the id server. On error, PortalException is thrown.
     *
     * @param secsignid the secsign id
     *
     * @throws PortalException on error
     */
    public void createSoftKey(final String secsignid) throws
        PortalException
    {
        Log.info(
            "Creating PKCS12 softkey for SecSignID '" +secsignid+ "' at id server."
        );

        // the api
        final SecPKIApiIntern api = this.getRequestContext().getSecPkiApi();

        try{
            // create request
            final CreateSoftKeyRequest req = (CreateSoftKeyRequest)
                this.applyPinAuthentication(
                    new CreateSoftKeyRequest()
                );

            req.setSecSignId(secsignid);

            final CreateSoftKeyResponse res = api.createSoftKeyForSecSignId(req);

            // A status other than 0 is reported with the id server's own message and code.
            if (res.getStatusCode() != 0) {
                throw new PortalException(
                    res.getStatusMsg(),
                    res.getStatusCode()
                );
            }

        }
        catch (final SecPKIApiException ex) {
            Log.error(
                "Error :"
                    + ex.getStatus()
                    + ": " +ex.getMessage()
            );
            throw new PortalException(
                ex.getStatus() + ": " +ex.getMessage(),
                ex
            );
        }
    }

    /**
     * Return the userid with given secsignid.
     *
     * @param secsignid the secsign id
     * @throws SecPKIApiException when id server could not be reached
     * @throws PortalException when the id server returned an error status
     */
    private final long getUserIdBySecSignId(String secsignid) throws SecPKIApiException,
                                                                     PortalException {

        GetUserIdRequest req = (GetUserIdRequest)
            this.applyPinAuthentication(
                new GetUserIdRequest()
        );

        req.setSecSignId(secsignid);
        GetUserIdResponse res = this.getRequestContext().getSecPkiApi().getUserIdForSecSignId(req);

        // An error status becomes a PortalException. Network and API failures propagate as
        // SecPKIApiException.
        if (res.getStatusCode() != 0) {
            throw new PortalException(
                    res.getStatusMsg(),
                    res.getStatusCode()
            );
        }

        return res.getUserId();
    }


    /**
     * Sign the selected documents. The signed versions are stored as new
     * documents in the folder of the selected documents.
     *
     * @param secsignid the secsign id
     * @param selectedDocumentIds the selected ids
     * @param remoteAddress requester ip address
     * @return the sdo document ids
     * @throws PortalException on error
     */
    public long[] signDocuments(final String secsignid,
                                final long[] selectedDocumentIds,
                                final InetAddress remoteAddress,
                                Connection connection)
        throws PortalException {
        // A null array is rejected, but an empty array reaches the lookup and fails there with an
        // empty result.
        if (selectedDocumentIds == null) {
            throw new PortalException(
                    "Cannot sign any document. Given document id array is null!"
            );
        }
        SdeDocument doc;

        /* get documents */
        SdeDocumentDao dao = new SdeDocumentDao(this.getRequestContext(), null);
        // Boxes the ids, because the filter takes a list of Long values.
        final List<Long> selectedIds = new ArrayList<Long>(selectedDocumentIds.length);
        for (final long id : selectedDocumentIds) {
            selectedIds.add(Long.valueOf(id));
        }

        final List<SdeDocument> docs;
        try {
            doc = new SdeDocument();
            doc.addCondition(
                    "sdedocumentid",
                    12,
                    selectedIds
            );

            docs = dao.find(doc, connection);
        }
        catch (final Exception ex) {
            throw new PortalException("Could not retrieve the documents of those"
                    + " documents with the specified IDs.", ex);
        }
        // An empty result is an error even if only some of the ids are missing. A partial result
        // is accepted and only the found documents are signed.
        if (docs.isEmpty()) {
            throw new PortalException("Could not retrieve the documents of those"
                    + " documents with the specified IDs. Document list is null"
                    + " but " +selectedIds.size()+ " document ids were given.");
        }
        final int len = docs.size();
        if (len < 1) {
            throw new PortalException("Could not retrieve the documents of those"
                    + " documents with the specified IDs. Document list is empty"
                    + " but " +selectedIds.size()+ " document ids were given.");
        }

        /* Create document signature information and download */
        attachDocumentHashes(secsignid, docs, null, connection);

        // prepare the signature
        final SignableDocument[] sigDocs = new SignableDocument[len];
        final DocHashSig[] docsigs = new DocHashSig[len];
        final List<Long> sigDocsIds = new ArrayList<Long>();
        Long folderId = null;
        int idx = 0;
        // sigDocs and docsigs share one index, so signWithPortal can map each signature back to
        // its hash record by position.
        for (final SdeDocument next : docs) {

            if(next.getDocHashSig()==null) {
                attachDocumentHash(secsignid, next, connection);
            }

            // prepare document for signing
            prepareDocument(next, secsignid);

            sigDocs[idx] = (SignableDocument) next.getContent();

            // append id for bundle signing response
            ((DocumentContent)sigDocs[idx]).setDocumentId(next.getId());

            // collect all hashes
            docsigs[idx] = next.getDocHashSig();
            // Only the folder of the last document is kept. Folder access is checked and the
            // signatures are stored for that one folder.
            folderId = next.getFolderId();

            ++idx;
        }

        // Also reached for an empty list, although the empty check above already throws in that
        // case.
        if (folderId == null) {
            throw new PortalException(
                "Cannot sign documents because documents dont exist in a folder. folder id is null."
            );
        }

        // check access to the folder
        this.checkFolderAccess(
            folderId.longValue(),
            secsignid,
            null,
            null,
            true,
            true,
            false,
            false,
            remoteAddress,
            connection
        );

        // sign at the id server
        this.signWithPortal(
            secsignid,
            sigDocs,
            docsigs,
            sigDocsIds,
            folderId,
            remoteAddress,
            connection
        );

        // collect the ids of the signed documents
        int index = 0;
        // An entry stays 0 when its document got no signed object id, for example when its
        // signature was missing.
        long[] sdoDocumentIds = new long[len];
        String docNames = "";
        Date modTime = new Date();
        for (final Iterator<SdeDocument> it = docs.iterator(); it.hasNext();) {
            final SdeDocument next = it.next();
            final DocHashSig s = next.getDocHashSig();
            // The signed object id is read from the hash record that signWithPortal updated.
            if (s.getDocumentId() != null) {
                sdoDocumentIds[index] = s.getDocumentId().longValue();
            }
            this.recordDocumentStatus(
                next,
                modTime,
                secsignid,
                20,
                next.getName() + " signed",
                false,
                connection
            );

            // Names are separated by newlines, with no trailing newline, for the notification
            // text.
            docNames += next.getName();
            if (it.hasNext()) {
                docNames += "\n";
            }
            ++index;
        }

        // load folder
        Folder folder = this.loadFolder(folderId.longValue(), null, null, null, true, true, false, connection);

        String snackbarText = "New documents have been signed in '"+ folder.getName() +"'";
        String notificationText = len + " files have been signed:\n" + docNames + "\n";
        // For a single document the plural text is replaced. Both variants then end with the
        // folder and the signer.
        if (len == 1) {
            notificationText = "A file (" + docNames + ") has been signed ";
        }
        notificationText += "in folder (" + folder.getName() + ") by SecSign ID " + secsignid + ".";

        // One folder status entry covers the whole batch, with the document count as its size.
        this.recordFolderStatus(
            folder,
            modTime,
            secsignid,
            30,
            docs.size() + " document(s) signed",
            docs.size(),
            true,
            false,
            snackbarText,
            notificationText,
            connection
        );

        return sdoDocumentIds;
    }

    /**
     * Compute the hash of the document content, attach it to the document
     * and save it.
     *
     * @param secsignid the secsign id
     * @param document the selected document
     *
     * @throws PortalException on error
     */
    private final void attachDocumentHash(
        String secsignid,
        SdeDocument document,
        Connection connection
    ) throws
        PortalException
    {
        // A null document is ignored, so callers can pass optional documents.
        if (document == null) {
            return;
        }

        // open content
        final ContentStream contentStream = (ContentStream) this.contentOfDocument(
            this.findDocumentById(document.getId().longValue(), secsignid, connection),
            secsignid,
            null
        );

        final Digest dig = new Digest();

        // init digest
        try {
            // The entire content stream is fed into the digest. A read failure is reported as a
            // download error with code 1000002.
            dig.update(contentStream.getStream());
        }
        catch (final IOException ex) {
            throw new PortalException(
                "Could not download document:" + ex.getMessage(),
                1000002,
                ex
            );
        }

        // hash
        final byte[] hash = dig.digest();

        // generate hash signature pair
        final DocHashSig ds = new DocHashSig();
        ds.setDocumentId(document.getId());
        ds.setHash(new BinaryValue(hash));
        // The hash record is attached to the in-memory document as well, so the caller can read it
        // without another query.
        document.setDocHashSig(ds);

        // remember document and hash in database
        this.saveSignatures(secsignid, new DocHashSig[] { ds }, connection);
    }

    /**
     * Sign the documents at the id server and store the signed versions in
     * the folder. PDF documents are signed as a whole, other documents by
     * their hash.
     *
     * @param secsignid the secsign id
     * @param documents to be signed
     * @param hashes the hash records of the documents
     * @param queueElement collects the signed document ids to seal
     * @param folderId the id of the folder
     * @param remoteAddress requester ip address
     *
     * @throws PortalException on error
     */
    public void signWithPortal(
        final String secsignid,
        SignableDocument[] documents,
        final DocHashSig[] hashes,
        final Collection<Long> queueElement,
        Long folderId,
        final InetAddress remoteAddress,
        Connection connection
    ) throws
        PortalException
    {
        // check inputs
        if (documents == null || documents.length < 1) {
            // An empty or null input does nothing and does not contact the id server.
            return;
        }

        try {

            // get the portal user
            long userid = getUserIdBySecSignId(secsignid);
            // A non-positive user id makes the method return without signing and without an error.
            if (userid <= 0) {
                return;
            }

            // get secsign profile
            final SecPKIApiIntern api = this.secPkiContext.getSecPkiApi();

            // timeout in seconds to wait for card and pin
            final int signingDevices = 10;

            // get all hash request documents
            final List<String> names = new ArrayList<String>();
            final List<byte[]> docs = new ArrayList<byte[]>();
            final List<String> hashDocNames = new ArrayList<String>();
            final List<String> docsNameOnly = new ArrayList<String>();
            final List<String> docsOidOnly = new ArrayList<String>();
            final List<byte[]> docsHashOnly = new ArrayList<byte[]>();
            // byte[] keys are compared by identity, not content. A lookup only succeeds with the
            // same array object that was put, such as docBytes, which is also added to docs.
            final Map<byte[], Integer> hashIndex = new HashMap<byte[], Integer>();
            // Null entries are skipped. Each document goes either into the PDF lists or into the
            // hash lists, and the position in each list follows the order of the input.
            for (int i = 0; i < documents.length; i++) {
                if (documents[i] != null) {
                    // get next document
                    final SignableDocument doc = documents[i];
                    // PDFs are sent as whole files. Every other type is sent only as its hash with
                    // the hash algorithm OID and name.
                    if ("application/pdf".equals(
                        MimeDetector.detect(doc.getMimeType()))
                    )
                    {
                        // pdf document
                        final SdeDocument sdoDoc =
                            this.findDocumentById(
                                doc.getDocumentId().longValue(),
                                secsignid,
                                connection
                        );
                        final ContentStream cs = (ContentStream) this.contentOfDocument(
                            sdoDoc,
                            secsignid,
                            null
                        );

                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try{
                            // The copy is limited to the length the stream reports.
                            StreamUtils.copyLimited(
                                cs.getStream(),
                                baos,
                                cs.getSize()
                            );
                            // The stream is closed only when the copy succeeds.
                            cs.getStream().close();
                        }
                        catch (final IOException ex) {
                            throw new PortalException(
                                "Could not download document:" + ex.getMessage(),
                                1000002,
                                ex
                            );
                        }
                        final byte[] docBytes = baos.toByteArray();
                        docs.add(docBytes);
                        hashIndex.put(docBytes, Integer.valueOf(i));
                        names.add(sdoDoc.getName());
                    }
                    else {
                        // normal file, the hash is signed.
                        docsOidOnly.add(doc.getHashInfo().getAlgorithm().getOidString());
                        docsNameOnly.add(doc.getHashInfo().getName());
                        docsHashOnly.add(doc.getHash());
                        hashIndex.put(doc.getHash(), Integer.valueOf(i));
                        // The MIME type is kept per hash, in the same order, and is used as the
                        // name in the warning for a missing signature.
                        hashDocNames.add(doc.getMimeType());
                    }
                }
            }
            // Returns without a request when every entry was null.
            if (docsHashOnly.isEmpty() && docs.isEmpty()) {
                return;
            }

            // create store to collect signed documents
            final ContainerFactory factory = new PortalContainerFactory(this.secPkiContext, this);
            StoreContainer store = null;
            try {
                store = factory.create(null, null);
            }
            catch (final IOException ex) {
                throw new PortalException("Could not create the store container for a"
                        + " signed document: " + ex.getMessage(), ex);
            }

            // sign hashes
            if (!docsHashOnly.isEmpty()) {
                final ReqSignForPortal req = (ReqSignForPortal)
                    this.applyPinAuthentication(
                        new ReqSignForPortal()
                );

                // Both signing requests block on the server for up to signingDevices seconds while
                // the user presents the card and PIN.
                req.setWaitForCardAndPin(true);
                req.setWaitForCardAndPinTimeoutSeconds(signingDevices);
                req.setUserId((int) userid);
                // Hash signing uses format type 0. The PDF request below uses format type 3.
                req.setSignatureFormatType(0);
                req.setNumberOfDocments(docsHashOnly.size());
                req.setDocumentHashes(docsHashOnly.toArray(new byte[0][]));
                req.setDocumentHashNames(docsNameOnly.toArray(new String[] {}));
                req.setDocumentHashOidStrings(docsOidOnly.toArray(new String[] {}));

                SignForPortalResponse res = api.signForPortal(req);

                if (res.getStatusCode() != 0) {
                    // signing failed
                    Log.warn(res.getStatusMsg() + "(status=" + res.getStatusCode() + ")");

                    // remove prefix to description
                    String msg = res.getStatusMsg();
                    String[] params = new String[1];
                    if(msg.contains("SecSignerApiException:")) {
                        // Drops everything up to the prefix and one character after it. The prefix
                        // is 22 characters long, so 23 skips it plus the separator that follows,
                        // for example the space in "SecSignerApiException: PIN wrong".
                        params[0] = msg.substring(msg.indexOf("SecSignerApiException:") + 23);
                    }
                    else {
                        params[0] = msg;
                    }

                    // The trimmed text goes into params, while the exception message keeps the
                    // full status text.
                    throw new PortalException(msg, res.getStatusCode(), params, null);
                }

                // Signatures are expected in the same order as the hashes that were sent, so index
                // i also addresses docsHashOnly and hashDocNames.
                final byte[][] documentSignatures = res.getSignatures();
                if (documentSignatures != null) {

                    // remember changed records
                    DocHashSig[] signedHashes = new DocHashSig[documentSignatures.length];

                    for (int i = 0; i < documentSignatures.length; i++) {

                        DocHashSig next = null;

                        // A missing signature is only logged. Its slot in signedHashes stays null
                        // and is dropped when saved.
                        if (documentSignatures[i] == null) {
                            Log.warn("Could not sign document '" + hashDocNames.get(i) + "'");
                            continue;
                        }
                        else {
                            // parse documents
                            try {
                                // open the signed data object
                                final SignedDataWrapper d =
                                SignedDataParser.parse(
                                    documentSignatures[i],
                                    null,
                                    false
                                );

                                final byte[] digest = d.getDigest(0);

                                // check if returned hash is the same as the one required for signing
                                byte[] originalHash = docsHashOnly.get(i);
                                // The digest inside the signature is compared with the hash that
                                // was sent. The result is stored as the validity flag and does not
                                // stop storing.
                                final boolean hashIntegrity = Arrays.equals(digest, originalHash);

                                // remember signature data
                                Integer documentIndex = hashIndex.get(originalHash);
                                if (documentIndex != null && hashes != null) {
                                    next = hashes[documentIndex.intValue()];
                                    next.setValid(Boolean.valueOf(hashIntegrity));
                                    next.setSignature(d.getSignatureValue(0));
                                    final Certificate signer = d.getSignerCertificate(0);
                                    next.setSerialNumber(String.valueOf(signer.getSerialNumber().longValue()));
                                    next.setIssuer(signer.getIssuer().getDistinguishedName());
                                    next.setSubject(signer.getSubject().getDistinguishedName());
                                }
                            }
                            catch (final Exception ex) {
                                // could not verify.
                                Log.logException(ex);
                            }

                            // write resulting document to store
                            try{
                                String contentType =
                                    documents[i].getMimeType() + ".pkcs7";
                                store.beginDocument(contentType);
                                store.writeDocument(
                                    new BufferedInputStream(
                                        new ByteArrayInputStream(documentSignatures[i])),
                                    null);
                            }
                            catch (final IOException ex) {
                                Log.logException(ex);
                            }

                            // One document is stored per call, so docIds[0] is its new id.
                            long[] docIds = encryptAndStoreDocuments(
                                secsignid,
                                secsignid,
                                null,
                                null,
                                new DocumentContent[] {
                                    store.getDocumentContent()
                                },
                                false,
                                folderId,
                                null,
                                null,
                                remoteAddress,
                                connection
                            );

                            // Links the original hash record to its signed copy. It is only set
                            // when parsing succeeded.
                            if (next != null) {
                                next.setSignedDocumentId(Long.valueOf(docIds[0]));
                            }

                            // A new hash record is created for the stored signature document
                            // itself.
                            DocHashSig sigAndHash = new DocHashSig();
                            signedHashes[i] = sigAndHash;
                            sigAndHash.setDocumentId(
                                Long.valueOf(docIds[0]));
                            sigAndHash.setHash(
                                new BinaryValue(store.getDocumentHash())
                            );

                            // update document history
                            this.updateDocumentHistory(
                                docIds[0],
                                new Date(),
                                secsignid,
                                1,
                                "uploaded",
                                true,
                                connection
                            );
                        }
                    }

                    // Saved once after the loop. Null slots from skipped signatures are filtered
                    // out in saveSignatures.
                    this.saveSignatures(secsignid, signedHashes, connection);
                }
            }

            // sign PDF documents
            if (!docs.isEmpty()) {
                final ReqSignForPortal req = (ReqSignForPortal)
                    this.applyPinAuthentication(
                        new ReqSignForPortal()
                );

                req.setWaitForCardAndPin(true);
                req.setWaitForCardAndPinTimeoutSeconds(signingDevices);
                req.setUserId((int) userid);
                req.setSignatureFormatType(3);
                req.setNumberOfDocments(docs.size());
                req.setDocuments(docs.toArray(new byte[0][]));

                SignForPortalResponse res = api.signForPortal(req);

                if (res.getStatusCode() != 0) {
                    Log.warn(res.getStatusMsg() + "(status=" + res.getStatusCode() + ")");

                    // remove prefix to description
                    String msg = res.getStatusMsg();
                    String[] params = new String[1];
                    if(msg.contains("SecSignerApiException:")) {
                        params[0] = msg.substring(msg.indexOf("SecSignerApiException:") + 23);
                    }
                    else {
                        params[0] = msg;
                    }

                    throw new PortalException(msg, res.getStatusCode(), params, null);
                }

                // check if sealing is switched off for the user
                SecSignUser cachedUserSetting = this.accountCache.get(secsignid.toLowerCase());
                if (cachedUserSetting == null) {
                    cachedUserSetting = this.getUserDetail(secsignid, connection);
                }
                // Sealing is off, which gives 0, only when the flag is explicitly false. A null
                // flag counts as enabled, which gives 1.
                int signatureType = cachedUserSetting.getSealEnabled() != null
                    && !cachedUserSetting.getSealEnabled().booleanValue() ? 0 : 1;

                final byte[][] documentSignatures = res.getSignatures();
                // Signatures are expected in the order of docs, so docs.get(i) below returns the
                // same array object that was used as a key in hashIndex.
                if (documentSignatures != null) {

                    // remember changed records
                    DocHashSig[] signedHashes = new DocHashSig[documentSignatures.length];

                    for (int i = 0; i < documentSignatures.length; i++) {

                        if (documentSignatures[i] == null) {
                            Log.warn("Could not sign document '" + names.get(i) + "'");
                            continue;
                        }
                        else {

                            // parse
                            DocHashSig next = null;
                            try{
                                // open signature
                                final SignedDataWrapper d =
                                    SignedDataParser.parse(
                                        documentSignatures[i],
                                        null,
                                        false
                                );

                                // verify signature
                                final boolean ok = d.verify(
                                    0,
                                    null,
                                    null,
                                    false,
                                    true,
                                    null
                                );

                                // remember signature data
                                Integer idx = hashIndex.get(docs.get(i));
                                if (idx != null && hashes != null) {
                                    next = hashes[idx.intValue()];
                                    next.setValid(Boolean.valueOf(ok));
                                    next.setSignature(d.getSignatureValue(0));
                                    final Certificate signer = d.getSignerCertificate(0);
                                    next.setSerialNumber(String.valueOf(signer.getSerialNumber().longValue()));
                                    next.setIssuer(signer.getIssuer().getDistinguishedName());
                                    next.setSubject(signer.getSubject().getDistinguishedName());
                                }
                            }
                            catch (final Exception ex) {
                                Log.logException(ex, "Could not verify signed document");
                            }

                            // write resulting document to store
                            try{
                                String contentType =
                                    CssEscaper.escape(documents[i].getMimeType()) + "-signed.pdf";
                                store.beginDocument(contentType);
                                store.writeDocument(
                                    new BufferedInputStream(
                                        new ByteArraySource(documentSignatures[i])),
                                    null);
                            }
                            catch (final IOException ex) {
                                Log.logException(ex);
                            }

                            // store and get ids
                            long[] docIds = encryptAndStoreDocuments(
                                secsignid,
                                secsignid,
                                null,
                                null,
                                new DocumentContent[] {
                                    store.getDocumentContent()
                                },
                                false,
                                folderId,
                                null,
                                null,
                                remoteAddress,
                                connection
                            );

                            // update document history
                            this.updateDocumentHistory(
                                docIds[0],
                                new Date(),
                                secsignid,
                                1,
                                "uploaded",
                                true,
                                connection
                            );

                            signedHashes[i] = new DocHashSig();
                            signedHashes[i].setDocumentId(
                                Long.valueOf(docIds[0])
                            );
                            signedHashes[i].setHash(
                                new BinaryValue(store.getDocumentHash())
                            );

                            if (next != null) {
                                next.setSignedDocumentId(Long.valueOf(docIds[0]));
                            }

                            // Signed ids are added to queueElement only when sealing is switched
                            // off for the user and the original hash record was found.
                            if (signatureType == 0
                                && next != null
                            ) {
                                // put this signature to the queue
                                queueElement.add(next.getSignedDocumentId());
                                signedHashes[i].setSignedDocumentId(Long.valueOf(docIds[0]));
                            }
                        }
                    }

                    // Null slots from skipped signatures are removed by saveSignatures.
                    this.saveSignatures(secsignid, signedHashes, connection);
                }
            }

        }
        catch (final SecPKIApiException ex) {
            // API failures from either request end the whole batch. Documents stored before the
            // failure stay stored.
            Log.logException(ex);
            Log.error(
                "Error :"
                    + ex.getStatus()
                    + ": " +ex.getMessage()
            );
            throw new PortalException(
                ex.getStatus()+ ": " +ex.getMessage(),
                ex
            );
        }
    }

    /**
     * Save the given hash signature pairs to the database. Null entries are
     * skipped.
     *
     * @param secsignid the secsign id
     * @param sig the hash signature pairs
     */
    public void saveSignatures(
        final String secsignid,
        final DocHashSig[] sig,
        Connection connection
    ) throws
        PortalException
    {
        // check inputs
        if (sig == null || sig.length < 1) {
            // Null or empty input causes no database access.
            return;
        }

        final DocHashSigDao dao = new DocHashSigDao(
            this.getRequestContext(),
            null
        );
        try{
            // Copied into a mutable list, because the list from Arrays.asList does not support
            // removeIf.
            List<DocHashSig> sigs = new ArrayList<DocHashSig>(
                Arrays.asList(sig)
            );

            // Callers leave null slots for skipped signatures, and these are dropped here.
            sigs.removeIf(Objects::isNull);

            // If every entry was null, saveAll is not called.
            if (!sigs.isEmpty()) {
                dao.insertAll(sigs, connection);
            }
        }
        catch (final Exception ex) {
            throw new PortalException(
                "Cannot save document hashes or signatures: " + ex.getMessage(),
                ex
            );
        }
    }

    /**
     * Collect all digests of the given documents and store them to the
     * database. Documents without a digest are skipped.
     *
     * @param secsignid the secsign id
     * @param content array must contain a valid content of a document.
     *
     * @throws PortalException on error
     */
    protected final void collectAndSaveHashes(
        final String secsignid,
        final DocumentContent[] content,
        Connection connection
    ) throws
        PortalException
    {
        // check inputs
        if (content == null) {
            return;
        }

        final List<DocHashSig> l = new ArrayList<DocHashSig>();
        for (final DocumentContent c : content) {
            final DocHashSig ds = new DocHashSig();
            ds.setDocumentId(c.getDocumentId());
            // Only signable content with a non-null hash is collected. Everything else is skipped,
            // so the saved list can be shorter than the input.
            if (c instanceof SignableDocument) {
                byte[] hash = ((SignableDocument)c).getHash();
                if (hash != null) {
                    ds.setHash( new BinaryValue(hash) );
                    l.add(ds);
                }
            }
        }

        saveSignatures(secsignid, l.toArray(new DocHashSig[] {}), connection);
    }

    /**
     * Load portal user identified by secsignid together with the portal
     * options. Default options are created if none exist.
     *
     * @return the cached entry of the user
     */
    public SecSignUser getUserDetail(String secsignid, Connection connection) throws PortalException {

        // Only the first profile returned is used. If none is returned, ce stays null.
        SecSignUser[] ces = fetchProfilesFromIdServer(new String[] { secsignid });
        SecSignUser ce = null;
        if(ces!= null && ces.length> 0) {
                ce = ces[0];
        }

        PortalOptions opts = getPortalOptions(secsignid, connection);
        if(opts == null) {
                // Missing options are created with the defaults given here and language "en", then
                // attached to the entry.
                opts = createOrUpdatePortalOptions(secsignid, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, "en", connection);
        }
        ce.setPortalOptions(opts);

        return ce;
    }
}
