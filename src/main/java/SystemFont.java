import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Adapts a platform Font to the FontBase interface, setting the font on the Graphics before every
 * draw.
 */
public final class SystemFont extends FontBase {
    private Font font;

    public SystemFont(final int n, final int n2, final int n3) {
        super();
        this.font = Font.getFont(n, n2, n3);
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }

    public final int stringWidth(final char[] array, final int n, final int n2) {
        return this.font.charsWidth(array, n, n2);
    }

    public final void drawChars(final Graphics graphics, final char[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setFont(this.font);
        graphics.drawChars(array, n, n2, n3, n4, n5);
    }
}
