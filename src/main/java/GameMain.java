import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameMain extends GameCanvas implements Runnable {

	public static Random random;
	public static Image screenImage;
	public static GameMain instance;
	public static Graphics graphics;
	public static int selection;
	public static volatile int keyCode;
        public static int[] counters;

	public GameMain() {
		// Passing false keeps key events flowing to keyPressed/keyReleased, which the menu loops
		// rely on through keyCode.
		super(false);
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		// Anchor 20 is TOP|LEFT, so the off-screen buffer is copied with its corner at the origin.
		g.drawImage(screenImage, 0, 0, 20);
	}

	/**
	 * Shows the splash screens, loads the fonts and runs the menu. Any exception ends the thread
	 * silently.
	 */
	public final void run() {
		try {
			random = new Random();
                        counters = new int[25];
			keyCode = 0;
			graphics.drawImage(Image.createImage("/splash1.png"), 0, 0, 20);
			instance.repaint();
			instance.serviceRepaints();
			Thread.sleep(2000);
			graphics.drawImage(Image.createImage("/splash2.png"), 0, 0, 20);
			instance.repaint();
			instance.serviceRepaints();
			Thread.sleep(3000);
			TextRenderer.collectGarbage();
			Thread.sleep(500);
			// Each setCurrentFont picks the slot that the next loadFont fills: slot 2 is the menu
			// font, 1 is "Fonn" and 0 is the small text font.
			TextRenderer.init();
			TextRenderer.setCurrentFont(2);
			TextRenderer.loadFont("Arial Black_12");
			TextRenderer.setCurrentFont(1);
			TextRenderer.loadFont("Fonn");
			TextRenderer.setCurrentFont(0);
			TextRenderer.loadFont("Arial_9");
			// showMenu only leaves by an exception, so the destroyApp call below runs only on that
			// path.
			showMenu();
			FW.instance.destroyApp(true);
		} catch (Exception e) {
		}
	}
        /**
         * keyCode holds the raw code of the key that is down, and 0 when no key is down. The menu
         * loops poll it instead of using events.
         */
        public final void keyPressed(int k) {
            keyCode = k;
        }
        public final void keyReleased(int k) {
            keyCode = 0;
        }

        /**
         * Main menu loop with seven rows, 0 to 6. Game actions are the Canvas constants: 1 is UP,
         * 6 is DOWN, 8 is FIRE.
         */
        private static void showMenu() throws Exception {
            Image.createImage(1, 1);
            int verticalSelection = 0, sound = 0, vibro = 0, record = 0;
            Image menu =  (Image.createImage("/menu.png"));
            while(true) {
                int s = (int)System.currentTimeMillis();
                int ga, key;
                // The two checks wrap the cursor, so UP from row 0 goes to 6 and DOWN from row 6
                // goes to 0.
                if(!(verticalSelection <= 6)) {
                    verticalSelection = 0;
                }
                if(!(verticalSelection >= 0)) {
                    verticalSelection = 6;
                }
                TextRenderer.setCurrentFont(2);
                graphics.drawImage(menu, 0, 0, 20);
                graphics.setColor(0, 150, 0);
                // The bar uses the width of the widest label, so every row gets the same
                // highlight. Rows start at y=30 in 20 px steps and the bar sits 2 px lower, e.g.
                // row 2 gives y=72.
                graphics.fillRect((240-TextRenderer.measureWidth("Продолжить"))/2 - 5, 32 + verticalSelection * 20, TextRenderer.measureWidth("Продолжить") + 10, 20);
                TextRenderer.drawText("Новая игра", (240-TextRenderer.measureWidth("Новая игра"))/2, 30);
                TextRenderer.drawText("Продолжить", (240-TextRenderer.measureWidth("Продолжить"))/2, 50);
                TextRenderer.drawText("Арена", (240-TextRenderer.measureWidth("Арена"))/2, 70);
                TextRenderer.drawText("Опции", (240-TextRenderer.measureWidth("Опции"))/2, 90);
                TextRenderer.drawText("Помощь", (240-TextRenderer.measureWidth("Помощь"))/2, 110);
                TextRenderer.drawText("Авторы", (240-TextRenderer.measureWidth("Авторы"))/2, 130);
                TextRenderer.drawText("Выход", (240-TextRenderer.measureWidth("Выход"))/2, 150);
                graphics.setColor(255, 255, 255);
                instance.repaint();
                instance.serviceRepaints();

                int p = (int)System.currentTimeMillis();
                // s and p are truncated millisecond counts. Their difference stays correct across
                // int wrap-around.
                ga = (key = keyCode) != 0 ? instance.getGameAction(key) : 0;
                // keep at least 50 ms per frame while a key is held
                if((ga != 0) & ((p - s) < 50))
                    Thread.sleep(50 - p + s);
                // wait until the key is released
                while(keyCode != 0);
                // wait for the next game action
                do {
                    ga = (key = keyCode) != 0 ? instance.getGameAction(key) : 0;
                } while(!(ga != 0));
                // New game starts at level 1 with showScore 0.
                if((ga == 8) & (verticalSelection == 0)) {
                        Game.showScore = 0;
                        Game.loadLevel(1);
                        do {
                            Game.render();
                        } while (Game.levelChanged == 0);
                        // ~x != 0 holds whenever x is not -1. The defeat text is shown unless
                        // exitFlag is -1.
                        if(~Game.exitFlag != 0) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
                            TextRenderer.drawText("Вы проиграли", (240-TextRenderer.measureWidth("Вы проиграли"))/2, 60);
                        }
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        // levelChanged must be cleared before the next game, or the render loop
                        // would end after one frame.
                        Game.levelChanged = 0;
                        while(!(keyCode != 0));
                }
                // Continue reuses the new-game flow but starts at level 10.
                if((ga == 8) & (verticalSelection == 1)) {
                        Game.showScore = 0;
                        Game.loadLevel(10);
                        do {
                            Game.render();
                        } while (Game.levelChanged == 0);
                        if(~Game.exitFlag != 0) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
                            TextRenderer.drawText("Вы проиграли", (240-TextRenderer.measureWidth("Вы проиграли"))/2, 60);
                        }
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        Game.levelChanged = 0;
                        while(!(keyCode != 0));
                }
                // Arena mode is selected by showScore -1 and ends with the score and best-score
                // screen.
                if((ga == 8) & (verticalSelection == 2)) {
                        Game.showScore = -1;
                        Game.loadLevel(1);
                        do {
                            Game.render();
                        } while (Game.levelChanged == 0);
                        if(~Game.exitFlag != 0) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
                            // The "BEST" store holds one record with the best score as decimal
                            // text.
                            RecordStore iClean = TextRenderer.openRecordStore("BEST");
                            // A next id of 1 means the store is empty. Adding "0" first gives
                            // updateRecord a record to overwrite.
                            if(TextRenderer.nextRecordId(iClean) == 1)
                                TextRenderer.addRecord(iClean, "0");
                            else
                                record = TextRenderer.parseInt(TextRenderer.readRecord(iClean));
                            // The stored best only grows, e.g. stored 120 and score 90 keeps 120.
                            if(Game.displayScore > record)
                                record = Game.displayScore;
                            TextRenderer.updateRecord(iClean, new StringBuffer().append(record).toString());
                            TextRenderer.closeRecordStore(iClean);
                            TextRenderer.drawText(new StringBuffer().append("Очки ").append(Game.displayScore).append("").toString(), (240-TextRenderer.measureWidth(new StringBuffer().append("Очки ").append(Game.displayScore).append("").toString()))/2, 60);
                            TextRenderer.drawText(new StringBuffer().append("Рекорд ").append(record).append("").toString(), (240-TextRenderer.measureWidth(new StringBuffer().append("Рекорд ").append(record).append("").toString()))/2, 80);
                        }
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        Game.levelChanged = 0;
                        while(!(keyCode != 0));
                }
                // Options screen. The variable sound is the row cursor here (0 sound, 1 vibration,
                // 2 OK), not an audio setting.
                if((ga == 8) & (verticalSelection == 3)) {
                        while(keyCode != 0);
                        // Both toggles start at off each time the screen opens. Leaving without
                        // toggling turns music and sound effects off.
                        String go = new String("ВЫКЛ");
                        String oc = new String("ВЫКЛ");
                        while(true) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
                            graphics.setColor(0, 150, 0);
                            // The bar y is 73 + row*20, matching the text rows at 70, 90 and 110.
                            graphics.fillRect((240-TextRenderer.measureWidth("Продолжить"))/2 - 5, 73 + sound * 20, TextRenderer.measureWidth("Продолжить") + 10, 20);
                            TextRenderer.setCurrentFont(2);
                            TextRenderer.drawText(new StringBuffer().append("Звук ").append(go).append("").toString(), (240-TextRenderer.measureWidth(new StringBuffer().append("Звук ").append(go).append("").toString()))/2, 70);
                            TextRenderer.drawText(new StringBuffer().append("Вибро ").append(oc).append("").toString(), (240-TextRenderer.measureWidth(new StringBuffer().append("Вибро ").append(oc).append("").toString()))/2, 90);
                            TextRenderer.drawText("OK", (240-TextRenderer.measureWidth("OK"))/2, 110);
                            instance.repaint();
                            instance.serviceRepaints();
                            while(keyCode != 0);
                            // The short pause lets the release settle before the next action is
                            // read.
                            Thread.sleep(100);
                            do {
                                ga = (key = keyCode) != 0 ? instance.getGameAction(key) : 0;
                            } while(!(ga != 0));
                            // DOWN moves 0 to 1 and anything else to 2, so the cursor stops at OK
                            // instead of wrapping.
                            if(ga == 6) {
                                if(!(sound != 0)) {
                                    sound = 1;
                                } else {
                                    sound = 2;
                                }
                            }
                            // UP moves 2 to 1 and anything else to 0, stopping at the top row.
                            if(ga == 1) {
                                if(!(sound != 2)) {
                                    sound = 1;
                                } else {
                                    sound = 0;
                                }
                            }
                            if(ga == 8) {
                                if(!(sound != 0)) {
                                    if(!(go.compareTo("ВЫКЛ") != 0)) {
                                        go = new String("ВКЛ");
                                        } else {
                                        go = new String("ВЫКЛ");
                                    }
                                }
                                if(!(sound != 1)) {
                                    if(!(oc.compareTo("ВЫКЛ") != 0)) {
                                        oc = new String("ВКЛ");
                                        } else {
                                        oc = new String("ВЫКЛ");
                                    }
                                }
                            }
                            // Only FIRE on the OK row leaves the options loop.
                            if(!(sound != 2) & !(ga != 8)) {
                                break;
                            }
                        }
                        if(!(go.compareTo("ВКЛ") != 0)) {
                            // Flags use -1 for on and 0 for off, matching the -1/0 results used
                            // elsewhere.
                            Game.musicOn = -1;
                            } else {
                            Game.musicOn = 0;
                        }
                        if(!(oc.compareTo("ВКЛ") != 0)) {
                            Game.sfxOn = -1;
                            } else {
                            Game.sfxOn = 0;
                        }
                        // Any music failure ends the app. join on the current thread never
                        // returns, so this thread blocks until the app is torn down.
                        if(Game.musicOn != 0) {
                            if(~MusicPlayer.load("/snd.mid", "audio/midi")!= 0) {
                                FW.instance.destroyApp(true);
                                Thread.currentThread().join();
                                Thread.sleep(1000);
                            }
                            // Looping is set before play because loopPlayback refuses a player
                            // that has already started.
                            if(~MusicPlayer.loopPlayback()!= 0) {
                                FW.instance.destroyApp(true);
                                Thread.currentThread().join();
                                Thread.sleep(1000);
                            }
                            if(~MusicPlayer.play()!= 0) {
                                FW.instance.destroyApp(true);
                                Thread.currentThread().join();
                                Thread.sleep(1000);
                            }
                        } else {
                            MusicPlayer.stop();
                        }
                        while(keyCode != 0);
                }
                if((ga == 8) & (verticalSelection == 4)) {
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(0);
                        graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
                        // wrapText treats '\r' as a forced line break, so each instruction begins
                        // its own line.
                        TextRenderer.setBounds(10, 10, 220, 300);
                        String co = new StringBuffer().append("1,2,3,4,6,7,8,9, стрелки - перемещение.").append('\r').toString();
                        co = new StringBuffer().append(co).append("5, центральная клавиша - огонь").toString();
                        co = new StringBuffer().append(co).append('\r').toString();
                        co = new StringBuffer().append(co).append("0 - открыть дверь").toString();
                        co = new StringBuffer().append(co).append('\r').toString();
                        co = new StringBuffer().append(co).append("* - замедление времени").toString();
                        TextRenderer.wrapText(co);
                        TextRenderer.drawLines();
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(2);
                        while(!(keyCode != 0));
                }
                if((ga == 8) & (verticalSelection == 5)) {
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(0);
                        graphics.drawImage(Image.createImage("/menu.png"), 0, 0, 20);
                        TextRenderer.setBounds(10, 10, 220, 300);
                        String co = new StringBuffer().append("Nightjar - игровой дизайн, дизайн уровней, программирование, графика.").append('\r').toString();
                        co = new StringBuffer().append(co).append("Aster, Bramble, Corvid, Dune, Ember - тестирование").toString();
                        TextRenderer.wrapText(co);
                        TextRenderer.drawLines();
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(2);
                        while(!(keyCode != 0));
                }
                // Exit. The join on the current thread blocks this thread permanently after
                // destroyApp.
                if((ga == 8) & (verticalSelection == 6)) {
                        FW.instance.destroyApp(true);
                        Thread.currentThread().join();
                        Thread.sleep(1000);
                }
                // Cursor moves last, so a FIRE press acts on the row that was highlighted when it
                // was pressed.
                if(ga == 1) {
                    verticalSelection--;
                }
                if(ga == 6) {
                    verticalSelection++;
                }
            }
        }
}
