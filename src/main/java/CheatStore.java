/*
 * Persists six purchase flags of CheatMidlet as one six-byte record, one byte per flag in the
 * order 9 to 14. save writes the current flags, adding the record on first use and overwriting
 * record 1 after that. load copies them back into the static fields. Both open the store with
 * create enabled, close it before returning, and print and swallow any exception.
 */
import javax.microedition.rms.RecordStore;

/**
 * Keeps CheatMidlet's purchase flags in a record store of their own, so that a purchase survives
 * a restart. The store "sammu" is GameCanvas's: its record ids 1 to 3 are taken.
 */
final class CheatStore {
    private static final String STORE = "sammucheat";

    static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // With no record yet, the flags keep whatever values they already hold.
            if (rs.getNumRecords() > 0) {
                // A byte of 0 reads as not bought and any other value as bought; the bytes are
                // read in the same order save writes them.
                byte[] b = rs.getRecord(1);
                CheatMidlet.cheat9Applied = b[0] != 0;
                CheatMidlet.cheat10Applied = b[1] != 0;
                CheatMidlet.cheat11Applied = b[2] != 0;
                CheatMidlet.cheat12Applied = b[3] != 0;
                CheatMidlet.cheat13Applied = b[4] != 0;
                CheatMidlet.cheat14Applied = b[5] != 0;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void save() {
        byte[] b = {
            (byte) (CheatMidlet.cheat9Applied ? 1 : 0), (byte) (CheatMidlet.cheat10Applied ? 1 : 0),
            (byte) (CheatMidlet.cheat11Applied ? 1 : 0), (byte) (CheatMidlet.cheat12Applied ? 1 : 0),
            (byte) (CheatMidlet.cheat13Applied ? 1 : 0), (byte) (CheatMidlet.cheat14Applied ? 1 : 0)
        };
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first addRecord in a new record store gets id 1, the id that later saves
            // overwrite and load reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
