/*
 * Plays whole levels through the app that Phone starts, with the one-second timer running. It
 * checks three things: that the timer moves star scores on, that a won level raises the player
 * level and the item count while a lost one leaves both alone, and that the name and canvas
 * settings written on exit come back on the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the won level runs first, while the shared record store still holds player level 0
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class EndTest
{
  private static int starScores (Level level)
  {
    int sum = 0;
    for (Tile star : level.getPieces())
      sum += star.getScore();
    return sum;
  }

  @Test
  public void timerPlaysTheLevelOn() throws Exception
  {
    StarStruggle app = Phone.start();
    app.commandAction (app.startCommand, Phone.current (app));
    Level level = Level.getGame().getSelectedItem();
    int before = starScores (level);
    // The timer's first step comes after 1000 ms and then one every 1000 ms, so 3500 ms allows
    // about three steps, each of which calls advanceTo.
    Thread.sleep (3500);
    assertTrue (starScores (level) > before);
  }

  @Test
  public void aWonLevelRaisesThePlayerLevelAndALostOneDoesNot() throws Exception
  {
    StarStruggle app = Phone.start();
    BoardCanvas canvas = (BoardCanvas)Phone.current (app);
    Game game = Level.getGame();
    int items = game.getItemCount(), before = game.getLevel();
    app.commandAction (app.startCommand, canvas);
    // Every star is handed to ring 0. Then notifyChanged runs checkEnd on the event thread, where
    // a result of 0 calls updateLevel and returns to the level list.
    Phone.serially (app, () ->
    {
      Level level = game.getSelectedItem();
      for (Tile star : level.getPieces())
        star.setOwner (level.getRings()[0]);
      level.chooseRing (-1);
      app.notifyChanged();
    });
    assertTrue (canvas.isInfoState());
    assertTrue (game.getLevel() > before);
    assertTrue (game.getItemCount() > items);
    items = game.getItemCount();
    before = game.getLevel();
    Phone.press (app, canvas, Canvas.UP);		// the last level, above the player level
    app.commandAction (app.startCommand, canvas);
    Phone.serially (app, () -> game.getSelectedItem().chooseRing (0));
    // A timer step falls within this wait, and Phone.current waits for it to finish. A nonzero
    // result shows the list again without updateLevel.
    Thread.sleep (1500);
    Phone.current (app);
    assertTrue (canvas.isInfoState());
    assertEquals (before, game.getLevel());
    assertEquals (items, game.getItemCount());
  }

  @Test
  public void nameLevelAndSettingsSurviveARestart() throws Exception
  {
    StarStruggle app = Phone.start();
    BoardCanvas canvas = (BoardCanvas)Phone.current (app);
    Level.getGame().setName ("[Ace");
    // These are the canvas's three stored bytes. Exit calls destroyApp, then pauseApp, then
    // writeImage, which saves them after the game's nine bytes.
    canvas.readState (new byte[] {0, (byte)150, 20}, 0);
    app.commandAction (app.exitCommand, canvas);
    app = Phone.start();
    canvas = (BoardCanvas)Phone.current (app);
    assertEquals ("[Ace", Level.getGame().getName());
    // On restart the items are built from the restored name, whose leading '[' raises the player
    // level.
    assertEquals (13, Level.getGame().getItemCount());
    assertEquals (150, canvas.boardHeight());
    assertEquals (20, canvas.cellSize());
    BoardCanvas levels = canvas;
    Phone.serially (app, () -> levels.keyPressed ('5'));		// above level 0, '5' still keeps the level list
    assertTrue (canvas.isInfoState());
  }
} // class EndTest
