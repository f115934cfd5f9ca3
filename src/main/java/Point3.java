public final class Point3 {
    public int dx;
    public int dy;
    public int dz = 0;

    public Point3() {
        dy = 0;
        dx = 0;
    }

    /**
     * With replace the values are set instead of added.
     */
    public final void add(int x, int y, int z, boolean replace) {
        if (replace) {
            this.dz = 0;
            this.dy = 0;
            this.dx = 0;
        }
        this.dx += x;
        this.dy += y;
        this.dz += z;
    }

    public final void addOffset(Point3 point, boolean reset) {
        this.add(point.dx, point.dy, point.dz, reset);
    }
}
