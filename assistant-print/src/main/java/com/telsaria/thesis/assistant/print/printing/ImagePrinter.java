/*
 * Sends a file straight to the system's default print service as GIF data, one copy, through the
 * Java Print Service API. print throws PrintException when there is no default printer or the job
 * fails. The static check lets a caller test beforehand whether the default printer lists a GIF
 * flavor. The file stream is opened and closed within each print call.
 */
package com.telsaria.thesis.assistant.print.printing;

import com.telsaria.thesis.assistant.print.exceptions.PrintException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ImagePrinter implements PrintProvider {

    private static Logger log = LogManager.getLogger(ImagePrinter.class);

    public void print(File fileInfo) {
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(new Copies(1));
        // This returns null when no default printer exists, which fails this file's print.
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        // Logging happens before the null check, so a missing printer is logged as "Printing to
        // null".
        log.debug("Printing to " + ps);
        if (ps == null) {
            throw new PrintException(new IllegalStateException("No default printer"));
        }
        DocPrintJob job = ps.createPrintJob();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fileInfo);
            // The flavor is always GIF; the file's actual content is not checked.
            Doc doc = new SimpleDoc(fin, DocFlavor.INPUT_STREAM.GIF, null);
            // A javax.print.PrintException from the job is caught by the generic handler and
            // rethrown as this package's PrintException.
            job.print(doc, pras);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new PrintException(e);
        } finally {
            // Close failures are ignored, so they never replace the print outcome or its
            // exception.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Reports whether the default printer accepts GIF data directly; false if no default printer
     * is set.
     */
    public static boolean check() {
        PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
        if (defaultPrinter == null) {
            return false;
        }
        defaultPrinter.getSupportedDocFlavors();
        // The match is on media subtype only, ignoring case, so any GIF flavor counts whatever its
        // representation class.
        for (DocFlavor docFlavor : defaultPrinter.getSupportedDocFlavors()) {
            if (docFlavor.getMediaSubtype().equalsIgnoreCase("gif")) {
                return true;
            }
        }
        return false;
    }
}
