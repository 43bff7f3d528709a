/*
 * Manages which users are flagged as mobile users, with a table fed by usersDs plus add and remove
 * actions attached to it. Both actions end in changeUserMobileStatus, which sets the TsUser
 * isMobile flag on the chosen users, commits them together and reloads usersDs. Adding goes
 * through a multi-select lookup and, unless the licensing service enables the mobile app for
 * everyone, must first pass checkUsers against the licensed mobile user count. Removing asks for
 * confirmation, and its action is enabled only while the table has a selection.
 */
package com.telsaria.thesis.web.ui.mobile;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class UserMobileBrowser extends AbstractLookup {

    private static final String REMOVE_USER_ACTION = "removeUser";
    private static final String ADD_USER_ACTION = "addUser";
    private static final String SELECT_USERS_MSG = "selectUsers";
    private static final String USER_WITHOUT_MOBILE_LOOKUP = "userWithoutMobileLookup";
    private static final String USERS_TABLE_COMPONENT = "usersTable";

    /**
     * Read in init and used for the insert and remove shortcuts.
     */
    protected ClientConfig config;

    private AbstractAction removeUserAction;

    @Inject
    protected GroupTable usersTable;

    @Inject
    protected CollectionDatasource<User, UUID> usersDs;

    @Inject
    protected FormatTools formatTools;

    @Inject
    private LicensingService licensingService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Must be assigned before the two action builders below, which read shortcuts from it.
        config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);

        addUserAction();
        removeUserAction();
    }

    private void removeUserAction() {
        removeUserAction = new AbstractAction(REMOVE_USER_ACTION) {
            @Override
            public void actionPerform(Component component) {

                // Builds one "\n- name" line per selected user, formatted in the session locale,
                // for the confirmation text.
                Set<Entity> selectedUsers = usersTable.getSelected();
                StringBuilder usersFullNames = new StringBuilder();
                if (!selectedUsers.isEmpty()) {
                    for (Entity entity : selectedUsers) {
                        usersFullNames.append("\n- ").append(formatTools.formatOfficial((User) entity, userSessionSource.getUserSession().getLocale()));
                    }
                }
                showOptionDialog(getMessage("attentionCaption"), formatMessage("attentionBody", usersFullNames), Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // The selection is read again when OK is pressed, not
                                        // taken from the set shown in the message.
                                        Set<TsUser> usersTableSelected = usersTable.getSelected();
                                        changeUserMobileStatus(usersTableSelected, false);
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL)
                        });
            }
        };
        removeUserAction.setShortcut(config.getTableRemoveShortcut());
        usersTable.addAction(removeUserAction);
        // Starts disabled; the listener below enables it whenever the current selection is
        // non-empty.
        removeUserAction.setEnabled(false);

        usersDs.addItemChangeListener(e -> {
            Set selected = usersTable.getSelected();
            if (removeUserAction != null) {
                removeUserAction.setEnabled(CollectionUtils.isNotEmpty(selected));
            }
        });
    }

    /**
     * All flagged users go into one CommitContext and are committed in a single call, then usersDs
     * is refreshed; an empty or null set only shows a notification and commits nothing.
     */
    private void changeUserMobileStatus(Set<TsUser> usersTableSelected, boolean isMobile) {
        if (CollectionUtils.isNotEmpty(usersTableSelected)) {
            for (TsUser userSelect : usersTableSelected) {
                userSelect.setIsMobile(isMobile);
            }
            CommitContext userCommitContext = new CommitContext();
            userCommitContext.getCommitInstances().addAll(usersTableSelected);
            getDsContext().getDataSupplier().commit(userCommitContext);
            usersDs.refresh();
        } else {
            getWrappedWindow().showNotification(getMessage(SELECT_USERS_MSG), Frame.NotificationType.HUMANIZED);
        }
    }

    private void addUserAction() {
        AbstractAction addUserAction = new AbstractAction(ADD_USER_ACTION) {
            @Override
            public void actionPerform(Component component) {

                // The opened lookup's users table is switched to multi-select after opening.
                Window window = openLookup(USER_WITHOUT_MOBILE_LOOKUP, items -> {
                    // A failed license check shows a notification and changes no user.
                    if (!licensingService.getMobAppForAllEnabled() && !checkUsers((Set<TsUser>) items)) {
                        showNotification(getMessage("MaxActiveUserCountExceeded"), Frame.NotificationType.HUMANIZED);
                        return;
                    }
                    Set<TsUser> usersTableSelected = (Set<TsUser>) items;
                    changeUserMobileStatus(usersTableSelected, true);
                }, WindowManager.OpenType.THIS_TAB, Collections.emptyMap());

                ((WebTable)window.getComponent(USERS_TABLE_COMPONENT)).setMultiSelect(true);
            }
        };
        addUserAction.setShortcut(config.getTableInsertShortcut());
        usersTable.addAction(addUserAction);
    }

    /*
    Checks that adding the selected users does not exceed the licensed mobile user count
     */

    private boolean checkUsers(Set<TsUser> selectedItems) {
        // Refreshes first so the count uses the current list.
        usersDs.refresh();
        String s = licensingService.getUserLicensesCount().toLowerCase();
        // Drops the first and last character and splits on ", ", so "[a, b]" becomes ["a", "b"];
        // the input was lowercased, so matching is case-insensitive.
        List<String> vipList = Arrays.asList(s.substring(1,s.length()-1).split(", "));
        List<String> users = new ArrayList<>();
        for (User user : usersDs.getItems()) {
            //skip VIP users
            if (!vipList.contains(user.getLogin().toLowerCase())) {
                users.add(user.getLogin());
            }
        }
        // Selected users not in the list are counted on top of the listed ones.
        for (User user : selectedItems) {
            if (!vipList.contains(user.getLogin().toLowerCase())) {
                users.add(user.getLogin());
            }
        }

        List<String> selectedLogins = new ArrayList<>();
        for (User user : selectedItems) {
            selectedLogins.add(user.getLogin().toLowerCase());
        }

        // With a limit of 5, four listed users and two selected, the total is 6, so this returns
        // false unless every selected login is in the list.
        return users.size() <= licensingService.getMobileUserCount() || vipList.containsAll(selectedLogins);
    }
}
