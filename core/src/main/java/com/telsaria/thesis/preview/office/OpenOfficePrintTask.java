/*
 * Office task that loads a source document hidden and prints it into an output file, blocking
 * until printing finishes. Load properties come from the default print format, while the printer
 * property map is always empty. Once loading has returned a document, that document is closed or
 * disposed, whether or not printing succeeds.
 */
package com.telsaria.thesis.preview.office;

import com.sun.star.frame.XComponentLoader;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XPrintable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.artofsolving.jodconverter.office.OfficeContext;
import org.artofsolving.jodconverter.office.OfficeException;
import org.artofsolving.jodconverter.office.OfficeTask;
import org.artofsolving.jodconverter.office.OfficeUtils;

public class OpenOfficePrintTask implements OfficeTask {

    private File src;
    private File output;
    private PrintFormat printFormat = PrintFormat.DEFAULT;

    public OpenOfficePrintTask(File src, File output) {
        this.src = src;
        this.output = output;
    }

    public void execute(OfficeContext context) throws OfficeException {
        // Loading goes through the office Desktop service obtained from the task's connection
        // context.
        XComponentLoader loader = OfficeUtils.cast(XComponentLoader.class, context.getService("com.sun.star.frame.Desktop"));
        XComponent document = null;
        try {
            try {
                // "_blank" opens the document in a new frame, and the Hidden load property keeps
                // that frame invisible.
                document = loader.loadComponentFromURL(OfficeUtils.toUrl(src), "_blank", 0, OfficeUtils.toUnoProperties(getLoadProperties()));
                if (document == null) {
                    throw new OfficeException("could not load document: " + src.getName());
                }
                XPrintable xPrintable = OfficeUtils.cast(XPrintable.class, document);
                // setPrinter receives an empty map here, so this code changes no printer property.
                xPrintable.setPrinter(OfficeUtils.toUnoProperties(getPrinterProperties()));
                // FileName sends the output to the given file, and Wait=true makes the call block
                // until printing ends, so the finally block never closes a document that is still
                // printing.
                xPrintable.print(OfficeUtils.toUnoProperties(this.getPrintProperties()));
            } catch (IOException ioEx) {
                // Both UNO checked exceptions are wrapped in OfficeException, with the source
                // file's name in the message.
                throw new OfficeException("could not print document: " + src.getName(), ioEx);
            } catch (com.sun.star.lang.IllegalArgumentException ex) {
                throw new OfficeException("could not print document: " + src.getName(), ex);
            }

        } finally {
            if (document != null) {
                XCloseable closeable = OfficeUtils.cast(XCloseable.class, document);
                if (closeable != null) {
                    try {
                        // Passing true to close hands ownership to any party that vetoes, so a
                        // veto is ignored here.
                        closeable.close(true);
                    } catch (CloseVetoException cve) {
                        //ignoring
                    }
                } else {
                    // Documents that do not expose XCloseable are disposed instead.
                    document.dispose();
                }
            }
        }
    }

    private Map getLoadProperties() {
        Map loadProperties = new HashMap();
        loadProperties.put("Hidden", Boolean.TRUE);
        // Format entries are added after Hidden, so a format entry with the same key would replace
        // it.
        if (this.printFormat.getLoadProperties() != null) {
            loadProperties.putAll(this.printFormat.getLoadProperties());
        }

        return loadProperties;
    }

    private Map<String, Object> getPrintProperties() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("FileName", output.getAbsolutePath());
        map.put("Wait", Boolean.TRUE);
        return map;
    }

    private Map<String, Object> getPrinterProperties() {
        return new HashMap<String, Object>();
    }

}
