/*
 * Hosts a single ProfileFragment and hands it the profile id, name, originating spectacle id and
 * private-message flag. After a recreation these four values come from the saved state; otherwise
 * they come from the launching intent. onSaveInstanceState stores them again so they survive a
 * restart. The fragment is added under the tag "tag" only when the fragment manager holds none,
 * which avoids a duplicate after recreation. more() is forwarded to that fragment.
 */
package com.torlano.tatouvu.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torlano.tatouvu.R;

public final class ProfileActivity extends ParentActivity {

	//========================================================================================================
	//
	//         VARS
	//
	//========================================================================================================

	
	// Paramètres
	public static final String EXTRA_INT_PROFILE_ID = "profileID";		// ID du profil
	public static final String EXTRA_INT_FROM_SPECTACLE = "fromSpectacle";	// ID du spectacle si le profil est ouvert depuis un spectacle
	public static final String EXTRA_BOOL_FROM_PRIVATE = "fromPrivate";		// True si le profil est ouvert depuis un message privé
	public static final String EXTRA_STRING_PROFILE_NAME = "profileName";	// Nom du profil

	/**
	 * These defaults (0, empty name, false) remain when the intent carries no extras.
	 */
	private int profileID=0;
	private String profileName="";
	private int fromSpectacle=0;
	private boolean fromPrivate=false;

	//========================================================================================================
	//
	//         METHODE PRINCIPALE
	//
	//========================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		if(savedInstanceState!=null){
			// Récupérer la sauvegarde
			profileID=savedInstanceState.getInt(EXTRA_INT_PROFILE_ID,0);
			// A missing key gives null here, not the field's empty-string default.
			profileName=savedInstanceState.getString(EXTRA_STRING_PROFILE_NAME,null);
			fromSpectacle =savedInstanceState.getInt(EXTRA_INT_FROM_SPECTACLE,0);
			fromPrivate =savedInstanceState.getBoolean(EXTRA_BOOL_FROM_PRIVATE,false);
		}else{
			Bundle extras = getIntent().getExtras();
			if(extras!=null){
				profileID=extras.getInt(EXTRA_INT_PROFILE_ID,0);
				profileName=extras.getString(EXTRA_STRING_PROFILE_NAME,null);
				fromSpectacle=extras.getInt(EXTRA_INT_FROM_SPECTACLE,0);
				fromPrivate=extras.getBoolean(EXTRA_BOOL_FROM_PRIVATE,false);
			}
		}

		// FRAGMENT

		ProfileFragment profileFrag=new ProfileFragment();

		// The arguments are built every time, but they are used only when the fragment is actually
		// added below.
		Bundle args = new Bundle();
		args.putInt(EXTRA_INT_PROFILE_ID,profileID);
		args.putString(EXTRA_STRING_PROFILE_NAME,profileName);
		args.putInt(EXTRA_INT_FROM_SPECTACLE,fromSpectacle);
		args.putBoolean(EXTRA_BOOL_FROM_PRIVATE,fromPrivate);
		profileFrag.setArguments(args);

		String TAG_FRAG="tag";

		// Ajouter le fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation the restored fragment keeps its own arguments, and the newly built
		// one is discarded.
		if(fragmentManager.findFragmentByTag(TAG_FRAG)==null){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.profile_fragment,profileFrag,TAG_FRAG);
			fragmentTransaction.commit();
		}

	}

	//========================================================================================================
	//
	//         LIFE CYCLE FONCTIONS
	//
	//========================================================================================================

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Propriétés du profil
		outState.putInt(EXTRA_INT_PROFILE_ID,profileID);
		outState.putString(EXTRA_STRING_PROFILE_NAME,profileName);
		outState.putInt(EXTRA_INT_FROM_SPECTACLE, fromSpectacle);
		outState.putBoolean(EXTRA_BOOL_FROM_PRIVATE,fromPrivate);

		super.onSaveInstanceState(outState);
	}

	//========================================================================================================
	//
	//         PROCESSING
	//
	//========================================================================================================

	@Override
	public void finish() {

		super.finish();
		// Reverse slide animation when the profile closes.
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	//========================================================================================================
	//
	//         METHODES PUBLIQUES
	//
	//========================================================================================================

	@Override
	public void more(View v){

		// Looks up the fragment by the same tag used in onCreate; the cast assumes it is a
		// ProfileFragment.
		Fragment frag=getSupportFragmentManager().findFragmentByTag("tag");
		if(frag!=null){
			((ProfileFragment)frag).more(v);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
