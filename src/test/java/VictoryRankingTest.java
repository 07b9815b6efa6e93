/*
 * Finishes the last stage and checks the ranking end to end. Beating the boss leads to the victory
 * scroll, then the name form, then a sorted and stored entry. b_ then finds that entry on the
 * ranking page, and again in the store after memory is cleared. The tests run in name order, and
 * b_ depends on what a_ saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The last stage's boss beaten, the victory scroll, the name form, the ranking sorted and saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VictoryRankingTest {
    /**
     * True while any monster of kind 12 has a state other than -1.
     */
    static boolean bossUp() {
        for (Enemy e : GameState.monsterArr) {
            if (e != null && e.state != -1 && e.kind == 12) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_lastBossLeadsToVictoryNameAndSortedRanking() {
        GameMenuTest.stageSelect();
        GameState.stage = 3;
        Phone.press('4');
        assertEquals("stage 3 is open", 3, Phone.i("selStage"));
        GameState.stageIndex = 3;
        Phone.press('5');
        Phone.until("the boss map", () -> Phone.i("state") == 4 && bossUp(), 15000);
        // Presses 5 at most 40 times, until the scene is back to 0 and no talk is pending or
        // possible.
        for (int n = 0; n < 40 && (Phone.i("scene") != 0 || Enemy.talkPending || GameState.canBossTalk); n++) {
            Phone.press('5');
        }
        GameState.rankNameArr = new String[]{"AAA", "BBB"};
        // Seeds two entries: AAA with 300 in name slot 0 and BBB with 100 in slot 1. The trailing
        // zero-score pairs are not counted.
        GameState.rankScoreArr = new int[]{300, 0, 100, 1, 0, 2, 0, 3, 0, 4};
        GameState.rankCount = 2;
        GameState.retargetEnemies(true);
        Phone.until("the victory scroll", () -> Phone.i("scene") == 3, 10000);
        int y = Phone.i("credY2");
        Phone.until("the scroll moving", () -> Phone.i("credY2") < y, 1000);
        // Moves the scroll to its end and sets lastTime more than 10 s back, so the name form
        // follows without waiting.
        Phone.set("credY2", Phone.i("credStart") - Phone.i("credH"));
        Phone.set("lastTime", System.currentTimeMillis() - 10001);
        Phone.until("the name form", () -> Phone.i("scene") == 8, 2000);
        Display display = Display.getDisplay(MyMIDlet.instance);
        Displayable form = (Displayable) Phone.get("nameForm");
        Phone.until("the form shown", () -> display.getCurrent() == form, 2000);
        ((TextField) Phone.get("nameField")).setString("CCC");
        GameState.player.setGold(200);
        Phone.game.commandAction((Command) Phone.get("okCmd"), form);
        // The menu state is already set once ok is handled, before the display returns to the
        // canvas.
        assertEquals(3, Phone.i("state"));
        assertEquals(0, Phone.i("subState"));
        Phone.until("the canvas back", () -> display.getCurrent() == Phone.game, 2000);
        assertEquals(3, GameState.rankCount);
        // 200 gold sorts between 300 and 100 and takes name slot 2, the first slot after the two
        // in use.
        assertArrayEquals(new int[]{300, 0, 200, 2, 100, 1, 0, 3, 0, 4}, GameState.rankScoreArr);
        assertEquals("CCC", GameState.rankNameArr[2]);
    }

    @Test
    public void b_rankingListsItAndSurvivesARestart() {
        MenuPagesTest.open(0, 7);
        Phone.until("the start submenu", () -> Phone.b("menuDone"), 8000);
        for (int n = 0; n < 4 && Phone.i("menuSel") != 2; n++) {
            Phone.press('8');
        }
        Phone.press('5');
        Phone.until("the ranking", () -> Phone.i("subState") == 8, 2000);
        String[] names = GameState.rankNameArr;
        int[] scores = GameState.rankScoreArr;
        // scores[3] is the name slot of the second-ranked pair, the 200 entered by the first test.
        assertEquals("CCC", names[scores[3]]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("the start submenu", () -> Phone.i("subState") == 7, 2000);
        GameState.rankNameArr = null;
        GameState.rankScoreArr = new int[]{0, 0, 0, 1, 0, 2, 0, 3, 0, 4};
        GameState.rankCount = 0;
        OverlayInput.loadRanking();
        assertEquals(3, GameState.rankCount);
        assertArrayEquals(names, GameState.rankNameArr);
        assertArrayEquals(scores, GameState.rankScoreArr);
    }
}
