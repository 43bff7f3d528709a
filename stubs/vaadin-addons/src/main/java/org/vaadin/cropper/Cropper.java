/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package org.vaadin.cropper;

import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractComponent;

import org.vaadin.cropper.client.CropSelection;

/** Shows an image and the rectangle the user selects on it (kept at a fixed aspect ratio). */
public class Cropper extends AbstractComponent {

    private final Resource image;
    private double aspectRatio;
    private CropSelection cropSelection = new CropSelection();

    public Cropper(Resource image) {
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
