/*
 * Assembles the query for an activation request: buildRequest reads system id, product and license
 * kind from DeviceInfo, combines them with the user's details into a MOASRequest, and that list of
 * name-value pairs renders itself as the endpoint name followed by a UTF-8 form-encoded query
 * string.
 */
package com.milerio.license.moas;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import lib.license.device.info.DeviceInfo;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class MOASRequestBuilder {
	private DeviceInfo deviceInfo;

	protected MOASRequestBuilder(DeviceInfo deviceInfo, MessageDigest digest) {
		this.deviceInfo = deviceInfo;
	}

	public MOASRequest buildRequest(String activationCode, String email, String company, String country, String city, String zip) throws MOASException {

		String systemIdentifier = deviceInfo.getSystemId();

		// A null or empty system id ends the call with MOASException before any parameter is
		// added.
		if (TextUtils.isEmpty(systemIdentifier)) {
			throw new MOASException("Permission TELEPHONE for reading Serial or IMEI number is missing.");
		}

		MOASRequest moasRequest = new MOASRequest("toas-01.ashx");

		moasRequest.add("code", activationCode);
		moasRequest.add("email", email);
		moasRequest.add("company", company);
		// Example: product id 12, version "3.1" and kind 1 give products=12;3.1 and
		// licensekinds=12;1;Unknown.
		moasRequest.add("products", deviceInfo.getProductId() + ";" + deviceInfo.getProductVersion());
		moasRequest.add("systemid", systemIdentifier);
		moasRequest.add("licensekinds", deviceInfo.getProductId() + ";" + deviceInfo.getLicenseKind() + ";" + "Unknown");
		// Language code of the default locale, upper-cased, e.g. de becomes DE.
		moasRequest.add("lan", Locale.getDefault().getLanguage().toUpperCase());
		moasRequest.add("country", country);
		moasRequest.add("city", city);
		moasRequest.add("zip", zip);
		// The current time in milliseconds makes every query string distinct.
		moasRequest.add("NoCache", System.currentTimeMillis());

		return moasRequest;
	}

	/**
	 * A non-static inner class, so each instance belongs to a builder; buildRequest creates it.
	 */
	public class MOASRequest extends ArrayList<NameValuePair> {

		public MOASRequest(String url) {
			m_url = url;
		}

		private static final long serialVersionUID = 1L;

		/**
		 * Null values are dropped and return false, so fields such as company or zip may be
		 * missing from the query; other values are stored through toString.
		 */
		public boolean add(String name, Object value) {
			if (value == null)
				return false;

			return super.add(new BasicNameValuePair(name, value.toString()));
		}

		@Override
		public String toString() {
			// Pairs appear in insertion order and are form-encoded, e.g. a space in city becomes
			// +.
			return m_url + "?" + URLEncodedUtils.format(this, "UTF-8");
		}

		private String m_url;
	}
}
