import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private Sammu game;

	private int flags[] = new int[91];

	private byte[][] tileMap = new byte[17][14];
	private short[][] enemyTable = new short[52][7];
	private short[][] bossTable = new short[23][7];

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
	private boolean paused;
	private short mapCols;
	private short mapWidth;
	private short mapHeight;

	private byte mapData[];
	private Effect[] drops;

	private byte[] attrs;

	private short[] drawDepth = new short[50];

	private Image frameImage;
	private Image backgroundImage2;
	private Graphics graphics;

	Player player;

	private Unit monsters[];

	private Unit enemies[];
	private Effect effects[];

	private int frameCount;
	private int cityIndex;
	int gold;
	private byte comboStep;
	private short attackCooldown;
	private short attack;
	private short defense;
	private short agility;
	private short activeIndex;
	private short cursorSlot;
	private short comboCount2;
	private short animationStep;
	private short messageTimer;
	private byte[] config;
	private short[] effectParams;
	private int fontHeight;

	private void updateMotion() {
		int worldX = cameraX + centerX;
		int worldY = cameraY2 + shakeTimer;
		// Pans toward (attack, defense) 20 pixels per frame while the view centre is more than 20
		// away and inside the 20-pixel margins. Otherwise it snaps so that point sits at (centerX,
		// shakeTimer) on screen.
		if (approxDistance(worldX, worldY, attack, defense) > 20
				&& cameraX > 20 && mapWidth2 < mapWidth - 20 && cameraY2 > 20
				&& hitTimer < mapHeight - 20) {
			short trajectory = angleBetween(worldX, worldY, attack, defense);
			cameraX += offsetX(trajectory, 20);
			cameraY2 += offsetY(trajectory, 20);
		} else {
			cameraX = (short) (attack - centerX);
			cameraY2 = (short) (defense - shakeTimer);
			if (agility == 1) {
				// State 3 is changed to 2 only once, which starts a 15-frame countdown. The
				// effect's tiles are cleared when it runs out.
				if (effects[activeIndex].state == 3) {
					effects[activeIndex].state = 2;
					attackCooldown = 15;
				}
				attackCooldown--;
				if (attackCooldown <= 0) {
					effects[activeIndex].state = 0;
					int startCol = effects[activeIndex].x / 16;
					int startRow = effects[activeIndex].y / 16;
					// clear the top flag bit of the 4x3 tile block under the effect
					for (int row = startRow; row < startRow + 3; row++) {
						for (int col = startCol; col < startCol + 4; col++) {
							mapData[row * mapCols + col] &= 0x7F;
						}
					}
					screenState = 15;
				}
			} else if (agility == 3) {
				if (messageTimer < 5) {
					// effectParams[0] holds the number of entries. Entry n is the pair [2n+1],
					// [2n+2], so step 2 reads [5] and [6]. A new entry is shown only while
					// messageTimer is below 5.
					if (animationStep == effectParams[0]) {
						// Once every entry is shown, the monster steps with action 2 until its
						// counter reaches zero. It then goes back to its home position.
						if (config[7] == 0 && monsters[activeIndex].status == 0) {
							monsters[activeIndex].action = 2;
							monsters[activeIndex].counter--;
							if (monsters[activeIndex].counter == 0) {
								monsters[activeIndex].x = monsters[activeIndex].homeX;
								monsters[activeIndex].y = monsters[activeIndex].homeY;
								screenState = 15;
							}
						} else {
							screenState = 15;
						}

						// Returns early so the scene is not rendered a second time below.
						renderScene();
						return;
					}
					// A text id of 0 means 40 + player.role. An index of 199 means player.role.
					int textId = effectParams[(animationStep << 1) + 1] == 0 ? 40 + player.role
							: effectParams[(animationStep << 1) + 1];
					int textIndex = effectParams[(animationStep << 1) + 2] == 199 ? player.role
							: effectParams[(animationStep << 1) + 2];
					loadMessageText(textId, textIndex);
					animationStep++;
				}
			} else if (agility == 4) {
				int idx = 0;
				while (idx < monsters.length && monsters[idx].kind != 8) {
					idx++;
				}
				// This message fires once, on the first frame of the 39-frame rise. The monster
				// climbs 3 pixels per frame and cycles frames 0-3.
				if (monsters[idx].counter == 39) {
					loadMessageText(51, 16);
				}
				if (monsters[idx].counter > 0) {
					monsters[idx].action = 4;
					monsters[idx].y -= 3;
					monsters[idx].frame++;
					if (monsters[idx].frame > 3) {
						monsters[idx].frame = 0;
					}
				}
				monsters[idx].counter--;
				if (monsters[idx].counter == 0) {
					monsters[idx].action = 0;

					screenState = 15;

				}
			}

		}
		renderScene();
	}

	private void updateStage() {
		short prevCameraX;
		short prevCameraY;

		// A script is loaded only when none is pending: effectParams[0] is 0 and animationStep is
		// still 0. Slots 0, 6, 11 and 14 load scripts 50 to 53.
		if (cursorSlot == 0 && animationStep == 0 && effectParams[0] == 0) {
			loadStageData(50);
		} else if (cursorSlot == 6 && animationStep == 0 && effectParams[0] == 0) {
			loadStageData(51);
		} else if (cursorSlot == 11 && animationStep == 0 && effectParams[0] == 0) {
			loadStageData(52);
		} else if (cursorSlot == 14 && animationStep == 0 && effectParams[0] == 0) {
			loadStageData(53);
		}
		// No messages are shown during the first 5 frames. When the script ends, the slot advances
		// and actionCount blocks input for 4 frames.
		if (messageTimer < 5 && frameCount > 4 && effectParams[0] > 0) {
			if (animationStep > 0 && animationStep == effectParams[0]) {
				cursorSlot++;
				actionCount = 4;
				effectParams[0] = 0;
				if (cursorSlot == 12) {
					player.energy = player.maxEnergy;
				} else if (cursorSlot == 15) {
				}
			} else {
				loadMessageText(effectParams[(animationStep << 1) + 1],
						effectParams[(animationStep << 1) + 2]);
				animationStep++;
			}
		}
		// In states 8 and 9 the position is restored after the update, so the hero animates
		// without moving.
		prevCameraX = (short) player.x;
		prevCameraY = (short) player.y;
		switch (player.state) {
		default:
			break;

		case 8:
			updateWalk();
			player.x = prevCameraX;
			player.y = prevCameraY;
			// Mirrors the step timer so the combo icons below stay lit while a chain is in
			// progress.
			attackCooldown = (short) player.stateTimer;
			break;

		case 9:
			updateInteract();
			player.x = prevCameraX;
			player.y = prevCameraY;
			break;

		case 10:
			if (player.stateTimer > 1) {
				player.frame++;
				if (player.frame > 1) {
					player.frame = 0;
				}
			} else {
				paused = false;
				player.state = 11;
				// The dash lasts energy/10 + 1 frames and drains 10 energy per frame. With 45
				// energy it runs 5 frames and ends at 0.
				player.stateTimer = player.energy / 10 + 1;
			}
			break;

		case 11:
			moveHero(3);
			player.frame++;
			if (player.frame > 3) {
				player.frame = 0;
			}
			player.energy -= 10;
			if (player.energy < 0) {
				player.energy = 0;
			}
			break;
		}
		if (player.state > 5) {
			player.stateTimer--;
			if (player.stateTimer <= 0) {
				// When a timed state ends, slots 1-5 advance only if the step count equals the
				// slot. Slots 7-10 advance only if the chain ended in state 9. The resets at 6, 11
				// and 14 let the next script load.
				if (cursorSlot >= 1 && cursorSlot <= 5
						&& player.step == cursorSlot) {
					cursorSlot++;
					if (cursorSlot == 6) {
						animationStep = 0;
						effectParams[0] = 0;
					}
				} else if (cursorSlot >= 7 && cursorSlot <= 10
						&& player.state == 9) {
					cursorSlot++;
					if (cursorSlot == 11) {
						animationStep = 0;
						effectParams[0] = 0;
					}
				} else if (cursorSlot == 13) {
					cursorSlot = 14;
					animationStep = 0;
					effectParams[0] = 0;
				}

				player.state = 3;
				player.frame = 0;
				player.step = 0;
				player.inputCount = 0;
				comboCount2 = 0;
				attackCooldown = 0;
			}

		}

		// Knockback moves enemy 0 by 10 pixels per frame along its heading until its counter runs
		// out.
		if (enemies[0].action == 4) {
			enemies[0].x += offsetX(enemies[0].heading, 10);
			enemies[0].y += offsetY(enemies[0].heading, 10);
			enemies[0].counter--;
			if (enemies[0].counter <= 0) {
				enemies[0].action = 0;
			}
		}
		cameraX = (short) (player.x - centerX);
		cameraY2 = (short) (player.y - shakeTimer - 20);
		if (cursorSlot != 15) {
			renderScene();
		}

		if ((cursorSlot >= 1 && cursorSlot <= 5)
				|| (cursorSlot >= 7 && cursorSlot <= 10) || (cursorSlot == 12)) {
			graphics.setColor(0);
			graphics.fillRect((screenWidth - 80) / 2, 0,
					80, fontHeight + 4);
			graphics.setColor(255, 219, 0);
			graphics.drawRect((screenWidth - 80) / 2, 1,
					79, fontHeight + 4 - 1);
		}
		if (cursorSlot >= 1 && cursorSlot <= 5) {
			graphics.setColor(255, 255, 255);
			graphics.drawString("Basic skills" + cursorSlot, centerX, 2,
					17);
			// Icons are 15 pixels wide and the row is centred. With 3 icons it starts at
			// (screenWidth - 45) / 2. The lit icon is taken from x = 45 + comboStep * 15.
			short xpos = (short) ((screenWidth - cursorSlot * (15)) / 2);
			for (short i = 0; i < cursorSlot; i++) {
				drawIcon(graphics, xpos + i * (15), fontHeight
						+ 4 + 2, frameImage, 0, 0,
						15, 18);
			}
			if (attackCooldown > 0) {
				for (short i = 0; i < comboCount2 - 1; i++) {
					drawIcon(graphics, xpos + i * (15),
							fontHeight + 4 + 2, frameImage,
							3 * 15, 0, 15,
							18);
				}
				drawIcon(graphics, xpos + (comboCount2 - 1)
						* (15), fontHeight + 4 + 2,
						frameImage,
						3 * 15 + comboStep * 15,
						0, 15, 18);
			}

		} else if (cursorSlot >= 7 && cursorSlot <= 10) {
			graphics.setColor(255, 255, 255);
			graphics.drawString("Combo" + (cursorSlot - 6), centerX,
					2, 17);
			// The combo row has one more icon than the combo number: the finisher icon at x = 30.
			short xpos = (short) ((screenWidth - (cursorSlot - 5) * (15)) / 2);
			for (short i = 0; i < cursorSlot - 6; i++) {
				drawIcon(graphics, xpos + i * (15), fontHeight
						+ 4 + 2, frameImage, 0, 0,
						15, 18);
			}
			drawIcon(graphics, xpos + (cursorSlot - 6) * (15),
					fontHeight + 4 + 2, frameImage,
					2 * 15, 0, 15,
					18);
			if (attackCooldown > 0) {
				for (short i = 0; i < comboCount2 - 1; i++) {
					drawIcon(graphics, xpos + i * (15),
							fontHeight + 4 + 2, frameImage,
							3 * 15, 0, 15,
							18);
				}
				drawIcon(graphics, xpos + (comboCount2 - 1)
						* (15), fontHeight + 4 + 2,
						frameImage,
						3 * 15 + comboStep * 15,
						0, 15, 18);
			}
		} else if (cursorSlot == 12) {
			graphics.setColor(255, 255, 255);
			graphics.drawString("Nirvana", centerX, 2, 17);
			drawIcon(graphics, centerX - 8, fontHeight + 4 + 2,
					frameImage, 15, 0, 15,
					18);
			if (attackCooldown > 0) {
				drawIcon(graphics, centerX - 8, fontHeight + 4 + 2,
						frameImage, 45 + comboStep * 15,
						0, 15, 18);
			}
		} else if (cursorSlot == 15) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth,
					screenHeight);
			// Uses <= so the last partial 10-pixel strip still covers the right edge.
			for (short i = 0; i <= screenWidth / 10; i++) {
				drawIcon(graphics, i * 10,
						shakeTimer - 24, backgroundImage2,
						0, 0, 10, 24);
			}
			drawSprite(graphics, 0, centerX - 35,
					shakeTimer - 21);
			graphics.setColor(0);
			graphics.fillRect(0, shakeTimer,
					screenWidth, fontHeight + 4);
			graphics.setColor(0xffffff);
			graphics.drawString("OK", centerX, shakeTimer + 2,
					17);

		}
		frameCount++;
		if (actionCount > 0) {
			actionCount--;
		}
		if (attackCooldown > 0) {
			attackCooldown--;
			// When the cooldown expires, the combo display is cleared.
			if (attackCooldown == 0) {
				comboStep = (byte) (comboCount2 = 0);
			}
		}
	}

	private void updateWalk() {
		// A count above 5 means the five basic steps are followed by a finisher. Steps advance
		// only while stateTimer is 2 or 3, which is the chaining window.
		if (player.inputCount > 5) {
			if ((player.stateTimer == 2 || player.stateTimer == 3)
					&& player.step == player.inputCount - 5) {
				player.state = 9;
				player.frame = 0;
				// The tile value at column step + 5 of the role's row sets the length of state 9.
				// Values 11-14 grow by 5 frames for each level in skillLevels[step - 1].
				if (tileMap[player.role][player.step + 5] >= 1
						&& tileMap[player.role][player.step + 5] <= 5) {
					player.stateTimer = 12;
					return;
				}
				if (tileMap[player.role][player.step + 5] >= 6
						&& tileMap[player.role][player.step + 5] <= 10) {
					player.stateTimer = 8;
					return;
				}
				if (tileMap[player.role][player.step + 5] >= 11
						&& tileMap[player.role][player.step + 5] <= 14) {
					player.stateTimer = 10 + player.skillLevels[player.step - 1]
							* 5;
					return;
				}
				if (tileMap[player.role][player.step + 5] == 15) {
					player.stateTimer = 8;
					return;
				}
				player.stateTimer = 13 - player.skillLevels[3];
				return;
			}
			if ((player.stateTimer == 2 || player.stateTimer == 3)
					&& player.step < player.inputCount - 5) {
				player.stateTimer = 6;
				player.step++;
			}
		} else if ((player.stateTimer == 2 || player.stateTimer == 3) && player.step < player.inputCount) {
			player.stateTimer = 6;
			player.step++;
		}
		if (player.step == 5) {
			if (player.stateTimer < 3) {
				player.frame = 2;
			} else {
				player.frame = player.stateTimer % 2;
			}
		} else {
			if (player.stateTimer < 5) {
				player.frame = 2;
			} else {
				// Timer 6 gives frame 0, timer 5 gives frame 1, and anything lower holds frame 2.
				player.frame = 6 - player.stateTimer;
			}
		}
		int direction = 0;
		if (player.step == 4 && player.stateTimer > 4 || player.step == 5 && player.stateTimer > 2) {
			direction = 3;
		} else if (player.stateTimer == 6) {
			direction = 1;
		} else if (player.stateTimer == 5) {
			direction = 2;
		}
		moveHero(direction);
	}

	private void updateInteract() {
		int direction = 0;

		// Uses the same tile value that set the length in updateWalk. Values outside the branches
		// below leave the frame unchanged and do not move the hero.
		if (tileMap[player.role][player.step + 5] >= 1
				&& tileMap[player.role][player.step + 5] <= 5) {
			if (player.stateTimer > 10) {
				player.frame = 0;
			} else {
				player.frame++;
				if (player.frame > 4) {
					player.frame = 4;
				}
			}
			direction = 0;
			// Ends this move early: the shared decrement drops the timer to 0 or below on the same
			// frame.
			if (player.stateTimer < 5) {
				player.stateTimer = 0;
			}
		} else if (tileMap[player.role][player.step + 5] >= 6
				&& tileMap[player.role][player.step + 5] <= 10) {
			if (player.stateTimer > 5) {
				if (player.frame == 0) {
					player.frame = 1;
				} else {
					player.frame = 0;
				}
				direction = 0;
			} else if (player.stateTimer == 5) {
				player.frame = 2;
				direction = 3;
				if (tileMap[player.role][player.step + 5] == 6) {
					spawnEffect(3, player.x, player.y,
							player.facing, 1, player.skillLevels[1], (byte) player.spawnFlag);
				} else if (tileMap[player.role][player.step + 5] == 7) {
					spawnEffect(12, player.x, player.y,
							player.facing, 1, player.skillLevels[1], (byte) player.spawnFlag);
				} else if (tileMap[player.role][player.step + 5] == 8) {
					spawnEffect(13, player.x, player.y,
							player.facing, 1, player.skillLevels[1], (byte) player.spawnFlag);
				} else if (tileMap[player.role][player.step + 5] == 9) {
					spawnEffect(4, player.x, player.y,
							player.facing, 1, player.skillLevels[1], (byte) player.spawnFlag);
				} else {
					spawnEffect(5, player.x, player.y,
							player.facing, 1, player.skillLevels[1], (byte) player.spawnFlag);
				}
			} else {
				player.frame = 2;
				direction = 0;
			}
		} else if (tileMap[player.role][player.step + 5] == 11) {
			if (player.stateTimer > 5) {
				player.frame = player.stateTimer % 3;
			} else {
				if (player.stateTimer == 5) {
					player.frame = 3;
				} else {
					player.frame = 4;
				}
			}
			direction = 2;
		} else if (tileMap[player.role][player.step + 5] == 12) {
			if (player.stateTimer > 4) {
				player.frame = player.stateTimer % 2;
				direction = 2;
			} else {
				player.frame = 2;
				direction = 0;
			}
		} else if (tileMap[player.role][player.step + 5] == 15) {
			if (player.stateTimer > 4) {
				player.frame = player.stateTimer % 2;
				direction = 20;
			} else {
				player.frame = 2;
				direction = 0;
			}
		} else if (tileMap[player.role][player.step + 5] == 13
				|| tileMap[player.role][player.step + 5] == 14) {
			if (player.stateTimer > 5) {
				if (tileMap[player.role][player.step + 5] == 13) {
					player.frame++;
					if (player.frame > 3) {
						player.frame = 0;
					}
				} else {
					player.frame++;
					if (player.frame > 2) {
						player.frame = 0;
					}
				}
			} else {
				if (player.stateTimer == 5) {
					player.frame = 0;
				} else {
					if (player.stateTimer == 4) {
						player.frame = 1;
					} else {
						player.frame = 2;
					}
				}
			}
			// Only odd frames move the hero, so it advances on alternate frames.
			if (player.frame % 2 == 1) {
				direction = 3;
			}
		} else if (tileMap[player.role][player.step + 5] >= 16
				&& tileMap[player.role][player.step + 5] <= 20) {
			if (player.stateTimer > 5) {
				if (player.frame == 0) {
					player.frame = 1;
				} else {
					player.frame = 0;
				}
				direction = 0;
			} else if (player.stateTimer == 5) {
				player.frame = 2;
				direction = 3;
				if (tileMap[player.role][player.step + 5] == 16) {
					spawnEffect(6, player.x, player.y,
							player.facing, 1, player.skillLevels[3], (byte) player.spawnFlag);
				} else if (tileMap[player.role][player.step + 5] == 17) {
					spawnEffect(7, player.x, player.y,
							player.facing, 1, player.skillLevels[3], (byte) player.spawnFlag);
				} else if (tileMap[player.role][player.step + 5] == 18) {
					spawnEffect(8, player.x, player.y,
							player.facing, 1, player.skillLevels[3], (byte) player.spawnFlag);
				} else {
					spawnEffect(9, player.x, player.y,
							player.facing, 1, player.skillLevels[3], (byte) player.spawnFlag);
				}
			} else {
				player.frame = 2;
				direction = 0;
			}
		}
		moveHero(direction);
	}

}
