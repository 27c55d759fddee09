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
    app.commandAction (app.hintsCommand, canvas);
    assertFalse (canvas.isInfoState());
    String[] headers = {"Fleet\n", "Star\n", "Battle\n", "Race %\n", "Race %\n"};
    for (int i = 0; i < headers.length; i++)
    {
      Phone.press (app, canvas, Canvas.RIGHT);
      assertTrue (Phone.paint (app, canvas).contains (headers[i]));
    }
    for (int i = 0; i < 4; i++)
      Phone.press (app, canvas, Canvas.LEFT);
    assertEquals ("", Phone.paint (app, canvas));
    app.commandAction (app.levelsCommand, canvas);
    assertTrue (canvas.isInfoState());
  }

  @Test
  public void fireOnOwnStarThenAnotherSendsAFleet() throws Exception
  {
    startLevel();
    Level level = Level.getGame().getSelectedItem();
    for (int wait = 0; level.getPiece (0).getScore() == 0 && wait < 100; wait++)
      Thread.sleep (100);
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

  @Test
  public void hintsFollowTheViewsAndToggle() throws Exception
  {
    startLevel();
    assertTrue (hint().endsWith ("Hint:Theboardshowsthestars.Pressrightforthelists."));
    Phone.press (app, canvas, Canvas.RIGHT);
    Phone.press (app, canvas, Canvas.RIGHT);
    assertTrue (hint().contains ("Hint:Upanddown"));
    Phone.press (app, canvas, Canvas.LEFT);
    assertTrue (hint().endsWith ("Hint:seealaterview"));
    app.commandAction (app.hintsCommand, canvas);
    assertFalse (Phone.paint (app, canvas).contains ("Hint"));
  }

  @Test
  public void nameIsKeptOnlyFromAThroughBracket() throws Exception
  {
    app = Phone.start();
    canvas = (BoardCanvas)Phone.current (app);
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
