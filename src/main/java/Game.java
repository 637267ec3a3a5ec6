import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The world that Sprite moves in: the map, the party on it, what stands there, and the helpers they share.
public final class Game implements Layout {
	static int[][] charTable;
	static int[][] shopData;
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
		return q * b == a ? q : (a > 0 == b > 0 ? q + 1 : q - 1);
	}

	static int randomRange(int lo, int hi) {
		return hi <= lo ? lo : lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
	}

	static int distance(int x0, int y0, int x1, int y1) {
		return (int) Math.sqrt((double) ((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)));
	}

	// 0 up, 1 right, 2 down, 3 left by the larger difference; -1 when the points are the same.
	static int directionTo(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (dx == 0 && dy == 0)
			return -1;
		if (Math.abs(dx) > Math.abs(dy))
			return dx > 0 ? 1 : 3;
		return dy > 0 ? 2 : 0;
	}

	static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	// ---- the field (issue [2/5]) ----

	static void start() {
		GameCanvas.gameState = 1;
		player = GameCanvas.units[GameCanvas.unitIndices[0]];
	}

	// The party on the map at x, y: the player there, the followers behind.
	static void placeParty(int x, int y) {
	}

	// Back from a fight: a won fight takes the foe off the field.
	static void endBattle(boolean won) {
		GameCanvas.gameState = 1;
	}

	static void clear() {
		player = null;
	}

	static void update(boolean input) {
	}

	static void paint(Graphics g) {
	}

	static void moveFollowers() {
	}

	static void activateReadyUnits() {
	}

	static boolean isOutside(int x, int y) {
		return false;
	}

	static int findBlockDistance(int x, int y, int w, int h, int dir, int dist) {
		return -1;
	}

	static int clipMove(int x, int y, int dir, int dist) {
		return dist;
	}

	static int cornerDirection(int x, int y, int w, int h, int dir) {
		return dir;
	}
}
