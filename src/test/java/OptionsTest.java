/*
 * Toggles music and vibration on the options screen, reached first from the main menu and then
 * from the pause menu, in one run of the MIDlet; methods run in name order and each starts where
 * the last left the cursor. row() finds the options row under the bar, and the flags and the music
 * player are read through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options from the main menu and from the pause menu: the music and vibration toggles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /** The options row under the bar (0 Звук, 1 Вибро, 2 OK), or -1. */
    static int row() throws Exception {
        // Waits for a key prompt so the bar is drawn; row r is sampled at y 88 + 20 * r, so row 1
        // at y 108.
        Phone.idle();
        for (int r = 0; r <= 2; r++) {
            if (Phone.pixel(71, 88 + r * 20) == Phone.BAR) {
                return r;
            }
        }
        return -1;
    }

    static Player player() throws Exception {
        // Read again on each call from MusicPlayer's field.
        return (Player) Phone.get(MusicPlayer.class, "player");
    }

    @Test
    public void a_soundOnPlaysTheMusicInALoop() throws Exception {
        Phone.start();
        Phone.open(3);
        assertEquals(0, row());
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        assertEquals(2, row());
        Phone.action(Canvas.FIRE);
        assertEquals(3, Phone.menuRow());
        assertNotNull(FW.instance);
        assertEquals(-1, Game.musicOn);
        // Started with a loop count of -1, which makes a Player repeat without end; the count is
        // read from the player's own field.
        assertEquals(Player.STARTED, player().getState());
        assertEquals(-1, Phone.get(player().getClass(), "iLoopCount", player()));
    }

    @Test
    public void b_soundOffStopsIt() throws Exception {
        Phone.action(Canvas.FIRE);
        assertEquals(2, row());
        Phone.action(Canvas.FIRE);
        Phone.idle();
        assertEquals(0, Game.musicOn);
        // Stopping a started Player leaves it PREFETCHED, not closed, so it can start again.
        assertEquals(Player.PREFETCHED, player().getState());
    }

    @Test
    public void c_vibroSetsTheFlagThatHitsRead() throws Exception {
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals(0, row());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.idle();
        // The flags are ints, -1 for on and 0 for off.
        assertEquals(-1, Game.vibroOn);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.idle();
        assertEquals(0, Game.vibroOn);
    }

    @Test
    public void d_theSameScreenFromThePauseMenuReturnsToTheLevel() throws Exception {
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.inLevel(1);
        Phone.pause('#');
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.idle();
        // Set through the pause menu, both flags are on and the music plays again.
        assertEquals(-1, Game.musicOn);
        assertEquals(-1, Game.vibroOn);
        assertEquals(Player.STARTED, player().getState());
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        // The last OK returns to level 1 rather than to the main menu.
        Phone.inLevel(1);
    }
}
