import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short-lived mark at a hit point (each Actor's animTimer and hitTimer), or a rising score
 * popup in GameState.popupArr. state is -1 when free, 0 for a hit mark and 1 for a popup; group
 * holds the pool slot.
 */
public class Timer extends Sprite {
    /** Frames a hit mark lasts; counted down in paint, so a mark that is only painted still ends. */
    private static final int MARK_FRAMES = 4;
    private static final int POPUP_FRAMES = 15;
    private int life;
    private String text;

    public Timer() {
        this.kind = -1;
        this.state = -1;
    }

    /** Starts (or restarts) hit mark id at (x, y, z), drawn dy pixels above that point. */
    public void start(int id, int x, int y, int z, int facing, int dy) {
        this.kind = id;
        this.state = 0;
        this.posX = x;
        this.offsetY = y;
        this.posY = z;
        this.delay = dy;
        this.life = MARK_FRAMES;
    }

    /** Moves an active hit mark along with its actor. */
    public void follow(int x, int y, int z) {
        if (this.state == 0) {
            this.posX = x;
            this.offsetY = y;
            this.posY = z;
        }
    }

    /** The score popup: text shown at the death spot, rising, until the slot frees itself. */
    public void show(int slot, int type, int x, int y, int z, int y0, String text, int enemyKind) {
        this.group = slot;
        this.kind = type;
        this.state = 1;
        this.posX = x;
        this.offsetY = y;
        this.posY = z;
        this.text = text;
        this.life = POPUP_FRAMES;
    }

    public void update() {
        if (this.state == 1) {
            this.offsetY -= 2;
            if (--this.life <= 0) {
                this.kind = this.state = -1;
            }
        }
    }

    public void paint(Graphics g) {
        if (this.state == -1) {
            return;
        }
        int sx = this.posX - GameState.camX;
        int sy = this.posY + this.offsetY - GameState.camY;
        g.setClip(0, 0, GameState.screenW, GameState.screenH);
        if (this.state == 1) {
            Image strip = GameState.numImage;
            ImageUtil.drawNumber(g, this.text, ImageUtil.imageWidth(strip) / 10, ImageUtil.imageHeight(strip), sx, sy - 60, strip, true);
            return;
        }
        // An expanding ring at the hit point.
        int r = 3 + (MARK_FRAMES - this.life) * 3;
        sy += this.delay;
        g.setColor(0xFFFFFF);
        g.drawArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
        g.setColor(0xFFCC00);
        g.fillArc(sx - 2, sy - 2, 5, 5, 0, 360);
        if (--this.life <= 0) {
            this.kind = this.state = -1;
        }
    }

    public boolean isActive() {
        return this.state != -1;
    }
}
