import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build-time tool (not game code): writes every resource the game loads into src/main/resources,
 * deterministically. Run from /work/main with {@code java tools/ResGen.java}.
 *
 * Each data file is written by one method whose calls follow its loader's reads line for line
 * (Actor.loadData, Bullet.loadData, BuildSprite.loadData, TrapData.loadTrapData, Enemy.loadInfo,
 * GameState.loadTipInfo/loadOtherStrings, Startup.loadTexts). Skip offsets come from
 * DataOutputStream.size(). The tables are cross-checked before writing, and every file is read
 * back to its exact end afterwards.
 */
public class ResGen {
    static final String ROOT = "src/main/resources";

    // ---------------------------------------------------------------- actors (Actor.loadData)
    // Actions (Actor.actionIndex) the code enters.
    static final int IDLE = 0, WALK = 1, DEATH = 2, HURT = 3, KNOCK = 4, GETUP = 5, ATK1 = 6, ATK2 = 7,
            ATK3 = 8, ATK4 = 9, RUN = 10, RUN_ATK = 11, LEVEL_UP = 12, SWEEP = 13, SPECIAL1 = 14,
            LAND = 15, JUMP = 17, AIR_ATK = 18, ENTRY = 20, SPECIAL2 = 23, SPECIAL3 = 29;
    static final int KINDS = 13, PLAYER_ACTIONS = 30, ENEMY_ACTIONS = 21, SHOOTER = 6, BOSS = 12;
    /** Frame ids, the same three in every actor type (actorframe rows). */
    static final short F_STAND = 0, F_STRIKE = 1, F_DOWN = 2;
    /** Sequence ids (actorData rows): the first five in every kind, the rest the player's only. */
    static final int S_IDLE = 0, S_WALK = 1, S_ATTACK = 2, S_HURT = 3, S_DOWN = 4,
            S_DEATH = 5, S_GETUP = 6, S_EXIT = 7, S_SPECIAL = 8, S_LONG = 9;
    static final int NONE = -1;
    /** = Actor.sizes: body width and height per kind (kind 12 is the wide boss). */
    static final int[] DURATIONS = {20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50,
            20, 50, 20, 50, 20, 50, 60, 50};
    /** Every actor image A<id>.png is this size; all regions lie inside it. */
    static final int ACTOR_W = 60, ACTOR_H = 50;

    // The player, kind 0 (image A0). Regions are 1-based in the frames.
    static final short[][] PLAYER_REGIONS = {{0, 0, 20, 14}, {0, 0, 20, 34}, {0, 0, 24, 6}, {0, 0, 50, 20}};
    static final short[][] PLAYER_FRAMES = {
            {0, 1, -10, -50, 0, 2, -10, -34},                 // F_STAND: head over torso, a 2 px gap marks the hero
            {0, 1, -10, -50, 0, 2, -10, -34, 0, 3, 10, -30},  // F_STRIKE: spear held forward
            {0, 4, -25, -20}};                                // F_DOWN: lying
    static final short[][] PLAYER_SEQS = {
            rep(F_STAND, 4),                                  // S_IDLE
            rep(F_STAND, 4),                                  // S_WALK
            {F_STAND, F_STRIKE, F_STRIKE, F_STRIKE, F_STAND}, // S_ATTACK, hits at position 2
            rep(F_STAND, 3),                                  // S_HURT
            rep(F_DOWN, 4),                                   // S_DOWN
            rep(F_DOWN, 16),                                  // S_DEATH: tryRevive revives after position 10
            {F_DOWN, F_DOWN, F_STAND},                        // S_GETUP
            {F_STAND, F_STRIKE, F_STRIKE, F_STAND},           // S_EXIT: exitReached from position 2
            rep(F_STRIKE, 10),                                // S_SPECIAL, hits at positions 2, 5 and 8
            rep(F_STAND, 8)};                                 // S_LONG: level-up
    static final int[] PLAYER_GROUPS = {
            S_IDLE, S_WALK, S_DEATH, S_HURT, S_DOWN, S_GETUP,             // 0-5
            S_ATTACK, S_ATTACK, S_ATTACK, S_ATTACK, S_WALK, S_ATTACK,     // 6-11
            S_LONG, S_EXIT, S_SPECIAL, S_IDLE, S_IDLE, S_IDLE,           // 12-17 (17 jump)
            S_ATTACK, S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_SPECIAL,          // 18-23 (20 revive drop)
            S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_SPECIAL};           // 24-29
    static final int B_HIT = 0, B_FINISH = 1, B_SPECIAL = 2;
    static final int[] PLAYER_ACTION_BOX = {
            NONE, NONE, NONE, NONE, NONE, NONE,
            B_HIT, B_HIT, B_HIT, B_FINISH, NONE, B_FINISH,
            NONE, NONE, B_SPECIAL, NONE, NONE, NONE,
            B_FINISH, NONE, NONE, NONE, NONE, B_SPECIAL,
            NONE, NONE, NONE, NONE, NONE, B_SPECIAL};
    /** Attack boxes {dx, dy, w, h}; box b lands hit b (anchorData row b) at the listed positions. */
    static final int[][] PLAYER_BOXES = {{0, -45, 40, 35}, {0, -45, 40, 35}, {-50, -50, 100, 50}};
    static final int[][] PLAYER_HIT_AT = {{2}, {2}, {2, 5, 8}};
    /** {damage (the player's attack is added), enemy reaction 0..3, 5 (lands with a shake) or 6, effect id}. */
    static final int[][] PLAYER_HITS = {{10, 0, 0}, {15, 5, 0}, {30, 2, 0}};

    // Enemies, kinds 1..12 (image A<kind>), all filled from one template sized by DURATIONS.
    static final short[][] ENEMY_SEQS = {
            rep(F_STAND, 4),                                  // S_IDLE (a think every 4 ticks)
            rep(F_STAND, 6),                                  // S_WALK
            {F_STAND, F_STAND, F_STAND, F_STRIKE, F_STRIKE, F_STAND}, // S_ATTACK: wind-up, hit at 3; a shot leaves at the end
            rep(F_STAND, 3),                                  // S_HURT
            rep(F_DOWN, 4)};                                  // S_DOWN
    static final int[] ENEMY_GROUPS = {
            S_IDLE, S_WALK, S_DOWN, S_HURT, S_DOWN, S_DOWN,               // 0-5
            S_ATTACK, S_ATTACK, S_ATTACK, S_ATTACK, S_WALK, S_WALK,       // 6-11
            S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_IDLE, S_IDLE}; // 12-20 (15 landed, 20 entry)
    static final int[] MELEE_ACTION_BOX = {
            NONE, NONE, NONE, NONE, NONE, NONE, 0, 0, 0, NONE, NONE, NONE,
            NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE};
    static final int[] ENEMY_HIT_AT = {3};
    /** Damage per kind against the player's 400 HP (kind 6 only shoots). Reaction 0 for all. */
    static final int[] ENEMY_DAMAGE = {0, 15, 12, 15, 8, 8, 8, 12, 12, 15, 12, 8, 20};

    static short[][][] actorImageData = new short[KINDS][][], actorFrameData = new short[KINDS][][],
            actorData = new short[KINDS][][];
    static int[][][] frameIndices = new int[KINDS][][], collisionBoxes = new int[KINDS][][],
            anchorData = new int[KINDS][][];
    static int[][] groups = new int[KINDS][], actionMap = new int[KINDS][], imageIds = new int[KINDS][],
            soundIds = {}, effectIds = {};
    static int[] actorTypeMap = new int[KINDS];

    static void buildActorTables() {
        for (int k = 0; k < KINDS; k++) {
            int w = DURATIONS[2 * k], h = DURATIONS[2 * k + 1];
            short i = (short) k;
            actorTypeMap[k] = k;
            imageIds[k] = new int[]{k};
            if (k == 0) {
                actorImageData[k] = PLAYER_REGIONS;
                actorFrameData[k] = PLAYER_FRAMES;
                actorData[k] = PLAYER_SEQS;
                groups[k] = PLAYER_GROUPS;
                actionMap[k] = PLAYER_ACTION_BOX;
                collisionBoxes[k] = PLAYER_BOXES;
                anchorData[k] = PLAYER_HITS;
                frameIndices[k] = hitRows(PLAYER_SEQS, PLAYER_HIT_AT);
                continue;
            }
            actorImageData[k] = new short[][]{{0, 0, (short) w, (short) h}, {0, 0, 20, 6}, {0, 0, 50, 20}};
            actorFrameData[k] = new short[][]{
                    {i, 1, (short) (-w / 2), (short) -h},                                   // F_STAND
                    {i, 1, (short) (-w / 2), (short) -h, i, 2, (short) (w / 2), -32},        // F_STRIKE: weapon or gun
                    {i, 3, -25, -20}};                                                       // F_DOWN
            actorData[k] = ENEMY_SEQS;
            groups[k] = ENEMY_GROUPS;
            // The shooter (shotTypes 1) hurts only with its bullet, so it has no attack box.
            actionMap[k] = k == SHOOTER ? rep(NONE, ENEMY_ACTIONS) : MELEE_ACTION_BOX;
            collisionBoxes[k] = new int[][]{{w / 2 - 10, -45, 30, 35}};
            anchorData[k] = new int[][]{{ENEMY_DAMAGE[k], 0, 0}};
            frameIndices[k] = hitRows(ENEMY_SEQS, new int[][]{ENEMY_HIT_AT});
        }
    }

    /** frameIndices rows: hit id b at box b's positions, -1 elsewhere, 2 longer than any sequence. */
    static int[][] hitRows(short[][] seqs, int[][] hitAt) {
        int len = 0;
        for (short[] s : seqs) {
            len = Math.max(len, s.length + 2);
        }
        int[][] rows = new int[hitAt.length][];
        for (int b = 0; b < hitAt.length; b++) {
            rows[b] = rep(NONE, len);
            for (int p : hitAt[b]) {
                rows[b][p] = b;
            }
        }
        return rows;
    }

    static void writeActorImage(DataOutputStream o) throws IOException {
        t3s(o, actorImageData);
    }

    static void writeActorFrame(DataOutputStream o) throws IOException {
        t3s(o, actorFrameData);
    }

    static void writeActor(DataOutputStream o) throws IOException {
        t3s(o, actorData);
        t3i(o, frameIndices);
        t3i(o, collisionBoxes);
        t3i(o, anchorData);
        t2i(o, groups);
        t2i(o, actionMap);
        t1i(o, actorTypeMap);
        t2i(o, imageIds);
        t2i(o, soundIds);
        t2i(o, effectIds);
    }

    // ---------------------------------------------------------------- bullets (Bullet.loadData)
    // Only kind 1 is ever launched; row 0 stays empty.
    static final short[][][] partFrames = {{}, {{0, 0, 16, 8}}};
    static final short[][][] animFrames = {{}, {{1, 1, -8, -4}}};    // image B1
    static final short[][][] sequences = {{}, {{0, 0, 0}}};          // update picks positions 0, 1 and 2
    static final int[][] hitBoxes = {{}, {-8, -4, 16, 8}};
    static final int[][] frameInfo = {{}, {8, 0, 0, 0}};             // damage, landing style, effect, extra
    static final int[][] offsets = {{}, {20, -30}};                  // from the shooter: ahead, up (at its gun)

    static void writeBullet(DataOutputStream o) throws IOException {
        t3s(o, partFrames);
        t3s(o, animFrames);
        t3s(o, sequences);
        t2i(o, hitBoxes);
        t2i(o, frameInfo);
        t2i(o, offsets);
    }

    // ---------------------------------------------------------------- builds (BuildSprite.loadData)
    // Walls: kind 2 stops x at its box x; kinds 21 (player) and 22 (everyone) hold depth >= box
    // bottom for x <= box right edge. Only these three kinds are filled.
    static final int BUILD_KINDS = 23;
    static short[][][] buildFrames = new short[BUILD_KINDS][][], buildAnims = new short[BUILD_KINDS][][],
            buildSequences = new short[BUILD_KINDS][][];
    static int[][] buildHitBoxes = new int[BUILD_KINDS][];
    static final int[] buildCosts = {};
    /** World 3: a fence at the map's right end holds every actor at depth >= 210 on the whole map.
     *  Once a boss has entered, Enemy.entryMode stays 0 and every later entry ends at depth 200,
     *  which is outside world 3's ground (207..293): there such enemies could never change depth. */
    static final int[] FENCE = {1100, 0, 210, 22, 0, 1};
    /** [stage][stageIndex] = records {x, y, z, kind, unused, facing}. */
    static final int[][][] extraData = {
            {{}, {}, {500, 0, 225, 21, 0, 1}, {1136, 0, 290, 2, 0, 1}},  // map 2: back fence; map 3: a wall at its right end
            {{}, {}, {}, {}},
            {{}, {}, {}, {}},
            {FENCE, FENCE, FENCE, FENCE}};
    static final int[][][] shapes = {};
    /** Build images each world loads (BuildSprite.loadData); world 1 by stageIndex. */
    static final int[][][] BUILD_SETS = {
            {{13, 14, 15, 17, 21}}, {{4, 5, 6}, {7, 8}, {9, 10}, {11, 12}}, {{18, 19, 20}}, {{0, 1, 2, 3, 16, 22}}};

    static {
        build(2, 13, 16, 120, 0, -120);      // a post 120 tall at the front of the ground
        build(21, 21, 80, 60, -40, -60);
        build(22, 22, 80, 60, -40, -60);
        for (int k = 0; k < BUILD_KINDS; k++) {
            if (buildFrames[k] == null) {
                buildFrames[k] = new short[0][];
                buildAnims[k] = new short[0][];
                buildSequences[k] = new short[0][];
                buildHitBoxes[k] = new int[0];
            }
        }
    }

    /** One part of image img, w x h, drawn at (dx, dy) from the base point; the hit box covers it. */
    static void build(int kind, int img, int w, int h, int dx, int dy) {
        buildFrames[kind] = new short[][]{{0, 0, (short) w, (short) h}};
        buildAnims[kind] = new short[][]{{(short) img, 1, (short) dx, (short) dy}};
        buildSequences[kind] = new short[][]{{0}};
        buildHitBoxes[kind] = new int[]{dx, dy, w, h};
    }

    static void writeBuild(DataOutputStream o) throws IOException {
        t3s(o, buildFrames);
        t3s(o, buildAnims);
        t3s(o, buildSequences);
        t2i(o, buildHitBoxes);
        t1i(o, buildCosts);
        t3i(o, extraData);
        t3i(o, shapes);
    }

    // ---------------------------------------------------------------- traps (TrapData.loadTrapData)
    // No map places a trap and nothing reads these tables: all empty.
    static void writeTrap(DataOutputStream o) throws IOException {
        t3s(o, new short[0][][]);
        t3s(o, new short[0][][]);
        t3s(o, new short[0][][]);
        t2i(o, new int[0][]);
        t2i(o, new int[0][]);
        t1i(o, new int[0]);
        t2i(o, new int[0][]);
        t3i(o, new int[0][][]);
    }

    // ---------------------------------------------------------------- waves (Enemy.loadInfo)
    /** Enemy.count: shorts per record {kind, entry, wave mode, count, x, y, z, max HP, elite level, trigger x}. */
    static final int COUNT = 10;
    static final int ENTER_LEFT = 0, ENTER_RIGHT = 1, DROP_AT_X = 2, BOSS_AT_X = 3, STAND_AT_X = 4;
    static final int ONE_BY_ONE = 1, ENDLESS = 2;
    /** Kinds by stage: a plain soldier, a stronger fighter, an elite (its drops row falls as pickups). */
    static final int[] SOLDIER = {4, 5, 11, 11}, FIGHTER = {2, 7, 8, 10}, ELITE = {1, 3, 9, 2};
    /** Per world: ground band (GameMap pairs), map width (mid tiles); per map: the first camera split. */
    static final int[][] BAND = {{205, 287}, {144, 249}, {180, 308}, {207, 293}};
    static final int[] MAP_W = {1152, 1152, 896, 1152};
    static final int[] PATH_SPLIT = {300, 300, 300, 500, 300, 300, 300, 500, 300, 300, 300, 300, 300, 300, 300, 800};

    /** Records of map 4 * stage + index. A trigger of 600 starts once the camera is past the split at 300. */
    static short[][] waves(int stage, int index) {
        int n = SOLDIER[stage], f = FIGHTER[stage], e = ELITE[stage];
        switch (index) {
            case 0: return recs(new int[][]{     // stage opening: the first soldier starts the stage talk
                    {n, ENTER_RIGHT, ONE_BY_ONE, 2, 0, 0, 230, 40, -1, 0},
                    {SHOOTER, STAND_AT_X, ONE_BY_ONE, 1, 200, 0, 245, 30, -1, 0},
                    {f, ENTER_LEFT, ONE_BY_ONE, 1, 0, 0, 235, 60, -1, 600},
                    {e, ENTER_RIGHT, ONE_BY_ONE, 1, 0, 0, 225, 120, 0, 600}});
            case 1: return recs(new int[][]{
                    {n, ENTER_RIGHT, ONE_BY_ONE, 2, 0, 0, 235, 40, -1, 0},
                    {SHOOTER, ENTER_LEFT, ONE_BY_ONE, 1, 0, 0, 245, 30, -1, 600},
                    {f, ENTER_RIGHT, ONE_BY_ONE, 1, 0, 0, 225, 60, -1, 600}});
            case 2: return recs(new int[][]{
                    {f, ENTER_RIGHT, ONE_BY_ONE, 1, 0, 0, 230, 60, -1, 0},
                    {n, STAND_AT_X, ONE_BY_ONE, 2, 500, 0, 240, 40, -1, 600},
                    {e, ENTER_RIGHT, ONE_BY_ONE, 1, 0, 0, 235, 120, 0, 600}});
            default: return recs(new int[][]{    // boss map: the boss (the only elite) and two guards, no endless wave
                    {BOSS, BOSS_AT_X, ONE_BY_ONE, 1, 300, 0, 0, 240 + 40 * stage, 0, 0},
                    {n, ENTER_RIGHT, ONE_BY_ONE, 2, 0, 0, 240, 40, -1, 0}});
        }
    }

    static void writeEnemyInfo(DataOutputStream skip, DataOutputStream data) throws IOException {
        int[] at = new int[16];
        for (int map = 0; map < 16; map++) {
            short[][] recs = waves(map / 4, map % 4);
            at[map] = data.size();
            data.writeInt(recs.length * COUNT);
            for (short[] r : recs) {
                for (short v : r) {
                    data.writeShort(v);
                }
            }
        }
        skip.writeInt(COUNT);
        t1i(skip, at);
    }

    // ---------------------------------------------------------------- texts
    /** TIP_INFO, one per stage; only entry 0 is shown (typed on the loading screen before map 0). */
    static final String[] TIPS = {
            "边关告急，辽兵四处劫掠。杨将军奉命出征，一路杀到敌营，还百姓一方太平。按5键攻击，按0键跳跃，连按两次4或6键可以跑动。",
            "山寺里的恶僧勾结辽兵。怒气在100以上时，按7、9、*键可以放出绝招。",
            "关口守卫森严，远处的士兵会放暗器，靠近了再打。血少时按1键用道具加血。",
            "辽军大营就在眼前，打败敌将便可凯旋。升级以后#键可以查看背包。"};
    /** otherStrData: 0 read and dropped, 1 key help, 2 about. */
    static final String[] OTHER = {
            "",
            "2键/8键：上下移动\n4键/6键：左右移动\n连按两次4或6键：跑动\n5键：攻击、确定\n连按5键：连招\n"
                    + "跑动中按5键：跑动攻击\n0键：跳跃\n跳起后按5键：跳跃攻击\n"
                    + "1键：用道具加血\n3键：用道具加怒气\n7、9、*键：绝招\n绝招需怒气100以上\n#键：打开背包\n"
                    + "走到商人身边按5键：买道具\n左软键：菜单、确定\n右软键：返回",
            "关于信息\n运行商：示例工作室\n客户电话：000-00000000\n邮箱地址：support@mail.example"};
    /** Startup.dialogs: 2*stage opens the stage, 2*stage+1 is its boss-map talk. '\f' splits segments;
     *  each starts with its portrait, 00 the hero on the left, 01-05 others on the right. */
    static final String[] DIALOGS = {
            "01杨将军，辽兵又来犯境了！\f00百姓受苦，我岂能坐视不管。\f01贼兵就在前面村口。\f00好，随我杀过去！",
            "03哪里来的小将，敢坏我的好事？\f00杨家枪在此，还不快快退去！\f03口气不小，先过我这一关！",
            "02将军，山寺里藏着一伙恶僧。\f00他们勾结辽兵，劫掠商旅。\f00今日便为百姓除害！",
            "04你一路打到这里，倒有些本事。\f00放下兵器，可饶你不死。\f04休想！看招！",
            "01前面就是关口，守关的贼将十分凶悍。\f00大家小心，跟紧我。",
            "05此关由我镇守，谁也别想过去！\f00那就手底下见真章吧。",
            "02辽军主力就在城外大营。\f00打退他们，边关才能安宁。\f02将军保重！",
            "03杨延昭，今日便是你的死期！\f00为了大宋百姓，我绝不后退！\f03好，那就决一死战！"};

    /** Writes each text with writeUTF to dataPath and its start offset (size()) to skipPath as T1i. */
    static void writeTexts(String dataPath, String skipPath, String[] texts) throws IOException {
        int[] at = new int[texts.length];
        write(dataPath, o -> {
            for (int i = 0; i < texts.length; i++) {
                at[i] = o.size();
                o.writeUTF(texts[i]);
            }
        });
        write(skipPath, o -> t1i(o, at));
    }

    static void writeDialogs(DataOutputStream o) throws IOException {
        o.writeInt(DIALOGS.length);
        for (String d : DIALOGS) {
            o.writeUTF(d);
        }
    }

    // ---------------------------------------------------------------- images
    // One plain opaque colour per folder; where images of one folder are drawn over each other,
    // the drawn-over parts take a role colour: MARK cursors/fills, PICK selected rows, TEXT digits
    // and labels, RED bars, DARK/LIGHT a shade of the folder's own colour.
    static final int MARK = 0xFFD54A, PICK = 0xE69138, TEXT = 0xE8E8E8, RED = 0xCC3333;
    static final int MENU = 0x3D6E9E, MENU_LIGHT = 0x6A98C8, MENU_DARK = 0x27435F, MENU_TITLE = 0x8E6FB5,
            CLOUD = 0xB7CCE0, PROMPT = 0x7A5C99, PROMPT_LIGHT = 0xA78BC4, INTRO = 0x5E8C4A, INTRO_LIGHT = 0x8DB56F,
            CURTAIN = 0x8C3B3B, BUTTON = 0x8A8A8A, LOAD = 0x607080, LOAD_FILL = 0x6AA84F, HUD = 0x7A5A40,
            HUD_LIGHT = 0xA07E5C, EXP = 0x4FA3CC, SHOP = 0x4F7F7F, SHOP_LIGHT = 0x74A6A6, SHOP_DARK = 0x355959,
            DIALOG = 0x5A4A7A, GMENU = 0x4A5A78, GMENU_LIGHT = 0x7384A6, GMENU_DARK = 0x2F3A4F, SKIN = 0xC8965A,
            SCENE = 0x6B8E4E, LOCK = 0x8A8A8A, ROLE = 0x7F5F8F, ROLE_LIGHT = 0xA585B5, ROLE_DARK = 0x5A4066,
            SKY = 0x9FC5E8, HILLS = 0x6E9E5A, EARTH = 0xA88B5E, BUILD = 0x8B5A2B, BULLET = 0xFF7F00, NPC = 0x3FA0A0,
            HERO = 0x3C78D8, FOE = 0xCC4125, LOGO = 0xC0504D;
    /** {path ("[a-b]" expands to a..b), width, height, colour}: the sizes the draw code implies. */
    static final Object[][] IMAGES = {
            {"/logo.png", 120, 60, LOGO}, {"/Num.png", 70, 10, TEXT}, {"/forward.png", 178, 55, MARK},
            {"/kill", 120, 40, RED},
            {"/mainmenu/M0.png", 16, 16, MARK}, {"/mainmenu/M1.png", 70, 180, MENU_LIGHT},
            {"/mainmenu/M2.png", 70, 180, PICK}, {"/mainmenu/M3.png", 70, 150, MENU_LIGHT},
            {"/mainmenu/M4.png", 70, 150, PICK}, {"/mainmenu/M5.png", 180, 30, MENU_LIGHT},
            {"/mainmenu/M6.png", 120, 30, MENU_TITLE}, {"/mainmenu/M7.png", 8, 8, MENU},
            {"/mainmenu/M8.png", 120, 16, MENU_TITLE}, {"/mainmenu/M9.png", 180, 160, MENU},
            {"/mainmenu/M10.png", 124, 10, MENU_DARK}, {"/mainmenu/M11.png", 124, 10, MARK},
            {"/mainmenu/M12.png", 6, 140, MENU_DARK}, {"/mainmenu/M13.png", 10, 10, MARK},
            {"/mainmenu/M14.png", 32, 16, CLOUD}, {"/mainmenu/M15.png", 160, 40, MENU_LIGHT},
            {"/mainmenu/M16.png", 200, 60, MENU_TITLE}, {"/mainmenu/M17.png", 240, 91, MENU},
            {"/mainmenu/M18.png", 240, 320, MENU}, {"/mainmenu/M19.png", 240, 40, MENU_TITLE},
            {"/mainmenu/M20.png", 160, 20, MENU_TITLE},
            {"/other/0.png", 64, 90, PROMPT}, {"/other/1.png", 100, 40, PROMPT_LIGHT}, {"/other/2.png", 52, 12, PICK},
            {"/other/3.png", 16, 16, MARK}, {"/other/4.png", 186, 206, PROMPT},
            {"/intro/0.png", 240, 320, INTRO}, {"/intro/1.png", 120, 20, MARK}, {"/intro/2.png", 200, 100, INTRO_LIGHT},
            {"/intro/3.png", 240, 160, CURTAIN},
            {"/button/0.png", 148, 46, BUTTON}, {"/button/1.png", 8, 8, BUTTON},
            {"/load/L0.png", 180, 10, LOAD}, {"/load/L1.png", 180, 10, LOAD_FILL}, {"/load/L2.png", 200, 60, LOAD},
            {"/statebar/S0.png", 240, 32, HUD}, {"/statebar/S1.png", 70, 8, TEXT}, {"/statebar/S2.png", 100, 14, MARK},
            {"/statebar/S3.png", 40, 14, MARK}, {"/statebar/S4.png", 8, 8, HUD}, {"/statebar/S5.png", 60, 10, RED},
            {"/statebar/S6.png", 8, 8, HUD}, {"/statebar/S7.png", 100, 14, PICK}, {"/statebar/S8.png", 40, 14, PICK},
            {"/statebar/S9.png", 138, 4, EXP}, {"/statebar/S10.png", 240, 12, HUD}, {"/statebar/S11.png", 8, 8, HUD},
            {"/statebar/S12.png", 44, 21, HUD_LIGHT}, {"/statebar/S13.png", 94, 56, HUD},
            {"/shop/S0.png", 200, 200, SHOP}, {"/shop/S1.png", 142, 110, SHOP_LIGHT}, {"/shop/S2.png", 31, 29, MARK},
            {"/shop/S3.png", 200, 200, SHOP}, {"/shop/S4.png", 150, 118, SHOP_DARK}, {"/shop/S5.png", 60, 7, TEXT},
            {"/shop/S6.png", 160, 30, SHOP_DARK}, {"/shop/S7.png", 8, 8, SHOP}, {"/shop/S8.png", 70, 10, TEXT},
            {"/dialog/D0.png", 240, 62, DIALOG},
            {"/gamemenu/G0.png", 80, 100, TEXT}, {"/gamemenu/G1.png", 80, 100, MARK}, {"/gamemenu/G2.png", 150, 170, GMENU},
            {"/gamemenu/G3.png", 132, 26, PICK}, {"/gamemenu/G4.png", 132, 26, GMENU_LIGHT},
            {"/gamemenu/G5.png", 240, 320, GMENU_DARK}, {"/gamemenu/G6.png", 162, 90, GMENU},
            {"/head/H[0-11].png", 40, 32, SKIN}, {"/head/BagH[0-5].png", 48, 62, SKIN},
            {"/name/name.png", 52, 157, TEXT},
            {"/scene/S0.png", 226, 208, SCENE}, {"/scene/S1.png", 103, 84, LOCK}, {"/scene/S2.png", 103, 84, MARK},
            {"/role/R[0-2].png", 70, 80, ROLE}, {"/role/R[3-4].png", 80, 90, ROLE_LIGHT}, {"/role/R5.png", 7, 11, MARK},
            {"/role/R6.png", 36, 82, ROLE_LIGHT}, {"/role/R7.png", 32, 60, RED}, {"/role/R8.png", 200, 200, ROLE_DARK},
            {"/role/R[9-11].png", 60, 8, TEXT},
            // map: back layers, mid tiles (their widths make the map 1152 or 896 wide), grounds
            {"/map/6x6.png", 240, 160, SKY}, {"/map/6x1.png", 240, 160, SKY}, {"/map/5x0.png", 240, 160, SKY},
            {"/map/0x0.png", 128, 120, HILLS}, {"/map/6x2.png", 576, 120, HILLS}, {"/map/6x4.png", 576, 120, HILLS},
            {"/map/0x2.png", 240, 135, EARTH}, {"/map/5x4.png", 240, 135, EARTH}, {"/map/5x3.png", 240, 135, EARTH},
            {"/map/6x3.png", 240, 135, EARTH}, {"/map/6x0.png", 240, 135, EARTH},
            {"/build/[0-12].png", 16, 16, BUILD}, {"/build/13.png", 16, 120, BUILD}, {"/build/14.png", 80, 60, BUILD},
            {"/build/15.png", 40, 185, BUILD}, {"/build/[16-19].png", 16, 16, BUILD}, {"/build/20.png", 40, 126, BUILD},
            {"/build/[21-22].png", 80, 60, BUILD},
            {"/bullet/B0.png", 8, 8, BULLET}, {"/bullet/B1.png", 16, 8, BULLET}, {"/bullet/B[2-5].png", 8, 8, BULLET},
            {"/npc/N0.png", 44, 59, NPC}, {"/npc/N1.png", 79, 49, NPC}, {"/npc/N2.png", 29, 33, NPC},
            {"/npc/N3.png", 39, 47, NPC},
            {"/actor/A0.png", ACTOR_W, ACTOR_H, HERO}, {"/actor/A[1-12].png", ACTOR_W, ACTOR_H, FOE}};

    static final Map<String, int[]> imageSize = new HashMap<>();

    static void writeImages() throws IOException {
        for (Object[] row : IMAGES) {
            int w = (Integer) row[1], h = (Integer) row[2], c = (Integer) row[3];
            for (String path : expand((String) row[0])) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int[] px = new int[w * h];
                Arrays.fill(px, c);
                img.setRGB(0, 0, w, h, px, 0, w);
                File f = file(path);
                check(ImageIO.write(img, "png", f), "no PNG writer");
            }
        }
    }

    static List<String> expand(String path) {
        List<String> out = new ArrayList<>();
        int a = path.indexOf('['), b = path.indexOf(']');
        if (a < 0) {
            out.add(path);
            return out;
        }
        String[] range = path.substring(a + 1, b).split("-");
        for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); i++) {
            out.add(path.substring(0, a) + i + path.substring(b + 1));
        }
        return out;
    }

    // ---------------------------------------------------------------- music
    /** /music/0.mid: eight bars of a plain pentatonic tune, one note per beat (0 = rest), 100 bpm, flute. */
    static final int[] TUNE = {64, 67, 69, 67, 64, 62, 60, 62, 64, 67, 69, 72, 69, 67, 64, 0,
            67, 69, 72, 69, 67, 64, 62, 64, 60, 62, 64, 67, 62, 64, 60, 0};

    static void writeMusic() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 96);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[]{0x09, 0x27, (byte) 0xC0}, 3), 0)); // 600000 us a beat
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 73, 0), 0));
        for (int i = 0; i < TUNE.length; i++) {
            if (TUNE[i] > 0) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, TUNE[i], 90), i * 96L));
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, TUNE[i], 0), i * 96L + 90));
            }
        }
        MidiSystem.write(seq, 0, file("/music/0.mid"));
    }

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        check("升".equals("\u5347"), "source not read as UTF-8: run java -Dfile.encoding=UTF-8 tools/ResGen.java");
        System.setProperty("java.awt.headless", "true");
        buildActorTables();
        for (Object[] row : IMAGES) {
            for (String p : expand((String) row[0])) {
                check(imageSize.put(p, new int[]{(Integer) row[1], (Integer) row[2]}) == null, "image listed twice: " + p);
            }
        }
        validate();

        write("/res/data/actorImage", ResGen::writeActorImage);
        write("/res/data/actorframe", ResGen::writeActorFrame);
        write("/res/data/actor", ResGen::writeActor);
        write("/res/data/bullet", ResGen::writeBullet);
        write("/res/data/build", ResGen::writeBuild);
        write("/res/data/trap", ResGen::writeTrap);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        write("/res/data/enemyInfoSkip", o -> writeEnemyInfo(o, new DataOutputStream(info)));
        write("/res/data/enemyInfo", o -> o.write(info.toByteArray()));
        writeTexts("/res/data/TIP_INFO", "/res/data/TIP_INFO_SKIP", TIPS);
        writeTexts("/res/data/otherStrData", "/res/data/otherStrSkip", OTHER);
        write("/res/data/dialog", ResGen::writeDialogs);
        writeImages();
        writeMusic();

        readBack();
        System.out.println("ResGen: wrote " + imageSize.size() + " images, 13 data files and /music/0.mid under " + ROOT);
    }

    // ---------------------------------------------------------------- cross-reference checks
    static void validate() {
        for (int k = 0; k < KINDS; k++) {
            int type = actorTypeMap[k], actions = k == 0 ? PLAYER_ACTIONS : ENEMY_ACTIONS;
            String at = "kind " + k;
            check(groups[k].length == actions && actionMap[k].length == actions, at + ": groups/actionMap length");
            for (short[] frame : actorFrameData[type]) {
                check(frame.length > 0 && frame.length % 4 == 0, at + ": frame parts");
                for (int p = 0; p < frame.length; p += 4) {
                    int img = Math.abs(frame[p]), r = Math.abs(frame[p + 1]);
                    check(contains(imageIds[0], img) || contains(imageIds[k], img), at + ": image " + img + " not loaded");
                    check(r >= 1 && r <= actorImageData[type].length, at + ": region " + r);
                    inside(actorImageData[type][r - 1], "/actor/A" + img + ".png");
                }
            }
            for (int a = 0; a < actions; a++) {
                int s = groups[k][a], box = actionMap[k][a];
                check(s >= 0 && s < actorData[k].length && actorData[k][s].length > 0, at + " action " + a + ": sequence");
                for (short f : actorData[k][s]) {
                    check(f >= 0 && f < actorFrameData[type].length, at + ": frame " + f);
                }
                if (box >= 0) {
                    check(box < collisionBoxes[k].length && collisionBoxes[k][box].length >= 4, at + ": box " + box);
                    check(frameIndices[k][box].length > actorData[k][s].length, at + ": frameIndices row short");
                    check(k == 0 || a < HURT || a > GETUP, at + ": actions 3-5 must have no box");
                }
            }
            for (int[] row : frameIndices[k]) {
                for (int hit : row) {
                    check(hit < anchorData[k].length, at + ": hit id " + hit);
                }
            }
            for (int[] hit : anchorData[k]) {
                check(hit.length >= 3, at + ": anchor row");
                // player -> enemy reactions Enemy.update handles safely; enemy -> player landing styles
                check(k == 0 ? contains(new int[]{0, 1, 2, 3, 5, 6}, hit[1]) : hit[1] >= 0 && hit[1] <= 4, at + ": reaction");
            }
            for (int id : imageIds[k]) {
                check(id >= 0 && imageSize.containsKey("/actor/A" + id + ".png"), at + ": image id " + id);
            }
        }
        check(actorData[0][PLAYER_GROUPS[DEATH]].length >= 12 && actorData[0][PLAYER_GROUPS[SWEEP]].length >= 3,
                "player death >= 12, sweep >= 3");

        check(sequences[1][0].length >= 3 && hitBoxes[1].length >= 4 && frameInfo[1].length >= 4
                && offsets[1].length >= 2 && frameInfo[1][1] >= 0 && frameInfo[1][1] <= 4, "bullet kind 1");
        for (short[] frame : animFrames[1]) {
            check(frame[0] >= 0 && frame[0] < 6 && Math.abs(frame[1]) <= partFrames[1].length, "bullet part");
            inside(partFrames[1][Math.abs(frame[1]) - 1], "/bullet/B" + frame[0] + ".png");
        }

        check(extraData.length == 4, "extraData 4 x 4");
        for (int s = 0; s < 4; s++) {
            check(extraData[s].length == 4, "extraData 4 x 4");
            for (int i = 0; i < 4; i++) {
                int[] r = extraData[s][i];
                check(r.length % 6 == 0, "build record length");
                for (int j = 0; j < r.length; j += 6) {
                    int kind = r[j + 3];
                    check(kind == 2 || kind == 21 || kind == 22, "build kind " + kind);
                    check(kind != 2 || i == 3, "a kind-2 wall only on a boss map (it would stand before the exit)");
                    // The stage-clear walk-off heads for the screen centre (camX + 120, the band's middle depth)
                    // and arrives within 10: no wall may hold the player short of it at the map's end.
                    check(i != 3 || (kind == 2 ? r[j] - 20 > MAP_W[s] - 240 + 120 + 10
                            : r[j + 2] <= (BAND[s][0] + BAND[s][1]) / 2 + 10), "a wall traps the walk-off");
                    check(kind == 2 || (r[j + 2] > BAND[s][0] && r[j + 2] <= BAND[s][1] - 40), "a fence leaves the ground open");
                    check(buildSequences[kind].length > 0 && buildSequences[kind][0].length > 0
                            && buildHitBoxes[kind].length >= 4, "build kind " + kind + " incomplete");
                    int img = buildAnims[kind][0][0];
                    check(contains(BUILD_SETS[s][s == 1 ? i : 0], img), "build image " + img + " not loaded in stage " + s);
                    inside(buildFrames[kind][0], "/build/" + img + ".png");
                }
            }
        }

        for (int map = 0; map < 16; map++) {
            int world = map / 4;
            boolean boss = map % 4 == 3;
            int elites = 0, talkers = 0;
            for (short[] r : waves(world, map % 4)) {
                String at = "map " + map + " record " + Arrays.toString(r);
                check(r.length == COUNT && r[0] >= 1 && r[0] < KINDS, at + ": kind");
                check(r[2] == ONE_BY_ONE || (r[2] == ENDLESS && boss), at + ": wave mode");
                check(r[1] >= ENTER_LEFT && r[1] <= STAND_AT_X && r[3] >= 1 && r[7] > 0, at + ": entry/count/HP");
                // entry 2 drops from y -200; once Enemy.entryMode is 0 (after any boss) it never lands
                check(r[1] != DROP_AT_X, at + ": entry 2 floats for ever after the first boss");
                check(r[1] == BOSS_AT_X || (r[6] >= BAND[world][0] && r[6] <= BAND[world][1]), at + ": z off the ground");
                check(r[9] == 0 || (r[9] - 240 >= PATH_SPLIT[map] && r[9] <= MAP_W[world]), at + ": trigger x");
                check((r[1] == BOSS_AT_X) == (boss && r[0] == BOSS), at + ": the boss enters in mode 3 on boss maps only");
                elites += r[8] >= 0 ? 1 : 0;
                talkers += r[8] < 0 && r[9] == 0 ? 1 : 0;
            }
            // a boss map is cleared by the first elite death, so its boss is the only elite
            check(!boss || elites == 1, "map " + map + ": one elite, the boss");
            check(map % 4 != 0 || talkers > 0, "map " + map + ": a plain enemy at the start opens the stage talk");
        }

        check(TIPS.length == 4 && !TIPS[0].isEmpty() && TIPS[0].length() < 150, "tips");
        check(OTHER.length >= 3 && OTHER[1].indexOf('\n') > 0, "help has several lines");
        check(DIALOGS.length == 8, "8 dialogs");
        for (String d : DIALOGS) {
            for (String seg : d.split("\f", -1)) {
                check(seg.length() >= 4 && seg.charAt(0) == '0' && seg.charAt(1) >= '0' && seg.charAt(1) <= '5'
                        && seg.length() <= 42, "dialog segment: " + seg);
            }
        }
    }

    static void inside(short[] region, String image) {
        int[] wh = imageSize.get(image);
        check(wh != null, "no image " + image);
        check(region[0] >= 0 && region[1] >= 0 && region[0] + region[2] <= wh[0] && region[1] + region[3] <= wh[1],
                "region " + Arrays.toString(region) + " outside " + image);
    }

    // ---------------------------------------------------------------- read back to exact EOF
    static void readBack() throws Exception {
        expect("/res/data/actorImage", "s3", (Object) actorImageData);
        expect("/res/data/actorframe", "s3", (Object) actorFrameData);
        expect("/res/data/actor", "s3 i3 i3 i3 i2 i2 i1 i2 i2 i2", actorData, frameIndices, collisionBoxes, anchorData,
                groups, actionMap, actorTypeMap, imageIds, soundIds, effectIds);
        expect("/res/data/bullet", "s3 s3 s3 i2 i2 i2", partFrames, animFrames, sequences, hitBoxes, frameInfo, offsets);
        expect("/res/data/build", "s3 s3 s3 i2 i1 i3 i3", buildFrames, buildAnims, buildSequences, buildHitBoxes,
                buildCosts, extraData, shapes);
        expect("/res/data/trap", "s3 s3 s3 i2 i2 i1 i2 i3", new short[0][][], new short[0][][], new short[0][][],
                new int[0][], new int[0][], new int[0], new int[0][], new int[0][][]);
        try (DataInputStream in = open("/res/data/enemyInfoSkip")) {
            check(in.readInt() == COUNT, "Enemy.count");
            int[] at = (int[]) table(in, "i1");
            check(in.read() == -1 && at.length == 16, "enemyInfoSkip: exact end");
            for (int map = 0; map < 16; map++) {
                try (DataInputStream d = open("/res/data/enemyInfo")) {
                    check(d.skip(at[map]) == at[map], "enemyInfo skip");
                    short[] got = (short[]) table(d, "s1");
                    List<Short> want = new ArrayList<>();
                    for (short[] r : waves(map / 4, map % 4)) {
                        for (short v : r) {
                            want.add(v);
                        }
                    }
                    check(got.length == want.size(), "enemyInfo block " + map);
                    for (int i = 0; i < got.length; i++) {
                        check(got[i] == want.get(i), "enemyInfo block " + map);
                    }
                    check(map < 15 ? at[map] + 4 + 2 * got.length == at[map + 1] : d.read() == -1, "enemyInfo: exact end");
                }
            }
        }
        expectTexts("/res/data/TIP_INFO", "/res/data/TIP_INFO_SKIP", TIPS);
        expectTexts("/res/data/otherStrData", "/res/data/otherStrSkip", OTHER);
        try (DataInputStream in = open("/res/data/dialog")) {
            check(in.readInt() == DIALOGS.length, "dialog count");
            for (String d : DIALOGS) {
                check(in.readUTF().equals(d), "dialog text");
            }
            check(in.read() == -1, "dialog: exact end");
        }
        for (String p : imageSize.keySet()) {
            BufferedImage img = ImageIO.read(file(p));
            check(img != null && img.getWidth() == imageSize.get(p)[0] && img.getHeight() == imageSize.get(p)[1], p);
        }
        check(MidiSystem.getSequence(file("/music/0.mid")).getTracks().length == 1, "music");
    }

    static void expect(String path, String layout, Object... tables) throws IOException {
        String[] codes = layout.split(" ");
        try (DataInputStream in = open(path)) {
            for (int i = 0; i < codes.length; i++) {
                check(Arrays.deepEquals(new Object[]{table(in, codes[i])}, new Object[]{tables[i]}), path + " table " + i);
            }
            check(in.read() == -1, path + ": bytes left after the last table");
        }
    }

    static void expectTexts(String dataPath, String skipPath, String[] texts) throws IOException {
        int[] at;
        try (DataInputStream in = open(skipPath)) {
            at = (int[]) table(in, "i1");
            check(in.read() == -1 && at.length == texts.length, skipPath + ": exact end");
        }
        for (int i = 0; i < texts.length; i++) {
            try (DataInputStream in = open(dataPath)) {
                check(in.skip(at[i]) == at[i] && in.readUTF().equals(texts[i]), dataPath + " entry " + i);
                check(i < texts.length - 1 || in.read() == -1, dataPath + ": exact end");
            }
        }
    }

    /** Reads one table: "s3" = T3s, "i2" = T2i, and so on (the loaders' nesting of counts). */
    static Object table(DataInputStream in, String code) throws IOException {
        int n = in.readInt(), depth = code.charAt(1) - '0';
        boolean shorts = code.charAt(0) == 's';
        if (depth == 1) {
            short[] s = new short[shorts ? n : 0];
            int[] v = new int[shorts ? 0 : n];
            for (int i = 0; i < n; i++) {
                if (shorts) {
                    s[i] = in.readShort();
                } else {
                    v[i] = in.readInt();
                }
            }
            return shorts ? s : v;
        }
        Object[] rows = depth == 2 ? (shorts ? new short[n][] : new int[n][]) : (shorts ? new short[n][][] : new int[n][][]);
        for (int i = 0; i < n; i++) {
            rows[i] = table(in, code.charAt(0) + "" + (depth - 1));
        }
        return rows;
    }

    // ---------------------------------------------------------------- plumbing
    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    static void write(String path, Body body) throws IOException {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file(path)))) {
            body.write(o);
        }
    }

    static File file(String path) {
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        return f;
    }

    static DataInputStream open(String path) throws IOException {
        return new DataInputStream(new FileInputStream(file(path)));
    }

    static void t3s(DataOutputStream o, short[][][] t) throws IOException {
        o.writeInt(t.length);
        for (short[][] rows : t) {
            o.writeInt(rows.length);
            for (short[] row : rows) {
                o.writeInt(row.length);
                for (short v : row) {
                    o.writeShort(v);
                }
            }
        }
    }

    static void t3i(DataOutputStream o, int[][][] t) throws IOException {
        o.writeInt(t.length);
        for (int[][] rows : t) {
            t2i(o, rows);
        }
    }

    static void t2i(DataOutputStream o, int[][] t) throws IOException {
        o.writeInt(t.length);
        for (int[] row : t) {
            t1i(o, row);
        }
    }

    static void t1i(DataOutputStream o, int[] t) throws IOException {
        o.writeInt(t.length);
        for (int v : t) {
            o.writeInt(v);
        }
    }

    static short[] rep(short v, int n) {
        short[] a = new short[n];
        Arrays.fill(a, v);
        return a;
    }

    static int[] rep(int v, int n) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    static short[][] recs(int[][] rows) {
        short[][] out = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = new short[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                out[i][j] = (short) rows[i][j];
            }
        }
        return out;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("ResGen check failed: " + what);
        }
    }
}
