/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.data.ValueSource;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.web.widgets.CubaCssActionsLayout;
import com.telsaria.cuba.web.widgets.CubaTimeField;
import com.vaadin.data.HasValue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date field over a Vaadin date field and a time field in a CSS layout; the value (Date, LocalDate,
 * LocalDateTime, ...) is built from both, down to the resolution.
 */
public class WebDateField<V extends Comparable<V>> extends WebAbstractField<CubaCssActionsLayout, V>
        implements DateField<V> {

    protected com.vaadin.ui.DateField dateField;
    protected CubaTimeField timeField;
    protected Resolution resolution = Resolution.MIN;
    protected ZoneId zoneId;
    protected Datatype datatype;
    protected String dateFormat;
    protected Date rangeStart;
    protected Date rangeEnd;

    public WebDateField() {
        component = new CubaCssActionsLayout();
        component.setPrimaryStyleName("c-datefield-layout");
        dateField = new com.vaadin.ui.DateField();
        // the main pack's date format, unless the descriptor names another
        dateField.setDateFormat(com.telsaria.chile.core.datatypes.Datatypes.getFormatStrings(java.util.Locale.getDefault()).getDateFormat());
        timeField = new CubaTimeField();
        component.addComponents(dateField, timeField);
        dateField.addValueChangeListener(this::componentValueChanged);
        timeField.addValueChangeListener(this::componentValueChanged);
        updateLayout();
    }

    /** A property of the date datatype (a date without its time) is edited without the time field. */
    @Override
    public void setValueSource(ValueSource<V> valueSource) {
        if (valueSource instanceof EntityValueSource && ((EntityValueSource) valueSource).getMetaPropertyPath() != null
                && ((EntityValueSource) valueSource).getMetaPropertyPath().getRange().isDatatype()
                && com.telsaria.chile.core.datatypes.impl.DateDatatype.NAME.equals(
                ((EntityValueSource) valueSource).getMetaPropertyPath().getRange().asDatatype().getName())) {
            setResolution(Resolution.DAY);
        }
        super.setValueSource(valueSource);
    }

    protected void componentValueChanged(HasValue.ValueChangeEvent<?> e) {
        if (!updatingInstance) {
            setValueFromPresentation(constructModelValue());
        }
    }

    /** The value of the date and time shown, as the type of the bound property (or Date). */
    @SuppressWarnings("unchecked")
    protected V constructModelValue() {
        LocalDate dateValue = dateField.getValue();
        if (dateValue == null) {
            return null;
        }
        LocalTime timeValue = timeField.getValue() != null && isTimeShown() ? timeField.getValue() : LocalTime.MIDNIGHT;
        LocalDateTime localDateTime = LocalDateTime.of(dateValue, timeValue);
        ValueSource<V> valueSource = getValueSource();
        if (valueSource instanceof EntityValueSource) {
            Class type = ((EntityValueSource) valueSource).getMetaPropertyPath().getRangeJavaClass();
            return (V) convertFromLocalDateTime(localDateTime, zoneId, type);
        }
        return (V) convertFromLocalDateTime(localDateTime, zoneId, datatype == null ? Date.class : datatype.getJavaClass());
    }

    protected Object convertFromLocalDateTime(LocalDateTime localDateTime, ZoneId zoneId, Class javaType) {
        ZoneId zone = zoneId == null ? ZoneId.systemDefault() : zoneId;
        if (localDateTime == null) {
            return null;
        }
        if (javaType == LocalDate.class) {
            return localDateTime.toLocalDate();
        }
        if (javaType == LocalDateTime.class) {
            return localDateTime;
        }
        if (javaType == OffsetDateTime.class) {
            return localDateTime.atZone(zone).toOffsetDateTime();
        }
        Instant instant = localDateTime.atZone(zone).toInstant();
        if (javaType == java.sql.Date.class) {
            return new java.sql.Date(instant.toEpochMilli());
        }
        if (javaType == java.sql.Timestamp.class) {
            return java.sql.Timestamp.from(instant);
        }
        return Date.from(instant);
    }

    protected LocalDateTime convertToLocalDateTime(Object value) {
        ZoneId zone = zoneId == null ? ZoneId.systemDefault() : zoneId;
        if (value == null) {
            return null;
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).atZoneSameInstant(zone).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        }
        return LocalDateTime.ofInstant(((Date) value).toInstant(), zone);
    }

    @Override
    protected void setValueToPresentation(V value) {
        LocalDateTime localDateTime = convertToLocalDateTime(value);
        dateField.setValue(localDateTime == null ? null : localDateTime.toLocalDate());
        timeField.setValue(localDateTime == null ? null : localDateTime.toLocalTime());
    }

    protected boolean isTimeShown() {
        return resolution.ordinal() < Resolution.DAY.ordinal();
    }

    protected void updateLayout() {
        timeField.setVisible(isTimeShown());
        timeField.setShowSeconds(resolution == Resolution.SEC);
        dateField.setResolution(resolution == Resolution.YEAR ? com.vaadin.shared.ui.datefield.DateResolution.YEAR
                : resolution == Resolution.MONTH ? com.vaadin.shared.ui.datefield.DateResolution.MONTH
                : com.vaadin.shared.ui.datefield.DateResolution.DAY);
    }

    @Override
    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
        updateLayout();
    }

    @Override
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        dateField.setDateFormat(dateFormat);
    }

    @Override
    public TimeZone getTimeZone() {
        return zoneId == null ? null : TimeZone.getTimeZone(zoneId);
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        this.zoneId = timeZone == null ? null : timeZone.toZoneId();
        setValueToPresentation(getValue());
    }

    @Override
    public void setRangeStart(Date value) {
        this.rangeStart = value;
        LocalDateTime start = convertToLocalDateTime(value);
        dateField.setRangeStart(start == null ? null : start.toLocalDate());
    }

    @Override
    public void setRangeEnd(Date value) {
        this.rangeEnd = value;
        LocalDateTime end = convertToLocalDateTime(value);
        dateField.setRangeEnd(end == null ? null : end.toLocalDate());
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        dateField.setReadOnly(!editable);
        timeField.setReadOnly(!editable);
    }

    @Override
    public void focus() {
        dateField.focus();
    }
}
