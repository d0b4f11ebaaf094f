import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the game's menu screens through the shared graphics field. All
 * screens read the same selectedIndex and scrollOffset, so each must be in range for whichever
 * screen is drawn.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private Sammu game;
    private int[] flags = new int[91];
    private byte[][] tileMap = new byte[17][14];
    private short[][] bossData = new short[20][6];
    private short[][] animData = new short[48][7];

    short screenWidth;
    short screenHeight;

    private short centerX;
    private short shakeTimer;
    private short cameraX;
    private short cameraY2;
    private short mapWidth;
    private byte[] attrs;
    private short[] drawDepth = new short[50];
    private short[] attacks = new short[50];
    private short[] reserve = new short[50];

    private Image background;
    private Image backgroundImage;
    private Image frameImage;
    private Image shadowImage;
    private Image backgroundImage2;
    private Image buttonImage;
    private Image portraitImage;
    private Image[] bannerImages = new Image[2];
    private Image[] spriteImages = new Image[65];
    private Image bannerImage;

    private Image backBuffer;
    private Graphics graphics;

    Player player;
    private Unit[] monsters;
    private Unit[] enemies;

    private int frameCount;
    private int cityIndex;
    int gold;

    private short cursorSlot;
    private short comboCount2;
    private short gameMode;
    private short selectedIndex;

    private String[] displayStrings;
    private byte[] completions;
    private int scrollOffset;
    private int fontHeight;

    private String[] chapterNames;
    private String[] itemNames;
    private int[] itemPrices;
    private String[] itemNames2;
    private String[] hintLines;
    private String[] battleLabels;
    private int helpPage;
    private String[] descriptionLines;

    private void drawGeneralDetails() {
        String[] title = {"Shu", "Wei", "www.sample.example", "Other"};
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        // Reserves a frame bar of rowHeight + 10 at the top and the bottom. y centres the
        // remaining content area.
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;

        // Each stat is clamped to 1..50, so bonuses, boosts or penalties can never show zero, a
        // negative value or more than 50.
        int attack = player.attack + player.attackBonus + player.attackBoost;
        if (attack <= 0) {
            attack = 1;
        } else if (attack > 50) {
            attack = 50;
        }

        int defense = player.defense + player.defenseBonus;
        if (defense <= 0) {
            defense = 1;
        } else if (defense > 50) {
            defense = 50;
        }

        int physical = player.physique + player.physiqueBonus - player.physiquePenalty;
        if (physical <= 0) {
            physical = 1;
        } else if (physical > 50) {
            physical = 50;
        }

        int tech = player.strength + player.strengthBonus;
        if (tech <= 0) {
            tech = 1;
        } else if (tech > 50) {
            tech = 50;
        }

        drawScreenFrame(graphics, "Select generals", "Choice", null, "Return");
        // selectedIndex must be a valid index into completions.
        byte percent = completions[selectedIndex];
        boolean locked = player.available == 0;

        // Portrait and stats are shown only when the frame is tall enough
        int detailHeight = rowHeight * 3 + 20 + 50;
        boolean detailed = height > detailHeight;
        int rowY;
        if (detailed) {
            rowY = y + (height - detailHeight) / 2;
        } else {
            // The compact layout centres four rows, each rowHeight + 5 tall.
            rowY = y + (height - ((rowHeight + 5) * 4)) / 2;
        }

        // helpPage must be 0..3 to index title.
        drawMenuRow(graphics, 0, rowY, width, rowHeight, selectedIndex == 0, 0, null, true, true, title[helpPage]);
        rowY += rowHeight + 5;

        drawMenuRow(graphics, 0, rowY, width, rowHeight, false, 0, null, true, false, "Completion : " + percent + "%");
        rowY += rowHeight + 5;

        if (detailed) {
            graphics.setColor(0);
            // The black fill sits behind the portrait so transparent pixels show black. The
            // portrait is centred in the 50-pixel band that rowY += 50 + 5 later steps over.
            graphics.fillRect(0 + width / 2 - portraitImage.getWidth() / 2,
                    rowY + 25 - portraitImage.getHeight() / 2,
                    portraitImage.getWidth(), portraitImage.getHeight());
            graphics.drawImage(portraitImage, 0 + width / 2, rowY + 25, Graphics.VCENTER | Graphics.HCENTER);

            // When no general is available, a 20x20 black box with a crossed X covers the
            // portrait's bottom-right corner.
            if (locked) {
                graphics.setColor(0);
                graphics.fillRect(0 + width / 2 + portraitImage.getWidth() / 2 - 20,
                        rowY + 25 + portraitImage.getHeight() / 2 - 20,
                        20, 20);
                graphics.setColor(14095123);
                graphics.drawLine(0 + width / 2 + portraitImage.getWidth() / 2 - 20,
                        rowY + 25 + portraitImage.getHeight() / 2 - 20,
                        0 + width / 2 + portraitImage.getWidth() / 2,
                        rowY + 25 + portraitImage.getHeight() / 2 - 1);
                graphics.drawLine(0 + width / 2 + portraitImage.getWidth() / 2,
                        rowY + 25 + portraitImage.getHeight() / 2 - 20,
                        0 + width / 2 + portraitImage.getWidth() / 2 - 20,
                        rowY + 25 + portraitImage.getHeight() / 2 - 1);
            }

            graphics.setColor(16466441);
            // Anchor 40 is BOTTOM|RIGHT, so Attack ends left of centre and sits just above the
            // portrait's midline at rowY + 25.
            graphics.drawString("Attack: " + attack, 0 + width / 2 - 25 - 5, rowY + 25 - 2, 100 - 64 + 4);

            graphics.setColor(16511497);
            // Anchor 24 is TOP|RIGHT, which places Defense just below the midline. With Body and
            // Tech on the right, the four stats form a 2x2 grid around the portrait.
            graphics.drawString("Defense:\uff1a" + defense, 0 + width / 2 - 25 - 5, rowY + 25 + 2, 50 - 32 + 6);

            graphics.setColor(11471604);
            graphics.drawString("Body:\uff1a" + physical, 0 + width / 2 + 25 + 5, rowY + 25 - 2, Graphics.BOTTOM | Graphics.LEFT);

            graphics.setColor(606710);
            graphics.drawString("Tech:" + tech, 0 + width / 2 + 25 + 5, rowY + 25 + 2, Graphics.TOP | Graphics.LEFT);

            graphics.setColor(16511497);
            graphics.fillTriangle(0 + width / 2 - 25 - 2 - 5, rowY + 25, 0 + width / 2 - 25 - 2, rowY + 25 - 3, 0 + width / 2 - 25 - 2, rowY + 25 + 3);
            graphics.fillTriangle(0 + width / 2 + 25 + 2 + 5, rowY + 25, 0 + width / 2 + 25 + 2, rowY + 25 - 3, 0 + width / 2 + 25 + 2, rowY + 25 + 3);

            rowY += 50 + 5;
            drawMenuRow(graphics, 0, rowY, width, rowHeight, selectedIndex == 1, 0, null, true, true,
                    displayStrings[7] + " / " + player.level + "Level");
        } else {
            // In the compact layout the locked state is shown by drawing this row as disabled.
            drawMenuRow(graphics, 0, rowY, width, rowHeight, selectedIndex == 1, 0, null, !locked, true, displayStrings[7]);
            rowY += rowHeight + 5;
            drawMenuRow(graphics, 0, rowY, width, rowHeight, false, 0, null, true, false, "Grade: " + player.level);
        }
    }

    private void drawArticleMenu() {
        String[] labels = {"Play", "Camp", "Character information"};
        String title;
        // Character bands are 0-4 for Shu, 5-8 for Wei and 9-12 for Wu. Every other index uses the
        // generic title.
        if (player.characterIndex < 5) {
            title = "Shu -" + displayStrings[7] + "Articles";
        } else if (player.characterIndex >= 5 && player.characterIndex < 9) {
            title = "Wei -" + displayStrings[7] + "Articles";
        } else if (player.characterIndex >= 9 && player.characterIndex < 13) {
            title = "Wu -" + displayStrings[7] + "Articles";
        } else {
            title = "Other forces -" + displayStrings[7] + "Articles";
        }

        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, title, "Choice", null, "Return");
        drawList(graphics, 0, y, width, height, labels, selectedIndex);
    }

    final void drawCampMenu() {
        String[] labels = {"Screen house", "Arsenal", "Additional props", "All cases"};
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        // Camp uses a smaller margin of rowHeight + 4 per bar, so its list area is 12 pixels
        // taller than the others.
        int height = screenHeight - (rowHeight + 4) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, "Camp", "Choice", null, "Return");
        drawList(graphics, 0, y, width, height, labels, selectedIndex);
    }

    private void drawCharacterInfo() {
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, "Character information", null, null, "Return");
        int rowY = y + (height - ((rowHeight + 2) * 3 + 50)) / 2;
        drawMenuRow(graphics, 0, rowY,
                width, rowHeight, false, 0, null, true, false,
                displayStrings[7] + " / " + player.level + "Level");
        rowY += rowHeight + 2;
        drawMenuRow(graphics, 0, rowY, width, rowHeight, false, 0, null, true, false,
                "Number of kills:" + player.killCount);
        rowY += rowHeight + 2;

        graphics.setColor(16466441);
        String text;
        if (player.attackBonus > 0) {
            text = "Attack: " + player.attack + "  +" + player.attackBonus;
        } else {
            text = "Attack: " + player.attack;
        }
        // Anchor 40 (BOTTOM|RIGHT) and 24 (TOP|RIGHT) put these two stats left of centre, above
        // and below rowY + 25.
        graphics.drawString(text, 0 + width / 2 - 5, rowY + 25 - 2, 100 - 64 + 4);

        graphics.setColor(16511497);
        if (player.defenseBonus > 0) {
            text = "Defense:\uff1a " + player.defense + "  +" + player.defenseBonus;
        } else {
            text = "Defense:\uff1a " + player.defense;
        }
        graphics.drawString(text, 0 + width / 2 - 5, rowY + 25 + 2, 50 - 32 + 6);

        graphics.setColor(11471604);
        if (player.physiqueBonus > 0) {
            text = "Physical:\uff1a " + player.physique + "  +" + player.physiqueBonus;
        } else {
            text = "Physical:\uff1a " + player.physique;
        }
        graphics.drawString(text, 0 + width / 2 + 5, rowY + 25 - 2, Graphics.BOTTOM | Graphics.LEFT);

        graphics.setColor(606710);
        if (player.strengthBonus > 0) {
            text = "Strength:" + player.strength + "  +" + player.strengthBonus;
        } else {
            text = "Strength:" + player.strength;
        }
        graphics.drawString(text, 0 + width / 2 + 5, rowY + 25 + 2, Graphics.TOP | Graphics.LEFT);

        rowY += 50;
        int skillIndex;
        // Character 13, slot 0 uses skill 19 directly. Other skill ids come from tileMap, row
        // characterIndex, column 6 + selectedIndex. They are stored 1-based, so a stored 0 would
        // give index -1. tileMap is 17x14, so characterIndex must be below 17 and selectedIndex
        // below 8.
        if (player.characterIndex == 13 && selectedIndex == 0) {
            skillIndex = 19;
        } else {
            skillIndex = tileMap[player.characterIndex][6 + selectedIndex] - 1;
        }
        drawMenuRow(graphics, 0, rowY, width, rowHeight, true, 0, null, player.skillLevels[selectedIndex] > 0, true,
                skillNames[skillIndex] + " / " + player.skillLevels[selectedIndex] + "Level");
    }

    final void drawScreenHouseMenu() {
        String[] labels = {"Upgrade characters", "Upgrade skills", "Initialization character"};
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, "Screen house", "Choice", null, "Return");
        drawList(graphics, 0, y, width, height, labels, selectedIndex);
    }

    private void drawStrengthening() {
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 2) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, "Arsenal", "Strengthening", "Equipment", "Return");

        Image iconImage = null;
        try {
            iconImage = Image.createImage("/ui10.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        rowHeight = fontHeight + 4;
        int rowY = y;
        // Leaves room for the gold row and the icon strip (rowHeight + 2 each), two detail lines
        // and 6 pixels. With fontHeight 12 that removes 36 + 24 + 6 = 66 pixels.
        int listHeight = height - (((rowHeight + 2) << 1) + (fontHeight << 1) + 6);
        drawMenuRow(graphics, 0, rowY, width, rowHeight, false, 0, null, true, false,
                "Hold " + gold + "Gold");
        rowY += rowHeight;
        // Seven 19-pixel icons make a 133-pixel strip centred on screen. With width 176, startX is
        // 21.
        int startX = (width - 133) / 2;
        for (int i = 0; i < 7; i++) {
            if (comboCount2 == i) {
                // In ui10.png the first 133 pixels hold the highlighted icons and the next 133
                // hold the plain ones, so column i is offset by 133 when not selected.
                drawClipped(graphics, startX + i * 19, rowY + rowHeight / 2 - 8, iconImage, i * 19, 0, 19, 16);
            } else {
                drawClipped(graphics, startX + i * 19, rowY + rowHeight / 2 - 8, iconImage, 133 + i * 19, 0, 19, 16);
            }
        }

        graphics.setColor(16511497);
        // Five-pixel arrows sit just outside both ends of the strip, at its vertical centre.
        graphics.fillTriangle(startX - 2 - 5, rowY + rowHeight / 2, startX - 2, rowY + rowHeight / 2 - 3, startX - 2, rowY + rowHeight / 2 + 3);
        graphics.fillTriangle(startX + 133 + 2, rowY + rowHeight / 2 - 3, startX + 133 + 2, rowY + rowHeight / 2 + 3, startX + 133 + 2 + 5, rowY + rowHeight / 2);

        rowY += rowHeight;
        drawPriceList(graphics, 0, rowY, width, listHeight, itemNames2, hintLines, selectedIndex);

        rowY += listHeight + 2;
        // Clips to exactly two detail lines (fontHeight + 2 each) so long text cannot draw over
        // the list. The clip is reset to the full screen at the end.
        graphics.setClip(0, rowY, width, (fontHeight + 2) << 1);
        graphics.setColor(0);
        graphics.fillRect(0, rowY, width, (fontHeight + 2) << 1);

        // An attrs value of 0 hides the details. Values above 1 carry an upgrade bonus of value -
        // 1, so a stored 3 shows "+2". selectedIndex is relative to the visible window, hence the
        // added scrollOffset.
        if (attrs[scrollOffset + selectedIndex] > 0) {
            graphics.setColor(16777215);
            int lineY = rowY;
            if (attrs[scrollOffset + selectedIndex] > 1) {
                int bonus = attrs[scrollOffset + selectedIndex] - 1;
                // Anchor 17 is TOP|HCENTER.
                graphics.drawString("Attack:" + attacks[selectedIndex + scrollOffset] + " +" + bonus, 0 + width / 2, lineY, 20 - 3);
            } else {
                graphics.drawString("Attack:" + attacks[selectedIndex + scrollOffset], 0 + width / 2, lineY, 20 - 3);
            }
            graphics.drawString("Assembly rating: " + drawDepth[scrollOffset + selectedIndex], 0 + width / 2, lineY + (fontHeight + 2), 20 - 3);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawEquipment() {
        Image iconImage = null;
        try {
            iconImage = Image.createImage("/ui9.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 2) * 2;
        int y = (screenHeight - height) / 2;
        int listHeight = height - (20 + (fontHeight << 1) + 6);
        drawScreenFrame(graphics, "Additional props", "Equipment", null, "Return");
        int rowY = y;
        // Five slots at a 20-pixel pitch give a 100-pixel row. Each slot is a 16x16 fill with a
        // 15x15 outline, and drawRect's extra pixel makes the outline cover the full 16.
        int startX = (width - 100) / 2;
        graphics.setColor(92, 87, 239);
        for (int i = 0; i < 5; i++) {
            graphics.fillRect(startX + i * 20, rowY, 16, 16);
        }
        for (int i = 0; i < 5; i++) {
            if (comboCount2 == i) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0, 0, 0);
            }
            graphics.drawRect(startX + i * 20, rowY, 15, 15);

            // A negative entry marks an empty slot. Otherwise the item id times 14 selects that
            // icon's column in ui9.png, drawn inside the 1-pixel border.
            if (player.equippedItems[i] >= 0) {
                drawClipped(graphics, startX + i * 20 + 1, rowY + 1, iconImage, player.equippedItems[i] * 14, 0, 14, 14);
            }
        }
        graphics.setColor(16511497);
        // Arrow tips are centred at rowY + 8, the middle of the 16-pixel slots.
        graphics.fillTriangle(startX - 2 - 5, rowY + 20 - 12, startX - 2, rowY + 20 - 12 - 3, startX - 2, rowY + 20 - 12 + 3);
        graphics.fillTriangle(startX + 100 + 2, rowY + 20 - 12 - 3, startX + 100 + 2, rowY + 20 - 12 + 3, startX + 100 + 2 + 5, rowY + 20 - 12);
        rowY += 20;

        drawIconList(graphics, 0, rowY, width, listHeight, battleLabels, null, null, selectedIndex);

        // The full-screen clip is restored before the detail box is drawn under the list.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        rowY += listHeight;
        graphics.setColor(0);
        graphics.fillRect(0, rowY, width, (fontHeight + 2) << 1);
        // A negative owned entry leaves the detail box blank.
        if (player.ownedItems[scrollOffset + selectedIndex] >= 0) {
            graphics.setColor(16777215);
            int lineY = rowY;
            graphics.drawString(chapterNames[player.ownedItems[scrollOffset + selectedIndex]], 0 + width / 2, lineY, 20 - 3);
            // Item ids 0-17 are consumables and ids 18 and above are permanent.
            if (player.ownedItems[scrollOffset + selectedIndex] >= 0 && player.ownedItems[scrollOffset + selectedIndex] < 18) {
                graphics.drawString("Times of props", 0 + width / 2, lineY + (fontHeight + 2), 20 - 3);
            } else if (player.ownedItems[scrollOffset + selectedIndex] >= 18) {
                graphics.drawString("Permanent props", 0 + width / 2, lineY + (fontHeight + 2), 20 - 3);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawAllCases() {
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 2) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, "All cases", "Choice", null, "Return");

        Image iconImage = null;
        try {
            iconImage = Image.createImage("/ui9.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        rowHeight = fontHeight + 4;
        int rowY = y;
        int listHeight = height - (rowHeight + 2 + (fontHeight << 1) + 6);
        drawMenuRow(graphics, 0, rowY, width, rowHeight, false, 0, null, true, false,
                "Hold " + gold + "Gold");
        rowY += rowHeight + 2;
        drawIconList(graphics, 0, rowY, width, listHeight, itemNames, iconImage, itemPrices, selectedIndex);

        rowY += listHeight + 2;
        graphics.setClip(0, rowY, width, (fontHeight + 2) << 1);
        graphics.setColor(0);
        graphics.fillRect(0, rowY, width, (fontHeight + 2) << 1);

        graphics.setColor(16777215);
        // chapterNames is indexed by the absolute list position, so its order must match
        // itemNames.
        graphics.drawString(chapterNames[scrollOffset + selectedIndex], 0 + width / 2, rowY, 20 - 3);
        graphics.drawString("Times of props", 0 + width / 2, rowY + (fontHeight + 2), 20 - 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawFightChoice() {
        String title = "Choose to fight";
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawScreenFrame(graphics, title, "Choice", null, "Return");

        int rowY = y;
        int listHeight = height - rowHeight;
        // The header row is highlighted only in game mode 1.
        drawMenuRow(graphics, 0, rowY, width, rowHeight, false, 0, null, true,
                gameMode == 1,
                "Choose to fight - the first" + cursorSlot + " \u6218");
        rowY += rowHeight;

        drawRequirementList(graphics, 0, rowY, width, listHeight, descriptionLines, selectedIndex, attrs, player.battleFlags, cursorSlot, gameMode);
    }

    private void drawOptionsMenu() {
        int x = (screenWidth - 100) / 2;
        int y = (screenHeight - 80) / 2;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0 + x, y, 100, 80);
        graphics.setColor(217, 190, 83);
        // Outline inset by one pixel inside the black box. The filled band above it is the
        // 18-pixel title strip.
        graphics.drawRect(0 + x + 1, y + 1, 100 - 3, 80 - 3);
        graphics.fillRect(0 + x + 1, y + 1, 100 - 2, 20 - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString("Options Duokou \u3086 Ma Ying Miao Wen Jian oar", centerX, y + 3, 17);
        graphics.setColor(255, 73, 0);
        // The highlight bar starts below the 20-pixel title and moves 20 pixels per option. Three
        // options fill the 80-pixel box, so selectedIndex must be 0..2.
        graphics.fillRect(0 + x + 2, y + 20 + selectedIndex * 20, 100 - 4, 20 - 2);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Wen Jian Xiemafengduo", centerX, y + 23, 17);
        graphics.drawString("Lanfanduokou \u3086 Miao", centerX, y + 43, 17);
        graphics.drawString("Wen Jian Xiemafengduo", centerX, y + 63, 17);
    }
}
