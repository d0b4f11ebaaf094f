/*
 * Drives the game from its main menu into state 19, then polls the step number in cursorSlot and
 * the player's state every 10 ms, pressing whatever key each step waits for. Once state 1 returns,
 * it checks that tutorialDone is 1 in memory and in stored record 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: the Training Academy steps through attacks, combos and the special, then marks training done. */
public class TrainingJobTest {
    @Test
    public void theTutorialRunsToItsEndAndTheMainMenuReturns() throws Exception {
        GameCanvas c = Phone.startToMainMenu();
        Phone.pick(2);
        Phone.waitState(19, 20000);
        // The two-minute deadline ends the loop even if a step never advances.
        long end = System.currentTimeMillis() + 120000;
        while (Phone.state() == 19 && System.currentTimeMillis() < end) {
            int step = Phone.num(c, "cursorSlot");
            Player p = c.player;
            if (step >= 1 && step <= 5 || step >= 7 && step <= 10) {
                // Steps 1 to 5 want that many hits and steps 7 to 10 want step minus 6, so step 8
                // wants 2.
                int hits = step <= 5 ? step : step - 6;
                if (step >= 7 && p.comboHits == hits && p.state == 8 && p.stateTimer > 1) {
                    c.keyPressed(Phone.RIGHT);
                } else if (p.state == 3 || p.state == 8 && p.stateTimer > 1 && p.comboHits < hits) {
                    c.keyPressed(Phone.SELECT);
                }
            } else if (step == 12) {
                Phone.key('0');
            } else if (step == 15) {
                Phone.key(Phone.SELECT);
            }
            Thread.sleep(10);
        }
        Phone.waitState(1);
        assertEquals("training is marked done", 1, Phone.num(c, "tutorialDone"));
        // Reads the int at byte offset 12 of record 1.
        assertEquals("and kept", 1, Phone.readInt(Phone.record(1), 12));
    }
}
