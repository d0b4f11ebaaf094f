import java.lang.reflect.Field;
import java.util.Vector;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet Sammu in MicroEmulator without a window, as the phone starts it, gives its
 * canvas keys as the phone does, and reads the fields where the game leaves its results. One
 * emulator runs per test JVM (surefire forks a JVM for each test class).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the emulator told the user (platformRequest) and logged (notifyDestroyed). */
    static final Vector messages = new Vector();

    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                messages.addElement(event.getMessage());
            }
        });
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Sammu"});
        long end = System.currentTimeMillis() + 10000;
        while ((Sammu.instance == null || Sammu.instance.canvas == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = Sammu.instance.canvas;
        return canvas;
    }

    /** Starts the game and passes the logo and the title into the main menu. */
    static GameCanvas startToMainMenu() throws Exception {
        start();
        waitState(29);
        key(SELECT);
        key(SELECT);
        waitState(0);
        Thread.sleep(1000);
        key(SELECT);
        waitState(1);
        return canvas;
    }

    static void key(int k) throws InterruptedException {
        canvas.keyPressed(k);
        Thread.sleep(60);
    }

    static void keys(int k, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(k);
        }
    }

    /** Moves down a list from its top row to the given row and selects it. */
    static void pick(int row) throws InterruptedException {
        keys(DOWN, row);
        key(SELECT);
    }

    static int state() {
        return ((Number) get(canvas, "screenState")).intValue();
    }

    static void waitState(int s) throws InterruptedException {
        waitState(s, 10000);
    }

    static void waitState(int s, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (state() != s && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("screen state", s, state());
    }

    static Object get(Object o, String name) {
        try {
            Field f = field(o, name);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static boolean said(String part) {
        for (int i = 0; i < messages.size(); i++) {
            Object m = messages.elementAt(i);
            if (m != null && m.toString().indexOf(part) >= 0) {
                return true;
            }
        }
        return false;
    }

    static void check(boolean condition, String what) {
        if (!condition) {
            fail(what);
        }
    }

    private Phone() {
    }
}
