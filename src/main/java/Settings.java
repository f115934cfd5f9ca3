/**
 * The game's state store: option and progress flags, the teams, the season, the live match and
 * the career statistics, all static. Four record stores keep it between runs: 65536 the flags,
 * 65537 the season and career, 65538 the play-calling weights and 65539 the match in progress.
 */
public final class Settings {
    /**
     * Option and progress bits, read with isSet and changed with setFlag; they are stored alone in
     * record store 65536, and every save method writes them first through saveSettings.
     */
    public static int flags;
    // The live match. Distances are in 1/192 yard.
    public static int activeSide;
    public static int centerY;
    public static int firstDownLine;
    public static int cameraYaw;
    public static int down;
    public static int gameMode;
    public static int quarter;
    public static int timeLeftMs;
    public static int challenges;
    public static int overtimeRound;
    public static int possession;
    public static int currentSide;
    /**
     * Stays -1 until a match sets a starting side; saveProgress and loadProgress carry it like the
     * other match fields.
     */
    public static int startingSide = -1;
    public static int[] scores = new int[2];
    public static int[] sideYards = new int[2];
    public static int[] yardsExtra = new int[2];
    public static int[] timeSeconds = new int[2];
    public static int[][] statTable = new int[4][];
    public static int minutesSetting;
    // The teams: indices into LeagueData.players and the records they pick.
    public static int homeIndex;
    public static int awayIndex;
    public static CharData homeTeam;
    public static CharData awayTeam;
    // The season.
    public static int phase;
    public static int modeOption;
    public static int difficulty;
    public static int stageState;
    public static int playCount;
    public static int matchupSide;
    public static int homeStreak;
    public static int playoffRound;
    public static int stageIndex;
    /**
     * Five entries, -1 each until chosen; saveLeague writes each as a full int and load casts it
     * back to short.
     */
    public static short[] selectedPlayers = {-1, -1, -1, -1, -1};
    public static int stageLimit;
    public static int phaseTick;
    public static int pendingCount;
    public static int turnCount;
    public static int roundCount;
    public static int resultCode;
    // Career statistics.
    public static int gamesPlayed;
    public static int gamesWon;
    public static int gamesDrawn;
    public static int goalsFor;
    public static int goalsAgainst;
    // Read and write cursor of the save buffers.
    public static byte[] activeBuffer;
    public static int bufferPos;
    /**
     * Holds record 65538: load reads it here directly, without the cursor, and saveProgress fills
     * it through the cursor.
     */
    public static byte[] statsBuffer = new byte[8192];
    /**
     * Every flags, season and match record passes through these 2048 bytes; a write past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] saveBuffer = new byte[2048];

    public static final boolean isSet(int mask) {
        return (flags & mask) != 0;
    }

    public static final void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public static final void writeByte(int value) {
        activeBuffer[bufferPos++] = (byte) value;
    }

    public static final byte readByte() {
        return activeBuffer[bufferPos++];
    }

    /**
     * Big-endian: 0x01020304 is written as bytes 1, 2, 3, 4, and the byte cast in writeByte keeps
     * only the low 8 bits of each shift.
     */
    public static final void writeInt(int value) {
        writeByte(value >> 24);
        writeByte(value >> 16);
        writeByte(value >> 8);
        writeByte(value);
    }

    public static final int readInt() {
        // Java evaluates the operands left to right, so the four bytes are read in order. The
        // first byte stays signed to carry the sign; the other three are masked so a byte such as
        // -1 does not fill the upper bits. For example, FF FF FF FE gives -2.
        return readByte() << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
    }

    /**
     * Picks the two teams of the next match by index and loads their rosters. An away index of -1
     * keeps the away team.
     */
    public static final void setTeams(int home, int away) {
        // Both indices must lie within LeagueData.players.
        homeIndex = home;
        homeTeam = LeagueData.players[home];
        if (away >= 0) {
            awayIndex = away;
            awayTeam = LeagueData.players[away];
        }
        // Runs once both teams are set, including when only the home team changed.
        LeagueData.loadPlayCards();
    }

    /**
     * Reads the flags and the season back. Empty stores leave the defaults; a corrupt record throws
     * a RuntimeException, after which the caller clears the stores and tries again.
     */
    public static final void load() {
        if (open(65536)) {
            flags = readInt();
        }
        if (open(65537)) {
            // Reads home, then away, in the order saveLeague wrote them; every read below must
            // keep saveLeague's write order exactly.
            setTeams(readInt(), readInt());
            phase = readInt();
            modeOption = readInt();
            difficulty = readInt();
            stageState = readInt();
            playCount = readInt();
            matchupSide = readInt();
            homeStreak = readInt();
            playoffRound = readInt();
            stageIndex = readInt();
            minutesSetting = readInt();
            for (int i = 0; i < 5; ++i) {
                selectedPlayers[i] = (short) readInt();
            }
            gamesPlayed = readInt();
            gamesWon = readInt();
            gamesDrawn = readInt();
            goalsFor = readInt();
            goalsAgainst = readInt();
            // Continues from the same cursor, after the career fields, mirroring
            // LeagueData.saveState in saveLeague.
            LeagueData.loadState();
        }
        // Only records whether store 65538 has data; the bytes stay unparsed in statsBuffer.
        ChoiceMenu.savedStatsPending = ResourceLoader.readRecord(65538, 1, statsBuffer, 0) > 0;
        ResourceLoader.closeStore();
    }

    public static final void saveSettings() {
        begin();
        writeInt(flags);
        store(65536);
    }

    public static final void saveLeague() {
        // Writes the flags record first; begin then restarts the cursor for the season record.
        saveSettings();
        begin();
        writeInt(homeIndex);
        writeInt(awayIndex);
        writeInt(phase);
        writeInt(modeOption);
        writeInt(difficulty);
        writeInt(stageState);
        writeInt(playCount);
        writeInt(matchupSide);
        writeInt(homeStreak);
        writeInt(playoffRound);
        writeInt(stageIndex);
        writeInt(minutesSetting);
        for (int i = 0; i < 5; ++i) {
            writeInt(selectedPlayers[i]);
        }
        writeInt(gamesPlayed);
        writeInt(gamesWon);
        writeInt(gamesDrawn);
        writeInt(goalsFor);
        writeInt(goalsAgainst);
        LeagueData.saveState();
        store(65537);
    }

    /**
     * Keeps the match in progress and the play-calling weights that ChoiceMenu has learned.
     */
    public static final void saveProgress() {
        saveSettings();
        begin();
        writeInt(activeSide);
        writeInt(centerY);
        writeInt(firstDownLine);
        writeInt(cameraYaw);
        writeInt(down);
        writeInt(gameMode);
        writeInt(quarter);
        writeInt(timeLeftMs);
        writeInt(challenges);
        writeInt(overtimeRound);
        writeInt(possession);
        writeInt(currentSide);
        writeInt(startingSide);
        // The fields of side 0 come first, then those of side 1, each side in the same four-field
        // order that loadProgress reads.
        for (int i = 0; i < 2; ++i) {
            writeInt(scores[i]);
            writeInt(sideYards[i]);
            writeInt(yardsExtra[i]);
            writeInt(timeSeconds[i]);
        }
        store(65539);
        // Does not go through begin, so the cursor moves to statsBuffer instead of saveBuffer.
        activeBuffer = statsBuffer;
        bufferPos = 0;
        ChoiceMenu.saveStats();
        // If saveStats wrote nothing, the earlier 65538 record is left untouched.
        if (bufferPos > 0) {
            store(65538);
            ChoiceMenu.savedStatsPending = true;
        }
    }

    public static final void resetProgress() {
        // Clears only the match in progress; the flags, the season and the learned weights stay.
        ResourceLoader.clearStore(65539);
    }

    /**
     * Brings back the match in progress, with its teams, before it is continued.
     */
    public static final void loadProgress() {
        // Store 65539 holds no team indices, so the ones already in memory, from load or from this
        // session, pick the rosters.
        setTeams(homeIndex, awayIndex);
        // If the store is empty, every match field keeps its current value.
        if (open(65539)) {
            activeSide = readInt();
            centerY = readInt();
            firstDownLine = readInt();
            cameraYaw = readInt();
            down = readInt();
            gameMode = readInt();
            quarter = readInt();
            timeLeftMs = readInt();
            challenges = readInt();
            overtimeRound = readInt();
            possession = readInt();
            currentSide = readInt();
            startingSide = readInt();
            for (int i = 0; i < 2; ++i) {
                scores[i] = readInt();
                sideYards[i] = readInt();
                yardsExtra[i] = readInt();
                timeSeconds[i] = readInt();
            }
        }
        ResourceLoader.closeStore();
    }

    public static final void resetStatistics() {
        gamesPlayed = 0;
        gamesWon = 0;
        gamesDrawn = 0;
        goalsFor = 0;
        goalsAgainst = 0;
        // Also rewrites the flags record, because saveLeague begins with saveSettings.
        saveLeague();
    }

    private static final void begin() {
        activeBuffer = saveBuffer;
        bufferPos = 0;
    }

    /**
     * The store is cleared before the append, so it holds only this buffer's first bufferPos
     * bytes.
     */
    private static final void store(int storeId) {
        ResourceLoader.clearStore(storeId);
        ResourceLoader.appendRecord(storeId, activeBuffer, 0, bufferPos);
        ResourceLoader.closeStore();
    }

    /**
     * True only when record 1 holds at least one byte; begin has just set the cursor to saveBuffer
     * at 0, ready for readInt.
     */
    private static final boolean open(int storeId) {
        begin();
        return ResourceLoader.readRecord(storeId, 1, saveBuffer, 0) > 0;
    }
}
