/*
 * Runs one isometric shooter level at a time on a 240x320 canvas. loadLevel builds the world from
 * map text and image resources, and render is the per-frame entry point: it draws floors, blood,
 * depth-sorted objects and the HUD, then moves bullets, the player and enemies and tidies the
 * object table. Almost all state lives in the static int table objects, one 20-column row per
 * entity, with row 0 the player and row 999 holding counts, next to the 50x50 tileMap and
 * collision grids indexed by cell. Hits go through attackArea, which deals damage, scores, spills
 * blood, sets walls smoking and opens the level-up screen; in score mode stored corpses can come
 * back to life. The pause, level-up, save and activation screens run their own blocking key loops
 * on the shared GameMain graphics, and the static row and col serve as loop counters in most
 * methods, so a method called inside such a loop must not reuse them.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Flags in this class use -1 for true and 0 for false, so they are tested with != 0 rather than
 * compared with 1.
 */
public final class Game {
    /**
     * gameOver and exitFlag become -1 to end play: gameOver after the player has died and a random
     * roll passes, or both together once level 9 is finished.
     */
    public static int gameOver = 0;
    public static int exitFlag = 0;
    /**
     * vibroOn and musicOn are set only by the options screen inside pause; every vibrate call in
     * this class is gated on vibroOn.
     */
    public static int vibroOn = 0;
    public static int musicOn = 0;
    /**
     * A non-zero showScore switches to score mode: loadLevel loads map 10 whatever level was asked
     * for and resets stats, and render shows the score and revives corpses.
     */
    public static int showScore;
    /**
     * displayScore mirrors the player's score, objects[0][10], on each call of updatePlayer.
     */
    public static int displayScore;

    // Row 999 of this table is bookkeeping: [19] is the number of used rows.
    private static int[][] objects = new int[1000][20];
    /**
     * exitPos holds the exit cell as (x, y), 1-based like every cell coordinate here; standing on
     * it saves and moves on to the next level.
     */
    private static int[] exitPos = new int[2];
    /**
     * level is the map now loaded, 1 to 9 in the campaign or 10 in score mode; saveProgress stores
     * level + 1 so a continued game opens the next map.
     */
    private static int level;
    /**
     * row and col are shared loop counters, not positions: loadLevel, render, drawWorld,
     * drawEffects, openDoors, the update methods and sortObjects all loop on them, so none of them
     * may be called from inside another's loop over the same counter.
     */
    private static int row;
    private static int col;
    /**
     * fieldIdx and tmp are scratch values for the column-by-column swaps in sortObjects and the
     * row copies in removeDeadObjects.
     */
    private static int fieldIdx;
    private static int tmp;
    /**
     * hasKey turns -1 when the player stands on a key tile (4) and lets openDoors open locked
     * doors (tile 10); loadLevel clears it.
     */
    private static int hasKey;
    /**
     * slowMo is toggled by the star key and forced off when the energy in objects[0][16] runs out;
     * while it is on, world updates run only every other frame and player bullets deal 2 more
     * damage.
     */
    private static int slowMo;
    /**
     * killCount rises when a hit leaves a creature at 0 HP or less and falls when
     * removeDeadObjects turns one into a corpse; above 40, render runs a cleanup pass.
     */
    private static int killCount;
    /**
     * collision is indexed [x - 1][y - 1]; -1 marks a cell taken by a wall, door or living
     * creature and 0 a free one. Walkers test the target cell before stepping and carry their mark
     * with them.
     */
    private static int[][] collision;
    /**
     * shot is -1 only while the enemy bullet being processed has just hit the player, and makes
     * updateProjectiles spill blood at the player.
     */
    private static int shot;
    /**
     * firing is -1 while fire is not held and is cleared by each player shot, so the first frame
     * of a press always shoots and holding fire shoots only on a random roll.
     */
    private static int firing;

    /**
     * particles holds up to 200 blood splats as [x, y, image variant, pixel dx, pixel dy];
     * particles[199][9] is the ring cursor, 1 to 200, of the slot written last, and a splat is
     * drawn while its x is above 0.
     */
    private static int[][] particles;
    /**
     * corpses is field-major, corpses[field][slot]: x, y, kind + 1, the two sub-offsets, draw x
     * offset and lift height, the seven values copied from a dying creature.
     */
    private static int[][] corpses;
    /**
     * triggers holds up to four dialog cells as [x, y]; triggers[3][3] is their count, and a
     * trigger whose x is set to 0 has already fired.
     */
    private static int[][] triggers;
    /**
     * text holds the map line or save record being parsed.
     */
    private static String text;
    /**
     * Index lists rebuilt by drawWorld every frame, each keeping its count in its last slot:
     * creatures and pickups (up to 199), player bullets (up to 149), enemy bullets (up to 39).
     * They hold 1-based rows and stay valid only until a sort or removal reorders the table.
     */
    private static int[] creatureIndices;
    private static int[] enemyBulletIndices;
    private static int[] bulletIndices;

    /**
     * tileMap holds one digit per cell, indexed [x - 1][y - 1]: 1 to 4 are floors drawn from
     * tileImages, 4 is also a key, 5 and up are walls that each get an object row, 6 is a door and
     * 10 the locked door.
     */
    private static int[][] tileMap;
    /**
     * sprites rows: 0 is the player and 1 to 6 the creature kinds, 13 frames each; 8 holds the
     * shadow; 9 the five wall images plus the door at index 5; 14 the player bullet and its spent
     * frame; 15 eight enemy bullet frames. Other rows keep the 1x1 images from the static block.
     */
    private static Image[][] sprites;
    /**
     * tileImages holds floor strips cut 21 pixels tall from the tile sheet, indexed by tile code
     * minus 1.
     */
    private static Image[] tileImages;
    /**
     * powerImages holds the four level-up icons cut from power.png, in the order strength,
     * agility, defense, vampirism.
     */
    private static Image[] powerImages;
    private static Image slowMoIcon;
    private static Image slowMoOverlay;

    /**
     * frameTime keeps this frame's start, its end and its length in ms; the length is read by the
     * next frame to tune how often objects are sorted.
     */
    private static int[] frameTime;
    /**
     * frameTimes counts frames per second: [0] window start, [1] now, [2] frames so far in the
     * window, [3] the count of the last finished window.
     */
    private static int[] frameTimes;
    /**
     * timer[0] counts frames since the last sort, and timer[1] is how many frames may pass between
     * sorts, 0 to 4.
     */
    private static int[] timer;
    /**
     * active is -1 on frames where bullets, the player and enemies advance; slow motion flips it
     * every frame.
     */
    private static int active;
    /**
     * animFrame steps through 1 to 8 on active frames and picks the player's walk frame; standing
     * still or dying resets it to 1.
     */
    private static int animFrame;
    /**
     * hitMarks keeps up to four explosion marks as [x, y, frames left]; hitMarks[4][2] is the ring
     * cursor 1 to 4, and marks are drawn only once that cursor is above 0.
     */
    private static int[][] hitMarks;

    private static Image[] bloodImages;
    private static Image tempImage;
    private static Image[] smokeImages;
    private static Image hpIcon;
    private static Image keyIcon;
    private static Image[] poofImages;
    private static Image slotIcon;

    static {
        // Every image starts as a 1x1 image and every table is allocated here, so drawing before
        // loadLevel finds no null.
        showScore = 0;
        displayScore = 0;
        sprites = new Image[16][16];
        // GameMain.counters serves as the loop counter here, like row and col elsewhere.
        for (GameMain.counters[0] = 0; GameMain.counters[0] <= 15; GameMain.counters[0]++) {
            for (GameMain.counters[1] = 0; GameMain.counters[1] <= 15; GameMain.counters[1]++) {
                sprites[GameMain.counters[0]][GameMain.counters[1]] = Image.createImage(1, 1);
            }
        }
        tileMap = new int[50][50];
        collision = new int[50][50];
        smokeImages = new Image[4];
        for (GameMain.counters[0] = 0; GameMain.counters[0] <= 3; GameMain.counters[0]++) {
            smokeImages[GameMain.counters[0]] = Image.createImage(1, 1);
        }
        // corpses is 7 fields by 100 slots; particles is 200 slots by 10 fields.
        corpses = new int[7][100];
        particles = new int[200][10];
        bloodImages = new Image[2];
        for (GameMain.counters[0] = 0; GameMain.counters[0] <= 1; GameMain.counters[0]++) {
            bloodImages[GameMain.counters[0]] = Image.createImage(1, 1);
        }
        poofImages = new Image[3];
        for (GameMain.counters[0] = 0; GameMain.counters[0] <= 2; GameMain.counters[0]++) {
            poofImages[GameMain.counters[0]] = Image.createImage(1, 1);
        }
        powerImages = new Image[4];
        for (GameMain.counters[0] = 0; GameMain.counters[0] <= 3; GameMain.counters[0]++) {
            powerImages[GameMain.counters[0]] = Image.createImage(1, 1);
        }
        tileImages = new Image[10];
        for (GameMain.counters[0] = 0; GameMain.counters[0] <= 9; GameMain.counters[0]++) {
            tileImages[GameMain.counters[0]] = Image.createImage(1, 1);
        }
        triggers = new int[4][4];
        frameTimes = new int[5];
        timer = new int[2];
        frameTime = new int[3];
        tempImage = Image.createImage(1, 1);
        hpIcon = Image.createImage(1, 1);
        slotIcon = Image.createImage(1, 1);
        slowMoIcon = Image.createImage(1, 1);
        keyIcon = Image.createImage(1, 1);
        slowMoOverlay = Image.createImage(1, 1);
        row = 0;
        col = 0;
        animFrame = 0;
        level = 0;
        killCount = 0;
        fieldIdx = 0;
        tmp = 0;
        creatureIndices = new int[200];
        bulletIndices = new int[150];
        enemyBulletIndices = new int[40];
        hitMarks = new int[5][3];
        shot = 0;
        firing = 0;
        hasKey = 0;
        slowMo = 0;
        active = 0;
        text = new String();
    }

    private static void activate(RecordStore store) {
        // Blocks until a country is chosen and the activation message is sent, then writes a
        // record into store so checkSave finds it non-empty next time.
        try {
            int code;
            new Command(new String(), 1, 1);
            InputStream inputStream = TextRenderer.openResource("/sale.txt");
            // Only the first line of /sale.txt is kept; it becomes the body of the message.
            String tempLine = TextRenderer.readLine(inputStream);
            String message = new String(tempLine);
            TextRenderer.closeStream(inputStream);
            TextRenderer.collectGarbage();
            // wait for key release
            while (GameMain.keyCode != 0) {
            }
            TextRenderer.setCurrentFont(0);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, the same anchor the other drawImage calls
            // spell out.
            GameMain.graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
            // The notice is wrapped into a 220 by 300 box starting at (10, 10) and drawn line by
            // line.
            TextRenderer.setBounds(10, 10, 220, 300);
            TextRenderer.wrapText(new StringBuffer().append("Для продолжения игры пройдите активацию. Стоимость активации ~30 рублей. Точную стоимоть отправки смс на номер 8055 Вы").append(" можете узнать у оператора.").toString());
            TextRenderer.drawLines();
            GameMain instance = GameMain.instance;
            // repaint followed by serviceRepaints puts the buffer on screen now, before the
            // busy-waits below start.
            instance.repaint();
            instance.serviceRepaints();

            // The notice waits first for any held key to be let go and then for a fresh press, so
            // the key that led here cannot dismiss it.
            while (GameMain.keyCode != 0) {
            }
            TextRenderer.setCurrentFont(2);
            // wait for a key press
            while (GameMain.keyCode == 0) {
            }

            // List type 3 is List.IMPLICIT; the list becomes the current screen and FW.instance
            // receives its commands.
            FW.mainList = new List("Выберите страну", 3);
            Display.getDisplay(FW.instance).setCurrent(FW.mainList);
            FW.currentScreen = FW.mainList;
            FW.mainList.setCommandListener(FW.instance);
            int russianItem = FW.mainList.append("Россия", null);
            int ukraineItem = FW.mainList.append("Украина", null);
            int kazakhItem = FW.mainList.append("Казахстан", null);
            Command selectCmd = new Command("Выбрать", 1, 1);
            // lastCommand is cleared before the wait so an earlier command cannot end it; the loop
            // then spins until it refers to selectCmd.
            FW.lastCommand = null;
            FW.currentScreen.addCommand(selectCmd);
            Command pressed;
            do {
                pressed = FW.lastCommand;
            } while (pressed != selectCmd);

            // The display goes back to the game canvas before the send starts.
            Display.getDisplay(FW.instance).setCurrent(GameMain.instance);
            FW.currentScreen = GameMain.instance;
            // The number to send to is chosen by the selected country, with 0 when none of the
            // three items matched.
            if (FW.mainList.getSelectedIndex() == russianItem) {
                code = 8055;
            } else if (FW.mainList.getSelectedIndex() == ukraineItem) {
                code = 8385;
            } else if (FW.mainList.getSelectedIndex() == kazakhItem) {
                code = 7136;
            } else {
                code = 0;
            }

            int smsResult = SmsSender.sendMessage(new StringBuffer().append("sms://").append(code).toString(), new StringBuffer().append("YOUR_SMS_PREFIX ").append(message).toString());
            if (smsResult != -1) {
                FW.instance.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000L);
            }

            // Polls every 100 ms until SmsSender reports the send finished, then checks its status
            // by the same -1 rule.
            while (SmsSender.isSending() != 0) {
                Thread.sleep(100L);
            }

            int smsStatus = SmsSender.getStatus();
            if (smsStatus != -1) {
                FW.instance.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000L);
            }

            // A record in store marks activation done: checkSave calls activate only while the
            // store is empty.
            TextRenderer.addRecord(store, "844236");
        } catch (Throwable thrown) {
            // Checked errors from resources, RMS and sleeping pass through unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Returns the index-th space-separated token of the input.
    private static String getToken(String input, int index) {
        // Reads from a 1-based position, appending characters until the next one is a space, then
        // skips that space; each pass of the outer loop consumes one token and only the last is
        // returned. Example: for "3 2 15 e" and index 2, the first pass reads "3" and leaves
        // position at 3, the second reads "2".
        String tokenValue = new String();
        int position = 1;
        for (int token = 1; index >= token; token++) {
            tokenValue = new String("");
            String part = new String("");
            // A token is read only while at least two characters remain from its start, so the
            // last value of a record needs text after it; saveProgress appends " e" for that. An
            // index of 0 or less returns the empty string.
            if (position + 1 < input.length()) {
                while (part.compareTo(" ") != 0) {
                    String letter = input.substring(position - 1, position);
                    String accumulated = new StringBuffer().append(tokenValue).append(letter).toString();
                    tokenValue = new String(accumulated);
                    part = new String(input.substring(position, position + 1));
                    position++;
                }
            }

            // This skips the single space between tokens, so tokens must be separated by exactly
            // one space.
            position++;
        }

        return new String(tokenValue);
    }

    private static void checkSave() {
        // Runs activation when the store named by this prefix plus 23 holds no record yet.
        String storePrefix = new StringBuffer().append("q42").append('\u0080').toString();
        RecordStore store = TextRenderer.openRecordStore(new StringBuffer().append(storePrefix).append(23).toString());
        // A next record id of 1 is taken to mean the store has no records.
        int recordCount = TextRenderer.nextRecordId(store);
        if (recordCount == 1) {
            activate(store);
        }

        TextRenderer.closeRecordStore(store);
    }

    private static void saveProgress() {
        // Writes one record of eight space-separated numbers and a closing " e": level + 1, speed,
        // score, level-ups, strength, agility, defense and vampirism, the order loadLevel reads
        // back.
        RecordStore store = TextRenderer.openRecordStore("Save");
        int recordCount = TextRenderer.nextRecordId(store);
        String dataStr;
        int statValue;
        // An empty store gets a new record, otherwise the existing one is overwritten, so the
        // store keeps a single save; both branches build the same string.
        if (recordCount == 1) {
            statValue = level + 1;
            dataStr = "";
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][3];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][10];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][11];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][4];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][13];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][14];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][15];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(" e").toString();
            row = TextRenderer.addRecord(store, dataStr);
        } else {
            statValue = level + 1;
            dataStr = "";
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][3];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][10];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][11];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][4];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][13];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][14];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(' ').toString();
            statValue = objects[0][15];
            dataStr = new StringBuffer().append(dataStr).append(statValue).toString();
            dataStr = new StringBuffer().append(dataStr).append(" e").toString();
            TextRenderer.updateRecord(store, dataStr);
        }

        TextRenderer.closeRecordStore(store);
    }

    private static void pause() {
        // Shows a blocking pause menu of Continue, Options and Exit and returns only once Continue
        // is chosen; cursor value 50 is the signal that ends the loop.
        try {
            int pauseCursor = 0;
            int settingsCursor = 0;
            Image menuImage = Image.createImage("/menu.png");

            int action;
            do {
                // Each pass redraws the menu; the timing below keeps a held direction from
                // repeating faster than once per 50 ms.
                int loopStart = (int) System.currentTimeMillis();
                // The cursor wraps: down from Exit returns to Continue, up from Continue goes to
                // Exit.
                if (pauseCursor > 2) {
                    pauseCursor = 0;
                }

                if (pauseCursor < 0) {
                    pauseCursor = 2;
                }

                GameMain.graphics.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                GameMain.graphics.setColor(0, 150, 0);
                // The green highlight sits 2 pixels below the text of the selected row, 20 pixels
                // per item, and is as wide as the first label plus 10.
                GameMain.graphics.fillRect((240 - TextRenderer.measureWidth("Продолжить")) / 2 - 5, pauseCursor * 20 + 52, TextRenderer.measureWidth("Продолжить") + 10, 20);
                TextRenderer.drawText("Продолжить", (240 - TextRenderer.measureWidth("Продолжить")) / 2, 50);
                TextRenderer.drawText("Опции", (240 - TextRenderer.measureWidth("Опции")) / 2, 70);
                TextRenderer.drawText("Выход", (240 - TextRenderer.measureWidth("Выход")) / 2, 90);
                GameMain.graphics.setColor(255, 255, 255);
                GameMain.instance.repaint();
                GameMain.instance.serviceRepaints();
                int loopEnd = (int) System.currentTimeMillis();
                int keyCode = GameMain.keyCode;
                // Only when a key is held and the pass took under 50 ms is the remainder slept
                // off.
                if ((keyCode != 0 ? GameMain.instance.getGameAction(keyCode) : 0) != 0 & loopEnd - loopStart < 50) {
                    Thread.sleep(50 - loopEnd + loopStart);
                }

                // wait for key release, then for the next key press
                while (GameMain.keyCode != 0) {
                }

                // Spins until the pressed key maps to a game action; keys without one are ignored.
                do {
                    keyCode = GameMain.keyCode;
                    action = keyCode != 0 ? GameMain.instance.getGameAction(keyCode) : 0;
                } while (action == 0);

                // Fire on Continue sets the cursor to 50, outside the wrap range, which ends the
                // loop after this pass.
                if (action == Canvas.FIRE & pauseCursor == 0) {
                    pauseCursor = 50;
                }

                // Options opens a submenu that loops until Fire is pressed on OK, its third row.
                if (action == Canvas.FIRE & pauseCursor == 1) {
                    while (GameMain.keyCode != 0) {
                    }

                    String volumeState = "ВЫКЛ";
                    String vibroState = "ВЫКЛ";

                    do {
                        GameMain.graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                        GameMain.graphics.setColor(0, 150, 0);
                        // The highlight here starts at 73 to sit under rows drawn from y 70.
                        GameMain.graphics.fillRect((240 - TextRenderer.measureWidth("Продолжить")) / 2 - 5, settingsCursor * 20 + 73, TextRenderer.measureWidth("Продолжить") + 10, 20);
                        TextRenderer.setCurrentFont(2);
                        TextRenderer.drawText("Звук " + volumeState, (240
                                - TextRenderer.measureWidth("Звук " + volumeState))
                                / 2, 70);
                        TextRenderer.drawText("Вибро " + vibroState, (240
                                - TextRenderer.measureWidth("Вибро " + vibroState))
                                / 2, 90);
                        TextRenderer.drawText("OK", (240 - TextRenderer.measureWidth("OK")) / 2, 110);
                        GameMain.instance.repaint();
                        GameMain.instance.serviceRepaints();

                        while (GameMain.keyCode != 0) {
                        }

                        // The short sleep after release keeps one press from being read twice.
                        Thread.sleep(100L);

                        do {
                            keyCode = GameMain.keyCode;
                            action = keyCode != 0 ? GameMain.instance.getGameAction(keyCode) : 0;
                        } while (action == 0);

                        // Down and Up move the submenu cursor by one between 0 and 2 without
                        // wrapping.
                        if (action == Canvas.DOWN) {
                            if (settingsCursor == 0) {
                                settingsCursor = 1;
                            } else {
                                settingsCursor = 2;
                            }
                        }

                        if (action == Canvas.UP) {
                            if (settingsCursor == 2) {
                                settingsCursor = 1;
                            } else {
                                settingsCursor = 0;
                            }
                        }

                        // Fire flips the label of the row under the cursor; the flags themselves
                        // change only after OK.
                        if (action == Canvas.FIRE) {
                            if (settingsCursor == 0) {
                                if (volumeState.compareTo("ВЫКЛ") == 0) {
                                    volumeState = "ВКЛ";
                                } else {
                                    volumeState = "ВЫКЛ";
                                }
                            }

                            if (settingsCursor == 1) {
                                if (vibroState.compareTo("ВЫКЛ") == 0) {
                                    vibroState = "ВКЛ";
                                } else {
                                    vibroState = "ВЫКЛ";
                                }
                            }
                        }
                    } while (!(settingsCursor == 2 & action == Canvas.FIRE));

                    // The labels become the -1/0 flags read by the rest of the game.
                    if (volumeState.compareTo("ВКЛ") == 0) {
                        musicOn = -1;
                    } else {
                        musicOn = 0;
                    }

                    if (vibroState.compareTo("ВКЛ") == 0) {
                        vibroOn = -1;
                    } else {
                        vibroOn = 0;
                    }

                    // Sound on loads, loops and starts the MIDI resource; each of the three calls
                    // must return -1, any other result destroys the app.
                    if (musicOn != 0) {
                        if (MusicPlayer.load("/snd.mid", "audio/midi") != -1) {
                            FW.instance.destroyApp(true);
                            Thread.currentThread().join();
                            Thread.sleep(1000L);
                        }

                        if (MusicPlayer.loopPlayback() != -1) {
                            FW.instance.destroyApp(true);
                            Thread.currentThread().join();
                            Thread.sleep(1000L);
                        }

                        if (MusicPlayer.play() != -1) {
                            FW.instance.destroyApp(true);
                            Thread.currentThread().join();
                            Thread.sleep(1000L);
                        }
                    } else {
                        MusicPlayer.stop();
                    }

                    // Waits for OK to be released so the pause loop does not read it as a fresh
                    // Fire.
                    while (GameMain.keyCode != 0) {
                    }
                }

                // Exit destroys the app from inside the pause loop.
                if (action == Canvas.FIRE & pauseCursor == 2) {
                    FW.instance.destroyApp(true);
                    Thread.currentThread().join();
                    Thread.sleep(1000L);
                }

                if (action == Canvas.UP) {
                    pauseCursor--;
                }

                if (action == Canvas.DOWN) {
                    pauseCursor++;
                }
            } while (pauseCursor != 50);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void drawMessage(String text) {
        // Paints a white full-screen panel with a black label at the top left; loadLevel uses it
        // to mark each loading stage in the buffer.
        GameMain.graphics.setColor(255, 255, 255);
        GameMain.graphics.fillRect(0, 0, 240, 320);
        GameMain.graphics.setColor(0, 0, 0);
        GameMain.graphics.drawString(text, 1, 1, 20);
    }

    //load level
    public static void loadLevel(int targetLevel) {
        // Rebuilds all level state; a targetLevel of 10 means continue from the Save store. The
        // map file is read in one fixed order: 50 tile lines, then enemy, trigger, player, door
        // and exit sections. Row 0 of objects is not cleared, so the player's stats carry from
        // level to level except on level 1 and in score mode.
        try {
            Image loadScreen = Image.createImage("/splash2.png");
            GameMain.graphics.drawImage(loadScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
            TextRenderer.setCurrentFont(2);
            // The loading text sits 80 pixels above the bottom of the screen image.
            TextRenderer.drawText("ЗАГРУЗКА...", (240 - TextRenderer.measureWidth("ЗАГРУЗКА...")) / 2, GameMain.screenImage.getHeight() - 80);
            GameMain.instance.repaint();
            GameMain.instance.serviceRepaints();
            TextRenderer.collectGarbage();
            drawMessage("store");
            int levelToLoad;
            // Continue: an empty Save store starts at level 1, otherwise the eight saved numbers
            // are read back, the first being the level.
            if (targetLevel == 10) {
                RecordStore saveStore = TextRenderer.openRecordStore("Save");
                if (TextRenderer.nextRecordId(saveStore) == 1) {
                    levelToLoad = 1;
                } else {
                    String record = TextRenderer.readRecord(saveStore);
                    text = new String(record);
                    // Tokens come back in saveProgress order: level, speed [3], score [10],
                    // level-ups [11], strength [4], agility [13], defense [14], vampirism [15].
                    levelToLoad = TextRenderer.parseInt(getToken(text, 1));
                    int parsedSpeed = TextRenderer.parseInt(getToken(text, 2));
                    objects[0][3] = parsedSpeed;
                    int parsedScore = TextRenderer.parseInt(getToken(text, 3));
                    objects[0][10] = parsedScore;
                    int parsedLevelUps = TextRenderer.parseInt(getToken(text, 4));
                    objects[0][11] = parsedLevelUps;
                    int parsedStrength = TextRenderer.parseInt(getToken(text, 5));
                    objects[0][4] = parsedStrength;
                    int parsedAgility = TextRenderer.parseInt(getToken(text, 6));
                    objects[0][13] = parsedAgility;
                    int parsedDefense = TextRenderer.parseInt(getToken(text, 7));
                    objects[0][14] = parsedDefense;
                    int parsedVampirism = TextRenderer.parseInt(getToken(text, 8));
                    objects[0][15] = parsedVampirism;
                }

                TextRenderer.closeRecordStore(saveStore);
            } else {
                levelToLoad = targetLevel;
            }

            // A save written after map 9 holds 10; the cap makes it reload map 9 rather than the
            // score map.
            if (levelToLoad > 9) {
                levelToLoad = 9;
            }

            // From level 2 on, loading also runs the activation check.
            if (levelToLoad > 1) {
                checkSave();
            }

            // Score mode replaces the level after the cap, so only showScore leads to map 10 here.
            if (showScore != 0) {
                levelToLoad = 10;
            }

            drawMessage("unload");
            // Clears rows 2 to 1000 (indices 1 to 999), the bookkeeping row included, and leaves
            // the player row.
            for (row = 2; row <= 1000; row++) {
                for (col = 1; col <= 20; col++) {
                    objects[row - 1][col - 1] = 0;
                }
            }

            for (row = 1; row <= 50; row++) {
                for (col = 1; col <= 50; col++) {
                    collision[row - 1][col - 1] = 0;
                }
            }

            // Per-level flags and the trigger table, including its count in triggers[3][3], start
            // empty.
            shot = 0;
            firing = 0;
            hasKey = 0;
            slowMo = 0;
            gameOver = 0;
            exitFlag = 0;
            for (row = 1; row <= 4; row++) {
                for (col = 1; col <= 4; col++) {
                    triggers[row - 1][col - 1] = 0;
                }
            }

            killCount = 0;
            // Only corpse fields x, y and kind are cleared; a slot with x 0 is neither drawn nor
            // revived, so that is enough. The ring cursor in corpses[6][99] carries over.
            for (row = 1; row <= 100; row++) {
                for (col = 1; col <= 3; col++) {
                    corpses[col - 1][row - 1] = 0;
                }
            }

            drawMessage("objects");
            level = levelToLoad;
            hpIcon = Image.createImage("/hp.png");
            keyIcon = Image.createImage("/kf.png");
            slotIcon = Image.createImage("/key.png");
            slowMoOverlay = Image.createImage("/slomo.png");
            slowMoIcon = Image.createImage("/slm.png");
            // The table count starts at 1 for the player row, and slow-motion energy starts full
            // at 128, which is also the bar width in pixels.
            objects[999][19] = 1;
            objects[0][16] = 128;
            // Each /objectN.png, N from 1 to 7, is cut into 13 equal frames for sprites row N - 1,
            // with a 100 ms pause after each sheet.
            for (row = 1; row <= 7; row++) {
                String spritePath = new StringBuffer().append("/object").append(row).toString();
                tempImage = Image.createImage(new StringBuffer().append(spritePath).append(".png").toString());
                TextRenderer.setSourceImage(tempImage);
                for (col = 1; col <= 13; col++) {
                    // Frame width is a thirteenth of the sheet passed through Geometry.snap and
                    // Geometry.scale; the 0-based frame k starts at k times that width.
                    Image frame = TextRenderer.copySourceRegion((col - 1) * Geometry.scale(Geometry.snap(tempImage.getWidth() / 13)), 0, Geometry.scale(Geometry.snap(tempImage.getWidth() / 13)), tempImage.getHeight());
                    sprites[row - 1][col - 1] = frame;
                }

                TextRenderer.reset();
                TextRenderer.collectGarbage();
                Thread.sleep(100L);
            }

            // The shadow at sprites[8][0] is drawn for objects of kind above 9, such as pickups.
            Image shadowImage = Image.createImage("/object9.png");
            sprites[8][0] = shadowImage;
            tempImage = Image.createImage("/power.png");
            TextRenderer.setSourceImage(tempImage);
            for (row = 1; row <= 4; row++) {
                Image powerImage = TextRenderer.copySourceRegion((row - 1) * Geometry.scale(Geometry.snap(tempImage.getWidth() / 4)), 0, Geometry.scale(Geometry.snap(tempImage.getWidth() / 4)), tempImage.getHeight());
                powerImages[row - 1] = powerImage;
            }

            drawMessage("blood");
            // Blood slots lose their position, and each gets a random variant, 0 or 1, selecting
            // one of the two blood images.
            for (row = 1; row <= 200; row++) {
                for (col = 1; col <= 2; col++) {
                    particles[row - 1][col - 1] = 0;
                }
            }

            for (row = 1; row <= 200; row++) {
                int bloodVariant = (GameMain.random.nextInt() & 2147483647) % 2;
                particles[row - 1][2] = bloodVariant;
            }

            // wb.png is cut into four quarter-size smoke frames: its top row gives frames 0 and 1,
            // its bottom row 2 and 3.
            tempImage = Image.createImage("/wb.png");
            TextRenderer.setSourceImage(tempImage);
            for (row = 1; row <= 2; row++) {
                Image smokeTop = TextRenderer.copySourceRegion((row - 1) * (tempImage.getWidth() / 2), 0, tempImage.getWidth() / 2, tempImage.getHeight() / 2);
                smokeImages[row - 1] = smokeTop;
            }

            for (row = 3; row <= 4; row++) {
                Image smokeBottom = TextRenderer.copySourceRegion((row - 3) * (tempImage.getWidth() / 2), tempImage.getHeight() / 2, tempImage.getWidth() / 2, tempImage.getHeight() / 2);
                smokeImages[row - 1] = smokeBottom;
            }

            // Blood and poof sheets are cut into 2 and 3 equal-width frames the same way as the
            // creature sheets.
            tempImage = Image.createImage("/blood.png");
            TextRenderer.setSourceImage(tempImage);
            for (row = 1; row <= 2; row++) {
                Image bloodImage = TextRenderer.copySourceRegion((row - 1) * Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), 0, Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), tempImage.getHeight());
                bloodImages[row - 1] = bloodImage;
            }

            tempImage = Image.createImage("/blood_poof.png");
            TextRenderer.setSourceImage(tempImage);
            for (row = 1; row <= 3; row++) {
                Image poofImage = TextRenderer.copySourceRegion((row - 1) * Geometry.scale(Geometry.snap(tempImage.getWidth() / 3)), 0, Geometry.scale(Geometry.snap(tempImage.getWidth() / 3)), tempImage.getHeight());
                poofImages[row - 1] = poofImage;
            }

            drawMessage("map");
            // The map file is /map<level>.txt; its first 50 lines hold 50 tile digits each.
            String mapPath = new StringBuffer().append("/map").append(levelToLoad).toString();
            InputStream mapInput = TextRenderer.openResource(new StringBuffer().append(mapPath).append(".txt").toString());

            for (row = 1; row <= 50; row++) {
                String workLine = TextRenderer.readLine(mapInput);
                text = new String(workLine);

                for (col = 1; col <= 50; col++) {
                    // Character col of line row goes to tileMap[col - 1][row - 1], so each line is
                    // one y and the position along it is x.
                    int tileType = TextRenderer.parseInt(String.valueOf((char) TextRenderer.charAt(text, col - 1)));
                    tileMap[col - 1][row - 1] = tileType;
                }
            }

            drawMessage("walls");
            // Every tile above 4 becomes a kind-0 row at (x, y) with its tile code in [2] and lift
            // height 61, and blocks its cell.
            for (row = 1; row <= 50; row++) {
                for (col = 1; col <= 50; col++) {
                    if (tileMap[row - 1][col - 1] > 4) {
                        int newObjectCount = objects[999][19] + 1;
                        objects[999][19] = newObjectCount;
                        objects[objects[999][19] - 1][0] = row;
                        objects[objects[999][19] - 1][1] = col;
                        objects[objects[999][19] - 1][2] = tileMap[row - 1][col - 1];
                        objects[objects[999][19] - 1][8] = 61;
                        collision[row - 1][col - 1] = -1;
                    }
                }
            }

            // [17] records the first row after the walls.
            objects[999][17] = objects[999][19] + 1;
            ImageEffects.prepare();
            String wallPrefix;

            // Maps 1 to 3 use the plain wall images, 4 to 6 the a set, 7 and up, map 10 included,
            // the b set; each image passes through ImageEffects.process.
            if (levelToLoad >= 4) {
                if (levelToLoad >= 7) {
                    for (row = 10; row <= 14; row++) {
                        wallPrefix = new StringBuffer().append("/object").append(row).toString();
                        Image wallImage = ImageEffects.process(Image.createImage(new StringBuffer().append(wallPrefix).append("b.png").toString()));
                        // object10 to object14 fill sprites[9][0..4], matching wall codes 5 to 9
                        // through the index code - 5.
                        sprites[9][row - 9 - 1] = wallImage;
                    }
                } else {
                    for (row = 10; row <= 14; row++) {
                        wallPrefix = new StringBuffer().append("/object").append(row).toString();
                        Image wallImage = ImageEffects.process(Image.createImage(new StringBuffer().append(wallPrefix).append("a.png").toString()));
                        sprites[9][row - 9 - 1] = wallImage;
                    }
                }
            } else {
                for (row = 10; row <= 14; row++) {
                    wallPrefix = new StringBuffer().append("/object").append(row).toString();
                    Image wallImage = ImageEffects.process(Image.createImage(new StringBuffer().append(wallPrefix).append(".png").toString()));
                    sprites[9][row - 9 - 1] = wallImage;
                }
            }

            Image doorImage = Image.createImage("/door.png");
            // The door sprite at sprites[9][5] matches the locked door's code 10.
            sprites[9][5] = doorImage;
            drawMessage("enemies");
            // Three lines are read here and only the third is kept, as the first enemy line.
            String enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);
            enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);
            enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);

            // Enemy lines are fixed-width "XX YY T": x in columns 0 to 1, y in 3 to 4, type in 6,
            // read until a line equal to ###. The body runs before the check, so the section needs
            // at least one entry.
            do {
                int newEnemyIdx = objects[999][19] + 1;
                objects[999][19] = newEnemyIdx;
                int eRow = TextRenderer.parseInt(text.substring(0, 2));
                objects[objects[999][19] - 1][0] = eRow;
                int eCol = TextRenderer.parseInt(text.substring(3, 5));
                objects[objects[999][19] - 1][1] = eCol;
                String eTypeStr = text.substring(6, 7);
                int eType = TextRenderer.parseInt(eTypeStr);
                objects[objects[999][19] - 1][19] = eType;
                objects[objects[999][19] - 1][2] = 1;
                // Types below 2 get speed 3, all others speed 2.
                if (objects[objects[999][19] - 1][19] < 2) {
                    objects[objects[999][19] - 1][3] = 3;
                } else {
                    objects[objects[999][19] - 1][3] = 2;
                }

                // Types 8 and 9 become kinds 10 and 11, keeping 8 and 9 free for the two bullet
                // kinds.
                if (objects[objects[999][19] - 1][19] > 7) {
                    objects[objects[999][19] - 1][19] += 2;
                }

                // Draw offset [7] centres the first frame on the cell's 21-pixel half, and lift
                // [8] raises it by its height beyond 21; a frame 40 pixels tall gets lift 19.
                int halfWidth = Geometry.scale(Geometry.snap(sprites[objects[objects[999][19] - 1][19] + 1 - 1][0].getWidth() / 2));
                objects[objects[999][19] - 1][7] = 21 - halfWidth;
                int liftHeight = sprites[objects[objects[999][19] - 1][19] + 1 - 1][0].getHeight() - 21;
                objects[objects[999][19] - 1][8] = liftHeight;
                // Starting HP is kind times 20, except kind 6 with 1 and kind 5 with 100 shifted
                // left twice, 400. Example: kind 3 starts at 60, a kind-10 pickup at 200.
                if (objects[objects[999][19] - 1][19] == 6) {
                    objects[objects[999][19] - 1][9] = 1;
                } else {
                    objects[objects[999][19] - 1][9] = objects[objects[999][19] - 1][19] * 20;
                }

                if (objects[objects[999][19] - 1][19] == 5) {
                    objects[objects[999][19] - 1][9] <<= 2;
                }

                // Creatures, kinds below 8, block their cell; pickups do not.
                if (objects[objects[999][19] - 1][19] < 8) {
                    collision[objects[objects[999][19] - 1][0] - 1][objects[objects[999][19] - 1][1] - 1] = -1;
                }

                enemyLine = TextRenderer.readLine(mapInput);
                text = new String(enemyLine);
            } while (text.compareTo("###") != 0);

            // [18] marks the first row after the enemies; render compares the count against it to
            // decide when to clean up.
            objects[999][18] = objects[999][19] + 1;
            drawMessage("dialogs");
            enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);

            // Trigger lines are "XX YY" until ###. triggers has four rows, so a level holds at
            // most four; a fourth shares row 3 with the count, which sits in column 3 and is not
            // overwritten.
            do {
                int newTriggerIdx = triggers[3][3] + 1;
                triggers[3][3] = newTriggerIdx;
                int triggerRow = TextRenderer.parseInt(text.substring(0, 2));
                triggers[triggers[3][3] - 1][0] = triggerRow;
                int triggerCol = TextRenderer.parseInt(text.substring(3, 5));
                triggers[triggers[3][3] - 1][1] = triggerCol;
                enemyLine = TextRenderer.readLine(mapInput);
                text = new String(enemyLine);
            } while (text.compareTo("###") != 0);

            // The line after ### is the player line "XX YY D": start cell and facing.
            enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);
            drawMessage("states");
            String playerXStr = text.substring(0, 2);
            int playerX = TextRenderer.parseInt(playerXStr);
            objects[0][0] = playerX;
            String playerYStr = text.substring(3, 5);
            int playerY = TextRenderer.parseInt(playerYStr);
            objects[0][1] = playerY;
            String playerDirStr = text.substring(6, 7);
            int playerDir = TextRenderer.parseInt(playerDirStr);
            objects[0][2] = playerDir;
            // Level 1 and score mode reset speed here, and reset the saved stats (columns 4 and
            // 10..15) further below, so a new game starts from base stats.
            if (levelToLoad == 1 | levelToLoad == 10) {
                objects[0][3] = 2;
            }

            // The player starts every level at 100 HP.
            objects[0][9] = 100;
            enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);
            // The next line places the locked door: a kind-0 row with code 10 and lift 61, a
            // blocked cell and tile 10 in the map.
            int doorObjIdx = objects[999][19] + 1;
            objects[999][19] = doorObjIdx;
            int doorX = TextRenderer.parseInt(text.substring(0, 2));
            objects[objects[999][19] - 1][0] = doorX;
            int doorY = TextRenderer.parseInt(text.substring(3, 5));
            objects[objects[999][19] - 1][1] = doorY;
            objects[objects[999][19] - 1][2] = 10;
            objects[objects[999][19] - 1][8] = 61;
            objects[objects[999][19] - 1][19] = 0;
            collision[objects[objects[999][19] - 1][0] - 1][objects[objects[999][19] - 1][1] - 1] = -1;
            tileMap[objects[objects[999][19] - 1][0] - 1][objects[objects[999][19] - 1][1] - 1] = 10;
            enemyLine = TextRenderer.readLine(mapInput);
            text = new String(enemyLine);
            // The last line read is the exit cell, "XX YY".
            int exitX = TextRenderer.parseInt(text.substring(0, 2));
            exitPos[0] = exitX;
            int exitY = TextRenderer.parseInt(text.substring(3, 5));
            exitPos[1] = exitY;
            TextRenderer.closeStream(mapInput);
            if (levelToLoad == 1 | levelToLoad == 10) {
                for (row = 11; row <= 16; row++) {
                    objects[0][row - 1] = 0;
                }
                objects[0][4] = 0;
            }

            int midObjectIndex = objects[999][19] / 2;
            objects[999][16] = midObjectIndex;
            drawMessage("bullets");
            // object15.png is cut in two halves: the flying bullet and its spent frame.
            tempImage = Image.createImage("/object15.png");
            TextRenderer.setSourceImage(tempImage);
            for (col = 0; col <= 1; col++) {
                Image bullet = TextRenderer.copySourceRegion(Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)) * col, 0, Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), tempImage.getHeight());
                sprites[14][col + 1 - 1] = bullet;
            }

            // object16.png is a two-column grid of 8-pixel rows; row r goes to sprites[15][2r] and
            // [2r + 1], and an enemy bullet picks its row from its shooter's kind.
            tempImage = Image.createImage("/object16.png");
            TextRenderer.setSourceImage(tempImage);
            for (col = 0; col <= 1; col++) {
                Image effectImg1 = TextRenderer.copySourceRegion(Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)) * col, 0, Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), 8);
                sprites[15][col + 1 - 1] = effectImg1;
            }

            for (col = 0; col <= 1; col++) {
                Image effectImg2 = TextRenderer.copySourceRegion(Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)) * col, 8, Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), 8);
                sprites[15][col + 3 - 1] = effectImg2;
            }

            for (col = 0; col <= 1; col++) {
                Image effectImg3 = TextRenderer.copySourceRegion(Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)) * col, 16, Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), 8);
                sprites[15][col + 5 - 1] = effectImg3;
            }

            for (col = 0; col <= 1; col++) {
                Image effectImg4 = TextRenderer.copySourceRegion(Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)) * col, 24, Geometry.scale(Geometry.snap(tempImage.getWidth() / 2)), 8);
                sprites[15][col + 7 - 1] = effectImg4;
            }

            drawMessage("tiles");
            // The floor sheet follows the same map ranges as the wall images.
            if (levelToLoad < 4) {
                tempImage = Image.createImage("/tile.png");
            } else if (levelToLoad < 7) {
                tempImage = Image.createImage("/tilea.png");
            } else {
                tempImage = Image.createImage("/tileb.png");
            }

            TextRenderer.setSourceImage(tempImage);

            // Strips are 21 pixels tall and as wide as the sheet; their count is the sheet height
            // over 21, passed through snap and scale.
            for (row = 1; row <= Geometry.scale(Geometry.snap(tempImage.getHeight() / 21)); row++) {
                Image tile = TextRenderer.copySourceRegion(0, (row - 1) * 21, tempImage.getWidth(), 21);
                tileImages[row - 1] = tile;
            }

            // The exit cell is freed last, whatever was placed on it earlier.
            collision[exitPos[0] - 1][exitPos[1] - 1] = 0;
            TextRenderer.collectGarbage();
            Thread.sleep(100L);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the first 100 slots are drawn as corpses, since corpses has 100 columns. Blood uses all
     * 200 particle slots.
     */
    private static void drawEffects() {
        for (row = 1; row <= 100; row++) {
            if (particles[row - 1][0] > 0) {
                Image blood = bloodImages[particles[row - 1][2] + 1 - 1];
                // Splats use the floor projection plus their own pixel offset. Example: a splat at
                // (12, 10) with zero offsets and the player at (10, 10) with zero sub-offsets
                // lands at x 252 - 210 - 210 + 210 + 100 = 142 and y 120 + 100 - 100 - 100 + 150 =
                // 170.
                int offsetX = particles[row - 1][0] * 21
                        + particles[row - 1][3]
                        - particles[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        + 100;
                int offsetY = particles[row - 1][0] * 10
                        + particles[row - 1][4]
                        + particles[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + 150;
                GameMain.graphics.drawImage(blood, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            }

            // Corpses are drawn with frame 12, the last of their kind's sheet, at their cell plus
            // the sub-offsets and draw offset they died with, raised by their lift height.
            if (corpses[0][row - 1] > 0) {
                // corpses[2] holds kind + 1, so subtracting 1 gives the sprite row.
                int effectSprite = corpses[2][row - 1] - 1;
                Image currentSprite = sprites[effectSprite][12];
                int screenX = corpses[0][row - 1] * 21
                        - corpses[1][row - 1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + (corpses[3][row - 1] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        - (corpses[4][row - 1] << 1)
                        + corpses[5][row - 1]
                        + 100;
                int screenY = corpses[0][row - 1] * 10
                        + corpses[1][row - 1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        + corpses[3][row - 1]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + corpses[4][row - 1]
                        + 160
                        - corpses[6][row - 1];
                GameMain.graphics.drawImage(currentSprite, screenX, screenY, Graphics.LEFT | Graphics.TOP);
            }
        }

        for (row = 101; row <= 200; row++) {
            if (particles[row - 1][0] > 0) {
                Image blood = bloodImages[particles[row - 1][2] + 1 - 1];
                int offsetX = particles[row - 1][0] * 21
                        + particles[row - 1][3]
                        - particles[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        + 100;
                int offsetY = particles[row - 1][0] * 10
                        + particles[row - 1][4]
                        + particles[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + 150;
                GameMain.graphics.drawImage(blood, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private static void drawWorld() {
        // The three list counts are zeroed each frame; the first pass below refills them.
        creatureIndices[199] = 0;
        bulletIndices[149] = 0;
        enemyBulletIndices[39] = 0;

        // objects in front of the player
        for (row = 2; row <= objects[999][19]; row++) {
            // [13] and [14] are the player's x and y minus the object's, and their sum, player
            // depth minus object depth, chooses which pass draws the object. updateEnemies reads
            // [13] and [14] to aim; [15] keeps the object's own depth.
            objects[row - 1][13] = objects[0][0] - objects[row - 1][0];
            objects[row - 1][14] = objects[0][1] - objects[row - 1][1];
            objects[row - 1][15] = objects[row - 1][0] + objects[row - 1][1];

            if (objects[row - 1][19] < 8 && objects[row - 1][9] > 0) {
                collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = -1;
            }

            // Lists are filled for every row, visible or not, up to their caps; kinds 1 to 7 and
            // 10 go to creatureIndices.
            if (((objects[row - 1][19] > 0 && objects[row - 1][19] < 8)
                    || objects[row - 1][19] == 10)
                    && creatureIndices[199] < 199) {
                creatureIndices[creatureIndices[199] + 1 - 1] = row;
                creatureIndices[199]++;
            }

            if (objects[row - 1][19] == 8 && bulletIndices[149] < 149) {
                bulletIndices[bulletIndices[149] + 1 - 1] = row;
                bulletIndices[149]++;
            }

            if (objects[row - 1][19] == 9 && enemyBulletIndices[39] < 39) {
                enemyBulletIndices[enemyBulletIndices[39] + 1 - 1] = row;
                enemyBulletIndices[39]++;
            }

            // First pass: objects level with the player's depth or up to 16 steps behind it, drawn
            // before the player sprite so the player covers them.
            if (objects[row - 1][13] + objects[row - 1][14] >= 0
                    && objects[row - 1][13] + objects[row - 1][14] < 17) {
                if (objects[row - 1][19] == 0) {
                    // Walls index sprites[9] by code - 5, so the door's 10 picks index 5; a kind-0
                    // row is drawn at its cell raised by its lift.
                    Image wallImage = sprites[9][objects[row - 1][2] - 4 - 1];
                    int wallX = objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            + 100;
                    int wallY = objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + 160
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(wallImage, wallX, wallY, Graphics.LEFT | Graphics.TOP);

                    // A smoking wall, [9] from 1 to 4, draws frame [9] - 1 shifted by ([10],
                    // [11]).
                    if (objects[row - 1][9] > 0) {
                        Image smoke = smokeImages[objects[row - 1][9] - 1];
                        int smokeX = objects[row - 1][10]
                                + objects[row - 1][0] * 21
                                - objects[row - 1][1] * 21
                                - objects[0][0] * 21
                                - (objects[0][5] << 1)
                                + objects[0][1] * 21
                                + (objects[0][6] << 1)
                                + 100;
                        int smokeY = objects[row - 1][11]
                                + objects[row - 1][0] * 10
                                + objects[row - 1][1] * 10
                                - objects[0][0] * 10
                                - objects[0][5]
                                - objects[0][1] * 10
                                - objects[0][6]
                                + 180
                                - objects[row - 1][8];
                        GameMain.graphics.drawImage(smoke, smokeX, smokeY, Graphics.LEFT | Graphics.TOP);

                        // The second smoke uses frame index 4 - [9], sits 21 pixels further right
                        // and at 40 - [11] instead of [11]; with [9] 1 the two frames are 0 and 3.
                        Image secondSmoke = smokeImages[5 - objects[row - 1][9] - 1];
                        int secondSmokeX = objects[row - 1][10]
                                + objects[row - 1][0] * 21
                                - objects[row - 1][1] * 21
                                - objects[0][0] * 21
                                - (objects[0][5] << 1)
                                + objects[0][1] * 21
                                + (objects[0][6] << 1)
                                + 121;
                        int secondSmokeY = 40
                                - objects[row - 1][11]
                                + objects[row - 1][0] * 10
                                + objects[row - 1][1] * 10
                                - objects[0][0] * 10
                                - objects[0][5]
                                - objects[0][1] * 10
                                - objects[0][6]
                                + 180
                                - objects[row - 1][8];
                        GameMain.graphics.drawImage(secondSmoke, secondSmokeX, secondSmokeY, Graphics.LEFT | Graphics.TOP);
                    }
                }

                if (objects[row - 1][19] > 0 && objects[row - 1][19] < 8) {
                    Image creatureSprite;
                    // Walk frames alternate on the creature's counter [10]: 1 to 4 picks index
                    // 2*dir + [12] - 2, 5 to 8 the next one. Example: facing 2, not attacking,
                    // counter 3 gives frame 2 and counter 6 frame 3; a dead creature, facing 7
                    // with counter 1, shows frame 12.
                    if (objects[row - 1][10] <= 4) {
                        creatureSprite = sprites[objects[row - 1][19] + 1 - 1]
                                [(objects[row - 1][2] << 1) + objects[row - 1][12] - 1 - 1];
                    } else {
                        creatureSprite = sprites[objects[row - 1][19] + 1 - 1]
                                [(objects[row - 1][2] << 1) + objects[row - 1][12] - 1];
                    }

                    // A creature's position adds its sub-offsets, scaled like the player's, and
                    // its draw offsets [7] and [8] to the cell projection.
                    int creatureX = objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + (objects[row - 1][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            - (objects[row - 1][6] << 1)
                            + objects[row - 1][7]
                            + 100;
                    int creatureY = objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            + objects[row - 1][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + objects[row - 1][6]
                            + 160
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(creatureSprite, creatureX, creatureY, Graphics.LEFT | Graphics.TOP);
                }

                if (objects[row - 1][19] == 8) {
                    Image bulletSprite;
                    // Flying bullets, [9] 1, use frame 0; spent ones show frame 1 until they are
                    // removed.
                    if (objects[row - 1][9] == 1) {
                        bulletSprite = sprites[14][0];
                    } else {
                        bulletSprite = sprites[14][1];
                    }

                    int bulletX = objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + (objects[row - 1][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            - (objects[row - 1][6] << 1)
                            + objects[row - 1][7]
                            + 100;
                    int bulletY = objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            + objects[row - 1][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + objects[row - 1][6]
                            + 160
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(bulletSprite, bulletX, bulletY, Graphics.LEFT | Graphics.TOP);
                }

                if (objects[row - 1][19] == 9) {
                    Image enemyBullet;
                    if (objects[row - 1][9] == 1) {
                        // Enemy bullets pick their pair by [10], the shooter's kind - 1: index
                        // 2*[10] while flying, 2*[10] + 1 once spent.
                        enemyBullet = sprites[15][1 + (objects[row - 1][10] << 1) - 1];
                    } else {
                        enemyBullet = sprites[15][2 + (objects[row - 1][10] << 1) - 1];
                    }

                    int enemyBulletX = objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + (objects[row - 1][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            - (objects[row - 1][6] << 1)
                            + objects[row - 1][7]
                            + 100;
                    int enemyBulletY = objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            + objects[row - 1][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + objects[row - 1][6]
                            + 160
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(enemyBullet, enemyBulletX, enemyBulletY, Graphics.LEFT | Graphics.TOP);
                }

                // Kinds above 9 are drawn with the shadow sprite while [9] is above 0; a used
                // pickup has [9] 0 and is no longer drawn.
                if (objects[row - 1][19] > 9 && objects[row - 1][9] > 0) {
                    Image shadow = sprites[8][0];
                    int shadowX = objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + (objects[row - 1][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            - (objects[row - 1][6] << 1)
                            + objects[row - 1][7]
                            + 85;
                    int shadowY = objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            + objects[row - 1][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + objects[row - 1][6]
                            + 145
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(shadow, shadowX, shadowY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // The player stays at a fixed screen spot and the world moves around it. With animFrame 1
        // to 4 the frame follows the creature rule with [12]; 5 to 8 shows index 2*dir - 1, five
        // pixels further left.
        if (animFrame <= 4) {
            Image playerFrame = sprites[0][(objects[0][2] << 1) + objects[0][12] - 1 - 1];
            GameMain.graphics.drawImage(playerFrame, 95, 110, Graphics.LEFT | Graphics.TOP);
        } else {
            Image playerIdleFrame = sprites[0][(objects[0][2] << 1) - 1];
            GameMain.graphics.drawImage(playerIdleFrame, 90, 110, Graphics.LEFT | Graphics.TOP);
        }

        // objects behind the player
        for (row = 2; row <= objects[999][19]; row++) {
            // Second pass: objects 1 to 22 depth steps ahead of the player, drawn over the player
            // sprite.
            if (objects[row - 1][13] + objects[row - 1][14] >= 0
                    || objects[row - 1][13] + objects[row - 1][14] <= -23) {
                continue;
            }

            if (objects[row - 1][19] == 0) {
                Image wallImage = sprites[9][objects[row - 1][2] - 4 - 1];
                int wallX = objects[row - 1][0] * 21
                        - objects[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        + 100;
                int wallY = objects[row - 1][0] * 10
                        + objects[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + 160
                        - objects[row - 1][8];
                GameMain.graphics.drawImage(wallImage, wallX, wallY, Graphics.LEFT | Graphics.TOP);

                if (objects[row - 1][9] > 0) {
                    Image smoke = smokeImages[objects[row - 1][9] - 1];
                    int smokeX = objects[row - 1][10]
                            + objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            + 100;
                    int smokeY = objects[row - 1][11]
                            + objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + 180
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(smoke, smokeX, smokeY, Graphics.LEFT | Graphics.TOP);

                    Image secondSmoke = smokeImages[5 - objects[row - 1][9] - 1];
                    int secondSmokeX = objects[row - 1][10]
                            + objects[row - 1][0] * 21
                            - objects[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            + 121;
                    int secondSmokeY = 40
                            - objects[row - 1][11]
                            + objects[row - 1][0] * 10
                            + objects[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + 180
                            - objects[row - 1][8];
                    GameMain.graphics.drawImage(secondSmoke, secondSmokeX, secondSmokeY, Graphics.LEFT | Graphics.TOP);
                }
            }

            if (objects[row - 1][19] > 0 && objects[row - 1][19] < 8) {
                Image creatureSprite;
                if (objects[row - 1][10] <= 4) {
                    creatureSprite = sprites[objects[row - 1][19] + 1 - 1]
                            [(objects[row - 1][2] << 1) + objects[row - 1][12] - 1 - 1];
                } else {
                    creatureSprite = sprites[objects[row - 1][19] + 1 - 1]
                            [(objects[row - 1][2] << 1) + objects[row - 1][12] - 1];
                }

                int creatureX = objects[row - 1][0] * 21
                        - objects[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + (objects[row - 1][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        - (objects[row - 1][6] << 1)
                        + objects[row - 1][7]
                        + 100;
                int creatureY = objects[row - 1][0] * 10
                        + objects[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        + objects[row - 1][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + objects[row - 1][6]
                        + 160
                        - objects[row - 1][8];
                GameMain.graphics.drawImage(creatureSprite, creatureX, creatureY, Graphics.LEFT | Graphics.TOP);
            }

            if (objects[row - 1][19] == 8) {
                Image bulletSprite;
                if (objects[row - 1][9] == 1) {
                    bulletSprite = sprites[14][0];
                } else {
                    bulletSprite = sprites[14][1];
                }

                int bulletX = objects[row - 1][0] * 21
                        - objects[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + (objects[row - 1][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        - (objects[row - 1][6] << 1)
                        + objects[row - 1][7]
                        + 100;
                int bulletY = objects[row - 1][0] * 10
                        + objects[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        + objects[row - 1][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + objects[row - 1][6]
                        + 160
                        - objects[row - 1][8];
                GameMain.graphics.drawImage(bulletSprite, bulletX, bulletY, Graphics.LEFT | Graphics.TOP);
            }

            if (objects[row - 1][19] == 9) {
                Image enemyBullet;
                if (objects[row - 1][9] == 1) {
                    enemyBullet = sprites[15][1 + (objects[row - 1][10] << 1) - 1];
                } else {
                    enemyBullet = sprites[15][2 + (objects[row - 1][10] << 1) - 1];
                }

                int enemyBulletX = objects[row - 1][0] * 21
                        - objects[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + (objects[row - 1][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        - (objects[row - 1][6] << 1)
                        + objects[row - 1][7]
                        + 100;
                int enemyBulletY = objects[row - 1][0] * 10
                        + objects[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        + objects[row - 1][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + objects[row - 1][6]
                        + 160
                        - objects[row - 1][8];
                GameMain.graphics.drawImage(enemyBullet, enemyBulletX, enemyBulletY, Graphics.LEFT | Graphics.TOP);
            }

            if (objects[row - 1][19] > 9 && objects[row - 1][9] > 0) {
                Image shadow = sprites[8][0];
                int shadowX = objects[row - 1][0] * 21
                        - objects[row - 1][1] * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + (objects[row - 1][5] << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        - (objects[row - 1][6] << 1)
                        + objects[row - 1][7]
                        + 85;
                int shadowY = objects[row - 1][0] * 10
                        + objects[row - 1][1] * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        + objects[row - 1][5]
                        - objects[0][1] * 10
                        - objects[0][6]
                        + objects[row - 1][6]
                        + 145
                        - objects[row - 1][8];
                GameMain.graphics.drawImage(shadow, shadowX, shadowY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The ring cursor stays 0 until the first explosion, so no marks are drawn before then.
        if (hitMarks[4][2] > 0) {
            for (row = 1; row <= 4; row++) {
                if (hitMarks[row - 1][2] > 0) {
                    // Marks count down from 8, which selects frames 1 to 8 of sprites[6]: 8 left
                    // gives index 1, 1 left index 8.
                    Image hitMarker = sprites[6][10 - hitMarks[row - 1][2] - 1];
                    int markerX = hitMarks[row - 1][0] * 21
                            - hitMarks[row - 1][1] * 21
                            - objects[0][0] * 21
                            - (objects[0][5] << 1)
                            + objects[0][1] * 21
                            + (objects[0][6] << 1)
                            + 85;
                    int markerY = hitMarks[row - 1][0] * 10
                            + hitMarks[row - 1][1] * 10
                            - objects[0][0] * 10
                            - objects[0][5]
                            - objects[0][1] * 10
                            - objects[0][6]
                            + 105;
                    GameMain.graphics.drawImage(hitMarker, markerX, markerY, Graphics.LEFT | Graphics.TOP);

                    // The countdown skips inactive frames, so marks last twice as long in slow
                    // motion.
                    if (active != 0) {
                        hitMarks[row - 1][2]--;
                    }
                }
            }
        }
    }

    // Opens doors (tile 6) around the position, and locked doors (tile 10) once the key is found.
    private static void openDoors(int centerX, int centerY) {
        // Checks the 3 x 3 block around the cell, the cell itself included; indexes are not
        // range-checked, so the centre must lie within 2 to 49 on both axes.
        for (row = -1; row <= 1; row++) {
            for (col = -1; col <= 1; col++) {
                // & binds tighter than |, so this reads tile 6, or tile 10 while the key is held;
                // an opened cell becomes floor 2 and free.
                if (tileMap[centerX + row - 1][centerY + col - 1] == 6
                        | tileMap[centerX + row - 1][centerY + col - 1] == 10 & hasKey != 0) {
                    tileMap[centerX + row - 1][centerY + col - 1] = 2;
                    collision[centerX + row - 1][centerY + col - 1] = 0;

                    // Wall rows on that cell get kind 999, so they are no longer drawn as walls
                    // and every kind-0 check skips them.
                    for (int idx = 2; idx <= objects[999][19]; idx++) {
                        if (objects[idx - 1][19] == 0
                                && objects[idx - 1][0] == centerX + row
                                && objects[idx - 1][1] == centerY + col) {
                            objects[idx - 1][19] = 999;
                        }
                    }
                }
            }
        }
    }

    private static void updatePlayer() {
        // Runs once per active frame: checks death, the key pickup, the exit and triggers, then
        // reads the key, moves, shoots and steps between cells.
        try {
            int key;
            if (objects[0][9] <= 0 & (GameMain.random.nextInt() & 2147483647) % 50 == 25) {
                gameOver = -1;
            }

            displayScore = objects[0][10];
            // A speed below 2 is rebuilt from agility as 2 + agility / 2; agility 3 gives 3.
            if (objects[0][3] < 2) {
                int baseSpeed = 2 + objects[0][13] / 2;
                objects[0][3] = baseSpeed;
            }

            // Slow motion drains 2 energy per call and recovery adds 2 up to 128, so a full bar
            // lasts 64 calls.
            if (slowMo != 0) {
                objects[0][16] -= 2;
            } else if (objects[0][16] < 128) {
                objects[0][16] = objects[0][16] + 2;
            }

            if (objects[0][16] <= 0) {
                slowMo = 0;
            }

            // Standing on a key tile takes the key and turns the tile into floor 2.
            if (tileMap[objects[0][0] - 1][objects[0][1] - 1] == 4) {
                hasKey = -1;
                tileMap[objects[0][0] - 1][objects[0][1] - 1] = 2;
            }

            // Reaching the exit saves first, then shows a message and waits for a key; levels
            // below 9 load the next map, any other level ends the game.
            if (objects[0][0] == exitPos[0]
                    && objects[0][1] == exitPos[1]) {
                GameMain.graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                saveProgress();
                if (level < 9) {
                    TextRenderer.drawText("Уровень пройден", (240 - TextRenderer.measureWidth("Уровень пройден")) / 2, 60);
                } else {
                    TextRenderer.drawText("КОНЕЦ", (240 - TextRenderer.measureWidth("КОНЕЦ")) / 2, 60);
                }

                GameMain.instance.repaint();
                GameMain.instance.serviceRepaints();
                Thread.sleep(600L);

                while (GameMain.keyCode == 0) {
                }
                if (level < 9) {
                    loadLevel(level + 1);
                } else {
                    gameOver = -1;
                    exitFlag = -1;
                }
            }

            // Each trigger fires once: its dialog is shown and its x set to 0 so the cell no
            // longer matches.
            for (row = 1; row <= triggers[3][3]; row++) {
                if (objects[0][0] == triggers[row - 1][0]
                        && objects[0][1] == triggers[row - 1][1]) {
                    // The second trigger of level 1 and the first of map 10 also run the
                    // activation check.
                    if (level == 1 && row == 2) {
                        checkSave();
                    }

                    if (level == 10 && row == 1) {
                        checkSave();
                    }

                    TextRenderer.showDialog(level, row);
                    triggers[row - 1][0] = 0;
                }
            }

            // A dead player keeps direction 7 and frees its cell. render and this method set
            // gameOver at random (1 in 32 and 1 in 50 per frame), so the death screen lingers
            // briefly.
            if (objects[0][9] <= 0) {
                objects[0][12] = 0;
                objects[0][2] = 7;
                // The dead player frees its cell for other walkers.
                collision[objects[0][0] - 1][objects[0][1] - 1] = 0;
                animFrame = 1;
                return;
            }

            // The raw key code is read once; number keys are turned into game-action constants
            // before the general mapping below.
            key = GameMain.keyCode;
            // Raw code -6 or the pound key opens the pause menu, which blocks until Continue is
            // chosen.
            if (key == -6 || key == Canvas.KEY_POUND) {
                pause();
            }

            // Keys 1, 3, 7 and 9 steer as left, up, down and right.
            if (key == Canvas.KEY_NUM1) {
                key = Canvas.LEFT;
            }

            if (key == Canvas.KEY_NUM3) {
                key = Canvas.UP;
            }

            if (key == Canvas.KEY_NUM7) {
                key = Canvas.DOWN;
            }

            if (key == Canvas.KEY_NUM9) {
                key = Canvas.RIGHT;
            }

            // Key 0 opens doors around the player.
            if (key == Canvas.KEY_NUM0) {
                openDoors(objects[0][0], objects[0][1]);
            }

            // Star toggles slow motion; the 200 ms sleep keeps one press from toggling it twice.
            if (key == Canvas.KEY_STAR) {
                Thread.sleep(200L);
                if (slowMo != 0) {
                    slowMo = 0;
                } else {
                    slowMo = -1;
                }
            }

            // Any other key goes through getGameAction, and no key stays 0.
            if (key != Canvas.LEFT && key != Canvas.UP && key != Canvas.DOWN && key != Canvas.RIGHT) {
                key = key != 0 ? GameMain.instance.getGameAction(key) : 0;
            }

            // Walking changes only the sub-offsets, by the speed; the cell changes in the stepping
            // below. Up and down move along y, left and right along x, facing 1, 3, 4 and 2.
            if (key == Canvas.UP) {
                objects[0][6] = objects[0][6] - objects[0][3];
                objects[0][2] = 1;
            } else if (key == Canvas.DOWN) {
                objects[0][6] = objects[0][6] + objects[0][3];
                objects[0][2] = 3;
            } else if (key == Canvas.LEFT) {
                objects[0][5] = objects[0][5] - objects[0][3];
                objects[0][2] = 4;
            } else if (key == Canvas.RIGHT) {
                objects[0][5] = objects[0][5] + objects[0][3];
                objects[0][2] = 2;
            } else {
                // With no direction pressed the walk animation resets.
                animFrame = 1;
            }

            if (key == Canvas.FIRE && objects[0][2] < 5) {
                if (objects[0][2] == 1) {
                    objects[0][12] = 8;
                }

                if (objects[0][2] == 2) {
                    objects[0][12] = 7;
                }

                if (objects[0][2] == 3) {
                    objects[0][12] = 6;
                }

                if (objects[0][2] == 4) {
                    objects[0][12] = 5;
                }

                // A shot comes on the first frame of a press, as firing is then -1, or when a roll
                // of 0 to 9 is at most defense + 4: with defense 0 that is half the held frames,
                // with defense 25 every one.
                if ((GameMain.random.nextInt() & 2147483647) % 10 <= objects[0][14] + 4 | firing != 0) {
                    int objCount = objects[999][19] + 1;
                    objects[999][19] = objCount;
                    objects[objects[999][19] - 1][0] = objects[0][0];
                    objects[objects[999][19] - 1][1] = objects[0][1];
                    objects[objects[999][19] - 1][2] = objects[0][2];
                    // Bullet speed is one above the player's walking speed, and its damage ([4])
                    // is one above the player's frame value, plus the player's strength ([4]).
                    // Slow motion adds 2 damage.
                    objects[objects[999][19] - 1][3] = 1 + objects[0][3];
                    objects[objects[999][19] - 1][4] = 1 + objects[0][12] + objects[0][4];
                    // Example: facing 2 gives attack frame 7, so with strength 1 the bullet deals
                    // 1 + 7 + 1 = 9, or 11 in slow motion.
                    if (slowMo != 0) {
                        objects[objects[999][19] - 1][4] += 2;
                    }

                    objects[objects[999][19] - 1][5] = objects[0][5];
                    objects[objects[999][19] - 1][6] = objects[0][6];
                    // Bullets get a random draw offset of 18 to 22 across and a lift of 28 to 32.
                    objects[objects[999][19] - 1][7] = 18 + (GameMain.random.nextInt() & 2147483647) % 5;
                    objects[objects[999][19] - 1][8] = 28 + (GameMain.random.nextInt() & 2147483647) % 5;
                    objects[objects[999][19] - 1][9] = 1;
                    objects[objects[999][19] - 1][19] = 8;
                    firing = 0;
                }
            } else {
                // Without fire the attack frame is cleared and the next press shoots at once.
                objects[0][12] = 0;
                firing = -1;
            }

            // A cell step happens when a sub-offset reaches 5 and the next cell is free and inside
            // 2 to 49: the player moves its collision mark and re-enters at the far side, -4 or 4.
            // Example: [5] at 4 with speed 2 becomes 6, x rises by 1 and [5] becomes -4.
            if (objects[0][5] >= 5
                    & objects[0][0] < 49
                    & collision[objects[0][0] + 1 - 1][objects[0][1] - 1] == 0) {
                objects[0][5] = -4;
                collision[objects[0][0] - 1][objects[0][1] - 1] = 0;
                collision[objects[0][0] + 1 - 1][objects[0][1] - 1] = -1;
                objects[0][0] += 1;
            } else if (objects[0][5] <= -5
                    & objects[0][0] > 2
                    & collision[objects[0][0] - 1 - 1][objects[0][1] - 1] == 0) {
                objects[0][5] = 4;
                collision[objects[0][0] - 1][objects[0][1] - 1] = 0;
                collision[objects[0][0] - 1 - 1][objects[0][1] - 1] = -1;
                objects[0][0] -= 1;
            }

            if (objects[0][6] >= 5
                    & objects[0][1] < 49
                    & collision[objects[0][0] - 1][objects[0][1] + 1 - 1] == 0) {
                objects[0][6] = -4;
                collision[objects[0][0] - 1][objects[0][1] - 1] = 0;
                collision[objects[0][0] - 1][objects[0][1] + 1 - 1] = -1;
                objects[0][1] += 1;
            } else if (objects[0][6] <= -5
                    & objects[0][1] > 2
                    & collision[objects[0][0] - 1][objects[0][1] - 1 - 1] == 0) {
                objects[0][6] = 4;
                collision[objects[0][0] - 1][objects[0][1] - 1] = 0;
                collision[objects[0][0] - 1][objects[0][1] - 1 - 1] = -1;
                objects[0][1] -= 1;
            }

            // When the next cell is blocked the sub-offsets are clamped to -4..4, so the player
            // stops at the cell edge.
            if (objects[0][5] >= 5) {
                objects[0][5] = 4;
            }

            if (objects[0][5] <= -5) {
                objects[0][5] = -4;
            }

            if (objects[0][6] >= 5) {
                objects[0][6] = 4;
            }

            if (objects[0][6] <= -5) {
                objects[0][6] = -4;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void updateEnemies() {
        // Works through the creature list drawWorld built this frame: uses up health pickups, lays
        // dead creatures down, and lets kinds 1 to 5 chase, aim, shoot and step between cells by
        // the player's rules.
        int nextDir = 0;
        // creatureIndices lists the creatures and pickups gathered by drawWorld this frame. Its
        // slot 199 holds the count, so at most 199 of them are updated.
        for (col = 1; col <= creatureIndices[199]; col++) {
            row = creatureIndices[col - 1];
            // A health pickup within one cell while the player is below 100 HP is used up and adds
            // 20, capped at 100: 85 becomes 100, 60 becomes 80.
            if (objects[row - 1][19] == 10
                    && objects[row - 1][9] > 0
                    && Math.abs(objects[row - 1][0] - objects[0][0]) <= 1
                    && Math.abs(objects[row - 1][1] - objects[0][1]) <= 1
                    && objects[0][9] < 100) {
                objects[row - 1][9] = 0;

                if (objects[0][9] < 81) {
                    objects[0][9] = objects[0][9] + 20;
                } else {
                    objects[0][9] = 100;
                }
            }

            // Creatures with negative HP take the dead pose, facing 7 with counter 1 and no attack
            // frame, and free their cell.
            if (objects[row - 1][19] > 0
                    && objects[row - 1][19] < 8
                    && objects[row - 1][0] > 0
                    && objects[row - 1][9] < 0) {
                objects[row - 1][10] = 1;
                objects[row - 1][12] = 0;
                objects[row - 1][2] = 7;
                collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = 0;
            }

            // Only kinds 1 to 5 with HP 0 or more act; kinds 6 and 7 stay where they are.
            if (objects[row - 1][19] > 0
                    && objects[row - 1][19] < 6
                    && objects[row - 1][0] > 0
                    && objects[row - 1][9] >= 0) {
                // [10] cycles 1 to 8 and picks which half of the walk pair is drawn.
                objects[row - 1][10] = objects[row - 1][10] + 1;
                if (objects[row - 1][10] > 8) {
                    objects[row - 1][10] = 1;
                }

                // Beyond 12 cells of Manhattan distance, or once the player's HP is negative, the
                // creature idles.
                if (Math.abs(objects[row - 1][0] - objects[0][0])
                        + Math.abs(objects[row - 1][1] - objects[0][1]) > 12
                        | objects[0][9] < 0) {
                    nextDir = 0;
                } else {
                    // It closes the smaller of the two gaps to end up in the player's row or
                    // column: with a larger x gap it walks along y, otherwise along x. Later
                    // checks override earlier ones.
                    if (Math.abs(objects[row - 1][0] - objects[0][0])
                            > Math.abs(objects[row - 1][1] - objects[0][1])
                            && objects[row - 1][1] > objects[0][1]) {
                        nextDir = 1;
                    }

                    if (Math.abs(objects[row - 1][0] - objects[0][0])
                            <= Math.abs(objects[row - 1][1] - objects[0][1])
                            && objects[row - 1][0] < objects[0][0]) {
                        nextDir = 5;
                    }

                    if (Math.abs(objects[row - 1][0] - objects[0][0])
                            > Math.abs(objects[row - 1][1] - objects[0][1])
                            && objects[row - 1][1] < objects[0][1]) {
                        nextDir = 6;
                    }

                    if (Math.abs(objects[row - 1][0] - objects[0][0])
                            <= Math.abs(objects[row - 1][1] - objects[0][1])
                            && objects[row - 1][0] > objects[0][0]) {
                        nextDir = 2;
                    }

                    // Sharing x or y with the player, it faces the player and prepares to shoot,
                    // code 8.
                    if (objects[row - 1][13] == 0
                            && objects[row - 1][1] > objects[0][1]) {
                        nextDir = 8;
                        objects[row - 1][2] = 1;
                    }

                    if (objects[row - 1][14] == 0
                            && objects[row - 1][0] < objects[0][0]) {
                        nextDir = 8;
                        objects[row - 1][2] = 2;
                    }

                    if (objects[row - 1][13] == 0
                            && objects[row - 1][1] < objects[0][1]) {
                        nextDir = 8;
                        objects[row - 1][2] = 3;
                    }

                    if (objects[row - 1][14] == 0
                            && objects[row - 1][0] > objects[0][0]) {
                        nextDir = 8;
                        objects[row - 1][2] = 4;
                    }

                    // Still more than 2 cells away along that line, it walks toward the player
                    // instead, so it stands and shoots only within 2 cells.
                    if (objects[row - 1][13] == 0
                            && objects[row - 1][1] - objects[0][1] > 2) {
                        nextDir = 1;
                    }

                    if (objects[row - 1][14] == 0
                            && objects[0][0] - objects[row - 1][0] > 2) {
                        nextDir = 5;
                    }

                    if (objects[row - 1][13] == 0
                            && objects[0][1] - objects[row - 1][1] > 2) {
                        nextDir = 6;
                    }

                    if (objects[row - 1][14] == 0
                            && objects[row - 1][0] - objects[0][0] > 2) {
                        nextDir = 2;
                    }
                }

                // A creature standing inside a wall tile, above 4, is marked dead with HP -1.
                if (tileMap[objects[row - 1][0] - 1][objects[row - 1][1] - 1] > 4) {
                    objects[row - 1][9] = -1;
                }

                // Movement codes match the player's keys: 1 up, 6 down, 2 left, 5 right; any other
                // code stops the walk cycle.
                if (nextDir == 1) {
                    objects[row - 1][6] = objects[row - 1][6] - objects[row - 1][3];
                    objects[row - 1][2] = 1;
                } else if (nextDir == 6) {
                    objects[row - 1][6] = objects[row - 1][6] + objects[row - 1][3];
                    objects[row - 1][2] = 3;
                } else if (nextDir == 2) {
                    objects[row - 1][5] = objects[row - 1][5] - objects[row - 1][3];
                    objects[row - 1][2] = 4;
                } else if (nextDir == 5) {
                    objects[row - 1][5] = objects[row - 1][5] + objects[row - 1][3];
                    objects[row - 1][2] = 2;
                } else {
                    objects[row - 1][10] = 1;
                }

                if (nextDir == 8 && objects[row - 1][2] < 5) {
                    if (objects[row - 1][2] == 1) {
                        objects[row - 1][12] = 8;
                    }

                    if (objects[row - 1][2] == 2) {
                        objects[row - 1][12] = 7;
                    }

                    if (objects[row - 1][2] == 3) {
                        objects[row - 1][12] = 6;
                    }

                    if (objects[row - 1][2] == 4) {
                        objects[row - 1][12] = 5;
                    }

                    // A shot fires with chance 1 in speed + 4, 1 in 6 at speed 2 and 1 in 7 at
                    // speed 3. The new kind-9 bullet copies the shooter's cell, facing and
                    // sub-offsets, takes its speed as both speed and damage, and keeps kind - 1 in
                    // [10] for its sprite.
                    if ((GameMain.random.nextInt() & 2147483647) % (objects[row - 1][3] + 4) == 1) {
                        collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = -1;
                        int objCount = objects[999][19] + 1;
                        objects[999][19] = objCount;
                        objects[objects[999][19] - 1][0] = objects[row - 1][0];
                        objects[objects[999][19] - 1][1] = objects[row - 1][1];
                        objects[objects[999][19] - 1][2] = objects[row - 1][2];
                        objects[objects[999][19] - 1][3] = objects[row - 1][3];
                        objects[objects[999][19] - 1][4] = objects[row - 1][3];
                        objects[objects[999][19] - 1][5] = objects[row - 1][5];
                        objects[objects[999][19] - 1][6] = objects[row - 1][6];
                        objects[objects[999][19] - 1][7] = 18 + (GameMain.random.nextInt() & 2147483647) % 5;
                        objects[objects[999][19] - 1][8] = 28 + (GameMain.random.nextInt() & 2147483647) % 5;
                        objects[objects[999][19] - 1][9] = 1;
                        objects[objects[999][19] - 1][10] = objects[row - 1][19] - 1;
                        objects[objects[999][19] - 1][19] = 9;
                    }
                } else {
                    objects[row - 1][12] = 0;
                }

                // Stepping follows the player's rule with one more check: the target tile must be
                // below 5, not a wall or door.
                if (objects[row - 1][5] >= 5
                        & objects[row - 1][0] < 49
                        & collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] == 0
                        & tileMap[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] < 5) {
                    objects[row - 1][5] = -4;
                    collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = 0;
                    collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] = -1;
                    objects[row - 1][0] += 1;
                } else if (objects[row - 1][5] <= -5
                        & objects[row - 1][0] > 2
                        & collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] == 0
                        & tileMap[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] < 5) {
                    objects[row - 1][5] = 4;
                    collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = 0;
                    collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] = -1;
                    objects[row - 1][0] -= 1;
                }

                if (objects[row - 1][6] >= 5
                        & objects[row - 1][1] < 49
                        & collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] == 0
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] < 5) {
                    objects[row - 1][6] = -4;
                    collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = 0;
                    collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] = -1;
                    objects[row - 1][1] += 1;
                } else if (objects[row - 1][6] <= -5
                        & objects[row - 1][1] > 2
                        & collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] == 0
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] < 5) {
                    objects[row - 1][6] = 4;
                    collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = 0;
                    collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] = -1;
                    objects[row - 1][1] -= 1;
                }

                if (objects[row - 1][5] >= 5) {
                    objects[row - 1][5] = 4;
                }

                if (objects[row - 1][5] <= -5) {
                    objects[row - 1][5] = -4;
                }

                if (objects[row - 1][6] >= 5) {
                    objects[row - 1][6] = 4;
                }

                if (objects[row - 1][6] <= -5) {
                    objects[row - 1][6] = -4;
                }
            }
        }
    }

    // Revives enemies from stored corpses now and then.
    private static void spawnEnemies() {
        // Revival takes a random stored corpse, with a 1 in 20 chance per slot. It is capped at
        // 600 rows so the 999-row table and its bookkeeping row are never reached. corpses[2] held
        // kind + 1, so subtracting 1 restores the kind.
        for (row = 1; row <= 100; row++) {
            if ((GameMain.random.nextInt() & 2147483647) % 20 == 10
                    & corpses[0][row - 1] > 0
                    & objects[999][19] < 600) {
                int objCount = objects[999][19] + 1;
                objects[999][19] = objCount;
                objects[objects[999][19] - 1][0] = corpses[0][row - 1];
                objects[objects[999][19] - 1][1] = corpses[1][row - 1];
                // A revived creature faces 3 and gets the same speed, offsets, HP and blocking as
                // at level load; its corpse slot is left as it is, so it stays drawn and can
                // revive again.
                objects[objects[999][19] - 1][2] = 3;
                objects[objects[999][19] - 1][19] = corpses[2][row - 1] - 1;
                if (objects[objects[999][19] - 1][19] < 2) {
                    objects[objects[999][19] - 1][3] = 3;
                } else {
                    objects[objects[999][19] - 1][3] = 2;
                }

                if (objects[objects[999][19] - 1][19] > 7) {
                    objects[objects[999][19] - 1][19] += 2;
                }

                int halfWidth = Geometry.scale(Geometry.snap(sprites[objects[objects[999][19] - 1][19] + 1 - 1][0].getWidth() / 2));
                objects[objects[999][19] - 1][7] = 21 - halfWidth;
                int liftHeight = sprites[objects[objects[999][19] - 1][19] + 1 - 1][0].getHeight() - 21;
                objects[objects[999][19] - 1][8] = liftHeight;
                if (objects[objects[999][19] - 1][19] == 6) {
                    objects[objects[999][19] - 1][9] = 1;
                } else {
                    objects[objects[999][19] - 1][9] = objects[objects[999][19] - 1][19] * 20;
                }

                if (objects[objects[999][19] - 1][19] == 5) {
                    objects[objects[999][19] - 1][9] <<= 2;
                }

                if (objects[objects[999][19] - 1][19] < 8) {
                    collision[objects[objects[999][19] - 1][0] - 1][objects[objects[999][19] - 1][1] - 1] = -1;
                }
            }
        }
    }

    private static void showLevelUp() {
        // Blocking level-up screen: a direction chooses one of four stats and Fire confirms; the
        // choice also tints both player bullet sprites through TextRenderer.adjustChannel.
        try {
            int levelUpSelection = 0;
            TextRenderer.collectGarbage();
            Image selectionIcon = Image.createImage("/icon.png");
            GameMain.graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.setColor(0, 0, 0);
            TextRenderer.drawText("Level up!", (240 - TextRenderer.measureWidth("Level up!")) / 2, 30);
            TextRenderer.drawText("Сила", 60, 165);
            TextRenderer.drawText("Скорость", 145, 165);
            TextRenderer.drawText("Защита", (240 - TextRenderer.measureWidth("Защита")) / 2, 105);
            TextRenderer.drawText("Вампиризм", (240 - TextRenderer.measureWidth("Вампиризм")) / 2, 225);
            GameMain.graphics.drawImage(powerImages[0], 60, 140, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.drawImage(powerImages[1], 155, 140, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.drawImage(powerImages[2], 108, 80, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.drawImage(powerImages[3], 108, 200, Graphics.LEFT | Graphics.TOP);
            GameMain.instance.repaint();
            GameMain.instance.serviceRepaints();
            // The level-up count rises before the choice is made.
            int statValue = objects[0][11] + 1;
            objects[0][11] = statValue;

            // Waits for keys to be released before the choice loop reads input.
            while (GameMain.keyCode != 0) {
            }

            int gameAction;
            // Each pass redraws the whole screen, so the selection icon shakes by 0 to 2 pixels
            // every 100 ms.
            do {
                GameMain.graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                GameMain.graphics.setColor(0, 0, 0);
                TextRenderer.drawText("Level up!", (240 - TextRenderer.measureWidth("Level up!")) / 2, 30);
                TextRenderer.drawText("Сила", 60, 165);
                TextRenderer.drawText("Скорость", 145, 165);
                TextRenderer.drawText("Защита", (240 - TextRenderer.measureWidth("Защита")) / 2, 105);
                TextRenderer.drawText("Вампиризм", (240 - TextRenderer.measureWidth("Вампиризм")) / 2, 225);
                GameMain.graphics.drawImage(powerImages[0], 60, 140, Graphics.LEFT | Graphics.TOP);
                GameMain.graphics.drawImage(powerImages[1], 155, 140, Graphics.LEFT | Graphics.TOP);
                GameMain.graphics.drawImage(powerImages[2], 108, 80, Graphics.LEFT | Graphics.TOP);
                GameMain.graphics.drawImage(powerImages[3], 108, 200, Graphics.LEFT | Graphics.TOP);
                if (levelUpSelection == 1) {
                    GameMain.graphics.drawImage(selectionIcon, 59 + (GameMain.random.nextInt() & 2147483647) % 3, 137 + (GameMain.random.nextInt() & 2147483647) % 3, Graphics.LEFT | Graphics.TOP);
                } else if (levelUpSelection == 2) {
                    GameMain.graphics.drawImage(selectionIcon, 154 + (GameMain.random.nextInt() & 2147483647) % 3, 137 + (GameMain.random.nextInt() & 2147483647) % 3, Graphics.LEFT | Graphics.TOP);
                } else if (levelUpSelection == 3) {
                    GameMain.graphics.drawImage(selectionIcon, 107 + (GameMain.random.nextInt() & 2147483647) % 3, 77 + (GameMain.random.nextInt() & 2147483647) % 3, Graphics.LEFT | Graphics.TOP);
                } else if (levelUpSelection == 4) {
                    GameMain.graphics.drawImage(selectionIcon, 107 + (GameMain.random.nextInt() & 2147483647) % 3, 197 + (GameMain.random.nextInt() & 2147483647) % 3, Graphics.LEFT | Graphics.TOP);
                }

                GameMain.instance.repaint();
                GameMain.instance.serviceRepaints();
                Thread.sleep(100L);
                int keyCode = GameMain.keyCode;
                gameAction = keyCode != 0 ? GameMain.instance.getGameAction(keyCode) : 0;
                if (gameAction == Canvas.LEFT) {
                    levelUpSelection = 1;
                }

                if (gameAction == Canvas.RIGHT) {
                    levelUpSelection = 2;
                }

                if (gameAction == Canvas.UP) {
                    levelUpSelection = 3;
                }

                if (gameAction == Canvas.DOWN) {
                    levelUpSelection = 4;
                }
            } while (!(gameAction == Canvas.FIRE & levelUpSelection > 0));

            // Left adds 1 strength, which goes into bullet damage, right 1 agility, up 25 defense
            // and down 1 vampirism.
            if (levelUpSelection == 1) {
                statValue = objects[0][4] + 1;
                objects[0][4] = statValue;
                Image firstBullet = TextRenderer.adjustChannel(sprites[14][0], 1, 40);
                sprites[14][0] = firstBullet;
                Image secondBullet = TextRenderer.adjustChannel(sprites[14][1], 1, 40);
                sprites[14][1] = secondBullet;
            }

            if (levelUpSelection == 2) {
                statValue = objects[0][13] + 1;
                objects[0][13] = statValue;
                Image firstBullet = TextRenderer.adjustChannel(sprites[14][0], 2, 40);
                sprites[14][0] = firstBullet;
                Image secondBullet = TextRenderer.adjustChannel(sprites[14][1], 2, 40);
                sprites[14][1] = secondBullet;
            }

            if (levelUpSelection == 3) {
                statValue = objects[0][14] + 25;
                objects[0][14] = statValue;
                Image firstBullet = TextRenderer.adjustChannel(sprites[14][0], 3, 40);
                sprites[14][0] = firstBullet;
                Image secondBullet = TextRenderer.adjustChannel(sprites[14][1], 3, 40);
                sprites[14][1] = secondBullet;
            }

            if (levelUpSelection == 4) {
                statValue = objects[0][15] + 1;
                objects[0][15] = statValue;
                Image firstBullet = TextRenderer.adjustChannel(sprites[14][0], 2, -40);
                sprites[14][0] = firstBullet;
                Image secondBullet = TextRenderer.adjustChannel(sprites[14][1], 2, -40);
                sprites[14][1] = secondBullet;
            }

            // Speed is rebuilt from agility after any choice, 2 + agility / 2 with integer
            // division, so two agility points add 1 speed.
            int baseSpeed = 2 + objects[0][13] / 2;
            objects[0][3] = baseSpeed;
            TextRenderer.collectGarbage();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void attackArea(int targetX, int targetY, int damage) {
        // Hits at most one creature, the first row found within one cell on both axes with HP 0 or
        // more; setting idx to 1000 ends the scan after it. The scan runs over rows 2 to 1000,
        // past the used count.
        for (int idx = 2; idx <= 1000; idx++) {
            if (Math.abs(objects[idx - 1][0] - targetX) < 2
                    && Math.abs(objects[idx - 1][1] - targetY) < 2
                    && objects[idx - 1][19] > 0
                    && objects[idx - 1][9] >= 0
                    && objects[idx - 1][19] < 8) {
                // Example: a 9-damage bullet on a kind-2 creature with 40 HP leaves 31.
                objects[idx - 1][9] = objects[idx - 1][9] - damage;
                int poofIndex = (GameMain.random.nextInt() & 2147483647) % 3 + 1 - 1;
                Image poofImage = poofImages[poofIndex];
                // The poof is drawn at the target cell with random jitter of -18 to 18 pixels
                // across and 0 to 18 down.
                int poofX = targetX * 21
                        - targetY * 21
                        - objects[0][0] * 21
                        - (objects[0][5] << 1)
                        + ((GameMain.random.nextInt() & 2147483647) % 10 << 1)
                        + objects[0][1] * 21
                        + (objects[0][6] << 1)
                        - ((GameMain.random.nextInt() & 2147483647) % 10 << 1)
                        + 100;
                int poofY = targetX * 10
                        + targetY * 10
                        - objects[0][0] * 10
                        - objects[0][5]
                        + (GameMain.random.nextInt() & 2147483647) % 10
                        - objects[0][1] * 10
                        - objects[0][6]
                        + (GameMain.random.nextInt() & 2147483647) % 10
                        + 110;
                GameMain.graphics.drawImage(poofImage, poofX, poofY, Graphics.LEFT | Graphics.TOP);
                // nearby walls start smoking now and then
                if ((GameMain.random.nextInt() & 2147483647) % 8 == 4
                        & collision[targetX - 1 - 1][targetY - 1] != 0
                        & tileMap[targetX - 1 - 1][targetY - 1] > 4) {
                    // Each of the neighbours (x - 1, y), (x, y - 1) and (x - 1, y - 1) that is
                    // blocked and holds a wall tile starts smoking with chance 1 in 8, if its wall
                    // is not smoking yet; the generator is replaced with a fresh Random first.
                    GameMain.random = new Random();

                    for (int wallIdx = 1; wallIdx <= 1000; wallIdx++) {
                        if (objects[wallIdx - 1][19] == 0
                                && objects[wallIdx - 1][9] == 0
                                && objects[wallIdx - 1][0] == targetX - 1
                                && objects[wallIdx - 1][1] == targetY) {
                            // Smoke gets frame 1 to 4, an x shift of -2 to 1 and a y shift of 0 to
                            // 39; setting wallIdx to 1000 stops after the first match.
                            objects[wallIdx - 1][9] = 1 + (GameMain.random.nextInt() & 2147483647) % 4;
                            objects[wallIdx - 1][10] = (GameMain.random.nextInt() & 2147483647) % 4 - 2;
                            objects[wallIdx - 1][11] = (GameMain.random.nextInt() & 2147483647) % 40;
                            wallIdx = 1000;
                        }
                    }
                }

                // The same roll for the neighbour at (x, y - 1).
                if ((GameMain.random.nextInt() & 2147483647) % 8 == 4
                        & collision[targetX - 1][targetY - 1 - 1] != 0
                        & tileMap[targetX - 1][targetY - 1 - 1] > 4) {
                    GameMain.random = new Random();

                    for (int wallIdx = 1; wallIdx <= 1000; wallIdx++) {
                        if (objects[wallIdx - 1][19] == 0
                                && objects[wallIdx - 1][9] == 0
                                && objects[wallIdx - 1][0] == targetX
                                && objects[wallIdx - 1][1] == targetY - 1) {
                            objects[wallIdx - 1][9] = 1 + (GameMain.random.nextInt() & 2147483647) % 4;
                            objects[wallIdx - 1][10] = (GameMain.random.nextInt() & 2147483647) % 4 - 2;
                            objects[wallIdx - 1][11] = (GameMain.random.nextInt() & 2147483647) % 40;
                            wallIdx = 1000;
                        }
                    }
                }

                // The same roll for the diagonal neighbour at (x - 1, y - 1).
                if ((GameMain.random.nextInt() & 2147483647) % 8 == 4
                        & collision[targetX - 1 - 1][targetY - 1 - 1] != 0
                        & tileMap[targetX - 1 - 1][targetY - 1 - 1] > 4) {
                    GameMain.random = new Random();

                    for (int wallIdx = 1; wallIdx <= 1000; wallIdx++) {
                        if (objects[wallIdx - 1][19] == 0
                                && objects[wallIdx - 1][9] == 0
                                && objects[wallIdx - 1][0] == targetX - 1
                                && objects[wallIdx - 1][1] == targetY - 1) {
                            objects[wallIdx - 1][9] = 1 + (GameMain.random.nextInt() & 2147483647) % 4;
                            objects[wallIdx - 1][10] = (GameMain.random.nextInt() & 2147483647) % 4 - 2;
                            objects[wallIdx - 1][11] = (GameMain.random.nextInt() & 2147483647) % 40;
                            wallIdx = 1000;
                        }
                    }
                }

                // A blood splat goes into the next ring slot, within one cell of the target and
                // with a pixel offset of -10 to 9 each way.
                particles[199][9] += 1;
                if (particles[199][9] > 200) {
                    particles[199][9] = 1;
                }

                particles[particles[199][9] - 1][0] = targetX + (GameMain.random.nextInt() & 2147483647) % 3 - 1;
                particles[particles[199][9] - 1][1] = targetY + (GameMain.random.nextInt() & 2147483647) % 3 - 1;
                particles[particles[199][9] - 1][3] = (GameMain.random.nextInt() & 2147483647) % 20 - 10;
                particles[particles[199][9] - 1][4] = (GameMain.random.nextInt() & 2147483647) % 20 - 10;
                // Every hit adds 1 to the score.
                int newValue = objects[0][10] + 1;
                objects[0][10] = newValue;
                // killCount counts hits that bring HP to 0 or below.
                if (objects[idx - 1][9] <= 0) {
                    killCount++;
                }

                // Vampirism heals 1 HP when a roll of 0 to vampirism + 1 exceeds 1 and HP is below
                // 99: never at 0, 1 in 3 at 1, 2 in 4 at 2.
                if ((objects[0][9] < 99) & (GameMain.random.nextInt() & 2147483647) % (2 + objects[0][15]) > 1) {
                    newValue = objects[0][9] + 1;
                    objects[0][9] = newValue;
                }

                // Kind 6 explodes: it takes the next hit-mark slot with 8 frames, deals 20 to its
                // cell and the four neighbours through recursive calls, and vibrates for longer.
                if (objects[idx - 1][19] == 6) {
                    hitMarks[4][2] += 1;
                    if (hitMarks[4][2] > 4) {
                        hitMarks[4][2] = 1;
                    }

                    hitMarks[hitMarks[4][2] - 1][0] = objects[idx - 1][0];
                    hitMarks[hitMarks[4][2] - 1][1] = objects[idx - 1][1];
                    hitMarks[hitMarks[4][2] - 1][2] = 8;

                    attackArea(objects[idx - 1][0], objects[idx - 1][1], 20);
                    attackArea(objects[idx - 1][0] + 1, objects[idx - 1][1], 20);
                    attackArea(objects[idx - 1][0] - 1, objects[idx - 1][1], 20);
                    attackArea(objects[idx - 1][0], objects[idx - 1][1] + 1, 20);
                    attackArea(objects[idx - 1][0], objects[idx - 1][1] - 1, 20);
                    if (vibroOn != 0) {
                        TextRenderer.vibrate(512);
                    }
                }

                // Level-up screens open when the score lands exactly on 10, 50, 100, 500, 1000 or
                // 2500; since a hit adds only 1, no threshold is stepped over.
                if (objects[0][10] == 10) {
                    showLevelUp();
                }

                if (objects[0][10] == 50) {
                    showLevelUp();
                }

                if (objects[0][10] == 100) {
                    showLevelUp();
                }

                if (objects[0][10] == 500) {
                    showLevelUp();
                }

                if (objects[0][10] == 1000) {
                    showLevelUp();
                }

                if (objects[0][10] == 2500) {
                    showLevelUp();
                }

                idx = 1000;
                if (vibroOn != 0) {
                    TextRenderer.vibrate(100);
                }
            }
        }
    }

    private static void updateProjectiles() {
        // Advances player bullets, then enemy bullets, from the lists drawWorld built this frame.
        for (col = 1; col <= bulletIndices[149]; col++) {
            row = bulletIndices[col - 1];
            // A spent bullet, [9] 0, is moved to cell (0, 0) with chance 1 in 4 per frame, which
            // marks it for removeDeadObjects.
            if (objects[row - 1][9] == 0
                    & (GameMain.random.nextInt() & 2147483647) % 4 == 2) {
                objects[row - 1][0] = 0;
                objects[row - 1][1] = 0;
            }

            // A flying bullet adds its speed to the sub-offset of its facing: 1 lowers y, 2 raises
            // x, 3 raises y, 4 lowers x.
            if (objects[row - 1][9] == 1) {
                if (objects[row - 1][2] == 1) {
                    objects[row - 1][6] = objects[row - 1][6] - objects[row - 1][3];
                }

                if (objects[row - 1][2] == 2) {
                    objects[row - 1][5] = objects[row - 1][5] + objects[row - 1][3];
                }

                if (objects[row - 1][2] == 3) {
                    objects[row - 1][6] = objects[row - 1][6] + objects[row - 1][3];
                }

                if (objects[row - 1][2] == 4) {
                    objects[row - 1][5] = objects[row - 1][5] - objects[row - 1][3];
                }

                // & binds tighter than |, so the bullet hits when any sub-offset reaches 10 either
                // way, when its own cell is blocked and is not the player's, or, for this facing,
                // when the cell ahead is blocked or a side cell is blocked on a non-wall tile. A
                // hit calls attackArea with the bullet's damage and spends the bullet.
                if (objects[row - 1][5] >= 10
                        | objects[row - 1][5] <= -10
                        | objects[row - 1][6] >= 10
                        | objects[row - 1][6] <= -10
                        | objects[row - 1][2] == 1
                        & (collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] != 0
                        | collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] != 0
                        & tileMap[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] < 5
                        | collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] != 0
                        & tileMap[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] < 5)
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] != 0
                        & (objects[row - 1][0] != objects[0][0] | objects[row - 1][1] != objects[0][1])) {
                    attackArea(objects[row - 1][0], objects[row - 1][1], objects[row - 1][4]);
                    objects[row - 1][9] = 0;
                }

                if (objects[row - 1][5] >= 10
                        | objects[row - 1][5] <= -10
                        | objects[row - 1][6] >= 10
                        | objects[row - 1][6] <= -10
                        | objects[row - 1][2] == 2
                        & (collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] != 0
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] != 0
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] < 5
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] != 0
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] < 5)
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] != 0
                        & (objects[row - 1][0] != objects[0][0] | objects[row - 1][1] != objects[0][1])) {
                    attackArea(objects[row - 1][0], objects[row - 1][1], objects[row - 1][4]);
                    objects[row - 1][9] = 0;
                }

                if (objects[row - 1][5] >= 10
                        | objects[row - 1][5] <= -10
                        | objects[row - 1][6] >= 10
                        | objects[row - 1][6] <= -10
                        | objects[row - 1][2] == 3
                        & (collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] != 0
                        & tileMap[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] < 5
                        | collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] != 0
                        & tileMap[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] < 5
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] != 0)
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] != 0
                        & (objects[row - 1][0] != objects[0][0] | objects[row - 1][1] != objects[0][1])) {
                    attackArea(objects[row - 1][0], objects[row - 1][1], objects[row - 1][4]);
                    objects[row - 1][9] = 0;
                }

                if (objects[row - 1][5] >= 10
                        | objects[row - 1][5] <= -10
                        | objects[row - 1][6] >= 10
                        | objects[row - 1][6] <= -10
                        | objects[row - 1][2] == 4
                        & (collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] != 0
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] != 0
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] < 5
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] != 0
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] < 5)
                        | collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] != 0
                        & (objects[row - 1][0] != objects[0][0] | objects[row - 1][1] != objects[0][1])) {
                    attackArea(objects[row - 1][0], objects[row - 1][1], objects[row - 1][4]);
                    objects[row - 1][9] = 0;
                }

                // Bullets step into the next cell only if it is free and do not write collision;
                // against a blocked cell the sub-offset keeps growing until the 10 limit makes it
                // hit.
                if (objects[row - 1][5] >= 5
                        & objects[row - 1][0] < 49
                        & collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] == 0) {
                    objects[row - 1][5] = -4;
                    objects[row - 1][0] += 1;
                } else if (objects[row - 1][5] <= -5
                        & objects[row - 1][0] > 2
                        & collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] == 0) {
                    objects[row - 1][5] = 4;
                    objects[row - 1][0] -= 1;
                }

                if (objects[row - 1][6] >= 5
                        & objects[row - 1][1] < 49
                        & collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] == 0) {
                    objects[row - 1][6] = -4;
                    objects[row - 1][1] += 1;
                } else if (objects[row - 1][6] <= -5
                        & objects[row - 1][1] > 2
                        & collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] == 0) {
                    objects[row - 1][6] = 4;
                    objects[row - 1][1] -= 1;
                }
            }
        }
        // Enemy bullets step like player bullets but are stopped by walls, and they hurt the
        // player instead of creatures.
        for (col = 1; col <= enemyBulletIndices[39]; col++) {
            row = enemyBulletIndices[col - 1];
            if (objects[row - 1][9] == 0
                    & (GameMain.random.nextInt() & 2147483647) % 4 == 2) {
                objects[row - 1][0] = 0;
                objects[row - 1][1] = 0;
            }

            if (objects[row - 1][9] == 1) {
                if (objects[row - 1][2] == 1) {
                    objects[row - 1][6] = objects[row - 1][6] - objects[row - 1][3];
                }

                if (objects[row - 1][2] == 2) {
                    objects[row - 1][5] = objects[row - 1][5] + objects[row - 1][3];
                }

                if (objects[row - 1][2] == 3) {
                    objects[row - 1][6] = objects[row - 1][6] + objects[row - 1][3];
                }

                if (objects[row - 1][2] == 4) {
                    objects[row - 1][5] = objects[row - 1][5] - objects[row - 1][3];
                }

                if (objects[row - 1][5] >= 5
                        & objects[row - 1][0] < 49
                        & collision[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] == 0) {
                    objects[row - 1][5] = -4;
                    objects[row - 1][0] += 1;
                } else if (objects[row - 1][5] <= -5
                        & objects[row - 1][0] > 2
                        & collision[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] == 0) {
                    objects[row - 1][5] = 4;
                    objects[row - 1][0] -= 1;
                }

                if (objects[row - 1][6] >= 5
                        & objects[row - 1][1] < 49
                        & collision[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] == 0) {
                    objects[row - 1][6] = -4;
                    objects[row - 1][1] += 1;
                } else if (objects[row - 1][6] <= -5
                        & objects[row - 1][1] > 2
                        & collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] == 0) {
                    objects[row - 1][6] = 4;
                    objects[row - 1][1] -= 1;
                }

                // shot is reset for each bullet and records whether this one hit the player.
                shot = 0;
                // Within one cell of the player, a hit lands with chance 25 in 50 + defense: 1 in
                // 2 at defense 0, 1 in 3 at 25. The damage is the bullet's [4], its shooter's
                // speed.
                if ((Math.abs(objects[row - 1][0] - objects[0][0]) <= 1)
                        & (Math.abs(objects[row - 1][1] - objects[0][1]) <= 1)
                        & (GameMain.random.nextInt() & 2147483647) % (50 + objects[0][14]) < 25) {
                    int poofIndex = (GameMain.random.nextInt() & 2147483647) % 3 + 1 - 1;
                    Image poofImage = poofImages[poofIndex];
                    int poofX = 105 + (GameMain.random.nextInt() & 2147483647) % 20;
                    int poofY = 110 + (GameMain.random.nextInt() & 2147483647) % 20;
                    GameMain.graphics.drawImage(poofImage, poofX, poofY, Graphics.LEFT | Graphics.TOP);
                    int newHealth = objects[0][9] - objects[row - 1][4];
                    objects[0][9] = newHealth;
                    if (vibroOn != 0) {
                        TextRenderer.vibrate(100);
                    }

                    objects[row - 1][9] = 0;
                    shot = -1;
                }

                // A bullet also expires when a sub-offset is still at 5 or more after stepping,
                // meaning the next cell was blocked, or when the tile ahead in its facing is a
                // wall or door.
                if (objects[row - 1][5] >= 5
                        | objects[row - 1][5] <= -5
                        | objects[row - 1][6] >= 5
                        | objects[row - 1][6] <= -5
                        | objects[row - 1][2] == 1
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] - 1 - 1] > 4) {
                    objects[row - 1][9] = 0;
                }

                if (objects[row - 1][5] >= 5
                        | objects[row - 1][5] <= -5
                        | objects[row - 1][6] >= 5
                        | objects[row - 1][6] <= -5
                        | objects[row - 1][2] == 2
                        & tileMap[objects[row - 1][0] + 1 - 1][objects[row - 1][1] - 1] > 4) {
                    objects[row - 1][9] = 0;
                }

                if (objects[row - 1][5] >= 5
                        | objects[row - 1][5] <= -5
                        | objects[row - 1][6] >= 5
                        | objects[row - 1][6] <= -5
                        | objects[row - 1][2] == 3
                        & tileMap[objects[row - 1][0] - 1][objects[row - 1][1] + 1 - 1] > 4) {
                    objects[row - 1][9] = 0;
                }

                if (objects[row - 1][5] >= 5
                        | objects[row - 1][5] <= -5
                        | objects[row - 1][6] >= 5
                        | objects[row - 1][6] <= -5
                        | objects[row - 1][2] == 4
                        & tileMap[objects[row - 1][0] - 1 - 1][objects[row - 1][1] - 1] > 4) {
                    objects[row - 1][9] = 0;
                }

                // A hit on the player spills blood around the player's cell.
                if (shot != 0) {
                    particles[199][9] += 1;
                    if (particles[199][9] > 200) {
                        particles[199][9] = 1;
                    }

                    particles[particles[199][9] - 1][0] = objects[0][0] + (GameMain.random.nextInt() & 2147483647) % 3 - 1;
                    particles[particles[199][9] - 1][1] = objects[0][1] + (GameMain.random.nextInt() & 2147483647) % 3 - 1;
                    particles[particles[199][9] - 1][3] = (GameMain.random.nextInt() & 2147483647) % 20 - 10;
                    particles[particles[199][9] - 1][4] = (GameMain.random.nextInt() & 2147483647) % 20 - 10;
                }
            }
        }
    }

    // Orders objects by depth (x + y) for drawing.
    private static void sortObjects() {
        // Exchange sort of rows 2 to count, ascending by x + y: each row is swapped with any later
        // row of smaller depth, so after its pass it holds the minimum of the rest. Drawing in
        // index order then draws far objects first; the cost grows with the square of the count,
        // and render spaces sorts out by frame time.
        row = 2;
        while (objects[999][19] >= row) {
            for (col = row; objects[999][19] >= col; col++) {
                if (objects[row - 1][0] + objects[row - 1][1]
                        > objects[col - 1][0] + objects[col - 1][1]) {
                    fieldIdx = 1;

                    // Only columns 0 to 12 and the kind move; 13 to 18 stay with the slot, and
                    // drawWorld recomputes 13 to 15 before they are read again.
                    while (13 >= fieldIdx) {
                        tmp = objects[row - 1][fieldIdx - 1];
                        objects[row - 1][fieldIdx - 1] = objects[col - 1][fieldIdx - 1];
                        objects[col - 1][fieldIdx - 1] = tmp;
                        fieldIdx += 1;
                    }

                    tmp = objects[row - 1][19];
                    objects[row - 1][19] = objects[col - 1][19];
                    objects[col - 1][19] = tmp;
                }
            }

            row += 1;
        }
    }

    // mode -1 drops spent bullets, any other value drops objects moved to (0, 0).
    private static void removeDeadObjects(int mode) {
        // Dead creatures of kinds 1..5 are kept in corpses. corpses[6][99] is a ring cursor
        // over slots 1..99, so slot 100 of each column never holds a corpse. The creature is then
        // marked with cell (0, 0), and a marked one waits for a pass that drops it.
        for (row = 2; row <= objects[999][19]; row++) {
            if (objects[row - 1][19] > 0
                    && objects[row - 1][19] < 6
                    && objects[row - 1][0] > 0
                    && objects[row - 1][9] <= 0) {
                corpses[6][99] += 1;
                if (corpses[6][99] > 99) {
                    corpses[6][99] = 1;
                }

                collision[objects[row - 1][0] - 1][objects[row - 1][1] - 1] = 0;
                corpses[0][corpses[6][99] - 1] = objects[row - 1][0];
                corpses[1][corpses[6][99] - 1] = objects[row - 1][1];
                corpses[2][corpses[6][99] - 1] = objects[row - 1][19] + 1;
                corpses[3][corpses[6][99] - 1] = objects[row - 1][5];
                corpses[4][corpses[6][99] - 1] = objects[row - 1][6];
                corpses[5][corpses[6][99] - 1] = objects[row - 1][7];
                corpses[6][corpses[6][99] - 1] = objects[row - 1][8];
                objects[row - 1][0] = 0;
                objects[row - 1][1] = 0;
                // killCount falls by one for each corpse made.
                killCount -= 1;
            }

            int newCount;
            // Any mode but -1 removes rows whose x + y is 0, creatures laid down above or bullets
            // sent to (0, 0); mode -1 removes every spent bullet, kind 8 or 9 with [9] 0. Both
            // overwrite the row with the last row and lower the count.
            if (mode != -1) {
                if (objects[row - 1][0] + objects[row - 1][1] == 0) {
                    for (fieldIdx = 1; fieldIdx <= 15; fieldIdx++) {
                        // The row moved in is not checked again in this pass, since row advances;
                        // it waits for a later pass.
                        objects[row - 1][fieldIdx - 1] = objects[objects[999][19] - 1][fieldIdx - 1];
                    }

                    objects[row - 1][19] = objects[objects[999][19] - 1][19];
                    newCount = objects[999][19] - 1;
                    objects[999][19] = newCount;
                }
            } else if ((objects[row - 1][19] == 8 | objects[row - 1][19] == 9)
                    & objects[row - 1][9] == 0) {
                for (fieldIdx = 1; fieldIdx <= 15; fieldIdx++) {
                    objects[row - 1][fieldIdx - 1] = objects[objects[999][19] - 1][fieldIdx - 1];
                }

                objects[row - 1][19] = objects[objects[999][19] - 1][19];
                newCount = objects[999][19] - 1;
                objects[999][19] = newCount;
            }
        }

        // A resort runs unless the previous frame already sorted.
        if (timer[0] != 0) {
            sortObjects();
        }
    }

    public static void render() {
        // Called once per frame: draws floors, blood and corpses, objects and the HUD, flushes to
        // the screen, then advances the world, cleans the table, sorts on a schedule and pads the
        // frame to at least 65 ms. Changes made after the flush appear on the next frame.
        try {
            if (objects[0][9] < 0 & (GameMain.random.nextInt() & 2147483647) % 32 == 16) {
                gameOver = -1;
            }

            frameTime[0] = (int) System.currentTimeMillis();
            GameMain.graphics.setColor(0, 0, 0);
            GameMain.graphics.fillRect(0, 0, 240, 320);

            // Only floor cells within 11 of the player in x and from 12 before to 10 after in y,
            // clamped to 1..50, are drawn.
            int maxY = objects[0][1] + 10;
            int minY = objects[0][1] - 12;
            int maxX = objects[0][0] + 11;
            int minX = objects[0][0] - 11;

            if (maxY > 50) {
                maxY = 50;
            }

            if (minY < 1) {
                minY = 1;
            }

            if (maxX > 50) {
                maxX = 50;
            }

            if (minX < 1) {
                minX = 1;
            }

            for (row = minX; row <= maxX; row++) {
                for (col = minY; col <= maxY; col++) {
                    // Floor codes 1 to 4 use their strip, with the same cell projection as
                    // drawEffects and drawWorld.
                    if (tileMap[row - 1][col - 1] > 0 && tileMap[row - 1][col - 1] < 5) {
                        Image texture = tileImages[tileMap[row - 1][col - 1] - 1];
                        int x = row * 21
                                - col * 21
                                - objects[0][0] * 21
                                - (objects[0][5] << 1)
                                + objects[0][1] * 21
                                + (objects[0][6] << 1)
                                + 100;
                        int y = row * 10
                                + col * 10
                                - objects[0][0] * 10
                                - objects[0][5]
                                - objects[0][1] * 10
                                - objects[0][6]
                                + 160;
                        GameMain.graphics.drawImage(texture, x, y, Graphics.LEFT | Graphics.TOP);
                    }

                    // Codes above 7, the locked door included, also get a floor strip drawn under
                    // them, taken from the tile code of the cell at y - 1.
                    if (tileMap[row - 1][col - 1] > 7) {
                        Image texture2 = tileImages[tileMap[row - 1][col - 1 - 1] - 1];
                        int x = row * 21
                                - col * 21
                                - objects[0][0] * 21
                                - (objects[0][5] << 1)
                                + objects[0][1] * 21
                                + (objects[0][6] << 1)
                                + 100;
                        int y = row * 10
                                + col * 10
                                - objects[0][0] * 10
                                - objects[0][5]
                                - objects[0][1] * 10
                                - objects[0][6]
                                + 160;
                        GameMain.graphics.drawImage(texture2, x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            // Blood and corpses are drawn before walls, creatures and bullets, so they lie under
            // them.
            drawEffects();
            drawWorld();

            // Bullets advance during drawing, so their hit poofs land in this frame's buffer.
            if (active != 0) {
                updateProjectiles();
            }

            if (slowMo != 0) {
                GameMain.graphics.drawImage(slowMoOverlay, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            GameMain.graphics.drawImage(hpIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.drawImage(slowMoIcon, 60, 0, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.drawImage(slotIcon, 190, 0, Graphics.LEFT | Graphics.TOP);
            GameMain.graphics.setColor(255, 255, 0);
            // The yellow slow-motion bar is as wide as the energy, 0 to 128 pixels.
            GameMain.graphics.fillRect(61, 8, objects[0][16], 6);
            TextRenderer.setCurrentFont(1);

            // Negative HP shows as 0; the value is centred 90 pixels left of the screen middle.
            if (objects[0][9] < 0) {
                TextRenderer.drawText("0", (240
                        - TextRenderer.measureWidth("0"))
                        / 2
                        - 90, 9);
            } else {
                TextRenderer.drawText(new StringBuffer().append("").append(objects[0][9]).toString(), (240
                        - TextRenderer.measureWidth(new StringBuffer().append("").append(objects[0][9]).toString()))
                        / 2
                        - 90, 9);
            }

            if (hasKey != 0) {
                GameMain.graphics.drawImage(keyIcon, 198, 8, Graphics.LEFT | Graphics.TOP);
            }

            TextRenderer.setCurrentFont(0);
            // Score mode shows the score right-aligned at y 40.
            if (showScore != 0) {
                TextRenderer.drawText(new StringBuffer().append("Очки: ").append(objects[0][10]).toString(),
                        GameMain.screenImage.getWidth()
                        - TextRenderer.measureWidth(new StringBuffer().append("Очки: ").append(objects[0][10]).toString()),
                        40);
            }

            GameMain.graphics.setColor(255, 255, 0);
            // Draws a small yellow downward triangle in the bottom-left corner.
            GameMain.graphics.drawLine(1, GameMain.screenImage.getHeight() - 4, 7, GameMain.screenImage.getHeight() - 4);
            GameMain.graphics.drawLine(2, GameMain.screenImage.getHeight() - 3, 6, GameMain.screenImage.getHeight() - 3);
            GameMain.graphics.drawLine(3, GameMain.screenImage.getHeight() - 2, 5, GameMain.screenImage.getHeight() - 2);
            GameMain.graphics.fillRect(4, GameMain.screenImage.getHeight() - 1, 1, 1);

            GameMain.instance.repaint();
            GameMain.instance.serviceRepaints();
            // Score mode revives corpses on one frame in four.
            if (showScore != 0 & (GameMain.random.nextInt() & 2147483647) % 4 == 2) {
                spawnEnemies();
            }

            // World updates run after the flush, on active frames only.
            if (active != 0) {
                updatePlayer();
                updateEnemies();
            }

            // Removed rows are cleared out once more than 20 rows follow the level's enemies or
            // kills pile up past 40; spent bullets are purged once more than 100 rows follow them.
            if (objects[999][19] - objects[999][18] > 20 | killCount > 40) {
                removeDeadObjects(0);
            }

            if (objects[999][19] - objects[999][18] > 100) {
                removeDeadObjects(-1);
            }

            // adapt how often objects are re-sorted to the frame time
            if (slowMo == 0) {
                // Outside slow motion every frame is active, and the sort gap follows the last
                // frame's length: over 105 ms sets 4, over 95 at least 3, over 85 at least 2, over
                // 75 at least 1, and under 60 ms lowers it by 1. Example: a 90 ms frame with gap 1
                // raises it to 2.
                active = -1;
                if (frameTime[2] > 105) {
                    timer[1] = 4;
                } else if (timer[1] < 3 && frameTime[2] > 95) {
                    timer[1] = 3;
                } else if (timer[1] < 2 && frameTime[2] > 85) {
                    timer[1] = 2;
                } else if (timer[1] <= 0 && frameTime[2] > 75) {
                    timer[1] = 1;
                } else if (timer[1] > 0 && frameTime[2] < 60) {
                    timer[1] -= 1;
                }
            } else if (active != 0) {
                // In slow motion active alternates between -1 and 0, halving the update rate.
                active = 0;
            } else {
                active = -1;
            }

            // With gap g the table is sorted every g + 1 frames; gap 0 sorts every frame.
            timer[0] += 1;
            if (timer[0] > timer[1]) {
                timer[0] = 0;
                sortObjects();
            }

            if (active != 0) {
                animFrame += 1;
            }

            if (animFrame > 8) {
                animFrame = 1;
            }

            // Frames are counted in windows of just over a second; when one ends its count moves
            // to frameTimes[3] and a new window starts.
            frameTimes[2] += 1;

            if (frameTimes[0] == 0) {
                frameTimes[0] = (int) System.currentTimeMillis();
            }

            frameTimes[1] = (int) System.currentTimeMillis();
            if (frameTimes[1] - frameTimes[0] > 999) {
                frameTimes[0] = 0;
                frameTimes[3] = frameTimes[2];
                frameTimes[2] = 0;
            }

            // This frame's length feeds the next frame's sort schedule; frames shorter than 65 ms
            // are padded by sleeping.
            frameTime[1] = (int) System.currentTimeMillis();
            frameTime[2] = frameTime[1] - frameTime[0];
            if (frameTime[2] < 65) {
                Thread.sleep(65 - frameTime[2]);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable unchecked: the cast to T is erased, so no throws clause is needed,
     * and the declared RuntimeException return lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
