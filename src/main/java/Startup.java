import java.io.DataInputStream;

/**
 * The story texts of /res/data/dialog: an int count, then that many UTF strings. Index 2*stage
 * opens a stage and 2*stage+1 its boss map.
 */
public class Startup {
    static String[] dialogs;

    static void loadTexts() {
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/dialog"));
            dialogs = new String[in.readInt()];
            for (int i = 0; i < dialogs.length; i++) {
                dialogs[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
