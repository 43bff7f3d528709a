/*
 * Persistent access-entry entity mapped to table TS_CARD_ACL. It holds lazily loaded links to a
 * card, a template, another entry used as its base, a card role, a user, an organization and a
 * department, along with a numeric code, a global flag and a description. Each setter reports a
 * change only when the stored value actually differs. The code drives the behaviour: it picks a
 * message key, which is localized into a type description, and decides whether the entry is
 * modifiable or matches the parent-card or package-doc checks. isEqualsCardAcls compares two
 * entries by user, base entry and code only.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Listeners("thesis_CardAclEntityListener")
@SystemLevel
@Table(name = "TS_CARD_ACL")
@Entity(name = "ts$CardAcl")
@PublishEntityChangedEvents
public class CardAcl extends BaseCreatableUuidEntity {

    private static final long serialVersionUID = -3586413259198306262L;

    @JoinColumn(name = "CARD_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Card card;

    @JoinColumn(name = "TEMPLATE_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Card template;

    /**
     * Self-reference to another entry of this type; getCodeAclSuffix reads this entry's card for
     * the parent-card and package-doc codes, so those entries need a non-null base with a loaded
     * card.
     */
    @JoinColumn(name = "BASE_ACL_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected CardAcl baseAcl;

    @JoinColumn(name = "CARD_ROLE_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected CardRole cardRole;

    @Column(name = "ENTITY")
    protected String entity;

    @JoinColumn(name = "USER_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected User user;

    @JoinColumn(name = "ORGANIZATION_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Organization organization;

    /**
     * New instances start with false rather than null, so getGlobal returns a non-null value until
     * setGlobal(null) is called.
     */
    @Column(name = "GLOBAL")
    protected Boolean global = false;

    @Column(name = "DESCRIPTION", length = 1000)
    protected String description;

    /**
     * Mapped to a Correspondent even though the property is named department.
     */
    @JoinColumn(name = "DEPARTMENT_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Correspondent department;

    /**
     * Selects the entry's kind; isEqualsCardAcls, getCodeAclMessage and getCodeAclSuffix use it
     * without a null check, while isModifiable and both isApplicable methods treat null
     * explicitly.
     */
    @Column(name = "CODE")
    protected Integer code;

    public Card getCard() {
        return card;
    }

    /**
     * The old value is read through the getter and the new one is read again after assignment, so
     * an overriding getter decides what gets compared; propertyChanged fires only when
     * InstanceUtils.propertyValueEquals reports a difference, so assigning the same card twice
     * notifies once. Every setter below follows this pattern.
     */
    public void setCard(Card card) {
        Card oldValue = getCard();
        this.card = card;
        card = getCard();
        if (!InstanceUtils.propertyValueEquals(oldValue, card))
            propertyChanged("card", oldValue, card);
    }

    public Card getTemplate() {
        return template;
    }

    public void setTemplate(Card template) {
        Card oldValue = getTemplate();
        this.template = template;
        template = getTemplate();
        if (!InstanceUtils.propertyValueEquals(oldValue, template))
            propertyChanged("template", oldValue, template);
    }

    public CardRole getCardRole() {
        return cardRole;
    }

    public void setCardRole(CardRole cardRole) {
        CardRole oldValue = getCardRole();
        this.cardRole = cardRole;
        cardRole = getCardRole();
        if (!InstanceUtils.propertyValueEquals(oldValue, cardRole))
            propertyChanged("cardRole", oldValue, cardRole);
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        String oldValue = getEntity();
        this.entity = entity;
        entity = getEntity();
        if (!InstanceUtils.propertyValueEquals(oldValue, entity))
            propertyChanged("entity", oldValue, entity);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        User oldValue = getUser();
        this.user = user;
        user = getUser();
        if (!InstanceUtils.propertyValueEquals(oldValue, user))
            propertyChanged("user", oldValue, user);
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        Organization oldValue = getOrganization();
        this.organization = organization;
        organization = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldValue, organization))
            propertyChanged("organization", oldValue, organization);
    }

    public Boolean getGlobal() {
        return global;
    }

    /**
     * Replacing the default false with null counts as a difference, so it is reported as a change.
     */
    public void setGlobal(Boolean global) {
        Boolean oldValue = getGlobal();
        this.global = global;
        global = getGlobal();
        if (!InstanceUtils.propertyValueEquals(oldValue, global))
            propertyChanged("global", oldValue, global);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldValue = getDescription();
        this.description = description;
        description = getDescription();
        if (!InstanceUtils.propertyValueEquals(oldValue, description))
            propertyChanged("description", oldValue, description);
    }

    public Correspondent getDepartment() {
        return department;
    }

    public void setDepartment(Correspondent department) {
        Correspondent oldValue = getDepartment();
        this.department = department;
        department = getDepartment();
        if (!InstanceUtils.propertyValueEquals(oldValue, department))
            propertyChanged("department", oldValue, department);
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        Integer oldValue = getCode();
        this.code = code;
        code = getCode();
        if (!InstanceUtils.propertyValueEquals(oldValue, code))
            propertyChanged("code", oldValue, code);
    }

    public CardAcl getBaseAcl() {
        return baseAcl;
    }

    public void setBaseAcl(CardAcl baseAcl) {
        CardAcl oldValue = getBaseAcl();
        this.baseAcl = baseAcl;
        baseAcl = getBaseAcl();
        if (!InstanceUtils.propertyValueEquals(oldValue, baseAcl))
            propertyChanged("baseAcl", oldValue, baseAcl);
    }

    /**
     * Two nulls are equal and a single null is unequal; otherwise only user, base entry and code
     * are compared, so entries on different cards or roles can still match.
     */
    public static boolean isEqualsCardAcls(CardAcl cardAcl1, CardAcl cardAcl2) {
        if (cardAcl1 == null && cardAcl2 == null)
            return true;

        if (cardAcl1 == null || cardAcl2 == null)
            return false;

        CardAcl baseCardAcl1 = cardAcl1.getBaseAcl();
        CardAcl baseCardAcl2 = cardAcl2.getBaseAcl();

        // The user and code of the first entry are dereferenced directly, so both must be set; the
        // base entries go through Objects.equals, which treats two null bases as equal.
        return cardAcl1.getUser().equals(cardAcl2.getUser()) &&
                Objects.equals(baseCardAcl1, baseCardAcl2) &&
                cardAcl1.getCode().equals(cardAcl2.getCode());
    }

    /**
     * Builds a display label: the localized text for the code's message key, plus ": " and the
     * base card's description when a suffix applies. For example, a parent-card entry whose base
     * card is described as "Contract" yields the localized text followed by ": Contract".
     */
    public String getCardAclTypeDescription() {
        Messages messages = AppBeans.get("cuba_Messages");
        String descriptionKey = getCodeAclMessage();
        // The key is resolved against this entity's class, so the text comes from the message pack
        // next to CardAcl.
        String typeDescription = messages.formatMessage(getClass(), descriptionKey);
        String suffix = getCodeAclSuffix();
        if (suffix != null)
            typeDescription = typeDescription + ": " + suffix;
        return typeDescription;
    }

    public String getCodeAclMessage() {
        // Switching on the Integer unboxes it, so a null code throws a NullPointerException here
        // instead of reaching the default branch.
        switch (this.code) {
            case CardAclCodes.CHAIRMAN:
                return "CardAclCodes.CHAIRMAN";
            case CardAclCodes.SECRETARY:
                return "CardAclCodes.SECRETARY";
            case CardAclCodes.INITIATOR:
                return "CardAclCodes.INITIATOR";
            case CardAclCodes.SECURITY_ACCESS:
                return "CardAclCodes.SECURITY_ACCESS";
            case CardAclCodes.PARENT_CARD_ACCESS:
                return "CardAclCodes.PARENT_CARD_ACCESS";
            case CardAclCodes.OWNER:
                return "CardAclCodes.OWNER";
            case CardAclCodes.ADDRESSEE:
                return "CardAclCodes.ADDRESSEE";
            case CardAclCodes.SENDER:
                return "CardAclCodes.SENDER";
            case CardAclCodes.EXECUTOR:
                return "CardAclCodes.EXECUTOR";
            case CardAclCodes.MEETING_PARTICIPANT:
                return "CardAclCodes.MEETING_PARTICIPANT";
            case CardAclCodes.DOC_SENDER:
                return "CardAclCodes.DOC_SENDER";
            case CardAclCodes.DOC_RECEIVER:
                return "CardAclCodes.DOC_RECEIVER";
            case CardAclCodes.DOC_COPY_RECEIVER:
                return "CardAclCodes.DOC_COPY_RECEIVER";
            case CardAclCodes.EDM_CURATOR:
                return "CardAclCodes.EDM_CURATOR";
            case CardAclCodes.PACKAGE_DOC_ACCESS:
                return "CardAclCodes.PACKAGE_DOC_ACCESS";
            // Codes not listed here produce an empty key rather than an exception.
            default:
                return "";
        }
    }

    // Codes 5 (parent card access) and 15 (package doc access) name the card of the base ACL
    protected String getCodeAclSuffix() {
        // code.equals requires a non-null code, and for the two matching codes both baseAcl and
        // its card must be non-null or the chain throws.
        if (code.equals(CardAclCodes.PARENT_CARD_ACCESS) ||
                code.equals(CardAclCodes.PACKAGE_DOC_ACCESS)) {
            return baseAcl.getCard().getDescription();
        }
        return null;
    }

    /**
     * Only the security-access, addressee, sender and executor codes are modifiable; a null code
     * and every other code return false.
     */
    public boolean isModifiable() {
        if (code == null)
            return false;
        switch (code) {
            case CardAclCodes.SECURITY_ACCESS:
            case CardAclCodes.ADDRESSEE:
            case CardAclCodes.SENDER:
            case CardAclCodes.EXECUTOR:
                return true;
        }
        return false;
    }

    public boolean isApplicableParentCardAccess() {
        // Returns true for a null code and for any code other than parent-card access, so only
        // parent-card entries are excluded.
        return code == null || !code.equals(CardAclCodes.PARENT_CARD_ACCESS);
    }

    public boolean isApplicablePackageDocAccess() {
        // Mirrors the parent-card check for package-doc access: a null code counts as applicable,
        // and only package-doc entries return false.
        return code == null || !code.equals(CardAclCodes.PACKAGE_DOC_ACCESS);
    }
}
