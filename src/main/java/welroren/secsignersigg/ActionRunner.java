package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

/**
 * Runs actions for one user.
 */
public interface ActionRunner {
    /**
     * Runs the actions which match the given userIdId.
     */
    void runAction(@NotNull Long userIdId, ActionCallback callback);
}
