/*
 * Builds the query for a license activation call. buildActivationRequest reads the system
 * identifier and license tiers from the LicenseProvider and stops with a LicenseException when no
 * identifier is available. It then collects the form values into an ActivationRequest, a list of
 * name/value pairs whose toString gives the relative URL with a UTF-8 encoded query.
 */
package license;

import android.text.TextUtils;

import licensing.LicenseProvider;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ActivationRequestBuilder {
    public final LicenseProvider deviceInfo;

    public ActivationRequestBuilder(LicenseProvider deviceInfo, MessageDigest digest) {
        this.deviceInfo = deviceInfo;
    }

    public ActivationRequest buildActivationRequest(String purchaseCode, String email, String company, String country, String city, String zip) throws LicenseException {
        String systemId = this.deviceInfo.getLicenseKey();
        if (TextUtils.isEmpty(systemId)) {
            throw new LicenseException("Permission TELEPHONE for reading Serial or IMEI number is missing.");
        }
        ActivationRequest request = new ActivationRequest("toas-01.ashx");
        request.addParam("code", purchaseCode);
        request.addParam("email", email);
        request.addParam("company", company);
        // Both "products" and "licensekinds" join the tier and the minimum tier with ";", so tiers
        // 3 and 1 give "3;1" and "3;1;Unknown".
        request.addParam("products", this.deviceInfo.getLicenseTier() + ";" + this.deviceInfo.getMinLicenseTier());
        request.addParam("systemid", systemId);
        request.addParam("licensekinds", this.deviceInfo.getLicenseTier() + ";" + this.deviceInfo.getMinLicenseTier() + ";Unknown");
        request.addParam("lan", Locale.getDefault().getLanguage().toUpperCase());
        request.addParam("country", country);
        request.addParam("city", city);
        request.addParam("zip", zip);
        // The current time in milliseconds makes each query string distinct, so identical
        // activation data never yields an identical URL.
        request.addParam("NoCache", System.currentTimeMillis());
        return request;
    }

    public static class ActivationRequest extends ArrayList<NameValuePair> {
        public final String url;

        public ActivationRequest(String url) {
            this.url = url;
        }

        /**
         * A null value is left out of the query and false is returned, so an absent company or zip
         * sends no parameter at all. Other values go through toString, which turns the long
         * timestamp into its decimal digits.
         */
        public boolean addParam(String name, Object value) {
            if (value == null) {
                return false;
            }
            super.add(new BasicNameValuePair(name, value.toString()));
            return true;
        }

        @Override
        public String toString() {
            // Pairs are encoded in insertion order with form encoding, e.g.
            // "toas-01.ashx?code=ABC&email=a%40b.c&...".
            return this.url + "?" + URLEncodedUtils.format(this, "UTF-8");
        }
    }
}
