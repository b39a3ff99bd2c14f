/*
 * An immutable width and height; PagesPagerAdapter divides them for a page's aspect ratio,
 * guarding against a zero height.
 */
package fi.selbenix.maggio.reader.model;

/**
 * A page's size in points, the coordinate space its crosswords are laid out in.
 */
public final class Size {
    private final float width;
    private final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
