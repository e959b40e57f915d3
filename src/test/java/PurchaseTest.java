/*
 * Covers the shop state, which opens when a locked subject or girl is chosen. productId follows
 * SmsUnlocker's numbering: 0 for girl 1 and i + 1 for subject i. LEFT_SOFT buys and RIGHT_SOFT
 * declines. shopStage reaches 2 once the send has been tried, and STAR then leaves the shop. The
 * tests expect a product to stay locked when Connection.paid is false and to be bought when it is
 * true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 16: buying a locked subject or girl through the purchase screen and the SMS stand-in. */
public class PurchaseTest
{
    private static final byte MENU = 3, RUNNING = 4, SHOP = 18;

    /**
     * Connection.paid is static and lasts across tests, so it is reset after each one and every
     * test begins unpaid.
     */
    @After
    public void unpaid()
    {
        Connection.paid = false;
    }

    private static boolean[] purchased() throws Exception
    {
        return (boolean[]) Phone.get(Phone.get("shop"), "purchased");
    }

    /** On the board, right moves from subject 0 to the locked subject 1 (product 2). */
    private static void openSubjectOne() throws Exception
    {
        Phone.newGame();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void declineReturnsToMenu() throws Exception
    {
        openSubjectOne();
        assertEquals(SHOP, Phone.get("state"));
        // Subject 1 is product 2, following the i + 1 rule.
        assertEquals((byte) 2, Phone.get("productId"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MENU, Phone.get("state"));
        assertFalse(purchased()[2]);
    }

    @Test
    public void unpaidPurchaseFailsAndStaysLocked() throws Exception
    {
        openSubjectOne();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals((byte) 2, Phone.until("shopStage", (byte) 2));
        assertFalse(purchased()[2]);
        Phone.key(Phone.STAR);
        // After an unpaid attempt, STAR returns to the menu and subject 1 stays locked.
        assertEquals(MENU, Phone.get("state"));
        assertFalse(((boolean[]) Phone.get("unlocked2"))[1]);
    }

    @Test
    public void paidPurchaseUnlocksGirlForGood() throws Exception
    {
        Connection.paid = true;
        Phone.newGame();
        Phone.key(Phone.FIRE);
        Phone.until("sliding", false);
        // RIGHT moves from girl 0 to the locked girl 1, which is product 0.
        Phone.key(Phone.RIGHT);
        Phone.until("sliding", false);
        Phone.key(Phone.FIRE);
        assertEquals(SHOP, Phone.get("state"));
        assertEquals((byte) 0, Phone.get("productId"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals((byte) 2, Phone.until("shopStage", (byte) 2));
        assertTrue(purchased()[0]);
        Phone.key(Phone.STAR);
        // After a paid purchase, STAR goes back to play. Girl 1 is now flipped, and FIRE starts a
        // date with her.
        assertEquals(RUNNING, Phone.get("state"));
        Object girl = ((Object[]) Phone.get("slots"))[1];
        assertEquals(true, Phone.get(girl, "flipped"));
        Phone.key(Phone.FIRE);
        assertEquals((byte) 2, Phone.get(Phone.utils, "scene"));

        Class<?> mainCanvas = Phone.canvas.getClass().getSuperclass();
        // A new SmsUnlocker reads the "purchase" record again, so finding the flag set shows that
        // the purchase was written to the store.
        Object shop = mainCanvas.getClassLoader().loadClass("SmsUnlocker").getConstructor(mainCanvas)
                .newInstance(Phone.canvas);
        assertTrue(((boolean[]) Phone.get(shop, "purchased"))[0]);
    }

    @Test
    public void purchasedProductSkipsTheShop() throws Exception
    {
        Phone.newGame();
        // Setting the flag directly lets FIRE on subject 1 skip the shop, unlock the subject and
        // open girl select.
        purchased()[2] = true;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(RUNNING, Phone.get("state"));
        assertTrue(((boolean[]) Phone.get("unlocked2"))[1]);
        Phone.key(Phone.FIRE);
        assertEquals((byte) 1, Phone.get(Phone.utils, "scene"));
    }
}
