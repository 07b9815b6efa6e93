/*
 * Checks music and pause without sound by reading SoundManager's playing flags and, through
 * reflection, its music Player's state. The first test turns music on at the prompt, lowers the
 * volume to 0 to stop it and raises it to restart it. The second hides the canvas behind another
 * screen to pause play, then shows the canvas again and resumes with a key.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music and pause. No audio device here: SoundManager's state and its Player's are observed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMusicTest {
    /** SoundManager's player for the music track, or null. */
    static Player music() throws Exception {
        // players is a static field, so it is read with get(null); slot 0 holds the music track.
        Field f = SoundManager.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((Player[]) f.get(null))[0];
    }

    static boolean started() throws Exception {
        // The null check comes first, so getState is only called on a player that exists.
        return music() != null && music().getState() == Player.STARTED;
    }

    @Test
    public void a_musicFromThePromptStopsAtZeroAndRestarts() throws Exception {
        Phone.start();
        Phone.until("the music prompt", () -> Phone.i("state") == 1, 8000);
        assertFalse(SoundManager.playing[0]);
        Phone.press('5');
        Phone.until("on plays", () -> SoundManager.playing[0] && started(), 3000);
        MenuPagesTest.open(2, 3);
        // Six steps of 20 take the volume from 120 down to 0.
        for (int n = 0; n < 6; n++) {
            Phone.press('4');
        }
        assertEquals(0, GameState.volume);
        assertFalse("volume 0 stops", SoundManager.playing[0] || started());
        Phone.press('6');
        assertEquals(20, GameState.volume);
        assertTrue("raised, it plays again", SoundManager.playing[0] && started());
        MenuPagesTest.back();
    }

    @Test
    public void b_hiddenCanvasPausesAndAnyKeyResumes() throws Exception {
        GameMenuTest.play();
        assertTrue(started());
        Display display = Display.getDisplay(MyMIDlet.instance);
        // Making a Form current hides the canvas and pauses play. The playing flag stays set so
        // that music can resume later.
        display.setCurrent(new Form("call"));
        Phone.until("the pause screen", () -> Phone.i("state") == 6, 2000);
        assertEquals(5, Phone.i("scene"));
        assertTrue("kept to resume", SoundManager.playing[0]);
        assertFalse("the music stops", started());
        display.setCurrent(Phone.game);
        // The canvas is shown again, yet play stays paused (state 6) until a key is pressed; then
        // the music starts again.
        Phone.sleep(300);
        assertEquals("waits for a key", 6, Phone.i("state"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("play", () -> Phone.i("state") == 4 && Phone.i("scene") == 0, 2000);
        assertTrue("the music resumes", started());
    }
}
