/*
 * Renders the secsignID admin dashboard page. render takes the base page buffer, loads a template
 * from the REST handler or from PageTemplates, splices a menu in at %menu_template% and the
 * template at %dashboard_template%, and then finalizes the page. fillPlaceholders replaces page
 * placeholders and then calls insertPermissions. insertPermissions gathers section names into a
 * PermissionMap through many add*Permissions helpers and hands the collected set to
 * StringUtils.removeSections. A PermissionMap records names in five ways: unconditional names,
 * permission-to-name mappings, list patterns, any-patterns and map patterns; most session checks
 * for these run only in collectPermissions. The constructor computes organization and
 * user-contingent flags once for the helpers to read, and the built PermissionMap, menu context
 * names, preset menus and workflow counts are each kept in per-session caches.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.JsonSerializer;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Main controller for secsignID dashboard.
 */
public class AdminDashboardPage
    extends AbstractHtmlPage {

  /**
   * Mapping of document/signature type id to the related permission id and
   * placeholder name.
   */
  private final static Map<Integer, String[]> SIGNATURE_TYPES = new HashMap<Integer, String[]>();

  /**
   * The default menu is shown.
   */
  private boolean showMenu = true;

  /**
   * Set once in the constructor from orgManager.isFirstOrg and stays false when that call throws.
   * Schedules, properties, licence and server info, tasks and log settings are mapped to
   * permission checks only when it is true. When it is false those sections, together with
   * %first-org% and %multiple-orgs%, are collected for removal for every user.
   */
  private boolean firstOrg;
  /**
   * True when OrgHierarchy reports at least one sub-organization id for this org, false for an
   * empty list. addStripePermissions reads it and collects %org-has-tenants% when it is false.
   */
  private boolean hasTenants;
  /**
   * Whether user contingents are enabled for this org, read from UserConfigService2 in the
   * constructor. When false, addServerConfigPermissions removes all four contingent dashboard
   * sections without looking at contingentAdmin or contingentBuyAllowed.
   */
  private boolean contingentsEnabled;
  /**
   * Computed only when contingents are enabled and the session has a logged-in user with a
   * non-null id; otherwise it keeps its default false. It is true when UserContingentDao finds a
   * contingent administered by that user and the org is not a tenant, and it decides whether
   * %manageusercontingent-dashboard% stays.
   */
  private boolean contingentAdmin;
  /**
   * True only if contingents are enabled, the licence enables payment and licenses contingent
   * payment, and the Stripe service reports the use case enabled for this org.
   * addServerConfigPermissions and addStripePermissions both remove contingent purchase and
   * payment configuration sections when it is false.
   */
  private boolean contingentBuyAllowed;
  /**
   * Chosen through setHiddenMenu; insertMenu loads pattern/pattern_menu_hidden.html instead of
   * pattern/pattern_menu.html when it is true. It has no effect when showMenu is false, when there
   * is no session, or when the session type gets no menu at all.
   */
  private boolean hiddenMenu;

  static {
    // Each value holds the permission id at index 0 and the section name without percent signs at
    // index 1; addPortalPermissions wraps the name as "%name%". The keys are document type ids
    // passed to WorkflowConf.isDocTypeEnabled. As a HashMap, its iteration order is unspecified,
    // which does not matter because each entry is judged on its own. addPortalPermissions also
    // looks up every id of AnnotationTypeUtil.LICENSED_DOC_TYPES here and reads index 1 directly,
    // so those ids are expected to be keys of this map.
    SIGNATURE_TYPES.put(Integer.valueOf(18),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature",
            "signatureportal-remote-simple-signature"});
    // The ids do not follow the signature level: remote simple is 18, advanced 8, qualified 9 and
    // digital seal 17, so entries must be found by key and never by position.
    SIGNATURE_TYPES.put(Integer.valueOf(8),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
            "signatureportal-remote-advanced-signature"});
    SIGNATURE_TYPES.put(Integer.valueOf(9),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
            "signatureportal-remote-qualified-signature"});
    SIGNATURE_TYPES.put(Integer.valueOf(17),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature",
            "signatureportal-remote-digitalseal-signature"});
    // The four local variants use the consecutive ids 2 to 5 in the order simple, advanced,
    // qualified, digital seal.
    SIGNATURE_TYPES.put(Integer.valueOf(2),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature",
            "signatureportal-local-simple-signature"});
    SIGNATURE_TYPES.put(Integer.valueOf(3),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature",
            "signatureportal-local-advanced-signature"});
    SIGNATURE_TYPES.put(Integer.valueOf(4),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature",
            "signatureportal-local-qualified-signature"});
    SIGNATURE_TYPES.put(Integer.valueOf(5),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature",
            "signatureportal-local-digitalseal-signature"});
    // Timestamp (19), verification (1) and general signature (21) follow the same two-element
    // layout, so the same loops in addPortalPermissions handle them without special cases.
    SIGNATURE_TYPES.put(Integer.valueOf(19),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature",
            "signatureportal-timestamp-signature"});
    SIGNATURE_TYPES.put(Integer.valueOf(1),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
            "signatureportal-signature-verification"});
    SIGNATURE_TYPES.put(Integer.valueOf(21),
        new String[] {"welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature",
            "signatureportal-general-signature"});
  }

  /**
   * Sole constructor.
   *
   * @param sessionOwner
   *          Session.
   * @param dbConn
   *          Database connection.
   */
  public AdminDashboardPage(SessionOwner sessionOwner, Connection dbConn) {
    // The base page is built from the secsignid-admin-dashboard.html template with this session
    // and connection. Java requires this call first, and the checks below read the inherited
    // orgManager, session and organization id that it sets up.
    super(sessionOwner, "secsignid-admin-dashboard.html", dbConn);

    // Check privileges
    try {
      // A failure is logged and leaves firstOrg false, so the page falls back to removing the
      // first-org-only sections instead of failing construction.
      firstOrg = this.orgManager.isFirstOrg(getOrgId(), dbConn);
    } catch (Exception ex) {
      Log.error(ex);
      Log.warn("Can't check if dashboard page belongs to first org.");
    }
    // Computed outside any try block, so an exception from OrgHierarchy here propagates out of the
    // constructor. An empty sub-org list gives false.
    hasTenants = !OrgHierarchy.getSubOrgIds(getOrgId()).isEmpty();

    // One try block covers all contingent flags: if an earlier call throws, the later flags keep
    // their default false, which removes the contingent management and purchase sections.
    try {
      contingentsEnabled = UserConfigService2.isUserContingentEnabled(getOrgId());
      // Both null checks guard the chained getId call; a session without a logged-in user id
      // leaves contingentAdmin false.
      if (contingentsEnabled && session.getLoggedInUserId() != null
          && session.getLoggedInUserId().getId() != null) {
        // Example: a user who administers a contingent inside a tenant org gets false, since the
        // second operand requires that the org is not a tenant; the same user in a non-tenant org
        // gets true. A user administering no contingent gets false because findByAdmin returns
        // null.
        contingentAdmin = DaoFactory.getDao(UserContingentDao.class)
            .findByAdmin(session.getLoggedInUserId().getId(), dbConn) != null &&
                     !OrgHierarchy.isTenant(getOrgId(), dbConn);
      }
      // The Stripe service is asked only when contingents are enabled and both licence conditions
      // hold; if any of them fails, contingentBuyAllowed stays false without that call.
      if (contingentsEnabled && this.orgManager.getLicence().isPaymentEnabled()
          && this.orgManager.getLicence().isUserContingentPaymentLicensed()) {
        contingentBuyAllowed = ServiceLocator.getInstance().getStripeService()
            .isUseCaseEnabled(getOrgId());
      }
    } catch (Exception ex) {
      Log.error(ex);
      Log.warn("Can't check if user contingents are enabled.");
    }
  }

  @Override
  protected StringBuilder render() {
    // The start time covers the whole render, including template loading, menu building and page
    // finalization, for the debug log at the end.
    final long start = System.currentTimeMillis();

    // The base render supplies the outer page buffer that everything below is spliced into; the
    // template is loaded separately and may be null when PageTemplates throws.
    final StringBuilder buf = super.render();
    final StringBuilder template = loadTemplate();

    // insertMenu looks for the first %menu_template% in the buffer as it stands now, before the
    // dashboard template is added at its own placeholder.
    insertMenu(buf);
    insertTemplate(template, buf, "%dashboard_template%");

    // finalizePage runs last, on the buffer that already holds both the menu and the dashboard
    // template.
    finalizePage(buf);

    Log.debug("Rendering html page took " + (System.currentTimeMillis() - start) + "ms.");
    return buf;
  }

  @Override
  protected void fillPlaceholders(StringBuilder buf) {
    // Without a current session or buffer only the base placeholders are filled and the
    // page-specific map is skipped; insertPermissions still runs afterwards in both cases.
    final ApplicationSession currentSession = getCurrentSession();
    if (currentSession == null || buf == null) {
      super.fillPlaceholders(buf);
    } else {

      // Later put calls overwrite earlier keys, so the fixed %resturl%, %itemresturl%, %backurl%,
      // %classname% and %patternname% entries win over any same-named key copied in from session
      // or handler placeholders.
      final Map<String, Object> placeholders = new HashMap<String, Object>();
      placeholders.put("%orgshortname%", OrgHierarchy.getShortName(getOrgId(), dbConnection));
      PlaceholderFiller.putAll(placeholders, currentSession.getSessionPlaceholders(orgManager, dbConnection), null);

      // With a REST handler the URLs, back link and class name come from it; %patternname% is set
      // to an empty string in both branches.
      if (hasRestHandler()) {
        final AbstractRestHandler restHandler = getRestHandler();
        PlaceholderFiller.putAll(placeholders, restHandler.getPlaceholders(orgManager, dbConnection), null);
        placeholders.put("%resturl%", restHandler.getRestUrl());
        placeholders.put("%itemresturl%", restHandler.getItemRestUrl());
        placeholders.put("%backurl%", restHandler.getBackUrl(orgManager, dbConnection));
        // The handler's class name is lower-cased, so for example "UserGroup" becomes "usergroup".
        placeholders.put("%classname%", restHandler.getClassName().toLowerCase());
        placeholders.put("%patternname%", "");
      } else {
        // Without a handler, PageTemplates placeholders are added; a PortalException is only
        // logged, and the fallback values below are still set so the page renders with root links.
        try {
          PlaceholderFiller
              .putAll(placeholders, PageTemplates.getInstance(PageTemplates.class, webContext)
                  .getPlaceholders(orgManager, dbConnection), null);
        } catch (PortalException ex) {
          Log.error(ex);
        }
        // Each link points to the root path "/" when no handler supplies one; the class name is
        // empty.
        placeholders.put("%resturl%", "/");
        placeholders.put("%itemresturl%", "/");
        placeholders.put("%backurl%", "/");
        placeholders.put("%classname%", "");
        placeholders.put("%patternname%", "");
      }

      // The base class fills its own placeholders into the buffer before this map is applied, so
      // StringUtils.replacePlaceholders works on the result of that step.
      super.fillPlaceholders(buf);

      StringUtils.replacePlaceholders(buf, placeholders);
    }

    // Section removal runs after placeholder replacement in both branches, so it acts on the
    // already filled buffer.
    insertPermissions(buf);
  }

  /**
   * Shows the default menu or not.
   *
   * @param flag
   *          Hide menu if false.
   */
  public void setShowMenu(boolean flag) {
    // When false, insertMenu deletes the %menu_template% placeholder and loads no menu resources.
    showMenu = flag;
  }

  /**
   * Set if menu should be hidden.
   *
   * @param hiddenMenu
   *          Hidden menu (true) or not (false).
   */
  public void setHiddenMenu(boolean hiddenMenu) {
    this.hiddenMenu = hiddenMenu;
  }

  /**
   * Insert menu into template (if any.).
   *
   * @param buf
   *          HTML-template to extend.
   */
  private final void insertMenu(final StringBuilder buf) {

    // Only the first occurrence of the placeholder is handled, since a single indexOf decides the
    // position; a buffer without it is left unchanged.
    final String menuBtn = "%menu_template%";
    final int startPos = buf.indexOf(menuBtn);
    if (startPos > -1) {

      // Checked before the session test, so a suppressed menu is removed even for a page without a
      // session.
      if (!showMenu) {
        // Delete menu placeholder
        buf.replace(startPos, (startPos + menuBtn.length()), "");
        return;
      }

      // Without a session the method returns with the %menu_template% text still in the buffer.
      if (session == null) {
        return;
      }

      // url stays null for session types not listed below, which later selects the default logout
      // URL.
      String url = null;
      // The logout target depends on the session type: an Azure session uses the global identity
      // provider's broker logout URL, which is null when no provider is found; a SAML broker
      // session logs out through a path built from its broker id, so broker id B gives
      // "/SamlIdentityBrokerLogout/B".
      if (session instanceof AzureSession) {
        url = globalLogoutUrl();
      } else if (session instanceof SamlBrokerSession) {
        String brokerId = ((SamlBrokerSession) session).getBrokerId();
        url = "/SamlIdentityBrokerLogout/" + brokerId;
      } else if (session instanceof SecSignerSession || session instanceof SmartcardRenewalSession) {
        buf.replace(startPos, (startPos + menuBtn.length()), "");
        return;
      }

      // The menu is the header resource followed by the normal or hidden menu body; its
      // placeholders are filled in this separate buffer before it is spliced into the page.
      final StringBuilder buffer = new StringBuilder();
      buffer.append(webContext.loadResource("pattern/pattern_menu_header.html"));
      String thankYouPage = null;
      if (hiddenMenu) {
        thankYouPage = "pattern/pattern_menu_hidden.html";
      } else {
        thankYouPage = "pattern/pattern_menu.html";
      }
      buffer.append(webContext.loadResource(thankYouPage));

      // Create the placeholders for the menu.
      final Map<String, Object> ph = new HashMap<String, Object>();
      // A null url, from an unlisted session type or an Azure session without a global provider,
      // falls back to PlaceholderFiller's default logout URL.
      if (url != null) {
        ph.put("%logout_url%", url);
      } else {
        ph.put("%logout_url%", PlaceholderFiller.getDefaultLogoutUrl());
      }
      // Only with a signature portal licence are workflow contexts, workflow presets and
      // direct-signature presets loaded and serialized to JSON for the menu; each of the three
      // loads is served from its per-session cache when present.
      if (orgManager.getLicence().isSignaturePortalLicensed()) {
        final Map<String, Object> properties = loadWorkflowContextNames();
        final Map<String, Object> presets = loadPresetMenu(false);
        final Map<String, Object> directPresets = loadPresetMenu(true);
        ph.put("%contextnames%", JsonSerializer.serialize(properties, false));
        ph.put("%presets%", JsonSerializer.serialize(presets, false));
        ph.put("%directpresets%", JsonSerializer.serialize(directPresets, false));
        // %optionsbeforedirectsig% carries the workflow config flag as the string "true" or
        // "false".
        ph.put("%optionsbeforedirectsig%",
            Boolean.toString(
                getWorkflowConf().isEnabled("showsignatureportal_workflow_options_before_quickactions")));
        // Each count becomes its own placeholder by wrapping the key in percent signs:
        // "numberofpendingportfolios" with value 4 sets %numberofpendingportfolios% to "4". An
        // empty result, when the new portal is off, adds nothing.
        workflowCounts().entrySet()
            .forEach(e -> ph.put('%' + e.getKey() + '%', String.valueOf(e.getValue())));
      } else {
        // Without the licence the three lists are empty JSON arrays, %optionsbeforedirectsig% is
        // fixed to "true", and no workflow count placeholders are set.
        ph.put("%contextnames%", "[]");
        ph.put("%presets%", "[]");
        ph.put("%directpresets%", "[]");
        ph.put("%optionsbeforedirectsig%", Boolean.TRUE.toString());
      }
      // Theme links are added in both branches, serialized for the current language.
      ph.put("%themelinks%", JsonSerializer.serialize(theme.getThemeLinks(getLanguage(), dbConnection), false));
      StringUtils.fillTemplate(buffer, ph, false);
      // Deleting the placeholder and inserting at the same start position replaces it with the
      // filled menu, leaving the text on either side untouched.
      buf.replace(startPos, (startPos + menuBtn.length()), "");
      buf.insert(startPos, buffer);
    }
  }

  /**
   * Returns an unmodifiable empty map when the new portal is disabled; otherwise a map holding
   * only the counts whose split-view flags are enabled. Both counts use the same per-session cache
   * for this page class and are told apart by their keys.
   */
  private final Map<String, Object> workflowCounts() {

    final WorkflowConf cc = getWorkflowConf();

    if (!cc.isNewPortalEnabled()) {
      return Collections.emptyMap();
    }

    final Map<String, Object> result = new HashMap<String, Object>();

    if (cc.isEnabled("show_started_workflows_if_available_list_in_splitview")) {
      // Number of started workflows, cached
      final CacheMap<String, Long> timedCache = CacheFactory.getInstance()
          .getCache(getClass(), session, String.class, Long.class);
      // The count is read through the cache with a timeout of 180000 ms, three minutes, so a newly
      // started workflow can take up to that long to appear. On a portal, SQL or config error the
      // supplier logs and returns 0, so the menu shows zero instead of failing.
      final Long numberOfItems =
          (Long) timedCache.withTimeout(180000).getOrCompute("numberofstartedworkflows", () -> {
            try {
              return ServiceLocator.getInstance().getPortfolioService().countStartedWorkflows(getUserId());
            } catch (PortalException | SQLException | ConfigException ex) {
              Log.error(ex);
              return 0L;
            }
          });
      result.put("numberofstartedworkflows", numberOfItems);
    }

    if (cc.isEnabled("show_signrequests_if_available_list_in_splitview")) {
      final CacheMap<String, Long> timedCache = CacheFactory.getInstance()
          .getCache(getClass(), session, String.class, Long.class);
      // Same scheme as the started-workflow count, under the key numberofpendingportfolios and
      // with countPendingPortfolios for the current user.
      final Long numberOfItems =
          (Long) timedCache.withTimeout(180000).getOrCompute("numberofpendingportfolios", () -> {
            try {
              return ServiceLocator.getInstance().getPortfolioService().countPendingPortfolios(getUserId());
            } catch (PortalException | SQLException | ConfigException ex) {
              Log.error(ex);
              return 0L;
            }
          });
      result.put("numberofpendingportfolios", numberOfItems);
    }

    return result;
  }

  /**
   * Returns the configured HTML pattern.
   *
   * @return the html template.
   */
  protected StringBuilder loadTemplate() {
    // With a REST handler, the handler renders the page body itself; otherwise the shared
    // PageTemplates instance supplies it. A PortalException is logged and null is returned, which
    // render passes on to insertTemplate.
    if (hasRestHandler()) {
      final AbstractRestHandler restHandler = getRestHandler();
      return restHandler.renderPage();
    } else {
      StringBuilder template = null;
      try {
        template = PageTemplates.getInstance(PageTemplates.class, webContext).getTemplate();
      } catch (PortalException ex) {
        Log.error(ex);
      }
      return template;
    }
  }

  /**
   * Resolves the logout URL for Azure sessions. A ConfigException while reading the global
   * identity provider is logged and treated like no provider, giving null so insertMenu uses the
   * default logout URL. Otherwise LinkBuilder appends the path OpenIDIdentityBrokerLogout/ and the
   * provider's name to the provider's base URL.
   */
  private final String globalLogoutUrl() {
    OidcIdentityProv provider = null;
    try {
      provider = DaoFactory.getDao(GlobalIdentityProviderDao.class).getGlobalProvider(getOrgId(), dbConnection);
    } catch (ConfigException e1) {
      Log.error(e1,
          "Could not fetch global identity provider due to an unexpected Error.");
    }

    if (provider == null)
      return null;

    Log.debug("Global Identity provider found. Resolve logout url");
    String url = LinkBuilder
        .of(provider.getBaseUrl())
        .append("OpenIDIdentityBrokerLogout/")
        .append(provider.getName())
        .build();

    Log
        .debug("Call '" + url + "' in order to process an Identity Broker logout Call");
    return url;
  }

  private final void insertPermissions(final StringBuilder buf) {
    // Restricted sessions and pages without a session return before any section is removed.
    if (session == null || ApplicationSession.isRestricted(session)) {
      return;
    }

    // The PermissionMap is cached per session, so the many add*Permissions calls run only once per
    // session and details mode. collectPermissions answers the sections it collected then.
    final CacheMap<String, PermissionMap> permissionCache = CacheFactory
        .getInstance().getCache(AdminDashboardPage.class, session, String.class, PermissionMap.class);

    // ownDetails is true only when a REST handler is present and the request's SecSignId parameter
    // equals the logged-in user name ignoring case; user1 viewing SecSignId=USER1 gives true. It
    // relaxes several password, user group, remote account and detail checks in the helpers.
    boolean ownDetails =
        hasRestHandler() &&
             StringUtils.equalsIgnoreCase(
                 session.getLoggedInUserName(),
                 webContext.getRequest().getParameter("SecSignId"));

    // The cache key differs with ownDetails, so a session keeps up to two PermissionMaps, one for
    // its own details and one for all other pages; a map built for one mode is never reused for
    // the other. Permission or licence changes within a session are not seen while the entry is
    // cached.
    final String PERMISSION_DATA_PROCESS_BRACK = ownDetails
        ? "dataProcessRights-ownDetails-DeleteBracket-Set"
        : "dataProcessRights-DeleteBracket-Set";
    // On a cache hit, the sections come from the cached map and the build below is skipped.
    if (permissionCache.containsEntry(PERMISSION_DATA_PROCESS_BRACK)) {
      final PermissionMap delPermissions = permissionCache
          .get(PERMISSION_DATA_PROCESS_BRACK);
      // collectPermissions on a cached map returns the set computed when it was built, without
      // asking the session again.
      StringUtils.removeSections(buf, delPermissions.collectPermissions());
      return;
    }

    // put throws IllegalArgumentException if one permission id is mapped to two different names,
    // so a new helper must reuse the name already chosen for an id. Repeating the same pair is
    // accepted, as with SecSignId.updateExtData, which addSecSignIdPermissions and
    // addExtIdPermissions both map to %update-secsignid-ext-data%.
    final PermissionMap permissionMap = new PermissionMap();

    final long startTime = System.currentTimeMillis();

    // The helpers record names and checks in permissionMap: their addPermission calls are decided
    // now, while put, list, any and map entries are checked against the session only in
    // collectPermissions.
    addRemoteSignaturePermissions(permissionMap);
    addServerSessionPermissions(permissionMap);
    addServerConfigPermissions(permissionMap);
    addSignaturePermissions(permissionMap);
    addPortalPermissions(permissionMap);
    addSealPermissions(permissionMap);
    addLtaPermissions(permissionMap);
    addOrganizationPermissions(permissionMap);
    addConfirmationPermissions(permissionMap);
    addMobileDevicePermissions(permissionMap);
    addSecSignIdStatusPermissions(permissionMap);
    addTimestampQuotaPermissions(permissionMap);
    addSecSignIdCreatePermissions(permissionMap);
    addRevokePermissions(permissionMap);
    addPasswordPermissions(ownDetails, permissionMap);
    addStatisticPermissions(permissionMap);
    addSecSignIdPermissions(ownDetails, permissionMap);
    addExtIdPermissions(permissionMap);
    addPropertyPermissions(permissionMap);
    addCardReaderPermissions(permissionMap);
    addPinAccountPermissions(permissionMap);
    addUserGroupPermissions(ownDetails, permissionMap);

    if (ApplicationSession.isRestricted(session)) {
      permissionMap.addPermission("%notifications%");
    }
    // These checks are made now and collected with addPermission; unlike a put mapping, they add
    // only the section name and not the short Class.method name that collectPermissions adds for
    // each denied mapped id.
    if (!session.hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", orgManager, dbConnection)) {
      permissionMap.addPermission("%passwordpolicy-list%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", orgManager, dbConnection)) {
      permissionMap.addPermission("%passwordpolicy-details%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy", orgManager, dbConnection)) {
      permissionMap.addPermission("%update-password-policy%");
    }

    if (!session.hasPermission("welroren.secsignid.rest.v1.DataProcess.getDataProcessList", orgManager, dbConnection)) {
      permissionMap.addPermission("%dataprocess%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.DataItem.getDataItemList", orgManager, dbConnection)) {
      permissionMap.addPermission("%dataitem%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.DataItem.createDataItem", orgManager, dbConnection)) {
      permissionMap.addPermission("%createdataitem%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.DataItem.deleteDataItem", orgManager, dbConnection)) {
      permissionMap.addPermission("%deletedataitem%");
    }

    // Without Cert.importCert the trusted list is removed; the sign-unit variant below stays as
    // long as either importCert or SoftSignUnit.setActiveSoftSignUnit is granted.
    if (!session
        .hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", orgManager, dbConnection)) {
      permissionMap.addPermission("%trustedlist%");
    }
    if (!session
        .hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", orgManager, dbConnection)
             &&
             !session
                 .hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit",
                     orgManager, dbConnection)) {
      permissionMap.addPermission("%trustedlist-signunit%");
    }

    addTrustCenterPermissions(permissionMap);
    addEvidencePermissions(permissionMap);
    addCertProfilePermissions(permissionMap);
    addSmartcardPermissions(permissionMap);
    addRegistrationAuthorityPermissions(permissionMap);
    addCertSignReqPermissions(permissionMap);
    addSchedulePermissions(permissionMap);
    addSamlPermissions(permissionMap);
    addMailPermissions(permissionMap);
    addFormPermissions(permissionMap);
    addThemePermissions(permissionMap);
    addUploadPermissions(permissionMap);
    addOidcPermissions(permissionMap);
    addLdapPermissions(permissionMap);
    addEnrollmentPermissions(permissionMap);
    addEMailPermissions(permissionMap);
    addIdpPermissions(permissionMap);
    addOidcIdpPermissions(permissionMap);
    addSamlIdpPermissions(permissionMap);
    addStripePermissions(permissionMap);
    addXs2aPermissions(permissionMap);
    addCryptoPermissions(permissionMap);

    // Calculate allowed pages.
    final Set<String> allowedPermissions = permissionMap
        .collectPermissions();

    final long timetoDoEverything = System.currentTimeMillis() - startTime;
    Log.debug("Check permissions for user " + session.getLoggedInUserName() + " took " + timetoDoEverything
        + "ms.");

    // The map, not the set, is cached; it keeps its computed set in cachedPermissions, so a later
    // cache hit needs no session checks.
    permissionCache.put(PERMISSION_DATA_PROCESS_BRACK, permissionMap);

    // The collected names, compared case-insensitively by the TreeSet, are handed to
    // StringUtils.removeSections together with the filled buffer.
    StringUtils.removeSections(buf, allowedPermissions);
  }

  /**
   * Uses ApplicationSession.isGranted with orgManager only, not the session, to decide
   * %ltaccess-allowed% right away; the list and update sections are mapped to per-user checks.
   */
  private final void addLtaPermissions(final PermissionMap permissionMap) {
    if (!ApplicationSession.isGranted("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", orgManager)) {
      permissionMap.addPermission("%ltaccess-allowed%");
    }

    permissionMap.put(
        "welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList",
        "%signature-ltaaccess-list%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList",
        "%update-signature-ltaccess%");
  }

  /**
   * SIGNATURE_CONFIG_PERMISSIONS become a list pattern for the %signature-config% section; the put
   * calls then map each portal configuration endpoint to its own section. signatureConfigs below
   * is the same object as permissionMap, not a copy, so both names write into one map.
   */
  private final void addSignaturePermissions(final PermissionMap permissionMap) {
    permissionMap.putListPattern(Arrays.asList(PortalConstants.SIGNATURE_CONFIG_PERMISSIONS), "%signature-config%");

    final PermissionMap signatureConfigs = permissionMap;
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        "%signature-annot-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
        "%signature-annot-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
        "%update-signature-annot%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
        "%delete-signature-annot%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
        "%certificate-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration",
        "%update-certificate-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
        "%remote-signature-signature-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
        "%update-remote-signature-signature-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration",
        "%signature-history-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration",
        "%update-signature-history-config%");

    // The remote signature configuration section depends on the licence alone and is removed for
    // every user when it is absent.
    if (!orgManager.getLicence().isRemoteSignatureLicensed()) {
      signatureConfigs.addPermission("%remote-signature-config%");
    }

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
        "%signature-workflow-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",
        "%update-workflow-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
        "%signature-workflow-prot-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",
        "%update-workflow-prot-config%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
        "%signature-portal-statistic%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPStore.deleteDocumentStoreOrphanes",
        "%delete-orphans-in-store%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
        "%signature-workflow-signer-pattern-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails",
        "%signature-workflow-signer-pattern-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
        "%create-signature-workflow-signer-pattern%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
        "%update-signature-workflow-signer-pattern%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern",
        "%delete-signature-workflow-signer-pattern%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
        "%signature-workflow-document-pattern-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails",
        "%signature-workflow-document-pattern-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern",
        "%create-signature-workflow-document-pattern%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
        "%update-signature-workflow-document-pattern%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern",
        "%delete-signature-workflow-document-pattern%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
        "%signature-workflow-metadatatype-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails",
        "%signature-workflow-metadatatype-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
        "%create-signature-workflow-metadatatype%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType",
        "%update-signature-workflow-metadatatype%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType",
        "%delete-signature-workflow-metadatatype%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",
        "%signature-portfolio-metadata-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails",
        "%signature-portfolio-metadata-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData",
        "%create-signature-portfolio-metadata%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData",
        "%update-signature-portfolio-metadata%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData",
        "%delete-signature-portfolio-metadata%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
        "%signature-workflow-context-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails",
        "%signature-workflow-context-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext",
        "%create-signature-workflow-context%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext",
        "%update-signature-workflow-context%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext",
        "%delete-signature-workflow-context%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
        "%signature-workflow-preset-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
        "%signature-workflow-preset-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
        "%create-signature-workflow-preset%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
        "%update-signature-workflow-preset%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
        "%delete-signature-workflow-preset%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
        "%make-archive-portfolio-available%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive",
        "%signatureportal-dashboard-archive%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
        "%signature-workflow-procura-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails",
        "%sp-procuractionsuppl-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation",
        "%create-sp-procuractionsuppl%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation",
        "%update-sp-procuractionsuppl%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation",
        "%delete-sp-procuractionsuppl%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList",
        "%external-user-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails",
        "%external-user-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser",
        "%create-external-user%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser",
        "%update-external-user%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData",
        "%delete-external-user-data%");

    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
        "%signature-autosigpos-list%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
        "%signature-autosigpos-details%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
        "%create-signature-autosigpos%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
        "%update-signature-autosigpos%");
    signatureConfigs.put(
        "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
        "%delete-signature-autosigpos%");

    // Auto-positioning and bulk signature sections also depend only on the licence.
    if (!orgManager.getLicence().isAutoSigPosLicensed()) {
      signatureConfigs.addPermission("%signature-autosigpos-licenceenabled%");
    }
    if (!orgManager.getLicence().isBulkSignatureLicensed()) {
      permissionMap.addPermission("%bulk-signature-licenceenabled%");
    }

    // %certificate-config% is removed on licence grounds only when neither the certificate service
    // manager nor the certificate config licence is present; it is also mapped above to
    // getCertificateConfiguration, so either rule can remove it.
    if (!orgManager.getLicence().isCertServiceManagerLicensed()) {
      if (!orgManager.getLicence().isCertificateConfigLicensed()) {
        permissionMap.addPermission("%certificate-config%");
      }
    }

    // Without the QR code signature licence the revoke section goes too; addRevokePermissions may
    // add the same name, which the set keeps once.
    if (!orgManager.getLicence().isQrCodeSignatureLicensed()) {
      permissionMap.addPermission("%qrcode-signature%");
      permissionMap.addPermission("%revoke-workflow-document%");
    }
  }

  /**
   * Licence checks first remove unlicensed portal features. For a licensed portal outside a
   * SecSigner session, sections are then decided from permissions and the workflow config and the
   * method returns early; in every other case the unconditional list at the end removes the portal
   * sections.
   */
  private final void addPortalPermissions(final PermissionMap permissionMap) {
    final LicenceConfig licenceConfig = this.orgManager.getLicence();

    if (!licenceConfig.isSignaturePortalLicensed()) {
      permissionMap.addPermission("%signatureportal%");
    }
    // The document store section stays only when ContextHolder has a container factory.
    if (ContextHolder.getContainerFactory() == null) {
      permissionMap.addPermission("%document-store%");
    }
    if (!licenceConfig.isSecSignerWebrunLicensed()) {
      permissionMap.addPermission("%signatureportal-secsigner-webrun%");
    }
    if (!licenceConfig.isArchiveLicensed()) {
      permissionMap.addPermission("%signatureportal-archive%");
    }
    if (!licenceConfig.isFormsLicensed()) {
      permissionMap.addPermission("%form-enabled%");
    }
    if (!licenceConfig.isEidEnabled()) {
      permissionMap.addPermission("%signature-workflow-config-allow-eid%");
    }
    if (!licenceConfig.isMlAutoSigPosLicensed()) {
      permissionMap.addPermission("%ml-auto-sig-pos%");
    }

    if (licenceConfig.isSignaturePortalLicensed() && !(session instanceof SecSignerSession)) {
      // Only display some workflows if licence allows it.
      final WorkflowConf cc = getWorkflowConf();
      // A signature type section is removed when the user lacks its permission or the doc type is
      // disabled in the workflow config. Example: key 9 with isDocTypeEnabled(9) false adds
      // %signatureportal-remote-qualified-signature% even though the permission is granted.
      SIGNATURE_TYPES.forEach((key, value) -> {
        final String permId = value[0];
        final String sigType = value[1];
        if (!session.hasPermission(permId, orgManager, dbConnection) ||
                 !cc.isDocTypeEnabled(key.intValue())) {
          permissionMap.addPermission("%" + sigType + "%");
        }
      });
      // For each licensed doc type, its section is removed unless at least one remote provider is
      // found for it in this org; an exception during the lookup is logged and counts as no
      // provider.
      for (int docTypeId : AnnotationTypeUtil.LICENSED_DOC_TYPES) {
        boolean hasLicense = false;
        try {
          hasLicense = ServiceLocator
              .getInstance().getRemoteSigProviderService().findRemoteProviders(docTypeId, true, getOrgId()).size() > 0L;
        } catch (Exception ex) {
          Log.error(ex);
        }
        if (!hasLicense) {
          final String sigType = SIGNATURE_TYPES.get(Integer.valueOf(docTypeId))[1];
          permissionMap.addPermission("%" + sigType + "%");
        }
      }

      // With the new portal the old dashboard entry is removed; with the old portal the four
      // entries of the new one are removed.
      if (cc.isNewPortalEnabled()) {
        // Only new portal enabled. Hide old portal.
        permissionMap
            .addPermission("%signatureportal-dashboard%");
      } else {
        // Only old portal.
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-use-template%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-signer%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-creator%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-adhoc-workflow%");
      }

      // With portal pages switched off all dashboard entries are removed; names that the later
      // flags add again are already in the set, which holds each name once.
      if (!cc.isEnabled("showsignatureportalpages")) {
        permissionMap
            .addPermission("%signatureportal-dashboard%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-use-template%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-signer%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-creator%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-adhoc-workflow%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-archive%");
        permissionMap
            .addPermission(
                "%signatureportal-unstarted-workflow-list%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-trash%");
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-trash-usermenu%");
      }
      if (!cc.isEnabled("showsignatureportalpage_unstarted_workflows")) {
        permissionMap
            .addPermission(
                "%signatureportal-unstarted-workflow-list%");
      }
      if (!cc.isEnabled("showsignatureportalpage_deleted_workflows")) {
        permissionMap
            .addPermission("%signatureportal-dashboard-trash%");
      }
      if (!cc
          .isEnabled("showsignatureportalpage_deleted_workflows_usermenu")) {
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-trash-usermenu%");
      }

      if (!cc.isEnabled("showsignatureportalpage_archive")) {
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-archive%");
      }
      if (!cc.isEnabled("showuserdetails_dashboard")) {
        permissionMap
            .addPermission(
                "%show_userdetails_dashboard%");
      }
      if (!cc.isEnabled("showuserdetails_usermenu")) {
        permissionMap
            .addPermission(
                "%show_userdetails_usermenu%");
      }

      if (!cc.isTemplateUiEnabled()) {
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-ui-template%");
      }
      if (!cc.isWorkflowUiEnabled()) {
        permissionMap
            .addPermission(
                "%signatureportal-dashboard-ui-workflow%");
      }
      if (!cc.isAdhocWorkflowEnabled()) {
        permissionMap
            .addPermission("%signatureportal-dashboard-adhoc-workflow%");
      }
      // Only an explicit false removes the permalink section; a null setting keeps it.
      if (Boolean.FALSE.equals(cc.getPermalinkAllowed())) {
        permissionMap
            .addPermission("%signatureportal-permalink-allowed%");
      }

      // Template sections are judged only when the template list flag is on; otherwise none of
      // these checks run. A lookup failure is logged and leaves its list null.
      if (cc.isEnabled("show_templates_list_if_available")) {
        List<?> visibleTemplates = null;

        try {
          visibleTemplates = TemplateLister
              .listVisibleTemplates(session.getLoggedInSecSignId(), session, session.getOrgId(), orgManager,
                  dbConnection);
        } catch (PortalException | SQLException | ConfigException ex) {
          Log.error(ex);
        }
        // Get hidden templates as well to display "limited" permission.
        List<?> otherTemplates = null;

        try {
          otherTemplates = TemplateLister
              .listAllTemplates(session.getLoggedInSecSignId(), session.getOrgId(), orgManager, dbConnection);
        } catch (PortalException | SQLException | ConfigException ex) {
          Log.error(ex);
        }

        // The template entries go only if no template is visible, no template exists at all and
        // the template permission is not granted; a user who can see no template but for whom a
        // hidden one exists keeps them.
        if (CollectionUtils.size(visibleTemplates) < 1 &&
                 CollectionUtils.size(otherTemplates) < 1 &&
                 !session.hasPermission(PortalConstants.TEMPLATE_PERMISSION, orgManager, dbConnection)) {
          permissionMap.addPermission("%signatureportal-dashboard-template%");
          permissionMap.addPermission("%signatureportal-dashboard-template-list%");
          permissionMap.addPermission("%signatureportal-dashboard-use-template%");
        }

        // Update and delete template sections are mapped to permission checks only when no
        // template exists; with at least one template they are not collected by this rule.
        if (CollectionUtils.size(otherTemplates) < 1) {
          permissionMap.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
              "%signatureportal-update-template%");
          permissionMap.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
              "%signatureportal-delete-template%");
        }

        // The use-template section is removed when no template is visible and useWorkflowTemplate
        // is not granted.
        if (CollectionUtils.size(visibleTemplates) < 1 &&
                 !session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                     orgManager, dbConnection)) {
          permissionMap.addPermission("%signatureportal-use-template%");
        }
      }
      permissionMap.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
          "%signatureportal-create-template%");
      // Any-pattern: if startWorkflow is not granted, all three named sections are collected; if
      // it is granted, this entry adds none of them, though other rules may still add them.
      permissionMap.putAnyPattern("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
          "%signatureportal-start-workflow%", "%signatureportal-dashboard-ui-workflow%",
          "%signatureportal-dashboard-adhoc-workflow%");
      permissionMap.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList",
          "%signatureportal-unstarted-workflow-list%");
      // WORKFLOW_DASHBOARD_PERMISSIONS become a list pattern for the workflow dashboard section,
      // checked together in collectPermissions.
      permissionMap.putListPattern(Arrays.asList(PortalConstants.WORKFLOW_DASHBOARD_PERMISSIONS),
          "%signatureportal-dashboard-workflow%");
      // Returning here keeps the unconditional list below for unlicensed portals and SecSigner
      // sessions only.
      return;
    }

    // Reached when the portal is unlicensed or the session is a SecSignerSession; every portal
    // dashboard, template, workflow and configuration section listed is removed without permission
    // checks.
    permissionMap.addPermission("%signatureportal-dashboard%");
    permissionMap.addPermission("%signatureportal-dashboard-signer%");
    permissionMap.addPermission("%signatureportal-dashboard-creator%");
    permissionMap.addPermission("%signatureportal-dashboard-use-template%");
    permissionMap.addPermission("%signatureportal-dashboard-archive%");
    permissionMap.addPermission("%signatureportal-unstarted-workflow-list%");
    permissionMap.addPermission("%signatureportal-dashboard-trash%");
    permissionMap.addPermission("%signatureportal-dashboard-trash-usermenu%");
    permissionMap.addPermission("%signatureportal-dashboard-ui-signer%");
    permissionMap.addPermission("%signatureportal-dashboard-ui-creator%");
    permissionMap.addPermission("%signatureportal-dashboard-ui-template%");
    permissionMap.addPermission("%signatureportal-dashboard-ui-workflow%");
    permissionMap.addPermission("%sp-template-list%");
    permissionMap.addPermission("%sp-template-details%");
    permissionMap.addPermission("%create-sp-template%");
    permissionMap.addPermission("%update-sp-template%");
    permissionMap.addPermission("%delete-sp-template%");
    permissionMap.addPermission("%signature-config%");
    permissionMap.addPermission("%smtp-config%");
    permissionMap.addPermission("%signatureportal-workflow%");
    permissionMap.addPermission("%sp-workflow-list%");
    permissionMap.addPermission("%sp-workflow-details%");
    permissionMap.addPermission("%start-sp-workflow%");
    permissionMap.addPermission("%signature-portal-statistic%");
    permissionMap.addPermission("%signature-workflow-config%");
    permissionMap.addPermission("%update-workflow-config%");
    permissionMap.addPermission("%signature-workflow-prot-config%");
    permissionMap.addPermission("%update-workflow-prot-config%");
    permissionMap.addPermission("%signature-workflow-signer-pattern-list%");
    permissionMap.addPermission("%signature-workflow-signer-document-list%");
    // Every signature type section from SIGNATURE_TYPES is removed, each name wrapped in percent
    // signs.
    SIGNATURE_TYPES.values().forEach(type -> permissionMap.addPermission("%" + type[1] + "%"));
    permissionMap.addPermission("%sp-proractionsuppl-list%");
    permissionMap.addPermission("%sp-proractionsuppl-details%");
    permissionMap.addPermission("%create-sp-proractionsuppl%");
    permissionMap.addPermission("%update-sp-proractionsuppl%");
    permissionMap.addPermission("%delete-sp-proractionsuppl%");
    permissionMap.addPermission("%external-user-list%");
    permissionMap.addPermission("%external-user-details%");
    permissionMap.addPermission("%create-external-user%");
    permissionMap.addPermission("%update-external-user%");
  }

  /**
   * Seal and sign configuration endpoints map one-to-one to sections; the create/update pairs and
   * SIGN_OR_SEAL_CONFIG_PERMISSIONS form list patterns, checked together through hasPermissionList
   * in collectPermissions.
   */
  private final void addSealPermissions(final PermissionMap permissionMap) {
    permissionMap.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", "%sealconfig-list%");
    permissionMap.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", "%sealconfig-details%");
    permissionMap.put("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", "%delete-sealconfig%");
    permissionMap.put("welroren.secsignid.rest.v1.SealConfig.createSealConfig", "%create-sealconfig%");
    permissionMap.put("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", "%update-sealconfig%");
    permissionMap.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", "%signconfig-list%");
    permissionMap.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", "%signconfig-details%");
    permissionMap.put("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", "%delete-signconfig%");
    permissionMap.put("welroren.secsignid.rest.v1.SignConfig.createSignConfig", "%create-signconfig%");
    permissionMap.put("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", "%update-signconfig%");
    permissionMap.putListPattern(
        Arrays.asList(new String[] {"welroren.secsignid.rest.v1.SealConfig.createSealConfig",
            "welroren.secsignid.rest.v1.SealConfig.updateSealConfig"}),
        "%update-or-create-sealconfig%");
    permissionMap.putListPattern(
        Arrays.asList(new String[] {"welroren.secsignid.rest.v1.SignConfig.createSignConfig",
            "welroren.secsignid.rest.v1.SignConfig.updateSignConfig"}),
        "%update-or-create-signconfig%");
    permissionMap.putListPattern(Arrays.asList(PortalConstants.SIGN_OR_SEAL_CONFIG_PERMISSIONS),
        "%get-sign-or-seal-config%");
  }

  private final void addCryptoPermissions(final PermissionMap permissionMap) {
    // Each mapping here also contributes a short name when denied: a denied
    // "welroren.secsignid.rest.certocsp.v1.Cert.importCert" adds both %import-ocsp-certificate%
    // and "Cert.importCert" to the collected set.
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList",
        "%cryptoalglist%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails",
        "%cryptoalg-details%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm",
        "%createcryptoalg%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm",
        "%deletecryptoalg%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm",
        "%updatecryptoalg%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList", "%oscpcertlist%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.importCert", "%import-ocsp-certificate%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList",
        "%export-ocsp-certificates%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates",
        "%export-sel-certificates%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList",
        "%import-certificate-list%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp",
        "%create-ocsp-responses%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp", "%sign-ocsp-responses%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp",
        "%retrieve-ocsp-responses%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp", "%delete-ocsp-certificate%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly",
        "%delete-ocsponly-certificate%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp",
        "%alter-exportable-ocsp-certificate%");
    // Replication, timestamp and CRL creation use the same one-endpoint-per-section mapping as the
    // certificate entries above.
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication", "%re-init-replication%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication", "%check-replication%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", "%create-timestamp%");
    permissionMap.put("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", "%create-crl%");
  }

  private final void addTrustCenterPermissions(final PermissionMap permissionMap) {
    // Trust center list, details, update and the import and delete endpoints each control one
    // section.
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", "%trustcenter%");
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails", "%trustcenter-details%");
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", "%update-trustcenter%");
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack",
        "%import-certstack-trustcenter%");
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.importCRL", "%import-crl-trustcenter%");
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.importCACert", "%import-cacert-trustcenter%");
    permissionMap.put("welroren.secsignid.rest.v1.TrustCenter.deleteCACert", "%delete-cacert-trustcenter%");
  }

  private final void addEvidencePermissions(final PermissionMap permissionMap) {
    // The evidence record endpoint alone controls the %hashtree% section.
    permissionMap.put("welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord", "%hashtree%");
  }

  private final void addCertProfilePermissions(final PermissionMap permissionMap) {
    // Certificate profile list, details, create, update and delete map one-to-one.
    permissionMap.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", "%certprofile-list%");
    permissionMap.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", "%certprofile-details%");
    permissionMap.put("welroren.secsignid.rest.v1.CertProfile.createCertProfile", "%create-certprofile%");
    permissionMap.put("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", "%update-certprofile%");
    permissionMap.put("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile", "%delete-certprofile%");
  }

  private final void addSmartcardPermissions(final PermissionMap permissionMap) {
    // The two smartcard profile list endpoints form one list pattern for %smartcardprofile-list%;
    // the v2 Smartcard endpoints below map to their own sections.
    permissionMap.putListPattern(
        CollectionUtils.toList(new String[] {
            "welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList",
            "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser"}),
        "%smartcardprofile-list%");
    permissionMap.put("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
        "%smartcardprofile-details%");
    permissionMap.put("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",
        "%create-smartcardprofile%");
    permissionMap.put("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",
        "%update-smartcardprofile%");
    permissionMap.put("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",
        "%delete-smartcardprofile%");
    permissionMap.put("welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard", "%init-smartcard%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.importSmartcards", "%import-smartcards%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard", "%delete-smartcard%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.disableSmartcard", "%disable-smartcard%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.retireSmartcard", "%retire-smartcard%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard", "%invite-renew-smartcard%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
        "%offline-unblock-smartcard%");
    permissionMap.put("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport", "%gen-smartcard-report%");
  }

  private final void addRegistrationAuthorityPermissions(final PermissionMap permissionMap) {
    // Registration authority endpoints, including its profile, directory and group mappings and
    // its PIN letters, map one-to-one to sections.
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList",
        "%registration-authority-list%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails",
        "%registration-authority-details%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority",
        "%create-registration-authority%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority",
        "%update-registration-authority%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority",
        "%delete-registration-authority%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles",
        "%update-registration-authority-cert-profiles-mapping%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles",
        "%update-registration-authority-smartcard-profiles-mapping%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap",
        "%update-registration-authority-ext-ldap-dir-mapping%");
    permissionMap.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups",
        "%update-registration-authority-for-usergroups-mapping%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList",
        "%pin-letter-registration-authority-list%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails",
        "%pin-letter-registration-authority-details%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter",
        "%create-registration-authority-pin-letter%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter",
        "%delete-registration-authority-pin-letter%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter",
        "%update-registration-authority-pin-letter%");
  }

  private final void addCertSignReqPermissions(final PermissionMap permissionMap) {
    // Certificate signing request list, details, update and delete map one-to-one.
    permissionMap.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", "%certsignreq-list%");
    permissionMap.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", "%certsignreq-details%");
    permissionMap.put("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", "%update-certsignreq%");
    permissionMap.put("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", "%delete-certsignreq%");
  }

  /**
   * The annotation covers the cast of MapMerger.merge's result to Map<String, String> below.
   */
  @SuppressWarnings("unchecked")
  private final void addEnrollmentPermissions(final PermissionMap permissionMap) {
    // The import, duplicate check and person data type endpoints form the first half of the
    // enrollment map pattern; the sign-up endpoints below form the second.
    final Map<String, String> ldapOrCsvImportPermissions = new LinkedHashMap<String, String>();
    ldapOrCsvImportPermissions.put("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
        "%csv-import-enrollment%");
    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory",
        "%ldap-import-enrollment%");
    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration",
        "%duplicate-check-configuration%");
    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration",
        "%update-duplicate-check-configuration%");

    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
        "%extpersondatatype-configuration%");
    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
        "%update-extpersondatatype-configuration%");
    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
        "%delete-extpersondatatype-configuration%");
    ldapOrCsvImportPermissions.put(
        "welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
        "%create-extpersondatatype-configuration%");

    final Map<String, String> signUpPermissions = new LinkedHashMap<String, String>();
    signUpPermissions.put("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
        "%signup-configuration%");
    signUpPermissions.put("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
        "%update-signup-configuration%");
    signUpPermissions.put("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",
        "%delete-signup-configuration%");
    signUpPermissions.put("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
        "%signup-invite-list%");
    signUpPermissions.put("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
        "%signup-request-list%");
    signUpPermissions.put("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
        "%signup-invite%");
    final PermissionMap enrollmentPermissions = permissionMap;
    // Map pattern: in collectPermissions each denied entry of the merged map adds its own section
    // and short name, and %enrollement% itself is added only when no entry is granted. Example:
    // with only SignUp.getSignUpConfiguration granted, %signup-configuration% and %enrollement%
    // stay and the other entries' sections go.
    enrollmentPermissions.putMapPattern((Map<String, String>) MapMerger.merge(ldapOrCsvImportPermissions,
        signUpPermissions), "%enrollement%");

    // The CSV and LDAP import pair also drives %ldap-or-csv-import-enrollment% as a list pattern.
    enrollmentPermissions
        .putListPattern(Arrays.asList("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
            "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory"),
            "%ldap-or-csv-import-enrollment%");
  }

  private final void addPasswordPermissions(final boolean ownDetails,
      final PermissionMap permissionMap) {
    final boolean updateUnverifiedPasswordAllowed = session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", orgManager, dbConnection);

    // ownDetails or the unverified-update permission is enough to keep the password update
    // section; reset is judged on its own permission.
    final boolean updateUserPassword = ownDetails || updateUnverifiedPasswordAllowed
        || session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", orgManager,
            dbConnection);
    final boolean resetUserPassword = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
        orgManager, dbConnection);
    final boolean userUpdateOrResetAllowed = updateUserPassword || resetUserPassword;

    if (!updateUserPassword) {
      permissionMap.addPermission("%update-secsignid-password%");
    }

    // The old-password field section is removed when an unverified update is allowed, or, for own
    // details, when the stored PSK and its salt both decode to null. A SQL or config error while
    // loading the user is logged and keeps the field.
    if (updateUnverifiedPasswordAllowed) {
      permissionMap.addPermission("%update-secsignid-password-oldpwd%");
    } else if (ownDetails) {
      try {
        final SecSignID secSignID = DaoFactory.getDao(SecSignIdDao2.class).findByName(
            session.getLoggedInUserName(), session.getOrgId(), true, dbConnection);
        final byte[] oldPsk = Base64Codec.decode(secSignID.getPsk());
        final byte[] oldPskSalt = Base64Codec.decode(secSignID.getPskSalt());
        if (oldPsk == null && oldPskSalt == null) {
          permissionMap.addPermission("%update-secsignid-password-oldpwd%");
        }
      } catch (SQLException | ConfigException e1) {
        Log.error(e1);
      }
    }

    if (!resetUserPassword) {
      permissionMap.addPermission("%reset-secsignid-password%");
    }
    // Since updateUserPassword already includes ownDetails, the combined section is removed
    // exactly when update and reset are both denied for another user.
    if (!userUpdateOrResetAllowed && !ownDetails) {
      permissionMap.addPermission("%reset-or-update-secsignid-password%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType", orgManager, dbConnection)) {
      permissionMap.addPermission("%update-secsignid-logintype%");
    }
  }

  private final void addUserGroupPermissions(final boolean ownDetails,
      final PermissionMap permissionMap) {
    // user groups
    final boolean groupListAllowed = session.hasPermission("welroren.secsignid.rest.v1.UserGroup.getGroupList",
        orgManager, dbConnection);
    final boolean groupDetailsAllowed = session.hasPermission(
        "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", orgManager, dbConnection);
    // For own details only the admin info part is judged, and it needs both the group list and the
    // group details permissions; for other users the group list permission alone decides
    // %usergroups% and %user-usergroups-list%.
    if (ownDetails) {
      if (!groupDetailsAllowed || !groupListAllowed) {
        permissionMap.addPermission("%usergroups-admin-info%");
      }
    } else {
      if (!groupListAllowed) {
        permissionMap.addPermission("%usergroups%");
        permissionMap.addPermission("%user-usergroups-list%");
      }
    }
    if (!groupDetailsAllowed) {
      permissionMap.addPermission("%usergroup-details%");
    }
    // The remaining user group, external group, group template and generic group endpoints map
    // one-to-one.
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
        "%updatedataprocessesofgroup%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
        "%updateiprangesofgroup%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
        "%updatedataitemsofgroup%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.createUserGroup", "%createusergroup%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", "%updateusergroup%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", "%deleteusergroup%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers",
        "%updateuserlistofgroups%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateUserRole", "%update-secsignid-groups%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
        "%secsignid-usergroups-list%");
    permissionMap.put("welroren.secsignid.rest.v1.User.updateUserRole", "%update-user-groups%");
    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
        "%update-user-groups-attributes%");

    permissionMap.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", "%extusergroup-list%");
    permissionMap.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails",
        "%extusergroup-details%");
    permissionMap.put("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", "%delete-extusergroup%");
    permissionMap.put("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", "%create-extusergroup%");
    permissionMap.put("welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup", "%update-extusergroup%");

    permissionMap.put("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups",
        "%update-extusergroup-mapping%");

    permissionMap.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", "%grouptemplate-list%");
    permissionMap.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails",
        "%grouptemplate-details%");
    permissionMap.put("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate", "%delete-grouptemplate%");
    permissionMap.put("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate", "%create-grouptemplate%");
    permissionMap.put("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate", "%update-grouptemplate%");

    permissionMap.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList",
        "%generic-usergroup-list%");
    permissionMap.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails",
        "%generic-usergroup-details%");
  }

  private final void addPinAccountPermissions(final PermissionMap permissionMap) {
    // PIN Accounts
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountList", "%pinaccount%");
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails",
        "%pinaccount-details%");
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.createPINAccount", "%create-pin-account%");
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccount", "%update-pin-account%");
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.deletePINAccount", "%delete-pin-account%");
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", "%update-pinaccount-status%");
    permissionMap.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", "%update-pinaccount-groups%");

    // Hide plugin pin account
    if (!orgManager.getLicence().isPluginPinAccountLicensed()) {
      permissionMap.addPermission("%hide-plugin-pin-account%");
    }
  }

  private final void addTimestampQuotaPermissions(final PermissionMap permissionMap) {
    // Timestamp Quota
    permissionMap.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota",
        "%delete-timestampquota%");
    permissionMap.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota",
        "%create-timestampquota%");
  }

  private final void addSchedulePermissions(final PermissionMap permissionMap) {
    // Outside the first organization the schedule sections are removed for everyone; in it, each
    // is mapped to its Schedule endpoint permission. addPropertyPermissions and
    // addServerConfigPermissions use the same split.
    if (!firstOrg) {
      permissionMap.addPermission("%serverschedule%");
      permissionMap.addPermission("%serverschedule-details%");
      permissionMap.addPermission("%update-serverschedule%");
      permissionMap.addPermission("%start-stop-serverschedule%");
    } else {
      permissionMap.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
          "%serverschedule%");
      permissionMap.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails",
          "%serverschedule-details%");
      permissionMap.put("welroren.secsignid.rest.v1.Schedule.updateServerSchedule",
          "%update-serverschedule%");
      permissionMap.put("welroren.secsignid.rest.v1.Schedule.runServerSchedule",
          "%start-stop-serverschedule%");
    }
  }

  /**
   * Permissions from common EMail handler.
   *
   * @param permissionMap
   *          Collects permission mapping.
   */
  private final void addEMailPermissions(final PermissionMap permissionMap) {
    // Email Pattern
    permissionMap.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
        "%emailpattern-list%");
    permissionMap.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
        "%emailpattern-details%");
    permissionMap.put("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
        "%update-emailpattern%");
    permissionMap.put("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
        "%create-emailpattern%");
    permissionMap.put("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate",
        "%delete-emailpattern%");

    // Email Group
    permissionMap.putListPattern(
        CollectionUtils.toList(new String[] {"welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList"}),
        "%emailgroup-list%");
    // Each email group operation has a plain and an accessible variant, passed together as a list
    // pattern.
    permissionMap.putListPattern(
        CollectionUtils.toList(new String[] {"welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails"}),
        "%emailgroup-details%");
    permissionMap.putListPattern(
        CollectionUtils.toList(new String[] {"welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup"}),
        "%update-emailgroup%");
    permissionMap.putListPattern(
        CollectionUtils.toList(new String[] {"welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup"}),
        "%create-emailgroup%");
    permissionMap.putListPattern(
        CollectionUtils.toList(new String[] {"welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup"}),
        "%delete-emailgroup%");

    // Update Messages
    permissionMap.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
        "%appupdatemsg-list%");
    // App update message list, details, create, update and delete map one-to-one.
    permissionMap.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails",
        "%appupdatemsg-details%");
    permissionMap.put("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage",
        "%create-appupdatemsg%");
    permissionMap.put("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage",
        "%update-appupdatemsg%");
    permissionMap.put("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage",
        "%delete-appupdatemsg%");
  }

  private final void addPropertyPermissions(final PermissionMap permissionMap) {
    // Property permissions
    if (!firstOrg) {
      permissionMap.addPermission("%properties%");
      permissionMap.addPermission("%properties-details%");
      permissionMap.addPermission("%update-properties%");
      permissionMap.addPermission("%import-properties%");
    } else {
      permissionMap.put("welroren.secsignid.rest.v1.Property.getAllProperties", "%properties%");
      permissionMap.put("welroren.secsignid.rest.v1.Property.getProperty",
          "%properties-details%");
      permissionMap.put("welroren.secsignid.rest.v1.Property.updateProperty",
          "%update-properties%");
      permissionMap.put("welroren.secsignid.rest.v1.Property.importProperties",
          "%import-properties%");
    }
  }

  private final void addCardReaderPermissions(final PermissionMap permissionMap) {
    // cardreaders
    permissionMap.put("welroren.secsignid.rest.v1.CardReader.getCardReaderList", "%cardreader-list%");
    permissionMap.put("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails",
        "%cardreader-details%");

    // softsignunits
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
        "%softsignunit-export-privkey%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
        "%softsignunit-export-cert%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
        "%upload-softsignunit%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList",
        "%create-softsignunits-for-user-csv-list%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
        "%create-cert-softsignunit%");
    permissionMap.put(
        "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
        "%create-cert-softsignunit-low-limits%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
        "%update-softsignunit%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
        "%delete-softsignunit%");
    permissionMap.put("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
        "%gen-softsignunit-report%");
    // The soft sign unit list section goes only when neither the list nor the complete list
    // permission is granted.
    if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", orgManager,
        dbConnection)
        &&
        !session
            .hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                orgManager, dbConnection)) {
      permissionMap.addPermission("%softsignunit-list%");
    }
    // Product version 22 keeps the details section even without the details permission, and only
    // version 22 keeps the private key and PIN letter export section.
    if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails", orgManager,
        dbConnection)
        && session.getProductVersion() != 22) {
      permissionMap.addPermission("%softsignunit-details%");
    }
    if (session.getProductVersion() != 22) {
      permissionMap.addPermission("%softsignunit-export-privkey-and-pinletter%");
    }
  }

  private final void addServerConfigPermissions(final PermissionMap permissionMap) {
    // serverconfig
    permissionMap.putListPattern(Arrays.asList(PortalConstants.SERVER_CONFIG_PERMISSIONS),
        "%server-config%");
    permissionMap.put("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration",
        "%foureyes-config%");
    permissionMap.put("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration",
        "%update-foureyes-config%");
    permissionMap.put("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
        "%idprofile-configuration%");
    permissionMap.put("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
        "%update-idprofile-configuration%");
    permissionMap.put("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
        "%user-config%");
    permissionMap.put("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
        "%update-user-config%");
    permissionMap.put("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
        "%configexchange%");
    permissionMap.put("welroren.notifications.getAdminNotifications", "%notifications%");
    permissionMap.put("welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
        "%contactdir-config%");
    permissionMap.put("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig",
        "%update-contactdir-config%");
    permissionMap.put("welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings",
        "%ipblocker-config%");

    // only for firstOrg admin
    if (!firstOrg) {
      // Licence, server info, tasks and log settings are first-org only: elsewhere they are
      // removed unconditionally.
      permissionMap.addPermission("%licenceinfo%");
      permissionMap.addPermission("%server-info%");
      permissionMap.addPermission("%tasklist%");
      permissionMap.addPermission("%delete-task%");
      permissionMap.addPermission("%loglevel-server-config%");
      permissionMap.addPermission("%log-file-server-config%");
      permissionMap.addPermission("%update-loglevel-server-config%");
      permissionMap.addPermission("%update-configscript-server-config%");
    } else {
      permissionMap.put("welroren.secsignid.rest.v1.Licence.getLicenceInfo",
          "%licenceinfo%");
      permissionMap.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo",
          "%server-info%");
      permissionMap.put("welroren.secsignid.rest.v1.Task.getTaskList",
          "%tasklist%");
      permissionMap.put("welroren.secsignid.rest.v1.Task.deleteTask",
          "%delete-task%");
      permissionMap.put("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
          "%loglevel-server-config%");
      permissionMap.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile",
          "%log-file-server-config%");
      permissionMap.put("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration",
          "%update-loglevel-server-config%");
      permissionMap.put(
          "welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration",
          "%update-configscript-server-config%");
    }
    // FIDO, plugin, device, push, SMS, block list, connection test, contingent update, eID and
    // deletion history sections are mapped to permissions in every org.
    permissionMap.put("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
        "%fidosettings-list%");
    permissionMap.put("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings",
        "%update-fido-settings%");
    permissionMap.put("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData",
        "%fido-meta-data-list%");
    permissionMap.put("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest",
        "%fido-conformance-test-list%");
    permissionMap.put("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
        "%pluginregistration-list%");
    permissionMap.put("welroren.secsignid.rest.v2.Device.getList",
        "%secsignidmobiledevices-list%");
    permissionMap.put("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
        "%pushnotification-settings-list%");
    permissionMap.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
        "%smsprovider-settings-list%");
    permissionMap.put("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
        "%deleted-secsignids-block-list%");
    permissionMap.put("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings",
        "%update-pushnotification-settings%");
    permissionMap.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
        "%update-smsprovider-settings%");
    permissionMap.put("welroren.secsignid.rest.v2.ConnectionTest",
        "%connectiontest-list%");
    permissionMap.put("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
        "%update-user-contingent%");
    permissionMap.put("welroren.secsignid.rest.v2.EidConfiguration.getSettings",
        "%eid-settings-list%");
    permissionMap.put("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
        "%data-deletion-history%");
    // Contingent dashboard sections: all four go when contingents are disabled. When enabled,
    // management needs contingentAdmin, assignment needs the getUserContingent permission, and
    // buying needs payment enabled, contingent payment licensed and contingentBuyAllowed.
    if (!contingentsEnabled) {
      permissionMap.addPermission("%myusercontingent-dashboard%");
      permissionMap.addPermission("%manageusercontingent-dashboard%");
      permissionMap.addPermission("%assignusercontingent-dashboard%");
      permissionMap.addPermission("%buyusercontingent-dashboard%");
    } else {
      if (!contingentAdmin) {
        permissionMap.addPermission("%manageusercontingent-dashboard%");
      }
      if (!session
          .hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent", orgManager,
              dbConnection)) {
        permissionMap.addPermission("%assignusercontingent-dashboard%");
      }
      if (!orgManager.getLicence().isPaymentEnabled()
          || !orgManager.getLicence().isUserContingentPaymentLicensed()
          || !contingentBuyAllowed) {
        permissionMap.addPermission("%buyusercontingent-dashboard%");
      }
    }
    if (!orgManager.getLicence().isUserContingentAllowed()) {
      permissionMap.addPermission("%user-contingent-settings%");
    }
    // Stripe and Payment permissions
    if (!orgManager.getLicence().isPaymentEnabled()
        || !session.hasPermissionList(Arrays.asList(
            "welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
            "welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
            "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings"),
            orgManager, dbConnection)) {
      permissionMap.addPermission("%payments-settings-list%");
    }
    // Deletion settings stay only when both deleteSecSignId and deleteGenericUserGroup are
    // granted.
    if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", orgManager, dbConnection)
        || !session.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup",
            orgManager, dbConnection)) {
      permissionMap.addPermission("%deletion-settings%");
    }
  }

  private final void addStripePermissions(final PermissionMap permissionMap) {
    // Stripe configuration and transaction endpoints map one-to-one; the contingent payment
    // configuration sections below also require contingentBuyAllowed from the constructor.
    permissionMap.put("welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
        "%stripe-settings-list%");
    permissionMap.put("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings",
        "%update-stripe-config%");
    permissionMap.put("welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
        "%stripe-transactions-list%");
    permissionMap.put("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions",
        "%delete-stripetransaction%");
    if (!contingentBuyAllowed
        || !session.hasPermission(
            "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings",
            orgManager, dbConnection)) {
      permissionMap.addPermission("%user-contingents-payment-config%");
    }
    if (!contingentBuyAllowed
        || !session.hasPermission(
            "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings",
            orgManager, dbConnection)) {
      permissionMap.addPermission("%update-usercontingentpaymentconfig%");
      permissionMap.addPermission("%delete-usercontingentpaymentconfig%");
    }
    if (!orgManager.getLicence().isUserContingentPaymentLicensed()) {
      permissionMap.addPermission("%payments-user-contingents%");
    }
    if (!orgManager.getLicence().isInvoiceAllowed()) {
      permissionMap.addPermission("%payments-invoice%");
    }

    // only shown if the organization has tenants
    if (!hasTenants) {
      permissionMap.addPermission("%org-has-tenants%");
    }
  }

  private final void addOrganizationPermissions(final PermissionMap permissionMap) {
    // organizations
    permissionMap.put("welroren.secsignid.rest.v1.Organization.getOrganizationList", "%organizations%");
    permissionMap.put("welroren.secsignid.rest.v1.Organization.getOrganizationDetails",
        "%organization-details%");
    permissionMap.put("welroren.secsignid.rest.v1.Organization.updateOrganization", "%update-organization%");
    permissionMap.put("welroren.secsignid.rest.v1.Organization.createOrganization", "%create-organization%");
    permissionMap.put("welroren.secsignid.rest.v1.Organization.deleteOrganization", "%delete-organization%");
    permissionMap.put("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration",
        "%get-orginheritconfig%");
    permissionMap.put("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration",
        "%update-orginheritconfig%");

    // %multiple-orgs% goes when multiple orgs are unlicensed or this is not the first org; if both
    // apply, the set holds it once.
    if (!orgManager.getLicence().isMultipleOrgsLicensed()) {
      permissionMap.addPermission("%multiple-orgs%");
    }

    if (!firstOrg) {
      permissionMap.addPermission("%multiple-orgs%");
      permissionMap.addPermission("%first-org%");
    }

  }

  private final void addConfirmationPermissions(final PermissionMap permissionMap) {
    // confirmationitems
    try {
      // The confirmation item list stays only if the org has confirmation items and the user may
      // read them; any exception is logged and removes it as well.
      final Long orgId = getOrgId();
      if (!DaoFactory.getDao(ConfirmationItemDao.class).hasConfirmationItems(orgId, dbConnection)
          || !session.hasPermission("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems",
              this.orgManager, dbConnection)) {
        permissionMap.addPermission("%confirmation-item-list%");
      }
    } catch (Exception ex) {
      Log.error(ex);
      permissionMap.addPermission("%confirmation-item-list%");
    }
    permissionMap.put("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem",
        "%delete-confirmation-item%");
  }

  /**
   * Handles remote signatures providers, history and remote signature
   * certificate management.
   *
   * @param permissionMap
   *          Defines section %remotesignature% containing related administration
   *          page elements.
   */
  private void addRemoteSignaturePermissions(final PermissionMap permissionMap) {
    // Without the remote signature licence all provider and history sections are removed; with it,
    // each maps to its endpoint permission. The certificate service manager sections below follow
    // the same scheme under their own licence.
    final LicenceConfig licenceConfig = orgManager.getLicence();
    // Remote Signature provider
    if (!licenceConfig.isRemoteSignatureLicensed()) {
      permissionMap.addPermission("%remotesignature%");
      permissionMap.addPermission("%remotesigprovider-list%");
      permissionMap.addPermission("%remotesigprovider-details%");
      permissionMap.addPermission("%create-remotesigprovider%");
      permissionMap.addPermission("%update-remotesigprovider%");
      permissionMap.addPermission("%delete-remotesigprovider%");
      permissionMap.addPermission("%remote-signature-history%");
    } else {
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
          "%remotesigprovider-list%");
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
          "%remotesigprovider-details%");
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
          "%create-remotesigprovider%");
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
          "%update-remotesigprovider%");
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
          "%delete-remotesigprovider%");
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory",
          "%remote-signature-history%");
    }

    if (!licenceConfig.isCertServiceManagerLicensed()) {
      permissionMap.addPermission("%certservicemgr-list%");
      permissionMap.addPermission("%certservicemgr-details%");
      permissionMap.addPermission("%create-certservicemgr%");
      permissionMap.addPermission("%update-certservicemgr%");
      permissionMap.addPermission("%delete-certservicemgr%");
    } else {
      permissionMap.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
          "%certservicemgr-list%");
      permissionMap.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails",
          "%certservicemgr-details%");
      permissionMap.put("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager",
          "%create-certservicemgr%");
      permissionMap.put("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager",
          "%update-certservicemgr%");
      permissionMap.put("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager",
          "%delete-certservicemgr%");
    }
  }

  /**
   * Handles server sessions
   * 
   * @param permissionMap
   *          Collects permissions for server sessions
   */
  private void addServerSessionPermissions(final PermissionMap permissionMap) {
    // Server session and auth session list and details sections, one per endpoint.
    permissionMap.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        "%serversessions-list%");
    permissionMap.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails",
        "%serversession-details%");
    permissionMap.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList",
        "%serverauthsessions-list%");
    permissionMap.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails",
        "%serverauthsession-details%");
  }

  /**
   * Mobile devices permissions handler.
   *
   * @param permissionMap
   *          Collects all permissions for mobile devices.
   */
  private void addMobileDevicePermissions(final PermissionMap permissionMap) {
    // The generic updateMobileDevices permission keeps both the block and the unblock sections;
    // %update-mobile-devices% stays if any of update, block or unblock is granted. Example: with
    // only unblock granted, the block section goes while unblock and update stay.
    final boolean updateMobileDevice = session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", orgManager, dbConnection);
    final boolean blockMobileDevice = session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", orgManager, dbConnection);
    final boolean unblockMobileDevice = session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", orgManager, dbConnection);
    // Mobile Devices
    if (!updateMobileDevice && !blockMobileDevice) {
      permissionMap.addPermission("%block-mobile-devices%");
    }
    if (!updateMobileDevice && !unblockMobileDevice) {
      permissionMap.addPermission("%unblock-mobile-devices%");
    }
    if (!updateMobileDevice && !unblockMobileDevice && !blockMobileDevice) {
      permissionMap.addPermission("%update-mobile-devices%");
    }
    if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", orgManager,
        dbConnection)) {
      permissionMap.addPermission("%delete-mobile-devices%");
    }
  }

  private void addRevokePermissions(PermissionMap permissionMap) {
    // Revoking a portfolio needs SPPortfolio.revokePortfolio; the QR code licence check in
    // addSignaturePermissions can remove the same section.
    if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%revoke-workflow-document%");
    }
  }

  private void addSecSignIdCreatePermissions(final PermissionMap permissionMap) {
    // SecSignIDs creation
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.createSecSignId",
        "%create-secsignid%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin",
        "%create-admin-secsignid%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg",
        "%create-admin-secsignid-in-org%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",
        "%migrate-secsignid%");
    permissionMap.put("welroren.secsignid.rest.v1.User.createUser", "%create-user%");
  }

  private void addSecSignIdStatusPermissions(final PermissionMap permissionMap) {
    // SecSignIDs status changes
    // general status
    final boolean updateUserStatus = session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateUserStatus", orgManager, dbConnection);
    // block
    final boolean blockAllowed = updateUserStatus
        ||
        session.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", orgManager, dbConnection);
    // unblock
    final boolean unblockAllowed = updateUserStatus
        ||
        session.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", orgManager, dbConnection);

    // blockAllowed and unblockAllowed already include updateUserStatus, so the block section is
    // removed exactly when neither updateUserStatus nor blockSecSignID is granted, and likewise
    // for unblock.
    if (!updateUserStatus && !blockAllowed) {
      permissionMap.addPermission("%block-secsignid%");
    }
    if (!updateUserStatus && !unblockAllowed) {
      permissionMap.addPermission("%unblock-secsignid%");
    }
    if (!updateUserStatus) {
      permissionMap.addPermission("%update-secsignid-status%");
    }

    // Both the irrevocably and irrecoverably spellings of the lock section are removed together.
    if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", orgManager,
        dbConnection)) {
      permissionMap.addPermission("%lock-secsignid-irrevocably%");
      permissionMap.addPermission("%lock-secsignid-irrecoverably%");
    }
    // delete Secsignid
    // the configured delete type may hide the delete function even if it is
    // permitted
    boolean fullRightsForDeleting = false;
    try {
      // A null delete type id becomes 0. Type 5 always sets fullRightsForDeleting, 4 sets it when
      // lockIrrevocably is not granted, and 3 when blockSecSignID is not granted; any other value
      // leaves it false. An exception is logged and also leaves it false.
      final int deleteType = Objects.requireNonNullElse(ServiceLocator.getInstance()
          .getUserConfigService().findUserConfig(session.getOrgId()).getSecSignIdDelTypeId(), 0L)
          .intValue();
      if (deleteType == 5) {
        fullRightsForDeleting = true;
      } else if (deleteType == 4 &&
          !session.hasPermission(
              "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
              orgManager, dbConnection)) {
        fullRightsForDeleting = true;
      } else if (deleteType == 3 &&
          !session.hasPermission(
              "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
              orgManager, dbConnection)) {
        fullRightsForDeleting = true;
      }
    } catch (Exception e2) {
      Log.error(e2, "Can't get SecSign ID Del Type from UserConfig");
    }

    // Example: delete type 3 for a user holding deleteSecSignId but not blockSecSignID removes
    // %delete-secsignid%.
    if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
        orgManager, dbConnection) ||
             fullRightsForDeleting) {
      permissionMap.addPermission("%delete-secsignid%");
    }

    if (!session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-status%");
    }

    if (!session.hasPermission(
        "welroren.secsignid.rest.v1.User.updateUserStatus", orgManager, dbConnection)) {
      permissionMap.addPermission("%update-user-status%");
    }
    if (!session
        .hasPermission("welroren.secsignid.rest.v1.User.deleteUser", orgManager, dbConnection)) {
      permissionMap.addPermission("%delete-user%");
    }
    // The smartcard details sections are judged here only when the product version is not 13; for
    // version 13 this rule adds nothing.
    if (session.getProductVersion() != 13) {
      if (!session.hasPermission(
          "welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
          orgManager, dbConnection)) {
        permissionMap
            .addPermission("%smartcard-details%");
        permissionMap
            .addPermission("%secsignid-smartcard-details%");
      }
    }
    if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardList", orgManager,
        dbConnection)) {
      permissionMap.addPermission("%smartcard-list%");
    }
  }

  private void addSecSignIdPermissions(final boolean ownDetails, final PermissionMap permissionMap) {
    final boolean userDetailsAllowed = session
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", orgManager, dbConnection);
    // nonPasswordChangeSec keeps the history, statistics, certificate, image, FIDO, smartcard,
    // quota and remote account detail sections for own details or with getUserDetails, without the
    // specific permission.
    final boolean nonPasswordChangeSec = userDetailsAllowed || ownDetails;

    boolean extDataAccessAllowed = session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", orgManager, dbConnection);

    // The SecSign ID list goes only when neither the full list nor the registration authority
    // admin list is granted; the user list below follows the same rule with its own pair.
    if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserList", orgManager, dbConnection) &&
        !session.hasPermission(
            "welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
            orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignidlist%");
    }

    if (!session
        .hasPermission("welroren.secsignid.rest.v1.User.getUserList", orgManager, dbConnection)
             &&
             !session
                 .hasPermission("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth",
                     orgManager, dbConnection)) {
      permissionMap.addPermission("%userlist%");
    }
    if (!session
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", orgManager, dbConnection) &&
        !session.hasPermission(PortalConstants.SECSIGNID_DETAILS_PERMISSION, orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details%");
    }

    if (!session
        .hasPermission("welroren.secsignid.rest.v1.User.getUserDetails", orgManager, dbConnection)) {
      permissionMap.addPermission("%user-details%");
    }

    // The extension data permission keeps every ext field; without it each field needs its own
    // permission. Example: getUserDetailsExtGUID alone keeps %secsignid-details-ext-guid% while
    // %secsignid-details-ext-data% goes.
    if (!extDataAccessAllowed) {
      permissionMap.addPermission("%secsignid-details-ext-data%");
    }

    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", orgManager,
        dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-guid%");
    }
    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-username%");
    }
    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-docusigndsausername%");
    }
    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-personid%");
    }
    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-customerid%");
    }
    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-eppn%");
    }
    if (!extDataAccessAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-details-ext-employeeno%");
    }

    // Restoration details and the QR code section go together without getUserDetails and the
    // restoration permission; the QR code section can also go for lack of its own permission.
    if (!userDetailsAllowed && !session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%restoration-details%");
      permissionMap.addPermission("%qrcode-restoration%");
    }
    if (!userDetailsAllowed &&
             !session
                 .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
                     orgManager, dbConnection)) {
      permissionMap.addPermission("%qrcode-restoration%");
    }
    // Enabling restoration and setting a restoration code share one permission.
    if (!session.hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.enableRestoration", orgManager,
        dbConnection)) {
      permissionMap.addPermission("%update-enable-restoration%");
      permissionMap.addPermission("%update-set-restoration-code%");
    }

    if (!nonPasswordChangeSec
        && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%totp-details%");
    }
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
        "%password-details%");
    permissionMap.put("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
        "%dltgraceperiod-details%");
    permissionMap.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod",
        "%dltgraceperiod-change%");
    // BBS export
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport",
        "%bbs-data-details%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
        "%bbs-data-update-1%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
        "%bbs-data-update-2%");

    if (!nonPasswordChangeSec
        && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory", orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-history%");
    }
    if (!nonPasswordChangeSec
        && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%secsignid-statistic%");
    }
    if (!nonPasswordChangeSec
        && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
            orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-password-statistic%");
    }
    if (!nonPasswordChangeSec
        && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%secsignid-certificate%");
    }
    if (!nonPasswordChangeSec &&
        !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%secsignid-signatureimages%");
    }
    if (!nonPasswordChangeSec &&
        !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%secsignid-fido-details%");
    }
    if (!nonPasswordChangeSec
        && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%secsignid-smartcard-details%");
    }
    if (!nonPasswordChangeSec &&
        !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%secsignid-timestampquota-details%");
    }
    if (!nonPasswordChangeSec &&
        !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
            orgManager, dbConnection)) {
      permissionMap.addPermission("%secsignid-remsig-provider-accounts%");
    }
    // Own details keep the person and ID profile update sections without a permission check.
    if (!ownDetails &&
        !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%update-secsignid-person%");
    }
    if (!ownDetails &&
        !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", orgManager,
            dbConnection)) {
      permissionMap.addPermission("%update-secsignid-idprofile%");
    }
    permissionMap.put("welroren.secsignid.rest.v1.User.updateUserPersonData", "%update-user-person%");
    // If updateExtPersonData is not granted, all seven user ext field sections are collected.
    permissionMap.putAnyPattern("welroren.secsignid.rest.v1.User.updateExtPersonData", "%update-user-extpersonid%",
        "%update-user-extcustomerid%", "%update-user-exteppn%", "%update-user-extguid%", "%update-user-extusername%",
        "%update-user-extemployeenumber%", "%update-user-ext-data%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtData", "%update-secsignid-ext-data%");

    // signature images
    if (!orgManager.getLicence().isSignaturePortalLicensed()) {
      permissionMap.addPermission("%secsignid-signatureimages%");
      permissionMap.addPermission("%draw-secsignid-sigannot-image%");
      permissionMap.addPermission("%update-secsignid-sigannot-image%");
      permissionMap.addPermission("%update-secsignid-sigannot-fixed-image%");
      permissionMap.addPermission("%delete-secsignid-sigannot-image%");
    } else {
      if (!ownDetails) {
        permissionMap.addPermission("%draw-secsignid-sigannot-image%");
      }
      if (!ownDetails &&
          !session.hasPermission(
              "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage" + ".getUserSignatureAnnotImageList",
              orgManager, dbConnection)) {
        permissionMap.addPermission("%secsignid-signatureimages%");
      }
      if (!ownDetails &&
          !session.hasPermission(
              "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage" + ".updateUserSignatureAnnotImage",
              orgManager, dbConnection)) {
        permissionMap.addPermission("%update-secsignid-sigannot-image%");
      }
      if (!ownDetails &&
          !session.hasPermission(
              "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage" + ".deleteUserSignatureAnnotImage",
              orgManager, dbConnection)) {
        permissionMap.addPermission("%delete-secsignid-sigannot-image%");
      }
      permissionMap.put(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage" + ".updateFixedUserSignatureAnnotImage",
          "%update-secsignid-sigannot-fixed-image%");
      permissionMap.put(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage" + ".deleteFixedUserSignatureAnnotImage",
          "%delete-secsignid-sigannot-fixed-image%");
    }

    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",
        "%update-secsignid-confirmmail%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",
        "%update-secsignid-confirmmobilenr%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",
        "%update-secsignid-confirmlandlinenr%");

    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
        "%update-secsignid-softkey%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",
        "%delete-secsignid-softkey%");

    // signature configs without remote signature provider
    if (!orgManager.getLicence().isRemoteSignatureLicensed()) {
      permissionMap.addPermission("%update-remote-signature-account%");
      permissionMap.addPermission("%update-secsignid-remsig-provider-accounts%");
      permissionMap.addPermission("%create-remote-signature-account%");
      permissionMap.addPermission("%create-secsignid-remsig-provider-accounts%");
      permissionMap.addPermission("%delete-remote-signature-account%");
      permissionMap.addPermission("%delete-secsignid-remsig-provider-accounts%");
      permissionMap.addPermission("%remote-signature-accounts%");
      permissionMap.addPermission("%remote-signature-account-details%");
    } else {
      // get remote sig accounts of secsignid
      if (!session.hasPermission(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts",
          orgManager, dbConnection)) {
        permissionMap.addPermission("%update-remote-signature-account%");
        if (!ownDetails) {
          permissionMap.addPermission("%update-secsignid-remsig-provider-accounts%");
        }
      }
      if (!session.hasPermission(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts",
          orgManager, dbConnection)) {
        permissionMap.addPermission("%create-remote-signature-account%");
        if (!ownDetails) {
          permissionMap.addPermission("%create-secsignid-remsig-provider-accounts%");
        }
      }
      if (!session.hasPermission(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts",
          orgManager, dbConnection)) {
        permissionMap.addPermission("%delete-remote-signature-account%");
        if (!ownDetails) {
          permissionMap.addPermission("%delete-secsignid-remsig-provider-accounts%");
        }
      }
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
          "%remote-signature-accounts%");
      permissionMap.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails",
          "%remote-signature-account-details%");
    }
  }

  private void addStatisticPermissions(final PermissionMap permissionMap) {
    // Statistic, user statistic and transaction statistic sections map one-to-one.
    permissionMap.put("welroren.secsignid.rest.v1.Statistic.getStatistic", "%statistic%");
    permissionMap.put("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic",
        "%userstatistic-details%");
    permissionMap.put("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic",
        "%transaction-details%");
  }

  private final void addExtIdPermissions(final PermissionMap permissionMap) {
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
        "%update-secsignid-extusername%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
        "%update-secsignid-extguid%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
        "%update-secsignid-extpersonid%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
        "%update-secsignid-extcustomerid%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
        "%update-secsignid-exteppn%");
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
        "%update-secsignid-extemployeenumber%");
    // updateExtData is mapped here with the same name as in addSecSignIdPermissions, which put
    // accepts because the pair is identical.
    permissionMap.put("welroren.secsignid.rest.v1.SecSignId.updateExtData",
        "%update-secsignid-ext-data%");
    permissionMap.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
        "%extpersondatatype-list%");
    permissionMap.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails",
        "%extpersondatatype-details%");
    permissionMap.put("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
        "%create-extpersondatatype%");
    permissionMap.put("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
        "%update-extpersondatatype%");
    permissionMap.put("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
        "%delete-extpersondatatype%");
  }

  private final void addSamlPermissions(final PermissionMap permissionMap) {
    // The SAML service provider licence only removes %saml-sp-enabled%; the endpoint sections are
    // mapped regardless of it.
    if (!orgManager.getLicence().isSamlSpLicensed()) {
      permissionMap.addPermission("%saml-sp-enabled%");
    }

    permissionMap.put("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups",
        "%saml-setup%");
    // SAML permissions
    permissionMap.put("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
        "%samlserviceprovider%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
        "%samlspdetails%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
        "%createsamlsp%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
        "%updatesamlsp%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
        "%deletesamlsp%");

    permissionMap.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList",
        "%samlrespattr-list%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
        "%samlrespattr-details%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
        "%create-samlrespattr%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
        "%update-samlrespattr%");
    permissionMap.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute",
        "%delete-samlrespattr%");

    final boolean createOrUpdateSAMLSPPermission = session
        .hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", orgManager,
            dbConnection)
             ||
             session
                 .hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
                     orgManager, dbConnection);
    // The combined create-or-update section stays if either the create or the update permission is
    // granted.
    if (!createOrUpdateSAMLSPPermission) {
      permissionMap.addPermission("%create-or-update-samlsp%");
    }

    // permissions for IdP-initiated SAML configuration
    boolean idpInitiatedSSO = session
        .hasPermission("welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList", orgManager,
            dbConnection);
    // IdP-initiated SAML needs both the list permission and a true answer from
    // session.isIdpInitiatedSamlAllowed.
    if (!idpInitiatedSSO) {
      permissionMap.addPermission("%idp-saml%");
    } else {
      if (!session.isIdpInitiatedSamlAllowed(orgManager, dbConnection)) {
        permissionMap.addPermission("%idp-saml%");
      }
    }
  }

  private final void addMailPermissions(final PermissionMap permissionMap) {
    // Mail Inbox Config
    if (!session.hasPermission(
        "welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration",
        orgManager, dbConnection)) {
      // Without the inbox configuration permission both the inbox licence section and the inbox
      // config section go.
      permissionMap.addPermission("%workflow-mail-inbox-licenceenabled%");
      permissionMap.addPermission("%inbox-config%");
    }
    if (!session.hasPermission(
        "welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%sign-config%");
    }
    if (!session.hasPermission(
        "welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration",
        orgManager, dbConnection)) {
      permissionMap.addPermission("%verify-config%");
    }
    // SMTP configuration
    permissionMap.put("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
        "%smtp-config%");
    // Email
    permissionMap.put("welroren.secsignid.rest.mailbox.v1.Email.getEmailList",
        "%email-processing%");
  }

  private final void addFormPermissions(final PermissionMap permissionMap) {
    // Without the forms licence all form sections go; with it, the endpoints are mapped and the
    // org property forms_feature_enabled decides the feature section. Boolean.parseBoolean gives
    // false for null or any text other than "true" ignoring case, which removes it; a Throwable
    // while reading is logged and keeps it.
    if (!this.orgManager.getLicence().isFormsLicensed()) {
      permissionMap.addPermission("%forms-licenceenabled%");
      permissionMap.addPermission("%forms-featureenabled%");
      permissionMap.addPermission("%get-form-list%");
      permissionMap.addPermission("%get-form-details%");
      permissionMap.addPermission("%create-form%");
      permissionMap.addPermission("%update-form%");
      permissionMap.addPermission("%delete-form%");
    } else {
      permissionMap.put("welroren.secsignid.rest.v1.Form.getFormList", "%get-form-list%");
      permissionMap.put("welroren.secsignid.rest.v1.Form.getFormDetails", "%get-form-details%");
      permissionMap.put("welroren.secsignid.rest.v1.Form.createForm", "%create-form%");
      permissionMap.put("welroren.secsignid.rest.v1.Form.updateForm", "%update-form%");
      permissionMap.put("welroren.secsignid.rest.v1.Form.deleteForm", "%delete-form%");
      try {
        final boolean formsEnabled = Boolean
            .parseBoolean(
                ServiceLocator.getInstance()
                    .getOrgSettingsService().getProperty("forms_feature_enabled", getOrgId()));
        if (!formsEnabled) {
          permissionMap.addPermission("%forms-featureenabled%");
        }
      } catch (Throwable t) {
        Log.error(
            "Error while determining if forms feature is enabled " +
                     " Reason: " +
                     t.getLocalizedMessage());
        Log.error(t);
      }
    }
  }

  private final void addThemePermissions(final PermissionMap permissionMap) {
    // %customlayoutexists% is collected when the theme has a custom layout, so that section is
    // removed in exactly that case.
    if (theme.hasCustomLayout()) {
      permissionMap.addPermission("%customlayoutexists%");
    }

    permissionMap.put("welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration",
        "%customlayoutdesigner%");
    permissionMap.put("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration",
        "%theme-org-config%");
    permissionMap.put("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts",
        "%theme-logo-styles-config%");
    permissionMap.put("welroren.secsignid.rest.custom.v1.Text.getThemeTexts",
        "%theme-text-config%");
    permissionMap.put("welroren.secsignid.rest.custom.v1.Color.getThemeColors",
        "%theme-color-config%");
    permissionMap.put("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings",
        "%theme-email-config%");
  }

  private final void addUploadPermissions(final PermissionMap permissionMap) {
    // Upload documents for user
    if (!orgManager.getLicence().isUploadDocumentsLicensed()) {
      permissionMap.addPermission("%uploaddocuments-licenceenabled%");
    }
  }

  private final void addOidcPermissions(final PermissionMap permissionMap) {
    // OpenIDConnect
    if (!orgManager.getLicence().isOidcLicensed()) {
      // The OIDC licence only removes %oidc-enabled%; client and claim endpoints are mapped
      // regardless.
      permissionMap.addPermission("%oidc-enabled%");
    }

    permissionMap.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", "%oidc-client%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
        "%oidc-client-details%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcClient.createOidcClient",
        "%create-oidc-client%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
        "%update-oidc-client%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
        "%delete-oidc-client%");

    permissionMap.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
        "%oidc-idtokenclaim-list%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails",
        "%oidc-idtokenclaim-details%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
        "%create-oidc-idtokenclaim%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
        "%update-oidc-idtokenclaim%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim",
        "%delete-oidc-idtokenclaim%");

    final boolean createOrUpdateOIDCClientPermission = session
        .hasPermission("welroren.secsignid.rest.v1.OidcClient.createOidcClient", orgManager, dbConnection)
             ||
             session.hasPermission("welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
                 orgManager, dbConnection);
    // The combined create-or-update client section stays if either permission is granted.
    if (!createOrUpdateOIDCClientPermission) {
      permissionMap.addPermission("%create-or-update-oidc-client%");
    }
  }

  private final void addLdapPermissions(final PermissionMap permissionMap) {
    // LDAP quering
    permissionMap.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList", "%ldapdir%");
    permissionMap.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails",
        "%ldapdirdetails%");
    permissionMap.put("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory",
        "%createextldapdir%");
    permissionMap.put("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory",
        "%updateextldapdir%");
    permissionMap.put("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory",
        "%deleteextldapdir%");
    permissionMap.put("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory",
        "%searchextldapdir%");
  }

  private final void addXs2aPermissions(final PermissionMap permissionMap) {
    // XS2A Tokens
    permissionMap.put("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken",
        "%createcaftoken%");
  }

  private final void addIdpPermissions(final PermissionMap permissionMap) {
    // %idp-enabled% goes when neither IdP licence exists or when no IdP list permission is
    // granted; for each operation an OIDC or a SAML permission counts alike.
    if (!orgManager.getLicence().isOidcIdpLicensed() && !orgManager.getLicence().isSamlIdpLicensed()) {
      permissionMap.addPermission("%idp-enabled%");
    }

    boolean canReadIdp = session.hasPermission(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", orgManager, dbConnection);
    canReadIdp = canReadIdp || session.hasPermission(
        "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", orgManager, dbConnection);
    if (!canReadIdp) {
      permissionMap.addPermission("%idp-list%");
      permissionMap.addPermission("%idp-enabled%");
    }

    boolean canCreateIdp = session.hasPermission(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider", orgManager, dbConnection);
    canCreateIdp = canCreateIdp || session.hasPermission(
        "welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", orgManager, dbConnection);
    // %global-login-settings-list% can be collected by an ungranted create, an ungranted update or
    // no right to set a global IdP; it stays only if all three pass.
    if (!canCreateIdp) {
      permissionMap.addPermission("%create-idp%");
      permissionMap.addPermission("%global-login-settings-list%");
    }

    boolean canUpdateIdp = session.hasPermission(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", orgManager, dbConnection);
    canUpdateIdp = canUpdateIdp || session.hasPermission(
        "welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", orgManager, dbConnection);
    if (!canUpdateIdp) {
      permissionMap.addPermission("%update-idp%");
      permissionMap.addPermission("%global-login-settings-list%");
    }

    boolean canDeleteIdp = session.hasPermission(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", orgManager, dbConnection);
    canDeleteIdp = canDeleteIdp || session.hasPermission(
        "welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", orgManager, dbConnection);
    if (!canDeleteIdp) {
      permissionMap.addPermission("%delete-idp%");
    }

    boolean canViewIdpDetails = session.hasPermission(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", orgManager,
        dbConnection);
    canViewIdpDetails = canViewIdpDetails || session.hasPermission(
        "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", orgManager,
        dbConnection);
    if (!canViewIdpDetails) {
      permissionMap.addPermission("%idp-details%");
    }
    // update both is necessary to see login-configs
    boolean canSetIdpAsGlobal = (session.hasPermission(
        "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", orgManager, dbConnection) &&
        (session.hasPermission(
            "welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin", orgManager,
            dbConnection)));
    canSetIdpAsGlobal = canSetIdpAsGlobal || (session.hasPermission(
        "welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", orgManager, dbConnection) &&
        (session.hasPermission(
            "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin", orgManager,
            dbConnection)));
    if (!canSetIdpAsGlobal) {
      permissionMap.addPermission("%global-login-settings-list%");
    }
  }

  private final void addOidcIdpPermissions(final PermissionMap permissionMap) {
    // OIDC and SAML IdP details, create, update and delete map to their own sections in the two
    // helpers.
    permissionMap.put("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
        "%oidc-idp-details%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
        "%create-oidc-idp%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
        "%update-oidc-idp%");
    permissionMap.put("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider",
        "%delete-oidc-idp%");
  }

  private final void addSamlIdpPermissions(final PermissionMap permissionMap) {
    permissionMap.put("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails",
        "%saml-idp-details%");
    permissionMap.put("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider",
        "%create-saml-idp%");
    permissionMap.put("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider",
        "%update-saml-idp%");
    permissionMap.put("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider",
        "%delete-saml-idp%");
  }

  /**
   * Load all names everybody is allowed to sign/access for a menu.
   *
   * @return Properties (shortname, menuitemlabel).
   */
  private final Map<String, Object> loadWorkflowContextNames() {
    // Context names are cached per session under contextNamesForMenu with no language check,
    // unlike the preset menu.
    final CacheMap<String, ContextNamesMap> namesCache = CacheFactory
        .getInstance().getCache(ContextNamesMap.class, session, String.class,
            ContextNamesMap.class);
    if (namesCache.containsEntry("contextNamesForMenu")) {
      return namesCache.get("contextNamesForMenu");
    }

    List<WorkflowContext> contexts = null;
    try {
      // A SQL, config or query error is logged and leaves contexts null, giving an empty map that
      // is then cached like a real result.
      contexts = DaoFactory.getDao(WorkflowContextDao.class)
          .getContexts(getUserId(), getOrgId(), session, dbConnection);
    } catch (SQLException | ConfigException | QueryException ex) {
      Log.error(ex, "Cannot load signature portal workflow context");
    }

    final ContextNamesMap properties = new ContextNamesMap();
    if (contexts != null) {
      // Each kept entry holds index, label and short name under the context's menu key; a second
      // context with the same key replaces the first.
      for (WorkflowContext context : contexts) {
        // Only put contexts in menu where menu item label is set.
        if (context.getMenuItemLabel() != null) {
          final Map<String, Object> entry = new HashMap<String, Object>();
          entry.put("wrkflcontextindex", context.getContextIndex());
          entry.put("menuitemlabel", context.getMenuItemLabel());
          entry.put("shortname", context.getShortName());
          properties.put(context.getMenuKey(), entry);
        }
      }
    }

    // The sorted map is stored in the cache and the put call's result is returned.
    return namesCache.put("contextNamesForMenu", ContextNamesMap.sorted(properties));
  }

  /**
   * directsig chooses between the direct-signature and workflow menus, cached separately under
   * keys ending in directSignature or workflow.
   */
  private final Map<String, Object> loadPresetMenu(boolean directsig) {
    // Clear the cache if the languages change.
    final CacheMap<String, String> langCache = CacheFactory.getInstance().getCache(
        PresetMenuMap.class, session, String.class,
        String.class);
    final CacheMap<String, PresetMenuMap> presetCache = CacheFactory
        .getInstance().getCache(PresetMenuMap.class, session, String.class,
            PresetMenuMap.class);
    final String languageKey = "presetsForMenu::language";
    // The language cache and preset cache share the PresetMenuMap class key but hold different
    // value types. A stored language different from the current one clears both preset keys before
    // lookup.
    if (langCache.containsEntry(languageKey) &&
             !BeanMapper.isEqual(langCache.get(languageKey), getLanguage())) {
      presetCache.clear();
    }

    final String presetKey = "presetsForMenu::" +
             (directsig ? "directSignature" : "workflow");
    if (presetCache.containsEntry(presetKey)) {
      return presetCache.get(presetKey);
    }

    final Long orgId = getOrgId();
    final WorkflowConf conf = getWorkflowConf();

    // Each lookup failure is logged and leaves its list null: a null preset list gives an empty
    // menu, a null provider list means no remote type is available, and a null contingent list
    // fails the contingent check.
    List<WorkflowPreset> presets = null;
    try {
      presets = ServiceLocator.getInstance()
          .getPresetService().getPresets(directsig, Boolean.TRUE);
    } catch (SQLException | ConfigException | PortalException ex) {
      Log.error(ex, "Cannot load signature portal workflow preset");
    }

    List<RemoteSigProv> rsigProv = null;
    try {
      rsigProv = ServiceLocator.getInstance()
          .getRemoteSigProviderService().getProviders(true, orgId);
    } catch (SQLException | ConfigException | PortalException ex) {
      Log.error(ex, "Cannot load remote signature provider list");
    }

    // Types handled by activated remote signature providers.
    final Set<Integer> remoteSigTypes = new HashSet<Integer>();
    if (rsigProv != null) {
      for (RemoteSigProv provider : rsigProv) {
        // Doc types of all activated providers are merged into one set for the direct-signature
        // check below.
        remoteSigTypes
            .addAll(RemoteSigProviderTypes.getDocTypes(provider));
      }
    }

    List<?> contingent = null;
    try {
      contingent = ServiceLocator.getInstance()
          .getContingentService().getContingents(getUserId(), getOrgId());
    } catch (SQLException | ConfigException | PortalException ex) {
      Log.error(ex);
    }

    final PresetMenuMap properties = new PresetMenuMap();
    if (presets != null) {
      for (WorkflowPreset preset : presets) {
        // Omit fallbacks here.
        if (WorkflowPresetProvider.isFallback(preset)) {
          continue;
        }

        // Omit hidden presets
        if (BeanMapper.isTrue(preset.getHidden())) {
          continue;
        }

        // Omit document types which are disabled by configuration
        final Long presetTypeId = preset.getDocTypeId();
        // A preset without doc type passes this check; presets for disabled doc types are skipped.
        if (presetTypeId != null && !conf.isDocTypeEnabled(presetTypeId
            .intValue())) {
          continue;
        }
        if (BeanMapper.isTrue(preset.getDirectSig())) {
          // Direct-signature presets without a doc type are skipped.
          if (presetTypeId == null) {
            continue;
          }
          final String sigKey = AnnotationTypeUtil
              .getPermission(presetTypeId.intValue());

          // && binds tighter than ||, so a direct-signature preset is skipped when its type has no
          // permission key, the user lacks that permission, it is a remote type without an
          // activated provider, or it needs a contingent and the user has none. Example: a remote
          // type with permission but absent from remoteSigTypes is skipped.
          if (sigKey == null ||
                   !session.hasPermission(sigKey, orgManager, dbConnection) ||
                   AnnotationTypeUtil.isRemoteSignatureType(
                       presetTypeId.intValue()) &&
                       !remoteSigTypes.contains(
                           presetTypeId.intValue()) ||
                   AnnotationTypeUtil.requiresContingent(
                       presetTypeId.intValue()) &&
                       CollectionUtils.isEmpty(contingent)) {
            continue;
          }
        }

        // Label and header are localized for the current language; entries are keyed by the preset
        // id as a string, so equal ids overwrite.
        final Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("menuItemIndex", preset.getMenuItemIndex());
        entry.put("menuItemLabel", WorkflowPresetProvider
            .localize(preset, preset.getMenuItemLabel(), getLanguage()));
        entry.put("header", WorkflowPresetProvider
            .localize(preset, preset.getHeader(), getLanguage()));
        entry.put("id", preset.getId());
        entry.put("directsig", preset.getDirectSig());
        properties.put(preset.getId().toString(), entry);
      }
    }

    // The language is recorded after building so a later call can detect a language change; the
    // menu is then stored under its key.
    langCache.put(languageKey, getLanguage());
    presetCache.put(presetKey, properties);
    return properties;
  }

  protected WorkflowConf getWorkflowConf() {
    // A portal or config error is logged and replaced by WorkflowConfDao's default config for this
    // org instead of an exception.
    try {
      return ServiceLocator.getInstance()
          .getOrgSettingsService().getWorkflowConf(getOrgId());
    } catch (PortalException | ConfigException ex) {
      Log.error(ex);
      return WorkflowConfDao.createDefault(getOrgId());
    }
  }

  /**
   * An inner class: its checks use the enclosing page's session, orgManager and dbConnection. The
   * HashMap itself maps permission ids to section names collected when the permission is denied;
   * four further collections hold unconditional names, list patterns, any-patterns and map
   * patterns.
   */
  class PermissionMap extends HashMap<String, String> {
    private static final long serialVersionUID = -7507762962657069874L;

    /**
     * Names collected regardless of the session.
     */
    private Set<String> permissions = new HashSet<String>();
    /**
     * Section name mapped to its own map of permission id to section name.
     */
    private Map<String, Map<String, String>> mapPatterns = new HashMap<String, Map<String, String>>();
    /**
     * Section name mapped to the permission list checked together.
     */
    private Map<String, List<String>> listPatterns = new HashMap<String, List<String>>();
    /**
     * Permission id mapped to the section names collected when it is denied.
     */
    private Map<String, List<String>> anyPatterns = new HashMap<String, List<String>>();

    /**
     * Set by the first collectPermissions call and returned by every later call; additions after
     * that are not reflected.
     */
    private Set<String> cachedPermissions;

    public PermissionMap() {
    }

    public void addPermission(final String permission) {
      permissions.add(permission);
    }

    public void putMapPattern(final Map<String, String> map, final String permission) {
      // A second pattern under the same section name replaces the first; putListPattern and
      // putAnyPattern behave the same way.
      mapPatterns.put(permission, map);
    }

    public void putListPattern(final List<String> list, final String permission) {
      listPatterns.put(permission, list);
    }

    public void putAnyPattern(final String permission, final String... permissions) {
      anyPatterns.put(permission, Arrays.asList(permissions));
    }

    @Override
    public String put(final String permission, final String pattern) {
      // Mapping an id again to the same name is accepted; a different name throws
      // IllegalArgumentException, so an id's section is never silently changed.
      if (containsKey(permission)) {
        if (!Objects.equals(get(permission), pattern)) {
          throw new IllegalArgumentException(
              "A different pattern for permission " +
                  permission +
                  " already exists.");
        }
      }
      return super.put(permission, pattern);
    }

    public Set<String> collectPermissions() {
      if (cachedPermissions != null) {
        return cachedPermissions;
      }
      // Case-insensitive ordering makes names that differ only in case count as one.
      final Set<String> allPermissions = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

      allPermissions.addAll(permissions);
      for (Map.Entry<String, Map<String, String>> entry : mapPatterns
          .entrySet()) {
        // addMapPermissions returns true when at least one entry is granted; the section key is
        // added only if none is, which includes an empty map.
        if (!addMapPermissions(entry.getValue(), allPermissions)) {
          allPermissions.add(entry.getKey());
        }
      }

      for (Map.Entry<String, List<String>> entry : listPatterns
          .entrySet()) {
        // An empty list never removes its section.
        if (!entry.getValue().isEmpty() &&
                 !session.hasPermissionList(entry.getValue(), orgManager, dbConnection)) {
          allPermissions.add(entry.getKey());
        }
      }

      for (Map.Entry<String, List<String>> entry : anyPatterns
          .entrySet()) {
        // The key is a permission id; if it is denied, every listed section name is added.
        if (!session.hasPermission(entry.getKey(), orgManager, dbConnection)) {
          allPermissions.addAll(entry.getValue());
        }
      }

      // Finally the PermissionMap's own entries are checked, adding name and short name for each
      // denied id.
      addMapPermissions(this, allPermissions);
      cachedPermissions = allPermissions;
      return allPermissions;
    }

    /**
     * Returns the last two dot-separated parts. For example,
     * "welroren.secsignid.rest.v1.Form.getFormList" gives "Form.getFormList". A name with one
     * dot or none is returned whole.
     */
    final String simpleName(final String qualifiedName) {
      return qualifiedName.substring(
          qualifiedName.lastIndexOf('.', qualifiedName.lastIndexOf('.') - 1) + 1);
    }

    /**
     * For each denied permission, adds its section name and its Class.method short name; returns
     * true if any entry was granted. Example: a map with one granted and one denied entry adds
     * only the denied entry's two names and returns true.
     */
    final boolean addMapPermissions(final Map<String, String> patterns,
        final Set<String> results) {
      boolean skipped = false;

      for (Map.Entry<String, String> entry : patterns.entrySet()) {
        if (!session.hasPermission(entry.getKey(), orgManager, dbConnection)) {
          results.add(entry.getValue());
          results.add(simpleName(entry.getKey()));
        } else {
          skipped = true;
        }
      }
      return skipped;
    }
  }
}
