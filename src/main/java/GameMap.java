/*
 * Loads and draws a side-scrolling level backdrop chosen by the pair (GameState.stage, level id).
 * loadLevel stores that pair in world and maptype and reads one mapRandom row to pick image-name
 * entries. It loads each named /map/ PNG, then getRandomMap lays the mid-layer tiles end to end
 * and sums their widths into mapLength. draw, called each frame after loadLevel, paints in this
 * order, so later layers cover earlier ones: a white fill, a slowly scrolling back layer, up to
 * three camera-scrolled back layers, fixed overlays for some levels, the ground strip and the mid
 * tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level map: background layers, ground strip and mid-layer decorations.
public final class GameMap {
    private static Image[] imgMid;
    private static Image[] imgBack1;
    private static Image[] imgBack2;
    private static Image groundImg;
    private static Image imgTurnlg;
    private static Image[] imgLin;
    private static Image[] imgTurnl;
    private static Image[] imgFall;
    /**
     * Horizontal offset of back layer 1. draw moves it 2 pixels per frame in the camera's
     * direction and never lets it go below 0, so that layer scrolls at a fixed slow rate whatever
     * the camera speed.
     */
    private static int back1Scroll;
    private static int[] mapx;
    private static int[] mapy;
    /**
     * Start x, in map pixels, of each mid-layer tile, filled by getRandomMap. Index i matches
     * position i of the chosen mapIndex_mid row.
     */
    private static int[] mapTexture;
    /**
     * Sum of the mid-tile widths, returned by getMapWidth. loadLevel resets it to 0 before
     * getRandomMap adds to it.
     */
    private static int mapLength;
    /**
     * Copied from GameState.stage by loadLevel and read by every table lookup and by draw's
     * per-world cases.
     */
    private static int world;
    public static int maptype;
    private static int index;
    private static int frameIndex = 0;
    static int[] DIR = new int[]{0, 4, 8, 12};
    /**
     * Indexed [world][maptype], so both must be 0..3. Each row of seven picks: [0] the map entry
     * for back layer 1, [1] the mapBg entry, [2] the map_mid_name entry, [3] the ground name in
     * mapmidx, [5] a pair in groundBands, and [6] the mapIndex_mid layout.
     */
    private static int[][][] mapRandom = new int[][][]{
            {{7, 4, 8, 6, 0, 0, 3}, {7, 4, 8, 8, 0, 0, 3}, {7, 4, 8, 8, 0, 0, 3}, {7, 4, 8, 6, 0, 0, 3}}, {{7, 4, 8, 6, 0, 1, 3}, {7, 4, 8, 6, 0, 1, 3}, {7, 4, 8, 6, 0, 1, 3}, {7, 4, 8, 6, 0, 1, 3}}, {{1, 9, 8, 12, 0, 2, 11}, {1, 9, 8, 12, 0, 2, 11}, {1, 9, 8, 12, 0, 2, 11}, {1, 9, 8, 12, 0, 2, 11}}, {{4, 5, 5, 4, 0, 3, 6}, {4, 4, 6, 10, 0, 3, 6}, {4, 5, 5, 4, 0, 3, 6}, {4, 5, 5, 4, 0, 3, 6}}
    };
    /**
     * Back layer 1 file names, each loaded as /map/<name>.png. A null entry loads nothing and
     * leaves a null image slot, which draw tests before painting, so row 1 gives world 2 no back
     * layer 1.
     */
    private static String[][] map = new String[][]{
            {"1x3"}, {null}, {"4x0"}, {"5x0"}, {"6x1"}, {"0x5"}, {"6x5"}, {"6x6"}
    };
    /**
     * Up to three names per row for the camera-scrolled back layers. draw paints slots 0, 1 and 2
     * at different heights and skips null slots.
     */
    private static String[][] mapBg = new String[][]{{null, "1x0"}, {null, "1x0", "1x1"}, {null, "1x2"}, {"1x1"}, {null}, {"6x4"}, {"0x0", "0x1"}, {"6x8"}, {"6x6"}, {"5x0"}};
    /**
     * Mid-layer tile images. mapIndex_mid values index into the loaded row, so a chosen layout may
     * only use indices below that row's length.
     */
    private static String[][] map_mid_name = new String[][]{
            {"1x5", "1x6", "1x7"}, {"1x8"}, {"3x1", "3x2"}, {"4x2", "4x3"}, {"5x2"}, {"6x2"}, {"6x4"}, {"7x0", "7x1", "7x3", "7x4"}, {"0x0"}, {"0x6"}, {"0x1"}, {"5x3", "5x3"}, {"7x5", "7x5"}, {"0x3"}
    };
    /**
     * One ground-strip image name per entry, picked by mapRandom column 3.
     */
    private static String[] mapmidx = new String[]{"1x4", "3x0", "4x1", "5x1", "6x3", "7x2", "0x2", "0x7", "5x4", "7x6", "6x0", "6x6", "5x3"};

    static {
        String[][] mapxGroup1 = new String[][]{{"6x0"}, {""}};
        short[] mapxGroup2 = new short[]{0, 1, 1, 2, 2, 3, 3, 4, 5, 5, 1, 1, 3, 3, 2, 2, 4, 4, 5, 5, 5};
        short[] mapxGroup3 = new short[]{6, 2, 1, 6, 6, 6, 1, 1, 6, 1, 6, 6, 6, 6, 6, 1, 6, 1, 6, 6, 1};
    }

    /**
     * Each row lists the mid tiles from left to right as indices into imgMid. Its length is the
     * tile count, and a repeated index reuses the same image.
     */
    private static int[][] mapIndex_mid = new int[][]{
            {0, 1, 2, 0, 1, 2}, {0, 0}, {0, 1, 0, 1, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 1}, {0, 0}, {0, 0, 0, 2, 3, 3}, {0, 0}, {0, 0, 1, 2}, {0, 1}, {0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Four value pairs: pair p sits at entries 2p and 2p+1, read by getGroundTop and
     * getGroundHeight.
     */
    private static short[] groundBands = new short[]{205, 82, 144, 105, 180, 128, 207, 86};

    /**
     * Needs GameState.stage and id within 0..3. Any failure stops loading at that point and leaves
     * the later fields null. The failure is only printed, so callers get no exception.
     */
    public final void loadLevel(int id) {
        int step;
        world = GameState.stage;
        maptype = id;
        step = 0;

        try {
            // Drops every reference to the previous level's data before System.gc, so those images
            // are unreachable while the new ones load.
            mapLength = 0;
            mapTexture = null;
            back1Scroll = 0;
            imgMid = null;
            imgBack1 = null;
            imgBack2 = null;
            groundImg = null;
            imgTurnlg = null;
            imgLin = null;
            imgTurnl = null;
            mapx = null;
            mapy = null;
            imgFall = null;
            System.gc();
            // step records the stage reached, and the catch prints it after the exception to show
            // which load failed.
            step = 1;

            imgBack1 = new Image[map[mapRandom[world][maptype][0]].length];

            step = 10;
            for (int idx = 0; idx < imgBack1.length; idx++) {
                if (map[mapRandom[world][maptype][0]][idx] != null) {
                    imgBack1[idx] = ImageUtil.loadImage(new StringBuffer().append("/map/").append(map[mapRandom[world][maptype][0]][idx]).append(".png").toString());
                }
            }

            step = 2;
            imgBack2 = new Image[mapBg[mapRandom[world][maptype][1]].length];
            for (int idx = 0; idx < imgBack2.length; idx++) {
                if (mapBg[mapRandom[world][maptype][1]][idx] != null) {
                    imgBack2[idx] = ImageUtil.loadImage(new StringBuffer().append("/map/").append(mapBg[mapRandom[world][maptype][1]][idx]).append(".png").toString());
                }
            }

            step = 3;
            imgMid = new Image[map_mid_name[mapRandom[world][maptype][2]].length];
            for (int idx = 0; idx < imgMid.length; idx++) {
                if (map_mid_name[mapRandom[world][maptype][2]][idx] != null) {
                    imgMid[idx] = ImageUtil.loadImage(new StringBuffer().append("/map/").append(map_mid_name[mapRandom[world][maptype][2]][idx]).append(".png").toString());
                }
            }

            step = 4;
            groundImg = ImageUtil.loadImage(new StringBuffer().append("/map/").append(mapmidx[mapRandom[world][maptype][3]]).append(".png").toString());
            // The array has three slots, but only 0 and 1 are loaded, and draw reads only those
            // two.
            imgFall = new Image[3];
            imgFall[0] = ImageUtil.loadImage("/build/15.png");
            imgFall[1] = ImageUtil.loadImage("/build/20.png");
            // Must follow the imgMid load and the mapLength reset above, because it reads image
            // widths and adds to mapLength.
            getRandomMap();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("load map error = ").append(ex).append(step).toString());
        }
    }

    public static int getMapWidth() {
        return mapLength;
    }

    private static void getRandomMap() {
        int step = 0;
        try {
            if (imgMid.length > 0) {
                step = 1;
                mapTexture = new int[mapIndex_mid[mapRandom[world][maptype][6]].length];
                for (int idx = 0; idx < mapTexture.length; idx++) {
                    // Each entry records the running total before adding its own width. Example: a
                    // two-entry layout whose image is 100 pixels wide gives mapTexture {0, 100}
                    // and mapLength 200.
                    mapTexture[idx] = mapLength;
                    step = 4;
                    // If the image is null this throws, and the catch prints step 4 with mapLength
                    // holding the widths summed so far.
                    int tex = imgMid[mapIndex_mid[mapRandom[world][maptype][6]][idx]].getWidth();
                    step = 3;
                    mapLength += tex;
                }

                System.out.println(new StringBuffer().append("mapLength = ").append(mapLength).toString());
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getRandomMapError = ").append(ex).append(step).toString());
        }
    }

    public static void tickFrame() {
        // After each call the value is 0..1000; it wraps to 0 on the call after it reaches 1000.
        frameIndex++;
        if (frameIndex > 1000) {
            frameIndex = 0;
        }
    }

    public final void draw(Graphics graphics) {
        int step;
        step = 0;

        try {
            // White fill first, so any area no layer covers stays white.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameState.screenW, GameState.screenH);
            graphics.setColor(0);
            Graphics g = graphics;
            int shift = 0;

            if (imgBack1[0] != null) {
                g.setClip(0, 0, GameState.screenW, GameState.screenH);
                int w = imgBack1[0].getWidth();
                // Tiles needed to cover the screen while shifted left by up to w-1. With screenW
                // 240 and w 100, cnt is 3 and the 60-pixel overshoot is under 100, so cnt becomes
                // 4. With screenW 200, 3 tiles overshoot by exactly 100, so cnt stays 3.
                int cnt = GameState.screenW / w + 1;
                if (cnt * w - GameState.screenW < w) {
                    cnt++;
                }

                // Only the sign of camDelta matters: the layer moves 2 pixels per frame while the
                // camera moves and stops when it doesn't.
                if (GameState.camDelta > 0) {
                    shift = 2;
                } else if (GameState.camDelta < 0) {
                    shift = -2;
                }

                back1Scroll += shift;
                if (back1Scroll <= 0) {
                    back1Scroll = 0;
                }

                // Wrapping by the tile width keeps the tile loop short. Example: back1Scroll 250
                // with w 100 shifts the tiles left by 50.
                int offset = back1Scroll % w;
                for (int cnt2 = cnt - 1; cnt2 >= 0; cnt2--) {
                    g.drawImage(imgBack1[0], cnt2 * w - offset, -GameState.camY, 20);
                }
            }

            step = 1;
            g = graphics;

            // A failure in the back layers is printed here and does not stop the overlays, ground
            // and mid layer below.
            try {
                if (imgBack2[0] != null) {
                    int w = imgBack2[0].getWidth();
                    int cnt = GameState.screenW / w + 1;
                    if (cnt * w - GameState.screenW < w) {
                        cnt++;
                    }

                    // These layers follow camX one-for-one, unlike back layer 1.
                    int offset = GameState.camX % w;
                    for (int cnt2 = cnt - 1; cnt2 >= 0; cnt2--) {
                        // World 2 draws this layer at the camera top; other worlds draw it 60
                        // pixels lower.
                        if (world == 2) {
                            g.drawImage(imgBack2[0], cnt2 * w - offset, -GameState.camY, 20);
                        } else {
                            g.drawImage(imgBack2[0], cnt2 * w - offset, -GameState.camY + 60, 20);
                        }
                    }
                }

                if (imgBack2.length > 1 && imgBack2[1] != null) {
                    int w = imgBack2[1].getWidth();
                    int cnt = GameState.screenW / w + 1;
                    if (cnt * w - GameState.screenW < w) {
                        cnt++;
                    }

                    int offset = GameState.camX % w;
                    for (int cnt2 = cnt - 1; cnt2 >= 0; cnt2--) {
                        g.drawImage(imgBack2[1], cnt2 * w - offset, 44 - GameState.camY, 20);
                    }
                }

                if (imgBack2.length > 2 && imgBack2[2] != null) {
                    int w = imgBack2[2].getWidth();
                    int cnt = GameState.screenW / w + 1;
                    if (cnt * w - GameState.screenW < w) {
                        cnt++;
                    }

                    int offset = GameState.camX % w;
                    for (int cnt2 = cnt - 1; cnt2 >= 0; cnt2--) {
                        // Anchor 36 is BOTTOM|LEFT, so this layer's bottom edge sits at y 142 -
                        // camY. Anchor 20 (TOP|LEFT) elsewhere places top edges.
                        g.drawImage(imgBack2[2], cnt2 * w - offset, 142 - GameState.camY, 36);
                    }
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("drawbacklayer error = ").append(ex).toString());
            }

            step = 2;
            g = graphics;
            graphics.setClip(0, 0, GameState.screenW, GameState.screenH);
            if (world == 0 && maptype == 2) {
                // Overlays sit at fixed map x positions for each world and level and are turned
                // into screen x by subtracting camX. Levels without a case draw none.
                g.drawImage(imgFall[0], -GameState.camX + 19, -GameState.camY, 20);
                g.drawImage(imgFall[0], -GameState.camX + 825, -GameState.camY, 20);
            }

            if (world == 0 && maptype == 3) {
                g.drawImage(imgFall[0], -GameState.camX + 139, -GameState.camY, 20);
            }

            if (world == 2 && maptype == 0) {
                g.drawImage(imgFall[1], -GameState.camX + 684, -GameState.camY + 59, 20);
            }

            if (world == 2 && maptype == 1) {
                g.drawImage(imgFall[1], -GameState.camX + 1, -GameState.camY + 59, 20);
                g.drawImage(imgFall[1], -GameState.camX + 414, -GameState.camY + 59, 20);
            }

            if (world == 2 && maptype == 2) {
                g.drawImage(imgFall[1], -GameState.camX + 1, -GameState.camY + 59, 20);
                g.drawImage(imgFall[1], -GameState.camX + 414, -GameState.camY + 59, 20);
            }

            if (world == 2 && maptype == 3) {
                g.drawImage(imgFall[1], -GameState.camX + 1, -GameState.camY + 59, 20);
                g.drawImage(imgFall[1], -GameState.camX + 414, -GameState.camY + 59, 20);
            }

            // Ground first, then the mid layer, so mid tiles are painted over the ground.
            drawGround(graphics);
            drawMidLayer(graphics);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("map draw error:").append(ex).append(step).toString());
        }
    }

    /**
     * Tiles groundImg along the bottom of the screen, scrolling with camX but not with camY. It
     * has no catch of its own, so a null groundImg is reported by draw's catch with step 2.
     */
    private static void drawGround(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenW, GameState.screenH);
        int w = groundImg.getWidth();
        int cnt = GameState.screenW / w + 1;
        if (cnt * w - GameState.screenW < w) {
            cnt++;
        }

        int offset = GameState.camX % w;
        for (int cnt2 = cnt - 1; cnt2 >= 0; cnt2--) {
            graphics.drawImage(groundImg, cnt2 * w - offset, GameState.screenH, 36);
        }
    }

    private static void drawMidLayer(Graphics graphics) {
        int step;
        int tileX;
        int tex;
        int texh;
        boolean visible;
        step = 0;
        try {
            graphics.setClip(0, 0, GameState.screenW, GameState.screenH);
            if (imgMid != null) {
                // Walks every tile of the layout and draws only those that overlap the view.
                for (int idx = 0; idx < mapIndex_mid[mapRandom[world][maptype][6]].length; idx++) {
                    tileX = mapTexture[idx];
                    step = 1;
                    tex = imgMid[mapIndex_mid[mapRandom[world][maptype][6]][idx]].getWidth();
                    step = 2;
                    texh = imgMid[mapIndex_mid[mapRandom[world][maptype][6]][idx]].getHeight();
                    step = 3;
                    int right = tileX + tex;
                    int bottom = 0 + texh;
                    // Tests horizontal overlap between [tileX, right] and the screen span,
                    // treating the tile as spanning 0..texh vertically. Example: tileX 200, tex
                    // 100, camX 250 and screenW 240 give right 300 >= 250 and 200 <= 490, so the
                    // tile is drawn at x -50.
                    visible = right >= GameState.camX && bottom >= GameState.camY && tileX <= (GameState.camX + GameState.screenW) && 0 <= (GameState.camY + GameState.screenH);
                    if (visible) {
                        // Both branches put the tile's bottom edge at screen y 185: even indices
                        // through ImageUtil.drawRegionFlip at top 185 - texh, odd ones with a
                        // BOTTOM|LEFT anchor. camY is not applied.
                        if (idx % 2 == 0) {
                            ImageUtil.drawRegionFlip(graphics, 0, 0, tex, texh, tileX - GameState.camX, 185 - texh, 1, imgMid[mapIndex_mid[mapRandom[world][maptype][6]][idx]]);
                        } else {
                            graphics.setClip(0, 0, GameState.screenW, GameState.screenH);
                            graphics.drawImage(imgMid[mapIndex_mid[mapRandom[world][maptype][6]][idx]], tileX - GameState.camX, 185, 36);
                        }
                        step = 4;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("drawMidLayer error = ").append(ex).append(step).toString());
        }
    }

    /**
     * Example: pair index 1 returns groundBands[2] = 144, and getGroundHeight then returns
     * groundBands[3] = 105.
     */
    public static int getGroundTop() {
        return groundBands[mapRandom[world][maptype][5] << 1];
    }

    public static int getGroundHeight() {
        return groundBands[(mapRandom[world][maptype][5] << 1) + 1];
    }
}
