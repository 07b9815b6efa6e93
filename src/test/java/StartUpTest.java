/*
 * Walks the start-up path: the splash (state 0), the music prompt (1), the intro (2), and the main
 * menu (state 3, subState 0) once its slide-in ends. On the prompt, 6 picks off and 4 picks on,
 * and 5 confirms; choosing on starts track 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void splashLeadsToMusicPromptIntroAndMenu() {
        Phone.start();
        assertEquals("the splash", 0, Phone.i("state"));
        Phone.until("the music prompt", () -> Phone.i("state") == 1, 8000);
        Phone.press('6');
        assertEquals("off chosen", 1, Phone.i("startCursor"));
        Phone.press('4');
        assertEquals("on chosen", 0, Phone.i("startCursor"));
        Phone.press('5');
        Phone.until("the intro", () -> Phone.i("state") == 2, 3000);
        assertTrue(SoundManager.playing[0]);
        Phone.press('5');
        Phone.until("the main menu", () -> Phone.i("state") == 3 && Phone.i("subState") == 0, 5000);
        Phone.until("the slide-in", () -> Phone.b("menuDone") && Phone.i("titleY") == 0, 5000);
        assertEquals(85, ((int[]) Phone.get("menuOffsetsCur"))[0]);
        assertEquals(0, Phone.i("menuCursor"));
        Phone.press('8');
        assertEquals(1, Phone.i("menuCursor"));
        Phone.press('2');
        Phone.press('2');
        // From row 1, the first 2 goes to row 0 and the second wraps to row 5, the last row.
        assertEquals("wraps to the last row", 5, Phone.i("menuCursor"));
    }
}
