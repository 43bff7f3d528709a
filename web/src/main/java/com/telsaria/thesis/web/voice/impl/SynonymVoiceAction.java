package com.telsaria.thesis.web.voice.impl;

import com.telsaria.thesis.web.voice.CommandVoiceAction;
import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.SynonymsRepository;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Дублирует поведение переданного экшена, но с другими командами (списком синонимов)
 */
public class SynonymVoiceAction extends CommandVoiceAction {
    /**
     * Its own handler comes from the delegate; matching is done on the synonyms from getCommands.
     */
    protected final SimpleVoiceAction delegate;

    public SynonymVoiceAction(SimpleVoiceAction delegate) {
        super(delegate.commandHandler);
        this.delegate = delegate;
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        // The longest synonym that the text starts with is the matched command, as in the aggregator.
        String command = getCommands().stream()
                .map(String::toLowerCase)
                .filter(text.toLowerCase()::startsWith)
                .max(Comparator.comparingInt(String::length))
                .orElse(null);
        if (command == null) {
            return NOT_HANDLED;
        }
        return commandHandler.apply(new SimpleVoiceCommandBody(command, text));
    }

    @Override
    public SynonymVoiceAction withAccessibilityCondition(Supplier<Boolean> condition) {
        return new SynonymVoiceAction(delegate.withAccessibilityCondition(condition));
    }

    @Override
    public Collection<String> getCommands() {
        // The listed commands are the synonyms of the delegate's command, looked up on each call,
        // so changes in the synonyms show up without rebuilding the action.
        return SynonymsRepository.getInstance().getSynonyms(delegate.command);
    }
}
