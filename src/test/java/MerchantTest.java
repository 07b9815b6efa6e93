/*
 * Starts a new game, loads map 1 directly, walks the player up to the merchant and opens his shop.
 * It then checks each purchase's gold cost, the refusal when gold runs short, and the limit of
 * nine of a kind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** At the merchant (map 1, Npc.slotMap) 5 opens the shop; buying takes gold, up to 9 of a kind; "金钱不足". */
public class MerchantTest {
    static final PlayerCharacter p = GameState.player;

    @Test
    public void shopAtTheMerchant() {
        Phone.newGame();
        MovingTest.talkThrough();
        // switchScene(3) loads the map that stageIndex names, here map 1.
        GameState.stageIndex = 1;
        Phone.call("switchScene", 3);
        Phone.until("map 1", () -> Phone.playing() && GameMap.maptype == 1 && !p.walkingIn, 15000);
        assertEquals(1, Npc.slotMap[1]);
        p.invincibleTimer = 100000;
        // the merchant stands at x 422, depth 100 + 102: the ground's top edge (205) is next to him
        p.posX = 445;
        p.posY = 240;
        assertFalse(GameState.dialogOpen);
        RewardsTest.walkTo(422, 205);
        Phone.until("the merchant notices", () -> GameState.dialogOpen, 1000);
        Phone.press('5');
        assertTrue(GameState.shopOpen);
        int[] counts = (int[]) Phone.get("itemCounts");
        // Item 0 costs 10: two buys take the 20 gold to 0, and a third is refused with the shop
        // message, leaving the gold and the count unchanged.
        Phone.set("itemCursor", 0);
        p.setGold(20);
        Phone.press('5');
        Phone.press('5');
        assertEquals("price 10 each, the last 10 of 20 too", 0, p.getGold());
        assertEquals(2, counts[0]);
        Phone.press('5');
        assertEquals("金钱不足！", Phone.get("shopMsg"));
        assertEquals(0, p.getGold());
        assertEquals(2, counts[0]);
        Phone.press('6');
        p.setGold(1000);
        // counts is the shop's own array, so writing 8 into it takes effect. One buy reaches 9 and
        // costs 20 (1000 - 20 = 980); the second is refused with the full-bag message.
        counts[1] = 8;
        Phone.press('5');
        Phone.press('5');
        assertEquals("9 of a kind at most", 9, counts[1]);
        assertEquals(980, p.getGold());
        assertEquals("你的背包该物品已满！", Phone.get("shopMsg"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameState.shopOpen);
    }
}
