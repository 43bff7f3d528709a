/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.Serializable;

/** A file attached to an e-mail. */
public class EmailAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] data;
    private final String name;
    private final String contentId;

    public EmailAttachment(byte[] data, String name) {
        this(data, name, null);
    }

    public EmailAttachment(byte[] data, String name, String contentId) {
        this.data = data;
        this.name = name;
        this.contentId = contentId;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getContentId() {
        return contentId;
    }
}
