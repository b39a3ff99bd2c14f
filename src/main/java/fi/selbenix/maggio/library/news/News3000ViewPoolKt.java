/*
 * Classifies a LayoutPoint's x and y, read as fractions of the layout, into start (below 0.25),
 * middle (0.25 up to but not including 0.75) and end (0.75 and above), and names eight of the nine
 * resulting cells, with y's start as the top. For example, (0.5, 0.9) has a middle x and an end y,
 * so only isBottom is true. A NaN coordinate falls into none of the three ranges, so every check
 * returns false for it.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.n3k.LayoutPoint;

public final class News3000ViewPoolKt {
    private static final int MAX_SIZE = 20;

    static final boolean isBottom(LayoutPoint layoutPoint) {
        return isMiddle(layoutPoint.getX()) && isEnd(layoutPoint.getY());
    }

    static final boolean isBottomLeft(LayoutPoint layoutPoint) {
        return isStart(layoutPoint.getX()) && isEnd(layoutPoint.getY());
    }

    static final boolean isBottomRight(LayoutPoint layoutPoint) {
        return isEnd(layoutPoint.getX()) && isEnd(layoutPoint.getY());
    }

    static final boolean isLeft(LayoutPoint layoutPoint) {
        return isStart(layoutPoint.getX()) && isMiddle(layoutPoint.getY());
    }

    static final boolean isRight(LayoutPoint layoutPoint) {
        return isEnd(layoutPoint.getX()) && isMiddle(layoutPoint.getY());
    }

    static final boolean isTop(LayoutPoint layoutPoint) {
        return isMiddle(layoutPoint.getX()) && isStart(layoutPoint.getY());
    }

    static final boolean isTopLeft(LayoutPoint layoutPoint) {
        return isStart(layoutPoint.getX()) && isStart(layoutPoint.getY());
    }

    static final boolean isTopRight(LayoutPoint layoutPoint) {
        return isEnd(layoutPoint.getX()) && isStart(layoutPoint.getY());
    }

    private static final boolean isEnd(double value) {
        return value >= 0.75d;
    }

    private static final boolean isMiddle(double value) {
        return 0.25d <= value && value < 0.75d;
    }

    private static final boolean isStart(double value) {
        return value < 0.25d;
    }
}
