/*
 * Serves the settings page for one host organisation's Stripe configuration: reading it, saving it
 * and clearing one environment. Each of the three handlers first refuses with 503 when the licence
 * has payment switched off. It then checks a permission through accessChecker: read for load,
 * change for post and delete. Only after both checks does it call the Stripe service from
 * ServiceLocator. load fills the shared model map with masked keys and display labels that
 * renderPage later merges into an HTML pattern, so load has to run before rendering. handlePost
 * checks key prefixes, builds a new StripeConfig for the host org, saves it and then commits
 * through reloadConfig.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.StripeConfig;

/**
 * Works on the model, accessChecker and allowedIds fields and the request helpers it inherits; it
 * declares no state of its own.
 */
public class StripeConfigResource extends AbstractRestHandler {

    @Override
    protected Set<Integer> getAllowedActions() {
        return allowedIds;
    }

    @Override
    protected void load(RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        // The licence check runs before the permission check, so an unlicensed server answers 503
        // to every caller, even one who lacks the permission.
        if (!context.getLicence().isPaymentEnabled()) {
            Log.warn("Payment is not enabled in your licence file. Please call Example Vendor for a licence upgrade.");
            throw new PortalException("Payment not enabled on the server.", 503);
        }
        // Reading uses the getSettings permission; handlePost and handleDelete both use
        // changeSettings.
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeConfiguration.getSettings", context, con)) {
            throw new PortalException("User " + accessChecker.getUserName() + " is not allowed to get the Stripe settings", 403);
        }
        StripeService srv = ServiceLocator.getInstance().getStripeService();
        // Settings are kept per host organisation, so the same resource shows different values
        // under different hosts.
        StripeConfig stripeConfig = srv.getConfig(getHostOrgId());
        if (null != stripeConfig) {
            // A key that is set is written as its expected prefix followed by the mask helper's
            // output, so only masked text reaches the model. A key that is not set shows "Not
            // set".
            model.put("stripeApiKeyTest", stripeConfig.getApiKeyTest() != null ? ("sk_test_" + StringUtils.mask(stripeConfig.getApiKeyTest(), 3, false, '*', 6)) : "Not set");
            model.put("stripeApiKeyLive", stripeConfig.getApiKeyLive() != null ? ("sk_live_" + StringUtils.mask(stripeConfig.getApiKeyLive(), 3, false, '*', 6)) : "Not set");
            model.put("webHookKeyTest", stripeConfig.getWebHookKeyTest() != null ? ("whsec_" + StringUtils.mask(stripeConfig.getWebHookKeyTest(), 3, false, '*', 6)) : "Not set");
            model.put("webHookKeyLive", stripeConfig.getWebHookKeyLive() != null ? ("whsec_" + StringUtils.mask(stripeConfig.getWebHookKeyLive(), 3, false, '*', 6)) : "Not set");
            // liveEnv is a three-state Boolean: null means disabled, true means live, false means
            // test. liveEnvValue holds the word handlePost accepts back, and liveEnv holds the
            // label shown to the user.
            if (null == stripeConfig.getLiveEnv()) {
                model.put("liveEnvValue", "disabled");
                model.put("liveEnv", "Stripe is disabled");
            } else if (stripeConfig.getLiveEnv()) {
                model.put("liveEnvValue", "live");
                model.put("liveEnv", "Live Environment");
            } else {
                model.put("liveEnvValue", "test");
                model.put("liveEnv", "Test Environment");
            }
            // Both flags go in as the stored Boolean objects, which may be null, while the branch
            // without a stored config uses the string "false".
            model.put("userContEnabled", stripeConfig.getUserContingentEnabled());
            model.put("invoiceEnabled", stripeConfig.getInvoiceEnabled());
        } else {
            // When nothing is stored for the org, fixed hint texts replace the masked keys, and
            // Stripe is reported as disabled.
            model.put("stripeApiKeyTest", "No Secret Key is set");
            model.put("stripeApiKeyLive", "No Secret Key is set");
            model.put("webHookKeyTest", "No WebHook Secret is set");
            model.put("webHookKeyLive", "No WebHook Secret is set");
            model.put("liveEnv", "Stripe is disabled");
            model.put("userContEnabled", "false");
            model.put("invoiceEnabled", "false");
        }
        // The base URL is added on both branches, so the page template can always fill it.
        model.put("baseurl", UrlBuilder.getBaseUrl(getHostOrgId()));
    }

    @Override
    protected void handlePost(RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        if (!context.getLicence().isPaymentEnabled()) {
            Log.warn("Payment is not enabled in your licence file. Please call Example Vendor for a licence upgrade.");
            throw new PortalException("Payment not enabled on the server.", 503);
        }
        // Saving needs the same change permission that handleDelete checks.
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings", context, con)) {
            throw new PortalException("User " + accessChecker.getUserName() + " is not allowed to change the Stripe settings", 403);
        }
        // Each value is read by parameter name. A missing or blank key counts as "leave unchanged"
        // in the checks and setters below.
        String stripeApiKeyTest = this.getParam(new String[]{"stripeApiKeyTest"});
        String stripeApiKeyLive = this.getParam(new String[]{"stripeApiKeyLive"});
        String webHookKeyTest = this.getParam(new String[]{"webHookKeyTest"});
        String webHookKeyLive = this.getParam(new String[]{"webHookKeyLive"});
        String liveEnv = this.getParam(new String[]{"liveEnv"});
        Boolean userContEnabled = this.getBooleanParam(new String[]{"userContEnabled"});
        Boolean invoiceEnabled = this.getBooleanParam(new String[]{"invoiceEnabled"});
        // A blank value passes every check, while a non-blank one must start with its prefix once
        // trimmed. For example, " sk_test_abc " passes and is stored as "sk_test_abc", but
        // "pk_test_abc" is rejected with 400. All four checks run before the object is built, so
        // one bad key stops the whole save.
        if(null!=stripeApiKeyTest && !stripeApiKeyTest.trim().isEmpty() && !stripeApiKeyTest.trim().startsWith("sk_test_")) {
            throw new PortalException("Can't update Stripe config because the Test API key does not start with 'sk_test_' as expected", 400);
        }
        if(null!=stripeApiKeyLive && !stripeApiKeyLive.trim().isEmpty() && !stripeApiKeyLive.trim().startsWith("sk_live_")) {
            throw new PortalException("Can't update Stripe config because the Live API key does not start with 'sk_live_' as expected", 400);
        }
        if(null!=webHookKeyTest && !webHookKeyTest.trim().isEmpty() && !webHookKeyTest.trim().startsWith("whsec_")) {
            throw new PortalException("Can't update Stripe config because the WebHook Test Secret key does not start with 'whsec_' as expected", 400);
        }
        if(null!=webHookKeyLive && !webHookKeyLive.trim().isEmpty() && !webHookKeyLive.trim().startsWith("whsec_")) {
            throw new PortalException("Can't update Stripe config because the WebHook Live Secret key does not start with 'whsec_' as expected", 400);
        }
        Log.info("Updating Stripe Config");
        // A new object is filled with only the fields sent in this request, plus the host org id.
        StripeConfig stripeConfig = new StripeConfig();
        stripeConfig.setOrgId(getHostOrgId());
        if (null != stripeApiKeyTest && !stripeApiKeyTest.trim().isEmpty()) // Update only if not empty
            stripeConfig.setApiKeyTest(stripeApiKeyTest.trim());
        if (null != stripeApiKeyLive && !stripeApiKeyLive.trim().isEmpty()) // Update only if not empty
            stripeConfig.setApiKeyLive(stripeApiKeyLive.trim());
        if (null != webHookKeyTest && !webHookKeyTest.trim().isEmpty()) // Update only if not empty
            stripeConfig.setWebHookKeyTest(webHookKeyTest.trim());
        if (null != webHookKeyLive && !webHookKeyLive.trim().isEmpty()) // Update only if not empty
            stripeConfig.setWebHookKeyLive(webHookKeyLive.trim());
        // liveEnv is the only field named here, and it is the field where null has a meaning of
        // its own: disabled.
        stripeConfig.setNullFields(new String[]{"liveEnv"});
        Boolean liveState=null;
        // The match ignores case, so "LIVE" gives TRUE and "Test" gives FALSE. Any other value, a
        // missing one included, leaves null, which load then shows as "Stripe is disabled".
        if ("live".equalsIgnoreCase(liveEnv)) {
            liveState = Boolean.TRUE;
        } else if ("test".equalsIgnoreCase(liveEnv)) {
            liveState = Boolean.FALSE;
        }
        stripeConfig.setLiveEnv(liveState);

        // The licence caps both flags. When a feature is not allowed, FALSE is stored whatever the
        // request says. When it is allowed, the request value is passed on even if it is null.
        if (context.getLicence().isUserContingentAllowed()) {
            stripeConfig.setUserContingentEnabled(userContEnabled);
        } else {
            stripeConfig.setUserContingentEnabled(Boolean.FALSE);
        }
        if (context.getLicence().isInvoiceAllowed()) {
            stripeConfig.setInvoiceEnabled(invoiceEnabled);
        } else {
            stripeConfig.setInvoiceEnabled(Boolean.FALSE);
        }
        // Save errors are wrapped as 500 with the cause attached, so reloadConfig only runs after
        // a successful save.
        try {
            ServiceLocator.getInstance().getStripeService().saveConfig(stripeConfig);
        } catch (ConfigException | SQLException e) {
            throw new PortalException("Can't update Stripe config", 500, e);
        }
        reloadConfig();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws SQLException, ConfigException, PortalException {
        if (!context.getLicence().isPaymentEnabled()) {
            Log.warn("Payment is not enabled in your licence file. Please call Example Vendor for a licence upgrade.");
            throw new PortalException("Payment not enabled on the server.", 503);
        }
        if (!accessChecker.hasAccess("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings", context, con)) {
            throw new PortalException("User " + accessChecker.getUserName() + " is not allowed to change the Stripe settings", 403);
        }
        // The first path argument chooses the environment, ignoring case. Any other value is only
        // logged; no error is raised and nothing is deleted.
        String env = getParam(0);
        try {
            if ("live".equalsIgnoreCase(env)) {
                    // The Boolean selects the environment: true deletes the live settings, false
                    // deletes the test settings.
                    ServiceLocator.getInstance().getStripeService().deleteEnvironment(getHostOrgId(), true);
                } else if ("test".equalsIgnoreCase(env)) {
                    ServiceLocator.getInstance().getStripeService().deleteEnvironment(getHostOrgId(), false);
                } else {
                    Log.warn("Unknown stripe config " + env);
                }
        } catch (SQLException | ConfigException e) {
            throw new PortalException("Can't delete Stripe config", 500, e);
        }
    }

    /**
     * Commits the saved settings, so that the payment calls of other requests and of the
     * fulfillment queue, which read them on their own connections, use them from now on.
     */
    private void reloadConfig() throws SQLException, ConfigException {
        ServiceLocator.getService(Connection.class).commit();
    }

    @Override
    public StringBuilder renderPage() {
              // The model that load filled is turned into placeholders and merged into the page
              // pattern.
              StringBuilder running=loadPattern("pattern/pattern_stripe_config.html");
        Map<String, String> result = toPlaceholderMap(model);
        StringUtils.appendMap(running, result);
        return running;
    }

}
