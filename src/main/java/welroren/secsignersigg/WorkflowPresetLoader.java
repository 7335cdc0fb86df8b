package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Loads the workflow presets of an org that its workflow configuration allows.
 */
public final class WorkflowPresetLoader {

    private WorkflowPresetLoader() {
    }

    /**
     * The org's stored presets, read on a connection of their own, less those whose document type
     * the configuration disables.
     *
     * @throws ServiceStateException if the database cannot be read
     */
    public static List<WorkflowPreset> load(Long orgId, WorkflowConf conf) {
        // The pattern limits the search to the org's presets.
        WorkflowPreset pattern = new WorkflowPreset();
        pattern.setOrgId(orgId);
        // This is a connection of its own, closed once the list is built. The caller's connection
        // is never used.
        try (Connection connection = RequestContext.current().openConnection()) {
            // A preset without a document type is always kept.
            return OrgConfigInheritance.createRepository(WorkflowPreset.class).find(pattern, connection).stream()
                    .filter(p -> p.getDocTypeId() == null || conf.isDocTypeEnabled(p.getDocTypeId().intValue()))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            // The SQLException is wrapped unchecked, so loadByOrgId needs no throws clause.
            throw new ServiceStateException("Cannot read the workflow presets of org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
