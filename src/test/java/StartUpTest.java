import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void splashLeadsToMusicPromptIntroAndMenu() {
        Phone.start();
        Phone.until("the music prompt", () -> Phone.i("state") == 1, 8000);
        Phone.press('5');
        Phone.until("the intro", () -> Phone.i("state") == 2, 3000);
        assertTrue(SoundManager.playing[0]);
        Phone.press('5');
        Phone.until("the main menu", () -> Phone.i("state") == 3 && Phone.i("subState") == 0, 5000);
    }
}
