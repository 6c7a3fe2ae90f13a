/*
 * Checks the music path end to end: starting a level gives Main.audio a new Player that reaches
 * STARTED and advances in media time. Opening the game menu then leaves that Player CLOSED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameTestBase {

    @Test
    public void aTunePlaysWhenALevelStartsAndTheGameMenuStopsIt() {
        Player before = Main.audio.player;
        startLevel(1);
        waitFor("a tune", 2000, () -> Main.audio.player != null && Main.audio.player != before);
        Player tune = Main.audio.player;
        waitFor("the tune to start", 2000, () -> tune.getState() == Player.STARTED);
        long time = tune.getMediaTime();
        sleep(500);
        assertTrue(tune.getMediaTime() > time);
        tap(SOFT_KEY);
        assertEquals(Player.CLOSED, tune.getState());
    }
}
