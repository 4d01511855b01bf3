/*
 * Extends port settings with SSL options for the WebSocket server and stores both. Matching needs
 * equal port settings and equal SSL settings. The same false flag goes to readFrom and writeTo,
 * and setSsl keeps a new SslSettings built from its argument.
 */
package app.datasource;

import core.SettingsStore;
import device.error.FormatException;

public class WebSocketServerSettings extends PortSettings {

    public static final DataSourceType TYPE = WebSocketServerStream.TYPE;

    public static final SslSettings DEFAULT_SSL = new SslSettings();

    public SslSettings ssl;

    @Override
    public boolean matches(DataSourceSettings other) {
        boolean result = false;
        if (other instanceof WebSocketServerSettings) {
            WebSocketServerSettings settings = (WebSocketServerSettings)other;
            result = super.matches(settings) && ssl.matches(settings.ssl);
        }
        return result;
    }

    @Override
    public DataSourceSettings copy() {
        return new WebSocketServerSettings(this);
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
                // The false flag matches the one writeFields passes to writeTo.
                ssl.readFrom(store, false, defaultSsl());
                break;
            default:
                throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
    }

    @Override
    public void writeFields(SettingsStore store, int version) {
        super.writeFields(store, version);
        ssl.writeTo(store, false);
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
        this.ssl = new SslSettings(ssl);
    }

    public WebSocketServerSettings() {
        setSsl(defaultSsl());
    }

    public WebSocketServerSettings(WebSocketServerSettings settings) {
        super(settings.port);
        setSsl(settings.ssl);
    }

}
