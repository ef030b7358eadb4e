import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** Starts MainMidlet, with a JAD's attributes if one is given, and waits for the splash screen. */
    static void start(String... jad) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "176", "208",
            "--appclasspath", System.getProperty("game.jar"), "MainMidlet"));
        for (String file : jad) args.addAll(Arrays.asList("--propertiesjad", file));
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil("splash screen", () -> screen() == 10 && display().getCurrent() == canvas(), 20000);
    }

    /** From the splash screen to the main menu, with sound. */
    static void toMenu() throws Exception {
        waitUntil("splash screen", () -> screen() == 10, 20000);
        press(LEFT_SOFT);
        waitUntil("title", () -> screen() == 11 && num("scrollTarget") == 5, 10000);
        press(FIRE);
        waitForMenu();
    }

    /** Waits until the main menu has settled: both scrolls parked and no dialog. */
    static void waitForMenu() throws Exception {
        waitUntil("main menu", () -> screen() == 12 && num("topPanelY") == 156 && num("bottomPanelY") == 182 && num("dialogSize") == 0, 10000);
    }

    /** From the main menu (on its first item) through the story and its prompt to a running level. */
    static void play() throws Exception {
        press(FIRE);
        waitUntil("story", () -> screen() == 60 && num("bottomPanelY") == 0, 10000);
        press(LEFT_SOFT);
        waitUntil("tutorial prompt", () -> num("dialogSize") == 122, 5000);
        press(RIGHT_SOFT);
        throughDialogue();
    }

    /** Pages through the level's opening dialogue and waits out the countdown. */
    static void throughDialogue() throws Exception {
        waitUntil("dialogue", () -> screen() == 90 && flag("dialogueActive"), 10000);
        while (flag("dialogueActive")) press(FIRE);
        waitUntil("countdown", () -> flag("dropReady"), 5000);
    }

    /** Empties the board, then puts the given cells: pairs of cell and colour. */
    static void layBoard(int... cellsAndColours) throws Exception {
        int[] board = board();
        for (int cell = 0; cell < 64; cell++) board[cell] = -1;
        for (int n = 0; n < cellsAndColours.length; n += 2) board[cellsAndColours[n]] = cellsAndColours[n + 1];
    }

    /** Moves the main-menu selection to an item, one bounce at a time. */
    static void menuTo(int item) throws Exception {
        while (num("itemIndex") != item) {
            press('8');
            waitUntil("bounce", () -> num("bounceOffset") == 0 && !flag("menuDown"), 3000);
        }
    }

    /** Opens a main-menu item and waits for its panel. */
    static void open(int item, int screen) throws Exception {
        menuTo(item);
        press('5');
        waitUntil("screen " + screen, () -> screen() == screen && num("bottomPanelY") == 0, 10000);
    }

    /** Back from a menu screen to the main menu. */
    static void back() throws Exception {
        press(RIGHT_SOFT);
        waitForMenu();
    }

    static boolean hasField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields()) if (field.getName().equals(name)) return true;
        return false;
    }

    /** Calls a method of a game object. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of a game object. */
    static Object read(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (!hasField(type, name)) type = type.getSuperclass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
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

    /** Presses and releases a key, then gives the game two ticks to take it. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(170);
    }

    static String state() throws Exception {
        StringBuilder state = new StringBuilder();
        for (String name : new String[] {"screenState", "squareGrowB", "topPanelY", "bottomPanelY", "dialogSize", "hudOffsetY",
                "boardOffsetY", "dialogueActive", "messageShown", "dropReady", "phase", "gameLost", "waitCounter", "curtainOpen", "startRequested", "frameCounter", "inputEnabled", "promptOpen", "settingsOpen", "bounceOffset", "itemIndex"}) {
            state.append(' ').append(name).append('=').append(get(name));
        }
        return state.toString();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) fail("waited for " + what + " at" + state());
            Thread.sleep(20);
        }
    }
}
