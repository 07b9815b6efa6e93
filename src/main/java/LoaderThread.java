/**
 * Loads what gameplay needs for the map GameState.stage/stageIndex on its own thread, while the
 * game thread shows the loading screen and polls loading.
 */
public class LoaderThread implements Runnable {
    static volatile boolean loading;
    static int targetState;

    public LoaderThread() {
    }

    public void run() {
        try {
            Actor.loadData();
            try {
                // The map id, GameState's gridTable[stage][stageIndex].
                Enemy.loadInfo(4 * GameState.stage + GameState.stageIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Actor.loadImages();
            try {
                Bullet.loadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            BuildSprite.loadData();
            TrapData.loadTrapData();
            GameState.mapObj.loadLevel(GameState.stageIndex);
            Npc.loadImages();
            GameState.loadGameImages();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loading = false;
        }
    }
}
