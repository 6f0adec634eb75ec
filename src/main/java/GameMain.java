/*
 * Runs start-up and the main menu on its own thread: run shows two splash images, loads fonts into
 * TextRenderer slots 2, 1 and 0, then stays in showMenu. Drawing goes through the static graphics
 * field, and each frame reaches the screen through repaint plus serviceRepaints, which make paint
 * copy screenImage at once. Keys arrive on the event thread through keyPressed and keyReleased,
 * which set keyCode; the menu thread busy-waits on that field. Games, options and scores are
 * passed to Game, MusicPlayer and TextRenderer through their static fields and calls. Flags use -1
 * for on or true and 0 for off or false.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameMain extends GameCanvas implements Runnable {

	public static Random random;
	/**
	 * The only image paint copies to the canvas.
	 */
	public static Image screenImage;
	/**
	 * run uses instance and graphics without ever assigning them, so both must be set before the
	 * thread starts.
	 */
	public static GameMain instance;
	public static Graphics graphics;
	public static int selection;
	/**
	 * Written by the event thread and polled in busy loops on the menu thread; volatile lets those
	 * loops see each change. Zero means no key is held.
	 */
	public static volatile int keyCode;
        public static int[] counters;

	public GameMain() {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which the menu
		// depends on.
		super(false);
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public final void run() {
		// Any exception ends the thread silently, skipping the destroyApp call at the end.
		try {
			random = new Random();
                        counters = new int[25];
			keyCode = 0;
			graphics.drawImage(Image.createImage("/splash1.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
			// serviceRepaints blocks until paint has run, so the splash is on screen before the
			// sleep starts.
			instance.repaint();
			instance.serviceRepaints();
			Thread.sleep(2000);
			graphics.drawImage(Image.createImage("/splash2.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
			instance.repaint();
			instance.serviceRepaints();
			Thread.sleep(3000);
			TextRenderer.collectGarbage();
			Thread.sleep(500);
			TextRenderer.init();
			// setCurrentFont picks a slot and the next loadFont fills it, so each pair must keep
			// this order. The menu draws with slot 2 and the help and credits screens with slot 0.
			TextRenderer.setCurrentFont(2);
			TextRenderer.loadFont("Arial Black_12");
			TextRenderer.setCurrentFont(1);
			TextRenderer.loadFont("Fonn");
			TextRenderer.setCurrentFont(0);
			TextRenderer.loadFont("Arial_9");
			showMenu();
			FW.instance.destroyApp(true);
		} catch (Exception e) {
		}
	}
        public final void keyPressed(int k) {
            keyCode = k;
        }
        public final void keyReleased(int k) {
            keyCode = 0;
        }

        /**
         * Main menu loop with seven rows, 0 to 6.
         */
        private static void showMenu() throws Exception {
            // Declared outside the loop so the highlighted row, the options row and the last best
            // score persist between menu passes and screens.
            int verticalSelection = 0, optionsCursor = 0, record = 0;
            Image menu = Image.createImage("/menu.png");
            while(true) {
                int loopStart = (int)System.currentTimeMillis();
                int action, key;
                // Wrap-around: UP from row 0 gives -1, which becomes 6; DOWN from row 6 gives 7,
                // which becomes 0.
                if(verticalSelection > 6) {
                    verticalSelection = 0;
                }
                if(verticalSelection < 0) {
                    verticalSelection = 6;
                }
                TextRenderer.setCurrentFont(2);
                graphics.drawImage(menu, 0, 0, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0, 150, 0);
                // Every row gets a bar of the same width, one fixed label's width plus 10. Its top
                // is 2 px below the text row at 30 + 20 × row, so for row 3 the bar starts at y 92
                // and the text at 90.
                graphics.fillRect((240-TextRenderer.measureWidth("Продолжить"))/2 - 5, 32 + verticalSelection * 20, TextRenderer.measureWidth("Продолжить") + 10, 20);
                // Each label is centred on a 240 px width: a label 100 px wide starts at x = (240
                // - 100) / 2 = 70.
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

                int loopEnd = (int)System.currentTimeMillis();
                // loopStart and loopEnd are truncated millisecond counts. Their difference stays
                // correct across int wrap-around.
                action = (key = keyCode) != 0 ? instance.getGameAction(key) : 0;
                // keep at least 50 ms per frame while a key is held
                if((action != 0) & ((loopEnd - loopStart) < 50))
                    Thread.sleep(50 - loopEnd + loopStart);
                // wait until the key is released
                while(keyCode != 0);
                // wait for the next game action
                do {
                    action = (key = keyCode) != 0 ? instance.getGameAction(key) : 0;
                } while(action == 0);
                // Rows 0 and 1 start a game at level 1 and level 10. Game.render is called
                // repeatedly until it sets gameOver to a non-zero value.
                if((action == FIRE) & (verticalSelection == 0)) {
                        Game.showScore = 0;
                        Game.loadLevel(1);
                        do {
                            Game.render();
                        } while (Game.gameOver == 0);
                        // The defeat text is shown unless exitFlag is -1.
                        if(Game.exitFlag != -1) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                            TextRenderer.drawText("Вы проиграли", (240-TextRenderer.measureWidth("Вы проиграли"))/2, 60);
                        }
                        // The result stays on screen until the held key is released and a new key
                        // is pressed.
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        // gameOver must be cleared before the next game, or the render loop
                        // would end after one frame.
                        Game.gameOver = 0;
                        while(keyCode == 0);
                }
                if((action == FIRE) & (verticalSelection == 1)) {
                        Game.showScore = 0;
                        Game.loadLevel(10);
                        do {
                            Game.render();
                        } while (Game.gameOver == 0);
                        if(Game.exitFlag != -1) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                            TextRenderer.drawText("Вы проиграли", (240-TextRenderer.measureWidth("Вы проиграли"))/2, 60);
                        }
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        Game.gameOver = 0;
                        while(keyCode == 0);
                }
                if((action == FIRE) & (verticalSelection == 2)) {
                        // showScore -1 marks arena mode, whose final displayScore is compared with
                        // the best score kept in the BEST record store.
                        Game.showScore = -1;
                        Game.loadLevel(1);
                        do {
                            Game.render();
                        } while (Game.gameOver == 0);
                        if(Game.exitFlag != -1) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                            RecordStore bestStore = TextRenderer.openRecordStore("BEST");
                            // A next record id of 1 means the store has no record yet, so a "0"
                            // record is created and record keeps its current value; otherwise
                            // record is read from the store.
                            if(TextRenderer.nextRecordId(bestStore) == 1)
                                TextRenderer.addRecord(bestStore, "0");
                            else
                                record = TextRenderer.parseInt(TextRenderer.readRecord(bestStore));
                            // The best is the larger score: stored 120 and a score of 150 write
                            // 150 back, while a score of 90 keeps 120.
                            if(Game.displayScore > record)
                                record = Game.displayScore;
                            // The record is rewritten at the end of every arena game, even when
                            // the best has not changed.
                            TextRenderer.updateRecord(bestStore, String.valueOf(record));
                            TextRenderer.closeRecordStore(bestStore);
                            TextRenderer.drawText("Очки " + Game.displayScore, (240-TextRenderer.measureWidth("Очки " + Game.displayScore))/2, 60);
                            TextRenderer.drawText("Рекорд " + record, (240-TextRenderer.measureWidth("Рекорд " + record))/2, 80);
                        }
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        Game.gameOver = 0;
                        while(keyCode == 0);
                }
                // Options screen. optionsCursor is the row: 0 sound, 1 vibration, 2 OK.
                if((action == FIRE) & (verticalSelection == 3)) {
                        while(keyCode != 0);
                        // Both toggles start at off each time the screen opens. Leaving without
                        // toggling turns music and vibration off.
                        String volumeState = "ВЫКЛ";
                        String vibroState = "ВЫКЛ";
                        while(true) {
                            graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                            graphics.setColor(0, 150, 0);
                            // The bar follows text rows at 70, 90 and 110, drawn 3 px lower.
                            graphics.fillRect((240-TextRenderer.measureWidth("Продолжить"))/2 - 5, 73 + optionsCursor * 20, TextRenderer.measureWidth("Продолжить") + 10, 20);
                            TextRenderer.setCurrentFont(2);
                            TextRenderer.drawText("Звук " + volumeState, (240-TextRenderer.measureWidth("Звук " + volumeState))/2, 70);
                            TextRenderer.drawText("Вибро " + vibroState, (240-TextRenderer.measureWidth("Вибро " + vibroState))/2, 90);
                            TextRenderer.drawText("OK", (240-TextRenderer.measureWidth("OK"))/2, 110);
                            instance.repaint();
                            instance.serviceRepaints();
                            while(keyCode != 0);
                            Thread.sleep(100);
                            do {
                                action = (key = keyCode) != 0 ? instance.getGameAction(key) : 0;
                            } while(action == 0);
                            // The cursor is clamped, not wrapped: DOWN goes 0 to 1 to 2 and stays
                            // at 2, and UP goes 2 to 1 to 0 and stays at 0.
                            if(action == DOWN) {
                                if(optionsCursor == 0) {
                                    optionsCursor = 1;
                                } else {
                                    optionsCursor = 2;
                                }
                            }
                            if(action == UP) {
                                if(optionsCursor == 2) {
                                    optionsCursor = 1;
                                } else {
                                    optionsCursor = 0;
                                }
                            }
                            // FIRE on row 0 or 1 flips that row's label between the two strings;
                            // FIRE on row 2 leaves the loop below.
                            if(action == FIRE) {
                                if(optionsCursor == 0) {
                                    if(volumeState.compareTo("ВЫКЛ") == 0) {
                                        volumeState = "ВКЛ";
                                        } else {
                                        volumeState = "ВЫКЛ";
                                    }
                                }
                                if(optionsCursor == 1) {
                                    if(vibroState.compareTo("ВЫКЛ") == 0) {
                                        vibroState = "ВКЛ";
                                        } else {
                                        vibroState = "ВЫКЛ";
                                    }
                                }
                            }
                            if((optionsCursor == 2) & (action == FIRE)) {
                                break;
                            }
                        }
                        // The labels chosen on screen are turned into the -1 or 0 flags that Game
                        // reads.
                        if(volumeState.compareTo("ВКЛ") == 0) {
                            Game.musicOn = -1;
                            } else {
                            Game.musicOn = 0;
                        }
                        if(vibroState.compareTo("ВКЛ") == 0) {
                            Game.vibroOn = -1;
                            } else {
                            Game.vibroOn = 0;
                        }
                        // Each MusicPlayer step returns -1 on success. A 0 from load, loopPlayback
                        // or play destroys the app, then joins the current thread, which waits on
                        // itself and does not return. loopPlayback also returns 0 if the player
                        // has already started.
                        if(Game.musicOn != 0) {
                            if(MusicPlayer.load("/snd.mid", "audio/midi") != -1) {
                                FW.instance.destroyApp(true);
                                Thread.currentThread().join();
                                Thread.sleep(1000);
                            }
                            if(MusicPlayer.loopPlayback() != -1) {
                                FW.instance.destroyApp(true);
                                Thread.currentThread().join();
                                Thread.sleep(1000);
                            }
                            if(MusicPlayer.play() != -1) {
                                FW.instance.destroyApp(true);
                                Thread.currentThread().join();
                                Thread.sleep(1000);
                            }
                        } else {
                            // With sound off only stop is called, so the loaded player stays open.
                            MusicPlayer.stop();
                        }
                        while(keyCode != 0);
                }
                if((action == FIRE) & (verticalSelection == 4)) {
                        while(keyCode != 0);
                        // The help screen draws in font slot 0 inside the box set by setBounds;
                        // slot 2 is restored before the menu is drawn again.
                        TextRenderer.setCurrentFont(0);
                        graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                        TextRenderer.setBounds(10, 10, 220, 300);
                        String text = "1,2,3,4,6,7,8,9, стрелки - перемещение." + '\r'
                                + "5, центральная клавиша - огонь" + '\r'
                                + "0 - открыть дверь" + '\r'
                                + "* - замедление времени";
                        TextRenderer.wrapText(text);
                        TextRenderer.drawLines();
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(2);
                        while(keyCode == 0);
                }
                if((action == FIRE) & (verticalSelection == 5)) {
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(0);
                        graphics.drawImage(Image.createImage("/menu.png"), 0, 0, Graphics.LEFT | Graphics.TOP);
                        TextRenderer.setBounds(10, 10, 220, 300);
                        // Same layout and font handling as the help screen, with the credits text.
                        String text = "Nightjar - игровой дизайн, дизайн уровней, программирование, графика." + '\r'
                                + "Aster, Bramble, Corvid, Dune, Ember - тестирование";
                        TextRenderer.wrapText(text);
                        TextRenderer.drawLines();
                        instance.repaint();
                        instance.serviceRepaints();
                        while(keyCode != 0);
                        TextRenderer.setCurrentFont(2);
                        while(keyCode == 0);
                }
                if((action == FIRE) & (verticalSelection == 6)) {
                        // The exit row destroys the app, then joins the current thread so the menu
                        // loop does not go on.
                        FW.instance.destroyApp(true);
                        Thread.currentThread().join();
                        Thread.sleep(1000);
                }
                // UP and DOWN only change the row here; it is wrapped into 0 to 6 at the top of
                // the next pass.
                if(action == UP) {
                    verticalSelection--;
                }
                if(action == DOWN) {
                    verticalSelection++;
                }
            }
        }
}
