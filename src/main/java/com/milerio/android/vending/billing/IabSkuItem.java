/*
 * Wraps a billing SkuDetails entry by re-parsing its original JSON, and adds a sort position, an
 * enabled flag and a product type taken from the entry's type string. Instances come from the
 * static from factory, the copy constructor or copy; from and copy return null instead of throwing
 * when JSON parsing fails. SortIndexComparator orders items by ascending sort index, and
 * getTitleWithoutSuffix cuts the title at its first opening parenthesis.
 */
package com.milerio.android.vending.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.Comparator;

import org.json.JSONException;

public class IabSkuItem extends SkuDetails {
	private int sortIndex;
	private boolean enabled;
	private Type type;
	
	public enum Type {
		INAPP,
		SUBSCRIPTION,
		INVALID
	}

	private IabSkuItem(SkuDetails skuDetails, int sortIndex)
			throws JSONException {
		super(skuDetails.getOriginalJson());
		
		this.sortIndex = sortIndex;
		// New items start disabled; only the copy constructor carries an existing enabled flag
		// over.
		enabled = false;

		String entryType = skuDetails.getType();
		// Only the type strings "subs" and "inapp" are recognised; any other value gives INVALID,
		// and a null type would throw from the switch.
		switch (entryType) {
		case "subs":
			type = Type.SUBSCRIPTION;
			break;
		case "inapp":
			type = Type.INAPP;
			break;
		default:
			type = Type.INVALID;
			break;
		}
	}

	private static int compareBySortIndex(IabSkuItem first, IabSkuItem second) {
		return Integer.compare(first.getSortIndex(), second.getSortIndex());
	}

	/**
	 * Returns null rather than propagating a JSONException from re-parsing this item's JSON.
	 */
	public IabSkuItem copy() {
		IabSkuItem ret;

		try {
			ret = new IabSkuItem(this);
		} catch (JSONException ex) {
			ret = null;
		}

		return ret;
	}
	
	public int getSortIndex() {
		return sortIndex;
	}

	public String getTitleWithoutSuffix() {
		return stripParenthetical(getTitle());
	}
	
	public Type getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public static IabSkuItem from(SkuDetails skuDetails, int sortIndex) {
		IabSkuItem ret;

		if (skuDetails != null) {
			try {
				ret = new IabSkuItem(skuDetails, sortIndex);
			} catch (JSONException e) {
				ret = null;
			}
		} else {
			ret = null;
		}

		return (ret);
	}

	/**
	 * Keeps everything before the first '(', so "Gold Pack (App)" becomes "Gold Pack " with the
	 * trailing space kept; a title without '(' or a null title is returned unchanged.
	 */
	private static String stripParenthetical(String value) {
		if (value == null) {
			value = null;
		} else {
			int pos = value.indexOf('(');
			if (pos >= 0)
				value = value.substring(0, pos);
		}

		return value;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public static class SortIndexComparator implements Comparator<IabSkuItem> {
		@Override
		public int compare(IabSkuItem first, IabSkuItem second) {
			return compareBySortIndex(first,
					second);
		}

	}
	
	public IabSkuItem(IabSkuItem other)
			throws JSONException {
		super(other.getOriginalJson());
		
		sortIndex = other.sortIndex;
		enabled = other.enabled;
		type = other.type;
	}
}
