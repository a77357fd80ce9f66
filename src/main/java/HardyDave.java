/*
 * Starts the game by building one GameCanvas on the first startApp call and making it the current
 * screen; later calls reuse that canvas. If building it throws IOException, an alert showing the
 * exception text is displayed instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HardyDave extends MIDlet {
  public Display iDisplay;
  public GameCanvas iCanvas;

  public void startApp() {
    if (iCanvas == null) {
      try {
        iCanvas = new GameCanvas(this);
      }
      catch (IOException e) {
        Display.getDisplay(this).setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR));
        return;
      }
    }

    iDisplay = Display.getDisplay(this);
    iDisplay.setCurrent(iCanvas);
  }

  public void pauseApp() { }
  public void destroyApp(boolean unconditional) {
    System.gc();
    notifyDestroyed();
  }
}
