import java.util.Random;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: a story battle from the mode menu to its result: the map, the player and the enemies
 * move, select attacks, * shows the task, the leader falls, his item is picked up, and the reward
 * is added to gold and saved. The kills join the hero's total in Character information (job 15),
 * and a prop won in battle goes into a slot of Additional props (job 12).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryBattleJobTest {
    @Test
    public void a_aStoryStageIsFoughtToItsResultAndTheRewardIsSaved() throws Exception {
        GameCanvas c = Phone.startToModeMenu();
        Phone.storyToBattle();

        Unit[] monsters = (Unit[]) Phone.get(c, "monsters");
        int leader = Phone.num(c, "leaderIndex");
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

        int kills = Phone.num(c, "killCount");
        assertTrue(kills > 0);
        assertEquals("the kills are saved with the hero", kills, Phone.readInt(save, 190 + c.player.role * 78 + 21));
        Phone.key(Phone.SELECT);
        Phone.waitState(4);
        Phone.pick(2);
        Phone.waitState(10);
        assertEquals("Character information's Number of kills", kills, c.player.totalKills);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4);
    }

    @Test
    public void b_aPropWonInBattleIsKeptAndGoesIntoASlot() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.keys(Phone.UP, 3);
        Phone.townToGeneralBattle();
        // The leader's drop pays in props when its reward (weapon 1 of the hero's class) is owned,
        // on difficulty 2 or more, one time in ten: the die rolls 0, so it is prop 18.
        Unit[] monsters = (Unit[]) Phone.get(c, "monsters");
        monsters[Phone.num(c, "leaderIndex")].level = 4;
        Phone.setSaveByte(7 + c.player.weaponClass * 20 + 1, 1);
        Phone.set(c, "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Phone.beatLeader();
        Phone.set(c, "random", new Random());
        assertEquals("in the backpack", 18, c.player.backpackItems[c.player.itemCount - 1]);
        byte[] save = Phone.record(2);
        assertEquals("saved with the hero", 18, save[190 + c.player.role * 78 + 34 + c.player.itemCount - 1]);
        assertEquals("no weapon becomes owned", 0, save[7 + 18]);

        Phone.endResult();
        Phone.waitState(18);
        Phone.key(Phone.SELECT);
        Phone.waitState(4);
        Phone.pick(1);
        Phone.waitState(5);
        int physical = c.player.bonusPhysical;
        Phone.pick(2);
        Phone.waitState(8);
        String[] labels = (String[]) Phone.get(c, "ownedItemNames");
        assertEquals("labelled by its effect", "Increase +10 all capacity", labels[c.player.itemCount - 1]);
        Phone.keys(Phone.DOWN, c.player.itemCount - 1);
        Phone.key(Phone.SELECT);
        assertEquals("the prop in slot 0", 18, c.player.equippedItems[0]);
        assertEquals("+10 to each stat", physical + 10, c.player.bonusPhysical);
    }

    @Test
    public void c_stageEndsInARowLeaveTheGameThreadRunning() throws Exception {
        GameCanvas c = Phone.canvas;
        Thread game = (Thread) Phone.get(c, "gameThread");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4);
        for (int i = 0; i < 40; i++) {
            Phone.call(c, "reloadStage");
            Phone.set(c, "resultTimer", new Short((short) 1));
            Phone.set(c, "screenState", new Short((short) 17));
            // The countdown ends with the first frame: the key comes as the next one is drawn.
            for (int wait = 0; wait < 100 && Phone.num(c, "resultTimer") > 0; wait++) {
                Thread.sleep(1);
            }
            Thread.sleep(20 + i % 4);
            Phone.key(Phone.SELECT);
            Phone.waitState(18);
            Phone.key(Phone.SELECT);
            Phone.waitState(4);
            assertTrue("the game thread runs on after stage end " + i, game.isAlive());
        }
    }
}
