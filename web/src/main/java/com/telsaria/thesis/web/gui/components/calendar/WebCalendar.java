/*
 * Builds a calendar panel with a toolbar above a large calendar widget. The toolbar holds a popup
 * month picker, previous/today/next buttons with a period caption, day/week/month view buttons and
 * a user selector. init builds the toolbar, then picks the first range either from the
 * startDate/endDate parameters or from the stored calendarDefaultView setting. Every view change
 * follows the same steps: set the widget range, record the view in the three view flags, set the
 * caption, reload events for the chosen user, then restyle the view and today buttons.
 * selectedDay, the view flags and the reusable GregorianCalendar fields are shared by all these
 * methods and by the inner event handlers. setUsersDatasource must be called before init, or the
 * user selector stays empty and hidden.
 */
package com.telsaria.thesis.web.gui.components.calendar;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.icons.IconResolver;
import com.telsaria.cuba.web.widgets.CubaPopupButton;
import com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton;
import com.telsaria.thesis.web.toolkit.ui.ThesisCalendar;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.Calendar;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.components.calendar.CalendarComponentEvents;
import com.vaadin.v7.ui.components.calendar.handler.BasicBackwardHandler;
import com.vaadin.v7.ui.components.calendar.handler.BasicDateClickHandler;
import com.vaadin.v7.ui.components.calendar.handler.BasicEventMoveHandler;
import com.vaadin.v7.ui.components.calendar.handler.BasicForwardHandler;
import com.vaadin.v7.ui.components.calendar.handler.BasicWeekClickHandler;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Adds the toolbar, the view switching and the handler wiring on top of the calendar, layout and
 * services it inherits from WebAbstractCalendar.
 */
public class WebCalendar extends WebAbstractCalendar{

    /**
     * Shared width for the day, week, month and today buttons, so the button groups line up.
     */
    public final static String DEFAULT_BUTTON_WIDTH = "100px";

    /**
     * One style marks the active view button and also the today button while the shown range
     * already contains the current moment.
     */
    protected static String STYLE_PRESSED = "thesis-pressed";

    protected Button prevButton;
    protected Button todayButton;
    protected Label monthLabel;
    protected Button nextButton;

    protected Button monthViewButton;
    protected Button weekViewButton;
    protected Button dayViewButton;

    /**
     * Opens a small month calendar that uses the same range-select and date-click handlers as the
     * main calendar, so a pick there changes the main view.
     */
    private CubaPopupButton popupDateButton;

    /**
     * Its value decides whose events refreshCalendarEvents loads; it is shown only when it has
     * entries and isUserDepartmentChiefOrAdmin() is true.
     */
    protected ComboBox userComboBox;

    protected HorizontalLayout topLayout;

    /**
     * Source of the selector's users; it is read only once, when init builds the toolbar, so it
     * must be set before that.
     */
    protected CollectionDatasource usersDatasource;

    protected Messages messages;

    /**
     * Records the current view. Every setSelectedPeriod call in this class passes exclusive
     * conditions, so at most one flag is true. All three can be false, for example after a range
     * of between 7 and 14 days is selected.
     */
    protected boolean isDayView = false;
    protected boolean isWeekView = false;
    protected boolean isMonthView = false;

    /**
     * Raw range from the init parameters; after init only the calendar fields below are used.
     */
    protected Date startDate;
    protected Date endDate;

    /**
     * Reusable fields that init, the view methods and the range-select handler overwrite on each
     * use; their values are never carried from one call to the next.
     */
    protected GregorianCalendar startDateCalendar;
    protected GregorianCalendar endDateCalendar;

    protected GregorianCalendar currentDateCalendar;

    /**
     * Stored user setting; "day" and "month" pick those views, and any other value, null included,
     * gives the week view.
     */
    protected String calendarDefaultView;

    public void init(Map<String, Object> params){
        // The parent init runs first because the calendar widget and the container used below come
        // from it.
        super.init();
        // messages must be loaded before createTopLayout, because the button captions are read
        // from it.
        messages = (Messages) AppBeans.get(Messages.NAME);
        startDateCalendar = new GregorianCalendar();
        endDateCalendar = new GregorianCalendar();
        currentDateCalendar = new GregorianCalendar();
        startDate = (Date)params.get("startDate");
        endDate = (Date)params.get("endDate");
        // The toolbar has to exist before any view method runs, because each of them writes to
        // monthLabel and the buttons.
        topLayout = createTopLayout();
        component.addComponent(topLayout);
        component.addComponent(calendar);
        component.setExpandRatio(calendar,1);
        // Loaded before the branch but used only when no explicit range was passed.
        calendarDefaultView = userSettingService.loadSetting("calendarDefaultView");
        if((startDate != null) && (endDate != null)){
            startDateCalendar.setTime(startDate);
            startDateCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            endDateCalendar.setTime(endDate);
            // The end is set to 01:00 against a 00:00 start, so two equal dates give a one-hour
            // range, which the checks below treat as a day view.
            endDateCalendar.set(GregorianCalendar.HOUR_OF_DAY, 1);
            long currentCalDateRange = endDateCalendar.getTimeInMillis() - startDateCalendar.getTimeInMillis();
            // A range longer than two weeks is widened to whole months: the start goes to day 1,
            // and adding a month then setting DATE to 0 lands on the last day of the end's own
            // month. For example, an end of 20 January becomes 20 February and then 31 January.
            if(currentCalDateRange > 86400000 * 14){
                startDateCalendar.set(GregorianCalendar.DATE, 1);
                endDateCalendar.add(GregorianCalendar.MONTH, 1);
                endDateCalendar.set(GregorianCalendar.DATE, 0);
                // If the widened span is more than 31 weeks, the end is reset to the last day of
                // the start's month, so only that one month is shown.
                if((endDateCalendar.getTimeInMillis() - startDateCalendar.getTimeInMillis())/(86400000 * 7) > 31){
                    endDateCalendar.setTime(startDateCalendar.getTime());
                    endDateCalendar.add(GregorianCalendar.MONTH, 1);
                    endDateCalendar.set(GregorianCalendar.DATE, 0);
                }
            }
            // The view is chosen from the range as originally requested, not the widened one: up
            // to one day gives day view, over one and up to seven days gives week view, and over
            // fourteen days gives month view. Between seven and fourteen days, no view flag is
            // set.
            setSelectedPeriod(currentCalDateRange <= 86400000, currentCalDateRange > 86400000 && currentCalDateRange <= 86400000 * 7, currentCalDateRange > 86400000 * 14);
            calendar.setStartDate(startDateCalendar.getTime());
            calendar.setEndDate(calendarTools.getEndDateTime(endDateCalendar.getTime()));
            GregorianCalendar currentCalendar = new GregorianCalendar();
            currentCalendar.setTime(AppBeans.get(TimeSource.class).currentTimestamp());
            // The selected day becomes now if the shown range contains it, otherwise the first
            // shown day, so the today and view buttons work from a date that is on screen.
            selectedDay =  (startDateCalendar.compareTo(currentCalendar) < 0 && endDateCalendar.compareTo(currentCalendar) > 0) ? currentCalendar.getTime() : startDateCalendar.getTime();
            updateTodayButton(startDateCalendar.getTime(), endDateCalendar.getTime());
        } else {
            // Sets the flag that setTodayView reads to choose the view around the current time.
            setSelectedPeriod("day".equals(calendarDefaultView), !"day".equals(calendarDefaultView) && !"month".equals(calendarDefaultView), "month".equals(calendarDefaultView));
            setTodayView();
        }
        // The caption is set here for both branches, from whatever range the widget now holds.
        monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getEndDate()));
        refreshCalendarEvents();
        updatePressedButton();
    }

    /**
     * Lays out the toolbar left to right: popup picker, date group, view buttons, user selector.
     * The date group takes all spare width, so the controls after it are pushed to the right.
     */
    protected HorizontalLayout createTopLayout(){
        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setSpacing(true);
        topLayout.setMargin(new MarginInfo(true, false, true, false));
        topLayout.setWidth("100%");
        popupDateButton = createPopupDateButton();

        HorizontalLayout dateLayout = createDateLayout();

        HorizontalLayout viewButtonsLayout = createViewButtonsLayout();
        userComboBox = createUserComboBox();

        topLayout.addComponent(popupDateButton);
        topLayout.addComponent(dateLayout);
        topLayout.addComponent(viewButtonsLayout);
        topLayout.addComponent(userComboBox);

        topLayout.setExpandRatio(dateLayout, 1f);

        topLayout.setComponentAlignment(dateLayout, com.vaadin.ui.Alignment.MIDDLE_LEFT);
        topLayout.setComponentAlignment(viewButtonsLayout, com.vaadin.ui.Alignment.MIDDLE_CENTER);
        topLayout.setComponentAlignment(userComboBox, com.vaadin.ui.Alignment.MIDDLE_CENTER);
        topLayout.setComponentAlignment(popupDateButton, com.vaadin.ui.Alignment.MIDDLE_CENTER);

        return topLayout;
    }

    /**
     * Builds the joined day/week/month group. The left and right style names mark its outer ends.
     * Each button switches views around selectedDay.
     */
    protected HorizontalLayout createViewButtonsLayout(){
        HorizontalLayout viewButtonsLayout = new HorizontalLayout();
        viewButtonsLayout.addStyleName("buttons-group");
        viewButtonsLayout.setSpacing(false);
        viewButtonsLayout.setMargin(false);

        monthViewButton = new Button(messages.getMessage(this.getClass(), "monthMsg"));
        weekViewButton = new Button(messages.getMessage(this.getClass(), "weekMsg"));
        dayViewButton = new Button(messages.getMessage(this.getClass(), "dayMsg"));

        dayViewButton.addStyleName("left");
        monthViewButton.addStyleName("right");

        monthViewButton.setWidth(DEFAULT_BUTTON_WIDTH);
        weekViewButton.setWidth(DEFAULT_BUTTON_WIDTH);
        dayViewButton.setWidth(DEFAULT_BUTTON_WIDTH);

        monthViewButton.setId("monthViewButton");
        weekViewButton.setId("weekViewButton");
        dayViewButton.setId("dayViewButton");

        // The week button always shows a single week; the two-week layout is reached only through
        // setTodayView or a range selection.
        weekViewButton.addClickListener((Button.ClickListener & Serializable) event -> setWeekView(selectedDay, false));
        dayViewButton.addClickListener((Button.ClickListener & Serializable) event -> setFirstMonthDayView()
        );
        monthViewButton.addClickListener((Button.ClickListener & Serializable) event -> setMonthView(selectedDay)
        );

        viewButtonsLayout.addComponent(dayViewButton);
        viewButtonsLayout.addComponent(weekViewButton);
        viewButtonsLayout.addComponent(monthViewButton);

        monthViewButton.setVisible(true);
        weekViewButton.setEnabled(true);
        dayViewButton.setEnabled(true);

        viewButtonsLayout.setComponentAlignment(dayViewButton, com.vaadin.ui.Alignment.MIDDLE_CENTER);
        viewButtonsLayout.setComponentAlignment(monthViewButton, com.vaadin.ui.Alignment.MIDDLE_CENTER);
        viewButtonsLayout.setComponentAlignment(weekViewButton, com.vaadin.ui.Alignment.MIDDLE_CENTER);

        return viewButtonsLayout;
    }

    /**
     * Lists every user in usersDatasource, refreshing it first, with captions from getUserCaption.
     * Then it preselects the session's current or substituted user.
     */
    private ComboBox createUserComboBox() {
        ComboBox userComboBox = new ComboBox();
        userComboBox.setImmediate(true);
        userComboBox.setNullSelectionAllowed(false);
        userComboBox.setWidth("300px");
        if (usersDatasource != null) {
            usersDatasource.refresh();
            for (Object key : usersDatasource.getItemIds()) {
                User user = (User) usersDatasource.getItem(key);
                userComboBox.addItem(user);
                userComboBox.setItemCaption(user, getUserCaption(user));
            }
        }
        userComboBox.select(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        // The selector stays hidden when the datasource is null or empty, because then it has no
        // items.
        userComboBox.setVisible(!userComboBox.getItemIds().isEmpty() && isUserDepartmentChiefOrAdmin());
        // Any change of the chosen user reloads the events for the current range.
        userComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> refreshCalendarEvents());
        return userComboBox;
    }

    /**
     * Uses the user's name, or the login when the name is null, empty or whitespace.
     */
    protected String getUserCaption(User user) {
        return StringUtils.defaultIfBlank(user.getName(), user.getLogin());
    }

    /**
     * Builds the previous/today/next group and the period caption. The caption takes the group's
     * spare width and sits after a 16 px spacer.
     */
    protected HorizontalLayout createDateLayout(){
        prevButton = new Button();
        prevButton.setCaption("<");
        prevButton.addStyleName("c-paging-change-page");
        prevButton.addStyleName("c-paging-prev");
        prevButton.addStyleName("left");
        prevButton.addStyleName("");
        prevButton.setWidth("28px");
        prevButton.setId("prevButton");

        nextButton = new Button();
        nextButton.setCaption(">");
        nextButton.addStyleName("c-paging-change-page");
        nextButton.addStyleName("c-paging-next");
        nextButton.addStyleName("right");
        nextButton.setWidth("28px");
        nextButton.setId("nextButton");

        todayButton = new Button(messages.getMessage(this.getClass(), "todayMsg"));
        todayButton.setWidth(DEFAULT_BUTTON_WIDTH);
        todayButton.setId("todayButton");

        monthLabel = new Label();
        monthLabel.setWidth("-1px");

        // Existing events are removed before the range moves, so events from the old range are not
        // left on screen while the new ones load.
        nextButton.addClickListener((Button.ClickListener & Serializable)event -> {
                removeEvents();
                changePeriod(true, false);
                updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
        });

        prevButton.addClickListener((Button.ClickListener & Serializable)event -> {
                removeEvents();
                changePeriod(false, false);
                updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
        });

        // Returns to the current date in the view that is now active; see setTodayView.
        todayButton.addClickListener((Button.ClickListener & Serializable)event -> setTodayView()
        );

        HorizontalLayout dateLayout = new HorizontalLayout();

        dateLayout.setWidth("270px");

        Label spacer = new Label();
        spacer.setWidth("16px");

        dateLayout.addStyleName("buttons-group");
        dateLayout.addComponent(prevButton);
        dateLayout.addComponent(todayButton);
        dateLayout.addComponent(nextButton);

        dateLayout.addComponent(spacer);

        dateLayout.addComponent(monthLabel);

        dateLayout.setExpandRatio(monthLabel, 1f);

        dateLayout.setComponentAlignment(monthLabel, com.vaadin.ui.Alignment.MIDDLE_LEFT);

        return dateLayout;
    }

    /**
     * Builds the picker button around an initially empty 200 px panel. Its visibility listener
     * fills that panel each time the popup opens or closes.
     */
    private CubaPopupButton createPopupDateButton() {
        CubaPopupButton popupDateButton = new CubaPopupButton();
        popupDateButton.setCaption("");
        popupDateButton.setIcon(beanLocator.get(IconResolver.class).getIconResource("font-icon:CALENDAR"));
        popupDateButton.addStyleName("calendar-popup");
        popupDateButton.addStyleName("thesis-without-outline");
        popupDateButton.addStyleName("thesis-without-indicator");
        popupDateButton.setId("popupDateButton");
        final HorizontalLayout hl = new HorizontalLayout();
        hl.setHeight("200px");
        hl.setMargin(false);
        hl.addStyleName("white-background");
        popupDateButton.setContent(hl);
        popupDateButton.addPopupVisibilityListener(new PopupDateVisibilityListener(hl));
        // With auto-close off, the popup stays open through clicks inside it and is closed by the
        // handlers after a selection is made.
        popupDateButton.setAutoClose(false);
        return popupDateButton;
    }

    @Override
    protected void initCalendar(){
        calendar.setStyleName("tezis-calendar");
        calendar.setWidth("100%");
        calendar.setHeight("100%");
        calendar.setWorkCalendar(calendarService.getWorkCalendar());
        calendar.setMoreMsgFormat(AppBeans.get(Messages.class).getMessage(this.getClass(), "moreMsg"));
    }

    @Override
    protected ThesisCalendar createCalendar(){
        return new ThesisCalendar(){
            @Override
            protected void setDefaultHandlers() {
                setHandler(new BasicEventMoveHandler());
            }

            @Override
            protected String[] getDayNamesShort() {
                // Takes the localized short day and month names only when special localization is
                // on and the property gives an array; otherwise it uses the widget's defaults.
                if (useCalendarSpecialLocalization()) {
                    String[] shortDayNames = localizationTools.getStringArrayProperty("localization.shortDayNames", getLocale());
                    if (shortDayNames != null) {
                        return shortDayNames;
                    }
                }
                return super.getDayNamesShort();
            }

            @Override
            protected String[] getMonthNamesShort() {
                if (useCalendarSpecialLocalization()) {
                    String[] shortMonthNames = localizationTools.getStringArrayProperty("localization.shortMonthNames", getLocale());
                    if (shortMonthNames != null) {
                        return shortMonthNames;
                    }
                }
                return super.getMonthNamesShort();
            }
        };
    }

    /**
     * Handles drag selections in both the main and popup calendars. The event's component tells
     * them apart, and the result always goes to the main calendar.
     */
    protected class CalendarRangeSelectHandler implements CalendarComponentEvents.RangeSelectHandler{

        @Override
        public void rangeSelect(CalendarComponentEvents.RangeSelectEvent rangeSelectEvent) {
            Calendar cal = rangeSelectEvent.getComponent();
            // The selection is normalised to the start of its first day and the end time of its
            // last day before its length is measured.
            startDateCalendar.setTime(calendarTools.getDateWithoutTime(rangeSelectEvent.getStart()));
            endDateCalendar.setTime(calendarTools.getEndDateTime(rangeSelectEvent.getEnd()));
            currentDateCalendar.setTime(AppBeans.get(TimeSource.class).currentTimestamp());
            long currentCalDateRange = endDateCalendar.getTimeInMillis() - startDateCalendar.getTimeInMillis();
            // A selection of one day or less is ignored here, and the date-click handler deals
            // with single days.
            if(currentCalDateRange <= 86400000)
                return;
            selectedDay = (startDateCalendar.compareTo(currentDateCalendar) < 0 && endDateCalendar.compareTo(currentDateCalendar) > 0) ? currentDateCalendar.getTime() : startDateCalendar.getTime();
            // Over 14 days opens the start's whole month; strictly between 7 and 14 days opens the
            // two weeks from the start's week. Otherwise, including exactly 14 days, the selection
            // is shown as it stands.
            if(currentCalDateRange > 86400000 * 14) {
                setMonthView(startDateCalendar.getTime());
            } else if(currentCalDateRange > 86400000 * 7 && currentCalDateRange < 86400000 * 14){
                setWeekView(startDateCalendar.getTime(), true);
            }else {
                updateTodayButton(startDateCalendar.getTime(), endDateCalendar.getTime());
                    calendar.setStartDate(startDateCalendar.getTime());
                    calendar.setEndDate(endDateCalendar.getTime());
                    // In this case, a range under seven days sets week view, while exactly 7 or
                    // exactly 14 days leaves all view flags false.
                    setSelectedPeriod(currentCalDateRange <= 86400000, currentCalDateRange > 86400000 && currentCalDateRange < 86400000 * 7, currentCalDateRange > 86400000 * 14);
                monthLabel.setValue(formatDateCaption(calendar.getStartDate(), null));
                    refreshCalendarEvents();
                    updatePressedButton();
            }
            // selection made in the popup calendar closes the popup
            if(!calendar.equals(cal)){
                popupDateButton.setPopupVisible(false);
            }
            // All seven weekdays are shown again, undoing any narrowing left by setWeekView.
            calendar.setFirstVisibleDayOfWeek(1);
            calendar.setLastVisibleDayOfWeek(7);
        }
    }

    /**
     * Handles clicks on a date in either calendar and always updates the main calendar.
     */
    protected class CalendarDateClickHandler extends BasicDateClickHandler{

        @Override
        public void dateClick(CalendarComponentEvents.DateClickEvent event) {
            Calendar cal = event.getComponent();
            // The span is taken from the clicked calendar, so a span under one day means that
            // calendar is showing a single day.
            long currentCalDateRange = cal.getEndDate().getTime() - cal.getStartDate().getTime();
            if(currentCalDateRange < 86400000){
                // A click in day view opens the whole week around the clicked date.
                calendar.setStartDate(getFirstDateForWeek(event.getDate()));
                calendar.setEndDate(calendarTools.getEndDateTime(getLastDateForWeek(event.getDate())));
                setSelectedPeriod(false, true, false);
            }else{
                if(!calendar.equals(cal)){
                    // A date picked in the popup becomes the main calendar's one-day range, and
                    // the popup closes.
                    calendar.setStartDate(event.getDate());
                    calendar.setEndDate(calendarTools.getEndDateTime(event.getDate()));
                    popupDateButton.setPopupVisible(false);
                }else{
                    super.dateClick(event);
                }
                calendar.setFirstVisibleDayOfWeek(1);
                calendar.setLastVisibleDayOfWeek(7);
                // selectedDay follows the newly shown day, so the view buttons then work around
                // it.
                selectedDay = calendar.getStartDate();
                setSelectedPeriod(true, false, false);
            }
            refreshCalendarEvents();
            monthLabel.setValue(formatDateCaption(calendar.getStartDate(), null));
            updatePressedButton();
            updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
        }
    }

    @Override
    protected void setCalendarHandlers() {
        calendar.setHandler(new CalendarRangeSelectHandler());
        calendar.setHandler(new CalendarDateClickHandler());
        calendar.setHandler(new BasicWeekClickHandler(){
            @Override
            public void weekClick(CalendarComponentEvents.WeekClick event) {
                super.weekClick(event);
                refreshCalendarEvents();
                monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getEndDate()));
            }
        });
        calendar.setHandler((CalendarComponentEvents.EventClickHandler & Serializable) eventClick -> {
            LinkCalendarEvent event = (LinkCalendarEvent) eventClick.getCalendarEvent();
            // The editor screen id is the card's meta-class name plus ".edit"; the editor opens in
            // the current tab with no parameters.
            WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo(event.getCard().getMetaClass().toString() + ".edit");
            Window editor = App.getInstance().getWindowManager().openEditor(windowInfo, (Entity) event.getCard(), WindowManager.OpenType.THIS_TAB, new HashMap());
            // Events are reloaded when the editor window reports an action, so changes saved there
            // show on the calendar.
            editor.addListener(actionId -> {
                refreshCalendarEvents();
            });
        });
        calendar.setHandler(new BasicBackwardHandler(){
            @Override
            public void backward(CalendarComponentEvents.BackwardEvent event){
                super.backward(event);
                refreshCalendarEvents();
            }
        });

        calendar.setHandler(new BasicForwardHandler(){
            @Override
            public void forward(CalendarComponentEvents.ForwardEvent event){
                super.forward(event);
                refreshCalendarEvents();
            }
        });
    }

    public void setUsersDatasource(CollectionDatasource usersDatasource) {
        this.usersDatasource = usersDatasource;
    }

    /**
     * Loads events for the user chosen in the selector, or for the session's current or
     * substituted user when nothing is chosen.
     */
    protected void refreshCalendarEvents(){
        refreshCalendarEvents((User) (userComboBox.getValue() != null ? userComboBox.getValue() : AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser()));
    }

    /**
     * Shows the whole month containing startDate on all seven weekdays. The start is day 1 at
     * 00:00. For the end, the date is set to day 1 and then rolled back one day, and since roll
     * does not change the month this gives the last day: 1 March rolls to 31 March.
     */
    protected void setMonthView(Date startDate){
        calendar.setFirstVisibleDayOfWeek(1);
        calendar.setLastVisibleDayOfWeek(7);
        removeEvents();
        startDateCalendar.setTime(startDate);
        startDateCalendar.set(GregorianCalendar.DATE, 1);
        startDateCalendar.set(GregorianCalendar.MINUTE, 0);
        startDateCalendar.set(GregorianCalendar.SECOND, 0);
        // HOUR_OF_DAY is the 24-hour field, so the start is midnight whatever the time of day.
        startDateCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.setStartDate(startDateCalendar.getTime());
        endDateCalendar.setTime(startDate);
        endDateCalendar.set(GregorianCalendar.DATE, 1);
        endDateCalendar.roll(GregorianCalendar.DATE, -1);
        calendar.setEndDate(calendarTools.getEndDateTime(endDateCalendar.getTime()));
        refreshCalendarEvents();
        monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getEndDate()));
        setSelectedPeriod(false, false, true);
        updatePressedButton();
        updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
    }

    /**
     * Shows the Monday-based week containing startDate, or that week and the next when isTwoWeek
     * is true. Which weekdays are visible depends on whether the widget locale is English.
     */
    protected void setWeekView(Date startDate, boolean isTwoWeek){
        calendar.setFirstVisibleDayOfWeek(calendar.getLocale().equals(Locale.ENGLISH) ? GregorianCalendar.MONDAY : GregorianCalendar.SUNDAY);
        calendar.setLastVisibleDayOfWeek(calendar.getLocale().equals(Locale.ENGLISH) ? GregorianCalendar.FRIDAY : GregorianCalendar.THURSDAY);
        removeEvents();

        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);
        GregorianCalendar endCalendar = new GregorianCalendar();
        startCalendar.setTime(startDate);
        // Moves the start back to the Monday of its week; the time of day is kept.
        startCalendar.set(GregorianCalendar.DAY_OF_WEEK, startCalendar.getFirstDayOfWeek());
        endCalendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);
        endCalendar.setTime(startCalendar.getTime());
        endCalendar.set(GregorianCalendar.WEEK_OF_YEAR, startCalendar.get(GregorianCalendar.WEEK_OF_YEAR) + (isTwoWeek ? 1 : 0));
        // When setting the week number moved the end before the start, the end is pushed into the
        // next year. This keeps WEEK_OF_YEAR arithmetic from landing in the wrong year around year
        // end.
        if(endCalendar.before(startCalendar)) {
            endCalendar.add(GregorianCalendar.YEAR, 1);
        }
        // MONDAY is 2 in Calendar, so (2 + 6) % 7 = 1, which is SUNDAY, the last day of a
        // Monday-based week. The end is therefore 6 days after the start, or 13 in two-week mode.
        endCalendar.set(GregorianCalendar.DAY_OF_WEEK, (startCalendar.getFirstDayOfWeek() + 6) % 7);
        calendar.setStartDate(startCalendar.getTime());
        calendar.setEndDate(calendarTools.getEndDateTime(endCalendar.getTime()));
        monthLabel.setValue(formatDateCaption(endCalendar.getTime(), endCalendar.getTime()));
        refreshCalendarEvents();
        setSelectedPeriod(false, true, false);
        updatePressedButton();
        updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
    }

    /**
     * Moves to the current time in the view held by the flags; when no flag is set, it shows two
     * weeks from the current week.
     */
    protected void setTodayView(){
        selectedDay = AppBeans.get(TimeSource.class).currentTimestamp();
        if(isMonthView){
            setMonthView(selectedDay);
        } else if(isWeekView){
            setWeekView(selectedDay, false);
        } else if(isDayView) {
            setDate(selectedDay);
        } else {
            setWeekView(selectedDay, true);
        }
    }

    /**
     * Shows selectedDay in day view starting at hour 0; minutes and seconds are kept from
     * selectedDay.
     */
    protected void setFirstMonthDayView(){
        startDateCalendar.setTime(selectedDay);
        startDateCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        setDate(startDateCalendar.getTime());
    }

    /**
     * Shows a single day on all seven weekdays, from the given time up to the end time that
     * calendarTools gives for that date.
     */
    protected void setDate(Date date){
        calendar.setFirstVisibleDayOfWeek(1);
        calendar.setLastVisibleDayOfWeek(7);
        removeEvents();
        startDateCalendar.setTime(date);
        calendar.setStartDate(startDateCalendar.getTime());
        calendar.setEndDate(calendarTools.getEndDateTime(date));
        monthLabel.setValue(formatDateCaption(startDateCalendar.getTime(), startDateCalendar.getTime()));
        refreshCalendarEvents();
        setSelectedPeriod(true, false, false);
        updatePressedButton();
        updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
    }


    /**
     * Clears every pressed style and then marks at most one button, checked in the order month,
     * week, day; with no flag set, none is pressed.
     */
    protected void updatePressedButton(){
        dayViewButton.removeStyleName(STYLE_PRESSED);
        weekViewButton.removeStyleName(STYLE_PRESSED);
        monthViewButton.removeStyleName(STYLE_PRESSED);
        if(isMonthView){
            monthViewButton.addStyleName(STYLE_PRESSED);
        }else if(isWeekView){
            weekViewButton.addStyleName(STYLE_PRESSED);
        }else if(isDayView){
            dayViewButton.addStyleName(STYLE_PRESSED);
        }
    }

    @Override
    protected void changePeriod(boolean next, boolean isYear){
        super.changePeriod(next, isYear);
        Date currentDate = timeSource.currentTimestamp();
        if(calendar.getStartDate().compareTo(currentDate) < 0
                && calendar.getEndDate().compareTo(currentDate) > 0){
            selectedDay = currentDate;
        }
        updateTodayButton(calendar.getStartDate(), calendar.getEndDate());
        monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getEndDate()));
        refreshCalendarEvents();
    }

    /**
     * Stores the three view flags together; updatePressedButton and setTodayView read them.
     */
    protected void setSelectedPeriod(boolean isDayView, boolean isWeekView, boolean isMonthView){
        this.isDayView = isDayView;
        this.isWeekView = isWeekView;
        this.isMonthView = isMonthView;
    }

    /**
     * The today button is shown pressed and disabled while the range, with its end widened to that
     * date's end time, contains now, or while isTodayIsSelectedDay() is true. The previous
     * button's border style changes with it.
     */
    protected void updateTodayButton(Date startDate, Date endDate){
        if((startDate.compareTo(timeSource.currentTimestamp()) < 0 && calendarTools.getEndDateTime(endDate).compareTo(timeSource.currentTimestamp()) > 0)
                || isTodayIsSelectedDay()){
            todayButton.addStyleName(STYLE_PRESSED);
            todayButton.setEnabled(false);
            prevButton.addStyleName("with-right-border");
        }else{
            todayButton.removeStyleName(STYLE_PRESSED);
            todayButton.setEnabled(true);
            prevButton.removeStyleName("with-right-border");
        }
    }

    /**
     * Rebuilds the popup's small calendar on every visibility change, so each time it opens it
     * shows the month of the main calendar's current start.
     */
    private class PopupDateVisibilityListener implements PopupButton.PopupVisibilityListener {

        private final HorizontalLayout hl;

        public PopupDateVisibilityListener(HorizontalLayout hl) {
            this.hl = hl;
        }

        @Override
        public void popupVisibilityChange(PopupButton.PopupVisibilityEvent event) {
            // Old content is removed first, so only one small calendar is in the panel after each
            // rebuild.
            hl.removeAllComponents();
            WebSmallCalendar popupCalendar = (WebSmallCalendar) componentFactory.createComponent("smallCalendar");
            popupCalendar.setCalendarStyleName("simple-calendar");
            popupCalendar.init();
            hl.setHeight("200px");
            hl.setMargin(true);
            hl.addStyleName("white-background");
            popupCalendar.setHeight("190px");
            popupCalendar.setWidth("240px");
            hl.addComponent(WebComponentsHelper.unwrap(popupCalendar));
            popupCalendar.setMonthView(calendar.getStartDate());
            popupCalendar.setStyleName("smallCalendarHeader");
            // The popup reuses the main calendar's handler classes; their component checks send
            // its picks to the main calendar and close the popup.
            popupCalendar.getCalendar().setHandler(new CalendarRangeSelectHandler());
            popupCalendar.getCalendar().setHandler(new CalendarDateClickHandler());
            hl.addComponent(WebComponentsHelper.unwrap(popupCalendar));
        }
    }
}
