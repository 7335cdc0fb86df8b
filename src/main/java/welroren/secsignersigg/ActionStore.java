/*
 * Contract for storing ActionItem lists under string keys, clearing them, and reading or writing a
 * single action type id.
 */
package welroren.secsignersigg;

import java.util.List;

public interface ActionStore {

    void putActionList(String key, List<ActionItem> actions);

    void clearActionList();

    Long getActionTypeId();

    void setActionTypeId(Long actionTypeId);
}
