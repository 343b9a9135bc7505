/*
 * Startup screen that gates entry to the login screen. It loads parameters first and, in hosted
 * mode, may ask for and register a pharmacy phone number. It then loads message overrides and an
 * image cache in parallel. Each completion sets its own flag, configLoaded or imageCacheLoaded,
 * and calls proceedWhenReady, so whichever finishes last moves on: to the disclaimer, or to login
 * once accepted is set. The dialog field holds whichever alert this class built last, and each new
 * alert dismisses the one before it.
 */
package com.zaltefen.cyberscript.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

public class CyberFinal extends base {
	/**
	 * True only between onResume and onPause; goToLogin reads it so no activity is started while
	 * this screen is in the background.
	 */
	boolean resumed;
	AlertDialog dialog;
	/**
	 * Monitor held around each flag update and the proceedWhenReady call that follows it, in the
	 * load and accept callbacks.
	 */
	String lock = new String("");
	Boolean logoutOnConnect = false;
	boolean imageCacheLoaded = false;
	boolean configLoaded = false;
	/**
	 * Set by accepting the disclaimer, by acknowledging the session-ended notice, by a
	 * notification launch, or when the disclaimer text is empty; proceedWhenReady reads it to
	 * choose login over the disclaimer.
	 */
	boolean accepted = false;
	/**
	 * Set by goToLogin when it is reached while paused, so onResume can start the login it
	 * skipped.
	 */
	boolean loginPending = false;

	TextView connectionLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runtime permission requests only apply from Android M upward.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			checkPermission();
		}

		isSessionsEnabled = false;
		isSessionExpired = true;

        // Setup the layout
        setupLayout();

		Intent launchIntent = getIntent();
		// A SessionEnded launch shows a notice whose OK or cancel both set accepted, so the
		// disclaimer is skipped for this run.
		boolean logout = launchIntent.getBooleanExtra("SessionEnded", false);
		isLaunchedFromNotification = launchIntent.getBooleanExtra("WithNotification", false);
		if (isLaunchedFromNotification) notificationExtras = getIntent().getExtras();

		if (logout) {
			showSessionEnded();
		} else if (isLaunchedFromNotification) {
            accepted = true;
			// Both load flags are still false here, so this call does nothing yet; because
			// accepted is now true, the later load completion goes straight to login.
			proceedWhenReady();
		}

        // Load the parameters
		params.LoadParameterObject(this, new LoadCallback() {
			@Override
			public void onLoadComplete(boolean success) {
				if (success && params.bIsValid) {
					// With minAppVersion "2.1" and an installed "2.0", this stops with the version
					// error before anything else loads.
					if (!isVersionSupported(params.minAppVersion)) {
						showFatalError(MsgOvr.getString(getApplicationContext(), R.string.minAppVersion_error));
						return;
					}

					// In hosted mode, a pharmacy number saved by an earlier successful
					// registration is reused; without a valid 10-digit saved number, the entry
					// form is shown instead.
					if (params.HostedApp.equals("1")) {
						SharedPreferences prefs = getPreferences(MODE_PRIVATE);
						String pharmPhNo = prefs.getString("SharedPharmacyNumber", "");
						if (Validator.validate10DigitPhoneNum(pharmPhNo))
							registerPharmacy(pharmPhNo);
						else
							showSharedLayout();
					} else {
						startLoading();
					}
				} else {
					showFatalError(MsgOvr.getString(getApplicationContext(), R.string.R10006));
				}
			}
		});
	}

	/**
	 * Swaps the progress views for the phone-entry form; registerPharmacy also calls it when a
	 * lookup fails.
	 */
	private void showSharedLayout() {
		connectionLabel.setVisibility(View.GONE);
		findViewById(R.id.cyberFinal_progressBar).setVisibility(View.GONE);
		findViewById(R.id.cyberfinal_sharedLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses showSharedLayout, then starts both parallel loads whose completions meet in
	 * proceedWhenReady.
	 */
	private void startLoading() {
		connectionLabel.setVisibility(View.VISIBLE);
		findViewById(R.id.cyberFinal_progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.cyberfinal_sharedLayout).setVisibility(View.GONE);

        // Load the message overrides
		MsgOvr.Load(this, new LoadCallback() {
			@Override
			public void onLoadComplete(boolean success) {
				if (!success) {
					showFatalError(MsgOvr.getString(getApplicationContext(), R.string.R10006));
				} else {
					synchronized (lock) {
						configLoaded = true;
                        proceedWhenReady();
					}
				}
			}
		});

        // Asynchronously load images
        new ImageCacheLoadTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// dismiss dialog if present
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;

		// Checked on every resume, so isGoogleServicesEnabled follows the current state; when
		// unavailable, both the error dialog and a notification are shown.
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resp != ConnectionResult.SUCCESS) {
			isGoogleServicesEnabled = false;
			GooglePlayServicesUtil.showErrorDialogFragment(resp, this, 0,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});

			GooglePlayServicesUtil.showErrorNotification(resp, this);
		} else {
			isGoogleServicesEnabled = true;
		}

		// Reshows the disclaimer after a pause if loading finished while the activity was not in
		// front and no dialog is up; a login held back by that pause starts now.
		if (imageCacheLoaded && configLoaded)
			if (dialog == null || !dialog.isShowing())
				if (!accepted)
					showDisclaimer();
				else if (loginPending)
					goToLogin();
	}

	private void setupLayout() {
		// Set layout
		this.setContentView(R.layout.main);

		// get the layout resources
		connectionLabel = (TextView) findViewById(R.id.cyberFinal_internetConnectionLabel);

		connectionLabel.setText(R.string.CheckingInternetConnection);

        // Setup footer
		Calendar calendar = Calendar.getInstance();
		TextView footer = (TextView)findViewById(R.id.WelcomeScreenFooter);
		// The [YEAR] placeholder in the footer text is replaced with the current calendar year.
		footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(calendar.get(Calendar.YEAR))));
	}

	/**
	 * startActivity is skipped while paused and left pending; onResume's disclaimer path is what
	 * resumes the flow.
	 */
	private void goToLogin() {
        // Make sure activity is still resumed before proceeding
		loginPending = !resumed;
		if (!resumed)
			return;

		// Launch the login activity
		Intent intent;

		// SSOType "8" sends the user to SSOLogin; every other value, including an empty string,
		// goes to Login.
		if (params.SSOType.equals("8"))
			intent = new Intent(this, SSOLogin.class);
		else
			intent = new Intent(this, Login.class);

		Log.d("goToLogin", "Starting Next activity");
		this.startActivity(intent);
	}

    /**
     * Does nothing until both loads are done; every load completion and every acceptance path
     * calls it, so the final step runs once both conditions hold.
     */
    private void proceedWhenReady() {
        if (imageCacheLoaded && configLoaded) {
            if (accepted)
                goToLogin();
            else
                showDisclaimer();
        }
    }

	private void showDisclaimer() {
		// Once a fatal error has set exiting, the disclaimer must not replace the Exit dialog.
		if (exiting || isFinishing())
            return;

        // Get the disclaimer message value
        String disclaimer = MsgOvr.getString(this, R.string.Disclaimer);
        // Empty disclaimer text counts as acceptance; both loads are done on every path that
        // reaches here, so the recursive call goes straight to goToLogin.
        if (disclaimer.isEmpty()) {
            accepted = true;
            proceedWhenReady();
            return;
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ConfirmListener l = new ConfirmListener();

		builder.setTitle("");
		// The COMPANY_NAME placeholder is replaced with the configured company name.
		builder.setMessage(disclaimer.replace("COMPANY_NAME", params.CompanyName));
		builder.setPositiveButton(android.R.string.ok, l);
		builder.setNegativeButton(android.R.string.cancel, l);

		if (this.dialog != null)
			this.dialog.dismiss();

		this.dialog = builder.create();
		this.dialog.show();

		// Backing out of the disclaimer finishes the activity, the same as pressing Cancel.
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * Has only an OK button, and cancelling also accepts, so this notice cannot exit the app the
	 * way the disclaimer can.
	 */
	private void showSessionEnded() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ConfirmListener l = new ConfirmListener();

		builder.setTitle("");
		builder.setMessage(MsgOvr.getString(this, R.string.SessionEnded));
		builder.setPositiveButton(android.R.string.ok, l);

		if (this.dialog != null)
			this.dialog.dismiss();

		this.dialog = builder.create();
		this.dialog.show();

		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				accepted = true;
                proceedWhenReady();
			}
		});
	}

	protected class ConfirmListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The Cancel button exits; any other button accepts.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
				finish();
			} else {
                synchronized (lock) {
                    accepted = true;
                    proceedWhenReady();
                }
			}
		}
	}



	/**
	 * Shows a single Exit button that finishes the activity; unlike showFatalError, it does not
	 * set exiting.
	 */
	private void showMessageAndExit(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ExitListener l = new ExitListener();

		builder.setTitle("");
		builder.setMessage(message);
		builder.setPositiveButton("Exit", l);

		if (this.dialog != null)
			this.dialog.dismiss();

		this.dialog = builder.create();
		this.dialog.show();
	}

	private void showFatalError(String message) {
		// The exiting flag makes a second fatal error a no-op, so only the first message is shown.
		if (exiting || isFinishing())
			return;
		exiting = true;

		showMessageAndExit(message);
	}

	protected class ExitListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	}

	/**
	 * Empty minimum means no limit. Versions compare part by part as integers, a missing part
	 * counting as 0, e.g. "1.10" is above "1.9" and "2.0" equals "2". Any failure, including a
	 * non-numeric part, rejects the version.
	 */
	private boolean isVersionSupported(String minVersion) {
		if (minVersion.equals(""))
			return true;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String[] have = pInfo.versionName.split("\\."), need = minVersion.split("\\.");
			for (int i = 0; i < Math.max(have.length, need.length); i++) {
				// Example: installed "1.2.3" against a minimum of "1.3" gives 1 equal to 1, then 2
				// below 3, so it returns false at the second part.
				int h = i < have.length ? Integer.parseInt(have[i]) : 0, n = i < need.length ? Integer.parseInt(need[i]) : 0;
				if (h != n)
					return h > n;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Errors while loading are printed and swallowed, so imageCacheLoaded is still set and startup
	 * goes on even without images.
	 */
	private class ImageCacheLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                imageMgr.loadImageCache(getApplicationContext(), false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, like the other completion callbacks that
            // touch these flags.
            synchronized (lock) {
                imageCacheLoaded = true;
                proceedWhenReady();
            }
        }
    }

	public void checkPermission() {
		// If any one of the three permissions is missing, all three are requested together.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_NUMBERS)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS},
				123);
		}
	}

	/**
	 * Checks the typed number before any lookup; an invalid number only shows a toast and leaves
	 * the form in place.
	 */
	public void sharedPhoneSubmitBtnHandler(View view) {
		EditText phone = (EditText) findViewById(R.id.cyberfinal_sharedPhoneField);
		String pharmacyPhNo = phone.getText().toString();
		if (!Validator.validate10DigitPhoneNum(pharmacyPhNo)) {
			Toast.makeText(this, MsgOvr.getString(this, R.string.R25001), Toast.LENGTH_LONG).show();
			return;
		}
		registerPharmacy(pharmacyPhNo);
	}

	private void registerPharmacy(final String pharmacyPhNo) {
		final Button submitButton = (Button) findViewById(R.id.cyberfinal_sharedPhoneSubmitBtn);
		// Disabled while the lookup is in flight to block repeat submits; it is re-enabled only on
		// failure.
		submitButton.setEnabled(false);
		final CsPharmacy pharmacy = new CsPharmacy();
		pharmacy.LoadPharmacyObject(this, pharmacyPhNo, new LoadCallback() {
			@Override
			public void onLoadComplete(boolean success) {
				// Results that arrive after the activity has stopped running are dropped.
				if (!isActivityRunning) return;
				if (!success) {
					showSharedLayout();
                    Toast.makeText(getApplicationContext(), MsgOvr.getString(getApplicationContext(), R.string.R25001), Toast.LENGTH_LONG).show();
					submitButton.setEnabled(true);
				} else {
					// Saving the number lets the next hosted launch skip the form through the
					// saved-number check in onCreate.
					SharedPreferences prefs = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("SharedPharmacyNumber", pharmacyPhNo);
					editor.commit();
					// The store number is set before parameters are reloaded, so the reload can
					// use it; only a successful reload starts the normal loading.
					params.independant_store_num = pharmacy.PharmNo;
					params.LoadParameterObject(getApplicationContext(), new LoadCallback() {
						@Override
						public void onLoadComplete(boolean success) {
							if (success) {
								startLoading();
							} else {
                                showMessageAndExit(MsgOvr.getString(getApplicationContext(), R.string.R10006));
							}
						}
					});
				}
			}
		});
	}
}
