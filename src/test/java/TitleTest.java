/*
 * Tests the title and main menu: the opening question, cursor movement, each entry's screen, a new
 * game, an option toggle, help scrolling, pause and resume, and leaving the game. The main menu
 * cursor lives in GameCanvas.cursors[1] and tests often set it directly before pressing FIRE.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest extends GameHarness {
	@Test
	public void startReachesTheMainMenu() {
		GameCanvas.openTitle();
		assertTrue(GameCanvas.titleScreen.children[4].visible);
		press(SOFT1);
		// SOFT1 on the first title panel sets bit 2 of configFlags and moves on to panel 2.
		assertTrue((GameCanvas.configFlags & 2) != 0);
		assertTrue(GameCanvas.titleScreen.children[2].visible);
		// The digit key '5' passes the title panel, leaving no active child and the main menu,
		// kind 46, on top.
		press(KEY_5);
		assertEquals(-1, GameCanvas.titleScreen.activeChild);
		assertEquals(46, top().kind);
	}

	static final int KEY_5 = '5';

	@Test
	public void menuMovesAndOpensEachEntry() {
		toMenu();
		press(RIGHT);
		assertEquals(1, GameCanvas.cursors[1]);
		press(LEFT);
		// LEFT from 0 wraps to the last entry, 6.
		press(LEFT);
		assertEquals(6, GameCanvas.cursors[1]);
		// Indexed by entry; entries 2 to 4 open kinds 47 to 49 and SOFT2 returns each to the menu.
		int[] opens = { 0, 0, 47, 48, 49 };
		for (int entry = 2; entry <= 4; entry++) {
			GameCanvas.cursors[1] = entry;
			press(FIRE);
			assertEquals(opens[entry], top().kind);
			press(SOFT2);
			assertEquals(46, top().kind);
		}
		GameCanvas.cursors[1] = 1;
		press(FIRE);
		assertEquals(12, top().children[top().activeChild].kind);
	}

	@Test
	public void newGameStartsTheField() {
		newGame();
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, GameCanvas.depth);
		assertSame(GameCanvas.units[0], Game.player);
	}

	@Test
	public void optionChangesAndShows() {
		toMenu();
		GameCanvas.cursors[1] = 2;
		press(FIRE);
		int before = GameCanvas.configFlags & 4;
		press(FIRE);
		// FIRE flips bit 4: 4 - before gives 4 when it was clear and 0 when set, and reopening
		// shows it kept.
		assertEquals(4 - before, GameCanvas.configFlags & 4);
		press(SOFT2);
		GameCanvas.cursors[1] = 2;
		press(FIRE);
		assertEquals(4 - before, GameCanvas.configFlags & 4);
	}

	@Test
	public void helpTextShowsAndScrolls() {
		toMenu();
		GameCanvas.cursors[1] = 3;
		press(FIRE);
		press(FIRE);
		Widget text = top().children[0];
		assertTrue(text.visible);
		assertEquals(1863, text.delay);
		press(DOWN);
		assertEquals(1, text.scrollOffset);
		press(SOFT2);
		assertFalse(text.visible);
	}

	@Test
	public void pausingStopsTheGame() throws Exception {
		// While paused the frame counter must not move across 300 ms; after startApp it must have
		// advanced.
		IMARPG20.instance.pauseApp();
		int frame = GameCanvas.frame;
		Thread.sleep(300);
		assertEquals(frame, GameCanvas.frame);
		IMARPG20.instance.startApp();
		Thread.sleep(300);
		assertTrue(GameCanvas.frame > frame);
		// Hands frame stepping back to the test thread, as the harness does before each test.
		GameCanvas.paused = true;
		Thread.sleep(150);
	}

	@Test
	public void leavingAsksThenEnds() {
		toMenu();
		GameCanvas.cursors[1] = 6;
		press(FIRE);
		Widget ask = top().children[3];
		assertTrue(ask.visible);
		press(SOFT2);
		assertFalse(ask.visible);
		assertSame(IMARPG20.instance, MIDletBridge.getCurrentMIDlet());
		press(FIRE);
		press(LEFT);
		// Confirming the exit question ends the MIDlet, so the bridge no longer returns this
		// instance and the next test's setup starts it again.
		press(FIRE);
		assertNotSame(IMARPG20.instance, MIDletBridge.getCurrentMIDlet());
	}
}
