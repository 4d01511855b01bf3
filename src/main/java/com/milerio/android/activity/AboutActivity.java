package com.milerio.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.milerio.android.TApplication;
import com.milerio.android.activity.utils.AbstractHtmlView;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;
import res.ResourceIds;

/** Default about-activity that shows the static about.html resource-file and fills in the
 * version and copyright texts.
 *
 * The content template-placeholders:
 * <ul>
 * <li><code>%%VERSION_TEXT%%</code> Contains the formatted version string
 * <li><code>%%COPYRIGHT_TEXT%%</code> Application copyright
 * </ul>
 */
public class AboutActivity extends AbstractHtmlView {
	/**
	 * Both buttons are public fields so subclasses can reach them after initViews has run.
	 */
	public Button closeButton;
	public Button creditsButton;
	
	/**
	 * The default page is the about.html resource; the second constructor lets a subclass show a
	 * different page.
	 */
	public AboutActivity () {
		this("about.html");
	}
	
	public AboutActivity (String htmlContentPage) {
		super (LayoutIds.about_activity, IdRes.about_html_view, htmlContentPage, null);
	}

	@Override
    public String processHtml (String content) {
		TApplication app = (TApplication)getApplication();
		// A missing page shows a fixed notice instead of failing. Otherwise both placeholders are
		// replaced, with the version name formatted into the version text.
		return content == null ? "-- No Page Found --" : content
				.replace("%%VERSION_TEXT%%", getString(AppStrings.about_version_text, app.loadVersionName()))
				.replace("%%COPYRIGHT_TEXT%%", getString(AppStrings.about_copyright_text));
	}

	@Override
    public void initViews () {
		closeButton = findButton(IdRes.about_close_button);
		creditsButton = findButton(IdRes.about_credits_button);
		// When the show_credits resource is false the button is removed from the layout, so
		// onClick never receives it.
		if (!getResources().getBoolean(ResourceIds.show_credits)) {
			creditsButton.setVisibility(View.GONE);
		}
	}

    /** @return The credits-button, needed to customize */
    public Button getCreditsButton() {
		return creditsButton;
	}
	
	@Override
    public void onClick (View clickedView) {
		if (clickedView == closeButton) {
			finish();
		} else if (clickedView == creditsButton) {
			super.startActivity(new Intent(this, CreditsActivity.class));
		}
	}
}
