/**
 * Screen or plane point, the two-axis twin of Point3.
 */
public final class Point {
    public int x;
    public int y;

    /**
     * With replace the values are set instead of added.
     */
    public final void add(int x, int y, boolean replace) {
        // Zeroing first turns the add into a set: add(3, 4, true) gives (3, 4) whatever was there.
        if (replace) {
            this.y = 0;
            this.x = 0;
        }
        this.x += x;
        this.y += y;
    }

    public final void addOffset(Point point, boolean replace) {
        this.add(point.x, point.y, replace);
    }

    /**
     * The dot product of the two points taken as vectors.
     */
    public final int dot(Point point) {
        // The products wrap on int overflow once coordinates pass about 46340.
        return this.x * point.x + this.y * point.y;
    }

    public final void setOffset(int x, int y, boolean replace) {
        this.add(x, y, replace);
    }

    public final void moveBy(Point point, boolean replace) {
        this.addOffset(point, replace);
    }

    public final void assign(Point point, boolean replace) {
        this.addOffset(point, replace);
    }
}
