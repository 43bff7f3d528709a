/*
 * Frame that lists complex voice commands and loads them from their data source as soon as it
 * initialises.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.ComplexVoiceCommand;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class ComplexVoiceCommandsSettingsFrame extends AbstractFrame {
    @Inject
    protected CollectionDatasource<ComplexVoiceCommand, UUID> commandsDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        commandsDs.refresh();
    }
}
