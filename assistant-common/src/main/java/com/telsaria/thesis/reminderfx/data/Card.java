/*
 * Plain data holder that JAXB writes to and reads from XML. With XmlAccessType.NONE only the
 * fields carrying @XmlElement are stored, so getCommingDateDate, which has no field, is never
 * written. Loading from the server fills the text fields, while isNew, overdue, quickNotified and
 * removedFromNotification track what the list has done with the notification and survive a save
 * and reload. equals and hashCode use only id, so list lookups and removals match a reloaded
 * record to the fresh one from the server by id alone.
 */
package com.telsaria.thesis.reminderfx.data;

import com.telsaria.thesis.reminderfx.utils.FormatterHelper;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One notification about a card, as the server's GetInfo answers it and as the list keeps it in
 * allNotification.xml. Two records are the same notification when their ids are equal.
 */
@XmlRootElement(name = "card")
@XmlAccessorType(XmlAccessType.NONE)
public class Card {

    /**
     * The only field equals and hashCode read; every record with a null id equals every other such
     * record.
     */
    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "cardId")
    private String cardId;
    @XmlElement(name = "url")
    private String url;
    /**
     * When loaded from GetInfo it holds the card's own description, as WriterControllerTest
     * expects ("Invoice 7"), while description takes the notification's text.
     */
    @XmlElement(name = "theme")
    private String theme;
    @XmlElement(name = "description")
    private String description;
    @XmlElement(name = "activity")
    private String activity;
    /**
     * Formatted as "dd.MM.yyyy HH:mm" by FormatterHelper.formatDate.
     */
    @XmlElement(name = "comingDate")
    private String comingDate;
    @XmlElement(name = "finishDatePlan")
    private String finishDatePlan;
    @XmlElement(name = "stateMsg")
    private String stateMsg;
    @XmlElement(name = "commentMsg")
    private String commentMsg;
    @XmlElement(name = "statusNum")
    private String statusNum;
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "userLogin")
    private String userLogin;
    @XmlElement(name = "userName")
    private String userName;
    /**
     * A notification is new until the user has seen it.
     */
    @XmlElement(name = "new")
    private Boolean isNew = Boolean.TRUE;
    /**
     * A Boolean that stays null when never set and reads back as null, so isOverdue() can return
     * null.
     */
    @XmlElement(name = "overdue")
    private Boolean overdue;
    /**
     * Primitive, so an absent element reads back as false.
     */
    @XmlElement(name = "quickNotified")
    private boolean quickNotified;
    /**
     * Set on a record the user removed; WriterControllerTest shows that a saved record with this
     * flag and id n-1 keeps n-1 out of the loaded list.
     */
    @XmlElement(name = "removedFromNotification")
    private boolean removedFromNotification;

    /**
     * JAXB needs this no-argument constructor to create records when reading.
     */
    public Card() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getComingDate() {
        return comingDate;
    }

    public void setComingDate(String comingDate) {
        this.comingDate = comingDate;
    }

    /**
     * The coming date in milliseconds, for sorting; 0 when it is not set or cannot be read.
     */
    public long getCommingDateDate() {
        if (comingDate == null || comingDate.isEmpty()) {
            return 0;
        }
        Date date = FormatterHelper.formatStringToDate(comingDate);
        // XmlHelperTest checks that "05.03.2024 14:07" read back gives the same milliseconds as
        // formatStringToDate gives for that text.
        return date == null ? 0 : date.getTime();
    }

    public String getFinishDatePlan() {
        return finishDatePlan;
    }

    public void setFinishDatePlan(String finishDatePlan) {
        this.finishDatePlan = finishDatePlan;
    }

    public String getStateMsg() {
        return stateMsg;
    }

    public void setStateMsg(String stateMsg) {
        this.stateMsg = stateMsg;
    }

    public String getCommentMsg() {
        return commentMsg;
    }

    public void setCommentMsg(String commentMsg) {
        this.commentMsg = commentMsg;
    }

    public String getStatusNum() {
        return statusNum;
    }

    public void setStatusNum(String statusNum) {
        this.statusNum = statusNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the boxed field, so it is null only after setNew(null); a fresh record answers TRUE.
     */
    public Boolean isNew() {
        return isNew;
    }

    public void setNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public Boolean isOverdue() {
        return overdue;
    }

    public void setOverdue(Boolean overdue) {
        this.overdue = overdue;
    }

    public boolean isQuickNotified() {
        return quickNotified;
    }

    public void setQuickNotified(boolean quickNotified) {
        this.quickNotified = quickNotified;
    }

    public boolean isRemovedFromNotification() {
        return removedFromNotification;
    }

    public void setRemovedFromNotification(boolean removedFromNotification) {
        this.removedFromNotification = removedFromNotification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Card)) return false;
        Card card = (Card) o;
        // Null-safe comparison of ids; other fields such as isNew or theme take no part.
        return id != null ? id.equals(card.id) : card.id == null;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
