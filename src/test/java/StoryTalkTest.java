/*
 * Plays the two talks of stage 0: the opening talk, asked for once the player stands idle after
 * walking in, and the boss-map talk. Each segment's text follows a two-digit portrait prefix and
 * is typed one character at a time. Pressing 5 completes the page or goes on, and player movement
 * is blocked while the talk runs. b_ runs after a_ on the game that a_ leaves.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage-opening and boss-map talks: typed text, portraits, 5 completes or goes on, input blocked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTalkTest {
    static final PlayerCharacter p = GameState.player;

    @Test
    public void a_stageOpeningTalk() {
        Phone.newGame();
        Phone.until("the talk is asked for", () -> Enemy.talkPending && !p.walkingIn && p.actionIndex == 0, 6000);
        int x = p.posX;
        Phone.hold('4', 300);
        Phone.until("the talk", () -> Phone.i("scene") == 7, 3000);
        // dialog 0 ("01...\f00...\f01...\f00..."): portrait 1 on the right first, typed a character a frame
        String[] segs = Startup.dialogs[0].split("\f");
        assertEquals(1, Phone.i("headIndex"));
        assertEquals(segs[0].substring(2), Phone.get("dialogText"));
        Phone.until("typing", () -> Phone.i("charCount") > 1, 1000);
        assertFalse(Phone.b("dialogDone"));
        Phone.hold('4', 300);
        // x was taken before the first hold, so this equality shows that neither hold moved the
        // player.
        assertEquals("input blocked", x, p.posX);
        Phone.press('5');
        Phone.until("the page complete", () -> Phone.b("dialogDone"), 1000);
        // A 5 pressed while typing completes the page, so every character after the prefix is
        // counted.
        assertEquals(segs[0].length() - 2, Phone.i("charCount"));
        Phone.press('5');
        assertEquals(0, Phone.i("headIndex"));
        assertEquals(segs[1].substring(2), Phone.get("dialogText"));
        // At most 30 presses, stopping as soon as the scene leaves 7.
        for (int i = 0; i < 30 && Phone.i("scene") == 7; i++) {
            Phone.press('5');
        }
        assertEquals("the talk ends", 0, Phone.i("scene"));
        assertFalse(Enemy.talkPending);
        Phone.holdUntil('4', "input again", () -> p.posX < x, 3000);
    }

    /** The boss map (stage 0, map 3): the boss's entry starts dialog 1. */
    @Test
    public void b_bossMapTalk() {
        GameState.stageIndex = 3;
        Phone.call("switchScene", 3);
        Phone.until("the boss map", () -> Phone.playing() && Phone.i("scene") == 0, 15000);
        Phone.until("the boss talk", () -> Phone.i("scene") == 7, 8000);
        String first = Startup.dialogs[1].split("\f")[0];
        assertEquals(first.substring(2), Phone.get("dialogText"));
        // The portrait index is the second digit of the segment's prefix.
        assertEquals(first.charAt(1) - '0', Phone.i("headIndex"));
        MovingTest.talkThrough();
    }
}
