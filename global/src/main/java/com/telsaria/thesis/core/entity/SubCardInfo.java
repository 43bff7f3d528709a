/*
 * Persists the link between a sub card, its parent card and the assignment under which the sub
 * card was created, as rows of a single-table hierarchy tagged "S". Each public getter and setter
 * goes through a `_persistence_get_`/`_persistence_set_` pair, and each pair keeps one field in
 * step with one EclipseLink `ValueHolder`, so the lazy relation can be loaded on first read. The
 * setters read the old value, store the new one, read it back and publish `propertyChanged` only
 * when the two differ. `_persistence_get`/`_persistence_set` give access to the raw fields by
 * attribute name and defer to the superclass for any other name. `_persistence_post_clone` gives a
 * copy its own holders and drops the session-bound state.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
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

/**
 * The discriminator column is one character long, so every discriminator value in this hierarchy,
 * this class's "S" included, has to fit in a single character.
 */
@Entity(name = "df$SubCardInfo")
@Table(name = "DF_SUB_CARD_INFO")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@DiscriminatorValue("S")
@SystemLevel
public class SubCardInfo extends BaseCreatableUuidEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    /**
     * The field only caches the holder's value, and `_persistence_set_subCard_vh` sets it to null
     * while the holder is not instantiated, so read it through `getSubCard` rather than directly.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUB_CARD_ID")
    protected Card subCard;

    /**
     * Many-to-one, so several `SubCardInfo` rows may point at the same parent card.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_CARD_ID")
    protected Card parentCard;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUB_CARD_CREATED_ASSIGNMENT_ID")
    protected Assignment subCardCreatedAssignment;

    static final long serialVersionUID = 1967860737798796908L;

    /**
     * Created on demand by `_persistence_initialize_subCardCreatedAssignment_vh` and marked
     * transient, so it is neither stored nor bound to XML.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_subCardCreatedAssignment_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_subCard_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_parentCard_vh;

    /**
     * Goes through `_persistence_get_subCard`, which refreshes the field from the holder before
     * returning it.
     */
    public Card getSubCard() {
        return _persistence_get_subCard();
    }

    /**
     * Because old and new are compared with `propertyValueEquals`, setting the same card twice
     * fires `propertyChanged` once, on the first call only; a change from card A to B fires it
     * with A as old and B as new.
     */
    public void setSubCard(Card subCard) {
        Card oldValue = getSubCard();
        _persistence_set_subCard(subCard);
        Card newValue = getSubCard();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("subCard", oldValue, newValue);
        }
    }

    public Card getParentCard() {
        return _persistence_get_parentCard();
    }

    /**
     * Follows the same read, store, re-read and compare steps as `setSubCard`, so a listener is
     * told only of a real change of parent.
     */
    public void setParentCard(Card parentCard) {
        Card oldValue = getParentCard();
        _persistence_set_parentCard(parentCard);
        Card newValue = getParentCard();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("parentCard", oldValue, newValue);
        }
    }

    public Assignment getSubCardCreatedAssignment() {
        return _persistence_get_subCardCreatedAssignment();
    }

    /**
     * A null assignment over a non-null one counts as a change and is reported, but null over null
     * is not.
     */
    public void setSubCardCreatedAssignment(Assignment subCardCreatedAssignment) {
        Assignment oldValue = getSubCardCreatedAssignment();
        _persistence_set_subCardCreatedAssignment(subCardCreatedAssignment);
        Assignment newValue = getSubCardCreatedAssignment();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("subCardCreatedAssignment", oldValue, newValue);
        }
    }

    /**
     * Each non-null holder is cloned so that the copy and the original do not share lazy-load
     * state, and the listener, fetch group, session and primary key are cleared so the copy is not
     * tied to the source's session or identity.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_subCardCreatedAssignment_vh != null) {
            _persistence_subCardCreatedAssignment_vh = (WeavedAttributeValueHolderInterface) _persistence_subCardCreatedAssignment_vh.clone();
        }
        if (_persistence_subCard_vh != null) {
            _persistence_subCard_vh = (WeavedAttributeValueHolderInterface) _persistence_subCard_vh.clone();
        }
        if (_persistence_parentCard_vh != null) {
            _persistence_parentCard_vh = (WeavedAttributeValueHolderInterface) _persistence_parentCard_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * The argument is ignored; a fresh empty instance is returned.
     */
    @Override
    public Object _persistence_new(PersistenceObject object) {
        return new SubCardInfo();
    }

    // attribute names are interned, so identity comparison is used
    @Override
    public Object _persistence_get(String attributeName) {
        // Returns the field as it stands, without going through the holder, so an unloaded
        // relation can read as null here even when `getSubCard` would load a value.
        if (attributeName == "subCardCreatedAssignment") {
            return subCardCreatedAssignment;
        }
        if (attributeName == "subCard") {
            return subCard;
        }
        if (attributeName == "parentCard") {
            return parentCard;
        }
        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(String attributeName, Object value) {
        // Assigns the field only; neither the holder nor any listener is touched.
        if (attributeName == "subCardCreatedAssignment") {
            subCardCreatedAssignment = (Assignment) value;
            return;
        }
        if (attributeName == "subCard") {
            subCard = (Card) value;
            return;
        }
        if (attributeName == "parentCard") {
            parentCard = (Card) value;
            return;
        }
        super._persistence_set(attributeName, value);
    }

    /**
     * Wraps the current field value and flags the holder as new, which makes the next
     * `_persistence_get_subCardCreatedAssignment_vh` call resynchronize the field and the holder.
     */
    protected void _persistence_initialize_subCardCreatedAssignment_vh() {
        if (_persistence_subCardCreatedAssignment_vh == null) {
            _persistence_subCardCreatedAssignment_vh = new ValueHolder(subCardCreatedAssignment);
            _persistence_subCardCreatedAssignment_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * When the holder is coordinated with the property or newly created, the current value is
     * re-read and written back if it differs, so the caller receives a holder matching the field.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_subCardCreatedAssignment_vh() {
        _persistence_initialize_subCardCreatedAssignment_vh();
        if (_persistence_subCardCreatedAssignment_vh.isCoordinatedWithProperty()
                || _persistence_subCardCreatedAssignment_vh.isNewlyWeavedValueHolder()) {
            Assignment assignment = _persistence_get_subCardCreatedAssignment();
            if (assignment != _persistence_subCardCreatedAssignment_vh.getValue()) {
                _persistence_set_subCardCreatedAssignment(assignment);
            }
        }
        return _persistence_subCardCreatedAssignment_vh;
    }

    /**
     * An instantiated holder pushes its value into the field through the setter, which fires a
     * change event; an uninstantiated one clears the field, so the next get reads from the holder.
     */
    protected void _persistence_set_subCardCreatedAssignment_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_subCardCreatedAssignment_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Assignment assignment = _persistence_get_subCardCreatedAssignment();
            Object value = valueHolder.getValue();
            if (assignment != value) {
                _persistence_set_subCardCreatedAssignment((Assignment) value);
            }
        } else {
            subCardCreatedAssignment = null;
        }
    }

    /**
     * The fetch check runs before any access, then the field is overwritten from the holder, which
     * makes the holder the source of truth for reads.
     */
    protected Assignment _persistence_get_subCardCreatedAssignment() {
        _persistence_checkFetched("subCardCreatedAssignment");
        _persistence_initialize_subCardCreatedAssignment_vh();
        subCardCreatedAssignment = (Assignment) _persistence_subCardCreatedAssignment_vh.getValue();
        return subCardCreatedAssignment;
    }

    /**
     * The field is reloaded from the holder first, so `_persistence_propertyChange` receives the
     * real previous value and not a stale cache; only then are the field and the holder set to the
     * new value together.
     */
    protected void _persistence_set_subCardCreatedAssignment(Assignment subCardCreatedAssignment) {
        _persistence_checkFetchedForSet("subCardCreatedAssignment");
        _persistence_initialize_subCardCreatedAssignment_vh();
        this.subCardCreatedAssignment = (Assignment) _persistence_subCardCreatedAssignment_vh.getValue();
        _persistence_propertyChange("subCardCreatedAssignment", this.subCardCreatedAssignment, subCardCreatedAssignment);
        this.subCardCreatedAssignment = subCardCreatedAssignment;
        _persistence_subCardCreatedAssignment_vh.setValue(subCardCreatedAssignment);
    }

    /**
     * Same lazy creation as for the assignment holder, but wrapping `subCard`.
     */
    protected void _persistence_initialize_subCard_vh() {
        if (_persistence_subCard_vh == null) {
            _persistence_subCard_vh = new ValueHolder(subCard);
            _persistence_subCard_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same resynchronization as `_persistence_get_subCardCreatedAssignment_vh`, applied to the sub
     * card.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_subCard_vh() {
        _persistence_initialize_subCard_vh();
        if (_persistence_subCard_vh.isCoordinatedWithProperty() || _persistence_subCard_vh.isNewlyWeavedValueHolder()) {
            Card card = _persistence_get_subCard();
            if (card != _persistence_subCard_vh.getValue()) {
                _persistence_set_subCard(card);
            }
        }
        return _persistence_subCard_vh;
    }

    /**
     * An uninstantiated holder leaves `subCard` null until the next read goes through the holder.
     */
    protected void _persistence_set_subCard_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_subCard_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Card card = _persistence_get_subCard();
            Object value = valueHolder.getValue();
            if (card != value) {
                _persistence_set_subCard((Card) value);
            }
        } else {
            subCard = null;
        }
    }

    /**
     * Each call may trigger loading through the holder, since the value is always taken from
     * `_persistence_subCard_vh`.
     */
    protected Card _persistence_get_subCard() {
        _persistence_checkFetched("subCard");
        _persistence_initialize_subCard_vh();
        subCard = (Card) _persistence_subCard_vh.getValue();
        return subCard;
    }

    /**
     * Old value from the holder, then change notification, then field and holder update; this
     * order is needed so listeners see the true previous card.
     */
    protected void _persistence_set_subCard(Card subCard) {
        _persistence_checkFetchedForSet("subCard");
        _persistence_initialize_subCard_vh();
        this.subCard = (Card) _persistence_subCard_vh.getValue();
        _persistence_propertyChange("subCard", this.subCard, subCard);
        this.subCard = subCard;
        _persistence_subCard_vh.setValue(subCard);
    }

    /**
     * Holder for `parentCard`, created on first use with the newly-created flag set.
     */
    protected void _persistence_initialize_parentCard_vh() {
        if (_persistence_parentCard_vh == null) {
            _persistence_parentCard_vh = new ValueHolder(parentCard);
            _persistence_parentCard_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same coordination check and write-back as the other holder getters, for the parent card.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_parentCard_vh() {
        _persistence_initialize_parentCard_vh();
        if (_persistence_parentCard_vh.isCoordinatedWithProperty()
                || _persistence_parentCard_vh.isNewlyWeavedValueHolder()) {
            Card card = _persistence_get_parentCard();
            if (card != _persistence_parentCard_vh.getValue()) {
                _persistence_set_parentCard(card);
            }
        }
        return _persistence_parentCard_vh;
    }

    /**
     * Same instantiated versus uninstantiated branches as the other holder setters.
     */
    protected void _persistence_set_parentCard_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_parentCard_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Card card = _persistence_get_parentCard();
            Object value = valueHolder.getValue();
            if (card != value) {
                _persistence_set_parentCard((Card) value);
            }
        } else {
            parentCard = null;
        }
    }

    /**
     * The field is refreshed from the parent-card holder on every read.
     */
    protected Card _persistence_get_parentCard() {
        _persistence_checkFetched("parentCard");
        _persistence_initialize_parentCard_vh();
        parentCard = (Card) _persistence_parentCard_vh.getValue();
        return parentCard;
    }

    /**
     * Same notify-then-assign order as `_persistence_set_subCard`.
     */
    protected void _persistence_set_parentCard(Card parentCard) {
        _persistence_checkFetchedForSet("parentCard");
        _persistence_initialize_parentCard_vh();
        this.parentCard = (Card) _persistence_parentCard_vh.getValue();
        _persistence_propertyChange("parentCard", this.parentCard, parentCard);
        this.parentCard = parentCard;
        _persistence_parentCard_vh.setValue(parentCard);
    }

}
