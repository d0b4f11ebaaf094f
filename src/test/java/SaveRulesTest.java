/*
 * Checks that saveGame writes the current hero's block and the gold into record 2, and that
 * loadGame reads them back; it reaches both private methods through Phone.call. Fields are set,
 * saved, zeroed, reloaded and compared. The weapon's strengthening level then goes through a
 * second save and load.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The record store "sammu": the hero block and gold of record 2 written and read back. */
public class SaveRulesTest {
    @Test
    public void theHeroBlockAndGoldComeBackAsTheyWereSaved() throws Exception {
        GameCanvas c = Phone.startToModeMenu();
        Player p = c.player;
        p.role = 1;
        // Phone.call picks the method by name and argument count alone, so each call here must
        // pass exactly as many arguments as the game's method takes.
        Phone.call(c, "loadGame", false, false, false, true);
        p.level = 7;
        p.exp = 123456;
        p.vitality = 30;
        p.spirit = 31;
        p.attack = 300;
        p.baseDefense = 33;
        p.upgradeLevels = new byte[] {2, 3, 4, 5};
        p.equippedItems = new byte[] {4, -1, -1, -1, 20};
        p.backpackItems[0] = 4;
        p.backpackItems[1] = 20;
        p.statPoints = 9;
        p.chapter = 3;
        p.section = 4;
        p.unlockedDifficulty = 2;
        p.totalKills = 77;
        p.highScore = 88;
        c.gold = 70000;
        Phone.call(c, "saveGame", true, false, 0, 0, false, true);

        // The fields zeroed here can only match the checks below if loadGame restored them.
        p.level = 1;
        p.exp = 0;
        p.vitality = 0;
        p.spirit = 0;
        p.baseDefense = 0;
        p.attack = 0;
        p.upgradeLevels = new byte[4];
        p.equippedItems = new byte[5];
        p.statPoints = p.chapter = p.section = p.unlockedDifficulty = 0;
        p.totalKills = p.highScore = 0;
        // itemCount is reset too, so the load must count it again from the two filled backpack
        // slots.
        p.itemCount = 0;
        c.gold = 0;
        Phone.call(c, "loadGame", true, false, false, true);

        assertEquals(7, p.level);
        assertEquals(123456, p.exp);
        assertEquals(30, p.vitality);
        assertEquals(31, p.spirit);
        assertEquals(300, p.attack);
        assertEquals(33, p.baseDefense);
        assertArrayEquals(new byte[] {2, 3, 4, 5}, p.upgradeLevels);
        assertArrayEquals(new byte[] {4, -1, -1, -1, 20}, p.equippedItems);
        assertEquals(4, p.backpackItems[0]);
        assertEquals(20, p.backpackItems[1]);
        assertEquals("the backpack's count follows its slots", 2, p.itemCount);
        assertEquals(9, p.statPoints);
        assertEquals(3, p.chapter);
        assertEquals(4, p.section);
        assertEquals(2, p.unlockedDifficulty);
        assertEquals(77, p.totalKills);
        assertEquals(88, p.highScore);
        assertEquals(70000, c.gold);
        // Hero 1 was saved, yet byte 190, hero 0's first byte, must still hold the 1 written by
        // New Game.
        assertEquals("the other heroes' blocks are untouched", 1, Phone.record(2)[190]);

        Phone.call(c, "saveGame", false, true, (int) p.weaponIndex, 5, false, false);
        Phone.call(c, "loadGame", false, false, false, true);
        assertEquals("the equipped weapon's strengthening level", 5, p.weaponLevel);
    }
}
