/*
 * Drives the on-screen overlay: markers for the active unit and the four slot units, two map panel
 * sprites, a unit name popup, a timed message in RaceView.bottomRect and the end-of-game summary
 * pages. initScreen builds the shared sprites and images once and resets the flags, and release
 * drops them. Each tick counts down the message and popup timers, advances both character
 * animators, and places the markers by clamping each unit's screen point into view. The summary
 * runs as openSummary, then drawSummary each frame, with nextSummaryPage moving from the score
 * table to the detail text until it returns true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static: unit markers, two panels, a popup label, a timed message and the summary
 * pages. initScreen must run before tick or any draw.
 */
public final class Audio {
    /**
     * Marker for the unit from BattleEngine.getActiveUnit; markerShown records whether tick last
     * made it visible.
     */
    public static SelectionMarker mainSprite;
    public static boolean markerShown;
    /**
     * One marker per entry of BattleEngine.primarySlots, indexed 0 to 3.
     */
    public static SelectionMarker[] sprites;
    public static boolean spritesVisible;
    public static CharacterAnimator leftPanel;
    public static CharacterAnimator rightPanel;
    public static String message;
    /**
     * Counts down once per tick, and the step from 1 to 0 clears the message.
     */
    public static int messageTimer;
    public static boolean messageActive;
    private static Sprite primaryPanel;
    private static Sprite secondaryPanel;
    /**
     * Index into BattleEngine.units set by moveTo, or -1, which makes tick pick the far image.
     */
    private static int selectedIndex;
    private static Point touchPoint;
    private static Image[] panelImages;
    public static Point cursorPos;
    public static Bounds textBox;
    /**
     * Unit whose name showPlayText measured; drawText reads the same unit, so the two must agree.
     */
    public static int textIndex;
    public static int textTimer;
    public static boolean textVisible;
    /**
     * 0 draws the score table and 1 the detail text; drawSummary draws nothing for any other
     * value.
     */
    public static int pageState;
    /**
     * Read by nextSummaryPage: 2 ends the summary, 1 allows one more page.
     */
    public static int stage;
    public static int level;
    public static boolean summaryOpen;
    public static Bounds detailBox;

    public static final void initScreen() {
        // The block below runs only on the first call or the first one after release. Later calls
        // only do the resets after it.
        if (panelImages == null) {
            panelImages = new Image[6];
            // Entries 0 to 2 are chosen by startFlight's imageIndex. Entries 3 to 5 are the
            // secondaryPanel images picked by distance in tick.
            panelImages[0] = GameLoop.images[7];
            panelImages[1] = GameLoop.images[8];
            panelImages[2] = GameLoop.images[9];
            primaryPanel = new Sprite(panelImages[0], null, null, null, null);
            primaryPanel.offset.add(7, 4, true);
            primaryPanel.drawFirst = true;
            panelImages[3] = GameLoop.images[10];
            panelImages[4] = GameLoop.images[11];
            panelImages[5] = GameLoop.images[12];
            secondaryPanel = new Sprite(panelImages[3], null, null, null, null);
            secondaryPanel.offset.add(12, 8, true);
            secondaryPanel.drawFirst = true;
            touchPoint = new Point();
            leftPanel = new CharacterAnimator(0);
            rightPanel = new CharacterAnimator(4);
            sprites = new SelectionMarker[4];

            for(int slot = 0; slot < 4; ++slot) {
                sprites[slot] = new SelectionMarker(slot);
            }

            mainSprite = new SelectionMarker(5);
            cursorPos = new Point();
        }

        // These resets run on every call, so re-entering the screen starts with both panels hidden
        // and the marker, popup, message and summary flags cleared.
        primaryPanel.visible = false;
        secondaryPanel.visible = false;
        selectedIndex = -1;
        spritesVisible = false;
        markerShown = false;
        RaceView.initScoreboard();
        clearMessage();
        textVisible = false;
        summaryOpen = false;
    }

    /**
     * tick uses the panels without null checks, so initScreen must run again before it.
     */
    public static final void release() {
        // Nulling panelImages is what makes the next initScreen rebuild every sprite and panel.
        panelImages = null;
        primaryPanel = null;
        secondaryPanel = null;
        touchPoint = null;
        if (leftPanel != null) {
            leftPanel.release();
            leftPanel = null;
        }

        if (rightPanel != null) {
            rightPanel.release();
            rightPanel = null;
        }

        if (sprites != null) {
            for(int slot = 0; slot < 4; ++slot) {
                if (sprites[slot] != null) {
                    sprites[slot].release();
                    sprites[slot] = null;
                }
            }

            sprites = null;
        }

        if (mainSprite != null) {
            mainSprite.release();
        }

        mainSprite = null;
    }

    public static final void tick() {
        // A duration of 3 from showMessage clears the message on the third tick. A timer already
        // at 0 is left alone.
        if (messageTimer > 0) {
            int remaining = messageTimer - 1;
            messageTimer = remaining;
            if (remaining == 0) {
                clearMessage();
            }
        }

        RaceView.updateTimer();
        leftPanel.updateFrame();
        rightPanel.updateFrame();
        // showPlayText sets textTimer to 15, so the popup lasts 16 ticks: the flag drops only on
        // the tick that takes the timer to -1.
        if (textVisible) {
            textTimer += -1;
            if (textTimer < 0) {
                textVisible = false;
            }
        }

        Unit unit = BattleEngine.getActiveUnit();
        // setVisible is called only on a change: the marker is shown on the tick the active unit
        // first reports isOutOfBounds(10) and hidden on the tick it stops.
        if (markerShown) {
            if (!unit.isOutOfBounds(10)) {
                mainSprite.setVisible(false);
                markerShown = false;
            }
        } else if (unit.isOutOfBounds(10)) {
            mainSprite.setVisible(true);
            markerShown = true;
        }

        // On every tick that state 32 holds, this overrides the test above and hides the marker
        // even if it was just shown.
        if (ShotController.state == 32) {
            mainSprite.setVisible(false);
            markerShown = false;
        }

        int offsetX;
        int offsetY;
        int markerX;
        int markerY;
        int tableIndex;
        // The unit's screen point is moved down 7, then clamped into 9..maxX and 9..maxY. A point
        // at (-20, 50) puts the marker at (9, 57) and passes (-29, -7) to directionOf. An
        // unclamped point always gives (0, -7).
        if (markerShown) {
            RaceView.placeOnScreen(unit.pos, cursorPos);
            markerX = cursorPos.x;
            markerY = cursorPos.y + 7;
            if (markerX < 9) {
                markerX = 9;
            }

            if (markerX > GameLoop.maxX) {
                markerX = GameLoop.maxX;
            }

            if (markerY < 9) {
                markerY = 9;
            }

            if (markerY > GameLoop.maxY) {
                markerY = GameLoop.maxY;
            }

            offsetX = cursorPos.x - markerX;
            offsetY = cursorPos.y - markerY;
            tableIndex = GameLoop.directionOf(offsetX, offsetY, false);
            mainSprite.setPosition(tableIndex, unit.assessThreat(), markerX, markerY);
        }

        // Slots holding -1 in BattleEngine.primarySlots are hidden, and the rest go through the
        // same clamp and direction steps as the active marker.
        if (spritesVisible) {
            int slot = 0;

            while(true) {
                if (slot >= 4) {
                    break;
                }

                if (BattleEngine.primarySlots[slot] == -1) {
                    sprites[slot].setVisible(false);
                } else {
                    Unit slotUnit = BattleEngine.units[BattleEngine.primarySlots[slot]];
                    RaceView.placeOnScreen(slotUnit.pos, cursorPos);
                    markerX = cursorPos.x;
                    markerY = cursorPos.y + 7;
                    if (markerX < 9) {
                        markerX = 9;
                    }

                    if (markerX > GameLoop.maxX) {
                        markerX = GameLoop.maxX;
                    }

                    if (markerY < 9) {
                        markerY = 9;
                    }

                    if (markerY > GameLoop.maxY) {
                        markerY = GameLoop.maxY;
                    }

                    offsetX = cursorPos.x - markerX;
                    offsetY = cursorPos.y - markerY;
                    tableIndex = GameLoop.directionOf(offsetX, offsetY, false);
                    sprites[slot].setPosition(tableIndex, slotUnit.assessThreat(), markerX, markerY);
                }

                ++slot;
            }
        }

        // The image changes only while the panel is visible. The selected unit's distanceSqTo
        // touchPoint picks it: 10000 gives panelImages[3], 20000 gives panelImages[4], and 147456
        // or more, or no selection, gives panelImages[5].
        if (secondaryPanel.visible) {
            int range = 2;
            if (selectedIndex != -1) {
                int distance = BattleEngine.units[selectedIndex].distanceSqTo(touchPoint);
                if (distance < 16384) {
                    range = 0;
                } else if (distance < 147456) {
                    range = 1;
                }
            }

            secondaryPanel.image = panelImages[3 + range];
        }

    }

    /**
     * tick repositions these markers only while spritesVisible is true.
     */
    public static final void setMarkersVisible(boolean visible) {
        // sprites is filled by initScreen, so this must not run before it or after release.
        for(int slot = 0; slot < 4; ++slot) {
            sprites[slot].setVisible(visible);
        }

        spritesVisible = visible;
    }

    /**
     * Only the flags change; tick still advances both animators either way.
     */
    public static final void setEnabled(boolean enabled) {
        leftPanel.visible = enabled;
        rightPanel.visible = enabled;
    }

    /**
     * imageIndex must be 0 to 5. The panel's y is always 0.
     */
    public static final void startFlight(int x, int z, int imageIndex) {
        primaryPanel.image = panelImages[imageIndex];
        primaryPanel.visible = true;
        Sprite panel = primaryPanel;
        panel.pos.x = x;
        panel.pos.y = 0;
        panel.pos.z = z;
    }

    public static final void hidePrimaryPanel() {
        primaryPanel.visible = false;
    }

    /**
     * x and z are also kept as touchPoint x and y for the distance test in tick. A unitIndex of
     * -1 keeps the far image.
     */
    public static final void moveTo(int x, int z, int unitIndex) {
        selectedIndex = unitIndex;
        Sprite panel = secondaryPanel;
        panel.pos.x = x;
        panel.pos.y = 0;
        panel.pos.z = z;
        panel.visible = true;
        touchPoint.x = x;
        touchPoint.y = z;
    }

    public static final void hideSecondaryPanel() {
        secondaryPanel.visible = false;
    }

    /**
     * The name is measured through the shared ResourceLoader.scratchChars, so it must fit in that
     * buffer or String.getChars throws. The box is sized at the origin, and drawText places it
     * each frame.
     */
    public static final void showPlayText(int unitIndex) {
        textIndex = unitIndex;
        if (textBox == null) {
            textBox = new Bounds();
        }

        String label = BattleEngine.units[unitIndex].type.getName();
        label.getChars(0, label.length(), ResourceLoader.scratchChars, 0);
        int labelWidth = GameLoop.font.stringWidth(ResourceLoader.scratchChars, 0, label.length());
        textBox.setBounds(0, 0, labelWidth, GameLoop.font.getHeight());
        textTimer = 15;
        textVisible = true;
    }

    /**
     * Needs an earlier showPlayText, since textBox and textIndex come from it. textVisible is not
     * read here, so the caller decides when to draw. Nothing is drawn while the unit reports
     * isOutOfBounds(10). The box is centred on the sprite's x, at 5 plus the sprite's y offset
     * past its position.
     */
    public static final void drawText(Graphics g) {
        if (!BattleEngine.units[textIndex].isOutOfBounds(10)) {
            Sprite sprite = BattleEngine.units[textIndex].anim.sprite;
            textBox.moveTo(sprite.position.x - textBox.width / 2, sprite.position.y + 5 + sprite.offset.y, true);
            textBox.clip(g);
            TextRenderer.drawString(g, GameLoop.font, 16777215, BattleEngine.units[textIndex].type.getName(), textBox, 3);
        }
    }

    /**
     * An empty string, not null, so showMessage can always read message.
     */
    public static final void clearMessage() {
        messageActive = false;
        messageTimer = 0;
        message = "";
    }

    /**
     * message must be set first. The text fills bottomRect inset 5 on every side. duration counts
     * tick calls, and 0 keeps the message until cleared.
     */
    public static final void showMessage(int duration) {
        // Layout happens once here, not per frame. With bottomRect at (0, 200, 240, 60) the text
        // area is (5, 205, 230, 50).
        messageActive = true;
        messageTimer = duration;
        Bounds area = new Bounds();
        Bounds bottom = RaceView.bottomRect;
        int areaX = bottom.x + 5;
        int areaY = bottom.y + 5;
        int areaWidth = bottom.width - 10;
        int areaHeight = bottom.height - 10;
        char[] chars = null;
        area.setBounds(areaX, areaY, areaWidth, areaHeight);
        String text = message;
        // Each call makes a new array sized to the current message.
        chars = new char[text.length()];
        text.getChars(0, message.length(), chars, 0);
        TextRenderer.layoutChars(chars, BattleEngine.activeScreen, area, 1);
    }

    public static final void openSummary() {
        if (detailBox == null) {
            detailBox = new Bounds();
        }

        // detailBox is kept across calls. stage decides in nextSummaryPage whether a detail page
        // follows: quarter 1 gets one, and quarter 0 does not.
        summaryOpen = true;
        pageState = 0;
        level = Settings.quarter;
        // stage is 2 for quarter 0, 2 or negative. It is 1 for quarter 1 and for 3 and above.
        if (level != 1 && level <= 2) {
            stage = 2;
        } else {
            stage = 1;
        }

        // The clamp comes first, so any quarter above 4 ends as level 5. Levels 0 to 2 stay, 3 stays
        // only on a tied score and otherwise becomes 4, and 4 becomes 5.
        if (level > 4) {
            level = 4;
        }

        if (level == 3) {
            if (Settings.scores[0] != Settings.scores[1]) {
                level = 4;
                return;
            }
        } else if (level == 4) {
            level = 5;
            return;
        }

    }

    public static final String formatTime(int seconds) {
        // Minutes and seconds are each padded to two digits, and minutes are not capped: 125 gives
        // 02:05 and 6000 gives 100:00.
        int secondPart = seconds % 60;
        int minutes = seconds / 60;
        String minutePad;
        if (minutes < 10) {
            minutePad = "0";
        } else {
            minutePad = "";
        }

        String withMinutes = minutePad + minutes + ":";
        String secondPad;
        if (secondPart < 10) {
            secondPad = "0";
        } else {
            secondPad = "";
        }

        return withMinutes + secondPad + secondPart;
    }

    public static final void drawSummary(Graphics g) {
        int titleId;
        // Levels 0 to 4 have their own title; any other value, including the 5 set by openSummary,
        // uses the default.
        switch(level) {
            case 0:
                titleId = 4194445;
                break;
            case 1:
                titleId = 4194446;
                break;
            case 2:
                titleId = 4194447;
                break;
            case 3:
                titleId = 4194448;
                break;
            case 4:
                titleId = 4194449;
                break;
            default:
                titleId = 4194480;
        }

        // The table is rebuilt from Settings on every call.
        if (pageState == 0) {
            ResourceLoader.selectEntry(titleId);
            // The box is 6 narrower than bottomRect, leaving 3 on each side once centred. Its
            // height is 7 lines plus 6, for the title and six rows, so a lineHeight of 12 gives
            // 90.
            int boxWidth = RaceView.bottomRect.width - 6;
            int lineHeight = BattleEngine.activeScreen.getHeight();
            int boxHeight = 7 * lineHeight + 6;
            if (pageState == 1) {
                boxHeight += 3 * lineHeight;
            }

            detailBox.setBounds(RaceView.bottomRect.x + (RaceView.bottomRect.width - boxWidth) / 2, RaceView.bottomRect.y + (RaceView.bottomRect.height - boxHeight) / 2, boxWidth, boxHeight);
            detailBox.clip(g);
            TextRenderer.drawBox(g, detailBox, 0, true);
            TextRenderer.drawBox(g, detailBox, 16711680, false);
            // Three 45-wide columns take 135, so this offset centres them: a 234-wide box gives
            // 49.
            int columnOffset = (detailBox.width - 135) / 2;
            detailBox.setBounds(detailBox.x, detailBox.y + 3, boxWidth, lineHeight);
            TextRenderer.drawTextId(g, BattleEngine.activeScreen, 16777215, titleId, detailBox, 17);
            // The label column starts one line below the title, at columnTop. moveTo(0,
            // lineHeight, false) runs before each of its five labels, so its first row, level with
            // the team names, stays empty.
            detailBox.setBounds(detailBox.x + columnOffset, detailBox.y + lineHeight, 45, lineHeight);
            int columnTop = detailBox.y;
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawTextId(g, BattleEngine.activeScreen, 16777215, 4194440, detailBox, 20);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawTextId(g, BattleEngine.activeScreen, 16777215, 4194441, detailBox, 20);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawTextId(g, BattleEngine.activeScreen, 16777215, 4194442, detailBox, 20);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawTextId(g, BattleEngine.activeScreen, 16777215, 4194443, detailBox, 20);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawTextId(g, BattleEngine.activeScreen, 16777215, 4194444, detailBox, 20);
            // The second column goes 45 to the right, back at columnTop. It holds the home team's
            // name, then index 0's score, sideYards plus yardsExtra, each of those alone, and the
            // time.
            detailBox.setBounds(detailBox.x + 45, columnTop, 45, lineHeight);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, Settings.homeTeam.getName(), detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + Settings.scores[0], detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            // The sum is divided after adding, so it can exceed the two rows below it: 100 and 100
            // give 200 / 192 = 1 here, but 0 and 0 below.
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + (Settings.sideYards[0] + Settings.yardsExtra[0]) / 192, detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + Settings.sideYards[0] / 192, detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + Settings.yardsExtra[0] / 192, detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, formatTime(Settings.timeSeconds[0]), detailBox, 24);
            // The third column repeats the pattern for the away team from index 1.
            detailBox.setBounds(detailBox.x + 45, columnTop, 45, lineHeight);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, Settings.awayTeam.getName(), detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + Settings.scores[1], detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + (Settings.sideYards[1] + Settings.yardsExtra[1]) / 192, detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + Settings.sideYards[1] / 192, detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, "" + Settings.yardsExtra[1] / 192, detailBox, 24);
            detailBox.moveTo(0, lineHeight, false);
            TextRenderer.drawString(g, BattleEngine.activeScreen, 16777215, formatTime(Settings.timeSeconds[1]), detailBox, 24);
        } else if (pageState == 1) {
            // Page 1 shows the text that nextSummaryPage laid out.
            TextRenderer.handleScrollKeys(4);
            TextRenderer.drawTextBox(g, 16777215, 17, true);
        }

    }

    /**
     * Returns true once the summary is finished and false when it moved to another page. From
     * openSummary with stage 1, the first call moves to page 1 and makes stage 2, so the second
     * call returns true. With stage 2, the first call already returns true.
     */
    public static final boolean nextSummaryPage() {
        if (stage == 2) {
            return true;
        } else {
            ++pageState;
            ++stage;
            if (pageState == 1) {
                // For screenBounds of 240 by 320 the box is (15, 40, 210, 254).
                detailBox.setBounds(15, 40, TextRenderer.screenBounds.width - 30, TextRenderer.screenBounds.height - 66);
                // pickBestUnit(category) gives an offset into Settings.statTable[category], or -1,
                // which drops that block. The entry at the offset indexes
                // LeagueData.playerSlots[0]. The next three hold the stats, in an order that
                // differs per block.
                int best = BattleEngine.pickBestUnit(0);
                String summary = "";
                String part = "";
                if (best != -1) {
                    part = LeagueData.playerSlots[0][Settings.statTable[0][best]].getName();
                    summary = summary + part + "\n";
                    part = "" + Settings.statTable[0][best + 1] / 192;
                    summary = summary + part + " YDS, ";
                    part = "" + Settings.statTable[0][best + 2];
                    summary = summary + part + " TD, ";
                    part = "" + Settings.statTable[0][best + 3];
                    // Every block but the last ends in a blank line, so a missing last block
                    // leaves trailing blank lines.
                    summary = summary + part + " INT\n\n";
                }

                best = BattleEngine.pickBestUnit(1);
                if (best != -1) {
                    part = LeagueData.playerSlots[0][Settings.statTable[1][best]].getName();
                    summary = summary + part + "\n";
                    part = "" + Settings.statTable[1][best + 3];
                    summary = summary + part + " CAR, ";
                    part = "" + Settings.statTable[1][best + 1] / 192;
                    summary = summary + part + " YDS, ";
                    part = "" + Settings.statTable[1][best + 2];
                    summary = summary + part + " TD\n\n";
                }

                best = BattleEngine.pickBestUnit(2);
                if (best != -1) {
                    part = LeagueData.playerSlots[0][Settings.statTable[2][best]].getName();
                    summary = summary + part + "\n";
                    part = "" + Settings.statTable[2][best + 3];
                    summary = summary + part + " REC, ";
                    part = "" + Settings.statTable[2][best + 1] / 192;
                    summary = summary + part + " YDS, ";
                    part = "" + Settings.statTable[2][best + 2];
                    summary = summary + part + " TD\n\n";
                }

                best = BattleEngine.pickBestUnit(3);
                if (best != -1) {
                    part = LeagueData.playerSlots[0][Settings.statTable[3][best]].getName();
                    summary = summary + part + "\n";
                    part = "" + Settings.statTable[3][best + 3];
                    summary = summary + part + " INT, ";
                    // Unlike the first three blocks, this block prints its offset + 1 value
                    // without dividing by 192.
                    part = "" + Settings.statTable[3][best + 1];
                    summary = summary + part + " SACK, ";
                    part = "" + Settings.statTable[3][best + 2];
                    summary = summary + part + " TKL";
                }

                // Layout runs once, when the page opens; drawSummary then only scrolls and draws
                // it.
                TextRenderer.layoutChars(summary.toCharArray(), BattleEngine.activeScreen, detailBox, 1);
            }

            return false;
        }
    }
}
