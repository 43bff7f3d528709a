/*
 * Lets a simple voice action be matched by a score instead of an exact command. The score function
 * produces a Score whose matched text becomes the command passed to the delegate's handler.
 * ScoringActionsAggregator ranks actions by these scores, while handleCommand(String) scores and
 * handles a single action on its own.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@code SimpleVoiceAction} wrapper that is handled by {@link ScoringActionsAggregator}.<br>
 * Instead of matching a command exactly, the utterance is scored by {@link #scoreFunction};
 * the best scored actions are tried first, and the minimal score means the action does not apply.
 */
public final class ScoringVoiceAction implements VoiceAction {

    public final Function<String, Score> scoreFunction;
    public final SimpleVoiceAction delegate;

    public ScoringVoiceAction(SimpleVoiceAction delegate, Function<String, Score> scoreFunction) {
        this.scoreFunction = scoreFunction;
        this.delegate = delegate;
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        // The score is computed once here and reused, so the function runs one time per call.
        Score score = scoreFunction.apply(text);
        if (score.thresholdReached()) {
            return NOT_HANDLED;
        }
        return handleCommand(score, text);
    }

    @Override
    public VoiceAction withAccessibilityCondition(Supplier<Boolean> condition) {
        // Keeps the same score function and applies the condition to the delegate.
        return new ScoringVoiceAction(delegate.withAccessibilityCondition(condition), scoreFunction);
    }

    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(Score score, String text) {
        // The delegate's handler receives the scored text as the command and the full utterance as
        // the text.
        return delegate.commandHandler.apply(new SimpleVoiceCommandBody(score.text, text));
    }

    public Score score(String text) {
        return scoreFunction.apply(text);
    }

    @Override
    public String getAggregatorName() {
        return ScoringActionsAggregator.NAME;
    }

    public static class Score implements Comparable<Score> {

        /**
         * thresholdReached compares by identity, so only this exact instance marks an action as
         * not applicable; a new Score with value 0 does not.
         */
        public static Score MINIMAL_SCORE = new Score(0, "", null);

        public final double value;
        public final String text;
        public final Score nextLevelScore;

        public Score(double score, String text, @Nullable Score nextLevelScore) {
            this.value = score;
            this.text = text;
            this.nextLevelScore = nextLevelScore;
        }

        @Override
        public int compareTo(Score o) {
            int result = Double.compare(value, o.value);
            // Next-level scores break ties only when both sides have one; if either is null, the
            // comparison goes straight to text length.
            if (result == 0 && nextLevelScore != null && o.nextLevelScore != null) {
                result = nextLevelScore.compareTo(o.nextLevelScore);
            }
            if (result == 0) {
                // tie-break by the length of the matched text
                result = Integer.compare(text.length(), o.text.length());
            }
            return result;
        }

        boolean thresholdReached() {
            return MINIMAL_SCORE == this;
        }
    }

}
