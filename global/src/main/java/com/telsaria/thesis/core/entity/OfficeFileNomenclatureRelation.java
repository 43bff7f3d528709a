/*
 * Persists one link row that pairs an office file with a nomenclature entry through two
 * foreign-key columns, so many such rows can tie files and nomenclatures together.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@NamePattern("%s|nomenclature")
@Table(name = "DF_OFF_FILE_NOMENCL_RELATION")
@Entity(name = "df$OfficeFileNomenclatureRelation")
public class OfficeFileNomenclatureRelation extends StandardEntity {
    static final long serialVersionUID = 8181663932812592931L;

    /**
     * Lazy fetching means loading a relation row does not load the office file; the file is read
     * only when the field is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DF_OFFICE_FILE_ID")
    protected OfficeFile officeFile;

    /**
     * The nomenclature is fetched lazily in the same way.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DF_OFFICE_FILE_NOMENCLATURE_ID")
    protected OfficeFileNomenclature nomenclature;

    public OfficeFile getOfficeFile() {
        return officeFile;
    }

    public void setOfficeFile(OfficeFile officeFile) {
        this.officeFile = officeFile;
    }

    public OfficeFileNomenclature getNomenclature() {
        return nomenclature;
    }

    public void setNomenclature(OfficeFileNomenclature nomenclature) {
        this.nomenclature = nomenclature;
    }

}
