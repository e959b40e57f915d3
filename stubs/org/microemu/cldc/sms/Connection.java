/*
 * Stand-in for the operator's SMS billing, which is not rebuilt. MicroEmulator opens sms://
 * addresses through this class; no message leaves the machine. Every send fails (unpaid) unless
 * a test's own call has set paid; nothing in the game, the start or the README sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    public static boolean paid = false;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        return this;
    }

    public Message newMessage(String type)
    {
        return new TextMessage()
        {
            public void setPayloadText(String data)
            {
            }
        };
    }

    public void send(Message msg) throws IOException
    {
        if (!paid)
        {
            throw new IOException("unpaid");
        }
    }

    public void close()
    {
    }
}
