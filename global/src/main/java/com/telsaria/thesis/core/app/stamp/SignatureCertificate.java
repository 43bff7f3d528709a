/*
 * Read-only view of a digital signature's certificate details as display strings, plus the signing
 * user and date. The underlying signature entity may be null.
 */
package com.telsaria.thesis.core.app.stamp;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.SignatureEntity;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

public interface SignatureCertificate extends Serializable {

    String getNumber();
    String getOwner();
    User getUser();
    Date getDate();
    String getValidAfter();
    String getValidBefore();

    @Nullable
    SignatureEntity getSignatureEntity();
}
