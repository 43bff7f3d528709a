/*
 * Builds a screen that lists the cards and task groups held by one user, the old user, and either
 * hands the checked items to a user picked in usersDs or cancels their processes. init wires
 * actions and listeners, applySettings loads the data and builds the group filter, and picking
 * another old user reloads everything. executeTask validates the checked rows and calls
 * ReassignmentService for each one. It then copies each processed row into reassignmentChangedDs,
 * marks the original inactive, reloads the page and may offer to deactivate the old user. The
 * fields user, checkSize, canceled, changed and reassignmentPerformed carry state between these
 * steps.
 */
package com.telsaria.thesis.web.ui.reassignment;

import com.google.common.base.Joiner;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.app.LinkColumnHelper;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebCheckBox;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EntityRole;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.gui.app.cardroles.CardRolesValidator;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.shared.ui.ContentMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class ReassignmentForm extends AbstractWindow {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected CardRolesValidator cardRolesValidator;

    @Inject
    protected OptionsGroup<Object, Object> newUserGroup;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected LookupField lookupFieldId;

    @Inject
    protected LookupField<User> lookupOldUserFieldId;

    @Inject
    protected LookupField reassignmentFilter;

    @Inject
    protected Label label;

    @Inject
    protected Label reassignmentInfo;

    @Inject
    protected GroupTable reassignmentTable;

    @Inject
    protected GroupTable reassignmentChangedTable;

    @Inject
    protected Button checkAll;

    @Inject
    protected Button unCheckAll;

    @Inject
    protected Button prevPageButton;

    @Inject
    protected Button nextPageButton;

    @Inject
    protected ReassignmentService reassignmentService;

    @Inject
    protected CollectionDatasource<User, UUID> usersDs;

    @Inject
    protected OrgStructureService orgStructureService;

    @Inject
    protected Button execute;

    /**
     * Rows still to process for the current user. It is looked up by id in init and cast, not
     * injected, so it is null until init runs.
     */
    protected ReassignmentCollectionDatasource reassignmentDs;

    /**
     * Receives a new copy of every row that was reassigned or cancelled; its size feeds the
     * changed tab caption and the changedInfo label.
     */
    protected ReassignmentCollectionDatasource reassignmentChangedDs;

    /**
     * The user whose items are listed. It is set from the "user" screen parameter and replaced by
     * lookupOldUserFieldId; while it is null, paging and task-group checks return early and the
     * table is cleared.
     */
    protected User user;

    /**
     * Number of checked rows shown in the count label. initCheckSize recounts it from scratch, and
     * each checkbox change adds or removes one.
     */
    protected Integer checkSize = 0;

    /**
     * Cancelled and changed counters for the changedInfo label; they reset to 0 whenever another
     * old user is chosen.
     */
    protected Integer canceled = 0;

    protected Integer changed = 0;

    /**
     * Value that userIsNotBusy compares each row's active flag with; with true, any active row
     * means the user still holds work.
     */
    protected boolean showActiveInfo = true;

    /**
     * Set by the first executeTask call; askAboutDeactivateUser offers deactivation only after
     * this.
     */
    protected boolean reassignmentPerformed = false;

    /**
     * Option values of newUserGroup; the executing methods compare the selected value with these
     * two ids.
     */
    protected static final int REASSIGN_TO_USER_GROUP_ID = 1;
    protected static final int CANCEL_GROUP_ID = 2;
    /**
     * Filter option meaning "all groups"; isActiveReassignmentGroup treats it like a null filter
     * value.
     */
    protected static final String ALL_VALUE = "allV";

    /**
     * Created once by getFilterValueListener so that the same instance can be removed and added
     * again around programmatic filter changes.
     */
    private Consumer<HasValue.ValueChangeEvent<?>> filterValueListener;


    protected ClientConfig clientConfig;

    @Override
    public void init( Map<String, Object> params) {
        super.init(params);

        // Read here because the item click actions below take their shortcut from it.
        clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);

        // Both datasources must be fetched before initPaging and initReassignmentDs, which add
        // listeners to them, and user must be set before initCaption builds the title.
        reassignmentDs = (ReassignmentCollectionDatasource)getDsContext().get("reassignmentDs");
        reassignmentChangedDs = (ReassignmentCollectionDatasource)getDsContext().get("reassignmentChangedDs");
        user = (User)params.get("user");
        initCaption();

        initialCheckUnCheckButton();

        initPaging();

        initOptionGroup();

        initReassignmentDs();

        initGenerateColumns();

        // set param for information label
        reassignmentInfo.setValue(messages.getMessage(getClass(), "reassignmentInfo"));
        ((com.vaadin.ui.Label) WebComponentsHelper.unwrap(reassignmentInfo)).setContentMode(ContentMode.HTML);

        // Opens the card of the first selected row on click or with the edit shortcut; openCard
        // ignores rows that hold no entity.
        reassignmentTable.setItemClickAction(new ItemTrackingAction("openCard") {
            {
                setShortcut(clientConfig.getTableEditShortcut());
            }

            @Override
            public void actionPerform(Component component) {
                openCard((Entity)reassignmentTable.getSelected().iterator().next());
            }
        });

        reassignmentChangedTable.setItemClickAction(new ItemTrackingAction("openCard") {
            {
                setShortcut(clientConfig.getTableEditShortcut());
            }

            @Override
            public void actionPerform(Component component) {
                openCard((Entity)reassignmentChangedTable.getSelected().iterator().next());
            }
        });

        // Switching the old user reloads page 0, rebuilds the filter with only the groups that
        // have infos and clears their selection. It also empties the changed list, clears the
        // target user field and resets both counters.
        lookupOldUserFieldId.addValueChangeListener(e -> {

            user = e.getValue();
            refreshDs();
            List<ReassignmentGroup> reassignmentGroups = reassignmentDs.getReassignmentGroups();
            LinkedHashMap<String, Object> states = new LinkedHashMap<>();
            states.put(getMessage("all"), ALL_VALUE);
            for (ReassignmentGroup tg : reassignmentGroups) {
                // Groups with no infos are left out of the filter here, whereas applySettings
                // lists every group.
                if (tg.getInfos().size() != 0) {
                    states.put(tg.getCaption(), tg);
                    tg.setSelected(false);
                    reassignmentDs.updateReassignmentGroup(tg);
                }
            }

            fillReassignmentFilter(states);

            reassignmentChangedDs.clear();
            // refreshDs already ran with a null user; clearing makes sure no rows from the
            // previous user stay visible.
            if (user == null) {
                reassignmentDs.clear();
            }

            lookupFieldId.setValue(null);

            changed = 0;
            canceled = 0;
            updateChangedInfo();
        });

        // Refreshes the summary on every tab switch because the changedInfo label may only be
        // found on one tab.
        tabsheet.addSelectedTabChangeListener(e -> updateChangedInfo());
    }

    protected void updateChangedInfo() {
        // The label is looked up by id and may be absent, so the update is skipped in that case.
        // Its arguments are, in order, the number of changed rows, the cancelled count and the
        // changed count.
        Label changedInfo = (Label) getComponent("changedInfo");
        if (changedInfo != null) {
            changedInfo.setValue(messages.formatMessage(getClass(), "changedInfo.msg",
                    reassignmentChangedDs.getItemIds().size(),
                    canceled,
                    changed
            ));
        }
    }

    protected void initCaption() {
        // With no user the caption is formatted with an empty name.
        setCaption(messages.formatMessage(getClass(), "reassignment.caption" ,(user!=null)?user.getName():""));
    }

    protected void initialCheckUnCheckButton(){
        checkAll.setAction(createCheckUnCheckAction(true));
        unCheckAll.setAction(createCheckUnCheckAction(false));
    }

    /**
     * Each paging button reloads with a direction instead of an offset. The collection listener
     * keeps both buttons in step with the datasource's hasPrev and hasNext flags after every load.
     */
    protected void initPaging() {
        prevPageButton.setAction(new AbstractAction("prevPageAction") {
            @Override
            public void actionPerform(Component component) {
                updateDatasource(MoveState.MOVE_PREV);
            }
        });
        nextPageButton.setAction(new AbstractAction("nextPageAction") {
            @Override
            public void actionPerform(Component component) {
                updateDatasource(MoveState.MOVE_NEXT);
            }
        });
        reassignmentDs.addCollectionChangeListener(e -> onCollectionChanged());
        // The listener only fires on later changes, so a datasource that is already loaded gets
        // its button state set now.
        if (reassignmentDs.getState() == Datasource.State.VALID) {
            onCollectionChanged();
        }
    }

    protected void onCollectionChanged() {
        if (reassignmentDs == null)
            return;
        prevPageButton.setEnabled(reassignmentDs.hasPrev);
        nextPageButton.setEnabled(reassignmentDs.hasNext);
    }

    /**
     * Builds the action for the check-all or uncheck-all button. Only active rows change; rows
     * already processed keep their flag.
     */
    protected Action createCheckUnCheckAction(Boolean checked){
        String actionName = (checked)?"checkAll":"unCheckAll";
        return new AbstractAction(actionName) {
            @Override
            public void actionPerform(Component component) {
                for (Object o : reassignmentDs.getItemIds()) {
                    ReassignmentEntityInfo info = reassignmentDs.getItem((UUID) o);
                    if (info != null && info.getActive()) {
                        info.setCheck(checked);
                    }
                }
                // The checkbox column is generated from each row's value, so the table is
                // repainted to show the new flags before checkSize is recounted.
                reassignmentTable.repaint();
                initCheckSize();
            }

            @Override
            public String getCaption() {
                return "";
            }
        };
    }

    protected void updateDatasource() {
        // Reloads from the first record, for example after the group filter changes.
        updateDatasource(0);
    }

    /**
     * Reloads starting at a given record offset. If that page comes back empty and the offset is
     * above 0, it steps back one page and tries again. With a page size of 100 and offset 150, the
     * retry uses 50; if that is empty too, the retry uses 0, because 50 is not above 100. The
     * recursion ends at offset 0.
     */
    protected void updateDatasource(Integer firstResult) {
        reassignmentDs.setFirstResultByCards(firstResult);
        updateDatasource((MoveState) null);
        if (reassignmentDs.size() == 0 && firstResult > 0) {
            updateDatasource((firstResult > reassignmentDs.MAX_RESULTS_QUERY)? (firstResult-reassignmentDs.MAX_RESULTS_QUERY):0);
        }
    }

    /**
     * Reloads the current page, or moves it when a direction is given. It then refills the
     * datasource with the infos of the groups the filter lets through.
     */
    protected void updateDatasource(MoveState moveState) {
        if (user == null) return;
        refreshPageReassignmentDs(moveState);

        // The groups are read before clear, since clearing removes the items but the groups are
        // needed to rebuild them.
        List<ReassignmentGroup> reassignmentGroups = reassignmentDs.getReassignmentGroups();

        reassignmentDs.clear();

        for (ReassignmentGroup tg : reassignmentGroups) {
            if(isActiveReassignmentGroup(tg)) {
                Set<ReassignmentEntityInfo> groupInfos = reassignmentDs.getReassignmentEntityInfos(tg.getInfos());
                for (ReassignmentEntityInfo info : groupInfos) {
                    reassignmentDs.addItem(info);
                }
            }
        }
        // With refresh mode NEVER, refresh() keeps the items added above instead of reloading
        // them, but listeners such as the paging buttons and tab caption still run. The previous
        // mode is then restored.
        CollectionDatasource.RefreshMode refreshMode = reassignmentDs.getRefreshMode();
        reassignmentDs.setRefreshMode(CollectionDatasource.RefreshMode.NEVER);
        reassignmentDs.refresh();
        reassignmentDs.setRefreshMode(refreshMode);
    }

    protected boolean isActiveReassignmentGroup(ReassignmentGroup reassignmentGroup){
        // A null filter value or ALL_VALUE lets every group through; otherwise only groups whose
        // selected flag is set pass.
        return reassignmentGroup.getSelected() || ALL_VALUE.equals(reassignmentFilter.getValue()) || reassignmentFilter.getValue() == null;
    }

    protected void doSort(){
        reassignmentDs.sortDs();
    }

    protected void initReassignmentDs() {
        // Any reload or rebuild recounts the checked rows and sets the active tab caption to the
        // row count.
        reassignmentDs.addCollectionChangeListener(e -> {
            initCheckSize();
            updateTabCaption("activeTab", reassignmentDs.getItemIds().size());
        });

        reassignmentDs.addItemPropertyChangeListener(e -> {
            // When any row's check property changes, execute is enabled only if at least one
            // active row is checked.
            if ("check".equals(e.getProperty())) {
                Boolean searchResult = false;
                for (Object o : reassignmentDs.getItemIds()) {
                    ReassignmentEntityInfo info = reassignmentDs.getItemNN((UUID) o);

                    if (info.getActive() &&  info.getCheck()) {
                        searchResult = true;
                    }
                }
                execute.setEnabled(searchResult);
            }
        });

        reassignmentChangedDs.addCollectionChangeListener(e ->
                updateTabCaption("changedTab", reassignmentChangedDs.getItemIds().size()));
    }

    protected void initGenerateColumns() {
        // Only the active table gets checkboxes; both tables get a number column linked to the
        // card.
        initCheckGenerateColumn("check", reassignmentTable);
        initNumberColumnGenerator(reassignmentTable);
        initNumberColumnGenerator(reassignmentChangedTable);
    }

    protected void initNumberColumnGenerator(Table table) {
        LinkColumnHelper.initColumn(table, "number", this::openCard);
    }

    protected void openCard(Entity entity) {
        // Only info rows whose entity is set open anything. The editor id is the entity's meta
        // class name plus ".edit", so a class named X opens "X.edit" in a new tab.
        if (entity instanceof ReassignmentEntityInfo) {
            Entity entityCard = (Entity) ((ReassignmentEntityInfo) entity).getEntity();
            if ((entityCard != null)) {
                String metaClassName = entityCard.getMetaClass().getName();
                openEditor(metaClassName + ".edit", entityCard, WindowManager.OpenType.NEW_TAB);
            }
        }
    }

    protected void initCheckGenerateColumn(String propertyName, Table reassignmentTable) {
        // Builds one checkbox per row, with a null check shown as unchecked. Rows that are not
        // active get a read-only box and no listener, so they never change checkSize.
        reassignmentTable.addGeneratedColumn(propertyName, entity -> {
            final ReassignmentEntityInfo info = (ReassignmentEntityInfo) entity;
            final WebCheckBox checkBox = (WebCheckBox) uiComponents.create("checkBox");
            checkBox.setValue((info.getCheck() == null) ? false : info.getCheck());
            if (info.getActive()) {
                checkBox.addValueChangeListener(e -> {
                    if (BooleanUtils.isTrue(checkBox.getValue())) {
                        // The count moves by one on each value change instead of being recounted,
                        // which relies on the listener firing only on real changes of this box.
                        checkSize++;
                    } else {
                        checkSize--;
                    }
                    info.setCheck(BooleanUtils.isTrue(checkBox.getValue()));
                    updateCountLabel();
                    // Runs after the row flag is stored, because setExecuteEnable scans the rows'
                    // check flags rather than checkSize.
                    setExecuteEnable();
                });
            } else {
                checkBox.setEditable(false);
            }

            return checkBox;
        });
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        refreshDs();
        initCheckSize();

        List<ReassignmentGroup> reassignmentGroups = reassignmentDs.getReassignmentGroups();
        LinkedHashMap<String, Object> states = new LinkedHashMap<>();

        states.put(getMessage("all"), ALL_VALUE);

        if(reassignmentGroups != null) {
            for (ReassignmentGroup tg : reassignmentGroups) {
                states.put(tg.getCaption(), tg);
                tg.setSelected(false);
                reassignmentDs.updateReassignmentGroup(tg);
            }
        }

        fillReassignmentFilter(states);

        // Hides the empty option so the filter always holds ALL_VALUE or a group.
        reassignmentFilter.setNullOptionVisible(false);

        reassignmentFilter.addValueChangeListener(getFilterValueListener());

        if(user == null){
            reassignmentDs.clear();
        }
    }

    protected void fillReassignmentFilter(LinkedHashMap<String, Object> states) {
        // The listener is detached while the options are replaced and the value is reset to
        // ALL_VALUE, so that neither step changes group selection or triggers a reload. It is
        // attached again afterwards.
        if(getFilterValueListener() != null) {
            reassignmentFilter.removeValueChangeListener(getFilterValueListener());
        }
        reassignmentFilter.setValue(ALL_VALUE);
        reassignmentFilter.setOptionsMap(states);
        reassignmentFilter.addValueChangeListener(getFilterValueListener());
    }


    protected void refreshDs() {
        // Always starts from offset 0 and passes the user, which may be null, as the load
        // parameter. usersDs gets the old user's id as a parameter when a user is set; the rows
        // are then sorted.
        Map<String, Object> params = new HashMap<>();
        params.put("user", user);

        reassignmentDs.setFirstResultByCards(0);
        reassignmentDs.refresh(params);
        if (user != null) {
            usersDs.refresh(Collections.singletonMap("userId", user.getId()));
            doSort();
        } else {
            usersDs.refresh();
        }
    }

    protected void refreshPageReassignmentDs(MoveState moveState){
        Map<String, Object> params = new HashMap<>();
        params.put("user", user);
        // The direction is only passed when given; a null moveState reloads the page at the offset
        // already set.
        if(moveState != null){
            params.put("moveState",moveState);
        }
        reassignmentDs.refresh(params);
    }

    protected void updateCountLabel() {
        // Shows the checked count against the rows on the page and enables execute when at least
        // one is checked. setExecuteEnable and the check property listener also set this state,
        // and the last one to run decides.
        label.setValue(messages.formatMessage(getClass(), "label", String.valueOf(checkSize), String.valueOf(reassignmentDs.size())));
        execute.setEnabled(checkSize > 0);
    }

    protected void initOptionGroup() {
        // Defaults to reassigning. Choosing cancel disables the target user field, because
        // cancelling needs no new user.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(getMessage("reassignToUser"), REASSIGN_TO_USER_GROUP_ID);
        map.put(getMessage("cancel"), CANCEL_GROUP_ID);
        newUserGroup.setOptionsMap(map);
        newUserGroup.setValue(REASSIGN_TO_USER_GROUP_ID);

        newUserGroup.addValueChangeListener(e -> {
            setExecuteEnable();
            lookupFieldId.setEnabled(!e.getValue().equals(CANCEL_GROUP_ID));
        });
    }

    protected void initCheckSize() {
        // Counts checked rows only while the datasource is VALID, so the count is 0 during a load.
        // Processed rows are unchecked by executeInfoItem and so drop out of the count.
        checkSize = 0;
        if (Datasource.State.VALID == reassignmentDs.getState()) {
            for (Object o : reassignmentDs.getItemIds()) {
                ReassignmentEntityInfo info = reassignmentDs.getItem((UUID) o);

                if (info != null && info.getCheck()) {
                    checkSize++;
                }
            }
        }
        updateCountLabel();
    }

    public void executeTask() {
        // Stops with a notification when reassigning without a target user. The flag is set before
        // any dialog, so the deactivation prompt can follow either path.
        if (!isValidUser()) return;
        reassignmentPerformed = true;

        if (((Integer) newUserGroup.getValue()) == CANCEL_GROUP_ID) {
            executeTaskForCancel();
        } else {
            executeTaskForReassignment();
        }
    }

    protected void executeTaskForCancel() {
        // The work runs only in the YES handler; CANCEL just closes the dialog.
        showOptionDialog(getMessage("areYouSureTitle"), getMessage("areYouSureMessage"),
                Frame.MessageType.CONFIRMATION,
                new Action[]{
                        new DialogAction(DialogAction.Type.YES) {
                            @Override
                            public void actionPerform(Component component) {

                                // Order matters: execute the valid rows, reload the current page
                                // so processed rows disappear, then ask about deactivation, which
                                // reads the reloaded groups.
                                execute(validateEntityInfos(getReassignmentEntityInfoList(reassignmentDs)));
                                updateDatasource(reassignmentDs.getFirstResult());
                                askAboutDeactivateUser();
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL) {
                        }
                }
        );

    }

    protected void executeTaskForReassignment() {
        // Same steps as the confirmed cancel path, without asking for confirmation first.
        execute(validateEntityInfos(getReassignmentEntityInfoList(reassignmentDs)));
        updateDatasource(reassignmentDs.getFirstResult());
        askAboutDeactivateUser();
    }

    protected Set<ReassignmentEntityInfo> validateEntityInfos(List<ReassignmentEntityInfo> infos){
        // The cancel branch ignores infos and reads the rows from reassignmentDs itself.
        if (((Integer) newUserGroup.getValue()) == CANCEL_GROUP_ID) {
            return validateForCancelAction();
        } else {
            return validateForExecuteAction(infos);
        }
    }

    /**
     * Keeps the checked rows the new user can take over. Owner rows need the new user to have an
     * employee record. Card-role rows need the new user to hold the security role of every process
     * role, or the task-group roles when no card role is set. Errors of each kind are merged into
     * one message, and all warnings are shown in a single HTML dialog.
     */
    protected Set<ReassignmentEntityInfo> validateForExecuteAction(List<ReassignmentEntityInfo> infos){
        Set<ReassignmentEntityInfo> itemList = new HashSet<>();
        List<String> errors = new ArrayList<>();

        Boolean errorOwnerFound = false;

        String notOwnerError = getMessage("userNotOwner");
        StringBuilder notCardRoleErrors = new StringBuilder(getMessage("userNotRoleAccess")).append(" ");
        Set<Role> missingRoles = new HashSet<>();

        for (ReassignmentEntityInfo info : infos) {
            if (info.getCheck()) {
                Boolean errorFound = false;
                // The target is the current item of usersDs, so every row is checked against the
                // same user.
                User newUser = usersDs.getItem();
                if (info.getByOwner()) {
                    Entity userEntity = getEmployeeUser(newUser);
                    if (userEntity == null) {
                        errorFound = true;
                        errorOwnerFound = true;
                    }
                }

                if(info.getByCardRole()){
                    for (EntityRole entityRole : info.getRoles()) {
                        // Each failed role is added to missingRoles, so the warning names each
                        // missing role once across all rows.
                        if(!isCardRoleValid(entityRole.getCardRole(), missingRoles, newUser, info)){
                            errorFound = true;
                        }
                    }
                }

                if (!errorFound) itemList.add(info);
            }
        }

        if(!missingRoles.isEmpty()){
            for (Role missingRole : missingRoles) {
                notCardRoleErrors.append(missingRole.getLocName()).append(", ");
            }
            // Removes the trailing separator, so "A, B, " becomes "A, B".
            notCardRoleErrors.delete(notCardRoleErrors.length()-2, notCardRoleErrors.length());
            errors.add(notCardRoleErrors.toString());
        }

        if(errorOwnerFound){
            errors.add(notOwnerError);
        }

        // The extended check returns every row it does not reject, so the intersection keeps only
        // checked rows that passed both checks.
        itemList.retainAll(extValidateForExecuteAction(infos, errors));

        String summarizeErrorString = Joiner.on("<BR>").join(errors);
        if (StringUtils.isNotBlank(summarizeErrorString)) {
            showWarningDialog(getMessage("warningTitle"), summarizeErrorString);
        }

        return itemList;
    }

    protected Set<ReassignmentEntityInfo> extValidateForExecuteAction(List<ReassignmentEntityInfo> infos, List<String> errors){
        // Starts from all rows, checked or not, and removes those where the new user would hold a
        // unique process role twice. Each such row adds an error "card name: message", with the
        // new user's login used when the name is blank.
        HashSet<ReassignmentEntityInfo> reassignmentEntityInfos = new HashSet<>(infos);

        for (ReassignmentEntityInfo info : infos) {
            if (info.getCheck()) {
                User newUser = usersDs.getItem();
                if(info.getByCardRole()){
                    for (EntityRole entityRole : info.getRoles()) {
                        CardRole cardRole = entityRole.getCardRole();
                        if(cardRole != null) {
                            if (!cardRolesValidator.isValidUniqueRole(cardRole, newUser)) {
                                String cardName = info.getName();
                                String errorMessage = formatMessage("userDuplicate",
                                        StringUtils.defaultIfBlank(newUser.getName(), newUser.getLogin()),
                                        cardRole.getProcRole().getName());
                                errors.add(String.format("%s: %s", cardName, errorMessage));
                                reassignmentEntityInfos.remove(info);
                            }
                        }
                    }
                }
            }
        }

        return reassignmentEntityInfos;
    }

    /**
     *
     * Check CardRole for User validation
     *
     * @param cardRole         - CardRole
     * @param missingRoles     - result set is invalid roles
     * @param newUser          - checked User
     * @param info             - ReassignmentEntityInfo
     */
    protected boolean isCardRoleValid(CardRole cardRole, Set<Role> missingRoles, User newUser, ReassignmentEntityInfo info) {
        // With a card role, the process role's security role must be held by the new user, and a
        // process role without a security role always passes. Without a card role, the row is
        // valid unless it is a task group the new user lacks roles for.
        if(cardRole != null){
            Role role = cardRole.getProcRole().getRole();
            if(role != null && !validRoleUsers(role, newUser)) {
                missingRoles.add(role);
                return false;
            }
            return true;
        } else {

            return !checkTaskGroupMissingRoles(info, missingRoles);
        }
    }

    protected Set<ReassignmentEntityInfo> validateForCancelAction(){
        // Rejects templates, task groups, and owner rows that have no card role at all. Every
        // other checked row is kept, and each rejected kind adds one warning no matter how many
        // rows hit it.
        Set<ReassignmentEntityInfo> itemList = new HashSet<>();

        List<ReassignmentEntityInfo> infos = getReassignmentEntityInfoList(reassignmentDs);

        List<String> errors = new ArrayList<>();

        Boolean isTemplate = false;
        Boolean isTaskGroup = false;
        Boolean ownerError = false;

        for (ReassignmentEntityInfo info : infos) {
            if (info.getCheck()) {
                // The order decides the warning: a template that is also a task group is reported
                // only as a template.
                if (reassignmentService.cardIsPattern(info)) {
                    isTemplate = true;
                } else if (info.getEntity() instanceof TaskGroup) {
                    isTaskGroup = true;
                } else if (info.getByOwner()){
                    if (!validCardRoles(info.getRoles())){
                        ownerError = true;
                    } else {
                        itemList.add(info);
                    }
                } else {
                    itemList.add(info);
                }
            }
        }

        if (isTemplate) {
            errors.add(getMessage("templateCancelWarning"));
        }

        if (isTaskGroup) {
            errors.add(getMessage("notSupportedTaskGroupCancelOperation"));
        }

        if (ownerError) {
            errors.add(getMessage("notSupportedOwnerCancelOperation"));
        }

        itemList.retainAll(extValidateForCancelAction(infos, errors));

        String summarizeErrorString = Joiner.on("<BR>").join(errors);
        if (StringUtils.isNotBlank(summarizeErrorString)) {
            showWarningDialog(getMessage("warningTitle"), summarizeErrorString);
        }
        return itemList;
    }

    protected Set<ReassignmentEntityInfo> extValidateForCancelAction(List<ReassignmentEntityInfo> infos, List<String> errors){
        return new HashSet<>(infos);
    }

    protected boolean validCardRoles(Set<EntityRole> roles){
        // Returns true as soon as one role has a card role; an empty set gives false.
        for (EntityRole eRole : roles) {
            if (eRole.getCardRole() != null){
                return true;
            }
        }
        return false;
    }

    /**
     * Check TaskGroup for roles the new user is missing.
     * Returns true and adds them to missingRoles if any are found.
     *
     * @param info             - ReassignmentEntityInfo
     * @param missingRoles     - result set is invalid roles
     */
    protected boolean checkTaskGroupMissingRoles(ReassignmentEntityInfo info, Set<Role> missingRoles) {
        // Rows that are not task groups have nothing to check here.
        if(!(info.getEntity() instanceof TaskGroup)) return false;
        if(user == null) return false;

        Set<Role> roles = new HashSet<>();

        TaskGroup taskGroup = (TaskGroup) info.getEntity();
        // For each position the old user holds in the group, the new user must have the matching
        // named role. The group initiator and each entry's initiator need task_initiator.
        // Executor, observer and controller need task_executor, task_observer and task_controller.
        // The set keeps each missing role only once.
        if (taskGroup.getTaskGroupTasks() != null) {

            boolean hasRole;

            User newUser = usersDs.getItem();
            if (user.equals(taskGroup.getInitiator())) {
                Role announcedRole = getRoleByName("task_initiator");
                hasRole = validRoleUsers(announcedRole, newUser);
                if (!hasRole) {
                    roles.add(announcedRole);
                }
            }
            for (TaskGroupTask tgt : taskGroup.getTaskGroupTasks()) {
                // Entries whose task is already set are skipped, so only entries without a task
                // are checked.
                if (tgt.getTask() != null) continue;

                if (user.equals(tgt.getUser())) {
                    Role announcedRole = getRoleByName("task_executor");
                    hasRole = validRoleUsers(announcedRole, newUser);
                    if (!hasRole) {
                        roles.add(announcedRole);
                    }
                }

                if (user.equals(tgt.getObserver())) {
                    Role announcedRole = getRoleByName("task_observer");
                    hasRole = validRoleUsers(announcedRole, newUser);
                    if (!hasRole) {
                        roles.add(announcedRole);
                    }
                }

                if (user.equals(tgt.getController())) {
                    Role announcedRole = getRoleByName("task_controller");
                    hasRole = validRoleUsers(announcedRole, newUser);
                    if (!hasRole) {
                        roles.add(announcedRole);
                    }
                }

                if (user.equals(tgt.getInitiator())) {
                    Role announcedRole = getRoleByName("task_initiator");
                    hasRole = validRoleUsers(announcedRole, newUser);
                    if (!hasRole) {
                        roles.add(announcedRole);
                    }
                }
            }

            // Missing roles are reported only when at least one was found; a group with no entries
            // returns false.
            if (CollectionUtils.isNotEmpty(roles)) {
                missingRoles.addAll(roles);
                return true;
            }
        }

        return false;
    }

    protected void showWarningDialog(String title, String body){
        // Uses the HTML type so the <BR> separators joined by the validators render as line
        // breaks; OK only closes the dialog.
        showOptionDialog(title, body, Frame.MessageType.WARNING_HTML,
                new Action[]{
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {

                            }
                        }
                }
        );
    }

    protected List<ReassignmentEntityInfo> getReassignmentEntityInfoList(ReassignmentCollectionDatasource ds) {
        List<ReassignmentEntityInfo> result = new ArrayList<>();
        // Returns an empty list for a null datasource or one that is not VALID; otherwise the rows
        // come in item id order.
        if(ds != null && ds.getState() == Datasource.State.VALID) {
            for(UUID id : ds.getItemIds()){
                ReassignmentEntityInfo info = ds.getItem(id);
                result.add(info);
            }
        }

        return result;
    }

    protected void askAboutDeactivateUser(){
        // Offers deactivation only after a reassignment in this screen, for an active old user who
        // has no active row left in any group.
        if (reassignmentPerformed && user!=null && BooleanUtils.isTrue(user.getActive()) && userIsNotBusy()) {
            showOptionDialog(getMessage("isDiactivateUserTitle"), getMessage("isDiactivateUserBody"),
                    Frame.MessageType.WARNING,
                    new DialogAction[]{
                            new DialogAction(DialogAction.Type.YES) {
                                @Override
                                public void actionPerform(Component component) {
                                    reassignmentService.deactivateUser(user);
                                }
                            },
                            new DialogAction(DialogAction.Type.NO, true)
                    }
            );
        }
    }

    protected boolean userIsNotBusy() {
        // Scans the infos of every group held by the datasource, not only the rows on the current
        // page.
        if(user == null) return false;
        List<ReassignmentGroup> reassignmentGroups = reassignmentDs.getReassignmentGroups();
        for (ReassignmentGroup tg : reassignmentGroups) {
            for (ReassignmentEntityInfo info : tg.getInfos()) {
                if (info.getActive().equals(showActiveInfo)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void execute(Set<ReassignmentEntityInfo> infoSet) {
        for (ReassignmentEntityInfo info : infoSet) {
            // The option is read again for each row; both branches update the changed list and the
            // counters.
            if (((Integer) newUserGroup.getValue()) == CANCEL_GROUP_ID) {
                executeForCancel(info);
            }
            else {
                 executeForReassignment(info);
            }
        }
    }

    protected void executeForCancel(ReassignmentEntityInfo info) {
        // Cancels the process for the row, records a copy with no new user and with roles left
        // out, then reloads the row in case it still concerns the old user.
        reassignmentService.cancelProcess(info, user);

        copyReassignmentToChangedDs(info, null, true);
        executeInfoItem(info, user, true);

        canceled = canceled + 1;
    }

    protected void executeForReassignment(ReassignmentEntityInfo info) {
        // Hands the row to the selected user, records a copy naming that user, and only marks the
        // original inactive, without reloading it.
        User newUser = usersDs.getItem();
        reassignmentService.changeSetEntityOwner(info, newUser, user);
        copyReassignmentToChangedDs(info, newUser, false);
        executeInfoItem(info, user, false);
        changed++;
    }

    protected void copyReassignmentToChangedDs(ReassignmentEntityInfo masterInfo, User user, boolean isCancelled) {
        // Here user is the new owner or null, not the field. The changed datasource expands the
        // single row into a set of infos, and each of those gets its own copy.
        Set<ReassignmentEntityInfo> set = reassignmentChangedDs.getReassignmentEntityInfos(Collections.singleton(masterInfo));
        if(set != null) {
            for (ReassignmentEntityInfo info : set) {
                ReassignmentEntityInfo copyInfo = createInfo(info, user, isCancelled);
                reassignmentChangedDs.addItem(copyInfo);
            }
        }
    }

    protected ReassignmentEntityInfo createInfo(ReassignmentEntityInfo patternInfo,User users, Boolean isCancelled){
        // A fresh entity is created, so the copy is a separate item that changes to the original
        // do not affect. The action text follows the option selected when it runs.
        ReassignmentEntityInfo infoCopy = metadata.create(ReassignmentEntityInfo.class);
        if (((Integer) newUserGroup.getValue()) == CANCEL_GROUP_ID) {
            infoCopy.setAction(getMessage("action.canceled"));
        } else if (((Integer) newUserGroup.getValue()) == REASSIGN_TO_USER_GROUP_ID) {
            infoCopy.setAction(getMessage("action.changed"));
        }
        infoCopy.setReassignmentUser(users);

        infoCopy.setName(patternInfo.getName());
        infoCopy.setNumber(patternInfo.getNumber());
        // Cancelled copies carry no roles, since the roles were removed from the process.
        if(!isCancelled) {
            infoCopy.setRoles(patternInfo.getRoles());
        }
        infoCopy.setType(patternInfo.getType());
        infoCopy.setByCardRole(patternInfo.getByCardRole());
        infoCopy.setByOwner(patternInfo.getByOwner());
        infoCopy.setEntity(patternInfo.getEntity());
        infoCopy.setCancelled(isCancelled);
        return infoCopy;
    }

    protected void executeInfoItem(ReassignmentEntityInfo info, User user, Boolean refresh) {

        // Only on cancel: if the service still finds the entity for the old user, the reloaded row
        // is added back and placed in the original row's group.
        if (refresh) {
            ReassignmentEntityInfo reloadedInfo = reassignmentService.reloadInfo(info, user);
            if (reloadedInfo != null && reloadedInfo.getEntity() != null) {
                reassignmentDs.addItem(reloadedInfo);
                addInfoInGroup(reloadedInfo,info);
            }
        }

        // The original is made inactive and unchecked before it is excluded, so later recounts and
        // the busy check no longer see it as pending.
        info.setActive(false);
        info.setCheck(false);
        reassignmentDs.excludeItem(info);
    }

    protected void addInfoInGroup(ReassignmentEntityInfo newInfo, ReassignmentEntityInfo oldInfo) {
        // Finds the group whose infos contain the old row; if several do, the last one wins, and
        // if none do, the new row joins no group.
        List<ReassignmentGroup> reassignmentGroups = reassignmentDs.getReassignmentGroups();
        ReassignmentGroup targetGroup = null;
        for(ReassignmentGroup group : reassignmentGroups){
            if(group.getInfos() != null && group.getInfos().contains(oldInfo)){
                targetGroup = group;
            }
        }

        if(targetGroup != null){
            targetGroup.getInfos().add(newInfo);
        }
    }

    protected boolean isValidUser() {
        // Only reassignment needs a target user; cancelling always passes.
        if ((Integer) newUserGroup.getValue() == REASSIGN_TO_USER_GROUP_ID) {
            User newUser = usersDs.getItem();
            if (newUser == null) {
                showNotification(getMessage("userNotFound"), Frame.NotificationType.WARNING);
                return false;
            }
        }
        return true;
    }

    protected boolean validRoleUsers(Role secRole, User user){
        // Loads at most one user with the minimal view who has the given security role and id; a
        // non-empty result means the user holds the role. Here user is the parameter, not the
        // field.
        String view = "_minimal";

        LoadContext<User> ctx = new LoadContext<>(User.class).setView(view);

        ctx.setQueryString("select u from sec$User u join u.userRoles ur where ur.role.id = :role and ur.user.id = :userId")
                .setParameter("role", secRole).setParameter("userId", user.getId()).setMaxResults(1);
        List<User> loadedUsers = getDsContext().getDataSupplier().loadList(ctx);
        return !loadedUsers.isEmpty();
    }

    protected Role getRoleByName(String name) {
        // Looks a security role up by its name through DataService.
        LoadContext<Role> ctx = new LoadContext<>(Role.class);
        ctx.setQueryString("select r from sec$Role r where r.name = :name").setParameter("name", name);

        return AppBeans.get(DataService.class).load(ctx);
    }

    public ReassignmentCollectionDatasource getReassignmentDs() {
        return reassignmentDs;
    }

    protected Employee getEmployeeUser(User user){
        return orgStructureService.getEmployeeByUser(user);
    }

    protected void setExecuteEnable(){
        Boolean hasCheckedCard = false;
        for(Object o : reassignmentDs.getItemIds()){
            ReassignmentEntityInfo info = reassignmentDs.getItem((UUID) o);
            if(info != null && info.getActive() && info.getCheck()){
                hasCheckedCard = true;
            }
        }
        execute.setEnabled(hasCheckedCard);
    }

    protected void updateTabCaption(String tabName, int count){
        // Appends the count only when it is positive: a count of 3 gives "Caption (3)", and 0
        // gives the bare message.
        tabsheet.getTab(tabName).setCaption(getMessage(tabName) + ((count>0)? " (" + count + ")": ""));
    }

    public Consumer<HasValue.ValueChangeEvent<?>> getFilterValueListener() {
        // Created once and cached. A String value selects the groups whose command id equals it.
        // Any other value deselects every group and then selects the chosen group when it is not
        // null. Each case reloads from offset 0.
        if (filterValueListener == null) {
            filterValueListener = e -> {
                if(e.getValue() instanceof String) {
                    for(ReassignmentGroup tg : reassignmentDs.getReassignmentGroups()) {
                        tg.setSelected(e.getValue().equals(tg.getCommandId()));
                        reassignmentDs.updateReassignmentGroup(tg);
                    }
                }
                else {
                    for(ReassignmentGroup tg : reassignmentDs.getReassignmentGroups()) {
                        tg.setSelected(false);
                        reassignmentDs.updateReassignmentGroup(tg);
                    }
                    if(e.getValue() != null) {
                        ((ReassignmentGroup)e.getValue()).setSelected(true);
                        reassignmentDs.updateReassignmentGroup((ReassignmentGroup)e.getValue());
                    }
                }
                updateDatasource();
            };
        }
        return filterValueListener;
    }

    /**
     * Paging direction, passed to the datasource as the "moveState" refresh parameter.
     */
    enum MoveState {
        MOVE_PREV, MOVE_NEXT
    }
}
