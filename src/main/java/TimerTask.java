/**
 * GameState calls start only for stage 4, which no map reaches.
 */
public class TimerTask {
    static void start(int n) {
    }
}
