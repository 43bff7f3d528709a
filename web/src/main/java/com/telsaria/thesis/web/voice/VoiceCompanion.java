/*
 * Voice registry bound to one component, adding a command name for it, a switch and registration
 * call for standard commands, an action that sets the value from text, and capitalization and
 * hotkey input flags.
 */
package com.telsaria.thesis.web.voice;

public interface VoiceCompanion extends VoiceActionsRegistry {
  String NAME = "ts_VoiceCompanion";

  void setComponentCommand(String paramString);

  void setStandardCommandsEnabled(boolean paramBoolean);

  void registerStandardCommands();

  void setValueFromTextCommand(VoiceAction paramVoiceAction);

  boolean isInputCapitalizationEnabled();

  void setInputCapitalizationEnabled(boolean paramBoolean);

  void setHotkeyInputEnabled(boolean paramBoolean);

  boolean isHotkeyInputEnabled();
}
