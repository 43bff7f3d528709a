/*
 * Maps both CUBA and Vaadin components to voice companions; get may return null, while getOrCreate
 * and reCreate are the creating lookups.
 */
package com.telsaria.thesis.web.voice;

import com.telsaria.cuba.gui.components.Component;

import javax.annotation.Nullable;

public interface VoiceCompanionsRepository {
    String NAME = "ts_VoiceCompanionsRepository";

    static VoiceCompanionsRepository getInstance() {
        return VoiceControlManager.getInstance().getVoiceCompanionsRepository();
    }

    VoiceCompanion getOrCreate(Component paramComponent);

    VoiceCompanion reCreate(Component paramComponent);

    VoiceCompanion getOrCreate(com.vaadin.ui.Component paramComponent);

    @Nullable
    VoiceCompanion get(Component paramComponent);

    @Nullable
    VoiceCompanion get(com.vaadin.ui.Component paramComponent);

    /**
     * These shortcuts resolve the repository from the current UI, so they need a current
     * ThesisAppUI.
     */
    static VoiceCompanion voiceCompanion(Component owner) {
        return getInstance().getOrCreate(owner);
    }

    static VoiceCompanion voiceCompanion(com.vaadin.ui.Component owner) {
        return getInstance().getOrCreate(owner);
    }
}
