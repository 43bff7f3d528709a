/*
 * Entity row linking office data of a document to one addressee correspondent and, optionally,
 * that addressee's contact person. Its lifetime follows the owning office data, while a referenced
 * correspondent cannot be removed while rows point to it. copyFrom merges another row's addressee
 * fields without overwriting ones already set.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Saves and updates pass through the named entity listener; the instance name shown in the UI is
 * built from the addressee property.
 */
@Listeners("thesis_DocOfficeDataAddresseeEntityListener")
@NamePattern("%s|addressee")
@Table(name = "DF_DOC_OFFICE_DATA_ADDRESSEE")
@Entity(name = "df$DocOfficeDataAddressee")
public class DocOfficeDataAddressee extends StandardEntity {

    private static final long serialVersionUID = -3607439170073299298L;

    /**
     * Deleting the referenced office data also deletes the addressee rows that point to it.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @JoinColumn(name = "DOC_OFFICE_DATA_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected DocOfficeData docOfficeData;

    /**
     * Deleting a correspondent is refused while any addressee row still references it.
     */
    @OnDeleteInverse(DeletePolicy.DENY)
    @JoinColumn(name = "CORRESPONDENT_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Correspondent addressee;

    /**
     * No inverse delete policy is declared for the contact person.
     */
    @JoinColumn(name = "CONTACT_PERSON_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected ContactPerson officeContactPersonTo;

    public DocOfficeData getDocOfficeData() {
        return docOfficeData;
    }

    public void setDocOfficeData(DocOfficeData docOfficeData) {
        this.docOfficeData = docOfficeData;
    }

    public Correspondent getAddressee() {
        return addressee;
    }

    public void setAddressee(Correspondent addressee) {
        this.addressee = addressee;
    }

    public ContactPerson getOfficeContactPersonTo() {
        return officeContactPersonTo;
    }

    public void setOfficeContactPersonTo(ContactPerson officeContactPersonTo) {
        this.officeContactPersonTo = officeContactPersonTo;
    }

    /**
     * Fills only fields that are still null, so values already set win; for example, with
     * addressee set and contact null, only the contact is taken from the source. docOfficeData is
     * never copied, and a null source throws NullPointerException.
     */
    public void copyFrom(DocOfficeDataAddressee srcDocOfficeDataAddressee) {
        if (addressee == null)
            addressee = srcDocOfficeDataAddressee.getAddressee();
        if (officeContactPersonTo == null)
            officeContactPersonTo = srcDocOfficeDataAddressee.getOfficeContactPersonTo();
    }
}
