package welroren.secsignersigg;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;

/**
 * <p>Keeps the replaced encryption conditions of the orgs as history.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailEncrConHistoryService
{
	@Inject
	private EmailEncrConHistRepo historyDao;

	/**
	 * Writes one history entry per condition (with the condition's id); null writes none.
	 */
	public void saveHistory(@Nullable List<EmailEncrCon> conditions) throws CrudException
	{
		if (conditions == null)
		{
			return;
		}
		// All rows go in one saveAll call; an empty list still reaches it.
		historyDao.saveAll(conditions.stream().map(condition -> {
			EmailEncrConHist history = new EmailEncrConHist();
			// The history row keeps the id of the condition it copies, so it stays traceable after
			// that condition is deleted.
			history.setConditionId(condition.getId());
			history.setOrgId(condition.getOrgId());
			history.setCondition(condition.getCondition());
			history.setConditionIndex(condition.getConditionIndex());
			return history;
		}).collect(Collectors.toList()));
	}
}
