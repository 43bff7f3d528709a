/*
 * Non-persistent entity ts$TransferOfficeFile that holds one row of state about an OfficeFile as
 * meta-properties: a check flag, years, status, document count, template names and a result. Every
 * setter follows one pattern: read the old value, store the new one, and call propertyChanged only
 * if the two differ. The class also declares string constants for tree modes, numbered action
 * codes and a permitted-operation marker, which no code here reads.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.List;

@com.telsaria.chile.core.annotations.MetaClass(name = "ts$TransferOfficeFile")
public class TransferOfficeFile extends AbstractNotPersistentEntity implements CubaEnhanced {

	public static final String MERGE_TREE = "merge";
	public static final String CREATE_NEW_TREE = "create";

	/**
	 * Each action code begins with a digit from 1 to 5, so ordinary string comparison orders them
	 * empty, close, close-and-create, extend, create-new.
	 */
	public static final String EMPTY_ACTION = "1_empty";
	public static final String CLOSE_ACTION = "2_close";
	public static final String CLOSE_AND_CREATE_ACTION = "3_closeAndCreateNew";
	public static final String EXTEND_ACTION = "4_extend";
	public static final String CREATE_NEW_ACTION = "5_createNew";

	public static final String PERMITTED_OPERATION = "permissible";

	/**
	 * Starts as false rather than null on every new instance, though setCheck still accepts null.
	 */
	@com.telsaria.chile.core.annotations.MetaProperty
	protected Boolean check = false;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected OfficeFile officeFile;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected String years;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected String status;

	/**
	 * Nullable Integer, so an unset count reads as null, not zero.
	 */
	@com.telsaria.chile.core.annotations.MetaProperty
	protected Integer docCount;

	/**
	 * Stores whatever list the caller passes without copying it. Later changes to that list alter
	 * this property without any propertyChanged call.
	 */
	@com.telsaria.chile.core.annotations.MetaProperty
	protected List<String> docTemplatesNames;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected String result;

	public OfficeFile getOfficeFile() {
		return officeFile;
	}

	public void setOfficeFile(OfficeFile officeFile) {
		OfficeFile oldValue = getOfficeFile();
		this.officeFile = officeFile;
		OfficeFile newValue = getOfficeFile();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("officeFile", oldValue, newValue);
		}
	}

	public String getYears() {
		return years;
	}

	public void setYears(String years) {
		String oldValue = getYears();
		this.years = years;
		String newValue = getYears();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("years", oldValue, newValue);
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		String oldValue = getStatus();
		this.status = status;
		String newValue = getStatus();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("status", oldValue, newValue);
		}
	}

	public Integer getDocCount() {
		return docCount;
	}

	public void setDocCount(Integer docCount) {
		Integer oldValue = getDocCount();
		this.docCount = docCount;
		Integer newValue = getDocCount();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("docCount", oldValue, newValue);
		}
	}

	public List<String> getDocTemplatesNames() {
		return docTemplatesNames;
	}

	public void setDocTemplatesNames(List<String> docTemplatesNames) {
		// Replacing the list fires propertyChanged only if propertyValueEquals judges the old and
		// new lists different.
		List oldValue = getDocTemplatesNames();
		this.docTemplatesNames = docTemplatesNames;
		List newValue = getDocTemplatesNames();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("docTemplatesNames", oldValue, newValue);
		}
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		String oldValue = getResult();
		this.result = result;
		String newValue = getResult();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("result", oldValue, newValue);
		}
	}

	public Boolean getCheck() {
		return check;
	}

	public void setCheck(Boolean check) {
		Boolean oldValue = getCheck();
		this.check = check;
		Boolean newValue = getCheck();
		if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
			((AbstractInstance) this).propertyChanged("check", oldValue, newValue);
		}
	}
}
