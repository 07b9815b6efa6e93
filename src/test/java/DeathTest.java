import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A deadly hit, the blink, a life lost with the lightning, the revival; then the game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    /**
     * A hit as a bullet's lands (CollisionChecker): the hit record, then the hit flag. HP is set
     * to 1 first, so an enemy's blow landing in the same frame kills as well.
     */
    static void deadlyHit() {
        PlayerCharacter p = GameState.player;
        p.setHealth(1);
        p.setPendingHit(new int[]{p.posX + 20, 0, p.posY, 0, 1000, 1, 0, 0});
        p.setStruck(true);
    }

    static LightningEffect lightning() {
        return (LightningEffect) Phone.get("fxLayer");
    }

    @Test
    public void a_deathCostsALifeAndRevivesAtFullHp() {
        GameMenuTest.play();
        PlayerCharacter p = GameState.player;
        assertEquals(3, GameState.lives);
        assertFalse(lightning().active);
        deadlyHit();
        Phone.until("the blink", () -> p.getHealth() <= 0 && p.actionIndex == 5 && p.blinkCount < 10, 4000);
        assertEquals(3, GameState.lives);
        Phone.until("a life lost", () -> GameState.lives == 2, 3000);
        assertTrue("the lightning flash", lightning().active);
        Phone.until("the revival", () -> p.isActive() && p.getHealth() > 0, 3000);
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(0, Phone.i("scene"));
        assertEquals(4, Phone.i("state"));
    }

    @Test
    public void b_livesBelowZeroCloseTheCurtainToTheMenu() {
        GameMenuTest.play();
        Phone.until("the player up", () -> GameState.player.isActive() && GameState.player.actionIndex == 0, 4000);
        GameState.lives = 0;
        GameState.stageIndex = 2; // as if the run had reached map 2
        deadlyHit();
        Phone.until("the game-over curtain", () -> Phone.i("scene") == 4 && Phone.i("slideTo") > 0, 6000);
        Phone.until("the main menu", () -> Phone.i("state") == 3 && Phone.i("subState") == 0, 4000);
        assertEquals(3, GameState.lives);
    }

    @Test
    public void c_newGameAfterGameOverStartsOnTheFirstMap() {
        GameMenuTest.stageSelect();
        Phone.press('5');
        Phone.until("the loading screen", () -> Phone.i("state") == 7, 2000);
        assertEquals(0, GameState.stageIndex);
        assertEquals("the stage tip", 0, Phone.i("menuPhase"));
    }
}
