/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.List;

/** Sending an e-mail failed for some of its addresses. */
public class EmailException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<String> failedAddresses;
    private final List<String> messages;

    public EmailException(List<String> failedAddresses, List<String> messages) {
        super(String.join("; ", messages));
        this.failedAddresses = failedAddresses;
        this.messages = messages;
    }

    public List<String> getMessages() {
        return messages;
    }
}
