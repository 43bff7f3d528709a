/*
 * Lists the transfer office files for a chosen organization and year, lets the user assign a
 * transfer action to each row or to all rows, and runs the checked rows through
 * TransferOfficeFileService. Changing the organization or the year refreshes the datasource and
 * recounts the rows that can run. checkCount holds that number and alone enables the execute
 * button. It is rebuilt by setExecuteEnabled and adjusted step by step by checkbox and bulk-status
 * changes. Action ids in actionsMap serve three purposes: status values stored on rows, option
 * values, and message keys for captions. After execute, a row's result holds "permissible" or a
 * message, which hides its checkbox or shows the error.
 */
package com.telsaria.thesis.web.ui.common.transferofficefile;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.ReportGuiManager;
import com.telsaria.thesis.core.app.TransferOfficeFileService;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TransferOfficeFile;
import com.telsaria.thesis.web.app.NomenclatureYearTools;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.common.transferofficefile.formatter.TransferStatusFormatter;
import com.vaadin.v7.ui.AbstractSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TransferOfficeFileForm extends AbstractWindow {

    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected Messages messages;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DataService dataService;
    @Inject
    protected ReportGuiManager reportGuiManager;
    @Inject
    protected TransferOfficeFileService transferOfficeFileService;
    @Inject
    protected NomenclatureYearTools nomenclatureYearTools;

    @Inject
    protected TransferOfficeDatasource transferOfficeDs;
    @Inject
    protected LookupField<Organization> organizationField;
    @Inject
    protected LookupField<String> allActionsField;
    @Inject
    protected LookupField<Integer> yearField;
    @Inject
    protected TextField<String> nextYearField;


    @Inject
    protected Button print;
    @Inject
    protected Button execute;
    @Inject
    protected Button applyAll;

    @Inject
    protected Table<TransferOfficeFile> officeTable;

    @Inject
    protected Button checkAll;
    @Inject
    protected Button unCheckAll;
    @Inject
    protected UiComponents uiComponents;


    /**
     * Insertion order is kept, so the bulk options and the report's locActions list the actions as
     * empty, close and create new, create new, extend, close.
     */
    protected LinkedHashMap<String, TransferAction> actionsMap = new LinkedHashMap<String, TransferAction>();

    /**
     * Filled by the status column generator with one label per row id, and cleared each time that
     * column is regenerated.
     */
    protected Map<UUID, HasValue<String>> statusMap = new HashMap<UUID, HasValue<String>>();


    /**
     * Cached after the first lookup in printReport, so later prints reuse it.
     */
    protected Report report;

    /**
     * Number of checked rows that are not yet permissible and have a non-empty status; execute is
     * enabled only while this is above zero.
     */
    protected Integer checkCount = 0;
    /**
     * One checkbox per row entity, reused when the check column is regenerated so each checkbox
     * gets its value listener only once; lookup relies on the entity's equals and hashCode.
     */
    protected Map<TransferOfficeFile, CheckBox> checkedMap = new HashMap<TransferOfficeFile, CheckBox>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Setting the year here already fires refresh, but no organization is chosen yet, so the
        // datasource loads nothing at this point.
        initYearFields();
        initActionsMap();
        initAllActionsField();
        // The listener is registered before the default organization is assigned below, so
        // assigning a non-null default triggers the first real load.
        addRefreshAction();
        initGenerateColumns();
        initialCheckUnCheckButton();

        // Print and apply-all are enabled only while the datasource holds at least one row.
        transferOfficeDs.addCollectionChangeListener(e -> {
            boolean enable = CollectionUtils.isNotEmpty(transferOfficeDs.getItemIds());
            print.setEnabled(enable);
            applyAll.setEnabled(enable);
        });

        organizationField.setValue(configuration.getConfigCached(DefaultEntityConfig.class).getOrganizationDefault());

        Table.Column<TransferOfficeFile> statusColumn = officeTable.getColumn("status");
        statusColumn.setFormatter(new TransferStatusFormatter(actionsMap));
    }

    protected void initAllActionsField() {
        // The field cannot be cleared, so once set it always holds an action id.
        setNullSelectionAllowed(allActionsField, false);
        // Maps caption to id, so the field displays captions while its value is the action id that
        // applyAllActions writes into row statuses.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        for (Map.Entry<String, TransferAction> entry : actionsMap.entrySet()) {
            map.put(entry.getValue().getCaption(), entry.getKey());
        }

        allActionsField.setOptionsMap(map);

        allActionsField.setValue(transferOfficeDs.getDefaultAction());
    }

    /**
     * Unwraps to the Vaadin component; if it is not an AbstractSelect, the call does nothing.
     */
    protected void setNullSelectionAllowed(Component target, boolean isAllowed) {
        com.vaadin.ui.Component vComponent = WebComponentsHelper.unwrap(target);
        if (vComponent instanceof AbstractSelect) {
            ((AbstractSelect) vComponent).setNullSelectionAllowed(isAllowed);
        }
    }

    protected void initActionsMap() {
        // This and the next two actions keep the base perform: validate first, then run doAction
        // only when validation answers "permissible".
        AbstractTransferAction closeAndCreateNewAction = new AbstractTransferAction("3_closeAndCreateNew") {
            public String doAction(OfficeFile officeFile, String decision) {
                return transferOfficeFileService.closeAndCreateNew(officeFile, decision);
            }
        };

        AbstractTransferAction createNewAction = new AbstractTransferAction("5_createNew") {
            public String doAction(OfficeFile officeFile, String decision) {
                return transferOfficeFileService.createNew(officeFile, decision);
            }
        };

        AbstractTransferAction extendAction = new AbstractTransferAction("4_extend") {
            public String doAction(OfficeFile officeFile, String decision) {
                // Extending ignores the decision argument.
                return transferOfficeFileService.extend(officeFile);
            }
        };

        AbstractTransferAction closeAction = new AbstractTransferAction("2_close") {
            // Skips validation and reports "permissible" whatever the service returns. decision is
            // this instance's field, which nothing here assigns, and close ignores it anyway.
            public String perform(TransferOfficeFile transferOfficeFile) {
                doAction(transferOfficeFile.getOfficeFile(), decision);
                return "permissible";
            }

            public String doAction(OfficeFile officeFile, String decision) {
                return transferOfficeFileService.close(officeFile);
            }
        };

        AbstractTransferAction emptyAction = new AbstractTransferAction("1_empty") {
            // Returns a blank result, so the row stays open. execute never reaches this because
            // availableTransfer excludes empty statuses.
            public String perform(TransferOfficeFile transferOfficeFile) {
                return "";
            }

            public String doAction(OfficeFile officeFile, String decision) {
                return "";
            }
        };

        actionsMap.put(emptyAction.getId(), emptyAction);
        actionsMap.put(closeAndCreateNewAction.getId(), closeAndCreateNewAction);
        actionsMap.put(createNewAction.getId(), createNewAction);
        actionsMap.put(extendAction.getId(), extendAction);
        actionsMap.put(closeAction.getId(), closeAction);
    }


    protected void initYearFields() {
        // Options are the current year, then the previous one. The listener writes the following
        // year as text into the next-year field, so a year N becomes "N+1", and then reloads the
        // rows.
        List<Integer> yearList = getYearList();
        yearField.setOptionsList(yearList);
        yearField.setOptionCaptionProvider(Object::toString);
        setNullSelectionAllowed(yearField, false);
        yearField.addValueChangeListener(e -> {
            Integer year = yearField.getValue();
            setNextFieldValue(nextYearField,
                    year != null ? Integer.toString(year + 1) : null);
            refresh();
        });

        // Selects the current year, which is the first element, and this fires the listener.
        yearField.setValue(yearList.get(0));
    }

    protected List<Integer> getYearList() {
        // Always returns two years, current first; the year comes from NomenclatureYearTools.
        int current = nomenclatureYearTools.getCurrentYear();
        int previous = current - 1;

        List<Integer> yearList = new LinkedList<Integer>();
        yearList.add(current);
        yearList.add(previous);

        return yearList;
    }

    // Temporarily makes the field editable to set the value, then restores its editable state
    protected <T extends HasValue<V> & Component.Editable, V> void setNextFieldValue(T field, V value) {
        boolean editable = field.isEditable();
        field.setEditable(true);
        field.setValue(value);
        field.setEditable(editable);
    }

    protected void initialCheckUnCheckButton() {
        checkAll.setAction(createCheckUnCheckAction(true));
        unCheckAll.setAction(createCheckUnCheckAction(false));
    }

    protected Action createCheckUnCheckAction(final boolean checked) {
        // Builds the select-all and clear-all actions. Only rows with a blank result are toggled,
        // so rows that already ran keep their flag.
        String actionName = checked ? "checkAll" : "unCheckAll";
        return new AbstractAction(actionName) {
            public void actionPerform(Component component) {
                for (Object o : transferOfficeDs.getItemIds()) {
                    TransferOfficeFile tof = transferOfficeDs.getItem((UUID) o);
                    if (StringUtils.isBlank(tof.getResult())) {
                        tof.setCheck(checked);
                    }
                }
                // Regenerating the column resets checkCount and pushes the new entity flags into
                // the checkboxes. setExecuteEnabled then recounts from the entity flags from
                // scratch.
                addCheckGenerateColumn();
                setExecuteEnabled();
            }

            // An empty caption is supplied for the action.
            public String getCaption() {
                return "";
            }
        };
    }

    /**
     * Recounts from zero using availableTransfer. If the datasource is not VALID, the count stays
     * 0 and execute is disabled.
     */
    protected void setExecuteEnabled() {
        checkCount = 0;
        if (Datasource.State.VALID == transferOfficeDs.getState()) {
            for (Object o : transferOfficeDs.getItemIds()) {
                TransferOfficeFile tof = transferOfficeDs.getItem((UUID) o);
                if (availableTransfer(tof)) {
                    checkCount++;
                }
            }
        }
        updateExecuteButtonEditable();
    }


    protected void initGenerateColumns() {
        addCheckGenerateColumn();
        addOfficeFileNameGenerateColumn();
        addStatusGenerateColumn();
        addDocCountGenerateColumn();
        addDocTemplatesNamesGenerateColumn();
        addResultGenerateColumn();
    }

    protected void addCheckGenerateColumn() {
        // Resets the counter. Callers that need an accurate value call setExecuteEnabled
        // afterwards, as the select-all, clear-all and execute paths do.
        checkCount = 0;
        officeTable.removeGeneratedColumn("check");
        officeTable.addGeneratedColumn("check", new Table.ColumnGenerator<TransferOfficeFile>() {
            public Component generateCell(TransferOfficeFile tof) {
                // Reuses the row's existing checkbox, if one was created, instead of building a
                // new one with a second listener.
                CheckBox checkBox = checkedMap.get(tof);
                if (checkBox == null) {
                    checkBox = uiComponents.create(CheckBox.class);
                    checkBox.addValueChangeListener(getListener(tof));
                    checkedMap.put(tof, checkBox);
                }
                checkBox.setValue(tof.getCheck());
                // Rows that already transferred successfully show no checkbox.
                checkBox.setVisible(!"permissible".equals(tof.getResult()));

                return checkBox;
            }

            Consumer<HasValue.ValueChangeEvent<Boolean>> getListener(final TransferOfficeFile tof) {
                return e -> {
                    Boolean value = e.getValue();
                    // Ignores cleared values, events whose value equals the previous one, and rows
                    // already marked permissible.
                    if (value != null && value != e.getPrevValue() && !"permissible".equals(tof.getResult())) {
                        tof.setCheck(value);
                        // Only rows with a non-empty status affect the count, which matches
                        // availableTransfer. For example, checking a "4_extend" row moves the
                        // count from 0 to 1 and enables execute, while checking a "1_empty" row
                        // leaves it at 0.
                        if (!isEmptyStatus(tof.getStatus())) {
                            if (value) {
                                checkCount++;
                            } else {
                                checkCount--;
                            }
                        }
                        updateExecuteButtonEditable();
                    }
                };
            }
        });
    }

    protected void addDocTemplatesNamesGenerateColumn() {
        officeTable.removeGeneratedColumn("docTemplatesNames");
        officeTable.addGeneratedColumn("docTemplatesNames", (col -> {
                    Label<String> templateCount = uiComponents.create(Label.NAME);
                    // Shows how many template names the row has, followed by the localized suffix;
                    // three names render as "3 " plus the suffix.
                    templateCount.setValue(col.getDocTemplatesNames().size() + " " + getMessage("countSuffix"));
                    return templateCount;
                })
        );
    }

    protected void addResultGenerateColumn() {
        officeTable.removeGeneratedColumn("result");
        // A blank result gives an empty label, "permissible" gives an OK icon link button styled
        // without border or indicator, and any other text is shown as an error label.
        officeTable.addGeneratedColumn("result", new Table.ColumnGenerator() {
            @Override
            public Component generateCell(Entity entity) {
                TransferOfficeFile tof = (TransferOfficeFile) entity;
                if (StringUtils.isNotBlank(tof.getResult())) {
                    if ("permissible".equals(tof.getResult())) {
                        Button success = uiComponents.create("linkButton");
                        success.setIcon("icons/ok.png");
                        com.vaadin.ui.Button vButton = WebComponentsHelper.unwrap(success);
                        vButton.addStyleName("thesis-without-border");
                        vButton.addStyleName("thesis-without-indicator");
                        return success;
                    } else {
                        Label<String> errorMessageLabel = uiComponents.create(Label.NAME);
                        errorMessageLabel.setStyleName("v-label-thesis-error");
                        errorMessageLabel.setValue(tof.getResult());
                        return errorMessageLabel;
                    }
                } else {
                    return uiComponents.create(Label.NAME);
                }
            }
        });
    }

    protected void addStatusGenerateColumn() {
        // Regenerated after a bulk status change so the labels show the new statuses.
        statusMap.clear();
        officeTable.removeGeneratedColumn("status");
        officeTable.addGeneratedColumn("status", (col -> {
            String status = col.getStatus();

            TransferAction action = actionsMap.get(status);


            Label<String> statusLabel = uiComponents.create(Label.NAME);

            // The empty action's id renders as blank text instead of its caption. Other statuses
            // get their caption from actionsMap.
            if ("1_empty".equals(status)) {
                statusLabel.setValue("");
            } else {
                statusLabel.setValue(action.getCaption());
            }

            statusMap.put(col.getId(), statusLabel);
            return statusLabel;
        }));
    }

    protected void addOfficeFileNameGenerateColumn() {
        officeTable.removeGeneratedColumn("officeFile");
        officeTable.addGeneratedColumn("officeFile", (col -> {
                    OfficeFile officeFile = col.getOfficeFile();
                    String labelValue = "";
                    // A row without an office file shows an empty name.
                    if (officeFile != null) {
                        labelValue = officeFile.getDisplayedNameWithoutYear();
                    }

                    Label<String> officeFileLabel = uiComponents.create(Label.NAME);
                    officeFileLabel.setValue(labelValue);
                    return officeFileLabel;
                })
        );
    }

    protected void addDocCountGenerateColumn() {
        officeTable.removeGeneratedColumn("docCount");
        officeTable.addGeneratedColumn("docCount", (col -> {
                            // docCount is expected to be non-null, since toString is called on it
                            // directly.
                            String docCount = col.getDocCount().toString();

                            Label<String> docCountLabel = uiComponents.create(Label.NAME);
                            docCountLabel.setValue(docCount + " " + getMessage("countSuffix"));
                            return docCountLabel;
                        })
        );
    }


    protected void addRefreshAction() {
        organizationField.addValueChangeListener(e -> refresh());
    }

    /**
     * Builds the same parameters the datasource reads: the organization under the
     * ThesisScreenParameters key and the year under "year". A null value for either one leaves the
     * datasource empty.
     */
    protected void refresh() {
        Map<String, Object> params = new HashMap<>();
        Organization organization = organizationField.getValue();
        Integer year = yearField.getValue();

        ThesisScreenParameters.ORGANIZATION.set(params, organization);

        params.put("year", year);

        transferOfficeDs.refresh(params);

        // The counter is recomputed after the reload because the old rows and their flags are
        // gone.
        setExecuteEnabled();
    }


    /**
     * Runs every row that is checked, not yet permissible and has a non-empty status, and stores
     * each action's feedback as the row's result. Rows that end with an error keep their check and
     * stay countable, so execute can retry them.
     */
    public void execute() {
        for (Object id : transferOfficeDs.getItemIds()) {
            UUID uuid = (UUID) id;
            TransferOfficeFile transferOfficeFile = transferOfficeDs.getItem(uuid);
            if (availableTransfer(transferOfficeFile)) {
                // The row status is the action id, so it keys straight into actionsMap.
                TransferAction action = findActionById(transferOfficeFile.getStatus());

                String feedback = action.perform(transferOfficeFile);
                transferOfficeFile.setResult(feedback);
            }
        }
        showCompleteNotification();
        // Regenerating the column hides the checkboxes of newly permissible rows before the count
        // is rebuilt.
        addCheckGenerateColumn();
        setExecuteEnabled();
    }


    /**
     * Reports a problem when any checked row has a non-blank result other than "permissible",
     * which includes errors left from earlier runs.
     */
    protected void showCompleteNotification() {
        boolean foundProblem = false;
        for (TransferOfficeFile tof : transferOfficeDs.getItems()) {
            if (tof.getCheck()) {
                if (StringUtils.isNotBlank(tof.getResult())
                        && !"permissible".equals(tof.getResult())) {
                    foundProblem = true;
                }
            }
        }
        showNotification(foundProblem ? getMessage("okError") : getMessage("ok"), Frame.NotificationType.HUMANIZED);
    }


    public void printReport() {
        // The report is looked up only while no report is cached.
        if (report == null) {
            report = loadReport();
        }
        reportGuiManager.printReport(report, getReportParams());
    }

    protected Report loadReport() {
        LoadContext<Report> loadContext = new LoadContext<>(Report.class);
        // The report is found by name, and the name is the localized "reportName" message.
        loadContext.setQueryString("select r from report$Report r where r.name = :name")
                .setParameter("name", getMessage("reportName"));
        return dataService.load(loadContext);
    }

    /**
     * Passes the selected year and next year as text, the organization, and every loaded row.
     * locActions is a flat list of id and caption pairs with a trailing comma, for example
     * "1_empty,caption,3_closeAndCreateNew,caption,...,".
     */
    protected Map<String, Object> getReportParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("currentYear", yearField.getValue() != null ? yearField.getValue().toString() : null);
        params.put("nextYear", nextYearField.getValue());
        ThesisScreenParameters.ORGANIZATION.set(params, organizationField.getValue());

        List<TransferOfficeFile> transferList = new ArrayList<>();

        StringBuilder locActionsBuilder = new StringBuilder();

        for (Object id : transferOfficeDs.getItemIds()) {
            TransferOfficeFile tof = transferOfficeDs.getItem((UUID) id);
            transferList.add(tof);
        }

        params.put("transferOfficeFiles", transferList);

        for (Map.Entry<String, TransferAction> entry : actionsMap.entrySet()) {
            locActionsBuilder.append(entry.getKey()).append(",").append(entry.getValue().getCaption()).append(",");
        }

        params.put("locActions", locActionsBuilder.toString());

        return params;
    }

    /**
     * Returns null for a status that is not an action id.
     */
    private TransferAction findActionById(String status) {
        return actionsMap.get(status);
    }


    /**
     * Assigns the selected bulk action to every checked row not yet permissible, then regenerates
     * the status column. Unchecked rows keep their status.
     */
    public void applyAllActions() {
        String status = allActionsField.getValue();
        if (StringUtils.isNotBlank(status)) {
            for (Object o : transferOfficeDs.getItemIds()) {
                TransferOfficeFile tof = transferOfficeDs.getItem((UUID) o);
                if (availableChangeStatusTransfer(tof)) {
                    // Must run before setStatus, because it compares the row's old status with the
                    // new one.
                    changeCheckCount(tof, status);
                    tof.setStatus(status);
                }
            }
            addStatusGenerateColumn();
        }
    }

    /**
     * Adjusts the counter only for checked rows and only when the status crosses between empty and
     * non-empty. For example, moving from "1_empty" to "2_close" adds 1, the reverse subtracts 1,
     * and moving from "4_extend" to "2_close" leaves it unchanged.
     */
    protected void changeCheckCount(TransferOfficeFile tof, String newStatus) {
        CheckBox checkBox = checkedMap.get(tof);
        // Uses the checkbox state instead of the entity flag; rows whose checkbox was never
        // rendered fall back to the entity flag.
        if (BooleanUtils.isTrue(checkBox != null ? checkBox.getValue() : tof.getCheck())) {
            if (!isEmptyStatus(tof.getStatus()) && isEmptyStatus(newStatus)) {
                checkCount--;
            } else if (isEmptyStatus(tof.getStatus()) && !isEmptyStatus(newStatus)) {
                checkCount++;
            }
        }
        updateExecuteButtonEditable();
    }

    protected void updateExecuteButtonEditable() {
        execute.setEnabled(checkCount > 0);
    }

    protected boolean availableTransfer(TransferOfficeFile tof) {
        // A row can run only if its status could be changed and it also names a real action.
        return availableChangeStatusTransfer(tof) && !isEmptyStatus(tof.getStatus());
    }

    protected boolean availableChangeStatusTransfer(TransferOfficeFile tof) {
        // Rows already marked permissible can be neither re-run nor given a new status.
        return tof.getCheck() && !"permissible".equals(tof.getResult());
    }

    protected boolean isEmptyStatus(String status) {
        // A null or blank status counts as empty, just like the empty action's id.
        return "1_empty".equals(status) || StringUtils.isBlank(status);
    }

    /**
     * Inner class that uses the form's service and messages. The validation message is what
     * perform returns, so doAction's own return value is discarded. The decision field belongs to
     * the instance and is shared by every row the action runs on.
     */
    abstract class AbstractTransferAction implements TransferAction {
        protected String id;
        protected String decision;

        protected AbstractTransferAction(String id) {
            this.id = id;
        }

        public String perform(TransferOfficeFile transferOfficeFile) {
            String validatingMessage = transferOfficeFileService.validateOfficeFileForTransfer(transferOfficeFile.getOfficeFile());
            // The service must return a non-null message, since equals is called on it.
            if (validatingMessage.equals("permissible")) {
                decision = "merge";
                doAction(transferOfficeFile.getOfficeFile(), decision);
            }
            return validatingMessage;
        }

        public abstract String doAction(OfficeFile officeFile, String decision);

        public String getCaption() {
            // The action id doubles as the message key in this form's message pack.
            return messages.getMessage(TransferOfficeFileForm.class, getId());
        }

        protected String getId() {
            return id;
        }
    }

    /**
     * perform returns the text stored in the row's result, where "permissible" marks success;
     * getCaption feeds the options, the status labels and the report.
     */
    public interface TransferAction {
        String perform(TransferOfficeFile transferOfficeFile);

        String getCaption();
    }

}
