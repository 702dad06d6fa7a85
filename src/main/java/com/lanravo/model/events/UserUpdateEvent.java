package com.lanravo.model.events;

/**
 * Posted on the bus after the stored user has been replaced by a fresh copy from the server.
 */
public class UserUpdateEvent {
}
