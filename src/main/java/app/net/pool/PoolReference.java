/*
 * A weak reference that its protected constructor always points at null.
 */
package app.net.pool;

import java.lang.ref.WeakReference;

public final class PoolReference extends WeakReference<Object> {
    protected PoolReference() {
        super(null);
    }
}
