/*
 * Drives the real MIDlet through Phone's frame-by-frame loop to check the intro screens, menu
 * cursor movement, Back and Continue, the sound and hint settings, and the help, about, high-score
 * and exit screens. Each test builds its own Phone, which starts a fresh Scooby with its timer
 * cancelled, so scenes change only on the frames and key taps the test issues. One test instead
 * loads a subclass through a class loader whose resource streams return at most 3 bytes per read.
 * It then compares the tables that instance loaded with those of a normal start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menus, settings, help, about, high scores and exit (JOBS 1-5 and 12). */
public class MenuTest {

    @Test
    public void theIntroScreensLeadToTheMenuOnTimeOrOnAKey() throws Exception {
        // Phone.launch starts the MIDlet through the headless host; the instance the host created
        // must already be in scene 0 with a 40-pixel-wide first image.
        Phone.launch();
        assertEquals(0, Phone.launched.scene);
        assertEquals(40, Phone.launched.images[0].getWidth());

        Phone phone = new Phone();
        // Each of scenes 0 to 5 holds for 20 frames and changes on the 21st, so the loop checks
        // both that a scene does not leave early and that it leaves on time; menu() reaches scene
        // 6 with one '5' tap per screen instead.
        for (int scene = 0; scene < 6; scene++) {
            assertEquals(scene, phone.game.scene);
            assertNotNull(phone.game.images[0]);
            phone.frames(20);
            assertEquals(scene, phone.game.scene);
            phone.frame();
        }
        assertEquals(6, new Phone().menu().game.scene);
    }

    /** The MIDlet as started from a jar whose resource streams give 3 bytes a read at most. */
    public static class ShortReads extends Scooby {
    }

    @Test
    public void theMenusLoadFromStreamsThatGiveFewerBytesThanAsked() throws Exception {
        Scooby whole = new Phone().game;
        // Only MenuTest$ShortReads is defined by this loader itself, from its own class file
        // bytes; every other name, Scooby included, is delegated to the parent as usual.
        ClassLoader loader = new ClassLoader(MenuTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("MenuTest$ShortReads")) return super.loadClass(name, resolve);
                try {
                    byte[] code = Files.readAllBytes(Paths.get(getResource(name + ".class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps each bulk read at 3 bytes; filling a 100-byte buffer from such a
                        // stream takes at least 34 calls to read.
                        return super.read(b, off, Math.min(len, 3));
                    }
                };
            }
        };
        // An instance of the class defined above, whose defining loader is this one.
        Scooby game = (Scooby) loader.loadClass("MenuTest$ShortReads").newInstance();
        // Cancels the instance's timer, as Phone does after each construction, so no tick runs
        // while the arrays are compared.
        Phone.stop(game);
        // The short reads must give the same first data block and the same nested menu tables,
        // element by element, as a normal start.
        assertTrue(Arrays.equals(whole.dataBlocks[0], game.dataBlocks[0]));
        assertTrue(Arrays.deepEquals(whole.menuItems, game.menuItems));
    }

    @Test
    public void menusMoveOverSelectableItemsAndBackReturns() throws Exception {
        Phone phone = new Phone().menu();
        Scooby game = phone.game;
        // Before any game exists, menu 0's item 0 has both bits of 192 clear and the cursor starts
        // at 1; going down visits 2, 3, 4 and wraps to 1, never stopping on item 0, and going up
        // from 1 wraps to 4.
        assertEquals(0, game.menuItems[0][0][3] & 192);
        assertEquals(1, game.menuIndex);
        int[] down = {2, 3, 4, 1};
        for (int index : down) {
            phone.tap('8');
            assertEquals(index, game.menuIndex);
        }
        phone.tap('2');
        assertEquals(4, game.menuIndex);

        // choose taps '8' until the current item's low 6 bits equal the action, then taps '5';
        // action 2 opens menu 2, and action 0 there returns to menu 0 in scene 6.
        phone.choose(2);
        assertEquals(2, game.menu);
        phone.choose(0);
        assertEquals(0, game.menu);
        assertEquals(6, game.scene);

        // a game exists: Continue shows, and New game asks first
        phone.choose(1);
        // The left soft key backs out of scene 11 to the menu, after which item 0 reads 192 in
        // those bits.
        assertEquals(11, game.scene);
        phone.leftSoftKey();
        assertEquals(6, game.scene);
        assertEquals(192, game.menuItems[0][0][3] & 192);
        // With a game started, action 1 opens menu 1, where the cursor starts at 1 and toggles
        // between items 1 and 2.
        phone.choose(1);
        assertEquals(1, game.menu);
        assertEquals(1, game.menuIndex);
        phone.tap('8');
        assertEquals(2, game.menuIndex);
        phone.tap('8');
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void settingsCycleAndShowInTheirLines() throws Exception {
        Phone phone = new Phone().menu();
        Scooby game = phone.game;
        phone.choose(2);
        // Action 14 toggles sound between level 0 and level 3; images[0] must equal renderText of
        // the matching line with the same arguments.
        phone.choose(14);
        assertEquals(0, game.soundLevel);
        assertTrue(Phone.samePixels(game.renderText("Sound: off", 0, 126), game.images[0]));
        // At level 0 playSound leaves sound null; after switching to level 3 the same call sets
        // it.
        game.playSound(6095, 49);
        assertNull(game.sound);
        phone.choose(14);
        assertEquals(3, game.soundLevel);
        assertTrue(Phone.samePixels(game.renderText("Sound: on", 0, 126), game.images[0]));
        game.playSound(6095, 49);
        assertNotNull(game.sound);

        String[] modes = {"always", "once", "off"};
        // The expected values 2, 0, 1 for i = 0, 1, 2 are one step forward modulo 3 per press from
        // a start of 1, so three presses come back to the starting mode; images[1] must show the
        // word modes gives for it.
        for (int i = 0; i < 3; i++) {
            phone.choose(15);
            assertEquals((i + 2) % 3, game.hintsMode);
            Image line = game.renderText("Hints: " + modes[game.hintsMode], 0, 126);
            assertTrue(Phone.samePixels(line, game.images[1]));
        }
    }

    @Test
    public void helpShowsItsTwoTextsAndAboutTheVersion() throws Exception {
        Phone phone = new Phone().menu();
        Scooby game = phone.game;
        // Action 3 opens help, and its action 11 shows dialog scene 13 with text 21; '5' moves to
        // text 22 and a second '5' returns to scene 6.
        phone.choose(3);
        phone.choose(11);
        assertEquals(13, game.scene);
        assertEquals(21, game.dialogData[2]);
        phone.tap('5');
        assertEquals(22, game.dialogData[2]);
        phone.tap('5');
        assertEquals(6, game.scene);

        // Action 17 shows text 28 with the version line in images[0]; the dialog must return to
        // scene 6 on its own within 30 frames.
        phone.choose(17);
        assertEquals(28, game.dialogData[2]);
        assertTrue(Phone.samePixels(game.renderText("Version 1.0.0", 0, 96), game.images[0]));
        phone.until(6, 30);
    }

    @Test
    public void highScoresShowAndGoBack() throws Exception {
        Phone phone = new Phone().menu();
        Scooby game = phone.game;
        // With bestScore at 1234, scene 7's first image is 42 pixels wide; the screen leaves on a
        // key or, reopened, holds for 70 frames and closes on the 71st.
        game.bestScore = 1234;
        phone.choose(12);
        assertEquals(7, game.scene);
        assertEquals(42, game.images[0].getWidth());
        phone.tap('5');
        assertEquals(6, game.scene);
        phone.choose(12);
        phone.frames(70);
        assertEquals(7, game.scene);
        phone.frame();
        assertEquals(6, game.scene);
    }

    @Test
    public void theLeftSoftKeyInTheMenuShowsTheExitPictureAndEnds() throws Exception {
        Phone phone = new Phone().menu();
        // The tested instance is the host's current MIDlet until exit; the left soft key shows
        // scene 18 with a 40-pixel picture, and within 21 frames the host no longer reports it as
        // current.
        assertSame(phone.game, MIDletBridge.getCurrentMIDlet());
        phone.leftSoftKey();
        assertEquals(18, phone.game.scene);
        assertEquals(40, phone.game.images[0].getWidth());
        phone.frames(21);
        assertFalse(phone.game == MIDletBridge.getCurrentMIDlet());
    }
}
