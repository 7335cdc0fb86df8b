package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.PFViewSettings;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.Module;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.Scope;
import welroren.secsignersigg.Service;

/**
 * The orgs' view settings (PFViewSettings, one per org and kind).
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class ViewSettingConfigService extends BaseDao<PFViewSettings> {

	/**
	 * The service of the current request, as the services are resolved.
	 */
	public ViewSettingConfigService() {
		// The contexts are read once here, so the instance stays bound to the request it was built
		// in.
		this(RequestContext.current(), DbContext.current());
	}

	public ViewSettingConfigService(RequestContext requestContext, DbContext dbContext) {
		super(requestContext, dbContext);
	}

	@Override
	protected PFViewSettings newEntity() {
		return new PFViewSettings();
	}

	/**
	 * The org's settings of the kind; settings that enable nothing if the org has none.
	 */
	public ViewSettings getSettings(ViewSettingKind kind, Long orgId, Connection connection) throws SQLException {
		PFViewSettings pattern = new PFViewSettings();
		pattern.setOrgId(orgId);
		// The enum constant's name is stored, so renaming a ReferenceType constant stops existing
		// rows from matching.
		pattern.setReference(kind.getReference().name());
		pattern.setViewType(kind.getViewType());
		List<PFViewSettings> found = find(pattern, connection);
		// With several matching rows, the first in find's order wins. With none, a fresh, unsaved
		// PFViewSettings is returned.
		return found.isEmpty() ? new PFViewSettings() : found.get(0);
	}
}
