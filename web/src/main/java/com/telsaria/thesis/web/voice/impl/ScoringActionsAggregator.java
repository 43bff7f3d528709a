/*
 * Scores every registered action against the utterance, sorts them best first and lets them try to
 * handle it in that order. Trying stops at the first action whose score is the minimal score or
 * whose result is a success or a failure.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.Subscription;
import com.telsaria.thesis.web.voice.VoiceActionsAggregator;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component(ScoringActionsAggregator.NAME)
public class ScoringActionsAggregator implements VoiceActionsAggregator<ScoringVoiceAction> {

    public static final String NAME = "ts_ScoringActionsAggregator";

    protected Set<ScoringVoiceAction> actions = new LinkedHashSet<>();

    @Override
    public Subscription register(ScoringVoiceAction action) {
        actions.add(action);
        return () -> actions.remove(action);
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        // Each action is scored exactly once per utterance, in registration order, before any
        // handler runs.
        ScoredAction[] scoredActions = new ScoredAction[actions.size()];
        int i = 0;
        for (ScoringVoiceAction action : actions) {
            scoredActions[i] = new ScoredAction(action, action.score(text));
            i++;
        }
        // Sorting uses Score.compareTo reversed, so the highest score comes first; equal scores
        // keep registration order because the object array sort is stable.
        Arrays.sort(scoredActions, Comparator.comparing(ScoredAction::getScore).reversed());
        for (ScoredAction scoredAction : scoredActions) {
            // Reaching the minimal score ends the search, so actions sorted after it are never
            // tried.
            if (scoredAction.score.thresholdReached()) {
                return NOT_HANDLED;
            }
            VoiceCommandHandler.HandleVoiceCommandResult actionResult = scoredAction.action.handleCommand(scoredAction.score, text);
            // A result that is neither success nor failure lets the next-best action try.
            if (actionResult.success() || actionResult.failure()) {
                return actionResult;
            }
        }
        return NOT_HANDLED;
    }

    public int getOrder() {
        return 30;
    }

    static class ScoredAction {

        final ScoringVoiceAction action;
        final ScoringVoiceAction.Score score;

        ScoredAction(ScoringVoiceAction action, ScoringVoiceAction.Score score) {
            this.action = action;
            this.score = score;
        }

        public ScoringVoiceAction getAction() {
            return action;
        }

        public ScoringVoiceAction.Score getScore() {
            return score;
        }
    }

}
