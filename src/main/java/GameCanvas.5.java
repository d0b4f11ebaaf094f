import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas holding game state. All persistence goes through the "sammu" record store:
 * record 1 holds five settings ints, record 2 the 1516-byte progress save and record 3 a 512-byte
 * resume snapshot.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private Sammu game;

    /**
     * Releasing a key on screen 15 while in state 4 returns the player to state 3.
     */
    public final void keyReleased(int k) {
        if (screenState == 15 && player.battleState == 4) {
            player.battleState = 3;
        }
    }

    /**
     * Battle target selection. targetPos is always targetIndex * 90, so index 2 gives 180. Each
     * new pick sets flashTimer to 4, and picking the same index again while it is still above zero
     * counts as a double selection. States other than 3, 5, 8, 9 and 11 ignore the call.
     */
    private void selectItem(int index) {
        if (player.battleState == 3) {
            // Same target picked again within the window: enter state 5 and set comboFlag.
            if (flashTimer > 0 && player.targetIndex == index) {
                player.battleState = 5;
                player.comboFlag = 1;
            } else {
                player.targetIndex = index;
                player.targetPos = player.targetIndex * 90;
                player.battleState = 4;
                flashTimer = 4;
            }
        } else if (player.battleState == 5) {
            // The same target again within the window leaves state 5. A different target retargets
            // and restarts the window but stays in 5.
            if (flashTimer > 0 && player.targetIndex == index) {
                player.battleState = 3;
            } else {
                player.targetIndex = index;
                player.targetPos = player.targetIndex * 90;
                flashTimer = 4;
            }
        } else if (player.battleState == 8) {
            // Repeating the target while the meter is at most 4 adds 5, so this path never pushes
            // the meter above 9.
            if (player.targetIndex == index && player.comboMeter <= 4) {
                player.comboMeter += 5;
            } else if (player.comboMeter < 5) {
                player.targetIndex = index;
                player.targetPos = player.targetIndex * 90;
                player.battleState = 4;
                player.comboMeter = 0;
                player.strikeCount = 0;
                flashTimer = 4;
            } else {
                // With the meter at 5 or more, a new target only moves the aim.
                player.targetIndex = index;
                player.targetPos = player.targetIndex * 90;
            }
        } else if (player.battleState == 11 || player.battleState == 9) {
            // States 9 and 11 only move the aim.
            player.targetIndex = index;
            player.targetPos = player.targetIndex * 90;
        }
    }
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
    private short flashTimer;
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
    private Effect[] drops;
    private byte[] attrs;
    private short[] attacks = new short[50];
    private short[] attackDelays = new short[50];
    private Image background;
    private Image shadowImage;
    private Image portraitImage;
    private Image backBuffer;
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
    private byte chapter;
    private byte bossKills;
    private byte comboStep;
    private short fadeStep;
    private short attackCooldown;
    private short cursorSlot;
    private short comboCount2;
    private short animationStep;
    private short gameMode;
    private short messageTimer;
    private short itemCount;
    private short loadedHeroType;
    private String[] messageLines;
    private String[] displayStrings;
    private byte[] completions;
    private byte[] config;
    private short bestScore;
    private int bestScore2;
    private int lastKey;
    private int heldKey;
    private int recordFlags;
    private int lastRoll;
    private boolean introPlayed;
    private int bonusScore;
    private String[] hintLines;

    /**
     * Only these two names are recognised and any other reports false. "/sm.tmp" exists only when
     * record 3 starts with a positive byte, which saveSettings sets to 1 and loadRecords leaves at
     * 0. A missing record or a store error also reports false.
     */
    private static boolean recordExists(String storeName) {
        RecordStore store = null;
        try {
            if (storeName.equals("/sm.sav")) {
                return true;
            }
            if (storeName.equals("/sm.tmp")) {
                store = RecordStore.openRecordStore("sammu", true);
                byte[] data = store.getRecord(3);
                if (data != null && data[0] > 0) {
                    return true;
                }
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return false;
    }

    /**
     * On first run this creates the records in the order the rest of the class relies on. A new
     * store hands out IDs 1, 2 and 3 to the settings ints, the default save and a zeroed snapshot
     * whose first byte of 0 marks it empty.
     */
    private void loadRecords() {
        RecordStore store = null;
        try {
            // Store errors are swallowed, and the fields keep their previous values.
            store = RecordStore.openRecordStore("sammu", true);
            if (store.getNumRecords() == 0) {
                byte[] record = new byte[20];
                lastKey = 1;
                heldKey = 1;
                bestScore2 = 50;
                recordFlags = 0;
                lastRoll = 0;
                // Five ints at offsets 0, 4, 8, 12 and 16 fill the 20 bytes. The else branch and
                // saveRecords use the same offsets.
                writeInt(record, 0, lastKey);
                writeInt(record, 4, heldKey);
                writeInt(record, 8, bestScore2);
                writeInt(record, 12, recordFlags);
                writeInt(record, 16, lastRoll);
                store.addRecord(record, 0, record.length);
                byte[] save = buildSaveData();
                store.addRecord(save, 0, save.length);
                byte[] empty = new byte[512];
                for (int i = 0; i < empty.length; ++i) {
                    empty[i] = 0;
                }
                store.addRecord(empty, 0, empty.length);
            } else {
                byte[] record = store.getRecord(1);
                lastKey = readInt(record, 0);
                heldKey = readInt(record, 4);
                bestScore2 = readInt(record, 8);
                recordFlags = readInt(record, 12);
                lastRoll = readInt(record, 16);
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Overwrites record 1 only; loadRecords creates it on first run.
     */
    private void saveRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            byte[] record = new byte[20];
            writeInt(record, 0, lastKey);
            writeInt(record, 4, heldKey);
            writeInt(record, 8, bestScore2);
            writeInt(record, 12, recordFlags);
            writeInt(record, 16, lastRoll);
            store.setRecord(1, record, 0, record.length);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Default progress save. Bytes 0-2 hold completions and 3-6 gold (starting at 1000). Bytes
     * 7-106 are five groups of 20 stage bytes and 107-126 two groups of 10, followed by 63 flags
     * at 127-189. Then come 17 hero blocks of 78 bytes: 190 + 17*78 = 1516, the array length.
     */
    private byte[] buildSaveData() {
        byte[] save = new byte[1516];
        save[0] = (byte) 0;
        save[1] = (byte) 0;
        save[2] = (byte) 0;
        writeInt(save, 3, 1000);
        int i;
        // The first entry of each group starts at 1 (offsets 7, 27, 47, 67, 87) and the rest at 0.
        for (i = 0; i < 100; ++i) {
            if (i % 20 == 0) {
                save[i + 7] = (byte) 1;
            } else {
                save[i + 7] = (byte) 0;
            }
        }
        // Offsets 107 and 117 start at 1.
        for (i = 0; i < 20; ++i) {
            if (i % 10 == 0) {
                save[i + 107] = (byte) 1;
            } else {
                save[i + 107] = (byte) 0;
            }
        }
        for (int i2 = 0; i2 < 63; ++i2) {
            save[i2 + 127] = (byte) 0;
        }
        // one 78-byte block per hero, starting at offset 190
        int i3 = 0;
        while (i3 < 17) {
            // Heroes 0, 1, 2, 5, 6, 9 and 10 start unlocked; 3, 4, 7, 8 and 11 upward start
            // locked.
            if (i3 != 3 && i3 != 4 && i3 != 7 && i3 != 8 && i3 < 11) {
                save[i3 * 78 + 190] = (byte) 1;
            } else {
                save[i3 * 78 + 190] = (byte) 0;
            }
            save[i3 * 78 + 191] = (byte) 1;
            save[i3 * 78 + 192] = (byte) tileMap[i3][0];
            // Block +3: a tileMap value of 110 maps to 69, otherwise value/20*13 with integer
            // division, so 45 gives 26.
            if (tileMap[i3][0] == (byte) 110) {
                save[i3 * 78 + 193] = (byte) 69;
            } else {
                save[i3 * 78 + 193] = (byte) (tileMap[i3][0] / 20 * 13);
            }
            writeShort(save, i3 * 78 + 194, (short) tileMap[i3][10]);
            writeShort(save, i3 * 78 + 196, (short) tileMap[i3][11]);
            writeShort(save, i3 * 78 + 198, (short) tileMap[i3][12]);
            writeShort(save, i3 * 78 + 200, (short) tileMap[i3][13]);
            save[i3 * 78 + 202] = (byte) 1;
            save[i3 * 78 + 203] = (byte) 1;
            save[i3 * 78 + 204] = (byte) 1;
            save[i3 * 78 + 205] = (byte) 1;
            writeInt(save, i3 * 78 + 206, 0);
            save[i3 * 78 + 210] = (byte) 1;
            writeInt(save, i3 * 78 + 211, 0);
            save[i3 * 78 + 215] = (byte) 0;
            // Block +26..+30 are the five item slots, each starting at -1.
            save[i3 * 78 + 216] = (byte) -1;
            save[i3 * 78 + 217] = (byte) -1;
            save[i3 * 78 + 218] = (byte) -1;
            save[i3 * 78 + 219] = (byte) -1;
            save[i3 * 78 + 220] = (byte) -1;
            // Block +31 (armorId on load) is 6 for values above 100, otherwise value/20, so 45
            // gives 2.
            if (tileMap[i3][0] > 100) {
                save[i3 * 78 + 221] = (byte) 6;
            } else {
                save[i3 * 78 + 221] = (byte) (tileMap[i3][0] / 20);
            }
            writeShort(save, i3 * 78 + 222, (short) 0);
            // Block +34..+63, the 30 skill levels, start at -1.
            for (i = 0; i < 30; ++i) {
                save[i3 * 78 + 224 + i] = (byte) -1;
            }
            writeInt(save, i3 * 78 + 254, 0);
            save[i3 * 78 + 258] = (byte) 1;
            save[i3 * 78 + 259] = (byte) 0;
            ++i3;
        }
        return save;
    }

    /**
     * Replaces record 2 with the default save, discarding all progress.
     */
    private void saveProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            byte[] save = buildSaveData();
            store.setRecord(2, save, 0, save.length);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Each flag loads one section of record 2. Every copy lands in attrs from index 0, so a later
     * copy overwrites an earlier one; with readPlayer set, attrs ends up holding the hero block.
     */
    final void loadGame(boolean readCompletions, boolean readStage, boolean readFlags, boolean readPlayer) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            byte[] save = store.getRecord(2);
            if (readCompletions) {
                completions[0] = save[0];
                completions[1] = save[1];
                completions[2] = save[2];
            gold = readInt(save, 3);
            }
            if (readStage || readPlayer) {
                // comboCount2 picks the stage region. Values 5 and 6 take the 10-byte groups at
                // 107 and 117, and any other value takes a 20-byte group at comboCount2*20 + 7, so
                // 2 reads from 47.
                if (comboCount2 == 5) {
                    System.arraycopy(save, 107, attrs, 0, 10);
                } else if (comboCount2 == 6) {
                    System.arraycopy(save, 117, attrs, 0, 10);
            } else {
                System.arraycopy(save, comboCount2 * 20 + 7, attrs, 0, 20);
                }
            }
            if (readFlags) {
                System.arraycopy(save, 127, attrs, 0, 63);
            }
            if (readPlayer) {
                // These offsets must match saveGame's writePlayer branch and buildSaveData.
                System.arraycopy(save, player.heroType * 78 + 190, attrs, 0, 78);
                if (attrs[0] == (byte) 1) {
                    player.battleState = 3;
                } else {
                    player.battleState = 0;
                }
                player.level = attrs[1];
                player.stageIndex = attrs[2];
                player.subStage = (byte) attrs[3];
                player.stageFlag = (byte) save[player.stageIndex];
                player.attackPower = readShort(attrs, 4);
                player.defense = readShort(attrs, 6);
                player.speed = readShort(attrs, 8);
                player.luck = readShort(attrs, 10);
                player.equipSlots[0] = (byte) attrs[12];
                player.equipSlots[1] = (byte) attrs[13];
                player.equipSlots[2] = (byte) attrs[14];
                player.equipSlots[3] = (byte) attrs[15];
                player.exp = readInt(attrs, 16);
                player.rank = attrs[20];
                player.stamina = readInt(attrs, 21);
                player.weaponId = attrs[25];
                player.itemSlots[0] = (byte) attrs[26];
                player.itemSlots[1] = (byte) attrs[27];
                player.itemSlots[2] = (byte) attrs[28];
                player.itemSlots[3] = (byte) attrs[29];
                player.itemSlots[4] = (byte) attrs[30];
                player.armorId = attrs[31];
                player.magic = readShort(attrs, 32);
                for (int i = 0; i < 30; ++i) {
                    player.skillLevels[i] = (byte) attrs[i + 34];
                }
                player.coins = readInt(attrs, 64);
                player.titleId = attrs[68];
                player.classId = attrs[69];
                // Byte +70 is only read for hero types 13 and up, as in saveGame.
                if (player.heroType >= 13) {
                    player.bonusLevel = attrs[70];
                }
                recomputeStats();
                // With shield turns left, the ranges are half of attack power and speed, so 30
                // attack gives rangeX 15. Otherwise both are 0.
                if (player.shieldTurns > 0) {
                    player.rangeX = (short) (player.attackPower / 2);
                    player.rangeY = (short) (player.speed / 2);
                } else {
                    player.rangeX = (short) 0;
                    player.rangeY = (short) 0;
                }
                String[] strArray = displayStrings;
                // Hero names sit at skillNames[50 + heroType]; unlockLevel uses the same offset.
                int i4 = 50 + player.heroType;
                String str = skillNames[i4];
                strArray[7] = str;
            }
        } catch (RecordStoreException e) {
            // On a store error, record 2 is reset to the default save.
            saveProgress();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * A missing or unreadable /h<heroType>.png is ignored and the previous portrait stays.
     */
    private void loadBackground() {
        try {
            portraitImage = Image.createImage(new StringBuffer().append("/h").append(player.heroType).append(".png").toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Read-modify-write of record 2 in which only the selected sections change. The stage value
     * lands at stageIndex + 7, so stageIndex must be 0..119 to stay in the stage region.
     * writeFlags marks the flag at 127 + cursorSlot, which must be 0..62.
     */
    final void saveGame(boolean writeCompletions, boolean writeStage, int stageIndex, int stageValue, boolean writeFlags, boolean writePlayer) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            byte[] save = store.getRecord(2);
            if (writeCompletions) {
                save[0] = completions[0];
                save[1] = completions[1];
                save[2] = completions[2];
                writeInt(save, 3, gold);
            }
            if (writeStage) {
                save[stageIndex + 7] = (byte) stageValue;
            }
            if (writeFlags) {
                save[127 + cursorSlot] = (byte) 1;
            }
            if (writePlayer) {
                // Writing a hero block also marks that hero unlocked at +0. The offsets mirror
                // loadGame.
                int base = player.heroType * 78 + 190;
                save[base] = (byte) 1;
                save[base + 1] = (byte) player.level;
                save[base + 2] = (byte) player.stageIndex;
                save[base + 3] = (byte) player.subStage;
                writeShort(save, base + 4, (short) player.attackPower);
                writeShort(save, base + 6, (short) player.defense);
                writeShort(save, base + 8, (short) player.speed);
                writeShort(save, base + 10, (short) player.luck);
                save[base + 12] = player.equipSlots[0];
                save[base + 13] = player.equipSlots[1];
                save[base + 14] = player.equipSlots[2];
                save[base + 15] = player.equipSlots[3];
                writeInt(save, base + 16, player.exp);
                save[base + 20] = (byte) player.rank;
                writeInt(save, base + 21, player.stamina);
                save[base + 25] = (byte) player.weaponId;
                save[base + 26] = player.itemSlots[0];
                save[base + 27] = player.itemSlots[1];
                save[base + 28] = player.itemSlots[2];
                save[base + 29] = player.itemSlots[3];
                save[base + 30] = player.itemSlots[4];
                save[base + 31] = player.armorId;
                writeShort(save, base + 32, (short) player.magic);
                for (int i = 0; i < 30; ++i) {
                    save[i + base + 34] = (byte) player.skillLevels[i];
                }
                writeInt(save, base + 64, player.coins);
                save[base + 68] = (byte) player.titleId;
                save[base + 69] = (byte) player.classId;
                if (player.heroType >= 13) {
                    save[base + 70] = (byte) player.bonusLevel;
                }
            }
            store.setRecord(2, save, 0, save.length);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Marks hero index unlocked in record 2 and queues a message naming it; all other saved fields
     * are left as they are.
     */
    private void unlockLevel(int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            byte[] save = store.getRecord(2);
            itemCount = (short) index;
            bestScore = (short) 2;
            messageLines[0] = new StringBuffer().append(skillNames[index + 50]).append(" \u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9!").toString();
            save[index * 78 + 190] = (byte) 1;
            store.setRecord(2, save, 0, save.length);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Resume snapshot in record 3. Byte 0 set to 1 is what recordExists checks for "/sm.tmp".
     * Fixed fields run to offset 47, and byte 48 counts the surviving monsters. Each monster then
     * takes 3 bytes: its index, then total - base as a short. After them come an effect count and
     * one index byte per live effect. With 2 monsters the entries sit at 49 and 52, the effect
     * count at 55 and the effect indices from 56.
     */
    private void saveSettings() {
        byte[] template = new byte[512];
        int i;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            for (i = 0; i < template.length; ++i) {
                template[i] = (byte) 0;
            }
            template[0] = (byte) 1;
            i = 0;
            while (i < 9) {
                template[i + 1] = (byte) config[i];
                ++i;
            }
            template[10] = (byte) gameMode;
            template[11] = (byte) player.heroType;
            template[12] = (byte) player.skin;
            writeShort(template, 13, (short) player.posX);
            writeShort(template, 15, (short) player.posY);
            writeShort(template, 17, (short) player.hp);
            writeShort(template, 19, (short) player.mp);
            writeShort(template, 21, (short) activeUnit.hp);
            writeShort(template, 23, (short) activeUnit.mp);
            writeShort(template, 25, (short) activeUnit.base);
            template[27] = (byte) activeUnit.unitState;
            writeInt(template, 28, cityIndex);
            writeInt(template, 32, frameCount);
            template[36] = (byte) difficulty;
            template[37] = (byte) chapter;
            template[38] = (byte) bossKills;
            template[39] = (byte) comboStep;
            template[40] = (byte) cursorSlot;
            template[41] = (byte) player.facing;
            writeShort(template, 42, (short) player.distance);
            writeInt(template, 44, bonusScore);
            // The count pass and the write pass must use the same test, or the count byte will not
            // match the entries loadSettings walks.
            i = 0;
            for (int i2 = 0; i2 < monsters.length; ++i2) {
                if (monsters[i2].status <= 1 || monsters[i2].unitState < 2) {
                    continue;
                }
                ++i;
            }
            template[48] = (byte) i;
            i = 49;
            for (int i3 = 0; i3 < monsters.length; ++i3) {
                if (monsters[i3].status <= 1 || monsters[i3].unitState < 2) {
                    continue;
                }
                // Indices and counts are single bytes, so they round-trip only below 128. Also, 49
                // + 3 per monster + 1 + 1 per effect must fit in 512 bytes.
                template[i] = (byte) i3;
                writeShort(template, i + 1, (short) (monsters[i3].total - monsters[i3].base));
                i += 3;
            }
            int n = 0;
            int i4 = 0;
            while (i4 < effects.length) {
                if (effects[i4].kind < 100 && effects[i4].status >= 2) {
                    ++n;
                }
                ++i4;
            }
            template[i] = (byte) n;
            int i5 = 0;
            ++i;
            while (i5 < effects.length) {
                if (effects[i5].kind < 100 && effects[i5].status >= 2) {
                    template[i] = (byte) i5;
                    ++i;
                }
                ++i5;
            }
            store.setRecord(3, template, 0, template.length);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Restores the snapshot saveSettings wrote, reading the same offsets.
     */
    private void loadSettings() {
        int exitIndex = 0;
        byte[] save = loadSaveData();
        for (int j = 0; j < 9; ++j) {
            config[j] = save[j + 1];
        }
        gameMode = (short) save[10];
        // heroType must be set before loadGame, which uses it to find the hero block.
        player.heroType = save[11];
        player.skin = save[12];
        loadGame(true, false, false, true);
        loadStageText(player.stageIndex, true);
        // Max values are derived from the reloaded stats before current hp and mp are applied:
        // attack 30, bonus 5 and rangeX 15 give maxHp 200.
        player.maxHp = (player.attackPower + player.bonusAttack - player.rangeX) * 10;
        player.hp = readShort(save, 17);
        player.maxMp = (player.defense + player.bonusDefense) * 5;
        player.mp = readShort(save, 19);
        // Level 3 needs 500 + 9*100 = 1400 exp.
        player.nextExp = 500 + player.level * player.level * 100;
        difficulty = save[36];
        loadAllImages();
        loadMap();
        loadEnemySprites(config[0], true);
        // These are restored after the loaders run, so the saved values are the last written.
        activeUnit.hp = readShort(save, 21);
        activeUnit.mp = readShort(save, 23);
        activeUnit.base = readShort(save, 25);
        activeUnit.unitState = save[27];
        cityIndex = readInt(save, 28);
        frameCount = readInt(save, 32);
        chapter = save[37];
        bossKills = save[38];
        comboStep = save[39];
        cursorSlot = (short) save[40];
        player.facing = save[41];
        player.distance = readShort(save, 42);
        bonusScore = readInt(save, 44);
        bonus = cityIndex;
        attackCooldown = 0;
        fadeStep = 0;
        paused = false;
        active = false;
        comboCount2 = 0;
        comboCount = 0;
        messageTimer = 0;
        introPlayed = true;
        player.comboMeter = 0;
        player.strikeCount = 0;
        loadedHeroType = -1;
        player.posX = readShort(save, 13);
        player.posY = readShort(save, 15);
        for (int i = 0; i < monsters.length; ++i) {
            if ((monsters[i]).unitState == 0) {
                continue;
            }
            // A monster absent from the saved list is switched off. A listed one has its base
            // lowered by the saved difference, so a stored 40 lowers base by 40.
            exitIndex = 0;
            while (exitIndex < save[48]) {
                if (save[exitIndex * 3 + 49] == i) {
                    break;
                }
                ++exitIndex;
            }
            if (exitIndex == save[48]) {
                (monsters[i]).unitState = 0;
                continue;
            }
            (monsters[i]).base -= readShort(save, exitIndex * 3 + 50);
        }
        // The effect section starts right after the monster entries: 49 + 3 per monster.
        int effectBase = 49 + save[48] * 3;
        for (int j = 0; j < effects.length; ++j) {
            exitIndex = 0;
            if (effects[j].status == 0) {
                continue;
            }
            while (exitIndex < save[effectBase]) {
                if (save[exitIndex + effectBase + 1] == j) {
                    break;
                }
                ++exitIndex;
            }
            // An effect missing from the list is switched off and clears bit 7 of map tiles at its
            // position, at 16 pixels per tile. Kinds below 2 clear one tile: row 48, col 32 gives
            // tile index 3*mapCols + 2. Kinds 6 to 13 clear a 3-row by 4-column block, and other
            // kinds touch no tiles.
            if (exitIndex == save[effectBase]) {
                effects[j].status = (byte) 0;
                if (effects[j].kind < 2) {
                    int k = (int) (effects[j].row / 16) * mapCols + (int) (effects[j].col / 16);
                    mapData[k] &= 127;
                    continue;
                }
                if (effects[j].kind < 6 || effects[j].kind > 13) {
                    continue;
                }
                int k = (int) (effects[j].row / 16);
                int l = (int) (effects[j].col / 16);
                for (int m = k; m < k + 3; ++m) {
                    for (int n = l; n < l + 4; ++n) {
                        mapData[m * mapCols + n] &= 127;
                    }
                }
            }
        }
        screenState = 14;
        animationStep = 10;
    }

}
