import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loop both draws and advances the game. It runs until gameThread is set to null. Each pass
 * renders the current screenState and then sleeps 20 ms.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private Sammu game;

    private short[][] bossData = new short[20][6];
    private short[][] battlerTable = new short[67][7];
    private byte [][] attributes = new byte[9][3];

    short screenWidth, screenHeight;
    private short centerX;
    private short shakeTimer;
     
    private short cameraX;
    private short cameraY2;
    
    private short screenState;
    private short selectedIndex2;
    private short flashTimer;
    private boolean active;
    
    private short mapRows;
    private byte[] mapData;
    
    private Effect[] drops;
    private short[] attacks = new short[50];

    private Image background;
        
    private Image backBuffer;
    private Graphics graphics;
    Player player;
    private Effect[] effects;
    private int frameCount;
    
    private int cameraY;
    
    private int cityIndex;
    int gold;
    private short animationStep;
    private short gameMode;
    private short selectedIndex;
    private byte[] config;
    
    private int fontHeight;
    private boolean infoOpen;
    
    private Thread gameThread;
    
    private String captionText;
    
    private Image[] imgBosses;
    private final String[] mainMenuItems;
    
    public final void run() {
        try {
            // An exception outside the title block escapes the loop and ends this thread for good.
            while (gameThread != null) {

                // gold is clamped at the start of every frame, so no screen ever draws a negative
                // amount.
                if (gold < 0) {
                    gold=0;
                }
                
                if (CheatMidlet.cheatActive) {
                    ((CheatMidlet) game).paint(graphics);
                } else if (infoOpen) {
                    drawScreenFrame(graphics, "Suspended", "Continue", null, null);
                    graphics.setColor(16777215);
                    graphics.drawString("Please visit www.gamestudio.example ", centerX, shakeTimer, 33);
                } else if (screenState == 102) {
                    drawMainMenu();
                } else if (screenState == 103) {
                    drawPurchaseMenu();
                } else if (screenState == 1) {
                    int itemHeight = fontHeight + 4;
                    // The shift binds after the addition, so this is (itemHeight + 10) * 2. With
                    // fontHeight 12 and screenHeight 208: 208 - 52 = 156 high, starting at y 26.
                    int listHeight = screenHeight - (itemHeight + 10 << 1);
                    int listTop = (screenHeight - listHeight) / 2;
                    drawScreenFrame(graphics, "Main menu", "Choice", null, null);
                    drawMenuList(graphics, 0, listTop, screenWidth, listHeight, mainMenuItems, selectedIndex);
                } else if (screenState == 2) {
                    drawLoadingScreen();
                } else if (screenState == 0) {
                    try {
                        // title images are loaded once on first display
                        if (imgBosses == null) {
                            imgBosses = new Image[8];
                            for (int i = 0; i < imgBosses.length; i++) {
                                imgBosses[i] = Image.createImage(new StringBuffer().append("/title").append(i)
                                        .append(".png").toString());
                            }
                        }
                        graphics.setColor(14264366);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(imgBosses[0], centerX, 0, 17);
                        graphics.drawImage(imgBosses[2], centerX, imgBosses[0].getHeight(), 17);
                        // Two extra copies make sure the strip reaches the right edge even when
                        // the width is not a multiple of the image width.
                        for (int i = 0; i < screenWidth / imgBosses[1].getWidth() + 2; i++) {
                            graphics.drawImage(imgBosses[1], 0 + i * imgBosses[1].getWidth(),
                                    imgBosses[0].getHeight() + imgBosses[2].getHeight(), 17);
                        }
                        int height = imgBosses[0].getHeight();
                        // eight-frame animation cycle of the title sprites
                        int frame;
                        // Frames 0 and 1 take the else branch. Frame 7 matches no case and draws
                        // no sprite.
                        if ((frame = animationStep % 8) != 0 && frame != 1) {
                            if (frame == 2) {
                                graphics.drawImage(imgBosses[3], screenWidth / 2 - 10, height, 0);
                            } else if (frame == 3) {
                                graphics.drawImage(imgBosses[4], screenWidth / 2 - 10, height + 4, 0);
                            } else if (frame == 4) {
                                graphics.drawImage(imgBosses[4], 20, height, 0);
                                graphics.drawImage(imgBosses[4], screenWidth / 2 - 10, height + 4, 0);
                            } else if (frame == 5) {
                                graphics.drawImage(imgBosses[4], 20, height + 4, 0);
                                graphics.drawImage(imgBosses[3], screenWidth / 2 - 10, height, 0);
                            } else if (frame == 6) {
                                graphics.drawImage(imgBosses[3], 20, height, 0);
                            }
                        } else {
                            graphics.drawImage(imgBosses[4], screenWidth - 40, height + 4, 0);
                        }
                        // figures appear one after another once the intro has run long enough
                        if (animationStep == 22) {
                            graphics.drawImage(imgBosses[6], 0, screenHeight - 53 - 63 - 68, 0);
                        } else if (animationStep == 23) {
                            graphics.drawImage(imgBosses[5], 0, screenHeight - 53 - 63 - 68, 0);
                            graphics.drawImage(imgBosses[6], 45, screenHeight - 53 - 63, 0);
                        } else if (animationStep >= 24) {
                            graphics.drawImage(imgBosses[7], 0, screenHeight - 53 - 63 - 68, 0);
                            graphics.drawImage(imgBosses[5], 37, screenHeight - 53 - 63, 0);
                            graphics.drawImage(imgBosses[6], 82, screenHeight - 53, 0);
                        }
                        animationStep++;
                        graphics.setColor(16777215);
                        // Anchor 33 is HCENTER | BOTTOM, so the text's bottom sits 5 px above the
                        // screen edge.
                        graphics.drawString("[www.gamestudio.example]", centerX, screenHeight - 5, 33);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (screenState == 99) {
                    drawDialog();
                } else if (screenState == 101) {
                    drawUpgradeMenu();
                } else if (screenState == 101) {
                    drawUpgradeScreen();
                }  else if (screenState == 6) {
                    drawScreenHouseMenu();
                }  else if (screenState == 5) {
                    drawCampMenu();
                }  else if (screenState == 29) {
                    drawLogo();
                } else if (screenState == 13) {
                    int itemHeight = fontHeight + 4;
                    int windowHeight = screenHeight - (itemHeight + 10 << 1);
                    int windowTop = (screenHeight - windowHeight) / 2;
                    drawScreenFrame(graphics, "Barrier instructions", null, null, "Skip");
                    drawTextBox(graphics, 0, windowTop, screenWidth, windowHeight, 0xffffff, captionText);
                } else if (screenState == 14) {
                    // closing/opening black bars around the scene
                    int v55;
                    // animationStep counts down from 10. From 10 to 5 the bars close over the last
                    // drawn frame; below 5 the scene is redrawn and the bars open again. With
                    // shakeTimer 104: step 7 gives 3*20*104/100 = 62 px, step 5 gives 104 px, step
                    // 4 gives 83 px. Multiplying before dividing keeps the integer result from
                    // rounding to 0.
                    if (animationStep >=5) {
                        v55 = (10 - animationStep) * 20 * shakeTimer / 100;
                    } else {
                        // This centres the camera on the player. The short cast truncates larger
                        // coordinates.
                        cameraX = (short) (player.x - centerX);
                        cameraY2 = (short) (player.y - shakeTimer - 10);
                        renderScene();
                        v55 = animationStep * 20 * shakeTimer / 100;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, v55);
                    graphics.fillRect(0, screenHeight - v55, screenWidth, v55);
                    animationStep--;
                    if (animationStep <= 0) {
                        // When the transition ends, gameMode 3 goes to the stage update and every
                        // other mode goes to the game update.
                        if (gameMode == 3) {
                            screenState = 19;
                        } else {
                            screenState = 15;
                        }
                    }
                } else if (screenState == 19) {
                    updateStage();
                } else if (screenState == 15) {
                    updateGame();
                } else if (screenState == 16) {
                    updateMotion();
                } else if (screenState == 17) {
                    update();
                } else if (screenState == 26 || screenState == 33) {
                    drawProgressBar();
                } 
                else if (screenState == 30) {
                    saveGame(true, false, 0, 0, false, true);
                    saveSettings();
                    startBattle(117, 24, false);
                }  else if (screenState == 31) {
                    loadAllImages();
                    loadMap();

                    // Images and the map are loaded before the state switches to the transition,
                    // which starts at step 10 with no bars.
                    loadEnemySprites(config[0], true);
                    screenState = 14;
                    animationStep=10;
                    showLoadingScreen();
                } else if (screenState == 32) {
                    loadSettings();
                    showLoadingScreen();
                }
                
                // The whole screen is requested every frame. paint only copies backBuffer.
                repaint(0,0,screenWidth, screenHeight);

                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);
    }

}
