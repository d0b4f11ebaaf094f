/*
 * Checks the angle and step helpers against fixed values, and loads every stage's map to check
 * where units start. Angles are in degrees from +x, with screen y pointing down, so (0,-10) gives
 * 90 and (0,10) gives 270. The stage test reads the 63 nine-byte stage records straight from
 * /sm.dat, copies each into the live stageConfig and calls loadMap.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** /sm.dat read into the tables, and every stage's map read into the field. */
public class DataRulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void tables() throws Exception {
        c = Phone.startToModeMenu();
    }

    private static int angle(int dx, int dy) {
        return ((Number) Phone.call(c, "angleBetween", 0, 0, dx, dy)).intValue();
    }

    @Test
    public void theSineAndTangentTablesGiveAnglesAndSteps() {
        assertEquals(0, angle(10, 0));
        assertEquals("up is 90: screen y points down", 90, angle(0, -10));
        assertEquals(180, angle(-10, 0));
        assertEquals(270, angle(0, 10));
        assertEquals(45, angle(10, -10));
        assertEquals(0, ((Number) Phone.call(c, "offsetX", 90, 10)).intValue());
        assertEquals(-10, ((Number) Phone.call(c, "offsetY", 90, 10)).intValue());
        // offsetX(45, 10) is 10 × cos 45°, about 7.07, which gives 7.
        assertEquals(7, ((Number) Phone.call(c, "offsetX", 45, 10)).intValue());
    }

    @Test
    public void everyStageConfigNamesAMapThatLoadsWithThePlayerAndItsLeaderOnFreeGround() throws Exception {
        InputStream in = GameCanvas.class.getResourceAsStream("/sm.dat");
        DataInputStream data = new DataInputStream(in);
        // The stage table lies 7981 bytes into the file: 63 rows of 9 bytes each.
        data.skipBytes(7981);
        byte[] stages = new byte[63 * 9];
        data.readFully(stages);
        in.close();
        byte[] config = (byte[]) Phone.get(c, "stageConfig");
        Unit[] monsters = (Unit[]) Phone.get(c, "monsters");
        for (int n = 0; n < 63; n++) {
            // Overwrites the canvas's own config array, so loadMap reads this stage.
            System.arraycopy(stages, n * 9, config, 0, 9);
            Phone.call(c, "loadMap");
            int cols = Phone.num(c, "mapCols");
            int rows = Phone.num(c, "mapRows");
            assertTrue("stage " + n + " map " + config[7], cols > 0 && rows > 0);
            assertEquals(cols * rows, ((byte[]) Phone.get(c, "mapData")).length);
            assertTrue("stage " + n + ": the player starts on free ground",
                    ((Boolean) Phone.call(c, "isPassable", (short) c.player.x, (short) c.player.y, 8, 4)).booleanValue());
            Unit escort = (Unit) Phone.get(c, "escort");
            if (escort.state > 0) {
                assertTrue("stage " + n + ": the escort starts where the map puts it",
                        escort.posX == escort.homeX && escort.posY == escort.homeY);
            }
            int leader = Phone.num(c, "leaderIndex");
            // Below 3 in byte 8, the map places the stage's general, whose id is byte 0; at 3 the
            // timed spawner sends it later, so the check is left out.
            if (config[8] < 3) {
                assertEquals("stage " + n + ": its general", config[0], monsters[leader].id);
                assertEquals(8, monsters[leader].type);
            }
        }
    }
}
