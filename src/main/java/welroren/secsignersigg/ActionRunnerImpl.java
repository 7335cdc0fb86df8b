/*
 * Runs the actions for one user id. Each call fetches the action type, action state, org hierarchy
 * and user id repositories from DaoFactory and hands them, with the injected request context, to a
 * new ActionProcessor. It then runs that processor over a one-element callback list on the
 * injected request connection, keeping nothing between calls.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ActionRunnerImpl implements ActionRunner {
    @Inject
    private RequestContext dataContext;
    
    @Inject
    private Connection connection;
    
    @Override
    public void runAction(@NotNull Long userIdId, ActionCallback callback) {
        ActionTypeRepository actionTypeRepositiry = DaoFactory.getDao(ActionTypeRepository.class);
        ActionStateRepository actionStateRepository = DaoFactory.getDao(ActionStateRepository.class);
        OrgHierarchy orgHierarchy = DaoFactory.getDao(OrgHierarchy.class);
        UserIdRepository userIdRepository = DaoFactory.getDao(UserIdRepository.class);
        ActionProcessor processor = new ActionProcessor(actionTypeRepositiry, actionStateRepository, userIdRepository, orgHierarchy, dataContext);
        List<ActionCallback> list = new ArrayList<>();
        list.add(callback);
        processor.run(userIdId, list, connection);
    }
}
