package com.telsaria.thesis.core.global;

import com.telsaria.thesis.core.entity.FieldInfoContainer;

/**
 * Interface for Entities supporting Digital Signature (DS)
 */
public interface HasSignatures {

    /**
     * Holds the serialized digital signatures for the entity.
     */
    String getSignatures();
    void setSignatures(String signatures);

    FieldInfoContainer getFieldInfoContainer();
}
