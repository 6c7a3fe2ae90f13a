/*
 * Drives whole levels through the emulator as a player would and checks what each step changes in
 * GameScene. The steps cover hints that hold the player, serving customers for coins, completing a
 * level and saving progress, movement, throws, lives and game over, and a locked gate. Each test
 * starts its own level through the menu, but the game is shared, so every check waits on the scene
 * rather than assuming a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Plays the real level files with the keys a player uses. */
public class LevelPlayTest extends GameTestBase {

    static final int UP = Canvas.KEY_NUM2;

    @Test
    public void levelOneHintsShowBeforePlay() {
        startLevelAndPlay(0);
        waitFor("the first hint", 1000, () -> scene().hintLines != null);
        assertTrue(Main.strings[48].startsWith(scene().hintLines[0]));
        int x = scene().playerX;
        press(Canvas.KEY_NUM6);
        sleep(300);
        release(Canvas.KEY_NUM6);
        assertEquals(x, scene().playerX);
        // hintTimer becomes -1 when the hints end, and only then does the same key move the
        // player.
        waitFor("the hints to end", 10000, () -> scene().hintTimer == -1);
        tap(Canvas.KEY_NUM6);
        assertTrue(scene().playerX > x);
    }

    @Test
    public void servingTheLastManCompletesTheLevelAndProgressLasts() {
        // Progress is reset and saved first, so the later reads of 1, both in memory and from a
        // new Menu's store, can only come from completing this level.
        Main.menu.levelCount = 0;
        Main.menu.save();
        startLevelAndPlay(0);
        waitFor("the hints to end", 10000, () -> scene().hintTimer == -1);
        int man = indexOf(scene().enemyKinds, 1);
        walkTo(scene().enemyXs[man]);
        tap(UP);
        // Serving without a coin shows one of strings 35 to 38 and leaves playerMode at 0.
        assertTrue(says(scene().speechLines, 35, 4));
        assertEquals(0, scene().playerMode);

        // Pickup type 8 is the coin the man needs.
        walkTo(scene().pickupXs[indexOf(scene().pickupTypes, 8)]);
        waitFor("a coin", 1000, () -> scene().coinCount == 1);
        walkTo(scene().enemyXs[man]);
        tap(UP);
        // With a coin the second serve changes playerMode to 1. The level then completes as state
        // 2, with no enemies left and the coin spent.
        assertEquals(1, scene().playerMode);
        waitFor("the meter to fill", 10000, () -> scene().chargeMeter > 5000);
        waitFor("level complete", 10000, () -> scene().state == 2);
        assertEquals(0, scene().enemyCount);
        assertEquals(0, scene().coinCount);

        waitFor("the next level", 5000, () -> scene().level == 1);
        assertEquals(1, Main.menu.levelCount);
        // A new Menu reads levelCount from the record store, which shows that completing the level
        // saved it.
        assertEquals(1, new Menu().levelCount);
        tap(SOFT_KEY);
        // The game menu opens on the furthest level reached, and right cannot move past
        // levelCount.
        assertEquals(1, Main.menu.selectedLevel);
        tap(Canvas.KEY_NUM6);
        assertEquals(1, Main.menu.selectedLevel);
    }

    @Test
    public void afterTheTenthLevelTheFinalScreenLeadsToTheMainMenu() {
        startLevelAndPlay(9);
        // Every kind 1 man on the last level is served in turn, after first collecting each coin
        // lying to the left of him.
        for (int man = 0; man < scene().enemyKinds.length; man++) {
            if (scene().enemyKinds[man] != 1) {
                continue;
            }
            for (int i = 0; i < scene().pickupTypes.length; i++) {
                if (scene().pickupTypes[i] == 8 && scene().pickupXs[i] < scene().enemyXs[man]) {
                    walkTo(scene().pickupXs[i]);
                }
            }
            walkTo(scene().enemyXs[man]);
            tap(UP);
            // A copy held in an effectively final variable lets the lambda read this man's index.
            int served = man;
            // enemyData[served][0] of 5 marks him as served; any change of state also ends the
            // wait.
            waitFor("the man to be served", 10000, () -> scene().enemyData[served][0] == 5 || scene().state != 1);
        }
        // State 4 with finalImage set is the final screen, and its top-left pixel is checked in a
        // painted copy.
        waitFor("the final screen", 5000, () -> scene().state == 4 && scene().finalImage != null);
        Image screen = Image.createImage(Main.canvas.width, Main.canvas.height);
        scene().paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFF096, pixel[0] & 0xFFFFFF);

        tap(Canvas.KEY_NUM5);
        // Fire on the final screen goes to the main menu, not back into a level.
        assertEquals(0, Main.menu.mode);
        assertNotEquals(2, Main.canvas.screenState);
    }

    @Test
    public void walkJumpClimbAndRide() {
        startLevelAndPlay(1);
        int x = scene().playerX;
        int floor = scene().playerY;
        tap(Canvas.KEY_NUM6);
        assertTrue(scene().playerX > x);
        tap(UP);
        assertTrue(scene().playerY < floor);
        waitFor("landing", 3000, () -> scene().onPlatform && scene().playerY == floor);
        x = scene().playerX;
        // KEY_NUM3 raises the player and moves them right at the same time.
        tap(Canvas.KEY_NUM3);
        assertTrue(scene().playerY < floor && scene().playerX > x);
        waitFor("landing", 3000, () -> scene().onPlatform && scene().playerY == floor);

        int ladder = 0;
        // A ladder is the first platform made of two points sharing one x, and its first y is the
        // top to climb to.
        while (scene().platformXs[ladder].length != 2 || scene().platformXs[ladder][0] != scene().platformXs[ladder][1]) {
            ladder++;
        }
        int top = scene().platformYs[ladder][0];
        walkTo(scene().platformXs[ladder][0]);
        press(UP);
        waitFor("the top of the ladder", 3000, () -> scene().playerY == top);
        release(UP);
        press(Canvas.KEY_NUM8);
        waitFor("the foot of the ladder", 3000, () -> scene().playerY == floor);
        release(Canvas.KEY_NUM8);
        tap(Canvas.KEY_NUM6);

        int ride = 0;
        // Riding platforms are the enemies of kinds 9 to 20.
        while (scene().enemyKinds[ride] < 9 || scene().enemyKinds[ride] > 20) {
            ride++;
        }
        int platform = ride;
        walkTo(scene().enemyXs[platform] + 24);
        // The jump waits until enemyData[platform][3] is negative and [2] is 19, the moment this
        // test times the jump for.
        waitFor("the platform coming back", 10000, () -> scene().enemyData[platform][3] < 0 && scene().enemyData[platform][2] == 19);
        tap(UP);
        waitFor("the player on the platform", 3000, () -> scene().playerMode == 5);
        x = scene().playerX;
        sleep(500);
        // playerMode 5 while x keeps changing shows that the platform carries the player.
        assertNotEquals(x, scene().playerX);
        assertEquals(5, scene().playerMode);
    }

    @Test
    public void aThrowKnocksOutAWalkerAndMakesABearTalk() {
        startLevelAndPlay(8);
        int walker = indexOf(scene().enemyKinds, 2);
        waitFor("the walker ahead", 20000, () -> walkerAhead(1));
        tap(Canvas.KEY_NUM5);
        // A knocked-out walker has enemyData[3] of 0 and shows one of strings 17 to 25.
        waitFor("the walker knocked out", 2000, () -> scene().enemyData[walker][3] == 0 && says(scene().speechLines, 17, 9));

        int bear = indexOf(scene().enemyKinds, 0);
        press(Canvas.KEY_NUM6);
        // Walks right until the bear, kind 0, is 25 to 149 pixels ahead at the same y.
        waitFor("the bear ahead", 20000, () -> scene().enemyXs[bear] - scene().playerX > 24
                && scene().enemyXs[bear] - scene().playerX < 150 && scene().playerY == scene().enemyYs[bear]);
        release(Canvas.KEY_NUM6);
        tap(Canvas.KEY_NUM5);
        waitFor("the bear to talk", 2000, () -> scene().enemySpeechTimer > 0);
        // The bear answers with one of strings 50 to 55.
        assertTrue(says(scene().enemySpeech, 50, 6));
    }

    @Test
    public void aWalkerADropAndABearEachCostALifeThenTheGameIsOver() {
        startLevelAndPlay(3);
        // playerMode 4 is being caught by a walker, and each catch here costs one of the three
        // lives.
        waitFor("a walker to catch the player", 20000, () -> scene().playerMode == 4);
        waitFor("a life lost", 5000, () -> scene().lives == 2);

        // Object type 37 is the drop, and standing at it until captured costs the second life.
        int drop = indexOf(scene().objectTypes, 37);
        walkTo(scene().objectXs[drop]);
        waitFor("a drop to catch the player", 20000, () -> scene().captured);
        waitFor("a life lost", 5000, () -> scene().lives == 1);

        int man = 0;
        while (scene().enemyKinds[man] != 1) {
            man++;
        }
        int served = man;
        int bear = indexOf(scene().enemyKinds, 0);
        for (int i = 0; i < scene().pickupTypes.length; i++) {
            if (scene().pickupTypes[i] == 8 && scene().pickupXs[i] > scene().playerX && scene().pickupXs[i] < scene().enemyXs[man]) {
                walkTo(scene().pickupXs[i]);
            }
        }
        walkTo(scene().enemyXs[man]);
        waitFor("the player to recover", 10000, () -> scene().playerMode == 0);
        // The wait holds until the bear is under 120 pixels from the man and enemyData[bear][0]
        // has the sign pointing toward him. For example, a bear to the left of the man needs a
        // positive value, since the serve made then costs the last life.
        waitFor("the bear coming", 20000, () -> Math.abs(scene().enemyXs[bear] - scene().enemyXs[served]) < 120
                && (scene().enemyXs[served] - scene().enemyXs[bear]) * scene().enemyData[bear][0] > 0);
        tap(UP);
        waitFor("the bear to interrupt", 10000, () -> scene().playerMode == 2);
        waitFor("the last life lost", 10000, () -> scene().lives == 0);
        waitFor("game over", 3000, () -> scene().state == 3);
        // Losing the last life ends in state 3 and then the main menu.
        waitFor("the main menu", 5000, () -> Main.canvas.screenState != 2);
        assertEquals(0, Main.menu.mode);
    }

    @Test
    public void aGatePushesBackUntilItsKeyIsFound() {
        startLevelAndPlay(2);
        int gate = indexOf(scene().objectTypes, 22);
        int key = indexOf(scene().objectTypes, 26);
        press(Canvas.KEY_NUM6);
        waitFor("the locked gate", 10000, () -> says(scene().speechLines, 64, 3));
        release(Canvas.KEY_NUM6);
        // The locked gate, type 22, keeps the player at least 48 pixels short of it and shows one
        // of strings 64 to 66.
        assertTrue(scene().playerX <= scene().objectXs[gate] - 48);

        walkTo(scene().objectXs[key]);
        tap(UP);
        waitFor("the key", 3000, () -> scene().collectedFlags[0] && says(scene().speechLines, 67, 5));
        // Taking the key, type 26, sets collectedFlags[0], shows one of strings 67 to 71 and turns
        // the key into type 255.
        assertEquals(255, scene().objectTypes[key]);

        walkTo(scene().objectXs[gate] + 96);
        // Passing through with the key also turns the gate into type 255.
        assertEquals(255, scene().objectTypes[gate]);
        assertTrue(scene().playerX > scene().objectXs[gate]);
    }
}
