/*
 * Kinds of stamp configuration: registration, digital signature, or response to a document.
 */
package com.telsaria.thesis.core.app.stamp;

public enum StampConfigurationType {
    REGISTRATION,
    DIGITAL_SIGNATURE,
    RESPONSE_TO_DOC
}
