/*
 * Shows a web page of news with two consent check boxes and enables the continue button only while
 * both are checked. ConsentPrefs tells whether each consent was accepted before; such a box starts
 * checked and disabled. Both check box listeners recompute the button state, and confirming stores
 * the accepted versions through ConsentPrefs and closes. The two link buttons open URLs in another
 * app.
 */
package com.milerio.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.compat.ConsentPrefs;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;

/**
 * Activity showing what's new; the user can only continue once both check
 * boxes are checked.
 */
public class WhatsNewActivity extends AppCompatActivity {

    public CheckBox agreeCheckBox;
    public CheckBox optInCheckBox;
    public Button   confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.whats_new);

        WebView webView = findViewById(IdRes.whats_new_web);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(getString(AppStrings.whats_new_url));

        confirmButton = findViewById(IdRes.whats_new_continue);
        agreeCheckBox  = findViewById(IdRes.whats_new_agree);
        optInCheckBox  = findViewById(IdRes.whats_new_opt_in);

        // A box that is already accepted is checked and locked.
        boolean tosDone = ConsentPrefs.isTosAccepted(this);
        // A box that was accepted before cannot be unchecked, since it is also disabled.
        agreeCheckBox.setChecked(tosDone);
        agreeCheckBox.setEnabled(!tosDone);
        agreeCheckBox.setOnCheckedChangeListener(this::onAgreeChanged);

        boolean privDone = ConsentPrefs.isPrivacyPolicyAccepted(this);
        optInCheckBox.setChecked(privDone);
        optInCheckBox.setEnabled(!privDone);
        optInCheckBox.setOnCheckedChangeListener(this::onOptInChanged);

        findViewById(IdRes.whats_new_link_first).setOnClickListener(this::openFirstLink);
        findViewById(IdRes.whats_new_link_second).setOnClickListener(this::openSecondLink);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        // Needed for the initial state: setChecked ran before the listeners were attached, so no
        // callback reported it.
        updateConfirmEnabled();
    }

    // ------------------------------------------------------------------ //
    // Checkbox listeners                                                   //
    // ------------------------------------------------------------------ //

    private void onAgreeChanged(CompoundButton button, boolean isChecked) {
        updateConfirmEnabled();
    }

    private void onOptInChanged(CompoundButton button, boolean isChecked) {
        updateConfirmEnabled();
    }

    // ------------------------------------------------------------------ //
    // Click handlers                                                       //
    // ------------------------------------------------------------------ //

    private void openFirstLink(View view) {
        try {
            // When no app can show the link, the exception is swallowed and the click does
            // nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppStrings.whats_new_first_url))));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void openSecondLink(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppStrings.whats_new_second_url))));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void onConfirmClicked(View view) {
        // Reachable only while the button is enabled, that is while both boxes are checked.
        ConsentPrefs.storeAcceptedVersions(this);
        finish();
    }

    // ------------------------------------------------------------------ //
    // Internal                                                             //
    // ------------------------------------------------------------------ //

    public final void updateConfirmEnabled() {
        boolean tosChecked  = agreeCheckBox.isChecked();
        boolean privChecked = optInCheckBox.isChecked();
        // For example one accepted box and one unchecked box leaves the button disabled.
        confirmButton.setEnabled(tosChecked && privChecked);
    }

}
