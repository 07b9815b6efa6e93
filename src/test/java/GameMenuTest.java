/*
 * Drives the in-game menu opened with the left soft key and checks each row's page: resume, role
 * status, volume, key help, and save and quit. The helpers build on each other: open calls play,
 * and play calls stageSelect only when no map is in play, so later tests reuse the play the
 * earlier ones left running. Name order runs save-and-quit last because it leaves play for the
 * main menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu on the left soft key; save and quit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /** Play on stage 0 map 0, the opening talk skipped. */
    static void play() {
        // A null game means the emulator has not started yet; state 4 means a map is already in
        // play, so the menu and the loading are skipped.
        if (Phone.game == null || Phone.i("state") != 4) {
            stageSelect();
            Phone.press('5');
            Phone.until("play", () -> Phone.playing() && Phone.i("scene") == 0, 20000);
            // clearFlag is set once the map is in play; the player takes keys only after the
            // walk-in ends.
            Phone.set("clearFlag", 1);
            Phone.until("the walk-in's end", () -> !GameState.player.walkingIn, 5000);
        }
    }

    /** From wherever the run is: main menu, start submenu, new game, the stage select. */
    static void stageSelect() {
        MenuPagesTest.open(0, 7);
        Phone.until("the start submenu", () -> Phone.b("menuDone"), 8000);
        // At most four presses of 2 move the cursor up to row 0. The bound keeps a cursor that
        // never reaches 0 from looping forever, and the timed wait below then fails instead.
        for (int n = 0; n < 4 && Phone.i("menuSel") != 0; n++) {
            Phone.press('2');
        }
        Phone.press('5');
        Phone.until("the stage select", () -> Phone.i("subState") == 12, 2000);
    }

    /** The in-game menu open, its cursor on row, confirmed. */
    static void open(int row, int menuCode) {
        play();
        // Scene 2 with menuCode 0 is the menu's list. The left soft key opens it from play, and
        // the right soft key backs out of a page a previous test left open.
        if (Phone.i("scene") != 2) {
            Phone.press(Phone.SOFT_LEFT);
        } else if (Phone.i("menuCode") != 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.until("the in-game menu", () -> Phone.i("scene") == 2 && Phone.i("menuCode") == 0, 2000);
        // At most five presses of 8, one for each row from 0 to 4.
        for (int n = 0; n < 5 && Phone.i("menuCursor") != row; n++) {
            Phone.press('8');
        }
        Phone.press('5');
        Phone.until("menu page " + menuCode, () -> Phone.i("menuCode") == menuCode, 2000);
    }

    /** What the game printed (System.out and System.err) while r ran. */
    static String console(Runnable r) {
        // The real streams are restored in finally, so a failing r still leaves the console
        // working. The autoflushing PrintStream puts each print into b before toString reads it.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(b, true);
        System.setOut(p);
        System.setErr(p);
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return b.toString();
    }

    @Test
    public void a_resumeReturnsToPlay() {
        open(0, 0);
        // Row 0 resumes play. Holding 6 must then move the player right, which shows that keys
        // reach play again.
        Phone.until("play", () -> Phone.i("scene") == 0, 2000);
        int x = GameState.player.posX;
        Phone.holdUntil('6', "the player walks again", () -> GameState.player.posX > x, 3000);
    }

    @Test
    public void b_roleStatusShowsThenBack() {
        String log = console(() -> {
            open(1, 1);
            Phone.sleep(300);
        });
        // The captured log is the failure message, so a failing run shows what the game printed.
        assertFalse(log, log.contains("error") || log.contains("Exception"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.i("menuCode"));
    }

    @Test
    public void c_volumeSteps() {
        // 4 lowers the volume by one step of 20 and 6 raises it by one. The round trip needs v of
        // at least 20.
        open(2, 3);
        int v = GameState.volume;
        Phone.press('4');
        assertEquals(v - 20, GameState.volume);
        Phone.press('6');
        assertEquals(v, GameState.volume);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.i("menuCode"));
    }

    @Test
    public void d_keyHelpPaged() {
        open(3, 4);
        String[] lines = (String[]) Phone.get("helpLines");
        assertEquals(((String) Phone.get("helpStr")).replace("\n", ""), String.join("", lines));
        int pages = Phone.i("helpPageCount");
        // The help shows 13 lines a page, rounded up. For example, 27 lines give (27 + 12) / 13 =
        // 3 pages.
        assertEquals((lines.length + 12) / 13, pages);
        assertTrue("more than one page", pages > 1);
        Phone.press('8');
        assertEquals(1, Phone.i("helpIdx"));
        Phone.press('2');
        assertEquals(0, Phone.i("helpIdx"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.i("menuCode"));
    }

    @Test
    public void e_saveAndQuitConfirmsThenMainMenu() throws Exception {
        open(4, 6);
        // The right soft key on the quit prompt cancels: the list returns and play (state 4) goes
        // on.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back cancels", 0, Phone.i("menuCode"));
        assertEquals(4, Phone.i("state"));
        // The map index is changed just before confirming, so the save must record the values
        // current at that moment.
        GameState.stageIndex = 2;
        Phone.press('5');
        Phone.until("the quit prompt", () -> Phone.i("menuCode") == 6, 2000);
        RecordStore rs = RecordStore.openRecordStore("save", false);
        // The store is opened without create, so it must already exist. Its record 1 starts with
        // the stage and then the map.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(0, in.readInt());
        assertEquals("saved where play was", 2, in.readInt());
        // Confirming the prompt a second time leaves play for the main menu.
        Phone.press('5');
        Phone.until("the main menu", () -> Phone.i("state") == 3 && Phone.i("subState") == 0, 3000);
    }
}
