import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through javax.microedition.media. Track 0 is the one looping music file; track 1 has no
 * file. Nothing here throws: a missing file or audio device only leaves the game silent.
 */
public class SoundManager {
    /** playing[i]: track i should be playing (kept over a pause). */
    static boolean[] playing = new boolean[2];
    private static Player[] players = new Player[2];
    private static String[] files = {"/music/0.mid"};
    /** 0..120, as GameState.volume. */
    private static int volume = 120;

    public SoundManager() {
    }

    /** Starts or resumes track i, looped, at the stored volume; creates its player if needed. */
    static void play(int i) {
        try {
            if (i >= files.length) {
                return;
            }
            playing[i] = true;
            if (players[i] == null) {
                Player p = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream(files[i]), "audio/midi");
                p.realize();
                p.prefetch();
                p.setLoopCount(-1);
                players[i] = p;
            }
            applyVolume(players[i]);
            players[i].start();
        } catch (Throwable e) {
            System.out.println("sound play error = " + e);
        }
    }

    /** forget clears playing[i]; without it a later play(i) resumes (pause). */
    static void stop(int i, boolean forget) {
        try {
            if (forget) {
                playing[i] = false;
            }
            if (players[i] != null) {
                players[i].stop();
            }
        } catch (Throwable e) {
            System.out.println("sound stop error = " + e);
        }
    }

    static void setVolume(int v) {
        volume = v;
        for (int i = 0; i < players.length; i++) {
            applyVolume(players[i]);
        }
    }

    private static void applyVolume(Player p) {
        try {
            if (p != null) {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume * 100 / 120);
                }
            }
        } catch (Throwable e) {
            System.out.println("sound volume error = " + e);
        }
    }

    /** Drops the players; the next play creates them again. */
    void reload() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].close();
                }
            } catch (Throwable e) {
                System.out.println("sound close error = " + e);
            }
            players[i] = null;
        }
    }
}
