/*
 * Holds a volatile int state that subclasses change atomically through the shared field updater.
 */
package org.zj2.lite.common.util;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * 带原子状态的对象
 */
public class StateReference {
    /**
     * Bound to the field below by its name, so renaming that field or making it non-volatile makes
     * updater creation fail.
     */
    protected static final AtomicIntegerFieldUpdater<StateReference> STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(StateReference.class, "state");

    protected volatile int state;

    public int getState() {
        return state;
    }
}
