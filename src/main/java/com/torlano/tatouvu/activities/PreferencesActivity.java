/*
 * Shows five on/off preferences, loads them from the server and sends them back when OK is
 * pressed. The switches and the OK button start disabled and are enabled only after apiGetPref
 * succeeds, so values that were never loaded cannot be submitted. A failed load shows a
 * non-cancellable alert whose button closes the screen. OK builds a Preference from the switches
 * and calls apiSetPref, which closes the screen on success or shows a cancellable error otherwise.
 * Every callback first checks that the activity is still alive before touching views.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Preference;

public final class PreferencesActivity extends ParentActivity {

	//========================================================================================================
	//
	//         VARS
	//
	//========================================================================================================
	
	private Switch switch_mail_resa;
	private Switch switch_notif_resa;
	private Switch switch_mail_hebdo;
	private Switch switch_promo_flash;
	private Switch switch_private_mess;
	private Button btn_ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_activity);
		
		actionbar_SetTitle(getString(R.string.pref_title));
		
		switch_mail_resa=(Switch)findViewById(R.id.switch_mail_resa);
		switch_notif_resa=(Switch)findViewById(R.id.switch_notif_resa);
		switch_mail_hebdo=(Switch)findViewById(R.id.switch_mail_hebdo);
		switch_promo_flash=(Switch)findViewById(R.id.switch_promo_flash);
		switch_private_mess=(Switch)findViewById(R.id.switch_private_mess);
		

		btn_ok=(Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A fresh Preference is filled from all five switches, so the whole set is sent
				// each time.
				Preference preference = new Preference();
				preference.setMail_resa(switch_mail_resa.isChecked());
				preference.setNotif_resa(switch_notif_resa.isChecked());
				preference.setMail_hebdo(switch_mail_hebdo.isChecked());
				preference.setPromo_flash(switch_promo_flash.isChecked());
				preference.setPrivate_mess(switch_private_mess.isChecked());
		    	
		    	// On failure the screen stays open with the user's choices, so OK can be pressed
		    	// again.
		    	model.apiSetPref(preference, new Model.SetPref_Callback() {
		    		@Override
		    		public void onCompleted(boolean success) {
		    			// Vérifier si l'activité est encore active
	    		        if (isFinishing() || isDestroyedCompat()) {
	    		            return;
	    		        }
		    			if(success){
		    				finish();
		    			}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
							builder.setTitle(R.string.desole);
							builder.setMessage(R.string.error_connection);
							builder.setCancelable(true);
							builder.setNegativeButton(R.string.ok, null);
							AlertDialog alert = builder.create();
							alert.show();
		    			}
					}
				});
			}
		});
		Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Disabled until the server values arrive, so defaults cannot be edited or submitted in
		// the meantime.
		switch_mail_resa.setEnabled(false);
		switch_notif_resa.setEnabled(false);
		switch_mail_hebdo.setEnabled(false);
		switch_promo_flash.setEnabled(false);
		switch_private_mess.setEnabled(false);
		btn_ok.setEnabled(false);
		
	    model.apiGetPref(new Model.GetPref_Callback() {
			@Override
			public void onCompleted(boolean success, Preference preference) {
				// Vérifier si l'activité est encore active
		        if (isFinishing() || isDestroyedCompat()) {
		            return;
		        }
		        if(success&&preference!=null){
		        	

		    		switch_mail_resa.setChecked(preference.isMail_resa());
		    		switch_notif_resa.setChecked(preference.isNotif_resa());
		    		switch_mail_hebdo.setChecked(preference.isMail_hebdo());
		    		switch_promo_flash.setChecked(preference.isPromo_flash());
		    		switch_private_mess.setChecked(preference.isPrivate_mess());
		    		
		    		// Skips the toggle animation, so the loaded values appear at once.
		    		switch_mail_resa.jumpDrawablesToCurrentState();
		    		switch_notif_resa.jumpDrawablesToCurrentState();
		    		switch_mail_hebdo.jumpDrawablesToCurrentState();
		    		switch_promo_flash.jumpDrawablesToCurrentState();
		    		switch_private_mess.jumpDrawablesToCurrentState();
		    		
		    		switch_mail_resa.setEnabled(true);
		    		switch_notif_resa.setEnabled(true);
		    		switch_mail_hebdo.setEnabled(true);
		    		switch_promo_flash.setEnabled(true);
		    		switch_private_mess.setEnabled(true);
		    		btn_ok.setEnabled(true);
		        }else{
					AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
					builder.setTitle(R.string.desole);
					builder.setMessage(R.string.error_connection);
					// Not cancellable: the only way out is OK, which closes the screen because
					// nothing usable was loaded.
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Vérifier si l'activité est encore active
		    		        if (isFinishing() || isDestroyedCompat()) {
		    		            return;
		    		        }
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
		        }
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	public void finish() {
		
		
		super.finish();
		// Set after super.finish so the screen slides out downward.
		overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
