/*
 * Serves as the game's canvas: it sets up fonts, screen metrics and GameLoop, runs one game tick
 * per run call, turns key events into per-frame bitmasks, and lays out and draws wrapped,
 * scrollable text boxes. Key callbacks write gathering fields; run in state 1 copies them into the
 * public per-frame fields, calls GameLoop.update with the elapsed milliseconds, then repaints, and
 * paint delegates to GameLoop and SelectionPanel. Soft keys go to SelectionPanel in full-screen
 * mode and to LCDUI Commands otherwise. wrapText fills the static line tables, box rectangles and
 * scroll fields that drawTextBox, scrollUp and scrollDown read, so a layout call must precede
 * drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
extends Canvas
implements Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static TextRenderer instance;
    /**
     * 0 waits one run call and then switches to 1; 1 runs the game; 2 is set while hidden and
     * makes run idle; 3 creates a WorkerThread on every run call.
     */
    public static int state;
    public static int stateFrames;
    public static long lastTime;
    public static long currentTime;
    public static long deltaTime;
    private static int[] keyMap;
    /**
     * Bits of keys pressed since the last tick plus keys carried over as still held.
     */
    private static int pendingKeys;
    /**
     * Releases of keys pressed within the same tick, applied at the next tick so the press is
     * still seen once.
     */
    private static int deferredReleases;
    private static int lastPressed;
    private static int lastReleased;
    private static int lastPressedAction;
    private static int lastReleasedAction;
    private static boolean pressedFlag;
    private static boolean releasedFlag;
    /**
     * True from a press until the next tick; decides whether a release is applied at once or
     * deferred.
     */
    private static boolean pressedSinceUpdate;
    public static int softKeyCommand;
    public static boolean softKeyTriggered;
    /**
     * keysDown and keysReleased are frame snapshots readable during GameLoop.update; run clears
     * both afterwards.
     */
    public static int keysDown;
    public static int keysReleased;
    public static int keyPressedThisFrame;
    public static int actionPressedThisFrame;
    public static int keyReleasedThisFrame;
    public static boolean anyPressed;
    public static boolean anyReleased;
    public static Command firstCommand;
    public static Command secondCommand;
    public static Bounds screenBounds;
    public static Bounds repaintBounds;
    public static FontBase smallFont;
    public static FontBase mediumFont;
    public static FontBase largeFont;
    public static boolean skipPaint;
    /**
     * Start offset and length in textChars of each wrapped line, for at most 119 lines plus the
     * start of the following one.
     */
    public static short[] lineStarts = new short[120];
    public static byte[] lineLengths = new byte[120];
    public static int lineCount;
    /**
     * Scroll offset in sixteenths of a line, kept from 0 up to maxScroll - 1 by the scroll
     * methods.
     */
    public static int scrollPos;
    public static int maxScroll;
    public static Bounds boxBounds = new Bounds();
    public static Bounds scrollBarBounds = new Bounds();
    public static Bounds textBounds = new Bounds();
    public static char[] textChars;
    public static FontBase textFont;
    public static boolean scrollable;
    public static boolean fillBackground;
    public static Bounds layoutBounds;
    public static boolean fullScreen = true;
    private static final int[] DEFAULT_KEY_MAP;

    /**
     * Creates the canvas only once; later calls just reapply full-screen mode.
     */
    public static final void createInstance() {
        if (instance == null) {
            instance = new TextRenderer();
        }
        if (fullScreen) {
            instance.setFullScreenMode(true);
        }
    }

    /**
     * Full-screen mode is set before getWidth and getHeight so the stored size and centre are
     * those of the full-screen canvas. The key map must be set before any key reaches keyToBit,
     * and setState(0) comes last to reset input and timing.
     */
    public static final void initialize() {
        skipPaint = false;
        ResourceLoader.initialize();
        smallFont = new SystemFont(64, 0, 8);
        mediumFont = new SystemFont(64, 0, 0);
        largeFont = new SystemFont(64, 0, 16);
        if (fullScreen) {
            instance.setFullScreenMode(fullScreen);
        }
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        if (fullScreen) {
            SelectionPanel.init();
        }
        screenBounds = new Bounds();
        screenBounds.set(0, 0, screenWidth, screenHeight);
        repaintBounds = new Bounds();
        repaintBounds.copyFrom(screenBounds);
        TextRenderer.initKeyMap();
        RaceView.initLayout();
        GameLoop.init();
        instance.setCommandListener(instance);
        TextRenderer.setState(0);
    }

    /**
     * Stops the loop, drops the canvas, commands and fonts, then exits the MIDlet; instance is
     * null afterwards.
     */
    public static final void destroy() {
        GameLoop.instance.shutdown();
        instance = null;
        keyMap = null;
        firstCommand = null;
        secondCommand = null;
        smallFont = null;
        mediumFont = null;
        largeFont = null;
        EANCAAFB08Midlet.exitApp();
    }

    /**
     * lastTime 0 marks the first tick after setState, so that tick gets deltaTime 0 instead of the
     * whole clock value.
     */
    public final void run() {
        lastTime = currentTime;
        currentTime = System.currentTimeMillis();
        if (lastTime == 0L) {
            lastTime = currentTime;
            deltaTime = 0L;
        } else {
            deltaTime = currentTime - lastTime;
        }
        switch (state) {
            case 0: {
                if (stateFrames > 0) {
                    TextRenderer.setState(1);
                }
                ++stateFrames;
                return;
            }
            case 1: {
                // Copies what the key callbacks gathered into the public per-frame fields and
                // clears the gathering fields, so presses arriving during update count for the
                // next tick.
                keysDown = pendingKeys;
                pendingKeys = 0;
                keyPressedThisFrame = lastPressed;
                actionPressedThisFrame = lastPressedAction;
                anyPressed = pressedFlag;
                keysReleased = deferredReleases;
                deferredReleases = 0;
                keyReleasedThisFrame = lastReleased;
                anyReleased = releasedFlag;
                pressedSinceUpdate = false;
                releasedFlag = false;
                pressedFlag = false;
                GameLoop.update(deltaTime);
                // keys still held carry over to the next frame
                pendingKeys |= keysDown & ~keysReleased;
                // Example: a key at bit 4 pressed in an earlier tick and not released has 4 in
                // keysDown and not in keysReleased, so it returns to pendingKeys and is down again
                // next tick.
                keysReleased = 0;
                keysDown = 0;
                softKeyTriggered = false;
                // serviceRepaints blocks until paint has run, so paint sees the state the update
                // just produced.
                this.repaint(repaintBounds.x, repaintBounds.y, repaintBounds.width, repaintBounds.height);
                this.serviceRepaints();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                new WorkerThread(1, 200);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * skipPaint drops the next paint call after showNotify sets it.
     */
    public final void paint(Graphics graphics) {
        if (skipPaint) {
            skipPaint = false;
            return;
        }
        switch (state) {
            case 1: {
                GameLoop.paint(graphics);
                SelectionPanel.draw(graphics);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * State 2 makes run and paint do nothing until showNotify resumes.
     */
    public final void hideNotify() {
        TextRenderer.setState(2);
        GameLoop.pause();
    }

    /**
     * A show following hideNotify resumes; any other show runs the full initialize and starts
     * GameLoop.
     */
    public final void showNotify() {
        skipPaint = true;
        if (state == 2) {
            TextRenderer.setState(1);
            GameLoop.instance.resumeGame();
            return;
        }
        TextRenderer.initialize();
        GameLoop.instance.start();
    }

    public static final void stopLoop() {
        GameLoop.instance.shutdown();
        TextRenderer.clearSoftKeys();
    }

    /**
     * Zeroing the times makes the next run report deltaTime 0; input is cleared so no key carries
     * into the new state, and state 2 also drops the soft keys.
     */
    public static final void setState(int newState) {
        state = newState;
        stateFrames = 0;
        lastTime = 0L;
        currentTime = 0L;
        deltaTime = 0L;
        TextRenderer.clearInput();
        if (state == 2) {
            TextRenderer.clearSoftKeys();
        }
    }

    /**
     * Codes -6, -21 and 21 read SelectionPanel.selected[0], and -7, -22 and 22 read selected[1],
     * into softKeyCommand. It returns 0 in every case, so soft keys never become key bits.
     */
    public final int handleSoftKey(int keyCode) {
        int softKey;
        switch (keyCode) {
            case -22: 
            case -7: 
            case 22: {
                softKey = 262144;
                break;
            }
            case -21: 
            case -6: 
            case 21: {
                softKey = 131072;
                break;
            }
            default: {
                return 0;
            }
        }
        softKeyTriggered = true;
        softKeyCommand = SelectionPanel.selected[softKey == 131072 ? 0 : 1];
        return 0;
    }

    /**
     * Presses are ignored while GameLoop is paused or stopped, and a key whose bit is already
     * pending is ignored, so a second press before the tick counts once.
     */
    public final void keyPressed(int keyCode) {
        int bit;
        if (GameLoop.paused || GameLoop.stopped) {
            return;
        }
        if ((bit = TextRenderer.keyToBit(TextRenderer.toGameAction(keyCode))) == 0 && fullScreen) {
            bit = this.handleSoftKey(keyCode);
        }
        if (bit != 0 && (pendingKeys & bit) == 0) {
            pressedFlag = true;
            pressedSinceUpdate = true;
            pendingKeys |= bit;
            lastPressed = bit;
            // Mask 0xF0FF keeps bits 0–7 and 12–15, which DEFAULT_KEY_MAP gives to the digits 1–4
            // and 6–9 and to the four arrow actions, so lastPressedAction records only directions.
            if ((bit & 61695) != 0) {
                lastPressedAction = bit;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        int bit;
        if (GameLoop.paused || GameLoop.stopped) {
            return;
        }
        // A release already deferred for this bit is ignored, so it is applied only once.
        if ((bit = TextRenderer.keyToBit(TextRenderer.toGameAction(keyCode))) != 0 && (deferredReleases & bit) == 0) {
            releasedFlag = true;
            if (!pressedSinceUpdate) {
                pendingKeys &= ~bit;
                keysReleased |= bit;
            } else {
                // pressed and released within one frame: release on the next update
                deferredReleases |= bit;
            }
            lastReleased = bit;
            if ((bit & 61695) != 0) {
                lastReleasedAction = bit;
            }
        }
    }

    // digit, star and hash keys stay key codes, everything else becomes a game action
    public static final int toGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_POUND: 
            case KEY_STAR: 
            case KEY_NUM0: 
            case KEY_NUM1: 
            case KEY_NUM2: 
            case KEY_NUM3: 
            case KEY_NUM4: 
            case KEY_NUM5: 
            case KEY_NUM6: 
            case KEY_NUM7: 
            case KEY_NUM8: 
            case KEY_NUM9: {
                return keyCode;
            }
            default: {
                // Codes with no game action give 0, which is not in the key map, so keyToBit
                // returns 0 for them.
                return instance.getGameAction(keyCode);
            }
        }
    }

    public static final void initKeyMap() {
        keyMap = DEFAULT_KEY_MAP;
    }

    public static final void clearInput() {
        softKeyCommand = 0;
        lastReleasedAction = 0;
        lastPressedAction = 0;
        lastReleased = 0;
        lastPressed = 0;
        deferredReleases = 0;
        pendingKeys = 0;
        pressedSinceUpdate = false;
        releasedFlag = false;
        pressedFlag = false;
        softKeyTriggered = false;
        keyReleasedThisFrame = 0;
        actionPressedThisFrame = 0;
        keyPressedThisFrame = 0;
        keysReleased = 0;
        keysDown = 0;
        anyReleased = false;
        anyPressed = false;
    }

    // the bit of a key is its position in the key map
    public static final int keyToBit(int key) {
        // Example: KEY_NUM2 is entry 0 and gives bit 1, UP gives 1 << 12 = 4096 and FIRE gives 1
        // << 16.
        for (int index = 0; index < TextRenderer.keyMap.length; ++index) {
            if (key != TextRenderer.keyMap[index]) continue;
            return 1 << index;
        }
        return 0;
    }

    /**
     * Turns one key bit into a direction 0 to 7 stepping clockwise from up: 2 or UP give 0, 3
     * gives 1, 6 or RIGHT 2, 9 gives 3, 8 or DOWN 4, 7 gives 5, 4 or LEFT 6 and 1 gives 7. Any
     * other value, including several bits at once, also gives 0.
     */
    public static final int keyToDirection(int bit) {
        if (bit == 1 || bit == 4096) {
            return 0;
        }
        if (bit == 2) {
            return 1;
        }
        if (bit == 128) {
            return 7;
        }
        if (bit == 16 || bit == 16384) {
            return 4;
        }
        if (bit == 8) {
            return 3;
        }
        if (bit == 32) {
            return 5;
        }
        if (bit == 4 || bit == 8192) {
            return 2;
        }
        if (bit == 64 || bit == 32768) {
            return 6;
        }
        return 0;
    }

    /**
     * Commands carry their label id as priority, so softKeyCommand receives the label id of the
     * chosen command.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == firstCommand || command == secondCommand) {
            softKeyTriggered = true;
            softKeyCommand = command.getPriority();
        }
    }

    /**
     * Full-screen mode hands the label to SelectionPanel with index 1 for an OK command and 0
     * otherwise. Otherwise at most two Commands exist, each created with its label id as priority;
     * a call while both are set is ignored.
     */
    public static final void addSoftKey(int labelId, int type) {
        if (fullScreen) {
            SelectionPanel.select(type == Command.OK ? 1 : 0, labelId);
        } else if (firstCommand == null || secondCommand == null) {
            Command command = new Command(ResourceLoader.readString(labelId), type, labelId);
            instance.addCommand(command);
            if (firstCommand == null) {
                firstCommand = command;
            } else {
                secondCommand = command;
            }
        }
    }

    /**
     * Only the first command whose priority equals labelId is removed, firstCommand being checked
     * before secondCommand.
     */
    public static final void removeSoftKey(int labelId) {
        if (fullScreen) {
            SelectionPanel.deselect(labelId);
        } else {
            if (firstCommand != null && firstCommand.getPriority() == labelId) {
                instance.removeCommand(firstCommand);
                firstCommand = null;
                return;
            }
            if (secondCommand != null && secondCommand.getPriority() == labelId) {
                instance.removeCommand(secondCommand);
                secondCommand = null;
            }
        }
    }

    /**
     * Removing by each command's own priority clears both commands, first then second.
     */
    public static final void clearSoftKeys() {
        if (fullScreen) {
            SelectionPanel.clearSelection();
        } else {
            if (firstCommand != null) {
                TextRenderer.removeSoftKey(firstCommand.getPriority());
            }
            if (secondCommand != null) {
                TextRenderer.removeSoftKey(secondCommand.getPriority());
            }
        }
    }

    public static final void fillClip(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * Horizontal flags are tested in order 0x80 (a sixth in), 0x100 (a third in), 8 (right edge,
     * anchor TOP|RIGHT) and 1 (centre, anchor TOP|HCENTER); the first one set wins. Flag 2 centres
     * vertically: y 10, height 30 and font height 12 give y 19.
     */
    public static final void drawText(Graphics graphics, FontBase font, int color, char[] chars, int offset, int length, Bounds bounds, int flags) {
        graphics.setColor(color);
        int anchor = 20;
        int x = bounds.x;
        if ((flags & 0x80) != 0) {
            x = bounds.x + bounds.width / 6;
        } else if ((flags & 0x100) != 0) {
            x = bounds.x + bounds.width / 3;
        } else if ((flags & 8) != 0) {
            x = bounds.right;
            anchor = 24;
        } else if ((flags & 1) != 0) {
            x = bounds.x + bounds.width / 2;
            anchor = 17;
        }
        int y = bounds.y;
        if ((flags & 2) != 0) {
            y = bounds.y + (bounds.height - font.getHeight()) / 2;
        }
        font.drawChars(graphics, chars, offset, length, x, y, anchor);
    }

    /**
     * selectEntry sets textBuffer, textOffset and textLength to the entry, which drawText then
     * reads.
     */
    public static final void drawTextId(Graphics graphics, FontBase font, int color, int textId, Bounds bounds, int flags) {
        ResourceLoader.selectEntry(textId);
        TextRenderer.drawText(graphics, font, color, ResourceLoader.textBuffer, ResourceLoader.textOffset, ResourceLoader.textLength, bounds, flags);
    }

    /**
     * The string is copied into the shared ResourceLoader.charBuffer, so it must fit that buffer
     * and it overwrites the previous contents.
     */
    public static final void drawString(Graphics graphics, FontBase font, int color, String string, Bounds bounds, int flags) {
        string.getChars(0, string.length(), ResourceLoader.charBuffer, 0);
        TextRenderer.drawText(graphics, font, color, ResourceLoader.charBuffer, 0, string.length(), bounds, flags);
    }

    /**
     * The outline uses width - 1 and height - 1 because drawRect covers one pixel more than its
     * size, so both modes cover the same pixels.
     */
    public static final void drawBox(Graphics graphics, Bounds bounds, int color, boolean filled) {
        graphics.setColor(color);
        if (filled) {
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        } else {
            graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }

    /**
     * Draws size/2 + 1 lines shrinking to a one-pixel tip at (x, y). With size 6 and direction 1,
     * horizontal lines of half-width 3, 2, 1 and 0 run from y + 3 up to y, an arrow pointing up;
     * direction 6 points down, direction 2 uses vertical lines and points left, and direction 5
     * points right.
     */
    public static final void drawArrow(Graphics graphics, int color, int x, int y, int size, int direction) {
        int sign = 1;
        if (direction == 6 || direction == 5) {
            sign = -1;
        }
        graphics.setColor(color);
        for (int step = size / 2; step >= 0; --step) {
            if (direction != 2 && direction != 5) {
                graphics.drawLine(x - step, y + sign * step, x + step, y + sign * step);
                continue;
            }
            graphics.drawLine(x + sign * step, y - step, x + sign * step, y + step);
        }
    }

    public static final void drawTextBox(Graphics graphics, int color, int flags, boolean withFrame) {
        int lineHeight = textFont.getHeight();
        // scrollPos is in sixteenths of a line
        int line = scrollPos >> 4;
        int y = textBounds.y - (lineHeight * (scrollPos & 0xF) >> 4);
        Bounds lineBounds = new Bounds();
        // The frame, background and scroll arrows are clipped to boxBounds, while the lines are
        // clipped to textBounds afterwards.
        if (withFrame) {
            boxBounds.clip(graphics);
            if (fillBackground) {
                TextRenderer.drawBox(graphics, boxBounds, 0, true);
            }
            TextRenderer.drawBox(graphics, boxBounds, 2571383, false);
            if (scrollable) {
                TextRenderer.drawArrow(graphics, 3964604, boxBounds.right - 4, boxBounds.y + 1, 6, 1);
                TextRenderer.drawArrow(graphics, 3964604, boxBounds.right - 4, boxBounds.bottom - 1, 6, 6);
            }
        } else if (fillBackground) {
            TextRenderer.drawBox(graphics, textBounds, 0, true);
        }
        textBounds.clip(graphics);
        // Lines are drawn until one would start at or below the box bottom or the text runs out.
        while (y < boxBounds.bottom && line < lineCount) {
            lineBounds.set(textBounds.x, y, textBounds.width, lineHeight);
            TextRenderer.drawText(graphics, textFont, color, textChars, lineStarts[line], lineLengths[line], lineBounds, flags);
            y += lineHeight;
            ++line;
        }
        if (scrollable) {
            scrollBarBounds.clip(graphics);
            // Thumb height is bar height times visible height over total text height, in 16-bit
            // fixed point: bar 50, text height 60 and 10 lines of 12 give 25, and anything under 7
            // is raised to 7.
            int thumbHeight = (int)(((long)scrollBarBounds.height * textBounds.height << 16) / (textFont.getHeight() * lineCount) >> 16);
            if (thumbHeight < 7) {
                thumbHeight = 7;
            }
            // The thumb travels the bar's free space in proportion to scrollPos over maxScroll;
            // continuing the example, maxScroll 80 and scrollPos 40 put it 13 pixels down.
            int thumbOffset = ((scrollBarBounds.height + 1 - thumbHeight) * scrollPos << 12) / maxScroll >> 12;
            Bounds thumbBounds = new Bounds();
            thumbBounds.set(scrollBarBounds.x, scrollBarBounds.y + thumbOffset, 7, thumbHeight);
            TextRenderer.drawBox(graphics, scrollBarBounds, 2571383, true);
            TextRenderer.drawBox(graphics, thumbBounds, 3964604, true);
        }
    }

    /**
     * Does nothing unless the last layout needed a scroll bar; the position is capped at maxScroll
     * - 1.
     */
    public static final void scrollDown(int amount) {
        if (scrollable) {
            scrollPos += amount;
            if (scrollPos >= maxScroll) {
                scrollPos = maxScroll - 1;
            }
        }
    }

    /**
     * Clamped at 0, and ignored unless the text is scrollable.
     */
    public static final void scrollUp(int amount) {
        if (scrollable) {
            scrollPos -= amount;
            if (scrollPos < 0) {
                scrollPos = 0;
            }
        }
    }

    /**
     * Only a held DOWN or UP moves the text, four sixteenths (a quarter line) per tick, with DOWN
     * taking precedence; RIGHT and LEFT fall through and return false.
     */
    public static final boolean handleScrollKeys(int unusedKey) {
        if ((keysDown & 61440) != 0) {
            if ((keysDown & 0x4000) != 0) {
                TextRenderer.scrollDown(4);
                return true;
            }
            if ((keysDown & 0x1000) != 0) {
                TextRenderer.scrollUp(4);
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps at full width first and, only when the lines overflow the text area, wraps again with
     * a narrower area and a scroll bar; the static layout then reflects the second pass.
     */
    public static final void layoutText(char[] chars, int offset, int length, FontBase font, Bounds bounds, int flags) {
        TextRenderer.wrapText(chars, offset, length, font, bounds, flags, false);
        if (lineCount * font.getHeight() > textBounds.height) {
            TextRenderer.wrapText(chars, offset, length, font, bounds, flags, true);
        }
    }

    public static final void layoutChars(char[] chars, FontBase font, Bounds bounds, int flags) {
        TextRenderer.layoutText(chars, 0, chars.length, font, bounds, flags);
    }

    /**
     * Delegates the whole layout of a text resource to ResourceLoader.
     */
    public static final void layoutTextResource(int textId, FontBase font, Bounds bounds, int flags) {
        ResourceLoader.layoutText(textId, font, bounds, flags);
    }

    // splits the text into lines that fit the text area, breaking at spaces where possible
    private static final void wrapText(char[] chars, int offset, int length, FontBase font, Bounds bounds, int flags, boolean withScrollBar) {
        int lineIndex = 0;
        textChars = chars;
        textFont = font;
        boxBounds.copyFrom(bounds);
        if (withScrollBar) {
            // The scroll bar is a 7-pixel column at the right edge, inset 7 pixels top and bottom
            // for the arrows, and the text area loses 11 pixels of width instead of 4.
            scrollBarBounds.set(bounds.right - 7, bounds.y + 7, 7, bounds.height + 1 - 14);
            textBounds.set(bounds.x + 2, bounds.y + 2, bounds.width - 11, bounds.height - 4);
        } else {
            textBounds.set(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
        }
        scrollable = withScrollBar;
        int end = offset + length;
        int pos = offset;
        int lineStart = offset;
        lineStarts[0] = (short)offset;
        if (length != 0) {
            do {
                int lineWidth = 0;
                int lineFull;
                do {
                    // Adds widths until the running total reaches the area width or a CR or LF is
                    // read; the character that stops the scan is consumed, so lastChar below is
                    // that character or the final one.
                    lineFull = (lineWidth += font.charWidth(chars[pos])) < textBounds.width && chars[pos] != '\r' && chars[pos] != '\n' ? 0 : 1;
                    ++pos;
                } while (lineFull == 0 && pos < end);
                int lastChar = pos - 1;
                // An LF right after a line break or an overflowing space is swallowed so it does not
                // start an empty line; after any other overflowing character it ends the next line.
                if (pos < end && chars[pos] == '\n' && chars[lastChar] <= ' ') {
                    ++pos;
                }
                // Text that ran out without overflow, or a line ended by LF, breaks here; when
                // text follows, the line leaves out lastChar, so the break character is not shown.
                if (lineFull == 0 && pos >= end || chars[pos - 1] == '\n') {
                    if (pos < end) {
                        lineLengths[lineIndex++] = (byte)(lastChar - lineStart);
                        lineStart = pos;
                    } else {
                        lineLengths[lineIndex++] = (byte)(pos - lineStart);
                    }
                } else {
                    // An overflowing line is cut at the last space at or before the overflowing
                    // character: with room for five characters, "ab cd ef" overflowing on its
                    // second space gives the line "ab cd" and the next line starts at "ef".
                    // Without any space the cut is hard and the overflowing character starts the
                    // next line.
                    for (pos = lastChar; pos > lineStart && chars[pos] != ' '; --pos) {
                    }
                    if (pos == lineStart) {
                        lineLengths[lineIndex++] = (byte)(lastChar - lineStart);
                        pos = lastChar;
                        lineStart = lastChar;
                    } else {
                        lineLengths[lineIndex++] = (byte)(pos - lineStart);
                        lineStart = ++pos;
                    }
                }
                // lineStarts holds one more entry than the lines written, and the 119-line limit
                // keeps that entry inside the 120-slot table.
                lineStarts[lineIndex] = (short)lineStart;
            } while (pos < end && lineIndex < 119);
        } else {
            lineLengths[0] = 0;
        }
        lineCount = lineIndex;
        scrollPos = 0;
        // Total lines minus visible lines, in sixteenths: 10 lines, text height 60 and font height
        // 12 give 160 - 80 = 80. When the text fits, the result is zero or negative.
        maxScroll = (lineCount << 4) - (textBounds.height << 4) / textFont.getHeight();
        // Flag 1 shrinks a short text's area and box to its lines; flag 0x20 then moves them to
        // the bottom of the old box, and flag 2 to its middle. Example: old height 100 and 3 lines
        // of 12 give a box of 40 and a shift of 60 or 30.
        if ((flags & 1) != 0 && lineCount * font.getHeight() < textBounds.height) {
            int oldHeight = boxBounds.height;
            textBounds.height = lineCount * font.getHeight();
            boxBounds.height = textBounds.height + 4;
            if ((flags & 0x22) != 0) {
                int shift = 0;
                if ((flags & 0x20) != 0) {
                    shift = oldHeight - boxBounds.height;
                } else if ((flags & 2) != 0) {
                    shift = oldHeight - boxBounds.height >> 1;
                }
                if (shift != 0) {
                    textBounds.y += shift;
                    boxBounds.y += shift;
                }
            }
        }
        // Flag 0x40 turns off the background fill that drawTextBox would draw.
        fillBackground = (flags & 0x40) == 0;
    }

    static {
        // Each entry's index is its bit number, so this table fixes the bit layout that
        // keyToDirection, the 0xF0FF action mask and the scroll masks rely on.
        DEFAULT_KEY_MAP = new int[]{KEY_NUM2, KEY_NUM3, KEY_NUM6, KEY_NUM9, KEY_NUM8, KEY_NUM7, KEY_NUM4, KEY_NUM1, KEY_NUM5, KEY_STAR, KEY_NUM0, KEY_POUND, UP, RIGHT, DOWN, LEFT, FIRE};
    }
}
