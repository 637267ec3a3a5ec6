import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's headless device, as the emulator does, then steps the game
// frame by frame from the test's thread with keys fed through the canvas's key events.
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static GameCanvas canvas;
	static Graphics screen;

	@Before
	public void startGame() throws Exception {
		// Restarts only when no game runs yet or a test has ended the MIDlet, so otherwise game
		// state carries over from test to test.
		if (canvas == null || MIDletBridge.getCurrentMIDlet() != IMARPG20.instance) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "IMARPG20" });
			// Waits at most 100 × 50 ms, five seconds, for the game loop to exist.
			for (int i = 0; i < 100 && GameCanvas.loop == null; i++)
				Thread.sleep(50);
			canvas = IMARPG20.gameLoop;
			screen = Image.createImage(320, 240).getGraphics();
		}
		// Stops the game's own loop so only frames() advances it; the sleep gives that thread time
		// to stop.
		GameCanvas.paused = true;
		Thread.sleep(150);
		// Keys left down by a previous test must not leak into this one.
		GameCanvas.keysHeld = 0;
		GameCanvas.keysLatched = 0;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.tick();
			canvas.paint(screen);
		}
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	static void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
	}

	static Widget top() {
		// At depth 0 nothing is open, and this index is -1 and throws.
		return GameCanvas.screens[GameCanvas.depth - 1];
	}

	// The main menu, past the sound question and the title picture.
	static void toMenu() {
		GameCanvas.toTitle();
		press(FIRE);
		frames(1);
	}

	// A new game from the main menu, standing on the field.
	static void newGame() {
		toMenu();
		press(FIRE);
		frames(15);
	}
}
