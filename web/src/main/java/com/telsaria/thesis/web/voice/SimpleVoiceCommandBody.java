/*
 * Pairs a recognized command with the full text it came from.
 */
package com.telsaria.thesis.web.voice;

public class SimpleVoiceCommandBody {

    public final String command;

    public final String fullText;

    public SimpleVoiceCommandBody(String command, String fullText) {
        this.command = command;
        this.fullText = fullText;
    }

    /**
     * For command "open" and fullText "open reports" this returns " reports", leading space kept.
     */
    public String remainingText() {
        return fullText.substring(command.length());
    }
}
