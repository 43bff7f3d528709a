package com.telsaria.thesis.core.accountdocintegration;

import org.dom4j.Element;

/**
 * An accounting document of the import request could not be imported. Carries the XML element that
 * failed, so the result can show it to the sender.
 */
public class AccountDocImportException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Element element;

    public AccountDocImportException(Element element, String message, Throwable cause) {
        super(message, cause);
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
