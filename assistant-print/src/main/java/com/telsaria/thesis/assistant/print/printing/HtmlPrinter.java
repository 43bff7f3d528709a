/*
 * Converts an HTML file to PDF and passes the PDF to another PrintProvider. The constructor builds
 * one ITextRenderer, kept for every print call, and registers each bundled TrueType font it finds
 * on the classpath. print runs the HTML through JTidy to get XHTML and writes the result back over
 * the source file. It then renders that file to a temporary PDF with Flying Saucer and delegates
 * printing of the PDF.
 */
package com.telsaria.thesis.assistant.print.printing;

import com.telsaria.thesis.assistant.print.exceptions.PrintException;
import com.telsaria.thesis.assistant.utils.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.tidy.Tidy;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class HtmlPrinter implements PrintProvider {

    private static Logger log = LogManager.getLogger(HtmlPrinter.class);

    private static final String FONT_BASE = "/com/telsaria/thesis/assistant/print/fonts/";

    private PrintProvider pdfPrinter;
    private ITextRenderer renderer;

    public HtmlPrinter(PrintProvider pdfPrinter) {
        renderer = new ITextRenderer();
        this.pdfPrinter = pdfPrinter;
        try {
            // Each name resolves to FONT_BASE + name + ".ttf", e.g. "arial" becomes
            // ".../fonts/arial.ttf"; names with no such resource are skipped.
            String fonts[] = {"arial", "arialbd", "arialbi", "ariali", "cour", "courbd", "courbi", "verdana", "verdanab",
                    "verdanaz", "verdanai"};

            for (String fontName : fonts) {
                if (getClass().getResource(FONT_BASE + fontName + ".ttf") != null) {
                    URL fontUrl = getClass().getResource(FONT_BASE + fontName + ".ttf");
                    if (fontUrl != null) {
                        // Fonts are registered with the Identity-H encoding and the embedded flag
                        // set to false.
                        renderer.getFontResolver().addFont(fontUrl.toString(),
                                "Identity-H", false);
                    }
                }
            }

        } catch (Exception e) {
            // Constructor failures are only logged at debug level, so the renderer is still used
            // with whatever fonts were added.
            log.debug("Invalid HtmlPrinter initialized");
            log.debug(e.getMessage(), e);
        }
    }

    public void print(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStream outputStream;
            try {
                outputStream = processHtml(fileInputStream);
            } finally {
                fileInputStream.close();
            }
            // The caller's file is replaced with the tidied XHTML. This must happen before
            // rendering, because the renderer reads from the file's URL.
            IOHelper.writeFileFromStream(outputStream, file);

            // A new temporary PDF is created on every call, and this method never deletes it.
            File pdfFile = File.createTempFile("inventory", ".pdf");
            FileOutputStream pdfOut = new FileOutputStream(pdfFile);
            try {
                String url;
                url = file.toURI().toURL().toString();
                // Passing the file's URL lets relative references in the document resolve against
                // the file's location.
                renderer.setDocument(url);
                renderer.layout();
                renderer.createPDF(pdfOut);
            } finally {
                pdfOut.close();
            }
            pdfPrinter.print(pdfFile);
        } catch (Exception e) {
            // Every failure is wrapped here, including a PrintException thrown by pdfPrinter,
            // which therefore ends up wrapped a second time.
            log.error(e.getMessage(), e);
            throw new PrintException(e);
        }
    }

    private InputStream processHtml(InputStream is) throws Exception {
        Tidy tidy = new Tidy(); // obtain a new Tidy instance
        tidy.setXHTML(true); // set desired config options using tidy setters
        tidy.setQuiet(true);
        tidy.setAsciiChars(false);
        tidy.setShowWarnings(false);
        // Tidy still writes output when it finds errors, so malformed HTML gets its best-effort
        // repair rather than no output.
        tidy.setForceOutput(true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input is decoded as UTF-8 whatever charset the HTML declares.
        tidy.parse(new InputStreamReader(is, "UTF-8"), out); // run tidy, providing an input and output stream
        return new ByteArrayInputStream(out.toByteArray());
    }

}
