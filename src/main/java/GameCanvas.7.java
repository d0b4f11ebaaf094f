import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private Sammu game;
    private int[] sinTable = new int[91];
    private int[] cosTable = new int[91];
    private byte[][] rankData = new byte[17][14];
    private short[][] levelTable = new short[20][6];
    private short[][] soldierTable = new short[67][7];
    private short[][] generalTable = new short[23][7];
    private short[][] enemyTable = new short[88][7];
    private short[][] bossTable = new short[48][7];
    private short[][] frameTable = new short[476][3];
    private byte[][] colorTable = new byte[9][3];
    short screenWidth;
    short screenHeight;
    private short cameraX;
    private short cameraY;
    private short cameraTargetX;
    private short cameraTargetY;
    private short state;
    private short previousState;
    private short dialogNextState;
    private short shakeTimer;
    private short flashTimer;
    private short blinkTimer;
    private short menuTimer;
    private short effectTimer;
    private boolean battleEnded;
    private boolean cameraLocked;
    private boolean bossAppeared;
    private short mapCols;
    private short mapRows;
    private short mapWidth;
    private short mapHeight;
    private byte[] tiles;
    private Effect[] mapObjects;
    private byte[] buffer;
    private short[] listValues = new short[50];
    private short[] listFlags = new short[50];
    private short[] listKeys = new short[50];
    private Image tileImage;
    private Image tileOverlayImage;
    private Image sharedTileImage;
    private Image backgroundImage;
    private Image faceImage;
    private Image[] escortImages = new Image[2];
    private Image titleImage;
    private Image menuImage;
    private Graphics bufferGraphics;
    Player player;
    private Unit escort;
    private Unit[] monsters;
    private Unit[] enemies;
    private Effect[] effects;
    private int battleTimer;
    private int comboTimer;
    private int menuOffset;
    int frameCount;
    private int killCount;
    private byte side;
    private byte scrollDirX;
    private byte scrollDirY;
    private byte groundType;
    private short enemyKills;
    private short allyLosses;
    private short leaderIndex;
    private short chapter;
    private short listType;
    private short subState;
    private short targetIndex;
    private short dialogLine;
    private short gameMode;
    private short messageDuration;
    private short titleWidth;
    private short selectedIndex;
    private short textProgress;
    private short itemCount;
    private String title;
    private String[] lines;
    private String[] unitNames;
    private Font font;
    private byte[] battleConfig;
    private short[] stageData;
    private short dialogId;
    private short dialogMode;
    private int waveTimer;
    private byte hitCount;
    private byte dialogStyle;
    private boolean hasAllies;
    private int stageGoal;
    private Dialog dialog;
    private int listScroll;
    private int lineHeight;
    private String dialogText;
    private String[] typeNames;
    private String[] listNames;
    private String[] listTypes;
    private String[] messages;
    private String message;
    private char[] messageChars;
    private String[] stageNames;

    private void drawUpgradeScreen() {
        int rowHeight = this.lineHeight + 4;
        short width = this.screenWidth;
        // The shift binds after the addition, so this is twice (rowHeight + 10). With lineHeight
        // 12 and height 208: rowHeight 16, listHeight 156, top 26.
        int listHeight = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - listHeight) / 2;
        drawScreenFrame(this.bufferGraphics, "People upgrade", "Upgrade", null, "Return");
        Graphics graphics = this.bufferGraphics;
        short selected = this.selectedIndex;
        this.drawPanel(graphics, 0, top, width, rowHeight, false, 0, null, true, false,
                new StringBuffer().append("Available Points: ").append(this.player.points).toString());
        String[] stats = new String[4];
        if(this.player.bonusPhysical > 0) {
            stats[0] = new StringBuffer().append("Physical:：").append(this.player.physical).append(" +").append(this.player.bonusPhysical).toString();
        } else {
            stats[0] = new StringBuffer().append("Physical:：").append(this.player.physical).toString();
        }

        if(this.player.bonusStrength > 0) {
            stats[1] = new StringBuffer().append("Strength:").append(this.player.strength).append(" +").append(this.player.bonusStrength).toString();
        } else {
            stats[1] = new StringBuffer().append("Strength:").append(this.player.strength).toString();
        }

        if(this.player.bonusAttack > 0) {
            stats[2] = new StringBuffer().append("Attack:").append(this.player.attack).append(" +").append(this.player.bonusAttack).toString();
        } else {
            stats[2] = new StringBuffer().append("Attack:").append(this.player.attack).toString();
        }

        if(this.player.bonusDefense > 0) {
            stats[3] = new StringBuffer().append("Defense Force:：").append(this.player.defense).append(" +").append(this.player.bonusDefense).toString();
        } else {
            stats[3] = new StringBuffer().append("Defense Force:：").append(this.player.defense).toString();
        }

        // The stat list starts under the points row, and its height drops by that row plus a
        // 2-pixel gap.
        this.drawList(graphics, 0, top + rowHeight, width, listHeight - (rowHeight + 2), stats, selected);
    }

    private void openUpgradeScreen() {
        this.listScroll = 0;
        this.selectedIndex = 0;
        // Four rows, one per stat drawn by drawUpgradeScreen.
        this.itemCount = 4;
        this.state = 100;
        drawUpgradeScreen();
    }

    private void openSummaryScreen() {
        this.itemCount = 3;
        this.listScroll = 0;
        this.selectedIndex = 0;
        this.state = 6;
        drawScreenHouseMenu();
    }

    private void openPlanScreen(boolean reset) {
        this.state = 7;
        if(reset) {
            // Rank values up to 100 map to lists 0 to 5 (100 / 20 = 5). Anything higher uses list
            // 6, which loadOptionList reads from the ten-item block.
            if(this.rankData[this.player.rank][0] <= 100) {
                this.listType = (short)(this.rankData[this.player.rank][0] / 20);
            } else {
                this.listType = 6;
            }

            this.subState = 0;
            this.selectedIndex = 0;
        }

        loadOptionList();
        loadGame(false, true, false, false);
        drawStrengthening();
    }

    private void loadTaskList(boolean reset) {
        this.state = 9;
        if(reset) {
            this.selectedIndex = 0;
            this.subState = 0;
        }

        this.listType = 7;
        this.itemCount = 18;
        // The selection ends at 0 either way; reset only decides whether subState is cleared.
        this.selectedIndex = 0;
        this.listScroll = 0;

        for(int i = 0; i < this.itemCount; ++i) {
            this.listKeys[i] = taskData[i][0];
            this.listValues[i] = taskData[i][1];
            this.listFlags[i] = taskData[i][2];
            // With 18 tasks the second column group reaches index 37, inside the 50-entry array.
            this.listFlags[i + 20] = taskData[i][3];
            System.out.println(new StringBuffer().append("m_dt[i + 20] == ").append(this.listFlags[i + 20]).toString());
        }
        drawAllCases();
    }

    private void openBattleSelect(boolean restore) {
        this.state = 11;
        if(restore) {
            // Restoring expects listKeys[0] and listKeys[1] to still hold the selection and
            // chapter saved before the list arrays were reused.
            this.selectedIndex = this.listKeys[0];
            this.chapter = this.listKeys[1];
        } else {
            this.selectedIndex = 0;
            if(this.gameMode == 1) {
                this.chapter = 1;
            } else {
                // loadStageDescriptions subtracts 1 from the chapter, so this must be at least 1.
                this.chapter = (short)this.player.unlockedChapter;
            }
        }

        loadStageDescriptions();
        if(this.gameMode == 1) {
            loadGame(false, false, true, false);
        }

        drawFightChoice();
    }

    private void startNewGame() {
        this.gameMode = 3;
        this.battleTimer = 0;
        this.player.rank = 13;
        this.player.action = 3;
        this.player.level = 1;
        this.player.armor = 21;
        this.player.weapon = 14;
        this.player.maxHp = 200;
        this.player.hp = 200;
        this.player.maxPower = 200;
        this.player.power = 0;
        // The buffer must already hold these two values at offsets 12 and 16.
        this.player.attack = readInt(this.buffer, 12);
        this.player.defense = readInt(this.buffer, 16);
        this.player.comboCount = 0;
        this.player.skills[0] = 1;
        this.player.skills[1] = 1;
        this.player.skills[2] = 1;
        this.player.skills[3] = 1;
        this.listType = 0;
        this.menuOffset = 0;
        this.messageDuration = 0;
        this.chapter = 0;
        this.subState = 0;
        this.comboTimer = 0;
        this.frameCount = 0;
        this.stageData[0] = 0;
        // loadMap copies side into every building it creates, so it must be set first.
        this.side = 1;
        this.battleConfig[0] = 14;
        this.battleConfig[1] = 0;
        this.battleConfig[5] = 0;
        this.battleConfig[6] = 0;
        this.battleConfig[7] = 0;
        // battleConfig[7] picks the map file and battleConfig[6] the tile set. They must be set
        // before loadMap. With gameMode 3 this loads "/mu0.dat" and "/t00.png".
        this.battleConfig[8] = 3;
        this.hasAllies = true;
        loadFaceImage();
        loadAllImages();
        loadMap();
        loadEnemySprites(14, true);
        // loadMap sets facing from the start position; this overrides it for the opening scene.
        this.player.facing = 0;
        this.player.angle = 0;
        this.state = 14;
        this.subState = 10;
        this.battleEnded = false;
    }

    private void resetForBattle() {
        // Example: physical 20, bonus 3, injury 3 gives 200 hit points.
        this.player.maxHp = (this.player.physical + this.player.bonusPhysical - this.player.injury) * 10;
        this.player.hp = this.player.maxHp;
        // Example: strength 30 with bonus 10 gives 200 power.
        this.player.maxPower = (this.player.strength + this.player.bonusStrength) * 5;
        this.player.power = 0;
        // Grows with the square of the level: level 3 needs 1400.
        this.player.nextExp = 500 + this.player.level * this.player.level * 100;
        this.player.frameIndex = 0;
        this.player.hurtTimer = 0;
        this.player.comboCount = 0;
        this.player.attackTimer = 0;
        this.player.skillTimer = 0;
        this.killCount = 0;
        this.allyLosses = 0;
        this.enemyKills = 0;
        this.battleTimer = 0;
        this.comboTimer = 0;
        this.battleEnded = false;
        this.bossAppeared = false;
        this.hitCount = 0;
        this.listType = 0;
        this.menuOffset = 0;
        this.messageDuration = 0;
        if(this.gameMode == 2) {
            this.side = 1;
            this.hasAllies = true;
            this.waveTimer = 0;
            // Kingdom 0 and 1 lead with characters 5 and 9; any other kingdom uses 0.
            if(this.player.kingdom == 0) {
                this.battleConfig[0] = 5;
            } else if(this.player.kingdom == 1) {
                this.battleConfig[0] = 9;
            } else {
                this.battleConfig[0] = 0;
            }

            this.battleConfig[1] = 17;
            this.battleConfig[5] = 0;
            this.battleConfig[6] = 0;
            this.battleConfig[7] = 0;
            this.battleConfig[8] = 3;
            new StringBuffer().append("Section ").append(this.player.section).append("War").toString();
            // Character names start at offset 50 in strings. Slots 7 and 8 name the two sides'
            // leaders.
            this.unitNames[7] = strings[this.battleConfig[0] + 50];
            this.unitNames[8] = strings[this.battleConfig[1] + 50];
        } else {
            this.hasAllies = false;
        }

        this.state = 31;
        showLoadingScreen();
    }

    private void startBattle(int messageId, int nextState, boolean firstPage) {
        // Only messages 1 and 116 use dialog style 0.
        if(messageId != 1 && messageId != 116) {
            this.dialogStyle = 1;
        } else {
            this.dialogStyle = 0;
        }

        this.dialogLine = 0;
        this.textProgress = 0;
        this.dialogNextState = (short)nextState;
        // Saved before state becomes 99, so the dialog can return to the screen that opened it.
        this.previousState = this.state;
        if(firstPage) {
            setSelection(messageId, 0);
        } else {
            setSelection(messageId, 1);
        }

        this.state = 99;
        drawDialog();
    }

    private void loadStageText(int index, boolean equip) {
        try {
            this.title = itemNames[index];
            if(equip) {
                this.player.weapon = (byte)itemData[index][0];
                this.player.weaponPower = (byte)itemData[index][2];
                this.player.weaponType = (byte)itemData[index][3];
            }
        } catch (Exception ex) {
            ;
        }

    }

    private void loadOptionList() {
        int i = 0;

        try {
            // For any other listType, itemCount keeps its previous value.
            if(this.listType < 5) {
                this.itemCount = 20;
            } else if(this.listType >= 5 && this.listType < 7) {
                this.itemCount = 10;
            }

            this.selectedIndex = 0;
            this.listScroll = 0;
            this.listNames = new String[this.itemCount];
            this.listTypes = new String[this.itemCount];

            int itemIndex;
            for(i = 0; i < this.itemCount; ++i) {
                // Lists 5 and 6 read ten items from indexes 100 to 109 and 110 to 119. Lists below
                // 5 read twenty items each from 0 to 99 (list 3 starts at 60).
                if(this.listType >= 5 && this.listType < 7) {
                    itemIndex = 100 + (this.listType - 5) * 10 + i;
                } else {
                    itemIndex = this.itemCount * this.listType + i;
                }

                this.listNames[i] = itemNames[itemIndex];
                this.listKeys[i] = itemData[itemIndex][0];
                this.listValues[i] = itemData[itemIndex][1];
                this.listFlags[i] = itemData[itemIndex][2];
                // The fourth column goes 20 slots higher in the same array. This keeps up to 39
                // inside the 50 entries.
                this.listFlags[i + 20] = itemData[itemIndex][3];
                this.listTypes[i] = this.typeNames[itemData[itemIndex][3]];
            }
        } catch (Exception ex) {
            ;
        }

    }

    private void loadStageDescriptions() {
        short[] stageCounts = new short[]{(short)2, (short)1, (short)2, (short)2, (short)2, (short)3, (short)2, (short)2, (short)1, (short)2, (short)1, (short)2, (short)2, (short)2, (short)2, (short)1, (short)2, (short)2, (short)2, (short)2, (short)2};
        String[][] stageTitles = new String[][]{{"Huang Jinzei Rebellion", "Sishui off war", ""}, {"Hulao Pass battle", "", ""}, {"Back to the next battle", "Guan Riding Alone for Thousands of Miles", ""}, {"The new field of battle", "Fancheng war", ""}, {"Itabashi long war", "Battle of Red Cliff", ""}, {"Jingzhou put down fighting", "Chang\'an war", "Riboud Phantom War"}, {"Three united front [Wei]", "Three united front [Wu]", ""}, {"Huang Jinzei Rebellion", "Sishui off war", ""}, {"Hulao Pass battle", "", ""}, {"Battle of Xia Pi", "Guandu war", ""}, {"Battle of Red Cliff", "", ""}, {"Battle of Tong", "Zuo Ci crusade against war", ""}, {"Battle of Hefei", "Riboud Phantom War", ""}, {"Three united front [Shu]", "Three united front [Wu]", ""}, {"Huang Jinzei Rebellion", "Sishui off war", ""}, {"Hulao Pass battle", "", ""}, {"Koto restitution battle", "Battle above the valley", ""}, {"Battle of Red Cliff", "Battle of mouth", ""}, {"Battle of the Yugoslav Army", "Battle of Hefei", ""}, {"Hubei war", "Riboud Phantom War", ""}, {"Three united front [Shu]", "Three united front [Wei]", ""}};

        try {
            // Seven chapters per kingdom
            this.listType = stageCounts[this.player.kingdom * 7 + this.chapter - 1];
            this.stageNames = new String[this.listType];

            for(int i = 0; i < this.listType; ++i) {
                // lines must already have at least listType entries. If it is shorter, the
                // exception skips the itemCount and selection reset below.
                this.lines[i] = stageTitles[this.player.kingdom * 7 + this.chapter - 1][i];
                this.stageNames[i] = stageTitles[this.player.kingdom * 7 + this.chapter - 1][i];
            }

            this.itemCount = this.listType;
            this.listScroll = 0;
            this.selectedIndex = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void setSelection(int messageId, int mode) {
        this.dialogId = (short)messageId;
        this.dialogMode = (short)mode;
        // Clearing the dialog forces it to be rebuilt from the new text. Message text sits 20
        // entries into strings.
        this.dialog = null;
        this.dialogText = strings[messageId + 20];
    }

    private void loadMessageText(int messageIndex, int speaker) {
        try {
            // Speaker 200 is a task message: fixed title and no portrait.
            if(speaker == 200) {
                this.title = "[Task]";
            } else {
                this.title = new StringBuffer().append("[").append(strings[speaker + 50]).append("]").toString();
            }

            this.dialogId = 0;
            this.titleWidth = (short)(this.font.stringWidth(this.title) + 1);
            this.message = this.messages[messageIndex];
            int length = this.messages[messageIndex].length();
            this.messageChars = new char[length];

            for(int i = 0; i < this.messageChars.length; ++i) {
                this.messageChars[i] = this.message.charAt(i);
                // Every character gets a marker of 10 and the text ends with 0. The buffer must be
                // at least one byte longer than the message.
                this.buffer[i] = 10;
            }

            // Display time is length plus 10 frames, plus 20 more for tasks: 30 characters last 40
            // frames, or 60 for a task.
            this.messageDuration = (short)(length + 10);
            if(speaker == 200) {
                this.messageDuration += 20;
            }

            this.buffer[length] = 0;
            if(speaker == 200) {
                this.faceImage = null;
            } else if(speaker > 16) {
                // Speakers above 16 share the three generic portraits
                int face = 17 + (speaker - 17) % 3;
                this.faceImage = Image.createImage(new StringBuffer().append("/h").append(face).append(".png").toString());
            } else {
                this.faceImage = Image.createImage(new StringBuffer().append("/h").append(speaker).append(".png").toString());
            }

            this.textProgress = 0;
            this.selectedIndex = 0;
            // One empty line per character is an upper bound for the wrapped text.
            this.lines = new String[this.message.length()];

            for(int i = 0; i < this.lines.length; ++i) {
                this.lines[i] = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void loadStageData(int stage) {
        int[] kingdomStages = new int[]{11, 18, 25};

        try {
            // Stages 11, 18 and 25 are interchangeable: any of them loads the record for the
            // player's kingdom.
            if(stage == 11 || stage == 18 || stage == 25) {
                stage = kingdomStages[this.player.kingdom];
            }

            InputStream in;
            (in = this.getClass().getResourceAsStream("/sm.dat")).skip(8548 + stage * 26);
            in.read(this.buffer, 0, 26);

            for(int i = 0; i < 13; ++i) {
                this.stageData[i] = readShort(this.buffer, i << 1);
            }

            in.close();
            if(stage != 30) {
                // The goal is the second value of the last pair: with stageData[0] = 3 it is
                // stageData[5]. stageData[0] must be 1 to 6 to stay inside the 13 shorts; 0 throws
                // and is only printed.
                this.stageGoal = this.stageData[2 * this.stageData[0] - 1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void loadMap() {
        byte[] data = new byte[12];

        try {
            String path;
            if(this.gameMode >= 2) {
                path = new StringBuffer().append("/mu").append(this.battleConfig[7]).append(".dat").toString();
            } else {
                path = new StringBuffer().append("/m").append(this.battleConfig[7]).append(".dat").toString();
            }

            InputStream in;
            (in = this.getClass().getResourceAsStream(path)).read(data, 0, 4);
            this.mapCols = readShort(data, 0);
            this.mapRows = readShort(data, 2);
            // Tiles are 16 pixels square.
            this.mapWidth = (short)(this.mapCols << 4);
            this.mapHeight = (short)(this.mapRows << 4);
            this.tiles = new byte[this.mapCols * this.mapRows];
            in.read(this.tiles, 0, this.mapCols * this.mapRows);
            in.read(data, 0, 2);
            short objectCount = readShort(data, 0);
            this.mapObjects = new Effect[objectCount];

            for(int i = 0; i < objectCount; ++i) {
                in.read(data, 0, 3);
                this.mapObjects[i] = new Effect();
                short cell = readShort(data, 0);
                // The division binds before the shift. Cell 130 on a 40-column map is row 3,
                // column 10, which gives y 48 and x 160.
                this.mapObjects[i].y = (short)(cell / this.mapCols << 4);
                this.mapObjects[i].x = (short)(cell % this.mapCols << 4);
                this.mapObjects[i].kind = data[2];
            }

            for(int i = 0; i < this.monsters.length; ++i) {
                this.monsters[i].homeX = 0;
                this.monsters[i].homeY = 0;
                this.monsters[i].speedX = 0;
                this.monsters[i].speedY = 0;
                this.monsters[i].animFrame = 0;
                this.monsters[i].status = 0;
                this.monsters[i].animTimer = 0;
                this.monsters[i].targetIndex = 0;
                this.monsters[i].direction = 0;
                this.monsters[i].actionTimer = 0;
                this.monsters[i].kind = 0;
                this.monsters[i].hp = 0;
                this.monsters[i].maxHp = 0;
                this.monsters[i].targetX = 0;
                this.monsters[i].targetY = 0;
                this.monsters[i].hurtTimer = 0;
                this.monsters[i].deathTimer = 0;
                this.monsters[i].sourceIndex = 0;
            }

            for(int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].homeX = 0;
                this.enemies[i].homeY = 0;
                this.enemies[i].speedX = 0;
                this.enemies[i].speedY = 0;
                this.enemies[i].animFrame = 0;
                this.enemies[i].status = 0;
                this.enemies[i].animTimer = 0;
                this.enemies[i].targetIndex = 0;
                this.enemies[i].direction = 0;
                this.enemies[i].actionTimer = 0;
                this.enemies[i].kind = 0;
                this.enemies[i].hp = 0;
                this.enemies[i].maxHp = 0;
                this.enemies[i].hurtTimer = 0;
                this.enemies[i].sourceIndex = 0;
            }

            in.read(data, 0, 2);
            short buildingCount = readShort(data, 0);
            // Ten spare slots stay in state 0 for effects created during play.
            this.effects = new Effect[buildingCount + 10];

            for(int i = 0; i < this.effects.length; ++i) {
                this.effects[i] = new Effect();
                this.effects[i].state = 0;
            }

            short unitCount = 0;

            for(int i = 0; i < buildingCount; ++i) {
                in.read(data, 0, 6);
                this.effects[i].kind = (byte)readShort(data, 0);
                this.effects[i].x = readShort(data, 2);
                this.effects[i].y = readShort(data, 4);
                this.effects[i].state = 3;
                this.effects[i].side = this.side;
                // Mark the tiles covered by the object as blocked
                if(this.effects[i].kind < 2) {
                    int cell = this.effects[i].y / 16 * this.mapCols + this.effects[i].x / 16;
                    this.tiles[cell] |= 0x80;
                } else if(this.effects[i].kind >= 6 && this.effects[i].kind <= 13) {
                    int startRow = this.effects[i].y / 16;
                    int startCol = this.effects[i].x / 16;
                    // Large buildings block 3 rows by 4 columns of tiles, 64 by 48 pixels, from
                    // their top-left tile.
                    for(int row = startRow; row < startRow + 3; ++row) {
                        for(int col = startCol; col < startCol + 4; ++col) {
                            this.tiles[row * this.mapCols + col] |= 0x80;
                        }
                    }
                }

                // Kinds 6 and 10 to 13 spawn a kind-5 unit beside the building. Its index into
                // effects is kept in sourceIndex.
                if(this.effects[i].kind == 6 || this.effects[i].kind >= 10 && this.effects[i].kind <= 13) {
                    this.monsters[unitCount].status = 2;
                    this.monsters[unitCount].kind = 5;
                    this.monsters[unitCount].x = (short)(this.effects[i].x + 32);
                    if(this.effects[i].kind == 6) {
                        this.monsters[unitCount].y = (short)(this.effects[i].y + 24);
                    } else if(this.effects[i].kind != 10 && this.effects[i].kind != 12) {
                        this.monsters[unitCount].y = (short)(this.effects[i].y + 80);
                    } else {
                        this.monsters[unitCount].y = (short)(this.effects[i].y - 32);
                    }

                    // initEnemy runs after kind and position are set. The home position is copied
                    // after it.
                    this.initEnemy(unitCount);
                    this.monsters[unitCount].homeX = this.monsters[unitCount].x;
                    this.monsters[unitCount].homeY = this.monsters[unitCount].y;
                    this.monsters[unitCount].sourceIndex = (byte)i;
                    this.monsters[unitCount].nameIndex = this.monsters[unitCount].kind;
                    // Building units and placed units share one counter, so monsters must hold
                    // both together.
                    ++unitCount;
                }
            }

            in.read(data, 0, 2);
            short spawnCount = readShort(data, 0);
            this.escort.status = 0;
            int allyIndex = 1;
            byte nameSlot = 8;

            for(int i = 0; i < spawnCount; ++i) {
                in.read(data, 0, 6);
                short code;
                // Code 1000 is the player start. 400 and up set the escort. 200 to 299 are named
                // characters with id code - 200. 100 to 103 and all other codes are plain unit
                // kinds.
                if((code = readShort(data, 0)) == 1000) {
                    this.player.x = readShort(data, 2);
                    this.player.y = readShort(data, 4);
                } else if(code >= 400) {
                    if(code == 400) {
                        this.escort.kind = 9;
                        this.escortImages[0] = Image.createImage("/wagon.png");
                        this.escortImages[1] = null;
                        this.escort.status = 3;
                        this.escort.hp = 500;
                        this.escort.maxHp = 500;
                    } else if(code == 401) {
                        this.escort.kind = 10;
                        this.escortImages[0] = Image.createImage("/hmove8.png");
                        this.escortImages[1] = Image.createImage("/hdown8.png");
                        // Only maps 3, 14 and 19 set a destination for this escort. On other maps
                        // the previous values stay.
                        if(this.battleConfig[7] == 3) {
                            this.escort.characterId = 32;
                            this.escort.targetX = 752;
                            this.escort.targetY = 112;
                        } else if(this.battleConfig[7] == 14) {
                            this.escort.characterId = 8;
                            this.escort.targetX = 80;
                            this.escort.targetY = 1408;
                        } else if(this.battleConfig[7] == 19) {
                            this.escort.characterId = 12;
                            this.escort.targetX = 238;
                            this.escort.targetY = 998;
                        }

                        this.escort.status = 2;
                        this.escort.hp = 300;
                        this.escort.maxHp = 300;
                    }

                    this.escort.homeX = readShort(data, 2);
                    this.escort.homeY = readShort(data, 4);
                    this.escort.sourceIndex = 0;
                    this.escort.direction = 0;
                } else {
                    this.monsters[unitCount].status = 2;
                    if(code >= 200 && code < 300) {
                        this.monsters[unitCount].kind = 8;
                        this.monsters[unitCount].characterId = (byte)(code - 200);
                        // On map 13 every named character shows the same name.
                        if(this.battleConfig[7] == 13) {
                            this.unitNames[nameSlot] = strings[83];
                        } else {
                            this.unitNames[nameSlot] = strings[50 + this.monsters[unitCount].characterId];
                        }

                        // Named units use slots 8 and up in unitNames. Kinds below 7 use their
                        // kind as the name index.
                        this.monsters[unitCount].nameIndex = nameSlot;
                        ++nameSlot;
                        // The character matching battleConfig[0] becomes the leader that other
                        // code tracks.
                        if(this.monsters[unitCount].characterId == this.battleConfig[0]) {
                            this.leaderIndex = unitCount;
                        }
                    } else if(code == 100) {
                        this.monsters[unitCount].kind = 7;
                        // Allies take their characters from battleConfig[1], [2] and on, in file
                        // order.
                        this.monsters[unitCount].characterId = this.battleConfig[allyIndex];
                        this.unitNames[nameSlot] = strings[50 + this.monsters[unitCount].characterId];
                        this.monsters[unitCount].nameIndex = nameSlot;
                        ++nameSlot;
                        ++allyIndex;
                    } else if(code == 101) {
                        this.monsters[unitCount].kind = 4;
                    } else if(code == 102) {
                        this.monsters[unitCount].kind = 2;
                    } else if(code == 103) {
                        this.monsters[unitCount].kind = 6;
                    } else {
                        this.monsters[unitCount].kind = 3;
                    }

                    this.monsters[unitCount].x = readShort(data, 2);
                    this.monsters[unitCount].y = readShort(data, 4);
                    this.initEnemy(unitCount);
                    this.monsters[unitCount].deathTimer = 0;
                    if(this.monsters[unitCount].kind < 7) {
                        this.monsters[unitCount].nameIndex = this.monsters[unitCount].kind;
                    }

                    ++unitCount;
                }
            }

            // Starting in the top half faces 3 (270 degrees), otherwise 1 (90 degrees).
            if(this.player.y < this.mapHeight / 2) {
                this.player.facing = 3;
            } else {
                this.player.facing = 1;
            }

            this.player.angle = this.player.facing * 90;
            this.player.action = 3;
            this.player.moveTimer = 0;
            this.player.skillTimer = 0;
            this.player.frameIndex = 0;
            in.close();
            this.scrollDirX = 0;
            this.scrollDirY = 0;
            this.cameraLocked = false;
            this.targetIndex = -1;
            // Cleared first so a failed image load does not leave the previous map's tiles in
            // place.
            this.tileOverlayImage = null;
            this.sharedTileImage = null;
            this.tileImage = Image.createImage(new StringBuffer().append("/t").append(this.battleConfig[6]).append("0.png").toString());
            this.tileOverlayImage = Image.createImage(new StringBuffer().append("/t").append(this.battleConfig[6]).append("1.png").toString());
            // The shared tile sheet exists only in modes 2 and up and stays null otherwise.
            if(this.gameMode >= 2) {
                this.sharedTileImage = Image.createImage("/t.png");
            }

            if(this.battleConfig[7] == 7) {
                this.unitNames[7] = strings[50 + this.battleConfig[0]];

                // Map 7 names the leader in slot 7 and four allies in slots 8 to 11.
                for(int i = 0; i < 4; ++i) {
                    this.unitNames[i + 8] = strings[50 + this.battleConfig[i + 1]];
                }
            }

            // Maps 0, 23 and 24 use ground type 7; all others use 8.
            if(this.battleConfig[7] == 0 || this.battleConfig[7] == 23 || this.battleConfig[7] == 24) {
                this.groundType = 7;
                return;
            }

            this.groundType = 8;
            return;
        } catch (Exception ex) {
            // Any failure returns silently and leaves the map partly loaded.
            return;
        }

    }
}
