/* Stand-in for the framework (yarg): what a formatter is made with, written from the project's callers. */
package com.telsaria.yarg.formatters.factory;

import com.telsaria.yarg.structure.BandData;

import java.io.InputStream;
import java.io.OutputStream;

/** The template (its extension and content), the filled bands and where the document goes. */
public class FormatterFactoryInput {

    protected final String templateExtension;
    protected final BandData rootBand;
    protected final InputStream templateStream;
    protected final OutputStream outputStream;

    public FormatterFactoryInput(String templateExtension, BandData rootBand, InputStream templateStream,
                                 OutputStream outputStream) {
        this.templateExtension = templateExtension;
        this.rootBand = rootBand;
        this.templateStream = templateStream;
        this.outputStream = outputStream;
    }

    public BandData getRootBand() {
        return rootBand;
    }

    public InputStream getTemplateStream() {
        return templateStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
