/*
 * Declares the bean that seeds the standard complex voice commands.
 */
package com.telsaria.thesis.core.voicecontrol;

public interface VoiceControlInitializer {

    String NAME = "ts_VoiceControlInitializer";

    void initStandardComplexCommands();
}
