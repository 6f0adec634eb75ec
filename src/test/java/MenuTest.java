/*
 * Drives the main menu in one run of the MIDlet, started by the first test; the methods run in
 * name order, so each begins on the menu row the last one left. Rows are read from the highlight
 * bar's pixels through Phone.menuRow, and assertWrapped checks TextRenderer's wrapped lines
 * against where their pixels land on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu, Help, Authors and Exit, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startShowsBothSplashScreensThenTheMenu() throws Exception {
        final StringBuffer seen = new StringBuffer();
        // Samples pixel (5, 5) every 20 ms and adds its colour only when it differs from the last
        // one added, so the log holds each screen's colour once, in order.
        Thread watch = new Thread() {
            public void run() {
                while (true) {
                    try {
                        String c = Integer.toHexString(Phone.pixel(5, 5)) + " ";
                        if (!seen.toString().endsWith(c)) {
                            seen.append(c);
                        }
                        Thread.sleep(20);
                    } catch (Exception e) {
                        // not drawn yet
                    }
                }
            }
        };
        // A daemon, since the loop never ends and must not keep the JVM alive.
        watch.setDaemon(true);
        watch.start();
        Phone.start();
        Thread.sleep(100);
        // The three colours must follow one another with nothing between: both splash screens,
        // then the menu.
        assertTrue(seen.toString(), seen.toString().contains("ff202060 ff206020 ff303030"));
        assertEquals(0, Phone.menuRow());
    }

    @Test(timeout = 10000)
    public void a_theLastLineOfAFontFileNeedsNoNewLine() throws Exception {
        // the menu font's own data, written again without its final new line
        byte[] dat = Files.readAllBytes(Paths.get("src/main/resources/Arial Black_12.dat"));
        // Written beside the test classes, on the class path, under the name loadFont is given
        // below.
        Files.write(Paths.get("target/test-classes/cut.dat"), Arrays.copyOf(dat, dat.length - 1));
        short[][] charX = (short[][]) Phone.get(TextRenderer.class, "charX");
        Object font = Phone.get(TextRenderer.class, "current");
        // Waits for the game thread to sit at a key prompt before the font arrays are changed
        // under it.
        Phone.idle();
        short last = charX[255][2];
        // Zeroing it first means the equality below holds only if the reload writes it again.
        charX[255][2] = 0;
        // Slot 2, the one whose entry was zeroed, is selected before loading; the saved font is
        // put back after so later tests draw as before.
        TextRenderer.setCurrentFont(2);
        TextRenderer.loadFont("cut");
        TextRenderer.setCurrentFont((Integer) font);
        assertEquals(last, charX[255][2]);
    }

    @Test
    public void b_cursorMovesAndWraps() throws Exception {
        Phone.action(Canvas.UP);
        // UP from row 0 wraps to the last row, 6, and DOWN from 6 wraps back to 0.
        assertEquals(6, Phone.menuRow());
        Phone.action(Canvas.UP);
        assertEquals(5, Phone.menuRow());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        assertEquals(0, Phone.menuRow());
        Phone.action(Canvas.DOWN);
        assertEquals(1, Phone.menuRow());
        Phone.action(Canvas.UP);
        assertEquals(0, Phone.menuRow());
    }

    @Test
    public void c_helpIsWrappedIntoTheWidth() throws Exception {
        Phone.open(4);
        assertWrapped("1,2,3,4,6,7,8,9,");
        Phone.action(Canvas.FIRE);
        // FIRE leaves Help with the cursor still on its row, 4.
        assertEquals(4, Phone.menuRow());
    }

    @Test
    public void d_authorsAreWrappedIntoTheWidth() throws Exception {
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertWrapped("Nightjar -");
        Phone.action(Canvas.FIRE);
        assertEquals(5, Phone.menuRow());
    }

    @Test
    public void e_exitDestroysTheMidlet() throws Exception {
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                // Exit must end the MIDlet, leaving both FW.instance and FW.mainList null.
                return FW.instance == null;
            }
        }, 2000);
        assertNull(FW.mainList);
    }

    /** The text stands in lines 12 pixels apart, each drawn inside x 10..230. */
    private static void assertWrapped(String head) throws Exception {
        // Waits so the text is fully drawn before pixels are read.
        Phone.idle();
        Vector lines = (Vector) Phone.get(TextRenderer.class, "vLines");
        assertTrue(lines.size() >= 3);
        assertTrue(((String) lines.firstElement()).startsWith(head));
        for (int i = 0; i < lines.size(); i++) {
            boolean drawn = false;
            for (int x = 0; x < 240; x++) {
                boolean text = Phone.pixel(x, 12 + i * 12) == 0xffc0c0c0;
                assertTrue("line " + i + " at x " + x, !text || (x >= 10 && x < 230));
                drawn |= text;
            }
            // A line must have grey pixels exactly when its string has a non-blank character.
            assertTrue("line " + i, drawn == (((String) lines.elementAt(i)).trim().length() > 0));
        }
    }
}
