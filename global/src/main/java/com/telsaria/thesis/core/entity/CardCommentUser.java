/*
 * Persistent join entity in table WF_CARD_COMMENT_USER that ties one TsCardComment to one User and
 * records whether that user has read the comment. Both references are many-to-one links, so many
 * rows can point at the same comment or the same user.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "wf$CardCommentUser")
@Table(name = "WF_CARD_COMMENT_USER")
public class CardCommentUser extends StandardEntity {
    static final long serialVersionUID = 5509148473640147206L;

    /**
     * Lazy fetch loads the comment only when this getter is used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_COMMENT_ID")
    protected TsCardComment cardComment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * Starts as false on each new instance, so a row saved without calling setIsRead is stored as
     * unread; being a Boolean, it can still be set to null.
     */
    @Column(name = "IS_READ")
    protected Boolean isRead = false;

    public TsCardComment getCardComment() {
        return cardComment;
    }

    public void setCardComment(TsCardComment cardComment) {
        this.cardComment = cardComment;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean read) {
        isRead = read;
    }
}
