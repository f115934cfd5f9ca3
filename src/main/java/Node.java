/**
 * Holder for a column and row, a size in units and a value, with no behaviour of its own.
 */
public final class Node {
    public short col;
    public short row;
    public int widthUnits;
    public int heightUnits;
    public int value;

    public Node(short col, short row, int widthUnits, int heightUnits, int value) {
        this.col = col;
        this.row = row;
        this.widthUnits = widthUnits;
        this.heightUnits = heightUnits;
        this.value = value;
    }
}
