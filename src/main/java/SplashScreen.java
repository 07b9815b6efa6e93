import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State 0: the logo on black for a short while, then the music prompt (state 1).
 */
public class SplashScreen {
    /** Never null: the exit and portal prompts draw it too. */
    static Image logo;
    /** Frames shown, at 80 ms a frame. */
    private static final int SHOW_FRAMES = 25;
    private static int frames;

    public SplashScreen() {
        if (logo == null) {
            logo = ImageUtil.loadImage("/logo.png");
            if (logo == null) {
                logo = Image.createImage(1, 1);
            }
        }
    }

    static void handleInput() {
    }

    static void update() {
        if (++frames >= SHOW_FRAMES) {
            GameState.changeState(1);
        }
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, GameState.screenW, GameState.screenH);
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenW, GameState.screenH);
        g.drawImage(logo, GameState.screenW >> 1, GameState.screenH >> 1, 3);
    }
}
