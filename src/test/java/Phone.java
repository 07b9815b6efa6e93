import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Runs MyMIDlet in MicroEmulator's headless emulator, on the 240x320 device, inside the test JVM,
 * and plays it as a player does: by the phone keys, one frame (80 ms) at a time. The MIDlet's
 * classes are loaded by the system class loader, so the tests see the game's own static state; the
 * test JVM's --patch-module lets the game's Runtime.getClass().getResourceAsStream idiom find its
 * data (see HOST.md). Each test class runs in a fresh JVM (surefire reuseForks=false).
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    static GameState game;

    static GameState start() {
        if (game == null) {
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "MyMIDlet"});
            until("the canvas", () -> MyMIDlet.canvas != null, 10000);
            game = MyMIDlet.canvas;
        }
        return game;
    }

    /** From a fresh start: music prompt (on), intro, main menu, start submenu, new game, stage 0, play. */
    static void newGame() {
        start();
        until("the music prompt", () -> i("state") == 1, 8000);
        press('5');
        until("the intro", () -> i("state") == 2, 3000);
        press('5');
        until("the main menu", () -> i("state") == 3 && i("subState") == 0 && b("menuDone"), 8000);
        press('5');
        until("the start submenu", () -> i("subState") == 7 && b("menuDone"), 8000);
        press('5');
        until("the stage select", () -> i("subState") == 12, 3000);
        press('5');
        until("play", () -> playing() && i("scene") == 0, 20000);
    }

    /** Presses a phone key ('0'..'9', '*', '#' or a soft key) for two frames. */
    static void press(int key) {
        game.keyPressed(key);
        sleep(170);
        game.keyReleased(key);
        sleep(90);
    }

    static void press(char digit) {
        press((int) digit);
    }

    static void hold(int key, long ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
        sleep(90);
    }

    /** Holds a key until c holds, so the game's frames, not the clock, decide how far it goes. */
    static void holdUntil(int key, String what, Cond c, long ms) {
        game.keyPressed(key);
        try {
            until(what, c, ms);
        } finally {
            game.keyReleased(key);
        }
        sleep(90);
    }

    /** A map is in play: initScene(4) sets state 4 before it loads the map, and loadPct is back to 0 after. */
    static boolean playing() {
        return i("state") == 4 && i("loadPct") == 0;
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void until(String what, Cond c, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!c.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(40);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A GameState field, private ones included. */
    static Object get(String name) {
        try {
            Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object v) {
        try {
            Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, v);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameState.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }
}
