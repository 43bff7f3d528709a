/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.global.EmailAttachment;

import javax.persistence.Transient;
import java.util.ArrayList;
import java.util.List;

/** An e-mail to one address as the sender builds it: sender, caption, body text and its content type, attachments. */
@MetaClass(name = "sys$SendingMessage")
public class SendingMessage extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The framework's sending message is a stored entity with its own table and status columns;
     * this stub keeps these fields transient on a non-persistent entity and holds e-mail
     * attachment objects instead.
     */
    @Transient
    @MetaProperty
    protected String address;

    @Transient
    @MetaProperty
    protected String from;

    @Transient
    @MetaProperty
    protected String caption;

    @Transient
    @MetaProperty
    protected String contentText;

    @Transient
    @MetaProperty
    protected String bodyContentType;

    @Transient
    protected List<EmailAttachment> attachments = new ArrayList<>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getBodyContentType() {
        return bodyContentType;
    }

    public void setBodyContentType(String bodyContentType) {
        this.bodyContentType = bodyContentType;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }
}
