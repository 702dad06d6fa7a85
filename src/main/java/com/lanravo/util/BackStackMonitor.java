package com.lanravo.util;

/**
 * Implemented by fragments that want the first say on a back press. The home activity asks the
 * visible fragments from the top down; the first one that returns true consumes the press.
 */
public interface BackStackMonitor {
    boolean onBackPressed();
}
