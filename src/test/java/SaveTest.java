/*
 * Checks that a game left in any of its three parts, or at the end of a stage, comes back with the
 * same state when a new Phone reads what the previous one saved. Each test drives one Phone into a
 * state and leaves it through the left soft key, or by hiding the view. It then builds fresh
 * Phones with restart or resume and compares the restored fields with the ones left behind.
 * restart and resume each build a separate Phone, so several of them can read the same save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause, save to record store "S" and Continue, also after a restart (JOBS 12 and 13). */
public class SaveTest {

    /** The MIDlet started again by the host, reading what the last one saved, at its menu. */
    static Phone restart() throws Exception {
        Phone phone = new Phone(true).menu();
        // Byte 3 of a menu item holds its flags, where 128 marks it shown and 64 selectable. This
        // checks that both are set on Continue, the first main-menu item, which MakeResources
        // writes with neither bit.
        assertEquals(192, phone.game.menuItems[0][0][3] & 192);
        // Choosing New game while a save exists leads to menu 1, the Start again? question.
        phone.choose(1);
        assertEquals(1, phone.game.menu);
        phone.choose(0);
        return phone;
    }

    /** The MIDlet started again by the host, continuing what the last one saved. */
    static Phone resume() throws Exception {
        Phone phone = new Phone(true).menu();
        phone.choose(10);
        return phone;
    }

    @Test
    public void partOneResumesWhereItWasAfterAPauseAndAfterARestart() throws Exception {
        Phone phone = new Phone().newGame(21);
        Scooby game = phone.game;
        phone.hold('6', 4);
        MainScene level = game.mainScene;
        // These are non-default values, so the checks after resuming can tell restored fields from
        // freshly built ones.
        level.collected = 1;
        level.tilt = 5;
        phone.leftSoftKey();
        assertEquals(6, game.scene);
        phone.choose(10);
        assertEquals(8, game.scene);
        // Continuing within the same run brings back a MainScene equal to the one that was paused.
        assertEquals(level, game.mainScene);
        // Hiding the view puts the game back on scene 6, the same scene the left soft key led to.
        game.view.hideNotify();
        assertEquals(6, game.scene);
        // The pieces are copied now, so the expected values stay as they were when saved.
        byte[] pieces = level.pieces.clone();
        int turnsLeft = level.turnsLeft;

        // restart runs before resume, so resume must still find the saved level after another
        // Phone has read it and gone through the new-game menu.
        Scooby again = restart().game;
        Phone resumed = resume();
        MainScene back = resumed.game.mainScene;
        assertEquals(8, resumed.game.scene);
        assertArrayEquals(pieces, back.pieces);
        assertEquals(turnsLeft, back.turnsLeft);
        assertEquals(1, back.collected);
        assertEquals(5, back.tilt);
        assertEquals(level.nightMode, back.nightMode);
        // Every node array of every layer is compared by content.
        for (int i = 0; i < level.layers; i++)
            for (int j = 0; j < level.nodes[i].length; j++)
                assertArrayEquals(level.nodes[i][j], back.nodes[i][j]);
        assertEquals(game.stage, again.stage);
        // A few frames on the restored scene show that it runs, not only that its fields match.
        resumed.frames(3);
    }

    @Test
    public void partTwoResumesWhereItWasAfterARestart() throws Exception {
        Phone phone = new Phone().partTwo(22);
        SecondScene cards = phone.game.secondScene;
        // A key press and three frames of play happen before pausing, so the save is taken
        // mid-game.
        phone.tap('6');
        phone.frames(3);
        phone.leftSoftKey();
        Phone resumed = resume();
        SecondScene back = resumed.game.secondScene;
        assertEquals(9, resumed.game.scene);
        assertEquals(2, resumed.game.hintsMode);
        assertEquals(cards.position, back.position);
        assertEquals(cards.speed, back.speed);
        assertEquals(cards.timer, back.timer);
        assertEquals(cards.slot, back.slot);
        assertArrayEquals(cards.symbols, back.symbols);
        assertArrayEquals(cards.kinds, back.kinds);
        assertArrayEquals(cards.flags, back.flags);
        assertArrayEquals(cards.sequence, back.sequence);
        resumed.frames(3);
    }

    @Test
    public void partThreeResumesWhereItWasAfterARestart() throws Exception {
        Phone phone = new Phone().partThree(23);
        Scooby game = phone.game;
        ThirdScene run = game.thirdScene;
        phone.tap('8');
        // Forty frames of play pass before pausing.
        phone.frames(40);
        phone.leftSoftKey();
        Phone resumed = resume();
        ThirdScene back = resumed.game.thirdScene;
        assertEquals(10, resumed.game.scene);
        assertEquals(run.distance, back.distance);
        assertEquals(run.trailDistance, back.trailDistance);
        assertEquals(run.lanePos, back.lanePos);
        assertEquals(run.speed, back.speed);
        assertEquals(run.lives, back.lives);
        assertEquals(run.levelLength, back.levelLength);
        assertArrayEquals(run.laneMap, back.laneMap);
        assertEquals(game.roundNumber, resumed.game.roundNumber);
        resumed.frames(3);
    }

    @Test
    public void aCompletedStageResumesAtTheNextStageAfterARestart() throws Exception {
        Phone phone = new Phone().partThree(24);
        Scooby game = phone.game;
        // Setting distance to levelLength puts the run at its end, after which until plays frames
        // towards scene 13.
        game.thirdScene.distance = game.thirdScene.levelLength;
        phone.until(13, 400);
        int score = game.score;
        phone.leftSoftKey();
        // Leaving the finished stage drops the third scene.
        assertNull(game.thirdScene);

        Phone resumed = resume();
        Scooby again = resumed.game;
        // Resuming after a finished stage starts the next one: stage 2, with the earlier score and
        // the same night mode in both the game and its part-one scene.
        resumed.skipTo(8, 10);
        assertEquals(2, again.stage);
        assertEquals(score, again.score);
        assertEquals(game.nightMode, again.nightMode);
        assertEquals(again.nightMode, again.mainScene.nightMode);
        assertTrue(again.continueAvailable);
    }
}
