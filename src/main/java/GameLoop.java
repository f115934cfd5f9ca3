/*
 * Runs the game's screen state machine on its own thread. run() paces frames at framePeriod and
 * calls TextRenderer.instance.run() on each pass, while the static update and paint methods switch
 * on state and call the per-screen update and paint methods. Screens change through changeState,
 * which starts a fade-out; paint calls setState once the fade, and any header slide-out, has
 * finished, and setState runs the old screen's exit handler, resets the shared menu and timing
 * fields, then runs the new screen's enter handler. Every screen shares one static menu layout
 * (menuBoxes), one cursor (selected, scrollTop, itemCount), the fade and header-slide counters,
 * and the loading indicator. Long loads in loadResources and loadMatch check
 * WorkerThread.shouldStop between steps and report completion through flags such as
 * resourcesLoaded and loading, which the update methods poll.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends Thread {
    /**
     * Filled by loadResources from one stream, one array per slot. Many slots are then assigned to
     * fields here and in other classes, so those fields and this array hold the same array
     * objects.
     */
    public static int[][] tables = new int[34][];
    /**
     * Created by init only when null; resumeGame and shutdown notify on it to wake the waits in
     * run.
     */
    public static GameLoop instance;
    /**
     * Set by pause and cleared by resumeGame; while it is true, run blocks in wait before the next
     * frame.
     */
    public static boolean paused;
    /**
     * Set by shutdown; run checks it once per frame and leaves its loop when it is true.
     */
    public static boolean stopped;
    // Milliseconds from the start of one frame to the next: about 15 frames a second.
    public static long framePeriod = 66L;
    /**
     * Created by init and run on a thread of its own, separate from this loop.
     */
    public static MidiPlayer musicPlayer;
    /**
     * Index of the current screen. update, paint and setState all switch on it; numbers with no
     * case (18, 21 and anything above 22) run no screen code.
     */
    public static int state;
    /**
     * Target of a pending changeState. setState sets it equal to state, so a new screen starts
     * with no switch pending.
     */
    public static int nextState;
    /**
     * Counts update passes in the current state and is capped at 100. paint draws nothing while it
     * is 0, so a screen's first update always runs before its first paint.
     */
    public static int stateFrames;
    /**
     * Milliseconds summed from update deltas since the last setState; the logo and title screens
     * leave when it passes 3000.
     */
    public static int stateTime;
    /**
     * 0 while fading in, 1 idle, 2 while fading out, 3 once the fade-out is done. update runs
     * screen logic only in phases 0 and 1, so input is ignored during a fade-out.
     */
    public static int fadePhase;
    /**
     * Same four steps as fadePhase, applied to headerSlide: 0 sliding in, 1 shown, 2 sliding out,
     * 3 done.
     */
    public static int headerPhase;
    /**
     * Set by screen logic when something changed. While fadePhase is 1, paint draws the screen
     * only when this is true; during a fade it draws every frame.
     */
    public static boolean repaint;
    /**
     * When this and loadingBlink are both true, paint draws only the loading box and bar in place
     * of the screen. setState sets it, and each screen clears it in its enter method or first
     * update once nothing is loading.
     */
    public static boolean loading;
    public static boolean loadingBlink;
    /**
     * A strip one small-font line high at the bottom of the viewport. loadingBar is a 20-pixel
     * block inside it that paint moves 10 pixels right on each blink and wraps back to x 0.
     */
    public static Bounds loadingBox;
    public static Bounds loadingBar;
    /**
     * Milliseconds since the last blink, summed in update only while loading is true.
     */
    public static long blinkTime;
    /**
     * Set while the main menu waits on a WorkerThread, so the loading branch of paint repaints the
     * menu background under the box.
     */
    public static boolean loadingOverMenu;
    /**
     * Scratch rectangle shared by layout and drawing calls; its contents hold only until the next
     * call that sets it.
     */
    public static Bounds tempBox;
    /**
     * Screen that updateText returns to when its back key is pressed.
     */
    public static int returnState;
    /**
     * Passed as the page-reset argument of drawTextBox on the first paint of a text screen, then
     * cleared so later paints keep the current page.
     */
    public static boolean pageReset;
    /**
     * Cleared by setState; each screen adds its soft keys once and sets this so they are not added
     * again on every frame.
     */
    public static boolean softKeysSet;
    public static int menuOffsetY = 0;
    public static Bounds[] menuBoxes;
    public static FontBase menuTitleFont;
    public static FontBase menuFont;
    /**
     * Cursor row within the current list. handleMenuInput keeps it in 0..itemCount-1 and keeps
     * scrollTop <= selected < scrollTop + visibleRows; some screens set it to -1 so no row matches
     * it.
     */
    public static int selected;
    public static int scrollTop;
    public static int itemCount;
    public static int visibleRows;
    /**
     * With bullets, picks how rows and the cursor look: drawItem chooses text colours from the
     * pair, and drawSelection draws nothing unless selectable is true.
     */
    public static boolean selectable;
    public static boolean bullets;
    public static Image arrowsImage;
    /**
     * Fade progress from 0 to 256, moved by 49 per update. slideY uses it so menu content rises
     * from the bottom edge during the second half of a fade-in.
     */
    public static int fade;
    /**
     * Header progress from 0 to 256, moved by 30 per update; drawBackground turns it into the
     * header image's y position.
     */
    public static int headerSlide;
    public static Image headerImage;
    public static Image footerImage;
    public static Image optionArrowsImage;
    public static Image bulletOnImage;
    public static Image bulletOffImage;
    public static Image screenImage;
    public static FontBase font;
    /**
     * The view size in world units: width * 64 * 256 / 512 is width * 32. A 176-pixel
     * screen gives 5632.
     */
    public static int viewWidth = RaceView.bottomRect.width * 64 * 256 / 512;
    public static int viewHeight = RaceView.bottomRect.height * 64 * 256 / 512;
    public static int maxX = RaceView.bottomRect.right - 9;
    public static int maxY = RaceView.bottomRect.height - 9;
    /**
     * 0 drops the last main menu entry, 1 makes that entry open screen 22, 2 makes it show a
     * prompt whose confirm opens MoreGames_WAP_URI.
     */
    private static int moreGamesMode = 0;
    /**
     * Instance field that is set before the constructor body runs, so the constructor's checks
     * read it as true.
     */
    public boolean wapAllowed = true;
    /**
     * Set by loadResources at its end; updateLoading polls it to leave the loading screen.
     */
    public static boolean resourcesLoaded = false;
    /**
     * Makes loadResources do its work only on the first call.
     */
    public static boolean loadStarted = false;
    /**
     * Marks that the startup load was started. updateLoading and paintLoading offer a start key
     * and a message only while it is false.
     */
    public static boolean loadRequested = false;
    /**
     * When set, the loading screen stops blinking, shows its failure text, and its soft key exits
     * the application.
     */
    public static boolean loadFailed = false;
    /**
     * Main menu entries in display order. Entry 0 is overwritten by enterMainMenu and shown only
     * when hasContinue is true; the last entry is hidden when moreGamesMode is 0.
     */
    public static final int[] mainMenuItems = {0, 4194318, 4194320, 4194319, 4194322, 4194326, 4194485};
    /**
     * True when the main menu shows entry 0; updateMainMenu then adds 0 to selected to index
     * mainMenuItems, otherwise it adds 1.
     */
    public static boolean hasContinue;
    /**
     * Text id and follow-up action for screen 17, set together by showPrompt before it changes
     * state.
     */
    public static int promptText;
    public static int promptAction;
    /**
     * Buffer for the text shown by the about, help and instructions screens; exitText releases it.
     */
    public static char[] textChars;
    public static int[] settingsMenu;
    /**
     * Settings rows in order; settingsFlags holds, at the same index, the Settings.flags bit that
     * each row shows and toggles.
     */
    public static final int[] settingsItems = {4194323, 4194327, 4194400};
    public static final short[] settingsFlags;
    public static int[] optionsMenu;
    public static final int[] optionsItems;
    public static final int[] statisticsItems;
    public static Image coinImage;
    /**
     * Coin toss state: coinFrame is the current cell of a ten-cell strip, coinStage runs 0
     * waiting, 1 flying, 2 or 3 landed, and coinResult is the cell on which the coin must stop (2
     * or 7).
     */
    public static byte coinFrame;
    public static byte coinStage;
    public static byte coinResult;
    /**
     * Coin height in 8.8 fixed point (pixels shifted left by 8); coinVelocity uses the same units,
     * and positive values move the coin up.
     */
    public static int coinY;
    public static int coinStartY;
    public static int coinVelocity;
    /**
     * Resting line for the coin in 8.8 fixed point, set in the static block.
     */
    public static final int coinRestY;
    /**
     * Slot index in LeagueData.playerSlots[0] of the row under the cursor, written by paintSquad
     * while it draws the list; -1 until the list has been painted.
     */
    public static int selectedPlayer;
    /**
     * Cursor position kept while the player info screen is open, so enterSquad can restore the
     * list where it was.
     */
    public static int savedSelection;
    public static int savedScroll;
    public static int standingsPage;
    /**
     * Four right-aligned number columns for the standings, built once by enterStandings. Slot 3 is
     * also used as a scratch box while painting.
     */
    public static Bounds[] standingsColumns;
    public static PlayCard player;
    /**
     * One label set per position group, picked by enterPlayerInfo; a 0 entry marks a row that
     * paintPlayerInfo skips.
     */
    public static int[][] attributeLabels;
    /**
     * Up to three rounded ratings for the player on screen, parallel to currentLabels.
     */
    public static int[] attributeValues;
    public static int[] currentLabels;
    public static Image logoImage;
    public static int outcomeText;
    /**
     * Set by loadMatch when a match has loaded; exitMatch saves progress again while it is still
     * set, and quitting through the match soft key clears it.
     */
    public static boolean newMatch;
    public static boolean matchStarted;
    /**
     * False while match data may still be loaded. updateMainMenu calls exitMatch to release it
     * once no WorkerThread is running.
     */
    public static boolean matchReleased;
    public static int[] teamSelectMenu;
    public static final int[] teamSelectItems;
    /**
     * Lookup tables filled by loadResources from tables[0], [1], [17] and [18]; sqrt and
     * directionOf index them.
     */
    public static int[] sineTable;
    public static int[] cosineTable;
    public static int[] directionTable;
    public static int[] sqrtTable;
    /**
     * Sprite images built by loadSprites; it fills all 42 slots.
     */
    public static Image[] images;

    static {
        // Parallel to settingsItems: bits 4 and 8 match toggleSound and toggleVibration, and 8192
        // is the 0x2000 bit flipped for the third row.
        settingsFlags = new short[]{4, 8, 8192};
        optionsItems = new int[]{4194331, 4194324, 4194329, 4194330, 4194325};
        statisticsItems = new int[]{4194335, 4194336, 4194337, 4194338, 4194339, 4194340};
        // Shift binds looser than * and /, so this is (screenHeight * 130 / 204) << 8: on a
        // 204-pixel screen the coin rests at y 130, which is 33280 in fixed point.
        coinRestY = TextRenderer.screenHeight * 130 / 204 << 8;
        selectedPlayer = -1;
        savedSelection = 0;
        savedScroll = 0;
        // Eight label sets matching the eight group cases in enterPlayerInfo; sets 1, 2 and 5 end
        // in 0 because those groups have only two ratings.
        attributeLabels = new int[][]{{4194385, 4194386, 4194387}, {4194386, 4194388, 0}, {4194389, 4194390, 0},
                {4194385, 4194391, 4194392}, {4194385, 4194393, 4194394}, {4194394, 4194395, 0},
                {4194385, 4194394, 4194395}, {4194396, 4194397, 4194392}};
        attributeValues = new int[4];
        outcomeText = 0;
        matchStarted = false;
        matchReleased = true;
        teamSelectItems = new int[]{4194356, 4194357, 4194358, 4194359, 4194360};
    }

    /**
     * Reads the MoreGames_Impl property, compared without regard to case, to set moreGamesMode. A
     * missing or unknown value gives 0, "static" gives 1, "wap" gives 2 or falls back to 0, and
     * "wapstatic" gives 2 or falls back to 1. Either fallback happens when wapAllowed is false or
     * the WAP URI is missing or blank.
     */
    public GameLoop() {
        String appProperty;
        if ((appProperty = EANCAAFB08Midlet.instance.getAppProperty("MoreGames_Impl")) == null) {
            moreGamesMode = 0;
            return;
        }
        String impl;
        if (!(impl = appProperty.toLowerCase()).equals("static") && !impl.equals("wap") && !impl.equals("wapstatic")) {
            moreGamesMode = 0;
            return;
        }
        // Any accepted value starts at mode 1, so "static" needs no further check and ends here at
        // 1.
        moreGamesMode = 1;
        String wapUri = EANCAAFB08Midlet.instance.getAppProperty("MoreGames_WAP_URI");
        // "wap" has no static page to fall back on, so without a usable URI the entry is hidden
        // entirely.
        if (impl.equals("wap")) {
            moreGamesMode = 2;
            if (!wapAllowed || wapUri == null || wapUri.trim().equals("")) {
                moreGamesMode = 0;
            }
        }
        // "wapstatic" keeps the static page when the URI is unusable; for example a blank
        // MoreGames_WAP_URI leaves mode 1.
        if (impl.equals("wapstatic")) {
            moreGamesMode = 2;
            if (!wapAllowed || wapUri == null || wapUri.trim().equals("")) {
                moreGamesMode = 1;
            }
        }
    }

    /**
     * The music thread is started before the first setState, because state 0 starts a WorkerThread.
     */
    public static final void init() {
        // instance is only replaced when null, so calling init again keeps the same thread object
        // and only resets the fields below.
        if (instance == null) {
            instance = new GameLoop();
        }
        paused = false;
        stopped = false;
        loadingBox = new Bounds();
        // The box spans the viewport width and sits 3 pixels above the viewport bottom, one
        // small-font line high, so the loading text and bar share one strip.
        loadingBox.set(RaceView.viewport.x, RaceView.viewport.bottom - TextRenderer.smallFont.getHeight() - 3, RaceView.viewport.width, TextRenderer.smallFont.getHeight());
        loadingBar = new Bounds();
        // The bar starts at x 0, 20 pixels wide, in the same row as the box.
        loadingBar.set(0, loadingBox.y, 20, loadingBox.height);
        tempBox = new Bounds();
        musicPlayer = new MidiPlayer();
        new Thread(musicPlayer).start();
        setState(0);
    }

    /**
     * Blocks while paused, then runs one canvas frame per pass and waits out the rest of
     * framePeriod, at least 1 ms, to give other threads a turn. Exceptions from a frame are
     * swallowed so the loop keeps running.
     */
    public final void run() {
        TextRenderer.clearInput();
        paused = false;
        stopped = false;
        long lastTime = 0L;
        while (!stopped) {
            // The pause wait sits inside synchronized (this) because wait needs the monitor;
            // resumeGame and shutdown notify the same object to end it.
            synchronized (this) {
                while (paused) {
                    try {
                        wait();
                    } catch (Exception e) {}
                }
            }
            // Timing starts after any pause, so time spent paused is not charged to the frame.
            lastTime = System.currentTimeMillis();
            try {
                TextRenderer.instance.run();
            } catch (Exception e) {}
            synchronized (this) {
                try {
                    // Sleeps for whatever is left of the frame period: a frame that took 20 ms
                    // waits 46 ms, while one that took 80 ms still waits the 1 ms floor. A notify
                    // from shutdown cuts the wait short.
                    wait(Math.max(1L, lastTime + framePeriod - System.currentTimeMillis()));
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Advances the current screen by delta milliseconds, then steps the shared counters: loading
     * blink, frame count, state time, fade and header slide. Screen logic runs only while
     * fadePhase is 0 or 1; during a fade-out only the counters move.
     */
    public static final void update(long delta) {
        // Kept so a screen that changes state during its own update does not get its frame counted
        // in the new state.
        int previousState = state;
        if (fadePhase <= 1) {
            switch (state) {
                case 0:
                    updateLoading(delta);
                    break;
                case 1:
                    updateLogo(delta);
                    break;
                case 2:
                    updateTitle(delta);
                    break;
                case 3:
                    updateMainMenu(delta);
                    break;
                case 4:
                    updateMatch(delta);
                    break;
                case 5:
                    updateSettings(delta);
                    break;
                case 6:
                    updateOptions(delta);
                    break;
                case 7:
                case 9:
                case 10:
                    updateText(delta);
                    break;
                case 8:
                    updateStatistics(delta);
                    break;
                case 11:
                    updateSquad(delta);
                    break;
                case 12:
                    updateTeamSelect(delta);
                    break;
                case 13:
                    updateKickoff(delta);
                    break;
                case 14:
                    updateFixture(delta);
                    break;
                case 15:
                    updateOutcome(delta);
                    break;
                case 16:
                    updateStandings(delta);
                    break;
                case 17:
                    updatePrompt(delta);
                    break;
                case 19:
                    updatePlayerInfo(delta);
                    break;
                case 20:
                    updateCoinToss(delta);
                    break;
                case 22:
                    updateMoreGames(delta);
                    break;
                default:
                    break;
            }
        }
        // The blink flag is true only on an update where more than 95 ms have built up. With 66 ms
        // frames that is about every second update, and paint draws the loading strip only on
        // those updates.
        if (loading) {
            blinkTime += delta;
            if (blinkTime > 95L) {
                loadingBlink = true;
                blinkTime = 0L;
            } else {
                loadingBlink = false;
            }
        }
        // The cap of 100 leaves room for checks such as stateFrames > 5 while stopping any growth
        // on screens that stay open a long time.
        if (previousState == state && stateFrames < 100) {
            stateFrames++;
        }
        stateTime = (int) (stateTime + delta);
        // From 0, the fade goes 49, 98, 147, 196, 245, then 294 clamped to 256 on the sixth
        // update; a fade-out goes down the same way to 0. paint, not this method, moves fadePhase
        // on when the end value is reached.
        if (fadePhase == 0) {
            fade += 49;
        } else if (fadePhase == 2) {
            fade -= 49;
        }
        if (fade > 256) {
            fade = 256;
        } else if (fade < 0) {
            fade = 0;
        }
        // Header slide-in takes 9 updates (30 × 9 = 270, clamped to 256); slide-out steps down the
        // same way to 0.
        if (headerPhase == 0) {
            headerSlide += 30;
        } else if (headerPhase == 2) {
            headerSlide -= 30;
        }
        if (headerSlide > 256) {
            headerSlide = 256;
            // The early return only skips the lower clamp, which cannot apply once the value has
            // been clamped to 256.
            return;
        }
        if (headerSlide < 0) {
            headerSlide = 0;
        }
    }

    /**
     * Draws one frame. While the loading strip is blinking, it draws only the strip and advances
     * the bar. Otherwise it draws the current screen, then ends any finished fade or header slide,
     * and at the end of a fade-out calls setState with nextState. Because this phase stepping sits
     * in paint, a frame that draws only the loading strip does not advance a screen change.
     */
    public static final void paint(Graphics graphics) {
        if (loading && loadingBlink) {
            if (loadingOverMenu) {
                drawBackground(graphics);
            }
            TextRenderer.drawBox(graphics, loadingBox, 16777215, true);
            TextRenderer.drawBox(graphics, loadingBar, 16711680, true);
            TextRenderer.drawTextId(graphics, TextRenderer.smallFont, 0, 4194304, loadingBox, 17);
            // The bar wraps to the left once its x reaches the right edge of RaceView.bottomRect;
            // for example with a 176-wide rect it crosses in 18 blinks of 10 pixels.
            if (loadingBar.x >= RaceView.bottomRect.right) {
                loadingBar.move(0, loadingBox.y, true);
                return;
            }
            loadingBar.move(10, 0, false);
            return;
        }
        // Nothing is drawn before the first update of a state. During a fade (phase 0 or 2) the
        // screen is redrawn every frame so the slide is visible; when idle, only when repaint is
        // set.
        if (stateFrames >= 1 && (repaint || fadePhase != 1)) {
            switch (state) {
                case 0:
                    paintLoading(graphics);
                    break;
                case 1:
                    paintLogo(graphics);
                    break;
                case 2:
                    paintTitle(graphics);
                    break;
                case 3:
                    paintMainMenu(graphics);
                    break;
                case 4:
                    paintMatch(graphics);
                    break;
                case 5:
                    paintSettings(graphics);
                    break;
                case 6:
                    paintOptions(graphics);
                    break;
                case 7:
                case 9:
                case 10:
                    paintText(graphics);
                    break;
                case 8:
                    paintStatistics(graphics);
                    break;
                case 11:
                    paintSquad(graphics);
                    break;
                case 12:
                    paintTeamSelect(graphics);
                    break;
                case 13:
                    paintKickoff(graphics);
                    break;
                case 14:
                    paintFixture(graphics);
                    break;
                case 15:
                    paintOutcome(graphics);
                    break;
                case 16:
                    paintStandings(graphics);
                    break;
                case 17:
                    paintPrompt(graphics);
                    break;
                case 19:
                    paintPlayerInfo(graphics);
                    break;
                case 20:
                    paintCoinToss(graphics);
                    break;
                case 22:
                    paintMoreGames(graphics);
                    break;
                default:
                    break;
            }
            // Phase 0 becomes 1 when the fade reaches 256, and phase 2 becomes 3 when it reaches
            // 0; phases 1 and 3 stay as they are here.
            if (fadePhase == 0 && fade == 256 || fadePhase == 2 && fade == 0) {
                fadePhase++;
            }
            if (headerPhase == 0 && headerSlide == 256 || headerPhase == 2 && headerSlide == 0) {
                headerPhase++;
            }
            // The screen changes only after the fade-out ends and the header is no longer sliding
            // out. A screen that called startHeaderOut therefore waits for headerSlide to reach 0
            // as well.
            if (fadePhase == 3 && headerPhase != 2) {
                setState(nextState);
            }
            return;
        }
    }

    // Fades the current screen out; the switch happens once the fade has finished.
    public static final void changeState(int newState) {
        // Soft keys go at once so they cannot be triggered again during the fade-out, when update
        // no longer calls the screen's logic.
        TextRenderer.clearSoftKeys();
        nextState = newState;
        fadePhase = 2;
    }

    /**
     * Switches screens immediately, with no fade. The old state's exit handler runs first and may
     * free images or save data; then the shared fields are reset and the new state's enter handler
     * runs. Enter handlers rely on this reset, for example to find selected and scrollTop at 0
     * unless they restore saved values afterwards.
     */
    public static final void setState(int newState) {
        switch (state) {
            case 2:
                exitTitle();
                break;
            case 4:
                exitMatch();
                break;
            case 5:
                exitSettings();
                break;
            case 7:
            case 9:
            case 10:
                exitText();
                break;
            case 11:
                exitSquad();
                break;
            case 15:
                exitOutcome();
                break;
            case 20:
                exitCoinToss();
                break;
            default:
                break;
        }
        nextState = newState;
        state = newState;
        stateTime = 0;
        stateFrames = 0;
        repaint = false;
        fade = 0;
        fadePhase = 0;
        // Every state starts as loading; each enter handler or first update clears it when there
        // is nothing to wait for.
        loading = true;
        blinkTime = 0L;
        TextRenderer.clearInput();
        TextRenderer.clearSoftKeys();
        softKeysSet = false;
        selected = 0;
        scrollTop = 0;
        itemCount = 0;
        menuOffsetY = 0;
        // Switches on the new state, since state was set above.
        switch (state) {
            case 0:
                enterLoading();
                break;
            case 1:
                enterLogo();
                break;
            case 2:
                enterTitle();
                break;
            case 3:
                enterMainMenu();
                break;
            case 4:
                enterMatch();
                break;
            case 5:
                enterSettings();
                break;
            case 6:
                enterOptions();
                break;
            case 7:
                enterAbout();
                break;
            case 8:
                enterStatistics();
                break;
            case 9:
                enterHelp();
                break;
            case 10:
                enterInstructions();
                break;
            case 11:
                enterSquad();
                break;
            case 12:
                enterTeamSelect();
                break;
            case 13:
                enterKickoff();
                break;
            case 14:
                enterFixture();
                break;
            case 15:
                enterOutcome();
                break;
            case 16:
                enterStandings();
                break;
            case 17:
                enterPrompt();
                break;
            case 19:
                enterPlayerInfo();
                break;
            case 20:
                enterCoinToss();
                break;
            case 22:
                enterMoreGames();
                break;
            default:
                break;
        }
        // Cleared after the enter handler, which may have loaded images or text, so that the time
        // it took is not measured as part of the new state's frames.
        TextRenderer.deltaTime = 0L;
        TextRenderer.lastTime = 0L;
    }

    /**
     * Stores the text id and action before changeState, because screen 17 reads them in
     * enterPrompt and updatePrompt.
     */
    public static final void showPrompt(int text, int action) {
        promptText = text;
        promptAction = action;
        changeState(17);
    }

    /**
     * Also cancels a running load. resumeGame restarts the state, because the load it was doing
     * may be incomplete.
     */
    public static final void pause() {
        paused = true;
        repaint = false;
        WorkerThread.stopRequested = true;
    }

    /**
     * States below 3 (loading, logo, title) are restarted; any later screen goes back to the main
     * menu, since a load cut short by pause may have left it incomplete. The notify needs this
     * object's monitor, which the synchronized method holds when it is called on instance.
     */
    public final synchronized void resumeGame() {
        if (state < 3) {
            setState(state);
        } else {
            setState(3);
        }
        paused = false;
        instance.notify();
    }

    /**
     * Requests any WorkerThread to stop, then wakes run from either wait so it sees stopped and
     * leaves its loop.
     */
    public final synchronized void shutdown() {
        WorkerThread.stopRequested = true;
        repaint = false;
        paused = false;
        stopped = true;
        instance.notify();
    }

    /**
     * Drops references to the loop object and the shared layout and images so they can be
     * collected.
     */
    public static final void release() {
        instance = null;
        loadingBox = null;
        loadingBar = null;
        tempBox = null;
        menuBoxes = null;
        menuTitleFont = null;
        menuFont = null;
        arrowsImage = null;
    }

    /**
     * Splits area into six boxes that every menu screen uses. Box 0 is the whole area, 1 the title
     * strip, 2 the body below the title and a gap, and 3, 4 and 5 the left, middle and right
     * columns of the first body row. It also resets the cursor and list fields.
     */
    public static final void setupMenu(Bounds area, FontBase titleFont, FontBase itemFont) {
        menuTitleFont = titleFont;
        menuFont = itemFont;
        menuBoxes = new Bounds[6];
        for (int index = 0; index < menuBoxes.length; index++) {
            menuBoxes[index] = new Bounds();
        }
        // The gap between title and body is half an item-line height. The side columns are each an
        // eighth of the width: a 176-wide area gives 22-pixel columns and a 132-pixel text column.
        int gap = menuFont.getHeight() / 2;
        int arrowWidth = area.width / 8;
        menuBoxes[0].set(area);
        menuBoxes[1].set(menuBoxes[0].x, menuBoxes[0].y, menuBoxes[0].width, menuTitleFont.getHeight());
        menuBoxes[2].set(menuBoxes[1].x, menuBoxes[1].bottom + gap, menuBoxes[1].width, menuBoxes[0].height - (menuBoxes[1].height + gap));
        menuBoxes[3].set(menuBoxes[2].x, menuBoxes[2].y, arrowWidth, menuFont.getHeight());
        menuBoxes[4].set(menuBoxes[3].right, menuBoxes[2].y, menuBoxes[2].width - arrowWidth * 2, menuBoxes[3].height);
        menuBoxes[5].set(menuBoxes[4].right, menuBoxes[2].y, arrowWidth, menuBoxes[3].height);
        // Whole rows that fit in the body; for example a 120-pixel body with 15-pixel lines gives
        // 8 rows. Any leftover pixels are not used.
        visibleRows = menuBoxes[2].height / menuBoxes[4].height;
        selected = 0;
        scrollTop = 0;
        itemCount = 0;
        selectable = false;
    }

    /**
     * Returns screenHeight while progress is below 128, then moves linearly to y, reaching it at
     * 256. For example, progress 192 gives the point halfway between the screen's bottom edge and
     * y.
     */
    public static final int slideY(int y, int progress) {
        return interpolate(TextRenderer.screenHeight, y, 128, 128, progress);
    }

    /**
     * Draws the title text in box 1, sliding in with the fade and shifted by menuOffsetY.
     */
    public static final void drawTitle(Graphics graphics, int textId) {
        ResourceLoader.selectEntry(textId);
        tempBox.set(menuBoxes[1].x, slideY(menuBoxes[1].y, fade) + menuOffsetY, menuBoxes[1].width, menuBoxes[1].height);
        TextRenderer.drawTextId(graphics, menuTitleFont, 16777215, textId, tempBox, 3);
    }

    /**
     * Draws one list row by text id in the middle column, or nothing when the row is outside the
     * visible window. The row's y comes from its offset from scrollTop, so with scrollTop 2, row 3
     * is drawn in the second line of the body.
     */
    public static final void drawItem(Graphics graphics, int row, int textId, int anchor) {
        if (row >= scrollTop && row < visibleRows + scrollTop) {
            tempBox.set(menuBoxes[4].x, slideY(menuBoxes[4].y + menuBoxes[4].height * (row - scrollTop), fade) + menuOffsetY, menuBoxes[4].width, menuBoxes[4].height);
            // Colour rule: on a selectable list with bullets every row gets the same highlight
            // colour; on a selectable list without bullets only the cursor row does; on a
            // non-selectable list the cursor row gets a different colour. A selected of -1 matches
            // no row.
            int color = 16777215;
            if (selectable) {
                if (bullets || selected == row) {
                    color = 2571383;
                }
            } else if (selected == row) {
                color = 16776960;
            }
            TextRenderer.drawTextId(graphics, menuFont, color, textId, tempBox, anchor);
            return;
        }
    }

    /**
     * Converts the string to a char array and draws the whole of it through the char-array
     * overload.
     */
    public static final void drawItem(Graphics graphics, int row, String text, int anchor) {
        drawItem(graphics, row, text.toCharArray(), 0, -1, anchor);
    }

    /**
     * Draws part of a char array as a list row, with the same visibility and colour rules as the
     * text-id overload.
     */
    public static final void drawItem(Graphics graphics, int row, char[] chars, int offset, int length, int anchor) {
        if (length == 0) {
            return;
        }
        // A length of -1 means the whole array from offset; a length of 0 draws nothing at all.
        if (length == -1) {
            length = chars.length;
        }
        if (row >= scrollTop && row < visibleRows + scrollTop) {
            tempBox.set(menuBoxes[4].x, slideY(menuBoxes[4].y + menuBoxes[4].height * (row - scrollTop), fade) + menuOffsetY, menuBoxes[4].width, menuBoxes[4].height);
            int color = 16777215;
            if (selectable) {
                if (bullets || selected == row) {
                    color = 2571383;
                }
            } else if (selected == row) {
                color = 16776960;
            }
            TextRenderer.drawText(graphics, menuFont, color, chars, offset, length, tempBox, anchor);
            return;
        }
    }

    /**
     * Draws the cursor for a selectable list, and records useBullets in bullets so later drawItem
     * calls use the matching colours. With bullets, every row gets an on or off image next to its
     * text; without, a filled bar is drawn behind the selected row.
     */
    public static final void drawSelection(Graphics graphics, boolean useBullets) {
        if (selectable) {
            bullets = useBullets;
            if (useBullets) {
                for (int row = 0; row < itemCount; row++) {
                    if (row == selected) {
                        // The bullet x comes from interpolate on the fade: it stays at 0 until
                        // progress 128, then moves to the text column's right edge. The 15-pixel
                        // offset and anchor 24 (TOP | RIGHT) place the image's right edge just
                        // left of that point.
                        graphics.drawImage(bulletOnImage, interpolate(0, menuBoxes[4].right, 128, 128, fade) - 15, menuBoxes[3].y + menuBoxes[3].height * (selected - scrollTop), 24);
                    } else {
                        graphics.drawImage(bulletOffImage, interpolate(0, menuBoxes[4].right, 128, 128, fade) - 15, menuBoxes[3].y + menuBoxes[3].height * (row - scrollTop), 24);
                    }
                }
            } else {
                // The bar's width grows with the fade from 0 to the screen width over the second
                // half of the fade-in.
                for (int row = 0; row < itemCount; row++) {
                    if (row == selected) {
                        graphics.setColor(14343241);
                        graphics.fillRect(0, menuBoxes[3].y + menuBoxes[3].height * (selected - scrollTop) + menuOffsetY, interpolate(0, TextRenderer.screenWidth, 128, 128, fade), menuBoxes[4].height);
                    }
                }
            }
        }
    }

    /**
     * Draws the left/right option arrows centred on the screen at the middle of the given row,
     * sliding with the fade; nothing is drawn on a non-selectable list.
     */
    public static final void drawOptionArrows(Graphics graphics, int row) {
        if (selectable) {
            graphics.drawImage(optionArrowsImage, TextRenderer.centerX, slideY(menuBoxes[3].y + menuBoxes[3].height * row + menuBoxes[3].height / 2, fade) + menuOffsetY, 3);
        }
    }

    /**
     * Loads the shared menu images; exitTitle and exitMatch call it, and releaseMenuImages drops
     * them again for a match.
     */
    public static final void loadMenuImages() {
        bulletOnImage = ResourceLoader.loadImage(52);
        bulletOffImage = ResourceLoader.loadImage(53);
        footerImage = ResourceLoader.loadImage(33);
        optionArrowsImage = ResourceLoader.loadImage(31);
        headerImage = ResourceLoader.loadImage(49);
        arrowsImage = ResourceLoader.loadImage(32);
    }

    /**
     * Drops screen, logo and menu images, then asks for a collection so loadMatch starts with
     * their memory freed.
     */
    public static final void releaseMenuImages() {
        screenImage = null;
        logoImage = null;
        bulletOffImage = null;
        bulletOnImage = null;
        optionArrowsImage = null;
        headerImage = null;
        arrowsImage = null;
        footerImage = null;
        EANCAAFB08Midlet.collectGarbage();
    }

    // Linear interpolation from "from" to "to" while progress runs from start to start + duration.
    public static final int interpolate(int from, int to, int start, int duration, int progress) {
        int value;
        if (progress < start) {
            value = from;
        } else if (progress < start + duration && progress < 256) {
            value = from + (progress - start) * (to - from) / duration;
        } else {
            value = to;
        }
        return value;
    }

    /**
     * Restarts the header slide from the top edge; update then raises headerSlide over 9 updates.
     */
    public static final void startHeaderIn() {
        headerSlide = 0;
        headerPhase = 0;
    }

    /**
     * Makes the header slide up and out; paint holds back a pending screen change until the slide
     * has finished.
     */
    public static final void startHeaderOut() {
        headerPhase = 2;
    }

    /**
     * Clears to the background colour, then draws the footer with anchor 36 (BOTTOM | LEFT) at the
     * screen's bottom edge, the header, and the scroll arrows for the current list.
     */
    public static final void drawBackground(Graphics graphics) {
        TextRenderer.fillClip(graphics, 1251400);
        graphics.drawImage(footerImage, 0, TextRenderer.screenHeight, 36);
        // The header moves from fully above the screen to y 0 as headerSlide goes from 0 to 256: a
        // 30-pixel header at headerSlide 128 is drawn at y -15.
        int headerY = interpolate(-headerImage.getHeight(), 0, 0, 256, headerSlide);
        graphics.drawImage(headerImage, 0, headerY, 20);
        drawScrollArrows(graphics);
    }

    public static final boolean canScrollUp() {
        if (scrollTop > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when rows remain below the window: with 7 items, 5 visible rows and scrollTop 1, rows 6
     * and 7 end at 6, which is not past 7, so it is false; with scrollTop 0 it is true.
     */
    public static final boolean canScrollDown() {
        if (scrollTop + visibleRows < itemCount) {
            return true;
        }
        return false;
    }

    /**
     * Draws up to four scroll arrows: 0 and 1 at the top left and right when canScrollUp, 2 and 3
     * at the bottom when canScrollDown. Each one is a 10×6 window cut from arrowsImage by
     * clipping.
     */
    public static final void drawScrollArrows(Graphics graphics) {
        // The caller's clip is saved first, because each arrow changes the clip and it has to be
        // restored at the end.
        ResourceLoader.scratchBounds.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        for (int arrow = 0; arrow < 4; arrow++) {
            if (arrow < 2 && canScrollUp() || arrow >= 2 && canScrollDown()) {
                // arrow & 1 picks the side: even arrows at x 0, odd ones 10 pixels in from the
                // right edge.
                int arrowX = (arrow & 1) * (TextRenderer.screenWidth - 10);
                int arrowY = arrow < 2 ? menuBoxes[2].y : menuBoxes[2].bottom - 8 - 6;
                graphics.setClip(arrowX, arrowY, 10, 6);
                // Drawing the sheet shifted left by 22 or 12 and up by 3 or 0 moves the wanted
                // cell into the clip window; the top arrows use the first pair of offsets and the
                // bottom arrows the second.
                graphics.drawImage(arrowsImage, arrowX - (arrow < 2 ? 22 : 12), arrowY - (arrow < 2 ? 3 : 0), 20);
            }
        }
        ResourceLoader.scratchBounds.applyClip(graphics);
    }

    // Returns 0 for no input, 1 for a soft key, 2 for up/down, 3 for left/right and 4 for fire.
    public static final int handleMenuInput() {
        int action = 0;
        // A soft key takes priority; callers read TextRenderer.softKeyCommand to know which one
        // was pressed.
        if (TextRenderer.softKeyTriggered) {
            action = 1;
        } else if (TextRenderer.anyPressed) {
            if ((TextRenderer.keyPressedThisFrame & 0xf000) != 0) {
                // Down stops at the last row. When the cursor passes the bottom of the window, the
                // window moves by one: with 5 visible rows, scrollTop 0 and selected 4, down gives
                // selected 5 and scrollTop 1.
                if ((TextRenderer.actionPressedThisFrame & 0x4000) != 0) {
                    if (selected != itemCount - 1) {
                        selected++;
                        if (selected >= scrollTop + visibleRows) {
                            scrollTop++;
                        }
                    }
                    // The result is 2 even when the cursor could not move, so callers still
                    // repaint at the ends of the list.
                    action = 2;
                } else if ((TextRenderer.actionPressedThisFrame & 0x1000) != 0) {
                    if (selected > 0) {
                        selected--;
                        if (selected < scrollTop) {
                            scrollTop--;
                        }
                    }
                    action = 2;
                } else if ((TextRenderer.actionPressedThisFrame & 0x2000) != 0 || (TextRenderer.actionPressedThisFrame & 0x8000) != 0) {
                    action = 3;
                }
            } else if ((TextRenderer.keyPressedThisFrame & 0x10000) != 0) {
                action = 4;
            }
        }
        return action;
    }

    /**
     * Draws a full list screen: background, cursor, optional title (-1 for none) and items[first]
     * up to items[end - 1] at rows 0, 1, ... Entries equal to -1 leave an empty row.
     */
    public static final void drawMenu(Graphics graphics, int[] items, int first, int titleId, int end, boolean useBullets) {
        drawBackground(graphics);
        drawSelection(graphics, useBullets);
        if (titleId != -1) {
            drawTitle(graphics, titleId);
        }
        for (int index = first; index < end; index++) {
            if (items[index] != -1) {
                // Rows are numbered from first, so the main menu without hasContinue shows
                // items[1] in row 0. Bullet lists pass anchor 1 and the others anchor 4.
                drawItem(graphics, index - first, items[index], useBullets ? 1 : 4);
            }
        }
    }

    /**
     * Flips flag bit 4 and asks MidiPlayer for a track; paintSettings shows the new bit state on
     * the next redraw.
     */
    public static final void toggleSound() {
        Settings.flags ^= 4;
        MidiPlayer.requestTrack(3735554);
    }

    /**
     * Flips flag bit 8 and calls vibrateDevice with 200 in both directions of the toggle.
     */
    public static final void toggleVibration() {
        Settings.flags ^= 8;
        BattleEngine.vibrateDevice(200);
    }

    /**
     * Marks the startup load as requested and starts a WorkerThread with arguments 3 and 200, so
     * updateLoading shows no start key.
     */
    public static final void enterLoading() {
        loadRequested = true;
        new WorkerThread(3, 200);
        loading = true;
    }

    /**
     * Waits for the startup load. A soft key appears only while no load has been requested or
     * after loadFailed. Once resourcesLoaded is set the screen fades to the logo, and on failure
     * the blink stops so the failure text stays visible.
     */
    public static final void updateLoading(long delta) {
        if (!softKeysSet && (!loadRequested || loadFailed)) {
            TextRenderer.addSoftKey(4194313, 4);
            repaint = true;
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 1:
                // The same key either starts the load, when none has been requested yet, or exits
                // the application after a failure.
                if (TextRenderer.softKeyCommand == 4194313 && (!loadRequested || loadFailed)) {
                    loading = true;
                    loadingBlink = true;
                    TextRenderer.clearSoftKeys();
                    softKeysSet = false;
                    if (!loadRequested) {
                        loadRequested = true;
                        new WorkerThread(3, 200);
                        break;
                    }
                    if (loadFailed) {
                        EANCAAFB08Midlet.instance.exit();
                    }
                }
                break;
            default:
                break;
        }
        // Checked on every update, so the switch starts on the first update after loadResources
        // finishes.
        if (resourcesLoaded) {
            changeState(1);
        }
        if (loadFailed) {
            loading = false;
            repaint = true;
        }
    }

    /**
     * Draws a black screen with a message: one text when no load was requested and another after a
     * failure. While the load runs, the screen stays blank apart from the blinking strip drawn by
     * paint.
     */
    public static final void paintLoading(Graphics graphics) {
        TextRenderer.fillClip(graphics, 0);
        if (!loadRequested || loadFailed) {
            if (!loadRequested) {
                TextRenderer.layoutTextResource(4194307, TextRenderer.mediumFont, TextRenderer.screenBounds, 65);
            } else if (loadFailed) {
                TextRenderer.layoutTextResource(4194309, TextRenderer.mediumFont, TextRenderer.screenBounds, 65);
            }
            TextRenderer.drawTextBox(graphics, 16777215, 3, false);
        }
        repaint = false;
    }

    /**
     * Loads every startup resource in order: menu layout, tinted font, number tables, animation
     * scripts and sound data from one stream, sound record offsets from a second, then league
     * data, settings, frame images and sprites. It ends by setting resourcesLoaded, which
     * updateLoading polls. Only the first call does any work.
     */
    public static final void loadResources() {
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        // The standard menu area: 14 pixels below the viewport top and 32 pixels shorter.
        // exitSquad restores this same layout.
        tempBox.set(RaceView.viewport.x, RaceView.viewport.y + 14, RaceView.viewport.width, RaceView.viewport.height - 32);
        setupMenu(tempBox, TextRenderer.largeFont, TextRenderer.mediumFont);
        if (WorkerThread.shouldStop()) {
            return;
        }
        font = new TintedFont(65539, 16777215);
        try {
            // Each table starts with a signed 16-bit count followed by that many values in the
            // width set for the table's slot. Any read error skips the rest of this block without
            // a message, and loading carries on with league data.
            DataInputStream stream = ResourceLoader.openStream(65537);
            for (int table = 0; table < 34; table++) {
                short length = stream.readShort();
                tables[table] = new int[length];
                for (int index = 0; index < length; index++) {
                    // Tables 0-14 hold unsigned bytes, 15-16 signed bytes, 17-27 shorts and the rest ints.
                    if (table <= 14) {
                        tables[table][index] = stream.readUnsignedByte();
                    } else if (table <= 16) {
                        tables[table][index] = stream.readByte();
                    } else if (table <= 27) {
                        tables[table][index] = stream.readShort();
                    } else {
                        tables[table][index] = stream.readInt();
                    }
                }
            }
            // Slot 9 is read but not assigned to a field here; it stays reachable only through
            // tables.
            sqrtTable = tables[0];
            directionTable = tables[1];
            BattleEngine.actionFrames = tables[2];
            BattleEngine.passFrames = tables[3];
            BattleEngine.standFrames = tables[4];
            BattleEngine.runFrames = tables[5];
            BattleEngine.bounceFrames = tables[6];
            BattleEngine.clashFrames = tables[7];
            BattleEngine.pushFrames = tables[8];
            BattleEngine.tackleFrames = tables[10];
            BattleEngine.recoverFrames = tables[11];
            BattleEngine.shootFrames = tables[12];
            BattleEngine.dodgeFrames = tables[13];
            BattleEngine.targetFacingFrames = tables[14];
            ChoiceMenu.slotOffsets = tables[15];
            SelectionMarker.offsets = tables[16];
            sineTable = tables[17];
            cosineTable = tables[18];
            Unit.baseSpeeds = tables[19];
            Unit.speedScales = tables[20];
            Unit.powerScales = tables[21];
            Unit.ratingTable = tables[22];
            Unit.ratingTableStrong = tables[23];
            Unit.attackFrames = tables[24];
            Unit.recoilFrames = tables[25];
            Unit.knockFrames = tables[26];
            Unit.turnRates = tables[27];
            Unit.dxBias = tables[28];
            Unit.dyBias = tables[29];
            Unit.cosTable = tables[30];
            Unit.sinTable = tables[31];
            AnimationPlayer.xOffsets = tables[32];
            AnimationPlayer.yOffsets = tables[33];
            // 147 animation scripts follow the tables, each a count and then that many shorts.
            for (int animation = 0; animation < 147; animation++) {
                short length = stream.readShort();
                AnimationPlayer.scripts[animation] = new short[length];
                for (int index = 0; index < length; index++) {
                    AnimationPlayer.scripts[animation][index] = stream.readShort();
                }
            }
            // Each sound is a count followed by that many bytes, read into the SoundBank.data
            // arrays, which must already exist and be long enough.
            for (int sound = 0; sound < SoundBank.data.length; sound++) {
                short length = stream.readShort();
                stream.read(SoundBank.data[sound], 0, length);
            }
            stream.close();
            // Walks six length-prefixed records without keeping the bytes. Each offset points just
            // past its 2-byte prefix, and each count is the length divided by 8. For example,
            // lengths 40 and 16 give offsets 2 and 44 and counts 5 and 2.
            DataInputStream soundStream = ResourceLoader.openStream(262144);
            int offset = 0;
            for (int sound = 0; sound < 6; sound++) {
                offset += 2;
                ChoiceMenu.recordOffsets[sound] = offset;
                short length = soundStream.readShort();
                ChoiceMenu.recordCounts[sound] = length / 8;
                offset += length;
                soundStream.skipBytes(length);
            }
            soundStream.close();
        } catch (Exception e) {}
        LeagueData.loadGameData();
        // If loading the settings throws, the four stores are cleared and the load is retried
        // once; a second failure is not caught here.
        try {
            Settings.load();
        } catch (Exception e) {
            ResourceLoader.clearStore(65536);
            ResourceLoader.clearStore(65537);
            ResourceLoader.clearStore(65538);
            ResourceLoader.clearStore(65539);
            Settings.load();
        }
        FrameTable.initImages();
        loadSprites();
        // Set last, so the loading screen leaves only after sprites are built.
        resourcesLoaded = true;
    }

    /**
     * Builds the main menu. When Settings.isSet reports 98304 (bits 32768 and 65536), entry 0 is
     * shown and its text depends on those two bits; otherwise the list starts at entry 1. The last
     * entry is removed when moreGamesMode is 0.
     */
    public static final void enterMainMenu() {
        selectable = true;
        bullets = true;
        if (Settings.isSet(98304)) {
            itemCount = mainMenuItems.length;
            hasContinue = true;
            if (Settings.isSet(32768)) {
                if (Settings.isSet(65536)) {
                    mainMenuItems[0] = 4194317;
                } else {
                    mainMenuItems[0] = 4194316;
                }
            } else {
                mainMenuItems[0] = 4194315;
            }
        } else {
            // Without entry 0 there are 6 items; without More Games as well, 5, covering
            // mainMenuItems[1] to [5].
            itemCount = mainMenuItems.length - 1;
            hasContinue = false;
        }
        // The entry removed is the last one, 4194485, which paintMainMenu also leaves out by
        // ending its range one earlier.
        if (moreGamesMode == 0) {
            itemCount--;
        }
        loading = false;
        repaint = true;
        startHeaderIn();
        EANCAAFB08Midlet.collectGarbage();
    }

    public static final void updateMainMenu(long delta) {
        // While a WorkerThread runs, the menu shows only the loading box. Once it finishes, any match
        // left loaded is released before the menu takes input again.
        if (WorkerThread.current != null) {
            loading = true;
            repaint = false;
            loadingOverMenu = true;
            matchReleased = false;
            return;
        }
        // Runs once, after a WorkerThread finishes while the menu is showing, to free match data
        // loaded by that thread.
        if (!matchReleased) {
            exitMatch();
        }
        loading = false;
        repaint = true;
        loadingOverMenu = false;
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194314, 4);
            TextRenderer.addSoftKey(4194321, 7);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
            case 2:
            case 3:
                repaint = true;
                break;
            // Any soft key other than 4194314 shows a prompt with action 0, whose confirm starts a
            // WorkerThread with argument 1; 4194314 falls through and acts like fire on the
            // selected entry.
            case 1:
                if (TextRenderer.softKeyCommand != 4194314) {
                    showPrompt(4194310, 0);
                    break;
                }
            case 4:
                // Maps the cursor row to an entry id: without hasContinue, row 0 is
                // mainMenuItems[1]. Each entry then either starts a fade to its screen or shows a
                // confirmation prompt.
                switch (mainMenuItems[selected + (hasContinue ? 0 : 1)]) {
                    // Reloads progress and goes to kickoff with the header sliding out, so the
                    // switch also waits for the header.
                    case 4194315:
                    case 4194317:
                        Settings.loadProgress();
                        SoundBank.resetPending = true;
                        changeState(13);
                        startHeaderOut();
                        break;
                    case 4194316:
                        changeState(14);
                        break;
                    // With hasContinue a prompt (action 1) comes first; its confirm clears bits
                    // 98304, unloads match data, resets and saves the league, then opens team
                    // select.
                    case 4194318:
                        if (hasContinue) {
                            showPrompt(Settings.isSet(32768) ? 4194372 : 4194376, 1);
                            break;
                        }
                        changeState(12);
                        break;
                    case 4194319:
                        changeState(6);
                        break;
                    // With hasContinue a prompt (action 2) comes first; its confirm clears the
                    // same bits and starts the drive. Without it the drive starts here and the
                    // fixture screen opens.
                    case 4194320:
                        if (hasContinue) {
                            showPrompt(Settings.isSet(32768) ? 4194372 : 4194376, 2);
                            break;
                        }
                        LeagueData.startDrive();
                        changeState(14);
                        break;
                    case 4194322:
                        changeState(5);
                        break;
                    case 4194326:
                        changeState(7);
                        break;
                    // Mode 1 opens the built-in screen. Any other mode reaching here is 2, since
                    // mode 0 hides this entry, and the prompt with action 4 opens the WAP link.
                    case 4194485:
                        if (moreGamesMode == 1) {
                            changeState(22);
                            break;
                        }
                        showPrompt(4194310, 4);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        repaint = true;
    }

    public static final void paintMainMenu(Graphics graphics) {
        if (!repaint) {
            return;
        }
        // The range starts at 1 without hasContinue and ends one early without More Games,
        // matching itemCount from enterMainMenu.
        drawMenu(graphics, mainMenuItems, hasContinue ? 0 : 1, -1, moreGamesMode == 0 ? mainMenuItems.length - 1 : mainMenuItems.length, true);
    }

    /**
     * Lays out the prompt text in a box inset 10 pixels from each screen edge; the confirm and
     * back keys are added on its first update.
     */
    public static final void enterPrompt() {
        tempBox.set(10, 10, TextRenderer.screenBounds.width - 20, TextRenderer.screenBounds.height - 20);
        TextRenderer.layoutTextResource(promptText, menuFont, tempBox, 3);
        returnState = 3;
        pageReset = true;
        loading = false;
        repaint = true;
    }

    /**
     * Scrolls the prompt text, then waits for one of its two soft keys. Confirm (4194342) runs the
     * action chosen by showPrompt; back returns to the options screen for action 3 and to the main
     * menu otherwise.
     */
    public static final void updatePrompt(long delta) {
        repaint = TextRenderer.handleScrollKeys(4);
        // stateFrames is 1 during the second update, so that pass always redraws even if no scroll
        // key changed the page.
        if (stateFrames == 1) {
            repaint = true;
        }
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194342, 4);
            TextRenderer.addSoftKey(4194343, 3);
            softKeysSet = true;
            // The update that adds the soft keys does not also read input.
            return;
        }
        if (handleMenuInput() == 1) {
            if (TextRenderer.softKeyCommand == 4194342) {
                // Actions 0 and 4 change no state here; the prompt stays on screen unless the
                // started work or the platform request moves on.
                switch (promptAction) {
                    case 0:
                        new WorkerThread(1, 200);
                        break;
                    case 1:
                        Settings.setFlag(98304, false);
                        unloadMatch();
                        LeagueData.resetDriveState();
                        Settings.saveLeague();
                        changeState(12);
                        break;
                    case 2:
                        Settings.setFlag(98304, false);
                        unloadMatch();
                        LeagueData.startDrive();
                        changeState(14);
                        break;
                    case 3:
                        Settings.resetStatistics();
                        changeState(6);
                        break;
                    case 4:
                        // Hands the URI to the platform and then ends the MIDlet. Any Throwable
                        // leaves the prompt open.
                        try {
                            EANCAAFB08Midlet.instance
                                    .platformRequest(EANCAAFB08Midlet.instance.getAppProperty("MoreGames_WAP_URI"));
                            EANCAAFB08Midlet.instance.notifyDestroyed();
                            break;
                        } catch (Throwable e) {
                            break;
                        }
                    default:
                        break;
                }
                return;
            }
            switch (promptAction) {
                case 3:
                    changeState(6);
                    return;
                default:
                    changeState(3);
                    break;
            }
        }
    }

    public static final void paintPrompt(Graphics graphics) {
        repaint = false;
        // The background is drawn only on the paint after the second update, and later paints draw
        // only the text box over it.
        if (stateFrames == 2) {
            drawBackground(graphics);
        }
        TextRenderer.drawTextBox(graphics, 16777215, 17, pageReset);
        pageReset = false;
    }

    /**
     * Builds the about text as "Version <MIDlet-Version>" and two newlines, followed by text
     * resource 38, and lays it out in a box inset 15 pixels at the sides.
     */
    public static final void enterAbout() {
        int length;
        // The 32 spare characters hold the header, which fits while the version string is at most
        // 22 characters ("Version " plus two newlines take 10).
        textChars = new char[(length = ResourceLoader.getResourceSize(38)) + 32];
        String header = "Version " + EANCAAFB08Midlet.instance.getAppProperty("MIDlet-Version") + "\n\n";
        header.getChars(0, header.length(), textChars, 0);
        ResourceLoader.loadTextFile(38, textChars, header.length(), length);
        tempBox.set(15, 40, TextRenderer.screenBounds.width - 30, TextRenderer.screenBounds.height - 66);
        TextRenderer.layoutText(textChars, 0, header.length() + length, menuFont, tempBox, 0);
        returnState = 3;
        pageReset = true;
    }

    /**
     * Shared by the about, help and instructions screens. The first update clears loading and
     * draws; later updates scroll the text and go back to returnState on the back soft key.
     */
    public static final void updateText(long delta) {
        if (loading) {
            loading = false;
            repaint = true;
            return;
        }
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194313, 4);
            softKeysSet = true;
        }
        repaint = TextRenderer.handleScrollKeys(4);
        if (handleMenuInput() == 1 && TextRenderer.softKeyCommand == 4194313) {
            changeState(returnState);
        }
    }

    public static final void paintText(Graphics graphics) {
        repaint = false;
        TextRenderer.drawTextBox(graphics, 16777215, 17, pageReset);
        pageReset = false;
    }

    /**
     * Frees the text buffer and sets loadingBlink before asking for a collection.
     */
    public static final void exitText() {
        textChars = null;
        loadingBlink = true;
        EANCAAFB08Midlet.collectGarbage();
    }

    /**
     * Loads a whole text resource into a new buffer of its exact size and lays it out in the same
     * box as the about text.
     */
    public static final void showTextPage(int textId) {
        int length;
        textChars = new char[length = ResourceLoader.getResourceSize(textId)];
        ResourceLoader.loadTextFile(textId, textChars, 0, length);
        tempBox.set(15, 40, TextRenderer.screenBounds.width - 30, TextRenderer.screenBounds.height - 66);
        TextRenderer.layoutText(textChars, 0, length, menuFont, tempBox, 0);
        pageReset = true;
    }

    /**
     * Help and instructions both return to the options screen, from which they open.
     */
    public static final void enterHelp() {
        showTextPage(39);
        returnState = 6;
    }

    public static final void enterInstructions() {
        showTextPage(36);
        returnState = 6;
    }

    /**
     * Shows the three settings rows as a bullet list; the value of each row is drawn by
     * paintSettings.
     */
    public static final void enterSettings() {
        selectable = true;
        bullets = true;
        settingsMenu = settingsItems;
        itemCount = settingsMenu.length;
        loading = false;
        repaint = true;
    }

    /**
     * The back soft key saves settings and returns to the main menu; left or right on a row flips
     * that row's flag bit. Up and down only move the cursor and redraw.
     */
    public static final void updateSettings(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194328, 2);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand == 4194328) {
                    Settings.saveSettings();
                    changeState(3);
                }
                return;
            case 2:
                break;
            // Left and right both toggle, since each row has only two values.
            case 3:
                switch (settingsMenu[selected]) {
                    case 4194323:
                        toggleSound();
                        repaint = true;
                        return;
                    case 4194327:
                        toggleVibration();
                        repaint = true;
                        return;
                    case 4194400:
                        Settings.flags ^= 0x2000;
                        repaint = true;
                        return;
                    default:
                        repaint = true;
                        return;
                }
            default:
                return;
        }
        repaint = true;
    }

    /**
     * Draws the labels as a plain list (bar highlight, anchor 4). Each row then gets one of two
     * value texts on the right (anchor 8) chosen by the bit in settingsFlags, plus option arrows.
     */
    public static final void paintSettings(Graphics graphics) {
        drawMenu(graphics, settingsMenu, 0, -1, settingsMenu.length, false);
        short[] flags = settingsFlags;
        for (int row = 0; row < settingsMenu.length; row++) {
            drawItem(graphics, row, Settings.isSet(flags[row]) ? 4194332 : 4194333, 8);
            drawOptionArrows(graphics, row);
        }
    }

    /**
     * Settings are also saved here, so leaving by any path writes the flags.
     */
    public static final void exitSettings() {
        Settings.saveSettings();
    }

    public static final void enterOptions() {
        selectable = true;
        bullets = true;
        optionsMenu = optionsItems;
        itemCount = optionsMenu.length;
        loading = false;
        repaint = true;
    }

    /**
     * Soft key 4194314 falls through to act like fire on the selected row; the other soft key
     * returns to the main menu. Each row opens its own screen, and the reset row shows a prompt
     * with action 3 whose back key comes back here.
     */
    public static final void updateOptions(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194314, 4);
            TextRenderer.addSoftKey(4194328, 2);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand != 4194314) {
                    changeState(3);
                    return;
                }
            case 4:
                switch (optionsMenu[selected]) {
                    case 4194324:
                        changeState(10);
                        return;
                    case 4194325:
                        showPrompt(4194341, 3);
                        break;
                    case 4194329:
                        changeState(11);
                        return;
                    case 4194330:
                        changeState(8);
                        return;
                    case 4194331:
                        changeState(9);
                        return;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                repaint = true;
                return;
            default:
                break;
        }
    }

    public static final void paintOptions(Graphics graphics) {
        drawMenu(graphics, optionsMenu, 0, -1, optionsMenu.length, true);
    }

    /**
     * A selectable list without bullets: the cursor is a bar that up and down move over the six
     * rows, with no other effect.
     */
    public static final void enterStatistics() {
        selectable = true;
        bullets = false;
        itemCount = statisticsItems.length;
        loading = false;
        repaint = true;
    }

    /**
     * Only the back soft key 4194313 leaves, returning to the options screen.
     */
    public static final void updateStatistics(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194313, 4);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand == 4194313) {
                    changeState(6);
                }
                break;
            case 2:
            case 3:
            case 4:
                repaint = true;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the six labels, then right-aligned values: games played, won and lost, then win
     * percentage and average goals for and against per game.
     */
    public static final void paintStatistics(Graphics graphics) {
        drawMenu(graphics, statisticsItems, 0, -1, statisticsItems.length, false);
        int played = Settings.gamesPlayed;
        int won = Settings.gamesWon;
        int drawn = Settings.gamesDrawn;
        drawItem(graphics, 0, Integer.toString(played), 8);
        drawItem(graphics, 1, Integer.toString(won), 8);
        // Losses are derived: 10 played, 6 won and 1 drawn show 3.
        drawItem(graphics, 2, Integer.toString(played - (won + drawn)), 8);
        // With no games played the three averages show a fixed text, which also avoids dividing by
        // zero.
        if (played == 0) {
            for (int row = 3; row < 6; row++) {
                drawItem(graphics, row, 4194352, 8);
            }
        } else {
            // Integer arithmetic truncates: 6 wins in 9 games show 66, and 13 goals in 10 games
            // show 1.
            drawItem(graphics, 3, Integer.toString(won * 100 / played), 8);
            drawItem(graphics, 4, Integer.toString(Settings.goalsFor / played), 8);
            drawItem(graphics, 5, Integer.toString(Settings.goalsAgainst / played), 8);
        }
    }

    /**
     * Shows the next fixture as three fixed rows (0, 2, 4). Bit 32768 makes it prepare the next
     * match first, and the league is saved on every entry.
     */
    public static final void enterFixture() {
        selectable = false;
        // -1 leaves every row in the normal colour, because drawItem on a non-selectable list
        // highlights only the row equal to selected.
        selected = -1;
        itemCount = 5;
        loading = false;
        repaint = true;
        if (Settings.isSet(32768)) {
            LeagueData.prepareNextMatch();
        }
        Settings.saveLeague();
    }

    /**
     * The confirm soft key and any navigation or fire go on to the coin toss. The other soft key
     * goes back: to the main menu when bit 256 is set (and clears it) or bit 32768 is set,
     * otherwise to team select.
     */
    public static final void updateFixture(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194344, 4);
            TextRenderer.addSoftKey(4194328, 2);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand == 4194344) {
                    changeState(20);
                    return;
                }
                if (Settings.isSet(256)) {
                    Settings.setFlag(256, false);
                    changeState(3);
                    return;
                }
                if (Settings.isSet(32768)) {
                    changeState(3);
                    return;
                }
                changeState(12);
                break;
            case 2:
            case 3:
            case 4:
                repaint = true;
                changeState(20);
                return;
            default:
                break;
        }
    }

    /**
     * Home name on the left of row 0, a fixed text centred on row 2, away name on the right of row
     * 4, all read from the shared name buffer in CharData.chars.
     */
    public static final void paintFixture(Graphics graphics) {
        drawBackground(graphics);
        drawItem(graphics, 0, CharData.chars, LeagueData.players[Settings.homeIndex].nameOffset, LeagueData.players[Settings.homeIndex].nameLength, 4);
        drawItem(graphics, 2, 4194371, 1);
        drawItem(graphics, 4, CharData.chars, LeagueData.players[Settings.awayIndex].nameOffset, LeagueData.players[Settings.awayIndex].nameLength, 8);
    }

    /**
     * Loads the coin strip and places the coin centred on screen, in 8.8 fixed point. It also
     * clears bit 16384, which the toss may set for the player's choice.
     */
    public static final void enterCoinToss() {
        selectable = false;
        itemCount = 7;
        loading = false;
        repaint = true;
        coinImage = ResourceLoader.loadImage(43);
        ResourceLoader.readBytes(42, 0, 0);
        coinFrame = 0;
        coinStage = 0;
        // Shift binds looser than minus, so this is (centerY - height / 2) << 8; both fields start
        // there, and coinStartY marks the height at which the coin stops spinning freely.
        coinStartY = coinY = TextRenderer.centerY - (coinImage.getHeight() >> 1) << 8;
        coinVelocity = 0;
        Settings.setFlag(16384, false);
    }

    /**
     * Runs the toss in stages. 0 spins the coin until a key is pressed; 1 throws it up and lets it
     * fall and bounce until it rests showing coinResult; 2 and 3 wait for a confirm and then go to
     * kickoff. Result 2 leads to stage 2, where the player picks a row; result 7 leads to stage 3,
     * which only shows text.
     */
    public static final void updateCoinToss(long delta) {
        switch (coinStage) {
            case 0:
                if (++coinFrame == 10) {
                    coinFrame = 0;
                }
                if (!softKeysSet) {
                    TextRenderer.addSoftKey(4194328, 7);
                    TextRenderer.addSoftKey(4194408, 4);
                    softKeysSet = true;
                }
                if (TextRenderer.softKeyCommand == 4194328) {
                    changeState(14);
                    return;
                }
                // Any key counts, including a soft key other than the back key.
                if (TextRenderer.keyPressedThisFrame != 0 || handleMenuInput() != 0) {
                    // Bit 7 of the next random number picks the result, so each outcome follows
                    // one value of that bit.
                    coinResult = (BattleEngine.nextPositiveRandom() & 0x80) != 0 ? (byte) 2 : (byte) 7;
                    // 7680 is 30 pixels per update in 8.8 fixed point; velocity then drops by 1792
                    // (7 pixels) each update, so the coin rises 23, 16, 9 and 2 pixels and then
                    // falls.
                    coinVelocity = 7680;
                    coinStage++;
                    TextRenderer.clearSoftKeys();
                    softKeysSet = false;
                }
                repaint = true;
                return;
            case 1:
                // The coin falls back with a damped bounce until it rests on the ground line.
                if (coinY < coinRestY) {
                    coinVelocity -= 1792;
                    coinY -= coinVelocity;
                    if (coinY >= coinRestY) {
                        // On hitting the line the speed is cut to a quarter and turned upward:
                        // falling at -8448 bounces at 2112. A fall at -2048 gives 512, which stops
                        // the coin.
                        coinVelocity = -(coinVelocity >> 2);
                        // This sets coinY to one fixed-point unit above the line, so the coinY <
                        // coinRestY test keeps the bounce going on the next update.
                        coinY -= 1 + (coinY - coinRestY);
                        if (coinVelocity <= 512) {
                            coinY = coinRestY;
                            coinVelocity = 0;
                        }
                    }
                }
                // Short-circuit order matters: the frame advances only when the first test passes.
                // Above the starting height it always spins; below it, it keeps spinning only
                // until it reaches coinResult and then holds that frame.
                if ((coinY <= coinStartY || coinFrame != coinResult) && ++coinFrame == 10) {
                    coinFrame = 0;
                }
                // The toss ends only when the coin both rests and shows the result frame; if it
                // lands on another frame, it keeps turning until the two match.
                if (coinFrame == coinResult && coinY == coinRestY) {
                    coinStage = coinResult == 7 ? (byte) 3 : (byte) 2;
                }
                // Runs on the same update as the switch to stage 2, so the choice starts on the
                // row that bit 16384 marks.
                if (coinStage == 2) {
                    Settings.flags |= 0x4000;
                }
                repaint = true;
                return;
            case 2:
            case 3:
                if (!softKeysSet) {
                    TextRenderer.addSoftKey(4194344, 4);
                    softKeysSet = true;
                }
                switch (handleMenuInput()) {
                    case 1:
                        if (TextRenderer.softKeyCommand != 4194344) {
                            return;
                        }
                        break;
                    // In stage 2, up or down flips bit 16384, switching between the two choice
                    // rows; in stage 3 it does nothing.
                    case 2:
                        if (coinStage == 2) {
                            Settings.flags ^= 0x4000;
                            repaint = true;
                            return;
                        }
                        return;
                    case 4:
                        break;
                    default:
                        return;
                }
                // Bit 16384 set gives side 0, clear gives side 1; stage 3 never sets the bit, so
                // it always gives side 1.
                Settings.startingSide = Settings.isSet(16384) ? 0 : 1;
                changeState(13);
                startHeaderOut();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the background, stage text and coin. The coin strip holds 30-pixel frames, and
     * clipping to a 30-pixel window at screen centre shows one frame: frame 3 has frameX 90, so
     * the strip is drawn at centerX - 105 and pixels 90 to 119 of it show.
     */
    public static final void paintCoinToss(Graphics graphics) {
        int frameX = coinFrame * 30;
        int height = coinImage.getHeight();
        int coinScreenY = slideY(coinY >> 8, fade);
        drawBackground(graphics);
        switch (coinStage) {
            case 0:
                drawItem(graphics, 4, 4194401, 1);
                break;
            // Stage 2 recomputes selected from bit 16384 on every paint, so the bar follows the
            // bit and not the cursor moves made by handleMenuInput.
            case 2:
                selectable = true;
                bullets = false;
                selected = Settings.isSet(16384) ? 1 : 2;
                drawSelection(graphics, false);
                drawItem(graphics, 0, 4194402, 1);
                drawItem(graphics, 1, 4194404, 1);
                drawItem(graphics, 2, 4194403, 1);
                break;
            case 3:
                selected = -1;
                drawItem(graphics, 0, Settings.awayTeam.getName(), 1);
                drawItem(graphics, 1, ResourceLoader.readString(4194405), 1);
                drawItem(graphics, 2, ResourceLoader.readString(4194406), 1);
                break;
            default:
                break;
        }
        graphics.setClip(TextRenderer.centerX - 15, coinScreenY, 30, height);
        graphics.drawImage(coinImage, TextRenderer.centerX - (frameX + 15), coinScreenY, 20);
    }

    public static final void exitCoinToss() {
        coinImage = null;
        EANCAAFB08Midlet.collectGarbage();
    }

    /**
     * Moves the menu area 14 pixels lower and shrinks it to fit a title line, then counts occupied
     * slots among the 35 in playerSlots[0]. The cursor is restored from the values saved when
     * player info was opened.
     */
    public static final void enterSquad() {
        tempBox.set(RaceView.viewport.x, RaceView.viewport.y + 14 + 14, RaceView.viewport.width, RaceView.viewport.height - 24 - 14);
        setupMenu(tempBox, TextRenderer.largeFont, TextRenderer.mediumFont);
        selectable = false;
        bullets = false;
        itemCount = 0;
        // Slots with a negative id are empty and are neither counted nor drawn, so row numbers
        // skip them.
        for (int index = 0; index < 35; index++) {
            if (LeagueData.playerSlots[0][index].id >= 0) {
                itemCount++;
            }
        }
        loading = false;
        repaint = true;
        selected = savedSelection;
        scrollTop = savedScroll;
    }

    /**
     * Fire or soft key 4194384 opens the player under the cursor and remembers the list position.
     * The other soft key returns to options and forgets it. selectedPlayer comes from the last
     * paintSquad, so it matches the row that was drawn highlighted.
     */
    public static final void updateSquad(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194384, 4);
            TextRenderer.addSoftKey(4194328, 2);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand != 4194384) {
                    savedScroll = 0;
                    savedSelection = 0;
                    changeState(6);
                } else {
                    // changeState only starts the fade and does not reset selected or scrollTop,
                    // so the values saved just after it are still the list's.
                    player = LeagueData.playerSlots[0][selectedPlayer];
                    changeState(19);
                    savedSelection = selected;
                    savedScroll = scrollTop;
                }
                startHeaderIn();
                break;
            case 2:
            case 3:
                repaint = true;
                return;
            case 4:
                player = LeagueData.playerSlots[0][selectedPlayer];
                changeState(19);
                savedSelection = selected;
                savedScroll = scrollTop;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the home team name as a title, then one row per occupied slot with the position name
     * on the left and the player name on the right. While drawing, it records the slot index of
     * the cursor row in selectedPlayer.
     */
    public static final void paintSquad(Graphics graphics) {
        drawBackground(graphics);
        tempBox.set(menuBoxes[1].x, slideY(menuBoxes[1].y + 10, fade) + menuOffsetY, menuBoxes[1].width, menuBoxes[1].height);
        TextRenderer.drawText(graphics, menuTitleFont, 16777215, CharData.chars, LeagueData.players[Settings.homeIndex].nameOffset, LeagueData.players[Settings.homeIndex].nameLength, tempBox, 3);
        int row = 0;
        for (int index = 0; index < 35; index++) {
            if (LeagueData.playerSlots[0][index].id >= 0) {
                drawItem(graphics, row, LeagueData.positionNames[LeagueData.playerSlots[0][index].group], 4);
                drawItem(graphics, row, LeagueData.playerSlots[0][index].getName(), 8);
                if (row == selected) {
                    selectedPlayer = index;
                }
                row++;
            }
        }
    }

    /**
     * Restores the standard menu layout used by loadResources, because enterSquad moved it.
     */
    public static final void exitSquad() {
        tempBox.set(RaceView.viewport.x, RaceView.viewport.y + 14, RaceView.viewport.width, RaceView.viewport.height - 32);
        setupMenu(tempBox, TextRenderer.largeFont, TextRenderer.mediumFont);
    }

    /**
     * Shows one page of five standings with win and loss columns. Columns are built once, each as
     * wide as "99" plus 2 pixels, placed right to left from the text column's right edge, so
     * column 0 is rightmost; their top is one row below the first text row.
     */
    public static final void enterStandings() {
        selectable = true;
        bullets = false;
        selected = -1;
        itemCount = 6;
        standingsPage = 0;
        if (standingsColumns == null) {
            standingsColumns = new Bounds[4];
            int columnWidth = menuFont.stringWidth("99".toCharArray(), 0, 2) + 2;
            int right = menuBoxes[4].right;
            int rowHeight = menuBoxes[4].height;
            int top = menuBoxes[4].y + rowHeight;
            for (int column = 0; column < 4; column++) {
                standingsColumns[column] = new Bounds();
                standingsColumns[column].set(right - columnWidth - columnWidth * column, top, columnWidth, rowHeight);
            }
        }
        loading = false;
        repaint = true;
    }

    /**
     * The back soft key goes to an outcome screen when bit 32 is set (which one depends on the two
     * LeagueData checks) and to the fixture otherwise. Left and right turn pages 0 to 4 with
     * wrap-around; up and down only keep the cursor at -1.
     */
    public static final void updateStandings(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194313, 4);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (Settings.isSet(32)) {
                    if (LeagueData.isDisabled()) {
                        showOutcome(4194367);
                        return;
                    }
                    if (LeagueData.isLocked()) {
                        showOutcome(4194369);
                        return;
                    }
                    showOutcome(4194483);
                    return;
                }
                changeState(14);
                break;
            case 2:
                selected = -1;
                return;
            case 3:
                if ((TextRenderer.actionPressedThisFrame & 0x2000) != 0) {
                    standingsPage++;
                } else {
                    standingsPage--;
                }
                // Wraps in both directions: page 0 left gives 4, page 4 right gives 0. The case
                // then falls through to the repaint.
                if (standingsPage < 0) {
                    standingsPage += 5;
                }
                if (standingsPage > 4) {
                    standingsPage -= 5;
                }
            case 4:
                repaint = true;
                return;
            default:
                break;
        }
    }

    /**
     * Draws a header row, then five teams for the current page: their indices come from element 0
     * of each row that collectCandidates returns for ranks first to last. Each row shows "#rank
     * name" and the team's wins and losses, right-aligned in columns 1 and 0 moved 10 pixels
     * right. Page 2 shows ranks 11 to 15.
     */
    public static final void paintStandings(Graphics graphics) {
        int[] pageTeams = new int[5];
        drawBackground(graphics);
        drawItem(graphics, 0, ResourceLoader.readString(4194383), 4);
        drawOptionArrows(graphics, 0);
        drawItem(graphics, 0, ResourceLoader.readString(4194362) + Settings.homeStreak, 8);
        int first = standingsPage * 5;
        int last = first + 5 - 1;
        byte[][] standings = LeagueData.collectCandidates(first, last);
        for (int index = 0; index < 5; index++) {
            pageTeams[index] = standings[index][0];
        }
        // standingsColumns[3] serves as a scratch box, set before each number or header letter.
        standingsColumns[3].set(standingsColumns[1].x + 10, slideY(standingsColumns[1].y, fade), standingsColumns[3].width, standingsColumns[3].height);
        TextRenderer.drawString(graphics, menuFont, 16777215, "W", standingsColumns[3], 3);
        standingsColumns[3].set(standingsColumns[0].x + 10, slideY(standingsColumns[0].y, fade), standingsColumns[3].width, standingsColumns[3].height);
        TextRenderer.drawString(graphics, menuFont, 16777215, "L", standingsColumns[3], 3);
        // The name column is moved 10 pixels left for this paint and moved back at the end. The
        // two moves must stay paired, since every screen shares menuBoxes[4].
        menuBoxes[4].move(-10, 0, false);
        for (int index = 0; index < 5; index++) {
            CharData team = LeagueData.players[pageTeams[index]];
            String name = new String(CharData.chars, team.nameOffset, team.nameLength);
            drawItem(graphics, 2 + index, "#" + (first + index + 1) + " " + name, 4);
            standingsColumns[3].set(standingsColumns[1].x + 10, slideY(standingsColumns[1].y + (index + 1) * standingsColumns[1].height, fade), standingsColumns[3].width, standingsColumns[3].height);
            TextRenderer.drawString(graphics, menuFont, 16777215, Integer.toString(team.wins), standingsColumns[3], 3);
            standingsColumns[3].set(standingsColumns[0].x + 10, slideY(standingsColumns[0].y + (index + 1) * standingsColumns[0].height, fade), standingsColumns[3].width, standingsColumns[3].height);
            TextRenderer.drawString(graphics, menuFont, 16777215, Integer.toString(team.losses), standingsColumns[3], 3);
        }
        menuBoxes[4].move(10, 0, false);
    }

    /**
     * Builds up to three ratings for the player selected on the squad screen. Each position group
     * has its own label set and weighted sums of the player's eight ratings; the sums are kept ten
     * times too large and then rounded.
     */
    public static final void enterPlayerInfo() {
        selectable = true;
        bullets = false;
        itemCount = 6;
        // Each position group shows its own weighted ratings.
        switch (player.group) {
            case 0:
                currentLabels = attributeLabels[0];
                attributeValues[0] = player.rating1 * 10;
                attributeValues[1] = (player.rating2 + player.rating3) * 50 / 10;
                attributeValues[2] = (player.rating4 + player.rating5) * 50 / 10;
                break;
            case 1:
            case 2:
                currentLabels = attributeLabels[1];
                attributeValues[0] = (player.rating2 + player.rating3) * 50 / 10;
                attributeValues[1] = (player.rating6 * 66 + player.rating7 * 34) / 10;
                break;
            case 3:
            case 4:
            case 18:
            case 19:
                currentLabels = attributeLabels[2];
                attributeValues[0] = (player.rating2 * 40 + player.rating3 * 20 + player.rating8 * 40) / 10;
                attributeValues[1] = (player.rating6 * 20 + player.rating7 * 80) / 10;
                break;
            case 5:
            case 6:
            case 7:
                currentLabels = attributeLabels[3];
                attributeValues[0] = player.rating1 * 10;
                attributeValues[1] = player.rating3 * 10;
                attributeValues[2] = (player.rating7 + player.rating6) * 50 / 10;
                break;
            case 8:
            case 9:
                currentLabels = attributeLabels[4];
                attributeValues[0] = player.rating1 * 10;
                attributeValues[1] = (player.rating2 * 33 + player.rating3 * 34 + player.rating7 * 33) / 10;
                attributeValues[2] = (player.rating4 * 80 + player.rating6 * 20) / 10;
                break;
            case 10:
            case 11:
            case 12:
                currentLabels = attributeLabels[5];
                attributeValues[0] = (player.rating2 * 20 + player.rating3 * 30 + player.rating4 * 30 + player.rating7 * 20) / 10;
                attributeValues[1] = ((player.rating5 + player.rating8) * 40 + player.rating7 * 20) / 10;
                break;
            case 13:
            case 14:
            case 15:
                currentLabels = attributeLabels[6];
                attributeValues[0] = player.rating1 * 10;
                attributeValues[1] = ((player.rating2 + player.rating7) * 20 + (player.rating3 + player.rating4) * 30) / 10;
                attributeValues[2] = (player.rating5 * 50 + player.rating8 * 50) / 10;
                break;
            case 16:
            case 17:
                currentLabels = attributeLabels[7];
                attributeValues[0] = player.rating8 * 10;
                attributeValues[1] = player.rating7 * 10;
                attributeValues[2] = player.rating6 * 10;
                break;
            default:
                break;
        }
        // Rounds half up while dividing by 10: group 0 with rating2 6 and rating3 8 gives 14 × 50
        // / 10 = 70, then (70 + 5) / 10 = 7; a sum of 65 would give 7 and 64 would give 6.
        attributeValues[0] = (attributeValues[0] + 5) / 10;
        attributeValues[1] = (attributeValues[1] + 5) / 10;
        attributeValues[2] = (attributeValues[2] + 5) / 10;
        loading = false;
        repaint = true;
    }

    /**
     * Any soft key returns to the squad list, which restores the saved cursor.
     */
    public static final void updatePlayerInfo(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194313, 4);
            softKeysSet = true;
        }
        if (handleMenuInput() == 1) {
            changeState(11);
        }
    }

    public static final void paintPlayerInfo(Graphics graphics) {
        drawBackground(graphics);
        drawItem(graphics, 1, player.getName(), 4);
        drawItem(graphics, 1, LeagueData.positionNames[player.group], 8);
        for (int index = 0; index < 3; index++) {
            // Rows whose label is 0 are skipped, so two-rating groups show rows 3 and 4 only.
            if (currentLabels[index] != 0) {
                drawItem(graphics, 3 + index, currentLabels[index], 4);
                drawItem(graphics, 3 + index, Integer.toString(attributeValues[index]), 8);
            }
        }
    }

    /**
     * Loads the logo; loading stays true until the first updateLogo.
     */
    public static final void enterLogo() {
        selectable = false;
        itemCount = 1;
        logoImage = ResourceLoader.loadImage(47);
    }

    /**
     * The first update only clears loading; from then on the screen leaves after 3000 ms or on any
     * key.
     */
    public static final void updateLogo(long delta) {
        if (loading) {
            loading = false;
        } else if (stateTime > 3000 || TextRenderer.anyPressed) {
            changeState(2);
        }
        repaint = true;
    }

    public static final void paintLogo(Graphics graphics) {
        TextRenderer.fillClip(graphics, 16777215);
        // Centres the logo on a filled screen with anchor 20 (TOP | LEFT) after subtracting half
        // its size.
        graphics.drawImage(logoImage, TextRenderer.centerX - (logoImage.getWidth() >> 1), TextRenderer.centerY - (logoImage.getHeight() >> 1), 20);
        repaint = false;
    }

    public static final void enterTitle() {
        selectable = false;
        itemCount = 1;
        screenImage = ResourceLoader.loadImage(55);
        loading = false;
        repaint = true;
    }

    /**
     * While the title waits it draws one random number per update, so the random sequence in later
     * play depends on how long the title was shown.
     */
    public static final void updateTitle(long delta) {
        if (stateTime <= 3000 && !TextRenderer.anyPressed) {
            BattleEngine.nextPositiveRandom();
            return;
        }
        changeState(3);
    }

    public static final void paintTitle(Graphics graphics) {
        graphics.drawImage(screenImage, 0, 0, 20);
        repaint = false;
    }

    /**
     * Frees the title image before loading the menu images, so the two are not held at once.
     */
    public static final void exitTitle() {
        screenImage = null;
        EANCAAFB08Midlet.collectGarbage();
        loadMenuImages();
    }

    /**
     * Replaces the footer with the shared placeholder image and collects before loading the
     * kickoff image. drawBackground still draws a footer, now the placeholder.
     */
    public static final void enterKickoff() {
        selectable = false;
        itemCount = 1;
        footerImage = ResourceLoader.placeholderImage;
        EANCAAFB08Midlet.collectGarbage();
        screenImage = ResourceLoader.loadImage(54);
        loading = false;
        repaint = true;
        pageReset = true;
    }

    /**
     * Goes to the match after six updates; these include updates made during the fade-in.
     */
    public static final void updateKickoff(long delta) {
        if (stateFrames > 5) {
            changeState(4);
        }
    }

    /**
     * pageReset stays true until the header has finished sliding in.
     */
    public static final void paintKickoff(Graphics graphics) {
        drawBackground(graphics);
        graphics.drawImage(screenImage, 0, 0, 20);
        if (headerPhase == 3) {
            pageReset = false;
        }
    }

    /**
     * Stores the text id before changeState, because enterOutcome picks its image and text from
     * it.
     */
    public static final void showOutcome(int textId) {
        outcomeText = textId;
        changeState(15);
    }

    /**
     * Picks a picture by outcome id and lays out the text. For 4194483 and 4194364, the text is
     * built as the resource text plus " #side.", a blank line, and a second label with the other
     * rank, team name and win-loss record.
     */
    public static final void enterOutcome() {
        selectable = false;
        itemCount = 1;
        switch (outcomeText) {
            case 4194363:
            case 4194364:
            case 4194482:
                screenImage = ResourceLoader.loadImage(44);
                break;
            case 4194367:
            case 4194369:
            case 4194483:
                screenImage = ResourceLoader.loadImage(45);
                break;
            case 4194481:
                screenImage = ResourceLoader.loadImage(46);
                break;
            default:
                break;
        }
        tempBox.set(10, 40, TextRenderer.screenBounds.width - 20, TextRenderer.screenBounds.height - 20);
        if (outcomeText != 4194483 && outcomeText != 4194364) {
            TextRenderer.layoutTextResource(outcomeText, menuFont, tempBox, 65);
        } else {
            ResourceLoader.selectEntry(outcomeText);
            String heading = new String(ResourceLoader.textBuffer, ResourceLoader.textOffset, ResourceLoader.textLength)
                    .concat(" #" + Settings.matchupSide + ".");
            ResourceLoader.selectEntry(4194484);
            String otherLabel = new String(ResourceLoader.textBuffer, ResourceLoader.textOffset, ResourceLoader.textLength);
            int position;
            // Side 1 gives position 1 and any other side gives 2; position ^ 3 turns 1 into 2 and
            // 2 into 1, so the message names the other rank.
            int teamIndex = LeagueData.findMatchup(position = Settings.matchupSide == 1 ? 1 : 2, Settings.playCount - 1);
            CharData team = LeagueData.players[teamIndex];
            String teamName = new String(CharData.chars, team.nameOffset, team.nameLength);
            String message = heading.concat("\n \n" + otherLabel + " #" + (position ^ 3) + " " + teamName
                    + " (" + team.wins + "-" + team.losses + ").");
            // The built message is copied into ResourceLoader.charBuffer, and the text fields are
            // pointed at it so later reads see this message and not the resource.
            message.getChars(0, message.length(), ResourceLoader.charBuffer, 0);
            ResourceLoader.textBuffer = ResourceLoader.charBuffer;
            ResourceLoader.textOffset = 0;
            ResourceLoader.textLength = message.length();
            TextRenderer.layoutText(ResourceLoader.charBuffer, ResourceLoader.textOffset, ResourceLoader.textLength, menuFont, tempBox, 65);
        }
        loading = false;
        repaint = true;
    }

    /**
     * The back soft key decides by outcome id: the first group resets drive state, clears bits
     * 98304, saves and goes to the main menu; the second sets stageState to 5 and goes to the
     * fixture.
     */
    public static final void updateOutcome(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194313, 4);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand == 4194313) {
                    switch (outcomeText) {
                        case 4194363:
                        case 4194364:
                        case 4194481:
                        case 4194482:
                            LeagueData.resetDriveState();
                            Settings.setFlag(98304, false);
                            Settings.saveLeague();
                            changeState(3);
                            return;
                        case 4194367:
                        case 4194369:
                        case 4194483:
                            Settings.stageState = 5;
                            changeState(14);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                repaint = true;
                return;
            default:
                break;
        }
    }

    public static final void paintOutcome(Graphics graphics) {
        drawBackground(graphics);
        TextRenderer.drawTextBox(graphics, 16777215, 17, false);
    }

    public static final void exitOutcome() {
        screenImage = null;
        EANCAAFB08Midlet.collectGarbage();
    }

    /**
     * Starts a WorkerThread with argument 2 while loading stays true. updateMatch and paintMatch
     * do nothing until loading is cleared, which loadMatch does as its last step.
     */
    public static final void enterMatch() {
        loading = true;
        repaint = false;
        matchReleased = false;
        newMatch = false;
        new WorkerThread(2, 200);
    }

    /**
     * Once loaded, it runs one game step with the current wall-clock time and, when the game has
     * finished, routes by stageState. The soft key 4194407 stops the timers, sets bit 1, saves
     * progress and returns to the main menu.
     */
    public static final void updateMatch(long delta) {
        if (!loading) {
            matchStarted = true;
            if (!softKeysSet) {
                TextRenderer.addSoftKey(4194407, 2);
                softKeysSet = true;
            }
            FootballGame.update(System.currentTimeMillis());
            if (FootballGame.gameFinished) {
                // 0 goes to the main menu, 1 or 3 to standings, 5 to the fixture, and 2, 4 and 7
                // to outcome screens. Any other value changes nothing, so the check repeats on
                // each update.
                switch (Settings.stageState) {
                    case 0:
                        changeState(3);
                        break;
                    case 1:
                    case 3:
                        changeState(16);
                        break;
                    case 2:
                        showOutcome(4194364);
                        break;
                    case 4:
                        showOutcome(4194482);
                        break;
                    case 5:
                        changeState(14);
                        break;
                    case 7:
                        showOutcome(4194481);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (TextRenderer.softKeyTriggered && TextRenderer.softKeyCommand == 4194407) {
                BattleEngine.timerRunning = false;
                BattleEngine.timerActive = false;
                Settings.setFlag(1, true);
                Settings.saveProgress();
                newMatch = false;
                changeState(3);
            }
        }
    }

    public static final void paintMatch(Graphics graphics) {
        if (!loading) {
            FootballGame.render(graphics);
        }
    }

    /**
     * Releases the match sprites, frames, audio, tile strip, shot controller and unit slots, then
     * asks for a collection.
     */
    public static final void unloadMatch() {
        SpriteManager.release();
        FrameTable.clearImages();
        Audio.release();
        RaceView.tileStrip = null;
        ShotController.release();
        BattleEngine.clearUnitSlots();
        EANCAAFB08Midlet.collectGarbage();
    }

    /**
     * Frees the match and, when bit 1 is clear, also clears bit 65536 and resets and saves
     * progress and league. Bit 1 is set by updateMatch when the player quits through the soft key,
     * so only that exit keeps the progress. It then restores the menu images and header.
     */
    public static final void exitMatch() {
        unloadMatch();
        if (!Settings.isSet(1)) {
            Settings.setFlag(65536, false);
            Settings.resetProgress();
            Settings.saveProgress();
            Settings.saveLeague();
        }
        if (newMatch) {
            Settings.saveProgress();
            newMatch = false;
        }
        loadMenuImages();
        startHeaderIn();
        matchReleased = true;
    }

    /**
     * Loads a match on the worker thread. Menu images are freed first, then the battle state and
     * the game are set up, bit 65536 is set, and the league and progress are saved. Between steps
     * it returns early when shouldStop reports a stop, and any exception also ends it; in both
     * cases loading stays true.
     */
    public static final void loadMatch() {
        try {
            releaseMenuImages();
            if (WorkerThread.shouldStop()) {
                return;
            }
            BattleEngine.resetBattleState();
            if (WorkerThread.shouldStop()) {
                return;
            }
            if (WorkerThread.shouldStop()) {
                return;
            }
            FootballGame.initialize();
            if (WorkerThread.shouldStop()) {
                return;
            }
            Settings.setFlag(65536, true);
            if (WorkerThread.shouldStop()) {
                return;
            }
            Settings.saveLeague();
            Settings.resetProgress();
            Settings.saveProgress();
            if (WorkerThread.shouldStop()) {
                return;
            }
            // Cleared only after every step has finished, so updateMatch never runs on a partly
            // built match.
            loading = false;
            repaint = true;
            newMatch = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Also masks modeOption and difficulty to 0 or 1, because paintTeamSelect adds them to text
     * ids that have only two values each.
     */
    public static final void enterTeamSelect() {
        selectable = true;
        bullets = false;
        teamSelectMenu = teamSelectItems;
        itemCount = teamSelectMenu.length;
        loading = false;
        repaint = true;
        Settings.modeOption &= 1;
        Settings.difficulty &= 1;
    }

    // Steps both team indices, wrapping around, and keeps them apart when the mode needs two teams.
    public static final void cycleTeams(int homeStep, int awayStep) {
        // With 12 teams, home index 11 stepped by 1 wraps to 0 and index 0 stepped by -1 wraps to
        // 11. The loop repeats the whole step while both indices match and phase is 0.
        do {
            Settings.homeIndex += homeStep;
            if (Settings.homeIndex == LeagueData.players.length) {
                Settings.homeIndex = 0;
            } else if (Settings.homeIndex < 0) {
                Settings.homeIndex = LeagueData.players.length - 1;
            }
            Settings.awayIndex += awayStep;
            if (Settings.awayIndex == LeagueData.players.length) {
                Settings.awayIndex = 0;
            } else if (Settings.awayIndex < 0) {
                Settings.awayIndex = LeagueData.players.length - 1;
            }
        } while (Settings.homeIndex == Settings.awayIndex && Settings.phase == 0);
    }

    /**
     * Edits the match setup: up and down skip disabled rows, left and right change the value of
     * the selected row, and fire or soft key 4194314 starts. The other soft key clears the away
     * team and returns to the main menu.
     */
    public static final void updateTeamSelect(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194314, 4);
            TextRenderer.addSoftKey(4194328, 2);
            softKeysSet = true;
        }
        int previous = selected;
        switch (handleMenuInput()) {
            case 0:
                return;
            case 1:
                if (TextRenderer.softKeyCommand == 4194314) {
                    LeagueData.prepareTurn();
                    // 0x201c keeps only bits 4, 8, 16 and 0x2000 of Settings.flags; bit 32768 is
                    // then set again when phase is above 0.
                    Settings.flags &= 0x201c;
                    if (Settings.phase > 0) {
                        Settings.setFlag(32768, true);
                    }
                    changeState(14);
                    return;
                }
                Settings.setTeams(Settings.homeIndex, -1);
                changeState(3);
                return;
            case 2:
                // Row 3 is always skipped, and row 1 too when phase is not 0. The cursor moves one
                // more row in the same direction: from row 2 down lands on 4, and from row 2 up
                // with phase 1 lands on 0.
                if (3 == selected || 1 == selected && Settings.phase != 0) {
                    selected += previous < selected ? 1 : -1;
                }
                repaint = true;
                return;
            case 3:
                if ((TextRenderer.actionPressedThisFrame & 0x2000) != 0) {
                    switch (teamSelectMenu[selected]) {
                        case 4194356:
                            cycleTeams(1, 0);
                            break;
                        case 4194357:
                            cycleTeams(0, 1);
                            break;
                        case 4194358:
                            // Phase cycles 0, 1, 2, 0. Coming back to 0 makes the teams distinct
                            // again, and phases 1 and 2 set modeOption to 0 and 1.
                            if (++Settings.phase > 2) {
                                Settings.phase = 0;
                                if (Settings.homeIndex == Settings.awayIndex) {
                                    cycleTeams(0, 1);
                                }
                            }
                            switch (Settings.phase) {
                                case 1:
                                    Settings.modeOption = 0;
                                    repaint = true;
                                    return;
                                case 2:
                                    Settings.modeOption = 1;
                                    repaint = true;
                                    return;
                                default:
                                    repaint = true;
                                    return;
                            }
                        case 4194360:
                            Settings.difficulty ^= 1;
                            break;
                        default:
                            break;
                    }
                    repaint = true;
                    return;
                }
                switch (teamSelectMenu[selected]) {
                    case 4194356:
                        cycleTeams(-1, 0);
                        break;
                    case 4194357:
                        cycleTeams(0, -1);
                        break;
                    case 4194358:
                        // Going left, phase cycles 2, 1, 0; landing on 0 also makes the teams
                        // distinct.
                        if (--Settings.phase < 0) {
                            Settings.phase = 2;
                        } else if (Settings.phase == 0 && Settings.homeIndex == Settings.awayIndex) {
                            cycleTeams(0, 1);
                        }
                        switch (Settings.phase) {
                            case 1:
                                Settings.modeOption = 0;
                                repaint = true;
                                return;
                            case 2:
                                Settings.modeOption = 1;
                                repaint = true;
                                return;
                            default:
                                repaint = true;
                                return;
                        }
                    case 4194360:
                        Settings.difficulty ^= 1;
                        break;
                    default:
                        break;
                }
                repaint = true;
                return;
            case 4:
                LeagueData.prepareTurn();
                Settings.flags &= 0x201c;
                if (Settings.phase > 0) {
                    Settings.setFlag(32768, true);
                }
                changeState(14);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the five setup rows: home team, then the away team or a placeholder, phase, a
     * placeholder or the mode, and difficulty. Text ids are offset by phase, modeOption and
     * difficulty. Option arrows mark only the rows that left and right can change.
     */
    public static final void paintTeamSelect(Graphics graphics) {
        drawMenu(graphics, teamSelectMenu, 0, -1, teamSelectMenu.length, false);
        drawItem(graphics, 0, CharData.chars, LeagueData.players[Settings.homeIndex].nameOffset, LeagueData.players[Settings.homeIndex].nameLength, 8);
        drawOptionArrows(graphics, 0);
        drawOptionArrows(graphics, 2);
        if (Settings.phase == 0) {
            drawItem(graphics, 1, CharData.chars, LeagueData.players[Settings.awayIndex].nameOffset, LeagueData.players[Settings.awayIndex].nameLength, 8);
            drawItem(graphics, 3, 4194352, 8);
            drawOptionArrows(graphics, 1);
        } else {
            drawItem(graphics, 1, 4194352, 8);
            drawItem(graphics, 3, 4194350 + Settings.modeOption, 8);
        }
        drawItem(graphics, 2, 4194345 + Settings.phase, 8);
        drawItem(graphics, 4, 4194348 + Settings.difficulty, 8);
        drawOptionArrows(graphics, 4);
    }

    /**
     * Lays out the static More Games text in a box inset 10 pixels, like the prompt screen.
     */
    public static final void enterMoreGames() {
        tempBox.set(10, 10, TextRenderer.screenBounds.width - 20, TextRenderer.screenBounds.height - 20);
        TextRenderer.layoutTextResource(4194486, menuFont, tempBox, 3);
        returnState = 3;
        pageReset = true;
        loading = false;
        repaint = true;
    }

    /**
     * Only the soft key 4194328 leaves, returning to the main menu.
     */
    public static final void updateMoreGames(long delta) {
        if (!softKeysSet) {
            TextRenderer.addSoftKey(4194328, 2);
            softKeysSet = true;
        }
        switch (handleMenuInput()) {
            case 1:
                if (TextRenderer.softKeyCommand == 4194328) {
                    changeState(3);
                }
                break;
            default:
                break;
        }
    }

    public static final void paintMoreGames(Graphics graphics) {
        repaint = false;
        // As in paintPrompt, the background is drawn once and the text box over it on each paint.
        if (stateFrames == 2) {
            drawBackground(graphics);
        }
        TextRenderer.drawTextBox(graphics, 16777215, 17, pageReset);
        pageReset = false;
    }

    /**
     * True for 0 to 15 only.
     */
    public static final boolean isValidIndex(int value) {
        if (value < 16 && value >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Int arithmetic, so the result wraps once it passes Integer.MAX_VALUE; for example dx 46341
     * alone already overflows.
     */
    public static final int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    // Integer square root from a lookup table, scaling the argument into the table's range.
    public static final int sqrt(int value) {
        // Each branch shifts value right by an even count 2k, chosen so the index fits the table,
        // and shifts the table entry by k to undo it. The 16384 to 65535 branch uses the entry as
        // it is. For example 1,000,000 uses index 1000000 >> 12 = 244 and returns sqrtTable[244]
        // << 2.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 262144) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 1024) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        // Negative input gives -1.
        return -1;
    }

    // Maps a vector to one of the directions in the table by quadrant and steepness.
    public static final int directionOf(int dx, int dy, boolean diagonalOnly) {
        int absX = dx;
        if (dx < 0) {
            absX = -absX;
        }
        int absY = dy;
        if (dy < 0) {
            absY = -absY;
        }
        // Quadrants run 0 for dx >= 0 and dy <= 0, 1 for dx >= 0 and dy > 0, 2 for dx < 0 and dy >
        // 0, and 3 for dx < 0 and dy <= 0.
        int quadrant = 0;
        if (dy > 0) {
            quadrant++;
        }
        if (dx < 0) {
            quadrant = 3 - quadrant;
        }
        int sector;
        // Sector 0 is a shallow vector (|dx| more than twice |dy|) and sector 2 a steep one (|dx|
        // at most half |dy|), which diagonalOnly folds into 1. For example dx -2, dy 9 is quadrant
        // 2, sector 2, entry 8, and dx 10, dy 3 is entry 0.
        if (absX > 2 * absY) {
            sector = 0;
        } else if (absX <= absY / 2 && !diagonalOnly) {
            sector = 2;
        } else {
            sector = 1;
        }
        return directionTable[quadrant * 3 + sector];
    }

    /**
     * Builds all 42 sprite images. Tinted sets are made by reading a 256-byte palette and calling
     * loadTinted three times with different offsets; plain images come from loadImage; and slots
     * 21 to 38 are framed icons drawn here. Collections between loads keep the peak memory down.
     */
    public static final void loadSprites() {
        images = new Image[42];
        byte[] palette = new byte[256];
        int index = 0;
        ResourceLoader.readResource(8, palette, 0, 0, 0);
        images[0] = ResourceLoader.loadTinted(9, palette, 0);
        images[1] = ResourceLoader.loadTinted(9, palette, 48);
        images[2] = ResourceLoader.loadTinted(9, palette, 96);
        EANCAAFB08Midlet.collectGarbage();
        images[3] = ResourceLoader.loadImage(28);
        EANCAAFB08Midlet.collectGarbage();
        images[4] = ResourceLoader.loadImage(27);
        EANCAAFB08Midlet.collectGarbage();
        images[5] = ResourceLoader.loadImage(25);
        EANCAAFB08Midlet.collectGarbage();
        images[6] = ResourceLoader.loadImage(26);
        EANCAAFB08Midlet.collectGarbage();
        ResourceLoader.readResource(10, palette, 0, 0, 0);
        EANCAAFB08Midlet.collectGarbage();
        images[7] = ResourceLoader.loadTinted(13, palette, 0);
        images[8] = ResourceLoader.loadTinted(13, palette, 12);
        images[9] = ResourceLoader.loadTinted(13, palette, 24);
        EANCAAFB08Midlet.collectGarbage();
        ResourceLoader.readResource(10, palette, 0, 0, 0);
        EANCAAFB08Midlet.collectGarbage();
        images[39] = ResourceLoader.loadTinted(11, palette, 0);
        images[40] = ResourceLoader.loadTinted(11, palette, 12);
        images[41] = ResourceLoader.loadTinted(11, palette, 24);
        EANCAAFB08Midlet.collectGarbage();
        ResourceLoader.readResource(14, palette, 0, 0, 0);
        EANCAAFB08Midlet.collectGarbage();
        images[10] = ResourceLoader.loadTinted(17, palette, 0);
        images[11] = ResourceLoader.loadTinted(17, palette, 15);
        images[12] = ResourceLoader.loadTinted(17, palette, 30);
        EANCAAFB08Midlet.collectGarbage();
        images[13] = ResourceLoader.loadTinted(16, palette, 0);
        images[14] = ResourceLoader.loadTinted(16, palette, 15);
        images[15] = ResourceLoader.loadTinted(16, palette, 30);
        images[16] = ResourceLoader.loadImage(19);
        EANCAAFB08Midlet.collectGarbage();
        images[17] = ResourceLoader.loadTinted(15, palette, 0);
        images[18] = ResourceLoader.loadTinted(15, palette, 15);
        images[19] = ResourceLoader.loadTinted(15, palette, 30);
        images[20] = ResourceLoader.loadImage(18);
        EANCAAFB08Midlet.collectGarbage();
        int[] frameColors = {255245, 14214403, 15274020};
        Image strip = ResourceLoader.loadImage(12);
        // A mutable 11×11 canvas cleared to black; each icon is drawn on it and then copied.
        Image icon = Image.createImage(11, 11);
        Graphics graphics = icon.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 11, 11);
        // Builds framed icons: each strip cell is drawn inside a frame of each colour.
        for (int color = 0; color < 3; color++) {
            graphics.setColor(frameColors[color]);
            // The frame outline covers pixels 1 to 9; filling 2 to 8 with black after each cell
            // keeps the outline and clears the inside for the next cell.
            graphics.drawRect(1, 1, 8, 8);
            for (int cell = 0; cell < 6; cell++) {
                graphics.setClip(3, 3, 5, 5);
                // The clip is a 5×5 window at (3,3), and shifting the strip left by cell × 5 moves
                // that cell into it.
                graphics.drawImage(strip, 3 - cell * 5, 3, 20);
                // Image.createImage(Image) makes an immutable copy, so later drawing on the canvas
                // does not change stored icons. Icons are grouped by cell: cell 2 in colour 1 goes
                // to images[28].
                images[21 + (cell * 3 + color)] = Image.createImage(icon);
                graphics.setClip(0, 0, 11, 11);
                graphics.setColor(0);
                graphics.fillRect(2, 2, 7, 7);
            }
        }
        EANCAAFB08Midlet.collectGarbage();
    }
}
