import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that holds the play state; updateGame advances it one frame and draws it.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	private Sammu game;
	private int[] flags = new int[91];
	private int[] angleBounds = new int[91];
	/**
	 * Rows are indexed by player.classIndex or a monster id (0 to 16). Skill codes start at column
	 * 5, so skillSlot and destX must stay within 0 to 8.
	 */
	private byte[][] tileMap = new byte[17][14];
	private short[][] enemyTable = new short[52][7];
	private short[][] bossData = new short[20][6];
	private short[][] battlerTable = new short[67][7];
	private short[][] bossTable = new short[23][7];
	private short[][] equipTable = new short[88][7];
	private short[][] animData = new short[48][7];
	private short[][] dropData = new short[476][3];
	private byte[][] attributes = new byte[9][3];
	short spawnX;
	short spawnY;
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
	private short[] drawDepth = new short[50];
	private short[] attacks = new short[50];
	private short[] queue = new short[50];
	private Image bgImage;
	private Image backgroundImage2;
	private Image[] bannerImages = new Image[2];
	private Image[] spriteImages = new Image[65];
	private Graphics graphics;
	Player player;
	private Unit activeUnit;
	private Unit[] monsters;
	private Unit[] enemies;
	private Effect[] effects;
	private int frameCount;
	/**
	 * Frame number of the last landed hit, used to time out comboCount.
	 */
	private int cameraY;
	private int cityIndex;
	private int comboCount;
	int gold;
	private int bonus;
	private byte difficulty;
	private byte chapter;
	private byte bossKills;
	/**
	 * Round-robin cursor into monsters that picks which monster may attack next.
	 */
	private short fadeStep;
	private short attackCooldown;
	private short attack;
	private short defense;
	private short agility;
	private short activeIndex;
	private short animationStep;
	/**
	 * Index of the active monster with the highest type, or -1, rebuilt every frame.
	 */
	private short playerLevel;
	private short gameMode;
	private short messageTimer;
	private short lastEvent;
	private byte[] config;
	private short[] effectParams;
	private byte alertLevel;
	private boolean introPlayed;
	private int bonusScore;

    // Advances one frame: the player's action, the escort unit, projectiles, monster AI,
    // field items and the end-of-stage checks, then draws the scene.
    private void updateGame() {
        // The start position is kept so that a step into a heavy monster (type 6 and up) can be
        // undone.
        short savedX = (short) player.x;
        short savedY = (short) player.y;
        switch (player.state) {
            case 4:
                moveHero(6);
                for (short i = 0; i < monsters.length; i++) {
                    if (monsters[i].state == 3 || monsters[i].state == 4) {
                        // Heavy monsters block the player with a 20 by 8 box. Lighter ones are
                        // shoved into state 7 on a 16 by 8 box.
                        if (monsters[i].type >= 6 && overlaps(player.x, player.y, monsters[i].posX, monsters[i].posY, 20, 8)) {
                            player.x = savedX;
                            player.y = savedY;
                        } else if (monsters[i].type < 6 && overlaps(player.x, player.y, monsters[i].posX, monsters[i].posY, 16, 8)) {
                            monsters[i].state = 7;
                        }
                    }
                }
                if (++player.frame > 3) {
                    player.frame = 0;
                }
                break;
            case 5:
                // While stateTimer lasts the player moves 30 a frame, and 8 after that.
                if (player.stateTimer > 0) {
                    moveHero(30);
                    player.stateTimer--;
                } else {
                    moveHero(8);
                }
                if (++player.frame > 3) {
                    player.frame = 0;
                }
                break;
            case 8: // normal attack
                updateWalk();
                // The normal attack resolves on frame 1 only.
                if (player.frame == 1) {
                    boolean hit = false;
                    for (short i = 0; i < monsters.length; i++) {
                        // The normal attack can hit any monster in state 3 or above, including one
                        // already reeling.
                        if (monsters[i].state >= 3 && approxDistance(player.x, player.y, monsters[i].posX, monsters[i].posY) < 25) {
                            hit = true;
                            comboCount++;
                            cameraY = frameCount;
                            // Type 6 keeps its state and timer and is only pushed out to 25 pixels
                            // from the player. At 18 pixels it moves 7.
                            if (monsters[i].type == 6) {
                                monsters[i].attackCount = 2;
                                short dist;
                                if ((dist = approxDistance(player.x, player.y, monsters[i].posX, monsters[i].posY)) < 25) {
                                    monsters[i].angle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                    moveEnemy(i, 25 - dist, true);
                                }
                            } else if (player.skillSlot == 5 && player.skillStep == 5) {
                                monsters[i].state = 15;
                            } else if (monsters[i].state == 13) {
                                // A second hit moves 13 to 14, and the else below moves 14 back to
                                // 13, so repeated hits alternate.
                                monsters[i].state = 14;
                            } else {
                                monsters[i].state = 13;
                            }
                            if (monsters[i].type != 6) {
                                monsters[i].timer = 10;
                            }
                            computeDamage(i, 0, 0);
                            // weapon status effect
                            if (player.weaponStatus > 0 && chance(player.weaponStatusLevel * 5 + player.statusChanceBonus)) {
                                // The proc chance in percent is weaponStatusLevel * 5 +
                                // statusChanceBonus. Level 3 with a bonus of 5 gives 20.
                                monsters[i].statusType = player.weaponStatus;
                                monsters[i].statusTimer = 15;
                                if (monsters[i].statusType == 1) {
                                    // attackPower 40 gives 1 + 8 = 9. The byte cast wraps once the
                                    // result passes 127.
                                    monsters[i].statusDamage = (byte) (1 + player.attackPower / 5);
                                } else if (monsters[i].statusType == 2) {
                                    monsters[i].statusDamage = (byte) (1 + player.attackPower / 10);
                                } else {
                                    monsters[i].statusDamage = 0;
                                }
                            }
                        }
                    }
                    for (short i = 0; i < effects.length; i++) {
                        // Breakable effects (kind 0 or 1 in state 3) within 30 pixels switch to
                        // state 1 with timer 3. That starts the countdown further down, which
                        // turns them into a random item on the third frame.
                        if (effects[i].state != 0 && effects[i].kind <= 1 && effects[i].state == 3 && approxDistance(player.x, player.y, effects[i].posX, effects[i].posY) < 30) {
                            effects[i].state = 1;
                            effects[i].timer = 3;
                        }
                    }
                    if (hit) {
                        // mp rises by 2 once per swing that connects, however many monsters it
                        // hit.
                        player.mp += 2;
                        if (player.mp > player.maxMp) {
                            player.mp = player.maxMp;
                        }
                    }
                }
                break;
            case 9: // using skill
                {
                    updateInteract();
                    // Row classIndex, column skillSlot + 5 of tileMap holds the current skill
                    // code. The buff chance is 20 plus 10 per level of skillLevels[0], so level 2
                    // gives 40.
                    int percent = 20 + player.skillLevels[0] * 10;
                    // The buff can only fire on the frame stateTimer equals 6, for class 13, with
                    // a skill code below 6.
                    if (player.stateTimer == 6 && player.classIndex == 13 && tileMap[player.classIndex][player.skillSlot + 5] < 6 && chance(percent)) {
                        player.buffType = 1;
                        player.buffTimer = 100;
                        player.popupKind = 102;
                        player.popupY = player.y - 40;
                        player.popupTimer = 10;
                    }
                    // Skill hits land only while stateTimer is 5 or more; the frames after that
                    // are recovery.
                    if (player.stateTimer >= 5) {
                        for (short i = 0; i < monsters.length; i++) {
                            // A monster already reeling (state 13 or above) can be struck again
                            // only once its timer is down to 5. This stops one cast from hitting
                            // it every frame.
                            if (monsters[i].state >= 3 && (monsters[i].state < 13 || monsters[i].timer <= 5)) {
                                boolean hit = false;
                                short dist = approxDistance(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                // Skill codes 1 to 5 resolve once, on frame 1, within 27 pixels
                                // plus 3 per level. Level 2 reaches 33.
                                if (player.frame == 1 && tileMap[player.classIndex][player.skillSlot + 5] >= 1 && tileMap[player.classIndex][player.skillSlot + 5] <= 5) {
                                    if (dist <= (short) (27 + player.skillLevels[0] * 3)) {
                                        comboCount++;
                                        cameraY = frameCount;
                                        // Code 1 knocks heavy monsters (type 6 and up) back.
                                        // Lighter ones go to state 18 for 10 + 2 per level frames.
                                        if (tileMap[player.classIndex][player.skillSlot + 5] == 1) {
                                            if (monsters[i].type >= 6) {
                                                monsters[i].state = 15;
                                            } else {
                                                monsters[i].state = 18;
                                            }
                                            monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                            monsters[i].direction = toDirection4(monsters[i].angle);
                                            monsters[i].stunStep = 0;
                                            monsters[i].timer = (byte) (10 + (player.skillLevels[0] << 1));
                                        } else if (tileMap[player.classIndex][player.skillSlot + 5] == 2) {
                                            // Code 2 puts lighter monsters in state 17, facing
                                            // away, and deals the fixed damage at once.
                                            if (monsters[i].type >= 6) {
                                                monsters[i].state = 15;
                                            } else {
                                                monsters[i].state = 17;
                                            }
                                            monsters[i].angle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                            monsters[i].direction = toDirection4(monsters[i].angle + 180);
                                            monsters[i].frame = 0;
                                            monsters[i].timer = 12;
                                            // The divisor is 8 - skillLevels[0], so that level
                                            // must stay below 8. Strength 30 at level 2 gives 30 /
                                            // 6 = 5, applied at once when above zero.
                                            monsters[i].statusDamage = (byte) (player.strength / (8 - player.skillLevels[0]));
                                            if (monsters[i].statusDamage > 0) {
                                                applyFixedDamage(i);
                                            }
                                        } else {
                                            // Codes 3, 4 and 5 become status types 1, 2 and 3;
                                            // type 3 carries no damage.
                                            monsters[i].statusType = (byte) (tileMap[player.classIndex][player.skillSlot + 5] - 2);
                                            monsters[i].statusTimer = (byte) (10 + (player.skillLevels[0] << 1));
                                            if (monsters[i].statusType == 1) {
                                                monsters[i].statusDamage = (byte) (player.attackPower / 2);
                                            } else if (monsters[i].statusType == 2) {
                                                monsters[i].statusDamage = (byte) (1 + player.attackPower / 4);
                                            } else {
                                                monsters[i].statusDamage = 0;
                                            }
                                        }
                                        monsters[i].frame = 0;
                                        hit = true;
                                    }
                                } else if (tileMap[player.classIndex][player.skillSlot + 5] >= 11 && tileMap[player.classIndex][player.skillSlot + 5] <= 14) {
                                    // Codes 11 to 14 hit within 30 pixels while stateTimer is
                                    // above 5. The last active frame, at exactly 5, reaches 35 and
                                    // knocks back.
                                    if (player.stateTimer > 5 && dist < 30) {
                                        // Codes 12 to 14 escalate a monster from 13 to 14 to 15
                                        // with each hit, while code 11 only alternates 13 and 14.
                                        // Type 6 always stays at 13.
                                        if (monsters[i].type == 6) {
                                            monsters[i].state = 13;
                                        } else if (tileMap[player.classIndex][player.skillSlot + 5] == 11) {
                                            if (monsters[i].state == 13) {
                                                monsters[i].state = 14;
                                            } else {
                                                monsters[i].state = 13;
                                            }
                                        } else if (monsters[i].state < 13) {
                                            monsters[i].state = 13;
                                        } else if (monsters[i].state == 13) {
                                            monsters[i].state = 14;
                                        } else {
                                            monsters[i].state = 15;
                                        }
                                        monsters[i].timer = 10;
                                        monsters[i].frame = 0;
                                        computeDamage(i, player.skillLevels[2], 3);
                                        comboCount++;
                                        cameraY = frameCount;
                                        hit = true;
                                    } else if (player.stateTimer == 5 && dist < 35) {
                                        if (monsters[i].type == 6) {
                                            monsters[i].state = 13;
                                        } else {
                                            monsters[i].state = 15;
                                        }
                                        monsters[i].timer = 10;
                                        monsters[i].frame = 0;
                                        computeDamage(i, player.skillLevels[2], 3);
                                        comboCount++;
                                        cameraY = frameCount;
                                        hit = true;
                                    }
                                } else if (tileMap[player.classIndex][player.skillSlot + 5] == 15 && dist < 26 && player.stateTimer > 5) {
                                    // Code 15 has a single reach of 26 pixels and knocks lighter
                                    // monsters back.
                                    if (monsters[i].type == 6) {
                                        monsters[i].state = 13;
                                    } else {
                                        monsters[i].state = 15;
                                    }
                                    monsters[i].timer = 10;
                                    monsters[i].frame = 0;
                                    computeDamage(i, player.skillLevels[2], 5);
                                    comboCount++;
                                    cameraY = frameCount;
                                    hit = true;
                                }
                                if (hit) {
                                    player.mp += 2;
                                    if (player.mp > player.maxMp) {
                                        player.mp = player.maxMp;
                                    }
                                }
                            }
                        }
                        // Melee skills with codes 11 to 15 also break effects in reach, the same
                        // way the normal attack does.
                        if (tileMap[player.classIndex][player.skillSlot + 5] >= 11 && tileMap[player.classIndex][player.skillSlot + 5] <= 15 && player.stateTimer >= 5) {
                            for (short i = 0; i < effects.length; i++) {
                                if (effects[i].state != 0 && effects[i].kind <= 1 && effects[i].state == 3
                                        && approxDistance(player.x, player.y, effects[i].posX, effects[i].posY) < 30) {
                                    effects[i].state = 1;
                                    effects[i].timer = 3;
                                }
                            }
                        }
                    }
                    break;
                }
            case 10:
                {
                    // State 10 is a wind-up: the frame alternates until stateTimer falls to 1,
                    // then the dash starts.
                    if (player.stateTimer > 1) {
                        if (++player.frame > 1) {
                            player.frame = 0;
                        }
                        break;
                    }
                    paused = false;
                    int percent = 10;
                    // maxHp * 20 / 100 is a fifth of max hp, rounded down, so 150 max gives a
                    // threshold of 30. Below it the dash status chance rises from 10 to 60
                    // percent.
                    if (player.hp < player.maxHp * 20 / 100) {
                        percent = 60;
                    }
                    // dashStatus decides whether hits during state 11 apply a status.
                    if (chance(percent)) {
                        player.dashStatus = 1;
                    } else {
                        player.dashStatus = 0;
                    }
                    player.statusTimer = 0;
                    player.state = 11;
                    // The dash is set to mp / 5 + 1 frames, and the countdown below takes one off
                    // this same frame. With 40 mp that leaves 8 frames of state 11. Each frame
                    // drains 5 mp, which spends exactly 40.
                    player.stateTimer = player.mp / 5 + 1;
                    break;
                }
            case 11:
                moveHero(3);
                if (++player.frame > 3) {
                    player.frame = 0;
                }
                for (short i = 0; i < monsters.length; i++) {
                    // A dash hits any active monster within 35 pixels, as long as it is not
                    // reeling or its reel timer is down to 7.
                    if (monsters[i].state >= 3 && (monsters[i].state < 13 || monsters[i].timer <= 7) && approxDistance(player.x, player.y, monsters[i].posX, monsters[i].posY) < 35) {
                        if (monsters[i].type == 6) {
                            monsters[i].state = 13;
                        } else if (monsters[i].state < 13) {
                            monsters[i].state = 13;
                        } else if (monsters[i].state == 13) {
                            monsters[i].state = 14;
                        } else {
                            monsters[i].state = 15;
                        }
                        monsters[i].timer = 10;
                        monsters[i].frame = 0;
                        computeDamage(i, 0, 0);
                        comboCount++;
                        cameraY = frameCount;
                        if (player.dashStatus > 0) {
                            // Column 9 of the class row picks the status: 17 gives type 3, 18
                            // gives type 2, anything else type 1.
                            if (tileMap[player.classIndex][9] == 17) {
                                monsters[i].statusType = 3;
                            } else if (tileMap[player.classIndex][9] == 18) {
                                monsters[i].statusType = 2;
                            } else {
                                monsters[i].statusType = 1;
                            }
                            monsters[i].statusTimer = 20;
                            monsters[i].statusDamage = (byte) (1 + player.attackPower / 5);
                        }
                    }
                }
                for (short i = 0; i < effects.length; i++) {
                    if (effects[i].state != 0 && effects[i].kind <= 1 && effects[i].state == 3 && approxDistance(player.x, player.y, effects[i].posX, effects[i].posY) < 30) {
                        effects[i].state = 1;
                        effects[i].timer = 3;
                    }
                }
                // This drain of 5 a frame matches the duration set when state 10 ends, floored at
                // 0.
                player.mp -= 5;
                if (player.mp < 0) {
                    player.mp = 0;
                }
                break;
            case 13:
            case 14:
                if (player.stateTimer == 3) {
                    player.frame = 1;
                    break;
                }
                player.frame = 2;
                break;
            case 15: // knocked back
                {
                    int speed;
                    // The knockback slows over its 10 frames: speeds 10, 8, 5, 5, 3, 3, then 0 for
                    // the last four.
                    if (player.stateTimer == 10) {
                        player.frame = 0;
                        player.effectFrame = 5;
                        speed = 10;
                    } else if (player.stateTimer == 9) {
                        player.frame = 1;
                        player.effectFrame = 8;
                        speed = 8;
                    } else if (player.stateTimer > 6 && player.stateTimer <= 8) {
                        player.frame = 2;
                        player.effectFrame = 6;
                        speed = 5;
                    } else if (player.stateTimer > 4 && player.stateTimer <= 6) {
                        player.frame = 3;
                        player.effectFrame = 0;
                        speed = 3;
                    } else {
                        player.frame = 3;
                        player.effectFrame = 0;
                        speed = 0;
                    }
                    moveHero(speed);
                    break;
                }
            case 18:
                if (player.stateTimer == 12) {
                    player.frame = 1;
                    break;
                }
                player.frame = 2;
                break;
            default:
                break;
        }
        // Every player state above 5 is timed. When its timer runs out the player returns to state
        // 3 with the skill selection cleared. States 5 and below are left alone.
        if (player.state > 5 && --player.stateTimer <= 0) {
            player.state = 3;
            player.frame = 0;
            player.skillSlot = 0;
            player.skillStep = 0;
        }
        if (player.statusTimer > 0) {
            player.statusTimer--;
            // Player status damage lands when statusTimer, after the decrement, is a multiple of
            // 5. A timer of 20 deals it at 15, 10, 5 and 0, four times. hp is not floored here;
            // death is handled at the end of the frame.
            if (player.statusTimer % 5 == 0) {
                player.hp -= player.statusDamage;
            }
        }
        // Below a fifth of max hp the player also gains 2 mp every 10 frames, capped at maxMp.
        if (player.hp < player.maxHp * 20 / 100 && frameCount % 10 == 0) {
            player.mp += 2;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
        // Regeneration restores 1 hp every 10 frames and never goes past max hp.
        if (frameCount % 10 == 0 && player.regeneration > 0 && player.hp < player.maxHp) {
            player.hp++;
        }
        if (player.popupTimer > 0) {
            player.popupTimer--;
            player.popupY--;
        }
        // Buff types 4 and above do not count down here.
        if (player.buffType < 4 && player.buffTimer > 0) {
            player.buffTimer--;
        }
        // The world advances only while neither paused nor active is set; otherwise the scene is
        // just redrawn. active is set when the player dies with no revive left.
        if (!paused && !active) {
            if (activeUnit.state > 0) {
                // Type 9 climbs 1 pixel a frame (y decreasing). It stops while an effect of kind 6
                // to 9 is within 120 pixels, or while the player or a monster stands in its way.
                if (activeUnit.type == 9) {
                    boolean blocked = false;
                    for (short i = 0; i < effects.length; i++) {
                        if (effects[i].state != 0 && effects[i].kind >= 6 && effects[i].kind <= 9 && approxDistance(activeUnit.posX, activeUnit.posY, effects[i].posX, effects[i].posY) < 120) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        boolean collides = false;
                        // The way-ahead check looks 1 pixel ahead with a 24 by 44 box.
                        if (overlaps(activeUnit.posX, activeUnit.posY - 1, player.x, player.y, 24, 44)) {
                            collides = true;
                        }
                        for (short i = 0; i < monsters.length; i++) {
                            if (monsters[i].state >= 3 && overlaps(activeUnit.posX, activeUnit.posY - 1, monsters[i].posX, monsters[i].posY, 24, 44)) {
                                collides = true;
                                break;
                            }
                        }
                        if (!collides) {
                            activeUnit.posY--;
                        }
                        if (activeUnit.frame == 0) {
                            activeUnit.frame = 1;
                        } else {
                            activeUnit.frame = 0;
                        }
                    } else {
                        activeUnit.frame = 0;
                    }
                    // The hit reaction of type 9 lasts until its timer reaches 0, then the unit
                    // returns to state 4.
                    if (activeUnit.state == 13 && --activeUnit.timer == 0) {
                        activeUnit.state = 4;
                    }
                } else if (activeUnit.type == 10) {
                    // First contact inside a 48-pixel box opens screenState 16 centred on the
                    // unit. effectParams holds the arguments for that screen.
                    if (activeUnit.state == 2 && overlaps(activeUnit.posX, activeUnit.posY, player.x, player.y, 48, 48)) {
                        activeUnit.state = 3;
                        screenState = 16;
                        attack = activeUnit.posX;
                        defense = activeUnit.posY;
                        agility = 3;
                        activeUnit.eventFlag = 1;
                        animationStep = 0;
                        messageTimer = 0;
                        effectParams[0] = 2;
                        effectParams[1] = 61;
                        effectParams[2] = (short) activeUnit.id;
                        effectParams[3] = 63;
                        effectParams[4] = 200;
                        bonusScore = 63;
                    }
                    // follow behind the player
                    short followAngle = (short) ((player.direction + 2) % 4 * 90);
                    activeUnit.destX = (short) (player.x + offsetX(followAngle, 32));
                    activeUnit.destY = (short) (player.y + offsetY(followAngle, 32));
                    short dist = approxDistance(activeUnit.posX, activeUnit.posY, activeUnit.destX, activeUnit.destY);
                    // A 5-pixel dead zone around the follow point keeps the unit from toggling
                    // between standing and walking.
                    if (activeUnit.state == 3) {
                        if (dist > 5) {
                            activeUnit.state = 4;
                        } else {
                            activeUnit.direction = (byte) player.direction;
                        }
                    } else if (activeUnit.state == 4) {
                        if (dist <= 5) {
                            activeUnit.state = 3;
                            activeUnit.direction = (byte) player.direction;
                        } else {
                            activeUnit.angle = angleBetween(activeUnit.posX, activeUnit.posY, activeUnit.destX, activeUnit.destY);
                            activeUnit.direction = toDirection4(activeUnit.angle);
                            activeUnit.homeX = (short) (activeUnit.posX + offsetX(activeUnit.angle, 3));
                            activeUnit.homeY = (short) (activeUnit.posY + offsetY(activeUnit.angle, 3));
                            // The 3-pixel step is taken only when the target spot is passable;
                            // otherwise the unit stays put this frame.
                            if (isPassable(activeUnit.homeX, activeUnit.homeY, 8, 4)) {
                                activeUnit.posX = activeUnit.homeX;
                                activeUnit.posY = activeUnit.homeY;
                            }
                            if (++activeUnit.frame > 3) {
                                activeUnit.frame = 0;
                            }
                        }
                    } else if (activeUnit.state == 13) {
                        if (--activeUnit.timer == 0) {
                            activeUnit.state = 3;
                        }
                    } else if (activeUnit.state == 1) {
                        // After reaching its goal the unit counts down 10 frames, disappears, sets
                        // bossKills to 1 and drops an item of kind 105.
                        if (activeUnit.timer > 0) {
                            activeUnit.timer--;
                        }
                        if (activeUnit.timer == 0) {
                            activeUnit.state = 0;
                            bossKills = 1;
                            spawnItem(105, activeUnit.level, activeUnit.posX, activeUnit.posY);
                        }
                    }
                    // Reaching the goal box shows message 62 once, because state 1 no longer
                    // passes the state check.
                    if (activeUnit.state >= 3 && overlaps(activeUnit.posX, activeUnit.posY, activeUnit.goalX, activeUnit.goalY, 48, 48)) {
                        loadMessageText(62, activeUnit.id);
                        activeUnit.state = 1;
                        activeUnit.timer = 10;
                    }
                }
            }
            for (short i = 0; i < enemies.length; i++) {
                if (enemies[i].state != 0) {
                    // State 1 is the closing phase: the projectile only animates, then frees its
                    // slot once the timer reaches 0.
                    if (enemies[i].state == 1) {
                        if (enemies[i].type != 9 && enemies[i].type != 1) {
                            if (enemies[i].type != 8 && enemies[i].type != 6 && enemies[i].type != 7) {
                                // Types 1 and 9 play once and hold on frame 3. Types 6 to 8 loop
                                // two frames, and types 4 and 5 loop four.
                                if ((enemies[i].type == 5 || enemies[i].type == 4) && ++enemies[i].frame > 3) {
                                    enemies[i].frame = 0;
                                }
                            } else if (++enemies[i].frame > 1) {
                                enemies[i].frame = 0;
                            }
                        } else if (++enemies[i].frame > 3) {
                            enemies[i].frame = 3;
                        }
                        if (enemies[i].timer == 0) {
                            enemies[i].state = 0;
                        } else {
                            enemies[i].timer--;
                        }
                    } else {
                        int speed;
                        // Speed by type: type 14 moves 6, types 6 to 8 move 5, types 1 and 9 stay
                        // where they are, the rest move 8.
                        if (enemies[i].type == 14) {
                            speed = 6;
                        } else if (enemies[i].type != 6 && enemies[i].type != 7 && enemies[i].type != 8) {
                            if (enemies[i].type != 9 && enemies[i].type != 1) {
                                speed = 8;
                            } else {
                                speed = 0;
                            }
                        } else {
                            speed = 5;
                        }
                        if (enemies[i].state == 4) {
                            enemies[i].posX += offsetX(enemies[i].angle, speed);
                            enemies[i].posY += offsetY(enemies[i].angle, speed);
                            // split off a smaller projectile
                            if ((enemies[i].type == 6 || enemies[i].type == 7) && enemies[i].level > 1 && enemies[i].timer % (6 - enemies[i].level) == 0) {
                                short slot;
                                if ((slot = findFreeUnitSlot()) < 0) {
                                    // With no free slot the whole update returns here. Nothing
                                    // later in this frame runs, drawing included.
                                    return;
                                }
                                enemies[slot].state = 4;
                                enemies[slot].level = 1;
                                if (enemies[i].type == 6) {
                                    enemies[slot].type = 12;
                                } else {
                                    enemies[slot].type = 13;
                                }
                                enemies[slot].attackCount = enemies[i].attackCount;
                                enemies[slot].angle = enemies[i].baseAngle;
                                enemies[slot].timer = 10;
                                enemies[slot].posX = (short) (enemies[i].posX + offsetX(enemies[slot].angle, 15));
                                enemies[slot].posY = (short) (enemies[i].posY + offsetY(enemies[slot].angle, 15));
                                enemies[i].baseAngle += 30;
                            }
                            if (enemies[i].type != 9 && enemies[i].type != 1) {
                                if (enemies[i].type != 8 && enemies[i].type != 6 && enemies[i].type != 7) {
                                    if ((enemies[i].type == 5 || enemies[i].type == 4) && ++enemies[i].frame > 3) {
                                        enemies[i].frame = 0;
                                    }
                                } else if (++enemies[i].frame > 1) {
                                    enemies[i].frame = 0;
                                }
                            } else if (++enemies[i].frame > 3) {
                                enemies[i].frame = 3;
                            }
                        }
                        // hit a wall
                        if (enemies[i].type != 1 && enemies[i].type != 9 && !isPassable(enemies[i].posX, enemies[i].posY, 8, 8)) {
                            // Types 1 and 9 are exempt from walls. Any other projectile closes 2
                            // frames after entering a spot isPassable rejects.
                            enemies[i].state = 1;
                            enemies[i].timer = 2;
                        }
                        // Hit radius is 30 for type 8, 16 for the small types 12 and 13, and 20
                        // otherwise.
                        int range;
                        if (enemies[i].type != 12 && enemies[i].type != 13) {
                            if (enemies[i].type == 8) {
                                range = 30;
                            } else {
                                range = 20;
                            }
                        } else {
                            range = 16;
                        }
                        // An attackCount of 1 marks a projectile that strikes monsters. Any other
                        // value strikes the player, apart from type 14, which has its own check.
                        if (enemies[i].attackCount == 1) {
                            // the player's projectile hits monsters
                            for (short j = 0; j < monsters.length; j++) {
                                // Monsters in state 15 or above are skipped, so a monster already
                                // knocked back is not struck again on the following frames.
                                if (monsters[j].state < 15 && approxDistance(enemies[i].posX, enemies[i].posY, monsters[j].posX, monsters[j].posY) <= range && monsters[j].state >= 3
                                        && monsters[j].state != 15) {
                                    if (enemies[i].type != 12 && enemies[i].type != 6) {
                                        if (enemies[i].type != 13 && enemies[i].type != 7) {
                                            if (enemies[i].type == 8) {
                                                monsters[j].statusType = 2;
                                                monsters[j].statusTimer = (byte) (20 + (enemies[i].level << 1));
                                                monsters[j].statusDamage = (byte) (player.attackPower / 5);
                                            }
                                        } else {
                                            monsters[j].statusType = 3;
                                            monsters[j].statusTimer = (byte) (20 + (enemies[i].level << 1));
                                            monsters[j].statusDamage = 0;
                                        }
                                    } else {
                                        monsters[j].statusType = 1;
                                        monsters[j].statusTimer = (byte) (20 + (enemies[i].level << 1));
                                        monsters[j].statusDamage = (byte) (player.attackPower / 5);
                                    }
                                    // Types 12 and 13 only apply a status. They never move the
                                    // monster into state 15, so they reapply it on every frame the
                                    // monster stays within range.
                                    if (enemies[i].type != 12 && enemies[i].type != 13) {
                                        monsters[j].state = 15;
                                        monsters[j].frame = 0;
                                        monsters[j].timer = 10;
                                        monsters[j].angle = angleBetween(enemies[i].posX, enemies[i].posY, monsters[j].posX, monsters[j].posY);
                                        monsters[j].direction = toDirection4(monsters[j].angle + 180);
                                        if (enemies[i].type != 6 && enemies[i].type != 7 && enemies[i].type != 8 && enemies[i].type != 9) {
                                            computeDamage(j, enemies[i].level, 2);
                                        } else {
                                            computeDamage(j, enemies[i].level, 4);
                                        }
                                    }
                                }
                            }
                        } else if (enemies[i].type == 14) {
                            // Here direction counts 45-degree steps, and the tip sits 10 pixels
                            // ahead of the projectile. The tip hits a box 9 pixels wide and 16
                            // tall, centred 14 pixels above player.y.
                            short tipX = (short) (enemies[i].posX + offsetX(enemies[i].direction * 45, 10));
                            short tipY = (short) (enemies[i].posY + offsetY(enemies[i].direction * 45, 10));
                            if (enemies[i].state == 4) {
                                if (Math.abs(player.x - tipX) < 9 && Math.abs(player.y - 14 - tipY) < 16) {
                                    // A player in states 8 to 11 sends the projectile back along
                                    // the reversed angle, after which it drifts 2 pixels a frame.
                                    // States above 11 are neither hit nor deflect.
                                    if (player.state >= 8 && player.state <= 11) {
                                        // deflected back
                                        enemies[i].state = 13;
                                        enemies[i].timer = 4;
                                        enemies[i].angle = reverseAngle(enemies[i].angle);
                                        enemies[i].posX += offsetX(enemies[i].angle, 10);
                                        enemies[i].posY += offsetY(enemies[i].angle, 10);
                                    } else if (player.state < 8) {
                                        enemies[i].state = 0;
                                        if (player.shieldCount > 0) {
                                            player.blockFlag = 2;
                                        } else {
                                            player.state = 13;
                                            player.stateTimer = 3;
                                            player.frame = 0;
                                        }
                                        // A hit that is not deflected costs twice the projectile
                                        // damage, whether or not a shield absorbs the flinch.
                                        drainHp(enemies[i].damage << 1);
                                    }
                                }
                            } else if (enemies[i].state == 13) {
                                enemies[i].posX += offsetX(enemies[i].angle, 2);
                                enemies[i].posY += offsetY(enemies[i].angle, 2);
                            }
                        } else if (player.state < 15 && approxDistance(enemies[i].posX, enemies[i].posY, player.x, player.y) <= range) {
                            // States 10 and 11 make the player immune, and the projectile closes
                            // instead.
                            if (player.state != 11 && player.state != 10) {
                                if (enemies[i].type == 12) {
                                    player.statusType = 1;
                                    player.statusTimer = (byte) (20 + (enemies[i].level << 1));
                                    player.statusDamage = (byte) (1 + player.maxHp / 50);
                                } else if (enemies[i].type == 13) {
                                    player.statusType = 3;
                                    player.statusTimer = (byte) (20 + (enemies[i].level << 1));
                                    player.statusDamage = 0;
                                } else {
                                    if (enemies[i].type == 8) {
                                        player.statusType = 2;
                                        player.statusTimer = (byte) (20 + (enemies[i].level << 1));
                                        player.statusDamage = (byte) (1 + player.maxHp / 100);
                                    }
                                    player.state = 15;
                                    player.stateTimer = 10;
                                    player.frame = 0;
                                    player.knockbackAngle = angleBetween(enemies[i].posX, enemies[i].posY, player.x, player.y);
                                    player.direction = toDirection4(player.knockbackAngle + 180);
                                    if (enemies[i].type != 6 && enemies[i].type != 7 && enemies[i].type != 8 && enemies[i].type != 9
                                            && enemies[i].type != 1) {
                                        // Types 1 and 6 to 9 hit for five times their damage, the
                                        // rest for three.
                                        drainHp(enemies[i].damage * 3);
                                    } else {
                                        drainHp(enemies[i].damage * 5);
                                    }
                                }
                            } else {
                                enemies[i].state = 1;
                            }
                        }
                        // When the lifetime runs out, types 1, 9 and 14 vanish at once. The rest
                        // pass through the closing state 1 first.
                        if (--enemies[i].timer == 0) {
                            if (enemies[i].type != 9 && enemies[i].type != 1 && enemies[i].type != 14) {
                                enemies[i].state = 1;
                            } else {
                                enemies[i].state = 0;
                            }
                        }
                    }
                }
            }
            // Timed spawning runs only when config[8] is 3 and no boss has been killed. At most
            // one spawn happens per frame, and earlier branches take priority.
            if (config[8] == 3 && bossKills == 0) {
                // && binds tighter than ||. Type 4 therefore spawns on the timed frame while at
                // most 4 are alive, or on any frame at all when none is alive.
                if (frameCount % 250 == 5 && countEnemiesOfType((short) 4) <= 4 || countEnemiesOfType((short) 4) == 0) {
                    spawnMonster((byte) 4);
                } else if (frameCount % 400 == 399 && countEnemiesOfType((short) 3) == 0) {
                    spawnMonster((byte) 3);
                } else if (frameCount % 600 == 595 && countEnemiesOfType((short) 6) <= 2) {
                    spawnMonster((byte) 6);
                } else if (gameMode == 2 && chapter == 0 && countEnemiesOfType((short) 7) == 0 && bonus > (player.level * 5 + 20) / 2) {
                    // In mode 2, spawns follow bonus instead of time. Type 7 comes once bonus
                    // passes half of level * 5 + 20, and type 8 once it passes the full value. At
                    // level 4 those limits are 20 and 40.
                    spawnMonster((byte) 7);
                } else if (gameMode < 2 && chapter < 4 && countEnemiesOfType((short) 7) == 0 && countEnemiesOfType((short) 8) == 0 && frameCount % 1000 == 990) {
                    spawnMonster((byte) 7);
                } else if (gameMode == 2 && bossKills == 0 && countEnemiesOfType((short) 7) == 0 && countEnemiesOfType((short) 8) == 0 && bonus > player.level * 5 + 20) {
                    spawnMonster((byte) 8);
                } else if (gameMode < 2 && bossKills == 0 && countEnemiesOfType((short) 7) == 0 && countEnemiesOfType((short) 8) == 0 && frameCount > 5000) {
                    // Outside mode 2, a type 8 arrives after frame 5000 if no type 7 or 8 is
                    // alive.
                    spawnMonster((byte) 8);
                }
            }
            // leader ends as the last active monster of type 4 or 5. playerLevel ends as the index
            // of the active monster with the highest type, or -1.
            short leader = -1;
            playerLevel = -1;
            for (short i = 0; i < monsters.length; i++) {
                if (monsters[i].state >= 2) {
                    // too far from the player
                    if (config[8] != 3 && approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) > 220) {
                        // Unless config[8] is 3, monsters more than 220 pixels from the player are
                        // reset. Type 2 and up return home and wait in state 2; types 0 and 1 are
                        // removed.
                        if (monsters[i].type >= 2) {
                            monsters[i].state = 2;
                            monsters[i].posX = monsters[i].homeX;
                            monsters[i].posY = monsters[i].homeY;
                        } else {
                            monsters[i].state = 0;
                        }
                    }
                    if (monsters[i].state >= 3 && (playerLevel < 0 || monsters[i].type > monsters[playerLevel].type)) {
                        playerLevel = i;
                    }
                    if (monsters[i].type >= 2) {
                        if ((monsters[i].type == 4 || monsters[i].type == 5) && monsters[i].state >= 3) {
                            leader = i;
                        }
                        // Waiting monsters wake when the player comes within 200 pixels of their
                        // home point.
                        if (monsters[i].state == 2 && approxDistance(monsters[i].homeX, monsters[i].homeY, player.x, player.y) <= 200) {
                            monsters[i].state = 3;
                            monsters[i].lastActionFrame = (short) frameCount;
                            // For type 5, attackCount indexes effects here. When that effect is
                            // kind 6, the monster is placed 56 pixels above or below home, on the
                            // player's side.
                            if (monsters[i].type == 5 && effects[monsters[i].attackCount].kind == 6) {
                                if (monsters[i].homeY < player.y) {
                                    monsters[i].posY = (short) (monsters[i].homeY + 56);
                                } else {
                                    monsters[i].posY = (short) (monsters[i].homeY - 56);
                                }
                            }
                            if (monsters[i].type != 4 && monsters[i].type != 5) {
                                if (monsters[i].type == 7) {
                                    loadEnemySprites(17, false);
                                } else if (monsters[i].type == 8) {
                                    loadEnemySprites(monsters[i].id, false);
                                }
                            } else {
                                spawnMinions(i);
                            }
                        }
                        if (gameMode != 2) {
                            // Outside mode 2, a type 7 speaks once within 90 pixels, and a type 8
                            // opens the event screen once.
                            if (monsters[i].type == 7 && monsters[i].state >= 3 && monsters[i].eventFlag == 0 && approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) < 90) {
                                monsters[i].eventFlag = 1;
                                loadMessageText(randomInt(10), monsters[i].id);
                            } else if (monsters[i].type == 8 && monsters[i].state >= 3 && monsters[i].eventFlag == 0
                                    && approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) < 90) {
                                screenState = 16;
                                messageTimer = 0;
                                animationStep = 0;
                                attack = monsters[i].posX;
                                defense = monsters[i].posY;
                                agility = 3;
                                activeIndex = i;
                                monsters[i].eventFlag = 1;
                                if (config[7] == 12 && monsters[i].id == 14) {
                                    loadStageData(30);
                                } else {
                                    effectParams[0] = 2;
                                    effectParams[1] = (short) (25 + randomInt(5));
                                    if (config[7] == 13) {
                                        effectParams[2] = 33;
                                    } else {
                                        effectParams[2] = (short) monsters[i].id;
                                    }
                                    effectParams[3] = (short) (30 + randomInt(5));
                                    effectParams[4] = (short) player.classIndex;
                                }
                            }
                            // With config[8] at 2, an unclonded type 8 backs away to split off a
                            // clone. This happens when it is in state 4 and more than 100 frames
                            // have passed since its last action.
                            if (config[8] == 2 && monsters[i].type == 8 && monsters[i].state == 4 && monsters[i].cloneFlag == 0
                                    && Math.abs(frameCount - monsters[i].lastActionFrame) > 100) {
                                short angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                monsters[i].state = 6;
                                monsters[i].angle = reverseAngle(angle);
                                monsters[i].direction = toDirection4(monsters[i].angle);
                                monsters[i].timer = 10;
                            }
                        }
                    }
                }
            }
            short minionCount = 0;
            for (short i = 0; i < monsters.length; i++) {
                if (monsters[i].type < 2 && monsters[i].state >= 3) {
                    minionCount++;
                }
            }
            // A leader idle in state 3 with fewer than 4 minions backs away from the player for 20
            // frames. In state 6 it summons at timer 5.
            if (leader >= 0 && minionCount < 4 && monsters[leader].state == 3) {
                monsters[leader].state = 6;
                short angle = angleBetween(monsters[leader].posX, monsters[leader].posY, player.x, player.y);
                monsters[leader].angle = reverseAngle(angle);
                monsters[leader].direction = toDirection4(monsters[leader].angle);
                monsters[leader].timer = 20;
            }
            // pick the next monster allowed to attack
            if (minionCount > 0 && attackCooldown == 0) {
                // fadeStep is a round-robin cursor into monsters. It advances at most 50 steps to
                // the next active monster below type 6. Only that monster may start an attack in
                // state 3, and attackCooldown then holds every monster back for 10 frames.
                for (short n = 0; n < 50; n++) {
                    fadeStep++;
                    if (fadeStep > monsters.length - 1) {
                        fadeStep = 0;
                    }
                    if (monsters[fadeStep].type < 6 && monsters[fadeStep].state >= 3) {
                        break;
                    }
                }
            }
            for (short i = 0; i < monsters.length; i++) {
                if (monsters[i].state != 0) {
                    // Outside state 9 this holds the distance to destX, destY. In state 9 the
                    // variable is overwritten and reused as the speed passed to moveEnemy.
                    short dist = approxDistance(monsters[i].posX, monsters[i].posY, monsters[i].destX, monsters[i].destY);
                    switch (monsters[i].state) {
                        case 1: // dying
                            {
                                int speed;
                                // Death runs from timer 16 down. The body flies away from the
                                // player at 10, 8, 5, then 2, stops, and is cleared at 0.
                                if (monsters[i].timer == 16) {
                                    short angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    monsters[i].angle = reverseAngle(angle);
                                    monsters[i].direction = toDirection4(angle);
                                    monsters[i].frame = 1;
                                    monsters[i].effectFrame = 5;
                                    speed = 10;
                                } else if (monsters[i].timer == 15) {
                                    monsters[i].frame = 1;
                                    monsters[i].effectFrame = 8;
                                    speed = 8;
                                } else if (monsters[i].timer > 12 && monsters[i].timer <= 14) {
                                    monsters[i].frame = 2;
                                    monsters[i].effectFrame = 6;
                                    speed = 5;
                                } else if (monsters[i].timer > 8 && monsters[i].timer <= 12) {
                                    monsters[i].frame = 3;
                                    monsters[i].effectFrame = 0;
                                    speed = 2;
                                } else {
                                    monsters[i].frame = 3;
                                    speed = 0;
                                }
                                moveEnemy(i, speed, true);
                                if (monsters[i].timer == 0) {
                                    monsters[i].state = 0;
                                    if (gameMode < 2 && monsters[i].type == 8) {
                                        // On config[7] 1 a dead boss returns with 1 hp next to the
                                        // first kind-9 effect. That effect is removed and the
                                        // event screen opens there.
                                        if (config[7] == 1) {
                                            short k;
                                            // find the first effect of kind 9
                                            for (k = 0; k < effects.length && effects[k].kind != 9; k++) {}
                                            // k now points at the first effect of kind 9. The
                                            // stage must hold one, since k is used as an index at
                                            // once.
                                            screenState = 16;
                                            effects[k].state = 0;
                                            attack = (short) (effects[k].posX + 32);
                                            defense = (short) (effects[k].posY + 64);
                                            agility = 4;
                                            monsters[i].state = 3;
                                            monsters[i].direction = 1;
                                            monsters[i].posX = attack;
                                            monsters[i].posY = defense;
                                            monsters[i].timer = 40;
                                            monsters[i].hp = 1;
                                            monsters[i].frame = 0;
                                            animationStep = 0;
                                            messageTimer = 0;
                                        } else if (config[7] == 12 && monsters[i].id == 14) {
                                            lastEvent = 0;
                                            setSelection(4, 2);
                                            player.buffType = 4;
                                            player.buffTimer = 120;
                                        }
                                    }
                                    // A boss counts toward bossKills only when its id equals
                                    // config[0]. A clone of id 14 leaves the switch here, so it
                                    // neither counts nor drops an item.
                                    if (monsters[i].type == 8 && monsters[i].id == config[0]) {
                                        if (monsters[i].id == 14 && monsters[i].cloneFlag == 1) {
                                            break;
                                        }
                                        bossKills++;
                                    }
                                    // Type 8 always drops kind 105 and type 7 always drops kind
                                    // 101. Others drop with chance 10 + 10 per type, so 30 percent
                                    // for type 2.
                                    if (monsters[i].type == 8) {
                                        spawnItem(105, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                        break;
                                    }
                                    if (monsters[i].type == 7) {
                                        spawnItem(101, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                        break;
                                    }
                                    if (chance(10 + monsters[i].type * 10)) {
                                        short roll;
                                        // The roll splits drops 60, 20, 10, 5 and 5 percent across
                                        // kinds 100, 106, 107, 102 and 103.
                                        if ((roll = (short) randomInt(100)) < 60) {
                                            spawnItem(100, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                            break;
                                        }
                                        if (roll >= 60 && roll < 80) {
                                            spawnItem(106, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                            break;
                                        }
                                        if (roll >= 80 && roll < 90) {
                                            spawnItem(107, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                            break;
                                        }
                                        if (roll >= 90 && roll < 95) {
                                            spawnItem(102, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                            break;
                                        }
                                        spawnItem(103, monsters[i].level, monsters[i].posX, monsters[i].posY);
                                    }
                                }
                                break;
                            }
                        case 2:
                            if (monsters[i].timer == 0 && monsters[i].type < 2) {
                                monsters[i].state = 3;
                            }
                            break;
                        case 3:
                            // Minions with eventFlag 1 aim at the escort while it exists.
                            if (activeUnit.state > 0 && monsters[i].eventFlag == 1 && monsters[i].type < 2) {
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, activeUnit.posX, activeUnit.posY);
                            } else {
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                            }
                            // Type 2 is a stationary shooter. When its timer is 0 and the player
                            // is within 150 it fires, and each shot resets the timer to 41.
                            if (monsters[i].type == 2) {
                                if (monsters[i].timer == 0 && approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) < 150) {
                                    monsters[i].state = 8;
                                    break;
                                }
                                monsters[i].direction = toDirection8(monsters[i].angle);
                                if (++monsters[i].frame > 1) {
                                    monsters[i].frame = 0;
                                }
                                break;
                            }
                            // Only the monster under the round-robin cursor may start an attack,
                            // and only if it is below type 6 and not type 3.
                            if (attackCooldown == 0 && fadeStep == i && monsters[i].type < 6 && monsters[i].type != 3) {
                                attackCooldown = 10;
                                monsters[i].state = 8;
                                monsters[i].frame = 0;
                                monsters[i].timer = 10;
                                if (activeUnit.state >= 3 && monsters[i].eventFlag == 1) {
                                    monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, activeUnit.posX, activeUnit.posY);
                                } else {
                                    monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                }
                                monsters[i].direction = toDirection4(monsters[i].angle);
                                break;
                            }
                            // A monster 20 pixels or more from its destination walks toward it for
                            // 11 frames.
                            if (dist >= 20) {
                                monsters[i].direction = toDirection4(monsters[i].angle);
                                monsters[i].state = 4;
                                monsters[i].timer = 11;
                                break;
                            }
                            monsters[i].direction = toDirection8(monsters[i].angle);
                            // Near its destination the monster picks a new one every 15 to 24
                            // frames.
                            if (monsters[i].timer == 0) {
                                aimEnemy(i);
                                monsters[i].timer = (byte) (15 + randomInt(10));
                            }
                            if (++monsters[i].frame > 1) {
                                monsters[i].frame = 0;
                            }
                            break;
                        case 4:
                            // Type 3 homes in, re-aiming every 5 frames, and bursts within 20
                            // pixels of the player. Its timer restarts at 21, so it never expires.
                            if (monsters[i].type == 3) {
                                if (monsters[i].timer % 5 == 0) {
                                    monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    monsters[i].direction = toDirection4(monsters[i].angle);
                                }
                                moveEnemy(i, 3, false);
                                if (approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) < 20) {
                                    monsters[i].state = 0;
                                    spawnEffect(1, monsters[i].posX, monsters[i].posY, 0, 0, 0, monsters[i].level);
                                }
                                if (monsters[i].timer == 0) {
                                    monsters[i].timer = 21;
                                }
                                break;
                            }
                            // Within 5 pixels of the destination, types 6 and up start an attack.
                            // Others return to state 3 for 6 frames.
                            if (dist < 5) {
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                if (monsters[i].type == 6) {
                                    monsters[i].state = 8;
                                    monsters[i].timer = 15;
                                    monsters[i].direction = toDirection4(monsters[i].angle);
                                } else if (monsters[i].type >= 7) {
                                    monsters[i].direction = toDirection4(monsters[i].angle);
                                    monsters[i].state = 8;
                                    monsters[i].timer = 12;
                                    if (monsters[i].type == 7) {
                                        // attackCount sets the combo length. Type 7 gets 1 to 4
                                        // strikes. Type 8 rolls 1 to 8, and any roll above 4
                                        // becomes 7 (80 percent) or 5, which ends the combo in a
                                        // skill.
                                        monsters[i].attackCount = (byte) (1 + randomInt(4));
                                    } else {
                                        monsters[i].attackCount = (byte) (1 + randomInt(8));
                                        if (monsters[i].attackCount > 4) {
                                            if (chance(80)) {
                                                monsters[i].attackCount = 7;
                                            } else {
                                                monsters[i].attackCount = 5;
                                            }
                                        }
                                    }
                                    // In states 8 and 9 destX is not a coordinate. It counts the
                                    // strikes of the current combo, starting at 1, and later picks
                                    // the skill column destX + 5.
                                    monsters[i].destX = 1;
                                } else {
                                    monsters[i].state = 3;
                                    monsters[i].timer = 6;
                                    monsters[i].direction = toDirection8(monsters[i].angle);
                                }
                                monsters[i].frame = 0;
                                break;
                            }
                            // A type 8 between 50 and 100 pixels from its destination starts a
                            // skill combo, with attackCount 6 (60 percent) or 8.
                            if (monsters[i].type == 8 && dist > 50 && dist < 100) {
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                monsters[i].direction = toDirection4(monsters[i].angle);
                                monsters[i].state = 8;
                                monsters[i].timer = 12;
                                if (chance(60)) {
                                    monsters[i].attackCount = 6;
                                } else {
                                    monsters[i].attackCount = 8;
                                }
                                monsters[i].destX = 1;
                                break;
                            }
                            // Walking monsters re-aim every 5 frames.
                            if (monsters[i].timer % 5 == 0) {
                                aimEnemy(i);
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, monsters[i].destX, monsters[i].destY);
                                monsters[i].direction = toDirection4(monsters[i].angle);
                            }
                            moveEnemy(i, 3, false);
                            break;
                        case 6:
                            // In state 6 the monster runs from a nearby player while the timer is
                            // above 10. It summons at timer 5 and returns to state 3 at 0.
                            if (monsters[i].timer > 10 && approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) < 50) {
                                moveEnemy(i, 3, false);
                            } else if (monsters[i].timer == 5) {
                                if (monsters[i].type == 8) {
                                    // split off a weaker copy of the boss
                                    short clone = findFreeEnemySlot();
                                    monsters[clone].state = 3;
                                    monsters[clone].angle = monsters[i].angle;
                                    monsters[clone].direction = toDirection4(monsters[clone].angle);
                                    monsters[clone].type = 8;
                                    monsters[clone].id = monsters[i].id;
                                    monsters[clone].damage = monsters[i].damage;
                                    monsters[clone].posX = monsters[i].posX;
                                    monsters[clone].posY = monsters[i].posY;
                                    monsters[clone].eventFlag = 1;
                                    // The clone gets a fifth of the boss's max hp, so 500 becomes
                                    // 100.
                                    monsters[clone].maxHp = (short) (monsters[i].maxHp / 5);
                                    monsters[clone].hp = monsters[clone].maxHp;
                                    // cloneFlag 1 keeps the clone out of the splitting rule above.
                                    // For id 14 it also keeps the clone from counting toward
                                    // bossKills.
                                    monsters[clone].cloneFlag = 1;
                                    monsters[clone].level = monsters[i].level;
                                    monsters[i].lastActionFrame = (short) frameCount;
                                } else {
                                    spawnMinions(i);
                                }
                            }
                            if (monsters[i].timer == 0) {
                                monsters[i].state = 3;
                                monsters[i].frame = 0;
                            }
                            break;
                        case 7:
                            {
                                // State 7 means being shoved by the walking player, and it ends
                                // once the player is more than 16 pixels away.
                                if (approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) > 16) {
                                    monsters[i].state = 3;
                                    monsters[i].frame = 0;
                                    monsters[i].timer = 0;
                                    break;
                                }
                                short angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                monsters[i].direction = toDirection8(angle);
                                monsters[i].angle = reverseAngle(angle);
                                moveEnemy(i, 4, true);
                                break;
                            }
                        case 8: // attacking
                            {
                                if (monsters[i].type == 2) {
                                    spawnEffect(14, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, 1, monsters[i].level);
                                    monsters[i].timer = 41;
                                    monsters[i].state = 3;
                                    break;
                                }
                                if (monsters[i].type == 6) {
                                    // Type 6 swing frames follow the timer down from 15. Only
                                    // frame 2, at timers 7 and 6, hits, and only within 30 pixels.
                                    if (monsters[i].timer >= 9) {
                                        monsters[i].frame = 0;
                                    } else if (monsters[i].timer == 8) {
                                        monsters[i].frame = 1;
                                    } else if (monsters[i].timer > 5 && monsters[i].timer < 8) {
                                        monsters[i].frame = 2;
                                    } else {
                                        monsters[i].frame = 3;
                                    }
                                    short playerDist = approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    if (monsters[i].frame == 2 && playerDist < 30 && player.state != 11 && player.state != 10) {
                                        player.state = 15;
                                        player.stateTimer = 10;
                                        player.frame = 0;
                                        short angle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                        player.knockbackAngle = reverseAngle(angle);
                                        player.direction = toDirection4(angle);
                                        monsterAttack(i, 0);
                                    }
                                    // After the swing, type 6 retreats to keepDistance from the
                                    // player along the line between them.
                                    if (monsters[i].timer == 0) {
                                        monsters[i].baseAngle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                        monsters[i].destX = (short) (player.x + offsetX(monsters[i].baseAngle, monsters[i].keepDistance));
                                        monsters[i].destY = (short) (player.y + offsetY(monsters[i].baseAngle, monsters[i].keepDistance));
                                        monsters[i].state = 4;
                                        monsters[i].timer = 11;
                                    }
                                    break;
                                }
                                if (monsters[i].type >= 7) {
                                    // Types 7 and 8 close in to 25 pixels before the strike frames
                                    // start at timer 6.
                                    if (monsters[i].timer > 6) {
                                        if (approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) > 25) {
                                            moveEnemy(i, 3, false);
                                            break;
                                        }
                                        monsters[i].timer = 6;
                                        monsters[i].frame = 0;
                                        break;
                                    }
                                    // An attackCount above 4 means the combo ends in a skill from
                                    // column attackCount - 4 + 5. With attackCount 7 the monster
                                    // strikes until destX is 3, then casts from column 8.
                                    if (monsters[i].attackCount > 4) {
                                        if (monsters[i].timer == 3 && monsters[i].destX == monsters[i].attackCount - 4) {
                                            monsters[i].state = 9;
                                            monsters[i].frame = 0;
                                            // Cast length depends on the skill code: codes up to 5
                                            // get 12 frames, 11 to 14 get 25, anything else 8.
                                            if (tileMap[monsters[i].id][monsters[i].destX + 5] <= 5) {
                                                monsters[i].timer = 12;
                                                break;
                                            }
                                            if (tileMap[monsters[i].id][monsters[i].destX + 5] >= 11 && tileMap[monsters[i].id][monsters[i].destX + 5] <= 14) {
                                                monsters[i].timer = 25;
                                                break;
                                            }
                                            monsters[i].timer = 8;
                                            break;
                                        }
                                        // Rewinding the timer from 3 to 6 replays the strike
                                        // frames. So an attackCount of 3 lands three strikes
                                        // before the timer may run out.
                                        if (monsters[i].timer == 3 && monsters[i].destX < monsters[i].attackCount) {
                                            monsters[i].timer = 6;
                                            monsters[i].destX++;
                                        }
                                    } else if (monsters[i].timer == 3 && monsters[i].destX < monsters[i].attackCount) {
                                        monsters[i].timer = 6;
                                        monsters[i].destX++;
                                    }
                                    if (monsters[i].timer < 5) {
                                        monsters[i].frame = 2;
                                    } else {
                                        // Timer 6 shows frame 0 and timer 5 shows frame 1. Only
                                        // frame 1 can hit, so each strike connects at most once.
                                        monsters[i].frame = (byte) (6 - monsters[i].timer);
                                    }
                                    int speed;
                                    if (monsters[i].timer == 6) {
                                        speed = 1;
                                    } else if (monsters[i].timer == 5) {
                                        speed = 2;
                                    } else {
                                        speed = 0;
                                    }
                                    moveEnemy(i, speed, true);
                                    short playerDist = approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    if (monsters[i].frame == 1 && playerDist <= 25 && player.state != 11 && player.state != 10) {
                                        short angle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                        player.knockbackAngle = reverseAngle(angle);
                                        // Only the third strike of a combo knocks the player down.
                                        // Earlier strikes make the player flinch and push them out
                                        // to 25 pixels from the monster.
                                        if (monsters[i].destX == 3) {
                                            player.direction = toDirection4(angle);
                                            player.state = 15;
                                            player.stateTimer = 10;
                                        } else {
                                            player.state = 13;
                                            player.stateTimer = 3;
                                            moveHero(25 - playerDist);
                                        }
                                        player.frame = 0;
                                        monsterAttack(i, 0);
                                    }
                                    if (monsters[i].timer == 0) {
                                        monsters[i].state = 4;
                                        monsters[i].timer = 6;
                                        monsters[i].frame = 0;
                                        monsters[i].baseAngle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                    }
                                    break;
                                }
                                short targetDist;
                                if (activeUnit.state > 0 && monsters[i].eventFlag == 1) {
                                    targetDist = approxDistance(monsters[i].posX, monsters[i].posY, activeUnit.posX, activeUnit.posY);
                                } else {
                                    targetDist = approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                }
                                // The remaining types approach while the timer is above 4 and
                                // strike at timer 3, within 30 pixels.
                                if (monsters[i].timer > 4) {
                                    if (targetDist >= 25) {
                                        moveEnemy(i, 3, false);
                                    }
                                } else {
                                    if (activeUnit.state >= 3 && monsters[i].eventFlag == 1) {
                                        monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, activeUnit.posX, activeUnit.posY);
                                    } else {
                                        monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    }
                                    monsters[i].direction = toDirection8(monsters[i].angle);
                                    if (monsters[i].timer == 3) {
                                        // Minions tied to the escort hit it instead of the player:
                                        // reach is 50 for type 9 and 30 for type 10, at 10 hp a
                                        // hit.
                                        if (activeUnit.state > 0 && monsters[i].eventFlag == 1 && (activeUnit.type == 9 && targetDist < 50 || activeUnit.type == 10 && targetDist < 30)) {
                                            if (activeUnit.hp > 0) {
                                                activeUnit.hp -= 10;
                                            }
                                            activeUnit.state = 13;
                                            activeUnit.timer = 2;
                                            if (activeUnit.hp <= 0) {
                                                activeUnit.state = 1;
                                                activeUnit.timer = 10;
                                                screenState = 17;
                                                flashTimer = 20;
                                                // The escort's loss ends this frame here, drawing
                                                // included.
                                                return;
                                            }
                                        } else if (targetDist < 30 && player.state != 11 && player.state != 10) {
                                            monsterAttack(i, 0);
                                            // For types up to 2, blockFlag is always set at
                                            // difficulties other than 2 and 3, half the time at 2,
                                            // and never at 3. Every other hit makes the player
                                            // flinch.
                                            if (monsters[i].type <= 2 && (difficulty != 2 || !chance(50)) && difficulty != 3) {
                                                player.blockFlag = 2;
                                            } else {
                                                player.state = 13;
                                                player.stateTimer = 3;
                                            }
                                        }
                                    }
                                }
                                if (monsters[i].timer == 0) {
                                    monsters[i].state = 3;
                                    monsters[i].frame = 0;
                                }
                                break;
                            }
                        case 9: // casting a skill
                            // During a cast, dist is set to the distance the caster moves this
                            // frame, and the skill code selects the frames.
                            if (tileMap[monsters[i].id][monsters[i].destX + 5] >= 1 && tileMap[monsters[i].id][monsters[i].destX + 5] <= 5) {
                                if (monsters[i].timer > 10) {
                                    monsters[i].frame = 0;
                                } else if (++monsters[i].frame > 4) {
                                    monsters[i].frame = 4;
                                }
                                dist = 0;
                                // Codes 1 to 5 stop once the timer falls below 7, so the cast ends
                                // this same frame.
                                if (monsters[i].timer < 7) {
                                    monsters[i].timer = 0;
                                }
                            } else if (tileMap[monsters[i].id][monsters[i].destX + 5] >= 6 && tileMap[monsters[i].id][monsters[i].destX + 5] <= 10) {
                                if (monsters[i].timer > 5) {
                                    if (monsters[i].frame == 0) {
                                        monsters[i].frame = 1;
                                    } else {
                                        monsters[i].frame = 0;
                                    }
                                    dist = 0;
                                } else if (monsters[i].timer == 5) {
                                    // Projectile skills fire once, at timer 5, while the caster
                                    // lunges 3 pixels.
                                    monsters[i].frame = 2;
                                    dist = 3;
                                    // Minus binds tighter than shift, so this is (difficulty - 1)
                                    // * 2 + 1: difficulty 1 gives 1, 2 gives 3, 3 gives 5.
                                    short power = (short) ((difficulty - 1 << 1) + 1);
                                    if (tileMap[monsters[i].id][monsters[i].destX + 5] == 6) {
                                        spawnEffect(3, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 7) {
                                        spawnEffect(12, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 8) {
                                        spawnEffect(13, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 9) {
                                        spawnEffect(4, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else {
                                        spawnEffect(5, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    }
                                } else {
                                    monsters[i].frame = 2;
                                    dist = 0;
                                }
                            } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 11) {
                                if (monsters[i].timer > 5) {
                                    monsters[i].frame = (byte) (monsters[i].timer % 3);
                                } else if (monsters[i].timer == 5) {
                                    monsters[i].frame = 3;
                                } else {
                                    monsters[i].frame = 4;
                                }
                                dist = 2;
                            } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 12) {
                                if (monsters[i].timer > 4) {
                                    monsters[i].frame = (byte) (monsters[i].timer % 2);
                                    dist = 2;
                                } else {
                                    monsters[i].frame = 2;
                                    dist = 0;
                                }
                            } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 15) {
                                if (monsters[i].timer > 4) {
                                    monsters[i].frame = (byte) (monsters[i].timer % 2);
                                    dist = 20;
                                } else {
                                    monsters[i].frame = 2;
                                    dist = 0;
                                }
                            } else if (tileMap[monsters[i].id][monsters[i].destX + 5] != 13 && tileMap[monsters[i].id][monsters[i].destX + 5] != 14) {
                                if (tileMap[monsters[i].id][monsters[i].destX + 5] >= 16 && tileMap[monsters[i].id][monsters[i].destX + 5] <= 20) {
                                    if (monsters[i].timer > 5) {
                                        if (monsters[i].frame == 0) {
                                            monsters[i].frame = 1;
                                        } else {
                                            monsters[i].frame = 0;
                                        }
                                        dist = 0;
                                    } else if (monsters[i].timer == 5) {
                                        monsters[i].frame = 2;
                                        dist = 3;
                                        short power = (short) ((difficulty - 1 << 1) + 1);
                                        if (tileMap[monsters[i].id][monsters[i].destX + 5] == 16) {
                                            spawnEffect(6, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 17) {
                                            spawnEffect(7, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 18) {
                                            spawnEffect(8, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        } else {
                                            spawnEffect(9, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        }
                                    } else {
                                        monsters[i].frame = 2;
                                        dist = 0;
                                    }
                                }
                            } else {
                                if (monsters[i].timer > 5) {
                                    if (tileMap[monsters[i].id][monsters[i].destX + 5] == 13) {
                                        if (++monsters[i].frame > 3) {
                                            monsters[i].frame = 0;
                                        }
                                    } else if (++monsters[i].frame > 2) {
                                        monsters[i].frame = 0;
                                    }
                                } else if (monsters[i].timer == 5) {
                                    monsters[i].frame = 0;
                                } else if (monsters[i].timer == 4) {
                                    monsters[i].frame = 1;
                                } else {
                                    monsters[i].frame = 2;
                                }
                                if (monsters[i].frame % 2 == 1) {
                                    dist = 3;
                                } else {
                                    dist = 0;
                                }
                            }
                            moveEnemy(i, dist, true);
                            if (monsters[i].timer == 0) {
                                monsters[i].state = 4;
                                monsters[i].frame = 0;
                                monsters[i].timer = 6;
                                monsters[i].baseAngle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                break;
                            }
                            // The player can be hit while the cast timer is 5 or more, unless
                            // dashing. A player who is reeling can be hit only after stateTimer is
                            // down to 7.
                            if (monsters[i].timer >= 5 && (player.state < 13 || player.stateTimer <= 7) && player.state != 11 && player.state != 10) {
                                short playerDist = approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                if (monsters[i].frame == 1 && tileMap[monsters[i].id][monsters[i].destX + 5] >= 1
                                        && tileMap[monsters[i].id][monsters[i].destX + 5] <= 5) {
                                    if (playerDist <= 35) {
                                        if (tileMap[monsters[i].id][monsters[i].destX + 5] == 1) {
                                            player.state = 18;
                                            player.knockbackAngle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                            player.direction = toDirection4(player.knockbackAngle);
                                            player.stateTimer = 10 + (difficulty << 1);
                                        } else if (tileMap[monsters[i].id][monsters[i].destX + 5] == 2) {
                                            player.state = 15;
                                            player.knockbackAngle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                            player.direction = toDirection4(player.knockbackAngle + 180);
                                            player.frame = 0;
                                            player.stateTimer = 10;
                                            monsterAttack(i, 1);
                                        } else {
                                            player.statusType = (byte) (tileMap[monsters[i].id][monsters[i].destX + 5] - 2);
                                            player.statusTimer = 15;
                                            if (player.statusType == 1) {
                                                // goalX serves as the caster's power here. 40 gives
                                                // 10 damage for type 1 and 6 for type 2.
                                                player.statusDamage = (byte) (monsters[i].goalX / 4);
                                            } else if (player.statusType == 2) {
                                                player.statusDamage = (byte) (1 + monsters[i].goalX / 8);
                                            } else {
                                                player.statusDamage = 0;
                                            }
                                        }
                                        player.frame = 0;
                                    }
                                    break;
                                }
                                if (tileMap[monsters[i].id][monsters[i].destX + 5] >= 11 && tileMap[monsters[i].id][monsters[i].destX + 5] <= 14) {
                                    // Codes 11 to 14 hit within 30 pixels while the timer is above
                                    // 5, and knock back at exactly 5 within 36.
                                    if (monsters[i].timer > 5 && playerDist < 30) {
                                        player.state = 13;
                                        player.stateTimer = 10;
                                        player.frame = 0;
                                        monsterAttack(i, 3);
                                        break;
                                    }
                                    if (monsters[i].timer == 5 && playerDist < 36) {
                                        player.state = 15;
                                        player.stateTimer = 10;
                                        player.frame = 0;
                                        monsterAttack(i, 3);
                                    }
                                    break;
                                }
                                if (tileMap[monsters[i].id][monsters[i].destX + 5] == 15 && playerDist < 26) {
                                    player.state = 15;
                                    player.stateTimer = 10;
                                    player.frame = 0;
                                    monsterAttack(i, 3);
                                }
                            }
                            break;
                        case 12:
                            // State 12 walks back to destX, destY while the player is more than
                            // 200 pixels from home, then resumes chasing.
                            if (dist >= 5 && approxDistance(monsters[i].homeX, monsters[i].homeY, player.x, player.y) > 200) {
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, monsters[i].destX, monsters[i].destY);
                                monsters[i].direction = toDirection4(monsters[i].angle);
                                moveEnemy(i, 3, false);
                                monsters[i].timer = 10;
                                break;
                            }
                            monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                            if (monsters[i].state >= 6) {
                                monsters[i].state = 4;
                            } else {
                                monsters[i].state = 3;
                            }
                            monsters[i].timer = 6;
                            monsters[i].direction = toDirection4(monsters[i].angle);
                            monsters[i].frame = 0;
                            break;
                        case 13:
                        case 14: // hit
                            // On the first reel frame the monster is pushed out to 30 pixels from
                            // the player, so from 12 pixels it moves 18.
                            if (monsters[i].timer == 10) {
                                short angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                short playerDist = approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                monsters[i].direction = toDirection4(angle);
                                monsters[i].angle = reverseAngle(angle);
                                if (playerDist < 30) {
                                    moveEnemy(i, 30 - playerDist, true);
                                }
                                monsters[i].frame = 0;
                            } else if (monsters[i].timer == 9) {
                                monsters[i].frame = 1;
                            } else {
                                monsters[i].frame = 2;
                            }
                            // stronger monsters may counter-attack
                            if (monsters[i].type > 6 && monsters[i].timer == 9 && chance(20 + difficulty * 10)) {
                                // Only types above 6 counter, on timer 9, with chance 20 + 10 *
                                // difficulty percent (40 at difficulty 2). The counter is a fresh
                                // three-strike combo.
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                monsters[i].direction = toDirection4(monsters[i].angle);
                                monsters[i].state = 8;
                                monsters[i].frame = 0;
                                monsters[i].timer = 6;
                                monsters[i].attackCount = 3;
                                monsters[i].destX = 1;
                                break;
                            }
                            if (monsters[i].timer < 5 && monsters[i].effectFrame > 0) {
                                monsters[i].effectFrame = 0;
                            }
                            if (monsters[i].timer == 0) {
                                if (monsters[i].type >= 6) {
                                    monsters[i].state = 4;
                                } else {
                                    monsters[i].state = 3;
                                }
                                monsters[i].frame = 0;
                            }
                            break;
                        case 15: // knocked back
                            {
                                int speed;
                                // Knockback speeds are 10, 8, 5, 2, then 0 from timer 3 down.
                                if (monsters[i].timer == 10) {
                                    short angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    monsters[i].angle = reverseAngle(angle);
                                    monsters[i].direction = toDirection4(angle);
                                    monsters[i].frame = 1;
                                    monsters[i].effectFrame = 5;
                                    speed = 10;
                                } else if (monsters[i].timer == 9) {
                                    monsters[i].frame = 1;
                                    monsters[i].effectFrame = 8;
                                    speed = 8;
                                } else if (monsters[i].timer > 6 && monsters[i].timer <= 8) {
                                    monsters[i].frame = 2;
                                    monsters[i].effectFrame = 6;
                                    speed = 5;
                                } else if (monsters[i].timer > 3 && monsters[i].timer <= 6) {
                                    monsters[i].frame = 3;
                                    monsters[i].effectFrame = 0;
                                    speed = 2;
                                } else {
                                    monsters[i].frame = 3;
                                    speed = 0;
                                }
                                // Type 6 shows no knockback effect frame, and its frame is capped
                                // at 2.
                                if (monsters[i].type == 6) {
                                    monsters[i].effectFrame = 0;
                                    if (monsters[i].frame == 3) {
                                        monsters[i].frame = 2;
                                    }
                                }
                                moveEnemy(i, speed, true);
                                if (monsters[i].timer == 0) {
                                    if (monsters[i].type >= 6) {
                                        monsters[i].state = 4;
                                    } else {
                                        monsters[i].state = 3;
                                    }
                                    monsters[i].frame = 0;
                                }
                                break;
                            }
                        case 17:
                            {
                                int speed;
                                // In state 17, effectFrame starts at 34. It drops 1 a frame for
                                // timers 9 to 7 and 6 a frame for timers 6 and 5 (34, 33, 32, 31,
                                // 25, 19), then becomes 0 with frame 7.
                                if (monsters[i].timer == 12) {
                                    monsters[i].frame = 0;
                                    monsters[i].effectFrame = 8;
                                    speed = 5;
                                } else if (monsters[i].timer == 11) {
                                    monsters[i].frame = 1;
                                    monsters[i].effectFrame = 22;
                                    speed = 0;
                                } else if (monsters[i].timer == 10) {
                                    monsters[i].frame = 1;
                                    monsters[i].effectFrame = 34;
                                    speed = 0;
                                } else if (monsters[i].timer > 6 && monsters[i].timer <= 9) {
                                    monsters[i].frame++;
                                    monsters[i].effectFrame--;
                                    speed = 0;
                                } else if (monsters[i].timer > 4 && monsters[i].timer <= 6) {
                                    monsters[i].frame++;
                                    monsters[i].effectFrame -= 6;
                                    speed = 0;
                                } else {
                                    monsters[i].frame = 7;
                                    monsters[i].effectFrame = 0;
                                    speed = 0;
                                }
                                moveEnemy(i, speed, true);
                                if (monsters[i].timer == 0) {
                                    monsters[i].state = 3;
                                    monsters[i].frame = 0;
                                }
                                break;
                            }
                        case 18:
                            // State 18 alternates frames 0 and 1 with the parity of the timer.
                            monsters[i].frame = (byte) (monsters[i].timer % 2);
                            if (monsters[i].timer == 0) {
                                monsters[i].state = 3;
                                monsters[i].frame = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state shares this countdown, so a timer set inside the switch already
                    // loses one on this frame.
                    if (monsters[i].timer > 0) {
                        monsters[i].timer--;
                    }
                    if (monsters[i].hitFlash > 0) {
                        monsters[i].hitFlash--;
                    }
                    if (monsters[i].statusTimer > 0) {
                        monsters[i].statusTimer--;
                        // Monsters take status damage when the remaining timer is one more than a
                        // multiple of 5, so a timer of 15 deals it at 11, 6 and 1. Status type 3
                        // never deals damage here.
                        if (monsters[i].statusTimer % 5 == 1 && monsters[i].statusType < 3) {
                            applyFixedDamage(i);
                        }
                    }
                }
            }
            // Any live item of kind 105 keeps the stage open. The check runs again after pickup
            // handling, since a pickup can remove it.
            boolean allRewardsTaken = true;
            for (short i = 0; i < effects.length; i++) {
                if (effects[i].state != 0) {
                    if (effects[i].kind == 105 && effects[i].state > 0) {
                        allRewardsTaken = false;
                    }
                    if (effects[i].kind < 2 && effects[i].state == 1) {
                        if (effects[i].timer > 1) {
                            effects[i].timer--;
                        } else {
                            // turn into a random item
                            short roll;
                            // Per-mille item table: kind 100 35 percent, 101 5, 106 20, 107 15,
                            // 108 10, 110 5, 109 6, 111 4. The new item lasts 125 frames.
                            if ((roll = (short) randomInt(1000)) < 350) {
                                effects[i].kind = 100;
                            } else if (roll >= 350 && roll < 400) {
                                effects[i].kind = 101;
                            } else if (roll >= 400 && roll < 600) {
                                effects[i].kind = 106;
                            } else if (roll >= 600 && roll < 750) {
                                effects[i].kind = 107;
                            } else if (roll >= 750 && roll < 850) {
                                effects[i].kind = 108;
                            } else if (roll >= 850 && roll < 900) {
                                effects[i].kind = 110;
                            } else if (roll >= 900 && roll < 960) {
                                effects[i].kind = 109;
                            } else if (roll >= 960) {
                                effects[i].kind = 111;
                            }
                            effects[i].state = 3;
                            effects[i].timer = 125;
                            // clear the high bit of the tile under the item
                            short tile = (short) (effects[i].posY / 16 * mapCols + effects[i].posX / 16);
                            mapData[tile] &= 0x7f;
                        }
                    } else if (effects[i].kind == 2 && effects[i].state == 3 && approxDistance(player.x, player.y, effects[i].posX, effects[i].posY) < 16) {
                        grantReward(effects[i].value);
                        effects[i].state = 0;
                    } else if (effects[i].kind >= 100) {
                        // Items are collected within 16 pixels while in state 1 or above.
                        if (effects[i].state >= 1 && approxDistance(player.x, player.y, effects[i].posX, effects[i].posY) < 16) {
                            effects[i].state = 0;
                            player.popupY = player.y - 40;
                            player.popupTimer = 10;
                            player.popupKind = effects[i].kind;
                            if (effects[i].kind == 100) {
                                player.popupAmount = randomInt(9) + effects[i].value;
                                if (player.goldBonus > 0) {
                                    // goldBonus adds half again, so 20 gold becomes 30.
                                    player.popupAmount += player.popupAmount / 2;
                                }
                                this.gold += player.popupAmount;
                            } else if (effects[i].kind == 101) {
                                // Kind 101 scales with difficulty. A value of 10 and a roll of 5
                                // at difficulty 2 give (50 + 10 + 5) * 2 = 130.
                                player.popupAmount = (50 + effects[i].value + randomInt(25)) * difficulty;
                                if (player.goldBonus > 0) {
                                    player.popupAmount += player.popupAmount / 2;
                                }
                                this.gold += player.popupAmount;
                            } else if (effects[i].kind == 106) {
                                // These items heal 10, 30 or 50 percent of max hp, and any excess
                                // is cut back below.
                                player.popupAmount = player.maxHp * 10 / 100;
                                player.hp += player.popupAmount;
                            } else if (effects[i].kind == 107) {
                                player.popupAmount = player.maxHp * 30 / 100;
                                player.hp += player.popupAmount;
                            } else if (effects[i].kind == 108) {
                                player.popupAmount = player.maxHp * 50 / 100;
                                player.hp += player.popupAmount;
                            } else if (effects[i].kind == 109) {
                                player.hp = player.maxHp;
                            } else if (effects[i].kind == 110) {
                                player.mp = player.maxMp;
                            } else if (effects[i].kind == 111) {
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                            } else if (player.buffType < 4 && effects[i].kind >= 102 && effects[i].kind <= 104) {
                                // Kinds 102 to 104 give buff types 1 to 3 for 200 frames, but not
                                // while a buff of type 4 or above is active. The item is used up
                                // either way.
                                player.buffType = (byte) (effects[i].kind - 101);
                                player.buffTimer = 200;
                            } else if (effects[i].kind == 105) {
                                grantReward(effects[i].value);
                                effects[i].state = 0;
                            }
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                        } else {
                            // Uncollected items count down: at timer 20 they switch to state 1,
                            // and at 0 they vanish.
                            effects[i].timer--;
                            if (effects[i].timer == 20) {
                                effects[i].state = 1;
                            } else if (effects[i].timer == 0) {
                                effects[i].state = 0;
                            }
                        }
                        if (effects[i].kind == 105 && effects[i].state > 0) {
                            allRewardsTaken = false;
                        }
                    }
                }
            }
            // The intro event runs once, on frame 6.
            if (frameCount == 6 && !introPlayed) {
                screenState = 16;
                agility = 3;
                player.state = 3;
                if (config[7] == 0) {
                    // On config[7] 0 the monster at activeIndex is placed 100 pixels above the
                    // player for the intro.
                    monsters[activeIndex].posX = (short) player.x;
                    monsters[activeIndex].posY = (short) (player.y - 100);
                    monsters[activeIndex].direction = 3;
                    monsters[activeIndex].state = 3;
                    monsters[activeIndex].timer = 10;
                    monsters[activeIndex].frame = 0;
                    attack = monsters[activeIndex].posX;
                    defense = monsters[activeIndex].posY;
                } else {
                    attack = (short) player.x;
                    defense = (short) player.y;
                }
                loadStageData(config[7]);
                introPlayed = true;
                messageTimer = 0;
                animationStep = 0;
            }
            frameCount++;
            // frameCount turns negative after int overflow. Resetting it to 0 keeps the modulo
            // schedules non-negative.
            if (frameCount < 0) {
                frameCount = 0;
            }
            // cameraY holds the frame of the last landed hit, and the combo drops after 20 frames
            // without one.
            if (comboCount > 0 && Math.abs(frameCount - cameraY) > 20) {
                comboCount = 0;
            }
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (player.hp <= 0) {
                // A revive restores half of max hp, turns zero entries of equipSlots and items
                // into -1, and lowers itemCount by one.
                if (player.reviveCount > 0) {
                    player.reviveCount = 0;
                    player.hp = player.maxHp / 2;
                    for (short i = 0; i < 5; i++) {
                        if (player.equipSlots[i] == 0) {
                            player.equipSlots[i] = -1;
                        }
                    }
                    for (short i = 0; i < player.itemCount; i++) {
                        if (player.items[i] == 0) {
                            player.items[i] = -1;
                        }
                    }
                    player.itemCount--;
                    lastEvent = 0;
                    setSelection(17, 2);
                } else {
                    // Without a revive, active freezes the world update and the end screen opens.
                    active = true;
                    alertLevel = 2;
                    screenState = 17;
                    flashTimer = 20;
                }
                player.stateTimer = 10;
                player.frame = 0;
                player.state = 15;
            } else if (allRewardsTaken && messageTimer == 0 && bossKills > 0) {
                // The stage is cleared once a boss has been killed, no message is showing and no
                // kind-105 item remains.
                screenState = 17;
                flashTimer = 20;
                atStation = true;
            } else if (gameMode < 2 && config[8] >= 3 && frameCount >= 6000) {
                // Outside mode 2, stages with config[8] of 3 or above end at frame 6000. Only
                // config[8] 3 sets atStation.
                screenState = 17;
                flashTimer = 20;
                if (config[8] == 3) {
                    atStation = true;
                }
            }
            // The view follows the player, offset by centerX horizontally and by shakeTimer plus
            // 10 vertically.
            cameraX = (short) (player.x - centerX);
            cameraY2 = (short) (player.y - shakeTimer - 10);
            renderScene();
            return;
        }
        renderScene();
    }
}
