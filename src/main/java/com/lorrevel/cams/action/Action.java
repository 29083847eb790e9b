package com.lorrevel.cams.action;

import java.util.List;

/**
 * Common functionality for things that an Action must do.
 *
 */
public interface Action {

    /** Run the action. The typical implementation will contain a trigger field
     * that will determine whether the given triggers should cause the
     * action to be run.
     * @param triggers The triggers for this action. <b>The action
     * should assume that it was triggered by these arguments.</b>
     * @param <T> The trigger event type.
     */
    public <T> void run(List<T> triggers);
}
