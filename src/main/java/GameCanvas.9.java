import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
    private Sammu midlet;
    private int[] intTable = new int[91];
    private byte[][] stageTable = new byte[17][14];
    private short[][] table52 = new short[52][7];
    private short[][] table20 = new short[20][6];
    private short[][] table67 = new short[67][7];
    private short[][] table23 = new short[23][7];
    private short[][] table88 = new short[88][7];
    private short[][] table48 = new short[48][7];
    private byte[][] monsterBaseStats = new byte[9][3];
    short screenWidth;
    short screenHeight;
    private short centerX;
    private short barY;
    private short coordX;
    private short coordY;
    private short coordZ;
    private short resultTimer;
    private short savedClipX;
    private short savedClipY;
    private short savedClipWidth;
    private short savedClipHeight;
    private boolean statusFlag;
    private boolean stageCleared;
    private short mapWidth;
    private short mapHeight;
    private byte[] itemFlags;
    private short[] firstBuffer = new short[50];
    private short[] secondBuffer = new short[50];
    private Image firstImage;
    private Image secondImage;
    private Image thirdImage;
    private Image fourthImage;
    private Image fifthImage;
    private Image barImage;
    private Image sixthImage;
    private Graphics bufferGraphics;
    Player player;
    private Unit hero;
    private Unit[] enemies;
    private Unit[] projectiles;
    private Effect[] effects;
    private int firstCounter;
    private int secondCounter;
    int gold;
    private int scoreBonus;
    private byte difficulty;
    private byte chapter;
    private short rewardTier;
    private short gameMode;
    private short messageTimer;
    private short menuIndex;
    private short comboCount2;
    private short messageFlag;
    private String currentText;
    private String[] messageLines;
    private byte[] clearCounts;
    private byte[] bossTable;
    private short[] achievements;
    private short lastEvent;
    private int gameSpeed;
    private int soundSetting;
    private int scrollOffset;
    private int fontHeight;
    private String[] helpTitles;
    private String[] helpTexts;

    /**
     * Returns the first projectile slot whose state is 0, or -1 when every slot is busy.
     */
    private short findFreeSlot() {
		short i = 0;
		while(i < projectiles.length && projectiles[i].state != 0) {
			i++;
		}
		if (i == projectiles.length)
		{
			return -1;
		}
		return i;
	}
	private void spawnEffect(int id, int x, int y, int z, int param, int range, byte type) {
		short num;
		if (id == 3 || id == 8 || id == 6 || id == 7) {
			int row = 1;
			if (id != 6 && id != 7) {
				// Ids 6 and 7 always fire one shot. For the others, range 5 fires in all four
				// directions, range 3 or 4 fires two, and anything else fires one.
				if (range == 5) {
					row = 4;
				} else if (range == 3 || range == 4) {
					row = 2;
				}
			}

			for (num = 0; num < row; num++) {
				short idx = findFreeSlot();
				// When the pool is full the rest of the volley is dropped, but shots already
				// placed stay live.
				if (idx < 0) return;

				projectiles[idx].state = 4;
				projectiles[idx].level = (byte) range;
				projectiles[idx].power = (byte) param;
				projectiles[idx].type = (byte) id;
				if (id == 3)
					projectiles[idx].speed = (byte) (6 + (range << 1));
				else 
					projectiles[idx].speed = (byte) (10 + (range << 1));
				projectiles[idx].frame = 0;
				projectiles[idx].heading = 0;
				projectiles[idx].graphic = type;

				if (row == 4) {
					projectiles[idx].direction = (byte) num;
				} else if (row == 2) {
					// With two shots the second one goes opposite to z. For z 1 the directions are
					// 1 and 3.
					projectiles[idx].direction = (byte)((z + (num << 1)) % 4);
				} else {
					projectiles[idx].direction = (byte) z;
				}
				projectiles[idx].angle = (short) (projectiles[idx].direction * 90);
				if (projectiles[idx].direction == 0) {
					projectiles[idx].posX = (short) (x + 5);
					projectiles[idx].posY = (short) (y - 16);
				} else if (projectiles[idx].direction == 1) {
					projectiles[idx].posX = (short) x;
					projectiles[idx].posY = (short) (y - 5);
				} else if (projectiles[idx].direction == 2) {
					projectiles[idx].posX = (short) (x - 5);
					projectiles[idx].posY = (short) (y - 16);
				} else if (projectiles[idx].direction == 3) {
					projectiles[idx].posX = (short) x;
					projectiles[idx].posY = (short) (y + 5);
				}
			}
		} else if (id == 1) {
			short idx = findFreeSlot();
			if (idx < 0) return;

			projectiles[idx].state = 4;
			projectiles[idx].type = 1;
			projectiles[idx].frame = 0;
			projectiles[idx].speed = 5;
			projectiles[idx].posX = (short) x;
			projectiles[idx].posY = (short) y;
			projectiles[idx].power = (byte) param;
			projectiles[idx].graphic = type;
		} else if (id == 14) {
			short idx = findFreeSlot();
			if (idx < 0) return;

			projectiles[idx].state = 4;
			projectiles[idx].power = (byte) param;
			projectiles[idx].angle = angleBetween(x, y, player.posX, player.posY);
			projectiles[idx].direction = toDirection8(projectiles[idx].angle);
			projectiles[idx].type = (byte) id;
			projectiles[idx].speed = 20;
			projectiles[idx].posX = (short) (x + offsetX(projectiles[idx].angle, 20));
			projectiles[idx].posY = (short) (y + offsetY(projectiles[idx].angle, 20) - 20);
		} else {
			// Id 9 at range 3 or more fires (range-1)*2 shots, so range 3 gives 4 and range 4
			// gives 6. Otherwise it fires range shots, and range 0 fires none.
			if (id == 9 && range >= 3) {
				num = (short) ((range - 1) << 1);
			} else {
				num = (short) range;
			}

			for (short column = 0; column < num; column++) {
				short idx = findFreeSlot();
				if (idx < 0) return;

				projectiles[idx].state = 4;
				projectiles[idx].level = (byte) range;
				projectiles[idx].power = (byte) param;
				projectiles[idx].type = (byte) id;
				projectiles[idx].frame = 0;
				projectiles[idx].graphic = type;
				if (id == 9) {
					projectiles[idx].speed = 5;
					// Id 9 spreads shots evenly round a full circle, starting at z*90. With 4
					// shots and z 1 the angles are 90, 180, 270 and 0. num is never zero inside
					// the loop.
					projectiles[idx].angle = (short) ((z * 90 + column * (360 / num)) % 360);
				} else {
					projectiles[idx].speed = 8;
					// Other ids fan out 30 degrees apart, centred on z*90. With 3 shots and z 0
					// the angles are 330, 0 and 30. The +360 keeps the value non-negative before
					// the modulo.
					projectiles[idx].angle = (short) ((z * 90 - 15 * (num - 1) + column * 30 + 360) % 360);
				}
				if (id == 9 || id == 4 || id == 5) {
					projectiles[idx].posX = (short) (x + offsetX(projectiles[idx].angle, 25));
					projectiles[idx].posY = (short) (y + offsetY(projectiles[idx].angle, 25));
				} else {
					projectiles[idx].posX = (short) (x + offsetX(projectiles[idx].angle, 10));
					projectiles[idx].posY = (short) (y + offsetY(projectiles[idx].angle, 10) - 10);
				}
			}
		}
	}
	private void grantReward(int roll) {
        int index = 0;
        int type;
        if (stageTable[player.currentStage][0] == 110) {
             this.rewardTier = (short)6;
        } else {
             // The tier is the stage value divided by 20, so 45 gives 2. A value of 110 maps to
             // tier 6.
             this.rewardTier = (short)(stageTable[player.currentStage][0] / 20);
        }
        // Item flags are loaded before they are read below.
        loadGame(false, true, false, false);
        if (this.gameMode == 2) {
            if (this.player.floorLevel == 100) {
                if (this.stageTable[this.player.currentStage][0] >= 100) {
                    // A value of 100 or more maps to 9+value, anything else to 19+value. For
                    // example 40 gives 59.
                    index = 9 + this.stageTable[this.player.currentStage][0];
                } else {
                    index = 19 + this.stageTable[this.player.currentStage][0];
                }
                if (this.itemFlags[index] > 0) {
                    type = 1;
                } else {
                    type = 0;
                }
            } else if (this.player.floorLevel == 50) {
                index = 18 + this.randomInt(5);
                if (this.hasItem(index)) {
                    type = 1;
                } else {
                    type = 2;
                }
            } else {
                type = 1;
            }
        } else {
            if (this.stageTable[this.player.currentStage][0] >= 100) {
                // The roll is scaled and clamped: roll/8 up to 8 for values of 100 or more, roll/4
                // up to 18 otherwise. A roll of 100 on a normal stage clamps to 18.
                index = roll / 8;
                if (index > 8) {
                    index = 8; // prevent index > 8
                }
            } else {
                index = roll / 4;
                if (index > 18) {
                    index = 18;
                }
            }
            if (index == 0) {
                index = 1; // prevent 0-index
            }
            if (this.itemFlags[index] > 0) {
                if (this.difficulty > 1 && this.chance(10)) {
                    index = 18 + this.randomInt(5);
                    if (this.hasItem(index)) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                } else {
                    type = 1;
                }
            } else {
                // A reward not yet owned is offset by the stage value to pick its text entry.
                index = index + this.stageTable[this.player.currentStage][0];
                type = 0;
            }
        }
        // Type 1 pays gold, type 2 adds a special item, and type 0 grants a regular item.
        if (type == 1) {
            this.player.popupState = 101;
            this.player.popupY = this.player.posY - 40;
            this.player.popupTimer = 10;
            // The gold is (roll + 200 + randomInt(25)) * difficulty. With roll 40, random 0 and
            // difficulty 2 the result is 480. Difficulty 0 gives no gold.
            this.player.popupValue = (roll + 200 + this.randomInt(25)) * this.difficulty;
            this.gold += this.player.popupValue;
        } else {
            if (type == 2) {
                this.loadStageText(index + 120, false);
                this.player.specialItems[this.player.specialItemCount] = (byte)index;
                this.player.specialItemCount++;
            } else {
                this.loadStageText(index, false);
            }
            String text = this.currentText;
            String unit = "'" + text + "'\uff0c\u83b7\u5f97";
            this.messageLines[0] = unit;
            this.lastEvent = 1;
            this.messageTimer = 30;
            this.comboCount2 = 1;
            if (this.gold == 2) {
                this.saveGame(false, false, 0, 0, false, true);
            } else {
                this.saveGame(false, true, index, 1, false, false);
            }
        }
	}

	private void updateResultScreen() {
		// The setup block runs once, when the countdown passes 20. The timer is lowered at the end
		// of every call until it reaches 0.
		if (resultTimer == 20) {
			menuIndex = 0;
			messageFlag = 0;
			if (gameMode < 2 && stageCleared) {
				// The count is capped at 100, which keeps it inside a byte.
				if (clearCounts[player.region] < 100) {
					clearCounts[player.region]++;
				}
				persistProgress();
				// Here menuIndex holds the result value. Stage 2, difficulty 2, chapter 1 and
				// bonus 10 give 100+400+200+20 = 720, cast to short.
				menuIndex = (short) (100 + player.stageNumber * difficulty * 100 + chapter * 100 * difficulty + scoreBonus * difficulty);
				if (gameMode < 2) {
					RecordStore store = null;
					try {
						store = RecordStore.openRecordStore("sammu", true);
						byte[] record = store.getRecord(2);
						// one 78-byte block per achievement, flag at offset 190
						for (int i = 0; i < 17; i++) {
							achievements[i] = (short) record[i * 78 + 190];
						}
					} catch (RecordStoreException ex) {
					} finally {
						// The store is closed in finally, so it is released even after a failed
						// read. A failed read leaves the achievements as they were.
						try {
							if (store != null) {
								store.closeRecordStore();
							}
						} catch (RecordStoreException ex) {
						}
					}
					// The else-if chain unlocks at most one of these per result screen.
					if (difficulty >= 2 && player.region == 0 && bossTable[7] == 0 && achievements[15] == 0) {
						unlockAchievement(15);
					} else if (difficulty >= 2 && player.region == 1 && bossTable[7] == 16 && achievements[14] == 0) {
						unlockAchievement(14);
					} else if (difficulty >= 2 && player.region == 2 && bossTable[7] == 26 && achievements[13] == 0) {
						unlockAchievement(13);
					}
					loadGame(false, false, true, false);
					short owned = 0;
					for (short i = 0; i < 21; i++) {
						// Each region owns 21 consecutive item flags, starting at region*21.
						if (itemFlags[i + player.region * 21] > 0) {
							owned++;
						}
					}
					if (player.region == 0 && achievements[3] == 0 && owned == 13) {
						unlockAchievement(3);
					} else if (player.region == 1 && achievements[7] == 0 && owned == 11) {
						unlockAchievement(7);
					} else if (player.region == 2 && achievements[11] == 0 && owned == 12) {
						unlockAchievement(11);
					}
					// The stage advances only in mode 0 and wraps from 7 back to 1. On each wrap
					// cycle steps up, and it stops at 2.
					if (gameMode == 0 && ++player.stageNumber > 7) {
						player.stageNumber = 1;
						if (player.cycle == 0) {
							player.cycle = 1;
						} else if (player.cycle == 1) {
							player.cycle = 2;
						}
					}
				}
			}
		}
		if (player.state == 15) {
			int bonus;
			// Rating maps to bonus as follows: 10 gives 10, 9 gives 8, 7 to 8 give 5, 5 to 6 give
			// 3, and the rest give 0. The bonus is applied on every call while the state is 15,
			// and the rating drops by one each time.
			if (player.rating == 10) {
				player.rank = 0;
				player.rankIcon = 5;
				bonus = 10;
			} else if (player.rating == 9) {
				player.rank = 1;
				player.rankIcon = 8;
				bonus = 8;
			} else if (player.rating > 6 && player.rating <= 8) {
				player.rank = 2;
				player.rankIcon = 6;
				bonus = 5;
			} else if (player.rating > 4 && player.rating <= 6) {
				player.rank = 3;
				player.rankIcon = 0;
				bonus = 3;
			} else {
				player.rank = 3;
				player.rankIcon = 0;
				bonus = 0;
			}
			applyRankBonus(bonus);
			if (player.rating > 0) {
				player.rating--;
			}
		} else {
			player.state = 3;
		}
		for (short i = 0; i < enemies.length; i++) {
			// Live enemies are held in state 3, or state 4 for type 6, and their frame alternates
			// between 0 and 1.
			if (enemies[i].state >= 3) {
				if (enemies[i].type != 6) {
					enemies[i].state = 3;
				} else {
					enemies[i].state = 4;
				}
				if (++enemies[i].frame > 1) {
					enemies[i].frame = 0;
				}
			}
		}
		renderWorld();
		// Tiles are 10 px wide, and the extra iteration covers the remainder. A 176-wide screen
		// gets 18 tiles.
		for (short i = 0; i <= screenWidth / 10; i++) {
			if (messageFlag == 0) {
				drawClipped(bufferGraphics, i * 10, barY - 24, barImage, 0, 0, 10, 24);
			} else {
				drawClipped(bufferGraphics, i * 10, barY - 24, barImage, 0, 0, 10, 40);
			}
		}
		if (stageCleared) {
			drawResultIcon(bufferGraphics, 0, centerX - 35, barY - 21);
		} else {
			drawResultIcon(bufferGraphics, 1, centerX - 35, barY - 21);
		}
		if (messageFlag > 0) {
			bufferGraphics.setColor(255, 255, 255);
			// Anchor 17 is TOP|HCENTER.
			bufferGraphics.drawString(messageLines[0], centerX, barY + 1, 17);
		}
		bufferGraphics.setColor(0);
		// The soft-key bar is drawn last so it sits over the strip.
		bufferGraphics.fillRect(0, barY, screenWidth, fontHeight + 4);
		bufferGraphics.setColor(16777215);
		bufferGraphics.drawString("OK", centerX, barY + 2, 17);
		if (resultTimer > 0) {
			resultTimer--;
		}
	}
	
	private void drainHp(int range) {
		// An active skill whose type is above 1 halves incoming damage. Rage grows by the halved
		// amount.
		if (player.skillTimer > 0 && player.skillType > 1) {
			range /= 2;
		}
		player.hp -= range;
		if (player.hp < 0) {
			player.hp = 0;
		}
		player.rage += range;
		if (player.rage > player.maxRage) {
			player.rage = player.maxRage;
		}
	}

	private void monsterAttack(int id, int y) {
		int range = enemies[id].attack;
		if (y > 0) {
			range += enemies[id].attack * y / 100;
		}
		// Defense cuts damage by def*50/(def*50+400+level*85) of it, in integer math. Example: 60
		// damage, defense 4, enemy level 2 gives 60*200/770 = 15 removed, so 45 is taken. The
		// divisor stays positive while defense and level are not negative.
		range = range - ((range * player.defense * 50) / (player.defense * 50 + 400 + enemies[id].level * 85));
		if (player.skillTimer > 0 && player.skillType > 1) {
			range /= 2;
		}
		player.hp -= range;
		if (player.hp < 0) {
			player.hp = 0;
		}
		player.rage += range;
		if (player.rage > player.maxRage) {
			player.rage = player.maxRage;
		}
	}

	private void computeDamage(int index, int y, int i4) {
		enemies[index].damageTaken = (short) (player.attack + ((player.strength + player.weaponPower - 1) * (80 + randomInt(20))) / 100 + player.equipBonus + player.skillBonus);
		if (i4 == 2) {
			enemies[index].damageTaken = (short)(1 + enemies[index].damageTaken / 2);
		} else if (i4 == 3) {
			// i4 3 adds 2*y percent: 100 damage with y 10 gives 120. i4 5 adds 20*y percent.
			enemies[index].damageTaken += (y << 1) * enemies[index].damageTaken / 100;
		} else if (i4 == 5) {
			enemies[index].damageTaken += y * 20 * enemies[index].damageTaken / 100;
		}
		// The same defense formula as the monster attack, with the player's level in place of the
		// enemy's. It is applied after the i4 bonus and before the doubling.
		enemies[index].damageTaken -= (enemies[index].damageTaken * enemies[index].defense * 50) / (enemies[index].defense * 50 + 400 + player.level * 85);
		// The doubling and the 20% buff are exclusive because of the else-if, so a hit never gets
		// both.
		if (player.skillTimer > 0 && player.skillType != 2) {
			enemies[index].damageTaken = (short)(enemies[index].damageTaken << 1);
		}
		else if (player.state == 11 && player.buffTimer > 0) {
			enemies[index].damageTaken += (enemies[index].damageTaken * 20) / 100;
		}
		enemies[index].hp -= enemies[index].damageTaken;
		if (enemies[index].hp <= 0) {
			onEnemyKilled(index);
		}
		enemies[index].damageTimer = 5;
	}

	private void applyFixedDamage(int index) {
		// Only enemies in state 3 or above can take fixed damage.
		if (enemies[index].state < 3) {
			return;
		}
		enemies[index].damageTaken = (short) enemies[index].fixedDamage;
		enemies[index].damageTimer = 5;
		enemies[index].hp -= enemies[index].damageTaken;
		if (enemies[index].hp <= 0) {
			onEnemyKilled(index);
		}
	}

	private void spawnMonster(byte id) {
		short idx = findFreeEnemySlot();
		enemies[idx].type = id;
		enemies[idx].state = 4;
		enemies[idx].targetX = (short) (mapWidth / 2);
		enemies[idx].targetY = 32;
		if (id == 7) {
			enemies[idx].variant = bossTable[chapter+1];
			enemies[idx].graphic = (byte) (8 + chapter);
			loadEnemySprites(17, false);
		} else if (id == 8) {
			enemies[idx].variant = bossTable[0];
			enemies[idx].graphic = 7;
			loadEnemySprites(enemies[idx].variant, false);
		} else {
			enemies[idx].graphic = enemies[idx].type;
		}
		// Type and graphic are set before initEnemy. Minions are spawned after it, so they copy a
		// settled position and target.
		initEnemy(idx);
		if (id == 4) {
			spawnMinions(idx);
		}
	}

	private void spawnMinions(int id) {
		short num;
		short column;
		short col;
		for (num = 0; num < 4; num++) {
			col = (short) (1 + randomInt(2));
			for (column = 0; column < col; column++) {
				int idx = findFreeEnemySlot();
				// break only leaves the inner loop, so the next quadrant tries again.
				if (idx < 0) break;

				enemies[idx].state = 2;
				enemies[idx].speed = 8;
				if (chance(50)) {
					enemies[idx].type = 0;
				} else {
					enemies[idx].type = 1;
				}
				enemies[idx].graphic = enemies[idx].type;
				enemies[idx].heading = (byte) (num * 90 + randomInt(90) - 45);
				enemies[idx].wanderRange = (byte) (35 + randomInt(3) * 5);
				short px = (short) (enemies[id].posX + offsetX(enemies[idx].heading, 15));
				short py = (short) (enemies[id].posY + offsetY(enemies[idx].heading, 15));
				// A minion whose offset spot is blocked starts on its parent's position.
				if (isPassable(px, py, 8, 4)) {
					enemies[idx].posX = px;
					enemies[idx].posY = py;
				} else {
					enemies[idx].posX = enemies[id].posX;
					enemies[idx].posY = enemies[id].posY;
				}
				enemies[idx].targetX = enemies[id].targetX;
				enemies[idx].targetY = enemies[id].targetY;
				if (gameMode == 2) {
					enemies[idx].level = (byte) (player.floorLevel + 2 - randomInt(3));
				} else {
					enemies[idx].level = (byte) (player.level + 2 - randomInt(5));
				}
				// Levels are clamped to between 1 and 95.
				if (enemies[idx].level < 1) {
					enemies[idx].level = 1;
				} else if (enemies[idx].level > 95) {
					enemies[idx].level = 95;
				}
				// HP is (base + level*difficulty)*10. Base 5, level 10 and difficulty 2 give 250.
				enemies[idx].maxHp = (short) ((monsterBaseStats[enemies[idx].type][0] + enemies[idx].level * difficulty) * 10);
				enemies[idx].hp = enemies[idx].maxHp;
				enemies[idx].attack = (short) (monsterBaseStats[enemies[idx].type][1] + enemies[idx].level);
				enemies[idx].defense = (short) (monsterBaseStats[enemies[idx].type][2] + enemies[idx].level);
				if (hero.state >= 3) {
					enemies[idx].aiMode = (byte) randomInt(2);
				}
			}
		}
	}

	/**
	 * Draws only the width-by-height region at (srcX, srcY) of img at (x, y) by clipping. Negative
	 * x or y shrink the clip to the screen edge, and the caller's clip is restored afterwards.
	 */
	private void drawClipped(Graphics g, int x, int y, Image img, int srcX, int srcY, int width, int height) {
		int actualX = x;
		int actualY = y;
		int actualW = width;
		int actualH = height;
		if (x < 0) {
			actualX = 0;
			actualW += x;
		}
		if (y < 0) {
			actualY = 0;
			actualH += y;
		}
		savedClipX = (short) g.getClipX();
		savedClipY = (short) g.getClipY();
		savedClipWidth = (short) g.getClipWidth();
		savedClipHeight = (short) g.getClipHeight();
		g.setClip(actualX, actualY, actualW, actualH);
		// Anchor 20 is TOP|LEFT.
		g.drawImage(img, x - srcX, y - srcY, 20);
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private void drawSettings() {
	    int boxWidth = (screenWidth) ;
	    // The box leaves fontHeight+14 px for the frame at the top and bottom. A 208-high screen
	    // with a 16 px font gives a height of 148 and a y of 30.
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxY = ((screenHeight - boxHeight) / 2);
		drawScreenFrame(bufferGraphics, "Settings", null, null, "Return");
		String[] sound = new String[2];
		sound[0] = "Close";
		sound[1] = "Open";
		Graphics gg = bufferGraphics;
		String drawText = "Sound:\uff1a " + sound[soundSetting];
		String cs = new StringBuffer().append("Game speed:").append(gameSpeed / 50).toString();
		short isFocus = menuIndex;
		drawMenuRow(gg, 0, boxY + (boxHeight - ((fontHeight + 4) + 10)) / 2, boxWidth, fontHeight + 4, isFocus == 0, 0, null, true, true, drawText);
	}

	private void drawHelp() {
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
		drawScreenFrame(bufferGraphics, "Help menu", "Choice", null, "Return");
		drawList(bufferGraphics, boxX, boxY, boxWidth, boxHeight, helpTitles, menuIndex);
	}

	private void drawHelpDetail() {
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
		// Titles and texts are parallel arrays indexed by scrollOffset+menuIndex.
		drawScreenFrame(bufferGraphics, helpTitles[scrollOffset + menuIndex], null, null, "Return");
		drawTextBox(bufferGraphics, boxX, boxY, boxWidth, boxHeight, 16777215, helpTexts[scrollOffset + menuIndex]);
	}

	private void drawAbout() {
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
		drawScreenFrame(bufferGraphics, "About", null, null, "Return");
		String helpText = "Translate by:"
                +"\nJordan Example"
                +"\n"
                +"\nCellphone:"
                +"\n+10000000000"
                +"\n"
                +"\nE-mail:"
                +"\njordan@translator.example"
                +"\n"
                +"\nWebsite:"
                +"\nhttp://www.translator.example"
                +"\n"
                +"\nGoogle Talk:"
                +"\njordan@chat.example"
                +"\n"
                +"\nPublisher"
                +"\nhttp://publisher.example"
                ;
		drawTextBox(bufferGraphics, boxX, boxY, boxWidth, boxHeight, 16777215, helpText);
	}

	final void drawModeMenu() {
	    String[] modeNames = new String[5];
	    modeNames[0] = "Story mode";
	    modeNames[1] = "Free mode";
	    modeNames[2] = "Unlimited mode";
	    modeNames[3] = "Cheat Character";
	    modeNames[4] = "Cheat gold";
	    
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
	    
		drawScreenFrame(bufferGraphics, "Mode menu", "Choice", null, "Return");
		drawList(bufferGraphics, boxX, boxY, boxWidth, boxHeight, modeNames, menuIndex);
	}
}
