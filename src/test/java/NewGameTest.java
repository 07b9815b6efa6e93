/*
 * Starts stage 0 from the stage select and follows the loading screen into play. It checks the
 * typed tip, the progress bar phase, the fade-in and the player's starting health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start submenu, new game, stage select, the loading screen (tip typed, progress bar), play with the fade-in. */
public class NewGameTest {
    @Test
    public void newGameLoadsStageZeroIntoPlay() {
        GameMenuTest.stageSelect();
        // 6 would move to the next stage, but only stage 0 is open, so the selection stays on 0.
        Phone.press('6');
        assertEquals("only stage 0 is open", 0, Phone.i("selStage"));
        Phone.press('5');
        Phone.until("the loading screen", () -> Phone.i("state") == 7, 2000);
        String tip = (String) Phone.get("tipStr");
        assertFalse(tip.isEmpty());
        // The tip is the very string given to the dialog typer, and lastDialogText grows as the
        // tip is typed out.
        assertSame(tip, Phone.get("dialogText"));
        Phone.until("the tip typed", () -> ((String) Phone.get("lastDialogText")).length() >= 3, 3000);
        assertEquals(0, Phone.i("menuPhase"));
        Phone.until("the progress bar", () -> Phone.i("menuPhase") == 1 && Phone.i("loadPct") > 0, 15000);
        // During the fade-in, alpha falls from 255 and reaches 0 when fadeIn ends.
        Phone.until("the fade-in", () -> Phone.i("state") == 4 && Phone.b("fadeIn") && Phone.i("alpha") < 255, 8000);
        assertEquals(0, Phone.i("scene"));
        assertEquals(0, GameState.stage);
        assertEquals(0, GameState.stageIndex);
        assertEquals(400, GameState.player.getHealth());
        Phone.until("the fade's end", () -> !Phone.b("fadeIn") && Phone.i("alpha") == 0, 3000);
    }
}
