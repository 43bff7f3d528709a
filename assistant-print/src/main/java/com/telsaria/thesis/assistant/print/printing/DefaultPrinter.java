/*
 * Hands a file to the desktop's registered print action through java.awt.Desktop. An IOException
 * is logged and rethrown as PrintException.
 */
package com.telsaria.thesis.assistant.print.printing;

import com.telsaria.thesis.assistant.print.exceptions.PrintException;
import com.telsaria.thesis.reminderfx.utils.XmlHelper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DefaultPrinter implements PrintProvider {

    /**
     * The logger is named after XmlHelper, so its messages appear under that category.
     */
    private static Logger log = LogManager.getLogger(XmlHelper.class);

    public void print(File fileInfo) {
        try {
            // Desktop.print can also throw unchecked exceptions, such as
            // UnsupportedOperationException or IllegalArgumentException for a missing file; these
            // pass through uncaught.
            Desktop.getDesktop().print(fileInfo);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new PrintException(e);
        }
    }
}
