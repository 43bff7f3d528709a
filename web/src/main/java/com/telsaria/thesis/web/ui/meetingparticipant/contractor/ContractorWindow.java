/*
 * Lets the user pick either contact persons of a company or individuals from a two-tab lookup
 * dialog and keeps them in sets that callers read through the getters once the dialog is
 * committed. The companies tab is set up eagerly in init. The individuals tab is set up on its
 * first visit, from the tab-change listener. On the companies tab, committing with a company
 * selected opens a contact-person lookup in the same tab and fills selectedContactPersons from it.
 * On the individuals tab, committing copies the table selection into selectedIndividuals. Row
 * clicks and the Select/Add action both lead to the shared windowCommit action.
 */
package com.telsaria.thesis.web.ui.meetingparticipant.contractor;

import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Individual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

public class ContractorWindow extends AbstractLookup {

    public static final String PARAM_ = "";
    public static final String CAPTION_ID = "caption";

    /**
     * Names of tabs whose one-time setup has already run; only individualsTabInit adds to it, so
     * it holds at most "individualsTab".
     */
    private List<String> loadedTabs = new ArrayList<>();

    /**
     * Assigned only on the first visit to the individuals tab, in individualsTabInit.
     */
    private Table individualsTable;
    private Table companiesTable;
    private TabSheet tabsheet;

    protected Button searchSimple;

    @Named("companiesFrame.genericFilter")
    protected Filter companyGenericFilter;
    @Named("companiesFrame.simpleFilter")
    protected WebVBoxLayout companySimpleFilter;

    /**
     * Filled only on commit paths; being sets, an entity picked twice is kept once.
     */
    protected Set<ContactPerson> selectedContactPersons = new HashSet<>();
    protected Set<Individual> selectedIndividuals = new HashSet<>();

    @Override
    public void init(Map<String, Object> params) {
        // Fixes the dialog at 835 by 505 before the base initialisation runs.
        initDialogOptions();
        super.init(params);

        tabsheet = (TabSheet) getComponent("tabsheet");
        initLazyTabs();

        // The parameter holds a message key that is resolved through getMessage; a blank or
        // missing value keeps the default caption.
        String caption = (String) params.get(CAPTION_ID);
        if (StringUtils.isNotBlank(caption)) {
            setCaption(getMessage(caption));
        }

        companiesTable = (Table) getComponent("companiesFrame.companiesTable");

        // Filters are looked up by name and null-guarded, so a frame without them still opens;
        // only the simple filter is shown.
        if (companyGenericFilter != null) {
            companyGenericFilter.setVisible(false);
        }
        if (companySimpleFilter != null) {
            companySimpleFilter.setVisible(true);
        }
        // A row click runs the same path as the Select button.
        companiesTable.setItemClickAction(new RowClickAction("rowClickAction"));

        searchSimple = (Button) getComponent("companiesFrame.searchSimple");
        // searchSimple is read when the shortcut fires, not when it is bound, so SHIFT-ENTER
        // follows whichever tab last reassigned the field.
        addAction(new AbstractAction("companiesFrame.searchSimpleAction", "SHIFT-ENTER") {
            @Override
            public void actionPerform(Component component) {
                searchSimple.getAction().actionPerform(component);
            }
        });

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // The active tab decides what a commit means; every tab other than companiesTab is
                // treated as the individuals tab.
                if (tabsheet.getTab().getName().equals("companiesTab")) {
                    final Company company = (Company) companiesTable.getSingleSelected();

                    // With no company selected, the dialog still commits, and both selection sets
                    // stay as they were.
                    if (company == null) {
                        close("commit", true);
                        return;
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("company", company);
                    params.put("showCompany", true);
                    // The nested lookup gets the company and showCompany flag and is switched to
                    // multi-select after opening; picking nothing leaves this dialog open, while
                    // any pick adds all chosen persons and commits.
                    final AbstractLookup contactPersonsLookup = openLookup("df$ContactPerson.lookup", items -> {
                        if (!items.isEmpty()) {
                            selectedContactPersons.addAll(items);
                            close("commit", true);
                        }
                    }, WindowManager.OpenType.THIS_TAB, params);

                    ((Table) contactPersonsLookup.getLookupComponent()).setMultiSelect(true);
                } else {
                    // Every selected individual is added, so one commit can return several.
                    selectedIndividuals.addAll(individualsTable.getSelected());
                    close("commit", true);
                }
            }
        });
        // Companies-tab wording; individualsTabInit switches it to "Add" and companiesTabInit
        // switches it back.
        getAction("windowCommit").setCaption(messages.getMessage(AppConfig.getMessagesPack(), "actions.Select"));

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close("cancel");
            }

            @Override
            public String getCaption() {
                // The caption is resolved on each request rather than stored.
                return ContractorWindow.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Cancel");
            }
        });
    }

    @Subscribe
    protected void onBeforeShow(Screen.BeforeShowEvent event) {
        // Only the companies table is stripped here; the individuals table is stripped on first
        // visit to its tab.
        disableTableActions(companiesTable);
    }

    protected void initDialogOptions() {
        getDialogOptions()
                .setWidth(835f)
                .setHeight(505f);
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
    }

    protected void initLazyTabs() {
        // Runs on every tab switch, including returns to a tab already seen.
        tabsheet.addSelectedTabChangeListener(e -> {
            TabSheet.Tab newTab = e.getSelectedTab();
            String tabName = newTab.getName();

            //remove shortcut to avoid focus act search actions
            ((com.vaadin.ui.Button) WebComponentsHelper.unwrap(this.searchSimple)).removeClickShortcut();
            // At this point searchSimple still points at the previous tab's button, so that button
            // loses its click shortcut before the init methods below repoint the field.
            if ("companiesTab".equals(tabName)) {
                companiesTabInit();
            } else if ("individualsTab".equals(tabName)) {
                individualsTabInit(tabName);
            }

            // A fresh SHIFT-ENTER action with this id is added on each tab switch.
            addAction(new AbstractAction("searchSimpleAction", "SHIFT-ENTER") {
                @Override
                public void actionPerform(Component component) {
                    searchSimple.getAction().actionPerform(component);
                }
            });
        });
    }

    protected void companiesTabInit() {
        if (companyGenericFilter != null) {
            companyGenericFilter.setVisible(false);
        }
        if (companySimpleFilter != null) {
            companySimpleFilter.setVisible(true);
        }

        // Repoints the shared search button so the SHIFT-ENTER actions reach the companies frame.
        searchSimple = (Button) getComponent("companiesFrame.searchSimple");
        companySimpleFilter.requestFocus();
        getAction("windowCommit").setCaption(messages.getMessage(AppConfig.getMessagesPack(), "actions.Select"));
    }

    protected void individualsTabInit(String tabName) {
        searchSimple = (Button) getComponent("individualsFrame.searchSimple");
        Filter genericFilter = (Filter) getComponent("individualsFrame.genericFilter");
        WebVBoxLayout simpleFilter = (WebVBoxLayout) getComponent("individualsFrame.simpleFilter");
        // First visit only: fetch the table, set filter visibility, hide table actions and wire
        // row clicks; later visits only refocus and recaption.
        if (!loadedTabs.contains(tabName)) {
            individualsTable = (Table) getComponent("individualsFrame.individualsTable");
            loadedTabs.add(tabName);
            if (genericFilter != null) {
                genericFilter.setVisible(false);
            }
            if (simpleFilter != null) {
                simpleFilter.setVisible(true);
            }

            disableTableActions(individualsTable);
            individualsTable.setItemClickAction(new RowClickAction("rowClickAction"));
        }

        if (simpleFilter != null) {
            simpleFilter.requestFocus();
        }
        getAction("windowCommit").setCaption(messages.getMessage(AppConfig.getMessagesPack(), "actions.Add"));
    }

    /**
     * Hides and disables every table action, the buttons panel and the context menu, so rows can
     * only be chosen and committed.
     */
    protected void disableTableActions(Table table) {
        for (Action action : table.getActions()) {
            action.setVisible(false);
            action.setEnabled(false);
        }

        table.getButtonsPanel().setVisible(false);
        table.setContextMenuEnabled(false);
    }

    public Set<ContactPerson> getSelectedContactPersons() {
        return selectedContactPersons;
    }

    public Set<Individual> getSelectedIndividuals() {
        return selectedIndividuals;
    }

    /**
     * Looks up windowCommit at click time and runs it with the clicked component.
     */
    protected class RowClickAction extends AbstractAction {
        protected RowClickAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            getAction("windowCommit").actionPerform(component);
        }
    }
}
