/*
 * Fills a table settings popup with a captioned group of mutually exclusive actions that set a
 * filter's max results. The options come from an application property or a default list, merged
 * with the filter's current limit, sorted, and followed by an unlimited entry. Each action sets
 * the limit, checks itself, unchecks the others through a shared list, and reapplies the filter.
 * The current limit is read from the filter's datasource or data loader, and 0 or the entity's
 * maximum fetch size is reported as the default fetch size.
 */
package com.telsaria.thesis.web.ui.common.tablesettings;

import com.telsaria.cuba.core.app.PersistenceManagerService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.BaseCollectionLoader;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class TableSettingsHelper {

    protected static final String MAX_RESULTS_OPTIONS_KEY = "thesis.gui.filterMaxResultsOptions";

    protected static List<Integer> defaultFilterMaxResultsOptions = Arrays.asList(50, 100, 500, 1000, 5000);

    public static void addFilterMaxResultsActions(TableSettingsPopupButton popupButton, Filter filter) {
        // A separator is added only when the popup already has actions, so the group is set apart
        // from them.
        if (!popupButton.getActions().isEmpty()) {
            popupButton.addSeparator();
        }

        addCaptionLabel(popupButton);

        // A TreeSet sorts the options and drops duplicates. Example: the defaults plus a current
        // limit of 200 give 50, 100, 200, 500, 1000, 5000, then unlimited.
        TreeSet<Integer> maxResultOptions = new TreeSet<>(getMaxResultsOptions());
        Integer currentMaxResultsOption = getCurrentMaxResultsOption(filter);
        if (currentMaxResultsOption != null) {
            maxResultOptions.add(currentMaxResultsOption);
        }
        // A 0 or Integer.MAX_VALUE would duplicate the unlimited entry that is appended after the
        // loop, so they are removed.
        maxResultOptions.remove(0);
        maxResultOptions.remove(Integer.MAX_VALUE);

        // Every action receives this list so it can uncheck the others. The list is complete
        // before any action can run.
        ArrayList<Action> setFilterMaxResultsActions = new ArrayList<>(maxResultOptions.size() + 1);
        for (Integer maxResults : maxResultOptions) {
            setFilterMaxResultsActions.add(
                    createSetFilterMaxResultsAction(maxResults, popupButton, filter, setFilterMaxResultsActions));
        }
        setFilterMaxResultsActions.add(
                createSetFilterMaxResultsAction(Integer.MAX_VALUE, popupButton, filter, setFilterMaxResultsActions));

        for (Action action : setFilterMaxResultsActions) {
            popupButton.addAction(action);
        }
        if (currentMaxResultsOption != null) {
            // Action names come from generateMaxResultsActionName, so the current limit's entry
            // can be checked by name.
            popupButton.setChecked(generateMaxResultsActionName(currentMaxResultsOption), true);
        }
    }

    protected static void addCaptionLabel(TableSettingsPopupButton tableSettings) {

        ComponentsFactory componentsFactory = AppBeans.get(ComponentsFactory.NAME);
        Label label = componentsFactory.createComponent(Label.class);
        Messages messages = AppBeans.get(Messages.NAME);
        label.setValue(messages.getMainMessage("filter.maxResults.caption"));
        tableSettings.addLabel(label);
    }

    protected static Integer getCurrentMaxResultsOption(Filter filter) {

        Integer currentMaxResults = null;
        String entityName = null;
        PersistenceManagerService persistenceManager = AppBeans.get(PersistenceManagerService.class);

        if (filter.getDatasource() != null) {
            CollectionDatasource datasource = filter.getDatasource();

            currentMaxResults = datasource.getMaxResults();
            entityName = datasource.getMetaClass().getName();
        } else if (filter.getDataLoader() != null){
            BaseCollectionLoader dataLoader = filter.getDataLoader();

            currentMaxResults = dataLoader.getMaxResults();
            entityName = dataLoader.getContainer().getEntityMetaClass().getName();
        } else {
            return null;
        }

        // A limit of 0 or the entity's maximum UI fetch size is reported as the default UI fetch
        // size.
        if (currentMaxResults == 0 || currentMaxResults == persistenceManager.getMaxFetchUI(entityName)) {
            currentMaxResults = persistenceManager.getFetchUI(entityName);
        }
        return currentMaxResults;
    }

    protected static List<Integer> getMaxResultsOptions() {

        String options = AppContext.getProperty(MAX_RESULTS_OPTIONS_KEY);
        if (StringUtils.isBlank(options)) {
            return defaultFilterMaxResultsOptions;
        } else {
            // The property holds comma-separated integers, each trimmed, so "50, 200" yields [50,
            // 200]. A blank or non-numeric piece makes parseInt throw NumberFormatException.
            String[] optionsSplit = options.split(",");
            List<Integer> maxResultsOptions = new ArrayList<>(optionsSplit.length * 2);
            for (String option : optionsSplit) {
                maxResultsOptions.add(Integer.parseInt(option.trim()));
            }
            return maxResultsOptions;
        }

    }

    protected static Action createSetFilterMaxResultsAction(Integer maxResults, TableSettingsPopupButton tableSettings,
                                                            Filter filter, ArrayList<Action> setFilterMaxResultsActions) {
        // Rejected because both the action name and the caption are built from this value.
        if (maxResults == null) {
            throw new IllegalArgumentException("Max results value can not be null");
        }

        return new AbstractAction(generateMaxResultsActionName(maxResults)) {
            @Override
            public void actionPerform(Component component) {
                filter.setMaxResults(maxResults);
                tableSettings.setChecked(this, true);
                for (Action action : setFilterMaxResultsActions) {
                    if (action != this) {
                        tableSettings.setChecked(action, false);
                    }
                }
                // Runs after setMaxResults, so the filter reloads with the new limit.
                filter.apply(false);
            }

            @Override
            public String getCaption() {
                // Both 0 and Integer.MAX_VALUE mean no limit and are captioned with the localized
                // unlimited message.
                if (maxResults == 0 || maxResults == Integer.MAX_VALUE) {
                    Messages messages = AppBeans.get(Messages.NAME);
                    return messages.getMainMessage("filter.maxResults.unlimited");
                } else {
                    return maxResults.toString();
                }
            }
        };
    }

    /**
     * The name doubles as the key used to check an action, so one value always maps to the same
     * name.
     */
    private static String generateMaxResultsActionName(Integer maxResults) {
        return "setMaxResults_" + maxResults;
    }

}
