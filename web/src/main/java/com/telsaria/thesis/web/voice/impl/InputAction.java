/*
 * Wraps a voice action and tags it with a connector id so that InputActionsAggregator files it
 * under that connector; handling is passed straight to the wrapped action.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class InputAction implements VoiceAction {

    private final VoiceAction action;
    public final String connectorId;

    public InputAction(VoiceAction action, String connectorId) {
        this.action = action;
        this.connectorId = connectorId;
    }

    @Override
    public VoiceAction withAccessibilityCondition(Supplier<Boolean> condition) {
        // Rewraps the conditioned copy with the same connector id, so the result is still routed
        // to the same connector.
        return new InputAction(action.withAccessibilityCondition(condition), connectorId);
    }

    @Override
    public String getAggregatorName() {
        return InputActionsAggregator.NAME;
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        return action.handleCommand(text);
    }

}
