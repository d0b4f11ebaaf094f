import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Job 10: Exit on the main menu destroys the MIDlet and the emulator reports it. */
public class ExitJobTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startToMainMenu();
        Phone.pick(6);
        Thread.sleep(300);
        assertTrue("the emulator reports the MIDlet destroyed", Phone.said("notifyDestroyed"));
    }
}
