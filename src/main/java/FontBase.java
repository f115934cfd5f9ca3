/*
 * Abstract font contract: line height, the width of one char or a char run, and drawing a run at
 * an anchored point.
 */
import javax.microedition.lcdui.Graphics;

public abstract class FontBase {

  public abstract int getHeight();

  public abstract int charWidth(char ch);

  public abstract int stringWidth(char[] chars, int offset, int length);

  public abstract void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor);
}
