import javax.microedition.lcdui.Graphics;

/**
 * Static list of sprites drawn back to front by depth, with background sprites always painted
 * first.
 */
public final class SpriteManager {
    public static Sprite[] drawables;
    public static int count;
    public static boolean hasScene;
    public static Bounds rootLayer;
    public static Bounds overlayLayer;
    public static int[] drawOrder;
    public static int capacity;

    public static final void initialize(final Bounds bounds, final int capacity, final boolean hasScene) {
        count = 0;
        (SpriteManager.rootLayer = new Bounds()).copyFrom(bounds);
        SpriteManager.capacity = capacity;
        SpriteManager.drawables = new Sprite[SpriteManager.capacity];
        SpriteManager.drawOrder = new int[SpriteManager.capacity];
        SpriteManager.hasScene = hasScene;
        (SpriteManager.overlayLayer = new Bounds()).copyFrom(SpriteManager.rootLayer);
        new Point();
        new Point();
    }

    /**
     * Sprites beyond capacity are dropped without notice.
     */
    public static final void add(final Sprite sprite) {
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
            final Sprite sprite;
            if (!(sprite = SpriteManager.drawables[i]).screenFixed) {
                if (!SpriteManager.hasScene || sprite.enabled) {
                    RaceView.placeOnScreen(sprite.pos, sprite.position);
                }
            }
        }
        sortDrawOrder();
        if (SpriteManager.hasScene) {
            TextRenderer.repaintBounds.copyFrom(SpriteManager.overlayLayer);
        }
    }

    public static final void paint(final Graphics graphics) {
        for (int i = 0; i < SpriteManager.count; ++i) {
            final Sprite sprite;
            if ((sprite = SpriteManager.drawables[SpriteManager.drawOrder[i]]).dirty) {
                sprite.draw(graphics);
            }
        }
        for (int j = 0; j < SpriteManager.count; ++j) {
            final Sprite sprite2;
            if (!(sprite2 = SpriteManager.drawables[SpriteManager.drawOrder[j]]).dirty) {
                sprite2.draw(graphics);
            }
        }
    }

    /**
     * Insertion sort carried over from the previous frame's order, which is cheap when depths
     * change little. The strict comparison keeps equal depths in their earlier order.
     */
    public static final void sortDrawOrder() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < SpriteManager.count; ++i) {
            final int n4 = SpriteManager.drawOrder[i];
            int n5;
            for (n5 = i - 1; n5 >= 0 && SpriteManager.drawables[n4].pos.z < SpriteManager.drawables[SpriteManager.drawOrder[n5]].pos.z; --n5) {
                SpriteManager.drawOrder[n5 + 1] = SpriteManager.drawOrder[n5];
            }
            SpriteManager.drawOrder[n5 + 1] = n4;
        }
    }

    public static final void release() {
        SpriteManager.rootLayer = null;
        SpriteManager.drawables = null;
        SpriteManager.drawOrder = null;
        SpriteManager.overlayLayer = null;
    }
}
