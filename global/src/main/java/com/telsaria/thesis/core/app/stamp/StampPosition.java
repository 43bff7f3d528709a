package com.telsaria.thesis.core.app.stamp;

import java.io.Serializable;

/**
 * Where a stamp image goes on the PDF: the page, the lower-left corner (y measured from the bottom
 * of the page) and the printed size, in points.
 */
public class StampPosition implements Serializable {

    private static final long serialVersionUID = -1805925307316402947L;

    protected int positionX;

    protected int positionY;

    protected int pageNumber;

    protected int width;

    protected int height;

    public StampPosition(int positionX, int positionY, int pageNumber, int width, int height) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
