import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font cut from one glyph strip. Each of the characters 32 to 255 has a glyph word that
 * holds its x in the strip in the upper 11 bits and its width in the lower 5; the glyphs are as
 * high as the strip.
 */
public final class TintedFont extends FontBase {
    private Image image;
    /**
     * One glyph word for each char from 32 to 255: 256 - 32 = 224.
     */
    private short[] glyphs = new short[224];

    public TintedFont(int fontResId, int rgb) {
        this.image = ResourceLoader.loadImageTable(fontResId, this.glyphs, rgb);
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final int charWidth(char ch) {
        // Chars outside 32 to 255 measure 0 and are never drawn. The 5-bit field caps a glyph at
        // 31 pixels wide.
        return ch < 32 || ch > 255 ? 0 : this.glyphs[ch - 32] & 31;
    }

    public final int stringWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; ++i) {
            width += this.charWidth(chars[i]);
        }
        return width;
    }

    public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Odd widths round toward zero, putting the text half a pixel to the right.
            x -= this.stringWidth(chars, offset, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(chars, offset, length);
        }
        // BASELINE is treated like BOTTOM: the text ends just above y.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= this.getHeight();
        }
        // clipRect only narrows the clip, so the caller's clip is kept here and restored after
        // every glyph.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = offset; i < offset + length; ++i) {
            int width = this.charWidth(chars[i]);
            if (width > 0) {
                // Intersecting with the current clip keeps each glyph inside the caller's area.
                g.clipRect(x, y, width, this.getHeight());
                // The & 0xFFFF undoes the short's sign extension, so strip x up to 2047 works.
                // Word 0x0A45 gives x 82 and width 5.
                g.drawImage(this.image, x - ((this.glyphs[chars[i] - 32] & 0xFFFF) >> 5), y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            x += width;
        }
    }
}
