/*
 * Three tests, in name order, on one game: a locked general refused, a hidden general unlocked by
 * clearing a stage, and state read back after a restart. Only a starts the game; b and c go on
 * from the screen the test before leaves. a swaps the canvas's bufferGraphics for a recording
 * Graphics for one key press, then restores it. c builds a second Sammu, which replaces
 * Sammu.instance, and checks its values against ones taken before.
 */
import java.awt.image.BufferedImage;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4, a locked general refused; job 19, a hidden general unlocked by clearing a stage; job 20,
 * settings, progress, purchases and a kept battle read back after the game starts again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroesJobsTest {
    @Test
    public void a_aLockedGeneralCannotBeChosen() throws Exception {
        GameCanvas c = Phone.startToModeMenu();
        Phone.key(Phone.SELECT);
        Phone.waitState(3);
        // The kingdom's completion stays shown as the cursor moves to the general's row.
        ((byte[]) Phone.get(c, "completions"))[0] = 40;
        final StringBuffer shown = new StringBuffer();
        Object screen = Phone.get(c, "bufferGraphics");
        // Each drawString is recorded, with '|' after each string, instead of drawn.
        Phone.set(c, "bufferGraphics", new J2SEDisplayGraphics(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics(), null) {
            public void drawString(String text, int x, int y, int anchor) {
                shown.append(text).append('|');
            }
        });
        Phone.key(Phone.DOWN);
        // Restored right after the one key press, so later frames draw as before.
        Phone.set(c, "bufferGraphics", screen);
        assertTrue(shown.toString(), shown.toString().indexOf("Completion : 40%") >= 0);
        Phone.keys(Phone.RIGHT, 3);
        assertEquals("hero 3", 3, c.player.role);
        Phone.key(Phone.SELECT);
        // Hero 3 is locked, so SELECT shows message 2. SELECT then returns to the chooser, state
        // 3, where RIGHT reaches hero 0.
        assertEquals("Can not use the selected characters", 2, Phone.message());
        Phone.key(Phone.SELECT);
        Phone.waitState(3);
        Phone.key(Phone.RIGHT);
        assertEquals("hero 0", 0, c.player.role);
    }

    @Test
    public void b_clearingTheFirstStageOnGeneralUnlocksAHiddenGeneral() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.key(Phone.SELECT);
        Phone.waitState(4);
        Phone.townToGeneralBattle();
        Phone.beatLeader();
        Thread.sleep(300);
        // itemCount holds 15, the hero named in the unlock message.
        assertEquals("the unlock message names hero 15", 15, Phone.num(c, "itemCount"));
        // A hero's block starts with its unlocked byte: 190 + 15 × 78 = 1360.
        assertEquals("kept unlocked", 1, Phone.record(2)[190 + 15 * 78]);
        Phone.endResult();
        Phone.waitState(18);
        Phone.key(Phone.SELECT);
        Phone.waitState(4);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(3);
        if (Phone.num(c, "selectedIndex") != 0) {
            Phone.key(Phone.UP);
        }
        // The loop caps keep a wrong layout from looping forever; it then fails the assert.
        for (int i = 0; i < 4 && Phone.num(c, "heroGroup") != 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.DOWN);
        for (int i = 0; i < 3 && c.player.role != 15; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("hero 15", 15, c.player.role);
        assertEquals("selectable", 3, c.player.state);
    }

    @Test
    public void c_progressSettingsPurchasesAndAKeptBattleSurviveARestart() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        // Purchase 13 is completed by calling onSendResult(true) directly, with no SendThread run.
        Sammu.instance.prepareSend(13, "0", "0");
        Sammu.instance.onSendResult(true);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.storyToBattle();
        Phone.clearField();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(24);
        Phone.pick(2);
        assertEquals(117, Phone.message());
        int gold = c.gold;
        int x = c.player.x;

        // Cleared before the restart, so the assert shows the value came from the store and not
        // from the static field.
        CheatMidlet.cheat13Applied = false;
        Sammu again = new Sammu();
        again.startApp();
        // Phone's helpers act on Phone.canvas, so it is pointed at the new game.
        Phone.canvas = again.canvas;
        assertTrue("the purchase is read back", CheatMidlet.cheat13Applied);
        assertEquals("settings: training was refused", 1, Phone.num(again.canvas, "tutorialDone"));
        Phone.logoToMainMenu();
        Phone.pick(0);
        assertEquals("load the kept battle?", 1, Phone.message());
        Phone.key(Phone.SOFT_LEFT);
        // Loading the kept battle gets up to 20 seconds to reach state 15.
        Phone.waitState(15, 20000);
        assertEquals("progress: gold", gold, again.canvas.gold);
        assertEquals("the kept battle", x, again.canvas.player.x);
        assertFalse(again.canvas == c);
    }
}
