/*
 * The tests run in name order. a_ expects no save in the store, while b_ writes its own save with
 * OverlayInput.saveGame and then walks the menus to continue it. openContinue, shared by both,
 * reaches the continue page from the main menu.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start submenu, continue, confirm; first with no save, then with one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    /** The continue page (subState 9) from the main menu. */
    static void openContinue() {
        MenuPagesTest.open(0, 7);
        Phone.until("the start submenu", () -> Phone.b("menuDone"), 8000);
        // Presses 8 at most four times to bring the selection to entry 1, so a menu that never
        // gets there fails at the next wait instead of looping.
        for (int n = 0; n < 4 && Phone.i("menuSel") != 1; n++) {
            Phone.press('8');
        }
        Phone.press('5');
        Phone.until("the continue page", () -> Phone.i("subState") == 9, 2000);
    }

    @Test
    public void a_withoutSaveNothingStarts() {
        openContinue();
        Phone.press('5');
        Phone.sleep(500);
        // Without a save, 5 leaves the game in state 3 on the continue page.
        assertEquals(3, Phone.i("state"));
        assertEquals(9, Phone.i("subState"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("the start submenu", () -> Phone.i("subState") == 7 && Phone.b("menuDone"), 8000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("the main menu", () -> Phone.i("subState") == 0, 2000);
    }

    @Test
    public void b_continueLoadsTheSavedGame() {
        Phone.start();
        PlayerCharacter p = GameState.player;
        GameState.stage = 1;
        GameState.stageIndex = 2;
        GameState.lives = 2;
        p.setMaxHealth(480);
        p.setHealth(300);
        p.setGold(345);
        p.setMaxAttack(10);
        p.setAttack(6);
        p.level = 3;
        OverlayInput.saveGame();
        // Scrambles the live values after saving, so the checks below pass only if continue reads
        // them back from the store.
        GameState.stage = 0;
        GameState.stageIndex = 0;
        GameState.lives = 3;
        p.setHealth(1);
        p.setGold(0);
        p.setAttack(0);
        p.level = 0;
        openContinue();
        Phone.press('5');
        Phone.until("play", () -> Phone.playing() && Phone.i("scene") == 0, 15000);
        assertEquals(1, GameState.stage);
        assertEquals(2, GameState.stageIndex);
        assertEquals("the map of stageIndex 2", 2, GameMap.maptype);
        assertEquals(2, GameState.lives);
        assertEquals(480, p.getMaxHealth());
        assertEquals(300, p.getHealth());
        assertEquals(345, p.getGold());
        assertEquals(6, p.getAttack());
        assertEquals(3, p.level);
        // Once the walk-in is over, holding 6 must raise posX, which shows that play accepts input
        // again.
        Phone.until("the walk-in's end", () -> !p.walkingIn, 5000);
        int x = p.posX;
        Phone.holdUntil('6', "play resumes", () -> p.posX > x, 3000);
    }
}
