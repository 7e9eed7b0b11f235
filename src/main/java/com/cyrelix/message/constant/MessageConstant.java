/*
 * Shared config keys for the websocket heartbeat timeouts, their default seconds as strings, and
 * the Redis key pattern used for each session.
 */
package com.cyrelix.message.constant;

public interface MessageConstant {

    String LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_INBOUND_TIMEOUT = "lifecycle.websocket.heartbeat.inbound.timeout";

    String LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_OUTBOUND_TIMEOUT = "lifecycle.websocket.heartbeat.outbound.timeout";

    String LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_INBOUND_TIMEOUT_DEFAULT_VALUE = "20";

    String LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_OUTBOUND_TIMEOUT_DEFAULT_VALUE = "10";

    /**
     * Filled by String.format with a session id, so session abc maps to
     * lifecycle:user:websocket:abc.
     */
    String LIFECYCLE_USER_WEBSOCKET_CACHE = "lifecycle:user:websocket:%s";


}
