/*
 * Buys a product by sending a text message, and keeps which products are bought in the record
 * store under "purchase". The constructor loads one byte per product into purchased. start sends
 * "BUY" plus the product id on a new thread, to the number in the MIDlet's SMS-Number property.
 * Only when send returns does it mark the product and write every flag back. finished turns true
 * when that thread ends, whether or not the send went through, and stop closes the connection the
 * last start opened.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信购买 - 发送一条短信解锁女孩或科目，购买记录保存在记录 "purchase" 中
 */
public final class SmsUnlocker
{
    /**
     * One flag a product: 0 and 1 unlock girls 1 and 2, i + 1 unlocks subject i.
     */
    public boolean[] purchased = new boolean[10];
    /**
     * Written by the sending thread and read by other threads, hence volatile.
     */
    public volatile boolean finished = false;

    private MainCanvas canvas = null;
    private MessageConnection connection = null;

    public SmsUnlocker(final MainCanvas mainCanvas)
    {
        canvas = mainCanvas;

        // 读取购买记录，每个产品一个字节
        final byte[] data = GameUtils.readWriteRecord(true, null, "purchase");
        // A missing record leaves every flag false, and a record longer than the array is cut to
        // ten entries.
        for (byte i = 0; data != null && i < data.length && i < purchased.length; i++)
        {
            purchased[i] = data[i] != 0;
        }
    }

    /**
     * 在新线程中发送购买短信，结束时设置 finished
     */
    public final void start(final byte productId)
    {
        // Cleared before the thread starts, so a poller never sees the true left by an earlier
        // purchase.
        finished = false;
        new Thread()
        {
            public void run()
            {
                try
                {
                    // The number is the MIDlet attribute SMS-Number.
                    connection = (MessageConnection) Connector.open("sms://" + canvas.midlet.getAppProperty("SMS-Number"));
                    final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText("BUY" + productId);
                    connection.send(message);

                    // Only a sent message buys the product; it is saved for good.
                    purchased[productId] = true;
                    // The whole array is rewritten, one byte per product, so the record keeps
                    // earlier purchases alongside the new one.
                    final byte[] data = new byte[purchased.length];
                    for (byte i = 0; i < data.length; i++)
                    {
                        data[i] = (byte) (purchased[i] ? 1 : 0);
                    }
                    GameUtils.readWriteRecord(false, data, "purchase");
                }
                catch (Exception e) { }
                finished = true;
            }
        }.start();
    }

    /**
     * 关闭短信连接
     */
    public final void stop()
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e) { }
        connection = null;
    }
}
