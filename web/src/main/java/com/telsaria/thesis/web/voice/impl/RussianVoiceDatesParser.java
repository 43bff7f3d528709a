/*
 * Turns a spoken Russian phrase into a Date, either by setting calendar fields to a named point in
 * time or by shifting a base date by an offset. doParseDate normalizes the text, then
 * getIntervalType looks for a direction word (plus, minus, after, ago) and an optional
 * work-calendar word. With no direction word the text goes to parseSimpleDate; otherwise it goes
 * to parseIntervalDate. Both walk an ordered table of regex lists, built once in the constructor,
 * and each list feeds its named group "value" to a handler. Interval offsets are applied with
 * Calendar.add or, for work-calendar phrases, through the injected WorkCalendarService.
 */
package com.telsaria.thesis.web.voice.impl;

import com.google.common.collect.ImmutableMap;
import com.telsaria.thesis.web.voice.VoiceDatesParser;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Spring bean registered under a Russian-locale name. Its only state is two immutable pattern
 * tables and the injected work calendar; each parse builds its own Calendar and ParseParams.
 */
@Component("ts_VoiceDatesParser_ru")
public class RussianVoiceDatesParser implements VoiceDatesParser {

    /**
     * Month stems whose position i is the zero-based Calendar.MONTH value. Each stem must start
     * the text or follow a space, so the same letters inside another word do not count, and the
     * fifth entry accepts several word forms. The strings are regex fragments: the constructor
     * joins them into the day-of-month pattern and wraps each into its own month-name pattern.
     */
    protected static final List<String> MONTHS = Arrays.asList("(^| )янв", "(^| )фев", "(^| )мар", "(^| )апр",
            "(^| )(мая|май|моя|мой|мать)", "(^| )июн", "(^| )июл", "(^| )авг", "(^| )сен", "(^| )окт", "(^| )ноя",
            "(^| )дек");

    /**
     * Used with matches() in parseSimpleDate, so it fires only when the whole text is one to four
     * digits, read as a bare clock time such as 9 or 1430.
     */
    protected static final Pattern HOUR_AND_MINUTE_ONLY_PATTERN = Pattern.compile("(?<value>\\d{1,4})");
    /**
     * Any word starting with this stem switches interval arithmetic to the work calendar, and
     * getIntervalType removes such words from the text.
     */
    protected static final Pattern WORK_CALENDAR_PATTERN = Pattern.compile("рабоч[а-яА-Я]+");
    /**
     * Forward-direction words or a plus sign; checked before MINUS_PATTERN, so it wins when both
     * kinds of word occur.
     */
    protected static final Pattern PLUS_PATTERN =
            Pattern.compile("(плюс[а-яА-Я]?|добав[а-яА-Я]+|прибав[а-яА-Я]+|пропус[а-яА-Я]+|\\+)");
    /**
     * Backward-direction words; a dash counts only at the very start of the text, so the dashes
     * inside a date such as 15-03-2024 do not turn it into an interval.
     */
    protected static final Pattern MINUS_PATTERN =
            Pattern.compile("(минус[а-яА-Я]?|убав[а-яА-Я]+|выч[а-яА-Я]+|отн[а-яА-Я]+|^-)");
    /**
     * Unlike PLUS_PATTERN, these words make the offset count from the current moment instead of
     * from the existing value.
     */
    protected static final Pattern AFTER_PATTERN = Pattern.compile("(через|спустя)");
    /**
     * Backward counterpart of AFTER_PATTERN: multiplier -1, counted from now.
     */
    protected static final Pattern AGO_PATTERN = Pattern.compile("(назад)");

    /**
     * Work hours added per week when a week offset goes through the work calendar; 2 weeks become
     * 80 hours.
     */
    protected static final int HOURS_IN_WORK_WEEK = 40;
    /**
     * Work hours added per month on the work calendar; 3 months become 504 hours.
     */
    protected static final int HOURS_IN_WORK_MONTH = 168;

    /**
     * Handlers for plain dates. ImmutableMap keeps insertion order, so parseSimpleDate applies
     * entries in the order they are put in the constructor, and a later entry can overwrite fields
     * an earlier one set.
     */
    protected final Map<List<Pattern>, BiConsumer<String, Calendar>> CALENDAR_PATTERNS;
    /**
     * Offset builders for intervals, iterated in insertion order. Each entry contributes at most
     * one DateOffset, so one phrase can combine, say, hours and minutes.
     */
    protected final Map<List<Pattern>, Function<String, DateOffset>> INTERVAL_PATTENS;

    /**
     * Used only by parseIntervalDate for work-calendar offsets; as an injected field it is set
     * after construction, so the constructor cannot use it.
     */
    @Inject
    protected WorkCalendarService workCalendarService;

    /**
     * Builds both tables. Within one entry the patterns are alternatives tried in list order;
     * across entries every matching one applies.
     */
    public RussianVoiceDatesParser() {
        final ImmutableMap.Builder<List<Pattern>, Function<String, DateOffset>> intervalBuilder = ImmutableMap.builder();

        // Each unit has an entry for digits and a separate entry for the bare unit word, which
        // means one unit. 'через час' matches '(\D+) +час' with value 'через' and yields one hour.
        // 'через 1:30' gives 1 hour via '(\d{1,2})[:-]' and 30 minutes via '[:-](\d{1,2})'. The
        // '(?!ус)' lookahead stops a leading 'минус' from adding a stray minute. Year offsets
        // carry no time unit, so they always go through Calendar.add.
        intervalBuilder
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\d{1,2})[:-]"),
                        Pattern.compile("(?<value>\\d+) +час")),
                        value ->
                                new DateOffset(Calendar.HOUR_OF_DAY, TimeUnit.HOUR, Integer.parseInt(value)))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\D+) +час")),
                        value ->
                                new DateOffset(Calendar.HOUR_OF_DAY, TimeUnit.HOUR, 1))
                .put(Arrays.asList(
                        Pattern.compile("(^| )\\d{4}[.-](?<value>\\d{2})[.-]\\d{2}($| )"),
                        Pattern.compile("(^| )\\d{2}[.-](?<value>\\d{2})[.-]\\d{2}($| )"),
                        Pattern.compile("(^| )\\d{2}[.-](?<value>\\d{2})[.-]\\d{4}($| )"),
                        Pattern.compile("(?<value>\\d+) +мес")),
                        value->
                                new DateOffset(Calendar.MONTH, Integer.parseInt(value),
                                        TimeUnit.HOUR, HOURS_IN_WORK_MONTH * Integer.parseInt(value)))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\D+ +|^)мес")),
                        value ->
                                new DateOffset(Calendar.MONTH, 1, TimeUnit.HOUR, HOURS_IN_WORK_MONTH))
                .put(Arrays.asList(Pattern.compile("(?<value>\\d+) +нед")),
                        value ->
                                new DateOffset(Calendar.WEEK_OF_YEAR, Integer.parseInt(value),
                                        TimeUnit.HOUR, HOURS_IN_WORK_WEEK * Integer.parseInt(value)))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\D+ +|^)нед")),
                        value ->
                                new DateOffset(Calendar.WEEK_OF_YEAR, 1, TimeUnit.HOUR, HOURS_IN_WORK_WEEK))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\d+) +мин"),
                        Pattern.compile("[:-](?<value>\\d{1,2})")),
                        value ->
                                new DateOffset(Calendar.MINUTE, TimeUnit.MINUTE, Integer.parseInt(value)))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\D+ +|^)мин(?!ус)")),
                        value->
                                new DateOffset(Calendar.MINUTE, TimeUnit.MINUTE, 1))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\d+) +(день|дн)")),
                        value ->
                                new DateOffset(Calendar.DAY_OF_YEAR, TimeUnit.DAY, Integer.parseInt(value)))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\D+ +|^)день")),
                        value ->
                                new DateOffset(Calendar.DAY_OF_YEAR, TimeUnit.DAY, 1))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\d+) +(год|лет)")),
                        value ->
                                new DateOffset(Calendar.YEAR, Integer.parseInt(value)))
                .put(Arrays.asList(
                        Pattern.compile("(?<value>\\D+ +|^)год")),
                        value ->
                                new DateOffset(Calendar.YEAR, 1));

        INTERVAL_PATTENS = intervalBuilder.build();

        final ImmutableMap.Builder<List<Pattern>, BiConsumer<String, Calendar>> calendarBuilder = ImmutableMap.builder();

        // Entries apply top to bottom, and later ones overwrite earlier fields. Relative entries
        // first reset year, month and day to today. So 'после завтра' matches the 'завт' entry (+1
        // day), then the 'после завт' entry, which resets and adds 2. 'конец следующего месяца'
        // likewise ends with the 'кон... следу... мес' entry after the plain 'следу... мес' one.
        // End of week sets Sunday and start sets Monday, so the dates they land on follow the
        // Calendar's first-day-of-week setting. Only 'сейчас' also replaces the time of day.
        calendarBuilder
                .put(Arrays.asList(Pattern.compile("(?<value>\\d{1,2})[:-]"), Pattern.compile("(?<value>\\d{1,2}) +час")),
                        (value, calendar) -> calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value)))
                .put(Arrays.asList(Pattern.compile("(?<value>\\d{1,2}) +месяц"),
                        Pattern.compile("\\d{4}[.-](?<value>\\d{2})[.-]\\d{2}"),
                        Pattern.compile("\\d{2}[.-](?<value>\\d{2})[.-]\\d{4}"),
                        Pattern.compile("\\d{2}[.-](?<value>\\d{2})[.-]\\d{2}")),
                        (value, calendar) -> calendar.set(Calendar.MONTH, Integer.parseInt(value) - 1))
                .put(Arrays.asList(Pattern.compile("[:-](?<value>\\d{1,2})"),
                        Pattern.compile("(?<value>\\d{1,2}) +мин")),
                        (value, calendar) -> calendar.set(Calendar.MINUTE, Integer.parseInt(value)))
                .put(
                        Arrays.asList(
                                Pattern.compile("(?<value>\\d{1,2}) *(" + String.join("|", MONTHS) + ")"),
                                Pattern.compile("(^| )\\d{4}[.-]\\d{2}[.-](?<value>\\d{2})($| )"),
                                Pattern.compile("(^| )(?<value>\\d{2})[.-]\\d{2}[.-]\\d{2}($| )"),
                                Pattern.compile("(^| )(?<value>\\d{2})[.-]\\d{2}[.-]\\d{4}($| )")),
                        (value, calendar) -> calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(value)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>сегод)")),
                        (value, calendar) -> todayPlusDays(calendar, 0))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>сейчас)")),
                        (value, calendar) -> calendar.setTime(Calendar.getInstance().getTime()))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>завт)")),
                        (value, calendar) -> todayPlusDays(calendar, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>после[ ]*завт)")),
                        (value, calendar) -> todayPlusDays(calendar, 2))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>после[ ]*после[ ]*завт)")),
                        (value, calendar) -> todayPlusDays(calendar, 3))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>вчер)")),
                        (value, calendar) -> todayPlusDays(calendar, -1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>поза[ ]*вчер)")),
                        (value, calendar) -> todayPlusDays(calendar, -2))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>поза[ ]*поза[ ]*вчер)")),
                        (value, calendar) -> todayPlusDays(calendar, -3))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>понед)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.MONDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>втор)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>сред)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>четв)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>пятн)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>суб)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>воск)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(следу.{1,5}|буду.{1,5}) мес)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.MONTH, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(следу.{1,5}|буду.{1,5}) год)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.YEAR, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(следу.{1,5}|буду.{1,5}) нед)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.WEEK_OF_YEAR, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(пред.{1,8}|прош.{1,6}) мес)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.MONTH, -1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(пред.{1,8}|прош.{1,6}) год)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.YEAR, -1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(пред.{1,8}|прош.{1,6}) нед)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.WEEK_OF_YEAR, -1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(эт|текущ|данн).{1,5}?мес)")),
                        (value, calendar) -> todayFields(calendar, Calendar.MONTH))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(эт|текущ|данн).{1,5}?год)")),
                        (value, calendar) -> todayFields(calendar, Calendar.YEAR))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(эт|текущ|данн).{1,5}?нед)")),
                        (value, calendar) -> todayFields(calendar, Calendar.WEEK_OF_YEAR))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) ((эт|текущ|данн).{1,5})?мес)")),
                        (value, calendar) -> today(calendar).set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) ((эт|текущ|данн).{1,5})?год)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) ((эт|текущ|данн).{1,5})?нед)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) ((эт|текущ|данн).{1,5})?мес)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_MONTH, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) ((эт|текущ|данн).{1,5})?год)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_YEAR, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) ((эт|текущ|данн).{1,5})?нед)")),
                        (value, calendar) -> today(calendar).set(Calendar.DAY_OF_WEEK, Calendar.MONDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) (следу.{1,5}|буду.{1,5}) мес)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.MONTH, 1).set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) (следу.{1,5}|буду.{1,5}) год)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.YEAR, 1).set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) (следу.{1,5}|буду.{1,5}) нед)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.WEEK_OF_YEAR, 1).set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) (следу.{1,5}|буду.{1,5}) мес)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.MONTH, 1).set(Calendar.DATE, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) (следу.{1,5}|буду.{1,5}) год)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.YEAR, 1).set(Calendar.DAY_OF_YEAR, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) (следу.{1,5}|буду.{1,5}) нед)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.WEEK_OF_YEAR, 1).set(Calendar.DAY_OF_WEEK, Calendar.MONDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) (пред.{1,8}|прош.{1,6}) мес)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.MONTH, -1).set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) (пред.{1,8}|прош.{1,6}) год)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.YEAR, -1).set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR)))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(кон.{1,4}) (пред.{1,8}|прош.{1,6}) нед)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.WEEK_OF_YEAR, -1).set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) (пред.{1,8}|прош.{1,6}) мес)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.MONTH, -1).set(Calendar.DATE, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) (пред.{1,8}|прош.{1,6}) год)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.YEAR, -1).set(Calendar.DAY_OF_YEAR, 1))
                .put(Collections.singletonList(Pattern.compile("(^| )(?<value>(нач.{0,4}) (пред.{1,8}|прош.{1,6}) нед)")),
                        (value, calendar) -> todayPlus(calendar, Calendar.WEEK_OF_YEAR, -1).set(Calendar.DAY_OF_WEEK, Calendar.MONDAY))
                .put(Arrays.asList(Pattern.compile("(?<value>\\d{1,4}) +год"),
                        Pattern.compile("(?<value>\\d{4})"),
                        Pattern.compile("(^| )\\d{2}[.-]\\d{2}[.-](?<value>\\d{2})($| )")),
                        (value, calendar) -> {
                            // Years below 1000 are read as 2000 plus the value: '25' from
                            // '15.03.25' becomes 2025, while '2024' is kept as is.
                            int year = Integer.parseInt(value);
                            if (year < 1000) {
                                year += 2000;
                            }
                            calendar.set(Calendar.YEAR, year);
                        });

        // One entry per month stem is appended last, so a spoken month name has the final say on
        // MONTH. Example: '5 мая 2025' sets day 5 from the day-of-month entry, year 2025 from
        // '(\d{4})' and finally month 4 (May) here. monthIndex is copied because a lambda cannot
        // capture the changing loop variable.
        for (int i = 0; i < MONTHS.size(); i++) {
            String month = MONTHS.get(i);
            final int monthIndex = i;
            calendarBuilder.put(Collections.singletonList(Pattern.compile("(?<value>" + month + ")")),
                    (value, calendar) -> calendar.set(Calendar.MONTH, monthIndex));
        }

        CALENDAR_PATTERNS = calendarBuilder.build();
    }

    /**
     * Copies today's year, month and day of month onto the given calendar, keeps its time fields,
     * and returns the same instance for chaining.
     */
    protected static Calendar today(Calendar calendar) {
        return todayFields(calendar, Calendar.YEAR, Calendar.MONTH, Calendar.DATE);
    }

    /**
     * Copies only the listed fields from a fresh Calendar.getInstance(). todayFields(c, MONTH)
     * moves c to the current month but keeps its year, day and time. Returns the argument itself.
     */
    protected static Calendar todayFields(Calendar calendar, int... fields) {
        Calendar today = Calendar.getInstance();
        for (int field : fields) {
            calendar.set(field, today.get(field));
        }
        return calendar;
    }

    /**
     * Negative days move back; 0 just resets the date part to today.
     */
    protected static Calendar todayPlusDays(Calendar calendar, int days) {
        return todayPlus(calendar, Calendar.DATE, days);
    }

    /**
     * Resets the date part to today, then adds value to field with Calendar.add, which clamps the
     * day: from 31 January, one month on gives the last day of February. Callers chain .set(...)
     * on the result. Java evaluates the receiver before the arguments, so a getActualMaximum
     * argument in that chain sees the already moved calendar and uses the target month's length.
     */
    protected static Calendar todayPlus(Calendar calendar, int field, int value) {
        today(calendar).add(field, value);
        return calendar;
    }

    /**
     * Normalizes the text, classifies it and dispatches on the multiplier. A null currentValue
     * makes the result start from the present moment on either path.
     */
    @Override
    public Date doParseDate(Date currentValue, String inputText) {
        String dateText = prepareDateText(inputText);
        ParseParams parseParams = getIntervalType(dateText);

        // Multiplier 0 means no direction word was found, so the text names a point in time rather
        // than a shift.
        if (parseParams.multiplier == 0) {
            return parseSimpleDate(currentValue, parseParams);
        } else {
            return parseIntervalDate(currentValue, parseParams);
        }
    }

    /**
     * Lower-cases the text and collapses whitespace runs to single spaces, since every pattern
     * uses lower-case stems and single-space or ' +' separators. The result then passes through
     * VoiceControlUtils.replaceWordNumbersByDigits before any matching. A null input fails here
     * with a NullPointerException.
     */
    protected String prepareDateText(String dateText) {
        return VoiceControlUtils.replaceWordNumbersByDigits(
                dateText.trim().replaceAll("\\s+", " ").toLowerCase());
    }

    /**
     * Collects one DateOffset per matching interval entry, picks the base date, then applies every
     * offset scaled by the multiplier. Example: 'минус 2 дня' with currentValue 10 March matches
     * the day entry with value 2, and multiplier -1 gives 8 March at the same time of day.
     */
    protected Date parseIntervalDate(Date currentValue, ParseParams parseParams) {
        String dateText = parseParams.dateText;
        List<DateOffset> offsets = new ArrayList<>();
        INTERVAL_PATTENS.forEach((patterns, offsetFunction) -> {
            for (Pattern pattern: patterns) {
                Matcher matcher = pattern.matcher(dateText);

                // Only the first pattern of an entry that finds a match counts. An entry whose
                // patterns all miss adds nothing, and with no offsets at all the base date is
                // returned unchanged.
                if (matcher.find()) {
                    offsets.add(offsetFunction.apply(matcher.group("value")));
                    break;
                }
            }
        });

        // Set current value if exists or current date
        Calendar calendar = Calendar.getInstance();
        // 'через' and 'назад' set fromNow and ignore currentValue; 'плюс' and 'минус' shift the
        // existing value.
        if (!parseParams.fromNow && currentValue != null) {
            calendar.setTime(currentValue);
        }

        for (DateOffset offset: offsets) {
            // Offsets with a time unit are added through the work calendar
            if (parseParams.byWorkCalendar && offset.timeUnit != null) {
                // A zero work-hour figure adds nothing. Otherwise the work calendar moves the
                // date: 'плюс 2 рабочие недели' becomes 'плюс 2 недели' and adds 2 × 40 = 80 work
                // hours.
                if (offset.timeUnitValue != 0) {
                    calendar.setTime(workCalendarService.addInterval(calendar.getTime(),
                            offset.timeUnitValue * parseParams.multiplier, offset.timeUnit));
                }
            } else {
                // Plain calendar arithmetic. Year offsets land here even when the work calendar
                // was requested, because they carry no time unit.
                calendar.add(offset.calendarField, offset.value * parseParams.multiplier);
            }
        }
        return calendar.getTime();
    }

    /**
     * Starts from currentValue, or now, and overwrites only the fields the text mentions, so
     * unmentioned fields such as the time of day keep their old values.
     */
    protected Date parseSimpleDate(Date currentValue, ParseParams parseParams) {
        String dateText = parseParams.dateText;
        Calendar calendar = Calendar.getInstance();
        if (currentValue != null) {
            calendar.setTime(currentValue);
        }

        // Removing ' -' lets '14 -30' read as '1430'. Values up to 99 set only the hour; larger
        // values split into hours and minutes, so '930' becomes 9:30 and '1430' becomes 14:30.
        Matcher hourAndMinuteMatcher = HOUR_AND_MINUTE_ONLY_PATTERN.matcher(dateText.replace(" -", ""));
        if (hourAndMinuteMatcher.matches()) {
            int hourAndMinute = Integer.parseInt(hourAndMinuteMatcher.group("value"));
            if (hourAndMinute < 100) {
                calendar.set(Calendar.HOUR_OF_DAY, hourAndMinute);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hourAndMinute / 100);
                calendar.set(Calendar.MINUTE, hourAndMinute % 100);
            }

            return calendar.getTime();
        }

        for (int i = 0; i < MONTHS.size(); i++) {
            if (dateText.contains(MONTHS.get(i))) {
                calendar.set(Calendar.MONTH, i);
                break;
            }
        }

        // Every calendar entry is tried. Within an entry, the first pattern whose match has a
        // non-null value group is applied and the rest are skipped; a match with no value falls
        // through to the next pattern. Example: '15.03.2024' sets month 2 (March, zero-based), day
        // 15 and year 2024 and keeps the time.
        CALENDAR_PATTERNS.forEach((patterns, consumer) -> {
            for (Pattern pattern: patterns) {
                Matcher matcher = pattern.matcher(dateText);

                if (matcher.find()) {
                    String value = matcher.group("value");
                    if (value != null) {
                        consumer.accept(value, calendar);
                        break;
                    }
                }
            }
        });

        return calendar.getTime();
    }

    /**
     * Removes work-calendar words when present, but checks direction words against the unstripped
     * text. The first direction pattern that matches, in the order plus, minus, after, ago, sets
     * the multiplier. A text with none keeps multiplier 0 and fromNow false.
     */
    protected ParseParams getIntervalType(String dateText) {
        ParseParams result = new ParseParams();
        final Matcher workCalendarMatcher = WORK_CALENDAR_PATTERN.matcher(dateText);

        if (workCalendarMatcher.find()) {
            result.byWorkCalendar = true;
            result.dateText = workCalendarMatcher.replaceAll("").replaceAll("\\s+", " ").trim();
        } else {
            result.dateText = dateText;
        }

        if (PLUS_PATTERN.matcher(dateText).find()) {
            result.multiplier = 1;
        } else if (MINUS_PATTERN.matcher(dateText).find()) {
            result.multiplier = -1;
        } else if (AFTER_PATTERN.matcher(dateText).find()) {
            result.multiplier = 1;
            result.fromNow = true;
        } else if (AGO_PATTERN.matcher(dateText).find()) {
            result.multiplier = -1;
            result.fromNow = true;
        }

        return result;
    }

    /**
     * One shift to apply: calendarField and value drive Calendar.add, while timeUnit and
     * timeUnitValue drive the work calendar. A null timeUnit always means plain Calendar.add.
     */
    protected static class DateOffset {
        protected final int calendarField;
        protected final TimeUnit timeUnit;
        protected final int value;
        protected final int timeUnitValue;

        /**
         * Uses the same number for both paths, as for hours, minutes and days.
         */
        protected DateOffset(int calendarField, TimeUnit timeUnit, int value) {
            this(calendarField, value, timeUnit, value);
        }

        /**
         * Keeps separate figures, as for months and weeks, where value counts months or weeks but
         * timeUnitValue counts work hours.
         */
        protected DateOffset(int calendarField, int value, TimeUnit timeUnit, int timeUnitValue) {
            this.calendarField = calendarField;
            this.timeUnit = timeUnit;
            this.value = value;
            this.timeUnitValue = timeUnitValue;
        }

        /**
         * Has no time unit, so the offset is always applied with Calendar.add, as for years.
         */
        protected DateOffset(int calendarField, int value) {
            this(calendarField, null, value);
        }
    }

    /**
     * Result of getIntervalType: the possibly stripped text, whether to use the work calendar, the
     * direction and whether to count from now.
     */
    protected static class ParseParams {
        protected String dateText;
        protected boolean byWorkCalendar;
        /**
         * 0 selects parseSimpleDate; 1 or -1 scales every offset in parseIntervalDate.
         */
        protected int multiplier;
        /**
         * Set only by 'через', 'спустя' or 'назад'; makes parseIntervalDate ignore currentValue.
         */
        protected boolean fromNow;
    }
}
