/*
 * Looks up synonyms of a phrase; getInstance reaches the repository through the current UI's voice
 * control manager.
 */
package com.telsaria.thesis.web.voice;

import java.util.Collection;

public interface SynonymsRepository {
  String NAME = "ts_SynonymsRepository";

  static SynonymsRepository getInstance() {
    return VoiceControlManager.getInstance().getSynonymsRepository();
  }

  Collection<String> getSynonyms(String paramString);
}
