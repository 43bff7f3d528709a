/*
 * Stores two timestamps and a lazily loaded link to a Card for one row of TS_CARD_ADDITIONAL_INFO,
 * and sends every property read and write through persistence hooks. The public getters and
 * setters call the protected _persistence_get_ and _persistence_set_ methods, which check fetch
 * state and report changes to the persistence layer; the public setters then fire propertyChanged
 * when old and new values differ. The card reference lives both in the field and in a value
 * holder, and the card accessors keep the two in step, with the holder read as the authoritative
 * value. Cloning gives the copy its own holder and clears its listener, fetch group, session and
 * primary key.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity(name = "ts$TsCardAdditionalInfo")
@Table(name = "TS_CARD_ADDITIONAL_INFO")
public class TsCardAdditionalInfo extends BaseCreatableUuidEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 4753607122003379065L;

    @Column(name = "LAST_CARD_ROLES_UPDATE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    protected Date lastCardRolesUpdateDate;

    @Column(name = "LAST_ASSIGNMENT_UPDATE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    protected Date lastAssignmentUpdateDate;

    /**
     * Read this through getCard rather than directly, because the field can lag behind
     * _persistence_card_vh until a card accessor copies the holder value back into it.
     */
    @JoinColumn(name = "CARD_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Card card;

    public Date getLastCardRolesUpdateDate() {
        return _persistence_get_lastCardRolesUpdateDate();
    }

    public void setLastCardRolesUpdateDate(Date lastCardRolesUpdateDate) {
        // The old value is read through the getter so the fetch check runs first, and newValue is
        // read back after the write, so the comparison uses what was actually stored rather than
        // the argument.
        Date oldValue = getLastCardRolesUpdateDate();
        _persistence_set_lastCardRolesUpdateDate(lastCardRolesUpdateDate);
        Date newValue = getLastCardRolesUpdateDate();
        // Listeners are notified only when InstanceUtils.propertyValueEquals reports a difference,
        // so writing an equal value again fires no event.
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("lastCardRolesUpdateDate", oldValue, newValue);
        }
    }

    public Date getLastAssignmentUpdateDate() {
        return _persistence_get_lastAssignmentUpdateDate();
    }

    public void setLastAssignmentUpdateDate(Date lastAssignmentUpdateDate) {
        Date oldValue = getLastAssignmentUpdateDate();
        _persistence_set_lastAssignmentUpdateDate(lastAssignmentUpdateDate);
        Date newValue = getLastAssignmentUpdateDate();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("lastAssignmentUpdateDate", oldValue, newValue);
        }
    }

    public Card getCard() {
        return _persistence_get_card();
    }

    public void setCard(Card card) {
        // Reading the old card through getCard refreshes the field from the holder, so the event
        // carries the current card even when the field was stale.
        Card oldValue = getCard();
        _persistence_set_card(card);
        Card newValue = getCard();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("card", oldValue, newValue);
        }
    }

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The holder is cloned so that the copy and the original do not share one holder; with a
        // shared holder, _persistence_set_card on one object would change the card the other
        // reads.
        if (_persistence_card_vh != null) {
            _persistence_card_vh = (WeavedAttributeValueHolderInterface) _persistence_card_vh.clone();
        }
        // The clone drops the original's listener, fetch group, session and primary key, so none
        // of that state carries over to the copy.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject original) {
        // The original argument is ignored and a blank instance is returned.
        TsCardAdditionalInfo cloneObject = new TsCardAdditionalInfo();
        return cloneObject;
    }

    @Override
    public Object _persistence_get(String property) {
        // Unmatched names fall through to the superclass. The card branch returns the raw field
        // without consulting _persistence_card_vh.
        if (property == "lastCardRolesUpdateDate") {
            return TsCardAdditionalInfo.this.lastCardRolesUpdateDate;
        }
        if (property == "lastAssignmentUpdateDate") {
            return TsCardAdditionalInfo.this.lastAssignmentUpdateDate;
        }
        if (property == "card") {
            return TsCardAdditionalInfo.this.card;
        }
        return super._persistence_get(property);
    }

    @Override
    public void _persistence_set(String property, Object value) {
        // This writes fields directly, with no fetch check and no change notification, unlike the
        // _persistence_set_ methods below.
        if (property == "lastCardRolesUpdateDate") {
            TsCardAdditionalInfo.this.lastCardRolesUpdateDate = (Date) value;
        } else if (property == "lastAssignmentUpdateDate") {
            TsCardAdditionalInfo.this.lastAssignmentUpdateDate = (Date) value;
        } else if (property == "card") {
            TsCardAdditionalInfo.this.card = (Card) value;
        } else {
            super._persistence_set(property, value);
        }
    }

    protected Date _persistence_get_lastCardRolesUpdateDate() {
        _persistence_checkFetched("lastCardRolesUpdateDate");
        return TsCardAdditionalInfo.this.lastCardRolesUpdateDate;
    }

    protected void _persistence_set_lastCardRolesUpdateDate(Date lastCardRolesUpdateDate) {
        _persistence_checkFetchedForSet("lastCardRolesUpdateDate");
        // The change is reported before the assignment, so the old value passed is still the one
        // held in the field.
        _persistence_propertyChange("lastCardRolesUpdateDate", TsCardAdditionalInfo.this.lastCardRolesUpdateDate, lastCardRolesUpdateDate);
        TsCardAdditionalInfo.this.lastCardRolesUpdateDate = lastCardRolesUpdateDate;
    }

    protected Date _persistence_get_lastAssignmentUpdateDate() {
        _persistence_checkFetched("lastAssignmentUpdateDate");
        return TsCardAdditionalInfo.this.lastAssignmentUpdateDate;
    }

    protected void _persistence_set_lastAssignmentUpdateDate(Date lastAssignmentUpdateDate) {
        _persistence_checkFetchedForSet("lastAssignmentUpdateDate");
        _persistence_propertyChange("lastAssignmentUpdateDate", TsCardAdditionalInfo.this.lastAssignmentUpdateDate, lastAssignmentUpdateDate);
        TsCardAdditionalInfo.this.lastAssignmentUpdateDate = lastAssignmentUpdateDate;
    }

    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_card_vh;

    protected void _persistence_initialize_card_vh() {
        // The holder is created only once, wrapping the current field value, and is flagged as
        // newly created so that _persistence_get_card_vh copies the field into it on first access.
        if (_persistence_card_vh == null) {
            _persistence_card_vh = new ValueHolder(TsCardAdditionalInfo.this.card);
            _persistence_card_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected void _persistence_set_card_vh(WeavedAttributeValueHolderInterface value) {
        _persistence_card_vh = value;
        // When the incoming holder already has a value, it is pushed into the field through the
        // setter only if it differs by reference. Otherwise the field is cleared, so the next
        // getter takes its value from the holder.
        if (_persistence_card_vh.isInstantiated()) {
            Card valuecard = _persistence_get_card();
            Object originalvaluecard = _persistence_card_vh.getValue();
            if (valuecard != originalvaluecard) {
                _persistence_set_card((Card) originalvaluecard);
            }
        } else {
            TsCardAdditionalInfo.this.card = null;
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_card_vh() {
        _persistence_initialize_card_vh();
        // For a coordinated or newly created holder, the field value is treated as current and
        // copied into the holder before the holder is handed out.
        if (_persistence_card_vh.isCoordinatedWithProperty() || _persistence_card_vh.isNewlyWeavedValueHolder()) {
            Card valuecard = _persistence_get_card();
            if (valuecard != _persistence_card_vh.getValue()) {
                _persistence_set_card(valuecard);
            }
        }
        return _persistence_card_vh;
    }

    protected Card _persistence_get_card() {
        _persistence_checkFetched("card");
        _persistence_initialize_card_vh();
        // The holder wins on every read: the field is overwritten with the holder's value, so any
        // direct field assignment not mirrored into the holder is lost here.
        TsCardAdditionalInfo.this.card = (Card) _persistence_card_vh.getValue();
        return TsCardAdditionalInfo.this.card;
    }

    protected void _persistence_set_card(Card card) {
        _persistence_checkFetchedForSet("card");
        _persistence_initialize_card_vh();
        // The field is refreshed from the holder first, so the change event carries the real old
        // card. Then the field and the holder both receive the new card, so they agree again.
        TsCardAdditionalInfo.this.card = (Card) _persistence_card_vh.getValue();
        _persistence_propertyChange("card", TsCardAdditionalInfo.this.card, card);
        TsCardAdditionalInfo.this.card = card;
        _persistence_card_vh.setValue(card);
    }
}
