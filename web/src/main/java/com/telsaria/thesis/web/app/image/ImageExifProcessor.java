/*
 * Rotates or mirrors JPEG uploads so their pixels match the EXIF orientation tag, and returns
 * re-encoded bytes. processImage filters by file extension and reads the EXIF metadata.
 * getExifTransformation builds an AffineTransform from the orientation and the EXIF width and
 * height, then the image is decoded again and redrawn through transformImage. Whenever a check
 * fails or anything throws, the caller gets the original byte array back unchanged.
 */
package com.telsaria.thesis.web.app.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.telsaria.cuba.core.entity.FileDescriptor;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.annotation.ManagedBean;
import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(ImageExifProcessor.NAME)
public class ImageExifProcessor {

    public static final String NAME = "ts_ImageExifProcessor";

    protected Log log = LogFactory.getLog(ImageExifProcessor.class);

    public byte[] processImage(FileDescriptor fileDescriptor, byte[] bytes) {
        if (!supports(fileDescriptor))
            return bytes;

        BufferedInputStream bis = null;
        ByteArrayOutputStream os = null;
        try {
            InputStream is = new ByteArrayInputStream(bytes);
            bis = new BufferedInputStream(is);

            Metadata metadata = ImageMetadataReader.readMetadata(bis);

            ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

            ExifSubIFDDirectory exifSubIFDDirectory = metadata
                    .getFirstDirectoryOfType(ExifSubIFDDirectory.class);

            // Images that lack either EXIF directory, such as a JPEG with no EXIF block, pass
            // through untouched.
            if ((exifIFD0Directory == null) || (exifSubIFDDirectory == null)) {
                return bytes;
            }

            Integer orientation = exifIFD0Directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
            Integer width = exifSubIFDDirectory.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
            Integer height = exifSubIFDDirectory.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);

            // Orientation 1 is already upright, so nothing is redrawn. The sizes come from EXIF
            // tags, not from the decoded pixels.
            if ((orientation == null) || (orientation == 1) || (width == null) || (height == null))
                return bytes;

            AffineTransform transform = getExifTransformation(orientation, width, height);

            // The metadata reader consumed the stream. Resetting the ByteArrayInputStream rewinds
            // it to offset 0, so ImageIO decodes the whole image from the start.
            is.reset();
            BufferedImage srcImage = ImageIO.read(is);
            BufferedImage transformedImage = transformImage(srcImage, transform);

            os = new ByteArrayOutputStream();
            // Output is always re-encoded as JPEG with ImageIO defaults, which matches the
            // jpg/jpeg filter in supports.
            ImageIO.write(transformedImage, "jpg", os);
            os.flush();
            return os.toByteArray();
        } catch (Exception e) {
            log.error(String.format("Error while transforming %s. Return source image", fileDescriptor), e);
            return bytes;
        } finally {
            // os is still null if the failure came before encoding, and closeQuietly accepts that.
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * The check looks only at the extension, ignoring case, so "JPG" qualifies.
     */
    protected boolean supports(FileDescriptor fileDescriptor) {
        return "jpg".equalsIgnoreCase(fileDescriptor.getExtension()) || "jpeg".equalsIgnoreCase(fileDescriptor.getExtension());
    }

    /**
     * The AffineTransformOp only sizes the destination. createCompatibleDestImage gives bounds for
     * the transformed source, and a new image of the source's type with those dimensions is
     * painted using the same transform.
     */
    protected BufferedImage transformImage(BufferedImage src, AffineTransform at) throws Exception {
        AffineTransformOp op = new AffineTransformOp(at , AffineTransformOp.TYPE_BICUBIC);
        BufferedImage temp = op.createCompatibleDestImage(src, null);
        BufferedImage desc = new BufferedImage(temp.getWidth(), temp.getHeight(), src.getType());
        Graphics2D g = desc.createGraphics();
        try {
            g.drawRenderedImage(src, at);
        } finally {
            g.dispose();
        }
        return desc;
    }

    /**
     * Maps EXIF orientation values 1 to 8 to a transform; any other value leaves the identity.
     * Each translation moves the flipped or rotated image back into positive coordinates. For
     * example, with orientation 6, width 4000 and height 3000, a point (x, y) becomes (3000 - y,
     * x). So (0,0) lands at (3000,0) and (4000,3000) lands at (0,4000), giving a 3000 by 4000
     * portrait.
     */
    protected AffineTransform getExifTransformation(int orientation, int width, int height) {
        AffineTransform t = new AffineTransform();
        switch (orientation) {
            case 1:
                break;
            case 2: // Flip X
                t.scale(-1.0, 1.0);
                t.translate(-width, 0);
                break;
            case 3: // PI rotation
                t.translate(width, height);
                t.rotate(Math.PI);
                break;
            case 4: // Flip Y
                t.scale(1.0, -1.0);
                t.translate(0, -height);
                break;
            case 5: // - PI/2 and Flip X
                t.rotate(-Math.PI / 2);
                t.scale(-1.0, 1.0);
                break;
            case 6: // PI/2 and translate by height
                t.translate(height, 0);
                t.rotate(Math.PI / 2);
                break;
            case 7: // 3*PI/2 and Flip X
                t.scale(-1.0, 1.0);
                t.translate(-height, 0);
                t.translate(0, width);
                t.rotate(3 * Math.PI / 2);
                break;
            case 8: // 3*PI/2
                t.translate(0, width);
                t.rotate(3 * Math.PI / 2);
                break;
        }
        return t;
    }

}
