/*
 * A final class with only a no-argument constructor and no fields.
 */
package app.net.pool;

import java.util.LinkedHashSet;

public final class ConnectionRegistry {
    public ConnectionRegistry() {
        new LinkedHashSet<>();
    }
}
