/*
 * Collects a date range and an organization as parameters for a chart report, and adjusts that
 * report's chart JSON. Three value-change listeners keep the period lookup and the from/to date
 * fields consistent. Choosing a period fills both dates, editing a date clears the period, and
 * each date edit clamps the range. Setting a field in code fires its listeners again, so a shared
 * ListenerDisabler switches one side off while the other writes. getReportParams returns the
 * current field values, and modifyJson adds a total-count title and layout settings.
 */
package com.telsaria.thesis.web.ui.diagramreports;

import com.google.gson.Gson;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;

public class DocOfficeReportParamFrame extends DiagramReportParamFrame {
    /**
     * Periods that setPeriodFieldOptions removes from the lookup options.
     */
    protected static final List<TemporalPeriod> CURRENT_TEMPORAL_PERIOD =
            Arrays.asList(TemporalPeriod.THIS_DAY, TemporalPeriod.THIS_WEEK, TemporalPeriod.THIS_MONTH, TemporalPeriod.THIS_YEAR);

    @Inject
    protected LookupField<TemporalPeriod> periodLookup;
    @Inject
    protected LookupPickerField<Organization> organizationLookup;
    @Inject
    protected DateField<Date> fromField;
    @Inject
    protected DateField<Date> toField;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DataService dataService;
    @Inject
    protected Configuration configuration;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        setPeriodFieldOptions();

        // remove 'Edit' action with open-editor operation
        organizationLookup.removeAction("open");

        // if lookup field is not a search picker disabled "lookup" action
        if (!(organizationLookup instanceof SearchPickerFieldAdapter)) {
            organizationLookup.removeAction("lookup");
        } else {
            // A search picker keeps its lookup action and also gets a clear action.
            organizationLookup.addClearAction();
        }

        // One flag holder shared by the three listeners below. Without it, a period choice would
        // write the dates, and their listeners would then reset the period to null.
        final ListenerDisabler disabler = new ListenerDisabler();

        // temporal period -> "from-to" period
        periodLookup.addValueChangeListener(e -> {
            if (disabler.isPeriodListenerEnabled()) {
                // Date listeners are off while both dates are written, so they neither clear the
                // period just chosen nor clamp the new range.
                disabler.disableDateListener();
                if (e.getValue() != null) {
                    fromField.setValue(getPeriodStart(e.getValue()));
                    toField.setValue(timeSource.currentTimestamp());
                } else {
                    fromField.setValue(null);
                    toField.setValue(null);
                }
                disabler.enableDateListener();
            }
        });

        fromField.addValueChangeListener(e -> {
            if (disabler.isDateListenerEnabled()) {
                // A manual date edit clears the period, with the period listener off so that
                // clearing does not blank the dates.
                disabler.disablePeriodListener();
                periodLookup.setValue(null);
                disabler.enablePeriodListener();

                if (e.getValue() != null) {
                    // Make current date as restriction only if "To" field is empty.
                    // Due to issues with time range, we should treat the case when "To" field is set to current date
                    // as the case when this filed is empty.

                    Date toDate = toField.getValue();
                    Date upperBound = timeSource.currentTimestamp();
                    // The upper bound is the earlier of now and the To date. Example: with To five
                    // days ago and From set to two days ago, From is reset to the To date. That
                    // reset fires this listener again, which stops because From now equals the
                    // bound.
                    if (toDate != null && toDate.compareTo(upperBound) < 0) {
                        upperBound = toDate;
                    }
                    Date fromDate = e.getValue();
                    if (fromDate.compareTo(upperBound) > 0) {
                        fromField.setValue(upperBound);
                    }
                }
            }
        });

        toField.addValueChangeListener(e -> {
            if (disabler.isDateListenerEnabled()) {
                disabler.disablePeriodListener();
                periodLookup.setValue(null);
                disabler.enablePeriodListener();

                // To is pulled up to From when it lies earlier. For example, From on day 10 and To
                // typed as day 8 sets To to day 10, and the listener that fires again finds them
                // equal. To is not capped at now here.
                if (e.getValue() != null && fromField.getValue() != null) {
                    Date fromDate = fromField.getValue();
                    Date toDate = e.getValue();
                    if (toDate.compareTo(fromDate) < 0) {
                        toField.setValue(fromDate);
                    }
                }
            }
        });

        // A single existing organization is preselected. With several, the configured default is
        // used if set; otherwise the field stays empty.
        Organization defaultOrganization = configuration.getConfig(DefaultEntityConfig.class).getOrganizationDefault();

        LoadContext<Organization> loadContext = new LoadContext<>(Organization.class).setView(
                "_local");
        loadContext.setQueryString("select o from df$Organization o");
        List<Organization> organizations = dataService.loadList(loadContext);

        if (organizations.size() == 1) {
            organizationLookup.setValue(organizations.get(0));
        } else if (defaultOrganization != null) {
            organizationLookup.setValue(defaultOrganization);
        }

        getDsContext().refresh();
    }

    protected void setPeriodFieldOptions() {
        // Offers every TemporalPeriod constant except the four in CURRENT_TEMPORAL_PERIOD.
        List<TemporalPeriod> temporalPeriods = new ArrayList<>(Arrays.asList(TemporalPeriod.values()));
        temporalPeriods.removeAll(CURRENT_TEMPORAL_PERIOD);
        periodLookup.setOptionsList(temporalPeriods);
    }

    @Override
    public Map<String, Object> getReportParams() {
        // Dates and organization are passed as they stand, so any of them may be null.
        Map<String, Object> params = new HashMap<>();
        params.put("from", fromField.getValue());
        params.put("to", toField.getValue());
        ThesisScreenParameters.ORGANIZATION.set(params, organizationLookup.getValue());

        return params;
    }

    /**
     * Totals the "count" of every dataProvider entry and makes it the chart's only title,
     * replacing any titles present. It then sets fixed label, margin, credits and legend-width
     * values.
     */
    @Override
    protected String modifyJson(String chartJson) {
        Gson gson = new Gson();
        Map chart = gson.fromJson(chartJson, Map.class);

        Integer docsCount = 0;
        List<Map<String, Object>> dataProvider = (List<Map<String, Object>>) chart.get("dataProvider");
        for (Map<String, Object> data : dataProvider) {
            // Gson parses JSON numbers into Double, hence the cast. intValue truncates each count,
            // so counts of 3.0 and 5.0 give a title ending in " 8".
            docsCount += ((Double) data.get("count")).intValue();
        }

        List<Map<String, Object>> titles = new ArrayList<>();
        Map<String, Object> title = new HashMap<>();
        title.put("text", messages.getMessage(DiagramReportsWindow.class, "allDocs") + " " + docsCount);
        titles.add(title);
        chart.put("titles", titles);
        chart.put("maxLabelWidth", 120);
        chart.put("marginTop", 0);
        chart.put("marginBottom", 0);
        chart.put("creditsPosition", "bottom-right");
        chart.put("thousandsSeparator", "");
        chart.put("labelRadius", 50);

        Map<String, Object> legend = (Map<String, Object>) chart.get("legend");
        legend.put("valueWidth", 50);

        return gson.toJson(chart);
    }

    /**
     * Counts back from now in the default time zone. For a Wednesday at 14:30, DAY gives that
     * Wednesday at 00:00, MONTH the first of the month and YEAR the first of January. Any other
     * constant hits the default branch and returns the current timestamp unchanged.
     */
    protected Date getPeriodStart(TemporalPeriod period) {
        Calendar periodStart = Calendar.getInstance();
        periodStart.setTime(timeSource.currentTimestamp());

        switch (period) {
            case DAY:
                periodStart = DateUtils.truncate(periodStart, Calendar.DATE);
                break;
            case WEEK:
                periodStart = DateUtils.truncate(periodStart, Calendar.DATE);
                // After truncating to midnight, the day of week is moved to the locale's first
                // day, giving Monday 00:00 of the same week when weeks start on Monday.
                periodStart.set(Calendar.DAY_OF_WEEK, periodStart.getFirstDayOfWeek());
                break;
            case MONTH:
                periodStart = DateUtils.truncate(periodStart, Calendar.MONTH);
                break;
            case YEAR:
                periodStart = DateUtils.truncate(periodStart, Calendar.YEAR);
                break;
            default:
                break;
        }

        return periodStart.getTime();
    }

    /**
     * Two flags, both true at the start. Each listener checks its own flag and only switches the
     * other one off and back on around its writes.
     */
    private static class ListenerDisabler {
        boolean dateListenerEnabled = true;
        boolean periodListenerEnabled = true;

        protected boolean isDateListenerEnabled() {
            return dateListenerEnabled;
        }

        protected boolean isPeriodListenerEnabled() {
            return periodListenerEnabled;
        }

        protected void enableDateListener() {
            dateListenerEnabled = true;
        }

        protected void disableDateListener() {
            dateListenerEnabled = false;
        }

        protected void enablePeriodListener() {
            periodListenerEnabled = true;
        }

        protected void disablePeriodListener() {
            periodListenerEnabled = false;
        }
    }
}
