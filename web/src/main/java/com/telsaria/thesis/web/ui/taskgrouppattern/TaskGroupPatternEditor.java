/*
 * Edits a task group template and its list of task patterns, adding a remove action and an add
 * action to the patterns table. Add opens a generic multi-select lookup over task patterns and
 * copies the chosen ones into the patterns datasource, skipping any already present.
 */
package com.telsaria.thesis.web.ui.taskgrouppattern;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.gui.app.core.lookup.SimpleLookup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class TaskGroupPatternEditor extends AbstractEditor {

    @Inject
    protected CollectionDatasource<TaskPattern, UUID> taskPatternsDs;

    @Inject
    protected Table taskPatterns;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        taskPatterns.addAction(new RemoveAction(taskPatterns, false));
        taskPatterns.addAction(new AbstractAction("add") {
            @Override
            public void actionPerform(Component component) {
                // The lookup is configured entirely through this anonymous config: task pattern
                // entity, table display, multiple selection and a single patternName column.
                SimpleLookup.LookupConfig lookupConfig = new SimpleLookup.LookupConfig(){
                    @Override
                    public String getEntity() {
                        return "tm$TaskPattern";
                    }

                    @Override
                    public SimpleLookup.ComponentType getComponentType() {
                        return SimpleLookup.ComponentType.TABLE;
                    }

                    @Override
                    public Boolean isMultiSelect() {
                        return true;
                    }

                    @Override
                    public List<String> getColumns() {
                        return Collections.singletonList("patternName");
                    }
                };

                // The config reaches the lookup screen under the lookupConfig parameter key.
                Map<String, Object> lookupParams = Collections.singletonMap("lookupConfig", lookupConfig);
                // Selected items arrive as plain objects and are cast to TaskPattern. The id check
                // keeps duplicates out, so choosing a pattern already in the list, or the same one
                // twice, adds it only once.
                openLookup("sys$SimpleLookup", items -> {
                    for (Object taskPattern : items) {
                        if (!taskPatternsDs.containsItem(((TaskPattern) taskPattern).getId())) {
                            taskPatternsDs.addItem((TaskPattern) taskPattern);
                        }
                    }
                }, WindowManager.OpenType.THIS_TAB, lookupParams);
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Add");
            }
        });
    }
}
