/*
 * A portfolio view that renders a preview from fixed sample content rather than a stored
 * portfolio. Only the internal path builds items; the public path returns an empty map. getStatus
 * asks for login whenever the caller is not logged in. buildPreviewItems reads the owner's view
 * settings and appends typed item maps in a fixed order: title, note, general info, signatories,
 * actions, then an optional login action. It returns them under the "items" key.
 */
package welroren.secsignerext;

import welroren.secsignersigg.DbContext;

import welroren.secsignersigg.RequestContext;
import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PortfolioPreviewView extends PortfolioViewBase {
	public PortfolioPreviewView() {
		this.viewCategory = ViewType.PORTFOLIO_VIEW;
		this.viewKind = ViewVersion.PREVIEW;
	}

	@Override
	public Map<String, Object> getPublicItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appContext, DbContext sessionCtx, Connection conn) {
		// Public callers get a fresh empty map with no "items" key at all.
		return new HashMap<>();
	}

	@Override
	public Map<String, Object> getInternalItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appContext, DbContext sessionCtx, Connection conn) {
		// This passes true, so the internal view settings are the ones read.
		return buildPreviewItems(emailAssetStore, locale, ownerId, appContext, sessionCtx, conn, true);
	}

	@Override
	public ViewAvailability getStatus(boolean isLoggedIn, Connection conn) {
		// Only the login state decides the result; the connection is not used.
		if (isLoggedIn) {
			return ViewAvailability.AVAILABLE;
		}

		return ViewAvailability.REQUIRES_LOGIN;
	}

	@Override
	public boolean isUnavailable(Connection conn) {
		// The preview is never reported unavailable, whatever the connection holds.
		return false;
	}

	private final Map<String, Object> buildPreviewItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appCtx, DbContext sessionCtx, Connection conn, boolean isLoggedIn) {
		ViewSettingConfigService settingConfigService = new ViewSettingConfigService(appCtx, sessionCtx);
		ViewDataLoader viewDataLoader = new ViewDataLoader(appCtx, sessionCtx);

		try {
			// This chooses which view settings apply; with the true passed from getInternalItems,
			// the internal view is used.
			ViewSettingKind kind = isLoggedIn ? ViewSettingKind.QRCODE_INTERNAL_VIEW : ViewSettingKind.QRCODE_PUBLIC_VIEW;
			ViewSettings settings = settingConfigService.getSettings(kind, ownerId, conn);
			Map<String, Object> vars = new HashMap<>();
			List<Map<String, Object>> items = new ArrayList<>();

			// The title is added before any setting is checked, so a successful result always
			// contains at least this item.
			addPreviewTitle(items, emailAssetStore, locale);

			if (settings.getNote().isPresent()) {
				addNote(items, settings.getNote().get());
			}

			if (settings.isGeneralInfo()) {
				addPreviewGeneralInfo(items, emailAssetStore, locale);
			}

			if (settings.isSignatories()) {
				items.add(createPreviewSignatories(emailAssetStore, locale));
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

	private final void addPreviewTitle(List<Map<String, Object>> items, EmailAssetStore emailAssetStore, Locale locale) {
		Map<String, Object> titleItem = new HashMap<>();
		titleItem.put("type", "title");
		titleItem.put("title", emailAssetStore.text("90002340", locale));
		items.add(titleItem);
	}

	private final void addPreviewGeneralInfo(List<Map<String, Object>> items, EmailAssetStore emailAssetStore, Locale locale) {
		Map<String, Object> infoItem = new HashMap<>();
		infoItem.put("type", "general_info");
		infoItem.put("title", emailAssetStore.text("90002340", locale));
		// The finished date is the current time and the started date comes from
		// DateFormatter.daysAgo(1), so both are computed anew on each call.
		infoItem.put("started_date", DateFormatter.format(DateFormatter.daysAgo(1), locale));
		// The status is fixed to FINISHED; both its enum name and its translated message are
		// stored.
		infoItem.put("status", PortfolioStatusType.FINISHED.name());
		infoItem.put("status_translated", emailAssetStore.text(PortfolioStatusType.FINISHED.getMessageKey(), locale));
		infoItem.put("finished_date", DateFormatter.format(new Date(), locale));
		items.add(infoItem);
	}

	private final void addActions(List<Map<String, Object>> items, ViewSettings settings) throws ViewException {
		List<Map<String, Object>> actions = new ArrayList<>();

		if (settings.isDownload()) {
			actions.add(createAction("download_portfolio", "link", getRootPath()));
		}

		if (settings.isShare()) {
			actions.add(createAction("share_link", null, null));
		}

		// The actions item is added only when at least one action is enabled, so it never carries
		// an empty list.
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

		// The key and value are stored only when both are non-null, so share_link carries nothing
		// but its type.
		if (key != null && value != null) {
			action.put(key, value);
		}

		return action;
	}

	private final String getRootPath() throws ViewException {
		return "/";
	}

	private final Map<String, Object> createPreviewSignatories(EmailAssetStore emailAssetStore, Locale locale) {
		List<SignatoryView> signatories = new ArrayList<>();

		// One sample signatory is built from localized texts, the PROCESSED state and
		// Instant.now() wrapped in an Optional.
		signatories.add(new SignatoryView(
			emailAssetStore.text("90002341", locale),
			new SignerType(3),
			SignatoryState.PROCESSED,
			emailAssetStore.text("90002342", locale),
			Collections.singletonList("70000235"),
			Optional.of(Instant.now()),
			Optional.empty())
		);

		Map<String, Object> signatoriesItem = new HashMap<>();
		// Each signatory is converted to a display map for the given locale before it is stored.
		signatoriesItem.put("signatories", signatories.stream()
					.map(s -> s.toDisplayMap(emailAssetStore, locale))
					.collect(Collectors.toList()));
		signatoriesItem.put("type", "signatories");

		return signatoriesItem;
	}
}
