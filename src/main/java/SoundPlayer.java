/*
 * Plays sound resources through MIDP media players with one shared "current" player. Each instance
 * loads its resource once, in the constructor. play and playLoop first call stopAll, then realize,
 * prefetch and start their own player, and record it in currentPlayer. The static currentSound
 * keeps the looping sound so that resumeCurrent can restart it. Any later play or playLoop clears
 * it through stopAll.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private Player player;
    private static Player currentPlayer;
    public static int volume = 255;
    public static SoundPlayer currentSound = null;
    public SoundPlayer(int soundId) {
        try {
            // Resources are named "/a" plus the id. If the stream cannot be opened or parsed,
            // player stays null and every play call on this instance does nothing.
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/a" + soundId));
            // Ids below 100 are MIDI music; ids of 100 or more are WAV effects.
            if (soundId < 100) {
                player = Manager.createPlayer(dis, "audio/midi");
            } else {
                player = Manager.createPlayer(dis, "audio/x-wav");
            }
        } catch (Exception e) {
            player = null;
        }
    }
    public static void resumeCurrent() {
        if (currentSound != null) {
            currentSound.playLoop();
        }
    }
    public static void stopAll() {
        if (currentPlayer == null) return;
        try {
            // Cleared before stopping, so after stopAll even a one-shot play leaves nothing for
            // resumeCurrent to restart.
            currentSound = null;
            currentPlayer.stop();
        }
        catch (Exception e) {
        }
        try {
            currentPlayer.deallocate();
        } catch (Exception e) {
            currentPlayer = null;
        }
    }
    private boolean prepareToPlay() {
        if (player == null) return false;
        if (volume <= 0) return false;
        // stopAll clears currentSound, which is why playLoop assigns currentSound only after this
        // call.
        stopAll();
        return true;
    }
    public final void playLoop() {
        if (volume == 0) return;
        if (!prepareToPlay()) return;
        try {
            currentSound = this;
            // A loop count of 10000 keeps music playing in effect indefinitely; resumeCurrent
            // restarts it from a fresh realize and start.
            player.setLoopCount(10000);
            player.realize();
            player.prefetch();
            player.start();
            currentPlayer = player;
        }
        catch (Exception e) {
            return;
        }
    }
    public final void play() {
        if (volume == 0) return;
        if (!prepareToPlay()) return;
        try {
            player.setLoopCount(1);
            player.realize();
            player.prefetch();
            player.start();
            currentPlayer = player;
            return;
        }
        catch (Exception e) {
            return;
        }
    }
}
