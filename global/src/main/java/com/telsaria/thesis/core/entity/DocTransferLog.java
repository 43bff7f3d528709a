/*
 * A persistent log entry that ties a document's office data to an employee, with a type, a
 * required transfer date, an optional return date, a returned flag and a free-text comment. Each
 * public setter reads the old value, writes through a protected _persistence_set_* method, reads
 * the value back and calls propertyChanged only if it differs. The two lazy references,
 * docOfficeData and employee, each keep their real value in a value holder. Their plain fields
 * mirror that holder: getters copy from the holder into the field, and setters write to both. The
 * type is stored as an integer id and exposed as TransferLogType, and getOriginal is derived from
 * it.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.enums.TransferLogType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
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

@Entity(name = "df$DocTransferLog")
@Table(name = "DF_DOC_TRANSFER_LOG")
public class DocTransferLog extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = 1709287897350387620L;

    /**
     * Lazy and optional; the loaded value lives in _persistence_docOfficeData_vh, and this field
     * only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_OFFICE_DATA_ID")
    protected DocOfficeData docOfficeData;

    /**
     * Holds the TransferLogType id rather than the enum; getType and setType convert in each
     * direction.
     */
    @Column(name = "TYPE", nullable = false)
    protected Integer type;

    /**
     * optional = false makes the employee a required reference, loaded lazily through
     * _persistence_employee_vh.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "EMPLOYEE_ID")
    protected Employee employee;

    @Column(name = "TRANSFER_DATE", nullable = false)
    protected Date transferDate;

    @Column(name = "RETURN_DATE")
    protected Date returnDate;

    @Column(name = "RETURNED")
    protected Boolean returned;

    @Lob
    @Column(name = "COMMENT_")
    protected String comment;

    /**
     * Stays null until _persistence_initialize_docOfficeData_vh creates it. Transient and
     * XmlTransient keep it out of the table and out of XML output.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_docOfficeData_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_employee_vh;

    /**
     * The message is looked up under this class with the fixed key "Doc.docTransferLogs", so every
     * instance shows the same localized text whatever its field values.
     */
    @Override
    public String getInstanceName() {
        Messages messages = (Messages) AppBeans.get("cuba_Messages");
        return messages.getMessage(getClass(), "Doc.docTransferLogs");
    }

    public DocOfficeData getDocOfficeData() {
        return this._persistence_get_docOfficeData();
    }

    /**
     * Reading the old value through the getter goes through the value holder, so it may load the
     * lazy reference before it is replaced.
     */
    public void setDocOfficeData(DocOfficeData docOfficeData) {
        DocOfficeData oldDocOfficeData = getDocOfficeData();
        this._persistence_set_docOfficeData(docOfficeData);
        DocOfficeData newDocOfficeData = getDocOfficeData();
        if (!InstanceUtils.propertyValueEquals(oldDocOfficeData, newDocOfficeData)) {
            propertyChanged("docOfficeData", oldDocOfficeData, newDocOfficeData);
        }
    }

    /**
     * The public type is computed from the stored integer on every call; there is no cached enum
     * field.
     */
    public TransferLogType getType() {
        return TransferLogType.fromId(_persistence_get_type());
    }

    public void setType(TransferLogType type) {
        TransferLogType oldType = getType();
        // A null type stores a null id. Change detection compares the enum values from getType,
        // not the raw ids.
        _persistence_set_type(type == null ? null : type.getId());
        TransferLogType newType = getType();
        if (!InstanceUtils.propertyValueEquals(oldType, newType)) {
            propertyChanged("type", oldType, newType);
        }
    }

    public Employee getEmployee() {
        return this._persistence_get_employee();
    }

    public void setEmployee(Employee employee) {
        Employee oldEmployee = getEmployee();
        this._persistence_set_employee(employee);
        Employee newEmployee = getEmployee();
        if (!InstanceUtils.propertyValueEquals(oldEmployee, newEmployee)) {
            propertyChanged("employee", oldEmployee, newEmployee);
        }
    }

    public Date getTransferDate() {
        return this._persistence_get_transferDate();
    }

    public void setTransferDate(Date transferDate) {
        Date oldTransferDate = getTransferDate();
        this._persistence_set_transferDate(transferDate);
        Date newTransferDate = getTransferDate();
        if (!InstanceUtils.propertyValueEquals(oldTransferDate, newTransferDate)) {
            propertyChanged("transferDate", oldTransferDate, newTransferDate);
        }
    }

    public Date getReturnDate() {
        return this._persistence_get_returnDate();
    }

    public void setReturnDate(Date returnDate) {
        Date oldReturnDate = getReturnDate();
        this._persistence_set_returnDate(returnDate);
        Date newReturnDate = getReturnDate();
        if (!InstanceUtils.propertyValueEquals(oldReturnDate, newReturnDate)) {
            propertyChanged("returnDate", oldReturnDate, newReturnDate);
        }
    }

    public Boolean getReturned() {
        return this._persistence_get_returned();
    }

    public void setReturned(Boolean returned) {
        Boolean oldReturned = getReturned();
        this._persistence_set_returned(returned);
        Boolean newReturned = getReturned();
        if (!InstanceUtils.propertyValueEquals(oldReturned, newReturned)) {
            propertyChanged("returned", oldReturned, newReturned);
        }
    }

    public String getComment() {
        return this._persistence_get_comment();
    }

    public void setComment(String comment) {
        String oldComment = getComment();
        this._persistence_set_comment(comment);
        String newComment = getComment();
        if (!InstanceUtils.propertyValueEquals(oldComment, newComment)) {
            propertyChanged("comment", oldComment, newComment);
        }
    }

    /**
     * A read-only derived property with no column or setter. Calling equals on the ORIGINAL
     * constant's id makes a null stored type give false instead of throwing. Reading through
     * _persistence_get_type keeps the fetched check in force.
     */
    @MetaProperty
    public Boolean getOriginal() {
        return TransferLogType.ORIGINAL.getId().equals(this._persistence_get_type());
    }

    @Override
    public Object _persistence_post_clone() {
        // The superclass part is copied first; the entity's own holders and persistence state are
        // handled after it.
        super._persistence_post_clone();
        // Each holder is cloned so the copy and the source do not share one holder; otherwise
        // setting a reference on one would change the other.
        if (_persistence_docOfficeData_vh != null) {
            _persistence_docOfficeData_vh = (WeavedAttributeValueHolderInterface) _persistence_docOfficeData_vh.clone();
        }
        if (_persistence_employee_vh != null) {
            _persistence_employee_vh = (WeavedAttributeValueHolderInterface) _persistence_employee_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        return new DocTransferLog();
    }

    // Attribute names are interned by the persistence provider, so identity comparison is used
    @Override
    public Object _persistence_get(String attribute) {
        // Returns the raw fields with no fetched check and no holder lookup. For docOfficeData and
        // employee this is whatever was last mirrored into the field.
        if (attribute == "docOfficeData") {
            return docOfficeData;
        }
        if (attribute == "type") {
            return type;
        }
        if (attribute == "transferDate") {
            return transferDate;
        }
        if (attribute == "employee") {
            return employee;
        }
        if (attribute == "returnDate") {
            return returnDate;
        }
        if (attribute == "comment") {
            return comment;
        }
        if (attribute == "returned") {
            return returned;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        // Assigns raw fields only: no change notification, no fetched check, and the value holders
        // of the two references are left as they are.
        if (attribute == "docOfficeData") {
            docOfficeData = (DocOfficeData) value;
            return;
        }
        if (attribute == "type") {
            type = (Integer) value;
            return;
        }
        if (attribute == "transferDate") {
            transferDate = (Date) value;
            return;
        }
        if (attribute == "employee") {
            employee = (Employee) value;
            return;
        }
        if (attribute == "returnDate") {
            returnDate = (Date) value;
            return;
        }
        if (attribute == "comment") {
            comment = (String) value;
            return;
        }
        if (attribute == "returned") {
            returned = (Boolean) value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    /**
     * Wraps the current field value in a new holder marked as newly created; an existing holder is
     * kept, so repeated calls are harmless.
     */
    protected void _persistence_initialize_docOfficeData_vh() {
        if (_persistence_docOfficeData_vh == null) {
            _persistence_docOfficeData_vh = new ValueHolder(docOfficeData);
            _persistence_docOfficeData_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * When the holder is coordinated with the property or was just created, the value is re-read
     * through the getter. If that value is not the same object as the holder's, it is written back
     * through the setter. The caller always gets back a non-null holder.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_docOfficeData_vh() {
        _persistence_initialize_docOfficeData_vh();
        if (_persistence_docOfficeData_vh.isCoordinatedWithProperty()
                || _persistence_docOfficeData_vh.isNewlyWeavedValueHolder()) {
            DocOfficeData data = _persistence_get_docOfficeData();
            if (data != _persistence_docOfficeData_vh.getValue()) {
                _persistence_set_docOfficeData(data);
            }
        }
        return _persistence_docOfficeData_vh;
    }

    /**
     * An instantiated holder has its value copied into the field through the setter, which records
     * a change only if the object differs. An uninstantiated holder clears the field instead,
     * leaving the getter to take the value from the holder.
     */
    protected void _persistence_set_docOfficeData_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_docOfficeData_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            DocOfficeData data = _persistence_get_docOfficeData();
            Object value = valueHolder.getValue();
            if (data != value) {
                _persistence_set_docOfficeData((DocOfficeData) value);
            }
        } else {
            docOfficeData = null;
        }
    }

    /**
     * The holder is the source of truth: the field is overwritten from it on every read, so a
     * value assigned only to the field is lost here.
     */
    protected DocOfficeData _persistence_get_docOfficeData() {
        _persistence_checkFetched("docOfficeData");
        _persistence_initialize_docOfficeData_vh();
        docOfficeData = (DocOfficeData) _persistence_docOfficeData_vh.getValue();
        return docOfficeData;
    }

    /**
     * The field is first refreshed from the holder so the change event carries the real old value.
     * For example, with the field null, the holder at D1 and an argument of D2, the event reports
     * D1 to D2. The field and the holder are then both set to D2.
     */
    protected void _persistence_set_docOfficeData(DocOfficeData docOfficeData) {
        _persistence_checkFetchedForSet("docOfficeData");
        _persistence_initialize_docOfficeData_vh();
        this.docOfficeData = (DocOfficeData) _persistence_docOfficeData_vh.getValue();
        _persistence_propertyChange("docOfficeData", this.docOfficeData, docOfficeData);
        this.docOfficeData = docOfficeData;
        _persistence_docOfficeData_vh.setValue(docOfficeData);
    }

    protected Integer _persistence_get_type() {
        _persistence_checkFetched("type");
        return type;
    }

    /**
     * The same order holds here: fetched check, change event with the old value still in place,
     * then assignment.
     */
    protected void _persistence_set_type(Integer type) {
        _persistence_checkFetchedForSet("type");
        _persistence_propertyChange("type", this.type, type);
        this.type = type;
    }

    protected Date _persistence_get_transferDate() {
        _persistence_checkFetched("transferDate");
        return transferDate;
    }

    protected void _persistence_set_transferDate(Date transferDate) {
        _persistence_checkFetchedForSet("transferDate");
        _persistence_propertyChange("transferDate", this.transferDate, transferDate);
        this.transferDate = transferDate;
    }

    /**
     * Works like the docOfficeData holder: created once from the current field value and marked as
     * newly created.
     */
    protected void _persistence_initialize_employee_vh() {
        if (_persistence_employee_vh == null) {
            _persistence_employee_vh = new ValueHolder(employee);
            _persistence_employee_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * The employee counterpart of the docOfficeData holder getter. The local variable shadows the
     * field, so the comparison uses the value just read through the getter.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_employee_vh() {
        _persistence_initialize_employee_vh();
        if (_persistence_employee_vh.isCoordinatedWithProperty() || _persistence_employee_vh.isNewlyWeavedValueHolder()) {
            Employee employee = _persistence_get_employee();
            if (employee != _persistence_employee_vh.getValue()) {
                _persistence_set_employee(employee);
            }
        }
        return _persistence_employee_vh;
    }

    /**
     * An uninstantiated holder clears the field, so later reads go through
     * _persistence_get_employee and the holder.
     */
    protected void _persistence_set_employee_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_employee_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Employee employee = _persistence_get_employee();
            Object value = valueHolder.getValue();
            if (employee != value) {
                _persistence_set_employee((Employee) value);
            }
        } else {
            this.employee = null;
        }
    }

    /**
     * As with docOfficeData, every read overwrites the employee field from the holder.
     */
    protected Employee _persistence_get_employee() {
        _persistence_checkFetched("employee");
        _persistence_initialize_employee_vh();
        employee = (Employee) _persistence_employee_vh.getValue();
        return employee;
    }

    /**
     * The old value is taken from the holder before the change is reported; the new employee then
     * goes into both the field and the holder.
     */
    protected void _persistence_set_employee(Employee employee) {
        _persistence_checkFetchedForSet("employee");
        _persistence_initialize_employee_vh();
        this.employee = (Employee) _persistence_employee_vh.getValue();
        _persistence_propertyChange("employee", this.employee, employee);
        this.employee = employee;
        _persistence_employee_vh.setValue(employee);
    }

    protected Date _persistence_get_returnDate() {
        _persistence_checkFetched("returnDate");
        return returnDate;
    }

    /**
     * Plain columns such as returnDate, returned and comment have no holder: a fetched check, a
     * change event with the old value, then direct assignment.
     */
    protected void _persistence_set_returnDate(Date returnDate) {
        _persistence_checkFetchedForSet("returnDate");
        _persistence_propertyChange("returnDate", this.returnDate, returnDate);
        this.returnDate = returnDate;
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    /**
     * The returned flag is a nullable Boolean, so a log entry can be neither marked returned nor
     * not returned.
     */
    protected Boolean _persistence_get_returned() {
        _persistence_checkFetched("returned");
        return returned;
    }

    protected void _persistence_set_returned(Boolean returned) {
        _persistence_checkFetchedForSet("returned");
        _persistence_propertyChange("returned", this.returned, returned);
        this.returned = returned;
    }
}
