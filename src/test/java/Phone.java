/*
 * Test helper: sets up MicroEmulator's default device with a memory record store and starts
 * StarStruggle through it, as MicroEmulator's Headless launcher does; Screen records the text a
 * canvas paints.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class Phone
{
  private static Common emulator;

  /**
   * Starts a new StarStruggle; the one running before is destroyed first, and both share the
   * memory record store.
   */
  public static StarStruggle start()
  {
    if (emulator == null)
    {
      EmulatorContext context = new EmulatorContext()
      {
        private DisplayComponent component = new NoUiDisplayComponent();
        private InputMethod input = new J2SEInputMethod();
        private DeviceDisplay display = new J2SEDeviceDisplay (this);
        private FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {return component;}
        public InputMethod getDeviceInputMethod() {return input;}
        public DeviceDisplay getDeviceDisplay() {return display;}
        public FontManager getDeviceFontManager() {return fonts;}
        public InputStream getResourceAsStream (String name) {return getClass().getResourceAsStream (name);}
        public boolean platformRequest (String url) {return false;}
      };
      emulator = new Common (context);
      List<String> params = new ArrayList<String>();
      params.add ("--rms");
      params.add ("memory");
      params.add ("--appclassloader");
      params.add ("system");
      params.add ("StarStruggle");
      emulator.initParams (params, new DeviceEntry ("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
    emulator.initMIDlet (true);
    return (StarStruggle)MIDletBridge.getCurrentMIDlet();
  }

  /**
   * Waits until the events queued so far have run, then returns the screen shown.
   */
  public static Displayable current (StarStruggle app) throws InterruptedException
  {
    final boolean[] done = new boolean[1];
    Display display = Display.getDisplay (app);
    display.callSerially (new Runnable() {public void run() {done[0] = true;}});
    for (int wait = 0; !done[0] && wait < 200; wait++)
      Thread.sleep (10);
    return display.getCurrent();
  }

  /**
   * Presses a key, or runs a step, on the event thread as the device does, so it cannot interleave
   * with a timer step; the key is given as its Canvas game action.
   */
  public static void press (StarStruggle app, BoardCanvas canvas, int action) throws InterruptedException
  {
    int code = canvas.getKeyCode (action);
    serially (app, () -> canvas.keyPressed (code));
  }

  public static void serially (StarStruggle app, Runnable step) throws InterruptedException
  {
    Display.getDisplay (app).callSerially (step);
    current (app);
  }

  /**
   * Paints the canvas on the event thread, whose repaints share the canvas's text buffer, and
   * returns its strings and characters as drawn, one string per line.
   */
  public static String paint (StarStruggle app, BoardCanvas canvas) throws InterruptedException
  {
    final StringBuffer text = new StringBuffer();
    Graphics g = new Graphics()
    {
      public void drawString (String s, int x, int y, int anchor) {text.append (s).append ('\n');}
      public void drawChar (char c, int x, int y, int anchor) {text.append (c);}
      public void setColor (int rgb) {}
      public void drawLine (int x1, int y1, int x2, int y2) {}
      public void drawRect (int x, int y, int w, int h) {}
      public void fillRect (int x, int y, int w, int h) {}
      public void drawArc (int x, int y, int w, int h, int start, int arc) {}
      public void fillArc (int x, int y, int w, int h, int start, int arc) {}
    };
    serially (app, () -> canvas.paint (g));
    return text.toString();
  }
} // class Phone
