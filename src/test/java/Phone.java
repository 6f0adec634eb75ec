import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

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
        String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory"};
        String[] all = new String[args.length + more.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        all[all.length - 1] = "FW";
        org.microemu.app.Headless.main(all);
        until(new Check() {
            public boolean holds() {
                return GameMain.screenImage != null && menuRow() == 0;
            }
        }, 15000);
    }

    public static void until(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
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
        Thread.sleep(120);
    }

    /** Presses the key of a Canvas game action (Canvas.UP, Canvas.FIRE...). */
    public static void action(int gameAction) throws Exception {
        key(code(gameAction));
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
    public static int menuRow() {
        if (pixel(0, 0) != MENU) {
            return -1;
        }
        for (int row = 0; row <= 6; row++) {
            if (pixel(71, 48 + row * 20) == BAR) {
                return row;
            }
        }
        return -1;
    }

    /** Opens a main menu row from the top of the menu. */
    public static void open(int row) throws Exception {
        for (int i = 0; i < row; i++) {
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
            GameMain.instance.keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Walks along x, then along y, to a cell. */
    public static void walkTo(final int x, final int y) throws Exception {
        final int[][] o = objects();
        if (o[0][0] != x) {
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
        int left = (240 - glyph * text.length()) / 2;
        if (pixel(left - 1, y + 4) == colour || pixel(left + glyph * text.length(), y + 4) == colour) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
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
            return false;
        }
    }
}
