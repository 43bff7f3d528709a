/*
 * Builds fallback alternatives for a voice action: a synonym-based one and a phonetic-scoring one,
 * each offered only when an application property and a flag on the action both enable it.
 * getAlternativeActions calls the two factory methods in turn, so in the returned list any synonym
 * alternative comes before any phonetic one.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.web.voice.AlternativeActionsRepository;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.phonetic.PhoneticScorer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("ts_AlternativeActionsRepository")
public class AlternativeActionsRepositoryImpl implements AlternativeActionsRepository {

    /**
     * Passed as the first argument of each AlternativeAction; phonetic alternatives get a value
     * 1000 lower than synonym ones.
     */
    protected static final int SYNONYMS_OFFSET = 0;
    protected static final int PHONETIC_OFFSET = -1000;

    @Inject
    protected PhoneticScorer phoneticScorer;

    @Override
    public Collection<AlternativeAction> getAlternativeActions(VoiceAction voiceAction) {
        List<AlternativeAction> alternativeActions = new ArrayList<>();
        // Only SimpleVoiceAction instances get alternatives; any other action, null included,
        // yields an empty but modifiable list.
        if (voiceAction instanceof SimpleVoiceAction) {
            SimpleVoiceAction simpleVoiceAction = (SimpleVoiceAction) voiceAction;
            alternativeActions.addAll(createSynonymAlternatives(simpleVoiceAction));
            alternativeActions.addAll(createPhoneticAlternatives(simpleVoiceAction));
        }
        return alternativeActions;
    }

    protected Collection<AlternativeAction> createSynonymAlternatives(SimpleVoiceAction action) {
        // The property must equal exactly "true"; a missing property or any other value, such as
        // "TRUE", turns synonym alternatives off.
        if (!("true".equals(AppContext.getProperty("thesis.voice-control.alternative-actions.synonym.enabled")))) {
            return Collections.emptyList();
        }
        if (!action.isSynonymAlternativesEnabled()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new AlternativeAction(SYNONYMS_OFFSET, new SynonymVoiceAction(action)));
    }

    /**
     * The score function and the hotkey check are lambdas, so they run only when called and read
     * the processing context of the command being handled at that moment, not at creation.
     */
    protected Collection<AlternativeAction> createPhoneticAlternatives(SimpleVoiceAction simpleVoiceAction) {
        if (!("true".equals(AppContext.getProperty("thesis.voice-control.alternative-actions.phonetic.enabled")))) {
            return Collections.emptyList();
        }
        if (!simpleVoiceAction.isPhoneticAlternativesEnabled()) {
            return Collections.emptyList();
        }
        // phonetic alternatives are not offered for commands triggered by a hotkey
        return Collections.singletonList(
                new AlternativeAction(PHONETIC_OFFSET, new ScoringVoiceAction(simpleVoiceAction,
                                        text -> phoneticScorer.scorePrefix(text, simpleVoiceAction.command))
                        .withAccessibilityCondition(()-> !VoiceControlManager.getProcessingCommandContext().byHotkey)));
    }

}
