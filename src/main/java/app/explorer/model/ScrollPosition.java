package app.explorer.model;

/**
 * Position of a list: the first visible row and its distance from the top.
 */
public final class ScrollPosition {
    public final int position;
    public final int top;

    public ScrollPosition(int position, int top) {
        this.position = position;
        this.top = top;
    }
}
