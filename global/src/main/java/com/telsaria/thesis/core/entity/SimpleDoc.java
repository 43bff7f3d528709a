/*
 * Defines a persisted document type that extends Doc with order text and cause, three links to
 * Employee (sender, receiver, copy receiver) and portal fields (author name and email, origin
 * flag, publish state and error text). Public getters and setters go through the
 * _persistence_get_/_persistence_set_ accessors, which check the fetch group and report changes to
 * the persistence layer; the public setters then also fire propertyChanged when the re-read value
 * differs. The three Employee links are lazy and mirrored in EclipseLink value holders, so the
 * field and its holder are kept in step on each accessor read and write, and on clone.
 * getDetailedDescription builds a localized one-line caption, and getPortalAttachments with
 * getHasPortalAttachments report attachments that carry a publish state other than UNPUBLISHED.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Rows live in DF_SIMPLE_DOC and join to the parent row through CARD_ID, with discriminator 110
 * marking this type; the name pattern uses the descriptionIfLoaded property as the instance name.
 */
@Entity(name = "df$SimpleDoc")
@Table(name = "DF_SIMPLE_DOC")
@DiscriminatorValue("110")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@Listeners("thesis_DocEntityListener")
@NamePattern("%s|descriptionIfLoaded")
@EnableRestore()
@TrackEditScreenHistory
public class SimpleDoc extends Doc implements HasDetailedDescription, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = 5133050083352085607L;

    /**
     * Builds the caption in one of two shapes. When getRegistered() is true it uses the
     * registration number and registration date; otherwise it uses the working number and date,
     * dropping each part when blank or null. Labels come from the SimpleDoc message pack for the
     * given locale, and dates use that locale's date pattern. The localized state is appended in
     * brackets only when includeState is set and the state is non-blank.
     */
    @Override
    @SuppressWarnings("ALL")
    public String getDetailedDescription(Locale locale, boolean includeState, boolean includeShortInfo)
    {
        Messages messages = AppBeans.get("cuba_Messages");
        String dateFormat = Datatypes.getFormatStrings(locale).getDateFormat();
        String locState = getLocState(locale);
        // Registered case, e.g. kind Memo and regNo 15: "Memo <number label> 15 <from label>
        // <formatted regDate>", plus " [state]" when requested. Unregistered with number 15 and no
        // date: "Memo <number label> 15 ", with the date segment left empty.
        String description = BooleanUtils.isTrue(getRegistered()) ?
                getDocKind().getName() + " " + messages.getMessage(SimpleDoc.class, "notification.number", locale) +
                        " " + getRegNo() + " " + messages.getMessage(SimpleDoc.class, "notification.from", locale) +
                        " " + new SimpleDateFormat(dateFormat).format(getRegDate()) +
                        (includeState && StringUtils.isNotBlank(locState) ? " ["+locState+"]" : "") :
                getDocKind().getName() + " " + (StringUtils.isBlank(getNumber()) ? "" :
                        messages.getMessage(SimpleDoc.class, "notification.number", locale) + " " + getNumber() + " ") +
                        (getDate() == null ? "" :
                        messages.getMessage(SimpleDoc.class, "notification.from", locale) + " " +
                                new SimpleDateFormat(dateFormat).format(getDate())) +
                        (includeState && StringUtils.isNotBlank(locState) ? " ["+locState+"]" : "");
        // Short info is added only on request and only when the theme or the comment has text; a
        // non-blank theme is used, otherwise the comment.
        if (includeShortInfo && (StringUtils.isNotBlank(getTheme()) || StringUtils.isNotBlank(getComment()))) {
            int length = description.length();
            // Room left under MAX_SUBJECT_LENGTH. For example, were that limit 100 and the
            // description 60 characters long, infoLength would be 40. A longer theme would then be
            // abbreviated to 37 characters plus "...", and placed after the " - " separator.
            int infoLength = MAX_SUBJECT_LENGTH - length;
            // With too little room the caption is returned without any short info rather than with
            // a tiny fragment.
            if (infoLength < MIN_SHORT_INFO_LENGTH) {
                return description;
            }
            String shortInfo = StringUtils.defaultIfBlank(getTheme(), getComment());
            return description + " - " + StringUtils.abbreviate(shortInfo, infoLength);
        }
        return description;
    }

    /**
     * Order body, mapped as a large text column of up to 65000 characters.
     */
    @Column(name = "ORDER_TEXT", length = 65000)
    @Lob
    protected String orderText;

    /**
     * Lazy many-to-one link. It is paired with a value holder field declared at the end of the
     * class, and the accessor refreshes this field from that holder on every read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_SENDER_ID")
    protected Employee docSender;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_RECEIVER_ID")
    protected Employee docReceiver;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_COPY_RECEIVER_ID")
    protected Employee docCopyReceiver;

    @Column(name = "PORTAL_AUTHOR_NAME")
    protected String portalAuthorName;

    @Column(name = "PORTAL_AUTHOR_EMAIL")
    protected String portalAuthorEmail;

    /**
     * New instances start with false; setFromPortal still accepts and stores null.
     */
    @Column(name = "FROM_PORTAL")
    protected Boolean fromPortal = false;

    /**
     * Stores the string id of a PortalPublishState, not the enum; the public getter and setter
     * convert with fromId and getId.
     */
    @Column(name = "PORTAL_PUBLISH_STATE")
    protected String portalPublishState;

    /**
     * Publish error text, mapped as a large column of up to 2000 characters.
     */
    @Column(name = "PORTAL_PUBLISH_ERROR_DESC", length = 2000)
    @Lob
    protected String portalPublishErrorDescription;

    @Column(name = "ORDER_CAUSE", length = 1000)
    protected String orderCause;

    public String getOrderText() {
        return _persistence_get_orderText();
    }

    /**
     * Each public setter in this class follows this pattern. It captures the old value through the
     * getter, writes through the persistence setter and re-reads the value. It fires
     * propertyChanged only when InstanceUtils.propertyValueEquals reports a difference, so setting
     * an equal value raises no event.
     */
    public void setOrderText(String orderText) {
        String newValue;
        String oldValue = getOrderText();
        _persistence_set_orderText(orderText);
        // newValue is the value read back after the write, not the argument itself.
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getOrderText())) {
            this.propertyChanged("orderText", oldValue, newValue);
        }
    }

    public Employee getDocSender() {
        return _persistence_get_docSender();
    }

    /**
     * For the Employee links, the persistence setter also stores the new value in the value
     * holder, and the re-read getter takes it from that holder.
     */
    public void setDocSender(Employee docSender) {
        Employee newValue;
        Employee oldValue = getDocSender();
        _persistence_set_docSender(docSender);
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getDocSender())) {
            this.propertyChanged("docSender", oldValue, newValue);
        }
    }

    public Employee getDocReceiver() {
        return _persistence_get_docReceiver();
    }

    public void setDocReceiver(Employee docReceiver) {
        Employee newValue;
        Employee oldValue = getDocReceiver();
        _persistence_set_docReceiver(docReceiver);
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getDocReceiver())) {
            this.propertyChanged("docReceiver", oldValue, newValue);
        }
    }

    public Employee getDocCopyReceiver() {
        return _persistence_get_docCopyReceiver();
    }

    public void setDocCopyReceiver(Employee docCopyReceiver) {
        Employee newValue;
        Employee oldValue = getDocCopyReceiver();
        _persistence_set_docCopyReceiver(docCopyReceiver);
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getDocCopyReceiver())) {
            this.propertyChanged("docCopyReceiver", oldValue, newValue);
        }
    }

    public String getPortalAuthorName() {
        return _persistence_get_portalAuthorName();
    }

    public void setPortalAuthorName(String portalAuthorName) {
        String oldValue = getPortalAuthorName();
        _persistence_set_portalAuthorName(portalAuthorName);
        String newValue;
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getPortalAuthorName()))
        {
            this.propertyChanged("portalAuthorName", oldValue, newValue);
        }
    }

    public String getPortalAuthorEmail() {
        return _persistence_get_portalAuthorEmail();
    }

    public void setPortalAuthorEmail(String portalAuthorEmail) {
        String oldValue = getPortalAuthorEmail();
        _persistence_set_portalAuthorEmail(portalAuthorEmail);
        String newValue;
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getPortalAuthorEmail()))
        {
            this.propertyChanged("portalAuthorEmail", oldValue, newValue);
        }
    }

    public Boolean getFromPortal() {
        return _persistence_get_fromPortal();
    }

    public void setFromPortal(Boolean fromPortal) {
        Boolean oldValue = getFromPortal();
        _persistence_set_fromPortal(fromPortal);
        Boolean newValue;
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getFromPortal())) {
            this.propertyChanged("fromPortal", oldValue, newValue);
        }
    }

    /**
     * Maps the stored id back to the enum; what comes back for a null or unknown id is decided by
     * PortalPublishState.fromId.
     */
    public PortalPublishState getPortalPublishState() {
        return PortalPublishState.fromId(_persistence_get_portalPublishState());
    }

    /**
     * The comparison and the event use enum values, while the field gets the id; a null argument
     * clears the stored id.
     */
    public void setPortalPublishState(PortalPublishState portalPublishState) {
        PortalPublishState oldValue = this.getPortalPublishState();
        _persistence_set_portalPublishState(portalPublishState == null ? null : portalPublishState.getId());
        PortalPublishState newValue;
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = this.getPortalPublishState())) {
            this.propertyChanged("portalPublishState", oldValue, newValue);
        }
    }

    public String getPortalPublishErrorDescription() {
        return _persistence_get_portalPublishErrorDescription();
    }

    public void setPortalPublishErrorDescription(String portalPublishErrorDescription) {
        String oldValue = getPortalPublishErrorDescription();
        _persistence_set_portalPublishErrorDescription(portalPublishErrorDescription);
        String newValue;
        if (!InstanceUtils.propertyValueEquals(oldValue,
                newValue = getPortalPublishErrorDescription()))
        {
            this.propertyChanged("portalPublishErrorDescription", oldValue, newValue);
        }
    }

    public String getOrderCause() {
        return _persistence_get_orderCause();
    }

    public void setOrderCause(String orderCause) {
        String oldValue = getOrderCause();
        _persistence_set_orderCause(orderCause);
        String newValue;
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue = getOrderCause())) {
            this.propertyChanged("orderCause", oldValue, newValue);
        }
    }

    /**
     * Copies the parent Doc state first, then the order text, order cause and the three Employee
     * links from srcDoc. srcDoc must be a SimpleDoc, or the casts throw ClassCastException. Values
     * are written through the persistence setters, so change tracking sees them but no
     * propertyChanged events fire. The Employee references are shared with srcDoc, not duplicated,
     * and the portal fields are not copied.
     */
    @Override
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures,
                            boolean onlyLastAttachmentsVersion, boolean useOriginalAttachmentCreatorAndCreateTs, boolean copyAllVersionMainAttachment, boolean copyAttachments)
    {
        super.copyFrom(srcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion, useOriginalAttachmentCreatorAndCreateTs, copyAllVersionMainAttachment, copyAttachments);

        _persistence_set_orderText(((SimpleDoc) srcDoc)._persistence_get_orderText());
        _persistence_set_orderCause(((SimpleDoc) srcDoc)._persistence_get_orderCause());
        _persistence_set_docSender(((SimpleDoc) srcDoc)._persistence_get_docSender());
        _persistence_set_docReceiver(((SimpleDoc) srcDoc)._persistence_get_docReceiver());
        _persistence_set_docCopyReceiver(((SimpleDoc) srcDoc)._persistence_get_docCopyReceiver());
    }

    /**
     * The related list names hasAttachments and attachments as the properties this computed value
     * reads. The result is true only when hasAttachments is set and at least one attachment has a
     * publish state other than UNPUBLISHED.
     */
    @MetaProperty(related = {"hasAttachments", "attachments"})
    @SuppressWarnings({"unused", "WeakerAccess"})
    public Boolean getHasPortalAttachments() {
        return _persistence_get_hasAttachments() && null != getPortalAttachments() && !getPortalAttachments().isEmpty();
    }

    /**
     * Returns null when hasAttachments is false. It returns an empty list when getIfAccessible
     * gives null for attachments. Otherwise it returns the ThesisCardAttachment entries whose
     * publish state is set and is not UNPUBLISHED, skipping plain CardAttachment entries.
     */
    protected List<CardAttachment> getPortalAttachments() {
        if (_persistence_get_hasAttachments()) {
            ArrayList<CardAttachment> result = new ArrayList<>();

            // getAttachments() is called only after getIfAccessible yields a non-null value for
            // the attachments property.
            if (Objects.nonNull(TsPersistenceHelper.getIfAccessible(this, "attachments"))) {
                for (CardAttachment a : getAttachments()) {
                    if (a instanceof ThesisCardAttachment) {
                        ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) a;
                        // A null publish state is treated like UNPUBLISHED, and the attachment is
                        // left out.
                        if (Objects.nonNull(thesisCardAttachment.getPortalPublishState()) &&
                                !PortalPublishState.UNPUBLISHED.equals(thesisCardAttachment.getPortalPublishState())
                        ) {
                            result.add(thesisCardAttachment);
                        }
                    }
                }
            }

            return result;
        }
        return null;
    }


    // This code added by CUBA Enhancing
    @Override
    public Object _persistence_post_clone() {
        // Runs on a freshly cloned instance, after the parent's fixup. Each non-null value holder
        // is replaced by its own clone, so the copy and the original do not share lazy-link
        // holders. The listener, fetch group, session and primary key are then cleared, which
        // detaches the clone from the original's tracking and identity.
        super._persistence_post_clone();
        if (this._persistence_docSender_vh != null) {
            this._persistence_docSender_vh = ((WeavedAttributeValueHolderInterface) this._persistence_docSender_vh.clone());
        }
        if (this._persistence_docReceiver_vh != null) {
            this._persistence_docReceiver_vh = ((WeavedAttributeValueHolderInterface) this._persistence_docReceiver_vh.clone());
        }
        if (this._persistence_docCopyReceiver_vh != null) {
            this._persistence_docCopyReceiver_vh = ((WeavedAttributeValueHolderInterface) this._persistence_docCopyReceiver_vh.clone());
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject factory) {
        // Creates an empty instance of this class; the factory argument is not used.
        return new SimpleDoc();
    }

    @Override
    public Object _persistence_get(String attribute) {
        // Name-based raw field access for the persistence layer. It runs no fetch check, fires no
        // change event and does no value-holder sync, so a link returns whatever its field
        // currently holds. Names not listed here are passed to Doc.
        if (attribute == "orderText") {
            return this.orderText;
        }
        if (attribute == "portalAuthorEmail") {
            return this.portalAuthorEmail;
        }
        if (attribute == "portalPublishErrorDescription") {
            return this.portalPublishErrorDescription;
        }
        if (attribute == "portalAuthorName") {
            return this.portalAuthorName;
        }
        if (attribute == "portalPublishState") {
            return this.portalPublishState;
        }
        if (attribute == "docSender") {
            return this.docSender;
        }
        if (attribute == "orderCause") {
            return this.orderCause;
        }
        if (attribute == "docReceiver") {
            return this.docReceiver;
        }
        if (attribute == "fromPortal") {
            return this.fromPortal;
        }
        if (attribute == "docCopyReceiver") {
            return this.docCopyReceiver;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        // Raw write counterpart of _persistence_get. portalPublishState expects the String id, and
        // a value of the wrong type for a listed attribute throws ClassCastException.
        if (attribute == "orderText") {
            this.orderText = ((String) value);
        } else if (attribute == "portalAuthorEmail") {
            this.portalAuthorEmail = ((String) value);
        } else if (attribute == "portalPublishErrorDescription") {
            this.portalPublishErrorDescription = ((String) value);
        } else if (attribute == "portalAuthorName") {
            this.portalAuthorName = ((String) value);
        } else if (attribute == "portalPublishState") {
            this.portalPublishState = ((String) value);
        } else if (attribute == "docSender") {
            this.docSender = ((Employee) value);
        } else if (attribute == "orderCause") {
            this.orderCause = ((String) value);
        } else if (attribute == "docReceiver") {
            this.docReceiver = ((Employee) value);
        } else if (attribute == "fromPortal") {
            this.fromPortal = ((Boolean) value);
        } else if (attribute == "docCopyReceiver") {
            this.docCopyReceiver = ((Employee) value);
        } else {
            super._persistence_set(attribute, value);
        }
    }

    protected String _persistence_get_orderText() {
        // The fetch-group check runs before the field is returned, so an attribute left out of the
        // loaded fetch group is dealt with before its value is used.
        _persistence_checkFetched("orderText");
        return this.orderText;
    }

    protected void _persistence_set_orderText(String orderText) {
        _persistence_checkFetchedForSet("orderText");
        // The change is reported with the old field value before the assignment; swapping the two
        // lines would report the new value as the old one.
        _persistence_propertyChange("orderText", this.orderText, orderText);
        this.orderText = orderText;
    }

    protected String _persistence_get_portalAuthorEmail() {
        _persistence_checkFetched("portalAuthorEmail");
        return this.portalAuthorEmail;
    }

    protected void _persistence_set_portalAuthorEmail(String portalAuthorEmail) {
        _persistence_checkFetchedForSet("portalAuthorEmail");
        _persistence_propertyChange("portalAuthorEmail", this.portalAuthorEmail, portalAuthorEmail);
        this.portalAuthorEmail = portalAuthorEmail;
    }

    protected String _persistence_get_portalPublishErrorDescription() {
        _persistence_checkFetched("portalPublishErrorDescription");
        return this.portalPublishErrorDescription;
    }

    protected void _persistence_set_portalPublishErrorDescription(String portalPublishErrorDescription) {
        _persistence_checkFetchedForSet("portalPublishErrorDescription");
        _persistence_propertyChange("portalPublishErrorDescription", this.portalPublishErrorDescription,
                portalPublishErrorDescription);
        this.portalPublishErrorDescription = portalPublishErrorDescription;
    }

    protected String _persistence_get_portalAuthorName() {
        _persistence_checkFetched("portalAuthorName");
        return this.portalAuthorName;
    }

    protected void _persistence_set_portalAuthorName(String portalAuthorName) {
        _persistence_checkFetchedForSet("portalAuthorName");
        _persistence_propertyChange("portalAuthorName", this.portalAuthorName, portalAuthorName);
        this.portalAuthorName = portalAuthorName;
    }

    protected String _persistence_get_portalPublishState() {
        _persistence_checkFetched("portalPublishState");
        return this.portalPublishState;
    }

    protected void _persistence_set_portalPublishState(String portalPublishState) {
        _persistence_checkFetchedForSet("portalPublishState");
        _persistence_propertyChange("portalPublishState", this.portalPublishState, portalPublishState);
        this.portalPublishState = portalPublishState;
    }

    /**
     * Creates the holder once, from the current field value, and flags it as newly created, which
     * _persistence_get_docSender_vh treats as needing a sync.
     */
    protected void _persistence_initialize_docSender_vh() {
        if (this._persistence_docSender_vh == null) {
            this._persistence_docSender_vh = new ValueHolder(this.docSender);
            this._persistence_docSender_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Returns the holder to the persistence layer. When the holder is coordinated with the
     * property or newly created, it first reads the field through the getter. If that value
     * differs by identity from the holder's, it writes the value back through the setter.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_docSender_vh() {
        _persistence_initialize_docSender_vh();
        if (this._persistence_docSender_vh.isCoordinatedWithProperty()
                || this._persistence_docSender_vh.isNewlyWeavedValueHolder()) {
            Employee employee = _persistence_get_docSender();
            if (employee != this._persistence_docSender_vh.getValue()) {
                _persistence_set_docSender(employee);
            }
        }
        return this._persistence_docSender_vh;
    }

    /**
     * Installs a holder supplied by the persistence layer. If the holder is instantiated, it
     * compares the getter's result with the holder value and calls the setter only if they differ
     * by identity. If not, it nulls the field so the next read goes through the holder rather than
     * a stale field.
     */
    protected void _persistence_set_docSender_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_docSender_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Employee employee = _persistence_get_docSender();
            Object value = valueHolder.getValue();
            if (employee != value) {
                _persistence_set_docSender((Employee) value);
            }
        } else {
            this.docSender = null;
        }
    }

    /**
     * The read goes through the holder, whose getValue() may load the Employee on first access.
     * The result overwrites the field so the field and the holder agree.
     */
    protected Employee _persistence_get_docSender() {
        _persistence_checkFetched("docSender");
        _persistence_initialize_docSender_vh();
        this.docSender = (Employee) this._persistence_docSender_vh.getValue();
        return this.docSender;
    }

    /**
     * Refreshes the field from the holder before reporting the change, so the old value given to
     * _persistence_propertyChange is the loaded one. Both the field and the holder are then
     * updated to the new Employee.
     */
    protected void _persistence_set_docSender(Employee docSender) {
        _persistence_checkFetchedForSet("docSender");
        _persistence_initialize_docSender_vh();
        this.docSender = (Employee) this._persistence_docSender_vh.getValue();
        _persistence_propertyChange("docSender", this.docSender, docSender);
        this.docSender = docSender;
        this._persistence_docSender_vh.setValue(docSender);
    }

    protected String _persistence_get_orderCause() {
        _persistence_checkFetched("orderCause");
        return this.orderCause;
    }

    /**
     * Same scalar pattern: fetch check, change report with the old value, then assignment.
     */
    protected void _persistence_set_orderCause(String orderCause) {
        _persistence_checkFetchedForSet("orderCause");
        _persistence_propertyChange("orderCause", this.orderCause, orderCause);
        this.orderCause = orderCause;
    }

    /**
     * Same holder creation as for docSender, applied to the docReceiver link.
     */
    protected void _persistence_initialize_docReceiver_vh() {
        if (this._persistence_docReceiver_vh == null) {
            this._persistence_docReceiver_vh = new ValueHolder(this.docReceiver);
            this._persistence_docReceiver_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync as _persistence_get_docSender_vh: the field value is pushed into the holder when
     * they differ and the holder is coordinated or new.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_docReceiver_vh() {
        _persistence_initialize_docReceiver_vh();
        if (this._persistence_docReceiver_vh.isCoordinatedWithProperty()
                || this._persistence_docReceiver_vh.isNewlyWeavedValueHolder()) {
            Employee employee = _persistence_get_docReceiver();
            if (employee != this._persistence_docReceiver_vh.getValue()) {
                _persistence_set_docReceiver(employee);
            }
        }
        return this._persistence_docReceiver_vh;
    }

    /**
     * Same install logic as for docSender: an instantiated holder is reconciled through the
     * setter, and an uninstantiated one nulls the field.
     */
    protected void _persistence_set_docReceiver_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_docReceiver_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Employee employee = _persistence_get_docReceiver();
            Object value = valueHolder.getValue();
            if (employee != value) {
                _persistence_set_docReceiver((Employee) value);
            }
        } else {
            this.docReceiver = null;
        }
    }

    /**
     * Reads docReceiver through its holder, which may load it, and copies the result into the
     * field.
     */
    protected Employee _persistence_get_docReceiver() {
        _persistence_checkFetched("docReceiver");
        _persistence_initialize_docReceiver_vh();
        this.docReceiver = (Employee) this._persistence_docReceiver_vh.getValue();
        return this.docReceiver;
    }

    /**
     * Refreshes the field from the holder, reports the change, then stores the new value in both
     * places.
     */
    protected void _persistence_set_docReceiver(Employee docReceiver) {
        _persistence_checkFetchedForSet("docReceiver");
        _persistence_initialize_docReceiver_vh();
        this.docReceiver = (Employee) this._persistence_docReceiver_vh.getValue();
        _persistence_propertyChange("docReceiver", this.docReceiver, docReceiver);
        this.docReceiver = docReceiver;
        this._persistence_docReceiver_vh.setValue(docReceiver);
    }

    protected Boolean _persistence_get_fromPortal() {
        _persistence_checkFetched("fromPortal");
        return this.fromPortal;
    }

    /**
     * Reports old against new before assigning; a null argument overwrites the false default.
     */
    protected void _persistence_set_fromPortal(Boolean fromPortal) {
        _persistence_checkFetchedForSet("fromPortal");
        _persistence_propertyChange("fromPortal", this.fromPortal, fromPortal);
        this.fromPortal = fromPortal;
    }

    /**
     * Holder creation for the docCopyReceiver link, flagged as newly created like the other two.
     */
    protected void _persistence_initialize_docCopyReceiver_vh() {
        if (this._persistence_docCopyReceiver_vh == null) {
            this._persistence_docCopyReceiver_vh = new ValueHolder(this.docCopyReceiver);
            this._persistence_docCopyReceiver_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Syncs the docCopyReceiver field into its holder before returning it, under the same
     * coordinated-or-new condition.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_docCopyReceiver_vh() {
        _persistence_initialize_docCopyReceiver_vh();
        if (this._persistence_docCopyReceiver_vh.isCoordinatedWithProperty()
                || this._persistence_docCopyReceiver_vh.isNewlyWeavedValueHolder()) {
            Employee employee = _persistence_get_docCopyReceiver();
            if (employee != this._persistence_docCopyReceiver_vh.getValue()) {
                _persistence_set_docCopyReceiver(employee);
            }
        }
        return this._persistence_docCopyReceiver_vh;
    }

    /**
     * Installs the docCopyReceiver holder, reconciling through the setter when it is instantiated
     * and nulling the field when it is not.
     */
    protected void _persistence_set_docCopyReceiver_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_docCopyReceiver_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Employee employee = _persistence_get_docCopyReceiver();
            Object value = valueHolder.getValue();
            if (employee != value) {
                _persistence_set_docCopyReceiver((Employee) value);
            }
        } else {
            this.docCopyReceiver = null;
        }
    }

    /**
     * Reads docCopyReceiver through its holder and mirrors the result into the field.
     */
    protected Employee _persistence_get_docCopyReceiver() {
        _persistence_checkFetched("docCopyReceiver");
        _persistence_initialize_docCopyReceiver_vh();
        this.docCopyReceiver = (Employee) this._persistence_docCopyReceiver_vh.getValue();
        return this.docCopyReceiver;
    }

    /**
     * Same order as the other link setters: refresh from the holder, report the change, assign the
     * field, update the holder.
     */
    protected void _persistence_set_docCopyReceiver(Employee docCopyReceiver) {
        _persistence_checkFetchedForSet("docCopyReceiver");
        _persistence_initialize_docCopyReceiver_vh();
        this.docCopyReceiver = (Employee) this._persistence_docCopyReceiver_vh.getValue();
        _persistence_propertyChange("docCopyReceiver", this.docCopyReceiver, docCopyReceiver);
        this.docCopyReceiver = docCopyReceiver;
        this._persistence_docCopyReceiver_vh.setValue(docCopyReceiver);
    }

    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_docSender_vh;
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_docReceiver_vh;
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_docCopyReceiver_vh;
}
