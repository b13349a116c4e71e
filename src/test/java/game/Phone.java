/*
 * Starts the MIDlet on a background thread inside the test JVM, steers it by calling the canvas
 * key handlers directly, and polls static game state until a condition holds. toTitle is the entry
 * point. It launches the game only while MainCanvas.instance is null, so later calls in the same
 * JVM reuse the running game and only wait for the title menu. newGame builds on toTitle, and
 * every test class uses press, hold, frames and waitFor. waitFor fails the test after 20 seconds,
 * while frames just returns.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless launcher, in this JVM, and drives it with key codes. */
public final class Phone {
    /**
     * Negative codes that press and hold pass unchanged to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /**
     * waitFor polls this every 10 ms until it returns true. A condition may also act, as the one
     * in newGame presses FIRE on each poll.
     */
    public interface Condition {
        boolean holds();
    }

    /** Starts the game once per JVM and answers the sound question, up to the title menu. */
    public static void toTitle() {
        if (MainCanvas.instance == null) {
            // The launcher gets its own thread, so toTitle goes on while the game starts. The
            // arguments select the system class loader and an in-memory record store.
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "game.GameMIDlet"});
                }
            }).start();
            // SOFT_LEFT is sent only once the intro reaches phase 1, so the key is not delivered
            // before the menu can take it.
            waitFor("the intro", new Condition() {
                public boolean holds() {
                    return MainCanvas.instance != null && MainCanvas.instance.menu != null
                            && MainCanvas.instance.menu.state == MenuScreen.STATE_INTRO && introPhase() == 1;
                }
            });
            press(SOFT_LEFT);
        }
        waitFor("the title menu", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 3 && MainCanvas.instance.menu != null && MainCanvas.instance.menu.state == MenuScreen.STATE_MENU;
            }
        });
    }

    private static int introPhase() {
        // The field holds a Byte, and the cast throws if it has any other type.
        return ((Byte) field(MainCanvas.instance.menu, "introPhase")).byteValue();
    }

    /** Reads a private field of the game's own objects. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses. Any
            // reflection failure is rethrown unchecked.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** 新的游戏 from the title, through the story, until the party stands on the map. */
    public static void newGame() {
        // State 4 with the world on stage 2 is where newGame ends, so a test that follows another
        // in the same JVM keeps that session instead of replaying the story.
        if (MainCanvas.state == 4) {
            return;
        }
        toTitle();
        press(FIRE);
        waitFor("the map", new Condition() {
            public boolean holds() {
                // While a menu object exists, each poll presses FIRE to step through the story.
                // Once menu is null, polling only waits.
                if (MainCanvas.instance.menu != null) {
                    press(FIRE);
                }
                return MainCanvas.state == 4 && MainCanvas.instance.battle != null && MainCanvas.instance.battle.stage == 2;
            }
        });
    }

    public static void press(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
    }

    /** Holds a key for some frames, as a player keeps an arrow down. */
    public static void hold(int keyCode, int frames) {
        MainCanvas.instance.keyPressed(keyCode);
        frames(frames);
        MainCanvas.instance.keyReleased(keyCode);
    }

    public static void frames(int n) {
        int seen = 0;
        // Counts changes of frameCounter sampled every 2 ms. Several changes between two samples
        // count as one, so at least n frames pass. For example, n = 2 returns after the second
        // observed change.
        int last = MainCanvas.instance.frameCounter;
        long end = System.currentTimeMillis() + 20000;
        while (seen < n && System.currentTimeMillis() < end) {
            sleep(2);
            if (MainCanvas.instance.frameCounter != last) {
                last = MainCanvas.instance.frameCounter;
                seen++;
            }
        }
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once.
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is wrapped unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
