/* Stand-in for the framework's Vaadin web tier (the time field), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.TimeField;
import com.telsaria.cuba.web.widgets.CubaTimeField;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/** A time of day over the Vaadin time field; the value is a Date of today at that time. */
public class WebTimeField<V> extends WebAbstractField<CubaTimeField, V> implements TimeField<V> {

    public WebTimeField() {
        component = new CubaTimeField();
        component.addValueChangeListener(e -> {
            if (!updatingInstance) {
                setValueFromPresentation(toModel(e.getValue()));
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected V toModel(LocalTime time) {
        return time == null ? null
                : (V) Date.from(time.atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    protected void setValueToPresentation(V value) {
        component.setValue(value instanceof Date
                ? ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalTime().withNano(0) : null);
    }

    @Override
    public void setShowSeconds(boolean showSeconds) {
        component.setShowSeconds(showSeconds);
    }
}
