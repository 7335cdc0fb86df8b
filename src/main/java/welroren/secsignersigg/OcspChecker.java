package welroren.secsignersigg;

import welroren.secsignerext.HttpConfig;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import welroren.common.GeneralOptions;

/**
 * Checks certificates using OCSP for digital signature.
 */
public class OcspChecker {
  private GeneralOptions options;
  private Map<ResponderKey, ResponderEntry> responders;
  private Random random;
  private HttpConfig connectionSettings;
  private int connectTimeout;
  private int readTimeout;
  private long connectErrorRetryMillis;
  /**
   * Shared by all instances and keyed by OCSP URL string, so a connect failure seen by one checker
   * suppresses requests to that URL from every checker until connectErrorRetryMillis has passed.
   */
  private static Map<String, Long> lastConnectErrors = new TreeMap<>();

  /**
   * Constructor.
   * 
   * @param responders known online responders: Map dn A with dn+keyid key and ResponderEntry value
   * @param connectionSettings settings for HTTP connections to OCSP responders
   * @param connectTimeout timeout for establishing connections to OCSP responders.
   * @param readTimeout normal read timeout for HTTP connections to OCSP responders.
   * @param options options used for OCSP
   */
  public OcspChecker(Map<ResponderKey, ResponderEntry> responders, HttpConfig connectionSettings,
      int connectTimeout, int readTimeout, GeneralOptions options) {
    this.options = options;
    this.responders = responders;
    this.random = new SecureRandom();
    this.connectionSettings = connectionSettings;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;

    // Without options connectErrorRetryMillis stays 0, so a recorded connect error never blocks a
    // later attempt.
    if (null != options) {
      this.connectErrorRetryMillis = options.getOcspConnectErrorRetryThresholdMillis();
      Log.info("Configured minimum time after which a new OCSP request will be sent to an OCSP URL "
          + "to which the connection has just failed is " + this.connectErrorRetryMillis
          + " milli seconds.");
    }
  }

  /**
   * Delayed set known online responders.
   * 
   * @param responders dn+keyid -&gt; url map
   */
  public void setResponders(Map<ResponderKey, ResponderEntry> responders) {
    this.responders = responders;
  }

  /**
   * Checks a certificate using OCSP.
   * 
   * @param cert - certificate for checking. Almost always a Cert, since online checks make no sense
   *        for CA certs. But for CA certs which were replaced by a new CA cert with the same name
   *        (hardware defect, new key, ...) it makes sense to request an OCSP check in order to find
   *        the defect or updated CA cert.
   * @param ca - CA cert in question if caCert == null or if caCert is already issued: issuer cert
   * @param nonce - whether a nonce is included in the request; if the responder rejects the
   *        request as unauthorized, it is repeated without nonce.
   * @param checkResult - if not null: Filled with OCSP response and audit records
   * @param dfltUrl - Default online url for OCSP
   * @param forceUrl - True for forcing the Default Url for OCSP otherwise False
   * @param chainValidator - For chain building to get certificate for OCSP answer signature
   * 
   * @throws ConfigException if the certificate is revoked or cannot be checked for other reasons
   */
  public void checkCertificate(BaseCertificate cert, Certificate ca, boolean nonce,
      OcspCheckResult checkResult, String dfltUrl, boolean forceUrl, ChainValidator chainValidator)
      throws ConfigException {

    Log.debug("OCSP: Checking X.509 certificate");

    if (cert == null) {
      throw new ConfigException(ErrorMessages.getMessage(61000008));
    }

    if (null == responders) {
      throw new ConfigException(ErrorMessages.getMessage(61000009));
    }

    // Responders are looked up by issuer only with a null key id; a null entry is passed on and
    // findOcspUrl then relies on the certificate's own URL.
    ResponderKey key = new ResponderKey(cert.getIssuer(), null);
    ResponderEntry entry = responders.get(key);

    boolean wantNonce = nonce;
    // Runs at most twice: once as requested and, only if a nonce was used and the responder
    // answered unauthorized (326), once more without nonce.
    while (true) {
      try {
        sendOcspRequest(cert, ca, wantNonce, checkResult, dfltUrl, forceUrl, entry, chainValidator);
        break;
      } catch (ConfigException e) {
        // 326 is the code validateOcspResponse throws for STATUS_UNAUTHORIZED; any other failure,
        // or an unauthorized answer to a request without nonce, is rethrown.
        if (wantNonce && 326 == e.getCode()) {
          Log.warn("The OCSP server replied that the OCSP request was not authorized. "
              + "Will send an OCSP request without nonce.");
          wantNonce = false;
        } else {
          // another exception or was false
          throw e;
        }
      } // catch
    } // while
  }

  /**
   * Iterates the URLs in the certificate and looks for the OCSP URL. Falls back to the URL of the
   * responder entry.
   * 
   * @param responderEntry OCSP information from the trust anchor file
   * @param cert - Certificate in question
   * @return First found string which probably is an OCSP URL
   */
  private static String findOcspUrl(ResponderEntry responderEntry, BaseCertificate cert) {
    String url = null;

    // Only the first OCSP access URL is used when several are present; the rest are ignored after
    // a warning.
    Extension[] extensions = cert.getExtensions(Oid.of(Oid.ID_AD_OCSP));
    if (null != extensions) {
      if (extensions.length > 1) {
        Log.warn("Several OCSP URLs in the certificate to check.");
      }
      url = ((AccessUrl) extensions[0]).getUrl();
    }

    // A blank URL in the certificate counts as missing, so the responder entry's URL is tried
    // instead.
    url = StringUtils.trimToNull(url);
    if (url == null) {
      Log.warn("No OCSP URL found in the certificate to check.");
      if (responderEntry != null) {
        url = responderEntry.getUrl();
      }
    }

    return StringUtils.trimToNull(url);
  } // findOcspUrl

  private final HttpRequest createHttpClient(String url, byte[] request,
      boolean simpleHttpConnecitionJvmJdk) throws ConfigException, IOException, MalformedURLException {

    // Without options the checker's own read timeout is used.
    int ocspReadTimeout = null != this.options ? this.options.getOcspReadTimeout() : this.readTimeout;

    if (simpleHttpConnecitionJvmJdk) {
      return new SimpleHttpRequest(url, "POST", ocspReadTimeout / 1000, null, request, "application/ocsp-request", null, null);
    }
    return new ProxyHttpRequest(url, "POST", this.connectionSettings, ocspReadTimeout / 1000, 0, null, true,
        this.connectTimeout, null, request, "application/ocsp-request", false);
  }

  /**
   * Sends an OCSP request for a X.509 certificate.
   * 
   * @param certVerify - certificate for checking.
   * @param issuerCa - CA cert in question if caCert == null or if caCert is already issued: issuer
   *        cert
   * @param useNonce - whether a nonce is included in the request.
   * @param ocspCheckResult - if not null: Filled with OCSP response and audit records
   * @param dfltUrl - Default online url for OCSP
   * @param forceUrl - True for forcing the Default Url for OCSP otherwise False
   * @param responderEntry - OCSP information from the trust anchor file for the certVerify
   * @param chainValidator - For chain building to get certificate for OCSP answer signature
   * @throws ConfigException if the certificate is revoked or cannot be checked for other reasons
   * 
   * @see OcspChecker#findOcspUrl(ResponderEntry, BaseCertificate)
   */
  private final void sendOcspRequest(BaseCertificate certVerify, Certificate issuerCa,
      boolean useNonce, OcspCheckResult ocspCheckResult, String dfltUrl, boolean forceUrl,
      ResponderEntry responderEntry, ChainValidator chainValidator) throws ConfigException {

    HttpRequest http = null;
    byte[] nonce = null;
    byte[] req = null;

    String ocspUrl = null;
    // With forceUrl the certificate and responder entry are never consulted; without it dfltUrl is
    // only the last fallback.
    if (forceUrl) {
      ocspUrl = dfltUrl;
      if (null == ocspUrl) {
        throw new ConfigException(316,
            "Online certificate revocation check not possible. "
                + "The specified default OCSP URL that shall always be used is null.");
      }
    } else {
      ocspUrl = OcspChecker.findOcspUrl(responderEntry, certVerify);
      if (ocspUrl == null) {
        ocspUrl = dfltUrl;
      }
    }
    if (null == ocspUrl) {
      throw new ConfigException(316, ErrorMessages.getMessage(61000016));
    }

    OcspResponse ocspResponse;
    try {
      OcspRequest ocspRequest = new OcspRequest(issuerCa, certVerify);

      // The nonce is the SHA-1 of 20 random bytes, giving a 20 byte value kept so
      // validateOcspResponse can compare the echoed one.
      if (useNonce) {
        byte[] rndNumber = new byte[20];
        random.nextBytes(rndNumber);
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(rndNumber);
        nonce = sha1.digest();
        ocspRequest.addExtension(new ASNOctetString(nonce));
      }

      req = ocspRequest.getEncoded();
      Log.info("OCSP: Certificate SN=" + certVerify.getSerialNumber() + ", issuer="
          + certVerify.getIssuer().getDisplayString() + " will be checked at " + ocspUrl);

      // Rejects anything not starting with "http" (case-insensitive), which admits both http and
      // https, before any connection is made.
      if (!ocspUrl.toLowerCase().startsWith("http")) {
        throw new ConfigException(316, "Invalid OCSP-URL defined: "
                + ocspUrl);
      }

      boolean simpleHttpConnecitionJvmJdk = null != this.options && this.options.isUseJdkUrlConnection();

      // Throttling: if the last connect error for this URL is younger than
      // connectErrorRetryMillis, fail fast with a ConnectException, which the IOException handler
      // below turns into code 313.
      Long lastConnectError = lastConnectErrors.get(ocspUrl);
      if (null != lastConnectError) {
        long delay = System.currentTimeMillis() - lastConnectError.longValue();
        if (delay < connectErrorRetryMillis) {
          throw new java.net.ConnectException("Will not try to connect to the OCSP URL " + ocspUrl
              + " since the last connect error to it was only " + delay + " ms ago.");
        }
        // wait time for this OCSP URL expired; forget last connect error
        lastConnectErrors.remove(ocspUrl);
      }

      try {
        http = createHttpClient(ocspUrl, req, simpleHttpConnecitionJvmJdk);
        http.connect();
      } catch (java.net.ConnectException e) {
        Log.warn("Connections to the OCSP responder at " + ocspUrl
            + " are not possible. Will not try this URL again for " + connectErrorRetryMillis
            + " milliseconds in order to avoid repeated timeouts: " + e.getMessage());
        Log.error(e);
        // Only connection failures are recorded; read timeouts and HTTP errors do not throttle the
        // URL.
        lastConnectErrors.put(ocspUrl, System.currentTimeMillis());
        throw e;
      }

      byte[] rawResp;
      try {
        rawResp = http.readResponse(false).getContent();
      } catch (Exception e2) {
        throw new ConfigException(313, "OCSP HTTP Request for "
            + ocspUrl + " failed: " + e2.getMessage(), e2);
      }

      ocspResponse = new OcspResponse(rawResp);
      if (ocspCheckResult != null) {
        ocspCheckResult.setRawResponse(ocspResponse.getEncoded());
      }

    } catch (MalformedURLException e) {
      throw new ConfigException(313,
          "OCSP Request not possible, because server URL " + ocspUrl + " not ok.", e);

    } catch (InterruptedIOException e) {
      throw new ConfigException(313,
          "OCSP Request not possible, because read from server timed out for " + ocspUrl + ".", e);

    } catch (IOException e) {
      throw new ConfigException(313,
          "OCSP Request not possible due to Connection error for " + ocspUrl + ".", e);

    } catch (ParseException e) {
      throw new ConfigException(314,
          "OCSP Response from " + ocspUrl + " cannot be parsed.", e);

    } finally {
      // Closing happens whether the request succeeded or not; a close failure is only logged so it
      // cannot hide the real outcome.
      if (null != http) {
        try {
          http.close();
        } catch (Exception e) {
          Log.warn("HTTP client for an OCSP request could not be closed: " + e.getMessage());
          // ignore
        }
      }
    }

    // Validation runs after the connection is closed and always checks the response age.
    validateOcspResponse(certVerify, issuerCa, ocspResponse, ocspCheckResult, chainValidator,
        nonce, true);
  } // sendOcspRequest

  /**
   * Checks OCSP response for conformity.
   * 
   * checkAge can be set false to allow for an older OCSP response to be used for signing
   * verification.
   * 
   * @param certVerify cert for checking.
   * @param issuerCa issuer cert of certVerify
   * @param ocspResponse OCSP response for certVerify from the responder
   * @param ocspCheckResult status from the verification
   * @param chainValidator to be able to find OCSP signing cert candidates
   * @param nonce the challenge sent to the responder
   * @param checkAge whether or not OCSP response age is checked
   * @throws ConfigException if validation fails
   */
  public void validateOcspResponse(BaseCertificate certVerify, Certificate issuerCa,
      OcspResponse ocspResponse, OcspCheckResult ocspCheckResult, ChainValidator chainValidator,
      byte[] nonce, boolean checkAge) throws ConfigException {

    List<String> ocspLog = new ArrayList<>();
    List<AuditRecord> auditRecords = new ArrayList<>();

    // The check date defaults to now unless the result object carries one; revocation times and
    // the response age are compared against it.
    Date chkDate = new Date();
    if (ocspCheckResult != null) {
      ocspCheckResult.setMessages(ocspLog);
      if (ocspCheckResult.getCheckDate() != null) {
        chkDate = ocspCheckResult.getCheckDate();
      }
      auditRecords = ocspCheckResult.getAuditRecords();
    }

    // Without a result object the codes below go to one of its own that no caller reads.
    if (ocspCheckResult == null) {
      ocspCheckResult = new OcspCheckResult(chkDate);
    }
    ocspCheckResult.setResultCode(308);

    // An unauthorized status gets its own code 326 so checkCertificate can retry without nonce.
    if (ocspResponse.getStatus() == OcspResponse.STATUS_UNAUTHORIZED) {

      String err = ocspResponse.getStatusMessage() + ".\n";
      ocspLog.add(err);
      throw new ConfigException(326, err);

    } else if (ocspResponse.getStatus() != OcspResponse.STATUS_SUCCESSFUL) {

      String err = ocspResponse.getStatusMessage() + ".\n";
      ocspLog.add(err);
      throw new ConfigException(318, err);
    }

    SingleResponse[] singleResponses = ocspResponse.getSingleResponses();
    if (null == singleResponses) {
      Log.error(ocspResponse.toString());
      throw new ConfigException("No cert status in OCSP response.");
    }

    // Exactly one single response is expected because exactly one certificate was asked about.
    if (singleResponses.length != 1) {
      throw new ConfigException("crtSt!=1");
    }

    SingleResponse singleResponse = singleResponses[0];
    CertId certId = singleResponse.getCertId();

    if (!certId.getSerialNumber().equals(certVerify.getSerialNumber())) {

      String err = "Received OCSP response for the wrong customer certificate.\n";
      ocspLog.add("OCSP: " + err);
      if (null != auditRecords) {
        auditRecords.add(new AuditRecord(6034));
      }
      ocspCheckResult.setResultCode(309);
      throw new ConfigException(309, err);
    }

    DataTap digest;
    try {
      digest = DigestFactory.create(certId.getHashAlgorithm().getOid());
    } catch (UnknownDigestException e) {
      String err = "OCSP: Received OCSP response with hashAlg "
          + certId.getHashAlgorithm().getOid() + ".\n";
      ocspLog.add(err);
      if (null != auditRecords) {
        auditRecords.add(new AuditRecord(6034));
      }
      ocspCheckResult.setResultCode(309);
      throw new ConfigException(309, err, e);
    }

    // Issuer name hash and key hash are only compared for Certificate instances; other
    // BaseCertificate kinds are matched by serial number only.
    if (certVerify instanceof Certificate) {
      try {
        digest.update(certVerify.getIssuer().getEncoded());
      } catch (Exception e) {
        String err = "OCSP: Cannot check tbsCert name in response: " + e + "\n";
        ocspLog.add(err);
        if (null != auditRecords) {
          auditRecords.add(new AuditRecord(6034));
        }
        ocspCheckResult.setResultCode(309);
        throw new ConfigException(309, err);
      }

      if (!Arrays.equals(digest.digest(), certId.getIssuerNameHash())) {
        String err = "OCSP : Received OCSP response for the wrong certificate (name).\n";
        ocspLog.add(err);
        if (null != auditRecords) {
          auditRecords.add(new AuditRecord(6034));
        }
        ocspCheckResult.setResultCode(309);
        throw new ConfigException(309, err);
      }

    }

    if (certVerify instanceof Certificate) {
      digest.reset();
      byte[] caKey = issuerCa.getPublicKey();
      digest.update(caKey);
      // Some responders hash the key with a leading zero byte; that variant is accepted with a
      // warning instead of being rejected.
      if (!Arrays.equals(digest.digest(), certId.getIssuerKeyHash())) {
        // retry with the key prefixed by one zero byte
        digest.reset();
        byte[] keyPlusOne = new byte[caKey.length + 1];
        System.arraycopy(caKey, 0, keyPlusOne, 1, caKey.length);
        digest.update(keyPlusOne);
        if (!Arrays.equals(digest.digest(), certId.getIssuerKeyHash())) {
          // badCert
          String err = "OCSP: Received OCSP response for the wrong certificate (key).\n";
          ocspLog.add(err);
          ocspCheckResult.setResultCode(309);
          if (null != auditRecords) {
            auditRecords.add(new AuditRecord(6034));
          }
          throw new ConfigException(309, err);
        }

        Log.warn("OCSP responder's issuerKeyHash not OCSPv2 compliant");
      } // if mismatch
    } // if instanceof Cert

    if (null != auditRecords) {
      auditRecords.add(new AuditRecord(1004, ocspResponse.getProducedAt()));
    }

    boolean nonceMatched = false;
    if (nonce != null) {
      NonceExtension nonceExt = ocspResponse.getNonceExtension();
      if (null == nonceExt) {
        // nonce requested but not returned
        Log.warn("The OCSP responder did not return a nonce, although one was requested.");

      } else {
        ASNObject respNonceObj = nonceExt.getValue();
        if (null != respNonceObj) {
          byte[] resp = null;
          try {
            resp = ((ASNOctetString) respNonceObj).getOctets();
          } catch (IOException e) {
            Log.info("Resp nonce encode: " + e);
          }

          // A nonce that fails to encode leaves resp null, which never equals the sent nonce and
          // so fails the check.
          nonceMatched = Arrays.equals(nonce, resp);
          if (!nonceMatched) {
            // if nonce not equal
            String err = "OCSP responder did not return the correct nonce\n";
            ocspLog.add(err);
            if (null != auditRecords) {
              auditRecords.add(new AuditRecord(6024));
            }
            throw new ConfigException(319, err);
          }

          String msg = "OCSP responder returned the correct nonce."
              + " Check of the response time skipped.";
          ocspLog.add(msg + "\n");
          Log.trace(msg);

        }
      }
    }

    Date thisUpdate = singleResponse.getThisUpdate();
    Date nextUpdate = singleResponse.getNextUpdate();
    Log.trace("OCSP response producedAt=" + ocspResponse.getProducedAt()
        + ", thisUpdate=" + thisUpdate
        + ", nextUpdate=" + nextUpdate + ".");

    // A matching nonce proves freshness, so the age check is skipped only then; a missing nonce
    // falls back to the age check.
    if (!nonceMatched && checkAge) {
      // only then time tolerance errors receiving answers are relevant
      try {
        checkResponseAge(ocspResponse.getProducedAt(), nextUpdate, chkDate);
      } catch (ConfigException e) {

        int exceptionCode = e.getCode();
        // Only the age error 310 is converted to an unknown status with code 319; other failures
        // pass through unchanged.
        if (exceptionCode != 310) {
          throw e; // unexpected exception
        }

        ocspCheckResult.setResultCode(2);
        ocspLog.add(e.getMessage());
        if (null != auditRecords) {
          auditRecords.add(new AuditRecord(6016));
        }
        throw new ConfigException(319, e.getMessage(), e);
      }
    }

    Date archiveCutoff = ocspResponse.getArchiveCutoff();
    // If the archive cutoff is after the certificate's expiry the responder may no longer hold its
    // status, so the answer is refused.
    if (null != archiveCutoff && certVerify.getValidNotAfter().before(archiveCutoff)) {
      String err = "OCSP responder's archive cut off date " + archiveCutoff
          + " is after the expiry date " + certVerify.getValidNotAfter()
          + " of the checked certificate." + " Therefore the answer of the OCSP responder"
          + " is not reliable.";
      ocspCheckResult.setResultCode(2);
      ocspLog.add(err);
      if (null != auditRecords) {
        auditRecords.add(new AuditRecord(6033));
      }
      throw new ConfigException(324, err);
    }

    boolean verify = false;
    String verifyErr = "";
    try {
      verify = ocspResponse.verifySignature(issuerCa);
    } catch (Exception e) {
      Log.error(e);
      verifyErr = e.getMessage();
    }
    if (!verify) {
      String err = "OCSPResponse for Client Certificate failed: verify! " + verifyErr + "\n";
      ocspLog.add("OCSP: " + err);
      if (null != auditRecords) {
        auditRecords.add(new AuditRecord(6035));
      }
      ocspCheckResult.setResultCode(307);
      throw new ConfigException(307, err);
    }

    // The signer's chain is validated before its OCSP signing rights are checked, so an untrusted
    // signer fails with 311 either way.
    Certificate responder = ocspResponse.getSignerCertificate();
    validateResponderCertificate(responder, ocspResponse.getCertificates(),
        ocspResponse.getProducedAt(), chainValidator, ocspLog, auditRecords);

    boolean ocspv = false;
    Extension[] ocspSigningExts = responder.getExtensions(Oid.of(Oid.ID_KP_OCSP_SIGNING));
    if (null != ocspSigningExts) {
      if (1 != ocspSigningExts.length) {
        // Check nur auf (OCSP) Signing zulassen
        String err = "Certificate of the signer of the OCSP response contains "
            + "several extKeyUsage extensions.\n";
        ocspLog.add(err);
        throw new ConfigException(311, err);
      }

      ocspv = ((OcspSigningExtension) ocspSigningExts[0]).hasOcspSigning();
    }

    // Without an OCSP signing key usage, a response signed directly by the issuing CA is still
    // accepted.
    if (!ocspv) {
      // If responder's cert has no ocsp response extension
      if (responder.equals(issuerCa)) {
        // If responder's cert has no ocsp response extension and issuerCA signs it
        ocspv = true; // signed by an authorized CA
        Log.trace("The OCSP response was signed by the certificate"
            + " that issued the certificate in question.");
      }
    }

    if (!ocspv) {
      String err = "Certificate of the signer of the OCSP response"
          + " is not allowed to sign OCSP.\n";
      ocspLog.add(err);
      if (null != auditRecords) {
        auditRecords.add(new AuditRecord(6036));
      }
      throw new ConfigException(311, err);
    }

    // backup response and log for analysis
    try {
      ocspCheckResult.setEncodedResponse(ocspResponse.getEncoded());

      ocspLog.add("Online check status:");
      ocspLog.add(ocspResponse.getStatusMessage());
      ocspLog.add("Online cert status:");
      SingleResponse[] sresp = singleResponses;
      for (SingleResponse aResp : sresp) {
        ocspLog.add(aResp.toString());
      } // for

    } catch (Exception e) {
      Log.error("encode OCSP response: " + e);
    }

    // Certificate status values: 0 good, 1 revoked, 2 unknown; any other value falls through to
    // success.
    switch (singleResponse.getCertStatus()) {
      case 0:
        // good: compare the ISIS-MTT cert hash, if present
        Extension hashExt = singleResponse.getExtension(Oid.of(Oid.ID_ISIS_MTT_CERT_HASH));
        if (null == hashExt) {
          ocspLog.add("\nWARNING: No ISIS-MTT cert hash"
              + " in OCSP response.\n");
        } else if (!(hashExt instanceof CertHashExtension)) {
          ocspLog.add("\nWARNING: Unparseable No ISIS-MTT cert hash"
              + " in OCSP response.\n");
        } else {
          CertHashExtension certHashExt = (CertHashExtension) hashExt;
          Oid certHashAlg = certHashExt.getAlgorithm().getOid();
          DataTap certHash;
          try {
            certHash = DigestFactory.create(certHashAlg);
          } catch (UnknownDigestException e1) {
            String err = "Unknown cert hash algorithm in OCSP response"
                + ": " + certHashAlg + ": " + e1.getMessage() + "\n";
            ocspLog.add("OCSP: " + err);
            ocspCheckResult.setResultCode(307);
            throw new ConfigException(307, err, e1);
          }

          byte[] signerCertHashHL;
          try {
            certHash.update(certVerify.getEncoded());
            signerCertHashHL = certHash.digest();
          } catch (Exception e) {
            String err = "Cannot get DER encoding of cert to compare OCSP hash.\n";
            ocspLog.add("OCSP: " + err);
            ocspCheckResult.setResultCode(307);
            throw new ConfigException(307, err, e);
          }

          if (!Arrays.equals(signerCertHashHL, certHashExt.getHashBytes())) {

            String err = "Cert hash from OCSP responder is wrong.\n";
            ocspLog.add("OCSP: " + err);
            ocspCheckResult.setResultCode(307);
            throw new ConfigException(307, err);
          }
        }

        if (null != auditRecords) {
          // Inserted at fixed positions 1 and 2, which assumes the audit list already holds at
          // least one record.
          auditRecords.add(1, new AuditRecord(4000));
          auditRecords.add(2, new AuditRecord(14));
        }
        break;

      case 1:
        Date rev = singleResponse.getRevocationTime();
        ocspCheckResult.setRevocationTime(singleResponse.getRevocationTime());
        // The revocation reason is stored as the result code, then overwritten with 1 if the
        // revocation precedes the check date.
        ocspCheckResult.setResultCode(singleResponse.getRevocationReason());
        if (rev != null) {
          if (null != auditRecords) {
            auditRecords.add(new AuditRecord(5004, rev));
          }

          // A revocation at or after the check date does not fail the check; the result is only
          // marked revoked.
          if (rev.before(chkDate)) {
            ocspCheckResult.setResultCode(1);
            String err = "Certificate was revoked on " + rev + " before checkDate "
                + chkDate.toString();
            Log.debug("OCSP Response: " + err);
            if (null != auditRecords) {
              auditRecords.add(new AuditRecord(6013));
            }
            throw new ConfigException(308, err);
          }

          // rev==chkDate..just after chkDate.
          Log.debug("OCSP Response : Certificate was revoked on " + rev + " after checkDate "
              + chkDate.toString());
          if (null != auditRecords) {
            auditRecords.add(new AuditRecord(5005));
          }
          ocspCheckResult.setRevoked(true);

        } else {
          // revoked but data not available
          String err = "Certificate was revoked but the revocation date is not specified"
              + " in the OCSP response.";
          Log.error("OCSP Response: " + err);
          if (null != auditRecords) {
            auditRecords.add(new AuditRecord(6014));
          }
          throw new ConfigException(308, err);
        }

        break;
      case 2:
        // unknown
        ocspCheckResult.setResultCode(2);
        String err = "Status of certificate is unknown.\n";
        ocspLog.add(err);
        if (null != auditRecords) {
          auditRecords.add(new AuditRecord(6015));
        }
        throw new ConfigException(319, err);
    }
    // Reached for good status and for revocation after the check date alike; the revoked flag
    // distinguishes them.
    ocspCheckResult.setResultCode(0);
  } // validateOcspResponse

  private static void validateResponderCertificate(BaseCertificate responderCertificate,
      Certificate[] encapsulatedRespCerts, Date timeToCheck, ChainValidator chainValidator,
      List<String> ocspLog, List<AuditRecord> notSoGlobalAudits) throws ConfigException {
    
    if(chainValidator == null) {
      throw new ConfigException(311,
          "No chain validator!");
    }
    
    List errIds = new ArrayList<>();
    String name = "";
    BaseCertificate validationAnchor = responderCertificate;
    if (responderCertificate instanceof Certificate) {
      SubjectName dnRsp = ((Certificate) responderCertificate).getSubject();
      name = " '" + dnRsp.getDisplayString() + "'";
      Log.info("OCSP response signed by" + name);

      Certificate[] responderCerts;
      try {
        responderCerts = chainValidator.findBySubject(dnRsp, null);
      } catch (Exception e) {
        throw new ConfigException(
            "Could not ask the chain validator for a certificate having the same subject name as the OCSP signing certificate "
                + name + " : " + e,
            e);
      }
      if(null != responderCerts) {
        for(Certificate t : responderCerts) {
          // If the chain validator already knows a byte-identical certificate, its own instance is
          // validated instead of the one from the response.
          if(Arrays.equals(t.getEncoded(), validationAnchor.getEncoded())) {
            validationAnchor = t;
          }
        }
      }
    }

    ocspLog.add(ErrorMessages.getMessage(61000013) + name);

    //validationAnchor might have been changed to an internally known representation.
    chainValidator.setTrustAnchors(encapsulatedRespCerts);
    int valRes = chainValidator.validate(validationAnchor, timeToCheck, ocspLog, errIds, null,
        notSoGlobalAudits, true, true, false, false);

    // A validate result of 1 means the chain was accepted; any other value rejects the signer.
    if (1 != valRes) {
      Log.error("OCSP: untrusted signing certificate: " + validationAnchor.toString());
      throw new ConfigException(311,
          "Certificate chain for the signer of the OCSP response could not be validated");
    }
  } // validateResponderCertificate

  private final void checkResponseAge(Date produced, Date nextUp, Date checkTime)
      throws ConfigException {

    if (checkTime == null) {
      return;
    }

    // Default tolerance is 30 seconds when no options exist; a configured value of 0 or less
    // disables the age check.
    int tolerance = 30;
    if (null != options) {
      tolerance = options.getOcspTimeTolerance();
      if (0 >= tolerance) {
        Log.warn("OCSP response age not checked, according to properties.");
        return;
      }
      Log.info("OCSP time tolerance set to " + tolerance + " seconds, according to properties.");
    }

    if (nextUp == null) {
      Log.trace("Maximum accepted OCSP response age at check date " + tolerance + " seconds.");

      // with difference of times of produced and checktime
      if (((checkTime.getTime() - produced.getTime()) / 1000) > tolerance) {
        String err = "Status of certificate is unknown, because the OCSP response was produced at "
            + produced + ". That is more than the accepted " + tolerance
            + " seconds before the check date " + checkTime;
        Log.error(err);
        throw new ConfigException(310, err);
      }
      return;
    }

    // nextUp not null - with difference of times nextUp and checktime
    Log.trace(
        "Maximum accepted exceedance of the announced next update "
            + "of the OCSP response at check date " + tolerance + " seconds.");

    // With nextUpdate the check date may exceed it by at most tolerance seconds; integer division
    // ignores fractions, so 30.9 s still passes with 30.
    long timeDifference = checkTime.getTime() - nextUp.getTime();
    if ((timeDifference / 1000) > tolerance) {
      String err = "Status of certificate is unknown, because the OCSP response produced at "
          + produced + " has an announced next update at " + nextUp + ". That is more than the"
          + " accepted " + tolerance + " seconds before the check date " + checkTime;
      Log.error(err);
      throw new ConfigException(310, err);
    }
  } // checkResponseAge
};
