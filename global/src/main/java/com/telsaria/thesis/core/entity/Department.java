/*
 * Maps a department: a kind of correspondent kept in its own table, joined to the correspondent
 * row by its id, with a short code, an optional parent department and the employees that point
 * back to it. Each public setter reads the old value and stores the new one through a persistence
 * accessor. That accessor checks the attribute was fetched and reports the change to EclipseLink's
 * listener. The setter then raises the entity's own change event, but only if the stored value
 * really differs. The parent link is held both in a field and in a lazy value holder, and every
 * parent accessor keeps the two in step.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.global.TsPersistenceHelper;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Rows of the shared correspondent hierarchy with discriminator "D" are read as departments, and
 * the instance name shown to users is the name attribute.
 */
@Entity(name = "df$Department")
@Table(name = "DF_DEPARTMENT")
@PrimaryKeyJoinColumn(name = "CORRESPONDENT_ID", referencedColumnName = "ID")
@DiscriminatorValue("D")
@NamePattern("%s|name")
@Listeners({"thesis_BelongOrganizationEntityListener", "thesis_DepartmentEntityListener"})
@EnableRestore
@TrackEditScreenHistory
public class Department extends Correspondent implements BelongOrganization, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = -7528052925719566309L;

    // Department code, limited by the column to 20 characters.
    @Column(name = "CODE", length = 20)
    protected String code;

    // Loaded on first access through the value holder declared further down, not together with the
    // department itself.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_DEPARTMENT_ID")
    protected Department parentDepartment;

    // Inverse side of Employee.department: under JPA the foreign key is owned by the employee, so
    // editing this list alone does not move an employee between departments.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "department")
    protected List<Employee> employees;

    // Declared as depending on name and organization, so it is recomputed or loaded together with
    // those two properties.
    @MetaProperty(related = {"name", "organization"})
    public String getNameWithOrganization() {
        // Uses the organization only if it was loaded and is not null; for example name "Sales"
        // with organization "North" is passed to the localized "departmentNameWithOrganization"
        // message, while a department whose organization is missing from the loaded view yields
        // just "Sales".
        return (TsPersistenceHelper.isPropertyAccessible(
                this, "organization") && getOrganization() != null) ?
                AppBeans.get(Messages.class).formatMessage(
                        Department.class, "departmentNameWithOrganization",
                        getName(), getOrganization().getName()) :
                getName();
    }

    public String getCode() {
        return  _persistence_get_code();
    }

    // Two notifications happen here: the persistence setter informs EclipseLink's change tracking,
    // and propertyChanged informs the entity's own listeners.
    public void setCode(String code) {
        String _tmp_code = getCode();
        _persistence_set_code(code);

        Object value = null;

        // The value is read back through the getter so the event carries what was actually stored.
        value = getCode();

        // Setting "A1" over "A1" raises no event; setting "A1" over null raises one with old value
        // null and new value "A1".
        if (!InstanceUtils.propertyValueEquals(_tmp_code, value)) {
            propertyChanged("code", _tmp_code, value);
        }
    }

    public Department getParentDepartment() {
        return  _persistence_get_parentDepartment();
    }

    // Reading the old value through the getter may load the current parent from its value holder
    // before it is replaced.
    public void setParentDepartment(Department parentDepartment) {
        Department _tmp_parentDepartment = getParentDepartment();
        _persistence_set_parentDepartment(parentDepartment);

        Object value = null;

        value = getParentDepartment();

        if (!InstanceUtils.propertyValueEquals(_tmp_parentDepartment, value)) {
            propertyChanged("parentDepartment", _tmp_parentDepartment, value);
        }
    }

    public List<Employee> getEmployees() {
        return  _persistence_get_employees();
    }

    // The old list is read before the assignment so the event can report it; equality is judged by
    // InstanceUtils, not by reference alone.
    public void setEmployees(List<Employee> employees) {
        List _tmp_employees = getEmployees();
        _persistence_set_employees(employees);

        Object value = null;

        value = getEmployees();

        if (!InstanceUtils.propertyValueEquals(_tmp_employees, value)) {
            propertyChanged("employees", _tmp_employees, value);
        }
    }

    // Prepares a copy for use as a separate instance.
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The copy gets its own value holder, so loading or replacing the parent on one instance
        // does not change the other.
        if (_persistence_parentDepartment_vh != null) {
            _persistence_parentDepartment_vh =
                    (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) _persistence_parentDepartment_vh.clone();
        }
        // The copy starts detached, with no change listener, fetch group, session or cached
        // primary key from the original.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    // Lazy holder for the parent department; the parentDepartment field is refreshed from it on
    // every read and write.
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_parentDepartment_vh;
    @Override
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {return new Department(); }
    @Override
    public Object _persistence_get(String attributeName) {
        // Untyped access by attribute name; names that are not declared here fall through to the
        // parent class.
        if (attributeName == "code") { return code; }
        if (attributeName == "parentDepartment") { return parentDepartment; }
        if (attributeName == "employees") { return employees ;}
        return super._persistence_get(attributeName);
    }
    @Override
    public void _persistence_set(String attributeName, Object value) {
        // Writes straight to the fields, skipping fetch checks, change events and the value
        // holder.
        if (attributeName == "code") {this.code = (String) value; return; }
        if (attributeName == "parentDepartment") {this.parentDepartment = (Department)value; return;}
        if (attributeName == "employees") {this.employees = (List) value; return;}
        super._persistence_set(attributeName, value);
        return;
    }

    // Fails over to EclipseLink's unfetched-attribute handling if code was left out of the loaded
    // fetch group.
    protected java.lang.String _persistence_get_code() {
        _persistence_checkFetched("code");
        return this.code;
    }

    protected void _persistence_set_code(java.lang.String code) {
        _persistence_checkFetchedForSet("code");
        // The change is reported before the field is updated, so the listener still sees the old
        // value in the event.
        _persistence_propertyChange("code", this.code, code);
        this.code = code;
    }

    // Creates the holder on first use, seeded with the current field value, and marks it as new so
    // the next holder read syncs it with the field.
    protected void _persistence_initialize_parentDepartment_vh() {
        if (_persistence_parentDepartment_vh == null) {
            _persistence_parentDepartment_vh = new org.eclipse.persistence.indirection.ValueHolder(parentDepartment);
            _persistence_parentDepartment_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected
            org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_parentDepartment_vh() {
        _persistence_initialize_parentDepartment_vh();
        // For a coordinated or newly created holder, the field's current value is written back
        // through the setter if it differs, so holder and field agree before the holder is handed
        // out.
        if ((_persistence_parentDepartment_vh.isCoordinatedWithProperty() || _persistence_parentDepartment_vh.isNewlyWeavedValueHolder())) {
            com.telsaria.thesis.core.entity.Department parentDepartment = this._persistence_get_parentDepartment();
            if (parentDepartment != _persistence_parentDepartment_vh.getValue()) {
                _persistence_set_parentDepartment(parentDepartment);
            }
        }
        return _persistence_parentDepartment_vh;
    }

    // Replacing the holder either copies its already loaded value into the field or, when nothing
    // is loaded yet, clears the field.
    protected void _persistence_set_parentDepartment_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface
                                                                vh) {
        _persistence_parentDepartment_vh = vh;
        if (vh.isInstantiated()) {
            com.telsaria.thesis.core.entity.Department parentDepartment = this._persistence_get_parentDepartment();
            Object value = vh.getValue();
            if (parentDepartment != value) {
                _persistence_set_parentDepartment((com.telsaria.thesis.core.entity.Department) value);
            }
        } else {
            // Clearing the field leaves the holder as the only source, so the next get loads the
            // parent from it.
            parentDepartment = null;
        }
    }

    // The returned parent always comes from the holder, which may trigger a lazy load; the field
    // is only a mirror.
    protected com.telsaria.thesis.core.entity.Department _persistence_get_parentDepartment() {
        _persistence_checkFetched("parentDepartment");
        _persistence_initialize_parentDepartment_vh();
        parentDepartment = (com.telsaria.thesis.core.entity.Department) _persistence_parentDepartment_vh.getValue();
        return this.parentDepartment;
    }

    protected void _persistence_set_parentDepartment(com.telsaria.thesis.core.entity.Department parentDepartment) {
        _persistence_checkFetchedForSet("parentDepartment");
        _persistence_initialize_parentDepartment_vh();
        // The field is refreshed from the holder first, so the change event reports the real old
        // parent rather than a stale field value.
        this.parentDepartment = (com.telsaria.thesis.core.entity.Department) _persistence_parentDepartment_vh.getValue();
        _persistence_propertyChange("parentDepartment", this.parentDepartment, parentDepartment);
        this.parentDepartment = parentDepartment;
        // The holder is updated last so later reads through it return the new parent.
        _persistence_parentDepartment_vh.setValue(parentDepartment);
    }

    // No value holder here; the list is returned as stored, after the fetch-group check.
    protected java.util.List _persistence_get_employees() {
        _persistence_checkFetched("employees");
        return this.employees;
    }

    protected void _persistence_set_employees(java.util.List employees) {
        _persistence_checkFetchedForSet("employees");
        _persistence_propertyChange("employees", this.employees, employees);
        this.employees = employees;
    }
}
