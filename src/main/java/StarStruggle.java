/*
 * The MIDlet: holds the texts, starts the Game and its BoardCanvas, adds the commands the canvas
 * leaves to the app, drives the level with a one second timer, ends a level when it has a result,
 * and keeps the player's level, name and screen settings in one record between starts.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The StarStruggle MIDlet, listener of its Game.
 */

public class StarStruggle extends MIDlet implements GameListener, CommandListener, Runnable
{
  /**
   * Texts read by index; slots that nothing reads stay null. The hints at 54 to 68 begin with '*'
   * or the digit of the view they belong to.
   */
  public static final String[] strings = {
    "Star", "Fleet", "Zone", "Planet", "Moon", "Battle", "Race", "Map",
    "Start", "Levels", "Name", "Settings", "Hints", "Exit", "OK", "Cancel",
    "Row size", "Board height", "Not a number", " wins", " lost", " is out", null, null,
    null, null, null, null, "Rate", "space", "cpu", null,
    null, null, null, null, null, null, null, null,
    null, null, null, "That star is no longer yours", "That star lost ships meanwhile", "That fleet is not yours", "Too late to change that fleet", null,
    null, null, null, "Hint", "see a later view", "see an earlier view", "*Pick a level with up and down, then Start.", "0The board shows the stars. Press right for the lists.",
    "1Fleets in flight are listed here. Press right for the stars.", "2Up and down pick a star, Fire selects it.", "2Fire on a second star sends a fleet there.", "2Select a free star to take it.",
    "2Then Fire on one of your stars to send its fleet.", "1Fleets fight when they reach a star. Wait for a battle.", "1A battle was fought. Press right to see who holds the stars.", "2Send fleets at enemy stars too.",
    "3The battles so far are listed here. Press right for the summary.", "4The summary shows each race. Press left for the battles.", "*Take every star of a race to put it out.", "*Send fleets until you are five times as strong as every race.",
    "*Good luck."
  };

  private static final String STORE_NAME = "StarStruggle";
  private static final int IMAGE_SIZE = 12;		// 9 game bytes, 3 canvas bytes

  private Display display;
  private Game game;
  private BoardCanvas canvas;
  private Timer timer = null;
  private boolean hints = true;

  Command startCommand = new Command (strings[8], Command.SCREEN, 1);
  Command levelsCommand = new Command (strings[9], Command.BACK, 1);
  Command nameCommand = new Command (strings[10], Command.SCREEN, 2);
  Command settingsCommand = new Command (strings[11], Command.SCREEN, 3);
  Command hintsCommand = new Command (strings[12], Command.SCREEN, 4);
  Command exitCommand = new Command (strings[13], Command.EXIT, 5);
  Command okCommand = new Command (strings[14], Command.OK, 1);
  Command cancelCommand = new Command (strings[15], Command.CANCEL, 1);

  private TextBox nameBox;
  private Form settingsForm;

  /**
   * A later call, after pauseApp, shows the canvas again and restarts the timer of a shown level.
   */
  protected void startApp()
  {
    if (canvas != null)
    {
      display.setCurrent (canvas);
      if (!canvas.isInfoState())
        startTimer();
      return;
    }
    display = Display.getDisplay (this);
    game = new Game();
    game.startClock();
    byte[] image = readImage();
    if (image != null)
      game.load (image, 0);
    game.setListener (this);
    canvas = new BoardCanvas (game, this);
    if (image != null)
      canvas.readState (image, 9);
    canvas.addCommand (settingsCommand);
    canvas.addCommand (hintsCommand);
    canvas.addCommand (exitCommand);
    canvas.setCommandListener (this);
    showLevels();
  }

  protected void pauseApp()
  {
    stopTimer();
    writeImage();
  }

  protected void destroyApp (boolean unconditional)
  {
    pauseApp();
  }

  // builds the levels for the player's level and shows their list
  private void showLevels()
  {
    stopTimer();
    game.buildItems();
    canvas.initMenus();
    canvas.removeCommand (levelsCommand);
    canvas.addCommand (startCommand);
    canvas.addCommand (nameCommand);
    refresh();
  }

  private void startLevel()
  {
    game.select (canvas.rootMenuIndex());
    canvas.setLevel (game.getSelectedItem());
    canvas.removeCommand (startCommand);
    canvas.removeCommand (nameCommand);
    canvas.addCommand (levelsCommand);
    startTimer();
  }

  private void startTimer()
  {
    stopTimer();
    timer = new Timer();
    timer.schedule (new TimerTask()
    {
      public void run() {display.callSerially (StarStruggle.this);}
    }, 1000, 1000);
  }

  private void stopTimer()
  {
    if (timer != null)
      timer.cancel();
    timer = null;
  }

  /**
   * One timer step, on the event thread: the level advances to the elapsed time and may end.
   */
  public void run()
  {
    if (timer == null)
      return;
    game.getSelectedItem().advanceTo (game.elapsedSeconds());
    game.notifyTick();
    checkEnd();
  }

  /**
   * Result 0 means the player's ring won; 99 (the player lost every star) or the index of a
   * dominant other ring means the level is lost.
   */
  private void checkEnd()
  {
    if (canvas.isInfoState())
      return;
    int result = game.getSelectedItem().getResult();
    if (result < 0)
      return;
    String outcome = strings[20];
    if (result == 0)
    {
      game.updateLevel();
      outcome = strings[19];
    }
    showLevels();
    showMessage (game.getName() + outcome);
  }

  public void commandAction (Command command, Displayable displayable)
  {
    if (command == startCommand)
      startLevel();
    else if (command == levelsCommand)
      showLevels();
    else if (command == nameCommand)
    {
      nameBox = new TextBox (strings[10], game.getName(), 8, TextField.ANY);
      addOkCancel (nameBox);
    }
    else if (command == settingsCommand)
    {
      settingsForm = new Form (strings[11]);
      settingsForm.append (new TextField (strings[16], String.valueOf (canvas.cellSize()), 4, TextField.ANY));
      settingsForm.append (new TextField (strings[17], String.valueOf (canvas.boardHeight()), 4, TextField.ANY));
      addOkCancel (settingsForm);
    }
    else if (command == hintsCommand)
    {
      hints = !hints;
      canvas.repaint();
    }
    else if (command == exitCommand)
    {
      destroyApp (true);
      notifyDestroyed();
    }
    else if (command == cancelCommand)
      display.setCurrent (canvas);
    else if (displayable == nameBox)
    {
      game.setName (nameBox.getString());
      showLevels();		// a leading '[' raises the player level
    }
    else
    {
      try
      {
        canvas.applySettings (settingsForm);
      }
      catch (NumberFormatException e)
      {
        showMessage (strings[18]);
      }
    }
  }

  private void addOkCancel (Displayable screen)
  {
    screen.addCommand (okCommand);
    screen.addCommand (cancelCommand);
    screen.setCommandListener (this);
    display.setCurrent (screen);
  }

  // the record holds game.save's 9 bytes, then the canvas's 3
  private byte[] readImage()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore (STORE_NAME, true);
      byte[] image = null;
      if (store.getNumRecords() > 0)
        image = store.getRecord (1);
      store.closeRecordStore();
      return image;
    }
    catch (RecordStoreException e)
    {
      return null;
    }
  }

  private void writeImage()
  {
    if (canvas == null)
      return;
    byte[] image = new byte[IMAGE_SIZE];
    canvas.writeState (image, game.save (image, 0));
    try
    {
      RecordStore store = RecordStore.openRecordStore (STORE_NAME, true);
      if (store.getNumRecords() == 0)
        store.addRecord (image, 0, IMAGE_SIZE);
      else
        store.setRecord (1, image, 0, IMAGE_SIZE);
      store.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    }
  }

  public int getLineHeight() {return Font.getDefaultFont().getHeight();}
  public boolean isColorEnabled() {return display.isColor();}
  public boolean hasMessage() {return hints;}
  public void showMessage (String text) {display.setCurrent (new Alert (null, text, null, null), canvas);}

  /**
   * Runs after applySettings: the canvas is shown again and redrawn.
   */
  public void refresh()
  {
    display.setCurrent (canvas);
    canvas.repaint();
  }

  /**
   * Runs after Fire in the piece and cell views; a move may have ended the level. Fire moves hint 3
   * on; the game's events below move on the other hints that the canvas leaves to the app.
   */
  public void notifyChanged()
  {
    canvas.advanceMessage (3);
    canvas.repaint();
    checkEnd();
  }

  public void onTick (Game game) {canvas.repaint();}
  public void onPieceChanged (Game game, Piece piece)
  {
    canvas.syncCell (piece);
    if (piece.isOwned() && piece.isDisplaced())		// the player sent a fleet
    {
      canvas.advanceMessage (4);
      canvas.advanceMessage (6);
      canvas.advanceMessage (9);
      canvas.advanceMessage (13);
    }
  }
  public void onPiecesChanged (Game game, Piece[] issued) {canvas.setCells (issued);}
  public void onMove (Game game, Tile tile, int attackerId, int defenderId, int attack, int defence)
  {
    canvas.resetResourceCursor();
    canvas.advanceMessage (7);
  }
  public void onCellChanged (Game game, Creature cell)
  {
    canvas.advanceMessage (12);
    showMessage (cell.getName() + strings[21]);
  }
} // class StarStruggle
