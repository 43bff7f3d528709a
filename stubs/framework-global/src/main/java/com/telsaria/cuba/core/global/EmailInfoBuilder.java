/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** Builds an {@link EmailInfo}. */
public class EmailInfoBuilder {

    protected String addresses;
    protected String caption;
    protected String body;

    public static EmailInfoBuilder create(String addresses, String caption, String body) {
        EmailInfoBuilder builder = new EmailInfoBuilder();
        builder.addresses = addresses;
        builder.caption = caption;
        builder.body = body;
        return builder;
    }

    public EmailInfo build() {
        return new EmailInfo(addresses, caption, body);
    }
}
