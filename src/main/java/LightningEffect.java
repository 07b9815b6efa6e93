/*
 * Draws a lightning storm over the screen. start arms it for 50 draw calls, and each draw call may
 * flash the whole screen grey and may rebuild and paint a fresh bolt. A bolt is a main path that
 * wanders one pixel per row from a random top column, plus two branches that split from it at
 * random rows and run a random length. Every path is drawn as a white line with a one-pixel
 * coloured edge on each side. Paths are drawn only on the call that rebuilds them, so the bolt
 * flickers between calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Lightning flash effect with randomly branching bolts.
public final class LightningEffect {
    /**
     * Screen size, copied on each bolt rebuild. The clip and flash at the top of draw use the
     * values from the last rebuild.
     */
    private int width;
    private int height;
    private static Random random = new Random();
    /**
     * Column of the main path for each row. The branch arrays hold -1 in rows the branch does not
     * cover.
     */
    private int[] main_Arr;
    private int[] sub_Arr1;
    private int[] sub_Arr2;
    boolean active;
    /**
     * Draw calls left. start sets 50, and draw counts down and turns the effect off at 0.
     */
    private int timer;

    final void start() {
        this.active = true;
        this.timer = 50;
    }

    final void draw(Graphics graphics) {
        int random_int;
        if (this.active) {
            graphics.setClip(0, 0, this.width, this.height);
            random_int = random.nextInt();
            random_int %= 100;
            random_int = Math.abs(random_int);
            // abs(nextInt % 100) is 0..99, so values 0..11 flash on about 12 of every 100 calls.
            if (random_int < 12) {
                random_int = random.nextInt();
                random_int %= 64;
                // Grey level 192..255, the same in all three channels.
                random_int = Math.abs(random_int) + 192;
                graphics.setColor(random_int, random_int, random_int);
                graphics.fillRect(0, 0, this.width, this.height);
            }

            random_int = random.nextInt();
            random_int %= 100;
            random_int = Math.abs(random_int);
            // Half the calls rebuild and draw a bolt; the rest draw none.
            if (random_int < 50) {
                LightningEffect lo = this;
                this.width = GameState.screenW;
                lo.height = GameState.screenH;
                LightningEffect lo2 = lo;
                lo.main_Arr = new int[lo2.height];
                lo2.sub_Arr1 = new int[lo2.height];
                lo2.sub_Arr2 = new int[lo2.height];
                lo.main_Arr[0] = random.nextInt();
                lo.main_Arr[0] %= lo.width;
                lo.main_Arr[0] = Math.abs(lo.main_Arr[0]);
                lo.sub_Arr1[0] = lo.main_Arr[0];
                lo.sub_Arr2[0] = lo.main_Arr[0];
                random_int = random.nextInt();
                // Branch 1 start row: abs(nextInt % (height-2)) + 2 lies in 2..height-1, so the
                // branch loop's reads of rows i-2 and i-1 stay inside the array.
                random_int %= lo.height - 2;
                random_int = Math.abs(random_int) + 2;
                int branch2Start = random.nextInt();
                branch2Start %= lo.height - 2;
                branch2Start = Math.abs(branch2Start) + 2;
                // Branch end = start + 1 + up to (height-1)/2 rows. An end at or past height lets
                // the branch run to the bottom.
                int branch1End = random.nextInt() % lo.height;
                branch1End = Math.abs(branch1End) >> 1;
                branch1End = random_int + branch1End + 1;
                int branch2End = random.nextInt() % lo.height;
                branch2End = Math.abs(branch2End) >> 1;
                branch2End = branch2Start + branch2End + 1;
                int i = 1;

                for (; i < lo.height; ++i) {
                    int roll = random.nextInt() % 10;
                    // abs(roll) is 6..9 for four of its ten values, so the path steps right in
                    // about 40% of rows and left otherwise.
                    lo.main_Arr[i] = lo.main_Arr[i - 1] + ((Math.abs(roll) > 5) ? 1 : -1);
                    lo.sub_Arr1[i] = -1;
                    lo.sub_Arr2[i] = -1;
                }

                lo.sub_Arr1[random_int] = lo.main_Arr[random_int];

                for (i = random_int + 1; i < lo.height; ++i) {
                    int roll = random.nextInt() % 10;
                    // The row before the start holds -1, so a branch starting at column -1 or more
                    // takes the else path. From then on it never moves left: each row it steps
                    // right about 60% of the time or stays.
                    if (lo.sub_Arr1[i - 2] > lo.sub_Arr1[i - 1]) {
                        lo.sub_Arr1[i] = lo.sub_Arr1[i - 1] + ((Math.abs(roll) > 5) ? -1 : 0);
                    } else {
                        lo.sub_Arr1[i] = lo.sub_Arr1[i - 1] + ((Math.abs(roll) > 5) ? 0 : 1);
                    }
                }

                lo.sub_Arr2[branch2Start] = lo.main_Arr[branch2Start];

                for (i = branch2Start + 1; i < lo.height; ++i) {
                    int roll = random.nextInt() % 10;
                    if (lo.sub_Arr2[i - 2] > lo.sub_Arr2[i - 1]) {
                        lo.sub_Arr2[i] = lo.sub_Arr2[i - 1] + ((Math.abs(roll) > 5) ? -1 : 0);
                    } else {
                        lo.sub_Arr2[i] = lo.sub_Arr2[i - 1] + ((Math.abs(roll) > 5) ? 0 : 1);
                    }
                }

                for (i = branch1End; i < lo.height; ++i) {
                    lo.sub_Arr1[i] = -1;
                }

                for (i = branch2End; i < lo.height; ++i) {
                    lo.sub_Arr2[i] = -1;
                }

                Graphics g = graphics;
                LightningEffect lo3 = this;

                for (i = 1; i < lo3.height; ++i) {
                    // Columns outside 2..width-3 are skipped. This also skips the branches' -1
                    // rows and keeps the side pixels on screen.
                    if (lo3.main_Arr[i] >= 2 && lo3.main_Arr[i] < lo3.width - 2) {
                        g.setColor(9498872);
                        g.drawLine(lo3.main_Arr[i] - 1, i, lo3.main_Arr[i] - 1, i);
                        g.drawLine(lo3.main_Arr[i] + 1, i, lo3.main_Arr[i] + 1, i);
                        g.setColor(0xFFFFFF);
                        g.drawLine(lo3.main_Arr[i], i, lo3.main_Arr[i], i);
                    }

                    if (lo3.sub_Arr1[i] >= 2 && lo3.sub_Arr1[i] < lo3.width - 2) {
                        g.setColor(9498872);
                        g.drawLine(lo3.sub_Arr1[i] - 1, i, lo3.sub_Arr1[i] - 1, i);
                        g.drawLine(lo3.sub_Arr1[i] + 1, i, lo3.sub_Arr1[i] + 1, i);
                        g.setColor(0xFFFFFF);
                        g.drawLine(lo3.sub_Arr1[i], i, lo3.sub_Arr1[i], i);
                    }

                    if (lo3.sub_Arr2[i] >= 2 && lo3.sub_Arr2[i] < lo3.width - 2) {
                        g.setColor(9498872);
                        g.drawLine(lo3.sub_Arr2[i] - 1, i, lo3.sub_Arr2[i] - 1, i);
                        g.drawLine(lo3.sub_Arr2[i] + 1, i, lo3.sub_Arr2[i] + 1, i);
                        g.setColor(0xFFFFFF);
                        g.drawLine(lo3.sub_Arr2[i], i, lo3.sub_Arr2[i], i);
                    }
                }
            }

            --this.timer;
            if (this.timer <= 0) {
                this.timer = 0;
                this.active = false;
            }
        }
    }
}
