/*
 * Opens the exit entry twice. The first time, soft right backs out to the main menu; the second
 * time, 5 and then soft right end the MIDlet and clear runFlag.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: the two-step prompt, then the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitAsksTwiceThenEnds() {
        MenuPagesTest.open(5, 6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("the main menu", () -> Phone.i("subState") == 0, 2000);
        MenuPagesTest.open(5, 6);
        assertFalse(Phone.b("exitPrompt"));
        Phone.press('5');
        assertTrue("the second prompt", Phone.b("exitPrompt"));
        // Until the second prompt is answered, the loop keeps running and the MIDlet stays
        // current.
        assertTrue(Phone.b("runFlag"));
        assertSame(MyMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != MyMIDlet.instance, 3000);
        assertFalse(Phone.b("runFlag"));
    }
}
