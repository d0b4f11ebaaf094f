import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: a story battle from the mode menu to its result: the map, the player and the enemies
 * move, select attacks, * shows the task, the leader falls, his item is picked up, and the reward
 * is added to gold and saved.
 */
public class StoryBattleJobTest {
    @Test
    public void aStoryStageIsFoughtToItsResultAndTheRewardIsSaved() throws Exception {
        GameCanvas c = Phone.startToModeMenu();
        Phone.storyToBattle();

        Unit[] monsters = (Unit[]) Phone.get(c, "monsters");
        int leader = Phone.num(c, "activeIndex");
        assertEquals("the stage's general", 8, monsters[leader].type);
        int x = c.player.x;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Thread.sleep(300);
        assertTrue("the player walks", c.player.x > x);

        Phone.key(Phone.SELECT);
        assertEquals("select attacks", 8, c.player.state);
        Thread.sleep(500);
        Phone.key('*');
        assertTrue("* shows the task", Phone.num(c, "messageTimer") > 0);
        Phone.key(Phone.SOFT_RIGHT);

        // The player steps up to the leader, who speaks once; then, nearly beaten, he falls.
        c.player.x = monsters[leader].posX - 10;
        c.player.y = monsters[leader].posY;
        Thread.sleep(300);
        Phone.play();
        c.player.x = monsters[leader].posX - 10;
        c.player.y = monsters[leader].posY;
        monsters[leader].base = 1;
        monsters[leader].state = 3;
        for (int i = 0; i < 10 && monsters[leader].state > 1; i++) {
            Phone.key(Phone.SELECT);
            Thread.sleep(100);
        }
        int gold = c.gold;
        Thread.sleep(800);
        assertTrue("the leader counts as beaten", Phone.num(c, "bossKills") > 0);
        Effect[] effects = (Effect[]) Phone.get(c, "effects");
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state != 0 && effects[i].kind == 105) {
                c.player.x = effects[i].x;
                c.player.y = effects[i].y;
            }
        }
        Phone.waitWhile("a message", 15, 20000);
        Phone.waitState(17);
        Thread.sleep(800);
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        assertTrue("the reward is added to gold", c.gold > gold);
        byte[] save = Phone.record(2);
        assertEquals("gold is saved", c.gold, Phone.readInt(save, 3));
        assertEquals("the stage is marked cleared", 1, save[127 + Phone.num(c, "cursorSlot")]);
    }
}
