/*
 * Stores one push notification: a message, a type, a status code, and lazy links to a card, card
 * info, mobile device and user. The public getters and setters go through protected accessors,
 * which check that the attribute was fetched and report changes to the persistence layer. Each
 * public setter also compares the value before and after, and calls propertyChanged only when they
 * differ. Type and status are kept as a raw String and Integer and are converted to and from their
 * enums only at the public getters and setters. Each reference has an EclipseLink value holder,
 * and the reference accessors keep that holder and the field in step.
 */
package com.telsaria.thesis.core.entity.mobile.push;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;

import javax.persistence.Column;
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

@Entity(name = "ts$PushNotification")
@Table(name = "TS_PUSH_NOTIFICATION")
public class PushNotification extends StandardEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = -3524893281395418292L;

    /**
     * Upper bound for message text, also used as the declared length of the MESSAGE column, so the
     * two change together.
     */
    public static final int MAX_MESSAGE_LENGTH = 600;

    @Column(name = "MESSAGE", length = MAX_MESSAGE_LENGTH)
    protected String message;

    /**
     * Holds the id string of a PushNotificationType, not the enum itself; 25 characters is the
     * column limit for any such id.
     */
    @Column(name = "PUSH_TYPE", length = 25)
    protected String type;

    /**
     * Holds the numeric id of a PushNotificationStatus, for example 20 for SENT; a stored value
     * that no constant matches reads back as null from getStatus.
     */
    @Column(name = "STATUS")
    protected Integer status;

    /**
     * Lazy link through CARD_ID; reads and writes go through the card value holder rather than
     * this field alone.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    /**
     * Declares a CASCADE delete policy toward the referenced device; like the other three
     * references it is loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MOBILE_DEVICE_ID")
    @OnDeleteInverse(DeletePolicy.CASCADE)
    protected MobileDevice mobileDevice;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_INFO_ID")
    protected CardInfo cardInfo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    // Value holders backing the lazily loaded references
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_cardInfo_vh;

    /**
     * Like the card info holder, excluded from persistence and XML binding, and created on first
     * use by its initialize method.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_mobileDevice_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_user_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_card_vh;

    /**
     * Goes through the protected accessor, so the fetched-state check runs on every read.
     */
    public String getMessage() {
        return _persistence_get_message();
    }

    /**
     * The old value is read through the getter, not the field, so the fetched check also applies.
     * propertyChanged fires only when InstanceUtils.propertyValueEquals reports a difference, so
     * setting the same text twice raises at most one event.
     */
    public void setMessage(String message) {
        {
            Object oldValue = this.getMessage();
            _persistence_set_message(message);
            Object newValue = this.getMessage();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("message", oldValue, newValue);

        }
    }

    /**
     * Converts the stored id with fromId; a null id, or one no constant matches, yields null.
     */
    public PushNotificationType getType() {
        return PushNotificationType.fromId(_persistence_get_type());
    }

    /**
     * Both the old and new values are taken through getType, so listeners receive enum constants,
     * not raw strings; passing null clears the column.
     */
    public void setType(PushNotificationType type) {
        {
            Object oldValue = this.getType();
            _persistence_set_type(type == null ? null : type.getId());
            Object newValue = this.getType();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("type", oldValue, newValue);

        }
    }

    public PushNotificationStatus getStatus() {
        return PushNotificationStatus.fromId(_persistence_get_status());
    }

    /**
     * Example: with 20 stored, setStatus(SENT) reads SENT before and after and raises no event.
     * setStatus(CANCEL) stores 80 and reports a change from SENT to CANCEL.
     */
    public void setStatus(PushNotificationStatus status) {
        {
            Object oldValue = this.getStatus();
            _persistence_set_status(status == null ? null : status.getId());
            Object newValue = this.getStatus();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("status", oldValue, newValue);

        }
    }

    /**
     * The value comes from the card value holder, which refreshes the field before it is returned.
     */
    public Card getCard() {
        return _persistence_get_card();
    }

    /**
     * Same compare-then-notify steps as setMessage, applied to the card reference.
     */
    public void setCard(Card card) {
        {
            Object oldValue = this.getCard();
            _persistence_set_card(card);
            Object newValue = this.getCard();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("card", oldValue, newValue);

        }
    }

    public MobileDevice getMobileDevice() {
        return _persistence_get_mobileDevice();
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        {
            Object oldValue = this.getMobileDevice();
            _persistence_set_mobileDevice(mobileDevice);
            Object newValue = this.getMobileDevice();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("mobileDevice", oldValue, newValue);

        }
    }

    public CardInfo getCardInfo() {
        return _persistence_get_cardInfo();
    }

    public void setCardInfo(CardInfo cardInfo) {
        {
            Object oldValue = this.getCardInfo();
            _persistence_set_cardInfo(cardInfo);
            Object newValue = this.getCardInfo();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("cardInfo", oldValue, newValue);

        }
    }

    public User getUser() {
        return _persistence_get_user();
    }

    public void setUser(User user) {
        {
            Object oldValue = this.getUser();
            _persistence_set_user(user);
            Object newValue = this.getUser();
            if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
                ((AbstractInstance) this).propertyChanged("user", oldValue, newValue);

        }
    }

    /**
     * Gives each non-null value holder its own copy, so the clone and the source no longer share
     * holders. It then clears the inherited listener, fetch group, session and primary key, so the
     * copy carries none of the source's tracking state.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_cardInfo_vh != null) {
            this._persistence_cardInfo_vh = (WeavedAttributeValueHolderInterface) this._persistence_cardInfo_vh.clone();
        }

        if (_persistence_mobileDevice_vh != null) {
            this._persistence_mobileDevice_vh = (WeavedAttributeValueHolderInterface) this._persistence_mobileDevice_vh.clone();
        }

        if (_persistence_user_vh != null) {
            this._persistence_user_vh = (WeavedAttributeValueHolderInterface) this._persistence_user_vh.clone();
        }

        if (_persistence_card_vh != null) {
            this._persistence_card_vh = (WeavedAttributeValueHolderInterface) this._persistence_card_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Returns a new empty instance; sourceObject is never read.
     */
    public Object _persistence_new(PersistenceObject sourceObject) {
        return new PushNotification();
    }

    /**
     * Returns the raw field with no fetch check and no holder syncing, so a reference can read
     * null while its value holder still holds the real object. Names not listed here go to the
     * superclass.
     */
    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "cardInfo") {
            return this.cardInfo;
        } else if (attributeName == "message") {
            return this.message;
        } else if (attributeName == "type") {
            return this.type;
        } else if (attributeName == "mobileDevice") {
            return this.mobileDevice;
        } else if (attributeName == "user") {
            return this.user;
        } else if (attributeName == "card") {
            return this.card;
        } else if (attributeName == "status") {
            return this.status;
        }
        return super._persistence_get(attributeName);
    }

    /**
     * Writes the raw field only: no fetch check, no change event, and the value holders are not
     * updated. Type and status take their stored String and Integer forms, and a value of the
     * wrong class fails the cast with ClassCastException.
     */
    @Override
    public void _persistence_set(String attributeName, Object attributeValue) {
        if (attributeName == "cardInfo") {
            this.cardInfo = (CardInfo) attributeValue;
        } else if (attributeName == "message") {
            this.message = (String) attributeValue;
        } else if (attributeName == "type") {
            this.type = (String) attributeValue;
        } else if (attributeName == "mobileDevice") {
            this.mobileDevice = (MobileDevice) attributeValue;
        } else if (attributeName == "user") {
            this.user = (User) attributeValue;
        } else if (attributeName == "card") {
            this.card = (Card) attributeValue;
        } else if (attributeName == "status") {
            this.status = (Integer) attributeValue;
        } else {
            super._persistence_set(attributeName, attributeValue);
        }
    }

    /**
     * Creates a plain ValueHolder seeded with the current field and flags it as newly created. It
     * does nothing when a holder already exists, so a holder installed through the set method is
     * never replaced here.
     */
    protected void _persistence_initialize_cardInfo_vh() {
        if (this._persistence_cardInfo_vh == null) {
            this._persistence_cardInfo_vh = new ValueHolder(this.cardInfo);
            this._persistence_cardInfo_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Makes sure the holder exists. When the holder is coordinated with the property or newly
     * created, it re-reads the value and writes it back through the setter if the holder holds a
     * different object. Then it returns the holder.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_cardInfo_vh() {
        _persistence_initialize_cardInfo_vh();
        if ((this._persistence_cardInfo_vh.isCoordinatedWithProperty() || this._persistence_cardInfo_vh.isNewlyWeavedValueHolder())) {
            CardInfo newCardInfo = this._persistence_get_cardInfo();
            if (newCardInfo != this._persistence_cardInfo_vh.getValue()) {
                this._persistence_set_cardInfo(newCardInfo);
            }
        }
        return this._persistence_cardInfo_vh;
    }

    /**
     * Installs the given holder. If it is already instantiated, its value is copied into the field
     * through the setter when it is a different object; otherwise the field is cleared to null, so
     * later reads take the value from the holder. A null holder throws NullPointerException at
     * isInstantiated.
     */
    protected void _persistence_set_cardInfo_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_cardInfo_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            CardInfo oldCardInfo = this._persistence_get_cardInfo();
            Object newCardInfo = valueHolder.getValue();
            if (oldCardInfo != newCardInfo) {
                this._persistence_set_cardInfo((CardInfo) newCardInfo);
            }
        } else {
            this.cardInfo = null;
        }
    }

    /**
     * The holder is the source of truth: every read overwrites the field with the holder's value
     * before returning it.
     */
    protected CardInfo _persistence_get_cardInfo() {
        this._persistence_checkFetched("cardInfo");
        _persistence_initialize_cardInfo_vh();
        this.cardInfo = (CardInfo) this._persistence_cardInfo_vh.getValue();
        return this.cardInfo;
    }

    /**
     * The field is first refreshed from the holder so that _persistence_propertyChange receives
     * the current old value. Then both the field and the holder take the new value, which keeps
     * them equal.
     */
    protected void _persistence_set_cardInfo(CardInfo cardInfo) {
        this._persistence_checkFetchedForSet("cardInfo");
        _persistence_initialize_cardInfo_vh();
        this.cardInfo = (CardInfo) this._persistence_cardInfo_vh.getValue();
        _persistence_propertyChange("cardInfo", this.cardInfo, cardInfo);
        this.cardInfo = cardInfo;
        this._persistence_cardInfo_vh.setValue(cardInfo);
    }

    /**
     * Plain attributes have no holder: after the fetch check the field is returned as it is.
     */
    protected String _persistence_get_message() {
        this._persistence_checkFetched("message");
        return this.message;
    }

    /**
     * The change is reported before the assignment, while this.message still holds the old value.
     */
    protected void _persistence_set_message(String message) {
        this._persistence_checkFetchedForSet("message");
        _persistence_propertyChange("message", this.message, message);
        this.message = message;
    }

    /**
     * Works with the raw id string; getType and setType do the enum conversion around it.
     */
    protected String _persistence_get_type() {
        this._persistence_checkFetched("type");
        return this.type;
    }

    /**
     * Records the old and new id strings, not enum constants, with the persistence layer.
     */
    protected void _persistence_set_type(String type) {
        this._persistence_checkFetchedForSet("type");
        _persistence_propertyChange("type", this.type, type);
        this.type = type;
    }

    /**
     * Same lazy holder creation as for card info, seeded from the mobile device field.
     */
    protected void _persistence_initialize_mobileDevice_vh() {
        if (this._persistence_mobileDevice_vh == null) {
            this._persistence_mobileDevice_vh = new ValueHolder(this.mobileDevice);
            this._persistence_mobileDevice_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same syncing as the card info holder getter, for the mobile device reference.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_mobileDevice_vh() {
        _persistence_initialize_mobileDevice_vh();
        if ((this._persistence_mobileDevice_vh.isCoordinatedWithProperty() || this._persistence_mobileDevice_vh.isNewlyWeavedValueHolder())) {
            MobileDevice newMobileDevice = this._persistence_get_mobileDevice();
            if (newMobileDevice != this._persistence_mobileDevice_vh.getValue()) {
                this._persistence_set_mobileDevice(newMobileDevice);
            }
        }
        return this._persistence_mobileDevice_vh;
    }

    /**
     * Same install rules as for the card info holder: an uninstantiated holder leaves the mobile
     * device field null.
     */
    protected void _persistence_set_mobileDevice_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_mobileDevice_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            MobileDevice oldMobileDevice = this._persistence_get_mobileDevice();
            Object newMobileDevice = valueHolder.getValue();
            if (oldMobileDevice != newMobileDevice) {
                this._persistence_set_mobileDevice((MobileDevice) newMobileDevice);
            }
        } else {
            this.mobileDevice = null;
        }
    }

    /**
     * The read refreshes the mobile device field from its holder before returning it.
     */
    protected MobileDevice _persistence_get_mobileDevice() {
        this._persistence_checkFetched("mobileDevice");
        _persistence_initialize_mobileDevice_vh();
        this.mobileDevice = (MobileDevice) this._persistence_mobileDevice_vh.getValue();
        return this.mobileDevice;
    }

    /**
     * Refreshes the field, reports the change, then updates the field and the holder together.
     */
    protected void _persistence_set_mobileDevice(MobileDevice mobileDevice) {
        this._persistence_checkFetchedForSet("mobileDevice");
        _persistence_initialize_mobileDevice_vh();
        this.mobileDevice = (MobileDevice) this._persistence_mobileDevice_vh.getValue();
        _persistence_propertyChange("mobileDevice", this.mobileDevice, mobileDevice);
        this.mobileDevice = mobileDevice;
        this._persistence_mobileDevice_vh.setValue(mobileDevice);
    }

    /**
     * Same lazy holder creation, seeded from the user field.
     */
    protected void _persistence_initialize_user_vh() {
        if (this._persistence_user_vh == null) {
            this._persistence_user_vh = new ValueHolder(this.user);
            this._persistence_user_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same holder syncing as for card info, applied to the user reference.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_user_vh() {
        _persistence_initialize_user_vh();
        if ((this._persistence_user_vh.isCoordinatedWithProperty() || this._persistence_user_vh.isNewlyWeavedValueHolder())) {
            User newUser = this._persistence_get_user();
            if (newUser != this._persistence_user_vh.getValue()) {
                this._persistence_set_user(newUser);
            }
        }
        return this._persistence_user_vh;
    }

    /**
     * Same install rules; an uninstantiated holder clears the user field to null.
     */
    protected void _persistence_set_user_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_user_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            User oldUser = this._persistence_get_user();
            Object newUser = valueHolder.getValue();
            if (oldUser != newUser) {
                this._persistence_set_user((User) newUser);
            }
        } else {
            this.user = null;
        }
    }

    /**
     * The holder's value overwrites the user field on each read.
     */
    protected User _persistence_get_user() {
        this._persistence_checkFetched("user");
        _persistence_initialize_user_vh();
        this.user = (User) this._persistence_user_vh.getValue();
        return this.user;
    }

    /**
     * The old user is taken from the holder before the change is reported, then the field and the
     * holder are both set.
     */
    protected void _persistence_set_user(User user) {
        this._persistence_checkFetchedForSet("user");
        _persistence_initialize_user_vh();
        this.user = (User) this._persistence_user_vh.getValue();
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
        this._persistence_user_vh.setValue(user);
    }

    /**
     * Same lazy holder creation, seeded from the card field.
     */
    protected void _persistence_initialize_card_vh() {
        if (this._persistence_card_vh == null) {
            this._persistence_card_vh = new ValueHolder(this.card);
            this._persistence_card_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same holder syncing as for card info, applied to the card reference.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_card_vh() {
        _persistence_initialize_card_vh();
        if ((this._persistence_card_vh.isCoordinatedWithProperty() || this._persistence_card_vh.isNewlyWeavedValueHolder())) {
            Card newCard = this._persistence_get_card();
            if (newCard != this._persistence_card_vh.getValue()) {
                this._persistence_set_card(newCard);
            }
        }
        return this._persistence_card_vh;
    }

    /**
     * Same install rules; an uninstantiated holder clears the card field to null.
     */
    protected void _persistence_set_card_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_card_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Card oldCard = this._persistence_get_card();
            Object newCard = valueHolder.getValue();
            if (oldCard != newCard) {
                this._persistence_set_card((Card) newCard);
            }
        } else {
            this.card = null;
        }
    }

    /**
     * The holder's value overwrites the card field on each read.
     */
    protected Card _persistence_get_card() {
        this._persistence_checkFetched("card");
        _persistence_initialize_card_vh();
        this.card = (Card) this._persistence_card_vh.getValue();
        return this.card;
    }

    /**
     * Refreshes from the holder, reports the change, then sets the field and the holder to the new
     * card.
     */
    protected void _persistence_set_card(Card card) {
        this._persistence_checkFetchedForSet("card");
        _persistence_initialize_card_vh();
        this.card = (Card) this._persistence_card_vh.getValue();
        _persistence_propertyChange("card", this.card, card);
        this.card = card;
        this._persistence_card_vh.setValue(card);
    }

    /**
     * Returns the raw Integer code; getStatus maps it to an enum constant.
     */
    protected Integer _persistence_get_status() {
        this._persistence_checkFetched("status");
        return this.status;
    }

    /**
     * The change is reported with Integer codes before the field is overwritten.
     */
    protected void _persistence_set_status(Integer status) {
        this._persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", this.status, status);
        this.status = status;
    }
}
