package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.List;

/**
 * Non-persistent row describing one office file in a transfer; it lives only in memory and is
 * never stored.
 */
@com.telsaria.chile.core.annotations.MetaClass(name = "ts$TransferOfficeFile")
public class TransferOfficeFile extends AbstractNotPersistentEntity implements CubaEnhanced {

	/**
	 * Tree modes: either merge into an existing tree or build a new one.
	 */
	public static final String MERGE_TREE = "merge";
	public static final String CREATE_NEW_TREE = "create";

	/**
	 * The numeric prefixes give the actions a fixed order when they are sorted as strings, from
	 * 1_empty up to 5_createNew.
	 */
	public static final String EMPTY_ACTION = "1_empty";
	public static final String CLOSE_ACTION = "2_close";
	public static final String CLOSE_AND_CREATE_ACTION = "3_closeAndCreateNew";
	public static final String EXTEND_ACTION = "4_extend";
	public static final String CREATE_NEW_ACTION = "5_createNew";

	public static final String PERMITTED_OPERATION = "permissible";

	/**
	 * Starts unchecked rather than null, so readers of check see false on a new row.
	 */
	@com.telsaria.chile.core.annotations.MetaProperty
	protected Boolean check = false;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected OfficeFile officeFile;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected String years;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected String status;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected Integer docCount;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected List<String> docTemplatesNames;

	@com.telsaria.chile.core.annotations.MetaProperty
	protected String result;

	public OfficeFile getOfficeFile() {
		return officeFile;
	}

	public void setOfficeFile(OfficeFile officeFile) {
		OfficeFile officeFile1 = getOfficeFile();
		this.officeFile = officeFile;
		OfficeFile officeFile2 = getOfficeFile();
		if (!InstanceUtils.propertyValueEquals(officeFile1, officeFile2)) {
			((AbstractInstance) this).propertyChanged("officeFile", officeFile1, officeFile2);
		}
	}

	public String getYears() {
		return years;
	}

	public void setYears(String years) {
		String years1 = getYears();
		this.years = years;
		String years2 = getYears();
		if (!InstanceUtils.propertyValueEquals(years1, years2)) {
			((AbstractInstance) this).propertyChanged("years", years1, years2);
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		String status1 = getStatus();
		this.status = status;
		String status2 = getStatus();
		if (!InstanceUtils.propertyValueEquals(status1, status2)) {
			((AbstractInstance) this).propertyChanged("status", status1, status2);
		}
	}

	public Integer getDocCount() {
		return docCount;
	}

	public void setDocCount(Integer docCount) {
		Integer docCount1 = getDocCount();
		this.docCount = docCount;
		Integer docCount2 = getDocCount();
		if (!InstanceUtils.propertyValueEquals(docCount1, docCount2)) {
			((AbstractInstance) this).propertyChanged("docCount", docCount1, docCount2);
		}
	}

	public List<String> getDocTemplatesNames() {
		return docTemplatesNames;
	}

	/**
	 * The list is stored by reference and compared with propertyValueEquals; changing items inside
	 * the same list afterwards raises no event.
	 */
	public void setDocTemplatesNames(List<String> docTemplatesNames) {
		List docTemplatesNames1 = getDocTemplatesNames();
		this.docTemplatesNames = docTemplatesNames;
		List docTemplatesNames2 = getDocTemplatesNames();
		if (!InstanceUtils.propertyValueEquals(docTemplatesNames1, docTemplatesNames2)) {
			((AbstractInstance) this).propertyChanged("docTemplatesNames", docTemplatesNames1, docTemplatesNames2);
		}
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		String result1 = getResult();
		this.result = result;
		String result2 = getResult();
		if (!InstanceUtils.propertyValueEquals(result1, result2)) {
			((AbstractInstance) this).propertyChanged("result", result1, result2);
		}
	}

	public Boolean getCheck() {
		return check;
	}

	/**
	 * Passing null is accepted and replaces the false default, so callers must not assume a
	 * non-null value.
	 */
	public void setCheck(Boolean check) {
		Boolean check1 = getCheck();
		this.check = check;
		Boolean check2 = getCheck();
		if (!InstanceUtils.propertyValueEquals(check1, check2)) {
			((AbstractInstance) this).propertyChanged("check", check1, check2);
		}
	}
}
