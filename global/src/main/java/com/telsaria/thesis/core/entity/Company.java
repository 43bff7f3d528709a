package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * A legal entity the organization deals with: the "C" subtype of Contractor, beside Individual.
 * Its row in DF_COMPANY shares the key CONTRACTOR_ID with the parent row's ID. INN comes from
 * Contractor; KPP, OGRN and OKPO are the company's own registration codes.
 */
@Entity(name = "df$Company")
@Table(name = "DF_COMPANY")
@PrimaryKeyJoinColumn(name = "CONTRACTOR_ID", referencedColumnName = "ID")
@DiscriminatorValue("C")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class Company extends Contractor {

    private static final long serialVersionUID = 2230742218617532213L;

    @Column(name = "FULL_NAME", length = 500)
    protected String fullName;

    @Column(name = "KPP", length = 9)
    protected String kpp;

    @Column(name = "OGRN", length = 15)
    protected String ogrn;

    @Column(name = "OKPO", length = 14)
    protected String okpo;

    /**
     * Mapped by ContactPerson.company; deleting the company deletes its contact persons.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "company", fetch = FetchType.LAZY)
    protected List<ContactPerson> contactPersons;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getOgrn() {
        return ogrn;
    }

    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    public String getOkpo() {
        return okpo;
    }

    public void setOkpo(String okpo) {
        this.okpo = okpo;
    }

    public List<ContactPerson> getContactPersons() {
        return contactPersons;
    }

    public void setContactPersons(List<ContactPerson> contactPersons) {
        this.contactPersons = contactPersons;
    }
}
