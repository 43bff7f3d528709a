/*
 * Primary `PhoneticScorer` bean that asks every other injected `PhoneticScorer` for a score and
 * returns the highest by the score's natural ordering.
 */
package com.telsaria.thesis.web.voice.impl.phonetic;

import com.telsaria.thesis.web.voice.impl.ScoringVoiceAction;
import com.telsaria.thesis.web.voice.phonetic.PhoneticScorer;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.context.annotation.Primary;

@Primary
@org.springframework.stereotype.Component(PhoneticScorersAggregator.NAME)
public class PhoneticScorersAggregator implements PhoneticScorer {
    public static final String NAME = "ts_PhoneticScorersAggregator";

    protected final List<PhoneticScorer> scorers;

    @Inject
    public PhoneticScorersAggregator(List<PhoneticScorer> scorers) {
        // The injected list holds every `PhoneticScorer` bean; any element identical to this
        // instance is dropped so it never calls itself.
        this.scorers = scorers.stream()
                .filter(s -> s != this)
                .collect(Collectors.toList());
    }

    @Override
    public ScoringVoiceAction.Score scorePrefix(String text, String command) {
        return bestScore(s -> s.scorePrefix(text, command));
    }

    @Override
    public ScoringVoiceAction.Score scoreSubsequence(String text, String command) {
        return bestScore(s -> s.scoreSubsequence(text, command));
    }

    /**
     * With no scorers, or an empty stream, the result falls back to `MINIMAL_SCORE`.
     */
    protected ScoringVoiceAction.Score bestScore(Function<PhoneticScorer, ScoringVoiceAction.Score> method) {
        return scorers.stream()
                .map(method)
                .max(Comparator.naturalOrder())
                .orElse(ScoringVoiceAction.Score.MINIMAL_SCORE);
    }
}
