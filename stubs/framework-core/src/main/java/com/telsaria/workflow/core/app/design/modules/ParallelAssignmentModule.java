/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.workflow.core.exception.DesignCompilationException;

/** An assignment module that gives an assignment to every holder of the role at once. */
public class ParallelAssignmentModule extends AssignmentModule {

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        activityClassName = "com.telsaria.workflow.core.activity.ParallelAssigner";
    }
}
