/*
 * Edits a ScheduleTrigger entity in a dialog: the user picks a daily, weekly, monthly (by days or
 * by weeks) or one-time schedule, a start date and an hour and minute. setItem loads the entity
 * into the widgets, or applies defaults for a new trigger, and snapshots its schedule fields.
 * Listeners show the box for the chosen type and clamp the numeric fields. commitAndClose clears
 * the entity's schedule fields and writes them back from the widgets as comma-separated code
 * strings. It then validates, merges the hour and minute into the start date and, if the schedule
 * changed, recomputes the next start date through ScheduleTaskService before committing. The inner
 * DaysGrid holds the day-of-month checkboxes and writes "last day" as 99.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.schedule.ScheduleTaskService;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;
import com.telsaria.thesis.core.entity.schedule.ScheduleTriggerType;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.OptionGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class ScheduleTriggerEditor extends AbstractEditor {

    @Inject
    protected Metadata metadata;

    @Inject
    protected TextField<Integer> dayTimeUnitsQty;

    @Inject
    protected TextField<Integer> weekTimeUnitsQty;

    @Inject
    protected TextField<String> startTimeH;

    @Inject
    protected TextField<String> startTimeM;

    /**
     * The entity being edited, set in setItem; restoreValues, validateTrigger and commitAndClose
     * all read or write it directly.
     */
    private ScheduleTrigger trigger;

    /**
     * Offers EVERY_DAY, WEEK, MONTH and ONCE; MONTH is never stored, because commitAndClose saves
     * monthType's value (MONTH_DAYS or MONTH_EVERY_WEEK) in its place.
     */
    private OptionsGroup<ScheduleTriggerType, ScheduleTriggerType> type;

    private OptionsGroup<ScheduleTriggerType, ScheduleTriggerType> monthType;

    private OptionsGroup weekBoxWeekDays;

    private OptionsGroup monthBoxMonths;

    private OptionsGroup monthBoxWeekDays;

    /**
     * Option values are "1" to "4" plus "99" for the last week, the same sentinel DaysGrid uses
     * for the last day.
     */
    private OptionsGroup weekNumbers;

    private DaysGrid daysGrid;

    private DateField nextStartDate;

    private DateField startDate;

    private CheckBox weekBoxAllWeeks;

    private CheckBox monthBoxAllMonths;

    private CheckBox monthBoxAllWeekDays;

    private DatasourceImpl scheduleTriggerDs;

    /**
     * Copy of the schedule fields taken in setItem before any defaults are applied;
     * hasTriggerChange compares against it to decide whether the next start date must be
     * recomputed.
     */
    private ScheduleTrigger initialStateTrigger;

    private static final String DEFAULT_START_TIME_VALUE = "00";

    /**
     * Inclusive upper bounds handed to StartTimeFieldListener, so hours stay in 0..23 and minutes
     * in 0..59.
     */
    private static final int MAX_HOURS = 23;

    private static final int MAX_MINUTES = 59;

    /**
     * commitAndClose calls this first, so fields left over from a previously chosen type (for
     * example months after switching to WEEK) are null after saving; start date, active flag and
     * next start date are not touched.
     */
    private void clearTriggerFields() {
        trigger.setType(null);
        trigger.setTimeUnitsQty(null);
        trigger.setMonths(null);
        trigger.setDays(null);
        trigger.setWeekNumbers(null);
        trigger.setDaysOfWeek(null);
    }

    /**
     * Joins the selected values into one string: it copies the selection, sorts it as strings,
     * skips excluded values and separates the rest with commas. For example, a selection of {"3",
     * "1", "ALL"} with "ALL" excluded gives "1,3". A null or empty selection gives "". Because
     * sorting is by string, the month codes only come out in calendar order because they are
     * zero-padded.
     */
    private String getCommaSeparatedOptionsGroupValues(OptionsGroup<Collection<String>, String> optionsGroup,
                                                      Set<String> excludedValues) {
        StringBuilder result = new StringBuilder();

        @SuppressWarnings("unchecked")
        Collection<String> valuesSet = optionsGroup.getValue();

        if (valuesSet != null && valuesSet.size() > 0) {
            List<String> values = new ArrayList<>(valuesSet);
            Collections.sort(values);

            for (String value : values) {
                if (!excludedValues.contains(value)) {
                    result.append(value).append(",");
                }
            }
        }

        // Drops the trailing comma, but only when at least one value was appended.
        if (!StringUtils.isEmpty(result.toString())) {
            result = new StringBuilder(result.substring(0, result.length() - 1));
        }
        return result.toString();
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidth(700);

        scheduleTriggerDs = (DatasourceImpl) getDsContext().get("scheduleTriggerDs");

        BoxLayout dayBox = getComponent("dayBox");
        BoxLayout weekBox = getComponent("weekBox");
        BoxLayout monthBox = getComponent("monthBox");

        type = getComponent("type");
        monthType = getComponent("monthType");
        weekBoxWeekDays = getComponent("weekBoxWeekDays");
        monthBoxWeekDays = getComponent("monthBoxWeekDays");
        monthBoxMonths = getComponent("monthBoxMonths");
        weekNumbers = getComponent("weekNumbers");
        // A three-character limit caps the "repeat every" counts at 999.
        dayTimeUnitsQty.setMaxLength(3);
        weekTimeUnitsQty.setMaxLength(3);
        nextStartDate = getComponent("nextStartDate");
        startDate = getComponent("startDate");
        weekBoxAllWeeks = getComponent("weekBoxAllWeeks");
        monthBoxAllMonths = getComponent("monthBoxAllMonths");
        monthBoxAllWeekDays = getComponent("monthBoxAllWeekDays");

        initStartTimeFields();

        // LinkedHashMap keeps insertion order, so the options appear in this order; the keys are
        // localized captions and the values are the enum constants.
        Map<String, ScheduleTriggerType> typesMap = new LinkedHashMap<>();
        typesMap.put(messages.getMessage(ScheduleTriggerType.class, "ScheduleTriggerType.EVERY_DAY"), ScheduleTriggerType.EVERY_DAY);
        typesMap.put(messages.getMessage(ScheduleTriggerType.class, "ScheduleTriggerType.WEEK"), ScheduleTriggerType.WEEK);
        typesMap.put(messages.getMessage(ScheduleTriggerType.class, "ScheduleTriggerType.MONTH"), ScheduleTriggerType.MONTH);
        typesMap.put(messages.getMessage(ScheduleTriggerType.class, "ScheduleTriggerType.ONCE"), ScheduleTriggerType.ONCE);
        type.setOptionsMap(typesMap);

        // The listener goes on the unwrapped Vaadin component and shows exactly one settings box
        // for the chosen type; ONCE hides all three because it only needs the start date and time.
        OptionGroup vTypeOptionsGroup = (OptionGroup) WebComponentsHelper.unwrap(type);
        vTypeOptionsGroup.addListener((Property.ValueChangeListener & Serializable) event -> {
            ScheduleTriggerType typeValue = (ScheduleTriggerType) event.getProperty().getValue();
            switch (typeValue) {
                case EVERY_DAY:
                    dayBox.setVisible(true);
                    weekBox.setVisible(false);
                    monthBox.setVisible(false);
                    break;

                case WEEK:
                    dayBox.setVisible(false);
                    weekBox.setVisible(true);
                    monthBox.setVisible(false);
                    break;

                case ONCE:
                    dayBox.setVisible(false);
                    weekBox.setVisible(false);
                    monthBox.setVisible(false);
                    break;

                case MONTH:
                    dayBox.setVisible(false);
                    weekBox.setVisible(false);
                    monthBox.setVisible(true);

                    // Gives the month subtype a default the first time MONTH is chosen, so
                    // commitAndClose has a concrete type to store in place of MONTH.
                    if (monthType.getValue() == null) {
                        monthType.setValue(ScheduleTriggerType.MONTH_DAYS);
                    }
                    break;
                default:
                    break;
            }
        });

        Map<String, ScheduleTriggerType> monthTypeMap = new LinkedHashMap<>();
        monthTypeMap.put(messages.getMessage(ScheduleTriggerType.class, "ScheduleTriggerType.MONTH_DAYS"), ScheduleTriggerType.MONTH_DAYS);
        monthTypeMap.put(messages.getMessage(ScheduleTriggerType.class, "ScheduleTriggerType.MONTH_EVERY_WEEK"), ScheduleTriggerType.MONTH_EVERY_WEEK);
        monthType.setOptionsMap(monthTypeMap);

        BoxLayout monthBoxDaysBox = getComponent("monthBoxDaysBox");
        BoxLayout monthBoxEveryBox = getComponent("monthBoxEveryBox");
        OptionGroup vMonthTypeOptionsGroup = (OptionGroup) WebComponentsHelper.unwrap(monthType);
        // Switches between the day-of-month grid (MONTH_DAYS) and the week-number and weekday
        // selection (MONTH_EVERY_WEEK).
        vMonthTypeOptionsGroup.addListener((Property.ValueChangeListener & Serializable) event -> {
            ScheduleTriggerType typeValue = (ScheduleTriggerType) event.getProperty().getValue();
            switch (typeValue) {
                case MONTH_DAYS:
                    monthBoxDaysBox.setVisible(true);
                    monthBoxEveryBox.setVisible(false);
                    break;

                case MONTH_EVERY_WEEK:
                    monthBoxDaysBox.setVisible(false);
                    monthBoxEveryBox.setVisible(true);
                    break;
                default:
                    break;
            }
        });

        Map<String, Object> weekNumbersMap = new LinkedHashMap<>();
        weekNumbersMap.put("1", "1");
        weekNumbersMap.put("2", "2");
        weekNumbersMap.put("3", "3");
        weekNumbersMap.put("4", "4");
        weekNumbersMap.put(getMessage("last"), String.valueOf(99));
        weekNumbers.setOptionsMap(weekNumbersMap);

        // The grid is added to the Vaadin layout behind monthBoxDaysBox; 7 columns by 5 rows give
        // 35 cells for the 32 checkboxes.
        AbstractLayout vMonthBoxDaysBox = (AbstractLayout) WebComponentsHelper.unwrap(monthBoxDaysBox);
        daysGrid = new DaysGrid(7, 5);
        vMonthBoxDaysBox.addComponent(daysGrid);

        // The weekday codes match the java.util.Calendar constants (SUNDAY = 1, MONDAY = 2 …
        // SATURDAY = 7), while the display order starts on Monday.
        Map<String, Object> weekDaysMap = new LinkedHashMap<>();
        weekDaysMap.put(getMessage("MON"), "2");
        weekDaysMap.put(getMessage("TUE"), "3");
        weekDaysMap.put(getMessage("WED"), "4");
        weekDaysMap.put(getMessage("THU"), "5");
        weekDaysMap.put(getMessage("FRI"), "6");
        weekDaysMap.put(getMessage("SAT"), "7");
        weekDaysMap.put(getMessage("SUN"), "1");

        // The month codes are zero-based like Calendar.JANUARY = 0 and are padded to two digits,
        // so a string sort keeps them in calendar order and validateTrigger can compare them as
        // fixed strings.
        Map<String, Object> monthMap = new LinkedHashMap<>();
        monthMap.put(getMessage("JAN"), "00");
        monthMap.put(getMessage("FEB"), "01");
        monthMap.put(getMessage("MAR"), "02");
        monthMap.put(getMessage("APR"), "03");
        monthMap.put(getMessage("MAY"), "04");
        monthMap.put(getMessage("JUN"), "05");
        monthMap.put(getMessage("JUL"), "06");
        monthMap.put(getMessage("AUG"), "07");
        monthMap.put(getMessage("SEP"), "08");
        monthMap.put(getMessage("OCT"), "09");
        monthMap.put(getMessage("NOV"), "10");
        monthMap.put(getMessage("DEC"), "11");

        monthBoxMonths.setOptionsMap(monthMap);
        // One weekday map serves both the weekly box and the monthly "every week" box, so both
        // store the same codes.
        weekBoxWeekDays.setOptionsMap(weekDaysMap);
        monthBoxWeekDays.setOptionsMap(weekDaysMap);

        // Each "all" checkbox selects every code of its group when checked and clears the whole
        // selection when unchecked, including any values that were picked by hand.
        weekBoxAllWeeks.addValueChangeListener(e -> {
            if (e.getValue()) {
                weekBoxWeekDays.setValue(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
            } else {
                weekBoxWeekDays.setValue(null);
            }
        });

        monthBoxAllMonths.addValueChangeListener(event -> {
            if (event.getValue()) {
                monthBoxMonths.setValue(Arrays.asList("00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11"));
            } else {
                monthBoxMonths.setValue(null);
            }
        });

        monthBoxAllWeekDays.addValueChangeListener(event -> {
            if (event.getValue()) {
                monthBoxWeekDays.setValue(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
            } else {
                monthBoxWeekDays.setValue(null);
            }
        });

        initDaysAndWeeksUnitsQtyListeners();
        initVoiceControl();
    }

    /**
     * Registers localized voice commands for the start hour and minute fields through
     * VoiceCompanionsRepository.
     */
    protected void initVoiceControl() {
        VoiceCompanionsRepository.voiceCompanion(startTimeH).setComponentCommand(getMessage("startTimeH"));
        VoiceCompanionsRepository.voiceCompanion(startTimeM).setComponentCommand(getMessage("startTimeM"));
    }

    /**
     * Both "repeat every" fields share the same clamping, so an empty or non-positive count
     * becomes 1.
     */
    protected void initDaysAndWeeksUnitsQtyListeners() {
        dayTimeUnitsQty.addValueChangeListener(new RepeatEveryFieldListener());
        weekTimeUnitsQty.addValueChangeListener(new RepeatEveryFieldListener());
    }

    /**
     * Two characters plus the listener keep each part of the time a zero-padded number within
     * range, which commitAndClose relies on when it parses the values with Integer.parseInt.
     */
    protected void initStartTimeFields() {
        startTimeH.setMaxLength(2);
        startTimeM.setMaxLength(2);
        startTimeH.addValueChangeListener(new StartTimeFieldListener(MAX_HOURS));
        startTimeM.addValueChangeListener(new StartTimeFieldListener(MAX_MINUTES));
    }

    /**
     * Creates a new entity through Metadata and copies exactly the seven fields that
     * hasTriggerChange compares; the active flag and the next start date are not copied.
     */
    private ScheduleTrigger cloneTrigger(ScheduleTrigger srcTrigger) {
        ScheduleTrigger dstTrigger = metadata.create(ScheduleTrigger.class);
        dstTrigger.setType(srcTrigger.getType());
        dstTrigger.setTimeUnitsQty(srcTrigger.getTimeUnitsQty());
        dstTrigger.setMonths(srcTrigger.getMonths());
        dstTrigger.setDays(srcTrigger.getDays());
        dstTrigger.setWeekNumbers(srcTrigger.getWeekNumbers());
        dstTrigger.setDaysOfWeek(srcTrigger.getDaysOfWeek());
        dstTrigger.setStartDate(srcTrigger.getStartDate());

        return dstTrigger;
    }

    /**
     * Returns true if any schedule field differs from the snapshot. The enum type is compared by
     * identity, the strings and the Integer null-safely, and the start date with equals. The start
     * date is non-null at this point because validateTrigger has already checked it.
     */
    private boolean hasTriggerChange() {
        return trigger.getType() != initialStateTrigger.getType() || !StringUtils.equals(trigger.getDays(), initialStateTrigger.getDays())
                || !StringUtils.equals(trigger.getDaysOfWeek(), initialStateTrigger.getDaysOfWeek())
                || !StringUtils.equals(trigger.getMonths(), initialStateTrigger.getMonths())
                || !StringUtils.equals(trigger.getWeekNumbers(), initialStateTrigger.getWeekNumbers())
                || !ObjectUtils.equals(trigger.getTimeUnitsQty(), initialStateTrigger.getTimeUnitsQty())
                || !trigger.getStartDate().equals(initialStateTrigger.getStartDate());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setItem(Entity item) {
        // The superclass call must come first, so that getItem returns the entity this editor
        // works on.
        super.setItem(item);

        trigger = (ScheduleTrigger) getItem();
        // The snapshot is taken before the defaults below, so a new trigger (snapshot type null)
        // always counts as changed and gets a next start date.
        initialStateTrigger = cloneTrigger(trigger);

        // A null type marks a new trigger. It gets a daily schedule repeating every 1 day, is
        // active and starts at the current server time.
        if (trigger.getType() == null) {
            type.setValue(ScheduleTriggerType.EVERY_DAY);

            trigger.setActive(true);
            trigger.setStartDate(AppBeans.get(TimeSource.class).currentTimestamp());
            dayTimeUnitsQty.setValue(1);
            weekTimeUnitsQty.setValue(1);
        } else {
            restoreValues();
        }

        // Splits the start date into zero-padded hour and minute strings, for example 9:05 gives
        // "09" and "05"; commitAndClose later writes them back into the same date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(trigger.getStartDate());
        startTimeH.setValue(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
        startTimeM.setValue(String.format("%02d", cal.get(Calendar.MINUTE)));

    }

    /**
     * Maps the stored type onto the widgets and splits the comma-separated codes back into
     * selections. Both monthly subtypes first select the UI-only MONTH type and then the subtype.
     * Setting the type also fires the visibility listener, so the matching box is shown.
     */
    private void restoreValues() {
        switch (trigger.getType()) {
            case EVERY_DAY:
                type.setValue(trigger.getType());
                dayTimeUnitsQty.setValue(trigger.getTimeUnitsQty());
                break;
            case WEEK:
                type.setValue(trigger.getType());
                weekTimeUnitsQty.setValue(trigger.getTimeUnitsQty());

                Collection daysOfWeek = Arrays.asList(trigger.getDaysOfWeek().split(","));

                weekBoxWeekDays.setValue(daysOfWeek);
                break;
            case MONTH_DAYS:
                Collection months = Arrays.asList(trigger.getMonths().split(","));
                monthBoxMonths.setValue(months);
                type.setValue(ScheduleTriggerType.MONTH);

                monthType.setValue(ScheduleTriggerType.MONTH_DAYS);
                Collection days = Arrays.asList(trigger.getDays().split(","));
                // Ticks the checkbox for each stored day, with "99" mapped to the "last" box.
                daysGrid.setValue(days);
                break;
            case MONTH_EVERY_WEEK:
                type.setValue(ScheduleTriggerType.MONTH);
                monthType.setValue(ScheduleTriggerType.MONTH_EVERY_WEEK);

                months = Arrays.asList(trigger.getMonths().split(","));
                monthBoxMonths.setValue(months);

                Collection weekNumbersValues = Arrays.asList(trigger.getWeekNumbers().split(","));
                weekNumbers.setValue(weekNumbersValues);

                daysOfWeek = Arrays.asList(trigger.getDaysOfWeek().split(","));
                monthBoxWeekDays.setValue(daysOfWeek);
                break;
            case ONCE:
                type.setValue(trigger.getType());
                break;
            default:
                break;
        }
    }

    /**
     * Checks the trigger written by commitAndClose and stops at the first problem, showing one
     * warning and returning false. ONCE and any type not listed only need the start date and time.
     */
    private boolean validateTrigger() {
        if (trigger.getStartDate() == null) {
            showNotification(getMessage("fillStartDate"), NotificationType.WARNING);
            return false;
        }

        // trimToNull makes a blank or whitespace-only hour or minute count as missing.
        if ((StringUtils.trimToNull(startTimeH.getValue()) == null) || (StringUtils.trimToNull(startTimeM.getValue()) == null)) {
            showNotification(getMessage("fillStartTime"), NotificationType.WARNING);
            return false;
        }

        switch (trigger.getType()) {
            case EVERY_DAY:
                if (trigger.getTimeUnitsQty() == null) {
                    showNotification(getMessage("fillDaysQty"), NotificationType.WARNING);
                    return false;
                }
                break;
            case WEEK:
                if (trigger.getTimeUnitsQty() == null) {
                    showNotification(getMessage("fillWeeksQty"), NotificationType.WARNING);
                    return false;
                }
                if (StringUtils.isEmpty(trigger.getDaysOfWeek())) {
                    showNotification(getMessage("fillDaysOfWeek"), NotificationType.WARNING);
                    return false;
                }
                break;
            case MONTH_DAYS:
                if (StringUtils.isEmpty(trigger.getMonths())) {
                    showNotification(getMessage("fillMonths"), NotificationType.WARNING);
                    return false;
                }

                if (StringUtils.isEmpty(trigger.getDays())) {
                    showNotification(getMessage("fillDays"), NotificationType.WARNING);
                    return false;
                }


                // For MONTH_DAYS, checks that at least one chosen day can occur in at least one
                // chosen month. Only the smallest chosen day matters, and it is found numerically,
                // so among "3,12,99" it is 3.
                boolean monthsHaveDays = false;
                List<String> months = Arrays.asList(trigger.getMonths().split(","));
                List<String> days = Arrays.asList(trigger.getDays().split(","));

                Integer minDay = Integer.parseInt(Collections.min(days, Comparator.comparingInt(Integer::parseInt)));

                // 99 stands for the last day of the month
                if (minDay == 99) {
                    // The minimum is 99 only when "last" is the only day chosen. It is then
                    // replaced by the longest selected month: 31 if any of Jan, Mar, May, Jul,
                    // Aug, Oct or Dec is chosen, 30 for Apr, Jun, Sep or Nov, and otherwise 28,
                    // which leaves only February.
                    if (CollectionUtils.containsAny(months, Arrays.asList("00", "02", "04", "06", "07", "09", "11"))) {
                        minDay = 31;
                    } else if (CollectionUtils.containsAny(months, Arrays.asList("03", "05", "08", "10"))) {
                        minDay = 30;
                    } else {
                        minDay = 28;
                    }
                }

                // Since && binds tighter than ||, the third clause reads "some 30-day month is
                // chosen and minDay is at most 30". For example, February only with days 30 and 31
                // gives minDay 30, and the check fails. April only with day 31 also fails. Any day
                // of 29 or less passes for every month set.
                if (minDay <= 29
                        || CollectionUtils.containsAny(months, Arrays.asList("00", "02", "04", "06", "07", "09", "11"))
                        || CollectionUtils.containsAny(months, Arrays.asList("03", "05", "08", "10")) && minDay <= 30) {
                    monthsHaveDays = true;
                }

                if (!monthsHaveDays) {
                    showNotification(getMessage("monthsDontContainDays"), NotificationType.WARNING);
                    return false;
                }


                break;
            case MONTH_EVERY_WEEK:
                if (StringUtils.isEmpty(trigger.getMonths())) {
                    showNotification(getMessage("fillMonths"), NotificationType.WARNING);
                    return false;
                }

                if (StringUtils.isEmpty(trigger.getWeekNumbers())) {
                    showNotification(getMessage("fillWeekNumbers"), NotificationType.WARNING);
                    return false;
                }

                if (StringUtils.isEmpty(trigger.getDaysOfWeek())) {
                    showNotification(getMessage("fillDaysOfWeek"), NotificationType.WARNING);
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Runs in a fixed order: clear the schedule fields, store the type, copy widget values onto
     * the entity, validate, merge the start time, recompute the next start if the schedule
     * changed, and then commit. If validation fails, the entity already holds the rewritten fields
     * and the dialog stays open; the next attempt rewrites them again.
     */
    @Override
    public void commitAndClose() {
        clearTriggerFields();

        // The stored type is always a concrete one: MONTH becomes the selected subtype.
        if (type.getValue() == ScheduleTriggerType.MONTH) {
            trigger.setType(monthType.getValue());
        } else {
            trigger.setType(type.getValue());
        }

        // Any option whose value is "ALL" is left out of the joined strings.
        Set<String> excludedValues = new HashSet<>();
        excludedValues.add("ALL");

        switch (trigger.getType()) {
            case EVERY_DAY:
                trigger.setTimeUnitsQty(dayTimeUnitsQty.getValue());
                break;

            case WEEK:
                trigger.setTimeUnitsQty(weekTimeUnitsQty.getValue());
                String daysOfWeek = getCommaSeparatedOptionsGroupValues(weekBoxWeekDays, excludedValues);
                trigger.setDaysOfWeek(daysOfWeek);
                break;

            case MONTH_DAYS:
                // DaysGrid returns the days in ascending order with 99 at the end, for example
                // "1,15,99".
                String days = daysGrid.getValue();
                trigger.setDays(days);

                String months = getCommaSeparatedOptionsGroupValues(monthBoxMonths, excludedValues);
                trigger.setMonths(months);
                break;

            case MONTH_EVERY_WEEK:
                String weekNumbersString = getCommaSeparatedOptionsGroupValues(weekNumbers, excludedValues);
                trigger.setWeekNumbers(weekNumbersString);

                String monthDaysOfWeek = getCommaSeparatedOptionsGroupValues(monthBoxWeekDays, excludedValues);
                trigger.setDaysOfWeek(monthDaysOfWeek);


                months = getCommaSeparatedOptionsGroupValues(monthBoxMonths, excludedValues);
                trigger.setMonths(months);

                break;
            default:
                break;
        }

        if (validateTrigger()) {
            Calendar cal = Calendar.getInstance();
            // isValid guards the parse; the listeners keep both values to two digits within range,
            // so the hour and minute replace those of the chosen start date.
            if (startTimeH.isValid() && startTimeM.isValid()) {
                cal.setTime(trigger.getStartDate());
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeH.getValue()));
                cal.set(Calendar.MINUTE, Integer.parseInt(startTimeM.getValue()));
                trigger.setStartDate(cal.getTime());
            }

            // If the schedule is unchanged, the existing next start date is kept as it is.
            if (hasTriggerChange()) {
                Date now = AppBeans.get(TimeSource.class).currentTimestamp();
                // Before calling the service, nextStartDate is seeded with the day before the
                // start date, so the first calculation runs on a trigger whose next start is just
                // before the start date.
                Date nextStartDate = DateUtils.addDays(trigger.getStartDate(), -1);
                trigger.setNextStartDate(nextStartDate);

                ScheduleTaskService service = AppBeans.get("tm_ScheduleTaskService");
                nextStartDate = service.calculateTriggerNextStartDate(trigger);
                trigger.setNextStartDate(nextStartDate);

                // Calls the service again with each previous result stored on the trigger, until
                // it returns null or a date that is not before now.
                while (trigger.getNextStartDate() != null && trigger.getNextStartDate().before(now)) {
                    nextStartDate = service.calculateTriggerNextStartDate(trigger);
                    trigger.setNextStartDate(nextStartDate);
                }
            }

            super.commitAndClose();
        }
    }

    /**
     * A Vaadin GridLayout of checkboxes for days 1 to 31 plus a "last day" box. It converts the
     * ticked boxes to and from the comma-separated days string, with 99 standing for the last day.
     */
    protected class DaysGrid extends GridLayout {

        /**
         * Indexed by day number: index 0 is created but never placed in the grid, and index 32 is
         * the "last" box.
         */
        protected com.vaadin.ui.CheckBox[] daysCheckBoxes = new com.vaadin.ui.CheckBox[33];

        protected DaysGrid(int columns, int rows) {
            super(columns, rows);
            init();
        }

        protected void init() {
            // The loop starts at 0 so that each array index equals the day number shown as the
            // caption.
            for (int i = 0; i <= 31; i++) {
                com.vaadin.ui.CheckBox checkBox = new com.vaadin.ui.CheckBox();
                checkBox.setCaption(String.valueOf(i));
                daysCheckBoxes[i] = checkBox;
            }
            com.vaadin.ui.CheckBox lastDay = new com.vaadin.ui.CheckBox();
            lastDay.setCaption(getMessage("last"));
            daysCheckBoxes[32] = lastDay;

            setSpacing(true);
            // Fills the grid column by column, five boxes high: day 1 goes to column 0, row 0; day
            // 6 to column 1, row 0; and the "last" box (i = 32) to column 6, row 1.
            for (int i = 1; i <= 32; i++) {
                addComponent(daysCheckBoxes[i], (i - 1) / 5, (i - 1) % 5);
            }
        }

        /**
         * Lists the ticked days in ascending order, adds 99 if "last" is ticked, and strips the
         * trailing comma. For example, 1, 15 and last give "1,15,99", and no ticks give "".
         */
        public String getValue() {
            StringBuilder value = new StringBuilder();
            for (int i = 1; i <= 31; i++) {
                com.vaadin.ui.CheckBox checkBox = daysCheckBoxes[i];
                if (Boolean.TRUE.equals(checkBox.getValue())) {
                    value.append(i).append(",");
                }
            }

            if (Boolean.TRUE.equals(daysCheckBoxes[32].getValue())) {
                value.append(99).append(",");
            }

            if (!StringUtils.isBlank(value.toString())) {
                value = new StringBuilder(value.substring(0, value.length() - 1));
            }
            return value.toString();
        }

        /**
         * Only ticks boxes and never unticks them. Each value must be "1" to "31" or "99": a
         * non-numeric value makes Integer.parseInt throw NumberFormatException, and a number
         * outside 0 to 32 falls outside the array.
         */
        public void setValue(Collection<String> values) {
            for (String value : values) {
                if (value.equals(String.valueOf(99))) {
                    daysCheckBoxes[32].setValue(true);
                } else {
                    daysCheckBoxes[Integer.parseInt(value)].setValue(true);
                }
            }
        }
    }

    /**
     * Replaces the field's value with at least 1: null, 0 or -5 become 1, and 12 stays 12.
     */
    protected static class RepeatEveryFieldListener implements Consumer<HasValue.ValueChangeEvent<Integer>> {
        @Override
        public void accept(HasValue.ValueChangeEvent<Integer> e) {
            Integer newValue = 1;
            Integer value = e.getValue();
            if (value != null) {
                newValue = value;
            }
            e.getComponent().setValue(newValue < 1 ? 1 : newValue);
        }
    }

    /**
     * Normalizes the field's current value to a two-digit string within 0..maxValue. A null value
     * becomes "00", a non-numeric string is reset to "00" at once, "7" becomes "07", and "75" with
     * a maximum of 59 becomes "59".
     */
    protected static class StartTimeFieldListener implements Consumer<HasValue.ValueChangeEvent<String>> {

        /**
         * Inclusive upper bound; values above it are clamped down and negative values are raised
         * to 0.
         */
        Integer maxValue;

        public StartTimeFieldListener(Integer maxValue) {
            this.maxValue = maxValue;
        }

        @Override
        public void accept(HasValue.ValueChangeEvent e) {
            Integer newValue = 0;
            Object value = e.getComponent().getValue();
            if (value != null) {
                if (value instanceof String) {
                    try {
                        newValue = Integer.valueOf((String) value);
                    } catch (NumberFormatException ne) {
                        e.getComponent().setValue("00");
                        return;
                    }
                } else if (value instanceof Integer) {
                    newValue = (Integer) value;
                }

                if (newValue > maxValue) {
                    newValue = maxValue;
                } else if (newValue < 0) {
                    newValue = 0;
                }
            }

            e.getComponent().setValue(String.format("%02d", newValue));
        }
    }
}
