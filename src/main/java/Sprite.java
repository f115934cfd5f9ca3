/*
 * Draws a rectangle of an image so that an anchor offset inside it lands on a screen position,
 * with a world position pos kept beside it. Every constructed sprite registers with SpriteManager.
 * draw returns early for an invisible sprite, a null image or a screen rectangle outside
 * SpriteManager.viewBounds. Otherwise it clips to that rectangle and paints directly for transform
 * 0 or through a javax.microedition.lcdui.game.Sprite for transform 2, drawing nothing for any
 * other transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Screen point where the anchor is drawn.
     */
    public Point position;
    /**
     * Rectangle of the image to show; its size is the drawn size.
     */
    public Bounds bounds;
    public Point3 pos;
    public Image image;
    /**
     * Anchor position measured from the top-left of bounds.
     */
    public Point offset;
    public Bounds clipRect;
    public int transform;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean drawFirst = false;
    public boolean screenFixed = false;
    public javax.microedition.lcdui.game.Sprite sprite;
    /**
     * Scratch rectangle reused by every draw call of every sprite.
     */
    public static Bounds screenRect = new Bounds();

    /**
     * A null image becomes a blank 10×10 image. The world position, position and offset values are
     * copied into the sprite's own objects, and every sprite registers with SpriteManager.
     */
    public Sprite(Image image, Point3 worldPos, Point position, Bounds bounds, Point offset) {
        this.image = image == null ? Image.createImage(10, 10) : image;
        this.clipRect = new Bounds();
        this.pos = new Point3();
        this.position = new Point();
        this.offset = new Point();
        this.bounds = new Bounds();
        this.sprite = new javax.microedition.lcdui.game.Sprite(this.image);
        if (worldPos != null) {
            this.pos.addOffset(worldPos, true);
        }
        if (position != null) {
            this.position.addOffset(position, true);
        }
        if (bounds == null) {
            this.bounds.set(0, 0, this.image.getWidth(), this.image.getHeight());
        } else {
            this.bounds.copyFrom(bounds);
        }
        if (offset != null) {
            this.offset.addOffset(offset, true);
        }
        this.transform = 0;
        SpriteManager.add(this);
    }

    public final void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.image == null) {
            return;
        }
        // For the mirrored case the anchor x is reflected within the width: width 20 and offset 5
        // give 14, so the left edge sits at position.x - 14.
        this.clipRect.set(this.transform == 0 ? this.offset.x : -(1 + this.offset.x - this.bounds.width), this.offset.y, this.bounds.width, this.bounds.height);
        screenRect.set(this.position.x - this.clipRect.x, this.position.y - this.clipRect.y, this.bounds.width, this.bounds.height);
        // Sprites outside SpriteManager.viewBounds are skipped.
        if (!screenRect.intersects(SpriteManager.viewBounds)) {
            return;
        }
        // Clipping to the visible rectangle is what crops the full image drawn below down to
        // bounds.
        screenRect.clip(g);
        switch (this.transform) {
            case 0: {
                // Shifting by bounds.x and bounds.y moves the chosen rectangle's top-left to
                // position minus offset; 20 is TOP|LEFT.
                g.drawImage(this.image, this.position.x - this.offset.x - this.bounds.x, this.position.y - this.offset.y - this.bounds.y, 20);
                break;
            }
            case 2: {
                // Transform 2 is TRANS_MIRROR, flipped about the reference pixel, which is the
                // anchor expressed in whole-image coordinates.
                this.sprite.defineReferencePixel(this.bounds.x + this.offset.x, this.bounds.y + this.offset.y);
                this.sprite.setRefPixelPosition(this.position.x, this.position.y);
                this.sprite.setTransform(this.transform);
                this.sprite.paint(g);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void setImage(Image image) {
        this.image = image;
        // Keeps the game Sprite showing the whole new image as one frame; bounds and offset are
        // left as they were.
        this.sprite.setImage(image, image.getWidth(), image.getHeight());
    }

    static {
        new Point();
    }
}
