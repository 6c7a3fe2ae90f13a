/*
 * Loads a frame table and its image once, then draws single frames as regions of that image, so
 * one image serves a whole set of poses. The constructor reads the .mi file first and then the
 * .png of the same name. Every draw call indexes frames by row, and drawAlt offsets into the
 * second group of rows.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image: /mi/NAME.mi holds the frame table, /mi/NAME.png beside it the image.
 * The .mi file is the number of draw frames and the number of drawAlt frames, a byte each, then a
 * row of five shorts a frame, the draw frames first: the frame's x and y in the image, the anchor
 * it is drawn by (Graphics' anchor constants, so characters stand on their point), its width and
 * its height. draw(n) draws row n, drawAlt(n) row drawCount + n; mirrored flips the frame.
 */
public final class SpriteSheet {

    public int[][] frames;
    public int drawCount;
    public Image image;

    public SpriteSheet(String path) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        drawCount = in.readUnsignedByte();
        // Both counts are read before the table is sized, so a file with 3 draw frames and 2 alt
        // frames gives 5 rows of five values.
        frames = new int[drawCount + in.readUnsignedByte()][5];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 5; j++) {
                frames[i][j] = in.readShort();
            }
        }
        in.close();
        // The last three characters, ".mi", are cut off so the image path is built from the same
        // name.
        image = Image.createImage(path.substring(0, path.length() - 3) + ".png");
    }

    public void draw(Graphics g, int frame, int x, int y) {
        draw(g, frame, x, y, false);
    }

    public void draw(Graphics g, int frame, int x, int y, boolean mirrored) {
        int[] f = frames[frame];
        // Width and height come from columns 3 and 4 and the anchor from column 2, so x and y are
        // the point where the frame's anchor lands.
        g.drawRegion(image, f[0], f[1], f[3], f[4], mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, f[2]);
    }

    public void drawAlt(Graphics g, int frame, int x, int y) {
        draw(g, drawCount + frame, x, y, false);
    }

    public void drawAlt(Graphics g, int frame, int x, int y, boolean mirrored) {
        draw(g, drawCount + frame, x, y, mirrored);
    }

    /** Draws the left width pixels of the frame only. */
    public void drawClipped(Graphics g, int frame, int x, int y, int width) {
        int[] f = frames[frame];
        // A width of 0 or less draws nothing, and widths are not capped at the frame's own width.
        if (width > 0) {
            g.drawRegion(image, f[0], f[1], width, f[4], Sprite.TRANS_NONE, x, y, f[2]);
        }
    }
}
