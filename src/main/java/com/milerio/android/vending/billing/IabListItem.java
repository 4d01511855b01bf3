package com.milerio.android.vending.billing;

import java.util.Comparator;

/**
 * An entity to wrap every item in the GUI list: this allows to distinguish
 * amongst the different entity types available.
 */
public class IabListItem {

	/**
	 * The item type a list item is mainly defined from
	 */
	public enum Type {
		INVALID, SKU, MOAS
	}

	public IabListItem(IabSkuItem sku) {
		type = Type.SKU;
		this.sku = sku;
		moas = null;
	}

	public IabSkuItem getSku() {
		return sku;
	}

	public Type getType() {
		return type;
	}

	public IabMoasItem getMoas() {
		return moas;
	}

	public IabListItem(IabMoasItem moas) {
		type = Type.MOAS;
		sku = null;
		this.moas = moas;
	}

	/**
	 * Provides an implementation to compare two {@link IabListItem}s.
	 * <ul>
	 * <li>If the two {@link IabListItem}s have not the same {@link Type}, the
	 * method checks whether the former has an enumeration constant less than the
	 * latter.</li>
	 * <li>If the two {@link IabListItem}s have the same {@link Type}, then the
	 * comparison is based on the {@link Type}:</li>
	 * <ul>
	 * <li>For {@link Type#SKU}, the natural comparator of {@link IabSkuItem} is
	 * used.</li>
	 * <li>For {@link Type#MOAS}, they are considered equal.</li>
	 * </ul>
	 * </ul>
	 */
	public static class ItemComparator implements Comparator<IabListItem> {

		@Override
		public int compare(IabListItem lhs, IabListItem rhs) {
			int result_a;

			Type ltype_a = lhs.getType();
			Type rtype_a = rhs.getType();
			if (ltype_a == rtype_a) {
				switch (lhs.getType()) {
					case SKU:
						result_a = new IabSkuItem.SortIndexComparator().compare(lhs.getSku(), rhs.sku);
						break;
					case MOAS:
						result_a = 0;
						break;
					case INVALID:
					default:
						result_a = 0;
						break;
				}
			} else {
				result_a = lhs.getType().ordinal() < rhs.getType().ordinal() ? -1 : 1;
			}

			return result_a;
		}

	}

	private IabSkuItem sku;

	private Type type;

	private IabMoasItem moas;

}
