import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Game Canvas.
 */
public class GameView extends Canvas implements CommandListener {

    public Command leftCommand;
    public Command rightCommand;
    public boolean firstFrame = true;
    public boolean keysReleased[];
    public Scooby game;

    public GameView(Scooby game) {
        this.game = game;

        // Twelve slots indexed by game key number; setKeyState only uses slots 2, 4, 5, 6 and 8.
        keysReleased = new boolean[12];

        /* add the game commands */
        leftCommand = new Command(game.texts[5].toString(),
                Command.EXIT, 1);
        rightCommand = new Command(game.texts[29].toString(),
                Command.OK, 1);
        this.addCommand(leftCommand);
        this.addCommand(rightCommand);
        this.setCommandListener(this);
    }

    public void hideNotify() {
        // When the canvas is hidden, pending keys are consumed and the game moves to scene 6,
        // unless it is already there.
        if (game.scene != 6) {
            game.consumeKeys();
            game.setScene((byte) 6);
        }
    }

    public void paint(Graphics g) {
        if (firstFrame) {
            firstFrame = false;
        }
        // Resets the translation to the origin so the clear starts at (0,0).
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 96);

        // Shifts the origin 15 pixels down before the game draws, so game coordinates start below
        // that band.
        g.translate(-g.getTranslateX(), 15 - g.getTranslateY());
        game.paint(g);
    }

    /**
     * Clears only slots whose key has been released, so a press and release between two frames
     * still leaves the state true for one frame.
     */
    public void flushKeys() {
        for (int i = 0; i < 12; ++i) {
            if (keysReleased[i]) {
                game.keyStates[i] = false;
            }
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == leftCommand) {
			// The left command switches to scene 6, or from scene 6 to scene 18.
			if (game.scene != 6)
				game.setScene((byte) 6);
			else
				game.setScene((byte) 18);
        } else if (c == rightCommand) {
            // Acts as a press of the '5' key code, which maps to slot 5.
            setKeyState(53, true);
        }
    }

    /* maps number keys 1-9 and game actions to the game's key slots
       (2 up, 4 left, 5 ok, 6 right, 8 down) */
    public void setKeyState(int value, boolean pressed) {
        int key = -1;
        // Codes 49 to 57 are the characters '1' to '9'; for example, '1', '2' and '3' all map to
        // slot 2.
        if (value >= 49 && value <= 51) {
            key = 2;
        } else if (value == 52) {
            key = 4;
        } else if (value == 53) {
            key = 5;
        } else if (value == 54) {
            key = 6;
        } else if (value >= 55 && value <= 57) {
            key = 8;
        } else {
            // Any other code is mapped through the device's game actions.
            int a = getGameAction(value);
            if (a == UP) {
                key = 2;
            } else if (a == LEFT) {
                key = 4;
            } else if (a == RIGHT) {
                key = 6;
            } else if (a == DOWN) {
                key = 8;
            } else if (a == FIRE) {
                key = 5;
            }
        }

        if (key != -1) {
            // A release only marks the slot; the state itself stays true until flushKeys clears
            // it.
            keysReleased[key] = !pressed;
            if (pressed) {
                game.keyStates[key] = true;
            }
        }
    }
    public void keyPressed(int value) {
        setKeyState(value, true);
    }

    public void keyReleased(int value) {
        setKeyState(value, false);
    }
}
