/*
 * Extends address settings with SSL options for a WebSocket client, builds the server URI from
 * address, port and SSL flag, and creates the SSL socket the client uses. getUri accepts an
 * address with or without a ws or wss scheme and rejects a scheme that disagrees with the SSL
 * flag. createSocket2 picks a TLS context with or without a keystore. On Android versions before
 * Lollipop it also limits the enabled protocols to the TLS versions the context supports.
 */
package app.datasource;

import android.os.Build;

import app.compat2.SslContexts;
import core.SettingsStore;
import device.error.FormatException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class WebSocketClientSettings extends AddressSettings {

    public static final DataSourceType TYPE = WebSocketClientStream.TYPE;

    public static final SslSettings DEFAULT_SSL = new SslSettings();

    public SslSettings ssl;

    @Override
    public boolean matches(DataSourceSettings other) {
        boolean result = false;
        if (other instanceof WebSocketClientSettings) {
            WebSocketClientSettings settings = (WebSocketClientSettings)other;
            // Both the base address settings and the SSL settings must match.
            result = super.matches(other) && ssl.matches(settings.ssl);
        }
        return result;
    }

    @Override
    public DataSourceSettings copy() {
        return new WebSocketClientSettings(this);
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public void readFields(SettingsStore store, int version) throws FormatException {
        switch (version) {
            case 1:
                super.readFields(store, 1);
                // The same true flag is passed to writeTo, so reads and writes use the same form.
                ssl.readFrom(store, true, defaultSsl());
                break;
            default:
                throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
    }

    @Override
    public void writeFields(SettingsStore store, int version) {
        super.writeFields(store, version);
        ssl.writeTo(store, true);
    }

    public URI getUri() throws URISyntaxException {
        String protocol;
        String address;
        String[] tokens = getAddress().split("://");
        if (tokens.length > 2)
            throw new IllegalArgumentException("Invalid server address");

        if (tokens.length == 2) {
            protocol = tokens[0];
            address = tokens[1];
            if ("ws".equalsIgnoreCase(protocol)) {
                if (ssl.isSecure())
                    throw new IllegalArgumentException("Specified URL scheme doesn't match SSL settings");
            } else if ("wss".equalsIgnoreCase(protocol)) {
                if (!ssl.isSecure())
                    throw new IllegalArgumentException("Specified URL scheme doesn't match SSL settings");
            } else {
                throw new IllegalArgumentException("Wrong URL scheme");
            }
        } else {
            // no scheme given: derive it from the SSL settings
            protocol = ssl.isSecure() ? "wss" : "ws";
            address = tokens[0];
        }

        return new URI(String.format(Locale.US, "%s://%s:%d", protocol, address, port));
    }

    public SSLSocket createSocket2(TrustManager[] trustManagers) throws IOException, java.security.GeneralSecurityException {
        SSLContext context;
        if (ssl.isKeystoreEnabled()) {
            // The keystore comes from the SSL configuration, and the key alias picks the key
            // within it.
            context = SslContexts.createSslContext("TLS", trustManagers, SslContexts.loadKeyStore(ssl.toConfig()), ssl.getKeyAlias());
        } else {
            context = SslContexts.createSslContext("TLS", trustManagers);
        }
        SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket();
        // The enabled protocol list is replaced only below Lollipop; on newer versions the socket
        // keeps its defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HashSet<String> supportedProtocols =
                    new HashSet<String>(Arrays.asList(context.getSupportedSSLParameters().getProtocols()));
            ArrayList<String> enabledProtocols = new ArrayList<String>();
            if (supportedProtocols.contains("TLSv1"))
                enabledProtocols.add("TLSv1");
            if (supportedProtocols.contains("TLSv1.1"))
                enabledProtocols.add("TLSv1.1");
            if (supportedProtocols.contains("TLSv1.2"))
                enabledProtocols.add("TLSv1.2");

            // SSLv3 is never enabled: a device with one TLS version uses that one alone.
            socket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public SslSettings defaultSsl() {
        return DEFAULT_SSL;
    }

    public SslSettings getSsl() {
        return ssl;
    }

    public void setSsl(SslSettings ssl) {
        // Stores a new SslSettings built from the argument rather than the argument itself.
        this.ssl = new SslSettings(ssl);
    }

    public WebSocketClientSettings() {
        setSsl(defaultSsl());
    }

    public WebSocketClientSettings(WebSocketClientSettings settings) {
        super(settings.address, settings.port);
        setSsl(settings.ssl);
    }

}
