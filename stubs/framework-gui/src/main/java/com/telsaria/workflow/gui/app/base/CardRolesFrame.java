/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.CollectionDatasourceListener;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;
import com.telsaria.workflow.gui.app.usergroup.UserGroupAdd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

/**
 * The frame of a card's process roles: who fills which role of the current process. The card's
 * roles are in "cardRolesDs"; "tmpCardRolesDs" shows those of one process in "rolesTable" (adds and
 * removes go through to the card's roles); "createRoleLookup" adds a role of the process, each row's
 * user is picked in a field of the role's users. Required roles must be filled to validate.
 */
public class CardRolesFrame extends AbstractFrame {

    public static final String ALL_ROLES_ID = "ALL_ROLES";

    /** Told when the default actors of a process were added. */
    public interface Listener {
        void afterInitDefaultActors(Proc proc);
    }

    protected Card card;
    protected CardProc cardProc;
    protected Proc proc;
    protected boolean editable = true;
    protected List<String> requiredRolesCodes = new ArrayList<>();
    protected final Map<CardRole, LookupPickerField> actorFieldsMap = new HashMap<>();

    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;
    @Inject
    protected CardProcRolesDatasource tmpCardRolesDs;
    @Inject
    protected CollectionDatasource<ProcRole, UUID> procRolesDs;
    @Inject
    protected Table rolesTable;
    @Inject
    protected LookupField<ProcRole> createRoleLookup;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected Metadata metadata;

    /** The caption (voice command) of the add-role lookup. */
    protected String createRoleCaption;
    protected Proc currentProcess;
    protected boolean enabled = true;
    protected boolean isInactiveRoleVisible = false;
    protected boolean initialized = false;
    protected final Map<Role, Collection<User>> roleUsersMap = new HashMap<>();
    protected final Map<ProcRole, CollectionDatasource> procRoleUsers = new HashMap<>();
    protected final List<Listener> listeners = new ArrayList<>();

    /**
     * The card roles of one process: filled from the card's roles ({@link #fillForProc}); rows added
     * or removed here are added to or removed from the card's roles datasource as well.
     */
    public static class CardProcRolesDatasource extends CollectionDatasourceImpl<CardRole, UUID> {

        protected Proc proc;
        protected CollectionDatasource<CardRole, UUID> cardRolesDs;
        protected Set<String> visibleRoles;
        /** True while the rows are being filled. */
        public boolean fill;

        public void setCardRolesDs(CollectionDatasource<CardRole, UUID> cardRolesDs) {
            this.cardRolesDs = cardRolesDs;
        }

        /** Only the roles of these codes are shown (all when null). */
        public void setVisibleRoles(Set<String> visibleRoles) {
            this.visibleRoles = visibleRoles;
        }

        /** Shows the card's roles of that process (all of them when proc is null). */
        public void fillForProc(Proc proc) {
            this.proc = proc;
            fill = true;
            try {
                detachListener(data.values());
                data.clear();
                for (CardRole cr : sourceRoles()) {
                    if (accepts(cr)) {
                        data.put(cr.getId(), cr);
                        attachListener(cr);
                    }
                }
                doSort();
                fireCollectionChanged(Operation.REFRESH, java.util.Collections.emptyList());
            } finally {
                fill = false;
            }
        }

        protected Collection<CardRole> sourceRoles() {
            if (cardRolesDs != null) {
                return new ArrayList<>(cardRolesDs.getItems());
            }
            return java.util.Collections.emptyList();
        }

        protected boolean accepts(CardRole cr) {
            return (proc == null || (cr.getProcRole() != null && proc.equals(cr.getProcRole().getProc())))
                    && (visibleRoles == null || visibleRoles.contains(cr.getCode()));
        }

        public Proc getProc() {
            return proc;
        }

        /** Called before a row is added. */
        protected void beforeItemAdded(CardRole item) {
        }

        /** The row takes its place in the order of the rows before the others are told. */
        @Override
        public void addItem(CardRole item) {
            beforeItemAdded(item);
            checkState();
            data.put(item.getId(), item);
            attachListener(item);
            modified(item);
            doSort();
            fireCollectionChanged(Operation.ADD, java.util.Collections.singletonList(item));
            if (cardRolesDs != null && !cardRolesDs.containsItem(item.getId())) {
                cardRolesDs.addItem(item);
            }
        }

        /** The rows are always in the order of {@link #createEntityComparator()}. */
        @Override
        protected void doSort() {
            if (data.isEmpty()) {
                return;
            }
            List<CardRole> rows = new ArrayList<>(data.values());
            rows.sort(createEntityComparator());
            data.clear();
            for (CardRole row : rows) {
                data.put(row.getId(), row);
            }
        }

        /** By the order of the process role, then the stage (sort order) of the row; a column sort when one is set. */
        @Override
        protected java.util.Comparator<CardRole> createEntityComparator() {
            if (sortInfos != null && sortInfos.length > 0) {
                return super.createEntityComparator();
            }
            return java.util.Comparator.comparing((CardRole cr) -> cr.getProcRole() == null || cr.getProcRole().getSortOrder() == null
                    ? 0 : cr.getProcRole().getSortOrder())
                    .thenComparing(cr -> cr.getSortOrder() == null ? 0 : cr.getSortOrder());
        }

        @Override
        public void removeItem(CardRole item) {
            super.removeItem(item);
            if (cardRolesDs != null && cardRolesDs.containsItem(item.getId())) {
                cardRolesDs.removeItem(item);
            }
        }

        @Override
        protected void loadData(Map<String, Object> params) {
            for (CardRole cr : sourceRoles()) {
                if (accepts(cr)) {
                    data.put(cr.getId(), cr);
                    attachListener(cr);
                }
            }
        }

        /** The older listener form: told of each change of the rows. */
        @SuppressWarnings("unchecked")
        public void addListener(CollectionDatasourceListener<CardRole> listener) {
            addCollectionChangeListener(e -> listener.collectionChanged(this,
                    CollectionDatasourceListener.Operation.valueOf(e.getOperation().name()), e.getItems()));
        }
    }

    /** Sets the duration of the row from its text field. */
    public class DurationValueListener implements Consumer<HasValue.ValueChangeEvent<String>> {
        protected final CardRole cardRole;
        protected final TextField field;

        public DurationValueListener(CardRole cardRole, TextField field) {
            this.cardRole = cardRole;
            this.field = field;
        }

        @Override
        public void accept(HasValue.ValueChangeEvent<String> e) {
            String value = e.getValue();
            try {
                rowOf(cardRole).setDuration(value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim()));
            } catch (NumberFormatException ex) {
                field.setValue(rowOf(cardRole).getDuration() == null ? null : String.valueOf(rowOf(cardRole).getDuration()));
            }
        }
    }

    /** Sets the time unit of the row. */
    public class TimeUnitValueListener implements Consumer<HasValue.ValueChangeEvent<TimeUnit>> {
        protected final CardRole cardRole;

        public TimeUnitValueListener(CardRole cardRole) {
            this.cardRole = cardRole;
        }

        @Override
        public void accept(HasValue.ValueChangeEvent<TimeUnit> e) {
            rowOf(cardRole).setTimeUnit(e.getValue());
        }
    }

    /** When the add-users window commits, the users chosen there fill the role of the row. */
    public class AddUserGroupWindowCloseListener implements Window.CloseListener {
        protected final Window window;
        protected final CardRole cardRole;

        public AddUserGroupWindowCloseListener(Window window, CardRole cardRole) {
            this.window = window;
            this.cardRole = cardRole;
        }

        @Override
        public void windowClosed(String actionId) {
            if (!Window.COMMIT_ACTION_ID.equals(actionId) || !(window instanceof UserGroupAdd)) {
                return;
            }
            Set<User> selectedUsers = ((UserGroupAdd) window).getSelectedUsers();
            for (CardRole cr : new ArrayList<>(tmpCardRolesDs.getItems())) {
                if (isNeedRemoveCardRole(cr, selectedUsers)) {
                    tmpCardRolesDs.removeItem(cr);
                }
            }
            Set<User> present = new HashSet<>();
            for (CardRole cr : tmpCardRolesDs.getItems()) {
                if (cardRole.getCode().equals(cr.getCode()) && cr.getUser() != null) {
                    present.add(cr.getUser());
                }
            }
            for (User user : selectedUsers) {
                if (!present.contains(user)) {
                    tmpCardRolesDs.addItem(createCardRole(cardRole.getProcRole(), user,
                            Boolean.TRUE.equals(cardRole.getNotifyByEmail()), Boolean.TRUE.equals(cardRole.getNotifyByCardInfo())));
                }
            }
        }

        /** Rows of the same role whose user is not among the chosen ones (or empty) give way. */
        protected boolean isNeedRemoveCardRole(CardRole cr, Set<User> selectedUsers) {
            return cardRole.getCode().equals(cr.getCode())
                    && (cr.getUser() == null || !selectedUsers.contains(cr.getUser()));
        }
    }

    /** Wires the roles table, the add-role lookup and the datasources; once. */
    public ScreenFragment init() {
        if (initialized) {
            return this;
        }
        initialized = true;
        if (tmpCardRolesDs != null) {
            tmpCardRolesDs.setCardRolesDs(cardRolesDs);
        }
        if (createRoleLookup != null) {
            createRoleCaption = createRoleLookup.getCaption() != null ? createRoleLookup.getCaption() : getMessage("createRoleCaption");
            createRoleLookup.addValueChangeListener(e -> {
                ProcRole procRole = e.getValue();
                if (procRole != null) {
                    createRoleLookup.setValue(null);
                    tmpCardRolesDs.addItem(createCardRole(procRole, null, true, true));
                }
            });
        }
        if (rolesTable != null) {
            initRolesTable();
        }
        return this;
    }

    /** The user and sort order columns, and the remove action. */
    @SuppressWarnings("unchecked")
    protected void initRolesTable() {
        rolesTable.addGeneratedColumn("user", entity -> generateUserFieldComponent((CardRole) entity));
        rolesTable.addGeneratedColumn("sortOrder", entity -> getSortOrderGeneratedComponent((CardRole) entity));
        rolesTable.addAction(createRemoveAction());
    }

    protected RemoveAction createRemoveAction() {
        return new RemoveAction(rolesTable, false) {
            @Override
            protected void afterRemove(Set selected) {
                afterCardRolesRemove(selected);
            }
        };
    }

    /** Forgets the fields of removed rows. */
    protected void afterCardRolesRemove(Set selected) {
        for (Object o : selected) {
            actorFieldsMap.remove(o);
        }
    }

    /** The user field of a row. */
    protected Component generateUserFieldComponent(CardRole cardRole) {
        return fillActorActionsFieldsMap(cardRole);
    }

    /** Makes the user field of the row and keeps it in the actor fields map. */
    protected LookupPickerField fillActorActionsFieldsMap(CardRole cardRole) {
        LookupPickerField field = initCardRoleField(cardRole, cardRole.getUser());
        field.addAction(createAddGroupAction(cardRole));
        actorFieldsMap.put(cardRole, field);
        return field;
    }

    /** The field's action that opens the add-users window ("wf$UserGroup.add") for a role taking several users. */
    protected Action createAddGroupAction(CardRole cardRole) {
        Action action = new com.telsaria.cuba.gui.components.AbstractAction("addUserGroup") {
            @Override
            public void actionPerform(Component component) {
                Window window = openWindow("wf$UserGroup.add", com.telsaria.cuba.gui.WindowManager.OpenType.DIALOG,
                        getUsergroupAddParams(cardRole));
                window.addListener(new AddUserGroupWindowCloseListener(window, cardRole));
            }
        };
        action.setVisible(Boolean.TRUE.equals(cardRole.getProcRole().getMultiUser()));
        return action;
    }

    /** A field to pick the row's user among the users of the role's security role; the choice goes to the row. */
    @SuppressWarnings("unchecked")
    public LookupPickerField initCardRoleField(CardRole cardRole, User value) {
        LookupPickerField field = componentsFactory.createComponent(LookupPickerField.NAME);
        Role secRole = cardRole.getProcRole() == null ? null : cardRole.getProcRole().getRole();
        List<User> users = new ArrayList<>(getRoleUsers(secRole));
        if (value != null && !users.contains(value)) {
            users.add(value);
        }
        field.setOptionsList(users);
        field.setValue(value);
        field.setEditable(editable && enabled);
        field.setWidth("100%");
        field.addValueChangeListener(e -> rowOf(cardRole).setUser((User) ((HasValue.ValueChangeEvent) e).getValue()));
        return field;
    }

    /** The roles datasource's row of a cell's row: after a Save the stored row takes its place, and takes the edits. */
    protected CardRole rowOf(CardRole cardRole) {
        CardRole item = tmpCardRolesDs == null ? null : tmpCardRolesDs.getItem(cardRole.getId());
        return item != null ? item : cardRole;
    }

    /** The active users holding the security role (all active users when null), kept per role. */
    protected Collection<User> getRoleUsers(Role secRole) {
        Collection<User> users = roleUsersMap.get(secRole);
        if (users == null) {
            com.telsaria.cuba.core.global.LoadContext<User> ctx = new com.telsaria.cuba.core.global.LoadContext<>(User.class);
            if (secRole == null) {
                ctx.setQueryString("select u from sec$User u where u.active = true order by u.name");
            } else {
                ctx.setQueryString("select u from sec$User u join u.userRoles ur where ur.role.id = :role and u.active = true order by u.name")
                        .setParameter("role", secRole.getId());
            }
            ctx.setView("_minimal");
            users = getDsContext().getDataSupplier().loadList(ctx);
            roleUsersMap.put(secRole, users);
        }
        return users;
    }

    /** Whether the user holds the security role. */
    protected boolean userInRole(User user, Role role) {
        if (user == null || user.getUserRoles() == null) {
            return false;
        }
        for (UserRole ur : user.getUserRoles()) {
            if (role.equals(ur.getRole())) {
                return true;
            }
        }
        return false;
    }

    /** The sort order field of a row. */
    @SuppressWarnings("unchecked")
    protected Component getSortOrderGeneratedComponent(CardRole cardRole) {
        TextField<String> field = componentsFactory.createComponent(TextField.NAME);
        field.setValue(cardRole.getSortOrder() == null ? null : String.valueOf(cardRole.getSortOrder()));
        field.setEditable(editable && rolesTable.isEditable());
        field.setWidth("40px");
        field.addValueChangeListener(e -> {
            String value = e.getValue();
            try {
                rowOf(cardRole).setSortOrder(value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim()));
            } catch (NumberFormatException ex) {
                field.setValue(rowOf(cardRole).getSortOrder() == null ? null : String.valueOf(rowOf(cardRole).getSortOrder()));
            }
        });
        return field;
    }

    /** The duration field of a row. */
    @SuppressWarnings("unchecked")
    protected TextField generateDurationComponent(CardRole cardRole) {
        TextField<String> field = componentsFactory.createComponent(TextField.NAME);
        field.setValue(cardRole.getDuration() == null ? null : String.valueOf(cardRole.getDuration()));
        field.setWidth("100%");
        field.addValueChangeListener(getDurationValueListener(cardRole, field));
        return field;
    }

    protected Consumer<HasValue.ValueChangeEvent<String>> getDurationValueListener(CardRole cardRole, TextField field) {
        return new DurationValueListener(cardRole, field);
    }

    /** The time unit field of a row. */
    @SuppressWarnings("unchecked")
    protected Component generateTimeUnitComponent(CardRole cardRole, MetaPropertyPath timeUnitMpp) {
        LookupField<TimeUnit> field = componentsFactory.createComponent(LookupField.NAME);
        Map<String, Object> options = new LinkedHashMap<>();
        for (TimeUnit timeUnit : TimeUnit.values()) {
            options.put(messages.getMessage(timeUnit), timeUnit);
        }
        field.setOptionsMap(options);
        field.setValue(cardRole.getTimeUnit());
        field.addValueChangeListener(getTimeUnitValueListener(cardRole));
        return field;
    }

    protected Consumer<HasValue.ValueChangeEvent<TimeUnit>> getTimeUnitValueListener(CardRole cardRole) {
        return new TimeUnitValueListener(cardRole);
    }

    /** Whether the process's roles carry a duration. */
    protected boolean isProcessDurationEnabled(Proc proc) {
        return Boolean.TRUE.equals(proc.getDurationEnabled());
    }

    /** Parameters of the add-users window of a row: the role's security role. */
    protected Map<String, Object> getUsergroupAddParams(CardRole cardRole) {
        Map<String, Object> params = new HashMap<>();
        if (cardRole.getProcRole() != null && cardRole.getProcRole().getRole() != null) {
            params.put("secRole", cardRole.getProcRole().getRole());
        }
        return params;
    }

    /** The card roles of the current process. */
    public Collection<CardRole> getTmpCardRoles() {
        return tmpCardRolesDs == null ? new ArrayList<>() : tmpCardRolesDs.getItems();
    }

    /** The roles datasource of the current process. */
    public CardProcRolesDatasource getRolesDs() {
        return tmpCardRolesDs;
    }

    public void setCard(Card card) {
        this.card = card;
        if (tmpCardRolesDs != null) {
            tmpCardRolesDs.setCardRolesDs(cardRolesDs);
        }
    }

    public Card getCard() {
        return card;
    }

    public void setCardProc(CardProc cardProc) {
        this.cardProc = cardProc;
        if (cardProc != null) {
            procChanged(cardProc.getProc());
        }
    }

    /** Shows the roles of another process. */
    public void procChanged(Proc proc) {
        procChanged(proc, card);
    }

    public void procChanged(Proc proc, Card card) {
        this.proc = proc;
        this.currentProcess = proc;
        this.card = card;
        fillForProc(proc);
        fillCreatorRoles(proc);
        fillCreateRoleLookup(proc);
    }

    /**
     * On a new card, or a process just added to the card, each role of the process that is the creator's
     * ({@link ProcRole#getAssignToCreator()}) and has no row yet gets one of the current (or substituted) user.
     */
    protected void fillCreatorRoles(Proc proc) {
        if (proc == null || proc.getRoles() == null || card == null || !PersistenceHelper.isNew(card)
                && (cardProc == null || !PersistenceHelper.isNew(cardProc) || !proc.equals(cardProc.getProc()))) {
            return;
        }
        User creator = AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser();
        for (ProcRole pr : proc.getRoles()) {
            if (Boolean.TRUE.equals(pr.getAssignToCreator())
                    && getTmpCardRoles().stream().noneMatch(cr -> pr.equals(cr.getProcRole()))) {
                addProcActor(proc, pr.getCode(), creator, true, true);
            }
        }
    }

    public void fillForProc(Proc proc) {
        if (tmpCardRolesDs != null) {
            tmpCardRolesDs.setCardRolesDs(cardRolesDs);
            tmpCardRolesDs.fillForProc(proc);
        }
    }

    /** The roles of the process the lookup offers: those {@link #isNeedRole} lets through. */
    protected void fillCreateRoleLookup(Proc proc) {
        if (createRoleLookup == null) {
            return;
        }
        Map<String, Object> options = new LinkedHashMap<>();
        if (proc != null && proc.getRoles() != null) {
            for (ProcRole pr : proc.getRoles()) {
                if (isNeedRole(pr)) {
                    options.put(pr.getName(), pr);
                }
            }
        }
        createRoleLookup.setOptionsMap(options);
    }

    /** A visible role is offered when it takes several users or nobody fills it yet. */
    protected boolean isNeedRole(ProcRole pr) {
        if (Boolean.TRUE.equals(pr.getInvisible())) {
            return false;
        }
        if (Boolean.TRUE.equals(pr.getMultiUser())) {
            return true;
        }
        for (CardRole cr : getTmpCardRoles()) {
            if (pr.equals(cr.getProcRole())) {
                return false;
            }
        }
        return true;
    }

    /** Fills the process's roles with their default actors; nothing to fill without defaults. */
    public void initDefaultActors(Proc proc) {
        procChanged(proc);
        for (Listener listener : listeners) {
            listener.afterInitDefaultActors(proc);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** A new card role of the process role for the user, with the next sort order. */
    protected CardRole createCardRole(ProcRole procRole, User user, boolean notifyByEmail, boolean notifyByCardInfo) {
        CardRole cardRole = metadata.create(CardRole.class);
        cardRole.setCard(card);
        cardRole.setProcRole(procRole);
        cardRole.setCode(procRole.getCode());
        cardRole.setUser(user);
        cardRole.setNotifyByEmail(notifyByEmail);
        cardRole.setNotifyByCardInfo(notifyByCardInfo);
        assignNextSortOrder(cardRole);
        return cardRole;
    }

    /** The next stage after the rows of the same role (no lower than the least one allowed). */
    protected void assignNextSortOrder(CardRole cr) {
        List<CardRole> roles = new ArrayList<>();
        for (CardRole other : getTmpCardRoles()) {
            if (cr.getCode() != null && cr.getCode().equals(other.getCode()) && other != cr) {
                roles.add(other);
            }
        }
        int min = getMinSortOrderInCardRoles(roles);
        int max = min - 1;
        for (CardRole other : roles) {
            if (other.getSortOrder() != null && other.getSortOrder() > max) {
                max = other.getSortOrder();
            }
        }
        cr.setSortOrder(Math.max(min, max + 1));
    }

    /** The least sort order a new row of these roles may take. */
    protected int getMinSortOrderInCardRoles(List<CardRole> roles) {
        return 1;
    }

    /** Adds a card role of the process for the user. */
    public CardRole addProcActor(Proc proc, String roleCode, User user, boolean notifyByEmail, boolean notifyByCardInfo) {
        return addProcActor(proc, roleCode, user, null, notifyByEmail, notifyByCardInfo);
    }

    /** Adds a card role of the process for the user at the sort order (the next one when null). */
    public CardRole addProcActor(Proc proc, String roleCode, User user, Integer sortOrder, Boolean notifyByEmail,
                                 boolean notifyByCardInfo) {
        ProcRole procRole = null;
        if (proc != null && proc.getRoles() != null) {
            for (ProcRole pr : proc.getRoles()) {
                if (roleCode.equals(pr.getCode())) {
                    procRole = pr;
                }
            }
        }
        if (procRole == null) {
            return null;
        }
        CardRole cardRole = createCardRole(procRole, user, Boolean.TRUE.equals(notifyByEmail), notifyByCardInfo);
        if (sortOrder != null) {
            cardRole.setSortOrder(sortOrder);
        }
        if (tmpCardRolesDs != null) {
            tmpCardRolesDs.addItem(cardRole);
        }
        return cardRole;
    }

    /** Removes the card roles of the process's role held by the user. */
    public void removeProcActor(String roleCode, User user) {
        if (tmpCardRolesDs == null) {
            return;
        }
        for (CardRole cr : new ArrayList<>(tmpCardRolesDs.getItems())) {
            if (roleCode.equals(cr.getCode()) && (user == null || user.equals(cr.getUser()))) {
                tmpCardRolesDs.removeItem(cr);
            }
        }
    }

    /** Adds an empty card role for each required role nobody fills yet. */
    public void fillMissingRoles() {
        if (tmpCardRolesDs == null || proc == null || proc.getRoles() == null) {
            return;
        }
        for (ProcRole pr : proc.getRoles()) {
            boolean present = tmpCardRolesDs.getItems().stream().anyMatch(cr -> pr.equals(cr.getProcRole()));
            if (!present && requiredRolesCodes.contains(pr.getCode())) {
                addProcActor(proc, pr.getCode(), null, true, true);
            }
        }
    }

    /** Codes of the roles that must be filled, separated by commas. */
    public void setRequiredRolesCodesStr(String requiredRolesCodesStr) {
        requiredRolesCodes = requiredRolesCodesStr == null ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(requiredRolesCodesStr.split("\\s*,\\s*")));
    }

    public Map<CardRole, LookupPickerField> getActorFieldsMap() {
        return actorFieldsMap;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (rolesTable != null) {
            rolesTable.setEditable(editable);
        }
        for (LookupPickerField field : actorFieldsMap.values()) {
            field.setEditable(editable && enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
    }

    /** Every required role must have a user (the refusal names the role as the process does). */
    @Override
    public void validate() throws ValidationException {
        if (tmpCardRolesDs == null) {
            return;
        }
        for (String code : requiredRolesCodes) {
            boolean filled = tmpCardRolesDs.getItems().stream().anyMatch(cr -> code.equals(cr.getCode()) && cr.getUser() != null);
            if (!filled) {
                throw new ValidationException(formatMessage("roleIsNotFilled", proc == null || proc.getRoles() == null ? code
                        : proc.getRoles().stream().filter(pr -> code.equals(pr.getCode())).map(ProcRole::getName).findFirst().orElse(code)));
            }
        }
    }
}
