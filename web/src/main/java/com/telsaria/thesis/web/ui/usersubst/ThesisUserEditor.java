/*
 * Customizes the platform user editor: it adds a welcome-email checkbox and a read-only employee
 * picker, keeps the user's roles in step with the chosen group through a binding helper, and after
 * the first save of a new user offers to create a linked Employee. init reads the open parameters
 * and registers the group listener. setItem then decides newness, builds the custom fields and
 * only afterwards calls initFieldGroups, which reads the checkbox. commit and commitAndClose take
 * the typed password before saving, so commitNewInstance can pass it to the org-structure
 * service's welcome email and then drop it.
 */
package com.telsaria.thesis.web.ui.usersubst;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.app.security.user.edit.UserEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.global.UserGroupRoleBinding;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class ThesisUserEditor extends UserEditor {

    @Inject
    protected OrgStructureService orgStructureService;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected Button substTableAddBtn;
    @Inject
    protected Button substTableEditBtn;
    @Inject
    protected Button substTableRemoveBtn;

    @Inject
    protected Button rolesTableAddBtn;
    @Inject
    protected Button rolesTableEditBtn;
    @Inject
    protected Button rolesTableRemoveBtn;

    /**
     * Null until the field group runs its generator; isSendEmailAvailable checks for that before
     * reading it.
     */
    protected CheckBox sendWelcomeEmail;

    protected boolean isNew;
    protected boolean openFromEmployee;
    /**
     * Holds the password field value from the start of a commit until the welcome email is sent,
     * then is set back to null.
     */
    protected String temporaryPassword;

    /**
     * Built through an overridable factory method, so a subclass can supply its own binding rules.
     */
    protected UserGroupRoleBinding userBinding = createUserGroupRoleBinding();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // A missing key, a null value or FALSE all give false.
        openFromEmployee = BooleanUtils.isTrue((Boolean) params.get("openFromEmployee"));

        initDsListener();

        // The language list offers no empty choice, so a language cannot be cleared here.
        languageLookup.setNullOptionVisible(false);

        removeRolesSecurityScopeColumn();

        initVoiceControl();
    }

    /**
     * Gives each of the six table buttons a localized spoken command; each message key is the
     * button id followed by "Command".
     */
    protected void initVoiceControl() {
        VoiceCompanionsRepository.voiceCompanion(substTableAddBtn).setComponentCommand(getMessage("substTableAddBtnCommand"));
        VoiceCompanionsRepository.voiceCompanion(substTableEditBtn).setComponentCommand(getMessage("substTableEditBtnCommand"));
        VoiceCompanionsRepository.voiceCompanion(substTableRemoveBtn).setComponentCommand(getMessage("substTableRemoveBtnCommand"));

        VoiceCompanionsRepository.voiceCompanion(rolesTableAddBtn).setComponentCommand(getMessage("rolesTableAddBtnCommand"));
        VoiceCompanionsRepository.voiceCompanion(rolesTableEditBtn).setComponentCommand(getMessage("rolesTableEditBtnCommand"));
        VoiceCompanionsRepository.voiceCompanion(rolesTableRemoveBtn).setComponentCommand(getMessage("rolesTableRemoveBtnCommand"));
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        // Saves show no platform notification. A new user gets the employee prompt from
        // commitNewInstance instead.
        setShowSaveNotification(false);

        // Newness is decided here, cleared by commit after the first save, and is read later by
        // commit, commitAndClose and field setup.
        isNew = PersistenceHelper.isNew(getItem());
        if (isNew) {
            // A new user has no earlier group, so null is passed as the previous group when
            // applying the group's bound roles.
            setBindingRoles(null);
        }
        if (openFromEmployee) {
            // Fields listed as shared with the employee record become read-only when opened from
            // an employee. Components that are not Editable are left as they are.
            for (String componentName : TsUser.EMPLOYEE_COMMON_PROPERTIES) {
                Component component = fieldGroupLeft.getFieldComponent(fieldGroupLeft.getField(componentName));
                if (component instanceof Component.Editable) {
                    ((Component.Editable) component).setEditable(false);
                }
            }
        }
        // Order matters: the checkbox must exist before initFieldGroups reads it through
        // isEmailRequired.
        addCustomFieldSendWelcomeEmail();
        addEmployeeField(item);

        initFieldGroups();
    }

    protected UserGroupRoleBinding createUserGroupRoleBinding() {
        return new UserGroupRoleBinding();
    }

    /**
     * Loads the employees linked to this user. Only the first match is shown; with no match the
     * picker is empty.
     */
    protected void addEmployeeField(Entity item) {
        LoadContext ctx = getEmployeeLoadContext(item);
        final List list = getDsContext().getDataSupplier().loadList(ctx);
        final Employee employee = list.isEmpty() ? null : (Employee) list.get(0);

        fieldGroupRight.addCustomField("employee", new FieldGroup.CustomFieldGenerator() {
            protected PickerField<Entity> field;

            @Override
            public Component generateField(Datasource datasource, String propertyId) {
                // The picker is cached, so repeated generator calls return the same component
                // holding the employee loaded once above.
                if (field == null) {
                    field = AppConfig.getFactory().createComponent(PickerField.class);
                    field.setMetaClass(AppBeans.get(Metadata.class).getExtendedEntities().getEffectiveMetaClass(Employee.class));
                    field.setValue(employee);
                    field.setEditable(false);
                    // Copies the width of the right group's first field, so that group must hold
                    // at least one field.
                    field.setWidth(fieldGroupRight.getFields().get(0).getWidth());

                    // Only when not opened from an employee does the picker get an open action. It
                    // opens the linked employee in the same tab with openFromUser set, and does
                    // nothing when the picker is empty.
                    if (!openFromEmployee) {
                        PickerField.OpenAction lookupAction = new PickerField.OpenAction(field) {
                            @Override
                            public void actionPerform(Component component) {
                                if (field.getValue() != null) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("openFromUser", true);
                                    openEditor("df$Employee.edit", field.getValue(), WindowManager.OpenType.THIS_TAB, params);
                                }
                            }
                        };
                        field.addAction(lookupAction);
                    }
                }
                return field;
            }
        });
    }

    protected void addCustomFieldSendWelcomeEmail() {
        fieldGroupLeft.addCustomField("sendWelcomeEmail", new FieldGroup.CustomFieldGenerator() {
            @Override
            public Component generateField(Datasource datasource, String propertyId) {
                // Checked by default. Each change resets the email requirement to the new state,
                // so unchecking makes email optional even if initFieldGroups had made it required.
                sendWelcomeEmail = (CheckBox) uiComponents.create("checkBox");
                sendWelcomeEmail.setValue(true);
                sendWelcomeEmail.addValueChangeListener(e -> {
                    fieldGroupLeft.setRequired("email",
                            BooleanUtils.isTrue(e.getValue()),
                            messages.getMessage(getClass(), "emailError"));
                });
                return sendWelcomeEmail;
            }
        });

        // Shown only for new users, so for an existing user isSendEmailAvailable is false and no
        // welcome email is sent.
        sendWelcomeEmail.setVisible(isNew);
    }

    protected void initFieldGroups() {
        // Keeps the requirement already set on the field and adds the checkbox's vote. Example:
        // not required, and the checkbox is visible, editable and checked, gives required. With
        // the checkbox hidden, the value stays as it was.
        boolean emailIsRequired = fieldGroupLeft.isRequired("email");
        fieldGroupLeft.setRequired("email", isEmailRequired(emailIsRequired),
                messages.getMessage(getClass(), "emailError"));

        fieldGroupRight.setEditable("position", false);

        // Exactly one of the two fields is shown: the directory flag under external
        // authentication, otherwise the change-password flag.
        boolean useActiveDirectory = configuration.getConfig(TsWebAuthConfig.class).getExternalAuthentication();
        fieldGroupRight.setVisible("useActiveDirectory", useActiveDirectory);
        fieldGroupRight.setVisible("changePasswordAtNextLogon", !useActiveDirectory);

        if (isNew) {
            // New users default to changing the password at next logon, even when that field is
            // hidden.
            fieldGroupRight.setFieldValue("changePasswordAtNextLogon", true);
        }
    }

    protected boolean isEmailRequired(boolean emailIsRequired) {
        if (isSendEmailAvailable()) {
            return sendWelcomeEmail.getValue() || emailIsRequired;
        }
        return emailIsRequired;
    }

    /**
     * All three conditions must hold; a null checkbox means the generator has not run yet.
     */
    protected boolean isSendEmailAvailable() {
        return sendWelcomeEmail != null && sendWelcomeEmail.isVisible() && sendWelcomeEmail.isEditable();
    }

    protected void initDsListener() {
        // Only group changes matter. The previous group is passed on so the binding can weigh the
        // old group's roles against the new one's.
        userDs.addItemPropertyChangeListener(e -> {
            if ("group".equals(e.getProperty())) {
                setBindingRoles((Group) e.getPrevValue());
            }
        });
    }

    protected void setBindingRoles(Group prevGroup) {
        // Only the keys "ADD" and "REMOVE" are acted on; any other key is ignored. Since map keys
        // are unique, one call adds and removes at most one role each.
        UserGroupRoleBinding.BindingResult result = userBinding.findBindingRoles(userDs.getItem(), prevGroup);
        for (Map.Entry<String, UserRole> entry : result.getUserRoleTypeMap().entrySet()) {
            if (entry.getKey().equals("ADD")) {
                rolesDs.addItem(entry.getValue());
            } else if (entry.getKey().equals("REMOVE")) {
                rolesDs.removeItem(entry.getValue());
            }
        }
    }

    protected LoadContext<Employee> getEmployeeLoadContext(Entity user) {
        // The "_local" view loads only the employee's own attributes. The query matches employees
        // whose user id equals the given user.
        LoadContext<Employee> ctx = new LoadContext<>(Employee.class).setView("_local");
        ctx.setQueryString("select e from df$Employee e where e.user.id = :user")
                .setParameter("user", user);
        return ctx;
    }

    @Override
    public boolean commit() {
        // The password is read before super.commit, because commitNewInstance needs it afterwards.
        // When the field is absent, the previous value is kept.
        if (passwField != null) {
            temporaryPassword = passwField.getValue();
        }
        // isNew is captured in setItem and cleared after the first save, so only the first commit
        // in this editor takes the new-instance path.
        if (super.commit() && isNew) {
            commitNewInstance(false);
            isNew = false;
        }
        // Always returns false, even after a successful save. The new-user follow-up (Employee
        // prompt and welcome email) runs only when super.commit() succeeded and the entity had not
        // yet been saved from this editor.
        return false;
    }

    /**
     * If super.commit fails, nothing else happens and the editor stays open. A new user closes
     * through the dialog's buttons; an existing user closes at once.
     */
    public void commitAndClose() {
        if (passwField != null) {
            temporaryPassword = passwField.getValue();
        }
        if (super.commit()) {
            if (isNew) {
                commitNewInstance(true);
            } else {
                closeWithCommit();
            }
        }
    }

    protected void commitNewInstance(boolean close) {
        // The dialog is opened first. The welcome-email step below does not depend on which button
        // is pressed.
        showDialog(close);

        User newUser = userDs.getItem();
        // Needs the checkbox available and checked and a non-blank email. The password is cleared
        // right after it is handed to the service.
        if (isSendEmailAvailable() && sendWelcomeEmail.getValue() && StringUtils.isNotBlank(newUser.getEmail())) {
            boolean useActiveDirectory = configuration.getConfig(TsWebAuthConfig.class).getExternalAuthentication();
            orgStructureService.sendWelcomeEmail(newUser, temporaryPassword, useActiveDirectory);
            temporaryPassword = null;
        }
    }

    protected void showDialog(final boolean close) {
        showOptionDialog(
                messages.getMessage(getClass(), "dialogs.Confirmation"),
                messages.getMessage(getClass(), "dialogs.Confirmation.Copy"),
                Frame.MessageType.CONFIRMATION,
                new Action[]{
                        new DialogAction(DialogAction.Type.YES, true) {
                            @Override
                            public void actionPerform(Component component) {
                                // When closing was requested, the editor closes first. The user is
                                // then reloaded with the datasource's view, and an Employee built
                                // from it opens in the same tab with both openFromUser and newUser
                                // set.
                                if (close) {
                                    closeWithCommit();
                                }
                                User user = dataSupplier.reload(userDs.getItem(), userDs.getView());
                                Employee employee = createEmployeeByUser(user);
                                Map<String, Object> params = new HashMap<>();
                                params.put("openFromUser", true);
                                params.put("newUser", true);
                                final Window.Editor employeeEditor = openEditor("df$Employee.edit",
                                        employee, WindowManager.OpenType.THIS_TAB, params);

                                // Whatever action closes the employee editor, any open user
                                // browser refreshes its usersTable so the new user shows up.
                                employeeEditor.addListener(actionId -> {
                                    for (Window window : getWindowManager().getOpenWindows()) {
                                        if (window.getId().equals("sec$User.browse")) {
                                            Table usersTable = (Table) window.getFrame().getComponent("usersTable");
                                            if (usersTable != null) {
                                                usersTable.refresh();
                                            }
                                        }
                                    }
                                });
                            }
                        },
                        new DialogAction(DialogAction.Type.NO) {
                            @Override
                            public void actionPerform(Component component) {
                                if (close) {
                                    closeWithCommit();
                                }
                            }
                        }
                }
        );
    }

    protected Employee createEmployeeByUser(User user) {
        // Only the user link, name parts, name and email are copied; every other employee
        // attribute keeps the value metadata.create gives it.
        Employee employee = metadata.create(Employee.class);
        employee.setUser(user);
        employee.setFirstName(user.getFirstName());
        employee.setLastName(user.getLastName());
        employee.setMiddleName(user.getMiddleName());
        employee.setName(user.getName());
        employee.setEmail(user.getEmail());
        return employee;
    }

    protected void removeRolesSecurityScopeColumn() {
        // Removes the security-scope column from the user's roles table.
        rolesTable.removeColumn(rolesTable.getColumn("role.locSecurityScope"));
    }

    @Override
    protected void createTimeZoneField() {
        super.createTimeZoneField();
        // The parent builds the time zone field, which is then hidden.
        fieldGroupRight.getFieldNN("timeZone").setVisible(false);
    }
}
