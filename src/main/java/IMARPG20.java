/*
 * MIDlet entry point that builds one GameCanvas, shows it and runs it on a new thread; pausing
 * raises GameCanvas's static paused flag before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG20 extends MIDlet implements Layout {
	static Display display;
	static IMARPG20 instance;
	static GameCanvas gameLoop;

	public IMARPG20() {
		instance = this;
		display = Display.getDisplay(this);
		// Built once here, so each startApp call shows and runs this same canvas.
		gameLoop = new GameCanvas();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(gameLoop);
		new Thread(gameLoop).start();
	}

	public void pauseApp() {
		GameCanvas.paused = true;
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
