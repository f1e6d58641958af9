/*
 * Base fragment that gives subclasses the shared Model, action-bar helpers and a notification
 * button kept in step with broadcasts. onCreate takes the Model singleton, and builds it from the
 * activity only when none exists yet. When the host is MainActivity, onViewCreated shows the menu
 * button and refreshes the notification icon. It then registers a receiver for two actions,
 * limited to this app, that refreshes the icon again on the UI thread; onDestroyView unregisters
 * it. The dialog, keyboard and dismiss helpers forward to the hosting ParentActivity. Most view
 * helpers come in pairs: one form uses getView() and the other takes an explicit root view.
 */
package com.torlano.tatouvu.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

public class ParentFragment extends Fragment {

	/**
	 * Shared data model read by subclasses; it is set in onCreate, so it is null before that call.
	 */
	public Model model;
	/**
	 * Kept so onDestroyView can unregister the same instance; null means no receiver is currently
	 * registered.
	 */
	private BroadcastReceiver userUpdatedReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prefer the existing singleton, and create it from the activity context only when there
		// is none and the fragment is attached.
		model=Model.getInstance();
		if(model==null&&getActivity()!=null){
			model=Model.getInstance(getActivity());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only fragments hosted by MainActivity show the menu button; the forum message and
		// contact list fragments also skip the notification refresh.
		if(getActivity().getClass().equals(MainActivity.class)){
			actionbar_showMenuButton();
			if(!getClass().equals(ListeForumMessFragment.class) && !getClass().equals(ListeContactsFragment.class))updateNotifButton();
		}

		// Récepteur : notifier les fragments quand les données notifications sont mises à jour
		if(userUpdatedReceiver == null){
			// The null check keeps one registration per view lifetime; onDestroyView clears the
			// field, so a recreated view registers again.
			userUpdatedReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {

					// isAdded guards against a broadcast arriving after the fragment was detached,
					// when getActivity() would return null.
					if (isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								// Same exclusion as in onViewCreated; getView() may be null here,
								// and updateNotifButton(View) returns early on null.
								if(!ParentFragment.this.getClass().equals(ListeForumMessFragment.class) && !ParentFragment.this.getClass().equals(ListeContactsFragment.class))updateNotifButton(getView());
							}
						});
					}
				}
			};
			// Either action triggers the same refresh; the receiver ignores the intent's contents.
			IntentFilter filter=new IntentFilter("tatouvu_user_updated");
			filter.addAction("tatouvu_notifications_updated");
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
			ContextCompat.registerReceiver(getActivity(), userUpdatedReceiver, filter,ContextCompat.RECEIVER_NOT_EXPORTED);
		}

	}

	@Override
	public void onDestroyView() {

		if (userUpdatedReceiver != null) {
			// This runs before super.onDestroyView, so the receiver stops before the view is torn
			// down; it must be unregistered from the same context it was registered with.
			getActivity().unregisterReceiver(userUpdatedReceiver);
			userUpdatedReceiver =null;
		}


		super.onDestroyView();
	}

	//========================================================================================================
	//
	//         DIALOG
	//
	//========================================================================================================

	public void dialogAlert(String strTitre,String strMessage){

		// Does nothing when the fragment is detached or the host is not a ParentActivity.
		if(getActivity()!=null && getActivity() instanceof ParentActivity){
			((ParentActivity)getActivity()).dialogAlert(strTitre, strMessage);
		}
	}

	public void dialogAlert(String strTitre, String strMessage, DialogInterface.OnClickListener onclick) {

		if(getActivity()!=null && getActivity() instanceof ParentActivity){
			((ParentActivity)getActivity()).dialogAlert(strTitre, strMessage,onclick);
		}
	}

	public void dialogAlert(int iTitre,int iMessage){

		if(getActivity()!=null && getActivity() instanceof ParentActivity){
			((ParentActivity)getActivity()).dialogAlert(iTitre, iMessage);
		}
	}

	//========================================================================================================
	//
	//         DENSITY
	//
	//========================================================================================================

	public float getScreenDensity(){

		Context context=getActivity();
		// When detached, this falls back to the application context held by the model to read the
		// density.
		if(context==null&&model!=null) context= model.getAppContext();

		return context.getResources().getDisplayMetrics().density;
	}

	//========================================================================================================
	//
	//         KEYBOARD
	//
	//========================================================================================================
	
	public void showKeyboard(View view){
		// The cast assumes the host is a ParentActivity; a null host makes this a no-op.
		ParentActivity parent=(ParentActivity) getActivity();
		if(parent!=null) parent.showKeyboard(view);
	}
	
	public void showKeyboard(){
		ParentActivity parent=(ParentActivity) getActivity();
		if(parent!=null) parent.showKeyboard();
	}
	
	public void hideKeyboard(){
		ParentActivity parent=(ParentActivity) getActivity();
		if(parent!=null) parent.hideKeyboard();
	}

	//========================================================================================================
	//
	//         PARENT ACTIVITY
	//
	//========================================================================================================

	public ParentActivity getParentActivity(){
		return (ParentActivity) getActivity();
	}

	//========================================================================================================
	//
	//         NOTIFICATION
	//
	//========================================================================================================

	public void updateNotifButton() {
		if (getView() != null) updateNotifButton(getView());
	}

	/**
	 * Reads the unread count from the model's user. With 3 notifications this gives notif_full and
	 * a badge showing 3; with 0 it gives notif_empty and no badge; with no user both views are
	 * hidden.
	 */
	public void updateNotifButton(View v) {
		if (v == null) return;
		
		// Récupérer le nombre de notifications
		// Si on a les données utilisateur (connecté), on calcule le nombre de notifications
		int nb_notif = 0;
		if (model.getUser() != null) {
			nb_notif = model.getUser().getNb_notif();
		}

		// Récupérer le bouton Image
		ImageView img = (ImageView) v.findViewById(R.id.img_notif);
		if (img != null) {
			if (model.getUser() != null) {
				// Choisir l'image selon si on a des notifications ou non
				if (nb_notif > 0) {
					img.setImageResource(R.drawable.notif_full);
				} else {
					img.setImageResource(R.drawable.notif_empty);
				}

				// Afficher et activer le bouton
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// isAdded prevents starting the notifications screen after the fragment
						// has been detached.
						if (isAdded()) {
							Intent intent = new Intent(getActivity(), ListeNotificationsActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
						}
					}
				});
				// Tints the icon with the read colour; SRC_ATOP keeps the icon's own alpha shape.
				img.setColorFilter(ActivityCompat.getColor(getActivity(), R.color.read), PorterDuff.Mode.SRC_ATOP);
			} else {
				// Masquer et désactiver le bouton
				img.setVisibility(View.GONE);
				// Clearing the listener means a hidden icon can no longer open the notifications
				// screen.
				img.setOnClickListener(null);
			}
		}


		// Badge
		TextView badge = (TextView) v.findViewById(R.id.notif_badge);
		if (badge != null) {
			if (model.getUser() != null && nb_notif > 0) {
				badge.setVisibility(View.VISIBLE);
				// Concatenation turns the int into text; passing a bare int to setText would be
				// read as a string resource id.
				badge.setText(""+nb_notif);
			} else {
				badge.setVisibility(View.GONE);
			}
		}
	}


	//========================================================================================================
	//
	//         METHODES UTILITAIRES
	//
	//========================================================================================================

	/*
	===========================================================================================
		Fermer une dialog de chargement en vérifiant si l'activité existe encore
	===========================================================================================
	 */
	protected void dismissDialogSafely(ProgressDialog dialog) {
		// The cast assumes a ParentActivity host; when detached, the dialog is left alone.
		ParentActivity activity = (ParentActivity) getActivity();
		if (activity != null) {
			activity.dismissDialogSafely(dialog);
		}
	}

	//========================================================================================================
	//
	//         ACTIONBAR FUNCTIONS
	//
	//========================================================================================================

	protected void actionbar_setTitle(String sTitre) {
		if (getView() != null) actionbar_setTitle(getView(), sTitre);
	}

	protected void actionbar_setTitle(View view, String sTitre) {
		// Unlike the subtitle helper, this also makes the title view visible before setting its
		// text.
		if (view == null) return;
		TextView tv;
		tv=(TextView)view.findViewById(R.id.title_actionbar);
		if(tv!=null){
			tv.setVisibility(View.VISIBLE);
			tv.setText(sTitre);
		}
	}

	protected void actionbar_setSubtitle(String sTitre) {
		if (getView() != null) actionbar_setSubtitle(getView(), sTitre);
	}

	protected void actionbar_setSubtitle(View view, String sTitre) {
		if (view == null) return;
		TextView tv;
		tv=(TextView)view.findViewById(R.id.subtitle_actionbar);
		if(tv!=null){
			tv.setText(sTitre);
		}
	}

	protected void actionbar_showLogo() {
		if (getView() != null) actionbar_showLogo(getView());
	}

	protected void actionbar_showLogo(View view) {
		if (view == null) return;
		ImageView logo;
		logo=(ImageView)view.findViewById(R.id.title_image);
		if(logo!=null){
			logo.setVisibility(View.VISIBLE);
		}
	}

	protected void actionbar_showMenuButton() {
		if (getView() != null) actionbar_showMenuButton(getView());
	}

	protected void actionbar_showMenuButton(View view) {
		if (view == null) return;
		ImageView info;
		info=(ImageView)view.findViewById(R.id.img_info);
		if(info!=null){
			info.setVisibility(View.VISIBLE);
			// Shows the menu icon tinted with a fixed opaque ARGB colour.
			info.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
		}
	}

	protected void actionbar_showMoreButton() {
		if (getView() != null) actionbar_showMoreButton(getView());
	}

	protected void actionbar_showMoreButton(View view) {
		if (view == null) return;
		ImageView more;
		more=(ImageView)view.findViewById(R.id.img_more);
		if(more!=null){
			more.setVisibility(View.VISIBLE);
			more.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);
		}
	}

	protected View getMoreButtonView() {
		if (getView() != null) return getMoreButtonView(getView());
		return null;
	}

	/**
	 * The caller must pass a non-null view, because this overload does not check it.
	 */
	protected View getMoreButtonView(View view) {
		return view.findViewById(R.id.img_more);
	}


}
