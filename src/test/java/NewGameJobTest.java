/*
 * Runs New Game twice from a fresh start. The first run asks about practice, which is refused, and
 * the second asks to initialise; accepting writes record 2 of the store, whose hero blocks are
 * then read back.
 */
import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 2: New Game asks about practice on the first run, then to initialise, and writes the save. */
public class NewGameJobTest {
    @Test
    public void newGameWritesTheDefaultSaveAndOpensTheModeMenu() throws Exception {
        GameCanvas c = Phone.startToMainMenu();
        Phone.pick(1);
        Phone.waitState(99);
        assertEquals("practice prompt", 116, Phone.num(c, "dialogMessageId"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
        Phone.pick(1);
        Phone.waitState(99);
        assertEquals("initialise prompt", 0, Phone.num(c, "dialogMessageId"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(2);
        RecordStore rs = RecordStore.openRecordStore("sammu", false);
        byte[] save = rs.getRecord(2);
        rs.closeRecordStore();
        assertEquals("hero 0 starts unlocked", 1, save[190]);
        // Hero blocks begin at byte 190 and are 78 bytes each, so hero 3's first byte is at 190 +
        // 3 * 78 = 424.
        assertEquals("hero 3 starts locked", 0, save[190 + 3 * 78]);
        assertEquals("hero 0 starts at level 1", 1, save[191]);
    }
}
