import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen Nokia canvas that also acts as the game loop's Runnable. The constructor
 * starts the thread on itself.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * These are the fixed sizes of the preallocated unit pools. The arrays are filled once in the
     * constructor and never grow.
     */
    private static final short MAX_MONSTERS = 100, MAX_ENEMIES = 20;

    /**
     * These are screen-state codes kept in screenState. Code 17 is also a play state but is
     * written as a bare literal in hideNotify.
     */
    private static final short STATE_SPLASH = 0, STATE_EFFECT_PLAY = 15, STATE_GAME_RESULT = 16,
                               STATE_VICTORY = 19, STATE_SUSPENDED_PAUSE = 24, STATE_AUTO_SKIP_CHECK = 29;

    private Sammu game;
    private int[] values = new int[91];
    private byte[][] attributes = new byte[9][3];
    short screenWidth;
    short screenHeight;
    private short centerX;
    private short shakeTimer;
    private short cameraX;
    private short cameraY;
    private short screenState;
    private boolean paused;
    private short mapCols;
    private short mapWidth;
    private short mapHeight;
    private byte[] attrs;
    private Image shadowImage;
    private Image bgImage;
    private Image backgroundImage2;
    private Image buttonImage;
    private Image backBuffer;
    private Graphics graphics;
    Player player;
    private Unit activeUnit;
    private Unit[] monsters;
    private Unit[] enemies;
    private int comboCount;
    private short animationCounter;
    private short animationStep;
    private short messageTimer;
    private short selectedIndex;
    private short itemCount;
    private String[] messageLines;
    private Font font;
    private byte[] completions;
    private byte[] config;
    private short[] effectParams;
    private byte flagA;
    private Random random;
    private Dialog dialog;
    private int visibleRows;
    private int scrollOffset;
    private int fontHeight;
    private SaveManager saveStore;
    private boolean infoOpen;
    private Thread gameThread;
    private String[] chapterNames;
    private String[] itemNames;
    private int[] itemPrices;
    private String[] dialogueLines;
    private String[] itemNames2;
    private String[] hintLines;
    private Image[] iconImages;
    private long lastTickMillis;
    private int frameTick;
    private Image[] imgBosses;
    private final String[] mainMenuItems;
    private final String[] choiceItems;
    private final String[] helpPages;
    private String[] battleLabels;
    private String[] dialogLines;
    private String currentMessage;
    private char[] messageChars;
    private String[] helpTexts;
    private String[] helpTexts2;
    private int helpPage;
    private String[] descriptionLines;

    public GameCanvas(Sammu midlet) {
        int[] table = {21340, 5008, 4808, 4808, 2688, 4596, 18468, 0, 0, 0, 1196, 848, 548, 1480, 0, 0, 0, 0, 1708, 384,
                300, 384, 424, 440, 808, 684, 880, 704, 844, 1008, 196, 1080, 1068};
        dialog = null;
        visibleRows = 0;
        scrollOffset = 0;
        saveStore = null;
        infoOpen = false;
        gameThread = null;
        // chapterNames, itemNames and itemPrices each hold 18 entries and line up by index: entry
        // i gives an item's effect text, its name and its price. Keep the three arrays the same
        // length and order.
        chapterNames = new String[]{"1 death, physical resurrection of +50%", "Not rigid bow and arrow attacks", "2 times the value of access to the experience", "Increase 1% wage in property rates", "Increase 2% wage in property rates", "Increase 3% wage in property rates", "+5 Strength increase", "+10 Stamina increase", "+20 Stamina increase", "Increase +5 slay", "Increase +10 slay", "Increase +20 slay", "+2 Attack power increase", "+5 Attack power increase", "+10 Attack power increase", "+2 Defense power increase", "+5 Defense force increase", "Increase +10 Defense Force"};
        itemNames = new String[]{"Resurrection feathers", "Bow and arrow to protect stone", "Study of gems", "Low-level properties of stone", "Intermediate properties stone", "Advanced Properties stone", "Low-level physical charms", "Intermediate physical charms", "High physical charms", "Low slay Charm", "Intermediate slay Charm", "Advanced slay Charm", "Low-level attack Charm", "Intermediate attack Charm", "Senior attack Charm", "Junior defensive talisman", "Intermediate defensive talisman", "Senior defensive talisman"};
        // After the first three entries, prices repeat 1000/2000/3000 for the low, intermediate
        // and advanced tier of each group.
        itemPrices = new int[]{2000, 1000, 3000, 1000, 2000, 3000, 1000, 2000, 3000, 1000, 2000, 3000, 1000, 2000, 3000, 1000, 2000, 3000};
        dialogueLines = new String[]{"No", "Flame", "Power", "Air-conditioning"};
        itemNames2 = null;
        hintLines = null;
        iconImages = null;
        lastTickMillis = 0L;
        frameTick = 0;
        imgBosses = null;
        mainMenuItems = new String[]{"Continue game", "New Game", "Training Academy", "Help", "About", "Free Game Center", "Exit"};
        choiceItems = new String[]{"Zhuge Liang to buy", "Sima Yi purchase", "Lu purchase", "Riboud purchase", "Zuo Ci purchase", "Inclination of purchase"};
        helpPages = new String[]{"Extra 500 gold", "Extra 1000 gold"};
        battleLabels = null;
        dialogLines = new String[]{"Is waiting for you. Let you look at my strength.", "Is waiting for you. Let you look at my strength.", "The enemy is coming! Eliminate them.", "I want to beat you! Let the world know my name.", "The enemy is coming! Destroy them!", "Can no longer let you all of the sorts.", "Ha ha .. you came.", "I want to risk one's life guarding this place.", "Ha ha .. you came.", "You look at my strength.", "The enemy will be defeated it!", "See it? This is my strength!", "Today, I'm your unfortunate experience.", "And I also am a showdown!", "On this level and I want to play, really funny.", "On this level and I want to play, really funny.", " -Break!", "You move too slow, and I want to play.", "Kill this guy easy..", "You Tai Xiaoqiao me! ", "Very good! Worthy of our military generals!", "Great! You are proud of our military.", "Because of your existence, unity of the world before me.", "Really great! You always surprise me!", "Your bravery can be said is best in the world ah!", "Can live here, it seems you have a little skill. But the end here it!", "Can live here, it seems you have a little skill. But the end here it!", "Arrogance is the reason you will die here!", "I see you are not a Lightly's Bid. Come! Let me see your power bar! ", "I see you are not a Lightly's Bid. Come! Let me see your power bar! ", "Do you fight your mouth? Other nonsense! Bring it on!", "So after seeing my strength and see you can not say such a thing!", "So after seeing my strength and see you can not say such a thing!", "Just kill you, we won! Take life to!", "You look at my real strength ..", "How could retreat..", "Careless! Ah ... well can not be reconciled", "Did not expect such a strong guy.", "Is God abandoned me?", "I will report the humiliation of the enemy.", "You are Zhang Jiao?", "You told me this one is not worthy of the name.", "Do not rubbish! Bring it on!", "Overthrow of the Han Dynasty!", "State officials were killed by Chinese!", "Beat 2 more inclination of lieutenant after the inclination of the central beat.", "Okay .. to die .. I have personally had! Opened the gates!", "Usurper Dong Zhuo! I'll kill you!", "Rude guy. Hua Xiong! You?", "Here. I will go to suppress the rebel army.", "To repel Dongzhuo Jun, occupation sishui off.", "These guys very ah. Hulao related to the withdrawal.", "Riboud ah! Do not let me down!", "Ah! Backers were the same for me.", "Come on! To let you look at what is best in the world!", "A positive match with Lu Bu was too dangerous. To find ways to avoid Lu Bu Dong Zhuo attack ..", "If you have difficulties to defeat Lu Bu to kill Dong Zhuo to pass it!", "Gongsun Zan. Stop here to surrender it.", "I'm dying in here you ...", "Rescued by the enemy surrounded Gongsun Zan.", "Rescued Gongsun Zan!", "Life-saving grace, I will never forget.", "Thanks very much. This is my little mind. Please accept it.", "Please My lord security escort to a designated location.", "Must bring their brother, sister in law sent back to Liu Bei's side.", "Have to go back alive.", "Escort the carriage and kill Xiahou Dun.", "Liu Bei usurper Listen! Quickly surrender to Cao Cao adults.", "I do not want to surrender if I die.", "Not me! Bring it on!", "Kill Xiahou Dun", "Rivals Liu Bei. Can not relax our vigilance.", "Do not worry. Into our labyrinth will be impassable.", "Escape from the labyrinth out. Defeat Sima Yi.", "Cling to the security chief who fled Itabashi up to the people.", "I will use the life to hang on long Itabashi!", "Now is the perfect opportunity! To prepare a general offensive! To Liu Bei won!", "Sticking to the prescribed length of time Itabashi!", "Zhuge Kong Ming's strategy, Fire Attack success!", "Eliminate all of the Cao Cao army!", "How can! Do not panic! Shatui enemy!", "The enemy will be defeated Cao Cao.", "Jingzhou is our own territory. Give it to.", "No way!", "Bad faith of the little guy!", "Zhou Yu to find and defeat the enemy will.", "Chang'an City defense firm, be cautious offensive.", "En. Know.", "Chang Wu Guojun out of the city!", "Until finally the last battle of world unity!", "We are three brothers in the sworn oath when finally achieved.", "I can finally realize the ideal of the .. haha", "I finally unified the three countries it!", "Army all-out attack!", "Eliminate all enemies!", "Lu Bu is the strongest contemporary generals. There is no way to win him?", "Here one needs the help of advisers known as Zuo Ci.", "He can force you to play to the limit.", "Is not it? Can help with Zuo Ci and Lu Bu had to contend.", "Help defeat Lu Bu with Zuo Ci.", "Are you Zuo Ci you?", "Ha ha ha .. had expected you would come. Is well aware of why you came.", "That conversation between us much more convenient.", "But I have to test to see if you have the qualifications.", "Good! A ride when you look at the power of a thousand!", "I have a friend with Yuan Shao, but allows only a hero of the times there.", "Do not be intimidated by the number of the enemy. Yuan Sha's forces were all rab", "Do not leave a to live on! Total annihilation!", "Defeated Yuan Shao.", "Zhuge Liang! Did not think you let me into this predicament!", "Do Cao Cao's tomb here is mine?", "Not to give up! Me to help my lord to escape here!", "Rescued Cao Cao!", "Zhuge Liang! Is your trick!", "Tongguan if fell into enemy hands, then we do not retreat.", "Quickly attack!", "To attack the city and defeat Zhao Yun!", "Zuo Ci's forces more and more big. Can not care.", "But I heard that Zuo Ci will use Ready-Maid ah.", "If long-term battle more dangerous, to quick!", "Do not worry. We will now kill Zuo Ci!", "Long-term operational risk. Quick!", "What is the wind blowing the Sun Quan of Jiangdong Jiangbei here?", "Cao Cao! Here will be your tomb!", "Misjudge me! Full hang of Hefei City!", "Hefei City repel attacks Sun Quan!", "Obediently handed the Yuxi!", "Daydreaming!", "Let me take lessons from you! For me to seize the Sun Quan!", "Sun Quan, and security guard fled!", "The rebel a bit strange.", "Sources said the insurgency is Cao Cao's plot.", "Hmm! Like the way Cao Cao. Counterinsurgency troops!", "Counter-insurgency forces and defeat Sima Yi!", "Liu Bei, how long you intend to keep Jingzhou ah?", "This is our land, of course hang on in the end!", "Then solved by force!", "Defeat Liu Bei Army!", "This is Wu Jun expansion forces to the Central Plains the first hurdle.", "Wu soldiers! Attack!", "VJ defeat Xu Chu and occupied the city!", "Cao Cao before reinforcements arrived to break Hefei City!", "We have to hang on until reinforcements arrived. ", "More than 4 will beat the enemy and leads to Sima Yi.", "Break within the stipulated time of Hefei City.", "Guan Yu, but a fervent opponent. Succeed?", "Direct attack, then there will be reinforcements.", "However, the first occupation of reinforcements will not receive a distress beac", "Guan Yu will then attack the city.", "Good strategy! Let Guan Yu can be isolated after winning in!", "After the occupation of two watchtowers to defeat Guan Yu!", "To be still lingering?", "Bastards! I come back from hell avenged!.", "That let me sending you back to Hades now!", "Beat Lu Bu!", " You have the unusual strength of ah.", "Faithful and basic skills at this time can make you live longer point. Then we come to practice my basics right.", "Basic skills is?", "First to use Enter key or 5 key, basic attack can be.", "Do good ah! Do not forget the basic attack.", "However, the basic attack alone is not enough. To learn to use and powerful enemy combos.", "Combo What?", "Joined the attack in the direction of the basic keys, you can use more powerful special attacks.", "The generals of the continuous technology is different, but the operation method is the same.", "First use of this technology it 4 consecutive.", "Is it! ", "Flexible use of combos can easily beat many of the enemy.", "And do not forget to launch combos when you can use the arrow keys to adjust the direction.", "There is more of it?", "That is the ultimate of the nirvana.", "Nirvana can only slay full tank when you can use.", "Slay the value of the number of enemies with the attack increase.", "Courageous victory over death terror can use it.", "I am almost prepared.", "Present in the chaos as people like you need to.", "Practice stop here. More detail the contents of the can refer to help."};
        currentMessage = null;
        messageChars = null;
        // Each of these 5 titles pairs with the body text at the same index in helpTexts2.
        helpTexts = new String[]{"Key to use a", "How to play", "Model description", "Props", "Hidden generals"};
        // The page bodies use "\n" as line breaks. Lines longer than the screen width still need
        // wrapping when drawn.
        helpTexts2 = new String[]{"Arrow or 2,4,6,8 keys: Run \n2 times batter: to run \nOK button or 5: Basic attack \n0 : Special attack \n*: View the task \npress the right soft key button to skip dialogue \nleft soft key: Menu \n \n", "[Move] \n \nUse the arrow keys to move quickly double-click will run the form of mobile \n \n[basic attack] \n \nPress OK key or 5 key to a basic attack, batter number while increasing. In accordance with the batter number, using the skills are different.\n\n[Continuous key] \n \n basic attack and direction of key combinations with the launch, use the arrow keys to adjust the attack direction, strengthening the technical time duration, attack power will increase \n \n [continuous key 1] \n \n confirm key 1 + arrow keys \n dizzy faint: so that the surrounding enemy fainted \n Earth Shock: Making the surrounding enemy missile to mid-air \n Flame Shock: Making the surrounding enemy burning \n air shocks: to the surrounding enemies frozen \n thunder thunderbolt: to surrounding enemies shock \n Ikkitousen: is Lu Bu proprietary technology, random attacking a certain period of time will become 2 times\n\n[Continuous key 2] \n \n confirmation key 2 times + the arrow keys to \n Firm But Gentle: launch a strong Firm But Gentle \n flame: emission flame ball \n ice operation: launch hockey \n tornado: caused by a tornado \n chain explosion: The Firm But Gentle explosion \n \n [consecutive key 3] \n \n confirmation key 3 + arrow keys \n stab: stab \n roundabout straight cut: continuous rotation to the enemy attack \n Flurry: Continuous heavy about cutting off the cut \n: continuous vertical cut \n fast sword: fast 1 strong attack\n\n[Continuous key 4] \n \n confirm button 4 times + the arrow keys to \n Fire Storm: The huge fireball attack \n icy: The great ice hockey attack \n Earth Fury: Let around causing a huge explosion \n Thunder and Lightning: launch a strong power [nirvana] \n \n attack the enemy or enemy attack, slay the value will gradually increase, as will kill 100% of the time value, use the 0 key to launch slay, this time the generals are invincible state, a total of 13 games Name generals, some military officers to meet specific conditions before they can select. missions using the experience gained in value to raise the level obtained when using upgrade points can enhance the ability of value.", "[Training Academy] \n \nGuidance mode, the game can be familiar with the operation method \n \n[Story Mode] \n \nUse the game mode selection key generals, to complete a task more than the form of the composition of the Three Kingdoms battle\n\n[Free mode] \n \nFree to select the break in the story mode of the crossing pattern of the game, and get experience points \n \n[unlimited mode] \nto 100 points, which uses the culture of the military commanders in the story mode the game", "[Weapon props] \n \nevery military officers have guns, swords, fans and other weapons, the generals have specified weapons, weapons can be enhanced to a certain level, while access to other weapons, with other generals together to share \n \n[additional props] \n \n is Additional capabilities can improve the weapon's jewelry box or the game can get everything, can not be shared with other generals", "The following conditions may choose to hide the generals\n\n[Liang] \nbreak all Shu fighting \n[Sima Yi] \nbreak all Wei fighting \n[Lu] \nbreak all the Wu fighting \n[Zhang Jiao] \nto the difficulty common than break Shu articles Huang Jinzei Rebellion \n[Zuo Ci] \nto the difficulty of ordinary over break Wei Zuo Ci articles crusade war\n[Riboud] \nto more than ordinary difficulty defeated Lu Bu Wu Posts Phantom War"};
        helpPage = 0;
        descriptionLines = null;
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
        shakeTimer = (short) (screenHeight / 2);
        player = new Player();
        activeUnit = new Unit();
        monsters = new Unit[MAX_MONSTERS];
        // Every pool slot is filled here, so code that walks monsters or enemies never meets a
        // null entry and nothing is allocated during play.
        for (int i = 0; i < MAX_MONSTERS; i++) {
            monsters[i] = new Unit();
        }
        enemies = new Unit[MAX_ENEMIES];
        for (int i = 0; i < MAX_ENEMIES; i++) {
            enemies[i] = new Unit();
        }
        // mapWidth and mapHeight are still 0 here, so this only places the camera relative to the
        // screen. For a 176x208 screen, cameraX = (0 - 176) / 2 = -88 and cameraY = -104.
        cameraX = (short) ((mapWidth - screenWidth) / 2);
        cameraY = (short) ((mapHeight - screenHeight) / 2);
        // The canvas starts in STATE_AUTO_SKIP_CHECK and paused. hideNotify treats this state as
        // one that must not be turned into the pause menu.
        screenState = STATE_AUTO_SKIP_CHECK;
        paused = true;
        // This room for 20 lines caps how many wrapped message lines can be stored at once.
        messageLines = new String[20];
        attrs = new byte[100];
        completions = new byte[3];
        config = new byte[9];
        effectParams = new short[17];
        // The small proportional font is also set on the back buffer. fontHeight is cached because
        // it is the row height used with visibleRows and scrollOffset.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        animationStep = 0;
        animationCounter = 0;
        comboCount = 0;
        // Any failed load drops into the empty catch and leaves every later image in this block
        // null. The back buffer and its Graphics are created first, so drawing still has a target
        // even if a PNG is missing.
        try {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            graphics = backBuffer.getGraphics();
            graphics.setFont(font);
            shadowImage = Image.createImage("/shadow.png");
            bgImage = Image.createImage("/demage_no.png");
            backgroundImage2 = Image.createImage("/mbg.png");
            buttonImage = Image.createImage("/item.png");

            Image.createImage("/btn.png");
        } catch (Exception ex) {
        }

        loadRecords();

        loadFaceImage();
        drawLogo();
        // The thread is started after all fields and images are set up, so run() does not see a
        // half-built canvas.
        gameThread = new Thread(this);
        gameThread.start();
        lastTickMillis = System.currentTimeMillis();
    }

    /**
     * When the canvas becomes visible again, the whole screen is requested for repainting so the
     * display matches the back buffer.
     */
    public final void showNotify() {
        GameCanvas canvas = this;
        canvas.repaint(0, 0, canvas.screenWidth, canvas.screenHeight);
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
                // Only the live play states (17, STATE_GAME_RESULT, STATE_EFFECT_PLAY and
                // STATE_VICTORY) are switched to the pause menu, and only while flagA is zero or
                // negative. The menu opens with 5 entries, the first one selected and no scroll,
                // so it never shows an offset left over from an earlier list.
                if (flagA <= 0 && (screenState == 17 || screenState == STATE_GAME_RESULT || screenState == STATE_EFFECT_PLAY || screenState == STATE_VICTORY)) {
                    screenState = STATE_SUSPENDED_PAUSE;
                    selectedIndex = 0;
                    itemCount = 5;
                    scrollOffset = 0;
                    showSuspendedMenu();
                }
                else if (screenState != STATE_SUSPENDED_PAUSE && screenState != STATE_AUTO_SKIP_CHECK && screenState != STATE_SPLASH && flagA <= 0) {
                // This marks any other hide outside the pause, auto-skip and splash states.
                // Nothing here clears the flag, so once it is set, later hides skip both branches
                // above. When flagA is positive, neither branch runs and the state stays as it
                // was.
                infoOpen = true;
                }
            }
        }
    }

}
