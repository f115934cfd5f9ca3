/*
 * Lays out and draws the play screen of a field game on a MIDP Graphics: a scrolling field built
 * from pre-rendered tile strips and side markers, a camera that chases a target, a swing meter
 * (vertical slider or horizontal gauge), a result overlay with an animated ball, and a scoreboard
 * strip at the top. All state is static and shared between the methods. initLayout must run first,
 * because the other setup methods size their rectangles from bottomRect and hudRect, and those
 * methods create their resources only once, behind null checks. Each frame, updateCamera moves
 * scrollX/scrollY toward a target that a small state machine picks, and the paint methods draw
 * from those values. World coordinates become pixels through a multiply by 512 and a divide by
 * 16384, which is the same as dividing by 32.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceView {

    /**
     * Screen area copied from TextRenderer.screenBounds. hudRect is the 20-pixel strip at its top,
     * and bottomRect is the play area below that strip.
     */
    public static Bounds viewport;
    public static Bounds hudRect;
    public static Bounds bottomRect;
    /**
     * Half the play-area size, measured from bottomRect's own origin. getOffsetX/Y subtract it so
     * that the scroll position lands in the middle of the view.
     */
    public static int centerX;
    public static int centerY;

    // -----------------------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------------------
    public static final void initLayout() {
        viewport = new Bounds();
        // The repaint area is set to the whole viewport, so a full-screen repaint covers both the
        // HUD and the play area.
        viewport.copyFrom(TextRenderer.screenBounds);
        TextRenderer.repaintBounds.copyFrom(viewport);

        hudRect = new Bounds();
        hudRect.setRect(viewport.x, viewport.y, viewport.width, 20);

        bottomRect = new Bounds();
        // The play area starts where the HUD ends and takes the rest of the height. For example, a
        // 176x208 viewport at the origin gives a 176x188 bottomRect at y 20.
        bottomRect.setRect(viewport.x, hudRect.bottom, viewport.width,
                viewport.height - hudRect.height);

        // Both centres are relative to bottomRect and not to the screen, so a 176x188 play area
        // gives 88 and 94.
        centerX = bottomRect.width / 2;
        centerY = bottomRect.height / 2;
    }

    public static final void placeOnScreen(Point3 pos, Point out) {
        // Converts to view pixels and then subtracts (scroll - centre). A point whose pixel
        // position equals scrollX/scrollY therefore ends up at centerX/centerY. With scrollX 40
        // and centerX 88, a point at pixel x 40 maps to 88.
        convertToView(pos, out);

        out.x -= getOffsetX();
        out.y -= getOffsetY();
    }

    public static int tileRows;
    public static int markerBand;
    public static int yardRow;
    public static int rowIndex;
    public static int sideOffset;
    public static int tileY;
    public static int rowFieldY;
    /**
     * Pre-rendered field images built by loadImages: one 328x60 strip that repeats down the field,
     * a 14x61 marker sheet, and four images drawn above the field.
     */
    public static Image tileStrip;
    public static Image markerImage;
    public static Image badgeImage;
    public static Image badgeImageB;
    public static Image badgeImageC;
    public static Image badgeImageD;

    public static Bounds markerRect;
    public static Bounds viewRect;
    public static Point tileScroll;
    public static Point cursorPos;
    public static Point offsetA;
    public static Point offsetB;
    public static Point3 focusPoint;
    public static Point ghostPos;

    public static final void loadImages() {
        // Every rectangle and point here is created once, and later calls only refresh the images.
        // viewRect copies bottomRect's size, so initLayout has to run before this.
        if (viewRect == null) {
            markerRect = new Bounds();
            tileScroll = new Point();
            cursorPos  = new Point();

            offsetA = new Point();
            // offsetA and offsetB are the steps that paintScene hands to moveBy to place the small
            // marker piece below or above a marker.
            offsetA.setOffset(3, 12, true);

            offsetB = new Point();
            offsetB.setOffset(3, -8, true);

            viewRect   = new Bounds();
            viewRect.setRect(0, 0,
                    bottomRect.width, bottomRect.height);

            // Computes one more than the number of 60-pixel rows needed to fill the height,
            // rounded up, so a partly scrolled row at the top still leaves the bottom covered. A
            // height of 188 gives (188 + 119) / 60 = 5 rows.
            tileRows = (viewRect.height + 60 * 2 - 1) / 60;

            focusPoint = new Point3();
            ghostPos   = new Point();
        }

        if (tileStrip == null) {
            Image src;
            Graphics g;
            Graphics markerGraphics;
            Image edge;
            int x;
            int y;

            src = ResourceLoader.loadImage(6);

            // The strip takes four copies of the source, 80 pixels apart, at x 4 to 244, and
            // leaves 4-pixel columns at each end for the borders painted below. Anchor 20 is
            // Graphics TOP|LEFT.
            tileStrip = Image.createImage(328, 60);
            g = tileStrip.getGraphics();

            for (x = 4; x < 320; x += 80) {
                // The strip is drawn in two clipped halves. The lower half is drawn one pixel
                // higher than the upper half, so the two 30-pixel halves use slightly different
                // rows of the source.
                g.setClip(0, 0, tileStrip.getWidth(),
                        tileStrip.getHeight() / 2);
                g.drawImage(src, x, 0, 20);

                g.setClip(0, tileStrip.getHeight() / 2,
                        tileStrip.getWidth(),
                        tileStrip.getHeight() / 2);
                g.drawImage(src, x, -1, 20);
            }

            // The marker sheet is cut from the source at column 81. Its bottom 7 rows, 54 to 60,
            // are redrawn from column 80. paintScene indexes this sheet in 9-pixel bands and reads
            // the small piece from row 54.
            markerImage = Image.createImage(14, 61);
            markerGraphics = markerImage.getGraphics();
            markerGraphics.drawImage(src, -81, 0, 20);
            markerGraphics.setClip(0, 54, 14, 7);
            markerGraphics.drawImage(src, -80, 0, 20);

            edge = ResourceLoader.loadImage(7);
            // Garbage is collected between the large image loads so that the temporary source
            // images can be freed.
            EANCAAFB08Midlet.collectGarbage();

            // Runs exactly twice, at y 0 and y 30, once for each half of the strip.
            for (y = 0; y <= tileStrip.getHeight() / 2;
                 y += tileStrip.getHeight() / 2) {

                // Each edge copy is clipped to a 5-pixel column. At column 118 the image is drawn
                // one pixel further left, at 117, so that column shows the image shifted by one
                // pixel.
                g.setClip(2, y - 1, 5, 30);
                g.drawImage(edge, 2, y - 1, 20);

                g.setClip(118, y - 1, 5, 30);
                g.drawImage(edge, 117, y - 1, 20);

                g.setClip(203, y - 1, 5, 30);
                g.drawImage(edge, 203, y - 1, 20);

                g.setClip(320, y - 1, 5, 30);
                g.drawImage(edge, 320, y - 1, 20);
            }

            // Fills the 4-pixel columns at each end of the strip with the same grey used for lines
            // in paintScene.
            g.setColor(0x00D0D0D0);
            g.setClip(0, 0, 4, 60);
            g.fillRect(0, 0, 4, 60);
            g.setClip(324, 0, 4, 60);
            g.fillRect(324, 0, 4, 60);

            EANCAAFB08Midlet.collectGarbage();

            // These four images are only drawn by paintScene while the top of the field is in
            // view.
            badgeImage  = ResourceLoader.loadImage(24);
            badgeImageB = ResourceLoader.loadImage(21);
            badgeImageC = ResourceLoader.loadImage(22);
            badgeImageD = ResourceLoader.loadImage(23);
        }
    }

    // -----------------------------------------------------------------------
    // Field scene renderer
    // -----------------------------------------------------------------------
    public static final void paintScene(Graphics g, int scrollX, int scrollY) {
        // Java's % keeps the sign of the dividend, so a negative scroll gives a negative
        // remainder. scrollX -10 gives -10, and the strip is then drawn at x -4 + 10 = 6.
        tileScroll.x = scrollX % 328;
        tileScroll.y = scrollY % 60;

        sideOffset = 0;
        if (cursorPos.x > 0) {
            sideOffset = cursorPos.x;
        }
        if (sideOffset > viewRect.width) {
            sideOffset = viewRect.width;
        }

        // Area above the top of the field
        if (scrollY <= 0) {
            // Runs only while the field's top edge is on screen, where it sits skyHeight pixels
            // down. Field x 160 is used as the centre. For example, scrollY -40 paints 40 black
            // rows with a grey line in rows 36 to 39, and the images are placed relative to that
            // line.
            int fieldCentreX = 160 - scrollX;
            int skyHeight = -scrollY;

            // The clip keeps the images above the field from being drawn over the field rows that
            // follow.
            g.setClip(0, 0, viewRect.width, skyHeight);

            g.setColor(0x00000000);
            g.fillRect(0, 0, viewRect.width, skyHeight);

            g.setColor(0x00D0D0D0);
            g.fillRect(0, skyHeight - 4, viewRect.width, 4);

            int badgeAX = fieldCentreX - 2;
            int badgeAY = skyHeight - 23;
            int badgeBX = fieldCentreX - 22;
            int badgeBY = skyHeight - 29;
            int badgeCX = fieldCentreX - 31;
            int badgeDX = fieldCentreX + 24;
            int badgeCDY  = skyHeight - 68;
            g.drawImage(badgeImage,  badgeAX, badgeAY,  20);
            g.drawImage(badgeImageB, badgeBX, badgeBY,  20);
            g.drawImage(badgeImageC, badgeCX, badgeCDY, 20);
            g.drawImage(badgeImageD, badgeDX, badgeCDY, 20);
        }

        // Field tile strips + yard markers
        for (rowIndex = 0; rowIndex < tileRows; rowIndex++) {
            // Each row starts 4 pixels left of the scrolled strip origin, so the strip's border
            // column lines up with field x 0. Rows are stacked every 60 pixels.
            cursorPos.x = -4  - tileScroll.x;
            cursorPos.y = rowIndex * 60 - tileScroll.y;

            // rowFieldY is this row's position in field coordinates; only rows from 60 up to 660 get
            // the tile strip, and rows outside that band are painted as plain green fill.
            rowFieldY = scrollY + cursorPos.y;

            tileY = 0;
            if (cursorPos.y > 0) {
                tileY = cursorPos.y;
            }
            if (tileY > viewRect.height) {
                tileY = viewRect.height;
            }

            // The clip is reset for each row, because the marker drawing at the end of the
            // previous row narrowed it to markerRect.
            viewRect.applyClip(g);

            if (rowFieldY >= 60 && rowFieldY < 660) {
                g.drawImage(tileStrip, cursorPos.x, cursorPos.y, 20);
            } else {
                // Rows outside the tiled band get solid green. A row at or past 660 gets a grey
                // line on its top edge. When the view is scrolled past the left or right end of
                // the field, a grey band is drawn there as well.
                g.setColor(0x00347100);
                g.fillRect(0, cursorPos.y, viewRect.width, 60);
                g.setColor(0x00D0D0D0);
                if (rowFieldY >= 660) {
                    g.drawLine(0, cursorPos.y, viewRect.width,
                            cursorPos.y);
                }
                if (scrollX < 0) {
                    // With scrollX negative, the field's left edge sits at view x -scrollX, so
                    // everything left of it is filled grey. For example, scrollX -12 gives a
                    // 12-pixel band.
                    g.fillRect(0, cursorPos.y, -scrollX,
                            60);
                } else if (scrollX > 320 - viewRect.width) {
                    g.fillRect(320 - scrollX, cursorPos.y, 4, 60);
                }
            }

            // Yard number marker on left or right edge
            if (scrollX <= 69) {
                // Markers are drawn only when field x 56 (left) or field x 251 (right) is in view.
                // Otherwise the rest of the row is skipped. For example, scrollX 20 puts the left
                // column at view x 36. When both columns could qualify, the left one is used.
                sideOffset = 56 - scrollX;
            } else if (scrollX + viewRect.width > 251) {
                sideOffset = 251 - scrollX;
            } else {
                continue;
            }

            // The row number is counted from field row 0 even while sky is showing, so rows above
            // the field do not get negative numbers.
            int fieldY = scrollY;
            if (scrollY < 0) {
                fieldY = 0;
            }

            // For example, scrollY 130 and rowIndex 2 give (130 + 120) / 60 = 4. Only rows 2 to 10
            // get markers.
            yardRow = (fieldY + rowIndex * 60) / 60;
            if (yardRow <= 1 || yardRow >= 11) {
                continue;
            }

            // The first marker is placed 2 pixels below the row's top edge.
            tileY = rowIndex * 60 - tileScroll.y - 1 + 3;
            cursorPos.x = sideOffset;
            cursorPos.y = tileY;
            // Each piece is drawn only if its box meets the view, and the clip is narrowed to that
            // box so that only the chosen 13x9 or 7x7 part of the sheet shows.
            markerRect.setRect(cursorPos.x, cursorPos.y, 13, 9);
            if (markerRect.intersects(viewRect)) {
                markerRect.applyClip(g);
                g.drawImage(markerImage, cursorPos.x, cursorPos.y,
                        20);
            }

            // Rows 7 to 10 also get the 7x7 piece from row 54 of the sheet, moved by offsetA and
            // drawn 7 pixels further left inside its clip.
            if (yardRow > 6) {
                cursorPos.moveBy(offsetA, false);
                markerRect.setRect(cursorPos.x, cursorPos.y, 7, 7);
                if (markerRect.intersects(viewRect)) {
                    markerRect.applyClip(g);
                    g.drawImage(markerImage,
                            cursorPos.x - 7,
                            cursorPos.y - 54, 20);
                }
            }

            // The second marker sits 12 pixels above the first, and its image comes from a band
            // picked by the row number.
            tileY -= 12;
            cursorPos.x = sideOffset;
            cursorPos.y = tileY;
            markerRect.setRect(cursorPos.x, cursorPos.y, 13, 9);
            if (markerRect.intersects(viewRect)) {
                // markerBand picks a 9-pixel band of the marker image; the value rises to 5 at row
                // 6 and falls back after, e.g. row 3 gives 2 and row 9 gives 2, so rows equally
                // far from the middle show the same band.
                if (yardRow < 7) {
                    markerBand = yardRow - 1;
                } else {
                    markerBand = 11 - yardRow;
                }
                markerRect.applyClip(g);
                g.drawImage(markerImage, cursorPos.x,
                        cursorPos.y - markerBand * 9, 20);
            }

            // Rows 2 to 5 get the small piece moved by offsetB instead, so row 6 gets neither
            // piece.
            if (yardRow < 6) {
                cursorPos.moveBy(offsetB, false);
                markerRect.setRect(cursorPos.x, cursorPos.y, 7, 7);
                if (markerRect.intersects(viewRect)) {
                    markerRect.applyClip(g);
                    g.drawImage(markerImage,
                            cursorPos.x,
                            cursorPos.y - 54, 20);
                }
            }
        }

        // Line-to-gain marker
        if (BattleEngine.needsRefresh && cameraState != 4
                && Settings.centerY > Settings.firstDownLine) {
            // Draws a 2-pixel orange line at the first-down depth. This happens only when the flag
            // is set, the camera is not in state 4, and centerY is greater than firstDownLine.
            // Only the z of focusPoint is set here, and placeOnScreen turns it into a screen y.
            focusPoint.z = Settings.firstDownLine;
            placeOnScreen(focusPoint, ghostPos);

            cursorPos.x = 0;
            cursorPos.y = ghostPos.y;

            g.setColor(0x00FF6600);

            markerRect.setRect(0, cursorPos.y, viewRect.width, 2);
            if (markerRect.intersects(viewRect)) {
                markerRect.applyClip(g);
                g.fillRect(0, cursorPos.y, viewRect.width, 2);
            }
        }
    }

    public static int maxScrollX;
    public static int minScrollX;
    public static int maxScrollY;
    public static int minScrollY;
    public static int cameraState;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int stallCount;
    public static Point cameraTarget;
    public static final void resetCamera() {
        // The scroll limits are symmetric around 0 for a field 320 pixels wide (plus a 4-pixel
        // border) and 720 pixels tall. A 176x188 play area gives an x range of ±76 and a y range
        // of ±266.
        maxScrollX  = 4 + (320 - bottomRect.width) / 2;
        minScrollX  = -maxScrollX;
        maxScrollY  = (720 - bottomRect.height) / 2;
        minScrollY  = -maxScrollY;

        // The camera starts in state 4 (trackNone) at the centre, with a matching target, so it
        // does not move until a tracking state sets a new target.
        cameraState        = 4;
        scrollX = scrollY = 0;
        targetX = scrollX;
        targetY = scrollY;
        stallCount = 0;

        if (cameraTarget == null) {
            cameraTarget = new Point();
        }
    }

    /**
     * Stores px as the camera target, clamped to [minScrollX, maxScrollX]. The camera only moves
     * toward it in updateCamera.
     */
    private static final void clampScrollX(int px) {
        targetX = px;

        if (targetX < minScrollX) {
            targetX = minScrollX;
        }
        if (targetX > maxScrollX) {
            targetX = maxScrollX;
        }
    }

    private static final void clampScrollY(int py) {
        // The top limit reaches past minScrollY, by 50 pixels when ShotController.state is 256 and
        // by 30 otherwise, so the area above the field can be shown. With minScrollY -266 the
        // limits are -316 and -296.
        targetY = py;

        int lowerBound = minScrollY;

        if (ShotController.state == 256) {
            lowerBound -= 50;
        } else {
            lowerBound -= 30;
        }

        if (targetY < lowerBound) {
            targetY = lowerBound;
        }
        if (targetY > maxScrollY) {
            targetY = maxScrollY;
        }
    }

    public static final void updateCamera() {
        // Calls the handler for the current state until one returns true. A handler that returns
        // false has changed cameraState, so the new state is handled in the same frame. Only the
        // target is updated inside the loop. The scroll then moves toward it once per call.
        boolean done = false;

        while (!done) {
            int prevState = cameraState;

            switch (cameraState) {
                case 0:
                    done = trackLeader();
                    break;
                case 1:
                    done = trackPlayer();
                    break;
                case 2:
                    done = trackPack();
                    break;
                case 3:
                    done = trackPursuit();
                    break;
                case 4:
                    done = trackNone();
                    break;
            }

            // Count passes spent in the same state; a state change resets the count
            if (cameraState == prevState) {
                // When a state is entered, the pass through it sees stallCount 0. trackLeader uses
                // this to jump the camera instead of sliding.
                stallCount++;
            } else {
                stallCount = 0;
            }
        }

        int dx = targetX - scrollX;
        int dy = targetY - scrollY;

        int absDX = dx;
        if (dx < 0) {
            absDX = -absDX;
        }

        int absDY = dy;
        if (dy < 0) {
            absDY = -absDY;
        }

        int maxAbs;
        if (absDX > absDY) {
            maxAbs = absDX;
        } else {
            maxAbs = absDY;
        }

        // Move at most 10 pixels per step towards the target
        if (maxAbs > 10) {
            // Both axes are scaled by the same factor, so the direction is kept. dx 30 and dy -15
            // give maxAbs 30, which becomes dx 10 and dy -5. Integer division can shorten the
            // smaller axis toward zero.
            dx = dx * 10 / maxAbs;
            dy = dy * 10 / maxAbs;
        }

        if (dx != 0 || dy != 0) {
            scrollX += dx;
            scrollY += dy;
        }
    }

    public static final void convertToView(Point3 pos, Point out) {
        // Divides each coordinate by 32, with each term truncated on its own. Screen y is depth
        // (z) minus height (y), so raised objects are drawn higher. For example, z 3200 and y 640
        // give 100 - 20 = 80. The multiply by 512 comes first, so inputs must stay below about
        // ±4.19 million to avoid int overflow.
        out.x = pos.x * 512 / 16384;

        out.y = pos.z * 512 / 16384;

        out.y -= pos.y * 512 / 16384;
    }

    // -----------------------------------------------------------------------
    // Camera tracking — snapCamera
    // -----------------------------------------------------------------------
    public static final void snapCamera() {
        // Jumps straight to the clamped target, skipping the 10-pixel-per-step approach in
        // updateCamera.
        scrollX = targetX;
        scrollY = targetY;
    }

    public static final int getOffsetX() {
        // scrollX is the field pixel shown at the centre of the play area, so subtracting centerX
        // gives the field pixel at the view's left edge.
        return scrollX - centerX;
    }

    public static final int getOffsetY() {
        return scrollY - centerY;
    }

    // -----------------------------------------------------------------------
    // trackLeader — camera follows the unit of the side in possession,
    // or the ball while ShotController.state is 32. Snaps the camera on
    // the first pass in this state.
    // -----------------------------------------------------------------------
    public static final boolean trackLeader() {
        int unitIndex;
        Unit unit;
        Point3 targetPos;

        // In battle phase 4 the target is left alone while turnTicks is 0. Otherwise the camera
        // passes to state 1, trackPlayer.
        if (BattleEngine.battlePhase == 4) {
            if (BattleEngine.turnTicks == 0) {
                return true;
            }
            cameraState = 1;
            return false;
        }

        if (ShotController.state == 32) {
            cameraTarget.x = ShotController.currentPos.x;
            cameraTarget.y = ShotController.currentPos.z;
        } else {
            if (Settings.gameMode == 1) {
                // Picks the first unit of a side, with index side × 8. In game mode 1 the other
                // side is used. For example, activeSide 1 in mode 0 gives unit 8.
                unitIndex = Settings.activeSide ^ 1;
                unitIndex *= 8;
            } else {
                unitIndex = Settings.activeSide;
                unitIndex *= 8;
            }

            unit = BattleEngine.units[unitIndex];

            cameraTarget.x = unit.pos.x;
            cameraTarget.y = unit.pos.z;

            if (!BattleEngine.isOwnSideOpen()) {
                // The point is shifted toward smaller z by a third of the view height, which
                // places the unit lower on screen.
                cameraTarget.y -= GameLoop.viewHeight / 3;
            }

            if (BattleEngine.hasTarget()) {
                targetPos = BattleEngine.getTargetUnit().pos;
                // Moves the target just enough to keep the target unit inside the margin window
                // that clampToBounds computes.
                clampToBounds(targetPos.x, targetPos.z, cameraTarget);
            }

            if (BattleEngine.hasTarget()) {
                targetPos = BattleEngine.getTargetUnit().pos;
                clampToBounds(targetPos.x, targetPos.z, cameraTarget);
            }
        }


        // The world target is converted to pixels in the same way as convertToView, without the
        // height term.
        clampScrollX(cameraTarget.x * 512 / 16384);
        clampScrollY(cameraTarget.y * 512 / 16384);

        if (stallCount == 0) {
            snapCamera();
        }

        return true;
    }

    // -----------------------------------------------------------------------
    // trackPlayer — focus camera on the camera unit, the ShotController
    // target unit, or the ball position
    // -----------------------------------------------------------------------
    public static final boolean trackPlayer() {
        // While BattleEngine has focus or a command is running, the camera passes to state 2
        // (trackPack) and that state sets the target in the same frame.
        if (BattleEngine.hasFocus || !BattleEngine.isCommandIdle()) {
            cameraState = 2;
            return false;
        }

        Unit u = BattleEngine.getCameraUnit();
        boolean tracking;
        int trackX;
        int trackY;

        tracking = false;
        trackX   = 0;
        trackY   = 0;

        // During ShotController state 32 the ball position is followed directly, and no extra
        // point is kept in view.
        if (ShotController.state == 32) {
            cameraTarget.x = ShotController.currentPos.x;
            cameraTarget.y = ShotController.currentPos.z;
        } else {
            if (u == null) {
                // With no camera unit, the ShotController target unit is used if there is one, and
                // its aim point is kept in view only when sideIndex is 0.
                if (ShotController.targetIndex != -1) {
                    u = BattleEngine.units[ShotController.targetIndex];
                }
                trackX   = ShotController.aimX;
                trackY   = ShotController.aimY;
                tracking = BattleEngine.sideIndex == 0;
            }

            if (u != null) {
                cameraTarget.x = u.pos.x;
                // The unit is followed with an offset of a sixth of the view height toward larger
                // z.
                cameraTarget.y = u.pos.z + GameLoop.viewHeight / 6;

                // The target unit is added only when no aim point was chosen above, so at most one
                // extra point is clamped.
                if (!tracking && BattleEngine.hasTarget()) {
                    Point3 pos = BattleEngine.getTargetUnit().pos;
                    trackX   = pos.x;
                    trackY   = pos.z;
                    tracking = true;
                }
            } else {
                // With no unit to follow, the camera falls back to the ball position.
                cameraTarget.x = ShotController.currentPos.x;
                cameraTarget.y = ShotController.currentPos.z;
            }

            if (tracking) {
                clampToBounds(trackX, trackY, cameraTarget);
            }
        }

        clampScrollX(cameraTarget.x * 512 / 16384);
        clampScrollY(cameraTarget.y * 512 / 16384);

        return true;
    }

    // -----------------------------------------------------------------------
    // trackPack — camera for pack/team view
    //
    // Tracks the ShotController target unit or the active unit when side 1
    // is in possession, else the ball position; with ShotController.state
    // 128 it follows the target unit constrained by the aim coordinates.
    // -----------------------------------------------------------------------
    public static final boolean trackPack() {
        // use_ball stays true unless side 1 is in possession and a unit target is found.
        boolean use_ball = true;
        Point3 tp;

        // The state is kept only in phase 4. Outside it the camera passes to state 3
        // (trackPursuit), except while turnTicks is 0.
        if (BattleEngine.battlePhase != 4) {
            if (BattleEngine.turnTicks == 0) {
                return true;
            }
            cameraState = 3;
            return false;
        }

        if (Settings.activeSide == 1) {
            if (ShotController.state == 2) {
                if (ShotController.targetIndex != -1) {
                    use_ball = false;
                    cameraTarget.x = BattleEngine.units[ShotController.targetIndex].pos.x;
                    cameraTarget.y = BattleEngine.units[ShotController.targetIndex].pos.z;
                }
            } else if (BattleEngine.focusIndex != -1 && BattleEngine.units[BattleEngine.focusIndex].state == 4) {
                // The focus unit is used as a check only. The active unit is followed when the
                // focus unit is in state 4 and deeper than centerY.
                if (BattleEngine.units[BattleEngine.focusIndex].pos.z > Settings.centerY
                        && BattleEngine.activeIndex != -1) {
                    use_ball = false;
                    cameraTarget.x = BattleEngine.units[BattleEngine.activeIndex].pos.x;
                    cameraTarget.y = BattleEngine.units[BattleEngine.activeIndex].pos.z;
                }
            }
        }

        if (use_ball) {
            cameraTarget.x = ShotController.currentPos.x;
            // The ball offset depends on whether the side in possession is BattleEngine's current
            // side: a sixth of the view height one way, or a third the other way.
            if (Settings.activeSide != BattleEngine.sideIndex) {
                cameraTarget.y = ShotController.currentPos.z + GameLoop.viewHeight / 6;
            } else {
                cameraTarget.y = ShotController.currentPos.z - GameLoop.viewHeight / 3;
            }
        }

        // In ShotController state 128 with sideIndex non-zero, this replaces any target chosen
        // above with the target unit and keeps the aim point in view.
        if (ShotController.state == 128 && BattleEngine.sideIndex != 0) {
            tp = BattleEngine.getTargetUnit().pos;
            cameraTarget.x = tp.x;
            cameraTarget.y = tp.z + GameLoop.viewHeight / 6;
            clampToBounds(ShotController.aimX, ShotController.aimY, cameraTarget);
        }

        clampScrollX(cameraTarget.x * 512 / 16384);
        clampScrollY(cameraTarget.y * 512 / 16384);
        return true;
    }

    // -----------------------------------------------------------------------
    // trackNone — camera has no active target
    // -----------------------------------------------------------------------
    public static final boolean trackNone() {
        // The camera holds state 4 while the battle phase is 2. In any other phase it hands over
        // to state 0, trackLeader.
        if (BattleEngine.battlePhase != 2) {
            cameraState = 0;
            return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // trackPursuit — camera for battle phase 5
    // -----------------------------------------------------------------------
    public static final boolean trackPursuit() {
        // Follows only in phase 5. Otherwise it goes back to state 4 once turnTicks is non-zero.
        if (BattleEngine.battlePhase != 5) {
            if (BattleEngine.turnTicks == 0) {
                return true;
            }
            cameraState = 4;
            return false;
        }

        cameraTarget.x = ShotController.currentPos.x;
        // The target is the ball shifted by a third of the view height toward smaller z.
        cameraTarget.y = ShotController.currentPos.z - GameLoop.viewHeight / 3;

        if (BattleEngine.hasActiveUnit()) {
            Point3 tp = BattleEngine.getTargetUnit().pos;
            clampToBounds(tp.x, tp.z, cameraTarget);
        }

        // The ball is clamped last, so when the ball and the target unit cannot both fit in the
        // window, the ball stays in view.
        clampToBounds(ShotController.currentPos.x, ShotController.currentPos.z, cameraTarget);
        clampScrollX(cameraTarget.x * 512 / 16384);
        clampScrollY(cameraTarget.y * 512 / 16384);
        return true;
    }

    // -----------------------------------------------------------------------
    // clampToBounds(int worldX, int worldY, Point out)
    //
    // Clamps out.x/y to a window around (worldX, worldY) derived from the
    // view size, so that point stays visible.
    // -----------------------------------------------------------------------
    private static final void clampToBounds(int worldX, int worldY, Point pt) {
        // The window keeps out.x within worldX ± (viewWidth / 2 - 640), so the point stays 640
        // world units (20 pixels) inside each side. In y the margin is 640 on the small-z side and
        // 1280 on the large-z side. For example, viewWidth 5632 allows worldX ± 2176.
        int maxX = worldX + GameLoop.viewWidth  / 2 - 640;
        int minX = worldX - GameLoop.viewWidth  / 2 + 640;
        int maxY = worldY + GameLoop.viewHeight / 2 - 1280;
        int minY = worldY - GameLoop.viewHeight / 2 + 640;

        // Clamp X: keep between [minX, maxX]
        if (pt.x < minX) {
            pt.x = minX;
        } else if (pt.x > maxX) {
            pt.x = maxX;
        }

        // Clamp Y: same range check
        if (pt.y < minY) {
            pt.y = minY;
        } else if (pt.y > maxY) {
            pt.y = maxY;
        }
    }

    // -----------------------------------------------------------------------
    // Slider / gauge state
    // -----------------------------------------------------------------------
    public static boolean panelActive;
    /**
     * panelSettled becomes true when settlePanel fixes the result. panelActive drops to false 20
     * ticks later.
     */
    public static boolean panelSettled;

    /**
     * swingOffset is the meter position in 1/64-pixel units. swingDir is +1 or -1. swingMin and
     * swingMax limit the horizontal gauge.
     */
    public static int swingOffset;
    public static int swingDir;
    public static int swingMin;
    public static int swingMax;

    public static Image   sliderImage;
    public static Bounds  sliderRect;
    public static int     sliderMarkY;
    public static int     sliderBaseY;
    /**
     * Slider values: sliderValue is the filled height in pixels. sliderRange and sliderMax are in
     * 1/64-pixel units. sliderBandTop and sliderBandHeight mark the reachable band.
     */
    public static int     sliderValue;
    public static int     sliderBandTop;
    public static int     sliderBandHeight;
    public static int     sliderRange;
    public static int     sliderMax;
    public static int     sliderCenter;

    public static Image  knobImage;
    public static Bounds gaugeRect;
    /**
     * Pixel x positions of the two fixed knobs and of the moving knob on the gauge.
     */
    public static int    knobLeft;
    public static int    knobRight;
    public static int    knobPos;
    public static Bounds knobRect;

    public static boolean verticalMode;
    public static boolean openSideMode;    // open-side flag

    // -----------------------------------------------------------------------
    // setPanelState(int state, boolean reset)
    //
    // state 0 = load meter resources and rectangles
    // state 1 = vertical kick meter
    // state 2 = horizontal gauge
    //
    // For state 1 (vertical): computes slider range based on game mode,
    // ball depth, and player strength.
    // For state 2 (horizontal): configures swing range depending on the
    // open-side flag, placing the knobs around the gauge center.
    // -----------------------------------------------------------------------
    public static final void setPanelState(int state, boolean reset) {
        int effRange;

        if (state == 0) {
            // State 0 only creates the two meter rectangles, relative to bottomRect, and takes the
            // meter images from GameLoop.images. It returns before any panel state is touched.
            sliderImage = GameLoop.images[3];
            sliderRect   = new Bounds();
            sliderRect.setRect(10, bottomRect.y + 20, 15, 89);

            knobImage = GameLoop.images[4];
            gaugeRect = new Bounds();
            gaugeRect.setRect((bottomRect.width - 100) / 2,
                    bottomRect.y + 10, 100, 10);

            knobRect = new Bounds();
            return;
        }

        // When reset is true, the running phase, timer and swing direction are kept and only the
        // meter geometry is recomputed.
        if (!reset) {
            panelActive = true;
            panelSettled = false;
            panelPhase = 0;
            panelTimer = 0;
            swingDir = 1;
        }

        if (state == 1) {
            verticalMode = true;
            // The mark sits 41 pixels below the slider top and moves with centerY / 192 × 7 / 10
            // pixels, with division truncating toward zero. For example, centerY 1920 adds 7
            // pixels and centerY -1920 takes 7 away.
            sliderMarkY = sliderRect.y + 41;

            sliderMarkY += Settings.centerY / 192 * 7 / 10;

            sliderBaseY = sliderMarkY + 3;
            sliderValue = 1;

            // The +3 terms cancel, so sliderRange is the distance from the slider top to the mark,
            // in 1/64 pixels. A mark 41 pixels down gives 2624.
            sliderRange = (sliderMarkY + 3 - (sliderRect.y + 3)) * 64;

            int effSkill;
            if (Settings.gameMode == 1) {
                effSkill = 80;
            } else {
                effSkill = 60;
            }

            {
                // (7 - rating6) × 5 / 2 is taken off the base value, then the result is scaled by
                // 7/10 and by 64. For example, rating6 5 in mode 0 gives 60 - 5 = 55, then 38
                // after scaling by 7/10, then 2432.
                effRange = effSkill
                        - (7 - LeagueData.playerSlots[BattleEngine.sideIndex][31].rating6)
                        * 5 / 2;
                effRange = effRange * 7 / 10 * 64;
            }

            // sliderMax is the smaller of the two values, so the reachable point never lies past
            // the mark.
            sliderMax = effRange > sliderRange ? sliderRange : effRange;

            // Moves Settings.centerY so -9120 maps to 0, then converts to slider units; capped at
            // sliderMax.
            sliderCenter = (Settings.centerY + 9120) / 192 * 7 / 10 * 64;
            if (sliderCenter > sliderMax) {
                sliderCenter = sliderMax;
            }

            sliderBandHeight = sliderMax / 64;
            // The reachable band ends at the marker (sliderMarkY + 3) and extends upward by
            // sliderBandHeight pixels.
            sliderBandTop    = sliderMarkY + 3 - sliderBandHeight;
            return;
        }

        if (state == 2) {
            verticalMode   = false;
            openSideMode   = BattleEngine.isOwnSideOpen();

            // On the open side, the centre is at three quarters of the gauge, the half-width is 1,
            // and the swing runs from -75 to +17 pixels. Otherwise the centre is the middle, the
            // half-width comes from getPenalty, and the swing runs from -50 to +42 pixels.
            int gauge_wid = 1;
            int gauge_center_pos = gaugeRect.x + gaugeRect.width / 4 * 3;

            swingMin = -4800;
            swingMax = 1088;

            if (!openSideMode) {
                gauge_wid  = getPenalty() / 2;
                gauge_center_pos = gaugeRect.x + gaugeRect.width / 2;
                swingMin       = -3200;
                swingMax       = 2688;
            }

            // The left knob is 6 pixels wide and ends where the half-width begins. The right knob
            // starts just past it. With a 100-wide gauge at x 38 on the open side: centre 113,
            // left knob at 106, right knob at 114.
            knobLeft  = gauge_center_pos - gauge_wid  - 6;
            knobRight = gauge_center_pos + gauge_wid;
            knobPos = gaugeRect.x;
            return;
        }
    }

    // tickPanel (dispatch on phase/timer)
    public static int     panelPhase;        // 0=idle, 1=swinging
    /**
     * Phase 2 is the post-settle countdown that settlePanel starts. panelTimer is decremented only
     * in that phase.
     */
    public static int     panelTimer;
    public static final void tickPanel() {
        switch (panelPhase) {
            case 0:
                return;

            case 1:
                // computeSwing has already updated the displayed slider or knob from swingOffset +
                // step, so the display and swingOffset agree after this addition.
                swingOffset += computeSwing();
                break;

            case 2:
                // settlePanel sets the timer to 20, so the panel hides on the 20th tick after
                // settling.
                --panelTimer;
                if (panelTimer == 0) {
                    panelActive = false;
                }
                break;
        }
    }

    public static final void paintSlider(Graphics g) {
        if (verticalMode) {
            // Several parts are cut from the one slider image by changing the clip: the frame from
            // column 0, the reachable band from column 14, the filled bar from column 24 (growing
            // up from sliderBaseY), and a 7-pixel mark at sliderMarkY.
            sliderRect.applyClip(g);
            g.drawImage(sliderImage, sliderRect.x, sliderRect.y - 5, 20);

            g.setClip(sliderRect.x, sliderBandTop, sliderRect.width, sliderBandHeight);
            g.drawImage(sliderImage, sliderRect.x - 14, sliderRect.y - 5, 20);

            g.setClip(sliderRect.x + 5, sliderBaseY - sliderValue,
                    5, sliderValue);
            g.drawImage(sliderImage, sliderRect.x - 24,
                    sliderBaseY - 90, 20);

            g.setClip(sliderRect.x + 5, sliderMarkY, 5, 7);
            g.drawImage(sliderImage, sliderRect.x - 24, sliderMarkY, 20);
            return;
        }

        gaugeRect.applyClip(g);
        // The gauge background is drawn first. Then each knob is cut from its own column of the
        // same image, at 108, 114 and 100, by offsetting the draw position left by that amount
        // inside a clip the size of the knob.
        g.drawImage(knobImage, gaugeRect.x, gaugeRect.y, 20);

        knobRect.setRect(knobLeft, gaugeRect.y, 6, 10);
        knobRect.applyClip(g);
        g.drawImage(knobImage, knobRect.x - 108, knobRect.y, 20);

        knobRect.setRect(knobRight, gaugeRect.y, 6, 10);
        knobRect.applyClip(g);
        g.drawImage(knobImage, knobRect.x - 0x72, knobRect.y,
                20);

        knobRect.setRect(knobPos, gaugeRect.y, 8, 10);
        knobRect.applyClip(g);
        g.drawImage(knobImage, knobRect.x - 0x64, knobRect.y,
                20);
    }

    public static final void startPanel() {
        // The first press starts the swing from one pixel (vertical) or from swingMin. Any later
        // press, while the panel is swinging or counting down, settles it.
        if (panelPhase == 0) {
            panelPhase = 1;
            if (verticalMode) {
                swingOffset = 64;
            } else {
                swingOffset = swingMin;
            }
        } else {
            settlePanel();
        }
    }

    private static final int computeSwing() {
        int speed;

        // The per-tick speed comes from rating7 of slot 31 of the current side.
        speed = LeagueData.playerSlots[BattleEngine.sideIndex][31].rating7;

        int step;

        if (verticalMode) {
            {
                // step is 64 × ((20 - speed / 2 × 5) / 4) × swingDir, with every division
                // truncating. Speed 4 gives 2 pixels per tick, speed 7 gives 1 pixel, and speed 8
                // gives 0.
                step = 64 * ((20 - speed / 2 * 5) / 4) * swingDir;
                // When the next position would reach an end, step is cut so the offset lands
                // exactly on that end, and the direction flips. Offset 100 with step -128 becomes
                // step -100, which ends at 0.
                if (swingOffset + step <= 0) {
                    swingDir = 1;
                    step = -swingOffset;
                } else if (swingOffset + step >= sliderRange) {
                    swingDir = -1;
                    step = sliderRange - swingOffset;
                }
            }

            // The bar height is taken from the new offset, so it matches the value that tickPanel
            // is about to store.
            sliderValue = (swingOffset + step) / 64;
        } else {
            step = 64 * ((20 - speed / 2 * 5) / 4) * swingDir;
            if (swingOffset + step <= swingMin) {
                swingDir = 1;
                step = swingMin - swingOffset;
            } else if (swingOffset + step >= swingMax) {
                swingDir = -1;
                step = swingMax - swingOffset;
            }

            // The knob is drawn at the gauge centre used by setPanelState, plus the new offset in
            // pixels.
            if (openSideMode) {
                knobPos = gaugeRect.width / 4 * 3
                        + (swingOffset + step) / 64
                        + gaugeRect.x;
            } else {
                knobPos = gaugeRect.width / 2
                        + (swingOffset + step) / 64
                        + gaugeRect.x;
            }
        }

        return step;
    }

    private static final void settlePanel() {
        if (verticalMode) {
            // A stop within one pixel (64 units) of sliderMax snaps to exactly sliderMax.
            if (swingOffset >= sliderMax - 64
                    && swingOffset <= sliderMax + 64) {
                swingOffset = sliderMax;
                sliderValue = sliderMax / 64;
            }
        } else if (openSideMode) {
            // On the open side, a stop within one pixel of 0 snaps to the centre, and the 8-pixel
            // knob is centred by moving it 4 pixels left. Off the open side the snap window is two
            // pixels.
            if (swingOffset >= -64 && swingOffset <= 64) {
                swingOffset = 0;
                knobPos = gaugeRect.x + gaugeRect.width / 4 * 3 - 4;
            }
        } else if (swingOffset >= -128 && swingOffset <= 128) {
            swingOffset = 0;
            knobPos = gaugeRect.x + gaugeRect.width / 2 - 4;
        }

        panelPhase   = 2;
        panelTimer   = 20;
        panelSettled = true;
    }

    private static final int getPenalty() {
        int rangeYards;

        // For example, rangeYards 40 gives a threshold of -1920. centerY -5000 is above -5760, so
        // pen = 3080 / 192 = 16, and the result is (256 + 1216) / 160 = 9.
        rangeYards = BattleEngine.getRangeYards(BattleEngine.sideIndex);

        int pen;

        // The penalty applies only when the ball is closer to -9600 than rangeYards yards. Past 20
        // more yards (3840 units) it is capped at 12. For example, pen = 10 gives (100 + 760) /
        // 160 = 5.
        if (Settings.centerY < -9600 + rangeYards * 192) {
            if (Settings.centerY < -9600 + (rangeYards * 192 - 3840)) {
                return 12;
            } else {
                pen = (-9600 + rangeYards * 192 - Settings.centerY) / 192;
                return (pen * pen + pen * 76) / 160;
            }
        }
        return 0;
    }

    public static final int getJitter() {
        // The half-width here matches the one setPanelState used for the knobs, so a hit between
        // the knobs lands in the inner window of rollGaugeResult.
        int gauge_wid = 1;

        if (!openSideMode) {
            gauge_wid = getPenalty() / 2;
        }

        // Rolls the result from the player's settled swingOffset.
        return rollGaugeResult(swingOffset, -gauge_wid, gauge_wid);
    }

    public static final int getShake() {
        // Makes a result without player input by rolling a random swing position. Vertical rolls
        // fall between 6 pixels below and 3 pixels above sliderCenter. On the open side the offset
        // is non-zero only when randomByte is above 230. Otherwise it is within ±7 pixels.
        int offset = 0;
        int gauge_wid = 1;

        if (verticalMode) {
            offset = BattleEngine.randomRange(sliderCenter - 384,
                    sliderCenter + 192);
        } else if (openSideMode) {
            if (BattleEngine.randomByte() > 230) {
                offset = BattleEngine.randomRange(-128, 0);
            }
        } else {
            offset = BattleEngine.randomRange(-448, 448);
            gauge_wid = getPenalty() / 2;
        }

        return rollGaugeResult(offset, -gauge_wid, gauge_wid);
    }

    private static final int rollGaugeResult(int val, int low, int high) {
        int delta = 0;

        if (verticalMode) {
            int pos = val;
            // The random spread is (8 - rating7) × 96 world units. Rating 6 gives ±192.
            int spread = (8 - LeagueData.playerSlots[BattleEngine.sideIndex][31].rating7)
                    * 192 / 2;

            // Past sliderMax, each extra pixel adds a shrinking step: 64, then 90% of the previous
            // step, truncated. 192 over the maximum gives 57 + 51 + 45 = 153. The loop also stops
            // once the step reaches 0.
            if (pos > sliderMax) {
                int step = 64;
                int power = (val - sliderMax) / 64;
                pos = sliderMax;

                while (power-- != 0 && step != 0) {
                    step = step * 9 / 10;
                    pos += step;
                }
            }

            // Undoes the × 7/10 scaling that set the slider up, giving a depth in 192-unit steps.
            // The result is centerY minus that depth, plus the random spread.
            pos = pos / 64 * 10 / 7;

            pos = Settings.centerY - pos * 192;

            return BattleEngine.randomRange(pos - spread,
                    pos + spread);
        } else if (openSideMode) {
            // On the open side the result scales with the offset in whole pixels. Positive offsets
            // give a fifth of 144 to 192 per pixel, negative ones give 144 to 256 per pixel, and
            // offsets under one pixel give 0.
            delta = val / 64;
            if (delta > 0) {
                return BattleEngine.randomRange(144, 192) * delta / 5;
            } else {
                return BattleEngine.randomRange(144, 256) * delta;
            }
        }

        // The window is low..high pixels, in 1/64 units. With half-width 2 it spans -128 to 128
        // and excludes both ends.
        int lowerLimit = low * 64;
        int upperLimit = high * 64;
        int innerLow = lowerLimit;
        int innerHigh = upperLimit;
        int midLow = lowerLimit;
        int midHigh = upperLimit;
        int outerLow = lowerLimit;
        int outerHigh = upperLimit;

        if (val > innerLow && val < innerHigh) {
            // A dead-centre hit gives a small value either way. Any other hit inside the window
            // gives 128 to 512, with the sign of val.
            if (val == 0) {
                return BattleEngine.randomRange(-128, 128);
            } else {
                return BattleEngine.randomRange(128, 512) * (val > 0 ? 1 : -1);
            }
        }

        if (val > midLow && val < midHigh) {
            return 0;
        }

        if (val > outerLow && val < outerHigh) {
            return 0;
        }

        // Outside the window the result is 832 to 1920, with the sign of val. A val of 0 here,
        // which happens with half-width 0, counts as negative.
        return BattleEngine.randomRange(832, 1920) * (val > 0 ? 1 : -1);
    }

    public static final int getOverDistance(int distanceFromPlayer) {
        int pos;

        // The distance is made relative to centerY, then scaled like the slider (/ 192 × 7 / 10 ×
        // 64). The result is how many pixels that point lies past sliderMax, or 0. With centerY 0,
        // input -9600 and sliderMax 1600, this gives 2240, so (2240 - 1600) / 64 = 10.
        distanceFromPlayer = -distanceFromPlayer + Settings.centerY;

        pos = distanceFromPlayer / 192 * 7 / 10 * 64;
        if (pos > sliderMax) {
            pos = (pos - sliderMax) / 64;
        } else {
            pos = 0;
        }

        return pos;
    }

    /**
     * Bits: 1 moves the ball sprite, 2 waits on BattleEngine.roundTimerUp, 4 counts overlayTimer
     * down, 0x10 applies the saved-state update and shows the left icon, and 0x20 shows the right
     * icon.
     */
    public static byte  overlayFlags;
    public static boolean overlayBusy;
    public static Point3 overlayVel;         // reused each time
    public static int ballStartX;
    public static int ballStartY;
    public static Sprite ballSprite;
    public static Image  overlayImage;
    public static String topLine;
    public static String bottomLine;
    public static Bounds overlayRect;
    public static Bounds overlayTextRect;
    public static FontBase overlayFont;
    public static byte  overlayTimer;


    public static final void initOverlay() {
        if (ballSprite == null) {
            // The ball sprite is created once, hidden, with a 6x6 frame, and shared by every later
            // launch.
            ballSprite = new Sprite(GameLoop.images[5], null, null, null, null);
            ballSprite.visible = false;
            ballSprite.bounds.setRect(0, 0, 6, 6);
            ballSprite.offset.setOffset(3, 6, true);
        }

        if (overlayImage == null) {
            overlayImage = GameLoop.images[6];
            overlayVel = new Point3();
            overlayRect = new Bounds();
            // A 134x49 panel, centred across the play area, with its bottom edge 10 pixels above
            // bottomRect's bottom.
            overlayRect.setRect((bottomRect.width - 134) / 2,
                    bottomRect.bottom - 59, 134, 49);
            overlayTextRect = new Bounds();
        }

        overlayBusy = false;
        // Empty lines so that paintOverlay can call toCharArray and length before showResult fills
        // them in.
        topLine     = "";
        bottomLine  = "";
    }

    public static final boolean tickOverlay() {
        boolean done = false;

        if ((overlayFlags & 1) == 1) {
            // y is height. Each tick it moves by the vertical speed minus 6, and then the speed
            // drops by 12. When the height reaches 0 the ball is put on its landing frame and the
            // motion bit is cleared.
            ballSprite.pos.x += overlayVel.x;
            ballSprite.pos.y += overlayVel.y - 6;
            ballSprite.pos.z += overlayVel.z;

            overlayVel.y -= 12;

            if (ballSprite.pos.y <= 0) {
                ballSprite.bounds.setFrame(6, 0, true);
                overlayFlags &= ~1;
            }
        }

        if ((overlayFlags & 0x2) == 0x2) {
            // The overlay waits here, calling roundTimerUp each tick, until BattleEngine.sideIndex
            // becomes 1. It then switches to the countdown and picks the icon and update mode.
            BattleEngine.roundTimerUp();
            if (BattleEngine.sideIndex == 1) {
                overlayFlags &= ~0x2;
                overlayFlags |= 0x4;
                chooseOverlayMode();
            }
            overlayBusy = true;
        } else if ((overlayFlags & 0x4) == 0x4) {
            overlayTimer--;
            // overlayTimer starts at 30 and the test is for a negative value, so the countdown
            // lasts 31 ticks.
            if (overlayTimer < 0) {
                if ((overlayFlags & 0x10) == 0x10) {
                    BattleEngine.saveRestoreState();
                    switch (BattleEngine.pendingEventType) {
                        case 2: {
                            // Deep in the field, the depth moves halfway toward -9600. Otherwise
                            // it moves 960 units (5 × 192) toward smaller z. For example, centerY
                            // -8000 gives -9600 + 800 = -8800.
                            if (Settings.centerY < -7680) {
                                BattleEngine.setSavedDepth(-9600 - (-9600 - Settings.centerY) / 2);
                            } else {
                                BattleEngine.setSavedDepth(BattleEngine.savedDepth - 960);
                            }

                            // Once the saved depth reaches the saved first-down line, the down
                            // count restarts and a new line is stored.
                            if (BattleEngine.savedDepth <= BattleEngine.savedFirstDownLine) {
                                BattleEngine.savedDown = 0;
                                BattleEngine.setSavedFirstDownLine();
                            }
                            break;
                        }
                        case 4: {
                            int ballPos = BattleEngine.units[BattleEngine.pendingTarget].pos.z;
                            BattleEngine.savedDown = 0;

                            // A ball at or past -9600 is placed at -9408 (one 192 step inside) if
                            // the saved depth lies further out. Otherwise it goes halfway from the
                            // saved depth toward -9600, plus 64. A ball short of the saved depth
                            // is capped at the saved depth.
                            if (ballPos <= -9600) {
                                if (-9408 < BattleEngine.savedDepth) {
                                    ballPos = -9408;
                                } else {
                                    ballPos = -9600 - (-9600 - BattleEngine.savedDepth) / 2 + 64;
                                }
                            } else if (ballPos > BattleEngine.savedDepth) {
                                ballPos = BattleEngine.savedDepth;
                            }

                            BattleEngine.setSavedDepth(ballPos);
                            BattleEngine.setSavedFirstDownLine();
                            break;
                        }
                    }
                }
                // The pending event is cleared and true is returned only once the countdown ends.
                // Any saved-state update is applied just before that.
                BattleEngine.setEventAt((byte) 0, 0, 0);
                overlayFlags &= ~0x4;
                done = true;
            }
        }

        return done;
    }

    public static final void launchBall(Unit unit, int x, int y) {
        overlayFlags |= 0x1;

        // The landing point is jittered by ±15 world units in each axis.
        ballStartX = x + BattleEngine.randomRange(-15, 15);
        ballStartY = y + BattleEngine.randomRange(-15, 15);

        // The ball starts exactly 3200 units left of the landing x, so steps is always 3200 / 150
        // = 21 and the x speed is 152 per tick.
        ballSprite.pos.x = ballStartX - 3200;
        ballSprite.pos.y = 0;
        ballSprite.pos.z = ballStartY + BattleEngine.randomRange(-15, 15) * 64;

        int steps = Math.abs(ballStartX - ballSprite.pos.x) / 150;

        // Per-step velocity towards the landing point
        overlayVel.x = (ballStartX - ballSprite.pos.x) / steps;

        // The upward speed is steps × 6, which is 126. Over 21 ticks, tickOverlay's moves of speed
        // - 6, with the speed dropping by 12 each tick, add up to exactly 0, so the ball is back
        // at height 0 when it reaches the landing x.
        overlayVel.y = -steps * -12 / 2;

        overlayVel.z = (ballStartY - ballSprite.pos.z) / steps;

        ballSprite.visible = true;
        ballSprite.bounds.setFrame(0, 0, true);
    }

    public static final void chooseOverlayMode() {
        // The conditions are tested in order, and the first match wins. Both results include bit 4
        // for the countdown. 0x14 also applies the saved-state update in tickOverlay, and 0x24
        // does not.
        if (BattleEngine.pendingDeltas[1] != 0) {
            overlayFlags = 0x24;
        } else if (BattleEngine.pendingEventType == 4) {
            overlayFlags = 0x14;
        } else if (BattleEngine.savedActiveSide != 1) {
            overlayFlags = 0x14;
        } else if (Settings.down >= BattleEngine.savedDown
                && Settings.timeLeftMs != 0) {
            overlayFlags = 0x24;
        } else if (BattleEngine.savedDown == 3
                || BattleEngine.savedRangeYards() >= 10
                || BattleEngine.rangeYards() < 15
                || Settings.timeLeftMs <= 0) {
            overlayFlags = 0x14;
        } else {
            overlayFlags = 0x24;
        }
    }

    // paintOverlay
    public static final void paintOverlay(Graphics g) {
        // Drawn only while waiting on the round timer or counting down. The font is fetched once
        // and then reused.
        if ((overlayFlags & 0x2) != 0 || (overlayFlags & 0x4) != 0) {
            if (overlayFont == null) {
                overlayFont = GameLoop.font;
            }

            overlayRect.applyClip(g);
            g.drawImage(overlayImage, overlayRect.x, overlayRect.y, 20);

            // Two text lines, 128x10 each, 3 pixels inside the panel and 8 pixels apart.
            overlayTextRect.setRect(overlayRect.x + 3, overlayRect.y + 3, 128, 10);
            // line A
            TextRenderer.drawText(g, overlayFont, 0x00FFFFFF,
                    topLine.toCharArray(), 0, topLine.length(),
                    overlayTextRect, 0x03);

            // line B
            overlayTextRect.setRect(overlayRect.x + 3, overlayRect.y + 11, 128, 10);
            TextRenderer.drawText(g, overlayFont, 0x00FFFFFF,
                    bottomLine.toCharArray(), 0, bottomLine.length(),
                    overlayTextRect, 0x03);

            if ((overlayFlags & 0x10) == 0x10) {
                // The 15x15 icon comes from the part of overlayImage to the right of the 134-pixel
                // panel: rows 0 to 14 for the left icon and rows 15 to 29 for the right one.
                overlayTextRect.setRect(overlayRect.x + 35, overlayRect.y + 22, 15, 15);
                overlayTextRect.applyClip(g);
                g.drawImage(overlayImage, overlayTextRect.x - 134, overlayTextRect.y, 20);
            } else if ((overlayFlags & 0x20) == 0x20) {
                overlayTextRect.setRect(overlayRect.x + 111, overlayRect.y + 22, 15, 15);
                overlayTextRect.applyClip(g);
                g.drawImage(overlayImage, overlayTextRect.x - 134, overlayTextRect.y - 15, 20);
            }
        }
    }

    public static final void hideOverlay() {
        // Clears every flag at once, which stops both the ball motion and the countdown in
        // tickOverlay.
        overlayFlags = 0;
        overlayBusy = false;
        ballSprite.visible = false;
        BattleEngine.eventUnit = null;
    }

    public static final void showResult() {
        // Works only when an event is pending. It clears both lines and then calls showMessage
        // with messageTarget 2 and then 1 set before each call.
        if (BattleEngine.pendingEventType != 0) {
            topLine = "";
            bottomLine = "";

            if (BattleEngine.pendingEventType != 4) {
                FootballGame.messageTarget = 2;

                // The message depends on whether centerY is within 1920 units of -9600, and on how
                // far it is from firstDownLine. For example, centerY -8000 takes the first branch
                // and compares -8800 with the line.
                if (Settings.centerY - 1920 <= -9600) {
                    if ((Settings.centerY - 9600) / 2 <= Settings.firstDownLine) {
                        FootballGame.showMessage(4194477);
                    } else {
                        FootballGame.showMessage(4194476);
                    }
                } else {
                    if (Settings.centerY - 960 <= Settings.firstDownLine) {
                        FootballGame.showMessage(4194469);
                    } else {
                        FootballGame.showMessage(4194468);
                    }
                }

                FootballGame.messageTarget = 1;

                if (BattleEngine.pendingEventType == 2) {
                    FootballGame.showMessage(4194466);
                }
            } else {
                FootballGame.messageTarget = 1;
                FootballGame.showMessage(4194474);

                FootballGame.messageTarget = 2;
                FootballGame.showMessage(4194475);
            }

            // Starts the overlay: it waits on the round timer first, and its countdown value is
            // set ready for when the wait ends.
            overlayFlags |= 0x2;
            overlayTimer = 30;
        }
    }

    public static Bounds scoreboardPanelRect;
    public static Bounds scoreboardTextRect;
    public static int    lastTimerValue;
    private static String[] scoreboardLabels;
    public static FontBase   scoreboardFont;
    public static int    scoreboardState;
    public static boolean    scoreboardDirty;

    public static final void initScoreboard() {
        if (scoreboardPanelRect == null) {
            scoreboardPanelRect = new Bounds();
            // The panel is 110 pixels wide, centred in the HUD, and 1 pixel below its top.
            scoreboardPanelRect.setRect((hudRect.width - 110) / 2,
                    hudRect.y + 1, 110, hudRect.height - 1);

            scoreboardTextRect = new Bounds();
            scoreboardLabels   = new String[7];
            scoreboardFont    = GameLoop.font;
        }

        lastTimerValue             = 0;
        scoreboardDirty          = true;
        // The clock label and lastTimerValue are reset on every call. Because of this, a remaining
        // time of 0 leaves the clock empty until the value changes.
        scoreboardLabels[3]             = "";

        buildLabels();

        scoreboardState = 2;
    }

    // paintScoreboard
    public static final void paintScoreboard(Graphics g) {
        // After one full paint the state is 1, and each later call only redraws the clock, and
        // only when its text has changed.
        if (scoreboardState == 1) {
            paintScoreboardClock(g);
            return;
        }

        hudRect.applyClip(g);
        TextRenderer.drawBox(g, hudRect, 0, true);

        // team names
        scoreboardTextRect.setRect(scoreboardPanelRect.x, scoreboardPanelRect.y, 20, 10);
        // Each team name is 4 characters from CharData.chars, starting at that team's nameOffset,
        // with the home team on the first line and the away team 8 pixels below.
        TextRenderer.drawText(g, scoreboardFont, 0x00FFFFFF, CharData.chars,
                Settings.homeTeam.nameOffset, 4, scoreboardTextRect, 20); // home

        scoreboardTextRect.setRect(scoreboardPanelRect.x, scoreboardPanelRect.y + 8, 20, 10);
        TextRenderer.drawText(g, scoreboardFont, 0x00FFFFFF, CharData.chars,
                Settings.awayTeam.nameOffset, 4, scoreboardTextRect, 20); // away

        // scores
        scoreboardTextRect.setRect(scoreboardPanelRect.x + 18, scoreboardPanelRect.y, scoreboardFont.getHeight(), scoreboardPanelRect.height);
        scoreboardTextRect.applyClip(g);
        // The score column is cleared before the numbers are drawn. Anchors 24 and 17 match
        // Graphics TOP|RIGHT and TOP|HCENTER, so scores are right-aligned in an 8-pixel column.
        TextRenderer.drawBox(g, scoreboardTextRect, 0, true);
        hudRect.applyClip(g);   // back to the whole panel, or the labels right of the scores are cut

        scoreboardTextRect.setRect(scoreboardPanelRect.x + 18, scoreboardPanelRect.y, 8,
                scoreboardPanelRect.height);
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[0],
                scoreboardTextRect, 24);

        scoreboardTextRect.setRect(scoreboardPanelRect.x + 18, scoreboardPanelRect.y + 8, 8,
                scoreboardPanelRect.height);
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[1],
                scoreboardTextRect, 24);

        // quarter
        scoreboardTextRect.setRect(scoreboardPanelRect.x + 30, scoreboardPanelRect.y, 25,
                scoreboardPanelRect.height);
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[2],
                scoreboardTextRect, 17);

        // down & distance
        scoreboardTextRect.setRect(scoreboardPanelRect.right - 55, scoreboardPanelRect.y,
                55, scoreboardPanelRect.height);
        // Down-and-distance and ball position are left-aligned in the 55 pixels at the panel's
        // right. The timeout count is right-aligned at the far right.
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[4],
                scoreboardTextRect, 20);

        scoreboardTextRect.setRect(scoreboardPanelRect.right - 55, scoreboardPanelRect.y + 8,
                20, scoreboardPanelRect.height);
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[5],
                scoreboardTextRect, 20); // ball position

        scoreboardTextRect.setRect(scoreboardPanelRect.right - 18, scoreboardPanelRect.y + 8,
                20, scoreboardPanelRect.height);
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[6],
                scoreboardTextRect, 24);

        // After a full paint, later calls redraw only the clock, and only when scoreboardDirty is
        // set.
        scoreboardState = 1;
        // Set so that the clock is drawn as part of this full repaint, even if its text has not
        // changed.
        scoreboardDirty = true;
        paintScoreboardClock(g);
    }

    private static final void paintScoreboardClock(Graphics g) {
        if (!scoreboardDirty) {
            return;
        }

        // Only the lower half of the quarter column is cleared and redrawn, so the quarter label
        // above it is left alone.
        scoreboardTextRect.setRect(scoreboardPanelRect.x + 30, scoreboardPanelRect.y + 8, 25,
                scoreboardPanelRect.height - 8);
        scoreboardTextRect.applyClip(g);
        TextRenderer.drawBox(g, scoreboardTextRect, 0, true);
        TextRenderer.drawString(g, scoreboardFont, 0x00FFFFFF, scoreboardLabels[3],
                scoreboardTextRect, 17);

        scoreboardDirty = false;
    }

    public static final void updateTimer() {
        int time = 0;
        if (Settings.quarter <= 3) {
            // Rounds remaining milliseconds up to whole seconds. In overtime (quarter above 3) the
            // clock shows 0. For example, 61500 ms gives 62 seconds, shown as "1:02".
            time = (Settings.timeLeftMs + 1000 - 1) / 1000;
        }

        String colon = ":";
        if (lastTimerValue != time) {
            lastTimerValue             = time;
            int minutes         = time / 60;
            int seconds         = time % 60;

            if (seconds < 10) {
                // Adding the int 0 to a String appends the character "0", which pads single-digit
                // seconds.
                colon += 0;
            }

            scoreboardLabels[3] = minutes + colon + seconds;
            // The label is rebuilt only when the whole-second value changes.
            scoreboardDirty = true;
        }
    }

    // buildLabels
    // Assembles the 7-element String[] scoreboardLabels used by paintScoreboard:
    //   [0] = home score
    //   [1] = away score
    //   [2] = quarter label
    //   [3] = timer (managed by updateTimer, not here)
    //   [4] = down & distance string
    //   [5] = yard marker string
    //   [6] = time-outs left
    public static final String[] ordinalSuffixes = {"ST", "ND", "RD", "TH"};

    /**
     * ordinalSuffixes is indexed by quarter and down, both 0 to 3, so quarter 1 gives "2ND".
     */
    public static final void buildLabels() {
        scoreboardLabels[0] = Integer.toString(Settings.scores[0]);
        scoreboardLabels[1] = Integer.toString(Settings.scores[1]);

        if (Settings.quarter >= 4) {
            scoreboardLabels[2] = "OT";
        } else {
            scoreboardLabels[2] = (Settings.quarter + 1) + ordinalSuffixes[Settings.quarter];
        }

        if (Settings.down < 4 && Settings.gameMode != 1) {
            int togo = Math.abs(Settings.firstDownLine - Settings.centerY) / 192;
            if (togo > 99) {
                togo = 99;
            }
            if (togo < 1) {
                togo = 1;
            }

            scoreboardLabels[4] = (Settings.down + 1) + ordinalSuffixes[Settings.down]
                    + " AND " + togo;

            int yardAdj = Settings.centerY / 192;
            // A positive depth is named after the side in possession, and a negative one after the
            // other side. The yard number counts down from 50: centerY -5760 gives -30, which
            // shows as that team's name and 20.
            int side = yardAdj > 0 ? Settings.activeSide : Settings.activeSide ^ 1;

            if (yardAdj < 0) {
                yardAdj = -yardAdj;
            }
            int yard = 50 - yardAdj;

            // Any depth within one 192-unit yard of 0 shows as the midfield label, with no team
            // name.
            if (yard == 50) {
                scoreboardLabels[5] = "THE 50";
            } else {
                if (side == 1) {
                    scoreboardLabels[5] = new String(CharData.chars,
                            Settings.awayTeam.nameOffset, 4);
                } else {
                    scoreboardLabels[5] = new String(CharData.chars,
                            Settings.homeTeam.nameOffset, 4);
                }
                StringBuffer sb = new StringBuffer();
                sb.append(scoreboardLabels[5]);
                sb.append(" ");
                sb.append(yard);
                scoreboardLabels[5] = sb.toString();
            }
        } else {
            // In game mode 1, or when down is 4 or more, both lines are left blank.
            scoreboardLabels[4] = "";
            scoreboardLabels[5] = "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("TO: ");
        sb.append(Settings.challenges);
        scoreboardLabels[6] = sb.toString();

        // Resetting to 2 makes the next paintScoreboard redraw the whole panel.
        scoreboardState = 2;
    }
}
