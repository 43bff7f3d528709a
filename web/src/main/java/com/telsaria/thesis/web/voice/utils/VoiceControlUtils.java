/*
 * Holds helpers for voice handling: regexes that find whole command phrases in spoken text, digits
 * in place of spoken Russian or English number words, sentence capitalization, label lookup for a
 * component, and saturating integer addition. The number conversion relies on NUMS_PATTERN, which
 * buildCommandsPattern builds from the NUM_REPLACEMENTS keys without quoting, so that the digit
 * key acts as a regex.
 */
package com.telsaria.thesis.web.voice.utils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.telsaria.bali.events.Subscription;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.vaadin.shared.Registration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class VoiceControlUtils {
    protected static final Map<String, String[]> phoneticsCache = new ConcurrentHashMap<>();

    /**
     * Characters after which capitalizeSentences upper-cases the next letter.
     */
    protected static final Set<Character> NEW_SENTENCE_CHARS = Sets.newHashSet('.', '!', '?', '\n', '\r');

    /**
     * Serves both as a map key and as a raw regex. Left unquoted in NUMS_PATTERN, it matches runs
     * of digits, which replaceWordNumbersByDigits counts but leaves unchanged.
     */
    protected static String SKIP_DIGITS_REGEXP = "\\d+";
    protected static final Map<String, Integer> NUM_REPLACEMENTS = ImmutableMap.<String, Integer>builder()
            // RU
            .put("ноль", 0)
            .put("нуль", 0)
            .put("один", 1)
            .put("два", 2)
            .put("три", 3)
            .put("четыре", 4)
            .put("пять", 5)
            .put("шесть", 6)
            .put("семь", 7)
            .put("восемь", 8)
            .put("девять", 9)
            .put("десять", 10)

            // EN
            .put("zero", 0)
            .put("one", 1)
            .put("two", 2)
            .put("three", 3)
            .put("four", 4)
            .put("five", 5)
            .put("six", 6)
            .put("seven", 7)
            .put("eight", 8)
            .put("nine", 9)
            .put("ten", 10)
            .put(SKIP_DIGITS_REGEXP, 0)
            .build();
    protected static final Pattern NUMS_PATTERN = buildCommandsPattern(NUM_REPLACEMENTS.keySet(), false);
    protected static Pattern SKIP_DIGITS_PATTERN = Pattern.compile(SKIP_DIGITS_REGEXP);

    public static Pattern buildCommandsPattern(Collection<String> keys) {
        return buildCommandsPattern(keys, true);
    }

    /**
     * Each key becomes one alternative that must not follow a letter or digit and must be followed
     * by a space or the end of input. Keys "one" and "two" give ((?<![\p{L}\p{N}])\Qone\E(
     * |$))|((?<![\p{L}\p{N}])\Qtwo\E( |$)). The trailing space is part of the match, and an empty
     * key set yields an empty pattern that matches at every position.
     */
    public static Pattern buildCommandsPattern(Collection<String> keys, boolean escapePatterns) {
        StringBuilder handlersRegexp = new StringBuilder();
        for (String action : keys) {
            handlersRegexp
                    .append("((?<![\\p{L}\\p{N}])")
                    .append(escapePatterns ? Pattern.quote(action) : action)
                    .append("( |$))")
                    .append("|");
        }

        // Drops the final "|" so the last alternative is not empty.
        if (handlersRegexp.length() > 0) {
            handlersRegexp.deleteCharAt(handlersRegexp.length() - 1);
        }

        return Pattern.compile(handlersRegexp.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @SafeVarargs
    public static String firstNotBlank(boolean condition, Supplier<String>... stringSuppliers) {
        // When condition is false, it returns null without calling any supplier.
        if (!condition) return null;

        return firstNotBlank(Stream.of(stringSuppliers));
    }

    @SafeVarargs
    public static String firstNotBlank(Supplier<String>... stringSuppliers) {
        return firstNotBlank(Stream.of(stringSuppliers));
    }

    /**
     * Calls the suppliers lazily and in order, stops at the first non-blank result, and returns
     * null when none qualifies.
     */
    public static String firstNotBlank(Stream<Supplier<String>> stringSuppliers) {
        return stringSuppliers
                .map(Supplier::get)
                .filter(StringUtils::isNotBlank)
                .findFirst().orElse(null);
    }

    /**
     * Looks for a Label whose id is the component's id plus "Label" in the component's frame, so
     * field "name" pairs with "nameLabel". Components without an id, or that are not web
     * components, give an empty result.
     */
    public static Optional<Label<?>> findComponentRelatedLabel(Component cubaComponent) {
        if (cubaComponent.getId() == null) {
            return Optional.empty();
        }
        if (!(cubaComponent instanceof WebAbstractComponent)) {
            return Optional.empty();
        }

        String labelId = cubaComponent.getId() + "Label";
        for (Component c : ((WebAbstractComponent) cubaComponent).getFrame().getComponents()) {
            if (c instanceof Label
                    && labelId.equals(c.getId())) {
                return Optional.of(((Label) c));
            }
        }

        return Optional.empty();
    }

    /**
     * Upper-cases the first letter at the start and after . ! ? or a line break. Digits in between
     * leave the flag set, so "hi. 2 apples" becomes "Hi. 2 Apples".
     */
    public static String capitalizeSentences(String inputText) {
        StringBuilder stringBuilder = new StringBuilder(inputText);
        boolean newSentence = true;

        for (int i = 0; i < stringBuilder.length(); i++) {
            char ch = stringBuilder.charAt(i);
            if (newSentence && Character.isAlphabetic(ch)) {
                stringBuilder.setCharAt(i, Character.toUpperCase(ch));
                newSentence = false;
            } else if (NEW_SENTENCE_CHARS.contains(ch)) {
                newSentence = true;
            }
        }

        return stringBuilder.toString();
    }

    public static String replaceWordNumbersByDigits(String text) {
        return replaceWordNumbersByDigits(text, -1);
    }

    /**
     * Copies the text between matches and replaces each number word with its digit followed by a
     * space. Matching ignores case, and the word is lower-cased for the map lookup, so "One" works
     * too. Every replacement adds a space, even at the end, so "call two" becomes "call 2 ".
     */
    public static String replaceWordNumbersByDigits(String text, int digitsLimit) {
        Matcher matcher = NUMS_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();

        int lastDigitEnd = 0;
        int replacementsDone = 0;
        // digitsLimit counts every match, digit runs included, and a negative limit means no
        // limit. With limit 1, "5 one" stays unchanged because "5 " uses the only slot.
        while (matcher.find() && (replacementsDone < digitsLimit || digitsLimit < 0)) {
            String wordsNum = matcher.group().trim();
            if (!SKIP_DIGITS_PATTERN.matcher(wordsNum).matches()) {
                result.append(text, lastDigitEnd, matcher.start())
                        .append(NUM_REPLACEMENTS.get(wordsNum.toLowerCase()))
                        .append(" ");

                lastDigitEnd = matcher.end();
            }
            replacementsDone++;
        }

        // When nothing was replaced, the original string is returned as it was.
        if (result.length() == 0) return text;

        result.append(text.substring(lastDigitEnd));

        return result.toString();
    }

    /**
     * No-op instances for callers that must return a subscription or a registration but have
     * nothing to undo; the registration is also Serializable.
     */
    public static final Subscription DUMMY_SUBSCRIPTION = () -> {};
    public static final Registration DUMMY_REGISTRATION = (Registration & Serializable) () -> {};

    /**
     * Adds in long so the true sum cannot wrap, then clamps it to the int range; MAX_VALUE + 1
     * gives MAX_VALUE instead of MIN_VALUE.
     */
    public static int sumWithoutOverflow(int a, int b) {
        long newPriority = (long) a + b;
        if (newPriority > Integer.MAX_VALUE)
            newPriority = Integer.MAX_VALUE;

        if (newPriority < Integer.MIN_VALUE)
            newPriority = Integer.MIN_VALUE;

        return (int) newPriority;
    }
}
