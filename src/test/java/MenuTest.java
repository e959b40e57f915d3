/*
 * Plays the start-up logo, the main menu, settings, help, exit and the MIDlet lifecycle through
 * Phone, and checks the canvas's state, menuSelection and related fields after each key. Items 0
 * and 2 of the menu are skipped unless hasSave and unlocked are set. Other tests use the music
 * Player's state to check that sound follows the setting and the game's visibility.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 6: start, menu, settings, help, exit and lifecycle, played in the emulator. */
public class MenuTest
{
    /**
     * Values of the canvas's state field, as bytes so they box to Byte like the field.
     */
    private static final byte LOGO = 2, MENU = 3, RUNNING = 4, HELP = 6, SETTINGS = 7;

    private static int playerState() throws Exception
    {
        // The canvas's player field holds the music Player, and its state is compared with
        // Player.STARTED.
        return ((Player) Phone.get("player")).getState();
    }

    @Test
    public void startShowsLogoThenMenu() throws Exception
    {
        Phone.start();
        // After ten frames the logo is still up. It gives way to the menu on its own, with item 1
        // selected.
        Phone.frames(10);
        assertEquals(LOGO, Phone.get("state"));
        assertEquals(MENU, Phone.until("state", MENU));
        assertNotNull(Phone.get("menuImage"));
        assertEquals((byte) 1, Phone.get("menuSelection"));
    }

    @Test
    public void keySkipsLogo() throws Exception
    {
        Phone.start();
        Phone.frames(3);
        // Any key ends the logo early; toMenu uses STAR for the same thing.
        Phone.key(Phone.FIRE);
        assertEquals(MENU, Phone.get("state"));
    }

    @Test
    public void menuStepsAndActivates() throws Exception
    {
        Phone.toMenu();
        // DOWN from item 1 skips item 2 and lands on 3, and LEFT_SOFT activates item 3, the
        // settings.
        Phone.key(Phone.DOWN);
        assertEquals((byte) 3, Phone.get("menuSelection"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(SETTINGS, Phone.get("state"));
    }

    @Test
    public void menuSkipsMissingSaveAndGameAndWraps() throws Exception
    {
        Phone.toMenu();
        // Without a save or a game to resume, UP from item 1 wraps past 0 to item 5. RIGHT and
        // LEFT also step through the items: RIGHT from 5 wraps to 1, and LEFT from 3 goes back to
        // 1.
        Phone.key(Phone.UP);
        assertEquals((byte) 5, Phone.get("menuSelection"));
        Phone.key(Phone.RIGHT);
        assertEquals((byte) 1, Phone.get("menuSelection"));
        Phone.key(Phone.DOWN);
        assertEquals((byte) 3, Phone.get("menuSelection"));
        Phone.key(Phone.LEFT);
        assertEquals((byte) 1, Phone.get("menuSelection"));

        // Once both flags are set, items 0 and 2 can be reached, and the list still wraps between
        // 0 and 5.
        Phone.set("hasSave", true);
        Phone.set("unlocked", true);
        Phone.key(Phone.UP);
        assertEquals((byte) 0, Phone.get("menuSelection"));
        Phone.key(Phone.UP);
        assertEquals((byte) 5, Phone.get("menuSelection"));
        Phone.key(Phone.DOWN);
        assertEquals((byte) 0, Phone.get("menuSelection"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals((byte) 2, Phone.get("menuSelection"));
    }

    @Test
    public void settingsTurnSoundOnAndOff() throws Exception
    {
        Phone.toMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(SETTINGS, Phone.get("state"));
        // LEFT turns sound on and RIGHT turns it off, and RIGHT_SOFT keeps the last choice when it
        // returns to the menu.
        Phone.key(Phone.LEFT);
        assertEquals(true, Phone.get(Phone.utils, "soundOn"));
        Phone.key(Phone.RIGHT);
        assertEquals(false, Phone.get(Phone.utils, "soundOn"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MENU, Phone.get("state"));
        assertEquals(true, Phone.get(Phone.utils, "soundOn"));
    }

    @Test
    public void musicPlaysInGameOnlyWithSoundOn() throws Exception
    {
        Phone.newGame();
        Phone.frames(3);
        // With sound off, no music plays; setting soundOn starts it within a few frames, and
        // leaving to the menu stops it.
        assertFalse(playerState() == Player.STARTED);

        Phone.set(Phone.utils, "soundOn", true);
        Phone.frames(3);
        assertEquals(Player.STARTED, playerState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MENU, Phone.get("state"));
        assertFalse(playerState() == Player.STARTED);

        // Music that failed to load leaves no player; the game still plays with sound on.
        Phone.set("player", null);
        Phone.key(Phone.FIRE);
        assertEquals(RUNNING, Phone.get("state"));
        Phone.key(Phone.FIRE);
        assertEquals((byte) 1, Phone.get(Phone.utils, "scene"));
    }

    @Test
    public void helpSwitchesTabsAndScrolls() throws Exception
    {
        Phone.toMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(HELP, Phone.get("state"));
        String[][] pages = (String[][]) Phone.get(Phone.utils, "helpPages");
        // The shown help tab is copied into menuItems. RIGHT moves to the next page, and DOWN
        // scrolls it by one line.
        assertArrayEquals(pages[0], (Object[]) Phone.get("menuItems"));
        Phone.key(Phone.RIGHT);
        assertArrayEquals(pages[1], (Object[]) Phone.get("menuItems"));
        Phone.key(Phone.DOWN);
        assertEquals((byte) 1, Phone.get("scrollOffset"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(MENU, Phone.get("state"));
    }

    @Test
    public void helpTabsWrapAndScrollStaysInPage() throws Exception
    {
        Phone.toMenu();
        // Item 4 is help, selected directly here instead of by keys.
        Phone.set("menuSelection", (byte) 4);
        Phone.key(Phone.FIRE);
        String[][] pages = (String[][]) Phone.get(Phone.utils, "helpPages");
        assertEquals(4, pages.length);
        // Page 0 fits in seven lines, so DOWN leaves it unscrolled.
        assertTrue(pages[0].length > 0 && pages[0].length <= 7);
        Phone.key(Phone.DOWN);
        assertEquals((byte) 0, Phone.get("scrollOffset"));
        // The four tabs wrap: LEFT from tab 0 goes to 3, and two RIGHT presses then give 1.
        Phone.key(Phone.LEFT);
        assertEquals((byte) 3, Phone.get("mode"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals((byte) 1, Phone.get("mode"));

        // pages[1].length - 7 is the largest scroll offset. The loop presses DOWN one more time
        // than needed to show the offset stops there, and changing tab resets it to 0.
        int last = pages[1].length - 7;
        assertTrue(last > 0);
        Phone.key(Phone.UP);
        assertEquals((byte) 0, Phone.get("scrollOffset"));
        for (int i = 0; i <= last; i++)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals((byte) last, Phone.get("scrollOffset"));
        Phone.key(Phone.LEFT);
        assertEquals((byte) 0, Phone.get("scrollOffset"));
    }

    @Test
    public void exitStopsLoopAndEndsMidlet() throws Exception
    {
        Phone.toMenu();
        // UP from item 1 reaches item 5, the exit. After it the loop thread is cleared and the
        // MIDlet has no context left.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertNull(Phone.get("thread"));
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }

    @Test
    public void pauseAndStartAppKeepTheGame() throws Exception
    {
        Phone.newGame();
        Phone.set(Phone.utils, "soundOn", true);
        Phone.frames(3);
        // pauseApp freezes the loop, so frameCount stays the same across 300 ms, and the music
        // stops. startApp brings back both.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        Object frame = Phone.get(Phone.utils, "frameCount");
        Thread.sleep(300);
        assertEquals(frame, Phone.get(Phone.utils, "frameCount"));
        assertFalse(playerState() == Player.STARTED);

        MIDletBridge.getMIDletAccess().startApp();
        Phone.frames(3);
        assertEquals(RUNNING, Phone.get("state"));
        assertEquals(Player.STARTED, playerState());
    }

    @Test
    public void hiddenGameDropsToMenuOnResume() throws Exception
    {
        Phone.newGame();
        Display display = Display.getDisplay(Phone.midlet);
        // Showing any other screen drops the game to the menu on item 2, and FIRE there resumes
        // play once the canvas is shown again.
        display.setCurrent(new Form(""));
        assertEquals(MENU, Phone.until("state", MENU));
        assertEquals((byte) 2, Phone.get("menuSelection"));
        display.setCurrent((Displayable) Phone.canvas);
        Phone.frames(2);
        Phone.key(Phone.FIRE);
        assertEquals(RUNNING, Phone.get("state"));
    }
}
