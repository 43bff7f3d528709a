/*
 * Handler holding voice actions registered with an integer priority; other registries can be
 * attached to it, and it carries a settable priority offset.
 */
package com.telsaria.thesis.web.voice;

import com.telsaria.bali.events.Subscription;

public interface VoiceActionsRegistry extends VoiceCommandHandler {
  String NAME = "ts_VoiceActionsRegistry";

  Subscription register(int paramInt, VoiceAction paramVoiceAction);

  Subscription attach(VoiceActionsRegistry paramVoiceActionsRegistry);

  void detach();

  int getPriorityOffset();

  void setPriorityOffset(int paramInt);

}
