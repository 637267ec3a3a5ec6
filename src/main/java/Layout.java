/*
 * Holds shared layout constants: a small system font, sizes derived from its metrics, and fixed
 * tables of colours, coordinates and dimensions. Every field is an implicit static final constant
 * of the interface. Fields are initialised in declaration order, so each derived value may only
 * use fields declared above it. PooledNode and TaskNode implement the interface so they can use
 * these names without qualification.
 */
import javax.microedition.lcdui.Font;

// 常用的布局常量和工具方法
interface Layout {
    Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /**
     * fontHeight and charWidth are the two font metrics that most of the positions and sizes below
     * are built from. charWidth is the pixel width of the single escaped character.
     */
    int fontHeight = font.getHeight();
    int charWidth = font.stringWidth("\u5bbd");

    int[] tileTypes = {
        0x07, 0x00, 0x00, 0x05,
        0x04, 0x03, 0x02, 0x06,
        0x03, 0x01, 0x03, 0x02,
        0x04, 0x04, 0x01, 0x00,
        0x08, 0x03, 0x03, 0x02,
        0x03, 0x03, 0x00, 0x00,
        0x02, 0x02, 0x04, 0x04,
        0x01, 0x03, 0x06, 0x05,
        0x02, 0x05, 0x03, 0x03,
        0x01, 0x03, 0x03, 0x03,
        0x02, 0x07, 0x07, 0x05,
        0x07, 0x07, 0x00, 0x01,
        0x03, 0x04, 0x03, 0x03,
        0x02, 0x05, 0x03, 0x02,
        0x01, 0x03, 0x02, 0x02,
        0x05, 0x01, 0x05, 0x04,
        0x01, 0x02, 0x05, 0x02,
        0x02, 0x01, 0x00, 0x02,
        0x03, 0x05, 0x00
    };

    int[] speedTable = buildSpeedTable();

    static int[] buildSpeedTable() {
        return new int[]{2477517, 2477517, 2477517};
    }

    int[] colorsPrimary = {10227212, 496803, 4160057};
    int[] colorsSecondary = {15896454, 8716027, 13303442};
    int[] colorsAccent = {0, 0xFFFFFF, 0xFF0000};

    // 坐标常量
    int[] xPositions = {80, 80, 80, 240, 240, 240};
    int[] yPositions = {25, 55, 85, 25, 55, 85};
    /**
     * With a 12-pixel font height, titleY is 42 and buttonY is 52.
     */
    int titleY = 30 + fontHeight;
    int buttonY = titleY + 10;
    int menuY = fontHeight + 10;
    int footerY = fontHeight + 85;
    int iconX = 10 + 3 * charWidth + 5;
    int barWidth = 16 + 5 * charWidth;
    int panelHeight = 5 * fontHeight + 20;
    int dialogHeight = 4 * fontHeight + 20;
    int labelY = 10 + fontHeight;
    int timerY = 15 + fontHeight;
    int scoreY = timerY + fontHeight;
    int scoreX = scoreY + 6;
    int boxWidth = fontHeight + 20;
    /**
     * This centres a boxWidth-wide box on x = 160. For example, a font height of 12 gives boxWidth
     * 32 and centerX 144.
     */
    int centerX = 160 - (boxWidth >> 1);
    int rowY = 10 + fontHeight;
    int lineY = rowY + fontHeight;
    int boxHeight = 10 + fontHeight;
    int centerY = 120 - (boxHeight >> 1);
    int textY = fontHeight + 12;
    int textX = 40 - (charWidth >> 1) - 1;
    int gapX = charWidth + 5;
    int gapY = fontHeight + 5;
    int gaugeWidth = (fontHeight << 1) + 100;
    int rowHeight = 3 * fontHeight + 52;
    /**
     * This centres a rowHeight-tall block on y = 120. A font height of 12 gives rowHeight 88 and
     * startY 76.
     */
    int startY = 120 - (rowHeight >> 1);
    int margin = 6 + fontHeight;
    int bottomY = 155 - (margin * 2);
    int innerMargin = margin + 5;
    int innerRight = innerMargin + 5;
    int innerBottom = innerMargin + 11;
    int iconY = margin + 15;
    int bannerWidth = (fontHeight << 1) + 100;

    // 尺寸表 存放 short[]
    short[] levelWidths = {280, 260, 280};
    short[] levelHeights = {120, 140, 175};
    /**
     * buttonWidths and buttonHeights are read as parallel arrays of five entries each.
     */
    short[] buttonWidths = {60, 75, 60, 110, 110};
    short[] buttonHeights = {120, 140, 175, 120, 160};

	/**
	 * The method runs while the interface is being initialised, at speedFactor's declaration, and
	 * fontHeight is declared earlier, so it is already set.
	 */
	static int computeSpeedFactor() {
		return 2 * fontHeight;
	}

	int speedFactor = computeSpeedFactor();
    int speedY = speedFactor + 14;
    int hintY = fontHeight + 12;
    int trackWidth = fontHeight * 6;
    int trackY = fontHeight * 2 + 12;
    int bottomOffset = 240 - fontHeight;

    int[] indexes = {0, 1, 2, 3, 4, 5};
}
