/**
 * One player's slot in a formation: his offset from the ball, his roster slot, his route script and
 * his flag word, with no behaviour of its own.
 */
public final class Node {
    public short offsetX;
    public short offsetY;
    public int slotIndex;
    public int frameIndex;
    public int flags;

    public Node(short offsetX, short offsetY, int slotIndex, int frameIndex, int flags) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.slotIndex = slotIndex;
        this.frameIndex = frameIndex;
        this.flags = flags;
    }
}
