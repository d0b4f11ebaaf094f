import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 18: buying a general or gold from the mode menu sends an SMS, which fails on the emulator. */
public class PurchaseJobTest {
    @Test
    public void buyingAGeneralFailsToSendUnlessPaidByTheTest() throws Exception {
        GameCanvas c = Phone.startToMainMenu();
        Phone.pick(1);
        Phone.waitState(99);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.pick(3);
        Phone.waitState(102);
        Phone.key(Phone.SELECT);
        assertTrue("the purchase prompt", CheatMidlet.cheatActive);
        Phone.key(Phone.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.num(Sammu.instance, "state") != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("Send failed, please try again.", 2, Phone.num(Sammu.instance, "state"));
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse("Return closes the prompt", CheatMidlet.cheatActive);

        // Paid, as only a test may answer: hero 3 is unlocked and saved.
        Sammu.instance.onSendResult(true);
        assertEquals("patched", 3, Phone.num(Sammu.instance, "state"));
        RecordStore rs = RecordStore.openRecordStore("sammu", false);
        byte[] save = rs.getRecord(2);
        rs.closeRecordStore();
        assertEquals("hero 3 unlocked", 1, save[190 + 3 * 78]);
        assertEquals(3, c.player.role);
    }
}
