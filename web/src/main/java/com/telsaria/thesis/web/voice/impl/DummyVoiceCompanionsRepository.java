/*
 * Supplies a voice companion that does nothing, for every component lookup. One shared companion
 * instance is returned for all components. Its handler reports nothing handled, its registrations
 * return a shared dummy subscription and its setters discard their arguments.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.Subscription;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceActionsRegistry;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A stub repository that returns a single companion which handles no commands and ignores all settings
 */
public class DummyVoiceCompanionsRepository implements VoiceCompanionsRepository {

    /**
     * The only instance, since the constructor is private.
     */
    public static final DummyVoiceCompanionsRepository INSTANCE = new DummyVoiceCompanionsRepository();

    private DummyVoiceCompanionsRepository() {}

    /**
     * Holds no state, so one instance serves every component; it is read only inside method calls,
     * so its place after INSTANCE in static initialization does not matter.
     */
    private static final VoiceCompanion DUMMY_COMPANION = new VoiceCompanion() {
        @Nonnull
        @Override
        public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
            // Always reports the utterance as not handled, so no command is ever consumed here.
            return VoiceAction.NOT_HANDLED;
        }

        @Override
        public Subscription register(int priority, VoiceAction voiceAction) {
            // The action is dropped; the returned subscription stands for nothing to undo.
            return VoiceControlUtils.DUMMY_SUBSCRIPTION;
        }

        @Override
        public Subscription attach(VoiceActionsRegistry registry) {
            return VoiceControlUtils.DUMMY_SUBSCRIPTION;
        }

        @Override
        public void detach() {
            // do nothing
        }

        @Override
        public int getPriorityOffset() {
            // Always zero, whatever setPriorityOffset was given.
            return 0;
        }

        @Override
        public void setPriorityOffset(int priorityOffset) {
            // do nothing
        }

        @Override
        public void setComponentCommand(String command) {
            // do nothing
        }

        @Override
        public void setStandardCommandsEnabled(boolean enabled) {
            // do nothing
        }

        @Override
        public void registerStandardCommands() {
            // do nothing
        }

        @Override
        public void setValueFromTextCommand(VoiceAction valueFromTextCommand) {
            // do nothing
        }

        @Override
        public boolean isInputCapitalizationEnabled() {
            // Reports false regardless of the setter, since nothing is stored.
            return false;
        }

        @Override
        public void setInputCapitalizationEnabled(boolean inputCapitalizationEnabled) {
            // do nothing
        }

        @Override
        public void setHotkeyInputEnabled(boolean enabled) {
            // do nothing
        }

        @Override
        public boolean isHotkeyInputEnabled() {
            return false;
        }
    };

    @Override
    public VoiceCompanion getOrCreate(Component gComponent) {
        // The component is ignored; every component maps to the same companion.
        return DUMMY_COMPANION;
    }

    @Override
    public VoiceCompanion reCreate(Component component) {
        return DUMMY_COMPANION;
    }

    @Override
    public VoiceCompanion getOrCreate(com.vaadin.ui.Component component) {
        return DUMMY_COMPANION;
    }

    @Nullable
    @Override
    public VoiceCompanion get(Component gComponent) {
        // Never returns null despite the annotation, so a null check cannot tell whether a
        // companion exists.
        return DUMMY_COMPANION;
    }

    @Nullable
    @Override
    public VoiceCompanion get(com.vaadin.ui.Component component) {
        return DUMMY_COMPANION;
    }

}
