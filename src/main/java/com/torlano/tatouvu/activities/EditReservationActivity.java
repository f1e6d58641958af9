/*
 * Lets the user book seats for a representation or change the counts of an existing booking, then
 * sends the request through the shared model. onCreate takes the reservation, representation and
 * show from saved state or the launching intent, fills the header and wires the plus/minus buttons
 * that keep five per-category counts within limits. onStart asks the server for the current
 * representation and those limits, which stay 0 until the reply arrives, so no count can be raised
 * before then. The confirm button shows a summary dialog and then calls the modify or add request;
 * a card-less beneficiary comes back through onActivityResult.
 */
package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Representation;
import com.torlano.tatouvu.model.Reservation;
import com.torlano.tatouvu.model.Spectacle;
import com.torlano.tatouvu.tools.ImageLoader;

import java.util.Locale;
import java.util.UUID;

public final class EditReservationActivity extends ParentActivity
{
	/**
	 * Keys shared by the launching intent and by the onSaveInstanceState/onCreate restoration; the
	 * show travels as an id only.
	 */
	public static final String				EXTRA_PARCEL_RESA		= "resa_parcel";
	public static final String				EXTRA_PARCEL_REPR		= "repr_parcel";
	public static final String				EXTRA_INT_SPEC			= "spec_id";

	/**
	 * Matches the card-less beneficiary picker's result in onActivityResult.
	 */
	public static final int SELECT_SANS_CARTE_REQUEST_CODE = 9876;

	// -------- VAR --------
	private Reservation reservation = null;							// RESERVATION : à modifier
	/**
	 * Set by the caller for a new booking, then replaced by the server copy when onStart's check
	 * returns; the confirm button does nothing while it is null.
	 */
	private Representation representation = null;
	private Spectacle spectacle = null;

	/**
	 * Current seat count per category; they start from the edited reservation's counts or zero and
	 * are not written to the bundle, so a recreated screen starts again from those values.
	 */
	private int nb_inv;												// RESA INVITATIONS
	private int nb_tp1;												// RESA TARIF_PLEIN 1
	private int nb_tp2;												// RESA TARIF_PLEIN 2
	private int nb_tp3;												// RESA TARIF_PLEIN 3
	private int nb_tp4;												// RESA TARIF_PLEIN 4
	/**
	 * Id of the chosen beneficiary without card; 0 means the booking is for the logged-in user.
	 * While non-zero, invitations are forced to 0 and their buttons disabled.
	 */
	private int id_sc 		 = 0;									// SANS CARTE

	/**
	 * Per-category limits and overall seat limit filled by apiCheckRepr; all are 0 until that
	 * reply arrives, which keeps every plus button inert.
	 */
	private int max_inv;
	private int max_tp1;
	private int max_tp2;
	private int max_tp3;
	private int max_tp4;
	private int max_places;

	/**
	 * Whether the particularité checkbox is ticked; sent only with a new booking and reset to
	 * false by every UpdateParticularite call.
	 */
	private boolean	with_part = false;

	private String resa_uuid;


	// #################################################### ACTIVITY STATE ####################################################

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_reservation);
		actionbar_ShowBackButton();

		// One value per activity instance, so repeated confirmations from this screen send
		// apiAddResa the same value; a recreated activity draws a new one.
		resa_uuid = UUID.randomUUID().toString();

		//----- restoration depuis...
		if (savedInstanceState != null)
		{
			this.reservation = savedInstanceState.getParcelable(EXTRA_PARCEL_RESA);
			representation = savedInstanceState.getParcelable(EXTRA_PARCEL_REPR);
			// Only the show id was saved, so the object is looked up again in the model's config.
			spectacle = model.getConfig().getSpectacle(savedInstanceState.getInt(EXTRA_INT_SPEC, 0));

		} else {

			// récupération de la réservation
			if (getIntent().getExtras() != null) {

				if (getIntent().getExtras().containsKey(EXTRA_PARCEL_RESA)) {
					this.reservation = getIntent().getParcelableExtra(EXTRA_PARCEL_RESA);
				} else {
					this.reservation = null;
				}

				// récupération de la représentation (si nouvelle)
				if (getIntent().getExtras().containsKey(EXTRA_PARCEL_REPR)) {
					representation = getIntent().getParcelableExtra(EXTRA_PARCEL_REPR);
				} else {
					representation = null;
				}

				//----- ID du spectacle...
				int idSpec = getIntent().getIntExtra(EXTRA_INT_SPEC, 0);
				// The intent may omit the show id when editing; the reservation then supplies it.
				// With neither, getSpectacle receives 0.
				if (idSpec == 0) {
					if (reservation != null) {

						idSpec = reservation.getIdSpec();
					}
				}
				//----- le spectacle...
				spectacle = model.getConfig().getSpectacle(idSpec);
			}
		}

		//----- actionbar...
		if (this.reservation != null) actionbar_SetTitle(R.string.title_modif);
		else actionbar_SetTitle(R.string.title_resa);

		//----- spectacle...
		if (spectacle != null) {

			((TextView) findViewById(R.id.spec_title)).setText(spectacle.getTitre());
			if (spectacle.getTheatre() != null) {					//----- récup théâtre au cas où...
				((TextView) findViewById(R.id.thea_name)).setText(spectacle.getTheatre().getNom());
			}

			//----- IMAGE
			ImageView thumb = findViewById(R.id.photo_spec);
			// A missing or empty image URL falls back to the bundled placeholder drawable.
			if (spectacle.getImage() != null && spectacle.getImage().length() > 0) {

				new ImageLoader(this).DisplayImage(spectacle.getImage(), thumb, false);

			} else {

				thumb.setImageResource(R.drawable.non_dispo);
			}
		}

		//----- REPR
		if (representation != null) updateRepresentation();

		//----- bénéficiaire...
		TextView benef = findViewById(R.id.beneficiaire);
		// An existing booking made for someone without a card shows that name; otherwise the
		// logged-in user's full name, left blank when no user is loaded.
		if (reservation != null) {
			if (reservation.isSc()) {
				benef.setText(reservation.getNomsc());
			} else {
				if (model.getUser() != null) benef.setText(model.getUser().getPrenom() + " " + model.getUser().getNom());
			}

		} else {
			if (model.getUser() != null) benef.setText(model.getUser().getPrenom() + " " + model.getUser().getNom());
		}
		((TextView) findViewById(R.id.warning_sc)).setText(reservation != null ? R.string.warning_sc_edit : R.string.warning_sc);

		ImageView btn_sc = findViewById(R.id.sc_button);
		// A card-less beneficiary can only be picked for a new booking; when editing, the button
		// is removed from the layout.
		if (reservation == null) {
			btn_sc.setColorFilter(0xFFAB2900, PorterDuff.Mode.SRC_ATOP);

			btn_sc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(EditReservationActivity.this, SelectSansCarteActivity.class);
					// The picked beneficiary returns in onActivityResult under this request code.
					startActivityForResult(intent, SELECT_SANS_CARTE_REQUEST_CODE);

					overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
				}
			});

		} else {

			btn_sc.setVisibility(View.GONE);
		}

		//----- quantités...
		if (reservation != null) {

			// Editing starts from the stored counts; updateLabels compares against these same
			// values to decide whether the confirm button shows.
			nb_inv = reservation.getInv();
			nb_tp1 = reservation.getTp1();
			nb_tp2 = reservation.getTp2();
			nb_tp3 = reservation.getTp3();
			nb_tp4 = reservation.getTp4();
		}
		updateLabels();

		//----- Particularité si autorisée...
		with_part = false;
		// The particularité block is rebuilt with with_part cleared, since the option applies only
		// to new bookings without a card-less beneficiary.
		UpdateParticularite();

		//----- LISTENERS ---
		((TextView) findViewById(R.id.inv_minus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Minus buttons only stop at zero; lowering a count cannot push the total over
				// max_places, so nothing else is adjusted.
				if (nb_inv > 0) {
					nb_inv--;
					updateLabels();
				}
			}
		});
		((TextView) findViewById(R.id.inv_plus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Raising a count is capped per category; if the new total then exceeds
				// max_places, one seat is taken from the first non-empty other category in a fixed
				// order. Example: max_places 4, nb_tp1 3, nb_inv 1; pressing plus gives nb_inv 2
				// and total 5, so nb_tp1 drops to 2 and the total is back to 4.
				if (nb_inv < max_inv) {
					nb_inv++;
					if (nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4 > max_places) {

						// on décrémente ailleurs...
						if (nb_tp1 > 0) {
							nb_tp1--;
						} else if (nb_tp2 > 0) {
							nb_tp2--;
						} else if (nb_tp3 > 0) {
							nb_tp3--;
						} else if (nb_tp4 > 0) {
							nb_tp4--;
						}
					}

					updateLabels();
				}
			}
		});

		((TextView) findViewById(R.id.tp1_minus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (nb_tp1 > 0) {
					nb_tp1--;
					updateLabels();
				}
			}
		});
		((TextView) findViewById(R.id.tp1_plus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Same rule as for invitations, but the seat given up is taken from tp2, tp3, tp4
				// and only then from invitations.
				if (nb_tp1 < max_tp1) {
					nb_tp1++;
					if (nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4 > max_places) {

						// on décrémente ailleurs...
						if (nb_tp2 > 0) {
							nb_tp2--;
						} else if (nb_tp3 > 0) {
							nb_tp3--;
						} else if (nb_tp4 > 0) {
							nb_tp4--;
						} else if (nb_inv > 0) {
							nb_inv--;
						}
					}

					updateLabels();
				}
			}
		});

		((TextView) findViewById(R.id.tp2_minus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (nb_tp2 > 0) {
					nb_tp2--;
					updateLabels();
				}
			}
		});
		((TextView) findViewById(R.id.tp2_plus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Order of the category given up: tp1, tp3, tp4, then invitations.
				if (nb_tp2 < max_tp2) {
					nb_tp2++;
					if (nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4 > max_places) {

						// on décrémente ailleurs...
						if (nb_tp1 > 0) {
							nb_tp1--;
						} else if (nb_tp3 > 0) {
							nb_tp3--;
						} else if (nb_tp4 > 0) {
							nb_tp4--;
						} else if (nb_inv > 0) {
							nb_inv--;
						}
					}

					updateLabels();
				}
			}
		});

		((TextView) findViewById(R.id.tp3_minus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (nb_tp3 > 0) {
					nb_tp3--;
					updateLabels();
				}
			}
		});
		((TextView) findViewById(R.id.tp3_plus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Order of the category given up: tp1, tp2, tp4, then invitations.
				if (nb_tp3 < max_tp3) {
					nb_tp3++;
					if (nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4 > max_places) {

						// on décrémente ailleurs...
						if (nb_tp1 > 0) {
							nb_tp1--;
						} else if (nb_tp2 > 0) {
							nb_tp2--;
						} else if (nb_tp4 > 0) {
							nb_tp4--;
						} else if (nb_inv > 0) {
							nb_inv--;
						}
					}

					updateLabels();
				}
			}
		});

		((TextView) findViewById(R.id.tp4_minus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (nb_tp4 > 0) {
					nb_tp4--;
					updateLabels();
				}
			}
		});
		((TextView) findViewById(R.id.tp4_plus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Order of the category given up: tp1, tp2, tp3, then invitations.
				if (nb_tp4 < max_tp4) {
					nb_tp4++;
					if (nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4 > max_places) {

						// on décrémente ailleurs...
						if (nb_tp1 > 0) {
							nb_tp1--;
						} else if (nb_tp2 > 0) {
							nb_tp2--;
						} else if (nb_tp3 > 0) {
							nb_tp3--;
						} else if (nb_inv > 0) {
							nb_inv--;
						}
					}

					updateLabels();
				}
			}
		});

		//----- BOUTON DE VALIDATION...

		TextView btn_resa = findViewById(R.id.resa_button);
		// The same button confirms a new booking or, when editing, is relabelled to submit the
		// change.
		if (reservation != null) btn_resa.setText(R.string.MODIFIER);
		btn_resa.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Prices come from the representation, so nothing is sent until the caller or
				// onStart has provided one.
				if (representation == null) return;

				//----- affiche le montant à régler...
				String message = "";

				//----- nombre de places...
				int total_places = nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4;
				// Invitations carry no price; only the four tariff counts are multiplied. Example:
				// 2 tp1 at 12.5, 1 tp2 at 8 and 1 invitation give total_places 4 and 33.0, shown
				// as "4 places pour 33.00 €" with the locale's decimal separator.
				float total_euros = nb_tp1 * representation.getPrix_tp1() + nb_tp2 * representation.getPrix_tp2() + nb_tp3 * representation.getPrix_tp3() + nb_tp4 * representation.getPrix_tp4();

				// A zero amount drops the price, so an all-invitation booking shows only the seat
				// count.
				if (total_euros == 0) {

					if (total_places == 1) message = "1 place";
					else message = total_places + " places";

				} else {

					if (total_places == 1) message = "1 place pour " + String.format(Locale.getDefault(), "%.2f", total_euros) + " €";
					else message = total_places + " places pour " + String.format(Locale.getDefault(), "%.2f", total_euros) + " €";
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(EditReservationActivity.this);
				builder.setTitle("CONFIRMEZ");
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton("Je confirme", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The branch is chosen when the user confirms: an existing booking is
						// modified by its id with only the new counts, while a new one also sends
						// the representation, card-less beneficiary, instance UUID and
						// particularité flag.
						if (reservation != null) {


							model.apiModResa(reservation.getId(), nb_inv, nb_tp1, nb_tp2, nb_tp3, nb_tp4, new Model.Resa_Callback() {
								@Override
								public void onCompleted(int resaID) {

									// The reply may arrive after the user left; touching views of
									// a finishing or destroyed activity is skipped.
									if (isFinishing() || isDestroyedCompat()) return;

									// la page disparaît pour laisser la place à la confirmation
									findViewById(R.id.resa_view).setVisibility(View.GONE);
									findViewById(R.id.error_view).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.error_desc)).setText("✅ Votre modification a bien été prise en compte.");
								}

								@Override
								public void onError(boolean error_app, String error_message, boolean warning) {

									if (isFinishing() || isDestroyedCompat()) return;

									// An application error with a message is either a warning
									// dialog that keeps the form or a panel that replaces it;
									// without a message the generic internal-error dialog shows;
									// error_app false shows the connection-error strings. In the
									// dialog cases the form stays usable.
									if (error_app) {
										if (error_message != null) {
											if (warning) {
												dialogAlert("Message", error_message);
											} else {
												findViewById(R.id.resa_view).setVisibility(View.GONE);
												findViewById(R.id.error_view).setVisibility(View.VISIBLE);
												((TextView) findViewById(R.id.error_desc)).setText(error_message);
											}
										} else {
											dialogAlert(R.string.desole, R.string.error_internal);
										}
									} else {
										dialogAlert(R.string.desole, R.string.error_connection);
									}
								}
							});

						} else {

							// id_sc 0 books for the logged-in user; resa_uuid is the same for
							// every attempt from this instance, so a retry after an error reuses
							// it.
							model.apiAddResa(representation.getId(), id_sc, nb_inv, nb_tp1, nb_tp2, nb_tp3, nb_tp4, resa_uuid, with_part, new Model.Resa_Callback()
							{
								@Override
								public void onCompleted(int resaID) {

									if (isFinishing() || isDestroyedCompat()) return;

									// la page disparaît pour laisser la place à la confirmation
									findViewById(R.id.resa_view).setVisibility(View.GONE);
									findViewById(R.id.error_view).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.error_desc)).setText("✅ Réservation confirmée.\nEn cas d’empêchement, annulation indispensable.");
								}

								@Override
								public void onError(boolean error_app, String error_message, boolean warning) {

									if (isFinishing() || isDestroyedCompat()) return;

									// Same three-way error handling as the modification branch.
									if (error_app) {
										if (error_message != null) {
											if (warning) {
												dialogAlert("Message", error_message);
											} else {
												findViewById(R.id.resa_view).setVisibility(View.GONE);
												findViewById(R.id.error_view).setVisibility(View.VISIBLE);
												((TextView) findViewById(R.id.error_desc)).setText(error_message);
											}
										} else {
											dialogAlert(R.string.desole, R.string.error_internal);
										}
									} else {
										dialogAlert(R.string.desole, R.string.error_connection);
									}
								}
							});
						}
					}
				});

				// The dialog is cancelable, and its negative button just closes it without sending
				// anything.
				builder.create().show();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// requête de récupération de la représentation...
		int idRepr = 0;
		// onStart runs on every return to the foreground, so the check repeats each time. The
		// edited reservation's representation id wins over the caller's representation; with
		// neither, no request is made and every limit stays 0.
		if (reservation != null) idRepr = reservation.getIdRepr(); else if (representation != null) idRepr = representation.getId();

		if (idRepr != 0)
		{
			// The reservation id, or 0 for a new booking, is sent along with the representation
			// id.
			model.apiCheckRepr(idRepr, (reservation != null) ? reservation.getId() : 0, new Model.Check_Repr_Callback()
			{
				@Override
				public void onCompleted(Representation repr, int max_inv2, int max_tp1, int max_tp2, int max_tp3, int max_tp4, int max_places) {

					if (isFinishing() || isDestroyedCompat()) return;
					// A null representation leaves the screen and its limits unchanged.
					if (repr == null) return;

					representation = repr;
					EditReservationActivity.this.max_inv = max_inv2;
					EditReservationActivity.this.max_tp1 = max_tp1;
					EditReservationActivity.this.max_tp2 = max_tp2;
					EditReservationActivity.this.max_tp3 = max_tp3;
					EditReservationActivity.this.max_tp4 = max_tp4;
					EditReservationActivity.this.max_places = max_places;

					//----- update du local...
					updateRepresentation();
					updateMax();

					//----- quantités par défaut selon la formule...
					if (reservation == null && id_sc == 0 && nb_inv == 0 && nb_tp1 == 0 && nb_tp2 == 0 && nb_tp3 == 0 && nb_tp4 == 0) {

						// Defaults apply only to an untouched new booking: no card-less
						// beneficiary and every count at zero, so a later onStart keeps counts the
						// user already set. Formule "2" preselects up to two invitations; formule
						// "1" preselects one invitation plus one tp1 seat when both are available.
						if ("2".equals(repr.getFormule())) {

							nb_inv = Math.min(2, max_inv2);

						} else if ("1".equals(repr.getFormule())) {

							if (max_inv2 > 0 && max_tp1 > 0) { nb_inv = 1; nb_tp1 = 1; }
						}
					}

					//----- correction max...
					if (nb_inv > max_inv2) nb_inv = max_inv2;
					// Counts from the edited booking or earlier choices are clamped to the new
					// limits; the total is not rechecked against max_places here.
					if (nb_tp1 > max_tp1) nb_tp1 = max_tp1;
					if (nb_tp2 > max_tp2) nb_tp2 = max_tp2;
					if (nb_tp3 > max_tp3) nb_tp3 = max_tp3;
					if (nb_tp4 > max_tp4) nb_tp4 = max_tp4;

					//----- update des labels...
					updateLabels();

				}

				@Override
				public void onError(boolean error_app, String error_message, boolean warning) {

					if (isFinishing() || isDestroyedCompat()) return;

					// Unlike the submit callbacks, the two generic failures pass a listener that
					// finishes the activity, since no limits could be loaded.
					if (error_app)
					{
						if (error_message != null) {

							if (warning) {

								dialogAlert("Message", error_message);

							} else {

								findViewById(R.id.resa_view).setVisibility(View.GONE);
								findViewById(R.id.error_view).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.error_desc)).setText(error_message);
							}

						} else {

							dialogAlert(R.string.desole, R.string.error_internal, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {

									finish();
								}
							});
						}

					} else {

						dialogAlert(R.string.desole, R.string.error_connection, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {

								finish();
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//----- activité pour résa sans carte...
		if (requestCode == SELECT_SANS_CARTE_REQUEST_CODE)
		{
			// Any picker result, a cancel included, ends by re-evaluating the invitation controls
			// and the particularité block.
			TextView benef = findViewById(R.id.beneficiaire);

			// reset...
			if (resultCode == RESULT_CANCELED) {

				// Cancelling the picker clears the card-less beneficiary and restores the
				// logged-in user's name.
				this.id_sc = 0;
				if (this.model.getUser() != null) benef.setText(this.model.getUser().getPrenom() + " " + this.model.getUser().getNom());

			} else {

				// update ...
				if (data != null) {

					int idSC = data.getIntExtra("sc_id", 0);
					String nomSC = data.getStringExtra("sc_name");

					// A result is kept only with a non-zero id and a non-empty name; otherwise the
					// previous choice stays. Invitations are cleared because they are blocked
					// while id_sc is set.
					if (idSC != 0 && nomSC != null && nomSC.length() > 0) {

						this.id_sc = idSC;
						benef.setText(nomSC);

						// on reset les invitations...
						if (nb_inv > 0) {

							nb_inv = 0;
							updateLabels();
						}
					}
				}
			}

			// BLOCK / DEBLOCK invitations...
			if (this.id_sc != 0) {

				//----- INVITATIONS...
				((TextView) findViewById(R.id.nb_inv)).setTextColor(0xFFAAAAAA);

				TextView btn_minus = findViewById(R.id.inv_minus);
				btn_minus.setEnabled(false);
				btn_minus.setTextColor(0xFFAAAAAA);

				TextView btn_plus = findViewById(R.id.inv_plus);
				btn_plus.setEnabled(false);
				btn_plus.setTextColor(0xFFAAAAAA);

			} else {

				// Invitation controls are re-enabled only when the last check allowed invitations;
				// otherwise they keep the state updateMax gave them.
				if (this.max_inv > 0) {

					//----- INVITATIONS...
					((TextView) findViewById(R.id.nb_inv)).setTextColor(0xFFAB2900);

					TextView btn_minus = findViewById(R.id.inv_minus);
					btn_minus.setEnabled(true);
					btn_minus.setTextColor(0xFFAB2900);

					TextView btn_plus = findViewById(R.id.inv_plus);
					btn_plus.setEnabled(true);
					btn_plus.setTextColor(0xFFAB2900);
				}
			}

			// mise à jour particularité...
			if (this.reservation == null) UpdateParticularite();
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Every finish call, including those from the onStart error dialogs, plays the same
		// slide-out animation.
		overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
	}

	//-------------------------------
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		//----- objets servant au screen...
		if (reservation != null) savedState.putParcelable(EXTRA_PARCEL_RESA, reservation);
		// Counts and id_sc are not stored here, only the objects needed to redraw the header.
		if (representation != null) savedState.putParcelable(EXTRA_PARCEL_REPR, representation);
		if (spectacle != null) savedState.putInt(EXTRA_INT_SPEC, spectacle.getId());

		super.onSaveInstanceState(savedState);
	}

	// #################################################### UI METHODS ####################################################

	private void updateRepresentation() {

		// Called from onCreate and again after onStart replaces the representation with the server
		// copy.
		if (representation == null) return;

		//----- DATE -----
		((TextView) findViewById(R.id.date_repr)).setText(representation.getJour() + " " + representation.getDate());

		//----- HEURE -----
		TextView tv_heure = findViewById(R.id.heure_repr);
		// Day-before closing is shown with its hour when that hour is non-zero; a same-day hour is
		// shown only when it is neither 0 nor 17. Example: clo_veille false and clo_heure 14 adds
		// "Clôture à 14h"; clo_heure 17 or 0 shows the time alone.
		if (representation.isClo_veille() && representation.getClo_heure() != 0)
		{
			tv_heure.setText(representation.getHeure() + "\n⚠️ Clôture la veille à " + representation.getClo_heure() + "h");

		} else if (representation.isClo_veille()) {

			tv_heure.setText(representation.getHeure() + "\n⚠️ Clôture la veille");

		} else if (representation.getClo_heure() != 17 && representation.getClo_heure() != 0) {

			tv_heure.setText(representation.getHeure() + "\n⚠️ Clôture à " + representation.getClo_heure() + "h");

		} else {

			tv_heure.setText(representation.getHeure());
		}

		//----- FORMULE LONGUE -----
		((TextView) findViewById(R.id.formule_repr)).setText(representation.getFormuleLongue());

		//----- TARIF 1 -----
		((TextView) findViewById(R.id.catego_tp1)).setText(representation.getCatego_tp1());

		TextView tv1 = findViewById(R.id.tarif_tp1);
		// A category without price shows an empty line; when a public price is also positive it
		// follows the reduced one. Example: 12 and 20 read "12.00 € au lieu de 20.00 €".
		if (representation.getPrix_tp1() > 0) {

			if (representation.getPrix_public1() > 0) {

				tv1.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp1()) + " € au lieu de " + String.format(Locale.getDefault(), "%.2f", representation.getPrix_public1()) + " €");

			} else tv1.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp1()) + " €");

		} else tv1.setText("");

		//----- TARIF 2 -----
		((TextView) findViewById(R.id.catego_tp2)).setText(representation.getCatego_tp2());

		TextView tv2 = findViewById(R.id.tarif_tp2);
		if (representation.getPrix_tp2() > 0) {

			if (representation.getPrix_public2() > 0) {

				tv2.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp2()) + " € au lieu de " + String.format(Locale.getDefault(), "%.2f", representation.getPrix_public2()) + " €");

			} else tv2.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp2()) + " €");

		} else tv2.setText("");

		//----- TARIF 3 -----
		((TextView) findViewById(R.id.catego_tp3)).setText(representation.getCatego_tp3());

		TextView tv3 = findViewById(R.id.tarif_tp3);
		if (representation.getPrix_tp3() > 0) {

			if (representation.getPrix_public3() > 0) {

				tv3.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp3()) + " € au lieu de " + String.format(Locale.getDefault(), "%.2f", representation.getPrix_public3()) + " €");

			} else tv3.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp3()) + " €");

		} else tv3.setText("");

		//----- TARIF 4 -----
		((TextView) findViewById(R.id.catego_tp4)).setText(representation.getCatego_tp4());

		TextView tv4 = findViewById(R.id.tarif_tp4);
		if (representation.getPrix_tp4() > 0) {

			if (representation.getPrix_public4() > 0) {

				tv4.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp4()) + " € au lieu de " + String.format(Locale.getDefault(), "%.2f", representation.getPrix_public4()) + " €");

			} else tv4.setText(String.format(Locale.getDefault(), "%.2f", representation.getPrix_tp4()) + " €");

		} else tv4.setText("");

		//----- blocs...
		findViewById(R.id.block_inv).setVisibility(representation.getFormule().equals("TP") ? (reservation != null && reservation.getInv() != 0 ? View.VISIBLE : View.GONE) : View.VISIBLE);
		// The invitation block above is hidden for formule "TP" unless the edited booking already
		// holds invitations; tariff blocks appear only for categories with a positive price.
		findViewById(R.id.block_tp1).setVisibility(representation.getPrix_tp1() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.block_tp2).setVisibility(representation.getPrix_tp2() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.block_tp3).setVisibility(representation.getPrix_tp3() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.block_tp4).setVisibility(representation.getPrix_tp4() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows each category's availability note and disables categories whose limit is zero.
	 */
	private void updateMax()
	{
		TextView dispo_tp1 = findViewById(R.id.dispo_tp1);
		// The note appears only when a category's limit is positive and tighter than the overall
		// seat limit. Example: max_places 6 and max_tp1 2 shows "(2 places dispo)"; max_tp1 6
		// shows nothing.
		if ((max_tp1 > 0) && (max_tp1 < max_places)) {

			if (max_tp1 == 1) dispo_tp1.setText("(1 place dispo)");
			else dispo_tp1.setText("(" + max_tp1 + " places dispo)");

		} else dispo_tp1.setText("");

		TextView dispo_tp2 = findViewById(R.id.dispo_tp2);
		if ((max_tp2 > 0) && (max_tp2 < max_places)) {

			if (max_tp2 == 1) dispo_tp2.setText("(1 place dispo)");
			else dispo_tp2.setText("(" + max_tp2 + " places dispo)");

		} else dispo_tp2.setText("");

		TextView dispo_tp3 = findViewById(R.id.dispo_tp3);
		if ((max_tp3 > 0) && (max_tp3 < max_places)) {

			if (max_tp3 == 1) dispo_tp3.setText("(1 place dispo)");
			else dispo_tp3.setText("(" + max_tp3 + " places dispo)");

		} else dispo_tp3.setText("");

		TextView dispo_tp4 = findViewById(R.id.dispo_tp4);
		if ((max_tp4 > 0) && (max_tp4 < max_places)) {

			if (max_tp4 == 1) dispo_tp4.setText("(1 place dispo)");
			else dispo_tp4.setText("(" + max_tp4 + " places dispo)");

		} else dispo_tp4.setText("");

		//----- REMODIFICATION DES COULEURS AU CAS OU...

		if (max_inv == 0 || id_sc != 0) {

			//----- INVITATIONS...
			((TextView) findViewById(R.id.nb_inv)).setTextColor(0xFFAAAAAA);

			// Invitations are disabled when none are allowed or a card-less beneficiary is chosen;
			// this method never re-enables a control, so only onActivityResult turns the
			// invitation buttons back on.
			TextView btn_minus = findViewById(R.id.inv_minus);
			btn_minus.setEnabled(false);
			btn_minus.setTextColor(0xFFAAAAAA);

			TextView btn_plus = findViewById(R.id.inv_plus);
			btn_plus.setEnabled(false);
			btn_plus.setTextColor(0xFFAAAAAA);
		}

		// Each tariff category with a zero limit gets its count and both buttons disabled the same
		// way.
		if (max_tp1 == 0)
		{
			//----- TARIF PLEIN 1...
			((TextView) findViewById(R.id.nb_tp1)).setTextColor(0xFFAAAAAA);

			TextView btn_minus = findViewById(R.id.tp1_minus);
			btn_minus.setEnabled(false);
			btn_minus.setTextColor(0xFFAAAAAA);

			TextView btn_plus = findViewById(R.id.tp1_plus);
			btn_plus.setEnabled(false);
			btn_plus.setTextColor(0xFFAAAAAA);
		}

		if (max_tp2 == 0)
		{
			//----- TARIF PLEIN 2...
			((TextView) findViewById(R.id.nb_tp2)).setTextColor(0xFFAAAAAA);

			TextView btn_minus = findViewById(R.id.tp2_minus);
			btn_minus.setEnabled(false);
			btn_minus.setTextColor(0xFFAAAAAA);

			TextView btn_plus = findViewById(R.id.tp2_plus);
			btn_plus.setEnabled(false);
			btn_plus.setTextColor(0xFFAAAAAA);
		}

		if (max_tp3 == 0)
		{
			//----- TARIF PLEIN 3...
			((TextView) findViewById(R.id.nb_tp3)).setTextColor(0xFFAAAAAA);

			TextView btn_minus = findViewById(R.id.tp3_minus);
			btn_minus.setEnabled(false);
			btn_minus.setTextColor(0xFFAAAAAA);

			TextView btn_plus = findViewById(R.id.tp3_plus);
			btn_plus.setEnabled(false);
			btn_plus.setTextColor(0xFFAAAAAA);
		}

		if (max_tp4 == 0)
		{
			//----- TARIF PLEIN 4...
			((TextView) findViewById(R.id.nb_tp4)).setTextColor(0xFFAAAAAA);

			TextView btn_minus = findViewById(R.id.tp4_minus);
			btn_minus.setEnabled(false);
			btn_minus.setTextColor(0xFFAAAAAA);

			TextView btn_plus = findViewById(R.id.tp4_plus);
			btn_plus.setEnabled(false);
			btn_plus.setTextColor(0xFFAAAAAA);
		}
	}

	/**
	 * Redraws the five counts, the seat total, the amount and the confirm button; each count
	 * change in this activity is followed by a call here.
	 */
	private void updateLabels()
	{
		//----- invitations...
		((TextView) findViewById(R.id.nb_inv)).setText("" + nb_inv);

		//----- TP1...
		((TextView) findViewById(R.id.nb_tp1)).setText("" + nb_tp1);

		//----- TP2...
		((TextView) findViewById(R.id.nb_tp2)).setText("" + nb_tp2);

		//----- TP3...
		((TextView) findViewById(R.id.nb_tp3)).setText("" + nb_tp3);

		//----- TP4...
		((TextView) findViewById(R.id.nb_tp4)).setText("" + nb_tp4);

		//----- nombre de places...
		TextView tv_places = findViewById(R.id.nb_places);
		int nb_places = nb_inv + nb_tp1 + nb_tp2 + nb_tp3 + nb_tp4;
		// Empty when no seat is chosen; singular and plural are handled by hand.
		if (nb_places == 0)
		{
			tv_places.setText("");

		} else if (nb_places == 1) {

			tv_places.setText("1 place");

		} else {

			tv_places.setText(nb_places + " places");
		}

		//----- montant total...
		TextView tv_montant =  findViewById(R.id.prix_total);
		// Before any representation is known the amount stays blank.
		if (representation != null)
		{
			float montant_total = nb_tp1 * representation.getPrix_tp1() + nb_tp2 * representation.getPrix_tp2() + nb_tp3 * representation.getPrix_tp3() + nb_tp4 * representation.getPrix_tp4();
			if (montant_total > 0) {

				tv_montant.setText(String.format(Locale.getDefault(), "%.2f", montant_total) + " €");

			} else tv_montant.setText("");

		} else tv_montant.setText("");

		//---- bouton valider...
		TextView btn_inscription =  findViewById(R.id.resa_button);

		// When editing, the button hides if the counts equal the stored ones or the total reaches
		// zero; a new booking needs at least one seat. INVISIBLE keeps the button's layout space.
		if (reservation != null) {

			//----- bouton invisible si aucune modification ou aucune place.
			boolean invisible = (nb_inv == reservation.getInv()) && (nb_tp1 == reservation.getTp1()) && (nb_tp2 == reservation.getTp2()) && (nb_tp3 == reservation.getTp3()) && (nb_tp4 == reservation.getTp4());
			if (nb_places == 0) invisible = true;
			btn_inscription.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);

		} else btn_inscription.setVisibility(nb_places > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows the particularité checkbox only for a new booking with a logged-in user, no card-less
	 * beneficiary and a non-empty particularité text.
	 */
	private void UpdateParticularite() {

		View block_part = findViewById(R.id.block_part);
		CheckBox check_part = findViewById(R.id.checkbox_part);
		TextView text_part = findViewById(R.id.text_part);

		// que si particularité + nouvelle résa + aucun bénéficiaire sans carte
		if (this.model.getUser() != null && this.reservation == null && this.id_sc == 0) {

			String part = this.model.getUser().getParticularite();
			if (part != null && part.length() > 0) {

				block_part.setVisibility(View.VISIBLE);
				text_part.setText(part);

				// Each call resets the choice to unticked and installs a fresh listener, so after
				// a picker round-trip the user must tick it again.
				this.with_part = false;
				check_part.setChecked(false);

				check_part.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						EditReservationActivity.this.with_part = isChecked;
					}
				});

			} else {

				this.with_part = false;
				block_part.setVisibility(View.GONE);
			}

		} else {

			this.with_part = false;
			block_part.setVisibility(View.GONE);
		}
	}
}
