/*
 * Base activity for the app's screens, sharing one Model instance fetched in onCreate and telling
 * it when the activity starts and stops. It tracks lifecycle flags and offers helpers that
 * subclasses call: alert dialogs, a Play services error prompt, an update prompt that can block
 * the app, screen-size conversions, soft keyboard control and action-bar setup. The action-bar
 * helpers look up views by id in the subclass's content view and do nothing when a view is absent.
 * Dialog helpers check that the activity is not finishing or destroyed before showing anything.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

public abstract class ParentActivity extends FragmentActivity {

	/**
	 * Set in onCreate from Model.getInstance(this); null before onCreate runs.
	 */
	public Model model;
	/**
	 * Set in onDestroy; isDestroyedCompat does not read this field but the framework's
	 * isDestroyed().
	 */
	protected boolean isDestroyed = false;
	private boolean isShowingVersionAlert = false;
	/**
	 * True from onStart until onStop, read through isStarted().
	 */
	protected boolean isStarted = false;
	/**
	 * Request code handed to the Play services error dialog so its result can be recognized.
	 */
	protected final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.model = Model.getInstance(this);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopActivity in onStop, so the model is given this activity on every start
		// and released on every stop.
		this.model.startActivity(this);
		isStarted = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.model.stopActivity();
		isStarted = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Set before super so the flag is already true while the framework tears the activity
		// down.
		isDestroyed = true;
		super.onDestroy();
	}
	
	// *** APPLICATION COMMUNE / ISSUE DE L'ACTIVITE ***
	
	// *** ALERTE
	
	public void dialogAlert(String titre, String texte, OnClickListener ocl) {
		// Showing a dialog on a finishing or destroyed activity's window fails, so the call is
		// skipped.
		if(isFinishing() || isDestroyedCompat()) return;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(titre);
        adb.setMessage(texte);
        adb.setCancelable(true);
        // With a null listener the OK button only dismisses the dialog.
        adb.setPositiveButton(R.string.ok, ocl);
        adb.create().show();
	}

	public void dialogAlert(String titre, String texte) {
		dialogAlert(titre, texte, null);
	}

	public void dialogAlert(int titre, int texte, OnClickListener ocl) {
		dialogAlert(getString(titre), getString(texte), ocl);
	}

	public void dialogAlert(int titre, int texte) {
		dialogAlert(titre, texte, null);
	}

	/**
	 * code is the Play services status passed unchanged to getErrorDialog when the user taps
	 * install.
	 */
	public void dialogAlertPush(int code) {
		if(isFinishing() || isDestroyedCompat()) return;
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.information);
		adb.setMessage(R.string.error_push);
		adb.setCancelable(true);
		adb.setPositiveButton(R.string.installer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoogleApiAvailability api = GoogleApiAvailability.getInstance();
				api.getErrorDialog(ParentActivity.this, code, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
		});
		// An empty listener; the cancel button only closes the dialog.
		adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		adb.create().show();
	}
	
	// *** ALERTE VERSION

	public void dialogAlertVersion(boolean force) {
		if(isFinishing() || isDestroyedCompat()) return;
		// Keeps a second update alert from stacking on the first; reset by the buttons or by
		// cancelling.
		if(isShowingVersionAlert) return;
		isShowingVersionAlert = true;
		// In forced mode the content is replaced with a plain black view so the screen behind the
		// dialog cannot be used.
		if(force) {
			View v = new View(this);
			v.setBackgroundColor(Color.BLACK);
			setContentView(v);
		}
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(force ? R.string.version_alert_title_force : R.string.version_alert_title);
        adb.setMessage(force ? R.string.version_alert_message_force : R.string.version_alert_message);
        // Forced mode has no back-cancel and no later button, so only the update button remains.
        adb.setCancelable((force) ? false : true);
        adb.setPositiveButton(R.string.version_alert_update, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowingVersionAlert = false;
				// Tries the market: scheme first; if nothing handles it, falls back to the web
				// store URL. finishAffinity closes this task's activities only when one of the two
				// starts.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + model.getPackageName()));
				if(startActivitySafely(intent)) {
					ActivityCompat.finishAffinity(ParentActivity.this);
				} else {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + model.getPackageName()));
					if(startActivitySafely(intent2)) {
						ActivityCompat.finishAffinity(ParentActivity.this);
					}
				}
			}
		});
        if(force==false) {
        	adb.setNegativeButton(R.string.version_alert_later, new OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				isShowingVersionAlert = false;
    			}
            });
        	adb.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isShowingVersionAlert = false;
				}
            });
        }
        adb.create().show();
	}
	
	/**
	 * startActivity throws when no activity handles the intent; any exception is turned into
	 * false.
	 */
	protected boolean startActivitySafely(Intent intent) {
		try {
			startActivity(intent);
			return true;
		} catch(Exception e) {
			return false;
		}
    }
	
	// *** APPLICATION COMMUNE / COMPAT ***
	
	public DisplayMetrics getDisplayMetrics() {
		return getApplicationContext().getResources().getDisplayMetrics();
	}
	
	public float getScreenDensity() {
		return getDisplayMetrics().density;
	}
	
	public int getScreenWidthInPixels() {
		return getDisplayMetrics().widthPixels;
	}
	
	public int getScreenHeightInPixels() {
		return getDisplayMetrics().heightPixels;
	}
	
	public int getScreenWidthInPoints() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		// Pixels divided by density, truncated: 1080 px at density 3.0 gives 360.
		return (int) (displayMetrics.widthPixels / displayMetrics.density);
	}
	
	public int getScreenHeightInPoints() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return (int) (displayMetrics.heightPixels / displayMetrics.density);
	}
	
	public int getSmallestWidthInPoints() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		// Takes the smaller side so the result does not depend on orientation: 1080x2340 at 2.625
		// gives 1080 / 2.625 = 411.4, truncated to 411.
		return (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density);
	}
	
	// *** APPLICATION COMMUNE / CLAVIER ***
	
	public void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// showSoftInput needs a view that can take input focus.
		if (imm!=null) imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}
	
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm!=null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the root window token, so no particular focused view is needed.
		if (imm!=null) imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}
	
	// *** APPLICATION COMMUNE / DIALOG ***
	
	protected void dismissDialogSafely(ProgressDialog d) {
        // Only a showing dialog is dismissed; any exception from dismiss is swallowed.
        if(d!=null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Exception ex) { }
        }
    }
	
	// *** APPLICATION COMMUNE / UTILITAIRES  ***
	
	public boolean isDestroyedCompat() {
		return isDestroyed();
	}
	
	public boolean isStarted() {
		return isStarted;
	}

	// *** HEADER / ACTION ***
	
	public void share(View v) {
		
	}
	
	public void more(View v) {
	}
	
	public void closeActivity(View v) {
		finish();
	}
	
	// *** HEADER / REGLAGES ***
	
    protected void actionbar_SetTitle(int res) {
    	actionbar_SetTitle(getString(res));
    }
    
    protected void actionbar_SetTitle(String texte) {
    	// The subclass layout must contain title_actionbar; the view is made visible because it
    	// may start hidden.
    	TextView titre = findViewById(R.id.title_actionbar);
    	if(titre != null) {
    		titre.setVisibility(View.VISIBLE);
    		titre.setText(texte);
		}
    }

	protected void actionbar_SetSubtitle(int res) {
		actionbar_SetSubtitle(getString(res));
    }

    protected void actionbar_SetSubtitle(String texte) {
    	TextView titre = findViewById(R.id.subtitle_actionbar);
    	if(titre != null) {
    		titre.setVisibility(View.VISIBLE);
    		titre.setText(texte);
    	}
    }

	protected void actionbar_ShowBackButton() {
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		if(btn_back != null) {
			btn_back.setVisibility(View.VISIBLE);
			// Tints the button with a fixed ARGB colour int, the same one used by the other
			// action-bar buttons.
			btn_back.setColorFilter(-5560064, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	protected void actionbar_ShowCloseButton() {
		ImageView btn_close = (ImageView) findViewById(R.id.btn_close);
		if(btn_close != null) {
			btn_close.setVisibility(View.VISIBLE);
			btn_close.setColorFilter(-5560064, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	protected void actionbar_ShowShareButton() {
		// The share button uses the img_ops id.
		ImageView img_share = (ImageView) findViewById(R.id.img_ops);
		if(img_share != null) {
			img_share.setVisibility(View.VISIBLE);
			img_share.setColorFilter(-5560064, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	protected void actionbar_showMoreButton() {
		ImageView img_more = (ImageView) findViewById(R.id.img_more);
		if(img_more != null) {
			img_more.setVisibility(View.VISIBLE);
			img_more.setColorFilter(-5560064, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	protected void actionbar_hideMoreButton() {
		ImageView img_more = (ImageView) findViewById(R.id.img_more);
		if(img_more != null) img_more.setVisibility(View.GONE);
	}
	
	protected View getMoreButtonView() {
		// Returns null when the layout has no img_more view.
		return (View) findViewById(R.id.img_more);
	}
	
}
