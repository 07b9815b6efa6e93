import static org.junit.Assert.*;

import org.junit.Test;

/** Dead enemies blink out and give gold (score popup) and experience; level-up; pickups. */
public class RewardsTest {
    static final PlayerCharacter p = GameState.player;

    @Test
    public void killsGiveGoldExpLevelUpAndPickups() {
        Phone.newGame();
        MovingTest.talkThrough();
        p.invincibleTimer = 100000;
        // a soldier (kind 4, 50 gold) killed with 10 experience to go
        Enemy soldier = find(4);
        soldier.setHealth(5);
        p.experience = 190;
        int gold = p.getGold(), hp = p.getMaxHealth();
        boolean[] blinked = {false};
        hitUntil(soldier, () -> {
            blinked[0] |= soldier.getHealth() <= 0 && soldier.state != -1 && !soldier.isVisible();
            return soldier.state == -1;
        });
        assertTrue("blinks out", blinked[0]);
        assertEquals(gold + 50, p.getGold());
        boolean popup = false;
        for (Timer t : GameState.popupArr) {
            popup |= t.state == 1;
        }
        assertTrue("score popup", popup);
        // experience 200 = a level; the raises apply from idle
        assertEquals(1, p.level);
        assertEquals(0, p.experience);
        Phone.until("the level-up", () -> p.upgradeCount == 1, 3000);
        assertEquals(12, p.actionIndex);
        assertEquals(2, p.getAttack());
        assertEquals(hp + 10, p.getMaxHealth());
        assertEquals(1, p.getDefense());
        // the stage's elite (record 3, kind 1) drops its three pickups: HP 100 and 2 x 100 gold
        int slot = GameState.findFreeSlot(GameState.monsterArr);
        Phone.call("spawnEnemy", slot, 3);
        Enemy elite = GameState.monsterArr[slot];
        Phone.until("the elite's entry", () -> elite.actionIndex != 20, 3000);
        elite.setHealth(1);
        hitUntil(elite, () -> elite.state == -1);
        int ex = elite.posX, ez = elite.posY;
        int drops = 0;
        for (Pickup k : GameState.pickupArr) {
            drops += k.isActive() && k.posX == ex && k.posY == ez ? 1 : 0;
        }
        assertEquals(3, drops);
        // walking over them
        p.setHealth(100);
        int gold2 = p.getGold();
        walkTo(ex, ez);
        Phone.until("picked up", () -> p.getHealth() >= 200 && p.getGold() >= gold2 + 200, 2000);
    }

    static Enemy find(int kind) {
        for (Enemy e : GameState.monsterArr) {
            if (e.state != -1 && e.kind == kind) {
                return e;
            }
        }
        return null;
    }

    /** Stands just left of e, facing it, and presses 5 until done. */
    static void hitUntil(Enemy e, Phone.Cond done) {
        Phone.until("the enemy dies", () -> {
            if (p.actionIndex == 0 && e.getHealth() > 0) {
                p.posX = e.posX - 25;
                p.posY = e.posY;
                p.setFacing(1, true);
                Phone.press('5');
            }
            return done.ok();
        }, 8000);
    }

    /** Walks (held keys, 7 px a frame) until the player stands on (x, z). */
    static void walkTo(int x, int z) {
        Phone.until("the walk to " + x + "," + z, () -> {
            int dx = x - p.posX, dz = z - p.posY;
            if (Math.abs(dz) > 4) {
                Phone.hold(dz < 0 ? '2' : '8', 40);
            } else if (Math.abs(dx) > 6) {
                Phone.hold(dx < 0 ? '4' : '6', 40);
            }
            return Math.abs(dz) <= 4 && Math.abs(dx) <= 6;
        }, 8000);
    }
}
