package com.milerio.android.vending.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.Comparator;

import org.json.JSONException;

/**
 * SkuDetails with a display rank, a selection flag and the parsed SKU type.
 */
public class SkuDetails2 extends SkuDetails {
	/** Type of the item: in-app product, subscription or unknown. */
	public enum SkuType {INAPP, SUBSCRIPTION, INVALID};
	
	public final int rank;
	public boolean selected;
	public final SkuType skuType;
	
	/**
	 * Orders items by ascending rank.
	 */
	public static class OrderComparator implements Comparator<SkuDetails2> {
		@Override
		public int compare(SkuDetails2 first, SkuDetails2 second) {
			return compareDetails(first, second);
		}
	}

	/**
	 * Compares two items by their rank.
	 * 
	 * @param first A SkuDetails object; cannot be <code>null</code>.
	 * @param second A SkuDetails object; cannot be <code>null</code>.
	 * @return The result of {@link #compareRanks(SkuDetails2, SkuDetails2)}.
	 */
	public static int compareDetails(SkuDetails2 first, SkuDetails2 second) {
		return compareRanks(first, second);
	}
	
	/**
	 * Compares two Sku details by their rank.
	 * 
	 * @param lhs A SkuDetails object; cannot be <code>null</code>.
	 * @param rhs A SkuDetails object; cannot be <code>null</code>.
	 * @return A negative value if lhs has the lower rank, 0 if equal, a positive value otherwise.
	 */
	public static int compareRanks(SkuDetails2 lhs, SkuDetails2 rhs) {
		// Integer.compare rather than subtraction, so extreme ranks cannot overflow.
		return Integer.compare(lhs.getRank(), rhs.getRank());
	}

	/**
	 * Returns a SkuDetails2 for a given SkuDetails value.
	 * 
	 * @param in The original Item description 
	 * @param rank The rank for that item.
	 * 
	 * @return A new SkuDetails2 value or <code>null</code> if the raw SkuDetails is <code>null</code> or invalid.
	 */
	public static SkuDetails2 wrap(SkuDetails in, int rank) {
		SkuDetails2 out = null;
		if (in != null) {
			try {
				out = new SkuDetails2(in, rank);
			} catch (JSONException ignored) {
			}
		}
		return out;
	}

	/**
	 * Cuts at the first '(' and keeps any trailing space. For example, "Pro Pack (Scanner)"
	 * becomes "Pro Pack ". A string without '(' is returned as is, and null stays null.
	 */
	public static String stripParenthesized(String in) {
		String out = null;
		if (in != null) {
			int idx = in.indexOf('(');
			out = (idx >= 0) ? in.substring(0, idx) : in;
		}
		return out;
	}

	/**
	 * Rebuilds the details from in.getOriginalJson(); a parse failure throws. Any type string other than "inapp"
	 * or "subs" is marked INVALID.
	 */
	public SkuDetails2(SkuDetails in, int rank) throws JSONException {
		super(in.getOriginalJson());
		this.rank = rank;
		this.selected = false;
		switch (in.getType()) {
		case "inapp":
			skuType = SkuType.INAPP;
			break;
		case "subs":
			skuType = SkuType.SUBSCRIPTION;
			break;
		default:
			skuType = SkuType.INVALID;
			break;
		}
	}

	/**
	 * Returns null if re-parsing fails. The copy keeps rank, selection and type.
	 */
	public SkuDetails2 copy() {
		SkuDetails2 out = null;
		try {
			out = new SkuDetails2(this);
		} catch (JSONException ignored) {
		}
		return out;
	}

	public int getRank() {
		return rank;
	}

	public String getCleanTitle() {
		// Return only significant part of the product title
		return stripParenthesized(getTitle());
	}

	public SkuType getSkuType() {
		return skuType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean state) {
		selected = state;
	}
	

	/**
	 * Carries over the selection flag as well, unlike the wrapping constructor, which always
	 * starts unselected.
	 */
	public SkuDetails2(SkuDetails2 src) throws JSONException {
		super(src.getOriginalJson());
		this.rank = src.rank;
		this.selected = src.selected;
		this.skuType = src.skuType;
	}
}
