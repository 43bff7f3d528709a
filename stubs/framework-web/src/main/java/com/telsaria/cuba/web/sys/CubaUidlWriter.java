/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.vaadin.server.communication.UidlWriter;

import javax.servlet.ServletContext;

/** Writes the UIDL responses of the web client. */
public class CubaUidlWriter extends UidlWriter {

    private static final long serialVersionUID = 1L;

    protected final ServletContext servletContext;

    public CubaUidlWriter(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}
