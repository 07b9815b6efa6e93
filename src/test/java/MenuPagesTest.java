/*
 * Tests the main menu's pages one by one: volume, help text, about text, and the more-games
 * prompt. open carries the run from wherever it stands (fresh start, music prompt, intro or an
 * open page) to the main menu, moves the cursor to a row and confirms; back returns to the list.
 * Name order keeps the prompt test last because confirming it ends the MIDlet, and no page can be
 * reached after that.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu's pages, one test each; the more-games prompt ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {
    /** From wherever the run is (start, prompt, intro or a menu page): the main menu, cursor on row, confirmed. */
    static void open(int row, int subState) {
        Phone.start();
        // A state below 3 means the main menu has not come yet. The music prompt is state 1, which
        // 5 answers, and 5 also skips the intro at state 2.
        if (Phone.i("state") < 3) {
            Phone.until("the music prompt", () -> Phone.i("state") >= 1, 8000);
            if (Phone.i("state") == 1) {
                Phone.press('5');
            }
            Phone.until("the intro", () -> Phone.i("state") == 2, 3000);
            Phone.press('5');
        }
        // At most three right soft presses back out of nested pages. Each waits first until the
        // start submenu (7) is done, so the key is not lost.
        for (int n = 0; n < 3 && Phone.i("state") == 3 && Phone.i("subState") != 0; n++) {
            Phone.until("the page ready", () -> Phone.b("menuDone") || Phone.i("subState") != 7, 8000);
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.until("the main menu", () -> Phone.i("state") == 3 && Phone.i("subState") == 0 && Phone.b("menuDone"), 8000);
        // At most six presses of 8 reach the row.
        for (int n = 0; n < 6 && Phone.i("menuCursor") != row; n++) {
            Phone.press('8');
        }
        Phone.press('5');
        Phone.until("page " + subState, () -> Phone.i("subState") == subState, 2000);
    }

    static void back() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("the main menu", () -> Phone.i("subState") == 0, 2000);
    }

    @Test
    public void a_musicPageStepsVolumeBy20() {
        open(2, 3);
        // A fresh JVM starts at 120. Two lowerings give 100 and then 80, and three raisings give
        // 100, 120 and 120, because the third is capped.
        assertEquals(120, GameState.volume);
        Phone.press('4');
        assertEquals(100, GameState.volume);
        Phone.press('4');
        assertEquals(80, GameState.volume);
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        assertEquals("capped at 120", 120, GameState.volume);
        back();
    }

    @Test
    public void b_helpPagesTextEntryOne() {
        open(3, 4);
        String help = (String) Phone.get("helpStr");
        assertTrue(help.startsWith("2\u952e/8\u952e"));
        // The joined lines equal the text without its newlines, so splitting the text into lines
        // drops no characters.
        assertEquals(help.replace("\n", ""), String.join("", (String[]) Phone.get("helpLines")));
        int pages = Phone.i("helpPageCount");
        assertTrue("help fills more than one page", pages >= 2);
        // Each press of 8 turns a page but stops at the last index, pages - 1. With 3 pages the
        // presses give 1, 2, 2, and then 2 goes back to 1.
        for (int p = 1; p <= pages; p++) {
            Phone.press('8');
            assertEquals(Math.min(p, pages - 1), Phone.i("helpIdx"));
        }
        Phone.press('2');
        assertEquals(pages - 2, Phone.i("helpIdx"));
        back();
    }

    @Test
    public void c_aboutShowsAboutText() {
        open(4, 5);
        String[] lines = (String[]) Phone.get("aboutLines");
        assertEquals(((String) Phone.get("aboutStr")).replace("\n", ""), String.join("", lines));
        // The about text must fill at least four lines.
        assertTrue(lines.length >= 4);
        back();
    }

    @Test
    public void d_moreGamesPromptRequestsThePortalAndEnds() {
        List<String> shown = new ArrayList<>();
        // The listener collects the text of every message the emulator shows; the portal request
        // shows up as one holding a web address.
        Message.addListener((level, title, text, t) -> shown.add(text));
        open(1, 13);
        // Backing out of the prompt must leave runFlag true. The second visit confirms with 5 and
        // waits until the MIDlet is no longer current.
        back();
        assertTrue("back keeps the game running", Phone.b("runFlag"));
        open(1, 13);
        Phone.press('5');
        Phone.until("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != MyMIDlet.instance, 3000);
        assertFalse(Phone.b("runFlag"));
        Phone.until("the portal request", () -> shown.toString().contains("http://"), 2000);
    }
}
