import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Test helper: the real MIDlet in MicroEmulator's headless host, played by its keys. Its timer is
 * stopped, and each frame is one update() followed by the canvas's paint, as the timer and the
 * repaint it asks for would do.
 */
public class Phone {
    /** The MIDlet that the host itself launched, once for all tests. */
    static Scooby launched;
    static final List<Throwable> errors = new ArrayList<Throwable>();

    final Scooby game;
    final Graphics screen;

    /** Launches the MIDlet in the host, again after a MIDlet has ended and taken the host down. */
    static synchronized void launch() {
        if (launched != null && DeviceFactory.getDevice() != null) return;
        if (launched == null) {
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent event) {
                    if (event.getThrowable() != null) errors.add(event.getThrowable());
                }
            });
        }
        Headless.main(new String[] {"--appclassloader", "system", "Scooby", "--propertiesjad",
                "src/main/MANIFEST.MF"});
        launched = (Scooby) MIDletBridge.getCurrentMIDlet();
        stop(launched);
    }

    static void stop(Scooby game) {
        game.timer.cancel();
        synchronized (game.ticker) {
            // waits for a tick still running
        }
    }

    /** A new start of the MIDlet, as the host starts it, with nothing saved before. */
    Phone() throws Exception {
        this(false);
    }

    /** A new start of the MIDlet, as the host starts it: constructor, then startApp. */
    Phone(boolean keepSave) throws Exception {
        launch();
        if (!keepSave) {
            try {
                RecordStore.deleteRecordStore("S");
            } catch (Exception e) {
                // nothing saved yet
            }
        }
        screen = Image.createImage(176, 208).getGraphics();
        game = new Scooby();
        stop(game);
        game.startApp();
    }

    void frame() {
        game.update();
        game.view.paint(screen);
        if (!errors.isEmpty()) fail("the emulator logged " + errors);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Presses a key (its character, such as '5') for one frame. */
    void tap(char key) {
        game.view.keyPressed(key);
        frame();
        game.view.keyReleased(key);
    }

    void hold(char key, int n) {
        game.view.keyPressed(key);
        frames(n);
        game.view.keyReleased(key);
        frame();
    }

    void leftSoftKey() {
        game.view.commandAction(game.view.leftCommand, game.view);
        frame();
    }

    /** Runs frames until the scene is reached; fails after max frames. */
    void until(int scene, int max) {
        for (int i = 0; i < max && game.scene != scene; i++) frame();
        if (game.scene != scene) fail("scene " + game.scene + " instead of " + scene);
    }

    /** Presses 5 until the scene is reached (dialogs that wait for a key); fails after max. */
    void skipTo(int scene, int max) {
        for (int i = 0; i < max && game.scene != scene; i++) tap('5');
        if (game.scene != scene) fail("scene " + game.scene + " instead of " + scene);
    }

    /** A new game with the given seed, played to the start of part 1. */
    Phone newGame(long seed) {
        menu();
        game.random = new java.util.Random(seed);
        choose(1);
        skipTo(8, 20);
        return this;
    }

    /** A new game (hints off) with part 1 ended by its time, played to the start of part 2. */
    Phone partTwo(long seed) {
        newGame(seed);
        game.hintsMode = 2;
        game.mainScene.turnsLeft = 1;
        until(13, 5);
        skipTo(9, 10);
        return this;
    }

    /** Part 2 with the first card picked, played to the start of part 3. */
    Phone partThree(long seed) {
        partTwo(seed);
        game.secondScene.state = 3;
        skipTo(10, 10);
        return this;
    }

    /** From the start to the main menu, each intro screen left on a key. */
    Phone menu() {
        for (int i = 0; i < 6; i++) tap('5');
        return this;
    }

    /** Selects the current menu's item with the given action (the low 6 bits of its flags). */
    void choose(int action) {
        byte[][] items = game.menuItems[game.menu];
        for (int i = 0; i < items.length * 2 && (items[game.menuIndex][3] & 63) != action; i++)
            tap('8');
        tap('5');
    }

    static boolean samePixels(Image a, Image b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        int[] pa = new int[a.getWidth() * a.getHeight()];
        int[] pb = new int[pa.length];
        a.getRGB(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getRGB(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return java.util.Arrays.equals(pa, pb);
    }
}
