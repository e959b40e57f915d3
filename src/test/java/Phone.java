import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet headless in MicroEmulator and plays it with the default device's keys. The
 * game's classes live in the emulator's MIDlet class loader, so they are reached by their fields.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42;

    static MIDlet midlet;
    static Object canvas;
    static Class<?> utils;

    /** A new MIDlet in a new class loader; the emulator destroys the previous one. */
    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        if (canvas != null)
        {
            set(canvas, "thread", null);
        }
        Headless.main(new String[] {"GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        while ((canvas = Display.getDisplay(midlet).getCurrent()) == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        utils = canvas.getClass().getClassLoader().loadClass("GameUtils");
    }

    /** Starts and skips the logo with a key, leaving the main menu. */
    static void toMenu() throws Exception
    {
        start();
        key(STAR);
        until("state", (byte) 3);
    }

    /** From the main menu, 新游戏 through the loading bar to the subject board. */
    static void newGame() throws Exception
    {
        toMenu();
        key(FIRE);
        until("state", (byte) 4);
    }

    static void key(int code) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(2);
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            final Object last = get(utils, "frameCount");
            long end = System.currentTimeMillis() + 5000;
            while (last.equals(get(utils, "frameCount")) && System.currentTimeMillis() < end)
            {
                Thread.sleep(2);
            }
        }
        // The frame counter moves before paint; one more poll lets that paint finish.
        Thread.sleep(10);
    }

    /** Waits, at most ten seconds, for a field to take a value; returns what it holds. */
    static Object until(String field, Object value) throws Exception
    {
        return until(canvas, field, value);
    }

    static Object until(Object target, String field, Object value) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(get(target, field)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        // The frame that set the value may still be running; let it end.
        frames(1);
        return get(target, field);
    }

    static Object get(String field) throws Exception
    {
        return get(canvas, field);
    }

    static void set(String field, Object value) throws Exception
    {
        set(canvas, field, value);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String field) throws Exception
    {
        return field(target, field).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String field, Object value) throws Exception
    {
        field(target, field).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception
    {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                {
                    throw e;
                }
            }
        }
    }
}
