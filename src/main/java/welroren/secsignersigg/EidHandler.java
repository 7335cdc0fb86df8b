/*
 * Serves the REST endpoint behind the eID identification wizard and provides static helpers that
 * start an eID server session and build its TCToken URL. load reads the request parameters and
 * follows one of several paths: SwitchBackToDesktop echoes result codes, Status reports progress,
 * Abort fails the session, and any other request prepares the start page with a token URL and a QR
 * code. load fills the inherited result map, and renderPage turns it into output by testing the
 * same parameters, so the two must stay in step. load also sets the redirectUrl field, which
 * createPage hands to the wizard session handler.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

public class EidHandler extends AbstractRestHandler {

  /**
   * Set only at the end of the start-page path of load, to the localized switch message or to an
   * empty string, and read by createPage; on the SwitchBackToDesktop, Status and Abort paths it is
   * left as it was.
   */
  public String redirectUrl;

  @Override
  protected Set<Integer> getAllowedActions() {
    return allowedValues;
  }

  @Override
  protected List<CspDirective> getContentSecurityPolicy() {
    CspBuilder builder = newCspBuilder();
    // Lets the page's scripts connect to port 24727 on the local loopback address, on top of
    // whatever newCspBuilder starts with.
    builder.add("connect-src", "http://127.0.0.1:24727");
    return builder.build();
  }

  @Override
  protected List<HttpHeader> getCorsHeaders() {
    return Collections.singletonList(HttpHeader.create("Access-Control-Allow-Origin", "*"));
  }

  @Override
  protected void load(RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException {
    // Prevents calling this handler if eID is not licensed.
    if (!context.getLicence().isEidEnabled()) {
      Log.warn("eID is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
      throw new PortalException("eID not enabled on the server.", 503);
    }

    // This path needs no session: ResultMajor falls back to "ok" when absent, ResultMinor is
    // passed through even when null, and renderPage shows the switch-back template for the same
    // parameter.
    if (hasParam("SwitchBackToDesktop")) {
      String resultMajor = getParam("ResultMajor");
      if (resultMajor == null) {
        resultMajor = "ok";
      }
      result.put("resultmajor", resultMajor);
      result.put("resultminor", getParam("ResultMinor"));
      return;
    }

    final String eidSessionId = getParam("eidSessionId");
    if (eidSessionId == null) {
      throw new PortalException("Parameters eidSessionId is not set", 400);
    }
    // The session is looked up within the caller's organization; a missing session or one of
    // another type ends the request with 400.
    ApplicationSession session = context.getSessionManager().getSession(eidSessionId, getOrgId());
    if (session == null) {
      throw new PortalException("Session " + eidSessionId + " does not exist.", 400);
    }
    if (!(session instanceof EidServerSession)) {
      throw new PortalException("Session " + eidSessionId + " is not of type EidServerSession but " + session.getClass(), 400);
    }
    EidServerSession eidSession = (EidServerSession) session;
    // Added before the branches below, so it is present in Status replies and in the page rendered
    // after Abort as well.
    result.put("activeeidconfigtype", eidSession.getConfigType());

    // A polling request: it reports the state and the mobile switch without changing anything, and
    // renderPage returns no HTML for it.
    if (hasParam("Status")) {
      String status = eidSession.getState().toString();
      boolean switchedToMobile = eidSession.isSwitchedToMobile();
      result.put("status", status);
      result.put("switchedtomobile", switchedToMobile);

      Log.info("The Status of eID Session " + eidSessionId + " is " + status + (switchedToMobile ? ". User switched to mobile browser." : ". User didn't switch to mobile browser yet."));

      // The redirect URL is sent only once the session has finished, with either SUCCESSFUL or
      // FAILED.
      if (eidSession.getState() == EidState.SUCCESSFUL || eidSession.getState() == EidState.FAILED) {
        String redirect = eidSession.getRedirectUrl();
        result.put("redirect", redirect);
        Log.info("Also sending redirect URL " + redirect);
      }
      return;
    }

    if (hasParam("Abort")) {
      // A user clicked on the Abort button in the eID wizard.
      Log.info("The user clicked on the abort button in the eID wizard.");
      // Because the state becomes FAILED here, the next Status poll also receives the session's
      // redirect URL.
      eidSession.setAbortListener(null);
      eidSession.setState(EidState.FAILED);
      eidSession.setAbortReason("The user aborted the eID process.");
      return;
    }

    // The config is loaded only on the start-page path; Status and Abort work from the session
    // alone.
    EidConfig eidConfig = new EidConfigLoader(context, null).load(getOrgId(), connection);

    // Set again each time the start page is opened, including a reopening on the phone after
    // scanning the QR code.
    eidSession.setState(EidState.USER_OPENED_STARTING_PAGE);

    // The QR code URL built by createQrCode carries this flag, so it is set when the page is
    // opened from a scanned code.
    boolean switchedFromDesktop = hasFlag("switchedfromdesktop");
    if (switchedFromDesktop) {
      eidSession.markSwitchedFromDesktop();
    }

    // A request that arrives through the QR code counts as mobile even if the request info does
    // not detect a mobile browser.
    boolean isMobile = getRequestInfo().isMobile() || switchedFromDesktop;

    // config type 1: TCToken flow, config type 2: alternate flow
    String qrcodeUrl;
    // Type 1 builds the token URL with EidUrlBuilder from the configured base URL, and the QR code
    // points at that same base URL.
    if (eidSession.getConfigType().intValue() == 1) {
      // For smartphone support with TCToken: generate the token URL here
      String redirectUrl = EidConfigLoader.getBaseUrl(eidConfig);
      String tcTokenUrl = EidUrlBuilder.build(isMobile, redirectUrl, eidSession.getSessionId(), switchedFromDesktop);
      result.put("tctokenurl", tcTokenUrl);

      // get baseUrl for QR code
      qrcodeUrl = redirectUrl;
    } else if (eidSession.getConfigType().intValue() == 2) {
      // get baseUrl for QR code
      qrcodeUrl = EidConfigLoader.getAlternateBaseUrl(eidConfig);
      // For example, session "s1" opened from a QR code gives "s1@switchedfromdesktop", and a
      // desktop request gives "s1@".
      String redirectUrl = eidSession.getSessionId() + "@" + (switchedFromDesktop ? "switchedfromdesktop" : "");
      String tcTokenUrl = EidTcTokenBuilder.build(eidConfig, eidSession.getTcTokenBuilder(), true, redirectUrl, eidSession.getAdditionalParams());
      result.put("tctokenurl", tcTokenUrl);
    } else {
      throw new PortalException("Active eID Config Type " + eidSession.getConfigType().intValue() + " is unknown.", 400);
    }

    result.put("backurl", eidSession.getBackUrl());
    result.put("ismobile", isMobile);
    // True only when the language is exactly "de".
    result.put("de", getLanguage().equals("de"));
    // The QR code is generated on every start-page request, including mobile ones.
    String qrcode = createQrCode(qrcodeUrl, eidSession.getSessionId());
    result.put("qrcode", qrcode);

    // The message key stored on the session is resolved for the caller's organization and the
    // current language.
    if (eidSession.getSwitchMessage() != null) {
      redirectUrl = RequestContext.current().getMessageSource(getOrgId()).getMessage(eidSession.getSwitchMessage(), getLanguage());
    } else {
      redirectUrl = "";
    }
  }

  @Override
  protected void handlePost(RequestContext theContext, Connection theConnection) throws PortalException {
    throw unsupportedOperation();
  }

  @Override
  protected void handleDelete(RequestContext theContext, Connection theConnection) throws PortalException {
    throw unsupportedOperation();
  }

  @Override
  public StringBuilder renderPage() {
    // Mirrors the branches of load: the switch-back template gets the result JSON appended to it.
    if (hasParam("SwitchBackToDesktop")) {
      StringBuilder builder = loadPattern("pattern/pattern_eid_switch_back_to_desktop.html");
      StringUtils.appendJson(builder, toJson(result));
      return builder;
    }

    if (hasParam("Status")) {
      // We don't need an HTML response here.
      return null;
    }

    // Used for the start page and also after Abort, which rendered no template of its own.
    StringBuilder builder = loadPattern("pattern/pattern_eid.html");
    StringUtils.replaceJson(builder, toJson(result), false);
    return builder;
  }

  @Override
  public SessionHandler createPage(Connection connection) {
    return new WizardSessionHandler(this, redirectUrl, connection);
  }

  /**
   * Starts an eID server session for the identification flow.
   *
   * @return The created eID server session.
   */
  public static @NotNull EidServerSession startEidSession(
      @NotNull SessionOwner sessionOwner,
      @Nullable String userName,
      @NotNull EidRequestAttributes requestAttributes,
      @NotNull String redirectPath,
      @Nullable String backUrl,
      @NotNull Connection connection
  ) throws PortalException {
    // Prevents calling this handler if eID is not licensed.
    if (!RequestContext.current().getLicence().isEidEnabled()) {
      Log.warn("eID is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
      throw new PortalException("eID not enabled on the server.", 503);
    }

    if (redirectPath == null || !redirectPath.startsWith("/")) {
      throw new PortalException("RedirectPath must start with a slash", 400);
    }

    EidConfigLoader eidConfigLoader = new EidConfigLoader(RequestContext.current(), null);
    EidConfig eidConfig;
    try {
      eidConfig = eidConfigLoader.load(sessionOwner.getOrganizationId(), connection);
    } catch (ConfigException | SQLException e) {
      throw new PortalException("Can't get eID config", 400, e);
    }
    // Failing here with 400 happens before any licence unit is consumed.
    Long activeEidConfigType = EidConfigLoader.getActiveType(eidConfig);
    if (activeEidConfigType == null) {
      throw new PortalException("eID config is not set for orgid " + sessionOwner.getOrganizationId(), 400);
    }

    // Limit the number of eID identifications.
    try {
      // Each call consumes one identification from the licence; when the licence is exhausted, the
      // caller gets a 400.
      LicenceManager.getInstance().consume(1);
    } catch (LicenceExhaustedException licenceExhausted) {
      throw new PortalException(
        "Licence is exhausted for eID identity verification. Please contact the support to increase your licence limits",
        400,
        licenceExhausted
      );
    }

    try {
      // session type 21: eID server session
      EidServerSession session = (EidServerSession) sessionOwner.createSession(null, userName, 21, false);
      session.setRequestAttributes(requestAttributes);
      session.setConfigType(activeEidConfigType);
      session.setBackUrl(backUrl);
      // Config types other than 1 and 2 leave the redirect URL unset, and only type 2 gets the TC
      // token builder that load and buildTcTokenUrl later pass to EidTcTokenBuilder.build.
      if (activeEidConfigType.intValue() == 1) {
        session.setRedirectUrl(EidConfigLoader.getBaseUrl(eidConfig) + redirectPath);
      } else if (activeEidConfigType.intValue() == 2) {
        session.setRedirectUrl(EidConfigLoader.getAlternateBaseUrl(eidConfig) + redirectPath);
        session.setTcTokenBuilder(EidTcTokenBuilder.create());
      }
      Log.info("Started eID server session for the identification flow (" + EidIdentificationType.describe(activeEidConfigType.intValue()) + ") of user " + userName
          + ". RequestAttributes: " + requestAttributes + ". RedirectURL: " + session.getBackUrl());
      return session;
    } catch (PortalException e) {
      // A PortalException raised while the session is created or set up is rewrapped with status
      // 500.
      throw new PortalException("Can't create eID server session", 500, e);
    }
  }

  /**
   * Builds a TCTokenURL for the given eID server session.
   *
   * @return A TCTokenURL.
   */
  public static String buildTcTokenUrl(@NotNull EidServerSession eidSession, @NotNull Long orgId, @NotNull Connection connection) throws PortalException {
    // Unlike load, this builds the URL with the mobile and switched flags false, and for type 2 it
    // uses the bare session id with no "@" suffix; a config failure here is reported as 500.
    EidConfigLoader eidConfigLoader = new EidConfigLoader(RequestContext.current(), null);
    EidConfig eidConfig;
    try {
      eidConfig = eidConfigLoader.load(orgId, connection);
    } catch (ConfigException | SQLException e) {
      throw new PortalException("Can't get tcTokenURL for eID flow.", 500, e);
    }

    String tcTokenUrl;
    if (eidSession.getConfigType().intValue() == 1) {
      String redirectUrl = EidConfigLoader.getBaseUrl(eidConfig);
      tcTokenUrl = EidUrlBuilder.build(redirectUrl, eidSession.getSessionId(), false);
    } else if (eidSession.getConfigType().intValue() == 2) {
      String redirectUrl = eidSession.getSessionId();
      tcTokenUrl = EidTcTokenBuilder.build(eidConfig, eidSession.getTcTokenBuilder(), false, redirectUrl, eidSession.getAdditionalParams());
    } else {
      // An unknown type gives 503 here, whereas load answers 400 for the same case.
      throw new PortalException("Active eID config type is not supported: " + eidSession.getConfigType(), 503);
    }

    return tcTokenUrl;
  }

  private static String createQrCode(String baseUrl, String sessionId) throws PortalException {
    String eidControllerUrl = baseUrl + "/rest/v2/Eid?" + "eidSessionId" + "=" + sessionId + "&" + "switchedfromdesktop" + "#intro";
    Log.info("Generating eID switch to mobile device QR code for " + eidControllerUrl);
    BufferedImage image = QrCodeGenerator.generate(eidControllerUrl);
    try {
      // The image is encoded as PNG and returned as a Base64 string, and any failure during
      // encoding becomes a PortalException.
      byte[] qrCodeData = PngEncoder.encode(image);
      return Base64Codec.encode(qrCodeData);
    } catch (Exception e) {
      Log.warn("Could not convert QR code to base64.");
      throw new PortalException("Failed to create QR code", e);
    }
  }
}
