/*
 * Extends the standard user browser with an Active Directory synchronization button, a CSV import
 * button, a guarded remove action and a popup button that takes over the default create and copy
 * buttons. init reads the create permission and the synchronization config before calling
 * super.init, then sets up CSV import, the remove action, column removal and the synchronization
 * action. The create/copy rework and the Excel export swap happen in applySettings, after the
 * inherited settings are applied, and only when the table has a buttons panel. Several actions
 * refresh usersTable or its datasource after their dialog or editor closes, so new or changed
 * users appear.
 */
package com.telsaria.thesis.web.ui.usersubst;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.app.security.user.browse.UserBrowser;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebFilter;
import com.telsaria.thesis.core.app.ActiveDirectorySynchronizationService;
import com.telsaria.thesis.core.app.ImporterService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.app.UsersService;
import com.telsaria.thesis.core.config.ActiveDirectorySynchronizationConfig;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.adsynchronization.ActiveDirectorySynchronizationResult;
import com.telsaria.thesis.web.actions.ThesisExcelAction;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.importCSV.ImportCSVDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

public class TmUserBrowser extends UserBrowser {
    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Security security;

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ActiveDirectorySynchronizationService synchronizationService;

    @Inject
    protected UsersService usersService;

    @Inject
    protected ClientConfiguration configuration;

    /**
     * Not injected: init fills it from ClientConfiguration, and both the synchronization action's
     * isVisible and isUsersIsActiveDirectoryUserTemplate read it, so they rely on init having run.
     */
    protected ActiveDirectorySynchronizationConfig synchronizationConfig;

    @Named("usersTable.create")
    protected Action createAction;

    @Named("usersTable.copy")
    protected Action copyAction;

    @Inject
    protected PopupButton createPopupButton;

    @Inject
    protected Button importCSV;

    @Inject
    protected Button activeDirectorySynchronizeButton;
    /**
     * Computed once in init from the CREATE permission on User and not updated afterwards; it
     * controls whether the CSV button is shown, whether the copy action is enabled and whether the
     * context-menu create action is enabled.
     */
    boolean createPermitted;

    @Override
    public void init(Map<String, Object> params) {
        // Both fields are set before super.init and before the helper calls below, which read
        // them.
        createPermitted = security.isEntityOpPermitted(User.class, EntityOp.CREATE);
        synchronizationConfig = configuration.getConfig(ActiveDirectorySynchronizationConfig.class);
        super.init(params);

        initialCSVButton();
        initRemoveAction();
        removeColumns();

        activeDirectorySynchronizeButton.setAction(new AbstractAction("activeDirectorySynchronizeAction") {
            @Override
            public void actionPerform(Component component) {
                // Runs the synchronization on the service, shows the result caption and body in an
                // 800-pixel-wide dialog, then refreshes the table.
                ActiveDirectorySynchronizationResult result = synchronizationService.integrateByMan();
                Map<String, Object> params = new HashMap<>();
                ThesisScreenParameters.CAPTION.set(params, result.getWindowCaption());
                // An empty or null body is replaced by the localized "no changes" message, so the
                // dialog always has content.
                params.put("content", StringUtils.isEmpty(result.getWindowBody())
                        ? messages.getMessage(getClass(), "activeDirectorySynchronizeAction.info.noChanges")
                        : result.getWindowBody());
                WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo("activeDirectoryResultWindow");
                getWindowManager().openWindow(windowInfo, WindowManager.OpenType.DIALOG.width(800), params);
                usersTable.refresh();
            }

            @Override
            public boolean isVisible() {
                // Shown only when synchronization is enabled in config and isEnabled holds; for
                // example, a user with CREATE but without UPDATE on the users' meta class sees no
                // button.
                return synchronizationConfig.getEnabled() && isEnabled();
            }

            @Override
            public boolean isEnabled() {
                MetaClass metaClass = TmUserBrowser.this.usersDs.getMetaClass();
                return AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.CREATE)
                        && AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.UPDATE);
            }
        });
    }

    /**
     * Each column is removed only if the table defines it, so a table without either column still
     * opens.
     */
    protected void removeColumns(){
        Table.Column changePassColumn = usersTable.getColumn("changePasswordAtNextLogon");
        if (changePassColumn != null) {
            usersTable.removeColumn(changePassColumn);
        }
        Table.Column timeZoneColumn = usersTable.getColumn("timeZone");
        if (timeZoneColumn != null) {
            usersTable.removeColumn(timeZoneColumn);
        }
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // replacingButtons reaches into the buttons panel, so it is skipped when the table has
        // none.
        if (usersTable.getButtonsPanel() != null) {
            replacingButtons();
        }
    }

    private void initialCSVButton() {
        if (importCSV != null) {
            importCSV.setAction(new AbstractAction("importCSV") {
                @Override
                public void actionPerform(Component component) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("captionName", frame.getCaption());
                    param.put("type", ImporterService.ImportEntitiesTypes.USERS);
                    // The cast expects the df$importCSV screen to be an ImportCSVDialog; the
                    // listener refreshes the table after the dialog closes, whatever action closed
                    // it.
                    ImportCSVDialog dialog = (ImportCSVDialog) openWindow("df$importCSV", WindowManager.OpenType.DIALOG, param);
                    dialog.addListener(actionId -> usersTable.refresh());
                }

                @Override
                public String getCaption() {
                    // An empty caption leaves the button without text; the description set below
                    // gives its meaning.
                    return "";
                }
            });
            importCSV.setDescription(messages.getMessage(getClass(), "UploadFromCSV"));
            // Shown only when the current user is an administrator and also holds the create
            // permission.
            importCSV.setVisible(isImportCSVEnabled() && createPermitted);
        }
    }

    /**
     * Overridable check; here it means administrator only.
     */
    protected boolean isImportCSVEnabled() {
        return userSessionTools.isCurrentUserAdministrator();
    }

    /**
     * Hides the default create and copy buttons and offers both actions through createPopupButton
     * instead, then swaps in the custom create and Excel actions.
     */
    protected void replacingButtons() {
        Button createButton = invisibilityButtonByActionId(createAction.getId());
        Button copyButton = invisibilityButtonByActionId(copyAction.getId());
        if (createButton != null) {
            createButton.setVisible(false);
        }
        if (copyButton != null) {
            copyButton.setVisible(false);
        }

        removeChangePasswAtLogon();

        // The popup entry gets the create.new caption from this package's message bundle.
        createAction.setCaption(messages.formatMessage("com.telsaria.thesis.web.ui.usersubst", "create.new"));
        createPopupButton.addAction(createAction);
        createPopupButton.addAction(copyAction);

        // On every current-item change the copy action is re-evaluated: with more than one row
        // selected it is disabled; with one row it needs both the create permission and a non-null
        // item, so no selection also disables it.
        usersDs.addItemChangeListener(e -> {
            if (usersTable.getSelected().size() > 1) {
                copyAction.setEnabled(false);
            } else {
                copyAction.setEnabled(createPermitted && e.getItem() != null);
            }
        });

        // Registered under the create action's id, it opens the TsUser editor in the current tab
        // for a newly created TsUser and refreshes the datasource when the editor closes.
        usersTable.addAction(new AbstractAction(createAction.getId()) {
            @Override
            public void actionPerform(Component component) {
                Window window = openEditor("tm$User.edit", (Entity) metadata.create(TsUser.class), WindowManager.OpenType.THIS_TAB);
                window.addListener(actionId -> usersTable.getDatasource().refresh());
            }

            @Override
            public String getCaption() {
                return messages.getMessage(TmUserBrowser.class, "contextMenu.create");
            }

            @Override
            public boolean isEnabled() {
                return createPermitted;
            }

            // Reads the table insert shortcut from ClientConfig on each call, so the binding
            // follows the current client configuration.
            public KeyCombination getShortcutCombination() {
                ClientConfig clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
                return KeyCombination.create(clientConfig.getTableInsertShortcut());
            }
        });

        usersTable.removeAction("excel");
        // The replacement export is tied to the genericFilter component, which must be a WebFilter
        // for the cast to succeed.
        ThesisExcelAction newExcelAction = new ThesisExcelAction(usersTable, (WebFilter) getComponent("genericFilter"));
        newExcelAction.setIcon("icons/excel.png");
        usersTable.addAction(newExcelAction);
        // getComponentNN expects the panel to contain userTableExcelBtn; the null caption leaves
        // only the icon set above.
        Button excelButton = (Button) usersTable.getButtonsPanel().getComponentNN("userTableExcelBtn");
        excelButton.setAction(newExcelAction);
        excelButton.setCaption(null);
    }

    protected void removeChangePasswAtLogon() {
        if (changePasswAtLogonAction != null) {
            usersTable.removeAction(changePasswAtLogonAction);
        }
    }

    /**
     * Scans the table's buttons panel for the first Button whose action id equals actionId, hides
     * it and returns it; returns null when the table is null or nothing matches. The panel itself
     * is not null-checked, which holds here because applySettings checks it first.
     */
    protected Button invisibilityButtonByActionId(String actionId) {
        if (usersTable != null) {
            ButtonsPanel panel = usersTable.getButtonsPanel();
            Collection<Component> buttons = panel.getComponents();

            for (Component c : buttons) {
                if (c instanceof Button) {
                    Button button = (Button) c;
                    if (button.getAction() != null && actionId.equals(button.getAction().getId())) {
                        button.setVisible(false);
                        return button;
                    }
                }
            }
        }
        return null;
    }

    protected void initRemoveAction(){
        usersTable.addAction(new TmUserRemoveAction(usersTable));
    }

    /**
     * True as soon as any element equals the configured Active Directory user template; false when
     * no template is configured or the collection is empty.
     */
    protected boolean isUsersIsActiveDirectoryUserTemplate(Collection users) {
        if (synchronizationConfig.getUserTemplate() != null) {
            for (Object user : users) {
                if (user.equals(synchronizationConfig.getUserTemplate())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected class TmUserRemoveAction extends RemoveAction {
        public TmUserRemoveAction(ListComponent owner) {
            super(owner);
        }

        @Override
        protected void confirmAndRemove(Set selected) {
            // Checks run in order: users with blocked card roles stop the removal with an HTML
            // warning, then the Active Directory template stops it with a plain warning, and only
            // when both pass does the standard confirmation and removal run.
            boolean hasBlockedCardRoles = usersService.isUsersHasBlockedCardRoles(selected);
            if (hasBlockedCardRoles) {
                String caption = "RemoveAction.warningCaption";
                String message = "RemoveAction.warningMessage";
                showNotification(messages.getMessage(getClass(), caption),
                        messages.getMessage(getClass(), message),
                        NotificationType.WARNING_HTML);
            } else if (isUsersIsActiveDirectoryUserTemplate(selected)) {
                String message = "RemoveAction.activeDirectory.warningCaption";
                showNotification(messages.getMessage(getClass(), message), NotificationType.WARNING);
            } else {
                super.confirmAndRemove(selected);
            }
        }

        @Override
        public boolean isApplicable() {
            // Returns false without a target or with an empty selection; otherwise the inherited
            // check must pass, the selection must not contain the session's own user, and the
            // single selected row must not be the current or substituted user. For example, an
            // administrator substituting user B who selects B cannot remove.
            if (target != null) {
                Set<Entity> selected = target.getSelected();
                if (!selected.isEmpty()) {
                    return super.isApplicable() && !selected.contains(
                            userSessionSource.getUserSession().getUser()) &&
                            //remove is not permitted for substituted user
                            !userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(
                                    target.getSingleSelected()
                            );
                }
            }
            return false;
        }
    }

    protected void initGroupColumn() {
        // Generated "group" column: shows the group's instance name, or the entity's group names
        // text when the group is null.
        usersTable.addGeneratedColumn("group", entity -> {
            TsGroup group = (TsGroup) entity.getGroup();
            String groupName = group != null ? group.getInstanceName() : entity.getGroupNames();
            return new Table.PlainTextCell(groupName);
        });
    }
}
