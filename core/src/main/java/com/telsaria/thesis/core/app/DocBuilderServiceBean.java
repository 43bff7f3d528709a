/*
 * Builds one output file from a list of page image files. buildPDFDocument makes a PDF with one A4
 * page per image, in list order. buildRecognizedDocument passes the raw page bytes to the image
 * recognition worker and writes the first returned byte array to the destination. Both methods
 * wrap any failure in a RuntimeException.
 */
package com.telsaria.thesis.core.app;

import com.google.common.io.Files;
import com.telsaria.thesis.core.app.workflow.ImageRecognitionWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Service;

@Service("docflow_DocBuilderService")
public class DocBuilderServiceBean implements DocBuilderService {

    @Inject
    protected ImageRecognitionWorker imageRecognitionWorker;

    @Override
    public void buildPDFDocument(List<File> pages, File destination) {
        try (PDDocument document = new PDDocument()) {
            for (File page : pages) {
                // PDFBox chooses the image decoder from the file's content rather than its
                // extension.
                PDImageXObject pdImage = PDImageXObject.createFromFileByContent(page, document);
                PDPage docPage = new PDPage(PDRectangle.A4);
                document.addPage(docPage);
                try (PDPageContentStream contentStream = new PDPageContentStream(document, docPage,
                        PDPageContentStream.AppendMode.APPEND, true)) {
                    // The image is drawn from the page origin and stretched to the full A4 width
                    // and height, so its aspect ratio is not kept.
                    contentStream.drawImage(pdImage, 0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
                }
            }
            // The save happens only after every page has been added, so a failing page means this
            // method saves nothing.
            document.save(destination.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void buildRecognizedDocument(List<File> pages, File destination) {
        try {
            List<byte[]> files = new ArrayList<>();
            for (File page : pages) {
                files.add(Files.toByteArray(page));
            }
            // Page bytes are passed in list order, and only the first element of the result is
            // written.
            byte[] bytes = imageRecognitionWorker.recognizeImages(files, false).get(0);
            Files.write(bytes, destination);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
