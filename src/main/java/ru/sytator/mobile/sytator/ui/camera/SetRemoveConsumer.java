/*
 * Removes each accepted value from the wrapped set after casting it to Integer.
 */
package ru.sytator.mobile.sytator.ui.camera;

import java.util.Set;
import java.util.function.Consumer;

public final class SetRemoveConsumer implements Consumer {
    public final Set set;

    public SetRemoveConsumer(Set set) {
        this.set = set;
    }

    @Override
    public final void accept(Object obj) {
        set.remove((Integer) obj);
    }
}
