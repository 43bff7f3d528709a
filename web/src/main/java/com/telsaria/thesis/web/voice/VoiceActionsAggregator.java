/*
 * Gathers voice actions of one type behind a single handler ordered through Spring's Ordered;
 * register returns a Subscription.
 */
package com.telsaria.thesis.web.voice;

import com.telsaria.bali.events.Subscription;

import org.springframework.core.Ordered;

public interface VoiceActionsAggregator<ActionType extends VoiceAction> extends VoiceCommandHandler, Ordered {
  Subscription register(ActionType paramActionType);
}
