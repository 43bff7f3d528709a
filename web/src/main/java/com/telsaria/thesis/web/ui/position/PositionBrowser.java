/*
 * Lists positions in a lookup table with create, edit, refresh and remove actions. The remove
 * confirmation text depends on whether employees still hold any of the selected positions. The
 * removal action's confirmation hook collects the selected ids and asks PositionService about
 * them, then picks one of two localized messages before the base action returns its text.
 */
package com.telsaria.thesis.web.ui.position;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.thesis.core.app.PositionService;
import com.telsaria.thesis.core.entity.Position;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public class PositionBrowser extends AbstractLookup {

    @Inject
    private Table<Position> table;

    @Inject
    private PositionService positionService;

    @Override
    public void init(Map<String, Object> params) {
        table.addAction(new CreateAction(table));
        table.addAction(new EditAction(table));
        table.addAction(new RefreshAction(table));
        table.addAction(new RemoveAction(table) {
            @Override
            public String getConfirmationMessage() {
                // The check runs each time the dialog text is requested, so it follows the current
                // selection. The chosen message is stored in the inherited confirmationMessage
                // field, which the super call then returns.
                boolean haveEmployees = getCountEmployeesForPosition(table.getSelected());
                if (haveEmployees)
                    confirmationMessage = AppBeans.get(Messages.class)
                            .getMessage(PositionBrowser.class, "haveEmployees.msg");
                else
                    confirmationMessage = AppBeans.get(Messages.class)
                            .getMessage(PositionBrowser.class, "simpleDelete.msg");
                return super.getConfirmationMessage();
            }
        });
    }

    /**
     * Reduces the selection to a set of ids, so duplicates collapse, and returns the service's
     * single yes/no answer for the whole set. An empty selection is passed on as an empty set.
     */
    private boolean getCountEmployeesForPosition(Set<Position> positions) {
        Set<UUID> ids = new HashSet<>();
        for (Position position : positions) {
            ids.add(position.getId());
        }
        return positionService.getCountEmployeesForPosition(ids);
    }
}
