/*
 * Lookup screen for complex voice commands that publishes ComplexCommandChangedEvent through
 * VoiceControlManager when rows are removed from its data source.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.thesis.core.entity.ComplexVoiceCommand;
import com.telsaria.thesis.web.voice.VoiceControlManager;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class ComplexVoiceCommandsBrowser extends AbstractLookup {

    @Inject
    private GroupDatasource<ComplexVoiceCommand, UUID> commandsDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        commandsDs.addCollectionChangeListener(e -> {
            // Only removals trigger the event; additions and edits are announced by the editor on
            // commit.
            if (e.getOperation() == CollectionDatasource.Operation.REMOVE)
                VoiceControlManager.getInstance().publish(VoiceControlManager.ComplexCommandChangedEvent.class, new VoiceControlManager.ComplexCommandChangedEvent());
        });
    }
}
