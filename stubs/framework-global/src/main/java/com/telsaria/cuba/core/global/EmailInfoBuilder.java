/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** Builds an {@link EmailInfo}. */
public class EmailInfoBuilder {

    protected String addresses;
    protected String caption;
    protected String from;
    protected String body;

    public static EmailInfoBuilder create() {
        return new EmailInfoBuilder();
    }

    public static EmailInfoBuilder create(String addresses, String caption, String body) {
        return create().setAddresses(addresses).setCaption(caption).setBody(body);
    }

    public EmailInfoBuilder setAddresses(String addresses) {
        this.addresses = addresses;
        return this;
    }

    public EmailInfoBuilder setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public EmailInfoBuilder setFrom(String from) {
        this.from = from;
        return this;
    }

    public EmailInfoBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * The result always has an empty attachment array, because this stub keeps no attachments; the
     * framework's builder can also set them.
     */
    public EmailInfo build() {
        return new EmailInfo(addresses, caption, from, body);
    }
}
