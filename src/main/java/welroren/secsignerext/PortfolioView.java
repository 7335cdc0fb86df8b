/*
 * A portfolio view built from a stored portfolio, identified through a parameters map that the
 * constructors fill. buildViewItems loads the owner's view settings and the portfolio, then
 * appends typed item maps in order: revocation warnings, title, note, general info, signatories,
 * actions and an optional login action. getStatus and isUnavailable decide whether the view may be
 * shown. isUnavailable does this partly by matching the stored transaction id against the
 * parameter. downloadPortfolio checks the download setting, reads zip options for the caller's
 * login state from the workflow configuration, and builds the file content.
 */
package welroren.secsignerext;

import welroren.secsignersigg.DbContext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.PortfolioNameBo;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.DaoFactory;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.PortfolioStepBo;
import welroren.secsignersigg.ProfileFactory;
import welroren.secsignersigg.ServiceLocator;
import welroren.secsignersigg.WorkflDocumentDao2;
import welroren.secsignersigg.WorkflowConfigService;
import welroren.secsignersigg.WorkflowHistoryQuery;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioView extends PortfolioViewBase {
	public PortfolioView() {
		this.viewCategory = ViewType.PORTFOLIO_VIEW;
		this.viewKind = ViewVersion.V1;
	}

	/**
	 * The given parameters map is kept as is; the private getters later read portfolio_id and
	 * portfolio_transaction_id from it.
	 */
	public PortfolioView(ViewContext viewSettings, Long ownerId, ViewVersion viewKind, Map<String, Object> parameters) {
		this.viewSettings = viewSettings;
		this.ownerId = ownerId;
		this.viewCategory = ViewType.PORTFOLIO_VIEW;
		this.viewKind = viewKind;
		this.parameters = parameters;
	}

	/**
	 * The identifiers are packed into a new HashMap under the keys that the getters and
	 * downloadPortfolio read back; null arguments are stored as null entries.
	 */
	public PortfolioView(Long ownerId, Long portfolioId, String portfolioTransactionId, Long workstepId, Long workstepSignerId, String externalSecret) {
		// A new ViewContext is created here, and its string form later becomes the path segment of
		// the download URL.
		this.viewSettings = ViewContext.create();
		this.ownerId = ownerId;
		this.viewCategory = ViewType.PORTFOLIO_VIEW;
		this.viewKind = ViewVersion.V1;

		Map<String, Object> parameters = new HashMap<>();
		parameters.put("portfolio_id", portfolioId);
		parameters.put("portfolio_transaction_id", portfolioTransactionId);
		parameters.put("workstep_id", workstepId);
		parameters.put("workstep_signer_id", workstepSignerId);
		parameters.put("external_secret", externalSecret);

		this.parameters = parameters;
	}

	private final Long getPortfolioId() throws ViewException {
		return getLongParameter("portfolio_id");
	}

	private final String getPortfolioTransactionId() throws ViewException {
		return getStringParameter("portfolio_transaction_id");
	}

	@Override
	public Map<String, Object> getPublicItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appContext, DbContext sessionCtx, Connection conn) {
		// Public callers use the same builder with false, so the public view settings apply and a
		// login action may be added.
		return buildViewItems(emailAssetStore, locale, ownerId, appContext, sessionCtx, conn, false);
	}

	@Override
	public Map<String, Object> getInternalItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appContext, DbContext sessionCtx, Connection conn) {
		return buildViewItems(emailAssetStore, locale, ownerId, appContext, sessionCtx, conn, true);
	}

	@Override
	public ViewAvailability getStatus(boolean isLoggedIn, Connection conn) {
		// Logged-in callers are checked against the internal view settings and all others against
		// the public ones.
		ViewSettingKind kind = isLoggedIn ? ViewSettingKind.QRCODE_INTERNAL_VIEW : ViewSettingKind.QRCODE_PUBLIC_VIEW;
		ViewSettingConfigService settingConfigService = DaoFactory.getDao(ViewSettingConfigService.class);

		try {
			ViewSettings settings = settingConfigService.getSettings(kind, ownerId, conn);

			return resolveStatus(isLoggedIn, settings.isEnabled());
		} catch (Exception e) {
			Log.error(e, "Retrieving ViewSettingConfig failed.");
			return ViewAvailability.REQUIRES_LOGIN;
		}
	}

	/**
	 * An enabled view is always available; a disabled view asks logged-in callers for
	 * configuration and others for login. For example, isLoggedIn=false with enabled=false gives
	 * REQUIRES_LOGIN.
	 */
	private final ViewAvailability resolveStatus(boolean isLoggedIn, boolean enabled) {
		if (enabled) {
			return ViewAvailability.AVAILABLE;
		} else if (isLoggedIn) {
			return ViewAvailability.REQUIRES_CONFIGURATION;
		} else {
			return ViewAvailability.REQUIRES_LOGIN;
		}
	}

	private final Map<String, Object> buildViewItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appCtx, DbContext sessionCtx, Connection conn, boolean isLoggedIn) {
		PortfolioNameBo portfolioDao = new PortfolioNameBo(appCtx, sessionCtx);
		WorkflowHistoryQuery historyService = new WorkflowHistoryQuery(appCtx, sessionCtx);
		ViewSettingConfigService settingConfigService = new ViewSettingConfigService(appCtx, sessionCtx);
		ViewDataLoader viewDataLoader = new ViewDataLoader(appCtx, sessionCtx);
		WorkflowConfigService configLoader = DaoFactory.getDao(WorkflowConfigService.class);

		try {
			ViewSettingKind kind = isLoggedIn ? ViewSettingKind.QRCODE_INTERNAL_VIEW : ViewSettingKind.QRCODE_PUBLIC_VIEW;
			ViewSettings settings = settingConfigService.getSettings(kind, ownerId, conn);
			// The portfolio is looked up by the portfolio_id parameter; a null result makes the
			// next step throw, which ends in the RuntimeException below.
			WorkflPortfolio portfolio = portfolioDao.findById(getPortfolioId(), conn);
			Map<String, Object> vars = new HashMap<>();
			List<Map<String, Object>> items = new ArrayList<>();

			// Revocation warnings lead the list, ahead of the title.
			addRevocationWarnings(portfolio, items, locale, appCtx, emailAssetStore, conn);

			addTitle(items, portfolio);

			if (settings.getNote().isPresent()) {
				addNote(items, settings.getNote().get());
			}

			if (settings.isGeneralInfo()) {
				addGeneralInfo(items, portfolio, historyService, conn, emailAssetStore, locale);
			}

			if (settings.isSignatories()) {
				items.add(createSignatories(portfolio, conn, appCtx, sessionCtx, emailAssetStore, locale));
			}

			if (settings.isActions()) {
				addActions(items, settings);
			}

			// A public caller is offered a login action only when the internal view is enabled for
			// the same owner, which needs a second settings lookup.
			if (!isLoggedIn) {
				ViewSettings intrnlSettings = settingConfigService.getSettings(ViewSettingKind.QRCODE_INTERNAL_VIEW, ownerId, conn);

				if (intrnlSettings.isEnabled()) {
					addLoginAction(items);
				}
			}

			vars.put("items", items);

			return vars;
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving data for portfolio", e);
		}
	}

	/**
	 * Builds one revocation sentence by filling the localized message for the document type with
	 * three values in order. These are the escaped name in strong tags, the formatted revocation
	 * date and the full name of the revoking user.
	 */
	private final String formatRevocationMessage(WorkflDocument document, Locale locale, EmailAssetStore emailAssetStore, RequestContext appCtx) {
		try {
			// Escaping keeps markup in a document name out of the surrounding HTML; a null name
			// yields the text "null" inside the tags through string concatenation.
			String formattedName = "<strong>" + escapeHtml(document.getName()) + "</strong>";
			String revocationDate = DateFormatter.format(document.getRevocationDate(), locale);
			String owner = ServiceLocator.getInstance().getUserService().getFullName(document.getRevokedBy());
			String message = emailAssetStore.text(DocumentTypeResolver.resolve(document.getDocumentType()).getMessageKey(), locale);

			// The localized text is used as a format pattern, so its placeholders have to match
			// the three arguments in this order.
			return String.format(message, formattedName, revocationDate, owner);
		} catch (SQLException | PortalException | ConfigException e) {
			Log.error(e, "Error during formatting revocation message.");
			return "Revocation message could not be loaded.";
		}
	}

	// the document name is placed inside HTML markup
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}

		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again. Example: a<b becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private final void addNote(List<Map<String, Object>> items, String note) {
		Map<String, Object> noteItem = new HashMap<>();
		noteItem.put("type", "note");
		noteItem.put("note", note);
		items.add(noteItem);
	}

	private final void addLoginAction(List<Map<String, Object>> items) {
		Map<String, Object> loginActionItem = new HashMap<>();
		loginActionItem.put("type", "login_action");
		items.add(loginActionItem);
	}

	private final void addTitle(List<Map<String, Object>> items, WorkflPortfolio portfolio) {
		Map<String, Object> titleItem = new HashMap<>();
		titleItem.put("type", "title");
		titleItem.put("title", portfolio.getName());
		items.add(titleItem);
	}

	/**
	 * status_type holds the lowercase name of the status type, so FINISHED becomes "finished".
	 * finished_date is left out when no matching history entry exists.
	 */
	private final void addGeneralInfo(List<Map<String, Object>> items, WorkflPortfolio portfolio, WorkflowHistoryQuery historyService, Connection conn, EmailAssetStore emailAssetStore, Locale locale) throws SQLException, ViewException, ConfigException {
		Map<String, Object> infoItem = new HashMap<>();
		infoItem.put("type", "general_info");
		infoItem.put("title", portfolio.getName());
		infoItem.put("started_date", DateFormatter.format(portfolio.getStartDate(), locale));

		// The portfolio's numeric status code selects the PortfolioStatus whose keys supply the
		// translated texts.
		PortfolioStatus status = PortfolioStatus.fromCode(portfolio.getStatus().intValue());
		infoItem.put("status_type", status.getType().name().toLowerCase());
		infoItem.put("status_translated", emailAssetStore.text(status.getMessageKey(), locale));
		infoItem.put("status_description_translated", emailAssetStore.text(status.getDescriptionKey(), locale));

		findFinishedDate(historyService, conn, locale).ifPresent(date -> infoItem.put("finished_date", date));

		items.add(infoItem);
	}

	/**
	 * Entries with a null status are compared as -1 and so never match. The first match, in the
	 * order the history query returns, is formatted for the locale.
	 */
	private final Optional<String> findFinishedDate(WorkflowHistoryQuery historyService, Connection conn, Locale locale) throws SQLException, ViewException, ConfigException {
		// the history entry with operation 3 gives the finished date
		return historyService.getHistory(getPortfolioId(), conn).stream()
			   .filter(entry -> 3L == (entry.getStatus() != null ? entry.getStatus().longValue() : -1L))
			   .map(BaseConfig::getDateCreated)
			   .map(date -> DateFormatter.format(date, locale))
			   .findFirst();
	}

	/**
	 * Collects the enabled actions; the download action carries its URL under "link", and the
	 * share action has no extra entry.
	 */
	private final void addActions(List<Map<String, Object>> items, ViewSettings settings) throws ViewException {
		List<Map<String, Object>> actions = new ArrayList<>();

		if (settings.isDownload()) {
			actions.add(createAction("download_portfolio", "link", getDownloadUrl()));
		}

		if (settings.isShare()) {
			actions.add(createAction("share_link", null, null));
		}

		// The actions item is added only when at least one action is enabled.
		if (!actions.isEmpty()) {
			Map<String, Object> actionsItem = new HashMap<>();
			actionsItem.put("type", "actions");
			actionsItem.put("actions", actions);
			items.add(actionsItem);
		}
	}

	private final Map<String, Object> createAction(String type, String key, Object value) {
		Map<String, Object> action = new HashMap<>();
		action.put("type", type);

		// Both the key and the value must be non-null for the extra entry to be stored; otherwise
		// only the type is kept.
		if (key != null && value != null) {
			action.put(key, value);
		}

		return action;
	}

	/**
	 * The view context's string form is inserted into the fixed REST path, so a context that
	 * prints as abc gives /rest/signatureportal/v1/QR/V1/abc/Download.
	 */
	private final String getDownloadUrl() {
		return String.format("/rest/signatureportal/v1/QR/V1/%s/Download", new Object[] { this.viewSettings.toString() });
	}

	/**
	 * Gathers signatories step by step, in the order getSteps returns them, and converts each one
	 * to a display map for the locale.
	 */
	private final Map<String, Object> createSignatories(WorkflPortfolio portfolio, Connection conn, RequestContext appCtx, DbContext sessionCtx, EmailAssetStore emailAssetStore, Locale locale) throws SQLException, ConfigException {
		PortfolioStepBo signatoryService = new PortfolioStepBo(appCtx, sessionCtx);
		ProfileFactory profileLookup = new ProfileFactory(appCtx, sessionCtx);
		WorkflowSignerService signerService = new WorkflowSignerService(appCtx, sessionCtx);

		List<WorkflPfStep> steps = signatoryService.getSteps(portfolio.getId(), conn);

		// The status is resolved once and shared by every step.
		PortfolioStatus status = PortfolioStatus.fromCode(portfolio.getStatus().intValue());

		List<SignatoryView> signatories = new ArrayList<>();
		for (WorkflPfStep step : steps) {
			signatories.addAll(loadStepSignatories(step, status, profileLookup, signerService, conn));
		}

		Map<String, Object> signatoriesItem = new HashMap<>();
		signatoriesItem.put("signatories", signatories.stream()
					.map(s -> s.toDisplayMap(emailAssetStore, locale))
					.collect(Collectors.toList()));
		signatoriesItem.put("type", "signatories");

		return signatoriesItem;
	}

	/**
	 * Adds one warning per revoked document of a supported type. When the portfolio status is not
	 * revoked, nothing is added and no documents are loaded.
	 */
	private final void addRevocationWarnings(WorkflPortfolio portfolio, List<Map<String, Object>> items, Locale locale, RequestContext appCtx, EmailAssetStore emailAssetStore, Connection conn) throws SQLException, ConfigException {
		if (!PortfolioStatusRules.isRevoked(portfolio.getStatus().intValue())) {
			return;
		}

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
		WorkflDocumentDao2 documentService = DaoFactory.getDao(WorkflDocumentDao2.class);

		List<WorkflDocument> documents = documentService.findDocuments(portfolio.getId(), false, conn);

		// The same localized title is reused for every warning.
		String defaultRevokedTitle = emailAssetStore.text("80002430", locale);

		documents.stream()
			.filter(document -> HtmlUtils.isSupportedDocumentType(document.getDocumentType()))
			.forEach(document -> {
				String documentBody = formatRevocationMessage(document, locale, emailAssetStore, appCtx);

				// A revocation comment counts only when it has non-blank text, so a null or
				// whitespace-only comment gives no footer.
				Optional<String> revokedDocTitle = Optional.ofNullable(document.getRevocationComment()).filter(s -> !s.trim().isEmpty());

				// The footer title is looked up only when a comment exists, so the two footer
				// entries are either both present or both absent.
				Optional<String> revokedTitle = revokedDocTitle.map(title -> emailAssetStore.text("80002421", locale));

				addWarning(items, defaultRevokedTitle, documentBody, revokedTitle, revokedDocTitle);
			});
	}

	/**
	 * The warning map always has type, title and body, plus one key for each present footer
	 * Optional.
	 */
	private final void addWarning(List<Map<String, Object>> items, String title, String body, Optional<String> footerTitle, Optional<String> footerText) {
		Map<String, Object> warningItem = new HashMap<>();
		warningItem.put("type", "warning");
		warningItem.put("title", title);
		warningItem.put("body", body);

		footerTitle.ifPresent(t -> warningItem.put("footer_title", t));
		footerText.ifPresent(t -> warningItem.put("footer_text", t));

		items.add(warningItem);
	}

	/**
	 * Loads the step's profile and its signers for the portfolio_id parameter, and lets
	 * SignatoryView.create turn them into signatories.
	 */
	private final List<SignatoryView> loadStepSignatories(WorkflPfStep step, PortfolioStatus status, ProfileFactory profileLookup, WorkflowSignerService signerService, Connection conn) {
		try {
			IdProfile profile = profileLookup.findById(step.getProfileId(), conn);
			List<WorkflStepSigner> signers = signerService.findSigners(getPortfolioId(), step.getId(), conn);
			return SignatoryView.create(step, profile, signers, status);
		} catch (SQLException | ViewException | ConfigException e) {
			// Checked failures are wrapped unchecked with the step id in the message, which aborts
			// the whole signatory build.
			throw new RuntimeException("Error processing workflow step: " + step.getId(), e);
		}
	}

	// returns true when the view settings do not permit downloads
	private final boolean isDownloadAllowed(boolean isLoggedIn, Connection conn) throws ConfigException {
		ViewSettingConfigService settingConfigService = DaoFactory.getDao(ViewSettingConfigService.class);
		ViewSettingKind kind = isLoggedIn ? ViewSettingKind.QRCODE_INTERNAL_VIEW : ViewSettingKind.QRCODE_PUBLIC_VIEW;

		try {
			// The setting is read for the caller's login state, because public and internal views
			// have separate download flags.
			ViewSettings settings = settingConfigService.getSettings(kind, ownerId, conn);
			return !settings.isDownload();
		} catch (Exception e) {
			Log.error(e, "Loading potfolio view settings config failed.");
			throw new ConfigException("Loading portfolio view settings config failed: " + e.getMessage(), e);
		}
	}

	@Override
	public Map<String, Object> downloadPortfolio(boolean isLoggedIn, Connection conn, RequestContext appCtx) throws ConfigException, PortalException {
		// A true result means downloads are not permitted for this login state, and the request
		// ends with ConfigException.
		if (isDownloadAllowed(isLoggedIn, conn)) {
			throw new ConfigException("Download not allowed.");
		}

		// Only logged-in downloads are recorded in the audit service.
		if (isLoggedIn) {
			ServiceLocator.getInstance().getAuditService().record("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio");
		}

		WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowCfgService().getConfig(ownerId);

		// Each option is read from the owner's workflow configuration under a key with an internal
		// or public suffix; the single-document zip value is the negation of its flag.
		boolean genZipForSingleDoc = !workflowConf.isEnabled(isLoggedIn ? "genzipforsingledoc_qr_code_internal" : "genzipforsingledoc_qr_code_public");
		boolean addVrfyReport = workflowConf.isEnabled(isLoggedIn ? "addvrfyreportinzip_qr_code_internal" : "addvrfyreportinzip_qr_code_public");
		boolean addProtocolInZip = workflowConf.isEnabled(isLoggedIn ? "addprotocolinzip_qr_code_internal" : "addprotocolinzip_qr_code_public");
		boolean addSignaturesInZip = workflowConf.isEnabled(isLoggedIn ? "addsignaturesinzip_qr_code_internal" : "addsignaturesinzip_qr_code_public");
		boolean addDocumentsInZip = workflowConf.isEnabled(isLoggedIn ? "adddocumentsinzip_qr_code_internal" : "adddocumentsinzip_qr_code_public");

		DownloadOptions downloadOptions = new DownloadOptions();
		downloadOptions.setIncludeDocuments(addDocumentsInZip);
		downloadOptions.setIncludeSignatures(addSignaturesInZip);
		downloadOptions.setIncludeVerifyReport(addVrfyReport);
		downloadOptions.setIncludeProtocol(addProtocolInZip);
		// The audit trail and certificates are always left out of this download.
		downloadOptions.setIncludeAuditTrail(false);
		downloadOptions.setIncludeCertificates(false);

		try {
			WorkflowSignerService workflowSignerService = DaoFactory.getDao(WorkflowSignerService.class);

			// The identifiers come from the parameters map, and the workstep signer id is first
			// resolved through WorkflowSignerService.
			FileContent fileContent = PortfolioDownloadBuilder.build(getLongParameter("portfolio_id"), getLongParameter("workstep_id"), workflowSignerService.resolveSignerId(getLongParameter("workstep_signer_id"), conn), downloadOptions, true, genZipForSingleDoc, new HashSet(), true, false, false, appCtx, conn);

			// This exception is thrown inside the try, so the caller receives it rewrapped as
			// "Download Portfolio failed: No documents to download."
			if (fileContent == null) {
				throw new ConfigException("No documents to download.");
			}

			Map<String, Object> downloadItem = new HashMap<>();
			downloadItem.put("download-portfolio", fileContent);
			return downloadItem;
		} catch (Exception e) {
			Log.error(e, "Retrieving Portfolio Download data failed.");
			throw new ConfigException("Download Portfolio failed: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isUnavailable(Connection conn) {
		try {
			PortfolioNameBo portfolioDao = DaoFactory.getDao(PortfolioNameBo.class);
			WorkflPortfolio portfolio = portfolioDao.findById(getPortfolioId(), conn);

			// A missing portfolio makes the view unavailable.
			if (portfolio == null) {
				Log.warn("Portfolio not found for ID: " + getPortfolioId());
				return true;
			}

			// The transaction id parameter has to equal the stored one. A null stored id throws
			// here and reaches the catch below, which also gives true.
			if (!portfolio.getTransactionId().equals(getPortfolioTransactionId())) {
				Log.warn("Transaction ID mismatch for portfolio ID: " + getPortfolioId());
				return true;
			}

			return false;
		} catch (Exception e) {
			Log.error(e, "Error while determining if PortfolioView is unavailable.");
			return true;
		}
	}
}
