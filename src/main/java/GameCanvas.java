import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The loop, the keys, the data, the screens and the rules that widgets and tasks call.
public final class GameCanvas extends Canvas implements Runnable, Layout {
	static boolean paused;
	static Thread loop;
	static int frame;

	// keys: bits as in the masks that widgets test (game action bit, number key bit 6+n, soft keys 18/19)
	static int keysHeld;
	static int keysLatched;
	static int keysFrame;

	// widget cursors, by slot
	static int[] cursors = new int[40];
	static boolean selectionJumped;
	static int[] scriptJump = { -1, -1, -1, -1 };
	static int focusIndex = -1;
	// bit 1 sound, bit 4 details shown without '0'
	static int configFlags = 2;
	static int carouselStep;
	static int progress;

	// the party's lists: 0 key items, 1 bag (item id -> count), 3 usable items, 5 summons, 6 records,
	// 9 slot rows, 10 recipes; heads hold key -1
	static PooledNode[] partyLists = new PooledNode[13];
	static PooledNode inventory;
	static Sprite[] units;
	static int[] unitIndices;
	static int partySize;
	static int gold;

	// data
	static String[] strings = new String[2300];
	static int[][] partyTable;

	// 0 title, 1 field, 2 battle
	static int gameState;
	static Widget[] screens = new Widget[6];
	static int depth;
	static Widget popup;
	static Widget titleScreen;
	static String boxText = "";
	static String confirmText = "";
	static String popupText = "";

	public GameCanvas() {
		setFullScreenMode(true);
		PooledNode.initPool();
		TaskNode.initPool();
		Widget.initPool();
		for (int i = 0; i < partyLists.length; i++)
			partyLists[i] = newHead();
		inventory = newHead();
		loadData();
		openTitle();
	}

	static PooledNode newHead() {
		PooledNode head = PooledNode.obtain();
		head.key = -1;
		return head;
	}

	public void run() {
		paused = false;
		// A second run() only unpauses; the first thread keeps the loop.
		if (loop != null)
			return;
		loop = Thread.currentThread();
		// Setting loop to null ends the loop after the current frame.
		while (loop != null) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
				repaint();
				serviceRepaints();
			}
			// Frames aim at 60 ms: a 40 ms frame sleeps 20, and a slow one still sleeps 5.
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				// loop stays set after an interrupt, so a later run() returns at once.
				return;
			}
		}
	}

	protected void showNotify() {
		paused = false;
	}

	// One frame: the keys pressed since the last frame, then the popup, the top screen or the world.
	static void tick() {
		frame++;
		// Key events arrive on another thread. Copying and clearing together keeps a press in
		// between from being lost.
		synchronized (GameCanvas.class) {
			// A key pressed and released within one frame still counts for that frame.
			keysFrame = keysLatched;
			keysLatched = 0;
		}
		// Reset every frame, so an OK is seen only on the frame it was pressed.
		focusIndex = -1;
		// A popup takes the keys; the screens under it do not update.
		if (popup != null)
			popup.update();
		else if (depth > 0)
			screens[depth - 1].update();
		if (gameState == 1)
			Game.update(popup == null && depth == 0);
		else if (gameState == 2)
			updateBattle();
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if (gameState == 1)
			Game.paint(g);
		else if (gameState == 2)
			paintBattle(g);
		// Bottom screen first, top one last. The clip is reset because a widget may narrow it.
		for (int i = 0; i < depth; i++) {
			g.setClip(0, 0, 320, 240);
			screens[i].paint(g);
		}
		if (popup != null)
			popup.paint(g);
	}

	static int keyBit(int keyCode, int action) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (6 + keyCode - KEY_NUM0);
		if (keyCode == -6 || keyCode == -21)
			return 1 << 18;
		if (keyCode == -7 || keyCode == -22)
			return 1 << 19;
		switch (action) {
		case UP:
			return 2;
		case DOWN:
			return 4;
		case LEFT:
			return 8;
		case RIGHT:
			return 16;
		case FIRE:
			return 32;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode, actionOf(keyCode));
		synchronized (GameCanvas.class) {
			keysHeld |= bit;
			// keysLatched keeps a press after its release until tick reads it.
			keysLatched |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (GameCanvas.class) {
			keysHeld &= ~keyBit(keyCode, actionOf(keyCode));
		}
	}

	private int actionOf(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	static boolean isKeyPressed(int mask) {
		return (keysFrame & mask) != 0;
	}

	// ---- data ----

	static String readResource(String name) {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			// One spare byte: a full buffer means available() fell short, and the buffer doubles.
			byte[] buf = new byte[in.available() + 1];
			int n = 0;
			for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
				n += r;
				if (n == buf.length) {
					byte[] more = new byte[n * 2];
					System.arraycopy(buf, 0, more, 0, n);
					buf = more;
				}
			}
			in.close();
			return new String(buf, 0, n, "UTF-8");
		} catch (Exception e) {
			// A missing resource gives a null stream, which also ends up here.
			throw new RuntimeException("missing resource " + name);
		}
	}

	// The lines of a resource, less blank ones and '#' comments.
	static String[] readLines(String name) {
		String text = readResource(name);
		// Each kept line takes at least one character and a newline, so "a\nb" (3 chars) needs at
		// most 2 slots.
		String[] lines = new String[text.length() / 2 + 1];
		int count = 0;
		for (int at = 0; at < text.length();) {
			int end = text.indexOf('\n', at);
			if (end < 0)
				end = text.length();
			// trim also drops the '\r' of CRLF lines.
			String line = text.substring(at, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#')
				lines[count++] = line;
			at = end + 1;
		}
		String[] out = new String[count];
		System.arraycopy(lines, 0, out, 0, count);
		return out;
	}

	static int[] parseInts(String line) {
		int count = 1;
		for (int i = 0; i < line.length(); i++)
			if (line.charAt(i) == ',')
				count++;
		int[] out = new int[count];
		for (int i = 0, at = 0; i < count; i++) {
			int end = line.indexOf(',', at);
			if (end < 0)
				end = line.length();
			// Fields are trimmed: "3, 4,5" gives {3, 4, 5}. An empty field throws
			// NumberFormatException.
			out[i] = Integer.parseInt(line.substring(at, end).trim());
			at = end + 1;
		}
		return out;
	}

	// A table of comma-separated rows; a row "@N" moves the next row to index N.
	static int[][] loadTable(String name) {
		String[] lines = readLines(name);
		int size = lines.length;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].charAt(0) == '@')
				size = Math.max(size, Integer.parseInt(lines[i].substring(1)) + lines.length);
		int[][] rows = new int[size][];
		int row = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].charAt(0) == '@')
				row = Integer.parseInt(lines[i].substring(1));
			else
				rows[row++] = parseInts(lines[i]);
		}
		return rows;
	}

	static short[] toShorts(int[] v) {
		short[] out = new short[v.length];
		for (int i = 0; i < v.length; i++)
			out[i] = (short) v[i];
		return out;
	}

	static byte[] toBytes(int[] v) {
		byte[] out = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			out[i] = (byte) v[i];
		return out;
	}

	static void loadData() {
		String[] lines = readLines("/strings.txt");
		for (int i = 0; i < lines.length; i++) {
			// "id text": the first space splits them, and the id must be under 2300.
			int tab = lines[i].indexOf(' ');
			String text = lines[i].substring(tab + 1);
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < text.length(); c++) {
				// The two characters \ and n become a newline.
				if (text.charAt(c) == '\\' && c + 1 < text.length() && text.charAt(c + 1) == 'n') {
					sb.append('\n');
					c++;
				} else
					sb.append(text.charAt(c));
			}
			strings[Integer.parseInt(lines[i].substring(0, tab))] = sb.toString();
		}
		Game.skillTable = loadTable("/skills.csv");
		Game.itemTable = loadTable("/items.csv");
		partyTable = loadTable("/party.csv");
		// seven rows an animation: regions, pieces, frame starts, step frames, sequence starts, durations, offsets
		int[][] anim = loadTable("/anim.csv");
		// Rows after the last full group of seven are ignored.
		int count = anim.length / 7;
		Sprite.sourceRegions = new short[count][];
		Sprite.regionOffsets = new short[count][];
		Sprite.frameStarts = new short[count][];
		Sprite.frameImages = new byte[count][];
		Sprite.animStarts = new short[count][];
		Sprite.frameDurations = new byte[count][];
		Sprite.frameOffsets = new byte[count][];
		for (int a = 0; a < count; a++) {
			Sprite.sourceRegions[a] = toShorts(anim[a * 7]);
			Sprite.regionOffsets[a] = toShorts(anim[a * 7 + 1]);
			Sprite.frameStarts[a] = toShorts(anim[a * 7 + 2]);
			Sprite.frameImages[a] = toBytes(anim[a * 7 + 3]);
			Sprite.animStarts[a] = toShorts(anim[a * 7 + 4]);
			Sprite.frameDurations[a] = toBytes(anim[a * 7 + 5]);
			Sprite.frameOffsets[a] = toBytes(anim[a * 7 + 6]);
		}
		Widget.setTileSet(new Sprite(0, 0, 0, loadImage("/ui.png"), true));
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			throw new RuntimeException("missing image " + name);
		}
	}

	static String getString(int id) {
		// Out-of-range or unset ids give "", never null.
		String s = (id >= 0 && id < strings.length) ? strings[id] : null;
		return s == null ? "" : s;
	}

	// style 0: how far a one-line text runs past width; style 1: the height of the text wrapped to width
	static int measureText(String s, int width, int style) {
		if (style == 0)
			return Math.max(0, font.stringWidth(s) - width);
		return drawWrapped(null, s, 0, 0, width, 0, 0, 0) * fontHeight;
	}

	// Draws (when g is set) the text wrapped to width from line 'skip' on, at most 'rows' lines
	// (0: all); returns the number of lines.
	static int drawWrapped(Graphics g, String s, int x, int y, int width, int skip, int rows, int color) {
		int lines = 0;
		for (int at = 0; at < s.length();) {
			int end = at;
			int space = -1;
			while (end < s.length() && s.charAt(end) != '\n'
					&& font.substringWidth(s, at, end - at + 1) <= width) {
				if (s.charAt(end) == ' ')
					space = end;
				end++;
			}
			// A cut line breaks at its last space, if there is one after the start.
			if (end < s.length() && s.charAt(end) != '\n' && space > at)
				end = space;
			// A character wider than the whole width still gets a line of its own, so the loop
			// always advances.
			if (end == at && end < s.length() && s.charAt(end) != '\n')
				end++;
			// Lines before skip, or from skip + rows on, are counted but not drawn.
			if (g != null && lines >= skip && (rows == 0 || lines < skip + rows))
				drawText(g, s.substring(at, end), x, y + (lines - skip) * fontHeight, 20, color);
			lines++;
			// The newline or space at the break is skipped, so it does not start the next line.
			at = end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
		}
		return lines;
	}

	// A text with a dark shadow, readable on any panel.
	static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setColor(0x101820);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// The cursor bar behind a row.
	static void drawCursor(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xE0B040);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x705020);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	// Rows of strings from 'first', the row at 'cursor' marked.
	static void drawMenu(Graphics g, Widget w, int first, int count, int cursor, int y) {
		int[] b = w.bounds;
		for (int i = 0; i < count; i++) {
			int ry = y + i * (fontHeight + 4);
			if (i == cursor)
				drawCursor(g, b[0] + 10, ry - 2, b[2] - 20, fontHeight + 4);
			drawText(g, getString(first + i), b[0] + (b[2] >> 1), ry, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		}
	}

	static void drawTitle(Graphics g, Widget w, int id) {
		drawText(g, getString(id), 160, w.bounds[1] + 6, Graphics.TOP | Graphics.HCENTER, 0xFFE080);
	}

	// ---- widget input ----

	static int cycleOption(int slot, int count, int nextKey, int prevKey, int okKey, boolean wrap) {
		int cur = cursors[slot];
		selectionJumped = false;
		if (count > 0 && isKeyPressed(nextKey)) {
			if (cur < count - 1)
				cur++;
			else if (wrap && count > 1) {
				cur = 0;
				selectionJumped = true;
			}
		} else if (count > 0 && isKeyPressed(prevKey)) {
			if (cur > 0)
				cur--;
			else if (wrap && count > 1) {
				cur = count - 1;
				selectionJumped = true;
			}
		}
		// An okKey of 0 never matches; the widget's own choice then decides.
		if (isKeyPressed(okKey)) {
			focusIndex = cur;
			beep();
		}
		cursors[slot] = cur;
		return cur;
	}

	static void beep() {
		if ((configFlags & 2) != 0)
			AlertType.CONFIRMATION.playSound(IMARPG20.display);
	}

	static int applyOp(int value, int op, int amount) {
		switch (op) {
		case 0:
			return amount;
		case 1:
			return value + amount;
		case 2:
			return value - amount;
		case 3:
			return Math.max(value, amount);
		case 4:
			return Math.min(value, amount);
		case 5:
			return value * amount;
		case 6:
			// Op 6 stops at 9, the top skill level that learn allows.
			return Math.min(value + amount, 9);
		}
		// Unknown ops leave the value unchanged.
		return value;
	}

	// ---- screens ----

	static Widget openScreen(int kind, int x, int y, int w, int h) {
		Widget s = Widget.obtainFromPool();
		s.create(kind, x, y, w, h, true);
		// screens holds six; opening a seventh throws.
		screens[depth++] = s;
		return s;
	}

	static Widget openScreen(int kind) {
		return openScreen(kind, 0, 0, 320, 240);
	}

	static void closeScreen() {
		// Throws when no screen is open.
		Widget s = screens[--depth];
		screens[depth] = null;
		if (s == titleScreen)
			titleScreen = null;
		s.recycle();
	}

	static void closeAll() {
		while (depth > 0)
			closeScreen();
	}

	// Closes the screen when its widget was left (right soft key); true when it was.
	static boolean leave(Widget w) {
		if (w.state != -1)
			return false;
		closeScreen();
		return true;
	}

	static boolean okPressed() {
		// 264224 is the left soft key (1 << 18), number key 5 (1 << 11) or fire (32).
		return isKeyPressed(264224);
	}

	static boolean backPressed() {
		// 524288 is the right soft key (1 << 19).
		return isKeyPressed(524288);
	}

	// A message in a 56 box that stays until a key or the timeout (-1: none).
	static void showMessage(Widget box, String text, int timeout) {
		boxText = text;
		// Measured at the width drawBoxText uses: 6 px inside each side.
		box.textSize = measureText(text, box.bounds[2] - 12, 1);
		box.activate(timeout);
	}

	static void askConfirm(Widget box, String question) {
		confirmText = question;
		// The cursor starts on the second button (string 11). Only a choice of the first (0)
		// counts as yes.
		cursors[box.slot] = 1;
		box.activate(-1);
	}

	// A toast above everything for 20 frames.
	static void toast(String text) {
		if (popup != null)
			popup.recycle();
		popupText = text;
		popup = Widget.obtainFromPool();
		popup.create(57, 40, centerY, 240, boxHeight, true);
	}

	static void closePopup() {
		if (popup != null) {
			popup.recycle();
			popup = null;
		}
	}

	// 56 and 57: the message box closes on a key or its timeout.
	static void updateMessage(Widget w) {
		// Kind 57 ignores keys and closes only on its timeout.
		if (w.state == -1 || w.kind == 56 && (okPressed() || backPressed()))
			w.deactivate();
	}

	static void drawMessage(Graphics g, Widget w) {
		drawBoxText(g, w, boxText);
	}

	static void drawFramedPanel(Graphics g, Widget w) {
		drawBoxText(g, w, popupText);
	}

	static void drawBoxText(Graphics g, Widget w, String text) {
		int[] b = w.bounds;
		drawWrapped(g, text, b[0] + 6, b[1] + 5, b[2] - 12, 0, (b[3] - 10) / fontHeight, 0xFFFFFF);
	}

	// 55: yes / no under a question; the answer goes to the widget that asked.
	static void updateYesNo(Widget w) {
		if (w.state == -1 || w.chosen >= 0) {
			w.deactivate();
			confirmed(w.parent, w.chosen == 0);
		}
	}

	static void drawYesNo(Graphics g, Widget w) {
		int[] b = w.bounds;
		drawText(g, confirmText, 160, b[1] + 8, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		for (int i = 0; i < 2; i++) {
			int x = b[0] + 20 + i * 70;
			if (cursors[w.slot] == i)
				drawCursor(g, x - 4, b[1] + 30, 58, fontHeight + 4);
			drawText(g, getString(10 + i), x + 25, b[1] + 32, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		}
	}

	static void confirmed(Widget asker, boolean yes) {
		if (!yes)
			return;
		switch (asker.kind) {
		case 46:
			// loop is cleared first, so the frame loop stops along with the app.
			loop = null;
			IMARPG20.instance.destroyApp(true);
			break;
		case 2:
			toTitle();
			break;
		case 12:
		case 13:
			confirmSave(asker);
			break;
		}
	}

	// 59: the soft key labels.
	static void drawSoftKeys(Graphics g, Widget w) {
		drawText(g, getString(12), 4, 238, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
		drawText(g, getString(13), 316, 238, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
	}

	// ---- title ----

	static void openTitle() {
		gameState = 0;
		closeAll();
		titleScreen = openScreen(46);
		titleScreen.children[4].clearActivation();
	}

	static void toTitle() {
		Game.clear();
		openTitle();
		titleScreen.children[4].deactivate();
		titleScreen.children[2].clearActivation();
	}

	// 51: at start, sound on (ok) or off (back), then the title picture.
	static void handleStartupKeys() {
		if (okPressed() || backPressed()) {
			// OK turns sound on, back turns it off; the title picture follows either way.
			configFlags = okPressed() ? configFlags | 2 : configFlags & ~2;
			titleScreen.children[4].deactivate();
			titleScreen.children[2].clearActivation();
		}
	}

	static void drawConfirmDialog(Graphics g) {
		drawText(g, getString(1), 160, 100, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		drawSoftKeys(g, null);
	}

	// 50: the title picture until a key.
	static void handleTitleKeys() {
		if (keysFrame != 0)
			titleScreen.children[2].deactivate();
	}

	static void drawTitlePicture(Graphics g) {
		g.setColor(0x203060);
		g.fillRect(0, 0, 320, 240);
		drawText(g, getString(0), 160, 70, Graphics.TOP | Graphics.HCENTER, 0xFFE080);
	}

	static void drawTitleBackground(Graphics g) {
		drawTitlePicture(g);
		// Blinks: shown for 8 frames, hidden for 8.
		if ((frame & 8) != 0)
			drawText(g, getString(2), 160, 170, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
	}

	// 46: the main menu, one entry at a time, left / right.
	static void updateMainMenu(Widget w) {
		switch (w.chosen) {
		case 0:
			w.children[5].clearActivation();
			break;
		case 1:
			w.children[0].clearActivation();
			break;
		case 2:
			openScreen(47);
			break;
		case 3:
			openScreen(48);
			break;
		case 4:
			openScreen(49);
			break;
		case 5:
			configFlags ^= 2;
			break;
		case 6:
			askConfirm(w.children[3], getString(14));
			break;
		}
	}

	static void drawMainMenu(Graphics g, Widget w) {
		drawTitlePicture(g);
		int cur = cursors[w.slot];
		String entry = getString(20 + cur);
		if (cur == 5)
			entry += getString((configFlags & 2) != 0 ? 15 : 16);
		drawCursor(g, 90, 180, 140, fontHeight + 6);
		drawText(g, entry, 160, 183, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		drawText(g, "<", 80, 183, Graphics.TOP | Graphics.RIGHT, 0xFFE080);
		drawText(g, ">", 240, 183, Graphics.TOP | Graphics.LEFT, 0xFFE080);
	}

	// 27: a short progress bar; when full, what its parent waits for is done.
	static void updateProgress(Widget w) {
		// Full after 12 frames. progress is shared, and it is back at 0 for the next bar.
		if (++progress < 12)
			return;
		progress = 0;
		w.deactivate();
		progressDone(w.parent);
	}

	static void drawProgress(Graphics g, Widget w) {
		drawText(g, getString(3), 160, 100, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		g.setColor(0xE0B040);
		g.drawRect(100, 100 + fontHeight + 6, 120, 8);
		// 10 px a frame; the bar closes at 12, so at most 110 of its 120 px show.
		g.fillRect(100, 100 + fontHeight + 6, 10 * progress, 8);
	}

	static void progressDone(Widget parent) {
		switch (parent.kind) {
		case 46:
			newGame();
			break;
		case 23:
		case 62:
			craftDone(parent);
			break;
		}
	}

	// 47: options, one row: details shown without '0'.
	static void applyOptions(Widget w) {
		if (w.chosen == 0)
			configFlags ^= 4;
		leave(w);
	}

	static void drawOptions(Graphics g, Widget w) {
		drawTitle(g, w, 5);
		String row = getString(6) + getString((configFlags & 4) != 0 ? 15 : 16);
		drawCursor(g, 40, 60, 240, fontHeight + 6);
		drawText(g, row, 160, 63, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
	}

	// 48: three help topics (strings from delay); ok opens the topic's text in the slider 63.
	static void updateTabs(Widget w) {
		if (w.chosen >= 0) {
			Widget text = w.children[0];
			// A topic's text stands 3 after the first topic name at delay: topic 1 reads delay +
			// 4.
			text.delay = w.delay + 3 + w.chosen;
			text.scrollOffset = 0;
			text.clearActivation();
		}
		leave(w);
	}

	static void drawTabs(Graphics g, Widget w) {
		drawTitle(g, w, 7);
		drawMenu(g, w, w.delay, 3, cursors[w.slot], 50);
	}

	// 63: a text that scrolls with up / down, its place shown on a bar.
	static void updateSlider(Widget w) {
		scrollText(w, w.delay);
		if (backPressed())
			w.deactivate();
	}

	static void drawSlider(Graphics g, Widget w) {
		int rows = drawScrolled(g, w, w.delay);
		int shown = (w.bounds[3] - 50) / fontHeight;
		if (rows > shown) {
			g.setColor(0x808080);
			g.fillRect(306, 30, 4, 170);
			g.setColor(0xE0B040);
			// Thumb place and size are in proportion: 20 rows, 10 shown and offset 5 give a top at
			// 72 and a length of 85.
			g.fillRect(306, 30 + 170 * w.scrollOffset / rows, 4, 170 * shown / rows);
		}
	}

	static void scrollText(Widget w, int id) {
		// 40 px narrower, as in drawScrolled, so the count matches what is drawn.
		int rows = drawWrapped(null, getString(id), 0, 0, w.bounds[2] - 40, 0, 0, 0);
		int shown = (w.bounds[3] - 50) / fontHeight;
		// 16388 is down (4) or number key 8 (1 << 14); 258 is up (2) or number key 2 (1 << 8).
		if (isKeyPressed(16388) && w.scrollOffset < rows - shown)
			w.scrollOffset++;
		if (isKeyPressed(258) && w.scrollOffset > 0)
			w.scrollOffset--;
	}

	static int drawScrolled(Graphics g, Widget w, int id) {
		int[] b = w.bounds;
		return drawWrapped(g, getString(id), b[0] + 16, b[1] + 24, b[2] - 40, w.scrollOffset, (b[3] - 50) / fontHeight,
				0xFFFFFF);
	}

	// 49: about, a text that scrolls.
	static void updateList(Widget w) {
		scrollText(w, w.delay);
		if (backPressed())
			closeScreen();
	}

	static void drawList(Graphics g, Widget w) {
		drawScrolled(g, w, w.delay);
	}

	// ---- lists, grids and the info panel that many screens share ----

	// by a list's type (14's values[0]): where its names and its texts stand in the string table
	static final int[] NAME_BASE = { 388, 1237, 388, 388, 388, 31, 1300, 388, 388, 1413, 1436 };
	static final int[] TEXT_BASE = { 450, 915, 450, 450, 450, 31, 1340, 450, 450, 1389, 1450 };

	// A list widget over a list's rows, its cursor on row 'start'.
	static void fillNodeList(int start, Widget w, PooledNode list) {
		w.firstItem = list.next;
		w.lastItem = w.firstItem;
		w.itemCount = list.next == null ? 0 : list.next.count();
		w.scrollOffset = 0;
		// firstItem ends on the cursor's row; lastItem stays on the first row, the one drawn
		// first.
		for (int i = 0; i < start && w.firstItem.next != null; i++)
			w.firstItem = w.firstItem.next;
		// Empty list: cursor 0.
		cursors[w.slot] = w.firstItem == null ? 0 : start;
	}

	// 14: an info panel (values: type, key, 1 with its text); it follows the grid that it hangs under.
	static void updateStatus(Widget w) {
		w.animFrame++;
		Widget p = w.parent;
		for (int i = 0; p != null && i < p.childCount; i++) {
			Widget grid = p.children[i];
			// The panel follows the grid whose subItems holds it. An empty grid gives -1, drawn as
			// "-".
			for (int j = 0; grid.kind == 58 && j < grid.subItemCount; j++)
				if (grid.subItems[j] == w)
					w.values[1] = grid.firstItem == null ? -1 : grid.firstItem.key;
		}
	}

	static void drawStatus(Graphics g, Widget w) {
		int[] b = w.bounds;
		int type = w.values[0];
		int key = w.values[1];
		if (key < 0) {
			drawText(g, "-", b[0] + 8, b[1] + 5, 20, 0xC0C0C0);
			return;
		}
		drawText(g, getString(NAME_BASE[type] + key), b[0] + 8, b[1] + 5, 20, 0xFFE080);
		if (w.values[2] == 1) {
			String text = getString(TEXT_BASE[type] + key);
			// One line goes to the name; the text gets at least one.
			int shown = Math.max(1, (b[3] - 10) / fontHeight - 1);
			int lines = drawWrapped(null, text, 0, 0, b[2] - 20, 0, 0, 0);
			// A long text moves one line every 30 frames and starts over: with 5 lines and 2
			// shown, skip runs 0 to 3.
			int skip = lines > shown ? (w.animFrame / 30) % (lines - shown + 1) : 0;
			drawWrapped(g, text, b[0] + 10, b[1] + 5 + fontHeight, b[2] - 20, skip, shown, 0xFFFFFF);
		}
	}

	// 58: a grid of cells (bounds: first cell), columns x visibleRows, from its top row on.
	static void drawItemGrid(Graphics g, Widget w) {
		g.setClip(0, 0, 320, 240);
		int[] b = w.bounds;
		// With no panel, the names are those of type 2.
		int type = w.subItemCount > 0 && w.subItems[0].values != null ? w.subItems[0].values[0] : 2;
		PooledNode node = w.lastItem;
		for (int i = 0; node != null && i < w.columns * w.visibleRows; i++, node = node.next) {
			int x = b[0] + (i % w.columns) * b[2];
			int y = b[1] + (i / w.columns) * b[3];
			// The cursor counts cells from the start of the list, not from the top row shown.
			if (i + w.scrollOffset * w.columns == cursors[w.slot])
				drawCursor(g, x, y, b[2], b[3]);
			g.setColor(colorsPrimary[node.key % 3]);
			g.fillRect(x + 3, y + 3, b[2] - 6, b[3] - 6);
			// The cell shows the first letter of the name; an empty name throws here.
			drawText(g, getString(NAME_BASE[type] + node.key).substring(0, 1), x + 5, y + 4, 20, 0xFFFFFF);
			drawText(g, String.valueOf(node.value), x + b[2] - 4, y + b[3] - 2, Graphics.BOTTOM | Graphics.RIGHT,
					0xFFFFFF);
		}
	}

	// ---- the game ----

	static void newGame() {
		clearLists();
		int n = partyTable.length;
		units = new Sprite[n];
		unitIndices = new int[n];
		// Every row of party.csv becomes a member, in table order.
		partySize = n;
		for (int i = 0; i < n; i++) {
			units[i] = newUnit(i);
			unitIndices[i] = i;
		}
		int[][] start = loadTable("/start.csv");
		for (int i = 0; i < start.length; i++)
			PooledNode.addEntry(partyLists[start[i][0]], start[i][1], 1, start[i][2], 0, 0);
		gold = 100;
		closeAll();
		// Last, because Game.start sets gameState to 1.
		Game.start();
	}

	static void clearLists() {
		for (int i = 0; i < partyLists.length; i++) {
			// The heads stay; only their rows go back to the pool.
			partyLists[i].recycleChain();
			partyLists[i].next = null;
		}
		if (units != null)
			for (int i = 0; i < units.length; i++)
				units[i].release();
	}

	// A person (anim 1) facing seq, with the stats of a table row, no effects and empty skill lists.
	static Sprite newFighter(String image, int seq, int[] row) {
		Sprite u = new Sprite(0, 1, seq, loadImage(image), true);
		u.stats = new int[23];
		// The row's first 23 values are the stats.
		System.arraycopy(row, 0, u.stats, 0, 23);
		u.buffs = new int[71];
		u.primaryList = newHead();
		u.secondaryList = newHead();
		return u;
	}

	// A party member from its row in party.csv: image, stats, equipment, skills.
	static Sprite newUnit(int id) {
		int[] row = partyTable[id];
		Sprite u = newFighter("/hero" + id + ".png", 2, row);
		// Six slots, -1 meaning empty.
		u.equipment = new int[] { -1, -1, -1, -1, -1, -1 };
		// Row values from 23 on are skills, each learned at level 1.
		for (int i = 23; i < row.length; i++)
			u.addSkill(row[i], 1);
		u.setBox(12, 12);
		return u;
	}

	// ---- field ----

	// what the field menu's entries and the system menu's first five open
	static final int[] FIELD_KINDS = { 7, 10, 4, 6, 8, 3, 2 };
	static final int[] SYSTEM_KINDS = { 13, 12, 47, 48, 11 };
	// how far the field menu's bar still stands below its place
	static int panelSlide;

	// 1: the field menu, a bar that slides up from the bottom; ok opens the entry's screen.
	static void slideInPanel(Widget w) {
		// 6 px a frame: from 30 the bar is in place after five frames.
		panelSlide = Math.max(0, panelSlide - 6);
		// The top sits the bar's height above the bottom edge, plus what is left of the slide.
		w.bounds[1] = 240 - w.bounds[3] + panelSlide;
		if (!leave(w) && w.chosen >= 0)
			openScreen(FIELD_KINDS[w.chosen]);
	}

	// 2: the system menu; its last entry asks before going back to the title (confirmed, case 2).
	static void updateOptionsMenu(Widget w) {
		if (w.chosen == 5)
			askConfirm(w.children[1], getString(2054));
		else if (w.chosen >= 0)
			openScreen(SYSTEM_KINDS[w.chosen]);
		leave(w);
	}

	static void drawIndicators(Graphics g, Widget w) {
		int[] b = w.bounds;
		int cw = b[2] / 7;
		for (int i = 0; i < 7; i++) {
			int x = b[0] + i * cw;
			if (i == cursors[w.slot])
				drawCursor(g, x + 1, b[1] + 4, cw - 2, b[3] - 8);
			drawText(g, getString(2041 + i), x + (cw >> 1), b[1] + 7, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		}
	}

	static void drawSelectList(Graphics g, Widget w) {
		drawTitle(g, w, 2047);
		drawMenu(g, w, 2048, 6, cursors[w.slot], 40);
		drawSoftKeys(g, w);
	}

	static void startPanelSlide() {
		panelSlide = 30;
	}

	// ---- party screens ----

	// the stats shown, in the order of their labels 2091+
	static final int[] SHOWN = { 0, 15, 3, 4, 5, 9, 10, 14, 11, 12, 13, 1, 2 };
	// charms (the slot rows of partyLists[9], by key): the label (into SHOWN) of the stat they raise, the amount;
	// a row's extraA is the wearer's unit index + 1 (0: nobody)
	static final int[] CHARMS = { 3, 3, 4, 3, 5, 3 };
	// the save slots' cards (leader level, gold; null: empty), read again after a save
	static int[][] saves;
	static java.io.DataInputStream in;
	static java.io.DataOutputStream out;

	static String statText(Sprite u, int i) {
		int s = SHOWN[i];
		// Stat 1 shows against stat 8 (exp still needed, see gainExp), HP and MP against their
		// maximum, the others alone.
		int max = s == 1 ? 8 : cap(s);
		return getString(2091 + i) + " " + u.stats[s] + (max < 0 ? "" : "/" + u.stats[max]);
	}

	// The label of a stat, by its index in stats.
	static String statName(int stat) {
		int i = 0;
		// Only stats in SHOWN have a label; any other stat runs past the end.
		while (SHOWN[i] != stat)
			i++;
		return getString(2091 + i);
	}

	static void drawStats(Graphics g, Sprite u, int from, int to, int rows, int x, int y, int colWidth) {
		for (int i = from; i < to; i++)
			drawText(g, statText(u, i), x + (i - from) / rows * colWidth, y + (i - from) % rows * fontHeight, 20,
					0xFFFFFF);
	}

	// The active effects of a member, each named after the skill that sets it, with its turns left.
	static String effects(Sprite u) {
		String s = "";
		for (int r = 45; r < 71; r++)
			if (u.buffs[r] > 0) {
				String name = "#" + r;
				// Counting down, the lowest skill id that sets the effect gives the name. With
				// none, it shows "#" and the index.
				for (int id = Game.skillTable.length - 1; id >= 0; id--)
					if (Game.skillTable[id][3] == r)
						name = getString(1237 + id);
				s += name + " " + u.buffs[r] + "  ";
			}
		return s.length() == 0 ? "-" : s;
	}

	static void drawRow(Graphics g, int x, int y, int width, String left, String right, boolean on) {
		drawRow(g, x, y, width, left, right, on, 0xFFFFFF);
	}

	// A row: the cursor behind it when on, a text at each end (the right one gold on white rows).
	static void drawRow(Graphics g, int x, int y, int width, String left, String right, boolean on, int color) {
		if (on)
			drawCursor(g, x, y - 2, width, fontHeight + 4);
		drawText(g, left, x + 4, y, 20, color);
		// 24 is TOP | RIGHT: the right-hand text ends 4 px inside the row.
		drawText(g, right, x + width - 4, y, 24, color == 0xFFFFFF ? 0xFFE080 : color);
	}

	// The visible rows of a list widget: names from 'base', the value after 'prefix' (null: none).
	static void drawNodeRows(Graphics g, Widget w, int x, int y, int width, int base, String prefix) {
		PooledNode n = w.lastItem;
		for (int i = 0; n != null && i < w.visibleRows; i++, n = n.next)
			drawRow(g, x, y + i * (fontHeight + 4), width, getString(base + n.key), prefix == null ? "" : prefix + n.value,
					i + w.scrollOffset == cursors[w.slot]);
	}

	// 7: status: members (left / right: which), key items (the grid), order (fire opens 5).
	static void updateStatusPage(Widget w) {
		int tab = cursors[w.slot];
		Widget grid = w.children[1];
		grid.visible = w.children[0].visible = tab == 1;
		if (tab == 1)
			grid.update();
		// 4112 is right (16) or key 6 (1 << 12); 1032 is left (8) or key 4 (1 << 10).
		if (tab == 0 && isKeyPressed(4112 | 1032))
			w.values[0] = (w.values[0] + (isKeyPressed(4112) ? 1 : partySize - 1)) % partySize;
		if (w.chosen == 2)
			w.children[2].clearActivation();
		leave(w);
	}

	static void drawStatusPage(Graphics g, Widget w) {
		drawTitle(g, w, 2080);
		int tab = cursors[w.slot];
		for (int i = 0; i < 3; i++)
			drawRow(g, 6, 34 + i * (fontHeight + 6), 104, getString(2081 + i), "", i == tab);
		for (int i = 0; tab == 2 && i < partySize; i++)
			drawText(g, (i + 1) + "  " + getString(2084 + unitIndices[i]), 130, 34 + i * (fontHeight + 6), 20, 0xFFFFFF);
		if (tab == 0) {
			int id = unitIndices[w.values[0]];
			drawText(g, "< " + getString(2084 + id) + " >", 216, 32, Graphics.TOP | Graphics.HCENTER, 0xFFE080);
			drawStats(g, units[id], 0, 13, 7, 122, 36 + fontHeight, 96);
			drawWrapped(g, effects(units[id]), 12, 150, 296, 0, 4, 0xC0FFC0);
		}
	}

	// 5: the order; fire marks a member, fire on another swaps the two, and the field follows the leader.
	static void updateSelectionMove(Widget w) {
		int r = w.chosen;
		// values[0] holds the marked row + 1, or 0 for none.
		if (r >= 0 && w.values[0] == 0)
			w.values[0] = r + 1;
		else if (r >= 0) {
			int a = w.values[0] - 1;
			int t = unitIndices[a];
			unitIndices[a] = unitIndices[r];
			unitIndices[r] = t;
			// The two plates show the members now in their rows.
			w.children[a].values[0] = unitIndices[a];
			w.children[r].values[0] = t;
			w.values[0] = 0;
			// Placed again on the spot, so the new leader is the player sprite and the others fall
			// in behind.
			Game.placeParty(Game.player.posX, Game.player.posY);
		}
		if (w.state == -1) {
			w.values[0] = 0;
			w.deactivate();
		}
	}

	static void drawPlate(Graphics g, Widget w) {
		drawTitle(g, w, 2083);
		for (int i = 0; i < partySize; i++) {
			int[] b = w.children[i].bounds;
			g.setColor(i == w.values[0] - 1 ? 0xFF4040 : 0xE0B040);
			if (i == w.values[0] - 1 || i == cursors[w.slot])
				g.fillRect(b[0] - 4, b[1] - 3, b[2] + 8, b[3] + 6);
		}
	}

	// 15: a member's card: stats and effects.
	static void drawUnitCard(Graphics g, Widget w) {
		int[] b = w.bounds;
		Sprite u = units[w.values[0]];
		drawText(g, getString(2084 + w.values[0]), b[0] + 6, b[1] + 3, 20, 0xFFE080);
		drawStats(g, u, 0, 3, 1, b[0] + 66, b[1] + 3, 64);
		drawStats(g, u, 3, 8, 1, b[0] + 6, b[1] + 3 + fontHeight, 50);
		drawText(g, effects(u), b[0] + 6, b[1] + 3 + 2 * fontHeight, 20, 0xC0FFC0);
	}

	// 10: a member's skills (24 picks the member); fire opens 25 on the skill and the skills that grow from it.
	static void updateSkills(Widget w) {
		w.updateScroll();
		if (w.children[0].state > 0)
			fillNodeList(0, w, units[unitIndices[cursors[w.children[0].slot]]].primaryList);
		w.children[2].values[1] = w.firstItem == null ? -1 : w.firstItem.key;
		if (w.chosen >= 0 && w.firstItem != null) {
			Widget up = w.children[1];
			int[] v = up.values;
			Sprite u = units[v[0] = unitIndices[cursors[w.children[0].slot]]];
			// v[2] is the chosen skill itself, then come the unlearned skills whose base (column
			// 16) it is. v[1] counts them.
			v[1] = 1;
			v[2] = w.firstItem.key;
			for (int t = 0; t < Game.skillTable.length; t++)
				if (Game.skillTable[t][16] == v[2] && u.findSkill(t) == null)
					v[2 + v[1]++] = t;
			cursors[up.slot] = 0;
			up.clearActivation();
		}
		leave(w);
	}

	static void paintSkills(Graphics g, Widget w) {
		drawTitle(g, w, 2087);
		drawNodeRows(g, w, 8, 70, 304, 1237, getString(2091) + " ");
	}

	static void paintUnitRow(Graphics g, Widget w) {
		int cur = cursors[w.slot];
		for (int i = 0; i < partySize; i++)
			drawRow(g, w.bounds[0] + i * 100, 26, 96, getString(2084 + unitIndices[i]), "", i == cur);
		Sprite u = units[unitIndices[cur]];
		drawText(g, statText(u, 0) + "   " + statText(u, 12) + "   " + getString(2087) + " " + u.countSkills(),
				w.bounds[0] + 4, 46, 20, 0xFFE080);
	}

	static int level(Sprite u, int id) {
		PooledNode n = u.findSkill(id);
		return n == null ? 0 : n.value;
	}

	// Learns or raises a skill for its cost in skill points; the answer to show.
	static String learn(Sprite u, int id) {
		int[] row = Game.skillTable[id];
		int lv = level(u, id);
		// Checked in order: top level 9, the base skill, the level needed (column 7), the points
		// (column 6). Nothing is paid unless all pass.
		if (lv >= 9)
			return getString(2109);
		if (!u.hasSkillOrBase(id))
			return getString(2105) + " " + getString(1237 + row[16]);
		if (u.stats[0] < row[7])
			return getString(2107);
		if (u.stats[2] < row[6])
			return getString(2106);
		u.stats[2] -= row[6];
		u.addSkill(id, 1);
		return getString(1237 + id) + " " + getString(2091) + " " + (lv + 1);
	}

	// 25: values: member, row count, skills; up / down picks, fire learns or raises.
	static void handleUpgrade(Widget w) {
		int[] v = w.values;
		Widget list = w.parent;
		// okKey 0: the pick comes from w.chosen, not from focusIndex.
		cycleOption(w.slot, v[1], 16388, 258, 0, false);
		// The info panel shows the skill under this panel's cursor.
		list.children[2].values[1] = v[2 + cursors[w.slot]];
		if (w.chosen >= 0) {
			showMessage(w.children[0], learn(units[v[0]], v[2 + w.chosen]), 40);
			fillNodeList(0, list, units[v[0]].primaryList);
		}
		if (w.state == -1)
			w.deactivate();
	}

	static void paintUpgradeDetails(Graphics g, Widget w) {
		int[] v = w.values;
		Sprite u = units[v[0]];
		drawTitle(g, w, 2084 + v[0]);
		drawText(g, statText(u, 0) + "  " + statText(u, 12), 312, 6, 24, 0xFFFFFF);
		for (int i = 0; i < v[1]; i++) {
			int id = v[2 + i];
			int lv = level(u, id);
			int y = 32 + i * (2 * fontHeight + 8);
			drawRow(g, 8, y, 304, getString(1237 + id), getString(2091) + " " + lv + (lv < 9 ? " > " + (lv + 1) : ""),
					i == cursors[w.slot]);
			drawText(g, getString(2104) + ": " + getString(2103) + " " + Game.skillTable[id][6] + "   " + getString(2105)
					+ ": " + getString(2091) + " " + Game.skillTable[id][7], 12, y + fontHeight + 2, 20, 0xFFFFFF);
		}
	}

	// 11: records of beaten foes: tab 0 the list (fire shows or hides the text), tab 1 the totals.
	static void updateRecords(Widget w) {
		Widget list = w.children[0];
		Widget desc = w.children[1];
		desc.visible = cursors[w.slot] == 0;
		desc.values[1] = list.firstItem == null ? -1 : list.firstItem.key;
		if (okPressed())
			desc.values[2] ^= 1;
		leave(w);
	}

	static void drawRecords(Graphics g, Widget w) {
		int tab = cursors[w.slot];
		for (int i = 0; i < 2; i++)
			drawRow(g, 20 + i * 144, 8, 136, getString(2089 + i), "", i == tab);
		if (tab == 0)
			drawNodeRows(g, w.children[0], 12, 40, 296, 1300, "");
		else {
			int kinds = 0;
			int beaten = 0;
			int all = 0;
			for (PooledNode n = partyLists[6].next; n != null; n = n.next, kinds++)
				beaten += n.value;
			// all counts the foe names from 1300 up to the first empty one.
			while (getString(1300 + all).length() > 0)
				all++;
			drawText(g, getString(2089) + " " + beaten, 30, 44, 20, 0xFFFFFF);
			drawText(g, getString(2090) + " " + kinds + " / " + all, 30, 50 + fontHeight, 20, 0xFFFFFF);
		}
	}

	// 3: charms; left / right picks give or take off, fire acts on the charm under the list's cursor.
	static void updateSlotAction(Widget w) {
		PooledNode n = w.children[0].firstItem;
		if (n != null && w.chosen == 0) {
			// Tall enough for one row per member, plus margins.
			w.children[3].setBounds(120, 70, 192, partySize * (fontHeight + 4) + 12);
			w.children[3].clearActivation();
		}
		// Taking off acts only on a worn charm.
		if (n != null && w.chosen == 1 && n.extraA > 0)
			wear(w, n, -1);
		leave(w);
	}

	// Puts a charm on a unit (-1: takes it off); 31 shows what changed.
	static void wear(Widget screen, PooledNode n, int unit) {
		Widget box = screen.children[4];
		int[] v = box.values;
		// CHARMS holds one pair per key, so only keys 0-2 fit. Key 0 raises SHOWN[3] (stat 4) by
		// 3.
		int stat = SHOWN[CHARMS[n.key * 2]];
		int who = unit < 0 ? n.extraA - 1 : unit;
		v[0] = n.key;
		v[2] = who;
		v[3] = CHARMS[n.key * 2];
		// The box shows the before and after of one member: the new wearer, or the old one when
		// taking off.
		v[4] = units[who].stats[stat];
		// The bonus comes off the old wearer first, so a charm moved between members never counts
		// twice.
		if (n.extraA > 0)
			units[n.extraA - 1].stats[stat] -= CHARMS[n.key * 2 + 1];
		// extraA and the box's wearer both become unit + 1 (0 when taking off).
		n.extraA = v[1] = unit + 1;
		if (unit >= 0)
			units[unit].stats[stat] += CHARMS[n.key * 2 + 1];
		v[5] = units[who].stats[stat];
		assignSlotUnit(screen.children[0], screen.children[1]);
		box.activate(40);
	}

	static void drawSlotPanel(Graphics g, Widget w) {
		drawTitle(g, w, 2088);
		for (int i = 0; i < 2; i++)
			drawRow(g, 122 + i * 96, 36, 92, getString(2116 + i), "", i == cursors[w.slot]);
		PooledNode n = w.children[0].firstItem;
		if (n != null)
			drawText(g, getString(2091 + CHARMS[n.key * 2]) + " +" + CHARMS[n.key * 2 + 1], 126, 54, 20, 0xC0FFC0);
	}

	// 28: the charms; 29: the charm's text and wearer (values: key, wearer + 1).
	static void drawSlotIcon(Graphics g, Widget w) {
		drawNodeRows(g, w, w.bounds[0] + 4, w.bounds[1] + 6, w.bounds[2] - 8, 1413, null);
	}

	static void assignSlotUnit(Widget list, Widget detail) {
		detail.values[0] = list.firstItem.key;
		detail.values[1] = list.firstItem.extraA;
	}

	static void layoutSlot(Widget w) {
		if (w.parent.children[0].firstItem != null)
			assignSlotUnit(w.parent.children[0], w);
	}

	static void drawSlotFrame(Graphics g, Widget w) {
		int[] b = w.bounds;
		drawWrapped(g, getString(1389 + w.values[0]), b[0] + 6, b[1] + 5, 244, 0, 3, 0xFFFFFF);
		drawText(g, getString(2118), b[0] + b[2] - 6, b[1] + 5, 24, 0xFFE080);
		drawText(g, w.values[1] > 0 ? getString(2083 + w.values[1]) : "-", b[0] + b[2] - 6, b[1] + 5 + fontHeight, 24,
				0xFFFFFF);
	}

	// 30: who gets the charm, its cursor moved here by up / down.
	static void updateRowSelect(Widget w) {
		int cur = cycleOption(w.slot, partySize, 16388, 258, 264224, true);
		// Closed before wear runs on the screen under it.
		if (focusIndex >= 0 || w.state == -1)
			w.deactivate();
		if (focusIndex >= 0)
			wear(w.parent, w.parent.children[0].firstItem, unitIndices[cur]);
	}

	static void drawSlotDetails(Graphics g, Widget w) {
		int[] b = w.bounds;
		int label = CHARMS[w.parent.children[0].firstItem.key * 2];
		for (int i = 0; i < partySize; i++)
			drawRow(g, b[0] + 4, b[1] + 8 + i * (fontHeight + 4), b[2] - 8, getString(2084 + unitIndices[i]),
					statText(units[unitIndices[i]], label), i == cursors[w.slot]);
	}

	// 31: values: charm, wearer + 1, member changed, stat label, before, after; closes on a key or in time.
	static void updateCharmChange(Widget w) {
		if (w.state == -1 || okPressed() || backPressed())
			w.deactivate();
	}

	static void drawCharmChange(Graphics g, Widget w) {
		int[] v = w.values;
		int x = w.bounds[0] + 10;
		int y = w.bounds[1] + 10;
		drawText(g, getString(1413 + v[0]), x, y, 20, 0xFFE080);
		drawText(g, getString(2118) + " " + (v[1] > 0 ? getString(2083 + v[1]) : "-"), x, y + fontHeight, 20, 0xFFFFFF);
		drawText(g, getString(2084 + v[2]) + ": " + getString(2091 + v[3]) + " " + v[4] + " > " + v[5], x,
				y + 2 * fontHeight, 20, 0xFFFFFF);
	}

	// 12 loads, 13 saves; two slots in a record store.
	static void updateSaveMenu(Widget w) {
		int slot = cursors[w.slot];
		// On load, an empty slot does nothing.
		if (w.chosen >= 0 && w.kind == 12 && saveInfo(slot) != null) {
			in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record(slot, null)));
			newGame();
			ioGame();
			in = null;
			return;
		}
		if (w.chosen >= 0 && w.kind == 13 && saveInfo(slot) == null)
			confirmSave(w);
		else if (w.chosen >= 0 && w.kind == 13)
			askConfirm(w.children[2], getString(2115));
		// With no parent it closes as a screen; otherwise it only deactivates.
		if (w.state == -1 && w.parent == null)
			closeScreen();
		else if (w.state == -1)
			w.deactivate();
	}

	static void confirmSave(Widget w) {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		out = new java.io.DataOutputStream(bytes);
		ioGame();
		// record gives the written bytes back, or none on failure.
		boolean saved = record(cursors[w.slot], bytes.toByteArray()).length > 0;
		// Dropped so the cards are read again.
		saves = null;
		showMessage(w.children[3], getString(saved ? 2108 : 2119), 30);
	}

	static void drawSaveMenu(Graphics g, Widget w) {
		drawTitle(g, w, 2098 + w.kind);
	}

	static void drawSaveSlot(Graphics g, Widget w) {
		int[] b = w.bounds;
		int[] s = saveInfo(w.indexInParent);
		if (w.indexInParent == cursors[w.parent.slot])
			drawCursor(g, b[0] + 6, b[1] + 6, b[2] - 12, b[3] - 12);
		drawText(g, getString(2112) + " " + (w.indexInParent + 1), b[0] + 16, b[1] + 14, 20, 0xFFE080);
		drawText(g, s == null ? getString(2113)
				: getString(2091) + " " + s[0] + "   " + getString(2114) + " " + s[1], b[0] + 16, b[1] + 20 + fontHeight,
				20, 0xFFFFFF);
	}

	static int[] saveInfo(int slot) {
		if (saves == null) {
			saves = new int[2][];
			for (int i = 0; i < 2; i++) {
				byte[] data = record(i, null);
				in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
				// The cards read only the first two ints, which ioGame writes first.
				saves[i] = data.length == 0 ? null : new int[] { io(0), io(0) };
				in = null;
			}
		}
		return saves[slot];
	}

	// Reads a slot's record (data null) or writes it; an empty slot, or a failed read or write, gives no bytes.
	static byte[] record(int slot, byte[] data) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore("saves", true);
			// Records 1 and 2 hold slots 0 and 1, added empty the first time.
			while (rs.getNumRecords() < 2)
				rs.addRecord(null, 0, 0);
			if (data == null)
				data = rs.getRecord(slot + 1);
			else
				rs.setRecord(slot + 1, data, 0, data.length);
		} catch (Exception e) {
			// Any failure reads as an empty slot; a failed write also gives no bytes.
			data = null;
		}
		try {
			// rs is null when opening failed; the exception here is dropped.
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return data == null ? new byte[0] : data;
	}

	// Writes an int to 'out', or reads one from 'in' when it is set.
	static int io(int v) {
		try {
			// One routine both ways keeps the read order equal to the write order. A field added
			// to ioGame changes the format for both.
			if (in != null)
				return in.readInt();
			out.writeInt(v);
			return v;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	static void ioInts(int[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = io(a[i]);
	}

	static void ioList(PooledNode head) {
		PooledNode n = head.next;
		// The count comes first. On load the list is emptied and the rows are appended.
		int count = io(n == null ? 0 : n.count());
		if (in != null) {
			head.recycleChain();
			head.next = null;
		}
		int[] row = new int[4];
		for (int i = 0; i < count; i++) {
			if (in == null) {
				row = new int[] { n.key, n.value, n.extraA, n.extraB };
				n = n.next;
			}
			ioInts(row);
			if (in != null)
				PooledNode.addEntry(head, row[0], 0, row[1], row[2], row[3]);
		}
	}

	// Saves or loads (when 'in' is set) the game: leader level and gold first (the cards), the place, the
	// order, the members, the lists; a load then starts the field there.
	static void ioGame() {
		// Leader level, written for the cards and ignored on load.
		io(units[unitIndices[0]].stats[0]);
		gold = io(gold);
		int x = io(Game.player.posX);
		int y = io(Game.player.posY);
		ioInts(unitIndices);
		for (int i = 0; i < partySize; i++) {
			// By units index, not party order. The arrays must keep the lengths that newGame
			// gives.
			Sprite u = units[i];
			ioInts(u.stats);
			ioInts(u.equipment);
			ioInts(u.buffs);
			ioList(u.primaryList);
			ioList(u.secondaryList);
		}
		for (int i = 0; i < partyLists.length; i++)
			ioList(partyLists[i]);
		if (in != null) {
			// Game.start reloads the map and its things; then the party goes where it was saved.
			Game.start();
			Game.placeParty(x, y);
		}
	}

	// ---- items, shop and crafting ----

	// the shop's goods (buildNodeList), the recipes (recipes.csv: product, then material and count pairs),
	// the recipe being made
	static PooledNode goods;
	static int[][] recipes;
	static int crafting;
	static final int[] EQUIP_STATS = { 4, 5, 9, 14 };

	// 4: the goods page (equipment and key items); left / right and the first frame show the items page 32.
	static void updateItemMenu(Widget w) {
		if (isKeyPressed(1032 | 4112))
			cursors[19] = 0;
		if (cursors[19] == 0) {
			fillItems(w.children[0].children[0], 0);
			w.children[0].clearActivation();
		} else
			leave(w);
	}

	// 32: the items page: ok hands the keys to the grid, a chosen item asks how many (33).
	static void handleSelectAction(Widget w) {
		Widget grid = w.children[0];
		Widget count = w.children[2];
		if (cursors[19] == 1)
			w.deactivate();
		else if (w.delay == 1) {
			int pick = gridPick(w, grid);
			if (pick >= 0) {
				// Count cursor 0 means one.
				cursors[26] = 0;
				count.delay = pick;
				// The count cannot pass the number owned.
				count.itemCount = grid.firstItem.value;
				count.clearActivation();
			}
		} else if (w.state == -1)
			closeScreen();
		else if (w.chosen >= 0 && grid.itemCount > 0) {
			w.delay = 1;
			grid.clearActivation();
		}
	}

	// 33: how many (up / down), then on whom (34).
	static void updateCountSelect(Widget w) {
		if (w.state == -1 || w.chosen >= 0)
			w.deactivate();
		if (w.chosen >= 0) {
			Widget m = openScreen(34, 0, 0, 0, 0);
			m.delay = w.delay;
			m.itemCount = partySize;
		}
	}

	// 26: the shop buys one of the row at half its price.
	static void updateSell(Widget w) {
		PooledNode n = inventory.nodeAt(cursors[28] + 1);
		if (leave(w) || w.chosen < 0 || n == null)
			return;
		// Half the price, rounded down: 15 gives 7.
		gold += Game.itemTable[n.key][1] / 2;
		PooledNode.addEntry(partyLists[1], n.key, 2, 1, 0, 0);
		w.itemCount = transferMatching(7, w.delay);
		// The cursor stays inside the shortened list; an emptied list leaves it at 0.
		cursors[28] = Math.max(0, Math.min(cursors[28], w.itemCount - 1));
	}

	// 34 (no frame: it paints its own band): the member that the item is used on.
	static void updateItemTarget(Widget w) {
		if (leave(w) || w.chosen < 0)
			return;
		int id = w.delay;
		// The count cursor is one less than the number used.
		int n = cursors[26] + 1;
		int stat = Game.itemTable[id][3];
		int[] s = units[unitIndices[w.chosen]].stats;
		// Refused when the stat already stands at its maximum.
		if (cap(stat) >= 0 && s[stat] >= s[cap(stat)]) {
			showMessage(w.children[0], getString(2139), -1);
			return;
		}
		raise(s, stat, Game.itemTable[id][4] * n);
		PooledNode.addEntry(partyLists[1], id, 2, n, 0, 0);
		// Closed first, so screens[depth - 1] is the screen under this one.
		closeScreen();
		fillItems(screens[depth - 1].children[0].children[0], cursors[23]);
		toast(say(2157, id));
	}

	// 6: a member's equipment slots; ok opens 20; the goods page 17 gets the keys back after a trade.
	static void updateEquipment(Widget w) {
		Widget info = w.children[4];
		int id = member().equipment[cursors[5]];
		info.values[1] = id;
		// The text shows only when something is equipped.
		info.values[2] = id >= 0 ? 1 : 0;
		info.visible = !w.children[2].visible;
		if (w.children[2].visible)
			w.children[2].clearActivation();
		else if (w.chosen >= 0)
			w.children[1].clearActivation();
		else
			leave(w);
	}

	// 20: equip (the bag's goods for the slot), buy (the shop's), remove.
	static void pollSelection(Widget w) {
		Widget page = w.parent.children[2];
		int slot = cursors[5];
		int row = w.chosen;
		if (row >= 0 || w.state == -1)
			w.deactivate();
		if (row == 0) {
			// The bag's goods of category 2 (mask 4) for this slot.
			transferMatching(4, slot);
			fillNodeList(0, page.children[1], inventory);
		} else if (row == 1)
			buildNodeList(2, page.children[1], slot);
		else if (row == 2)
			equip(member(), slot, -1);
		if (row == 0 || row == 1) {
			page.clearActivation();
			w.parent.children[4].visible = false;
		}
	}

	// 17: the grid's pick equips the item or opens the trade 18.
	static void updateUnitChoice(Widget w) {
		Widget grid = w.children[1];
		follow(grid, w.children[0]);
		int pick = cellKey(grid);
		boolean back = grid.state == -1;
		// The grid's result is cleared every frame; this screen takes it directly.
		grid.state = 0;
		grid.chosen = -1;
		if (back || pick >= 0 && cursors[6] == 0)
			w.deactivate();
		// Page 0 equips; the other page opens the trade 18.
		if (pick >= 0 && cursors[6] == 0)
			equip(member(), cursors[5], pick);
		else if (pick >= 0) {
			w.parent.children[3].values[0] = pick;
			w.parent.children[3].clearActivation();
		}
	}

	// 18: ok buys one; refused without the money.
	static void handleBuy(Widget w) {
		int id = w.values[0];
		int price = Game.itemTable[id][1];
		if (w.state == -1)
			w.deactivate();
		else if (w.chosen >= 0 && gold < price)
			showMessage(w.children[0], getString(2137), -1);
		else if (w.chosen >= 0) {
			gold -= price;
			PooledNode.addEntry(partyLists[1], id, 1, 1, 0, 0);
		}
	}

	// 9: the shop: rows 0-2 the goods of a category (ok: to the grid, its pick to 18), 3 sell (26), 4 leave.
	static void updateShop(Widget w) {
		Widget grid = w.children[1];
		int row = cursors[5];
		follow(grid, w.children[0]);
		if (w.delay == 1) {
			int pick = gridPick(w, grid);
			if (pick >= 0) {
				w.children[2].values[0] = pick;
				w.children[2].clearActivation();
			}
			return;
		}
		if (w.state > 0 && row < 3)
			buildNodeList(Layout.indexes[row], grid, -1);
		if (leave(w) || w.chosen < 0)
			return;
		if (row == 3)
			openScreen(26);
		else if (row == 4)
			closeScreen();
		else if (grid.itemCount > 0) {
			w.delay = 1;
			grid.clearActivation();
		}
	}

	// 8: recipes (21); ok opens 22 for the recipe; left / right: materials or product.
	static void updateCraft(Widget w) {
		Widget list = w.children[0];
		w.children[1].values[1] = list.firstItem == null ? -1 : list.firstItem.key;
		if (leave(w) || list.chosen < 0 || list.firstItem == null)
			return;
		// Reset so the same pick does not open 22 again on the next frame.
		list.chosen = -1;
		crafting = list.firstItem.key;
		w.children[2].clearActivation();
	}

	// 22: ok makes it (61 plays, then 23's progress) or is refused without the materials.
	static void updateCraftConfirm(Widget w) {
		Widget anim = w.children[1];
		if (anim.state == -1) {
			anim.state = 0;
			w.children[0].clearActivation();
			w.children[0].children[1].clearActivation();
		} else if (w.state == -1)
			w.deactivate();
		else if (w.chosen >= 0 && canMake(crafting)) {
			Widget.tileSet.setAnimationFrame(0);
			anim.clearActivation();
		} else if (w.chosen >= 0) {
			w.deactivate();
			showMessage(w.parent.children[3], getString(2138), -1);
		}
	}

	// 23: when its result panel is left, back to the recipes.
	static void updateCrafting(Widget w) {
		w.deactivate();
		w.parent.deactivate();
	}

	// 62: the result: ok makes another (27), back leaves.
	static void updateCraftResult(Widget w) {
		if (backPressed())
			w.deactivate();
		else if (okPressed() && canMake(crafting))
			w.children[2].clearActivation();
		else if (okPressed())
			showMessage(w.children[0], getString(2138), -1);
	}

	static void craftDone(Widget w) {
		int[] r = recipe(crafting);
		for (int i = 1; i < r.length; i += 2)
			PooledNode.addEntry(partyLists[1], r[i], 2, r[i + 1], 0, 0);
		PooledNode.addEntry(partyLists[1], r[0], 1, 1, 0, 0);
		if (w.kind == 23)
			w.children[0].clearActivation();
	}

	static int[] recipe(int id) {
		if (recipes == null)
			recipes = loadTable("/recipes.csv");
		return recipes[id];
	}

	static boolean canMake(int id) {
		int[] r = recipe(id);
		for (int i = 1; i < r.length; i += 2)
			if (bagCount(r[i]) < r[i + 1])
				return false;
		return true;
	}

	static int bagCount(int id) {
		PooledNode n = partyLists[1].findEntry(id);
		return n == null ? 0 : n.value;
	}

	static Sprite member() {
		return units[unitIndices[cursors[4]]];
	}

	// Puts item id (-1: none) in the member's slot; the one there goes back to the bag. Stats follow.
	static void equip(Sprite u, int slot, int id) {
		int old = u.equipment[slot];
		if (old >= 0) {
			// The old item's bonus comes off before the new one goes on; -1 only takes off.
			raise(u.stats, Game.itemTable[old][3], -Game.itemTable[old][4]);
			PooledNode.addEntry(partyLists[1], old, 1, 1, 0, 0);
		}
		if (id >= 0) {
			raise(u.stats, Game.itemTable[id][3], Game.itemTable[id][4]);
			PooledNode.addEntry(partyLists[1], id, 2, 1, 0, 0);
		}
		u.equipment[slot] = id;
	}

	// HP and MP stay under their maximum.
	static int cap(int stat) {
		// 15 HP stays under 7, 3 MP under 6; other stats have no cap.
		return stat == 15 ? 7 : stat == 3 ? 6 : -1;
	}

	static void raise(int[] s, int stat, int amount) {
		s[stat] += amount;
		if (cap(stat) >= 0)
			s[stat] = Math.min(s[stat], s[cap(stat)]);
	}

	// A grid that its parent handed the keys to (delay 1) gives them back after each move: the parent
	// takes the item chosen, or the keys on back; otherwise the grid keeps them.
	static int gridPick(Widget w, Widget grid) {
		int pick = cellKey(grid);
		if (grid.state == -1)
			w.delay = 0;
		else
			grid.clearActivation();
		return pick;
	}

	static int cellKey(Widget grid) {
		return grid.chosen >= 0 && grid.firstItem != null ? grid.firstItem.key : -1;
	}

	// The info panel and the cost overlay show the grid's cell.
	static void follow(Widget grid, Widget info) {
		info.values[1] = grid.overlay.values[0] = grid.firstItem == null ? -1 : grid.firstItem.key;
	}

	// The usable items of the bag into list 3 and the items page's grid.
	static void fillItems(Widget grid, int cur) {
		int n = copyMatching(partyLists[3], 1, -1);
		// The cursor is held within the new rows; an empty list gives 0.
		fillNodeList(Math.max(0, Math.min(cur, n - 1)), grid, partyLists[3]);
	}

	static String say(int id, int item) {
		return getString(id) + " " + getString(388 + item);
	}

	// Rows of a list from node n (row i) on: names from base, counts for items.
	static void drawNodes(Graphics g, PooledNode n, int i, int cur, int x, int y, int w, int rows, int base) {
		for (int end = i + rows; n != null && i < end; i++, n = n.next, y += 16)
			drawRow(g, x, y, w, getString(base + n.key), base == 388 ? "x" + n.value : "", i == cur);
	}

	// The rows of inventory around the cursor; returns the row under it.
	static PooledNode drawBag(Graphics g, int cur) {
		// Eight rows; past row 7 the cursor is the last row shown, so cur 10 shows rows 3 to 10.
		int first = Math.max(0, cur - 7);
		drawNodes(g, inventory.nodeAt(first + 1), first, cur, 20, 40, 280, 8, 388);
		return inventory.nodeAt(cur + 1);
	}

	static void drawGold(Graphics g) {
		drawText(g, gold + getString(2136), 312, 6, 24, 0xFFE080);
	}

	// The two pages of the item screen: items (32) and goods (4).
	static void drawPages(Graphics g, int cur) {
		for (int i = 0; i < 2; i++)
			drawRow(g, 50 + i * 110, 8, 100, getString(2120 + i), "", i == cur);
		drawGold(g);
	}

	// Price, owned and what the item does.
	static void drawFacts(Graphics g, int id, int x, int y, int w) {
		int[] row = Game.itemTable[id];
		drawRow(g, x, y, w, getString(2148), "" + row[1], false);
		drawRow(g, x, y + 16, w, getString(2150), "" + bagCount(id), false);
		if (row[4] != 0)
			drawRow(g, x, y + 32, w, statName(row[3]), "+" + row[4], false);
	}

	static void drawMaterials(Graphics g, int id, int x, int y) {
		int[] r = recipe(id);
		for (int i = 1; i < r.length; i += 2, y += 16)
			drawRow(g, x, y, 148, getString(388 + r[i]), bagCount(r[i]) + "/" + r[i + 1], false);
	}

	// A member's picture, level, HP and MP.
	static void drawMember(Graphics g, Sprite u, int x, int y) {
		g.drawImage(u.image, x, y + 4, 20);
		for (int i = 0; i < 3; i++)
			drawText(g, statText(u, i), x + 24, y + i * fontHeight, 20, i == 0 ? 0xFFE080 : 0xFFFFFF);
	}

	static void drawItemPanel(Graphics g, Widget w) {
		drawPages(g, 1);
		PooledNode n = drawBag(g, cursors[33]);
		if (n != null)
			drawWrapped(g, getString(450 + n.key), 20, 180, 280, 0, 3, 0xFFFFFF);
	}

	static void drawHeader(Graphics g, Widget w) {
		drawPages(g, 0);
	}

	static void drawCountPanel(Graphics g, Widget w) {
		int[] b = w.bounds;
		drawText(g, getString(2146), b[0] + 10, b[1] + 8, 20, 0xFFE080);
		drawText(g, getString(388 + w.delay), b[0] + 10, b[1] + 32, 20, 0xFFFFFF);
		drawRow(g, b[0] + 10, b[1] + 64, b[2] - 20, "x " + (cursors[26] + 1), "/ " + w.itemCount, true);
	}

	static void drawSell(Graphics g, Widget w) {
		drawTitle(g, w, 2128);
		drawGold(g);
		PooledNode n = drawBag(g, cursors[28]);
		if (n != null)
			drawRow(g, 20, 190, 280, getString(2148), "" + Game.itemTable[n.key][1] / 2, false);
	}

	static void paintItemTarget(Graphics g, Widget w) {
		g.setColor(0x203060);
		g.fillRect(0, 150, 320, 90);
		drawText(g, getString(2147), 8, 153, 20, 0xFFE080);
		for (int i = 0; i < partySize; i++) {
			if (i == cursors[17])
				drawCursor(g, 4 + i * 104, 170, 104, 66);
			drawMember(g, units[unitIndices[i]], 8 + i * 104, 174);
		}
	}

	static void drawEquipment(Graphics g, Widget w) {
		int[] eq = member().equipment;
		for (int i = 0; i < 6; i++)
			drawRow(g, 10, 92 + i * 15, 300, getString(2130 + i), eq[i] < 0 ? "-" : getString(388 + eq[i]), i == cursors[5]);
	}

	static void drawUnitPortrait(Graphics g, Widget w) {
		Sprite u = member();
		drawMember(g, u, 24, 10);
		for (int i = 0; i < 4; i++)
			drawRow(g, 220, 8 + i * 18, 86, statName(EQUIP_STATS[i]), "" + u.stats[EQUIP_STATS[i]], false);
		drawText(g, "<", 4, 24, 20, 0xFFE080);
		drawText(g, ">", 316, 24, 24, 0xFFE080);
	}

	static void paintRowSelector(Graphics g, Widget w) {
		drawMenu(g, w, 2122, 3, cursors[6], w.bounds[1] + 12);
	}

	// 9 (its rows) and 17 (the slot and what it holds).
	static void paintItemList(Graphics g, Widget w) {
		drawGold(g);
		if (w.kind == 9) {
			drawTitle(g, w, 2159);
			for (int i = 0; i < 5; i++)
				drawRow(g, 6, 42 + i * 18, 104, getString(2125 + i), "", i == cursors[5]);
			return;
		}
		int id = member().equipment[cursors[5]];
		drawTitle(g, w, 2122 + cursors[6]);
		drawRow(g, 6, 42, 104, getString(2130 + cursors[5]), "", false);
		drawRow(g, 6, 60, 104, id < 0 ? "-" : getString(388 + id), "", false);
	}

	static void paintTradeScreen(Graphics g, Widget w) {
		int id = w.values[0];
		drawTitle(g, w, 2123);
		drawGold(g);
		drawText(g, getString(388 + id), 20, 40, 20, 0xFFE080);
		drawWrapped(g, getString(450 + id), 20, 60, 280, 0, 3, 0xFFFFFF);
		drawFacts(g, id, 20, 120, 280);
	}

	static void paintCostList(Graphics g, Widget w) {
		if (w.values[0] >= 0)
			drawFacts(g, w.values[0], w.bounds[0] + 4, w.bounds[1] + 8, w.bounds[2] - 8);
	}

	static void drawCraftScreen(Graphics g, Widget w) {
		PooledNode n = w.children[0].firstItem;
		drawTitle(g, w, 2158);
		drawRow(g, 165, 42, 148, "< " + getString(2151 + cursors[34]) + " >", "", false);
		if (n != null && cursors[34] == 0)
			drawMaterials(g, n.key, 165, 62);
		else if (n != null)
			drawWrapped(g, getString(450 + recipe(n.key)[0]), 169, 62, 140, 0, 6, 0xFFFFFF);
	}

	static void drawScrollList(Graphics g, Widget w) {
		int[] b = w.bounds;
		drawNodes(g, w.lastItem, w.scrollOffset, cursors[35], b[0], b[1] + 4, b[2], w.visibleRows, 1436);
	}

	static void drawCraftConfirm(Graphics g, Widget w) {
		drawTitle(g, w, 2158);
		drawText(g, getString(388 + recipe(crafting)[0]), 160, 40, 17, 0xFFE080);
		drawMaterials(g, crafting, 86, 70);
	}

	static void drawCrafting(Graphics g, Widget w) {
		drawText(g, say(2153, recipe(crafting)[0]), 160, w.bounds[1] + 10, 17, 0xFFFFFF);
	}

	static void drawSynthesizing(Graphics g, Widget w) {
		drawText(g, getString(2153) + "...", 160, w.bounds[1] + 6, 17, 0xFFFFFF);
		Widget.tileSet.drawSprite(g, 0, 0);
	}

	static void drawCraftResult(Graphics g, Widget w) {
		int id = recipe(crafting)[0];
		drawText(g, say(2142, id), 160, w.bounds[1] + 10, 17, 0xFFE080);
		drawFacts(g, id, 80, w.bounds[1] + 34, 160);
	}

	// Copies into 'into' the bag rows whose item category bit (1 << category) is in mask and whose
	// equipment slot is filter (-1: any); returns their count.
	static int copyMatching(PooledNode into, int mask, int filter) {
		into.recycleChain();
		into.next = null;
		for (PooledNode n = partyLists[1].next; n != null; n = n.next)
			if (matches(n.key, mask, filter))
				PooledNode.addEntry(into, n.key, 0, n.value, 0, 0);
		return into.next == null ? 0 : into.next.count();
	}

	static boolean matches(int id, int mask, int filter) {
		int[] row = Game.itemTable[id];
		// << binds before &: category 2 gives 4, so mask 7 takes categories 0-2.
		return (1 << row[0] & mask) != 0 && (filter < 0 || row[2] == filter);
	}

	static int transferMatching(int mask, int filter) {
		return copyMatching(inventory, mask, filter);
	}

	// The shop's goods of a category (equipment: of slot filter, -1 any): items with a price, value = price.
	static void buildNodeList(int category, Widget grid, int filter) {
		if (goods == null)
			goods = newHead();
		goods.recycleChain();
		goods.next = null;
		// Stops at the first null row of the items table.
		for (int id = 0; Game.itemTable[id] != null; id++)
			if (Game.itemTable[id][1] > 0 && matches(id, 1 << category, filter))
				PooledNode.addEntry(goods, id, 0, Game.itemTable[id][1], 0, 0);
		fillNodeList(0, grid, goods);
	}

	// ---- battle and the action tree ----

	// fighters 0-2 the party, 3-5 the foes (foe ids in foeIds); the turn order by speed
	static Sprite[] fighters = new Sprite[6];
	static int[] foeIds = new int[6];
	/**
	 * The members' field x in 0-2 and y in 3-5, restored by endFight.
	 */
	static int[] saved = new int[6];
	static int[] order = new int[6];
	static int[] targets = new int[3];
	static int orderCount, turn, round, targetCount, popTimer, scriptPos;
	static int actor = -1, focus = -1;
	// 0 choosing a command, 1 a target, 2 acting
	static int phase;
	// the chosen action: 0 attack, 1 skill, 2 summon, 3 item; pendId its skill, summon or item id
	static int pendKind, pendId;
	// rows 0-9 foes, 10-19 groups, 20+ summons
	static int[][] battleTable;
	static int[] script;
	static TaskNode tree;
	static Widget cmd, cmdBox, ticker;
	static Sprite summon;
	/**
	 * ATTACK: a blow (column 0 is 0) at 100% power on one foe (column 5 is 0). ITEM: column 0 is
	 * 2, on one ally (column 5 is 2).
	 */
	static final int[] ATTACK = { 0, 0, 100, 0, 0, 0 }, ITEM = { 2, 0, 0, 0, 0, 2 };
	static final int[] NAMES = { 2160, 1237, 31, 388 }, EFFECT_NODE = { 10, 10, 9, 16 };
	static final int[] MENU_KEYS = { 16388, 258, 264224 };
	// stat, amount raised on each level
	static final int[] LEVEL_UP = { 2, 1, 4, 2, 5, 1, 6, 3, 7, 8, 9, 1, 10, 1, 14, 1 };

	static boolean alive(int i) {
		return fighters[i] != null && fighters[i].stats[15] > 0;
	}

	static int countAlive(int side) {
		int n = 0;
		for (int i = side; i < side + 3; i++)
			if (alive(i))
				n++;
		return n;
	}

	static int homeX(int i) {
		return xPositions[i];
	}

	static int homeY(int i) {
		return yPositions[i] + 62;
	}

	static int speed(int i) {
		return fighters[i].stats[14] + fighters[i].buffs[22];
	}

	static String name(int i) {
		return getString(i < 3 ? 2084 + unitIndices[i] : 1300 + foeIds[i]);
	}

	static Widget openBare(int kind) {
		Widget w = openScreen(kind);
		// No bounds: these screens paint themselves without a frame.
		w.bounds = null;
		return w;
	}

	// 36: the skill or summon under the list's cursor.
	static void updateSkillInfo(Widget w) {
		w.values[1] = w.parent.children[0].firstItem.key;
	}

	static void drawSkillInfo(Graphics g, Widget w) {
		int[] b = w.bounds;
		int k = w.values[1];
		String s = getString(NAME_BASE[w.values[0]] + k);
		if (w.values[0] == 1)
			s += "  MP " + Game.skillTable[k][1] + "\n" + getString(915 + k);
		drawWrapped(g, s, b[0] + 8, b[1] + 5, b[2] - 16, 0, 3, 0xFFFFFF);
	}

	// The node that a list (54) or grid (58) was chosen on; the panel closes when the list was left.
	static PooledNode picked(Widget list) {
		PooledNode n = list.chosen >= 0 ? list.firstItem : null;
		// Reset so a pick acts once.
		list.chosen = -1;
		if (list.state == -1)
			closeScreen();
		return n;
	}

	static void choose(int id) {
		pendId = id;
		closeScreen();
		chooseTargets();
	}

	// 37: the acting member's skills; a skill needs its MP and no cooldown left.
	static void handleSkillPanel(Widget w) {
		PooledNode n = picked(w.children[0]);
		if (n == null)
			return;
		// n.flag holds the turns of cooldown left.
		if (n.flag > 0 || fighters[actor].stats[3] < Game.skillTable[n.key][1])
			toast(getString(n.flag > 0 ? 2174 : 2173));
		else
			choose(n.key);
	}

	static void paintSkillPanel(Graphics g, Widget w) {
		Widget list = w.children[0];
		Sprite u = fighters[actor];
		drawTitle(g, w, 2164);
		drawText(g, "MP " + u.stats[3] + "/" + u.stats[6], 310, 6, Graphics.TOP | Graphics.RIGHT, 0xC0C0C0);
		PooledNode n = list.lastItem;
		for (int i = 0; n != null && i < list.visibleRows; i++, n = n.next) {
			int cost = Game.skillTable[n.key][1];
			drawRow(g, 20, 34 + i * 22, 280, getString(1237 + n.key) + " Lv" + n.value,
					"MP " + cost + (n.flag > 0 ? " (" + n.flag + ")" : ""), i + list.scrollOffset == cursors[list.slot],
					n.flag > 0 || u.stats[3] < cost ? 0x909090 : 0xFFFFFF);
		}
	}

	// 38: the summons of partyLists[5] (value: calls left).
	static void handleSummonPanel(Widget w) {
		PooledNode n = picked(w.children[0]);
		if (n != null)
			choose(n.key);
	}

	static void paintSummonPanel(Graphics g, Widget w) {
		drawTitle(g, w, 2165);
	}

	// 40: the usable items of the bag: values cursor, first row, then (item id, count, amount) triples.
	static void fillItemLists(Widget w) {
		w.addValue(0);
		w.addValue(0);
		for (PooledNode n = partyLists[1].next; n != null; n = n.next)
			if (matches(n.key, 1, -1)) {
				w.addValue(n.key);
				w.addValue(n.value);
				w.addValue(Game.itemTable[n.key][4]);
			}
	}

	static void scrollPanel(Widget w) {
		int c = w.values[0] = cycleOption(38, w.itemCount, 16388, 258, 264224, false);
		// Keeps the cursor among the rows shown: c 6 with 4 rows gives a first row from 3 to 6.
		w.values[1] = Math.max(c - w.visibleRows + 1, Math.min(w.values[1], c));
		if (backPressed())
			closeScreen();
		else if (focusIndex >= 0)
			choose(w.values[2 + 3 * c]);
	}

	static void drawBattleItems(Graphics g, Widget w) {
		int c = w.values[0];
		drawTitle(g, w, 2166);
		for (int i = w.values[1]; i < w.values[1] + w.visibleRows && i < w.itemCount; i++) {
			int v = 2 + 3 * i;
			drawRow(g, 20, 70 + (i - w.values[1]) * 20, 280, getString(388 + w.values[v]) + " x" + w.values[v + 1], "+"
					+ w.values[v + 2], i == c);
		}
		drawWrapped(g, getString(450 + w.values[2 + 3 * c]), 24, 152, 272, 0, 3, 0xFFFFFF);
	}

	// 41: the turn order of a round (fighter, speed, HP triples); then the round's banner (43).
	static void fillTurnOrder(Widget w) {
		orderCount = 0;
		for (int i = 0; i < 6; i++)
			if (alive(i)) {
				int j = orderCount++;
				// Strict <: equal speeds keep the lower index first, so the party goes before the
				// foes.
				for (; j > 0 && speed(order[j - 1]) < speed(i); j--)
					order[j] = order[j - 1];
				order[j] = i;
			}
		for (int i = 0; i < orderCount; i++) {
			w.addValue(order[i]);
			w.addValue(speed(order[i]));
			w.addValue(fighters[order[i]].stats[15]);
		}
	}

	static void updateTurn(Widget w) {
		if (w.state == -1 || okPressed()) {
			Widget banner = w.children[0];
			banner.values[0] = round;
			banner.activate(10);
		}
	}

	static void drawTurnOrder(Graphics g, Widget w) {
		int[] b = w.bounds;
		drawTitle(g, w, 2167);
		for (int i = 0; i < w.itemCount; i++) {
			int f = w.values[i * 3], y = b[1] + 22 + i * 24;
			fighters[f].drawFrame(g, b[0] + 16, y + 24, 0);
			drawRow(g, b[0] + 24, y + 6, b[2] - 28, name(f), statName(14) + " " + w.values[i * 3 + 1] + " HP "
					+ w.values[i * 3 + 2], false);
		}
	}

	static void advanceCount(Widget w) {
		w.values[1]++;
		if (w.state == -1) {
			closeScreen();
			nextTurn();
		}
	}

	static void drawRoundBanner(Graphics g, Widget w) {
		// Slides in 32 px per count and is centred once the count reaches 5.
		drawText(g, getString(2168) + " " + w.values[0], Math.min(160, w.values[1] * 32), w.bounds[1] + 38,
				Graphics.TOP | Graphics.HCENTER, 0xFFE080);
	}

	// 42: the spoils as (string id or member, amount) pairs; a key goes back to the field.
	static void handleCancelKey(Widget w) {
		if (okPressed() || backPressed()) {
			endFight();
			Game.endBattle(true);
		}
	}

	static void drawPairRow(Graphics g, Widget w) {
		drawTitle(g, w, 2169);
		for (int i = 0; i < w.valueCount; i += 2) {
			int a = w.values[i], v = w.values[i + 1], y = 70 + i * 8;
			// Member pairs have a < 3; the other pairs start with string ids, all above that.
			if (a < 3)
				drawRow(g, 20, y, 280, name(a) + (v > 0 ? "  " + getString(2172) : ""),
						getString(2179) + " " + fighters[a].stats[8], false, 0xFFE080);
			else
				drawRow(g, 20, y, 280, getString(a), "+" + v, false);
		}
	}

	// 35: runs the action's tree until it is done, then the next turn.
	static void updateActionTree(Widget w) {
		if (!tree.update())
			return;
		tree.recycle();
		tree = null;
		closeScreen();
		// Foes are checked first, so it is a win even if the party fell in the same action.
		if (countAlive(3) == 0)
			victory();
		else if (countAlive(0) == 0) {
			endFight();
			toTitle();
			toast(getString(2176));
		} else
			nextTurn();
	}

	// 39: the name of what is being done.
	static void paintTicker(Graphics g, Widget w) {
		drawText(g, getString(w.values[0]), 160, w.bounds[1] + 5, Graphics.TOP | Graphics.HCENTER, 0xFFE080);
	}

	// 65: the command menu (drawn in the 60 box), then the target; the foes' turns are scripted (mode 1).
	static void updateCommand(Widget w) {
		int c = w.chosen;
		w.chosen = -1;
		if (c < 0)
			return;
		if (phase == 1) {
			act(c);
			return;
		}
		pendKind = c;
		pendId = 0;
		if (c == 0)
			chooseTargets();
		else if (c == 1 && fighters[actor].countSkills() > 0)
			openScreen(37);
		else if (c == 2 && partyLists[5].next != null) {
			// the info panel hangs under the grid: the grid then names the summons, the panel follows it
			Widget p = openScreen(38), grid = p.children[0];
			grid.subItems[0] = p.subItems[1];
			grid.subItemCount = 1;
			p.subItemCount = 1;
		} else if (c == 3 && openScreen(40).itemCount > 0)
			cursors[38] = 0;
		else {
			// Screen 40 is already open when it has no rows, so it is closed again.
			if (c == 3)
				closeScreen();
			toast(getString(2175));
		}
	}

	static PooledNode actorSkills() {
		return skills(fighters[actor]).next;
	}

	// The skills a fighter has now: the second list while buff 24 holds.
	static PooledNode skills(Sprite u) {
		return u.buffs[24] > 0 ? u.secondaryList : u.primaryList;
	}

	// The next cursor from the script: (command, arg) pairs for Widget.applyCommand; command 7 presses OK.
	static int advanceScript(Widget w) {
		Widget.command = script[scriptPos++];
		Widget.commandArg = script[scriptPos++];
		// Command 7 acts as OK on the current cursor.
		if (Widget.command == 7)
			focusIndex = cursors[w.slot];
		else
			w.applyCommand();
		return cursors[w.slot];
	}

	// Back while choosing a target: to the command it came from.
	static void startScriptJump() {
		phase = scriptJump[0];
		cursors[36] = scriptJump[1];
		cmd.itemCount = 4;
		scriptJump[0] = -1;
	}

	// A fight with the foes of a group, started from the field.
	static void startBattle(int group) {
		// The table, the command box and the ticker are made once and kept for later fights.
		if (battleTable == null) {
			battleTable = loadTable("/battle.csv");
			cmdBox = Widget.obtainFromPool();
			cmdBox.create(60, 4, 158, 88, 80, true);
			ticker = Widget.obtainFromPool();
			ticker.create(39, 50, 4, 220, fontHeight + 10, false);
		}
		if (tree != null)
			tree.recycle();
		tree = null;
		summon = null;
		closeAll();
		gameState = 2;
		round = 0;
		focus = -1;
		// Groups start at row 10: group 0 is row 10.
		int[] foes = battleTable[10 + group];
		for (int i = 0; i < 6; i++) {
			// Places beyond partySize stay empty.
			Sprite u = i < 3 && i < partySize ? units[unitIndices[i]] : null;
			if (i > 2)
				u = i - 3 < foes.length ? newFoe(foeIds[i] = foes[i - 3]) : null;
			else if (u != null) {
				saved[i] = u.posX;
				saved[i + 3] = u.posY;
				u.resetMarks();
				u.flags[0] = 0;
			}
			fighters[i] = u;
			if (u != null) {
				u.setPosition(homeX(i), homeY(i));
				u.velX = u.velY = 0;
			}
		}
		poses();
		newRound();
	}

	static Sprite newFoe(int id) {
		return newFighter("/foe" + id + ".png", 3, battleTable[id]);
	}

	static void newRound() {
		round++;
		turn = -1;
		actor = -1;
		openScreen(41).timer = 20;
	}

	// The next fighter in the order: its timed effects run down, then it chooses.
	static void nextTurn() {
		if (++turn >= orderCount) {
			newRound();
			return;
		}
		actor = order[turn];
		if (!alive(actor)) {
			// Fallen fighters are skipped; running past the order starts a new round.
			nextTurn();
			return;
		}
		Sprite u = fighters[actor];
		// buffs[26] takes HP every turn but never the last point.
		u.stats[15] = Math.max(1, u.stats[15] - u.buffs[26]);
		u.regenStat();
		u.decrementMarks();
		u.decayBuffs();
		phase = 0;
		focus = actor;
		cmd = openBare(65);
		cmd.params = MENU_KEYS;
		cmd.selectable = true;
		cmd.slot = 36;
		cmd.itemCount = 4;
		cursors[36] = 0;
		if (actor > 2) {
			Widget.mode = 1;
			scriptPos = 0;
			// Two (command, arg) groups, each ending in OK (7): one for the command menu, one for
			// the target. The target is a random index from 0 to the living members less one.
			script = new int[] { 0, 10, 1, 0, 7, 0, 0, 10, 1, Game.randomRange(0, countAlive(0)), 7, 0 };
		}
	}

	static int[] actionRow() {
		return pendKind == 1 ? Game.skillTable[pendId] : pendKind == 2 ? battleTable[20 + pendId] : pendKind == 3 ? ITEM
				: ATTACK;
	}

	// The living fighters the action may go to (row col 5: 0 one foe, 1 all foes, 2 one ally, 3 all allies, 4 self).
	static void chooseTargets() {
		int type = actionRow()[5];
		// Types 0 and 1 go to the other side from the actor: a member (0-2) using type 0 aims at
		// 3-5.
		int side = (type < 2) == (actor < 3) ? 3 : 0;
		targetCount = 0;
		for (int i = side; i < side + 3; i++)
			if (type == 4 ? i == actor : alive(i))
				targets[targetCount++] = i;
		// Types other than 0 and 2 do not ask for a target; they act at once on all that were
		// found.
		if (type != 0 && type != 2) {
			act(-1);
			return;
		}
		phase = 1;
		cmd.itemCount = targetCount;
		// Kept for back (startScriptJump): the command phase and its cursor.
		scriptJump[0] = 0;
		scriptJump[1] = cursors[36];
		cursors[36] = 0;
	}

	static void act(int pick) {
		if (pick >= 0) {
			// A picked target becomes the only one; -1 keeps them all.
			targets[0] = targets[pick];
			targetCount = 1;
		}
		phase = 2;
		Widget.mode = 0;
		scriptJump[0] = -1;
		closeAll();
		tree = step(null, 2, actor, 0);
		openBare(35);
	}

	static void victory() {
		Widget w = openScreen(42);
		actor = -1;
		// 16 values: the exp and gold pairs, up to three drops and up to three members.
		w.allocValues(16);
		int exp = 0;
		int money = 0;
		w.addValue(2170);
		w.addValue(0);
		w.addValue(2171);
		w.addValue(0);
		for (int i = 3; i < 6; i++)
			if (fighters[i] != null) {
				int[] r = battleTable[foeIds[i]];
				exp += r[23];
				money += r[24];
				PooledNode.addEntry(partyLists[6], foeIds[i], 1, 1, 0, 0);
				if (r[25] >= 0) {
					PooledNode.addEntry(partyLists[1], r[25], 1, 1, 0, 0);
					w.addValue(388 + r[25]);
					w.addValue(1);
				}
			}
		gold += money;
		w.values[1] = exp;
		w.values[3] = money;
		for (int i = 0; i < 3; i++)
			if (alive(i)) {
				w.addValue(i);
				w.addValue(gainExp(fighters[i].stats, exp));
			}
	}

	// Adds exp; returns the levels gained (stats[8]: exp still needed for the next level).
	static int gainExp(int[] s, int exp) {
		int n = 0;
		s[1] += exp;
		for (s[8] -= exp; s[8] <= 0; n++) {
			s[0]++;
			// Each level needs 30 times the new level more: at level 1 with 10 needed, 50 exp give
			// level 2 with 20 still needed.
			s[8] += 30 * s[0];
			for (int j = 0; j < LEVEL_UP.length; j += 2)
				s[LEVEL_UP[j]] += LEVEL_UP[j + 1];
		}
		return n;
	}

	static void clearEffects(Sprite u) {
		for (int k = 45; k < 71; k++)
			u.buffs[k] = 0;
		u.recalcBuffs();
	}

	// Back from the fight: the party where it stood, the foes gone.
	static void endFight() {
		for (int i = 0; i < 6; i++) {
			Sprite u = fighters[i];
			if (i > 2 && u != null)
				u.release();
			else if (u != null) {
				u.setPosition(saved[i], saved[i + 3]);
				u.setAnimationFrame(2);
				clearEffects(u);
			}
			fighters[i] = null;
		}
		actor = -1;
		closeAll();
	}

	static void updateBattle() {
		for (int i = 0; i < 6; i++)
			if (fighters[i] != null)
				fighters[i].update();
		if (summon != null)
			summon.update();
	}

	static void paintBattle(Graphics g) {
		g.setColor(0x385830);
		g.fillRect(0, 0, 320, 156);
		int marked = phase == 1 ? targets[cursors[36]] : focus;
		for (int i = 0; i < 6; i++) {
			Sprite u = fighters[i];
			if (u == null || i > 2 && !alive(i))
				continue;
			u.drawSprite(g, 0, 0);
			if (i == marked) {
				int x = u.posX + (i < 3 ? -16 : 16);
				g.setColor(0xFFE080);
				g.fillTriangle(x, u.posY - 17, x, u.posY - 7, (x + u.posX) / 2, u.posY - 12);
			}
			// Numbers by fighter index from the root's data: damage (negative) in red, healing in
			// green.
			int v = popTimer > 0 && tree != null ? tree.data[i] : 0;
			if (v != 0)
				drawText(g, String.valueOf(Math.abs(v)), u.posX, u.posY - 20, Graphics.TOP | Graphics.HCENTER,
						v < 0 ? 0xFF6040 : 0x60FF60);
		}
		if (summon != null)
			summon.drawSprite(g, 0, 0);
		ticker.paint(g);
		for (int i = 0; i < 3; i++) {
			Sprite u = fighters[i];
			if (u == null)
				continue;
			int y = 158 + i * 26;
			if (i == actor)
				drawCursor(g, 96, y, 220, 25);
			u.drawFrame(g, 110, y + 25, 0);
			String s = statText(u, 0) + "  " + statText(u, 1) + "  " + statText(u, 2);
			for (int k = 45; k < 71; k++)
				if (u.buffs[k] > 0)
					s += " *" + u.buffs[k];
			drawText(g, s, 124, y + 6, 20, u.stats[15] > 0 ? 0xFFFFFF : 0xFF6060);
		}
		if (actor >= 0 && actor < 3 && tree == null) {
			cmdBox.paint(g);
			drawMenu(g, cmdBox, 2160, 4, phase == 0 ? cursors[36] : -1, 166);
		}
	}

	// ---- the action tree: a step a node (type, the fighter it is about, a number: frames, string...) ----

	static TaskNode step(TaskNode parent, int type, int who, int arg) {
		TaskNode t = TaskNode.obtain();
		t.start(type, parent == null ? 0 : 1);
		t.setOffsets(homeX(who), homeY(who), arg, who, 1);
		if (parent != null)
			parent.addChild(t);
		return t;
	}

	// Lets the children of a node start.
	static void startChildren(TaskNode t) {
		for (int i = 0; i < t.childCount; i++)
			t.children[i].initCond = 0;
	}

	static void finishWhen(TaskNode t, boolean done) {
		if (done)
			t.status = 3;
	}

	static void waitDone(TaskNode t) {
		finishWhen(t, t.tick >= t.offsetZ);
	}

	static boolean still() {
		for (int i = 0; i < 6; i++)
			if (fighters[i] != null && fighters[i].flags[0] != 0)
				return false;
		return true;
	}

	// Everyone stands facing the other side; the fallen lie down.
	static void poses() {
		for (int i = 0; i < 6; i++)
			if (fighters[i] != null)
				fighters[i].setAnimationFrame(alive(i) ? (i < 3 ? 1 : 3) : 16);
	}

	// Back to choosing: nothing marked, the summon gone.
	static void resetPhase() {
		phase = 0;
		focus = -1;
		summon = null;
	}

	// The fallen lose their timed effects and drop.
	static void dropFallen(TaskNode t) {
		for (int i = 0; i < 6; i++)
			if (fighters[i] != null && !alive(i))
				clearEffects(fighters[i]);
		poses();
	}

	// The root: the steps of the chosen action.
	static void expandScriptSteps(TaskNode t) {
		int[] r = actionRow();
		boolean blow = r[0] == 0;
		t.allocData();
		TaskNode g = step(t, 14, actor, 0);
		step(g, 15, actor, 8);
		step(g, 13, actor, NAMES[pendKind] + pendId);
		step(g, 8, actor, 0);
		if (blow)
			step(t, 3, targets[0], 0);
		if (pendKind == 2)
			step(t, 11, actor, 0);
		TaskNode hit = step(t, 1, actor, 0);
		g = step(hit, 14, actor, 0);
		for (int i = 0; i < targetCount; i++)
			step(g, EFFECT_NODE[r[0]], targets[i], 4).addParam(actor);
		step(hit, 7, actor, 6);
		step(hit, 6, actor, 14);
		step(t, 0, actor, 0);
		if (blow)
			step(t, 5, actor, 0);
		step(t, 4, actor, 0);
		step(t, 12, actor, 6);
	}

	// The actor runs before the target (the node's offsets: the target's place).
	static void runToTarget(TaskNode t) {
		Sprite u = fighters[actor];
		// Stops 24 px short of the target, on the actor's own side.
		int dx = t.offsetX + (actor < 3 ? -24 : 24) - u.posX, dy = t.offsetY - u.posY;
		u.pathLength = u.pathIndex = 0;
		u.pathDone = false;
		// Across first, then up or down.
		u.pushPathPoint((byte) (dx < 0 ? 3 : 1), (short) Math.abs(dx));
		u.pushPathPoint((byte) (dy < 0 ? 0 : 2), (short) Math.abs(dy));
		u.flags[0] = 1;
	}

	// The actor walks back to its place (the node's offsets).
	static void walkBack(TaskNode t) {
		Sprite u = fighters[actor];
		u.setTarget(t.offsetX, t.offsetY);
		// Rounded away from zero, so six steps cover the distance: 50 px go 9 at a time.
		u.velX = (short) Game.ceilDiv(t.offsetX - u.posX, 6);
		u.velY = (short) Game.ceilDiv(t.offsetY - u.posY, 6);
		u.turnToward(t.offsetX, t.offsetY, 4);
		u.flags[0] = 2;
	}

	static void showNumbers(TaskNode t) {
		popTimer = t.offsetZ;
	}

	// The actor strikes; the ones it hurts flinch.
	static void strike(TaskNode t) {
		fighters[actor].setAnimationFrame(actor < 3 ? 9 : 11);
		// Only blows and spells (column 0 under 2) make the targets flinch.
		for (int i = 0; i < targetCount && actionRow()[0] < 2; i++)
			fighters[targets[i]].setAnimationFrame(16);
	}

	// Pays the action: MP and the skill's cooldown, a summon's call, an item.
	static void payCost(TaskNode t) {
		Sprite u = fighters[actor];
		if (pendKind == 1) {
			u.stats[3] -= actionRow()[1];
			PooledNode n = skills(u).findEntry(pendId);
			// The cooldown starts from the skill row's extraB.
			n.flag = (short) n.extraB;
		} else if (pendKind > 1)
			PooledNode.addEntry(partyLists[pendKind == 2 ? 5 : 1], pendId, 2, 1, 0, 0);
	}

	// Blows: ATK against DEF; spells and heals: MAG; with the bonuses of the timed effects.
	static int strength(Sprite a, int type) {
		return type == 0 ? a.stats[4] + a.buffs[2] : a.stats[9] + a.buffs[17] + (type == 1 ? a.buffs[9] : 0);
	}

	static int damage(Sprite a, Sprite d, int[] r) {
		int guard = r[0] == 0 ? d.stats[5] + d.buffs[4] : d.stats[10] + d.buffs[19];
		// Power is a percentage of strength, less half the guard, and at least 1: strength 30,
		// power 100 and guard 10 give 25.
		return Math.max(1, strength(a, r[0]) * r[2] / 100 - guard / 2);
	}

	// params: the target, the one who acts; the amount goes to the root's data for the numbers.
	static void handleHeal(TaskNode t) {
		int[] s = fighters[t.params[0]].stats;
		int stat = pendKind == 3 ? Game.itemTable[pendId][3] : 15;
		int before = s[stat];
		// Items raise their own stat by their amount; everything else heals HP by MAG times power
		// in percent.
		raise(s, stat, pendKind == 3 ? Game.itemTable[pendId][4] : strength(fighters[t.params[1]], 2) * actionRow()[2] / 100);
		// The change is taken after the cap, so a member already at full shows 0.
		tree.data[t.params[0]] = s[stat] - before;
	}

	static void dealDamage(TaskNode t) {
		int[] s = fighters[t.params[0]].stats;
		int d = damage(fighters[t.params[1]], fighters[t.params[0]], actionRow());
		// HP stops at 0.
		s[15] = Math.max(0, s[15] - d);
		tree.data[t.params[0]] = -d;
	}

	// The summon walks in from the left.
	static void prepareSpawn(TaskNode t) {
		summon = new Sprite(0, 1, 5, loadImage("/summon" + pendId + ".png"), true);
		summon.setPosition(-10, homeY(1));
		summon.setTarget(36, homeY(1));
		// velX 4 carries it the 46 px from -10 to 36.
		summon.velX = 4;
		summon.flags[0] = 2;
	}

	static void showTicker(TaskNode t) {
		ticker.values[0] = t.offsetZ;
		// The name shows for 14 frames (see waitTicker).
		ticker.values[1] = 14;
		ticker.visible = true;
	}

	static void setFocus(TaskNode t) {
		focus = t.params[0];
	}

	// A timed effect (row col 3) for some turns (col 4).
	static void applyTimedEffect(TaskNode t) {
		int[] r = actionRow();
		Sprite u = fighters[t.params[0]];
		u.buffs[r[3]] = r[4];
		u.recalcBuffs();
	}

	// Steps one after the other.
	static void runInOrder(TaskNode t) {
		for (int i = 0; i < t.childCount; i++)
			if (t.children[i].status != 3) {
				// Only the first unfinished child may run.
				t.children[i].initCond = 0;
				return;
			}
		t.status = 3;
	}

	// Arrived before the target: faces it.
	static void waitArrival(TaskNode t) {
		Sprite u = fighters[actor];
		if (u.flags[0] == 0)
			u.turnToward(t.offsetX, t.offsetY, 0);
		finishWhen(t, u.flags[0] == 0);
	}

	static void waitStill(TaskNode t) {
		finishWhen(t, still());
	}

	static void waitActor(TaskNode t) {
		finishWhen(t, fighters[actor].flags[0] == 0);
	}

	static void waitNumbers(TaskNode t) {
		finishWhen(t, --popTimer <= 0);
	}

	static void waitThenPose(TaskNode t) {
		if (t.tick >= t.offsetZ)
			poses();
		waitDone(t);
	}

	static void waitSummon(TaskNode t) {
		finishWhen(t, summon.flags[0] == 0);
	}

	static void waitTicker(TaskNode t) {
		if (--ticker.values[1] <= 0)
			ticker.visible = false;
		finishWhen(t, !ticker.visible);
	}

	static void waitChildren(TaskNode t) {
		finishWhen(t, t.allChildrenDone());
	}
}
