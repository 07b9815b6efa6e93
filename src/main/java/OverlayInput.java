/*
 * Persists the ranking and a saved game between runs through MIDP record stores. The save methods
 * turn GameState statics and player values into ints and UTF strings with a DataOutputStream and
 * pass the bytes to writeRecord. The load methods get the bytes from readRecord and read the same
 * fields back in the same order. Loads assign to GameState only once the whole record has been
 * read, so a missing or short record keeps the current values. Errors are printed and swallowed,
 * and only loadGame tells its caller whether anything was applied.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The ranking and the saved game, each one record in its own RecordStore. The instance part is
 * an input/paint hook that does nothing.
 */
public class OverlayInput {
    private static final String RANK_STORE = "rank";
    private static final String SAVE_STORE = "save";

    public OverlayInput(GameState g) {
    }

    void onKeyPressed(int keyCode) {
    }

    void paint(Graphics g) {
    }

    /** rankCount, the names, then the 10 rankScoreArr ints. Without a store the defaults stay. */
    static void loadRanking() {
        // Null covers both a store that does not exist and an empty one, so the ranking defaults
        // stay.
        byte[] data = readRecord(RANK_STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A count of 0 or less leaves names null, which matches saveRanking writing no names
            // for a rankCount of 0.
            int count = in.readInt();
            String[] names = null;
            if (count > 0) {
                names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = in.readUTF();
                }
            }
            // The number of scores comes from the current array and not from the record. A record
            // with fewer ints throws here and keeps the old ranking.
            int[] scores = new int[GameState.rankScoreArr.length];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = in.readInt();
            }
            // These assignments run only after every read has succeeded, so a damaged record
            // changes nothing.
            GameState.rankNameArr = names;
            GameState.rankScoreArr = scores;
            GameState.rankCount = count;
        } catch (Exception e) {
            System.out.println("load ranking error = " + e);
        }
    }

    static void saveRanking() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Writes in the order loadRanking reads: the count, then rankCount names, then every
            // score.
            out.writeInt(GameState.rankCount);
            for (int i = 0; i < GameState.rankCount; i++) {
                out.writeUTF(GameState.rankNameArr[i]);
            }
            for (int i = 0; i < GameState.rankScoreArr.length; i++) {
                out.writeInt(GameState.rankScoreArr[i]);
            }
            writeRecord(RANK_STORE, bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("save ranking error = " + e);
        }
    }

    /**
     * The map (stage, stageIndex), lives, and the player values the new-game block in
     * GameState.initScene(4) sets, plus the attack bonus that level-ups raise.
     */
    static void saveGame() {
        try {
            PlayerCharacter p = GameState.player;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Writes seventeen ints, three game values and then fourteen player values; loadGame
            // reads them back by position, so both lists must change together.
            out.writeInt(GameState.stage);
            out.writeInt(GameState.stageIndex);
            out.writeInt(GameState.lives);
            out.writeInt(p.getMaxHealth());
            out.writeInt(p.getHealth());
            out.writeInt(p.getMaxMana());
            out.writeInt(p.getMana());
            out.writeInt(p.experienceThreshold);
            out.writeInt(p.experience);
            out.writeInt(p.getMaxAttack());
            out.writeInt(p.getAttack());
            out.writeInt(p.getMaxDefense());
            out.writeInt(p.getDefense());
            out.writeInt(p.getGold());
            out.writeInt(p.stageKills);
            out.writeInt(p.upgradeCount);
            out.writeInt(p.level);
            writeRecord(SAVE_STORE, bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("save game error = " + e);
        }
    }

    /** True only when a save was read; the values are applied only then. */
    static boolean loadGame() {
        byte[] data = readRecord(SAVE_STORE);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int stage = in.readInt();
            int stageIndex = in.readInt();
            int lives = in.readInt();
            // Reads the fourteen player values in the order saveGame wrote them; for example, v[0]
            // is max health and v[13] is the level.
            int[] v = new int[14];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readInt();
            }
            // Nothing is assigned until all 17 ints are read, so a truncated save returns false
            // and leaves the game as it was.
            PlayerCharacter p = GameState.player;
            GameState.stage = stage;
            GameState.stageIndex = stageIndex;
            GameState.lives = lives;
            // Each maximum before its value, since the setters cap at it.
            p.setMaxHealth(v[0]);
            p.setHealth(v[1]);
            p.setMaxMana(v[2]);
            p.setMana(v[3]);
            p.experienceThreshold = v[4];
            p.experience = v[5];
            p.setMaxAttack(v[6]);
            p.setAttack(v[7]);
            p.setMaxDefense(v[8]);
            p.setDefense(v[9]);
            p.setGold(v[10]);
            p.stageKills = v[11];
            p.upgradeCount = v[12];
            p.level = v[13];
            return true;
        } catch (Exception e) {
            System.out.println("load game error = " + e);
            return false;
        }
    }

    /** The first record of the store, or null when there is none. */
    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            // Opens the store without creating it, so a store that was never written throws here
            // and the method ends with null.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                // Record ids start at 1, so this is the first record; the finally block still
                // closes the store after this return.
                return rs.getRecord(1);
            }
        } catch (Exception e) {
            System.out.println("no record store " + name + ": " + e);
        } finally {
            // rs is still null when the open failed, and closeStore skips it then.
            closeStore(rs);
        }
        return null;
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        // Creates the store on first use; the record is added once and overwritten in place
        // afterwards, so these writes keep a single record.
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closes the store whether the write succeeds or throws; an exception still reaches
            // the caller's catch.
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                System.out.println("close record store error = " + e);
            }
        }
    }
}
