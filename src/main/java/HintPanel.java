import javax.microedition.lcdui.Graphics;

/**
 * Frame tables of the forward banner that GameState draws from /forward.png (178x55). The
 * instance hooks do nothing.
 */
public class HintPanel {
    /** Frame sequence, 1-based into frameRects: the banner blinks (frame 2 is empty). */
    static int[][] animFrames = {{1}, {1}, {1}, {1}, {1}, {2}, {2}, {2}};
    /** {x, y, w, h} source rects in /forward.png. */
    static int[][] frameRects = {{0, 0, 178, 55}, {0, 0, 0, 0}};

    public HintPanel() {
    }

    void init() {
    }

    void update() {
    }

    void paint(Graphics g) {
    }
}
