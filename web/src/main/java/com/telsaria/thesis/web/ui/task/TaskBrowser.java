/*
 * Provides the task list screen: a card browser that can switch between a task table and a Gantt
 * chart, with a create popup offering several ways to make a task, print actions, and row styles
 * driven by task state and planned finish time. init runs the inherited setup, then wires the
 * chart, the chart's settings popup and a generated initiator column. The flag
 * showGanttChartVisible is the shared state here: initGanttChart clears it when the screen is
 * opened with the SelectPrimaryTask parameter, and both initTableSettings and initGanttSettings
 * read it to decide whether view-mode actions are offered. Switching views goes through
 * SetTableViewAction or SetGanttViewAction into toggleTableView, which flips panel visibility and
 * then re-syncs the check marks in both settings popups from the table panel's visibility.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.FormatStrings;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ExpandingLayout;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.reports.entity.Report;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.ThesisReportService;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.core.global.CardUserMessageHelper;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.shared.workflow.permission.DefaultCardAccessManager;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.gui.components.gantt.GanttChart;
import com.telsaria.thesis.web.ui.basic.browse.AbstractCardBrowser;
import com.telsaria.thesis.web.ui.common.ReportHidingHelperBean;
import com.telsaria.thesis.web.ui.task.actions.TaskCreateSubCardAction;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.CardInfo;
import com.vaadin.ui.AbstractOrderedLayout;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TaskBrowser<T extends Task> extends AbstractCardBrowser<T> {

    /**
     * Panel holding the task table, injected by the component id "table-panel"; its visibility is
     * what updateTableSettingsViewMode uses to set the check marks.
     */
    @Named("table-panel")
    protected BoxLayout tableView;

    /**
     * Container of the Gantt chart; toggleTableView keeps its visibility opposite to tableView.
     */
    @Inject
    protected BoxLayout ganttVbox;

    @Inject
    protected PopupButton print;

    @Inject
    protected Button excel;

    @Inject
    protected PopupButton create;

    @Inject
    protected ExpandingLayout mainLayout;

    /**
     * Chart data source bound to cardsDs in initGanttChart and refreshed whenever the Gantt view
     * becomes visible or its refresh button is pressed.
     */
    @Inject
    protected GanttChartDataSource ganttChartDs;

    @Inject
    protected Button ganttChartRefresh;

    @Inject
    protected GanttChart ganttChart;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected UserSettingService userSettingService;

    @Inject
    protected TmConfig tmConfig;

    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * Settings popup shown with the chart; it carries the same tableView and ganttView actions as
     * tableSettings, so both popups are updated together.
     */
    @Inject
    protected TableSettingsPopupButton ganttSettings;

    @Inject
    protected ReportHidingHelperBean reportHidingHelperBean;

    @Inject
    protected ThesisReportService thesisReportService;

    /**
     * True by default; only initGanttChart sets it to false, which suppresses the view-mode
     * actions in both settings popups.
     */
    protected boolean showGanttChartVisible = true;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // initGanttChart must run before initGanttSettings, because it may clear
        // showGanttChartVisible, which initGanttSettings reads.
        initGanttChart();
        initGanttSettings();
        // Replaces the plain initiator.name cell with a generated text cell built from the task's
        // initiator user.
        initTableInitiatorColumn("initiator.name", cardsTable);
    }

    @Override
    protected void disableSortingForColumns() {
        super.disableSortingForColumns();
        // The full description column, when present, is excluded from sorting in addition to the
        // inherited exclusions.
        disableSortingIfColumnExists("fullDescr");
    }

    @Override
    protected void createActions() {
        super.createActions();
        cardsTable.addAction(new SaveTaskAsTemplateAction("saveAsTemplate"));
    }

    @Override
    protected Action createCreateAction() {
        // Table-level create action; its shortcut comes from the client table-insert setting, and
        // it opens the task editor in the current tab on a new Task, refreshing the table
        // datasource when the editor window notifies its listener.
        Action createAction = new AbstractAction("create") {
            {
                ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
                setShortcut(config.getTableInsertShortcut());
            }

            @Override
            public void actionPerform(Component component) {
                // create is null when the layout has no create popup, so each use is guarded.
                if (create != null) {
                    create.setPopupVisible(false);
                }
                Window window = openEditor("tm$Task.edit", metadata.create(Task.class), WindowManager.OpenType.THIS_TAB);
                window.addListener(actionId -> cardsTable.getDatasource().refresh());
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Create");
            }

            @Override
            public boolean isEnabled() {
                MetaClass metaClass = cardsTable.getDatasource().getMetaClass();
                // Enabled only when the current user may create entities of the table's meta
                // class.
                return security.isEntityOpPermitted(metaClass, EntityOp.CREATE);
            }
        };
        // Captured once and shared by the popup items for their create-permission checks.
        MetaClass taskMetaClass = cardsTable.getDatasource().getMetaClass();
        if (create != null) {
            // Without sub-card permission the whole create popup is disabled and none of its items
            // are added; the table-level action above is still returned either way.
            if (DefaultCardAccessManager.isCreateSubCardPermitted()){
                create.addAction(new AbstractAction("create") {
                    @Override
                    public void actionPerform(Component component) {
                        if (create != null) {
                            create.setPopupVisible(false);
                        }
                        Window window = openEditor("tm$Task.edit", metadata.create(Task.class), WindowManager.OpenType.THIS_TAB);
                        window.addListener(actionId -> cardsTable.getDatasource().refresh());
                    }

                    @Override
                    public String getCaption() {
                        return getMessage("createNew");
                    }

                    @Override
                    public boolean isEnabled() {
                        return security.isEntityOpPermitted(taskMetaClass, EntityOp.CREATE);
                    }
                });
                create.addAction(createCreateSubCardAction());
                create.addAction(createCreateFromPatternAction(taskMetaClass));
                create.addAction(createCreateFromCurrentAction(taskMetaClass));
                // Opens the editor with isSelfAssignedTask set to true; it is enabled only when
                // the user holds all three roles task_initiator, task_executor and task_creator,
                // and it hides the popup after the editor opens rather than before.
                create.addAction(new AbstractAction("createSelfAssignedTask") {
                    @Override
                    public void actionPerform(Component component) {
                        HashMap<String, Object> createParams = new HashMap<>();
                        createParams.put("isSelfAssignedTask", true);
                        Window window = openEditor("tm$Task.edit", metadata.create(Task.class),
                                WindowManager.OpenType.THIS_TAB, createParams);
                        window.addListener(actionId -> cardsTable.getDatasource().refresh());
                        create.setPopupVisible(false);
                    }

                    @Override
                    public boolean isEnabled() {
                        return userSessionTools.isCurrentUserInRole("task_initiator") &&
                                userSessionTools.isCurrentUserInRole("task_executor") &&
                                userSessionTools.isCurrentUserInRole("task_creator");
                    }
                });
            } else {
                create.setEnabled(false);
            }
        }
        return createAction;
    }

    @Override
    protected Action createEditAction() {
        // Acts only when exactly one row is selected; zero or several selected rows do nothing. It
        // goes through openTask so the user's openEditorMode setting applies.
        return new EditAction(cardsTable) {
            @Override
            public void actionPerform(Component component) {
                Set selected = cardsTable.getSelected();
                if (selected.size() == 1) {
                    openTask((Entity) selected.iterator().next());
                }
            }
        };
    }

    @Override
    protected void createPrintAction() {
        if (print != null) {
            print.setDescription(getMessage("print"));
            // The listener is attached to the unwrapped web popup widget, so the printTask item is
            // re-evaluated each time the popup's visibility changes; the intersection cast makes
            // the lambda serializable.
            com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton vPopupButton =
                    (com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton) WebComponentsHelper.unwrap(print);
            vPopupButton.addPopupVisibilityListener((com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton.PopupVisibilityListener & Serializable) event -> {
                Task task = cardsTable.getSingleSelected();
                String reportName = messages.getMessage(ThesisPrintManager.class, "printTaskReportName");
                // The printTask item is added at most once: only when a row is selected, the
                // report is not hidden, the current user may run the report with the localized
                // name, and no item with that id exists yet.
                if (task != null
                        && !reportHidingHelperBean.isReportHidden("printTask")
                        && thesisReportService.isReportAvailableForCurrentUser(reportName)
                        && print.getAction("printTask") == null) {
                    print.addAction(new AbstractAction("printTask") {
                        @Override
                        public void actionPerform(Component component) {
                            // The bulk report receives the whole selection, not only the single
                            // selected row checked above.
                            AppBeans.get(ThesisPrintManager.class).printBulkReport("printTaskReportName", (Collection) cardsTable.getSelected());
                        }

                        @Override
                        public String getCaption() {
                            return getMessage("printTask");
                        }
                    });
                }
                // On later visibility changes the item is kept but hidden whenever no single row
                // is selected.
                Action printAction = print.getAction("printTask");
                if (printAction != null) {
                    printAction.setVisible(task != null);
                }
            });
            // Unlike printTask, the executor report item is decided once, when the print action is
            // created, using this screen's localized report name.
            if (!reportHidingHelperBean.isReportHidden("executorsReport")
                    && thesisReportService.isReportAvailableForCurrentUser(getMessage("executorReportName"))) {
                print.addAction(new AbstractAction("printExecutorReport") {
                    @Override
                    public void actionPerform(Component component) {
                        // Looks the report up by its localized name with the _local view; if no
                        // report matches, no form opens.
                        LoadContext<Report> ctx = new LoadContext<>(Report.class).setView("_local");
                        ctx.setQueryString("select r from report$Report r where r.name = :param")
                                .setParameter("param", getMessage("executorReportName"));
                        Report report = dataService.load(ctx);
                        if (report != null) {
                            openWindow("runExecutorReport.form", WindowManager.OpenType.DIALOG,
                                    Collections.singletonMap("report", report));
                        }
                    }
                });
            }

            // The popup is shown only if it has at least one action at this point; the printTask
            // item is added later by the visibility listener and is not counted here.
            print.setVisible(CollectionUtils.isNotEmpty(print.getActions()));
        }
    }

    /**
     * Protected factories used by createCreateAction, so a subclass can return its own pattern,
     * copy or sub-card action.
     */
    protected BrowserCreateTaskFromPatternAction createCreateFromPatternAction(MetaClass taskMetaClass) {
        return new BrowserCreateTaskFromPatternAction(this, taskMetaClass);
    }

    protected CreateFromCurrentAction createCreateFromCurrentAction(MetaClass taskMetaClass) {
        return new CreateFromCurrentAction(taskMetaClass);
    }

    protected Action createCreateSubCardAction() {
        return new TaskCreateSubCardAction("createSubCard", cardsTable);
    }

    @Override
    protected boolean isRemoveActionEnabled(Task ts) {
        // Administrators may always remove; others only when the card is in state New and the
        // current or substituted user equals the task's substituted creator. Example: a non-admin
        // who created a task that has left New cannot remove it.
        boolean isAdmin = userSessionTools.isCurrentUserAdministrator();
        boolean cardInNewState = WfUtils.isCardInState(ts, "New");
        return isAdmin || (cardInNewState &&
                userSession.getCurrentOrSubstitutedUser().equals(ts.getSubstitutedCreator()));
    }

    protected void initGanttChart() {
        // When the params contain the SelectPrimaryTask key, whatever its value, view switching is
        // suppressed and the early return skips all chart wiring below: data source binding, date
        // format, click handler and refresh button.
        if (getContext().getParams().containsKey("SelectPrimaryTask")) {
            setShowGanttChartVisible(false);
            return;
        }

        // Columns are chosen by substring match on the property; for example "Resource,StartDate"
        // shows resource and start date and hides initiator and end date. If the property is
        // absent, the chart keeps its own settings.
        String ganttChartColumns = AppContext.getProperty("thesis.ganttChartColumns");
        if (ganttChartColumns != null) {
            if (ganttChartColumns.contains("Resource")) {
                ganttChart.setShowResource(true);
            } else {
                ganttChart.setShowResource(false);
            }
            if (ganttChartColumns.contains("Initiator")) {
                ganttChart.setShowInitiator(true);
            } else {
                ganttChart.setShowInitiator(false);
            }
            if (ganttChartColumns.contains("StartDate")) {
                ganttChart.setShowStartDate(true);
            } else {
                ganttChart.setShowStartDate(false);
            }
            if (ganttChartColumns.contains("EndDate")) {
                ganttChart.setShowEndDate(true);
            } else {
                ganttChart.setShowEndDate(false);
            }
        }
        ganttChartDs.setTaskDataSource(cardsDs);
        // The date format follows the session locale; if no format strings exist for that locale
        // the chart's format is left unchanged.
        FormatStrings formatStrings = Datatypes.getFormatStrings(userSession.getLocale());
        if (formatStrings != null) {
            ganttChart.setDateFormat(formatStrings.getDateFormat());
        }
        // Clicking a chart bar opens its related task the same way as the edit action.
        ganttChart.setTaskClickListener(taskItem -> openTask(taskItem.getRelatedEntity()));
        // cardsDs is refreshed before ganttChartDs, which was bound to it above.
        ganttChartRefresh.setAction(new AbstractAction("actions.Refresh") {
            @Override
            public void actionPerform(Component component) {
                cardsDs.refresh();
                ganttChartDs.refresh();
            }
        });
    }

    private void setShowGanttChartVisible(boolean visible) {
        showGanttChartVisible = visible;
    }

    @Override
    protected String getStyleName(Task task) {
        // Finished, finished-by-initiator and canceled cards take the finished style before any
        // deadline or reminder check.
        if (WfUtils.isCardInStateList(task, new String[]{"Finished", "FinishedByInitiator", "Canceled"})) {
            return "thesis-task-finished";
        }
        // Uses the application time source rather than the local clock to decide whether a task is
        // overdue.
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(timeSource.currentTimestamp());
        // A task is overdue only if it has a planned finish, is not New, the plan lies before now,
        // and it is neither Completed nor InControl. Example: plan one hour ago with a reminder
        // gives thesis-task-remind-overdue, without one thesis-task-overdue; a plan in the future
        // falls through to the reminder style.
        if (task.getFinishDateTimePlan() != null
                && !WfUtils.isCardInState(task, "New")) {
            Calendar taskFinishTime = Calendar.getInstance();
            taskFinishTime.setTime(task.getFinishDateTimePlan());
            if ((taskFinishTime.compareTo(currentTime) < 0
                    && !WfUtils.isCardInStateList(task,
                    new String[]{TaskState.Completed.getName(), TaskState.InControl.getName()}))) {
                return getReminderStyle(task) != null ? "thesis-task-remind-overdue" : "thesis-task-overdue";
            }
        }
        // defaultIfEmpty turns a null reminder style into an empty string, so no style is applied.
        return StringUtils.defaultIfEmpty(getReminderStyle(task), "");
    }

    /**
     * Returns the reminder style when the current user has a card info for this task that is not
     * soft-deleted (deleteTs null); with no loaded card infos it returns null. The list is scanned
     * linearly for each row.
     */
    protected String getReminderStyle(Task task) {
        if (currentUserCardInfos != null) {
            for (CardInfo cardInfo : currentUserCardInfos) {
                if (cardInfo.getCard().equals(task)
                        && cardInfo.getDeleteTs() == null) {
                    return "taskremind";
                }
            }
        }
        return null;
    }

    @Override
    protected List<CardInfo> loadCurrentCardInfo() {
        // Card infos are loaded for the ids currently in cardsDs and for the folder id taken from
        // the window parameters.
        return documentTools.loadCurrentCardInfo(cardsDs.getItemIds(), WindowParams.FOLDER_ID.get(getContext()));
    }

    protected void openTask(Entity entity) {
        openTask(entity, null);
    }

    /**
     * Only the exact setting value "newTab" opens a new tab; any other value, including none,
     * opens in the current tab. The table datasource is refreshed when the editor notifies its
     * listener.
     */
    public void openTask(Entity entity, String columnId) {
        WindowManager.OpenType openType = "newTab".equals(userSettingService.loadSetting("openEditorMode"))
                ? WindowManager.OpenType.NEW_TAB
                : WindowManager.OpenType.THIS_TAB;
        Window window = openEditor("tm$Task.edit", entity, openType);
        window.addListener(actionId -> cardsTable.getDatasource().refresh());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isActiveCard(boolean isCardForCurrentUser, T task) {
        // Since && binds tighter than ||, a non-finished card is active when it is for the current
        // user, or when it is New, has no primary task, and the current user is its creator or
        // initiator.
        return !WfUtils.isCardInStateList(task, new String[]{"Finished", "FinishedByInitiator", "Canceled"})
                && (isCardForCurrentUser ||
                WfUtils.isCardInState(task, "New") && task.getPrimaryTask() == null && userSessionTools.isCurrentUserTaskCreatorOrInitiator(task));
    }

    @Override
    protected void initTableSettings() {
        super.initTableSettings();
        // Nothing is added when the inherited setup leaves no settings popup.
        if (tableSettings == null)
            return;
        if (showGanttChartVisible) {
            // The separator goes in only when other actions precede it, so the list never starts
            // with one.
            if (!tableSettings.getActions().isEmpty()) {
                tableSettings.addSeparator();
            }

            addViewModeActions(tableSettings);
        }
    }

    /**
     * Adds a caption label, then the table-view action marked checked, then the Gantt-view action.
     */
    protected void addViewModeActions(TableSettingsPopupButton settings) {
        Label label = componentsFactory.createComponent(Label.class);
        label.setValue(messages.getMessage(getClass(), "tableSettings.viewType"));
        settings.addLabel(label);
        Action setTableViewAction = new SetTableViewAction(settings);
        settings.addAction(setTableViewAction);
        settings.setChecked(setTableViewAction, true);
        settings.addAction(new SetGanttViewAction(settings));
    }

    protected void initGanttSettings() {
        // Existing items are cleared first so calling this again does not duplicate the label and
        // actions.
        if (ganttSettings != null && !ganttSettings.getActions().isEmpty()) {
            ganttSettings.removeAllActions();
            ganttSettings.removeAllSeparators();
            ganttSettings.removeAllLabels();
        }
        if (showGanttChartVisible) {
            addViewModeActions(ganttSettings);
        }
    }

    /**
     * Switches to the table view; if already checked it returns, because toggleTableView flips
     * relative to current visibility and would otherwise move away from the chosen view.
     */
    protected class SetTableViewAction extends AbstractAction {
        protected TableSettingsPopupButton settings;

        public SetTableViewAction(TableSettingsPopupButton settings) {
            super("tableView");
            this.settings = settings;
        }

        @Override
        public void actionPerform(Component component) {
            if (settings.isChecked(this))
                return;
            // Marks are set by action id on this action's own popup; toggleTableView then re-syncs
            // both popups from the panels' visibility.
            settings.setChecked("ganttView", false);
            settings.setChecked("tableView", true);
            toggleTableView();
        }

        @Override
        public String getCaption() {
            return messages.getMessage(TaskBrowser.class, "view.tableView");
        }
    }

    /**
     * Mirror of SetTableViewAction for the Gantt view, with the same guard against toggling when
     * already checked.
     */
    protected class SetGanttViewAction extends AbstractAction {
        protected TableSettingsPopupButton settings;

        public SetGanttViewAction(TableSettingsPopupButton settings) {
            super("ganttView");
            this.settings = settings;
        }

        @Override
        public void actionPerform(Component component) {
            if (settings.isChecked(this))
                return;
            settings.setChecked("tableView", false);
            settings.setChecked("ganttView", true);
            toggleTableView();
        }

        @Override
        public String getCaption() {
            return messages.getMessage(TaskBrowser.class, "view.ganttView");
        }
    }


    /**
     * tableView takes ganttVbox's previous visibility and ganttVbox is inverted. Example: table
     * shown and chart hidden becomes table hidden and chart shown; this relies on exactly one of
     * the two being visible beforehand.
     */
    protected void toggleTableView() {
        tableView.setVisible(ganttVbox.isVisible());
        ganttVbox.setVisible(!ganttVbox.isVisible());

        // The visible panel is expanded and, when the unwrapped layout is a Vaadin ordered layout,
        // the other component's expand ratio is set to zero so it takes no spare space; the chart
        // data is refreshed each time it is shown.
        if (ganttVbox.isVisible()) {
            ganttChartDs.refresh();
            mainLayout.expand(ganttVbox);
            com.vaadin.ui.Component layout = WebComponentsHelper.unwrap(mainLayout);
            if (layout instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) layout).setExpandRatio(WebComponentsHelper.unwrap(split), 0.0f);
            }
        } else {
            mainLayout.expand(split);
            com.vaadin.ui.Component layout = WebComponentsHelper.unwrap(mainLayout);
            if (layout instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) layout).setExpandRatio(WebComponentsHelper.unwrap(ganttVbox), 0.0f);
            }
        }

        // Both popups are updated so their check marks agree regardless of which popup started the
        // switch.
        updateTableSettingsViewMode(tableSettings);
        updateTableSettingsViewMode(ganttSettings);
    }

    protected void updateTableSettingsViewMode(TableSettingsPopupButton settings) {
        boolean tableViewIsVisible = tableView.isVisible();
        settings.setChecked("tableView", tableViewIsVisible);
        settings.setChecked("ganttView", !tableViewIsVisible);
    }

    /**
     * Pattern-based creation restricted by create permission; the create popup is hidden after the
     * inherited action runs. This action is only added when create exists.
     */
    protected class BrowserCreateTaskFromPatternAction extends CreateTaskFromPatternAction {
        protected MetaClass taskMetaClass;

        public BrowserCreateTaskFromPatternAction(LegacyFrame frame, MetaClass taskMetaClass) {
            super(frame);
            this.taskMetaClass = taskMetaClass;
        }

        @Override
        public void actionPerform(Component component) {
            super.actionPerform(component);
            create.setPopupVisible(false);
        }

        @Override
        public boolean isEnabled() {
            return security.isEntityOpPermitted(taskMetaClass, EntityOp.CREATE);
        }

        @Override
        protected Consumer<Collection<TaskPattern>> createLookupHandler() {
            // An empty or null selection is ignored; only the first chosen pattern is used,
            // reloaded with the edit view before createFromPattern fills a new task, and the
            // editor receives the pattern as initialTemplate.
            return items -> {
                if (CollectionUtils.isEmpty(items))
                    return;

                TaskPattern taskPattern = items.iterator().next();
                LoadContext<TaskPattern> ctx = new LoadContext<>(TaskPattern.class)
                        .setId(taskPattern.getId()).setView("edit");
                taskPattern = dataService.load(ctx);

                Task filledTask = taskmanService.createFromPattern(taskPattern);

                Window window = openEditor("tm$Task.edit", filledTask, WindowManager.OpenType.THIS_TAB,
                        Collections.singletonMap("initialTemplate", taskPattern));
                window.addListener(actionId -> cardsTable.getDatasource().refresh());
            };
        }
    }

    protected class CreateFromCurrentAction extends AbstractAction {
        protected MetaClass taskMetaClass;

        public CreateFromCurrentAction(MetaClass taskMetaClass) {
            super("actions.Copy");
            this.taskMetaClass = taskMetaClass;
        }

        @Override
        public void actionPerform(Component component) {
            // Copies the datasource's current item; with none, a notification is shown instead.
            // The create popup is hidden in both cases.
            Task currentTask = (Task) cardsDs.getItem();
            if (currentTask != null) {
                Class taskClass = metadata.getExtendedEntities().getEffectiveClass(Task.class);
                // Throws before any copy is made if the effective Task class does not resolve.
                Preconditions.checkNotNullArgument(taskClass);

                Task newTask = copyTask(currentTask);

                Window window = openEditor("tm$Task.edit", newTask, WindowManager.OpenType.THIS_TAB,
                        Collections.singletonMap("initialTemplate", currentTask));
                window.addListener(actionId -> cardsTable.getDatasource().refresh());
            } else {
                showNotification(getMessage("selectTask.msg"), Frame.NotificationType.HUMANIZED);
            }
            create.setPopupVisible(false);
        }

        protected Task copyTask(Task currentTask) {
            // The last argument is true only when the configured task numerator type is ON_CREATE.
            return taskmanService.cloneTask(currentTask, true, true,
                    NumeratorType.ON_CREATE == tmConfig.getTaskNumeratorType());
        }


        @Override
        public boolean isEnabled() {
            return security.isEntityOpPermitted(taskMetaClass, EntityOp.CREATE);
        }
    }

    protected void initTableInitiatorColumn(String propertyName, Table table) {
        table.addGeneratedColumn(propertyName, new Table.ColumnGenerator() {
            @Override
            public com.telsaria.cuba.gui.components.Component generateCell(Entity entity) {
                Task task = (Task) entity;

                User initiator = task.getInitiator();
                String initiatorString = CardUserMessageHelper.getCommaSeparatedUsers(
                        Collections.singletonList(initiator));
                return new Table.PlainTextCell(initiatorString);
            }
        });
    }

    /**
     * Turns the selected task into a new task pattern and opens the pattern editor on it.
     */
    protected class SaveTaskAsTemplateAction extends ListAction {

        public SaveTaskAsTemplateAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            Set selected = cardsTable.getSelected();
            // Works only with exactly one selected row; it then takes cardsDs's current item
            // rather than the selected element.
            if (selected.size() != 1)
                return;
            Task task = (Task) cardsDs.getItem();
            Class<Task> taskClass = metadata.getExtendedEntities().getEffectiveClass(Task.class);
            View taskEditView = metadata.getViewRepository().getView(taskClass, "edit");
            // The task is reloaded through the effective class with its edit view before a pattern
            // is built from it; the pattern's creator is the session user and its substituted
            // creator the current or substituted user.
            LoadContext<? extends Task> ctx = new LoadContext<>(taskClass).
                    setId(task.getId()).setView(taskEditView);
            task = dataService.load(ctx);

            TaskPattern newTaskPattern = taskmanService.createTaskPattern(task);
            newTaskPattern.setCreator(userSession.getUser());
            newTaskPattern.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            openEditor("tm$TaskPattern.edit", newTaskPattern, WindowManager.OpenType.THIS_TAB);
        }

        @Override
        public boolean isEnabled() {
            MetaClass metaClass = cardsTable.getDatasource().getMetaClass();
            // Requires create permission on the table's meta class in addition to the inherited
            // list-action condition.
            return security.isEntityOpPermitted(metaClass, EntityOp.CREATE) && super.isEnabled();
        }
    }

}
