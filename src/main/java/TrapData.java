/*
 * Holds eight static lookup tables read from the /res/data/trap resource, and gives each trap
 * instance a state on top of Sprite's fields. loadTrapData must run before the tables are used. It
 * reads them in a fixed order, with each array level preceded by its length. A new instance is
 * free (state -1) and has no hit box until other code changes its state.
 */
import java.io.DataInputStream;

// Trap tables loaded from the /res/data/trap resource.
public final class TrapData extends Sprite {
    /**
     * Three-level arrays of 16-bit values, the first three tables in the file. Every table stays
     * null until loadTrapData reads it.
     */
    private static short[][][] trapGrids = null;
    private static short[][][] trapGridsB = null;
    private static short[][][] trapGridsC = null;
    private static int[][] trapTableA = null;
    private static int[][] trapTableB = null;
    /**
     * The only one-level table, read sixth.
     */
    private static int[] trapValues = null;
    private static int[][] trapTableC = null;
    private static int[][][] trapTableD = null;

    /**
     * State -1 marks the trap free, which makes getHitBox return null.
     */
    public TrapData() {
        this.state = -1;
    }

    /**
     * World box {x, y, w, h, posY} from the sprite's own fields, as BuildSprite.getHitBox
     * gives it, or null while the trap is free (state -1).
     */
    public final int[] getHitBox() {
        if (this.state == -1) {
            return null;
        }

        return new int[] { this.posX, this.posY + this.offsetY, this.width, this.height, this.posY };
    }

    /**
     * Fires an armed trap (state 5): it leaves state 5, so it fires once.
     */
    public final void trigger() {
        this.state = 6;
    }

    public static void loadTrapData() {
        try {
            // Absolute resource path, looked up through the Runtime class's getResourceAsStream.
            DataInputStream data = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/trap"));

            // Layout of each three-level table: an int count of sub-arrays, then for each an int
            // count of rows, then for each row an int length followed by that many big-endian
            // shorts. Example: 1, 1, 2, a, b gives {{{a, b}}}.
            TrapData.trapGrids = new short[data.readInt()][][];
            for (int i = 0; i < TrapData.trapGrids.length; ++i) {
                TrapData.trapGrids[i] = new short[data.readInt()][];

                for (int j = 0; j < TrapData.trapGrids[i].length; ++j) {
                    TrapData.trapGrids[i][j] = new short[data.readInt()];

                    for (int k = 0; k < TrapData.trapGrids[i][j].length; ++k) {
                        TrapData.trapGrids[i][j][k] = data.readShort();
                    }
                }
            }

            TrapData.trapGridsB = new short[data.readInt()][][];
            for (int i = 0; i < TrapData.trapGridsB.length; ++i) {
                TrapData.trapGridsB[i] = new short[data.readInt()][];

                for (int j = 0; j < TrapData.trapGridsB[i].length; ++j) {
                    TrapData.trapGridsB[i][j] = new short[data.readInt()];

                    for (int k = 0; k < TrapData.trapGridsB[i][j].length; ++k) {
                        TrapData.trapGridsB[i][j][k] = data.readShort();
                    }
                }
            }

            TrapData.trapGridsC = new short[data.readInt()][][];
            for (int i = 0; i < TrapData.trapGridsC.length; ++i) {
                TrapData.trapGridsC[i] = new short[data.readInt()][];

                for (int j = 0; j < TrapData.trapGridsC[i].length; ++j) {
                    TrapData.trapGridsC[i][j] = new short[data.readInt()];

                    for (int k = 0; k < TrapData.trapGridsC[i][j].length; ++k) {
                        TrapData.trapGridsC[i][j][k] = data.readShort();
                    }
                }
            }

            // Two-level int tables: an int row count, then each row as an int length followed by
            // that many ints.
            TrapData.trapTableA = new int[data.readInt()][];
            for (int i = 0; i < TrapData.trapTableA.length; ++i) {
                TrapData.trapTableA[i] = new int[data.readInt()];

                for (int j = 0; j < TrapData.trapTableA[i].length; ++j) {
                    TrapData.trapTableA[i][j] = data.readInt();
                }
            }

            TrapData.trapTableB = new int[data.readInt()][];
            for (int i = 0; i < TrapData.trapTableB.length; ++i) {
                TrapData.trapTableB[i] = new int[data.readInt()];

                for (int j = 0; j < TrapData.trapTableB[i].length; ++j) {
                    TrapData.trapTableB[i][j] = data.readInt();
                }
            }

            TrapData.trapValues = new int[data.readInt()];
            for (int i = 0; i < TrapData.trapValues.length; ++i) {
                TrapData.trapValues[i] = data.readInt();
            }

            TrapData.trapTableC = new int[data.readInt()][];
            for (int i = 0; i < TrapData.trapTableC.length; ++i) {
                TrapData.trapTableC[i] = new int[data.readInt()];

                for (int j = 0; j < TrapData.trapTableC[i].length; ++j) {
                    TrapData.trapTableC[i][j] = data.readInt();
                }
            }

            // The last table has three levels like the grids but holds int values. The reads must
            // stay in this order to match the file.
            TrapData.trapTableD = new int[data.readInt()][][];
            for (int i = 0; i < TrapData.trapTableD.length; ++i) {
                TrapData.trapTableD[i] = new int[data.readInt()][];

                for (int j = 0; j < TrapData.trapTableD[i].length; ++j) {
                    TrapData.trapTableD[i][j] = new int[data.readInt()];

                    for (int k = 0; k < TrapData.trapTableD[i][j].length; ++k) {
                        TrapData.trapTableD[i][j][k] = data.readInt();
                    }
                }
            }

            data.close();
        } catch (Exception ex) {
            // A read failure is only printed. Tables read before it keep their new data, and the
            // rest keep their previous values.
            System.out.println(new StringBuffer().append("load_Trap_Data_error").append(ex).toString());
        }
    }
}
