/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package org.vaadin.cropper;

import com.vaadin.server.Resource;
import com.vaadin.ui.Image;

import org.vaadin.cropper.client.CropSelection;

/**
 * Shows an image and the rectangle selected on it (kept at a fixed aspect ratio). Server side only: the image is drawn
 * by Vaadin's own image widget, no selection can be drawn in the browser, so the selection stays the one the code sets.
 */
public class Cropper extends Image {

    private final Resource image;
    private double aspectRatio;
    private CropSelection cropSelection = new CropSelection();

    public Cropper(Resource image) {
        super(null, image);
        this.image = image;
    }

    public Resource getImage() {
        return image;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public CropSelection getCropSelection() {
        return cropSelection;
    }

    public void setCropSelection(CropSelection cropSelection) {
        this.cropSelection = cropSelection;
        markAsDirty();
    }
}
