/* Stand-in for the framework (workflow entities), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A row of the work calendar: a working interval of a day of the week, or of a particular day (an exception to the week). */
@Entity(name = "wf$Calendar")
@Table(name = "WF_CALENDAR")
public class WorkCalendarEntity extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DAY")
    protected Date day;

    @Column(name = "DAY_OF_WEEK")
    protected Integer dayOfWeek;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_TIME")
    protected Date start;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_TIME")
    protected Date end;

    @Column(name = "COMMENT")
    protected String comment;

    public Date getDay() {
        return _persistence_get_day();
    }

    public void setDay(Date day) {
        Date __prev = this.day;
        _persistence_set_day(day);
        if (!InstanceUtils.propertyValueEquals(__prev, day)) {
            propertyChanged("day", __prev, day);
        }
    }

    public Integer getDayOfWeek() {
        return _persistence_get_dayOfWeek();
    }

    public void setDayOfWeek(Integer dayOfWeek) {
        Integer __prev = this.dayOfWeek;
        _persistence_set_dayOfWeek(dayOfWeek);
        if (!InstanceUtils.propertyValueEquals(__prev, dayOfWeek)) {
            propertyChanged("dayOfWeek", __prev, dayOfWeek);
        }
    }

    public Date getStart() {
        return _persistence_get_start();
    }

    public void setStart(Date start) {
        Date __prev = this.start;
        _persistence_set_start(start);
        if (!InstanceUtils.propertyValueEquals(__prev, start)) {
            propertyChanged("start", __prev, start);
        }
    }

    public Date getEnd() {
        return _persistence_get_end();
    }

    public void setEnd(Date end) {
        Date __prev = this.end;
        _persistence_set_end(end);
        if (!InstanceUtils.propertyValueEquals(__prev, end)) {
            propertyChanged("end", __prev, end);
        }
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    public void setComment(String comment) {
        String __prev = this.comment;
        _persistence_set_comment(comment);
        if (!InstanceUtils.propertyValueEquals(__prev, comment)) {
            propertyChanged("comment", __prev, comment);
        }
    }

    protected Date _persistence_get_day() {
        _persistence_checkFetched("day");
        return this.day;
    }

    protected void _persistence_set_day(Date day) {
        _persistence_checkFetchedForSet("day");
        _persistence_propertyChange("day", this.day, day);
        this.day = day;
    }

    protected Integer _persistence_get_dayOfWeek() {
        _persistence_checkFetched("dayOfWeek");
        return this.dayOfWeek;
    }

    protected void _persistence_set_dayOfWeek(Integer dayOfWeek) {
        _persistence_checkFetchedForSet("dayOfWeek");
        _persistence_propertyChange("dayOfWeek", this.dayOfWeek, dayOfWeek);
        this.dayOfWeek = dayOfWeek;
    }

    protected Date _persistence_get_start() {
        _persistence_checkFetched("start");
        return this.start;
    }

    protected void _persistence_set_start(Date start) {
        _persistence_checkFetchedForSet("start");
        _persistence_propertyChange("start", this.start, start);
        this.start = start;
    }

    protected Date _persistence_get_end() {
        _persistence_checkFetched("end");
        return this.end;
    }

    protected void _persistence_set_end(Date end) {
        _persistence_checkFetchedForSet("end");
        _persistence_propertyChange("end", this.end, end);
        this.end = end;
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return this.comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "day": return day;
            case "dayOfWeek": return dayOfWeek;
            case "start": return start;
            case "end": return end;
            case "comment": return comment;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "day": day = (Date) value; return;
            case "dayOfWeek": dayOfWeek = (Integer) value; return;
            case "start": start = (Date) value; return;
            case "end": end = (Date) value; return;
            case "comment": comment = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
