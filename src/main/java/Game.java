import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The world that Sprite moves in: the map, the party on it, what stands there, and the helpers they share.
public final class Game implements Layout {
	static int[][] skillTable;
	static int[][] itemTable;
	static Sprite player;
	static boolean rewardTriggered;
	static int pendingReward;
	static Random random = new Random();

	static boolean isKeyHeld(int mask) {
		return (GameCanvas.keysHeld & mask) != 0;
	}

	// Division rounded away from zero.
	static int ceilDiv(int a, int b) {
		int q = a / b;
		// Java division cuts toward zero, so an inexact quotient moves one step further out: 7 / 2
		// gives 4, -7 / 2 gives -4.
		return q * b == a ? q : (a > 0 == b > 0 ? q + 1 : q - 1);
	}

	static int randomRange(int lo, int hi) {
		// The mask keeps the value non-negative. The result runs from lo to hi - 1, and is lo when
		// the range is empty.
		return hi <= lo ? lo : lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
	}

	static int distance(int x0, int y0, int x1, int y1) {
		return (int) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
	}

	// 0 up, 1 right, 2 down, 3 left by the larger difference; -1 when the points are the same.
	static int directionTo(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (dx == 0 && dy == 0)
			return -1;
		// A tie between |dx| and |dy| goes to up or down.
		if (Math.abs(dx) > Math.abs(dy))
			return dx > 0 ? 1 : 3;
		return dy > 0 ? 2 : 0;
	}

	static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		// Boxes that only share an edge do not overlap.
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	// ---- the field ----

	static final int[] DX = { 0, 1, 0, -1 };
	static final int[] DY = { -1, 0, 1, 0 };
	// the map: tile 0 floor, 1 wall, mapW x mapH; things: people ('N'), foes ('F') and pickups ('I')
	static byte[] tiles;
	static int mapW;
	static int mapH;
	static Image tileImage;
	static Sprite[] things;
	static int thingCount;
	static Sprite[] order;
	static Sprite battleFoe;
	// the player's last 64 steps (x, y), the newest at trailAt
	static short[] trail = new short[128];
	static int trailAt;
	static int cameraX;
	static int cameraY;

	static void start() {
		String[] lines = GameCanvas.readLines("/map.txt");
		mapW = lines[0].length();
		mapH = 0;
		// The tile rows are the lines before the first one holding a space. Each must be at least
		// mapW long.
		while (lines[mapH].indexOf(' ') < 0)
			mapH++;
		tiles = new byte[mapW * mapH];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = (byte) (lines[i / mapW].charAt(i % mapW) == 'W' ? 1 : 0);
		tileImage = GameCanvas.loadImage("/tiles.png");
		// One slot for each line after the tiles, the 'P' line included.
		things = new Sprite[lines.length - mapH];
		order = new Sprite[things.length + GameCanvas.units.length];
		thingCount = 0;
		rewardTriggered = false;
		for (int i = mapH; i < lines.length; i++)
			addThing(lines[i].charAt(0), GameCanvas.parseInts(lines[i].substring(2)));
		GameCanvas.gameState = 1;
	}

	// A line of the map after the tiles: the party's place or a thing (see map.txt).
	static void addThing(char type, int[] v) {
		// Cell to pixel centre: cell 3 gives 56.
		int x = v[0] * 16 + 8;
		int y = v[1] * 16 + 8;
		if (type == 'P') {
			placeParty(x, y);
			return;
		}
		Sprite s = new Sprite(type, type == 'I' ? 2 : 1, type == 'I' ? 0 : 2, GameCanvas.loadImage("/" + type + ".png"), true);
		s.setBox(12, 12);
		s.setPosition(x, y);
		s.setTarget(x, y);
		// flags: 0 movement (4 pickup, 3 stands), 2 act, 3 arg, 6 on: flags[9] counts down to ready (1)
		// again, 8 a pickup's respawn delay
		s.spawnX = (short) x;
		s.spawnY = (short) y;
		s.flags[0] = (short) (type == 'I' ? 4 : 3);
		s.flags[2] = (short) v[2];
		s.flags[3] = (short) v[3];
		s.flags[6] = 1;
		s.flags[8] = (short) v[2];
		// From v[3] on, a pickup's values come in pairs, each pair handed to addReward.
		for (int i = 3; type == 'I' && i < v.length; i += 2)
			s.addReward(v[i], v[i + 1]);
		things[thingCount++] = s;
	}

	// The party on the map at x, y: the player there, the followers behind (up the trail, short of walls).
	static void placeParty(int x, int y) {
		player = unit(0);
		// back: the free pixels above, from 5 px over the centre, at most 60.
		int back = clipMove(x, y - 5, 0, 60);
		for (int k = 0; k < 64; k++) {
			trail[k * 2] = (short) x;
			// Entry k lies min((-k & 63) * 6, back) above the player: entry 0 on him, 63 at 6 px,
			// 60 at 24 px. Each follower reads 4 entries further back, so they start 24 and 48 px
			// up, never past the first wall.
			trail[k * 2 + 1] = (short) (y - Math.min((-k & 63) * 6, back));
		}
		// The next moveFollowers writes the player into entry 0, whose offset is already 0.
		trailAt = 63;
		player.setPosition(x, y);
		moveFollowers();
		for (int i = 0; i < GameCanvas.partySize; i++) {
			unit(i).setBox(10, 10);
			face(unit(i), 2);
		}
	}

	static Sprite unit(int i) {
		return GameCanvas.units[GameCanvas.unitIndices[i]];
	}

	// The party, then the things.
	static Sprite at(int i) {
		return i < GameCanvas.partySize ? unit(i) : things[i - GameCanvas.partySize];
	}

	static void face(Sprite s, int seq) {
		if (s.animSeq != seq) {
			s.setAnimationFrame(seq);
			s.prevState = seq;
		}
	}

	// Back from a fight: a won fight takes the foe off the field.
	static void endBattle(boolean won) {
		GameCanvas.gameState = 1;
		for (int i = 0; won && i < thingCount; i++)
			if (things[i] == battleFoe)
				System.arraycopy(things, i + 1, things, i, --thingCount - i);
	}

	static void fight(Sprite s) {
		battleFoe = s;
		// flags[1] 0 keeps update() from starting this fight again while the foe still touches the
		// player.
		s.flags[1] = 0;
		s.flags[9] = 60;
		GameCanvas.startBattle(s.flags[3]);
	}

	static void clear() {
		player = null;
		thingCount = 0;
		tiles = null;
		things = null;
		order = null;
	}

	static void update(boolean input) {
		if (input && GameCanvas.isKeyPressed(1 << 18))
			GameCanvas.openScreen(1, 0, 240, 320, fontHeight + 14);
		else if (input)
			player.processInput();
		for (int i = 0; i < GameCanvas.partySize + thingCount; i++) {
			Sprite s = at(i);
			s.update();
			if (s.typeId == 'F' && s.flags[1] == 1 && touches(s, player.posX + player.hitBox[0], player.posY
					+ player.hitBox[1], player.hitBox[2], player.hitBox[3], 1))
				fight(s);
		}
		if (rewardTriggered) {
			// Cleared just after, so a reward is added once.
			PooledNode.addEntry(GameCanvas.partyLists[1], pendingReward, 1, 1, 0, 0);
			GameCanvas.toast(GameCanvas.say(2040, pendingReward));
			rewardTriggered = false;
		}
		// The player is kept centred and the view clamped to the map; a map narrower than 320 pins
		// it at 0.
		cameraX = Math.max(0, Math.min(player.posX - 160, mapW * 16 - 320));
		cameraY = Math.max(0, Math.min(player.posY - 120, mapH * 16 - 240));
	}

	static void paint(Graphics g) {
		// 16 rows and 21 columns of 16 px cover a view that starts in the middle of a tile.
		for (int r = cameraY >> 4; r < mapH && r <= (cameraY >> 4) + 15; r++)
			for (int c = cameraX >> 4; c < mapW && c <= (cameraX >> 4) + 20; c++)
				g.drawRegion(tileImage, tiles[r * mapW + c] << 4, 0, 16, 16, 0, (c << 4) - cameraX, (r << 4) - cameraY, 20);
		int n = 0;
		for (int i = 0; i < GameCanvas.partySize + thingCount; i++) {
			Sprite s = at(i);
			if (s.typeId == 'I' && s.flags[1] == 0)
				continue;
			int j = n++;
			// Insertion sort by posY: lower sprites are drawn later, over the ones above them.
			for (; j > 0 && order[j - 1].posY > s.posY; j--)
				order[j] = order[j - 1];
			order[j] = s;
		}
		for (int i = 0; i < n; i++)
			order[i].drawSprite(g, cameraX, cameraY);
	}

	static void moveFollowers() {
		trailAt = (trailAt + 1) & 63;
		trail[trailAt * 2] = player.posX;
		trail[trailAt * 2 + 1] = player.posY;
		for (int i = 1; i < GameCanvas.partySize; i++) {
			Sprite f = unit(i);
			// Follower i takes the step from 4 * i frames ago. From i = 16 on, this index wraps
			// onto the newest entry.
			int k = ((trailAt - i * 4) & 63) * 2;
			int dir = directionTo(f.posX, f.posY, trail[k], trail[k + 1]);
			if (dir >= 0)
				face(f, 4 + dir);
			f.setPosition(trail[k], trail[k + 1]);
		}
	}

	// No direction key: the party stands; on fire, the person the player faces close by acts.
	static void activateReadyUnits() {
		for (int i = 0; i < GameCanvas.partySize; i++)
			face(unit(i), unit(i).animSeq & 3);
		// 2080 is fire (32) or number key 5 (1 << 11).
		for (int i = 0; GameCanvas.isKeyPressed(2080) && i < thingCount; i++) {
			Sprite s = things[i];
			if (s.typeId != 'I' && s.flags[1] == 1 && distance(player.posX, player.posY, s.posX, s.posY) < 24
					&& directionTo(player.posX, player.posY, s.posX, s.posY) == player.animSeq) {
				s.turnToward(player.posX, player.posY, 0);
				act(s);
				return;
			}
		}
	}

	static void act(Sprite s) {
		if (s.flags[2] == 1)
			fight(s);
		else if (s.flags[2] > 1)
			GameCanvas.openScreen(s.flags[2]);
		else {
			GameCanvas.toast(GameCanvas.getString(s.flags[3]));
			GameCanvas.popup.timer = 50;
		}
	}

	static boolean isOutside(int x, int y) {
		return x < 0 || y < 0 || x >= mapW * 16 || y >= mapH * 16;
	}

	static boolean isWall(int x, int y) {
		// Points off the map count as walls.
		return isOutside(x, y) || tiles[(y >> 4) * mapW + (x >> 4)] != 0;
	}

	// The box of s, m pixels wider each side, overlaps the box x, y, w, h.
	static boolean touches(Sprite s, int x, int y, int w, int h, int m) {
		return rectsOverlap(x, y, w, h, s.posX + s.hitBox[0] - m, s.posY + s.hitBox[1] - m, s.hitBox[2] + 2 * m,
				s.hitBox[3] + 2 * m);
	}

	static int findBlockDistance(int x, int y, int w, int h, int dir, int dist) {
		for (int d = 1; d <= dist; d++)
			for (int i = 0; i < thingCount; i++)
				if (things[i].typeId != 'I' && !touches(things[i], x, y, w, h, 0)
						&& touches(things[i], x + DX[dir] * d, y + DY[dir] * d, w, h, 0))
					return d - 1;
		// Distances are tried nearest first. The result is the free steps before the first
		// contact, or -1 if there is none within dist.
		return -1;
	}

	static int clipMove(int x, int y, int dir, int dist) {
		for (int d = 1; d <= dist; d++)
			if (isWall(x + DX[dir] * d, y + DY[dir] * d))
				return d - 1;
		// The start point itself is not tested; the result runs from 0 to dist.
		return dist;
	}

	// Blocked at one end of its leading edge only: the side toward the free end; -1 none.
	static int cornerDirection(int x, int y, int w, int h, int dir) {
		boolean v = (dir & 1) == 0;
		int px = v ? x : dir == 3 ? x - 1 : x + w + 1;
		int py = v ? (dir == 0 ? y - 1 : y + h + 1) : y;
		boolean a = isWall(px, py);
		// Both ends blocked or both free: no slide.
		if (a == isWall(px + (v ? w : 0), py + (v ? 0 : h)))
			return -1;
		// Moving up or down, a blocked left end slides right (1), otherwise left (3). Moving
		// sideways, a blocked top end slides down (2), otherwise up (0).
		return v ? (a ? 1 : 3) : (a ? 2 : 0);
	}
}
