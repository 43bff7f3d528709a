/*
 * Extends EntityStatistics as the persistent entity ts$EntityStatistics with one nullable integer
 * column, SEARCH_PICKER_FIELD_THRESHOLD. The public getter and setter go through protected
 * _persistence_ accessors. These check that the attribute is fetched and notify the persistence
 * change listener, and the setter then raises propertyChanged for real changes. The name-based
 * _persistence_get and _persistence_set serve this one attribute and hand every other name to the
 * superclass. _persistence_post_clone strips session state from a copy.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.EntityStatistics;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity(name = "ts$EntityStatistics")
@Extends(EntityStatistics.class)
@SystemLevel
@DiscriminatorValue("10")
public class ThesisEntityStatistics extends EntityStatistics implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

    static final long serialVersionUID = 7354122561641989205L;

    @Column(name = "SEARCH_PICKER_FIELD_THRESHOLD")
    protected Integer searchPickerFieldThreshold;

    public Integer getSearchPickerFieldThreshold() {
        return _persistence_get_searchPickerFieldThreshold();
    }

    /**
     * Reads the old value, writes through the tracked setter, then reads the value back. Setting
     * 50 over 50 fires nothing, while going from null to 50 fires propertyChanged with old null
     * and new 50.
     */
    public void setSearchPickerFieldThreshold(Integer searchPickerFieldThreshold) {
        Integer oldValue = getSearchPickerFieldThreshold();
        _persistence_set_searchPickerFieldThreshold(searchPickerFieldThreshold);
        Integer newValue = getSearchPickerFieldThreshold();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this)
                    .propertyChanged("searchPickerFieldThreshold", oldValue,
                    newValue);
        }
    }

    // EclipseLink weaving support
    @Override
    public Object _persistence_post_clone() {
        // After the superclass step, the clone loses the inherited listener, fetch group, session
        // and primary key, so it carries none of the source object's tracking state.
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        return new ThesisEntityStatistics();
    }

    @Override
    public Object _persistence_get(String s) {
        // Only this attribute name is handled at this level; all other names fall through to the
        // superclass.
        if (s == "searchPickerFieldThreshold") {
            return searchPickerFieldThreshold;
        }
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        if (s == "searchPickerFieldThreshold") {
            searchPickerFieldThreshold = (Integer) o;
            return;
        }
        super._persistence_set(s, o);
    }

    protected Integer _persistence_get_searchPickerFieldThreshold() {
        _persistence_checkFetched("searchPickerFieldThreshold");
        return searchPickerFieldThreshold;
    }

    protected void _persistence_set_searchPickerFieldThreshold(Integer searchPickerFieldThreshold) {
        _persistence_checkFetchedForSet("searchPickerFieldThreshold");
        // The change is reported before the assignment, while the field still holds the old value
        // that is passed as the second argument.
        _persistence_propertyChange("searchPickerFieldThreshold", this.searchPickerFieldThreshold,
                searchPickerFieldThreshold);
        this.searchPickerFieldThreshold = searchPickerFieldThreshold;
    }
}
