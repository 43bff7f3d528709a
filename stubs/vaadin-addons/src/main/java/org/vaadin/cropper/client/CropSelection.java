/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package org.vaadin.cropper.client;

import java.io.Serializable;

/** A rectangle selected on an image: left, top, width and height in pixels. */
public class CropSelection implements Serializable {

    private int x;
    private int y;
    private int width;
    private int height;

    public CropSelection() {
    }

    public CropSelection(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
