/*
 * Shows the whole game on one full-screen canvas and routes painting and keys by screenState. A
 * value of 2 sends them to Main.scene and any other value to Main.menu, while key releases reach
 * only the scene. drawText is the shared way the menus write their text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: screenState 2 is the game, any other value the menu. */
public final class GameCanvas extends Canvas {

    public int screenState;
    public int width;
    public int height;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public GameCanvas() {
        // Width and height are read after switching to full screen, and all menu layout uses these
        // two stored values.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    protected void paint(Graphics g) {
        if (screenState == 2) {
            Main.scene.paint(g);
        } else {
            Main.menu.paint(g);
        }
    }

    protected void keyPressed(int key) {
        if (screenState == 2) {
            Main.scene.keyPressed(key);
        } else {
            Main.menu.keyPressed(key);
        }
    }

    protected void keyReleased(int key) {
        if (screenState == 2) {
            Main.scene.keyReleased(key);
        }
    }

    /** Draws text in black with its top-left at (x, y), over the whole screen whatever the clip. */
    public void drawText(Graphics g, String text, int x, int y) {
        // The clip is reset first, so text still shows after a caller has narrowed it to a smaller
        // area.
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
