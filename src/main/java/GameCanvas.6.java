import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Part of the game canvas class: menu and list drawing helpers, the screen openers that set the state,
// the save record handling and the upgrade screen.
public final class GameCanvas extends FullCanvas implements Runnable {
    private int[]    intTable      = new int[91];
    /**
     * There is one row per character index 0-16. Column 0 holds the class code and columns 6-9
     * hold the skill ids.
     */
    private byte[][] characterData = new byte[17][14];
    private short[][] shortTable52 = new short[52][7];
    private short[][] shortTable23 = new short[23][7];
    private short[][] shortTable88 = new short[88][7];
    private short[][] shortTable48 = new short[48][7];
    private short[][] shortTable476 = new short[476][3];
    private byte[][] byteTable9    = new byte[9][3];
    short   screenWidth;
    short   screenHeight;
    private short   centerX;
    private short   centerY;
    private short   layoutX;
    private short   layoutY;
    private short   layoutWidth;
    private short   layoutHeight;
    private short   state;
    private short   previousState;
    private short   subState;
    private boolean menuOpened;
    private short   counter;
    private byte[]  unlockedItems;
    private short[] itemLevels = new short[50];
    private Image   bufferImage;
    private Image   backgroundImage;
    private Image   overlayImage;
    private Graphics GRAPHICS;
    Player player;
    int  gold;
    private short   characterClass;
    private short   selectedColumn;
    private short   selectedIndex;
    private short   itemCount;
    private Font    Font;
    private byte    Stage;
    private Dialog  Dialog;
    private int     visibleRows;
    private int     scrollOffset;
    private int     fontHeight;
    private String  dialogText;
    private String[] messages;
    private Image[]  logoImages;
    private long     logoTime;
    private int      logoIndex;
    private final String[] mainMenuItems;
    private final String[] aboutMenuItems;
    private final String[] purchaseMenuItems;
    private int characterGroup;

    /**
     * Record 3 of the "sammu" store holds the save, and the store is created if absent. On a store
     * error, progress is saved and a freshly built save is returned. The store is closed on every
     * path.
     */
    private byte[] loadSaveData() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("sammu", true);
            byte[] recordData = recordStore.getRecord(3);
            return recordData;
        } catch(RecordStoreException recordStoreexception) {
            recordStoreexception.printStackTrace();
            this.saveProgress();
            return buildSaveData();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch(RecordStoreException recordStoreexception2) { }
        }
    }

    /**
     * Record 3 is overwritten with 512 zero bytes.
     */
    private static void clearSaveData() {
        RecordStore recordstore = null;

        byte[] save = new byte[512];
        try {
            recordstore = RecordStore.openRecordStore("sammu", true);
            for (int i = 0; i < 512; i++) {
                save[i] = 0x00;
            }
            // setRecord needs record 3 to exist already. Any store error is swallowed and leaves
            // the record as it was.
            recordstore.setRecord(3, save, 0, 512);
        } catch(RecordStoreException recordstoreexception) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch(RecordStoreException recordstoreexception2) { }
        }
    }

    private void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected, int align, String rightText, boolean enabled, boolean arrows, String text) {
        // The bar starts 2 pixels below y and the text starts 2 pixels below that.
        y += 2;
        drawBar(graphics, x, y, width, height, selected);
        int textY = y + 2;
        if (text != null) {
            // Align 0 centers the text at the top (anchor 17). Align 1 draws it left at x + 18
            // (anchor 20), with rightText right-aligned 2 pixels from the edge (anchor 24). Any
            // other align draws no text.
            switch(align) {
            case 0:
                if (enabled) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(133, 133, 133);
                }

                graphics.drawString(text, x + width / 2, textY, 17);
                break;
            case 1:
                if (enabled) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(133, 133, 133);
                }

                graphics.drawString(text, x + 18, textY, 20);
                if (rightText != null) {
                    graphics.drawString(rightText, x + width - 2, textY, 24);
                }
            }
        }

        if (arrows) {
            graphics.setColor(16511497);
            // The arrows are outward-pointing triangles, 5 pixels wide and 6 pixels tall, each
            // inset 5 pixels from its side.
            graphics.fillTriangle(x + 5, y + height / 2, x + 5 + 5, y + height / 2 - 3, x + 5 + 5, y + height / 2 + 3);
            graphics.fillTriangle(x + width - 5, y + height / 2, x + width - 5 - 5, y + height / 2 - 3, x + width - 5 - 5, y + height / 2 + 3);
        }

    }

    /**
     * Two-pixel lines form the top and bottom edges. The fill covers the height - 3 rows between
     * them, so the bar spans height + 1 pixels.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        graphics.setColor(12358438);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        if (selected) {
            graphics.setColor(16730368);
        } else {
            graphics.setColor(0);
        }

        graphics.fillRect(x, y + 2, width, height - 3);
    }

    private void drawFrame(Graphics graphics, String title, String leftKey, String centerKey, String rightKey) {
        graphics.setColor(8025764);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawButton(graphics, 0, 0, this.screenWidth, this.fontHeight + 4, false, 0, (String)null, true, false, title);
        // The bottom bar ends 2 pixels above the screen edge. The soft-key labels sit on a
        // baseline 4 pixels above the edge, anchored left, center and right (36, 33, 40).
        drawBar(graphics, 0, this.screenHeight - this.fontHeight - 6, this.screenWidth, this.fontHeight + 4, false);
        graphics.setColor(16777215);
        if (leftKey != null) {
            graphics.drawString(leftKey, 2, this.screenHeight - 4, 36);
        }

        if (centerKey != null) {
            graphics.drawString(centerKey, this.screenWidth / 2, this.screenHeight - 4, 33);
        }

        if (rightKey != null) {
            graphics.drawString(rightKey, this.screenWidth - 2, this.screenHeight - 4, 40);
        }

    }

    private void drawTextBox(Graphics graphics, int x, int y, int width, int height, int line, String text) {
        // The wrapped text is cached and rebuilt only when the text changes. dialogText must be
        // non-null before the first call, because equals is called on it.
        if (!this.dialogText.equals(text)) {
            this.Dialog = null;
            this.dialogText = text;
        }

        if (this.Dialog == null) {
            // The box keeps 2 pixels at each side and 8 pixels above and below for the scroll
            // arrows.
            this.Dialog = new Dialog(this.Font, this.dialogText, width - 4, height - 16);
        }

        this.Dialog.draw(graphics, line, x + 2, y + 8, 17);
        if (!this.Dialog.isAtTop()) {
            graphics.setColor(16511497);
            graphics.fillTriangle(x + width / 2, y, x + width / 2 - 3, y + 5, x + width / 2 + 3, y + 5);
        }

        if (!this.Dialog.isAtBottom()) {
            graphics.setColor(16511497);
            graphics.fillTriangle(x + width / 2, y + height, x + width / 2 - 3, y + height - 5, x + width / 2 + 3, y + height - 5);
        }

    }

    private void drawLockedList(Graphics graphics, int x, int y, int width, int height, String[] items, int selected, byte[] unlocked, int group, int page, int mode) {
        int rowHeight = this.fontHeight + 4;
        byte scrollable;
        int rows;
        // As many rows as fit are shown, with 16 pixels reserved for the arrows and each row
        // taking rowHeight + 2. For example, fontHeight 12 gives a 16-pixel row and an 18-pixel
        // slot, and a height of 200 gives 184 / 18 = 10 rows.
        if (items.length > (height - 16) / (rowHeight + 2)) {
            scrollable = 1;
            rows = (height - 16) / (rowHeight + 2);
        } else {
            scrollable = 0;
            rows = items.length;
        }

        // The row count is kept so the list can be scrolled. selected is a row within the visible
        // window, and the item shown on a row is scrollOffset + row, so scrollOffset + rows must
        // not exceed items.length.
        this.visibleRows = rows;
        // The rows are centered vertically. With the numbers above, 200 - 180 = 20, giving a top
        // margin of 10.
        int top = y + (height - rows * (rowHeight + 2)) / 2;

        for(int row = 0; row < rows; ++row) {
            // Locked flags are laid out as 7 pages of 3 entries per group, and page counts from 1.
            // For example, group 1, page 2, row 0 reads unlocked[21 + 3 + 0] = unlocked[24]. The
            // row index used here is not offset by scrollOffset.
            if (mode == 1 && unlocked[group * 7 * 3 + (page - 1) * 3 + row] == 0) {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, (String)null, true, false, "? ? ? ?");
            } else {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, (String)null, true, false, items[this.scrollOffset + row]);
            }
        }

        if (scrollable != 0) {
            if (this.scrollOffset > 0) {
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y, width / 2 - 3, y + 5, width / 2 + 3, y + 5);
            }

            if (this.scrollOffset < items.length - rows) {
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y + height, width / 2 - 3, y + height - 5, width / 2 + 3, y + height - 5);
            }
        }

    }

    private void drawList(Graphics graphics, int x, int y, int width, int height, String[] items, int selected) {
        int rowHeight = this.fontHeight + 4;
        byte scrollable;
        int rows;
        if (items.length > (height - 16) / (rowHeight + 2)) {
            scrollable = 1;
            rows = (height - 16) / (rowHeight + 2);
        } else {
            scrollable = 0;
            rows = items.length;
        }

        this.visibleRows = rows;
        int top = y + (height - rows * (rowHeight + 2)) / 2;

        for(int row = 0; row < rows; ++row) {
            // On state 5 with a Stage above 0, the entries at absolute positions 2 and 3 are drawn
            // greyed.
            if (this.state != 5 || this.Stage <= 0 || this.scrollOffset + row != 2 && this.scrollOffset + row != 3) {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, (String)null, true, false, items[this.scrollOffset + row]);
            } else {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, (String)null, false, false, items[this.scrollOffset + row]);
            }
        }

        if (scrollable != 0) {
            if (this.scrollOffset > 0) {
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y, width / 2 - 3, y + 5, width / 2 + 3, y + 5);
            }

            if (this.scrollOffset < items.length - rows) {
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y + height, width / 2 - 3, y + height - 5, width / 2 + 3, y + height - 5);
            }
        }

    }

    private void drawEquipList(Graphics graphics, int x, int y, int width, int height, String[] items, String[] prices, int selected) {
        int rowHeight = this.fontHeight + 4;
        byte scrollable;
        int rows;
        if (items.length > (height - 16) / (rowHeight + 2)) {
            scrollable = 1;
            rows = (height - 16) / (rowHeight + 2);
        } else {
            scrollable = 0;
            rows = items.length;
        }

        this.visibleRows = rows;
        int top = y + (height - rows * (rowHeight + 2)) / 2;

        for(int row = 0; row < rows; ++row) {
            // Items that are not unlocked show only placeholder text, greyed, with an empty price.
            if (this.unlockedItems[this.scrollOffset + row] == 0) {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, "", false, false, "? ? ? ?");
            } else {
                String suffix = "";
                // Weapon ids below 100 match on id % 20 and ids from 100 on match on id % 10. For
                // example, 43 marks entry 3 and 105 marks entry 5. The mark also needs the
                // player's class to equal the class being browsed.
                if ((this.player.weaponId < 100 && this.player.weaponId % 20 == this.scrollOffset + row || this.player.weaponId >= 100 && this.player.weaponId % 10 == this.scrollOffset + row) && this.player.classId == this.characterClass) {
                    suffix = "(Already equipped)";
                }

                // An entry is drawn enabled only for the browsing class and only when its required
                // level is no higher than the player's level.
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, prices[this.scrollOffset + row], this.player.classId == this.characterClass && this.itemLevels[this.scrollOffset + row] <= this.player.level, false, items[this.scrollOffset + row] + suffix);
            }
        }

        if (scrollable != 0) {
            if (this.scrollOffset > 0) {
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y, width / 2 - 3, y + 5, width / 2 + 3, y + 5);
            }

            if (this.scrollOffset < items.length - rows) {
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y + height, width / 2 - 3, y + height - 5, width / 2 + 3, y + height - 5);
            }
        }

    }

    private void drawIconList(Graphics graphics, int x, int y, int width, int height, String[] items, Image icons, int[] prices, int selected) {
        int rowHeight = this.fontHeight + 4;
        byte scrollable;
        int rows;
        if (items.length > (height - 16) / (rowHeight + 2)) {
            scrollable = 1;
            rows = (height - 16) / (rowHeight + 2);
        } else {
            scrollable = 0;
            rows = items.length;
        }

        this.visibleRows = rows;
        int top = y + (height - rows * (rowHeight + 2)) / 2;

        for(int row = 0; row < rows; ++row) {
            // Each row is clipped to its own bar. The clip is left set after the method returns,
            // so later drawing must set its own clip.
            graphics.setClip(0, top + row * (rowHeight + 2), width, rowHeight);
            if (prices == null) {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, (String)null, true, false, items[this.scrollOffset + row]);
            } else {
                // The price is followed directly by "Gold" with no space.
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, prices[this.scrollOffset + row] + "Gold", true, false, items[this.scrollOffset + row]);
            }

            try {
                if (icons != null) {
                    // icons are 14 pixels wide, laid out side by side in one strip
                    graphics.setClip(2, top + (rowHeight + 2 - 14) / 2 + row * (rowHeight + 2), 14, 14);
                    // The icon strip is shifted left so only the entry's own 14-pixel cell falls
                    // inside the clip. For example, entry 3 is drawn at x = 2 - 42 = -40, which
                    // shows strip pixels 42-55. The icon is centered in the slot by (rowHeight + 2
                    // - 14) / 2.
                    graphics.drawImage(icons, 2 - (this.scrollOffset + row) * 14, top + (rowHeight + 2 - 14) / 2 + row * (rowHeight + 2), 20);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        if (scrollable != 0) {
            if (this.scrollOffset > 0) {
                graphics.setClip(0 + width / 2 - 3, y, 6, 6);
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y, width / 2 - 3, y + 5, width / 2 + 3, y + 5);
            }

            if (this.scrollOffset < items.length - rows) {
                graphics.setClip(0 + width / 2 - 3, y + height - 5, 6, 6);
                graphics.setColor(16511497);
                graphics.fillTriangle(width / 2, y + height, width / 2 - 3, y + height - 5, width / 2 + 3, y + height - 5);
            }
        }

    }

    private void applyEquipmentBonuses() {
        byte[] bonuses = new byte[]{1, 1, 1, 1, 2, 3, 5, 10, 20, 5, 10, 20, 2, 5, 10, 2, 5, 10, 10};
        this.player.attackBonus = 0;
        this.player.defenseBonus = 0;
        this.player.speedBonus = 0;
        this.player.magicBonus = 0;
        this.player.item21Active = 0;
        this.player.item2Active = 0;
        this.player.healthBonus = 0;
        this.player.item0Active = 0;
        this.player.item22Active = 0;
        this.player.item1Active = 0;
        this.player.item20Active = 0;
        this.player.item19Active = 0;
        if (this.player.boostCount > 0) {
            // The boost amount is set before the loop so that health items add on top of it rather
            // than replace it.
            this.player.healthBonus = (byte)(this.player.boostLevel + 5);
        }

        // The scan stops at the first negative slot, so equipped ids must be packed at the front,
        // with -1 ending the list.
        for(int slot = 0; slot < 5 && this.player.equippedItems[slot] >= 0; ++slot) {
            if (this.player.equippedItems[slot] == 0) {
                this.player.item0Active = 1;
            } else if (this.player.equippedItems[slot] == 1) {
                this.player.item1Active = 1;
            } else if (this.player.equippedItems[slot] == 2) {
                this.player.item2Active = 1;
            } else if (this.player.equippedItems[slot] >= 3 && this.player.equippedItems[slot] <= 5) {
                this.player.healthBonus += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 6 && this.player.equippedItems[slot] <= 8) {
                this.player.attackBonus += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 9 && this.player.equippedItems[slot] <= 11) {
                this.player.defenseBonus += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 12 && this.player.equippedItems[slot] <= 14) {
                this.player.speedBonus += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 15 && this.player.equippedItems[slot] <= 17) {
                this.player.magicBonus += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] == 18) {
                // Item 18 adds 10 to each of the four stats directly and does not read the table.
                this.player.attackBonus += 10;
                this.player.defenseBonus += 10;
                this.player.speedBonus += 10;
                this.player.magicBonus += 10;
            } else if (this.player.equippedItems[slot] == 19) {
                this.player.item19Active = 1;
            } else if (this.player.equippedItems[slot] == 20) {
                this.player.item20Active = 1;
            } else if (this.player.equippedItems[slot] == 21) {
                this.player.item21Active = 1;
            } else if (this.player.equippedItems[slot] == 22) {
                this.player.item22Active = 1;
            }
        }

    }

    private boolean isInBackpack(int item) {
        // Only the first backpackCount entries are searched.
        for(int i = 0; i < this.player.backpackCount; ++i) {
            if (this.player.backpackItems[i] == item) {
                return true;
            }
        }

        return false;
    }

    private boolean isEquipped(int item) {
        for(int i = 0; i < 5; ++i) {
            if (this.player.equippedItems[i] == item) {
                return true;
            }
        }

        return false;
    }

    private void cleanBackpack() {
        // Kept items go into a 23-entry buffer, so the backpack must hold no more than 23 entries.
        byte[] kept = new byte[23];
        byte count = 0;

        for(int i = 0; i < this.player.backpackItems.length; ++i) {
            if (this.player.backpackItems[i] >= 0) {
                // An item with an id below 18 that is also equipped is dropped from the backpack
                // and its slot is cleared. Ids of 18 and above stay even while equipped. Only the
                // first matching slot is cleared, so with two copies in the backpack and one
                // equipped, the second copy is kept.
                if (this.player.backpackItems[i] < 0 || this.player.backpackItems[i] >= 18 || !this.isEquipped(this.player.backpackItems[i])) {
                    kept[count] = this.player.backpackItems[i];
                    ++count;
                } else if (this.player.equippedItems[0] == this.player.backpackItems[i]) {
                    this.player.equippedItems[0] = -1;
                } else if (this.player.equippedItems[1] == this.player.backpackItems[i]) {
                    this.player.equippedItems[1] = -1;
                } else if (this.player.equippedItems[2] == this.player.backpackItems[i]) {
                    this.player.equippedItems[2] = -1;
                } else if (this.player.equippedItems[3] == this.player.backpackItems[i]) {
                    this.player.equippedItems[3] = -1;
                } else if (this.player.equippedItems[4] == this.player.backpackItems[i]) {
                    this.player.equippedItems[4] = -1;
                }
            }
        }

        for(int i = 0; i < count; ++i) {
            this.player.backpackItems[i] = kept[i];
        }

        for(int i = count; i < this.player.backpackItems.length; ++i) {
            this.player.backpackItems[i] = -1;
        }

        this.player.backpackCount = count;
    }

    private void drawLogo() {
        // The images load once. The timer starts after loading, so load time does not count toward
        // the display time.
        if (this.logoImages == null) {
            try {
                this.logoImages = new Image[2];
                this.logoImages[0] = Image.createImage("/logo0.png");
                this.logoImages[1] = Image.createImage("/logo1.png");
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            this.logoTime = System.currentTimeMillis();
        }

        try {
            this.GRAPHICS.setColor(16777215);
            this.GRAPHICS.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // If an image failed to load, the exception is caught and the screen stays blank white
            // until the timer moves on. Anchor 1 | 2 centers the image on both axes.
            this.GRAPHICS.drawImage(this.logoImages[this.logoIndex], this.centerX, this.centerY, 1 | 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // each logo stays three seconds, then the game moves on to state 0
        if (System.currentTimeMillis() - this.logoTime > 3000L) {
            ++this.logoIndex;
            this.logoTime = System.currentTimeMillis();
            if (this.logoIndex == 2) {
                this.selectedColumn = 0;
                this.state = 0;
            }
        }

    }

    final void drawAboutMenu() {
        int rowHeight = this.fontHeight + 4;
        int width = this.screenWidth;
        // The list leaves rowHeight + 10 above and below it for the title and soft-key bars. For
        // example, a 208-pixel screen with fontHeight 12 gives height 156 and top 26.
        int height = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - height) / 2;
        this.drawFrame(this.GRAPHICS, "www.gamestudio.example", "Choice", (String)null, "Return");
        this.drawList(this.GRAPHICS, 0, top, width, height, this.aboutMenuItems, this.selectedIndex);
    }

    final void drawPurchaseMenu() {
        int rowHeight = this.fontHeight + 4;
        int width = this.screenWidth;
        int height = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - height) / 2;
        this.drawFrame(this.GRAPHICS, "Purchase money", "Choice", (String)null, "Return");
        this.drawList(this.GRAPHICS, 0, top, width, height, this.purchaseMenuItems, this.selectedIndex);
    }

    private void initMainMenu() {
        this.Stage = 0;
        this.characterClass = 1;
        this.selectedIndex = 0;
        this.menuOpened = true;
        this.scrollOffset = 0;
        this.itemCount = (short)this.mainMenuItems.length;
        this.state = 1;
    }

    private void openSubMenu() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.itemCount = 5;
        // The current state is stored so the help screen can return to it.
        this.previousState = this.state;
        this.state = 22;
        this.drawHelp();
    }

    private void openShopMenu() {
        this.state = 2;
        this.selectedIndex = 0;
        // selectedColumn starts at the screen width here, whereas leaving the logo sets it to 0.
        this.selectedColumn = this.screenWidth;
        this.scrollOffset = 0;
        this.itemCount = 5;
        this.drawModeMenu();
    }

    /**
     * The groups start at character rows 0, 5, 9 and 13. Group 0 holds five entries, groups 1 and
     * 2 hold four each, and group 3 runs to the last of the 17 rows. For example, group 2 with
     * column 1 gives index 10.
     */
    private void selectCharacterData() {
        if (this.characterGroup == 0) {
            this.player.characterIndex = this.selectedColumn;
        } else if (this.characterGroup == 1) {
            this.player.characterIndex = 5 + this.selectedColumn;
        } else if (this.characterGroup == 2) {
            this.player.characterIndex = 9 + this.selectedColumn;
        } else {
            this.player.characterIndex = 13 + this.selectedColumn;
        }

        this.player.selectedSlot = (byte)this.selectedIndex;
        // The class is the first byte divided by 20, for example 45 gives class 2. Code 110 is
        // special-cased to class 6, because plain division would give 5.
        if (this.characterData[this.player.characterIndex][0] == 110) {
            this.characterClass = 6;
        } else {
            this.characterClass = (short)(this.characterData[this.player.characterIndex][0] / 20);
        }

    }

    private void openCharacterMenu() {
        this.selectedIndex = 0;
        this.characterGroup = 0;
        this.scrollOffset = 0;
        this.state = 3;
        // The character index and class are filled in before the load and redraw that follow.
        this.selectCharacterData();
        this.loadGame(true, false, false, true);
        this.loadBackground();
        this.drawGeneralDetails();
    }

    private void openEquipMenu() {
        this.characterGroup = 0;
        this.itemCount = 3;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.state = 4;
        this.loadStageText(this.player.weaponId, true);
        this.drawArticleMenu();
    }

    private void openItemMenu() {
        this.characterGroup = 0;
        this.itemCount = 4;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.state = 5;
        this.selectedColumn = this.screenWidth;
        this.drawCampMenu();
    }

    private void openUpgradeMenu() {
        this.scrollOffset = 0;
        this.itemCount = 4;
        this.selectedIndex = 0;
        this.state = 101;
        this.drawUpgradeMenu();
    }

    private void drawUpgradeMenu() {
        int rowHeight = this.fontHeight + 4;
        int width = this.screenWidth;
        int height = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - height) / 2;
        this.drawFrame(this.GRAPHICS, "Skills upgrading", "Upgrade", (String)null, "Return");
        this.drawButton(this.GRAPHICS, 0, top, width, rowHeight, false, 0, (String)null, true, false, "Hold " + this.gold + "Gold");
        String[] lines = new String[4];
        byte line = 0;
        // Skill ids in character columns 6-9 count from 1, hence the -1. Character 13 takes skill
        // 19 for its first line regardless of its table entry.
        lines[line++] = skillNames[this.player.characterIndex == 13 ? 19 : this.characterData[this.player.characterIndex][6] - 1] + " (" + this.player.skillLevels[0] + "Level)";
        lines[line++] = skillNames[this.characterData[this.player.characterIndex][7] - 1] + " (" + this.player.skillLevels[1] + "Level)";
        lines[line++] = skillNames[this.characterData[this.player.characterIndex][8] - 1] + " (" + this.player.skillLevels[2] + "Level)";
        lines[line++] = skillNames[this.characterData[this.player.characterIndex][9] - 1] + " (" + this.player.skillLevels[3] + "Level)";
        // The list starts below the gold line and is shortened by one row slot. Its four lines
        // match itemCount 4 set by openUpgradeMenu.
        this.drawList(this.GRAPHICS, 0, top + rowHeight, width, height - (rowHeight + 2), lines, this.selectedIndex);
    }
}
