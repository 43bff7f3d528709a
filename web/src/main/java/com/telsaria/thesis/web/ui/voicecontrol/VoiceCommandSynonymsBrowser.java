/*
 * Lookup screen for voice command synonyms that publishes SynonymChangedEvent through
 * VoiceControlManager when rows are removed from its data source.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.thesis.core.entity.VoiceCommandSynonym;
import com.telsaria.thesis.web.voice.VoiceControlManager;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class VoiceCommandSynonymsBrowser extends AbstractLookup {
    @Inject
    private GroupDatasource<VoiceCommandSynonym, UUID> synonymsDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Only removals trigger the event; edits are announced by the synonym editor on commit.
        synonymsDs.addCollectionChangeListener(e -> {
            if (e.getOperation() == CollectionDatasource.Operation.REMOVE)
                VoiceControlManager.getInstance().publish(VoiceControlManager.SynonymChangedEvent.class, new VoiceControlManager.SynonymChangedEvent());
        });
    }
}
