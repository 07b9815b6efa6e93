/*
 * Checks four rules on a freshly started game: sortRanks orders score pairs, the name form adds to
 * or replaces a ranking entry and stores it, findFreeSlot picks a pool slot, and saveGame with
 * loadGame carries the stage and player values. Each test starts with Phone.start(), and the
 * ranking test expects that to leave no stored ranking.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Rules: the ranking's sort, entry and store; the free-slot search; the saved game's values. */
public class RulesFrontTest {
    /** The name form as enterState(8) opens it, answered with cmd ("ok" or "back") for a run that ends with gold. */
    static void answer(String name, int gold, String cmd) {
        // State 8 opens the name form. The name and gold are set before the command fires, and the
        // entry is made from both at that moment.
        Phone.call("enterState", 8);
        ((TextField) Phone.get("nameField")).setString(name);
        GameState.player.setGold(gold);
        Phone.game.commandAction((Command) Phone.get(cmd + "Cmd"), (Displayable) Phone.get("nameForm"));
    }

    @Test
    public void sortRanksPutsHighestFirstKeepingPairs() {
        Phone.start();
        int[] r = {5, 0, 9, 1, 0, 2, 7, 3, 1, 4};
        Phone.call("sortRanks", (Object) r);
        // The pairs are {score, name index}: (5,0), (9,1), (0,2), (7,3), (1,4). They are sorted
        // highest score first, and each score keeps its own index: 9 with 1, 7 with 3, 5 with 0, 1
        // with 4, 0 with 2.
        assertArrayEquals(new int[]{9, 1, 7, 3, 5, 0, 1, 4, 0, 2}, r);
    }

    @Test
    public void fullRankingReplacesOnlyTheLowestForMoreGold() {
        Phone.start();
        assertEquals("no store yet: the defaults", 0, GameState.rankCount);
        assertNull(GameState.rankNameArr);
        answer("N0", 50, "ok");
        answer("N1", 10, "ok");
        answer("N2", 40, "back");
        // Back closes the form without adding an entry, so only N0 and N1 are counted.
        assertEquals("back adds nothing", 2, GameState.rankCount);
        answer("N2", 40, "ok");
        answer("N3", 30, "ok");
        answer("N4", 20, "ok");
        assertEquals(5, GameState.rankCount);
        // Each second value is the name's slot in rankNameArr, in the order the names were
        // entered.
        assertArrayEquals(new int[]{50, 0, 40, 2, 30, 3, 20, 4, 10, 1}, GameState.rankScoreArr);
        // Five entries make the ranking full. 5 gold is under the lowest score, 10, so nothing
        // changes.
        answer("LO", 5, "ok");
        assertArrayEquals("less gold: unchanged", new int[]{50, 0, 40, 2, 30, 3, 20, 4, 10, 1}, GameState.rankScoreArr);
        // 45 beats the lowest entry, N1 with 10. That pair goes, and 45 sorts in between 50 and
        // 40, keeping N1's name slot 1.
        answer("HI", 45, "ok");
        assertArrayEquals(new int[]{50, 0, 45, 1, 40, 2, 30, 3, 20, 4}, GameState.rankScoreArr);
        assertArrayEquals("the lowest's name slot reused", new String[]{"N0", "HI", "N2", "N3", "N4"}, GameState.rankNameArr);
        String[] names = GameState.rankNameArr;
        int[] scores = GameState.rankScoreArr.clone();
        // The in-memory ranking is emptied and then reloaded, which shows that the names and pairs
        // come from the store the ok answers wrote.
        GameState.rankNameArr = null;
        GameState.rankScoreArr = new int[10];
        GameState.rankCount = 0;
        OverlayInput.loadRanking();
        assertEquals(5, GameState.rankCount);
        assertArrayEquals(names, GameState.rankNameArr);
        assertArrayEquals(scores, GameState.rankScoreArr);
    }

    @Test
    public void findFreeSlotTakesTheFirstWithStateMinusOne() {
        Phone.start();
        Sprite[] pool = {new Sprite(), new Sprite(), new Sprite()};
        // A kind of -1 does not make slot 0 free. Only state -1 counts, and slot 1 is the first
        // slot with it.
        pool[0].kind = -1;
        pool[1].state = -1;
        pool[2].state = -1;
        assertEquals(1, GameState.findFreeSlot(pool));
        pool[1].state = 0;
        pool[2].state = 0;
        assertEquals("a full pool", -1, GameState.findFreeSlot(pool));
    }

    @Test
    public void savedGameRoundTripsEveryPlayerValue() {
        Phone.start();
        PlayerCharacter p = GameState.player;
        int[] before = values(p);
        // Before any save, loadGame returns false and changes no value.
        assertFalse("no save yet", OverlayInput.loadGame());
        assertArrayEquals("nothing applied", before, values(p));
        GameState.stage = 2;
        GameState.stageIndex = 1;
        GameState.lives = 1;
        p.setMaxHealth(900);
        p.setHealth(850);
        p.setMaxMana(300);
        p.setMana(250);
        p.experienceThreshold = 220;
        p.experience = 70;
        p.setMaxAttack(10);
        p.setAttack(4);
        p.setMaxDefense(60);
        p.setDefense(5);
        p.setGold(1234);
        p.stageKills = 8;
        p.upgradeCount = 2;
        p.level = 2;
        int[] saved = values(p);
        OverlayInput.saveGame();
        GameState.stage = GameState.stageIndex = GameState.lives = 0;
        p.setMaxHealth(400);
        p.setMaxMana(200);
        p.setMaxAttack(0);
        p.setMaxDefense(0);
        p.setGold(0);
        p.experienceThreshold = p.experience = p.stageKills = p.upgradeCount = p.level = 0;
        assertTrue(OverlayInput.loadGame());
        assertArrayEquals(saved, values(p));
    }

    /**
     * Seventeen numbers in a fixed order, so one array comparison covers the whole saved game.
     */
    static int[] values(PlayerCharacter p) {
        return new int[]{GameState.stage, GameState.stageIndex, GameState.lives, p.getMaxHealth(), p.getHealth(),
                p.getMaxMana(), p.getMana(), p.experienceThreshold, p.experience, p.getMaxAttack(), p.getAttack(),
                p.getMaxDefense(), p.getDefense(), p.getGold(), p.stageKills, p.upgradeCount, p.level};
    }
}
