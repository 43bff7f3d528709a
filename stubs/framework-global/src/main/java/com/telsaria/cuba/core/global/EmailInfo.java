/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.Serializable;

/** An e-mail to send: addresses (comma-separated), caption, sender, body and attachments. */
public class EmailInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String addresses;
    private String caption;
    private String from;
    private String body;
    private EmailAttachment[] attachments;

    public EmailInfo(String addresses, String caption, String body) {
        this(addresses, caption, null, body);
    }

    public EmailInfo(String addresses, String caption, String from, String body) {
        this(addresses, caption, from, body, new EmailAttachment[0]);
    }

    public EmailInfo(String addresses, String caption, String from, String body, EmailAttachment[] attachments) {
        this.addresses = addresses;
        this.caption = caption;
        this.from = from;
        this.body = body;
        this.attachments = attachments;
    }

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public EmailAttachment[] getAttachments() {
        return attachments;
    }

    public void setAttachments(EmailAttachment[] attachments) {
        this.attachments = attachments;
    }
}
