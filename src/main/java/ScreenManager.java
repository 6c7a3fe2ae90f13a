/*
 * Plays background tunes through one Player kept on Main.audio, so starting a tune always closes
 * the previous one before the new one is loaded from the jar.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's sound: Main.audio holds the tune that plays. */
public final class ScreenManager {

    public Player player;

    /** Stops what plays and plays tune n, /snd/n.mid. */
    public static void show(int tune) {
        Main.audio.stop();
        try {
            Main.audio.player = Manager.createPlayer(ScreenManager.class.getResourceAsStream("/snd/" + tune + ".mid"), "audio/midi");
            Main.audio.player.start();
        } catch (Exception e) {
            System.out.println("Cannot play sound");
        }
    }

    public void stop() {
        if (player != null) {
            // Clearing player makes a second stop do nothing.
            player.close();
            player = null;
        }
    }
}
