/*
 * Routes an utterance to the input actions registered for the one connector treated as focused,
 * trying the most recently registered first. Actions are grouped by connector id in a map. Each
 * registration's subscription removes the action again and drops the connector's entry once its
 * set is empty.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.Subscription;
import com.telsaria.thesis.web.VoiceControlFocusManager;
import com.telsaria.thesis.web.voice.ProcessingVoiceCommandContext;
import com.telsaria.thesis.web.voice.VoiceActionsAggregator;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceControlManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component(InputActionsAggregator.NAME)
public class InputActionsAggregator implements VoiceActionsAggregator<InputAction> {

    public static final String NAME = "ts_InputActionsAggregator";

    protected Map<String, LinkedHashSet<InputAction>> inputActions = new HashMap<>();

    @Override
    public Subscription register(InputAction action) {
        // Actions with the same connector id share one set; registering an action already present
        // leaves its order unchanged.
        LinkedHashSet<InputAction> actionsSet = inputActions.computeIfAbsent(action.connectorId, __ -> new LinkedHashSet<>());
        actionsSet.add(action);
        return () -> {
            actionsSet.remove(action);
            if (actionsSet.isEmpty()) {
                inputActions.remove(action.connectorId);
            }
        };
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        ProcessingVoiceCommandContext context = VoiceControlManager.getProcessingCommandContext();
        String activeConnectorId = null;
        // For a fresh command the connector reported in the context wins; for a re-sent one it is
        // ignored, e.g. reSend true with context connector "c1" still looks up the server-side
        // focus.
        if (!context.reSend) {
            activeConnectorId = context.activeConnectorId;
        }
        if (activeConnectorId == null) {
            // re-sent commands use the server-side focus, others the focus reported by the browser
            if (context.reSend) {
                activeConnectorId = VoiceControlFocusManager.getServerFocusedConnectorId();
            } else {
                activeConnectorId = VoiceControlFocusManager.getBrowserFocusedConnectorId();
            }
        }
        // With no focused connector at all, no input action can apply.
        if (activeConnectorId == null) {
            return NOT_HANDLED;
        }
        LinkedHashSet<InputAction> actionsSet = inputActions.get(activeConnectorId);
        if (actionsSet == null) {
            return NOT_HANDLED;
        }
        // Copying lets handlers change registrations mid-loop; iterating backwards prefers the
        // latest registration.
        InputAction[] actionsArray = actionsSet.toArray(new InputAction[0]);
        for (int i = actionsArray.length - 1; i >= 0; i--) {
            InputAction action = actionsArray[i];
            VoiceCommandHandler.HandleVoiceCommandResult result = action.handleCommand(text);
            if (result.handled()) {
                return result;
            }
        }
        return NOT_HANDLED;
    }

    /**
     * Lower than DefaultVoiceActionsAggregator's 20 and ScoringActionsAggregator's 30.
     */
    public int getOrder() {
        return 10;
    }

}
