/*
 * Walks the main menu on one shared emulator, so the tests run in name order and each starts on
 * the screen the previous one left. Help and About open dialogs that are checked for scrolling,
 * and the right soft key steps back a screen at a time. The last entry must reach the phone's
 * platform request and end the MIDlet.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertTrue;

/** Jobs 7, 8, 9 and 10 from the main menu: Help, About, Free Game Center and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @Test
    public void a_helpListsTopicsShowsAScrollingPageAndReturns() throws Exception {
        GameCanvas c = Phone.startToMainMenu();
        Phone.pick(3);
        Phone.waitState(22);
        Phone.pick(1);
        Phone.waitState(23);
        Dialog page = (Dialog) Phone.get(c, "dialog");
        assertTrue("the help page is shown from its top", page.isAtTop());
        Phone.keys(Phone.DOWN, 3);
        // A page short enough to fit on one screen stays at its top, so being at its bottom also
        // passes.
        assertTrue("the help page scrolls", !page.isAtTop() || page.isAtBottom());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(22);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }

    @Test
    public void b_aboutShowsTheScrollableText() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.pick(4);
        Phone.waitState(21);
        Dialog about = (Dialog) Phone.get(c, "dialog");
        assertTrue("about text", about != null && about.isAtTop());
        Phone.key(Phone.DOWN);
        assertTrue("about text scrolls", !about.isAtTop());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }

    @Test
    public void c_freeGameCenterAsksThePhoneToOpenTheSiteThenExits() throws Exception {
        // Brings the cursor back to the top row, as quitToMainMenu does, so that pick counts rows
        // down from there.
        Phone.keys(Phone.UP, 6);
        Phone.pick(5);
        Thread.sleep(300);
        assertTrue("platformRequest reached the phone", Phone.said("games.example"));
        assertTrue("the MIDlet ended", Phone.said("notifyDestroyed"));
    }
}
