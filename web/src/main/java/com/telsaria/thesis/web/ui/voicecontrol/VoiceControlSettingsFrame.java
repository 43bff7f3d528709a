/*
 * Frame that lists voice command synonyms. On init it reloads the list, then adds remove and edit
 * actions limited by user role, and publishes SynonymChangedEvent when rows are removed.
 * Administrators may use both actions on any selection. Other users cannot remove or edit a global
 * synonym, and edit opens as a dialog.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.VoiceCommandSynonym;
import com.telsaria.thesis.web.voice.VoiceControlManager;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class VoiceControlSettingsFrame extends AbstractFrame {
    @Inject
    protected GroupDatasource<VoiceCommandSynonym, UUID> synonymsDs;
    @Inject
    protected GroupTable<VoiceCommandSynonym> synonymsTable;
    @Inject
    protected UserSessionTools userSessionTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The data is refreshed before the actions are added, so the table is filled when they
        // first check applicability.
        synonymsDs.refresh();
        initSynonymsActions();

    }

    protected void initSynonymsActions() {
        synonymsTable.addAction(new RemoveAction(synonymsTable) {
            @Override
            protected boolean isApplicable() {
                if (userSessionTools.isCurrentUserAdministrator()) {
                    return true;
                }
                // Every selected row is checked, so one global synonym blocks removal of the whole
                // selection.
                for (Object o : target.getSelected()) {
                    if (Boolean.TRUE.equals(((VoiceCommandSynonym) o).getGlobal())) {
                        return false;
                    }
                }
                return target.getSingleSelected() != null;
            }
        });
        synonymsTable.addAction(new EditAction(synonymsTable) {
            @Override
            protected boolean isApplicable() {
                if (userSessionTools.isCurrentUserAdministrator()) {
                    return true;
                }
                if (target.getSingleSelected() == null) {
                    return false;
                }
                // Boolean.TRUE.equals treats a null global flag as non-global, so such a synonym
                // stays editable.
                return !Boolean.TRUE.equals(((VoiceCommandSynonym) target.getSingleSelected()).getGlobal());
            }

            @Override
            public WindowManager.OpenType getOpenType() {
                return WindowManager.OpenType.DIALOG;
            }
        });
        synonymsDs.addCollectionChangeListener(e -> {
            // Only removals publish the event, so listeners reload synonyms after a delete from
            // this table.
            if (e.getOperation() == CollectionDatasource.Operation.REMOVE)
                VoiceControlManager.getInstance().publish(VoiceControlManager.SynonymChangedEvent.class, new VoiceControlManager.SynonymChangedEvent());
        });
    }
}
