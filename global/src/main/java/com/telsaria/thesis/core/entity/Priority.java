/*
 * Stores a priority entry in TM_PRIORITY with a required name of up to 50 characters and an
 * optional order number. Public getters read through the _persistence_get_ helpers. Public setters
 * write through the _persistence_set_ helpers, then raise propertyChanged only when
 * InstanceUtils.propertyValueEquals says the value changed. _persistence_get and _persistence_set
 * give name-based access to the two fields and defer to StandardEntity for every other name.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@NamePattern("%s|name")
@Table(name = "TM_PRIORITY")
@Entity(name = "tm$Priority")
@EnableRestore
@TrackEditScreenHistory
public class Priority extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = 4390828849412002148L;

    /**
     * The column name is lower case and the column is declared non-null with length 50. The name
     * pattern also uses this value as the display name.
     */
    @Column(name = "name", nullable = false, length = 50)
    protected String name;

    /**
     * The column is nullable by default. Nothing in this class checks the range or uniqueness of
     * the number, so two priorities may share an order number.
     */
    @Column(name = "ORDER_NO", length = 3)
    protected Integer orderNo;

    public Integer getOrderNo() {
        return _persistence_get_orderNo();
    }

    /**
     * Reads the number before and after the write; for example, 2 replaced by 3 raises
     * propertyChanged("orderNo", 2, 3), while 2 replaced by 2 raises nothing.
     */
    public void setOrderNo(Integer orderNo) {
        Integer __prevValue = getOrderNo();
        _persistence_set_orderNo(orderNo);
        Integer __newValue = getOrderNo();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("orderNo", __prevValue, __newValue);
        }
    }

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        String __prevValue = getName();
        _persistence_set_name(name);
        String __newValue = getName();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("name", __prevValue, __newValue);
        }
    }

    @Override
    public Object _persistence_post_clone () {
        // After the base clone step, the clone's listener, fetch group, session and primary key
        // are cleared so it shares none of them with the source.
        super._persistence_post_clone();
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }
    /**
     * Ignores the factory argument and returns an empty Priority.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new Priority();
    }
    @Override
    public Object _persistence_get(String attributeName) {
        // Matches names with ==, so only the identical String instance of each literal is
        // recognised. Any other name falls through to StandardEntity.
        if (attributeName == "orderNo") {
            return this.orderNo;
        } else
        if (attributeName == "name") {
            return this.name;
        }
        return super._persistence_get(attributeName);
    }
    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "orderNo") {
            this.orderNo = (Integer)value;
            return;
        } else
        if (attributeName == "name") {
            this.name = (String)value;
            return;
        }
        super._persistence_set(attributeName, value);
    }



    protected Integer _persistence_get_orderNo() {
        _persistence_checkFetched("orderNo");
        return this.orderNo;
    }


    protected void _persistence_set_orderNo(Integer orderNo) {
        _persistence_checkFetchedForSet("orderNo");
        // Reports the change with the current field as the old value, so it has to come before the
        // assignment.
        _persistence_propertyChange("orderNo", this.orderNo, orderNo);
        this.orderNo = orderNo;
    }


    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }


    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        // Same order as for orderNo: report the old and new name, then overwrite the field.
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

}
