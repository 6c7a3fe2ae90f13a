/*
 * Starts the game once, builds the shared objects that every other class reaches through these
 * statics, and loads the text table all screens index into. The order matters: strings exist
 * before anything paints, and the canvas comes before the menu, whose setMode writes Main.canvas.
 * The menu is switched on last, after the canvas is current.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    public static GameCanvas canvas;
    public static Menu menu;
    public static ScreenManager audio;
    public static String[] strings;
    public static GameScene scene;

    public boolean started;

    protected void startApp() {
        // startApp can run again after a pause, and this guard keeps the objects and the game
        // state from being rebuilt.
        if (started) {
            return;
        }
        started = true;
        strings = readStrings("/text/strings.txt");
        audio = new ScreenManager();
        canvas = new GameCanvas();
        menu = new Menu();
        scene = new GameScene();
        Display.getDisplay(this).setCurrent(canvas);
        menu.setMode(0);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** One string a line of a UTF-8 text resource. */
    private static String[] readStrings(String path) {
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(Main.class.getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c; (c = reader.read()) != -1;) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // The text after the last newline is kept too, so a file ending in a newline gives one
            // empty last string.
            lines.addElement(line.toString());
            reader.close();
        } catch (Exception e) {
            // On any exception the complete lines read so far are still returned, possibly none at
            // all.
            System.out.println("Cannot load strings");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
