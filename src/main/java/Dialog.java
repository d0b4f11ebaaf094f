/*
 * Splits text into display lines once, at construction, then draws a window of them that moves one
 * line at a time. The constructor cuts the text at each '\n' and passes each piece to wrap. wrap
 * breaks a piece at the last space that fits or, with no space to use, in mid-word. draw and the
 * scroll and query methods share only topLine. topLine stays between 0 and the line count minus
 * visibleLines, or at 0 when all lines fit.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text panel: the text is broken into lines that fit the width (a "\n" always breaks), and as
 * many lines as fit the height are shown from the current top line.
 */
public final class Dialog {
    private final Font font;
    private final int width;
    private final String[] lines;
    private final int visibleLines;
    private int topLine;

    public Dialog(Font font, String text, int width, int height) {
        this.font = font;
        this.width = width;
        Vector out = new Vector();
        int start = 0;
        // Using <= lets a trailing '\n' or an empty text still give one empty line; after the last
        // piece start becomes length + 1. Example: "a\n" gives "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), out);
            start = end + 1;
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        // visibleLines is never 0, even when height is less than one font line.
        visibleLines = Math.max(1, height / font.getHeight());
    }

    private void wrap(String para, Vector out) {
        // Example: with width fitting "one two three", "one two three four" gives cut 13, the
        // space after "three", so "one two three" is emitted and "four" goes on.
        while (font.stringWidth(para) > width) {
            int cut = para.length() - 1;
            // Starting one character short of the whole piece, cut shrinks until the prefix fits
            // or reaches 1.
            while (cut > 1 && font.substringWidth(para, 0, cut) > width) {
                cut--;
            }
            int space = para.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            out.addElement(para.substring(0, cut));
            // After a break at a space, the space is dropped so no line starts with it; after a
            // mid-word break nothing is skipped.
            para = para.substring(space > 0 ? cut + 1 : cut);
        }
        out.addElement(para);
    }

    public void draw(Graphics g, int colour, int x, int y, int anchor) {
        g.setColor(colour);
        g.setFont(font);
        int end = Math.min(lines.length, topLine + visibleLines);
        for (int i = topLine; i < end; i++) {
            // x + width / 2 is the middle of the panel, so with an HCENTER anchor every line is
            // centred in the width.
            g.drawString(lines[i], x + width / 2, y + (i - topLine) * font.getHeight(), anchor);
        }
    }

    public void scrollUp() {
        if (topLine > 0) {
            topLine--;
        }
    }

    public void scrollDown() {
        if (topLine + visibleLines < lines.length) {
            topLine++;
        }
    }

    public boolean isAtTop() {
        return topLine == 0;
    }

    public boolean isAtBottom() {
        return topLine + visibleLines >= lines.length;
    }

    public boolean canScrollUp() {
        return !isAtTop();
    }

    public boolean canScrollDown() {
        return !isAtBottom();
    }
}
