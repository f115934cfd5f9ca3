/*
 * Runs one match frame by frame. update measures the time since the last call and rebuilds the
 * overlay message when RaceView asks for it. It then calls the handler for
 * BattleEngine.battlePhase: pre-snap play selection (2), the live play (3), resolution (4), the
 * post-play announcement (5) or the end-of-stage summary (6). Handlers never switch phase
 * themselves; they write BattleEngine.pendingPhase, and each one runs its setup block while
 * BattleEngine.turnTicks is 0. During resolution, assignDefenders pairs own units with nearby
 * opponents and assignZones moves the focus unit's teammates onto slot positions from the delta
 * and fallbackSlots tables. showMessage expands text entries and appends them to the target chosen
 * by messageTarget.
 */
import javax.microedition.lcdui.Graphics;

public final class FootballGame {

    /**
     * Timestamps in whatever unit the caller passes to update. A lastTime of 0 means no update has
     * run yet, so the first interval is counted as zero.
     */
    public static long lastTime = 0L;
    public static long thisTime = 0L;
    /**
     * frameCounter and lastCounter both grow by one per update call and are zeroed by reset and
     * again at the end of initialize. Only lastCounter is read here, through getFrameCount, where
     * it times the play phase.
     */
    public static int frameCounter;
    /**
     * Running sum of the intervals measured by update, in the same unit as its timestamps.
     */
    public static int elapsedMs;
    public static int lastCounter;
    /**
     * Once handleGameEnd sets this, every later update call ends in LeagueData.finishMatch, and
     * handleGameEnd stops changing stages.
     */
    public static boolean gameFinished;
    public static boolean buttonDebounce;
    /**
     * Marks that a challenge was spent during the current play, which blocks a second one. It is
     * cleared when handlePlay hands over to phase 4 and in the setup block of handleResolve.
     */
    public static boolean challengeUsed;
    /**
     * Set when a panel is opened for the play. While it is set, a play key starts the panel and
     * handlePlay cannot move to phase 4. Once RaceView.panelSettled turns true, adjustLineMarkers
     * runs and the flag is cleared.
     */
    public static boolean replayPending;
    /**
     * True while a play key (mask 0x10100) is down in handlePlay, or forced true once the frame
     * deadline passes. Together with replayPending being clear, it ends the play phase.
     */
    public static boolean buttonHeld;
    /**
     * Result of BattleEngine.setupFormations. Only bit 0 is read here: it shows the markers in
     * handlePlay when sideIndex is not 1, and in handleResolve when sideIndex is 1.
     */
    public static int setupResult;
    /**
     * Has a different meaning in each phase. In handlePlay it is a getFrameCount value after which
     * the play may end. In handleKickoff it is a turnTicks threshold, where 0 or -1 means no end
     * yet. In handleGameEnd a non-zero value means the last summary page was passed.
     */
    public static int deadline;
    /**
     * Entries picked in pre-snap: primaryPlayer comes from the menu and secondaryPlayer from the
     * opponent pick. Bits 2 and 4 of their width field decide which panel states handlePlay opens.
     */
    public static ItemDef primaryPlayer;
    public static ItemDef secondaryPlayer;
    /**
     * Set on every handlePlay call and cleared on the next handleKickoff call.
     */
    public static boolean playInProgress;
    /**
     * Set by handleGameEnd when a stage other than 0, 1 or 2 ends with unequal scores. It makes
     * handleGameEnd show the winner and then finish, and it makes handleKickoff skip its
     * end-of-stage possession checks.
     */
    public static boolean tiebreakPending;
    /**
     * Limits the winner text to one showing. The next pass through the stage-change block sets
     * gameFinished instead.
     */
    public static boolean winnerShown;
    /**
     * BattleEngine.units holds sixteen units, eight per side: side s owns indices 8*s to 8*s+7,
     * and unit % 8 is the slot used in BattleEngine.slotFlags.
     */
    private static final int MAX_UNITS = 16;
    // Squared distance of every unit to the ball or its carrier.
    public static int distSq[] = new int[MAX_UNITS];
    // opponentCandidates = opponents that may be chased; ownCandidates = own units that may chase them
    public static int opponentCandidates[] = new int[4], ownCandidates[] = new int[4];
    // pairCosts = squared distance of each chaser to each opponent; assignment = opponent column per chaser, 4 for none
    public static int pairCosts[][] = new int[4][5];
    public static int[] assignment = new int[4];
    /**
     * Where showMessage appends its text: 0 is Audio.message, 1 is RaceView.topLine, 2 is
     * RaceView.bottomLine. Any other value drops the text.
     */
    public static byte messageTarget;

    /**
     * Slot offsets for each zone type, seven slots each, in steps of 192 units. assignZones
     * multiplies them by BattleEngine.sideSign() and subtracts them from the focus unit's x and z.
     * With sign 1, type 0 slot 4 {-9, 2} gives x + 1728 and z - 384.
     */
    public static final int[][][] delta = {
        // Type 0
        {
            // 0
            {0, 6},
            // 1
            {-2, 6},
            // 2
            {-5, 5},
            // 3
            {-7, 4},
            // 4
            {-9, 2},
            // 5
            {-9, 0},
            // 6
            {-4, 2}
        },
        // Type 1
        {
            // 0
            {0, 6},
            // 1
            {2, 6},
            // 2
            {5, 5},
            // 3
            {7, 4},
            // 4
            {9, 2},
            // 5
            {9, 0},
            // 6
            {4, 2}
        },
        // Type 2
        {
            // 0
            {-6, 5},
            // 1
            {-4, 3},
            // 2
            {-2, 5},
            // 3
            {0, 3},
            // 4
            {2, 5},
            // 5
            {4, 3},
            // 6
            {6, 5}
        },
        // Type 3
        {
            // 0
            {0, 4},
            // 1
            {-1, 3},
            // 2
            {1, 3},
            // 3
            {-4, 2},
            // 4
            {4, 2},
            // 5
            {-7, 1},
            // 6
            {7, 1}
        },
        // Type 4
        {
            // 0
            {-1, 1},
            // 1
            {1, 1},
            // 2
            {0, 2},
            // 3
            {-4, 0},
            // 4
            {4, 0},
            // 5
            {-3, -2},
            // 6
            {3, -2}
        }
    };
    // For each zone type and slot: the slots to take a unit from when the slot is empty (255 ends the list).
    public static final int[][][] fallbackSlots = {
        // 0
        {
            // 0
            {6, 255, 255, 255},
            // 1
            {6, 2, 255, 255},
            // 2
            {3, 6, 255, 255},
            // 3
            {4, 255, 255, 255},
            // 4
            {5, 255, 255, 255},
            // 5
            {255, 255, 255, 255},
            // 6
            {5, 4, 3, 255}
        },
        // 1
        {
            // 0
            {6, 255, 255, 255},
            // 1
            {6, 2, 255, 255},
            // 2
            {3, 6, 255, 255},
            // 3
            {4, 255, 255, 255},
            // 4
            {5, 255, 255, 255},
            // 5
            {255, 255, 255, 255},
            // 6
            {5, 4, 3, 255}
        },
        // 2
        {
            // 0
            {255, 255, 255, 255},
            // 1
            {0, 255, 255, 255},
            // 2
            {0, 1, 255, 255},
            // 3
            {1, 5, 2, 4},
            // 4
            {6, 5, 255, 255},
            // 5
            {5, 255, 255, 255},
            // 6
            {255, 255, 255, 255}
        },
        // 3
        {
            // 0
            {255, 255, 255, 255},
            // 1
            {3, 0, 255, 255},
            // 2
            {4, 0, 255, 255},
            // 3
            {5, 255, 255, 255},
            // 4
            {6, 255, 255, 255},
            // 5
            {255, 255, 255, 255},
            // 6
            {255, 255, 255, 255}
        },
        // 4
        {
            // 0
            {2, 3, 255, 255},
            // 1
            {2, 4, 255, 255},
            // 2
            {255, 255, 255, 255},
            // 3
            {5, 255, 255, 255},
            // 4
            {6, 255, 255, 255},
            // 5
            {255, 255, 255, 255},
            // 6
            {255, 255, 255, 255}
        }
    };
    /**
     * The unit in each of the seven slots of the current zone formation, with null for an empty
     * slot. It is kept between assignZones calls so an unchanged formation can be topped up
     * without a rebuild.
     */
    public static Unit formationUnits[] = new Unit[7];
    /**
     * Indices of teammates that had no slot yet, packed at the front and padded with -1.
     * assignZones moves an entry into a free slot once that unit's AI reports isIdleReady, and
     * unmarkPlayer adds entries.
     */
    public static int unassignedUnits[] = new int[7];
    /**
     * zoneType is 0 to 4 as set by classifyZone, or 0xff when there is no valid focus unit.
     * zoneFocus is the unit the formation was last rebuilt around. handleKickoff sets both to -1,
     * so the next assignZones call rebuilds.
     */
    public static int zoneType, zoneFocus;

    /**
     * Clears the per-match flags and selections. The timestamps, playInProgress, tiebreakPending
     * and winnerShown keep their values.
     */
    public static final void reset() {
        frameCounter = 0;
        elapsedMs = 0;
        lastCounter = 0;
        gameFinished = false;
        buttonDebounce = false;
        challengeUsed = false;
        replayPending = false;
        buttonHeld = false;
        setupResult = 0;
        deadline = 0;
        primaryPlayer = null;
        secondaryPlayer = null;
    }

    public static final void update(long currentTime) {
        thisTime = currentTime;
        // On the first call lastTime is still 0, so the elapsed time becomes 0 instead of the
        // whole uptime.
        if (lastTime == 0x00000000L) {
            lastTime = currentTime;
        }
        // Elapsed milliseconds since the previous update; lastTime is moved forward right after so
        // each interval is counted once.
        long milliseconds = thisTime - lastTime;
        lastTime = thisTime;
        // elapsedMs accumulates milliseconds, not frames, and wraps if the int overflows.
        elapsedMs += (int) milliseconds;
        // Each phase handler receives this interval, cut to int, as its ticks argument and passes
        // it to BattleEngine.tickTimers.
        int ms = (int) milliseconds;
        frameCounter++;
        lastCounter++;
        // When RaceView.tickOverlay reports true, the overlay text is rebuilt. Audio.message is
        // emptied first because showMessage appends instead of replacing, and messageTarget 0
        // routes the text there.
        if (RaceView.tickOverlay()) {
            Audio.message = "";
            messageTarget = 0;
            int choiceBit = RaceView.overlayFlags & 0x0010;
            // Bit 0x10 of overlayFlags chooses between two texts depending on whether the down is 4
            // (the try); otherwise the text depends on whether the active side has a pending
            // delta.
            if ((choiceBit == 16) && Settings.down != 4) {
                showMessage(4194470);
            } else if ((choiceBit == 16) && Settings.down == 4) {
                showMessage(4194471);
            } else if (BattleEngine.pendingDeltas[Settings.activeSide] == 0) {
                showMessage(4194472);
            } else {
                showMessage(4194473);
            }
            Audio.showMessage(-1);
            RaceView.hideOverlay();
        }
        // Phase 1 only requests phase 2. Phase 0 and unknown values run no handler, although the
        // turn counter below still advances.
        switch (BattleEngine.battlePhase) {
            case 1:
                BattleEngine.pendingPhase = 2;
                break;
            case 2:
                handlePreSnap(ms);
                break;
            case 3:
                handlePlay(ms);
                break;
            case 4:
                handleResolve(ms);
                break;
            case 5:
                handleKickoff(ms);
                break;
            case 6:
                handleGameEnd(ms);
                break;
            case 0:
            default:
                break;

        }
        // Runs after the phase handler on every call, whatever the phase.
        BattleEngine.advanceTurnCounter();
        if (gameFinished) {
            // gameFinished is checked after the handler, so the same call that sets it already
            // reaches finishMatch.
            LeagueData.finishMatch();
        }
    }

    public static final void render(Graphics g) {
        // The scene and sprites are drawn relative to the bottom rectangle. The translate is
        // undone before the text, overlay, menu and scoreboard layers, which paint in screen
        // coordinates afterwards and so sit above the scene.
        g.translate(RaceView.bottomRect.x, RaceView.bottomRect.y);
        // The scene origin passed in is 160 and 360 plus the current camera offsets.
        RaceView.paintScene(g, 160 + RaceView.getOffsetX(), 360 + RaceView.getOffsetY());
        SpriteManager.paint(g);
        g.translate(-RaceView.bottomRect.x, -RaceView.bottomRect.y);
        if (Audio.messageActive) {
            // The clip keeps the message box inside the bottom rectangle.
            RaceView.bottomRect.clip(g);
            TextRenderer.drawTextBox(g, 0xffffff, 17, true);
        }
        if (Audio.summaryOpen) {
            Audio.drawSummary(g);
        }
        if (Audio.textVisible) {
            Audio.drawText(g);
        }
        if (RaceView.overlayBusy) {
            RaceView.paintOverlay(g);
        }
        // The play menu is painted only in pre-snap while the turn is running, and in mode 1 only
        // when the active side is 1.
        if (BattleEngine.battlePhase == 0x0002) {
            if (BattleEngine.turnTicks > 0) {
                if (Settings.gameMode != 0x0001 || (Settings.gameMode == 0x0001 && Settings.activeSide == 1)) {
                    ChoiceMenu.paint(g);
                }
            }
        }
        // The scoreboard is always painted last so it sits above every other layer.
        RaceView.paintScoreboard(g);
        if (RaceView.panelActive) {
            RaceView.paintSlider(g);
        }
    }

    /**
     * Returns lastCounter, a count of update calls, not the millisecond total in elapsedMs.
     */
    public static final int getFrameCount() {
        return lastCounter;
    }

    /**
     * Loads everything in a fixed order and returns false as soon as BattleEngine.startBattle or
     * one unit's spawn fails, leaving the later steps undone. collectGarbage is called between the
     * steps.
     */
    public static final boolean initialize() {
        reset();
        SpriteManager.release();
        // tempBox is sized to the bottom rectangle at origin 0,0, which matches the translated
        // coordinates render uses for sprites.
        GameLoop.tempBox.set(0, 0, RaceView.bottomRect.width, RaceView.bottomRect.height);
        SpriteManager.initialize(GameLoop.tempBox, 200, false);
        EANCAAFB08Midlet.collectGarbage();
        if (!BattleEngine.startBattle()) {
            return false;
        }
        EANCAAFB08Midlet.collectGarbage();
        RaceView.resetCamera();
        RaceView.loadImages();
        RaceView.setPanelState(0, true);
        RaceView.initOverlay();
        FrameTable.loadImageData();
        FrameTable.preloadLayer(0x00);
        EANCAAFB08Midlet.collectGarbage();
        ShotController.init();
        EANCAAFB08Midlet.collectGarbage();
        Audio.initScreen();
        EANCAAFB08Midlet.collectGarbage();
        // Each of the 16 units spawns with its own index, and the first failure aborts the whole
        // initialization.
        for (short i = 0; i < MAX_UNITS; i++) {
            if (!BattleEngine.units[i].spawn(i)) {
                return false;
            }
        }
        EANCAAFB08Midlet.collectGarbage();
        ChoiceMenu.init(39);
        EANCAAFB08Midlet.collectGarbage();
        FrameTable.preloadLayer(0x01);
        EANCAAFB08Midlet.collectGarbage();
        frameCounter = 0;
        elapsedMs = 0;
        lastCounter = 0;
        return true;
    }

    public static final void handlePreSnap(int ticks) {
        // Keys are handled only after the setup call, once turnTicks is above 0.
        if (TextRenderer.anyPressed) {
            if (BattleEngine.turnTicks > 0) {
                // Key 0x800 spends one of Settings.challenges when one is left, none was used this
                // play and the mode is not 1. It resets the phase and round timers, hides the
                // panel and shows a message. Any other key goes to the play menu.
                if ((TextRenderer.keysDown & 0x800) != 0x00 && !challengeUsed
                        && Settings.challenges != 0 && Settings.gameMode != 0x0001) {
                    Settings.challenges--;
                    challengeUsed = true;
                    BattleEngine.resetPhaseTimer();
                    BattleEngine.roundTimerUp();
                    RaceView.panelActive = false;
                    replayPending = false;
                    Audio.message = (ResourceLoader.readString(4194437));
                    Audio.showMessage(60);
                    RaceView.buildLabels();
                } else {
                    ChoiceMenu.keyPressed(TextRenderer.keyPressedThisFrame);
                }
            }
        }
        // Setup for the phase: it picks the acting side, clears the command, focus and active
        // unit, places the camera target and prepares the menu.
        if (BattleEngine.turnTicks == 0) {
            RaceView.hideOverlay();
            RaceView.panelActive = false;
            // In mode 1 the acting side is the opposite of the active side.
            if (Settings.gameMode != 1) {
                BattleEngine.sideIndex = Settings.activeSide;
            } else {
                BattleEngine.sideIndex = Settings.activeSide ^ 1;
            }
            BattleEngine.clearCommand();
            BattleEngine.setFocusedUnit(-1);
            BattleEngine.setActiveUnit(-1);
            // The camera target is placed at x = Settings.cameraYaw and z = Settings.centerY, at
            // height 0.
            ShotController.currentPos.x = (Settings.cameraYaw);
            ShotController.currentPos.y = 0;
            ShotController.currentPos.z = (Settings.centerY);
            ShotController.setState((0x0200));
            // In mode 1 with acting side 1 no menu is used. Both entries are picked at once and
            // stored as fallback targets, the state is saved and phase 3 is requested. The return
            // skips the timers and the menu for this call.
            if (Settings.gameMode == 1 && BattleEngine.sideIndex == 1) {
                secondaryPlayer = ChoiceMenu.pickOpponentItem(0);
                primaryPlayer = ChoiceMenu.pickGroupEntry();
                BattleEngine.pendingPhase = 3;
                BattleEngine.fallbackTargets[0] = primaryPlayer;
                BattleEngine.fallbackTargets[1] = secondaryPlayer;
                BattleEngine.saveState();
                return;
            }
            Audio.setMarkersVisible(false);
            Audio.setEnabled(false);
            BattleEngine.resetUnitCommands();
            ChoiceMenu.reset();
            // The phase timer starts only outside mode 1 and only when no challenge was spent this
            // play.
            if (Settings.gameMode != 1 && !challengeUsed) {
                BattleEngine.startPhaseTimer();
            }
        }
        BattleEngine.tickTimers(ticks);
        // inputLocked is handled once: it is cleared, the timers are reset and a message is shown,
        // and the menu keeps running.
        if (BattleEngine.inputLocked) {
            BattleEngine.inputLocked = false;
            BattleEngine.resetPhaseTimer();
            BattleEngine.roundTimerUp();
            Audio.message = (ResourceLoader.readString(4194439));
            Audio.showMessage(60);
        }
        // When time runs out (except in mode 2), the game moves to phase 6 before any menu choice
        // is read.
        if (Settings.timeLeftMs == 0 && Settings.gameMode != 0x0002) {
            Audio.setEnabled(true);
            BattleEngine.pendingPhase = 6;
            return;
        }
        // ChoiceMenu.update returns true once a play is chosen. primaryPlayer must be set first
        // because its gridX feeds the opponent pick. Both entries are stored in
        // BattleEngine.fallbackTargets before phase 3 is requested.
        if (ChoiceMenu.update()) {
            primaryPlayer = ChoiceMenu.getSelected();
            BattleEngine.fallbackTargets[0] = primaryPlayer;
            secondaryPlayer = ChoiceMenu.pickOpponentItem(primaryPlayer.gridX);
            BattleEngine.fallbackTargets[1] = secondaryPlayer;
            Audio.setEnabled(true);
            BattleEngine.pendingPhase = 3;
        }
        RaceView.updateCamera();
        Audio.tick();
    }

    public static final void handlePlay(int ticks) {
        int frame = 0;
        playInProgress = true;
        if (TextRenderer.anyPressed) {
            if (BattleEngine.turnTicks > 0) {
                // A challenge during play also needs no play key held and, in mode 1, sideIndex 0.
                // It requests phase 2, but the rest of this call still runs.
                if ((TextRenderer.keysDown & 0x800) != 0x00 && !challengeUsed) {
                    if (Settings.challenges != 0 && (Settings.gameMode != 0x0001 || BattleEngine.sideIndex == 0) && !buttonHeld) {
                        Settings.challenges--;
                        challengeUsed = true;
                        BattleEngine.pendingPhase = 2;
                        BattleEngine.resetPhaseTimer();
                        BattleEngine.roundTimerUp();
                        RaceView.panelActive = false;
                        replayPending = false;
                        Audio.message = (ResourceLoader.readString(4194437));
                        Audio.showMessage(60);
                        RaceView.buildLabels();
                    }
                }
                // Key 0x200 with activeSide not 0 picks a target and keeps at least 20 more update
                // calls before the deadline. At frame 100 with deadline 110 the deadline moves to
                // 120; a deadline of 130 stays as it is.
                if ((TextRenderer.keysDown & 0x200) != 0x00 && Settings.activeSide != 0 && BattleEngine.hasActiveUnit()) {
                    BattleEngine.chooseTargetUnit();
                    frame = getFrameCount();
                    if (deadline - frame < 20) {
                        deadline = frame + 20;
                    }
                }
                buttonHeld = (TextRenderer.keysDown & 0x10100) != 0x00;
                // Action keys (mask 0xf0ff) are sent to the active unit as a command, but only
                // while that unit reports isClear.
                if ((TextRenderer.keysDown & 0xf0ff) != 0x00 && BattleEngine.hasActiveUnit() && BattleEngine.getActiveUnit().isClear()) {
                    BattleEngine.getActiveUnit().command(TextRenderer.actionPressedThisFrame);
                }
                if (replayPending && (TextRenderer.keysDown & 0x10100) != 0x00) {
                    RaceView.startPanel();
                }
            }
        }
        // First frame of play: 40 calls are allowed before auto-advance, and the formation is
        // deployed with the offense's entry first.
        if (BattleEngine.turnTicks == 0) {
            RaceView.hideOverlay();
            TextRenderer.clearInput();
            buttonHeld = false;
            deadline = getFrameCount() + 40;
            BattleEngine.timerRunning = false;
            if (Settings.gameMode != 0x0001) {
                BattleEngine.sideIndex = Settings.activeSide;
            } else {
                BattleEngine.sideIndex = Settings.activeSide ^ 1;
            }
            BattleEngine.resetPlayTracking();
            BattleEngine.battleMode = Settings.gameMode;
            if (Settings.activeSide == 1) {
                // The argument order depends on the active side, so the first argument is always
                // the offense's entry.
                setupResult = BattleEngine.setupFormations(secondaryPlayer, primaryPlayer);
            } else {
                setupResult = BattleEngine.setupFormations(primaryPlayer, secondaryPlayer);
            }
            // Bit 0 of the setup result shows the markers now only when sideIndex is not 1;
            // handleResolve shows them for sideIndex 1.
            if ((setupResult & 0x01) != 0x00 && BattleEngine.sideIndex != 1) {
                Audio.setMarkersVisible(true);
            }
            ShotController.cancel();
            // In mode 1 the camera state is set and applied at once. For sideIndex 0 the panel
            // opens in state 2 or 1, depending on isOwnSideOpen, and replayPending makes the play
            // wait for it.
            if (Settings.gameMode == 0x0001) {
                ShotController.setState((0x0020));
                ShotController.update();
                if (BattleEngine.sideIndex == 0) {
                    RaceView.setPanelState(BattleEngine.isOwnSideOpen() ? 2 : 1, false);
                    replayPending = true;
                } else {
                    if (!BattleEngine.isOwnSideOpen()) {
                        RaceView.setPanelState(1, true);
                    } else {
                        RaceView.verticalMode = false;
                    }
                }
            }
            // Width bits of the chosen entries also open panels. Bit 2 or bit 4 of primaryPlayer
            // makes the play wait for the panel through replayPending; bit 2 of secondaryPlayer
            // alone does not.
            if ((primaryPlayer.width & 2) != 0) {
                RaceView.setPanelState(1, false);
                replayPending = true;
            } else if ((secondaryPlayer.width & 2) != 0) {
                RaceView.setPanelState(1, true);
            }
            if ((primaryPlayer.width & 4) != 0) {
                RaceView.setPanelState(2, false);
                replayPending = true;
            }
            // Outside mode 1 control starts on unit 3 when the active side is 1 and on unit 0
            // otherwise.
            if (Settings.activeSide == 1 && Settings.gameMode != 1) {
                BattleEngine.setActiveUnit(3);
            } else if (Settings.gameMode != 1) {
                BattleEngine.setActiveUnit(0);
            }
            RaceView.updateCamera();
            RaceView.snapCamera();
            // If the setup produced a target, its play text is shown.
            if (BattleEngine.hasTarget()) {
                Audio.showPlayText(BattleEngine.getTargetIndex());
            }
        }
        // Timers tick after the setup block, so the setup call also counts its interval.
        BattleEngine.tickTimers(ticks);
        if (Settings.timeLeftMs == 0 && Settings.gameMode != 0x0002) {
            BattleEngine.pendingPhase = 6;
            return;
        }
        // inputLocked during play sends the game back to phase 2 with a message, and the return
        // skips the rest of this call.
        if (BattleEngine.inputLocked) {
            BattleEngine.inputLocked = false;
            BattleEngine.resetPhaseTimer();
            BattleEngine.roundTimerUp();
            Audio.message = (ResourceLoader.readString(4194439));
            Audio.showMessage(60);
            BattleEngine.pendingPhase = 2;
            return;
        }
        BattleEngine.updateTurnState();
        RaceView.updateCamera();
        SpriteManager.update();
        Audio.tick();
        if (RaceView.panelActive) {
            RaceView.tickPanel();
        }
        if (replayPending && RaceView.panelSettled) {
            adjustLineMarkers();
            replayPending = false;
        }
        // The deadline ends the play for only one side: activeSide 0 in mode 1, and activeSide 1
        // in other modes. Otherwise only a held play key sets buttonHeld.
        if (Settings.gameMode == 1) {
            if (Settings.activeSide == 0 && getFrameCount() > deadline) {
                buttonHeld = true;
            }
        } else if (Settings.activeSide == 1 && getFrameCount() > deadline) {
            buttonHeld = true;
        }
        // The play moves to phase 4 only when no panel is still pending. The challenge flag is
        // then cleared for the next play.
        if (buttonHeld && !replayPending) {
            BattleEngine.pendingPhase = 4;
            challengeUsed = false;
        }
    }

    public static final void handleResolve(int ticks) {
        if (TextRenderer.anyPressed) {
            if (BattleEngine.turnTicks > 0) {
                int command = 0;
                // Keys map to one command by priority: first any key in mask 0x10100, then 0x200,
                // 0x400 and 0x800. With keysDown 0x300, 0x300 & 0x10100 is 0x100, so the command
                // is 0x10100. Without any of these keys, the frame's action key is sent.
                if ((TextRenderer.keysDown & 0x10f00) != 0x00) {
                    if ((TextRenderer.keysDown & 0x10100) != 0x00) {
                        command = 0x10100;
                    } else if ((TextRenderer.keysDown & 0x200) != 0x00) {
                        command = 0x200;
                    } else if ((TextRenderer.keysDown & 0x400) != 0x00) {
                        command = 0x400;
                    } else if ((TextRenderer.keysDown & 0x800) != 0x00) {
                        command = 0x800;
                    }
                } else if ((TextRenderer.keysDown & 0xf0ff) != 0x00) {
                    command = TextRenderer.actionPressedThisFrame;
                }
                if (command != 0 && BattleEngine.hasActiveUnit()) {
                    BattleEngine.getActiveUnit().command(command);
                }
                // A fresh 0x200 press picks a new target when the active side is 1 or an escort
                // index is set.
                if ((TextRenderer.keyPressedThisFrame & 0x200) != 0x00 && (Settings.activeSide == 1 || BattleEngine.escortIndex != -1) && BattleEngine.hasActiveUnit()) {
                    BattleEngine.chooseTargetUnit();
                }
                if (replayPending && (TextRenderer.keysDown & 0x10100) != 0x00) {
                    RaceView.startPanel();
                }
            }
        }
        // Releasing a key cancels the matching command on the active unit.
        if (TextRenderer.anyReleased && BattleEngine.turnTicks > 0) {
            if (TextRenderer.keyReleasedThisFrame != 0x00) {
                if (BattleEngine.hasActiveUnit()) {
                    BattleEngine.getActiveUnit().cancelCommand(TextRenderer.keyReleasedThisFrame);
                }
            }
        }
        if (BattleEngine.turnTicks == 0) {
            TextRenderer.clearInput();
            // Units 0 and 8 lead their sides; the active side picks which one is checked for
            // advancing more than 512 past the line.
            int unitIndex = Settings.activeSide == 1 ? 8 : 0;
            int advanced = 0;
            // The lead unit counts as advanced when its z exceeds Settings.centerY by more than
            // 512. For z = centerY + 600, 600 > 512, so outside mode 1 the camera aims at the unit
            // instead of focusing it.
            if (BattleEngine.units[unitIndex].pos.z - Settings.centerY > 512) {
                advanced = 1;
            }
            if (Settings.gameMode != 0x0001) {
                if (advanced != 0) {
                    ShotController.aimAtTarget(unitIndex);
                } else {
                    ShotController.setState((0x0000));
                    BattleEngine.setFocusedUnit(unitIndex);
                }
            }
            if ((setupResult & 0x01) != 0x00 && BattleEngine.sideIndex == 1) {
                Audio.setMarkersVisible(true);
            }
            // In modes 2 and 3 the carrier event is checked when the active side is 1. Once
            // BattleEngine reports the command idle, the clock is set running, in mode 3 only.
            if (Settings.gameMode == 0x0003 || Settings.gameMode == 0x0002) {
                if (Settings.activeSide == 1) {
                    updateBallCarrier();
                }
                if (BattleEngine.isCommandIdle()) {
                    if (Settings.gameMode != 0x0002) {
                        BattleEngine.timerRunning = true;
                    }
                }
            }
            challengeUsed = false;
            BattleEngine.resetPhaseTimer();
        }
        // turnLock counts down by one per call, and the timers stay frozen until it reaches 0.
        if (BattleEngine.turnLock > 0) {
            BattleEngine.turnLock--;
        }
        ShotController.update();
        // assignDefenders sees the state before updateTurnState, and assignZones sees the state
        // after it.
        assignDefenders();
        if (BattleEngine.turnLock == 0) {
            BattleEngine.tickTimers(ticks);
        }
        BattleEngine.updateTurnState();
        assignZones();
        RaceView.updateCamera();
        Audio.tick();
        if (RaceView.panelActive) {
            RaceView.tickPanel();
        }
        SpriteManager.update();
        if (replayPending && RaceView.panelSettled) {
            adjustLineMarkers();
            replayPending = false;
        }
        // As soon as the command is no longer idle, phase 5 is requested, and there announcePlay
        // reports the outcome.
        if (!BattleEngine.isCommandIdle()) {
            BattleEngine.pendingPhase = 5;
        }
    }

    public static final void handleKickoff(int ticks) {
        if (playInProgress) {
            playInProgress = false;
        }
        if (TextRenderer.anyPressed) {
            if (BattleEngine.turnTicks > 0) {
                // While overlay flag 0x02 is set, key 256 (sideIndex 0 only) or key 1024 replaces
                // overlayFlags with 0x14 or 0x24. update later tests bit 0x10 of it, so key 256
                // selects the texts that depend on the down.
                if ((RaceView.overlayFlags & 0x02) == 0x02) {
                    if ((BattleEngine.sideIndex == 0 && TextRenderer.keyPressedThisFrame == 256)
                            || TextRenderer.keyPressedThisFrame == 1024) {
                        if (TextRenderer.keyPressedThisFrame == 256) {
                            RaceView.overlayFlags = (0x10 | 0x04);
                        } else {
                            RaceView.overlayFlags = (0x20 | 0x04);
                        }
                    }
                } else {
                    // Without that overlay flag, a key after 10 ticks with no pending event sets
                    // deadline to 10. The end check below then passes at once, because turnTicks
                    // is already above 10.
                    if (BattleEngine.turnTicks > 10 && BattleEngine.pendingEventType == 0) {
                        deadline = 10;
                    }
                }
            }
        }
        // Setup: deadline -1 keeps the end check below from passing until the key branch above
        // sets it. saveState is called just before announcePlay, which writes the BattleEngine
        // saved fields, and restoreState is called when the phase ends.
        if (BattleEngine.turnTicks == 0) {
            zoneType = -1;
            zoneFocus = -1;
            MidiPlayer.requestTrack(3735554);
            Audio.hidePrimaryPanel();
            Audio.setMarkersVisible(false);
            deadline = -1;
            BattleEngine.clearNeedsRefresh();
            BattleEngine.resetPhaseTimer();
            BattleEngine.startPhaseTimer();
            RaceView.buildLabels();
            BattleEngine.saveState();
            announcePlay();
            RaceView.showResult();
            if (!challengeUsed) {
                BattleEngine.startPhaseTimer();
            }
        }
        BattleEngine.tickTimers(ticks);
        ShotController.update();
        BattleEngine.updateTurnState();
        RaceView.updateCamera();
        SpriteManager.update();
        Audio.tick();
        // The phase ends once turnTicks reaches a positive deadline.
        if (deadline > 0 && BattleEngine.turnTicks >= deadline) {
            Audio.clearMessage();

            // The result is recorded in the menu unless BattleEngine is restoring or the mode is
            // 1.
            if (!BattleEngine.restoring && BattleEngine.battleMode != 0x01) {
                ChoiceMenu.recordResult(BattleEngine.slideOffset);
            }
            BattleEngine.restoreState();
            RaceView.buildLabels();
            // After stage 3, unless a winner is already pending: if the side without possession
            // leads, time is zeroed. Otherwise, in mode 1 or when the active side differs from
            // currentSide, the other side gets its turn from depth -4800 while currentSide still
            // equals possession, and time is zeroed after that.
            if (Settings.quarter > 3 && !tiebreakPending) {
                if (Settings.scores[Settings.possession ^ 1] > Settings.scores[Settings.possession]) {
                    Settings.timeLeftMs = 0;
                    Settings.gameMode = 0x0003;
                } else if (Settings.gameMode == 0x0001 || Settings.activeSide != Settings.currentSide) {
                    if (Settings.currentSide == Settings.possession) {
                        Settings.currentSide ^= 1;
                        BattleEngine.setCurrentSide(Settings.currentSide);
                        Settings.gameMode = 0x0003;
                        Settings.down = 0;
                        BattleEngine.setYaw(0);
                        BattleEngine.setDepth(-4800);
                        // 1920 behind the line of scrimmage is where the first-down line is set
                        // for the new possession.
                        BattleEngine.setFirstDownLine(Settings.centerY - 1920);
                        BattleEngine.saveState();
                    } else {
                        Settings.timeLeftMs = 0;
                        Settings.gameMode = 0x0003;
                    }
                }
            }
            // Zero time leads to phase 6 except in mode 2; in every other case the next play
            // starts in phase 2.
            if (Settings.timeLeftMs == 0 && Settings.gameMode != 0x0002) {
                BattleEngine.pendingPhase = 6;
            } else {
                BattleEngine.pendingPhase = 2;
            }
            Audio.clearMessage();
        }
    }

    /**
     * Reads BattleEngine.commandState to pick the outcome texts and prepare the next play. Each
     * case writes the saved mode, side, down, yaw and depth as needed, and the assembled message
     * is shown once at the end.
     */
    public static final void announcePlay() {
        Audio.clearMessage();
        messageTarget = 0;
        switch (BattleEngine.commandState) {
            case 2:
                // In mode 1 case 2 ends inside this block. Outside mode 1 it may hand the ball
                // over through a valid escort and then falls into case 1.
                if (BattleEngine.battleMode == 1) {
                    BattleEngine.roundTimerUp();
                    if (GameLoop.isValidIndex(BattleEngine.guardIndex)) {
                        showMessage(4194428);
                        showMessage(4194432);
                        BattleEngine.setSavedDepth(BattleEngine.cursorOffset);
                        if (BattleEngine.savedActiveSide != BattleEngine.sideIndex) {
                            BattleEngine.setSavedDepth(-BattleEngine.savedDepth);
                        }
                    } else {
                        showMessage(4194456);
                        BattleEngine.setEventAt((byte) 0, 0, 0);
                        BattleEngine.savedActiveSide = BattleEngine.sideIndex ^ 1;
                        // Without a valid guard the depth is chosen as follows: above -2880 the
                        // offset is mirrored, otherwise it is kept when the own side is open, and
                        // fixed at 2880 when it is not.
                        if (BattleEngine.cursorOffset > -2880) {
                            BattleEngine.setSavedDepth(-BattleEngine.cursorOffset);
                        } else if (BattleEngine.isOwnSideOpen()) {
                            BattleEngine.setSavedDepth(BattleEngine.cursorOffset);
                        } else {
                            BattleEngine.setSavedDepth(2880);
                        }
                        BattleEngine.setSavedFirstDownLine();
                        // Appends a field number, 50 - |savedDepth / 192|. With savedDepth -1920
                        // this gives 50 - 10 = 40.
                        Audio.message = (Audio.message + " " + (50 - Math.abs(BattleEngine.savedDepth / 192)) + ".");
                    }
                    BattleEngine.savedMode = 3;
                    BattleEngine.savedDown = 0;
                    BattleEngine.setSavedFirstDownLine();
                    break;
                }
                if (GameLoop.isValidIndex(BattleEngine.escortIndex)) {
                    showMessage(4194432);
                    BattleEngine.savedActiveSide = BattleEngine.sideIndex ^ 1;
                    BattleEngine.savedDown = 0;
                    BattleEngine.setSavedDepth(-BattleEngine.cursorOffset);
                    BattleEngine.setSavedFirstDownLine();
                }
                // falls through
            case 1: {
                BattleEngine.roundTimerUp();
                if (BattleEngine.battleMode == 2) {
                    showMessage(4194419);
                    BattleEngine.savedMode = 1;
                    BattleEngine.savedActiveSide = BattleEngine.sideIndex ^ 1;
                    BattleEngine.savedYaw = 0;
                    BattleEngine.setSavedDepth(2880);
                    BattleEngine.setSavedFirstDownLine();
                    BattleEngine.resetDownState();
                } else {
                    chooseMessage();
                    // The generic text is skipped when case 2 fell through with a valid escort,
                    // because that path already added its own text.
                    if (BattleEngine.commandState != 2 || !GameLoop.isValidIndex(BattleEngine.escortIndex)) {
                        showMessage(4194458);
                    }
                    BattleEngine.savedMode = 3;
                    BattleEngine.savedYaw = BattleEngine.commandParam;
                    BattleEngine.setSavedDepth(BattleEngine.cursorOffset);
                    if (BattleEngine.battleMode == 1) {
                        if (Settings.activeSide != BattleEngine.sideIndex) {
                            BattleEngine.setSavedDepth(-BattleEngine.savedDepth);
                        }
                        BattleEngine.savedDown = 0;
                        BattleEngine.setSavedFirstDownLine();
                    } else if (!(BattleEngine.movePoints != 0 || BattleEngine.savedDepth > BattleEngine.savedFirstDownLine)) {
                        showMessage(4194431);
                        BattleEngine.savedDown = 0;
                        BattleEngine.setSavedFirstDownLine();
                    } else if (!(BattleEngine.movePoints != 0 || BattleEngine.checkQuota())) {
                    } else {
                        if (BattleEngine.movePoints == 0) {
                            showMessage(4194430);
                            BattleEngine.savedActiveSide ^= 1;
                        }
                        BattleEngine.savedDown = 0;
                        if (BattleEngine.savedActiveSide != BattleEngine.sideIndex) {
                            BattleEngine.setSavedDepth(-BattleEngine.savedDepth);
                        }
                        BattleEngine.setSavedFirstDownLine();
                    }
                }
                break;
            }
            case 3: {
                if (BattleEngine.battleMode == 2) {
                    showMessage(4194419);
                    BattleEngine.savedMode = 1;
                    BattleEngine.savedActiveSide = BattleEngine.sideIndex ^ 1;
                    BattleEngine.savedDown = 0;
                    BattleEngine.savedYaw = 0;
                    BattleEngine.setSavedDepth(2880);
                    BattleEngine.savedFirstDownLine = 0;
                    BattleEngine.resetDownState();
                    break;
                }
                // Without focus the ball goes to the other side. At or beyond -9600 the depth is
                // fixed at 5760; otherwise the offset is mirrored.
                if (!BattleEngine.hasFocus) {
                    BattleEngine.savedActiveSide = BattleEngine.sideIndex ^ 1;
                    BattleEngine.savedYaw = 0;
                    if (BattleEngine.cursorOffset <= -9600) {
                        showMessage(4194455);
                        BattleEngine.setSavedDepth(5760);
                    } else {
                        showMessage(4194457);
                        BattleEngine.setSavedDepth(-BattleEngine.cursorOffset);
                    }
                    BattleEngine.savedDown = 0;
                    BattleEngine.setSavedFirstDownLine();
                    BattleEngine.roundTimerUp();
                    break;
                }
                chooseMessage();
                BattleEngine.savedMode = 3;
                // slidingFlag chooses between the two texts for this outcome. The depth then
                // follows the same down rules as case 1.
                if (BattleEngine.slidingFlag) {
                    showMessage(4194436);
                } else {
                    showMessage(4194433);
                }
                if (BattleEngine.battleMode == 1) {
                    BattleEngine.roundTimerUp();
                }
                BattleEngine.savedYaw = BattleEngine.commandParam;
                BattleEngine.setSavedDepth(BattleEngine.cursorOffset);
                if (BattleEngine.battleMode == 1) {
                    if (BattleEngine.savedActiveSide != BattleEngine.sideIndex) {
                        BattleEngine.setSavedDepth(-BattleEngine.savedDepth);
                    }
                    BattleEngine.savedDown = 0;
                    BattleEngine.setSavedFirstDownLine();
                    break;
                } else if (!(BattleEngine.movePoints != 0 || BattleEngine.savedDepth > BattleEngine.savedFirstDownLine)) {
                    showMessage(4194431);
                    BattleEngine.savedDown = 0;
                    BattleEngine.setSavedFirstDownLine();
                    break;
                } else if (!(BattleEngine.movePoints != 0 || BattleEngine.checkQuota())) {
                    break;
                } else {
                    if (BattleEngine.movePoints == 0) {
                        showMessage(4194430);
                        BattleEngine.savedActiveSide ^= 1;
                    }
                    BattleEngine.savedDown = 0;
                    if (BattleEngine.savedActiveSide != BattleEngine.sideIndex) {
                        BattleEngine.setSavedDepth(-BattleEngine.savedDepth);
                    }
                    BattleEngine.setSavedFirstDownLine();
                }
                BattleEngine.roundTimerUp();
                break;
            }
            case 4: {
                if (BattleEngine.battleMode == 2) {
                    showMessage(4194418);
                    // In mode 2 this outcome adds 2 to the saved side and hands over. Otherwise it
                    // adds 6 and sets savedMode 2, savedDown 4 and depth -9024.
                    BattleEngine.pendingDeltas[BattleEngine.savedActiveSide] += 2;
                    BattleEngine.savedActiveSide ^= 1;
                    BattleEngine.savedMode = 1;
                    BattleEngine.savedDown = 0;
                    BattleEngine.setSavedDepth(2880);
                    BattleEngine.savedFirstDownLine = 0;
                } else {
                    showMessage(4194461);
                    BattleEngine.pendingDeltas[(BattleEngine.savedActiveSide)] += 6;
                    BattleEngine.savedMode = 2;
                    BattleEngine.savedDown = 4;
                    BattleEngine.setSavedDepth(-9024);
                    BattleEngine.setSavedFirstDownLine();
                }
                BattleEngine.savedYaw = 0;
                BattleEngine.resetDownState();
                BattleEngine.roundTimerUp();
                break;
            }
            case 5:
                showMessage(4194462);
                BattleEngine.savedMode = 1;
                BattleEngine.savedSide = BattleEngine.savedActiveSide;
                // Adds 2 for the side opposite the saved side, keeps the old saved side in
                // savedSide, and then makes the scoring side savedActiveSide.
                BattleEngine.pendingDeltas[BattleEngine.savedActiveSide ^ 1] += 2;
                BattleEngine.savedActiveSide ^= 1;
                BattleEngine.savedDown = 0;
                BattleEngine.savedYaw = 0;
                BattleEngine.setSavedDepth(5760);
                BattleEngine.savedFirstDownLine = 0;
                BattleEngine.roundTimerUp();
                BattleEngine.resetDownState();
                break;
            case 6:
                showMessage(4194427);
                if (BattleEngine.battleMode == 2) {
                    showMessage(4194419);
                    BattleEngine.savedMode = 1;
                    BattleEngine.savedActiveSide ^= 1;
                    BattleEngine.savedDown = 0;
                    BattleEngine.savedYaw = 0;
                    BattleEngine.setSavedDepth(2880);
                    BattleEngine.savedFirstDownLine = 0;
                    BattleEngine.resetDownState();
                } else {
                    BattleEngine.savedMode = 3;
                    if (BattleEngine.secondaryTarget != -1) {
                        showMessage(4194429);
                    }
                    // When checkQuota is true the ball changes sides, and the saved first-down
                    // line, negated, becomes the new depth.
                    if (BattleEngine.checkQuota()) {
                        showMessage(4194430);
                        BattleEngine.savedActiveSide ^= 1;
                        BattleEngine.savedDown = 0;
                        BattleEngine.setSavedDepth(-BattleEngine.savedFirstDownLine);
                        BattleEngine.setSavedFirstDownLine();
                    }
                }
                BattleEngine.roundTimerUp();
                break;
            case 7: {
                if (BattleEngine.battleMode == 2) {
                    showMessage(4194417);
                    // In mode 2 this score is added only before overtime round 3.
                    if (Settings.overtimeRound < 3) {
                        BattleEngine.pendingDeltas[BattleEngine.savedActiveSide]++;
                    }
                } else {
                    showMessage(4194452);
                    BattleEngine.pendingDeltas[BattleEngine.savedActiveSide] += 3;
                }
                BattleEngine.roundTimerUp();
                BattleEngine.savedMode = 1;
                BattleEngine.savedActiveSide ^= 1;
                BattleEngine.savedDown = 0;
                BattleEngine.savedYaw = 0;
                BattleEngine.setSavedDepth(2880);
                BattleEngine.savedFirstDownLine = 0;
                BattleEngine.resetDownState();
                break;
            }
            case 8: {
                if (BattleEngine.battleMode == 2) {
                    showMessage(4194454);
                    BattleEngine.savedMode = 1;
                    BattleEngine.setSavedDepth(2880);
                    BattleEngine.savedFirstDownLine = 0;
                    BattleEngine.resetDownState();
                } else {
                    showMessage(4194453);
                    // Outside mode 2 the new depth is -1344 minus the old one, so savedDepth 2880
                    // becomes -4224.
                    BattleEngine.setSavedDepth((-(1800 - 456) - BattleEngine.savedDepth));
                    BattleEngine.setSavedFirstDownLine();
                }
                BattleEngine.roundTimerUp();
                BattleEngine.savedActiveSide ^= 1;
                BattleEngine.savedDown = 0;
                BattleEngine.savedYaw = 0;
                break;
            }
            case 9: {
                showMessage(4194455);
                if (BattleEngine.battleMode == 1) {
                    BattleEngine.savedActiveSide = BattleEngine.sideIndex ^ 1;
                } else if (BattleEngine.movePoints % 2 == 0) {
                    BattleEngine.savedActiveSide = Settings.activeSide ^ 1;
                }
                BattleEngine.savedDown = 0;
                BattleEngine.setSavedDepth(5760);
                BattleEngine.setSavedFirstDownLine();
                BattleEngine.savedMode = 3;
                BattleEngine.roundTimerUp();
                break;
            }
            case 10: {
                // Beyond -7680 the depth moves halfway toward -9600, otherwise it moves 960. So
                // -8640 becomes -9600 - (-960 / 2) = -9120, and -1920 becomes -2880.
                if (BattleEngine.savedDepth < -7680) {
                    BattleEngine.setSavedDepth(-9600 - ((-9600 - BattleEngine.savedDepth) / 2));
                } else {
                    BattleEngine.setSavedDepth(BattleEngine.savedDepth - 960);
                }
                // Reaching the saved first-down line resets the down. The text depends on that and
                // on whether Settings.centerY is beyond -7680.
                if (BattleEngine.savedDepth <= BattleEngine.savedFirstDownLine) {
                    BattleEngine.setSavedFirstDownLine();
                    BattleEngine.savedDown = 0;
                    if (Settings.centerY < -7680) {
                        showMessage(4194479);
                    } else {
                        showMessage(4194465);
                    }
                } else if (Settings.centerY < -7680) {
                    showMessage(4194478);
                } else {
                    showMessage(4194464);
                }
                BattleEngine.setEventAt((byte) 0, 0, 0);
                BattleEngine.roundTimerUp();
                break;
            }
            default:
                break;
        }
        // Whatever case ran, the assembled message is shown once here.
        Audio.showMessage(-1);
    }

    public static final void handleGameEnd(int ticks) {
        // A play key turns the summary page, or on the last page sets deadline to 1 so the stage
        // change below can fire.
        if ((TextRenderer.keysDown & 0x10100) != 0x00) {
            if (BattleEngine.turnTicks > 0) {
                TextRenderer.clearInput();
                if (Audio.nextSummaryPage()) {
                    deadline = 1;
                }
            }
        }
        // The scroll keys are handled while the summary is in page state 1.
        if (Audio.pageState == 1) {
            TextRenderer.handleScrollKeys(4);
        }
        // Setup opens the summary and clears deadline. From stage 3 up the track depends on which
        // score is higher, and there is none on a tie. Stage 1 gets its own track, and stages 0
        // and 2 get none.
        if (BattleEngine.turnTicks == 0) {
            Audio.openSummary();
            deadline = 0;
            BattleEngine.enableInput();
            if (Settings.quarter > 2) {
                if (Settings.scores[0] > Settings.scores[1]) {
                    MidiPlayer.requestTrack(3735560);
                } else if (Settings.scores[0] < Settings.scores[1]) {
                    MidiPlayer.requestTrack(3735558);
                }
            } else if (Settings.quarter == 1) {
                MidiPlayer.requestTrack(3735561);
            }
        }
        Audio.textVisible = false;
        Audio.tick();
        // The stage change needs more than 20 ticks and a non-zero deadline, and it stops once the
        // game has finished.
        if (BattleEngine.turnTicks > 20 && deadline != 0 && !gameFinished) {
            Audio.summaryOpen = false;
            switch (Settings.quarter) {
                // Stages 0 and 2 just advance. Stage 1 also swaps the starting side, restores 3
                // challenges, switches to mode 1 and starts from depth 2880.
                case 0:
                case 2:
                    Settings.quarter++;
                    BattleEngine.saveState();
                    Settings.saveProgress();
                    break;
                case 1:
                    Settings.quarter++;
                    BattleEngine.setCurrentSide(Settings.startingSide ^ 1);
                    BattleEngine.sideIndex = Settings.activeSide ^ 1;
                    Settings.challenges = 3;
                    Settings.gameMode = 0x0001;
                    Settings.down = 0;
                    BattleEngine.setYaw(0);
                    BattleEngine.setDepth(0x0b40);
                    BattleEngine.resetDownState();
                    BattleEngine.saveState();
                    Settings.saveProgress();
                    break;
                default:
                    // Any other stage ends the game when the scores differ. A tie starts another
                    // stage with 1 challenge, mode 3 and depth -4800.
                    if (Settings.scores[0] != Settings.scores[1]) {
                        tiebreakPending = true;
                        break;
                    }
                    Settings.quarter++;
                    if (Settings.quarter == 4) {
                        // Stage 4 picks the first possession from the lead unit; later stages
                        // alternate it and count overtime rounds up.
                        Settings.possession = BattleEngine.isLeadUnitReady() ? 0 : 1;
                        Settings.overtimeRound = 1;
                    } else {
                        Settings.possession ^= 1;
                        Settings.overtimeRound++;
                    }
                    Settings.currentSide = Settings.possession;
                    BattleEngine.setCurrentSide(Settings.currentSide);
                    Settings.challenges = 1;
                    Settings.gameMode = 0x0003;
                    Settings.down = 0;
                    BattleEngine.setYaw(0);
                    BattleEngine.setDepth(-4800);
                    BattleEngine.setFirstDownLine(Settings.centerY - 1920);
                    BattleEngine.saveState();
                    Settings.saveProgress();
                    break;
            }
            BattleEngine.resetGameClock();
            BattleEngine.resetPhaseTimer();
            RaceView.buildLabels();
            // With a winner this block runs twice. The first pass shows the name and score and
            // zeroes deadline, so another key on the last page is needed; the second pass sets
            // gameFinished.
            if (tiebreakPending) {
                if (!winnerShown) {
                    int winnerTeam = Settings.homeIndex;
                    int winnerSide = 0;
                    if (Settings.scores[1] > Settings.scores[0]) {
                        winnerTeam = Settings.awayIndex;
                        winnerSide = 1;
                    }
                    Audio.message = (new String(CharData.chars, LeagueData.players[winnerTeam].nameOffset, LeagueData.players[winnerTeam].nameLength));
                    // The winner's score comes first, so an away win of 21 to 14 reads as the name
                    // followed by " Wins." and "21 - 14" on the next line.
                    Audio.message = (Audio.message + " Wins.\n " + Settings.scores[winnerSide] + " - " + Settings.scores[winnerSide ^ 1]);
                    Audio.showMessage(-1);
                    deadline = 0;
                    winnerShown = true;
                    return;
                }
                gameFinished = true;
                return;
            }
            // A tie goes back to pre-snap for the new stage.
            BattleEngine.pendingPhase = 2;
        }
    }

    /**
     * Pairs own units with nearby free opponents and writes the result into
     * BattleEngine.slotFlags, indexed by own unit % 8, where -1 means no target. distSq is filled
     * first; then an optional chaser is set, up to four chasers and as many opponents are kept,
     * and the pairs are improved by swapping.
     */
    public static final void assignDefenders() {
        for (int i = 0; i < 8; i++) {
            BattleEngine.slotFlags[i] = -1;
        }
        Point refPoint = null;
        boolean hasRefUnit = false;
        // The reference is the focus unit when valid. Otherwise it is ShotController's target in
        // states 0x02, 0x04, 0x08, 0x40 and 0x80, and failing that the point
        // ShotController.currentPos.
        int refIndex = BattleEngine.focusIndex;
        if (GameLoop.isValidIndex(refIndex)) {
            hasRefUnit = true;
        } else {
            switch (ShotController.state) {
                case (0x0002):
                    refIndex = ShotController.targetIndex;
                    hasRefUnit = GameLoop.isValidIndex(refIndex);
                    break;
                case (0x0004):
                case (0x0008):
                case (0x0080):
                case (0x0040):
                    refIndex = ShotController.targetIndex;
                    hasRefUnit = GameLoop.isValidIndex(refIndex);
                    break;
            }
        }
        // A fresh Point is allocated every call, so later code reading refPoint never shares state
        // with ShotController.currentPos.
        refPoint = new Point();
        if (hasRefUnit) {
            refPoint.x = BattleEngine.units[refIndex].pos.x;
            refPoint.y = BattleEngine.units[refIndex].pos.z;
        } else {
            refPoint.x = ShotController.currentPos.x;
            refPoint.y = ShotController.currentPos.z;
        }
        // distSq must be filled for all 16 units before the candidate loops, which compare its
        // entries by unit index across both sides.
        for (int i = 0; i < MAX_UNITS; i++) {
            distSq[i] = (BattleEngine.units[i].distanceSqTo(refPoint));
        }
        int ownCount = 0, oppCount = 0, ownWorst = -1;
        // With activeSide 1 the own units are 8 to 15 and the opponents 0 to 7; with activeSide 0
        // it is the reverse.
        int ownBase = (Settings.activeSide * 8);
        int oppBase = (Settings.activeSide ^ 1) * 8;
        int chaserAssigned = 0;
        if (BattleEngine.isActive) {
            if (Settings.activeSide == 1) {
                if (BattleEngine.hasActiveUnit()) {
                    // 3686400 is 1920 squared, so the active unit, the chasers and the opponents
                    // must all lie within 1920 units of the reference point.
                    if (distSq[BattleEngine.activeIndex] < 3686400) {

                        // The active unit must be less than 576 short of Settings.centerY on the z
                        // axis, measured as centerY minus z.
                        if (Settings.centerY - BattleEngine.getActiveUnit().pos.z < 576) {
                            // The closest own unit takes the ball carrier.
                            int nearest = -1;
                            int nearestDist = 0;
                            for (int i = 0; i < 8; i++) {
                                int unitIndex = i + ownBase;
                                if (BattleEngine.units[unitIndex].state == 1
                                        && BattleEngine.units[unitIndex].aiMode == 0
                                        && BattleEngine.units[unitIndex].canAttackTarget(BattleEngine.activeIndex)) {

                                    int dist = (BattleEngine.units[unitIndex].distanceSqToIndex(BattleEngine.activeIndex));
                                    if (nearest == -1 || dist < nearestDist) {
                                        nearest = unitIndex;
                                        nearestDist = dist;
                                    }
                                }
                            }
                            if (GameLoop.isValidIndex(nearest)) {
                                if (BattleEngine.units[nearest].aiMode != 0
                                        && BattleEngine.units[nearest].aiMode != 3) {
                                    if (BattleEngine.units[nearest].targetIndex != BattleEngine.activeIndex) {
                                        BattleEngine.units[nearest].retreat();
                                    }
                                }
                                // The chaser's slot stores the active unit, and chaserAssigned
                                // then restricts the opponents below to grounded ones.
                                BattleEngine.slotFlags[nearest % 8] = BattleEngine.activeIndex;
                                chaserAssigned = 1;
                            }
                        }
                    }

                }
            }

        }

        // Keep the four closest free own units; ownWorst points at the farthest of them.
        for (int i = 0; i < 8; i++) {
            int unitIndex = i + ownBase;
            if (BattleEngine.units[unitIndex].state == 1
                    && BattleEngine.units[unitIndex].aiMode == 0
                    && BattleEngine.units[unitIndex].canAttackTarget(-1)
                    && distSq[unitIndex] <= 3686400
                    && BattleEngine.slotFlags[i] == -1
                    && (ownCount != 4 || distSq[unitIndex] <= distSq[ownCandidates[ownWorst]])) {

                // A unit already following another unit stores that unit in its slot and does not
                // become a candidate.
                int slot = BattleEngine.units[unitIndex].ai.getFollowedUnit();
                if (slot != -1) {
                    BattleEngine.slotFlags[i] = slot;
                } else if (ownCount == 4) {
                    // The new unit replaces the farthest one, and the farthest is searched again.
                    // With kept distances {100, 400, 250, 300}, a unit at 200 replaces index 1,
                    // and index 3 at 300 becomes the new worst.
                    ownCandidates[ownWorst] = unitIndex;
                    ownWorst = 0;
                    for (int r = 1; r < ownCount; r++) {
                        if (distSq[ownCandidates[r]] > distSq[ownCandidates[ownWorst]]) {
                            ownWorst = r;
                        }
                    }
                } else {
                    // While fewer than four are kept, the unit is appended, and ownWorst moves to
                    // it if it is the farthest so far.
                    if (ownWorst == -1 || distSq[unitIndex] > distSq[ownCandidates[ownWorst]]) {
                        ownWorst = ownCount;
                    }
                    ownCandidates[ownCount++] = unitIndex;
                }
            }

        }
        // Without chasers no pairing is done, and slotFlags keeps only the chaser and followed
        // entries.
        if (ownCount == 0) {
            return;
        }

        // Keep at most as many opponents as there are chasers, again the closest ones.
        int oppWorst = -1;
        for (int i = 0; i < 8; i++) {
            int unitIndex = (i + oppBase);
            // An opponent qualifies when it is not engaged, its aiMode is not 3, it is in range,
            // canAdvance(false) is false and, after a chaser was set, it is grounded. The list is
            // capped at ownCount, keeping the nearest.
            if (!BattleEngine.units[unitIndex].engaged
                    && BattleEngine.units[unitIndex].aiMode != 3
                    && distSq[BattleEngine.units[unitIndex].index] <= 3686400
                    && !BattleEngine.units[unitIndex].canAdvance(false)
                    && (chaserAssigned == 0 || BattleEngine.units[unitIndex].grounded)
                    && (oppCount != ownCount || distSq[unitIndex] <= distSq[opponentCandidates[oppWorst]])) {
                if (oppCount == ownCount) {
                    opponentCandidates[oppWorst] = unitIndex;
                    oppWorst = 0;
                    for (int r = 1; r < oppCount; r++) {
                        if (distSq[opponentCandidates[r]] > distSq[opponentCandidates[oppWorst]]) {
                            oppWorst = r;
                        }
                    }
                } else {
                    if (oppWorst == -1 || distSq[unitIndex] > distSq[opponentCandidates[oppWorst]]) {
                        oppWorst = oppCount;
                    }
                    opponentCandidates[oppCount++] = unitIndex;
                }
            }

        }
        if (oppCount == 0) {
            return;
        }

        // pairCosts[r][s] is the squared distance from chaser r to opponent s.
        for (int r = 0; r < ownCount; r++) {
            for (int s = 0; s < oppCount; s++) {
                pairCosts[r][s] = BattleEngine.units[ownCandidates[r]].distanceSqToIndex(opponentCandidates[s]);
            }

        }

        // Chaser r starts with opponent r. Chasers past oppCount get column 4, which nothing in
        // this file writes, so it keeps its initial 0 and costs nothing.
        for (int r = 0; r < 4; r++) {
            assignment[r] = (r < oppCount ? r : 4);
        }
        // Swap pairs of assignments as long as a swap lowers the summed distance.
        while (true) {
            boolean completed = true;
            for (int r = 0; r < ownCount; r++) {
                for (int s = r + 1; s < ownCount; s++) {
                    // A swap is made when the crossed pair costs less. Chaser r at 500 to its
                    // opponent and chaser s with none (0) swap if s is at 200 from that opponent,
                    // since 200 + 0 < 500 + 0.
                    if (pairCosts[r][assignment[s]] + pairCosts[s][assignment[r]] < pairCosts[r][assignment[r]] + pairCosts[s][assignment[s]]) {
                        int w = assignment[r];
                        assignment[r] = assignment[s];
                        assignment[s] = w;
                        completed = false;
                    }
                }
            }
            if (completed) {
                break;
            }
        }

        // Only chasers left with a real opponent get a slot entry; the rest keep -1 or their
        // followed unit.
        for (int r = 0; r < ownCount; r++) {
            if (assignment[r] != 4) {
                BattleEngine.slotFlags[ownCandidates[r] % 8] = opponentCandidates[assignment[r]];
            }

        }
    }

    /**
     * Adds the outcome texts used by announcePlay. With movePoints non-zero it checks guard,
     * attacker and escort in that order. With movePoints 0 it checks pending target, blocker and
     * focus, and when there is focus the text depends on the sign of yardDiff.
     */
    private static final void chooseMessage() {
        // Both terms are measured from the first-down line, each truncated by /192. With centerY
        // -1920, firstDownLine -3840 and cursorOffset -2880, the result is 1920/192 - 960/192 = 10
        // - 5 = 5.
        int yardDiff = (Settings.centerY - Settings.firstDownLine) / 192 - (BattleEngine.cursorOffset - Settings.firstDownLine) / 192;
        if (BattleEngine.movePoints != 0) {
            if (BattleEngine.guardIndex != -1) {
                showMessage(4194428);
                if (BattleEngine.rallyIndex != -1) {
                    showMessage(4194435);
                }
                return;
            } else if (BattleEngine.attackerIndex != -1) {
                showMessage(4194434);
                return;
            } else if (BattleEngine.escortIndex != -1 && BattleEngine.commandState != 2) {
                showMessage(4194438);
                return;
            }
            if (BattleEngine.blockerIndex != -1) {
                return;
            }
        } else {
            if (BattleEngine.pendingTarget != -1) {
                if (BattleEngine.attackerIndex != -1) {
                    if (BattleEngine.hasFocus) {
                        if (yardDiff > 0) {
                            showMessage(4194421);
                        } else if (yardDiff < 0) {
                            showMessage(4194423);
                        } else {
                            showMessage(4194422);
                        }
                    } else {
                        showMessage(4194428);
                    }
                    return;
                } else {
                    return;
                }
            }
            if (BattleEngine.blockerIndex != -1) {
                // The blocker text depends on whether the blocker is on the focused unit's side.
                if (BattleEngine.units[BattleEngine.blockerIndex].side == BattleEngine.getFocusedUnit().side) {
                    showMessage(4194463);
                } else {
                    showMessage(4194438);
                }
                return;
            }
            if (BattleEngine.hasFocus) {
                if (yardDiff > 0) {
                    showMessage(4194424);
                } else if (yardDiff < 0) {
                    showMessage(4194426);
                } else {
                    showMessage(4194425);
                }
            } else {
                showMessage(4194428);
                return;
            }
        }
    }

    // Expands the '#' placeholders of a text entry and appends it to the current message target.
    public static final void showMessage(int id) {
        String str = "";
        // selectEntry sets the shared textBuffer, textOffset and textLength that the loop below
        // reads.
        ResourceLoader.selectEntry(id);
        char[] chars = ResourceLoader.textBuffer;
        int charsCount = ResourceLoader.textLength;
        int pos = ResourceLoader.textOffset;
        int end = ResourceLoader.textOffset + charsCount;
        while (pos < end) {
            // A '#' starts a code of one or two letters that is replaced by a live value. An
            // unknown code becomes "???".
            if (chars[pos] == '#') {
                pos++;
                switch (chars[pos]) {
                    default:
                        str = str + ("???");
                        break;

                    case 's':
                        // #s gives 50 - |cursorOffset / 192|; cursorOffset -1920 yields 40.
                        str = str + (50 - Math.abs(BattleEngine.cursorOffset / 192));
                        break;
                    case 'g':
                        // #g is the gain measured from the first-down line. In mode 1 or with an
                        // escort it is instead the difference of two field numbers, each clamped
                        // to 0..100. cursorOffset 1920 gives 60 and shieldLevel -960 gives 45, so
                        // the gain is 15.
                        int gain = (Settings.centerY - Settings.firstDownLine) / 192 - (BattleEngine.cursorOffset - Settings.firstDownLine) / 192;
                        if (BattleEngine.battleMode == 1 || BattleEngine.escortIndex != -1) {
                            int cursorYard = (50 + BattleEngine.cursorOffset / 192);
                            if (cursorYard < 0) {
                                cursorYard = 0;
                            }
                            if (cursorYard > 100) {
                                cursorYard = 100;
                            }
                            int shieldYard = (50 + BattleEngine.shieldLevel / 192);
                            if (shieldYard < 0) {
                                shieldYard = 0;
                            }
                            if (shieldYard > 100) {
                                shieldYard = 100;
                            }
                            gain = cursorYard - shieldYard;
                        }
                        // The sign is kept only when the character after 'g' is 'n'; otherwise the
                        // absolute value is used.
                        if (chars[pos + 1] != 'n') {
                            gain = Math.abs(gain);
                        }
                        str = str + (gain);
                        break;
                    case 'f':
                        pos++;
                        switch (chars[pos]) {
                            default:
                                str = str + ("???");
                                break;

                            case 's':
                                str = str + (50 - Math.abs(BattleEngine.hitCount / 192));
                                break;
                            case 'u':
                                if (GameLoop.isValidIndex(BattleEngine.guardIndex)) {
                                    str = str + (BattleEngine.units[BattleEngine.guardIndex].type.getName());
                                    str = str + (formatTeamName(BattleEngine.units[BattleEngine.guardIndex].side));
                                }
                                break;
                            case 'g':
                                // #fg gives 67 + centerY / 192, so centerY -1920 yields 57.
                                str = str + (67 + Settings.centerY / 192);
                                break;
                        }
                        break;
                    case 'r':
                        pos++;
                        switch (chars[pos]) {
                            default:
                                str = str + ("???");
                                break;

                            case 's':
                                str = str + (50 - Math.abs(BattleEngine.chargeLevel / 192));
                                break;
                            case 'e':
                                if (GameLoop.isValidIndex(BattleEngine.rallyIndex)) {
                                    str = str + (BattleEngine.units[BattleEngine.rallyIndex].type.getName());
                                    str = str + (formatTeamName(BattleEngine.units[BattleEngine.rallyIndex].side));
                                }
                                break;
                        }
                        break;
                    case 'p':
                        if (BattleEngine.eventUnit != null) {
                            str = str + (BattleEngine.eventUnit.type.getName());
                        }
                        break;
                    case 'c':

                        if (BattleEngine.hasFocus) {
                            str = str + (BattleEngine.units[BattleEngine.focusIndex].type.getName());
                            if (BattleEngine.movePoints != 0
                                    || BattleEngine.battleMode == 1 && BattleEngine.units[BattleEngine.blockerIndex].side == BattleEngine.units[BattleEngine.focusIndex].side) {
                                str = str + (formatTeamName(BattleEngine.units[BattleEngine.focusIndex].side));
                            }
                        }
                        break;
                    case 'i':
                        pos++;
                        switch (chars[pos]) {
                            case 'n':
                                if (GameLoop.isValidIndex(BattleEngine.pendingTarget)) {
                                    str = str + (BattleEngine.units[BattleEngine.pendingTarget].type.getName());
                                }
                                break;
                            case 'd':
                                str = str + (BattleEngine.units[BattleEngine.attackerIndex].type.getName());
                                break;
                        }
                        break;
                    case 'k':
                        if (GameLoop.isValidIndex(BattleEngine.blockerIndex)) {
                            str = str + (BattleEngine.units[BattleEngine.blockerIndex].type.getName());
                        }
                        break;
                    case 't':
                        if (GameLoop.isValidIndex(BattleEngine.supportIndex)) {
                            str = str + (BattleEngine.units[BattleEngine.supportIndex].type.getName());
                        }

                        if (BattleEngine.movePoints != 0 && GameLoop.isValidIndex(BattleEngine.supportIndex)) {
                            str = str + (formatTeamName(BattleEngine.units[BattleEngine.supportIndex].side));
                        }
                        break;
                    case 'b':
                        str = str + (BattleEngine.units[BattleEngine.secondaryTarget].type.getName());
                        break;
                    case 'd':
                        // The first test takes every savedDown of 4, so the "Repeat down" branch
                        // can never be reached.
                        if (BattleEngine.savedDown == 4) {
                            str = str + ("Touchdown");
                        } else if (BattleEngine.savedDown == 4
                                && Settings.down == 4) {
                            str = str + ("Repeat down");
                        } else if (BattleEngine.savedDown == 0) {
                            str = str + ("1st down");
                        } else if (BattleEngine.savedDown == 1) {
                            str = str + ("2nd down");
                        } else if (BattleEngine.savedDown == 2) {
                            str = str + ("3rd down");
                        } else {
                            str = str + ("4th down");
                        }
                        break;
                    case 'I':
                        int yard = (50 - Math.abs(BattleEngine.units[BattleEngine.pendingTarget].pos.z / 192));
                        if (yard <= 0) {
                            yard = 1;
                        }
                        str = str + (yard);
                        break;
                    case 'n':
                        break;
                }
                // After a code, the characters up to and including the next '#' are skipped, or up
                // to a '\0'.
                while (chars[pos] != '\0') {
                    if (chars[pos++] == '#') {
                        break;
                    }
                }
            } else {
                char c = chars[pos++];
                str = str + (c);
            }
        }
        // Each call appends a trailing space, so consecutive calls join into one text.
        String line = str + (" ");
        switch (messageTarget) {
            case 0:
                Audio.message = (Audio.message + line);
                break;
            case 1:
                RaceView.topLine = (RaceView.topLine + line);
                break;
            case 2:
                RaceView.bottomLine = (RaceView.bottomLine + line);
                break;
        }

    }

    public static final void adjustLineMarkers() {
        // Nothing is done in mode 1. Otherwise bit 2 of primaryPlayer's width draws one value in
        // ±4128 and one between centerY - 13440 and centerY - 3840.
        if (Settings.gameMode == 0x0001) {
            return;
        }
        if ((primaryPlayer.width & 2) != 0) {
            BattleEngine.randomRange(-4128, 4128);
            BattleEngine.randomRange(Settings.centerY - 13440, Settings.centerY - 3840);
        }
    }

    /**
     * Called from handleResolve for active side 1 in modes 2 and 3, and it acts only when setting
     * 0x2000 is on. A carrier more than 64 short of centerY clears the event. Otherwise the
     * distance to the side's first unit (index sideIndex * 8) decides the event type: within 384
     * it is type 3 and battle mode 10, and beyond that it is type 2.
     */
    public static final void updateBallCarrier() {
        if (!Settings.isSet(0x2000)) {
            return;
        }
        Unit unit = BattleEngine.getActiveUnit();
        if (unit.pos.z < Settings.centerY - 64) {
            BattleEngine.setEventAt((byte) 0, 0, 0);
            return;
        }
        if (BattleEngine.units[BattleEngine.sideIndex * 8].distanceSqToIndex(unit.index) < (384 * 384)) {
            BattleEngine.setEventUnit((byte) 3, unit);
            BattleEngine.setBattleMode(10, Settings.cameraYaw, Settings.centerY);
        } else {
            BattleEngine.setEventUnit((byte) 2, unit);
        }
    }

    /**
     * Side 0 gets the home team's short name and any other value the away team's, in the form "
     * (NAME)".
     */
    public static final String formatTeamName(int side) {
        if (side == 0) {
            return (" (" + Settings.homeTeam.getShortName() + ')');
        }
        return (" (" + Settings.awayTeam.getShortName() + ')');
    }

    /**
     * Lines up the focus unit's seven teammates on the slot positions of the zone type. A changed
     * zone type or side rebuilds the slots from scratch by nearest distance; the same type only
     * moves waiting units into free slots. Empty slots are then filled from their fallback lists,
     * and each occupied slot sends its unit there.
     */
    public static final void assignZones() {
        int focusUnit = BattleEngine.focusIndex;
        if (!GameLoop.isValidIndex(focusUnit)) {
            switch (ShotController.state) {
                case (0x0002):
                case (0x0004):
                case (0x0008):
                case (0x0080):
                case (0x0040):
                    focusUnit = ShotController.targetIndex;
                    break;
                default:
                    break;

            }
        }
        int prevZoneType = zoneType;
        classifyZone(focusUnit);
        // Without a valid focus unit classifyZone sets 0xff, and nothing moves. The next valid
        // call may then take the incremental path with the old zoneFocus.
        if (zoneType == 0xff) {
            return;
        }
        int offsets[][] = delta[zoneType];
        int bx = BattleEngine.units[focusUnit].pos.x;
        int by = BattleEngine.units[focusUnit].pos.z;
        int[][] slotPositions = new int[7][2];
        for (int i = 0; i != 7; i++) {
            slotPositions[i][0] = bx - (BattleEngine.sideSign() * offsets[i][0] * 192);
            slotPositions[i][1] = by - (BattleEngine.sideSign() * offsets[i][1] * 192);
        }

        // The incremental path needs both the same zone type and a focus on the same side as the
        // stored zoneFocus.
        if (prevZoneType == zoneType && BattleEngine.units[focusUnit].side == BattleEngine.units[zoneFocus].side) {
            // Same formation as before: put units that can act again into free slots.
            int slot = 0;
            while (slot != unassignedUnits.length && unassignedUnits[slot] != -1) {
                Unit unit = BattleEngine.units[unassignedUnits[slot]];
                // A waiting unit whose AI is idle-ready takes the first free slot. Its entry is
                // removed by moving the last valid entry into its place, so the same index is
                // checked again.
                if (unit.ai.isIdleReady()) {
                    for (int i = 0; i != 7; i++) {
                        if (formationUnits[i] == null) {
                            formationUnits[i] = unit;
                            break;
                        }
                    }
                    int last = slot;
                    while (last + 1 != unassignedUnits.length && unassignedUnits[last + 1] != -1) {
                        last++;
                    }
                    unassignedUnits[slot] = -1;
                    int t = unassignedUnits[slot];
                    unassignedUnits[slot] = unassignedUnits[last];
                    unassignedUnits[last] = t;
                } else {
                    slot++;
                }
            }
        } else {
            zoneFocus = focusUnit;
            // rowIndex counts the teammates other than the focus unit, so the eight units of a
            // side fill rows 0 to 6.
            int teamOffset, teamLimit, rowIndex = -1, missingCount = 0;
            teamOffset = (BattleEngine.units[focusUnit].side * 8);
            teamLimit = (teamOffset + 8);
            int costs[][] = new int[7][7];
            for (int i = teamOffset; i != teamLimit; i++) {
                int row;
                Unit unit = BattleEngine.units[i];
                if (unit.index != focusUnit) {
                    row = (++rowIndex);
                    // Only idle-ready units get a slot and distance costs. The others are listed
                    // as waiting, their slot is left empty, and their rows get a fixed large cost.
                    if (unit.ai.isIdleReady()) {
                        formationUnits[row] = unit;
                        Point pt = new Point();
                        for (int j = 0; j != 7; j++) {
                            pt.x = slotPositions[j][0];
                            pt.y = slotPositions[j][1];
                            costs[row][j] = (unit.distanceSqTo(pt));
                        }
                    } else {
                        unassignedUnits[missingCount++] = unit.index;
                        formationUnits[row] = null;
                        for (int j = 0; j != 7; j++) {
                            costs[row][j] = (1611526157);
                        }
                    }
                }
            }
            // The rest of the waiting list is padded with -1, which ends the scans.
            while (missingCount != unassignedUnits.length) {
                unassignedUnits[missingCount++] = -1;
            }
            boolean done;
            do {
                done = true;
                for (int j = 0; j != 7; j++) {
                    if (formationUnits[j] == null) {
                        continue;
                    }
                    for (int k = j + 1; k < 7; k++) {
                        if (formationUnits[k] == null) {
                            continue;
                        }
                        // A nearer unit takes slot j, and its cost row goes with it, so each slot
                        // gets the nearest unit not placed in an earlier slot.
                        if (costs[j][j] > costs[k][j]) {
                            Unit swapped = formationUnits[j];
                            formationUnits[j] = formationUnits[k];
                            formationUnits[k] = swapped;
                            int[] q = costs[j];
                            costs[j] = costs[k];
                            costs[k] = q;
                            done = false;
                        }
                    }
                }
            } while (!done);
        }
        boolean done;

        // Fill empty slots from their fallback slots.
        do {
            done = true;
            for (int i = 0; i != 7; i++) {
                if (formationUnits[i] != null) {
                    continue;
                }
                // Fallback lists end at 255. For type 0, an empty slot 0 takes the unit in slot 6,
                // and the now-empty slot 6 can pull from 5, 4 or 3 on the next pass.
                for (int j = 0; j != 4; j++) {
                    if (fallbackSlots[zoneType][i][j] == 255) {
                        break;
                    }
                    if (formationUnits[fallbackSlots[zoneType][i][j]] == null) {
                        continue;
                    }
                    Unit t = formationUnits[i];
                    formationUnits[i] = formationUnits[fallbackSlots[zoneType][i][j]];
                    formationUnits[fallbackSlots[zoneType][i][j]] = t;
                    done = false;
                    break;
                }
            }
        } while (!done);
        for (int i = 0; i != 7; i++) {
            if (formationUnits[i] == null) {
                continue;
            }
            // Each placed unit is sent to its slot position along with the slot number.
            formationUnits[i].ai.moveToFormationSlot(slotPositions[i][0], slotPositions[i][1], i);
        }
    }

    /**
     * The checks run in order: x at or below -3776 gives type 1 and x at or above 3776 gives type
     * 0, whatever the mode. After that comes type 2 (mode 1 with ShotController bit 0x20 clear),
     * then type 3 (width bit 2 of BattleEngine.lastUnitType), and otherwise type 4.
     */
    public static final void classifyZone(int index) {
        if (GameLoop.isValidIndex(index)) {
            int x = BattleEngine.units[index].pos.x;
            if (x <= -3776) {
                zoneType = 0x01;
                return;
            }
            if (x >= 3776) {
                zoneType = 0x00;
                return;
            }

            if (BattleEngine.battleMode == 0x01
                    && (ShotController.state & (0x0020)) == 0x00) {
                zoneType = 0x02;
                return;
            }

            if ((BattleEngine.lastUnitType.width & 2) != 0x00) {
                zoneType = 0x03;
                return;
            }
            zoneType = 0x04;
        } else {
            zoneType = 0xff;
        }
    }

    /**
     * Needs an occupied slot. Its unit goes into the first -1 entry of unassignedUnits and the
     * slot is emptied; when the list is full, the slot is still emptied but the unit is not
     * listed.
     */
    public static final void unmarkPlayer(int slot) {
        for (int i = 0; i != unassignedUnits.length; i++) {
            if (unassignedUnits[i] == -1) {
                unassignedUnits[i] = formationUnits[slot].index;
                break;
            }
        }
        formationUnits[slot] = null;
    }
}
