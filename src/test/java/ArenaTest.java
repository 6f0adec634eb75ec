/*
 * Plays the arena in one run of the MIDlet, started by the first test; JUnit runs the methods in
 * name order, and each one picks up the game in the state the one before left it. The static o is
 * Game.objects itself, so the tests read and write live game state: row 0 is the player, column 19
 * of the other rows is compared as their kind, and o[999][19] bounds every scan of rows. fireUntil
 * holds FIRE while pinning the player's health at 100, and levelUp drives the level-up screen by
 * watching fixed pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The arena (map 10 in score mode): creatures, shooting, corpses, level-up, and the best score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {

    /**
     * Set once in the first test and read by every later one, so a later test run on its own finds
     * it null.
     */
    static int[][] o;
    /**
     * Only ever ORed, so once fireUntil sees a kind-8 row it stays true for the rest of the run.
     */
    static boolean bullet;

    /** Holds FIRE, keeping the player alive, until the check holds. */
    static void fireUntil(final Phone.Check check) throws Exception {
        Phone.holdUntil(Phone.code(Canvas.FIRE), new Phone.Check() {
            public boolean holds() throws Exception {
                // Health is written back on each poll, every 20 ms, so creature shots never kill
                // the player while FIRE is held.
                o[0][9] = 100;
                // The bound is read again on each poll, so rows added while firing are scanned
                // too.
                for (int row = 1; row < o[999][19]; row++) {
                    bullet |= o[row][19] == 8;
                }
                return check.holds();
            }
        }, 60000);
    }

    /** Plays from the score to the level-up screen and picks the choice of the key, its icon at x. */
    static void levelUp(int score, int gameAction, final int x) throws Exception {
        // Writing the score just below a level-up lets a hit or two open the level-up screen; the
        // check waits for its grey at (61, 141).
        o[0][10] = score;
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return Phone.pixel(61, 141) == 0xffe0e0e0;
            }
        });
        // the level-up screen reads the key once a frame
        Phone.holdUntil(Phone.code(gameAction), new Phone.Check() {
            public boolean holds() {
                // The magenta pixel at (x, 150) marks the chosen icon; the tests pass 165 for the
                // right choice and 70 for the left.
                return Phone.pixel(x, 150) == 0xffff00ff;
            }
        }, 5000);
        Phone.holdUntil(Phone.code(Canvas.FIRE), new Phone.Check() {
            public boolean holds() {
                // The screen has closed once (61, 141) is no longer its grey, so the caller goes
                // on from play.
                return Phone.pixel(61, 141) != 0xffe0e0e0;
            }
        }, 5000);
    }

    /**
     * Cells apart along x plus cells apart along y: a creature at (20, 5) with the player at (16,
     * 4) is 4 + 1 = 5.
     */
    static int distance(int row) {
        return Math.abs(o[row][0] - o[0][0]) + Math.abs(o[row][1] - o[0][1]);
    }

    @Test
    public void a_arenaIsMapTenWithTheScoreShown() throws Exception {
        Phone.start();
        // Menu row 2 starts the arena, where the player then stands at x 16.
        Phone.open(2);
        o = Phone.objects();
        Phone.inLevel(10);
        assertEquals(16, o[0][0]);
        // "Очки: 0" at the right edge
        Phone.until(new Phone.Check() {
            public boolean holds() {
                // Grey at x 237 but not at 231 on row 44 tells the score text apart from an empty
                // or wholly grey strip.
                return Phone.pixel(237, 44) == 0xffc0c0c0 && Phone.pixel(231, 44) != 0xffc0c0c0;
            }
        }, 5000);
    }

    @Test
    public void b_creaturesWalkUpShootAndHurt() throws Exception {
        // Indexed by row number, so any row below 999 fits; rows that appear later keep 0 and, as
        // no distance is below 0, never count as closer.
        final int[] start = new int[1000];
        for (int row = 1; row < o[999][19]; row++) {
            start[row] = distance(row);
        }
        Phone.until(new Phone.Check() {
            public boolean holds() {
                boolean closer = false, shot = false;
                for (int row = 1; row < o[999][19]; row++) {
                    // Only kinds 1 to 5 count as walking up; the test also needs a kind-9 row and
                    // the player's health below 100, and nothing here resets health.
                    closer |= o[row][19] > 0 && o[row][19] < 6 && distance(row) < start[row];
                    shot |= o[row][19] == 9;
                }
                return closer && shot && o[0][9] < 100;
            }
        }, 30000);
    }

    @Test
    public void c_hitsScoreBleedAndKindSixExplodes() throws Exception {
        final int[][] hitMarks = (int[][]) Phone.get(Game.class, "hitMarks");
        final int[][] particles = (int[][]) Phone.get(Game.class, "particles");
        // Still zero because the earlier tests never fire.
        assertEquals(0, o[0][10]);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return o[0][10] > 0;
            }
        });
        assertTrue(bullet);
        // particles[199][9] is read as a count and count - 1 as the newest row, whose column 0
        // must be positive; the assert before keeps that index from being -1.
        assertTrue(particles[199][9] > 0);
        assertTrue(particles[particles[199][9] - 1][0] > 0);
        // the kind-6 creature in the line of fire went up, and its blast hit the creature next to it
        assertTrue(hitMarks[4][2] > 0);
        assertTrue(o[0][10] >= 2);
    }

    @Test
    public void d_deadCreaturesBecomeCorpsesThatComeBack() throws Exception {
        final int[][] corpses = (int[][]) Phone.get(Game.class, "corpses");
        o[0][10] = 11; // past the level-up at 10
        // A one-element array lets the anonymous check hand back the count it read, since captured
        // locals must be final.
        final int[] corpse = new int[1];
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return (corpse[0] = corpses[6][99]) > 0;
            }
        });
        // Column 2 holds the kind one higher, so a stored 3 means kind 2.
        final int x = corpses[0][corpse[0] - 1], y = corpses[1][corpse[0] - 1], kind = corpses[2][corpse[0] - 1] - 1;
        assertTrue(kind > 0 && kind < 6);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                o[0][9] = 100;
                for (int row = 1; row < o[999][19]; row++) {
                    // A returned creature has the corpse's kind, health above 0, column 2 at 3 and
                    // the corpse's cell; health is pinned as in fireUntil, though FIRE is not held
                    // here.
                    if (o[row][19] == kind && o[row][9] > 0 && o[row][2] == 3 && o[row][0] == x && o[row][1] == y) {
                        return true;
                    }
                }
                return false;
            }
        }, 30000);
    }

    @Test
    public void e_levelUpRaisesTheChosenStat() throws Exception {
        levelUp(49, Canvas.RIGHT, 165);
        assertEquals(1, o[0][11]);
        assertEquals(1, o[0][13]);
        // Integer division makes 1 / 2 zero, so the expected value is 2.
        assertEquals(2 + 1 / 2, o[0][3]);
        Image[][] sprites = (Image[][]) Phone.get(Game.class, "sprites");
        int[] tint = new int[1];
        // The top-left pixel of sprite 14's first frame carries the tint.
        sprites[14][0].getRGB(tint, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff80a880, tint[0]);
    }

    @Test
    public void e_strengthIsKeptAndAddsToTheDamage() throws Exception {
        levelUp(99, Canvas.LEFT, 70);
        // a bullet's damage: 1, the shooting frame (9 less the direction), and the strength
        fireUntil(new Phone.Check() {
            public boolean holds() {
                for (int row = 1; row < o[999][19]; row++) {
                    // For a bullet with direction 2 and strength 1 the expected damage is 1 + 9 -
                    // 2 + 1 = 9.
                    if (o[row][19] == 8 && o[row][9] == 1 && o[row][4] == 1 + 9 - o[row][2] + 1) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(1, o[0][4]);
    }

    @Test
    public void f_deathShowsTheScoreAndTheBestThatOnlyGrows() throws Exception {
        // With no fireUntil running, health stays 0 and the player dies; the wait ends on the menu
        // colour at (0, 0).
        o[0][9] = 0;
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return Phone.pixel(0, 0) == Phone.MENU;
            }
        }, 30000);
        int score = Game.displayScore;
        // At least 50 because the two level-up tests set the score to 49 and 99 before playing on.
        assertTrue(score >= 50);
        assertTrue(Phone.saysSmall("Очки " + score, 60));
        assertTrue(Phone.saysSmall("Рекорд " + score, 80));
        assertEquals(String.valueOf(score), Phone.record("BEST"));
        Phone.action(Canvas.FIRE);
        // FIRE leaves the score screen for the main menu with the arena row, 2, under the bar.
        assertEquals(2, Phone.menuRow());
        Phone.action(Canvas.FIRE);
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return o[0][10] == 0 && o[0][9] == 100 && Phone.pixel(100, 130) == 0xff00c0ff;
            }
        }, 10000);
        // Strength is back to 0, so it lasts only for one run of the arena.
        assertEquals(0, o[0][4]);
        // The second death scores below the first, so the best shown and stored must still be the
        // old score.
        o[0][9] = 0;
        assertTrue(Phone.saysSmall("Рекорд " + score, 80));
        assertTrue(Phone.saysSmall("Очки " + o[0][10], 60));
        assertEquals(String.valueOf(score), Phone.record("BEST"));
    }
}
