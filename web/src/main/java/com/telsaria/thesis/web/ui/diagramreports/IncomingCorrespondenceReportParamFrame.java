/*
 * Builds the parameter frame for the incoming-correspondence diagram report. It adds a read-only
 * picker for several correspondents and limits the period choice to current periods. It
 * post-processes the chart JSON so the chart shows a document total. init runs the parent setup
 * and then builds the picker: a text field, a clear button and a lookup button placed into the
 * injected senderBox. The lookup button opens a dialog that edits the shared values map
 * (correspondent key to caption); a commit copies the result back into values, the frame's List
 * value and the field caption. getReportParams later sends the keys of values as the
 * "correspondent" parameter.
 */
package com.telsaria.thesis.web.ui.diagramreports;

import com.google.gson.Gson;
import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.entity.Correspondent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.DateUtils;

public class IncomingCorrespondenceReportParamFrame extends DocOfficeReportParamFrame implements HasValue<List> {

    @Inject
    protected BoxLayout senderBox;

    protected TextField field;
    protected Button pickerButton;
    protected Button clearButton;
    protected MetaClass metaClass;
    protected CollectionDatasource collectionDatasource;
    protected List<String> runtimeEnum;
    protected List listValue;
    /**
     * Insertion order is kept so the comma-joined caption and the parameter list follow the order
     * the dialog returned.
     */
    protected Map<Object, String> values = new LinkedHashMap<>();
    protected BoxLayout composition;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Runs after super.init so the picker is built only once the parent frame's setup has
        // finished.
        createCustomPicker();
    }

    protected void createCustomPicker() {
        ComponentsFactory componentsFactory = AppBeans.get(ComponentsFactory.class);
        final WindowManager windowManager = AppBeans.get(WindowManagerProvider.class).get();
        final WindowConfig windowConfig = AppBeans.get(WindowConfig.class);

        field = (TextField) componentsFactory.createComponent(TextField.NAME);
        field.setEditable(false);
        field.setWidth("100%");

        pickerButton = componentsFactory.createComponent(Button.class);
        pickerButton.setAction(new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                // A new Correspondent datasource is built and loaded on every click, so the dialog
                // always lists current correspondents rather than a cached set.
                final WindowInfo windowInfo = windowConfig.getWindowInfo("inListParamEditor");
                Map<String, Object> params = new HashMap<>();
                params.put("values", values);
                params.put("collectionDatasource", initSenderPickerDs());
                params.put("metaClass", metaClass);
                params.put("runtimeEnum", runtimeEnum);
                params.put("itemClass", Correspondent.class);

                final ThesisInListParamEditor editor = (ThesisInListParamEditor)
                        windowManager.openWindow(windowInfo, WindowManager.OpenType.DIALOG, params);
                // Only a "commit" close applies the edited values; any other close leaves values
                // unchanged. Focus goes back to the field in every case.
                editor.addCloseListener(actionId -> {
                    if ("commit".equals(actionId)) {
                        setValuesToPicker(editor.getValues());
                    }
                    field.requestFocus();
                });
            }

            @Override
            public String getIcon() {
                return "components/pickerfield/images/lookup-btn.png";
            }
        });

        clearButton = componentsFactory.createComponent(Button.class);
        clearButton.setAction(new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                // Setting the frame value to null fires a change event if a list was set, and
                // clearing values makes getReportParams send an empty list.
                IncomingCorrespondenceReportParamFrame.this.setValue(null);
                IncomingCorrespondenceReportParamFrame.this.values.clear();
                // The field is read-only, so it is made editable just long enough to change its
                // text and then locked again.
                field.setEditable(true);
                field.setValue(null);
                field.setEditable(false);
            }

            @Override
            public String getIcon() {
                return "components/pickerfield/images/clear-btn.png";
            }
        });

        composition = (BoxLayout) componentsFactory.createComponent(HBoxLayout.class);
        composition.add(field);
        composition.add(clearButton);
        composition.add(pickerButton);
        // The field takes all width the two buttons leave inside the fixed 300px row.
        composition.expand(field);
        composition.setWidth("300px");
        composition.setStyleName("theisis-composition-pickerfield");

        senderBox.add(composition);
    }

    /**
     * Replaces values with the dialog's map. An empty map yields a null frame value rather than an
     * empty list, so listeners see "nothing selected" as null. The caption joins the map's
     * captions with commas: {id1:"Alpha", id2:"Beta"} gives "Alpha,Beta", and an empty map gives
     * "".
     */
    protected void setValuesToPicker(Map<Object, String> valuesMap) {
        values = valuesMap;
        if (valuesMap.isEmpty()) {
            setValue(null);
        } else {
            setValue(new ArrayList<>(valuesMap.keySet()));
        }
        String caption = new StrBuilder().appendWithSeparators(valuesMap.values(), ",").toString();
        field.setEditable(true);
        field.setValue(caption);
        field.setEditable(false);
    }

    protected CollectionDatasource<Correspondent, UUID> initSenderPickerDs() {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        CollectionDatasource<Correspondent, UUID> collectionDatasource = new DsBuilder()
                .setMetaClass(metadata.getClass(Correspondent.class))
                .setViewName(View.MINIMAL)
                .buildCollectionDatasource();
        // Refreshed at once so the dialog receives a datasource that already holds data, loaded
        // with the minimal view.
        collectionDatasource.refresh();
        return collectionDatasource;
    }

    @Override
    protected void setPeriodFieldOptions() {
        // Only the parent's CURRENT_TEMPORAL_PERIOD options are offered, which getPeriodStart
        // below turns into dates.
        periodLookup.setOptionsList(CURRENT_TEMPORAL_PERIOD);
    }

    @Override
    public Map<String, Object> getReportParams() {
        Map<String, Object> reportParams = super.getReportParams();
        // Built from the keys of values, not from getValue, so after a clear it is an empty list
        // rather than null.
        reportParams.put("correspondent", new ArrayList<>(values.keySet()));

        return reportParams;
    }

    @Override
    protected String modifyJson(String chartJson) {
        Gson gson = new Gson();
        // Gson reads untyped JSON numbers as Double, which is why docsAmount is cast to Double
        // below.
        Map chart = gson.fromJson(chartJson, Map.class);

        Map<String, Object> category = (Map<String, Object>) chart.get("categoryAxis");
        String sender = messages.getMessage(DiagramReportsWindow.class, "sender");
        category.put("title", sender);

        List<Map> valueAxes = (List<Map>) chart.get("valueAxes");
        // Only the first value axis is changed; it is forced to whole numbers starting at zero.
        Map valueAxis = valueAxes.get(0);
        valueAxis.put("integersOnly", true);
        valueAxis.put("minimum", 0);

        Integer docsCount = 0;
        List<Map<String, Object>> dataProvider = (List<Map<String, Object>>) chart.get("dataProvider");
        // Sums docsAmount over all data points, e.g. 3.0 and 2.0 give 5, so the title reads the
        // "allDocs" message followed by " 5". An empty dataProvider gives 0.
        for (Map<String, Object> data : dataProvider) {
            docsCount += ((Double) data.get("docsAmount")).intValue();
        }

        Map<String, Object> title = new HashMap<>();
        title.put("text", messages.getMessage(DiagramReportsWindow.class, "allDocs") + " " + docsCount);

        List<Map<String, Object>> titles = new ArrayList<>();
        titles.add(title);
        chart.put("titles", titles);

        chart.put("maxLabelWidth", 120);
        chart.put("marginTop", 20);
        chart.put("marginBottom", 0);

        List<Map> graphs = (List<Map>) chart.get("graphs");
        Map graph = graphs.get(0);
        String docsAmount = messages.getMessage(DiagramReportsWindow.class, "docsAmount");
        // [[value]] and [[perc]] stay literal so the chart fills in each point's value and
        // percentage.
        graph.put("balloonText", docsAmount + " : [[value]] ([[perc]]%)");

        return gson.toJson(chart);
    }

    @Override
    protected Date getPeriodStart(TemporalPeriod period) {
        // Starts from the time source's current timestamp. Periods not listed in the switch fall
        // to default and return that instant unchanged.
        Calendar periodStart = Calendar.getInstance();
        periodStart.setTime(timeSource.currentTimestamp());

        switch (period) {
            case THIS_DAY:
                periodStart = DateUtils.truncate(
                        periodStart, Calendar.DATE);
                break;
            case THIS_WEEK:
                periodStart = DateUtils.truncate(
                        periodStart, Calendar.DATE);
                // After cutting to midnight, moves to the calendar's first day of the week within
                // the same week. With a Monday start, Wednesday 14:30 becomes Monday 00:00.
                periodStart.set(Calendar.DAY_OF_WEEK, periodStart.getFirstDayOfWeek());
                break;
            case THIS_MONTH:
                // Truncating to MONTH gives the first day of the month at 00:00; truncating to
                // YEAR gives 1 January at 00:00.
                periodStart = DateUtils.truncate(
                        periodStart, Calendar.MONTH);
                break;
            case THIS_YEAR:
                periodStart = DateUtils.truncate(
                        periodStart, Calendar.YEAR);
                break;
            default:
        }

        return periodStart.getTime();
    }

    //region HasValue<List>
    @Nullable
    @Override
    public List getValue() {
        return listValue;
    }

    @Override
    public void setValue(@Nullable List value) {
        // ObjectUtils.equals treats two nulls as equal, so repeated clears fire no event. The
        // event is fired before listValue is assigned, so a listener calling getValue still sees
        // the old list.
        if (!ObjectUtils.equals(this.listValue, value)) {
            fireEvent(ValueChangeEvent.class,
                    new ValueChangeEvent<List>(this, this.listValue, value));

            this.listValue = value;
        }
    }

    @Override
    public Subscription addValueChangeListener(Consumer<ValueChangeEvent<List>> listener) {
        // The event hub is keyed by event class, so the typed listener is cast to a raw Consumer
        // to subscribe it.
        return getEventHub().subscribe(ValueChangeEvent.class, (Consumer) listener);
    }

    @Override
    public void removeValueChangeListener(Consumer<ValueChangeEvent<List>> listener) {
        getEventHub().unsubscribe(ValueChangeEvent.class, (Consumer) listener);
    }
    //endregion
}
