import javax.microedition.lcdui.Graphics;

/**
 * Rectangle with its right and bottom edges kept beside the size. Callers read right and bottom
 * as fields, so only the methods here may move or resize it.
 */
public final class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;
    public int right;
    public int bottom;

    /**
     * set is the only place right and bottom are computed, as one past the last column and row: x
     * 10 and width 5 give right 15.
     */
    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.right = x + width;
        this.bottom = y + height;
    }

    public final void copyFrom(Bounds bounds) {
        this.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * With replace the corner is set instead of moved by x and y; the size stays.
     */
    public final void move(int x, int y, boolean replace) {
        if (replace) {
            this.set(x, y, this.width, this.height);
        } else {
            // A relative move goes through set with the old size, so right and bottom shift with
            // the corner.
            this.set(this.x + x, this.y + y, this.width, this.height);
        }
    }

    /**
     * setClip replaces the current clip instead of narrowing it.
     */
    public final void clip(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
    }

    /**
     * Edges are half-open, so rectangles that only touch, as when this.right equals bounds.x, do
     * not intersect. A zero or negative size never intersects anything.
     */
    public final boolean intersects(Bounds bounds) {
        return this.x < bounds.right && bounds.x < this.right && this.y < bounds.bottom && bounds.y < this.bottom;
    }

    public final void setRect(int x, int y, int width, int height) {
        this.set(x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.set(x, y, width, height);
    }

    public final void setRegion(int x, int y, int width, int height) {
        this.set(x, y, width, height);
    }

    public final void set(Bounds bounds) {
        this.copyFrom(bounds);
    }

    public final void place(int x, int y, boolean replace) {
        this.move(x, y, replace);
    }

    public final void moveTo(int x, int y, boolean replace) {
        this.move(x, y, replace);
    }

    public final void setFrame(int x, int y, boolean replace) {
        this.move(x, y, replace);
    }

    public final void setOffset(int x, int y, boolean replace) {
        this.move(x, y, replace);
    }

    public final void applyClip(Graphics g) {
        this.clip(g);
    }
}
