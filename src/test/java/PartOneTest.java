/*
 * Plays a new game into part 1 and checks its dialogs, the level generator, walking, pickups, the
 * moving pieces and the results that end the part. Tests either drive a whole Phone through the
 * menus with a fixed Random seed, or build smallLevel, a hand-written two-layer MainScene, and
 * call tick directly. In the second kind, step sets keys in game.keyStates before each tick. Node
 * rows and the piece array are read by raw index throughout; the player's layer, row, cell and
 * unsigned fraction sit in pieces[0] to pieces[3].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** New game and part 1, MainScene (JOBS 6 and 7). */
public class PartOneTest {

    @Test
    public void newGameShowsTheLevelIntroAndItsDialogThenPartOne() throws Exception {
        // Between them, seeds 0 and 2000006 must give both themes; dialog field 5 is 55 at night
        // and 56 otherwise, and the part-1 scene takes over the chosen mode.
        boolean[] themes = new boolean[2];
        for (long seed : new long[] {0, 2000006}) {
            Phone phone = new Phone().menu();
            Scooby game = phone.game;
            game.random = new Random(seed);
            phone.choose(1);
            assertEquals(11, game.scene);
            assertEquals(80, game.images[0].getWidth());
            assertEquals(50, game.images[0].getHeight());
            phone.tap('5');
            assertEquals(13, game.scene);
            assertEquals(20, game.dialogData[2]);
            assertEquals(game.nightMode ? 55 : 56, game.dialogData[5]);
            phone.skipTo(8, 5);
            assertEquals(game.nightMode, game.mainScene.nightMode);
            assertNotNull(game.mainScene.cellImages);
            themes[game.nightMode ? 1 : 0] = true;
        }
        assertTrue(themes[0] && themes[1]);
    }

    @Test
    public void partOneIsWalkedAndEndsWithTheResultThenPartTwo() throws Exception {
        Phone phone = new Phone().newGame(1);
        Scooby game = phone.game;
        game.hintsMode = 2;
        MainScene level = game.mainScene;
        // The position as one number: the cell in pieces[2] times 256 plus the unsigned fraction
        // in pieces[3]; with 2 and -128 that is 2 * 256 + 128 = 640.
        int position = level.pieces[2] * 256 + (level.pieces[3] & 255);
        phone.hold('6', 3);
        assertTrue(position != level.pieces[2] * 256 + (level.pieces[3] & 255));
        // With 106 turns left one frame gives lastValue 10 and a popup even with hints off; with 2
        // left, two frames end the part in dialog 63 with the part-2 scene already built.
        level.turnsLeft = 106;
        phone.frame();
        assertEquals(10, game.lastValue);
        assertNotNull(game.popupImage);
        level.turnsLeft = 2;
        phone.frames(2);
        assertEquals(13, game.scene);
        assertEquals(63, game.dialogData[2]);
        assertNotNull(game.secondScene);
        phone.skipTo(9, 5);
    }

    @Test
    public void theHintsModeDecidesWhichPopupsShow() throws Exception {
        Scooby game = new Phone().newGame(6).game;
        assertEquals(1, game.hintsMode);
        // unlockFlags = -1 sets every bit; in mode 1 popup 11 shows once without becoming active
        // and a repeat shows nothing, while popup 5 becomes active only on its second call.
        game.unlockFlags = -1;
        game.popupImage = null;
        game.showPopup((byte) 11, -1);
        assertNotNull(game.popupImage);
        assertFalse(game.popupActive);
        game.popupImage = null;
        game.showPopup((byte) 11, -1);
        assertNull(game.popupImage);
        game.showPopup((byte) 5, -1);
        assertFalse(game.popupActive);
        game.showPopup((byte) 5, -1);
        assertTrue(game.popupActive);
        // Entering scene 11 in mode 1 leaves bit 11 clear; in mode 0 entering it from 0 leaves
        // every bit set.
        game.setScene((byte) 11);
        assertEquals(0, game.unlockFlags >> 11 & 1);

        // In mode 2 popup 11 is suppressed altogether, yet popup 5 still becomes active.
        game.hintsMode = 2;
        game.unlockFlags = -1;
        game.popupImage = null;
        game.showPopup((byte) 11, -1);
        assertNull(game.popupImage);
        game.showPopup((byte) 5, -1);
        assertTrue(game.popupActive);

        game.hintsMode = 0;
        game.unlockFlags = 0;
        game.setScene((byte) 11);
        assertEquals(-1, game.unlockFlags);
    }

    /**
     * The timeout turns a generator that never finishes into a failure after 60 seconds.
     */
    @Test(timeout = 60000)
    public void generationFinishesInBothThemesAndWithSeveralLayers() throws Exception {
        Scooby game = new Phone().game;
        // stage, night, seed; 32008, 22009 and 1014 once drew a layer link that never fitted, 33
        // once let a later segment start at the link's lower end
        int[][] cases = {{1, 0, 2}, {1, 1, 3}, {3, 0, 6}, {3, 1, 7}, {4, 0, 32008}, {4, 1, 22009},
            {7, 0, 1014}, {6, 1, 33}};
        // one connection in three is L-shaped: two legs, the second id next, joined end to end
        int[] corners = new int[2];
        // For each case, only stage 1 has a single layer; the goal entries over all rows must
        // total level.goal; and each extra layer must have exactly one up end (100) and one down
        // end (-100).
        for (int[] c : cases) {
            game.random = new Random(c[2]);
            MainScene level = new MainScene(game);
            level.generate(c[1] == 1, c[0]);
            assertEquals(c[0] == 1, level.layers == 1);
            int goals = 0;
            int up = 0;
            int down = 0;
            for (byte[][] rows : level.nodes) {
                for (byte[] row : rows) {
                    // row[7] counts the three-byte entries that start at row[8]; an entry reading
                    // 99 then 4 is a goal item.
                    for (int i = 0; i < row[7]; i++)
                        if (row[8 + i * 3] == 99 && row[9 + i * 3] == 4) goals++;
                    if (row[5] == 100 || row[6] == 100) up++;
                    if (row[5] == -100 || row[6] == -100) down++;
                }
            }
            assertEquals(level.goal, goals);
            assertEquals(level.layers - 1, up);
            assertEquals(level.layers - 1, down);
            // From row 4 on, two linked consecutive rows whose field 2 differs form a corner,
            // counted by the first row's field 2; both values must occur across the cases.
            for (byte p = 0; p < level.layers; p++)
                for (byte a = 4; a + 1 < level.nodes[p].length; a++)
                    if (level.isLinked(p, a, (byte) (a + 1))
                            && level.nodes[p][a][2] != level.nodes[p][a + 1][2])
                        corners[level.nodes[p][a][2]]++;
            // Building the images must also finish for every generated level.
            level.createImages();
        }
        assertTrue(corners[0] > 0 && corners[1] > 0);
    }

    /**
     * Two layers. Layer 0: row 0 across at y 3 (a door at cell 5 to row 2, its end joined to row
     * 1), row 1 down at x 9 (its end leads up), row 2 down at x 5. Layer 1: row 0 across, its start
     * leads down. The player stands on layer 0, row 0; one piece on layer 1.
     */
    static MainScene smallLevel(Scooby game) {
        MainScene level = new MainScene(game);
        level.layers = 2;
        level.width = 10;
        level.height = 10;
        level.goal = 3;
        level.turnsLeft = 1000;
        // Each row reads x, y, field 2 (1 for the across rows, 0 for the down rows), a length, a
        // byte left 0, what its start and end join (-1 nothing, a row index, 100 up, -100 down),
        // then a count of three-byte entries; a door entry is target row, 26, cell.
        level.nodes = new byte[][][] {
            {{0, 3, 1, 10, 0, -1, 1, 1, 2, 26, 5}, {9, 3, 0, 7, 0, 0, 100, 0},
                {5, 0, 0, 7, 0, -1, -1, 1, 0, 26, 3}},
            {{0, 9, 1, 10, 0, -100, -1, 0}}};
        // The player is on layer 0, row 0 at cell 2 with fraction 128; the one piece, in pieces[5]
        // to pieces[9], starts on layer 1, and pieceTimers holds one timer for it.
        level.pieces = new byte[] {0, 0, 2, -128, 1, 1, 0, 2, -128, 1};
        level.pieceTimers = new byte[1];
        level.facingRight = true;
        level.shielded = true;
        // Run once the fields are set, and again in the walking test after the player is moved to
        // another row by hand.
        level.updatePhase();
        return level;
    }

    /**
     * Holds a digit key for the given ticks through its keyStates entry ('6' is entry 6), then
     * clears it so later ticks see no key.
     */
    static void step(MainScene level, Scooby game, char key, int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.keyStates[key - '0'] = true;
            level.tick();
        }
        game.keyStates[key - '0'] = false;
    }

    @Test
    public void walkingPassesDoorsJoinedEndsAndLayerLinks() throws Exception {
        Scooby game = new Phone().newGame(2).game;
        MainScene level = smallLevel(game);
        // Three ticks right from 640 end at cell 3 with fraction 22, which is 3 * 256 + 22 = 790,
        // 150 units further on.
        step(level, game, '6', 3);
        assertEquals(3, level.pieces[2]);
        assertEquals(22, level.pieces[3]);

        // Standing on the door cell 5, '2' moves the player onto row 2 at that door's cell 3.
        level.pieces[2] = 5;
        level.pieces[3] = -128;
        step(level, game, '2', 1);
        assertEquals(2, level.pieces[1]);
        assertEquals(3, level.pieces[2]);

        // From the end cell 9 of row 0, the end join moves the player onto row 1 at cell 0.
        level.pieces[1] = 0;
        level.pieces[2] = 9;
        level.pieces[3] = -128;
        level.updatePhase();
        step(level, game, '6', 1);
        assertEquals(1, level.pieces[1]);
        assertEquals(0, level.pieces[2]);

        // Moving right from cell 6 of row 1, whose end holds 100, takes the player to layer 1, row
        // 0, cell 0.
        level.facingRight = true;
        level.pieces[2] = 6;
        step(level, game, '6', 1);
        assertEquals(1, level.pieces[0]);
        assertEquals(0, level.pieces[1]);
        assertEquals(0, level.pieces[2]);
    }

    @Test
    public void eachPickupIsCollectedByWalkingOntoIt() throws Exception {
        Scooby game = new Phone().newGame(3).game;
        MainScene level = smallLevel(game);
        // With no piece timers, only the player acts; row 0 gets five pickups, kinds 0 to 4, at
        // cells 2 to 6.
        level.pieceTimers = new byte[0];
        level.nodes[0][0] = new byte[] {0, 3, 1, 10, 0, -1, -1, 5, 99, 0, 2, 99, 1, 3, 99, 2, 4,
            99, 3, 5, 99, 4, 6};
        level.pieces[2] = 1;
        level.pieces[3] = (byte) 166;
        int lives = level.lives;
        level.shielded = false;
        // From cell 1 with fraction 166, four ticks collect nothing and the fifth gives a life;
        // each later run of five ticks takes the next kind: ammo, the shield, heat at -16 + 1,
        // then one collected item.
        step(level, game, '6', 4);
        assertEquals(lives, level.lives);
        step(level, game, '6', 1);
        assertEquals(lives + 1, level.lives);
        step(level, game, '6', 5);
        assertEquals(1, level.ammo);
        step(level, game, '6', 5);
        assertTrue(level.shielded);
        step(level, game, '6', 5);
        assertEquals(-16 + 1, level.heat);
        step(level, game, '6', 5);
        assertEquals(1, level.collected);
        // Every collected entry's kind byte is left as -1.
        for (int i = 0; i < 5; i++) assertEquals(-1, level.nodes[0][0][9 + i * 3]);
    }

    @Test
    public void anItemUsedOnAPickupsCellIsMarkedAndTheCellStillDraws() throws Exception {
        Phone phone = new Phone().newGame(7);
        Scooby game = phone.game;
        MainScene level = smallLevel(game);
        // Row 0 has kinds 11 and 0 at cell 3, where the player stands; '2' there marks the first
        // entry with bit 64, 11 | 64 = 75, and createImages and one painted frame must still run
        // without error.
        level.nodes[0][0] = new byte[] {0, 3, 1, 10, 0, -1, -1, 2, 99, 11, 3, 99, 0, 3};
        level.pieces[2] = 3;
        step(level, game, '2', 1);
        assertEquals(11 | 64, level.nodes[0][0][9]);
        level.createImages();
        game.mainScene = level;
        phone.frame();
    }

    @Test
    public void aPieceOnThePlayersPageCatchesAndRaisesHeatAndTilt() throws Exception {
        Scooby game = new Phone().newGame(4).game;
        MainScene level = smallLevel(game);
        // The piece moved to the player's layer at cell 4 only sets its timer to 31, with no heat.
        level.pieces[5] = 0;
        level.pieces[7] = 4;
        level.tick();
        assertEquals(31, level.pieceTimers[0]);
        assertEquals(0, level.heat);
        // At cell 1 with its timer at 0 the piece catches the player: timer -47, heat 7, tilt 1
        // and its direction in pieces[9] reversed; the next tick raises tilt to 2.
        level.pieceTimers[0] = 0;
        level.pieces[7] = 1;
        int direction = level.pieces[9];
        level.tick();
        assertEquals(-47, level.pieceTimers[0]);
        assertEquals(7, level.heat);
        assertEquals(1, level.tilt);
        assertEquals(-direction, level.pieces[9]);
        level.tick();
        assertEquals(2, level.tilt);
    }

    /** Ends part 1 as set up, then returns the result text of the dialog that follows. */
    static int[] ending(long seed, int collected, int tilt, int heat, int turnsLeft) throws Exception {
        Phone phone = new Phone().newGame(seed);
        Scooby game = phone.game;
        MainScene level = game.mainScene;
        // Goal 4 and the given counts replace the generated ones, and hintTimer and popupImage are
        // cleared; one frame must then reach dialog scene 13.
        level.goal = 4;
        level.collected = (byte) collected;
        level.tilt = (byte) tilt;
        level.heat = (byte) heat;
        level.turnsLeft = turnsLeft;
        level.hintTimer = 0;
        game.popupImage = null;
        phone.frame();
        assertEquals(13, game.scene);
        assertNotNull(game.secondScene);
        // Returns the dialog's text number, the dialog data length and endingKind.
        return new int[] {game.dialogData[2], game.dialogData.length, game.endingKind};
    }

    @Test
    public void partOneEndsOnTimeTiltOrAllGoalItemsWithTheMatchingResult() throws Exception {
        // With 1 turn left, 0 collected gives 63, 1 or 2 give 64 and 3 give 65; tilt 63 with 500
        // turns gives 62, 16 bytes of dialog data and endingKind 2; all 4 items give 66 with 500
        // turns and 67 with 30000.
        assertEquals(63, ending(5, 0, 0, 0, 1)[0]);
        assertEquals(64, ending(5, 1, 0, 0, 1)[0]);
        assertEquals(64, ending(5, 2, 0, 0, 1)[0]);
        assertEquals(65, ending(5, 3, 0, 0, 1)[0]);
        int[] tilt = ending(5, 3, 63, 1, 500);
        assertEquals(62, tilt[0]);
        assertEquals(16, tilt[1]);
        assertEquals(2, tilt[2]);
        assertEquals(66, ending(5, 4, 0, 0, 500)[0]);
        assertEquals(67, ending(5, 4, 0, 0, 30000)[0]);
    }
}
