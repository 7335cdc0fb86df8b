package welroren.secsignersigg;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import welroren.secsignerext.Base64Url;
import welroren.secsignerext.HttpConfig;
import welroren.secsignerext.OAuthClient;
import welroren.secsignerext.TokenBundle;

/**
 * Client for the SecPKI sealing server.
 */
public class SecPkiSealClient {
  /**
   * The server base URL.
   */
  private String baseUrl;

  /**
   * The authorization URL.
   */
  private String authorizeUrl;

  /**
   * The token URL.
   */
  private String tokenUrl;

  /**
   * The OAuth client ID for requests to SecPKI.
   */
  private String clientId;


  /**
   * For HTTP request configuration.
   */
  private HttpConfig connectionConfig;

  /**
   * The port where SecSigner is going to listen to receive the redirect with the OAuth code from the user browser and SecPKI's OAuth code.
   */
  private int callbackPort;

  /**
   * The OAuth access token for the user.
   */
  private String accessToken;


  /**
   * Whether SSL certificates are to be verified.
   */
  boolean verifyCertificates;


  /**
   * The source for random bytes.
   */
  private RandomSource randomSource;


  /**
   * The seal configuration name.
   */
  private String sealConfigName;


  /**
   * The directory in which the certificate files are stored.
   */
  private String storageDirectory;


  /**
   * Creates an instance of the client for SecPKI's sealing service.
   * @param baseUrl The server base URL.
   * @param clientId An OAuth client ID.
   * @param connectionConfig SSL settings.
   * @param sealConfigName The name of the seal configuration to use from now on for seals.
   * @param storageDirectory The directory in which the certificate files are stored.
   * @throws ConfigException If the random number generator cannot be initialized.
   */
  public SecPkiSealClient(String baseUrl, String clientId, HttpConfig connectionConfig, String sealConfigName, String storageDirectory) throws ConfigException {
    // Stripping the trailing slash keeps the service paths appended later from producing a double
    // slash.
    this.baseUrl = StringUtils.removeTrailing(baseUrl, "/");
    this.authorizeUrl = baseUrl + "/OpenID_Authorize";
    this.tokenUrl = baseUrl + "/OpenID_Token";

    // Save other arguments
    this.clientId = clientId;
    this.connectionConfig = connectionConfig;
    this.callbackPort = 47846;
    this.verifyCertificates = true;
    this.sealConfigName = sealConfigName;
    this.storageDirectory = storageDirectory;

    // Get an instance of a random number generator.
    try {
      this.randomSource = new RandomSource(new SecureRandom());
    }
    catch (ConfigException e) {
      throw new ConfigException("Could not initialize the random number generator for OAuth requests to the SecPKI server.", e);
    }
  }


  /**
   * Requests an OAuth code for the user to sign documents at SecPKI's server and the exchanges the code for an access token for signing documents at SecPkI's server.
   * Opens the user's desktop browser at SecPKI's authorization URL and waits for the redirect with the code. Returns when the user accepted or declined.
   * @throws ParameterException If accessing SecPKI's server was not possible.
   */
  public void login() throws ParameterException {
    // Start the local server that receives the OAuth redirect with the code
    CallbackServer callbackServer;
    try {
      callbackServer = new CallbackServer(this.callbackPort);
      callbackServer.start();
    }
    catch (IOException e) {
      throw new ParameterException(false, "Could not bind SecSigner's HTTPS server socket for the OAuth return from SecPKI's authorization URL to port " + this.callbackPort, e);
    }

    // Create a random state for the login
    String state = Base64Url.encode(this.randomSource.nextBytes(5));

    // Create a verifier for the request URL
    byte[] encodedVerifier = Base64Url.encode(this.randomSource.nextBytes(36)).getBytes(StandardCharsets.UTF_8);
    // The challenge is hashed from the Base64 text of the verifier, not the raw random bytes,
    // because the server recomputes it from the verifier string sent with the token request. 36
    // random bytes give 48 Base64 characters with no padding, which is inside the 43 to 128
    // characters PKCE allows.
    String verifier = new String(encodedVerifier, StandardCharsets.UTF_8);
    Digest digest = new Digest();
    digest.update(encodedVerifier);
    byte[] encodedDigest = digest.digest();
    // The method is declared as S256 in the URL below, so the server compares this value against
    // its own hash of the verifier.
    String challenge = Base64Url.encode(encodedDigest);

    // Prepare the URL for getting the SecPKI user OAuth code
    String redirectUri = "http://localhost:" + this.callbackPort + "/";
    String url;
    try {
      url = this.authorizeUrl +
            "?response_type=code" +
            "&client_id=" + this.clientId +
            "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
            "&scope=openid" +
            "&code_challenge=" + challenge +
            "&code_challenge_method=S256" +
            "&state=" + state;
    }
    catch (UnsupportedEncodingException e) {
      throw new ParameterException(false, "Cannot encode the redirect URI of SecPKI's dashboard login page.", e);
    }

    // Open the user's browser at that URL
    Log.info("The browser of the user will be sent to '" + url + "' to approve the following signatures at SecPKI.");
    if (!Desktop.isDesktopSupported()) {
      throw new ParameterException(false, "Cannot send the user to SecPKI's dashboard login page since there is no desktop.");
    }
    Desktop desktop = Desktop.getDesktop();
    if (null == desktop) {
      throw new ParameterException(false, "Cannot send the user to SecPKI's dashboard login page since there is no desktop available.");
    }
    if (!desktop.isSupported(Desktop.Action.BROWSE)) {
      throw new ParameterException(false, "Cannot send the user to SecPKI's dashboard login page since the desktop does not support the action browse.");
    }
    try {
      desktop.browse(new URI(url));
    }
    catch (Exception e) {
      throw new ParameterException(false, "Failed to send the user to SecPKI's dashboard login page.", e);
    }

    // Wait for return of the user's decision from the user's browser
    Log.info("Waiting for the user to complete the login at SecPKI's dashboard in the browser.");
    // This blocks until the browser redirect has arrived at the callback server (not at all if it
    // came already). An interrupt is only logged, and the missing code is then caught by the null check
    // below.
    synchronized (callbackServer) {
      try {
        callbackServer.awaitAnswer();
      }
      catch (InterruptedException e) {
        Log.error(e, "Could not wait for the user complete the login at SecPKI's dashboard in the browser.");
      }
    }

    // Get the authorization code from the server
    String authorizationCode = callbackServer.getAuthorizationCode();
    // A null code covers both a declined login and a wait that ended early.
    if (null == authorizationCode) {
      throw new ParameterException(false, "Did not receive an authorization code from the user's dashboard login at SecPKI.");
    }

    // Now get an access token for the authorization code
    OAuthClient tokenRequest = new OAuthClient(this.tokenUrl, this.connectionConfig, null, this.clientId, null, null, null, this.verifyCertificates);
    TokenBundle tokenResponse;
    try {
      // The verifier and redirect URI must match the ones used in the authorization URL, or the
      // server rejects the code exchange.
      tokenResponse = tokenRequest.requestAuthorizationCodeToken(authorizationCode, redirectUri, verifier);
    }
    catch (Exception e) {
      throw new ParameterException(false, "Could not get an access token from the user's dashboard login at SecPKI.", e);
    }
    // Later bearer requests reuse this token until login() runs again.
    this.accessToken = tokenResponse.getAccessToken();
    Log.info("Received an access token from SecPKI.");
  }


  /**
   * Sends an OAuth 2.0 authenticated request to the SecPKI server.
   * @param url The URL on the SecPKI server to fetch.
   * @param requestMethod The HTTP request method like GET or POST.
   * @param headers Optional request headers as name-value pairs.
   * @param body The optional body of the request or null if it does not have one.
   * @param contentType the content MIME type of the body or null if there no body.
   * @param isStreaming Whether the request body is streamed (<code>true</code>) instead of being directly available in the <code>body</code> argument.
   * @return Returns the document fetched from <code>url</code>.
   * @throws ConfigException If there is no access token yet or the request fails.
   */
  private final DocumentContent sendBearerRequest(String url, String requestMethod, Map<String, String> headers, byte[] body, String contentType, boolean isStreaming) throws ConfigException {
    if (Objects.isNull(this.accessToken)) {
      Objects.requireNonNull(this.accessToken, "Cannot send a request to SecPKI since there is no access token yet.");
      if (null == this.accessToken) {
        throw new ConfigException(9, "No access token for SecPKI available yet. User login required first.");
      }
    }

    // If we got a token, but have no headers, add the token to a new set of request headers. Otherwise go the long route below.
    Map<String, String> accessHeaders = null;
    if (null == headers) {
      // With no caller headers, an immutable single-entry map is enough.
      accessHeaders = Collections.singletonMap("Authorization", "Bearer " + this.accessToken);
    }
    else {
      // Caller headers are copied into a new map so the caller's map stays unchanged.
      // Authorization is put last, so it replaces any Authorization value the caller passed.
      accessHeaders = new HashMap<>();
      accessHeaders.putAll(headers);
      accessHeaders.putAll(Collections.singletonMap("Authorization", "Bearer " + this.accessToken));
    }

    try {
      return HttpRequest.execute(url, requestMethod, accessHeaders, body, contentType, isStreaming, this.verifyCertificates, this.connectionConfig, 0, Integer.MAX_VALUE, null, false);
    }
    catch (Exception e) {
      throw new ConfigException("Failed to send the request to SecPKI at '" + url + "' authenticated with a bearer token: " + e.getMessage(), e);
    }
  }


  /**
   * Sends multiple documents for sealing to the SecPKI sealing server.
   * The documents given in the argument will have their <code>sealedData</code> filled upon successful return.
   * @param docsToSeal The documents to seal and the configurations for the sealing.
   * @throws ConfigException If the request cannot be built or sent or the response cannot be extracted.
   */
  public void sealDocuments(DocumentToSeal[] docsToSeal) throws ConfigException, ParseException {
    //--- Create messages for sealing the documents

    // Create MIME request body that will contain multiple signatures for each document
    String rootContentType = "form-data";
    String boundary = MimeBuilder.createBoundary();
    MimeBuilder mimeBuilder = new MimeBuilder(null, rootContentType, boundary, true, 0);
    mimeBuilder.setBoundary(boundary);
    // The root part gets an empty body, so the request consists only of the form parts added
    // below.
    mimeBuilder.writeBody(new byte[] {});

    // Add a separate file-content part for each document to seal
    final boolean CADES_IDENTITATIEM = true; // Use CAdES instead of PDF files for the request.
    Map<String, DocumentToSeal> docsByName = new HashMap<>();
    for (DocumentToSeal docToSeal : docsToSeal) {
      String docName = docToSeal.getName();
      for (DocumentSlot docSlot : docToSeal.getSignatures()) {
        // Each signature slot becomes its own file part. In CAdES mode the part is named after the
        // slot, not the document file.
        ContextHolder docPart = new ContextHolder(mimeBuilder, 4, CADES_IDENTITATIEM ? docSlot.getName() : docToSeal.getFileName(), 0, docName);
        docPart.setBody(docSlot.getHash());
        mimeBuilder.addPart(docPart);
      }
      // The key must equal the original name recovered from the response entry names, or the
      // response lookup below fails with a ParseException.
      docsByName.put(CADES_IDENTITATIEM ? docName : CssEscaper.unescape(docName), docToSeal);
    }

    // Add further form fields.
    addFormField(mimeBuilder, "sealconfigname", this.sealConfigName);
    addFormField(mimeBuilder, "signaturetype", CADES_IDENTITATIEM ? "cades-detached" : "pades");
    addFormField(mimeBuilder, "responsetype", "zip");
    if (CADES_IDENTITATIEM) {
      // The server is told that supplied document hashes are SHA-256, which is why
      // fetchSealCertificates() uses a 32-byte dummy hash.
      addFormField(mimeBuilder, "supplieddochashesalg", "SHA-256");
    }

    // Build the MIME request body
    byte[] declarationBytes;
    try {
      declarationBytes = mimeBuilder.build();
    }
    catch (Exception e) {
      throw new ConfigException("Could not encode the seling MIME request to SecPKI.", e);
    }

    //--- Send the creation request
    String serviceUrl = this.baseUrl + "/rest/signatureportal/v1/SPSignature/Seal";
    Map<String, String> requestHeaders = new HashMap<>();
    DocumentContent response;
    try {
      response = sendBearerRequest(serviceUrl, "POST", requestHeaders, declarationBytes, mimeBuilder.getContentType(), false);
    }
    catch (Exception e) {
      throw new ConfigException("SecPKI sealing at '" + serviceUrl + "' failed: " + e.getMessage(), e);
    }

    //--- Handle the response to the create request from SecPKI
    Log.info("Extracting the SecPKI response file '" + response.getName() + "' containing the sealed documents.");
    // Every document is sealed with the same seal configuration, so one chain is enough. Only the
    // first sealed entry is parsed for certificates.
    boolean firstCert = true; // Store the cert chain only from the first sealed document.
    try {
      ZipReader zipReader = new ZipReader(response.getContent());
      String originalName = null;
      for (String entryName : zipReader) {
        Log.info("SecPKI response ZIP entry name '" + entryName + "'.");
        if (entryName.endsWith(".pkcs7")) {
          // ".pkcs7" is 6 characters, so "invoice.pkcs7" maps back to "invoice". This branch does
          // not unescape the name, unlike the branch below.
          originalName = entryName.substring(0, entryName.length() - 6);
        }
        else {
          String unescapedEntryName = CssEscaper.unescape(entryName);
          int sealedSuffixLength;
          // "_sealed" is 7 characters and "_(sealed)" is 9. "a_(sealed)" maps back to "a". Any
          // other suffix aborts the whole extraction.
          if (unescapedEntryName.endsWith("_sealed")) {
            sealedSuffixLength = 7;
          }
          else if (unescapedEntryName.endsWith("_(sealed)")) {
            sealedSuffixLength = 9;
          }
          else {
            throw new ParseException("Cannot find the sealed file name suffix in '" + entryName + "'.", 0);
          }
          originalName = unescapedEntryName.substring(0, unescapedEntryName.length() - sealedSuffixLength);
        }
        // The entry is read before the lookup, so an entry name that cannot be matched still gets
        // read before the error.
        byte[] sealingBytes = zipReader.readEntry(entryName);

        // Move the sealing (with certificate chain) to the key in the document map that has the according file name
        DocumentToSeal docToSeal = docsByName.get(originalName);
        if (null == docToSeal) {
          throw new ParseException("Cannot find the original document for the sealed file name '" + entryName + "' Was looking for '" + originalName + ".'", 0);
        }
        // Every slot of the document receives the same sealing bytes from this single entry.
        for (DocumentSlot docSlot :  docToSeal.getSignatures()) {
          docSlot.setSealedData(sealingBytes);
          if (firstCert) {
            firstCert = false;
            // A failure to store the chain aborts the whole response handling, even though the
            // sealed data was already set on the slots.
            storeCertificateChain(sealingBytes);
          }
        }
      }
      zipReader.close();
    }
    catch (Exception e) {
      // Both ParseException and storage failures end up here as a ConfigException.
      throw new ConfigException("The SecPKI response ZIP file '" + response.getName() + "' containing the sealed documents could not be extracted.", e);
    }
  }


  /**
   * Adds a form field with text content to the given MIME body part.
   * @param mime The MIME that will get the form field body part.
   * @param name The field name.
   * @param content The text content.
   */
  private final void addFormField(ContextHolder mime, String name, String content) {
    // Form fields are encoded as UTF-8 text.
    ContextHolder formField = new ContextHolder(null, 0, content.getBytes(StandardCharsets.UTF_8), 1, null);
    formField.setParent(mime);
    mime.addPart(formField);
    formField.setName(name);
  }


  /**
   * Retrieves the sealing certificates for the given sealing configuration.
   * Tries to load certificates for the sealing configuration name already given to the constructor of this client from disk.
   * Asks the user to log into SecPKI and asks for a signature of a dummy document to get the sealing certificate chain when certificates are not available already.
   * @return The signing certificate chain for the given sealing configuration name.
   */
  public SealCertificate[] getSealCertificates() throws ParameterException {
    SealCertificate[] certs = loadStoredSealCertificates();
    // An empty chain triggers a dummy seal, which stores the chain as a side effect. If storing
    // failed, the second load can still return an empty array.
    if (certs.length < 1) {
      fetchSealCertificates();
      certs = loadStoredSealCertificates();
    }
    return certs;
  }


  /**
   * Loads the sealing certificate chain from disk.
   * @return The sealing certificate chain for SecPKI. May be zero-length if there is none (yet).
   */
  public SealCertificate[] loadStoredSealCertificates() {
    FileInputStream storeStream = null;
    Properties storedCerts = new Properties();
    String storeFileName = this.storageDirectory + File.separator + "secpkiSealCerts.properties";
    List<SealCertificate> certList = new ArrayList<>();
    // Keys are numbered from 0 upward for the current seal configuration name.
    int i = 0;
    try {
      storeStream = new FileInputStream(storeFileName);
      storedCerts.load(storeStream);
      String base64Cert;
      // Reading stops at the first missing index, so the stored indices must be contiguous. An
      // entry after a gap is never loaded.
      while ((base64Cert = storedCerts.getProperty("secpki.seal.cert." + this.sealConfigName + "." + i)) != null) {
        byte[] certDer = Base64Codec.decode(base64Cert);
        certList.add(new SealCertificate(certDer));
        i++;
      }
    }
    catch (FileNotFoundException e) {
      // A missing file is fine; the caller then fetches the certificate chain from a dummy seal.
      Log.info("No file with stored server sealing certificates found. Will ask the server to create a dummy seal to get its signing certificate chain.");
    }
    catch (Exception e) {
      // If parsing fails partway, the certificates read before the error are still returned. The
      // result can therefore be shorter than the stored chain.
      Log.error("Error parsing the file with stored server sealing certificates. Will ask the server to create a dummy seal to get its signing certificate chain. " + e.getMessage());
    }
    finally {
      if (null != storeStream) {
        try {
          storeStream.close();
        }
        catch (IOException e) {
          Log.warn("IO error when closing the file with stored server sealing certificates: " + e.getMessage());
        }
      }
    }
    // This never returns null. A missing or unreadable file yields a zero-length array.
    return certList.toArray(new SealCertificate[0]);
  }


  /**
   * Saves the sealing certificate chain to local disk.
   * @param certs The sealing certificate chain to save.
   */
  public void storeSealCertificates(SealCertificate[] certs) {
    Objects.requireNonNull(certs, "No SecPKI sealing cert chain given to store.");
    String storeFileName = this.storageDirectory + File.separator + "secpkiSealCerts.properties";
    Properties storedCerts = new Properties();
    try (FileInputStream loadStream = new FileInputStream(storeFileName)) {
      storedCerts.load(loadStream);
    }
    catch (FileNotFoundException e) {
      // Nothing stored yet, so the file gets created below.
    }
    catch (IOException e) {
      Log.warn("IO error when reading the file with sealing certificates available at SecPKI: " + e.getMessage());
    }
    // The index i becomes the key suffix, keeping keys contiguous from 0 as
    // loadStoredSealCertificates() expects.
    for (int i = 0; i < certs.length; i++) {
      SealCertificate cert = certs[i];
      byte[] certDer = cert.getEncoded();
      String base64Cert = Base64Codec.encode(certDer);
      storedCerts.setProperty("secpki.seal.cert." + this.sealConfigName + "." + i, base64Cert);
    }

    // Remove all old certs (if any)
    for (int i = certs.length; i < certs.length + 10; i++) {
      storedCerts.remove("secpki.seal.cert." + this.sealConfigName + "." + i);
    }

    FileOutputStream storeStream = null;
    try {
      // FileOutputStream truncates the file, so the file then holds exactly the properties
      // collected above.
      storeStream = new FileOutputStream(storeFileName);
      storedCerts.store(storeStream, "Sealing certificates available at SecPKI depending on the seal configuration name");
    }
    catch (IOException e) {
      // Write errors are only logged. The caller does not learn that the chain was not saved.
      Log.error("IO error when writing the file with sealing certificates available at SecPKI: " + e.getMessage());
    }
    finally {
      if (null != storeStream) {
        try {
          storeStream.close();
        }
        catch (IOException e) {
          Log.warn("IO error when closing the written file with sealing certificates available at SecPKI: " + e.getMessage());
        }
      }
    }
  }


  /**
   * Gets the sealing certificate of SecPKI by sending a dummy document to SecPKI to sign.
   * The certificate will also get stored locally.
   */
  public void fetchSealCertificates() throws ParameterException {
    boolean triedLoggingIn = false;
    Log.info("Will retrieve the sealing certificate of SecPKI by asking it for a dummy signature.");
    DocumentSlot dummySlot = new DocumentSlot();
    // The first attempt uses whatever access token exists. On failure, the user logs in once and
    // the seal is retried. A second failure throws. A failing login() propagates its own exception
    // straight out of the loop.
    do {
      try {
        // 32 zero bytes only match the length of a SHA-256 hash. The seal is requested solely to
        // obtain the certificate chain.
        dummySlot.setHash(new byte[32]); // Dummy hash of SHA-256 length.
        List<DocumentSlot> dummySlots = new ArrayList<>();
        dummySlots.add(dummySlot);
        // The dummy document content is 8 zero bytes and is not used for anything beyond the
        // request.
        DocumentToSeal dummyDocument = new DocumentToSeal(new byte[8], null);
        dummyDocument.setSignatures(dummySlots);
        dummyDocument.setFileName("dummy-get-certs-only.doc"); // It is not clear what file name to use for the empty dummy 8-byte-string.
        // A successful seal stores the chain through storeCertificateChain() on the first sealed
        // entry.
        sealDocuments(new DocumentToSeal[]{dummyDocument});
        break;
      }
      catch (Exception e) {
        Log.error(e);
        if (triedLoggingIn) {
          throw new ParameterException(false, "Retrieving SecPKI's sealing certificate failed after user login.", e);
        }
      }
      Log.info("Opening SecPKI's authorization URL in the browser to let the user log in and get an access token.");
      triedLoggingIn = true;
      login();
    } while (true);
  }


  /**
   * Stores the certificate chain contained in the signature received from SecPKI.
   * @param sealingBytes The CMS signature returned by SecPKI.
   */
  private final void storeCertificateChain(byte[] sealingBytes) throws ParameterException {
    Objects.requireNonNull(sealingBytes, "Received null as sealing certificate from SecPKI.");
    CertificateChain certChain;
    try {
      certChain = new CertificateChain(sealingBytes);
      // Index 0 is passed unchanged to getCertificates, and the returned array is stored in that
      // order.
      SealCertificate[] certs = certChain.getCertificates(0);
      storeSealCertificates(certs);
    }
    catch (Exception e) {
      // The cause is reduced to its message text, and sealDocuments() wraps this exception again.
      throw new ParameterException(false, "Could not store the server's signature cert chain locally: " + e.getMessage());
    }
  }
}
