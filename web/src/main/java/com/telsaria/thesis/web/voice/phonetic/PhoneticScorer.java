/*
 * Scores spoken text against a command's phonetic form, either as a prefix match or as a
 * subsequence match.
 */
package com.telsaria.thesis.web.voice.phonetic;

import com.telsaria.thesis.web.voice.impl.ScoringVoiceAction;

public interface PhoneticScorer {
    ScoringVoiceAction.Score scorePrefix(String phoneticsOfCommand, String normalisedSpokenText);
    ScoringVoiceAction.Score scoreSubsequence(String phoneticsOfCommand, String normalisedSpokenText);
}
