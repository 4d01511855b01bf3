/*
 * Checks license keys against an RSA signature, using the application's certificate. validate
 * decodes the key and takes its first six bytes as an expiry string. It then verifies the decoded
 * bytes as a SHA1withRSA signature over a text built from the app's tier, minimum tier, expiry and
 * a device identifier or licensee. The identifier tried first follows the DeviceIdType given
 * through setLicense or setLicenseData, and the other identifiers are tried after it. The result
 * is the expiry in epoch milliseconds, or -2 when the key fails. Static helpers read X.509
 * certificates from PKCS7 data and parse the compact date form used by keys.
 */
package license;

import android.text.TextUtils;

import app.log.Logger2;
import codec.DecodeException;
import codec.KeyDecoder;
import com.milerio.android.DeviceInfo;
import com.milerio.android.DeviceInfo.DeviceIdType;
import com.milerio.android.TApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseValidator {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMyyyydd", Locale.GERMANY);

    public final TApplication app;
    public final Logger2 logger;
    public boolean enabled;
    public String licensee;
    public DeviceIdType license;

    public LicenseValidator(TApplication app, Logger2 logger) {
        this.app = app;
        this.logger = logger;
        this.enabled = true;
        this.licensee = null;
    }

    /**
     * Returns only the first certificate of the PKCS7 path. The finally block closes the stream
     * even when parsing fails.
     */
    public static X509Certificate readCertificate(InputStream certStream) throws IOException, CertificateException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            CertPath path = factory.generateCertPath(certStream, "PKCS7");

            return (X509Certificate) path.getCertificates().get(0);
        } finally {
            certStream.close();
        }
    }

    /**
     * Looks the name up under /META-INF/ on the classpath and raises a plain Exception when no
     * such resource exists.
     */
    public static X509Certificate loadCertificate(String name) throws Exception {
        InputStream certStream = LicenseValidator.class.getResourceAsStream("/META-INF/" + name);
        if (certStream == null) {
            throw new Exception("Unknown certificate file " + name);
        }
        return readCertificate(certStream);
    }

    /**
     * A six-character date gets "20" inserted after the two month digits, so MMyydd becomes
     * MM20yydd and fits DATE_FORMAT. Other lengths are parsed as given.
     */
    public static Date parseDate(String date) throws ParseException {
        StringBuilder builder = new StringBuilder(date);
        if (builder.length() == 6) {
            builder.insert(2, "20");
        }

        return DATE_FORMAT.parse(builder.toString());
    }

    /**
     * A parse failure maps to -2, the same value validate returns for an invalid key.
     */
    public static long parseTime(String date) {
        long ex;
        try {
            ex = parseDate(date).getTime();
        } catch (ParseException e) {
            ex = -2L;
        }

        return ex;
    }

    public final boolean verify(byte[] key, String expire, String imei) {
        byte[] data = buildSignedData(expire, imei);

        return verifySignature(key, data);
    }

    /**
     * The first six bytes of the signature array hold the expiry text, so only the bytes after
     * them are checked as the signature. Returns false when the application has no certificate or
     * any security exception occurs.
     */
    public final boolean verifySignature(byte[] signature, byte[] data) {
        boolean valid = false;

        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            X509Certificate cert = app.getCertificate();
            if (cert != null) {
                verifier.initVerify(cert.getPublicKey());
                verifier.update(data, 0, data.length);
                valid = verifier.verify(signature, 6, signature.length - 6);
            }
        } catch (GeneralSecurityException ignored) {
        }

        return valid;
    }

    /**
     * An empty identifier or "---" is replaced by one fixed placeholder. For example, tier 3,
     * minimum 1, expiry E and identifier X give "Android Key [3|1|E]X", encoded as UTF-8.
     */
    public final byte[] buildSignedData(String expire, String imei) {
        if (TextUtils.isEmpty(imei) || TextUtils.equals(imei, "---")) {
            imei = "#+*;-:";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Android Key ").append("[").append(app.getLicenseTier()).append("|").append(app.getMinLicenseTier()).append("|").append(expire).append("]").append(imei);

        log("LIC: MOASLicenseValidator.validate: license data='%s'", sb.toString());
        log("LIC: MOASLicenseValidator.validate: product ID='%d'", app.getLicenseTier());
        log("LIC: MOASLicenseValidator.validate: product kind='%d'", app.getMinLicenseTier());
        log("LIC: MOASLicenseValidator.validate: expiration date='%s'", expire);
        log("LIC: MOASLicenseValidator.validate: system ID='%s'", app.getLicenseKey());
        log("LIC: MOASLicenseValidator.validate: used ID='%s'", imei);
        log("LIC: MOASLicenseValidator.validate: licensee='%s'", getLicensee());

        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getLicensee() {
        return this.licensee;
    }

    public final DeviceIdType getLicense() {
        return this.license;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    /**
     * The parsed type decides which identifier validate tries first.
     */
    public void setLicenseData(String data) {
        setLicense(DeviceInfo.parseIdType(data));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setLicense(DeviceIdType license) {
        this.license = license;
    }

    public void log(String message) {
        if (this.logger != null) {
            this.logger.info(message);
        }
    }

    public void log(String message, Object... args) {
        if (this.logger != null) {
            this.logger.info(message, args);
        }
    }

    /**
     * Null keys and keys shorter than ten characters throw InvalidParameterException instead of
     * returning -2. When enabled, the identifier named by the license type is tried first; on
     * failure each identifier is tried in turn, and || stops at the first match. When disabled,
     * only a non-empty licensee is verified. A decode failure leaves valid false, so the result is
     * -2.
     */
    public long validate(String key) {
        if ((key == null) || (key.length() < 10)) {
            throw new InvalidParameterException("Invalid key");
        }

        boolean valid = false;
        String expire;
        try {
            byte[] data = KeyDecoder.decode(key);
            // The expiry is the first six decoded bytes read as text in the platform default
            // charset. The same bytes also open the signature array.
            expire = new String(data, 0, 6);
            String licensee = getLicensee();
            if (isEnabled()) {
                switch (getLicense()) {
                    case HIMEI:
                        log("LIC: HIMEI found --> %s", app.getHimei());
                        valid = verify(data, expire, app.getHimei());
                        break;
                    case IMEI:
                        log("LIC: IMEI found --> %s", app.getImei());
                        valid = verify(data, expire, app.getImei());
                        break;
                    case SERIAL:
                        log("LIC: SERIAL found --> %s", app.getSerialId());
                        valid = verify(data, expire, app.getSerialId());
                        break;
                    default:
                        log("LIC: UNKNOWN found");
                }

                log("LIC: License Valid (1st try): %s", valid);
                if (!valid) {
                    valid = verify(data, expire, app.getHimei());
                    log("LIC: HIMEI: %s", valid);
                    valid = valid || verify(data, expire, app.getImei());
                    log("LIC: IMEI: %s", valid);
                    valid = valid || verify(data, expire, app.getSerialId());
                    log("LIC: SERIAL: %s", valid);
                    valid = valid || verify(data, expire, app.getAltSerialId());
                    log("LIC: SERIAL (SAMSUNG): %s", valid);
                    valid = valid || verify(data, expire, app.getAndroidDeviceId());
                    log("LIC: ANDROID_ID: %s", valid);
                }
            } else if ((licensee != null) && (!licensee.equals(""))) {
                valid = verify(data, expire, licensee);
            }

            log("LIC: License Valid (2nd try): %s", valid);
        } catch (DecodeException e) {
            expire = null;
        }

        long ex;
        if (valid) {
            log("LIC: MOASLicenseValidator.validate: license ok");
            // The expiry is parsed only for a valid key. An unparseable expiry also yields -2.
            ex = parseTime(expire);
        } else {
            log("LIC: MOASLicenseValidator.validate: license invalid");
            ex = -2L;
        }

        return ex;
    }
}
