/* Stand-in for the framework (workflow core tier): an action run by a process timer, written from the project's callers. */
package com.telsaria.workflow.core.timer;

/** Runs when a timer of {@link com.telsaria.workflow.core.app.TimerManager} comes due. */
public interface TimerAction {

    void execute(TimerActionContext context);
}
