import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image and random helpers. Flip codes are the game's own: bit 0 mirrors horizontally,
 * bit 1 flips vertically.
 */
public class ImageUtil {
    private static Random rnd = new Random();
    /** MIDP transforms for flip 0..3: none, MIRROR, MIRROR_ROT180, ROT180. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    public ImageUtil() {
    }

    /**
     * Returns null when the image cannot be loaded; callers skip null images.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image load error = " + path + " " + e);
            return null;
        }
    }

    /**
     * Draws the source rect (sx, sy, w, h) of img with its top-left at (dx, dy). The rect is first
     * clipped to the image, moving the destination by the part cut away (on the mirrored side when
     * flipped); an empty rect or a null image draws nothing.
     */
    public static void drawRegionFlip(Graphics g, int sx, int sy, int w, int h, int dx, int dy, int flip, Image img) {
        if (img == null) {
            return;
        }
        flip &= 3;
        int cut;
        if (sx < 0) {
            cut = -sx;
            sx = 0;
            w -= cut;
            if ((flip & 1) == 0) {
                dx += cut;
            }
        }
        if ((cut = sx + w - img.getWidth()) > 0) {
            w -= cut;
            if ((flip & 1) != 0) {
                dx += cut;
            }
        }
        if (sy < 0) {
            cut = -sy;
            sy = 0;
            h -= cut;
            if ((flip & 2) == 0) {
                dy += cut;
            }
        }
        if ((cut = sy + h - img.getHeight()) > 0) {
            h -= cut;
            if ((flip & 2) != 0) {
                dy += cut;
            }
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[flip], dx, dy, 20);
    }

    /** r is a {x, y, w, h} source rect. */
    public static void drawPart(Graphics g, short[] r, int x, int y, int flip, Image img) {
        drawRegionFlip(g, r[0], r[1], r[2], r[3], x, y, flip, img);
    }

    /** For left-facing sprites: the caller has mirrored the position, this mirrors the pixels. */
    public static void drawPartFlipped(Graphics g, short[] r, int x, int y, int flip, Image img) {
        drawRegionFlip(g, r[0], r[1], r[2], r[3], x, y, flip ^ 1, img);
    }

    /**
     * Draws the digits of s from a strip of '0'..'9', each dw x dh, top at y. x is the left edge,
     * or the centre when centred is set. Other characters leave a gap.
     */
    public static void drawNumber(Graphics g, String s, int dw, int dh, int x, int y, Image strip, boolean centred) {
        if (centred) {
            x -= s.length() * dw >> 1;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                drawRegionFlip(g, (c - '0') * dw, 0, dw, dh, x + i * dw, y, 0, strip);
            }
        }
    }

    /** 0..n-1, and 0 when n <= 0. */
    public static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return Math.abs(rnd.nextInt() % n);
    }

    public static int imageWidth(Image img) {
        return img == null ? 0 : img.getWidth();
    }

    public static int imageHeight(Image img) {
        return img == null ? 0 : img.getHeight();
    }
}
