/*
 * Shows one reservation, looked up in the shared model by the integer id passed in the intent or
 * in saved state. From this screen the user can edit or delete the reservation, open a map, dial
 * the theatre, open the show or theatre detail, or view a calendar page. onCreate loads the
 * reservation and fills the views through updateReservation. It then sets up the buttons and the
 * deadline label according to whether the reservation is closed or cancelled. A receiver for the
 * reservations-updated broadcast reloads the reservation from the model and calls
 * updateReservation again, and onDestroy unregisters it. If the model has no reservation for the
 * id, a blocking dialog closes the screen.
 */
package com.torlano.tatouvu.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Reservation;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.model.Theatre;
import com.torlano.tatouvu.tools.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DetailReservationActivity extends ParentActivity
{
	/**
	 * Key used both for the intent extra that carries the reservation id and for the saved
	 * instance state.
	 */
	public static final String EXTRA_INT_RESA = "detail_resa";

	/**
	 * Stays 0 when neither saved state nor the intent supplies an id, and the model is then asked
	 * for id 0.
	 */
	private int resaID = 0;
	/**
	 * The broadcast receiver replaces this field when the model holds a newer copy, and the click
	 * handlers read the field when clicked, so they see the latest value.
	 */
	private Reservation reservation = null;
	private BroadcastReceiver receiverReservation;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_reservation);

		actionbar_SetTitle(R.string.detail_resa_title);
		actionbar_ShowBackButton();

		// Saved state wins over the intent, so a recreated activity reloads the same id that
		// onSaveInstanceState stored.
		if (savedInstanceState != null)
		{
			resaID = savedInstanceState.getInt(EXTRA_INT_RESA);
		}
		else
		{
			Bundle extra = getIntent().getExtras();
			if (extra != null)
			{
				resaID = extra.getInt(EXTRA_INT_RESA);
			}
		}

		reservation = model.getReservation(resaID);

		if (reservation != null)
		{
			updateReservation();

			// configuration des boutons
			final TextView modButton = findViewById(R.id.mod_button);

			// Editing is offered only while the reservation is neither closed nor cancelled.
			// Deletion below stays available for a cancelled reservation and is hidden only once
			// it is closed.
			if (reservation.isCloture() || reservation.isAnnulee())
			{
				modButton.setVisibility(View.GONE);
			}
			else
			{
				modButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent editResaActivity = new Intent(DetailReservationActivity.this, EditReservationActivity.class);
						// The whole Reservation object is passed as an extra, so it must be
						// Parcelable or Serializable for putExtra to accept it.
						editResaActivity.putExtra("resa_parcel", reservation);
						startActivity(editResaActivity);
						overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
					}
				});
			}

			final TextView supButton = findViewById(R.id.sup_button);

			if (reservation.isCloture())
			{
				supButton.setVisibility(View.GONE);
			}
			else
			{
				supButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(DetailReservationActivity.this);
						adb.setTitle("CONFIRMEZ");
						adb.setMessage("Voulez-vous vraiment supprimer cette réservation ?");
						adb.setCancelable(true);
						adb.setNegativeButton(R.string.cancel, null);

						adb.setPositiveButton("Je confirme", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The delete request is asynchronous. On success the screen simply
								// closes, and the value passed to onCompleted is not used.
								model.apiSupResa(reservation.getId(), new Model.Resa_Callback()
								{
									@Override
									public void onCompleted(int new_resa)
									{
										finish();
									}

									@Override
									public void onError(boolean hasError, String message, boolean abort)
									{
										// Vérifie si l'Activity est toujours active
										if (!isFinishing() && !isDestroyedCompat())
										{
											// With hasError and a message, the server text is
											// shown; with hasError and no message, a generic
											// internal error. A callback without the error flag is
											// treated as a connection failure, and the abort flag
											// is ignored.
											if (hasError)
											{
												if (message != null)
													dialogAlert(getString(R.string.desole), message);
												else
													dialogAlert(R.string.desole, R.string.error_internal);
											}
											else
												dialogAlert(R.string.desole, R.string.error_connection);
										}
									}
								});
							}
						});
						AlertDialog alert = adb.create();
						alert.show();
					}
				});
			}

			// configuration du label de modification
			TextView modLabel = findViewById(R.id.mod_label);
			// The label has three states: a cancellation warning, hidden once closed, or otherwise
			// the last day the reservation can still be changed.
			if (reservation.isAnnulee())
			{
				modLabel.setText("ATTENTION : La représentation a été annulée et votre réservation ne pourra pas être honorée.");
			}
			else if (reservation.isCloture())
			{
				modLabel.setVisibility(View.GONE);
			}
			else
			{
				String dateClo = null;
				try
				{
					// reformate la date
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
					Date date = sdf.parse(reservation.getDate());

					SimpleDateFormat out = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH);
					// Parsing uses the device locale but the output always uses French day and
					// month names. A parsed date is midnight of that day, so when clo_veille is
					// set, subtracting 23 hours lands at 01:00 on the previous day and the label
					// shows the day before.
					dateClo = out.format(reservation.isClo_veille() ? new Date(date.getTime() - (1000 * 60 * 60 * 23)) : date);
				}
				catch (ParseException ignored){}

				// A date that fails to parse leaves dateClo null and the label empty, rather than
				// showing a partial sentence.
				if (dateClo != null)
				{
					// affiche le label avec la date
					modLabel.setText("Réservation modifiable et annulable jusqu'au " + dateClo + " avant " + reservation.getClo_heure() + "h00.");
				}
				else
				{
					// affiche le label sans la date
					modLabel.setText("");
				}
			}

			ImageView calendar = findViewById(R.id.icon_calendar);

			// Cancelled reservations get no calendar shortcut.
			if (reservation.isAnnulee()) // si la resa a été annulée
			{
				calendar.setVisibility(View.GONE);
			}
			else
			{
				calendar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addToCallendar();
					}
				});
			}
		}
		else
		{
			showError();
		}

		// Initialise le BroadcastReceiver
		if (receiverReservation == null)
		{
			// Registered once per instance, and onReceive runs on the main thread, so it may touch
			// views directly. It keeps the old reservation if the model no longer has this id, and
			// does nothing when no reservation was ever loaded.
			receiverReservation = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (reservation != null)
					{
						Reservation newReservation = model.getReservation(reservation.getId());
						if (newReservation != null)
						{
							reservation = newReservation;
							updateReservation();
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("tatouvu_reservations_updated");
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the matching
			// unregister is in onDestroy.
			ContextCompat.registerReceiver(this,receiverReservation,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * Used when the model has no reservation for the id. The dialog cannot be cancelled, so its OK
	 * button, which finishes the activity, is the only way out. Nothing is shown if the activity
	 * is already ending.
	 */
	private void showError()
	{
		// Vérifie si l'Activity est toujours active
		if (!isFinishing() && !isDestroyedCompat())
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.desole);
			adb.setMessage(R.string.resa_non_dispo);
			adb.setCancelable(false);
			adb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			AlertDialog alert = adb.create();
			alert.show();
		}
	}

	/**
	 * Binds every view from the current reservation field. It runs from onCreate and again on each
	 * update broadcast, so it looks up views and attaches listeners afresh each time and must give
	 * the same result when repeated. Returns at once when no reservation is loaded.
	 */
	@SuppressLint("SetTextI18n")
	private void updateReservation()
	{
		if (reservation == null)
			return;
		TextView titleDateResa = findViewById(R.id.titleDateResa);
		TextView dateWarning = findViewById(R.id.date_warning);
		TextView spectacle = findViewById(R.id.txt_spectacle);
		TextView txt_theatre = findViewById(R.id.txt_theatre);
		TextView carte_detail = findViewById(R.id.carte_detail);
		TextView nbPlce_detail = findViewById(R.id.nbPlce_detail);
		TextView invitation_detail = findViewById(R.id.invitation_detail);
		TextView prix_detail = findViewById(R.id.prix_detail);

		final TextView prix2_detail = findViewById(R.id.prix2_detail);
		final TextView prix3_detail = findViewById(R.id.prix3_detail);
		final TextView prix4_detail = findViewById(R.id.prix4_detail);
		final ImageView photo_detail = findViewById(R.id.photo_detail);

		// titre du spectacle
		Spectacle specSpct = reservation.getSpectacle();
		if (specSpct != null)
			spectacle.setText(specSpct.getTitre());

		// récupère le theatre de la résa
		final Theatre theatre = reservation.getTheatre();
		// Without a theatre, the name, address, map, metro and phone views keep their layout
		// defaults.
		if (theatre != null)
		{
			txt_theatre.setText(reservation.getTheatre().getNom());
			TextView adresse = findViewById(R.id.adresse);
			adresse.setText(theatre.getAdresse());
			ImageView map = findViewById(R.id.map);
			map.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// First tries a geo URI with coordinates plus a query of name and address,
						// with address line breaks turned into commas, restricted to the Google
						// Maps package. If no app resolves it, the handler falls back to a web
						// maps search. Any failure, including no app to handle the intent, is
						// silently ignored.
						Uri mapUri = Uri.parse("geo:" + theatre.getLatitude() + "," + theatre.getLongitude() + "?q=" + Uri.encode(theatre.getNom() + ", " + theatre.getAdresse().replace("\n", ", ")));
						Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
						intent.setPackage("com.google.android.apps.maps");
						if (intent.resolveActivity(getPackageManager()) != null)
							startActivity(intent);
						else
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.fr/maps/?q=" + Uri.encode(theatre.getNom() + ", " + theatre.getAdresse().replace("\n", ", "))));
							startActivity(intent);
						}
					}
					catch (Throwable ignored){}
				}
			});

			TextView metro = findViewById(R.id.metro);
			// INVISIBLE rather than GONE keeps the row's space in the layout.
			if (theatre.getMetro().length() > 0)
				metro.setText(theatre.getMetro());
			else
				metro.setVisibility(View.INVISIBLE);

			TextView phone = findViewById(R.id.phone);
			if (theatre.getTelephone().length() > 0)
			{
				phone.setText(theatre.getTelephone());
				phone.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// On devices without telephony the click does nothing.
						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
						{
							String tel = theatre.getTelephone().trim();
							// A leading 0 is replaced by the French country code for display, so
							// 0123456789 becomes +33 123456789. The spaces are stripped again
							// before dialing.
							if (tel.length() >= 2 && tel.substring(0, 1).equals("0"))
							{
								tel = "+33 " + tel.substring(1, tel.length());
							}

							AlertDialog.Builder adb = new AlertDialog.Builder(DetailReservationActivity.this);
							adb.setTitle(tel);
							adb.setMessage(R.string.msg_dialog_calling);
							adb.setNegativeButton(R.string.annuler, null);

							final String telFinal = tel;
							adb.setPositiveButton(R.string.appeller, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									String uri = "tel:" + telFinal.replace(" ", "");
									// ACTION_DIAL only opens the dialer with the number filled in;
									// the user still places the call.
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse(uri));
									startActivity(intent);
								}
							});
							AlertDialog alert = adb.create();
							alert.show();
						}
					}
				});
			}
			else
			{
				phone.setVisibility(View.INVISIBLE);
			}
		}

		// incrustation de la date dans le champ titleDateResa
		try
		{
			// reformate la date
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
			Date date = sdf.parse(reservation.getDate());

			SimpleDateFormat out = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH);
			String dateResa;
			dateResa = out.format(date);
			// Each word of the French date gets an initial capital, so mai becomes Mai. Every word
			// is followed by a space, which leaves a trailing space before the line break.
			String[] tab = dateResa.split(" ");
			dateResa = "";
			for (int i = 0; i < tab.length; i++)
			{
				tab[i] = Character.toUpperCase(tab[i].toCharArray()[0]) + tab[i].substring(1);
				dateResa += tab[i] + ' ';
			}

			// affiche la date et l'heure
			String label = dateResa + "\n" + reservation.getHeure();
			titleDateResa.setText(label);

			// met à jour le label avec la mention "aujourd'hui" ou "demain"
			Date ajDate = new Date();

			// Compares the parsed date with now and with now plus 24 hours to flag today or
			// tomorrow; any other date hides the warning. A parse failure skips the title, date
			// and warning updates together.
			if (Model.isSameDay(date, ajDate))
			{
				dateWarning.setVisibility(View.VISIBLE);
				dateWarning.setText("AUJOURD'HUI");
			}
			else if (Model.isSameDay(date, new Date(ajDate.getTime() + (1000 * 60 * 60 * 24))))
			{
				dateWarning.setVisibility(View.VISIBLE);
				dateWarning.setText("DEMAIN");
			}
			else
				dateWarning.setVisibility(View.GONE);
		}
		catch (ParseException ignored){}

		// si nombre places > 0
		int nbPlaces = reservation.getInv() + reservation.getTp1() + reservation.getTp2() + reservation.getTp3() + reservation.getTp4();
		// The place count adds invitations and the four paid categories; for example, 1 invitation
		// and 2 at the first rate give 3 places. With zero places, the count, price lines and
		// total are left untouched.
		if (nbPlaces > 0)
		{
			if (nbPlaces == 1)
				nbPlce_detail.setText(nbPlaces + " " + getString(R.string.place));
			else if (nbPlaces > 1)
				nbPlce_detail.setText(nbPlaces + " " + getString(R.string.places));

			// construction string du nombre de invitation
			if (reservation.getInv() == 0)
				invitation_detail.setText("");
			else if (reservation.getInv() == 1)
				invitation_detail.setText("- " + reservation.getInv() + " " + getString(R.string.invitation));
			else if (reservation.getInv() > 1)
				invitation_detail.setText("- " + reservation.getInv() + " " + getString(R.string.invitations));

			// formate 2 chiffres apres la virgules

			String strPrix1, strPrix2, strPrix3, strPrix4;
			// Formatting follows the device locale, so 12.5 shows as 12,50 under a French locale.
			// If formatting throws, the raw float text is used instead.
			try
			{
				strPrix1 = String.format(Locale.getDefault(), "%.2f", reservation.getTarif1());
				strPrix2 = String.format(Locale.getDefault(), "%.2f", reservation.getTarif2());
				strPrix3 = String.format(Locale.getDefault(), "%.2f", reservation.getTarif3());
				strPrix4 = String.format(Locale.getDefault(), "%.2f", reservation.getTarif4());
			}
			catch (Exception ignored)
			{
				strPrix1 = "" + reservation.getTarif1();
				strPrix2 = "" + reservation.getTarif2();
				strPrix3 = "" + reservation.getTarif3();
				strPrix4 = "" + reservation.getTarif4();
			}

			// construction du string prix 1
			if (reservation.getTp1() == 0)
				prix_detail.setText("");
			else
			{
				if (reservation.getTp1() == 1)
					prix_detail.setText("- " + reservation.getTp1() + " " + getString(R.string.place_a) + " " + strPrix1 + " €");
				else if (reservation.getTp1() > 1)
					prix_detail.setText("- " + reservation.getTp1() + " " + getString(R.string.places_a) + " " + strPrix1 + " €");
				// A non-empty category name is appended in parentheses to the line just set above.
				if (reservation.getCatego1().length() > 0)
					prix_detail.setText(prix_detail.getText() + " (" + reservation.getCatego1() + ")");
			}

			// construction du string prix 2
			if (reservation.getTp2() == 0)
				prix2_detail.setText("");
			else
			{
				if (reservation.getTp2() == 1)
					prix2_detail.setText("- " + reservation.getTp2() + " " + getString(R.string.place_a) + " " + strPrix2 + " €");
				else if (reservation.getTp2() > 1)
					prix2_detail.setText("- " + reservation.getTp2() + " " + getString(R.string.places_a) + " " + strPrix2 + " €");
				if (reservation.getCatego2().length() > 0)
					prix2_detail.setText(prix2_detail.getText() + " (" + reservation.getCatego2() + ")");
			}

			// construction du string prix 3
			if (reservation.getTp3() == 0)
				prix3_detail.setText("");
			else
			{
				if (reservation.getTp3() == 1)
					prix3_detail.setText("- " + reservation.getTp3() + " " + getString(R.string.place_a) + " " + strPrix3 + " €");
				else if (reservation.getTp3() > 1)
					prix3_detail.setText("- " + reservation.getTp3() + " " + getString(R.string.places_a) + " " + strPrix3 + " €");
				if (reservation.getCatego3().length() > 0)
					prix3_detail.setText(prix3_detail.getText() + " (" + reservation.getCatego3() + ")");
			}

			// construction du string prix 4
			if (reservation.getTp4() == 0)
				prix4_detail.setText("");
			else
			{
				if (reservation.getTp4() == 1)
					prix4_detail.setText("- " + reservation.getTp4() + " " + getString(R.string.place_a) + " " + strPrix4 + " €");
				else if (reservation.getTp4() > 1)
					prix4_detail.setText("- " + reservation.getTp4() + " " + getString(R.string.places_a) + " " + strPrix4 + " €");
				if (reservation.getCatego4().length() > 0)
					prix4_detail.setText(prix4_detail.getText() + " (" + reservation.getCatego4() + ")");
			}

			// masque les champs sans données

			invitation_detail.setVisibility(reservation.getInv() > 0 ? View.VISIBLE : View.GONE);
			// Lines with a zero count are removed from the layout with GONE after their text has
			// been cleared.
			prix_detail.setVisibility(reservation.getTp1() > 0 ? View.VISIBLE : View.GONE);
			prix2_detail.setVisibility(reservation.getTp2() > 0 ? View.VISIBLE : View.GONE);
			prix3_detail.setVisibility(reservation.getTp3() > 0 ? View.VISIBLE : View.GONE);
			prix4_detail.setVisibility(reservation.getTp4() > 0 ? View.VISIBLE : View.GONE);

			// affiche le total
			float total = reservation.getTp1() * reservation.getTarif1() + reservation.getTp2() * reservation.getTarif2() + reservation.getTp3() * reservation.getTarif3() + reservation.getTp4() * reservation.getTarif4();

			// The total is count times rate summed over the four categories, and invitations add
			// nothing. For example, 2 at 10.00 and 1 at 5.50 give Total : 25,50 € under a French
			// locale. A zero total clears the field.
			if (total > 0)
			{
				TextView prix_total = findViewById(R.id.prix_total);
				prix_total.setText("Total : " + String.format(Locale.getDefault(), "%.2f", total) + " €");
			}
			else
			{
				TextView prix_total = findViewById(R.id.prix_total);
				prix_total.setText("");
			}
		}

		if (reservation.isSc())
			carte_detail.setVisibility(View.VISIBLE);

		// construit l'image
		if (specSpct != null && specSpct.getImage() != null && specSpct.getImage().length() > 0)
		{
			// A new loader is created on every update. A placeholder drawable is used when the
			// show or its image path is missing.
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.DisplayImage(reservation.getSpectacle().getImage(), photo_detail, false);
		}
		else
			photo_detail.setImageResource(R.drawable.non_dispo);

		// affiche le nom du beneficiaire
		TextView txt_beneficiaire = findViewById(R.id.txt_beneficiaire);
		// For an isSc reservation the name comes from the reservation itself; otherwise it comes
		// from the user returned by the model.
		txt_beneficiaire.setText(reservation.isSc() ? reservation.getNomsc() : (model.getUser().getPrenom() + " " + model.getUser().getNom()));

		// affiche la mention du theâtre
		TextView txt_mention = findViewById(R.id.txt_mention);
		String mention = reservation.getComment();
		if (mention != null && mention.length() > 0)
		{
			txt_mention.setVisibility(View.VISIBLE);
			txt_mention.setText(String.format("%s : %s", getText(R.string.mention_theatre), mention));
		}
		else
		{
			txt_mention.setVisibility(View.GONE);
		}

		// retrait des places
		TextView txt_retrait = findViewById(R.id.txt_retrait);
		// The pickup text differs by isSc, and both versions state the retrait delay in minutes.
		if (reservation.isSc())
			txt_retrait.setText("Les places sont à retirer au théâtre au minimum " + reservation.getRetrait() + " min avant sur la liste Starter Plus au nom de " + model.getUser().getPrenom() + " " + model.getUser().getNom() + ".");
		else
			txt_retrait.setText("Retirez vos places au théâtre au minimum " + reservation.getRetrait() + " min avant, en présentant votre carte Starter Plus.");
	}

	/**
	 * Its View parameter gives it the signature of a click handler. It opens the show detail using
	 * the reservation's show id.
	 */
	public void openDetailSpectacle(View v)
	{
		// appel spectacle par Id
		if (null != reservation)
		{
			Intent detailSpectacle = new Intent(this, DetailSpectacleActivity.class);
			detailSpectacle.putExtra("detail_spectacle", reservation.getIdSpec());
			startActivity(detailSpectacle);
			overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
		}
	}

	/**
	 * Does nothing until both the reservation and its theatre are known, then opens the theatre
	 * detail by theatre id.
	 */
	public void openDetailTheatre(View v)
	{
		if (reservation != null && reservation.getTheatre() != null)
		{
			Intent theaActivity = new Intent(this, DetailTheatreActivity.class);
			theaActivity.putExtra("detail_theatre", reservation.getTheatre().getId());
			startActivity(theaActivity);
			overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
		}
	}

	/**
	 * Asks for confirmation, then opens a web page for the performance id in a browser; failures
	 * such as a missing browser are ignored.
	 */
	private void addToCallendar()
	{
		if (reservation != null)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Title
			alertDialog.setTitle(R.string.alert_calendar_title);

			// Setting Dialog Message
			alertDialog.setMessage(R.string.alert_calendar_message);

			alertDialog.setNegativeButton(R.string.annuler, null);

			alertDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// open calendar on the website
								String uri = "http://www.spectacles.example/w/wwa_Calendar/repr/" + reservation.getIdRepr();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
								startActivity(intent);
							}
							catch (Throwable ignored){}
						}
					});

			// Showing Alert Message
			alertDialog.create().show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only the id is saved; the reservation itself is reloaded from the model on recreation.
		outState.putInt(EXTRA_INT_RESA, resaID);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Every exit gets the reverse slide animation, including the delete callback and the error
		// dialog, because both go through finish.
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	@Override
	protected void onDestroy()
	{
		if (receiverReservation != null)
		{
			// Balances the registration in onCreate; clearing the field prevents a second
			// unregister.
			this.unregisterReceiver(receiverReservation);
			receiverReservation = null;
		}

		super.onDestroy();
	}
}
