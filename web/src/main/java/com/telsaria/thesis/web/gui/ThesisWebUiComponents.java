/*
 * Extends the web component factory so that every component it creates, whether requested by
 * class, by name or by type token, is passed to VoiceCompanionsRepository.voiceCompanion before
 * being returned to the caller.
 */
package com.telsaria.thesis.web.gui;

import com.google.common.reflect.TypeToken;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.web.gui.WebUiComponents;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

public class ThesisWebUiComponents extends WebUiComponents {
    @Override
    public <T extends Component> T create(Class<T> type) {
        T component = super.create(type);

        // This runs after the parent factory has returned the component, so it receives the built
        // instance.
        VoiceCompanionsRepository.voiceCompanion(component);

        return component;
    }

    @Override
    public <T extends Component> T create(String name) {
        T component = super.create(name);

        VoiceCompanionsRepository.voiceCompanion(component);

        return component;
    }

    @Override
    public <T extends Component> T create(TypeToken<T> type) {
        T component = super.create(type);

        VoiceCompanionsRepository.voiceCompanion(component);

        return component;
    }
}
