/*
 * Drives battles through the harness's key presses and frame steps, then checks the results in the
 * static GameCanvas state and the fighters array. Each test starts from newGame, either directly
 * or through fight, which also sets each foe's stats[15] to 500 and waits until toCommand sees a
 * party member at the command menu. command then moves the command cursor and presses FIRE, and
 * finishAction waits for the action tree to empty. Expected numbers are worked out from the
 * formula written inside each assertion.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends GameHarness {
	/**
	 * Slots 0-2 hold party members and slots 3-5 hold foes; a slot is null when the group has
	 * fewer foes.
	 */
	static Sprite[] f = GameCanvas.fighters;

	// Frames until a party member is to choose a command.
	static void toCommand() {
		// Capped at 600 frames; if the cap is hit the loop just stops, and the caller's own
		// assertions fail instead.
		for (int i = 0; i < 600 && !(GameCanvas.depth > 0 && top() == GameCanvas.cmd && GameCanvas.actor >= 0 && GameCanvas.actor < 3
				&& GameCanvas.phase == 0 && Widget.mode == 0); i++)
			frames(1);
	}

	// A new game, a fight with the group, the foes made tough; returns the first member to choose.
	static Sprite fight(int group) {
		newGame();
		GameCanvas.startBattle(group);
		// A null check is needed here because group 0 or 1 may leave slot 5 empty.
		for (int i = 3; i < 6; i++)
			if (f[i] != null)
				f[i].stats[15] = 500;
		toCommand();
		return f[GameCanvas.actor];
	}

	// The command at the cursor position, then the first target.
	static void command(int c) {
		// Slot 36 holds the battle command menu's cursor, and FIRE opens targeting (phase 1) for
		// attacks.
		GameCanvas.cursors[36] = c;
		press(FIRE);
	}

	static void finishAction() {
		// Returns once the tree is cleared, or after 300 frames, when the assertion fails.
		for (int i = 0; i < 300 && GameCanvas.tree != null; i++)
			frames(1);
		assertNull(GameCanvas.tree);
	}

	@Test
	public void meetingFoesStartsTheFightInSpeedOrder() {
		newGame();
		GameCanvas.startBattle(3);
		assertEquals(2, GameCanvas.gameState);
		assertEquals(41, top().kind);
		assertNull(f[5]);
		// wolf 14, member 1 12, member 0 10, goblin 9, member 2 8
		int[] want = { 3, 1, 0, 4, 2 };
		for (int i = 0; i < 5; i++)
			assertEquals(want[i], top().values[i * 3]);
		frames(40);
		// After 40 frames the wolf, at index 3, is acting, and the widget is not in command mode.
		assertEquals(3, GameCanvas.actor);
		assertEquals(1, Widget.mode);
		int hp = f[0].stats[15] + f[1].stats[15] + f[2].stats[15];
		toCommand();
		assertEquals(1, GameCanvas.actor);
		// The wolf's blow is 14 minus half of member 0's stats[5]; the party's summed loss must be
		// at least two less than that.
		int hit = 14 - f[0].stats[5] / 2;
		assertTrue(hp - (f[0].stats[15] + f[1].stats[15] + f[2].stats[15]) >= hit - 2);
	}

	@Test
	public void attackHitsByAtkAgainstDef() {
		Sprite u = fight(0);
		assertSame(f[1], u);
		command(0);
		assertEquals(1, GameCanvas.phase);
		press(SOFT2);
		assertEquals(0, GameCanvas.phase);
		command(0);
		press(FIRE);
		finishAction();
		// Integer division gives 6 - 1 = 5, so the foe drops from 500 to 495.
		assertEquals(500 - (6 - 3 / 2), f[3].stats[15]);
		// The attacker must be back at its home spot once the action ends.
		assertEquals(homeXY(1), u.posX * 1000 + u.posY);
	}

	static int homeXY(int i) {
		// Packs x and y into one int, so a single assertEquals checks both; this works while y
		// stays below 1000.
		return GameCanvas.homeX(i) * 1000 + GameCanvas.homeY(i);
	}

	@Test
	public void skillPaysItsCostAndHits() {
		Sprite u = fight(0);
		command(1);
		assertEquals(37, top().kind);
		press(FIRE);
		press(FIRE);
		finishAction();
		assertEquals(30 - 6, u.stats[3]);
		// 12 * 150 / 100 = 18, then 18 - 1 = 17, so the foe ends at 483.
		assertEquals(500 - (12 * 150 / 100 - 2 / 2), f[3].stats[15]);
	}

	// Party members attack until the member is to choose.
	static void attackUntil(int member) {
		// Each pass attacks the first target and waits for the next chooser, so the foes also act
		// between passes.
		while (GameCanvas.actor != member) {
			command(0);
			press(FIRE);
			finishAction();
			toCommand();
		}
	}

	// The second skill of the member on itself.
	static void castSecondSkill() {
		command(1);
		press(DOWN);
		press(FIRE);
	}

	@Test
	public void timedEffectHoldsThenRunsOutAndCooldownBlocks() {
		fight(0);
		Sprite u = f[0];
		attackUntil(0);
		castSecondSkill();
		finishAction();
		assertEquals(20 - 4, u.stats[3]);
		// buffs[45] counts the effect's turns left, and buffs[4] gets 8 * 50 / 100 = 4.
		assertEquals(3, u.buffs[45]);
		assertEquals(8 * 50 / 100, u.buffs[4]);
		toCommand();
		for (int turn = 2; turn >= 0; turn--) {
			attackUntil(0);
			// The counter drops by one on each of member 0's turns: 2, then 1, then 0.
			assertEquals(turn, u.buffs[45]);
			if (turn == 2) {
				castSecondSkill();
				// While the counter is still 2, a recast only brings up a popup, which is closed
				// with SOFT2.
				assertNotNull(GameCanvas.popup);
				frames(22);
				press(SOFT2);
			}
			attackUntil(1);
		}
		assertEquals(0, u.buffs[4]);
	}

	@Test
	public void berserkGivesTheSecondSkillList() {
		fight(0);
		attackUntil(2);
		castSecondSkill();
		finishAction();
		assertEquals(1, f[2].buffs[24]);
		toCommand();
		attackUntil(2);
		assertEquals(1, f[2].countSkills());
		// Once buffs[24] is set, the member has a single skill, drawn from the list with key 5.
		assertEquals(5, GameCanvas.actorSkills().key);
	}

	@Test
	public void itemHealsAMemberAndIsUsedUp() {
		fight(0);
		f[0].stats[15] = 10;
		command(3);
		assertEquals(40, top().kind);
		press(FIRE);
		press(FIRE);
		finishAction();
		// The item raises stats[15] from 10 to 40, and the bag's entry 0 count is checked
		// afterwards.
		assertEquals(40, f[0].stats[15]);
		assertEquals(2, GameCanvas.partyLists[1].findEntry(0).value);
	}

	@Test
	public void summonHitsAllFoesAndUsesACall() {
		fight(1);
		command(2);
		assertEquals(38, top().kind);
		press(RIGHT);
		press(FIRE);
		finishAction();
		// 12 * 130 / 100 = 15, minus 1 gives 14 on each foe.
		int hit = 12 * 130 / 100 - 2 / 2;
		assertEquals(500 - hit, f[3].stats[15]);
		assertEquals(500 - hit, f[4].stats[15]);
		assertNull(GameCanvas.partyLists[5].findEntry(1));
	}

	@Test
	public void winningHandsOutTheSpoilsThenTheField() {
		fight(2);
		// One foe at 1 and one at 0, so a single attack ends the fight and brings up the spoils
		// widget (kind 42).
		f[3].stats[15] = 1;
		f[4].stats[15] = 0;
		f[1].stats[8] = 5;
		int gold = GameCanvas.gold;
		int beaten = GameCanvas.partyLists[6].findEntry(1).value;
		command(0);
		press(FIRE);
		finishAction();
		assertEquals(42, top().kind);
		assertEquals(20 + 12, top().values[1]);
		assertEquals(gold + 15 + 8, GameCanvas.gold);
		assertEquals(2, f[1].stats[0]);
		assertEquals(6 + 2, f[1].stats[4]);
		assertEquals(beaten + 1, GameCanvas.partyLists[6].findEntry(1).value);
		// The bag's entry 3 count must be 3, one more than the two it is assumed to have held.
		assertEquals(1, GameCanvas.partyLists[1].findEntry(3).value - 2);
		press(FIRE);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, GameCanvas.depth);
	}

	@Test
	public void losingGoesBackToTheTitle() {
		newGame();
		// The fight starts without fight(), so the foes keep their own stats.
		GameCanvas.startBattle(3);
		f[0].stats[15] = 0;
		f[1].stats[15] = 0;
		f[2].stats[15] = 1;
		frames(200);
		assertEquals(0, GameCanvas.gameState);
		assertNotNull(GameCanvas.titleScreen);
		frames(25);
	}

	@Test
	public void treeRunsEveryActionTypeToItsEnd() {
		fight(0);
		// Sets the pending action by hand (kind 2, id 0, foe 3 as the only target), skipping the
		// menus.
		GameCanvas.pendKind = 2;
		GameCanvas.pendId = 0;
		GameCanvas.targets[0] = 3;
		GameCanvas.targetCount = 1;
		int calls = GameCanvas.partyLists[5].findEntry(0).value;
		// the summon's own steps (types 2, 14, 15, 13, 8, 11, 1, 9, 7, 6, 0, 4, 12) after a run, a blow, an effect, a walk back
		TaskNode root = GameCanvas.step(null, 2, 1, 0), g = GameCanvas.step(root, 14, 1, 0);
		GameCanvas.step(g, 3, 3, 0);
		GameCanvas.step(g, 10, 3, 4).addParam(1);
		GameCanvas.step(g, 16, 3, 4).addParam(1);
		GameCanvas.step(root, 5, 1, 0);
		GameCanvas.tree = root;
		int i = 0;
		// update returns true once the whole tree is done; updateBattle runs each pass, and the
		// loop stops after 400 passes.
		while (!root.update() && i < 400) {
			GameCanvas.updateBattle();
			i++;
		}
		assertTrue(i < 400);
		assertTrue(f[3].stats[15] < 500);
		assertEquals(homeXY(1), f[1].posX * 1000 + f[1].posY);
		assertEquals(calls - 1, GameCanvas.partyLists[5].findEntry(0).value);
		assertEquals(0, GameCanvas.phase);
		// The tree is recycled and cleared, so later frames cannot run it again.
		root.recycle();
		GameCanvas.tree = null;
	}
}
