/*
 * Stores a subscriber record holding a name, a box id, a contractor and an operator, with the
 * contractor's INN exposed as a derived property. `contractor` and `operatorEdm` are lazy and kept
 * in step with EclipseLink `ValueHolder`s through `_persistence_get_`/`_persistence_set_` pairs.
 * `name` and `boxId` are plain columns whose accessors run only the fetch check and the change
 * notification. The public setters fire `propertyChanged` only when
 * `InstanceUtils.propertyValueEquals` reports a difference.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;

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

@Entity(name = "ts$SubscriberEdm")
@Table(name = "TS_SUBSCRIBER_EDM")
@NamePattern("%s|name")
@EnableRestore
public class SubscriberEdm extends StandardEntity implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

	@Column(name = "NAME")
	protected String name;

	@Column(name = "BOX_ID")
	protected String boxId;

	/**
	 * With `DeletePolicy.DENY` on the inverse side, deleting a `Contractor` that this row still
	 * references is refused.
	 */
	@OnDeleteInverse(DeletePolicy.DENY)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CONTRACTOR_ID")
	protected Contractor contractor;

	/**
	 * Same deny-on-delete rule for the referenced `OperatorEdm`.
	 */
	@OnDeleteInverse(DeletePolicy.DENY)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "OPERATOR_EDM_ID")
	protected OperatorEdm operatorEdm;

	static final long serialVersionUID = -5619166971058415918L;

	/**
	 * Lazy holder for `contractor`, created by `_persistence_initialize_contractor_vh`; marked
	 * transient and excluded from XML.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_contractor_vh;

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_operatorEdm_vh;

	/**
	 * Not stored: it is computed on each call from the contractor, which may be loaded through the
	 * holder, and it yields null when no contractor is set; `related = "contractor"` ties it to
	 * that attribute.
	 */
	@MetaProperty(related = "contractor")
	public String getInn() {
		return getContractor() == null ? null : getContractor().getInn();
	}


	public Contractor getContractor() {
		return _persistence_get_contractor();
	}

	/**
	 * Going from no contractor to contractor C fires `propertyChanged("contractor", null, C)`;
	 * assigning C again fires nothing.
	 */
	public void setContractor(Contractor contractor) {
		Contractor oldValue = getContractor();
		_persistence_set_contractor(contractor);
		Contractor newValue = getContractor();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("contractor", oldValue, newValue);
		}
	}

	public String getName() {
		return _persistence_get_name();
	}

	/**
	 * For example, "A" then "A" fires no event, while "A" then "B" fires `propertyChanged("name",
	 * "A", "B")`.
	 */
	public void setName(String name) {
		String oldValue = getName();
		_persistence_set_name(name);
		String newValue = getName();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("name", oldValue, newValue);
		}
	}

	public OperatorEdm getOperatorEdm() {
		return _persistence_get_operatorEdm();
	}

	public void setOperatorEdm(OperatorEdm operatorEdm) {
		OperatorEdm oldValue = getOperatorEdm();
		_persistence_set_operatorEdm(operatorEdm);
		OperatorEdm newValue = getOperatorEdm();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("operatorEdm", oldValue, newValue);
		}
	}

	public String getBoxId() {
		return _persistence_get_boxId();
	}

	/**
	 * Same compare-before-notify steps as `setName`, applied to the box id.
	 */
	public void setBoxId(String boxId) {
		String oldValue = getBoxId();
		_persistence_set_boxId(boxId);
		String newValue = getBoxId();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			propertyChanged("boxId", oldValue, newValue);
		}
	}

	/**
	 * Copies keep their own lazy holders and lose the source's listener, fetch group, session and
	 * primary key.
	 */
	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if (_persistence_contractor_vh != null) {
			_persistence_contractor_vh = (WeavedAttributeValueHolderInterface) _persistence_contractor_vh.clone();
		}
		if (_persistence_operatorEdm_vh != null) {
			_persistence_operatorEdm_vh = (WeavedAttributeValueHolderInterface) _persistence_operatorEdm_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_new(PersistenceObject object) {
		return new SubscriberEdm();
	}

	// attribute names are interned, so identity comparison is used
	@Override
	public Object _persistence_get(String attributeName) {
		// Raw field reads by name; unknown names go to `StandardEntity`.
		if (attributeName == "contractor") {
			return contractor;
		}
		if (attributeName == "name") {
			return name;
		}
		if (attributeName == "operatorEdm") {
			return operatorEdm;
		}
		if (attributeName == "boxId") {
			return boxId;
		}
		return super._persistence_get(attributeName);
	}

	@Override
	public void _persistence_set(String attributeName, Object value) {
		// Assigns the fields directly, with no holder update or change event.
		if (attributeName == "contractor") {
			contractor = (Contractor) value;
			return;
		}
		if (attributeName == "name") {
			name = (String) value;
			return;
		}
		if (attributeName == "operatorEdm") {
			operatorEdm = (OperatorEdm) value;
			return;
		}
		if (attributeName == "boxId") {
			boxId = (String) value;
			return;
		}
		super._persistence_set(attributeName, value);
	}

	protected void _persistence_initialize_contractor_vh() {
		if (_persistence_contractor_vh == null) {
			_persistence_contractor_vh = new ValueHolder(contractor);
			_persistence_contractor_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Brings the field and the holder into agreement before returning the holder when it is
	 * coordinated or newly created.
	 */
	protected WeavedAttributeValueHolderInterface _persistence_get_contractor_vh() {
		_persistence_initialize_contractor_vh();
		if (_persistence_contractor_vh.isCoordinatedWithProperty()
				|| _persistence_contractor_vh.isNewlyWeavedValueHolder()) {
			Contractor contractor = _persistence_get_contractor();
			if (contractor != _persistence_contractor_vh.getValue()) {
				_persistence_set_contractor(contractor);
			}
		}
		return _persistence_contractor_vh;
	}

	/**
	 * An uninstantiated holder clears the field, so the next `getContractor` reads through the
	 * holder.
	 */
	protected void _persistence_set_contractor_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_contractor_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			Contractor contractor = _persistence_get_contractor();
			Object value = valueHolder.getValue();
			if (contractor != value) {
				_persistence_set_contractor((Contractor) value);
			}
		} else {
			this.contractor = null;
		}
	}

	/**
	 * The holder's value always replaces the cached field before it is returned.
	 */
	protected Contractor _persistence_get_contractor() {
		_persistence_checkFetched("contractor");
		_persistence_initialize_contractor_vh();
		contractor = (Contractor) _persistence_contractor_vh.getValue();
		return contractor;
	}

	/**
	 * The previous value is taken from the holder so the change notification carries the real old
	 * contractor.
	 */
	protected void _persistence_set_contractor(Contractor contractor) {
		_persistence_checkFetchedForSet("contractor");
		_persistence_initialize_contractor_vh();
		this.contractor = (Contractor) _persistence_contractor_vh.getValue();
		_persistence_propertyChange("contractor", this.contractor, contractor);
		this.contractor = contractor;
		_persistence_contractor_vh.setValue(contractor);
	}

	/**
	 * No holder for a plain column: the read only runs the fetch check, then returns the field.
	 */
	protected String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	/**
	 * The change is announced with the current field value as old before the field is overwritten.
	 */
	protected void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	protected void _persistence_initialize_operatorEdm_vh() {
		if (_persistence_operatorEdm_vh == null) {
			_persistence_operatorEdm_vh = new ValueHolder(operatorEdm);
			_persistence_operatorEdm_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Same coordination logic as for the contractor holder.
	 */
	protected WeavedAttributeValueHolderInterface _persistence_get_operatorEdm_vh() {
		_persistence_initialize_operatorEdm_vh();
		if (_persistence_operatorEdm_vh.isCoordinatedWithProperty()
				|| _persistence_operatorEdm_vh.isNewlyWeavedValueHolder()) {
			OperatorEdm edm = _persistence_get_operatorEdm();
			if (edm != _persistence_operatorEdm_vh.getValue()) {
				_persistence_set_operatorEdm(edm);
			}
		}
		return _persistence_operatorEdm_vh;
	}

	/**
	 * Same instantiated versus uninstantiated branches as `_persistence_set_contractor_vh`.
	 */
	protected void _persistence_set_operatorEdm_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_operatorEdm_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			OperatorEdm edm = _persistence_get_operatorEdm();
			Object value = valueHolder.getValue();
			if (edm != value) {
				_persistence_set_operatorEdm((OperatorEdm) value);
			}
		} else {
			operatorEdm = null;
		}
	}

	protected OperatorEdm _persistence_get_operatorEdm() {
		_persistence_checkFetched("operatorEdm");
		_persistence_initialize_operatorEdm_vh();
		operatorEdm = (OperatorEdm) _persistence_operatorEdm_vh.getValue();
		return operatorEdm;
	}

	/**
	 * Old value from the holder, then notification, then field and holder together.
	 */
	protected void _persistence_set_operatorEdm(OperatorEdm operatorEdm) {
		_persistence_checkFetchedForSet("operatorEdm");
		_persistence_initialize_operatorEdm_vh();
		this.operatorEdm = (OperatorEdm) _persistence_operatorEdm_vh.getValue();
		_persistence_propertyChange("operatorEdm", this.operatorEdm, operatorEdm);
		this.operatorEdm = operatorEdm;
		_persistence_operatorEdm_vh.setValue(operatorEdm);
	}

	protected String _persistence_get_boxId() {
		_persistence_checkFetched("boxId");
		return boxId;
	}

	/**
	 * Notifies with the previous box id and only then assigns the new one.
	 */
	protected void _persistence_set_boxId(String boxId) {
		_persistence_checkFetchedForSet("boxId");
		_persistence_propertyChange("boxId", this.boxId, boxId);
		this.boxId = boxId;
	}

}
