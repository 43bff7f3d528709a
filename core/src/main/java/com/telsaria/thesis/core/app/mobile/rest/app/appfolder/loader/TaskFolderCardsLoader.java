/*
 * Registers a loader for tm$Task. Its base query returns all distinct tasks with no filter,
 * ordered by num from highest to lowest.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import javax.annotation.ManagedBean;

@ManagedBean(TaskFolderCardsLoader.NAME)
public class TaskFolderCardsLoader extends AbstractEntityFolderCardsLoader {

    public static final String NAME = "thesis_taskFolderCardsLoader";

    @Override
    protected String getApplicableEntityName() {
        return "tm$Task";
    }

    @Override
    public String getQuery() {
        return "select distinct t from tm$Task t order by t.num desc";
    }

}
