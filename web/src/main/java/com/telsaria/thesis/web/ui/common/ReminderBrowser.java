/*
 * Screen for viewing and adding one user's reminders on one card, shown as tokens backed by
 * reminderDs. For a card not yet stored, the passed toCommit entities are shown, and every
 * addition or removal is tracked in newToCommit for the caller to read through getCommitInstances.
 * For a stored card, the datasource is loaded by user and card and committed when the screen
 * closes with ok. A reminder date is counted from a duration and time unit through the work
 * calendar service. It runs forward from the current time, or backward from the finish date when
 * one is given.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Reminder;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ReminderBrowser extends AbstractWindow {

    protected TextField<Integer> durationField;
    protected LookupField<TimeUnit> timeUnitField;
    protected DateField<Date> dateField;
    protected Button add;
    protected Card card;
    protected User user;
    /**
     * Replaced in init by the toCommit parameter.
     */
    protected List<Entity> toCommit = new ArrayList<>();
    /**
     * Reminders added or removed here while the card is new, which the caller must commit itself.
     */
    protected List<Entity> newToCommit = new ArrayList<>();
    protected CollectionDatasource reminderDs;
    protected Date finishDate;
    protected Date currentDate;

    @Inject
    protected WorkCalendarService workCalendarService;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Metadata metadata;

    protected LookupField reminderType;
    /**
     * Set while initDateBox resets the fields, so the change listeners ignore those changes.
     */
    protected boolean inInitDateBox = false;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        this.card = (Card) params.get("card");
        this.user = (User) params.get("user");
        this.finishDate = (Date) params.get("finishDate");
        // For a new card this list is iterated below, so it must be passed then.
        this.toCommit = (List) params.get("toCommit");
        // Fixed once when the screen opens; all from-current dates count from this moment.
        this.currentDate = timeSource.currentTimestamp();

        reminderDs = (CollectionDatasource) getDsContext().get("reminderDs");
        durationField = (TextField) getComponent("duration");
        timeUnitField = (LookupField) getComponent("timeUnit");
        dateField = (DateField) getComponent("date");
        add = (Button) getComponent("add");
        final TokenList reminders = (TokenList) getComponent("reminders");

        WebComponentsHelper.unwrap(reminders).addStyleName("thesis-reminder");
        // The style is chosen per token from the reminder the datasource holds for that id.
        reminders.setTokenStyleGenerator(itemId -> {
            Reminder reminder = (Reminder) reminderDs.getItem(itemId);
            return getStyleName(reminder);
        });

        reminders.setItemChangeHandler(new TokenList.ItemChangeHandler() {
            @Override
            public void addItem(Object obj) {
                // Only a new card needs its reminders tracked for the caller; a stored card's
                // changes go through the datasource commit.
                if (PersistenceHelper.isNew(card))
                    newToCommit.add((Entity) obj);
                reminderDs.addItem((Entity) obj);
            }

            @Override
            public void removeItem(Object obj) {
                if (PersistenceHelper.isNew(card))
                    newToCommit.remove(obj);
                reminderDs.removeItem((Entity) obj);
            }
        });

        if (PersistenceHelper.isNew(card)) {
            // Clears the datasource state before it is filled with the passed entities instead of
            // a query.
            reminderDs.invalidate();
            for (Entity entity : toCommit) {
                newToCommit.add(entity);
                reminderDs.addItem(entity);
            }
        } else {
            // Only closing with ok commits the datasource; closing with close leaves changes
            // unsaved.
            addListener(s -> {
                if ("ok".equals(s)){
                    reminderDs.commit();
                }
            });
            refresh();
        }
        reminderType = (LookupField) getComponent("reminderType");
        // The options are localized texts, and fromCurrent matches the selected value against the
        // same text.
        reminderType.setOptionsList(Arrays.asList(getMessage("reminderType.fromFinish"), getMessage("reminderType.fromCurrent")));
        reminderType.setNewOptionAllowed(false);
        reminderType.addValueChangeListener(e -> initDateBox());
        // With no finish date, counting back from it is impossible, so the type is fixed to
        // from-current and hidden.
        if (finishDate == null) {
            ((GroupBoxLayout) getComponent("dateBox")).setCaption(getMessage("reminderType.fromCurrent"));
            reminderType.setValue(getMessage("reminderType.fromCurrent"));
            reminderType.setVisible(false);
        } else {
            reminderType.setValue(getMessage("reminderType.fromFinish"));
        }

        add.setAction(new AbstractAction("add") {
            @Override
            public void actionPerform(Component component) {
                if (isValidReminder()) {
                    Reminder reminder = metadata.create(Reminder.class);
                    reminder.setCard(card);
                    reminder.setUser(user);

                    Integer duration = durationField.getValue();
                    if (duration == null) {
                        duration = 0;
                    }
                    // Reminders counted from the finish date store a negative duration. For
                    // example, 2 of the chosen unit before the finish date is saved as -2.
                    if (!fromCurrent()) {
                        duration = -duration;
                    }

                    reminder.setDuration(duration);
                    reminder.setTimeUnit(timeUnitField.getValue());
                    // The date comes from the date field, which the change listeners keep in step
                    // with duration and unit.
                    reminder.setReminderDate(dateField.getValue());
                    reminderDs.addItem(reminder);

                    if (PersistenceHelper.isNew(card)) {
                        newToCommit.add(reminder);
                    }
                    // After each addition, the date resets to its starting point and the duration
                    // clears, ready for the next reminder.
                    initDateBox();
                }
            }
        });

        timeUnitField.setOptionsList(Arrays.asList(TimeUnit.values()));
        // MINUTE is set before the listeners are attached below, so this initial value triggers no
        // recalculation.
        timeUnitField.setValue(TimeUnit.MINUTE);
        timeUnitField.setNewOptionAllowed(false);

        durationField.addValueChangeListener(new RecalculateListener<>());
        timeUnitField.addValueChangeListener(new RecalculateListener<>());
    }

    public void commit() {
        if (validateAll()) {
            // Closing with ok fires the listener that commits reminderDs for a stored card.
            close("ok", true);
        }
    }

    public void close() {
        close("close");
    }

    protected boolean isValidReminder() {
        // An empty duration makes the add button do nothing.
        return durationField.getValue() != null
                && StringUtils.isNotBlank(durationField.getValue().toString());
    }

    private String getStyleName(Reminder reminder) {
        // Notified reminders get the notified style; others get no extra style.
        if (reminder != null && reminder.getNotified())
            return "notified";
        else
            return null;
    }

    private void recalculateDate() {
        Integer duration = durationField.getValue();
        TimeUnit timeUnit = timeUnitField.getValue();
        Date startDate = currentDate;

        if (duration == null) {
            duration = 0;
        }

        // Counting from the finish date runs backward. For example, duration 30 with unit MINUTE
        // gives addInterval(finishDate, -30, MINUTE).
        if (!fromCurrent()) {
            duration = -duration;
            startDate = finishDate;
        }

        // A zero duration uses the start date directly, without calling the calendar service.
        if (duration == 0) {
            dateField.setValue(startDate);
        } else {
            dateField.setValue(workCalendarService.addInterval(startDate, duration, timeUnit));
        }
    }

    private void refresh() {
        // The user and card are the query parameters reminderDs is loaded with.
        Map queryParams = new HashMap();
        queryParams.put("user", user);
        queryParams.put("card", card);
        reminderDs.refresh(queryParams);
    }

    private boolean fromCurrent() {
        // Matches by displayed text, so both options must keep distinct messages.
        return getMessage("reminderType.fromCurrent").equals(reminderType.getValue());
    }

    private void initDateBox() {
        // Without this flag, clearing the duration would trigger the listener's null branch and
        // call initDateBox again.
        inInitDateBox = true;
        if (fromCurrent()) {
            dateField.setValue(currentDate);
        } else {
            dateField.setValue(finishDate);
        }
        durationField.setValue(null);
        inInitDateBox = false;
    }

    public List<Entity> getCommitInstances() {
        return newToCommit;
    }

    private class RecalculateListener<V> implements Consumer<HasValue.ValueChangeEvent<V>> {
        @Override
        public void accept(HasValue.ValueChangeEvent e) {
            if (inInitDateBox) {
                return;
            }
            // Equal old and new values, such as resetting an already empty duration, do not
            // recalculate.
            if (ObjectUtils.equals(e.getPrevValue(), e.getValue())) {
                return;
            }
            // Clearing a field resets the date box instead of computing a date from an empty
            // duration.
            if (e.getValue() == null) {
                initDateBox();
                return;
            }
            recalculateDate();
        }
    }
}
