/**
 * Integer point in three dimensions starting at the origin; add adds a vector, first zeroing the
 * point when replace is true, so addOffset with reset copies another point.
 */
public final class Point3 {
    public int x;
    public int y;
    public int z = 0;

    public Point3() {
        y = 0;
        x = 0;
    }

    public final void add(int x, int y, int z, boolean replace) {
        if (replace) {
            this.z = 0;
            this.y = 0;
            this.x = 0;
        }
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public final void addOffset(Point3 point, boolean reset) {
        this.add(point.x, point.y, point.z, reset);
    }
}
