/*
 * Serializable type of a card property, told apart by the name getName returns.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.type;

import java.io.Serializable;

public interface PropertyType extends Serializable {

    public String getName();

}
