package com.lanravo;

import dagger.internal.Factory;

/**
 * get() builds a new LanravoActionManager on every call; the factory itself is shared.
 */
public final class LanravoActionManager_Factory implements Factory<LanravoActionManager> {
    public static LanravoActionManager_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static LanravoActionManager newInstance() {
        return new LanravoActionManager();
    }

    @Override
    public LanravoActionManager get() {
        return newInstance();
    }

    /**
     * The holder class is initialized on first use of create(), which gives one factory instance
     * without explicit locking.
     */
    private static final class InstanceHolder {
        private static final LanravoActionManager_Factory INSTANCE =
                new LanravoActionManager_Factory();
    }
}
