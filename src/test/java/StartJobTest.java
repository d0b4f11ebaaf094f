/*
 * Follows a fresh start from the logo screens through the animated title into the main menu, then
 * reads the tables the game loaded.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the logo screens, the animated title, then a key loads /sm.dat and opens the main menu. */
public class StartJobTest {
    @Test
    public void logoThenTitleThenMainMenuWithTheTablesLoaded() throws Exception {
        GameCanvas c = Phone.start();
        Phone.waitState(29);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.waitState(0);
        int step = Phone.num(c, "animationStep");
        Thread.sleep(1000);
        assertTrue("the title animates", Phone.num(c, "animationStep") > step);
        Phone.key(Phone.SELECT);
        Phone.waitState(1);
        int[] sine = (int[]) Phone.get(c, "sinTable");
        // sin 90° is 1, so an entry of 1000 shows that the table is scaled by 1000.
        assertEquals("sin 90 from /sm.dat", 1000, sine[90]);
        byte[][] heroes = (byte[][]) Phone.get(c, "characterData");
        assertTrue("hero table from /sm.dat", heroes[0][10] > 0);
    }
}
