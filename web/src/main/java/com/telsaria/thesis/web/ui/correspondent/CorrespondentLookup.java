/*
 * Runs a lookup screen whose tab sheet holds companies, individuals, employees and departments
 * frames, each with its own table, filters and search button. init picks a starting tab from the
 * type of the passed correspondent, or else from docOfficeDocKind together with the raw caption
 * key. Once the companies datasource turns VALID, it hides tabs not named in visibleTabs and
 * switches to that tab. Every tab switch goes through initTabByName. That method points
 * searchSimple at the tab's button, makes the tab's table the lookup component and ties the select
 * action to the selection. loadedTabs and notifiedComponents keep the one-time setup of a tab and
 * its selection listener from running twice.
 */
package com.telsaria.thesis.web.ui.correspondent;

import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.LookupComponent;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

public class CorrespondentLookup extends AbstractLookup {

    @Inject
    protected TabSheet tabsheet;

    @Named("companiesFrame.companiesTable")
    protected Table companiesTable;

    @Named("companiesFrame.genericFilter")
    protected Filter companyGenericFilter;

    @Named("companiesFrame.simpleFilter")
    protected BoxLayout companySimpleFilter;

    @WindowParam
    protected String visibleTabs;

    @WindowParam
    protected String activeTab;

    @WindowParam
    protected String caption;

    @WindowParam
    protected Correspondent correspondent;

    /**
     * Holds the search button of the tab now shown; the SHIFT-ENTER actions read this field when
     * pressed, so they press the current tab's button.
     */
    protected Button searchSimple;

    /**
     * Names of tabs whose first-visit setup has run.
     */
    protected List<String> loadedTabs = new ArrayList<>();

    /**
     * Lookup components that already carry the selection listener.
     */
    protected List<Component> notifiedComponents = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The tab-change listener is registered before any switch, so the switch made later by the
        // datasource listener also runs that tab's setup.
        initLazyTabs();
        // The caption is passed as the raw parameter, a key such as addresseeSelect, before it is
        // turned into the localized screen caption.
        initActiveTab(params, caption);

        if (StringUtils.isNotBlank(caption))
            setCaption(getMessage(caption));

        if (companyGenericFilter != null)
            companyGenericFilter.setVisible(false);

        if (companySimpleFilter != null)
            companySimpleFilter.setVisible(true);

        // The companies datasource becoming VALID is the point at which tab visibility and the
        // starting tab are applied.
        companiesTable.getDatasource().addStateChangeListener(e -> {
            if (e.getState().equals(Datasource.State.VALID)) {

                // Setup tabs hidden
                if (!StringUtils.isEmpty(visibleTabs)) {
                    // Splits on runs of non-word characters, so "companiesTab, employeesTab" gives
                    // [companiesTab, employeesTab].
                    List<String> visibleTabsList = Arrays.asList(visibleTabs.split("\\W+"));
                    for (TabSheet.Tab tab : tabsheet.getTabs()) {
                        if (!visibleTabsList.contains(tab.getName())) {
                            tab.setVisible(false);
                        }
                    }
                }

                // Setup active tab
                if (!StringUtils.isBlank(activeTab)) {
                    TabSheet.Tab newActiveTab = tabsheet.getTab(activeTab);
                    if (newActiveTab != null) {
                        tabsheet.setTab(newActiveTab);
                        // Clearing activeTab stops later reloads from jumping back to this tab; if
                        // no tab has that name, activeTab is kept and tried again on the next
                        // VALID state.
                        activeTab = null;
                    }
                }
            }
        });

        // Until a tab switch happens, the companies button counts as current.
        searchSimple = (Button) getComponent("companiesFrame.searchSimple");

        addAction(new AbstractAction("companiesFrame.searchSimpleAction", "SHIFT-ENTER") {
            @Override
            public void actionPerform(Component component) {
                searchSimple.getAction().actionPerform(component);
            }
        });
    }

    /**
     * A passed correspondent decides the tab by its type. Otherwise docOfficeDocKind and the
     * caption decide it: OUTCOME with senderSelect gives employeesTab, INCOME with senderSelect
     * gives companiesTab, and any other kind gives employeesTab whatever the caption. With
     * neither, activeTab keeps its window parameter value.
     */
    protected void initActiveTab(Map<String, Object> params, String caption) {
        if (correspondent != null) {
            // The Object cast stops the compiler from rejecting an instanceof between types it
            // sees as unrelated.
            if ((Object) correspondent instanceof Company) {
                activeTab = "companiesTab";
            } else if ((Object) correspondent instanceof Individual) {
                activeTab = "individualsTab";
            } else if ((Object) correspondent instanceof Employee) {
                activeTab = "employeesTab";
            } else if ((Object) correspondent instanceof Department) {
                activeTab = "departmentsTab";
            }
        } else {
            DocOfficeDocKind docOfficeDocKind = (DocOfficeDocKind) params.get("docOfficeDocKind");
            if (docOfficeDocKind != null) {
                if (DocOfficeDocKind.OUTCOME.equals(docOfficeDocKind)) {
                    if ("addresseeSelect".equals(caption)) {
                        activeTab = "companiesTab";
                    } else if ("senderSelect".equals(caption)) {
                        activeTab = "employeesTab";
                    }
                } else if (DocOfficeDocKind.INCOME.equals(docOfficeDocKind)) {
                    if ("addresseeSelect".equals(caption)) {
                        activeTab = "employeesTab";
                    } else if ("senderSelect".equals(caption)) {
                        activeTab = "companiesTab";
                    }
                } else {
                    activeTab = "employeesTab";
                }
            }
        }
    }

    protected void initLazyTabs() {
        tabsheet.addSelectedTabChangeListener(e -> {
            TabSheet.Tab newTab = e.getSelectedTab();
            String tabName = newTab.getName();
            ((com.vaadin.ui.Button) WebComponentsHelper.unwrap(searchSimple)).removeClickShortcut();

            initTabByName(tabName);
            // Each switch adds a SHIFT-ENTER action that forwards to the button that is current
            // when the key is pressed.
            addAction(new AbstractAction("searchSimpleAction", "SHIFT-ENTER") {
                @Override
                public void actionPerform(Component component) {
                    searchSimple.getAction().actionPerform(component);
                }
            });
        });
    }

    protected void initTabByName(String tabName) {
        if ("companiesTab".equals(tabName)) {
            companiesTabInit();
        } else if ("individualsTab".equals(tabName)) {
            individualsTabInit(tabName);
        } else if ("departmentsTab".equals(tabName)) {
            departmentsTabInit(tabName);
        } else if ("employeesTab".equals(tabName)) {
            employeesTabInit(tabName);
        }
        // Runs after the tab-specific step, so the selection notifier sees the table that was just
        // made the lookup component.
        setupLookupComponent();
        setupSelectionNotifier();
    }

    protected void companiesTabInit() {
        searchSimple = (Button) getComponent("companiesFrame.searchSimple");
        // The companies tab has no first-visit check, so its filter visibility and focus are reset
        // on every visit.
        setLookupComponent(companiesTable);
        if (companyGenericFilter != null) companyGenericFilter.setVisible(false);
        if (companySimpleFilter != null) {
            companySimpleFilter.setVisible(true);
            companySimpleFilter.requestFocus();
        }
    }

    protected void individualsTabInit(String tabName) {
        searchSimple = (Button) getComponent("individualsFrame.searchSimple");
        Filter genericFilter = (Filter) getComponent("individualsFrame.genericFilter");
        BoxLayout simpleFilter = (BoxLayout) getComponent("individualsFrame.simpleFilter");
        // Filter visibility is set only on the first visit, while the table and focus are set on
        // every visit.
        if (!loadedTabs.contains(tabName)) {
            loadedTabs.add(tabName);
            if (genericFilter != null) genericFilter.setVisible(false);
            if (simpleFilter != null) simpleFilter.setVisible(true);
        }
        Table individualsTable = (Table) getComponent("individualsFrame.individualsTable");
        setLookupComponent(individualsTable);
        if (simpleFilter != null) simpleFilter.requestFocus();
    }

    protected void departmentsTabInit(String tabName) {
        searchSimple = (Button) getComponent("departmentsFrame.searchSimple");
        BoxLayout simpleFilter = (BoxLayout) getComponent("departmentsFrame.simpleFilter");
        if (!loadedTabs.contains(tabName)) {
            // The departments data is loaded only on the first visit to the tab; the datasource is
            // looked up among the child contexts, and nothing is loaded if it is not found.
            Datasource departmentsDs = getChildDs("departmentsDs");
            if (departmentsDs != null) {
                departmentsDs.refresh();
            }
            loadedTabs.add(tabName);
            if (simpleFilter != null) simpleFilter.setVisible(true);
        }
        Table departmentsTable = (Table) getComponent("departmentsFrame.departmentsTable");
        setLookupComponent(departmentsTable);
        if (simpleFilter != null) simpleFilter.requestFocus();
    }

    protected void employeesTabInit(String tabName) {
        searchSimple = (Button) getComponent("employeesFrame.searchSimple");
        Filter genericFilter = (Filter) getComponent("employeesFrame.genericFilter");
        BoxLayout simpleFilter = (BoxLayout) getComponent("employeesFrame.simpleFilter");
        if (!loadedTabs.contains(tabName)) {
            loadedTabs.add(tabName);
            if (genericFilter != null) genericFilter.setVisible(false);
            if (simpleFilter != null) simpleFilter.setVisible(true);
        }
        Table employeesTable = (Table) getComponent("employeesFrame.employeesTable");
        setLookupComponent(employeesTable);
        if (simpleFilter != null) simpleFilter.requestFocus();
    }

    /**
     * Returns the datasource from the first child context that has the name, or null when none
     * does.
     */
    protected Datasource getChildDs(String dsName) {
        for (DsContext dsContext : getDsContext().getChildren()) {
            if (dsContext.get(dsName) != null) return dsContext.get(dsName);
        }
        return null;
    }


    protected void setupSelectionNotifier() {
        // Nothing happens when the screen has no lookupSelectAction or the current table does not
        // report selection changes.
        final Action selectAction = getAction("lookupSelectAction");
        Component lookupComponent = getLookupComponent();
        if (lookupComponent instanceof LookupComponent.LookupSelectionChangeNotifier) {
            final LookupComponent.LookupSelectionChangeNotifier selectionNotifier = (LookupComponent.LookupSelectionChangeNotifier) lookupComponent;
            if (selectAction != null) {
                // The select action stays enabled only while something is selected; each table gets
                // this listener once, and the last line sets the state at once for the current selection.
                if (!notifiedComponents.contains(lookupComponent)) {
                    notifiedComponents.add(lookupComponent);
                    selectionNotifier.addLookupValueChangeListener(valueChangeEvent -> selectAction.setEnabled(!selectionNotifier.getLookupSelectedItems().isEmpty()));
                }
                selectAction.setEnabled(!selectionNotifier.getLookupSelectedItems().isEmpty());
            }
        }
    }
}
