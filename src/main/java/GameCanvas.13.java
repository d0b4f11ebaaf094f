import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private Sammu game;

    // Sine table for 0..90 degrees, scaled by 1000
    private int[] flags = new int[91];

    
    private int[] angleBounds = new int[91];

    private short[][] equipTable = new short[88][7];

    private short[][] animData = new short[48][7];

    private short[][] dropData = new short[476][3];

    private byte[][] attributes = new byte[9][3];

    short screenWidth;
    short screenHeight;
    private short centerX;
    private short shakeTimer;

    Player player;
    int gold;

    private Random random;
    private String[] hintLines;

    private static void drawIcon(Graphics g, int type, int x, int y) {

        Image icon = null;

        try {

            if (type == 0) {
                icon = Image.createImage("/ms.png");
            } else if (type == 1) {
                icon = Image.createImage("/mf.png");
            } else if (type == 2) {
                icon = Image.createImage("/op0.png");
            } else if (type == 3) {
                icon = Image.createImage("/op1.png");
            } else if (type == 4) {
                icon = Image.createImage("/op2.png");
            } else if (type == 5) {
                icon = Image.createImage("/g.png");
            }

            g.drawImage(icon, x, y, 0);

        } catch (Exception e) {
        }

    }

    private static int isSpecialTile(int direction, int tileId) {
        if (direction == 1 || direction == 3 || direction == 13) {
            if (tileId < 20) {
                return 1;
            }
            if (tileId >= 24 && tileId <= 27) {
                return 1;
            }
            if (tileId >= 32 && tileId <= 37) {
                return 1;
            }
            if (tileId >= 40 && tileId <= 43) {
                return 1;
            }
            if (tileId == 44 || tileId == 46) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Octagonal distance estimate without a square root; the dx, dy parameters hold the first
     * point's coordinates. Example: 3 by 4 apart gives d=3 and 7-1-0+0=6.
     */
    private static short approxDistance(int dx, int dy, int x, int y) {
        dx = Math.abs(x - dx);
        dy = Math.abs(y - dy);
        int d = Math.min(dx, dy);
        return (short) (dx + dy - d / 2 - d / 4 + d / 8);
    }

    private int findSector(int n) {
        for (int i = 0; i < 89; i++) {
            if (n >= angleBounds[i] && n < angleBounds[i + 1]) {
                return i;
            }
        }
        return 90;
    }

    /**
     * Screen y grows downward, so a target above yields 90 and below yields 270; the same point
     * also yields 270.
     */
    private short angleBetween(int x, int y, int dx, int dy) {

        int dir = 0;

        int i = dx - x;
        int j = dy - y;

        if (i > 0) {

            if (j < 0) {
                // The ratio |dy|*1000/|dx| is matched against ascending angleBounds; a ratio at or
                // past angleBounds[89] gives 90.
                dir = findSector(j * -1000 / i);
            } else if (j > 0) {
                dir = 360 - findSector(j * 1000 / i);
            } else if (j == 0) {
                dir = 0;
            }

        } else if (i == 0) {

            if (j >= 0) {
                dir = 270;
            } else {
                dir = 90;
            }

        } else {

            if (j < 0) {
                dir = 180 - findSector(j * 1000 / i);
            } else if (j > 0) {
                dir = 180 + findSector(j * -1000 / i);
            } else if (j == 0) {
                dir = 180;
            }

        }

        return (short) dir;

    }

    private static byte toDirection8(int angle) {
        // Adding 23 centres each 45-degree sector on its direction, and adding 360 keeps angles
        // down to -360 non-negative. Example: 21 gives 0, 22 gives 1.
        return (byte) ((angle + 360 + 23) % 360 / 45);
    }

    private static byte toDirection4(int angle) {
        // Adding 45 centres each quarter on its direction. Example: 44 gives 0, 45 gives 1.
        return (byte) ((angle + 360 + 45) % 360 / 90);
    }

    private static short reverseAngle(int angle) {
        return (short) ((angle + 180) % 360);
    }

    private short offsetX(int angle, int distance) {

        short r = 0;

        // flags[90 - a] is the cosine of a; the +500 rounds the magnitude before the sign is
        // applied.
        angle = (angle + 360) % 360;

        if (angle <= 90) {
            r = (short) ((flags[90 - angle] * distance + 500) / 1000);
        } else if (angle <= 180) {
            r = (short) ((flags[90 - (180 - angle)] * distance + 500) / 1000 * -1);
        } else if (angle <= 270) {
            r = (short) ((flags[90 - (angle - 180)] * distance + 500) / 1000 * -1);
        } else {
            r = (short) ((flags[90 - (360 - angle)] * distance + 500) / 1000);
        }

        return r;

    }

    private short offsetY(int angle, int distance) {

        short r = 0;

        angle = (angle + 360) % 360;

        if (angle <= 90) {
            // Negated because screen y points down.
            r = (short) ((flags[angle] * distance + 500) / 1000 * -1);
        } else if (angle <= 180) {
            r = (short) ((flags[180 - angle] * distance + 500) / 1000 * -1);
        } else if (angle <= 270) {
            r = (short) ((flags[angle - 180] * distance + 500) / 1000);
        } else {
            r = (short) ((flags[360 - angle] * distance + 500) / 1000);
        }

        return r;

    }

    /**
     * n must be positive; zero throws ArithmeticException.
     */
    private int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * n is a percentage: 0 or less never hits, 100 or more always hits.
     */
    private boolean chance(int n) {
        if (randomInt(100) < n) {
            return true;
        }
        return false;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 read as 0x1234.
     */
    private static short readShort(byte[] array, int offset) {
        return (short) ((array[offset + 1] & 0xff) << 8 | array[offset] & 0xff);
    }

    private static int readInt(byte[] array, int offset) {
        return (array[offset + 3] & 0xff) << 24 | (array[offset + 2] & 0xff) << 16 | (array[offset + 1] & 0xff) << 8 | array[offset] & 0xff;
    }

    private static void writeShort(byte[] array, int offset, short value) {
        array[offset + 1] = (byte) (value >> 8);
        array[offset] = (byte) value;
    }

    private static void writeInt(byte[] array, int offset, int value) {
        array[offset + 3] = (byte) (value >> 24);
        array[offset + 2] = (byte) (value >> 16);
        array[offset + 1] = (byte) (value >> 8);
        array[offset] = (byte) value;
    }

}
