/*
 * Enumerates value type codes as an EnumClass whose string id equals the constant's name, for
 * example DATE with id "DATE".
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum ValueTypes implements EnumClass<String> {

	STRING("STRING"),
	DOUBLE("DOUBLE"),
	INTEGER("INTEGER"),
	DATE("DATE"),
	BOOL("BOOL"),
	ID("ID");
	
	private String id;
	
	private ValueTypes(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

}
