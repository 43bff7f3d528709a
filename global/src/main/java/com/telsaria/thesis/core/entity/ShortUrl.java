/*
 * Stores in DF_SHORT_URL a mapping from a short code of up to 50 characters to the full link it
 * opens, which can be up to 2000 characters. The instance name shows the short code.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A short link: the generated short code and the application link it opens.
 */
@Entity(name = "df$ShortUrl")
@Table(name = "DF_SHORT_URL")
@NamePattern("%s|shortUrl")
public class ShortUrl extends StandardEntity {

    private static final long serialVersionUID = 8125062853017729164L;

    @Column(name = "SHORT_URL", length = 50)
    protected String shortUrl;

    /**
     * A link longer than 2000 characters does not fit this column.
     */
    @Column(name = "LONG_URL", length = 2000)
    protected String longUrl;

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getLongUrl() {
        return longUrl;
    }

    public void setLongUrl(String longUrl) {
        this.longUrl = longUrl;
    }
}
