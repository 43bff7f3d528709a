package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;

/**
 * One row of a card's access list, built in memory: the user and why he has access (his card
 * role, or the card ACL entry, described in words). Only rows from an ACL entry can be changed
 * or removed (modifiable).
 */
@MetaClass(name = "df$SecurityItem")
@NamePattern("%s|user")
@SystemLevel
public class SecurityItem extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 2934771840262451734L;

    @MetaProperty
    protected User user;

    @MetaProperty
    protected CardRole cardRole;

    @MetaProperty
    protected CardAcl cardAcl;

    @MetaProperty
    protected String description;

    /**
     * The user who granted the access (the creator of the card role or ACL entry).
     */
    @MetaProperty
    protected User creator;

    @MetaProperty
    protected Boolean modifiable = false;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CardRole getCardRole() {
        return cardRole;
    }

    public void setCardRole(CardRole cardRole) {
        this.cardRole = cardRole;
    }

    public CardAcl getCardAcl() {
        return cardAcl;
    }

    public void setCardAcl(CardAcl cardAcl) {
        this.cardAcl = cardAcl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public Boolean getModifiable() {
        return modifiable;
    }

    public void setModifiable(Boolean modifiable) {
        this.modifiable = modifiable;
    }
}
