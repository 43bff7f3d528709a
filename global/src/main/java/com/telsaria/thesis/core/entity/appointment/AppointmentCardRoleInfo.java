/*
 * Persistent entity that holds a required reference to a workflow CardRole, loaded lazily through
 * an EclipseLink value holder. The public getter and setter route through
 * _persistence_get_cardRole and _persistence_set_cardRole. These check that the attribute is
 * fetched, create the holder on first use, and keep the cardRole field and the holder's value in
 * step. The setter then raises a property change only when the role actually differs. Cloning
 * gives the copy its own holder and detaches it from the source's persistence context.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.entity.BaseCreatableUuidEntity;
import com.telsaria.workflow.core.entity.CardRole;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity(name = "am$AppointmentCardRoleInfo")
@Table(name = "AM_APPOINTMENT_CARD_ROLE_INFO")
@SystemLevel
public class AppointmentCardRoleInfo extends BaseCreatableUuidEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = 2358725291395020217L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ROLE_ID", nullable = false)
    protected CardRole cardRole;

    /**
     * Lazy holder for cardRole, marked transient and XML-transient so it is neither persisted as a
     * column nor serialized.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_cardRole_vh;

    public CardRole getCardRole() {
        return _persistence_get_cardRole();
    }

    /**
     * The old value is read through the getter, which may load the holder, so the comparison uses
     * the stored role rather than an unloaded field.
     */
    public void setCardRole(CardRole cardRole) {
        CardRole oldValue = getCardRole();
        _persistence_set_cardRole(cardRole);
        CardRole newValue = getCardRole();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("cardRole", oldValue, newValue);
        }
    }

    @Override
    public Object _persistence_post_clone() {
        // Cloning the holder keeps a later role change on one copy from affecting the other.
        // Clearing the listener, fetch group, session and key then unbinds the copy from the
        // original's context.
        super._persistence_post_clone();
        if (_persistence_cardRole_vh != null) {
            _persistence_cardRole_vh = (WeavedAttributeValueHolderInterface) _persistence_cardRole_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject object) {
        return new AppointmentCardRoleInfo();
    }

    @Override
    public Object _persistence_get(String s) {
        // Name-based access used by the persistence layer reads or writes the raw field without
        // touching the holder, and any other attribute name is passed to the superclass.
        if (s == "cardRole") {
            return cardRole;
        }
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        if (s == "cardRole") {
            cardRole = (CardRole) o;
            return;
        }
        super._persistence_set(s, o);
    }

    /**
     * The holder starts from the current field value and is flagged as newly created, so the next
     * holder lookup syncs it with the field.
     */
    protected void _persistence_initialize_cardRole_vh() {
        if (_persistence_cardRole_vh == null) {
            _persistence_cardRole_vh = new ValueHolder(cardRole);
            _persistence_cardRole_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_cardRole_vh() {
        _persistence_initialize_cardRole_vh();
        // When the holder follows the property or is new, the role is reread and pushed back if it
        // is not the same object the holder has.
        if (_persistence_cardRole_vh.isCoordinatedWithProperty() || _persistence_cardRole_vh.isNewlyWeavedValueHolder()) {
            CardRole role = _persistence_get_cardRole();
            if (role != _persistence_cardRole_vh.getValue()) {
                _persistence_set_cardRole(role);
            }
        }
        return _persistence_cardRole_vh;
    }

    protected void _persistence_set_cardRole_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_cardRole_vh = wavhi;
        // A loaded holder supplies the field's value through the setter path. An unloaded one
        // clears the field so the next read fetches it from the holder.
        if (wavhi.isInstantiated()) {
            CardRole role = _persistence_get_cardRole();
            Object value = wavhi.getValue();
            if (role != value) {
                _persistence_set_cardRole((CardRole) value);
            }
        } else {
            cardRole = null;
        }
    }

    protected CardRole _persistence_get_cardRole() {
        _persistence_checkFetched("cardRole");
        _persistence_initialize_cardRole_vh();
        // Refreshing the field from the holder may trigger the lazy load here.
        cardRole = (CardRole) _persistence_cardRole_vh.getValue();
        return cardRole;
    }

    protected void _persistence_set_cardRole(CardRole cardRole) {
        _persistence_checkFetchedForSet("cardRole");
        _persistence_initialize_cardRole_vh();
        // The current value is loaded first so the change event reports the real old role before
        // the new one is stored in both field and holder.
        this.cardRole = (CardRole) _persistence_cardRole_vh.getValue();
        _persistence_propertyChange("cardRole", this.cardRole, cardRole);
        this.cardRole = cardRole;
        _persistence_cardRole_vh.setValue(cardRole);
    }
}
