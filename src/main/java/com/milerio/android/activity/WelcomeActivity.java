/*
 * Shows a paged tutorial of HTML pages followed by a last waiting page while an optional
 * background backup task runs, and leaves only when both the last page is shown and the backup is
 * finished. launchIfNewVersion starts it when the stored version code differs from the app's,
 * passing the caller's class name; tryFinish stores the current version code and starts that
 * class. The pager adapter keeps the page state (selectedPage, dot icons, title) and TaskRunner
 * callbacks keep backupFinished; both paths call tryFinish, so whichever completes second triggers
 * the exit.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.milerio.android.TApplication;
import com.milerio.android.activity.TaskRunner.Task;
import com.milerio.android.activity.TaskRunner.TaskListener;

import res.AppStrings;
import res.IdRes;
import res.IntegerIds;
import res.LayoutIds;

/**
 * Activity that displays a tutorial for the product.
 */
public class WelcomeActivity extends FragmentActivity implements TaskListener {

    /**
     * Intent extra holding the class name of the activity to start once the tutorial ends.
     */
    private static final String A_MAIN_ACTIVITY = "main-activity";
    /**
     * Used both as an intent extra and as a saved-state key.
     */
    private static final String K_BACKUP_FINISHED = "backup-finished";
    private static final String K_PAGE_INDEX = "page-index";

    /**
     * Class for tasks to execute while welcome screen is shown.
     */
    public static abstract class BackupTask implements Task {

        public Context context;

        public Context getContext() {
            return this.context;
        }

        public BackupTask withContext(Context ctx) {
            this.context = ctx;
            return this;
        }

        public abstract String getResultMessage();

    }

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter implements OnClickListener, OnPageChangeListener {

        /**
         * Turned into a file path by TApplication.getHtmlPath when page fragments are built.
         */
        public String baseUrl;
        public int pageCount;

        public ViewPager viewPager;
        public ViewGroup dotsContainer;

        /**
         * Stays -1 until the first onPageSelected call.
         */
        public int selectedPage = -1;

        public WelcomePagerAdapter(FragmentManager fm, ViewPager viewPager, ViewGroup dotsContainer) {
            super(fm);

            this.baseUrl = WelcomeActivity.this.getResources().getString(AppStrings.welcome_base_url);

            // One page more than configured: the extra last page is the WaitFragment. With
            // welcome_pages 3, pageCount is 4, pages 0 to 2 are HTML and page 3 is the wait page.
            this.pageCount = WelcomeActivity.this.getResources().getInteger(IntegerIds.welcome_pages) + 1;

            this.viewPager = viewPager;
            this.dotsContainer = dotsContainer;

            this.viewPager.setAdapter(this);
            this.viewPager.setOnPageChangeListener(this);

            // Allow user to jump to other pages
            int cnt = dotsContainer.getChildCount();
            // One clickable dot per HTML page; the rest are hidden. With pageCount 4 and five
            // dots, dots 0 to 2 stay and dots 3 and 4 are gone.
            for (int i = 0; i < cnt; i++) {
                if (i < this.pageCount - 1) {
                    dotsContainer.getChildAt(i).setOnClickListener(this);
                } else {
                    dotsContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

        @Override
        public void onClick(View v) {

            // A dot's index equals its page index; indexOfChild gives -1 for a view that is not in
            // the container, and that is ignored.
            int page = this.dotsContainer.indexOfChild(v);
            if (page >= 0) {
                this.viewPager.setCurrentItem(page);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Not interested in scroll events
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPx) {
            // Not interested in scroll events
        }

        /**
         * Swaps the drawables of the previous and new dots, so the one selected-looking image
         * moves to the new page; before any selection, dot 0 counts as the previous one.
         */
        @Override
        public void onPageSelected(int page) {

            // Swap selected icon
            ImageView swapIcon = (ImageView) this.dotsContainer
                    .getChildAt(this.selectedPage < 0 ? 0 : this.selectedPage);
            Drawable firstDrawable = swapIcon.getDrawable();

            ImageView selectIcon = (ImageView) this.dotsContainer.getChildAt(page);
            Drawable secondDrawable = selectIcon.getDrawable();

            swapIcon.setImageDrawable(secondDrawable);
            selectIcon.setImageDrawable(firstDrawable);
            this.selectedPage = page;

            // Change page title
            int count = this.pageCount - page;
            switch (count) {

                case 2:
                    WelcomeActivity.this.pageTitleView.setText(AppStrings.welcome_title_last_page);
                    break;

                case 1:
                    WelcomeActivity.this.pageTitleView.setText("");
                    WelcomeActivity.this.tryFinish();
                    break;

                default:
                    WelcomeActivity.this.pageTitleView.setText(AppStrings.welcome_title_page);
                    break;

            }

        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            // The last position is the wait page; the others map to numbered files, so position 0
            // loads welcome_01.html.
            if (position == this.pageCount - 1) {
                fragment = new WaitFragment();

            } else {
                String pagePath = TApplication.getHtmlPath(baseUrl) + "welcome_0" + (position + 1) + ".html";

                TApplication.logVerbose("Create fragment for page #" + position + " => " + pagePath);

                fragment = PageFragment.createForUrl(pagePath);
            }

            return fragment;
        }

        /**
         * @return true if the current page is the last
         */
        public boolean isLastPage() {
            // True only while the wait page is selected.
            return this.selectedPage == this.pageCount - 1;
        }

        /**
         * Scroll to the given page
         */
        public void scrollToPage(int page) {
            this.viewPager.setCurrentItem(page);
        }

    }

    public static class PageFragment extends Fragment {

        /**
         * Returns a new instance of this fragment for the given URL.
         */
        public static PageFragment createForUrl(String url) {
            Bundle args = new Bundle();
            args.putString("url", url);
            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            String url = null;
            // Without arguments the WebView is given a null URL.
            if (this.getArguments() == null) {
                url = null;
            } else {
                url = this.getArguments().getString("url");
            }

            WebView view = new WebView(super.getActivity());
            view.loadUrl(url);

            TApplication.logVerbose("Create page " + url);
            return view;
        }

    }

    public static class WaitFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(LayoutIds.welcome_wait, container, false);

            WelcomeActivity activity = (WelcomeActivity) this.getActivity();
            // The wait content is hidden when the backup is already done on arrival.
            if (activity != null && activity.backupFinished) {
                v.setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }

    public TextView pageTitleView;

    /** Adapter of the view pager showing the welcome pages */
    public WelcomePagerAdapter pager;

    public boolean backupFinished;

    /**
     * Leaves only when the wait page is shown and the backup is finished; it is called from
     * onPageSelected and onError, so whichever happens second proceeds. Storing the version code
     * makes launchIfNewVersion skip the tutorial until the version changes, and a failure to start
     * the main activity is only logged.
     */
    public final void tryFinish() {

        if (!pager.isLastPage() || !backupFinished) {
            return;
        }

        // Remember that we were here already
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Application app = super.getApplication();
        int versionCode = ((TApplication) app).getVersionCode();
        prefs.edit().putInt("LAST_VERSION_CODE", versionCode).apply();

        // Start main activity
        String mainName = null;

        if (super.getIntent() != null) {
            mainName = super.getIntent().getStringExtra(A_MAIN_ACTIVITY);
        }

        if (mainName != null) {
            try {

                Intent mainActivity = new Intent(this, Class.forName(mainName));
                super.startActivity(mainActivity);

            } catch (Throwable t) {
                TApplication.logException("Error while launching main activity " + mainName, t);
            }
        }

        // Finishes even when no main activity was named or it could not be started.
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(LayoutIds.welcome);

        ViewPager viewPager = (ViewPager) findViewById(IdRes.welcome_pager);
        ViewGroup dotsContainer = (ViewGroup) findViewById(IdRes.welcome_dots);
        this.pageTitleView = (TextView) this.findViewById(IdRes.welcome_title);

        this.pager = new WelcomePagerAdapter(this.getSupportFragmentManager(), viewPager, dotsContainer);

        Intent intent = super.getIntent();
        if (intent != null) {
            // Either branch below overwrites this value: with the saved one on recreation,
            // otherwise with false.
            this.backupFinished = intent.getBooleanExtra(K_BACKUP_FINISHED, false);
        }

        if (savedInstanceState != null) {
            this.pager.scrollToPage(savedInstanceState.getInt(K_PAGE_INDEX, 0));
            this.backupFinished = savedInstanceState.getBoolean(K_BACKUP_FINISHED, false);
        } else {
            // A fresh start begins at page 0 with the backup pending; onResume decides whether a
            // task actually runs.
            this.pager.scrollToPage(0);
            this.backupFinished = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps one page back; on the first page, or with nothing selected yet, default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            int selectedPage = this.pager.selectedPage;
            if (selectedPage > 0) {
                // Go back one page
                this.pager.scrollToPage(selectedPage - 1);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onError(int requestCode, Task task, Throwable exception) {

        // Request code 100 is the backup task; this callback marks it finished whatever the
        // exception, then shows its message and tries to leave.
        if (requestCode == 100) {
            backupFinished = true;

            String message = ((BackupTask) task).getResultMessage();
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                TApplication.logVerbose("Backup thread finished");
            }

            this.tryFinish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is detached while paused and attached again in onResume.
        TaskRunner.getInstance().clearListener();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.pager.scrollToPage(savedInstanceState.getInt(K_PAGE_INDEX, 0));
        this.backupFinished = savedInstanceState.getBoolean(K_BACKUP_FINISHED, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handle asynchronous tasks
        TaskRunner.getInstance().setListener(this);

        // While the backup is not finished, each resume hands the application's task to TaskRunner
        // under request code 100; with no task there is nothing to wait for.
        if (!this.backupFinished) {
            Application app = super.getApplication();
            BackupTask backup = ((TApplication) app).getWelcomeScreen();

            // Start background task if we have one
            if (backup != null) {
                backup.withContext(this);
                TaskRunner.getInstance().executeTask(100, backup);
            } else {
                this.backupFinished = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 when no page has been selected yet.
        outState.putInt(K_PAGE_INDEX, this.pager.selectedPage);
        outState.putBoolean(K_BACKUP_FINISHED, this.backupFinished);
    }

    @Override
    public void onSuccess(int requestCode, Task task) {
        if (requestCode == 100) {
            // Only onError marks the backup finished; this callback keeps it pending.
            backupFinished = false;
            TApplication.logVerbose("Backup thread started");
        }
    }

    @Override
    public void onStarted(int requestCode, Task task) {
        if (requestCode == 100) {
            backupFinished = false;
            TApplication.logVerbose("Backup thread running");
        }
    }

    /**
     * Compares the stored version code, 0 when none is stored, with the app's current one. On a
     * difference it starts this activity with the caller's class name and finishes the caller;
     * true tells the caller it has been finished.
     */
    public static boolean launchIfNewVersion(Activity activity) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int lastVersion = prefs.getInt("LAST_VERSION_CODE", 0);
        int currentVersion = ((TApplication) activity.getApplication()).getVersionCode();

        if (currentVersion == lastVersion) {
            // Ignore same version!
            return false;
        }

        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.putExtra(A_MAIN_ACTIVITY, activity.getClass().getName());
        activity.startActivity(intent);
        activity.finish();

        return true;
    }

}
