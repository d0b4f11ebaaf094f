/*
 * Drives one story battle through the Phone helper and checks damage, kills and levelling, the
 * combo chain, item pickup, revival by the feather item and the timed spawner. The class setup
 * starts the game and enters a battle once, so all tests share one GameCanvas and monsters array.
 * NAME_ASCENDING fixes the run order, and each test finds the field as the previous one left it.
 * Before each test, quiet pauses the battle (state 24) and empties the field, so a test that needs
 * time to pass calls resume first.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The battle rules the story, training and unlimited jobs rest on, on the first story stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
    static GameCanvas c;
    static Unit[] monsters;

    @BeforeClass
    public static void battle() throws Exception {
        c = Phone.startToModeMenu();
        Phone.storyToBattle();
        monsters = (Unit[]) Phone.get(c, "monsters");
    }

    @Before
    public void quiet() throws Exception {
        // A test that ended paused is resumed first, so that SOFT_LEFT below meets a running
        // battle and the wait sees a fresh pause.
        if (Phone.state() == 24) {
            resume();
        }
        Phone.play();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(24);
        // Emptying every slot keeps monsters from earlier tests or from the stage's own spawns out
        // of the counts and fights.
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].state = 0;
        }
        Unit[] projectiles = (Unit[]) Phone.get(c, "projectiles");
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].state = 0;
        }
        // Clears any status effect left on the hero by an earlier test.
        c.player.statusTimer = 0;
    }

    /**
     * SOFT_RIGHT leaves the pause; state 15 is the running battle the tests wait for.
     */
    private static void resume() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(15);
    }

    /**
     * Puts a type-1 monster in state 3 ten pixels right of the hero, in the free slot
     * findFreeEnemySlot returns, then lets initEnemy fill in its stats.
     */
    private static short monsterBeside() {
        short i = (short) Phone.call(c, "findFreeEnemySlot");
        monsters[i].type = 1;
        monsters[i].state = 3;
        monsters[i].posX = (short) (c.player.x + 10);
        monsters[i].posY = (short) c.player.y;
        Phone.call(c, "initEnemy", i);
        return i;
    }

    @Test
    public void a_damageWearsDownAMonsterAndTheLastBlowStartsItsDeathAndPaysExperience() throws Exception {
        short i = monsterBeside();
        assertEquals("a new monster starts with full hp", monsters[i].maxHp, monsters[i].hp);
        // One blow must lower hp by exactly the damageTaken it records.
        Phone.call(c, "computeDamage", (int) i, 0, 0);
        assertTrue("damage is dealt", monsters[i].damageTaken > 0);
        assertEquals(monsters[i].maxHp - monsters[i].damageTaken, monsters[i].hp);
        assertEquals("still standing", 3, monsters[i].state);

        int kills = Phone.num(c, "killCount");
        // One experience point short of nextExp, so the kill's experience must cross it and raise
        // the level once.
        c.player.exp = c.player.nextExp - 1;
        int level = c.player.level;
        monsters[i].hp = 1;
        Phone.call(c, "computeDamage", (int) i, 0, 0);
        assertEquals("dying", 1, monsters[i].state);
        assertEquals(16, monsters[i].timer);
        assertEquals("the kill counts", kills + 1, Phone.num(c, "killCount"));
        assertEquals("the experience levels the hero up", level + 1, c.player.level);
        // nextExp follows 500 + level² × 100; at level 2 that is 900.
        assertEquals(500 + c.player.level * c.player.level * 100, c.player.nextExp);
        assertEquals("People upgrade! is shown", 112, c.player.popupType);
    }

    @Test
    public void b_theComboChainsUpToFiveHitsWhilePressedInTime() throws Exception {
        resume();
        // The hero is put in state 3 directly. Eight SELECT presses 15 ms apart are more than the
        // five hits the chain keeps.
        c.player.state = 3;
        for (int i = 0; i < 8; i++) {
            c.keyPressed(Phone.SELECT);
            Thread.sleep(15);
        }
        assertEquals("the chain caps at five", 5, c.player.comboHits);
        long end = System.currentTimeMillis() + 3000;
        int step = 0;
        // Records the highest step reached while the hero stays in state 8, for up to three
        // seconds.
        while (c.player.state == 8 && System.currentTimeMillis() < end) {
            step = Math.max(step, c.player.step);
            Thread.sleep(5);
        }
        assertEquals("every queued hit is struck", 5, step);
    }

    @Test
    public void c_itemsArePickedUpOnlyWhenTheHeroReachesThem() throws Exception {
        int gold = c.gold;
        Effect[] effects = (Effect[]) Phone.get(c, "fieldObjects");
        // Two pickups of value 5: kind 100, gold, 100 pixels away, and kind 106, a heal, right
        // under the hero.
        Phone.call(c, "spawnItem", 100, (byte) 5, (short) (c.player.x + 100), (short) c.player.y);
        Phone.call(c, "spawnItem", 106, (byte) 5, (short) c.player.x, (short) c.player.y);
        // hp 1 makes the heal measurable: it must reach 1 + maxHp / 10, e.g. 13 with maxHp 120.
        c.player.hp = 1;
        resume();
        Thread.sleep(200);
        assertEquals("the near heal is taken", 1 + c.player.maxHp / 10, c.player.hp);
        assertEquals("the far gold is not", gold, c.gold);
        // Finds the gold still lying on the field by its kind, then moves the hero onto it.
        int far = -1;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state != 0 && effects[i].kind == 100) {
                far = i;
            }
        }
        assertTrue("the far gold waits", far >= 0);
        c.player.x = effects[far].x;
        c.player.y = effects[far].y;
        Thread.sleep(200);
        assertEquals(0, effects[far].state);
        // At least the pickup's value of 5 must be added.
        assertTrue("gold picked up", c.gold >= gold + 5);
    }

    @Test
    public void e_theHeroIsRevivedOnceByTheFeatherThenTheStageIsLost() throws Exception {
        // With the feather flag set and hp 0, resuming must revive the hero once at half hp and
        // clear the flag.
        c.player.item0Active = 1;
        c.player.hp = 0;
        resume();
        Thread.sleep(200);
        assertEquals("revived with half hp", 15, Phone.state());
        assertEquals(c.player.maxHp / 2, c.player.hp);
        assertEquals(0, c.player.item0Active);
        // A second death, with the flag spent, must end the stage in state 17 as a loss.
        c.player.hp = 0;
        Phone.waitState(17);
        assertFalse("lost, not cleared", ((Boolean) Phone.get(c, "stageCleared")).booleanValue());
    }

    @Test
    public void d_aMonsterSentInOnATimedStageAndItsMinionsEnterOnTheFieldNotAtTheCorner() throws Exception {
        byte[] config = (byte[]) Phone.get(c, "stageConfig");
        // Byte 8 set to 3 turns on the timed spawner for as long as it stays set; it is put back
        // to 0 after the wait.
        config[8] = 3;
        // Free slots as a fresh map leaves them, unplaced.
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].posX = 0;
            monsters[i].posY = 0;
        }
        resume();
        Thread.sleep(300);
        config[8] = 0;
        int sent = 0;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].state != 0) {
                sent++;
                // Each monster sent in must have been placed by the spawner, not left at the (0,0)
                // set above.
                assertTrue("not at (0,0)", monsters[i].posX != 0 || monsters[i].posY != 0);
            }
        }
        assertTrue("a leader and its minions are sent in", sent > 1);
    }

    @Test
    public void d_theTimedSpawnerSendsOneOfficerThenTheGeneralOfUnlimitedMode() throws Exception {
        byte[] config = (byte[]) Phone.get(c, "stageConfig");
        config[8] = 3;
        // Unlimited mode (gameMode 2) with 1000 section kills and no officer spawned yet: the
        // first 300 ms must bring exactly one officer, type 7.
        Phone.set(c, "gameMode", new Short((short) 2));
        Phone.set(c, "sectionKills", new Integer(1000));
        Phone.set(c, "officersSpawned", new Byte((byte) 0));
        resume();
        Thread.sleep(300);
        int officers = 0;
        int generals = -1;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].state != 0 && monsters[i].type == 7) {
                officers++;
                // The officer is removed so that the next wait shows what follows it.
                monsters[i].state = 0;
            }
        }
        assertEquals("one officer", 1, officers);
        Thread.sleep(300);
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].state != 0 && monsters[i].type == 8) {
                generals = monsters[i].id;
            }
            assertTrue("no second officer", monsters[i].state == 0 || monsters[i].type != 7);
        }
        // The general, type 8, must carry the id in byte 0 of the stage config.
        assertEquals("then the section's general", config[0], generals);
        config[8] = 0;
        // Mode and spawner are put back, so the shared canvas is in story mode for the next test.
        Phone.set(c, "gameMode", new Short((short) 0));
    }
}
