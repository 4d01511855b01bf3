/*
 * Supplies the application object with billing support. The license value is stored encrypted in
 * three string pieces; it is reassembled and decrypted with DES, keyed by a fixed product string.
 * The object also creates the license manager and the billing helper that the base application
 * asks for.
 */
package com.milerio.inventory.android.billing;

import app.compat.DesCipher;

import com.milerio.android.license.LicenseInfo;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.inventory.android.ApplicationInventory;

import java.security.GeneralSecurityException;

import app.billing.InventoryAppBilling;
import app.billing.InventoryBillingManager;

public class IabApplicationInventory extends ApplicationInventory {

	@Override
	public String getLicenseHash() {
		// The encrypted key is split into several parts
		String sd = 
			"bNpEMkyASmkW7TOk7zAYiW/Hy3mqtXec3eCk3Wk2/5eF0iQPJVtzyejmtSqONphczcfXyjNYWtkI\n" +
    		"XZQR1Xr0llps7u8dct2ktvDqLsMu2P2PLimyQDPJqMgBNO47ltGfSC0lK/4H0+ROD0kaPXbBktsr\n" + 
    		getKeyPartTwo();
				
		String product = "RI - Scan Data (original)";
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(getKeyPartOne())
			.append(sd);
			
			// The pieces are joined in a fixed order: part one, then the two inline lines, then
			// part two. Any other order gives different ciphertext. A failed decryption returns an
			// empty string instead of throwing.
			return DesCipher.create(DesCipher.EncryptionMethod.EM_DES, product).decrypt(sb.toString());
		} catch (GeneralSecurityException e) {
			return "";
		}
		
    }
	
	public static String getKeyPartOne() {
		return "HnsmeWsXc/4c/Bmr9HHXIIikKjC2i175bfP8ysW7VpRE2IXaQW/QLFazVsdCelOVKhNs3wFE1u5b\n";
	}
	
	private String getKeyPartTwo() {
		return "8+bR7BHrl+jueaVl69Q5hmbD5JX4P8WBNlEBEvcCKID6H1sXvG+w0R4qK1PMpRquF7Yj2Rc=";
	}

	@Override
    public LicenseInfo createLicenseManager() {
		return new InventoryAppBilling(this);
	}
	
	@Override	
	public IabEnvironment createBillingHelper() {
		return InventoryBillingManager.getInstance(this);		
	}

	@Override
    public void onCreate() {
		super.onCreate();		
    }

}
