package com.telsaria.thesis.web.ui.forms.validators;

import com.telsaria.cuba.gui.components.ValidationException;

/**
 * Validator of visual components
 */
public interface Validator {
    /**
     * The implementation has to throw ValidationException if any of the instance data fail validation
     *
     * @throws com.telsaria.cuba.gui.components.ValidationException
     */
    void validate() throws ValidationException;
}
