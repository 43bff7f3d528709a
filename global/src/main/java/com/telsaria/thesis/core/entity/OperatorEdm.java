/*
 * Persists one record per operator connection in TS_OPERATOR_EDM, holding its name, box id and
 * login credentials plus two progress markers, each a timestamp paired with a key string. The
 * post-construct hook seeds both timestamps with the current time. Everything else is plain
 * accessor state with no validation, so a null or empty value passes straight through to its
 * column.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity(name = "ts$OperatorEdm")
@Table(name = "TS_OPERATOR_EDM")
@NamePattern("%s|name")
@EnableRestore
public class OperatorEdm extends StandardEntity {
    static final long serialVersionUID = 2089279811738897670L;

    @Column(name = "NAME")
    protected String name;

    @Column(name = "BOX_ID")
    protected String boxId;

    @Column(name = "LOGIN")
    protected String login;

    @Column(name = "PASSWORD")
    protected String password;

    /**
     * Stored with full date and time precision, and holds the creation time set by postConstruct
     * until the setter replaces it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_INBOUND_DATE")
    protected Date lastInboundDate;

    /**
     * Marked system-level, unlike the fields above, and kept as an opaque string that this entity
     * never reads, parses or checks.
     */
    @SystemLevel
    @Column(name = "AFTER_INDEX_KEY")
    protected String afterIndexKey;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_DOC_EVENT_DATE")
    protected Date lastDocEventDate;

    @SystemLevel
    @Column(name = "LAST_DOC_EVENT_AI_KEY")
    protected String lastDocEventAfterIndexKey;

    /**
     * Both dates come from two separate TimeSource calls, so they can differ by the time between
     * the calls. Calling either setter afterwards replaces the seeded value.
     */
    @PostConstruct
    protected void postConstruct() {
        lastInboundDate = AppBeans.get(TimeSource.class).currentTimestamp();
        lastDocEventDate = AppBeans.get(TimeSource.class).currentTimestamp();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getLastInboundDate() {
        return lastInboundDate;
    }

    public void setLastInboundDate(Date lastInboundDate) {
        this.lastInboundDate = lastInboundDate;
    }

    public String getAfterIndexKey() {
        return afterIndexKey;
    }

    public void setAfterIndexKey(String afterIndexKey) {
        this.afterIndexKey = afterIndexKey;
    }

    public Date getLastDocEventDate() {
        return lastDocEventDate;
    }

    public void setLastDocEventDate(Date lastDocEventDate) {
        this.lastDocEventDate = lastDocEventDate;
    }

    public String getLastDocEventAfterIndexKey() {
        return lastDocEventAfterIndexKey;
    }

    public void setLastDocEventAfterIndexKey(String lastDocEventAfterIndexKey) {
        this.lastDocEventAfterIndexKey = lastDocEventAfterIndexKey;
    }
}
