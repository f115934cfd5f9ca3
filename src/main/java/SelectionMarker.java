/*
 * Shows a selection marker made of two screen-fixed sprites, an 11 by 11 cursor and a 5 by 5
 * arrow, that move together. The frame images are static and shared by every marker. The first
 * construction loads them from GameLoop.images, and release drops them so the next construction
 * loads them again. frameIndex picks one of six cursor styles, and setPosition picks one of three
 * frames for both sprites.
 */
import javax.microedition.lcdui.Image;

public final class SelectionMarker
{
    /**
     * Arrow offsets from the cursor, an x then a y value per row. setPosition reads entries 2 *
     * row and 2 * row + 1.
     */
    public static int offsets[];
    /**
     * Eighteen images: three frames for each of six cursor styles.
     */
    public static Image cursorFrames[];
    public static Image arrowFrames[];
    public Sprite cursorSprite;
    public Sprite arrowSprite;
    public int frameIndex;
    
    /**
     * frameIndex must be 0 to 5 to stay within the 18 cursor frames. The marker starts hidden.
     */
    public SelectionMarker(final int frameIndex) {
        this.frameIndex = 0;
        if (SelectionMarker.cursorFrames == null) {
            SelectionMarker.cursorFrames = new Image[18];
            SelectionMarker.arrowFrames = new Image[3];
            loadImages();
        }
        this.frameIndex = frameIndex;
        final Bounds box = ResourceLoader.scratchBounds;
        box.set(0, 0, 11, 11);
        this.cursorSprite = new Sprite(SelectionMarker.cursorFrames[this.frameIndex * 3], null, null, box, null);
        this.cursorSprite.enabled = true;
        this.cursorSprite.screenFixed = true;
        box.set(0, 0, 5, 5);
        this.arrowSprite = new Sprite(SelectionMarker.arrowFrames[0], null, null, box, null);
        this.arrowSprite.enabled = true;
        this.arrowSprite.screenFixed = true;
        this.setVisible(false);
    }
    
    /**
     * Also clears the shared frame arrays, which affects every marker; the next new marker reloads
     * them.
     */
    public final void release() {
        this.cursorSprite = null;
        this.arrowSprite = null;
        SelectionMarker.cursorFrames = null;
        SelectionMarker.arrowFrames = null;
    }
    
    private static final void loadImages() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 6; ++j) {
                // j * 3 + i covers 0 to 17 once each, so cursor frame k comes from
                // GameLoop.images[21 + k]. The arrows use images 39 to 41.
                final int index = j * 3 + i;
                SelectionMarker.cursorFrames[index] = GameLoop.images[21 + index];
            }
        }
        SelectionMarker.arrowFrames[0] = GameLoop.images[39];
        SelectionMarker.arrowFrames[1] = GameLoop.images[40];
        SelectionMarker.arrowFrames[2] = GameLoop.images[41];
    }
    
    public final void setVisible(final boolean visible) {
        this.cursorSprite.visible = (this.arrowSprite.visible = visible);
    }
    
    /**
     * row selects an offset pair in offsets (x at 2*row, y at 2*row+1) and an arrow frame at row *
     * 5. The position given is moved 5 left and 3 up.
     */
    public final void setPosition(int row, final int frame, int x, int y) {
        // Example: row 1 at (40, 20) puts the cursor at (35, 17) and the arrow at (35 +
        // offsets[2], 17 + offsets[3]). frame must be 0 to 2.
        this.arrowSprite.bounds.setFrame(0, row * 5, true);
        this.cursorSprite.image = SelectionMarker.cursorFrames[this.frameIndex * 3 + frame];
        this.arrowSprite.image = SelectionMarker.arrowFrames[frame];
        x -= 5;
        y -= 3;
        row *= 2;
        this.cursorSprite.position.x = x;
        this.cursorSprite.position.y = y;
        this.arrowSprite.position.x = x + SelectionMarker.offsets[row];
        this.arrowSprite.position.y = y + SelectionMarker.offsets[row + 1];
    }
}
