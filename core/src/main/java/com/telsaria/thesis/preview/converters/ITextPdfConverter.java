/*
 * Renders plain text as PDF with iText: Tika's AutoDetectReader detects the character encoding of
 * the input, and each line of text becomes one justified paragraph in the configured font. The
 * writer is created and bound to the document before it is opened, and for PDF/A output an sRGB
 * ICC output intent is added after the text is written and before the document is closed. Failures
 * during conversion are wrapped in FilePreviewException, while problems closing the reader or the
 * document are only logged.
 */
package com.telsaria.thesis.preview.converters;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.preview.fonts.ITextFontsRepository;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.ICC_Profile;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tika.detect.AutoDetectReader;

public class ITextPdfConverter  implements PdfConverter {

    protected final Log log = LogFactory.getLog(ITextPdfConverter.class);

    /**
     * Fetched from the bean container when the converter is constructed, which PreviewManagerImpl
     * does once per conversion.
     */
    protected ITextFontsRepository fontsRepository = (ITextFontsRepository) AppBeans.get("thesis_ITextFontsRepository");

    @Override
    public void convert(InputStream is, OutputStream os, boolean pdfA) throws FilePreviewException {
        // The font name is read from configuration on each call and resolved through the fonts
        // repository.
        String fontName = AppContext.getProperty("thesis.preview.itext.font");

        Document output = new Document();
        AutoDetectReader input = null;
        try {
            input = new AutoDetectReader(is);

            // The writer must be bound before open() so that the document content is written to
            // os.
            PdfWriter writer = getWriter(output, os, pdfA);

            Font font = new Font(fontsRepository.getFont(fontName));

            output.open();
            String line;
            // Reads until the end of the stream; line terminators are dropped, and each line is
            // laid out as its own paragraph.
            while (null != (line = input.readLine())) {
                Paragraph p = new Paragraph(line, font);
                p.setAlignment(Element.ALIGN_JUSTIFIED);
                output.add(p);
            }

            // Output intents have to be set while the document is still open, so this runs before
            // the close in the finally block.
            postProcessing(writer, pdfA);
        } catch (Exception e) {
            throw new FilePreviewException(e);
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException ex) {
                log.error(ex.getMessage());
            }

            try {
                // Closing the document finishes writing the PDF to os; iText reports problems here
                // as the unchecked ExceptionConverter, which is logged without its trailing
                // period.
                output.close();
            } catch (ExceptionConverter ec) {
                log.warn(StringUtils.stripEnd(ec.getMessage(), "."));
            }
        }
    }

    protected PdfWriter getWriter(Document output, OutputStream os, boolean pdfA)
            throws DocumentException {
        PdfWriter writer;
        if (pdfA) {
            // Uses PDF/A-1b conformance; XMP metadata is needed for a PDF/A file and is created on
            // the writer before the document opens.
            writer = PdfAWriter.getInstance(output, os, PdfAConformanceLevel.PDF_A_1B);
            writer.createXmpMetadata();
        } else {
            writer = PdfWriter.getInstance(output, os);
        }
        return writer;
    }

    protected void postProcessing(PdfWriter writer, boolean pdfA) throws IOException {
        if (pdfA) {
            // The ICC profile is read from the itext folder under the configured resources
            // directory; a missing file raises FileNotFoundException, which convert wraps.
            FileInputStream iccFileStream = new FileInputStream(AppContext.getProperty("thesis.resourcesDir")
                    + "/itext/sRGB2014.icc");
            ICC_Profile icc = ICC_Profile.getInstance(iccFileStream);
            writer.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", icc);
            IOUtils.closeQuietly(iccFileStream);
        }
    }
}
