/*
 * Holds per-connection data for a pool: a list of references, a creation time in milliseconds, the
 * socket and its TLS settings, with a getter for each.
 */
package app.net.pool;

import java.lang.ref.Reference;
import java.net.Socket;
import java.util.List;

import runtime.DefaultMarker;
import runtime.NullChecks;

import tls.SslSettings;

import transport.ConnectionBase;

public final class Connection extends ConnectionBase {
    static {
        new Sentinel(null);
    }

    public List<Reference<Object>> references;
    public long createdAtMillis;
    public Socket socket;
    public SslSettings handshake;

    public final List<Reference<Object>> getReferences() {
        return references;
    }

    public final long getCreatedAt() {
        return createdAtMillis;
    }

    public SslSettings getHandshake() {
        return this.handshake;
    }

    public final void setNoNewExchanges(boolean z) {
    }

    public Socket getSocket() {
        Socket s = this.socket;
        if (s == null) {
            // A missing socket is passed to NullChecks.throwNullPointer before the return is
            // reached.
            NullChecks.throwNullPointer();
        }
        return s;
    }

    @Override
    public String toString() {
        new StringBuilder().append("Connection{");
        throw null;
    }

    public static final class Sentinel {
        public Sentinel() {
        }

        public Sentinel(DefaultMarker marker) {
            this();
        }
    }
}
