/*
 * Offers each utterance to the registered voice actions one at a time and stops at the first that
 * reports it handled the text.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.Subscription;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceActionsAggregator;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component(DefaultVoiceActionsAggregator.NAME)
public class DefaultVoiceActionsAggregator implements VoiceActionsAggregator<VoiceAction> {

    public static final String NAME = "ts_DefaultVoiceActionsAggregator";

    /**
     * Insertion order matters: registering an action already in the set keeps its first position.
     */
    protected final Set<VoiceAction> actions = new LinkedHashSet<>();

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        // Copying to an array lets a handler register or unsubscribe actions without disturbing
        // this loop; walking it backwards tries the most recently registered action first.
        VoiceAction[] actions = this.actions.toArray(new VoiceAction[0]);
        for (int i = actions.length - 1; i >= 0; i--) {
            VoiceCommandHandler.HandleVoiceCommandResult result = actions[i].handleCommand(text);
            if (result.handled()) {
                return result;
            }
        }
        return NOT_HANDLED;
    }

    @Override
    public Subscription register(VoiceAction action) {
        actions.add(action);
        return () -> actions.remove(action);
    }

    public int getOrder() {
        return 20;
    }
}
