/*
 * Supplies the spoken phrases for built-in voice actions such as yes and no, close, clear, lookup,
 * table-row moves and history back, and a pattern that ends text input.
 */
package com.telsaria.thesis.web.voice;

import java.util.Collection;
import java.util.regex.Pattern;

public interface StandardActionNamesRepository {
  String NAME = "ts_StandardActionNamesRepository";

  /**
   * Resolved through the voice control manager of ThesisAppUI.getCurrent(), so it depends on a
   * current UI.
   */
  static StandardActionNamesRepository getInstance() {
    return VoiceControlManager.getInstance().getStandardActionNamesRepository();
  }

  Collection<String> getYes();

  Collection<String> getNo();

  Collection<String> getActionNames(String paramString);

  Collection<String> getLookupActionNames();

  Collection<String> getCloseAllActionNames();

  Collection<String> getClearActionNames();

  Collection<String> getCloseActionNames();

  Collection<String> getStopInputActionNames();

  Pattern getStopInputPattern();

  Collection<String> getDoNothingActionNames();

  Collection<String> getHistoryBackCommands();

  Collection<String> getNextTableRowActionNames();

  Collection<String> getPrevTableRowActionNames();
}
