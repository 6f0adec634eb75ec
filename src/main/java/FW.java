/*
 * Starts the game as a MIDlet. The first startApp call creates the GameMain canvas, plus an
 * off-screen image and its Graphics held in GameMain's static fields. It then shows the canvas,
 * registers this object for the canvas's commands and starts the canvas's run thread once. Later
 * startApp calls, after focus returns, only repaint. commandAction stores the last command in a
 * static field for other code to poll, and destroyApp clears the static references before
 * notifying the platform.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class FW extends MIDlet implements CommandListener{

    private boolean started = false; //true после запуска потока canvas
    private GameMain canvas = null;
    public static FW instance = null;
    public Display display;

    public void startApp() {
        display = Display.getDisplay(this);
        instance = this;

        //Инициализация общих переменных
        lastCommand = null;

        if (canvas == null) {
            canvas = new GameMain();
            GameMain.instance = canvas;

            // The off-screen buffer matches the canvas size, and other code draws into
            // GameMain.graphics rather than directly onto the screen.
            GameMain.screenImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
            GameMain.graphics = GameMain.screenImage.getGraphics();

            GameMain.selection = 0;

            new TextBox("","",2,0);
            new Alert("","", null, AlertType.INFO);
            mainList = new List("",List.IMPLICIT);

            display.setCurrent(canvas);
            currentScreen = canvas;
            try {
                canvas.setCommandListener(this);
            } catch (Exception ex) {}
            new Form("").setCommandListener(this);

        } else {
            //Перерисовка экрана после потери фокуса
            canvas.repaint();
            canvas.serviceRepaints();
        }

        // started stops a second thread from being launched when startApp runs again after a
        // pause.
        if (!started) {
            //Запуск GameMain.run()
            new Thread(canvas).start();
            started = true;
        }
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        //Освобождение всех переменных
        canvas = null;
        GameMain.screenImage = null;
        GameMain.graphics = null;
        currentScreen = null;
        mainList = null;
        instance = null;
        lastCommand = null;
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        // lastCommand is volatile, so a command stored here on the event thread is seen by other
        // threads that read it.
        lastCommand = command;
    }

    //Общие переменные
    public static volatile Command lastCommand;
    public static Displayable currentScreen;
    public static List mainList;
}
