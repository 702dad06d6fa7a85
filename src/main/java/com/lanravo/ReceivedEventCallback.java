package com.lanravo;

/**
 * Callback invoked when an event is received, with its type and data.
 */
public interface ReceivedEventCallback {
    void didReceiveEvent(String eventType, String eventData);
}
