/*
 * Builds a swipeable setup wizard in which the subclass supplies the page count and creates each
 * page, and the pages go to a pager adapter. One dot per page marks the current page:
 * onPageSelected recolors the dots and tells the adapter which page is shown. onCreate calls it
 * once so the first or restored page is marked without a swipe. The pager position is saved in the
 * instance bundle and restored on recreation.
 */
package com.milerio.android.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.milerio.android.TApplication;

import res.DrawableRes;
import res.IdRes;
import res.LayoutIds;

import app.ui.ItemPagerAdapter;
import wizard.WizardPage;

public abstract class AbstractSetupWizardHTML extends FragmentActivity implements ViewPager.OnPageChangeListener {
	
	public ViewPager pager;
	public ItemPagerAdapter pagerAdapter;
	/**
	 * One dot per page, where index i belongs to page i.
	 */
	public ImageView[] dots;
	
	/** @return  The drawable resource-id of the background icon */
	public abstract int getBackgroundResId();
	
	/**
	 * Public fields, so a subclass can change the dot drawables before a page is selected.
	 */
	public int inactiveDotRes = DrawableRes.wizard_dot_inactive;

	public int activeDotRes = DrawableRes.wizard_dot_active;
	
	/** @return  The number of pages */
	public abstract int getPageCount();
	
	/** Build and return a new page.
	 * @param pageIndex The index of the page
	 * @return  A created page instance
	 */
	public abstract WizardPage createPage (int pageIndex);
	
	
	/**
	 * View.setBackground exists from API 16 (Jelly Bean), which is why the method carries this
	 * annotation.
	 */
	@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
	public void setBackgroundIcon (ImageView logoView) {
		logoView.setBackground(getResources().getDrawable(getBackgroundResId(), null));
	}

	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.setup_wizard_html);
		
		setBackgroundIcon((ImageView)super.findViewById(IdRes.wizard_logo));
		
		// title
		TApplication app = (TApplication)super.getApplication();
		TextView titleView = (TextView) super.findViewById(IdRes.wizard_title);
		titleView.setText(app.getDefaultAppName());
		
		int pageCount = getPageCount();
		WizardPage[] pages = new WizardPage[pageCount];
		// All pages are created up front, in index order, before the adapter exists.
		for (int i=0; i < pageCount; i++) {
			pages[i] = createPage(i);
		}
		
		// --- view-pager ---
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager(), pages);
		pager = (ViewPager) super.findViewById(IdRes.wizard_pager);
		pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // --- page navigation dots ---
        LinearLayout dotsLayout = (LinearLayout) super.findViewById(IdRes.wizard_dots_layout);
        // Every dot starts inactive, and the selection pass below marks the current one.
        dots = new ImageView[pageCount];
        for(int i = 0; i < pageCount; i++){
            ImageView img = new ImageView(this);
            img.setImageResource(DrawableRes.wizard_dot_inactive);
            dotsLayout.addView(img);
            dots[i] = img;
        }
        if(savedInstanceState != null){
            // The saved position defaults to 0 when the key is absent.
            pager.setCurrentItem(savedInstanceState.getInt("viewPagerPosition", 0));
        }
        
        // Setting the item programmatically does not invoke this listener here, so the selection
        // pass is run by hand.
        onPageSelected(pager.getCurrentItem());
	}
	
	@Override
	public void onPageScrollStateChanged (int state) {
	}

	@Override
	public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected (int position) {
		
		// With 4 pages and position 2, dot 2 gets activeDotRes and dots 0, 1 and 3 get
		// inactiveDotRes.
		for (int i=0; i < dots.length; i++) {
			if (i == position) {
				dots[i].setImageResource(activeDotRes);
			} else {
				dots[i].setImageResource(inactiveDotRes);
			}
		}
		pagerAdapter.onPageSelected(position);
	}

	@Override
    public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("viewPagerPosition", pager.getCurrentItem());
	}
}
