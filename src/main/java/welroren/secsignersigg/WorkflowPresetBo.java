package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowPreset;

/**
 * <p>Loads a workflow preset for a user: one of the presets of his org he may start (see
 * {@link PresetService}), for workflows or direct signatures.
 */
public final class WorkflowPresetBo
{
	private WorkflowPresetBo()
	{
	}

	/**
	 * The preset with the id among those the session's user may start, or null if it is none of them
	 * and not required.
	 *
	 * @throws PortalException (400) if the id is no id, (401) without a user, (404) if the user may
	 *         start no preset with the id and it is required
	 */
	public static WorkflowPreset load(String presetId, boolean required, ApplicationSession session, RequestContext context, Connection connection)
			throws SQLException, ConfigException, PortalException
	{
		// The id is parsed before the login check, so a malformed id is reported (400) even when
		// no user is logged in.
		Long[] ids = IdParser.parseIds(new String[] { presetId });
		if (session == null || !session.isLoggedIn())
		{
			throw new PortalException("Workflow presets are started by logged-in users only.", 401);
		}
		PresetService presets = ServiceLocator.getInstance().getPresetService();
		// Plain workflow presets are searched before direct-signature ones, and the first preset
		// with the id is returned.
		for (boolean directSignature : new boolean[] { false, true })
		{
			for (WorkflowPreset preset : presets.getPresets(directSignature, Boolean.TRUE))
			{
				// Only a single parsed id can match. Any other count matches no preset.
				if (ids.length == 1 && ids[0].equals(preset.getId()))
				{
					return preset;
				}
			}
		}
		if (required)
		{
			throw new PortalException("The user " + session.getUserIdId() + " may start no workflow preset with the ID '" + presetId + "'.", 404);
		}
		return null;
	}
}
