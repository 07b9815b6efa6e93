import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules under play: dialog paging, depth tolerance, damage, knockback, rage, items, cursor, waves, camera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesPlayTest {
    static final PlayerCharacter p = GameState.player;

    /** A segment longer than a page (2 lines): 5 completes the page, 5 turns it, 5 completes, 5 goes on. */
    @Test
    public void a_dialogPaging() {
        Phone.start();
        String text = "";
        for (int i = 0; i < 8; i++) {
            text += "辽兵又来犯境了，百姓受苦。";
        }
        Startup.dialogs[0] = "01" + text + "\f00好！";
        Phone.newGame();
        Phone.until("the talk", () -> Phone.i("scene") == 7, 6000);
        Phone.until("typing", () -> Phone.i("lineCnt") > 2, 1000);
        Phone.press('5');
        assertTrue(Phone.b("dialogDone"));
        assertEquals(0, Phone.i("pageIndex"));
        assertEquals(1, Phone.i("lineIndex"));
        Phone.press('5');
        assertEquals("the next page", 1, Phone.i("pageIndex"));
        assertFalse(Phone.b("dialogDone"));
        assertEquals(1, Phone.i("headIndex"));
        while (Phone.i("headIndex") == 1) {
            Phone.press('5');
        }
        assertEquals("好！", Phone.get("dialogText"));
        MovingTest.talkThrough0();
    }

    /** Hits land within 10 of depth (100 for specials) for the table's damage + attack, +5 rage (capped), knockback. */
    @Test
    public void b_depthToleranceDamageRageKnockback() throws Exception {
        Field f = Actor.class.getDeclaredField("anchorData");
        f.setAccessible(true);
        int damage = ((int[][][]) f.get(null))[0][0][0] + 5;  // the player's first hit + attack
        p.invincibleTimer = 100000;
        Enemy e = RewardsTest.find(4);
        e.setMaxHealth(1000);
        e.setHealth(1000);
        p.setMaxAttack(10);
        p.setAttack(5);
        p.setMana(198);
        attack(e, 11, '5');
        assertEquals("11 deep: a miss", 1000, e.getHealth());
        attack(e, 10, '5');
        assertEquals("10 deep: a hit for its damage + attack 5", 1000 - damage, e.getHealth());
        assertEquals("hurt, not knocked", 3, e.actionIndex);
        assertEquals("+5 rage, capped at 200", 200, p.getMana());
        assertEquals(1, p.comboCount);
        Phone.until("the combo runs out", () -> p.comboCount == 0, 2000);
        int x = e.posX;
        attack(e, 30, '7');
        assertTrue("the special reaches 30 deep", e.getHealth() < 1000 - damage);
        assertEquals("knocked down", 4, e.actionIndex);
        assertTrue("up and away", e.offsetY < 0 && e.posX > x);
    }

    /** The bag's exp items (slots 0-6) add experience; a full bar is a level. The cursor keeps to the 5 x 4 grid. */
    @Test
    public void c_expItemLevelsUpAndBagCursorBounds() {
        int[] counts = (int[]) Phone.get("itemCounts");
        counts[0] = 1;
        p.experience = 190;
        int level = p.level;
        Phone.press('#');
        Phone.set("bagCursor", 0);
        Phone.press('4');
        Phone.press('2');
        assertEquals(0, Phone.i("bagCursor"));
        Phone.press('5');
        assertEquals(level + 1, p.level);
        assertEquals(0, p.experience);
        assertEquals(0, counts[0]);
        Phone.set("bagCursor", 19);
        Phone.press('6');
        Phone.press('8');
        assertEquals(19, Phone.i("bagCursor"));
        Phone.set("bagCursor", 17);
        Phone.press('8');
        assertEquals(17, Phone.i("bagCursor"));
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** A record starts when the camera's right edge reaches its trigger x; its segment then holds camera and player. */
    @Test
    public void d_wavesTriggerOnCamXAndSegmentsHold() {
        p.invincibleTimer = 100000;
        MapProgressTest.killAll(() -> GameState.camMax == 1152);
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        p.setFacing(1, true);
        p.posX = 340;
        GameState.camX = 300;
        Phone.until("the camera at rest", () -> GameState.camDelta == 0 && GameState.camX == 300, 1000);
        p.posX = 400;
        GameState.camX = 359;
        Phone.sleep(400);
        assertEquals("599 < 600", 0, ((int[]) Phone.get("enemySpawned"))[2]);
        assertEquals(359, GameState.camX);
        GameState.camX = 360;
        Phone.until("the records at 600", () -> ((int[]) Phone.get("enemySpawned"))[2] == 1, 1000);
        Phone.until("the segment [300, 900]", () -> GameState.camMin == 300 && GameState.camMax == 900, 1000);
        Phone.holdUntil('4', "the segment's left edge", () -> p.posX < 307, 5000);
        Phone.hold('4', 400);
        assertTrue(p.posX >= 300 && p.posX < 307);
        assertEquals(300, GameState.camX);
    }

    /** Stands the player dz deeper than e, just left of it (e held in its hurt state), and attacks with key. */
    private static void attack(Enemy e, int dz, char key) {
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        e.setState(3);
        e.stunTimer = 1000;
        e.canMove = false;
        e.invincibleTimer = 0;
        p.posX = e.posX - 25;
        p.posY = e.posY + dz;
        p.setFacing(1, true);
        Phone.press(key);
        Phone.sleep(400);
    }
}
