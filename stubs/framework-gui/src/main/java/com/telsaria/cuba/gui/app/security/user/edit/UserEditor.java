/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.user.edit;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The editor of a user: the login/name fields (fieldGroupLeft), the group/position fields (fieldGroupRight),
 * the password and its confirmation for a new user, the language and the roles table (its "add" takes roles picked in
 * the roles' browser sec$Role.browse, "remove" drops the selected ones). A new user's password
 * is stored as its hash by the configured method; the login is kept in lower case too.
 */
public class UserEditor extends AbstractEditor<User> {

    @Inject
    protected Datasource<User> userDs;

    @Inject
    protected CollectionDatasource<UserRole, UUID> rolesDs;

    @Inject
    protected Table<UserRole> rolesTable;

    @Inject
    protected FieldGroup fieldGroupLeft;

    @Inject
    protected FieldGroup fieldGroupRight;

    @Inject
    protected LookupField languageLookup;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected Configuration configuration;

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected Metadata metadata;

    @Inject
    protected PasswordEncryption passwordEncryption;

    protected PasswordField passwField;

    protected PasswordField confirmPasswField;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (datasource == null) {
            datasource = userDs;
        }
        passwField = getComponent("passwField");
        confirmPasswField = getComponent("confirmPasswField");

        Map<String, Object> locales = new LinkedHashMap<>();
        for (Map.Entry<String, Locale> entry : configuration.getConfig(GlobalConfig.class).getAvailableLocales().entrySet()) {
            locales.put(entry.getKey(), entry.getValue().toLanguageTag());
        }
        languageLookup.setOptionsMap(locales);

        createTimeZoneField();

        rolesTable.addAction(new AbstractAction("add") {
            @Override
            public void actionPerform(Component component) {
                openLookup("sec$Role.browse", items -> {
                    for (Object item : items) {
                        if (rolesDs.getItems().stream().noneMatch(userRole -> item.equals(userRole.getRole()))) {
                            UserRole userRole = metadata.create(UserRole.class);
                            userRole.setUser(getItem());
                            userRole.setRole((Role) item);
                            rolesDs.addItem(userRole);
                        }
                    }
                }, WindowManager.OpenType.DIALOG);
            }
        });
        rolesTable.addAction(new RemoveAction(rolesTable, false));
        initSubstitutions();
    }

    /**
     * The substitutions' table ("substTable", where the descriptor has one) and its buttons: add (a new substitution
     * of the edited user), edit and remove, saved with the user.
     */
    protected void initSubstitutions() {
        Table substTable = getComponent("substTable");
        if (substTable == null) {
            return;
        }
        com.telsaria.cuba.gui.components.actions.CreateAction add = new com.telsaria.cuba.gui.components.actions.CreateAction(
                substTable, WindowManager.OpenType.DIALOG, "add");
        add.setWindowId("df$UserSubstitution.edit");
        add.setBeforeActionPerformedHandler(() -> {
            add.setInitialValues(java.util.Collections.singletonMap("user", getItem()));
            return true;
        });
        com.telsaria.cuba.gui.components.actions.EditAction edit = new com.telsaria.cuba.gui.components.actions.EditAction(
                substTable, WindowManager.OpenType.DIALOG);
        edit.setWindowId("df$UserSubstitution.edit");
        RemoveAction remove = new RemoveAction(substTable, false);
        substTable.addAction(add);
        substTable.addAction(edit);
        substTable.addAction(remove);
        String[][] buttons = {{"substTableAddBtn", "add"}, {"substTableEditBtn", "edit"}, {"substTableRemoveBtn", "remove"}};
        for (String[] b : buttons) {
            com.telsaria.cuba.gui.components.Button button = getComponent(b[0]);
            if (button != null) {
                button.setAction(substTable.getAction(b[1]));
            }
        }
    }

    @Override
    protected void postInit() {
        super.postInit();
        boolean isNew = PersistenceHelper.isNew(getItem());
        if (passwField != null) {
            passwField.setVisible(isNew);
        }
        if (confirmPasswField != null) {
            confirmPasswField.setVisible(isNew);
        }
    }

    /** The "timeZone" field of fieldGroupRight: a lookup of the JDK's time zone ids. */
    protected void createTimeZoneField() {
        fieldGroupRight.addCustomField("timeZone", (datasource, propertyId) -> {
            LookupField field = uiComponents.create(LookupField.NAME);
            Map<String, Object> zones = new LinkedHashMap<>();
            for (String id : new TreeSet<>(java.util.Arrays.asList(TimeZone.getAvailableIDs()))) {
                zones.put(id, id);
            }
            field.setOptionsMap(zones);
            return field;
        });
    }

    /** A new user needs a password typed twice alike; it is stored as the configured method's hash. */
    @Override
    protected boolean preCommit() {
        User user = getItem();
        if (user == null) {
            return false;
        }
        if (PersistenceHelper.isNew(user) && passwField != null) {
            String passw = passwField.getValue();
            String confPassw = confirmPasswField == null ? passw : confirmPasswField.getValue();
            if (passw == null || passw.isEmpty()) {
                showNotification(getMessage("emptyPassword"), NotificationType.WARNING);
                return false;
            }
            if (!Objects.equals(passw, confPassw)) {
                showNotification(getMessage("passwordsDoNotMatch"), NotificationType.WARNING);
                return false;
            }
            user.setPassword(passwordEncryption.getPasswordHash(user.getId(), passw));
            user.setPasswordEncryption(passwordEncryption.getHashMethod());
        }
        if (user.getLogin() != null) {
            user.setLoginLowerCase(user.getLogin().toLowerCase());
        }
        return super.preCommit();
    }
}
