package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.OcspResp;
import welroren.bo.SecSignature;
import welroren.bo.SigExtData;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.SecSigExtData;
import welroren.secpki.bo.SecSigOcspResp;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * Service to add, check or retrieve a signature in/from document archive.
 */
public class SignatureService extends BaseDao<SecSignature> {

  // Evidence records which could be used recently to verify a signature with an expired algorithm.
  private byte[][] evidenceRecordCache;
  /**
   * Monitor for every read and write of evidenceRecordCache, all of which happen inside one
   * synchronized block in verifySigners. Concurrent verifications on the same instance therefore
   * cannot interleave the cache lookup, the repeated verification and the replacement of the cache
   * contents.
   */
  private Object cacheLockObject = new Object();

  /**
   * Both contexts go to the base class; every repository and service built inside this class's
   * methods is created from the same two contexts, so they all see the same request and database
   * context.
   */
  public SignatureService(RequestContext requestContext, DbContext dbContext) {
    super(requestContext, dbContext);
  }

  /**
   * Entity factory for the base class; the count probe and the insert used in insertSecSignature
   * operate on SecSignature objects.
   */
  @Override
  protected SecSignature newEntity() {
    return new SecSignature();
  }

  /**
   * Search in the data base for the SecPKI user ID which uses the given signature certificate.
   *
   * @param signatureCertificate
   * the X.509v3 signature certificate
   * @param id
   * The orgID
   *
   * @return the user ID
   */
  public Long findSignerUserId(Connection conn, byte[] signatureCertificate, int certificateTypeId, Long id)
    throws ConfigException, SQLException {
    // Search the user of the SecPKI certificate
    UserCertificate secPKICert = new UserCertificate();
    // The certificate bytes and the caller's type id are put on the entity first, CertUtil.a is
    // then applied to this filled entity, and only after that is getHashCertificate read for the
    // lookup, so this order must be kept.
    secPKICert.setCertificate(signatureCertificate);
    secPKICert.setCertificateTypeId(Long.valueOf(certificateTypeId));
    CertUtil.a(secPKICert);

    UserCertificateService userCertService = new UserCertificateService(requestContext, dbContext);

    UserCertificate[] secPKICerts;
    try {
      // The lookup is by certificate hash within the given orgID. A ConfigException with code 2 is
      // read as "no holder" and becomes a null result; a ConfigException with any other code is
      // passed to the caller unchanged.
      secPKICerts = userCertService.findByHash(secPKICert.getHashCertificate(), id, conn);
    }
    catch (ConfigException e) {
      if (e.getCode() == 2) {
        // no user is responsible for this certificate
        return null;
      }
      throw e;
    }

    // A certificate within SecPKI uniquely identifies the signer/holder.
    if (null != secPKICerts) {
      // Exactly one match yields that holder's user ID. Several matches break the rule that one
      // certificate identifies one holder and raise code 115. A null result or an empty array
      // falls through to the null return at the end.
      if (secPKICerts.length == 1) {
        return secPKICerts[0].getUserIdId();
      }
      else if (secPKICerts.length > 1) {
        throw new ConfigException(115,
                                  "Found " + secPKICerts.length + " signature certificates for a user within orgID " + id);
      }
    }

    return null;
  }

  /**
   * Validates and enriches a SecSignature, inserts it, then stores its OCSP responses and external
   * data. Signature, signature type and signed data type are mandatory (code 105); a missing
   * document only logs, so signature-only rows are allowed. If a row with the same signed-document
   * hash ID exists, nothing is stored: with treatExistingSigAsError the caller gets 4040,
   * otherwise the method returns normally, and both cases are audited. verifyDocumentSig relies on
   * the quiet return counting as success.
   */
  public void insertSecSignature(SecSignature secSignature, boolean treatExistingSigAsError, Long orgId, Connection conn)
    throws SQLException, ConfigException, QueryException, ValidationException2 {

    if (null == secSignature.getSignature()) throw new ConfigException(105, "missing signature in SecSignature in request");
    if (null == secSignature.getSignatureTypeId()) throw new ConfigException(105, "missing signature type in SecSignature in request");
    if (null == secSignature.getDocument()) {
      Log.info("No document given in insertSecSignature. Only the signature will be stored.");
    }
    if (null == secSignature.getSignedDataTypeId()) throw new ConfigException(105, "missing signed data type in SecSignature in request");

    // Check if there is already a signature with the same hash
    if (null == secSignature.getSignedDocHashId()) {
      // Without a hash ID no duplicate check is possible, so the signature is inserted even if an
      // identical one is already archived; verifyDocumentSig leaves the ID unset whenever the hash
      // tree did not return exactly one ID.
      Log.warn("Cannot check if a signature with the same hash already exists in table SecSignature"
          + " because no hash tree entry has been created for this signature.");
    }
    else {
      // The count probe carries only the signed-document hash ID; any count above zero is taken as
      // an existing signature, and the result decides between error, silent skip and insert.
      SecSignature secSig = new SecSignature();
      secSig.setSignedDocHashId(secSignature.getSignedDocHashId());
      boolean sameHashExists = 0L < count(secSig, conn);

      if (sameHashExists) {
        String msg = "A signature with the same hash already exists in table SecSignature.";

        if (treatExistingSigAsError) {
          Log.error(msg);
        }
        else {
          msg += " The signature will not be stored again.";
          Log.warn(msg);
        }

        // The audit entry is written before the decision to throw or return, so both the error
        // case and the silent skip leave a trace in the audit log.
        auditLog().a(conn, 3344L, msg, orgId);

        if (treatExistingSigAsError) throw new ConfigException(4040, msg);
        else return;
      }
    }

    // Get and set the signature date
    int signerNo = 0; // Get the signing time of the first signer.
    // The signature is parsed without external content and with false for the flag that
    // verifyDocumentSig and addSignatureTimestamps set for signature format 4; any parse problem
    // becomes a ConfigException before anything is written.
    SignedDataWrapper signedData;

    try {
      // parse the signature
      signedData = SignedDataParser.parse(secSignature.getSignature(), null, false);
    }
    catch (Exception e) {
      throw new ConfigException("Cannot parse signature : " + e);
    }

    // Get the signing time.
    Date signingTime;

    try {
      // Only signer 0 is consulted for the date. A signing time that cannot be read falls back to
      // the current time, so the insert goes on instead of failing for lack of a date.
      signingTime = signedData.getSigningTime(signerNo);
    }
    catch (Exception e) {
      // Use the current time.
      Log.warn("Cannot get signature time from PKCS#7 SignedData: " + e + ". Using current time instead.");
      signingTime = new Date();
    }

    secSignature.setDateCreated(signingTime);

    // A non-empty timestamp takes precedence over the date from the signature: its serial number
    // and its time are copied onto the entity. If it cannot be parsed, the earlier date stays and
    // the problem is only logged and audited with code 2620, not raised.
    if (null != secSignature.getTimestamp() && secSignature.getTimestamp().length > 0) {
      // Set the creation date using the time stamp
      try {
        TimeStampVerifier tspVerfier = new TimeStampVerifier(AsnParser.parse(secSignature.getTimestamp()));
        secSignature.setTimestampSerialNumber(Long.valueOf(tspVerfier.a()));
        Log.debug("Setting dateCreated of SecSignature according to time stamp.");
        secSignature.setDateCreated(tspVerfier.c());
      }
      catch (Exception e) {
        Log.warn("Cannot parse the timestamp in SecSignature. " + e);
        auditLog().a(conn, 2620L, "Cannot parse the timestamp in SecSignature. " + e, orgId);
      }
    }

    // Get the signer's name of the signature.
    secSignature.setSignerUserId((Long) null);
    secSignature.setSignerPersonId((Long) null);
    // Signer references are cleared before the lookup, so values already set on the passed entity
    // cannot survive when no SecPKI user matches the signer's certificate.
    Long signerUserId = null;

    try {
      X509Cert signerCert = signedData.findSignerCertificate(signerNo);
      String signerName = signerCert.getSubject().getDisplayString();
      Log.debug("SecSigner signature received from " + signerName);
      // Type 1 is passed as the certificate type id. Any exception in this block, including the
      // 115 that findSignerUserId raises for several holders, is audited with code 2630 and
      // rethrown as code 2005.
      signerUserId = findSignerUserId(conn, signerCert.getEncoded(), 1, secSignature.getOrgId());
      // The description becomes "subject, issuer", prefixed with the caller's description and a
      // space when one exists; for example a caller description "Invoice" with subject "A" and
      // issuer "CA" gives "Invoice A, CA".
      String signerInfo = signerName + ", " + signerCert.getIssuer().getDisplayString();
      if (secSignature.getDescription() != null) {
        signerInfo = secSignature.getDescription() + " " + signerInfo;
      }
      secSignature.setDescription(signerInfo);
    }
    catch (Exception e) {
      auditLog().a(conn, 2630, "SignedData cannot be parsed: " + e, signerUserId, "UserID", orgId);
      throw new ConfigException(2005, "The signed data cannot be parsed.", e);
    }

    secSignature.setSignerUserId(signerUserId);

    // With a known user, the person linked to that user ID is attached as signer; without a user
    // the signer stays unset and the row is still inserted.
    if (null != signerUserId) {
      UserIdRepository userIdRepo = new UserIdRepository(requestContext, dbContext);
      UserId userId = userIdRepo.findById(signerUserId, conn);
      PersonRepository personRepo = new PersonRepository(requestContext, dbContext);
      secSignature.setSigner(personRepo.findById(userId.getPersonId(), conn));
    }

    // The insert must come first: the audit message right after it and the mapping rows written by
    // the two store methods all read secSignature.getId().
    insert(secSignature, conn);
    auditLog().a(conn, 3000L, "Inserted SecSignature with ID " + secSignature.getId() + " into the archive.", orgId);

    // Store OCSP responses on data base, if available
    storeOcspResponses(secSignature, conn);

    // Store ext data on data base, if available
    storeSigExtData(secSignature, conn);
  }

  /**
   * Stores OCSP responses on data base, if available.
   */
  private final void storeOcspResponses(SecSignature secSignature, Connection conn)
    throws SQLException, ConfigException, QueryException, ValidationException2 {

    // Each response gets flag 0, is inserted only while it has no ID, and then receives one
    // mapping row to this signature. verifyDocumentSig hands the same OcspResp object to several
    // signatures when their response bytes are equal, so the second signature reuses the ID from
    // the first insert instead of storing the response again. A null list stores nothing.
    List responses = secSignature.getOcspResponses();
    if (responses != null) {
      OcspRespRepo ocspRepo = new OcspRespRepo(requestContext, dbContext);
      SecSigOcspRespRepo mapRepo = new SecSigOcspRespRepo(requestContext, dbContext);
      java.util.Iterator itor = responses.iterator();
      while (itor.hasNext()) {
        OcspResp ocsp = (OcspResp) itor.next();
        ocsp.setFlag(Long.valueOf(0L));
        if (ocsp.getId() == null) {
          ocspRepo.insert(ocsp, conn);
        }
        SecSigOcspResp mapEntry = new SecSigOcspResp();
        mapEntry.setOcspRespId(ocsp.getId());
        mapEntry.setSecSignatureId(secSignature.getId());
        mapRepo.insert(mapEntry, conn);
      }
    }
  }

  /**
   * Stores ext data on data base, if available.
   */
  private final void storeSigExtData(SecSignature secSignature, Connection conn)
    throws SQLException, ConfigException, QueryException {

    // Unlike OCSP responses, every external data entry is inserted as a new row and then mapped to
    // the signature by the ID obtained from that insert; a null list stores nothing.
    List data = secSignature.getExtData();
    if (data != null) {
      SigExtDataRepo dataRepo = new SigExtDataRepo(requestContext, dbContext);
      SecSigExtDataRepo mapRepo = new SecSigExtDataRepo(requestContext, dbContext);
      java.util.Iterator itor = data.iterator();
      while (itor.hasNext()) {
        SigExtData extData = (SigExtData) itor.next();
        dataRepo.insert(extData, conn);
        SecSigExtData mapEntry = new SecSigExtData();
        mapEntry.setSigExtDataId(extData.getId());
        mapEntry.setSecSignatureId(secSignature.getId());
        mapRepo.insert(mapEntry, conn);
      }
    }
  }

  /**
   * Checks the signers of one parsed signature and fills docSigCheckResult; failure is signalled
   * by exceptions, except missing workflow rights, which set the result invalid and return. Per
   * signer it checks integrity against embedded or supplied data, age, product suitability,
   * archive, content and signature timestamps, then the signer and attribute certificates, and
   * adds the material it used to the signature. A ConfigException in that main check is held until
   * every signer in range has run and licences are counted, so the augmented signature is complete
   * before the error leaves.
   */
  private final void verifySigners(SignedDataWrapper signedDataOrNull, byte[] secSigOrNull, String docDescriptionOrNull,
                                   byte[] docOrNull,
                                   byte[] docHashOrNull, DocHashCollection dhcOrNull,
                                   byte[] docArchiveHashOrNull,
                                   Date signatureDateOrNull,
                                   byte[] signatureTimeStampOrNull, byte[][] evidenceRecordsOrNull,
                                   byte[][] ocspResponsesOrNull, byte[][] extDataOrNull,
                                   Long orgId, X509Cert[] externalSignersCertsOrNull,
                                   Integer signerInfoIndexOrNull, Integer signatureTypeIdOrNull,
                                   Integer certificateStatusCheckingTypeIdOrNull,
                                   boolean ignoreSignatureEmbeddedOcspResponses,
                                   DocumentSigCheckResult docSigCheckResult,
                                   HashMap<CertBase, CertStatus> certStatusMap,
                                   long maxSignatureAgeSeconds, long futureTimeTolerance,
                                   String accessRightOrNull, String accessRightOrNull2, String[] accessRightArrayOrNull,
                                   boolean treatExistingSigAsError, boolean storeSigOnSuccess,
                                   boolean compareAttrCerts, boolean returnSignersCert,
                                   boolean returnSigners, boolean returnCompleteCrl,
                                   boolean requireQualifiedCert, boolean requirePrivateKeyInQualifiedSignatureCreationDevice,
                                   boolean requireNonRepudiationCert,
                                   boolean allowPseudonymCert, String requiredAdmissionProfessionOidOrNull,
                                   boolean allowEC,
                                   boolean enforceAlgorithmSuitability, boolean certsValidOnSigningTime,
                                   boolean enableEvidencePreservation, boolean insertTimestampIfMissing,
                                   boolean insertArchiveTimestamp, boolean ignoreFileDataIfDataInSignature, Connection conn)
    throws SQLException, ConfigException, ParameterException {

    Log.debug("Start signature verification.");

    // Calling getSignerCount up front turns an object that is not a usable signature into code
    // 4045 before any other work is done.
    if (null != signedDataOrNull) {
      try {
        signedDataOrNull.getSignerCount();
      }
      catch (Exception e) {
        throw new ConfigException(4045, "The signature to be checked is no signature. " + e.getMessage(), e);
      }
    }

    // Archive timestamps V3 cannot be put into XMLDSig signatures, so such a request fails before
    // any signer is checked.
    if (insertArchiveTimestamp && signedDataOrNull instanceof XmlDSigSignature) {
      throw new ConfigException(4045,
                                "The signature to be checked is an XMLDSig signature. "
                                + "Cannot insert an archive time stamp V3 into it.");
    }

    Date archiveTimestampDate = null;
    // firstSignerNo is the signer used whenever evidence records are validated; it is 0 unless the
    // caller asked for one particular signer info.
    int firstSignerNo = null == signerInfoIndexOrNull ? 0 : signerInfoIndexOrNull.intValue(); // first signer in signature to check

    // Caller-supplied evidence records are evaluated before the loop; the earliest archive
    // timestamp date they prove becomes the algorithm validity check date for all signers. A null
    // date means the records did not help and verification runs without one.
    if (null != evidenceRecordsOrNull) {
      archiveTimestampDate = getEvidenceValidationDate(evidenceRecordsOrNull, secSigOrNull, firstSignerNo, orgId, conn);
    }

    // Workflow rights are checked only when a single right or a right array is given; the process
    // right in accessRightOrNull is checked separately and does not use these slots.
    boolean checkAccessRights = null != accessRightOrNull2 || null != accessRightArrayOrNull;
    // Without an array numberOfRights is -1 and slot 0 holds the single right; with an array of
    // three rights there are three slots. A slot becomes true once any signer holds that right and
    // then stays true for the remaining signers.
    int numberOfRights = null == accessRightArrayOrNull ? -1 : accessRightArrayOrNull.length;
    boolean[] accessRightsOK = new boolean[Math.max(numberOfRights, 1)];

    // Get number of signatures in the signature.
    int numberOfSigners;

    try {
      // Without a parsed signature there are zero signers and the loop does not run; the method
      // then ends with code 112 after licence counting, unless the access-right step returns
      // first.
      numberOfSigners = null == signedDataOrNull ? 0 : signedDataOrNull.getSignerCount();
    }
    catch (Exception e) {
      throw new ConfigException("Cannot get number of signers: " + e);
    }

    // The range covers all signers, or only signerInfoIndexOrNull when given. Example: three
    // signers and index 1 check signer 1 alone, and result slots 0 and 2 stay null, which the
    // report code in verifyDocumentSig tolerates.
    int firstSigner = 0;
    int lastSigner = numberOfSigners - 1;

    if (null != signerInfoIndexOrNull) { // Only check the caller's signer info.
      firstSigner = signerInfoIndexOrNull;
      lastSigner = signerInfoIndexOrNull;
    }

    // These collections live across the whole signer loop: each signer's embedded OCSP responses
    // and CRLs are added before its checks and stay available to later signers and timestamp
    // checks. OCSP responses are keyed by certificate serial number, so a later response for the
    // same serial replaces the earlier one.
    Map ocspResponses = toOcspResponseMap(ocspResponsesOrNull);
    Hashtable crls = new Hashtable();
    TrustedCADao trustedCaRepo = new TrustedCADao(requestContext, dbContext);

    EvidenceCache evidenceCache = new EvidenceCache(requestContext, dbContext);
    HashTreeService hashTreeService = new HashTreeService(requestContext, dbContext);

    // Collects the signers' descriptions as "A and B" across iterations; the text appears in the
    // audit messages of failed timestamp checks.
    String emailPrefixAndSigners = null;

    // The result array is attached to the check result before the loop, so the caller sees partial
    // signer results even when the method throws.
    SignerCheckResult[] secSigCheckResults = new SignerCheckResult[numberOfSigners];
    docSigCheckResult.setSignerCertCheckResults((CertificateCheckResult[]) secSigCheckResults);

    // Exception which will be thrown after all signers have been checked.
    ConfigException configException = null;
    // Receives the content embedded in the signature when it is compared with the caller's data;
    // it is later used for archive timestamp checks and as input for the document archive hash.
    byte[] externalDocumentOrNull = null;

    for (int signerNo = firstSigner; signerNo <= lastSigner; signerNo++) {

      // Placeholder so the slot is filled even if this signer fails before its real result object
      // is built below.
      secSigCheckResults[signerNo] = new SignerCheckResult();

      List signerResultMessages = new ArrayList();
      X509Cert signersCert;
      String signerWithIssuerDesc;

      // Steps 1 to 4 and the preparation up to the deferring try block further down are not
      // covered by it: a ConfigException here leaves the method at once and later signers stay
      // unchecked.
      try {
        // 1. Get the signer's certificate.

        // Set externally received certificates.
        if (null != externalSignersCertsOrNull) {
          for (X509Cert signerCert : externalSignersCertsOrNull) {
            signedDataOrNull.addCertificate(signerCert);
          }
        }

        signersCert = signedDataOrNull.findSignerCertificate(signerNo);

        // A null certificate means it was neither embedded nor supplied; code 202 ends the whole
        // method immediately.
        if (null == signersCert) {
          throw new ConfigException(202,
                                    "Signature cannot be checked, because the signer's certificate was neither included nor was it supplied.");
        }

        // The "subject, SN=serial, issuer=issuer" text is used in messages, audit entries and the
        // user-ID lookup further down.
        signerWithIssuerDesc = signersCert.getSubject().getDisplayString() + ", SN=" + signersCert.getSerialNumber() + ", issuer=" + signersCert.getIssuer().getDisplayString();

        Log.debug("VERIFY SIGNATURE: " + signerNo + ". SignerInfo. Document was signed by '" + signerWithIssuerDesc + "'.");

        if (null == emailPrefixAndSigners) {
          emailPrefixAndSigners = signerWithIssuerDesc;
        }
        else {
          emailPrefixAndSigners += " and " + signerWithIssuerDesc;
        }
      }
      catch (ParseException e) {
        Log.error("VERIFY SIGNATURE: Cannot parse signature: " + e.toString());
        throw new ConfigException(2005, "Cannot parse signature: " + e.toString(), e);
      }

      // Supplying both document and document hash is rejected with 4032; since the check sits
      // inside the loop, it is not reached when there are no signers.
      if (null != docHashOrNull && null != docOrNull) {
        throw new ConfigException(4032, "Document and documentHash cannot be set at the same time.");
      }

      // 2. Get attribute certificate/s of the signature.
      ArrayList attrCerts = new ArrayList();
      try {
        // Attribute certificates found for this signer are kept; they are later validated after
        // the signer's own certificate and compared with the database when requested.
        attrCerts.addAll(signedDataOrNull.getAttributeCertificates(signersCert, signerNo));
      }
      catch (Exception ex) {
        throw new ConfigException("Cannot get attribute certificates of " + signerNo + ". signer: " + ex.toString(), ex);
      }
      // This signer's embedded OCSP responses and CRLs join the shared collections before any
      // check of this signer reads them.
      addOcspResponses(ocspResponses, signedDataOrNull.getOcspResponses(signerNo));
      addCrls(crls, signedDataOrNull.getCrls(signerNo));

      SignerCheckResult secSignatureCertStatus = VerifyHelper.b(signersCert, attrCerts);
      // The placeholder is replaced; the later steps and the finally block write into this object,
      // so it must exist before the deferring try block starts.
      secSigCheckResults[signerNo] = secSignatureCertStatus;

      if (signedDataOrNull instanceof XmlDSigSignature) {
        secSignatureCertStatus.j(((XmlDSigSignature) signedDataOrNull).z(signerNo));
      }

      // 3. Get signing time. In case of XMLDSig signature, get document name.
      Date signDate;
      try {
        // An exception while reading the signing time or document name ends the method; a null
        // signing time is allowed and falls back to the date passed in, which verifyDocumentSig
        // takes from PDF, TIFF or XML files.
        signDate = signedDataOrNull.getSigningTime(signerNo);
        secSignatureCertStatus.i(signedDataOrNull.getDocumentName(signerNo));
      }
      catch (Exception ex) {
        throw new ConfigException("Cannot get signing time or document's name of " + signerNo + ". signer: " + ex.toString(), ex);
      }

      // Maybe, it is not included in the signature itself but given extra.
      if (null == signDate) signDate = signatureDateOrNull;

      // Without any date the age checks are skipped, and the product and certificate checks below
      // receive a null date.
      if (null == signDate) {
        // Skip the check of the signature time.
        Log.warn("There is no signing time in the signature. Age cannot be checked.");
      }
      else {
        secSignatureCertStatus.g(signDate);
        Log.debug("VERIFY SIGNATURE: " + signerNo + ". SignerInfo. Document was signed at " + signDate + " according to the signer.");

        long nowTime = System.currentTimeMillis();
        // Age in whole seconds, negative for a signing time in the future. Example: signed 90 s
        // ahead of now gives -90; with a tolerance of 60, -90 + 60 is below zero and the signature
        // is rejected with 4042, while a tolerance of 120 accepts it with a warning.
        long ageInSeconds = (nowTime - signDate.getTime()) / 1000L;

        if (ageInSeconds < 0L) {
          // The signature is younger than now. Check if it is within the time tolerance.
          if (ageInSeconds + futureTimeTolerance < 0L) {
            throw new ConfigException(4042,
                                      "Signing time in the signature is " + signDate + ", but current time is only "
                                      + new Date(nowTime) + ". Even with the specified tolerance of "
                                      + futureTimeTolerance + " seconds, this signature is too far in the future.");
          }
          else {
            // Accept signature with a warning.
            Log.warn("Signing time in the signature is " + signDate + ", but current time is only "
                + new Date(nowTime) + ". Signature accepted anyway, because of the specified tolerance of "
                + futureTimeTolerance + " seconds.");
          }
        }

        // Check if younger than the configured time.
        if (maxSignatureAgeSeconds > 0L) {
          // A maximum of 0 or less turns the age limit off. A future-dated signature accepted
          // above has a negative age and so passes this limit. Example: maximum 3600 and age 4000
          // gives 4042 and ends the method.
          if (ageInSeconds > maxSignatureAgeSeconds) {
            throw new ConfigException(4042,
                                      "The signature is " + ageInSeconds + " seconds old. Maximum allowed age is "
                                      + maxSignatureAgeSeconds);
          }
          else {
            Log.debug("The signature is " + ageInSeconds + " seconds old. OK. Maximum allowed age is " + maxSignatureAgeSeconds);
          }
        }
      }

      // 4. Check if the signature creation product is still suitable.
      String productName = null;
      try {
        // Failure to read the product name is only logged; a null name is then handed to the
        // licence check below.
        productName = signedDataOrNull.getProductName(signerNo);
      }
      catch (Exception ex) {
        Log.error(ex);
        Log.warn("Cannot get the signature creation product name of " + signerNo + ". signer: " + ex.toString());
      }

      // The licence decides from product name, signing date and certsValidOnSigningTime whether
      // the creating product is still acceptable; a refusal is code 4046 and ends the method at
      // once.
      if (!requestContext.getLicence().isProductSuitable(productName, signDate, certsValidOnSigningTime)) {
        throw new ConfigException(4046, ErrorMessages.getMessage(40000001));
      }

      // Check signer's certificate
      boolean signersCertIsQualified = false;
      boolean signersCertIsExtendedValidation = false;
      ResponderKey issuerKey = new ResponderKey(signersCert.getIssuer(), null);

      // Get chain validator
      ChainContext chainContext;

      try {
        // The chain context of the organization is needed both for the context lookup below and
        // for the integrity verification; failing to obtain one ends the method.
        chainContext = requestContext.getChainValidator(conn).getChainContext(orgId, conn);
      }
      catch (Exception ex) {
        throw new ConfigException("Cannot get a certificate chain validator to validate the signer's certificate: "
            + ex, ex);
      }

      // The context found for the issuer sets the qualified and extended-validation flags. A
      // certificate recognised as a test certificate is given context 8 regardless of the lookup.
      // A null context, or no chain context at all, leaves both flags false.
      if (chainContext != null) { // get the signature context type
        Integer ctx = chainContext.a().b(issuerKey);
        if (signersCert.isMedisignTestCertificate()) {
          Log.warn("Signature certificate seems to be a Medisign TEST certificate.");
          ctx = 8;
        }
        if (null != ctx) {
          signersCertIsQualified = SigContext.a(ctx.intValue());
          signersCertIsExtendedValidation = SigContext.b(ctx.intValue());
        }
      }

      // OCSP-only checking applies when algorithm suitability is enforced, the issuer context is
      // not extended validation, and the certificate is qualified by itself or by its context.
      // Example: enforcement on, qualified, not extended validation gives true; with enforcement
      // off it is false in every case.
      boolean useOscpResponsesOnly = enforceAlgorithmSuitability && !signersCertIsExtendedValidation
                                     && (signersCert.isQualified() || signersCertIsQualified);

      // With returnSignersCert the encoded certificate, its digest and the identifier of the
      // digest algorithm go into the signer result for the caller.
      if (returnSignersCert) {
        byte[] signersCertData = signersCert.getEncoded();
        Digest certDigest = new Digest();
        certDigest.update(signersCertData);
        secSignatureCertStatus.b(certDigest.getHash());
        secSignatureCertStatus.f(AlgorithmOids.b(AlgorithmOids.eq).toString());
        secSignatureCertStatus.a(signersCertData);
      }

      // PDF signatures always ask for complete CRLs; because the parameter itself is changed, the
      // setting also holds for later signers and all timestamp checks of this call.
      returnCompleteCrl |= signedDataOrNull instanceof PdfSignature;

      int secOcspCacheTimelimit = requestContext.getConfig().getOcspCacheTimeLimit();
      // This validation context belongs to the signer's certificate; step 5 reuses it, and the
      // finally block reads its used OCSP responses and CRLs even after a failure.
      ValidationContext secSignatureCertValidation = new ValidationContext(signedDataOrNull, signerNo);
      secSignatureCertValidation.a(secOcspCacheTimelimit);
      secSignatureCertValidation.h(returnCompleteCrl);
      secSignatureCertValidation.d(requiredAdmissionProfessionOidOrNull);

      // Start values for the status and message the finally block writes into the signer result; a
      // successful certificate check sets 0, and a caught ConfigException replaces both with its
      // code and message.
      int returnedCertStatus = -1;
      String certMsg = null;

      try {
        try {
          // Embedded content, or the signature type EncryptionCodes.d, leads to the embedded-data
          // path; otherwise the signature is checked against the supplied document, hash or hash
          // collection.
          if (signedDataOrNull.isContentIncluded() || EncryptionCodes.d.equals(signatureTypeIdOrNull)) {
            // Verify signature with data embedded in SignedData.
            try {
              Log.debug("VERIFY SIGNATURE: Signature object includes document. Verify signature.");

              // Verification runs with the algorithm validity check date from the evidence
              // records; a false result is code 4032 and an expired algorithm goes to the outer
              // handler below.
              boolean signedDataIntegrity = signedDataOrNull.verify(signerNo, archiveTimestampDate, chainContext, useOscpResponsesOnly, false, null);

              if (!signedDataIntegrity) {
                // The given signature object does not match attached data.
                String msg = "Hash included in " + signerNo + ". SignerInfo does not match document. "
                           + "The signature from " + signerWithIssuerDesc + " for the document is therefore invalid.";
                signerResultMessages.add(msg);
                Log.error("VERIFY SIGNATURE: " + msg);
                auditLog().a(conn, 2628L, msg, orgId);
                throw new ConfigException(4032, msg);
              }
              secSignatureCertStatus.c(Boolean.valueOf(signedDataIntegrity));
            }
            catch (ParseException | IOException e) {
              throw new ConfigException(2005, "Cannot parse signature: " + e.toString(), e);
            }

            // Check if the externally supplied document or document hash fits to the document included in the signature.
            if (signedDataOrNull.isContentIncluded() && !EncryptionCodes.d.equals(signatureTypeIdOrNull)) {
              try {
                Log.debug("VERIFY SIGNATURE: Check whether external document belongs to the data included in the signature object.");
                externalDocumentOrNull = signedDataOrNull.getContent();
                boolean signatureIntegrity;

                if (ignoreFileDataIfDataInSignature) {
                  Log.info("Request specified to ignore supplied external document. Will not check against data in signature.");
                  signatureIntegrity = true;
                }
                else if (null != docHashOrNull) {
                  // The hash is computed with the digest of signer 0 regardless of which signer is
                  // being checked, then compared bytewise with the caller's hash.
                  DataTap hashTap = signedDataOrNull.createDigest(0);
                  hashTap.update(externalDocumentOrNull);
                  signatureIntegrity = Arrays.equals(docHashOrNull, hashTap.digest());
                }
                else if (null != docOrNull) {
                  // Compare directly.
                  signatureIntegrity = Arrays.equals(docOrNull, externalDocumentOrNull);
                }
                else {
                  Log.info("No external document supplied. Only data included in the signature have been checked.");
                  signatureIntegrity = true;
                }

                if (!signatureIntegrity) {
                  String msg = "External document does not match the data included in the signature object. Signature is not valid.";
                  signerResultMessages.add(msg);
                  Log.error("VERIFY SIGNATURE: " + msg);
                  auditLog().a(conn, 2628L, msg, orgId);
                  // A mismatch is audited and raised as 4030, which the per-signer handler holds
                  // back until all signers are checked.
                  throw new ConfigException(4030, msg);
                }
              }
              catch (ParseException e) {
                throw new ConfigException(2005, "Cannot parse signature: " + e.toString(), e);
              }
            }

            // For the encrypted type only a warning is recorded, since the relation between
            // document and signature could not be checked.
            if (EncryptionCodes.d.equals(signatureTypeIdOrNull)) {
              String msg = "Document is encrypted. Cannot verify whether document belongs to the signature object.";
              Log.warn("VERIFY SIGNATURE: " + msg);
              signerResultMessages.add(msg);
            }
            else {
              signerResultMessages.add("External document matches the data included in the signature object.");
            }
          }
          else { // Verify signature with external document.

            try {
              Log.debug("VERIFY SIGNATURE: Signature object does not include document. Verify signature of " + signerNo + ". signer and external document.");
              boolean signatureIntegrity = false;
              byte[] computeDigestOverThis = null;
              try {

                // A hash collection is asked for the hash made with the digest algorithm this
                // signer uses; if it has none for that algorithm, or the signature cannot be
                // parsed, the plain document hash is taken instead.
                if (null != dhcOrNull) {
                  try {
                    // Get signer's signature over the document.
                    String signersSignature = signedDataOrNull.createDigest(signerNo).getAlgorithm();
                    computeDigestOverThis = dhcOrNull.getHash(signersSignature);
                  }
                  catch (ParseException e) {
                    Log.error("Could not parse signature from document '" + docDescriptionOrNull + "': " + e);
                  }
                }

                if (null == computeDigestOverThis) {
                  computeDigestOverThis = docHashOrNull;
                }

                // Check the hash contained in the signature with the supplied hash.
                if (null != computeDigestOverThis) {
                  signatureIntegrity = signedDataOrNull.verifyHash(signerNo, computeDigestOverThis, archiveTimestampDate, useOscpResponsesOnly, null);
                }
                else if (null != docOrNull) {
                  // Hash external document and check then.
                  signatureIntegrity = signedDataOrNull.verify(signerNo, docOrNull, null, null, signedDataOrNull.getSigningTime(signerNo), archiveTimestampDate, useOscpResponsesOnly, null);
                }
                else {
                  throw new ConfigException(320,
                      "Neither the document nor its hash was supplied and the document is not included in the signature");
                }

                // Save the evidence records belonging to the signature to the data base
                if (requestContext.getConfig().isImportEvidenceRecords() && null != evidenceRecordsOrNull) {
                  int numberOfEvidenceRecords = evidenceRecordsOrNull.length;
                  int numberOfImports = 0;
                  for (int i = 0; i < numberOfEvidenceRecords; i++) {
                    try {
                      Log.debug("Importing evidence record [" + i + "] corresponding to verified signature.");
                      EvidenceRecord evidenceRecord = new EvidenceRecord(new ByteArrayInputStream(evidenceRecordsOrNull[i]));
                      hashTreeService.a(evidenceRecord, conn);
                      numberOfImports++;
                    }
                    catch (Exception e) {
                      String msg = null == e.getMessage() ? "" + e : e.getMessage();
                      Log.error("Hash tree [" + i + "] corresponding to verified signature could not be imported: " + msg);
                    }
                  }
                  if (numberOfImports > 0) {
                    Log.debug("Successfully imported " + numberOfImports + " evidence records corresponding to verified signature.");
                  }
                }
              }
              catch (AlgorithmExpiredException e1) {
                // Supplied evidence records do not help to verify the signature.
                if (null != evidenceRecordsOrNull) {
                  throw e1;
                }

                // Algorithm has expired. Check evidence records.
                synchronized (cacheLockObject) {
                  boolean archiveTimestampOK = false;

                  // Try with the cached evidence record
                  if (null != evidenceRecordCache) {
                    // Cached records are revalidated against this signature to obtain a fresh
                    // date; a further AlgorithmExpiredException only moves the search on to the
                    // database.
                    archiveTimestampDate = getEvidenceValidationDate(evidenceRecordCache, secSigOrNull, firstSignerNo, orgId, conn);
                    try {
                      if (null != computeDigestOverThis) {
                        signatureIntegrity = signedDataOrNull.verifyHash(signerNo, computeDigestOverThis, archiveTimestampDate, useOscpResponsesOnly, null);
                      }
                      else if (null != docOrNull) {
                        signatureIntegrity = signedDataOrNull.verify(signerNo, docOrNull, null, null, signedDataOrNull.getSigningTime(signerNo), archiveTimestampDate, useOscpResponsesOnly, null);
                      }
                      if (signatureIntegrity) {
                        secSigCheckResults[signerNo].a(evidenceRecordCache);
                        archiveTimestampOK = true;
                        Log.debug("Used cached evidence record(s) to verify signature.");
                      }
                    }
                    catch (AlgorithmExpiredException e2) {
                      Log.debug("Cached evidence record(s) cannot be used to verify signature.");
                    }
                  }

                  // Check evidence records stored in the data base
                  if (!archiveTimestampOK) {

                    try {
                      // Database record sets are tried one ID after another until one verifies;
                      // the winning set goes into the signer result and, through ArchiveHelper.b,
                      // into the cache for later signatures. Any other failure in this stage is
                      // logged and the fetch stage follows.
                      Long[] ids = hashTreeService.a(secSigOrNull, orgId, conn);
                      int numberOfIds = null == ids ? 0 : ids.length;
                      for (int i = 0; i < numberOfIds && !archiveTimestampOK; i++) {
                        Long ersId = ids[i];

                        if (null != ersId) {
                          byte[][] evidenceRecordsDB = evidenceCache.a(ersId, conn);

                          if (null != evidenceRecordsDB) {
                            archiveTimestampDate = getEvidenceValidationDate(evidenceRecordsDB, secSigOrNull, firstSignerNo, orgId, conn);

                            try {
                              if (null != computeDigestOverThis) {
                                signatureIntegrity = signedDataOrNull.verifyHash(signerNo, computeDigestOverThis, archiveTimestampDate, useOscpResponsesOnly, null);
                              }
                              else if (null != docOrNull) {
                                signatureIntegrity = signedDataOrNull.verify(signerNo, docOrNull, null, null, signedDataOrNull.getSigningTime(signerNo), archiveTimestampDate, useOscpResponsesOnly, null);
                              }

                              if (signatureIntegrity) {
                                // Put evidence records into the answer.
                                secSigCheckResults[signerNo].a(evidenceRecordsDB);
                                archiveTimestampOK = true;
                                // Put evidence records into cache -> faster for following signatures.
                                evidenceRecordCache = ArchiveHelper.b(evidenceRecordsDB);
                                int l = evidenceRecordsDB.length;
                                Log.debug("Used " + l + " cached evidence record" + (l > 1 ? "s" : "") + " to verify signature.");
                              }
                            }
                            catch (AlgorithmExpiredException e2) {
                              Log.debug("Evidence record(s) from table cannot be used to verify signature.");
                            }
                          }
                        }
                      }
                    }
                    catch (Exception e3) {
                      Log.error(e3);
                    }
                  }

                  // Try with a fetched evidence record.
                  if (!archiveTimestampOK) {
                    try {
                      // Last stage: a missing result or a non-zero status rethrows the original
                      // exception, which the outer handler reports as 4044 unless the PDF fallback
                      // succeeds. A successful fetch updates the signer result, the cache and,
                      // best effort, the cache table, then verifies once more.
                      TimeStampResult timeStampResult = fetchEvidenceRecord(secSigOrNull, orgId, conn);
                      int statusCode = null == timeStampResult ? -1 : timeStampResult.getStatusCode();

                      if (statusCode != 0) {
                        throw new Exception(null == timeStampResult ? "(reason unknown)" : timeStampResult.getStatusMsg(), e1);
                      }

                      byte[][] fetchedEvidenceRecords = timeStampResult.a();
                      archiveTimestampDate = getEvidenceValidationDate(fetchedEvidenceRecords, secSigOrNull, firstSignerNo, orgId, conn);
                      secSigCheckResults[signerNo].a(fetchedEvidenceRecords);
                      // Put evidence records into cache -> faster for following signatures.
                      evidenceRecordCache = ArchiveHelper.b(fetchedEvidenceRecords);

                      try {
                        evidenceCache.a(fetchedEvidenceRecords, timeStampResult.b(), conn);
                      }
                      catch (Exception e3) {
                        Log.error(e3, "VERIFY SIGNATURE: Could not insert evidence records into ERS cache table");
                      }
                    }
                    catch (Exception e2) {
                      String msg = "SignerInfo " + signerNo + " uses an expired algorithm: " + e1.getMessage()
                                 + " The signature from " + signerWithIssuerDesc + " for the document is invalid. "
                                 + "No evidence record could be found in the data base: " + e2;
                      Log.warn("VERIFY SIGNATURE: " + msg);
                      throw e1;
                    }

                    // This final verification is not wrapped, so another AlgorithmExpiredException
                    // goes straight to the outer handler.
                    if (null != computeDigestOverThis) {
                      // Verify signature using the archive timestamp corresponding to the signature.
                      signatureIntegrity = signedDataOrNull.verifyHash(signerNo, computeDigestOverThis, archiveTimestampDate, useOscpResponsesOnly, null);
                    }
                    else if (null != docOrNull) {
                      signatureIntegrity = signedDataOrNull.verify(signerNo, docOrNull, null, null, signedDataOrNull.getSigningTime(signerNo), archiveTimestampDate, useOscpResponsesOnly, null);
                    }
                  }
                }
              }

              // Put result into the signer's information
              secSigCheckResults[signerNo].c(Boolean.valueOf(signatureIntegrity));

              // A mismatch is audited and raised as 4032; the per-signer handler holds it back.
              if (!signatureIntegrity) {
                String msg = "Document does not belong to " + signerNo + ". SignerInfo. "
                           + "The signature from " + signerWithIssuerDesc + " for the document is invalid.";
                signerResultMessages.add(msg);
                Log.error("VERIFY SIGNATURE: " + msg);
                auditLog().a(conn, 2628L, msg, orgId);
                throw new ConfigException(4032, msg);
              }
            }
            catch (ParseException | IOException e) {
              throw new ConfigException(2005, "Cannot parse signature: " + e.toString(), e);
            }

            signerResultMessages.add("Hash included in signature matches document.");
          }
        }
        catch (AlgorithmExpiredException e1) {
          boolean archiveTimestampOK = false;
          // For a PDF document, try the evidence record over the PDF signature object.
          if (StringUtils.isPdf(secSigOrNull)) {
            try {
              byte[] pdfSignatureObject = new PdfSignature(secSigOrNull).aa(signerNo).getEncoded();
              TimeStampResult timeStampResult = fetchEvidenceRecord(pdfSignatureObject, orgId, conn);
              if ((null == timeStampResult ? -1 : timeStampResult.getStatusCode()) != 0) {
                throw new Exception(null == timeStampResult ? "(reason unknown)" : timeStampResult.getStatusMsg(), e1);
              }
              byte[][] fetchedEvidenceRecords = timeStampResult.a();
              archiveTimestampDate = getEvidenceValidationDate(fetchedEvidenceRecords, pdfSignatureObject, firstSignerNo, orgId, conn);
              secSigCheckResults[signerNo].a(fetchedEvidenceRecords);
              archiveTimestampOK = true;
            }
            catch (Exception e2) {
              Log.error("Could not compute hash over PDF signature object: " + e2);
            }
          }
          if (!archiveTimestampOK) {
            String msg = "SignerInfo " + signerNo + " uses an expired hash algorithm: " + e1.getMessage()
                       + " The signature from " + signerWithIssuerDesc + " for the document is invalid.";
            signerResultMessages.add(msg);
            Log.error("VERIFY SIGNATURE: " + msg);
            auditLog().a(conn, 2628L, msg, orgId);
            throw new ConfigException(4044, msg, e1);
          }
        }

        // Check the archive timestamps V3 of the signer.
        byte[] documentHashForCheck = docOrNull == null ? externalDocumentOrNull : docOrNull;
        if (null != signedDataOrNull) {
          List archiveTimeStampMessages = new ArrayList();

          TimestampToken[] archiveTimeStampTokens = signedDataOrNull.getArchiveTimestamps(signerNo);

          if (null != archiveTimeStampTokens) {
            ArrayList sigAlias = new ArrayList();

            for (int j = 0; j < archiveTimeStampTokens.length; j++) {
              TimestampToken archiveTimeStamp = archiveTimeStampTokens[j];

              if (null == documentHashForCheck) {
                String errMsg = "Cannot validate the archive time stamp V3 since the signed content is not available.";
                Log.warn(errMsg);
                docSigCheckResult.setCheckMessages((String[]) archiveTimeStampMessages.toArray(new String[0]));
                auditLog().a(conn, 2620L, "Verification of the archive timestamp V3 for the signature of "
                    + emailPrefixAndSigners + " failed since the signed content is not available", orgId);
                throw new ConfigException(4039, errMsg);
              }

              try {
                // Check hash index / ATSHashIndexV3
                Log.debug("Checking the hash index of an archive timestamp V3.");
                // The hash index is checked before the timestamp itself; a failed index means a
                // part of the signature present at stamping time was removed later, and gives
                // 4039.
                if (!signedDataOrNull.checkArchiveTimestampIndex(signerNo, j)) {
                  String indexErrMsg = "The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. "
                      + "That means a part of the signature that was present when the archive time stamp was applied "
                      + "has been removed since that time.";
                  Log.warn(indexErrMsg);
                  docSigCheckResult.setCheckMessages((String[]) archiveTimeStampMessages.toArray(new String[0]));
                  auditLog().a(conn, 2620L,
                      "Verification of the archive timestamp V3 for the signature of "
                      + emailPrefixAndSigners + " failed since its ATSHashIndexV3 is not valid", orgId);
                  throw new ConfigException(4039, indexErrMsg);
                }

                Log.debug("Checking an archive timestamp V3.");
                byte[] imprintOrNull = null;
                // The data to check comes from the signature for token j and the content, and no
                // separate imprint is passed; verification uses the current time, the
                // organization's chain context and the configured future tolerance.
                byte[] messageOrNull = signedDataOrNull.getArchiveTimestampData(j, documentHashForCheck, signerNo);
                TimeStampVerifier verifier = new TimeStampVerifier(archiveTimeStamp);
                ArrayList chain = new ArrayList();
                if (!verifier.a(imprintOrNull, messageOrNull, new Date(), requestContext.getChainValidator(conn).getChainContext(orgId, conn), archiveTimeStampMessages, sigAlias,
                    chain, null, requestContext.getConfig().getOversigTSPServerFutureTimetolerance(), false, useOscpResponsesOnly)) {
                  String msg = "Archive timestamp V3 is not valid.";
                  Log.warn(msg);
                  docSigCheckResult.setCheckMessages((String[]) archiveTimeStampMessages.toArray(new String[0]));
                  auditLog().a(conn, 2620L, "Verification of the archive timestamp V3 for the signature of " + emailPrefixAndSigners + " failed", orgId);
                  throw new ConfigException(4039, msg);
                }
                else {
                  Log.debug("Archive timestamp V3 is valid.");
                }
              }
              catch (ParseException e) {
                // Parse problems of the token give 2016; an IOException, reported as a chain
                // validator that is not ready, gives 302.
                throw new ConfigException(2016, "Cannot parse archive timestamp V3: " + e.toString(), e);
              }
              catch (IOException e) {
                throw new ConfigException(302,
                                          "Cannot verify archive timestamp V3. Chain validator ist not ready: " + e.getMessage(), e);
              }
            }
          }

          signerResultMessages.addAll(archiveTimeStampMessages);
        }

        // Externally supplied timestamp: signature timestamp if there is a signature, otherwise content timestamp.
        byte[] signatureTimeStamp4SignerOrNull = signedDataOrNull == null ? null : signatureTimeStampOrNull;
        byte[] signatureTimeStamp4SignatureOrNull = signedDataOrNull == null ? signatureTimeStampOrNull : null;

        // Get content timestamps
        LinkedList timeStampVerifiers = new LinkedList();
        if (null != signedDataOrNull) {
          // Content timestamps embedded for this signer are collected first; a caller-supplied
          // content timestamp is appended after them, and any unparsable token gives 2016.
          TimestampToken[] contentTimestampTokens = signedDataOrNull.getContentTimestamps(signerNo);

          if (null != contentTimestampTokens) {
            for (int j = 0, l = contentTimestampTokens.length; j < l; j++) {
              TimestampToken contentTimestampToken = contentTimestampTokens[j];
              try {
                timeStampVerifiers.add(new TimeStampVerifier(contentTimestampToken));
              }
              catch (ParseException e) {
                throw new ConfigException(2016, "Cannot parse content timestamp: " + e.toString(), e);
              }
            }
          }
        }

        if (null != signatureTimeStamp4SignatureOrNull) {
          try {
            timeStampVerifiers.add(new TimeStampVerifier(new ByteArrayInputStream(signatureTimeStamp4SignatureOrNull)));
          }
          catch (Exception e) {
            throw new ConfigException(2016, "Cannot parse external content timestamp: " + e.toString(), e);
          }
        }

        // Loop over content timestamps.
        List timeStampMessages = new ArrayList();
        ArrayList cts = new ArrayList();

        // Each content timestamp is verified against the embedded content, or else the supplied
        // document; the supplied hash serves as comparison value only when no document was given.
        // A failure is audited and raised as 4039.
        for (TimeStampVerifier tsVerifier4SignerOrNull : (LinkedList<TimeStampVerifier>) timeStampVerifiers) {
          try {
            Log.debug("Checking a content timestamp.");
            addOcspResponses(ocspResponses, tsVerifier4SignerOrNull.n());
            byte[] hash2cmp = null == docOrNull ? docHashOrNull : null;
            byte[] signedData = signedDataOrNull.isContentIncluded() ? signedDataOrNull.getSignedContent(signerNo) : docOrNull;

            // Verify the timestamp.
            ChainValidator valCtxRPDerivate = requestContext.getChainValidator(conn);
            List chain = new ArrayList();
            if (!tsVerifier4SignerOrNull.a(signedData, hash2cmp, new Date(), valCtxRPDerivate.getChainContext(orgId, conn),
                                           timeStampMessages, cts, chain, null, requestContext.getConfig().getOversigTSPServerFutureTimetolerance(), false, useOscpResponsesOnly)) {
              Log.warn("Content timestamp is not valid.");
              docSigCheckResult.setCheckMessages((String[]) timeStampMessages.toArray(new String[0]));
              auditLog().a(conn, 2620L, "Verification of the content timestamp for the signature of " + emailPrefixAndSigners + " failed", orgId);
              throw new ConfigException(4039, "Timestamp ist not valid.");
            }

            // Add ca certificates.
            for (CertBase crt : (List<CertBase>) chain) {
              try {
                signedDataOrNull.addCertificate(crt, signerNo);
              }
              catch (ParseException e) {
                Log.error(e, "Could not insert a CA certificate of the content time stamp into the verified signature");
              }
            }

            // Check certificate status of the timestamp's certificate.
            ValidationContext ctsValidation = new ValidationContext(tsVerifier4SignerOrNull.b());
            ctsValidation.h(returnCompleteCrl);
            ctsValidation.a(tsVerifier4SignerOrNull.c()); // Date: time stamp date
            ctsValidation.a(secOcspCacheTimelimit);
            ctsValidation.d(requireNonRepudiationCert);
            ctsValidation.e(true);
            ctsValidation.f(true);

            if (ignoreSignatureEmbeddedOcspResponses) {
              Log.debug("OCSP responses and CRLs embedded in the checked content timestamp will be ignored.");
            }
            else {
              // Put all OCSP responses contained in the checked signature into this validation object.
              ctsValidation.a(ocspResponses);

              // Put all CRLs contained in the checked signature into this validation object.
              ctsValidation.b(crls);
            }

            valCtxRPDerivate.validate(ctsValidation, true, certificateStatusCheckingTypeIdOrNull, null, orgId, conn);

            // CRLs used for the timestamp chain are parsed and added to this signer in the
            // signature; a null or unparsable entry is logged and skipped, so one bad CRL does not
            // fail the check.
            CrlEntry[] _crls = ctsValidation.h();
            LinkedList crlsArchiveAsLinkedList = new LinkedList();
            if (null != _crls) {
              Log.debug("Putting the used " + _crls.length + " CRLs for the content time stamp's certificate chain into the verified signature.");
              for (int k = 0; k < _crls.length; k++) {
                byte[] crl = _crls[k].f();
                if (null == crl) Log.warn("The CRL used for the check of the content time stamp's certificate chain is null and thus cannot be inserted into the checked signature.");
                else {
                  crlsArchiveAsLinkedList.add(crl);
                  try {
                    ASNObject asn = AsnParser.parse(crl);
                    signedDataOrNull.addCrl(new CrlHolder((ASNSequence) asn), signerNo);
                  }
                  catch (Exception e) {
                    Log.error(e, "Could not insert a CRL for the signature timestamp's certificate chain into the verified signature.");
                  }
                }
              }
            }

            OcspResponse[] ctsOcspResponses = ctsValidation.g();

            if (null != ctsOcspResponses) {
              Log.debug("Putting the received " + ctsOcspResponses.length + " OCSP responses for the content time stamp's certificate chain into the verified signature.");
              LinkedList lst = new LinkedList();

              for (int k = 0; k < ctsOcspResponses.length; k++) {
                OcspResponse ocsp = ctsOcspResponses[k];
                // Only OCSP responses that pass isOcspResponseUsable for the timestamp's
                // certificate are added to the signature.
                if (isOcspResponseUsable(signedDataOrNull, tsVerifier4SignerOrNull.b(), signerWithIssuerDesc, ocsp)) {
                  byte[] rspData = ocsp.getEncoded();
                  lst.add(rspData);
                  try {
                    signedDataOrNull.addOcspResponse(rspData, signerNo);
                  }
                  catch (Exception e) {
                    Log.error(e, "Could not insert an OCSP response for the signature timestamp's certificate chain into the verified signature");
                  }
                }
              }
            }

            Log.debug("Content timestamp is valid.");
          }
          catch (ParseException e) {
            throw new ConfigException(2016, "Cannot parse content timestamp: " + e.toString(), e);
          }
          catch (IOException e) {
            throw new ConfigException(302, "Cannot verify content timestamp. Chain validator ist not ready: " + e.getMessage(), e);
          }
        }

        signerResultMessages.addAll(timeStampMessages);

        // Check signature timestamps
        if (null != signedDataOrNull) {
          // Collect messages.
          ArrayList msgs = new ArrayList();
          // Signature timestamps: tsVerifiers and data2Tst are filled in step, so the nth verifier
          // is checked against the nth entry that removeFirst yields below. Any code that adds to
          // one list must add to the other at the same point.
          ArrayList cts2 = new ArrayList();
          LinkedList data2Tst = new LinkedList(); // the timestamped data for each timestamp to verify
          List<TimestampToken> stamps = signedDataOrNull.getTimestamps(signerNo);
          TimestampToken[] tokens = stamps.isEmpty() ? null : stamps.toArray(new TimestampToken[0]);

          LinkedList tsVerifiers = new LinkedList();
          if (null != tokens) {
            for (int j = 0, l = tokens.length; j < l; j++) {
              TimestampToken tst = tokens[j];
              try {
                tsVerifiers.add(new TimeStampVerifier(tst));
                // Each embedded token is paired with this signer's bytes to be timestamped; any
                // failure here is 2016 and held back.
                data2Tst.add(signedDataOrNull.getBytesToTimestamp(signerNo));
              }
              catch (Exception e) {
                throw new ConfigException(2016, "Cannot parse internal signature timestamp: " + e.toString(), e);
              }
            }
            secSigCheckResults[signerNo].b(true);
          }

          // Without embedded timestamps and with insertTimestampIfMissing, a new timestamp over
          // this signer's bytes is requested, added to the signature and then verified in the loop
          // below like the embedded ones.
          if (tsVerifiers.isEmpty()) {
            if (!insertTimestampIfMissing) {
              Log.debug("No timestamp found for this signer in the signature. Caller does not want one to be added.");
            }
            else {
              Log.info("No timestamp found for this signer in the signature. "
                  + "Will request a timestamp from the trustcenter and put it into the signature.");
              byte[] d2Tst;

              try {
                d2Tst = signedDataOrNull.getBytesToTimestamp(signerNo);
              }
              catch (Exception e1) {
                throw new ConfigException(2016,
                                          "Could not get the bytes to be timestamped from the verified signature: "
                                          + e1.getMessage(), e1);
              }
              data2Tst.add(d2Tst);

              TimestampToken tst;
              try {
                tst = requestTimestamp(d2Tst, (byte[]) null);
              }
              catch (IOException e) {
                throw new ConfigException(2016, "Could not request a signature timestamp: " + e.getMessage(), e);
              }

              try {
                tsVerifiers.add(new TimeStampVerifier(tst));
                signedDataOrNull.addTimestamp(tst, signerNo);
              }
              catch (Exception e2) {
                throw new ConfigException(2016,
                                          "Cannot insert the signature timestamp just received into the verified signature: "
                                          + e2.toString(), e2);
              }
            }
          }

          // An external signature timestamp is paired with the whole encoded signature rather than
          // this signer's bytes.
          if (null != signatureTimeStamp4SignerOrNull) {
            try {
              tsVerifiers.add(new TimeStampVerifier(new ByteArrayInputStream(signatureTimeStamp4SignerOrNull)));
              data2Tst.add(signedDataOrNull.getEncoded());
            }
            catch (Exception e) {
              throw new ConfigException(2016, "Cannot parse external signature timestamp: " + e.toString(), e);
            }
          }

          // Loop over signature timestamps.
          for (TimeStampVerifier tsVerifier4SignerOrNull : (LinkedList<TimeStampVerifier>) tsVerifiers) {
            byte[] data2Check = (byte[]) data2Tst.removeFirst();
            try {
              Log.debug("Checking a signature timestamp.");
              addOcspResponses(ocspResponses, tsVerifier4SignerOrNull.n());
              byte[] imprintOrNull = null;
              ChainValidator valCtxRPDerivate = requestContext.getChainValidator(conn);
              List trustStatus = null;
              List certs = new ArrayList();

              // Unlike content timestamps, a failing signature timestamp only adds messages and an
              // audit entry; the signer check goes on with the original signing date.
              if (!tsVerifier4SignerOrNull.a(data2Check, imprintOrNull, new Date(), valCtxRPDerivate.getChainContext(orgId, conn), msgs, cts2, certs, trustStatus, requestContext.getConfig().getOversigTSPServerFutureTimetolerance(), false, useOscpResponsesOnly)) {
                signerResultMessages.addAll(msgs);
                auditLog().a(conn, 2620L, "Verification of the signature timestamp for the signature of " + emailPrefixAndSigners + " failed", orgId);
                String msg = "Signature timestamp ist not valid and will be ignored.";
                Log.error(msg);
                signerResultMessages.add(msg);
              }
              else {
                // Add ca certificates.
                for (CertBase crt : (List<CertBase>) certs) {
                  try {
                    signedDataOrNull.addCertificate(crt, signerNo);
                  }
                  catch (ParseException e) {
                    Log.error(e, "Could not insert a CA certificate of the signature time stamp into the verified signature");
                  }
                }

                // Check certificate status of the timestamp's certificate.
                ValidationContext signatureTsValidation = new ValidationContext(tsVerifier4SignerOrNull.b());
                signatureTsValidation.h(returnCompleteCrl);
                signatureTsValidation.a(tsVerifier4SignerOrNull.c()); // Date: time stamp date
                signatureTsValidation.a(secOcspCacheTimelimit);
                signatureTsValidation.d(false);
                signatureTsValidation.e(true);
                signatureTsValidation.f(true);

                if (ignoreSignatureEmbeddedOcspResponses) {
                  Log.debug("OCSP responses and CRLs embedded in the checked signature timestamp will be ignored.");
                }
                else {
                  // Put all OCSP responses contained in the checked signature into this validation object.
                  signatureTsValidation.a(ocspResponses);

                  // Put all CRLs contained in the checked signature into this validation object.
                  signatureTsValidation.b(crls);
                }

                // A failed certificate check of the timestamp signer only causes the timestamp to be ignored.
                X509Cert[] signers = signedDataOrNull.getCertificates(signerNo);
                boolean hasException;
                try {
                  valCtxRPDerivate.validate(signatureTsValidation, true, certificateStatusCheckingTypeIdOrNull, signers, orgId, conn);
                  hasException = false;
                }
                catch (Exception ex) {
                  hasException = true;
                  auditLog().a(conn, 2620L, "Certificate check of the signer of the signature timestamp for the signature of " + emailPrefixAndSigners + " failed: " + ex.getMessage(), orgId);
                  Log.error(ex);
                  String msg = "Signature timestamp ist not valid (certificate chain validation or revocation check failed) and will be ignored.";
                  Log.error(msg);
                  signerResultMessages.add(msg);
                }

                if (!hasException) {
                  // As for content timestamps, the CRLs and usable OCSP responses of the timestamp
                  // chain are added to this signer in the signature, with failures logged per
                  // entry.
                  CrlEntry[] _crls = signatureTsValidation.h();
                  LinkedList crlsArchiveAsLinkedList = new LinkedList();
                  if (null != _crls) {
                    Log.debug("Putting the used " + _crls.length + " CRLs for the signature time stamp's certificate chain into the verified signature.");
                    for (int k = 0; k < _crls.length; k++) {
                      byte[] crl = _crls[k].f();
                      if (null == crl) Log.warn("The CRL used for the check of the signature time stamp's certificate chain is null and thus cannot be inserted into the checked signature.");
                      else {
                        crlsArchiveAsLinkedList.add(crl);
                        try {
                          ASNObject asn = AsnParser.parse(crl);
                          signedDataOrNull.addCrl(new CrlHolder((ASNSequence) asn), signerNo);
                        }
                        catch (Exception e) {
                          Log.error(e, "Could not insert a CRL for the signature timestamp's certificate chain into the verified signature.");
                        }
                      }
                    }
                  }

                  OcspResponse[] ocspResponses2 = signatureTsValidation.g();

                  if (null != ocspResponses2) {
                    Log.debug("Putting the received " + ocspResponses2.length + " OCSP responses for the signature time stamp's certificate chain into the verified signature.");
                    LinkedList lst = new LinkedList();

                    for (int k = 0; k < ocspResponses2.length; k++) {
                      OcspResponse ocsp = ocspResponses2[k];
                      if (isOcspResponseUsable(signedDataOrNull, tsVerifier4SignerOrNull.b(), signerWithIssuerDesc, ocsp)) {
                        byte[] rspData = ocsp.getEncoded();
                        lst.add(rspData);
                        try {
                          signedDataOrNull.addOcspResponse(rspData, signerNo);
                        }
                        catch (Exception e) {
                          Log.error(e, "Could not insert an OCSP response for the signature timestamp's certificate chain into the verified signature");
                        }
                      }
                    }
                  }
                  // Signature timestamp is valid -> check signer cert now for the time stamp time.
                  signDate = tsVerifier4SignerOrNull.c();

                  secSignatureCertStatus.a(true);
                  Log.debug("Signature timestamp is valid. Signing to check the validity of the signer's certificate for updated to the date of the timestamp: " + signDate);
                }
              }
            }
            catch (ParseException e) {
              throw new ConfigException(2016, "Cannot parse signature timestamp: " + e.toString(), e);
            }
            catch (IOException e) {
              throw new ConfigException(302, "Cannot verify signature timestamp. Chainvalidator ist not ready: " + e.getMessage(), e);
            }
            signerResultMessages.addAll(msgs);
          }
        }

        // 5. Check certificate status of the (signer's and attribute) certificate.
        List certificateList = new ArrayList();
        certificateList.add(signersCert);
        certificateList.addAll(attrCerts);
        AttrCert[] attributeCertificates = null;

        for (CertBase checkCert : (List<CertBase>) certificateList) {
          boolean isAttributeCert = checkCert instanceof AttrCert;
          ValidationContext currentValidationContext;
          // Attribute certificates get a fresh context with the signing date and the CRL setting;
          // the signer's certificate reuses the prepared context, now dated with signDate, which a
          // signature timestamp may have moved.
          if (isAttributeCert) {
            currentValidationContext = new ValidationContext(checkCert);
            currentValidationContext.h(returnCompleteCrl);
            currentValidationContext.a(signDate);
            currentValidationContext.a(secOcspCacheTimelimit);
          }
          else {
            currentValidationContext = secSignatureCertValidation;
            currentValidationContext.a(signDate);
          }

          currentValidationContext.d(requireNonRepudiationCert);
          currentValidationContext.e(allowPseudonymCert);
          currentValidationContext.f(allowEC);

          if (ignoreSignatureEmbeddedOcspResponses) {
            Log.debug("OCSP responses and CRLs embedded in the checked signature will be ignored.");
          }
          else {
            // Put all OCSP responses contained in the document into this validation object.
            currentValidationContext.a(ocspResponses);

            // Put all CRLs contained in the document into this validation object.
            currentValidationContext.b(crls);
          }

          // Take the results for the certificate, if it was already checked in this request.
          CertBase[] cachedCertChain = null;
          CertStatus certStatus = null;

          // A certificate already checked in this request, such as the same signer on another
          // document, is not validated again: its chain and OCSP responses from the earlier check
          // are loaded into the context and the status is taken as 0.
          if (null != certStatusMap) {
            certStatus = certStatusMap.get(checkCert);

            if (null != certStatus) {
              cachedCertChain = certStatus.f();
              currentValidationContext.a(cachedCertChain);
              byte[][] reusedOcspResponses = certStatus.a();

              if (null != reusedOcspResponses) {
                for (int i5 = 0, l = reusedOcspResponses.length; i5 < l; i5++) {
                  byte[] reusedOcspResponse = reusedOcspResponses[i5];
                  try {
                    currentValidationContext.a(new OcspResponse(reusedOcspResponse));
                  }
                  catch (ParseException e) {
                    throw new ConfigException("Cannot parse reused OCSP response: " + e, e);
                  }
                }
              }

              Log.debug("The " + (isAttributeCert ? "attribute " : "") + "certificate of " + signerWithIssuerDesc + ", "
                  + "used in the " + signerNo + ". SignerInfo, "
                  + "is trusted, because it was checked already in this request.");

              returnedCertStatus = 0;
            }
          }

          // Check the certificate, if it was not checked already in this request.
          if (certStatus == null) {
            ChainValidator chainValidator;
            try {
              Log.debug("Checking " + (isAttributeCert ? "attribute " : "signer's ") + "certificate of " + signerNo + ". SignerInfo.");
              Log.debug("Loading certificate validation settings for organization '" + OrgHierarchy.getShortName(orgId, conn) + "'");

              if (isAttributeCert) {
                chainValidator = requestContext.getChainValidator(conn);
                boolean checkSigners = true;
                X509Cert[] signerCerts = null;

                try {
                  signerCerts = signedDataOrNull.getCertificates(signerNo);
                }
                catch (ParseException ex) {
                  Log.error("Could not get the further certificates from the checked signature: " + ex.getMessage());
                }

                chainValidator.validate(currentValidationContext, checkSigners, certificateStatusCheckingTypeIdOrNull, signerCerts, orgId, conn);
                cachedCertChain = currentValidationContext.l();
              }
              else {
                chainValidator = requestContext.getChainValidator(conn);
                chainValidator.validateSigner(secSignatureCertValidation, archiveTimestampDate, chainContext, useOscpResponsesOnly, certificateStatusCheckingTypeIdOrNull, orgId, conn);
                cachedCertChain = secSignatureCertValidation.l();
              }

              CollectionUtils.merge(signerResultMessages, currentValidationContext.j());
              Log.debug("The " + (isAttributeCert ? "attribute " : "signer's ") + "certificate of " + signerWithIssuerDesc + ", "
                  + "used in the " + signerNo + ". SignerInfo is valid.");

              returnedCertStatus = 0;
              certStatus = new CertStatus();
              certStatus.a(cachedCertChain);
            }
            catch (ConfigException ex) {
              Log.warn("The certificate of " + signerWithIssuerDesc + ", used in the " + signerNo + ". SignerInfo is invalid.");
              CollectionUtils.merge(signerResultMessages, currentValidationContext.j());
              returnedCertStatus = ex.getCode();
              String addText = (isAttributeCert ? " attribute " : " signer's ") + "certificate of " + signerWithIssuerDesc + ", "
                  + "used in the " + signerNo + ". SignerInfo ";

              switch (returnedCertStatus) {
                case 305:
                case 306:
                case 307:
                case 309:
                case 310:
                case 311:
                case 313:
                case 314:
                case 318:
                  auditLog().a(conn, 2633L, "OCSP response for " + addText + "is not valid: " + ex.getMessage(), orgId);
                  break;
                case 308:
                  auditLog().a(conn, 2634L, addText + "is not valid according to OCSP response.", orgId);
                  break;
                case 317:
                  auditLog().a(conn, 2635L, addText + "is not valid according to CRL.", orgId);
                  break;
                default:
                  auditLog().a(conn, 2636L, "Verification of the" + addText + "failed: " + ex.getMessage(), orgId);
                  break;
              }

              throw new ConfigException(ex.getCode(), currentValidationContext.k(), ex);
            }

            // The certificate counts as qualified when it says so itself or when its issuer
            // context makes it qualified.
            certStatus.a(Boolean.valueOf(checkCert.isQualified() || signersCertIsQualified));

            // The root is taken as the last chain element; a missing or empty chain leaves it null
            // and the signature context of the status unset.
            CertBase rootCert = (cachedCertChain == null
                                 ? null
                                 : cachedCertChain.length < 1
                                 ? null
                                 : cachedCertChain[cachedCertChain.length - 1]);

            if (null != rootCert) {
              // The context comes from the validator, else from the trusted CA row for the root; a
              // value found in the database is stored back into the validator so later checks of
              // that root skip the query.
              Integer ctx = chainValidator.getSignatureContext(rootCert);
              if (null == ctx) { // try to get it from the data base
                TrustedCA rootCa = trustedCaRepo.findByCertificate(rootCert, conn);
                if (rootCa != null) {
                  ctx = rootCa.getContextId().intValue();
                  // store it for a further use in current chain validator
                  chainValidator.setSignatureContext(rootCert, ctx);
                }
              }
              certStatus.a(ctx);
              if (null == ctx) Log.debug("Unknown sig context for root cert. Issuer=" + rootCert.getIssuer().getDisplayString() + ", SN=" + rootCert.getSerialNumber());
            }
            else Log.debug("No root cert in check response. Cannot set signature context.");

            certStatus.c(currentValidationContext.m());
            certStatus.d(currentValidationContext.n());
            certStatus.b(secSignatureCertStatus.t());
          }

          // Put the CA certificates into the verified signature.
          if (null != cachedCertChain) {
            // CA certificates of the chain, checked now or taken from the cache, are added to this
            // signer; a failure to add one is logged and skipped.
            for (int i6 = 0; i6 < cachedCertChain.length; i6++) {
              CertBase crt = cachedCertChain[i6];
              try {
                signedDataOrNull.addCertificate(crt, signerNo);
              }
              catch (ParseException e) {
                Log.error(e, "Could not insert a CA certificate into the verified signature");
              }
            }
          }

          secSignatureCertStatus.a(certStatus.g());
          secSignatureCertStatus.a(certStatus.h());
          secSignatureCertStatus.b(Boolean.valueOf(signersCert.isFromCountry("CH")));
          secSignatureCertStatus.d(certStatus.i());
          secSignatureCertStatus.g(certStatus.j());
          secSignatureCertStatus.i(certStatus.k());
          int tSize = currentValidationContext.c() == null ? 0 : currentValidationContext.c().size();
          secSignatureCertStatus.h(0 < tSize);
          Boolean isQualifiedB = certStatus.h();
          // certStatus.h() must be non-null here; a null raises a NullPointerException, which is
          // not a ConfigException and so is not held back by the per-signer handler.
          Objects.requireNonNull(isQualifiedB, "secSignatureCertStatus.isQualified() is null in the middle of the signature check.");
          boolean isQualified = isQualifiedB;
          Log.debug("Signature certificate is " + (isQualified ? "" : "NOT ") + "qualified.");
          // A qualified certificate is required only on request (4043), and a qualified signature
          // creation device likewise (4047); both are held back like other signer errors.
          if (requireQualifiedCert && !isQualified) {
            throw new ConfigException(4043, "The certificate is not qualified as required.");
          }
          Log.debug("The private key of the signature certificate is " + (secSignatureCertStatus.t() ? "" : "NOT ") + " in a qualified signature creation device.");
          if (requirePrivateKeyInQualifiedSignatureCreationDevice && !secSignatureCertStatus.t()) {
            throw new ConfigException(4047, "The private key of the certificate is not on a qualified signature creation device as required.");
          }

          // Only for the signer's certificate: the attribute certificates expected for it are
          // loaded when comparison is requested, and the SecPKI user is resolved when user IDs or
          // rights are needed.
          if (!isAttributeCert) { // Check access right and collect info (user-id, name, ...)
            UserCertificateService userCertService = new UserCertificateService(requestContext, dbContext);

            // Get the linked attribute certificates
            if (compareAttrCerts) {
              try {
                attributeCertificates = userCertService.findAttributeCertificates(signersCert, conn);
              }
              catch (Exception ex) {
                throw new ConfigException("Could not retrieve the attribute certificates of the signer from the data base: " + ex, ex);
              }
            }

            if (returnSigners || null != accessRightOrNull || checkAccessRights) {
              // Get the User-ID of the signer's certificate and set it in the answer.
              if (!certStatus.e()) {

                // The user-ID lookup is skipped when certStatus.e() is true. Several user IDs for
                // one certificate give 115; none leaves the user unknown, which makes any
                // requested right check fail with 1013.
                Long[] signerUserIds = userCertService.findUserIds(signersCert, signerWithIssuerDesc, orgId, conn);
                if (null != signerUserIds) {

                  if (signerUserIds.length == 1) {
                    certStatus.a(signerUserIds[0]);
                  }
                  else if (signerUserIds.length > 1) { // more than one User-ID for one certificate
                    throw new ConfigException(115, "Found " + signerUserIds.length + " signer's certificate within orgID " + orgId);
                  }
                }
              }

              // The resolved user ID is returned to the caller as an Integer, or null when the
              // certificate has no SecPKI user.
              Long secPKIUserId = certStatus.d();
              secSignatureCertStatus.b(secPKIUserId == null ? null : Integer.valueOf(secPKIUserId.intValue()));

              // Check the process right, if requested.
              if (null != accessRightOrNull) {

                // The process right is checked against the resolved user; any failure, including
                // the missing user, is added to the messages, audited and rethrown with its code.
                try {
                  if (null == secPKIUserId) throw new ConfigException(1013, "Das Signaturzertifikat hat keine User-ID in SecPKI. Der Inhaber ist " + signerWithIssuerDesc);
                  userCertService.checkRight(secPKIUserId.intValue(), signerWithIssuerDesc, certStatus, accessRightOrNull, conn);
                }
                catch (ConfigException ex) {
                  String signerResultMessage = ex.getMessage();
                  signerResultMessages.add(signerResultMessage);
                  Log.error("VERIFY SIGNATURE data-process-check: " + signerResultMessage);
                  auditLog().a(conn, 2628L, signerResultMessage, orgId);
                  throw ex;
                }
              }

              // Check the workflow right(s), if requested.
              if (checkAccessRights) {

                try {
                  if (null == secPKIUserId) throw new ConfigException(1013, "Access rights cannot be checked, since the signature certificate does not have a user-ID in SecPKI. The holder of the certificate is " + signerWithIssuerDesc);
                  // Rights already granted through an earlier signer are not asked again. Any
                  // exception is audited and rewrapped into a new ConfigException with the same
                  // message.
                  if (numberOfRights < 0) { // Single access right.
                    if (!accessRightsOK[0]) accessRightsOK[0] =
                                            userCertService.hasRight(secPKIUserId.intValue(), signerWithIssuerDesc, null, accessRightOrNull2, conn);
                  }
                  // Many access rights. Check them all.
                  else {
                    for (int j6 = 0; j6 < numberOfRights; j6++) {
                      if (!accessRightsOK[j6]) accessRightsOK[j6] =
                                               userCertService.hasRight(secPKIUserId.intValue(), signerWithIssuerDesc, null, accessRightArrayOrNull[j6], conn);
                    }
                  }
                }
                catch (Exception ex) {
                  String msg = ex.getMessage();
                  signerResultMessages.add(msg);
                  Log.error("VERIFY SIGNATURE access-right-check: " + msg);
                  auditLog().a(conn, 2628L, msg, orgId);
                  throw new ConfigException(msg, ex);
                }
              }
            }
          }

          // Compare attribute certificate/s.
          if (compareAttrCerts) {
            // Each expected attribute certificate must appear in the signature with identical
            // encoding and is removed on a match, so duplicates must match separately. Example:
            // expected {A, B} and signature {A, B, C} leaves C and gives 203; expected {A, D}
            // gives 202 for D. If the database lists none, any attribute certificate in the
            // signature counts as extra.
            Log.debug("Comparing required attribute certificates in the signature.");
            List compAttrCerts = (List) attrCerts.clone();
            if (null != attributeCertificates) {
              for (int k = 0; k < attributeCertificates.length; k++) {
                AttrCert attrCert = attributeCertificates[k];
                boolean foundAttrCert = false;

                try {
                  byte[] attrCertAsArray = attrCert.getEncoded();

                  for (int m = 0; m < compAttrCerts.size(); m++) {
                    if (Arrays.equals(attrCertAsArray, ((CertBase) compAttrCerts.get(m)).getEncoded())) {
                      Log.debug("The required attribute certificate was found in the signature: " + attrCert.c());
                      foundAttrCert = true;
                      compAttrCerts.remove(m);
                      break;
                    }
                  }
                }
                catch (Exception e) {
                  throw new ConfigException("Failed to compare the required attribute certificates: " + e, e);
                }

                if (!foundAttrCert) {
                  throw new ConfigException(202,
                                            "The signature of " + signerWithIssuerDesc + " does not contain the required attribute certificate " + attrCert.c());
                }
              }
            }

            if (!compAttrCerts.isEmpty()) {
              throw new ConfigException(203,
                                        "There is an extra attribute certificate in the signature of " + signerWithIssuerDesc
                                        + ", which is not known in the data base: " + ((AttrCert) compAttrCerts.get(0)).c());
            }
          }

          // Put the used CRLs into the verified signature.
          CrlEntry[] _crls = currentValidationContext.h();
          LinkedList crlsArchiveAsLinkedList = new LinkedList();
          if (null != _crls) {
            Log.debug("Putting the used " + _crls.length + " CRLs for the signer's certificate chain into the verified signature.");
            for (int k = 0; k < _crls.length; k++) {
              byte[] crl = _crls[k].f();
              if (null == crl) Log.warn("The CRL used for the check of the signer's certificate chain is null and thus cannot be inserted into the checked signature.");
              else {
                crlsArchiveAsLinkedList.add(crl);
                try {
                  ASNObject asn = AsnParser.parse(crl);
                  signedDataOrNull.addCrl(new CrlHolder((ASNSequence) asn), signerNo);
                }
                catch (Exception e) {
                  Log.error(e, "Could not insert a CRL into the verified signature.");
                }
              }
            }
          }

          // Put all OCSP responses into the verified signature.
          OcspResponse[] ocspResponses2 = currentValidationContext.g();

          LinkedList tempList5 = new LinkedList();

          if (null != ocspResponses2) {
            Log.debug("Putting the received " + ocspResponses2.length + " OCSP responses for the signer's certificate chain into the verified signature.");

            for (int k5 = 0; k5 < ocspResponses2.length; k5++) {

              OcspResponse ocspResp = ocspResponses2[k5];
              if (isOcspResponseUsable(signedDataOrNull, signersCert, signerWithIssuerDesc, ocspResp)) {
                byte[] rspData = ocspResp.getEncoded();
                tempList5.add(rspData);
                try {
                  signedDataOrNull.addOcspResponse(rspData, signerNo);
                }
                catch (Exception e) {
                  Log.error(e, "Could not insert an OCSP response into the verified signature");
                }
              }
            }
          }

          certStatus.a((byte[][]) tempList5.toArray(new byte[0][]));

          // Collect the certificate status for reuse in further checks of this request.
          certStatusMap.put(checkCert, certStatus);

          // Log verification.
          Integer ctx = currentValidationContext.i();
          String msg1 = isAttributeCert ? "Attribute" : "Signed data and signer's";
          msg1 += " certificate (" + signerWithIssuerDesc + "), used in " + signerNo + ". SignerInfo of '"
          + docDescriptionOrNull + "' verified.";
          // The audit entry carries the certificate status check type of the context, or null when
          // none was set.
          auditLog().a(conn, 2624, msg1, ctx == null ? null : Long.valueOf(ctx.longValue()),
                "CertStatChkType", orgId);
        }

        // Insert an archive timestamp, if requested.
        if (insertArchiveTimestamp && signerNo == firstSigner) {
          Log.info(signedDataOrNull instanceof PdfSignature
              ? "Will request a time-stamp from the trustcenter and append a document time-stamp to the PDF document."
              : "Will request a time-stamp from the trustcenter and put an archive timestamp V3 into the CAdES signature.");

          ArchiveIndex atsHashIndex;
          byte[] d2AddStamp;

          // A hash index is built from the current signature and turned into the attribute data to
          // be stamped; d2AddStamp stays null, so requestTimestamp receives the index data in
          // place of plain bytes, as its contract for archive timestamps expects.
          try {
            atsHashIndex = signedDataOrNull.createArchiveIndex();
            d2AddStamp = null;
          }
          catch (Exception e) {
            throw new ConfigException(2016,
                                      "Could not create the hash index in preparation of an archive time stamp V3: "
                                      + e.getMessage(), e);
          }

          byte[] atsHashIndexAttr;
          try {
            atsHashIndexAttr = signedDataOrNull.getArchiveTimestampData(atsHashIndex, documentHashForCheck, signerNo);
          }
          catch (Exception e) {
            throw new ConfigException(2016,
                                      "Could not prepare the signature to request an archive timestamp V3 or document time-stamp: "
                                      + e.getMessage(), e);
          }

          // Request timestamp.
          TimestampToken timestamp4Signature;

          try {
            timestamp4Signature = requestTimestamp(d2AddStamp, atsHashIndexAttr);
          }
          catch (IOException e1) {
            throw new ConfigException(2016, "Could not request an archive timestamp V3: "
                                      + e1.getMessage(), e1);
          }

          // Put time stamp into the signature.
          try {
            // The index is attached to the token before insertion; the token is then re-parsed and
            // verified against the same data, and a failure is audited and raised as 4039.
            timestamp4Signature.setArchiveIndex(atsHashIndex);
            signedDataOrNull.addArchiveTimestamp(timestamp4Signature, signerNo);
          }
          catch (Exception e) {
            throw new ConfigException(2016,
                                      "Cannot insert the archive timestamp V3 just received into the verified signature: "
                                      + e.toString(), e);
          }

          // Verify the archive timestamp.
          boolean ok;

          try {
            TimeStampVerifier verifier2 = new TimeStampVerifier(new ByteArrayInputStream(timestamp4Signature.getEncoded()));
            List msgs2 = null;
            List cts3 = null;
            List chain2 = null;
            ArrayList certs2 = new ArrayList();
            ok = verifier2.a(d2AddStamp, atsHashIndexAttr, new Date(), requestContext.getChainValidator(conn).getChainContext(orgId, conn), msgs2,
                             cts3, certs2, chain2, requestContext.getConfig().getOversigTSPServerFutureTimetolerance(), false,
                             useOscpResponsesOnly);
          }
          catch (Exception e) {
            ok = false;
            Log.error(e, "Error during verification of the archive time stamp V3 just received");
          }

          if (!ok) {
            String errMsg = "Archive timestamp V3 just received is not valid.";
            Log.warn(errMsg);
            auditLog().a(conn, 2620L, "Verification of the archive timestamp V3 just received for the signature of " + emailPrefixAndSigners + " failed", orgId);
            throw new ConfigException(4039, errMsg);
          }
          else {
            Log.debug("Archive timestamp V3 just received is valid.");
          }
        }
      }
      catch (ConfigException ex) {
        // The exception is thrown after all signers have been checked.
        if (null == configException) {
          configException = ex;
          Log.warn("Error in " + signerNo + ". SignerInfo occured, but no exception will be thrown, before all other SignerInfos are checked. " + ex);
        }
        else {
          Log.warn("Error in " + signerNo + ". SignerInfo occured, but no exception thrown, since another SignerInfo exception is pending already. " + ex);
        }
        signerResultMessages.add(ex.toString());
        returnedCertStatus = ex.getCode();
        certMsg = ex.getLocalizedMessage();
      }
      finally {
        // Fill in the information of the signer's check result.
        StringBuilder builder = new StringBuilder();
        for (String message : (List<String>) signerResultMessages) {
          builder.append(message).append("\n");
        }
        secSignatureCertStatus.a(returnedCertStatus);
        secSignatureCertStatus.e(certMsg);
        secSignatureCertStatus.h(builder.toString());
        Integer certStatCheckType = secSignatureCertValidation.i();
        if (null != certStatCheckType) {
          secSignatureCertStatus.b(certStatCheckType.intValue());
        }
        OcspResponse[] usedOcspResponses = secSignatureCertValidation.g();
        if (null != usedOcspResponses && usedOcspResponses.length > 0) {
          OcspResponse firstOcspResponse = usedOcspResponses[0];
          Date ocspDate = firstOcspResponse.getProducedAt();
          if (null != ocspDate) {
            secSignatureCertStatus.c(ocspDate);
          }
          Integer revocationReason = firstOcspResponse.getRevocationReason();
          if (null != revocationReason) {
            secSignatureCertStatus.g(RevocationReasons.b(revocationReason.intValue()));
          }
          secSignatureCertStatus.c(firstOcspResponse.getEncoded());
        }
        CrlEntry[] usedCrls = secSignatureCertValidation.h();
        if (null != usedCrls && usedCrls.length > 0) {
          CrlEntry firstCrl = usedCrls[0];
          secSignatureCertStatus.d(firstCrl.f());
          secSignatureCertStatus.d(firstCrl.a());
          secSignatureCertStatus.e(firstCrl.b());
          secSignatureCertStatus.f(firstCrl.c());
          secSignatureCertStatus.c(firstCrl.d());
          Long crlRevocationReason = firstCrl.e();
          if (null != crlRevocationReason) {
            secSignatureCertStatus.g(RevocationReasons.b(crlRevocationReason.intValue()));
          }
        }
      }

      if (signedDataOrNull instanceof PdfSignature) {
        Boolean checkFlag = secSigCheckResults[signerNo].ac();
        VerifyHelper.a((PdfSignature) signedDataOrNull, secSignatureCertStatus, signerNo, checkFlag == null ? false : checkFlag.booleanValue());
      }
    } // end of loop over signers

    // Count licences.
    try {
      // Licences are consumed after the loop even when a signer failed: a PDF counts with the
      // value of its i().a(), any other signature counts 1. Exhausted licences become
      // ParameterException 15, which leaves before any held-back signer error.
      LicenceManager manager = LicenceManager.getInstance();
      int count;

      if (signedDataOrNull instanceof PdfSignature) {
        count = ((PdfSignature) signedDataOrNull).i().a();
      }
      else {
        count = 1;
      }

      manager.consume(count);
      manager.logUsage();
    }
    catch (LicenceExhaustedException e) {
      Log.error(e);
      throw new ParameterException(15, false,
                                   "Could not verify the signature due to a license problem: " + e.getMessage());
    }

    // Now throwing the exception (if any) which was raised before. The exception had to be raised here,
    // to insert collected information (OCSP Responses, CRLs, ...) into the signature before the error aborts the method.
    if (null != configException) {
      throw configException;
    }

    List docSigCheckMessages = new ArrayList();
    // Each right must be held by at least one signer. Example: rights {X, Y}, signer 1 holds X and
    // signer 2 holds Y, so both slots are true; if nobody holds Y the result is set invalid with a
    // message and the method returns without an exception and without archiving.
    if (checkAccessRights) { // In case of more than one access-rights, at least one signer must have each of them.
      for (int l = 0; l < accessRightsOK.length; l++) {
        if (!accessRightsOK[l]) {
          String errMsg = "No signer has required access right '" + (numberOfRights < 0 ? accessRightOrNull2 : accessRightArrayOrNull[l]) + "'.";
          Log.debug("VERIFY SIGNATURE: " + errMsg);
          docSigCheckMessages.add(errMsg);
          docSigCheckResult.setCheckMessages((String[]) docSigCheckMessages.toArray(new String[0]));
          docSigCheckResult.setValid(false);
          return;
        }
      }
    }

    // With no signer at all, for example when no signature was supplied, the result is code 112
    // even though no check failed.
    if (numberOfSigners < 1) {
      throw new ConfigException(112, "No signature was supplied, so no signer could be checked.");
    }

    Log.debug("VERIFY SIGNATURE: Signatures of all signers are valid. All checks passed.");
    docSigCheckMessages.add("Signatures of all signers are valid. All checks passed.");
    docSigCheckResult.setCheckMessages((String[]) docSigCheckMessages.toArray(new String[0]));
    docSigCheckResult.setValid(true);
    // Put the signature into the result that has been checked and may have been updated with new OCSP responses and/or CA certificate(s).
    try {
      // The possibly augmented signature is returned to the caller; an encoding failure is only
      // logged, so the result stays valid without it.
      docSigCheckResult.setAugmentedSignature(signedDataOrNull.getEncoded());
    }
    catch (Exception e) {
      Log.error(e, "Could not put the updated verified signature containing OCSP responses and/or CA certificate into the response message to the caller");
    }

    if (!requestContext.getConfig().isBuildTreeAtVerifyUnset()) {
      Log.warn("Option 'secappserver.hasharchive.buildtreeatverify' is no longer supported.");
    }

    // Skipping evidence preservation needs the licence option; otherwise code 15 reaches the
    // caller although the result was already marked valid.
    if (!enableEvidencePreservation
        && !requestContext.getLicence().isEvidencePreservationOptional()) {
      throw new ConfigException(15, "Licence missing for disabling signature evidence preservation.");
    }

    if (enableEvidencePreservation) {
      // Unless the caller gave one, the document archive hash is computed from the supplied
      // document, else from the embedded content; with neither it stays null.
      if (null == docArchiveHashOrNull && (null != docOrNull || null != externalDocumentOrNull)) {
        Digest digest = new Digest();
        digest.update(docOrNull != null ? docOrNull : externalDocumentOrNull);
        docArchiveHashOrNull = digest.getHash();
      }

      // Hashes over the OCSP responses and the external data
      byte[][] dataHashes = null;
      LinkedList dataHashesAsList = new LinkedList();

      // Hashes cover each signer result's j() bytes and each non-empty external data item; an
      // empty list leaves dataHashes null.
      for (SignerCheckResult signer : secSigCheckResults) {
        byte[] as = signer == null ? null : signer.j();
        if (as != null) {
          Digest digest = new Digest();
          digest.update(as);
          dataHashesAsList.add(digest.getHash());
        }
      }

      if (null != extDataOrNull) {
        for (byte[] data : extDataOrNull) {
          if (data != null && data.length > 0) {
            Digest digest = new Digest();
            digest.update(data);
            dataHashesAsList.add(digest.getHash());
          }
        }
      }

      if (!dataHashesAsList.isEmpty()) dataHashes = (byte[][]) dataHashesAsList.toArray(new byte[0][]);
      // Get the hash of the timestamp to be stored with the signature in the data base.
      byte[] timeStampHash = null;

      // A caller-supplied timestamp is hashed so it can be stored with the signature in the hash
      // tree.
      if (null != signatureTimeStampOrNull) {
        Digest digest = new Digest();
        digest.update(signatureTimeStampOrNull);
        timeStampHash = digest.getHash();
      }

      try {
        // Store the signature in the tree and get the corresponding link IDs.
        long[] idsOrNull = hashTreeService.a(secSigOrNull, signedDataOrNull instanceof XmlDSigSignature, docArchiveHashOrNull, dataHashes,
                                             timeStampHash, treatExistingSigAsError, orgId, storeSigOnSuccess, conn, true);
        // Put the hash over the augmented signature into the hash tree.
        byte[] augmentedSignature = docSigCheckResult.getAugmentedSignature();
        // The augmented signature, which may differ from the input after the additions above, is
        // hashed and added to the hash tree separately from the input.
        if (null != augmentedSignature) {
          Digest augmentedSignatureDigest = new Digest();
          augmentedSignatureDigest.update(augmentedSignature);
          byte[] hash4aug = augmentedSignatureDigest.getHash();
          Log.debug("Putting the hash over the augmented signature into the hash tree: " + FingerprintFormatter.format(hash4aug));
          hashTreeService.a(hash4aug, orgId, 11L, conn);
        }
        // A single ID is also returned as the signed-document hash ID, which verifyDocumentSig
        // stores in the SecSignature and insertSecSignature then uses for its duplicate check.
        if (null != idsOrNull && idsOrNull.length == 1) {
          docSigCheckResult.setSignedDocHashId(idsOrNull[0]);
        }
        if (null != idsOrNull && idsOrNull.length > 0) {
          Long[] h = new Long[idsOrNull.length];
          for (int n = 0; n < idsOrNull.length; n++) {
            h[n] = Long.valueOf(idsOrNull[n]);
          }
          docSigCheckResult.setSignedDocHashIds(h);
        }
        // The archive hash is taken over the raw input signature, not the augmented one.
        if (null != secSigOrNull) {
          Digest x = new Digest();
          x.update(secSigOrNull);
          docSigCheckResult.setArchiveHash(x.getHash());
          docSigCheckResult.setDocumentArchiveHash(docArchiveHashOrNull);
        }
      }
      catch (ConfigException e) {
        // Archive failures keep their code but get a message that points to the signature archive.
        throw new ConfigException(e.getCode(), "Could not store the signature hash in the signature archive: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Filters OCSP responses before they are written into a signature. Only PDF signatures are
   * filtered: a response whose thisUpdate lies after the checked certificate's validNotAfter is
   * left out, because PDF viewers would call it expired, as the log message states. Example: a
   * certificate that ends at the end of a month and a response produced a day later is dropped.
   * For other signature types every response is accepted.
   */
  private static boolean isOcspResponseUsable(SignedDataWrapper signedDataOrNull, X509Cert certOrNull2Check,
                                              String signerWithIssuerDescriptionOrStringNull, OcspResponse ocspResp) {

    // Do not put such OCSP responses into a PDF signature which are invalid according to Acrobat's rules.
    if (signedDataOrNull instanceof PdfSignature) {
      Date thisUpdate = ocspResp.getThisUpdate();
      Date validNotAfter = certOrNull2Check.getValidNotAfter();

      if (null != thisUpdate && thisUpdate.after(validNotAfter)) {

        Log.warn("Will not put the received OCSP response into the verified PAdES signature of '"
            + signerWithIssuerDescriptionOrStringNull + "' since "
            + "thisUpdate of the OCSP response is " + thisUpdate + " "
            + "which is after the validNotAfter " + validNotAfter + " "
            + "of the checked certificate. Adobe's Acrobat would falsely claim that such OCSP response is 'expired'.");

        return false;
      }
    }

    return true;
  }

  private final TimeStampResult fetchEvidenceRecord(byte[] signedDataBytes, Long orgId, Connection conn)
    throws SQLException {

    // Hashes the given bytes with the default Digest, puts the hash into a TimeStampRequest and
    // asks the hash tree service for matching evidence; the result is returned unchanged, and
    // callers treat a null result or a non-zero status as failure.
    HashTreeService hashTreeService = new HashTreeService(requestContext, dbContext);

    TimeStampRequest request = new TimeStampRequest();
    Digest x = new Digest();
    x.update(signedDataBytes);
    request.a(x.getHash());

    return hashTreeService.a(request, orgId, conn);
  }

  private final Date getEvidenceValidationDate(byte[][] evidenceRecords, byte[] signedDataBytesOrNull, int signerNo,
                                               Long orgId, Connection conn) {
    // Validates the records against the signature bytes for one signer and returns the earliest
    // archive timestamp date among the results. Empty input, a null validation result or any
    // exception yields null, which callers treat as "no date".
    Date archiveTimestampDate = null;

    try {
      int numberOfEvidenceRecords = evidenceRecords.length;
      if (numberOfEvidenceRecords > 0) {
        EvidenceRecord[] er = new EvidenceRecord[numberOfEvidenceRecords];

        for (int j = 0; j < numberOfEvidenceRecords; j++) {
          er[j] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[j]));
        }

        ArrayList errMsgs = new ArrayList();
        EvidenceRecordResult[] ers = EvidenceRecord.a(er, signedDataBytesOrNull, signerNo, null, null, null,
                                                      null, requestContext.getChainValidator(conn).getChainContext(orgId, conn),
                                                      requestContext.getConfig().getOversigTSPServerFutureTimetolerance(), errMsgs);
        if (null == ers) {
          Log.error("Evidence record" + (numberOfEvidenceRecords > 1 ? "s are" : "is") + " not sufficient for signature validation.");
        }
        else {
          // Find the earliest archive timestamp date.
          archiveTimestampDate = new Date();

          for (int j = 0; j < numberOfEvidenceRecords; j++) {
            Date archiveTimestampDate2 = ers[j].g();
            if (null != archiveTimestampDate2 && archiveTimestampDate2.before(archiveTimestampDate)) {
              archiveTimestampDate = archiveTimestampDate2;
            }
          }

          Log.info("Evidence record" + (numberOfEvidenceRecords > 1 ? "s" : "") + " validate signature. "
              + "Setting the algorithm validity check date for the signature to "
              + "the date of the first archive timestamp: " + archiveTimestampDate);
        }
      }
    }
    catch (Exception e2) {
      Log.error(e2, "Failed to validate the signature using the evidence record");
    }

    return archiveTimestampDate;
  }

  public static Map<BigInteger, OcspResponse> toOcspResponseMap(byte[][] ocspResponsesOrNull) throws ConfigException {

    // Builds a Hashtable keyed by the serial number in each response's first single response; a
    // null input gives an empty map.
    Hashtable ocspResponses = new Hashtable();

    if (null != ocspResponsesOrNull) {
      addOcspResponses(ocspResponses, ocspResponsesOrNull);
    }

    return ocspResponses;
  }

  private static void addOcspResponses(Map<BigInteger, OcspResponse> ocspResponsesAsMap2Fill, byte[][] ocspRessponsesOrNull2Add)
    throws ConfigException {
    // Null entries are skipped, and a later response for the same serial replaces an earlier one.
    // Any parse problem, including a response without single responses, becomes code 314.
    if (null != ocspRessponsesOrNull2Add) {
      for (int i = 0; i < ocspRessponsesOrNull2Add.length; i++) {
        byte[] ocspResponseData = ocspRessponsesOrNull2Add[i];
        if (null != ocspResponseData) {
          try {
            OcspResponse temp = new OcspResponse(ocspResponseData);
            ocspResponsesAsMap2Fill.put(temp.getSingleResponses()[0].getCertId().getSerialNumber(), temp);
          }
          catch (Exception e) {
            throw new ConfigException(314, "Cannot parse client supplied OCSP response: " + e, e);
          }
        }
      }
    }
  }

  private static void addCrls(Hashtable crlsAsHashtable2Fill, CrlHolder[] crlsOrNull2Add) {
    // Null arrays and null entries are skipped; the key is the value of crl2Add.b().d(), so a
    // later CRL with an equal key replaces the earlier one.
    if (null != crlsOrNull2Add) {
      for (int k = 0; k < crlsOrNull2Add.length; k++) {
        CrlHolder crl2Add = crlsOrNull2Add[k];
        if (null != crl2Add) crlsAsHashtable2Fill.put(crl2Add.b().d(), crl2Add);
      }
    }
  }

  public ResVerifySignature verifySignatures(ReqVerifySignature verifySignature, Long orgId, boolean ignoreOscpResponses, Connection conn)
    throws ConfigException, SQLException, QueryException {

    // Entry point for a verification request; the result starts as invalid, so every early return
    // reports failure.
    ResVerifySignature verifySignatureResult = new ResVerifySignature();

    verifySignatureResult.setValid(Boolean.FALSE);

    // A missing request gives 105; a missing list, an empty list or a null element gives 112, all
    // before any verification or hashing is done.
    if (null == verifySignature) {
      Log.info("missing 'welroren.secpki.bo.ReqVerifySignature' in request");
      verifySignatureResult.setStatusCode(105);
      verifySignatureResult.setStatusMsg("missing 'welroren.secpki.bo.ReqVerifySignature' in request");
      return verifySignatureResult;
    }

    DocumentSig[] docSigs = verifySignature.getDocumentSig();

    if (null == docSigs) {
      Log.warn("missing 'documentSig' in request");
      verifySignatureResult.setStatusCode(112);
      verifySignatureResult.setStatusMsg("missing 'documentSig' in request");
      return verifySignatureResult;
    }
    else if (docSigs.length < 1) {
      String msg = "'documentSig' in request has no elements";
      Log.warn(msg);
      verifySignatureResult.setStatusCode(112);
      verifySignatureResult.setStatusMsg(msg);
      return verifySignatureResult;
    }

    Digest allSignatures = null;

    // The combined hash is built only for more than one document and only when the configuration
    // asks for it.
    if (docSigs.length > 1 && requestContext.getConfig().isHashAllSignatures()) {
      allSignatures = new Digest();
    }

    for (int i = 0; i < docSigs.length; i++) {

      DocumentSig docSig = docSigs[i];

      if (null == docSig) {
        String msg = "'documentSig' at index " + i + " in request is null.";
        Log.warn(msg);
        verifySignatureResult.setStatusCode(112);
        verifySignatureResult.setStatusMsg(msg);
        return verifySignatureResult;
      }

      // Each signature's archive hash is reset and then set from its bytes before any verification
      // starts, so it is present in the response even when verification later fails.
      docSig.setSignatureArchiveHash(null);
      byte[] sig = docSig.getSignature();

      // A document without signature cancels the combined hash for the whole request, since the
      // remaining updates are skipped once it is null.
      if (null == sig) {
        Log.notice("Signature in 'documentSig' at index " + i + " in request is null.");
        allSignatures = null;
      }
      else {
        Digest digest = new Digest();
        digest.update(sig);
        byte[] h = digest.getHash();
        docSig.setSignatureArchiveHash(h);
        // The combined digest is fed the per-signature hashes one after another, so the order of
        // the documents in the request changes the result.
        if (null != allSignatures) {
          allSignatures.update(h);
        }
      }
    }

    DocumentSigCheckResult[] documentSigCheckResults = new DocumentSigCheckResult[docSigs.length];

    verifySignatureResult.setDocumentSigCheckResult(documentSigCheckResults);

    boolean verifyAllSignatures = verifySignature.getVerifyAll();

    // Both maps span all documents of this request: certificate check results are reused across
    // documents, and equal OCSP response bytes map to one OcspResp entity when signatures are
    // stored.
    HashMap<CertBase, CertStatus> certStatusMap = new HashMap<>();
    HashMap<BinaryValue, OcspResp> signatureCheckResultsForSameSignatures = new HashMap<>();
    boolean isGlobalVerificationResult = true;
    boolean isVerified = false;
    int result = 0;

    for (int l = 0; l < docSigs.length; l++) {
      // Until one document verifies, results are written straight into the response; after that,
      // each further document gets its own result object, whose status is copied to the response
      // only when it fails and verifyAll is off.
      ResVerifySignature documentSigResult = isVerified ? new ResVerifySignature() : verifySignatureResult;

      boolean documentVerified = verifyDocumentSig(docSigs[l], l, documentSigCheckResults, verifySignature, documentSigResult, orgId, certStatusMap, signatureCheckResultsForSameSignatures, ignoreOscpResponses, conn);
      isGlobalVerificationResult &= documentVerified;
      isVerified |= documentVerified;

      // Without verifyAll the first failure stops the loop, and the check results of later
      // documents stay null.
      if (!documentVerified && !verifyAllSignatures) {
        verifySignatureResult.setStatusCode(documentSigResult.getStatusCode());
        verifySignatureResult.setStatusMsg(documentSigResult.getStatusMsg());
        break;
      }

      result++;
    }

    // Valid only if every document processed so far verified.
    verifySignatureResult.setValid(isGlobalVerificationResult);

    // With all documents valid, the combined hash is archived; skipping evidence preservation
    // needs the licence option, else code 15.
    if (isGlobalVerificationResult && null != allSignatures) {

      boolean enableEvidencePreservation = verifySignature.isEnableSignatureEvidencePreservation();
      if (!enableEvidencePreservation && !requestContext.getLicence().isEvidencePreservationOptional()) {
        throw new ConfigException(15, "Licence missing for disabling signature evidence preservation.");
      }

      if (enableEvidencePreservation) {
        Log.notice("Adding a hash over all signatures in their original order as found in the request to the hash tree archive.");
        new HashTreeService(requestContext, dbContext).a(allSignatures.getHash(), orgId, 8L, conn);
      }
    }

    return verifySignatureResult;
  }

  /**
   * @return true for success.
   */
  private final boolean verifyDocumentSig(DocumentSig docSig, int sigIndex, DocumentSigCheckResult[] documentSigCheckResults, ReqVerifySignature vsReq,
                                          ResVerifySignature documentSigResult, Long orgId, HashMap<CertBase, CertStatus> certStatusMap,
                                          HashMap<BinaryValue, OcspResp> signatureCheckResultsForSameSignatures, boolean ignoreOscpResponses, Connection conn)
    throws ConfigException, QueryException, SQLException {

    // Verifies one document/signature pair into documentSigCheckResults[sigIndex] and
    // documentSigResult, returning true on success, and optionally stores and reports it. Most
    // problems become a status code and false; a missing TIFF licence, a TIFF storage request and
    // report collection parse errors are thrown instead. The parsed signature is closed in the
    // finally block on every exit.
    boolean isVerified = false;
    SignedDataWrapper signedDataOrNull = null;
    long t1 = System.currentTimeMillis();

    try {
      documentSigCheckResults[sigIndex] = new DocumentSigCheckResult();

      byte[] signature = docSig.getSignature();
      boolean generateOverallVerifyReport = vsReq.getGenerateOverallVerifyReport() || vsReq.getGenerateOverallVerifyReportPDF();
      boolean generateVerifyReport = vsReq.getGenerateVerifyReports() || vsReq.getGenerateVerifyReportsPDF();
      // Type code 7 covers plain signatures; the branches below switch it to 9 for PDF, 11 for
      // TIFF and 8 for XML, and the value is stored as the signed data type.
      int documentType = 7;
      Date documentSigDateOrNull = null;
      boolean isTiffSignature = false;
      boolean isPdfSignature = false;
      byte[] document;

      // Parse the signature.
      try {
        boolean isXmlSignature = false;
        if (null != signature) {
          // Signature format type 4 sets the parser flag; a null signature leaves signedDataOrNull
          // null, so only a supplied timestamp or document can be checked.
          signedDataOrNull = SignedDataParser.parse(signature, null, docSig.getSignatureFormatType() == 4);
          isPdfSignature = signedDataOrNull instanceof PdfSignature;
          isXmlSignature = signedDataOrNull instanceof XmlDSigSignature;
          isTiffSignature = signedDataOrNull instanceof TiffSignature;
        }

        // For plain signatures the document is the caller's. For PDF and XML the document and its
        // date are taken from the signed file itself; for TIFF only the date comes from the file
        // and the document stays the caller's.
        if (!isPdfSignature && !isXmlSignature && !isTiffSignature) {
          document = docSig.getDocument();
        }
        else {
          if (isPdfSignature) {
            Log.info("Checking signature within the PDF document with filename '" + docSig.getSignatureFileName() + "'");
            PdfDocInfo info = ((PdfSignature) signedDataOrNull).k();
            document = info.c();
            documentSigDateOrNull = info.h();
            documentType = 9;
          }
          else if (isTiffSignature) {
            Log.info("Checking signature within the TIFF document with filename '" + docSig.getSignatureFileName() + "'");
            documentSigDateOrNull = ((TiffSignature) signedDataOrNull).j().b();
            document = docSig.getDocument();
            documentType = 11;
          }
          else {
            Log.info("Checking signature within the XML document with filename '" + docSig.getSignatureFileName() + "'");
            XmlDocument doc = ((XmlDSigSignature) signedDataOrNull).i();
            document = doc.j();
            documentSigDateOrNull = doc.l();
            documentType = 8;
          }

          // With an integrated signature any supplied document must be byte-identical to the
          // signed file, else 4030; the document archive hash is then set to the signature archive
          // hash, since both describe the same file.
          if (docSig.getDocument() != null && !Arrays.equals(docSig.getDocument(), docSig.getSignature())) {
            String msg = "The supplied document " + sigIndex + " (\"" + docSig.getDescription() + "\") is not equal to the supplied PDF/XML/TIFF document with integrated signature.";
            Log.error(msg);
            documentSigResult.setStatusCode(4030);
            documentSigResult.setStatusMsg(msg);
            return false;
          }

          // The caller supplied the signature integrated in a PDF, XML or TIFF document.
          docSig.setDocumentArchiveHash(docSig.getSignatureArchiveHash());
        }
      }
      catch (Exception e) {
        String msg = "Cannot parse signature of document " + sigIndex + " (\"" + docSig.getDescription() + "\"): " + e;
        boolean scare = true;
        documentSigResult.setStatusCode(2005);
        documentSigResult.setStatusMsg(msg);
        // Code -9 from the signature parser is reported as 321 and logged as a warning without
        // stack trace; other parse errors are 2005.
        if (e instanceof SignatureCodeException && ((SignatureCodeException) e).a() == -9) {
          documentSigResult.setStatusCode(321);
          scare = false;
        }

        if (scare)
          Log.error(e, msg);
        else
          Log.warn(msg);

        return false;
      }

      // This licence check lies outside the try block below, so its exception reaches the caller
      // instead of becoming a status code.
      if (isTiffSignature && !requestContext.getLicence().isTiffVerificationLicensed()) {
        throw new ConfigException(15, "Licence missing for tiff signature verification.");
      }

      // Verify signatures of the document
      String checkRight = null;
      // A permission-to-sign request becomes the process right checked for each signer in
      // verifySigners.
      if (vsReq.getCheckPermissionToSign()) {
        checkRight = "welroren.secpki.signdocuments";
      }

      X509Cert[] externalSignersCerts = null;

      try {
        // Returning the signed document needs a signature; the content comes from the signature
        // itself.
        if (vsReq.getReturnSignedDocuments()) {
          if (null == signedDataOrNull) {
            String msg = "Cannot return the signed document contained in a signature since there is no signature.";
            Log.warn(msg);
            documentSigResult.setStatusCode(112);
            documentSigResult.setStatusMsg(msg);
            return false;
          }
          documentSigCheckResults[sigIndex].setDocument(signedDataOrNull.getContent());
        }

        byte[][] newClientExternalSignersCerts = vsReq.getExternSignersCerts();

        // External signer certificates are parsed once per document; any unparsable one gives 301.
        if (null != newClientExternalSignersCerts) {
          externalSignersCerts = new X509Cert[newClientExternalSignersCerts.length];
          for (int j = 0; j < newClientExternalSignersCerts.length; j++) {
            try {
              externalSignersCerts[j] = new X509Cert(newClientExternalSignersCerts[j]);
            }
            catch (Exception ime) {
              throw new ConfigException(301, "invalid external signer's cert: " + ime.getMessage(), ime);
            }
          }
        }

        String requiredAccessRight = docSig.getAccessRight();
        String[] requiredAccessRights = docSig.getAccessRightArray();

        // Any required workflow right needs the workflow licence option, else code 15.
        if ((null != requiredAccessRight || null != requiredAccessRights) && !requestContext.getLicence().isWorkflowOptionLicensed()) {
          throw new ConfigException(15, "Licence missing for workflow option.");
        }

        boolean storeSigOnSuccess = vsReq.getStoreSignatures();
        // Reports need the signer's certificate, so requesting any report also requests it.
        boolean returnSignersCert = vsReq.getReturnSignersCert() || generateVerifyReport || generateOverallVerifyReport;

        verifySigners(signedDataOrNull,
                      signature,
                      docSig.getDescription(),
                      document,
                      docSig.getDocumentHash(),
                      docSig.getDocumentHashCollection(),
                      docSig.getDocumentArchiveHash(),
                      documentSigDateOrNull,
                      docSig.getTimestamp(),
                      docSig.getEvidenceRecords(),
                      docSig.getOcspResponses(),
                      docSig.getExtData(),
                      orgId,
                      externalSignersCerts,
                      docSig.getSignerInfoIndex(),
                      vsReq.getSignDataTypeId(),
                      vsReq.getCertStatChkType(),
                      vsReq.getIgnoreOcspResponseEmbeddedInSig(),
                      documentSigCheckResults[sigIndex],
                      certStatusMap,
                      vsReq.getAllowedSignatureMaxAge(),
                      vsReq.getSignatureFutureAgeTolerance(),
                      checkRight,
                      requiredAccessRight,
                      requiredAccessRights,
                      vsReq.getTreatExistingSigAsError(),
                      storeSigOnSuccess,
                      vsReq.getCompareAttrCerts(),
                      returnSignersCert,
                      vsReq.getReturnSignersUserId(),
                      vsReq.isReturnCompleteCRL(),
                      vsReq.getRequireQualifiedCert(),
                      vsReq.isPrivKeyInQualifiedSignatureCreationDeviceRequired(),
                      vsReq.getRequireNonRepudiationFlag(),
                      vsReq.getAllowPseudonym(),
                      vsReq.getRequiredAdmissionProfessionOid(),
                      vsReq.getAllowECC(),
                      vsReq.getEnforceAlgSuitability(),
                      ignoreOscpResponses,
                      vsReq.isEnableSignatureEvidencePreservation(),
                      vsReq.isInsertTimestampIfMissing(),
                      vsReq.isInsertArchiveTimestamp(),
                      vsReq.getIgnoreDocWhenSignedDataInSignature(),
                      conn);
        isVerified = true;
      }
      catch (Exception e) {
        String msg = "Cannot verify signature of document " + sigIndex + " (\""
                     + Objects.toString(docSig.getDescription(), docSig.getSignatureFileName()) + "\"): " + e.toString();

        Log.error(e, msg);
        int errorMessage = 4031;
        if (e instanceof ConfigException) {
          errorMessage = ((ConfigException) e).getCode();
        }
        else if (e instanceof SignatureCodeException) {
          if (((SignatureCodeException) e).a() == -9) {
            errorMessage = 321;
          }
        }
        else {
          errorMessage = 4031;
        }

        documentSigResult.setStatusCode(errorMessage);
        documentSigResult.setStatusMsg(msg);
        documentSigResult.setErrorMsg(e.getMessage());
      }

      // Storing documents without storing signatures is refused with 112, which also marks the
      // document as failed even if verification passed.
      if (vsReq.getStoreDocuments() && !vsReq.getStoreSignatures()) {
        isVerified = false;
        String msgaa = "The documents can only be stored if the signatures are stored too. Please correct the request.";
        Log.error(msgaa);
        documentSigResult.setStatusCode(112);
        documentSigResult.setStatusMsg(msgaa);
      }

      // Possibly, store signature.
      if (vsReq.getStoreSignatures() && isVerified) {
        Log.debug("VERIFY SIGNATURE: All checks passed. Caller requested to store the signature in the data base.");

        if (isTiffSignature) {
          throw new ConfigException(4605, "Cannot store a signed tiff document with signatures in database as caller requested.");
        }

        SecSignature secSignature = new SecSignature();

        // Check the choice of the caller to store the signature only or the document too, if possible.
        byte[] originalData = null;

        // Document storage choices: nothing, the embedded content, or the supplied document, with
        // 105 when the latter is missing. For PDF the file is the signature itself, so no separate
        // document is stored.
        if (!vsReq.getStoreDocuments()) {
          Log.debug("Caller requested that only the signature will be stored, not the document.");
        }
        else if (null != signedDataOrNull && signedDataOrNull.isContentIncluded()) {
          try {
            originalData = signedDataOrNull.getContent();
          }
          catch (Exception e) {
            isVerified = false;
            String msg = "Cannot get signed content from signature of document " + sigIndex + " (\"" + docSig.getDescription() + "\"): " + e.toString();
            Log.error(e, msg);
            documentSigResult.setStatusCode(2005);
            documentSigResult.setStatusMsg(msg);
            documentSigResult.setErrorMsg(e.getMessage());
          }
        }
        else {
          originalData = docSig.getDocument();
          if (null == originalData) {
            isVerified = false;
            String msg = "The signed document was not supplied. Therefore it cannot be stored as requested.";
            Log.error(msg);
            documentSigResult.setStatusCode(105);
            documentSigResult.setStatusMsg(msg);
          }

          if (isPdfSignature) {
            originalData = null;
            Log.info("The PDF document will be stored in the signature field.");
          }

          if (isTiffSignature) {
            originalData = null;
            Log.info("The TIFF document will be stored in the signature field.");
          }
        }

        if (isVerified) {
          Log.debug("Storing the signature in the data base.");
          Integer _signatureContentTypeId = vsReq.getSignDataTypeId();
          secSignature.setDocument(originalData);
          // The augmented signature is stored, not the input, so the added OCSP responses, CRLs,
          // certificates and timestamps are archived with it.
          secSignature.setSignature(documentSigCheckResults[sigIndex].getAugmentedSignature());
          secSignature.setTimestamp(docSig.getTimestamp());
          secSignature.setSignedDataTypeId(Long.valueOf(documentType));
          secSignature.setSignatureTypeId(_signatureContentTypeId == null ? null : Long.valueOf(_signatureContentTypeId.longValue()));
          secSignature.setTransactionNumber(vsReq.getTransactionNumber());
          secSignature.setDescription(docSig.getDescription());
          secSignature.setOrgId(orgId);
          // The hash ID from verifySigners lets insertSecSignature detect duplicates; it is unset
          // when the hash tree returned more or fewer than one ID.
          secSignature.setSignedDocHashId(documentSigCheckResults[sigIndex].getSignedDocHashId());
          List signatureOcspResponseList = new ArrayList();
          secSignature.setOcspResponses(signatureOcspResponseList);

          // Iterate over signers of this signature.
          CertificateCheckResult[] signerCheckResults = documentSigCheckResults[sigIndex].getSignerCertCheckResults();

          // OCSP bytes of each signer result become OcspResp entities shared through the
          // request-wide map keyed by those bytes, so equal responses across documents end up as
          // one row through storeOcspResponses.
          if (null != signerCheckResults) {
            for (CertificateCheckResult entry : signerCheckResults) {
              byte[] ocspResponseData = entry == null ? null : ((SignerCheckResult) entry).j();
              if (null != ocspResponseData) {
                BinaryValue h = new BinaryValue(ocspResponseData);
                OcspResp ocsp = signatureCheckResultsForSameSignatures.get(h);
                if (null == ocsp) {
                  Log.debug("Storing an OCSP response for the signature in the data base.");
                  ocsp = new OcspResp();
                  ocsp.setData(ocspResponseData);
                  ocsp.setFlag(Long.valueOf(1L));
                  signatureCheckResultsForSameSignatures.put(h, ocsp);
                }
                signatureOcspResponseList.add(ocsp);
              }
            }
          }

          List externalDataOfSignatureList = new ArrayList();
          secSignature.setExtData(externalDataOfSignatureList);
          byte[][] extData = docSig.getExtData();
          // Only non-empty external data items are stored; null or empty ones are skipped.
          if (null != extData) {
            for (byte[] data : extData) {
              if (null != data && data.length > 0) {
                Log.debug("Storing external data of " + data.length + " bytes length referring to the signature in the data base.");
                SigExtData ext = new SigExtData();
                ext.setData(data);
                externalDataOfSignatureList.add(ext);
              }
            }
          }

          try {
            // A failed insert, such as 4040 for an existing signature, marks the document as
            // failed with that code; a duplicate without treatExistingSigAsError returns normally
            // and counts as success.
            insertSecSignature(secSignature, vsReq.getTreatExistingSigAsError(), orgId, conn);
          }
          catch (ConfigException e) {
            documentSigResult.setStatusMsg(e.getMessage());
            documentSigResult.setStatusCode(e.getCode());
            isVerified = false;
          }
        }
      }

      documentSigResult.setValid(isVerified);

      // Reports are built only when at least one kind was requested; the collector gathers the
      // OCSP or CRL outcome of each signer first.
      if (generateOverallVerifyReport || vsReq.getGenerateVerifyReports() || vsReq.getGenerateVerifyReportsPDF()) {

        Log.notice("Generating verification reports.");
        ReportCollector reportCollector = new ReportCollector();
        List overallResult = generateOverallVerifyReport ? new ArrayList() : null;

        if (documentSigCheckResults[sigIndex] == null) {
          Log.warn("Cannot collect the OCSP or CRL validation results for the check reports since the document's signature check result is null.");
        }
        else {
          CertificateCheckResult[] signerCheckResults = documentSigCheckResults[sigIndex].getSignerCertCheckResults();

          if (null == signerCheckResults) {
            Log.warn("Cannot collect the OCSP or CRL validation results for the check reports since the signers's certificate check result array is null.");
          }
          else {
            Log.debug("Collecting the OCSP or CRL validation results for the check reports.");

            // Iterate over signers of this signature.
            for (int j = 0; j < signerCheckResults.length; j++) {
              SignerCheckResult signersCheckResult = (SignerCheckResult) signerCheckResults[j];
              if (null == signersCheckResult) {
                Log.warn("Cannot collect the OCSP or CRL validation results for the check reports since the certificate check result of signer " + j
                      + " is null.");
              }
              else {
                // Per signer the OCSP response is preferred; only without one is a CRL entry built
                // from the stored CRL fields.
                byte[] ocspResponseData = signersCheckResult.j();
                if (null != ocspResponseData) {
                  try {
                    reportCollector.a(signersCheckResult.a(), ocspResponseData);
                  }
                  catch (ParseException e) {
                    throw new ConfigException(314,
                                              "Cannot collect the OCSP validation results for the check reports since: " + e.getMessage(), e);
                  }
                }
                else if (signersCheckResult.k() != null) {
                  CrlEntry crlEntry = new CrlEntry();
                  crlEntry.d(signersCheckResult.g());
                  crlEntry.a(signersCheckResult.k());
                  crlEntry.b(signersCheckResult.l());
                  crlEntry.c(signersCheckResult.m());
                  reportCollector.a(signersCheckResult.a(), crlEntry);
                }
              }
            }
          }
        }

        // Without a signature one signer is reported; if only a timestamp was supplied, a blank
        // signer result is created for it.
        int numberOfSigners = signedDataOrNull == null ? 1 : signedDataOrNull.getSignerCount();
        // Without a signature, there is a check result for the timestamp only.
        if (null == signedDataOrNull && null != docSig.getTimestamp()) {
          SignerCheckResult[] secSigCheckResults = new SignerCheckResult[1];
          secSigCheckResults[0] = new SignerCheckResult();
          documentSigCheckResults[sigIndex].setSignerCertCheckResults((CertificateCheckResult[]) secSigCheckResults);
        }

        DefaultConfigValues config = requestContext.getConfig();
        String reportLanguageOrNull = vsReq.getVerifyReportLanguage();

        if (reportLanguageOrNull == null) {
          reportLanguageOrNull = config.getLanguage();
        }
        Log.debug("Verification report language is '" + reportLanguageOrNull + "'.");

        // Collect the verification reports
        Integer signerInfoIndexOrNull = docSig.getSignerInfoIndex();
        // The report range mirrors the check range: all signers, or only the requested signer
        // info.
        int firstSignerToReport = null == signerInfoIndexOrNull ? 0 : signerInfoIndexOrNull.intValue();
        int lastSignerToReport = null == signerInfoIndexOrNull ? numberOfSigners - 1 : signerInfoIndexOrNull.intValue();
        int numberSigners = lastSignerToReport - firstSignerToReport + 1;

        if (numberSigners > 0) {
          documentSigCheckResults[sigIndex].setNumberOfSigners(numberSigners);
          CertificateCheckResult[] certCheckReults = documentSigCheckResults[sigIndex].getSignerCertCheckResults();

          // Signers are reported from last to first; a null result, such as one never reached by
          // the check, is skipped with a warning.
          for (int j = lastSignerToReport; j >= firstSignerToReport; j--) {
            SignerCheckResult secSigCheckResult = (SignerCheckResult) certCheckReults[j];
            if (null == secSigCheckResult) {
              Log.warn("Cannot generate verification reports for signer info " + j + " since the respective certificate check result is null.");
            }
            else {
              // Get hash over the document.
              byte[] documentHashOrNullForSignerInfo = null;
              DocHashCollection dhc = docSig.getDocumentHashCollection();

              // A hash collection needs a signature to know the signer's digest algorithm; without
              // it, or on a parse error, the method ends with 2005.
              if (null != dhc) {
                if (null == signedDataOrNull) {
                  String msg = "Cannot process the document hash collection of '" + docSig.getDescription() + " since no signature was supplied.";
                  Log.error(msg);
                  documentSigResult.setStatusCode(2005);
                  documentSigResult.setStatusMsg(msg);
                  return false;
                }

                try {
                  // Get signer's signature over the document.
                  String signersSignature = signedDataOrNull.createDigest(j).getAlgorithm();
                  documentHashOrNullForSignerInfo = dhc.getHash(signersSignature);
                }
                catch (ParseException e) {
                  String msg = "Could not parse signature from document '" + docSig.getDescription() + "': " + e;
                  Log.error(msg);
                  documentSigResult.setStatusCode(2005);
                  documentSigResult.setStatusMsg(msg);
                  documentSigResult.setErrorMsg(e.getMessage());
                  return false;
                }
              }

              if (null == documentHashOrNullForSignerInfo) {
                documentHashOrNullForSignerInfo = docSig.getDocumentHash();
              }

              // The supplied timestamp plays the same role as in verifySigners: signature
              // timestamp when a signature exists, content timestamp otherwise.
              byte[] timestamp4SignerOrNull = signedDataOrNull == null ? null : docSig.getTimestamp();
              byte[] timestamp4SignatureOrNull = signedDataOrNull == null ? docSig.getTimestamp() : null;
              Log.debug("Generating verification report for signer info " + j + ".");
              boolean requireQualifiedCert = false;
              boolean useOSCPResponsesOnly = true;
              // Evidence records supplied by the caller take precedence over those found during the check.
              byte[][] evidenceRecords = null != docSig.getEvidenceRecords() ? docSig.getEvidenceRecords() :
                                         secSigCheckResult.ah();

              List verifyReport = VerifyHelper.a(new ReportSource(requestContext), docSig.getSignature(), signedDataOrNull, docSig.getSignatureFileName(),
                                                 docSig.getDocument(), null,
                                                 documentHashOrNullForSignerInfo,
                                                 null,
                                                 timestamp4SignerOrNull,
                                                 timestamp4SignatureOrNull,
                                                 evidenceRecords,
                                                 requestContext.getConfig().getOversigTSPServerFutureTimetolerance(),
                                                 reportCollector,
                                                 requireQualifiedCert,
                                                 useOSCPResponsesOnly,
                                                 reportCollector,
                                                 secSigCheckResult,
                                                 j,
                                                 null,
                                                 externalSignersCerts,
                                                 true,
                                                 orgId,
                                                 vsReq.getRequireQualifiedCert(),
                                                 secSigCheckResult.r(),
                                                 vsReq.isPrivKeyInQualifiedSignatureCreationDeviceRequired(),
                                                 vsReq.getRequireNonRepudiationFlag(),
                                                 vsReq.getAllowPseudonym(),
                                                 vsReq.getAllowECC(),
                                                 vsReq.getEnforceAlgSuitability(),
                                                 new Date(),
                                                 conn).d();

              // Text and PDF reports are produced independently; a PDF failure is only logged and
              // leaves the text report in place.
              if (vsReq.getGenerateVerifyReports()) {
                secSigCheckResult.k(VerifyHelper.a(verifyReport, reportLanguageOrNull));
              }

              if (vsReq.getGenerateVerifyReportsPDF()) {
                try {
                  Log.debug("Generating a verification report in PDF format.");
                  ReportData data = new ReportData(verifyReport, reportLanguageOrNull);
                  byte[] pdf = PdfReportBuilder.a(data).y();
                  secSigCheckResult.e(pdf);
                }
                catch (Exception e) {
                  Log.error("Could not generate PDF verification report: " + e);
                }
              }

              if (generateOverallVerifyReport) {
                VerifyHelper.a(overallResult, verifyReport, j, numberSigners);
              }
            }
          }
        }

        // The overall report is framed by fixed message IDs, and the middle one depends on whether
        // the document verified.
        if (generateOverallVerifyReport) {
          overallResult.add(0, new ReportMessage(3000));
          overallResult.add(new ReportMessage(2006));
          overallResult.add(new ReportMessage(isVerified ? 4006 : 6039));
          overallResult.add(new ReportMessage(14));
          overallResult.add(new ReportMessage(1009));

          // Generate pdf report.
          if (vsReq.getGenerateOverallVerifyReportPDF()) {
            try {
              byte[] pdf = PdfReportBuilder.a(new ReportData(overallResult, reportLanguageOrNull)).y();
              documentSigCheckResults[sigIndex].setOverAllVverificationReportPdf(pdf);
            }
            catch (Exception e) {
              Log.error("Could not generate overall PDF verification report: " + e);
            }
          }

          if (vsReq.getGenerateOverallVerifyReport()) {
            String report = VerifyHelper.a(overallResult, reportLanguageOrNull);
            documentSigCheckResults[sigIndex].setOverAllVerificationReport(report);
          }
        }
      }

      // The OK status is set last and only on success; failures keep the status set where they
      // occurred.
      if (isVerified) { // On success
        documentSigResult.setStatusCode(0);
        documentSigResult.setStatusMsg("OK");
      }
    }
    finally {
      // Closing here covers every return path above, including the early returns with false.
      if (signedDataOrNull != null) {
        signedDataOrNull.close();
      }
    }

    // Log memory.
    Runtime rt = Runtime.getRuntime();
    Log.debug("VerifyDocumentSig used memory: total=" + rt.totalMemory() / 1024 / 1024 + "MB free=" + rt.freeMemory() / 1024 / 1024 + "MB max=" + rt.maxMemory() / 1024 / 1024 + "MB");

    Log.debug("VerifyDocumentSig took " + (System.currentTimeMillis() - t1) + "ms.");
    return isVerified;
  }

  public MergeSignaturesResponse mergeSignatures(byte[] signature2Merge, byte[][] additionalSignaturesOrNullOrEmpty) {
    // Wraps both arguments in a MergeSignaturesRequest and hands it to the request-based merge.
    MergeSignaturesRequest mergeSignaturesRequest = new MergeSignaturesRequest();
    mergeSignaturesRequest.a(signature2Merge);
    mergeSignaturesRequest.a(additionalSignaturesOrNullOrEmpty);

    return mergeSignatures(mergeSignaturesRequest);
  }

  /**
   * Merge signatures.
   *
   * @param mergeSignaturesRequest
   * the detached signatures to be merged
   * @return the merged signature in the result
   */
  public MergeSignaturesResponse mergeSignatures(MergeSignaturesRequest mergeSignaturesRequest) {

    // Merges detached signatures into one: the first entry of the request's signature array is the
    // base, and each later entry adds the certificates of its signer 0 and all its signer infos.
    // Any entry with embedded content stops the merge. Example: entries with 1, 2 and 1 signers
    // give a base with 4 signer infos. Every error is returned as 2005.
    MergeSignaturesResponse mergeSignaturesResponseToCaller = new MergeSignaturesResponse();

    if (null == mergeSignaturesRequest) {
      Log.info("missing 'welroren.secpki.bo.ReqMergeSignatures' in request");
      mergeSignaturesResponseToCaller.setStatusCode(105);
      mergeSignaturesResponseToCaller.setStatusMsg("missing 'welroren.secpki.bo.ReqMergeSignatures' in request");
      return mergeSignaturesResponseToCaller;
    }

    // The merge does not use the orgID, but it refuses to run without a session orgID (1200).
    if (null == (null == dbContext ? null : dbContext.getOrgId())) {
      Log.warn("Session orgID is null.");
      mergeSignaturesResponseToCaller.setStatusCode(1200);
      mergeSignaturesResponseToCaller.setStatusMsg("Session orgID is null.");
      return mergeSignaturesResponseToCaller;
    }

    byte[][] additionalSignaturesOrNull = mergeSignaturesRequest.a();

    boolean validInput = true;

    if (null == additionalSignaturesOrNull) {
      validInput = false;
    }
    else if (additionalSignaturesOrNull.length < 1) {
      validInput = false;
    }

    if (!validInput) {
      Log.debug("missing 'signatures' in request");
      mergeSignaturesResponseToCaller.setStatusCode(112);
      mergeSignaturesResponseToCaller.setStatusMsg("missing 'signatures' in request");
      return mergeSignaturesResponseToCaller;
    }

    byte[] mergedSignatureArray;
    byte[] mergedSignatureArchiveHash;

    try {
      SignedDataWrapper mergedSignature = SignedDataParser.parse(additionalSignaturesOrNull[0]); // Taking the first signature to merge with other sigs
      if (mergedSignature.getContent() != null) {
        throw new ConfigException("First signature includes the signed data. No merge possible then.");
      }

      for (int signatureIndex = 1; signatureIndex < additionalSignaturesOrNull.length; signatureIndex++) {
        SignedDataWrapper mergeableSignature = SignedDataParser.parse(additionalSignaturesOrNull[signatureIndex]);

        if (mergeableSignature.getContent() != null) {
          throw new ConfigException("Signature " + signatureIndex + " includes the signed data. No merge possible then.");
        }

        // Take the certificates contained in the signature for merging too
        int signerIndex = 0;
        X509Cert[] certs = mergeableSignature.getCertificates(signerIndex);

        if (null != certs) {
          for (X509Cert cert : certs) {
            mergedSignature.addCertificate((CertBase) cert, signerIndex);
          }
        }

        int numberOfMergeableSignatures = mergeableSignature.getSignerCount();

        for (int k = 0; k < numberOfMergeableSignatures; k++) {
          mergedSignature.addSigner(mergeableSignature.getSignerInfo(k));
        }
      }

      // The hash is taken over the encoded merged signature and returned with it to the caller.
      mergedSignatureArray = mergedSignature.getEncoded();
      Digest mergedSignatureArchiveDigest = new Digest();
      mergedSignatureArchiveDigest.update(mergedSignatureArray);
      mergedSignatureArchiveHash = mergedSignatureArchiveDigest.getHash();
    }
    catch (Exception e) {
      Log.error(e);
      String msg = "Could not merge signatures: " + e.getMessage();
      Log.error(msg);
      mergeSignaturesResponseToCaller.setStatusCode(2005);
      mergeSignaturesResponseToCaller.setStatusMsg(msg);
      return mergeSignaturesResponseToCaller;
    }

    mergeSignaturesResponseToCaller.setStatusCode(0);
    mergeSignaturesResponseToCaller.setStatusMsg("OK");
    mergeSignaturesResponseToCaller.a(mergedSignatureArchiveHash);
    mergeSignaturesResponseToCaller.b(mergedSignatureArray);

    return mergeSignaturesResponseToCaller;
  }

  public SignResponse signDocuments(ReqSign requestBO, Connection conn) throws SQLException, ConfigException {
    // Delegates without an external orgID, so only the session orgID can be used.
    return signDocuments(requestBO, null, conn);
  }

  /**
   * Sign documents according to the configuration.
   *
   * @param requestBO the object to be received from the caller
   *
   * @return <code>SignResponse</code> the response object to be sent to the caller
   */
  public SignResponse signDocuments(ReqSign requestBO, Long orgId4ExternalDBCaller, Connection conn) throws SQLException, ConfigException, ParameterException {

    // Signs every document with one sign unit, optionally adds signature timestamps, archives each
    // signature hash and returns signatures and hashes in the request's DocumentSig objects. The
    // orgID comes from the session or the caller; if both are given they must match (114), if
    // neither, 1200. Sign errors 1013, 320, 202 and 322 keep their code, all others become 2011.
    SignResponse responseBO = new SignResponse();

    boolean includeToBeSignedData = requestBO.getIncludeToBeSignedData();
    boolean includeSignersCert = requestBO.getIncludeSignersCert();
    boolean requestPDFAcompliance = requestBO.getPdfAComplianceRequired();

    DocumentSig[] docSigs = requestBO.getDocumentSig();

    if (null == docSigs) {
      responseBO.setStatusCode(105);
      responseBO.setStatusMsg("Documents to be signed missing in request");
      Log.info(responseBO.getStatusMsg());
      return responseBO;
    }

    // Organization ID of the session
    Long orgId = OrgHierarchy.getSessionOrgId(requestContext, dbContext, conn);

    if (orgId == null && orgId4ExternalDBCaller == null) {
      responseBO.setStatusCode(1200);
      responseBO.setStatusMsg("OrgID in session is missing in request");
      Log.info(responseBO.getStatusMsg());
      return responseBO;
    }

    if (orgId != null && orgId4ExternalDBCaller != null && !orgId.equals(orgId4ExternalDBCaller)) {
      responseBO.setStatusCode(114);
      responseBO.setStatusMsg("OrgID in session is different than given org id in request");
      Log.info(responseBO.getStatusMsg());
      return responseBO;
    }

    if (orgId == null) orgId = orgId4ExternalDBCaller;

    // Accept signature requests.
    SignRequest[] requestItems = new SignRequest[docSigs.length];

    // Data source per document: the document itself, else its hash collection, else a single hash
    // with its algorithm name, to which the archive hash is added under the default Digest
    // algorithm. Without any of these, ParameterException 320 reaches the caller, since this loop
    // runs before the try block that maps errors.
    for (int z = 0; z < docSigs.length; z++) {
      String algorithmToUse = docSigs[z].getDocHashAlgName();

      if (null == algorithmToUse) Log.debug("No hash algorithm set for document '" + docSigs[z].getDescription() + "'. Using autoselect.");

      if (null != docSigs[z].getDocument()) {
        requestItems[z] = new SignRequest(docSigs[z].getDocument(), conn);
      }
      else if (null != docSigs[z].getDocumentHashCollection()) {
        requestItems[z] = new SignRequest(docSigs[z].getDocumentHashCollection(), conn);
      }
      else {
        if (null == docSigs[z].getDocumentHash() || null == docSigs[z].getDocHashAlgName()) {
          // Missing document / hash
          throw new ParameterException(320, false,
                                       "No data or hash given for document " + z + " '" + docSigs[z].getDescription() + "'.");
        }
        DocHashCollection dhc = new DocumentHashCollectionImpl();
        dhc.add(docSigs[z].getDocHashAlgName(), docSigs[z].getDocumentHash());
        if (null != docSigs[z].getDocumentArchiveHash()) {
          dhc.add(new Digest().getAlgorithm(), docSigs[z].getDocumentArchiveHash());
        }
        requestItems[z] = new SignRequest(dhc, conn);
      }

      requestItems[z].setDocumentFileName(docSigs[z].getDescription());
      requestItems[z].setHashAlgorithm(algorithmToUse);
      requestItems[z].setPssPadding(docSigs[z].isPssPadding());
      requestItems[z].setIncludeSignersCertificate(includeSignersCert);
      requestItems[z].setOldSignature(docSigs[z].getSignature());
      requestItems[z].setOrgId(orgId);
      requestItems[z].setPdfAComplianceRequired(requestPDFAcompliance);
      requestItems[z].setIncludeSigningTime(true);
      // Format 3 embeds the signature in the PDF and takes the PDF annotations and form fields,
      // format 5 or includeToBeSignedData sets p7m output, and format 4 takes the XMLDSig
      // settings.
      int signatureFormatType = docSigs[z].getSignatureFormatType();
      requestItems[z].setSignatureFormatType(signatureFormatType);

      requestItems[z].setIncludeSignatureIntoPDF(signatureFormatType == 3);
      requestItems[z].setP7mFormat(includeToBeSignedData || signatureFormatType == 5);

      if (requestItems[z].getSignatureFormatType() == 4) {
        requestItems[z].setSignatureID(docSigs[z].getSignatureID());
        requestItems[z].setXmlDSigReferenceUri(docSigs[z].getXmlDSigReferenceUri());
        requestItems[z].setXmlDSigNodePath(docSigs[z].getXmlDSigNodePath());
        requestItems[z].setXmlDSigNameSpaceName(docSigs[z].getXmlDSigNameSpaceName());
        requestItems[z].setXmlDSigTransformFilter(docSigs[z].getXmlDSigTransformFilter());
        requestItems[z].setUseLegacyEtsiTs101903Format(docSigs[z].isUseLegacyEtsiTs101903Format());
      }
      else if (signatureFormatType == 3) {
        requestItems[z].setPDFAnnotations(docSigs[z].getPDFAnnotations());
        requestItems[z].setPdfFormFields((PdfFormField[]) (Object) docSigs[z].getPdfFormFields());
        requestItems[z].setPdfFormFieldsReadOnly(docSigs[z].getPdfFormFieldsReadOnly());
      }

      requestItems[z].setApplicationName("SecPKI API");
      requestItems[z].setApplicationVersion(ProductInfo.getName());

      if (null != requestBO.getRequestStartedByUserIdId()) {
        requestItems[z].setRequestStartedByUserIdId(requestBO.getRequestStartedByUserIdId());
      }
    }

    // -1 tells the sign call not to wait for card and PIN; the value is used only on the sign unit
    // path without external user.
    int waitForCardAndPinTimeoutSecondsForSignRequest = requestBO.getWaitForCardAndPinTimeoutSeconds();

    if (!requestBO.getWaitForCardAndPin()) {
      // Do not wait.
      waitForCardAndPinTimeoutSecondsForSignRequest = -1;
    }

    Long userId = requestBO.getUserId() == null ? null : Long.valueOf(requestBO.getUserId().longValue());
    Long userGroupId = requestBO.getUserGroupId() == null ? null : Long.valueOf(requestBO.getUserGroupId().longValue());
    String externalUserGuid = requestBO.getExternalUserName();
    String signatureObjectPassword = requestBO.getSignaturePassword();

    try {

      // A caller identified by external user name must give the signature password; exactly one
      // user with that GUID (else 1013) and exactly one soft sign unit for that user (else 2) are
      // required.
      if (null != externalUserGuid) {

        if (null == signatureObjectPassword) {
          throw new ParameterException(2002, false,
                                       "No signature password specified for the external user name '" + externalUserGuid + "'.");
        }

        UserIdRepository userIdRepo = new UserIdRepository(requestContext, dbContext);
        SearchCondition searchCondition = new SearchCondition("External GUID", externalUserGuid);
        UserId[] userIds = userIdRepo.findByConditions(orgId, new SearchCondition[]{searchCondition}, conn);
        int numberOfFoundUserIds = null == userIds ? 0 : userIds.length;
        if (1 != numberOfFoundUserIds) {
          throw new ParameterException(1013, false,
                                       "Found " + numberOfFoundUserIds + " users with the external user name '" + externalUserGuid + "'.");
        }

        Long userIdId = userIds[0].getId();
        SoftSignUnitDao signUnitDao = new SoftSignUnitDao(requestContext, dbContext);
        List signUnitsL = signUnitDao.findByUser(userIdId, orgId, conn);
        int numberOfFoundUnits = (signUnitsL == null ? 0 : signUnitsL.size());
        if (1 != numberOfFoundUnits) {
          throw new ParameterException(2, false,
                                       "Found " + numberOfFoundUnits + " sign units associated with the user " + userIdId
                                       + " with the external user name '" + externalUserGuid + "'.");
        }

        SoftSignUnit signUnit = (SoftSignUnit) signUnitsL.get(0);
        PinTanService service = new PinTanService(requestContext, dbContext);
        PinTanAdmin config = service.a(conn, 9, orgId);
        Date passwordChangeDate = signUnit.getAuthPwdDateChanged();
        Long pinMaxAgeMinutes = config.getPinMaxAgeMinutes();
        // The password is checked against the unit's stored password, its change date and the
        // maximum PIN age from the PIN/TAN settings of the organization.
        SoftSignUnitDao.checkPassword(signUnit.getAuthPassword(), passwordChangeDate, pinMaxAgeMinutes, signatureObjectPassword, false, signUnit.getAuthPwdIsInitial().booleanValue());

        // A unit without password change date gets the current date, so the age limit counts from
        // this first use; the update must touch exactly one row, else 115.
        if (null == passwordChangeDate) {
          Log.info("Will set the current date as password change date for the sign unit with ID " + signUnit.getId() + " since it has no password change date yet.");

          SoftSignUnit userConfig = new SoftSignUnit();
          userConfig.setId(signUnit.getId()); // Criteria: ID of the sign unit

          SoftSignUnit vals = new SoftSignUnit();
          vals.setAuthPwdDateChanged(new Date());

          long changedRows = DaoFactory.getDao(SoftSignUnitDao.class).update(vals, userConfig, conn);
          if (1L != changedRows) throw new ParameterException(115, false,
                                                              "The update of the sign unit with ID " + signUnit.getId()
                                                              + " to set a password change date has changed " + changedRows + " rows instead of 1.");
        }

        SealSigner sealObject2 = requestContext.getSignUnitFactory().open(signUnit, conn);
        SignRequest[] requestsWithUnitId = requestItems;

        // Each request is signed and then archived in turn; an archiving failure ends the whole
        // request with an error status.
        for (SignRequest requestItem : requestsWithUnitId) {
          sealObject2.sign(requestItem, null, true, null);
          try {
            sealObject2.archive(requestItem, conn);
          }
          catch (Exception e) {
            String msg2 = "Signature from HSM sign unit could not be stored in the hash tree archive: " + e.getMessage();
            Log.error(e, msg2);
            throw new ParameterException(false, msg2);
          }
        }

        Log.notice("Closing the temporary HSM sign unit " + sealObject2 + " since the document has been signed.");
        sealObject2.close();
      }
      else {
        SealSigner sealObject;
        byte[] softkeyData = requestBO.getEncryptedSoftkey();
        String softkeyPassword = requestBO.getSoftkeyPassword();

        // An encrypted softkey in the request takes precedence; otherwise the factory picks a sign
        // unit from user, group, seal flag and sign unit ID.
        if (null != softkeyData) {
          // using an encrypted softkey
          sealObject = requestContext.getSignUnitFactory().open(softkeyData, softkeyPassword, conn);
        }
        else {
          sealObject = requestContext.getSignUnitFactory().find(userId, userGroupId, orgId, requestBO.getUseSeal(), requestBO.getSignUnitId(), conn);
        }

        Long signUnitId = requestBO.getSignUnitId();
        Integer userGroupIdInteger = requestBO.getUserGroupId();
        // The sign unit is closed in the finally block even when signing fails.
        try {
          requestContext.getSignUnitFactory().sign(requestItems, sealObject, signUnitId, userId,
                                userGroupIdInteger == null ? null : Long.valueOf(userGroupIdInteger.longValue()), requestBO.getUseSeal(),
                                requestBO.isAllowPseudonym(), true, waitForCardAndPinTimeoutSecondsForSignRequest, conn);
        }
        finally {
          if (null != sealObject) {
            Log.notice("Closing the temporary sign unit " + sealObject + " since the document has been signed.");
            sealObject.close();
          }
        }
      }
    }
    catch (ParameterException e) {
      Log.error(e);
      int errNo = e.getCode();
      if (errNo != 1013
          && errNo != 320
          && errNo != 202
          && errNo != 322) {
        errNo = 2011;
      }
      responseBO.setStatusCode(errNo);
      responseBO.setStatusMsg("Cannot sign request: " + e);
      Log.warn("Cannot sign request: " + e);
      return responseBO;
    }
    catch (Exception ex) {
      Log.error(ex);
      responseBO.setStatusCode(2011);
      responseBO.setStatusMsg("Cannot sign request: " + ex);
      Log.warn("Cannot sign request: " + ex);
      return responseBO;
    }

    // Timestamps can only be added to signatures created here: if any input document carried a
    // signature, 2017. Each new signature is copied into the old-signature slot because
    // addSignatureTimestamps reads the signature to stamp from there.
    if (requestBO.getGenerateTimestamp()) {
      // Fail if the caller requested to put a time stamp into some signature
      // that was provided by him.
      for (DocumentSig d : docSigs) {
        if (d.getSignature() != null) {
          responseBO.setStatusCode(2017);
          responseBO.setStatusMsg("Cannot insert a time stamp into a signature which existed before.");
          return responseBO;
        }
      }

      for (SignRequest r : requestItems) {
        r.setOldSignature(r.getSignature());
      }

      SignResponse responseBOT = addSignatureTimestamps(requestItems);
      if (responseBOT != null && responseBOT.getStatusCode() != 0) {
        responseBO.setStatusCode(responseBOT.getStatusCode());
        responseBO.setStatusMsg(responseBOT.getStatusMsg());
        return responseBO;
      }
    }

    HashTreeService hashTreeService = new HashTreeService(requestContext, dbContext);

    // Return signatures and archive them.
    for (int z = 0; z < docSigs.length; z++) {
      byte[] sig = requestItems[z].getSignature();
      docSigs[z].setSignature(sig);

      // Return the hash over the signature to be archived in case of success.
      docSigs[z].setSignatureArchiveHash(null);

      if (null != sig) {
        Digest digest = new Digest();
        digest.update(sig);
        byte[] h = digest.getHash();

        hashTreeService.a(h, orgId, 11L, conn);
        docSigs[z].setSignatureArchiveHash(h);
      }

      // Return the hash over the original data, if it exists.
      byte[] document = docSigs[z].getDocument();
      if (null != document) {
        Digest d = new Digest();
        d.update(document);
        docSigs[z].setDocumentArchiveHash(d.getHash());
      }

      // Pass non-PDF/A compliance details on to client for information
      docSigs[z].setNonPDFAComplianceDetails(requestItems[z].getNonPDFAComplianceDetails());
    }

    responseBO.a(docSigs);
    responseBO.setStatusCode(0);
    responseBO.setStatusMsg("OK");
    return responseBO;
  }

  /**
   * Add a timestamp to the signatures within SigningItem objects.
   * @param requests
   * The signed items
   * @return an error object (code & message)
   */
  public SignResponse addSignatureTimestamps(SignRequest[] requests) {
    // Adds one timestamp to signer 0 of each request's old signature and stores the re-encoded
    // result as the request's signature. The first failing item stops the loop with 2005 (parse)
    // or 2016 (timestamp); items before it keep their timestamped signatures.
    if (requests == null) {
      SignResponse oe = new SignResponse();
      oe.setStatusCode(105);
      oe.setStatusMsg("SignREquest is missing.");
      return oe;
    }

    for (SignRequest item : requests) {
      SignedDataWrapper signature = null;
      int timeStamperNumber = 0;
      byte[] x;

      try {
        boolean hasSignatureId = item.getSignatureFormatType() == 4;
        byte[] sig = item.getOldSignature();
        Objects.requireNonNull(sig, "No signature to timestamp has been specified.");
        signature = SignedDataParser.parse(sig, null, hasSignatureId);
        x = signature.getBytesToTimestamp(timeStamperNumber);
      }
      catch (Exception e) {
        Log.error(e);
        SignResponse oe = new SignResponse();
        oe.setStatusCode(2005);
        oe.setStatusMsg("Cannot parse the signature just created: " + e);
        // The finally block below does not cover this try block, so the parsed signature is closed
        // here before returning.
        if (signature != null) signature.close();
        return oe;
      }

      try {
        signature.addTimestamp(requestTimestamp(x, (byte[]) null), timeStamperNumber);
        item.setSignature(signature.getEncoded());
      }
      catch (Exception e) {
        Log.error(e);
        SignResponse oe = new SignResponse();
        oe.setStatusCode(2016);
        oe.setStatusMsg("Cannot insert the signature timestamp just received into the created signature: " + e);
        return oe;
      }
      finally {
        if (signature != null) signature.close();
      }
    }

    return new SignResponse(0, "OK");
  }

  /**
   * Request a signature timestamp or an archive timestamp from the configured timestamp server.
   * @param x the data to be timestamped, null for an archive timestamp
   * @param digestValueForArchive the hash index attribute for an archive timestamp, null for a signature timestamp
   */
  public TimestampToken requestTimestamp(byte[] x, byte[] digestValueForArchive) throws IOException {
    // Builds an HTTP timestamp client from configuration and requests a token. The server URL is
    // mandatory; user name and password are optional; a key store file name enables TLS client
    // authentication unless request signing is configured, which only logs a warning and continues
    // without a connection factory. Every failure, the missing URL included, comes out as an
    // IOException prefixed "Could not get a time stamp:".
    try {
      DefaultConfigValues config = requestContext.getConfig();

      String tspURLOrNull = config.getOversigTimeStampServerUrl();
      Log.debug("tspURL " + tspURLOrNull);

      if (null == tspURLOrNull) {
        throw new IOException("To request a timestamp the URL of the timestamp server has to be configured in "
            + "the properties file using the property 'oversig.timestampserver.url'.");
      }

      String tspUsernameOrNull = config.getOversigTimeStampServerHttpUsername();
      Log.debug("tspUser name " + tspUsernameOrNull);
      String tspPasswordOrNull = config.getOversigTimeStampServerHttpPassword();
      Log.debug("tspUser password is " + (tspPasswordOrNull == null ? "not " : "") + "set.");

      int maxNumberOfRequestsPerDay = config.getTimestampSendRequestsMaxPerDay();

      // A negative per-day maximum is still passed to the client; only values of 0 or more are
      // logged as a limit.
      if (0 <= maxNumberOfRequestsPerDay) {
        Log.debug("Will not send more than " + maxNumberOfRequestsPerDay + " timestamp requests per day.");
      }
      // Software credential for time stamp request signature or TLS client authentication.
      TlsKeyConfig tspCredentials = null;

      String tspUserKeyStoreFileNameOrNull = config.getOversigTimeStampServerKeyFilename();

      if (null != tspUserKeyStoreFileNameOrNull) {
        Log.debug("Loading software cert for timestamp request signature or TLS client authentication");
        String tspKeyPasswordOrNull = config.getOversigTimestampServerKeyPassword();
        // The key store file name and its password are joined with ";" into the single string
        // given to TlsKeyConfig.
        tspCredentials = new TlsKeyConfig(null, tspUserKeyStoreFileNameOrNull + ";" + tspKeyPasswordOrNull, null, null, RequestContext.secureRandom());
      }

      ConnectionFactory httpTransport = null;

      if (null != tspCredentials) {
        // Decide, how to authenticate... signing the time stamp request or TLS client authentication.
        if (config.isOversigTimeStampServerSignReq()) {
          Log.warn("time stamp request signature not implemented yet.");
        }
        else {
          Log.debug("Will authenticate the TLS connection if requested by the TSP server.");
          httpTransport = new ConnectionFactory(RequestContext.randomSource());
          httpTransport.setCertKeyReader(new CertKeyReader(tspCredentials));
        }
      }
      else {
        httpTransport = new ConnectionFactory(RequestContext.randomSource());
      }

      Log.debug("Will use SHA-256 for time stamp requests.");

      TimestampClient tspClient = new HttpTimestampClient(null, tspURLOrNull, httpTransport,
                                          requestContext.getTlsMinVersionMinor(), requestContext.getTlsMaxVersionMinor(), RequestContext.randomSource(),
                                          maxNumberOfRequestsPerDay,
                                          tspUsernameOrNull, tspPasswordOrNull, null);

      Log.notice("Reqesting a time stamp from a trust center.");
      // One argument is null depending on the kind of stamp: plain bytes for signature timestamps,
      // hash index attribute data for archive timestamps.
      TimestampToken tst = tspClient.requestTimestamp(x, digestValueForArchive);
      Log.info("Time stamp received from a trustcenter.");

      return tst;
    }
    catch (Exception e) {
      throw new IOException("Could not get a time stamp: " + e.getMessage(), e);
    }
  }
}
