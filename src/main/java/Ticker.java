/*
 * Calls the game's update on each timer run, then sleeps 20 ms while holding the task's lock.
 */
import java.util.TimerTask;

public class Ticker extends TimerTask {
  public Scooby game;

  public Ticker(Scooby parent) {
    game = parent;
  }

  public synchronized void run() {
    game.update();
    try {
      Thread.sleep(20L);
    } catch(Exception e) {
    }
  }
}
