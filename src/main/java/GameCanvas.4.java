import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose key handling is a state machine keyed on screenState. Each state
 * handles its own keys and usually redraws its screen before returning. boxY holds the state to go
 * back to for screens reachable from more than one place.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private Sammu game;
    /**
     * The tables from flags through attributes are filled from /sm.dat in state 0. Their sizes fix
     * the byte layout of that file.
     */
    private int[] flags = new int[91];
    private int[] angleBounds = new int[91];
    private byte[][] tileMap = new byte[17][14];
    private short[][] enemyTable = new short[52][7];
    private short[][] bossData = new short[20][6];
    private short[][] battlerTable = new short[67][7];
    private short[][] bossTable = new short[23][7];
    private short[][] equipTable = new short[88][7];
    private short[][] animData = new short[48][7];
    private short[][] dropData = new short[476][3];
    private byte[][] attributes = new byte[9][3];
    short screenWidth;
    short screenHeight;
    private short centerX;
    private short shakeTimer;
    private short cameraX;
    private short cameraY2;
    private short mapWidth2;
    private short hitTimer;
    private short screenState;
    /**
     * boxY is the state to return to from screens reachable from more than one place. Values 1, 2,
     * 4, 11 and 24 are tested.
     */
    private short boxY;
    private short selectedIndex2;
    private short flashTimer;
    private short clipY2;
    private short clipW;
    private short actionCount;
    private short clipState;
    private boolean paused;
    private boolean atStation;
    private boolean active;
    private short mapCols;
    private short mapRows;
    private short mapWidth;
    private short mapHeight;
    private byte[] mapData;
    private byte[] attrs;
    /**
     * These three arrays are indexed by item id (attacks also at id + 20), hence 50 entries each.
     */
    private short[] drawDepth = new short[50];
    private short[] attacks = new short[50];
    private short[] slotValues = new short[50];
    private Image backgroundImage;
    private Image frameImage;
    private Image shadowImage;
    private Image bgImage;
    private Image backgroundImage2;
    private Image buttonImage;
    private Image portraitImage;
    private Image[] bannerImages = new Image[2];
    private Image[] spriteImages = new Image[65];
    private Image bannerImage;
    private Image backBuffer;
    private Graphics graphics;
    Player player;
    private Unit activeUnit;
    private Unit[] monsters;
    private Unit[] enemies;
    private Effect[] effects;
    private int frameCount;
    private int cameraY;
    private int cityIndex;
    private int comboCount;
    int gold;
    private int bonus;
    private byte difficulty;
    private byte comboStep;
    private short attackCooldown;
    private short agility;
    private short activeIndex;
    private short cursorSlot;
    private short comboCount2;
    private short animationStep;
    private short playerLevel;
    private short gameMode;
    private short messageTimer;
    private short selectedIndex;
    private short lastEvent;
    private short itemCount;
    private short loadedHeroType;
    private String currentText;
    private String[] messageLines;
    private String[] displayStrings;
    /**
     * config holds the 9-byte record of the current stage. State 17 rewrites bytes 0, 1, 5, 6 and
     * 7 from the section number.
     */
    private byte[] config;
    /**
     * State 99 reads bestScore as the message shown, bestTime as the kind of box, and
     * selectedIndex2 as the pending action.
     */
    private short bestScore;
    private short bestTime;
    private int lastKey;
    private int recordFlags;
    private int lastRoll;
    private byte alertLevel;
    private byte flagA;
    private byte confirmFlag;
    private boolean introPlayed;
    private int bonusScore;
    private Dialog dialog;
    private int visibleRows;
    private int scrollOffset;
    private boolean infoOpen;
    private String captionText;
    private String[] itemNames;
    private int[] itemPrices;
    private String[] hintLines;
    private long lastTickMillis;
    private int frameTick;
    private Image[] imgBosses;
    private final String[] choiceItems;
    private final String[] helpPages;
    private String[] battleLabels;
    private int helpPage;

    /**
     * Keys arrive as Nokia FullCanvas codes: -1, -2, -3 and -4 are the up, down, left and right
     * arrows, -5 is the select key, -6 the left soft key and -7 the right soft key. Positive codes
     * are keypad characters, such as 48 for '0', 53 for '5' and 42 for '*'. While
     * CheatMidlet.cheatActive is set, every key goes to the midlet and no state below sees it.
     */
    public final void keyPressed(int key) {
        if (CheatMidlet.cheatActive) {
            CheatMidlet cheatGame = (CheatMidlet) game;
            cheatGame.handleKey(key);
            return;
        }
        // The info overlay takes every key. Only -6 closes it, and any key repaints the whole
        // screen.
        if (this.infoOpen) {
            if (key == -6) {
                this.infoOpen = false;
            }
            ((Canvas) this).repaint(0, 0, this.screenWidth, this.screenHeight);
            return;
        }
        // Keypad '2' and '8' are rewritten as up and down before the state switch, so every list
        // below also scrolls with the number keys.
        if (key == 50) {
            key = -1;
        }
        if (key == 56) {
            key = -2;
        }
        switch (this.screenState) {
            case 0: {
                // Input is ignored until animationStep passes 30. The first key after that loads
                // the data tables and opens the main menu.
                if (this.animationStep > 30) {
                    GameCanvas self = this;
                    try {
                        // game tables are stored back to back in /sm.dat
                        byte[] buf = new byte[512];
                        InputStream is = ((Object) self).getClass().getResourceAsStream("/sm.dat");
                        // The tables are read in a fixed order and size: 364 + 364 + 238 + 52×14 +
                        // 20×12 + 67×14 + 23×14 + 88×14 + 48×14 + 476×6 + 27 = 7981 bytes. The
                        // stage records read in state 12 start at that same offset. Adding,
                        // removing or resizing any table here means the 7981 used there must
                        // change too. The 512-byte buffer only has to hold the largest single
                        // read, which is 364 bytes.
                        is.read(buf, 0, 364);
                        for (int i = 0; i < 91; i++) {
                            // readInt takes four bytes per entry, so entry i starts at i << 2
                            // (entry 3 starts at byte 12).
                            self.flags[i] = readInt(buf, i << 2);
                        }
                        is.read(buf, 0, 364);
                        for (int i = 0; i < 91; i++) {
                            self.angleBounds[i] = readInt(buf, i << 2);
                        }
                        is.read(buf, 0, 238);
                        for (int r = 0; r < 17; r++) {
                            for (int c = 0; c < 14; c++) {
                                self.tileMap[r][c] = buf[r * 14 + c];
                            }
                        }
                        for (int i = 0; i < 52; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                // Each row is a separate read of 7 shorts, or 14 bytes. Column j
                                // starts at j << 1.
                                self.enemyTable[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 20; i++) {
                            is.read(buf, 0, 12);
                            for (int j = 0; j < 6; j++) {
                                self.bossData[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 67; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                self.battlerTable[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 23; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                self.bossTable[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 88; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                self.equipTable[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 48; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                self.animData[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 476; i++) {
                            is.read(buf, 0, 6);
                            for (int j = 0; j < 3; j++) {
                                self.dropData[i][j] = readShort(buf, j << 1);
                            }
                        }
                        is.read(buf, 0, 27);
                        for (int r = 0; r < 9; r++) {
                            for (int c = 0; c < 3; c++) {
                                self.attributes[r][c] = buf[r * 3 + c];
                            }
                        }
                        is.close();
                        // Slots 0–6 take skillNames 43–49. Slots 7 and 8 are filled later from
                        // skillNames[50 + ...] in states 17 and 18.
                        self.displayStrings = new String[20];
                        for (int i = 0; i < 7; i++) {
                            self.displayStrings[i] = skillNames[i + 43];
                        }
                    } catch (Exception ex) {
                    }
                    // Any failure above is dropped silently. The tables keep whatever was filled
                    // before the failure, zeros beyond that, and the menu opens regardless.
                    initMainMenu();
                    this.paused = false;
                    this.imgBosses = null;
                    break;
                }
                break;
            }
            // Main menu. Rows 0 and 1 check the saved records, row 2 is settings, row 3 help, row
            // 4 about, row 5 opens a web page and exits, and row 6 exits.
            case 1: {
                // Shared list scrolling, repeated in most menu states. selectedIndex is the
                // highlighted row inside the visible window and scrollOffset the first item shown,
                // so the chosen item is scrollOffset + selectedIndex. Moving above the top row
                // scrolls up if possible. Moving past row visibleRows − 1 scrolls down while
                // scrollOffset < itemCount − visibleRows and keeps the highlight on the last row.
                // Example: with 7 items and 5 visible rows, scrollOffset stops at 2, so the last
                // reachable item is 2 + 4 = 6.
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex >= 0) break;
                    this.selectedIndex = 0;
                    if (this.scrollOffset <= 0) break;
                    --this.scrollOffset;
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex <= this.visibleRows - 1) break;
                    if (this.itemCount - this.visibleRows > 0) {
                        if (this.scrollOffset < this.itemCount - this.visibleRows) {
                            ++this.scrollOffset;
                        }
                    }
                    this.selectedIndex = (short)(this.visibleRows - 1);
                    break;
                }
                // Each condition is false only for a select key (-5 or -6) on one row, and a false
                // test drops past that if's block to the handler for that row. Row 0's handler is
                // the code after the outermost block, row 1's is the code after the next one in,
                // and so on to row 6, which exits.
                if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 0) {
                    if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 1) {
                        if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 2) {
                            if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 3) {
                                if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 4) {
                                    if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 5) {
                                        if (key != -6 && key != -5 || this.scrollOffset + this.selectedIndex != 6) break;
                                        this.game.destroyApp(true);
                                        break;
                                    }
                                    try {
                                        // If a ConnectionNotFoundException is thrown, the app
                                        // stays open on the menu; destroyApp only runs after the
                                        // request is accepted.
                                        this.game.platformRequest("http://games.example/index.html?fr=kjavagame&bid=4");
                                        this.game.destroyApp(true);
                                    }
                                    catch (ConnectionNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                this.captionText = " ";
                                // The current state is kept in boxY before switching to the about
                                // screen.
                                this.boxY = this.screenState;
                                this.screenState = 21;
                                this.drawAboutScreen();
                                break;
                            }
                            this.openHelpTopics();
                            break;
                        }
                        this.openSettings();
                        break;
                    }
                    // While recordFlags is 0, both row 0 and row 1 go to startBattle(116, 19,
                    // true) instead. recordFlags only becomes 1 at step 15 of state 19 or when
                    // action 19 is refused in state 99.
                    if (this.recordFlags == 0) {
                        this.startBattle(116, 19, true);
                        break;
                    }
                    // If /sm.sav exists, row 1 asks first with startBattle(0, 2, true). Accepting
                    // in state 99 resets lastRoll and saves progress before the mode select. If
                    // there is no save, progress is written at once.
                    if (this.recordExists("/sm.sav")) {
                        this.startBattle(0, 2, true);
                        break;
                    }
                    this.saveProgress();
                    this.openModeSelect();
                    break;
                }
                if (this.recordFlags == 0) {
                    this.startBattle(116, 19, true);
                    break;
                }
                // Row 0: a /sm.tmp record asks first with startBattle(1, 14, true). Otherwise
                // /sm.sav is written if missing before the mode select.
                if (this.recordExists("/sm.tmp")) {
                    this.startBattle(1, 14, true);
                    break;
                }
                if (!this.recordExists("/sm.sav")) {
                    this.saveProgress();
                }
                this.openModeSelect();
                break;
            }
            // Mode select. Rows 3 and 4 open the lists in states 102 and 103. Rows 1 and 2 call
            // prepareSend until cheat13Applied or cheat14Applied is set. Otherwise the row number
            // becomes gameMode.
            case 2: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex >= 0) break;
                    this.selectedIndex = 0;
                    if (this.scrollOffset <= 0) break;
                    --this.scrollOffset;
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex <= this.visibleRows - 1) break;
                    if (this.itemCount - this.visibleRows > 0) {
                        if (this.scrollOffset < this.itemCount - this.visibleRows) {
                            ++this.scrollOffset;
                        }
                    }
                    this.selectedIndex = (short)(this.visibleRows - 1);
                    break;
                }
                if (key == -6 || key == -5) {
                    if (this.scrollOffset + this.selectedIndex == 3) {
                        this.scrollOffset = 0;
                        this.selectedIndex = 0;
                        this.itemCount = (short) this.choiceItems.length;
                        this.screenState = 102;
                        this.showChoiceList();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 4) {
                        this.scrollOffset = 0;
                        this.selectedIndex = 0;
                        this.itemCount = (short) this.helpPages.length;
                        this.screenState = 103;
                        this.showHelpList();
                        break;
                    }
                    if (key == -6 || key == -5) {
                        if (this.scrollOffset + this.selectedIndex == 1 && !CheatMidlet.cheat13Applied) {
                            CheatMidlet cheatGame = (CheatMidlet) this.game;
                            cheatGame.prepareSend(13, CheatMidlet.cheatTable[13][0], CheatMidlet.cheatTable[13][1]);
                            break;
                        }
                        if (this.scrollOffset + this.selectedIndex == 2 && !CheatMidlet.cheat14Applied) {
                            CheatMidlet cheatGame = (CheatMidlet) this.game;
                            cheatGame.prepareSend(14, CheatMidlet.cheatTable[14][0], CheatMidlet.cheatTable[14][1]);
                            break;
                        }
                        this.gameMode = (short)(this.scrollOffset + this.selectedIndex);
                        // In mode 0 the last hero, lastRoll, is split into a group and a position:
                        // 0–4 is group 0, 5–8 group 1, 9–12 group 2, and 13 or above group 3. For
                        // example, lastRoll 10 gives selectedIndex 2 and animationStep 1.
                        if (this.gameMode == 0) {
                            if (this.lastRoll < 5) {
                                this.selectedIndex = 0;
                                this.animationStep = (short) this.lastRoll;
                            } else if (this.lastRoll >= 5 && this.lastRoll < 9) {
                                this.selectedIndex = 1;
                                this.animationStep = (short)(this.lastRoll - 5);
                            } else if (this.lastRoll >= 9 && this.lastRoll < 13) {
                                this.selectedIndex = 2;
                                this.animationStep = (short)(this.lastRoll - 9);
                            } else {
                                this.selectedIndex = 3;
                                this.animationStep = (short)(this.lastRoll - 13);
                            }
                        } else {
                            this.animationStep = 0;
                            this.selectedIndex = 0;
                        }
                        this.openCharacterMenu();
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                this.initMainMenu();
                break;
            }
            // Character select. Up and down switch between row 0, the group kept in helpPage
            // (0–3), and row 1, the position within the group kept in animationStep. Left and
            // right change the value on the current row and wrap around.
            case 3: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 1;
                    }
                    this.drawCharacterMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 1) {
                        this.selectedIndex = 0;
                    }
                    this.drawCharacterMenu();
                    break;
                }
                if (key == -3) {
                    if (this.selectedIndex == 0) {
                        --this.helpPage;
                        if (this.helpPage < 0) {
                            this.helpPage = 3;
                        }
                        this.animationStep = 0;
                        // selectCharacterData must run before loadGame and loadBackground so both
                        // load for the newly chosen hero. Every change in this state repeats that
                        // order.
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadBackground();
                        this.drawCharacterMenu();
                        break;
                    }
                    if (this.selectedIndex == 1) {
                        // Group 0 has positions 0–3 and the other groups 0–2. Going below 0 wraps
                        // to the group's last position.
                        --this.animationStep;
                        if (this.animationStep < 0) {
                            if (this.helpPage == 0) {
                                this.animationStep = 3;
                            } else {
                                this.animationStep = 2;
                            }
                        }
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadBackground();
                        this.drawCharacterMenu();
                        break;
                    }
                    break;
                }
                if (key == -4) {
                    if (this.selectedIndex == 0) {
                        ++this.helpPage;
                        if (this.helpPage > 3) {
                            this.helpPage = 0;
                        }
                        this.animationStep = 0;
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadBackground();
                        this.drawCharacterMenu();
                        break;
                    }
                    if (this.selectedIndex == 1) {
                        if (this.helpPage == 0) {
                            ++this.animationStep;
                            if (this.animationStep > 3) {
                                this.animationStep = 0;
                            }
                        } else {
                            ++this.animationStep;
                            if (this.animationStep > 2) {
                                this.animationStep = 0;
                            }
                        }
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadBackground();
                        this.drawCharacterMenu();
                        break;
                    }
                    break;
                }
                if (key == -5 || key == -6) {
                    // Select only moves on when the player is in state 3. Any other state shows
                    // startBattle(2, 3, false).
                    if (this.player.state == 3) {
                        if (this.gameMode == 0) {
                            // Mode 0 stores the chosen hero in lastRoll and saves it, and the mode
                            // select later reads lastRoll to preselect that hero.
                            this.lastRoll = this.player.heroIndex;
                            this.saveRecords();
                        }
                        // && binds tighter than ||. The faction choice opens for mode 0 on row 3
                        // in the first playthrough, or for mode 1 on row 3.
                        if (this.gameMode == 0 && this.selectedIndex == 3 && this.player.playthrough == 1 || this.selectedIndex == 3 && this.gameMode == 1) {
                            this.screenState = 28;
                            this.selectedIndex = 0;
                            this.drawFactionMenu();
                            break;
                        }
                        // Later playthroughs in mode 0 reuse the faction saved earlier instead of
                        // asking again.
                        if (this.gameMode == 0 && this.selectedIndex == 3 && this.player.playthrough > 1) {
                            this.player.faction = this.player.savedFaction;
                        }
                        this.selectedIndex = 0;
                        this.openTownMenu();
                        break;
                    } else {
                        this.startBattle(2, 3, false);
                        break;
                    }
                }
                if (key != -7) break;
                this.openModeSelect();
                break;
            }
            // Town menu: row 0 fights, row 1 opens the camp, row 2 shows the status screen.
            case 4: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawTownMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawTownMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    if (this.scrollOffset + this.selectedIndex == 0) {
                        if (this.gameMode < 2) {
                            this.openBattleSelect(false);
                        } else {
                            // In mode 2, any section past 1 asks first with startBattle(112, 14,
                            // true). The answer is handled as action 14 in state 99.
                            if (this.player.section > 1) {
                                this.startBattle(112, 14, true);
                                break;
                            }
                            this.startStage();
                        }
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 1) {
                        this.selectedIndex = 0;
                        this.openCampMenu();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 2) {
                        this.screenState = 10;
                        this.selectedIndex = 0;
                        this.drawStatusScreen();
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                // Back goes to the character select with the current hero preselected, using the
                // same split as in state 2. For example, heroIndex 6 gives group 1, position 1.
                if (this.player.heroIndex < 5) {
                    this.selectedIndex = 0;
                    this.animationStep = (short) this.player.heroIndex;
                } else if (this.player.heroIndex >= 5 && this.player.heroIndex < 9) {
                    this.selectedIndex = 1;
                    this.animationStep = (short)(this.player.heroIndex - 5);
                } else if (this.player.heroIndex >= 9 && this.player.heroIndex < 13) {
                    this.selectedIndex = 2;
                    this.animationStep = (short)(this.player.heroIndex - 9);
                } else {
                    this.selectedIndex = 3;
                    this.animationStep = (short)(this.player.heroIndex - 13);
                }
                this.openCharacterMenu();
                break;
            }
            // Camp. flagA is 1 when the camp was opened from the suspended battle menu. In that
            // case rows 2 and 3 do nothing and back returns to the battle.
            case 5: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawCampMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawCampMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    if (this.selectedIndex + this.scrollOffset == 0) {
                        this.openHouseMenu();
                        break;
                    }
                    if (this.selectedIndex + this.scrollOffset == 1) {
                        this.openPlanScreen(true);
                        break;
                    }
                    if (this.selectedIndex == 2 && this.flagA == 0) {
                        // With no items, startBattle(16, 0, false) is shown instead of the equip
                        // screen.
                        if (this.player.itemCount == 0) {
                            this.startBattle(16, 0, false);
                            break;
                        }
                        this.screenState = 8;
                        this.comboCount2 = 0;
                        this.scrollOffset = 0;
                        this.itemCount = (short) this.player.itemCount;
                        this.animationStep = 0;
                        this.selectedIndex = 0;
                        System.out.println(this.player.itemCount);
                        System.out.println(this.player.items.length);
                        // battleLabels gets one label per owned item, in inventory order.
                        this.battleLabels = new String[this.itemCount];
                        for (int i = 0; i < this.player.itemCount; ++i) {
                            System.out.println(new StringBuffer().append("item == ").append(this.player.items[i]).toString());
                            byte item = this.player.items[i];
                            // These arrays are indexed by item id, not by list position. attacks
                            // holds column 2 at [id] and column 3 at [id + 20]. All three arrays
                            // have 50 entries, so item ids must stay below 30 for id + 20 to fit.
                            this.slotValues[item] = shopItems[item][0];
                            this.drawDepth[item] = shopItems[item][1];
                            this.attacks[item] = shopItems[item][2];
                            this.attacks[item + 20] = shopItems[item][3];
                            this.currentText = this.itemNames[item];
                            this.battleLabels[i] = this.currentText;
                        }
                        this.drawEquipMenu();
                        break;
                    }
                    if (this.selectedIndex + this.scrollOffset == 3 && this.flagA == 0) {
                        if (CheatMidlet.cheat10Applied) {
                            this.loadTaskList(true);
                            break;
                        }
                        CheatMidlet cheatGame = (CheatMidlet) this.game;
                        cheatGame.prepareSend(9, CheatMidlet.cheatTable[9][0], CheatMidlet.cheatTable[9][1]);
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                // Returning to a suspended battle: the stage is reloaded first, then enemy sprites
                // (only when loadedHeroType is not negative), and then the scene is drawn. The
                // suspended menu opens over it with row 1, the camp entry, highlighted.
                if (this.flagA > 0) {
                    this.flagA = 0;
                    this.screenState = 24;
                    this.reloadStage();
                    if (this.loadedHeroType >= 0) {
                        this.loadEnemySprites(this.loadedHeroType, true);
                    }
                    this.renderScene();
                    this.selectedIndex = 1;
                    this.itemCount = 5;
                    this.showSuspendedMenu();
                    break;
                }
                this.selectedIndex = 1;
                this.openTownMenu();
                break;
            }
            // House. Each row calls prepareSend with its cheatTable entry until the matching
            // CheatMidlet flag is set.
            case 6: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawScreenHouseMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawScreenHouseMenu();
                    break;
                }
                if (key == -6 || key == -5) {
                    if (this.scrollOffset + this.selectedIndex == 0) {
                        if (CheatMidlet.cheat11Applied) {
                            this.openStatsMenu();
                            break;
                        }
                        CheatMidlet cheatGame = (CheatMidlet) this.game;
                        cheatGame.prepareSend(11, CheatMidlet.cheatTable[11][0], CheatMidlet.cheatTable[11][1]);
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 1) {
                        if (CheatMidlet.cheat12Applied) {
                            this.openUpgradeMenu();
                            break;
                        }
                        CheatMidlet cheatGame = (CheatMidlet) this.game;
                        cheatGame.prepareSend(12, CheatMidlet.cheatTable[12][0], CheatMidlet.cheatTable[12][1]);
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 2) {
                        if (CheatMidlet.cheat9Applied) {
                            // Stat reset costs 1000 gold. With less gold, startBattle(111, 0,
                            // false) is shown; otherwise the confirmation (110) is.
                            if (this.gold < 1000) {
                                this.startBattle(111, 0, false);
                                break;
                            }
                            this.startBattle(110, 6, true);
                            break;
                        }
                        CheatMidlet cheatGame = (CheatMidlet) this.game;
                        cheatGame.prepareSend(9, CheatMidlet.cheatTable[9][0], CheatMidlet.cheatTable[9][1]);
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                // Leaving the house saves before opening the camp menu.
                this.saveGame(false, false, 0, 0, false, true);
                this.selectedIndex = 0;
                this.openCampMenu();
                break;
            }
            // Techniques. comboCount2 is the page (0–6, wrapping). Changing the page resets the
            // selection and reloads both the list and the saved data.
            case 7: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawTechniqueMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawTechniqueMenu();
                    break;
                }
                if (key == -3) {
                    --this.comboCount2;
                    if (this.comboCount2 < 0) {
                        this.comboCount2 = 6;
                    }
                    this.animationStep = 0;
                    this.selectedIndex = 0;
                    this.loadTechniqueList();
                    this.loadGame(false, true, false, false);
                    this.drawTechniqueMenu();
                    break;
                }
                if (key == -4) {
                    ++this.comboCount2;
                    if (this.comboCount2 > 6) {
                        this.comboCount2 = 0;
                    }
                    this.animationStep = 0;
                    this.selectedIndex = 0;
                    this.loadTechniqueList();
                    this.loadGame(false, true, false, false);
                    this.drawTechniqueMenu();
                    break;
                }
                if (key == -5) {
                    this.flashTimer = (short)(this.scrollOffset);
                    // A technique is rejected with startBattle(7, ...) when attrs is 0, with 5 on
                    // a page other than player.techniqueClass, and with 6 when its drawDepth entry
                    // is above player.level.
                    if (this.attrs[this.scrollOffset + this.selectedIndex] == 0) {
                        this.startBattle(7, 7, false);
                        break;
                    }
                    if (this.player.techniqueClass != this.comboCount2) {
                        this.startBattle(5, 7, false);
                        break;
                    }
                    if (this.drawDepth[this.scrollOffset + this.selectedIndex] > this.player.level) {
                        this.startBattle(6, 7, false);
                        break;
                    }
                    // Technique ids: page 6 maps to 110 + item, and every other page to page × 20
                    // + item (page 3, item 4 gives 64). The id is stored in a byte, so it must
                    // stay at or below 127. That allows at most item 17 on page 6.
                    if (this.comboCount2 == 6) {
                        this.player.activeTechnique = (byte)(110 + this.scrollOffset + this.selectedIndex);
                    } else {
                        this.player.activeTechnique = (byte)(this.comboCount2 * 20 + this.scrollOffset + this.selectedIndex);
                    }
                    this.loadStageText(this.player.activeTechnique, true);
                    this.saveGame(false, false, 0, 0, false, true);
                    this.loadGame(false, true, false, false);
                    this.drawTechniqueMenu();
                    break;
                }
                // Upgrading with -6 only works on the player's own class page. An attrs value of 9
                // is the cap and shows 10; under 1000 gold shows 9. flashTimer carries the current
                // attrs value into the confirmation.
                if (key == -6) {
                    if (this.player.techniqueClass == this.comboCount2) {
                        if (this.attrs[this.scrollOffset + this.selectedIndex] == 0) {
                            this.startBattle(7, 7, false);
                            break;
                        }
                        if (this.attrs[this.scrollOffset + this.selectedIndex] == 9) {
                            this.startBattle(10, 7, false);
                            break;
                        }
                        if (this.gold < 1000) {
                            this.startBattle(9, 7, false);
                            break;
                        }
                        this.flashTimer = (short)(this.attrs[this.scrollOffset + this.selectedIndex]);
                        this.startBattle(8, 7, true);
                        break;
                    } else {
                        break;
                    }
                }
                if (key != -7) break;
                this.selectedIndex = 0;
                this.openCampMenu();
                break;
            }
            // Equip. Left and right pick one of 5 slots, with comboCount2 0–4 wrapping. These two
            // keys do not break, but none of the tests below match them, so they leave through the
            // final break.
            case 8: {
                if (key == -3) {
                    --this.comboCount2;
                    if (this.comboCount2 < 0) {
                        this.comboCount2 = 4;
                    }
                    this.drawEquipMenu();
                } else if (key == -4) {
                    ++this.comboCount2;
                    if (this.comboCount2 > 4) {
                        this.comboCount2 = 0;
                    }
                    this.drawEquipMenu();
                }
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawEquipMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawEquipMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    // Selecting an item that is already equipped empties the current slot (-1
                    // marks an empty slot); otherwise the item goes into that slot. The change is
                    // saved before updateEquipStats recalculates.
                    if (this.isEquipped(this.player.items[this.scrollOffset + this.selectedIndex])) {
                        this.player.equipped[this.comboCount2] = -1;
                    } else {
                        this.player.equipped[this.comboCount2] = this.player.items[this.scrollOffset + this.selectedIndex];
                    }
                    this.saveGame(false, false, 0, 0, false, true);
                    this.updateEquipStats();
                    this.drawEquipMenu();
                    break;
                }
                if (key != -7) break;
                this.selectedIndex = 0;
                this.openCampMenu();
                break;
            }
            // Shop. Refusals come first: too little gold gives startBattle(11, ...) and an item
            // already owned gives 12. Otherwise the purchase is confirmed as action 9 in state 99,
            // where the price is taken.
            case 9: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawShopMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawShopMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    if (this.gold < this.itemPrices[this.scrollOffset + this.selectedIndex]) {
                        this.startBattle(11, 9, false);
                        break;
                    }
                    if (this.hasItem(this.scrollOffset + this.selectedIndex)) {
                        this.startBattle(12, 9, false);
                        break;
                    }
                    this.startBattle(13, 9, true);
                    break;
                }
                if (key != -7) break;
                this.selectedIndex = 0;
                this.openCampMenu();
                break;
            }
            // Status pages run 0–3 and stop at both ends rather than wrapping.
            case 10: {
                if (key == -3) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    this.drawStatusScreen();
                    break;
                }
                if (key == -4) {
                    if (this.selectedIndex < 3) {
                        ++this.selectedIndex;
                    }
                    this.drawStatusScreen();
                    break;
                }
                if (key != -7) break;
                this.selectedIndex = 0;
                this.openTownMenu();
                break;
            }
            // Stage list. In mode 1, left and right pick cursorSlot 1–7, wrapping around and
            // reloading the list.
            case 11: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawStageMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawStageMenu();
                    break;
                }
                if (key == -3 && this.gameMode == 1) {
                    --this.cursorSlot;
                    if (this.cursorSlot < 1) {
                        this.cursorSlot = 7;
                    }
                    this.selectedIndex = 0;
                    this.loadStageList();
                    this.loadGame(false, false, true, false);
                    this.drawStageMenu();
                    break;
                }
                if (key == -4 && this.gameMode == 1) {
                    ++this.cursorSlot;
                    if (this.cursorSlot > 7) {
                        this.cursorSlot = 1;
                    }
                    this.selectedIndex = 0;
                    this.loadStageList();
                    this.loadGame(false, false, true, false);
                    this.drawStageMenu();
                    break;
                }
                if (key != -5 && key != -6) {
                    if (key != -7) break;
                    this.selectedIndex = 0;
                    this.openTownMenu();
                    break;
                } else {
                    if (this.gameMode == 1) {
                        // Stage number = faction × 21 + (cursorSlot − 1) × 3 + row, which is 7
                        // slots of 3 rows per faction. For example, faction 2, slot 4, row 1 gives
                        // 42 + 9 + 1 = 52. If attrs is 0 for that stage, startBattle(18, 0, false)
                        // is shown and the list stays open.
                        int x = this.player.faction * 21 + (this.cursorSlot - 1) * 3 + this.selectedIndex;
                        if (this.attrs[x] == 0) {
                            this.startBattle(18, 0, false);
                            break;
                        }
                    }
                    // Row and slot are copied to slotValues[0] and [1] before cursorSlot is
                    // overwritten. The overwritten cursorSlot holds the stage number, which state
                    // 12 uses as the record index.
                    this.slotValues[0] = this.selectedIndex;
                    this.slotValues[1] = this.cursorSlot;
                    this.currentText = this.messageLines[this.selectedIndex];
                    this.cursorSlot = (short)(this.player.faction * 21 + (this.cursorSlot - 1) * 3 + this.selectedIndex);
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                    this.itemCount = 3;
                    this.screenState = 12;
                    this.drawDifficultyMenu();
                    break;
                }
            }
            // Difficulty rows on offer depend on player.unlockedDifficulty: 0 allows only the
            // first row, 1 the first two, and any higher value all three.
            case 12: {
                if (key == -1) {
                    if (this.player.unlockedDifficulty == 0) {
                        this.selectedIndex = 0;
                    } else if (this.player.unlockedDifficulty == 1) {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 1;
                        }
                    } else {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 2;
                        }
                    }
                    this.drawDifficultyMenu();
                    break;
                }
                if (key == -2) {
                    if (this.player.unlockedDifficulty == 0) {
                        this.selectedIndex = 0;
                    } else if (this.player.unlockedDifficulty == 1) {
                        ++this.selectedIndex;
                        if (this.selectedIndex > 1) {
                            this.selectedIndex = 0;
                        }
                    } else {
                        ++this.selectedIndex;
                        if (this.selectedIndex > 2) {
                            this.selectedIndex = 0;
                        }
                    }
                    this.drawDifficultyMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    try {
                        // Difficulty is stored 1-based, so row 0 gives 1.
                        this.difficulty = (byte)(this.selectedIndex + 1);
                        this.comboCount2 = 0;
                        this.lastEvent = 0;
                        this.messageTimer = 0;
                        this.selectedIndex = 0;
                        this.animationStep = 0;
                        for (int i = 0; i < this.messageLines.length; ++i) {
                            this.messageLines[i] = "";
                        }
                        // each stage has a 9-byte record in /sm.dat
                        try {
                            InputStream is = ((Object) this).getClass().getResourceAsStream("/sm.dat");
                            // Stage records start right after the 7981 bytes of tables read in
                            // state 0. Stage 52, for example, starts at 7981 + 52 × 9 = 8449. If
                            // the read fails, config keeps the bytes of the previous stage.
                            is.skip(7981 + this.cursorSlot * 9);
                            is.read(this.config, 0, 9);
                            is.close();
                        }
                        catch (Exception ex) {
                        }
                        int[] s = {11, 18, 25};
                        try {
                            int o;
                            // config[7] values 11, 18 and 25 are all replaced by the one for the
                            // player's faction (faction 0, 1, 2 gives 11, 18, 25). Any other value
                            // is used as is. A faction outside 0–2 throws here, which leaves
                            // captionText unchanged.
                            if (this.config[7] != 11 && this.config[7] != 18 && this.config[7] != 25) {
                                o = this.config[7];
                            } else {
                                o = s[this.player.faction];
                            }
                            this.captionText = storyTexts[o];
                            this.dialog = null;
                        }
                        catch (Exception e) {
                        }
                        this.screenState = 13;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                if (key != -7) break;
                this.openBattleSelect(true);
                break;
            }
            // Up and down scroll the text; only -7 goes on to the stage.
            case 13: {
                if (key == -1) {
                    this.dialog.scrollUp();
                } else if (key == -2) {
                    this.dialog.scrollDown();
                }
                if (key != -7) break;
                this.startStage();
                break;
            }
            // Battle. Arrows or keys 4 and 6 call selectItem: 0 for right, 1 up, 2 left, 3 down.
            // facingAngle is direction × 90, so direction counts quarter turns.
            case 15: {
                if (key == -1 || key == 50) {
                    this.selectItem(1);
                    break;
                }
                if (key == -3 || key == 52) {
                    this.selectItem(2);
                    break;
                }
                if (key == -4 || key == 54) {
                    this.selectItem(0);
                    break;
                }
                if (key == -2 || key == 56) {
                    this.selectItem(3);
                    break;
                }
                if (key == -5 || key == 53) {
                    // Pressing attack during an attack (state 8 with stateTimer above 1) adds
                    // another hit, up to 5. From states 3, 4 and 5 it starts a new combo with one
                    // hit and a timer of 6.
                    if (this.player.state == 8 && this.player.stateTimer > 1) {
                        if (this.player.comboHits < 5) {
                            ++this.player.comboHits;
                        }
                        this.player.facingAngle = this.player.direction * 90;
                        break;
                    }
                    if (this.player.state != 3 && this.player.state != 4 && this.player.state != 5) break;
                    this.player.comboHits = 1;
                    this.player.animFrame = 0;
                    this.player.stateTimer = 6;
                    this.player.state = 8;
                    this.player.attackPhase = 1;
                    break;
                }
                // Key '0' only works with energy full and the player not in state 10 or 11. It
                // pauses the game and sets alertLevel to 2.
                if (key == 48 && this.player.maxEnergy == this.player.energy && this.player.state != 10 && this.player.state != 11) {
                    this.player.state = 10;
                    this.player.stateTimer = 10;
                    this.player.animFrame = 0;
                    this.player.facingAngle = this.player.direction * 90;
                    this.paused = true;
                    this.alertLevel = 2;
                    break;
                }
                // '*' spends bonusScore only when no message is shown and the mode is below 2.
                if (key == 42 && this.messageTimer == 0 && this.gameMode < 2 && this.bonusScore > 0) {
                    this.useBonus(this.bonusScore, 200);
                    break;
                }
                // -7 only dismisses a message. -6 opens the suspended menu with 5 rows.
                if (key == -7 && this.messageTimer > 0) {
                    this.messageTimer = 0;
                    break;
                }
                if (key != -6) break;
                this.messageTimer = 0;
                this.screenState = 24;
                this.selectedIndex = 0;
                this.itemCount = 5;
                this.scrollOffset = 0;
                this.showSuspendedMenu();
                break;
            }
            // Only -7, once agility has reached 3, continues. When config[7] is 0, the active
            // monster is put back at its home position in state 2 before the battle resumes.
            case 16: {
                if (key != -7 || this.agility != 3) break;
                if (this.config[7] == 0) {
                    this.monsters[this.activeIndex].state = 2;
                    this.monsters[this.activeIndex].frame = 0;
                    this.monsters[this.activeIndex].x = this.monsters[this.activeIndex].homeX;
                    this.monsters[this.activeIndex].y = this.monsters[this.activeIndex].homeY;
                }
                this.screenState = 15;
                this.messageTimer = 0;
                break;
            }
            // Results. Keys are ignored until flashTimer runs out, and only -5 continues.
            case 17: {
                if (this.flashTimer > 0 || key != -5) break;
                // Mode 2 at a station moves to the next section, up to 100. Difficulty follows the
                // section: 1–29 gives 1, 30–59 gives 2, and 60 or above gives 3.
                if (this.gameMode == 2 && this.atStation && this.player.section < 100) {
                    ++this.player.section;
                    this.bonus = 0;
                    this.frameCount = 0;
                    if (this.player.section >= 30 && this.player.section < 60) {
                        this.difficulty = 2;
                    } else if (this.player.section >= 60) {
                        this.difficulty = 3;
                    } else {
                        this.difficulty = 1;
                    }
                    // The stage record is rebuilt from the section number. config[0] cycles 0–16
                    // (section 20 gives 2). config[1] climbs by one and wraps from 70 back to 17.
                    // config[5] cycles 0–3. config[6] cycles 0–4, with the sixth value folded onto
                    // 0. config[7] cycles 0–5.
                    this.config[0] = (byte)((this.player.section - 1) % 17);
                    ++this.config[1];
                    if (this.config[1] > 69) {
                        this.config[1] = 17;
                    }
                    new StringBuffer().append("Section").append(this.player.section).append("Station").toString();
                    this.config[5] = (byte)((this.player.section - 1) % 4);
                    this.config[6] = (byte)((this.player.section - 1) % 6);
                    if (this.config[6] == 5) {
                        this.config[6] = 0;
                    }
                    this.config[7] = (byte)((this.player.section - 1) % 6);
                    // config[0] picks from skillNames 50–66 and config[1] from skillNames 67–119.
                    this.displayStrings[7] = skillNames[50 + this.config[0]];
                    this.displayStrings[8] = skillNames[50 + this.config[1]];
                    this.introPlayed = true;
                    this.player.sectionKills = 0;
                    this.player.sectionScore = 0;
                    this.player.comboHits = 0;
                    this.player.sectionHits = 0;
                    this.player.sectionDamage = 0;
                    this.prepareSection();
                    this.screenState = 14;
                    this.animationStep = 10;
                    break;
                }
                // Finishing section 100 sets the section back to 1 before rewards are applied.
                if (this.gameMode == 2 && this.player.section == 100) {
                    this.player.section = 1;
                }
                this.applyRewards();
                // After applyRewards, the value in selectedIndex is added to gold.
                this.gold += this.selectedIndex;
                // The fifth saveGame flag is set only in mode 0 at a station.
                if (this.gameMode == 0 && this.atStation) {
                    this.saveGame(true, false, 0, 0, true, true);
                } else {
                    this.saveGame(true, false, 0, 0, false, true);
                }
                // Stage images and units are released before the result screen is drawn.
                this.freeStageImages();
                this.clearUnits();
                this.screenState = 18;
                this.drawResultScreen();
                break;
            }
            // Mode 2 goes to the town only when boxY is 4. Other modes go to the town only from a
            // station, resetting displayStrings[7] to skillNames[50 + heroIndex]. Everything else
            // ends at the main menu.
            case 18: {
                if (key != -5 && key != -6) break;
                if (this.gameMode == 2) {
                    if (this.boxY == 4) {
                        this.openTownMenu();
                        break;
                    }
                    this.openModeSelect();
                    break;
                } else {
                    if (this.atStation) {
                        this.selectedIndex = 0;
                        this.displayStrings[7] = skillNames[50 + this.player.heroIndex];
                        this.openTownMenu();
                        break;
                    }
                }
                this.initMainMenu();
                break;
            }
            // Input sequence driven by cursorSlot. Steps 1–5 expect cursorSlot presses: attack
            // starts or extends a combo up to cursorSlot hits, and any other key counts toward
            // comboCount2 up to the same number. Once comboStep is set, attackCooldown 6 blocks
            // presses until it runs down.
            case 19: {
                if (this.flashTimer > 0) {
                    break;
                }
                if (this.cursorSlot >= 1 && this.cursorSlot <= 5) {
                    if (this.comboStep > 0 && this.attackCooldown > 0) {
                        break;
                    }
                    this.attackCooldown = 6;
                    if (key != -5 && key != 53) {
                        if (this.comboCount2 >= this.cursorSlot) {
                            break;
                        }
                        this.comboStep = 1;
                        ++this.comboCount2;
                        break;
                    } else {
                        if (this.player.comboHits < this.cursorSlot) {
                            if (this.player.state == 3) {
                                this.player.comboHits = 1;
                                this.player.attackPhase = 1;
                                this.player.stateTimer = 6;
                                this.player.state = 8;
                                this.comboStep = 0;
                                this.comboCount2 = 1;
                                break;
                            }
                            if (this.player.stateTimer > 1) {
                                ++this.player.comboHits;
                                ++this.comboCount2;
                                break;
                            }
                        }
                        break;
                    }
                } else {
                    // Steps 7–10 want cursorSlot − 6 hits, so step 9 wants 3. Once exactly that
                    // many have landed, right (-4 or '6') while stateTimer is above 1 adds 5 to
                    // comboHits. That puts comboHits past 4, which ends input for the step.
                    if (this.cursorSlot >= 7 && this.cursorSlot <= 10) {
                        if (this.player.comboHits > 4) {
                            break;
                        }
                        if (this.comboStep > 0 && this.attackCooldown > 0) {
                            break;
                        }
                        this.attackCooldown = 6;
                        if (this.player.comboHits < this.cursorSlot - 6 && (key == -5 || key == 53)) {
                            if (this.player.comboHits < this.cursorSlot - 6) {
                                if (this.player.state == 3) {
                                    this.player.comboHits = 1;
                                    this.player.attackPhase = 1;
                                    this.player.stateTimer = 6;
                                    this.player.state = 8;
                                    this.comboStep = 0;
                                    this.comboCount2 = 1;
                                    break;
                                }
                                if (this.player.stateTimer > 1) {
                                    ++this.player.comboHits;
                                    ++this.comboCount2;
                                    break;
                                }
                            }
                            break;
                        }
                        if (this.player.comboHits == this.cursorSlot - 6) {
                            if ((key == -4 || key == 54) && this.player.stateTimer > 1) {
                                this.player.comboHits += 5;
                                this.comboStep = 0;
                                ++this.comboCount2;
                                break;
                            }
                            this.comboStep = 1;
                            ++this.comboCount2;
                            break;
                        } else {
                            if (this.comboCount2 >= this.cursorSlot - 6) {
                                break;
                            }
                            this.comboStep = 1;
                            ++this.comboCount2;
                            break;
                        }
                    } else if (this.cursorSlot == 12 && key == 48) {
                        this.player.state = 10;
                        this.paused = true;
                        this.alertLevel = 2;
                        this.player.stateTimer = 10;
                        this.player.animFrame = 0;
                        this.player.facingAngle = this.player.direction * 90;
                        this.cursorSlot = 13;
                        break;
                    } else if (this.cursorSlot == 15 && (key == -6 || key == -5)) {
                        this.recordFlags = 1;
                        this.saveRecords();
                        this.freeStageImages();
                        this.clearUnits();
                        this.saveProgress();
                        this.initMainMenu();
                        break;
                    }
                }
            }
            // default sits between the cases. Case 19 has no break at its end and falls into it,
            // so anything added here also runs after case 19.
            default: {
                break;
            }
            // Settings. On row 0, left and right flip bit 0 of lastKey. -7 saves; if the screen
            // was opened from the suspended menu (boxY 24), it returns there with row 4
            // highlighted, drawing the scene first.
            case 20: {
                if (key == -3) {
                    if (this.selectedIndex == 0) {
                        this.lastKey ^= 1;
                    }
                    this.drawSettingsScreen();
                    break;
                }
                if (key == -4) {
                    if (this.selectedIndex == 0) {
                        this.lastKey ^= 1;
                    }
                    this.drawSettingsScreen();
                    break;
                }
                if (key == -7) {
                    this.saveRecords();
                    if (this.boxY == 24) {
                        this.selectedIndex = 4;
                        this.renderScene();
                        this.itemCount = 5;
                        this.showSuspendedMenu();
                        this.screenState = 24;
                        break;
                    }
                    this.initMainMenu();
                    break;
                }
                break;
            }
            case 21: {
                if (key == -1) {
                    if (this.dialog != null) {
                        this.dialog.scrollUp();
                    }
                    this.drawAboutScreen();
                } else if (key == -2) {
                    if (this.dialog != null) {
                        this.dialog.scrollDown();
                    }
                    this.drawAboutScreen();
                } else if (key == -7) {
                    this.initMainMenu();
                }
                break;
            }
            case 22: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawHelpTopics();
                } else if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.drawHelpTopics();
                } else if (key == -6 || key == -5) {
                    this.screenState = 23;
                    this.captionText = "  ";
                    this.drawHelpText();
                } else if (key == -7) {
                    // When boxY is 24, back returns to the suspended menu on row 3, the help
                    // entry.
                    if (this.boxY == 24) {
                        this.selectedIndex = 3;
                        this.renderScene();
                        this.itemCount = 5;
                        this.showSuspendedMenu();
                        this.screenState = 24;
                    } else {
                        this.initMainMenu();
                    }
                }
                break;
            }
            case 23: {
                if (key == -1) {
                    if (this.dialog != null) {
                        this.dialog.scrollUp();
                    }
                    this.drawHelpText();
                } else if (key == -2) {
                    if (this.dialog != null) {
                        this.dialog.scrollDown();
                    }
                    this.drawHelpText();
                } else if (key == -7) {
                    this.screenState = 22;
                    this.drawHelpTopics();
                }
                break;
            }
            // Suspended battle menu. Row 0 resumes, 1 opens the camp, 2 shows startBattle(113,
            // ...) in mode 2, otherwise 115 while playerLevel is not negative and 118 with state
            // 30 after that. Row 3 opens help and row 4 shows startBattle(119, 1, true). flagA is
            // set for the sub-screens and cleared on resume.
            case 24: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.showSuspendedMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    this.showSuspendedMenu();
                    break;
                }
                if (key == -6 || key == -5) {
                    if (this.scrollOffset + this.selectedIndex == 0) {
                        this.flagA = 0;
                        this.screenState = 15;
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 1) {
                        // Going to the camp frees stage images and units. Backing out of the camp
                        // with flagA set reloads them.
                        this.freeStageImages();
                        this.clearUnits();
                        this.selectedIndex = 0;
                        this.flagA = 1;
                        this.openCampMenu();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 2) {
                        this.flagA = 1;
                        if (this.gameMode == 2) {
                            this.startBattle(113, 0, false);
                            break;
                        }
                        if (this.playerLevel >= 0) {
                            this.startBattle(115, 0, false);
                            break;
                        }
                        this.startBattle(118, 0, false);
                        this.screenState = 30;
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 3) {
                        this.flagA = 1;
                        this.openHelpTopics();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 4) {
                        this.flagA = 1;
                        this.startBattle(119, 1, true);
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                this.flagA = 0;
                this.screenState = 15;
                break;
            }
            // Left and right flip confirmFlag. '1', or select with confirmFlag 0, goes to state
            // 26. Select with confirmFlag 1 goes back to the town when boxY is 4, otherwise to the
            // mode select.
            case 25: {
                if (key == -3 || key == -4) {
                    if (this.confirmFlag == 0) {
                        this.confirmFlag = 1;
                    } else {
                        this.confirmFlag = 0;
                    }
                    this.drawConfirmDialog();
                    break;
                }
                if (key == 49 || key == -5 && this.confirmFlag == 0) {
                    this.screenState = 26;
                    this.animationStep = 0;
                    break;
                }
                if (key != 50 && (key != -5 || this.confirmFlag != 1)) break;
                if (this.boxY == 4) {
                    this.openTownMenu();
                    break;
                }
                this.openModeSelect();
                break;
            }
            case 27: {
                if (key != -5) break;
                if (this.boxY == 4) {
                    this.openTownMenu();
                    break;
                }
                this.openModeSelect();
                break;
            }
            // Factions 0–2, wrapping. Choosing one sets both faction and savedFaction; later mode
            // 0 playthroughs reuse savedFaction in state 3. -8 goes back to the character select
            // with selectedIndex 3.
            case 28: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 2;
                    }
                    this.drawFactionMenu();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 2) {
                        this.selectedIndex = 0;
                    }
                    this.drawFactionMenu();
                    break;
                }
                if (key == -5) {
                    this.player.faction = (byte)(this.selectedIndex);
                    this.player.savedFaction = (byte)(this.selectedIndex);
                    this.selectedIndex = 0;
                    this.openTownMenu();
                    break;
                }
                if (key != -8) break;
                this.selectedIndex = 3;
                this.openCharacterMenu();
                break;
            }
            // Any key is counted and its time recorded in lastTickMillis. The second key returns
            // to state 0 with animationStep cleared.
            case 29: {
                ++this.frameTick;
                this.lastTickMillis = System.currentTimeMillis();
                if (this.frameTick == 2) {
                    this.animationStep = 0;
                    this.screenState = 0;
                    break;
                }
                break;
            }
            // Confirmation and message box. When bestTime is 0 it is a two-way choice: -6, or -5
            // with confirmFlag 0, accepts; -7, or -5 with confirmFlag 1, refuses. When bestTime is
            // 1 there is a single answer on -5, handled together with the refusals. The values
            // tested here for selectedIndex2 and bestScore are the same numbers passed as the
            // second and first arguments of startBattle in the states above.
            case 99: {
                if (key == -1) {
                    this.dialog.scrollUp();
                    this.drawConfirmDialog();
                    break;
                }
                if (key == -2) {
                    this.dialog.scrollDown();
                    this.drawConfirmDialog();
                    break;
                }
                if (key == -6 && this.bestTime == 0 || this.bestTime == 0 && this.confirmFlag == 0 && key == -5) {
                    if (this.selectedIndex2 == 2) {
                        this.lastRoll = 0;
                        this.saveRecords();
                        this.saveProgress();
                        this.openModeSelect();
                        break;
                    }
                    if (this.selectedIndex2 == 6) {
                        if (this.bestScore == 110) {
                            // Stat reset (message 110): points come back as 5 per level above 1,
                            // so level 8 gives 35. The four base stats are restored from tileMap
                            // columns 10–13 of the hero's row, and 1000 gold is taken.
                            this.player.statPoints = (this.player.level - 1) * 5;
                            this.player.vitality = this.tileMap[this.player.heroIndex][10];
                            this.player.spirit = this.tileMap[this.player.heroIndex][11];
                            this.player.strength = this.tileMap[this.player.heroIndex][12];
                            this.player.dexterity = this.tileMap[this.player.heroIndex][13];
                            this.gold -= 1000;
                        } else {
                            // Upgrade cost is (slot + current level) × 1000, the same figure state
                            // 101 checks before asking. For example, slot 2 at level 3 costs 5000.
                            // Level 5 is the cap.
                            this.gold -= this.selectedIndex * 1000 + this.player.upgradeLevels[this.selectedIndex] * 1000;
                            ++this.player.upgradeLevels[this.selectedIndex];
                            if (this.player.upgradeLevels[this.selectedIndex] == 5) {
                                // move the cursor to the next upgrade that is not maxed out
                                int next = this.selectedIndex + 1;
                                short slot;
                                if (next < 0) {
                                    slot = 3;
                                } else if (next > 3) {
                                    slot = 0;
                                } else {
                                    slot = (short) next;
                                }
                                // At most 4 tries are made. If every slot is already at 5, the
                                // cursor ends on a maxed slot.
                                for (short tries = 0; tries < 4 && this.player.upgradeLevels[slot] >= 5; tries++) {
                                    if (++slot < 0) {
                                        slot = 3;
                                    } else if (slot > 3) {
                                        slot = 0;
                                    }
                                }
                                this.selectedIndex = slot;
                            }
                            this.drawUpgradeMenu();
                        }
                        this.saveGame(true, false, 0, 0, false, true);
                        if (this.bestScore == 114 || this.bestScore == 14) {
                            this.openUpgradeMenu();
                        } else if (this.bestScore == 110) {
                            this.openHouseMenu();
                        } else {
                            this.openStatsMenu();
                        }
                        break;
                    }
                    if (this.selectedIndex2 == 7) {
                        this.gold -= 1000;
                        int q;
                        if (this.comboCount2 == 6) {
                            q = 110 + this.animationStep + this.selectedIndex;
                        } else {
                            q = this.comboCount2 * 20 + this.animationStep + this.selectedIndex;
                        }
                        // The technique id follows the same page × 20 or 110 + item rule as state
                        // 7. The 1000 gold is taken first. ++flashTimer passes the next level to
                        // saveGame, so a stored attrs value of 3 is saved as 4.
                        this.saveGame(true, true, q, ++this.flashTimer, false, false);
                        this.loadGame(false, false, false, true);
                        this.openPlanScreen(false);
                        break;
                    }
                    if (this.selectedIndex2 == 9) {
                        this.gold -= this.itemPrices[this.scrollOffset + this.selectedIndex];
                        // The bought item's id is appended at items[itemCount], and the count
                        // grows by one before saving.
                        this.player.items[this.player.itemCount] = (byte)(this.scrollOffset + this.selectedIndex);
                        ++this.player.itemCount;
                        this.saveGame(true, false, 0, 0, false, true);
                        this.loadTaskList(false);
                        break;
                    }
                    // Accepting action 1 saves and returns to the main menu, except under message
                    // 19, where accepting does nothing.
                    if (this.selectedIndex2 == 1) {
                        if (this.bestScore != 19) {
                            this.saveGame(true, false, 0, 0, false, true);
                            this.freeStageImages();
                            this.clearUnits();
                            this.initMainMenu();
                            break;
                        }
                        break;
                    }
                    // Action 14 with boxY 1 resumes a saved battle in state 32; otherwise the
                    // stage starts.
                    if (this.selectedIndex2 == 14) {
                        if (this.boxY == 1) {
                            this.screenState = 32;
                            this.resumeSavedBattle();
                            break;
                        }
                        this.startStage();
                        break;
                    }
                    if (this.selectedIndex2 == 19) {
                        this.openSettings();
                        break;
                    }
                    if (this.selectedIndex2 == 33) {
                        this.screenState = 33;
                        this.animationStep = 0;
                        break;
                    }
                    break;
                } else if (key == -5 && this.bestTime == 1 || key == -7 && this.bestTime == 0 || key == -5 && this.bestTime == 0 && this.confirmFlag == 1) {
                    if (this.selectedIndex2 == 2) {
                        this.initMainMenu();
                        break;
                    }
                    if (this.selectedIndex2 == 7) {
                        this.openPlanScreen(false);
                        break;
                    }
                    if (this.selectedIndex2 == 9) {
                        this.loadTaskList(false);
                        break;
                    }
                    if (this.selectedIndex2 == 19) {
                        // Refusing action 19 still sets recordFlags to 1, so the main menu stops
                        // taking its recordFlags 0 path.
                        this.recordFlags = 1;
                        this.saveRecords();
                        this.saveProgress();
                        this.openModeSelect();
                        break;
                    }
                    // Refusing action 14 clears the save data when boxY is 1; otherwise the
                    // section is set back to 1 before the stage starts.
                    if (this.selectedIndex2 == 14) {
                        if (this.boxY == 1) {
                            this.clearSaveData();
                            this.openModeSelect();
                            break;
                        }
                        this.player.section = 1;
                        this.startStage();
                        break;
                    } else {
                        if (this.selectedIndex2 == 24) {
                            this.selectedIndex = 2;
                            this.screenState = 24;
                            this.itemCount = 5;
                            this.renderScene();
                            this.showSuspendedMenu();
                            break;
                        }
                        if (this.selectedIndex2 == 33) {
                            if (this.boxY == 1) {
                                this.initMainMenu();
                                break;
                            }
                            if (this.boxY == 2) {
                                this.openModeSelect();
                                break;
                            }
                            if (this.boxY == 11) {
                                this.screenState = 11;
                                this.loadStageList();
                                this.loadGame(false, false, true, false);
                                this.drawStageMenu();
                                break;
                            }
                            break;
                        } else if (this.selectedIndex2 == 1) {
                            if (this.boxY == 24) {
                                this.itemCount = 5;
                                this.screenState = 24;
                                this.renderScene();
                                this.showSuspendedMenu();
                                break;
                            }
                            this.initMainMenu();
                            break;
                        } else {
                            // Any other refusal returns to the state held in boxY and redraws it.
                            // The suspended menu then highlights row 5 after message 119, row 6
                            // after message 19, and row 2 otherwise.
                            this.screenState = this.boxY;
                            if (this.screenState == 3) {
                                this.drawCharacterMenu();
                                break;
                            }
                            if (this.screenState == 5) {
                                this.selectedIndex = 2;
                                this.openCampMenu();
                                break;
                            }
                            if (this.screenState == 6) {
                                if (this.bestScore == 114 || this.bestScore == 14) {
                                    this.openUpgradeMenu();
                                    break;
                                }
                                if (this.bestScore == 110) {
                                    this.openHouseMenu();
                                    break;
                                }
                                this.openStatsMenu();
                                break;
                            } else if (this.screenState == 2) {
                                this.animationStep = 0;
                                this.selectedIndex = 0;
                                this.openCharacterMenu();
                                break;
                            } else if (this.screenState == 24) {
                                if (this.bestScore == 119) {
                                    this.selectedIndex = 5;
                                } else if (this.bestScore == 19) {
                                    this.selectedIndex = 6;
                                } else {
                                    this.selectedIndex = 2;
                                }
                                this.itemCount = 5;
                                this.renderScene();
                                this.showSuspendedMenu();
                                break;
                            } else if (this.screenState == 11) {
                                this.loadStageList();
                                this.loadGame(false, false, true, false);
                                this.drawStageMenu();
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                } else {
                    // Keys that neither accept nor refuse are ignored, except -7 under messages 1
                    // and 116, which returns to the main menu.
                    if (this.bestScore != 1 && this.bestScore != 116) {
                        break;
                    }
                    if (key != -7) {
                        break;
                    }
                    this.initMainMenu();
                    break;
                }
            }
            // Shared list for stats (100) and upgrades (101). -7 from either goes back to the
            // house.
            case 100:
            case 101: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    if (this.screenState == 101) {
                        this.drawUpgradeMenu();
                    } else {
                        this.drawStatsMenu();
                    }
                } else if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.visibleRows - 1) {
                        if (this.itemCount - this.visibleRows > 0) {
                            if (this.scrollOffset < this.itemCount - this.visibleRows) {
                                ++this.scrollOffset;
                            }
                        }
                        this.selectedIndex = (short)(this.visibleRows - 1);
                    }
                    if (this.screenState == 101) {
                        this.drawUpgradeMenu();
                    } else {
                        this.drawStatsMenu();
                    }
                } else if (key == -5 || key == -6) {
                    if (this.screenState == 101) {
                        // Upgrades stop at level 5. Below that, too little gold shows 114;
                        // otherwise 14 asks for confirmation at a cost of (slot + level) × 1000.
                        if (this.player.upgradeLevels[this.scrollOffset + this.selectedIndex] < 5) {
                            if (this.gold < (this.scrollOffset + this.selectedIndex) * 1000 + this.player.upgradeLevels[this.scrollOffset + this.selectedIndex] * 1000) {
                                this.startBattle(114, 0, false);
                            } else {
                                this.startBattle(14, 6, true);
                            }
                        }
                        this.drawUpgradeMenu();
                    } else if (this.screenState == 100 && this.player.statPoints > 0) {
                        // Stat rows use selectedIndex alone: 0 is vitality, 1 spirit, 2 strength,
                        // and any other row dexterity. Each stat caps at 250, which shows message
                        // 15, and each raise costs one point.
                        if (this.selectedIndex == 0) {
                            if (this.player.vitality >= 250) {
                                this.startBattle(15, 6, false);
                                break;
                            }
                            ++this.player.vitality;
                        } else if (this.selectedIndex == 1) {
                            if (this.player.spirit >= 250) {
                                this.startBattle(15, 6, false);
                                break;
                            }
                            ++this.player.spirit;
                        } else if (this.selectedIndex == 2) {
                            if (this.player.strength >= 250) {
                                this.startBattle(15, 6, false);
                                break;
                            }
                            ++this.player.strength;
                        } else {
                            if (this.player.dexterity >= 250) {
                                this.startBattle(15, 6, false);
                                break;
                            }
                            ++this.player.dexterity;
                        }
                        --this.player.statPoints;
                        // Derived values are recomputed after each point: maxHealth = (vitality +
                        // vitalityBonus − vitalityPenalty) × 10 and maxEnergy = (spirit +
                        // spiritBonus) × 5. For example, vitality 20, bonus 3 and penalty 1 give
                        // 220.
                        this.player.maxHealth = (this.player.vitality + this.player.vitalityBonus - this.player.vitalityPenalty) * 10;
                        this.player.maxEnergy = (this.player.spirit + this.player.spiritBonus) * 5;
                        this.drawStatsMenu();
                    }
                } else if (key == -7) {
                    this.openHouseMenu();
                }
                break;
            }
            case 102: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex >= 0) break;
                    this.selectedIndex = 0;
                    if (this.scrollOffset <= 0) break;
                    --this.scrollOffset;
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex <= this.visibleRows - 1) break;
                    if (this.itemCount - this.visibleRows > 0) {
                        if (this.scrollOffset < this.itemCount - this.visibleRows) {
                            ++this.scrollOffset;
                        }
                    }
                    this.selectedIndex = (short)(this.visibleRows - 1);
                    break;
                }
                // Row n of this list sends cheatTable entry n.
                if (key == -6 || key == -5) {
                    CheatMidlet cheatGame = (CheatMidlet) this.game;
                    cheatGame.prepareSend(this.scrollOffset + this.selectedIndex, CheatMidlet.cheatTable[this.scrollOffset + this.selectedIndex][0], CheatMidlet.cheatTable[this.scrollOffset + this.selectedIndex][1]);
                    break;
                }
                if (key != -7) break;
                this.openModeSelect();
                break;
            }
            case 103: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex >= 0) break;
                    this.selectedIndex = 0;
                    if (this.scrollOffset <= 0) break;
                    --this.scrollOffset;
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex <= this.visibleRows - 1) break;
                    if (this.itemCount - this.visibleRows > 0) {
                        if (this.scrollOffset < this.itemCount - this.visibleRows) {
                            ++this.scrollOffset;
                        }
                    }
                    this.selectedIndex = (short)(this.visibleRows - 1);
                    break;
                }
                // This list starts at cheatTable entry 7, so row 2 sends entry 9.
                if (key == -6 || key == -5) {
                    CheatMidlet cheatGame = (CheatMidlet) this.game;
                    cheatGame.prepareSend(7 + (this.scrollOffset + this.selectedIndex), CheatMidlet.cheatTable[7 + (this.scrollOffset + this.selectedIndex)][0], CheatMidlet.cheatTable[7 + (this.scrollOffset + this.selectedIndex)][1]);
                    break;
                }
                if (key != -7) break;
                this.openModeSelect();
                break;
            }
        }
    }

}
