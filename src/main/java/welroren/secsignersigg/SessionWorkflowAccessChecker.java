/*
 * Decides per portfolio and step whether OTP, password or eID protection applies, and keeps these
 * decisions, along with OTPs and eID responses, in four session caches. Requirement values come
 * from StepRequirementDao over the injected connection. Values 2 or 3 mean OTP, 5 means password,
 * and 6 or 7 mean eID. Password and eID checks cache a Boolean and return it until a clear method
 * overwrites it with FALSE or clearAccessState removes it. The OTP check returns true only when
 * OTP is required and a sent OTP is already in the session. Key step parts differ: OTP uses null
 * for step-independent portfolios, password uses -1, and eID uses the real step.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class SessionWorkflowAccessChecker
    implements WorkflowAccessChecker {

    /**
     * Connection handed to each StepRequirementDao lookup; it is not closed in this class.
     */
    @Inject
    private Connection dbConnection;

    @Inject
    private ApplicationSession sessionContext;

    /**
     * Holds entered and sent OTPs, keyed by prefix, sent flag, portfolio and step (see getOtp);
     * the four cache accessors differ only in value type and resolve per call against the session.
     */
    @NotNull
    private final CacheMap<String, String> otpCache() {
        return
            CacheFactory.getInstance().getCache(
                getClass(),
                sessionContext,
                String.class,
                String.class
            );
    }

    /**
     * Holds eID responses, keyed by prefix, portfolio and step.
     */
    @NotNull
    private final CacheMap<String, EidAbortListener> eidCache() {
        return
            CacheFactory.getInstance().getCache(
                getClass(),
                sessionContext,
                String.class,
                EidAbortListener.class
            );
    }

    /**
     * Shared by the password and eID decisions; the clear methods write FALSE here instead of
     * removing the entry.
     */
    @NotNull
    private final CacheMap<String, Boolean> passwordCache() {
        return
            CacheFactory.getInstance().getCache(
                getClass(),
                sessionContext,
                String.class,
                Boolean.class
            );
    }

    /**
     * Holds AccessState records written by isOtpRequired, under OTP keys only.
     */
    @NotNull
    private final CacheMap<String, AccessState> accessStateCache() {
        return
            CacheFactory.getInstance().getCache(
                getClass(),
                sessionContext,
                String.class,
                AccessState.class
            );
    }

    @Override
    public boolean isOtpStepAccessRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException {
        return isOtpRequired("otpWorkflowStepAccess", workflPortfolio, workflPfStep);
    }

    @Override
    public boolean isOtpSigApprovalRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException {
        return isOtpRequired("otpSigApproval", workflPortfolio, workflPfStep);
    }

    /**
     * Returns true only when the step's requirement is 2 or 3 and a non-empty sent OTP exists for
     * the same prefix, portfolio and step part. Every path that reaches the requirement lookup
     * rewrites the AccessState for the key.
     */
    private final boolean isOtpRequired(
        final String otpRequiredPrefix, final WorkflPortfolio workflPortfolio, final WorkflPfStep workflPfStep
    )
        throws SQLException, PortalException {
        // Checked before any key is built, since the key needs the portfolio id.
        if (workflPortfolio == null) {
            throw new PortalException("Cannot check whether OTP is required. Portfolio is null for OTP prefix "
                + otpRequiredPrefix);
        }

        // A portfolio whose step-independent flag is not true must come with a step.
        if (BeanMapper.isNotTrue(workflPortfolio.getStepIndependent()) && workflPfStep == null) {
            throw new PortalException(
                "Cannot check whether OTP is required. Workflow step ID is null for OTP prefix " + otpRequiredPrefix
            );
        }

        // For a step-independent portfolio the key's step part stays null, which differs from the
        // -1 used by the password keys.
        Long stepId = null;
        if (BeanMapper.isNotTrue(workflPortfolio.getStepIndependent()) && workflPfStep != null) {
            stepId = workflPfStep.getId();
        }
        String otpRequiredStepKey =
            CacheMap.buildKey(otpRequiredPrefix, workflPortfolio.getId(), stepId);
        CacheMap<String, AccessState> accessState = accessStateCache();
        boolean otpEntered = false;
        // With a previous record: a cached FALSE returns false without a database read; otherwise
        // a missing or empty sent OTP returns false and leaves the record unchanged; only when an
        // OTP is present does the code fall through and re-read the requirement.
        if (accessState.find(otpRequiredStepKey).isPresent()) {
            AccessState lastAccessState = accessState.get(otpRequiredStepKey);
            Boolean lastOtpRequired = lastAccessState.getRequired();

            // Shortcut: cached as not required.
            if (Boolean.FALSE.equals(lastOtpRequired)) {
                return false;
            }

            // Reads the sent slot (sentOtp true), the same one written by setStepAccessOtpSent and
            // setSigApprovalOtpSent.
            String userEnteredOtp = getOtp(otpRequiredPrefix, true, workflPortfolio.getId(), stepId);
            if (!StringUtils.isNotEmpty(userEnteredOtp)) {
                // Shortcut: no OTP in the session.
                return false;
            }
        }

        Long otpRequired = null;
        // A step-independent call with a null step has no step requirement to read.
        if (workflPfStep == null) {
            otpRequired = null;
        } else if (otpRequiredPrefix.equals("otpWorkflowStepAccess")) {
            otpRequired =
                DaoFactory
                    .getDao(StepRequirementDao.class)
                    .getStepAccessRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
        } else if (otpRequiredPrefix.equals("otpSigApproval")) {
            otpRequired =
                DaoFactory
                    .getDao(StepRequirementDao.class)
                    .getSigApprovalRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
        } else {
            // Reached only with a non-null step, so an unknown prefix is not rejected when the
            // step is null.
            throw new PortalException("Cannot check whether OTP is required. Unknown OTP required prefix "
                + otpRequiredPrefix);
        }

        // E.g. requirement 2 with sent OTP "x" stored gives true; requirement 5 or null leaves
        // otpEntered false.
        if (otpRequired != null && (otpRequired.intValue() == 2 || otpRequired.intValue() == 3)) {
            String userEnteredOtp = getOtp(otpRequiredPrefix, true, workflPortfolio.getId(), stepId);
            if (StringUtils.isNotEmpty(userEnteredOtp)) {
                otpEntered = true;
            } else {
                otpEntered = false;
            }
        }

        AccessState state = new AccessState();
        // Required mirrors the 2-or-3 test, so after a lookup returning 1 the next call hits the
        // FALSE shortcut and skips the database until clearAccessState removes the key.
        state.setRequired(
            Boolean.valueOf(otpRequired != null && (otpRequired.intValue() == 2 || otpRequired.intValue() == 3))
        );
        // The record keeps the real step id even when the key was built with a null step for a
        // step-independent portfolio.
        state.setPortfolioId(workflPortfolio.getId());
        // The step id stays null when no step is given.
        state.setStepId(workflPfStep != null ? workflPfStep.getId() : null);
        accessState.put(otpRequiredStepKey, state);

        return otpEntered;
    }

    // Override interface
    @Override
    public boolean isPasswordStepAccessRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException {
        return isPasswordRequired("passwordWorkflowStepAccess", workflPortfolio, workflPfStep);
    }

    // Override interface
    @Override
    public void clearPasswordStepAccess(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep) {
        // Builds the same key as isPasswordRequired, using -1 unless the portfolio is
        // step-dependent and a step is given. It stores FALSE, so the next password check returns
        // false from the cache. workflPortfolio must be non-null.
        Long stepId = -1L;
        if (!BeanMapper.isTrue(workflPortfolio.getStepIndependent())) {
            if (workflPfStep != null) {
                stepId = workflPfStep.getId();
            }
        }

        String passwordRequiredStepKey =
            CacheMap.buildKey("passwordWorkflowStepAccess", workflPortfolio.getId(), stepId);
        CacheMap<String, Boolean> accessState = passwordCache();
        Boolean passwordAuthenticated = Boolean.FALSE;
        accessState.put(passwordRequiredStepKey, passwordAuthenticated);
    }

    // Override interface
    @Override
    public boolean isPasswordSigApprovalRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException {
        return isPasswordRequired("passwordSigApproval", workflPortfolio, workflPfStep);
    }

    // Override interface
    @Override
    public void clearPasswordSigApproval(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep) {
        Long stepId = -1L;
        if (!BeanMapper.isTrue(workflPortfolio.getStepIndependent())) {
            if (workflPfStep != null) {
                stepId = workflPfStep.getId();
            }
        }
        // Same key rule as clearPasswordStepAccess, with the sig-approval prefix.
        String passwordRequiredStepKey =
            CacheMap.buildKey("passwordSigApproval", workflPortfolio.getId(), stepId);
        CacheMap<String, Boolean> accessState = passwordCache();
        Boolean passwordAuthenticated = Boolean.FALSE;
        accessState.put(passwordRequiredStepKey, passwordAuthenticated);
    }

    /**
     * Answers from the Boolean cache when the key is present; otherwise reads the requirement,
     * treats only value 5 as required and caches that outcome, so the database is read at most
     * once per key until the entry is cleared or overwritten.
     */
    private final boolean isPasswordRequired(
        final String passwordRequiredPrefix,
        final WorkflPortfolio workflPortfolio,
        final WorkflPfStep workflPfStep
    )
        throws SQLException, PortalException {
        if (workflPortfolio == null) {
            throw new PortalException(
                "Cannot check whether password authentication is required. Portfolio is null for password prefix " +
                    passwordRequiredPrefix
            );
        }

        if (BeanMapper.isNotTrue(workflPortfolio.getStepIndependent()) && workflPfStep == null) {
            throw new PortalException(
                "Cannot check whether password authentication is required. Workflow step ID is null for password prefix "
                    + passwordRequiredPrefix
            );
        }

        // E.g. step-independent portfolio 7 gives the key parts ("passwordSigApproval", 7, -1)
        // whatever step is passed; step-dependent portfolio 7 with step 12 gives (…, 7, 12).
        String passwordRequiredStepKey;
        if (!BeanMapper.isTrue(workflPortfolio.getStepIndependent()) && workflPfStep != null) {
            passwordRequiredStepKey =
                CacheMap.buildKey(passwordRequiredPrefix, workflPortfolio.getId(), workflPfStep.getId());
        } else {
            passwordRequiredStepKey =
                CacheMap.buildKey(passwordRequiredPrefix, workflPortfolio.getId(), Long.valueOf(-1L));
        }

        CacheMap<String, Boolean> accessState = passwordCache();
        // Any cached value wins, including a FALSE written by a clear method.
        if (accessState.find(passwordRequiredStepKey).isPresent()) {
            return BeanMapper.isTrue(accessState.get(passwordRequiredStepKey));
        }

        Long passwordRequired = null;
        // A step-independent call with a null step has no step requirement to read.
        if (workflPfStep == null) {
            passwordRequired = null;
        } else if (passwordRequiredPrefix.equals("passwordWorkflowStepAccess")) {
            passwordRequired =
                DaoFactory
                    .getDao(StepRequirementDao.class)
                    .getStepAccessRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
        } else if (passwordRequiredPrefix.equals("passwordSigApproval")) {
            passwordRequired =
                DaoFactory
                    .getDao(StepRequirementDao.class)
                    .getSigApprovalRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
        } else {
            // As in the OTP check, reached only with a non-null step.
            throw new PortalException("Cannot check whether password is required. Unknown password required prefix "
                + passwordRequiredPrefix);
        }

        boolean otpRequired = false;
        // Null, whether from no step or no requirement value, yields false, and that false is
        // cached as well.
        if (passwordRequired != null && passwordRequired.intValue() == 5) {
            otpRequired = true;
        }

        accessState.put(passwordRequiredStepKey, otpRequired);
        return otpRequired;
    }

    // Override interface
    @Override
    public boolean isEidStepAccessRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException {
        return isEidRequired("eidWorkflowStepAccess", workflPortfolio, workflPfStep);
    }

    // Override interface
    @Override
    public void clearEidStepAccess(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep) {
        // Key always uses the step id, so both arguments must be non-null; FALSE goes into the
        // Boolean cache shared with the password flags, under the key isEidRequired reads.
        String eidRequiredStepKey =
            CacheMap.buildKey("eidWorkflowStepAccess", workflPortfolio.getId(), workflPfStep.getId());
        CacheMap<String, Boolean> accessState = passwordCache();
        Boolean eidAuthenticated = Boolean.FALSE;
        accessState.put(eidRequiredStepKey, eidAuthenticated);
    }

    // Override interface
    @Override
    public boolean isEidSigApprovalRequired(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep)
        throws SQLException, PortalException {
        return isEidRequired("eidSigApproval", workflPortfolio, workflPfStep);
    }

    // Override interface
    @Override
    public void clearEidSigApproval(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep) {
        // Same as clearEidStepAccess with the sig-approval prefix.
        String eidRequiredStepKey =
            CacheMap.buildKey("eidSigApproval", workflPortfolio.getId(), workflPfStep.getId());
        CacheMap<String, Boolean> accessState = passwordCache();
        Boolean eidAuthenticated = Boolean.FALSE;
        accessState.put(eidRequiredStepKey, eidAuthenticated);
    }

    /**
     * Unlike the OTP and password checks, this always needs a step, even for step-independent
     * portfolios; it caches a Boolean that is true only for requirement 6 or 7.
     */
    private final boolean isEidRequired(
        final String eidRequiredPrefix,
        final WorkflPortfolio workflPortfolio,
        final WorkflPfStep workflPfStep
    )
        throws SQLException, PortalException {
        if (workflPortfolio == null) {
            throw new PortalException(
                "Cannot check whether eID authentication is required. Portfolio is null for eID prefix "
                    + eidRequiredPrefix
            );
        }

        if (workflPfStep == null) {
            throw new PortalException(
                "Cannot check whether eID authentication is required. Workflow step ID is null for eID prefix "
                    + eidRequiredPrefix
            );
        }

        // Key uses the real step id regardless of the step-independent flag.
        String eidRequiredStepKey =
            CacheMap.buildKey(eidRequiredPrefix, workflPortfolio.getId(), workflPfStep.getId());
        CacheMap<String, Boolean> accessState = passwordCache();
        if (accessState.find(eidRequiredStepKey).isPresent()) {
            return BeanMapper.isTrue(accessState.get(eidRequiredStepKey));
        }

        Long eidRequired = null;
        if (eidRequiredPrefix.equals("eidWorkflowStepAccess")) {
            eidRequired =
                DaoFactory.getDao(StepRequirementDao.class)
                    .getStepAccessRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
        } else if (eidRequiredPrefix.equals("eidSigApproval")) {
            eidRequired =
                DaoFactory.getDao(StepRequirementDao.class)
                    .getSigApprovalRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
        } else {
            throw new PortalException("Cannot check whether eID is required. Unknown eID required prefix "
                + eidRequiredPrefix);
        }

        boolean eidRequestRequired = false;
        // E.g. requirement 7 caches and returns true; requirement 2 caches false, so later calls
        // skip the database.
        if (eidRequired != null && (eidRequired.intValue() == 6 || eidRequired.intValue() == 7)) {
            eidRequestRequired = true;
        }

        accessState.put(eidRequiredStepKey, eidRequestRequired);
        return eidRequestRequired;
    }

    /**
     * Returns null when nothing is stored; the step part is whatever the caller passes, with no -1
     * or null substitution.
     */
    private final EidAbortListener getEidResponse(
        final String eidResponsePrefix, Long portfolioId, Long stepId
    ) {
        String eidResponseStepKey = CacheMap.buildKey(eidResponsePrefix, portfolioId, stepId);
        Optional<EidAbortListener> optionalEidResponse =
            eidCache().find(eidResponseStepKey);
        if (optionalEidResponse.isPresent()) {
            EidAbortListener eidResponse = optionalEidResponse.get();
            return eidResponse;
        }
        return null;
    }

    private final void setEidResponse(
        final String eidResponsePrefix, EidAbortListener eidResponse, Long portfolioId, Long stepId
    ) {
        // Read only to log a warning; the put below replaces any earlier response.
        EidAbortListener previousEidResponse = getEidResponse(eidResponsePrefix, portfolioId, stepId);
        if (previousEidResponse != null) {
            Log.warn(
                "There is already an eID response in the session for eID purpose "
                    + eidResponsePrefix
            );
        }

        String eidResponseStepKey = CacheMap.buildKey(eidResponsePrefix, portfolioId, stepId);
        eidCache().put(eidResponseStepKey, eidResponse);
    }

    // Override interface
    @Override
    public EidAbortListener getEidResponseForStepAccess(Long portfolioId, Long stepId) {
        return getEidResponse("eidWorkflowStepAccess", portfolioId, stepId);
    }

    // Override interface
    @Override
    public EidAbortListener getEidResponseForSigApproval(Long portfolioId, Long stepId) {
        return getEidResponse("eidSigApproval", portfolioId, stepId);
    }

    // Override interface
    @Override
    public void setEidResponseForStepAccess(EidAbortListener eidResponse, Long portfolioId, Long stepId) {
        setEidResponse("eidWorkflowStepAccess", eidResponse, portfolioId, stepId);
    }

    // Override interface
    @Override
    public void setEidResponseForSigApproval(EidAbortListener eidResponse, Long portfolioId, Long stepId) {
        setEidResponse("eidSigApproval", eidResponse, portfolioId, stepId);
    }

    @Override
    public void clearAccessState(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep) {
        Long portfolioId = workflPortfolio.getId();
        // -1 matches the password keys. The OTP keys built in isOtpRequired use a null step for
        // step-independent portfolios, and the eID flags use the real step when one is given.
        Long stepId = -1L;
        Long otpStepId = null;
        if (BeanMapper.isNotTrue(workflPortfolio.getStepIndependent()) && workflPfStep != null) {
            stepId = workflPfStep.getId();
            otpStepId = stepId;
        }
        // E.g. step-independent portfolio 7 with step 12: password keys and eID response keys use
        // -1, OTP keys null, and eID flag keys 12.
        Long eidStepId = workflPfStep != null ? workflPfStep.getId() : stepId;
        CacheMap<String, String> otpCache = otpCache();
        // OTPs
        otpCache.removeEntry(CacheMap.buildKey("otpWorkflowStepAccess", portfolioId, otpStepId));
        otpCache.removeEntry(CacheMap.buildKey("otpWorkflowStepAccess", Boolean.FALSE, portfolioId, otpStepId));
        otpCache.removeEntry(CacheMap.buildKey("otpWorkflowStepAccess", Boolean.TRUE, portfolioId, otpStepId));
        otpCache.removeEntry(CacheMap.buildKey("otpSigApproval", portfolioId, otpStepId));
        otpCache.removeEntry(CacheMap.buildKey("otpSigApproval", Boolean.FALSE, portfolioId, otpStepId));
        otpCache.removeEntry(CacheMap.buildKey("otpSigApproval", Boolean.TRUE, portfolioId, otpStepId));

        // Passwords
        CacheMap<String, Boolean> passwordCache = passwordCache();
        // Same step rule as isPasswordRequired, so these match the keys it caches.
        passwordCache.removeEntry(CacheMap.buildKey("passwordWorkflowStepAccess", portfolioId, stepId));
        passwordCache.removeEntry(CacheMap.buildKey("passwordSigApproval", portfolioId, stepId));

        // eIDs
        passwordCache.removeEntry(CacheMap.buildKey("eidWorkflowStepAccess", portfolioId, eidStepId));
        passwordCache.removeEntry(CacheMap.buildKey("eidSigApproval", portfolioId, eidStepId));

        // eID responses
        CacheMap<String, EidAbortListener> eidCache = eidCache();
        // Response keys here use the password-style step part, not the step the caller passed to
        // setEidResponse.
        eidCache.removeEntry(CacheMap.buildKey("eidWorkflowStepAccess", portfolioId, stepId));
        eidCache.removeEntry(CacheMap.buildKey("eidSigApproval", portfolioId, stepId));

        // Access states
        CacheMap<String, AccessState> accessStateCache = accessStateCache();
        // Only the two OTP prefixes have AccessState entries, built with the same null-or-step
        // rule as isOtpRequired.
        accessStateCache.removeEntry(CacheMap.buildKey("otpWorkflowStepAccess", portfolioId, otpStepId));
        accessStateCache.removeEntry(CacheMap.buildKey("otpSigApproval", portfolioId, otpStepId));
    }

    @Override
    public String getStepAccessOtp(Long portfolioId, Long stepId) {
        return getOtp("otpWorkflowStepAccess", false, portfolioId, stepId);
    }

    @Override
    public String getSigApprovalOtp(Long portfolioId, Long stepId) {
        return getOtp("otpSigApproval", false, portfolioId, stepId);
    }

    @Override
    public String getStepAccessOtpSent(Long portfolioId, Long stepId) {
        return getOtp("otpWorkflowStepAccess", true, portfolioId, stepId);
    }

    @Override
    public String getSigApprovalOtpSent(Long portfolioId, Long stepId) {
        return getOtp("otpSigApproval", true, portfolioId, stepId);
    }

    /**
     * The sent flag is part of the key, so entered (false) and sent (true) OTPs for the same step
     * are separate slots. isOtpRequired reads with a null step for step-independent portfolios, so
     * an OTP sent for such a portfolio must be stored with a null step for the check to see it.
     */
    private final String getOtp(
        final String otpPrefix, boolean sentOtp, Long portfolioId, Long stepId
    ) {
        String otpCacheKey = CacheMap.buildKey(otpPrefix, Boolean.valueOf(sentOtp), portfolioId, stepId);
        Optional<String> otpOptional = otpCache().find(otpCacheKey);
        return otpOptional.orElse(null);
    }

    @Override
    public void setStepAccessOtp(String otp, Long portfolioId, Long stepId) {
        setOtp("otpWorkflowStepAccess", false, otp, portfolioId, stepId);
    }

    @Override
    public void setSigApprovalOtp(String otp, Long portfolioId, Long stepId) {
        setOtp("otpSigApproval", false, otp, portfolioId, stepId);
    }

    @Override
    public void setStepAccessOtpSent(String otp, Long portfolioId, Long stepId) {
        setOtp("otpWorkflowStepAccess", true, otp, portfolioId, stepId);
    }

    @Override
    public void setSigApprovalOtpSent(String otp, Long portfolioId, Long stepId) {
        setOtp("otpSigApproval", true, otp, portfolioId, stepId);
    }

    private final void setOtp(
        final String otpPrefix, boolean sentOtp, String otp, Long portfolioId, Long stepId
    ) {
        // Only triggers a warning; the put below overwrites the earlier OTP.
        String previousOtp = getOtp(otpPrefix, sentOtp, portfolioId, stepId);
        if (previousOtp != null) {
            Log.warn("There is already an OTP in the session for OTP purpose " + otpPrefix);
        }

        String otpCacheKey = CacheMap.buildKey(otpPrefix, Boolean.valueOf(sentOtp), portfolioId, stepId);
        otpCache().put(otpCacheKey, otp);
    }

    /**
     * Returns true when either the step-access or the sig-approval requirement equals 3;
     * workflPfStep must be non-null, and the session caches are not used.
     */
    @Override
    public boolean isSameSignerRequired(WorkflPfStep workflPfStep) {
        boolean sameSignerRequired = false;

        try {
            Long otpRequired =
                DaoFactory
                    .getDao(StepRequirementDao.class)
                    .getStepAccessRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
            if (otpRequired != null && otpRequired.intValue() == 3) {
                sameSignerRequired = true;
            }
        } catch (SQLException exception) {
            // A failed lookup is logged and counts as not 3, and the second lookup still runs.
            Log.error(exception);
        }

        try {
            Long otpRequired =
                DaoFactory
                    .getDao(StepRequirementDao.class)
                    .getSigApprovalRequirement(workflPfStep.getWorkflowStepId(), dbConnection);
            if (otpRequired != null && otpRequired.intValue() == 3) {
                sameSignerRequired = true;
            }
        } catch (SQLException exception) {
            Log.error(exception);
        }

        return sameSignerRequired;
    }
}
