/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.proc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListActionType;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.workflow.core.entity.DefaultProcActor;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The editor of a process ("procDs"): its roles ("rolesDs", "rolesTable") and the default actors
 * of the selected role ("dpaDs", "dpaTable"); a default actor is made or edited in its editor with the
 * parameters of {@link #getDefaultProcActorEditorScreenParams()}, or removed; each stored at the process's commit.
 */
public class ProcEditor extends AbstractEditor<Proc> {

    @Inject
    protected Datasource<Proc> procDs;
    @Inject
    protected CollectionDatasource<ProcRole, UUID> rolesDs;
    @Inject
    protected CollectionDatasource<DefaultProcActor, UUID> dpaDs;
    @Inject
    protected Table<ProcRole> rolesTable;
    @Inject
    protected Table<DefaultProcActor> dpaTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (dpaTable != null && dpaTable.getAction(ListActionType.CREATE.getId()) == null) {
            dpaTable.addAction(new CreateAction(dpaTable, WindowManager.OpenType.DIALOG) {
                @Override
                public Map<String, Object> getWindowParams() {
                    return getDefaultProcActorEditorScreenParams();
                }

                @Override
                public Map<String, Object> getInitialValues() {
                    Map<String, Object> values = new HashMap<>();
                    values.put("procRole", rolesDs.getItem());
                    return values;
                }
            });
        }
        if (dpaTable != null && dpaTable.getAction(ListActionType.EDIT.getId()) == null) {
            dpaTable.addAction(new EditAction(dpaTable, WindowManager.OpenType.DIALOG) {
                @Override
                public Map<String, Object> getWindowParams() {
                    return getDefaultProcActorEditorScreenParams();
                }

                // the edited actor took his place in the role's list: the role (itself in the process's list) is
                // changed, so the process's commit stores him, as it does a created or removed one
                @Override
                protected void afterCommit(Entity entity) {
                    ((DatasourceImplementation) rolesDs).modified(rolesDs.getItem());
                }
            });
            dpaTable.addAction(new RemoveAction(dpaTable, false));
        }
    }

    /** The parameters of the default actor's editor: the ids of the role's actors' users ("userIds"). */
    protected Map<String, Object> getDefaultProcActorEditorScreenParams() {
        Map<String, Object> params = new HashMap<>();
        List<UUID> userIds = new ArrayList<>();
        if (dpaDs != null) {
            for (DefaultProcActor actor : dpaDs.getItems()) {
                if (actor.getUser() != null) {
                    userIds.add(actor.getUser().getId());
                }
            }
        }
        params.put("userIds", userIds);
        return params;
    }
}
