/*
 * Matches a spoken phrase against one fixed command by a case-insensitive prefix check and passes
 * it to a handler. The command is lowercased once in the constructor. handleCommand lowercases the
 * incoming text before comparing, then wraps both in a SimpleVoiceCommandBody for the handler.
 * withAccessibilityCondition builds a guarded copy rather than changing this instance, and the two
 * alternative flags are carried into that copy.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.thesis.web.voice.CommandVoiceAction;
import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public final class SimpleVoiceAction extends CommandVoiceAction {
    public final String command;
    protected boolean phoneticAlternativesEnabled = true;
    protected boolean synonymAlternativesEnabled = true;


    public SimpleVoiceAction(String command, Function<SimpleVoiceCommandBody, VoiceCommandHandler.HandleVoiceCommandResult> commandHandler) {
        super(commandHandler);
        // Lowercased here so that handleCommand only has to lowercase the text. For example,
        // command "Open" and text "OPEN card" compare as "open" against "open card" and match.
        this.command = command.toLowerCase();
    }

    public SimpleVoiceAction(String actionName, Consumer<SimpleVoiceCommandBody> commandHandler) {
        // Adapts a handler that returns nothing: after it runs, the result is built from whatever
        // text the body reports as remaining.
        this(actionName, c -> {
            commandHandler.accept(c);
            return new VoiceCommandHandler.HandleVoiceCommandResult(c.remainingText());
        });
    }

    @Override
    public SimpleVoiceAction withAccessibilityCondition(Supplier<Boolean> condition) {
        return new SimpleVoiceAction(command, b -> {
            // Evaluated on every command, not once at creation. A null or a false from the
            // supplier both give NOT_HANDLED, because only Boolean.TRUE passes the check.
            if (!Boolean.TRUE.equals(condition.get())) {
                return NOT_HANDLED;
            }
            return commandHandler.apply(b);
        })
                .setPhoneticAlternativesEnabled(phoneticAlternativesEnabled)
                .setSynonymAlternativesEnabled(synonymAlternativesEnabled);
    }

    public boolean isPhoneticAlternativesEnabled() {
        return phoneticAlternativesEnabled;
    }

    public SimpleVoiceAction setPhoneticAlternativesEnabled(boolean phoneticAlternativesEnabled) {
        this.phoneticAlternativesEnabled = phoneticAlternativesEnabled;
        return this;
    }

    public boolean isSynonymAlternativesEnabled() {
        return synonymAlternativesEnabled;
    }

    public SimpleVoiceAction setSynonymAlternativesEnabled(boolean synonymAlternativesEnabled) {
        this.synonymAlternativesEnabled = synonymAlternativesEnabled;
        return this;
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        if (!text.toLowerCase().startsWith(command)) {
            return NOT_HANDLED;
        }

        // The body receives the lowercased command and the text as it was given, not lowercased.
        return commandHandler.apply(new SimpleVoiceCommandBody(command, text));
    }

    @Override
    public String toString() {
        return command;
    }

    @Override
    public Collection<String> getCommands() {
        return Collections.singletonList(command);
    }
}
