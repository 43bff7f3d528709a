/*
 * Names the two moments at which a card number is generated, each keyed by a fixed integer id for
 * storage.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.ObjectUtils;

public enum NumeratorType implements EnumClass<Integer> {

	/**
	 * Генерировать номер карточки при создании
	 */
	ON_CREATE(0),

	/**
	 * Генерировать номер карточки при согласовании
	 */
	ON_COMMIT(1);

	private final Integer id;

	NumeratorType(Integer id) {
		this.id = id;
	}

	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * Searches linearly with null-tolerant equality; an unknown or null id returns null.
	 */
	public static NumeratorType fromId(Integer id) {
		for (NumeratorType nt : values())
			if (ObjectUtils.equals(nt.getId(), id))
				return nt;
		return null;
	}
}
