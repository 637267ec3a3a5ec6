/*
 * Tests bag items and the screens that use them. Most tests start a new game through the harness,
 * open a screen by its kind number, drive it with key presses that each run two frames, then check
 * bag counts, gold, stats or widget visibility. Two tests instead build a bag list on a fresh head
 * node with PooledNode.addEntry, where the second argument picks the operation and the third is
 * the amount.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest extends GameHarness {
	static int count(int id) {
		return GameCanvas.bagCount(id);
	}

	/**
	 * Runs one frame after opening so the screen has been ticked and painted before the test
	 * presses keys.
	 */
	static Widget open(int kind) {
		newGame();
		Widget w = GameCanvas.openScreen(kind);
		frames(1);
		return w;
	}

	@Test
	public void entryKeyedBelowTheHeadStaysInTheList() {
		PooledNode head = GameCanvas.newHead();
		PooledNode.addEntry(head, -2, 1, 3, 0, 0);
		assertEquals(3, head.findEntry(-2).value);
	}

	@Test
	public void healingItemRaisesHpAndTakesOne() {
		newGame();
		int[] s = GameCanvas.units[0].stats;
		// Drops the leader's stat 15 to 20 so the heal has room to show; afterwards it must equal
		// stat 7.
		s[15] = 20;
		GameCanvas.openScreen(4);
		frames(1);
		press(FIRE); // into the grid
		press(FIRE); // the potion
		press(UP); // two
		press(FIRE);
		// Choosing the amount puts a screen of kind 34 on top, and FIRE there applies the item to
		// the leader.
		assertEquals(34, top().kind);
		press(FIRE); // on the leader
		assertEquals(s[7], s[15]);
		assertEquals(1, count(0));
		// After 21 frames the list nested two deep shows the remaining count, 1, in its first row.
		frames(21);
		assertEquals(1, top().children[0].children[0].firstItem.value);
	}

	@Test
	public void shopBuysAndSells() {
		Widget shop = open(9);
		press(FIRE);
		press(FIRE);
		assertTrue(shop.children[2].visible);
		press(FIRE);
		// The buy takes gold to 90 and adds a potion (3 to 4); selling one through screen 26
		// returns 5 gold, 90 to 95.
		assertEquals(90, GameCanvas.gold);
		assertEquals(4, count(0));
		GameCanvas.openScreen(26);
		press(FIRE);
		assertEquals(95, GameCanvas.gold);
		assertEquals(3, count(0));
	}

	@Test
	public void buyingWithoutMoneyIsRefused() {
		Widget shop = open(9);
		// With only 5 gold the buy must fail and leave gold and the count of 3 untouched.
		GameCanvas.gold = 5;
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertTrue(shop.children[2].children[0].visible);
		assertEquals(5, GameCanvas.gold);
		assertEquals(3, count(0));
	}

	@Test
	public void boughtSwordRaisesAttackWhenEquipped() {
		Widget eq = open(6);
		int[] s = GameCanvas.units[0].stats;
		press(FIRE);
		press(DOWN); // buy
		press(FIRE);
		press(FIRE); // the bronze sword
		press(FIRE);
		assertEquals(50, GameCanvas.gold);
		press(SOFT2);
		press(SOFT2);
		assertFalse(eq.children[2].visible);
		press(FIRE);
		press(UP); // equip
		press(FIRE);
		press(FIRE);
		// Equipping moves the sword out of the bag into slot 0 as id 6, so count(6) falls back to
		// 0.
		assertEquals(17, s[4]);
		assertEquals(6, GameCanvas.units[0].equipment[0]);
		assertEquals(0, count(6));
	}

	@Test
	public void craftingTakesMaterialsAndIsRefusedWithout() {
		Widget craft = open(8);
		press(FIRE);
		press(FIRE);
		// The 60 frames let the result panel appear; the craft raises item 0 from 3 to 4 and uses
		// up all of item 3, so a second try is refused.
		frames(60);
		Widget result = craft.children[2].children[0].children[0];
		assertTrue(result.visible);
		assertEquals(4, count(0));
		assertEquals(0, count(3));
		press(FIRE);
		assertTrue(result.children[0].visible);
		assertEquals(4, count(0));
	}

	@Test
	public void bagRowsMergeSortAndGoAtZero() {
		PooledNode head = GameCanvas.newHead();
		// Rows stay sorted by key: key 1 added after key 5 still comes first, and a second op-1
		// add on key 5 sums 2 and 3 into 5.
		PooledNode.addEntry(head, 5, 1, 2, 0, 0);
		PooledNode.addEntry(head, 1, 1, 1, 0, 0);
		PooledNode.addEntry(head, 5, 1, 3, 0, 0);
		assertEquals(1, head.next.key);
		assertEquals(5, head.next.next.value);
		// Op 2 with amount 1 takes key 1's row to zero, which removes it and leaves key 5 first in
		// a list of two.
		PooledNode.addEntry(head, 1, 2, 1, 0, 0);
		assertEquals(5, head.next.key);
		assertEquals(2, head.count());
		assertEquals(9, GameCanvas.applyOp(7, 6, 5));
		assertEquals(3, GameCanvas.applyOp(7, 4, 3));
		head.recycleChain();
		head.recycle();
	}
}
