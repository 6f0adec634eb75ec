/*
 * Plays past the purchase check in one run of the MIDlet, its methods in name order:
 * SmsBilling.pay() is called before the MIDlet starts, and the tests read back what was sent.
 * Later tests write the Save record themselves to jump to a level, and delete the activation
 * record to make the check run again. playToTheExit clears a level by writing creature health and
 * walking the route of the level 1 map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The purchase check paid by the test, and what lies behind it: levels, saving, Continue, the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidActivationTest {

    static int[][] o;

    /**
     * Polls the face colour at (20, 260) that the dialog draws for each line.
     */
    static void face(final int colour) throws Exception {
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return Phone.pixel(20, 260) == colour;
            }
        }, 5000);
    }

    /** Kills the creatures, opens both doors with the key and walks onto the exit. */
    static void playToTheExit() throws Exception {
        for (int row = 1; row < o[999][19]; row++) {
            // Kinds 1 to 7 get health -1, so they count as dead before the walk.
            if (o[row][19] > 0 && o[row][19] < 8) {
                o[row][9] = -1;
            }
        }
        // The first door is skipped when the player already stands past it, as after the first
        // test.
        if (o[0][0] < 13) {
            Phone.walkTo(12, 6);
            Phone.openDoor(13, 6);
        }
        // (20, 10) holds the key the second door needs, and (34, 10) is the exit.
        Phone.walkTo(20, 10);
        Phone.walkTo(24, 6);
        Phone.openDoor(25, 6);
        Phone.walkTo(34, 10);
    }

    /** Dies, writes the save record, and chooses Continue. */
    static void continueFrom(String save) throws Exception {
        o[0][9] = 0;
        assertTrue(Phone.saysSmall("Вы проиграли", 60));
        RecordStore store = RecordStore.openRecordStore("Save", true);
        // Record 1 must already exist for setRecord, and the second test's exit writes it; the
        // char length equals the byte count because these strings hold only ASCII.
        store.setRecord(1, save.getBytes(), 0, save.length());
        store.closeRecordStore();
        Phone.action(Canvas.FIRE);
        // Menu row 1 is Continue.
        Phone.open(1);
    }

    static int colour(Image image) {
        int[] p = new int[1];
        // Only the top-left pixel is compared.
        image.getRGB(p, 0, 1, 0, 0, 1, 1);
        return p[0];
    }

    static void art(int tile, int wall) throws Exception {
        // The first tile image and frame 0 of sprite 9, each by its top-left pixel.
        assertEquals(tile, colour(((Image[]) Phone.get(Game.class, "tileImages"))[0]));
        assertEquals(wall, colour(((Image[][]) Phone.get(Game.class, "sprites"))[9][0]));
    }

    @Test
    public void a_paidActivationSendsTheTextAndGoesOnWithPartTwo() throws Exception {
        SmsBilling.pay();
        Phone.start();
        Phone.open(1);
        Phone.inLevel(1);
        o = Phone.objects();
        int[][] triggers = (int[][]) Phone.get(Game.class, "triggers");
        Phone.walkTo(12, 6);
        Phone.openDoor(13, 6);
        Phone.walkTo(23, 2);
        // Country 0 is the first of the three list entries.
        Phone.activate(0);
        face(0xff8040c0);
        assertEquals("sms://8055:276", SmsBilling.sentTo);
        assertEquals("YOUR_SMS_PREFIX FWGAME", SmsBilling.sentText);
        // The activation record holds a value once the check has passed.
        assertEquals("844236", Phone.record(Phone.ACTIVATION));
        Phone.press('5');
        face(0xffc08040);
        Phone.press('5');
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return triggers[1][0] == 0;
            }
        }, 5000);
        // The first trigger was not stepped on in this run, so it keeps its x, 8.
        assertEquals(8, triggers[0][0]);
    }

    @Test
    public void b_theExitSavesAndLoadsTheNextLevelWithNoFurtherCheck() throws Exception {
        // Cleared so that any send during this test would show.
        SmsBilling.sentTo = null;
        playToTheExit();
        assertTrue(Phone.saysSmall("Уровень пройден", 60));
        // Fields line up with the player row: "4 3 12 1 0 2 25 1 e" in the next test gives level 4
        // and columns 3, 10, 11, 13, 14 and 15 set to 3, 12, 1, 2, 25 and 1; the fifth field is
        // not checked.
        assertEquals("2 2 0 0 0 0 0 0 e", Phone.record("Save"));
        Phone.press('5');
        Phone.inLevel(2);
        assertNull(SmsBilling.sentTo);
        art(0xff305030, 0xff707070);
    }

    @Test
    public void c_continueLoadsTheSavedLevelAndStatsWithTheLevelFourArt() throws Exception {
        // Deleting it makes Continue ask for activation again; each country index sends to its own
        // address.
        RecordStore.deleteRecordStore(Phone.ACTIVATION);
        continueFrom("4 3 12 1 0 2 25 1 e");
        Phone.activate(1);
        Phone.inLevel(4);
        assertEquals("sms://8385:276", SmsBilling.sentTo);
        assertEquals(3, o[0][3]);
        assertEquals(12, o[0][10]);
        assertEquals(1, o[0][11]);
        assertEquals(2, o[0][13]);
        assertEquals(25, o[0][14]);
        assertEquals(1, o[0][15]);
        art(0xff504030, 0xff706050);
    }

    @Test
    public void d_levelSevenHasTheBArt() throws Exception {
        RecordStore.deleteRecordStore(Phone.ACTIVATION);
        continueFrom("7 2 0 0 0 0 0 0 e");
        Phone.activate(2);
        Phone.inLevel(7);
        assertEquals("sms://7136:276", SmsBilling.sentTo);
        art(0xff303050, 0xff505070);
    }

    @Test
    public void e_levelNinesExitEndsTheGame() throws Exception {
        // The activation from the level 7 test remains, so no activate call; after the end text,
        // '5' and FIRE leave the cursor on row 1.
        continueFrom("9 2 0 0 0 0 0 0 e");
        Phone.inLevel(9);
        playToTheExit();
        assertTrue(Phone.saysSmall("КОНЕЦ", 60));
        Phone.press('5');
        Phone.action(Canvas.FIRE);
        assertEquals(1, Phone.menuRow());
    }
}
