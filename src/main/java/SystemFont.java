/*
 * Adapts a MIDP system font to FontBase, delegating height and width measurement and character
 * drawing to the Font chosen by face, style and size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SystemFont extends FontBase {
    private Font font;

    public SystemFont(final int face, final int style, final int size) {
        super();
        this.font = Font.getFont(face, style, size);
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }

    public final int stringWidth(final char[] chars, final int offset, final int length) {
        return this.font.charsWidth(chars, offset, length);
    }

    public final void drawChars(final Graphics graphics, final char[] chars, final int offset, final int length, final int x, final int y, final int anchor) {
        // Set on each draw because the Graphics keeps one current font that other drawing may
        // change.
        graphics.setFont(this.font);
        graphics.drawChars(chars, offset, length, x, y, anchor);
    }
}
