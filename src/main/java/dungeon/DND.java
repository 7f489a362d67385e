/*
 * MIDlet entry point: startApp builds the MainCanvas, makes it current, starts its thread and
 * sends it event 4 with the midlet. The static instance lets quit() end the application from
 * elsewhere.
 */
package dungeon;

import app.MainCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DND extends MIDlet
{
    public static DND instance;
    private MainCanvas screen;

    public DND()
    {
        instance = this;
    }

    public void startApp()
    {
        screen = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
        screen.handleEvent((short)4, this);
    }

    public void pauseApp() { }
    public void destroyApp(boolean unconditional) { }

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();

        // Both references are cleared after notifyDestroyed, so instance is null afterwards.
        instance.screen = null;
        instance = null;
    }
}
