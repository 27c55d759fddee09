import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
    Thread.sleep (3500);
    assertTrue (starScores (level) > before);
  }

  @Test
  public void nameLevelAndSettingsSurviveARestart() throws Exception
  {
    StarStruggle app = Phone.start();
    BoardCanvas canvas = (BoardCanvas)Phone.current (app);
    Level.getGame().setName ("[Ace");
    canvas.readState (new byte[] {0, (byte)150, 20}, 0);
    app.commandAction (app.exitCommand, canvas);
    app = Phone.start();
    canvas = (BoardCanvas)Phone.current (app);
    assertEquals ("[Ace", Level.getGame().getName());
    assertEquals (13, Level.getGame().getItemCount());
    assertEquals (150, canvas.boardHeight());
    assertEquals (20, canvas.cellSize());
  }
} // class EndTest
