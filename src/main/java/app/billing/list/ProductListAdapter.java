/*
 * Renders billing list rows, each either a store product (SKU) or an owned license (MOAS). getView
 * reuses or inflates a row, caches its child views in a ViewHolder stored as the view tag, and
 * then bindItem dispatches on the row type to bindSku or bindPurchase. Those two methods fill in
 * text, icon, colours and visibility. A selected SKU or a valid license gets the highlight icon,
 * the selected background and selected text colours, and the row is disabled; any other row is
 * reset to the defaults. This reset matters because a recycled view keeps whatever the previous
 * row set. describeStatus and isExpiring derive the license status text and decide whether the
 * info link shows.
 */
package app.billing.list;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerio.android.vending.billing.LicenseUtils;
import com.milerio.android.vending.billing.LicenseStatus;
import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.SkuDetails2;

import res.AppStrings;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutIds;
import res.ResourceIds;

public class ProductListAdapter extends ArrayAdapter<ProductRef>
	{
	// ==============================================================================================
	// PROPERTIES
	// ==============================================================================================

	public static class ViewHolder
		{
		/**
		 * Child views are looked up once per inflated row and kept as the row's tag, so the bind
		 * methods cast getTag instead of searching the hierarchy again.
		 */
		public TextView		title;
		public TextView		subtitle;
		public ImageView	icon;
		public TextView		price;
		public TextView		type;
		public TextView		status;
		public TextView		description;
		}

	// ==============================================================================================
	// METHODS
	// ==============================================================================================

	public ProductListAdapter(Context context)
		{
		// getView below does its own inflation and binding, so ArrayAdapter's default view
		// creation for this layout is not used.
		super(context, LayoutIds.product_row);
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		// A non-null convertView is reused as is; the bind methods depend on the holder tag that
		// only inflateRow sets.
		convertView = inflateRow(convertView, parent);

		ProductRef pr = getItem(position);
		// A null item is returned unbound, with whatever content the reused view already had.
		if (pr != null)
			{
			bindItem(convertView, pr);
			}
		return convertView;
		}

	public final View inflateRow(View convertView, ViewGroup parent)
		{
		if (convertView == null)
			{
			// get fresh inflater
			LayoutInflater inflater = LayoutInflater.from(getContext());

			// inflate row
			convertView = inflater.inflate(LayoutIds.product_row, parent, false);
			// setPadding takes pixels, so this is 10 px on each side regardless of screen density.
			convertView.setPadding(10, 10, 10, 10);

			// update view holder references
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(IdRes.title);
			holder.subtitle = (TextView) convertView.findViewById(IdRes.subtitle);
			holder.price = (TextView) convertView.findViewById(IdRes.price);
			holder.icon = (ImageView) convertView.findViewById(IdRes.icon);
			holder.type = (TextView) convertView.findViewById(IdRes.type);
			holder.status = (TextView) convertView.findViewById(IdRes.status);
			holder.description = (TextView) convertView.findViewById(IdRes.description);

			// update description link properties
			holder.description.setMovementMethod(LinkMovementMethod.getInstance());

			convertView.setTag(holder);
			}
		return convertView;
		}

	public final void bindItem(View rowView, ProductRef row)
		{
		// Other row types, and rows whose SKU details or license are null, leave the view unbound.
		switch (row.getType())
			{
			case SKU:
				SkuDetails2 skuDetails = row.getSkuDetails();
				if (skuDetails != null)
					{
					bindSku(rowView, skuDetails);
					}
				break;

			case MOAS:
				LicenseStatus license = row.getMoasLicense();
				if (license != null)
					{
					bindPurchase(rowView, license);
					}
				break;

			default:
				break;
			}
		}

	public final void bindSku(View itemView, SkuDetails2 skuDetails)
		{
		// get view holder
		ViewHolder holder = (ViewHolder) itemView.getTag();

		// bind SKU title, subtitle and price
		holder.title.setText(skuDetails.getTitle());
		holder.subtitle.setText(skuDetails.getDescription());
		holder.price.setText(skuDetails.getPrice());

		Context context = getContext();

		// Empty defaults mean an unknown SKU type clears the type and status text left by a
		// previous row.
		String type = "";
		String availability = "";

		switch (skuDetails.getSkuType())
			{
			case INAPP:
				type = context.getString(AppStrings.inapp_type);
				availability = context.getString(AppStrings.inapp_availability).toUpperCase();
				break;

			case SUBSCRIPTION:
				type = context.getString(AppStrings.subscription_type);
				availability = context.getString(AppStrings.subscription_availability).toUpperCase();
				break;

			default:
				break;
			}

		holder.type.setText(type);

		// bind availability status
		holder.status.setText(availability);

		// SKU rows always hide the description, which bindPurchase may have made visible on a
		// recycled view.
		holder.description.setVisibility(View.GONE);

		boolean isSelected = skuDetails.isSelected();
		if (isSelected)
			{
			holder.icon.setImageResource(DrawableRes.selected_icon);
			holder.icon.setColorFilter(context.getResources().getColor(ColorRes.highlight));
			holder.icon.setVisibility(View.VISIBLE);
			itemView.setBackgroundResource(ColorRes.selected_background);
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setTextColor(context.getResources().getColor(ColorRes.highlight));
			setTextColors(holder, context.getResources().getColor(ColorRes.selected_text));
			}
		else
			{
			holder.icon.setVisibility(View.GONE);
			itemView.setBackgroundResource(ColorRes.default_background);
			setTextColors(holder, context.getResources().getColor(ColorRes.default_text));
			holder.status.setVisibility(View.GONE);
			}

		// A selected SKU row is disabled, so it cannot be picked again while highlighted.
		itemView.setEnabled(!isSelected);
		}

	public final void bindPurchase(View itemView, LicenseStatus moasLicense)
		{
		// get view holder
		Context context = getContext();
		ViewHolder holder = (ViewHolder) itemView.getTag();

		holder.title.setText(context.getString(AppStrings.moas_title));
		holder.subtitle.setText(context.getString(AppStrings.moas_subtitle));

		// Licenses have no price; clearing it removes a price left on a recycled view.
		holder.price.setText("");

		holder.type.setText(LicenseUtils.sourceLabel(context, moasLicense.getResponseType()));

		// compute status message
		String status = describeStatus(context, moasLicense);

		holder.status.setText(status);

		// show link with more information
		holder.description.setText(Html.fromHtml((String) context.getText(AppStrings.moas_more_info)));

		// True only for NearlyExpired and Expired, so the more-info link shows only when the
		// license is near or past its end.
		boolean showDescription = isExpiring(moasLicense.getValidationState());
		holder.description.setVisibility(showDescription ? View.VISIBLE : View.GONE);

		// get proper text color depending on status of the license
		int statusColor = LicenseUtils.colorFor(context, moasLicense.getValidationState());

		holder.description.setTextColor(statusColor);
		holder.description.setLinkTextColor(statusColor);

		// Unlike SKU rows, the status stays visible in both branches and always uses the
		// validation colour.
		boolean isActive = moasLicense.isValid();
		if (isActive)
			{
			holder.icon.setImageResource(DrawableRes.selected_icon);
			holder.icon.setColorFilter(context.getResources().getColor(ColorRes.highlight));
			holder.icon.setVisibility(View.VISIBLE);
			itemView.setBackgroundResource(ColorRes.selected_background);
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setTextColor(statusColor);
			setTextColors(holder, context.getResources().getColor(ColorRes.selected_text));
			}
		else
			{
			holder.icon.setVisibility(View.GONE);
			itemView.setBackgroundResource(ColorRes.default_background);
			holder.status.setTextColor(statusColor);
			setTextColors(holder, context.getResources().getColor(ColorRes.default_text));
			holder.status.setVisibility(View.VISIBLE);
			}

		// A valid license row is disabled, mirroring the selected SKU case.
		itemView.setEnabled(!isActive);
		}

	public final void setTextColors(ViewHolder holder, int color)
		{
		// Status and description are left out because each caller colours them separately.
		holder.title.setTextColor(color);
		holder.subtitle.setTextColor(color);
		holder.type.setTextColor(color);
		holder.price.setTextColor(color);
		}

	/**
	 * Calculates the status message of the license.
	 * 
	 * @param context
	 *            Reference to the android context.
	 * @param license
	 *            MOAS license.
	 * @return Status message to be shown.
	 */
	public static String describeStatus(final Context context, final LicenseStatus license)
		{
		Resources resources = context.getResources();

		// The boolean resource chooses between subscription and non-subscription wording for the
		// same validation state and end date.
		boolean isSubscription = resources.getBoolean(ResourceIds.is_subscription);

		return LicenseUtils.statusMessage(context, license.getValidationState(), license.getValidUntil(),
				isSubscription);
		}

	/**
	 * Helper method which verifies whether the status should trigger more info in the description.
	 * 
	 * @param status
	 *            The status.
	 * @return true if status is in expiring state.
	 */
	public final boolean isExpiring(final LicenseUtils.LicenseStatus status)
		{
		switch (status)
			{
			case NearlyExpired:
			case Expired:
				return true;

			default:
				return false;
			}
		}
	}
