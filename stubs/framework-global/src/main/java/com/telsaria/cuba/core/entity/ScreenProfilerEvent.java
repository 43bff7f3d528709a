/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** One measured opening of a screen by a profiled user: the screen id, when, and its client, server and network times (ms). */
@Entity(name = "sys$ScreenProfilerEvent")
@Table(name = "SYS_SCREEN_PROFILER_EVENT")
public class ScreenProfilerEvent extends BaseUuidEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "SCREEN", length = 255)
    protected String screen;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVENT_TS")
    protected Date eventTs;

    @Column(name = "CLIENT_TIME")
    protected Integer clientTime;

    @Column(name = "SERVER_TIME")
    protected Integer serverTime;

    @Column(name = "NETWORK_TIME")
    protected Integer networkTime;

    @Column(name = "TOTAL_TIME")
    protected Integer totalTime;

    public String getScreen() {
        return _persistence_get_screen();
    }

    public void setScreen(String screen) {
        String __prev = this.screen;
        _persistence_set_screen(screen);
        if (!InstanceUtils.propertyValueEquals(__prev, screen)) {
            propertyChanged("screen", __prev, screen);
        }
    }

    public User getUser() {
        return _persistence_get_user();
    }

    public void setUser(User user) {
        User __prev = this.user;
        _persistence_set_user(user);
        if (!InstanceUtils.propertyValueEquals(__prev, user)) {
            propertyChanged("user", __prev, user);
        }
    }

    public Date getEventTs() {
        return _persistence_get_eventTs();
    }

    public void setEventTs(Date eventTs) {
        Date __prev = this.eventTs;
        _persistence_set_eventTs(eventTs);
        if (!InstanceUtils.propertyValueEquals(__prev, eventTs)) {
            propertyChanged("eventTs", __prev, eventTs);
        }
    }

    public Integer getClientTime() {
        return _persistence_get_clientTime();
    }

    public void setClientTime(Integer clientTime) {
        Integer __prev = this.clientTime;
        _persistence_set_clientTime(clientTime);
        if (!InstanceUtils.propertyValueEquals(__prev, clientTime)) {
            propertyChanged("clientTime", __prev, clientTime);
        }
    }

    public Integer getServerTime() {
        return _persistence_get_serverTime();
    }

    public void setServerTime(Integer serverTime) {
        Integer __prev = this.serverTime;
        _persistence_set_serverTime(serverTime);
        if (!InstanceUtils.propertyValueEquals(__prev, serverTime)) {
            propertyChanged("serverTime", __prev, serverTime);
        }
    }

    public Integer getNetworkTime() {
        return _persistence_get_networkTime();
    }

    public void setNetworkTime(Integer networkTime) {
        Integer __prev = this.networkTime;
        _persistence_set_networkTime(networkTime);
        if (!InstanceUtils.propertyValueEquals(__prev, networkTime)) {
            propertyChanged("networkTime", __prev, networkTime);
        }
    }

    public Integer getTotalTime() {
        return _persistence_get_totalTime();
    }

    public void setTotalTime(Integer totalTime) {
        Integer __prev = this.totalTime;
        _persistence_set_totalTime(totalTime);
        if (!InstanceUtils.propertyValueEquals(__prev, totalTime)) {
            propertyChanged("totalTime", __prev, totalTime);
        }
    }

    protected String _persistence_get_screen() {
        _persistence_checkFetched("screen");
        return this.screen;
    }

    protected void _persistence_set_screen(String screen) {
        _persistence_checkFetchedForSet("screen");
        _persistence_propertyChange("screen", this.screen, screen);
        this.screen = screen;
    }

    protected User _persistence_get_user() {
        _persistence_checkFetched("user");
        return this.user;
    }

    protected void _persistence_set_user(User user) {
        _persistence_checkFetchedForSet("user");
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
    }

    protected Date _persistence_get_eventTs() {
        _persistence_checkFetched("eventTs");
        return this.eventTs;
    }

    protected void _persistence_set_eventTs(Date eventTs) {
        _persistence_checkFetchedForSet("eventTs");
        _persistence_propertyChange("eventTs", this.eventTs, eventTs);
        this.eventTs = eventTs;
    }

    protected Integer _persistence_get_clientTime() {
        _persistence_checkFetched("clientTime");
        return this.clientTime;
    }

    protected void _persistence_set_clientTime(Integer clientTime) {
        _persistence_checkFetchedForSet("clientTime");
        _persistence_propertyChange("clientTime", this.clientTime, clientTime);
        this.clientTime = clientTime;
    }

    protected Integer _persistence_get_serverTime() {
        _persistence_checkFetched("serverTime");
        return this.serverTime;
    }

    protected void _persistence_set_serverTime(Integer serverTime) {
        _persistence_checkFetchedForSet("serverTime");
        _persistence_propertyChange("serverTime", this.serverTime, serverTime);
        this.serverTime = serverTime;
    }

    protected Integer _persistence_get_networkTime() {
        _persistence_checkFetched("networkTime");
        return this.networkTime;
    }

    protected void _persistence_set_networkTime(Integer networkTime) {
        _persistence_checkFetchedForSet("networkTime");
        _persistence_propertyChange("networkTime", this.networkTime, networkTime);
        this.networkTime = networkTime;
    }

    protected Integer _persistence_get_totalTime() {
        _persistence_checkFetched("totalTime");
        return this.totalTime;
    }

    protected void _persistence_set_totalTime(Integer totalTime) {
        _persistence_checkFetchedForSet("totalTime");
        _persistence_propertyChange("totalTime", this.totalTime, totalTime);
        this.totalTime = totalTime;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "screen": return screen;
            case "user": return user;
            case "eventTs": return eventTs;
            case "clientTime": return clientTime;
            case "serverTime": return serverTime;
            case "networkTime": return networkTime;
            case "totalTime": return totalTime;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "screen": screen = (String) value; return;
            case "user": user = (User) value; return;
            case "eventTs": eventTs = (Date) value; return;
            case "clientTime": clientTime = (Integer) value; return;
            case "serverTime": serverTime = (Integer) value; return;
            case "networkTime": networkTime = (Integer) value; return;
            case "totalTime": totalTime = (Integer) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
