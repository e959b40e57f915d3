/*
 * Stub of the Wireless Messaging API (JSR 120), which no registry serves: a message that a
 * MessageConnection sends. SmsUnlocker calls none of its members.
 */
package javax.wireless.messaging;

public interface Message
{
}
