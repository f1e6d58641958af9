/*
 * Shows the member card of the logged-in user, or a prompt to log in, by switching between two
 * layouts according to whether the model holds a user. DataUser fills the card from the model when
 * the view is created and again when the login screen, launched with requestCodeConnection,
 * returns RESULT_OK. Logging out goes through a confirmation dialog, then clears the user in the
 * model and shows the no-user layout. Tapping the card copies its current texts, photo and expiry
 * notice into an enlarged view that replaces the scroll view until that view is tapped.
 */
package com.torlano.tatouvu.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.User;
import com.torlano.tatouvu.tools.ImageLoader;

public final class AccountFragment extends ParentFragment {

	/**
	 * Created lazily in DataUser, only when the user has a non-empty photo URL, and then reused
	 * for later refreshes.
	 */
	private ImageLoader imageLoader;

	private LinearLayout layout_no_user, layout_with_user;
	private ImageView view_photo;
	private TextView text_carte, text_cle, text_nom, text_prenom, text_expire, value_since, value_validity, text_renew, web_button;

	/**
	 * Tags the login launch so onActivityResult can tell its result apart from other requests.
	 */
	private static final int requestCodeConnection = 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.account_fragment, container, false);

		actionbar_setTitle(view, getString(R.string.account_title));

		layout_no_user = view.findViewById(R.id.layout_no_user);
		layout_with_user = view.findViewById(R.id.layout_with_user);

		view_photo = view.findViewById(R.id.view_photo);
		text_carte = view.findViewById(R.id.text_carte);
		text_cle = view.findViewById(R.id.text_cle);
		text_nom = view.findViewById(R.id.text_nom);
		text_prenom = view.findViewById(R.id.text_prenom);
		text_expire = view.findViewById(R.id.text_expire);

		value_since = view.findViewById(R.id.value_since);
		value_validity = view.findViewById(R.id.value_validity);

		text_renew = view.findViewById(R.id.text_renew);
		web_button = view.findViewById(R.id.web_button);

		TextView btn_connection = view.findViewById(R.id.btn_connection);
		btn_connection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isAdded guards getActivity, which returns null once the fragment is detached
				// from its activity.
				if (isAdded()) {
					final Intent myIntent = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(myIntent, requestCodeConnection);
					getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
				}
			}
		});

		TextView btn_deconnection = view.findViewById(R.id.btn_deconnection);
		btn_deconnection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isAdded()) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );
					alertDialogBuilder.setTitle( "CONFIRMEZ" );
					alertDialogBuilder.setMessage( "Voulez-vous vraiment vous déconnecter ?" );
					alertDialogBuilder.setCancelable( true );
					alertDialogBuilder.setNegativeButton(R.string.cancel, null);
					alertDialogBuilder.setPositiveButton("Déconnexion", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// vide le user actuel
							model.apiLogout();
							// on affiche le layout "pas de user"
							layout_no_user.setVisibility(View.VISIBLE);
							layout_with_user.setVisibility(View.GONE);
						}
					});
					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});

		final View scrollView = view.findViewById(R.id.scrollView);
		final View largeView = view.findViewById(R.id.largeView);

		final ImageView large_photo = view.findViewById(R.id.large_photo);
		final TextView large_carte = view.findViewById(R.id.large_carte);
		final TextView large_cle = view.findViewById(R.id.large_cle);
		final TextView large_nom = view.findViewById(R.id.large_nom);
		final TextView large_prenom = view.findViewById(R.id.large_prenom);
		final TextView large_expire = view.findViewById(R.id.large_expire);

		View layout_carte = view.findViewById(R.id.layout_carte);
		layout_carte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.setVisibility(View.GONE);
				largeView.setVisibility(View.VISIBLE);
				// The large card copies what the small card currently shows instead of reading the
				// model, so it reflects the last DataUser run.
				large_photo.setImageDrawable(view_photo.getDrawable());
				large_carte.setText(text_carte.getText());
				large_cle.setText(text_cle.getText());
				large_nom.setText(text_nom.getText());
				large_prenom.setText(text_prenom.getText());
				// The visibility value itself is copied, so the expired notice shows on the large
				// card exactly when it shows on the small one.
				large_expire.setVisibility(text_expire.getVisibility());
			}
		});

		View layout_large_carte = view.findViewById(R.id.layout_large_carte);
		layout_large_carte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.setVisibility(View.VISIBLE);
				largeView.setVisibility(View.GONE);
			}
		});


		// This must run after all the views above are bound, because it writes into those fields.
		DataUser();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCodeConnection) {
			// si c'est bon, on recharge les datas
			if (resultCode == Activity.RESULT_OK)
				DataUser();
			// sinon ça signifie que l'activité a été annulée, il n'y a pas de user
		}
	}
	
	/**
	 * Chooses the layout by whether the model holds a user; with a user it fills every card field,
	 * and it shows the expired notice and the renew text only when isExpired is true.
	 */
	private void DataUser() {
		final User user = model.getUser();
		if (user != null) {
			layout_no_user.setVisibility(View.GONE);
			layout_with_user.setVisibility(View.VISIBLE);
			// The empty-string prefix turns the getAdh1 value into a String before setText.
			value_since.setText("" + model.getUser().getAdh1());
			value_validity.setText(model.getUser().getExpire());
			text_carte.setText(model.getUser().getCarte());
			text_cle.setText(model.getUser().getCle());
			text_nom.setText(model.getUser().getNom());
			text_prenom.setText(model.getUser().getPrenom());
			text_expire.setVisibility( model.getUser().isExpired() ? View.VISIBLE : View.GONE );
			// load photo
			String image_url = model.getUser().getPhoto();
			// A null or empty URL skips both steps, so any earlier image stays; otherwise the view
			// is cleared before DisplayImage is called.
			if (image_url != null && image_url.length() > 0) {
				view_photo.setImageBitmap(null); // vide la photo en cours
				if (imageLoader == null) imageLoader = new ImageLoader(getContext());
				imageLoader.DisplayImage(image_url, view_photo, false);
			}

			text_renew.setVisibility( model.getUser().isExpired() ? View.VISIBLE : View.GONE);
			// le link pour web
			web_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = model.getLoginMobileURL();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			});
		} else {
			// This is also the state the logout confirmation sets directly after apiLogout.
			layout_no_user.setVisibility(View.VISIBLE);
			layout_with_user.setVisibility(View.GONE);
		}
	}

    // le header cliqué demande à scroller vers le haut
    public void scrollToTop() {}
}
