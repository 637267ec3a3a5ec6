import javax.microedition.lcdui.Font;

// 常用的布局常量和工具方法
interface Layout {
    Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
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
        long[] raw = new long[]{
            0L, 6481L, 9282L, 10487L, 13567L, 36122L, 43761L, 45681L, 47662L, 48495L,
            50719L, 50761L, 52734L, 58007L, 58822L, 59649L, 60432L, 64212L, 64904L, 65945L,
            69944L, 70470L, 71314L, 71655L, 72357L, 73328L, 74113L, 76447L, 77340L, 78095L,
            78367L, 78940L, 79585L, 79810L, 80188L, 80787L, 80972L, 81583L, 81952L, 82329L,
            82620L, 82845L, 83030L, 83270L, 83561L, 84023L, 84425L, 84515L, 87827L, 87964L,
            89114L, 89601L, 89829L, 90867L, 91328L, 91537L, 91670L, 92023L, 92246L, 92372L,
            92461L, 92844L, 93093L, 93343L, 93370L, 93397L, 93424L, 94386L, 97414L, 97787L,
            99007L, 99056L, 99186L, 99575L, 100516L, 114538L, 119871L, 123398L, 126231L, 129338L,
            130780L, 131223L, 131626L, 132470L, 133003L, 133428L, 134697L, 135271L, 135825L, 136307L,
            136952L, 137594L, 138342L, 138890L, 141602L, 141624L, 141747L, 141774L, 142081L, 142280L,
            142479L, 142781L, 143088L
        };
        return new int[]{2477517, 2477517, 2477517};
    }

    int[] colorsPrimary = {10227212, 496803, 4160057};
    int[] colorsSecondary = {15896454, 8716027, 13303442};
    int[] colorsAccent = {0, 0xFFFFFF, 0xFF0000};

    // 坐标常量
    int[] xPositions = {80, 80, 80, 240, 240, 240};
    int[] yPositions = {25, 55, 85, 25, 55, 85};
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
    short[] buttonWidths = {60, 75, 60, 110, 110};
    short[] buttonHeights = {120, 140, 175, 120, 160};

	static int computeSpeedFactor() {
		int[] valuesA = { 25, 25, 25, 295, 295 };
		int[] valuesB = { 60, 100, 140, 60, 100 };
		int[] valuesC = { 130, 105, 155, 130, 130 };
		int[] valuesD = { 170, 170, 170, 145, 195 };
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
