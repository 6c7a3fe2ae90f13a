/*
 * Runs the game inside a headless emulator and gives tests a player's controls. These are key
 * presses through the display, waits on game fields with time limits, walking to a position and
 * choosing a level from the menu. The MIDlet is shared by every test class in the JVM, so each
 * helper starts from whatever screen the last test left and leaves the game running.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in this JVM and drives it with key events, as MicroEmulator's keypad does. */
public abstract class GameTestBase {

    /**
     * This is the key code the tests use to open the game menu during play.
     */
    static final int SOFT_KEY = -6;
    /**
     * The screen state and menu mode seen right after start are kept here, because later tests
     * change both before StartAndMenuTest may run.
     */
    static int screenStateAtStart = -1;
    static int menuModeAtStart = -1;

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() {
        // Main.canvas is static, so once one test class has started the MIDlet, the others skip
        // straight past this block.
        if (Main.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {
                "--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader", "system", "Main"
            });
            // Start counts as done only once the canvas exists and the display is showing it.
            waitFor("the MIDlet to show its canvas", 10000,
                    () -> Main.canvas != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == Main.canvas);
            screenStateAtStart = Main.canvas.screenState;
            menuModeAtStart = Main.menu.mode;
        }
    }

    static GameScene scene() {
        return Main.scene;
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Holds a key for a few frames, so that the game thread sees it. */
    static void tap(int key) {
        press(key);
        sleep(150);
        release(key);
        sleep(50);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition that is already true returns at once; otherwise it is polled every 5 ms
        // until the deadline fails the test.
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    /** Opens a menu if the game runs, picks the level (an index) with the keys and starts it. */
    static void startLevel(int level) {
        // Raising levelCount lets the right key reach the level even when saved progress has not
        // got that far.
        Main.menu.levelCount = Math.max(Main.menu.levelCount, level);
        if (Main.canvas.screenState == 2) {
            // In play the menus are reached only through this key, so the test waits for the
            // screen to change before using menu keys.
            tap(SOFT_KEY);
            waitFor("a menu", 2000, () -> Main.canvas.screenState != 2);
            sleep(200);
        }
        // Fire starts a level only from the last item, which is index 1 in the game menu and 0 in
        // the main menu.
        while (Main.menu.item != (Main.menu.mode == 1 ? 1 : 0)) {
            tap(Canvas.KEY_NUM8);
        }
        while (Main.menu.selectedLevel != level) {
            // Each tap steps selectedLevel by one toward the wanted index.
            tap(Main.menu.selectedLevel < level ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        tap(Canvas.KEY_NUM5);
        // Done once the scene is showing and reports this level index.
        waitFor("level " + level + " to load", 3000, () -> Main.canvas.screenState == 2 && scene().level == level);
    }

    static void startLevelAndPlay(int level) {
        startLevel(level);
        waitFor("play", 5000, () -> scene().state == 1);
    }

    /**
     * Walks to about x on the current path, with left or right held, throwing at walkers ahead, and
     * waits until the player stops. The key is pressed again where the game dropped it (a gate).
     */
    static void walkTo(int x) {
        // dir is +1 or -1, so (x - playerX) * dir is the distance still ahead.
        int dir = scene().playerX < x ? 1 : -1;
        int key = dir > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
        long end = System.currentTimeMillis() + 30000;
        press(key);
        while (true) {
            int speed = Math.abs(scene().playerVelX);
            // Releases early by a braking margin taken from the current speed. At speed 4 it stops
            // within 4 * 3 / 2 + 4 = 10 pixels of x, and at rest within 4.
            if ((x - scene().playerX) * dir <= speed * (speed - 1) / 2 + 4) {
                break;
            }
            assertTrue("timed out walking to " + x, System.currentTimeMillis() < end);
            // Throws only when no throw is under way, so taps are not wasted while hitActive is
            // set.
            if (walkerAhead(dir) && !scene().hitActive) {
                tap(Canvas.KEY_NUM5);
            }
            // When the held flag for this direction is off, the key is pressed again so walking
            // resumes.
            if (!(dir > 0 ? scene().rightHeld : scene().leftHeld)) {
                press(key);
            }
            sleep(20);
        }
        release(key);
        waitFor("the player to stop", 2000, () -> scene().playerVelX == 0);
    }

    static boolean walkerAhead(int dir) {
        GameScene s = scene();
        for (int i = 0; i < s.enemyKinds.length; i++) {
            int kind = s.enemyKinds[i];
            int ahead = (s.enemyXs[i] - s.playerX) * dir;
            // Kinds 2, 5, 7 and 8 with enemyData[i][3] of 1 count as walkers still up, and a throw
            // turns that value to 0 in LevelPlayTest. Only walkers under 160 pixels ahead and
            // within 24 pixels vertically are worth a throw.
            if ((kind == 2 || kind == 5 || kind == 7 || kind == 8) && s.enemyData[i][3] == 1
                    && ahead > 0 && ahead < 160 && Math.abs(s.enemyYs[i] - s.playerY) < 24) {
                return true;
            }
        }
        return false;
    }

    /** Whether the speech shows one of the count strings from first on. */
    static boolean says(String[] lines, int first, int count) {
        for (int i = first; lines != null && i < first + count; i++) {
            // Only the first shown line is compared, as a prefix of each candidate string, and no
            // speech at all gives false.
            if (Main.strings[i].startsWith(lines[0])) {
                return true;
            }
        }
        return false;
    }

    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // A missing value fails the test at once instead of returning -1.
        throw new AssertionError("no " + value);
    }
}
