/*
 * Base for signature portal pages: it holds the portfolio and step a request refers to, fills the
 * shared template params and assembles the page HTML. populateData sets up the external session,
 * workflow configuration, archive details and feature flags, and subclasses extend it.
 * initPortfolioContext resolves portfolio and step either from a SecSignerSession or from the
 * pid/Portfolio and sid/WorkflowStep parameters. selectHandler later reads those same fields to
 * pick a session handler. buildPage concatenates the fixed config and licence patterns with the
 * page-specific parts and appends a query built from params.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Common base class for most of the signature portal pages.
 */
public abstract class SignaturePortalPage extends AbstractPortfolioWorkflowBuilder {

    /**
     * Set by initPortfolioContext; stays null when no portfolio applies, for example with an
     * anonymous session.
     */
    protected WorkflPortfolio portfolio;
    /**
     * The portfolio's step for the current signer, found, created or loaded by
     * initPortfolioContext; may stay null.
     */
    protected WorkflPfStep portfolioStep;

    /**
     * Creates a fully qualified UI URL relative to the hosting server of the specified portfolio and using the
     * specified context path, portfolio id, step id (optional), username (optional), and signing session secret
     * (optional).
     *
     * @param context       the given context path
     * @param portfolio     the given portfolio
     * @param stepId        the step id (optional)
     * @param username      the given username (optional)
     * @param signingSecret the signing session secret (optional)
     * @return a fully qualified UI URL relative to the hosting server of the specified portfolio and using the
     * specified context path, portfolio id, step id (optional), and username (optional).
     */
    protected static String buildPageUrl(final String context, final WorkflPortfolio portfolio, final Long stepId,
                                       final String username, final String signingSecret) {

        // Example: context "Sign", portfolio 12 and step 3 give the path segments ui, Sign,
        // Portfolio, 12, WorkflowStep, 3 on the portfolio's server URL; username and s are added
        // as parameters only when non-null.
        final UrlBuilder urlBuilder = UrlBuilder.forBase(portfolio.getServerUrl())
                .path("/rest/signatureportal/v1/ui").path(context)
                .path("Portfolio").id((Number) portfolio.getId());

        if (stepId != null) {
            urlBuilder.path("WorkflowStep").id((Number) stepId);
        }
        if (username != null) {
            urlBuilder.addParameter("username", username);
        }

        if (signingSecret != null) {
            urlBuilder.addParameter("s", signingSecret);
        }

        return urlBuilder.getBaseUrl();
    }

    /**
     * Shared population that subclasses call; each step adds its own keys to params.
     */
    @Override
    protected void populateData(RequestContext ctx, Connection connection) throws SQLException, ConfigException,
            PortalException {

        initExternSession(ctx, connection);
        loadWorkflowConf(params, ctx, connection);
        loadArchiveInfo(ctx, connection);
        putFeatureFlags(params, ctx, session, connection);
    }

    /**
     * Portal pages use neither the primary nor the secondary check, so calling either throws the
     * unsupported-operation exception.
     */
    @Override
    protected void checkPrimary(RequestContext ctx, Connection connection) throws PortalException {
        throw unsupportedOperation();
    }

    @Override
    protected void checkSecondary(RequestContext ctx, Connection connection) throws PortalException {
        throw unsupportedOperation();
    }


    /**
     * Reads the first parameter name and falls back to the second when it is blank. Example: an
     * empty pid with Portfolio="42" gives 42. A non-numeric value makes Long.valueOf throw
     * NumberFormatException.
     */
    private final Long resolveId(final String firstName, final String secondName) {
        String value = getParam(new String[]{firstName});
        if (StringUtils.isBlank(value)) {
            value = getParam(secondName);
        }
        if (value == null) {
            return null;
        }
        return Long.valueOf(value);
    }

    protected void initPortfolioContext(final RequestContext ctx, final Connection connection) throws SQLException,
            PortalException, ConfigException {
        // All external-session keys are reset first so they exist with default values even when no
        // branch below fills them.
        params.put("externalsession", Boolean.FALSE);
        params.put("externalhash", null);
        params.put("externalpid", null);
        params.put("externalsid", null);
        params.put("externalemail", null);
        params.put("externalsessionsecret", null);

        // A SecSignerSession always publishes its hash and secret; portfolio and step come from
        // the session only when isExternalSession holds.
        if (session instanceof SecSignerSession) {
            final SecSignerSession sess = (SecSignerSession) session;
            params.put("externalhash", sess.getHash());
            params.put("externalsession", Boolean.TRUE);
            params.put("externalsessionsecret", sess.getSecret());
            if (isExternalSession()) {
                portfolio = loadPortfolio(sess.getPortfolioId(), ctx, connection);
                portfolioStep = getPortfolioStep(sess.getStepId(), ctx, connection);
                params.put("externalpid", sess.getPortfolioId());
                params.put("externalsid", sess.getStepId());
                params.put("externalemail", sess.getEmailAddress());
            }
        } else if (hasParam("pid") || hasParam(new String[]{"Portfolio"})) {

            // Without a session, or with an anonymous one, portfolio and step stay unset.
            if (session == null || session.isAnonymous()) {
                return;
            }

            final Long portfolioId = resolveId("pid", "Portfolio");

            // Reached when the pid/Portfolio parameters yield no value; the request is rejected
            // with 400.
            if (portfolioId == null) {
                throw new PortalException("Cannot open signature editor. No portfolio id found.", 400);
            }

            final Long signerId = getCurrentSignerId();

            portfolio = loadPortfolio(portfolioId, ctx, connection);

            final Long pfStepId = resolveId("sid", "WorkflowStep");

            // Without a step id, supported portfolio types stop here with no step. Other types
            // look up the signer's current step and, for portfolios with dynamic steps, create one
            // if none exists.
            if (pfStepId == null) {
                if (PortfolioTypeUtils.isTypeSupported(portfolio.getType())) {
                    return;
                }
                portfolioStep = ServiceLocator.getInstance().getStepService().findCurrentStep(portfolio, signerId, false);
                if (portfolioStep == null && PortfolioNameBo.hasDynamicSteps(portfolio)) {
                    // blocked is true only when the signer is neither a signer of the portfolio
                    // nor reported blocked by isSignerBlocked; this value is passed to createStep.
                    final boolean blocked = portfolio.isSigner(signerId) == false && isSignerBlocked(portfolio, signerId, ctx, connection) == false;
                    portfolioStep = ServiceLocator.getInstance().getStepService().createStep(portfolio, signerId, blocked);
                }
            } else {
                portfolioStep = getPortfolioStep(pfStepId, ctx, connection);
            }
        }
    }

    /**
     * An ExternalSession answers for itself; otherwise only a SecSignerSession counts as external.
     */
    protected boolean isExternalSession() {
        if (session instanceof ExternalSession) {
            return ((ExternalSession)session).isExternal();
        }
        return (session instanceof SecSignerSession);
    }

    /**
     * Archive keys are always published with defaults. They are only filled when the session may
     * create archives and the resolved portfolio id has an archive entry.
     */
    private final void loadArchiveInfo(final RequestContext ctx, final Connection con) throws SQLException, ConfigException {
        boolean isAvail = false;

        if (session != null) {
            isAvail = session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive", ctx, con);
        }

        params.put("archiveavailable", isAvail);
        params.put("alreadyarchived", Boolean.FALSE);
        params.put("archiveid", null);
        params.put("archivedate", null);
        params.put("archivetime", null);

        if (isAvail) {

            final Long portfolioId = resolveId("pid", "Portfolio");

            if (portfolioId != null) {
                final ArchiveBo archive = new ArchiveBo(ctx, getDbContext());
                final ArchPortfolio ap = archive.findPortfolio(portfolioId, getDirectoryName(), con);
                if (ap != null) {
                    params.put("archiveid", ap.getArchiveId());
                    params.put("archivedate", ap.getArchiveDate());
                    // archivetime holds the getTime() value of the archive date, alongside the
                    // date itself.
                    params.put("archivetime", ap.getArchiveDate().getTime());
                    params.put("alreadyarchived", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Publishes the signer's name, email and procuration default; the phone keys default to null
     * and are filled only when the signer has a mobile number.
     */
    protected static void putSignerFields(final WorkflStepSigner signer, final Map<String, Object> map) {
        map.put("emailaddress", signer.getEmailAddress());
        map.put("signertitle", signer.getTitle());
        map.put("signerfirstname", signer.getFirstName());
        map.put("signerlastname", signer.getLastName());
        map.put("procurationDefault", signer.getProcurationDefault());
        map.put("phonenumbermasked", null);
        map.put("mobilephonenrcountrycode", null);
        map.put("mobilephonenrtrailing", null);

        if (StringUtils.hasText(signer.getMobilePhoneNr())) {
            final PhoneNumber phoneNumber = PhoneNumber.parse(signer.getMobilePhoneNr());
            // The masked form is "+", the country code, a space, then the trailing digits passed
            // through StringUtils.mask with these settings; the unmasked parts are published too.
            final String masked = "+" + phoneNumber.getCountryCode() + " "
                    + StringUtils.mask(phoneNumber.getTrailing(), 3, true, '*', 5);
            map.put("phonenumbermasked", masked);
            map.put("mobilephonenrcountrycode", phoneNumber.getCountryCode());
            map.put("mobilephonenrtrailing", phoneNumber.getTrailing());
        }
    }

    /**
     * Takes the portfolio and step ids from a SecSignerSession, or else from the portfolio and
     * portfolioStep fields, so for other sessions initPortfolioContext must have set both first.
     */
    protected SessionHandler selectHandler(final Connection connection) {
        Long portfolioId = null;
        Long portfolioStepId = null;

        if (session instanceof SecSignerSession) {
            final SecSignerSession signerSession = ((SecSignerSession) session);
            portfolioId = signerSession.getPortfolioId();
            portfolioStepId = signerSession.getStepId();
        } else if (portfolio != null && portfolioStep != null) {
            portfolioId = portfolio.getId();
            portfolioStepId = portfolioStep.getId();
        }

        // An edit handler is chosen only when the step's workflow step has exactly one requirement
        // and the current user is its editor or creator. Lookup failures are logged and fall
        // through to the session-based choice.
        if (portfolioId != null && portfolioStepId != null) {
            try {
                final WorkflPortfolio wfp = ServiceLocator.getInstance().getPortfolioService()
                        .getPortfolio(portfolioId);
                final WorkflPfStep step = ServiceLocator.getInstance().getStepService().findPortfolioStep(portfolioStepId);
                final StepRequirementDao dao = DaoFactory.getDao(StepRequirementDao.class);
                final List<?> reqs = dao.findByStepId(step.getWorkflowStepId(), connection);
                if (reqs.size() == 1) {
                    if (getAccessChecker().isEditor(wfp, step)) {
                        return new PortfolioEditHandler(this, connection);
                    } else if (getAccessChecker().isCreator(wfp, step)) {
                        return new PortfolioEditHandler(this, connection);
                    }
                }
            } catch (SQLException | PortalException | ConfigException e) {
                Log.error(e);
            }
        }

        // Fallback: a SecSignerSession gets its own handler, and every other session gets the
        // default one.
        if (session instanceof SecSignerSession) {
            return new SecSignerHandler(this, connection);
        }

        return new DefaultHandler(this, connection);
    }

    @Override
    protected Set<Integer> getAllowedStates() {
        return allowedStates;
    }

    /**
     * The handler is recomputed on each call, so it reflects the current portfolio and step
     * fields.
     */
    @Override
    public SessionHandler getHandler(final Connection connection) {
        return selectHandler(connection);
    }

    /**
     * Parts are appended in order after the config and licence patterns. Example:
     * buildPage("a.html") yields config, licence, a.html, then the query built from params and the
     * three listed key names.
     */
    public StringBuilder buildPage(final String... pageParts) {
        final StringBuilder html = loadPattern("signatureportal/signatureportal_signature_spconfig.html");
        html.append(loadPattern("signatureportal/signatureportal_signature_licenceinfo.html"));
        for (String pagePart: pageParts) {
            html.append(loadPattern(pagePart));
        }

        StringUtils.appendQuery(html, buildQuery(params, new String[]{"portfolioid", "workflowstepid", "workflowid"}));

        return html;
    }

    /**
     * Static so that pages can set flags on any params map; as is dereferenced and must not be
     * null. The template flag needs both the getTemplate and getTemplateList permissions.
     */
    static void putFeatureFlags(final Map<String, Object> params, final RequestContext ctx, final ApplicationSession as,
                                final Connection connection) {
        params.put("formeditorenabled", ctx.getConfiguration().isFormEditorEnabled());
        params.put("formplusenabled", ctx.getConfiguration().isFormPlusEnabled());

        params.put("sigpos_get_result_enabled", as.hasPermission(
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", ctx, connection
        ));

        params.put("sigpos_get_template_enabled",
                as.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", ctx, connection) &&
                        as.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", ctx, connection)
        );
    }

    /**
     * Each option becomes a map with ActionTypeSigType as "typeId,sigApprovalId", e.g. "1,2", and
     * a Description made of two labelled texts for the action type and the signature type. The
     * list is then serialized to JSON.
     */
    protected String buildActionOptionsJson(final List<WflActionOption> availableOpts) {
        final List<Map<String, String>> opts = new ArrayList<>(availableOpts.size());

        for (WflActionOption opt : availableOpts) {
            final Map<String, String> map = new HashMap<>();
            map.put("ActionTypeSigType", opt.getWflActionTypeId() + "," + opt.getSigApprovalId());
            final StringBuilder sb = new StringBuilder();
            sb.append(getText("80000120")).append(": ").append(ActionTextUtil.getActionType(opt.getWflActionTypeId().intValue(), getSession(), isAnonymous())).
                    append(", ").
                    append(getText("82010019")).append(": ").append(ActionTextUtil.getSigType(opt.getSigApprovalId().intValue(),
                    getSession(), isAnonymous()));
            map.put("Description", sb.toString());
            opts.add(map);
        }

        return PdfAnnotationSerializer.toJson(opts, false);
    }


}
