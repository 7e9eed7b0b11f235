// Replaces the maker's messaging library type cn.lannolin.messaging.support.MessagingWrapper, written from the callers.
package cn.lannolin.messaging.support;

/**
 * One message to send: its messaging type (which names where it goes, see MessagingManager) and its body.
 */
public interface MessagingWrapper {

    String getMessagingType();

    byte[] getBody();
}
