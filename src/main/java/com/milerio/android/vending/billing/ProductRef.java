/*
 * Tags a product as either store SKU details or a MOAS license status, with the other field left
 * null, and orders such products. The comparator sorts by enum order first, so SKU products come
 * before MOAS ones. Two SKU products are ordered by SkuDetails2.OrderComparator, and two MOAS
 * products compare equal.
 */
package com.milerio.android.vending.billing;

import java.util.Comparator;

public class ProductRef
{
	public enum ProductType
	{
		/**
		 * Declaration order is the sort order used by ProductRefComparator.
		 */
		INVALID, SKU, MOAS
	}

	public final ProductType type;

	public final SkuDetails2 skuDetails;
	public final LicenseStatus moasLicense;

	public ProductType getType()
	{
		return this.type;
	}

	public SkuDetails2 getSkuDetails()
	{
		return this.skuDetails;
	}

	public LicenseStatus getMoasLicense()
	{
		return this.moasLicense;
	}

	public ProductRef(LicenseStatus moasLicense)
	{
		this.type = ProductType.MOAS;
		this.skuDetails = null;
		this.moasLicense = moasLicense;
	}

	public ProductRef(SkuDetails2 skuDetails)
	{
		this.type = ProductType.SKU;
		this.skuDetails = skuDetails;
		this.moasLicense = null;
	}

	public static class ProductRefComparator implements Comparator<ProductRef>
	{

		@Override
		public int compare(ProductRef o1, ProductRef o2)
		{
			int result;

			// Different types: for example, SKU (ordinal 1) against MOAS (ordinal 2) gives -1.
			if (o1.getType() != o2.getType())
			{
				result = o1.getType()
						.ordinal() < o2.getType()
								.ordinal() ? -1
										: 1;
			}
			else
				switch (o1.getType())
				{
					case MOAS:
					{
						result = 0;
						break;
					}
					case SKU:
					{
						result = new SkuDetails2.OrderComparator().compare(o1.getSkuDetails(), o2.getSkuDetails());
						break;
					}
					default:
					{
						result = 0;
					}
				}

			return result;
		}

	}
}
