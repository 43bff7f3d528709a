package com.telsaria.thesis.core.app.mobile.rest.dto.value;

import java.io.Serializable;

/**
 * Разные типы значений свойств в карточке
 */
public interface CardPropertyValue extends Serializable {

}
