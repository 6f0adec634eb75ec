/*
 * Plays a new game of level 1 in one run of the MIDlet, started by the first test; the methods run
 * in name order and each relies on where the last one left the player. The static o is
 * Game.objects, so the tests both read the player's state and write to it, such as health, to set
 * up a case. tiles() reads Game.tileMap indexed by cell x - 1 and y - 1, so cell (13, 6) is
 * tiles()[12][5].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game and the play of level 1, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static int[][] o;

    static int[][] tiles() throws Exception {
        // Read again on each call rather than kept in a field.
        return (int[][]) Phone.get(Game.class, "tileMap");
    }

    @Test
    public void a_newGameLoadsLevelOne() throws Exception {
        Phone.start();
        Phone.open(0);
        o = Phone.objects();
        Phone.inLevel(1);
        // A new game puts the player at cell (4, 4) with health 100.
        assertEquals(4, o[0][0]);
        assertEquals(4, o[0][1]);
        assertEquals(100, o[0][9]);
    }

    @Test
    public void b_movesCellByCellUntilAWall() throws Exception {
        // The leading space makes the endsWith test match whole numbers: " 4 5 6 7 8 9 10 11 "
        // ends with "1 " but not with " 1 ".
        StringBuffer seen = new StringBuffer(" ");
        // Pressed without a release, so the player keeps walking until keyReleased below.
        GameMain.instance.keyPressed(Phone.code(Canvas.RIGHT));
        // a second more after the wall's cell is reached
        for (int i = 0, after = 0; after < 50 && i < 1000; i++) {
            String x = o[0][0] + " ";
            if (!seen.toString().endsWith(" " + x)) {
                seen.append(x);
            }
            after += o[0][0] >= 12 ? 1 : 0;
            Thread.sleep(20);
        }
        GameMain.instance.keyReleased(Phone.code(Canvas.RIGHT));
        // Each x from 4 to 12 appears once and in order: one cell a step, no skips, and no step
        // past 12.
        assertEquals(" 4 5 6 7 8 9 10 11 12 ", seen.toString());
        assertEquals(4, o[0][1]);
        // Holding '1' must bring x back to 11 while y stays 4.
        Phone.holdUntil('1', new Phone.Check() {
            public boolean holds() {
                return o[0][0] == 11;
            }
        }, 3000);
        assertEquals(4, o[0][1]);
    }

    @Test
    public void c_slowMotionDrainsAndRefillsItsMeter() throws Exception {
        // The meter starts full at 128.
        assertEquals(128, o[0][16]);
        slowMotion(-1);
        Thread.sleep(500);
        assertTrue(o[0][16] < 128);
        // Turned off, the meter must climb back to exactly 128.
        slowMotion(0);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return o[0][16] == 128;
            }
        }, 5000);
    }

    /** Presses '*' (shorter than the game's 200 ms wait) and waits for slow motion on (-1) or off (0). */
    static void slowMotion(final int on) throws Exception {
        Phone.hold('*', 150);
        Phone.until(new Phone.Check() {
            public boolean holds() throws Exception {
                // Field.get boxes the int field to an Integer and on is boxed too, so equals
                // compares the values.
                return Phone.get(Game.class, "slowMo").equals(on);
            }
        }, 3000);
    }

    @Test
    public void d_triggerShowsItsDialogALineAtATime() throws Exception {
        final int[][] triggers = (int[][]) Phone.get(Game.class, "triggers");
        // Cell (8, 9) holds the first trigger, whose x, 8, stays in triggers[0][0] while its
        // dialog shows.
        Phone.walkTo(8, 9);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                // The face colour at (20, 260) and the box colour at (5, 245) must both show;
                // after '5' the face changes to the next line's.
                return Phone.pixel(20, 260) == 0xffc08040 && Phone.pixel(5, 245) == 0xff404080;
            }
        }, 3000);
        Phone.press('5');
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return Phone.pixel(20, 260) == 0xff40c080;
            }
        }, 3000);
        assertEquals(8, triggers[0][0]);
        // A raw negative key code, not a game action; it must end the dialog, clear the trigger's
        // x to 0 and remove the box.
        Phone.press(-7);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return triggers[0][0] == 0 && Phone.pixel(5, 245) != 0xff404080;
            }
        }, 3000);
    }

    @Test
    public void d_triggerWithNoPartInTheDialogFileShowsNothing() throws Exception {
        final int[][] triggers = (int[][]) Phone.get(Game.class, "triggers");
        // a third trigger under the player; dialog1.txt has parts 1 and 2 only
        triggers[2][0] = o[0][0];
        triggers[2][1] = o[0][1];
        triggers[3][3] = 3;
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return triggers[2][0] == 0;
            }
        }, 3000);
        assertTrue(Phone.pixel(5, 245) != 0xff404080);
    }

    @Test
    public void e_healthPickupsHealTwentyUpToAHundred() throws Exception {
        o[0][9] = 50;
        Phone.walkTo(4, 11);
        // 50 + 20 = 70.
        assertEquals(70, o[0][9]);
        o[0][9] = 90;
        Phone.walkTo(4, 3);
        // 90 + 20 = 110, capped at 100.
        assertEquals(100, o[0][9]);
    }

    @Test
    public void f_zeroOpensDoorsAndTheLockedOneOnlyWithTheKey() throws Exception {
        Phone.walkTo(12, 6);
        // Reaching (12, 6) alone leaves cell (13, 6) at 6; openDoor then holds '0' until it reads
        // 2.
        assertEquals(6, tiles()[12][5]);
        Phone.openDoor(13, 6);
        Phone.walkTo(24, 6);
        Phone.key('0');
        // Without the key, '0' leaves cell (25, 6) at 10.
        assertEquals(10, tiles()[24][5]);
        Phone.walkTo(20, 10);
        // Cell (20, 10) holds the key; -1 is boxed and compared with the field's boxed value.
        assertEquals(-1, Phone.get(Game.class, "hasKey"));
        Phone.walkTo(24, 6);
        Phone.openDoor(25, 6);
    }

    @Test
    public void g_deathEndsTheLevel() throws Exception {
        o[0][9] = 0;
        assertTrue(Phone.saysSmall("Вы проиграли", 60));
        Phone.action(Canvas.FIRE);
        // After a loss FIRE returns to the main menu with row 0 under the bar.
        assertEquals(0, Phone.menuRow());
    }

    @Test
    public void h_pauseContinuesOrExits() throws Exception {
        // A second new game; the wait needs full health and the player's colour at (100, 130).
        Phone.open(0);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return o[0][9] == 100 && Phone.pixel(100, 130) == 0xff00c0ff;
            }
        }, 10000);
        Phone.pause('#');
        // FIRE on the pause menu's first row goes back to the level, so (0, 0) loses the menu
        // colour.
        Phone.action(Canvas.FIRE);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return Phone.pixel(0, 0) != Phone.MENU;
            }
        }, 5000);
        // The raw code -6 pauses too; two DOWNs put the bar on the third row, at y 100, and FIRE
        // there ends the MIDlet.
        Phone.pause(-6);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.idle();
        assertEquals(Phone.BAR, Phone.pixel(86, 100));
        Phone.action(Canvas.FIRE);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return FW.instance == null;
            }
        }, 3000);
    }
}
