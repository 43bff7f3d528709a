/*
 * Scores how well spoken text matches a command by encoding each space-separated word with the
 * given encoder and joining the codes. `scorePrefix` compares the command's code with the code of
 * only as many leading words as needed, using a Levenshtein-based percentage. `scoreSubsequence`
 * compares the full codes by the longest common subsequence as a percentage. Empty codes, or
 * scores at or below the thresholds, give `MINIMAL_SCORE`; otherwise the optional sub-scorer's
 * result on the same input is nested in the score.
 */
package com.telsaria.thesis.web.voice.impl.phonetic;

import com.telsaria.thesis.web.voice.impl.ScoringVoiceAction;
import com.telsaria.thesis.web.voice.phonetic.PhoneticScorer;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.similarity.LongestCommonSubsequence;

public class PhoneticScorerImpl implements PhoneticScorer {
    protected static final LongestCommonSubsequence LCS = new LongestCommonSubsequence();

    protected final StringEncoder encoder;

    protected final double prefixScoreThreshold;
    protected final double lcsScoreThreshold;

    /**
     * Volatile so that a sub-scorer set after construction becomes visible to threads already
     * scoring.
     */
    protected volatile PhoneticScorer subScorer;

    public PhoneticScorerImpl(double prefixScoreThreshold,
                              double lcsScoreThreshold,
                              StringEncoder encoder) {
        this.prefixScoreThreshold = prefixScoreThreshold;
        this.lcsScoreThreshold = lcsScoreThreshold;
        this.encoder = encoder;
    }

    @Override
    public ScoringVoiceAction.Score scorePrefix(String text, String command) {
        final String encodedCommand = encode(command);

        final String[] prefixWords = getWords(text);
        final StringBuilder encodedTextBuilder = new StringBuilder();

        // `i` survives the loop so the matched word count is known. For example, if the command
        // encodes to 6 characters and the words to 3, 2 and 4, the loop breaks at `i`=2 with 9
        // characters.
        int i;
        for (i = 0; i < prefixWords.length; i++) {
            final String prefixWord = prefixWords[i];
            encodedTextBuilder.append(encodeWord(prefixWord));
            if (encodedTextBuilder.length() >= encodedCommand.length()) {
                break;
            }
        }

        if (encodedCommand.isEmpty()
                || encodedTextBuilder.toString().isEmpty()) {
            return ScoringVoiceAction.Score.MINIMAL_SCORE;
        }

        final double levenshteinScore = getLevenshteinScore(encodedCommand, encodedTextBuilder.toString());

        // The threshold is exclusive: a score exactly equal to it is rejected.
        if (levenshteinScore <= prefixScoreThreshold) {
            return ScoringVoiceAction.Score.MINIMAL_SCORE;
        }

        // The matched text is the consumed words, `i`+1 of them. When no break happened, `i`
        // equals the word count, so `Math.min` keeps the join within bounds.
        return new ScoringVoiceAction.Score(
                levenshteinScore,
                StringUtils.join(prefixWords, " ", 0, Math.min(prefixWords.length, i + 1)),
                subScorer == null ? null : subScorer.scorePrefix(text, command)
        );
    }

    public PhoneticScorer getSubScorer() {
        return subScorer;
    }

    public void setSubScorer(PhoneticScorer subScorer) {
        this.subScorer = subScorer;
    }

    @Override
    public ScoringVoiceAction.Score scoreSubsequence(String text, String command) {
        final String encodedCommand = encode(command);
        final String encodedText = encode(text);

        if (encodedCommand.isEmpty()
                || encodedText.isEmpty()) {
            return ScoringVoiceAction.Score.MINIMAL_SCORE;
        }

        final double lcsScore = getLcsScore(encodedText, encodedCommand);
        if (lcsScore <= lcsScoreThreshold) {
            return ScoringVoiceAction.Score.MINIMAL_SCORE;
        }

        return new ScoringVoiceAction.Score(
                lcsScore,
                text,
                subScorer == null ? null : subScorer.scoreSubsequence(text, command)
        );
    }

    private String encode(String command) {
        return Arrays.stream(getWords(command))
                .map(this::encodeWord)
                .collect(Collectors.joining());
    }

    protected double getLcsScore(String str1, String str2) {
        final int lcsLength = LCS.apply(str1, str2);
        // The LCS length is taken as a percentage of the longer string, e.g. "ABCD" and "ABD"
        // share 3 characters, giving 3*100/4 = 75.
        return (double) (lcsLength * 100) / Math.max(str1.length(), str2.length());
    }

    protected double getLevenshteinScore(String str1, String str2) {
        final int distance = StringUtils.getLevenshteinDistance(str1, str2);
        // An exact match returns infinity so that it outranks any partial match, including a 100
        // computed below.
        if (distance == 0) {
            return Double.POSITIVE_INFINITY;
        }
        // The distance is taken relative to the shorter string, so the score can go negative, e.g.
        // "AB" and "ABCDE" give distance 3 and 100 - 300/2 = -50. Callers rule out empty strings,
        // so there is no division by zero.
        return 100 - (double) (distance * 100) / Math.min(str1.length(), str2.length());
    }

    protected String encodeWord(String word) {
        try {
            return encoder.encode(word);
        } catch (EncoderException ignore) {
            return word;
        }
    }

    protected String[] getWords(String str1) {
        // Consecutive spaces produce empty words, which `prepareCommand`-normalized input avoids.
        return str1.split(" ");
    }
}
