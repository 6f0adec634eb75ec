import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game in this JVM on MicroEmulator's headless host and plays it as a player does: keys
 * go in as the host sends them, and the screen and the game's fields are read back.
 */
public final class Phone {

    public interface Check {
        boolean holds() throws Exception;
    }

    public static final int MENU = 0xff303030;
    public static final int BAR = 0xff009600;

    /** Starts the MIDlet and waits for the main menu. */
    public static void start(String... more) throws Exception {
        // 240x320 matches the screen size the pixel reads assume. With "memory" record stores live
        // only in this JVM, so each run starts with none.
        String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory"};
        String[] all = new String[args.length + more.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        // The MIDlet class must come last, after "--impl SmsBilling".
        all[all.length - 1] = "FW";
        // the stand-in for the operator's paid text message (stubs/)
        all[all.length - 2] = "SmsBilling";
        all[all.length - 3] = "--impl";
        org.microemu.app.Headless.main(all);
        until(new Check() {
            public boolean holds() throws Exception {
                return GameMain.screenImage != null && menuRow() == 0;
            }
        }, 15000);
    }

    static Thread game;
    static final Map<String, List<String>> sources = new HashMap<String, List<String>>();

    /**
     * True when the game thread spins in a loop that waits for a key press, its screen drawn: three
     * looks at its stack find it on one spot of the game's code, at a loop that reads keyCode.
     */
    static boolean asked() throws Exception {
        // The game thread is found by GameMain.run on its stack and kept until it dies.
        if (game == null || !game.isAlive()) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement f : t.getValue()) {
                    if (f.getClassName().equals("GameMain") && f.getMethodName().equals("run")) {
                        game = t.getKey();
                    }
                }
            }
        }
        StackTraceElement first = null;
        int last = 0;
        for (int look = 0; look < 3; look++) {
            StackTraceElement[] stack = game == null ? new StackTraceElement[0] : game.getStackTrace();
            // A key still pending, or a top frame outside the game's classes, means the game is
            // not waiting.
            if (GameMain.keyCode != 0 || stack.length == 0 || !stack[0].getClassName().matches("GameMain|Game|TextRenderer")) {
                return false;
            }
            if (first == null) {
                first = stack[0];
            }
            // All three looks must land in the same method within two lines of each other: a tight
            // loop, not a passing frame.
            if (!stack[0].getMethodName().equals(first.getMethodName()) || Math.abs(stack[0].getLineNumber() - first.getLineNumber()) > 2) {
                return false;
            }
            last = Math.max(last, stack[0].getLineNumber());
            Thread.sleep(10);
        }
        if (!sources.containsKey(first.getFileName())) {
            // Reads the game's source by file name from the working directory, so its line numbers
            // must match the classes that run.
            sources.put(first.getFileName(), Files.readAllLines(Paths.get("src/main/java", first.getFileName())));
        }
        List<String> lines = sources.get(first.getFileName());
        // Line numbers count from 1. The line reached and the two above it must mention keyCode.
        return (lines.get(last - 1) + lines.get(last - 2) + lines.get(last - 3)).contains("keyCode");
    }

    /** Waits until the game waits for a key press, its screen drawn. */
    public static void idle() throws Exception {
        until(new Check() {
            public boolean holds() throws Exception {
                return asked();
            }
        }, 30000);
    }

    /** Presses a key when the game asks for one. */
    public static void press(int code) throws Exception {
        idle();
        key(code);
    }

    /** Pauses the level with a key ('#' or the left soft key), held until the pause menu shows. */
    public static void pause(int code) throws Exception {
        holdUntil(code, new Check() {
            public boolean holds() {
                return pixel(0, 0) == MENU && pixel(86, 60) == BAR;
            }
        }, 10000);
    }

    /** Opens a door next to the player with '0', held until the door at x, y stands open. */
    public static void openDoor(final int x, final int y) throws Exception {
        final int[][] tiles = (int[][]) get(Game.class, "tileMap");
        holdUntil('0', new Check() {
            public boolean holds() {
                return tiles[x - 1][y - 1] == 2;
            }
        }, 5000);
    }

    public static void until(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the screen is saved as a PNG named by its deadline, for a look at
                // what was shown.
                int[] rgb = new int[240 * 320];
                GameMain.screenImage.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                // Type 1 is TYPE_INT_RGB.
                java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, 1);
                b.setRGB(0, 0, 240, 320, rgb, 0, 240);
                javax.imageio.ImageIO.write(b, "png", new java.io.File("target/fail" + end + ".png"));
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a raw key code. */
    public static void key(int code) throws Exception {
        hold(code, 120);
    }

    public static void hold(int code, long millis) throws Exception {
        GameMain.instance.keyPressed(code);
        Thread.sleep(millis);
        GameMain.instance.keyReleased(code);
        // The pause after the release lets the game see the key go up before the next press.
        Thread.sleep(120);
    }

    /** Presses the key of a Canvas game action (Canvas.UP, Canvas.FIRE...) when the game asks for one. */
    public static void action(int gameAction) throws Exception {
        press(code(gameAction));
    }

    public static int code(int gameAction) {
        return GameMain.instance.getKeyCode(gameAction);
    }

    public static int pixel(int x, int y) {
        int[] p = new int[1];
        GameMain.screenImage.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** The main menu row under the highlight bar, or -1 when the menu is not shown. */
    public static int menuRow() throws Exception {
        idle();
        if (pixel(0, 0) != MENU) {
            return -1;
        }
        for (int row = 0; row <= 6; row++) {
            // The menu rows are 20 pixels apart from y 48, rows 0 to 6.
            if (pixel(71, 48 + row * 20) == BAR) {
                return row;
            }
        }
        return -1;
    }

    /** Moves the menu cursor down to a row and opens it. */
    public static void open(int row) throws Exception {
        until(new Check() {
            public boolean holds() throws Exception {
                return menuRow() >= 0;
            }
        }, 5000);
        // Moves only DOWN, so a row above the bar is reached through the wrap.
        while (menuRow() != row) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    public static Object get(Class<?> owner, String name) throws Exception {
        return get(owner, name, null);
    }

    public static Object get(Class<?> owner, String name, Object of) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    public static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // Sets a static field only: the target is null.
        f.set(null, value);
    }

    /** Game.objects: row 0 is the player ([0] x, [1] y, [9] health, [10] score). */
    public static int[][] objects() throws Exception {
        return (int[][]) get(Game.class, "objects");
    }

    /** Holds a key until the check holds, then releases it. */
    public static void holdUntil(int code, Check check, long millis) throws Exception {
        GameMain.instance.keyPressed(code);
        try {
            until(check, millis);
        } finally {
            // Released even when the check times out, so the key is not left down for the next
            // test.
            GameMain.instance.keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Walks along x, then along y, to a cell. */
    public static void walkTo(final int x, final int y) throws Exception {
        final int[][] o = objects();
        if (o[0][0] != x) {
            // Each leg has 10 s. A wall in the way ends the walk with a timeout.
            holdUntil(code(o[0][0] < x ? Canvas.RIGHT : Canvas.LEFT), new Check() {
                public boolean holds() {
                    return o[0][0] == x;
                }
            }, 10000);
        }
        if (o[0][1] != y) {
            holdUntil(code(o[0][1] < y ? Canvas.DOWN : Canvas.UP), new Check() {
                public boolean holds() {
                    return o[0][1] == y;
                }
            }, 10000);
        }
    }

    /**
     * True when the screen shows the text centred at y in a plain block font (glyphs of one width
     * and colour): a block for each character, a gap for each space.
     */
    public static boolean says(String text, int y, int glyph, int colour) {
        // Centred: "Очки 50" has 7 glyphs of 6 pixels, so left = (240 - 42) / 2 = 99.
        int left = (240 - glyph * text.length()) / 2;
        // The pixels just before and just after the text must be off, so a longer line does not
        // match.
        if (pixel(left - 1, y + 4) == colour || pixel(left + glyph * text.length(), y + 4) == colour) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Samples each glyph at its middle column on row y + 4: lit for a character, dark for
            // a space.
            if ((pixel(left + glyph * i + glyph / 2, y + 4) == colour) != (text.charAt(i) != ' ')) {
                return false;
            }
        }
        return true;
    }

    /** The small text font (Arial_9): 6 pixels a glyph. */
    public static boolean saysSmall(final String text, final int y) throws Exception {
        try {
            until(new Check() {
                public boolean holds() {
                    return says(text, y, 6, 0xffc0c0c0);
                }
            }, 30000);
            return true;
        } catch (AssertionError e) {
            // A timeout returns false, so the caller's assertTrue fails with its own message.
            return false;
        }
    }

    /** Fires a screen's command as the host does when its soft key is pressed. */
    public static void command(Displayable screen, String label) throws Exception {
        // getCommands and getCommandListener are not public, so they are called by reflection. The
        // listener runs on the test thread.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
            }
        }
    }

    /** Goes through the activation: the info screen, a key, the country list, "Выбрать". */
    public static void activate(int country) throws Exception {
        until(new Check() {
            public boolean holds() {
                return FW.currentScreen == GameMain.instance && pixel(0, 0) == MENU && pixel(12, 15) == 0xffc0c0c0;
            }
        }, 30000);
        press('5');
        until(new Check() {
            public boolean holds() {
                // The country list with three entries.
                return FW.currentScreen == FW.mainList && FW.mainList.size() == 3;
            }
        }, 5000);
        FW.mainList.setSelectedIndex(country, true);
        command(FW.mainList, "Выбрать");
    }

    public static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // A next record ID of 1 means no record was ever added, and then null is returned.
            return rs.getNextRecordID() == 1 ? null : new String(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Name of the record store that holds the activation.
     */
    public static final String ACTIVATION = "q42\u008023";

    /** Waits until level n (10: the arena) is loaded and the player is drawn. */
    public static void inLevel(final int n) throws Exception {
        until(new Check() {
            public boolean holds() throws Exception {
                // level is read boxed, so equals compares it with an Integer. The player's colour
                // at 100,130 shows it is drawn.
                return get(Game.class, "level").equals(n) && pixel(100, 130) == 0xff00c0ff;
            }
        }, 30000);
    }
}
