/*
 * Holds the league's shared static state and runs a season around the user's team. loadGameData
 * reads the entry records and the fixed pairing table, and loadPlayCards fills two sides of 35
 * play cards. A match cycle picks the opponent through prepareNextMatch or prepareTurn, then calls
 * finishMatch. finishMatch simulates the other games of the round, logs the user's game, rebuilds
 * standings and places, and sets Settings.stageState for the next step. All of these share
 * parallel game-log arrays indexed below gameCount, and entry codes double as indices into
 * players. saveState and loadState write and read that log in a fixed order.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LeagueData
{
    public static final String positionNames[];
    public static final int positionGroups[];
    /**
     * Entries indexed by code: the codes stored in the log and in matchupData are used directly as
     * indices into this array.
     */
    public static CharData players[];
    /**
     * Capacity of the game log: 12 rounds of 16 games use 192 of the 204 entries.
     */
    public static final int MAX_GAMES = 204;
    /**
     * These seven arrays are parallel, and index i describes one game. pairFlags packs the slot
     * value in bits 0 to 2, the flagged mark in bit 3 and the lock mark in bit 4.
     */
    public static final byte pairHomeIds[] = new byte[MAX_GAMES];
    public static final byte pairAwayIds[] = new byte[MAX_GAMES];
    public static final byte homeScores[] = new byte[MAX_GAMES];
    public static final byte awayScores[] = new byte[MAX_GAMES];
    public static final byte pairFlags[] = new byte[MAX_GAMES];
    public static final byte homeRanks[] = new byte[MAX_GAMES];
    public static final byte awayRanks[] = new byte[MAX_GAMES];
    /**
     * gameCount is the next free log index. lastGameCount is where the current random round began,
     * which isPaired uses.
     */
    public static int gameCount;
    public static int lastGameCount;
    /**
     * Indexed by Settings.phase, this table gives the number of logged matches in a season.
     * advanceStage also uses the values 12 and 5 to choose how opponents are picked.
     */
    public static final byte stageThresholds[];
    /**
     * Indexed by Settings.modeOption, so modeOption must be 0 or 1.
     */
    public static final byte playoffRounds[];
    /**
     * Indexed by Settings.difficulty, so difficulty must be 0 or 1.
     */
    public static final byte quarterMinutes[];
    /**
     * Pairs of entry codes, home then away, grouped 16 pairs to a stage block.
     */
    public static byte matchupData[];
    /**
     * Indexed as [side][slot], with two sides of 35 cards.
     */
    public static PlayCard playerSlots[][];
    public static byte lockedSlots[];
    /**
     * Number of entries read into players. The loops and random draws below use it as their upper
     * bound.
     */
    public static int playerCount;
    
    static 
    {
        positionNames = new String[] {
                "QB", "HB", "FB", "WR", "TE", "C", "OG", "OT", "DT", "DE", 
                "MLB", "LOLB", "ROLB", "CB", "SS", "FS", "K", "P", "PR", "KR"
        };
        // There is one value per play-card slot (35 in all), and each value lies from 0 to 19,
        // inside the index range of positionNames.
        positionGroups = new int[] {
                0, 0, 1, 2, 3, 3, 3, 3, 4, 4, 
                5, 6, 6, 7, 7, 8, 8, 8, 9, 9, 
                9, 10, 10, 11, 12, 13, 13, 13, 13, 14, 
                15, 16, 17, 18, 19
        };
        gameCount = 0;
        lastGameCount = 0;
        stageThresholds = new byte[] { 1, 5, 12 };
        playoffRounds = new byte[] { 2, 4 };
        quarterMinutes = new byte[] { 3, 7 };
        playerSlots = new PlayCard[2][35];
        lockedSlots = new byte[2];
    }
    
    /**
     * Must run before loadPlayCards and loadState, which use the PlayCard objects created at the
     * end. An IOException silently abandons the remaining reads, but the slot setup and
     * Settings.setTeams(8, 18) still run.
     */
    public static final void loadGameData() {
        try {
            DataInputStream dataInputStream;
            // The resource 40 header holds the entry count, then the length of the shared text.
            // One CharData record per entry follows, then the text as chars.
            playerCount = (dataInputStream = ResourceLoader.openStream(40)).readShort();
            final short textLength = dataInputStream.readShort();
            players = new CharData[playerCount];
            for (int i = 0; i < playerCount; ++i) {
                players[i] = new CharData(dataInputStream);
            }
            // All CharData records share this one char buffer, sized by the header's text length.
            CharData.chars = new char[textLength];
            ResourceLoader.readChars(dataInputStream, CharData.chars, 0, textLength);
            dataInputStream.close();
            resetPlayerStats();
            final short matchupCount = (dataInputStream = ResourceLoader.openStream(41)).readShort();
            // Skips a 2-byte field after the pair count; pairs follow as home,away bytes.
            dataInputStream.skipBytes(2);
            // For example, a count of 192 reads 384 bytes, with pair i at matchupData[2i] and
            // matchupData[2i + 1].
            dataInputStream.readFully(matchupData = new byte[matchupCount * 2], 0, matchupCount * 2);
            dataInputStream.close();
        }
        catch (IOException ex) {}
        // Each side starts with no locked slot (-1) and 35 blank cards that loadPlayCards fills
        // later.
        for (int i = 0; i < 2; ++i) {
            lockedSlots[i] = -1;
            for (int j = 0; j < 35; ++j) {
                playerSlots[i][j] = new PlayCard();
            }
        }
        Settings.setTeams(8, 18);
    }
    
    public static final void resetPlayerStats() {
        for (int i = 0; i < playerCount; ++i) {
            players[i].wins = (players[i].losses = (players[i].games = 0));
        }
    }
    
    /**
     * Needs the cards created by loadGameData and needs Settings.homeIndex and Settings.awayIndex
     * set. Any exception ends loading silently and leaves the remaining cards as they were.
     */
    public static final void loadPlayCards() {
        try {
            DataInputStream dataInputStream;
            // Resource 327680 holds a group count, then for each group a size byte and eight
            // rating bytes that every slot in that group copies.
            final int groupCount = (dataInputStream = ResourceLoader.openStream(327680)).readUnsignedByte();
            int slot = 0;
            // One scratch PlayCard only holds the current group's ratings while they are copied
            // out; it is not stored in the slots.
            final PlayCard playCard = new PlayCard();
            for (int i = 0; i < groupCount; ++i) {
                final int groupSize = dataInputStream.readUnsignedByte();
                playCard.rating1 = dataInputStream.readUnsignedByte();
                playCard.rating2 = dataInputStream.readUnsignedByte();
                playCard.rating3 = dataInputStream.readUnsignedByte();
                playCard.rating4 = dataInputStream.readUnsignedByte();
                playCard.rating5 = dataInputStream.readUnsignedByte();
                playCard.rating6 = dataInputStream.readUnsignedByte();
                playCard.rating7 = dataInputStream.readUnsignedByte();
                playCard.rating8 = dataInputStream.readUnsignedByte();
                // slot runs across all groups, so the group sizes together must not exceed 35 slots.
                // Both sides get the same ratings.
                for (int j = 0; j < groupSize; ++j, ++slot) {
                    // Example: group sizes 3 and 2 give slots 0 to 2 the first group's ratings and
                    // slots 3 and 4 the second group's.
                    playerSlots[0][slot].set(0, slot, null, 'a', slot, playCard.rating1, playCard.rating2, playCard.rating3, playCard.rating4, playCard.rating5, playCard.rating6, playCard.rating7, playCard.rating8);
                    playerSlots[1][slot].set(0, slot, null, 'a', slot, playCard.rating1, playCard.rating2, playCard.rating3, playCard.rating4, playCard.rating5, playCard.rating6, playCard.rating7, playCard.rating8);
                }
            }
            dataInputStream.close();
            dataInputStream = ResourceLoader.openStream(327681);
            final byte[] nameBytes = new byte[20];
            for (int side = 0; side < 2; ++side) {
                int team;
                if (side == 0) {
                    team = Settings.homeIndex;
                }
                else {
                    team = Settings.awayIndex;
                }
                // the stream starts with a table of offsets, one per slot
                dataInputStream.reset();
                // Example: team index 3 reads the offset stored at bytes 6 and 7. The second reset
                // makes that offset count from the stream start, so the two sides read
                // independently.
                dataInputStream.skipBytes(team * 2);
                final int offset = dataInputStream.readUnsignedShort();
                dataInputStream.reset();
                dataInputStream.skipBytes(offset);
                // Each of the 34 records is an initial byte, a length byte and that many
                // ISO-8859-1 name bytes.
                for (int l = 0; l < 34; ++l) {
                    final PlayCard card;
                    (card = playerSlots[side][l]).initial = (char)dataInputStream.readByte();
                    final byte length = dataInputStream.readByte();
                    // Labels longer than 20 characters would overflow nameBytes.
                    dataInputStream.readFully(nameBytes, 0, length);
                    card.name = new String(nameBytes, 0, length, "ISO-8859-1");
                }
                // Slot 34 has no record of its own and copies the initial and name of slot 33.
                playerSlots[side][34].initial = playerSlots[side][33].initial;
                playerSlots[side][34].name = new String(playerSlots[side][33].name);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Order matters here. The other games of the round are simulated before recordMatch adds the
     * user's game, so runRandomPairings can leave out both current teams. updateStandings then
     * ranks the full round before updateState reads the new place.
     */
    public static final void finishMatch() {
        // startDrive sets flag 256. With that flag set, or outside a season, no other games are
        // simulated. Flag 32 marks the play-offs, where only the round counter moves on.
        if (!Settings.isSet(256) && seasonActive()) {
            if (!Settings.isSet(32)) {
                if (isLastStage()) {
                    runPairings();
                }
                else {
                    runRandomPairings();
                }
            }
            else {
                advancePlayoffRound();
            }
        }
        recordMatch();
        updateStandings();
        updateState();
        // 259 equals 256 | 2 | 1, the three flag values that prepareNextMatch tests.
        Settings.setFlag(259, false);
    }
    
    /**
     * Starts a one-off game against a random opponent. Flag 0x100 (256) makes finishMatch,
     * prepareNextMatch and updateState skip the season logic. Settings.homeTeam must already be
     * set, because pickRandomOpponent compares against its code.
     */
    public static final void startDrive() {
        resetDriveState();
        Settings.flags |= 0x100;
        Settings.awayIndex = pickRandomOpponent();
        Settings.setTeams(Settings.homeIndex, Settings.awayIndex);
        Settings.phaseTick = 0;
    }
    
    /**
     * 483 equals 256 | 128 | 64 | 32 | 2 | 1, the flag values tested elsewhere in this class.
     * Setting gameCount to 0 empties the log without wiping the arrays; old entries are
     * overwritten as new games are added.
     */
    public static final void resetDriveState() {
        Settings.setFlag(483, false);
        Settings.playCount = 0;
        Settings.homeStreak = 0;
        Settings.playoffRound = 0;
        Settings.pendingCount = 0;
        Settings.stageIndex = 0;
        Settings.turnCount = 0;
        Settings.roundCount = 0;
        gameCount = 0;
        Settings.stageState = 0;
        // Settings.phase must be 0 to 2 and Settings.difficulty 0 or 1 to stay inside these
        // tables. For example, phase 2 gives a limit of 12.
        Settings.stageLimit = stageThresholds[Settings.phase];
        Settings.minutesSetting = (short)quarterMinutes[Settings.difficulty];
        // -1 marks an empty pick, and fillSelections only fills the list while the first pick is
        // -1.
        for (int i = 0; i < 5; ++i) {
            Settings.selectedPlayers[i] = -1;
        }
    }
    
    /**
     * Refreshes homeTeam from homeIndex before any scheduling, because the pairing code compares
     * codes against it. Flags 256, 1 or 2, or a state that isStageDone accepts, leave the teams as
     * they are. Flag 2 is cleared at the end in every case.
     */
    public static final void prepareNextMatch() {
        Settings.stageLimit = stageThresholds[Settings.phase];
        Settings.minutesSetting = (short)quarterMinutes[Settings.difficulty];
        Settings.homeTeam = players[Settings.homeIndex];
        if (!Settings.isSet(256) && !Settings.isSet(1) && !Settings.isSet(2) && !isStageDone()) {
            if (seasonActive()) {
                advanceStage();
                Settings.stageState = 1;
            }
            else {
                Settings.setTeams(Settings.homeIndex, Settings.awayIndex);
            }
        }
        Settings.setFlag(2, false);
    }
    
    /**
     * States 1, 3 and 5 are set straight after advanceStage or refreshOpponent has run, so
     * prepareNextMatch does not advance a second time.
     */
    public static final boolean isStageDone() {
        if (Settings.stageState == 1 || Settings.stageState == 3 || Settings.stageState == 5) {
            return true;
        }
        return false;
    }
    
    /**
     * matchupSide is the place rankGroup last gave the user's team.
     */
    public static final boolean reachedPlayoffs() {
        // A play-off of n rounds takes the top 2^n places: 4 for two rounds, 16 for four.
        if (Settings.matchupSide <= 1 << playoffRounds[Settings.modeOption]) {
            return true;
        }
        return false;
    }
    
    /**
     * Rebuilds one entry's record from the whole log on each call. [0] is the code, [1] wins, [2]
     * losses, [3] draws, [4] points (2 per win, 1 per draw), [6] the place from the latest ranked
     * game, and [5] stays 0. Flagged games are skipped. Example: a 13-3 home win and a 7-7 away
     * draw give wins 1, draws 1 and points 3.
     */
    public static final byte[] buildPlayerStats(final int code) {
        final byte[] stats = new byte[7];
        stats[0] = (byte)code;
        for (int i = 0; i < gameCount; ++i) {
            if (!isFlagged(i)) {
                if (pairHomeIds[i] == code) {
                    // A zero rank means the game has not been ranked yet, so the place found
                    // earlier is kept.
                    if (homeRanks[i] != 0) {
                        stats[6] = homeRanks[i];
                    }
                    if (homeScores[i] > awayScores[i]) {
                        ++stats[1];
                        stats[4] += 2;
                    }
                    else if (homeScores[i] < awayScores[i]) {
                        ++stats[2];
                    }
                    else {
                        ++stats[3];
                        ++stats[4];
                    }
                }
                else if (pairAwayIds[i] == code) {
                    if (awayRanks[i] != 0) {
                        stats[6] = awayRanks[i];
                    }
                    if (awayScores[i] > homeScores[i]) {
                        ++stats[1];
                        stats[4] += 2;
                    }
                    else if (awayScores[i] < homeScores[i]) {
                        ++stats[2];
                    }
                    else {
                        ++stats[3];
                        ++stats[4];
                    }
                }
            }
        }
        return stats;
    }
    
    public static final int getPlayerTeam(final int n) {
        return players[n].team;
    }
    
    public static final int getPlayerLevel(final int n) {
        return players[n].level;
    }
    
    /**
     * Entries match only when both team and level are equal. fillSelections uses this for its
     * group rule.
     */
    public static final boolean samePlayerGroup(final int first, final int second) {
        if (getPlayerTeam(first) == getPlayerTeam(second) && getPlayerLevel(first) == getPlayerLevel(second)) {
            return true;
        }
        return false;
    }
    
    /**
     * Collects entries whose place stats[6] lies from first + 1 to last + 1 and sorts them by
     * place. span is last - first, and the loop stops once span + 1 entries are found. So last -
     * first must be at most 4 to fit the five rows, and the sort assumes span + 1 rows were
     * filled. Example: first 0 and last 3 gather places 1 to 4 into rows 0 to 3.
     */
    public static final byte[][] collectCandidates(final int first, final int last) {
        final byte[][] candidates = new byte[5][];
        int found = 0;
        final int lowRank = first + 1;
        final int highRank;
        final int span = (highRank = last + 1) - lowRank;
        for (int i = 0; i < playerCount; ++i) {
            // A non-matching entry's stats stay in row found only until the next entry overwrites
            // them.
            candidates[found] = buildPlayerStats(players[i].code);
            if (candidates[found][6] >= lowRank && candidates[found][6] <= highRank && ++found > span) {
                break;
            }
        }
        // A bubble sort over rows 0 to span puts the places in ascending order.
        for (int i = 0; i < span; ++i) {
            for (int j = 0; j < span; ++j) {
                if (candidates[j][6] > candidates[j + 1][6]) {
                    final byte[] swap = candidates[j];
                    candidates[j] = candidates[j + 1];
                    candidates[j + 1] = swap;
                }
            }
        }
        return candidates;
    }
    
    /**
     * Example: at place 1 it passes 1, which findMatchup turns into a search for place 2. At any
     * other place it passes 2, which becomes a search for place 1. The round is playCount - 1, the
     * block rankGroup ranked last.
     */
    public static final void pickOpponent() {
        final int opponent = findMatchup((Settings.matchupSide == 1) ? 1 : 2, Settings.playCount - 1);
        Settings.setTeams(Settings.homeIndex, opponent);
    }
    
    /**
     * Turns target into its partner place (odd + 1, even - 1, so 1 becomes 2 and 4 becomes 3). It
     * returns the code of the first entry in the round's 16 games that holds that place. Round 0
     * uses each entry's base rank from players, and later rounds use the place from
     * buildPlayerStats. It returns 0 when nothing matches, which is also a valid code.
     */
    public static final int findMatchup(int target, final int round) {
        if ((target & 0x1) == 0x1) {
            ++target;
        }
        else {
            --target;
        }
        final int start = round * 16;
        for (int end = start + 16, i = start; i < end; ++i) {
            final byte[] homeStats = buildPlayerStats(pairHomeIds[i]);
            final byte[] awayStats = buildPlayerStats(pairAwayIds[i]);
            int homeRank;
            if (round == 0) {
                homeRank = players[homeStats[0]].rank;
            }
            else {
                homeRank = homeStats[6];
            }
            int awayRank;
            if (round == 0) {
                awayRank = players[awayStats[0]].rank;
            }
            else {
                awayRank = awayStats[6];
            }
            if (homeRank == target) {
                return homeStats[0];
            }
            if (awayRank == target) {
                return awayStats[0];
            }
        }
        return 0;
    }
    
    public static final boolean isDisabled() {
        return false;
    }
    
    public static final boolean isLocked() {
        return Settings.isSet(128);
    }
    
    public static final void refreshOpponent() {
        pickOpponent();
    }
    
    /**
     * Sets Settings.stageState from the finished match. 1 means the next season match is chosen, 2
     * the season ended without a play-off place, and 3 the play-offs were entered. 4 means a
     * play-off loss, 5 the last play-off round was reached, and 7 a non-loss after flag 64. A draw
     * counts as a non-loss here.
     */
    public static final void updateState() {
        if (!Settings.isSet(256) && seasonActive()) {
            if (!Settings.isSet(32)) {
                // Example: in phase 1 the threshold is 5, so after the fifth logged match
                // playCount equals 5 and the play-off check runs. Phase 0 has a threshold of 1.
                if (Settings.playCount < stageThresholds[Settings.phase]) {
                    advanceStage();
                    Settings.stageState = 1;
                }
                else if (Settings.playCount == stageThresholds[Settings.phase]) {
                    if (reachedPlayoffs()) {
                        refreshOpponent();
                        Settings.flags |= 0x20;
                        // The mask clears bit 15 (0x8000) and keeps every other flag.
                        Settings.flags &= 0xFFFF7FFF;
                        Settings.stageState = 3;
                        Settings.resultCode = 0;
                    }
                    else {
                        Settings.stageState = 2;
                    }
                }
            }
            else if (!Settings.isSet(64)) {
                if (Settings.scores[0] < Settings.scores[1]) {
                    Settings.stageState = 4;
                }
                else {
                    refreshOpponent();
                    // Reaching round playoffRounds - 1 ends the playoff run with state 5
                    // and sets flag 64.
                    if (Settings.playoffRound == playoffRounds[Settings.modeOption] - 1) {
                        Settings.stageState = 5;
                        Settings.flags |= 0x40;
                    }
                }
            }
            else if (Settings.scores[0] < Settings.scores[1]) {
                Settings.stageState = 4;
            }
            else {
                Settings.stageState = 7;
            }
        }
    }
    
    /**
     * Chooses the next opponent by season length. 12 matches use the stored pairing table, 5 use
     * the random picks from fillSelections, and 1 (phase 0) chooses nothing here.
     */
    public static final void advanceStage() {
        if (stageThresholds[Settings.phase] == 12) {
            selectNextMatch();
        }
        else if (stageThresholds[Settings.phase] == 5) {
            selectCurrentChoice();
        }
    }
    
    /**
     * Looks for the user's pair in the current block of 16 pairs. If the block has none,
     * runPairings simulates that block and moves stageIndex on, standings are recounted, and the
     * next block is searched. A second miss passes -1 to setTeams.
     */
    public static final void selectNextMatch() {
        int start = Settings.stageIndex * 16;
        int opponent;
        if ((opponent = findPairedOpponent(start, start + 16)) == -1) {
            runPairings();
            updateStandings();
            start = Settings.stageIndex * 16;
            opponent = findPairedOpponent(start, start + 16);
        }
        Settings.setTeams(Settings.homeIndex, opponent);
    }
    
    /**
     * Returns the other code from the last pair in start to end - 1 that contains the user's code,
     * or -1 if there is none. Example: start 32 scans matchupData bytes 64 to 95.
     */
    public static final int findPairedOpponent(final int start, final int end) {
        byte opponent = -1;
        for (int i = start; i < end; ++i) {
            if (LeagueData.matchupData[i * 2] == Settings.homeTeam.code) {
                opponent = LeagueData.matchupData[i * 2 + 1];
            }
            else if (LeagueData.matchupData[i * 2 + 1] == Settings.homeTeam.code) {
                opponent = LeagueData.matchupData[i * 2];
            }
        }
        return opponent;
    }
    
    /**
     * A bound of 0 returns 0 instead of calling randomRange with an upper end of -1.
     */
    public static final int randomBelow(final int bound) {
        if (bound == 0) {
            return 0;
        }
        return BattleEngine.randomRange(0, bound - 1);
    }
    
    public static final boolean isSelectedPlayer(final int n) {
        for (int i = 0; i < 5; ++i) {
            if (Settings.selectedPlayers[i] == n) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Outside a season it just reapplies the current teams. In phase 1, fillSelections runs first
     * so that selectCurrentChoice has picks to read; phase 2 uses the pairing table instead.
     */
    public static final void prepareTurn() {
        if (seasonActive()) {
            if (!isLastStage()) {
                fillSelections();
            }
            advanceStage();
        }
        else {
            Settings.setTeams(Settings.homeIndex, Settings.awayIndex);
        }
    }
    
    /**
     * The five picks stay fixed until resetDriveState sets the first one back to -1. Each pick is
     * redrawn at random until it differs from the user's code and from earlier picks and meets the
     * group rule. The loop only ends if at least four entries outside the user's group and one
     * inside it exist.
     */
    public static final void fillSelections() {
        if (Settings.selectedPlayers[0] != -1) {
            return;
        }
        final int code = Settings.homeTeam.code;
        // stageIndex restarts at 0, so selectCurrentChoice begins with the first pick.
        Settings.stageIndex = 0;
        // the first four picks come from other groups, the last one from the player's own group
        for (int i = 0; i != 5; ++i) {
            while (true) {
                final int candidate = BattleEngine.randomRange(0, playerCount - 1);
                if (candidate != code && !isSelectedPlayer(candidate) && ((i < 4) ? (!samePlayerGroup(candidate, code)) : samePlayerGroup(candidate, code))) {
                    Settings.selectedPlayers[i] = (short)candidate;
                    break;
                }
            }
        }
    }
    
    public static final void advancePlayoffRound() {
        ++Settings.playoffRound;
    }
    
    /**
     * Simulates the 16 stored pairs of block stageIndex, skipping any pair that contains the
     * user's code, then moves stageIndex on; from stageIndex 12 on it does nothing. Example:
     * stageIndex 2 plays pairs 32 to 47. matchupData must hold at least (stageIndex + 1) * 16
     * pairs.
     */
    public static final void runPairings() {
        int done = 0;
        int paired = 0;
        int pair = Settings.stageIndex * 16;
        if (Settings.stageIndex < 12) {
            while (done == 0) {
                final byte home = LeagueData.matchupData[pair * 2];
                final byte away = LeagueData.matchupData[pair * 2 + 1];
                if (home != Settings.homeTeam.code && away != Settings.homeTeam.code) {
                    pairPlayers(home, away, false);
                }
                // paired counts from 0, so the loop ends after offset 15, which is 16 pairs in
                // all.
                if (paired == 15) {
                    done = 1;
                }
                ++pair;
                ++paired;
            }
            ++Settings.stageIndex;
        }
    }
    
    /**
     * Adds 15 random games between entries other than the two current teams, with each entry used
     * at most once. lastGameCount marks where this round's games start, so isPaired only looks at
     * them. The draw loop retries until it finds a free pair, so it needs at least 30 entries
     * besides the two current teams.
     */
    public static final void runRandomPairings() {
        int paired = 0;
        int done = 0;
        lastGameCount = gameCount;
        while (done == 0) {
            final int first = randomBelow(playerCount);
            final int second = randomBelow(playerCount);
            if (first == Settings.homeTeam.code || second == Settings.homeTeam.code || first == Settings.awayTeam.code || second == Settings.awayTeam.code || isPaired(first) || isPaired(second) || first == second) {
                continue;
            }
            pairPlayers(first, second, false);
            if (paired == 14) {
                done = 1;
            }
            ++paired;
        }
        ++Settings.stageIndex;
    }
    
    /**
     * Each side gets attack minus the other's defense plus randomBelow(50), divided by 3 with Java
     * truncation and floored at 0. The draw repeats until the two totals differ, so simulated
     * games never end level. Example: edges 10 and -5 with luck 20 and 30 give 30 / 3 = 10 and 25
     * / 3 = 8.
     */
    public static final void pairPlayers(final int home, final int away, final boolean flagged) {
        int homeScore = 0;
        int awayScore = 0;
        int homePoints = 0;
        int awayPoints = 0;
        int done = 0;
        // A negative code, such as the -1 from findPairedOpponent, adds no game.
        if (home > -1 && away > -1) {
            while (done == 0) {
                final int homeEdge = players[home].attack - players[away].defense;
                final int awayEdge = players[away].attack - players[home].defense;
                final int homeLuck = randomBelow(50);
                final int awayLuck = randomBelow(50);
                homePoints = (homeEdge + homeLuck) / 3;
                awayPoints = (awayEdge + awayLuck) / 3;
                if (homePoints < 0) {
                    homePoints = 0;
                }
                if (awayPoints < 0) {
                    awayPoints = 0;
                }
                if (homePoints != awayPoints) {
                    done = 1;
                }
            }
            // The winner's points are snapped up and the loser's down, so the winner stays ahead.
            // Example: 10 and 8 become 10 and 7.
            if (homePoints > awayPoints) {
                homeScore = snapScoreUp(homePoints);
                awayScore = snapScoreDown(awayPoints);
            }
            else {
                homeScore = snapScoreDown(homePoints);
                awayScore = snapScoreUp(awayPoints);
            }
            // Flagged games store the play-off round in the slot bits. Other games store -1, whose
            // low three bits give 7.
            addPairing(home, away, homeScore, awayScore, flagged ? Settings.playoffRound : -1, flagged);
        }
    }
    
    /**
     * Moves 1-2 to 3, 4-5 to 6, 8 to 9 and 11-12 to 13, and leaves other values unchanged. It
     * never lowers its input.
     */
    public static final int snapScoreUp(final int n) {
        int result = n;
        switch (result) {
            case 1:
            case 2: {
                result = 3;
                break;
            }
            case 4:
            case 5: {
                result = 6;
                break;
            }
            case 8: {
                result = 9;
                break;
            }
            case 11:
            case 12: {
                result = 13;
                break;
            }
        }
        return result;
    }
    
    /**
     * Moves 1-2 to 0, 4-5 to 3, 8 to 7 and 11-12 to 10, and leaves other values unchanged. It
     * never raises its input, so paired with snapScoreUp the higher total keeps the higher score.
     */
    public static final int snapScoreDown(final int n) {
        int result = n;
        switch (result) {
            case 1:
            case 2: {
                result = 0;
                break;
            }
            case 4:
            case 5: {
                result = 3;
                break;
            }
            case 8: {
                result = 7;
                break;
            }
            case 11:
            case 12: {
                result = 10;
                break;
            }
        }
        return result;
    }
    
    /**
     * Only games added since lastGameCount are checked, which is the round runRandomPairings is
     * building.
     */
    public static final boolean isPaired(final int n) {
        for (int i = lastGameCount; i < gameCount; ++i) {
            if (pairHomeIds[i] == n || pairAwayIds[i] == n) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The five picks cover stageIndex 0 to 4. From 5 on, the teams stay as they are.
     */
    public static final void selectCurrentChoice() {
        if (Settings.stageIndex < 5) {
            Settings.setTeams(Settings.homeIndex, Settings.selectedPlayers[Settings.stageIndex]);
        }
    }
    
    /**
     * Redraws until the index differs from the user's code, so playerCount must be at least 2 for
     * the loop to end.
     */
    public static final int pickRandomOpponent() {
        int opponent = 0;
        while (true) {
            opponent = randomBelow(playerCount);
            if (opponent != Settings.homeTeam.code) {
                break;
            }
        }
        return opponent;
    }
    
    /**
     * Writes to the entry at gameCount, so addPairing calls it before gameCount moves on. Example:
     * slot -1 is stored as 7.
     */
    public static final void setSlotValue(final int slot) {
        // Clears bits 1 to 3 (mask 0xF1) but sets only bits 0 to 2, so bit 0 is never cleared here
        // and bit 3 is cleared before setFlagged sets it again. Slot values above 7 are cut to
        // their low three bits, e.g. 9 is stored as 1.
        pairFlags[gameCount] &= (byte)241;
        pairFlags[gameCount] |= (byte)(slot & 0x7);
    }
    
    /**
     * Bit 3 marks games that buildPlayerStats skips. Like setSlotValue, it writes to the entry at
     * gameCount.
     */
    public static final void setFlagged(final boolean flagged) {
        pairFlags[gameCount] &= (byte)247;
        pairFlags[gameCount] |= (byte)(flagged ? 8 : 0);
    }
    
    public static final boolean isFlagged(final int game) {
        if ((LeagueData.pairFlags[game] & 0x8) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets bit 4, which mask 239 clears first. Unlike the two setters above, it takes the game
     * index explicitly.
     */
    public static final void setLockFlag(final int game, final boolean locked) {
        pairFlags[game] &= (byte)239;
        pairFlags[game] |= (byte)(locked ? 16 : 0);
    }
    
    /**
     * Appends one game at gameCount and then advances it. Codes and scores are cut to bytes, and
     * ranks stay 0 until rankGroup fills them. gameCount must be below MAX_GAMES (204), or the
     * array write throws.
     */
    public static final void addPairing(final int home, final int away, final int homeScore, final int awayScore, final int slot, final boolean flagged) {
        LeagueData.pairHomeIds[LeagueData.gameCount] = (byte)home;
        LeagueData.pairAwayIds[LeagueData.gameCount] = (byte)away;
        LeagueData.homeScores[LeagueData.gameCount] = (byte)homeScore;
        LeagueData.awayScores[LeagueData.gameCount] = (byte)awayScore;
        LeagueData.homeRanks[LeagueData.gameCount] = 0;
        LeagueData.awayRanks[LeagueData.gameCount] = 0;
        setSlotValue(slot);
        setFlagged(flagged);
        setLockFlag(LeagueData.gameCount, false);
        ++LeagueData.gameCount;
    }
    
    /**
     * Gives each entry in one round's 16 games a place, written into homeRanks and awayRanks. The
     * key is losses * 100 + base rank, with losses taken from buildPlayerStats over the whole log,
     * so fewer losses rank higher and base rank breaks ties. Example: keys 3, 5 and 101 get places
     * 1, 2 and 3.
     */
    public static final void rankGroup(final int round) {
        final int[] homeKeys = new int[16];
        final int[] awayKeys = new int[16];
        // 9999999 is a starting value above any key.
        int lowest = 9999999;
        final int start = round * 16;
        final int end = start + 16;
        for (int i = start; i < end; ++i) {
            final byte[] homeStats = buildPlayerStats(pairHomeIds[i]);
            final byte[] awayStats = buildPlayerStats(pairAwayIds[i]);
            final int homeRank = players[homeStats[0]].rank;
            final int awayRank = players[awayStats[0]].rank;
            homeKeys[i - start] = homeRank + homeStats[2] * 100;
            awayKeys[i - start] = awayRank + awayStats[2] * 100;
            if (homeKeys[i - start] < lowest) {
                lowest = homeKeys[i - start];
            }
            if (awayKeys[i - start] < lowest) {
                lowest = awayKeys[i - start];
            }
        }
        // hand out places 1, 2, ... in ascending order of losses * 100 + rank
        for (int place = 1; place <= playerCount; ++place) {
            final int current = lowest;
            lowest = 9999999;
            for (int j = start; j < end; ++j) {
                if (homeKeys[j - start] == current) {
                    homeKeys[j - start] = place;
                    homeRanks[j] = (byte)place;
                }
                else if (homeKeys[j - start] < lowest && homeKeys[j - start] > place) {
                    lowest = homeKeys[j - start];
                }
                if (awayKeys[j - start] == current) {
                    awayKeys[j - start] = place;
                    awayRanks[j] = (byte)place;
                }
                else if (awayKeys[j - start] < lowest && awayKeys[j - start] > place) {
                    lowest = awayKeys[j - start];
                }
                // matchupSide tracks the home team's place in this round; reachedPlayoffs and
                // pickOpponent read it.
                if (Settings.homeTeam.code == pairHomeIds[j]) {
                    Settings.matchupSide = homeRanks[j];
                }
                if (Settings.homeTeam.code == pairAwayIds[j]) {
                    Settings.matchupSide = awayRanks[j];
                }
            }
        }
    }
    
    /**
     * Only season games outside the play-offs are logged. playCount goes up first, so
     * updateStandings ranks block playCount - 1, the round that just ended.
     */
    public static final void recordMatch() {
        if (seasonActive() && !Settings.isSet(32)) {
            ++Settings.playCount;
            addPairing(Settings.homeTeam.code, Settings.awayTeam.code, Settings.scores[0], Settings.scores[1], -1, false);
        }
    }
    
    /**
     * First adds the user's result to the running totals; homeStreak counts wins and is not reset
     * by a loss here. Then it rebuilds wins, losses and games for every entry from the whole log,
     * flagged games included. Draws count as games only.
     */
    public static final void updateStandings() {
        ++Settings.gamesPlayed;
        Settings.goalsAgainst += Settings.scores[1];
        Settings.goalsFor += Settings.scores[0];
        if (Settings.scores[0] > Settings.scores[1]) {
            ++Settings.gamesWon;
            ++Settings.homeStreak;
        }
        else if (Settings.scores[0] == Settings.scores[1]) {
            ++Settings.gamesDrawn;
        }
        for (int i = 0; i < playerCount; ++i) {
            players[i].losses = (players[i].wins = (players[i].games = 0));
        }
        for (int j = 0; j < gameCount; ++j) {
            if (LeagueData.homeScores[j] > LeagueData.awayScores[j]) {
                final CharData winner = players[LeagueData.pairHomeIds[j]];
                ++winner.wins;
                final CharData loser = players[LeagueData.pairAwayIds[j]];
                ++loser.losses;
            }
            else if (LeagueData.homeScores[j] < LeagueData.awayScores[j]) {
                final CharData winner = players[LeagueData.pairAwayIds[j]];
                ++winner.wins;
                final CharData loser = players[LeagueData.pairHomeIds[j]];
                ++loser.losses;
            }
            final CharData away = players[LeagueData.pairAwayIds[j]];
            ++away.games;
            final CharData home = players[LeagueData.pairHomeIds[j]];
            ++home.games;
        }
        // Play-off games are not logged, so ranking only runs in the regular season.
        if (!Settings.isSet(32) && seasonActive()) {
            rankGroup(Settings.playCount - 1);
        }
    }
    
    /**
     * Writes gameCount as an int and lastGameCount as a byte. Next come all 204 log entries at
     * seven bytes each (1428 bytes, whatever gameCount is). Last is the id of each of side 0's 35
     * cards, or -1 for an empty slot. loadState reads in this same order.
     */
    public static final void saveState() {
        Settings.writeInt(gameCount);
        Settings.writeByte(lastGameCount);
        for (int i = 0; i < MAX_GAMES; ++i) {
            Settings.writeByte(LeagueData.pairHomeIds[i]);
            Settings.writeByte(LeagueData.pairAwayIds[i]);
            Settings.writeByte(LeagueData.homeScores[i]);
            Settings.writeByte(LeagueData.awayScores[i]);
            Settings.writeByte(LeagueData.homeRanks[i]);
            Settings.writeByte(LeagueData.awayRanks[i]);
            Settings.writeByte(LeagueData.pairFlags[i]);
        }
        for (int j = 0; j < 35; ++j) {
            if (LeagueData.playerSlots[0][j] != null) {
                Settings.writeByte(LeagueData.playerSlots[0][j].id);
            }
            else {
                Settings.writeByte(-1);
            }
        }
    }
    
    /**
     * Reads in saveState's order, then reorders side 0 by the saved card ids. For each slot whose
     * card id differs from the saved one, the card holding that id is swapped in. Example: saved
     * ids 2, 0, 1 over cards 0, 1, 2 give 2, 1, 0 after slot 0, then 2, 0, 1.
     */
    public static final void loadState() {
        gameCount = Settings.readInt();
        lastGameCount = Settings.readByte();
        for (int i = 0; i < MAX_GAMES; ++i) {
            LeagueData.pairHomeIds[i] = Settings.readByte();
            LeagueData.pairAwayIds[i] = Settings.readByte();
            LeagueData.homeScores[i] = Settings.readByte();
            LeagueData.awayScores[i] = Settings.readByte();
            LeagueData.homeRanks[i] = Settings.readByte();
            LeagueData.awayRanks[i] = Settings.readByte();
            LeagueData.pairFlags[i] = Settings.readByte();
        }
        for (int j = 0; j < 35; ++j) {
            final byte value;
            if ((value = Settings.readByte()) != -1 && LeagueData.playerSlots[0][j] != null && LeagueData.playerSlots[0][j].id != value) {
                for (int k = 0; k < 35; ++k) {
                    if (LeagueData.playerSlots[0][k] != null && LeagueData.playerSlots[0][k].id == value) {
                        final PlayCard playCard = LeagueData.playerSlots[0][k];
                        LeagueData.playerSlots[0][k] = LeagueData.playerSlots[0][j];
                        LeagueData.playerSlots[0][j] = playCard;
                    }
                }
            }
        }
    }
    
    /**
     * Phase 0 is outside any season; phases 1 and 2 are seasons.
     */
    public static final boolean seasonActive() {
        if (Settings.phase > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Phase 2 is the 12-match season that uses the stored pairing table.
     */
    public static final boolean isLastStage() {
        if (Settings.phase == 2) {
            return true;
        }
        return false;
    }
}
