/*
 * Edits one appointment user tied to a process role. `init` reads the "isCreate", "procRole" and
 * "roleUserCount" parameters, builds the sort-order choices, rejects negative durations and marks
 * the users datasource when the user field is a search picker. `setItem` reloads the process role
 * to get its security role, limits the users query to active users of that role (or to all active
 * users when there is none), and wires a lookup action onto the search picker. `setItem` uses the
 * `procRole` stored by `init`, so `init` has to run first.
 */
package com.telsaria.thesis.web.ui.appointments.appointmentuser;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.SearchPickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.appointment.AppointmentUser;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class AppointmentUserEditor extends AbstractEditor<AppointmentUser>{

    @Inject
    protected DataSupplier dataService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Datasource<AppointmentUser> appointmentUserDs;
    @Inject
    protected CollectionDatasource<User, UUID> usersDs;
    @Inject
    protected LookupField<TimeUnit> timeUnit ;
    @Inject
    protected LookupField<User> userLookup;
    @Inject
    protected LookupField<Integer> sortOrderLookup;
    @Inject
    protected TextField<Integer> duration;

    /**
     * Set true just before the duration listener clears the field itself, so the resulting null
     * event only resets it.
     */
    protected boolean listenerCalledFlag = false;

    protected Boolean isCreate;
    protected ProcRole procRole;

    @Override
    public void init(Map<String, Object> params) {
        isCreate = (Boolean) params.get("isCreate");
        procRole = (ProcRole) params.get("procRole");
        Integer roleUserCount = (Integer) params.get("roleUserCount");

        // A multi-user role always offers at least orders 1 and 2: a count of 3 gives 1, 2, 3,
        // while a count of 0 or 1 gives 1, 2.
        if (procRole.getMultiUser()) {
            if (roleUserCount < 2)
                roleUserCount = 2;
            List<Integer> options = new ArrayList<>(roleUserCount + 1);
            for (int i = 1; i <= roleUserCount; i++) {
                options.add(i);
            }
            sortOrderLookup.setOptionsList(options);
            sortOrderLookup.setNewOptionAllowed(true);
            // Typed text is parsed as an integer, added to the current options and selected; for
            // example "7" appends 7. Non-numeric text only shows a notification and leaves the
            // list unchanged.
            sortOrderLookup.setNewOptionHandler(new LookupField.NewOptionHandler() {
                @Override
                public void addNewOption(String caption) {
                    List options = sortOrderLookup.getOptionsList();
                    try {
                        int value = Integer.parseInt(caption);
                        options.add(value);
                        sortOrderLookup.setOptionsList(options);
                        sortOrderLookup.setValue(value);
                    } catch (NumberFormatException e) {
                        showNotification(messages.getMainMessage("validation.invalidNumber"), NotificationType.HUMANIZED);
                    }
                }
            });
        } else {
            // A single-user role has only one possible position.
            sortOrderLookup.setOptionsList(Collections.singletonList(1));
        }

        // Negative durations are rejected; the flag skips the change event caused by clearing the field
        duration.addValueChangeListener(valueChangeEvent -> {
            // Typing -5 shows the tray notice, sets the flag and clears the field. The null event
            // that follows falls through and resets the flag.
            if ((!listenerCalledFlag) && valueChangeEvent.getValue() != null) {
                if (valueChangeEvent.getValue() < 0) {
                    showNotification(getMessage("attention"), getMessage("dataInputError"), NotificationType.TRAY);
                    listenerCalledFlag = true;
                    duration.setValue(null);
                }
                // Non-negative values are accepted and leave the flag as it is.
                return;
            }
            listenerCalledFlag = false;
        });

        // In this mode `usersDs` is cast to `UserCollectionDatasource`, so that datasource keeps
        // the role for later search refreshes.
        if(userLookup instanceof SearchPickerField){
            ((UserCollectionDatasource)usersDs).setFieldIsSearchPickerField(true);
        }
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // The role is loaded again with the "w-sec-role" view, and the security role is read from
        // the loaded copy.
        Role secRole = reloadProcessRole(procRole).getRole();

        if (secRole != null) {
            // `custom$secRole` is bound from the "secRole" key of the refresh map.
            // `UserCollectionDatasource` also caches that key.
            usersDs.setQuery("select u from sec$User u join u.userRoles ur where ur.role.id = :custom$secRole and u.active = true and u.createdBy is not null order by u.name");
            Map<String, Object> params = new HashMap<>();
            params.put("secRole", secRole);
            usersDs.refresh(params);
        }
        else {
            usersDs.setQuery("select u from sec$User u where u.active = true and u.createdBy is not null order by u.name");
            usersDs.refresh();
        }
        // The lookup screen gets the role name (when there is one) and "activeOnly", matching the
        // filter of the options query.
        if(userLookup instanceof SearchPickerField){
            PickerField.LookupAction userLookupAction = new PickerField.LookupAction((PickerField) ((SearchPickerField) userLookup));
            Map<String, Object> userScreenParams = new HashMap<String, Object>(2);
            if (secRole != null) {
                userScreenParams.put("roleName", secRole.getName());
            }
            userScreenParams.put("activeOnly", true);
            userLookupAction.setLookupScreenParams(userScreenParams);
            ((SearchPickerField) userLookup).addAction(userLookupAction);
            userLookup.setOptionsDatasource(usersDs);
        }
        // Only day, hour and minute are offered as time units.
        timeUnit.setOptionsList(Arrays.asList(TimeUnit.DAY, TimeUnit.HOUR, TimeUnit.MINUTE));
    }

    /**
     * Loads the process role by its id with the "w-sec-role" view. `setItem` calls `getRole` on
     * the result directly.
     */
    protected ProcRole reloadProcessRole(ProcRole pRole) {
        LoadContext<ProcRole>  lc = new LoadContext(ProcRole.class);
        LoadContext.Query query = new LoadContext.Query("select p from wf$ProcRole p where p.id = :id");
        query.setParameter("id" , pRole.getId());
        lc.setQuery(query);
        lc.setView(metadata.getViewRepository().getView(ProcRole.class, "w-sec-role"));
        return dataService.load (lc);
    }
}
