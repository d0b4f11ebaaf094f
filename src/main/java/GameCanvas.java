import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    private static String[] skillNames={"Stone","Earth impact","Flame impingement","Thunder Thunderbolt","Air shocks","Flash","Flame ball","Hockey","Tornado","Chain explosion","Onslaught","Rotary cut","Flurry","Weight cut off","Fast sword","Fire Storm","Air storm","Thunder and lightning","Earth explosion","Ikkitousen","All data will be stored in initialization. Continue?","Load previously saved games? (Choose whether to delete stored documents)","Can not use the selected characters for the game.","Please upgrade to increase capacity in the screen house values.","Was 2 times the attack / defense up effect","Can not be used","Level is too low","Not received","Is strengthened","Cost less","No longer enhanced","Lack of money.","Is already owned by the props","Props chosen to buy it?","Enhanced by the choice of technology?","Ability value can not be raised to more than 250","No props","Use the resurrection feathers","Did not complete the level","exit game?","Infinite mode Log rankings? (Charging phone calls)","Infinite mode check rankings? (Charged call charges)","Connect the server ..","Daobing","Marines","Archer","Explosion soldiers","Base soldiers","Goalkeeping soldiers","Reload soldiers","Zhao Yun","Guan Yu","Zhang Fei","Zhuge Liang","Liu Bei","Xu Chu","Xiahou Dun","Sima Yi","Cao Cao","Zhou Yu","Tracing the Cause","Lu","Sun Jian","Riboud","Zuo Ci","Zhang Jiao","Dong Zhuo","Deng Wu","Zhang Liang","Zhang Bao","Chengyuan Zhi","Hua Xiong","Su","Zhao praised","Li","GUO Shi","Lee Kok","Fan Siu","Letters from","Ara","Wen Chou","Chen Feng","Gongsun Zan","Yuan Shao","Lu Guang","Shang","Zhao","The former","Wei Yan","Liu Tao","Zhao Fan","Han Yin","Ma Dai","Han show","After the first","Close guard","Chan Kui","Chen stool","Zhang Pei","High bamboo shoots","Gowland","All the wind","Zhang Hesheng","Guo Fig","Pound","Han Zhu","Ma Dai","Li dare","Lin cloth","Zhang Wei","Can pass","Zhu too","Dong Xi","Ashamed month","Kui Liang","Cai Mao","Huang Chao","Yuyao","Snow Lie","Fan photo","Select Help","1. Keys used method","2. How to play","3. Mode Description","4. Props","5. Hidden generals","6. Use rating","Sound:","Vibration:","Game speed:","Initialization attributes you want? (Cost: 1000G)","Cost less","You want to continue the battle?","Can not save the game in the infinite mode","Cost less","Not","Want to operate in practice mode to practice method?","Completed","Saving","Return to the main menu?","1 death, physical resurrection of +50%","Impact from the rigid bow and arrow attack","2 times the value of access to the experience","1% increase in property launch rate","2% increase in property launch rate","3% increase in property launch rate","+5 Strength increase","Increase +10 Stamina","+20 Stamina increase","Increase +5 slay","Increase +10 slay","+20 Stamina increase","Increase +2 Attack power","+5 Attack power increase","Increase +10 Attack power","Increase +2 Defense power","+5 Defense force increase","Increase +10 Defense Force","Increase +10 all capacity","Attack +50% and physical -50%","Launched slay","Increase the amount of gold obtained","Gradually recovered strength","Can choose the formal activation. Buy? Additional information use fee 2,500","Activate full you? Additional information use fee 2,500","Complete the official version of log.","Login failed the final version. Do not accept the additional use fees."};
    /**
     * stageInfo and stageExtra both hold 91 entries. Any index shared between them must stay below
     * 91, or access throws ArrayIndexOutOfBoundsException.
     */
    private int[] stageInfo = new int[91];
    private int[] stageExtra = new int[91];
    /**
     * Every value is a byte, so it must fit in -128 to 127. A larger number written here wraps
     * silently instead of failing.
     */
    private byte[][] charStats = new byte[17][14];
    /**
     * Values in the short tables must fit in -32768 to 32767. Arithmetic that ends in a short cast
     * wraps on overflow rather than clamping.
     */
    private short[][] enemyTable = new short[52][7];
    private short[][] bossTable = new short[20][6];
    private short[][] spawnTable = new short[67][7];
    private short[][] shopTable = new short[23][7];
    private short[][] mapObjects = new short[88][7];
    private short[][] eventTable = new short[48][7];
    private short[][] tileTable = new short[476][3];
    private byte[][] slotTable = new byte[9][3];
    /**
     * viewX, viewY, level and state have package access, so other classes in the same package can
     * read and change them directly. A change to their meaning reaches beyond this file.
     */
    short viewX;
    short viewY;
    private short scrollX;
    private short scrollY;
    private short mapWidth;
    private short mapHeight;
    private short cursorX;
    private short cursorY;
    private short menuIndex;
    private short menuTop;
    private short menuSize;
    private short pageIndex;
    private short pageCount;
    private short frameCounter;
    private short waitCounter;
    private short selection;
    /**
     * Boolean fields start false. That means paused, soundOn and vibrationOn all read as off until
     * something sets them.
     */
    private boolean paused;
    private boolean soundOn;
    private boolean vibrationOn;
    private short stageIndex;
    private short chapterIndex;
    private short difficulty;
    private short playerLevel;
    /**
     * Array and object fields without an initializer start as null. They must be assigned before
     * use, or the first access throws NullPointerException.
     */
    private byte[] flags;
    private Effect[] effects;
    private byte[] unitStates;
    /**
     * These three arrays are read together by index, so one slot is the same position in all
     * three. They allow at most 50 particles at once, and any index must stay below 50.
     */
    private short[] particleX = new short[50];
    private short[] particleY = new short[50];
    private short[] particleLife = new short[50];
    private Image backgroundImage;
    private Image hudImage;
    private Image fontImage;
    private Image iconImage;
    private Image faceImage;
    private Image menuImage;
    private Image titleImage;
    private Image frameImage;
    /**
     * This array has exactly two slots, indices 0 and 1.
     */
    private Image[] arrowImages = new Image[2];
    /**
     * There are 65 slots, indices 0 to 64. Each slot stays null until an image is assigned to it,
     * so drawing from an unfilled slot passes null to Graphics.
     */
    private Image[] tileImages = new Image[65];
    private Image bufferImage;
    private Image mapImage;
    private Graphics bufferGraphics;
    Level level;
    private Fighter player;
    private Fighter[] allies;
    private Fighter[] enemies;
    /**
     * effects and hitEffects are separate arrays of the same type. Filling one does not fill the
     * other.
     */
    private Effect[] hitEffects;
    /**
     * money, experience and score are ints and wrap past 2147483647 instead of saturating.
     */
    private int money;
    private int experience;
    private int score;
    private int killCount;
    int state;
    private int subState;
    /**
     * soundLevel, vibrationLevel and gameSpeed are bytes, so any value stored in them must fit in
     * -128 to 127.
     */
    private byte soundLevel;
    private byte vibrationLevel;
    private byte gameSpeed;
    private byte selectedCharacter;
    /**
     * hp, maxHp and the other short stats wrap past 32767 when a larger int is cast back. Code
     * that adds to them needs its own upper bound if wrapping is not wanted.
     */
    private short hp;
    private short maxHp;
    private short power;
    private short maxPower;
    private short attack;
    private short defense;
    private short slay;
    private short heroLevel;
    private short expNeeded;
    private short combo;
    private short maxCombo;
    private short killTotal;
    private short timeLeft;
    private short bonus;
    private short itemIndex;
    private short weaponIndex;
    private short armorIndex;
    private short skillIndex;
    private String message;
    private String[] messageLines;
    private String[] menuItems;
    private Font font;
    private byte[] saveData;
    private byte[] loadData;
    private short[] rankScores;
    private short rankCount;
    private short rankIndex;
    private int screenWidth;
    private int screenHeight;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private byte scrollOffset;
    private byte lineCount;
    private byte pageLines;
    private boolean dirty;
    private int tick;
    /**
     * This field is null until a Random is created. Calling a method on it before then throws
     * NullPointerException.
     */
    private Random random;
    private Storage storage;
    private int saveSlot;
    private int recordId;
    private int recordSize;
    private Sound sound;
    /**
     * running starts false and thread starts null, following Java field defaults, until code sets
     * them.
     */
    private boolean running;
    private Thread thread;
    private String inputText;
    private String[] helpTitles;
    private String[] helpTexts;
    private int[] itemCounts;
    private String[] itemNames;
    private String[] itemDescriptions;
    private String[] heroNames;
    private Image[] heroFaces;
    private long lastFrameTime;
    private int frameDelay;
    private Image[] effectImages;
    /**
     * Java requires each final field to be assigned exactly once on every constructor path, or the
     * class does not compile. Only the array reference is fixed; its elements can still be
     * changed.
     */
    private final String[] optionLabels;
    private final String[] modeNames;
    private final String[] menuLabels;
    private String[] stageTitles;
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
     * dialogLines, dialogText, inputChars and the rank arrays all start null. Code that reads them
     * must handle the unset case or assign them first.
     */
    private String[] dialogLines;
    private String dialogText;
    private char[] inputChars;
    private String[] rankNames;
    private String[] rankValues;
    private int rankTotal;
    /**
     * networkLines starts null like the other text arrays, until it is assigned.
     */
    private String[] networkLines;
}
