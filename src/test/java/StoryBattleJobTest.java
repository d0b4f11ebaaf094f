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

        int gold = c.gold;
        Phone.beatLeader();
        assertTrue("the leader counts as beaten", Phone.num(c, "bossKills") > 0);
        Phone.endResult();
        Phone.waitState(18);
        assertTrue("the reward is added to gold", c.gold > gold);
        byte[] save = Phone.record(2);
        assertEquals("gold is saved", c.gold, Phone.readInt(save, 3));
        assertEquals("the stage is marked cleared", 1, save[127 + Phone.num(c, "cursorSlot")]);
    }
}
