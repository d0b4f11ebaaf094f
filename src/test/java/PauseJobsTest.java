/*
 * Plays one story battle on a shared emulator, with the tests run in name order. The first test
 * visits each pause-menu entry and returns to play. The second clears the field, keeps the battle
 * in record 3, quits, and loads the battle back from the main menu; it then quits again and
 * refuses the load, which must clear the record.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 16, the pause menu of a battle, and job 5, a battle kept by Temporary storage and continued. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseJobsTest {
    @Test
    public void a_pauseMenuContinuesOpensHelpAndTheCampAndComesBack() throws Exception {
        GameCanvas c = Phone.startToModeMenu();
        Phone.storyToBattle();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(24);
        Phone.key(Phone.SELECT);
        Phone.waitState(15);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(24);
        Phone.pick(3);
        Phone.waitState(22);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(24);
        Phone.keys(Phone.UP, 4);
        Phone.pick(1);
        Phone.waitState(5);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(24);
        // Coming back from the camp screen must leave the battle's sprites loaded, checked through
        // the first image being present.
        assertNotNull("the battle's images are back", ((Image[]) Phone.get(c, "spriteImages"))[0]);
        Phone.keys(Phone.UP, 4);
        Phone.key(Phone.SELECT);
        Phone.waitState(15);
        // A short run of frames shows that the battle stays in play and does not leave state 15
        // again.
        Thread.sleep(300);
        assertEquals("the battle goes on", 15, Phone.state());
    }

    @Test
    public void b_temporaryStorageKeepsTheBattleForContinueGame() throws Exception {
        GameCanvas c = Phone.canvas;
        // A battle is kept only while no enemy is fighting: the player has beaten them all.
        Phone.clearField();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(24);
        int x = c.player.x;
        int y = c.player.y;
        Phone.pick(2);
        assertEquals("saved", 117, Phone.message());
        Phone.key(Phone.SELECT);
        Phone.waitState(24);
        // Byte 0 of record 3 above zero marks a kept battle; the last check expects No to set it
        // back to 0.
        assertTrue("the battle is kept", Phone.record(3)[0] > 0);
        Phone.keys(Phone.UP, 4);
        Phone.pick(4);
        assertEquals("return to the main menu?", 119, Phone.message());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(1);
        // Moved away so that the equality checks below prove that loading restored the position.
        c.player.x = 0;
        Phone.keys(Phone.UP, 6);
        Phone.pick(0);
        assertEquals("load the kept battle?", 1, Phone.message());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(15, 20000);
        assertEquals("where the player stood", x, c.player.x);
        assertEquals(y, c.player.y);

        Phone.quitToMainMenu();
        Phone.pick(0);
        assertEquals(1, Phone.message());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        assertEquals("No clears the kept battle", 0, Phone.record(3)[0]);
    }
}
