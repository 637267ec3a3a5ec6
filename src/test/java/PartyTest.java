/*
 * Tests the party screens: status, reordering, skill learning, records, charms and save/load. Each
 * screen test starts a new game and opens a screen by kind, then steps it with key presses. Setup
 * and checks go straight to GameCanvas's static state, such as units, unitIndices, partyLists,
 * gold and boxText, which holds the last message shown.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PartyTest extends GameHarness {
	/**
	 * Returns the widget on top of the screen stack, not openScreen's return value.
	 */
	static Widget open(int kind) {
		newGame();
		GameCanvas.openScreen(kind);
		frames(1);
		return top();
	}

	@Test
	public void statusShowsEachMemberAndEffects() {
		Widget w = open(7);
		// Gives member 1 an effect with count 2, so effects() renders it as "Guard Up 2  " with
		// two trailing spaces, while member 0 with none shows "-".
		GameCanvas.units[1].buffs[45] = 2;
		press(RIGHT);
		assertEquals(1, w.values[0]);
		assertEquals("Guard Up 2  ", GameCanvas.effects(GameCanvas.units[1]));
		assertEquals("-", GameCanvas.effects(GameCanvas.units[0]));
		assertEquals("HP 45/45", GameCanvas.statText(GameCanvas.units[1], 1));
		press(DOWN);
		assertTrue(w.children[1].visible);
		assertEquals(14, w.children[0].values[1]);
	}

	@Test
	public void choosingTwoMembersSwapsTheOrder() {
		Widget w = open(7);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		Widget order = w.children[2];
		assertTrue(order.visible);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// Picking the first and then the second row swaps their indices, so {0, 1, 2} becomes {1,
		// 0, 2}.
		assertArrayEquals(new int[] { 1, 0, 2 }, GameCanvas.unitIndices);
		assertEquals(1, order.children[0].values[0]);
		press(SOFT2);
		assertFalse(order.visible);
		assertSame(w, top());
	}

	@Test
	public void aSkillIsLearnedAndRaisedForItsCost() {
		Widget w = open(10);
		Sprite mira = GameCanvas.units[1];
		// RIGHT moves to member 1, whose first skill row has key 2.
		press(RIGHT);
		assertEquals(2, w.firstItem.key);
		press(FIRE);
		int[] rows = w.children[1].values;
		assertEquals(2, rows[1]);
		assertEquals(3, rows[3]);
		press(DOWN);
		assertEquals(3, w.children[2].values[1]);
		press(FIRE);
		assertEquals("Level too low.", GameCanvas.boxText);
		press(FIRE);
		// Raising stat 0 to 2 lets the same learn go through; it leaves 1 in stat 2, and the list
		// grows to three rows.
		mira.stats[0] = 2;
		press(FIRE);
		assertEquals("Flame Storm Lv 1", GameCanvas.boxText);
		assertEquals(1, mira.stats[2]);
		assertEquals(3, w.itemCount);
		press(FIRE);
		press(UP);
		// Raising skill 2 to level 2 spends the last point, 1 to 0, so the next try reports too
		// little SP.
		press(FIRE);
		assertEquals(2, mira.findSkill(2).value);
		assertEquals(0, mira.stats[2]);
		press(FIRE);
		press(FIRE);
		assertEquals("Not enough SP.", GameCanvas.boxText);
	}

	@Test
	public void learningFollowsTheSkillTable() {
		newGame();
		Sprite aren = GameCanvas.units[0];
		// learn returns its message text; skill 3 requires another skill first and is not added.
		assertEquals("Needs Fire", GameCanvas.learn(aren, 3));
		assertNull(aren.findSkill(3));
		aren.findSkill(0).value = 9;
		// A skill at value 9 is refused as at the top level and costs nothing, so stat 2 stays 3.
		assertEquals("At the top level.", GameCanvas.learn(aren, 0));
		assertEquals(3, aren.stats[2]);
		// Learning skill 1 costs 2 points, taking stat 2 from 3 to 1, so a second learn of it is
		// refused.
		assertEquals("Power Strike Lv 1", GameCanvas.learn(aren, 1));
		assertEquals(1, aren.stats[2]);
		assertEquals("Not enough SP.", GameCanvas.learn(aren, 1));
	}

	@Test
	public void recordsListBeatenFoesAndTotals() {
		Widget w = open(11);
		Widget desc = w.children[1];
		assertEquals(2, w.children[0].itemCount);
		press(DOWN);
		assertEquals(1, desc.values[1]);
		press(FIRE);
		assertEquals(0, desc.values[2]);
		press(RIGHT);
		assertFalse(desc.visible);
	}

	@Test
	public void aCharmIsGivenAndTakenOff() {
		Widget w = open(3);
		Sprite mira = GameCanvas.units[1];
		PooledNode ruby = GameCanvas.partyLists[9].next;
		press(FIRE);
		assertTrue(w.children[3].visible);
		press(DOWN);
		press(FIRE);
		// Giving the charm to member 1 sets its extraA to 2 and adds 3 to stat 4 (6 to 9); taking
		// it off clears both.
		assertEquals(2, ruby.extraA);
		assertEquals(9, mira.stats[4]);
		assertEquals(2, w.children[1].values[1]);
		assertTrue(w.children[4].visible);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals(0, ruby.extraA);
		assertEquals(6, mira.stats[4]);
	}

	@Test
	public void savingThenLoadingBringsTheGameBack() throws Exception {
		// listRecordStores gives null when the MIDlet has no stores, so a delete runs only if some
		// exist.
		if (RecordStore.listRecordStores() != null)
			RecordStore.deleteRecordStore("saves");
		// Clears the cached save data so the deleted store is read afresh.
		GameCanvas.saves = null;
		Widget w = open(13);
		GameCanvas.gold = 321;
		// Swaps positions 0 and 2 so the load can be checked against a non-default order.
		GameCanvas.unitIndices[0] = 2;
		GameCanvas.unitIndices[2] = 0;
		GameCanvas.units[1].addSkill(3, 1);
		GameCanvas.units[1].buffs[45] = 2;
		PooledNode.addEntry(GameCanvas.partyLists[6], 2, 1, 5, 0, 0);
		press(FIRE);
		assertEquals("Saved.", GameCanvas.boxText);
		press(FIRE);
		press(FIRE);
		assertTrue(w.children[2].visible);
		press(LEFT);
		press(FIRE);
		// Slot 0 reports {1, 321}, with 321 the gold just set, and slot 1 stays empty.
		assertArrayEquals(new int[] { 1, 321 }, GameCanvas.saveInfo(0));
		assertNull(GameCanvas.saveInfo(1));
		toMenu();
		// Main-menu entry 1 followed by two FIRE presses loads slot 0 and returns to the field
		// with no screens open.
		GameCanvas.cursors[1] = 1;
		press(FIRE);
		press(FIRE);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, GameCanvas.depth);
		assertEquals(321, GameCanvas.gold);
		assertArrayEquals(new int[] { 2, 1, 0 }, GameCanvas.unitIndices);
		// With unitIndices[0] now 2, the restored player is units[2].
		assertSame(GameCanvas.units[2], Game.player);
		assertEquals(1, GameCanvas.units[1].findSkill(3).value);
		assertEquals(2, GameCanvas.units[1].buffs[45]);
		assertEquals(5, GameCanvas.partyLists[6].findEntry(2).value);
	}
}
