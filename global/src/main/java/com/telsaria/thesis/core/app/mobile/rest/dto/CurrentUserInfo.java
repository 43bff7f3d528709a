/*
 * Holds a list of type names as strings. It starts null, and the setter returns the instance for
 * chaining.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.List;

public class CurrentUserInfo implements Serializable {

    protected List<String> availableToCreateTypes;

    public List<String> getAvailableToCreateTypes() {
        return availableToCreateTypes;
    }

    public CurrentUserInfo setAvailableToCreateTypes(List<String> availableToCreateTypes) {
        this.availableToCreateTypes = availableToCreateTypes;
        return this;
    }
}
