/*
 * Persists one name/value pair of a document in its own table, linked back to the document by a
 * many-to-one reference through DOC_ID. The field name is the display text.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named extra value of a document (for example one filled by an import or an integration).
 * A document keeps at most one per name (see Doc.putExtraField).
 */
@Entity(name = "df$DocExtraField")
@Table(name = "DF_DOC_EXTRA_FIELD")
@NamePattern("%s|fieldName")
@SystemLevel
public class DocExtraField extends StandardEntity {

    private static final long serialVersionUID = -4790227451553210368L;

    /**
     * Many fields can point to one document, and the document is fetched lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_ID")
    protected Doc doc;

    @Column(name = "FIELD_NAME", length = 255)
    protected String fieldName;

    /**
     * The value is free text of up to 4000 characters.
     */
    @Column(name = "FIELD_VALUE", length = 4000)
    protected String fieldValue;

    public DocExtraField() {
    }

    /**
     * Fills all three properties at once. It does not add the field to any collection of the
     * document, so the caller keeps both sides in step.
     */
    public DocExtraField(Doc doc, String fieldName, String fieldValue) {
        this.doc = doc;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
