package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.workflow.bo.AutoSigPos;

/**
 * <p>Data access for the automatic signature positions of workflow templates.
 */
public class AutoSignatureLoader extends BaseDao<AutoSigPos>
{
	public AutoSignatureLoader(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected AutoSigPos newEntity()
	{
		return new AutoSigPos();
	}

	public List<AutoSigPos> findBySignerId(Long signerId, Connection connection) throws SQLException
	{
		AutoSigPos pattern = new AutoSigPos();
		// Only the signer id is set, so all positions of that signer match.
		pattern.setSignerId(signerId);
		return find(pattern, connection);
	}

	public List<AutoSigPos> findByWorkflowId(Long workflowId, Connection connection) throws SQLException
	{
		AutoSigPos pattern = new AutoSigPos();
		pattern.setWorkflowId(workflowId);
		return find(pattern, connection);
	}

	/**
	 * The active automatic signature positions of a scope, highest priority first.
	 */
	public List<AutoSigPos> findPositions(Long scopeId, Connection connection) throws SQLException
	{
		AutoSigPos pattern = new AutoSigPos();
		pattern.setScopeId(scopeId);
		// Inactive positions are never returned.
		pattern.setActive(Boolean.TRUE);
		// The database sorts the rows, so callers receive them highest priority first.
		pattern.setOrderBy("priorityIndex DESC");
		return find(pattern, connection);
	}

	/**
	 * The org's default automatic signature positions (active ones of the org not bound to a
	 * workflow), highest priority first: with global keywords, all of them, else only the
	 * keywords of templates.
	 */
	public List<AutoSigPos> loadAutoSignatures(boolean globalKeywords, Long orgId, Connection connection) throws SQLException
	{
		List<AutoSigPos> positions = new java.util.ArrayList<>();
		for (AutoSigPos position : findPositions(orgId, connection))
		{
			// Positions bound to a workflow are always left out; without global keywords, only
			// those with a template remain.
			if (position.getWorkflowId() == null && (globalKeywords || position.getTemplateId() != null))
			{
				positions.add(position);
			}
		}
		return positions;
	}

	/**
	 * The positions as the parameters of automatic signatures (AutoSignatureHelper): search phrase,
	 * page mode and pages, alignments, action type, teaser text, signer and step, and the anchor
	 * of a template's keyword; a deleted position is disabled.
	 */
	public static List<Map<String, Object>> toParameterMaps(List<AutoSigPos> positions)
	{
		return positions.stream().map(p -> {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("autosigposid", p.getId());
			map.put("searchphrase", p.getSearchPhrase());
			map.put("pagemode", p.getPageMode());
			map.put("pages", p.getPageIndices());
			map.put("xalignment", p.getXAlignment());
			map.put("yalignment", p.getYAlignment());
			map.put("isautoseal", p.getAutoSeal());
			map.put("wflactiontypeid", p.getWflActionTypeId());
			map.put("teasertext", p.getTeaserText());
			map.put("signername", p.getSignerName());
			map.put("workflowstepid", p.getWorkflowStepId());
			map.put("signerFirstName", p.getFirstName());
			map.put("signerLastName", p.getLastName());
			// A null deleted flag counts as not disabled.
			map.put("disabled", Boolean.TRUE.equals(p.getDeleted()));
			// The anchor keys are present only for template keywords with a stored page, so
			// readers must treat them as optional.
			if (p.getTemplateId() != null && p.getPositionPage() != null)
			{
				map.put("isTemplateKeyword", Boolean.TRUE);
				map.put("anchorPage", p.getPositionPage());
				map.put("anchorTop", p.getPositionTop());
				map.put("anchorLeft", p.getPositionLeft());
				map.put("anchorWidth", p.getPositionWidth());
				map.put("anchorHeight", p.getPositionHeight());
				map.put("templatePageWidth", p.getTemplatePageWidth());
				map.put("templatePageHeight", p.getTemplatePageHeight());
			}
			return map;
		}).collect(Collectors.toList());
	}

	/**
	 * Deletes the row with the id.
	 */
	public long delete(Long id, Connection connection) throws SQLException, ConfigException
	{
		AutoSigPos pattern = new AutoSigPos();
		pattern.setId(id);
		// Only the id is set, so the delete matches just that row.
		return delete(pattern, connection);
	}

	/**
	 * The positions as attribute maps (lower-cased attribute names, with "id").
	 */
	public static List<Map<String, Object>> entries(List<AutoSigPos> positions)
	{
		return positions.stream().map(AutoSignatureLoader::toAttributeMap).collect(Collectors.toList());
	}

	/**
	 * The id ("id") and the attributes of the entity, keyed by lower-cased name.
	 */
	static Map<String, Object> toAttributeMap(BaseConfig entity)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		// "id" is put first; an attribute whose lower-cased name is "id" overwrites it.
		map.put("id", entity.getId());
		try
		{
			for (String attribute : entity.defAttributes())
			{
				// Lower-casing merges attributes that differ only in case, and the later one wins.
				map.put(attribute.toLowerCase(), getFieldValue(entity, attribute));
			}
		}
		catch (ReflectiveOperationException e)
		{
			// Turned into an unchecked exception so entries can call this from inside a stream
			// lambda.
			throw new IllegalStateException("Cannot read " + entity.getClass().getSimpleName(), e);
		}
		return map;
	}
}
