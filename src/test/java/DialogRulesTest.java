/*
 * Checks Dialog's line breaking, scroll bounds and drawing with a real Font from the emulator that
 * Phone.start brings up. The first test uses a width that holds exactly "one two three", so the
 * first paragraph must wrap, and "\n\n" must leave an empty line. The panel there is two lines
 * high. The second test draws into an offscreen image and measures how far the white pixels spread
 * across it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dialog, the text panel of the briefing, help, about, message boxes and the purchase prompt. */
public class DialogRulesTest {
    static Font font;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    @Test
    public void wrapsAtWordsAndBreaksAtNewlinesAndScrollsOnlyInsideTheText() throws Exception {
        String text = "one two three four five six seven eight nine ten\nnext\n\nlast";
        int width = font.stringWidth("one two three");
        Dialog d = new Dialog(font, text, width, font.getHeight() * 2);
        // Phone.get reads the private lines array, so the wrapping is checked line by line.
        String[] lines = (String[]) Phone.get(d, "lines");
        for (int i = 0; i < lines.length; i++) {
            assertTrue("fits: " + lines[i], font.stringWidth(lines[i]) <= width);
            assertFalse("no leading space: " + lines[i], lines[i].startsWith(" "));
        }
        assertEquals("one two three", lines[0]);
        assertEquals("next", lines[lines.length - 3]);
        assertEquals("", lines[lines.length - 2]);
        assertEquals("last", lines[lines.length - 1]);

        assertTrue(d.isAtTop());
        assertFalse(d.canScrollUp());
        d.scrollUp();
        assertTrue("scrolling up at the top stays there", d.isAtTop());
        for (int i = 0; i < lines.length + 3; i++) {
            d.scrollDown();
        }
        assertTrue(d.isAtBottom());
        assertEquals("the last page shows the last two lines", lines.length - 2, Phone.num(d, "topLine"));
        d.scrollUp();
        assertTrue(d.canScrollDown() && d.canScrollUp());
    }

    @Test
    public void drawsTheVisibleLinesCentredInTheWidth() throws Exception {
        Image img = Image.createImage(100, 40);
        Dialog d = new Dialog(font, "x", 100, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 40);
        // Anchor 17 is HCENTER | TOP, so the one character should sit around x = 50, the middle of
        // the 100-pixel width.
        d.draw(g, 0xffffff, 0, 0, 17);
        int[] row = new int[100 * 40];
        img.getRGB(row, 0, 100, 0, 0, 100, 40);
        int minX = 100;
        int maxX = -1;
        for (int i = 0; i < row.length; i++) {
            // Only pure white pixels count as drawn; the background was filled black.
            if ((row[i] & 0xffffff) != 0xffffff) {
                continue;
            }
            minX = Math.min(minX, i % 100);
            maxX = Math.max(maxX, i % 100);
        }
        assertTrue("something is drawn", maxX >= 0);
        assertTrue("centred", Math.abs((minX + maxX) / 2 - 50) <= 3);
    }
}
