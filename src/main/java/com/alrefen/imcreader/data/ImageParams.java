package com.alrefen.imcreader.data;

/**
 * Geometry of one tile of an image: the offset and size of the patch inside an image drawn at
 * width x height. Without a patch size the whole image is one patch. Not persisted.
 */
public class ImageParams {

    private float x;
    private float y;
    private float width;
    private float height;
    private float patchWidth;
    private float patchHeight;

    public ImageParams(float x, float y, float width, float height) {
        this(x, y, width, height, width, height);
    }

    public ImageParams(float x, float y, float width, float height, float patchWidth, float patchHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.patchWidth = patchWidth;
        this.patchHeight = patchHeight;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getPatchWidth() {
        return patchWidth;
    }

    public float getPatchHeight() {
        return patchHeight;
    }
}
