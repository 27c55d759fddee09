/*
 * Checks that a started level moves on when it is advanced, and that the level list paints four
 * headed columns.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
  @Test
  public void startedLevelAdvancesWithRingsActing() throws Exception
  {
    StarStruggle app = Phone.start();
    app.commandAction (app.startCommand, Phone.current (app));
    Level level = Level.getGame().getSelectedItem();
    // This runs on the event thread, so it cannot interleave with a timer step.
    Phone.serially (app, () -> level.advanceTo (200));
    boolean sent = false;
    for (Piece cell : level.getCells())
      sent |= cell.isStarted();
    assertTrue ("the rings sent fleets or fought", sent || level.countActiveSlots() > 0 || level.getResult() >= 0);
  }

  @Test
  public void levelListShowsFourColumnsForEachLevel() throws Exception
  {
    StarStruggle app = Phone.start();
    BoardCanvas canvas = (BoardCanvas)Phone.current (app);
    assertTrue (canvas.isInfoState());
    // With hints off, the paint holds only the list columns.
    app.commandAction (app.hintsCommand, canvas);
    String shown = Phone.paint (app, canvas);
    assertTrue (shown, shown.matches ("Map\n(Planet\n){3}Race\n(\\d+\n){3}Star\n(\\d+\n){3}Rate\n(0\\.33\n){3}"));
  }
} // class LevelTest
