import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the game scene. renderScene paints the map, the depth-sorted
 * sprites, overlays, the HUD and the message box into graphics.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private Sammu sammu;
    private int[] rowOffsets = new int[91];
    private int[] colOffsets = new int[91];
    private byte[][] tileMap = new byte[17][14];
    /**
     * Rows of these part tables are (image offset, dx, dy, srcX, srcY, width, height), relative to
     * the unit's screen position.
     */
    private short[][] enemyTable = new short[52][7];
    /**
     * Same as the other part tables but without the image column: the image is 60 for the player
     * and 64 otherwise.
     */
    private short[][] bossData = new short[20][6];
    private short[][] battlerTable = new short[67][7];
    private short[][] bossTable = new short[23][7];
    private short[][] equipTable = new short[88][7];
    private short[][] animData = new short[48][7];
    /**
     * Indexed by sprite frame. Each row holds three part codes, and negative codes are skipped.
     */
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
    private short boxY;
    private short selectedIndex2;
    private short flashTimer;
    private short clipY2;
    private short clipW;
    private boolean paused;
    private boolean atStation;
    private boolean active;
    private short mapCols;
    private short mapWidth;
    private short mapHeight;
    private byte[] mapData;
    private Effect[] drops;
    private byte[] attrs;
    /**
     * Parallel draw queue of up to 50 entries: depth, tag and index into the owning array.
     */
    private short[] drawDepth = new short[50];
    private short[] attacks = new short[50];
    private short[] drawIds = new short[50];
    private Image background;
    private Image backgroundImage;
    private Image shadowImage;
    private Image bgImage;
    private Image buttonImage;
    private Image portraitImage;
    private Image[] bannerImages = new Image[2];
    private Image[] spriteImages = new Image[65];
    private Image bannerImage;
    private Graphics graphics;
    Player player;
    private Unit activeUnit;
    private Unit[] monsters;
    private Unit[] enemies;
    private Effect[] effects;
    private int frameCount;
    private int cityIndex;
    private int comboCount;
    int gold;
    private short attackCooldown;
    private short cursorItem;
    private short gameMode;
    private short messageTimer;
    private short equippedArmor;
    private short selectedIndex;
    private short lastEvent;
    private String currentText;
    private String[] messageLines;
    private Font font;
    private byte[] config;
    private short bestScore;
    private byte alertLevel;
    private int fontHeight;
    private char[] messageChars;


    /**
     * Draws one frame. It also advances state: alertLevel, active, burstFrame, messageTimer and
     * the typewriter text all change during the call, so it must run exactly once per tick.
     */
    private void renderScene() {
        int width, height, imageIdx, spriteIdx, drawX, drawY, srcX, srcY;
        spriteIdx = 0;
        imageIdx = 0;
        srcY = 0;
        srcX = 0;
        width = 0;
        height = 0;
        // Screen shake for player state 11 on odd frames. It runs before the clamps, so the nudge
        // can never move the view past the map edge.
        if (this.player.state == 11 && this.player.frame % 2 == 1) {
            this.cameraX++;
            this.cameraY2 += 2;
        }
        // Clamp to the far edge first, then to 0. On a map smaller than the screen the upper limit
        // goes negative, and the later lower clamp leaves the camera at 0. Example: mapHeight 320
        // and screenHeight 208 give a largest cameraY2 of 111.
        if (this.cameraY2 > this.mapHeight - this.screenHeight - 1) {
            this.cameraY2 = (short) (this.mapHeight - this.screenHeight - 1);
        }
        if (this.cameraX > this.mapWidth - this.screenWidth - 1) {
            this.cameraX = (short) (this.mapWidth - this.screenWidth - 1);
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY2 < 0) {
            this.cameraY2 = 0;
        }
        // mapWidth2 and hitTimer hold the last visible map pixel on the right and bottom. Every
        // cull test below compares against them. Example: cameraX 37 and screenWidth 176 give 212.
        this.mapWidth2 = (short) (this.cameraX + this.screenWidth - 1);
        this.hitTimer = (short) (this.cameraY2 + this.screenHeight - 1);
        int tileCol0 = this.cameraX / 16;
        int tileRow0 = this.cameraY2 / 16;
        int tileCol1 = this.mapWidth2 / 16;
        int tileRow1 = this.hitTimer / 16;
        // Pixel offset of the first partly visible tile. Example: cameraX 37 gives tileCol0 2 and
        // drawX 32 - 37 = -5.
        drawX = (tileCol0 << 4) - this.cameraX;
        drawY = (tileRow0 << 4) - this.cameraY2;
        int row, col, unitType;
        // While paused, the screen flashes white and black with alertLevel parity and counts down
        // to 0. No map is drawn, but sprites are still drawn over the fill.
        if (this.paused) {
            if (this.alertLevel % 2 == 1)
                this.graphics.setColor(255, 255, 255);
            else
                this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.alertLevel > 0)
                this.alertLevel--;
        } else if (this.active) {
            // alertLevel 2 fills black and 1 fills red. The map layer is skipped while active is
            // set.
            if (this.alertLevel == 2)
                this.graphics.setColor(0, 0, 0);
            else if (this.alertLevel == 1)
                this.graphics.setColor(255, 36, 0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // active clears only on the frame after alertLevel reaches 0, so the fill is drawn
            // once more at 0.
            if (this.alertLevel > 0) {
                this.alertLevel--;
            } else {
                this.active = false;
            }
        } else {
            // 绘制地图
            for (row = tileRow0; row <= tileRow1; row++) {
                for (col = tileCol0; col <= tileCol1; col++) {
                    // The tile byte drops its high bit and picks a 16x16 cell on an 8-column
                    // sheet. Example: 0x8B becomes 11, which is column 3, row 1, so the source is
                    // (48, 16).
                    unitType = (this.mapData[row * this.mapCols + col] & 0x7F) % 8;
                    int localRow = (this.mapData[row * this.mapCols + col] & 0x7F) / 8;
                    drawClipped(this.graphics, drawX + (col - tileCol0 << 4), drawY + (row - tileRow0 << 4), this.background, unitType << 4, localRow << 4, 16, 16);
                    // With config[7] at 8 or 14, tile (6, 14) gets a two-frame overlay that
                    // alternates with frameCount.
                    if ((this.config[7] == 8 || this.config[7] == 14) &&
                            unitType == 6 && localRow == 14) {
                        drawClipped(this.graphics, drawX + (col - tileCol0 << 4) - 2,
                                drawY + (row - tileRow0 << 4) - 14, this.spriteImages[12],
                                (this.frameCount % 2) * 20, 0, 20, 30);
                    }
                }
            }
            int j;
            for (j = 0; j < this.effects.length; j++) {
                // Effects of kind 100 and above are drawn here with the map, under all sprites. In
                // state 1 they show only on odd timer values, so they blink. The source row is
                // (kind - 100) * 16.
                if (this.effects[j].state != 0 && this.effects[j].kind >= 100 &&
                        this.effects[j].x + 8 > this.cameraX &&
                        this.effects[j].x < this.mapWidth2 &&
                        this.effects[j].y + 16 > this.cameraY2 &&
                        this.effects[j].y < this.hitTimer &&
                        (this.effects[j].state != 1 ||
                                this.effects[j].timer % 2 != 0)) {
                    drawClipped(this.graphics, this.effects[j].x - this.cameraX - 8,
                            this.effects[j].y - this.cameraY2 - 8, this.buttonImage, 0, (this.effects[j].kind - 100) << 4, 16, 16);
                }
            }
        }


        // 按Y坐标排序
        // 玩家和怪物
        this.cursorItem = 0;
        // Draw tags passed here are read back from attacks[i] by the draw loop. Monsters use their
        // kind directly (0 to 8), the player uses 100, enemies 200 plus kind, effects 300 plus
        // kind, and the active unit 400 plus kind. cursorItem is reset to 0 first so the queue
        // starts empty each frame.
        enqueue(100, 0, this.player.y); // 将玩家加入绘制队列
        for (int i = 0; i < this.monsters.length; i++) {
            // Cull margins allow for the sprite rising about 30 pixels above the unit's y and 8
            // pixels to either side.
            if (this.monsters[i].state != 0 && this.monsters[i].x + 8 >= this.cameraX &&
                    this.monsters[i].x - 8 <= this.mapWidth2 &&
                    this.monsters[i].y + 4 >= this.cameraY2 &&
                    this.monsters[i].y - 30 <= this.hitTimer) {
                enqueue(this.monsters[i].kind, i, this.monsters[i].y);
            }
        }
        // 敌人
        for (int i = 0; i < this.enemies.length; i++) {
            // Only enemy kinds up to 11 join the depth sort. Kinds 12 to 14 are drawn after all
            // sorted sprites. Enemies are not culled to the view.
            if (this.enemies[i].state >= 1 && this.enemies[i].kind <= 11) {
                enqueue(200 + this.enemies[i].kind, i, this.enemies[i].y);
            }
        }
        // 特效
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i].state != 0) {
                if (this.effects[i].kind < 3 &&
                        this.effects[i].x + 16 > this.cameraX &&
                        this.effects[i].x < this.mapWidth2 &&
                        this.effects[i].y + 24 > this.cameraY2 &&
                        this.effects[i].y < this.hitTimer) {
                    // Small effects sort by y + 8. The 64x48 effects of kinds 6 to 13 sort by y +
                    // 48, their lower edge, so units standing in front of them are drawn over
                    // them.
                    enqueue(300 + this.effects[i].kind, i, this.effects[i].y + 8);
                } else if (this.effects[i].kind >= 6 && this.effects[i].kind <= 13 &&
                        this.effects[i].x + 64 > this.cameraX &&
                        this.effects[i].x < this.mapWidth2 &&
                        this.effects[i].y + 48 > this.cameraY2 &&
                        this.effects[i].y < this.hitTimer) {
                    enqueue(300 + this.effects[i].kind, i, this.effects[i].y + 48);
                }
            }
        }
        // 活动单位
        if (this.activeUnit.state > 0) {
            if (this.activeUnit.kind == 9) {
                // A kind 9 unit is drawn from y - 41 with height 82, so y + 41 is its bottom edge
                // and the point it sorts by.
                enqueue(400 + this.activeUnit.kind, 0, this.activeUnit.y + 41);
            } else {
                enqueue(400 + this.activeUnit.kind, 0, this.activeUnit.y);
            }
        }

        // Stable bubble sort on drawDepth, ascending. It swaps only on strict greater-than, so
        // items with equal depth keep their enqueue order: player, then monsters, enemies,
        // effects, active unit. The lowest y is drawn first, and items nearer the bottom of the
        // screen paint over it. attacks and drawIds must be swapped in step with drawDepth, or
        // tags and indices come apart.
        for (int n = 0; n < this.cursorItem - 1; n++) {
            for (int k = this.cursorItem - 1; k > n; k--) {
                if (this.drawDepth[k - 1] > this.drawDepth[k]) {
                    short tmp = this.drawDepth[k - 1];
                    this.drawDepth[k - 1] = this.drawDepth[k];
                    this.drawDepth[k] = tmp;
                    tmp = this.drawIds[k - 1];
                    this.drawIds[k - 1] = this.drawIds[k];
                    this.drawIds[k] = tmp;
                    tmp = this.attacks[k - 1];
                    this.attacks[k - 1] = this.attacks[k];
                    this.attacks[k] = tmp;
                }
            }
        }

        // The shield is drawn before the sorted sprites, so it always sits behind them. It shows
        // on odd frames only, so it flickers.
        if (this.player.shieldTimer > 0 && this.frameCount % 2 == 1) {
            drawX = this.player.x - this.cameraX - 15;
            drawY = this.player.y - this.cameraY2 - 44;
            if (this.player.shieldType == 1) {
                drawClipped(this.graphics, drawX, drawY, this.spriteImages[20], 0, 0, 30, 44);
            } else {
                drawClipped(this.graphics, drawX, drawY, this.spriteImages[20], 30, 0, 30, 44);
            }
        }

        // 绘制按Y排序后的元素
        for (int i = 0; i < this.cursorItem; i++) {
            short uid = this.drawIds[i];
            int sx, sy;
            // Player frame indices select a dropData row, so each must stay below its 476 rows.
            // The highest index used is 472 + 3 = 475.
            if (this.attacks[i] == 100) { // 玩家
                sx = this.player.x - this.cameraX;
                sy = this.player.y - this.cameraY2;
                this.graphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                if (this.player.state == 3) {
                    spriteIdx = this.player.direction;
                } else if (this.player.state == 4) {
                    spriteIdx = 4 + (this.player.direction << 2) + this.player.frame;
                } else if (this.player.state == 5) {
                    spriteIdx = 20 + (this.player.direction << 2) + this.player.frame;
                } else if (this.player.state == 8) {
                    // Four 12-frame blocks from 36: the pose comes from tileMap, then 3 frames per
                    // direction. Example: pose 1, direction 2, frame 0 gives 36 + 12 + 6 = 54.
                    spriteIdx = 36 + this.tileMap[this.player.classId][this.player.skillIndex] * 12 + this.player.direction * 3 + this.player.frame;
                } else if (this.player.state == 9) {
                    // Entries from skillIndex + 5 onward in a tileMap row pick the state 9 pose
                    // family. A value matching none of the ranges leaves spriteIdx as set by the
                    // previously drawn item.
                    if (this.tileMap[this.player.classId][this.player.skillIndex + 5] == 12) {
                        spriteIdx = 84 + this.player.direction * 3 + this.player.frame;
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] >= 1 && this.tileMap[this.player.classId][this.player.skillIndex + 5] <= 5) {
                        spriteIdx = 168 + this.player.direction * 5 + this.player.frame;
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] == 11) {
                        spriteIdx = 96 + this.player.direction * 5 + this.player.frame;
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] >= 6 && this.tileMap[this.player.classId][this.player.skillIndex + 5] <= 10) {
                        spriteIdx = 116 + this.player.direction * 3 + this.player.frame;
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] == 15) {
                        spriteIdx = 156 + this.player.direction * 3 + this.player.frame;
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] == 13) {
                        if (this.player.stateTimer > 5) {
                            spriteIdx = 128 + this.player.direction * 7 + this.player.frame;
                        } else {
                            spriteIdx = 84 + this.player.direction * 3 + this.player.frame;
                        }
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] == 14) {
                        if (this.player.stateTimer > 5) {
                            spriteIdx = 132 + this.player.direction * 7 + this.player.frame;
                        } else {
                            spriteIdx = 84 + this.player.direction * 3 + this.player.frame;
                        }
                    } else if (this.tileMap[this.player.classId][this.player.skillIndex + 5] >= 16 && this.tileMap[this.player.classId][this.player.skillIndex + 5] <= 20) {
                        spriteIdx = 116 + this.player.direction * 3 + this.player.frame;
                    }
                    if (this.tileMap[this.player.classId][this.player.skillIndex + 5] >= 11 && this.tileMap[this.player.classId][this.player.skillIndex + 5] <= 15 && this.player.frame % 2 == 1) {
                        this.graphics.drawImage(this.spriteImages[13], sx - 15, sy - 30, 0);
                    }
                } else if (this.player.state == 10) {
                    spriteIdx = 116 + this.player.direction * 3 + this.player.frame;
                } else if (this.player.state == 11) {
                    spriteIdx = 188 + this.player.frame;
                    if (this.player.frame % 2 == 1) {
                        if (this.player.shieldCount > 0) {
                            drawClipped(this.graphics, sx - 15, sy - 44, this.spriteImages[20], 0, 0, 30, 44);
                        } else {
                            this.graphics.drawImage(this.spriteImages[13], sx - 15, sy - 30, 0);
                        }
                    }
                } else if (this.player.state == 13 || this.player.state == 14 || this.player.state == 18) {
                    spriteIdx = 192 + this.player.direction * 3 + this.player.frame;
                } else if (this.player.state == 15) {
                    spriteIdx = 204 + (this.player.direction << 2) + this.player.frame;
                    sy -= this.player.jumpHeight;
                }
            } else if (this.attacks[i] == 7 || this.attacks[i] == 8) {
                sx = this.monsters[uid].x - this.cameraX;
                sy = this.monsters[uid].y - this.cameraY2;
                if (this.monsters[uid].state >= 2) {
                    this.graphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                }
                // A kind 8 monster in state 2 shows only a blinking marker on even timer values.
                // It then skips its parts and HP bar.
                if (this.monsters[uid].state == 2 && this.attacks[i] == 8) {
                    if (this.monsters[uid].timer % 2 == 0) {
                        drawClipped(this.graphics, sx - 6, sy - 32, this.spriteImages[19], 0, 0, 13, 37);
                    }
                    continue;
                } else if (this.monsters[uid].state == 3 || this.monsters[uid].state == 7 || this.monsters[uid].state == 2) {
                    spriteIdx = this.monsters[uid].direction;
                } else if (this.monsters[uid].state == 4 || this.monsters[uid].state == 12) {
                    spriteIdx = 4 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                } else if (this.monsters[uid].state == 5) {
                    spriteIdx = 20 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                } else if (this.monsters[uid].state == 8) {
                    if (this.monsters[uid].timer > 6) {
                        spriteIdx = 4 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                    } else if (this.monsters[uid].kind == 7) {
                        // Kind 7 always takes its state 8 pose from row 0 of tileMap, whatever its
                        // classId.
                        spriteIdx = 36 + this.tileMap[0][this.monsters[uid].skillIndex] * 12 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else {
                        spriteIdx = 36 + this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex] * 12 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    }
                } else if (this.monsters[uid].state == 9) {
                    if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] == 12) {
                        spriteIdx = 84 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] >= 1 && this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] <= 5) {
                        spriteIdx = 168 + this.monsters[uid].direction * 5 + this.monsters[uid].frame;
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] == 11) {
                        spriteIdx = 96 + this.monsters[uid].direction * 5 + this.monsters[uid].frame;
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] >= 6 && this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] <= 10) {
                        spriteIdx = 116 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] == 15) {
                        spriteIdx = 156 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] == 13) {
                        if (this.monsters[uid].timer > 4) {
                            spriteIdx = 128 + this.monsters[uid].direction * 7 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 84 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        }
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] == 14) {
                        if (this.monsters[uid].timer > 4) {
                            spriteIdx = 132 + this.monsters[uid].direction * 7 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 84 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        }
                    } else if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] >= 16 && this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] <= 20) {
                        spriteIdx = 116 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    }
                    if (this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] >= 11 && this.tileMap[this.monsters[uid].classId][this.monsters[uid].skillIndex + 5] <= 15 && this.monsters[uid].frame % 2 == 1) {
                        this.graphics.drawImage(this.spriteImages[13], sx - 15, sy - 30, 0);
                    }
                } else if (this.monsters[uid].state == 11) {
                    spriteIdx = 188 + this.monsters[uid].frame;
                } else if (this.monsters[uid].state == 13 || this.monsters[uid].state == 14) {
                    spriteIdx = 192 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                } else if (this.monsters[uid].state == 15) {
                    spriteIdx = 204 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                    sy -= this.monsters[uid].jumpHeight;
                } else if (this.monsters[uid].state == 6) {
                    if (this.monsters[uid].timer >= 10) {
                        spriteIdx = 4 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                    } else {
                        spriteIdx = this.monsters[uid].direction;
                    }
                } else if (this.monsters[uid].state == 1) {
                    // Blink while timer is below 8: odd timer values skip the whole monster,
                    // including its HP bar.
                    if (this.monsters[uid].timer < 8 && this.monsters[uid].timer % 2 == 1) {
                        continue;
                    }
                    this.graphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                    spriteIdx = 204 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                    sy -= this.monsters[uid].jumpHeight;
                }
            } else if (this.attacks[i] >= 0 && this.attacks[i] < 7) {
                sx = this.monsters[uid].x - this.cameraX;
                int baseY = this.monsters[uid].y - this.cameraY2;
                if (this.monsters[uid].state == 2 && this.attacks[i] < 2) {
                    if (this.monsters[uid].timer % 2 == 0) {
                        this.graphics.drawImage(this.spriteImages[19], sx - 6, baseY - 32, 0);
                    }
                    continue;
                } else {
                    if (this.monsters[uid].state >= 2) {
                        this.graphics.drawImage(this.shadowImage, sx - 8, baseY - 4, 0);
                    }
                    sy = baseY - this.monsters[uid].jumpHeight;
                    byte unitIdx;
                    // Kinds 4 and 5 reuse kind 0's frame blocks.
                    if (this.monsters[uid].kind == 4 || this.monsters[uid].kind == 5) {
                        unitIdx = 0;
                    } else {
                        unitIdx = this.monsters[uid].kind;
                    }
                    if (this.monsters[uid].state == 3 || this.monsters[uid].state == 7 || this.monsters[uid].state == 2) {
                        if (this.monsters[uid].kind == 6) {
                            spriteIdx = 456 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].kind == 3) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            // Each kind owns a 16-frame block at 220 (2 frames per direction) and
                            // at 268 (4 per direction). Example: kind 2, direction 1, frame 1
                            // gives 220 + 32 + 2 + 1 = 255.
                            spriteIdx = 220 + (unitIdx << 4) + (this.monsters[uid].direction << 1) + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 4 || this.monsters[uid].state == 12) {
                        if (this.monsters[uid].kind == 6) {
                            spriteIdx = 456 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 8) {
                        if (this.monsters[uid].kind == 2) {
                            spriteIdx = 252 + (this.monsters[uid].direction << 1) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].kind == 6) {
                            spriteIdx = 348 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].kind == 3) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].timer > 4) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 332 + (unitIdx << 3) + this.monsters[uid].direction;
                        }
                    } else if (this.monsters[uid].state == 13) {
                        if (this.monsters[uid].kind == 6) {
                            spriteIdx = 444 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 364 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 14) {
                        spriteIdx = 376 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.monsters[uid].state == 15) {
                        if (this.monsters[uid].kind == 6) {
                            spriteIdx = 444 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 388 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 17) {
                        spriteIdx = 404 + (this.monsters[uid].direction << 3) + this.monsters[uid].frame;
                    } else if (this.monsters[uid].state == 18) {
                        spriteIdx = 436 + (this.monsters[uid].direction << 1) + this.monsters[uid].frame;
                    } else if (this.monsters[uid].state == 6) {
                        if (this.monsters[uid].timer >= 10) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 220 + (unitIdx << 4) + (this.monsters[uid].direction << 1) + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 1) {
                        if (this.monsters[uid].timer < 8 && this.monsters[uid].timer % 2 == 1) {
                            continue;
                        }
                        this.graphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                        if (this.monsters[uid].kind == 6) {
                            spriteIdx = 472 + this.monsters[uid].direction;
                        } else {
                            spriteIdx = 388 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        }
                    }
                }
            } else if (this.attacks[i] >= 200 && this.attacks[i] < 300) { // 敌人
                // The tag is rewritten in place to the bare enemy kind, so the checks below
                // compare against kinds. Every enemy branch ends in continue, so the parts loop
                // and HP bar never see the rewritten value.
                this.attacks[i] -= 200;
                // Enemy in state 1 with timer 0: only the middle frame (x 33) of the 33-pixel
                // burst strip is drawn.
                if (this.enemies[uid].state == 1 && this.enemies[uid].timer == 0) {
                    drawClipped(this.graphics, this.enemies[uid].x - this.cameraX - 16, this.enemies[uid].y - this.cameraY2 - 15, this.spriteImages[5], 33, 0, 33, 29);
                    continue;
                } else if (this.attacks[i] == 4 || this.attacks[i] == 9 || this.attacks[i] == 1 || this.attacks[i] == 5) {
                    drawX = this.enemies[uid].x - this.cameraX - 19;
                    drawY = this.enemies[uid].y - this.cameraY2 - 59;
                    int frameIdx;
                    if (this.attacks[i] == 4) {
                        frameIdx = 47;
                    } else {
                        frameIdx = 46;
                    }
                    // Strips of 39x63 frames, with frame selecting the column. Kind 4 uses image
                    // 47 and kinds 1, 5 and 9 use image 46.
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[frameIdx], this.enemies[uid].frame * 39, 0, 39, 63);
                    continue;
                } else if (this.attacks[i] == 3) {
                    // Kind 3 takes battlerTable rows 32 to 35, one per direction.
                    int tableRow = 32 + this.enemies[uid].direction;
                    imageIdx = 29 + this.battlerTable[tableRow][0];
                    drawX = this.enemies[uid].x - this.cameraX + this.battlerTable[tableRow][1];
                    drawY = this.enemies[uid].y - this.cameraY2 + this.battlerTable[tableRow][2];
                    srcX = this.battlerTable[tableRow][3];
                    srcY = this.battlerTable[tableRow][4];
                    width = this.battlerTable[tableRow][5];
                    height = this.battlerTable[tableRow][6];
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[imageIdx], srcX, srcY, width, height);
                    continue;
                } else if (this.attacks[i] == 6 || this.attacks[i] == 7) {
                    drawX = this.enemies[uid].x - this.cameraX - 11;
                    drawY = this.enemies[uid].y - this.cameraY2 - 12;
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[44], this.enemies[uid].frame * 22, 0, 22, 24);
                    continue;
                } else if (this.attacks[i] == 8) {
                    drawX = this.enemies[uid].x - this.cameraX;
                    drawY = this.enemies[uid].y - this.cameraY2;
                    // Directions 0 and 2 use a vertical 19x80 strip. Other directions use a
                    // horizontal 80x19 strip stepped down by frame.
                    if (this.enemies[uid].direction == 0 || this.enemies[uid].direction == 2) {
                        drawClipped(this.graphics, drawX - 10, drawY - 40, this.spriteImages[49], this.enemies[uid].frame * 19, 0, 19, 80);
                    } else {
                        drawClipped(this.graphics, drawX - 40, drawY - 10, this.spriteImages[50], 0, this.enemies[uid].frame * 19, 80, 19);
                    }
                    continue;
                }
                continue;
            } else if (this.attacks[i] >= 300 && this.attacks[i] < 400) { // 特效
                int ex = this.effects[uid].x - this.cameraX;
                int ey = this.effects[uid].y - this.cameraY2;
                if (this.effects[uid].kind >= 6 && this.effects[uid].kind <= 13) {
                    if (this.effects[uid].state == 3) {
                        this.graphics.drawImage(this.spriteImages[28], ex, ey, 0);
                    } else if (this.effects[uid].state == 2) {
                        // State 2 shows a staged icon from attackCooldown: 13 and up gives icon 2,
                        // 11 to 12 icon 3, 9 to 10 icon 4. At 8 or below nothing is drawn.
                        if (this.attackCooldown > 12) {
                            drawIcon(this.graphics, 2, ex, ey);
                        } else if (this.attackCooldown > 10 && this.attackCooldown <= 12) {
                            drawIcon(this.graphics, 3, ex, ey);
                        } else if (this.attackCooldown > 8 && this.attackCooldown <= 10) {
                            drawIcon(this.graphics, 4, ex, ey);
                        }
                    }
                    continue;
                } else if (this.effects[uid].kind < 2) {
                    // Kinds 0 and 1 use images 26 and 27. In state 1 with timer above 0, a burst
                    // frame is drawn instead.
                    if (this.effects[uid].state != 1 || this.effects[uid].timer <= 0) {
                        drawClipped(this.graphics, ex - 8, ey - 16,
                                this.spriteImages[26 + this.effects[uid].kind], 0, 0, 16, 24);
                    } else {
                        // Burst strip of three 33-pixel frames. Timer 2 gives x 0 and timer 1
                        // gives x 33.
                        drawClipped(this.graphics, ex - 17, ey - 16,
                                this.spriteImages[5], (2 - this.effects[uid].timer) * 33, 0, 33, 29);
                    }
                    continue;
                } else {
                    if (this.effects[uid].kind == 2) {
                        drawClipped(this.graphics, ex, ey, this.buttonImage, 0, 80, 16, 16);
                    }
                    continue;
                }
            } else {
                // The tag is reduced to the bare unit kind in place. This branch always continues,
                // so the parts loop below is reached only by the player and monster tags.
                this.attacks[i] -= 400;
                int ux = this.activeUnit.x - this.cameraX;
                int uy = this.activeUnit.y - this.cameraY2;
                if (this.attacks[i] == 9) {
                    drawClipped(this.graphics, ux - 15, uy - 41, this.bannerImages[0], this.activeUnit.frame * 31, 0, 31, 82);
                    if (this.activeUnit.timer > 0) {
                        drawClipped(this.graphics, ux - 17, uy - 15, this.spriteImages[5], (2 - this.activeUnit.timer) * 33, 0, 33, 29);
                    }
                    if (this.activeUnit.state == 1) {
                        drawClipped(this.graphics, ux, uy - 28, this.spriteImages[12], this.activeUnit.frame * 20, 0, 20, 30);
                        drawClipped(this.graphics, ux - 15, uy, this.spriteImages[12], this.activeUnit.frame * 20, 0, 20, 30);
                    }
                    uy -= 46;
                } else if (this.attacks[i] == 10) {
                    this.graphics.drawImage(this.shadowImage, ux - 8, uy - 4, 0);
                    if (this.activeUnit.state == 3 || this.activeUnit.state == 2) {
                        drawClipped(this.graphics, ux - 11, uy - 31, this.bannerImages[0], this.activeUnit.direction * 23, 0, 23, 34);
                    } else if (this.activeUnit.state == 4) {
                        drawClipped(this.graphics, ux - 11, uy - 31, this.bannerImages[0], 92 + ((this.activeUnit.direction << 2) + this.activeUnit.frame) * 23, 0, 23, 34);
                    } else if (this.activeUnit.state == 13) {
                        drawClipped(this.graphics, ux - 9, uy - 28, this.bannerImages[1], this.activeUnit.direction * 17, 0, 17, 30);
                        drawClipped(this.graphics, ux - 17, uy - 15, this.spriteImages[5], (2 - this.activeUnit.timer) * 33, 0, 33, 29);
                    } else if (this.activeUnit.state == 1) {
                        if (this.activeUnit.hp <= 0) {
                            drawClipped(this.graphics, ux - 16, uy - 12, this.bannerImages[1], 100, 32, 32, 16);
                        } else if (this.monsters[uid].timer % 2 == 0) {
                            this.graphics.drawImage(this.spriteImages[19], ux - 6, uy - 32, 0);
                        }
                    } else if (this.activeUnit.state == 0 && this.activeUnit.hp <= 0) {
                        drawClipped(this.graphics, ux - 16, uy - 12, this.bannerImages[1], 100, 32, 32, 16);
                    }
                    uy -= 36;
                }
                if (this.activeUnit.state > 0) {
                    // maxHp must be nonzero. A living unit always shows at least one pixel: hp 3
                    // of 100 gives 48 / 100 = 0, which is raised to 1.
                    width = 16 * this.activeUnit.hp / this.activeUnit.maxHp;
                    if (this.activeUnit.hp > 0 && width == 0) {
                        width = 1;
                    }
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.fillRect(ux - 9, uy, 18, 4);
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(ux - 8, uy + 1, 16, 2);
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.fillRect(ux - 8, uy + 1, width, 2);
                }
                continue;
            }

            // 绘制部件
            for (int j = 0; j < 3; j++) {
                int part;
                // Each dropData row lists up to three part codes for one sprite frame, and a
                // negative code marks an empty slot. The thousands range selects the table: below
                // 1000 enemyTable, 1000s bossData, 2000s battlerTable, 3000s bossTable, 4000s
                // equipTable, 5000s animData.
                if ((part = this.dropData[spriteIdx][j]) >= 0) {
                    if (part < 1000) {
                        int flip;
                        if (this.attacks[i] == 100) {
                            imageIdx = this.enemyTable[part][0] + 57;
                            flip = isSpecialTile(this.player.classId, part);
                        } else if (this.monsters[uid].classId < 17) {
                            imageIdx = this.enemyTable[part][0] + 61;
                            flip = isSpecialTile(this.monsters[uid].classId, part);
                        } else {
                            imageIdx = this.enemyTable[part][0] + 61;
                            flip = 0;
                        }
                        drawX = sx + this.enemyTable[part][1];
                        drawY = sy + this.enemyTable[part][2];
                        srcX = this.enemyTable[part][3];
                        srcY = this.enemyTable[part][4];
                        width = this.enemyTable[part][5];
                        height = this.enemyTable[part][6];
                        // When isSpecialTile reports 1, the part grows 6 pixels upward. Parts 44
                        // and 46 instead shift their source down 6 and keep their size.
                        if (flip == 1) {
                            if (part != 44 && part != 46) {
                                height += 6;
                                drawY -= 6;
                            } else {
                                srcY += 6;
                            }
                        }
                    } else if (part >= 1000 && part < 2000) {
                        part -= 1000;
                        if (this.attacks[i] == 100) {
                            imageIdx = 60;
                        } else {
                            imageIdx = 64;
                        }
                        drawX = sx + this.bossData[part][0];
                        drawY = sy + this.bossData[part][1];
                        srcX = this.bossData[part][2];
                        srcY = this.bossData[part][3];
                        width = this.bossData[part][4];
                        height = this.bossData[part][5];
                    } else if (part >= 2000 && part < 3000) {
                        part -= 2000;
                        // Codes from 2500 up reuse battlerTable rows with the image index shifted
                        // by 4. Example: 2503 reads row 3 with image battlerTable[3][0] + 4 + 29.
                        if (part >= 500) {
                            part -= 500;
                            imageIdx = this.battlerTable[part][0] + 4;
                        } else {
                            imageIdx = this.battlerTable[part][0];
                        }
                        imageIdx += 29;
                        drawX = sx + this.battlerTable[part][1];
                        drawY = sy + this.battlerTable[part][2];
                        srcX = this.battlerTable[part][3];
                        srcY = this.battlerTable[part][4];
                        width = this.battlerTable[part][5];
                        height = this.battlerTable[part][6];
                    } else if (part >= 3000 && part < 4000) {
                        part -= 3000;
                        imageIdx = this.bossTable[part][0];
                        drawX = sx + this.bossTable[part][1];
                        drawY = sy + this.bossTable[part][2];
                        srcX = this.bossTable[part][3];
                        srcY = this.bossTable[part][4];
                        width = this.bossTable[part][5];
                        height = this.bossTable[part][6];
                    } else if (part >= 4000 && part < 5000) {
                        part -= 4000;
                        imageIdx = this.equipTable[part][0];
                        // Monster tags 4 and 5 take equipment parts from an image 31 slots lower
                        // than the table lists.
                        if (this.attacks[i] == 5 || this.attacks[i] == 4) {
                            imageIdx -= 31;
                        }
                        drawX = sx + this.equipTable[part][1];
                        drawY = sy + this.equipTable[part][2];
                        srcX = this.equipTable[part][3];
                        srcY = this.equipTable[part][4];
                        width = this.equipTable[part][5];
                        height = this.equipTable[part][6];
                    } else if (part >= 5000 && part < 6000) {
                        part -= 5000;
                        imageIdx = this.animData[part][0];
                        drawX = sx + this.animData[part][1];
                        // Body parts bob one pixel on odd frames. Parts 44 to 47 also alternate
                        // their source x between 0 and 14.
                        drawY = sy + this.animData[part][2] + this.monsters[uid].frame % 2;
                        if (part >= 44 && part < 48) {
                            srcX = 14 * (this.monsters[uid].frame % 2);
                        } else {
                            srcX = this.animData[part][3];
                        }
                        srcY = this.animData[part][4];
                        width = this.animData[part][5];
                        height = this.animData[part][6];
                    }
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[imageIdx], srcX, srcY, width, height);
                }
            }
            // 绘制生命值
            if (this.attacks[i] < 10 && this.monsters[uid].state > 1) {
                int barX, barY;
                if (this.monsters[uid].kind >= 6) {
                    barX = this.monsters[uid].x - this.cameraX - 8;
                    barY = this.monsters[uid].y - this.cameraY2 - 37;
                    width = 16 * this.monsters[uid].hp / this.monsters[uid].maxHp;
                    if (this.monsters[uid].hp > 0 && width == 0) {
                        width = 1;
                    }
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.fillRect(barX - 1, barY - 1, 18, 4);
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(barX, barY, 16, 2);
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.fillRect(barX, barY, width, 2);
                } else {
                    barX = this.monsters[uid].x - this.cameraX - 5;
                    barY = this.monsters[uid].y - this.cameraY2 - 31;
                    // Kinds below 6 use a 10-pixel bar. Only kinds 4 and 5 get the white border.
                    width = 10 * this.monsters[uid].hp / this.monsters[uid].maxHp;
                    if (this.monsters[uid].hp > 0 && width == 0) {
                        width = 1;
                    }
                    if (this.monsters[uid].kind >= 4) {
                        this.graphics.setColor(255, 255, 255);
                        this.graphics.fillRect(barX - 1, barY - 1, 12, 4);
                    }
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(barX, barY, 10, 2);
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.fillRect(barX, barY, width, 2);
                }
                // 绘制数值
                if (this.monsters[uid].damageTimer > 0) {
                    // The damage number rises one pixel per frame as damageTimer counts down.
                    // Example: damageTimer 10 lifts it 2 pixels.
                    barY -= 12 - this.monsters[uid].damageTimer;
                    // Digits are 5-pixel cells on bgImage, which assumes damageValue below 1000.
                    // Example: 247 gives source x 10, 20, then 35.
                    if (this.monsters[uid].damageValue >= 100) {
                        short num = this.monsters[uid].damageValue;
                        drawClipped(this.graphics, barX - 1, barY, this.bgImage, num / 100 * 5, 0, 5, 7);
                        num %= 100;
                        drawClipped(this.graphics, barX + 3, barY, this.bgImage, num / 10 * 5, 0, 5, 7);
                        height = num % 10;
                        drawClipped(this.graphics, barX + 7, barY, this.bgImage, height * 5, 0, 5, 7);
                    } else if (this.monsters[uid].damageValue >= 10 && this.monsters[uid].damageValue < 100) {
                        drawClipped(this.graphics, barX + 2, barY, this.bgImage,
                                (this.monsters[uid].damageValue / 10) * 5, 0, 5, 7);
                        drawClipped(this.graphics, barX + 7, barY, this.bgImage,
                                (this.monsters[uid].damageValue % 10) * 5, 0, 5, 7);
                    } else {
                        drawClipped(this.graphics, barX + 3, barY, this.bgImage, this.monsters[uid].damageValue * 5, 0, 5, 7);
                    }
                }
                if (this.monsters[uid].statusTimer > 0) {
                    drawX = this.monsters[uid].x - this.cameraX - 10;
                    drawY = this.monsters[uid].y - this.cameraY2 - 30;
                    // Status type 1 alternates cells 0 and 20, type 2 alternates 40 and 60, and
                    // any other type shows a fixed cell at 80.
                    if (this.monsters[uid].statusType == 1) {
                        drawClipped(this.graphics, drawX, drawY, this.spriteImages[12],
                                (this.monsters[uid].statusTimer % 2) * 20, 0, 20, 30);
                    } else if (this.monsters[uid].statusType == 2) {
                        drawClipped(this.graphics, drawX, drawY, this.spriteImages[12],
                                40 + (this.monsters[uid].statusTimer % 2) * 20, 0, 20, 30);
                    } else {
                        drawClipped(this.graphics, drawX, drawY, this.spriteImages[12], 80, 0, 20, 30);
                    }
                }
                if (this.monsters[uid].state == 6 && this.monsters[uid].timer < 10) {
                    if (this.monsters[uid].timer % 3 == 0) {
                        drawClipped(this.graphics, barX - 1, barY, this.spriteImages[21], 0, 0, 13, 15);
                    } else if (this.monsters[uid].timer % 3 == 0) {
                        drawClipped(this.graphics, barX - 1, barY, this.spriteImages[21], 13, 0, 13, 15);
                    } else {
                        drawClipped(this.graphics, barX - 2, barY, this.spriteImages[21], 26, 0, 15, 15);
                    }
                }
                if (this.monsters[uid].kind == 6 && this.monsters[uid].burstFrame > 0) {
                    drawX = this.monsters[uid].x - this.cameraX - 17;
                    drawY = this.monsters[uid].y - this.cameraY2 - 31;
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[5],
                            (2 - this.monsters[uid].burstFrame) * 33, 0, 33, 29);
                    // The render pass advances burstFrame itself, so each call consumes one
                    // animation frame. Drawing twice per game tick would play the burst twice as
                    // fast.
                    this.monsters[uid].burstFrame--;
                }
            }
        }
        if (this.player.statusTimer > 0) {
            drawX = this.player.x - this.cameraX - 10;
            drawY = this.player.y - this.cameraY2 - 30;
            if (this.player.statusType == 1) {
                drawClipped(this.graphics, drawX, drawY, this.spriteImages[12],
                        (this.player.statusTimer % 2) * 20, 0, 20, 30);
            } else if (this.player.statusType == 2) {
                drawClipped(this.graphics, drawX, drawY, this.spriteImages[12],
                        40 + (this.player.statusTimer % 2) * 20, 0, 20, 30);
            } else {
                drawClipped(this.graphics, drawX, drawY, this.spriteImages[12], 80, 0, 20, 30);
            }
        }
        if (this.player.state == 18) {
            drawX = this.player.x - this.cameraX - 10;
            drawY = this.player.y - this.cameraY2 - 40;
            drawClipped(this.graphics, drawX, drawY, this.spriteImages[11], (this.player.stateTimer % 2) * 19, 0, 19, 12);
        }
        if (this.player.burstFrame > 0) {
            drawX = this.player.x - this.cameraX - 17;
            drawY = this.player.y - this.cameraY2 - 31;
            drawClipped(this.graphics, drawX, drawY, this.spriteImages[5],
                    (2 - this.player.burstFrame) * 33, 0, 33, 29);
            this.player.burstFrame--;
        }
        short spr;
        // These enemy kinds are drawn after every sorted sprite, so they always appear on top.
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].state != 0) {
                if (this.enemies[i].kind == 14) {
                    if (this.enemies[i].state == 13) {
                        unitType = 22;
                    } else {
                        unitType = 14 + this.enemies[i].direction;
                    }
                    // Kind 14 takes bossTable rows 14 plus direction, or row 22 in state 13.
                    spr = this.bossTable[unitType][0];
                    drawX = this.enemies[i].x - this.cameraX + this.bossTable[unitType][1];
                    drawY = this.enemies[i].y - this.cameraY2 + this.bossTable[unitType][2];
                    srcX = this.bossTable[unitType][3];
                    srcY = this.bossTable[unitType][4];
                    width = this.bossTable[unitType][5];
                    height = this.bossTable[unitType][6];
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[spr], srcX, srcY, width, height);
                } else if (this.enemies[i].kind == 12 || this.enemies[i].kind == 13) {
                    drawX = this.enemies[i].x - this.cameraX - 4;
                    drawY = this.enemies[i].y - this.cameraY2 - 4;
                    // Kinds 12 and 13 pick adjacent 9x9 cells on image 45.
                    imageIdx = (this.enemies[i].kind - 12) * 9;
                    drawClipped(this.graphics, drawX, drawY, this.spriteImages[45], imageIdx, 0, 9, 9);
                }
            }
        }
        // Drops are not checked for state. Every entry is culled with a 16-pixel margin and drawn
        // from the same 8-column tile scheme as the map.
        for (int i = 0; i < this.drops.length; i++) {
            if (this.drops[i].x + 16 >= this.cameraX &&
                    this.drops[i].x <= this.mapWidth2 &&
                    this.drops[i].y + 16 >= this.cameraY2 &&
                    this.drops[i].y <= this.hitTimer) {
                drawX = this.drops[i].x - this.cameraX;
                drawY = this.drops[i].y - this.cameraY2;
                int dropCol = this.drops[i].kind % 8;
                int dropRow = this.drops[i].kind / 8;
                drawClipped(this.graphics, drawX, drawY, this.backgroundImage, dropCol << 4, dropRow << 4, 16, 16);
            }
        }

        // While paused the HUD, popups and messages are not drawn.
        if (this.paused) {
            return;
        }
        // 绘制提示文字
        if (this.player.popupTimer > 0) {
            unitType = this.player.popupValue;
            int digits;
            // Counts decimal digits of popupValue. A value of 0 counts as 0 digits.
            for (digits = 0; unitType > 0; digits++) {
                unitType /= 10;
            }
            drawX = this.player.x - this.cameraX;
            drawY = this.player.popupY - this.cameraY2;
            // Keeps the popup from leaving the top of the screen.
            if (drawY < 0) {
                drawY = 0;
            }
            if (this.player.popupType == 100 || this.player.popupType == 101) {
                // Centering uses 5 pixels per digit. Example: 250 has 3 digits, so x = drawX - (15
                // + 11) / 2 = drawX - 13.
                int x = drawX - (digits * 5 + 11) / 2;
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("Be" + this.player.popupValue + "Gold", x, drawY, 20);
            } else if (this.player.popupType >= 106 && this.player.popupType <= 108) {
                int x = drawX - (digits * 5 + 5) / 2;
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("Be" + this.player.popupValue + "Life", x, drawY, 20);
            } else if (this.player.popupType >= 109 && this.player.popupType <= 111) {
                this.graphics.setColor(0xFFFFFF);
                String s = null;
                if (this.player.popupType == 109) {
                    s = "Life to fill! ";
                } else if (this.player.popupType == 110) {
                    s = "Skills to fill!";
                } else {
                    s = "All fill!！";
                }
                this.graphics.drawString(s, drawX, drawY, 20);
            } else if (this.player.popupType >= 102 && this.player.popupType <= 104) {
                this.graphics.setColor(0xFFFFFF);
                String s = null;
                if (this.player.popupType == 102) {
                    s = "Double attack!";
                } else if (this.player.popupType == 103) {
                    s = "Defense double!！";
                } else {
                    s = "All double!";
                }
                this.graphics.drawString(s, drawX, drawY, 20);
            } else if (this.player.popupType == 112) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("People upgrade! ", drawX, drawY, 20);
            }
        }
        // 绘制简略信息
        if (this.gameMode < 2) {
            int digitX = this.screenWidth - 33;
            int digitY = this.screenHeight - 31;
            // 0 is drawn separately because the digit loop below would draw nothing for it.
            if (this.cityIndex == 0) {
                drawClipped(this.graphics, digitX, digitY, this.spriteImages[15], 0, 0, 9, 13);
            } else {
                // Digits are drawn right to left, 9 pixels apart. Example: 42 puts 2 at
                // screenWidth - 33 and 4 at screenWidth - 42.
                for (unitType = this.cityIndex; unitType > 0; digitX -= 9) {
                    spriteIdx = unitType % 10;
                    unitType /= 10;
                    drawClipped(this.graphics, digitX, digitY, this.spriteImages[15], spriteIdx * 9, 0, 9, 13);
                }
            }
            this.graphics.drawImage(this.spriteImages[14], this.screenWidth - 23, this.screenHeight - 38, 0);
            // Anchor 0x24 is BOTTOM | LEFT, so the given y is the bottom edge.
            this.graphics.drawImage(this.bannerImage, 0, this.screenHeight - 20, 0x24);
            this.graphics.setColor(0xA20031);
            this.graphics.drawString("" + this.comboCount + "Hit Combo", 36, this.screenHeight - 20, 0x24);
            String s = "" + this.player.level + "Level";
            this.graphics.setColor(0x000000);
            // The text is bottom-anchored at screenHeight - 60, so its backing rectangle starts
            // fontHeight above that.
            this.graphics.fillRect(0, this.screenHeight - 60 - this.fontHeight, this.font.stringWidth(s), this.fontHeight);
            this.graphics.setColor(0xA20031);
            this.graphics.drawString(s, 0, this.screenHeight - 60, 0x24);
            // The HP frame blinks red below 20 percent on even frames. Example: maxHp 250 blinks
            // from hp 49 down.
            if (this.player.hp < this.player.maxHp * 20 / 100 && this.frameCount % 2 == 0) {
                this.graphics.setColor(0x920000);
            } else {
                this.graphics.setColor(0x000000);
            }
            this.graphics.fillRect(0, this.screenHeight - 19, 78, 7);
            if (this.player.mp == this.player.maxMp && this.frameCount % 2 == 0) {
                this.graphics.setColor(0xFFFFFF);
            } else {
                this.graphics.setColor(0x000000);
            }
            this.graphics.fillRect(0, this.screenHeight - 11, 78, 7);
            // The bar is 76 pixels inside a 78-pixel frame with a one-pixel border. maxHp and
            // maxMp must be nonzero.
            width = this.player.hp * 76 / this.player.maxHp;
            if (this.player.hp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.graphics.setColor(255, 182, 85);
                this.graphics.fillRect(1, this.screenHeight - 18, width, 1);
                this.graphics.setColor(255, 146, 0);
                this.graphics.fillRect(1, this.screenHeight - 17, width, 1);
                this.graphics.setColor(255, 102, 0);
                this.graphics.fillRect(1, this.screenHeight - 16, width, 1);
                this.graphics.setColor(255, 0, 0);
                this.graphics.fillRect(1, this.screenHeight - 15, width, 2);
            }
            width = this.player.mp * 76 / this.player.maxMp;
            if (this.player.mp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.graphics.setColor(112, 182, 234);
                this.graphics.fillRect(1, this.screenHeight - 10, width, 1);
                this.graphics.setColor(112, 132, 234);
                this.graphics.fillRect(1, this.screenHeight - 9, width, 1);
                this.graphics.setColor(72, 104, 249);
                this.graphics.fillRect(1, this.screenHeight - 8, width, 3);
            }
            if (this.player.bonusCount > 0) {
                this.graphics.setColor(255, 0, 0); // 红
                this.graphics.fillRect(134, this.screenHeight - 20, 9, 9);
                this.graphics.setColor(74, 36, 0);
                this.graphics.fillRect(135, this.screenHeight - 19, 7, 7);
                try {
                    // The image is created again on every frame while bonusCount is above 0. If
                    // loading fails, the stack trace is printed and the rest of the HUD still
                    // draws.
                    Image img = Image.createImage("/add.png");
                    this.graphics.drawImage(img, 80, this.screenHeight - 19, 20);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.graphics.setColor(144, 144, 168);
            this.graphics.fillRect(0, this.screenHeight - 4, this.screenWidth, 4);
            this.graphics.setColor(0x000000);
            this.graphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            if (this.gameMode < 2 && this.player.level != 99) {
                // nextExp must be nonzero. Level 99 shows a full cyan bar instead.
                int expWidth = this.player.exp * (this.screenWidth - 2) / this.player.nextExp;
                this.graphics.setColor(0xFFFFFF);
                this.graphics.fillRect(1, this.screenHeight - 3, expWidth, 2);
            } else {
                this.graphics.setColor(0x00FFFF);
                this.graphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            }
        } else {
            this.graphics.drawImage(this.bannerImage, 0, this.screenHeight - 20, 0x24);
            if (this.player.hp < this.player.maxHp * 20 / 100 && this.frameCount % 2 == 0) {
                this.graphics.setColor(0x920000);
            } else {
                this.graphics.setColor(0x000000);
            }
            this.graphics.fillRect(0, this.screenHeight - 19, 78, 7);
            if (this.player.mp == this.player.maxMp && this.frameCount % 2 == 0) {
                this.graphics.setColor(0xFFFFFF);
            } else {
                this.graphics.setColor(0x000000);
            }
            this.graphics.fillRect(0, this.screenHeight - 11, 78, 7);
            width = this.player.hp * 76 / this.player.maxHp;
            if (this.player.hp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.graphics.setColor(255, 182, 85);
                this.graphics.fillRect(1, this.screenHeight - 18, width, 1);
                this.graphics.setColor(255, 146, 0);
                this.graphics.fillRect(1, this.screenHeight - 17, width, 1);
                this.graphics.setColor(255, 102, 0);
                this.graphics.fillRect(1, this.screenHeight - 16, width, 1);
                this.graphics.setColor(255, 0, 0);
                this.graphics.fillRect(1, this.screenHeight - 15, width, 2);
            }
            width = this.player.mp * 76 / this.player.maxMp;
            if (this.player.mp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.graphics.setColor(112, 182, 234);
                this.graphics.fillRect(1, this.screenHeight - 10, width, 1);
                this.graphics.setColor(112, 132, 234);
                this.graphics.fillRect(1, this.screenHeight - 9, width, 1);
                this.graphics.setColor(72, 104, 249);
                this.graphics.fillRect(1, this.screenHeight - 8, width, 3);
            }
            this.graphics.setColor(144, 144, 168);
            this.graphics.fillRect(0, this.screenHeight - 4, this.screenWidth, 4);
            this.graphics.setColor(0x000000);
            this.graphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            if (this.gameMode < 2 && this.player.level != 99) {
                final int expWidth2 = this.player.exp * (this.screenWidth - 2) / this.player.nextExp;
                this.graphics.setColor(16777215);
                this.graphics.fillRect(1, this.screenHeight - 3, expWidth2, 2);
            } else {
                this.graphics.setColor(65535);
                this.graphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            }
        }
        // 绘制消息
        if (this.messageTimer > 0) {
            // bestScore 1 shows a one- or two-line strip at screenHeight - 60, with lastEvent
            // giving the line count. bestScore 0 shows the boxed dialog.
            if (this.bestScore == 1) {
                this.graphics.setColor(0x000000);
                if (this.lastEvent == 1) {
                    this.graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, this.fontHeight);
                } else if (this.lastEvent == 2) {
                    this.graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, this.fontHeight << 1);
                }
                this.graphics.setColor(0xFFFFFF);
                // Anchor 0x11 is TOP | HCENTER around centerX.
                this.graphics.drawString(this.messageLines[0], this.centerX, this.screenHeight - 60, 0x11);
                if (this.lastEvent == 2) {
                    this.graphics.drawString(this.messageLines[1], this.centerX, this.screenHeight - 60 + this.fontHeight, 0x11);
                }
            } else if (this.bestScore == 0) {
                this.graphics.setColor(0x000000);
                // The box is 2 * (fontHeight + 3) tall and ends one line height above the bottom.
                // Example: fontHeight 12 gives a 30-pixel box from screenHeight - 45.
                this.graphics.fillRect(0, this.screenHeight - (this.fontHeight + 3 << 1) - (this.fontHeight + 3),
                        this.screenWidth, this.fontHeight + 3 << 1);
                this.graphics.setColor(0xFFDB00);
                this.graphics.drawRect(0, this.screenHeight - (this.fontHeight + 3 << 1) - (this.fontHeight + 3),
                        this.screenWidth - 1, (this.fontHeight + 3 << 1) - 1);
                if (this.screenState != 19) {
                    this.graphics.setColor(0xFFFFFF);
                    // Anchor 40 is BOTTOM | RIGHT, which pins the label to the bottom-right
                    // corner.
                    this.graphics.drawString("Skip", this.screenWidth, this.screenHeight, 40);
                }
                // equippedArmor is the left x of the message text. Above 4, currentText is drawn
                // on the line above the box.
                if (this.equippedArmor > 4) {
                    if (this.portraitImage != null) {
                        this.graphics.drawImage(this.portraitImage, 0, this.screenHeight - (this.fontHeight + 3 << 1) - (this.fontHeight + 3), 36);
                        this.graphics.setColor(0x6DB6FF);
                    } else {
                        this.graphics.setColor(0xFF4900);
                    }
                    this.graphics.drawString(this.currentText, 2, this.screenHeight - (this.fontHeight + 3 << 1) + 3 - (this.fontHeight + 3), 20);
                }
                this.graphics.setColor(0xFFFFFF);
                // A zero attrs entry at selectedIndex draws the lines whole. Otherwise they are
                // typed out one character per frame.
                if (this.attrs[this.selectedIndex] == 0) {  // 绘制文本
                    if (this.lastEvent == 0) {
                        this.graphics.drawString(this.messageLines[this.lastEvent], this.equippedArmor, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                    } else {
                        // The window shows at most two lines: the previous line on top and the
                        // current one below, fontHeight + 3 lower.
                        this.graphics.drawString(this.messageLines[this.lastEvent - 1], this.equippedArmor, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                        this.graphics.drawString(this.messageLines[this.lastEvent], this.equippedArmor, this.screenHeight - (this.fontHeight + 3 << 1) + 2 + (this.fontHeight + 3) - (this.fontHeight + 3), 20);
                    }
                } else { // 文本打字机效果
                    if (this.lastEvent > 0) {
                        this.graphics.drawString(this.messageLines[this.lastEvent - 1], this.equippedArmor, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                    }
                    final String[] messageText = this.messageLines;
                    final short messageIndex = this.lastEvent;
                    // Typewriter step: one character of messageChars at selectedIndex is appended
                    // per frame and the index advances. This mutates messageLines during drawing.
                    // selectedIndex must stay below the length of both attrs and messageChars.
                    messageText[messageIndex] += new String(this.messageChars, this.selectedIndex, 1);
                    ++this.selectedIndex;
                    if (this.lastEvent == 0) {
                        this.graphics.drawString(this.messageLines[this.lastEvent], this.equippedArmor, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                    } else {
                        this.graphics.drawString(this.messageLines[this.lastEvent], this.equippedArmor, this.screenHeight - (this.fontHeight + 3 << 1) + 2 + (this.fontHeight + 3) - (this.fontHeight + 3), 20);
                    }
                    // Wrap once fewer than 13 pixels remain to the right of the current line.
                    // Later characters then go into messageLines[lastEvent + 1].
                    if (this.screenWidth - (this.equippedArmor + this.font.stringWidth(this.messageLines[this.lastEvent])) < 13) {
                        ++this.lastEvent;
                    }
                }
            }
            // Messages show only while messageTimer is above 0, and it drops by one per drawn
            // frame.
            --this.messageTimer;
        }
    }

}
