package com.milerio.android.google.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.auth.AccountCallbacks;
import app.auth.GoogleAccountHelper;

/**
 * Screen that works with a Google account: the account is chosen with the account picker, and
 * an access token for the screen's scope is requested for it.
 */
public abstract class AbstractAuthActivity extends Activity implements AccountCallbacks
{
	/** Chooses an account when none is set, otherwise asks for its token */
	public void startAuthentication()
	{
		if (TextUtils.isEmpty(getAccountName()))
			GoogleAccountHelper.chooseAccount(this);
		else
			GoogleAccountHelper.startTokenTask(this);
	}

	/** Lets the user choose the account again; the picked one replaces it */
	public void disconnectAccount()
	{
		GoogleAccountHelper.chooseAccount(this);
	}

	/** Receives the result of the authentication, which subclasses use */
	@Override
	public void showMessage(String message)
	{
	}

	@Override
	public void showError(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GoogleAccountHelper.onActivityResult(this, requestCode, resultCode, data);
	}
}
