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
        logoToMainMenu();
        return canvas;
    }

    /** Passes the logo and the title of a game just started into the main menu. */
    static void logoToMainMenu() throws Exception {
        waitState(29);
        key(SELECT);
        key(SELECT);
        waitState(0);
        Thread.sleep(1000);
        key(SELECT);
        waitState(1);
    }

    /** From a fresh start to the mode menu: New Game, refusing the practice prompt of a first run. */
    static GameCanvas startToModeMenu() throws Exception {
        startToMainMenu();
        pick(1);
        waitState(99);
        key(SOFT_RIGHT);
        waitState(2);
        return canvas;
    }

    /** From the mode menu: Story, the first general, into the town. */
    static void storyToTown() throws Exception {
        key(SELECT);
        waitState(3);
        key(SELECT);
        waitState(4);
    }

    /** From the mode menu into the first story battle, past its briefing and opening event. */
    static void storyToBattle() throws Exception {
        storyToTown();
        pick(0);
        waitState(11);
        key(SELECT);
        waitState(12);
        key(SELECT);
        waitState(13);
        key(SOFT_RIGHT);
        play();
    }

    /** From the town into the first story battle on General, the difficulty a cleared chapter opens. */
    static void townToGeneralBattle() throws InterruptedException {
        pick(0);
        waitState(11);
        key(SELECT);
        waitState(12);
        canvas.player.unlockedDifficulty = 1;
        pick(1);
        waitState(13);
        key(SOFT_RIGHT);
        play();
    }

    /** The player has beaten every enemy on the field: then a battle may be kept. */
    static void clearField() throws InterruptedException {
        Unit[] monsters = (Unit[]) get(canvas, "monsters");
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].state = 0;
        }
        Thread.sleep(200);
    }

    /** Pause menu, Main menu, Yes: from the battle back to the main menu, on its top row. */
    static void quitToMainMenu() throws InterruptedException {
        key(SOFT_LEFT);
        waitState(24);
        pick(4);
        message();
        key(SOFT_LEFT);
        waitState(1);
        keys(UP, 6);
    }

    /** Beats the stage's leader, nearly spent, beside the player, and picks up what he drops. */
    static void beatLeader() throws Exception {
        Unit[] monsters = (Unit[]) get(canvas, "monsters");
        int leader = num(canvas, "leaderIndex");
        Player p = canvas.player;
        p.x = monsters[leader].posX - 10;
        p.y = monsters[leader].posY;
        Thread.sleep(300);
        play();
        for (int i = 0; i < 40 && monsters[leader].state > 1; i++) {
            p.hp = p.maxHp;
            p.x = monsters[leader].posX - 10;
            p.y = monsters[leader].posY;
            monsters[leader].hp = 1;
            if (monsters[leader].state == 2) {
                monsters[leader].state = 3;
            }
            key(SELECT);
            Thread.sleep(100);
        }
        Thread.sleep(800);
        p.hp = p.maxHp;
        Effect[] effects = (Effect[]) get(canvas, "fieldObjects");
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state != 0 && effects[i].kind == 105) {
                p.x = effects[i].x;
                p.y = effects[i].y;
            }
        }
        waitState(17);
    }

    /** Leaves the stage-end screen once its countdown has run out. */
    static void endResult() throws InterruptedException {
        waitState(17);
        long end = System.currentTimeMillis() + 10000;
        while (num(canvas, "resultTimer") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        key(SELECT);
    }

    /** The purchase prompt is shown, unpaid, for the given purchase; Return closes it. */
    static void refusePurchase(int purchase) throws InterruptedException {
        check(CheatMidlet.cheatActive, "unpaid: the purchase prompt");
        assertEquals("the purchase", purchase, num(Sammu.instance, "mode"));
        key(SOFT_RIGHT);
    }

    /** The state-99 message box now shown: its message id. */
    static int message() throws InterruptedException {
        waitState(99);
        return num(canvas, "dialogMessageId");
    }

    static int gold() {
        return canvas.gold;
    }

    static byte[] record(int id) throws Exception {
        // The store is one shared instance: a result frame, which holds the canvas, must not close it under the read.
        synchronized (canvas) {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("sammu", false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        }
    }

    /** Sets one byte of the save, record 2, as a game played further would have it. */
    static void setSaveByte(int at, int value) throws Exception {
        synchronized (canvas) {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("sammu", false);
            try {
                byte[] save = rs.getRecord(2);
                save[at] = (byte) value;
                rs.setRecord(2, save, 0, save.length);
            } finally {
                rs.closeRecordStore();
            }
        }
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

    /** Waits as long as the screen state is s (an event or message on the battle field). */
    static void waitWhile(String what, int s, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (state() == s && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        check(state() != s, what + " does not end");
    }

    /** Waits for play on the battle field, closing the opening event as a player does (right soft key). */
    static void play() throws InterruptedException {
        waitState(15, 20000);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (state() != 15 || num(canvas, "battleTimer") < 30)) {
            if (state() == 16) {
                key(SOFT_RIGHT);
            }
            Thread.sleep(100);
        }
        assertEquals("screen state", 15, state());
    }

    /** Calls a method of the game by name, with arguments of its own parameter types. */
    static Object call(Object o, String name, Object... args) {
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int readInt(byte[] b, int at) {
        return b[at] & 0xff | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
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
