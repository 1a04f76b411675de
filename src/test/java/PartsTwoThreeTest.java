/*
 * Plays part 2, the card scene, and part 3, the lane run, through Phone, followed by the
 * stage-complete and game-over paths. Phone.partTwo and partThree reach each part by ending the
 * one before it quickly with a fixed seed. Tests then set fields such as the card state, laneMap
 * or distance directly to force a single case. The card-generation test and the underRunner helper
 * read the scenes' arrays by raw index formulas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Part 2 (SecondScene), part 3 (ThirdScene), stage complete and game over (JOBS 8-11). */
public class PartsTwoThreeTest {

    @Test
    public void partTwoBrowsesTheCardsReadsTheClueAndPaysForTheSlotCard() throws Exception {
        // Part 2 starts in state 1, where '6' and '4' move position by 256 over 8 frames; left
        // alone it passes to state 2 and then to state 3.
        Phone phone = new Phone().partTwo(11);
        Scooby game = phone.game;
        SecondScene cards = game.secondScene;
        assertEquals(1, cards.state);
        phone.tap('6');
        phone.frames(8);
        assertEquals(256, cards.position);
        phone.tap('4');
        phone.frames(8);
        assertEquals(0, cards.position);
        phone.until(9, 1);
        for (int i = 0; i < 400 && cards.state == 1; i++) phone.frame();
        assertEquals(2, cards.state);
        for (int i = 0; i < 400 && cards.state == 2; i++) phone.frame();
        assertEquals(3, cards.state);
        // Position is back at 0, so slot taps reach the slot card; picking it pays 200, sets
        // themeIndex to its symbol and opens dialog field 8, 71 at night and 72 by day.
        for (int i = 0; i < cards.slot; i++) {
            phone.tap('6');
            phone.frames(8);
        }
        int symbol = cards.symbols[cards.slot];
        phone.tap('5');
        assertEquals(200, game.bonusPoints);
        assertEquals(symbol, game.themeIndex);
        assertEquals(13, game.scene);
        assertEquals(game.nightMode ? 71 : 72, game.dialogData[8]);
        phone.skipTo(10, 5);
        assertNotNull(game.thirdScene.frameImages);
    }

    @Test
    public void onlyTheSlotCardPays() throws Exception {
        Phone phone = new Phone().partTwo(12);
        SecondScene cards = phone.game.secondScene;
        cards.state = 3;
        // Points at the card after the slot, wrapping at 4: slot 3 gives card 0 and position 0 <<
        // 8 = 0.
        cards.position = ((cards.slot + 1) % 4) << 8;
        phone.tap('5');
        assertTrue(cards.done);
        assertEquals(0, phone.game.bonusPoints);
    }

    @Test
    public void theClueHoldsOneEntryPerEndingKindThatTheSlotCardBears() throws Exception {
        Scooby game = new Phone().game;
        // Cards are generated directly after loadBank(2), with endingKind cycling 0 to 3 over the
        // 40 seeds.
        game.loadBank(2);
        for (int seed = 0; seed < 40; seed++) {
            game.random = new Random(seed);
            game.endingKind = seed % 4;
            SecondScene cards = new SecondScene(game);
            cards.generate(seed % 2 == 0, 1);
            // endingKind 0 gives no sequence; otherwise it has endingKind distinct entries from 0
            // to 10, and an entry from 6 to 8 has its flag set in the slot card's nine flags, at
            // slot * 9 + entry.
            if (game.endingKind == 0) {
                assertNull(cards.sequence);
                continue;
            }
            assertEquals(game.endingKind, cards.sequence.length);
            for (int i = 0; i < cards.sequence.length; i++) {
                int entry = cards.sequence[i];
                assertTrue(entry >= 0 && entry <= 10);
                for (int j = 0; j < i; j++) assertTrue(cards.sequence[j] != entry);
                if (entry >= 6 && entry <= 8) assertEquals(1, cards.flags[cards.slot * 9 + entry]);
            }
            // Each card's pair must be allowed at kind * 10 + symbol; even seeds pass true to
            // generate and give kinds below 7, odd seeds kinds of 7 or more.
            for (int i = 0; i < 4; i++) {
                assertEquals(1, cards.validPairs[cards.kinds[i] * 10 + cards.symbols[i]]);
                assertEquals(seed % 2 == 0, cards.kinds[i] < 7);
            }
            cards.createImages();
        }
    }

    /** The index of the lane map cell under the runner, as ThirdScene.step reads it. */
    static int underRunner(ThirdScene run) {
        // Lane times 6 plus a column modulo 6; with lanePos 512 and distance 3000: 2 * 6 + ((3128
        // - 51) >> 8) % 6 = 12 + 12 % 6 = 12.
        return (run.lanePos >> 8) * 6
                + (((run.distance + 8 * 16) + (256 - run.lanePos) / 5) >> 8) % 6;
    }

    @Test
    public void partThreeChangesLaneJumpsHitsLosesALifeAndReachesTheFinish() throws Exception {
        Phone phone = new Phone().partThree(13);
        Scooby game = phone.game;
        ThirdScene run = game.thirdScene;
        // An 18-cell map, 3 lanes of 6, all -1, with trailDistance 0, leaves the lane and jump
        // checks free of other events; '8' sets laneTarget 512, reached in 3 frames, and '5' sets
        // jumpTimer 14, 0 after 7 more.
        run.laneMap = new byte[18];
        java.util.Arrays.fill(run.laneMap, (byte) -1);
        run.distance = 3000;
        run.trailDistance = 0;
        phone.tap('8');
        assertEquals(512, run.laneTarget);
        phone.frames(3);
        assertEquals(512, run.lanePos);
        phone.tap('5');
        assertEquals(14, run.jumpTimer);
        phone.frames(7);
        assertEquals(0, run.jumpTimer);

        // A tile of 1 under the runner starts action phase 1 and sets speed to maxSpeed / 32; the
        // map is then cleared and up to 40 frames let the phase end.
        run.laneMap[underRunner(run)] = 1;
        phone.frame();
        assertEquals(1, run.actionPhase);
        assertEquals(run.maxSpeed / 32, run.speed);
        java.util.Arrays.fill(run.laneMap, (byte) -1);
        for (int i = 0; i < 40 && run.actionPhase != 0; i++) phone.frame();

        int lives = run.lives;
        // Keeping trailDistance equal to distance each frame must cost exactly one life within 40
        // frames.
        run.trailDistance = run.distance;
        for (int i = 0; i < 40 && run.lives == lives; i++) {
            run.trailDistance = run.distance;
            phone.frame();
        }
        assertEquals(lives - 1, run.lives);

        boolean night = game.nightMode;
        int stage = game.stage;
        int score = game.score;
        // Setting distance to levelLength finishes the stage; the score gains the sum times (3 +
        // stage) shifted right by 2, so at stage 1 a sum of 400 adds 400.
        run.distance = run.levelLength;
        phone.until(13, 400);
        // caught at the finish, lives kept and the last quarter run past the checkpoint
        assertEquals(200 + (5 + run.lives - game.roundNumber) * 20 + 100, game.bonusExtra);
        int sum = game.roundScore + game.bonusPoints + game.bonusExtra;
        assertEquals(score + (sum * (3 + stage) >> 2), game.score);
        assertEquals(night ? 78 : 79, game.dialogData[2]);
        assertEquals(stage + 1, game.stage);
        assertTrue(game.bonusPending);
        // After the bonus scene 12, the dialog is 105 with no part-2 bonus and 106 with one, field
        // 5 being 107 plus variant; after scene 15 the next stage opens in scene 11 with the theme
        // flipped.
        phone.skipTo(12, 3);
        phone.until(13, 40);
        assertEquals(game.bonusPoints == 0 ? 105 : 106, game.dialogData[2]);
        assertEquals(107 + game.variant, game.dialogData[5]);
        phone.skipTo(15, 3);
        phone.until(11, 40);
        assertEquals(!night, game.nightMode);
        assertEquals(!night, game.mainScene.nightMode);
    }

    @Test
    public void aTileWithAnAlternateImageDrawsAsItsPlainOne() throws Exception {
        Phone phone = new Phone().partThree(15);
        ThirdScene run = phone.game.thirdScene;
        // With every tile at 1, a frame painted with tileImages[1] must match, pixel for pixel,
        // one painted with that image moved to tileImagesAlt[1].
        java.util.Arrays.fill(run.laneMap, (byte) 1);
        Image plain = Image.createImage(176, 208);
        Image alternate = Image.createImage(176, 208);
        phone.game.view.paint(plain.getGraphics());
        run.tileImagesAlt[1] = run.tileImages[1];
        run.tileImages[1] = null;
        phone.game.view.paint(alternate.getGraphics());
        assertTrue(Phone.samePixels(plain, alternate));
    }

    /** A fall with no lives left in part 3, with the given best scores, to the game-over dialog. */
    static Phone fall(int best, int second) throws Exception {
        Phone phone = new Phone().partThree(14);
        Scooby game = phone.game;
        game.bestScore = best;
        game.secondBest = second;
        game.score = 40;
        game.roundScore = 50;
        ThirdScene run = game.thirdScene;
        run.lives = 0;
        // With no lives left, matching the trail to the runner starts a fall; the game-over dialog
        // 76 follows, the score adds roundScore and bonusExtra, and no continue is offered.
        for (int i = 0; i < 40 && run.fallPhase == 0; i++) {
            run.trailDistance = run.distance;
            phone.frame();
        }
        assertTrue(run.fallPhase > 0);
        phone.until(13, 60);
        assertEquals(76, game.dialogData[2]);
        assertEquals(40 + 50 + game.bonusExtra, game.score);
        assertFalse(game.continueAvailable);
        return phone;
    }

    @Test
    public void aFallWithNoLivesLeftEndsTheGameAndUpdatesTheBestScores() throws Exception {
        // A score between the two replaces only the second best, and '5' from scene 14 returns to
        // the menu; a score above the best replaces it and moves the old best, 150, down to
        // second.
        Phone phone = fall(1000, 100);
        Scooby game = phone.game;
        assertEquals(1000, game.bestScore);
        assertEquals(game.score, game.secondBest);
        phone.skipTo(14, 3);
        phone.tap('5');
        assertEquals(6, game.scene);

        game = fall(150, 100).game;
        assertEquals(game.score, game.bestScore);
        assertEquals(150, game.secondBest);
    }
}
