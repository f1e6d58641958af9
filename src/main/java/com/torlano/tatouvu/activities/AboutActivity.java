/*
 * Shows an about screen with the app version read from the shared model, opens the site from a
 * string resource in an external viewer, and closes with a scale-down animation.
 */
package com.torlano.tatouvu.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlano.tatouvu.R;

public final class AboutActivity extends ParentActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_activity);
		
		final String version = model.getAppVersion();
		TextView tv = (TextView)findViewById(R.id.version);
		tv.setText( getString(R.string.version) + " " + version );
	}

	
	public void toBrowser(View view) {
		Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.web_site_babdreams)));
    	startActivity(myIntent);
	}

	
	@Override
	public void finish() {
		 super.finish();
		 // This runs after super.finish so the close animation replaces the default exit
		 // transition; 0 means the screen revealed underneath gets no enter animation.
		 overridePendingTransition(0, R.anim.activity_scale_close);
	}
}
