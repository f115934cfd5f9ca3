/*
 * Runs a static, key-driven choice screen and a weighted-random picker for the opposing side.
 * update advances a phase machine: phase 0 binds items, rowLinks and listRows to one of three data
 * sets, keyPressed then starts column or row slides that update moves in 1/256-pixel steps, and
 * paint draws the rows, three panels and each entry's diagram from BattleEngine scripts. The
 * picker draws from byte tables loaded by loadTables and findRecordIndex, recordResult nudges the
 * weights behind the last pick, and saveStats/loadStats move them through Settings.statsBuffer.
 * init must run before paint, and reset before each new choice so update rebuilds the list.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu
{

    // Text ids of the row labels for each menu variant.
    public static final int[] ROW_IDS_A = new int[]{
        4194409, 4194410, 4194411, 4194412
    };

    /**
     * Shares its fourth label id with ROW_IDS_A, so row 3 carries the same label in both variants.
     */
    public static final int[] ROW_IDS_B = new int[]{
        4194413, 4194414, 4194415, 4194412
    };

    /**
     * A single row: update resets selectedRow to 0 when this list is chosen, and layout then hides
     * the vertical line and both vertical arrows.
     */
    public static final int[] ROW_IDS_C = new int[]{
        4194416
    };

    // Arrow-head line offsets (two x/y pairs) indexed by direction 0..7.
    public static byte[][] arrowHeadOffsets = new byte[8][4];

    // x/y offset pairs of the four arrow markers.
    public static int[] slotOffsets;

    // 0: needs setup, 1: waiting for input, 2: column slide, 3: row slide.
    private static int phase = 0;

    /**
     * Builds all twelve widgets: index 0 a 2 by 89 vertical line at (centerX, topY), 1 to 4 the 8
     * by 2 row rules, 5 to 7 the 98 by 68 panels and 8 to 11 the arrow markers at slotOffsets,
     * which therefore needs at least eight entries before this runs. centerX is (right - 98) / 2,
     * so a right edge of 240 gives 71. Everything starts visible, and layout later moves and hides
     * widgets. loadTables runs last, so the picker tables are ready after one call.
     */
    public static final void init(int top)
    {
        topY = top;
        centerX = (RaceView.bottomRect.right - 98) / 2;

        Bounds rect = new Bounds();
        rect.set(0, 0, 8, 2);
        int index;
        for (index = 3; index >= 0; --index)
        {
            widgets[1 + index] = new Bounds();
            widgets[1 + index].copyFrom(rect);
            widgetVisible[1 + index] = true;
        }

        rect.set(centerX, topY, 2, 89);
        widgets[0] = new Bounds();
        widgets[0].copyFrom(rect);
        widgetVisible[0] = true;

        rect.set(0, 0, 98, 68);
        for (index = 2; index >= 0; --index)
        {
            widgets[5 + index] = new Bounds();
            widgets[5 + index].copyFrom(rect);
            widgetVisible[5 + index] = true;
        }

        for (index = 3; index >= 0; --index)
        {
            widgets[8 + index] = new Bounds();
            widgets[8 + index].place(slotOffsets[index * 2], slotOffsets[index * 2 + 1], true);
            widgetVisible[8 + index] = true;
        }

        labelFont = GameLoop.menuFont;
        highlightFont = GameLoop.menuFont;
        loadTables();
    }

    /**
     * Draws only after setup (phase not 0) and while no Audio message is up. Row labels sit 3 px
     * above their rule, except the selected one, which goes into the centre panel's header. Other
     * labels appear only in phase 1, so they vanish during slides. In phase 2 the incoming panel
     * also gets the neighbouring column's label and diagram, with the column wrapping at
     * firstCol/lastCol. canvasGraphics is set here and cleared at the end, so drawRoutes,
     * drawCoverage and setRouteColor work only inside this call.
     */
    public static final void paint(Graphics g)
    {
        if (Audio.messageActive)
        {
            return;
        }

        if (phase == 0)
        {
            return;
        }

        canvasGraphics = g;
        // Clip and fill cover the whole bottom rectangle, so every frame repaints the menu from
        // scratch.
        RaceView.bottomRect.applyClip(canvasGraphics);
        canvasGraphics.setColor(3832580);
        canvasGraphics.fillRect(RaceView.bottomRect.x, RaceView.bottomRect.y, RaceView.bottomRect.width, RaceView.bottomRect.height);

        canvasGraphics.setColor(13158600);

        int index;
        // Each row rule is a horizontal line across its widget's width; layout hides the selected
        // row's rule and any rule beyond listRows.length.
        for (index = 3; index >= 0; --index)
        {
            if (widgetVisible[1 + index])
            {
                canvasGraphics.drawLine(widgets[1 + index].x, widgets[1 + index].y, widgets[1 + index].right, widgets[1 + index].y);
            }
        }

        if (widgetVisible[0])
        {
            canvasGraphics.drawLine(widgets[0].x, widgets[0].y, widgets[0].x, widgets[0].bottom);
        }

        // Each visible panel is a filled rounded box with separators 8 px inside its top and
        // bottom edges; the header band holds the row label and the footer band the entry label.
        for (index = 2; index >= 0; --index)
        {
            if (widgetVisible[5 + index])
            {
                canvasGraphics.setColor(1250067);
                canvasGraphics.fillRoundRect(widgets[5 + index].x, widgets[5 + index].y, widgets[5 + index].width, widgets[5 + index].height, 10, 10);
                canvasGraphics.setColor(13158600);
                canvasGraphics.drawRoundRect(widgets[5 + index].x, widgets[5 + index].y, widgets[5 + index].width, widgets[5 + index].height, 10, 10);
                canvasGraphics.drawLine(widgets[5 + index].x, widgets[5 + index].y + 8, widgets[5 + index].right, widgets[5 + index].y + 8);
                canvasGraphics.drawLine(widgets[5 + index].x, widgets[5 + index].bottom - 8, widgets[5 + index].right, widgets[5 + index].bottom - 8);
            }
        }

        // Widgets 8 to 11 use TextRenderer.drawArrow direction codes 1, 6, 2 and 5; layout decides
        // which of them are visible.
        if (widgetVisible[8])
        {
            TextRenderer.drawArrow(canvasGraphics, 16776960, widgets[8].x, widgets[8].y, 10, 1);
        }

        if (widgetVisible[9])
        {
            TextRenderer.drawArrow(canvasGraphics, 16776960, widgets[9].x, widgets[9].y, 10, 6);
        }

        if (widgetVisible[10])
        {
            TextRenderer.drawArrow(canvasGraphics, 16776960, widgets[10].x, widgets[10].y, 10, 2);
        }

        if (widgetVisible[11])
        {
            TextRenderer.drawArrow(canvasGraphics, 16776960, widgets[11].x, widgets[11].y, 10, 5);
        }

        int textX = widgets[5].x + 6;
        // rowY needs one slot per label and reads widgets[1 + index], so listRows may have at most
        // four entries.
        int[] rowY = new int[listRows.length];
        Bounds clip = GameLoop.tempBox;

        ItemDef item;
        for (index = listRows.length - 1; index >= 0; --index)
        {
            rowY[index] = widgets[1 + index].y - 3;
        }

        // Overrides the selected row's y so its label lands in the centre panel's header band.
        rowY[selectedRow] = widgets[5].y + 1;

        for (index = listRows.length - 1; index >= 0; --index)
        {
            if (index == selectedRow)
            {
                clip.set(textX, rowY[index], 86, 8);
                TextRenderer.drawTextId(canvasGraphics, highlightFont, 16776960, listRows[index], clip, 20);
            }
            else if (phase == 1)
            {
                clip.set(widgets[5].x + 10, rowY[index], 86, 8);
                TextRenderer.drawTextId(canvasGraphics, labelFont, 16777215, listRows[index], clip, 20);
            }
        }

        // The footer label is the item linked at (selectedRow, selectedCol), copied into the
        // shared scratch buffer because drawText takes a char range.
        if (rowLinks[selectedRow] != null)
        {
            item = items[rowLinks[selectedRow][selectedCol]];
            item.label.getChars(0, item.label.length(), ResourceLoader.scratchChars, 0);
            clip.set(textX, widgets[5].bottom - 8, 86, 8);
            TextRenderer.drawText(canvasGraphics, highlightFont, 16776960, ResourceLoader.scratchChars, 0, item.label.length(), clip, 3);
        }

        // The incoming panel is widgets[6] when moving left and widgets[7] when moving right.
        // nextCol wraps, so with firstCol 0 and lastCol 5 a left slide from column 0 previews
        // column 5.
        if (phase == 2)
        {
            int slideX;
            int nextCol;
            if (movingLeft)
            {
                slideX = widgets[6].x + 6;
                if (selectedCol == firstCol)
                {
                    nextCol = lastCol;
                }
                else
                {
                    nextCol = selectedCol - 1;
                }
            }
            else
            {
                slideX = widgets[7].x + 6;
                if (selectedCol == lastCol)
                {
                    nextCol = firstCol;
                }
                else
                {
                    nextCol = selectedCol + 1;
                }
            }

            clip.set(slideX, rowY[selectedRow], 86, 8);
            TextRenderer.drawTextId(canvasGraphics, labelFont, 16776960, listRows[selectedRow], clip, 20);
            if (rowLinks[selectedRow] != null)
            {
                item = items[rowLinks[selectedRow][nextCol]];
                item.label.getChars(0, item.label.length(), ResourceLoader.scratchChars, 0);
                clip.set(slideX, widgets[5].bottom - 8, 86, 8);
                TextRenderer.drawText(canvasGraphics, labelFont, 16776960, ResourceLoader.scratchChars, 0, item.label.length(), clip, 3);
            }
        }

        int panelCenterX = widgets[5].x + widgets[5].width / 2;
        int panelCenterY = widgets[5].y + widgets[5].height / 2;
        // Clips to the panel interior between the two separators, so diagram lines reaching past
        // it are cut off.
        canvasGraphics.setClip(widgets[5].x + 1, widgets[5].y + 9, 97, 51);
        item = items[rowLinks[selectedRow][selectedCol]];

        // item.width selects the diagram: 0 draws routes, 1 or 2 draws coverage, and any other
        // value draws nothing.
        if (item.width == 0)
        {
            drawRoutes(item, panelCenterX, panelCenterY);
        }
        else if (item.width == 1 || item.width == 2)
        {
            drawCoverage(item, panelCenterX, panelCenterY);
        }

        // Repeats the diagram for the incoming panel, choosing the wrapped neighbour column the
        // same way as the label above.
        if (phase == 2)
        {
            if (movingLeft)
            {
                if (selectedCol == firstCol)
                {
                    item = items[rowLinks[selectedRow][lastCol]];
                }
                else
                {
                    item = items[rowLinks[selectedRow][selectedCol - 1]];
                }

                panelCenterX = widgets[6].x + widgets[6].width / 2;
                panelCenterY = widgets[6].y + widgets[6].height / 2;
                canvasGraphics.setClip(widgets[6].x + 1, widgets[6].y + 9, 96, 50);
            }
            else
            {
                if (selectedCol == lastCol)
                {
                    item = items[rowLinks[selectedRow][firstCol]];
                }
                else
                {
                    item = items[rowLinks[selectedRow][selectedCol + 1]];
                }

                panelCenterX = widgets[7].x + widgets[7].width / 2;
                panelCenterY = widgets[7].y + widgets[7].height / 2;
                canvasGraphics.setClip(widgets[7].x + 1, widgets[7].y + 9, 97, 51);
            }

            if (item.width == 0)
            {
                drawRoutes(item, panelCenterX, panelCenterY);
            }
            else if (item.width == 1 || item.width == 2)
            {
                drawCoverage(item, panelCenterX, panelCenterY);
            }
        }

        // Drops the reference so the draw helpers cannot use a Graphics outside this paint call.
        canvasGraphics = null;
    }

    /**
     * Any key first dismisses an active Audio message. Otherwise keys count only in phase 1 and
     * before finished is set: a confirm code ends the menu, and the remaining codes, each accepted
     * in two forms, request up, right, down or left. Up at row 0 and down at the last row are
     * ignored, while left and right wrap through the column range in endSlide.
     */
    public static final void keyPressed(int keyCode)
    {
        if (Audio.messageActive)
        {
            Audio.clearMessage();
        }
        else
        {
            if (!finished)
            {
                if (phase != 1)
                {
                    return;
                }

                // 65792 has two bits set, 256 and 65536, and a code carrying either one confirms.
                if ((keyCode & 65792) != 0)
                {
                    finished = true;
                    return;
                }

                switch (keyCode)
                {
                    case 1:
                    case 4096:
                        if (selectedRow == 0)
                        {
                            return;
                        }

                        movingUp = true;
                        break;
                    case 4:
                    case 8192:
                        movingRight = true;
                        break;
                    case 16:
                    case 16384:
                        if (selectedRow == listRows.length - 1)
                        {
                            return;
                        }

                        movingDown = true;
                        break;
                    case 64:
                    case 32768:
                        movingLeft = true;
                }

                // A vertical move wins over a horizontal one.
                if (!movingUp && !movingDown)
                {
                    if (movingLeft || movingRight)
                    {
                        // 5427/256 is about 21.2 px per tick, so the five moving ticks of
                        // updateColumnSlide shift the panels 105 px, and layout in endSlide snaps
                        // them to the exact 106 px spacing. A left move uses a positive step, so
                        // the panels shift right and the left neighbour comes into the centre.
                        scrollStep = 5427;
                        if (movingRight)
                        {
                            scrollStep = -scrollStep;
                        }

                        if (firstCol == lastCol)
                        {
                            // A single-entry row has nothing to slide to.
                            movingLeft = false;
                            movingRight = false;
                            return;
                        }

                        phase = 2;
                        beginSlide();
                        return;
                    }

                    return;
                }

                // 597/256 gives 2 px on each of three ticks, 6 px in all against the 7 px row
                // pitch, and layout supplies the rest in endSlide. Up is negative, so the panels
                // rise as selectedRow drops.
                scrollStep = 597;
                if (movingUp)
                {
                    scrollStep = -scrollStep;
                }

                phase = 3;
                beginSlide();
                return;
            }

        }
    }

    /**
     * Call once per tick. Returns true once the choice is confirmed, and false while an Audio
     * message is up or the menu is still open. Phase 0 binds the data set, sets the column range
     * and lays out the widgets, then waits in phase 1. phaseTicks counts consecutive calls that
     * end in the same phase and resets to 0 on a change, and the slide updates time themselves by
     * it.
     */
    public static final boolean update()
    {
        if (Audio.messageActive)
        {
            return false;
        }
        else if (finished)
        {
            return true;
        }
        else
        {
            int previousPhase = phase;
            switch (phase)
            {
                case 0:
                    // Side 0 uses unitTypes grouped by unitIdsByClass. The other side uses
                    // spriteTypes, taken from spawnGroups with a single row in gameMode 1, or from
                    // spriteIdsByClass otherwise.
                    if (Settings.activeSide == 0)
                    {
                        ChoiceMenu.items = BattleEngine.unitTypes;
                        ChoiceMenu.rowLinks = BattleEngine.unitIdsByClass;
                        listRows = ROW_IDS_A;
                    }
                    else if (Settings.gameMode == 1)
                    {
                        ChoiceMenu.items = BattleEngine.spriteTypes;
                        ChoiceMenu.rowLinks = BattleEngine.spawnGroups;
                        listRows = ROW_IDS_C;
                        // ROW_IDS_C has one row, so a row kept from an earlier choice, such as 3
                        // set by reset, has to be dropped.
                        selectedRow = 0;
                    }
                    else
                    {
                        ChoiceMenu.items = BattleEngine.spriteTypes;
                        ChoiceMenu.rowLinks = BattleEngine.spriteIdsByClass;
                        listRows = ROW_IDS_B;
                    }

                    updateColumnRange();
                    layout();
                    phase = 1;
                    break;
                case 2:
                    updateColumnSlide();
                    break;
                case 3:
                    updateRowSlide();
                    break;
                case 1:
                default:
            }

            if (phase == previousPhase)
            {
                ++phaseTicks;
            }
            else
            {
                phaseTicks = 0;
            }

            return finished;
        }
    }

    /**
     * Moves the panels vertically for three ticks (phaseTicks 0 to 2) and finishes on the fourth
     * call. scrollAccum keeps the part below 256: with step 597 the sums before division are 597,
     * 682 and 767, each moving 2 px and leaving 85, 170 and 255.
     */
    private static final void updateRowSlide()
    {
        if (phaseTicks >= 3)
        {
            endSlide();
        }
        else
        {
            scrollAccum += scrollStep;
            int steps;
            // Division truncates toward zero, so the negative steps of an upward slide move by the
            // same whole pixels as a downward slide.
            if ((steps = scrollAccum / 256) != 0)
            {
                scrollAccum -= steps * 256;
                movePanels(0, steps);
            }

        }
    }

    /**
     * Same scheme as updateRowSlide, but horizontal and for five moving ticks. With step 5427 each
     * tick yields 21 px, 105 px in total, and endSlide runs on the sixth call.
     */
    private static final void updateColumnSlide()
    {
        if (phaseTicks >= 5)
        {
            endSlide();
        }
        else
        {
            scrollAccum += scrollStep;
            int steps;
            if ((steps = scrollAccum / 256) != 0)
            {
                scrollAccum -= steps * 256;
                movePanels(steps, 0);
            }

        }
    }

    /**
     * Places the three panels 106 px apart, at a y that grows 7 px per selected row. Rules for
     * rows above the selection go down from topY at a 7 px pitch, and rules for rows below it
     * start 7 px under the panel bottom (panel y + 68). With selectedRow 1, row 0's rule sits at
     * topY, row 2's at panelBottom + 7 and row 3's at panelBottom + 14. The selected row's rule
     * goes to topY - 7 and is hidden.
     */
    private static final void layout()
    {
        widgets[6].place(centerX - 106, topY + selectedRow * 7, true);
        widgets[5].place(centerX, topY + selectedRow * 7, true);
        widgets[7].place(centerX + 106, topY + selectedRow * 7, true);
        int panelBottom = widgets[5].y + 68;
        switch (ChoiceMenu.selectedRow)
        {
            case 0:
                widgets[1].place(centerX, topY - 7, true);
                widgets[2].place(centerX, panelBottom + 7, true);
                widgets[3].place(centerX, panelBottom + 14, true);
                widgets[4].place(centerX, panelBottom + 21, true);
                break;
            case 1:
                widgets[1].place(centerX, topY, true);
                widgets[2].place(centerX, topY - 7, true);
                widgets[3].place(centerX, panelBottom + 7, true);
                widgets[4].place(centerX, panelBottom + 14, true);
                break;
            case 2:
                widgets[1].place(centerX, topY, true);
                widgets[2].place(centerX, topY + 7, true);
                widgets[3].place(centerX, topY - 7, true);
                widgets[4].place(centerX, panelBottom + 7, true);
                break;
            case 3:
                widgets[1].place(centerX, topY, true);
                widgets[2].place(centerX, topY + 7, true);
                widgets[3].place(centerX, topY + 14, true);
                widgets[4].place(centerX, topY - 7, true);
        }

        int index;
        for (index = 3; index >= 0; --index)
        {
            // A rule is shown only for a row that exists in listRows and is not selected, because
            // the selected label sits in the panel instead.
            if (index != ChoiceMenu.selectedRow && index <= ChoiceMenu.listRows.length - 1)
            {
                ChoiceMenu.widgetVisible[1 + index] = true;
            }
            else
            {
                ChoiceMenu.widgetVisible[1 + index] = false;
            }
        }

        // Arrow 8 hides at the first row, arrow 9 at the last row, and arrows 10 and 11 when the
        // row has a single column. Visible arrows are repositioned relative to the centre panel by
        // slotOffsets.
        for (index = 3; index >= 0; --index)
        {
            if (index == 0 && selectedRow == 0)
            {
                widgetVisible[8] = false;
            }
            else if (index == 1 && selectedRow == listRows.length - 1)
            {
                widgetVisible[9] = false;
            }
            else if (index > 1 && firstCol == lastCol)
            {
                widgetVisible[8 + index] = false;
            }
            else
            {
                widgets[8 + index].place(widgets[5].x + slotOffsets[index * 2], widgets[5].y + slotOffsets[index * 2 + 1], true);
                widgetVisible[8 + index] = true;
            }
        }

        // The vertical line is hidden when the list has a single row.
        if (listRows.length == 1)
        {
            widgetVisible[0] = false;
        }
        else
        {
            widgetVisible[0] = true;
        }
    }

    /**
     * Resets the tick count and the fraction accumulator, and hides the vertical line, the arrows
     * and the row rules, so only the panels and the selected labels are drawn while moving. layout
     * restores visibility in endSlide.
     */
    private static final void beginSlide()
    {
        phaseTicks = 0;
        scrollAccum = 0;
        widgetVisible[0] = false;

        for (int index = 3; index >= 0; --index)
        {
            widgetVisible[8 + index] = false;
            ChoiceMenu.widgetVisible[1 + index] = false;
        }

    }

    /**
     * Commits the move the slide showed, then lets layout snap panels and markers to exact
     * positions, which discards the pixels the step sums fell short by. A row change recomputes
     * the column range first, and that may preset or reset selectedCol. keyPressed sets at most
     * one moving flag per slide, so a row move never also changes the column here.
     */
    private static final void endSlide()
    {
        if (movingUp || movingDown)
        {
            selectedRow += movingUp ? -1 : 1;
            updateColumnRange();
        }

        if (movingLeft)
        {
            if (selectedCol == firstCol)
            {
                selectedCol = lastCol;
            }
            else
            {
                --selectedCol;
            }
        }
        else if (movingRight)
        {
            if (selectedCol == lastCol)
            {
                selectedCol = firstCol;
            }
            else
            {
                ++selectedCol;
            }
        }

        layout();
        movingLeft = false;
        movingRight = false;
        movingDown = false;
        movingUp = false;
        phase = 1;
    }

    /**
     * Passes each tick's whole-pixel step to place with false, for all three panels alike so they
     * stay in step.
     */
    private static final void movePanels(int dx, int dy)
    {
        for (int index = 2; index >= 0; --index)
        {
            widgets[5 + index].place(dx, dy, false);
        }
    }

    /**
     * Valid once update has left phase 0. Reads the same (row, column) cell that paint shows in
     * the centre panel.
     */
    public static final ItemDef getSelected()
    {
        return items[rowLinks[selectedRow][selectedCol]];
    }

    /**
     * Starts a new choice: phase 0 makes the next update rebind the data set and lay out again.
     * The previous row and column survive unless Settings.activeSide changed. gameMode 2 or
     * Settings.down 3 jumps to row 3, whose column range updateColumnRange then narrows.
     * BattleEngine.saveState runs on every reset.
     */
    public static final void reset()
    {
        finished = false;
        phase = 0;
        BattleEngine.saveState();
        if (ChoiceMenu.lastSide != Settings.activeSide)
        {
            ChoiceMenu.lastSide = Settings.activeSide;
            ChoiceMenu.selectedRow = 0;
            ChoiceMenu.selectedCol = 0;
        }

        if (Settings.gameMode == 2 || Settings.down == 3)
        {
            selectedRow = 3;
        }
    }

    /**
     * Draws each of the item's eight children as a small white box plus a path interpreted from
     * its BattleEngine.frameSets script. The box is clamped into the panel, from 45 px left to 46
     * px right of originX and from 22 px above to 23 px below originY (originX 100 gives x 55 to
     * 146). Children with flag 8192 stay at least 4 px above the lower limit. Only a script whose
     * first marker opcode is 4101 draws a path, and the value after it selects style 3, or style
     * 5/8.
     */
    private static final void drawRoutes(ItemDef item, int originX, int originY)
    {
        int minX = originX - 48 + 3;
        int maxX = originX + 48 - 2;
        int minY = originY - 25 + 3;
        int maxY = originY + 25 - 2;

        for (int child = 0; child < 8; ++child)
        {
            int offsetX = item.children[child].offsetX;
            int offsetY = item.children[child].offsetY;
            int shiftX = 0;
            int shiftY = 0;
            int x = offsetX + originX;
            int y = offsetY + originY;
            if (x < minX)
            {
                shiftX = minX - x;
            }

            if (x > maxX)
            {
                shiftX = maxX - x;
            }

            if (y < minY)
            {
                shiftY = minY - y;
            }

            if (y > maxY)
            {
                shiftY = maxY - y;
            }

            if ((item.children[child].flags & 8192) != 0)
            {
                if (y + shiftY > maxY - 4)
                {
                    shiftY += maxY - 4 - (y + shiftY);
                }
            }

            // The box is always white. The previous colour is restored afterwards so the path
            // keeps whatever colour was set before.
            int previousColor = canvasGraphics.getColor();
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawRoundRect(x + shiftX - 2, y + shiftY - 2, 4, 4, 2, 2);
            canvasGraphics.setColor(previousColor);
            int[] script = BattleEngine.frameSets[item.children[child].frameIndex];

            // Skip ahead to the first opcode that starts or ends a route.
            int pos;
            // Each script must contain one of these five opcodes, because the scan has no bound.
            for (pos = 0; script[pos] != 4109 && script[pos] != 4100 && script[pos] != 4118 && script[pos] != 4101 && script[pos] != 4111; ++pos)
            {
                ;
            }

            if (script[pos] == 4101)
            {
                ++pos;
                int curX;
                int curY;
                int nextX;
                int nextY;
                boolean done;
                switch (script[pos])
                {
                    // Style 3 starts 5 px above the box, and the loop begins on the style value
                    // itself, which the final else steps over. It ends on 4109 or 4104 with a
                    // small T mark, on 4103 with a mark leaning left, or on 4105 with one leaning
                    // right. 4113 stops later 4097 codes from drawing.
                    case 3:
                    {
                        done = false;
                        boolean moveLocked = false;
                        curX = offsetX + originX + shiftX;
                        curY = offsetY + originY + shiftY - 5;

                        while (!done)
                        {
                            if (script[pos] != 4109 && script[pos] != 4104)
                            {
                                if (script[pos] == 4103)
                                {
                                    canvasGraphics.drawLine(curX, curY, curX - 2, curY - 2);
                                    canvasGraphics.drawLine(curX - 3, curY - 1, curX - 1, curY - 3);
                                    done = true;
                                }
                                else if (script[pos] == 4105)
                                {
                                    canvasGraphics.drawLine(curX, curY, curX + 2, curY - 2);
                                    canvasGraphics.drawLine(curX + 1, curY - 3, curX + 3, curY - 1);
                                    done = true;
                                }
                                else if (script[pos] == 4112)
                                {
                                    // 4112 operands are (dy, dx) with dy added directly, so a
                                    // positive value moves the pen down without drawing. 4110
                                    // subtracts its first operand, so a positive value there draws
                                    // upward.
                                    curY += script[pos + 1];
                                    curX += script[pos + 2];
                                    pos += 3;
                                }
                                else if (script[pos] == 4097 && !moveLocked)
                                {
                                    // 4097 accumulates into offsetX/offsetY, so its end points
                                    // come from the child's unclamped position and ignore shiftX
                                    // and shiftY, unlike 4110 and 4112, which move relative to the
                                    // current pen.
                                    offsetY -= script[pos + 1];
                                    offsetX += script[pos + 2];
                                    pos += 3;
                                    nextX = offsetX + originX;
                                    nextY = offsetY + originY;
                                    canvasGraphics.drawLine(curX, curY, nextX, nextY);
                                    curX = nextX;
                                    curY = nextY;
                                }
                                else if (script[pos] == 4110)
                                {
                                    nextY = curY - script[pos + 1];
                                    nextX = curX + script[pos + 2];
                                    pos += 3;
                                    canvasGraphics.drawLine(curX, curY, nextX, nextY);
                                    curX = nextX;
                                    curY = nextY;
                                }
                                else if (script[pos] == 4113)
                                {
                                    ++pos;
                                    moveLocked = true;
                                }
                                else if (script[pos] == 4141)
                                {
                                    ++pos;
                                    // 4141 takes one operand, the colour code. The colour stays
                                    // set for later segments and later children until another 4141
                                    // changes it.
                                    setRouteColor(script[pos]);
                                    ++pos;
                                }
                                else
                                {
                                    ++pos;
                                }
                            }
                            else
                            {
                                canvasGraphics.drawLine(curX, curY, curX, curY - 1);
                                canvasGraphics.drawLine(curX - 1, curY - 2, curX + 1, curY - 2);
                                done = true;
                            }
                        }
                        break;
                    }
                    // Styles 5 and 8 start 2 px right of and 3 px above the box and run until
                    // 4100, 4118, 4109 or 4111. They share the 4097, 4110, 4112 and 4141 handling
                    // with style 3 but have no lock. 4117 draws an arrowhead from
                    // arrowHeadOffsets, using the low three bits of its operand as the direction,
                    // so operand 13 picks direction 5.
                    case 5:
                    case 8:
                    {
                        done = false;
                        curX = offsetX + originX + (shiftX + 2);
                        curY = offsetY + originY + (shiftY - 3);

                        while (!done)
                        {
                            if (script[pos] != 4100 && script[pos] != 4118 && script[pos] != 4109 && script[pos] != 4111)
                            {
                                if (script[pos] == 4097)
                                {
                                    offsetY -= script[pos + 1];
                                    offsetX += script[pos + 2];
                                    pos += 3;
                                    nextX = offsetX + originX;
                                    nextY = offsetY + originY;
                                    canvasGraphics.drawLine(curX, curY, nextX, nextY);
                                    curX = nextX;
                                    curY = nextY;
                                }
                                else if (script[pos] == 4110)
                                {
                                    nextY = curY - script[pos + 1];
                                    nextX = curX + script[pos + 2];
                                    pos += 3;
                                    canvasGraphics.drawLine(curX, curY, nextX, nextY);
                                    curX = nextX;
                                    curY = nextY;
                                }
                                else if (script[pos] == 4112)
                                {
                                    curY += script[pos + 1];
                                    curX += script[pos + 2];
                                    pos += 3;
                                }
                                else if (script[pos] == 4117)
                                {
                                    int direction = script[pos + 1] & 7;
                                    canvasGraphics.drawLine(curX, curY, curX + arrowHeadOffsets[direction][0], curY + arrowHeadOffsets[direction][1]);
                                    canvasGraphics.drawLine(curX, curY, curX + arrowHeadOffsets[direction][2], curY + arrowHeadOffsets[direction][3]);
                                    pos += 2;
                                }
                                else if (script[pos] == 4141)
                                {
                                    ++pos;
                                    setRouteColor(script[pos]);
                                    ++pos;
                                }
                                else
                                {
                                    ++pos;
                                }
                            }
                            else
                            {
                                done = true;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Makes three passes over the eight children. The first stores each marker point in
     * pointX/pointY, the second draws each path from BattleEngine.spriteFrameSets starting 4 px
     * below its point, and the third draws a white X on every point so the markers sit above the
     * lines. Unlike drawRoutes, offsetY is negated, so a positive offsetY places the marker above
     * originY. Each script must contain 4100, 4109 or 4118 to end its loop.
     */
    private static final void drawCoverage(ItemDef item, int originX, int originY)
    {
        int minX = originX - 48 + 3;
        int maxX = originX + 48 - 2;
        int minY = originY - 25 + 3;
        int maxY = originY + 25 - 2;

        int child;
        for (child = 0; child < 8; ++child)
        {
            short offsetX = item.children[child].offsetX;
            int offsetY = -item.children[child].offsetY;
            int shiftX = 0;
            int shiftY = 0;
            int x = offsetX + originX;
            int y = offsetY + originY;
            if (x < minX)
            {
                shiftX = minX - x;
            }

            if (x > maxX)
            {
                shiftX = maxX - x;
            }

            if (y < minY)
            {
                shiftY = minY - y;
            }

            if (y > maxY)
            {
                if (item.width != 2)
                {
                    shiftY = maxY - y;
                }
                else
                {
                    shiftY = originY - y;
                }
            }

            pointX[child] = x + shiftX;
            // Width 2 keeps the clamped x but puts every marker on one line at maxY - 10, which is
            // originY + 13.
            if (item.width == 2)
            {
                pointY[child] = maxY - 10;
            }
            else
            {
                pointY[child] = y + shiftY;
            }
        }

        for (child = 0; child < 8; ++child)
        {
            int curX = pointX[child];
            int curY = pointY[child] + 4;
            int pos = 0;
            int[] script = BattleEngine.spriteFrameSets[item.children[child].frameIndex];
            boolean done = false;

            while (!done)
            {
                int nextX;
                int nextY;
                switch (script[pos])
                {
                    case 4100:
                    case 4109:
                    case 4118:
                        done = true;
                        break;
                    // For width 2 items, every 4110 segment restarts at y = pointY - 4 while
                    // keeping the current x. Otherwise the segment continues from the pen.
                    case 4110:
                        if (item.width == 2)
                        {
                            curY = pointY[child] - 4;
                        }

                        nextX = curX + script[pos + 2];
                        nextY = curY - script[pos + 1];
                        pos += 3;
                        canvasGraphics.drawLine(curX, curY, nextX, nextY);
                        curX = nextX;
                        curY = nextY;
                        break;
                    // 4114 to 4116 draw to a point fixed relative to the panel centre rather than
                    // the pen, at nextY = originY + 8 - operand, so originY 100 and operand 20 end
                    // the line at y 88. When the target lies above the pen, the start moves to 4
                    // px above the marker and the target rises 4 px.
                    case 4114:
                    case 4115:
                    case 4116:
                        nextX = originX + script[pos + 2];
                        nextY = originY - 25 + 33 - script[pos + 1];
                        pos += 3;
                        if (curY > nextY)
                        {
                            curY = pointY[child] - 4;
                            nextY -= 4;
                        }

                        canvasGraphics.drawLine(curX, curY, nextX, nextY);
                        curX = nextX;
                        curY = nextY;
                        break;
                    case 4117:
                        int direction = script[pos + 1] & 7;
                        canvasGraphics.drawLine(curX, curY, curX + arrowHeadOffsets[direction][0], curY + arrowHeadOffsets[direction][1]);
                        canvasGraphics.drawLine(curX, curY, curX + arrowHeadOffsets[direction][2], curY + arrowHeadOffsets[direction][3]);
                        pos += 2;
                        break;
                    case 4141:
                        ++pos;
                        setRouteColor(script[pos]);
                        ++pos;
                        break;
                    default:
                        ++pos;
                }
            }
        }

        // Drawn last so the white crosses overlay the paths. Each saves and restores the colour so
        // the script colour carries on unchanged.
        for (child = 0; child < 8; ++child)
        {
            int previousColor = canvasGraphics.getColor();
            canvasGraphics.setColor(16777215);
            canvasGraphics.drawLine(pointX[child] - 2, pointY[child] - 2, pointX[child] + 2, pointY[child] + 2);
            canvasGraphics.drawLine(pointX[child] - 2, pointY[child] + 2, pointX[child] + 2, pointY[child] - 2);
            canvasGraphics.setColor(previousColor);
        }

    }

    /**
     * Maps script colour codes 249 to 255 to RGB values. 252 and any code outside that range give
     * the same colour paint uses for highlighted text.
     */
    private static final void setRouteColor(int code)
    {
        int color = 0;
        switch (code)
        {
            case 249:
                color = 9208837;
                break;
            case 250:
                color = 37133;
                break;
            case 251:
                color = 13290186;
                break;
            case 252:
            default:
                color = 16776960;
                break;
            case 253:
                color = 65280;
                break;
            case 254:
                color = 2571383;
                break;
            case 255:
                color = 16711680;
        }

        canvasGraphics.setColor(color);
    }

    /**
     * Sets firstCol/lastCol for the selected row and keeps selectedCol inside them. Normally the
     * range covers every link of the row. Row 3 depends on mode and side: gameMode 2 gives columns
     * 0 to 1 for side 0 and 4 to 5 otherwise, and other modes set lastCol to 5. With Settings.down
     * 3, the starting column there also follows activeSide and the sign of Settings.centerY.
     * ROW_IDS_C with centerY 5760 stops at column 2.
     */
    private static final void updateColumnRange()
    {
        firstCol = 0;
        lastCol = rowLinks[ChoiceMenu.selectedRow].length - 1;
        if (ChoiceMenu.selectedRow == 3)
        {
            if (Settings.gameMode == 2)
            {
                if (Settings.activeSide == 0)
                {
                    lastCol = 1;
                    selectedCol = 0;
                }
                else
                {
                    firstCol = 4;
                    lastCol = 5;
                    selectedCol = 4;
                }
            }
            else
            {
                lastCol = 5;
                if (Settings.down == 3)
                {
                    if (Settings.activeSide == 0)
                    {
                        if (Settings.centerY < 0)
                        {
                            selectedCol = 0;
                        }
                        else
                        {
                            selectedCol = 2;
                        }
                    }
                    else if (Settings.centerY < 0)
                    {
                        selectedCol = 5;
                    }
                    else
                    {
                        selectedCol = 0;
                    }
                }
            }
        }

        if (ChoiceMenu.listRows == ROW_IDS_C && Settings.centerY == 5760)
        {
            lastCol = 2;
        }

        // An out-of-range column resets to firstCol rather than moving to the nearer end, so going
        // from column 4 into a row whose lastCol is 2 lands on column 0.
        if (selectedCol > ChoiceMenu.lastCol || ChoiceMenu.selectedCol < ChoiceMenu.firstCol)
        {
            selectedCol = ChoiceMenu.firstCol;
        }

    }

    /**
     * Fills the picker tables on each call. scoreTable aliases BattleEngine.pathPoints, so weights
     * written here and in recordResult change that array as well. It holds (id, weight) pairs with
     * the weights at odd slots. Resource 262145 supplies tableIndex from its bytes 281 to 561.
     * Resource 262146 supplies a count byte followed by records, each an entry count and that many
     * 3-byte entries. Any read failure is swallowed, leaving the tables as far as they got.
     */
    public static final void loadTables()
    {
        scoreTable = BattleEngine.pathPoints;

        try
        {
            DataInputStream stream;
            (stream = ResourceLoader.openStream(262145)).skipBytes(281);

            int index;
            for (index = 0; index < 281; ++index)
            {
                ChoiceMenu.tableIndex[index] = (short) stream.readUnsignedByte();
            }

            stream.close();
            stream = ResourceLoader.openStream(262146);
            int recordCount = stream.readUnsignedByte();
            ChoiceMenu.cellRecords = new byte[recordCount][12];
            index = 0;

            while (index != recordCount)
            {
                int entries = stream.readUnsignedByte();

                // A record row holds at most four 3-byte entries (mask, second byte, weight), so
                // the count read here has to be 4 or less.
                stream.read(ChoiceMenu.cellRecords[index], 0, entries * 3);
                if (entries < 4)
                {
                    for (int pos = entries * 3; pos < 4; pos += 3)
                    {
                        cellRecords[index][pos + 0] = -1;
                        cellRecords[index][pos + 1] = 0;
                        cellRecords[index][pos + 2] = 0;
                    }
                }

                ++index;
            }

            stream.close();
        }
        catch (Exception e)
        {
            ;
        }

        itemIds = BattleEngine.pathIndices;
        // Allocated before loadStats, because loadStats reads straight into these rows. Rows
        // follow unitIdsByClass order, class by class, and columns follow itemIds.
        weights = new int[BattleEngine.unitIdCount][BattleEngine.pathPointCount];
        int slot;
        if (loadStats())
        {
            slot = 0;

            // Saved weights fill the odd slots in pair order, while the ids at even slots keep
            // what BattleEngine.pathPoints already holds.
            for (int savedIndex = 0; slot < scoreTable.length; ++savedIndex)
            {
                scoreTable[slot + 1] = savedWeights[savedIndex];
                slot += 2;
            }

            // specialEntry is the unit whose cost equals 8. pickUnitByTable's shortcut
            // dereferences it.
            for (int index = 0; index < BattleEngine.unitTypes.length; ++index)
            {
                if (BattleEngine.unitTypes[index].cost == 8)
                {
                    specialEntry = BattleEngine.unitTypes[index];
                }
            }
        }
        else
        {
            int unitRow = 0;
            usageCounts = new int[4][];

            for (int unitClass = 0; unitClass != 4; ++unitClass)
            {
                int[] unitIds = BattleEngine.unitIdsByClass[unitClass];
                usageCounts[unitClass] = new int[unitIds.length];

                for (int entry = 0; entry != unitIds.length; ++entry)
                {
                    int[] rowWeights = ChoiceMenu.weights[unitRow];
                    ItemDef unit;
                    // Units and sprites with cost -1 get no weights. A sprite gets weight 20 when
                    // its cost shares a bit with the unit's. If the unit's cost has bit 2 or 4,
                    // the sprite also needs bit 4 when gridY is 6 or more, or bit 2 when gridY is
                    // below 6. Example: a unit with cost 6 and gridY 7 pairs only with sprites
                    // carrying bit 4. Cells left at 0 are never drawn by pickSpriteByWeight.
                    if ((unit = BattleEngine.unitTypes[unitIds[entry]]).cost != -1)
                    {
                        for (int column = 0; column != ChoiceMenu.itemIds.length; ++column)
                        {
                            ItemDef sprite;
                            if ((sprite = BattleEngine.spriteTypes[BattleEngine.findSpriteIndex(itemIds[column])]).cost != -1 && (sprite.cost & unit.cost) != 0)
                            {
                                if ((unit.cost & 6) != 0)
                                {
                                    if (unit.gridY >= 6 && (sprite.cost & 4) != 0)
                                    {
                                        rowWeights[column] = 20;
                                    }
                                    else if (unit.gridY < 6 && (sprite.cost & 2) != 0)
                                    {
                                        rowWeights[column] = 20;
                                    }
                                }
                                else
                                {
                                    rowWeights[column] = 20;
                                }
                            }
                        }
                    }

                    if (unit.cost == 8)
                    {
                        specialEntry = unit;
                    }

                    ++unitRow;
                    // Every unit starts with usage 1, so each one has a chance in the row draw of
                    // pickSpriteByWeight when its gridX matches.
                    usageCounts[unitClass][entry] = 1;
                }
            }

            int unitIndex = 0;
            // Pair k takes its default weight from the cost bits of unitTypes[k], tested in the
            // order 1, 4, 2: 100, 10 or 100, and 50 when none is set.
            for (slot = 0; slot < scoreTable.length; unitIndex++)
            {
                if ((BattleEngine.unitTypes[unitIndex].cost & 1) != 0)
                {
                    scoreTable[slot + 1] = 100;
                }
                else if ((BattleEngine.unitTypes[unitIndex].cost & 4) != 0)
                {
                    scoreTable[slot + 1] = 10;
                }
                else if ((BattleEngine.unitTypes[unitIndex].cost & 2) != 0)
                {
                    scoreTable[slot + 1] = 100;
                }
                else
                {
                    scoreTable[slot + 1] = 50;
                }

                slot += 2;
            }
        }

        // candidateRows holds two slots per unit and rowIndexMap one slot per unit, enough for
        // every unit to match a column in pickSpriteByWeight.
        candidateRows = new int[BattleEngine.unitIdCount * 2];
        rowIndexMap = new int[BattleEngine.unitIdCount];
    }

    /**
     * Returns the unit at column 0 of BattleEngine.enemyGroups[0], or at column 1 under the test
     * isLeadingLate also makes: quarter above 2, under 120000 ms left, and scores[0] ahead.
     */
    public static final ItemDef pickGroupEntry()
    {
        byte groupColumn = 0;

        if (Settings.quarter > 2 && Settings.timeLeftMs < 120000) {
            if (Settings.scores[0] > Settings.scores[1]) {
                groupColumn = 1;
            }
        }

        int unitId = BattleEngine.enemyGroups[0][groupColumn];
        return BattleEngine.unitTypes[unitId];
    }

    private static final boolean isLeadingLate()
    {
        return Settings.quarter > 2 && Settings.timeLeftMs < 120000 ? Settings.scores[0] > Settings.scores[1] : false;
    }

    /**
     * In gameMode 1, side 1 takes enemyGroups[0] column 1 when BattleEngine.isOwnSideOpen and
     * column 0 otherwise. Side 0 draws one of the first three spawnGroups[0] entries at random, or
     * entry 3 when isLeadingLate, except that ROW_IDS_C with centerY 5760 always stays within the
     * first three. Other modes use the learned tables: pickUnitByTable for side 1 and
     * pickSpriteByWeight(column) for side 0.
     */
    public static final ItemDef pickOpponentItem(int column)
    {
        if (Settings.gameMode == 1)
        {
            if (Settings.activeSide == 1)
            {
                return BattleEngine.unitTypes[BattleEngine.enemyGroups[0][BattleEngine.isOwnSideOpen() ? 1 : 0]];
            }
            else
            {
                return listRows == ROW_IDS_C && Settings.centerY == 5760 ? BattleEngine.spriteTypes[BattleEngine.spawnGroups[0][BattleEngine.randomByte() % 3]] : BattleEngine.spriteTypes[BattleEngine.spawnGroups[0][isLeadingLate() ? 3 : BattleEngine.randomByte() % 3]];
            }
        }
        else {
            return Settings.activeSide == 1 ? pickUnitByTable() : pickSpriteByWeight(column);
        }
    }

    /**
     * Draws from scoreTable among units whose cost contains every bit of the chosen entry's mask
     * and whose gridY is at least the entry's second byte. The walk adds matching weights until
     * roll <= sum: with matching weights 50 at slot 2 and 10 at slot 4 and a roll of 55, slot 4
     * wins. Pair 0 can be selected only when unitTypes[0] matches the mask, Settings.down is 2 or
     * 3, and centerY - firstDownLine is at most 384. Returns -1 when no weight matches.
     */
    private static final int pickScoredUnit()
    {
        byte[] record = ChoiceMenu.cellRecords[ChoiceMenu.sectionIndex];
        byte mask = record[ChoiceMenu.cellOffset + 0];
        byte minGridY = record[cellOffset + 1];
        int total = 0;
        ItemDef unit;
        boolean firstMatches = (BattleEngine.unitTypes[0].cost & mask) == mask;
        boolean includeFirst = firstMatches && Settings.centerY - Settings.firstDownLine <= 384;
        if (includeFirst && Settings.down != 2 && Settings.down != 3)
        {
            includeFirst = false;
        }

        if (includeFirst)
        {
            total = ChoiceMenu.scoreTable[1];
        }

        int slot;
        for (slot = 0; slot != ChoiceMenu.scoreTable.length; slot += 2)
        {
            if (((unit = BattleEngine.unitTypes[BattleEngine.findUnitIndex(ChoiceMenu.scoreTable[slot])]).cost & mask) == mask && unit.gridY >= minGridY)
            {
                total += ChoiceMenu.scoreTable[slot + 1];
            }
        }

        if (total == 0)
        {
            return -1;
        }
        else
        {
            int roll = BattleEngine.randomRange(0, total);
            int sum = 0;
            slot = includeFirst ? 0 : 2;

            while (slot != ChoiceMenu.scoreTable.length)
            {
                if (((unit = BattleEngine.unitTypes[BattleEngine.findUnitIndex(ChoiceMenu.scoreTable[slot])]).cost & mask) == mask && unit.gridY >= minGridY)
                {
                    sum += ChoiceMenu.scoreTable[slot + 1];
                    if (roll <= sum)
                    {
                        ChoiceMenu.pickedSlot = slot;
                        return ChoiceMenu.scoreTable[slot];
                    }
                }

                slot += 2;
            }

            // If the walk never reaches the roll, pair 0 is the fallback and pickedSlot records it
            // for recordResult.
            ChoiceMenu.pickedSlot = 0;
            return ChoiceMenu.scoreTable[0];
        }
    }

    /**
     * Chooses a unit in stages. findRecordIndex matches the situation to a record, and tableIndex
     * maps that record to a cellRecords row. A weighted draw over the row's entries then picks a
     * (mask, minimum) filter, and pickScoredUnit draws the unit under it. Shortcut: with
     * Settings.down 4, a score difference outside the listed values, and not gameMode 2 past
     * quarter 4 and overtime round 2, specialEntry's kind is returned. pickedIndex -1 then tells
     * recordResult to skip learning.
     */
    private static final ItemDef pickUnitByTable()
    {
        int scoreDiff;
        if (Settings.down == 4 && (scoreDiff = Settings.scores[0] - Settings.scores[1]) != 2 && scoreDiff != 5 && scoreDiff != 10 && scoreDiff != 16 && scoreDiff != 17 && scoreDiff != 18 && scoreDiff != -1 && scoreDiff != -4 && scoreDiff != -5 && scoreDiff != -11 && scoreDiff != -12 && scoreDiff != -19 && (Settings.gameMode != 2 || Settings.quarter <= 4 || Settings.overtimeRound <= 2))
        {
            pickedIndex = -1;
            return lookup(specialEntry.kind, true);
        }

        pickedIndex = findRecordIndex();
        // tableIndex stores row numbers counted from 1, hence the - 1.
        sectionIndex = ChoiceMenu.tableIndex[ChoiceMenu.pickedIndex] - 1;
        byte[] record = ChoiceMenu.cellRecords[ChoiceMenu.sectionIndex];
        byte threshold;
        // Entries whose second byte is below this threshold are excluded. Index 280 uses 1, so any
        // entry whose second byte is at least 1 qualifies, and other indexes use the record's key
        // byte.
        if (ChoiceMenu.pickedIndex == 280)
        {
            threshold = 1;
        }
        else
        {
            threshold = ChoiceMenu.recordKeys[ChoiceMenu.pickedIndex - ChoiceMenu.recordBase];
        }

        cellOffset = -1;
        // Bit n set: entry n of the record is ruled out.
        int excluded = 0;
        int unitId = -1;

        // Retries until every entry is excluded (excluded reaches 31: the four entries' bits and
        // bit 4, which a failed round sets when its pick loop ran past all four) or pickScoredUnit
        // finds a unit; each failed attempt excludes the entry the pick loop stopped at.
        while (excluded != 31 && unitId == -1)
        {
            int sum = 0;
            int total = 0;
            int entry = 0;
            int offset = 0;

            while (entry != 4)
            {
                if (record[offset + 1] >= threshold && (excluded & 1 << entry) == 0)
                {
                    total += record[offset + 2];
                }
                else
                {
                    excluded |= 1 << entry;
                }

                ++entry;
                offset += 3;
            }

            int roll = BattleEngine.randomRange(0, total);
            int pick = 0;
            int pickOffset = 0;

            while (pick != 4)
            {
                if ((excluded & 1 << pick) == 0)
                {
                    // A zero weight ends the entry list, so zero-filled trailing entries are never
                    // picked.
                    if (record[pickOffset + 2] == 0)
                    {
                        break;
                    }

                    if (record[pickOffset + 1] >= threshold)
                    {
                        sum += record[pickOffset + 2];
                        if (roll <= sum)
                        {
                            ChoiceMenu.cellOffset = pickOffset;
                            break;
                        }
                    }
                }

                ++pick;
                pickOffset += 3;
            }

            // When no entry reached the roll, the first entry's filter is used.
            if (ChoiceMenu.cellOffset == -1)
            {
                ChoiceMenu.cellOffset = 0;
            }

            if ((unitId = pickScoredUnit()) == -1)
            {
                excluded |= 1 << pick;
            }
        }

        // When every entry is excluded, unit id 0 is looked up.
        if (unitId == -1)
        {
            unitId = 0;
        }

        return lookup(unitId, true);
    }

    /**
     * Makes two weighted draws. The first picks a weights row among units whose gridX equals
     * column, weighted by usageCounts, so units recordResult has seen more often are likelier. The
     * second picks a column of that row, skipping zero weights and also column 0 unless centerY -
     * firstDownLine is at most 384. Example: candidate usages 1, 3 and 1 with a roll of 3 give
     * sums 1 and then 4, so the second candidate's row is used. pickedColumn keeps the result for
     * recordResult.
     */
    private static final ItemDef pickSpriteByWeight(int column)
    {
        int totalWeight = 0;
        int pairPos = 0;
        int candidateCount = 0;
        int unitRow = 0;

        for (int unitClass = 0; unitClass != 4; ++unitClass)
        {
            int[] unitIds = BattleEngine.unitIdsByClass[unitClass];

            for (int entry = 0; entry != unitIds.length; ++entry)
            {
                if (BattleEngine.unitTypes[unitIds[entry]].gridX == column)
                {
                    int weight = usageCounts[unitClass][entry];
                    totalWeight += weight;
                    rowIndexMap[candidateCount] = unitRow;
                    candidateRows[pairPos] = BattleEngine.unitTypes[unitIds[entry]].kind;
                    candidateRows[pairPos + 1] = weight;
                    pairPos += 2;
                    ++candidateCount;
                }

                ++unitRow;
            }
        }

        int roll = BattleEngine.randomRange(0, totalWeight);
        int sum = 0;
        int chosenRow = -1;
        int pos = 0;
        int candidate = 0;

        while (pos != pairPos)
        {
            sum += candidateRows[pos + 1];
            if (roll <= sum)
            {
                chosenRow = rowIndexMap[candidate];
                break;
            }

            pos += 2;
            ++candidate;
        }

        // Falls back to row 0 when no candidate was reached, for example when no unit has this
        // gridX.
        if (chosenRow == -1)
        {
            chosenRow = 0;
        }

        int[] rowWeights = ChoiceMenu.weights[chosenRow];
        int total = 0;
        boolean shortYardage = Settings.centerY - Settings.firstDownLine <= 384;
        if (shortYardage)
        {
            total = rowWeights[0];
        }

        int index;
        for (index = 0; index != ChoiceMenu.itemIds.length; ++index)
        {
            total += rowWeights[index];
        }

        int pick = BattleEngine.randomRange(0, total);
        int accumulated = 0;

        for (index = 0; index != ChoiceMenu.itemIds.length; ++index)
        {
            if (rowWeights[index] != 0 && (shortYardage || index != 0))
            {
                accumulated += rowWeights[index];
                if (pick <= accumulated)
                {
                    pickedColumn = index;
                    return lookup(itemIds[index], false);
                }
            }
        }

        // Falls back to column 0 when no column was reached.
        pickedColumn = 0;
        return lookup(0, false);
    }

    /**
     * Maps an id to its entry through BattleEngine's index search: in unitTypes when unit is true,
     * in spriteTypes otherwise.
     */
    private static final ItemDef lookup(int id, boolean unit)
    {
        return unit ? BattleEngine.unitTypes[BattleEngine.findUnitIndex(id)] : BattleEngine.spriteTypes[BattleEngine.findSpriteIndex(id)];
    }

    /**
     * Returns a global record index: 280 for Settings.down 4, otherwise recordBase plus the first
     * record of the current bank that matchesRecord accepts, or the bank's first record when none
     * does. Records are loaded lazily per bank, and only one bank's records and keys are held at a
     * time.
     */
    private static final int findRecordIndex()
    {
        // The eight bytes pair up as (constant 4, value): score margin, down, a rating offset by
        // 40, ball field position, and yards to go; positions are divided by 192, so a
        // Settings.centerY of 1920 gives -(-50 - 10) = 60.
        situation[0] = 4;
        situation[1] = (byte) (Settings.scores[0] - Settings.scores[1]);
        situation[2] = 4;
        situation[3] = (byte) Settings.down;
        situation[4] = (byte) (40 + LeagueData.playerSlots[Settings.activeSide][31].rating8);
        situation[5] = (byte) -(-50 - Settings.centerY / 192);
        situation[6] = 4;
        // Example: firstDownLine 1152 and centerY 1920 give -(6 - 10) = 4.
        situation[7] = (byte) -(Settings.firstDownLine / 192 - Settings.centerY / 192);
        int bank;
        // Quarters 0 and 1 use bank 0 and quarter 2 uses bank 2. Later quarters use bank 3 while
        // more than 20000 ms are left, and bank 5 after that.
        if (Settings.quarter == 0 || Settings.quarter == 1)
        {
            bank = 0;
        }
        else if (Settings.quarter == 2)
        {
            bank = 2;
        }
        else if (Settings.timeLeftMs > 20000)
        {
            bank = 3;
        }
        else
        {
            bank = 5;
        }

        int bankMask;
        // loadedMask holds the loaded bank's 4-bit group, so a reload happens only when the bank
        // changes. It starts at 0, so the first call always loads. Bank 3 gives 15 << 12 = 61440.
        if ((loadedMask & (bankMask = 15 << bank * 4)) == 0)
        {
            loadedMask = bankMask;
            // Releases the old arrays and runs the collector before the new bank is allocated.
            recordTable = null;
            recordKeys = null;
            EANCAAFB08Midlet.collectGarbage();

            try
            {
                DataInputStream stream;
                (stream = ResourceLoader.openStream(262144)).skipBytes(recordOffsets[bank]);
                // recordBase is the number of records in earlier banks, turning a bank-local index
                // into the global one used by tableIndex and recordKeys. Counts of 40 and 30 for
                // banks 0 and 1 make bank 2 start at 70.
                recordBase = 0;

                int index;
                for (index = 0; index < bank; ++index)
                {
                    recordBase += recordCounts[index];
                }

                int count = recordCounts[bank];
                ChoiceMenu.recordTable = new byte[count][8];

                for (index = 0; index < count; ++index)
                {
                    stream.read(ChoiceMenu.recordTable[index], 0, 8);
                }

                stream.close();
                (stream = ResourceLoader.openStream(262145)).skipBytes(recordBase);
                // One key byte per record, read from resource 262145 at the bank's global offset;
                // loadTables reads tableIndex from the bytes after the first 281.
                ChoiceMenu.recordKeys = new byte[count];
                stream.read(ChoiceMenu.recordKeys, 0, count);
                stream.close();
            }
            catch (Exception e)
            {
                ;
            }
        }

        // Down 4 always maps to index 280, but the bank is still loaded first.
        if (situation[3] == 4)
        {
            return 280;
        }

        for (int index = 0; index < ChoiceMenu.recordTable.length; ++index)
        {
            if (matchesRecord(index))
            {
                return index + recordBase;
            }
        }

        return 0 + recordBase;
    }

    /**
     * Operator codes: 1 needs value > limit, 2 needs value < limit, 4 equality, 5 value >= limit,
     * 6 value <= limit, and any other code passes. Field 1 instead requires situation[3] to equal
     * record[3] exactly. Bytes compare as signed values, so a margin of 4 against operator 1 with
     * limit 3 passes and a margin of 3 fails.
     */
    public static final boolean matchesRecord(int index)
    {
        // A record is four (operator, limit) byte pairs checked against the same positions in
        // situation; all four must pass.
        byte[] record = ChoiceMenu.recordTable[index];
        byte value = 0;
        byte limit = 0;
        byte operator = 0;

        for (int field = 0; field < 4; ++field)
        {
            if (field == 0)
            {
                value = situation[1];
                limit = record[1];
                operator = record[0];
            }
            else
            {
                if (field == 1)
                {
                    if (situation[3] != record[3])
                    {
                        return false;
                    }
                    continue;
                }

                if (field == 2)
                {
                    value = situation[5];
                    // A limit byte of -1 substitutes the situation byte situation[4] as the limit.
                    limit = record[5] == -1 ? situation[4] : record[5];
                    operator = record[4];
                }
                else if (field == 3)
                {
                    value = situation[7];
                    limit = record[7];
                    operator = record[6];
                }
            }

            switch (operator)
            {
                case 1:
                    if (value <= limit)
                    {
                        return false;
                    }
                    break;
                case 2:
                    if (value >= limit)
                    {
                        return false;
                    }
                    break;
                case 4:
                    if (value != limit)
                    {
                        return false;
                    }
                    break;
                case 5:
                    if (value < limit)
                    {
                        return false;
                    }
                    break;
                case 6:
                    if (value > limit)
                    {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Adjusts the weights behind the last pick; distance goes through the same 192 divisor
     * findRecordIndex applies to positions. For sideIndex 1 it scores the scoreTable pair
     * pickScoredUnit chose. For sideIndex 0 it raises usage of the primary player's unit by 2 and
     * adjusts the weights cell pickSpriteByWeight chose. Adjusted values stay between 1 and 255,
     * so each still fits the single byte saveStats writes.
     */
    public static final void recordResult(int distance)
    {
        int yards = distance / 192;
        boolean success;
        if (BattleEngine.sideIndex == 1)
        {
            if (ChoiceMenu.pickedIndex == -1)
            {
                return;
            }

            // Success means yards reach secondaryPlayer.gridY, commandState is 4, or savedDepth is
            // at most firstDownLine. A miss that still reaches the record's key byte leaves the
            // weight unchanged. For index 280 only commandState 4 counts.
            success = false;
            if (ChoiceMenu.pickedIndex != 280)
            {
                success = yards >= FootballGame.secondaryPlayer.gridY;
                if (BattleEngine.commandState == 4 || BattleEngine.savedDepth <= Settings.firstDownLine)
                {
                    success = true;
                }

                if (!success && yards >= recordKeys[pickedIndex - recordBase])
                {
                    return;
                }
            }
            else if (BattleEngine.commandState == 4)
            {
                success = true;
            }

            if (success)
            {
                // Examples: 250 + 8 caps at 255; a failure at 7 floors at 1 instead of going to
                // -3; and 100 becomes 90.
                scoreTable[pickedSlot + 1] = Math.min(scoreTable[pickedSlot + 1] + 8, 255);
            }
            else if (scoreTable[pickedSlot + 1] - 10 <= 0)
            {
                scoreTable[pickedSlot + 1] = 1;
            }
            else
            {
                scoreTable[pickedSlot + 1] -= 10;
            }
        }

        if (BattleEngine.sideIndex == 0)
        {
            ItemDef player = FootballGame.primaryPlayer;
            int unitIndex = BattleEngine.findUnitIndex(player.kind);
            int row = 0;
            int entry = 0;
            boolean found = false;

            int unitClass;
            for (unitClass = 0; unitClass < 4; ++unitClass)
            {
                int[] unitIds = BattleEngine.unitIdsByClass[unitClass];

                for (entry = 0; entry < unitIds.length; ++entry)
                {
                    if (unitIndex == unitIds[entry])
                    {
                        found = true;
                        break;
                    }

                    ++row;
                }

                if (found)
                {
                    break;
                }
            }

            // Relies on the player's unit appearing in unitIdsByClass. row counts entries across
            // classes in the same order as the weights rows that loadTables builds.
            usageCounts[unitClass][entry] += 2;
            if (usageCounts[unitClass][entry] > 255)
            {
                usageCounts[unitClass][entry] = 255;
            }

            success = false;
            if (player.gridY <= yards)
            {
                success = true;
            }

            if (!success)
            {
                if (BattleEngine.commandState == 4 || BattleEngine.savedDepth <= Settings.firstDownLine)
                {
                    success = true;
                }
            }

            int[] rowWeights = weights[row];
            // A zero weight marks a cell loadTables never allowed, and it stays zero. A failed
            // play raises this column's weight by 8, and a successful one lowers it by 10 with a
            // floor of 1, which shifts later draws in pickSpriteByWeight.
            if (rowWeights[pickedColumn] != 0)
            {
                if (!success)
                {
                    rowWeights[pickedColumn] = Math.min(rowWeights[pickedColumn] + 8, 255);
                    return;
                }

                if (rowWeights[pickedColumn] <= 10)
                {
                    rowWeights[pickedColumn] = 1;
                }
                else
                {
                    rowWeights[pickedColumn] -= 10;
                }
            }

        }
    }

    /**
     * Writes every weight as one byte into Settings.statsBuffer in the order loadStats reads:
     * scoreTable weights, then the weights rows, then usageCounts class by class. Nothing is
     * written while scoreTable is still null, which it is until loadTables runs.
     */
    public static final void saveStats()
    {
        if (scoreTable != null) {
            Settings.activeBuffer = Settings.statsBuffer;
            Settings.bufferPos = 0;

            int index;
            for (index = 0; index < scoreTable.length; index += 2) {
                Settings.writeByte(scoreTable[index + 1]);
            }

            for (index = 0; index < weights.length; ++index) {
                int[] rowWeights = weights[index];

                for (int column = 0; column < rowWeights.length; ++column) {
                    Settings.writeByte(rowWeights[column]);
                }
            }

            for (index = 0; index < usageCounts.length; ++index) {
                int[] counts = usageCounts[index];

                for (int entry = 0; entry < counts.length; ++entry) {
                    Settings.writeByte(counts[entry]);
                }
            }

        }
    }

    /**
     * Reads record 65538 into Settings.statsBuffer and unpacks it in saveStats's order, masking
     * each byte to 0 to 255. scoreTable and the weights rows must already exist, as loadTables
     * arranges before calling. usageCounts is rebuilt from the unitIdsByClass lengths, and
     * savedWeights holds only the score weights that loadTables copies into scoreTable.
     */
    public static final boolean loadStats()
    {
        // Saved stats are read only once per savedStatsPending flag; returning false makes loadTables build
        // the default weights instead.
        if (!savedStatsPending)
        {
            return false;
        }
        else
        {
            ChoiceMenu.savedWeights = new int[scoreTable.length / 2];
            Settings.activeBuffer = Settings.statsBuffer;
            ResourceLoader.readRecord(65538, 1, Settings.activeBuffer, 0);
            ResourceLoader.closeStore();
            Settings.bufferPos = 0;

            int index;
            for (index = 0; index < savedWeights.length; ++index)
            {
                ChoiceMenu.savedWeights[index] = 255 & Settings.readByte();
            }

            for (index = 0; index < weights.length; ++index)
            {
                int[] rowWeights = weights[index];

                for (int column = 0; column < rowWeights.length; weights[index][column++] = 255 & Settings.readByte())
                {
                    ;
                }
            }

            usageCounts = new int[4][];

            for (index = 0; index < usageCounts.length; ++index)
            {
                usageCounts[index] = new int[BattleEngine.unitIdsByClass[index].length];
                int[] counts = usageCounts[index];

                for (int entry = 0; entry < counts.length; usageCounts[index][entry++] = 255 & Settings.readByte())
                {
                    ;
                }
            }

            savedStatsPending = false;
            return true;
        }
    }

    /**
     * Fixed by init: layout places the centre panel at centerX and offsets everything else from
     * these two values.
     */
    private static int centerX = 0;
    private static int topY = 0;
    private static FontBase labelFont = null;
    private static FontBase highlightFont = null;
    /**
     * Bound together in update's phase 0: rowLinks[row][col] indexes items, and listRows gives one
     * label per row.
     */
    private static ItemDef[] items;
    private static int[] listRows;
    private static int[][] rowLinks;
    /**
     * Kept across reset unless Settings.activeSide differs from lastSide.
     */
    private static int selectedRow;
    private static int selectedCol;
    /**
     * Inclusive column range from updateColumnRange; left and right moves wrap between the two.
     */
    private static int firstCol;
    private static int lastCol;
    /**
     * 0 is the vertical line, 1 to 4 the row rules, 5 the centre panel, 6 the left panel, 7 the
     * right panel, and 8 to 11 the arrow markers.
     */
    private static Bounds[] widgets = new Bounds[12];
    private static boolean[] widgetVisible = new boolean[12];

    /**
     * Counts update calls spent in the current phase; row slides end after 3 and column slides
     * after 5.
     */
    private static int phaseTicks = 0;
    /**
     * Set by a confirm key; update then returns true until reset clears it.
     */
    private static boolean finished = false;
    /**
     * At most one is set at a time, from keyPressed until endSlide clears them all.
     */
    private static boolean movingUp = false;
    private static boolean movingDown = false;
    private static boolean movingLeft = false;
    private static boolean movingRight = false;
    /**
     * Non-null only while paint runs.
     */
    private static Graphics canvasGraphics = null;
    /**
     * Per-tick slide speed in 1/256 px, negative for up and right; scrollAccum carries the
     * remainder between ticks.
     */
    private static int scrollStep;
    private static int scrollAccum;
    private static int lastSide = 0;

    /**
     * Marker points written by the first pass of drawCoverage and read by its later passes.
     */
    public static int[] pointX = new int[8];
    public static int[] pointY = new int[8];
    /**
     * Rebuilt by each findRecordIndex call and read by matchesRecord.
     */
    public static byte[] situation = new byte[8];

    /**
     * The current bank's 8-byte records, null until findRecordIndex first loads a bank.
     */
    public static byte recordTable[][];
    /**
     * One key byte per record of the bank, used both as the entry threshold in pickUnitByTable and
     * as the no-change limit in recordResult.
     */
    public static byte recordKeys[];
    /**
     * Per bank 0 to 5: the byte offset into resource 262144 and the record count that
     * findRecordIndex uses.
     */
    public static int[] recordOffsets = new int[6];
    public static int[] recordCounts = new int[6];
    public static int loadedMask;
    public static int recordBase;
    /**
     * Global index of the last table pick: -1 for the specialEntry shortcut, 280 for Settings.down
     * 4.
     */
    public static int pickedIndex;

    /**
     * Aliases BattleEngine.pathIndices and gives the id behind each weights column.
     */
    public static int[] itemIds;
    /**
     * Per class and entry, the row weights for pickSpriteByWeight; they start at 1 and grow by 2
     * per recorded play up to 255.
     */
    public static int[][] usageCounts;
    public static int[] rowIndexMap;
    public static int[] candidateRows;
    public static int[][] weights;
    /**
     * Column drawn by the last pickSpriteByWeight and adjusted by recordResult.
     */
    public static int pickedColumn;

    /**
     * Maps a global record index from 0 to 280 to a cellRecords row counted from 1.
     */
    public static short[] tableIndex = new short[281];
    public static int[] scoreTable;

    /**
     * Rows of four 3-byte entries. sectionIndex is the row and cellOffset the entry offset (0, 3,
     * 6 or 9) of the last pickUnitByTable draw, and pickedSlot is the scoreTable pair it led to.
     */
    public static byte[][] cellRecords;
    public static int sectionIndex;
    public static int cellOffset;
    public static int pickedSlot;
    public static int[] savedWeights;
    /**
     * loadTables reads stored stats only while this is true, and loadStats clears it.
     */
    public static boolean savedStatsPending = false;
    /**
     * The unit with cost 8, returned by the shortcut in pickUnitByTable.
     */
    public static ItemDef specialEntry;
}
