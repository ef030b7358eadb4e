import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet jar in the headless emulator, as a phone loads it, and plays it with keys.
 * The game's classes live in the emulator's MIDlet loader, so their state is read by reflection.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet midlet;

    /** Starts MainMidlet and waits for the splash screen. */
    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "208",
            "--appclasspath", System.getProperty("game.jar"), "MainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil("splash screen", () -> screen() == 10 && display().getCurrent() == canvas(), 20000);
    }

    /** From the splash screen to the main menu, with sound. */
    static void toMenu() throws Exception {
        waitUntil("splash screen", () -> screen() == 10, 20000);
        press(LEFT_SOFT);
        waitUntil("title", () -> screen() == 11 && num("scrollTarget") == 5, 10000);
        press(FIRE);
        waitUntil("main menu", () -> screen() == 12 && num("topPanelY") == 156 && num("bottomPanelY") == 182, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The game canvas on the screen. */
    static Object canvas() throws Exception {
        Object current = display().getCurrent();
        return current != null && current.getClass().getName().equals("GameCanvas") ? current : null;
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String name) throws Exception {
        Field field = type("GameCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A GameCanvas field, static or of the canvas on the screen. */
    static Object get(String name) throws Exception {
        return field(name).get(canvas());
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas(), value);
    }

    static int screen() throws Exception {
        return num("screenState");
    }

    static int[] board() throws Exception {
        return (int[]) get("board");
    }

    /** Calls a GameCanvas method with int arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : type("GameCanvas").getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key, then gives the game two ticks to take it. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(170);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
