/*
 * Checks the first screen and the menu's two ways into play. Start values come from GameTestBase,
 * because other tests may already have moved the shared game. Resume must keep the scene exactly
 * as paused, while a fresh start of the same level resets position and state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartAndMenuTest extends GameTestBase {

    @Test
    public void startsToTheMainMenu() {
        assertNotEquals(2, screenStateAtStart);
        assertEquals(0, menuModeAtStart);
        assertEquals("Level", Main.strings[6]);
    }

    @Test
    public void choosingLevelOneShowsItsNumberThenPlaysWithThreeLives() {
        startLevel(0);
        // Right after choosing a level, the scene is in state 0 with three lives, before play
        // begins.
        assertEquals(0, scene().state);
        assertEquals(3, scene().lives);
        waitFor("play", 5000, () -> scene().state == 1);
    }

    @Test
    public void theGameMenuResumesOrStartsAfresh() {
        startLevel(1);
        int startX = scene().playerX;
        waitFor("play", 5000, () -> scene().state == 1);
        press(Canvas.KEY_NUM6);
        sleep(400);
        tap(SOFT_KEY);
        release(Canvas.KEY_NUM6);
        assertEquals(1, Main.menu.mode);
        assertNotEquals(2, Main.canvas.screenState);
        int pausedX = scene().playerX;
        assertNotEquals(startX, pausedX);
        // The position must not change while the menu is up.
        sleep(300);
        assertEquals(pausedX, scene().playerX);

        tap(Canvas.KEY_NUM5);
        assertEquals(2, Main.canvas.screenState);
        assertEquals(1, scene().state);
        assertEquals(pausedX, scene().playerX);

        // Starting the same level again from the game menu returns to state 0 and the level's
        // starting x.
        startLevel(1);
        assertEquals(0, scene().state);
        assertEquals(startX, scene().playerX);
    }
}
