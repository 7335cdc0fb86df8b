/*
 * Keeps workflow presets in memory; newEntity supplies an empty WorkflowPreset to the base
 * repository.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowPreset;

public class WorkflowPresetProvider2 extends AbstractInMemoryRepository<WorkflowPreset> implements WorkflowPresetService{

	@Override
	protected WorkflowPreset newEntity() {
		return new WorkflowPreset();
	}

}
