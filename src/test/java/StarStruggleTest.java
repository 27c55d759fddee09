/*
 * Drives the app through Phone by key presses and commands, then reads what the canvas paints. It
 * checks view switching, sending a fleet, the walk through the hints, name filtering and settings.
 * Each test starts a fresh app, which shares the memory record store with the app it replaces.
 * Hints are compared with their spaces removed and without their leading view mark, which is the
 * first character of strings 54 to 68.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StarStruggleTest
{
  private StarStruggle app;
  private BoardCanvas canvas;

  /**
   * Presses Start on the level list that a fresh start shows.
   */
  private void startLevel() throws Exception
  {
    app = Phone.start();
    canvas = (BoardCanvas)Phone.current (app);
    app.commandAction (app.startCommand, canvas);
  }

  @Test
  public void viewsSwitchWithLeftAndRightAndLevelsReturnsToTheList() throws Exception
  {
    startLevel();
    // Hints start on, so this turns them off, leaving only the view's own text.
    app.commandAction (app.hintsCommand, canvas);
    assertFalse (canvas.isInfoState());
    // The fifth RIGHT press repeats the last header, so RIGHT on the last view stays on that view.
    String[] headers = {"Fleet\n", "Star\n", "Battle\n", "Race %\n", "Race %\n"};
    for (int i = 0; i < headers.length; i++)
    {
      Phone.press (app, canvas, Canvas.RIGHT);
      assertTrue (Phone.paint (app, canvas).contains (headers[i]));
    }
    for (int i = 0; i < 4; i++)
      Phone.press (app, canvas, Canvas.LEFT);
    // After four LEFT presses the board is back, and it paints no strings.
    assertEquals ("", Phone.paint (app, canvas));
    app.commandAction (app.levelsCommand, canvas);
    assertTrue (canvas.isInfoState());
  }

  @Test
  public void fireOnOwnStarThenAnotherSendsAFleet() throws Exception
  {
    startLevel();
    Level level = Level.getGame().getSelectedItem();
    // This waits up to ten seconds for the timer to give star 0 a score before any fleet is sent
    // from it.
    for (int wait = 0; level.getPiece (0).getScore() == 0 && wait < 100; wait++)
      Thread.sleep (100);
    // Two RIGHT presses reach the star list. There FIRE selects a star, DOWN moves to the next
    // one, and FIRE again sends the fleet.
    Phone.press (app, canvas, Canvas.RIGHT);
    Phone.press (app, canvas, Canvas.RIGHT);
    Phone.press (app, canvas, Canvas.FIRE);
    Phone.press (app, canvas, Canvas.DOWN);
    Phone.press (app, canvas, Canvas.FIRE);
    boolean sent = false;
    for (Piece cell : level.getCells())
      sent |= cell.isOwned();
    assertTrue (sent);
  }

  // the hint panel wraps at spaces and drops them
  private String hint() throws InterruptedException {return Phone.paint (app, canvas).replace (" ", "");}

  private void assertHint (int n) throws InterruptedException
  {
    String shown = hint();
    // Index 54 + n picks hint n, and substring(1) drops its view mark.
    assertTrue (n + ": " + shown, shown.endsWith ("Hint:" + StarStruggle.strings[54 + n].substring (1).replace (" ", "")));
  }

  private void press (int action, int times) throws InterruptedException
  {
    for (int i = 0; i < times; i++)
      Phone.press (app, canvas, action);
  }

  // the level's own steps stand in for waiting, on the event thread as the timer runs them
  private void advance (Level level, int seconds) throws InterruptedException
  {
    Phone.serially (app, () -> level.advanceTo (seconds));
  }

  @Test
  public void hintsWalkFromTheBoardToTheLastAndToggle() throws Exception
  {
    startLevel();
    Level level = Level.getGame().getSelectedItem();
    int rings = level.getRingCount();		// rows from the player's star to the nearest free star
    assertHint (1);
    press (Canvas.RIGHT, 1);
    assertHint (2);
    press (Canvas.RIGHT, 1);
    assertHint (3);
    press (Canvas.LEFT, 1);
    // Hint 3 belongs to view 2, so on view 1 the panel points to a later view instead.
    assertTrue (hint().endsWith ("Hint:seealaterview"));
    press (Canvas.RIGHT, 1);
    advance (level, 9);
    // Moving down by the ring count reaches the nearest free star. FIRE then takes it and moves on
    // to hint 4.
    press (Canvas.DOWN, rings);
    press (Canvas.FIRE, 1);
    assertHint (4);
    press (Canvas.UP, rings);
    press (Canvas.FIRE, 1);
    assertHint (5);
    press (Canvas.DOWN, rings);
    press (Canvas.FIRE, 1);
    assertHint (6);
    advance (level, 12);		// the fleet leaves and the rings act: no hint moves on
    assertHint (6);
    press (Canvas.UP, rings);
    press (Canvas.FIRE, 1);
    press (Canvas.LEFT, 1);
    assertHint (7);
    // The level is stepped one second at a time, up to second 600, until countActiveSlots becomes
    // nonzero.
    for (int t = 13; level.countActiveSlots() == 0 && t < 600; t++)
      advance (level, t);
    assertHint (8);
    press (Canvas.RIGHT, 1);
    assertHint (9);
    press (Canvas.FIRE, 1);
    press (Canvas.DOWN, 1);
    press (Canvas.FIRE, 1);
    press (Canvas.RIGHT, 1);
    assertHint (10);
    press (Canvas.RIGHT, 1);
    assertHint (11);
    press (Canvas.LEFT, 1);
    assertHint (12);
    // Hint 13 should follow, because onCellChanged moves hint 12 on.
    Phone.serially (app, () -> Level.getGame().notifyCell (level.getRing (1)));
    assertHint (13);
    advance (level, level.getDoneCount() + 9);
    press (Canvas.LEFT, 1);
    press (Canvas.UP, 1);
    press (Canvas.FIRE, 1);
    press (Canvas.DOWN, 1);
    press (Canvas.FIRE, 1);
    assertHint (14);
    app.commandAction (app.hintsCommand, canvas);
    // Toggling hints off removes the hint panel altogether.
    assertFalse (Phone.paint (app, canvas).contains ("Hint"));
  }

  @Test
  public void nameIsKeptOnlyFromAThroughBracket() throws Exception
  {
    app = Phone.start();
    canvas = (BoardCanvas)Phone.current (app);
    // "zed" is not kept, so the name stays "Zed". OK returns to the level list either way.
    String[] names = {"Zed", "zed"};
    for (int i = 0; i < names.length; i++)
    {
      app.commandAction (app.nameCommand, canvas);
      TextBox box = (TextBox)Phone.current (app);
      box.setString (names[i]);
      app.commandAction (app.okCommand, box);
      assertEquals ("Zed", Level.getGame().getName());
      assertTrue (((BoardCanvas)Phone.current (app)).isInfoState());
    }
  }

  @Test
  public void settingsApplyAndANonNumberIsReported() throws Exception
  {
    startLevel();
    // "x" makes applySettings throw NumberFormatException, which commandAction answers with the
    // "Not a number" alert. The values set by the first pass stay in place.
    String[] heights = {"150", "x"};
    for (int i = 0; i < heights.length; i++)
    {
      app.commandAction (app.settingsCommand, canvas);
      Form form = (Form)Phone.current (app);
      ((TextField)form.get (0)).setString ("20");
      ((TextField)form.get (1)).setString (heights[i]);
      app.commandAction (app.okCommand, form);
    }
    assertEquals (20, canvas.cellSize());
    assertEquals (150, canvas.boardHeight());
    assertEquals ("Not a number", ((Alert)Phone.current (app)).getString());
    assertEquals (6, canvas.visibleRows());
  }
} // class StarStruggleTest
