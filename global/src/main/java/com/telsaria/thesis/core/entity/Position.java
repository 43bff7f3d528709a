/*
 * Stores a named position in DF_POSITION with a name of at most 400 characters and a lazily loaded
 * list of Employee rows whose position field refers back to it. The table also has an UPPER_NAME
 * column that is declared unmapped for schema generation, so this entity neither reads nor writes
 * it. Public getters read through the _persistence_get_ helpers. Public setters write through the
 * _persistence_set_ helpers, then raise propertyChanged only when
 * InstanceUtils.propertyValueEquals reports that the old and new values differ.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.global.DdlGeneration;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Listeners("thesis_PositionEntityListener")
@NamePattern("%s|name")
@DdlGeneration(unmappedColumns = "UPPER_NAME")
@Table(name = "DF_POSITION")
@Entity(name = "df$Position")
@EnableRestore
public class Position extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

    static final long serialVersionUID = 6428627355848848690L;

    /**
     * The length of 400 bounds only the column; nothing here trims or checks the name before it is
     * stored.
     */
    @Column(name = "NAME", length = 400)
    protected String name;

    /**
     * Mapped by Employee.position, so the Employee side holds the foreign key, and the list is
     * loaded only when first read.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "position")
    @Composition
    protected List<Employee> employees;

    public String getName() {
        return _persistence_get_name();
    }

    /**
     * Old value is read before the write and new value after it, so the event carries both.
     * Writing the same name again raises nothing.
     */
    public void setName(String name) {
        String __prevValue = getName();
        _persistence_set_name(name);
        String __newValue = getName();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("name", __prevValue, __newValue);
        }
    }

    public List<Employee> getEmployees() {
        return _persistence_get_employees();
    }

    /**
     * Replacing the list goes through here, but changing the elements of the list returned by
     * getEmployees raises no propertyChanged.
     */
    public void setEmployees(List<Employee> employees) {
        List<Employee> __prevValue = getEmployees();
        _persistence_set_employees(employees);
        List<Employee> __newValue = getEmployees();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("employees", __prevValue, __newValue);
        }
    }

    @Override
    public Object _persistence_post_clone () {
        // The base clone step runs first. Then the clone's listener, fetch group, session and
        // primary key are cleared so it does not share them with the source.
        super._persistence_post_clone();
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }
    /**
     * Ignores the factory argument and returns a blank Position whose fields hold their Java
     * defaults.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new Position();
    }
    @Override
    public Object _persistence_get(String attributeName) {
        // Compared by identity with ==, so only the same String instance as these literals
        // matches. Anything else goes to StandardEntity's lookup.
        if (attributeName == "name") {
            return this.name;
        } else
        if (attributeName == "employees") {
            return this.employees;
        }
        return super._persistence_get(attributeName);
    }
    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "name") {
            this.name = (String)value;
            return;
        } else
        if (attributeName == "employees") {
            this.employees = (List)value;
            return;
        }
        super._persistence_set(attributeName, value);
    }



    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }


    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        // Must run before the assignment because it takes the current field as the old value.
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }


    protected List _persistence_get_employees() {
        _persistence_checkFetched("employees");
        return this.employees;
    }


    protected void _persistence_set_employees(List employees) {
        _persistence_checkFetchedForSet("employees");
        // Same ordering as for name: report with the old list, then replace it.
        _persistence_propertyChange("employees", this.employees, employees);
        this.employees = employees;
    }

}
