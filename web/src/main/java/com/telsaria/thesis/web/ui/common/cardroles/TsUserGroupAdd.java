/*
 * Drives a two-list dialog for picking users and user groups. userGroupsDs holds the candidates
 * and otherUserGroupsDs the chosen entries, whose items are handed to processSelectedItems on OK.
 * init must run first: it trims excluded users from the preselected list, loads the candidates,
 * wires both tables, the search button and the OK/Cancel actions, then seeds the chosen list.
 * Moving entries between the lists excludes them from one datasource and includes them in the
 * other with listeners suspended. Selecting in one table clears the other table's selection.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.app.cache.UsersClientCache;
import com.telsaria.thesis.web.ui.common.avatar.UserIconStyleController;
import com.telsaria.workflow.gui.app.usergroup.UserGroupAdd;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.PopupView;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;

@SuppressWarnings("unchecked")
public class TsUserGroupAdd extends UserGroupAdd {
    /**
     * Longest name shown in full in the name column; longer names are cut to this many characters
     * plus "..." in addNameColumn.
     */
    public static final int MAX_NAME_TEXT_LENGTH = 47;

    /**
     * Ids of users to keep out of both lists. They are read from the "excludeUserIds" param in
     * init, passed to every userGroupsDs refresh and exposed through getExcludeUserIds; null when
     * the param is absent.
     */
    protected Collection excludeUserIds;

    @Inject
    protected WebTable leftTable;

    @Inject
    protected WebTable rightTable;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected CollectionDatasource otherUserGroupsDs;

    @Inject
    protected UserIconStyleController userIconStyleController;

    @Inject
    protected UsersClientCache<TsUser> usersClientCache;

    @Inject
    private Button moveLeft;

    /**
     * Users that, when the list is non-empty, are blocked from being moved back left while
     * selected in the right table.
     */
    @WindowParam
    protected List appointedUsers;


    /**
     * Re-entry guard for the cross-table selection listeners in initTable. It is true while one
     * table is clearing the other's selection, so the other's listener ignores those unselect
     * events.
     */
    protected boolean isSelectionUpdated = false;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) {
        initDialogOptions();

        excludeUserIds = (Collection) params.get("excludeUserIds");
        List<TsUser> users = (List<TsUser>) params.get("Users");
        // Removes every preselected user whose id equals an excluded id, changing the list held in
        // params and storing it back under "Users". Each pass iterates a copy so that removal does
        // not disturb the iteration. Example: Users [A, B, C] with excludeUserIds [B.id] leaves
        // [A, C].
        if (users != null && excludeUserIds != null){
            for (Object uuid: excludeUserIds){
                List<User> _users = new ArrayList<>(users);
                for (User user : _users){
                    if (user.getId().equals(uuid))
                        users.remove(user);
                }
            }
            params.put("Users",users);
        }

        // The candidate list is set up before the tables and before fillDatasources, which
        // excludes the preselected users from it.
        initUserGroupDs(params);

        // Each table is wired with the other as its target, so a selection in either clears the
        // other's selection.
        initTable(leftTable, rightTable);
        initTable(rightTable, leftTable);

        initSearchButton();

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // The LinkedHashSet keeps the chosen list's order, which moveUp and moveDown
                // change, and drops duplicates before processSelectedItems sees them. The dialog
                // then closes with the commit id.
                Set<Entity> values = new LinkedHashSet<>(otherUserGroupsDs.getItems());
                processSelectedItems(values);
                close(COMMIT_ACTION_ID, true);
            }

            @Override
            public String getCaption() {
                return TsUserGroupAdd.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                // Closes without processing the chosen list.
                close("cancel", true);
            }

            @Override
            public String getCaption() {
                return TsUserGroupAdd.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Cancel");
            }
        });

        // Runs last so the preselected users, already stripped of excluded ids, land in the chosen
        // list and leave the candidates.
        fillDatasources(users);

        // Each selection change in the right table disables the Move Left button and that table's
        // "move" action if any selected entry is an appointed user, and re-enables them otherwise.
        // Click and Enter in initTable check the action's enabled state, so they are blocked as
        // well.
        if (CollectionUtils.isNotEmpty(this.appointedUsers)) {
            Table vTable = (Table) WebComponentsHelper.unwrap(rightTable);
            vTable.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Set selected = rightTable.getSelected();
                    boolean appointedUserIsNotSelected = CollectionUtils.intersection(selected, appointedUsers).isEmpty();
                    moveLeft.setEnabled(appointedUserIsNotSelected);
                    rightTable.getActionNN("move").setEnabled(appointedUserIsNotSelected);
                }
            });
        }
    }

    protected void initDialogOptions() {
        getDialogOptions().setWidth(Float.valueOf(905)).setHeight(Float.valueOf(515));
    }

    @SuppressWarnings("unchecked")
    protected void fillDatasources(List<TsUser> users) {
        if (users != null) {
            // Listeners stay suspended while both lists change. The finally block resumes them
            // even if the cache lookup throws.
            otherUserGroupsDs.suspendListeners();
            userGroupsDs.suspendListeners();
            try {
                // Users are re-read through the client cache rather than used as passed. Each one
                // is added to the chosen list and excluded from the candidates.
                for (User user : usersClientCache.reloadUsersFromCache(users)) {
                    otherUserGroupsDs.addItem(user);
                    userGroupsDs.excludeItem(user);
                }
            } finally {
                otherUserGroupsDs.resumeListeners();
                userGroupsDs.resumeListeners();
            }
        }
    }

    protected void initSearchButton() {
        if (searchButton != null) {
            ClientConfig clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            // The action uses the configured filter-apply shortcut and is also added to the
            // window's actions.
            searchButton.setAction(new AbstractAction("search", clientConfig.getFilterApplyShortcut()) {
                @Override
                public void actionPerform(Component component) {
                    // This snapshot of the chosen entries is taken before the refresh. It is sent
                    // as "selectedItems" in the query params and then used to rebuild the chosen
                    // list.
                    Collection<StandardEntity> selectedItems = new LinkedHashSet<>(otherUserGroupsDs.getItems());
                    String requiredText = (String) searchText.getValue();
                    userGroupsDs.refresh(getUserGroupsDsSearchParams(selectedItems, requiredText));

                    // After the candidates reload, the chosen list is cleared and rebuilt from the
                    // snapshot. Each chosen entry is excluded again from the fresh candidates, so
                    // none shows on both sides.
                    otherUserGroupsDs.clear();
                    userGroupsDs.suspendListeners();
                    otherUserGroupsDs.suspendListeners();

                    try {
                        for (StandardEntity entity : selectedItems) {
                            otherUserGroupsDs.includeItem(entity);
                            userGroupsDs.excludeItem(entity);
                        }
                    } finally {
                        userGroupsDs.resumeListeners();
                        otherUserGroupsDs.resumeListeners();
                    }
                }

                @Override
                public String getCaption() {
                    return TsUserGroupAdd.this.getMessage("actions.Apply");
                }
            });

            addAction(searchButton.getAction());
        }
    }

    /**
     * Builds the query params for a search refresh: the chosen items, the typed text (which may be
     * null), the current role and, only when present, the excluded ids.
     */
    protected Map<String, Object> getUserGroupsDsSearchParams(Collection<StandardEntity> selectedItems, String requiredText) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("selectedItems", selectedItems);
        parameters.put("requiredText", requiredText);
        parameters.put("secRole", secRole);

        if (excludeUserIds != null)
            parameters.put("excludeUserIds", excludeUserIds);
        return parameters;
    }

    protected void initUserGroupDs(final Map<String, Object> params) {
        // secRole must be set here, before getUserGroupsDsInitParams reads it; it is null when the
        // dialog opens without a role.
        secRole = (Role) params.get("secRole");
        // Registered before the first refresh, so the initial load and every later reload restyle
        // the user icons.
        userGroupsDs.addCollectionChangeListener(e -> addStyles());
        // A copy of the passed role users goes to the datasource, which then returns it instead of
        // loading users itself.
        if (params.get("roleUsers") != null)
            ((TsUserGroupsDataSource)userGroupsDs).setRoleUsers(new ArrayList<>((List<TsUser>)params.get("roleUsers")));

        Map<String, Object> parameters = getUserGroupsDsInitParams(params);

        // Candidates are loaded here only when a role or excluded ids were given; otherwise the
        // map is empty and no refresh happens.
        if (!parameters.isEmpty())
            userGroupsDs.refresh(parameters);
    }

    /**
     * Builds the params from fields already set in init and initUserGroupDs; the params argument
     * is not read.
     */
    protected Map<String, Object> getUserGroupsDsInitParams(Map<String, Object> params) {
        HashMap<String, Object> result = new HashMap<>();

        if (secRole != null)
            result.put("secRole", secRole);

        if (excludeUserIds != null)
            result.put("excludeUserIds", excludeUserIds);

        return result;
    }

    protected void addStyles() {
        // Only User items get an icon style, so groups are skipped. Each User is cast to TsUser.
        for (Object user : userGroupsDs.getItems()) {
            if (user instanceof User)
                userIconStyleController.addStyle((TsUser) user);
        }
    }

    @SuppressWarnings("unchecked")
    protected void initTable(WebTable table, WebTable targetTable) {
        // Styles only the name column. Users get a per-user icon style from the controller and any
        // other non-null entity the group icon style; other columns and null entities get none.
        table.addStyleProvider(new com.telsaria.cuba.gui.components.Table.StyleProvider() {
            @Nullable
            @Override
            public String getStyleName(Entity entity, @Nullable String property) {
                if ("name".equals(property)) {
                    if (entity != null)
                        if (entity instanceof User)
                            return userIconStyleController.getUserGroupAddStyle((TsUser) entity);
                        else
                            return "displaygroupicon-user-group-add-frame";
                }
                return null;
            }
        });

        ((Table)WebComponentsHelper.unwrap(table)).setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        ((Table)WebComponentsHelper.unwrap(table)).setRowHeaderMode(Table.RowHeaderMode.HIDDEN);
        ((Table)WebComponentsHelper.unwrap(table)).addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // The selection is copied first because unselecting changes it. The flag stops the
            // other table's listener, fired by these unselects, from clearing this table in turn.
            if (!isSelectionUpdated && !targetTable.getSelected().isEmpty()) {
                List<Entity> selected = new ArrayList<>(targetTable.getSelected());

                isSelectionUpdated = true;
                for (Entity entity : selected) {
                    ((Table) WebComponentsHelper.unwrap(targetTable)).unselect(entity.getId());
                }
                isSelectionUpdated = false;
            }
        });

        addNameColumn(table);

        // Item click and Enter both reuse the table's "move" action, but only while it is enabled,
        // so whatever disables it also blocks them.
        final Action moveAction = table.getActionNN("move");

        table.setItemClickAction(new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                if (moveAction.isEnabled())
                    moveAction.actionPerform(component);
            }
        });

        table.setEnterPressAction(new AbstractAction() {
            @Override
            public void actionPerform(Component component) {
                if (moveAction.isEnabled())
                    moveAction.actionPerform(component);
            }
        });
    }

    private void addNameColumn(final WebTable table) {
        table.addGeneratedColumn("name", entity -> {
            if (entity != null) {
                String value = entity.getInstanceName();

                int index = value.indexOf('\n');
                // A name is abbreviated when it has a line break after the first character or is
                // longer than MAX_NAME_TEXT_LENGTH; a break at index 0 does not count. Examples:
                // "Ann\nSales" becomes "Ann..." (cut at index 3), and a 60-character single-line
                // name keeps its first 47 characters plus "...".
                if (index > 0 || value.length() > MAX_NAME_TEXT_LENGTH) {
                    // Multi-line or long names are shown abbreviated, with the full text in a popup
                    String small = value.substring(0, index > 0 ? index : MAX_NAME_TEXT_LENGTH) + "...";
                    final TextArea content = new TextArea(null, value);
                    content.setReadOnly(true);
                    content.setWidth("300px");
                    content.setHeight("300px");
                    HBoxLayout hBoxLayout = componentsFactory.createComponent(HBoxLayout.class);
                    // The abbreviated caption is HTML-escaped before it goes into the popup view;
                    // the full text goes only into the read-only text area.
                    PopupView component = new PopupView(StringEscapeUtils.escapeHtml(small), content);
                    component.addStyleName("abbreviated");
                    component.addPopupVisibilityListener((PopupView.PopupVisibilityListener & Serializable) event -> {
                        // switch focus from TextArea field to the table (if not switched, ESC works only once)
                        table.requestFocus();
                        // Selects the row whose popup was toggled, so the table's selection
                        // follows that entity.
                        table.setSelected(entity);
                    });
                    ((AbstractOrderedLayout) WebComponentsHelper.unwrap(hBoxLayout)).addComponent(component);
                    return hBoxLayout;
                } else {
                    // Short single-line names are shown as a plain full-width label.
                    Label label = componentsFactory.createComponent(Label.class);
                    label.setWidth("100%");
                    label.setValue(value);

                    return label;
                }
            } else
                return null;
        });
    }

    /**
     * Takes the right table's selected entries back to the left table; moveRight does the reverse.
     */
    public void moveLeft() {
        move(rightTable, leftTable);
    }

    public void moveRight() {
        move(leftTable, rightTable);
    }

    /**
     * Reordering applies only to the chosen list; the datasource is cast to
     * TsOtherUserGroupsDataSource for moveToHead and moveToTail.
     */
    public void moveUp() {
        move(entity -> ((TsOtherUserGroupsDataSource)otherUserGroupsDs).moveToHead(entity));
    }

    public void moveDown() {
        move(entity -> ((TsOtherUserGroupsDataSource)otherUserGroupsDs).moveToTail(entity));
    }

    /**
     * Acts on a single entry, the first one the right table's selection set yields. A null or
     * empty selection does nothing.
     */
    protected void move(Consumer<Entity> consumer) {
        Set<Entity> selected = rightTable.getSelected();
        if (selected != null && selected.size() != 0) {
            Entity entity = selected.iterator().next();
            if (entity != null) {
                consumer.accept(entity);
            }
        }
    }

    /**
     * Each selected entry is excluded from the source table's datasource and included in the
     * target's. Both datasources keep their listeners suspended until all entries are moved, and
     * the finally block resumes them even if a move throws.
     */
    public void move(WebTable table, WebTable anotherTable) {
        Set<StandardEntity> selected = table.getSelected();

        table.getDatasource().suspendListeners();
        anotherTable.getDatasource().suspendListeners();
        try {
            for (StandardEntity oneEntity : selected) {
                table.getDatasource().excludeItem(oneEntity);
                anotherTable.getDatasource().includeItem(oneEntity);
            }
        } finally {
            table.getDatasource().resumeListeners();
            anotherTable.getDatasource().resumeListeners();
        }
    }

    /**
     * Returns the excluded ids exactly as read from the init params, or null when none were
     * passed.
     */
    public Collection getExcludeUserIds() {
        return excludeUserIds;
    }
}
