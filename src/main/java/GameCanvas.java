import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * FullCanvas is the Nokia UI canvas that covers the whole screen, with no command area.
 * Implementing Runnable lets a Thread run this object's run method.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * This is set to the Sammu instance the canvas works with and starts null until assigned.
     */
    private Sammu game;

    /**
     * Lookups into this array are by position, so inserting, removing or reordering an entry
     * shifts every later index and changes the text shown wherever that index is used. Entries 0
     * to 19 are skill names. From index 20 on the array holds prompts and messages, then unit and
     * general names, help menu titles, option labels and item effect lines. Some strings appear
     * more than once, such as "Cost less" and "Ma Dai". Each copy has its own index, so they
     * cannot be merged without updating every lookup.
     */
    private static String[] gameTexts={"Stone","Earth impact","Flame impingement","Thunder Thunderbolt","Air shocks","Flash","Flame ball","Hockey","Tornado","Chain explosion","Onslaught","Rotary cut","Flurry","Weight cut off","Fast sword","Fire Storm","Air storm","Thunder and lightning","Earth explosion","Ikkitousen","All data will be stored in initialization. Continue?","Load previously saved games? (Choose whether to delete stored documents)","Can not use the selected characters for the game.","Please upgrade to increase capacity in the screen house values.","Was 2 times the attack / defense up effect","Can not be used","Level is too low","Not received","Is strengthened","Cost less","No longer enhanced","Lack of money.","Is already owned by the props","Props chosen to buy it?","Enhanced by the choice of technology?","Ability value can not be raised to more than 250","No props","Use the resurrection feathers","Did not complete the level","exit game?","Infinite mode Log rankings? (Charging phone calls)","Infinite mode check rankings? (Charged call charges)","Connect the server ..","Daobing","Marines","Archer","Explosion soldiers","Base soldiers","Goalkeeping soldiers","Reload soldiers","Zhao Yun","Guan Yu","Zhang Fei","Zhuge Liang","Liu Bei","Xu Chu","Xiahou Dun","Sima Yi","Cao Cao","Zhou Yu","Tracing the Cause","Lu","Sun Jian","Riboud","Zuo Ci","Zhang Jiao","Dong Zhuo","Deng Wu","Zhang Liang","Zhang Bao","Chengyuan Zhi","Hua Xiong","Su","Zhao praised","Li","GUO Shi","Lee Kok","Fan Siu","Letters from","Ara","Wen Chou","Chen Feng","Gongsun Zan","Yuan Shao","Lu Guang","Shang","Zhao","The former","Wei Yan","Liu Tao","Zhao Fan","Han Yin","Ma Dai","Han show","After the first","Close guard","Chan Kui","Chen stool","Zhang Pei","High bamboo shoots","Gowland","All the wind","Zhang Hesheng","Guo Fig","Pound","Han Zhu","Ma Dai","Li dare","Lin cloth","Zhang Wei","Can pass","Zhu too","Dong Xi","Ashamed month","Kui Liang","Cai Mao","Huang Chao","Yuyao","Snow Lie","Fan photo","Select Help","1. Keys used method","2. How to play","3. Mode Description","4. Props","5. Hidden generals","6. Use rating","Sound:","Vibration:","Game speed:","Initialization attributes you want? (Cost: 1000G)","Cost less","You want to continue the battle?","Can not save the game in the infinite mode","Cost less","Not","Want to operate in practice mode to practice method?","Completed","Saving","Return to the main menu?","1 death, physical resurrection of +50%","Impact from the rigid bow and arrow attack","2 times the value of access to the experience","1% increase in property launch rate","2% increase in property launch rate","3% increase in property launch rate","+5 Strength increase","Increase +10 Stamina","+20 Stamina increase","Increase +5 slay","Increase +10 slay","+20 Stamina increase","Increase +2 Attack power","+5 Attack power increase","Increase +10 Attack power","Increase +2 Defense power","+5 Defense force increase","Increase +10 Defense Force","Increase +10 all capacity","Attack +50% and physical -50%","Launched slay","Increase the amount of gold obtained","Gradually recovered strength","Can choose the formal activation. Buy? Additional information use fee 2,500","Activate full you? Additional information use fee 2,500","Complete the official version of log.","Login failed the final version. Do not accept the additional use fees."};
    /**
     * sinTable and angleBounds both hold 91 entries. Any index shared between them must stay below
     * 91, or access throws ArrayIndexOutOfBoundsException.
     */
    /**
     * The tables from sinTable through monsterBaseStats are filled from /sm.dat in state 0. Their sizes fix
     * the byte layout of that file.
     */
    // Sine table for 0..90 degrees, scaled by 1000
    private int[] sinTable = new int[91];
    private int[] angleBounds = new int[91];
    /**
     * Every value is a byte, so it must fit in -128 to 127. A larger number written here wraps
     * silently instead of failing.
     */
    /**
     * There is one row per character index 0-16. Column 0 holds the class code and columns 6-9
     * hold the skill ids.
     */
	/**
	 * Rows are indexed by player.role or a monster id (0 to 16). Skill codes start at column
	 * 5, so step and destX must stay within 0 to 8.
	 */
    private byte[][] characterData = new byte[17][14];
    /**
     * Values in the short tables must fit in -32768 to 32767. Arithmetic that ends in a short cast
     * wraps on overflow rather than clamping.
     */
    /**
     * Rows of these part tables are (image offset, dx, dy, srcX, srcY, width, height), relative to
     * the unit's screen position.
     */
    private short[][] partTable0 = new short[52][7];
    /**
     * Same as the other part tables but without the image column: the image is 60 for the player
     * and 64 otherwise.
     */
    private short[][] partTable1 = new short[20][6];
    private short[][] partTable2 = new short[67][7];
    private short[][] partTable3 = new short[23][7];
    private short[][] partTable4 = new short[88][7];
    private short[][] partTable5 = new short[48][7];
    /**
     * Indexed by sprite frame. Each row holds three part codes, and negative codes are skipped.
     */
    private short[][] framePartCodes = new short[476][3];
    private byte[][] monsterBaseStats = new byte[9][3];
    /**
     * screenWidth, screenHeight, player and gold have package access, so other classes in the same package can
     * read and change them directly. A change to their meaning reaches beyond this file.
     */
    short screenWidth;
    short screenHeight;
    private short centerX;
    private short centerY;
    private short cameraX;
    private short cameraY;
    private short viewRight;
    private short viewBottom;
    private short screenState;
    /**
     * previousState is the state to return to from screens reachable from more than one place. Values 1, 2,
     * 4, 11 and 24 are tested.
     */
    private short previousState;
    private short dialogAction;
    private short resultTimer;
    private short savedClipX;
    private short savedClipY;
    private short savedClipWidth;
    private short savedClipHeight;
    /**
     * Boolean fields start false. That means paused, stageCleared and defeatFreeze all read as off until
     * something sets them.
     */
    private boolean paused;
    private boolean stageCleared;
    private boolean defeatFreeze;
    private short mapCols;
    private short mapRows;
    private short mapWidth;
    private short mapHeight;
    /**
     * Array and object fields without an initializer start as null. They must be assigned before
     * use, or the first access throws NullPointerException.
     */
    private byte[] mapData;
    private Effect[] overlayTiles;
    private byte[] recordBuffer;
    /**
     * These three arrays are read together by index, so one slot is the same position in all
     * three. They allow at most 50 entries at once, and any index must stay below 50.
     */
    /**
     * These three arrays are indexed by item id (drawTag also at id + 20), hence 50 entries each.
     */
    /**
     * Parallel draw queue of up to 50 entries: depth, tag and index into the owning array.
     */
    private short[] drawDepth = new short[DRAW_QUEUE_SIZE];
	/**
	 * These three arrays are parallel. They are indexed together by drawQueueCount, and each holds
	 * DRAW_QUEUE_SIZE entries.
	 */
    private short[] drawTag = new short[DRAW_QUEUE_SIZE];
    private short[] drawIndex = new short[DRAW_QUEUE_SIZE];
    private Image tileImage;
    private Image tileOverlayImage;
    private Image keyIconImage;
    private Image shadowImage;
    private Image damageDigitsImage;
    private Image barImage;
    private Image itemImage;
    private Image portraitImage;
    /**
     * This array has exactly two slots, indices 0 and 1.
     */
    private Image[] escortImages = new Image[2];
    /**
     * There are 65 slots, indices 0 to 64. Each slot stays null until an image is assigned to it,
     * so drawing from an unfilled slot passes null to Graphics.
     */
    private Image[] spriteImages = new Image[65];
    private Image bannerImage;
    private Image backBuffer;
    private Graphics bufferGraphics;
    Player player;
    private Unit escort;
    private Unit[] monsters;
    private Unit[] projectiles;
    /**
     * overlayTiles and fieldObjects are separate arrays of the same type. Filling one does not fill the
     * other.
     */
    private Effect[] fieldObjects;
    /**
     * battleTimer, lastHitFrame and killCount are ints and wrap past 2147483647 instead of saturating.
     */
    private int battleTimer;
	/**
	 * Frame number of the last landed hit, used to time out comboCount.
	 */
    private int lastHitFrame;
    private int killCount;
    private int comboCount;
    int gold;
    private int sectionKills;
    /**
     * difficulty, officersSpawned and bossKills are bytes, so any value stored in them must fit in
     * -128 to 127.
     */
    private byte difficulty;
    private byte officersSpawned;
    private byte bossKills;
    private byte comboStep;
    /**
     * attackTurn, attackCooldown and the other short fields wrap past 32767 when a larger int is cast back. Code
     * that adds to them needs its own upper bound if wrapping is not wanted.
     */
	/**
	 * Round-robin cursor into monsters that picks which monster may attack next.
	 */
    private short attackTurn;
    private short attackCooldown;
    private short focusX;
    private short focusY;
    private short cutsceneKind;
    private short leaderIndex;
    private short cursorSlot;
    private short listType;
    private short animationStep;
	/**
	 * Index of the active monster with the highest type, or -1, rebuilt every frame.
	 */
    private short strongestIndex;
    private short drawQueueCount;
    private short gameMode;
    private short messageTimer;
    private short messageTextX;
    private short selectedIndex;
    private short messageLine;
    private short itemCount;
    private short loadedHeroType;
    private String currentText;
    private String[] messageLines;
    private String[] unitNames;
    private Font font;
    private byte[] completions;
    /**
     * stageConfig holds the 9-byte record of the current stage. State 17 rewrites bytes 0, 1, 5, 6 and
     * 7 from the section number.
     */
    private byte[] stageConfig;
    private short[] dialogScript;
    /**
     * State 99 reads dialogMessageId as the message shown, dialogType as the kind of box, and
     * dialogAction as the pending action.
     */
    private short dialogMessageId;
    private short dialogType;
    private int endlessScore;
    private int gameSpeed;
    private int soundOn;
    private int vibrationOn;
    private int tutorialDone;
    private int lastHeroIndex;
    private byte flashCounter;
    private byte fromPauseMenu;
    private byte confirmChoice;
    private boolean introPlayed;
    private int taskMessageId;
    /**
     * This field is null until a Random is created. Calling a method on it before then throws
     * NullPointerException.
     */
    private Random random;
    private Dialog dialog;
    private int visibleRows;
    private int scrollOffset;
    private int fontHeight;
    private SaveManager saveStore;
    /**
     * infoOpen starts false and gameThread starts null, following Java field defaults, until code sets
     * them.
     */
    private boolean infoOpen;
    private Thread gameThread;
    private String dialogText;
    private String[] itemEffectTexts;
    private String[] itemNames;
    private int[] itemPrices;
    private String[] weaponElementNames;
    private String[] weaponListNames;
    private String[] weaponListElements;
    private Image[] logoImages;
    private long logoStartMillis;
    private int logoIndex;
    private Image[] titleImages;
    /**
     * Java requires each final field to be assigned exactly once on every constructor path, or the
     * class does not compile. Only the array reference is fixed; its elements can still be
     * changed.
     */
    private final String[] mainMenuItems;
    private final String[] heroPurchaseItems;
    private final String[] goldPurchaseItems;
    private String[] ownedItemNames;
    private static String[] weaponNames = {"Steel gun", "Yearning gun", "Pointed the gun", "Storm gun", "Steel pointed gun",
            "Hao attack with gun", "Flame gun", "\u4e00Blow gun", "\u4e00Baoyan gun attack", "Icy gun",
            "Guns of the Fallen", "Arrow Guardian", "Gun massacre", "\u4e00Blow slay", "Dragon Eye",
            "Lame Forest guide", "Dashed guide", "Magnificent wall", "Zhangba yearning", "Guns of Hades", "Moon Sword",
            "Extremely anti-Chuan", "Broken pole", "Break YORK", "Tigers YORK", "On clear cut", "Tiger Moon Sword",
            "Lion pole", "Drinking blood extreme", "Potato knife", "Courage White", "Lock City knife", "Hook sickle",
            "Dragon hook sickle", "Death Salmonella YORK", "Di Shi YORK", "Ices Moon Sword",
            "Anti-Chuan extremely spirits", "Broadsword", "Huanglong Moon Sword", "Steel sword", "Steel sword",
            "Pension-like sword", "Decapitation sword", "Easy Sword", "Tigers sword", "Sword Guardian", "Sword sealed",
            "Moonlight sword", "Sword attack", "Persian sword", "With by the sword", "Asura", "Berserker sword",
            "Mating of the sword", "High-handed sword", "Saint sword", "Wind sword", "Huanglong", "True Huanglong",
            "Decapitation knife", "Isolated small knife", "Whirlwind", "Brain chopper", "Flame decapitation knife",
            "Ice chopper", "Black chopper", "Try to fight knife", "Assassination knife", "Crushing knife",
            "Cruelty of the knife", "Huoyan Dao", "On the knife", "Next month killing knife", "Dark of the knife",
            "Seven knife", "Overlord knife", "True Overlord knife", "Snow gate knife", "About Tin dark",
            "Palm-leaf fan", "Evil fan", "Direct evil fan", "100 evil fan", "Wing fan", "Ice system fan", "Flame fan",
            "Bama fan", "Black fan", "Grass fan", "Bow fan", "Eagle fan", "Direct fan", "White Rain fan",
            "True fan of white rain", "Suzaku fan", "Rain bow trillion fan", "Huanglong Rain fan",
            "Huanglong grass fan", "True palm-leaf fan", "Steel rods", "Broken stick", "Vibration lock rod",
            "Ray Burst lock", "Bao Yan lock", "Ice burst lock", "Fill Qiangbang lock", "DZi a lock",
            "Days of breaking the lock rod", "A cut caused by stupid lock", "Steel rod", "Rod system itself",
            "Fengshen rod", "Ghosts stick", "Chiaki rod", "Fire Scepter", "Dream stick", "South Korea stick",
            "True Fire Scepter", "Day break Scepter"};
    // One row per weapon, four values each.
    private static short[][] weaponStats = {{0, 1, 5, 0}, {1, 4, 13, 2}, {2, 8, 21, 0}, {1, 13, 31, 0}, {2, 18, 41, 3},
            {3, 24, 53, 0}, {4, 26, 57, 1}, {3, 28, 60, 1}, {4, 28, 60, 1}, {5, 30, 60, 2}, {6, 36, 78, 0},
            {5, 38, 70, 0}, {6, 42, 85, 3}, {7, 48, 101, 0}, {8, 55, 118, 1}, {7, 64, 133, 0}, {9, 70, 148, 0},
            {10, 78, 171, 3}, {11, 80, 195, 2}, {12, 90, 210, 1}, {13, 1, 5, 0}, {14, 5, 14, 2}, {15, 9, 23, 0},
            {14, 12, 29, 0}, {15, 18, 41, 3}, {16, 25, 55, 0}, {17, 32, 65, 1}, {16, 36, 78, 1}, {17, 40, 88, 2},
            {18, 42, 90, 0}, {19, 44, 94, 0}, {18, 49, 102, 3}, {19, 54, 113, 0}, {20, 56, 118, 1}, {21, 60, 125, 0},
            {20, 64, 133, 0}, {22, 68, 142, 2}, {23, 70, 159, 3}, {24, 78, 178, 2}, {25, 88, 201, 1}, {26, 1, 5, 0},
            {27, 3, 10, 2}, {28, 8, 21, 0}, {27, 14, 33, 0}, {28, 20, 45, 3}, {29, 24, 53, 0}, {30, 28, 55, 1},
            {29, 32, 69, 1}, {30, 36, 78, 2}, {31, 38, 81, 0}, {32, 38, 85, 0}, {31, 40, 85, 2}, {32, 44, 96, 0},
            {33, 48, 100, 1}, {34, 52, 109, 0}, {33, 58, 121, 0}, {35, 64, 134, 2}, {36, 70, 145, 3}, {37, 78, 159, 2},
            {38, 90, 220, 1}, {39, 1, 5, 0}, {40, 4, 12, 2}, {41, 9, 23, 0}, {40, 12, 29, 3}, {41, 16, 38, 1},
            {42, 20, 46, 2}, {43, 24, 54, 1}, {42, 28, 62, 0}, {43, 32, 70, 3}, {44, 36, 79, 0}, {45, 42, 90, 0},
            {44, 49, 100, 1}, {45, 52, 109, 2}, {46, 55, 117, 0}, {47, 59, 127, 0}, {46, 64, 134, 0}, {48, 68, 144, 2},
            {49, 70, 152, 1}, {50, 80, 196, 1}, {51, 90, 227, 1}, {52, 1, 4, 0}, {53, 4, 8, 0}, {54, 8, 15, 0},
            {53, 10, 18, 3}, {54, 15, 28, 0}, {55, 20, 36, 2}, {56, 24, 44, 1}, {55, 29, 54, 0}, {56, 31, 56, 0},
            {57, 34, 62, 3}, {58, 38, 69, 0}, {57, 42, 76, 1}, {58, 48, 85, 0}, {59, 55, 101, 2}, {60, 59, 108, 0},
            {59, 64, 118, 0}, {61, 68, 123, 0}, {62, 72, 126, 1}, {63, 80, 144, 2}, {64, 90, 172, 3}, {65, 1, 6, 0},
            {66, 12, 32, 0}, {65, 20, 46, 0}, {66, 28, 64, 3}, {67, 32, 70, 1}, {66, 44, 96, 2}, {67, 56, 120, 0},
            {67, 68, 144, 0}, {68, 76, 172, 0}, {68, 84, 194, 0}, {69, 1, 5, 0}, {70, 10, 24, 0}, {71, 18, 39, 0},
            {70, 24, 54, 0}, {71, 32, 69, 0}, {70, 40, 86, 0}, {71, 48, 97, 0}, {72, 54, 113, 0}, {71, 64, 138, 0},
            {72, 82, 184, 0}};
    // One row per shop item, four values each.
    private static short[][] shopItems = {{2000, 1, 5, 0}, {1000, 1, 7, 0}, {3000, 1, 8, 0}, {1000, 1, 6, 1}, {2000, 1, 6, 2},
            {3000, 1, 6, 3}, {1000, 1, 1, 5}, {2000, 1, 1, 10}, {3000, 1, 1, 20}, {1000, 1, 2, 5}, {2000, 1, 2, 10},
            {3000, 1, 2, 20}, {1000, 1, 3, 2}, {2000, 1, 3, 5}, {3000, 1, 3, 10}, {1000, 1, 4, 2}, {2000, 1, 4, 5},
            {3000, 1, 4, 10}, {0, 1, 9, 10}, {0, 1, 10, 50}, {0, 1, 11, 1}, {0, 1, 12, 1}, {0, 1, 13, 1}};
    private static String[] storyTexts = {"After the end of the Han Chinese officials and the Dukes battle between the right to make people tired and chaos. At this point the angle is made Kai Huang Jinzei rebellion. For the insurgency, the country's warlords who have joined the battle, the world entered pet of the times ..",
            "Huang Jinzei the chaos after the abolition of Emperor Zhao Dong, Liu-Wang adjuvant new emperor and master of political power to carry out terrorist. Vassal of Cao Cao and formed around the joint forces against Dong Zhuo to attack Luoyang. And sishui relations is a necessary way of Luoyang Road, where the men from the Dong Zhuo Huang Xiong led the heavily guarded.",
            "Hua Xiong defeated the joint forces against Dong Zhuo Luoyang Hulao Pass to enter. Guarding where Lu Bu is the most powerful generals. Joint forces are able to evade the positive engagement with Lu Bu and Dong Zhuo captured alive then?",
            "After the pack looking for a crusade against Dong Zhuo exclusive world are killing each other. Then cheat Gongsun Zan and Yuan Shao exclusive Jizhou area. Gongsun Zan is back with Yuan Shao war Jizhou region. But was defeated Yuan Shao in a crisis.",
            "Crusade against Dong Zhuo, the warlords who are killing each other to monopolize the world. At this time defeated by Cao Cao Liu Bei fled to Hebei, seeking refuge with Yuan Shao. Guarding Hefei, Guan Yu to save wife and surrendered to Cao Cao. In the army of Cao Cao and Guan Yu that Liu Bei also Acquainted with the news side determined to return to Liu Bei.",
            "Control of the Central Plains 30 000 non-commissioned officers convened by Cao Cao determination exterminate Liu Bei. Xiahou Dun and Xu Chu Liu Bei led five thousand non-commissioned officers to the city where the new wild hair Kai first attack.",
            "Attack Jingzhou Xiahou Dun, and Xu Chu army in the new field of battle failure, Cao Cao with 20,005 thousand non-commissioned officers re-send Kai to attack Liu Bei. As Sima Yi, Cao Cao's lieutenants made use of it like a trap to disrupt the army of Liu Bei. The Liu Bei can not survive it?",
            "Jingzhou, Liu Biao's death, heirs Liu Cong surrendered to Cao Cao. Against Cao Cao Liu Bei with the 100 000 people followed him went to Gangneung, but in the long army siege of Panchiao was Cao Cao.",
            "Cao Cao Liu Bei occupied issued to Jingzhou Kai after the intention to attack, but missed the aircraft. Escape out from the Jingzhou Liu Bei and Sun Quan of Wu and form a united army, together against Cao Cao. Cao Cao led the 800,000 strong army to attack Liu Bei and Sun Quan.",
            "Battle of Red Cliff victory of Liu Bei to Jingzhou in the bag to Jingzhou, had Sun Quan and Liu Bei alliance will be inevitable in war.",
            "Battle of Red Cliff victory once Liu Bei alliance with Wu for a decisive battle. Yesterday companions become today enemy. Liu Bei would like Wu has captured, then march to Chang'an..",
            "Liu Bei heroes in times of trouble has come a unified world of the decisive battle. Wu and Wei is well prepared to battle, Liu Bei's ability to achieve reunification of the dominance of the world do? ",
            "Defeated by Cao Cao Liu Bei Lu Bu seeking refuge in Xuzhou. But Liu Bei's Xuzhou City Yinlv Bu's betrayal was snatched away. Liu Bei and Cao Cao intend to re-unite to wrest from the Lu Bu of Xuzhou City.",
            "Yuan Shao Cao Cao was the threat of mobilized 700,000 troops want to destroy Cao Cao. Once allies of the two world hegemony are now required to launch a decisive battle in Guandu.",
            "Cao Cao Liu Bei occupied issued to Jingzhou Kai after the intention to attack, but missed the aircraft. Escape out from the Jingzhou Liu Bei and Sun Quan of Wu together and form a united army against Cao Cao. Cao Cao led the 800,000 strong army of Liu Bei and Sun Quan to attack.",
            "Defeated in the Battle of Red Cliff Cao Cao, to conduct an expedition for the revival. But the trick is in the Zhuge Liang, Zhao Zilong was behind the attack. Tongguan even have to fall, and Cao Cao destroy the country into crisis.",
            "After the Battle of Red Cliff defeated the forces of Cao Cao grow again. At this point, it was an internal strife. In Hanzhong Road surgery is widely used to support the people of Zuo Ci is the central figure in the civil strife. More and more people indulge in Zuo Ci's sects, so Cao Cao and Zuo Ci to crusade expeditions to Hanzhong.",
            "In order to eradicate Cao Cao, Sun Quan to the Air / guarding the Hefei attacked. Cao Cao can withstand in Hefei City, the 100,000 troops of Wu it?",
            "Cao Cao eventually ushered in the decisive battle of world domination. Cao Cao i",
            "Joint forces to defeat Dong Zhuo entered after the city of Luoyang. The first to enter the city of Yuxi Sun Quan found and would like to sneak back to Koto. But was informed that the matter of Cao Cao. To snatch Yuxi made the Kai Cao Cao to attack Sun Quan.",
            "Sun Quan after the crusade back Jiangdong Dong Zhuo, Cao Cao, Sun Quan afraid to Sima Yi at the instigation of the East Area have made the Powerful Kai rebellion. Then Sun Quan and Zhou Yu began fighting Pingding Jiangdong.",
            "Cao Cao and Liu Bei, Sun Quan defeated the joint forces gradually expanded to the north. And and Liu Bei had a conflict of interest. Sun Quan and Liu Bei to the world, finally launched in the Yangtze River in a battle of life and death.",
            "Battle of Red Cliff defeat of Cao Cao decided to guard their own territory, and gradually restore power. Sun Quan and Zhou Yu Cao Cao to eradicate war to Jingzhou.",
            "After the Battle of Red Cliff, Hefei City, Sun Quan to attack. Cao deploy reinforcements to the city of Hefei. Before the arrival of reinforcements in Cao Cao Sima Yi Wu Jun guard to break the Hefei city ....",
            "Battle of Hefei City in the victory of Sun Quan and Liu Bei to the occupation started in Jingzhou district duel of life and death. But it is from the Shu general Guan Yu Jingzhou guard.",
            "Finally dominate the world of. Sun Quan of Wu prepare for the final decisive battle. Chaotic struggle between hero would come to an end. Sun Quan can complete dominance of world domination it?",
            "Wei, Wu, Shu is for world hegemony and fierce battle, the dead evil spirits from the new Sha Hui L\u00fc Bu into this world. L\u00fc Bu could be more powerful to play it back to hell?"};
    /**
     * message and messageChars start null. Code that reads them
     * must handle the unset case or assign them first.
     */
    private String[] dialogLines;
    private String message;
    private char[] messageChars;
    private String[] helpTitles;
    private String[] helpTexts;
    private int heroGroup;
    /**
     * stageNames starts null like the other text arrays, until it is assigned.
     */
    private String[] stageNames;
    /**
     * These are the fixed sizes of the preallocated unit pools. The arrays are filled once in the
     * constructor and never grow.
     */
    private static final short MAX_MONSTERS = 100, MAX_PROJECTILES = 20;

    /**
     * These are screen-state codes kept in screenState. Code 17 is also a play state but is
     * written as a bare literal in hideNotify.
     */
    private static final short STATE_TITLE = 0, STATE_BATTLE = 15, STATE_EVENT = 16,
                               STATE_TRAINING = 19, STATE_SUSPENDED_PAUSE = 24, STATE_LOGO = 29;

	private static final int DRAW_QUEUE_SIZE = 50;

    /**
     * This is a full-screen Nokia canvas that also acts as the game loop's Runnable. The constructor
     * starts the thread on itself.
     */
    public GameCanvas(Sammu midlet) {
        dialog = null;
        visibleRows = 0;
        scrollOffset = 0;
        saveStore = null;
        infoOpen = false;
        gameThread = null;
        // itemEffectTexts, itemNames and itemPrices each hold 18 entries and line up by index: entry
        // i gives an item's effect text, its name and its price. Keep the three arrays the same
        // length and order.
        itemEffectTexts = new String[]{"1 death, physical resurrection of +50%", "Not rigid bow and arrow attacks", "2 times the value of access to the experience", "Increase 1% wage in property rates", "Increase 2% wage in property rates", "Increase 3% wage in property rates", "+5 Strength increase", "+10 Stamina increase", "+20 Stamina increase", "Increase +5 slay", "Increase +10 slay", "Increase +20 slay", "+2 Attack power increase", "+5 Attack power increase", "+10 Attack power increase", "+2 Defense power increase", "+5 Defense force increase", "Increase +10 Defense Force"};
        itemNames = new String[]{"Resurrection feathers", "Bow and arrow to protect stone", "Study of gems", "Low-level properties of stone", "Intermediate properties stone", "Advanced Properties stone", "Low-level physical charms", "Intermediate physical charms", "High physical charms", "Low slay Charm", "Intermediate slay Charm", "Advanced slay Charm", "Low-level attack Charm", "Intermediate attack Charm", "Senior attack Charm", "Junior defensive talisman", "Intermediate defensive talisman", "Senior defensive talisman"};
        // After the first three entries, prices repeat 1000/2000/3000 for the low, intermediate
        // and advanced tier of each group.
        itemPrices = new int[]{2000, 1000, 3000, 1000, 2000, 3000, 1000, 2000, 3000, 1000, 2000, 3000, 1000, 2000, 3000, 1000, 2000, 3000};
        weaponElementNames = new String[]{"No", "Flame", "Power", "Air-conditioning"};
        weaponListNames = null;
        weaponListElements = null;
        logoImages = null;
        logoStartMillis = 0L;
        logoIndex = 0;
        titleImages = null;
        mainMenuItems = new String[]{"Continue game", "New Game", "Training Academy", "Help", "About", "Free Game Center", "Exit"};
        heroPurchaseItems = new String[]{"Zhuge Liang to buy", "Sima Yi purchase", "Lu purchase", "Riboud purchase", "Zuo Ci purchase", "Inclination of purchase"};
        goldPurchaseItems = new String[]{"Extra 500 gold", "Extra 1000 gold"};
        ownedItemNames = null;
        dialogLines = new String[]{"Is waiting for you. Let you look at my strength.", "Is waiting for you. Let you look at my strength.", "The enemy is coming! Eliminate them.", "I want to beat you! Let the world know my name.", "The enemy is coming! Destroy them!", "Can no longer let you all of the sorts.", "Ha ha .. you came.", "I want to risk one's life guarding this place.", "Ha ha .. you came.", "You look at my strength.", "The enemy will be defeated it!", "See it? This is my strength!", "Today, I'm your unfortunate experience.", "And I also am a showdown!", "On this level and I want to play, really funny.", "On this level and I want to play, really funny.", " -Break!", "You move too slow, and I want to play.", "Kill this guy easy..", "You Tai Xiaoqiao me! ", "Very good! Worthy of our military generals!", "Great! You are proud of our military.", "Because of your existence, unity of the world before me.", "Really great! You always surprise me!", "Your bravery can be said is best in the world ah!", "Can live here, it seems you have a little skill. But the end here it!", "Can live here, it seems you have a little skill. But the end here it!", "Arrogance is the reason you will die here!", "I see you are not a Lightly's Bid. Come! Let me see your power bar! ", "I see you are not a Lightly's Bid. Come! Let me see your power bar! ", "Do you fight your mouth? Other nonsense! Bring it on!", "So after seeing my strength and see you can not say such a thing!", "So after seeing my strength and see you can not say such a thing!", "Just kill you, we won! Take life to!", "You look at my real strength ..", "How could retreat..", "Careless! Ah ... well can not be reconciled", "Did not expect such a strong guy.", "Is God abandoned me?", "I will report the humiliation of the enemy.", "You are Zhang Jiao?", "You told me this one is not worthy of the name.", "Do not rubbish! Bring it on!", "Overthrow of the Han Dynasty!", "State officials were killed by Chinese!", "Beat 2 more inclination of lieutenant after the inclination of the central beat.", "Okay .. to die .. I have personally had! Opened the gates!", "Usurper Dong Zhuo! I'll kill you!", "Rude guy. Hua Xiong! You?", "Here. I will go to suppress the rebel army.", "To repel Dongzhuo Jun, occupation sishui off.", "These guys very ah. Hulao related to the withdrawal.", "Riboud ah! Do not let me down!", "Ah! Backers were the same for me.", "Come on! To let you look at what is best in the world!", "A positive match with Lu Bu was too dangerous. To find ways to avoid Lu Bu Dong Zhuo attack ..", "If you have difficulties to defeat Lu Bu to kill Dong Zhuo to pass it!", "Gongsun Zan. Stop here to surrender it.", "I'm dying in here you ...", "Rescued by the enemy surrounded Gongsun Zan.", "Rescued Gongsun Zan!", "Life-saving grace, I will never forget.", "Thanks very much. This is my little mind. Please accept it.", "Please My lord security escort to a designated location.", "Must bring their brother, sister in law sent back to Liu Bei's side.", "Have to go back alive.", "Escort the carriage and kill Xiahou Dun.", "Liu Bei usurper Listen! Quickly surrender to Cao Cao adults.", "I do not want to surrender if I die.", "Not me! Bring it on!", "Kill Xiahou Dun", "Rivals Liu Bei. Can not relax our vigilance.", "Do not worry. Into our labyrinth will be impassable.", "Escape from the labyrinth out. Defeat Sima Yi.", "Cling to the security chief who fled Itabashi up to the people.", "I will use the life to hang on long Itabashi!", "Now is the perfect opportunity! To prepare a general offensive! To Liu Bei won!", "Sticking to the prescribed length of time Itabashi!", "Zhuge Kong Ming's strategy, Fire Attack success!", "Eliminate all of the Cao Cao army!", "How can! Do not panic! Shatui enemy!", "The enemy will be defeated Cao Cao.", "Jingzhou is our own territory. Give it to.", "No way!", "Bad faith of the little guy!", "Zhou Yu to find and defeat the enemy will.", "Chang'an City defense firm, be cautious offensive.", "En. Know.", "Chang Wu Guojun out of the city!", "Until finally the last battle of world unity!", "We are three brothers in the sworn oath when finally achieved.", "I can finally realize the ideal of the .. haha", "I finally unified the three countries it!", "Army all-out attack!", "Eliminate all enemies!", "Lu Bu is the strongest contemporary generals. There is no way to win him?", "Here one needs the help of advisers known as Zuo Ci.", "He can force you to play to the limit.", "Is not it? Can help with Zuo Ci and Lu Bu had to contend.", "Help defeat Lu Bu with Zuo Ci.", "Are you Zuo Ci you?", "Ha ha ha .. had expected you would come. Is well aware of why you came.", "That conversation between us much more convenient.", "But I have to test to see if you have the qualifications.", "Good! A ride when you look at the power of a thousand!", "I have a friend with Yuan Shao, but allows only a hero of the times there.", "Do not be intimidated by the number of the enemy. Yuan Sha's forces were all rab", "Do not leave a to live on! Total annihilation!", "Defeated Yuan Shao.", "Zhuge Liang! Did not think you let me into this predicament!", "Do Cao Cao's tomb here is mine?", "Not to give up! Me to help my lord to escape here!", "Rescued Cao Cao!", "Zhuge Liang! Is your trick!", "Tongguan if fell into enemy hands, then we do not retreat.", "Quickly attack!", "To attack the city and defeat Zhao Yun!", "Zuo Ci's forces more and more big. Can not care.", "But I heard that Zuo Ci will use Ready-Maid ah.", "If long-term battle more dangerous, to quick!", "Do not worry. We will now kill Zuo Ci!", "Long-term operational risk. Quick!", "What is the wind blowing the Sun Quan of Jiangdong Jiangbei here?", "Cao Cao! Here will be your tomb!", "Misjudge me! Full hang of Hefei City!", "Hefei City repel attacks Sun Quan!", "Obediently handed the Yuxi!", "Daydreaming!", "Let me take lessons from you! For me to seize the Sun Quan!", "Sun Quan, and security guard fled!", "The rebel a bit strange.", "Sources said the insurgency is Cao Cao's plot.", "Hmm! Like the way Cao Cao. Counterinsurgency troops!", "Counter-insurgency forces and defeat Sima Yi!", "Liu Bei, how long you intend to keep Jingzhou ah?", "This is our land, of course hang on in the end!", "Then solved by force!", "Defeat Liu Bei Army!", "This is Wu Jun expansion forces to the Central Plains the first hurdle.", "Wu soldiers! Attack!", "VJ defeat Xu Chu and occupied the city!", "Cao Cao before reinforcements arrived to break Hefei City!", "We have to hang on until reinforcements arrived. ", "More than 4 will beat the enemy and leads to Sima Yi.", "Break within the stipulated time of Hefei City.", "Guan Yu, but a fervent opponent. Succeed?", "Direct attack, then there will be reinforcements.", "However, the first occupation of reinforcements will not receive a distress beac", "Guan Yu will then attack the city.", "Good strategy! Let Guan Yu can be isolated after winning in!", "After the occupation of two watchtowers to defeat Guan Yu!", "To be still lingering?", "Bastards! I come back from hell avenged!.", "That let me sending you back to Hades now!", "Beat Lu Bu!", " You have the unusual strength of ah.", "Faithful and basic skills at this time can make you live longer point. Then we come to practice my basics right.", "Basic skills is?", "First to use Enter key or 5 key, basic attack can be.", "Do good ah! Do not forget the basic attack.", "However, the basic attack alone is not enough. To learn to use and powerful enemy combos.", "Combo What?", "Joined the attack in the direction of the basic keys, you can use more powerful special attacks.", "The generals of the continuous technology is different, but the operation method is the same.", "First use of this technology it 4 consecutive.", "Is it! ", "Flexible use of combos can easily beat many of the enemy.", "And do not forget to launch combos when you can use the arrow keys to adjust the direction.", "There is more of it?", "That is the ultimate of the nirvana.", "Nirvana can only slay full tank when you can use.", "Slay the value of the number of enemies with the attack increase.", "Courageous victory over death terror can use it.", "I am almost prepared.", "Present in the chaos as people like you need to.", "Practice stop here. More detail the contents of the can refer to help."};
        message = null;
        messageChars = null;
        // Each of these 5 titles pairs with the body text at the same index in helpTexts.
        helpTitles = new String[]{"Key to use a", "How to play", "Model description", "Props", "Hidden generals"};
        // The page bodies use "\n" as line breaks. Lines longer than the screen width still need
        // wrapping when drawn.
        helpTexts = new String[]{"Arrow or 2,4,6,8 keys: Run \n2 times batter: to run \nOK button or 5: Basic attack \n0 : Special attack \n*: View the task \npress the right soft key button to skip dialogue \nleft soft key: Menu \n \n", "[Move] \n \nUse the arrow keys to move quickly double-click will run the form of mobile \n \n[basic attack] \n \nPress OK key or 5 key to a basic attack, batter number while increasing. In accordance with the batter number, using the skills are different.\n\n[Continuous key] \n \n basic attack and direction of key combinations with the launch, use the arrow keys to adjust the attack direction, strengthening the technical time duration, attack power will increase \n \n [continuous key 1] \n \n confirm key 1 + arrow keys \n dizzy faint: so that the surrounding enemy fainted \n Earth Shock: Making the surrounding enemy missile to mid-air \n Flame Shock: Making the surrounding enemy burning \n air shocks: to the surrounding enemies frozen \n thunder thunderbolt: to surrounding enemies shock \n Ikkitousen: is Lu Bu proprietary technology, random attacking a certain period of time will become 2 times\n\n[Continuous key 2] \n \n confirmation key 2 times + the arrow keys to \n Firm But Gentle: launch a strong Firm But Gentle \n flame: emission flame ball \n ice operation: launch hockey \n tornado: caused by a tornado \n chain explosion: The Firm But Gentle explosion \n \n [consecutive key 3] \n \n confirmation key 3 + arrow keys \n stab: stab \n roundabout straight cut: continuous rotation to the enemy attack \n Flurry: Continuous heavy about cutting off the cut \n: continuous vertical cut \n fast sword: fast 1 strong attack\n\n[Continuous key 4] \n \n confirm button 4 times + the arrow keys to \n Fire Storm: The huge fireball attack \n icy: The great ice hockey attack \n Earth Fury: Let around causing a huge explosion \n Thunder and Lightning: launch a strong power [nirvana] \n \n attack the enemy or enemy attack, slay the value will gradually increase, as will kill 100% of the time value, use the 0 key to launch slay, this time the generals are invincible state, a total of 13 games Name generals, some military officers to meet specific conditions before they can select. missions using the experience gained in value to raise the level obtained when using upgrade points can enhance the ability of value.", "[Training Academy] \n \nGuidance mode, the game can be familiar with the operation method \n \n[Story Mode] \n \nUse the game mode selection key generals, to complete a task more than the form of the composition of the Three Kingdoms battle\n\n[Free mode] \n \nFree to select the break in the story mode of the crossing pattern of the game, and get experience points \n \n[unlimited mode] \nto 100 points, which uses the culture of the military commanders in the story mode the game", "[Weapon props] \n \nevery military officers have guns, swords, fans and other weapons, the generals have specified weapons, weapons can be enhanced to a certain level, while access to other weapons, with other generals together to share \n \n[additional props] \n \n is Additional capabilities can improve the weapon's jewelry box or the game can get everything, can not be shared with other generals", "The following conditions may choose to hide the generals\n\n[Liang] \nbreak all Shu fighting \n[Sima Yi] \nbreak all Wei fighting \n[Lu] \nbreak all the Wu fighting \n[Zhang Jiao] \nto the difficulty common than break Shu articles Huang Jinzei Rebellion \n[Zuo Ci] \nto the difficulty of ordinary over break Wei Zuo Ci articles crusade war\n[Riboud] \nto more than ordinary difficulty defeated Lu Bu Wu Posts Phantom War"};
        heroGroup = 0;
        stageNames = null;
        // This is called before getWidth and getHeight, so the sizes read below are those of the
        // full-screen canvas.
        setFullScreenMode(true);
        // The save store is created before loadRecords runs further down in this constructor.
        saveStore = new SaveManager();
        game = midlet;
        random = new Random();
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // This is half the screen width, e.g. 176 gives 88.
        centerX = (short) (screenWidth / 2);
        // This holds half the screen height, e.g. 208 gives 104.
        centerY = (short) (screenHeight / 2);
        player = new Player();
        escort = new Unit();
        monsters = new Unit[MAX_MONSTERS];
        // Every pool slot is filled here, so code that walks monsters or projectiles never meets a
        // null entry and nothing is allocated during play.
        for (int i = 0; i < MAX_MONSTERS; i++) {
            monsters[i] = new Unit();
        }
        projectiles = new Unit[MAX_PROJECTILES];
        for (int i = 0; i < MAX_PROJECTILES; i++) {
            projectiles[i] = new Unit();
        }
        // mapWidth and mapHeight are still 0 here, so this only places the camera relative to the
        // screen. For a 176x208 screen, cameraX = (0 - 176) / 2 = -88 and cameraY = -104.
        cameraX = (short) ((mapWidth - screenWidth) / 2);
        cameraY = (short) ((mapHeight - screenHeight) / 2);
        // The canvas starts in STATE_LOGO and paused. hideNotify treats this state as
        // one that must not be turned into the pause menu.
        screenState = STATE_LOGO;
        paused = true;
        // This room for 20 lines caps how many wrapped message lines can be stored at once.
        messageLines = new String[20];
        recordBuffer = new byte[100];
        completions = new byte[3];
        stageConfig = new byte[9];
        dialogScript = new short[17];
        // The small proportional font is also set on the back buffer. fontHeight is cached because
        // it is the row height used with visibleRows and scrollOffset.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        animationStep = 0;
        attackTurn = 0;
        comboCount = 0;
        // Any failed load drops into the empty catch and leaves every later image in this block
        // null. The back buffer and its Graphics are created first, so drawing still has a target
        // even if a PNG is missing.
        try {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = backBuffer.getGraphics();
            bufferGraphics.setFont(font);
            shadowImage = Image.createImage("/shadow.png");
            damageDigitsImage = Image.createImage("/demage_no.png");
            barImage = Image.createImage("/mbg.png");
            itemImage = Image.createImage("/item.png");

            bannerImage = Image.createImage("/btn.png");
        } catch (Exception ex) {
        }

        loadRecords();

        loadPortrait();
        drawLogo();
        // The thread is started after all fields and images are set up, so run() does not see a
        // half-built canvas.
        gameThread = new Thread(this);
        gameThread.start();
        logoStartMillis = System.currentTimeMillis();
    }

    /**
     * When the canvas becomes visible again, the whole screen is requested for repainting so the
     * display matches the back buffer.
     */
    public final void showNotify() {
        repaint(0, 0, screenWidth, screenHeight);
    }

    public final void hideNotify() {
        try {
            // Memory is reclaimed while the game is hidden. The catch keeps a failure here from
            // stopping the state handling below.
            System.gc();
        } catch (Exception ex) {
        }
        // While CheatMidlet.cheatActive is set, a hide leaves the message timer, the state and the
        // menu untouched. Only the garbage collection above still runs.
        if (!CheatMidlet.cheatActive) {
            // The pending message countdown is cleared on every hide that gets this far, so a
            // message never resumes partly shown.
            messageTimer = 0;
            if (!infoOpen) {
                // Only the live play states (17, STATE_EVENT, STATE_BATTLE and
                // STATE_TRAINING) are switched to the pause menu, and only while fromPauseMenu is zero or
                // negative. The menu opens with 5 entries, the first one selected and no scroll,
                // so it never shows an offset left over from an earlier list.
                if (fromPauseMenu <= 0 && (screenState == 17 || screenState == STATE_EVENT || screenState == STATE_BATTLE || screenState == STATE_TRAINING)) {
                    screenState = STATE_SUSPENDED_PAUSE;
                    selectedIndex = 0;
                    itemCount = 5;
                    scrollOffset = 0;
                    showSuspendedMenu();
                }
                else if (screenState != STATE_SUSPENDED_PAUSE && screenState != STATE_LOGO && screenState != STATE_TITLE && fromPauseMenu <= 0) {
                // This marks any other hide outside the pause, auto-skip and splash states.
                // Nothing here clears the flag, so once it is set, later hides skip both branches
                // above. When fromPauseMenu is positive, neither branch runs and the state stays as it
                // was.
                infoOpen = true;
                }
            }
        }
    }
    
    /**
     * One loop both draws and advances the game. It runs until gameThread is set to null. Each pass
     * renders the current screenState and then sleeps 20 ms.
     */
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
                    ((CheatMidlet) game).paint(bufferGraphics);
                } else if (infoOpen) {
                    drawFrame(bufferGraphics, "Suspended", "Continue", null, null);
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.drawString("Please visit www.gamestudio.example ", centerX, centerY, 33);
                } else if (screenState == 102) {
                    drawHeroPurchaseMenu();
                } else if (screenState == 103) {
                    drawPurchaseMenu();
                } else if (screenState == 1) {
                    int itemHeight = fontHeight + 4;
                    // The shift binds after the addition, so this is (itemHeight + 10) * 2. With
                    // fontHeight 12 and screenHeight 208: 208 - 52 = 156 high, starting at y 26.
                    int listHeight = screenHeight - (itemHeight + 10 << 1);
                    int listTop = (screenHeight - listHeight) / 2;
                    drawFrame(bufferGraphics, "Main menu", "Choice", null, null);
                    drawList(bufferGraphics, 0, listTop, screenWidth, listHeight, mainMenuItems, selectedIndex);
                } else if (screenState == 2) {
                    drawModeMenu();
                } else if (screenState == STATE_TITLE) {
                    try {
                        // title images are loaded once on first display
                        if (titleImages == null) {
                            titleImages = new Image[8];
                            for (int i = 0; i < titleImages.length; i++) {
                                titleImages[i] = Image.createImage(new StringBuffer().append("/title").append(i)
                                        .append(".png").toString());
                            }
                        }
                        bufferGraphics.setColor(14264366);
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        bufferGraphics.drawImage(titleImages[0], centerX, 0, 17);
                        bufferGraphics.drawImage(titleImages[2], centerX, titleImages[0].getHeight(), 17);
                        // Two extra copies make sure the strip reaches the right edge even when
                        // the width is not a multiple of the image width.
                        for (int i = 0; i < screenWidth / titleImages[1].getWidth() + 2; i++) {
                            bufferGraphics.drawImage(titleImages[1], 0 + i * titleImages[1].getWidth(),
                                    titleImages[0].getHeight() + titleImages[2].getHeight(), 17);
                        }
                        int height = titleImages[0].getHeight();
                        // eight-frame animation cycle of the title sprites
                        int frame;
                        // Frames 0 and 1 take the else branch. Frame 7 matches no case and draws
                        // no sprite.
                        if ((frame = animationStep % 8) != 0 && frame != 1) {
                            if (frame == 2) {
                                bufferGraphics.drawImage(titleImages[3], screenWidth / 2 - 10, height, 0);
                            } else if (frame == 3) {
                                bufferGraphics.drawImage(titleImages[4], screenWidth / 2 - 10, height + 4, 0);
                            } else if (frame == 4) {
                                bufferGraphics.drawImage(titleImages[4], 20, height, 0);
                                bufferGraphics.drawImage(titleImages[4], screenWidth / 2 - 10, height + 4, 0);
                            } else if (frame == 5) {
                                bufferGraphics.drawImage(titleImages[4], 20, height + 4, 0);
                                bufferGraphics.drawImage(titleImages[3], screenWidth / 2 - 10, height, 0);
                            } else if (frame == 6) {
                                bufferGraphics.drawImage(titleImages[3], 20, height, 0);
                            }
                        } else {
                            bufferGraphics.drawImage(titleImages[4], screenWidth - 40, height + 4, 0);
                        }
                        // figures appear one after another once the intro has run long enough
                        if (animationStep == 22) {
                            bufferGraphics.drawImage(titleImages[6], 0, screenHeight - 53 - 63 - 68, 0);
                        } else if (animationStep == 23) {
                            bufferGraphics.drawImage(titleImages[5], 0, screenHeight - 53 - 63 - 68, 0);
                            bufferGraphics.drawImage(titleImages[6], 45, screenHeight - 53 - 63, 0);
                        } else if (animationStep >= 24) {
                            bufferGraphics.drawImage(titleImages[7], 0, screenHeight - 53 - 63 - 68, 0);
                            bufferGraphics.drawImage(titleImages[5], 37, screenHeight - 53 - 63, 0);
                            bufferGraphics.drawImage(titleImages[6], 82, screenHeight - 53, 0);
                        }
                        animationStep++;
                        bufferGraphics.setColor(16777215);
                        // Anchor 33 is HCENTER | BOTTOM, so the text's bottom sits 5 px above the
                        // screen edge.
                        bufferGraphics.drawString("[www.gamestudio.example]", centerX, screenHeight - 5, 33);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (screenState == 99) {
                    drawDialog();
                } else if (screenState == 101) {
                    drawUpgradeMenu();
                } else if (screenState == 100) {
                    drawUpgradeScreen();
                }  else if (screenState == 6) {
                    drawScreenHouseMenu();
                }  else if (screenState == 5) {
                    drawCampMenu();
                }  else if (screenState == STATE_LOGO) {
                    drawLogo();
                } else if (screenState == 13) {
                    int itemHeight = fontHeight + 4;
                    int windowHeight = screenHeight - (itemHeight + 10 << 1);
                    int windowTop = (screenHeight - windowHeight) / 2;
                    drawFrame(bufferGraphics, "Barrier instructions", null, null, "Skip");
                    drawTextBox(bufferGraphics, 0, windowTop, screenWidth, windowHeight, 0xffffff, dialogText);
                } else if (screenState == 14) {
                    // closing/opening black bars around the scene
                    int barHeight;
                    // animationStep counts down from 10. From 10 to 5 the bars close over the last
                    // drawn frame; below 5 the scene is redrawn and the bars open again. With
                    // centerY 104: step 7 gives 3*20*104/100 = 62 px, step 5 gives 104 px, step
                    // 4 gives 83 px. Multiplying before dividing keeps the integer result from
                    // rounding to 0.
                    if (animationStep >=5) {
                        barHeight = (10 - animationStep) * 20 * centerY / 100;
                    } else {
                        // This centres the camera on the player. The short cast truncates larger
                        // coordinates.
                        cameraX = (short) (player.x - centerX);
                        cameraY = (short) (player.y - centerY - 10);
                        renderScene();
                        barHeight = animationStep * 20 * centerY / 100;
                    }
                    bufferGraphics.setColor(0, 0, 0);
                    bufferGraphics.fillRect(0, 0, screenWidth, barHeight);
                    bufferGraphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    animationStep--;
                    if (animationStep <= 0) {
                        // When the transition ends, gameMode 3 goes to the stage update and every
                        // other mode goes to the game update.
                        if (gameMode == 3) {
                            screenState = STATE_TRAINING;
                        } else {
                            screenState = STATE_BATTLE;
                        }
                    }
                } else if (screenState == STATE_TRAINING) {
                    updateTraining();
                } else if (screenState == STATE_BATTLE) {
                    updateGame();
                } else if (screenState == STATE_EVENT) {
                    updateEventScene();
                } else if (screenState == 17) {
                    updateResultScreen();
                } else if (screenState == 26 || screenState == 33) {
                    drawProgressBar();
                } 
                else if (screenState == 30) {
                    saveGame(true, false, 0, 0, false, true);
                    saveSnapshot();
                    openMessageBox(117, 24, false);
                }  else if (screenState == 31) {
                    loadAllImages();
                    loadMap();

                    // Images and the map are loaded before the state switches to the transition,
                    // which starts at step 10 with no bars.
                    loadEnemySprites(stageConfig[0], true);
                    screenState = 14;
                    animationStep=10;
                    showLoadingScreen();
                } else if (screenState == 32) {
                    loadSnapshot();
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

    /**
     * Full-screen canvas whose key handling is a state machine keyed on screenState. Each state
     * handles its own keys and usually redraws its screen before returning. previousState holds the state to go
     * back to for screens reachable from more than one place.
     */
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
            case STATE_TITLE: {
                // Input is ignored until animationStep passes 30. The first key after that loads
                // the data tables and opens the main menu.
                if (this.animationStep > 30) {
                    try {
                        // game tables are stored back to back in /sm.dat
                        byte[] buf = new byte[512];
                        InputStream is = getClass().getResourceAsStream("/sm.dat");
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
                            this.sinTable[i] = readInt(buf, i << 2);
                        }
                        is.read(buf, 0, 364);
                        for (int i = 0; i < 91; i++) {
                            this.angleBounds[i] = readInt(buf, i << 2);
                        }
                        is.read(buf, 0, 238);
                        for (int r = 0; r < 17; r++) {
                            for (int c = 0; c < 14; c++) {
                                this.characterData[r][c] = buf[r * 14 + c];
                            }
                        }
                        for (int i = 0; i < 52; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                // Each row is a separate read of 7 shorts, or 14 bytes. Column j
                                // starts at j << 1.
                                this.partTable0[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 20; i++) {
                            is.read(buf, 0, 12);
                            for (int j = 0; j < 6; j++) {
                                this.partTable1[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 67; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                this.partTable2[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 23; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                this.partTable3[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 88; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                this.partTable4[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 48; i++) {
                            is.read(buf, 0, 14);
                            for (int j = 0; j < 7; j++) {
                                this.partTable5[i][j] = readShort(buf, j << 1);
                            }
                        }
                        for (int i = 0; i < 476; i++) {
                            is.read(buf, 0, 6);
                            for (int j = 0; j < 3; j++) {
                                this.framePartCodes[i][j] = readShort(buf, j << 1);
                            }
                        }
                        is.read(buf, 0, 27);
                        for (int r = 0; r < 9; r++) {
                            for (int c = 0; c < 3; c++) {
                                this.monsterBaseStats[r][c] = buf[r * 3 + c];
                            }
                        }
                        is.close();
                        // Slots 0–6 take gameTexts 43–49. Slots 7 and 8 are filled later from
                        // gameTexts[50 + ...] in states 17 and 18.
                        this.unitNames = new String[20];
                        for (int i = 0; i < 7; i++) {
                            this.unitNames[i] = gameTexts[i + 43];
                        }
                    } catch (Exception ex) {
                    }
                    // Any failure above is dropped silently. The tables keep whatever was filled
                    // before the failure, zeros beyond that, and the menu opens regardless.
                    initMainMenu();
                    this.paused = false;
                    this.titleImages = null;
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
                                this.dialogText = " ";
                                // The current state is kept in previousState before switching to the about
                                // screen.
                                this.previousState = this.screenState;
                                this.screenState = 21;
                                this.drawAbout();
                                break;
                            }
                            this.openHelpMenu();
                            break;
                        }
                        this.startTraining();
                        break;
                    }
                    // While tutorialDone is 0, both row 0 and row 1 go to openMessageBox(116, 19,
                    // true) instead. tutorialDone only becomes 1 at step 15 of state 19 or when
                    // action 19 is refused in state 99.
                    if (this.tutorialDone == 0) {
                        this.openMessageBox(116, 19, true);
                        break;
                    }
                    // If /sm.sav exists, row 1 asks first with openMessageBox(0, 2, true). Accepting
                    // in state 99 resets lastHeroIndex and saves progress before the mode select. If
                    // there is no save, progress is written at once.
                    if (this.recordExists("/sm.sav")) {
                        this.openMessageBox(0, 2, true);
                        break;
                    }
                    this.resetProgress();
                    this.openModeMenu();
                    break;
                }
                if (this.tutorialDone == 0) {
                    this.openMessageBox(116, 19, true);
                    break;
                }
                // Row 0: a /sm.tmp record asks first with openMessageBox(1, 14, true). Otherwise
                // /sm.sav is written if missing before the mode select.
                if (this.recordExists("/sm.tmp")) {
                    this.openMessageBox(1, 14, true);
                    break;
                }
                if (!this.recordExists("/sm.sav")) {
                    this.resetProgress();
                }
                this.openModeMenu();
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
                        this.itemCount = (short) this.heroPurchaseItems.length;
                        this.screenState = 102;
                        this.drawHeroPurchaseMenu();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 4) {
                        this.scrollOffset = 0;
                        this.selectedIndex = 0;
                        this.itemCount = (short) this.goldPurchaseItems.length;
                        this.screenState = 103;
                        this.drawPurchaseMenu();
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
                        // In mode 0 the last hero, lastHeroIndex, is split into a group and a position:
                        // 0–4 is group 0, 5–8 group 1, 9–12 group 2, and 13 or above group 3. For
                        // example, lastHeroIndex 10 gives selectedIndex 2 and animationStep 1.
                        if (this.gameMode == 0) {
                            if (this.lastHeroIndex < 5) {
                                this.selectedIndex = 0;
                                this.animationStep = (short) this.lastHeroIndex;
                            } else if (this.lastHeroIndex >= 5 && this.lastHeroIndex < 9) {
                                this.selectedIndex = 1;
                                this.animationStep = (short)(this.lastHeroIndex - 5);
                            } else if (this.lastHeroIndex >= 9 && this.lastHeroIndex < 13) {
                                this.selectedIndex = 2;
                                this.animationStep = (short)(this.lastHeroIndex - 9);
                            } else {
                                this.selectedIndex = 3;
                                this.animationStep = (short)(this.lastHeroIndex - 13);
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
            // Character select. Up and down switch between row 0, the group kept in heroGroup
            // (0–3), and row 1, the position within the group kept in animationStep. Left and
            // right change the value on the current row and wrap around.
            case 3: {
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 1;
                    }
                    this.drawGeneralDetails();
                    break;
                }
                if (key == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > 1) {
                        this.selectedIndex = 0;
                    }
                    this.drawGeneralDetails();
                    break;
                }
                if (key == -3) {
                    if (this.selectedIndex == 0) {
                        --this.heroGroup;
                        if (this.heroGroup < 0) {
                            this.heroGroup = 3;
                        }
                        this.animationStep = 0;
                        // selectCharacterData must run before loadGame and loadPortrait so both
                        // load for the newly chosen hero. Every change in this state repeats that
                        // order.
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadPortrait();
                        this.drawGeneralDetails();
                        break;
                    }
                    if (this.selectedIndex == 1) {
                        // Group 0 has positions 0–3 and the other groups 0–2. Going below 0 wraps
                        // to the group's last position.
                        --this.animationStep;
                        if (this.animationStep < 0) {
                            if (this.heroGroup == 0) {
                                this.animationStep = 3;
                            } else {
                                this.animationStep = 2;
                            }
                        }
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadPortrait();
                        this.drawGeneralDetails();
                        break;
                    }
                    break;
                }
                if (key == -4) {
                    if (this.selectedIndex == 0) {
                        ++this.heroGroup;
                        if (this.heroGroup > 3) {
                            this.heroGroup = 0;
                        }
                        this.animationStep = 0;
                        this.selectCharacterData();
                        this.loadGame(false, false, false, true);
                        this.loadPortrait();
                        this.drawGeneralDetails();
                        break;
                    }
                    if (this.selectedIndex == 1) {
                        if (this.heroGroup == 0) {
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
                        this.loadPortrait();
                        this.drawGeneralDetails();
                        break;
                    }
                    break;
                }
                if (key == -5 || key == -6) {
                    // Select only moves on when the player is in state 3. Any other state shows
                    // openMessageBox(2, 3, false).
                    if (this.player.state == 3) {
                        if (this.gameMode == 0) {
                            // Mode 0 stores the chosen hero in lastHeroIndex and saves it, and the mode
                            // select later reads lastHeroIndex to preselect that hero.
                            this.lastHeroIndex = this.player.role;
                            this.saveRecords();
                        }
                        // && binds tighter than ||. The faction choice opens for mode 0 in group 3
                        // in the first playthrough, or for mode 1 in group 3.
                        if (this.gameMode == 0 && this.heroGroup == 3 && this.player.chapter == 1 || this.heroGroup == 3 && this.gameMode == 1) {
                            this.screenState = 28;
                            this.selectedIndex = 0;
                            this.drawFactionMenu();
                            break;
                        }
                        // Later playthroughs in mode 0 reuse the faction saved earlier instead of
                        // asking again.
                        if (this.gameMode == 0 && this.heroGroup == 3 && this.player.chapter > 1) {
                            this.player.faction = this.player.stage;
                        }
                        this.selectedIndex = 0;
                        this.openArticleMenu();
                        break;
                    } else {
                        this.openMessageBox(2, 3, false);
                        break;
                    }
                }
                if (key != -7) break;
                this.openModeMenu();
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
                    this.drawArticleMenu();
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
                    this.drawArticleMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    if (this.scrollOffset + this.selectedIndex == 0) {
                        if (this.gameMode < 2) {
                            this.openBattleSelect(false);
                        } else {
                            // In mode 2, any section past 1 asks first with openMessageBox(112, 14,
                            // true). The answer is handled as action 14 in state 99.
                            if (this.player.section > 1) {
                                this.openMessageBox(112, 14, true);
                                break;
                            }
                            this.resetForBattle();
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
                        this.drawCharacterInfo();
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                // Back goes to the character select with the current hero preselected, using the
                // same split as in state 2. For example, role 6 gives group 1, position 1.
                if (this.player.role < 5) {
                    this.selectedIndex = 0;
                    this.animationStep = (short) this.player.role;
                } else if (this.player.role >= 5 && this.player.role < 9) {
                    this.selectedIndex = 1;
                    this.animationStep = (short)(this.player.role - 5);
                } else if (this.player.role >= 9 && this.player.role < 13) {
                    this.selectedIndex = 2;
                    this.animationStep = (short)(this.player.role - 9);
                } else {
                    this.selectedIndex = 3;
                    this.animationStep = (short)(this.player.role - 13);
                }
                this.openCharacterMenu();
                break;
            }
            // Camp. fromPauseMenu is 1 when the camp was opened from the suspended battle menu. In that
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
                        this.openScreenHouseMenu();
                        break;
                    }
                    if (this.selectedIndex + this.scrollOffset == 1) {
                        this.openArsenal(true);
                        break;
                    }
                    if (this.selectedIndex == 2 && this.fromPauseMenu == 0) {
                        // With no items, openMessageBox(16, 0, false) is shown instead of the equip
                        // screen.
                        if (this.player.itemCount == 0) {
                            this.openMessageBox(16, 0, false);
                            break;
                        }
                        this.screenState = 8;
                        this.listType = 0;
                        this.scrollOffset = 0;
                        this.itemCount = this.player.itemCount;
                        this.animationStep = 0;
                        this.selectedIndex = 0;
                        System.out.println(this.player.itemCount);
                        System.out.println(this.player.backpackItems.length);
                        // ownedItemNames gets one label per owned item, in inventory order.
                        this.ownedItemNames = new String[this.itemCount];
                        for (int i = 0; i < this.player.itemCount; ++i) {
                            System.out.println(new StringBuffer().append("item == ").append(this.player.backpackItems[i]).toString());
                            byte item = this.player.backpackItems[i];
                            // These arrays are indexed by item id, not by list position. drawTag
                            // holds column 2 at [id] and column 3 at [id + 20]. All three arrays
                            // have 50 entries, so item ids must stay below 30 for id + 20 to fit.
                            this.drawIndex[item] = shopItems[item][0];
                            this.drawDepth[item] = shopItems[item][1];
                            this.drawTag[item] = shopItems[item][2];
                            this.drawTag[item + 20] = shopItems[item][3];
                            if (item < this.itemNames.length) {
                                this.currentText = this.itemNames[item];
                            } else {
                                this.loadWeaponInfo(item + 120, false);
                            }
                            this.ownedItemNames[i] = this.currentText;
                        }
                        this.drawEquipment();
                        break;
                    }
                    if (this.selectedIndex + this.scrollOffset == 3 && this.fromPauseMenu == 0) {
                        if (CheatMidlet.cheat10Applied) {
                            this.openAllCases(true);
                            break;
                        }
                        CheatMidlet cheatGame = (CheatMidlet) this.game;
                        cheatGame.prepareSend(10, CheatMidlet.cheatTable[10][0], CheatMidlet.cheatTable[10][1]);
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                // Returning to a suspended battle: the stage is reloaded first, then enemy sprites
                // (only when loadedHeroType is not negative), and then the scene is drawn. The
                // suspended menu opens over it with row 1, the camp entry, highlighted.
                if (this.fromPauseMenu > 0) {
                    this.fromPauseMenu = 0;
                    this.screenState = STATE_SUSPENDED_PAUSE;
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
                this.openArticleMenu();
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
                            this.openUpgradeScreen();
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
                            // Stat reset costs 1000 gold. With less gold, openMessageBox(111, 0,
                            // false) is shown; otherwise the confirmation (110) is.
                            if (this.gold < 1000) {
                                this.openMessageBox(111, 0, false);
                                break;
                            }
                            this.openMessageBox(110, 6, true);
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
            // Techniques. listType is the page (0–6, wrapping). Changing the page resets the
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
                    this.drawStrengthening();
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
                    this.drawStrengthening();
                    break;
                }
                if (key == -3) {
                    --this.listType;
                    if (this.listType < 0) {
                        this.listType = 6;
                    }
                    this.animationStep = 0;
                    this.selectedIndex = 0;
                    this.loadWeaponList();
                    this.loadGame(false, true, false, false);
                    this.drawStrengthening();
                    break;
                }
                if (key == -4) {
                    ++this.listType;
                    if (this.listType > 6) {
                        this.listType = 0;
                    }
                    this.animationStep = 0;
                    this.selectedIndex = 0;
                    this.loadWeaponList();
                    this.loadGame(false, true, false, false);
                    this.drawStrengthening();
                    break;
                }
                if (key == -5) {
                    this.resultTimer = (short)(this.scrollOffset);
                    // A technique is rejected with openMessageBox(7, ...) when recordBuffer is 0, with 5 on
                    // a page other than player.weaponClass, and with 6 when its drawDepth entry
                    // is above player.level.
                    if (this.recordBuffer[this.scrollOffset + this.selectedIndex] == 0) {
                        this.openMessageBox(7, 7, false);
                        break;
                    }
                    if (this.player.weaponClass != this.listType) {
                        this.openMessageBox(5, 7, false);
                        break;
                    }
                    if (this.drawDepth[this.scrollOffset + this.selectedIndex] > this.player.level) {
                        this.openMessageBox(6, 7, false);
                        break;
                    }
                    // Technique ids: page 6 maps to 110 + item, and every other page to page × 20
                    // + item (page 3, item 4 gives 64). The id is stored in a byte, so it must
                    // stay at or below 127. That allows at most item 17 on page 6.
                    if (this.listType == 6) {
                        this.player.weaponIndex = (byte)(110 + this.scrollOffset + this.selectedIndex);
                    } else {
                        this.player.weaponIndex = (byte)(this.listType * 20 + this.scrollOffset + this.selectedIndex);
                    }
                    this.loadWeaponInfo(this.player.weaponIndex, true);
                    this.saveGame(false, false, 0, 0, false, true);
                    this.loadGame(false, true, false, false);
                    this.player.weaponLevel = this.recordBuffer[this.scrollOffset + this.selectedIndex];
                    this.drawStrengthening();
                    break;
                }
                // Upgrading with -6 only works on the player's own class page. A recordBuffer value of 9
                // is the cap and shows 10; under 1000 gold shows 9. resultTimer carries the current
                // recordBuffer value into the confirmation.
                if (key == -6) {
                    if (this.player.weaponClass == this.listType) {
                        if (this.recordBuffer[this.scrollOffset + this.selectedIndex] == 0) {
                            this.openMessageBox(7, 7, false);
                            break;
                        }
                        if (this.recordBuffer[this.scrollOffset + this.selectedIndex] == 9) {
                            this.openMessageBox(10, 7, false);
                            break;
                        }
                        if (this.gold < 1000) {
                            this.openMessageBox(9, 7, false);
                            break;
                        }
                        this.resultTimer = this.recordBuffer[this.scrollOffset + this.selectedIndex];
                        this.openMessageBox(8, 7, true);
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
            // Equip. Left and right pick one of 5 slots, with listType 0–4 wrapping. These two
            // keys do not break, but none of the tests below match them, so they leave through the
            // final break.
            case 8: {
                if (key == -3) {
                    --this.listType;
                    if (this.listType < 0) {
                        this.listType = 4;
                    }
                    this.drawEquipment();
                } else if (key == -4) {
                    ++this.listType;
                    if (this.listType > 4) {
                        this.listType = 0;
                    }
                    this.drawEquipment();
                }
                if (key == -1) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.drawEquipment();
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
                    this.drawEquipment();
                    break;
                }
                if (key == -5 || key == -6) {
                    // Selecting an item that is already equipped empties the current slot (-1
                    // marks an empty slot); otherwise the item goes into that slot. The change is
                    // saved before applyEquipmentBonuses recalculates.
                    if (this.isEquipped(this.player.backpackItems[this.scrollOffset + this.selectedIndex])) {
                        this.player.equippedItems[this.listType] = -1;
                    } else {
                        this.player.equippedItems[this.listType] = this.player.backpackItems[this.scrollOffset + this.selectedIndex];
                    }
                    this.saveGame(false, false, 0, 0, false, true);
                    this.applyEquipmentBonuses();
                    this.drawEquipment();
                    break;
                }
                if (key != -7) break;
                this.selectedIndex = 0;
                this.openCampMenu();
                break;
            }
            // Shop. Refusals come first: too little gold gives openMessageBox(11, ...) and an item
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
                    this.drawAllCases();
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
                    this.drawAllCases();
                    break;
                }
                if (key == -5 || key == -6) {
                    if (this.gold < this.itemPrices[this.scrollOffset + this.selectedIndex]) {
                        this.openMessageBox(11, 9, false);
                        break;
                    }
                    if (this.isInBackpack(this.scrollOffset + this.selectedIndex)) {
                        this.openMessageBox(12, 9, false);
                        break;
                    }
                    this.openMessageBox(13, 9, true);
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
                    this.drawCharacterInfo();
                    break;
                }
                if (key == -4) {
                    if (this.selectedIndex < 3) {
                        ++this.selectedIndex;
                    }
                    this.drawCharacterInfo();
                    break;
                }
                if (key != -7) break;
                this.selectedIndex = 0;
                this.openArticleMenu();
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
                    this.drawFightChoice();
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
                    this.drawFightChoice();
                    break;
                }
                if (key == -3 && this.gameMode == 1) {
                    --this.cursorSlot;
                    if (this.cursorSlot < 1) {
                        this.cursorSlot = 7;
                    }
                    this.selectedIndex = 0;
                    this.loadStageDescriptions();
                    this.loadGame(false, false, true, false);
                    this.drawFightChoice();
                    break;
                }
                if (key == -4 && this.gameMode == 1) {
                    ++this.cursorSlot;
                    if (this.cursorSlot > 7) {
                        this.cursorSlot = 1;
                    }
                    this.selectedIndex = 0;
                    this.loadStageDescriptions();
                    this.loadGame(false, false, true, false);
                    this.drawFightChoice();
                    break;
                }
                if (key != -5 && key != -6) {
                    if (key != -7) break;
                    this.selectedIndex = 0;
                    this.openArticleMenu();
                    break;
                } else {
                    if (this.gameMode == 1) {
                        // Stage number = faction × 21 + (cursorSlot − 1) × 3 + row, which is 7
                        // slots of 3 rows per faction. For example, faction 2, slot 4, row 1 gives
                        // 42 + 9 + 1 = 52. If recordBuffer is 0 for that stage, openMessageBox(18, 0, false)
                        // is shown and the list stays open.
                        int x = this.player.faction * 21 + (this.cursorSlot - 1) * 3 + this.selectedIndex;
                        if (this.recordBuffer[x] == 0) {
                            this.openMessageBox(18, 0, false);
                            break;
                        }
                    }
                    // Row and slot are copied to drawIndex[0] and [1] before cursorSlot is
                    // overwritten. The overwritten cursorSlot holds the stage number, which state
                    // 12 uses as the record index.
                    this.drawIndex[0] = this.selectedIndex;
                    this.drawIndex[1] = this.cursorSlot;
                    this.currentText = this.messageLines[this.selectedIndex];
                    this.cursorSlot = (short)(this.player.faction * 21 + (this.cursorSlot - 1) * 3 + this.selectedIndex);
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                    this.itemCount = 3;
                    this.screenState = 12;
                    this.showDifficultyMenu();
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
                    this.showDifficultyMenu();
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
                    this.showDifficultyMenu();
                    break;
                }
                if (key == -5 || key == -6) {
                    try {
                        // Difficulty is stored 1-based, so row 0 gives 1.
                        this.difficulty = (byte)(this.selectedIndex + 1);
                        this.listType = 0;
                        this.messageLine = 0;
                        this.messageTimer = 0;
                        this.selectedIndex = 0;
                        this.animationStep = 0;
                        for (int i = 0; i < this.messageLines.length; ++i) {
                            this.messageLines[i] = "";
                        }
                        // each stage has a 9-byte record in /sm.dat
                        try {
                            InputStream is = getClass().getResourceAsStream("/sm.dat");
                            // Stage records start right after the 7981 bytes of tables read in
                            // state 0. Stage 52, for example, starts at 7981 + 52 × 9 = 8449. If
                            // the read fails, stageConfig keeps the bytes of the previous stage.
                            is.skip(7981 + this.cursorSlot * 9);
                            is.read(this.stageConfig, 0, 9);
                            is.close();
                        }
                        catch (Exception ex) {
                        }
                        int[] factionStories = {11, 18, 25};
                        try {
                            int storyIndex;
                            // stageConfig[7] values 11, 18 and 25 are all replaced by the one for the
                            // player's faction (faction 0, 1, 2 gives 11, 18, 25). Any other value
                            // is used as is. A faction outside 0–2 throws here, which leaves
                            // dialogText unchanged.
                            if (this.stageConfig[7] != 11 && this.stageConfig[7] != 18 && this.stageConfig[7] != 25) {
                                storyIndex = this.stageConfig[7];
                            } else {
                                storyIndex = factionStories[this.player.faction];
                            }
                            this.dialogText = storyTexts[storyIndex];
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
                this.resetForBattle();
                break;
            }
            // Battle. Arrows or keys 4 and 6 call pressDirection: 0 for right, 1 up, 2 left, 3 down.
            // moveAngle is direction × 90, so direction counts quarter turns.
            case STATE_BATTLE: {
                if (key == -1 || key == 50) {
                    this.pressDirection(1);
                    break;
                }
                if (key == -3 || key == 52) {
                    this.pressDirection(2);
                    break;
                }
                if (key == -4 || key == 54) {
                    this.pressDirection(0);
                    break;
                }
                if (key == -2 || key == 56) {
                    this.pressDirection(3);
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
                        this.player.moveAngle = this.player.direction * 90;
                        break;
                    }
                    if (this.player.state != 3 && this.player.state != 4 && this.player.state != 5) break;
                    this.player.comboHits = 1;
                    this.player.frame = 0;
                    this.player.stateTimer = 6;
                    this.player.state = 8;
                    this.player.step = 1;
                    break;
                }
                // Key '0' only works with energy full and the player not in state 10 or 11. It
                // pauses the game and sets flashCounter to 2.
                if (key == 48 && this.player.maxMp == this.player.mp && this.player.state != 10 && this.player.state != 11) {
                    this.player.state = 10;
                    this.player.stateTimer = 10;
                    this.player.frame = 0;
                    this.player.moveAngle = this.player.direction * 90;
                    this.paused = true;
                    this.flashCounter = 2;
                    break;
                }
                // '*' spends taskMessageId only when no message is shown and the mode is below 2.
                if (key == 42 && this.messageTimer == 0 && this.gameMode < 2 && this.taskMessageId > 0) {
                    this.loadMessageText(this.taskMessageId, 200);
                    break;
                }
                // -7 only dismisses a message. -6 opens the suspended menu with 5 rows.
                if (key == -7 && this.messageTimer > 0) {
                    this.messageTimer = 0;
                    break;
                }
                if (key != -6) break;
                this.messageTimer = 0;
                this.screenState = STATE_SUSPENDED_PAUSE;
                this.selectedIndex = 0;
                this.itemCount = 5;
                this.scrollOffset = 0;
                this.showSuspendedMenu();
                break;
            }
            // Only -7, once cutsceneKind has reached 3, continues. When stageConfig[7] is 0, the active
            // monster is put back at its home position in state 2 before the battle resumes.
            case STATE_EVENT: {
                if (key != -7 || this.cutsceneKind != 3) break;
                if (this.stageConfig[7] == 0) {
                    this.monsters[this.leaderIndex].state = 2;
                    this.monsters[this.leaderIndex].frame = 0;
                    this.monsters[this.leaderIndex].posX = this.monsters[this.leaderIndex].homeX;
                    this.monsters[this.leaderIndex].posY = this.monsters[this.leaderIndex].homeY;
                }
                this.screenState = STATE_BATTLE;
                this.messageTimer = 0;
                break;
            }
            // Results. Keys are ignored until resultTimer runs out, and only -5 continues.
            case 17: {
                if (this.resultTimer > 0 || key != -5) break;
                // Mode 2 at a station moves to the next section, up to 100. Difficulty follows the
                // section: 1–29 gives 1, 30–59 gives 2, and 60 or above gives 3.
                if (this.gameMode == 2 && this.stageCleared && this.player.section < 100) {
                    ++this.player.section;
                    this.sectionKills = 0;
                    this.battleTimer = 0;
                    if (this.player.section >= 30 && this.player.section < 60) {
                        this.difficulty = 2;
                    } else if (this.player.section >= 60) {
                        this.difficulty = 3;
                    } else {
                        this.difficulty = 1;
                    }
                    // The stage record is rebuilt from the section number. stageConfig[0] cycles 0–16
                    // (section 20 gives 2). stageConfig[1] climbs by one and wraps from 70 back to 17.
                    // stageConfig[5] cycles 0–3. stageConfig[6] cycles 0–4, with the sixth value folded onto
                    // 0. stageConfig[7] cycles 0–5.
                    this.stageConfig[0] = (byte)((this.player.section - 1) % 17);
                    ++this.stageConfig[1];
                    if (this.stageConfig[1] > 69) {
                        this.stageConfig[1] = 17;
                    }
                    new StringBuffer().append("Section").append(this.player.section).append("Station").toString();
                    this.stageConfig[5] = (byte)((this.player.section - 1) % 4);
                    this.stageConfig[6] = (byte)((this.player.section - 1) % 6);
                    if (this.stageConfig[6] == 5) {
                        this.stageConfig[6] = 0;
                    }
                    this.stageConfig[7] = (byte)((this.player.section - 1) % 6);
                    // stageConfig[0] picks from gameTexts 50–66 and stageConfig[1] from gameTexts 67–119.
                    this.unitNames[7] = gameTexts[50 + this.stageConfig[0]];
                    this.unitNames[8] = gameTexts[50 + this.stageConfig[1]];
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
                if (this.gameMode == 0 && this.stageCleared) {
                    this.saveGame(true, false, 0, 0, true, true);
                } else {
                    this.saveGame(true, false, 0, 0, false, true);
                }
                // Stage images and units are released before the result screen is drawn. The state
                // leaves 17 first, so the game thread starts no other frame of the stage end.
                this.screenState = 18;
                this.freeStageImages();
                this.freeEnemySprites();
                this.showBattleSummary();
                break;
            }
            // Mode 2 goes to the town only when previousState is 4. Other modes go to the town only from a
            // station, resetting unitNames[7] to gameTexts[50 + role]. Everything else
            // ends at the main menu.
            case 18: {
                if (key != -5 && key != -6) break;
                if (this.gameMode == 2) {
                    if (this.previousState == 4) {
                        this.openArticleMenu();
                        break;
                    }
                    this.openModeMenu();
                    break;
                } else {
                    if (this.stageCleared) {
                        this.selectedIndex = 0;
                        this.unitNames[7] = gameTexts[50 + this.player.role];
                        this.openArticleMenu();
                        break;
                    }
                }
                this.initMainMenu();
                break;
            }
            // Input sequence driven by cursorSlot. Steps 1–5 expect cursorSlot presses: attack
            // starts or extends a combo up to cursorSlot hits, and any other key counts toward
            // listType up to the same number. Once comboStep is set, attackCooldown 6 blocks
            // presses until it runs down.
            case STATE_TRAINING: {
                if (this.resultTimer > 0) {
                    break;
                }
                if (this.cursorSlot >= 1 && this.cursorSlot <= 5) {
                    if (this.comboStep > 0 && this.attackCooldown > 0) {
                        break;
                    }
                    this.attackCooldown = 6;
                    if (key != -5 && key != 53) {
                        if (this.listType >= this.cursorSlot) {
                            break;
                        }
                        this.comboStep = 1;
                        ++this.listType;
                        break;
                    } else {
                        if (this.player.comboHits < this.cursorSlot) {
                            if (this.player.state == 3) {
                                this.player.comboHits = 1;
                                this.player.step = 1;
                                this.player.stateTimer = 6;
                                this.player.state = 8;
                                this.comboStep = 0;
                                this.listType = 1;
                                break;
                            }
                            if (this.player.stateTimer > 1) {
                                ++this.player.comboHits;
                                ++this.listType;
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
                                    this.player.step = 1;
                                    this.player.stateTimer = 6;
                                    this.player.state = 8;
                                    this.comboStep = 0;
                                    this.listType = 1;
                                    break;
                                }
                                if (this.player.stateTimer > 1) {
                                    ++this.player.comboHits;
                                    ++this.listType;
                                    break;
                                }
                            }
                            break;
                        }
                        if (this.player.comboHits == this.cursorSlot - 6) {
                            if ((key == -4 || key == 54) && this.player.stateTimer > 1) {
                                this.player.comboHits += 5;
                                this.comboStep = 0;
                                ++this.listType;
                                break;
                            }
                            this.comboStep = 1;
                            ++this.listType;
                            break;
                        } else {
                            if (this.listType >= this.cursorSlot - 6) {
                                break;
                            }
                            this.comboStep = 1;
                            ++this.listType;
                            break;
                        }
                    } else if (this.cursorSlot == 12 && key == 48) {
                        this.player.state = 10;
                        this.paused = true;
                        this.flashCounter = 2;
                        this.player.stateTimer = 10;
                        this.player.frame = 0;
                        this.player.moveAngle = this.player.direction * 90;
                        this.cursorSlot = 13;
                        break;
                    } else if (this.cursorSlot == 15 && (key == -6 || key == -5)) {
                        this.tutorialDone = 1;
                        this.saveRecords();
                        this.freeStageImages();
                        this.freeEnemySprites();
                        this.resetProgress();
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
            // Settings. On row 0, left and right flip bit 0 of soundOn. -7 saves; if the screen
            // was opened from the suspended menu (previousState 24), it returns there with row 4
            // highlighted, drawing the scene first.
            case 20: {
                if (key == -3) {
                    if (this.selectedIndex == 0) {
                        this.soundOn ^= 1;
                    }
                    this.drawSettings();
                    break;
                }
                if (key == -4) {
                    if (this.selectedIndex == 0) {
                        this.soundOn ^= 1;
                    }
                    this.drawSettings();
                    break;
                }
                if (key == -7) {
                    this.saveRecords();
                    if (this.previousState == STATE_SUSPENDED_PAUSE) {
                        this.selectedIndex = 4;
                        this.renderScene();
                        this.itemCount = 5;
                        this.showSuspendedMenu();
                        this.screenState = STATE_SUSPENDED_PAUSE;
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
                    this.drawAbout();
                } else if (key == -2) {
                    if (this.dialog != null) {
                        this.dialog.scrollDown();
                    }
                    this.drawAbout();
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
                    this.drawHelp();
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
                    this.drawHelp();
                } else if (key == -6 || key == -5) {
                    this.screenState = 23;
                    this.dialogText = "  ";
                    this.drawHelpDetail();
                } else if (key == -7) {
                    // When previousState is 24, back returns to the suspended menu on row 3, the help
                    // entry.
                    if (this.previousState == STATE_SUSPENDED_PAUSE) {
                        this.selectedIndex = 3;
                        this.renderScene();
                        this.itemCount = 5;
                        this.showSuspendedMenu();
                        this.screenState = STATE_SUSPENDED_PAUSE;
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
                    this.drawHelpDetail();
                } else if (key == -2) {
                    if (this.dialog != null) {
                        this.dialog.scrollDown();
                    }
                    this.drawHelpDetail();
                } else if (key == -7) {
                    this.screenState = 22;
                    this.drawHelp();
                }
                break;
            }
            // Suspended battle menu. Row 0 resumes, 1 opens the camp, 2 shows openMessageBox(113,
            // ...) in mode 2, otherwise 115 while strongestIndex is not negative and 118 with state
            // 30 after that. Row 3 opens help and row 4 shows openMessageBox(119, 1, true). fromPauseMenu is
            // set for the sub-screens and cleared on resume.
            case STATE_SUSPENDED_PAUSE: {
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
                        this.fromPauseMenu = 0;
                        this.screenState = STATE_BATTLE;
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 1) {
                        // Going to the camp frees stage images and units. Backing out of the camp
                        // with fromPauseMenu set reloads them.
                        this.freeStageImages();
                        this.freeEnemySprites();
                        this.selectedIndex = 0;
                        this.fromPauseMenu = 1;
                        this.openCampMenu();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 2) {
                        this.fromPauseMenu = 1;
                        if (this.gameMode == 2) {
                            this.openMessageBox(113, 0, false);
                            break;
                        }
                        if (this.strongestIndex >= 0) {
                            this.openMessageBox(115, 0, false);
                            break;
                        }
                        this.openMessageBox(118, 0, false);
                        this.screenState = 30;
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 3) {
                        this.fromPauseMenu = 1;
                        this.openHelpMenu();
                        break;
                    }
                    if (this.scrollOffset + this.selectedIndex == 4) {
                        this.fromPauseMenu = 1;
                        this.openMessageBox(119, 1, true);
                        break;
                    }
                    break;
                }
                if (key != -7) break;
                this.fromPauseMenu = 0;
                this.screenState = STATE_BATTLE;
                break;
            }
            // Left and right flip confirmChoice. '1', or select with confirmChoice 0, goes to state
            // 26. Select with confirmChoice 1 goes back to the town when previousState is 4, otherwise to the
            // mode select.
            case 25: {
                if (key == -3 || key == -4) {
                    if (this.confirmChoice == 0) {
                        this.confirmChoice = 1;
                    } else {
                        this.confirmChoice = 0;
                    }
                    this.drawDialog();
                    break;
                }
                if (key == 49 || key == -5 && this.confirmChoice == 0) {
                    this.screenState = 26;
                    this.animationStep = 0;
                    break;
                }
                if (key != 50 && (key != -5 || this.confirmChoice != 1)) break;
                if (this.previousState == 4) {
                    this.openArticleMenu();
                    break;
                }
                this.openModeMenu();
                break;
            }
            case 27: {
                if (key != -5) break;
                if (this.previousState == 4) {
                    this.openArticleMenu();
                    break;
                }
                this.openModeMenu();
                break;
            }
            // Factions 0–2, wrapping. Choosing one sets both faction and stage; later mode
            // 0 playthroughs reuse stage in state 3. -8 goes back to the character select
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
                    this.player.stage = (byte)(this.selectedIndex);
                    this.selectedIndex = 0;
                    this.openArticleMenu();
                    break;
                }
                if (key != -8) break;
                this.selectedIndex = 3;
                this.openCharacterMenu();
                break;
            }
            // Any key is counted and its time recorded in logoStartMillis. The second key returns
            // to state 0 with animationStep cleared.
            case STATE_LOGO: {
                ++this.logoIndex;
                this.logoStartMillis = System.currentTimeMillis();
                if (this.logoIndex == 2) {
                    this.animationStep = 0;
                    this.screenState = STATE_TITLE;
                    break;
                }
                break;
            }
            // Confirmation and message box. When dialogType is 0 it is a two-way choice: -6, or -5
            // with confirmChoice 0, accepts; -7, or -5 with confirmChoice 1, refuses. When dialogType is
            // 1 there is a single answer on -5, handled together with the refusals. The values
            // tested here for dialogAction and dialogMessageId are the same numbers passed as the
            // second and first arguments of openMessageBox in the states above.
            case 99: {
                if (key == -1) {
                    this.dialog.scrollUp();
                    this.drawDialog();
                    break;
                }
                if (key == -2) {
                    this.dialog.scrollDown();
                    this.drawDialog();
                    break;
                }
                if (key == -6 && this.dialogType == 0 || this.dialogType == 0 && this.confirmChoice == 0 && key == -5) {
                    if (this.dialogAction == 2) {
                        this.lastHeroIndex = 0;
                        this.saveRecords();
                        this.resetProgress();
                        this.openModeMenu();
                        break;
                    }
                    if (this.dialogAction == 6) {
                        if (this.dialogMessageId == 110) {
                            // Stat reset (message 110): points come back as 5 per level above 1,
                            // so level 8 gives 35. The four base stats are restored from characterData
                            // columns 10–13 of the hero's row, and 1000 gold is taken.
                            this.player.statPoints = (this.player.level - 1) * 5;
                            this.player.vitality = this.characterData[this.player.role][10];
                            this.player.spirit = this.characterData[this.player.role][11];
                            this.player.attack = this.characterData[this.player.role][12];
                            this.player.baseDefense = this.characterData[this.player.role][13];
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
                        if (this.dialogMessageId == 114 || this.dialogMessageId == 14) {
                            this.openUpgradeMenu();
                        } else if (this.dialogMessageId == 110) {
                            this.openScreenHouseMenu();
                        } else {
                            this.openUpgradeScreen();
                        }
                        break;
                    }
                    if (this.dialogAction == 7) {
                        this.gold -= 1000;
                        int techniqueId;
                        if (this.listType == 6) {
                            techniqueId = 110 + this.scrollOffset + this.selectedIndex;
                        } else {
                            techniqueId = this.listType * 20 + this.scrollOffset + this.selectedIndex;
                        }
                        // The technique id follows the same page × 20 or 110 + item rule as state
                        // 7. The 1000 gold is taken first. ++resultTimer passes the next level to
                        // saveGame, so a stored recordBuffer value of 3 is saved as 4.
                        this.saveGame(true, true, techniqueId, ++this.resultTimer, false, false);
                        this.loadGame(false, false, false, true);
                        this.openArsenal(false);
                        break;
                    }
                    if (this.dialogAction == 9) {
                        this.gold -= this.itemPrices[this.scrollOffset + this.selectedIndex];
                        // The bought item's id is appended at items[itemCount], and the count
                        // grows by one before saving.
                        this.player.backpackItems[this.player.itemCount] = (byte)(this.scrollOffset + this.selectedIndex);
                        ++this.player.itemCount;
                        this.saveGame(true, false, 0, 0, false, true);
                        this.openAllCases(false);
                        break;
                    }
                    // Accepting action 1 saves and returns to the main menu, except under message
                    // 19, where accepting does nothing.
                    if (this.dialogAction == 1) {
                        if (this.dialogMessageId != 19) {
                            this.saveGame(true, false, 0, 0, false, true);
                            this.freeStageImages();
                            this.freeEnemySprites();
                            this.initMainMenu();
                            break;
                        }
                        break;
                    }
                    // Action 14 with previousState 1 resumes a saved battle in state 32; otherwise the
                    // stage starts.
                    if (this.dialogAction == 14) {
                        if (this.previousState == 1) {
                            this.screenState = 32;
                            this.showLoadingScreen();
                            break;
                        }
                        this.resetForBattle();
                        break;
                    }
                    if (this.dialogAction == 19) {
                        this.startTraining();
                        break;
                    }
                    if (this.dialogAction == 33) {
                        this.screenState = 33;
                        this.animationStep = 0;
                        break;
                    }
                    break;
                } else if (key == -5 && this.dialogType == 1 || key == -7 && this.dialogType == 0 || key == -5 && this.dialogType == 0 && this.confirmChoice == 1) {
                    if (this.dialogAction == 2) {
                        this.initMainMenu();
                        break;
                    }
                    if (this.dialogAction == 7) {
                        this.openArsenal(false);
                        break;
                    }
                    if (this.dialogAction == 9) {
                        this.openAllCases(false);
                        break;
                    }
                    if (this.dialogAction == 19) {
                        // Refusing action 19 still sets tutorialDone to 1, so the main menu stops
                        // taking its tutorialDone 0 path.
                        this.tutorialDone = 1;
                        this.saveRecords();
                        this.resetProgress();
                        this.openModeMenu();
                        break;
                    }
                    // Refusing action 14 clears the save data when previousState is 1; otherwise the
                    // section is set back to 1 before the stage starts.
                    if (this.dialogAction == 14) {
                        if (this.previousState == 1) {
                            this.clearSnapshot();
                            this.openModeMenu();
                            break;
                        }
                        this.player.section = 1;
                        this.resetForBattle();
                        break;
                    } else {
                        if (this.dialogAction == 24) {
                            this.selectedIndex = 2;
                            this.screenState = STATE_SUSPENDED_PAUSE;
                            this.itemCount = 5;
                            this.renderScene();
                            this.showSuspendedMenu();
                            break;
                        }
                        if (this.dialogAction == 33) {
                            if (this.previousState == 1) {
                                this.initMainMenu();
                                break;
                            }
                            if (this.previousState == 2) {
                                this.openModeMenu();
                                break;
                            }
                            if (this.previousState == 11) {
                                this.screenState = 11;
                                this.loadStageDescriptions();
                                this.loadGame(false, false, true, false);
                                this.drawFightChoice();
                                break;
                            }
                            break;
                        } else if (this.dialogAction == 1) {
                            if (this.previousState == STATE_SUSPENDED_PAUSE) {
                                this.itemCount = 5;
                                this.screenState = STATE_SUSPENDED_PAUSE;
                                this.renderScene();
                                this.showSuspendedMenu();
                                break;
                            }
                            this.initMainMenu();
                            break;
                        } else {
                            // Any other refusal returns to the state held in previousState and redraws it.
                            // The suspended menu then highlights row 5 after message 119, row 6
                            // after message 19, and row 2 otherwise.
                            this.screenState = this.previousState;
                            if (this.screenState == 3) {
                                this.drawGeneralDetails();
                                break;
                            }
                            if (this.screenState == 5) {
                                this.selectedIndex = 2;
                                this.openCampMenu();
                                break;
                            }
                            if (this.screenState == 6) {
                                if (this.dialogMessageId == 114 || this.dialogMessageId == 14) {
                                    this.openUpgradeMenu();
                                    break;
                                }
                                if (this.dialogMessageId == 110) {
                                    this.openScreenHouseMenu();
                                    break;
                                }
                                this.openUpgradeScreen();
                                break;
                            } else if (this.screenState == 2) {
                                this.animationStep = 0;
                                this.selectedIndex = 0;
                                this.openCharacterMenu();
                                break;
                            } else if (this.screenState == STATE_SUSPENDED_PAUSE) {
                                if (this.dialogMessageId == 119) {
                                    this.selectedIndex = 5;
                                } else if (this.dialogMessageId == 19) {
                                    this.selectedIndex = 6;
                                } else {
                                    this.selectedIndex = 2;
                                }
                                this.itemCount = 5;
                                this.renderScene();
                                this.showSuspendedMenu();
                                break;
                            } else if (this.screenState == 11) {
                                this.loadStageDescriptions();
                                this.loadGame(false, false, true, false);
                                this.drawFightChoice();
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                } else {
                    // Keys that neither accept nor refuse are ignored, except -7 under messages 1
                    // and 116, which returns to the main menu.
                    if (this.dialogMessageId != 1 && this.dialogMessageId != 116) {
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
                        this.drawUpgradeScreen();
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
                        this.drawUpgradeScreen();
                    }
                } else if (key == -5 || key == -6) {
                    if (this.screenState == 101) {
                        // Upgrades stop at level 5. Below that, too little gold shows 114;
                        // otherwise 14 asks for confirmation at a cost of (slot + level) × 1000.
                        if (this.player.upgradeLevels[this.scrollOffset + this.selectedIndex] < 5) {
                            if (this.gold < (this.scrollOffset + this.selectedIndex) * 1000 + this.player.upgradeLevels[this.scrollOffset + this.selectedIndex] * 1000) {
                                this.openMessageBox(114, 0, false);
                            } else {
                                this.openMessageBox(14, 6, true);
                            }
                        }
                        this.drawUpgradeMenu();
                    } else if (this.screenState == 100 && this.player.statPoints > 0) {
                        // Stat rows use selectedIndex alone: 0 is vitality, 1 spirit, 2 strength,
                        // and any other row baseDefense. Each stat caps at 250, which shows message
                        // 15, and each raise costs one point.
                        if (this.selectedIndex == 0) {
                            if (this.player.vitality >= 250) {
                                this.openMessageBox(15, 6, false);
                                break;
                            }
                            ++this.player.vitality;
                        } else if (this.selectedIndex == 1) {
                            if (this.player.spirit >= 250) {
                                this.openMessageBox(15, 6, false);
                                break;
                            }
                            ++this.player.spirit;
                        } else if (this.selectedIndex == 2) {
                            if (this.player.attack >= 250) {
                                this.openMessageBox(15, 6, false);
                                break;
                            }
                            ++this.player.attack;
                        } else {
                            if (this.player.baseDefense >= 250) {
                                this.openMessageBox(15, 6, false);
                                break;
                            }
                            ++this.player.baseDefense;
                        }
                        --this.player.statPoints;
                        // Derived values are recomputed after each point: maxHp = (vitality +
                        // bonusPhysical − physicalPenalty) × 10 and maxMp = (spirit +
                        // bonusStrength) × 5. For example, vitality 20, bonus 3 and penalty 1 give
                        // 220.
                        this.player.maxHp = (this.player.vitality + this.player.bonusPhysical - this.player.physicalPenalty) * 10;
                        this.player.maxMp = (this.player.spirit + this.player.bonusStrength) * 5;
                        this.drawUpgradeScreen();
                    }
                } else if (key == -7) {
                    this.openScreenHouseMenu();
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
                this.openModeMenu();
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
                this.openModeMenu();
                break;
            }
        }
    }

    /**
     * Full-screen canvas holding game state. All persistence goes through the "sammu" record store:
     * record 1 holds five settings ints, record 2 the 1516-byte progress save and record 3 a 512-byte
     * resume snapshot.
     */
    /**
     * Releasing a key on screen 15 while in state 4 returns the player to state 3.
     */
    public final void keyReleased(int k) {
        if (screenState == STATE_BATTLE && player.state == 4) {
            player.state = 3;
        }
    }

    /**
     * Battle direction press. moveAngle is always direction * 90, so direction 2 gives 180. Each
     * new pick sets resultTimer to 4, and picking the same index again while it is still above zero
     * counts as a double selection. States other than 3, 5, 8, 9 and 11 ignore the call.
     */
    private void pressDirection(int direction) {
        if (player.state == 3) {
            // Same target picked again within the window: enter state 5 and set comboFlag.
            if (resultTimer > 0 && player.direction == direction) {
                player.state = 5;
                player.comboFlag = 1;
            } else {
                player.direction = direction;
                player.moveAngle = player.direction * 90;
                player.state = 4;
                resultTimer = 4;
            }
        } else if (player.state == 5) {
            // The same target again within the window leaves state 5. A different target retargets
            // and restarts the window but stays in 5.
            if (resultTimer > 0 && player.direction == direction) {
                player.state = 3;
            } else {
                player.direction = direction;
                player.moveAngle = player.direction * 90;
                resultTimer = 4;
            }
        } else if (player.state == 8) {
            // Repeating the target while the meter is at most 4 adds 5, so this path never pushes
            // the meter above 9.
            if (player.direction == direction && player.comboHits <= 4) {
                player.comboHits += 5;
            } else if (player.comboHits < 5) {
                player.direction = direction;
                player.moveAngle = player.direction * 90;
                player.state = 4;
                player.comboHits = 0;
                player.step = 0;
                resultTimer = 4;
            } else {
                // With the meter at 5 or more, a new target only moves the aim.
                player.direction = direction;
                player.moveAngle = player.direction * 90;
            }
        } else if (player.state == 11 || player.state == 9) {
            // States 9 and 11 only move the aim.
            player.direction = direction;
            player.moveAngle = player.direction * 90;
        }
    }

    /**
     * Only these two names are recognised and any other reports false. "/sm.tmp" exists only when
     * record 3 starts with a positive byte, which saveSnapshot sets to 1 and loadRecords leaves at
     * 0. A missing record or a store error also reports false.
     */
    private static boolean recordExists(String saveName) {
        RecordStore store = null;
        try {
            if (saveName.equals("/sm.sav")) {
                return true;
            }
            if (saveName.equals("/sm.tmp")) {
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
                soundOn = 1;
                vibrationOn = 1;
                gameSpeed = 50;
                tutorialDone = 0;
                lastHeroIndex = 0;
                // Five ints at offsets 0, 4, 8, 12 and 16 fill the 20 bytes. The else branch and
                // saveRecords use the same offsets.
                writeInt(record, 0, soundOn);
                writeInt(record, 4, vibrationOn);
                writeInt(record, 8, gameSpeed);
                writeInt(record, 12, tutorialDone);
                writeInt(record, 16, lastHeroIndex);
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
                soundOn = readInt(record, 0);
                vibrationOn = readInt(record, 4);
                gameSpeed = readInt(record, 8);
                tutorialDone = readInt(record, 12);
                lastHeroIndex = readInt(record, 16);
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
            writeInt(record, 0, soundOn);
            writeInt(record, 4, vibrationOn);
            writeInt(record, 8, gameSpeed);
            writeInt(record, 12, tutorialDone);
            writeInt(record, 16, lastHeroIndex);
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
        save[0] = 0;
        save[1] = 0;
        save[2] = 0;
        writeInt(save, 3, 1000);
        int i;
        // The first entry of each group starts at 1 (offsets 7, 27, 47, 67, 87) and the rest at 0.
        for (i = 0; i < 100; ++i) {
            if (i % 20 == 0) {
                save[i + 7] = 1;
            } else {
                save[i + 7] = 0;
            }
        }
        // Offsets 107 and 117 start at 1.
        for (i = 0; i < 20; ++i) {
            if (i % 10 == 0) {
                save[i + 107] = 1;
            } else {
                save[i + 107] = 0;
            }
        }
        for (int flag = 0; flag < 63; ++flag) {
            save[flag + 127] = 0;
        }
        // one 78-byte block per hero, starting at offset 190
        int hero = 0;
        while (hero < 17) {
            // Heroes 0, 1, 2, 5, 6, 9 and 10 start unlocked; 3, 4, 7, 8 and 11 upward start
            // locked.
            if (hero != 3 && hero != 4 && hero != 7 && hero != 8 && hero < 11) {
                save[hero * 78 + 190] = 1;
            } else {
                save[hero * 78 + 190] = 0;
            }
            save[hero * 78 + 191] = 1;
            save[hero * 78 + 192] = characterData[hero][0];
            // Block +3: a characterData value of 110 maps to 69, otherwise value/20*13 with integer
            // division, so 45 gives 26.
            if (characterData[hero][0] == 110) {
                save[hero * 78 + 193] = 69;
            } else {
                save[hero * 78 + 193] = (byte) (characterData[hero][0] / 20 * 13);
            }
            writeShort(save, hero * 78 + 194, characterData[hero][10]);
            writeShort(save, hero * 78 + 196, characterData[hero][11]);
            writeShort(save, hero * 78 + 198, characterData[hero][12]);
            writeShort(save, hero * 78 + 200, characterData[hero][13]);
            save[hero * 78 + 202] = 1;
            save[hero * 78 + 203] = 1;
            save[hero * 78 + 204] = 1;
            save[hero * 78 + 205] = 1;
            writeInt(save, hero * 78 + 206, 0);
            save[hero * 78 + 210] = 1;
            writeInt(save, hero * 78 + 211, 0);
            save[hero * 78 + 215] = 0;
            // Block +26..+30 are the five item slots, each starting at -1.
            save[hero * 78 + 216] = -1;
            save[hero * 78 + 217] = -1;
            save[hero * 78 + 218] = -1;
            save[hero * 78 + 219] = -1;
            save[hero * 78 + 220] = -1;
            // Block +31 (weaponClass on load) is 6 for values above 100, otherwise value/20, so 45
            // gives 2.
            if (characterData[hero][0] > 100) {
                save[hero * 78 + 221] = 6;
            } else {
                save[hero * 78 + 221] = (byte) (characterData[hero][0] / 20);
            }
            writeShort(save, hero * 78 + 222, (short) 0);
            // Block +34..+63, the 30 skill levels, start at -1.
            for (i = 0; i < 30; ++i) {
                save[hero * 78 + 224 + i] = -1;
            }
            writeInt(save, hero * 78 + 254, 0);
            save[hero * 78 + 258] = 1;
            save[hero * 78 + 259] = 0;
            ++hero;
        }
        return save;
    }

    /**
     * Replaces record 2 with the default save, discarding all progress.
     */
    private void resetProgress() {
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
     * Each flag loads one section of record 2. Every copy lands in recordBuffer from index 0, so a later
     * copy overwrites an earlier one; with readPlayer set, recordBuffer ends up holding the hero block.
     */
    final void loadGame(boolean readCompletions, boolean readWeapons, boolean readFlags, boolean readPlayer) {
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
            if (readWeapons || readPlayer) {
                // listType picks the stage region. Values 5 and 6 take the 10-byte groups at
                // 107 and 117, and any other value takes a 20-byte group at listType*20 + 7, so
                // 2 reads from 47.
                if (listType == 5) {
                    System.arraycopy(save, 107, recordBuffer, 0, 10);
                } else if (listType == 6) {
                    System.arraycopy(save, 117, recordBuffer, 0, 10);
            } else {
                System.arraycopy(save, listType * 20 + 7, recordBuffer, 0, 20);
                }
            }
            if (readFlags) {
                System.arraycopy(save, 127, recordBuffer, 0, 63);
            }
            if (readPlayer) {
                // These offsets must match saveGame's writePlayer branch and buildSaveData.
                System.arraycopy(save, player.role * 78 + 190, recordBuffer, 0, 78);
                if (recordBuffer[0] == 1) {
                    player.state = 3;
                } else {
                    player.state = 0;
                }
                player.level = recordBuffer[1];
                player.weaponIndex = recordBuffer[2];
                player.weaponSprite = recordBuffer[3];
                player.weaponLevel = save[player.weaponIndex + 7];
                player.vitality = readShort(recordBuffer, 4);
                player.spirit = readShort(recordBuffer, 6);
                player.attack = readShort(recordBuffer, 8);
                player.baseDefense = readShort(recordBuffer, 10);
                player.upgradeLevels[0] = recordBuffer[12];
                player.upgradeLevels[1] = recordBuffer[13];
                player.upgradeLevels[2] = recordBuffer[14];
                player.upgradeLevels[3] = recordBuffer[15];
                player.exp = readInt(recordBuffer, 16);
                player.chapter = recordBuffer[20];
                player.totalKills = readInt(recordBuffer, 21);
                player.weaponId = recordBuffer[25];
                player.equippedItems[0] = recordBuffer[26];
                player.equippedItems[1] = recordBuffer[27];
                player.equippedItems[2] = recordBuffer[28];
                player.equippedItems[3] = recordBuffer[29];
                player.equippedItems[4] = recordBuffer[30];
                player.weaponClass = recordBuffer[31];
                player.statPoints = readShort(recordBuffer, 32);
                player.itemCount = 0;
                for (int i = 0; i < 30; ++i) {
                    player.backpackItems[i] = recordBuffer[i + 34];
                    if (player.backpackItems[i] >= 0) {
                        player.itemCount++;
                    }
                }
                player.highScore = readInt(recordBuffer, 64);
                player.section = recordBuffer[68];
                player.unlockedDifficulty = recordBuffer[69];
                // Byte +70 is only read for hero types 13 and up, as in saveGame.
                if (player.role >= 13) {
                    player.stage = recordBuffer[70];
                }
                applyEquipmentBonuses();
                // With shield turns left, the penalty and boost are half of vitality and attack, so 30
                // vitality gives physicalPenalty 15. Otherwise both are 0.
                if (player.item19Active > 0) {
                    player.physicalPenalty = (short) (player.vitality / 2);
                    player.attackBoost = (short) (player.attack / 2);
                } else {
                    player.physicalPenalty = 0;
                    player.attackBoost = 0;
                }
                // Hero names sit at gameTexts[50 + player.role]; unlockHero uses the same offset.
                unitNames[7] = gameTexts[50 + player.role];
            }
        } catch (RecordStoreException e) {
            // On a store error, record 2 is reset to the default save.
            resetProgress();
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
     * A missing or unreadable /h<role>.png is ignored and the previous portrait stays.
     */
    private void loadPortrait() {
        try {
            portraitImage = Image.createImage(new StringBuffer().append("/h").append(player.role).append(".png").toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Read-modify-write of record 2 in which only the selected sections change. The weapon level
     * lands at weaponIndex + 7, so weaponIndex must be 0..119 to stay in the weapon region.
     * writeFlags marks the flag at 127 + cursorSlot, which must be 0..62.
     */
    final void saveGame(boolean writeCompletions, boolean writeWeapon, int weaponIndex, int weaponLevel, boolean writeFlags, boolean writePlayer) {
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
            if (writeWeapon) {
                save[weaponIndex + 7] = (byte) weaponLevel;
            }
            if (writeFlags) {
                save[127 + cursorSlot] = 1;
            }
            if (writePlayer) {
                // Writing a hero block also marks that hero unlocked at +0. The offsets mirror
                // loadGame.
                int base = player.role * 78 + 190;
                save[base] = 1;
                save[base + 1] = player.level;
                save[base + 2] = player.weaponIndex;
                save[base + 3] = player.weaponSprite;
                writeShort(save, base + 4, player.vitality);
                writeShort(save, base + 6, player.spirit);
                writeShort(save, base + 8, (short) player.attack);
                writeShort(save, base + 10, (short) player.baseDefense);
                save[base + 12] = player.upgradeLevels[0];
                save[base + 13] = player.upgradeLevels[1];
                save[base + 14] = player.upgradeLevels[2];
                save[base + 15] = player.upgradeLevels[3];
                writeInt(save, base + 16, player.exp);
                save[base + 20] = player.chapter;
                writeInt(save, base + 21, player.totalKills);
                save[base + 25] = player.weaponId;
                save[base + 26] = player.equippedItems[0];
                save[base + 27] = player.equippedItems[1];
                save[base + 28] = player.equippedItems[2];
                save[base + 29] = player.equippedItems[3];
                save[base + 30] = player.equippedItems[4];
                save[base + 31] = player.weaponClass;
                writeShort(save, base + 32, (short) player.statPoints);
                for (int i = 0; i < 30; ++i) {
                    save[i + base + 34] = player.backpackItems[i];
                }
                writeInt(save, base + 64, player.highScore);
                save[base + 68] = player.section;
                save[base + 69] = player.unlockedDifficulty;
                if (player.role >= 13) {
                    save[base + 70] = player.stage;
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
    private void unlockHero(int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            byte[] save = store.getRecord(2);
            itemCount = (short) index;
            dialogMessageId = 2;
            messageLines[0] = new StringBuffer().append(gameTexts[index + 50]).append(" \u95bf\u71b8\u67bb\u93b7\u70fd\u6553\u93c2\u3086\u5af9!").toString();
            save[index * 78 + 190] = 1;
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
    private void saveSnapshot() {
        byte[] snapshot = new byte[512];
        int i;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sammu", true);
            for (i = 0; i < snapshot.length; ++i) {
                snapshot[i] = 0;
            }
            snapshot[0] = 1;
            i = 0;
            while (i < 9) {
                snapshot[i + 1] = stageConfig[i];
                ++i;
            }
            snapshot[10] = (byte) gameMode;
            snapshot[11] = (byte) player.role;
            snapshot[12] = player.faction;
            writeShort(snapshot, 13, (short) player.x);
            writeShort(snapshot, 15, (short) player.y);
            writeShort(snapshot, 17, (short) player.hp);
            writeShort(snapshot, 19, (short) player.mp);
            writeShort(snapshot, 21, escort.posX);
            writeShort(snapshot, 23, escort.posY);
            writeShort(snapshot, 25, escort.hp);
            snapshot[27] = escort.state;
            writeInt(snapshot, 28, killCount);
            writeInt(snapshot, 32, battleTimer);
            snapshot[36] = difficulty;
            snapshot[37] = officersSpawned;
            snapshot[38] = bossKills;
            snapshot[39] = comboStep;
            snapshot[40] = (byte) cursorSlot;
            snapshot[41] = player.facing;
            writeShort(snapshot, 42, player.distance);
            writeInt(snapshot, 44, taskMessageId);
            // The count pass and the write pass must use the same test, or the count byte will not
            // match the entries loadSnapshot walks.
            i = 0;
            for (int monsterIndex = 0; monsterIndex < monsters.length; ++monsterIndex) {
                if (monsters[monsterIndex].type <= 1 || monsters[monsterIndex].state < 2) {
                    continue;
                }
                ++i;
            }
            snapshot[48] = (byte) i;
            i = 49;
            for (int monsterIndex = 0; monsterIndex < monsters.length; ++monsterIndex) {
                if (monsters[monsterIndex].type <= 1 || monsters[monsterIndex].state < 2) {
                    continue;
                }
                // Indices and counts are single bytes, so they round-trip only below 128. Also, 49
                // + 3 per monster + 1 + 1 per effect must fit in 512 bytes.
                snapshot[i] = (byte) monsterIndex;
                writeShort(snapshot, i + 1, (short) (monsters[monsterIndex].maxHp - monsters[monsterIndex].hp));
                i += 3;
            }
            int n = 0;
            int k = 0;
            while (k < fieldObjects.length) {
                if (fieldObjects[k].kind < 100 && fieldObjects[k].state >= 2) {
                    ++n;
                }
                ++k;
            }
            snapshot[i] = (byte) n;
            int effectIndex = 0;
            ++i;
            while (effectIndex < fieldObjects.length) {
                if (fieldObjects[effectIndex].kind < 100 && fieldObjects[effectIndex].state >= 2) {
                    snapshot[i] = (byte) effectIndex;
                    ++i;
                }
                ++effectIndex;
            }
            store.setRecord(3, snapshot, 0, snapshot.length);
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
     * Restores the snapshot saveSnapshot wrote, reading the same offsets.
     */
    private void loadSnapshot() {
        int entry = 0;
        byte[] save = readSnapshot();
        for (int j = 0; j < 9; ++j) {
            stageConfig[j] = save[j + 1];
        }
        gameMode = save[10];
        // role must be set before loadGame, which uses it to find the hero block.
        player.role = save[11];
        player.faction = save[12];
        loadGame(true, false, false, true);
        loadWeaponInfo(player.weaponIndex, true);
        // Max values are derived from the reloaded stats before current hp and mp are applied:
        // vitality 30, bonusPhysical 5 and physicalPenalty 15 give maxHp 200.
        player.maxHp = (player.vitality + player.bonusPhysical - player.physicalPenalty) * 10;
        player.hp = readShort(save, 17);
        player.maxMp = (player.spirit + player.bonusStrength) * 5;
        player.mp = readShort(save, 19);
        // Level 3 needs 500 + 9*100 = 1400 exp.
        player.nextExp = 500 + player.level * player.level * 100;
        difficulty = save[36];
        loadAllImages();
        loadMap();
        loadEnemySprites(stageConfig[0], true);
        // These are restored after the loaders run, so the saved values are the last written.
        escort.posX = readShort(save, 21);
        escort.posY = readShort(save, 23);
        escort.hp = readShort(save, 25);
        escort.state = save[27];
        killCount = readInt(save, 28);
        battleTimer = readInt(save, 32);
        officersSpawned = save[37];
        bossKills = save[38];
        comboStep = save[39];
        cursorSlot = save[40];
        player.facing = save[41];
        player.distance = readShort(save, 42);
        taskMessageId = readInt(save, 44);
        sectionKills = killCount;
        attackCooldown = 0;
        attackTurn = 0;
        paused = false;
        defeatFreeze = false;
        listType = 0;
        comboCount = 0;
        messageTimer = 0;
        introPlayed = true;
        player.comboHits = 0;
        player.step = 0;
        loadedHeroType = -1;
        player.x = readShort(save, 13);
        player.y = readShort(save, 15);
        for (int i = 0; i < monsters.length; ++i) {
            if ((monsters[i]).state == 0) {
                continue;
            }
            // A monster absent from the saved list is switched off. A listed one has its base
            // lowered by the saved difference, so a stored 40 lowers base by 40.
            entry = 0;
            while (entry < save[48]) {
                if (save[entry * 3 + 49] == i) {
                    break;
                }
                ++entry;
            }
            if (entry == save[48]) {
                (monsters[i]).state = 0;
                continue;
            }
            (monsters[i]).hp -= readShort(save, entry * 3 + 50);
        }
        // The effect section starts right after the monster entries: 49 + 3 per monster.
        int effectBase = 49 + save[48] * 3;
        for (int j = 0; j < fieldObjects.length; ++j) {
            entry = 0;
            if (fieldObjects[j].state == 0) {
                continue;
            }
            while (entry < save[effectBase]) {
                if (save[entry + effectBase + 1] == j) {
                    break;
                }
                ++entry;
            }
            // An effect missing from the list is switched off and clears bit 7 of map tiles at its
            // position, at 16 pixels per tile. Kinds below 2 clear one tile: row 48, col 32 gives
            // tile index 3*mapCols + 2. Kinds 6 to 13 clear a 3-row by 4-column block, and other
            // kinds touch no tiles.
            if (entry == save[effectBase]) {
                fieldObjects[j].state = 0;
                if (fieldObjects[j].kind < 2) {
                    int k = fieldObjects[j].y / 16 * mapCols + fieldObjects[j].x / 16;
                    mapData[k] &= 127;
                    continue;
                }
                if (fieldObjects[j].kind < 6 || fieldObjects[j].kind > 13) {
                    continue;
                }
                int k = fieldObjects[j].y / 16;
                int l = fieldObjects[j].x / 16;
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

    /**
     * Record 3 of the "sammu" store holds the save, and the store is created if absent. On a store
     * error, progress is saved and a freshly built save is returned. The store is closed on every
     * path.
     */
    private byte[] readSnapshot() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("sammu", true);
            byte[] recordData = recordStore.getRecord(3);
            return recordData;
        } catch(RecordStoreException recordStoreexception) {
            recordStoreexception.printStackTrace();
            this.resetProgress();
            return buildSaveData();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch(RecordStoreException ex) { }
        }
    }

    /**
     * Record 3 is overwritten with 512 zero bytes.
     */
    private static void clearSnapshot() {
        RecordStore recordStore = null;

        byte[] save = new byte[512];
        try {
            recordStore = RecordStore.openRecordStore("sammu", true);
            for (int i = 0; i < 512; i++) {
                save[i] = 0x00;
            }
            // setRecord needs record 3 to exist already. Any store error is swallowed and leaves
            // the record as it was.
            recordStore.setRecord(3, save, 0, 512);
        } catch(RecordStoreException recordstoreexception) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch(RecordStoreException ex) { }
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
        this.drawButton(graphics, 0, 0, this.screenWidth, this.fontHeight + 4, false, 0, null, true, false, title);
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

    private void drawTextBox(Graphics graphics, int x, int y, int width, int height, int colour, String text) {
        // The wrapped text is cached and rebuilt only when the text changes. dialogText must be
        // non-null before the first call, because equals is called on it.
        if (!this.dialogText.equals(text)) {
            this.dialog = null;
            this.dialogText = text;
        }

        if (this.dialog == null) {
            // The box keeps 2 pixels at each side and 8 pixels above and below for the scroll
            // arrows.
            this.dialog = new Dialog(this.font, this.dialogText, width - 4, height - 16);
        }

        this.dialog.draw(graphics, colour, x + 2, y + 8, 17);
        if (!this.dialog.isAtTop()) {
            graphics.setColor(16511497);
            graphics.fillTriangle(x + width / 2, y, x + width / 2 - 3, y + 5, x + width / 2 + 3, y + 5);
        }

        if (!this.dialog.isAtBottom()) {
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
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, null, true, false, "? ? ? ?");
            } else {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, null, true, false, items[this.scrollOffset + row]);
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
            if (this.screenState != 5 || this.fromPauseMenu <= 0 || this.scrollOffset + row != 2 && this.scrollOffset + row != 3) {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, null, true, false, items[this.scrollOffset + row]);
            } else {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 0, null, false, false, items[this.scrollOffset + row]);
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

    private void drawEquipList(Graphics graphics, int x, int y, int width, int height, String[] items, String[] elementNames, int selected) {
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
            if (this.recordBuffer[this.scrollOffset + row] == 0) {
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, "", false, false, "? ? ? ?");
            } else {
                String suffix = "";
                // Weapon ids below 100 match on id % 20 and ids from 100 on match on id % 10. For
                // example, 43 marks entry 3 and 105 marks entry 5. The mark also needs the
                // player's class to equal the class being browsed.
                if ((this.player.weaponIndex < 100 && this.player.weaponIndex % 20 == this.scrollOffset + row || this.player.weaponIndex >= 100 && this.player.weaponIndex % 10 == this.scrollOffset + row) && this.player.weaponClass == this.listType) {
                    suffix = "(Already equipped)";
                }

                // An entry is drawn enabled only for the browsing class and only when its required
                // level is no higher than the player's level.
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, elementNames[this.scrollOffset + row], this.player.weaponClass == this.listType && this.drawDepth[this.scrollOffset + row] <= this.player.level, false, items[this.scrollOffset + row] + suffix);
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
                this.drawButton(graphics, 0, top + row * (rowHeight + 2), width, rowHeight, selected == row, 1, null, true, false, items[this.scrollOffset + row]);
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
        this.player.bonusPhysical = 0;
        this.player.bonusStrength = 0;
        this.player.bonusAttack = 0;
        this.player.bonusDefense = 0;
        this.player.item21Active = 0;
        this.player.item2Active = 0;
        this.player.statusChanceBonus = 0;
        this.player.item0Active = 0;
        this.player.item22Active = 0;
        this.player.item1Active = 0;
        this.player.item20Active = 0;
        this.player.item19Active = 0;
        if (this.player.boostCount > 0) {
            // The boost amount is set before the loop so that health items add on top of it rather
            // than replace it.
            this.player.statusChanceBonus = (byte)(this.player.boostLevel + 5);
        }

        // An empty slot (-1) matches none of the ids below, so the props after it still count.
        for(int slot = 0; slot < 5; ++slot) {
            if (this.player.equippedItems[slot] == 0) {
                this.player.item0Active = 1;
            } else if (this.player.equippedItems[slot] == 1) {
                this.player.item1Active = 1;
            } else if (this.player.equippedItems[slot] == 2) {
                this.player.item2Active = 1;
            } else if (this.player.equippedItems[slot] >= 3 && this.player.equippedItems[slot] <= 5) {
                this.player.statusChanceBonus += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 6 && this.player.equippedItems[slot] <= 8) {
                this.player.bonusPhysical += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 9 && this.player.equippedItems[slot] <= 11) {
                this.player.bonusStrength += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 12 && this.player.equippedItems[slot] <= 14) {
                this.player.bonusAttack += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] >= 15 && this.player.equippedItems[slot] <= 17) {
                this.player.bonusDefense += bonuses[this.player.equippedItems[slot]];
            } else if (this.player.equippedItems[slot] == 18) {
                // Item 18 adds 10 to each of the four stats directly and does not read the table.
                this.player.bonusPhysical += 10;
                this.player.bonusStrength += 10;
                this.player.bonusAttack += 10;
                this.player.bonusDefense += 10;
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
        // Only the first itemCount entries are searched.
        for(int i = 0; i < this.player.itemCount; ++i) {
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

        this.player.itemCount = count;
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

            this.logoStartMillis = System.currentTimeMillis();
        }

        try {
            this.bufferGraphics.setColor(16777215);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // If an image failed to load, the exception is caught and the screen stays blank white
            // until the timer moves on. Anchor 1 | 2 centers the image on both axes.
            this.bufferGraphics.drawImage(this.logoImages[this.logoIndex], this.centerX, this.centerY, 1 | 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // each logo stays three seconds, then the game moves on to state 0
        if (System.currentTimeMillis() - this.logoStartMillis > 3000L) {
            ++this.logoIndex;
            this.logoStartMillis = System.currentTimeMillis();
            if (this.logoIndex == 2) {
                this.animationStep = 0;
                this.screenState = STATE_TITLE;
            }
        }

    }

    final void drawHeroPurchaseMenu() {
        int rowHeight = this.fontHeight + 4;
        int width = this.screenWidth;
        // The list leaves rowHeight + 10 above and below it for the title and soft-key bars. For
        // example, a 208-pixel screen with fontHeight 12 gives height 156 and top 26.
        int height = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - height) / 2;
        this.drawFrame(this.bufferGraphics, "www.gamestudio.example", "Choice", null, "Return");
        this.drawList(this.bufferGraphics, 0, top, width, height, this.heroPurchaseItems, this.selectedIndex);
    }

    final void drawPurchaseMenu() {
        int rowHeight = this.fontHeight + 4;
        int width = this.screenWidth;
        int height = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - height) / 2;
        this.drawFrame(this.bufferGraphics, "Purchase money", "Choice", null, "Return");
        this.drawList(this.bufferGraphics, 0, top, width, height, this.goldPurchaseItems, this.selectedIndex);
    }

    private void initMainMenu() {
        this.fromPauseMenu = 0;
        this.listType = 1;
        this.selectedIndex = 0;
        this.paused = true;
        this.scrollOffset = 0;
        this.itemCount = (short)this.mainMenuItems.length;
        this.screenState = 1;
    }

    private void openHelpMenu() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.itemCount = 5;
        // The current state is stored so the help screen can return to it.
        this.previousState = this.screenState;
        this.screenState = 22;
        this.drawHelp();
    }

    private void openModeMenu() {
        this.screenState = 2;
        this.selectedIndex = 0;
        // animationStep starts at the screen width here, whereas leaving the logo sets it to 0.
        this.animationStep = this.screenWidth;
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
        if (this.heroGroup == 0) {
            this.player.role = this.animationStep;
        } else if (this.heroGroup == 1) {
            this.player.role = 5 + this.animationStep;
        } else if (this.heroGroup == 2) {
            this.player.role = 9 + this.animationStep;
        } else {
            this.player.role = 13 + this.animationStep;
        }

        this.player.faction = (byte)this.heroGroup;
        // The class is the first byte divided by 20, for example 45 gives class 2. Code 110 is
        // special-cased to class 6, because plain division would give 5.
        if (this.characterData[this.player.role][0] == 110) {
            this.listType = 6;
        } else {
            this.listType = (short)(this.characterData[this.player.role][0] / 20);
        }

    }

    private void openCharacterMenu() {
        this.selectedIndex = 0;
        this.heroGroup = 0;
        this.scrollOffset = 0;
        this.screenState = 3;
        // The character index and class are filled in before the load and redraw that follow.
        this.selectCharacterData();
        this.loadGame(true, false, false, true);
        this.loadPortrait();
        this.drawGeneralDetails();
    }

    private void openArticleMenu() {
        this.heroGroup = 0;
        this.itemCount = 3;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.screenState = 4;
        this.loadWeaponInfo(this.player.weaponIndex, true);
        this.drawArticleMenu();
    }

    private void openCampMenu() {
        this.heroGroup = 0;
        this.itemCount = 4;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.screenState = 5;
        this.animationStep = this.screenWidth;
        this.drawCampMenu();
    }

    private void openUpgradeMenu() {
        this.scrollOffset = 0;
        this.itemCount = 4;
        this.selectedIndex = 0;
        this.screenState = 101;
        this.drawUpgradeMenu();
    }

    private void drawUpgradeMenu() {
        int rowHeight = this.fontHeight + 4;
        int width = this.screenWidth;
        int height = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - height) / 2;
        this.drawFrame(this.bufferGraphics, "Skills upgrading", "Upgrade", null, "Return");
        this.drawButton(this.bufferGraphics, 0, top, width, rowHeight, false, 0, null, true, false, "Hold " + this.gold + "Gold");
        String[] lines = new String[4];
        byte line = 0;
        // Skill ids in character columns 6-9 count from 1, hence the -1. Character 13 takes skill
        // 19 for its first line regardless of its table entry.
        lines[line++] = gameTexts[this.player.role == 13 ? 19 : this.characterData[this.player.role][6] - 1] + " (" + this.player.upgradeLevels[0] + "Level)";
        lines[line++] = gameTexts[this.characterData[this.player.role][7] - 1] + " (" + this.player.upgradeLevels[1] + "Level)";
        lines[line++] = gameTexts[this.characterData[this.player.role][8] - 1] + " (" + this.player.upgradeLevels[2] + "Level)";
        lines[line++] = gameTexts[this.characterData[this.player.role][9] - 1] + " (" + this.player.upgradeLevels[3] + "Level)";
        // The list starts below the gold line and is shortened by one row slot. Its four lines
        // match itemCount 4 set by openUpgradeMenu.
        this.drawList(this.bufferGraphics, 0, top + rowHeight, width, height - (rowHeight + 2), lines, this.selectedIndex);
    }

    private void drawUpgradeScreen() {
        int rowHeight = this.fontHeight + 4;
        short width = this.screenWidth;
        // The shift binds after the addition, so this is twice (rowHeight + 10). With fontHeight
        // 12 and height 208: rowHeight 16, listHeight 156, top 26.
        int listHeight = this.screenHeight - (rowHeight + 10 << 1);
        int top = (this.screenHeight - listHeight) / 2;
        drawFrame(this.bufferGraphics, "People upgrade", "Upgrade", null, "Return");
        this.drawButton(this.bufferGraphics, 0, top, width, rowHeight, false, 0, null, true, false,
                new StringBuffer().append("Available Points: ").append(this.player.statPoints).toString());
        String[] stats = new String[4];
        if(this.player.bonusPhysical > 0) {
            stats[0] = new StringBuffer().append("Physical:：").append(this.player.vitality).append(" +").append(this.player.bonusPhysical).toString();
        } else {
            stats[0] = new StringBuffer().append("Physical:：").append(this.player.vitality).toString();
        }

        if(this.player.bonusStrength > 0) {
            stats[1] = new StringBuffer().append("Strength:").append(this.player.spirit).append(" +").append(this.player.bonusStrength).toString();
        } else {
            stats[1] = new StringBuffer().append("Strength:").append(this.player.spirit).toString();
        }

        if(this.player.bonusAttack > 0) {
            stats[2] = new StringBuffer().append("Attack:").append(this.player.attack).append(" +").append(this.player.bonusAttack).toString();
        } else {
            stats[2] = new StringBuffer().append("Attack:").append(this.player.attack).toString();
        }

        if(this.player.bonusDefense > 0) {
            stats[3] = new StringBuffer().append("Defense Force:：").append(this.player.baseDefense).append(" +").append(this.player.bonusDefense).toString();
        } else {
            stats[3] = new StringBuffer().append("Defense Force:：").append(this.player.baseDefense).toString();
        }

        // The stat list starts under the points row, and its height drops by that row plus a
        // 2-pixel gap.
        this.drawList(this.bufferGraphics, 0, top + rowHeight, width, listHeight - (rowHeight + 2), stats, this.selectedIndex);
    }

    private void openUpgradeScreen() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        // Four rows, one per stat drawn by drawUpgradeScreen.
        this.itemCount = 4;
        this.screenState = 100;
        drawUpgradeScreen();
    }

    private void openScreenHouseMenu() {
        this.itemCount = 3;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.screenState = 6;
        drawScreenHouseMenu();
    }

    private void openArsenal(boolean reset) {
        this.screenState = 7;
        if(reset) {
            // Rank values up to 100 map to lists 0 to 5 (100 / 20 = 5). Anything higher uses list
            // 6, which loadWeaponList reads from the ten-item block.
            if(this.characterData[this.player.role][0] <= 100) {
                this.listType = (short)(this.characterData[this.player.role][0] / 20);
            } else {
                this.listType = 6;
            }

            this.animationStep = 0;
            this.selectedIndex = 0;
        }

        loadWeaponList();
        loadGame(false, true, false, false);
        drawStrengthening();
    }

    private void openAllCases(boolean reset) {
        this.screenState = 9;
        if(reset) {
            this.selectedIndex = 0;
            this.animationStep = 0;
        }

        this.listType = 7;
        this.itemCount = 18;
        // The selection ends at 0 either way; reset only decides whether animationStep is cleared.
        this.selectedIndex = 0;
        this.scrollOffset = 0;

        for(int i = 0; i < this.itemCount; ++i) {
            this.drawIndex[i] = shopItems[i][0];
            this.drawDepth[i] = shopItems[i][1];
            this.drawTag[i] = shopItems[i][2];
            // With 18 tasks the second column group reaches index 37, inside the 50-entry array.
            this.drawTag[i + 20] = shopItems[i][3];
            System.out.println(new StringBuffer().append("m_dt[i + 20] == ").append(this.drawTag[i + 20]).toString());
        }
        drawAllCases();
    }

    private void openBattleSelect(boolean restore) {
        this.screenState = 11;
        if(restore) {
            // Restoring expects drawIndex[0] and drawIndex[1] to still hold the selection and
            // chapter saved before the list arrays were reused.
            this.selectedIndex = this.drawIndex[0];
            this.cursorSlot = this.drawIndex[1];
        } else {
            this.selectedIndex = 0;
            if(this.gameMode == 1) {
                this.cursorSlot = 1;
            } else {
                // loadStageDescriptions subtracts 1 from the chapter, so this must be at least 1.
                this.cursorSlot = this.player.chapter;
            }
        }

        loadStageDescriptions();
        if(this.gameMode == 1) {
            loadGame(false, false, true, false);
        }

        drawFightChoice();
    }

    private void startTraining() {
        this.gameMode = 3;
        this.battleTimer = 0;
        this.player.role = 13;
        this.player.state = 3;
        this.player.level = 1;
        this.player.weaponIndex = 21;
        this.player.weaponSprite = 14;
        this.player.maxHp = 200;
        this.player.hp = 200;
        this.player.maxMp = 200;
        this.player.mp = 0;
        // The buffer must already hold these two values at offsets 12 and 16.
        this.player.attack = readInt(this.recordBuffer, 12);
        this.player.baseDefense = readInt(this.recordBuffer, 16);
        this.player.comboHits = 0;
        this.player.upgradeLevels[0] = 1;
        this.player.upgradeLevels[1] = 1;
        this.player.upgradeLevels[2] = 1;
        this.player.upgradeLevels[3] = 1;
        this.listType = 0;
        this.comboCount = 0;
        this.messageTimer = 0;
        this.cursorSlot = 0;
        this.animationStep = 0;
        this.killCount = 0;
        this.gold = 0;
        this.dialogScript[0] = 0;
        // loadMap copies side into every building it creates, so it must be set first.
        this.difficulty = 1;
        this.stageConfig[0] = 14;
        this.stageConfig[1] = 0;
        this.stageConfig[5] = 0;
        this.stageConfig[6] = 0;
        this.stageConfig[7] = 0;
        // stageConfig[7] picks the map file and stageConfig[6] the tile set. They must be set
        // before loadMap. With gameMode 3 this loads "/mu0.dat" and "/t00.png".
        this.stageConfig[8] = 3;
        this.introPlayed = true;
        loadPortrait();
        loadAllImages();
        loadMap();
        loadEnemySprites(14, true);
        // loadMap sets facing from the start position; this overrides it for the opening scene.
        this.player.direction = 0;
        this.player.moveAngle = 0;
        this.screenState = 14;
        this.animationStep = 10;
        this.paused = false;
    }

    private void resetForBattle() {
        // Example: physical 20, bonus 3, injury 3 gives 200 hit points.
        this.player.maxHp = (this.player.vitality + this.player.bonusPhysical - this.player.physicalPenalty) * 10;
        this.player.hp = this.player.maxHp;
        // Example: strength 30 with bonus 10 gives 200 power.
        this.player.maxMp = (this.player.spirit + this.player.bonusStrength) * 5;
        this.player.mp = 0;
        // Grows with the square of the level: level 3 needs 1400.
        this.player.nextExp = 500 + this.player.level * this.player.level * 100;
        this.player.frame = 0;
        this.player.statusTimer = 0;
        this.player.comboHits = 0;
        this.player.burstFrame = 0;
        this.player.buffTimer = 0;
        this.sectionKills = 0;
        this.attackCooldown = 0;
        this.attackTurn = 0;
        this.battleTimer = 0;
        this.killCount = 0;
        this.paused = false;
        this.defeatFreeze = false;
        this.flashCounter = 0;
        this.listType = 0;
        this.comboCount = 0;
        this.messageTimer = 0;
        if(this.gameMode == 2) {
            this.difficulty = 1;
            this.introPlayed = true;
            this.endlessScore = 0;
            // Kingdom 0 and 1 lead with characters 5 and 9; any other kingdom uses 0.
            if(this.player.faction == 0) {
                this.stageConfig[0] = 5;
            } else if(this.player.faction == 1) {
                this.stageConfig[0] = 9;
            } else {
                this.stageConfig[0] = 0;
            }

            this.stageConfig[1] = 17;
            this.stageConfig[5] = 0;
            this.stageConfig[6] = 0;
            this.stageConfig[7] = 0;
            this.stageConfig[8] = 3;
            new StringBuffer().append("Section ").append(this.player.section).append("War").toString();
            // Character names start at offset 50 in strings. Slots 7 and 8 name the two sides'
            // leaders.
            this.unitNames[7] = gameTexts[this.stageConfig[0] + 50];
            this.unitNames[8] = gameTexts[this.stageConfig[1] + 50];
        } else {
            this.introPlayed = false;
        }

        this.screenState = 31;
        showLoadingScreen();
    }

    private void openMessageBox(int messageId, int nextState, boolean yesNo) {
        // Only messages 1 and 116 use dialog style 0.
        if(messageId != 1 && messageId != 116) {
            this.confirmChoice = 1;
        } else {
            this.confirmChoice = 0;
        }

        this.drawQueueCount = 0;
        this.messageLine = 0;
        this.dialogAction = (short)nextState;
        // Saved before state becomes 99, so the dialog can return to the screen that opened it.
        this.previousState = this.screenState;
        if(yesNo) {
            setDialogMessage(messageId, 0);
        } else {
            setDialogMessage(messageId, 1);
        }

        this.screenState = 99;
        drawDialog();
    }

    private void loadWeaponInfo(int index, boolean equip) {
        try {
            // Past the 120 weapons, 120 + id names a prop that only a battle drops (18-22) by its
            // effect line, gameTexts 140 + id.
            this.currentText = index < weaponNames.length ? weaponNames[index] : gameTexts[index + 20];
            if(equip) {
                this.player.weaponSprite = (byte)weaponStats[index][0];
                this.player.weaponPower = (byte)weaponStats[index][2];
                this.player.weaponStatus = (byte)weaponStats[index][3];
            }
        } catch (Exception ex) {
            ;
        }

    }

    private void loadWeaponList() {
        int i = 0;

        try {
            // For any other listType, itemCount keeps its previous value.
            if(this.listType < 5) {
                this.itemCount = 20;
            } else if(this.listType >= 5 && this.listType < 7) {
                this.itemCount = 10;
            }

            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.weaponListNames = new String[this.itemCount];
            this.weaponListElements = new String[this.itemCount];

            int itemIndex;
            for(i = 0; i < this.itemCount; ++i) {
                // Lists 5 and 6 read ten items from indexes 100 to 109 and 110 to 119. Lists below
                // 5 read twenty items each from 0 to 99 (list 3 starts at 60).
                if(this.listType >= 5 && this.listType < 7) {
                    itemIndex = 100 + (this.listType - 5) * 10 + i;
                } else {
                    itemIndex = this.itemCount * this.listType + i;
                }

                this.weaponListNames[i] = weaponNames[itemIndex];
                this.drawIndex[i] = weaponStats[itemIndex][0];
                this.drawDepth[i] = weaponStats[itemIndex][1];
                this.drawTag[i] = weaponStats[itemIndex][2];
                // The fourth column goes 20 slots higher in the same array. This keeps up to 39
                // inside the 50 entries.
                this.drawTag[i + 20] = weaponStats[itemIndex][3];
                this.weaponListElements[i] = this.weaponElementNames[weaponStats[itemIndex][3]];
            }
        } catch (Exception ex) {
            ;
        }

    }

    private void loadStageDescriptions() {
        short[] stageCounts = new short[]{2, 1, 2, 2, 2, 3, 2, 2, 1, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2};
        String[][] stageTitles = new String[][]{{"Huang Jinzei Rebellion", "Sishui off war", ""}, {"Hulao Pass battle", "", ""}, {"Back to the next battle", "Guan Riding Alone for Thousands of Miles", ""}, {"The new field of battle", "Fancheng war", ""}, {"Itabashi long war", "Battle of Red Cliff", ""}, {"Jingzhou put down fighting", "Chang\'an war", "Riboud Phantom War"}, {"Three united front [Wei]", "Three united front [Wu]", ""}, {"Huang Jinzei Rebellion", "Sishui off war", ""}, {"Hulao Pass battle", "", ""}, {"Battle of Xia Pi", "Guandu war", ""}, {"Battle of Red Cliff", "", ""}, {"Battle of Tong", "Zuo Ci crusade against war", ""}, {"Battle of Hefei", "Riboud Phantom War", ""}, {"Three united front [Shu]", "Three united front [Wu]", ""}, {"Huang Jinzei Rebellion", "Sishui off war", ""}, {"Hulao Pass battle", "", ""}, {"Koto restitution battle", "Battle above the valley", ""}, {"Battle of Red Cliff", "Battle of mouth", ""}, {"Battle of the Yugoslav Army", "Battle of Hefei", ""}, {"Hubei war", "Riboud Phantom War", ""}, {"Three united front [Shu]", "Three united front [Wei]", ""}};

        try {
            // Seven chapters per kingdom
            this.listType = stageCounts[this.player.faction * 7 + this.cursorSlot - 1];
            this.stageNames = new String[this.listType];

            for(int i = 0; i < this.listType; ++i) {
                // lines must already have at least listType entries. If it is shorter, the
                // exception skips the itemCount and selection reset below.
                this.messageLines[i] = stageTitles[this.player.faction * 7 + this.cursorSlot - 1][i];
                this.stageNames[i] = stageTitles[this.player.faction * 7 + this.cursorSlot - 1][i];
            }

            this.itemCount = this.listType;
            this.scrollOffset = 0;
            this.selectedIndex = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void setDialogMessage(int messageId, int mode) {
        this.dialogMessageId = (short)messageId;
        this.dialogType = (short)mode;
        // Clearing the dialog forces it to be rebuilt from the new text. Message text sits 20
        // entries into strings.
        this.dialog = null;
        this.dialogText = gameTexts[messageId + 20];
    }

    private void loadMessageText(int messageIndex, int speaker) {
        try {
            // Speaker 200 is a task message: fixed title and no portrait.
            if(speaker == 200) {
                this.currentText = "[Task]";
            } else {
                this.currentText = new StringBuffer().append("[").append(gameTexts[speaker + 50]).append("]").toString();
            }

            this.dialogMessageId = 0;
            this.messageTextX = (short)(this.font.stringWidth(this.currentText) + 1);
            this.message = this.dialogLines[messageIndex];
            int length = this.dialogLines[messageIndex].length();
            this.messageChars = new char[length];

            for(int i = 0; i < this.messageChars.length; ++i) {
                this.messageChars[i] = this.message.charAt(i);
                // Every character gets a marker of 10 and the text ends with 0. The buffer must be
                // at least one byte longer than the message.
                this.recordBuffer[i] = 10;
            }

            // Display time is length plus 10 frames, plus 20 more for tasks: 30 characters last 40
            // frames, or 60 for a task.
            this.messageTimer = (short)(length + 10);
            if(speaker == 200) {
                this.messageTimer += 20;
            }

            this.recordBuffer[length] = 0;
            if(speaker == 200) {
                this.portraitImage = null;
            } else if(speaker > 16) {
                // Speakers above 16 share the three generic portraits
                int face = 17 + (speaker - 17) % 3;
                this.portraitImage = Image.createImage(new StringBuffer().append("/h").append(face).append(".png").toString());
            } else {
                this.portraitImage = Image.createImage(new StringBuffer().append("/h").append(speaker).append(".png").toString());
            }

            this.messageLine = 0;
            this.selectedIndex = 0;
            // One empty line per character is an upper bound for the wrapped text.
            this.messageLines = new String[this.message.length()];

            for(int i = 0; i < this.messageLines.length; ++i) {
                this.messageLines[i] = "";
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
                stage = kingdomStages[this.player.faction];
            }

            InputStream in;
            (in = this.getClass().getResourceAsStream("/sm.dat")).skip(8548 + stage * 26);
            in.read(this.recordBuffer, 0, 26);

            for(int i = 0; i < 13; ++i) {
                this.dialogScript[i] = readShort(this.recordBuffer, i << 1);
            }

            in.close();
            if(stage != 30) {
                // The goal is the second value of the last pair: with dialogScript[0] = 3 it is
                // dialogScript[5]. dialogScript[0] must be 1 to 6 to stay inside the 13 shorts; 0 throws
                // and is only printed.
                this.taskMessageId = this.dialogScript[2 * this.dialogScript[0] - 1];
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
                path = new StringBuffer().append("/mu").append(this.stageConfig[7]).append(".dat").toString();
            } else {
                path = new StringBuffer().append("/m").append(this.stageConfig[7]).append(".dat").toString();
            }

            InputStream in;
            (in = this.getClass().getResourceAsStream(path)).read(data, 0, 4);
            this.mapCols = readShort(data, 0);
            this.mapRows = readShort(data, 2);
            // Tiles are 16 pixels square.
            this.mapWidth = (short)(this.mapCols << 4);
            this.mapHeight = (short)(this.mapRows << 4);
            this.mapData = new byte[this.mapCols * this.mapRows];
            in.read(this.mapData, 0, this.mapCols * this.mapRows);
            in.read(data, 0, 2);
            short objectCount = readShort(data, 0);
            this.overlayTiles = new Effect[objectCount];

            for(int i = 0; i < objectCount; ++i) {
                in.read(data, 0, 3);
                this.overlayTiles[i] = new Effect();
                short cell = readShort(data, 0);
                // The division binds before the shift. Cell 130 on a 40-column map is row 3,
                // column 10, which gives y 48 and x 160.
                this.overlayTiles[i].y = (short)(cell / this.mapCols << 4);
                this.overlayTiles[i].x = (short)(cell % this.mapCols << 4);
                this.overlayTiles[i].kind = data[2];
            }

            for(int i = 0; i < this.monsters.length; ++i) {
                this.monsters[i].homeX = 0;
                this.monsters[i].homeY = 0;
                this.monsters[i].destX = 0;
                this.monsters[i].destY = 0;
                this.monsters[i].frame = 0;
                this.monsters[i].state = 0;
                this.monsters[i].timer = 0;
                this.monsters[i].eventFlag = 0;
                this.monsters[i].direction = 0;
                this.monsters[i].lastActionFrame = 0;
                this.monsters[i].type = 0;
                this.monsters[i].hp = 0;
                this.monsters[i].maxHp = 0;
                this.monsters[i].goalX = 0;
                this.monsters[i].goalY = 0;
                this.monsters[i].damageTimer = 0;
                this.monsters[i].jumpHeight = 0;
                this.monsters[i].attackCount = 0;
            }

            for(int i = 0; i < this.projectiles.length; ++i) {
                this.projectiles[i].homeX = 0;
                this.projectiles[i].homeY = 0;
                this.projectiles[i].destX = 0;
                this.projectiles[i].destY = 0;
                this.projectiles[i].frame = 0;
                this.projectiles[i].state = 0;
                this.projectiles[i].timer = 0;
                this.projectiles[i].eventFlag = 0;
                this.projectiles[i].direction = 0;
                this.projectiles[i].lastActionFrame = 0;
                this.projectiles[i].type = 0;
                this.projectiles[i].hp = 0;
                this.projectiles[i].maxHp = 0;
                this.projectiles[i].damageTimer = 0;
                this.projectiles[i].attackCount = 0;
            }

            in.read(data, 0, 2);
            short buildingCount = readShort(data, 0);
            // Ten spare slots stay in state 0 for effects created during play.
            this.fieldObjects = new Effect[buildingCount + 10];

            for(int i = 0; i < this.fieldObjects.length; ++i) {
                this.fieldObjects[i] = new Effect();
                this.fieldObjects[i].state = 0;
            }

            short unitCount = 0;

            for(int i = 0; i < buildingCount; ++i) {
                in.read(data, 0, 6);
                this.fieldObjects[i].kind = (byte)readShort(data, 0);
                this.fieldObjects[i].x = readShort(data, 2);
                this.fieldObjects[i].y = readShort(data, 4);
                this.fieldObjects[i].state = 3;
                this.fieldObjects[i].value = this.difficulty;
                // Mark the tiles covered by the object as blocked
                if(this.fieldObjects[i].kind < 2) {
                    int cell = this.fieldObjects[i].y / 16 * this.mapCols + this.fieldObjects[i].x / 16;
                    this.mapData[cell] |= 0x80;
                } else if(this.fieldObjects[i].kind >= 6 && this.fieldObjects[i].kind <= 13) {
                    int startRow = this.fieldObjects[i].y / 16;
                    int startCol = this.fieldObjects[i].x / 16;
                    // Large buildings block 3 rows by 4 columns of tiles, 64 by 48 pixels, from
                    // their top-left tile.
                    for(int row = startRow; row < startRow + 3; ++row) {
                        for(int col = startCol; col < startCol + 4; ++col) {
                            this.mapData[row * this.mapCols + col] |= 0x80;
                        }
                    }
                }

                // Kinds 6 and 10 to 13 spawn a kind-5 unit beside the building. Its index into
                // fieldObjects is kept in attackCount.
                if(this.fieldObjects[i].kind == 6 || this.fieldObjects[i].kind >= 10 && this.fieldObjects[i].kind <= 13) {
                    this.monsters[unitCount].state = 2;
                    this.monsters[unitCount].type = 5;
                    this.monsters[unitCount].posX = (short)(this.fieldObjects[i].x + 32);
                    if(this.fieldObjects[i].kind == 6) {
                        this.monsters[unitCount].posY = (short)(this.fieldObjects[i].y + 24);
                    } else if(this.fieldObjects[i].kind != 10 && this.fieldObjects[i].kind != 12) {
                        this.monsters[unitCount].posY = (short)(this.fieldObjects[i].y + 80);
                    } else {
                        this.monsters[unitCount].posY = (short)(this.fieldObjects[i].y - 32);
                    }

                    // initEnemy runs after kind and position are set, and takes the position as home.
                    this.initEnemy(unitCount);
                    this.monsters[unitCount].attackCount = (byte)i;
                    this.monsters[unitCount].damage = this.monsters[unitCount].type;
                    // Building units and placed units share one counter, so monsters must hold
                    // both together.
                    ++unitCount;
                }
            }

            in.read(data, 0, 2);
            short spawnCount = readShort(data, 0);
            this.escort.state = 0;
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
                        this.escort.type = 9;
                        this.escortImages[0] = Image.createImage("/wagon.png");
                        this.escortImages[1] = null;
                        this.escort.state = 3;
                        this.escort.hp = 500;
                        this.escort.maxHp = 500;
                    } else if(code == 401) {
                        this.escort.type = 10;
                        this.escortImages[0] = Image.createImage("/hmove8.png");
                        this.escortImages[1] = Image.createImage("/hdown8.png");
                        // Only maps 3, 14 and 19 set a destination for this escort. On other maps
                        // the previous values stay.
                        if(this.stageConfig[7] == 3) {
                            this.escort.id = 32;
                            this.escort.goalX = 752;
                            this.escort.goalY = 112;
                        } else if(this.stageConfig[7] == 14) {
                            this.escort.id = 8;
                            this.escort.goalX = 80;
                            this.escort.goalY = 1408;
                        } else if(this.stageConfig[7] == 19) {
                            this.escort.id = 12;
                            this.escort.goalX = 238;
                            this.escort.goalY = 998;
                        }

                        this.escort.state = 2;
                        this.escort.hp = 300;
                        this.escort.maxHp = 300;
                    }

                    this.escort.homeX = readShort(data, 2);
                    this.escort.homeY = readShort(data, 4);
                    this.escort.posX = this.escort.homeX;
                    this.escort.posY = this.escort.homeY;
                    this.escort.attackCount = 0;
                    this.escort.direction = 0;
                } else {
                    this.monsters[unitCount].state = 2;
                    if(code >= 200 && code < 300) {
                        this.monsters[unitCount].type = 8;
                        this.monsters[unitCount].id = (byte)(code - 200);
                        // On map 13 every named character shows the same name.
                        if(this.stageConfig[7] == 13) {
                            this.unitNames[nameSlot] = gameTexts[83];
                        } else {
                            this.unitNames[nameSlot] = gameTexts[50 + this.monsters[unitCount].id];
                        }

                        // Named units use slots 8 and up in unitNames. Kinds below 7 use their
                        // kind as the name index.
                        this.monsters[unitCount].damage = nameSlot;
                        ++nameSlot;
                        // The character matching stageConfig[0] becomes the leader that other
                        // code tracks.
                        if(this.monsters[unitCount].id == this.stageConfig[0]) {
                            this.leaderIndex = unitCount;
                        }
                    } else if(code == 100) {
                        this.monsters[unitCount].type = 7;
                        // Allies take their characters from stageConfig[1], [2] and on, in file
                        // order.
                        this.monsters[unitCount].id = this.stageConfig[allyIndex];
                        this.unitNames[nameSlot] = gameTexts[50 + this.monsters[unitCount].id];
                        this.monsters[unitCount].damage = nameSlot;
                        ++nameSlot;
                        ++allyIndex;
                    } else if(code == 101) {
                        this.monsters[unitCount].type = 4;
                    } else if(code == 102) {
                        this.monsters[unitCount].type = 2;
                    } else if(code == 103) {
                        this.monsters[unitCount].type = 6;
                    } else {
                        this.monsters[unitCount].type = 3;
                    }

                    this.monsters[unitCount].posX = readShort(data, 2);
                    this.monsters[unitCount].posY = readShort(data, 4);
                    this.initEnemy(unitCount);
                    this.monsters[unitCount].jumpHeight = 0;
                    if(this.monsters[unitCount].type < 7) {
                        this.monsters[unitCount].damage = this.monsters[unitCount].type;
                    }

                    ++unitCount;
                }
            }

            // Starting in the top half faces 3 (270 degrees), otherwise 1 (90 degrees).
            if(this.player.y < this.mapHeight / 2) {
                this.player.direction = 3;
            } else {
                this.player.direction = 1;
            }

            this.player.moveAngle = this.player.direction * 90;
            this.player.state = 3;
            this.player.stateTimer = 0;
            this.player.buffTimer = 0;
            this.player.frame = 0;
            in.close();
            this.officersSpawned = 0;
            this.bossKills = 0;
            this.stageCleared = false;
            this.strongestIndex = -1;
            this.loadTileImages();

            if(this.stageConfig[7] == 7) {
                this.unitNames[7] = gameTexts[50 + this.stageConfig[0]];

                // Map 7 names the leader in slot 7 and four allies in slots 8 to 11.
                for(int i = 0; i < 4; ++i) {
                    this.unitNames[i + 8] = gameTexts[50 + this.stageConfig[i + 1]];
                }
            }

            // Maps 0, 23 and 24 use ground type 7; all others use 8.
            if(this.stageConfig[7] == 0 || this.stageConfig[7] == 23 || this.stageConfig[7] == 24) {
                this.comboStep = 7;
                return;
            }

            this.comboStep = 8;
            return;
        } catch (Exception ex) {
            // Any failure returns silently and leaves the map partly loaded.
            return;
        }

    }

    // The tile sheets of the stage's tile set, for loadMap and reloadStage.
    private void loadTileImages() throws IOException {
        // Cleared first so a failed image load does not leave the previous map's tiles in
        // place.
        this.tileOverlayImage = null;
        this.keyIconImage = null;
        this.tileImage = Image.createImage(new StringBuffer().append("/t").append(this.stageConfig[6]).append("0.png").toString());
        this.tileOverlayImage = Image.createImage(new StringBuffer().append("/t").append(this.stageConfig[6]).append("1.png").toString());
        // The shared tile sheet exists only in modes 2 and up and stays null otherwise.
        if(this.gameMode >= 2) {
            this.keyIconImage = Image.createImage("/t.png");
        }
    }

    // Loads the battle images that the map does not: the common sprite sheets 0-56 and the hero's
    // part sheets 57-60.
    private void loadAllImages() {
        try {
            for (int i = 0; i < 57; i++) {
                spriteImages[i] = Image.createImage(new StringBuffer().append("/s").append(i).append(".png").toString());
            }
            loadPartSheets(player.role, 57);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // The four part sheets of character id, into spriteImages from slot on.
    private void loadPartSheets(int id, int slot) throws IOException {
        for (int k = 0; k < 4; k++) {
            spriteImages[slot + k] = Image.createImage(new StringBuffer().append("/u").append(id).append("_").append(k).append(".png").toString());
        }
    }

    // Loads the part sheets of character id (17 is the common general) into spriteImages 61-64.
    // A general who appears during the battle is remembered in loadedHeroType so that the camp
    // can bring his sheets back.
    private void loadEnemySprites(int id, boolean atLoad) {
        if (!atLoad) {
            loadedHeroType = (short) id;
        }
        try {
            loadPartSheets(id, 61);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Releases the images only the battle uses. reloadStage brings them back. A frame of the
    // stage end in progress (updateResultScreen holds the same lock) is let finish first.
    private synchronized void freeStageImages() {
        for (int i = 0; i < 61; i++) {
            spriteImages[i] = null;
        }
        tileImage = null;
        tileOverlayImage = null;
        keyIconImage = null;
        escortImages[0] = null;
        escortImages[1] = null;
    }

    // Releases the units' part sheets. loadEnemySprites brings them back.
    private void freeEnemySprites() {
        for (int i = 61; i < 65; i++) {
            spriteImages[i] = null;
        }
    }

    // Brings back what freeStageImages and freeEnemySprites released, for a battle left for the camp,
    // without reading the map again.
    private void reloadStage() {
        loadAllImages();
        try {
            loadTileImages();
            if (escort.type == 9) {
                escortImages[0] = Image.createImage("/wagon.png");
            } else if (escort.type == 10) {
                escortImages[0] = Image.createImage("/hmove8.png");
                escortImages[1] = Image.createImage("/hdown8.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadEnemySprites(stageConfig[0], true);
    }

    // Unlimited mode, next section: the stage record is already rebuilt, so the player is
    // refilled and the section's map is loaded as state 31 loads a stage.
    private void prepareSection() {
        player.hp = player.maxHp;
        player.mp = 0;
        attackCooldown = 0;
        attackTurn = 0;
        paused = false;
        defeatFreeze = false;
        flashCounter = 0;
        listType = 0;
        comboCount = 0;
        messageTimer = 0;
        loadAllImages();
        loadMap();
        loadEnemySprites(stageConfig[0], true);
    }

	private void updateEventScene() {
		int worldX = cameraX + centerX;
		int worldY = cameraY + centerY;
		// Pans toward (focusX, focusY) 20 pixels per frame while the view centre is more than 20
		// away and inside the 20-pixel margins. Otherwise it snaps so that point sits at (centerX,
		// centerY) on screen.
		if (approxDistance(worldX, worldY, focusX, focusY) > 20
				&& cameraX > 20 && viewRight < mapWidth - 20 && cameraY > 20
				&& viewBottom < mapHeight - 20) {
			short trajectory = angleBetween(worldX, worldY, focusX, focusY);
			cameraX += offsetX(trajectory, 20);
			cameraY += offsetY(trajectory, 20);
		} else {
			cameraX = (short) (focusX - centerX);
			cameraY = (short) (focusY - centerY);
			if (cutsceneKind == 1) {
				// State 3 is changed to 2 only once, which starts a 15-frame countdown. The
				// effect's tiles are cleared when it runs out.
				if (fieldObjects[leaderIndex].state == 3) {
					fieldObjects[leaderIndex].state = 2;
					attackCooldown = 15;
				}
				attackCooldown--;
				if (attackCooldown <= 0) {
					fieldObjects[leaderIndex].state = 0;
					int startCol = fieldObjects[leaderIndex].x / 16;
					int startRow = fieldObjects[leaderIndex].y / 16;
					// clear the top flag bit of the 4x3 tile block under the effect
					for (int row = startRow; row < startRow + 3; row++) {
						for (int col = startCol; col < startCol + 4; col++) {
							mapData[row * mapCols + col] &= 0x7F;
						}
					}
					screenState = STATE_BATTLE;
				}
			} else if (cutsceneKind == 3) {
				if (messageTimer < 5) {
					// dialogScript[0] holds the number of entries. Entry n is the pair [2n+1],
					// [2n+2], so step 2 reads [5] and [6]. A new entry is shown only while
					// messageTimer is below 5.
					if (animationStep == dialogScript[0]) {
						// Once every entry is shown, the monster steps with action 2 until its
						// counter reaches zero. It then goes back to its home position.
						if (stageConfig[7] == 0 && monsters[leaderIndex].statusType == 0) {
							monsters[leaderIndex].state = 2;
							monsters[leaderIndex].timer--;
							if (monsters[leaderIndex].timer == 0) {
								monsters[leaderIndex].posX = monsters[leaderIndex].homeX;
								monsters[leaderIndex].posY = monsters[leaderIndex].homeY;
								screenState = STATE_BATTLE;
							}
						} else {
							screenState = STATE_BATTLE;
						}

						// Returns early so the scene is not rendered a second time below.
						renderScene();
						return;
					}
					// A text id of 0 means 40 + player.role. An index of 199 means player.role.
					int textId = dialogScript[(animationStep << 1) + 1] == 0 ? 40 + player.role
							: dialogScript[(animationStep << 1) + 1];
					int textIndex = dialogScript[(animationStep << 1) + 2] == 199 ? player.role
							: dialogScript[(animationStep << 1) + 2];
					loadMessageText(textId, textIndex);
					animationStep++;
				}
			} else if (cutsceneKind == 4) {
				int idx = 0;
				while (idx < monsters.length && monsters[idx].type != 8) {
					idx++;
				}
				// This message fires once, on the first frame of the 39-frame rise. The monster
				// climbs 3 pixels per frame and cycles frames 0-3.
				if (monsters[idx].timer == 39) {
					loadMessageText(51, 16);
				}
				if (monsters[idx].timer > 0) {
					monsters[idx].state = 4;
					monsters[idx].posY -= 3;
					monsters[idx].frame++;
					if (monsters[idx].frame > 3) {
						monsters[idx].frame = 0;
					}
				}
				monsters[idx].timer--;
				if (monsters[idx].timer == 0) {
					monsters[idx].state = 0;

					screenState = STATE_BATTLE;

				}
			}

		}
		renderScene();
	}

	private void updateTraining() {
		short prevCameraX;
		short prevCameraY;

		// A script is loaded only when none is pending: dialogScript[0] is 0 and animationStep is
		// still 0. Slots 0, 6, 11 and 14 load scripts 50 to 53.
		if (cursorSlot == 0 && animationStep == 0 && dialogScript[0] == 0) {
			loadStageData(50);
		} else if (cursorSlot == 6 && animationStep == 0 && dialogScript[0] == 0) {
			loadStageData(51);
		} else if (cursorSlot == 11 && animationStep == 0 && dialogScript[0] == 0) {
			loadStageData(52);
		} else if (cursorSlot == 14 && animationStep == 0 && dialogScript[0] == 0) {
			loadStageData(53);
		}
		// No messages are shown during the first 5 frames. When the script ends, the slot advances
		// and savedClipWidth blocks input for 4 frames.
		if (messageTimer < 5 && battleTimer > 4 && dialogScript[0] > 0) {
			if (animationStep > 0 && animationStep == dialogScript[0]) {
				cursorSlot++;
				savedClipWidth = 4;
				dialogScript[0] = 0;
				if (cursorSlot == 12) {
					player.mp = player.maxMp;
				} else if (cursorSlot == 15) {
				}
			} else {
				loadMessageText(dialogScript[(animationStep << 1) + 1],
						dialogScript[(animationStep << 1) + 2]);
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
			updateAttackCombo();
			player.x = prevCameraX;
			player.y = prevCameraY;
			// Mirrors the step timer so the combo icons below stay lit while a chain is in
			// progress.
			attackCooldown = (short) player.stateTimer;
			break;

		case 9:
			updateSkill();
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
				player.stateTimer = player.mp / 10 + 1;
			}
			break;

		case 11:
			moveHero(3);
			player.frame++;
			if (player.frame > 3) {
				player.frame = 0;
			}
			player.mp -= 10;
			if (player.mp < 0) {
				player.mp = 0;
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
						dialogScript[0] = 0;
					}
				} else if (cursorSlot >= 7 && cursorSlot <= 10
						&& player.state == 9) {
					cursorSlot++;
					if (cursorSlot == 11) {
						animationStep = 0;
						dialogScript[0] = 0;
					}
				} else if (cursorSlot == 13) {
					cursorSlot = 14;
					animationStep = 0;
					dialogScript[0] = 0;
				}

				player.state = 3;
				player.frame = 0;
				player.step = 0;
				player.comboHits = 0;
				listType = 0;
				attackCooldown = 0;
			}

		}

		// Knockback moves enemy 0 by 10 pixels per frame along its heading until its counter runs
		// out.
		if (projectiles[0].state == 4) {
			projectiles[0].posX += offsetX(projectiles[0].angle, 10);
			projectiles[0].posY += offsetY(projectiles[0].angle, 10);
			projectiles[0].timer--;
			if (projectiles[0].timer <= 0) {
				projectiles[0].state = 0;
			}
		}
		cameraX = (short) (player.x - centerX);
		cameraY = (short) (player.y - centerY - 20);
		if (cursorSlot != 15) {
			renderScene();
		}

		if ((cursorSlot >= 1 && cursorSlot <= 5)
				|| (cursorSlot >= 7 && cursorSlot <= 10) || (cursorSlot == 12)) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect((screenWidth - 80) / 2, 0,
					80, fontHeight + 4);
			bufferGraphics.setColor(255, 219, 0);
			bufferGraphics.drawRect((screenWidth - 80) / 2, 1,
					79, fontHeight + 4 - 1);
		}
		if (cursorSlot >= 1 && cursorSlot <= 5) {
			bufferGraphics.setColor(255, 255, 255);
			bufferGraphics.drawString("Basic skills" + cursorSlot, centerX, 2,
					17);
			// Icons are 15 pixels wide and the row is centred. With 3 icons it starts at
			// (screenWidth - 45) / 2. The lit icon is taken from x = 45 + comboStep * 15.
			short xpos = (short) ((screenWidth - cursorSlot * (15)) / 2);
			for (short i = 0; i < cursorSlot; i++) {
				drawClipped(bufferGraphics, xpos + i * (15), fontHeight
						+ 4 + 2, keyIconImage, 0, 0,
						15, 18);
			}
			if (attackCooldown > 0) {
				for (short i = 0; i < listType - 1; i++) {
					drawClipped(bufferGraphics, xpos + i * (15),
							fontHeight + 4 + 2, keyIconImage,
							3 * 15, 0, 15,
							18);
				}
				drawClipped(bufferGraphics, xpos + (listType - 1)
						* (15), fontHeight + 4 + 2,
						keyIconImage,
						3 * 15 + comboStep * 15,
						0, 15, 18);
			}

		} else if (cursorSlot >= 7 && cursorSlot <= 10) {
			bufferGraphics.setColor(255, 255, 255);
			bufferGraphics.drawString("Combo" + (cursorSlot - 6), centerX,
					2, 17);
			// The combo row has one more icon than the combo number: the finisher icon at x = 30.
			short xpos = (short) ((screenWidth - (cursorSlot - 5) * (15)) / 2);
			for (short i = 0; i < cursorSlot - 6; i++) {
				drawClipped(bufferGraphics, xpos + i * (15), fontHeight
						+ 4 + 2, keyIconImage, 0, 0,
						15, 18);
			}
			drawClipped(bufferGraphics, xpos + (cursorSlot - 6) * (15),
					fontHeight + 4 + 2, keyIconImage,
					2 * 15, 0, 15,
					18);
			if (attackCooldown > 0) {
				for (short i = 0; i < listType - 1; i++) {
					drawClipped(bufferGraphics, xpos + i * (15),
							fontHeight + 4 + 2, keyIconImage,
							3 * 15, 0, 15,
							18);
				}
				drawClipped(bufferGraphics, xpos + (listType - 1)
						* (15), fontHeight + 4 + 2,
						keyIconImage,
						3 * 15 + comboStep * 15,
						0, 15, 18);
			}
		} else if (cursorSlot == 12) {
			bufferGraphics.setColor(255, 255, 255);
			bufferGraphics.drawString("Nirvana", centerX, 2, 17);
			drawClipped(bufferGraphics, centerX - 8, fontHeight + 4 + 2,
					keyIconImage, 15, 0, 15,
					18);
			if (attackCooldown > 0) {
				drawClipped(bufferGraphics, centerX - 8, fontHeight + 4 + 2,
						keyIconImage, 45 + comboStep * 15,
						0, 15, 18);
			}
		} else if (cursorSlot == 15) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth,
					screenHeight);
			// Uses <= so the last partial 10-pixel strip still covers the right edge.
			for (short i = 0; i <= screenWidth / 10; i++) {
				drawClipped(bufferGraphics, i * 10,
						centerY - 24, barImage,
						0, 0, 10, 24);
			}
			drawIcon(bufferGraphics, 0, centerX - 35,
					centerY - 21);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, centerY,
					screenWidth, fontHeight + 4);
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.drawString("OK", centerX, centerY + 2,
					17);

		}
		battleTimer++;
		if (savedClipWidth > 0) {
			savedClipWidth--;
		}
		if (attackCooldown > 0) {
			attackCooldown--;
			// When the cooldown expires, the combo display is cleared.
			if (attackCooldown == 0) {
				comboStep = (byte) (listType = 0);
			}
		}
	}

	private void updateAttackCombo() {
		// A count above 5 means the five basic steps are followed by a finisher. Steps advance
		// only while stateTimer is 2 or 3, which is the chaining window.
		if (player.comboHits > 5) {
			if ((player.stateTimer == 2 || player.stateTimer == 3)
					&& player.step == player.comboHits - 5) {
				player.state = 9;
				player.frame = 0;
				// The tile value at column step + 5 of the role's row sets the length of state 9.
				// Values 11-14 grow by 5 frames for each level in upgradeLevels[step - 1].
				if (characterData[player.role][player.step + 5] >= 1
						&& characterData[player.role][player.step + 5] <= 5) {
					player.stateTimer = 12;
					return;
				}
				if (characterData[player.role][player.step + 5] >= 6
						&& characterData[player.role][player.step + 5] <= 10) {
					player.stateTimer = 8;
					return;
				}
				if (characterData[player.role][player.step + 5] >= 11
						&& characterData[player.role][player.step + 5] <= 14) {
					player.stateTimer = 10 + player.upgradeLevels[player.step - 1]
							* 5;
					return;
				}
				if (characterData[player.role][player.step + 5] == 15) {
					player.stateTimer = 8;
					return;
				}
				player.stateTimer = 13 - player.upgradeLevels[3];
				return;
			}
			if ((player.stateTimer == 2 || player.stateTimer == 3)
					&& player.step < player.comboHits - 5) {
				player.stateTimer = 6;
				player.step++;
			}
		} else if ((player.stateTimer == 2 || player.stateTimer == 3) && player.step < player.comboHits) {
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
		int stepDistance = 0;
		if (player.step == 4 && player.stateTimer > 4 || player.step == 5 && player.stateTimer > 2) {
			stepDistance = 3;
		} else if (player.stateTimer == 6) {
			stepDistance = 1;
		} else if (player.stateTimer == 5) {
			stepDistance = 2;
		}
		moveHero(stepDistance);
	}

	private void updateSkill() {
		int stepDistance = 0;

		// Uses the same tile value that set the length in updateAttackCombo. Values outside the branches
		// below leave the frame unchanged and do not move the hero.
		if (characterData[player.role][player.step + 5] >= 1
				&& characterData[player.role][player.step + 5] <= 5) {
			if (player.stateTimer > 10) {
				player.frame = 0;
			} else {
				player.frame++;
				if (player.frame > 4) {
					player.frame = 4;
				}
			}
			stepDistance = 0;
			// Ends this move early: the shared decrement drops the timer to 0 or below on the same
			// frame.
			if (player.stateTimer < 5) {
				player.stateTimer = 0;
			}
		} else if (characterData[player.role][player.step + 5] >= 6
				&& characterData[player.role][player.step + 5] <= 10) {
			if (player.stateTimer > 5) {
				if (player.frame == 0) {
					player.frame = 1;
				} else {
					player.frame = 0;
				}
				stepDistance = 0;
			} else if (player.stateTimer == 5) {
				player.frame = 2;
				stepDistance = 3;
				if (characterData[player.role][player.step + 5] == 6) {
					spawnProjectile(3, player.x, player.y,
							player.direction, 1, player.upgradeLevels[1], player.level);
				} else if (characterData[player.role][player.step + 5] == 7) {
					spawnProjectile(12, player.x, player.y,
							player.direction, 1, player.upgradeLevels[1], player.level);
				} else if (characterData[player.role][player.step + 5] == 8) {
					spawnProjectile(13, player.x, player.y,
							player.direction, 1, player.upgradeLevels[1], player.level);
				} else if (characterData[player.role][player.step + 5] == 9) {
					spawnProjectile(4, player.x, player.y,
							player.direction, 1, player.upgradeLevels[1], player.level);
				} else {
					spawnProjectile(5, player.x, player.y,
							player.direction, 1, player.upgradeLevels[1], player.level);
				}
			} else {
				player.frame = 2;
				stepDistance = 0;
			}
		} else if (characterData[player.role][player.step + 5] == 11) {
			if (player.stateTimer > 5) {
				player.frame = player.stateTimer % 3;
			} else {
				if (player.stateTimer == 5) {
					player.frame = 3;
				} else {
					player.frame = 4;
				}
			}
			stepDistance = 2;
		} else if (characterData[player.role][player.step + 5] == 12) {
			if (player.stateTimer > 4) {
				player.frame = player.stateTimer % 2;
				stepDistance = 2;
			} else {
				player.frame = 2;
				stepDistance = 0;
			}
		} else if (characterData[player.role][player.step + 5] == 15) {
			if (player.stateTimer > 4) {
				player.frame = player.stateTimer % 2;
				stepDistance = 20;
			} else {
				player.frame = 2;
				stepDistance = 0;
			}
		} else if (characterData[player.role][player.step + 5] == 13
				|| characterData[player.role][player.step + 5] == 14) {
			if (player.stateTimer > 5) {
				if (characterData[player.role][player.step + 5] == 13) {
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
				stepDistance = 3;
			}
		} else if (characterData[player.role][player.step + 5] >= 16
				&& characterData[player.role][player.step + 5] <= 20) {
			if (player.stateTimer > 5) {
				if (player.frame == 0) {
					player.frame = 1;
				} else {
					player.frame = 0;
				}
				stepDistance = 0;
			} else if (player.stateTimer == 5) {
				player.frame = 2;
				stepDistance = 3;
				if (characterData[player.role][player.step + 5] == 16) {
					spawnProjectile(6, player.x, player.y,
							player.direction, 1, player.upgradeLevels[3], player.level);
				} else if (characterData[player.role][player.step + 5] == 17) {
					spawnProjectile(7, player.x, player.y,
							player.direction, 1, player.upgradeLevels[3], player.level);
				} else if (characterData[player.role][player.step + 5] == 18) {
					spawnProjectile(8, player.x, player.y,
							player.direction, 1, player.upgradeLevels[3], player.level);
				} else {
					spawnProjectile(9, player.x, player.y,
							player.direction, 1, player.upgradeLevels[3], player.level);
				}
			} else {
				player.frame = 2;
				stepDistance = 0;
			}
		}
		moveHero(stepDistance);
	}

    /**
     * Returns the first projectile slot whose state is 0, or -1 when every slot is busy.
     */
    private short findFreeProjectileSlot() {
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

    // The first free slot of monsters, or -1 when all are taken.
    private short findFreeEnemySlot() {
        for (short i = 0; i < monsters.length; i++) {
            if (monsters[i].state == 0) {
                return i;
            }
        }
        return -1;
    }

    private int countEnemiesOfType(short type) {
        int count = 0;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].state != 0 && monsters[i].type == type) {
                count++;
            }
        }
        return count;
    }

    // Home, level and combat stats of a new monster, as spawnMinions sets them: home is where it
    // was placed, the level is the player's (the section's in mode 2) give or take 2, from 1 to
    // 95, and hp starts full.
    private void initEnemy(short idx) {
        monsters[idx].homeX = monsters[idx].posX;
        monsters[idx].homeY = monsters[idx].posY;
        if (gameMode == 2) {
            monsters[idx].level = (byte) (player.section + 2 - randomInt(3));
        } else {
            monsters[idx].level = (byte) (player.level + 2 - randomInt(5));
        }
        if (monsters[idx].level < 1) {
            monsters[idx].level = 1;
        } else if (monsters[idx].level > 95) {
            monsters[idx].level = 95;
        }
        monsters[idx].maxHp = (short) ((monsterBaseStats[monsters[idx].type][0] + monsters[idx].level * difficulty) * 10);
        monsters[idx].hp = monsters[idx].maxHp;
        monsters[idx].goalX = (short) (monsterBaseStats[monsters[idx].type][1] + monsters[idx].level);
        monsters[idx].goalY = (short) (monsterBaseStats[monsters[idx].type][2] + monsters[idx].level);
    }

    // Starts the death sequence of monster idx and counts the kill. Outside mode 2 the player
    // earns ten times its level as experience (double with item 2) and may level up.
    private void onEnemyKilled(int idx) {
        monsters[idx].state = 1;
        monsters[idx].timer = 16;
        killCount++;
        sectionKills++;
        if (gameMode < 2 && player.level < 99) {
            player.exp += monsters[idx].level * (player.item2Active > 0 ? 20 : 10);
            if (player.exp >= player.nextExp) {
                player.exp -= player.nextExp;
                player.level++;
                player.statPoints += 5;
                player.nextExp = 500 + player.level * player.level * 100;
                player.popupType = 112;
                player.popupTimer = 10;
                player.popupY = player.y - 40;
            }
        }
    }

    // Puts a pickup of the given kind in a free fieldObjects slot. It lasts 125 frames.
    private void spawnItem(int kind, byte level, short x, short y) {
        for (int i = 0; i < fieldObjects.length; i++) {
            if (fieldObjects[i].state == 0) {
                fieldObjects[i].kind = (byte) kind;
                fieldObjects[i].x = x;
                fieldObjects[i].y = y;
                fieldObjects[i].value = level;
                fieldObjects[i].state = 3;
                fieldObjects[i].timer = 125;
                return;
            }
        }
    }
	private void spawnProjectile(int projectileType, int x, int y, int direction, int fromPlayer, int power, byte shooterLevel) {
		short num;
		if (projectileType == 3 || projectileType == 8 || projectileType == 6 || projectileType == 7) {
			int shotCount = 1;
			if (projectileType != 6 && projectileType != 7) {
				// Types 6 and 7 always fire one shot. For the others, power 5 fires in all four
				// directions, power 3 or 4 fires two, and anything else fires one.
				if (power == 5) {
					shotCount = 4;
				} else if (power == 3 || power == 4) {
					shotCount = 2;
				}
			}

			for (num = 0; num < shotCount; num++) {
				short idx = findFreeProjectileSlot();
				// When the pool is full the rest of the volley is dropped, but shots already
				// placed stay live.
				if (idx < 0) return;

				projectiles[idx].state = 4;
				projectiles[idx].level = (byte) power;
				projectiles[idx].attackCount = (byte) fromPlayer;
				projectiles[idx].type = (byte) projectileType;
				if (projectileType == 3)
					projectiles[idx].speed = (byte) (6 + (power << 1));
				else 
					projectiles[idx].speed = (byte) (10 + (power << 1));
				projectiles[idx].frame = 0;
				projectiles[idx].baseAngle = 0;
				projectiles[idx].damage = shooterLevel;

				if (shotCount == 4) {
					projectiles[idx].direction = (byte) num;
				} else if (shotCount == 2) {
					// With two shots the second one goes opposite to z. For z 1 the directions are
					// 1 and 3.
					projectiles[idx].direction = (byte)((direction + (num << 1)) % 4);
				} else {
					projectiles[idx].direction = (byte) direction;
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
		} else if (projectileType == 1) {
			short idx = findFreeProjectileSlot();
			if (idx < 0) return;

			projectiles[idx].state = 4;
			projectiles[idx].type = 1;
			projectiles[idx].frame = 0;
			projectiles[idx].speed = 5;
			projectiles[idx].posX = (short) x;
			projectiles[idx].posY = (short) y;
			projectiles[idx].attackCount = (byte) fromPlayer;
			projectiles[idx].damage = shooterLevel;
		} else if (projectileType == 14) {
			short idx = findFreeProjectileSlot();
			if (idx < 0) return;

			projectiles[idx].state = 4;
			projectiles[idx].attackCount = (byte) fromPlayer;
			projectiles[idx].angle = angleBetween(x, y, player.x, player.y);
			projectiles[idx].direction = toDirection8(projectiles[idx].angle);
			projectiles[idx].type = (byte) projectileType;
			projectiles[idx].speed = 20;
			projectiles[idx].posX = (short) (x + offsetX(projectiles[idx].angle, 20));
			projectiles[idx].posY = (short) (y + offsetY(projectiles[idx].angle, 20) - 20);
		} else {
			// Type 9 at power 3 or more fires (power-1)*2 shots, so power 3 gives 4 and power 4
			// gives 6. Otherwise it fires power shots, and power 0 fires none.
			if (projectileType == 9 && power >= 3) {
				num = (short) ((power - 1) << 1);
			} else {
				num = (short) power;
			}

			for (short shot = 0; shot < num; shot++) {
				short idx = findFreeProjectileSlot();
				if (idx < 0) return;

				projectiles[idx].state = 4;
				projectiles[idx].level = (byte) power;
				projectiles[idx].attackCount = (byte) fromPlayer;
				projectiles[idx].type = (byte) projectileType;
				projectiles[idx].frame = 0;
				projectiles[idx].damage = shooterLevel;
				if (projectileType == 9) {
					projectiles[idx].speed = 5;
					// Id 9 spreads shots evenly round a full circle, starting at z*90. With 4
					// shots and z 1 the angles are 90, 180, 270 and 0. num is never zero inside
					// the loop.
					projectiles[idx].angle = (short) ((direction * 90 + shot * (360 / num)) % 360);
				} else {
					projectiles[idx].speed = 8;
					// Other ids fan out 30 degrees apart, centred on z*90. With 3 shots and z 0
					// the angles are 330, 0 and 30. The +360 keeps the value non-negative before
					// the modulo.
					projectiles[idx].angle = (short) ((direction * 90 - 15 * (num - 1) + shot * 30 + 360) % 360);
				}
				if (projectileType == 9 || projectileType == 4 || projectileType == 5) {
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
        if (characterData[player.role][0] == 110) {
             this.listType = 6;
        } else {
             // The tier is the stage value divided by 20, so 45 gives 2. A value of 110 maps to
             // tier 6.
             this.listType = (short)(characterData[player.role][0] / 20);
        }
        // Item flags are loaded before they are read below.
        loadGame(false, true, false, false);
        if (this.gameMode == 2) {
            if (this.player.section == 100) {
                if (this.characterData[this.player.role][0] >= 100) {
                    // A value of 100 or more maps to 9+value, anything else to 19+value. For
                    // example 40 gives 59.
                    index = 9 + this.characterData[this.player.role][0];
                } else {
                    index = 19 + this.characterData[this.player.role][0];
                }
                if (this.recordBuffer[index] > 0) {
                    type = 1;
                } else {
                    type = 0;
                }
            } else if (this.player.section == 50) {
                index = 18 + this.randomInt(5);
                if (this.isInBackpack(index)) {
                    type = 1;
                } else {
                    type = 2;
                }
            } else {
                type = 1;
            }
        } else {
            if (this.characterData[this.player.role][0] >= 100) {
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
            if (this.recordBuffer[index] > 0) {
                if (this.difficulty > 1 && this.chance(10)) {
                    index = 18 + this.randomInt(5);
                    if (this.isInBackpack(index)) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                } else {
                    type = 1;
                }
            } else {
                // A reward not yet owned is offset by the stage value to pick its text entry.
                index = index + this.characterData[this.player.role][0];
                type = 0;
            }
        }
        // Type 1 pays gold, type 2 adds a special item, and type 0 grants a regular item.
        if (type == 1) {
            this.player.popupType = 101;
            this.player.popupY = this.player.y - 40;
            this.player.popupTimer = 10;
            // The gold is (roll + 200 + randomInt(25)) * difficulty. With roll 40, random 0 and
            // difficulty 2 the result is 480. Difficulty 0 gives no gold.
            this.player.popupAmount = (roll + 200 + this.randomInt(25)) * this.difficulty;
            this.gold += this.player.popupAmount;
        } else {
            if (type == 2) {
                this.loadWeaponInfo(index + 120, false);
                this.player.backpackItems[this.player.itemCount] = (byte)index;
                this.player.itemCount++;
            } else {
                this.loadWeaponInfo(index, false);
            }
            this.messageLines[0] = "'" + this.currentText + "'\uff0c\u83b7\u5f97";
            this.dialogMessageId = 1;
            this.messageTimer = 30;
            this.messageLine = 1;
            if (type == 2) {
                this.saveGame(false, false, 0, 0, false, true);
            } else {
                this.saveGame(false, true, index, 1, false, false);
            }
        }
	}

	private synchronized void updateResultScreen() {
		// The setup block runs once, when the countdown passes 20. The timer is lowered at the end
		// of every call until it reaches 0.
		if (resultTimer == 20) {
			selectedIndex = 0;
			itemCount = 0;
			if (gameMode < 2 && stageCleared) {
				// The count is capped at 100, which keeps it inside a byte.
				if (completions[player.faction] < 100) {
					completions[player.faction]++;
				}
				persistProgress();
				// Here selectedIndex holds the result value. Stage 2, difficulty 2, chapter 1 and
				// bonus 10 give 100+400+200+20 = 720, cast to short.
				selectedIndex = (short) (100 + player.chapter * difficulty * 100 + officersSpawned * 100 * difficulty + sectionKills * difficulty);
				if (gameMode < 2) {
					RecordStore store = null;
					try {
						store = RecordStore.openRecordStore("sammu", true);
						byte[] record = store.getRecord(2);
						// one 78-byte block per achievement, flag at offset 190
						for (int i = 0; i < 17; i++) {
							dialogScript[i] = record[i * 78 + 190];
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
					if (difficulty >= 2 && player.faction == 0 && stageConfig[7] == 0 && dialogScript[15] == 0) {
						unlockHero(15);
					} else if (difficulty >= 2 && player.faction == 1 && stageConfig[7] == 16 && dialogScript[14] == 0) {
						unlockHero(14);
					} else if (difficulty >= 2 && player.faction == 2 && stageConfig[7] == 26 && dialogScript[13] == 0) {
						unlockHero(13);
					}
					loadGame(false, false, true, false);
					short owned = 0;
					for (short i = 0; i < 21; i++) {
						// Each region owns 21 consecutive item flags, starting at region*21.
						if (recordBuffer[i + player.faction * 21] > 0) {
							owned++;
						}
					}
					if (player.faction == 0 && dialogScript[3] == 0 && owned == 13) {
						unlockHero(3);
					} else if (player.faction == 1 && dialogScript[7] == 0 && owned == 11) {
						unlockHero(7);
					} else if (player.faction == 2 && dialogScript[11] == 0 && owned == 12) {
						unlockHero(11);
					}
					// The stage advances only in mode 0 and wraps from 7 back to 1. On each wrap
					// cycle steps up, and it stops at 2.
					if (gameMode == 0 && ++player.chapter > 7) {
						player.chapter = 1;
						if (player.unlockedDifficulty == 0) {
							player.unlockedDifficulty = 1;
						} else if (player.unlockedDifficulty == 1) {
							player.unlockedDifficulty = 2;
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
		for (short i = 0; i < monsters.length; i++) {
			// Live enemies are held in state 3, or state 4 for type 6, and their frame alternates
			// between 0 and 1.
			if (monsters[i].state >= 3) {
				if (monsters[i].type != 6) {
					monsters[i].state = 3;
				} else {
					monsters[i].state = 4;
				}
				if (++monsters[i].frame > 1) {
					monsters[i].frame = 0;
				}
			}
		}
		renderScene();
		// Tiles are 10 px wide, and the extra iteration covers the remainder. A 176-wide screen
		// gets 18 tiles.
		for (short i = 0; i <= screenWidth / 10; i++) {
			if (itemCount == 0) {
				drawClipped(bufferGraphics, i * 10, centerY - 24, barImage, 0, 0, 10, 24);
			} else {
				drawClipped(bufferGraphics, i * 10, centerY - 24, barImage, 0, 0, 10, 40);
			}
		}
		if (stageCleared) {
			drawIcon(bufferGraphics, 0, centerX - 35, centerY - 21);
		} else {
			drawIcon(bufferGraphics, 1, centerX - 35, centerY - 21);
		}
		if (itemCount > 0) {
			bufferGraphics.setColor(255, 255, 255);
			// Anchor 17 is TOP|HCENTER.
			bufferGraphics.drawString(messageLines[0], centerX, centerY + 1, 17);
		}
		bufferGraphics.setColor(0);
		// The soft-key bar is drawn last so it sits over the strip.
		bufferGraphics.fillRect(0, centerY, screenWidth, fontHeight + 4);
		bufferGraphics.setColor(16777215);
		bufferGraphics.drawString("OK", centerX, centerY + 2, 17);
		if (resultTimer > 0) {
			resultTimer--;
		}
	}

    // The props used up in the battle leave the backpack and the battle's kills join the hero's
    // total before the hero is saved.
    private void applyRewards() {
        cleanBackpack();
        player.totalKills += killCount;
    }

    // Adds the rating bonus of one result tick to the payout.
    private void applyRankBonus(int bonus) {
        selectedIndex += bonus;
    }

    // Writes the stage completions (and gold) to record 2.
    private void persistProgress() {
        saveGame(true, false, 0, 0, false, false);
    }
	
	private void drainHp(int damage) {
		// An active skill whose type is above 1 halves incoming damage. Rage grows by the halved
		// amount.
		if (player.buffTimer > 0 && player.buffType > 1) {
			damage /= 2;
		}
		player.hp -= damage;
		if (player.hp < 0) {
			player.hp = 0;
		}
		player.mp += damage;
		if (player.mp > player.maxMp) {
			player.mp = player.maxMp;
		}
	}

	private void monsterAttack(int index, int bonusPercent) {
		int damage = monsters[index].goalX;
		if (bonusPercent > 0) {
			damage += monsters[index].goalX * bonusPercent / 100;
		}
		// Defense cuts damage by def*50/(def*50+400+level*85) of it, in integer math. Example: 60
		// damage, defense 4, enemy level 2 gives 60*200/770 = 15 removed, so 45 is taken. The
		// divisor stays positive while defense and level are not negative.
		damage = damage - ((damage * player.baseDefense * 50) / (player.baseDefense * 50 + 400 + monsters[index].level * 85));
		if (player.buffTimer > 0 && player.buffType > 1) {
			damage /= 2;
		}
		player.hp -= damage;
		if (player.hp < 0) {
			player.hp = 0;
		}
		player.mp += damage;
		if (player.mp > player.maxMp) {
			player.mp = player.maxMp;
		}
	}

	private void computeDamage(int index, int skillLevel, int hitKind) {
		monsters[index].damageTaken = (short) (player.attack + ((player.weaponLevel + player.weaponPower - 1) * (80 + randomInt(20))) / 100 + player.bonusAttack + player.attackBoost);
		if (hitKind == 2) {
			monsters[index].damageTaken = (short)(1 + monsters[index].damageTaken / 2);
		} else if (hitKind == 3) {
			// hitKind 3 adds 2*skillLevel percent: 100 damage with skillLevel 10 gives 120. hitKind 5 adds 20*skillLevel percent.
			monsters[index].damageTaken += (skillLevel << 1) * monsters[index].damageTaken / 100;
		} else if (hitKind == 5) {
			monsters[index].damageTaken += skillLevel * 20 * monsters[index].damageTaken / 100;
		}
		// The same defense formula as the monster attack, with the player's level in place of the
		// enemy's. It is applied after the hitKind bonus and before the doubling.
		monsters[index].damageTaken -= (monsters[index].damageTaken * monsters[index].goalY * 50) / (monsters[index].goalY * 50 + 400 + player.level * 85);
		// The doubling and the 20% buff are exclusive because of the else-if, so a hit never gets
		// both.
		if (player.buffTimer > 0 && player.buffType != 2) {
			monsters[index].damageTaken = (short)(monsters[index].damageTaken << 1);
		}
		else if (player.state == 11 && player.item20Active > 0) {
			monsters[index].damageTaken += (monsters[index].damageTaken * 20) / 100;
		}
		monsters[index].hp -= monsters[index].damageTaken;
		if (monsters[index].hp <= 0) {
			onEnemyKilled(index);
		}
		monsters[index].damageTimer = 5;
	}

	private void applyFixedDamage(int index) {
		// Only enemies in state 3 or above can take fixed damage.
		if (monsters[index].state < 3) {
			return;
		}
		monsters[index].damageTaken = monsters[index].statusDamage;
		monsters[index].damageTimer = 5;
		monsters[index].hp -= monsters[index].damageTaken;
		if (monsters[index].hp <= 0) {
			onEnemyKilled(index);
		}
	}

	private void spawnMonster(byte type) {
		short idx = findFreeEnemySlot();
		monsters[idx].type = type;
		monsters[idx].state = 4;
		monsters[idx].destX = (short) (mapWidth / 2);
		monsters[idx].destY = 32;
		// It enters over the top edge, the generals' side, above its destination: y 2 is the
		// first row where isPassable's 8 by 4 box lies inside the map.
		monsters[idx].posX = monsters[idx].destX;
		monsters[idx].posY = 2;
		if (type == 7) {
			// officersSpawned counts the officers sent, so the next one is stageConfig[officersSpawned + 1].
			monsters[idx].id = stageConfig[officersSpawned+1];
			monsters[idx].damage = (byte) (8 + officersSpawned++);
			loadEnemySprites(17, false);
		} else if (type == 8) {
			monsters[idx].id = stageConfig[0];
			monsters[idx].damage = 7;
			loadEnemySprites(monsters[idx].id, false);
		} else {
			monsters[idx].damage = monsters[idx].type;
		}
		// Type and graphic are set before initEnemy. Minions are spawned after it, so they copy a
		// settled position and target.
		initEnemy(idx);
		if (type == 4) {
			spawnMinions(idx);
		}
	}

	private void spawnMinions(int parent) {
		short quadrant;
		short column;
		short groupSize;
		for (quadrant = 0; quadrant < 4; quadrant++) {
			groupSize = (short) (1 + randomInt(2));
			for (column = 0; column < groupSize; column++) {
				int idx = findFreeEnemySlot();
				// break only leaves the inner loop, so the next quadrant tries again.
				if (idx < 0) break;

				monsters[idx].state = 2;
				monsters[idx].speed = 8;
				if (chance(50)) {
					monsters[idx].type = 0;
				} else {
					monsters[idx].type = 1;
				}
				monsters[idx].damage = monsters[idx].type;
				monsters[idx].baseAngle = (byte) (quadrant * 90 + randomInt(90) - 45);
				monsters[idx].keepDistance = (byte) (35 + randomInt(3) * 5);
				short px = (short) (monsters[parent].posX + offsetX(monsters[idx].baseAngle, 15));
				short py = (short) (monsters[parent].posY + offsetY(monsters[idx].baseAngle, 15));
				// A minion whose offset spot is blocked starts on its parent's position.
				if (isPassable(px, py, 8, 4)) {
					monsters[idx].posX = px;
					monsters[idx].posY = py;
				} else {
					monsters[idx].posX = monsters[parent].posX;
					monsters[idx].posY = monsters[parent].posY;
				}
				monsters[idx].destX = monsters[parent].destX;
				monsters[idx].destY = monsters[parent].destY;
				if (gameMode == 2) {
					monsters[idx].level = (byte) (player.section + 2 - randomInt(3));
				} else {
					monsters[idx].level = (byte) (player.level + 2 - randomInt(5));
				}
				// Levels are clamped to between 1 and 95.
				if (monsters[idx].level < 1) {
					monsters[idx].level = 1;
				} else if (monsters[idx].level > 95) {
					monsters[idx].level = 95;
				}
				// HP is (base + level*difficulty)*10. Base 5, level 10 and difficulty 2 give 250.
				monsters[idx].maxHp = (short) ((monsterBaseStats[monsters[idx].type][0] + monsters[idx].level * difficulty) * 10);
				monsters[idx].hp = monsters[idx].maxHp;
				monsters[idx].goalX = (short) (monsterBaseStats[monsters[idx].type][1] + monsters[idx].level);
				monsters[idx].goalY = (short) (monsterBaseStats[monsters[idx].type][2] + monsters[idx].level);
				if (escort.state >= 3) {
					monsters[idx].eventFlag = (byte) randomInt(2);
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
		drawFrame(bufferGraphics, "Settings", null, null, "Return");
		String[] sound = new String[2];
		sound[0] = "Close";
		sound[1] = "Open";
		String drawText = "Sound:\uff1a " + sound[soundOn];
		drawButton(bufferGraphics, 0, boxY + (boxHeight - ((fontHeight + 4) + 10)) / 2, boxWidth, fontHeight + 4, selectedIndex == 0, 0, null, true, true, drawText);
	}

	private void drawHelp() {
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
		drawFrame(bufferGraphics, "Help menu", "Choice", null, "Return");
		drawList(bufferGraphics, boxX, boxY, boxWidth, boxHeight, helpTitles, selectedIndex);
	}

	private void drawHelpDetail() {
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
		// Titles and texts are parallel arrays indexed by scrollOffset+selectedIndex.
		drawFrame(bufferGraphics, helpTitles[scrollOffset + selectedIndex], null, null, "Return");
		drawTextBox(bufferGraphics, boxX, boxY, boxWidth, boxHeight, 16777215, helpTexts[scrollOffset + selectedIndex]);
	}

	private void drawAbout() {
	    int boxWidth = (screenWidth) ;
	    int boxHeight = (screenHeight - ((fontHeight + 4) + 10) * 2);
	    int boxX = 0;
	    int boxY = ((screenHeight - boxHeight) / 2);
		drawFrame(bufferGraphics, "About", null, null, "Return");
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
	    
		drawFrame(bufferGraphics, "Mode menu", "Choice", null, "Return");
		drawList(bufferGraphics, boxX, boxY, boxWidth, boxHeight, modeNames, selectedIndex);
	}

    // After a purchase, the screen it was made from is drawn again.
    final void refreshCharacters() {
        drawHeroPurchaseMenu();
    }

    final void refreshGold() {
        drawPurchaseMenu();
    }

    final void refreshUpgrades() {
        drawScreenHouseMenu();
    }

    final void refreshProps() {
        drawCampMenu();
    }

    final void refreshModes() {
        drawModeMenu();
    }

    /**
     * Full-screen canvas that draws the game's menu screens through the shared bufferGraphics field. All
     * screens read the same selectedIndex and scrollOffset, so each must be in range for whichever
     * screen is drawn.
     */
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
        int attack = player.attack + player.bonusAttack + player.attackBoost;
        if (attack <= 0) {
            attack = 1;
        } else if (attack > 50) {
            attack = 50;
        }

        int defense = player.baseDefense + player.bonusDefense;
        if (defense <= 0) {
            defense = 1;
        } else if (defense > 50) {
            defense = 50;
        }

        int physical = player.vitality + player.bonusPhysical - player.physicalPenalty;
        if (physical <= 0) {
            physical = 1;
        } else if (physical > 50) {
            physical = 50;
        }

        int tech = player.spirit + player.bonusStrength;
        if (tech <= 0) {
            tech = 1;
        } else if (tech > 50) {
            tech = 50;
        }

        drawFrame(bufferGraphics, "Select generals", "Choice", null, "Return");
        // The group's kingdom; group 3 fights for the faction it chose (player.stage).
        byte percent = completions[heroGroup < 3 ? heroGroup : player.stage];
        boolean locked = player.state == 0;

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

        // heroGroup must be 0..3 to index title.
        drawButton(bufferGraphics, 0, rowY, width, rowHeight, selectedIndex == 0, 0, null, true, true, title[heroGroup]);
        rowY += rowHeight + 5;

        drawButton(bufferGraphics, 0, rowY, width, rowHeight, false, 0, null, true, false, "Completion : " + percent + "%");
        rowY += rowHeight + 5;

        if (detailed) {
            bufferGraphics.setColor(0);
            // The black fill sits behind the portrait so transparent pixels show black. The
            // portrait is centred in the 50-pixel band that rowY += 50 + 5 later steps over.
            bufferGraphics.fillRect(0 + width / 2 - portraitImage.getWidth() / 2,
                    rowY + 25 - portraitImage.getHeight() / 2,
                    portraitImage.getWidth(), portraitImage.getHeight());
            bufferGraphics.drawImage(portraitImage, 0 + width / 2, rowY + 25, Graphics.VCENTER | Graphics.HCENTER);

            // When no general is available, a 20x20 black box with a crossed X covers the
            // portrait's bottom-right corner.
            if (locked) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0 + width / 2 + portraitImage.getWidth() / 2 - 20,
                        rowY + 25 + portraitImage.getHeight() / 2 - 20,
                        20, 20);
                bufferGraphics.setColor(14095123);
                bufferGraphics.drawLine(0 + width / 2 + portraitImage.getWidth() / 2 - 20,
                        rowY + 25 + portraitImage.getHeight() / 2 - 20,
                        0 + width / 2 + portraitImage.getWidth() / 2,
                        rowY + 25 + portraitImage.getHeight() / 2 - 1);
                bufferGraphics.drawLine(0 + width / 2 + portraitImage.getWidth() / 2,
                        rowY + 25 + portraitImage.getHeight() / 2 - 20,
                        0 + width / 2 + portraitImage.getWidth() / 2 - 20,
                        rowY + 25 + portraitImage.getHeight() / 2 - 1);
            }

            bufferGraphics.setColor(16466441);
            // Anchor 40 is BOTTOM|RIGHT, so Attack ends left of centre and sits just above the
            // portrait's midline at rowY + 25.
            bufferGraphics.drawString("Attack: " + attack, 0 + width / 2 - 25 - 5, rowY + 25 - 2, 100 - 64 + 4);

            bufferGraphics.setColor(16511497);
            // Anchor 24 is TOP|RIGHT, which places Defense just below the midline. With Body and
            // Tech on the right, the four stats form a 2x2 grid around the portrait.
            bufferGraphics.drawString("Defense:\uff1a" + defense, 0 + width / 2 - 25 - 5, rowY + 25 + 2, 50 - 32 + 6);

            bufferGraphics.setColor(11471604);
            bufferGraphics.drawString("Body:\uff1a" + physical, 0 + width / 2 + 25 + 5, rowY + 25 - 2, Graphics.BOTTOM | Graphics.LEFT);

            bufferGraphics.setColor(606710);
            bufferGraphics.drawString("Tech:" + tech, 0 + width / 2 + 25 + 5, rowY + 25 + 2, Graphics.TOP | Graphics.LEFT);

            bufferGraphics.setColor(16511497);
            bufferGraphics.fillTriangle(0 + width / 2 - 25 - 2 - 5, rowY + 25, 0 + width / 2 - 25 - 2, rowY + 25 - 3, 0 + width / 2 - 25 - 2, rowY + 25 + 3);
            bufferGraphics.fillTriangle(0 + width / 2 + 25 + 2 + 5, rowY + 25, 0 + width / 2 + 25 + 2, rowY + 25 - 3, 0 + width / 2 + 25 + 2, rowY + 25 + 3);

            rowY += 50 + 5;
            drawButton(bufferGraphics, 0, rowY, width, rowHeight, selectedIndex == 1, 0, null, true, true,
                    unitNames[7] + " / " + player.level + "Level");
        } else {
            // In the compact layout the locked state is shown by drawing this row as disabled.
            drawButton(bufferGraphics, 0, rowY, width, rowHeight, selectedIndex == 1, 0, null, !locked, true, unitNames[7]);
            rowY += rowHeight + 5;
            drawButton(bufferGraphics, 0, rowY, width, rowHeight, false, 0, null, true, false, "Grade: " + player.level);
        }
    }

    private void drawArticleMenu() {
        String[] labels = {"Play", "Camp", "Character information"};
        String title;
        // Character bands are 0-4 for Shu, 5-8 for Wei and 9-12 for Wu. Every other index uses the
        // generic title.
        if (player.role < 5) {
            title = "Shu -" + unitNames[7] + "Articles";
        } else if (player.role >= 5 && player.role < 9) {
            title = "Wei -" + unitNames[7] + "Articles";
        } else if (player.role >= 9 && player.role < 13) {
            title = "Wu -" + unitNames[7] + "Articles";
        } else {
            title = "Other forces -" + unitNames[7] + "Articles";
        }

        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, title, "Choice", null, "Return");
        drawList(bufferGraphics, 0, y, width, height, labels, selectedIndex);
    }

    final void drawCampMenu() {
        String[] labels = {"Screen house", "Arsenal", "Additional props", "All cases"};
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        // Camp uses a smaller margin of rowHeight + 4 per bar, so its list area is 12 pixels
        // taller than the others.
        int height = screenHeight - (rowHeight + 4) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, "Camp", "Choice", null, "Return");
        drawList(bufferGraphics, 0, y, width, height, labels, selectedIndex);
    }

    private void drawCharacterInfo() {
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, "Character information", null, null, "Return");
        int rowY = y + (height - ((rowHeight + 2) * 3 + 50)) / 2;
        drawButton(bufferGraphics, 0, rowY,
                width, rowHeight, false, 0, null, true, false,
                unitNames[7] + " / " + player.level + "Level");
        rowY += rowHeight + 2;
        drawButton(bufferGraphics, 0, rowY, width, rowHeight, false, 0, null, true, false,
                "Number of kills:" + player.totalKills);
        rowY += rowHeight + 2;

        bufferGraphics.setColor(16466441);
        String text;
        if (player.bonusAttack > 0) {
            text = "Attack: " + player.attack + "  +" + player.bonusAttack;
        } else {
            text = "Attack: " + player.attack;
        }
        // Anchor 40 (BOTTOM|RIGHT) and 24 (TOP|RIGHT) put these two stats left of centre, above
        // and below rowY + 25.
        bufferGraphics.drawString(text, 0 + width / 2 - 5, rowY + 25 - 2, 100 - 64 + 4);

        bufferGraphics.setColor(16511497);
        if (player.bonusDefense > 0) {
            text = "Defense:\uff1a " + player.baseDefense + "  +" + player.bonusDefense;
        } else {
            text = "Defense:\uff1a " + player.baseDefense;
        }
        bufferGraphics.drawString(text, 0 + width / 2 - 5, rowY + 25 + 2, 50 - 32 + 6);

        bufferGraphics.setColor(11471604);
        if (player.bonusPhysical > 0) {
            text = "Physical:\uff1a " + player.vitality + "  +" + player.bonusPhysical;
        } else {
            text = "Physical:\uff1a " + player.vitality;
        }
        bufferGraphics.drawString(text, 0 + width / 2 + 5, rowY + 25 - 2, Graphics.BOTTOM | Graphics.LEFT);

        bufferGraphics.setColor(606710);
        if (player.bonusStrength > 0) {
            text = "Strength:" + player.spirit + "  +" + player.bonusStrength;
        } else {
            text = "Strength:" + player.spirit;
        }
        bufferGraphics.drawString(text, 0 + width / 2 + 5, rowY + 25 + 2, Graphics.TOP | Graphics.LEFT);

        rowY += 50;
        int skillIndex;
        // Character 13, slot 0 uses skill 19 directly. Other skill ids come from characterData, row
        // role, column 6 + selectedIndex. They are stored 1-based, so a stored 0 would
        // give index -1. characterData is 17x14, so role must be below 17 and selectedIndex
        // below 8.
        if (player.role == 13 && selectedIndex == 0) {
            skillIndex = 19;
        } else {
            skillIndex = characterData[player.role][6 + selectedIndex] - 1;
        }
        drawButton(bufferGraphics, 0, rowY, width, rowHeight, true, 0, null, player.upgradeLevels[selectedIndex] > 0, true,
                gameTexts[skillIndex] + " / " + player.upgradeLevels[selectedIndex] + "Level");
    }

    final void drawScreenHouseMenu() {
        String[] labels = {"Upgrade characters", "Upgrade skills", "Initialization character"};
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, "Screen house", "Choice", null, "Return");
        drawList(bufferGraphics, 0, y, width, height, labels, selectedIndex);
    }

    private void drawStrengthening() {
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 2) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, "Arsenal", "Strengthening", "Equipment", "Return");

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
        drawButton(bufferGraphics, 0, rowY, width, rowHeight, false, 0, null, true, false,
                "Hold " + gold + "Gold");
        rowY += rowHeight;
        // Seven 19-pixel icons make a 133-pixel strip centred on screen. With width 176, startX is
        // 21.
        int startX = (width - 133) / 2;
        for (int i = 0; i < 7; i++) {
            if (listType == i) {
                // In ui10.png the first 133 pixels hold the highlighted icons and the next 133
                // hold the plain ones, so column i is offset by 133 when not selected.
                drawClipped(bufferGraphics, startX + i * 19, rowY + rowHeight / 2 - 8, iconImage, i * 19, 0, 19, 16);
            } else {
                drawClipped(bufferGraphics, startX + i * 19, rowY + rowHeight / 2 - 8, iconImage, 133 + i * 19, 0, 19, 16);
            }
        }

        bufferGraphics.setColor(16511497);
        // Five-pixel arrows sit just outside both ends of the strip, at its vertical centre.
        bufferGraphics.fillTriangle(startX - 2 - 5, rowY + rowHeight / 2, startX - 2, rowY + rowHeight / 2 - 3, startX - 2, rowY + rowHeight / 2 + 3);
        bufferGraphics.fillTriangle(startX + 133 + 2, rowY + rowHeight / 2 - 3, startX + 133 + 2, rowY + rowHeight / 2 + 3, startX + 133 + 2 + 5, rowY + rowHeight / 2);

        rowY += rowHeight;
        drawEquipList(bufferGraphics, 0, rowY, width, listHeight, weaponListNames, weaponListElements, selectedIndex);

        rowY += listHeight + 2;
        // Clips to exactly two detail lines (fontHeight + 2 each) so long text cannot draw over
        // the list. The clip is reset to the full screen at the end.
        bufferGraphics.setClip(0, rowY, width, (fontHeight + 2) << 1);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, rowY, width, (fontHeight + 2) << 1);

        // A recordBuffer value of 0 hides the details. Values above 1 carry an upgrade bonus of value -
        // 1, so a stored 3 shows "+2". selectedIndex is relative to the visible window, hence the
        // added scrollOffset.
        if (recordBuffer[scrollOffset + selectedIndex] > 0) {
            bufferGraphics.setColor(16777215);
            int lineY = rowY;
            if (recordBuffer[scrollOffset + selectedIndex] > 1) {
                int bonus = recordBuffer[scrollOffset + selectedIndex] - 1;
                // Anchor 17 is TOP|HCENTER.
                bufferGraphics.drawString("Attack:" + drawTag[selectedIndex + scrollOffset] + " +" + bonus, 0 + width / 2, lineY, 20 - 3);
            } else {
                bufferGraphics.drawString("Attack:" + drawTag[selectedIndex + scrollOffset], 0 + width / 2, lineY, 20 - 3);
            }
            bufferGraphics.drawString("Assembly rating: " + drawDepth[scrollOffset + selectedIndex], 0 + width / 2, lineY + (fontHeight + 2), 20 - 3);
        }

        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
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
        drawFrame(bufferGraphics, "Additional props", "Equipment", null, "Return");
        int rowY = y;
        // Five slots at a 20-pixel pitch give a 100-pixel row. Each slot is a 16x16 fill with a
        // 15x15 outline, and drawRect's extra pixel makes the outline cover the full 16.
        int startX = (width - 100) / 2;
        bufferGraphics.setColor(92, 87, 239);
        for (int i = 0; i < 5; i++) {
            bufferGraphics.fillRect(startX + i * 20, rowY, 16, 16);
        }
        for (int i = 0; i < 5; i++) {
            if (listType == i) {
                bufferGraphics.setColor(255, 0, 0);
            } else {
                bufferGraphics.setColor(0, 0, 0);
            }
            bufferGraphics.drawRect(startX + i * 20, rowY, 15, 15);

            // A negative entry marks an empty slot. Otherwise the item id times 14 selects that
            // icon's column in ui9.png, drawn inside the 1-pixel border.
            if (player.equippedItems[i] >= 0) {
                drawClipped(bufferGraphics, startX + i * 20 + 1, rowY + 1, iconImage, player.equippedItems[i] * 14, 0, 14, 14);
            }
        }
        bufferGraphics.setColor(16511497);
        // Arrow tips are centred at rowY + 8, the middle of the 16-pixel slots.
        bufferGraphics.fillTriangle(startX - 2 - 5, rowY + 20 - 12, startX - 2, rowY + 20 - 12 - 3, startX - 2, rowY + 20 - 12 + 3);
        bufferGraphics.fillTriangle(startX + 100 + 2, rowY + 20 - 12 - 3, startX + 100 + 2, rowY + 20 - 12 + 3, startX + 100 + 2 + 5, rowY + 20 - 12);
        rowY += 20;

        drawIconList(bufferGraphics, 0, rowY, width, listHeight, ownedItemNames, null, null, selectedIndex);

        // The full-screen clip is restored before the detail box is drawn under the list.
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

        rowY += listHeight;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, rowY, width, (fontHeight + 2) << 1);
        // A negative owned entry leaves the detail box blank.
        if (player.backpackItems[scrollOffset + selectedIndex] >= 0) {
            bufferGraphics.setColor(16777215);
            int lineY = rowY;
            bufferGraphics.drawString(gameTexts[140 + player.backpackItems[scrollOffset + selectedIndex]], 0 + width / 2, lineY, 20 - 3);
            // Item ids 0-17 are consumables and ids 18 and above are permanent.
            if (player.backpackItems[scrollOffset + selectedIndex] >= 0 && player.backpackItems[scrollOffset + selectedIndex] < 18) {
                bufferGraphics.drawString("Times of props", 0 + width / 2, lineY + (fontHeight + 2), 20 - 3);
            } else if (player.backpackItems[scrollOffset + selectedIndex] >= 18) {
                bufferGraphics.drawString("Permanent props", 0 + width / 2, lineY + (fontHeight + 2), 20 - 3);
            }
        }
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawAllCases() {
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 2) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, "All cases", "Choice", null, "Return");

        Image iconImage = null;
        try {
            iconImage = Image.createImage("/ui9.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        rowHeight = fontHeight + 4;
        int rowY = y;
        int listHeight = height - (rowHeight + 2 + (fontHeight << 1) + 6);
        drawButton(bufferGraphics, 0, rowY, width, rowHeight, false, 0, null, true, false,
                "Hold " + gold + "Gold");
        rowY += rowHeight + 2;
        drawIconList(bufferGraphics, 0, rowY, width, listHeight, itemNames, iconImage, itemPrices, selectedIndex);

        rowY += listHeight + 2;
        bufferGraphics.setClip(0, rowY, width, (fontHeight + 2) << 1);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, rowY, width, (fontHeight + 2) << 1);

        bufferGraphics.setColor(16777215);
        // itemEffectTexts is indexed by the absolute list position, so its order must match
        // itemNames.
        bufferGraphics.drawString(itemEffectTexts[scrollOffset + selectedIndex], 0 + width / 2, rowY, 20 - 3);
        bufferGraphics.drawString("Times of props", 0 + width / 2, rowY + (fontHeight + 2), 20 - 3);
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawFightChoice() {
        String title = "Choose to fight";
        int rowHeight = fontHeight + 4;
        short width = screenWidth;
        int height = screenHeight - (rowHeight + 10) * 2;
        int y = (screenHeight - height) / 2;
        drawFrame(bufferGraphics, title, "Choice", null, "Return");

        int rowY = y;
        int listHeight = height - rowHeight;
        // The header row is highlighted only in game mode 1.
        drawButton(bufferGraphics, 0, rowY, width, rowHeight, false, 0, null, true,
                gameMode == 1,
                "Choose to fight - the first" + cursorSlot + " \u6218");
        rowY += rowHeight;

        drawLockedList(bufferGraphics, 0, rowY, width, listHeight, stageNames, selectedIndex, recordBuffer, player.faction, cursorSlot, gameMode);
    }

    private void drawFactionMenu() {
        int x = (screenWidth - 100) / 2;
        int y = (screenHeight - 80) / 2;
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0 + x, y, 100, 80);
        bufferGraphics.setColor(217, 190, 83);
        // Outline inset by one pixel inside the black box. The filled band above it is the
        // 18-pixel title strip.
        bufferGraphics.drawRect(0 + x + 1, y + 1, 100 - 3, 80 - 3);
        bufferGraphics.fillRect(0 + x + 1, y + 1, 100 - 2, 20 - 2);
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.drawString("Options Duokou \u3086 Ma Ying Miao Wen Jian oar", centerX, y + 3, 17);
        bufferGraphics.setColor(255, 73, 0);
        // The highlight bar starts below the 20-pixel title and moves 20 pixels per option. Three
        // options fill the 80-pixel box, so selectedIndex must be 0..2.
        bufferGraphics.fillRect(0 + x + 2, y + 20 + selectedIndex * 20, 100 - 4, 20 - 2);
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.drawString("Wen Jian Xiemafengduo", centerX, y + 23, 17);
        bufferGraphics.drawString("Lanfanduokou \u3086 Miao", centerX, y + 43, 17);
        bufferGraphics.drawString("Wen Jian Xiemafengduo", centerX, y + 63, 17);
    }
	
	private void showDifficultyMenu() {
	    String[] difficultyNames = (new String[] {
	            "Easy", "General", "Difficult"
	    });
	    int rowHeight = fontHeight + 4;
	    short frameWidth = screenWidth;
	    // The shift binds looser than the addition, so this is (rowHeight + 10) * 2. With
	    // fontHeight 12, rowHeight is 16 and 52 px are reserved; on a 208 px screen the list is
	    // 156 px high and listTop is 26.
	    int listHeight = screenHeight - (rowHeight + 10 << 1);
	    int listTop = (screenHeight - listHeight) / 2;

	    drawFrame(bufferGraphics, "Select difficulty", "Choice", null, "Return");

	    short selected = selectedIndex;
	    String[] names = difficultyNames;
	    int listH = listHeight;
	    short frameW = frameWidth;
	    int top = listTop;

	    // An entry is drawn enabled only when player.unlockedDifficulty is at least the threshold at
	    // its own index.
	    int[] thresholds = (new int[] {
	            0, 1, 2
	    });

	    int rowSpacing = fontHeight + 4;
	    // Each row takes rowSpacing plus a 2 px gap, and 16 px stay free for the scroll arrows.
	    // For 156 px and rowSpacing 16, that is 140 / 18 = 7 rows, so the three names fit and no
	    // scrolling happens.
	    int visible = (listH - 16) / (rowSpacing + 2);
	    int scrollable;
		if (names.length > visible)
		    scrollable = 1;
		else
		{
		    scrollable = 0;
		    visible = names.length;
		}
		visibleRows = visible;
		// This centres the visible rows inside the list area.
		int rowTop = top + (listH - visible * (rowSpacing + 2)) / 2;
		for (int i = 0; i < visible; i++)
		    drawButton(bufferGraphics, 0, rowTop + i * (rowSpacing + 2), frameW, rowSpacing, selected == i, 0, null, player.unlockedDifficulty >= thresholds[scrollOffset + i], false, names[scrollOffset + i]);

		if (scrollable != 0)
		{
		    // The up arrow shows only when entries are hidden above. The down arrow shows only
		    // when entries remain below.
		    if (scrollOffset > 0)
		    {
		        bufferGraphics.setColor(16511497);
		        bufferGraphics.fillTriangle(0 + frameW / 2, top, 0 + frameW / 2 - 3, top + 5, 0 + frameW / 2 + 3, top + 5);
		    }
		    if (scrollOffset < names.length - visible)
		    {
		        bufferGraphics.setColor(16511497);
		        bufferGraphics.fillTriangle(0 + frameW / 2, top + listH, 0 + frameW / 2 - 3, top + listH - 5, 0 + frameW / 2 + 3, top + listH - 5);
		    }
		}
	}

	private void showSuspendedMenu()
    {
        int rowHeight = fontHeight + 4;
        short frameWidth = screenWidth;
        int listHeight = screenHeight - (rowHeight + 10 << 1);
        int listTop = (screenHeight - listHeight) / 2;
        drawFrame(bufferGraphics, "Suspended", "Choice", null, "Return");
        String items[] = {
            "Continue game", "Camp", "Temporary storage", "Help", "Main menu"
        };
        drawList(bufferGraphics, 0, listTop, frameWidth, listHeight, items, selectedIndex);
    }

    private void showBattleSummary()
    {
        int rowHeight = fontHeight + 4;
        short frameWidth = screenWidth;
        int listHeight = screenHeight - (rowHeight + 10 << 1);
        int listTop = (screenHeight - listHeight) / 2;
        drawFrame(bufferGraphics, "Game", "Continue", null, null);
        String lines[] = new String[4];
        int combatScore;
        if(gameMode == 2) {
           combatScore = player.battleScore;
        }
        else {
	        // Outside mode 2 the score starts at 100. Each monster with nonzero status takes off
	        // 10 for type 8, 5 for type 7 and 1 for types 2 to 6. Two type-8 and three type-3
	        // monsters give 77. The result never goes below 0.
	        combatScore = 100;
	        for(int i=0; i < monsters.length; i++) {
	            if(monsters[i].state != 0){
	        		if(monsters[i].type == 8){
	        			combatScore-=10;
	        		}else if(monsters[i].type == 7){
	        			combatScore-=5;
	        		}else if(monsters[i].type < 7 && monsters[i].type >= 2){
	        			combatScore--;
	        		}
	        	}
	        }
	        if(combatScore < 0)
	            combatScore = 0;
        }
        lines[0] = (new StringBuffer()).append("Combat score : ").append(combatScore).append("%").toString();
        lines[1] = (new StringBuffer()).append("Number of kills: ").append(killCount).toString();
        if(gameMode==2)
        {
        lines[2] = (new StringBuffer()).append("Score : ").append(endlessScore).append("Points").toString();
        lines[3] = (new StringBuffer()).append("Highest score : ").append(player.highScore).append("Points").toString();
        } else
        {
        lines[2] = (new StringBuffer()).append("Incentive:  ").append(selectedIndex).append("Gold").toString();
        lines[3] = (new StringBuffer()).append("Total assets:").append(gold).append("Gold").toString();
        }
        drawList(bufferGraphics, 0, listTop, frameWidth, listHeight, lines, -1);
    }

    private void showLoadingScreen()
    {
        drawButton(bufferGraphics, 0, screenHeight / 2, screenWidth, fontHeight + 4, false, 0, null, true, false, "www.gamestudio.example, loading");
    }

    private void drawDialog()
    {
		int rowHeight = fontHeight + 4;
        int left = screenWidth / 4;
        int top = screenHeight / 4;
        int width = screenWidth / 2;
        int height = screenHeight / 2;
        bufferGraphics.setColor(0x00FF4900);
        bufferGraphics.fillRect(left, top, width, height);
        bufferGraphics.setColor(0);
        // The black panel stops rowHeight short of the bottom, which leaves a strip for the button
        // labels.
        bufferGraphics.fillRect(left + 2, top + 2, width - 4, height - rowHeight);
        // dialogType picks the buttons: 0 gives Yes/No, 1 gives OK, and any other value gives none.
        switch(dialogType)
        {
        case 0:
                bufferGraphics.setColor(0x00FFFFFF);
                bufferGraphics.drawString("Yes", left + 2, top + height - 2, 36);
                bufferGraphics.drawString("No", left + width - 2, top + height - 2, 40);
                break;

            case 1:
                bufferGraphics.setColor(0x00FFFFFF);
                bufferGraphics.drawString("OK", screenWidth / 2, top + height - 2, 33);
                break;

            default:
                break;
        }
        drawTextBox(bufferGraphics, left + 2, top + 2, width - 4, height - 4 - rowHeight, 0x00FFFFFF, dialogText);
    }

    private void drawProgressBar()
    {
        int left = (screenWidth - 120) / 2;
        int top = (screenHeight - 48) / 2;
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(left, top, 120, 48);
        bufferGraphics.setColor(217, 190, 83);
        bufferGraphics.drawRect(left + 1, top + 1, 117, 45);
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.drawString(gameTexts[42], centerX, top + 8, 17);
        bufferGraphics.setColor(217, 190, 83);
        bufferGraphics.drawRect(centerX - 31, top + 35, 62, 5);
        bufferGraphics.setColor(255, 36, 0);
        // animationStep runs from 0 to 6. Each call draws that many 9 px segments at a 10 px
        // pitch, so six segments span 59 px inside the 62 px outline. The step then advances and
        // wraps back to 0.
        for(int i = 0; i < animationStep; i++)
            bufferGraphics.fillRect((centerX - 29) + i * 10, top + 37, 9, 2);
        animationStep++;
        if(animationStep > 6)
            animationStep = 0;
    }

    // Appends an entry to the fixed-size queue; silently ignored once the queue is full.
    private void enqueue(int tag, int index, int depth)
    {
        if(drawQueueCount >= DRAW_QUEUE_SIZE)
        {
            return;
        } else
        {
            // The casts to short truncate values outside -32768 to 32767.
            drawTag[drawQueueCount] = (short)tag;
            drawIndex[drawQueueCount] = (short)index;
            drawDepth[drawQueueCount] = (short)depth;
            drawQueueCount++;
            return;
        }
    }


    /**
     * Full-screen canvas that draws the game scene. renderScene paints the map, the depth-sorted
     * sprites, overlays, the HUD and the message box into bufferGraphics.
     */
    /**
     * Draws one frame. It also advances state: flashCounter, defeatFreeze, burstFrame, messageTimer and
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
            this.cameraY += 2;
        }
        // Clamp to the far edge first, then to 0. On a map smaller than the screen the upper limit
        // goes negative, and the later lower clamp leaves the camera at 0. Example: mapHeight 320
        // and screenHeight 208 give a largest cameraY of 111.
        if (this.cameraY > this.mapHeight - this.screenHeight - 1) {
            this.cameraY = (short) (this.mapHeight - this.screenHeight - 1);
        }
        if (this.cameraX > this.mapWidth - this.screenWidth - 1) {
            this.cameraX = (short) (this.mapWidth - this.screenWidth - 1);
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        // viewRight and viewBottom hold the last visible map pixel on the right and bottom. Every
        // cull test below compares against them. Example: cameraX 37 and screenWidth 176 give 212.
        this.viewRight = (short) (this.cameraX + this.screenWidth - 1);
        this.viewBottom = (short) (this.cameraY + this.screenHeight - 1);
        int tileCol0 = this.cameraX / 16;
        int tileRow0 = this.cameraY / 16;
        int tileCol1 = this.viewRight / 16;
        int tileRow1 = this.viewBottom / 16;
        // Pixel offset of the first partly visible tile. Example: cameraX 37 gives tileCol0 2 and
        // drawX 32 - 37 = -5.
        drawX = (tileCol0 << 4) - this.cameraX;
        drawY = (tileRow0 << 4) - this.cameraY;
        int row, col, unitType;
        // While paused, the screen flashes white and black with flashCounter parity and counts down
        // to 0. No map is drawn, but sprites are still drawn over the fill.
        if (this.paused) {
            if (this.flashCounter % 2 == 1)
                this.bufferGraphics.setColor(255, 255, 255);
            else
                this.bufferGraphics.setColor(0, 0, 0);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.flashCounter > 0)
                this.flashCounter--;
        } else if (this.defeatFreeze) {
            // flashCounter 2 fills black and 1 fills red. The map layer is skipped while defeatFreeze is
            // set.
            if (this.flashCounter == 2)
                this.bufferGraphics.setColor(0, 0, 0);
            else if (this.flashCounter == 1)
                this.bufferGraphics.setColor(255, 36, 0);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // defeatFreeze clears only on the frame after flashCounter reaches 0, so the fill is drawn
            // once more at 0.
            if (this.flashCounter > 0) {
                this.flashCounter--;
            } else {
                this.defeatFreeze = false;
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
                    drawClipped(this.bufferGraphics, drawX + (col - tileCol0 << 4), drawY + (row - tileRow0 << 4), this.tileImage, unitType << 4, localRow << 4, 16, 16);
                    // With stageConfig[7] at 8 or 14, tile (6, 14) gets a two-frame overlay that
                    // alternates with battleTimer.
                    if ((this.stageConfig[7] == 8 || this.stageConfig[7] == 14) &&
                            unitType == 6 && localRow == 14) {
                        drawClipped(this.bufferGraphics, drawX + (col - tileCol0 << 4) - 2,
                                drawY + (row - tileRow0 << 4) - 14, this.spriteImages[12],
                                (this.battleTimer % 2) * 20, 0, 20, 30);
                    }
                }
            }
            int j;
            for (j = 0; j < this.fieldObjects.length; j++) {
                // Effects of kind 100 and above are drawn here with the map, under all sprites. In
                // state 1 they show only on odd timer values, so they blink. The source row is
                // (kind - 100) * 16.
                if (this.fieldObjects[j].state != 0 && this.fieldObjects[j].kind >= 100 &&
                        this.fieldObjects[j].x + 8 > this.cameraX &&
                        this.fieldObjects[j].x < this.viewRight &&
                        this.fieldObjects[j].y + 16 > this.cameraY &&
                        this.fieldObjects[j].y < this.viewBottom &&
                        (this.fieldObjects[j].state != 1 ||
                                this.fieldObjects[j].timer % 2 != 0)) {
                    drawClipped(this.bufferGraphics, this.fieldObjects[j].x - this.cameraX - 8,
                            this.fieldObjects[j].y - this.cameraY - 8, this.itemImage, 0, (this.fieldObjects[j].kind - 100) << 4, 16, 16);
                }
            }
        }


        // 按Y坐标排序
        // 玩家和怪物
        this.drawQueueCount = 0;
        // Draw tags passed here are read back from drawTag[i] by the draw loop. Monsters use their
        // kind directly (0 to 8), the player uses 100, enemies 200 plus kind, fieldObjects 300 plus
        // kind, and the escort unit 400 plus kind. drawQueueCount is reset to 0 first so the queue
        // starts empty each frame.
        enqueue(100, 0, this.player.y); // 将玩家加入绘制队列
        for (int i = 0; i < this.monsters.length; i++) {
            // Cull margins allow for the sprite rising about 30 pixels above the unit's y and 8
            // pixels to either side.
            if (this.monsters[i].state != 0 && this.monsters[i].posX + 8 >= this.cameraX &&
                    this.monsters[i].posX - 8 <= this.viewRight &&
                    this.monsters[i].posY + 4 >= this.cameraY &&
                    this.monsters[i].posY - 30 <= this.viewBottom) {
                enqueue(this.monsters[i].type, i, this.monsters[i].posY);
            }
        }
        // 敌人
        for (int i = 0; i < this.projectiles.length; i++) {
            // Only enemy kinds up to 11 join the depth sort. Kinds 12 to 14 are drawn after all
            // sorted sprites. Enemies are not culled to the view.
            if (this.projectiles[i].state >= 1 && this.projectiles[i].type <= 11) {
                enqueue(200 + this.projectiles[i].type, i, this.projectiles[i].posY);
            }
        }
        // 特效
        for (int i = 0; i < this.fieldObjects.length; i++) {
            if (this.fieldObjects[i].state != 0) {
                if (this.fieldObjects[i].kind < 3 &&
                        this.fieldObjects[i].x + 16 > this.cameraX &&
                        this.fieldObjects[i].x < this.viewRight &&
                        this.fieldObjects[i].y + 24 > this.cameraY &&
                        this.fieldObjects[i].y < this.viewBottom) {
                    // Small effects sort by y + 8. The 64x48 effects of kinds 6 to 13 sort by y +
                    // 48, their lower edge, so units standing in front of them are drawn over
                    // them.
                    enqueue(300 + this.fieldObjects[i].kind, i, this.fieldObjects[i].y + 8);
                } else if (this.fieldObjects[i].kind >= 6 && this.fieldObjects[i].kind <= 13 &&
                        this.fieldObjects[i].x + 64 > this.cameraX &&
                        this.fieldObjects[i].x < this.viewRight &&
                        this.fieldObjects[i].y + 48 > this.cameraY &&
                        this.fieldObjects[i].y < this.viewBottom) {
                    enqueue(300 + this.fieldObjects[i].kind, i, this.fieldObjects[i].y + 48);
                }
            }
        }
        // 活动单位
        if (this.escort.state > 0) {
            if (this.escort.type == 9) {
                // A kind 9 unit is drawn from y - 41 with height 82, so y + 41 is its bottom edge
                // and the point it sorts by.
                enqueue(400 + this.escort.type, 0, this.escort.posY + 41);
            } else {
                enqueue(400 + this.escort.type, 0, this.escort.posY);
            }
        }

        // Stable bubble sort on drawDepth, ascending. It swaps only on strict greater-than, so
        // items with equal depth keep their enqueue order: player, then monsters, enemies,
        // fieldObjects, escort unit. The lowest y is drawn first, and items nearer the bottom of the
        // screen paint over it. drawTag and drawIndex must be swapped in step with drawDepth, or
        // tags and indices come apart.
        for (int n = 0; n < this.drawQueueCount - 1; n++) {
            for (int k = this.drawQueueCount - 1; k > n; k--) {
                if (this.drawDepth[k - 1] > this.drawDepth[k]) {
                    short tmp = this.drawDepth[k - 1];
                    this.drawDepth[k - 1] = this.drawDepth[k];
                    this.drawDepth[k] = tmp;
                    tmp = this.drawIndex[k - 1];
                    this.drawIndex[k - 1] = this.drawIndex[k];
                    this.drawIndex[k] = tmp;
                    tmp = this.drawTag[k - 1];
                    this.drawTag[k - 1] = this.drawTag[k];
                    this.drawTag[k] = tmp;
                }
            }
        }

        // The shield is drawn before the sorted sprites, so it always sits behind them. It shows
        // on odd frames only, so it flickers.
        if (this.player.buffTimer > 0 && this.battleTimer % 2 == 1) {
            drawX = this.player.x - this.cameraX - 15;
            drawY = this.player.y - this.cameraY - 44;
            if (this.player.buffType == 1) {
                drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[20], 0, 0, 30, 44);
            } else {
                drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[20], 30, 0, 30, 44);
            }
        }

        // 绘制按Y排序后的元素
        for (int i = 0; i < this.drawQueueCount; i++) {
            short uid = this.drawIndex[i];
            int sx, sy;
            // Player frame indices select a framePartCodes row, so each must stay below its 476 rows.
            // The highest index used is 472 + 3 = 475.
            if (this.drawTag[i] == 100) { // 玩家
                sx = this.player.x - this.cameraX;
                sy = this.player.y - this.cameraY;
                this.bufferGraphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                if (this.player.state == 3) {
                    spriteIdx = this.player.direction;
                } else if (this.player.state == 4) {
                    spriteIdx = 4 + (this.player.direction << 2) + this.player.frame;
                } else if (this.player.state == 5) {
                    spriteIdx = 20 + (this.player.direction << 2) + this.player.frame;
                } else if (this.player.state == 8) {
                    // Four 12-frame blocks from 36: the pose comes from characterData, then 3 frames per
                    // direction. Example: pose 1, direction 2, frame 0 gives 36 + 12 + 6 = 54.
                    spriteIdx = 36 + this.characterData[this.player.role][this.player.step] * 12 + this.player.direction * 3 + this.player.frame;
                } else if (this.player.state == 9) {
                    // Entries from skillIndex + 5 onward in a characterData row pick the state 9 pose
                    // family. A value matching none of the ranges leaves spriteIdx as set by the
                    // previously drawn item.
                    if (this.characterData[this.player.role][this.player.step + 5] == 12) {
                        spriteIdx = 84 + this.player.direction * 3 + this.player.frame;
                    } else if (this.characterData[this.player.role][this.player.step + 5] >= 1 && this.characterData[this.player.role][this.player.step + 5] <= 5) {
                        spriteIdx = 168 + this.player.direction * 5 + this.player.frame;
                    } else if (this.characterData[this.player.role][this.player.step + 5] == 11) {
                        spriteIdx = 96 + this.player.direction * 5 + this.player.frame;
                    } else if (this.characterData[this.player.role][this.player.step + 5] >= 6 && this.characterData[this.player.role][this.player.step + 5] <= 10) {
                        spriteIdx = 116 + this.player.direction * 3 + this.player.frame;
                    } else if (this.characterData[this.player.role][this.player.step + 5] == 15) {
                        spriteIdx = 156 + this.player.direction * 3 + this.player.frame;
                    } else if (this.characterData[this.player.role][this.player.step + 5] == 13) {
                        if (this.player.stateTimer > 5) {
                            spriteIdx = 128 + this.player.direction * 7 + this.player.frame;
                        } else {
                            spriteIdx = 84 + this.player.direction * 3 + this.player.frame;
                        }
                    } else if (this.characterData[this.player.role][this.player.step + 5] == 14) {
                        if (this.player.stateTimer > 5) {
                            spriteIdx = 132 + this.player.direction * 7 + this.player.frame;
                        } else {
                            spriteIdx = 84 + this.player.direction * 3 + this.player.frame;
                        }
                    } else if (this.characterData[this.player.role][this.player.step + 5] >= 16 && this.characterData[this.player.role][this.player.step + 5] <= 20) {
                        spriteIdx = 116 + this.player.direction * 3 + this.player.frame;
                    }
                    if (this.characterData[this.player.role][this.player.step + 5] >= 11 && this.characterData[this.player.role][this.player.step + 5] <= 15 && this.player.frame % 2 == 1) {
                        this.bufferGraphics.drawImage(this.spriteImages[13], sx - 15, sy - 30, 0);
                    }
                } else if (this.player.state == 10) {
                    spriteIdx = 116 + this.player.direction * 3 + this.player.frame;
                } else if (this.player.state == 11) {
                    spriteIdx = 188 + this.player.frame;
                    if (this.player.frame % 2 == 1) {
                        if (this.player.dashStatus > 0) {
                            drawClipped(this.bufferGraphics, sx - 15, sy - 44, this.spriteImages[20], 0, 0, 30, 44);
                        } else {
                            this.bufferGraphics.drawImage(this.spriteImages[13], sx - 15, sy - 30, 0);
                        }
                    }
                } else if (this.player.state == 13 || this.player.state == 14 || this.player.state == 18) {
                    spriteIdx = 192 + this.player.direction * 3 + this.player.frame;
                } else if (this.player.state == 15) {
                    spriteIdx = 204 + (this.player.direction << 2) + this.player.frame;
                    sy -= this.player.jumpHeight;
                }
            } else if (this.drawTag[i] == 7 || this.drawTag[i] == 8) {
                sx = this.monsters[uid].posX - this.cameraX;
                sy = this.monsters[uid].posY - this.cameraY;
                if (this.monsters[uid].state >= 2) {
                    this.bufferGraphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                }
                // A kind 8 monster in state 2 shows only a blinking marker on even timer values.
                // It then skips its parts and HP bar.
                if (this.monsters[uid].state == 2 && this.drawTag[i] == 8) {
                    if (this.monsters[uid].timer % 2 == 0) {
                        drawClipped(this.bufferGraphics, sx - 6, sy - 32, this.spriteImages[19], 0, 0, 13, 37);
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
                    } else if (this.monsters[uid].type == 7) {
                        // Kind 7 always takes its state 8 pose from row 0 of characterData, whatever its
                        // id.
                        spriteIdx = 36 + this.characterData[0][this.monsters[uid].destX] * 12 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else {
                        spriteIdx = 36 + this.characterData[this.monsters[uid].id][this.monsters[uid].destX] * 12 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    }
                } else if (this.monsters[uid].state == 9) {
                    if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] == 12) {
                        spriteIdx = 84 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] >= 1 && this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] <= 5) {
                        spriteIdx = 168 + this.monsters[uid].direction * 5 + this.monsters[uid].frame;
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] == 11) {
                        spriteIdx = 96 + this.monsters[uid].direction * 5 + this.monsters[uid].frame;
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] >= 6 && this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] <= 10) {
                        spriteIdx = 116 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] == 15) {
                        spriteIdx = 156 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] == 13) {
                        if (this.monsters[uid].timer > 4) {
                            spriteIdx = 128 + this.monsters[uid].direction * 7 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 84 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        }
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] == 14) {
                        if (this.monsters[uid].timer > 4) {
                            spriteIdx = 132 + this.monsters[uid].direction * 7 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 84 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        }
                    } else if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] >= 16 && this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] <= 20) {
                        spriteIdx = 116 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    }
                    if (this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] >= 11 && this.characterData[this.monsters[uid].id][this.monsters[uid].destX + 5] <= 15 && this.monsters[uid].frame % 2 == 1) {
                        this.bufferGraphics.drawImage(this.spriteImages[13], sx - 15, sy - 30, 0);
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
                    this.bufferGraphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                    spriteIdx = 204 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                    sy -= this.monsters[uid].jumpHeight;
                }
            } else if (this.drawTag[i] >= 0 && this.drawTag[i] < 7) {
                sx = this.monsters[uid].posX - this.cameraX;
                int baseY = this.monsters[uid].posY - this.cameraY;
                if (this.monsters[uid].state == 2 && this.drawTag[i] < 2) {
                    if (this.monsters[uid].timer % 2 == 0) {
                        this.bufferGraphics.drawImage(this.spriteImages[19], sx - 6, baseY - 32, 0);
                    }
                    continue;
                } else {
                    if (this.monsters[uid].state >= 2) {
                        this.bufferGraphics.drawImage(this.shadowImage, sx - 8, baseY - 4, 0);
                    }
                    sy = baseY - this.monsters[uid].jumpHeight;
                    byte unitIdx;
                    // Kinds 4 and 5 reuse kind 0's frame blocks.
                    if (this.monsters[uid].type == 4 || this.monsters[uid].type == 5) {
                        unitIdx = 0;
                    } else {
                        unitIdx = this.monsters[uid].type;
                    }
                    if (this.monsters[uid].state == 3 || this.monsters[uid].state == 7 || this.monsters[uid].state == 2) {
                        if (this.monsters[uid].type == 6) {
                            spriteIdx = 456 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].type == 3) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            // Each kind owns a 16-frame block at 220 (2 frames per direction) and
                            // at 268 (4 per direction). Example: kind 2, direction 1, frame 1
                            // gives 220 + 32 + 2 + 1 = 255.
                            spriteIdx = 220 + (unitIdx << 4) + (this.monsters[uid].direction << 1) + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 4 || this.monsters[uid].state == 12) {
                        if (this.monsters[uid].type == 6) {
                            spriteIdx = 456 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 8) {
                        if (this.monsters[uid].type == 2) {
                            spriteIdx = 252 + (this.monsters[uid].direction << 1) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].type == 6) {
                            spriteIdx = 348 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].type == 3) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else if (this.monsters[uid].timer > 4) {
                            spriteIdx = 268 + (unitIdx << 4) + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 332 + (unitIdx << 3) + this.monsters[uid].direction;
                        }
                    } else if (this.monsters[uid].state == 13) {
                        if (this.monsters[uid].type == 6) {
                            spriteIdx = 444 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        } else {
                            spriteIdx = 364 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                        }
                    } else if (this.monsters[uid].state == 14) {
                        spriteIdx = 376 + this.monsters[uid].direction * 3 + this.monsters[uid].frame;
                    } else if (this.monsters[uid].state == 15) {
                        if (this.monsters[uid].type == 6) {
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
                        this.bufferGraphics.drawImage(this.shadowImage, sx - 8, sy - 4, 0);
                        if (this.monsters[uid].type == 6) {
                            spriteIdx = 472 + this.monsters[uid].direction;
                        } else {
                            spriteIdx = 388 + (this.monsters[uid].direction << 2) + this.monsters[uid].frame;
                        }
                    }
                }
            } else if (this.drawTag[i] >= 200 && this.drawTag[i] < 300) { // 敌人
                // The tag is rewritten in place to the bare enemy kind, so the checks below
                // compare against kinds. Every enemy branch ends in continue, so the parts loop
                // and HP bar never see the rewritten value.
                this.drawTag[i] -= 200;
                // Enemy in state 1 with timer 0: only the middle frame (x 33) of the 33-pixel
                // burst strip is drawn.
                if (this.projectiles[uid].state == 1 && this.projectiles[uid].timer == 0) {
                    drawClipped(this.bufferGraphics, this.projectiles[uid].posX - this.cameraX - 16, this.projectiles[uid].posY - this.cameraY - 15, this.spriteImages[5], 33, 0, 33, 29);
                    continue;
                } else if (this.drawTag[i] == 4 || this.drawTag[i] == 9 || this.drawTag[i] == 1 || this.drawTag[i] == 5) {
                    drawX = this.projectiles[uid].posX - this.cameraX - 19;
                    drawY = this.projectiles[uid].posY - this.cameraY - 59;
                    int frameIdx;
                    if (this.drawTag[i] == 4) {
                        frameIdx = 47;
                    } else {
                        frameIdx = 46;
                    }
                    // Strips of 39x63 frames, with frame selecting the column. Kind 4 uses image
                    // 47 and kinds 1, 5 and 9 use image 46.
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[frameIdx], this.projectiles[uid].frame * 39, 0, 39, 63);
                    continue;
                } else if (this.drawTag[i] == 3) {
                    // Kind 3 takes partTable2 rows 32 to 35, one per direction.
                    int tableRow = 32 + this.projectiles[uid].direction;
                    imageIdx = 29 + this.partTable2[tableRow][0];
                    drawX = this.projectiles[uid].posX - this.cameraX + this.partTable2[tableRow][1];
                    drawY = this.projectiles[uid].posY - this.cameraY + this.partTable2[tableRow][2];
                    srcX = this.partTable2[tableRow][3];
                    srcY = this.partTable2[tableRow][4];
                    width = this.partTable2[tableRow][5];
                    height = this.partTable2[tableRow][6];
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[imageIdx], srcX, srcY, width, height);
                    continue;
                } else if (this.drawTag[i] == 6 || this.drawTag[i] == 7) {
                    drawX = this.projectiles[uid].posX - this.cameraX - 11;
                    drawY = this.projectiles[uid].posY - this.cameraY - 12;
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[44], this.projectiles[uid].frame * 22, 0, 22, 24);
                    continue;
                } else if (this.drawTag[i] == 8) {
                    drawX = this.projectiles[uid].posX - this.cameraX;
                    drawY = this.projectiles[uid].posY - this.cameraY;
                    // Directions 0 and 2 use a vertical 19x80 strip. Other directions use a
                    // horizontal 80x19 strip stepped down by frame.
                    if (this.projectiles[uid].direction == 0 || this.projectiles[uid].direction == 2) {
                        drawClipped(this.bufferGraphics, drawX - 10, drawY - 40, this.spriteImages[49], this.projectiles[uid].frame * 19, 0, 19, 80);
                    } else {
                        drawClipped(this.bufferGraphics, drawX - 40, drawY - 10, this.spriteImages[50], 0, this.projectiles[uid].frame * 19, 80, 19);
                    }
                    continue;
                }
                continue;
            } else if (this.drawTag[i] >= 300 && this.drawTag[i] < 400) { // 特效
                int ex = this.fieldObjects[uid].x - this.cameraX;
                int ey = this.fieldObjects[uid].y - this.cameraY;
                if (this.fieldObjects[uid].kind >= 6 && this.fieldObjects[uid].kind <= 13) {
                    if (this.fieldObjects[uid].state == 3) {
                        this.bufferGraphics.drawImage(this.spriteImages[28], ex, ey, 0);
                    } else if (this.fieldObjects[uid].state == 2) {
                        // State 2 shows a staged icon from attackCooldown: 13 and up gives icon 2,
                        // 11 to 12 icon 3, 9 to 10 icon 4. At 8 or below nothing is drawn.
                        if (this.attackCooldown > 12) {
                            drawIcon(this.bufferGraphics, 2, ex, ey);
                        } else if (this.attackCooldown > 10 && this.attackCooldown <= 12) {
                            drawIcon(this.bufferGraphics, 3, ex, ey);
                        } else if (this.attackCooldown > 8 && this.attackCooldown <= 10) {
                            drawIcon(this.bufferGraphics, 4, ex, ey);
                        }
                    }
                    continue;
                } else if (this.fieldObjects[uid].kind < 2) {
                    // Kinds 0 and 1 use images 26 and 27. In state 1 with timer above 0, a burst
                    // frame is drawn instead.
                    if (this.fieldObjects[uid].state != 1 || this.fieldObjects[uid].timer <= 0) {
                        drawClipped(this.bufferGraphics, ex - 8, ey - 16,
                                this.spriteImages[26 + this.fieldObjects[uid].kind], 0, 0, 16, 24);
                    } else {
                        // Burst strip of three 33-pixel frames. Timer 2 gives x 0 and timer 1
                        // gives x 33.
                        drawClipped(this.bufferGraphics, ex - 17, ey - 16,
                                this.spriteImages[5], (2 - this.fieldObjects[uid].timer) * 33, 0, 33, 29);
                    }
                    continue;
                } else {
                    if (this.fieldObjects[uid].kind == 2) {
                        drawClipped(this.bufferGraphics, ex, ey, this.itemImage, 0, 80, 16, 16);
                    }
                    continue;
                }
            } else {
                // The tag is reduced to the bare unit kind in place. This branch always continues,
                // so the parts loop below is reached only by the player and monster tags.
                this.drawTag[i] -= 400;
                int ux = this.escort.posX - this.cameraX;
                int uy = this.escort.posY - this.cameraY;
                if (this.drawTag[i] == 9) {
                    drawClipped(this.bufferGraphics, ux - 15, uy - 41, this.escortImages[0], this.escort.frame * 31, 0, 31, 82);
                    if (this.escort.timer > 0) {
                        drawClipped(this.bufferGraphics, ux - 17, uy - 15, this.spriteImages[5], (2 - this.escort.timer) * 33, 0, 33, 29);
                    }
                    if (this.escort.state == 1) {
                        drawClipped(this.bufferGraphics, ux, uy - 28, this.spriteImages[12], this.escort.frame * 20, 0, 20, 30);
                        drawClipped(this.bufferGraphics, ux - 15, uy, this.spriteImages[12], this.escort.frame * 20, 0, 20, 30);
                    }
                    uy -= 46;
                } else if (this.drawTag[i] == 10) {
                    this.bufferGraphics.drawImage(this.shadowImage, ux - 8, uy - 4, 0);
                    if (this.escort.state == 3 || this.escort.state == 2) {
                        drawClipped(this.bufferGraphics, ux - 11, uy - 31, this.escortImages[0], this.escort.direction * 23, 0, 23, 34);
                    } else if (this.escort.state == 4) {
                        drawClipped(this.bufferGraphics, ux - 11, uy - 31, this.escortImages[0], 92 + ((this.escort.direction << 2) + this.escort.frame) * 23, 0, 23, 34);
                    } else if (this.escort.state == 13) {
                        drawClipped(this.bufferGraphics, ux - 9, uy - 28, this.escortImages[1], this.escort.direction * 17, 0, 17, 30);
                        drawClipped(this.bufferGraphics, ux - 17, uy - 15, this.spriteImages[5], (2 - this.escort.timer) * 33, 0, 33, 29);
                    } else if (this.escort.state == 1) {
                        if (this.escort.hp <= 0) {
                            drawClipped(this.bufferGraphics, ux - 16, uy - 12, this.escortImages[1], 100, 32, 32, 16);
                        } else if (this.escort.timer % 2 == 0) {
                            this.bufferGraphics.drawImage(this.spriteImages[19], ux - 6, uy - 32, 0);
                        }
                    } else if (this.escort.state == 0 && this.escort.hp <= 0) {
                        drawClipped(this.bufferGraphics, ux - 16, uy - 12, this.escortImages[1], 100, 32, 32, 16);
                    }
                    uy -= 36;
                }
                if (this.escort.state > 0) {
                    // maxHp must be nonzero. A living unit always shows at least one pixel: hp 3
                    // of 100 gives 48 / 100 = 0, which is raised to 1.
                    width = 16 * this.escort.hp / this.escort.maxHp;
                    if (this.escort.hp > 0 && width == 0) {
                        width = 1;
                    }
                    this.bufferGraphics.setColor(255, 255, 255);
                    this.bufferGraphics.fillRect(ux - 9, uy, 18, 4);
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(ux - 8, uy + 1, 16, 2);
                    this.bufferGraphics.setColor(255, 0, 0);
                    this.bufferGraphics.fillRect(ux - 8, uy + 1, width, 2);
                }
                continue;
            }

            // 绘制部件
            for (int j = 0; j < 3; j++) {
                int part;
                // Each framePartCodes row lists up to three part codes for one sprite frame, and a
                // negative code marks an empty slot. The thousands range selects the table: below
                // 1000 partTable0, 1000s partTable1, 2000s partTable2, 3000s partTable3, 4000s
                // partTable4, 5000s partTable5.
                if ((part = this.framePartCodes[spriteIdx][j]) >= 0) {
                    if (part < 1000) {
                        int tallPart;
                        if (this.drawTag[i] == 100) {
                            imageIdx = this.partTable0[part][0] + 57;
                            tallPart = tallPartFlag(this.player.role, part);
                        } else if (this.monsters[uid].id < 17) {
                            imageIdx = this.partTable0[part][0] + 61;
                            tallPart = tallPartFlag(this.monsters[uid].id, part);
                        } else {
                            imageIdx = this.partTable0[part][0] + 61;
                            tallPart = 0;
                        }
                        drawX = sx + this.partTable0[part][1];
                        drawY = sy + this.partTable0[part][2];
                        srcX = this.partTable0[part][3];
                        srcY = this.partTable0[part][4];
                        width = this.partTable0[part][5];
                        height = this.partTable0[part][6];
                        // When tallPartFlag reports 1, the part grows 6 pixels upward. Parts 44
                        // and 46 instead shift their source down 6 and keep their size.
                        if (tallPart == 1) {
                            if (part != 44 && part != 46) {
                                height += 6;
                                drawY -= 6;
                            } else {
                                srcY += 6;
                            }
                        }
                    } else if (part >= 1000 && part < 2000) {
                        part -= 1000;
                        if (this.drawTag[i] == 100) {
                            imageIdx = 60;
                        } else {
                            imageIdx = 64;
                        }
                        drawX = sx + this.partTable1[part][0];
                        drawY = sy + this.partTable1[part][1];
                        srcX = this.partTable1[part][2];
                        srcY = this.partTable1[part][3];
                        width = this.partTable1[part][4];
                        height = this.partTable1[part][5];
                    } else if (part >= 2000 && part < 3000) {
                        part -= 2000;
                        // Codes from 2500 up reuse partTable2 rows with the image index shifted
                        // by 4. Example: 2503 reads row 3 with image partTable2[3][0] + 4 + 29.
                        if (part >= 500) {
                            part -= 500;
                            imageIdx = this.partTable2[part][0] + 4;
                        } else {
                            imageIdx = this.partTable2[part][0];
                        }
                        imageIdx += 29;
                        drawX = sx + this.partTable2[part][1];
                        drawY = sy + this.partTable2[part][2];
                        srcX = this.partTable2[part][3];
                        srcY = this.partTable2[part][4];
                        width = this.partTable2[part][5];
                        height = this.partTable2[part][6];
                    } else if (part >= 3000 && part < 4000) {
                        part -= 3000;
                        imageIdx = this.partTable3[part][0];
                        drawX = sx + this.partTable3[part][1];
                        drawY = sy + this.partTable3[part][2];
                        srcX = this.partTable3[part][3];
                        srcY = this.partTable3[part][4];
                        width = this.partTable3[part][5];
                        height = this.partTable3[part][6];
                    } else if (part >= 4000 && part < 5000) {
                        part -= 4000;
                        imageIdx = this.partTable4[part][0];
                        // Monster tags 4 and 5 take equipment parts from an image 31 slots lower
                        // than the table lists.
                        if (this.drawTag[i] == 5 || this.drawTag[i] == 4) {
                            imageIdx -= 31;
                        }
                        drawX = sx + this.partTable4[part][1];
                        drawY = sy + this.partTable4[part][2];
                        srcX = this.partTable4[part][3];
                        srcY = this.partTable4[part][4];
                        width = this.partTable4[part][5];
                        height = this.partTable4[part][6];
                    } else if (part >= 5000 && part < 6000) {
                        part -= 5000;
                        imageIdx = this.partTable5[part][0];
                        drawX = sx + this.partTable5[part][1];
                        // Body parts bob one pixel on odd frames. Parts 44 to 47 also alternate
                        // their source x between 0 and 14.
                        drawY = sy + this.partTable5[part][2] + this.monsters[uid].frame % 2;
                        if (part >= 44 && part < 48) {
                            srcX = 14 * (this.monsters[uid].frame % 2);
                        } else {
                            srcX = this.partTable5[part][3];
                        }
                        srcY = this.partTable5[part][4];
                        width = this.partTable5[part][5];
                        height = this.partTable5[part][6];
                    }
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[imageIdx], srcX, srcY, width, height);
                }
            }
            // 绘制生命值
            if (this.drawTag[i] < 10 && this.monsters[uid].state > 1) {
                int barX, barY;
                if (this.monsters[uid].type >= 6) {
                    barX = this.monsters[uid].posX - this.cameraX - 8;
                    barY = this.monsters[uid].posY - this.cameraY - 37;
                    width = 16 * this.monsters[uid].hp / this.monsters[uid].maxHp;
                    if (this.monsters[uid].hp > 0 && width == 0) {
                        width = 1;
                    }
                    this.bufferGraphics.setColor(255, 255, 255);
                    this.bufferGraphics.fillRect(barX - 1, barY - 1, 18, 4);
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(barX, barY, 16, 2);
                    this.bufferGraphics.setColor(255, 0, 0);
                    this.bufferGraphics.fillRect(barX, barY, width, 2);
                } else {
                    barX = this.monsters[uid].posX - this.cameraX - 5;
                    barY = this.monsters[uid].posY - this.cameraY - 31;
                    // Kinds below 6 use a 10-pixel bar. Only kinds 4 and 5 get the white border.
                    width = 10 * this.monsters[uid].hp / this.monsters[uid].maxHp;
                    if (this.monsters[uid].hp > 0 && width == 0) {
                        width = 1;
                    }
                    if (this.monsters[uid].type >= 4) {
                        this.bufferGraphics.setColor(255, 255, 255);
                        this.bufferGraphics.fillRect(barX - 1, barY - 1, 12, 4);
                    }
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(barX, barY, 10, 2);
                    this.bufferGraphics.setColor(255, 0, 0);
                    this.bufferGraphics.fillRect(barX, barY, width, 2);
                }
                // 绘制数值
                if (this.monsters[uid].damageTimer > 0) {
                    // The damage number rises one pixel per frame as damageTimer counts down.
                    // Example: damageTimer 10 lifts it 2 pixels.
                    barY -= 12 - this.monsters[uid].damageTimer;
                    // Digits are 5-pixel cells on damageDigitsImage, which assumes damageTaken below 1000.
                    // Example: 247 gives source x 10, 20, then 35.
                    if (this.monsters[uid].damageTaken >= 100) {
                        short num = this.monsters[uid].damageTaken;
                        drawClipped(this.bufferGraphics, barX - 1, barY, this.damageDigitsImage, num / 100 * 5, 0, 5, 7);
                        num %= 100;
                        drawClipped(this.bufferGraphics, barX + 3, barY, this.damageDigitsImage, num / 10 * 5, 0, 5, 7);
                        height = num % 10;
                        drawClipped(this.bufferGraphics, barX + 7, barY, this.damageDigitsImage, height * 5, 0, 5, 7);
                    } else if (this.monsters[uid].damageTaken >= 10 && this.monsters[uid].damageTaken < 100) {
                        drawClipped(this.bufferGraphics, barX + 2, barY, this.damageDigitsImage,
                                (this.monsters[uid].damageTaken / 10) * 5, 0, 5, 7);
                        drawClipped(this.bufferGraphics, barX + 7, barY, this.damageDigitsImage,
                                (this.monsters[uid].damageTaken % 10) * 5, 0, 5, 7);
                    } else {
                        drawClipped(this.bufferGraphics, barX + 3, barY, this.damageDigitsImage, this.monsters[uid].damageTaken * 5, 0, 5, 7);
                    }
                }
                if (this.monsters[uid].statusTimer > 0) {
                    drawX = this.monsters[uid].posX - this.cameraX - 10;
                    drawY = this.monsters[uid].posY - this.cameraY - 30;
                    // Status type 1 alternates cells 0 and 20, type 2 alternates 40 and 60, and
                    // any other type shows a fixed cell at 80.
                    if (this.monsters[uid].statusType == 1) {
                        drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[12],
                                (this.monsters[uid].statusTimer % 2) * 20, 0, 20, 30);
                    } else if (this.monsters[uid].statusType == 2) {
                        drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[12],
                                40 + (this.monsters[uid].statusTimer % 2) * 20, 0, 20, 30);
                    } else {
                        drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[12], 80, 0, 20, 30);
                    }
                }
                if (this.monsters[uid].state == 6 && this.monsters[uid].timer < 10) {
                    if (this.monsters[uid].timer % 3 == 0) {
                        drawClipped(this.bufferGraphics, barX - 1, barY, this.spriteImages[21], 0, 0, 13, 15);
                    } else if (this.monsters[uid].timer % 3 == 1) {
                        drawClipped(this.bufferGraphics, barX - 1, barY, this.spriteImages[21], 13, 0, 13, 15);
                    } else {
                        drawClipped(this.bufferGraphics, barX - 2, barY, this.spriteImages[21], 26, 0, 15, 15);
                    }
                }
                if (this.monsters[uid].type == 6 && this.monsters[uid].attackCount > 0) {
                    drawX = this.monsters[uid].posX - this.cameraX - 17;
                    drawY = this.monsters[uid].posY - this.cameraY - 31;
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[5],
                            (2 - this.monsters[uid].attackCount) * 33, 0, 33, 29);
                    // The render pass advances burstFrame itself, so each call consumes one
                    // animation frame. Drawing twice per game tick would play the burst twice as
                    // fast.
                    this.monsters[uid].attackCount--;
                }
            }
        }
        if (this.player.statusTimer > 0) {
            drawX = this.player.x - this.cameraX - 10;
            drawY = this.player.y - this.cameraY - 30;
            if (this.player.statusType == 1) {
                drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[12],
                        (this.player.statusTimer % 2) * 20, 0, 20, 30);
            } else if (this.player.statusType == 2) {
                drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[12],
                        40 + (this.player.statusTimer % 2) * 20, 0, 20, 30);
            } else {
                drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[12], 80, 0, 20, 30);
            }
        }
        if (this.player.state == 18) {
            drawX = this.player.x - this.cameraX - 10;
            drawY = this.player.y - this.cameraY - 40;
            drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[11], (this.player.stateTimer % 2) * 19, 0, 19, 12);
        }
        if (this.player.burstFrame > 0) {
            drawX = this.player.x - this.cameraX - 17;
            drawY = this.player.y - this.cameraY - 31;
            drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[5],
                    (2 - this.player.burstFrame) * 33, 0, 33, 29);
            this.player.burstFrame--;
        }
        short spr;
        // These projectile kinds are drawn after every sorted sprite, so they always appear on top.
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i].state != 0) {
                if (this.projectiles[i].type == 14) {
                    if (this.projectiles[i].state == 13) {
                        unitType = 22;
                    } else {
                        unitType = 14 + this.projectiles[i].direction;
                    }
                    // Kind 14 takes partTable3 rows 14 plus direction, or row 22 in state 13.
                    spr = this.partTable3[unitType][0];
                    drawX = this.projectiles[i].posX - this.cameraX + this.partTable3[unitType][1];
                    drawY = this.projectiles[i].posY - this.cameraY + this.partTable3[unitType][2];
                    srcX = this.partTable3[unitType][3];
                    srcY = this.partTable3[unitType][4];
                    width = this.partTable3[unitType][5];
                    height = this.partTable3[unitType][6];
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[spr], srcX, srcY, width, height);
                } else if (this.projectiles[i].type == 12 || this.projectiles[i].type == 13) {
                    drawX = this.projectiles[i].posX - this.cameraX - 4;
                    drawY = this.projectiles[i].posY - this.cameraY - 4;
                    // Kinds 12 and 13 pick adjacent 9x9 cells on image 45.
                    imageIdx = (this.projectiles[i].type - 12) * 9;
                    drawClipped(this.bufferGraphics, drawX, drawY, this.spriteImages[45], imageIdx, 0, 9, 9);
                }
            }
        }
        // Drops are not checked for state. Every entry is culled with a 16-pixel margin and drawn
        // from the same 8-column tile scheme as the map.
        for (int i = 0; i < this.overlayTiles.length; i++) {
            if (this.overlayTiles[i].x + 16 >= this.cameraX &&
                    this.overlayTiles[i].x <= this.viewRight &&
                    this.overlayTiles[i].y + 16 >= this.cameraY &&
                    this.overlayTiles[i].y <= this.viewBottom) {
                drawX = this.overlayTiles[i].x - this.cameraX;
                drawY = this.overlayTiles[i].y - this.cameraY;
                int dropCol = this.overlayTiles[i].kind % 8;
                int dropRow = this.overlayTiles[i].kind / 8;
                drawClipped(this.bufferGraphics, drawX, drawY, this.tileOverlayImage, dropCol << 4, dropRow << 4, 16, 16);
            }
        }

        // While paused the HUD, popups and messages are not drawn.
        if (this.paused) {
            return;
        }
        // 绘制提示文字
        if (this.player.popupTimer > 0) {
            unitType = this.player.popupAmount;
            int digits;
            // Counts decimal digits of popupAmount. A value of 0 counts as 0 digits.
            for (digits = 0; unitType > 0; digits++) {
                unitType /= 10;
            }
            drawX = this.player.x - this.cameraX;
            drawY = this.player.popupY - this.cameraY;
            // Keeps the popup from leaving the top of the screen.
            if (drawY < 0) {
                drawY = 0;
            }
            if (this.player.popupType == 100 || this.player.popupType == 101) {
                // Centering uses 5 pixels per digit. Example: 250 has 3 digits, so x = drawX - (15
                // + 11) / 2 = drawX - 13.
                int x = drawX - (digits * 5 + 11) / 2;
                this.bufferGraphics.setColor(0xFFFFFF);
                this.bufferGraphics.drawString("Be" + this.player.popupAmount + "Gold", x, drawY, 20);
            } else if (this.player.popupType >= 106 && this.player.popupType <= 108) {
                int x = drawX - (digits * 5 + 5) / 2;
                this.bufferGraphics.setColor(0xFFFFFF);
                this.bufferGraphics.drawString("Be" + this.player.popupAmount + "Life", x, drawY, 20);
            } else if (this.player.popupType >= 109 && this.player.popupType <= 111) {
                this.bufferGraphics.setColor(0xFFFFFF);
                String s = null;
                if (this.player.popupType == 109) {
                    s = "Life to fill! ";
                } else if (this.player.popupType == 110) {
                    s = "Skills to fill!";
                } else {
                    s = "All fill!！";
                }
                this.bufferGraphics.drawString(s, drawX, drawY, 20);
            } else if (this.player.popupType >= 102 && this.player.popupType <= 104) {
                this.bufferGraphics.setColor(0xFFFFFF);
                String s = null;
                if (this.player.popupType == 102) {
                    s = "Double attack!";
                } else if (this.player.popupType == 103) {
                    s = "Defense double!！";
                } else {
                    s = "All double!";
                }
                this.bufferGraphics.drawString(s, drawX, drawY, 20);
            } else if (this.player.popupType == 112) {
                this.bufferGraphics.setColor(0xFFFFFF);
                this.bufferGraphics.drawString("People upgrade! ", drawX, drawY, 20);
            }
        }
        // 绘制简略信息
        if (this.gameMode < 2) {
            int digitX = this.screenWidth - 33;
            int digitY = this.screenHeight - 31;
            // 0 is drawn separately because the digit loop below would draw nothing for it.
            if (this.killCount == 0) {
                drawClipped(this.bufferGraphics, digitX, digitY, this.spriteImages[15], 0, 0, 9, 13);
            } else {
                // Digits are drawn right to left, 9 pixels apart. Example: 42 puts 2 at
                // screenWidth - 33 and 4 at screenWidth - 42.
                for (unitType = this.killCount; unitType > 0; digitX -= 9) {
                    spriteIdx = unitType % 10;
                    unitType /= 10;
                    drawClipped(this.bufferGraphics, digitX, digitY, this.spriteImages[15], spriteIdx * 9, 0, 9, 13);
                }
            }
            this.bufferGraphics.drawImage(this.spriteImages[14], this.screenWidth - 23, this.screenHeight - 38, 0);
            // Anchor 0x24 is BOTTOM | LEFT, so the given y is the bottom edge.
            this.bufferGraphics.drawImage(this.bannerImage, 0, this.screenHeight - 20, 0x24);
            this.bufferGraphics.setColor(0xA20031);
            this.bufferGraphics.drawString("" + this.comboCount + "Hit Combo", 36, this.screenHeight - 20, 0x24);
            String s = "" + this.player.level + "Level";
            this.bufferGraphics.setColor(0x000000);
            // The text is bottom-anchored at screenHeight - 60, so its backing rectangle starts
            // fontHeight above that.
            this.bufferGraphics.fillRect(0, this.screenHeight - 60 - this.fontHeight, this.font.stringWidth(s), this.fontHeight);
            this.bufferGraphics.setColor(0xA20031);
            this.bufferGraphics.drawString(s, 0, this.screenHeight - 60, 0x24);
            // The HP frame blinks red below 20 percent on even frames. Example: maxHp 250 blinks
            // from hp 49 down.
            if (this.player.hp < this.player.maxHp * 20 / 100 && this.battleTimer % 2 == 0) {
                this.bufferGraphics.setColor(0x920000);
            } else {
                this.bufferGraphics.setColor(0x000000);
            }
            this.bufferGraphics.fillRect(0, this.screenHeight - 19, 78, 7);
            if (this.player.mp == this.player.maxMp && this.battleTimer % 2 == 0) {
                this.bufferGraphics.setColor(0xFFFFFF);
            } else {
                this.bufferGraphics.setColor(0x000000);
            }
            this.bufferGraphics.fillRect(0, this.screenHeight - 11, 78, 7);
            // The bar is 76 pixels inside a 78-pixel frame with a one-pixel border. maxHp and
            // maxMp must be nonzero.
            width = this.player.hp * 76 / this.player.maxHp;
            if (this.player.hp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.bufferGraphics.setColor(255, 182, 85);
                this.bufferGraphics.fillRect(1, this.screenHeight - 18, width, 1);
                this.bufferGraphics.setColor(255, 146, 0);
                this.bufferGraphics.fillRect(1, this.screenHeight - 17, width, 1);
                this.bufferGraphics.setColor(255, 102, 0);
                this.bufferGraphics.fillRect(1, this.screenHeight - 16, width, 1);
                this.bufferGraphics.setColor(255, 0, 0);
                this.bufferGraphics.fillRect(1, this.screenHeight - 15, width, 2);
            }
            width = this.player.mp * 76 / this.player.maxMp;
            if (this.player.mp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.bufferGraphics.setColor(112, 182, 234);
                this.bufferGraphics.fillRect(1, this.screenHeight - 10, width, 1);
                this.bufferGraphics.setColor(112, 132, 234);
                this.bufferGraphics.fillRect(1, this.screenHeight - 9, width, 1);
                this.bufferGraphics.setColor(72, 104, 249);
                this.bufferGraphics.fillRect(1, this.screenHeight - 8, width, 3);
            }
            if (this.player.item2Active > 0) {
                this.bufferGraphics.setColor(255, 0, 0); // 红
                this.bufferGraphics.fillRect(134, this.screenHeight - 20, 9, 9);
                this.bufferGraphics.setColor(74, 36, 0);
                this.bufferGraphics.fillRect(135, this.screenHeight - 19, 7, 7);
                try {
                    // The image is created again on every frame while item2Active is above 0. If
                    // loading fails, the stack trace is printed and the rest of the HUD still
                    // draws.
                    Image img = Image.createImage("/add.png");
                    this.bufferGraphics.drawImage(img, 80, this.screenHeight - 19, 20);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.bufferGraphics.setColor(144, 144, 168);
            this.bufferGraphics.fillRect(0, this.screenHeight - 4, this.screenWidth, 4);
            this.bufferGraphics.setColor(0x000000);
            this.bufferGraphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            if (this.gameMode < 2 && this.player.level != 99) {
                // nextExp must be nonzero. Level 99 shows a full cyan bar instead.
                int expWidth = this.player.exp * (this.screenWidth - 2) / this.player.nextExp;
                this.bufferGraphics.setColor(0xFFFFFF);
                this.bufferGraphics.fillRect(1, this.screenHeight - 3, expWidth, 2);
            } else {
                this.bufferGraphics.setColor(0x00FFFF);
                this.bufferGraphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            }
        } else {
            this.bufferGraphics.drawImage(this.bannerImage, 0, this.screenHeight - 20, 0x24);
            if (this.player.hp < this.player.maxHp * 20 / 100 && this.battleTimer % 2 == 0) {
                this.bufferGraphics.setColor(0x920000);
            } else {
                this.bufferGraphics.setColor(0x000000);
            }
            this.bufferGraphics.fillRect(0, this.screenHeight - 19, 78, 7);
            if (this.player.mp == this.player.maxMp && this.battleTimer % 2 == 0) {
                this.bufferGraphics.setColor(0xFFFFFF);
            } else {
                this.bufferGraphics.setColor(0x000000);
            }
            this.bufferGraphics.fillRect(0, this.screenHeight - 11, 78, 7);
            width = this.player.hp * 76 / this.player.maxHp;
            if (this.player.hp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.bufferGraphics.setColor(255, 182, 85);
                this.bufferGraphics.fillRect(1, this.screenHeight - 18, width, 1);
                this.bufferGraphics.setColor(255, 146, 0);
                this.bufferGraphics.fillRect(1, this.screenHeight - 17, width, 1);
                this.bufferGraphics.setColor(255, 102, 0);
                this.bufferGraphics.fillRect(1, this.screenHeight - 16, width, 1);
                this.bufferGraphics.setColor(255, 0, 0);
                this.bufferGraphics.fillRect(1, this.screenHeight - 15, width, 2);
            }
            width = this.player.mp * 76 / this.player.maxMp;
            if (this.player.mp > 0 && width == 0) {
                width = 1;
            }
            if (width > 0) {
                this.bufferGraphics.setColor(112, 182, 234);
                this.bufferGraphics.fillRect(1, this.screenHeight - 10, width, 1);
                this.bufferGraphics.setColor(112, 132, 234);
                this.bufferGraphics.fillRect(1, this.screenHeight - 9, width, 1);
                this.bufferGraphics.setColor(72, 104, 249);
                this.bufferGraphics.fillRect(1, this.screenHeight - 8, width, 3);
            }
            this.bufferGraphics.setColor(144, 144, 168);
            this.bufferGraphics.fillRect(0, this.screenHeight - 4, this.screenWidth, 4);
            this.bufferGraphics.setColor(0x000000);
            this.bufferGraphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            if (this.gameMode < 2 && this.player.level != 99) {
                final int expWidth = this.player.exp * (this.screenWidth - 2) / this.player.nextExp;
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.fillRect(1, this.screenHeight - 3, expWidth, 2);
            } else {
                this.bufferGraphics.setColor(65535);
                this.bufferGraphics.fillRect(1, this.screenHeight - 3, this.screenWidth - 2, 2);
            }
        }
        // 绘制消息
        if (this.messageTimer > 0) {
            // dialogMessageId 1 shows a one- or two-line strip at screenHeight - 60, with messageLine
            // giving the line count. dialogMessageId 0 shows the boxed dialog.
            if (this.dialogMessageId == 1) {
                this.bufferGraphics.setColor(0x000000);
                if (this.messageLine == 1) {
                    this.bufferGraphics.fillRect(0, this.screenHeight - 60, this.screenWidth, this.fontHeight);
                } else if (this.messageLine == 2) {
                    this.bufferGraphics.fillRect(0, this.screenHeight - 60, this.screenWidth, this.fontHeight << 1);
                }
                this.bufferGraphics.setColor(0xFFFFFF);
                // Anchor 0x11 is TOP | HCENTER around centerX.
                this.bufferGraphics.drawString(this.messageLines[0], this.centerX, this.screenHeight - 60, 0x11);
                if (this.messageLine == 2) {
                    this.bufferGraphics.drawString(this.messageLines[1], this.centerX, this.screenHeight - 60 + this.fontHeight, 0x11);
                }
            } else if (this.dialogMessageId == 0) {
                this.bufferGraphics.setColor(0x000000);
                // The box is 2 * (fontHeight + 3) tall and ends one line height above the bottom.
                // Example: fontHeight 12 gives a 30-pixel box from screenHeight - 45.
                this.bufferGraphics.fillRect(0, this.screenHeight - (this.fontHeight + 3 << 1) - (this.fontHeight + 3),
                        this.screenWidth, this.fontHeight + 3 << 1);
                this.bufferGraphics.setColor(0xFFDB00);
                this.bufferGraphics.drawRect(0, this.screenHeight - (this.fontHeight + 3 << 1) - (this.fontHeight + 3),
                        this.screenWidth - 1, (this.fontHeight + 3 << 1) - 1);
                if (this.screenState != STATE_TRAINING) {
                    this.bufferGraphics.setColor(0xFFFFFF);
                    // Anchor 40 is BOTTOM | RIGHT, which pins the label to the bottom-right
                    // corner.
                    this.bufferGraphics.drawString("Skip", this.screenWidth, this.screenHeight, 40);
                }
                // messageTextX is the left x of the message text. Above 4, currentText is drawn
                // on the line above the box.
                if (this.messageTextX > 4) {
                    if (this.portraitImage != null) {
                        this.bufferGraphics.drawImage(this.portraitImage, 0, this.screenHeight - (this.fontHeight + 3 << 1) - (this.fontHeight + 3), 36);
                        this.bufferGraphics.setColor(0x6DB6FF);
                    } else {
                        this.bufferGraphics.setColor(0xFF4900);
                    }
                    this.bufferGraphics.drawString(this.currentText, 2, this.screenHeight - (this.fontHeight + 3 << 1) + 3 - (this.fontHeight + 3), 20);
                }
                this.bufferGraphics.setColor(0xFFFFFF);
                // A zero recordBuffer entry at selectedIndex draws the lines whole. Otherwise they are
                // typed out one character per frame.
                if (this.recordBuffer[this.selectedIndex] == 0) {  // 绘制文本
                    if (this.messageLine == 0) {
                        this.bufferGraphics.drawString(this.messageLines[this.messageLine], this.messageTextX, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                    } else {
                        // The window shows at most two lines: the previous line on top and the
                        // current one below, fontHeight + 3 lower.
                        this.bufferGraphics.drawString(this.messageLines[this.messageLine - 1], this.messageTextX, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                        this.bufferGraphics.drawString(this.messageLines[this.messageLine], this.messageTextX, this.screenHeight - (this.fontHeight + 3 << 1) + 2 + (this.fontHeight + 3) - (this.fontHeight + 3), 20);
                    }
                } else { // 文本打字机效果
                    if (this.messageLine > 0) {
                        this.bufferGraphics.drawString(this.messageLines[this.messageLine - 1], this.messageTextX, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                    }
                    // Typewriter step: one character of messageChars at selectedIndex is appended
                    // per frame and the index advances. This mutates messageLines during drawing.
                    // selectedIndex must stay below the length of both recordBuffer and messageChars.
                    this.messageLines[this.messageLine] += new String(this.messageChars, this.selectedIndex, 1);
                    ++this.selectedIndex;
                    if (this.messageLine == 0) {
                        this.bufferGraphics.drawString(this.messageLines[this.messageLine], this.messageTextX, this.screenHeight - (this.fontHeight + 3 << 1) + 2 - (this.fontHeight + 3), 20);
                    } else {
                        this.bufferGraphics.drawString(this.messageLines[this.messageLine], this.messageTextX, this.screenHeight - (this.fontHeight + 3 << 1) + 2 + (this.fontHeight + 3) - (this.fontHeight + 3), 20);
                    }
                    // Wrap once fewer than 13 pixels remain to the right of the current line.
                    // Later characters then go into messageLines[messageLine + 1].
                    if (this.screenWidth - (this.messageTextX + this.font.stringWidth(this.messageLines[this.messageLine])) < 13) {
                        ++this.messageLine;
                    }
                }
            }
            // Messages show only while messageTimer is above 0, and it drops by one per drawn
            // frame.
            --this.messageTimer;
        }
    }

    private static void drawIcon(Graphics g, int type, int x, int y) {

        Image icon = null;

        try {

            if (type == 0) {
                icon = Image.createImage("/ms.png");
            } else if (type == 1) {
                icon = Image.createImage("/mf.png");
            } else if (type == 2) {
                icon = Image.createImage("/op0.png");
            } else if (type == 3) {
                icon = Image.createImage("/op1.png");
            } else if (type == 4) {
                icon = Image.createImage("/op2.png");
            } else if (type == 5) {
                icon = Image.createImage("/g.png");
            }

            g.drawImage(icon, x, y, 0);

        } catch (Exception e) {
        }

    }

    private static int tallPartFlag(int characterId, int part) {
        if (characterId == 1 || characterId == 3 || characterId == 13) {
            if (part < 20) {
                return 1;
            }
            if (part >= 24 && part <= 27) {
                return 1;
            }
            if (part >= 32 && part <= 37) {
                return 1;
            }
            if (part >= 40 && part <= 43) {
                return 1;
            }
            if (part == 44 || part == 46) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Octagonal distance estimate without a square root; the dx, dy parameters hold the first
     * point's coordinates. Example: 3 by 4 apart gives d=3 and 7-1-0+0=6.
     */
    private static short approxDistance(int dx, int dy, int x, int y) {
        dx = Math.abs(x - dx);
        dy = Math.abs(y - dy);
        int d = Math.min(dx, dy);
        return (short) (dx + dy - d / 2 - d / 4 + d / 8);
    }

    private int findSector(int ratio) {
        for (int i = 0; i < 89; i++) {
            if (ratio >= angleBounds[i] && ratio < angleBounds[i + 1]) {
                return i;
            }
        }
        return 90;
    }

    /**
     * Screen y grows downward, so a target above yields 90 and below yields 270; the same point
     * also yields 270.
     */
    private short angleBetween(int x, int y, int toX, int toY) {

        int dir = 0;

        int dx = toX - x;
        int dy = toY - y;

        if (dx > 0) {

            if (dy < 0) {
                // The ratio |dy|*1000/|dx| is matched against ascending angleBounds; a ratio at or
                // past angleBounds[89] gives 90.
                dir = findSector(dy * -1000 / dx);
            } else if (dy > 0) {
                dir = 360 - findSector(dy * 1000 / dx);
            } else if (dy == 0) {
                dir = 0;
            }

        } else if (dx == 0) {

            if (dy >= 0) {
                dir = 270;
            } else {
                dir = 90;
            }

        } else {

            if (dy < 0) {
                dir = 180 - findSector(dy * 1000 / dx);
            } else if (dy > 0) {
                dir = 180 + findSector(dy * -1000 / dx);
            } else if (dy == 0) {
                dir = 180;
            }

        }

        return (short) dir;

    }

    private static byte toDirection8(int angle) {
        // Adding 23 centres each 45-degree sector on its direction, and adding 360 keeps angles
        // down to -360 non-negative. Example: 21 gives 0, 22 gives 1.
        return (byte) ((angle + 360 + 23) % 360 / 45);
    }

    private static byte toDirection4(int angle) {
        // Adding 45 centres each quarter on its direction. Example: 44 gives 0, 45 gives 1.
        return (byte) ((angle + 360 + 45) % 360 / 90);
    }

    private static short reverseAngle(int angle) {
        return (short) ((angle + 180) % 360);
    }

    private short offsetX(int angle, int distance) {

        short r = 0;

        // sinTable[90 - a] is the cosine of a; the +500 rounds the magnitude before the sign is
        // applied.
        angle = (angle + 360) % 360;

        if (angle <= 90) {
            r = (short) ((sinTable[90 - angle] * distance + 500) / 1000);
        } else if (angle <= 180) {
            r = (short) ((sinTable[90 - (180 - angle)] * distance + 500) / 1000 * -1);
        } else if (angle <= 270) {
            r = (short) ((sinTable[90 - (angle - 180)] * distance + 500) / 1000 * -1);
        } else {
            r = (short) ((sinTable[90 - (360 - angle)] * distance + 500) / 1000);
        }

        return r;

    }

    private short offsetY(int angle, int distance) {

        short r = 0;

        angle = (angle + 360) % 360;

        if (angle <= 90) {
            // Negated because screen y points down.
            r = (short) ((sinTable[angle] * distance + 500) / 1000 * -1);
        } else if (angle <= 180) {
            r = (short) ((sinTable[180 - angle] * distance + 500) / 1000 * -1);
        } else if (angle <= 270) {
            r = (short) ((sinTable[angle - 180] * distance + 500) / 1000);
        } else {
            r = (short) ((sinTable[360 - angle] * distance + 500) / 1000);
        }

        return r;

    }

    // True when a w by h box centred on (x, y) lies inside the map and covers no blocked tile
    // (bit 7 of the 16-pixel tile).
    private boolean isPassable(short x, short y, int w, int h) {
        int left = x - w / 2;
        int top = y - h / 2;
        int right = left + w - 1;
        int bottom = top + h - 1;
        if (left < 0 || top < 0 || right >= mapWidth || bottom >= mapHeight) {
            return false;
        }
        for (int row = top >> 4; row <= bottom >> 4; row++) {
            for (int col = left >> 4; col <= right >> 4; col++) {
                if ((mapData[row * mapCols + col] & 0x80) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // True when two points are closer than w horizontally and h vertically.
    private static boolean overlaps(int ax, int ay, int bx, int by, int w, int h) {
        return Math.abs(ax - bx) < w && Math.abs(ay - by) < h;
    }

    // Moves the player dist pixels along moveAngle. A step onto a blocked tile or off the
    // map is not taken.
    private void moveHero(int dist) {
        short nx = (short) (player.x + offsetX(player.moveAngle, dist));
        short ny = (short) (player.y + offsetY(player.moveAngle, dist));
        if (isPassable(nx, ny, 8, 4)) {
            player.x = nx;
            player.y = ny;
        }
    }

    // Moves monster i dist pixels along its angle. A walking monster stops at blocked tiles; a
    // forced move (shove, knock-back, death) ignores them but stays on the map.
    private void moveEnemy(short i, int dist, boolean forced) {
        short nx = (short) (monsters[i].posX + offsetX(monsters[i].angle, dist));
        short ny = (short) (monsters[i].posY + offsetY(monsters[i].angle, dist));
        if (forced) {
            nx = (short) Math.max(0, Math.min(mapWidth - 1, nx));
            ny = (short) Math.max(0, Math.min(mapHeight - 1, ny));
        } else if (!isPassable(nx, ny, 8, 4)) {
            return;
        }
        monsters[i].posX = nx;
        monsters[i].posY = ny;
    }

    // Picks a new walk point for monster i near the player, or near the escort for a minion that
    // targets it.
    private void aimEnemy(short i) {
        int tx = player.x;
        int ty = player.y;
        if (escort.state > 0 && monsters[i].eventFlag == 1 && monsters[i].type < 2) {
            tx = escort.posX;
            ty = escort.posY;
        }
        monsters[i].destX = (short) (tx + randomInt(61) - 30);
        monsters[i].destY = (short) (ty + randomInt(31) - 15);
    }

    /**
     * n must be positive; zero throws ArithmeticException.
     */
    private int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * n is a percentage: 0 or less never hits, 100 or more always hits.
     */
    private boolean chance(int n) {
        if (randomInt(100) < n) {
            return true;
        }
        return false;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 read as 0x1234.
     */
    private static short readShort(byte[] array, int offset) {
        return (short) ((array[offset + 1] & 0xff) << 8 | array[offset] & 0xff);
    }

    private static int readInt(byte[] array, int offset) {
        return (array[offset + 3] & 0xff) << 24 | (array[offset + 2] & 0xff) << 16 | (array[offset + 1] & 0xff) << 8 | array[offset] & 0xff;
    }

    private static void writeShort(byte[] array, int offset, short value) {
        array[offset + 1] = (byte) (value >> 8);
        array[offset] = (byte) value;
    }

    private static void writeInt(byte[] array, int offset, int value) {
        array[offset + 3] = (byte) (value >> 24);
        array[offset + 2] = (byte) (value >> 16);
        array[offset + 1] = (byte) (value >> 8);
        array[offset] = (byte) value;
    }

    /**
     * Full-screen canvas that holds the play state; updateGame advances it one frame and draws it.
     */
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
                updateAttackCombo();
                // The normal attack resolves on frame 1 only.
                if (player.frame == 1) {
                    boolean hit = false;
                    for (short i = 0; i < monsters.length; i++) {
                        // The normal attack can hit any monster in state 3 or above, including one
                        // already reeling.
                        if (monsters[i].state >= 3 && approxDistance(player.x, player.y, monsters[i].posX, monsters[i].posY) < 25) {
                            hit = true;
                            comboCount++;
                            lastHitFrame = battleTimer;
                            // Type 6 keeps its state and timer and is only pushed out to 25 pixels
                            // from the player. At 18 pixels it moves 7.
                            if (monsters[i].type == 6) {
                                monsters[i].attackCount = 2;
                                short dist;
                                if ((dist = approxDistance(player.x, player.y, monsters[i].posX, monsters[i].posY)) < 25) {
                                    monsters[i].angle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                    moveEnemy(i, 25 - dist, true);
                                }
                            } else if (player.step == 5 && player.comboHits == 5) {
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
                            if (player.weaponStatus > 0 && chance(player.weaponLevel * 5 + player.statusChanceBonus)) {
                                // The proc chance in percent is weaponLevel * 5 +
                                // statusChanceBonus. Level 3 with a bonus of 5 gives 20.
                                monsters[i].statusType = player.weaponStatus;
                                monsters[i].statusTimer = 15;
                                if (monsters[i].statusType == 1) {
                                    // attack 40 gives 1 + 8 = 9. The byte cast wraps once the
                                    // result passes 127.
                                    monsters[i].statusDamage = (byte) (1 + player.attack / 5);
                                } else if (monsters[i].statusType == 2) {
                                    monsters[i].statusDamage = (byte) (1 + player.attack / 10);
                                } else {
                                    monsters[i].statusDamage = 0;
                                }
                            }
                        }
                    }
                    for (short i = 0; i < fieldObjects.length; i++) {
                        // Breakable effects (kind 0 or 1 in state 3) within 30 pixels switch to
                        // state 1 with timer 3. That starts the countdown further down, which
                        // turns them into a random item on the third frame.
                        if (fieldObjects[i].state != 0 && fieldObjects[i].kind <= 1 && fieldObjects[i].state == 3 && approxDistance(player.x, player.y, fieldObjects[i].x, fieldObjects[i].y) < 30) {
                            fieldObjects[i].state = 1;
                            fieldObjects[i].timer = 3;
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
                    updateSkill();
                    // Row role, column step + 5 of characterData holds the current skill
                    // code. The buff chance is 20 plus 10 per level of upgradeLevels[0], so level 2
                    // gives 40.
                    int percent = 20 + player.upgradeLevels[0] * 10;
                    // The buff can only fire on the frame stateTimer equals 6, for class 13, with
                    // a skill code below 6.
                    if (player.stateTimer == 6 && player.role == 13 && characterData[player.role][player.step + 5] < 6 && chance(percent)) {
                        player.buffType = 1;
                        player.buffTimer = 100;
                        player.popupType = 102;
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
                                if (player.frame == 1 && characterData[player.role][player.step + 5] >= 1 && characterData[player.role][player.step + 5] <= 5) {
                                    if (dist <= (short) (27 + player.upgradeLevels[0] * 3)) {
                                        comboCount++;
                                        lastHitFrame = battleTimer;
                                        // Code 1 knocks heavy monsters (type 6 and up) back.
                                        // Lighter ones go to state 18 for 10 + 2 per level frames.
                                        if (characterData[player.role][player.step + 5] == 1) {
                                            if (monsters[i].type >= 6) {
                                                monsters[i].state = 15;
                                            } else {
                                                monsters[i].state = 18;
                                            }
                                            monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                            monsters[i].direction = toDirection4(monsters[i].angle);
                                            monsters[i].stunStep = 0;
                                            monsters[i].timer = (byte) (10 + (player.upgradeLevels[0] << 1));
                                        } else if (characterData[player.role][player.step + 5] == 2) {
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
                                            // The divisor is 8 - upgradeLevels[0], so that level
                                            // must stay below 8. Strength 30 at level 2 gives 30 /
                                            // 6 = 5, applied at once when above zero.
                                            monsters[i].statusDamage = (byte) (player.spirit / (8 - player.upgradeLevels[0]));
                                            if (monsters[i].statusDamage > 0) {
                                                applyFixedDamage(i);
                                            }
                                        } else {
                                            // Codes 3, 4 and 5 become status types 1, 2 and 3;
                                            // type 3 carries no damage.
                                            monsters[i].statusType = (byte) (characterData[player.role][player.step + 5] - 2);
                                            monsters[i].statusTimer = (byte) (10 + (player.upgradeLevels[0] << 1));
                                            if (monsters[i].statusType == 1) {
                                                monsters[i].statusDamage = (byte) (player.attack / 2);
                                            } else if (monsters[i].statusType == 2) {
                                                monsters[i].statusDamage = (byte) (1 + player.attack / 4);
                                            } else {
                                                monsters[i].statusDamage = 0;
                                            }
                                        }
                                        monsters[i].frame = 0;
                                        hit = true;
                                    }
                                } else if (characterData[player.role][player.step + 5] >= 11 && characterData[player.role][player.step + 5] <= 14) {
                                    // Codes 11 to 14 hit within 30 pixels while stateTimer is
                                    // above 5. The last active frame, at exactly 5, reaches 35 and
                                    // knocks back.
                                    if (player.stateTimer > 5 && dist < 30) {
                                        // Codes 12 to 14 escalate a monster from 13 to 14 to 15
                                        // with each hit, while code 11 only alternates 13 and 14.
                                        // Type 6 always stays at 13.
                                        if (monsters[i].type == 6) {
                                            monsters[i].state = 13;
                                        } else if (characterData[player.role][player.step + 5] == 11) {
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
                                        computeDamage(i, player.upgradeLevels[2], 3);
                                        comboCount++;
                                        lastHitFrame = battleTimer;
                                        hit = true;
                                    } else if (player.stateTimer == 5 && dist < 35) {
                                        if (monsters[i].type == 6) {
                                            monsters[i].state = 13;
                                        } else {
                                            monsters[i].state = 15;
                                        }
                                        monsters[i].timer = 10;
                                        monsters[i].frame = 0;
                                        computeDamage(i, player.upgradeLevels[2], 3);
                                        comboCount++;
                                        lastHitFrame = battleTimer;
                                        hit = true;
                                    }
                                } else if (characterData[player.role][player.step + 5] == 15 && dist < 26 && player.stateTimer > 5) {
                                    // Code 15 has a single reach of 26 pixels and knocks lighter
                                    // monsters back.
                                    if (monsters[i].type == 6) {
                                        monsters[i].state = 13;
                                    } else {
                                        monsters[i].state = 15;
                                    }
                                    monsters[i].timer = 10;
                                    monsters[i].frame = 0;
                                    computeDamage(i, player.upgradeLevels[2], 5);
                                    comboCount++;
                                    lastHitFrame = battleTimer;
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
                        if (characterData[player.role][player.step + 5] >= 11 && characterData[player.role][player.step + 5] <= 15 && player.stateTimer >= 5) {
                            for (short i = 0; i < fieldObjects.length; i++) {
                                if (fieldObjects[i].state != 0 && fieldObjects[i].kind <= 1 && fieldObjects[i].state == 3
                                        && approxDistance(player.x, player.y, fieldObjects[i].x, fieldObjects[i].y) < 30) {
                                    fieldObjects[i].state = 1;
                                    fieldObjects[i].timer = 3;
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
                        lastHitFrame = battleTimer;
                        if (player.dashStatus > 0) {
                            // Column 9 of the class row picks the status: 17 gives type 3, 18
                            // gives type 2, anything else type 1.
                            if (characterData[player.role][9] == 17) {
                                monsters[i].statusType = 3;
                            } else if (characterData[player.role][9] == 18) {
                                monsters[i].statusType = 2;
                            } else {
                                monsters[i].statusType = 1;
                            }
                            monsters[i].statusTimer = 20;
                            monsters[i].statusDamage = (byte) (1 + player.attack / 5);
                        }
                    }
                }
                for (short i = 0; i < fieldObjects.length; i++) {
                    if (fieldObjects[i].state != 0 && fieldObjects[i].kind <= 1 && fieldObjects[i].state == 3 && approxDistance(player.x, player.y, fieldObjects[i].x, fieldObjects[i].y) < 30) {
                        fieldObjects[i].state = 1;
                        fieldObjects[i].timer = 3;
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
                        player.jumpHeight = 5;
                        speed = 10;
                    } else if (player.stateTimer == 9) {
                        player.frame = 1;
                        player.jumpHeight = 8;
                        speed = 8;
                    } else if (player.stateTimer > 6 && player.stateTimer <= 8) {
                        player.frame = 2;
                        player.jumpHeight = 6;
                        speed = 5;
                    } else if (player.stateTimer > 4 && player.stateTimer <= 6) {
                        player.frame = 3;
                        player.jumpHeight = 0;
                        speed = 3;
                    } else {
                        player.frame = 3;
                        player.jumpHeight = 0;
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
            player.step = 0;
            player.comboHits = 0;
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
        if (player.hp < player.maxHp * 20 / 100 && battleTimer % 10 == 0) {
            player.mp += 2;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
        // Regeneration restores 1 hp every 10 frames and never goes past max hp.
        if (battleTimer % 10 == 0 && player.item22Active > 0 && player.hp < player.maxHp) {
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
        // The world advances only while neither paused nor defeatFreeze is set; otherwise the scene is
        // just redrawn. defeatFreeze is set when the player dies with no revive left.
        if (!paused && !defeatFreeze) {
            if (escort.state > 0) {
                // Type 9 climbs 1 pixel a frame (y decreasing). It stops while an effect of kind 6
                // to 9 is within 120 pixels, or while the player or a monster stands in its way.
                if (escort.type == 9) {
                    boolean blocked = false;
                    for (short i = 0; i < fieldObjects.length; i++) {
                        if (fieldObjects[i].state != 0 && fieldObjects[i].kind >= 6 && fieldObjects[i].kind <= 9 && approxDistance(escort.posX, escort.posY, fieldObjects[i].x, fieldObjects[i].y) < 120) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        boolean collides = false;
                        // The way-ahead check looks 1 pixel ahead with a 24 by 44 box.
                        if (overlaps(escort.posX, escort.posY - 1, player.x, player.y, 24, 44)) {
                            collides = true;
                        }
                        for (short i = 0; i < monsters.length; i++) {
                            if (monsters[i].state >= 3 && overlaps(escort.posX, escort.posY - 1, monsters[i].posX, monsters[i].posY, 24, 44)) {
                                collides = true;
                                break;
                            }
                        }
                        if (!collides) {
                            escort.posY--;
                        }
                        if (escort.frame == 0) {
                            escort.frame = 1;
                        } else {
                            escort.frame = 0;
                        }
                    } else {
                        escort.frame = 0;
                    }
                    // The hit reaction of type 9 lasts until its timer reaches 0, then the unit
                    // returns to state 4.
                    if (escort.state == 13 && --escort.timer == 0) {
                        escort.state = 4;
                    }
                } else if (escort.type == 10) {
                    // First contact inside a 48-pixel box opens screenState 16 centred on the
                    // unit. dialogScript holds the arguments for that screen.
                    if (escort.state == 2 && overlaps(escort.posX, escort.posY, player.x, player.y, 48, 48)) {
                        escort.state = 3;
                        screenState = STATE_EVENT;
                        focusX = escort.posX;
                        focusY = escort.posY;
                        cutsceneKind = 3;
                        escort.eventFlag = 1;
                        animationStep = 0;
                        messageTimer = 0;
                        dialogScript[0] = 2;
                        dialogScript[1] = 61;
                        dialogScript[2] = escort.id;
                        dialogScript[3] = 63;
                        dialogScript[4] = 200;
                        taskMessageId = 63;
                    }
                    // follow behind the player
                    short followAngle = (short) ((player.direction + 2) % 4 * 90);
                    escort.destX = (short) (player.x + offsetX(followAngle, 32));
                    escort.destY = (short) (player.y + offsetY(followAngle, 32));
                    short dist = approxDistance(escort.posX, escort.posY, escort.destX, escort.destY);
                    // A 5-pixel dead zone around the follow point keeps the unit from toggling
                    // between standing and walking.
                    if (escort.state == 3) {
                        if (dist > 5) {
                            escort.state = 4;
                        } else {
                            escort.direction = (byte) player.direction;
                        }
                    } else if (escort.state == 4) {
                        if (dist <= 5) {
                            escort.state = 3;
                            escort.direction = (byte) player.direction;
                        } else {
                            escort.angle = angleBetween(escort.posX, escort.posY, escort.destX, escort.destY);
                            escort.direction = toDirection4(escort.angle);
                            escort.homeX = (short) (escort.posX + offsetX(escort.angle, 3));
                            escort.homeY = (short) (escort.posY + offsetY(escort.angle, 3));
                            // The 3-pixel step is taken only when the target spot is passable;
                            // otherwise the unit stays put this frame.
                            if (isPassable(escort.homeX, escort.homeY, 8, 4)) {
                                escort.posX = escort.homeX;
                                escort.posY = escort.homeY;
                            }
                            if (++escort.frame > 3) {
                                escort.frame = 0;
                            }
                        }
                    } else if (escort.state == 13) {
                        if (--escort.timer == 0) {
                            escort.state = 3;
                        }
                    } else if (escort.state == 1) {
                        // After reaching its goal the unit counts down 10 frames, disappears, sets
                        // bossKills to 1 and drops an item of kind 105.
                        if (escort.timer > 0) {
                            escort.timer--;
                        }
                        if (escort.timer == 0) {
                            escort.state = 0;
                            bossKills = 1;
                            spawnItem(105, escort.level, escort.posX, escort.posY);
                        }
                    }
                    // Reaching the goal box shows message 62 once, because state 1 no longer
                    // passes the state check.
                    if (escort.state >= 3 && overlaps(escort.posX, escort.posY, escort.goalX, escort.goalY, 48, 48)) {
                        loadMessageText(62, escort.id);
                        escort.state = 1;
                        escort.timer = 10;
                    }
                }
            }
            for (short i = 0; i < projectiles.length; i++) {
                if (projectiles[i].state != 0) {
                    // State 1 is the closing phase: the projectile only animates, then frees its
                    // slot once the timer reaches 0.
                    if (projectiles[i].state == 1) {
                        if (projectiles[i].type != 9 && projectiles[i].type != 1) {
                            if (projectiles[i].type != 8 && projectiles[i].type != 6 && projectiles[i].type != 7) {
                                // Types 1 and 9 play once and hold on frame 3. Types 6 to 8 loop
                                // two frames, and types 4 and 5 loop four.
                                if ((projectiles[i].type == 5 || projectiles[i].type == 4) && ++projectiles[i].frame > 3) {
                                    projectiles[i].frame = 0;
                                }
                            } else if (++projectiles[i].frame > 1) {
                                projectiles[i].frame = 0;
                            }
                        } else if (++projectiles[i].frame > 3) {
                            projectiles[i].frame = 3;
                        }
                        if (projectiles[i].timer == 0) {
                            projectiles[i].state = 0;
                        } else {
                            projectiles[i].timer--;
                        }
                    } else {
                        int speed;
                        // Speed by type: type 14 moves 6, types 6 to 8 move 5, types 1 and 9 stay
                        // where they are, the rest move 8.
                        if (projectiles[i].type == 14) {
                            speed = 6;
                        } else if (projectiles[i].type != 6 && projectiles[i].type != 7 && projectiles[i].type != 8) {
                            if (projectiles[i].type != 9 && projectiles[i].type != 1) {
                                speed = 8;
                            } else {
                                speed = 0;
                            }
                        } else {
                            speed = 5;
                        }
                        if (projectiles[i].state == 4) {
                            projectiles[i].posX += offsetX(projectiles[i].angle, speed);
                            projectiles[i].posY += offsetY(projectiles[i].angle, speed);
                            // split off a smaller projectile
                            if ((projectiles[i].type == 6 || projectiles[i].type == 7) && projectiles[i].level > 1 && projectiles[i].timer % (6 - projectiles[i].level) == 0) {
                                short slot;
                                if ((slot = findFreeProjectileSlot()) < 0) {
                                    // With no free slot the whole update returns here. Nothing
                                    // later in this frame runs, drawing included.
                                    return;
                                }
                                projectiles[slot].state = 4;
                                projectiles[slot].level = 1;
                                if (projectiles[i].type == 6) {
                                    projectiles[slot].type = 12;
                                } else {
                                    projectiles[slot].type = 13;
                                }
                                projectiles[slot].attackCount = projectiles[i].attackCount;
                                projectiles[slot].angle = projectiles[i].baseAngle;
                                projectiles[slot].timer = 10;
                                projectiles[slot].posX = (short) (projectiles[i].posX + offsetX(projectiles[slot].angle, 15));
                                projectiles[slot].posY = (short) (projectiles[i].posY + offsetY(projectiles[slot].angle, 15));
                                projectiles[i].baseAngle += 30;
                            }
                            if (projectiles[i].type != 9 && projectiles[i].type != 1) {
                                if (projectiles[i].type != 8 && projectiles[i].type != 6 && projectiles[i].type != 7) {
                                    if ((projectiles[i].type == 5 || projectiles[i].type == 4) && ++projectiles[i].frame > 3) {
                                        projectiles[i].frame = 0;
                                    }
                                } else if (++projectiles[i].frame > 1) {
                                    projectiles[i].frame = 0;
                                }
                            } else if (++projectiles[i].frame > 3) {
                                projectiles[i].frame = 3;
                            }
                        }
                        // hit a wall
                        if (projectiles[i].type != 1 && projectiles[i].type != 9 && !isPassable(projectiles[i].posX, projectiles[i].posY, 8, 8)) {
                            // Types 1 and 9 are exempt from walls. Any other projectile closes 2
                            // frames after entering a spot isPassable rejects.
                            projectiles[i].state = 1;
                            projectiles[i].timer = 2;
                        }
                        // Hit radius is 30 for type 8, 16 for the small types 12 and 13, and 20
                        // otherwise.
                        int range;
                        if (projectiles[i].type != 12 && projectiles[i].type != 13) {
                            if (projectiles[i].type == 8) {
                                range = 30;
                            } else {
                                range = 20;
                            }
                        } else {
                            range = 16;
                        }
                        // An attackCount of 1 marks a projectile that strikes monsters. Any other
                        // value strikes the player, apart from type 14, which has its own check.
                        if (projectiles[i].attackCount == 1) {
                            // the player's projectile hits monsters
                            for (short j = 0; j < monsters.length; j++) {
                                // Monsters in state 15 or above are skipped, so a monster already
                                // knocked back is not struck again on the following frames.
                                if (monsters[j].state < 15 && approxDistance(projectiles[i].posX, projectiles[i].posY, monsters[j].posX, monsters[j].posY) <= range && monsters[j].state >= 3
                                        && monsters[j].state != 15) {
                                    if (projectiles[i].type != 12 && projectiles[i].type != 6) {
                                        if (projectiles[i].type != 13 && projectiles[i].type != 7) {
                                            if (projectiles[i].type == 8) {
                                                monsters[j].statusType = 2;
                                                monsters[j].statusTimer = (byte) (20 + (projectiles[i].level << 1));
                                                monsters[j].statusDamage = (byte) (player.attack / 5);
                                            }
                                        } else {
                                            monsters[j].statusType = 3;
                                            monsters[j].statusTimer = (byte) (20 + (projectiles[i].level << 1));
                                            monsters[j].statusDamage = 0;
                                        }
                                    } else {
                                        monsters[j].statusType = 1;
                                        monsters[j].statusTimer = (byte) (20 + (projectiles[i].level << 1));
                                        monsters[j].statusDamage = (byte) (player.attack / 5);
                                    }
                                    // Types 12 and 13 only apply a status. They never move the
                                    // monster into state 15, so they reapply it on every frame the
                                    // monster stays within range.
                                    if (projectiles[i].type != 12 && projectiles[i].type != 13) {
                                        monsters[j].state = 15;
                                        monsters[j].frame = 0;
                                        monsters[j].timer = 10;
                                        monsters[j].angle = angleBetween(projectiles[i].posX, projectiles[i].posY, monsters[j].posX, monsters[j].posY);
                                        monsters[j].direction = toDirection4(monsters[j].angle + 180);
                                        if (projectiles[i].type != 6 && projectiles[i].type != 7 && projectiles[i].type != 8 && projectiles[i].type != 9) {
                                            computeDamage(j, projectiles[i].level, 2);
                                        } else {
                                            computeDamage(j, projectiles[i].level, 4);
                                        }
                                    }
                                }
                            }
                        } else if (projectiles[i].type == 14) {
                            // Here direction counts 45-degree steps, and the tip sits 10 pixels
                            // ahead of the projectile. The tip hits a box 9 pixels wide and 16
                            // tall, centred 14 pixels above player.y.
                            short tipX = (short) (projectiles[i].posX + offsetX(projectiles[i].direction * 45, 10));
                            short tipY = (short) (projectiles[i].posY + offsetY(projectiles[i].direction * 45, 10));
                            if (projectiles[i].state == 4) {
                                if (Math.abs(player.x - tipX) < 9 && Math.abs(player.y - 14 - tipY) < 16) {
                                    // A player in states 8 to 11 sends the projectile back along
                                    // the reversed angle, after which it drifts 2 pixels a frame.
                                    // States above 11 are neither hit nor deflect.
                                    if (player.state >= 8 && player.state <= 11) {
                                        // deflected back
                                        projectiles[i].state = 13;
                                        projectiles[i].timer = 4;
                                        projectiles[i].angle = reverseAngle(projectiles[i].angle);
                                        projectiles[i].posX += offsetX(projectiles[i].angle, 10);
                                        projectiles[i].posY += offsetY(projectiles[i].angle, 10);
                                    } else if (player.state < 8) {
                                        projectiles[i].state = 0;
                                        if (player.item1Active > 0) {
                                            player.burstFrame = 2;
                                        } else {
                                            player.state = 13;
                                            player.stateTimer = 3;
                                            player.frame = 0;
                                        }
                                        // A hit that is not deflected costs twice the projectile
                                        // damage, whether or not a shield absorbs the flinch.
                                        drainHp(projectiles[i].damage << 1);
                                    }
                                }
                            } else if (projectiles[i].state == 13) {
                                projectiles[i].posX += offsetX(projectiles[i].angle, 2);
                                projectiles[i].posY += offsetY(projectiles[i].angle, 2);
                            }
                        } else if (player.state < 15 && approxDistance(projectiles[i].posX, projectiles[i].posY, player.x, player.y) <= range) {
                            // States 10 and 11 make the player immune, and the projectile closes
                            // instead.
                            if (player.state != 11 && player.state != 10) {
                                if (projectiles[i].type == 12) {
                                    player.statusType = 1;
                                    player.statusTimer = (byte) (20 + (projectiles[i].level << 1));
                                    player.statusDamage = (byte) (1 + player.maxHp / 50);
                                } else if (projectiles[i].type == 13) {
                                    player.statusType = 3;
                                    player.statusTimer = (byte) (20 + (projectiles[i].level << 1));
                                    player.statusDamage = 0;
                                } else {
                                    if (projectiles[i].type == 8) {
                                        player.statusType = 2;
                                        player.statusTimer = (byte) (20 + (projectiles[i].level << 1));
                                        player.statusDamage = (byte) (1 + player.maxHp / 100);
                                    }
                                    player.state = 15;
                                    player.stateTimer = 10;
                                    player.frame = 0;
                                    player.moveAngle = angleBetween(projectiles[i].posX, projectiles[i].posY, player.x, player.y);
                                    player.direction = toDirection4(player.moveAngle + 180);
                                    if (projectiles[i].type != 6 && projectiles[i].type != 7 && projectiles[i].type != 8 && projectiles[i].type != 9
                                            && projectiles[i].type != 1) {
                                        // Types 1 and 6 to 9 hit for five times their damage, the
                                        // rest for three.
                                        drainHp(projectiles[i].damage * 3);
                                    } else {
                                        drainHp(projectiles[i].damage * 5);
                                    }
                                }
                            } else {
                                projectiles[i].state = 1;
                            }
                        }
                        // When the lifetime runs out, types 1, 9 and 14 vanish at once. The rest
                        // pass through the closing state 1 first.
                        if (--projectiles[i].timer == 0) {
                            if (projectiles[i].type != 9 && projectiles[i].type != 1 && projectiles[i].type != 14) {
                                projectiles[i].state = 1;
                            } else {
                                projectiles[i].state = 0;
                            }
                        }
                    }
                }
            }
            // Timed spawning runs only when stageConfig[8] is 3 and no boss has been killed. At most
            // one spawn happens per frame, and earlier branches take priority.
            if (stageConfig[8] == 3 && bossKills == 0) {
                // && binds tighter than ||. Type 4 therefore spawns on the timed frame while at
                // most 4 are alive, or on any frame at all when none is alive.
                if (battleTimer % 250 == 5 && countEnemiesOfType((short) 4) <= 4 || countEnemiesOfType((short) 4) == 0) {
                    spawnMonster((byte) 4);
                } else if (battleTimer % 400 == 399 && countEnemiesOfType((short) 3) == 0) {
                    spawnMonster((byte) 3);
                } else if (battleTimer % 600 == 595 && countEnemiesOfType((short) 6) <= 2) {
                    spawnMonster((byte) 6);
                } else if (gameMode == 2 && officersSpawned == 0 && countEnemiesOfType((short) 7) == 0 && sectionKills > (player.level * 5 + 20) / 2) {
                    // In mode 2, spawns follow sectionKills instead of time. Type 7 comes once sectionKills
                    // passes half of level * 5 + 20, and type 8 once it passes the full value. At
                    // level 4 those limits are 20 and 40.
                    spawnMonster((byte) 7);
                } else if (gameMode < 2 && officersSpawned < 4 && countEnemiesOfType((short) 7) == 0 && countEnemiesOfType((short) 8) == 0 && battleTimer % 1000 == 990) {
                    spawnMonster((byte) 7);
                } else if (gameMode == 2 && bossKills == 0 && countEnemiesOfType((short) 7) == 0 && countEnemiesOfType((short) 8) == 0 && sectionKills > player.level * 5 + 20) {
                    spawnMonster((byte) 8);
                } else if (gameMode < 2 && bossKills == 0 && countEnemiesOfType((short) 7) == 0 && countEnemiesOfType((short) 8) == 0 && battleTimer > 5000) {
                    // Outside mode 2, a type 8 arrives after frame 5000 if no type 7 or 8 is
                    // alive.
                    spawnMonster((byte) 8);
                }
            }
            // leader ends as the last active monster of type 4 or 5. strongestIndex ends as the index
            // of the active monster with the highest type, or -1.
            short leader = -1;
            strongestIndex = -1;
            for (short i = 0; i < monsters.length; i++) {
                if (monsters[i].state >= 2) {
                    // too far from the player
                    if (stageConfig[8] != 3 && approxDistance(monsters[i].posX, monsters[i].posY, player.x, player.y) > 220) {
                        // Unless stageConfig[8] is 3, monsters more than 220 pixels from the player are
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
                    if (monsters[i].state >= 3 && (strongestIndex < 0 || monsters[i].type > monsters[strongestIndex].type)) {
                        strongestIndex = i;
                    }
                    if (monsters[i].type >= 2) {
                        if ((monsters[i].type == 4 || monsters[i].type == 5) && monsters[i].state >= 3) {
                            leader = i;
                        }
                        // Waiting monsters wake when the player comes within 200 pixels of their
                        // home point.
                        if (monsters[i].state == 2 && approxDistance(monsters[i].homeX, monsters[i].homeY, player.x, player.y) <= 200) {
                            monsters[i].state = 3;
                            monsters[i].lastActionFrame = (short) battleTimer;
                            // For type 5, attackCount indexes fieldObjects here. When that effect is
                            // kind 6, the monster is placed 56 pixels above or below home, on the
                            // player's side.
                            if (monsters[i].type == 5 && fieldObjects[monsters[i].attackCount].kind == 6) {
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
                                screenState = STATE_EVENT;
                                messageTimer = 0;
                                animationStep = 0;
                                focusX = monsters[i].posX;
                                focusY = monsters[i].posY;
                                cutsceneKind = 3;
                                leaderIndex = i;
                                monsters[i].eventFlag = 1;
                                if (stageConfig[7] == 12 && monsters[i].id == 14) {
                                    loadStageData(30);
                                } else {
                                    dialogScript[0] = 2;
                                    dialogScript[1] = (short) (25 + randomInt(5));
                                    if (stageConfig[7] == 13) {
                                        dialogScript[2] = 33;
                                    } else {
                                        dialogScript[2] = monsters[i].id;
                                    }
                                    dialogScript[3] = (short) (30 + randomInt(5));
                                    dialogScript[4] = (short) player.role;
                                }
                            }
                            // With stageConfig[8] at 2, an unclonded type 8 backs away to split off a
                            // clone. This happens when it is in state 4 and more than 100 frames
                            // have passed since its last action.
                            if (stageConfig[8] == 2 && monsters[i].type == 8 && monsters[i].state == 4 && monsters[i].cloneFlag == 0
                                    && Math.abs(battleTimer - monsters[i].lastActionFrame) > 100) {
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
                // attackTurn is a round-robin cursor into monsters. It advances at most 50 steps to
                // the next active monster below type 6. Only that monster may start an attack in
                // state 3, and attackCooldown then holds every monster back for 10 frames.
                for (short n = 0; n < 50; n++) {
                    attackTurn++;
                    if (attackTurn > monsters.length - 1) {
                        attackTurn = 0;
                    }
                    if (monsters[attackTurn].type < 6 && monsters[attackTurn].state >= 3) {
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
                                    monsters[i].jumpHeight = 5;
                                    speed = 10;
                                } else if (monsters[i].timer == 15) {
                                    monsters[i].frame = 1;
                                    monsters[i].jumpHeight = 8;
                                    speed = 8;
                                } else if (monsters[i].timer > 12 && monsters[i].timer <= 14) {
                                    monsters[i].frame = 2;
                                    monsters[i].jumpHeight = 6;
                                    speed = 5;
                                } else if (monsters[i].timer > 8 && monsters[i].timer <= 12) {
                                    monsters[i].frame = 3;
                                    monsters[i].jumpHeight = 0;
                                    speed = 2;
                                } else {
                                    monsters[i].frame = 3;
                                    speed = 0;
                                }
                                moveEnemy(i, speed, true);
                                if (monsters[i].timer == 0) {
                                    monsters[i].state = 0;
                                    if (gameMode < 2 && monsters[i].type == 8) {
                                        // On stageConfig[7] 1 a dead boss returns with 1 hp next to the
                                        // first kind-9 effect. That effect is removed and the
                                        // event screen opens there.
                                        if (stageConfig[7] == 1) {
                                            short k;
                                            // find the first effect of kind 9
                                            for (k = 0; k < fieldObjects.length && fieldObjects[k].kind != 9; k++) {}
                                            // k now points at the first effect of kind 9. The
                                            // stage must hold one, since k is used as an index at
                                            // once.
                                            screenState = STATE_EVENT;
                                            fieldObjects[k].state = 0;
                                            focusX = (short) (fieldObjects[k].x + 32);
                                            focusY = (short) (fieldObjects[k].y + 64);
                                            cutsceneKind = 4;
                                            monsters[i].state = 3;
                                            monsters[i].direction = 1;
                                            monsters[i].posX = focusX;
                                            monsters[i].posY = focusY;
                                            monsters[i].timer = 40;
                                            monsters[i].hp = 1;
                                            monsters[i].frame = 0;
                                            animationStep = 0;
                                            messageTimer = 0;
                                        } else if (stageConfig[7] == 12 && monsters[i].id == 14) {
                                            messageLine = 0;
                                            setDialogMessage(4, 2);
                                            player.buffType = 4;
                                            player.buffTimer = 120;
                                        }
                                    }
                                    // A boss counts toward bossKills only when its id equals
                                    // stageConfig[0]. A clone of id 14 leaves the switch here, so it
                                    // neither counts nor drops an item.
                                    if (monsters[i].type == 8 && monsters[i].id == stageConfig[0]) {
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
                            if (escort.state > 0 && monsters[i].eventFlag == 1 && monsters[i].type < 2) {
                                monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, escort.posX, escort.posY);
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
                            if (attackCooldown == 0 && attackTurn == i && monsters[i].type < 6 && monsters[i].type != 3) {
                                attackCooldown = 10;
                                monsters[i].state = 8;
                                monsters[i].frame = 0;
                                monsters[i].timer = 10;
                                if (escort.state >= 3 && monsters[i].eventFlag == 1) {
                                    monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, escort.posX, escort.posY);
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
                                    spawnProjectile(1, monsters[i].posX, monsters[i].posY, 0, 0, 0, monsters[i].level);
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
                                    monsters[i].lastActionFrame = (short) battleTimer;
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
                                    spawnProjectile(14, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, 1, monsters[i].level);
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
                                        player.moveAngle = reverseAngle(angle);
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
                                            if (characterData[monsters[i].id][monsters[i].destX + 5] <= 5) {
                                                monsters[i].timer = 12;
                                                break;
                                            }
                                            if (characterData[monsters[i].id][monsters[i].destX + 5] >= 11 && characterData[monsters[i].id][monsters[i].destX + 5] <= 14) {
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
                                        player.moveAngle = reverseAngle(angle);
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
                                if (escort.state > 0 && monsters[i].eventFlag == 1) {
                                    targetDist = approxDistance(monsters[i].posX, monsters[i].posY, escort.posX, escort.posY);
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
                                    if (escort.state >= 3 && monsters[i].eventFlag == 1) {
                                        monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, escort.posX, escort.posY);
                                    } else {
                                        monsters[i].angle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                    }
                                    monsters[i].direction = toDirection8(monsters[i].angle);
                                    if (monsters[i].timer == 3) {
                                        // Minions tied to the escort hit it instead of the player:
                                        // reach is 50 for type 9 and 30 for type 10, at 10 hp a
                                        // hit.
                                        if (escort.state > 0 && monsters[i].eventFlag == 1 && (escort.type == 9 && targetDist < 50 || escort.type == 10 && targetDist < 30)) {
                                            if (escort.hp > 0) {
                                                escort.hp -= 10;
                                            }
                                            escort.state = 13;
                                            escort.timer = 2;
                                            if (escort.hp <= 0) {
                                                escort.state = 1;
                                                escort.timer = 10;
                                                screenState = 17;
                                                resultTimer = 20;
                                                // The escort's loss ends this frame here, drawing
                                                // included.
                                                return;
                                            }
                                        } else if (targetDist < 30 && player.state != 11 && player.state != 10) {
                                            monsterAttack(i, 0);
                                            // For types up to 2, burstFrame is always set at
                                            // difficulties other than 2 and 3, half the time at 2,
                                            // and never at 3. Every other hit makes the player
                                            // flinch.
                                            if (monsters[i].type <= 2 && (difficulty != 2 || !chance(50)) && difficulty != 3) {
                                                player.burstFrame = 2;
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
                            if (characterData[monsters[i].id][monsters[i].destX + 5] >= 1 && characterData[monsters[i].id][monsters[i].destX + 5] <= 5) {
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
                            } else if (characterData[monsters[i].id][monsters[i].destX + 5] >= 6 && characterData[monsters[i].id][monsters[i].destX + 5] <= 10) {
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
                                    if (characterData[monsters[i].id][monsters[i].destX + 5] == 6) {
                                        spawnProjectile(3, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 7) {
                                        spawnProjectile(12, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 8) {
                                        spawnProjectile(13, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 9) {
                                        spawnProjectile(4, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    } else {
                                        spawnProjectile(5, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                    }
                                } else {
                                    monsters[i].frame = 2;
                                    dist = 0;
                                }
                            } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 11) {
                                if (monsters[i].timer > 5) {
                                    monsters[i].frame = (byte) (monsters[i].timer % 3);
                                } else if (monsters[i].timer == 5) {
                                    monsters[i].frame = 3;
                                } else {
                                    monsters[i].frame = 4;
                                }
                                dist = 2;
                            } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 12) {
                                if (monsters[i].timer > 4) {
                                    monsters[i].frame = (byte) (monsters[i].timer % 2);
                                    dist = 2;
                                } else {
                                    monsters[i].frame = 2;
                                    dist = 0;
                                }
                            } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 15) {
                                if (monsters[i].timer > 4) {
                                    monsters[i].frame = (byte) (monsters[i].timer % 2);
                                    dist = 20;
                                } else {
                                    monsters[i].frame = 2;
                                    dist = 0;
                                }
                            } else if (characterData[monsters[i].id][monsters[i].destX + 5] != 13 && characterData[monsters[i].id][monsters[i].destX + 5] != 14) {
                                if (characterData[monsters[i].id][monsters[i].destX + 5] >= 16 && characterData[monsters[i].id][monsters[i].destX + 5] <= 20) {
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
                                        if (characterData[monsters[i].id][monsters[i].destX + 5] == 16) {
                                            spawnProjectile(6, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 17) {
                                            spawnProjectile(7, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 18) {
                                            spawnProjectile(8, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        } else {
                                            spawnProjectile(9, monsters[i].posX, monsters[i].posY, monsters[i].direction, 0, power, monsters[i].level);
                                        }
                                    } else {
                                        monsters[i].frame = 2;
                                        dist = 0;
                                    }
                                }
                            } else {
                                if (monsters[i].timer > 5) {
                                    if (characterData[monsters[i].id][monsters[i].destX + 5] == 13) {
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
                                if (monsters[i].frame == 1 && characterData[monsters[i].id][monsters[i].destX + 5] >= 1
                                        && characterData[monsters[i].id][monsters[i].destX + 5] <= 5) {
                                    if (playerDist <= 35) {
                                        if (characterData[monsters[i].id][monsters[i].destX + 5] == 1) {
                                            player.state = 18;
                                            player.moveAngle = angleBetween(player.x, player.y, monsters[i].posX, monsters[i].posY);
                                            player.direction = toDirection4(player.moveAngle);
                                            player.stateTimer = 10 + (difficulty << 1);
                                        } else if (characterData[monsters[i].id][monsters[i].destX + 5] == 2) {
                                            player.state = 15;
                                            player.moveAngle = angleBetween(monsters[i].posX, monsters[i].posY, player.x, player.y);
                                            player.direction = toDirection4(player.moveAngle + 180);
                                            player.frame = 0;
                                            player.stateTimer = 10;
                                            monsterAttack(i, 1);
                                        } else {
                                            player.statusType = (byte) (characterData[monsters[i].id][monsters[i].destX + 5] - 2);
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
                                if (characterData[monsters[i].id][monsters[i].destX + 5] >= 11 && characterData[monsters[i].id][monsters[i].destX + 5] <= 14) {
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
                                if (characterData[monsters[i].id][monsters[i].destX + 5] == 15 && playerDist < 26) {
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
                            if (monsters[i].type >= 6) {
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
                            if (monsters[i].timer < 5 && monsters[i].jumpHeight > 0) {
                                monsters[i].jumpHeight = 0;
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
                                    monsters[i].jumpHeight = 5;
                                    speed = 10;
                                } else if (monsters[i].timer == 9) {
                                    monsters[i].frame = 1;
                                    monsters[i].jumpHeight = 8;
                                    speed = 8;
                                } else if (monsters[i].timer > 6 && monsters[i].timer <= 8) {
                                    monsters[i].frame = 2;
                                    monsters[i].jumpHeight = 6;
                                    speed = 5;
                                } else if (monsters[i].timer > 3 && monsters[i].timer <= 6) {
                                    monsters[i].frame = 3;
                                    monsters[i].jumpHeight = 0;
                                    speed = 2;
                                } else {
                                    monsters[i].frame = 3;
                                    speed = 0;
                                }
                                // Type 6 shows no knockback effect frame, and its frame is capped
                                // at 2.
                                if (monsters[i].type == 6) {
                                    monsters[i].jumpHeight = 0;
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
                                // In state 17, jumpHeight starts at 34. It drops 1 a frame for
                                // timers 9 to 7 and 6 a frame for timers 6 and 5 (34, 33, 32, 31,
                                // 25, 19), then becomes 0 with frame 7.
                                if (monsters[i].timer == 12) {
                                    monsters[i].frame = 0;
                                    monsters[i].jumpHeight = 8;
                                    speed = 5;
                                } else if (monsters[i].timer == 11) {
                                    monsters[i].frame = 1;
                                    monsters[i].jumpHeight = 22;
                                    speed = 0;
                                } else if (monsters[i].timer == 10) {
                                    monsters[i].frame = 1;
                                    monsters[i].jumpHeight = 34;
                                    speed = 0;
                                } else if (monsters[i].timer > 6 && monsters[i].timer <= 9) {
                                    monsters[i].frame++;
                                    monsters[i].jumpHeight--;
                                    speed = 0;
                                } else if (monsters[i].timer > 4 && monsters[i].timer <= 6) {
                                    monsters[i].frame++;
                                    monsters[i].jumpHeight -= 6;
                                    speed = 0;
                                } else {
                                    monsters[i].frame = 7;
                                    monsters[i].jumpHeight = 0;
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
                    if (monsters[i].damageTimer > 0) {
                        monsters[i].damageTimer--;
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
            for (short i = 0; i < fieldObjects.length; i++) {
                if (fieldObjects[i].state != 0) {
                    if (fieldObjects[i].kind == 105 && fieldObjects[i].state > 0) {
                        allRewardsTaken = false;
                    }
                    if (fieldObjects[i].kind < 2 && fieldObjects[i].state == 1) {
                        if (fieldObjects[i].timer > 1) {
                            fieldObjects[i].timer--;
                        } else {
                            // turn into a random item
                            short roll;
                            // Per-mille item table: kind 100 35 percent, 101 5, 106 20, 107 15,
                            // 108 10, 110 5, 109 6, 111 4. The new item lasts 125 frames.
                            if ((roll = (short) randomInt(1000)) < 350) {
                                fieldObjects[i].kind = 100;
                            } else if (roll >= 350 && roll < 400) {
                                fieldObjects[i].kind = 101;
                            } else if (roll >= 400 && roll < 600) {
                                fieldObjects[i].kind = 106;
                            } else if (roll >= 600 && roll < 750) {
                                fieldObjects[i].kind = 107;
                            } else if (roll >= 750 && roll < 850) {
                                fieldObjects[i].kind = 108;
                            } else if (roll >= 850 && roll < 900) {
                                fieldObjects[i].kind = 110;
                            } else if (roll >= 900 && roll < 960) {
                                fieldObjects[i].kind = 109;
                            } else if (roll >= 960) {
                                fieldObjects[i].kind = 111;
                            }
                            fieldObjects[i].state = 3;
                            fieldObjects[i].timer = 125;
                            // clear the high bit of the tile under the item
                            short tile = (short) (fieldObjects[i].y / 16 * mapCols + fieldObjects[i].x / 16);
                            mapData[tile] &= 0x7f;
                        }
                    } else if (fieldObjects[i].kind == 2 && fieldObjects[i].state == 3 && approxDistance(player.x, player.y, fieldObjects[i].x, fieldObjects[i].y) < 16) {
                        grantReward(fieldObjects[i].value);
                        fieldObjects[i].state = 0;
                    } else if (fieldObjects[i].kind >= 100) {
                        // Items are collected within 16 pixels while in state 1 or above.
                        if (fieldObjects[i].state >= 1 && approxDistance(player.x, player.y, fieldObjects[i].x, fieldObjects[i].y) < 16) {
                            fieldObjects[i].state = 0;
                            player.popupY = player.y - 40;
                            player.popupTimer = 10;
                            player.popupType = fieldObjects[i].kind;
                            if (fieldObjects[i].kind == 100) {
                                player.popupAmount = randomInt(9) + fieldObjects[i].value;
                                if (player.item21Active > 0) {
                                    // item21Active adds half again, so 20 gold becomes 30.
                                    player.popupAmount += player.popupAmount / 2;
                                }
                                this.gold += player.popupAmount;
                            } else if (fieldObjects[i].kind == 101) {
                                // Kind 101 scales with difficulty. A value of 10 and a roll of 5
                                // at difficulty 2 give (50 + 10 + 5) * 2 = 130.
                                player.popupAmount = (50 + fieldObjects[i].value + randomInt(25)) * difficulty;
                                if (player.item21Active > 0) {
                                    player.popupAmount += player.popupAmount / 2;
                                }
                                this.gold += player.popupAmount;
                            } else if (fieldObjects[i].kind == 106) {
                                // These items heal 10, 30 or 50 percent of max hp, and any excess
                                // is cut back below.
                                player.popupAmount = player.maxHp * 10 / 100;
                                player.hp += player.popupAmount;
                            } else if (fieldObjects[i].kind == 107) {
                                player.popupAmount = player.maxHp * 30 / 100;
                                player.hp += player.popupAmount;
                            } else if (fieldObjects[i].kind == 108) {
                                player.popupAmount = player.maxHp * 50 / 100;
                                player.hp += player.popupAmount;
                            } else if (fieldObjects[i].kind == 109) {
                                player.hp = player.maxHp;
                            } else if (fieldObjects[i].kind == 110) {
                                player.mp = player.maxMp;
                            } else if (fieldObjects[i].kind == 111) {
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                            } else if (player.buffType < 4 && fieldObjects[i].kind >= 102 && fieldObjects[i].kind <= 104) {
                                // Kinds 102 to 104 give buff types 1 to 3 for 200 frames, but not
                                // while a buff of type 4 or above is active. The item is used up
                                // either way.
                                player.buffType = (byte) (fieldObjects[i].kind - 101);
                                player.buffTimer = 200;
                            } else if (fieldObjects[i].kind == 105) {
                                grantReward(fieldObjects[i].value);
                                fieldObjects[i].state = 0;
                            }
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                        } else {
                            // Uncollected items count down: at timer 20 they switch to state 1,
                            // and at 0 they vanish.
                            fieldObjects[i].timer--;
                            if (fieldObjects[i].timer == 20) {
                                fieldObjects[i].state = 1;
                            } else if (fieldObjects[i].timer == 0) {
                                fieldObjects[i].state = 0;
                            }
                        }
                        if (fieldObjects[i].kind == 105 && fieldObjects[i].state > 0) {
                            allRewardsTaken = false;
                        }
                    }
                }
            }
            // The intro event runs once, on frame 6.
            if (battleTimer == 6 && !introPlayed) {
                screenState = STATE_EVENT;
                cutsceneKind = 3;
                player.state = 3;
                if (stageConfig[7] == 0) {
                    // On stageConfig[7] 0 the monster at leaderIndex is placed 100 pixels above the
                    // player for the intro.
                    monsters[leaderIndex].posX = (short) player.x;
                    monsters[leaderIndex].posY = (short) (player.y - 100);
                    monsters[leaderIndex].direction = 3;
                    monsters[leaderIndex].state = 3;
                    monsters[leaderIndex].timer = 10;
                    monsters[leaderIndex].frame = 0;
                    focusX = monsters[leaderIndex].posX;
                    focusY = monsters[leaderIndex].posY;
                } else {
                    focusX = (short) player.x;
                    focusY = (short) player.y;
                }
                loadStageData(stageConfig[7]);
                introPlayed = true;
                messageTimer = 0;
                animationStep = 0;
            }
            battleTimer++;
            // battleTimer turns negative after int overflow. Resetting it to 0 keeps the modulo
            // schedules non-negative.
            if (battleTimer < 0) {
                battleTimer = 0;
            }
            // lastHitFrame holds the frame of the last landed hit, and the combo drops after 20 frames
            // without one.
            if (comboCount > 0 && Math.abs(battleTimer - lastHitFrame) > 20) {
                comboCount = 0;
            }
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            if (resultTimer > 0) {
                resultTimer--;
            }
            if (player.hp <= 0) {
                // A revive restores half of max hp, turns zero entries of equippedItems and backpackItems
                // into -1, and lowers itemCount by one.
                if (player.item0Active > 0) {
                    player.item0Active = 0;
                    player.hp = player.maxHp / 2;
                    for (short i = 0; i < 5; i++) {
                        if (player.equippedItems[i] == 0) {
                            player.equippedItems[i] = -1;
                        }
                    }
                    for (short i = 0; i < player.itemCount; i++) {
                        if (player.backpackItems[i] == 0) {
                            player.backpackItems[i] = -1;
                        }
                    }
                    player.itemCount--;
                    messageLine = 0;
                    setDialogMessage(17, 2);
                } else {
                    // Without a revive, defeatFreeze freezes the world update and the end screen opens.
                    defeatFreeze = true;
                    flashCounter = 2;
                    screenState = 17;
                    resultTimer = 20;
                }
                player.stateTimer = 10;
                player.frame = 0;
                player.state = 15;
            } else if (allRewardsTaken && messageTimer == 0 && bossKills > 0) {
                // The stage is cleared once a boss has been killed, no message is showing and no
                // kind-105 item remains.
                screenState = 17;
                resultTimer = 20;
                stageCleared = true;
            } else if (gameMode < 2 && stageConfig[8] >= 3 && battleTimer >= 6000) {
                // Outside mode 2, stages with stageConfig[8] of 3 or above end at frame 6000. Only
                // stageConfig[8] 3 sets stageCleared.
                screenState = 17;
                resultTimer = 20;
                if (stageConfig[8] == 3) {
                    stageCleared = true;
                }
            }
            // The view follows the player, offset by centerX horizontally and by centerY plus
            // 10 vertically.
            cameraX = (short) (player.x - centerX);
            cameraY = (short) (player.y - centerY - 10);
            renderScene();
            return;
        }
        renderScene();
    }
}
