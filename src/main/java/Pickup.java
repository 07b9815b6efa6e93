import javax.microedition.lcdui.Graphics;

/**
 * An item left by a dead enemy, pooled in GameState.pickupArr. Kinds 0-4 add gold and 5-16 add
 * HP (amounts); taken is -2 once collected. state is -1 when free; group holds the pool slot.
 */
public class Pickup extends Sprite {
    static int[] amounts = {10, 20, 50, 100, 200, 20, 30, 40, 50, 60, 80, 100, 120, 150, 200, 250, 300};
    int taken;

    public Pickup() {
        this.kind = -1;
        this.state = -1;
    }

    public void show(int slot, int kind, int x, int y, int z) {
        this.group = slot;
        this.kind = kind;
        this.state = 0;
        this.taken = 0;
        this.posX = x;
        this.offsetY = y;
        this.posY = z;
    }

    /** One pickup per entry other than -1, while free slots last. */
    static void drop(int x, int y, int z, int[] kinds) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != -1) {
                int slot = GameState.findFreeSlot(GameState.pickupArr);
                if (slot == -1) {
                    return;
                }
                GameState.pickupArr[slot].show(slot, kinds[i], x, y, z);
            }
        }
    }

    public void setState(int s) {
        this.taken = s;
    }

    /** x, y (with offsetY), w, h and the ground depth, as Bullet.getHitBox. */
    public int[] getHitBox() {
        if (!this.isActive()) {
            return null;
        }
        return new int[]{this.posX - 6, this.posY + this.offsetY - 12, 12, 12, this.posY};
    }

    public boolean isActive() {
        return this.state != -1;
    }

    /** Frees a taken pickup; one dropped in the air falls to the ground. */
    public void update() {
        if (this.taken == -2) {
            this.kind = this.state = -1;
            return;
        }
        if (this.offsetY < 0) {
            this.offsetY = Math.min(this.offsetY + 4, 0);
        }
    }

    /** No item art exists: a gold or red disc. */
    public void paint(Graphics g) {
        int sx = this.posX - GameState.camX;
        int sy = this.posY + this.offsetY - GameState.camY;
        g.setClip(0, 0, GameState.screenW, GameState.screenH);
        g.setColor(this.kind <= 4 ? 0xFFD700 : 0xE02020);
        g.fillArc(sx - 6, sy - 12, 12, 12, 0, 360);
        g.setColor(0);
        g.drawArc(sx - 6, sy - 12, 12, 12, 0, 360);
    }
}
