/*
 * Starts the game. The constructor builds the full-screen MonkeyKingCanvas and shows it at once,
 * and quit stops the game and ends the MIDlet. showDisplay relies on the static display that the
 * constructor sets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	static GameMidlet instance;
	public MonkeyKingCanvas canvas;
	private static Display display;

	public GameMidlet() {
		instance = this;
		this.canvas = new MonkeyKingCanvas(instance);
		this.canvas.setFullScreenMode(true);
		display = Display.getDisplay(instance);
		display.setCurrent(this.canvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(final boolean unconditional) {
	}

	public void quit() {
		this.canvas.stopGame();
		display.setCurrent(null);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
		System.gc();
		System.gc();
	}

	public static void showDisplay(final Displayable displayable) {
		display.setCurrent(displayable);
	}
}
