/*
 * Keeps a fixed-capacity list of sprites and draws them back to front by pos.z. update projects
 * each movable sprite to the screen and re-sorts drawOrder. paint then draws in two passes,
 * drawFirst sprites before the rest, each pass in that order. initialize must precede the other
 * calls, and release drops the arrays until the next initialize.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    public static Sprite[] drawables;
    public static int count;
    public static boolean hasScene;
    public static Bounds sceneBounds;
    public static Bounds viewBounds;
    public static int[] drawOrder;
    public static int capacity;

    public static final void initialize(final Bounds bounds, final int capacity, final boolean hasScene) {
        count = 0;
        (SpriteManager.sceneBounds = new Bounds()).copyFrom(bounds);
        SpriteManager.capacity = capacity;
        SpriteManager.drawables = new Sprite[SpriteManager.capacity];
        SpriteManager.drawOrder = new int[SpriteManager.capacity];
        SpriteManager.hasScene = hasScene;
        (SpriteManager.viewBounds = new Bounds()).copyFrom(SpriteManager.sceneBounds);
        new Point();
        new Point();
    }

    public static final void add(final Sprite sprite) {
        // Sprites past capacity are ignored without error; each new one enters drawOrder at its
        // own index.
        if (SpriteManager.count < SpriteManager.capacity) {
            SpriteManager.drawables[SpriteManager.count] = sprite;
            SpriteManager.drawOrder[SpriteManager.count] = SpriteManager.count;
            ++SpriteManager.count;
        }
    }

    /**
     * Screen-fixed sprites, and out-of-scene ones when a scene exists, keep their old screen positions.
     */
    public static final void update() {
        for (int i = 0; i < SpriteManager.count; ++i) {
            final Sprite sprite = SpriteManager.drawables[i];
            if (!sprite.screenFixed) {
                if (!SpriteManager.hasScene || sprite.enabled) {
                    RaceView.placeOnScreen(sprite.pos, sprite.position);
                }
            }
        }
        sortDrawOrder();
        if (SpriteManager.hasScene) {
            // With a scene, the repaint area becomes the whole view bounds.
            TextRenderer.repaintBounds.copyFrom(SpriteManager.viewBounds);
        }
    }

    public static final void paint(final Graphics graphics) {
        // Lower z draws first, so higher z appears on top within each pass.
        for (int i = 0; i < SpriteManager.count; ++i) {
            final Sprite sprite = SpriteManager.drawables[SpriteManager.drawOrder[i]];
            if (sprite.drawFirst) {
                sprite.draw(graphics);
            }
        }
        for (int j = 0; j < SpriteManager.count; ++j) {
            final Sprite sprite = SpriteManager.drawables[SpriteManager.drawOrder[j]];
            if (!sprite.drawFirst) {
                sprite.draw(graphics);
            }
        }
    }

    /**
     * Insertion sort on indices by ascending z, starting from the previous order so that mostly
     * sorted frames cost little. The strict comparison keeps equal-z sprites in their earlier
     * order.
     */
    public static final void sortDrawOrder() {
        for (int i = 0; i < SpriteManager.count; ++i) {
            final int spriteIndex = SpriteManager.drawOrder[i];
            int j;
            for (j = i - 1; j >= 0 && SpriteManager.drawables[spriteIndex].pos.z < SpriteManager.drawables[SpriteManager.drawOrder[j]].pos.z; --j) {
                SpriteManager.drawOrder[j + 1] = SpriteManager.drawOrder[j];
            }
            SpriteManager.drawOrder[j + 1] = spriteIndex;
        }
    }

    public static final void release() {
        SpriteManager.sceneBounds = null;
        SpriteManager.drawables = null;
        SpriteManager.drawOrder = null;
        SpriteManager.viewBounds = null;
    }
}
