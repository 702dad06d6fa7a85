package com.lanravo.model;

/**
 * Answer of POST .../players/{player}/heartbeats. No field of it is read.
 */
public class Heartbeat {
}
