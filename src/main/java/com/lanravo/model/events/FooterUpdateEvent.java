package com.lanravo.model.events;

/**
 * Bus event asking the home footer to refresh.
 */
public class FooterUpdateEvent {
}
