/*
 * Persists a document category as a standard entity with one property, its name, which the name
 * pattern also uses as the display text. Restoring deleted rows and edit screen history are
 * switched on for it.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A category documents are sorted into (a reference list picked on the document).
 */
@Entity(name = "df$Category")
@Table(name = "DF_CATEGORY")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class DocCategory extends StandardEntity {

    private static final long serialVersionUID = 3608711269416738512L;

    /**
     * Up to 255 characters; the mapping leaves it nullable.
     */
    @Column(name = "NAME", length = 255)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
