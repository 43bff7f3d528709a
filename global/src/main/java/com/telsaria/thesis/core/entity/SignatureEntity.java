/*
 * Holds the details of one signature as an entity that is never saved to the database: who signed,
 * when, a correctness flag, a type, a certificate path and electronic document exchange fields.
 * Callers fill it through plain setters and read it back through getters, which do no checks or
 * conversion. Apart from edmInbound, every field starts as null until it is set.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.security.entity.User;

import java.security.cert.CertPath;
import java.util.Date;

@MetaClass(name = "df$Signature")
@SystemLevel
public class SignatureEntity  extends AbstractNotPersistentEntity {
    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1324539886881490572L;

    @MetaProperty
    protected String name;

    @MetaProperty
    protected User user;

    @MetaProperty
    protected Date date;

    /**
     * A Boolean wrapper, so it stays null until set, and readers must tell null (not decided)
     * apart from false.
     */
    @MetaProperty
    protected Boolean signatureCorrect;

    /**
     * Unlike the other fields it has no MetaProperty annotation, so it is left out of the entity
     * metadata and is reachable only through getCertPath and setCertPath.
     */
    protected CertPath certPath;

    @MetaProperty
    protected String signatureType;

    /**
     * Starts as false so a new instance reads false rather than null, unless setEdmInbound(null)
     * is called later.
     */
    @MetaProperty
    protected Boolean edmInbound = false;

    @MetaProperty
    protected String edmBoxId;

    @MetaProperty
    protected SubscriberEdm subscriberEdm;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public CertPath getCertPath() {
        return certPath;
    }

    public void setCertPath(CertPath certPath) {
        this.certPath = certPath;
    }

    public Boolean getSignatureCorrect() {
        return signatureCorrect;
    }

    public void setSignatureCorrect(Boolean signatureCorrect) {
        this.signatureCorrect = signatureCorrect;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public Boolean getEdmInbound() {
        return edmInbound;
    }

    public void setEdmInbound(Boolean edmInbound) {
        this.edmInbound = edmInbound;
    }

    public String getEdmBoxId() {
        return edmBoxId;
    }

    public void setEdmBoxId(String edmBoxId) {
        this.edmBoxId = edmBoxId;
    }

    public SubscriberEdm getSubscriberEdm() {
        return subscriberEdm;
    }

    public void setSubscriberEdm(SubscriberEdm subscriberEdm) {
        this.subscriberEdm = subscriberEdm;
    }
}
