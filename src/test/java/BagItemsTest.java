/*
 * Plays one new game on map 0 through the quick-use keys and the bag, stocking itemCounts slots
 * directly and checking health, rage, counts and game fields after each key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 1 and 3 use the first HP and rage items; # opens the bag (enemies frozen), cursor, 5 uses, right soft closes. */
public class BagItemsTest {
    static final PlayerCharacter p = GameState.player;

    @Test
    public void quickItemsAndBag() {
        Phone.newGame();
        MovingTest.talkThrough();
        // Long invincibility keeps enemy blows from changing HP between the checks.
        p.invincibleTimer = 100000;
        int[] counts = (int[]) Phone.get("itemCounts");
        counts[14] = 2;   // HP +10
        counts[15] = 1;   // HP +20, not the first
        counts[7] = 1;    // rage +10
        counts[16] = 1;   // HP +30, used from the bag
        p.setHealth(300);
        p.setMana(0);
        Phone.press('1');
        // 300 plus 10 from slot 14 gives 310; slot 15 stays at 1, so only the first matching item
        // is used.
        assertEquals(310, p.getHealth());
        assertEquals(1, counts[14]);
        assertEquals(1, counts[15]);
        assertTrue("the HP label", Phone.i("hintCursor") > 1);
        Phone.press('3');
        assertEquals(10, p.getMana());
        assertEquals(0, counts[7]);
        assertTrue("the rage label", Phone.i("hintCursor2") > 1);

        Phone.press('#');
        assertTrue(Phone.b("bagOpen"));
        Enemy e = null;
        for (Enemy m : GameState.monsterArr) {
            // Keeps the last active enemy in monsterArr; the test needs at least one active enemy
            // after the talk.
            e = m.state != -1 ? m : e;
        }
        int ex = e.posX, ez = e.posY, px = p.posX;
        assertTrue("enemies stunned", e.invincibleTimer > 0);
        Phone.set("bagCursor", 0);
        for (char k : "8886".toCharArray()) {
            Phone.press(k);
        }
        // Three 8s and a 6 move the cursor from 0 to 16, so each 8 here moves five slots.
        assertEquals(16, Phone.i("bagCursor"));
        Phone.press('5');
        assertEquals(340, p.getHealth());
        assertEquals(0, counts[16]);
        assertTrue("enemies frozen", e.posX == ex && e.posY == ez);
        assertEquals("the player stays", px, p.posX);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.b("bagOpen"));
    }
}
