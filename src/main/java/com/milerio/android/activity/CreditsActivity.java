package com.milerio.android.activity;

import android.view.View;

/**
 * Specialization of the {@link AboutActivity} that does not display button to view the credits.
 */
public class CreditsActivity extends AboutActivity {

    public CreditsActivity() {
        // Loads credits.html instead of the default page of AboutActivity.
        super("credits.html");
    }

    @Override
    public void onLoaded() {
        // The credits button is hidden because this activity already shows the credits.
        getCreditsButton().setVisibility(View.GONE);
    }
}
