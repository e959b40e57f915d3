/*
 * Stub of the Wireless Messaging API (JSR 120), which no registry serves: a message whose
 * payload is text. Only the member SmsUnlocker calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    public void setPayloadText(String data);
}
