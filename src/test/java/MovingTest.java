import static org.junit.Assert.*;

import org.junit.Test;

/** The walk-in, walking in four directions inside the ground band and the camera segment, run, jump, scrolling. */
public class MovingTest {
    static final PlayerCharacter p = GameState.player;

    @Test
    public void walkInWalkRunJumpAndScroll() {
        Phone.newGame();
        // the walk-in: the player starts off the left edge and walks in by itself
        assertTrue(p.posX < 0 && p.walkingIn);
        Phone.until("the walk-in", () -> !p.walkingIn && p.posX > GameState.camMin + 30, 4000);
        talkThrough();
        p.invincibleTimer = 100000; // enemies cannot hit, so no knockback moves the player
        int x = p.posX, z = p.posY;
        Phone.holdUntil('6', "walks right", () -> p.posX >= x + 21 && p.facing == 1, 3000);
        int x1 = p.posX;
        Phone.holdUntil('4', "walks left", () -> p.posX <= x1 - 21 && p.facing == 0, 3000);
        Phone.holdUntil('2', "up to the ground band's top", () -> p.posY < 212, 5000);
        Phone.hold('2', 400);
        assertTrue("up stops at the ground band's top (205)", p.posY >= 205 && p.posY < 212);
        Phone.holdUntil('8', "down to the band's bottom", () -> p.posY > 280, 5000);
        Phone.hold('8', 400);
        assertTrue("down stops at the band's bottom", p.posY > z && p.posY <= 287 && p.posY > 280);
        // run: 6 pressed twice, the second press held; the camera scrolls, but stays in its segment [0, 300]
        Phone.press('6');
        Phone.game.keyPressed('6');
        Phone.until("the run", () -> p.actionIndex == 10 && p.velocity == 12, 1000);
        Phone.until("the camera scrolls", () -> GameState.camX > 0, 3000);
        Phone.until("the segment's end", () -> GameState.camX == 60 && p.posX > 280, 3000);
        Phone.sleep(300);
        Phone.game.keyReleased('6');
        assertEquals(300, GameState.camMax);
        assertEquals(60, GameState.camX);
        assertTrue(p.posX <= 300);
        // jump with 0: up, then back down to idle
        Phone.until("idle", () -> p.actionIndex == 0, 2000);
        Phone.press('0');
        Phone.until("the jump", () -> p.actionIndex == 17 && p.offsetY < -20, 1000);
        Phone.until("the landing", () -> p.actionIndex == 0 && p.offsetY == 0, 3000);
    }

    /** Waits for the stage talk and presses 5 through it. */
    static void talkThrough() {
        Phone.until("the talk", () -> Phone.i("scene") == 7, 6000);
        talkThrough0();
    }

    static void talkThrough0() {
        Phone.until("the talk's end", () -> {
            Phone.press('5');
            return Phone.i("scene") == 0;
        }, 20000);
    }
}
