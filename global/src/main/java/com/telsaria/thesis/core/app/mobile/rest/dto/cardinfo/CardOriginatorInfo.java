/*
 * Marker type for card originator details: it declares no members and only adds Serializable.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo;

import java.io.Serializable;

public interface CardOriginatorInfo extends Serializable {
}
