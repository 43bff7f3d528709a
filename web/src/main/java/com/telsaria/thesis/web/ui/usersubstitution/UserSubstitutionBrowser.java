/*
 * Lookup screen listing user substitutions in a group table. init looks up the table and adds four
 * actions. Create and edit both open the substitution editor as a dialog, and a refresh action
 * reloads the list. The remove action publishes a UserRemovedEvent for the user of each deleted
 * row. After saved settings are applied, the expand action is taken off the table.
 */
package com.telsaria.thesis.web.ui.usersubstitution;

import com.telsaria.cuba.core.global.Events;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.events.UserRemovedEvent;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSubstitution;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class UserSubstitutionBrowser extends AbstractLookup {
    protected GroupTable userSubstitutionTable;

    @Inject
    protected Events events;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The component is looked up by id, so the descriptor must hold a GroupTable with this id
        // or the cast fails.
        userSubstitutionTable = (GroupTable) getComponent("userSubstitutionTable");
        // Create and edit both override getWindowId, so they open the same editor screen id
        // instead of a default one.
        userSubstitutionTable.addAction(new CreateAction(userSubstitutionTable, WindowManager.OpenType.DIALOG) {
            @Override
            public String getWindowId() {
                return "df$UserSubstitution.edit";
            }
        });
        userSubstitutionTable.addAction(new EditAction(userSubstitutionTable, WindowManager.OpenType.DIALOG) {
            @Override
            public String getWindowId() {
                return "df$UserSubstitution.edit";
            }
        });
        // The remove action comes from a factory method, so a subclass can supply a different
        // remove action.
        userSubstitutionTable.addAction(createUserSubstRemoveAction(userSubstitutionTable));
        userSubstitutionTable.addAction(new RefreshAction(userSubstitutionTable));
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // Removal runs after super.applySettings, so the expand action is gone once settings are
        // in place.
        userSubstitutionTable.removeAction(userSubstitutionTable.getAction("expand"));
    }

    protected Action createUserSubstRemoveAction(ListComponent target) {
        return new UserSubstRemoveAction(target);
    }

    protected class UserSubstRemoveAction extends RemoveAction {

        public UserSubstRemoveAction(ListComponent target) {
            super(target);
        }

        @Override
        protected void afterRemove(Set selected) {
            // Each removed row publishes its own event, so two rows with the same user give two
            // events. Rows whose user is null are skipped.
            for (Object removedItem : selected) {
                User user = ((UserSubstitution) removedItem).getUser();
                if (user != null) {
                    UserRemovedEvent event = new UserRemovedEvent(user);
                    events.publish(event);
                }
            }
        }
    }
}
