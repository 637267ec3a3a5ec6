/*
 * Checks field movement, pickups and the field menu by starting a new game, feeding keys and
 * frames through the harness, and reading the Game and GameCanvas statics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest extends GameHarness {
	@Test
	public void aWallStopsThePlayer() {
		newGame();
		int x = Game.player.posX;
		hold(UP, 12);
		// Twelve frames of UP stop at y 21; the follower, unit 1, stays below the player.
		assertEquals(16 + 5, Game.player.posY);
		assertEquals(x, Game.player.posX);
		assertTrue(Game.unit(1).posY > Game.player.posY);
	}

	@Test
	public void aCornerSlidesThePlayerPast() {
		newGame();
		// just under the block at tiles 10-11, 7-8, the box 3 pixels into its column
		Game.placeParty(157, 152);
		hold(UP, 12);
		assertTrue(Game.player.posY < 7 * 16);
		assertTrue(Game.player.posX < 157);
	}

	@Test
	public void aPickupGivesItsRewardOnce() {
		newGame();
		Sprite pickup = null;
		// Takes the last 'I' thing whose flags[8] is 0.
		for (int i = 0; i < Game.thingCount; i++)
			if (Game.things[i].typeId == 'I' && Game.things[i].flags[8] == 0)
				pickup = Game.things[i];
		int before = bagCount();
		Game.placeParty(pickup.posX, pickup.posY);
		frames(2);
		assertEquals(before + 1, bagCount());
		assertTrue(GameCanvas.popupText.startsWith("Got "));
		// A further 60 frames standing on the spot must not pay out again.
		frames(60);
		assertEquals(before + 1, bagCount());
		assertFalse(Game.rewardTriggered);
	}

	static int bagCount() {
		int n = 0;
		// Adds up the count of every entry after the head of party list 1.
		for (PooledNode p = GameCanvas.partyLists[1].next; p != null; p = p.next)
			n += p.value;
		return n;
	}

	@Test
	public void theFieldMenuOpensAnEntryAndCloses() {
		newGame();
		press(SOFT1);
		assertEquals(1, top().kind);
		press(LEFT);
		assertEquals(6, GameCanvas.cursors[2]);
		press(FIRE);
		assertEquals(2, top().kind);
		press(SOFT2);
		assertEquals(1, top().kind);
		press(SOFT2);
		assertEquals(0, GameCanvas.depth);
		assertEquals(1, GameCanvas.gameState);
	}
}
