import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static final int MAX_EFFECTS = 50;
	private short animationStep;
	private short bestTime;
	private int endlessScore;
	private int fontHeight;
	private int visibleRows;
	private int scrollOffset;
	private String captionText;
	private short centerX;
	private short cursorItem;
	short screenHeight;
	private Unit[] enemies;

	private Player player;
	private Unit[] monsters;
	private short actionCount;

	private Graphics graphics;

	private Effect[] effects;

	/**
	 * These three arrays are parallel. They are indexed together by cursorItem, and each holds
	 * MAX_EFFECTS entries.
	 */
	private short[] attacks = new short[MAX_EFFECTS];
	private short[] attackParams = new short[MAX_EFFECTS];
	private short[] drawDepth = new short[MAX_EFFECTS];

	private int cameraY;

	private short screenState;

	private short clipState;
	private Unit activeUnit;
    private int cityIndex;

	private short gameMode;
	private short selectedIndex;
	private int frameCount;
	short screenWidth;
	int gold;
	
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

	    drawScreenFrame(graphics, "Select difficulty", "Choice", null, "Return");

	    Graphics canvasGraphics = graphics;
	    short selected = selectedIndex;
	    String[] names = difficultyNames;
	    int listH = listHeight;
	    short frameW = frameWidth;
	    int top = listTop;
	    int zero = 0;

	    Graphics graphics = canvasGraphics;
	    GameCanvas canvas = this;
	    // An entry is drawn enabled only when player.unlockedLevel is at least the threshold at
	    // its own index.
	    int[] thresholds = (new int[] {
	            0, 1, 2
	    });
	    int spare1 = 0;
	    int spare2 = 0;

	    int rowSpacing = canvas.fontHeight + 4;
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
		canvas.visibleRows = visible;
		// This centres the visible rows inside the list area.
		int rowTop = top + (listH - visible * (rowSpacing + 2)) / 2;
		for (int i = 0; i < visible; i++)
		    canvas.drawMenuRow(graphics, 0, rowTop + i * (rowSpacing + 2), frameW, rowSpacing, selected == i, 0, null, canvas.player.unlockedLevel >= thresholds[canvas.scrollOffset + i], false, names[canvas.scrollOffset + i]);

		if (scrollable != 0)
		{
		    // The up arrow shows only when entries are hidden above. The down arrow shows only
		    // when entries remain below.
		    if (canvas.scrollOffset > 0)
		    {
		        graphics.setColor(16511497);
		        graphics.fillTriangle(0 + frameW / 2, top, 0 + frameW / 2 - 3, top + 5, 0 + frameW / 2 + 3, top + 5);
		    }
		    if (canvas.scrollOffset < names.length - visible)
		    {
		        graphics.setColor(16511497);
		        graphics.fillTriangle(0 + frameW / 2, top + listH, 0 + frameW / 2 - 3, top + listH - 5, 0 + frameW / 2 + 3, top + listH - 5);
		    }
		}
	}

	private void showSuspendedMenu()
    {
        int rowHeight = fontHeight + 4;
        short frameWidth = screenWidth;
        int listHeight = screenHeight - (rowHeight + 10 << 1);
        int listTop = (screenHeight - listHeight) / 2;
        drawScreenFrame(graphics, "Suspended", "Choice", null, "Return");
        String items[] = {
            "Continue game", "Camp", "Temporary storage", "Help", "Main menu"
        };
        drawList(graphics, 0, listTop, frameWidth, listHeight, items, selectedIndex);
    }

    private void showStatsScreen()
    {
        int rowHeight = fontHeight + 4;
        int spare1 = 0;
        int spare2 = 0;
        short frameWidth = screenWidth;
        int listHeight = screenHeight - (rowHeight + 10 << 1);
        int listTop = (screenHeight - listHeight) / 2;
        drawScreenFrame(graphics, "Game", "Continue", null, null);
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
	            if(monsters[i].status != 0){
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
        lines[1] = (new StringBuffer()).append("Number of kills: ").append(cityIndex).toString();
        if(gameMode==2)
        {
        lines[2] = (new StringBuffer()).append("Score : ").append(endlessScore).append("Points").toString();
        lines[3] = (new StringBuffer()).append("Highest score : ").append(player.highScore).append("Points").toString();
        } else
        {
        lines[2] = (new StringBuffer()).append("Incentive:  ").append(selectedIndex).append("Gold").toString();
        lines[3] = (new StringBuffer()).append("Total assets:").append(gold).append("Gold").toString();
        }
        drawList(graphics, 0, listTop, frameWidth, listHeight, lines, -1);
    }

    private void showLoadingScreen()
    {
        drawMenuRow(graphics, 0, screenHeight / 2, screenWidth, fontHeight + 4, false, 0, null, true, false, "www.gamestudio.example, loading");
    }

    private void drawDialog()
    {
		int rowHeight = fontHeight + 4;
        int left = screenWidth / 4;
        int top = screenHeight / 4;
        int width = screenWidth / 2;
        int height = screenHeight / 2;
        graphics.setColor(0x00FF4900);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0);
        // The black panel stops rowHeight short of the bottom, which leaves a strip for the button
        // labels.
        graphics.fillRect(left + 2, top + 2, width - 4, height - rowHeight);
        // bestTime picks the buttons: 0 gives Yes/No, 1 gives OK, and any other value gives none.
        switch(bestTime)
        {
        case 0:
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("Yes", left + 2, top + height - 2, 36);
                graphics.drawString("No", left + width - 2, top + height - 2, 40);
                break;

            case 1:
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("OK", screenWidth / 2, top + height - 2, 33);
                break;

            default:
                break;
        }
        drawTextBox(graphics, left + 2, top + 2, width - 4, height - 4 - rowHeight, 0x00FFFFFF, captionText);
    }

    private void drawProgressBar()
    {
        int left = (screenWidth - 120) / 2;
        int top = (screenHeight - 48) / 2;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(left, top, 120, 48);
        graphics.setColor(217, 190, 83);
        graphics.drawRect(left + 1, top + 1, 117, 45);
        graphics.setColor(255, 255, 255);
        graphics.drawString(skillNames[42], centerX, top + 8, 17);
        graphics.setColor(217, 190, 83);
        graphics.drawRect(centerX - 31, top + 35, 62, 5);
        graphics.setColor(255, 36, 0);
        // animationStep runs from 0 to 6. Each call draws that many 9 px segments at a 10 px
        // pitch, so six segments span 59 px inside the 62 px outline. The step then advances and
        // wraps back to 0.
        for(int i = 0; i < animationStep; i++)
            graphics.fillRect((centerX - 29) + i * 10, top + 37, 9, 2);
        animationStep++;
        if(animationStep > 6)
            animationStep = 0;
    }

    private short[][] bossTable = new short[23][7];

    // Appends an entry to the fixed-size queue; silently ignored once the queue is full.
    private void enqueue(int attack, int param, int depth)
    {
        if(cursorItem >= MAX_EFFECTS)
        {
            return;
        } else
        {
            // The casts to short truncate values outside -32768 to 32767.
            attacks[cursorItem] = (short)attack;
            attackParams[cursorItem] = (short)param;
            drawDepth[cursorItem] = (short)depth;
            cursorItem++;
            return;
        }
    }

}
