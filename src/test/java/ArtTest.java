/*
 * Starts each of the ten levels, paints the scene into an off-screen image and checks that its
 * top-left pixel has the HUD's fill colour. Output is captured meanwhile, because the game reports
 * load failures only by printing lines that start with "Cannot".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArtTest extends GameTestBase {

    @Test
    public void everyLevelLoadsItsImagesAndPaints() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (int level = 0; level < 10; level++) {
                startLevel(level);
                Image screen = Image.createImage(Main.canvas.width, Main.canvas.height);
                scene().paint(screen.getGraphics());
                int[] hud = new int[1];
                screen.getRGB(hud, 0, 1, 0, 0, 1, 1);
                assertEquals(0xDCDCDC, hud[0] & 0xFFFFFF);
            }
        } finally {
            // System.out is restored even when an assertion fails, so later tests print normally.
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().contains("Cannot"));
    }
}
