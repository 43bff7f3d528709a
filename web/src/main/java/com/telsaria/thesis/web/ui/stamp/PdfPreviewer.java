/*
 * Renders pages of an in-memory PDF with ICEpdf and shows them as JPEG images in a Vaadin Embedded
 * component. setPdfData stores the bytes, clears the page cache, reads the page count and shows
 * the first page. setCurrentPage later swaps in another page. Each page is rasterised once per
 * data set and kept in the pages map, and every page shown resizes the component to the image's
 * pixel size. Parsing, rendering and encoding failures surface as the unchecked
 * CreateResourceException.
 */
package com.telsaria.thesis.web.ui.stamp;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Embedded;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;

public class PdfPreviewer extends Embedded {

    protected FileStorageService fileStorageService;
    protected Messages messages;
    protected TimeSource timeSource;

    /**
     * Raw PDF bytes, which loadPdfImage and getPageImage each parse afresh.
     */
    protected byte[] pdfData;

    /**
     * Set by loadPdfImage. While it is zero, before any data is loaded, setCurrentPage ignores
     * every page.
     */
    protected int pageCount = 0;

    /**
     * Rendered images keyed by zero-based page number.
     */
    protected Map<Integer, BufferedImage> pages = new HashMap<>();

    public PdfPreviewer() {
        fileStorageService = AppBeans.get("cuba_FileStorageService");
        messages = AppBeans.get("cuba_Messages");
        timeSource = AppBeans.get("cuba_TimeSource");
    }

    public void setPdfData(byte[] data) throws CreateResourceException {
        // A hidden previewer ignores new data entirely and keeps its old bytes, cache and page
        // count.
        if (!isVisible()) {
            return;
        }

        pdfData = data;
        pages.clear();

        BufferedImage bufferedImage = loadPdfImage();
        setWidth(bufferedImage.getWidth() + "px");
        setHeight(bufferedImage.getHeight() + "px");
        setSource(createResource(bufferedImage));
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setCurrentPage(int page) {
        // Pages are zero-based. For a 3-page PDF only 0, 1 and 2 are shown, and any other value
        // leaves the current image in place.
        if (page < getPageCount() && page >= 0) {
            BufferedImage bufferedImage = getPageImage(page);
            setWidth(bufferedImage.getWidth() + "px");
            setHeight(bufferedImage.getHeight() + "px");
            Resource source = createResource(bufferedImage);
            setSource(source);
        }
    }

    /**
     * The cache is cleared whenever new data is set, so cached images always belong to the current
     * PDF.
     */
    protected BufferedImage getPageImage(int pageNumber) {
        if (pages.containsKey(pageNumber)) {
            return pages.get(pageNumber);
        }

        // On a cache miss the whole byte array is parsed again. The document is disposed in
        // finally, so only the rendered image outlives the call.
        Document document = new Document();
        try {
            document.setByteArray(pdfData, 0, pdfData.length, null);
            BufferedImage bufferedImage = (BufferedImage) document.getPageImage(pageNumber, 1, 2, 0f, 1f);
            pages.put(pageNumber, bufferedImage);
            return bufferedImage;
        } catch (InterruptedException e) {
            // restore the interrupt flag
            Thread.currentThread().interrupt();
            throw new CreateResourceException(e);
        } catch (PDFException | PDFSecurityException | IOException e) {
            throw new CreateResourceException(e);
        } finally {
            document.dispose();
        }
    }

    protected BufferedImage loadPdfImage() {
        Document document = new Document();

        try {
            document.setByteArray(pdfData, 0, pdfData.length, null);
            // The count is stored before page 0 renders, so it already holds the new value even if
            // that rendering then fails.
            pageCount = document.getNumberOfPages();

            // Going through getPageImage puts page 0 in the cache, so a later setCurrentPage(0)
            // reuses it.
            return getPageImage(0);
        } catch (PDFException | PDFSecurityException | IOException e) {
            throw new CreateResourceException(e);
        } finally {
            document.dispose();
        }
    }

    protected StreamResource createResource(final BufferedImage bufferedImage) {
        StreamResource.StreamSource source = new StreamResource.StreamSource() {

            @Override
            public InputStream getStream() {
                // Encoding happens each time Vaadin requests the stream, not when the resource is
                // built, so every request encodes the image to JPEG again.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] imageInByte;
                try {
                    ImageIO.write(bufferedImage, "jpg", outputStream);
                    outputStream.flush();

                    imageInByte = outputStream.toByteArray();
                } catch (IOException e) {
                    throw new CreateResourceException(e);
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }

                return new ByteArrayInputStream(imageInByte);
            }
        };

        try {
            // A random file name gives every page change a distinct resource name.
            return new StreamResource(source, UUID.randomUUID() + ".jpg");
        } catch (Exception e) {
            throw new CreateResourceException(e);
        }
    }

    public byte[] getPdfData() {
        return pdfData;
    }

    /**
     * Wraps failures from parsing, rendering and encoding. Because it is unchecked, it also passes
     * out of setCurrentPage and the stream source, which declare no exceptions.
     */
    protected static class CreateResourceException extends RuntimeException {

        public CreateResourceException(String message) {
            super(message);
        }

        public CreateResourceException(String message, Throwable cause) {
            super(message, cause);
        }

        public CreateResourceException(Throwable cause) {
            super(cause);
        }
    }
}
