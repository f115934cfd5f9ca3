/*
 * Shows up to two text labels at the bottom corners of the screen, each with its own icon. init
 * loads the icons and creates the bottom strip. select stores a text id and sizes that slot's
 * label box, deselect and clearSelection put -1 back, and draw renders only slots that are not -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionPanel {
    private static FontBase font;
    public static int[] selected;
    private static Bounds[] slotBoxes;
    public static Bounds panelBox;
    public static Image[] slotIcons;

    public static final void init() {
        selected = new int[2];
        slotBoxes = new Bounds[2];
        slotIcons = new Image[2];

        for(int slot = 0; slot < 2; ++slot) {
            selected[slot] = -1;
            slotBoxes[slot] = new Bounds();
            slotIcons[slot] = ResourceLoader.loadImage(29 + slot);
        }

        font = TextRenderer.smallFont;
        TextRenderer.layoutBounds = new Bounds();
        // panelBox is the same object as TextRenderer.layoutBounds, so changes to one show in both.
        panelBox = TextRenderer.layoutBounds;
        // The strip is as wide as the screen and one font line high, starting at screenHeight -
        // height + 1.
        panelBox.setBounds(0, TextRenderer.screenHeight - font.getHeight() + 1, TextRenderer.screenWidth, font.getHeight());
    }

    public static final void select(int slot, int textId) {
        selected[slot] = textId;
        ResourceLoader.selectEntry(textId);
        int textWidth = font.stringWidth(ResourceLoader.textBuffer, ResourceLoader.textOffset, ResourceLoader.textLength);
        int iconWidth;
        if (slot == 0) {
            iconWidth = slotIcons[0].getWidth();
            // Slot 0 centres its label on the left icon's width: a 40-wide icon and 30-wide text
            // give x 5. Slot 1 mirrors this from panelBox.right.
            slotBoxes[slot].setBounds((iconWidth - textWidth) / 2, panelBox.y, textWidth, panelBox.height);
        } else {
            iconWidth = slotIcons[1].getWidth();
            slotBoxes[slot].setBounds(panelBox.right - textWidth - (iconWidth - textWidth) / 2, panelBox.y, textWidth, panelBox.height);
        }
    }

    /**
     * Any id not found in slot 0 clears slot 1, whatever slot 1 holds.
     */
    public static final void deselect(int textId) {
        if (selected[0] == textId) {
            selected[0] = -1;
        } else {
            selected[1] = -1;
        }
    }

    public static final void clearSelection() {
        selected[0] = -1;
        selected[1] = -1;
    }

    public static final void draw(Graphics g) {
        TextRenderer.screenBounds.clip(g);
        if (selected[0] != -1) {
            // In Graphics, anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which pins the
            // icons to the lower corners.
            g.drawImage(slotIcons[0], 0, TextRenderer.screenHeight, 36);
            TextRenderer.drawTextId(g, font, 16777215, selected[0], slotBoxes[0], 3);
        }

        if (selected[1] != -1) {
            g.drawImage(slotIcons[1], TextRenderer.screenWidth, TextRenderer.screenHeight, 40);
            TextRenderer.drawTextId(g, font, 16777215, selected[1], slotBoxes[1], 3);
        }

    }
}
