/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.vaadin.server.communication.UidlWriter;
import com.vaadin.ui.UI;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletContext;

/** Writes the UIDL responses of the web client. */
public class CubaUidlWriter extends UidlWriter {

    private static final long serialVersionUID = 1L;

    protected final ServletContext servletContext;

    /** The writer of the pass before Vaadin's own writer writes the message (CubaUidlRequestHandler): nothing is written. */
    public static final Writer PREPARE_ONLY = Writer.nullWriter();

    public CubaUidlWriter(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /** Writes the UI's changes; given {@link #PREPARE_ONLY}, only a subclass's work before writing runs. */
    @Override
    public void write(UI ui, Writer writer, boolean analyzeLayouts) throws IOException {
        if (writer == PREPARE_ONLY) {
            return;
        }
        super.write(ui, writer, analyzeLayouts);
    }
}
