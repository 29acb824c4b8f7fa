import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM, presses the phone's keys
 * and reaches the game's static members through the MIDlet's class loader.
 */
public final class Phone {
    /**
     * Negative codes are the emulator's game keys. STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;
    static ClassLoader loader;

    /** Starts the game from the built JAD, with any extra JAD lines, and waits for its canvas. */
    static void start(String... jadLines) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the JAD bytes are written back unchanged.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("target/msmiiplay.jad")), "ISO-8859-1"));
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("test", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.toString().getBytes("ISO-8859-1"));
        }
        Headless.main(new String[] {"--appclasspath", "target/classes", "msmiiplay", "--propertiesjad", file.getPath()});
        // The game's statics belong to classes of this loader, so every lookup below goes through
        // it.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> get("msmiiplay", "game") != null);
    }

    /** Ends the game thread and destroys the MIDlet, unless the game has ended itself. */
    static void stop() throws Exception {
        set("Game", "paused", true);
        if (get("msmiiplay", "game") != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    static Object get(String cls, String name) throws Exception {
        // A null target means only static fields are read or written.
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        // Through Number, byte, short, int and long fields all read as int.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method by name, private ones included. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            // The first method with a matching name and argument count is used. Overloads with the
            // same count are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(int index) throws Exception {
        return ((String[]) get("Game", "texts"))[index];
    }

    /** Presses and releases each key, each held over a game frame. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            down(code);
            up(code);
        }
    }

    static void down(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // A 250 ms hold keeps the key down over at least one game frame.
        Thread.sleep(250);
    }

    static void up(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    /** Types '*' and a four-digit cheat code. */
    static void cheat(String code) throws Exception {
        press(STAR);
        for (char c : code.toCharArray()) {
            // Each digit is pressed as its character code, '0' to '9' being 48 to 57.
            press(c);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 60 seconds, checking every 50 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(50);
        }
    }

    static void waitForScreen(int screen) throws Exception {
        // The menu screens are only shown while gameState is 2.
        waitFor(() -> num("Game", "gameState") == 2 && num("MainMenu", "screenState") == screen);
    }

    /** Starts the game, picks English on the language menu and waits for the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitForScreen(2);
        press(SELECT);
        waitForScreen(3);
    }

    /** From the main menu: PLAY, NEW GAME, and the first stage loaded. */
    static void newGame() throws Exception {
        press(SELECT);
        waitForScreen(4);
        press(SELECT);
        waitFor(() -> num("Game", "gameState") == 4);
    }

    /** Selects the menu entry that shows the given text line. */
    static void choose(int textIndex) throws Exception {
        byte[] items = (byte[]) get("MainMenu", "menuItems");
        int target = -1;
        // If an entry appears twice, the last one wins.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == textIndex) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no entry " + textIndex);
        }
        while (num("MainMenu", "cursor") != target) {
            press(DOWN);
        }
        press(SELECT);
    }
}
