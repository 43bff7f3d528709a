/*
 * Contract for anything that consumes recognized voice text, with a result type carrying leftover
 * text and two sentinel results.
 */
package com.telsaria.thesis.web.voice;

import javax.annotation.Nonnull;

public interface VoiceCommandHandler {
    @Nonnull
    HandleVoiceCommandResult handleCommand(String input);

    /**
     * NOT_HANDLED and FAILURE are separate instances, both with null text; results are classified
     * by identity, so any other result, even one with null text, counts as handled and successful.
     */
    HandleVoiceCommandResult NOT_HANDLED = new HandleVoiceCommandResult((String) null);

    HandleVoiceCommandResult FAILURE = new HandleVoiceCommandResult((String) null);

    class HandleVoiceCommandResult {
        public final String remainingText;

        public HandleVoiceCommandResult(SimpleVoiceCommandBody command) {
            // Keeps the text after the matched command, taken from
            // SimpleVoiceCommandBody.remainingText.
            this(command.remainingText());
        }

        public HandleVoiceCommandResult(String remainingText) {
            this.remainingText = remainingText;
        }

        public boolean handled() {
            return (VoiceCommandHandler.NOT_HANDLED != this);
        }

        public boolean success() {
            return (handled() && !failure());
        }

        public boolean failure() {
            return (VoiceCommandHandler.FAILURE == this);
        }
    }
}
