import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cleared waves free the camera, the banner and the exit show, the exit loads the next map and saves;
 *  a beaten boss walks the player off, the iris closes and the stage select offers the next stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapProgressTest {
    static final PlayerCharacter p = GameState.player;

    @Test
    public void a_clearedMapExitLoadsTheNextMapAndSaves() throws Exception {
        Phone.newGame();
        MovingTest.talkThrough();
        p.invincibleTimer = 100000;
        assertEquals(300, GameState.camMax);
        assertFalse(Phone.b("showForward"));
        killAll(() -> GameState.camMax == 1152);
        assertTrue("the forward banner", Phone.b("showForward"));
        assertFalse("no exit yet: records at x 600 wait", GameState.exitArr[0].isActive());
        // walking on reaches the records at trigger x 600, which hold the camera again
        run();
        Phone.until("the second wave", () -> ((int[]) Phone.get("enemySpawned"))[3] == 1, 10000);
        Phone.game.keyReleased('6');
        Phone.until("the next segment", () -> GameState.camMin == 300 && GameState.camMax == 900, 2000);
        killAll(() -> GameState.exitArr[0].isActive());
        assertEquals(1140, GameState.exitArr[0].posX);
        p.setGold(4321);
        run();
        Phone.until("map 1", () -> GameState.stageIndex == 1 && Phone.i("state") == 7, 15000);
        Phone.game.keyReleased('6');
        Phone.until("play on map 1", Phone::playing, 15000);
        assertEquals(1, GameMap.maptype);
        RecordStore rs = RecordStore.openRecordStore("save", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] v = new int[14];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        assertEquals("saved stage", 0, v[0]);
        assertEquals("saved map", 1, v[1]);
        assertEquals("saved gold", p.getGold(), v[13]);
        assertTrue(v[13] >= 4321);
    }

    @Test
    public void b_beatenBossWalksOffToTheNextStage() {
        GameState.stageIndex = 3;
        Phone.call("switchScene", 3);
        Phone.until("the boss map", () -> Phone.playing() && Phone.i("scene") == 0, 15000);
        MovingTest.talkThrough();
        p.invincibleTimer = 100000;
        // The escort falls first, then the boss (a boss beaten before its whole escort has come ends
        // the waves with the camera held). Set-up: what an elite's death does, to the escort alone
        // (the boss is kind 12).
        Phone.until("the escort's end", () -> {
            for (Enemy e : GameState.monsterArr) {
                if (e.isActive() && e.kind != 12 && e.getHealth() > 0) {
                    e.setHealth(0);
                    e.setPendingHit(new int[]{p.posX, p.offsetY, p.posY, p.facingInput, p.attack, 1, 0, 0});
                    e.setStruck(true);
                }
            }
            Phone.sleep(100);
            return !(Boolean) Phone.call("hasActiveWaves");
        }, 20000);
        // As the banner invites, the player runs right until the boss map's wall stops it. Set-up: the
        // walk-off (50 frames after the last death) is held back until the player stands at the wall.
        killAll(() -> {
            Phone.set("spawnCount", 0);
            return GameState.camMax == GameMap.getMapWidth();
        });
        BuildSprite wall = null;
        for (BuildSprite b : GameState.buildArr) {
            if (b.isActive() && b.kind == 2) {
                wall = b;
            }
        }
        int stop = wall.getHitBox()[0] - 20;
        run();
        Phone.until("the wall", () -> {
            Phone.set("spawnCount", 0);
            return p.posX >= stop;
        }, 15000);
        Phone.sleep(400);
        Phone.game.keyReleased('6');
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        assertEquals("the wall stops the player", stop, p.posX);
        Phone.until("the walk-off", () -> p.exitReached || Phone.i("scene") == 6, 10000);
        Phone.until("the iris", () -> Phone.i("scene") == 6, 3000);
        Phone.until("the stage select", () -> Phone.i("state") == 3 && Phone.i("subState") == 12, 8000);
        assertEquals(1, GameState.stage);
        assertEquals(1, Phone.i("selStage"));
        assertEquals(0, GameState.stageIndex);
    }

    /** Runs right: 6 twice, the second held (released by the caller). */
    static void run() {
        Phone.until("idle", () -> p.actionIndex == 0, 3000);
        Phone.press('6');
        Phone.game.keyPressed('6');
    }

    /** Set-up: what an elite's death does, every living enemy to 0 HP, until done. */
    static void killAll(Phone.Cond done) {
        Phone.until("the waves' end", () -> {
            for (Enemy e : GameState.monsterArr) {
                if (e.isActive() && e.getHealth() > 0 && e.actionIndex != 20) {
                    Phone.call("retargetEnemies", true);
                    break;
                }
            }
            Phone.sleep(100);
            return done.ok();
        }, 20000);
    }
}
