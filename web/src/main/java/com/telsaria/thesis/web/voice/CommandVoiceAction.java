/*
 * Base for voice actions that answer a set of command phrases and pass the matched command body to
 * a stored function; they report ts_CommandVoiceActionsAggregator as their aggregator name instead
 * of the default one.
 */
package com.telsaria.thesis.web.voice;

import java.util.Collection;
import java.util.function.Function;

public abstract class CommandVoiceAction implements VoiceAction {
    /**
     * Gets the matched command with its full text and returns the handling result.
     */
    public final Function<SimpleVoiceCommandBody, HandleVoiceCommandResult> commandHandler;

    public CommandVoiceAction(Function<SimpleVoiceCommandBody, HandleVoiceCommandResult> commandHandler) {
        this.commandHandler = commandHandler;
    }

    public abstract Collection<String> getCommands();

    @Override
    public String getAggregatorName() {
        return "ts_CommandVoiceActionsAggregator";
    }
}
