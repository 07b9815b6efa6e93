/*
 * The tests run in name order on one game: only a_ starts it with Phone.newGame, and the others
 * reuse its player p and the enemies it spawned. Input goes either through Phone.press or through
 * keyPressed and keyReleased held until a condition holds. The checks cover action indexes, rage,
 * health and the GameState flags that the fighting sets.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Combo, run and jump attacks, specials, enemies that enter, approach, attack and shoot, knockback, HUD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightingTest {
    static final PlayerCharacter p = GameState.player;

    /** Map 0 after its talk: enemies from the records with trigger 0 are in, those at 600 not yet. */
    @Test
    public void a_enemiesEnterApproachAttackAndShoot() {
        Phone.newGame();
        MovingTest.talkThrough();
        int[] spawned = (int[]) Phone.get("enemySpawned");
        assertArrayEquals(new int[]{1, 1, 0, 0}, spawned);
        Enemy soldier = RewardsTest.find(4), shooter = RewardsTest.find(6);
        int d = Math.abs(soldier.posX - p.posX);
        Phone.until("the soldier strikes", () -> soldier.actionIndex >= 6 && soldier.actionIndex <= 8, 20000);
        // The distance is taken before the wait, so a smaller one shows that the soldier closed in
        // before striking.
        assertTrue("after coming closer", Math.abs(soldier.posX - p.posX) < d);
        // the shooter's aim is a 10% roll a think: set-up stands the player in its line and starts its attack
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        // Stands the player 100 pixels from the shooter on its depth and moves the soldier 200
        // pixels the other way, so only the shot can reach the player.
        p.posX = shooter.posX - 100;
        p.posY = shooter.posY;
        soldier.posX = shooter.posX + 200;
        shooter.setFacing(0, true);
        shooter.setState(8);
        int hp = p.getHealth();
        Phone.until("a shot", () -> GameState.missileArr[0].isActive() && GameState.missileArr[0].targetSide == 1, 2000);
        Phone.until("the shot hits", () -> p.getHealth() < hp, 3000);
        assertTrue("the red flash", GameState.hitFlash);
    }

    @Test
    public void b_comboChainsWhileHitsLandAndKnocksBack() {
        p.invincibleTimer = 100000;
        Enemy e = RewardsTest.find(4);
        // Gives the enemy 1000 HP so the combo cannot kill it before all four stages, 6 to 9, have
        // been seen.
        e.setMaxHealth(1000);
        e.setHealth(1000);
        boolean[] seen = new boolean[10];
        int maxCombo = 0;
        long end = System.currentTimeMillis() + 8000;
        while (!seen[9] && System.currentTimeMillis() < end) {
            // Repositions the player only while idle, so an attack in progress is not moved; 5 is
            // pressed only when idle or while the combo window is open.
            if (p.actionIndex == 0) {
                face(e);
            }
            if (p.actionIndex == 0 || p.comboWindow > 0) {
                Phone.press('5');
            } else {
                Phone.sleep(40);
            }
            if (p.actionIndex >= 6 && p.actionIndex <= 9) {
                seen[p.actionIndex] = true;
            }
            maxCombo = Math.max(maxCombo, p.comboCount);
        }
        assertTrue("6 -> 7 -> 8 -> 9", seen[6] && seen[7] && seen[8] && seen[9]);
        assertTrue("combo counter", maxCombo > 1);
        assertTrue("hits land", e.getHealth() < 1000);
        Phone.until("the finisher knocks the enemy down", () -> e.actionIndex == 4 || e.actionIndex == 5, 1500);
        Phone.until("its landing shakes the screen", () -> Phone.b("shakeOn"), 2000);
        assertEquals("the target panel shows the enemy", e.group, Phone.i("monsterTarget"));
        assertTrue("with its HP bar", Phone.game.targetBarTimer > 0);
    }

    @Test
    public void c_runAttackAndJumpAttack() {
        p.invincibleTimer = 100000;
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        // A tap of 6 followed by 6 held down starts the run.
        Phone.press('6');
        Phone.game.keyPressed('6');
        Phone.until("the run", () -> p.actionIndex == 10, 1000);
        down('5', "the run attack", () -> p.actionIndex == 11 && p.velocity == 13);
        Phone.game.keyReleased('6');
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        down('0', "the jump", () -> p.actionIndex == 17);
        down('5', "the jump attack", () -> p.actionIndex == 18 && p.offsetY < 0);
        Phone.until("the landing", () -> p.actionIndex == 0 && p.offsetY == 0, 3000);
    }

    /** 7, 9 and * start the three specials, each for 100 rage, and only with more than 100. */
    @Test
    public void d_specialsCost100RageOnlyAbove100() {
        p.invincibleTimer = 100000;
        char[] keys = {'7', '9', '*'};
        int[] actions = {23, 14, 29};
        for (int k = 0; k < 3; k++) {
            Phone.until("idle", () -> p.actionIndex == 0, 3000);
            p.setMana(100);
            Phone.press(keys[k]);
            // At exactly 100 rage the key must do nothing and cost nothing.
            assertEquals("no special at 100 rage", 0, p.actionIndex);
            assertEquals(100, p.getMana());
            p.setMana(150);
            int a = actions[k];
            int[] mana = {0};
            // Stores the rage in the same check that first sees the special, so mana[0] holds its
            // value at that moment: 150 minus 100 gives 50.
            down(keys[k], "special " + keys[k], () -> (mana[0] = p.getMana()) >= 0 && p.actionIndex == a);
            assertEquals(50, mana[0]);
        }
    }

    /** Presses key until cond holds, then releases it. */
    private static void down(char key, String what, Phone.Cond cond) {
        // Keeps the key down for the whole wait of up to one second and releases it after the
        // condition holds.
        Phone.game.keyPressed(key);
        Phone.until(what, cond, 1000);
        Phone.game.keyReleased(key);
    }

    private static void face(Enemy e) {
        // Places the player 25 pixels left of the enemy on its depth, close enough for the combo
        // hits to land.
        p.posX = e.posX - 25;
        p.posY = e.posY;
        p.setFacing(1, true);
    }
}
